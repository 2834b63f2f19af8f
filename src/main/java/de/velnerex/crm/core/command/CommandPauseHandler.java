package de.velnerex.crm.core.command;

import android.os.Message;

import de.velnerex.crm.module.view.handler.PauseHandler;

/**
 * Delivers the result of a plain command to the UI: message code {@link #MSG_RESULT} carries the
 * command, whose handleResultInUI then runs on the main thread.
 */
public class CommandPauseHandler extends PauseHandler {

    public static final int MSG_RESULT = 1;

    /**
     * {@inheritDoc}
     * <p/>
     * Every result is kept while paused; none is dropped.
     */
    @Override
    protected boolean storeMessage(Message message) {
        return true;
    }

    /**
     * {@inheritDoc}
     * <p/>
     * Messages carrying any other object are ignored.
     */
    @Override
    protected void processMessage(Message msg) {
        if (msg.what == MSG_RESULT && msg.obj instanceof AbstractCommand) {
            ((AbstractCommand) msg.obj).handleResultInUI();
        }
    }
}
