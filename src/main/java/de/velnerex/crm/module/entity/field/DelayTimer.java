/*
 * Runs one task after a delay, taken either from the stored COMMANDExecutionTimer setting (default
 * 2000 ms) or from the constructor argument; stopDelayClickTimer cancels it and dispose releases
 * the timer.
 */
package de.velnerex.crm.module.entity.field;

import android.content.Context;

import de.velnerex.crm.core.persistence.controller.PersistenceLogicController;

import java.util.Timer;
import java.util.TimerTask;

public class DelayTimer {

    public static final int DELAY = 2000;

    private Timer timer;

    private int mCurrentDelay = DELAY;

    public DelayTimer(final Context context) {

        super();

        mCurrentDelay = PersistenceLogicController.getInt(context, "COMMANDExecutionTimer", DELAY);
    }

    public DelayTimer(final int delay) {

        super();

        mCurrentDelay = delay;
    }

    public void startDelayTimer(final String tag, final TimerTask timerTask) {

        timer = new Timer(tag);
        // Each call starts a new Timer thread named by tag. A TimerTask can be scheduled only
        // once, so each call needs a fresh task.
        timer.schedule(timerTask, mCurrentDelay);
    }

    public void stopDelayClickTimer() {

        if (null != timer) {
            timer.cancel();
            timer.purge();
        }
    }

    /**
     * Only drops the reference and does not cancel anything; call stopDelayClickTimer first to
     * stop a pending task.
     */
    public void dispose() {
        timer = null;
    }
}
