package de.velnerex.crm.core.level.action;

import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;
import de.velnerex.crm.module.view.DependentContextListViewItem;

import java.util.List;

/**
 * What an entry action needs from the level it runs on: the selected rows, the level itself, the
 * entity shown and the workspace behind the rows.
 */
public interface EntryActionDelegate<T extends DependentContextListViewItem> {

    List<T> getSelectedEntries();

    AbstractLevelFragment getDelegateContext();

    String getEntityName();

    WorkSpaceParcelable getWorkSpace();
}
