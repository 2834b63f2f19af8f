package de.velnerex.crm.module.entity.field;

/**
 * Why a field's value is set: typed or picked by the user, set by the app's own logic, or filled
 * in when the mask is first bound to an entry. Only user changes mark a field for validation and
 * reach the mask logic.
 */
public enum FieldChangeReason {
    USER_CHANGE,
    PROGRAMMATIC_CHANGE,
    INITIAL_CHANGE;

    public boolean isUserChange() {
        return this == USER_CHANGE;
    }
}
