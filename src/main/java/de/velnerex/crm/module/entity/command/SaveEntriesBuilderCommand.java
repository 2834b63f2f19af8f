/*
 * Expands a save request into a chain: optional validation of the workspace's current entry, one
 * SaveEntryCommand per draft, then a HandleDraftsCommand. runCommandCall appends these in that
 * order to the running chain. While queuing, it sets the workspace's current entry to each draft
 * in turn, so afterwards it holds the last draft in the list.
 */
package de.velnerex.crm.module.entity.command;

import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.module.search.parcelable.DraftParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;

import java.util.ArrayList;

/**
 * Validates entries, calls save entry commands and the drafts command
 */
public class SaveEntriesBuilderCommand
    extends AbstractCommand
{
    /**
     * Each draft yields one save command, in list order; an empty list queues only the drafts
     * handling.
     */
    private ArrayList<DraftParcelable> mDrafts = null;

    private WorkSpaceParcelable mWorkSpace = null;

    private boolean mValidate = false;
 
    /**
     * Defaults to true through the four-argument constructor and is passed unchanged to every
     * SaveEntryCommand.
     */
    private boolean mUpdateMask = true;

    
    public SaveEntriesBuilderCommand(
            ArrayList<DraftParcelable> pDrafts,
            WorkSpaceParcelable pWorkSpace,
            boolean pValidate, 
        	String pFragmentTag)
    {
        this(
                pDrafts,
                pWorkSpace,
                pValidate,
                true,
                pFragmentTag);
    }

    
    public SaveEntriesBuilderCommand(
            ArrayList<DraftParcelable> pDrafts,
            WorkSpaceParcelable pWorkSpace,
            boolean pValidate, 
            boolean pUpdateMask, 
        	String pFragmentTag)
    {
        mDrafts = pDrafts;
        mWorkSpace = pWorkSpace;
        mValidate = pValidate;
        mUpdateMask = pUpdateMask;
        mFragmentTag = pFragmentTag;
    }


    @Override
    protected boolean runCommandCall()
    {
        ArrayList<AbstractCommand> commands = new ArrayList<AbstractCommand>();
        
        // Validation targets mCurrentEntry as it is before the loop below reassigns it.
        if (mValidate)
        {
            /*
             * Entry should be validated before save
             */
            commands.add(
                    new ValidateEntryCommand(
                            mWorkSpace.mCurrentEntry,
                            mRetainedFragment));
        }

        for (DraftParcelable draft : mDrafts)
        {
            // All save commands share the same workspace object; only mCurrentEntry changes
            // between them.
            mWorkSpace.mCurrentEntry = draft;

            commands.add(
                    new SaveEntryCommand(
                            draft,
                            mWorkSpace,
                            mUpdateMask, mFragmentTag));
        }

        // HandleDraftsCommand is always queued last, even when no draft was given.
        commands.add(
                new HandleDraftsCommand(
                        false,
                        true));
        
        CommandLogicController.getINSTANCE().appendCommandsTo(this, commands);
        
        return super.runCommandCall();
    }

}
