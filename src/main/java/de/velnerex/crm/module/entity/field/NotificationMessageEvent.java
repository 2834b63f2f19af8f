package de.velnerex.crm.module.entity.field;

import de.velnerex.crm.core.notification.AbstractNotificationMessage;

/**
 * Event that shows, updates or removes a notification banner of the main screen. The banner stays
 * when the validation status comes from a user change or is INVALID; otherwise it is removed.
 */
public class NotificationMessageEvent {

    private final ValidVO mValidVO;
    private final AbstractNotificationMessage mNotificationMessage;
    private final String mFragmentTag;
    private final String mFieldName;
    private final boolean mShowIcon;

    public NotificationMessageEvent(ValidVO validVO, AbstractNotificationMessage notificationMessage,
                                    String fragmentTag, String fieldName, boolean showIcon) {
        mValidVO = validVO;
        mNotificationMessage = notificationMessage;
        mFragmentTag = fragmentTag;
        mFieldName = fieldName;
        mShowIcon = showIcon;
    }

    public ValidVO getValidVO() {
        return mValidVO;
    }

    public AbstractNotificationMessage getNotificationMessage() {
        return mNotificationMessage;
    }
}
