/*
 * Memo field with a scan icon at its right edge. Tapping the icon raises a CodeScanViewEvent with
 * this field's code type through DefaultObservable, unless the attribute is read-only. The edit
 * view comes from the inherited getFieldView and fills the space left of the icon.
 * onInterceptTouchEvent never intercepts but keeps a copy of the latest touch event. A click on
 * the edit view passes that copy to the superclass's onInterceptTouchEvent and then releases it.
 * The event copy is the only state shared between the touch path and the click path.
 */
package de.velnerex.crm.module.entity.field;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import de.velnerex.crm.module.search.parcelable.WorkSpaceTableModelParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeType;
import de.velnerex.crm.module.session.parcelable.metadata.CodeScanType;
import de.velnerex.crm.util.Utilities;

import java.util.List;

public class FieldScanMemoView extends FieldMemoView {

    /**
     * Code type passed into each scan event.
     */
    private CodeScanType mCodeType;
    /**
     * A copy obtained from MotionEvent.obtain and owned by this view, so it must be recycled
     * before it is replaced or dropped.
     */
    private MotionEvent mEvent;

    public FieldScanMemoView(Context context, CodeScanType codeType) {
        this(context, null, codeType);
    }

    public FieldScanMemoView(Context context, AttributeSet attrs, CodeScanType codeType) {
        this(context, attrs, 0, codeType);
    }

    public FieldScanMemoView(Context context, AttributeSet attrs, int defStyle, CodeScanType codeType) {
        super(context, attrs, defStyle);
        mCodeType = codeType;
    }

    @Override
    public void create(AttributeMetaDataParcelable prop, WorkSpaceTableModelParcelable rm, List<String> fr)
    {
        super.create(prop, rm, fr);
    }

    @Override
    protected View getFieldView(int rowIndex)
    {
        // create a view-group to include all the logic of this field
        ConstraintLayout constraintLayout = new ConstraintLayout(getContext());
        constraintLayout.setId(Utilities.generateViewId("constraintLayout" + rowIndex));

        // ic_scan view
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setClickable(true);
        imageView.setFocusable(false);
        imageView.setFocusableInTouchMode(false);
        imageView.setId(Utilities.generateViewId("memoScanView" + rowIndex));

        // The drawable name comes from the enum constant lower-cased: "ic_code_field", or
        // "ic_code_field_greyed" for read-only attributes. It is resolved at runtime, and
        // getIdentifier returns 0 when no such drawable exists.
        String name = "ic_" + AttributeType.CODE_FIELD.name().toLowerCase();
        if (getAttributeProperties().readOnlyApp || getAttributeProperties().readOnly) {
            name += "_greyed";
        }
        int resID = getResources().getIdentifier(name, "drawable", getContext().getPackageName());
        
        Drawable btnDrawable = ContextCompat.getDrawable(getContext(), resID);
        imageView.setImageDrawable(btnDrawable);
        // A fixed 16dp square, unlike the location icons, which use the drawable's intrinsic size.
        ConstraintLayout.LayoutParams flParams = new ConstraintLayout.LayoutParams(Utilities.dp2px(getContext(), 16), Utilities.dp2px(getContext(), 16));
        imageView.setLayoutParams(flParams);
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read-only is checked again at click time, so a greyed icon stays clickable but
                // raises no event.
                if (!mAttributeProperties.readOnly && !mAttributeProperties.readOnlyApp) {
                    DefaultObservable.getInstance().handleOpenCodeScanView(new CodeScanViewEvent(mCodeType, mAttributeProperties,
                            mFragmentTag, false));
                }
            }
        });

        constraintLayout.addView(imageView, flParams);
        ConstraintSet cSet = new ConstraintSet();
        cSet.clone(constraintLayout);
        // The icon is anchored to both the right and end edges of the parent and centred
        // vertically by its top and bottom constraints.
        cSet.connect(imageView.getId(), ConstraintSet.RIGHT,  constraintLayout.getId(), ConstraintSet.RIGHT, Utilities.dp2px(getContext(), 0));
        cSet.connect(imageView.getId(), ConstraintSet.TOP, constraintLayout.getId(), ConstraintSet.TOP, 0);
        cSet.connect(imageView.getId(), ConstraintSet.BOTTOM, constraintLayout.getId(), ConstraintSet.BOTTOM, 0);
        cSet.connect(imageView.getId(), ConstraintSet.END, constraintLayout.getId(), ConstraintSet.END, Utilities.dp2px(getContext(), 16));
        cSet.applyTo(constraintLayout);

        View editView = super.getFieldView(rowIndex);
        // The stored copy is passed to the superclass's onInterceptTouchEvent, then recycled and
        // cleared so it is used at most once.
        editView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // resend the touch event and dispose the obsolete one
                if (mEvent != null) {
                    FieldScanMemoView.super.onInterceptTouchEvent(mEvent);
                    mEvent.recycle();
                    mEvent = null;
                }
            }
        });

        // Zero width with left and right constraints stretches the edit view from the parent's
        // left edge to 16dp before the icon.
        ConstraintLayout.LayoutParams flParamsEdit = new ConstraintLayout.LayoutParams(Utilities.dp2px(getContext(), 0), getViewHeight(getContext(), rowIndex));
        editView.setLayoutParams(flParamsEdit);
        constraintLayout.addView(editView, flParamsEdit);

        cSet = new ConstraintSet();
        cSet.clone(constraintLayout);
        cSet.connect(editView.getId(), ConstraintSet.LEFT,  constraintLayout.getId(), ConstraintSet.LEFT, Utilities.dp2px(getContext(), 0));
        cSet.connect(editView.getId(), ConstraintSet.RIGHT, imageView.getId(), ConstraintSet.LEFT, Utilities.dp2px(getContext(), 16));
        cSet.connect(editView.getId(), ConstraintSet.TOP, constraintLayout.getId(), ConstraintSet.TOP, 0);
        cSet.applyTo(constraintLayout);

        ConstraintLayout.LayoutParams clParams = new ConstraintLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        constraintLayout.setLayoutParams(clParams);

        return constraintLayout;
    }

    /**
     * Returning false lets children keep receiving touches. The previous copy is recycled before a
     * new one is obtained, because the framework may reuse the event it passes in after dispatch.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // force the MemoView to have no handling
        if (mEvent != null) {
            mEvent.recycle();
        }
        mEvent = MotionEvent.obtain(event);
        return false;
    }
}
