/*
 * A notification message for a finished document upload, shown with the info icon on a blue
 * background and removed automatically after 5000 ms.
 */
package de.velnerex.crm.core.notification;

import de.velnerex.crm.R;

public class DocumentUploadFinishNotificationMessage extends AbstractNotificationMessage {
    public DocumentUploadFinishNotificationMessage(String message, String detailMessage, String notificationId) {
        super(message, detailMessage, notificationId);
        mIcon = R.drawable.ic_info;
        mBackgroundColor = R.color.color_blue_100;
        mTimeOut = 5000;
    }
}
