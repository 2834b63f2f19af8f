/*
 * Holds the settings for a board as _type, boardType and accentColor strings plus the session
 * parameters, carried through a Parcel. writeToParcel and readFromParcel share one field order,
 * _type, boardType, accentColor, sessionParams, and the private Parcel constructor delegates to
 * readFromParcel.
 */
package de.velnerex.crm.module.session.parcelable.board;

import android.os.Parcel;
import android.os.Parcelable;

public class BoardParamsParcelable implements Parcelable {

	public String _type;
	public String boardType;
	public String accentColor;
	public SessionParamsParcelable sessionParams;

	public BoardParamsParcelable(){}

	public BoardParamsParcelable(String pType, String pBoardType, SessionParamsParcelable pSessionParams){
		_type = pType;
		boardType = pBoardType;
		// Only this constructor sets the default hex colour; an instance made with the no-arg
		// constructor keeps a null accentColor.
		accentColor = "#2f4898";
		sessionParams = pSessionParams;
	}

	private BoardParamsParcelable(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_type);
		dest.writeString(boardType);
		dest.writeString(accentColor);
		dest.writeParcelable(sessionParams, flags);
	}

	/**
	 * Must mirror writeToParcel field for field; reordering one without the other shifts every
	 * later value. Being protected, it can also refill an existing instance.
	 */
	protected void readFromParcel(Parcel in) {
		_type = in.readString();
		boardType = in.readString();
		accentColor = in.readString();
		sessionParams = in.readParcelable(SessionParamsParcelable.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<BoardParamsParcelable> CREATOR = new Creator<BoardParamsParcelable>() {
		@Override
		public BoardParamsParcelable createFromParcel(Parcel in) {
			return new BoardParamsParcelable(in);
		}

		@Override
		public BoardParamsParcelable[] newArray(int size) {
			return new BoardParamsParcelable[size];
		}
	};
}
