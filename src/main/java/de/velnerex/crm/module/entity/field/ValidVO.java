/*
 * Holds the result of validating a field and moves it through Android Parcels. The result is
 * validity, a drawable resource id, a message, a detail message, a severity and whether to show
 * the message. readFromParcel and writeToParcel must keep the same field order, and the optional
 * status is preceded by a presence byte. Equality and the hash look only at the validation
 * message, so two results with different flags but the same message are equal.
 */
package de.velnerex.crm.module.entity.field;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.velnerex.crm.util.CompareAttributes;

public class ValidVO implements Parcelable {

    /**
     * Rebuilds instances through the private Parcel constructor, which passes straight to
     * readFromParcel.
     */
    public static final Creator<ValidVO> CREATOR = new Creator<ValidVO>() {
        @Override
        public ValidVO createFromParcel(Parcel in) {
            return new ValidVO(in);
        }

        @Override
        public ValidVO[] newArray(int size) {
            return new ValidVO[size];
        }
    };

    public enum STATUS {
        ERROR, WARN, INFO, INVALID
    }

    public boolean mIsUserChange;
    public boolean mIsValid;
    public int mValidationDrawableRes;
    public String mValidationMessage;
    public String mValidationDetailMessage;
    public STATUS status;
    /**
     * Defaults to true, so a new result shows its message unless a caller clears the flag.
     */
    public boolean mShowMessage = true;

    private ValidVO(Parcel in) {
        readFromParcel(in);
    }

    public ValidVO() {}

    public void readFromParcel(Parcel in) {
        mIsUserChange = in.readByte() == 1;
        mIsValid = in.readByte() == 1;
        mValidationDrawableRes = in.readInt();
        mValidationMessage = in.readString();
        mValidationDetailMessage = in.readString();
        // A byte of 1 means writeToParcel found a non-null status and wrote its name next.
        // Otherwise status keeps its current value, which is null for an instance built from a
        // Parcel.
        if(in.readByte() == 1) {
            status = STATUS.valueOf(in.readString());
        }
        mShowMessage = in.readByte() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (mIsUserChange ? 1 : 0));
        dest.writeByte((byte) (mIsValid ? 1 : 0));
        dest.writeInt(mValidationDrawableRes);
        dest.writeString(mValidationMessage);
        dest.writeString(mValidationDetailMessage);
        // This is the presence flag for status. The name is written only when status is set, since
        // Enum.valueOf throws on a null name.
        dest.writeByte((byte) (status != null ? 1 : 0));
        if(status != null) {
            dest.writeString(status.name());
        }
        dest.writeByte((byte) (mShowMessage ? 1 : 0));
    }

    @Override
    @JsonIgnore
    public int hashCode() {
        // Agrees with equals in using only the message, and a null message hashes to 0.
        return (mValidationMessage != null ? mValidationMessage.hashCode() : 0);
    }

    @Override
    @JsonIgnore
    public boolean equals(Object otherValue) {
        if(otherValue == this) {
            return true;
        } else if(otherValue == null || getClass() != otherValue.getClass()) {
            return false;
        } else {
            return CompareAttributes.areEqual(((ValidVO) otherValue).mValidationMessage, mValidationMessage);
        }
    }
}
