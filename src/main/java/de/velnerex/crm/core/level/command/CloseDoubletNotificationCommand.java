package de.velnerex.crm.core.level.command;

import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.notification.AbstractNotificationMessage;
import de.velnerex.crm.module.entity.command.CheckDoubletsCommand;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.entity.field.NotificationMessageEvent;
import de.velnerex.crm.module.entity.field.ValidVO;

/**
 * Closes the banner about possible doublets, once the entry is saved or its level closed.
 */
public class CloseDoubletNotificationCommand extends AbstractCommand {

    @Override
    protected boolean handleResultInUI() {
        // A message without status is removed; it is matched by its id.
        DefaultObservable.getInstance().handleNotificationMessage(new NotificationMessageEvent(new ValidVO(),
                new AbstractNotificationMessage("", CheckDoubletsCommand.NOTIFICATION_ID), mFragmentTag, "", false));
        return super.handleResultInUI();
    }
}
