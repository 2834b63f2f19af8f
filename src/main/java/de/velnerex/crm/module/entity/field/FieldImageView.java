/*
 * Shows an image or signature attribute as a tappable picture with a loading spinner, a
 * disconnected icon and an error badge stacked in one ConstraintLayout built by getFieldView. The
 * view registers with DefaultObservable when its layout is built and unregisters on detach; in
 * between, update() receives NetworkStatus and per-field ImageStatus events that drive the spinner
 * and icon visibility. The picture comes from ImageCacheController using the current value and
 * mPk, with a default drawable as fallback. Value and base value survive detach/attach through a
 * retained fragment's cache, while mPk travels in the saved instance state Bundle; a tap without
 * drag posts an ImageViewEvent to open the image.
 */
package de.velnerex.crm.module.entity.field;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.command.SaveStateCache;
import de.velnerex.crm.core.command.SaveStateParcelableCacheAccessor;
import de.velnerex.crm.core.level.CursorMainActivity;
import de.velnerex.crm.module.entity.field.vo.AbstractAttributeValueParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueDataDimensionParcelable;
import de.velnerex.crm.module.entity.localCache.ImageCacheController;
import de.velnerex.crm.module.entity.localCache.ImageStatus;
import de.velnerex.crm.module.session.NetworkStatus;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.FieldType;
import de.velnerex.crm.util.Utilities;

import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

public class FieldImageView extends AbstractFieldView<AttributeValueDataDimensionParcelable> implements Observer {
    private ImageView mImageView;
    private ImageView mErrorImage;
    private ImageView mDisconnectedImage;
    private ProgressBar mProgressBar;
    /**
     * True for both signature field types; picks the default signature drawable and is passed on
     * in the open event.
     */
    private boolean mIsSignatureField;
    /**
     * True only for SIGNATURE_TIMESTAMP_FIELD, as set by the FieldType constructor.
     */
    private boolean mIncludeTimestamp;
    /**
     * Used with the value to look up and remove cached images; set through setPk or restored from
     * the saved instance Bundle.
     */
    private String mPk;
    /**
     * Attribute id, compared against ImageStatus.getFieldName() so that only this field's status
     * events are applied.
     */
    private String mFieldName;
    private ImageStatus mImageStatus;
    /**
     * Set only from ImageStatus events; while true, NetworkStatus events switch between the
     * spinner and the disconnected icon.
     */
    private boolean mIsLoading;

    private float mDownPosX = 0;
    private float mDownPosY = 0;


    /**
     * A field initializer runs after the View super constructor returns, so getContext() is
     * already available here; the result is compared with raw touch coordinate deltas.
     */
    private final float MOVE_THRESHOLD_DP = Utilities.dp2px(getContext(), 20);
    /**
     * Reset on each ACTION_DOWN and set once either axis passes the threshold, so one gesture can
     * only become a tap or a drag.
     */
    private boolean mMoveOccured = false;

    public FieldImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only this constructor sets the signature flags; the other constructors leave both false, so
     * the view then behaves as a plain image field.
     */
    public FieldImageView(Context context, FieldType field) {
        super(context);
        mIncludeTimestamp = field.name().equals(FieldType.SIGNATURE_TIMESTAMP_FIELD.name());
        mIsSignatureField = field.name().equals(FieldType.SIGNATURE_FIELD.name()) || mIncludeTimestamp;
    }

    public FieldImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View getFieldView(int position) {
        // Registration happens here rather than in a constructor, so events are only received once
        // the child views below exist.
        DefaultObservable.getInstance().addObserver(this);
        mFieldName = getAttributeProperties().id;
        ConstraintLayout constraintLayout = new ConstraintLayout(getContext());
        constraintLayout.setId(Utilities.generateViewId("constraintLayout" + position));
        mImageView = new ImageView(getContext());
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mImageView.setClickable(true);
        mImageView.setFocusable(false);
        mImageView.setFocusableInTouchMode(false);
        mImageView.setId(Utilities.generateViewId("fieldImageView" + position));
        ConstraintLayout.LayoutParams parms = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                AbstractFieldView.getViewHeight(getContext(), position));
        mImageView.setLayoutParams(parms);
        constraintLayout.addView(mImageView, parms);

        mProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyle);
        mProgressBar.setId(Utilities.generateViewId("progressBar" + position));
        ConstraintLayout.LayoutParams parms2 = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mProgressBar.setLayoutParams(parms2);
        mProgressBar.setVisibility(View.INVISIBLE);
        constraintLayout.addView(mProgressBar, parms2);

        // The disconnected icon is a square 40% of the field height, e.g. a height of 200 px gives
        // 80 x 80 px.
        int size = (int) Math.round(AbstractFieldView.getViewHeight(getContext(), position) * 0.4);
        int size2 = (int) Math.round(AbstractFieldView.getViewHeight(getContext(), position) * 0.4);

        ConstraintSet set1 = new ConstraintSet();

        // Each ConstraintSet clones the layout after the previous applyTo, so earlier constraints
        // are kept; four opposite connections center the spinner.
        set1.clone(constraintLayout);
        set1.connect(mProgressBar.getId(), ConstraintSet.LEFT, constraintLayout.getId(), ConstraintSet.LEFT, 0);
        set1.connect(mProgressBar.getId(), ConstraintSet.RIGHT, constraintLayout.getId(), ConstraintSet.RIGHT, 0);
        set1.connect(mProgressBar.getId(), ConstraintSet.TOP, constraintLayout.getId(), ConstraintSet.TOP, 0);
        set1.connect(mProgressBar.getId(), ConstraintSet.BOTTOM, constraintLayout.getId(), ConstraintSet.BOTTOM, 0);
        set1.applyTo(constraintLayout);

        mDisconnectedImage = new ImageView(getContext());
        mDisconnectedImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mDisconnectedImage.setClickable(false);
        mDisconnectedImage.setFocusable(false);
        mDisconnectedImage.setFocusableInTouchMode(false);
        mDisconnectedImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_disconnected));
        mDisconnectedImage.setVisibility(View.INVISIBLE);
        mDisconnectedImage.setId(Utilities.generateViewId("fieldImageViewDisconnected"));
        ConstraintLayout.LayoutParams parms3 = new ConstraintLayout.LayoutParams(size2, size);
        mDisconnectedImage.setLayoutParams(parms3);
        constraintLayout.addView(mDisconnectedImage, parms3);

        ConstraintSet set2 = new ConstraintSet();
        set2.clone(constraintLayout);
        set2.connect(mDisconnectedImage.getId(), ConstraintSet.LEFT, constraintLayout.getId(), ConstraintSet.LEFT, 0);
        set2.connect(mDisconnectedImage.getId(), ConstraintSet.RIGHT, constraintLayout.getId(), ConstraintSet.RIGHT, 0);
        set2.connect(mDisconnectedImage.getId(), ConstraintSet.TOP, constraintLayout.getId(), ConstraintSet.TOP, 0);
        set2.connect(mDisconnectedImage.getId(), ConstraintSet.BOTTOM, constraintLayout.getId(), ConstraintSet.BOTTOM, 0);
        set2.applyTo(constraintLayout);

        // The error badge is 10% of the field height, e.g. 20 x 20 px for a 200 px field.
        int sizeErrorImg = (int) Math.round(AbstractFieldView.getViewHeight(getContext(), position) * 0.1);
        int widthErrorImg = (int) Math.round(AbstractFieldView.getViewHeight(getContext(), position) * 0.1);
        mErrorImage = new ImageView(getContext());
        mErrorImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mErrorImage.setClickable(false);
        mErrorImage.setFocusable(false);
        mErrorImage.setFocusableInTouchMode(false);
        mErrorImage.setVisibility(View.INVISIBLE);
        mErrorImage.setId(Utilities.generateViewId("fieldImageViewError"));
        ConstraintLayout.LayoutParams parms4 = new ConstraintLayout.LayoutParams(widthErrorImg, sizeErrorImg);
        mErrorImage.setLayoutParams(parms4);
        constraintLayout.addView(mErrorImage, parms4);

        ConstraintSet errorSet = new ConstraintSet();
        errorSet.clone(constraintLayout);
        errorSet.connect(mErrorImage.getId(), ConstraintSet.RIGHT, constraintLayout.getId(), ConstraintSet.RIGHT, 8);
        // The bottom margin equals the badge's own size, so it sits one badge height above the
        // bottom edge, 8 px in from the right.
        errorSet.connect(mErrorImage.getId(), ConstraintSet.BOTTOM, constraintLayout.getId(), ConstraintSet.BOTTOM, sizeErrorImg);
        errorSet.applyTo(constraintLayout);

        ConstraintLayout.LayoutParams constraintLayoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
        constraintLayout.setLayoutParams(constraintLayoutParams);

        return constraintLayout;
    }

    @Override
    public void setFieldStatusDrawable(ValidVO validVO) {
        super.setFieldStatusDrawable(validVO);
        // mErrorImage is null until getFieldView has built the layout, so status changes before
        // that only reach the base class.
        if(mErrorImage != null) {
            Drawable errorDrawable = null;
            // A resource id of 0 means no status icon; the badge is then cleared and hidden.
            if (validVO.mValidationDrawableRes != 0) {
                errorDrawable = ContextCompat.getDrawable(getContext(), validVO.mValidationDrawableRes);
                errorDrawable.setBounds(0, 0, errorDrawable.getIntrinsicWidth(), errorDrawable.getIntrinsicHeight());
            }
            mErrorImage.setImageDrawable(errorDrawable);
            mErrorImage.setVisibility(errorDrawable == null ? View.INVISIBLE : View.VISIBLE);
        }
    }

    @Override
    public void init(String entryType) {
        // Cleared before the base init runs, so the base class starts without a status image id
        // for this field.
        mStatusImageId = 0;
        super.init(entryType);
    }

    @Override
    public AttributeMetaDataParcelable getAttributeProperties() {
        return mAttributeProperties;
    }

    @Override
    public void setValue(AttributeValueDataDimensionParcelable value, FieldChangeReason reason) {
        // Editability is recomputed on every value change; initImageView runs before the base
        // setValue so the picture matches the new value.
        setEditable(!mAttributeProperties.isReadOnly(false));
        initImageView(value);
        super.setValue(value, reason);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // The key combines attribute id and fragment tag, e.g. id "photo" and tag "detail" give
        // "imageFieldPkphotodetail"; onRestoreInstanceState must build the same key.
        String key = getCacheKeyForPk(getAttributeProperties(), mWorkSpaceTableModel.fragmentTag);
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putString(key, mPk);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Only a Bundle produced by onSaveInstanceState is unwrapped; any other state goes to the
        // base class unchanged.
        if (state instanceof Bundle) {
            String PK_KEY = getCacheKeyForPk(getAttributeProperties(), mWorkSpaceTableModel.fragmentTag);
            Bundle bundle = (Bundle) state;
            state = bundle.getParcelable("instanceState");
            mPk = bundle.getString(PK_KEY);
        }
        super.onRestoreInstanceState(state);
    }

    private void initImageView(AttributeValueDataDimensionParcelable value) {
        // A null result means no resolvable image, so a signature or image placeholder is shown
        // instead.
        Drawable drawable = ImageCacheController.resolveImage(getContext(), getResources(), value, getAttributeProperties(), mPk);
        if (drawable == null) {
            drawable = ContextCompat.getDrawable(getContext(), mIsSignatureField ? R.drawable.ic_signature_default : R.drawable.ic_image_default);
        }
        // Spinner visibility follows the loading flag last delivered by an ImageStatus event.
        mProgressBar.setVisibility(mIsLoading ? View.VISIBLE : View.INVISIBLE);
        mImageView.setImageDrawable(drawable);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Cache restore needs the retained fragment tagged "RETAINED_FRAGMENT_MAIN", which is only
        // looked up when the context is a CursorMainActivity.
        if (getContext() instanceof CursorMainActivity) {
            //load the saved instance
            String VALUE_KEY = getCacheKeyForValue(getAttributeProperties(), mWorkSpaceTableModel.fragmentTag);
            String BASE_VALUE_KEY = getCacheKeyForBaseValue(getAttributeProperties(), mWorkSpaceTableModel.fragmentTag);
            RetainedFragment retainedFragment = (RetainedFragment) ((CursorMainActivity) getContext()).getSupportFragmentManager().findFragmentByTag("RETAINED_FRAGMENT_MAIN");
            SaveStateCache instanceStateCache = (new SaveStateParcelableCacheAccessor<>(retainedFragment)).getCache();
            // A cached entry replaces the current value only when present, so a value set before
            // attach survives when nothing was cached.
            if (instanceStateCache.get(VALUE_KEY) != null) {
                mValue = (AttributeValueDataDimensionParcelable) instanceStateCache.get(VALUE_KEY);
            }
            if (instanceStateCache.get(BASE_VALUE_KEY) != null) {
                mBaseValue = (AttributeValueDataDimensionParcelable) instanceStateCache.get(BASE_VALUE_KEY);
            }
            // Entries are removed after reading so a later attach does not pick up stale values.
            instanceStateCache.clearCacheEntry(VALUE_KEY);
            instanceStateCache.clearCacheEntry(BASE_VALUE_KEY);
        }
        // Runs in every case, so the picture is redrawn after re-attach even without a cache.
        initImageView(mValue);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (getContext() instanceof CursorMainActivity) {
            RetainedFragment retainedFragment = (RetainedFragment) ((CursorMainActivity) getContext()).getSupportFragmentManager().findFragmentByTag("RETAINED_FRAGMENT_MAIN");
            SaveStateCache instanceStateCache = (new SaveStateParcelableCacheAccessor<>(retainedFragment)).getCache();

            String VALUE_KEY = getCacheKeyForValue(getAttributeProperties(), mWorkSpaceTableModel.fragmentTag);
            String BASE_VALUE_KEY = getCacheKeyForBaseValue(getAttributeProperties(), mWorkSpaceTableModel.fragmentTag);

            // Clones are stored because mValue and mBaseValue are set to null below.
            instanceStateCache.put(VALUE_KEY, mValue != null ? (AbstractAttributeValueParcelable) mValue.clone() : null);
            instanceStateCache.put(BASE_VALUE_KEY, mBaseValue != null ? (AbstractAttributeValueParcelable) mBaseValue.clone() : null);
        }

        // Clearing the drawable releases the displayed image while the view is detached.
        if (mValue == null || Utilities.isEmpty(((AttributeValueDataDimensionParcelable) mValue).value)) {
            mImageView.setImageDrawable(null);
        } else {
            mImageView.setImageBitmap(null);
        }

        mValue = null;
        mBaseValue = null;
        // Pairs with the registration in getFieldView.
        DefaultObservable.getInstance().deleteObserver(this);
    }

    private static String getCacheKeyForValue(AttributeMetaDataParcelable attrMetaData, String workSpace) {
        // E.g. id "photo" and tag "detail" give "value_photodetail"; the prefix keeps value and
        // base value apart under the same id.
        return "value_" + attrMetaData.id + workSpace;
    }

    private static String getCacheKeyForBaseValue(AttributeMetaDataParcelable attrMetaData, String workSpace) {
        return "baseValue_" + attrMetaData.id + workSpace;
    }

    private static String getCacheKeyForPk(AttributeMetaDataParcelable attrMetaData, String workSpace) {
        return "imageFieldPk" + attrMetaData.id + workSpace;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mMoveOccured = false;
                mDownPosX = motionEvent.getX();
                mDownPosY = motionEvent.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // The gesture counts as a drag once either axis moves farther than the threshold
                // from the down position.
                if (Math.abs(motionEvent.getX() - mDownPosX) > MOVE_THRESHOLD_DP
                        || Math.abs(motionEvent.getY() - mDownPosY) > MOVE_THRESHOLD_DP) {
                    // Movement threshold reached, don't consider it a click.
                    mMoveOccured = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // A tap hides the soft keyboard and asks the observable to open the image, passing
                // both signature flags and the fragment tag.
                if (!mMoveOccured) {
                    Utilities.hideKeyBoardFrom(getContext(), FieldImageView.this.getRootView());
                    DefaultObservable.getInstance().handleOpenImageView(new ImageViewEvent(FieldImageView.this, mIsSignatureField, mIncludeTimestamp, mFragmentTag));
                }
                break;
        }
        // The base result is always returned, so this method only watches the gesture and does not
        // take events from the child views.
        return super.onInterceptTouchEvent(motionEvent);
    }

    @Override
    public boolean isChangedFromBaseValue() {
        // Besides the base check, the field counts as changed when either the checksum or the
        // image value differs from the base value.
        boolean changed = super.isChangedFromBaseValue() ||
                !(Objects.equals(((AttributeValueDataDimensionParcelable) getBaseValue()).checksum, ((AttributeValueDataDimensionParcelable) getValue()).checksum) &&
                        Objects.equals(((AttributeValueDataDimensionParcelable) getBaseValue()).value, ((AttributeValueDataDimensionParcelable) getValue()).value));
        // On a change, the image cached under the base checksum is removed.
        if (changed && ((AttributeValueDataDimensionParcelable) getBaseValue()).checksum != null) {
            ImageCacheController.removeImage(getContext(), ((AttributeValueDataDimensionParcelable) getBaseValue()).checksum,
                    getAttributeProperties().entityName, mPk, getAttributeProperties().id);
        }
        return changed;
    }

    public void setPk(String pk) {
        mPk = pk;
    }

    @Override
    public void update(Observable observable, Object o) {
        // Network events only matter while loading: connected shows spinner and image,
        // disconnected hides both and shows the disconnected icon; mIsLoading can only be true
        // once the views exist.
        if (o instanceof NetworkStatus) {
            boolean isConnected = ((NetworkStatus) o).isConnected();
            if (mIsLoading) {
                mProgressBar.setVisibility(isConnected ? View.VISIBLE : View.INVISIBLE);
                mImageView.setVisibility(isConnected ? View.VISIBLE : View.INVISIBLE);
                mDisconnectedImage.setVisibility(isConnected ? View.INVISIBLE : View.VISIBLE);
            }
        } else if (mProgressBar != null && o instanceof ImageStatus) {
            ImageStatus status = (ImageStatus) o;
            if (status.getFieldName().equals(mFieldName)) {
                mImageStatus = status;
                mIsLoading = status.isLoading();
                mProgressBar.setVisibility(mIsLoading ? View.VISIBLE : View.INVISIBLE);
                // When loading ends the picture is shown again and the disconnected icon hidden,
                // whatever the last network state was.
                if (!mIsLoading) {
                    mImageView.setVisibility(View.VISIBLE);
                    mDisconnectedImage.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
