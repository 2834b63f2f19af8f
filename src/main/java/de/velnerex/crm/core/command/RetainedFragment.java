package de.velnerex.crm.core.command;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import de.velnerex.crm.module.view.handler.PauseHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Headless fragment that outlives configuration changes. Its target fragment is the fragment the
 * results of its commands go to. It holds the CommandLogicController, the pause handlers that
 * deliver command results only while this fragment is resumed, and the caches the level fragments
 * keep their state in.
 */
public class RetainedFragment extends Fragment {

    private CommandLogicController mCommandLogicController;

    /**
     * Handlers registered with this fragment. They are paused and resumed with it.
     */
    private final List<PauseHandler> mPauseHandlers = new ArrayList<>();

    /**
     * True until onResume and again from onPause, so results that arrive before this fragment is
     * resumed wait for it.
     */
    private boolean mPaused = true;

    private final SaveStateCache<Parcelable> mSaveStateCache = new SaveStateCache<>();
    private final SaveListStateCache<Parcelable> mSaveListStateCache = new SaveListStateCache<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        mPaused = false;
        for (PauseHandler pauseHandler : mPauseHandlers) {
            pauseHandler.resume();
        }
    }

    @Override
    public void onDestroy() {
        mPauseHandlers.clear();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        mPaused = true;
        for (PauseHandler pauseHandler : mPauseHandlers) {
            pauseHandler.pause();
        }
        super.onPause();
    }

    /**
     * Registers the handler that carries the next command result. Must be called on the main
     * thread, before the result is sent.
     */
    public void setPauseHandler(PauseHandler pauseHandler) {
        if (mPaused) {
            pauseHandler.pause();
        }
        mPauseHandlers.add(pauseHandler);
    }

    public CommandLogicController getCommandLogicController() {
        return mCommandLogicController;
    }

    public void setCommandLogicController(CommandLogicController commandLogicController) {
        mCommandLogicController = commandLogicController;
    }

    SaveStateCache<Parcelable> getSaveStateCache() {
        return mSaveStateCache;
    }

    SaveListStateCache<Parcelable> getSaveListStateCache() {
        return mSaveListStateCache;
    }
}
