/*
 * Holds an acPk, a wspId and an int order and moves them across Android Parcels. writeToParcel and
 * the Parcel constructor use the same sequence of two strings followed by one int. Changing one
 * side without the other shifts every later value.
 */
package de.velnerex.crm.module.search.parcelable;

import android.os.Parcel;

import de.velnerex.crm.module.session.parcelable.AbstractParcelable;

public class RelationWspAcParcelable extends AbstractParcelable {
    public String acPk;
    public String wspId;
    /**
     * Stays 0 until assigned.
     */
    public int order;

    public RelationWspAcParcelable() {

    }

    public static final Creator<RelationWspAcParcelable> CREATOR = new Creator<RelationWspAcParcelable>() {
        @Override
        public RelationWspAcParcelable createFromParcel(Parcel source) {
            return new RelationWspAcParcelable(source);
        }

        @Override
        public RelationWspAcParcelable[] newArray(int size) {
            return new RelationWspAcParcelable[size];
        }
    };

    protected RelationWspAcParcelable(Parcel parcel) {
        this.acPk = parcel.readString();
        this.wspId = parcel.readString();
        this.order = parcel.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.acPk);
        dest.writeString(this.wspId);
        dest.writeInt(this.order);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
