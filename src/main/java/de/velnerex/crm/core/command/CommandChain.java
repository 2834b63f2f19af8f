/*
 * Runs a linked list of AbstractCommands one after another on the thread that calls run(). The
 * constructor links the given array through nextCommand. run() copies the start command's context
 * and retained fragment into each step before running it. Between steps, suspend() and resume()
 * can pause the loop on a private lock. dispose(), which shares this object's monitor with the
 * step that picks the next command, cuts the current command off so the loop ends.
 */
package de.velnerex.crm.core.command;

import android.util.Log;

public class CommandChain implements Runnable {

    /**
     * Start command for this chain
     */
    private AbstractCommand mStartCommand;

    /**
     * End command for this chain
     */
    private AbstractCommand mEndCommand;

    /**
     * Current command
     */
    private AbstractCommand mCurrentCommand;

    private final Object lock = new Object();
    /**
     * Volatile so that suspend() from another thread is seen by the running loop.
     */
    private volatile boolean suspended = false;

    /**
     * Needs at least one command: with an empty array the last-element lookup throws. For A, B, C
     * it links A to B and B to C, leaving C's link as it was.
     */
    public CommandChain(AbstractCommand... commands) {

        if(commands.length > 0) {
            mStartCommand = commands[0];
            mStartCommand.setCommandChain(this);
        }
        for(int i = 0; i < commands.length; i++) {
            if(i < commands.length - 1) {
                commands[i].nextCommand = commands[i+1];
                commands[i].nextCommand.setCommandChain(this);
            }
        }
        mEndCommand = commands[commands.length - 1];
        mEndCommand.setCommandChain(this);
    }

    /**
     * Safe to call twice; the second walk finds no start command.
     */
    public synchronized void dispose() {
        AbstractCommand command = mStartCommand;
        do {
            if(command != null) {
                command.dispose();
                command = command.nextCommand;
            }
        } while(command!=null);

        if(mCurrentCommand != null) {
            Log.e(CommandChain.class.getSimpleName(), "CANCELED: " + logString(mCurrentCommand));

            // Clearing this link makes hasNextCommand() false, so run() stops after the step now
            // running.
            mCurrentCommand.nextCommand = null;
            mCurrentCommand.setCommandChain(null);
            mCurrentCommand = null;
        }


        this.mEndCommand = null;
        this.mStartCommand = null;
    }

    /**
     * Builds for example "A - >> B << - C" when B is current, using equals to spot it.
     */
    public String logString(AbstractCommand current) {
        String msg = "";
        if(mStartCommand != null) {
            AbstractCommand command = mStartCommand;
            do {
                if(current.equals(command)) {
                    msg += ">> " + command + " <<";
                } else {
                    msg += command;
                }
                command = command.nextCommand;
                if(command!=null) {
                    msg += " - ";
                }
            } while(command!=null);
        }

        return msg;
    }

    @Override
    public void run() {
        mCurrentCommand = mStartCommand;
        mCurrentCommand.mContext = mStartCommand.mContext;
        mCurrentCommand.mRetainedFragment = mStartCommand.mRetainedFragment;
        Log.e(CommandChain.class.getSimpleName(), "" + logString(mCurrentCommand));
        mCurrentCommand.run();
        while(hasNextCommand()) {

            // Checked only before each following step, never before the start command. An
            // interrupt ends the wait, and the loop then goes on to the next step.
            if(suspended) {
                try {
                    synchronized (lock) {
                        while(suspended) {
                            lock.wait();
                        }
                    }
                } catch(InterruptedException ie) {

                }
            }

            AbstractCommand toRun = null;
            // Same monitor as dispose(), so disposal cannot slip between advancing and reading the
            // start command. After dispose(), mCurrentCommand is null and toRun stays null.
            synchronized (this) {
                mCurrentCommand = mCurrentCommand != null ? mCurrentCommand.nextCommand : null;
                if(mCurrentCommand != null && mStartCommand != null) {
                    mCurrentCommand.mContext = mStartCommand.mContext;
                    mCurrentCommand.mRetainedFragment = mStartCommand.mRetainedFragment;
                    Log.e(CommandChain.class.getSimpleName(), "" + logString(mCurrentCommand));
                    toRun = mCurrentCommand;
                }
            }
            if(toRun != null) {
                toRun.run();
            }
        }

        // The loop follows nextCommand links only and never reads mEndCommand.
        dispose();
    }

    private synchronized boolean hasNextCommand() {
        return mCurrentCommand != null && mCurrentCommand.nextCommand != null;
    }

    public AbstractCommand getStartCommand() {
        return mStartCommand;
    }

    public AbstractCommand getCurrentCommand() {
        return mCurrentCommand;
    }

    public AbstractCommand getEndCommand() {
        return mEndCommand;
    }

    public void setEndCommand(AbstractCommand command) {
        this.mEndCommand = command;
    }

    public void suspend() {
        this.suspended = true;
    }

    /**
     * The flag is cleared before notifyAll, so a woken waiter sees false and leaves its wait loop.
     */
    public void resume() {
        this.suspended = false;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public boolean isSuspended() {
        return suspended;
    }
}
