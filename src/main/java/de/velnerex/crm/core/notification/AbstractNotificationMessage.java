/*
 * Holds one in-app notification message (text, detail, icon, colour, timeout and id) that can
 * travel in a Parcel. It removes itself from a NotificationMessageListAdapter either when selected
 * or when its timeout elapses. Subclasses set icon, colour and timeout in their constructors, and
 * equality is by mNotificationId.
 */
package de.velnerex.crm.core.notification;

import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.module.entity.NotificationMessageListAdapter;

public class AbstractNotificationMessage implements Parcelable {

    public String mMessage;

    public int mIcon;

    /**
     * Reads fields in exactly the order writeToParcel writes them: id, detail, message, icon,
     * background colour, timeout. Changing the order on one side alone shifts every later value.
     */
    protected AbstractNotificationMessage(Parcel in) {
        mNotificationId = in.readString();
        mDetailMessage = in.readString();
        mMessage = in.readString();
        mIcon = in.readInt();
        mBackgroundColor = in.readInt();
        mTimeOut = in.readInt();
    }

    public static final Creator<AbstractNotificationMessage> CREATOR = new Creator<AbstractNotificationMessage>() {
        @Override
        public AbstractNotificationMessage createFromParcel(Parcel in) {
            return new AbstractNotificationMessage(in);
        }

        @Override
        public AbstractNotificationMessage[] newArray(int size) {
            return new AbstractNotificationMessage[size];
        }
    };

    public int mBackgroundColor;

    /**
     * Milliseconds before automatic removal; the default of 0 disables it.
     */
    int mTimeOut = 0;

    public String mNotificationId;

    public String mDetailMessage;

    public AbstractNotificationMessage(String message, String detailMessage, String notificationId) {
        mMessage = message;
        mDetailMessage = detailMessage;
        mNotificationId = notificationId;
    }

    public AbstractNotificationMessage(String message, String notificationId) {
        this(message, "", notificationId);
    }


    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one; with mTimeOut 3000 the message is removed three seconds later.
     */
    public void handleTimeOut(NotificationMessageListAdapter adapter) {
        final NotificationMessageListAdapter adapter1 = adapter;
        if (mTimeOut > 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    removeMessage(adapter1);
                }
            }, mTimeOut);
        }
    }


    public void messageSelected(NotificationMessageListAdapter adapter) {
        removeMessage(adapter);
    }

    private void removeMessage(NotificationMessageListAdapter adapter) {
        adapter.removeNotificationMessage(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mNotificationId);
        dest.writeString(mDetailMessage);
        dest.writeString(mMessage);
        dest.writeInt(mIcon);
        dest.writeInt(mBackgroundColor);
        dest.writeInt(mTimeOut);
    }

    @Override
    public boolean equals(Object obj) {
        // Two messages are equal if they are the same instance or their ids match; a null id on
        // this object throws NullPointerException when it is compared with a different instance.
        return (obj instanceof AbstractNotificationMessage && (this == obj || mNotificationId.equals(((AbstractNotificationMessage) obj).mNotificationId)));
    }
}
