/*
 * Holds the phases of a process as two lists, all phases and the root phases, plus a visibility
 * flag, and moves them through an Android Parcel. writeToParcel and the Parcel constructor must
 * keep the same order: phases, rootPhases, then the flag byte.
 */
package de.velnerex.crm.module.bpm.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class BpmnPhaseContainerParcelable implements Parcelable {
	
	public ArrayList<BpmnPhaseItemParcelable> phases;
	public ArrayList<BpmnPhaseItemParcelable> rootPhases;
	public boolean isVisible;
	
	public BpmnPhaseContainerParcelable(){
		
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(phases);
		dest.writeList(rootPhases);
		dest.writeByte((byte) (isVisible ? 1 : 0));
	}
	
	/**
	 * Each list is created empty before readList fills it, so the lists are never null after
	 * reading, and the class's own loader is passed so the phase items can be rebuilt.
	 */
	protected BpmnPhaseContainerParcelable(Parcel in){
		phases = new ArrayList<BpmnPhaseItemParcelable>();
		in.readList(phases, BpmnPhaseContainerParcelable.class.getClassLoader());
		
		rootPhases = new ArrayList<BpmnPhaseItemParcelable>();
		in.readList(rootPhases, BpmnPhaseContainerParcelable.class.getClassLoader());
		
		isVisible = in.readByte() == 1;
	}
	
	public static final Parcelable.Creator<BpmnPhaseContainerParcelable> CREATOR = new Parcelable.Creator<BpmnPhaseContainerParcelable>() {
		
		@Override
		public BpmnPhaseContainerParcelable[] newArray(int size) {
			return new BpmnPhaseContainerParcelable[size];
		}
		
		@Override
		public BpmnPhaseContainerParcelable createFromParcel(Parcel source) {
			return new BpmnPhaseContainerParcelable(source);
		}
	};

}
