package de.velnerex.crm.module.fileUpload;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.module.session.parcelable.AbstractParcelable;

/**
 * Where an uploaded file is to be linked: the dependent workspace, its master entity and pk, the
 * relation between them and the tag of the level that started the upload. While the upload waits
 * in the cache, it is kept as JSON beside the file, together with the file and folder name.
 */
public class UploadDependentFileParcelable extends AbstractParcelable {

	public String workSpaceId;
	public String masterEntity;
	public String masterPk;
	public String relation;
	public String tag;
	public String fileName;
	public String folderName;

	public UploadDependentFileParcelable() {
	}

	public UploadDependentFileParcelable(String workSpaceId, String masterEntity, String masterPk, String relation, String tag) {
		this.workSpaceId = workSpaceId;
		this.masterEntity = masterEntity;
		this.masterPk = masterPk;
		this.relation = relation;
		this.tag = tag;
	}

	protected UploadDependentFileParcelable(Parcel in) {
		workSpaceId = in.readString();
		masterEntity = in.readString();
		masterPk = in.readString();
		relation = in.readString();
		tag = in.readString();
		fileName = in.readString();
		folderName = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(workSpaceId);
		dest.writeString(masterEntity);
		dest.writeString(masterPk);
		dest.writeString(relation);
		dest.writeString(tag);
		dest.writeString(fileName);
		dest.writeString(folderName);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<UploadDependentFileParcelable> CREATOR = new Parcelable.Creator<UploadDependentFileParcelable>() {
		@Override
		public UploadDependentFileParcelable createFromParcel(Parcel in) {
			return new UploadDependentFileParcelable(in);
		}

		@Override
		public UploadDependentFileParcelable[] newArray(int size) {
			return new UploadDependentFileParcelable[size];
		}
	};
}
