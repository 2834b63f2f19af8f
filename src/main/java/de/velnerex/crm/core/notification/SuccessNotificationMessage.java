package de.velnerex.crm.core.notification;

import de.velnerex.crm.R;

/**
 * Success-styled message with a 3000 ms removal delay, used when handleTimeOut is called.
 */
public class SuccessNotificationMessage extends AbstractNotificationMessage {

    public SuccessNotificationMessage(String message, String notificationId) {
        this(message, "", notificationId);
    }

    public SuccessNotificationMessage(String message, String detailMessage, String notificationId) {
        super(message, detailMessage, notificationId);
        mIcon = R.drawable.ic_ok;
        mBackgroundColor = R.color.color_grey_100;
        mTimeOut = 3000;
    }
}
