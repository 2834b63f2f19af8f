package de.velnerex.crm.module.bpm.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

public class BpmnPhaseItemParcelable implements Parcelable {
	
	public enum PhaseItemState{
		BPM_PHASE_DONE,
		BPM_PHASE_DONE_OVERFLOW,
		BPM_PHASE_DONE_START,
		BPM_PHASE_EDIT,
		BPM_PHASE_EDIT_END,
		BPM_PHASE_EDIT_ONE,
		BPM_PHASE_EDIT_START,
		BPM_PHASE_TODO,
		BPM_PHASE_TODO_END,
		BPM_PHASE_TODO_OVERFLOW;
		
		public PhaseItemState rootState() {
			if (this == PhaseItemState.BPM_PHASE_DONE || this == PhaseItemState.BPM_PHASE_DONE_START || this == PhaseItemState.BPM_PHASE_DONE_OVERFLOW){
				return PhaseItemState.BPM_PHASE_DONE;
			} else if (this == PhaseItemState.BPM_PHASE_EDIT || this == PhaseItemState.BPM_PHASE_EDIT_START || this == PhaseItemState.BPM_PHASE_EDIT_END || this == PhaseItemState.BPM_PHASE_EDIT_ONE){
				return PhaseItemState.BPM_PHASE_EDIT;
			}
			return PhaseItemState.BPM_PHASE_TODO;
		}
	}
	
	public String title;
	public String description;
	public PhaseItemState phaseItemState;
	
	public BpmnPhaseItemParcelable(){
		
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(description);
		// The state travels by name, so it must be set before writing; the Parcel constructor
		// turns the name back into the enum with valueOf.
		dest.writeString(phaseItemState.name());
	}
	
	protected BpmnPhaseItemParcelable(Parcel in){
		title = in.readString();
		description = in.readString();
		phaseItemState = PhaseItemState.valueOf(in.readString());
	}
	
	public static final Parcelable.Creator<BpmnPhaseItemParcelable> CREATOR = new Parcelable.Creator<BpmnPhaseItemParcelable>() {
		
		@Override
		public BpmnPhaseItemParcelable[] newArray(int size) {
			return new BpmnPhaseItemParcelable[size];
		}
		
		@Override
		public BpmnPhaseItemParcelable createFromParcel(Parcel source) {
			return new BpmnPhaseItemParcelable(source);
		}
	};
	
	public boolean isLast(){
		return phaseItemState == PhaseItemState.BPM_PHASE_EDIT_END || phaseItemState == PhaseItemState.BPM_PHASE_EDIT_ONE;
	}
	
	/**
	 * BPM_PHASE_EDIT_ONE counts as both start and last, so a lone edited phase passes isStart and
	 * isLast together, yet not isEnd.
	 */
	public boolean isStart(){
		return phaseItemState == PhaseItemState.BPM_PHASE_EDIT_START || phaseItemState == PhaseItemState.BPM_PHASE_DONE_START || phaseItemState == PhaseItemState.BPM_PHASE_EDIT_ONE;
	}
	
	public boolean isEnd(){
		return phaseItemState == PhaseItemState.BPM_PHASE_EDIT_END || phaseItemState == PhaseItemState.BPM_PHASE_TODO_END || phaseItemState == PhaseItemState.BPM_PHASE_TODO_OVERFLOW;
	}
	

}
