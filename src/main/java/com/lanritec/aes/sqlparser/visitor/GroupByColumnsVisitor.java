/*
 * Walks a JSqlParser statement tree and collects the column names used in GROUP BY clauses into
 * one shared set, which callers read with getGroupByColumns after accepting a statement.
 * Statement-level visit methods route selects, subqueries, joins, conditions and value lists into
 * nested select, from-item, select-item and expression visitors, each given the same set so every
 * nested query adds to it. For each plain select, aliases from FROM and JOINs are mapped to tables
 * so a qualifier like s in s.amt is replaced by the real table name. Positional GROUP BY numbers
 * are resolved against per-item columns kept in the shared selectColumns list, which each plain
 * select saves on entry and restores on exit.
 */
package com.lanritec.aes.sqlparser.visitor;

import com.lanritec.aes.sqlparser.util.TableAccessor;

import java.util.ArrayList;
import java.util.Arrays;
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
 * Get all GroupBy columns
 */
public class GroupByColumnsVisitor extends StatementVisitorAdapter {

    /**
     * The single result set; the same reference is handed to every nested visitor, so all of them
     * add here, and being a set, a column grouped in several clauses or subqueries appears once.
     */
    private final Set<String> groupByColumns = new HashSet<>();

    /**
     * Use select item index as group by use order number as columns, store all
     * select items and get the corresponding col by order
     */
    private final List<String> selectColumns = new ArrayList<>();

    /**
     * CREATE TABLE
     */
    @Override
    public void visit(CreateTable createTable) {
        super.visit(createTable);
        // For CREATE TABLE ... AS SELECT the select goes back through visit(Select), so its GROUP
        // BY columns are collected like a plain query.
        if (createTable.getSelect() != null) {
            createTable.getSelect().accept(this);
        }
    }

    @Override
    public void visit(CreateView createView) {
        // CREATE VIEW has no super call; only the defining select is walked, through
        // visit(Select).
        if (createView.getSelect() != null) {
            createView.getSelect().accept(this);
        }
    }

    @Override
    public void visit(Delete delete) {
        super.visit(delete);
        // Join right items are walked with an alias map built only from the DELETE target, so
        // subselects in those joins can resolve the target's alias.
        if (delete.getJoins() != null) {
            for (Join join : delete.getJoins()) {
                join.getRightItem().accept(
                        new FromItemVisitorImpl(tablesToAliasMap(delete.getTable()), groupByColumns));
            }
        }
        if (delete.getWhere() != null) {
            // ExpressionVisitorImpl only matters here for subqueries inside the condition, since
            // its select visitor collects their GROUP BY columns.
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
            // A VALUES list or sub-select in the INSERT is handed to ItemsListVisitorImpl together
            // with this visitor, the target table and its alias map.
            insert.getItemsList().accept(
                    new ItemsListVisitorImpl(this, Arrays.asList(insert.getTable()), tablesToAliasMap(insert.getTable()), groupByColumns));
        }
    }

    @Override
    public void visit(Select select) {
        super.visit(select);
        if (select.getWithItemsList() != null) {
            // Each CTE body gets a SelectVisitorImpl with an empty alias map, so it does not see
            // aliases of the main query.
            for (WithItem withItem : select.getWithItemsList()) {
                withItem.getSelectBody().accept(new SelectVisitorImpl(groupByColumns));
            }
        }
        select.getSelectBody().accept(new SelectVisitorImpl(groupByColumns));
    }

    public void visit(Execute execute) {

        if (execute.getExprList() != null) {
            for (Expression expression : execute.getExprList().getExpressions()) {
                expression.accept(new ExpressionVisitorImpl());
            }
        }

    }

    /**
     * UPDATE TABLE
     */
    @Override
    public void visit(Update update) {
        // One expression visitor is reused for WHERE, SET values and join conditions; this works
        // because its only state is a select visitor whose alias map is read but never written.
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
        if (update.getStartJoins() != null) {
            for (Join join : update.getStartJoins()) {
                join.getRightItem().accept(new TableCollectingVisitor());
                if (join.getOnExpression() != null) {
                    join.getOnExpression().accept(expressionVisitor);
                }
            }
        }
        if (update.getJoins() != null) {
            for (Join join : update.getJoins()) {
                join.getRightItem().accept(new TableCollectingVisitor());
                // A join without ON has its condition in WHERE, so WHERE is walked for it;
                // repeated walks add nothing new because results go into a set.
                if (join.getOnExpression() == null && update.getWhere() != null) {
                    update.getWhere().accept(expressionVisitor);
                } else if (join.getOnExpression() != null) {
                    join.getOnExpression().accept(expressionVisitor);
                }
            }
        }
    }

    public void visit(Replace replace) {

        // REPLACE value expressions are scanned only for subqueries that may contain GROUP BY.
        if (replace.getExpressions() != null) {
            for (Expression expression : replace.getExpressions()) {
                expression.accept(new ExpressionVisitorImpl());
            }
        }
        if (replace.getItemsList() != null) {
            replace.getItemsList().accept(
                    new ItemsListVisitorImpl(this, Collections.singletonList(replace.getTable()),
                            tablesToAliasMap(replace.getTable()),
                            groupByColumns));
        }
    }

    @Override
    public void visit(Upsert upsert) {
        super.visit(upsert);
        if (upsert.getSelect() != null) {
            upsert.getSelect().accept(this);
        }
        // ON DUPLICATE KEY UPDATE expressions can hold subqueries, so each is scanned.
        if (upsert.getDuplicateUpdateExpressionList() != null) {
            for (Expression expression : upsert.getDuplicateUpdateExpressionList()) {
                expression.accept(new ExpressionVisitorImpl());
            }
        }
        if (upsert.getItemsList() != null) {
            upsert.getItemsList().accept(
                    new ItemsListVisitorImpl(this, Collections.singletonList(upsert.getTable()), tablesToAliasMap(upsert.getTable()),
                            groupByColumns));
        }
    }

    public void visit(ExplainStatement explainStatement) {
        // The explained statement is dispatched back to this same visitor, so any statement kind
        // it supports is handled.
        if (explainStatement.getStatement() != null) {
            explainStatement.getStatement().accept(this);
        }
    }

    public void visit(Block block) {
        if (block.getStatements() != null) {
            // Every statement of the block is dispatched to this visitor in turn, all adding to
            // the same set.
            block.getStatements().accept(this);
        }
    }

    public void visit(AlterView alterView) {
        if (alterView.getSelectBody() != null) {
            // ALTER VIEW exposes a select body rather than a Select, so the body goes straight to
            // a fresh SelectVisitorImpl.
            alterView.getSelectBody().accept(new SelectVisitorImpl(groupByColumns));
        }
    }

    public void visit(Merge merge) {

        ExpressionVisitorImpl expressionVisitor = new ExpressionVisitorImpl();

        // The USING subquery is walked as a from-item with the merge target's alias map, so it
        // reaches visit(SubSelect) and can resolve that alias.
        if (merge.getUsingSelect() != null) {
            merge.getUsingSelect().accept(new FromItemVisitorImpl(tablesToAliasMap(merge.getTable()), groupByColumns));
        }
        if (merge.getMergeInsert() != null) {
            for (Expression expression : merge.getMergeInsert().getValues()) {
                expression.accept(expressionVisitor);
            }
        }
        // Both WHERE conditions and the SET values of the update branch are scanned for subqueries
        // with GROUP BY.
        MergeUpdate mergeUpdate = merge.getMergeUpdate();
        if (mergeUpdate != null) {
            if (mergeUpdate.getDeleteWhereCondition() != null) {
                mergeUpdate.getDeleteWhereCondition().accept(expressionVisitor);
            }
            if (mergeUpdate.getWhereCondition() != null) {
                mergeUpdate.getWhereCondition().accept(expressionVisitor);
            }
            for (Expression expression : mergeUpdate.getValues()) {
                expression.accept(expressionVisitor);
            }
        }
    }

    public void visit(ValuesStatement valuesStatement) {
        // A standalone VALUES statement only contributes through subqueries inside its
        // expressions.
        if (valuesStatement.getExpressions() != null) {
            for (Expression expression : valuesStatement.getExpressions()) {
                expression.accept(new ExpressionVisitorImpl());
            }
        }
    }

    /**
     * Search all tables used in the query.
     *
     * @param plainSelect the Select body
     * @return a map from alias to table
     */
    private Map<String, Table> collectTables(PlainSelect plainSelect) {
        // Only Table nodes are added by TableCollectingVisitor, so the map covers named tables in
        // FROM and every JOIN.
        TableCollectingVisitor tableCollectingVisitor = new TableCollectingVisitor();
        if (plainSelect.getFromItem() != null) {
            plainSelect.getFromItem().accept(tableCollectingVisitor);
        }
        // A null join list is replaced by an empty one so a select without joins still works.
        for (Join join : Optional.ofNullable(plainSelect.getJoins()).orElse(Collections.emptyList())) {
            join.getRightItem().accept(tableCollectingVisitor);
        }
        return tablesToAliasMap(tableCollectingVisitor.getTables());
    }

    private Map<String, Table> tablesToAliasMap(Table table) {
        // Wraps one table in a list; used where only the statement's target table supplies
        // aliases.
        return tablesToAliasMap(Collections.singletonList(table));
    }

    /**
     * Convert the list of tables to a map containing alias and table. Table
     * without alias are ignored.
     *
     * @param tables the list of tables
     * @return a map from alias to table
     */
    private Map<String, Table> tablesToAliasMap(List<Table> tables) {
        // Tables whose name or alias TableAccessor reports empty are dropped, so only aliased
        // tables are mapped.
        Predicate<Table> nonEmptyNameAndAlias = t -> {
            TableAccessor ta = TableAccessor.accessor(t);
            return !ta.isEmptyName() && !ta.isEmptyAlias();
        };
        // Key is the alias name; the merge function keeps the first table on a clash, so FROM a x
        // JOIN b x maps x to a.
        return tables.stream().filter(nonEmptyNameAndAlias)
                .collect(Collectors.toMap(t -> t.getAlias().getName(), t -> t, (e, r) -> e));
    }

    public Set<String> getGroupByColumns() {
        // Returns the live set itself, so further visits keep adding to what a caller already
        // holds.
        return groupByColumns;
    }

    /**
     * Find all tables in FromItem.
     */
    private class TableCollectingVisitor extends FromItemVisitorAdapter {
        /**
         * Tables in visiting order; duplicates are kept.
         */
        private final ArrayList<Table> tables = new ArrayList<>();

        public void visit(final Table table) {
            tables.add(table);
        }

        private List<Table> getTables() {
            return tables;
        }
    }

    private class SelectVisitorImpl extends SelectVisitorAdapter {
        /**
         * Aliases inherited from enclosing queries; only read and copied, never changed.
         */
        private final Map<String, Table> aliasMap;
        private final Collection<String> groupByColumns;

        SelectVisitorImpl(Collection<String> groupByColumns) {
            this(new HashMap<>(), groupByColumns);
        }

        SelectVisitorImpl(Map<String, Table> aliasMap, Collection<String> groupByColumns) {
            this.aliasMap = aliasMap;
            this.groupByColumns = groupByColumns;
        }

        @Override
        public void visit(PlainSelect plainSelect) {
            // Saves the caller's selectColumns, because a subquery inside a select item would
            // otherwise overwrite the list the enclosing select is filling.
            super.visit(plainSelect);
            List<String> outerSelectColumns = new ArrayList<>(selectColumns);
            // Aliases of the outer map come first, then the current FROM and JOINs overwrite
            // them. An alias reused both outside and inside therefore resolves to the inner table.
            Map<String, Table> mergedAliasMap = new HashMap<>(aliasMap);
            // putAll mutates the fresh copy, never the caller's aliasMap.
            mergedAliasMap.putAll(collectTables(plainSelect));
            // Only the FROM item's tables, not the joins', are used for the single-table fallback
            // when a column has no qualifier; a FROM subquery yields none.
            List<Table> tables = Collections.emptyList();
            if (plainSelect.getFromItem() != null) {
                // First pass descends into subqueries in FROM with the merged alias map so their
                // GROUP BY columns are collected.
                plainSelect.getFromItem().accept(new FromItemVisitorImpl(mergedAliasMap, groupByColumns));
                TableCollectingVisitor fromItemVisitor = new TableCollectingVisitor();
                // Second pass gathers the named tables of the FROM item for column resolution.
                plainSelect.getFromItem().accept(fromItemVisitor);
                tables = fromItemVisitor.getTables();
            }
            // Select items must be visited before GROUP BY, because positional GROUP BY entries
            // read the one entry per select item collected here.
            List<String> itemColumns = new ArrayList<>();
            for (SelectItem selectItem : plainSelect.getSelectItems()) {
                // Cleared before each item so that afterwards selectColumns holds only the columns
                // of that item.
                selectColumns.clear();
                selectItem.accept(new SelectItemVisitorImpl(tables, mergedAliasMap, groupByColumns));
                // An item of exactly one column records its name; t.a + t.b (two columns) or a
                // literal (none) records null, keeping one entry per item so positions stay
                // aligned.
                itemColumns.add(selectColumns.size() == 1 ? selectColumns.get(0) : null);
            }
            if (plainSelect.getJoins() != null) {
                for (Join join : plainSelect.getJoins()) {
                    // Subqueries in join right items are walked for their own GROUP BY; join
                    // tables are already in the merged map.
                    join.getRightItem().accept(new FromItemVisitorImpl(mergedAliasMap, groupByColumns));
                }
            }
            if (plainSelect.getWhere() != null) {
                // WHERE, HAVING and hierarchical clauses only matter through subqueries, each
                // walked with a fresh expression visitor.
                plainSelect.getWhere().accept(new ExpressionVisitorImpl());
            }
            if (plainSelect.getHaving() != null) {
                plainSelect.getHaving().accept(new ExpressionVisitorImpl());
            }
            if (plainSelect.getOracleHierarchical() != null) {
                plainSelect.getOracleHierarchical().accept(new ExpressionVisitorImpl());
            }
            if (plainSelect.getGroupBy() != null) {
                // Copied into a final local because the lambda below needs an effectively final
                // variable.
                final List<Table> finalTables = tables;
                // selectColumns is replaced by the per-item list so positional entries index it by
                // item; with SELECT t.a, t.b ... GROUP BY 2 the entry read is t.b.
                selectColumns.clear();
                selectColumns.addAll(itemColumns);
                // The lambda serves as the GROUP BY visitor; each grouping expression gets the
                // resolving visitor with the FROM tables and merged aliases.
                plainSelect.getGroupBy().accept(groupBy -> {
                    for (Expression expression : groupBy.getGroupByExpressions()) {
                        expression.accept(new GroupByExpressionVisitorImpl(finalTables, mergedAliasMap, groupByColumns));
                    }
                });
            }
            // Restores the list saved on entry, so an enclosing select continues with its own item
            // columns.
            selectColumns.clear();
            selectColumns.addAll(outerSelectColumns);
        }

        @Override
        public void visit(SetOperationList setOpList) {
            super.visit(setOpList);
            // Every branch of a UNION or similar is visited with the same alias map.
            for (SelectBody selectBody : setOpList.getSelects()) {
                selectBody.accept(this);
            }
        }

        @Override
        public void visit(WithItem withItem) {
            super.visit(withItem);
            // The WITH item's body is visited by this visitor, keeping its alias map.
            withItem.getSelectBody().accept(this);
        }

        @Override
        public void visit(ValuesStatement valuesStatement) {
            // VALUES inside a select body is scanned only for subqueries.
            if (valuesStatement.getExpressions() != null) {
                for (Expression expression : valuesStatement.getExpressions()) {
                    expression.accept(new ExpressionVisitorImpl());
                }
            }
        }
    }

    /**
     * Resolves the columns of one select item into selectColumns, which the plain select turns
     * into its positional list; it adds nothing to groupByColumns itself.
     */
    private class SelectItemVisitorImpl extends SelectItemVisitorAdapter {
        private final Map<String, Table> aliasMap;
        private final Collection<String> groupByColumns;
        private final List<Table> tables;

        SelectItemVisitorImpl(List<Table> tables, Map<String, Table> aliasMap, Collection<String> groupByColumns) {
            this.tables = tables;
            this.aliasMap = aliasMap;
            this.groupByColumns = groupByColumns;
        }

        @Override
        public void visit(SelectExpressionItem item) {
            super.visit(item);
            // Anonymous visitor records every column in the item's expression; the empty
            // AnalyticExpression method keeps window-function columns out of the item.
            ExpressionVisitorAdapter expressionVisitorAdapter = new ExpressionVisitorAdapter() {

                /**
                 * Empty method, do not go inside analytic expressions.
                 */
                public void visit(AnalyticExpression expr) {
                }

                @Override
                public void visit(Column column) {
                    super.visit(column);

                    // Resolution: the column's qualifier is looked up in the alias map; a known
                    // alias yields its table's name with schema, otherwise the qualifier's own
                    // name with schema is used, so with s mapped to table sales, s.amt yields the
                    // name of sales followed by .amt.
                    String tableName = "";
                    TableAccessor colAliasData = TableAccessor.accessor(column.getTable());
                    if (colAliasData != null) {
                        TableAccessor tableData = TableAccessor.accessor(aliasMap.get(colAliasData.getName()));
                        tableName = tableData == null ? colAliasData.getNameWithSchema() : tableData.getNameWithSchema();
                    }
                    // An unqualified column is prefixed with the only FROM table; with zero or
                    // several tables it stays unprefixed.
                    if (tableName.isEmpty() && tables.size() == 1) {
                        tableName = TableAccessor.accessor(tables.get(0)).getNameWithSchema();
                    }
                    // With no table name the parser's fully qualified name is used as is.
                    String columnName = tableName.isEmpty() ? column.getFullyQualifiedName()
                            : tableName + "." + column.getColumnName();
                    // Double quotes are removed so "T"."C" and T.C give the same name.
                    columnName = columnName.replaceAll("\"", "");

                    // add it to selectColumns
                    selectColumns.add(columnName);
                }
            };

            // Subqueries inside the item expression get the current alias map, so they resolve
            // aliases of the enclosing select.
            expressionVisitorAdapter.setSelectVisitor(new SelectVisitorImpl(aliasMap, groupByColumns));
            if (item.getExpression() != null) {
                item.getExpression().accept(expressionVisitorAdapter);
            }
        }
    }

    private class FromItemVisitorImpl extends FromItemVisitorAdapter {
        private final Map<String, Table> aliasMap;
        private final Collection<String> groupByColumns;

        FromItemVisitorImpl(Map<String, Table> aliasMap, Collection<String> groupByColumns) {
            this.aliasMap = aliasMap;
            this.groupByColumns = groupByColumns;
        }

        @Override
        public void visit(SubSelect subSelect) {
            // The subquery body inherits this visitor's alias map, and its WITH items are visited
            // with the same map.
            super.visit(subSelect);
            subSelect.getSelectBody().accept(new SelectVisitorImpl(aliasMap, groupByColumns));
            if (subSelect.getWithItemsList() != null) {
                for (WithItem withItem : subSelect.getWithItemsList()) {
                    withItem.accept(new SelectVisitorImpl(aliasMap, groupByColumns));
                }
            }
        }

        @Override
        public void visit(SubJoin subJoin) {
            super.visit(subJoin);
            // The left side and each join's right item of a parenthesised join are walked
            // recursively; Optional skips any that are null.
            Optional.of(subJoin)
                    .map(SubJoin::getLeft)
                    .ifPresent(left -> left.accept(this));
            Optional.of(subJoin)
                    .map(SubJoin::getJoinList)
                    .ifPresent(joinList -> joinList.forEach(join ->
                    Optional.of(join).map(Join::getRightItem)
                            .ifPresent(rightItem -> rightItem.accept(this))
            ));
        }

        public void visit(LateralSubSelect lateralSubSelect) {
            if (lateralSubSelect.getSubSelect() != null) {
                // A LATERAL subquery's body is walked with the current alias map, so it can refer
                // to outer aliases.
                lateralSubSelect.getSubSelect().getSelectBody().accept(new SelectVisitorImpl(aliasMap, groupByColumns));
            }
        }

        public void visit(ParenthesisFromItem parenthesisFromItem) {
            if (parenthesisFromItem.getFromItem() != null) {
                // A parenthesised from-item is unwrapped and handled by this same visitor.
                parenthesisFromItem.getFromItem().accept(this);
            }
        }
    }

    private class ExpressionVisitorImpl extends ExpressionVisitorAdapter {
        ExpressionVisitorImpl() {
            // Subqueries found in conditions are walked with an empty alias map, so they do not
            // see aliases of the enclosing query.
            setSelectVisitor(new SelectVisitorImpl(groupByColumns));
        }

        @Override
        public void visit(AnyComparisonExpression expr) {
            super.visit(expr);
            // ANY/ALL comparisons keep their subquery outside the normal expression tree, so its
            // body is visited explicitly.
            if (expr.getSubSelect() != null && expr.getSubSelect().getSelectBody() != null) {
                expr.getSubSelect().getSelectBody().accept(new SelectVisitorImpl(groupByColumns));
            }
        }
    }

    /**
     * Resolves each GROUP BY expression into column names added to groupByColumns, by column
     * reference or by select-item position.
     */
    private class GroupByExpressionVisitorImpl extends ExpressionVisitorAdapter {
        private final List<Table> tables;
        private final Map<String, Table> aliasMap;
        private final Collection<String> groupByColumns;

        GroupByExpressionVisitorImpl(List<Table> tables, Map<String, Table> aliasMap, Collection<String> groupByColumns) {
            // Subqueries inside a GROUP BY expression are collected through a select visitor with
            // an empty alias map.
            this.setSelectVisitor(new SelectVisitorImpl(groupByColumns));
            this.tables = tables;
            this.aliasMap = aliasMap;
            this.groupByColumns = groupByColumns;
        }

        @Override
        public void visit(Column column) {
            super.visit(column);

            // Same resolution as for select items, so a grouped column and its selected form
            // produce identical names.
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

            // add it to group by columns
            groupByColumns.add(columnName);
        }

        @Override
        public void visit(AnyComparisonExpression expr) {
            super.visit(expr);
            if (expr.getSubSelect() != null && expr.getSubSelect().getSelectBody() != null) {
                // As in ExpressionVisitorImpl, an ANY/ALL subquery body is visited explicitly.
                expr.getSubSelect().getSelectBody().accept(new SelectVisitorImpl(groupByColumns));
            }
        }

        // GROUP BY by position: map the 1-based ordinal to the collected select column
        public void visit(LongValue value) {
            // Ordinal to zero-based index: GROUP BY 1 reads entry 0.
            int index = Integer.parseInt(value.toString()) - 1;
            // selectColumns holds one entry per select item of the current select, or null for an
            // item that is not exactly one column; such a position adds nothing.
            if (value.getValue() > 0 && index < selectColumns.size() && selectColumns.get(index) != null) {
                // With items t.a, t.b + t.c, GROUP BY 1 adds t.a while GROUP BY 2 finds null and
                // adds nothing; 0 or a number beyond the item count is skipped too.
                groupByColumns.add(selectColumns.get(index));
            }
        }

        @Override
        public void visit(Function function) {
            // Named function parameters are visited with this visitor so columns inside them are
            // also added.
            super.visit(function);
            if (function.getNamedParameters() != null) {
                function.getNamedParameters().accept(this);
            }
        }

    }
}
