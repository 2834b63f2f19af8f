/*
 * Dispatches on the UI thread the result messages that CommandRestTask posts for an
 * AbstractRestCommand. A success message runs the command's UI result handling and, once the chain
 * completes, switches the global offline mode according to reachability. An incomplete chain is
 * re-posted as an error message, which shows the command's error dialog. storeMessage returns true
 * for every message.
 */
package de.velnerex.crm.core.command.rest;

import android.os.Message;

import androidx.fragment.app.Fragment;

import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.view.handler.PauseHandler;

public class RestPauseHandler extends PauseHandler {

    public static final int MSG_SUCCESS = 1;
    public static final int MSG_ERROR = 2;

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean storeMessage(Message message) {
        // Every message is kept for storage, whatever its type.
        return true;
    }

    /**
     * {@inheritDoc}
     * <p/>
     * At the moment we only support {@link AbstractRestCommand} messages.
     * After successful call of {@link CommandRestTask#doUIStuff} its fragment commands will be called
     * and further steps are done.
     */
    @Override
    protected void processMessage(Message msg) {
        // Messages without a command are ignored.
        if (!(msg.obj instanceof AbstractRestCommand)) {
            return;
        }
        AbstractRestCommand command = (AbstractRestCommand) msg.obj;
        switch (msg.what) {
            case MSG_SUCCESS:
                boolean isChainCompleted = command.handleResultInUI();
                if (isChainCompleted) {
                    // A reachable call turns offline mode off only if the target fragment is in
                    // offline mode. An unreachable call turns it on. Both switches apply only when
                    // shouldChangeOfflineMode allows it.
                    if(command.mReachable) {
                        Fragment targetFragment = command.mRetainedFragment.getTargetFragment();
                        if (targetFragment instanceof CursorMainFragment && ((CursorMainFragment) targetFragment).mIsOfflineModeEnabled) {
                            if (command.shouldChangeOfflineMode()) {
                                DefaultObservable.getInstance().setOfflineEnabled(false);
                            }
                        }
                    } else if (command.shouldChangeOfflineMode()){
                        DefaultObservable.getInstance().setOfflineEnabled(true);
                    }
                } else {
                    // The same command is re-posted as an error, so its error handling runs.
                    sendMessage(obtainMessage(MSG_ERROR, command));
                }
                break;
            case MSG_ERROR:
                command.handleErrorInUI();
                break;
            default:
                break;
        }
    }
}
