/*
 * Checks that FilterExpressionConverter parses filter logic into a boolean tree in which NOT binds
 * tighter than AND and AND tighter than OR, with operators accepted in either letter case, and
 * that it rejects unbalanced parentheses. Each label becomes a leaf whose text is the label, so
 * the tree's string shows exactly how the logic was grouped.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.converter.filterlogic;

import static org.junit.Assert.assertEquals;

import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.BooleanExpression;

import org.junit.Test;

public class FilterExpressionConverterTest {

    /** The condition of a filter, shown by its label. */
    private static BooleanExpression filter(String label) {
        // accept does nothing, because only the string form of the tree is compared.
        return new BooleanExpression() {
            @Override
            public void accept(BooleanExpressionVisitor visitor) {
            }

            @Override
            public String toString() {
                return label;
            }
        };
    }

    private static String criteria(String logic) {
        return FilterExpressionConverter.toBooleanExpression(logic, FilterExpressionConverterTest::filter).toString();
    }

    @Test
    public void notBindsTighterThanAndAndAndTighterThanOr() {
        assertEquals("or[A, and[B, not(C)]]", criteria("A or B AND NOT C"));
        assertEquals("and[or[A, B], C]", criteria("(A OR B) AND C"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unbalancedLogicIsRejected() {
        criteria("(A AND B");
    }
}
