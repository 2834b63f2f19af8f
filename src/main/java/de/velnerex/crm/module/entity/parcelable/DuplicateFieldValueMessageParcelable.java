/*
 * Status message subtype for a unique field value that is already in use. The no-arg constructor
 * sets _type to "DuplicateFieldValue", the same name as the Jackson type annotation, and parcel
 * reads rely wholly on the inherited constructor.
 */
package de.velnerex.crm.module.entity.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Status message telling that a unique field's value is already used by another entry.
 */
@JsonTypeName("DuplicateFieldValue")
public class DuplicateFieldValueMessageParcelable extends StatusMessageParcelable {

  public static final Parcelable.Creator<DuplicateFieldValueMessageParcelable> CREATOR = new Parcelable.Creator<DuplicateFieldValueMessageParcelable>() {
    public DuplicateFieldValueMessageParcelable createFromParcel(Parcel in) {
      return new DuplicateFieldValueMessageParcelable(in);
    }

    public DuplicateFieldValueMessageParcelable[] newArray(int size) {
      return new DuplicateFieldValueMessageParcelable[size];
    }
  };

  public DuplicateFieldValueMessageParcelable() {
    _type = "DuplicateFieldValue";
  }

  /**
   * Adds no fields of its own, so the inherited constructor does all the reading and _type is not
   * set here.
   */
  public DuplicateFieldValueMessageParcelable(Parcel in) {
    super(in);
  }
}
