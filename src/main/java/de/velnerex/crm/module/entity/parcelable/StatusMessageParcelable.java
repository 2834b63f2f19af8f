/*
 * Carries one status message, its detail text, severity and type tag, and moves it through Android
 * parcels and Jackson JSON. When reading JSON, Jackson picks the concrete class from the existing
 * "_type" property using the name table below. Because the property is marked visible, the field
 * itself is filled as well.
 */
package de.velnerex.crm.module.entity.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.velnerex.crm.module.session.parcelable.AbstractParcelable;

@JsonSubTypes({
    @JsonSubTypes.Type(name = "Default", value = StatusMessageParcelable.class),
    @JsonSubTypes.Type(name = "LookupNotUnique", value = LookupNotUniqueMessageParcelable.class),
    @JsonSubTypes.Type(name = "DuplicateFieldValue", value = DuplicateFieldValueMessageParcelable.class),
    @JsonSubTypes.Type(name = "UpdateConflict", value = UpdateConflictMessageParcelable.class),
})
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "_type", visible = true)
public class StatusMessageParcelable extends AbstractParcelable {

  public static final Parcelable.Creator<StatusMessageParcelable> CREATOR = new Parcelable.Creator<StatusMessageParcelable>() {
    public StatusMessageParcelable createFromParcel(Parcel in) {
      return new StatusMessageParcelable(in);
    }

    public StatusMessageParcelable[] newArray(int size) {
      return new StatusMessageParcelable[size];
    }
  };

  public String message;
  public String detailMessage;
  public String severity;
  public String _type;

  public StatusMessageParcelable() {
    // Objects built in code get the "Default" tag, which the name table maps back to this class.
    _type = "Default";
  }

  public StatusMessageParcelable(Parcel in) {
    readFromParcel(in);
  }

  // Reads the four strings in exactly the order writeToParcel writes them; changing one order
  // without the other shifts every field.
  public void readFromParcel(Parcel in) {
    message = in.readString();
    detailMessage = in.readString();
    severity = in.readString();

    _type = in.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(message);
    dest.writeString(detailMessage);
    dest.writeString(severity);

    dest.writeString(_type);
  }

  @Override
  public int describeContents() {
    return 0;
  }
}
