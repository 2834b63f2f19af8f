package de.velnerex.crm.core.level;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.command.SaveListStateParcelableCacheAccessor;
import de.velnerex.crm.module.view.dialog.ConfirmMessageDialogFragment;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * One level (tab) of a {@link LevelContainerFragment}. onResumeFragment and onPauseFragment follow
 * the level's resume and pause: every level of the current container is resumed, so a level under
 * the shown one goes on observing while a level above it is open; the levels of the other
 * containers are paused (the container pager holds them at STARTED). Levels shown outside a
 * container (the bottom sheet, the context panels of a level) follow their own resume and pause.
 */
public abstract class AbstractLevelFragment extends Fragment implements Observer,
        ConfirmMessageDialogFragment.ConfirmMessageDialogFragmentListener {

    /**
     * Whether the level shows the offline variant of its content and actions.
     */
    protected boolean mOfflineEnabled = false;

    /**
     * The objects of the main screen that a level works with: the retained fragment that runs the
     * command chains, the main fragment and the container that holds the level.
     */
    public static class RetainedVO {
        public RetainedFragment mRetainedFragment;
        public CursorMainFragment mCursorMainFragment;
        public LevelContainerFragment mLevelContainerFragment;
    }

    public abstract LevelType getLevelType();

    public abstract String getDisplayName(Context context);

    public abstract Drawable getLevelIcon(Context context);

    /**
     * A second, smaller icon of the tab. None by default.
     */
    public Drawable getExtendedLevelIcon(Context context) {
        return null;
    }

    /**
     * Whether the container that this level roots may be closed by the user.
     */
    public boolean isClosable() {
        return true;
    }

    public boolean isListLevel() {
        return false;
    }

    public boolean isContextLevel() {
        return false;
    }

    /**
     * Called in CloseLevelCommand.beforeCommandCall, before the close chain starts. A level may
     * append commands to the close command. Returning false keeps the level until the commands it
     * appended have run (a save prompt, for example); the close chain then removes it last.
     */
    public boolean beforeClose(AbstractCommand command) {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // a level opened while the main screen is offline starts offline
        CursorMainFragment mainFragment = getRetainedVO().mCursorMainFragment;
        if (mainFragment != null) {
            mOfflineEnabled = mainFragment.mIsOfflineModeEnabled;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        onResumeFragment();
    }

    @Override
    public void onPause() {
        onPauseFragment();
        super.onPause();
    }

    /**
     * The level's container became the current one, or the level opened in it.
     */
    protected void onResumeFragment() {
    }

    /**
     * The level's container is no longer the current one, or the level closes.
     */
    protected void onPauseFragment() {
    }

    protected void setOfflineEnabled(boolean offlineEnabled) {
        mOfflineEnabled = offlineEnabled;
    }

    /**
     * Levels that observe an Observable register themselves; this base ignores every event.
     */
    @Override
    public void update(Observable observable, Object data) {
    }

    /**
     * ConfirmMessageDialogFragment answers the level whose tag the dialog names. A level without
     * its own handling just closes the dialog.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        dialog.dismiss();
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        dialog.dismiss();
    }

    @Override
    public void onDialogNeutralClick(DialogFragment dialog) {
        dialog.dismiss();
    }

    /**
     * Resolves the objects of the main screen anew on each call, so that they stay right after the
     * activity has been recreated. The container is the nearest LevelContainerFragment above this
     * level, or the current container for levels outside one (the bottom sheet).
     */
    public RetainedVO getRetainedVO() {
        RetainedVO retainedVO = new RetainedVO();

        FragmentActivity activity = getActivity();
        if (activity != null) {
            retainedVO.mRetainedFragment = (RetainedFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag(CursorMainFragment.RETAINED_FRAGMENT_MAIN);
        }
        if (retainedVO.mRetainedFragment != null
                && retainedVO.mRetainedFragment.getTargetFragment() instanceof CursorMainFragment) {
            retainedVO.mCursorMainFragment = (CursorMainFragment) retainedVO.mRetainedFragment.getTargetFragment();
        }

        Fragment parent = getParentFragment();
        while (parent != null && !(parent instanceof LevelContainerFragment)) {
            parent = parent.getParentFragment();
        }
        if (parent != null) {
            retainedVO.mLevelContainerFragment = (LevelContainerFragment) parent;
        } else if (retainedVO.mCursorMainFragment != null
                && retainedVO.mCursorMainFragment.mLevelContainerPagerAdapter != null
                && retainedVO.mCursorMainFragment.mLevelContainerPagerAdapter.getCount() > 0) {
            retainedVO.mLevelContainerFragment = retainedVO.mCursorMainFragment.mLevelContainerPagerAdapter.getCurrentFragment();
        }
        return retainedVO;
    }

    /**
     * Runs the commands as one chain on the retained fragment of the main screen.
     */
    public void executeCommand(AbstractCommand... commands) {
        CommandLogicController.getINSTANCE().createCommandChain(getRetainedVO().mRetainedFragment, commands);
    }

    public void executeCommand(ArrayList<? extends AbstractCommand> commands) {
        executeCommand(commands.toArray(new AbstractCommand[0]));
    }

    /**
     * Keeps a list in the retained fragment's list cache under key, where a context level reads
     * it back (AbstractListLevelFragment.getListContent). The cache outlives the recreation of the
     * levels.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Parcelable> void persistLocalContent(AbstractLevelFragment holder, String key, ArrayList<T> content) {
        new SaveListStateParcelableCacheAccessor<T>(holder.getRetainedVO().mRetainedFragment).getCache().put(key, content);
    }
}
