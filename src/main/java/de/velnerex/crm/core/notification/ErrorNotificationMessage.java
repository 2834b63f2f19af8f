/*
 * An error notification message with the error icon on a red background that removes itself after
 * 3000 ms unless setTimeOut changes this; a value of 0 or less turns automatic removal off.
 */
package de.velnerex.crm.core.notification;

import de.velnerex.crm.R;

public class ErrorNotificationMessage extends AbstractNotificationMessage {


    public ErrorNotificationMessage(String message, String notificationId) {
        this(message, "", notificationId);
    }

    public ErrorNotificationMessage(String message, String detailMessage, String notificationId) {
        super(message, detailMessage, notificationId);
        mIcon = R.drawable.ic_error;
        mBackgroundColor = R.color.color_red_100;
        mTimeOut = 3000;
    }

    public void setTimeOut(int ms) {
        mTimeOut = ms;
    }
}
