/*
 * Returns the user to the login screen from the UI step. It does this only while the target
 * fragment still has an activity, and it disposes of all command chains before the login activity
 * starts.
 */
package de.velnerex.crm.core.level.command;

import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.util.Utilities;

public class BackToLoginCommand extends AbstractCommand
{
    public BackToLoginCommand()
    {

    }

    @Override
    protected boolean handleResultInUI()
    {
        if (mRetainedFragment.getTargetFragment().getActivity() != null)
        {
            mRetainedFragment.getCommandLogicController().disposeCommandChains();
            
            Utilities.startLoginActivity(mRetainedFragment.getTargetFragment().getActivity());
        }

        return super.handleResultInUI();
    }

}
