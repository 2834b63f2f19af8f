/*
 * Closes the app from the UI step while the target fragment still has an activity. All command
 * chains are disposed of before Utilities.closeApp runs on that activity.
 */
package de.velnerex.crm.core.level.command;

import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.util.Utilities;

public class CloseAppCommand extends AbstractCommand
{
    public CloseAppCommand()
    {

    }

    @Override
    protected boolean handleResultInUI()
    {
        if (mRetainedFragment.getTargetFragment().getActivity() != null)
        {
            mRetainedFragment.getCommandLogicController().disposeCommandChains();
            
            Utilities.closeApp(mRetainedFragment.getTargetFragment().getActivity());
        }

        return super.handleResultInUI();
    }

}
