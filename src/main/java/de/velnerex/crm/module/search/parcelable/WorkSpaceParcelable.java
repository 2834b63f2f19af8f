/*
 * Keeps the client-side state of one workspace: its metadata, status, result rows, result config
 * and the row being edited with its index. Instances built from a result container or with no
 * arguments register on the shared DefaultObservable, where update rewrites metaData.id when a
 * recovery notice names the old id; dispose removes that registration. updateCurrentEntry hands
 * the edited row to WorkSpaceLogicController and puts it back into elements at the position whose
 * key, from resolvePk, matches.
 */
package de.velnerex.crm.module.search.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.core.persistence.controller.WorkSpaceLogicController;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.entity.parcelable.StatusParcelable;
import de.velnerex.crm.module.session.parcelable.FragmentFinderParcelable;
import de.velnerex.crm.module.session.parcelable.WorkSpaceRecoveryParcelable;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.stream.IntStream;

public class WorkSpaceParcelable extends FragmentFinderParcelable implements Observer, Cloneable {
	public WorkSpaceMetaDataParcelable metaData;
	public StatusParcelable status;
	public ArrayList<AttributeContainerParcelable> elements;
	public ResultConfigParcelable config;
	@JsonIgnore
	public AttributeContainerParcelable mCurrentEntry;
	/**
	 * Set to -1 when built from a result container, meaning no row is chosen yet; the value is
	 * carried through parcels.
	 */
	@JsonIgnore
	public int mCurrentIndex;

	@JsonIgnore
	public String lookupParentPk;
	@JsonIgnore
	public String lookupRelation;

	public WorkSpaceParcelable(WorkSpaceResultContainerParcelable containterParcelable) {
		DefaultObservable.getInstance().addObserver(this);
		metaData = containterParcelable.metaData;
		config = containterParcelable.config;
		// The workspace shares the container's row list rather than copying it, so changes to
		// elements also show in the container's data.rows.
		elements = containterParcelable.data.rows;
		mCurrentIndex = -1;
	}

	/**
	 * Only sets the fragment tag and does not register with DefaultObservable, so such an instance
	 * receives no update calls.
	 */
	public WorkSpaceParcelable(String fragmentTag) {
		mFragmentTag = fragmentTag;
	}

	public WorkSpaceParcelable() {
		DefaultObservable.getInstance().addObserver(this);
	}

	protected WorkSpaceParcelable(Parcel in) {
		super(in);
		// Reads in the order writeToParcel writes: superclass state, metadata, status, rows,
		// config, current entry, index, then the two lookup strings.
		metaData = in.readParcelable(WorkSpaceParcelable.class.getClassLoader());
		status = in.readParcelable(WorkSpaceParcelable.class.getClassLoader());
		elements = new ArrayList<AttributeContainerParcelable>();
		in.readList(elements, WorkSpaceParcelable.class.getClassLoader());
		config = in.readParcelable(WorkSpaceParcelable.class.getClassLoader());
		mCurrentEntry = in.readParcelable(WorkSpaceParcelable.class.getClassLoader());
		mCurrentIndex = in.readInt();
		lookupParentPk = in.readString();
		lookupRelation = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeParcelable(metaData, flags);
		dest.writeParcelable(status, flags);
		dest.writeList(elements);
		dest.writeParcelable(config, flags);
		dest.writeParcelable(mCurrentEntry, flags);
		dest.writeInt(mCurrentIndex);
		dest.writeString(lookupParentPk);
		dest.writeString(lookupRelation);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<WorkSpaceParcelable> CREATOR = new Parcelable.Creator<WorkSpaceParcelable>() {
		@Override
		public WorkSpaceParcelable createFromParcel(Parcel in) {
			return new WorkSpaceParcelable(in);
		}

		@Override
		public WorkSpaceParcelable[] newArray(int size) {
			return new WorkSpaceParcelable[size];
		}
	};

	@Override
	public void update(Observable observable, Object data) {
		// Applies only when both ids are null or both are equal; for example, metaData.id "7",
		// oldMetaData.id "7" and newId "9" leave metaData.id as "9", while "7" against "8" changes
		// nothing.
		if (data instanceof WorkSpaceRecoveryParcelable && metaData != null && (
				(metaData.id == null && ((WorkSpaceRecoveryParcelable) data).oldMetaData.id == null) ||
						(metaData.id != null && metaData.id.equals(((WorkSpaceRecoveryParcelable) data).oldMetaData.id)))) {
			metaData.id = ((WorkSpaceRecoveryParcelable) data).newId;
		}
	}

	@JsonIgnore
	public void dispose() {
		// Without this, the singleton observable keeps a reference to the workspace and keeps
		// calling update on it.
		DefaultObservable.getInstance().deleteObserver(this);
	}

	/**
	 * move updated entry from updateable fragment element to (workspace) ArrayList
	 */
	@JsonIgnore
	public void updateCurrentEntry(AbstractLevelFragment currentFragment) {
		// Finds the row that has the same key as mCurrentEntry, with drafts matched by baseAC.
		// mCurrentEntry must be set; if no row matches, elements is left as it is.
		int currentEntryIndex = IntStream.range(0, elements.size())
				.filter(i -> resolvePk(mCurrentEntry).equals(
						resolvePk(elements.get(i)))).findFirst().orElse(-1);
		// The index is found before this call, so the match uses the key mCurrentEntry had when
		// the method started.
		WorkSpaceLogicController.updateCurrentEntry(currentFragment, mCurrentEntry);
		if (currentEntryIndex >= 0) {
			elements.set(currentEntryIndex, mCurrentEntry);
		}
	}

	@JsonIgnore
	public static String resolvePk(AttributeContainerParcelable currentEntry) {
		// A draft with a baseAC is matched by that value instead of its own pk, so a draft whose
		// baseAC is "42" finds the row whose pk is "42".
		if (currentEntry instanceof DraftParcelable &&
				((DraftParcelable) currentEntry).baseAC != null) {
			return ((DraftParcelable) currentEntry).baseAC;
		}
		return currentEntry.pk;
	}

}
