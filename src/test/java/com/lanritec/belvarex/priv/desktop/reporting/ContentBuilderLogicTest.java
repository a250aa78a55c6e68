/*
 * Checks two static ContentBuilder helpers. One validates a logic expression of labels joined by
 * AND and OR with parentheses. The other compares the labels the expression uses with the
 * condition labels and returns either the given result string or one starting with NOTOK.
 */
package com.lanritec.belvarex.priv.desktop.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/**
 * The criteria logic of an Obj-Browse: its form, and its labels against the conditions' labels.
 */
public class ContentBuilderLogicTest {

    @Test
    public void logicForm() {
        // Operators match in any case, and a blank expression counts as valid.
        assertTrue(ContentBuilder.isValidLogicalExpression("(A and B) OR C"));
        assertTrue(ContentBuilder.isValidLogicalExpression(" "));
        // The failures are an unclosed parenthesis, a trailing operator, two labels with no
        // operator between them, and a parenthesis closed before it is opened.
        assertFalse(ContentBuilder.isValidLogicalExpression("(A AND B"));
        assertFalse(ContentBuilder.isValidLogicalExpression("A OR"));
        assertFalse(ContentBuilder.isValidLogicalExpression("A B"));
        assertFalse(ContentBuilder.isValidLogicalExpression("A ) OR ( B"));
    }

    @Test
    public void labelsMatchConditions() {
        ArrayList conditions = new ArrayList(Arrays.asList("A", "b", "C"));
        // The labels match when case is ignored, and the given "OK" is returned unchanged.
        assertEquals("OK", ContentBuilder.compareCriteriaLabels(conditions,
                new ArrayList(Arrays.asList("a", "B", "C")), "OK"));
        // D is not a condition label, so the result starts with NOTOK.
        assertTrue(ContentBuilder.compareCriteriaLabels(conditions,
                new ArrayList(Arrays.asList("A", "D")), "OK").startsWith("NOTOK"));
        // Condition C is never used, so a missing label fails as well as an unknown one.
        assertTrue(ContentBuilder.compareCriteriaLabels(conditions,
                new ArrayList(Arrays.asList("A", "B")), "OK").startsWith("NOTOK"));
    }
}
