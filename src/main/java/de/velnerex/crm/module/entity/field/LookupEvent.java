package de.velnerex.crm.module.entity.field;

import de.velnerex.crm.module.lookup.parcelable.LookupResultContainerParcelable;

/**
 * A lookup step of a lookup field: open the lookup browser (LOOKUP, LOOKUP_ENTITY), open the
 * linked record (LOOKUP_LINKED_ENTITY), make the field editable for a new linked value
 * (RESOLVE_LINKED_ENTITY), validate the typed text (VALIDATION), or hand on the found values
 * (LOOKUP_RESULT).
 */
public class LookupEvent {

    public enum Kind {
        LOOKUP,
        LOOKUP_ENTITY,
        LOOKUP_LINKED_ENTITY,
        RESOLVE_LINKED_ENTITY,
        VALIDATION,
        LOOKUP_RESULT
    }

    private final String mFieldName;
    private final LookupResultContainerParcelable mLookupResult;
    private final Kind mKind;
    private final boolean mFieldFocusLost;
    private final String mFragmentTag;

    public LookupEvent(String fieldName, Kind kind, boolean fieldFocusLost, String fragmentTag) {
        this(fieldName, null, kind, fieldFocusLost, fragmentTag);
    }

    public LookupEvent(String fieldName, LookupResultContainerParcelable lookupResult, Kind kind, boolean fieldFocusLost, String fragmentTag) {
        mFieldName = fieldName;
        mLookupResult = lookupResult;
        mKind = kind;
        mFieldFocusLost = fieldFocusLost;
        mFragmentTag = fragmentTag;
    }

    public String getFieldName() {
        return mFieldName;
    }

    public LookupResultContainerParcelable getLookupResult() {
        return mLookupResult;
    }

    public Kind getKind() {
        return mKind;
    }

    public boolean isFieldFocusLost() {
        return mFieldFocusLost;
    }

    public String getFragmentTag() {
        return mFragmentTag;
    }
}
