/*
 * Holds app-wide settings and passes them through an Android Parcel: entity lists for the menu and
 * search, saved searches, version info, feature flags, formats, options and system information.
 * writeToParcel and the parcel constructor form one fixed sequence of slots, and each read must
 * match the write at the same position because a Parcel carries no field names. Booleans travel as
 * one byte each, 1 for true and 0 for false. The version map is wrapped in a
 * MapStringObjectParcelable for the trip and unwrapped with getDataMap on read.
 */
package de.velnerex.crm.module.session.parcelable.metadata;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.util.parcelable.MapStringObjectParcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppSettingsParcelable implements Parcelable {

	public List<String> mainMenuEntities;
    public ArrayList<String> luceneEntities;
	public ArrayList<SearchParcelable> circumSearches;
	public Map<String, Object> versionInfo;
	public boolean avoidAutoLogin;
	public boolean passcodeEnabled;
	public boolean documentDownloadEnabled;
	public boolean showInfoboardDesktop;
	public String dateFormat;
	public String serviceRequestRecipient;
	public SearchParcelable defaultCockpitSearch;
	public boolean showCtiCalls;
	public String myCrmTitle;
	public String credentialOption;
	public int maxImageSize;
	public SystemInformationParcelable systemInformation;
	public String offlineOption;
	public String syncOfflineDataOption;

	public AppSettingsParcelable() {

	}

	// -----------------------------------------------------------------------------------------------------------------
	//
	// Serializable
	//
	// -----------------------------------------------------------------------------------------------------------------

	protected AppSettingsParcelable(Parcel in) {
		// Each list is created empty first because readList adds into the list it is given rather
		// than returning a new one.
		mainMenuEntities = new ArrayList<>();
		in.readList(mainMenuEntities, AppSettingsParcelable.class.getClassLoader());
	    luceneEntities = new ArrayList<>();
	    in.readList(luceneEntities, AppSettingsParcelable.class.getClassLoader());
	    circumSearches = new ArrayList<>();
	    in.readList(circumSearches, AppSettingsParcelable.class.getClassLoader());
	    // The write side always wraps versionInfo, so this slot always holds a wrapper, and
	    // getDataMap yields the map back.
	    versionInfo = ((MapStringObjectParcelable) in.readParcelable(AppSettingsParcelable.class.getClassLoader())).getDataMap();
	    // Only the byte 1 counts as true; any other value, including 0, gives false.
	    avoidAutoLogin = in.readByte() == 1;
	    passcodeEnabled = in.readByte() == 1;
	    documentDownloadEnabled = in.readByte() == 1;
	    showInfoboardDesktop = in.readByte() == 1;
	    dateFormat = in.readString();
	    serviceRequestRecipient = in.readString();
	    defaultCockpitSearch = in.readParcelable(AppSettingsParcelable.class.getClassLoader());
	    // circumSearches also fills this second slot, so the field is read again and ends up
	    // holding this second copy. The read must stay so that every later slot stays aligned.
	    circumSearches = new ArrayList<>();
	    in.readList(circumSearches, AppSettingsParcelable.class.getClassLoader());
	    showCtiCalls = in.readByte() == 1;
	    myCrmTitle = in.readString();
	    credentialOption = in.readString();
		maxImageSize = in.readInt();
		systemInformation = in.readParcelable(AppSettingsParcelable.class.getClassLoader());
		offlineOption = in.readString();
		syncOfflineDataOption = in.readString();
	}

	public static final Creator<AppSettingsParcelable> CREATOR = new Creator<AppSettingsParcelable>() {
		@Override
		public AppSettingsParcelable createFromParcel(Parcel in) {
			return new AppSettingsParcelable(in);
		}

		@Override
		public AppSettingsParcelable[] newArray(int size) {
			return new AppSettingsParcelable[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(mainMenuEntities);
		dest.writeList(luceneEntities);
		dest.writeList(circumSearches);
		dest.writeParcelable(new MapStringObjectParcelable(versionInfo), flags);
		dest.writeByte((byte) (avoidAutoLogin ? 1 : 0));
		dest.writeByte((byte) (passcodeEnabled ? 1 : 0));
		dest.writeByte((byte) (documentDownloadEnabled ? 1 : 0));
		dest.writeByte((byte) (showInfoboardDesktop ? 1 : 0));
		dest.writeString(dateFormat);
		dest.writeString(serviceRequestRecipient);
		dest.writeParcelable(defaultCockpitSearch, flags);
		// Writes circumSearches a second time to fill the slot that the constructor reads at this
		// position.
		dest.writeList(circumSearches);
		dest.writeByte((byte) (showCtiCalls ? 1 : 0));
		dest.writeString(myCrmTitle);
		dest.writeString(credentialOption);
		dest.writeInt(maxImageSize);
		dest.writeParcelable(systemInformation, flags);
		dest.writeString(offlineOption);
		dest.writeString(syncOfflineDataOption);
	}

}
