/*
 * Carries server and system details across Parcels. Seven strings are written in declaration
 * order, then one byte each for the production, test and QS flags. The parcel constructor reads
 * the same sequence back, so the two methods must always change together.
 */
package de.velnerex.crm.module.session.parcelable.metadata;

import android.os.Parcel;
import android.os.Parcelable;

public class SystemInformationParcelable implements Parcelable {

    public String productName;
    public String version;
    public String databaseManufacturer;
    public String databaseVersion;
    public String jdkVersion;
    public String serverBaseURL;
    public String portRange;
    public boolean isProductionSystem;
    public boolean isTestSystem;
    public boolean isQSSystem;

    public SystemInformationParcelable() {

    }

    /**
     * Strings are read with readString, which restores the nulls that writeString wrote.
     */
    protected SystemInformationParcelable(Parcel in) {

        productName = in.readString();
        version = in.readString();
        databaseManufacturer = in.readString();
        databaseVersion = in.readString();
        jdkVersion = in.readString();
        serverBaseURL = in.readString();
        portRange = in.readString();
        // Only a byte equal to 1 reads as true; any other value gives false.
        isProductionSystem = in.readByte() == 1;
        isTestSystem = in.readByte() == 1;
        isQSSystem = in.readByte() == 1;

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(productName);
        dest.writeString(version);
        dest.writeString(databaseManufacturer);
        dest.writeString(databaseVersion);
        dest.writeString(jdkVersion);
        dest.writeString(serverBaseURL);
        dest.writeString(portRange);
        // The flags follow all the strings. Moving them here without also changing the constructor
        // would misread every value after the change.
        dest.writeByte((byte) (isProductionSystem ? 1 : 0));
        dest.writeByte((byte) (isTestSystem ? 1 : 0));
        dest.writeByte((byte) (isQSSystem ? 1 : 0));
    }

    @Override
    public int describeContents() {

        return 0;
    }

    public static final Creator<SystemInformationParcelable> CREATOR = new Creator<SystemInformationParcelable>() {

        @Override
        public SystemInformationParcelable createFromParcel(Parcel in) {

            return new SystemInformationParcelable(in);
        }

        @Override
        public SystemInformationParcelable[] newArray(int size) {

            return new SystemInformationParcelable[size];
        }

    };
}
