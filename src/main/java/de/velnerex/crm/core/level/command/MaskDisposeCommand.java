package de.velnerex.crm.core.level.command;

import android.view.View;

import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.level.LevelContainerFragment;
import de.velnerex.crm.module.entity.DetailViewLevelFragment;
import de.velnerex.crm.module.entity.field.IFieldView;

import java.util.List;

/**
 * Disposes the given fields of the detail mask that is being closed, so they drop their listeners
 * and pending timers. The mask is the detail level of the current level container; it is looked
 * up through the retained fragment's main fragment.
 */
public class MaskDisposeCommand extends AbstractCommand {

    private final List<String> mFieldNames;
    private final RetainedFragment mLevelRetainedFragment;

    public MaskDisposeCommand(List<String> fieldNames, RetainedFragment retainedFragment) {
        mFieldNames = fieldNames;
        mLevelRetainedFragment = retainedFragment;
    }

    @Override
    protected boolean handleResultInUI() {
        if (mLevelRetainedFragment.getTargetFragment() instanceof CursorMainFragment) {
            CursorMainFragment mainFragment = (CursorMainFragment) mLevelRetainedFragment.getTargetFragment();
            LevelContainerFragment container = mainFragment.mLevelContainerPagerAdapter != null
                    ? mainFragment.mLevelContainerPagerAdapter.getCurrentFragment() : null;
            if (container != null && container.mLevelPagerAdapter != null) {
                // The closing detail level is the last detail level of the container.
                for (int i = container.mLevelPagerAdapter.mFragments.size() - 1; i >= 0; i--) {
                    AbstractLevelFragment level = container.mLevelPagerAdapter.mFragments.get(i);
                    if (level instanceof DetailViewLevelFragment) {
                        disposeFields(level.getView());
                        break;
                    }
                }
            }
        }
        return super.handleResultInUI();
    }

    private void disposeFields(View view) {
        if (view == null) {
            return;
        }
        for (String fieldName : mFieldNames) {
            for (View field : new View[]{view.findViewWithTag(fieldName), view.findViewWithTag(fieldName + "_location")}) {
                if (field instanceof IFieldView) {
                    ((IFieldView) field).dispose();
                }
            }
        }
    }
}
