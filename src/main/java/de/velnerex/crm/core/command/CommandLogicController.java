package de.velnerex.crm.core.command;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletionService;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * This class is a singleton class used to build and execute the entire AbstractCommand flow logic.
 * All CommandChain objects are saved and retrieved by this entity. Use this class to
 * create CommandChain objects from AbstractCommand sub-objects.
 */
public class CommandLogicController
{
    /**
     * Singleton instance for this class.
     */
    private static CommandLogicController INSTANCE = new CommandLogicController();

    /**
     * Collection to contain all CommandChain objects which were created by this CommandLogicController instance.
     */
    private List<CommandChain> mCommandChains = new CopyOnWriteArrayList<>();

    /**
     * Commands stored to be resolved later.
     */
    private ArrayList<AbstractCommand> mLazyCommands;


    /**
     * Each chain and its watcher task take threads from the cached pool. All disposals run on the
     * single cancel thread, one at a time and in submission order.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();
    private ExecutorService executorCancel = Executors.newSingleThreadExecutor();

    // Class constructor.
    // Private because this class is singleton.
    private CommandLogicController() {
    }

    /**
     * @return the singleton instance of CommandLogicController.
     */
    public static CommandLogicController getINSTANCE() {
        return INSTANCE;
    }

    /**
     * Creates a CommandChain object consisting of given AbstractCommand objects.
     *
     * @param commands Command entities to be used for creation of the CommandChain object.
     * @return CommandChain object containing all those commands in the given order.
     */
    public <T extends AbstractCommand> CommandChain createCommandChain(RetainedFragment retainedFragment, List<T> commands) {
        AbstractCommand[] commandArray = new AbstractCommand[commands.size()];
        commandArray = commands.toArray(commandArray);

        return createCommandChain(retainedFragment, commandArray);
    }

    /**
     * Creates a CommandChain object consisting of given AbstractCommand objects.
     *
     * @param commands Command entities to be used for creation of the CommandChain object.
     * @return CommandChain object containing all those commands in the given order.
     */
    public CommandChain createCommandChain(RetainedFragment retainedFragment, AbstractCommand... commands) {
        // The chain is already submitted for execution when it is returned.
        CommandChain chain = new CommandChain(commands);
        mCommandChains.add(chain);

        handleCommandExecution(executor, retainedFragment, chain);

        return chain;
    }

    private void handleCommandExecution(final ExecutorService executor, RetainedFragment mRetainedFragment, CommandChain chain) {
        // run the command chain using executor
        CompletionService<CommandChain> completionService = new ExecutorCompletionService<>(executor);

        // Every command gets the fragment and its activity, and runs beforeCommandCall, on the
        // caller's thread before the chain is submitted. retainedFragment and its target fragment
        // must not be null.
        AbstractCommand command = chain.getStartCommand();
        command.mRetainedFragment = mRetainedFragment;
        command.mContext = mRetainedFragment.getTargetFragment().getActivity();
        command.beforeCommandCall();

        while(command.nextCommand != null) {
            command = command.nextCommand;
            command.mRetainedFragment = mRetainedFragment;
            command.mContext = mRetainedFragment.getTargetFragment().getActivity();
            command.beforeCommandCall();
        }
        // The chain itself is the Future's result, so the watcher gets back exactly this chain.
        completionService.submit(chain, chain);

        // The watcher blocks until the chain finishes and then removes it from mCommandChains. If
        // a command threw, get() raises ExecutionException; the error is logged and the chain is
        // disposed as well.
        executor.execute(new Runnable() {
            public void run() {
                Future<CommandChain> future = null;
                try {
                    future = completionService.take();
                    CommandChain chain = future.get();
                    disposeCommandChain(chain);

                } catch (InterruptedException | ExecutionException e) {
                    Log.e(getClass().getName(), "Error while trying to dispose CommandChain!", e);
                    if(e instanceof ExecutionException) disposeCommandChain(chain);
                }
            }
        });
    }

    /**
     * Running chains stop after the command they are currently executing.
     */
    public void disposeCommandChains() {
        executorCancel.execute(new Runnable() {
            public void run() {
                Iterator<CommandChain> iterator = mCommandChains.iterator();
                while(iterator.hasNext()) {
                    CommandChain commandChain = iterator.next();
                    commandChain.dispose();
                }
                mCommandChains.clear();
            }
        });
    }

    public void disposeCommandChain(final CommandChain commandChain) {
        if(commandChain == null) return;

        executorCancel.execute(new Runnable() {
            public void run() {
                commandChain.dispose();
                mCommandChains.remove(commandChain);
            }
        });
    }

    /**
     * After this, both executors reject new work, so createCommandChain on this singleton fails
     * with RejectedExecutionException.
     */
    public void dispose() {
        if(executorCancel != null) executorCancel.shutdownNow();
        if(executor != null) executor.shutdownNow();
    }

    public List<CommandChain> getCommandChains() {
        return mCommandChains;
    }

    @Override
    public String toString() {
        return mCommandChains.toString();
    }

    /**
     * The wait is in two phases: up to 60 s for tasks to finish, then an interrupt and up to
     * another 60 s.
     */
    public void shutdownAndAwaitTermination(ExecutorService pool) {
        pool.shutdown(); // Disable new tasks from being submitted
        try {
            // Wait a while for existing tasks to terminate
            if (!pool.awaitTermination(60, TimeUnit.SECONDS)) {
                pool.shutdownNow(); // Cancel currently executing tasks
                // Wait a while for tasks to respond to being cancelled
                if (!pool.awaitTermination(60, TimeUnit.SECONDS))
                    System.err.println("Pool did not terminate");
            }
        } catch (InterruptedException ie) {
            // (Re-)Cancel if current thread also interrupted
            pool.shutdownNow();
            // Preserve interrupt status
            Thread.currentThread().interrupt();
        }
    }

    /**
     * This splices commands directly after the given command. For example, chain A-B with [X,Y]
     * appended after A becomes A-X-Y-B. If A was the last command, Y becomes the end command. An
     * empty list changes nothing.
     */
    public void appendCommandsTo(AbstractCommand command, List<AbstractCommand> commands) {
        CommandChain commandChain = command.getCommandChain();
        AbstractCommand commandTmp = command.nextCommand;

        AbstractCommand startingCommand = null;
        AbstractCommand endingCommand = null;

        if(commands.size() > 0) {
            startingCommand = commands.get(0);
            startingCommand.setCommandChain(commandChain);
        }
        for(int i = 0; i < commands.size(); i++) {
            if(i < commands.size() - 1) {
                commands.get(i).nextCommand = commands.get(i+1);
                commands.get(i).nextCommand.setCommandChain(commandChain);

            }
        }
        if(commands.size() > 0) {
            endingCommand = commands.get(commands.size() - 1);
            endingCommand.setCommandChain(commandChain);
        }

        if(startingCommand != null) {
            command.nextCommand = startingCommand;
            // Only the first appended command is given these fields here. The rest get them from
            // CommandChain.run before each one runs.
            command.nextCommand.mRetainedFragment = command.mRetainedFragment;
            command.nextCommand.mContext = command.mContext;
        }

        // nothing to link when no commands were appended
        if(endingCommand != null) {
            if(commandTmp != null) {
                endingCommand.nextCommand = commandTmp;
            } else {
                commandChain.setEndCommand(endingCommand);
            }
        }
    }

    public void appendLazyCommands(List<AbstractCommand> commands) {
        if(mLazyCommands == null) mLazyCommands = new ArrayList<>();
        // Each batch is inserted at the front. Appending [A] and then [B,C] yields [B,C,A].
        mLazyCommands.addAll(0, commands);
    }

    public ArrayList<AbstractCommand> resolveLazyCommands() {
        // This returns the stored list itself, so clearLazyCommands also empties a list the caller
        // holds. When nothing is stored, a new empty list is returned and it is not kept.
        return mLazyCommands == null ? new ArrayList<>() : mLazyCommands;
    }

    public void clearLazyCommands() {
        if(mLazyCommands != null) mLazyCommands.clear();
    }
}
