/*
 * Maps each kind of script-driven field property to a way of applying a batch of changes to a
 * workspace table model. Each constant overrides applyChanges to walk the change map, cast every
 * value to Boolean and store it under its key through the PropertyType of the same name. The four
 * bodies differ only in which PropertyType they use.
 */
package de.velnerex.crm.module.bpm.script;

import de.velnerex.crm.core.cache.PropertyType;
import de.velnerex.crm.module.search.parcelable.WorkSpaceTableModelParcelable;

import java.util.Map;

public enum ScriptPropertyType {
    READONLY
            {
                @Override
                public void applyChanges(Map<String, Object> changes, WorkSpaceTableModelParcelable workspace) {
                    for (Map.Entry<String, Object> entry : changes.entrySet()) {
                        // A value that is not a Boolean throws ClassCastException here, which
                        // stops the loop with the earlier entries already applied.
                        PropertyType.READONLY.put(workspace, entry.getKey(), (Boolean) entry.getValue());
                    }
                }


            },
    REQUIRED
            {
                @Override
                public void applyChanges(Map<String, Object> changes, WorkSpaceTableModelParcelable workspace) {
                    for (Map.Entry<String, Object> entry : changes.entrySet()) {
                        PropertyType.REQUIRED.put(workspace, entry.getKey(), (Boolean) entry.getValue());
                    }
                }


            },
    VISIBLE
            {
                @Override
                public void applyChanges(Map<String, Object> changes, WorkSpaceTableModelParcelable workspace) {
                    for (Map.Entry<String, Object> entry : changes.entrySet()) {
                        PropertyType.VISIBLE.put(workspace, entry.getKey(), (Boolean) entry.getValue());
                    }
                }
            },
    VALIDATE
            {
                @Override
                public void applyChanges(Map<String, Object> changes, WorkSpaceTableModelParcelable workspace) {
                    for (Map.Entry<String, Object> entry : changes.entrySet()) {
                        PropertyType.VALIDATE.put(workspace, entry.getKey(), (Boolean) entry.getValue());
                    }
                }
            };

    /**
     * The default body does nothing and every constant overrides it, so a new constant without an
     * override would ignore its changes.
     */
    public void applyChanges(Map<String, Object> changes, WorkSpaceTableModelParcelable workspace) {

    }
}
