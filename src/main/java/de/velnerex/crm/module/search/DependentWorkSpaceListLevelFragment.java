package de.velnerex.crm.module.search;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.module.entity.DetailViewLevelFragment;
import de.velnerex.crm.module.entity.command.SaveBuilderCommand;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.util.vo.DialogConfigurationVO;

import java.util.ArrayList;

/**
 * The entries of the list a detail view was opened from, shown beside the detail view. Tapping
 * another entry shows it in the detail view, after the save prompt for unsaved edits.
 */
public class DependentWorkSpaceListLevelFragment extends AbstractContextListLevelFragment<AttributeContainerParcelable> {

    @Override
    protected int handleItemClicked(RecyclerView recyclerView, int position, View view) {
        // Only a detail view as parent shows the entries; otherwise the selection stays.
        if (!(getParentFragment() instanceof DetailViewLevelFragment)) {
            return mSelectedPos;
        }
        mSelectedPos = super.handleItemClicked(recyclerView, position, view);
        markListRowSelected(position);

        final DetailViewLevelFragment detailView = (DetailViewLevelFragment) getParentFragment();
        final AttributeContainerParcelable entry = mListContentParcelables.get(mSelectedPos);

        ArrayList<AbstractCommand> commands = new ArrayList<>();
        commands.add(new SaveBuilderCommand(detailView, detailView.getWorkSpace(), true, true, DialogConfigurationVO.DIALOG_TAG_SELECT_ENTRY_ACTION));
        commands.add(new AbstractCommand() {
            @Override
            protected boolean handleResultInUI() {
                detailView.mWorkSpaceTableModel.mContextWorkSpaceResolver.mCurrentEntry = entry;
                detailView.loadDetailEntry(false, true, entry);
                return super.handleResultInUI();
            }
        });
        executeCommand(commands);
        return mSelectedPos;
    }
}
