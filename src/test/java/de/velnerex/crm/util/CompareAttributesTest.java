/*
 * Checks CompareAttributes.areEqual at its edges: null and the empty string count as the same
 * missing value, and numbers are compared by value rather than by scale.
 */
package de.velnerex.crm.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

/** A field counts as changed from its base value only when CompareAttributes says so. */
public class CompareAttributesTest {

    @Test
    public void emptyAndMissingValuesAreEqualAndNumbersIgnoreScale() {
        assertTrue(CompareAttributes.areEqual(null, null));
        assertTrue(CompareAttributes.areEqual(null, ""));
        assertTrue(CompareAttributes.areEqual("", null));
        // Scale is ignored, so 1.50 and 1.5 are equal.
        assertTrue(CompareAttributes.areEqual(new BigDecimal("1.50"), new BigDecimal("1.5")));

        assertFalse(CompareAttributes.areEqual(null, "a"));
        // Strings are not trimmed, so a leading space makes them differ.
        assertFalse(CompareAttributes.areEqual("a", " a"));
        assertFalse(CompareAttributes.areEqual(new BigDecimal("1.5"), new BigDecimal("1.51")));
    }
}
