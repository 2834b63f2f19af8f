package de.velnerex.crm.core.level.action;

import android.graphics.Bitmap;
import android.util.Base64;

import com.tenonedesign.t1autograph.T1Autograph;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.level.LevelContainerFragment;
import de.velnerex.crm.core.level.command.LevelContainerTabSelectionCommand;
import de.velnerex.crm.module.entity.AbstractImageViewLevelFragment;
import de.velnerex.crm.module.entity.SignatureViewLevelFragment;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.entity.field.ValueChangeEvent;
import de.velnerex.crm.module.entity.field.vo.AttributeValueDataDimensionParcelable;
import de.velnerex.crm.module.entity.localCache.ImageCacheController;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;
import de.velnerex.crm.util.DrawableResolverHelper;
import de.velnerex.crm.util.Utilities;

/**
 * Hands the image of the current image or signature level to its field in the detail view. A
 * changed image is written to the image cache under the entry's pk and its checksum, and the field
 * receives a value with that checksum and the image data (an empty value when the image was
 * reset). With closeLevel the level closes afterwards.
 */
public class ApplyImageAction implements IButtonAction {

    private T1Autograph mAutograph;
    private final boolean mCloseLevel;

    public ApplyImageAction(T1Autograph autograph, boolean closeLevel) {
        mAutograph = autograph;
        mCloseLevel = closeLevel;
    }

    @Override
    public int getDrawableRes() {
        return R.drawable.ic_ok;
    }

    @Override
    public int getStringRes() {
        return R.string.ApplyImageAction_title;
    }

    @Override
    public boolean isAvailableOffline() {
        return true;
    }

    @Override
    public void execute(RetainedFragment retainedFragment) {
        LevelContainerFragment levelContainerFragment =
                ((CursorMainFragment) retainedFragment.getTargetFragment()).mLevelContainerPagerAdapter.getCurrentFragment();
        AbstractLevelFragment levelFragment = levelContainerFragment.mLevelPagerAdapter.getCurrentFragment();
        if (!(levelFragment instanceof AbstractImageViewLevelFragment)) {
            return;
        }
        AbstractImageViewLevelFragment imageLevel = (AbstractImageViewLevelFragment) levelFragment;

        // A signature drawn on the pad replaces the shown image.
        if (mAutograph != null && !mAutograph.isEmpty()) {
            Bitmap signature = mAutograph.getBitmap();
            if (imageLevel instanceof SignatureViewLevelFragment) {
                signature = ((SignatureViewLevelFragment) imageLevel).stampTimestamp(signature);
            }
            imageLevel.setBitmap(signature);
            imageLevel.setIsEmpty(false);
            imageLevel.setChanged(true);
            mAutograph.cancel();
        }

        if (imageLevel.isChanged()) {
            AttributeMetaDataParcelable attributeMetaData = imageLevel.getAttributeMetaData();
            String entryPk = imageLevel.getArguments().getString("entryPk");
            AttributeValueDataDimensionParcelable value = new AttributeValueDataDimensionParcelable();
            if (!imageLevel.isEmpty() && imageLevel.getBitmap() != null) {
                byte[] image = DrawableResolverHelper.resolveByteArrayFromBitmap(imageLevel.getBitmap());
                value.checksum = Utilities.md5(image);
                value.byteSize = image.length;
                // The new image travels in the value, so the save sends it; the cached copy shows
                // it once the saved entry comes back with the checksum alone.
                value.value = Base64.encodeToString(image, Base64.NO_WRAP);
                ImageCacheController.getInstance().writeToImageCache(imageLevel.getContext(),
                        ImageCacheController.resolveEntityName(attributeMetaData), entryPk, attributeMetaData.id, value.checksum, image);
            }
            DefaultObservable.getInstance().handleValueChange(
                    new ValueChangeEvent(imageLevel.getArguments().getString("sourceTag"), attributeMetaData, value));
            imageLevel.setChanged(false);
        }

        if (mCloseLevel) {
            retainedFragment.getCommandLogicController().createCommandChain(retainedFragment,
                    new LevelContainerTabSelectionCommand(imageLevel, levelContainerFragment));
        }
    }

    @Override
    public void dispose() {
        mAutograph = null;
    }
}
