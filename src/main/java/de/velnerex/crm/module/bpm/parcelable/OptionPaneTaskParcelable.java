/*
 * Describes an option pane: a message, an icon, how the options are offered (buttons, list or
 * document), a variable name and the options themselves, and moves it through an Android Parcel.
 * Both enums travel by name and are rebuilt with valueOf.
 */
package de.velnerex.crm.module.bpm.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.R;

import java.util.ArrayList;

public class OptionPaneTaskParcelable extends AbstractTaskDataParcelable {
	public String message;

	/**
	 * Each icon type binds one drawable resource id, handed out by getDrawableRes.
	 */
	public enum OptionsIconType{
		INFO(R.drawable.ic_info),
		WARN(R.drawable.ic_warning),
		ERROR(R.drawable.ic_error),
		QUESTION(R.drawable.ic_question),
		DOCUMENT(R.drawable.ic_document);

		private final int mDrawable;

		OptionsIconType(int drawable){
			mDrawable = drawable;
		}

		public int getDrawableRes(){
			return mDrawable;
		}
	}

	public OptionsIconType iconType;

	public enum OptionsType{
		BUTTONS,
		LIST,
		DOCUMENT
	}

	public OptionsType optionsType;
	public String variable;
	public ArrayList<OptionsTaskParcelable> options;

	public OptionPaneTaskParcelable(){

	}

	protected OptionPaneTaskParcelable(Parcel in){
		message = in.readString();

		iconType = OptionsIconType.valueOf(in.readString());

		variable = in.readString();

		optionsType = OptionsType.valueOf(in.readString());

		options = new ArrayList<>();
		in.readList(options, OptionPaneTaskParcelable.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Both enum fields must be set before writing, since their names are written; the order
	 * message, icon, variable, options type, options must match the Parcel constructor, which puts
	 * the options into a new list.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(message);

		dest.writeString(iconType.name());

		dest.writeString(variable);

		dest.writeString(optionsType.name());

		dest.writeList(options);
	}

	public static final Parcelable.Creator<OptionPaneTaskParcelable> CREATOR = new Parcelable.Creator<OptionPaneTaskParcelable>() {

		@Override
		public OptionPaneTaskParcelable[] newArray(int size) {
			return new OptionPaneTaskParcelable[size];
		}

		@Override
		public OptionPaneTaskParcelable createFromParcel(Parcel source) {
			return new OptionPaneTaskParcelable(source);
		}
	};
}
