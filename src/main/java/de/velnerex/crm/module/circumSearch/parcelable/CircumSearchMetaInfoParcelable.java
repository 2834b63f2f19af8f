package de.velnerex.crm.module.circumSearch.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.velnerex.crm.module.entity.field.vo.AbstractAttributeValueParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeType;
import de.velnerex.crm.module.session.parcelable.metadata.FieldType;

/**
 * One field shown for a map marker: the field's metadata, its translated name and its value. The
 * field mask type, or else the attribute type, tells phone, mail and URL fields apart.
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
        return isKind(FieldType.PHONE_FIELD, AttributeType.TELEPHONE_FIELD);
    }

    @JsonIgnore
    public boolean isMailField() {
        return isKind(FieldType.MAIL_FIELD, AttributeType.MAIL_FIELD);
    }

    @JsonIgnore
    public boolean isUrlField() {
        return isKind(FieldType.URL_FIELD, AttributeType.URL_FIELD);
    }

    /**
     * The field mask type where the client has set one; metadata read from the server carries
     * none (it is not mapped from JSON), so there the attribute type tells the kind.
     */
    private boolean isKind(FieldType maskType, AttributeType attributeType) {
        return metaData != null && (maskType.name().equals(metaData.fieldMaskType) || attributeType.name().equals(metaData._type));
    }
}
