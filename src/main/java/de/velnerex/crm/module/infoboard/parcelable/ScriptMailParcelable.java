/*
 * Holds the parts of a script-generated mail (subject, body, priority, sender, three address lists
 * and an HTML flag) so they can be passed through an Android Parcel. writeToParcel and the Parcel
 * constructor must keep the same field order, because the values are read back by position and not
 * by name. CREATOR is the entry point Android uses to rebuild an instance.
 */
package de.velnerex.crm.module.infoboard.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ScriptMailParcelable implements Parcelable {

    public String subject;
    public String body;
    public String priority;
    public String sender;
    public List<String> recipients;
    public List<String> cc;
    public List<String> bcc;
    public boolean sendHtml;


    public ScriptMailParcelable() {
    }

    protected ScriptMailParcelable(Parcel in) {
        subject = in.readString();
        body = in.readString();
        priority = in.readString();
        sender = in.readString();
        // Each list is created here before readList fills it, so recipients, cc and bcc are never
        // null after unparcelling, even when they were null when written.
        recipients = new ArrayList<>();
        in.readList(recipients, ScriptMailParcelable.class.getClassLoader());
        cc = new ArrayList<>();
        in.readList(cc, ScriptMailParcelable.class.getClassLoader());
        bcc = new ArrayList<>();
        in.readList(bcc, ScriptMailParcelable.class.getClassLoader());
        // The sendHtml flag is written as 1 or 0, and only 1 reads back as true.
        sendHtml = 1 == in.readByte();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(subject);
        dest.writeString(body);
        dest.writeString(priority);
        dest.writeString(sender);
        dest.writeList(recipients);
        dest.writeList(cc);
        dest.writeList(bcc);
        dest.writeByte((byte) (sendHtml ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ScriptMailParcelable> CREATOR = new Creator<ScriptMailParcelable>() {
        @Override
        public ScriptMailParcelable createFromParcel(Parcel in) {
            return new ScriptMailParcelable(in);
        }

        @Override
        public ScriptMailParcelable[] newArray(int size) {
            return new ScriptMailParcelable[size];
        }
    };
}
