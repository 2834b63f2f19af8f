/*
 * Button action that starts a new entry for a given entity from the current level. Document
 * entities open a file picker instead. Quick-entry entities get only an info notification while
 * the device is unreachable. Anything else gets a single new workspace, shown in a
 * WorkSpaceListLevelFragment opened in the same level container.
 */
package de.velnerex.crm.core.level.action;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.core.level.command.OpenEntityLevelCommand;
import de.velnerex.crm.core.level.command.SelectFileUploadCommand;
import de.velnerex.crm.core.notification.SuccessNotificationMessage;
import de.velnerex.crm.core.persistence.controller.AttributeContainerLogicController;
import de.velnerex.crm.core.persistence.controller.WorkSpaceLogicController;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.entity.field.NotificationMessageEvent;
import de.velnerex.crm.module.entity.field.ValidVO;
import de.velnerex.crm.module.search.WorkSpaceListLevelFragment;
import de.velnerex.crm.module.search.parcelable.WorkSpaceTableModelParcelable;
import de.velnerex.crm.util.Utilities;

public class CreateNewEntryAction implements IButtonAction
{
    private EntryActionDelegate mActionDelegate;
    public String mEntity;

    public CreateNewEntryAction(EntryActionDelegate actionDelegate, String entity)
    {
        mActionDelegate = actionDelegate;
        mEntity = entity;
    }

    @Override
    public void execute(RetainedFragment retainedFragment)
    {
        // Nothing happens when the delegate has no level fragment.
        if (mActionDelegate.getDelegateContext() != null) {
            // The checks use the delegate's entity name, while the new workspace is built for
            // mEntity.
            if ("Document".equals(mActionDelegate.getEntityName())) {
                AbstractCommand selectFileUpload = new SelectFileUploadCommand(mActionDelegate.getDelegateContext());
                retainedFragment.getCommandLogicController().createCommandChain(retainedFragment, selectFileUpload);
            } else {
                // Quick-entry entities cannot be created while unreachable. The user gets an INFO
                // notification addressed to the delegate fragment's tag, and the method returns
                // without creating anything.
                if (!Utilities.isReachable(mActionDelegate.getDelegateContext().getActivity())
                        && AttributeContainerLogicController.isQuickEntryEntity(mActionDelegate.getEntityName()))
                {
                    ValidVO v = new ValidVO();
                    v.mIsUserChange = true;
                    v.status = ValidVO.STATUS.INFO;

                    NotificationMessageEvent e = new NotificationMessageEvent(v,
                            new SuccessNotificationMessage((mActionDelegate.getDelegateContext().
                                    getString(R.string.roleCreation_notAvailable)), "RoleCreationNotAllowed"),
                            mActionDelegate.getDelegateContext().getTag(), "", true);

                    DefaultObservable.getInstance().handleNotificationMessage(e);

                    return;
                }

                // The delegate level's retained data feeds the new workspace and supplies the
                // container that the new level is opened in.
                AbstractLevelFragment.RetainedVO retainedVO = mActionDelegate.getDelegateContext().getRetainedVO();
                WorkSpaceTableModelParcelable model = WorkSpaceLogicController.createSingleWorkSpace(mEntity, null, retainedVO, retainedFragment);

                OpenEntityLevelCommand openLevel = new OpenEntityLevelCommand(
                        WorkSpaceListLevelFragment.newInstance(model), retainedVO.mLevelContainerFragment);
                retainedFragment.getCommandLogicController().createCommandChain(retainedFragment, openLevel);
            }
        }
    }

    @Override
    public void dispose() {

    }

    /**
     * Shares its icon and title with CreateNewEntryInWspAction.
     */
    @Override
    public int getDrawableRes() {
        return R.drawable.ic_add;
    }

    @Override
    public int getStringRes() {
        return R.string.CreateNewEntryAction_title;
    }

    /**
     * Reported as usable offline, because execute handles the offline case itself.
     */
    @Override
    public boolean isAvailableOffline() {
        return true;
    }
}
