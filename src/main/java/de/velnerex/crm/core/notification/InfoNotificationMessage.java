package de.velnerex.crm.core.notification;

import de.velnerex.crm.R;

/**
 * Info-styled message with a 5000 ms removal delay, used when handleTimeOut is called.
 */
public class InfoNotificationMessage extends AbstractNotificationMessage {

    public InfoNotificationMessage(String message, String notificationId) {
        this(message, "", notificationId);
    }

    public InfoNotificationMessage(String message, String detailMessage, String notificationId) {
        super(message, detailMessage, notificationId);
        mIcon = R.drawable.ic_info;
        mBackgroundColor = R.color.color_blue_100;
        mTimeOut = 5000;
    }
}
