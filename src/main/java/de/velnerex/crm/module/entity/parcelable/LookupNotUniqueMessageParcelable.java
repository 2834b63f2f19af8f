/*
 * Status message subtype for a lookup value that matches more than one entry. The no-arg
 * constructor sets _type to "LookupNotUnique", the same name as the Jackson type annotation, so
 * both must change together.
 */
package de.velnerex.crm.module.entity.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Status message telling that a typed lookup value matches more than one entry.
 */
@JsonTypeName("LookupNotUnique")
public class LookupNotUniqueMessageParcelable extends StatusMessageParcelable {

  public static final Parcelable.Creator<LookupNotUniqueMessageParcelable> CREATOR = new Parcelable.Creator<LookupNotUniqueMessageParcelable>() {
    public LookupNotUniqueMessageParcelable createFromParcel(Parcel in) {
      return new LookupNotUniqueMessageParcelable(in);
    }

    public LookupNotUniqueMessageParcelable[] newArray(int size) {
      return new LookupNotUniqueMessageParcelable[size];
    }
  };

  public LookupNotUniqueMessageParcelable() {
    _type = "LookupNotUnique";
  }

  /**
   * Adds no fields of its own, so the inherited constructor reads the whole parcel.
   */
  public LookupNotUniqueMessageParcelable(Parcel in) {
    super(in);
  }
}
