/*
 * Walks the value lists of a write statement: plain, named and multi-row lists all reduce to
 * visiting each expression with a ValueVisitor, and every subquery, whether it stands for the
 * whole list or sits inside a value, is rebuilt as a Select and sent through the given statement
 * visitor. Column naming depends on the table list and alias map chosen by the constructor; the
 * collection receives the names.
 */
package com.lanritec.aes.sqlparser.visitor;

import com.lanritec.aes.sqlparser.util.TableAccessor;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitorAdapter;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.ItemsListVisitorAdapter;
import net.sf.jsqlparser.expression.operators.relational.MultiExpressionList;
import net.sf.jsqlparser.expression.operators.relational.NamedExpressionList;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.StatementVisitor;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SubSelect;

/**
 * Walks the VALUES list of an INSERT, REPLACE or UPSERT. Each subselect in it goes back through
 * the given statement visitor as a SELECT statement, so it is handled like any other query.
 * Columns the values refer to go into the given collection (none are kept when it is null),
 * named as the statement visitors name them: an alias qualifier is resolved through the alias
 * map, an unqualified column belongs to the sole table in scope, and double quotes are dropped.
 */
class ItemsListVisitorImpl extends ItemsListVisitorAdapter {

    private final StatementVisitor statementVisitor;
    private final List<Table> tables;
    private final Map<String, Table> aliasMap;
    private final Collection<String> columns;

    /**
     * With no tables and no aliases, a column keeps the qualifier it was written with, or none.
     */
    ItemsListVisitorImpl(StatementVisitor statementVisitor, Collection<String> columns) {
        this(statementVisitor, Collections.emptyList(), Collections.emptyMap(), columns);
    }

    /**
     * Aliases are resolved, but an unqualified column stays unqualified since no table is in
     * scope.
     */
    ItemsListVisitorImpl(StatementVisitor statementVisitor, Map<String, Table> aliasMap, Collection<String> columns) {
        this(statementVisitor, Collections.emptyList(), aliasMap, columns);
    }

    ItemsListVisitorImpl(StatementVisitor statementVisitor, List<Table> tables, Map<String, Table> aliasMap,
            Collection<String> columns) {
        this.statementVisitor = statementVisitor;
        this.tables = tables;
        this.aliasMap = aliasMap;
        this.columns = columns;
    }

    /**
     * Reached when the whole list is a subquery rather than rows of values.
     */
    @Override
    public void visit(SubSelect subSelect) {
        dispatch(subSelect);
    }

    @Override
    public void visit(ExpressionList expressionList) {
        visitExpressions(expressionList.getExpressions());
    }

    @Override
    public void visit(NamedExpressionList namedExpressionList) {
        visitExpressions(namedExpressionList.getExpressions());
    }

    @Override
    public void visit(MultiExpressionList multiExprList) {
        // Each row of a multi-row VALUES is visited as its own expression list, in order; a null
        // row list is skipped.
        if (multiExprList.getExprList() != null) {
            for (ExpressionList expressionList : multiExprList.getExprList()) {
                visit(expressionList);
            }
        }
    }

    private void visitExpressions(List<Expression> expressions) {
        if (expressions == null) {
            return;
        }
        // One ValueVisitor serves the whole list; it holds no state of its own, reading the outer
        // instance's fields.
        ValueVisitor valueVisitor = new ValueVisitor();
        for (Expression expression : expressions) {
            expression.accept(valueVisitor);
        }
    }

    private void dispatch(SubSelect subSelect) {
        if (subSelect.getSelectBody() == null) {
            return;
        }
        // The subquery is wrapped as a Select carrying its WITH items, so the statement visitor
        // sees a complete query.
        Select select = new Select();
        select.setSelectBody(subSelect.getSelectBody());
        select.setWithItemsList(subSelect.getWithItemsList());
        select.accept(statementVisitor);
    }

    /**
     * A non-static inner class, so it reaches the outer tables, alias map and columns, and shares
     * dispatch.
     */
    private class ValueVisitor extends ExpressionVisitorAdapter {

        @Override
        public void visit(SubSelect subSelect) {
            dispatch(subSelect);
        }

        @Override
        public void visit(Column column) {
            // A null collection turns off column collection only; subqueries are still dispatched.
            if (columns == null) {
                return;
            }
            String tableName = "";
            TableAccessor colAliasData = TableAccessor.accessor(column.getTable());
            if (colAliasData != null) {
                TableAccessor tableData = TableAccessor.accessor(aliasMap.get(colAliasData.getName()));
                tableName = tableData == null ? colAliasData.getNameWithSchema() : tableData.getNameWithSchema();
            }
            // Same qualifying rule as for HAVING: alias first, then the qualifier as written, then
            // the sole table. Example: with one table orders and a value "qty", the entry is
            // orders.qty once the quotes go.
            if (tableName.isEmpty() && tables.size() == 1) {
                tableName = TableAccessor.accessor(tables.get(0)).getNameWithSchema();
            }
            String columnName = tableName.isEmpty() ? column.getFullyQualifiedName() : tableName + "." + column.getColumnName();
            columns.add(columnName.replaceAll("\"", ""));
        }
    }
}
