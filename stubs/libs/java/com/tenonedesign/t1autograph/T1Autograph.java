/*
 * Stand-in for the signature pad library that the app uses in its signature level. That library
 * is not served by Maven Central. This is a plain View that records the strokes drawn on it and
 * hands them out as a bitmap; it has only the members the app calls.
 */
package com.tenonedesign.t1autograph;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

public class T1Autograph extends View {

    private final Path mPath = new Path();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mEmpty = true;

    public T1Autograph(Context context) {
        super(context);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(4f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPath.moveTo(event.getX(), event.getY());
                mEmpty = false;
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                mPath.lineTo(event.getX(), event.getY());
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(mPath, mPaint);
    }

    /** Drops the strokes drawn so far. */
    public void cancel() {
        mPath.reset();
        mEmpty = true;
        invalidate();
    }

    /** Whether nothing has been drawn since creation or the last cancel. */
    public boolean isEmpty() {
        return mEmpty;
    }

    /** The strokes on a white background of the pad's size, or null while nothing is drawn. */
    public Bitmap getBitmap() {
        if (mEmpty) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(mPath, mPaint);
        return bitmap;
    }
}
