package de.velnerex.crm.core.level.command;

import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.notification.AbstractNotificationMessage;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.entity.field.NotificationMessageEvent;
import de.velnerex.crm.module.entity.field.ValidVO;

/**
 * Closes the banner that reports a finished document upload.
 */
public class CloseDocumentUploadFinishedNotificationCommand extends AbstractCommand {

    /**
     * The id CreateNewDocumentCommand gives the banner.
     */
    private static final String NOTIFICATION_ID = "documentUploadFinished";

    @Override
    protected boolean handleResultInUI() {
        // A message without status is removed; it is matched by its id.
        DefaultObservable.getInstance().handleNotificationMessage(new NotificationMessageEvent(new ValidVO(),
                new AbstractNotificationMessage("", NOTIFICATION_ID), mFragmentTag, "", false));
        return super.handleResultInUI();
    }
}
