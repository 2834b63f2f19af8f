/*
 * Displays a signature or image for one attribute inside a level fragment and keeps the bitmap
 * when the fragment is recreated. On a fresh start, onActivityCreated hands this fragment to a
 * ResolveImageFromCacheCommand chain on the retained fragment, along with the argument's value,
 * metadata and entryPk. On recreation, it restores the flags and the bitmap and draws the bitmap
 * through setImage. The bitmap itself does not go into the Bundle: onSaveInstanceState encodes it
 * into the retained fragment's SaveStateCache and saves only a success flag.
 * restoreBitmapFromCache then reads that cache entry once and deletes it. Subclasses supply the
 * default bitmap, the level icon and the FAB actions.
 */
package de.velnerex.crm.module.entity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.command.SaveStateCache;
import de.velnerex.crm.core.command.SaveStateParcelableCacheAccessor;
import de.velnerex.crm.core.level.AbstractFabLevelFragment;
import de.velnerex.crm.core.level.CursorMainActivity;
import de.velnerex.crm.core.level.LevelType;
import de.velnerex.crm.core.level.action.IButtonAction;
import de.velnerex.crm.core.level.action.strategy.AbstractEntryActionStrategy;
import de.velnerex.crm.module.entity.command.ResolveImageFromCacheCommand;
import de.velnerex.crm.module.entity.field.AbstractFieldView;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueDataDimensionParcelable;
import de.velnerex.crm.module.entity.localCache.ImageStatus;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;
import de.velnerex.crm.util.DrawableResolverHelper;
import de.velnerex.crm.util.Utilities;

import java.util.List;
import java.util.Objects;

/**
 * Base class for showing 'signature' or 'image' views as level type.
 */
public abstract class AbstractImageViewLevelFragment extends AbstractFabLevelFragment {
    /**
     * Current image. setImage uses it to size the view, and onSaveInstanceState stores it in the
     * cache when it is non-null.
     */
    protected Bitmap mBitmap;
    /**
     * Saved under "isEmpty" and restored on recreation, like mIsChanged under "isChanged".
     */
    protected boolean mIsEmpty = true;
    protected boolean mIsChanged = false;
    /**
     * Serves both as the Bundle key for the stored flag and as the SaveStateCache entry key for
     * the encoded bitmap.
     */
    private final String BITMAP_CACHE_KEY = "imageViewBitmap";

    public abstract int resolveDefaultBitmap();

    protected abstract int resolveLevelIcon();

    protected abstract List<IButtonAction> resolveAvailableActions();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        AttributeMetaDataParcelable fieldMetaData = arguments.getParcelable("attributeMetadata");
        DefaultObservable.getInstance().handleLoadImageProgressVisibility(new ImageStatus(fieldMetaData.id, ImageStatus.ProgressVisibility.VISIBLE));

        // restore saved state
        if (savedInstanceState != null) {
            mIsEmpty = savedInstanceState.getBoolean("isEmpty");
            mIsChanged = savedInstanceState.getBoolean("isChanged");

            // The flag is only put when a bitmap existed at save time. An absent key reads as
            // false, so no cache lookup is made.
            boolean isBitmapAvailable = savedInstanceState.getBoolean(BITMAP_CACHE_KEY);
            if (isBitmapAvailable) {
                mBitmap = restoreBitmapFromCache();
            }

            // resolve view with stored bitmap
            if (mBitmap != null) {
                // If the restore failed, the image view is left untouched.
                setImage(new BitmapDrawable(getResources(), mBitmap));
            }

        } else {
            // resolve stored image from cache
            CommandLogicController.getINSTANCE().createCommandChain(getRetainedVO().mRetainedFragment,
                    new ResolveImageFromCacheCommand(this, (AttributeValueDataDimensionParcelable) arguments.getParcelable("value"), fieldMetaData, arguments.getString("entryPk")));
        }
        initFabActions(getView());

        DefaultObservable.getInstance().handleLoadImageProgressVisibility(new ImageStatus(fieldMetaData.id, ImageStatus.ProgressVisibility.INVISIBLE));
        // The base class is called only after the state and the image have been restored.
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Makes the image view visible and sizes it to the metadata height, or to the bitmap's height
     * when that is larger. It then hides the loading spinner.
     */
    public void setImage(Drawable drawable) {
        ImageView imageView = getView().findViewById(R.id.image_view_container);
        imageView.setVisibility(View.VISIBLE);

        AttributeMetaDataParcelable aMetadata = getAttributeMetaData();
        int viewHeight = AbstractFieldView.getViewHeight(getContext(), aMetadata.fieldHeight);
        // check if bitmap exceeds target bounds
        if( mBitmap != null && mBitmap.getHeight() > viewHeight) {
            viewHeight = mBitmap.getHeight();
        }

        FrameLayout.LayoutParams imageLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, viewHeight);
        imageLp.gravity = Gravity.CENTER;
        imageView.setLayoutParams(imageLp);
        imageView.setImageDrawable(drawable);

        ProgressBar spinner = getView().findViewById(R.id.image_view_signature_progressbar);
        // spinner may be not available if load func fails
        if (spinner != null) {
            spinner.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (mBitmap != null) {
            // Stores the bitmap in the retained fragment's cache instead of the Bundle. The
            // boolean records whether that worked, so the restore step knows whether to read the
            // cache.
            boolean isBitmapStored = storeBitmapToCache(mBitmap);
            savedInstanceState.putBoolean(BITMAP_CACHE_KEY, isBitmapStored);
        }

        savedInstanceState.putBoolean("isEmpty", mIsEmpty);
        savedInstanceState.putBoolean("isChanged", mIsChanged);
    }

    /**
     * Returns true only when the host is a CursorMainActivity and the bitmap encodes to a non-null
     * value. In every other case nothing is cached and the bitmap is lost on recreation.
     */
    private boolean storeBitmapToCache(Bitmap bitmap) {
        if(getContext() instanceof CursorMainActivity) {
            RetainedFragment retainedFragment = (RetainedFragment) ((CursorMainActivity) getContext()).getSupportFragmentManager().findFragmentByTag("RETAINED_FRAGMENT_MAIN");
            SaveStateCache cache = new SaveStateParcelableCacheAccessor<>(retainedFragment).getCache();

            AttributeValueDataDimensionParcelable imageVo = new AttributeValueDataDimensionParcelable();
            imageVo.value = DrawableResolverHelper.encodeBitmap(bitmap);
            if (imageVo.value != null) {
                cache.put(BITMAP_CACHE_KEY, imageVo);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when the host is not a CursorMainActivity, when the entry is missing, or when
     * its value is null.
     */
    private Bitmap restoreBitmapFromCache() {
        Bitmap bitmap = null;
        if(getContext() instanceof CursorMainActivity) {
            RetainedFragment retainedFragment = (RetainedFragment) ((CursorMainActivity) getContext()).getSupportFragmentManager().findFragmentByTag("RETAINED_FRAGMENT_MAIN");
            SaveStateCache cache = new SaveStateParcelableCacheAccessor<>(retainedFragment).getCache();
            AttributeValueDataDimensionParcelable vo = (AttributeValueDataDimensionParcelable)cache.get(BITMAP_CACHE_KEY);
            // The entry is removed right after reading, so a second restore returns null and the
            // encoded image is not kept in the cache.
            cache.clearCacheEntry(BITMAP_CACHE_KEY);

            if (vo != null && vo.value != null) {
                bitmap = Utilities.getImageAsBitmap(vo.value);
            }
        }
        return bitmap;
    }

    @Override
    protected void resolveActionStrategy(View view) {
        // The strategy ignores isAddMode and always offers the subclass's actions.
        actionResolverStrategy = new AbstractEntryActionStrategy() {
            @Override
            protected List<IButtonAction> resolveLevelFragmentFABs(boolean isAddMode) {
                return resolveAvailableActions();
            }
        };
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_level_image;
    }

    @Override
    public String getDisplayName(Context pContext) {
        // Throws a NullPointerException when the metadata has no displayName. The metadata call
        // already fails when there are no arguments, because getAttributeMetaData then returns
        // null.
        return Utilities.text2Html(Objects.requireNonNull(Objects.requireNonNull(getAttributeMetaData().displayName)));
    }

    @Override
    public Drawable getLevelIcon(Context pContext) {
        return ContextCompat.getDrawable(pContext, resolveLevelIcon());
    }

    @Override
    public LevelType getLevelType() {
        return LevelType.ENTITY;
    }

    public AttributeMetaDataParcelable getAttributeMetaData() {
        // Returns null when the fragment has no arguments.
        return getArguments() != null ? (AttributeMetaDataParcelable) getArguments().getParcelable("attributeMetadata") : null;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setBitmap(Bitmap mBitmap) {
        this.mBitmap = mBitmap;
    }

    public void setIsEmpty(boolean mIsEmpty) {
        this.mIsEmpty = mIsEmpty;
    }

    public boolean isEmpty() {
        return mIsEmpty;
    }

    public void setChanged(boolean mIsChanged) {
        this.mIsChanged = mIsChanged;
    }

    public boolean isChanged() {
        return mIsChanged;
    }
}
