/*
 * Carries an infoboard message across Android parcels: a message string, an optional client-update
 * task, an optional mail, a sync flag and a request type. The Parcel constructor reads the fields
 * in the same order that writeToParcel writes them, and CREATOR routes unparcelling through that
 * constructor. A new field must therefore be written and read at the same position in both
 * methods.
 */
package de.velnerex.crm.module.infoboard.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.module.bpm.parcelable.AbstractClientUpdateTaskParcelable;

public class InfoboardMessageParcelable  implements Parcelable {

    public String _crmMessage;
    public AbstractClientUpdateTaskParcelable clientUpdate;
    public ScriptMailParcelable mail;
    public boolean createActivityForSync;
    public String requestType;


    public InfoboardMessageParcelable() {
    }

    protected InfoboardMessageParcelable(Parcel in) {
        _crmMessage = in.readString();
        // readParcelable needs a class loader so it can rebuild whatever concrete subclass of the
        // abstract task type was written.
        clientUpdate = in.readParcelable(InfoboardMessageParcelable.class.getClassLoader());
        mail = in.readParcelable(ScriptMailParcelable.class.getClassLoader());
        // The boolean travels as a byte: 1 reads back as true, and any other value reads as false.
        createActivityForSync = 1 == in.readByte();
        requestType = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_crmMessage);
        dest.writeParcelable(clientUpdate, flags);
        dest.writeParcelable(mail, flags);
        dest.writeByte((byte) (createActivityForSync ? 1 : 0));
        dest.writeString(requestType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<InfoboardMessageParcelable> CREATOR = new Creator<InfoboardMessageParcelable>() {
        @Override
        public InfoboardMessageParcelable createFromParcel(Parcel in) {
            return new InfoboardMessageParcelable(in);

        }

        @Override
        public InfoboardMessageParcelable[] newArray(int size) {
            return new InfoboardMessageParcelable[size];
        }
    };
}
