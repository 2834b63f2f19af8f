/*
 * Immutable event that carries a description field, the viewer kind to open it in, and the
 * fragment tag, all set once in the constructor and read back through getters.
 */
package de.velnerex.crm.module.entity.field;

/**
 * Request to open a description field in the memo or the HTML viewer.
 */
public class DescriptionViewEvent {

    /**
     * MEMO and HTML are the only two viewer choices.
     */
    public enum Kind {
        MEMO,
        HTML
    }

    private final AbstractDescriptionView mField;
    private final Kind mKind;
    private final String mFragmentTag;

    public DescriptionViewEvent(AbstractDescriptionView field, Kind kind, String fragmentTag) {
        mField = field;
        mKind = kind;
        mFragmentTag = fragmentTag;
    }

    public AbstractDescriptionView getField() {
        return mField;
    }

    public Kind getKind() {
        return mKind;
    }

    public String getFragmentTag() {
        return mFragmentTag;
    }
}
