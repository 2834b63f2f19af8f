/*
 * Moves document metadata through a Parcel as two strings and two longs, in one fixed order shared
 * by the reading constructor and writeToParcel. A null updateDate is sent as -1 and read back as
 * null.
 */
package de.velnerex.crm.module.entity.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.module.session.parcelable.AbstractParcelable;

import java.sql.Timestamp;

/**
 * Metadata of a stored document: its pk, file name, size in bytes (0 when it is not available)
 * and last change.
 */
public class FileMetaDataParcelable extends AbstractParcelable {

	public String documentPk;
	public String name;
	public long size;
	public Timestamp updateDate;

	public FileMetaDataParcelable() {
	}

	protected FileMetaDataParcelable(Parcel in) {
		documentPk = in.readString();
		name = in.readString();
		size = in.readLong();
		// -1 stands for no date
		long date = in.readLong();
		// Example: a date 1000 ms after the epoch is read as new Timestamp(1000), while -1 gives
		// null, so a date of exactly -1 ms also comes back as null.
		updateDate = date != -1 ? new Timestamp(date) : null;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(documentPk);
		dest.writeString(name);
		dest.writeLong(size);
		// Only getTime is sent, so the sub-millisecond nanos of the Timestamp do not survive the
		// round trip.
		dest.writeLong(updateDate != null ? updateDate.getTime() : -1);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<FileMetaDataParcelable> CREATOR = new Parcelable.Creator<FileMetaDataParcelable>() {
		@Override
		public FileMetaDataParcelable createFromParcel(Parcel in) {
			return new FileMetaDataParcelable(in);
		}

		@Override
		public FileMetaDataParcelable[] newArray(int size) {
			return new FileMetaDataParcelable[size];
		}
	};
}
