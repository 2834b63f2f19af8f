/*
 * Represents one selectable row of a lookup list, built from a keytab entry, from a favourite or
 * browse-history record, or from a parcel. Each form fills lookupValue with the value to write.
 * Label and disabled drive how the row is shown through the DependentContextListViewItem methods.
 */
package de.velnerex.crm.module.lookup.parcelable;

import android.os.Parcel;

import de.velnerex.crm.module.entity.field.vo.AttributeValueLookupVOParcelable;
import de.velnerex.crm.module.entity.field.vo.KeytabSetParcelable;
import de.velnerex.crm.module.entity.field.vo.LookupVOParcelable;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.session.parcelable.AbstractParcelable;
import de.velnerex.crm.module.view.DependentContextListViewItem;
import de.velnerex.crm.util.Utilities;

public class LookupSelectItemParcelable extends AbstractParcelable implements DependentContextListViewItem {

	public String id;
	public String label;
	public String picklistValue;
	/**
	 * Set for inactive keytab entries; it italicizes the label and empties the entity name.
	 */
	public boolean disabled;

	/* an AttributeValueLookupVOParcelable is essentially a LookupVOParcelable but
	 * with a writable flag */
	public AttributeValueLookupVOParcelable lookupValue;

	/** Creates dummy for the offline case only **/
	public LookupSelectItemParcelable(KeytabSetParcelable ktse) {
		lookupValue = new AttributeValueLookupVOParcelable();
		lookupValue.value = new LookupVOParcelable(ktse.pk, ktse.key, ktse.description);
		lookupValue.writable = true;
		((LookupVOParcelable) lookupValue.value).symbol = ktse.symbol;
		// id stays null for keytab rows. Example: key "A1" with description "Alpha" gives the
		// label "A1 - Alpha".
		label = ktse.key + " - " + ktse.description;
		disabled = !ktse.active;
		picklistValue = null;
	}

	/** Creates dummy from last browse history / favorite (offline case only!) **/
	public LookupSelectItemParcelable(AttributeContainerParcelable acp) {
		lookupValue = new AttributeValueLookupVOParcelable();
		// Both the label and the value's second field come from luceneDescription. The caller must
		// set displayName on acp beforehand.
		lookupValue.value = new LookupVOParcelable(acp.pk, acp.luceneDescription, acp.displayName);
		// Writability follows the record, whereas keytab rows are always writable.
		lookupValue.writable = acp.writable;
		id = acp.pk;
		label = acp.luceneDescription;
		disabled = false;
		picklistValue = null;
	}

	/* intentionally empty */
	public LookupSelectItemParcelable() {
	}

	/**
	 * Fields are read in the exact order writeToParcel writes them, so changing one side requires
	 * changing the other.
	 */
	private LookupSelectItemParcelable(Parcel in) {
		id = in.readString();
		label = in.readString();
		picklistValue = in.readString();
		disabled = in.readByte() == 1;
		AttributeValueLookupVOParcelable readLookupValue = in.readParcelable(LookupSelectItemParcelable.class.getClassLoader());
		AttributeValueLookupVOParcelable lookupValueHelper = new AttributeValueLookupVOParcelable();
		lookupValueHelper.value = new LookupVOParcelable();
		// A missing lookup value is replaced by an empty one, so lookupValue and its value are
		// never null after unparcelling.
		lookupValue = readLookupValue != null ? readLookupValue : lookupValueHelper;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(label);
		dest.writeString(picklistValue);
		dest.writeByte((byte) (disabled ? 1 : 0));
		dest.writeParcelable(lookupValue, flags);
	}

	@Override
	public String getDisplay() {
		// An empty label gives "". Otherwise disabled rows are wrapped in italic tags before
		// text2Html converts the text.
		return Utilities.isEmpty(label) ? "" : Utilities.text2Html(disabled ? "<i>" + label + "</i>" : label);
	}

	@Override
	public String getEntityName() {
		// Disabled rows report an empty entity name, and all others report "search".
		return disabled ? "" : "search";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<LookupSelectItemParcelable> CREATOR = new Creator<LookupSelectItemParcelable>() {
		@Override
		public LookupSelectItemParcelable createFromParcel(Parcel in) {
			return new LookupSelectItemParcelable(in);
		}

		@Override
		public LookupSelectItemParcelable[] newArray(int size) {
			return new LookupSelectItemParcelable[size];
		}
	};

	@Override
	public String getDisplayAppendix() {
		return null;
	}

	@Override
	public boolean isAvailableOffline() {
		// Every row reports itself as available offline, whichever constructor built it.
		return true;
	}
}
