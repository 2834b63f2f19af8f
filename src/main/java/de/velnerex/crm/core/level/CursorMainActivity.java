/*
 * Hosts the app's main screen and turns incoming intents, back presses and permission results into
 * work on the main fragment. On a fresh start it copies the launching intent's link, action,
 * shared file URIs and an optional task item into a bundle, creates a CursorMainFragment from it,
 * and starts StartService. Later input is turned into lists of AbstractCommand objects and handed
 * to a command controller together with the retained fragment tagged "RETAINED_FRAGMENT_MAIN",
 * whose target fragment is read as the CursorMainFragment. On the first level container, a back
 * press asks for a second press within two seconds; that second press logs out, cleans the
 * database and closes the app.
 */
package de.velnerex.crm.core.level;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.connectivity.ConnectionChangeReceiverActivity;
import de.velnerex.crm.core.connectivity.StartService;
import de.velnerex.crm.core.level.action.AbstractEntryAction;
import de.velnerex.crm.core.level.command.CleanUpDataBaseCommand;
import de.velnerex.crm.core.level.command.CloseAppCommand;
import de.velnerex.crm.core.level.command.CloseLevelCommand;
import de.velnerex.crm.core.level.command.CloseLevelContainerBuilderCommand;
import de.velnerex.crm.core.level.command.CloseLevelContainerCommand;
import de.velnerex.crm.core.level.command.PerformActionOnTaskCommand;
import de.velnerex.crm.core.level.command.ReloadLevelContainerTabsCommand;
import de.velnerex.crm.core.level.command.SwitchToLevelContainerCommand;
import de.velnerex.crm.module.bpm.action.TaskListAction;
import de.velnerex.crm.module.bpm.action.TaskListActionLogicController;
import de.velnerex.crm.module.bpm.parcelable.TaskListItemParcelable;
import de.velnerex.crm.module.circumSearch.CircumSearchLevelFragment;
import de.velnerex.crm.module.commandsearch.command.ProcessLinkCommand;
import de.velnerex.crm.module.entity.CodeScanViewLevelFragment;
import de.velnerex.crm.module.entity.ImageViewLevelFragment;
import de.velnerex.crm.module.fileUpload.FileChooserDialog;
import de.velnerex.crm.module.fileUpload.FileUploadLogicController;
import de.velnerex.crm.module.session.command.LogoutCommand;
import de.velnerex.crm.module.settings.UserSettingsLevelFragment;
import de.velnerex.crm.util.LinkHandler;
import de.velnerex.crm.util.Utilities;
import de.velnerex.crm.util.parcelable.ObjectMapperHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CursorMainActivity extends ConnectionChangeReceiverActivity {
    /**
     * Set by the first back press on container 0 and cleared by a runnable 2000 ms later; a back
     * press while it is true builds the exit chain instead of showing the toast again.
     */
    private boolean doubleBackToExitPressedOnce;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view);

        // A restored activity already has its fragments back from the fragment manager, so the
        // fragment replace and the service start run only on a fresh creation.
        if (savedInstanceState == null) {
            if (findViewById(R.id.content_frame) != null) {
                // Reuses the intent's own extras bundle when there is one, so every original extra
                // reaches the fragment alongside the keys added below.
                Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();

                extras.putString("linkUri", getIntent().getDataString());
                extras.putString("actionId", getIntent().getAction());
                // The shared file URIs come from the intent's clip data and are filtered with the
                // application context before they go into the bundle.
                extras.putStringArrayList("sharedFiles", FileUploadLogicController.getUrisFromClipDataWithCheck(getIntent().getClipData(), getApplicationContext()));

                // The "map" extra holds a string that ObjectMapperHelper maps into a
                // TaskListItemParcelable; the cast requires it to be a String when present, and
                // without it no task is attached.
                String mapperParcelableString = getIntent().getExtras() != null ? (String) getIntent().getExtras().get("map") : null;
                TaskListItemParcelable taskListItem = mapperParcelableString != null ? ObjectMapperHelper.INSTANCE.getMappedParcelable(mapperParcelableString, TaskListItemParcelable.class) : null;
                if(taskListItem != null) {
                    extras.putParcelable("de.velnerex.crm.task", taskListItem);
                }

                CursorMainFragment fragment = CursorMainFragment.newInstance(extras);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();

                // The class-name tag is the key onBackPressed uses to find this fragment again.
                transaction.replace(R.id.content_frame, fragment, CursorMainFragment.class.getName());
                transaction.commit();

            }
            startService(new Intent(this, StartService.class));
        }
    }

    @Override
    public void onBackPressed() {

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(CursorMainFragment.class.getName());
        if(fragment instanceof CursorMainFragment) {
            DrawerLayout drawerLayout = fragment.getView().findViewById(R.id.drawer_layout);
            // While the drawer is open, back only closes it and nothing else runs.
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) { //Navigation Drawer should be closed by back press
                drawerLayout.closeDrawer(GravityCompat.START);
                return;
            }
        }

        RetainedFragment fragmentContainer = (RetainedFragment) getSupportFragmentManager().findFragmentByTag("RETAINED_FRAGMENT_MAIN");

        CursorMainFragment mainFragment = ((CursorMainFragment)fragmentContainer.getTargetFragment());
        List<LevelContainerFragment> levelFragments = mainFragment.mLevelContainerPagerAdapter.mFragments;
        int levelContainerCurrPosition = mainFragment.mLevelContainerPagerAdapter.mViewPager.getCurrentItem();

        // Example: container 2 is shown and holds 3 levels, so the chain closes level index 2 and
        // reloads the tabs; with a single level (count 1, index 0) it also closes container 2 and
        // switches to container 0.
        if(levelContainerCurrPosition != 0) { // current LevelContainer not First, then Close Level
            LevelContainerFragment levelContainerFragment = levelFragments.get(levelContainerCurrPosition);
            int levelCurrPosition = levelContainerFragment.mLevelPagerAdapter.getCount()-1;

            ArrayList<AbstractCommand> commandList = new ArrayList<>();

            commandList.add(new CloseLevelCommand(levelCurrPosition, levelContainerFragment));

            if(levelCurrPosition == 0) { // if only one Level exist, then close the full LevelContainer
                commandList.add(new CloseLevelContainerCommand(levelContainerCurrPosition));
                commandList.add(new SwitchToLevelContainerCommand(0));
            }
            commandList.add(new ReloadLevelContainerTabsCommand()); //will be execute only last on the CommandChain

            fragmentContainer.getCommandLogicController().createCommandChain(fragmentContainer, commandList);
        } else {
            if (doubleBackToExitPressedOnce) {
                ArrayList<AbstractCommand> commandList = new ArrayList<>();
                // Example: three containers with 2, 1 and 4 levels give builder commands (4, 2),
                // (1, 1), (2, 0); a container without a level adapter is counted as having 1
                // level.
                for (int i = levelFragments.size()-1; i >= 0; i--) {// if LevelContainer.Size > 1, then reverse closing Commands for proper UI animation
                    LevelContainerFragment levelContainerFragment = levelFragments.get(i);

                    int levelCurrPosition = 1;
                    if(levelContainerFragment.mLevelPagerAdapter != null){
                        levelCurrPosition = levelContainerFragment.mLevelPagerAdapter.getCount();
                    }

                    commandList.add(new CloseLevelContainerBuilderCommand(levelCurrPosition, i));
                }
                // Logout, database cleanup and app close are added after all container closes, so
                // they run at the end of the chain.
                commandList.add(new LogoutCommand(mainFragment.getTag()));
                commandList.add(new CleanUpDataBaseCommand(false));
                commandList.add(new CloseAppCommand());

                fragmentContainer.getCommandLogicController().createCommandChain(fragmentContainer, commandList);
                return;
            }

            // The first press only arms the flag and shows the toast; the Handler posts to this
            // thread's looper, so the reset runs on the UI thread.
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, getString(R.string.closeApp_message), Toast.LENGTH_SHORT).show();

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce=false;
                }
            }, 2000);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Unlike onCreate, which maps the "map" string, a new intent carries the task directly as
        // a parcelable, and its metaInfo map comes in a separate serializable extra that is
        // attached here.
        TaskListItemParcelable taskListItem = intent.getParcelableExtra("de.velnerex.crm.task");
        if (taskListItem != null) {
            taskListItem.metaInfo =(Map<String, Object>) intent.getSerializableExtra("de.velnerex.crm.task.metaInfo");
        }

        String action = intent.getAction();
        String dataString = intent.getDataString();
        // Clip data URIs are read here without the context-based check that onCreate uses.
        ArrayList<String> clipDataUris = FileUploadLogicController.getUrisFromClipData(intent.getClipData());

        final RetainedFragment fragmentContainer = (RetainedFragment) getSupportFragmentManager().findFragmentByTag("RETAINED_FRAGMENT_MAIN");
        CursorMainFragment cursorMainFragment = (CursorMainFragment) fragmentContainer.getTargetFragment();

        // Commands are chained only when the intent produced at least one; uploads and stored
        // share URIs are handled inside handleActionItems without a command.
        ArrayList<AbstractCommand> resultActionItemList = handleActionItems(taskListItem, action, dataString, clipDataUris, cursorMainFragment);

        if (resultActionItemList.size() > 0){
            CommandLogicController.getINSTANCE().createCommandChain(fragmentContainer, resultActionItemList);
        }
    }

    /**
     * Builds the commands for one intent. A VIEW action carrying a CRM link adds
     * ProcessLinkCommand. A SEND or SEND_MULTIPLE action with URIs uploads at once when permission
     * is granted, or else keeps the URIs on the fragment. Any other action with a task item
     * resolves the actions for that task type and adds up to two PerformActionOnTaskCommand
     * entries. A VIEW link and a task can both add commands, because VIEW takes the else branch.
     */
    public static ArrayList<AbstractCommand> handleActionItems(TaskListItemParcelable taskListItem, String action, String dataString, ArrayList<String> clipDataUris, CursorMainFragment cursorMainFragment) {
        ArrayList<AbstractCommand> resultActionItemList = new ArrayList<>();

        if (Intent.ACTION_VIEW.equals(action) && LinkHandler.isCrmLink(dataString, cursorMainFragment.getContext())) { // if App started via Intent
            ProcessLinkCommand processLinkCmd = new ProcessLinkCommand(cursorMainFragment, dataString);
            resultActionItemList.add(processLinkCmd);
        }

        if ((Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) && clipDataUris != null) {
            if (FileUploadLogicController.checkUserPermission(cursorMainFragment)) {
                FileUploadLogicController.handleFileUpload(clipDataUris, cursorMainFragment, false);
            } else {
                // Without permission nothing is uploaded here; the URIs are only kept on the
                // fragment.
                cursorMainFragment.setSharedFileUris(clipDataUris);
            }
        } else {
            if(taskListItem != null) {
                TaskListActionLogicController taskCLC = new TaskListActionLogicController(taskListItem.taskType);
                List<AbstractEntryAction> taskListActions = taskCLC.resolveActions();
                if (taskListActions != null && taskListActions.size() > 0) {
                    List<TaskListItemParcelable> attachedTaskList = new ArrayList<>();
                    attachedTaskList.add(taskListItem);

                    // isEmpty runs first, so a null action counts as opening from a history task
                    // and never reaches equals; the first resolved action is the default and must
                    // be a TaskListAction.
                    if(Utilities.isEmpty(action) || action.equals(Intent.ACTION_MAIN)) { // Opened App from History task, Start task 1. ActionButton
                        resultActionItemList.add(new PerformActionOnTaskCommand((TaskListAction) taskListActions.get(0), attachedTaskList));
                    }

                    //check 2. and more Action Buttons (non ACTION_MAIN)
                    for (AbstractEntryAction abstractEntryAction : taskListActions) {
                        // Each action's string resource is resolved to its label text and compared
                        // with the intent action; only the first matching action is added, and
                        // this check also runs after the default action was added above.
                        String taskListActionName = cursorMainFragment.getString(abstractEntryAction.getStringRes());
                        if(taskListActionName.equals(action)) {
                            TaskListAction taskListAction = (TaskListAction) abstractEntryAction;

                            resultActionItemList.add(new PerformActionOnTaskCommand(taskListAction, attachedTaskList));
                            break;
                        }
                    }
                }
            }
        }
        return resultActionItemList;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request codes 10 and 56 go to the current container's level fragments; a missing
        // retained fragment or main fragment drops the result without doing anything.
        if(requestCode == 10 || requestCode == 56) {
            RetainedFragment fragmentContainer = (RetainedFragment) getSupportFragmentManager().findFragmentByTag("RETAINED_FRAGMENT_MAIN");
            if(fragmentContainer == null)
                return;

            CursorMainFragment cursorMainFragment = (CursorMainFragment) fragmentContainer.getTargetFragment();
            if(cursorMainFragment == null)
                return;

            // forward the result to the first level fragment that handles permission results itself
            for (AbstractLevelFragment abstractLevelFragment : cursorMainFragment.mLevelContainerPagerAdapter.getCurrentFragment().mLevelPagerAdapter.mFragments) {
                // Only the first level fragment of one of these four types receives the result.
                if (abstractLevelFragment instanceof ImageViewLevelFragment
                        || abstractLevelFragment instanceof UserSettingsLevelFragment
                        || abstractLevelFragment instanceof CodeScanViewLevelFragment
                        || abstractLevelFragment instanceof CircumSearchLevelFragment
                        ) {
                    ((AbstractLevelFragment)abstractLevelFragment).onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
                }
            }
        }
        else if (requestCode == 11) {
            // Request code 11 starts the camera only when the first result is granted; an empty
            // result array, as from a cancelled request, counts as denied and shows the no-camera
            // toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                RetainedFragment fragmentContainer = (RetainedFragment) getSupportFragmentManager().findFragmentByTag("RETAINED_FRAGMENT_MAIN");
                CursorMainFragment cursorMainFragment = (CursorMainFragment) fragmentContainer.getTargetFragment();
                FileChooserDialog.startCameraIntent(cursorMainFragment);

            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.brandingSettings_noCamera_message), Toast.LENGTH_SHORT).show();
            }
        }
    }


}
