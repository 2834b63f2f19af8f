/*
 * Holds the field-property changes a script produced, keyed first by ScriptPropertyType and then
 * by field key, together with the id of their script context. Across a Parcel the id travels as a
 * plain string and the nested map as one JSON string from the shared Jackson mapper, so writing
 * and reading must keep that two-string order. applyChanges hands each group of changes to its
 * enum constant.
 */
package de.velnerex.crm.module.bpm.script;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.type.TypeReference;

import de.velnerex.crm.module.search.parcelable.WorkSpaceTableModelParcelable;
import de.velnerex.crm.module.session.parcelable.AbstractParcelable;
import de.velnerex.crm.util.parcelable.ObjectMapperHelper;

import java.io.IOException;
import java.util.Map;

public class ScriptResultContainerParcelable extends AbstractParcelable {


    public String                                        scriptContextId;
    public Map<ScriptPropertyType, Map<String, Object>>  changesMap;


    public ScriptResultContainerParcelable() {
    }


    protected ScriptResultContainerParcelable(Parcel in) {
        this.scriptContextId = in.readString();
        try {
            // The TypeReference keeps the full generic type, so Jackson rebuilds the enum keys by
            // constant name and the inner maps as String to Object. If parsing fails, the
            // exception is printed and changesMap stays null.
            TypeReference<Map<ScriptPropertyType, Map<String, Object>>> typeRef = new TypeReference<Map<ScriptPropertyType, Map<String, Object>>>() {
            };
            this.changesMap = ObjectMapperHelper.INSTANCE.OBJECT_MAPPER
                                                                 .readValue(in.readString(), typeRef);
            System.err.println(changesMap);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.scriptContextId);
        // the parcel constructor reads the changes as a JSON string
        String changesJson = "null";
        try {
            changesJson = ObjectMapperHelper.INSTANCE.OBJECT_MAPPER.writeValueAsString(this.changesMap);
        } catch (IOException e) {
            e.printStackTrace();
        }
        dest.writeString(changesJson);
    }


    public static final Parcelable.Creator<ScriptResultContainerParcelable> CREATOR = new Parcelable.Creator<ScriptResultContainerParcelable>() {
        @Override
        public ScriptResultContainerParcelable createFromParcel(Parcel source) {
            return new ScriptResultContainerParcelable(source);
        }


        @Override
        public ScriptResultContainerParcelable[] newArray(int size) {
            return new ScriptResultContainerParcelable[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }


    @JsonIgnore
    public void applyChanges(Map<ScriptPropertyType, Map<String, Object>> changesMap,
            WorkSpaceTableModelParcelable workspace) {
        // Uses the argument rather than the field, and a null or empty map applies nothing.
        if (changesMap != null && !changesMap.isEmpty()) {
            for (Map.Entry<ScriptPropertyType, Map<String, Object>> entry : changesMap.entrySet()) {
                ScriptPropertyType type = entry.getKey();
                Map<String, Object> change = entry.getValue();
                type.applyChanges(change, workspace);
            }
        }


    }
}
