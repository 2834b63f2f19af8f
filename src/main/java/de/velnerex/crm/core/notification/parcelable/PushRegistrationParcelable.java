/*
 * Carries the device and app details sent to register for push notifications and moves them across
 * Android Parcel boundaries. The two-argument constructor fills the device serial and name from
 * Utilities and sets a fixed app id, while writeToParcel and the Parcel constructor must handle
 * the five fields in the same order.
 */
package de.velnerex.crm.core.notification.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.module.session.parcelable.AbstractParcelable;
import de.velnerex.crm.util.Utilities;

public class PushRegistrationParcelable extends AbstractParcelable{

    public String  deviceID;
    public String deviceName;
    public String deviceToken;
    public String appID;
    public boolean enableNotifications;

    public PushRegistrationParcelable(){}

    public PushRegistrationParcelable(String token, boolean enableNotifications){
        //TODO check what to put for deviceID

        this.deviceID= Utilities.getSerialNumber();
        this.deviceName= Utilities.createDeviceName();
        this.deviceToken =token;
        this.appID= "de.velnerex.crm.v231.enterprise";
        this.enableNotifications=enableNotifications;

    }
    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        dest.writeString( deviceID );
        dest.writeString( deviceName );
        dest.writeString( deviceToken );
        dest.writeString( appID );
        // The flag is written as one byte, 1 for true and 0 for false; the reader treats only 1 as
        // true.
        dest.writeByte( (byte)( enableNotifications ? 1 : 0 ) );

    }


    /**
     * Android uses this static CREATOR to rebuild single instances and arrays when reading them
     * back from a Parcel.
     */
    public static final Parcelable.Creator<PushRegistrationParcelable> CREATOR = new Parcelable.Creator<PushRegistrationParcelable>() {
        @Override
        public PushRegistrationParcelable createFromParcel(Parcel in) {
            return new PushRegistrationParcelable(in);
        }

        @Override
        public PushRegistrationParcelable[] newArray(int size) {
            return new PushRegistrationParcelable[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes; reordering either side shifts every later
     * field into the wrong member.
     */
    protected PushRegistrationParcelable(Parcel in) {
        this.deviceID = in.readString();
        this.deviceName = in.readString();
        this.deviceToken = in.readString();
        this.appID = in.readString();
        this.enableNotifications = in.readByte() == 1;

    }

    @Override
    public int describeContents() {
        return 0;
    }

}
