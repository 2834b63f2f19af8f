/*
 * Base for button actions that work on entries selected in a delegate, with a dispose that does
 * nothing.
 */
package de.velnerex.crm.core.level.action;

import de.velnerex.crm.module.view.DependentContextListViewItem;

import java.util.List;

public abstract class AbstractEntryAction<T extends DependentContextListViewItem> implements IButtonAction
{
    protected EntryActionDelegate<T> mEntryActionDelegate;
    protected List<T> mSelectedEntries;

    public AbstractEntryAction(EntryActionDelegate<T> entryActionDelegate)
    {
        mEntryActionDelegate = entryActionDelegate;
        // The selection is read once at construction, and a null delegate leaves it null.
        if (mEntryActionDelegate != null)
        {
            mSelectedEntries = mEntryActionDelegate.getSelectedEntries();
        }
    }

    public List<T> getSelectedEntries()
    {
        return mSelectedEntries;
    }

    @Override
    public void dispose()
    {

    }
}
