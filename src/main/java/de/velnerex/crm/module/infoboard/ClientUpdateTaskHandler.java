/*
 * Carries out client update tasks that arrive as a list of parcelables, sending each one by its
 * concrete type to a handler that opens a task list, opens entities, starts a new entry or runs a
 * stored search. The entity handlers take the main fragment from the retained fragment's target
 * and open screens by building command chains with OpenWorkSpaceListLevelContainerCommand or
 * CheckDependentEntryCommand. Availability and creation checks that fail are reported through
 * showInfoMessage instead of opening anything. The search path first fetches the search definition
 * with a blocking HTTPS call, then posts the command chain to the UI thread.
 */
package de.velnerex.crm.module.infoboard;

import android.content.Context;
import android.util.Log;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.command.rest.RestUtilities;
import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.notification.InfoNotificationMessage;
import de.velnerex.crm.core.persistence.controller.AttributeMetaDataLogicController;
import de.velnerex.crm.core.persistence.controller.EntityMetaDataLogicController;
import de.velnerex.crm.core.persistence.controller.PersistenceLogicController;
import de.velnerex.crm.core.persistence.controller.RelationMetaDataLogicController;
import de.velnerex.crm.core.persistence.controller.WorkSpaceLogicController;
import de.velnerex.crm.module.bpm.TaskListObservable;
import de.velnerex.crm.module.bpm.parcelable.AbstractClientUpdateTaskParcelable;
import de.velnerex.crm.module.bpm.parcelable.ExecuteSearchClientUpdateTaskParcelable;
import de.velnerex.crm.module.bpm.parcelable.NewEntityClientUpdateTaskParcelable;
import de.velnerex.crm.module.bpm.parcelable.OpenEntityClientUpdateTaskParcelable;
import de.velnerex.crm.module.bpm.parcelable.OpenTaskListClientUpdateTaskParcelable;
import de.velnerex.crm.module.bpm.parcelable.RefreshEntityClientUpdateTaskParcelable;
import de.velnerex.crm.module.entity.DetailViewLevelFragment;
import de.velnerex.crm.module.entity.command.OpenWorkSpaceListLevelContainerCommand;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.entity.field.NotificationMessageEvent;
import de.velnerex.crm.module.entity.field.ValidVO;
import de.velnerex.crm.module.infoboard.command.CheckDependentEntryCommand;
import de.velnerex.crm.module.resolver.ExtendedSearchWorkSpaceResolverParcelable;
import de.velnerex.crm.module.resolver.SingleEntryWorkSpaceResolverParcelable;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.search.parcelable.ResultConfigParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceTableModelParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AppSettingsParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.EntityMetaDataParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.RelationMetaDataParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.SearchParcelable;
import de.velnerex.crm.util.ConnectionSettings;
import de.velnerex.crm.util.Utilities;
import de.velnerex.crm.util.parcelable.ObjectMapperHelper;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

public class ClientUpdateTaskHandler {

  /**
   * Tasks are processed in list order. Refresh tasks and any type matching none of the branches
   * are skipped without effect.
   */
  public static void handleClientUpdateTask(List<AbstractClientUpdateTaskParcelable> clientUpdateTasks, Context context, RetainedFragment retainedFragment) {
    for (AbstractClientUpdateTaskParcelable task : clientUpdateTasks) {
      if (task instanceof OpenTaskListClientUpdateTaskParcelable) {
        handleOpenTaskListClientUpdateTask((OpenTaskListClientUpdateTaskParcelable)task, context);
      } else if (task instanceof OpenEntityClientUpdateTaskParcelable) {
        handleOpenEntityClientUpdateTask((OpenEntityClientUpdateTaskParcelable)task, context, retainedFragment);
      } else if (task instanceof NewEntityClientUpdateTaskParcelable) {
        handleNewEntityClientUpdateTask((NewEntityClientUpdateTaskParcelable)task, context, retainedFragment);
      } else if (task instanceof ExecuteSearchClientUpdateTaskParcelable) {
        handleExecuteSearchClientUpdateTask((ExecuteSearchClientUpdateTaskParcelable)task, context, retainedFragment);
      } else if (task instanceof RefreshEntityClientUpdateTaskParcelable) {
        // refresh tasks are not handled on the client
      }
    }
  }

  /**
   * Reads the stored AppSettings JSON to decide whether CTI calls are shown in the opened task
   * list, and does nothing without a context.
   */
  private static void handleOpenTaskListClientUpdateTask(OpenTaskListClientUpdateTaskParcelable clientUpdateTask, Context context) {
    if (context != null) {
      String appSettingsParcelableString = PersistenceLogicController.getString(context, "AppSettings", "");
      AppSettingsParcelable appSettingsParcelable = ObjectMapperHelper.INSTANCE.getMappedParcelable(appSettingsParcelableString, AppSettingsParcelable.class);

      TaskListObservable.getInstance().openTaskList(clientUpdateTask.taskListType, appSettingsParcelable.showCtiCalls);
    }
  }

  /**
   * With exactly one primary key and a detail view level that has a relation to the task's entity,
   * a dependent-entry check runs instead of opening the entity directly. Otherwise the entity
   * opens through openSingleEntityClientUpdateTask. Nothing happens when retainedFragment is null.
   */
  private static void handleOpenEntityClientUpdateTask(OpenEntityClientUpdateTaskParcelable clientUpdateTask, Context context, RetainedFragment retainedFragment) {
    if (retainedFragment != null) {
      String entity = clientUpdateTask.entity;
      RetainedFragment retainedFrag = retainedFragment;
      // The main fragment is the retained fragment's target, and its current level container holds
      // the stack of level fragments inspected below.
      CursorMainFragment mainFragment = (CursorMainFragment)retainedFrag.getTargetFragment();

      if (EntityMetaDataLogicController.isAvailable(entity, retainedFrag)) {
        if (clientUpdateTask.pks.size() == 1) {
          // Picks the second-to-last level when at least three levels exist, else the last one.
          // With 5 levels the index is 3, with 2 it is 1, and with 1 it is 0. At least one level
          // must exist.
          int levelIndex = mainFragment.mLevelContainerPagerAdapter.getCurrentFragment().mLevelPagerAdapter.mFragments.size() >= 3 ?
                           mainFragment.mLevelContainerPagerAdapter.getCurrentFragment().mLevelPagerAdapter.mFragments.size() - 2 :
                           mainFragment.mLevelContainerPagerAdapter.getCurrentFragment().mLevelPagerAdapter.mFragments.size() - 1;

          List<AbstractLevelFragment> fragments = mainFragment.mLevelContainerPagerAdapter.getCurrentFragment().mLevelPagerAdapter.mFragments;
          // Only a DetailViewLevelFragment can supply dependent relations. For any other level
          // type dependentRelation stays null and the entity opens directly.
          boolean instanceOfDetailViewLevelFragment = fragments.get(levelIndex) instanceof DetailViewLevelFragment;
          DetailViewLevelFragment fragment = null;
          RelationMetaDataParcelable dependentRelation = null;

          if (instanceOfDetailViewLevelFragment) {
            fragment = (DetailViewLevelFragment)fragments.get(levelIndex);

            // Takes the first relation in which the task's entity is master or slave, and ignores
            // later matches.
            for (RelationMetaDataParcelable d : fragment.mDepCountsParcelable) {
              if (d.master.equals(clientUpdateTask.entity) || d.slave.equals(clientUpdateTask.entity)) {
                dependentRelation = d;
                break;
              }
            }
          }

          if (dependentRelation != null) {
            // Because of the post-increment, the tag uses the current index and the counter moves
            // on, so each opened container gets a distinct tag. The index is used up even if the
            // check below does not pass.
            String tag = String.valueOf(mainFragment.mFragmentTagIndex++);
            WorkSpaceParcelable parentWorkSpace = fragment.getWorkSpace();

            // When the parent workspace lacks metadata, a metadata id or a current entry, no
            // command is created and nothing opens.
            if (parentWorkSpace != null && parentWorkSpace.metaData != null && parentWorkSpace.metaData.id != null && parentWorkSpace.mCurrentEntry != null) {
              // The check command gets the parent workspace, the matched relation, the task, the
              // topmost level fragment and the new tag.
              retainedFrag.getCommandLogicController().createCommandChain(
                  retainedFrag,
                  new CheckDependentEntryCommand(
                      parentWorkSpace,
                      dependentRelation,
                      clientUpdateTask,
                      fragments.get(fragments.size() - 1),
                      tag
                  )
              );
            }
          } else {
            openSingleEntityClientUpdateTask(clientUpdateTask, retainedFrag);
          }
        } else {
          // Several primary keys open as a list rather than as a single entry.
          openSingleEntityClientUpdateTask(clientUpdateTask, retainedFrag);
        }
      } else {
        // Falls back to the raw entity name in the message when no metadata resolves.
        EntityMetaDataParcelable entityMetaDataParcelable = EntityMetaDataLogicController.resolveEntityMetaData(retainedFrag, entity);
        showInfoMessage(context.getString(R.string.entity_notAvailable, entityMetaDataParcelable != null ? entityMetaDataParcelable.displayName : entity), mainFragment.getTag());
      }
    }
  }

  /**
   * Builds a single-entry resolver from the task's entity and keys and opens it in a new level
   * container. The container is titled with the entity's display name, or with the entity name
   * when metadata is missing.
   */
  public static void openSingleEntityClientUpdateTask(OpenEntityClientUpdateTaskParcelable clientUpdateTask, RetainedFragment retainedFragment) {
    CursorMainFragment mainFragment = (CursorMainFragment)retainedFragment.getTargetFragment();
    String entity = clientUpdateTask.entity;

    SingleEntryWorkSpaceResolverParcelable singleEntryWorkSpaceResolverParcelable = new SingleEntryWorkSpaceResolverParcelable();
    singleEntryWorkSpaceResolverParcelable.mEntity = entity;
    singleEntryWorkSpaceResolverParcelable.mPks = clientUpdateTask.pks;
    // Exactly one key means single navigation. For example, three pks give false and a list view.
    boolean isSingleNavigation = singleEntryWorkSpaceResolverParcelable.mPks.size() == 1;

    EntityMetaDataParcelable entityMetaDataParcelable = EntityMetaDataLogicController.resolveEntityMetaData(retainedFragment, entity);

    if (mainFragment != null) {
      // The command chain is posted to the UI thread of the main fragment's activity. If there is
      // no main fragment, the task is dropped.
      mainFragment.requireActivity().runOnUiThread(() -> retainedFragment.getCommandLogicController().createCommandChain(
          retainedFragment,
          new OpenWorkSpaceListLevelContainerCommand(entity, entityMetaDataParcelable != null ? entityMetaDataParcelable.displayName : entity, 0, isSingleNavigation,
              singleEntryWorkSpaceResolverParcelable, null, mainFragment)
      ));
    }
  }

  /**
   * Requires a context, a retained fragment and a main fragment as its target, and ignores the
   * task otherwise.
   */
  private static void handleNewEntityClientUpdateTask(NewEntityClientUpdateTaskParcelable clientUpdateTask, Context context, RetainedFragment retainedFragment) {
    if (context != null && retainedFragment != null) {
      String entity = clientUpdateTask.entity;
      // An empty relation counts as available, so only tasks that name a relation are checked
      // against relation metadata.
      boolean isRelationAvailable = !Utilities.isEmpty(clientUpdateTask.relation) ? RelationMetaDataLogicController.isRelationAvailable(clientUpdateTask.relation) : true;

      EntityMetaDataParcelable entityMetaDataParcelable = EntityMetaDataLogicController.resolveEntityMetaData(retainedFragment, entity);
      String entityDisplayName = entityMetaDataParcelable != null ? entityMetaDataParcelable.displayName : entity;

      CursorMainFragment mainFragment = (CursorMainFragment)retainedFragment.getTargetFragment();

      if (mainFragment != null) {
        // The checks run in this order and only the first failing one is reported: availability,
        // then creatability together with relation availability, then editable fields, then
        // dependent entry.
        if (!EntityMetaDataLogicController.isAvailable(entity, retainedFragment)) {
          showInfoMessage(context.getString(R.string.entity_notAvailable, entityDisplayName), mainFragment.getTag());
        } else if (!EntityMetaDataLogicController.isEmdCreatable(entity) || !isRelationAvailable) {
          showInfoMessage(context.getString(R.string.entity_notCreateable, entityDisplayName),mainFragment.getTag());
        } else if (!AttributeMetaDataLogicController.hasEditableFields(entity)) {
          showInfoMessage(context.getString(R.string.entity_editableFieldsMissing, entityDisplayName),mainFragment.getTag());
        } else if (!Utilities.isEmpty(clientUpdateTask.relation) && !Utilities.isEmpty(clientUpdateTask.masterPk)) {
          showInfoMessage(context.getString(R.string.bpmEndInNewEntry_dependent_message), mainFragment.getTag());
        } else {
          // The workspace is created from the retained state of the current level in the current
          // container.
          AbstractLevelFragment.RetainedVO retainedVO = mainFragment.mLevelContainerPagerAdapter.getCurrentFragment().mLevelPagerAdapter.getCurrentFragment().getRetainedVO();
          AttributeContainerParcelable container = clientUpdateTask.container;
          // Drops the value keyed by the entity's key attribute, for example "Pk.Contact" for
          // entity Contact. This changes the task's own container in place.
          container.values.remove("Pk." + entity);
          // A missing key is replaced by a unique temporary one, built from tmpPrimaryKey_ and a
          // random UUID, so the unsaved entry can be told apart from others.
          if(Utilities.isEmpty(container.pk)) {
            container.pk = "tmpPrimaryKey_" + UUID.randomUUID().toString();
          }

          WorkSpaceTableModelParcelable workSpace = WorkSpaceLogicController.createSingleWorkSpace(entity, container, retainedVO, retainedFragment);
          // Opens with single navigation and the workspace's context resolver. Unlike the
          // open-entity path, this chain is created directly and not posted to the UI thread.
          retainedFragment.getCommandLogicController().createCommandChain(retainedFragment,
              new OpenWorkSpaceListLevelContainerCommand(entity, entityDisplayName, 0, true, workSpace.mContextWorkSpaceResolver, null, mainFragment));
        }
      }
    }
  }

  /**
   * Wraps the message in an INFO-status ValidVO marked as a user change and hands it to the shared
   * DefaultObservable, addressed by the fragment tag.
   */
  public static void showInfoMessage(String message, String tag) {
    ValidVO validVO = new ValidVO();
    validVO.mIsUserChange = true;
    validVO.status = ValidVO.STATUS.INFO;
    // Every message uses the same notification key OpenEntityNotAvailable, whatever its text.
    NotificationMessageEvent notificationMessageEvent = new NotificationMessageEvent(validVO, new InfoNotificationMessage(message, "OpenEntityNotAvailable"), tag, "", true);
    DefaultObservable.getInstance().handleNotificationMessage(notificationMessageEvent);
  }

  /**
   * Nothing opens until the search definition has been fetched. When that fetch yields null, the
   * task ends quietly.
   */
  private static void handleExecuteSearchClientUpdateTask(ExecuteSearchClientUpdateTaskParcelable clientUpdateTask, Context context, RetainedFragment retainedFragment) {
    SearchParcelable searchData = getSearchData(clientUpdateTask.plainkey, context);
    // search could not be loaded, error has already been logged
    if (searchData == null) {
      return;
    }

    // The resolver asks for ID fields in the result configuration and carries the task's
    // parameters into the search.
    ExtendedSearchWorkSpaceResolverParcelable resolver = new ExtendedSearchWorkSpaceResolverParcelable(
        ResultConfigParcelable.FieldConfigType.ID_FIELDS,
        searchData,
        true,
        clientUpdateTask.parameters
    );

    WorkSpaceTableModelParcelable workSpaceTableModel = new WorkSpaceTableModelParcelable();
    // The entity name doubles as the drawable id, and selection starts at the first row.
    workSpaceTableModel.drawableId = searchData.getEntityName();
    workSpaceTableModel.displayName = searchData.getDisplay();
    workSpaceTableModel.selectedIndex = 0;

    CursorMainFragment mainFragment = (CursorMainFragment)retainedFragment.getTargetFragment();
    // Reserves a fresh fragment tag for this workspace, advancing the shared counter in the same
    // way as the open-entity path.
    String tag = String.valueOf(mainFragment.mFragmentTagIndex++);
    workSpaceTableModel.fragmentTag = tag;
    workSpaceTableModel.entity = searchData.entity;
    workSpaceTableModel.mContextWorkSpaceResolver = resolver;

    // Opens as a list, with single navigation false, through the shared CommandLogicController
    // instance rather than the retained fragment's controller.
    retainedFragment.requireActivity().runOnUiThread(() -> CommandLogicController.getINSTANCE().createCommandChain(
        retainedFragment,
        new OpenWorkSpaceListLevelContainerCommand(searchData.getEntityName(), searchData.getDisplay(), 0, false, resolver, null, mainFragment)
    ));
  }

  /**
   * Returns the parsed search for plainkey, or null after logging when the request or the read
   * fails. The connection is closed on every path.
   */
  private static SearchParcelable getSearchData(String plainkey, Context context) {
    HttpsURLConnection connection = null;

    try {
      // URLEncoder encodes in form style and turns spaces into plus signs. These are replaced by
      // %20 so the key works as a path segment: "my search" becomes "my+search" and then
      // "my%20search". A literal plus is already encoded as %2B, so it is not affected.
      connection = ConnectionSettings.createSynchronousCall(ConnectionSettings.getMobileServerUrl(context) + "search/v1/search/" + URLEncoder.encode(plainkey, "UTF-8").replace("+", "%20"), context);
      connection.connect();

      // The whole response body is read into a string before it is mapped to a SearchParcelable.
      String searchParcelableString = RestUtilities.convertStream(connection, connection.getInputStream());

      return ObjectMapperHelper.INSTANCE.getMappedParcelable(searchParcelableString, SearchParcelable.class);
    } catch (IOException e) {
      // Only IOException is caught. It is logged, and the method falls through to return null.
      Log.e(ClientUpdateTaskHandler.class.getName(), e.getMessage(), e);
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }

    return null;
  }
}
