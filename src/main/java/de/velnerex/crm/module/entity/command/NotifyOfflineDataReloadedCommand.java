/*
 * Shows an info notification, flagged as a user change, that offline data has been reloaded. It is
 * sent through DefaultObservable under this command's fragment tag.
 */
package de.velnerex.crm.module.entity.command;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.notification.DocumentUploadFinishNotificationMessage;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.entity.field.NotificationMessageEvent;
import de.velnerex.crm.module.entity.field.ValidVO;

public class NotifyOfflineDataReloadedCommand extends AbstractCommand {

    @Override
    protected boolean handleResultInUI() {
        ValidVO validVO = new ValidVO();
        validVO.mIsUserChange = true;
        validVO.status = ValidVO.STATUS.INFO;
        // The message text comes from a string resource, and reloadOfflineDataFinished is passed
        // as the message's identifier.
        DefaultObservable.getInstance().handleNotificationMessage(new NotificationMessageEvent(validVO, new DocumentUploadFinishNotificationMessage(mContext.getResources().getString(R.string.reloadOfflineData_message), "", "reloadOfflineDataFinished"), mFragmentTag, "", true));

        return super.handleResultInUI();
    }

}
