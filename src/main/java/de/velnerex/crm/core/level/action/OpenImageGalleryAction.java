package de.velnerex.crm.core.level.action;

import android.content.Intent;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.core.level.CursorMainFragment;

/**
 * Lets the user pick a picture from the gallery for the current image level. The picture comes
 * back to that level under request code 43.
 */
public class OpenImageGalleryAction implements IButtonAction {

    @Override
    public int getDrawableRes() {
        return R.drawable.ic_image;
    }

    @Override
    public int getStringRes() {
        return R.string.OpenImageGalleryAction_title;
    }

    @Override
    public boolean isAvailableOffline() {
        return true;
    }

    @Override
    public void execute(RetainedFragment retainedFragment) {
        AbstractLevelFragment levelFragment = ((CursorMainFragment) retainedFragment.getTargetFragment())
                .mLevelContainerPagerAdapter.getCurrentFragment().mLevelPagerAdapter.getCurrentFragment();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // Without a gallery nothing happens.
        if (intent.resolveActivity(levelFragment.requireContext().getPackageManager()) != null) {
            levelFragment.startActivityForResult(intent, 43);
        }
    }

    @Override
    public void dispose() {
    }
}
