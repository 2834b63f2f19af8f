/*
 * Stores the list parameters at construction. getLevelFragment then copies them into a
 * WorkSpaceTableModelParcelable, and the list level is created from that model. Entity, display
 * name, selected index, auto-open flag, resolver and context list pass through unchanged. The only
 * value computed is the fragment tag.
 */
package de.velnerex.crm.module.entity.command;

import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.level.command.AbstractOpenLevelContainerCommand;
import de.velnerex.crm.module.entity.parcelable.DependentContextListParcelable;
import de.velnerex.crm.module.resolver.WorkSpaceResolverParcelable;
import de.velnerex.crm.module.search.WorkSpaceListLevelFragment;
import de.velnerex.crm.module.search.parcelable.WorkSpaceTableModelParcelable;

/**
 * Opens a new level container with the entries that the resolver finds. With autoOpen the entry
 * at selectedIndex opens at once in the detail view. A context shows the list it names beside the
 * entries.
 */
public class OpenWorkSpaceListLevelContainerCommand extends AbstractOpenLevelContainerCommand<WorkSpaceListLevelFragment> {

    private final String mEntity;
    private final String mDisplayName;
    private final int mSelectedIndex;
    private final boolean mAutoOpen;
    private final WorkSpaceResolverParcelable mResolver;
    private final DependentContextListParcelable mContextList;
    /**
     * Optional. When null, the CursorMainFragment passed to getLevelFragment supplies the tag
     * counter instead.
     */
    private final CursorMainFragment mMainFragment;

    public OpenWorkSpaceListLevelContainerCommand(String entity, String displayName, int selectedIndex, boolean autoOpen,
                                                  WorkSpaceResolverParcelable resolver, DependentContextListParcelable context,
                                                  CursorMainFragment mainFragment) {
        mEntity = entity;
        mDisplayName = displayName;
        mSelectedIndex = selectedIndex;
        mAutoOpen = autoOpen;
        mResolver = resolver;
        mContextList = context;
        mMainFragment = mainFragment;
    }

    @Override
    protected WorkSpaceListLevelFragment getLevelFragment(CursorMainFragment cursorMainFragment) {
        WorkSpaceTableModelParcelable model = new WorkSpaceTableModelParcelable();
        model.entity = mEntity;
        // The entity name is also used as the drawable id.
        model.drawableId = mEntity;
        model.displayName = mDisplayName;
        model.selectedIndex = mSelectedIndex;
        model.isAutoOpen = mAutoOpen;
        model.context = mContextList;
        model.mContextWorkSpaceResolver = mResolver;
        // The tag is the counter's current value as a string, and the counter is then advanced on
        // whichever fragment was chosen. For example, index 7 gives tag "7" and leaves the counter
        // at 8.
        model.fragmentTag = String.valueOf((mMainFragment != null ? mMainFragment : cursorMainFragment).mFragmentTagIndex++);
        return WorkSpaceListLevelFragment.newInstance(model);
    }
}
