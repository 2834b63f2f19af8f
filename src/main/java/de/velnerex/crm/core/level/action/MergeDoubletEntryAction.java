package de.velnerex.crm.core.level.action;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.level.command.CloseDoubletNotificationCommand;
import de.velnerex.crm.core.level.command.LevelContainerTabSelectionCommand;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.search.DoubletsLevelFragment;
import de.velnerex.crm.module.search.command.LoadEntriesByPksCommand;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceTableModelParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceWriteParameterParcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes the chosen doublet over into the entry being typed: the doublet is loaded with all its
 * fields and handed to the detail view of the new entry (a MergeEntryEvent), which edits the
 * doublet from then on. The doublets level closes and its banner goes.
 */
public class MergeDoubletEntryAction extends AbstractEntryAction<AttributeContainerParcelable> {

    private DoubletsLevelFragment mFragment;
    private WorkSpaceTableModelParcelable mWorkSpaceTableModel;
    private WorkSpaceWriteParameterParcelable mWriteParameter;
    private final String mSourceFragmentTag;

    public MergeDoubletEntryAction(DoubletsLevelFragment fragment, WorkSpaceTableModelParcelable workSpaceTableModel,
                                   WorkSpaceWriteParameterParcelable writeParameter, String sourceFragmentTag) {
        super(fragment);
        mFragment = fragment;
        mWorkSpaceTableModel = workSpaceTableModel;
        mWriteParameter = writeParameter;
        mSourceFragmentTag = sourceFragmentTag;
    }

    @Override
    public int getDrawableRes() {
        return R.drawable.doublets;
    }

    @Override
    public int getStringRes() {
        return R.string.MergeDoubletEntryAction_title;
    }

    @Override
    public boolean isAvailableOffline() {
        return false;
    }

    @Override
    public void execute(RetainedFragment retainedFragment) {
        List<AttributeContainerParcelable> selected = mEntryActionDelegate.getSelectedEntries();
        // The list allows a single selection only.
        if (selected.size() != 1) {
            return;
        }
        AttributeContainerParcelable doublet = selected.get(0);
        ArrayList<String> pks = new ArrayList<>();
        pks.add(doublet.pk);
        final String sourceFragmentTag = mSourceFragmentTag;

        ArrayList<AbstractCommand> commands = new ArrayList<>();
        // The doublets level closes first: the detail view under it takes the merge only while it
        // is the level shown.
        commands.add(new CloseDoubletNotificationCommand());
        commands.add(new LevelContainerTabSelectionCommand(mFragment, mFragment.getRetainedVO().mLevelContainerFragment));
        commands.add(new LoadEntriesByPksCommand(doublet.entity, pks, null, true) {
            @Override
            protected boolean handleResultInUI() {
                WorkSpaceParcelable merge = mResultParcelable;
                if (merge != null && merge.elements != null && !merge.elements.isEmpty()) {
                    DefaultObservable.getInstance().handleMergeDoublet(merge, sourceFragmentTag);
                }
                if (shouldShowProgressIndicator()) {
                    handleProgressIndicator(false);
                }
                return true;
            }
        });
        retainedFragment.getCommandLogicController().createCommandChain(retainedFragment, commands);
    }

    @Override
    public void dispose() {
        mFragment = null;
        mWorkSpaceTableModel = null;
        mWriteParameter = null;
    }
}
