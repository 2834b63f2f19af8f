/*
 * A field view whose inner view can be clicked but never takes focus, and whose parent opens a
 * description view when that inner view is tapped. getFieldView obtains the inner view from the
 * subclass's getView and sets up its click, focus, accessibility and id settings.
 * onInterceptTouchEvent watches each gesture without consuming it: a press followed by a release,
 * with no move past a distance threshold, sends an open-description event to the shared
 * observable. The event carries the subclass's getKind and the fragment tag. The base and current
 * values are saved and restored in a Bundle that wraps the superclass state.
 */
package de.velnerex.crm.module.entity.field;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import de.velnerex.crm.module.entity.field.vo.AbstractAttributeValueParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueStringParcelable;
import de.velnerex.crm.util.Utilities;

public abstract class AbstractDescriptionView<T extends View>
		extends AbstractFieldView<AttributeValueStringParcelable> {

	/**
	 * The threshold is in pixels, converted from 20 dp. It can call getContext in an initializer
	 * because field initializers run after the super constructor.
	 */
	private final float	MOVE_THRESHOLD_DP	= Utilities.dp2px(getContext(), 20);

	private float		mDownPosX;
	private float		mDownPosY;
	/**
	 * Reset on every press and set once movement passes the threshold on either axis, so the
	 * release handler can tell a tap from a drag.
	 */
	private boolean		mMoveOccured;

	protected T			memoView;

	public AbstractDescriptionView(	Context context,
									AttributeSet attrs,
									int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public AbstractDescriptionView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AbstractDescriptionView(Context context) {
		this(context, null);
	}

	/*
	 * (non-Javadoc)
	 * @see de.velnerex.crm.module.entity.field.AbstractFieldView#getFieldView(int)
	 */
	@Override
	protected View getFieldView(int id) {
		// memoView is replaced on each call, and its id is derived from mName.
		memoView = getView();

		// The field view is not focusable; the descriptionview is shown on click on the field view
		memoView.setEnabled(true);
		memoView.setClickable(true);
		memoView.setFocusable(false);
		memoView.setFocusableInTouchMode(false);

		memoView.setContentDescription(mAttributeProperties.displayName); //Accessibility
		memoView.setTag(mAttributeProperties.displayName);
		memoView.setId(Utilities.generateViewId(mName));

		return memoView;
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.ViewGroup#onInterceptTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN :
				mMoveOccured = false;
				mDownPosX = ev.getX();
				mDownPosY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE :
				// Each axis is checked separately against the pixel threshold. With a 40 px
				// threshold, a press at (100,100) and a move to (130,145) give dy = 45, so the
				// release sends no event.
				if (Math.abs(ev.getX() - mDownPosX) > MOVE_THRESHOLD_DP || Math.abs(ev.getY() - mDownPosY) > MOVE_THRESHOLD_DP) {
					mMoveOccured = true;
				}
				break;
			case MotionEvent.ACTION_UP :
				if (!mMoveOccured) {
					// a single click occured, show descriptionview
					DefaultObservable.getInstance().handleOpenDescriptionView(new DescriptionViewEvent(this,
							getKind(),
							mFragmentTag));
				}
				break;
			default :
				break;
		}

		// The event is only observed here; the superclass still decides interception, so children
		// receive the same touches.
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		// These keys must match the ones read in onRestoreInstanceState.
		bundle.putParcelable("instanceState", super.onSaveInstanceState());
		bundle.putParcelable("mBaseValue", mBaseValue);
		bundle.putParcelable("mValue", mValue);
		return bundle;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// State that is not a Bundle goes to the superclass unchanged. A Bundle is first unwrapped
		// to the superclass's own saved state.
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle)state;
			state = bundle.getParcelable("instanceState");
			mBaseValue = bundle.getParcelable("mBaseValue");
			mValue = bundle.getParcelable("mValue");
		}
		super.onRestoreInstanceState(state);
	}

	@Override
	public boolean isChangedFromBaseValue() {
		// When both values exist and both texts are empty by Utilities.isEmpty, the field counts
		// as unchanged; otherwise the superclass decides.
		if (getValue() != null && getBaseValue() != null) {
			if (Utilities.isEmpty(getValue().value) && Utilities.isEmpty(getBaseValue().value)) {
				return false;
			}
		}

		return super.isChangedFromBaseValue();
	}

	protected abstract T getView();

	protected abstract DescriptionViewEvent.Kind getKind();

}
