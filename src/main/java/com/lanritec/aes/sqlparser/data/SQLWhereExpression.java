/*
 * Holds one parsed WHERE condition; the operator and text are fixed at construction, while columns
 * are added afterwards, one at a time, through addColumn.
 */
package com.lanritec.aes.sqlparser.data;

import java.util.ArrayList;
import java.util.List;

/**
 * One condition of a WHERE clause: its operator (for example "=", "LIKE", "IN"), the condition as
 * written, and the columns it refers to, in the order they were met.
 */
public class SQLWhereExpression {

    private final String operator;
    private final String expression;
    private final List<String> columns = new ArrayList<>();

    public SQLWhereExpression(String operator, String expression) {
        this.operator = operator;
        this.expression = expression;
    }

    public String getOperator() {
        return operator;
    }

    public String getExpression() {
        return expression;
    }

    /**
     * A column met twice in the condition is listed once.
     */
    public void addColumn(String column) {
        // Duplicates are judged by String equality, so a.x and A.x count as different columns.
        if (!columns.contains(column)) {
            columns.add(column);
        }
    }

    public List<String> getColumns() {
        // Returns the held list itself, so a caller that adds to it skips the duplicate check.
        return columns;
    }

    @Override
    public String toString() {
        return operator + ": " + expression;
    }
}
