/*
 * Holds the mask rules for an entity screen in three maps: named global conditions, field rules
 * grouped by property type, and column rules. Android can move it between components as a
 * Parcelable. validate() runs the global conditions first and stores each result by name in a
 * shared map. It then passes that map to every field rule and column rule. It returns one entry
 * per field name with a boolean for each property type evaluated. writeToParcel and the parcel
 * constructor must keep the same order: global, field, then column. Each part is a presence byte
 * followed by its payload.
 */
package de.velnerex.crm.module.session.parcelable.mask.rules;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.core.type.TypeReference;

import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.util.parcelable.MapParcelable;
import de.velnerex.crm.util.parcelable.ObjectMapperHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public class AppMaskRulesParcelable implements Parcelable {
	/**
	 * Android calls this factory to rebuild instances written by writeToParcel.
	 */
	public static final Parcelable.Creator<AppMaskRulesParcelable> CREATOR = new Parcelable.Creator<AppMaskRulesParcelable>() {
		@Override
		public AppMaskRulesParcelable createFromParcel(Parcel in) {
			return new AppMaskRulesParcelable(in);
		}
		
		@Override
		public AppMaskRulesParcelable[] newArray(int size) {
			return new AppMaskRulesParcelable[size];
		}
	};
	
	/**
	 * Condition name to rule. Each result is stored under the same name in the map passed to later
	 * rules.
	 */
	public Map<String, AppMaskRuleContainerParcelable> 											globalConditions = null;
	/**
	 * Outer key is the property a rule decides; inner key is the field name. Parcelled as JSON
	 * rather than through MapParcelable.
	 */
	public Map<AppPropertyType, Map<String, AppMaskRuleContainerParcelable>> fieldRules = null;
	/**
	 * Field name to rule. Results are always reported under VISIBLE.
	 */
	public Map<String, AppMaskRuleContainerParcelable> 											columnRules = null;
	
	public enum AppPropertyType {VISIBLE, READONLY, REQUIRED, VALIDATE}
	
	public AppMaskRulesParcelable() {
	}
	
	/**
	 * Reads exactly what writeToParcel wrote. A byte of 1 means the payload follows; any other
	 * value leaves that map null.
	 */
	private AppMaskRulesParcelable(Parcel in) {
		if (in.readByte() == 1) {
			globalConditions = ((MapParcelable<String, AppMaskRuleContainerParcelable>) in.readParcelable(AppMaskRulesParcelable.class.getClassLoader())).getDataMap();
		}
		
		try	{
			// The anonymous subclass keeps the full generic type at runtime. Jackson can then
			// build enum keys and AppMaskRuleContainerParcelable values instead of plain maps.
			TypeReference<Map<AppPropertyType, Map<String, AppMaskRuleContainerParcelable>>> type = new TypeReference<Map<AppPropertyType, Map<String, AppMaskRuleContainerParcelable>>>(){};
			
			fieldRules = in.readByte() == 1 ? ObjectMapperHelper.INSTANCE.OBJECT_MAPPER.readValue(in.readString(), type) : null;
			
			System.err.println(fieldRules);
		}
		catch(IOException e) {
			e.printStackTrace();
		}
		
		if (in.readByte() == 1) {
			columnRules 		= ((MapParcelable<String, AppMaskRuleContainerParcelable>) in.readParcelable(AppMaskRulesParcelable.class.getClassLoader())).getDataMap();
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Presence byte: 1 when the map exists, 0 otherwise.
		dest.writeByte((byte) (globalConditions != null ? 1 : 0));
		if (globalConditions != null) {
			dest.writeParcelable(new MapParcelable<String, AppMaskRuleContainerParcelable>(this.globalConditions), flags);
		}
		
		// Field rules are written as a flag followed by their JSON form, as the parcel constructor expects
		String fieldRulesJson = null;
		if (fieldRules != null) {
			try {
				fieldRulesJson = ObjectMapperHelper.INSTANCE.OBJECT_MAPPER.writeValueAsString(fieldRules);
			}
			catch(IOException e) {
				// If serialization fails, fieldRulesJson stays null. A 0 flag is then written with
				// no string, so the reader gets null field rules and stays aligned.
				e.printStackTrace();
			}
		}
		dest.writeByte((byte) (fieldRulesJson != null ? 1 : 0));
		if (fieldRulesJson != null) {
			dest.writeString(fieldRulesJson);
		}
		dest.writeByte((byte) (columnRules == null ? 0 : 1));
		if (columnRules != null) {
			dest.writeParcelable(new MapParcelable<String, AppMaskRuleContainerParcelable>(this.columnRules), flags);
		}
	}
	
	/**
	 * Validates all rules that this object contains
	 * 
	 * @param context - the context passed on to the rules
	 * @param data - the attribute values to validate against
	 * @param entityId - Id of the entity
	 * @return the validation results per field name and property type
	 */
	public Map<String, Map<AppPropertyType, Boolean>> validate(Context context, AttributeContainerParcelable data, String entityId) {
		// Field name to (property type to rule result).
		Map<String, Map<AppPropertyType, Boolean>>	result = new HashMap<String, Map<AppPropertyType, Boolean>>();
		Map<String, Boolean>												globalMap = new HashMap<String, Boolean>();
		Map<AppPropertyType, Map<String, AppMaskRuleContainerParcelable>> properties;
		
		/**
		 * Validate the global conditions
		 */
		if (globalConditions != null) {
			for (Entry<String, AppMaskRuleContainerParcelable> g : globalConditions.entrySet()) {
				// globalMap is passed in while it is being filled. A condition therefore sees only
				// results from conditions earlier in this map's iteration order.
				globalMap.put(g.getKey(), g.getValue().validate(context, data, null, globalMap, null, entityId));
			}
		}
		
		
		/**
		 * Validate field rules
		 */
		if (this.fieldRules != null) {
			properties = this.fieldRules;
			
			for (Entry<AppPropertyType, Map<String, AppMaskRuleContainerParcelable>> p : properties.entrySet()) {
				// Each property type adds or merges one result per field name into result.
				validateRulesList(context, data, globalMap, p.getKey(), p.getValue(), result, entityId);
			}
		}
		
		
		/**
		 * Validate column rules
		 */
		if (this.columnRules != null) {
			// Column rules run last. For a field that already has a VISIBLE result from a field
			// rule, the earlier value is kept.
			validateRulesList(context, data, globalMap, AppPropertyType.VISIBLE, columnRules, result, entityId);
		}
		
		return result;
	}
	
	/**
	 * Merges one property's results into result. For each field it evaluates the rule, then copies
	 * the field's earlier entries on top.
	 */
	private void validateRulesList (Context context, AttributeContainerParcelable data, Map<String, Boolean> globalMap, AppPropertyType property, Map<String, AppMaskRuleContainerParcelable> fields, Map<String, Map<AppPropertyType, Boolean>> result, String entityId) {
		Map<AppPropertyType, Boolean> fInfo;
		String													fieldName;
		
		for (Entry<String, AppMaskRuleContainerParcelable> f : fields.entrySet()) {
			fInfo 			= new HashMap<AppPropertyType, Boolean>();
			fieldName 	= f.getKey();
			
			fInfo.put(property, f.getValue().validate(context, data, property, globalMap, fieldName, entityId));
			
			if (result.containsKey(fieldName)) {
				// putAll runs after the new put, so an existing entry for the same property
				// overrides the new one. Example: result holds {VISIBLE=true} for "city" and the
				// new rule gives false; the final map keeps VISIBLE=true.
				fInfo.putAll(result.get(fieldName));
			}
			
			result.put(fieldName, fInfo);
		}
	}
}
