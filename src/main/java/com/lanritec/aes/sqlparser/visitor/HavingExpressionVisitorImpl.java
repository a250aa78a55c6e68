/*
 * Collects HAVING conditions and columns for the outer HavingColumnsVisitor: each comparison-like
 * override first lets the adapter walk its operands, so column and subquery visits fire, and then
 * records the whole condition's text. The shared state is the outer visitor's having-expression
 * list, the collection given for columns, and the table list and alias map that decide how a
 * column is qualified. Combinations such as AND and OR are not overridden, so only their parts are
 * recorded, each on its own.
 */
package com.lanritec.aes.sqlparser.visitor;

import com.lanritec.aes.sqlparser.util.TableAccessor;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.sf.jsqlparser.expression.ExpressionVisitorAdapter;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExistsExpression;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SubSelect;

/**
 * Walks a HAVING clause. Each condition (comparison, LIKE, IN, BETWEEN, IS NULL, EXISTS) is
 * recorded as written in the outer visitor's having expressions, and each column in the clause
 * goes into the given collection, named as the other visitors name columns: an alias qualifier
 * is resolved through the alias map, an unqualified column belongs to the sole table of the FROM
 * item, and double quotes are dropped. A subquery goes back through the outer visitor as a
 * SELECT statement.
 */
class HavingExpressionVisitorImpl extends ExpressionVisitorAdapter {

    private final HavingColumnsVisitor havingColumnsVisitor;
    private final List<Table> tables;
    private final Map<String, Table> aliasMap;
    private final Collection<String> havingColumns;

    HavingExpressionVisitorImpl(HavingColumnsVisitor havingColumnsVisitor, List<Table> tables,
            Map<String, Table> aliasMap, Collection<String> havingColumns) {
        this.havingColumnsVisitor = havingColumnsVisitor;
        this.tables = tables;
        this.aliasMap = aliasMap;
        this.havingColumns = havingColumns;
    }

    @Override
    public void visit(Column column) {
        super.visit(column);
        String tableName = "";
        // When the column's table gives accessor data, its name is first tried as a key of the
        // alias map; if that finds no table, the qualifier's own name with schema is used.
        TableAccessor colAliasData = TableAccessor.accessor(column.getTable());
        if (colAliasData != null) {
            TableAccessor tableData = TableAccessor.accessor(aliasMap.get(colAliasData.getName()));
            tableName = tableData == null ? colAliasData.getNameWithSchema() : tableData.getNameWithSchema();
        }
        // With no qualifier and exactly one table, the column is given that table; with none or
        // several tables it stays as written. Example: a single FROM table emp with no schema and
        // a column sal give emp.sal.
        if (tableName.isEmpty() && tables.size() == 1) {
            tableName = TableAccessor.accessor(tables.get(0)).getNameWithSchema();
        }
        String columnName = tableName.isEmpty() ? column.getFullyQualifiedName() : tableName + "." + column.getColumnName();
        // Every double quote is removed, including any inside the name, so "Emp"."Sal" and Emp.Sal
        // give the same entry.
        havingColumns.add(columnName.replaceAll("\"", ""));
    }

    @Override
    public void visit(SubSelect subSelect) {
        // Overriding this without calling super keeps the adapter from walking the subquery with
        // this visitor; instead it is wrapped as a Select, WITH items included, and handed to the
        // outer visitor, which handles it like a statement of its own. A subquery without a body
        // is skipped.
        if (subSelect.getSelectBody() != null) {
            Select select = new Select();
            select.setSelectBody(subSelect.getSelectBody());
            select.setWithItemsList(subSelect.getWithItemsList());
            select.accept(havingColumnsVisitor);
        }
    }

    @Override
    public void visit(EqualsTo expr) {
        super.visit(expr);
        addExpression(expr);
    }

    @Override
    public void visit(NotEqualsTo expr) {
        super.visit(expr);
        addExpression(expr);
    }

    @Override
    public void visit(GreaterThan expr) {
        super.visit(expr);
        addExpression(expr);
    }

    @Override
    public void visit(GreaterThanEquals expr) {
        super.visit(expr);
        addExpression(expr);
    }

    @Override
    public void visit(MinorThan expr) {
        super.visit(expr);
        addExpression(expr);
    }

    @Override
    public void visit(MinorThanEquals expr) {
        super.visit(expr);
        addExpression(expr);
    }

    @Override
    public void visit(LikeExpression expr) {
        super.visit(expr);
        addExpression(expr);
    }

    @Override
    public void visit(InExpression expr) {
        // super.visit runs first, so a subquery inside IN is fully handled before this condition
        // is recorded; anything the subquery adds through the outer visitor comes before this
        // condition.
        super.visit(expr);
        addExpression(expr);
    }

    @Override
    public void visit(Between expr) {
        super.visit(expr);
        addExpression(expr);
    }

    @Override
    public void visit(IsNullExpression expr) {
        super.visit(expr);
        addExpression(expr);
    }

    @Override
    public void visit(ExistsExpression expr) {
        super.visit(expr);
        addExpression(expr);
    }

    private void addExpression(Object expr) {
        // The text is the condition as the parser prints it back, with the values it contains.
        havingColumnsVisitor.getHavingExpression().add(expr.toString());
    }
}
