package de.velnerex.crm.core.notification;

import de.velnerex.crm.R;

/**
 * Warning-styled message with a 5000 ms removal delay, used when handleTimeOut is called.
 */
public class WarningNotificationMessage extends AbstractNotificationMessage {

    public WarningNotificationMessage(String message, String notificationId) {
        this(message, "", notificationId);
    }

    public WarningNotificationMessage(String message, String detailMessage, String notificationId) {
        super(message, detailMessage, notificationId);
        mIcon = R.drawable.ic_warning;
        mBackgroundColor = R.color.color_grey_200;
        mTimeOut = 5000;
    }
}
