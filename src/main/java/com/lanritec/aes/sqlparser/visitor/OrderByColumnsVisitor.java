/*
 * Walks a parsed SQL statement with JSQLParser visitors and gathers into one string set the
 * columns that its ORDER BY clauses refer to, each written as table.column with double quotes
 * removed. The statement-level visit methods route selects, subqueries, joins and WHERE-like
 * expressions into inner visitors. SelectVisitorImpl handles each plain select: it builds an
 * alias-to-table map and records the resolved column of each select item in the shared
 * selectColumns list, so that a positional ORDER BY such as ORDER BY 2 can be mapped back to a
 * column. OrderByExpressionVisitorImpl adds the ORDER BY columns to the result, which callers read
 * through getOrderByColumns after calling accept with this visitor.
 */
package com.lanritec.aes.sqlparser.visitor;

import com.lanritec.aes.sqlparser.util.TableAccessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.sf.jsqlparser.expression.AnalyticExpression;
import net.sf.jsqlparser.expression.AnyComparisonExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitorAdapter;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Block;
import net.sf.jsqlparser.statement.ExplainStatement;
import net.sf.jsqlparser.statement.StatementVisitorAdapter;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import net.sf.jsqlparser.statement.create.view.AlterView;
import net.sf.jsqlparser.statement.create.view.CreateView;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.execute.Execute;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.merge.Merge;
import net.sf.jsqlparser.statement.merge.MergeUpdate;
import net.sf.jsqlparser.statement.replace.Replace;
import net.sf.jsqlparser.statement.select.FromItemVisitorAdapter;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.LateralSubSelect;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.ParenthesisFromItem;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SelectItemVisitorAdapter;
import net.sf.jsqlparser.statement.select.SelectVisitorAdapter;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.SubJoin;
import net.sf.jsqlparser.statement.select.SubSelect;
import net.sf.jsqlparser.statement.select.WithItem;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.upsert.Upsert;
import net.sf.jsqlparser.statement.values.ValuesStatement;

/**
 * Uses the statement and select visitor infrastructure in JSQLParser to collect the columns used in the ORDER BY
 * clauses of a SQL statement.
 *
 */
public class OrderByColumnsVisitor extends StatementVisitorAdapter {

    /**
     * Every inner visitor created here gets this same set by reference, so columns added anywhere
     * in the walk land in it. Because it is a set, a column ordered by in several places appears
     * only once.
     */
    private final Set<String> orderByColumns = new HashSet<>();
    /**
     * Scratch list shared across nesting levels. While a select item is visited, it gathers that
     * item's resolved columns; while ORDER BY is visited, it holds one entry per select item. Each
     * plain select saves its contents before its own work and restores them afterwards.
     */
    private final List<String> selectColumns = new ArrayList<>();

    @Override
    public void visit(CreateTable createTable) {
        super.visit(createTable);
        // Only CREATE TABLE ... AS SELECT carries a query that can hold an ORDER BY.
        if (createTable.getSelect() != null) {
            createTable.getSelect().accept(this);
        }
    }

    @Override
    public void visit(CreateView createView) {
        if (createView.getSelect() != null) {
            createView.getSelect().accept(this);
        }
    }

    @Override
    public void visit(Delete delete) {
        super.visit(delete);
        // The ORDER BY of a DELETE resolves aliases against the target table only and is given no
        // table list. With target emp aliased d, ORDER BY d.id adds emp.id, while an unqualified
        // ORDER BY id is kept as id.
        if (delete.getOrderByElements() != null) {
            for (OrderByElement orderBy : delete.getOrderByElements()) {
                orderBy.getExpression().accept(
                        new OrderByExpressionVisitorImpl(tablesToAliasMap(delete.getTable()), orderByColumns));
            }
        }
        if (delete.getJoins() != null) {
            for (Join join : delete.getJoins()) {
                // Joined items are searched only for subqueries that carry their own ORDER BY; a
                // plain joined table adds nothing, because FromItemVisitorImpl does not override
                // visit(Table).
                join.getRightItem().accept(new FromItemVisitorImpl(tablesToAliasMap(delete.getTable()), orderByColumns));
            }
        }
        if (delete.getWhere() != null) {
            // The WHERE clause contributes only through subqueries inside it, which
            // ExpressionVisitorImpl passes to a fresh SelectVisitorImpl.
            delete.getWhere().accept(new ExpressionVisitorImpl());
        }
    }

    @Override
    public void visit(Insert insert) {
        super.visit(insert);
        if (insert.getSelect() != null) {
            insert.getSelect().accept(this);
        }
        if (insert.getItemsList() != null) {
            // The VALUES list or subquery of the INSERT goes to ItemsListVisitorImpl, together
            // with this visitor, the single target table and that table's alias map.
            insert.getItemsList().accept(new ItemsListVisitorImpl(this,
                    Collections.singletonList(insert.getTable()), tablesToAliasMap(insert.getTable()),
                    orderByColumns));
        }
    }

    @Override
    public void visit(Select select) {
        super.visit(select);
        // Each WITH body is visited with an empty alias map and separately from the main body, so
        // the aliases of one common table expression are not seen in another.
        if (select.getWithItemsList() != null) {
            for (WithItem withItem : select.getWithItemsList()) {
                withItem.getSelectBody().accept(new SelectVisitorImpl(orderByColumns));
            }
        }
        select.getSelectBody().accept(new SelectVisitorImpl(orderByColumns));
    }

    @Override
    public void visit(Update update) {
        // A single expression visitor serves the WHERE, SET expressions and join conditions of the
        // UPDATE.
        ExpressionVisitorImpl expressionVisitor = new ExpressionVisitorImpl();
        super.visit(update);
        if (update.getSelect() != null) {
            update.getSelect().accept(this);
        }
        if (update.getWhere() != null) {
            update.getWhere().accept(expressionVisitor);
        }
        if (update.getExpressions() != null) {
            for (Expression expression : update.getExpressions()) {
                expression.accept(expressionVisitor);
            }
        }
        // This ORDER BY is resolved the same way as in DELETE, against the aliases of the target
        // table only.
        if (update.getOrderByElements() != null) {
            for (OrderByElement orderBy : update.getOrderByElements()) {
                orderBy.getExpression().accept(
                        new OrderByExpressionVisitorImpl(tablesToAliasMap(update.getTable()), orderByColumns));
            }
        }
        if (update.getStartJoins() != null) {
            for (Join join : update.getStartJoins()) {
                join.getRightItem().accept(new TableCollectingVisitor());
                // Only the ON condition of a start join can add columns, and only through
                // subqueries inside it.
                if (join.getOnExpression() != null) {
                    join.getOnExpression().accept(expressionVisitor);
                }
            }
        }
        if (update.getJoins() != null) {
            for (Join join : update.getJoins()) {
                join.getRightItem().accept(new TableCollectingVisitor());
                // For a join without ON, the WHERE clause of the UPDATE is visited again; repeated
                // visits cannot duplicate entries, because the result is a set.
                if (join.getOnExpression() == null && update.getWhere() != null) {
                    update.getWhere().accept(expressionVisitor);
                } else if (join.getOnExpression() != null) {
                    join.getOnExpression().accept(expressionVisitor);
                }
            }
        }
    }

    @Override
    public void visit(Replace replace) {
        // REPLACE has no ORDER BY of its own, so only subqueries in its expressions and items list
        // are searched.
        if (replace.getExpressions() != null) {
            for (Expression expression : replace.getExpressions()) {
                expression.accept(new ExpressionVisitorImpl());
            }
        }
        if (replace.getItemsList() != null) {
            replace.getItemsList().accept(new ItemsListVisitorImpl(this,
                    Collections.singletonList(replace.getTable()), tablesToAliasMap(replace.getTable()),
                    orderByColumns));
        }
    }

    @Override
    public void visit(Execute execute) {
        if (execute.getExprList() != null) {
            // Arguments of EXECUTE are searched for subqueries.
            for (Expression expression : execute.getExprList().getExpressions()) {
                expression.accept(new ExpressionVisitorImpl());
            }
        }
    }

    @Override
    public void visit(Upsert upsert) {
        super.visit(upsert);
        // The source SELECT of an UPSERT is dispatched back through this visitor, just like a
        // top-level SELECT.
        if (upsert.getSelect() != null) {
            upsert.getSelect().accept(this);
        }
        if (upsert.getDuplicateUpdateExpressionList() != null) {
            for (Expression expression : upsert.getDuplicateUpdateExpressionList()) {
                expression.accept(new ExpressionVisitorImpl());
            }
        }
        if (upsert.getItemsList() != null) {
            upsert.getItemsList().accept(new ItemsListVisitorImpl(this,
                    Collections.singletonList(upsert.getTable()), tablesToAliasMap(upsert.getTable()),
                    orderByColumns));
        }
    }

    @Override
    public void visit(ExplainStatement explainStatement) {
        if (explainStatement.getStatement() != null) {
            // The explained statement is dispatched back through this visitor, so it is handled
            // exactly as if it stood alone.
            explainStatement.getStatement().accept(this);
        }
    }

    @Override
    public void visit(Block block) {
        if (block.getStatements() != null) {
            // Each statement of the block is dispatched to the matching visit method of this
            // visitor.
            block.getStatements().accept(this);
        }
    }

    @Override
    public void visit(AlterView alterView) {
        if (alterView.getSelectBody() != null) {
            // The new query of ALTER VIEW starts without outer aliases.
            alterView.getSelectBody().accept(new SelectVisitorImpl(orderByColumns));
        }
    }

    @Override
    public void visit(Merge merge) {
        ExpressionVisitorImpl expressionVisitor = new ExpressionVisitorImpl();

        if (merge.getUsingSelect() != null) {
            // The USING subquery is searched with the alias of the merge target available, so it
            // can resolve that alias.
            merge.getUsingSelect().accept(new FromItemVisitorImpl(tablesToAliasMap(merge.getTable()), orderByColumns));
        }
        if (merge.getMergeInsert() != null) {
            for (Expression expression : merge.getMergeInsert().getValues()) {
                expression.accept(expressionVisitor);
            }
        }
        MergeUpdate mergeUpdate = merge.getMergeUpdate();
        if (mergeUpdate != null) {
            if (mergeUpdate.getDeleteWhereCondition() != null) {
                mergeUpdate.getDeleteWhereCondition().accept(expressionVisitor);
            }
            if (mergeUpdate.getWhereCondition() != null) {
                mergeUpdate.getWhereCondition().accept(expressionVisitor);
            }
            // The value list is iterated without a null check, so every merge update is expected
            // to carry one.
            for (Expression expression : mergeUpdate.getValues()) {
                expression.accept(expressionVisitor);
            }
        }
    }

    @Override
    public void visit(ValuesStatement valuesStatement) {
        // A standalone VALUES statement contributes only through subqueries inside its
        // expressions.
        if (valuesStatement.getExpressions() != null) {
            for (Expression expression : valuesStatement.getExpressions()) {
                expression.accept(new ExpressionVisitorImpl());
            }
        }
    }

    /**
     * Builds the alias map of one plain select from its FROM item and the right items of its
     * joins. TableCollectingVisitor keeps only plain tables, so the alias of a derived table never
     * enters the map.
     */
    private Map<String, Table> collectTables(PlainSelect plainSelect) {
        TableCollectingVisitor tableCollectingVisitor = new TableCollectingVisitor();
        if (plainSelect.getFromItem() != null) {
            plainSelect.getFromItem().accept(tableCollectingVisitor);
        }
        for (Join join : Optional.ofNullable(plainSelect.getJoins()).orElse(Collections.emptyList())) {
            join.getRightItem().accept(tableCollectingVisitor);
        }

        return tablesToAliasMap(tableCollectingVisitor.getTables());
    }

    /**
     * Wraps a single table, such as a DELETE or UPDATE target, so it goes through the same
     * filtering as a table list.
     */
    private Map<String, Table> tablesToAliasMap(Table table) {
        return tablesToAliasMap(Collections.singletonList(table));
    }

    /**
     * Maps alias name to table for each table that has both a non-empty name and a non-empty
     * alias, as TableAccessor judges them, and leaves tables without an alias out. When two tables
     * share an alias, the first one is kept. For example, FROM emp e JOIN dept d yields {e=emp,
     * d=dept}.
     */
    private Map<String, Table> tablesToAliasMap(List<Table> tables) {
        Predicate<Table> nonEmptyNameAndAlias = table -> {
            TableAccessor ta = TableAccessor.accessor(table);
            return !ta.isEmptyName() && !ta.isEmptyAlias();
        };

        return tables.stream().filter(nonEmptyNameAndAlias).collect(
                Collectors.toMap(t -> t.getAlias().getName(), t -> t, (existingVal, newVal) -> existingVal));
    }

    /**
     * Returns the field itself rather than a copy, so further visits through this instance keep
     * adding to the set the caller holds.
     */
    public Set<String> getOrderByColumns() {
        return orderByColumns;
    }

    /**
     * Inner class to aggregate the Tables encountered in an expression into a list.
     *
     */
    private class TableCollectingVisitor extends FromItemVisitorAdapter {
        /**
         * Collects only the Table nodes it is handed directly; subqueries and subjoins are not
         * descended into, because only visit(Table) is overridden.
         */
        private final ArrayList<Table> tables = new ArrayList<>();

        @Override
        public void visit(Table table) {
            tables.add(table);
        }

        private List<Table> getTables() {
            return tables;
        }
    }

    /**
     * Inner class to visit and process components of a SelectBody.
     *
     */
    private class SelectVisitorImpl extends SelectVisitorAdapter {
        /**
         * Aliases visible from enclosing queries. Each plain select copies this map before adding
         * its own aliases, so the map itself is never changed here.
         */
        private final Map<String, Table> aliasMap;
        private final Collection<String> orderByColumns;

        /**
         * Used where a query is reached without an enclosing select scope, so no outer aliases
         * apply.
         */
        SelectVisitorImpl(Collection<String> orderByColumns) {
            this(new HashMap<>(), orderByColumns);
        }

        SelectVisitorImpl(Map<String, Table> aliasMap, Collection<String> orderByColumns) {
            this.aliasMap = aliasMap;
            this.orderByColumns = orderByColumns;
        }

        @Override
        public void visit(PlainSelect plainSelect) {
            super.visit(plainSelect);
            // When this select is a scalar subquery inside an outer select item, this saved copy
            // lets the outer item get back the columns it had already collected.
            List<String> outerSelectColumns = new ArrayList<>(selectColumns);
            // The caller's aliases are collected first, then the aliases declared in this select
            // are laid over them. On a clash the local alias replaces the outer one.
            Map<String, Table> mergedAliasMap = new HashMap<>(aliasMap);
            mergedAliasMap.putAll(collectTables(plainSelect));
            List<Table> tables = Collections.emptyList();
            if (plainSelect.getFromItem() != null) {
                // The FROM item is walked twice: once for subqueries carrying their own ORDER BY,
                // and once to get the plain table it names. tables stays empty when FROM is a
                // subquery, and joined tables are never added. So with a single FROM table, any
                // unqualified column falls back to that table, even when joins exist.
                plainSelect.getFromItem().accept(new FromItemVisitorImpl(mergedAliasMap, orderByColumns));
                TableCollectingVisitor fromItemVisitor = new TableCollectingVisitor();
                plainSelect.getFromItem().accept(fromItemVisitor);
                tables = fromItemVisitor.getTables();
            }
            // Select items are visited before ORDER BY so that a positional ORDER BY reads the one
            // entry per select item collected here.
            List<String> itemColumns = new ArrayList<>();
            for (SelectItem selectItem : plainSelect.getSelectItems()) {
                // Each item starts from an empty list. An item that resolves to exactly one column
                // is recorded; any other item is recorded as null, so that positions stay aligned.
                // SELECT e.name, e.a + e.b FROM emp e gives [emp.name, null], and SELECT * gives
                // [null], because only expression items are visited.
                selectColumns.clear();
                selectItem.accept(new SelectItemVisitorImpl(tables, mergedAliasMap, orderByColumns));
                itemColumns.add(selectColumns.size() == 1 ? selectColumns.get(0) : null);
            }
            if (plainSelect.getJoins() != null) {
                for (Join join : plainSelect.getJoins()) {
                    join.getRightItem().accept(new FromItemVisitorImpl(mergedAliasMap, orderByColumns));
                }
            }
            if (plainSelect.getWhere() != null) {
                plainSelect.getWhere().accept(new ExpressionVisitorImpl());
            }
            if (plainSelect.getHaving() != null) {
                plainSelect.getHaving().accept(new ExpressionVisitorImpl());
            }
            if (plainSelect.getOracleHierarchical() != null) {
                plainSelect.getOracleHierarchical().accept(new ExpressionVisitorImpl());
            }
            if (plainSelect.getOrderByElements() != null) {
                selectColumns.clear();
                // The item columns become the lookup list for positional entries. In the example
                // above, ORDER BY 1 adds emp.name, while ORDER BY 2 adds nothing.
                selectColumns.addAll(itemColumns);
                for (OrderByElement orderBy : plainSelect.getOrderByElements()) {
                    if (orderBy.getExpression() != null) {
                        orderBy.getExpression().accept(
                                new OrderByExpressionVisitorImpl(tables, mergedAliasMap, orderByColumns));
                    }
                }
            }
            // Restores the caller's list, so that an enclosing select item or ORDER BY sees its
            // own entries again.
            selectColumns.clear();
            selectColumns.addAll(outerSelectColumns);
        }

        @Override
        public void visit(SetOperationList setOpList) {
            super.visit(setOpList);
            // Every branch of a UNION or other set operation is visited with the same outer alias
            // map, and each branch collects its own local aliases.
            for (SelectBody selectBody : setOpList.getSelects()) {
                selectBody.accept(this);
            }
        }

        @Override
        public void visit(WithItem withItem) {
            super.visit(withItem);
            // The body of a WITH item reached here keeps the alias map of this visitor.
            withItem.getSelectBody().accept(this);
        }

        @Override
        public void visit(ValuesStatement valuesStatement) {
            // A VALUES body contributes only through subqueries inside its expressions.
            if (valuesStatement.getExpressions() != null) {
                for (Expression expression : valuesStatement.getExpressions()) {
                    expression.accept(new ExpressionVisitorImpl());
                }
            }
        }
    }

    /**
     * Inner class to visit and process components of a SelectItem.
     *
     */
    private class SelectItemVisitorImpl extends SelectItemVisitorAdapter {
        private final Map<String, Table> aliasMap;
        private final Collection<String> orderByColumns;
        /**
         * The FROM-item tables of the owning select, consulted only when a column has no qualifier
         * that resolves to a name.
         */
        private final List<Table> tables;

        SelectItemVisitorImpl(List<Table> tables, Map<String, Table> aliasMap, Collection<String> orderByColumns) {
            this.tables = tables;
            this.aliasMap = aliasMap;
            this.orderByColumns = orderByColumns;
        }

        @Override
        public void visit(SelectExpressionItem item) {
            super.visit(item);

            /**
             * Inner class to visit and process components of an Expression in a SelectItem.
             *
             */
            ExpressionVisitorAdapter expressionVisitorAdapter = new ExpressionVisitorAdapter() {
                // Nothing inside an analytic expression is visited, so its columns neither count
                // toward the item nor change its single-column status.
                @Override
                public void visit(AnalyticExpression expr) {
                    // Analytic expressions are not visited.
                }

                @Override
                public void visit(Column column) {
                    super.visit(column);
                    String tableName = "";
                    // The qualifier of the column is first looked up as an alias; when that yields
                    // nothing, the qualifier itself names the table. With aliasMap {e=emp}, e.name
                    // becomes emp.name, while x.name with no alias x keeps x as its table.
                    TableAccessor colAliasData = TableAccessor.accessor(column.getTable());
                    if (colAliasData != null) {
                        TableAccessor tableData = TableAccessor.accessor(aliasMap.get(colAliasData.getName()));
                        tableName = tableData == null ? colAliasData.getNameWithSchema() : tableData.getNameWithSchema();
                    }
                    // An unqualified column in a select whose FROM holds exactly one table is
                    // credited to that table, so SELECT name FROM emp records emp.name.
                    if (tableName.isEmpty() && tables.size() == 1) {
                        tableName = TableAccessor.accessor(tables.get(0)).getNameWithSchema();
                    }
                    String columnName = tableName.isEmpty() ? column.getFullyQualifiedName()
                            : tableName + "." + column.getColumnName();
                    // Double quotes are stripped, so the quoted and unquoted spellings of an
                    // identifier produce the same string.
                    columnName = columnName.replaceAll("\"", "");
                    selectColumns.add(columnName);
                }
            };
            // Scalar subqueries in a select item receive this select's alias map, so a correlated
            // reference such as e.id inside them resolves to the outer table.
            expressionVisitorAdapter.setSelectVisitor(new SelectVisitorImpl(aliasMap, orderByColumns));

            if (item.getExpression() != null) {
                item.getExpression().accept(expressionVisitorAdapter);
            }
        }
    }

    /**
     * Inner class to visit and process components of a FromItem.
     *
     */
    private class FromItemVisitorImpl extends FromItemVisitorAdapter {
        /**
         * The alias map of the enclosing select, passed on to every subquery found within this
         * FROM item.
         */
        private final Map<String, Table> aliasMap;
        private final Collection<String> orderByColumns;

        FromItemVisitorImpl(Map<String, Table> aliasMap, Collection<String> orderByColumns) {
            this.aliasMap = aliasMap;
            this.orderByColumns = orderByColumns;
        }

        @Override
        public void visit(SubSelect subSelect) {
            super.visit(subSelect);
            // WITH items attached to the subquery are walked as well, with the same alias map.
            subSelect.getSelectBody().accept(new SelectVisitorImpl(aliasMap, orderByColumns));
            if (subSelect.getWithItemsList() != null) {
                for (WithItem withItem : subSelect.getWithItemsList()) {
                    withItem.accept(new SelectVisitorImpl(aliasMap, orderByColumns));
                }
            }
        }

        @Override
        public void visit(SubJoin subJoin) {
            super.visit(subJoin);
            // Optional.of never holds null here; map drops a missing left item or join list, so a
            // partial subjoin is walked as far as its parts exist.
            Optional.of(subJoin).map(SubJoin::getLeft).ifPresent(left -> left.accept(this));
            Optional.of(subJoin).map(SubJoin::getJoinList).ifPresent(joinList ->
                joinList.forEach(join -> Optional.of(join).map(Join::getRightItem).ifPresent(rightItem -> rightItem.accept(this)))
            );
        }

        @Override
        public void visit(LateralSubSelect lateralSubSelect) {
            if (lateralSubSelect.getSubSelect() != null) {
                // The body of a lateral subquery is searched with the enclosing aliases, so its
                // references to earlier FROM items can resolve.
                lateralSubSelect.getSubSelect().getSelectBody().accept(new SelectVisitorImpl(aliasMap, orderByColumns));
            }

        }

        @Override
        public void visit(ParenthesisFromItem parenthesisFromItem) {
            if (parenthesisFromItem.getFromItem() != null) {
                // A parenthesized FROM item is unwrapped and handled like its inner item.
                parenthesisFromItem.getFromItem().accept(this);
            }

        }
    }

    /**
     * Inner class to visit and process an Expression.
     *
     */
    private class ExpressionVisitorImpl extends ExpressionVisitorAdapter {
        ExpressionVisitorImpl() {
            // Subqueries reached through this visitor get a select visitor with no outer aliases,
            // so qualifiers inside them that are not local aliases are kept as written.
            setSelectVisitor(new SelectVisitorImpl(orderByColumns));
        }

        @Override
        public void visit(AnyComparisonExpression expr) {
            super.visit(expr);
            // ANY, ALL and SOME comparisons are followed into their subquery, which is then
            // searched with no outer aliases.
            if (expr.getSubSelect() != null && expr.getSubSelect().getSelectBody() != null) {
                expr.getSubSelect().getSelectBody().accept(new SelectVisitorImpl(orderByColumns));
            }
        }
    }

    /**
     * Inner class to visit and process Expressions in an OrderByClause.
     *
     */
    private class OrderByExpressionVisitorImpl extends ExpressionVisitorAdapter {
        /**
         * Tables of the owning select's FROM item. The list is empty for DELETE and UPDATE, so
         * there an unqualified column is never credited to a table.
         */
        private final List<Table> tables;
        private final Map<String, Table> aliasMap;
        private final Collection<String> orderByColumns;

        OrderByExpressionVisitorImpl(Map<String, Table> aliasMap, Collection<String> orderByColumns) {
            this(Collections.emptyList(), aliasMap, orderByColumns);
        }

        OrderByExpressionVisitorImpl(List<Table> tables, Map<String, Table> aliasMap,
                Collection<String> orderByColumns) {
            // Subqueries inside an ORDER BY expression are searched as new scopes with no outer
            // aliases.
            setSelectVisitor(new SelectVisitorImpl(orderByColumns));
            this.tables = tables;
            this.aliasMap = aliasMap;
            this.orderByColumns = orderByColumns;
        }

        @Override
        public void visit(LongValue value) {
            // A literal is read as a 1-based position into selectColumns, and Integer.parseInt
            // fails for a literal outside int range. Positions that are not positive, or that lie
            // past the list, add nothing: with two select items, ORDER BY 3 gives index 2, which
            // is skipped.
            int index = Integer.parseInt(value.toString()) - 1;
            // selectColumns holds one entry per select item of the current select, or null for an
            // item that is not exactly one column; such a position adds nothing.
            if (value.getValue() > 0 && index < selectColumns.size() && selectColumns.get(index) != null) {
                orderByColumns.add(selectColumns.get(index));
            }
        }

        @Override
        public void visit(Column column) {
            // Resolved exactly like a select-item column, but added straight to the result. ORDER
            // BY e.name with e mapped to emp adds emp.name; ORDER BY name, with no single table,
            // adds name.
            super.visit(column);
            String tableName = "";
            TableAccessor colAliasData = TableAccessor.accessor(column.getTable());
            if (colAliasData != null) {
                TableAccessor tableData = TableAccessor.accessor(aliasMap.get(colAliasData.getName()));
                tableName = tableData == null ? colAliasData.getNameWithSchema() : tableData.getNameWithSchema();
            }
            if (tableName.isEmpty() && tables.size() == 1) {
                tableName = TableAccessor.accessor(tables.get(0)).getNameWithSchema();
            }
            String columnName = tableName.isEmpty() ? column.getFullyQualifiedName()
                    : tableName + "." + column.getColumnName();
            columnName = columnName.replaceAll("\"", "");
            orderByColumns.add(columnName);
        }

        @Override
        public void visit(AnyComparisonExpression expr) {
            super.visit(expr);
            // ANY, ALL and SOME subqueries inside an ORDER BY expression are searched for their
            // own ORDER BY clauses.
            if (expr.getSubSelect() != null && expr.getSubSelect().getSelectBody() != null) {
                expr.getSubSelect().getSelectBody().accept(new SelectVisitorImpl(orderByColumns));
            }
        }

        @Override
        public void visit(Function function) {
            super.visit(function);
            // Named parameters are also visited explicitly, so a column passed by name inside an
            // ORDER BY function call is recorded.
            if (function.getNamedParameters() != null) {
                function.getNamedParameters().accept(this);
            }
        }

    }
}
