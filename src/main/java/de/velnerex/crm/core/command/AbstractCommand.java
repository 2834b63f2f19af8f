/*
 * Base class for one step of work that is run as a Runnable, usually on a worker thread. run()
 * calls runCommandCall() and, only when the command belongs to a CommandChain, posts the result to
 * the UI thread through a CommandPauseHandler set on the retained fragment. Both
 * beforeCommandCall() and runCommandCall() refresh mReachable from the target fragment's activity.
 * mContext and mRetainedFragment must be set before run(), because the UI step uses both.
 */
package de.velnerex.crm.core.command;

import androidx.fragment.app.FragmentActivity;
import androidx.test.espresso.idling.CountingIdlingResource;

import de.velnerex.crm.module.view.handler.PauseHandler;
import de.velnerex.crm.util.Utilities;

public abstract class AbstractCommand implements Runnable
{
    public RetainedFragment mRetainedFragment;
    public FragmentActivity mContext;

    protected String mFragmentTag;
    /**
     * Link to the following step; the chain walks these links and stops at null.
     */
    public AbstractCommand nextCommand;

    /**
     * Stays false when no retained fragment is set, since both refresh points skip it then.
     */
    public boolean mReachable;

    public CommandChain mCommandChain;

    private static final CountingIdlingResource countingIdlingResource = new CountingIdlingResource("AbstractCommand");
    private static final boolean USE_IDLING_RESOURCE = false;

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * Actions performed before execution of the command chain, e.g. validation or preparing objects.
     */
    public void beforeCommandCall() {
        if(mRetainedFragment != null) {
            this.mReachable = Utilities.isReachable(this.mRetainedFragment.getTargetFragment().getActivity());
        }
    }

    @Override
    public void run() {
        incrementIdlingResource();
        // A command run on its own, with no chain, gets no UI step at all.
        boolean success = runCommandCall();
        if(getCommandChain() != null) {
            handleResultCommandCall(success);
        }
        decrementIdlingResource();
    }

    /**
     * Creates a new CommandPauseHandler on the UI thread each time, installs it on the retained
     * fragment, then sends it message code 1 carrying this command.
     */
    protected void handleResultCommandCall(final boolean success) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                PauseHandler pauseHandler = new CommandPauseHandler();

                mRetainedFragment.setPauseHandler(pauseHandler);
                pauseHandler.sendMessage(pauseHandler.obtainMessage(1, AbstractCommand.this));
            }
        });
    }

    /**
     * The base version refreshes reachability and always reports success.
     */
    protected boolean runCommandCall() {
        if(mRetainedFragment != null) {
            this.mReachable = Utilities.isReachable(this.mRetainedFragment.getTargetFragment().getActivity());
        }
        return true;
    }

    protected boolean handleResultInUI() {
        return true;
    }

    protected void incrementIdlingResource() {
    }

    protected void decrementIdlingResource() {
    }


    public void setCommandChain(CommandChain commandChain) {
        mCommandChain = commandChain;
    }

    public CommandChain getCommandChain() {
        return mCommandChain;
    }

    public void dispose() {}
}
