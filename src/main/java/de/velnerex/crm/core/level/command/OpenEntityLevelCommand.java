/*
 * Adds a level fragment to a level container's pager and queues follow-up commands that switch to
 * the new level and reload the container's tabs. beforeCommandCall appends these late commands to
 * this command through CommandLogicController. handleResultInUI then adds the level or, at the
 * limit, asks the user through a confirmation dialog. Both methods compare the pager count with
 * MAX_LEVEL_COUNT.
 */
package de.velnerex.crm.core.level.command;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.level.LevelContainerFragment;
import de.velnerex.crm.module.entity.EntityBoardPageLevelFragment;
import de.velnerex.crm.module.view.dialog.ConfirmMessageDialogFragment;
import de.velnerex.crm.util.vo.DialogConfigurationVO;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens a new level in the level container, up to MAX_LEVEL_COUNT levels
 */
public class OpenEntityLevelCommand extends AbstractCommand
{
    /**
     * Pager count at which no level is added and the confirmation dialog is shown instead.
     */
    public static final int MAX_LEVEL_COUNT = 10;

    private AbstractLevelFragment mLevelFragment;
    private final LevelContainerFragment mCurrentFragment;
    /**
     * When true, a level is added even if the last level is an EntityBoardPageLevelFragment. The
     * two-argument constructor leaves it false.
     */
    private boolean mForceOpen;

    public OpenEntityLevelCommand(AbstractLevelFragment levelFragment,
            LevelContainerFragment currentFragment)
    {
        mLevelFragment = levelFragment;
        mCurrentFragment = currentFragment;
        mForceOpen = false;
    }
    
    public OpenEntityLevelCommand(AbstractLevelFragment levelFragment,
            LevelContainerFragment currentFragment, boolean forceOpen)
    {
        mLevelFragment = levelFragment;
        mCurrentFragment = currentFragment;
        mForceOpen = forceOpen;
    }

    @Override
    protected boolean handleResultInUI() {
        // At the limit, the dialog's answer is routed to the container through its tag with caller
        // id LEVEL_MAX_COUNT. The pager itself is left unchanged.
        if (mCurrentFragment.mLevelPagerAdapter.getCount() == MAX_LEVEL_COUNT) {
            DialogConfigurationVO config = new DialogConfigurationVO();
            config.mIsCloseable = true;
            config.mTitle = mCurrentFragment.getString(R.string.tooManyLevels_title);
            config.mMessage = mCurrentFragment.getString(R.string.tooManyLevels_message);
            config.mPositiveButtonText = mCurrentFragment.getString(R.string.yes);
            config.mNegativeButtonText = mCurrentFragment.getString(R.string.no);

            config.mDialogTagForListener = mCurrentFragment.getTag();
            config.mDialogCallerId = "LEVEL_MAX_COUNT";
            ConfirmMessageDialogFragment.newInstance(config).show(
                    mCurrentFragment.getChildFragmentManager(), "maxLevelReachedTag"
            );
        } else {
            List<AbstractLevelFragment> fragments = mCurrentFragment.mLevelPagerAdapter.mFragments;

            // When the last level is an entity board page and opening is not forced, the command
            // returns false and skips super.handleResultInUI.
            if (fragments.size() > 0 && fragments.get(fragments.size()-1) instanceof EntityBoardPageLevelFragment && !mForceOpen)
                return false;
            
            mCurrentFragment.mLevelPagerAdapter.addItem(mLevelFragment, mCurrentFragment);
        }

        return super.handleResultInUI();
    }

    @Override
    public void beforeCommandCall()
    {
        super.beforeCommandCall();

        // The count read before addItem is the index the new level will get. With 3 levels open,
        // the switch goes to index 3.
        int count = mCurrentFragment.mLevelPagerAdapter.getCount();

        if (count == MAX_LEVEL_COUNT)
        {
            // maximum number of levels reached, handleResultInUI shows the dialog
            return;
        }

        // The late commands run after this command, in list order: first the switch to the new
        // level, then the tab reload.
        ArrayList<AbstractCommand> lateCommands = new ArrayList<>();

        lateCommands.add(new SwitchToLevelCommand(count));

        // The container's parent must be a CursorMainFragment. The tab reload targets the
        // container's index in the parent's pager adapter.
        CursorMainFragment mainFragment = (CursorMainFragment)mCurrentFragment.getParentFragment();
        lateCommands.add(new ReloadLevelContainerTabsCommand(mainFragment.mLevelContainerPagerAdapter.mFragments.indexOf(mCurrentFragment)));

        CommandLogicController.getINSTANCE().appendCommandsTo(this, lateCommands);
    }
}
