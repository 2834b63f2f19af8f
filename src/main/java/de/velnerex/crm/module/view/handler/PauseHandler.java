package de.velnerex.crm.module.view.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Handler on the main looper that holds back its messages while it is paused. The retained
 * fragment pauses it while it is not resumed, so results of commands reach their target fragments
 * only when those can show them. On resume the stored messages are sent again in their order.
 */
public abstract class PauseHandler extends Handler {

    /**
     * Copies of the messages that arrived while paused, oldest first.
     */
    private final List<Message> mMessageQueueBuffer = new ArrayList<>();

    private boolean mPaused;

    public PauseHandler() {
        super(Looper.getMainLooper());
    }

    /**
     * Ends the pause and sends every stored message again.
     */
    public final void resume() {
        mPaused = false;

        while (!mMessageQueueBuffer.isEmpty()) {
            sendMessage(mMessageQueueBuffer.remove(0));
        }
    }

    /**
     * Messages handled from now on are stored or dropped, see {@link #storeMessage(Message)}.
     */
    public final void pause() {
        mPaused = true;
    }

    /**
     * Decides whether a message that arrives while paused is kept for the resume.
     *
     * @return true to keep the message, false to drop it.
     */
    protected abstract boolean storeMessage(Message message);

    /**
     * Handles a message while not paused.
     */
    protected abstract void processMessage(Message message);

    @Override
    public final void handleMessage(Message msg) {
        if (mPaused) {
            if (storeMessage(msg)) {
                // The message is recycled after this call, so a copy is kept.
                Message msgCopy = Message.obtain();
                msgCopy.copyFrom(msg);
                mMessageQueueBuffer.add(msgCopy);
            }
        } else {
            processMessage(msg);
        }
    }
}
