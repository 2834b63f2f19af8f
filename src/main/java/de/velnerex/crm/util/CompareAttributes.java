package de.velnerex.crm.util;

import java.math.BigDecimal;

/**
 * Equality of attribute values as the mask sees it: null equals null and an empty string, and
 * BigDecimals equal when their numbers do, whatever their scale (1.0 equals 1.00).
 */
public class CompareAttributes {

    private CompareAttributes() {
    }

    public static boolean areEqual(Object first, Object second) {
        if (first == second) {
            return true;
        }
        if (first == null) {
            return "".equals(second);
        }
        if (second == null) {
            return "".equals(first);
        }
        if (first instanceof BigDecimal && second instanceof BigDecimal) {
            return ((BigDecimal) first).compareTo((BigDecimal) second) == 0;
        }
        return first.equals(second);
    }
}
