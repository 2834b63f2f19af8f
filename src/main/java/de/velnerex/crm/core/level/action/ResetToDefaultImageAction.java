/*
 * Replaces the image of the current image view level with that level's default picture. It first
 * cancels any autograph input that is running. It then clears the stored image value and marks the
 * level empty and changed. Finally it shows the default drawable, both as the bitmap and as the
 * displayed image.
 */
package de.velnerex.crm.core.level.action;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.tenonedesign.t1autograph.T1Autograph;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.level.LevelContainerFragment;
import de.velnerex.crm.module.entity.AbstractImageViewLevelFragment;
import de.velnerex.crm.module.entity.field.vo.AttributeValueDataDimensionParcelable;
import de.velnerex.crm.util.Utilities;

/**
 * Resets the displayed image of a detail view.
 */
public class ResetToDefaultImageAction implements IButtonAction {
	private T1Autograph mAutograph;
	private AttributeValueDataDimensionParcelable mValue;

	public ResetToDefaultImageAction(AttributeValueDataDimensionParcelable value, T1Autograph autograph) {
		mValue = value;
		mAutograph = autograph;
	}

	@Override
	public int getDrawableRes() {
		return R.drawable.ic_remove_image;
	}

	@Override
	public int getStringRes() {
		return R.string.ResetToDefaultImageAction_title;
	}

	@Override
	public boolean isAvailableOffline() {
		return true;
	}

	@Override
	public void execute(RetainedFragment retainedFragment) {
		// cancel the running autograph input
		if (mAutograph != null)
			mAutograph.cancel();
		// The image level is found through the target CursorMainFragment's current container and
		// that container's current level. It is then cast to AbstractImageViewLevelFragment.
		LevelContainerFragment levelContainerFragment =
				((CursorMainFragment) retainedFragment.getTargetFragment()).mLevelContainerPagerAdapter.getCurrentFragment();
		AbstractLevelFragment levelFragment = levelContainerFragment.mLevelPagerAdapter.getCurrentFragment();
		AbstractImageViewLevelFragment imageViewLevelFragment = (AbstractImageViewLevelFragment) levelFragment;
		// Clearing both checksum and value drops the stored image data. Setting mValue to null
		// means any later execute skips this block.
		if (mValue != null) {
			mValue.checksum = null;
			mValue.value = null;
			mValue = null;
		}
		// The changed flag marks the now-empty image as an edit.
		imageViewLevelFragment.setIsEmpty(true);
		imageViewLevelFragment.setChanged(true);
		Context context = imageViewLevelFragment.getContext();
		// The default resource comes from the level itself. One Drawable supplies both the
		// converted bitmap and the displayed image.
		Drawable defaultDrawable = ContextCompat.getDrawable(context, imageViewLevelFragment.resolveDefaultBitmap());
		imageViewLevelFragment.setBitmap(Utilities.getBitmap(defaultDrawable));
		imageViewLevelFragment.setImage(defaultDrawable);
	}

	@Override
	public void dispose() {

	}

}
