/*
 * Immutable event that bundles a board field with its display name, board ids and fragment tag,
 * all set in the constructor and exposed by getters.
 */
package de.velnerex.crm.module.entity.field;

import java.util.ArrayList;

/**
 * Request to open the entity board of a board field: its display name and board ids.
 */
public class EntityBoardEvent {

    private final FieldEntityBoardView mField;
    private final String mDisplayName;
    private final ArrayList<String> mBoardIds;
    private final String mFragmentTag;

    public EntityBoardEvent(FieldEntityBoardView field, String displayName, ArrayList<String> boardIds, String fragmentTag) {
        mField = field;
        mDisplayName = displayName;
        // The list is stored as passed, not copied, so later changes by the caller show through
        // getBoardIds.
        mBoardIds = boardIds;
        mFragmentTag = fragmentTag;
    }

    public FieldEntityBoardView getField() {
        return mField;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public ArrayList<String> getBoardIds() {
        return mBoardIds;
    }

    public String getFragmentTag() {
        return mFragmentTag;
    }
}
