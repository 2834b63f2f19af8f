/*
 * Comparison operators for mask rules; each check method supports a subset.
 */
package de.velnerex.crm.module.session.parcelable.mask.rules;

public enum Operator {
    EQUAL,
    GREATER_EQUAL,
    LESS_EQUAL,
    GREATER,
    LESS,
    CONTAINS,
    START_WITH,
    END_WITH,
    EMPTY
}
