/*
 * Status message subtype for an entry that was changed elsewhere after it was loaded. The no-arg
 * constructor sets _type to "UpdateConflict", the same name as the Jackson type annotation, so
 * both must change together.
 */
package de.velnerex.crm.module.entity.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Status message telling that the entry was changed by someone else since it was loaded.
 */
@JsonTypeName("UpdateConflict")
public class UpdateConflictMessageParcelable extends StatusMessageParcelable {

  public static final Parcelable.Creator<UpdateConflictMessageParcelable> CREATOR = new Parcelable.Creator<UpdateConflictMessageParcelable>() {
    public UpdateConflictMessageParcelable createFromParcel(Parcel in) {
      return new UpdateConflictMessageParcelable(in);
    }

    public UpdateConflictMessageParcelable[] newArray(int size) {
      return new UpdateConflictMessageParcelable[size];
    }
  };

  public UpdateConflictMessageParcelable() {
    _type = "UpdateConflict";
  }

  /**
   * Adds no fields of its own, so the inherited constructor reads the whole parcel.
   */
  public UpdateConflictMessageParcelable(Parcel in) {
    super(in);
  }
}
