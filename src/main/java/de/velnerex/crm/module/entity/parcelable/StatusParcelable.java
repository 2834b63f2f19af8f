/*
 * Holds a list of status messages, passes it through parcels and decides whether the status counts
 * as valid. Validity depends only on whether any message has the ERROR severity name. clone and
 * dispose work on the list without changing the message objects.
 */
package de.velnerex.crm.module.entity.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.velnerex.crm.module.entity.field.ValidVO;
import de.velnerex.crm.module.session.parcelable.AbstractParcelable;

import java.util.ArrayList;
import java.util.Objects;

public class StatusParcelable extends AbstractParcelable {

  public static final Parcelable.Creator<StatusParcelable> CREATOR = new Parcelable.Creator<StatusParcelable>() {
    @Override
    public StatusParcelable createFromParcel(Parcel in) {
      return new StatusParcelable(in);
    }

    @Override
    public StatusParcelable[] newArray(int size) {
      return new StatusParcelable[size];
    }
  };
  public ArrayList<StatusMessageParcelable> messages;

  public StatusParcelable() {
    super();
  }

  protected StatusParcelable(Parcel in) {
    super();
    messages = new ArrayList<>();
    // The list is created first because readList fills an existing list; the class loader is used
    // to rebuild the parcelable elements.
    in.readList(messages, StatusParcelable.class.getClassLoader());
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeList(messages);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public StatusParcelable clone() {
    StatusParcelable statusCopy = new StatusParcelable();
    // ArrayList.clone copies only the list, so the original and the copy share the same message
    // objects; a null list becomes an empty one.
    statusCopy.messages =
        messages == null ? new ArrayList<>() : (ArrayList<StatusMessageParcelable>)messages.clone();
    return statusCopy;
  }

  @JsonIgnore
  public void dispose() {
    if (messages != null) {
      messages.clear();
      messages = null;
    }
  }

  @JsonIgnore
  public boolean isValid() {
    // A null or empty list counts as valid; otherwise the first message whose severity equals the
    // ERROR name makes the result false.
    if (messages == null || messages.size() == 0) {
      return true;
    } else {
      for (StatusMessageParcelable message : messages) {
        if (Objects.equals(message.severity, ValidVO.STATUS.ERROR.name())) {
          return false;
        }
      }

      return true;
    }
  }
}
