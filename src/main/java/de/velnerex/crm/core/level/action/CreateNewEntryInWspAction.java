/*
 * Button action that adds a new entry to the workspace the delegate shows. For documents it
 * records the upload's parent relation on CursorMainFragment and opens a file picker. Quick-entry
 * entities get an info notification instead while unreachable. Otherwise it resets the current
 * entry's values and builds a CreateNewEntryInWorkSpaceResolver with a write parameter and insert
 * index. It then either re-resolves the workspace inside a WorkSpaceListLevelFragment, or, for a
 * detail view, saves, unlocks the draft and runs the resolver's command as one chain.
 */
package de.velnerex.crm.core.level.action;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.level.command.SelectFileUploadCommand;
import de.velnerex.crm.core.notification.SuccessNotificationMessage;
import de.velnerex.crm.core.persistence.controller.AttributeContainerLogicController;
import de.velnerex.crm.core.persistence.controller.WorkSpaceLogicController;
import de.velnerex.crm.module.entity.DetailViewLevelFragment;
import de.velnerex.crm.module.entity.command.SaveBuilderCommand;
import de.velnerex.crm.module.entity.command.UpdateDraftLockedStateCommand;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.entity.field.NotificationMessageEvent;
import de.velnerex.crm.module.entity.field.ValidVO;
import de.velnerex.crm.module.fileUpload.UploadDependentFileParcelable;
import de.velnerex.crm.module.resolver.CreateNewEntryInWorkSpaceResolver;
import de.velnerex.crm.module.resolver.WorkSpaceResolverParcelable;
import de.velnerex.crm.module.search.WorkSpaceListLevelFragment;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceMetaDataParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;
import de.velnerex.crm.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

public class CreateNewEntryInWspAction extends AbstractEntryAction<AttributeContainerParcelable>
{
    public CreateNewEntryInWspAction(EntryActionDelegate<AttributeContainerParcelable> entryActionDelegate)
    {
        super(entryActionDelegate);
    }

    @Override
    public void execute(RetainedFragment retainedFragment)
    {
        if ("Document".equals(mEntryActionDelegate.getEntityName()))
        {
            // The retained fragment's target fragment is cast to CursorMainFragment.
            CursorMainFragment cursorMainFragment = (CursorMainFragment) retainedFragment.getTargetFragment();
            WorkSpaceParcelable workspace = mEntryActionDelegate.getWorkSpace();

            if (workspace != null)
            {
                WorkSpaceMetaDataParcelable metaData = workspace.metaData;
                // The dependent upload is recorded only when the workspace has meta data with a
                // parent. It carries the workspace id, the parent's entity, key and relation, and
                // the delegate's fragment tag, so the delegate must itself be an
                // AbstractLevelFragment.
                if (metaData != null && metaData.parent != null)
                {
                    cursorMainFragment.setDependentUploadFile(new UploadDependentFileParcelable(
                            metaData.id,
                            metaData.parent.entity,
                            metaData.parent.pk,
                            metaData.parent.relation,
                            ((AbstractLevelFragment) mEntryActionDelegate).getTag()));
                }
            }

            // The file picker is queued whether or not a parent was recorded.
            AbstractCommand selectFileUpload = new SelectFileUploadCommand(mEntryActionDelegate.getDelegateContext());
            retainedFragment.getCommandLogicController().createCommandChain(retainedFragment, selectFileUpload);
        } else
        {
            // Same guard as CreateNewEntryAction: while unreachable, a quick-entry entity gets an
            // INFO notification and no entry is created.
            if (!Utilities.isReachable(mEntryActionDelegate.getDelegateContext().getActivity())
                    && AttributeContainerLogicController.isQuickEntryEntity(mEntryActionDelegate.getEntityName()))
            {
                ValidVO v = new ValidVO();
                v.mIsUserChange = true;
                v.status = ValidVO.STATUS.INFO;

                NotificationMessageEvent e = new NotificationMessageEvent(v,
                        new SuccessNotificationMessage((mEntryActionDelegate.getDelegateContext().
                                getString(R.string.roleCreation_notAvailable)), "RoleCreationNotAllowed"),
                        mEntryActionDelegate.getDelegateContext().getTag(), "", true);

                DefaultObservable.getInstance().handleNotificationMessage(e);

                return;
            }

            WorkSpaceParcelable workSpaceParcelable = mEntryActionDelegate.getWorkSpace();

            // Position of the current entry in the elements list. It is 0 without a workspace and
            // -1 when the entry is not in the list. Example: elements a, b, c with b current gives
            // 1.
            int selectionIndex = (workSpaceParcelable != null) ? workSpaceParcelable.elements.indexOf(
                    workSpaceParcelable.mCurrentEntry) : 0;

            CreateNewEntryInWorkSpaceResolver resolver = new CreateNewEntryInWorkSpaceResolver();
            AttributeContainerParcelable currentEntry = (workSpaceParcelable != null)
                    ? workSpaceParcelable.mCurrentEntry : null;
            // The current entry's values map is replaced in place: with an empty map when
            // reachable, otherwise with offline default values for the entity. This modified entry
            // is what the write parameter is built from.
            if (currentEntry != null)
            {
                if (Utilities.isReachable(mEntryActionDelegate.getDelegateContext().getActivity()))
                {
                    currentEntry.values = new HashMap<>();
                } else
                {
                    currentEntry.values = AttributeContainerLogicController.createOfflineDefaultValues(
                            mEntryActionDelegate.getEntityName(), currentEntry);
                }
            }
            resolver.mWorkSpaceWriteParam =
                    WorkSpaceLogicController.createWriteParameter(workSpaceParcelable, currentEntry);
            // An index of -1 becomes 0, the first position.
            resolver.mIndexOfNewEntry = (selectionIndex != -1) ? selectionIndex : 0;

            AbstractLevelFragment levelFragment = mEntryActionDelegate.getDelegateContext();
            resolver.mFragmentTag = levelFragment.getTag();

            // The workspace is removed as an observer of DefaultObservable before it is resolved
            // again.
            DefaultObservable.getInstance().deleteObserver(workSpaceParcelable);

            if (levelFragment instanceof WorkSpaceListLevelFragment)
            {
                final WorkSpaceListLevelFragment wspFragment = (WorkSpaceListLevelFragment) levelFragment;

                // The list model is set to auto-open and to select the insert index.
                wspFragment.mWorkSpaceTableModel.isAutoOpen = true;
                wspFragment.mWorkSpaceTableModel.selectedIndex = resolver.mIndexOfNewEntry;

                // The resolver is swapped in only for this run. The command appended after the
                // resolve commands puts the previous resolver back in handleResultInUI.
                final WorkSpaceResolverParcelable resolverToReset =
                        wspFragment.mWorkSpaceTableModel.mContextWorkSpaceResolver;
                wspFragment.mWorkSpaceTableModel.mContextWorkSpaceResolver = resolver;

                ArrayList<AbstractCommand> commands = wspFragment.resolveWorkSpace(resolver, true, false);
                commands.add(new AbstractCommand()
                {
                    @Override
                    protected boolean handleResultInUI()
                    {
                        wspFragment.mWorkSpaceTableModel.mContextWorkSpaceResolver = resolverToReset;
                        return super.handleResultInUI();
                    }
                });
                wspFragment.executeCommand(commands);
            } else
            {
                // Any other delegate is cast to DetailViewLevelFragment, and this branch needs a
                // non-null workspace with a current entry. The resolver stops observing
                // DefaultObservable. The chain then saves the entry, sets its draft locked state
                // to false and runs the resolver's workspace command.
                DefaultObservable.getInstance().deleteObserver(resolver);

                ArrayList<AbstractCommand> commands = new ArrayList<>();
                commands.add(new SaveBuilderCommand((DetailViewLevelFragment) levelFragment,
                        workSpaceParcelable, true, true, "NEW_ACTION"));
                commands.add(new UpdateDraftLockedStateCommand(workSpaceParcelable.mCurrentEntry.pk, false));
                commands.add(resolver.getWorkSpaceCommand());

                retainedFragment.getCommandLogicController().createCommandChain(retainedFragment, commands);
            }
        }
    }

    @Override
    public int getDrawableRes()
    {
        return R.drawable.ic_add;
    }

    @Override
    public int getStringRes()
    {
        return R.string.CreateNewEntryAction_title;
    }

    /**
     * Offline use is allowed; the guard in execute blocks only quick-entry entities.
     */
    @Override
    public boolean isAvailableOffline()
    {
        return true;
    }
}
