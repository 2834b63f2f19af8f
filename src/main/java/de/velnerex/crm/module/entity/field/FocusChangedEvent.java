/*
 * Holds the name of the field whose focus changed and the tag of its fragment; both are set once
 * and only read afterwards.
 */
package de.velnerex.crm.module.entity.field;

public class FocusChangedEvent {
    private String mFieldName;
    private String mFragmentTag;


    public FocusChangedEvent(String fieldName, String fragmentTag) {
        mFieldName = fieldName;
        mFragmentTag = fragmentTag;
    }

    public String getFragmentTag() {
        return mFragmentTag;
    }

    public String getFieldName() {
        return mFieldName;
    }
}
