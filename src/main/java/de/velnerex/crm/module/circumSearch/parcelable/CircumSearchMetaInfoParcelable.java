package de.velnerex.crm.module.circumSearch.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.velnerex.crm.module.entity.field.vo.AbstractAttributeValueParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.FieldType;

/**
 * One field shown for a map marker: the field's metadata, its translated name and its value. The
 * field mask type tells phone, mail and URL fields apart.
 */
public class CircumSearchMetaInfoParcelable implements Parcelable {

    public AttributeMetaDataParcelable metaData;
    public String i18nFieldName;
    public AbstractAttributeValueParcelable value;

    public static final Parcelable.Creator<CircumSearchMetaInfoParcelable> CREATOR = new Parcelable.Creator<CircumSearchMetaInfoParcelable>() {
        @Override
        public CircumSearchMetaInfoParcelable createFromParcel(Parcel in) {
            return new CircumSearchMetaInfoParcelable(in);
        }

        @Override
        public CircumSearchMetaInfoParcelable[] newArray(int size) {
            return new CircumSearchMetaInfoParcelable[size];
        }
    };

    public CircumSearchMetaInfoParcelable()
    {
    }

    private CircumSearchMetaInfoParcelable(Parcel in)
    {
        metaData = in.readParcelable(CircumSearchMetaInfoParcelable.class.getClassLoader());
        i18nFieldName = in.readString();
        value = in.readParcelable(CircumSearchMetaInfoParcelable.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel out, int i)
    {
        out.writeParcelable(metaData, i);
        out.writeString(i18nFieldName);
        out.writeParcelable(value, i);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @JsonIgnore
    public boolean isPhoneField() {
        return metaData != null && FieldType.PHONE_FIELD.name().equals(metaData.fieldMaskType);
    }

    @JsonIgnore
    public boolean isMailField() {
        return metaData != null && FieldType.MAIL_FIELD.name().equals(metaData.fieldMaskType);
    }

    @JsonIgnore
    public boolean isUrlField() {
        return metaData != null && FieldType.URL_FIELD.name().equals(metaData.fieldMaskType);
    }
}
