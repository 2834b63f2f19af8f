/*
 * Picks an image for an image level in two phases linked by mBitmap. runCommandCall decodes either
 * the inline image data or the cached file into mBitmap. handleResultInUI then shows that bitmap,
 * or the level's default drawable when it is null, and sets the level's empty flag to match.
 */
package de.velnerex.crm.module.entity.command;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import androidx.core.content.ContextCompat;

import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.module.entity.AbstractImageViewLevelFragment;
import de.velnerex.crm.module.entity.field.vo.AttributeValueDataDimensionParcelable;
import de.velnerex.crm.module.entity.localCache.ImageCacheController;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;
import de.velnerex.crm.util.Utilities;

import java.io.File;

/**
 * Shows the image of a field in its image level: the image data the value carries, or else the
 * cached image of its checksum. Without either, the level's default image is shown and the level
 * counts as empty.
 */
public class ResolveImageFromCacheCommand extends AbstractCommand {

    private final AbstractImageViewLevelFragment mFragment;
    private final AttributeValueDataDimensionParcelable mValue;
    private final AttributeMetaDataParcelable mAttributeMetaData;
    private final String mEntryPk;
    /**
     * Null until decoding succeeds. It stays null when the value is null, the cache has no file,
     * or decoding fails, and any of these leads to the default image.
     */
    private Bitmap mBitmap;

    public ResolveImageFromCacheCommand(AbstractImageViewLevelFragment fragment, AttributeValueDataDimensionParcelable value, AttributeMetaDataParcelable attributeMetaData, String entryPk) {
        mFragment = fragment;
        mValue = value;
        mAttributeMetaData = attributeMetaData;
        mEntryPk = entryPk;
    }

    @Override
    protected boolean runCommandCall() {
        boolean success = super.runCommandCall();
        if (mValue != null) {
            // Inline image data wins even when a checksum is also present; the cache is read only
            // when the value text is empty.
            if (!Utilities.isEmpty(mValue.value)) {
                mBitmap = Utilities.getImageAsBitmap(mValue.value);
            } else {
                // The cache file is keyed by entity name, entry pk, attribute id and checksum. A
                // null result means nothing is cached and mBitmap stays null.
                File file = ImageCacheController.resolveImageFile(mContext, ImageCacheController.resolveEntityName(mAttributeMetaData),
                        mEntryPk, mAttributeMetaData.id, mValue.checksum);
                if (file != null) {
                    // BitmapFactory.decodeFile returns null for a file it cannot decode, which
                    // falls through to the default image.
                    mBitmap = BitmapFactory.decodeFile(file.getPath());
                }
            }
        }
        return success;
    }

    @Override
    protected boolean handleResultInUI() {
        // The level may be gone by the time the image is decoded.
        if (mFragment.getView() != null) {
            // The bitmap and the empty flag are set before the drawable, so the level's state is
            // already current when the image is shown.
            if (mBitmap != null) {
                mFragment.setBitmap(mBitmap);
                mFragment.setIsEmpty(false);
                mFragment.setImage(new BitmapDrawable(mFragment.getResources(), mBitmap));
            } else {
                mFragment.setIsEmpty(true);
                // resolveDefaultBitmap supplies a drawable resource id, which is resolved with the
                // level's context.
                mFragment.setImage(ContextCompat.getDrawable(mFragment.requireContext(), mFragment.resolveDefaultBitmap()));
            }
        }
        return super.handleResultInUI();
    }
}
