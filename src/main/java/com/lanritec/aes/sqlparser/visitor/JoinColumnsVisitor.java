/*
 * Collects, into one shared set of strings, the columns used in the join conditions of parsed SQL
 * statements, with each column prefixed by the table it resolves to. The outer statement visitor
 * sends each statement kind to inner visitors. SelectVisitorImpl walks query bodies and builds an
 * alias-to-table map for each query level. FromItemVisitorImpl and SelectItemVisitorImpl descend
 * into nested queries and carry that map with them. JoinExpressionVisitorImpl records the columns
 * found in ON clauses, or in WHERE when a join has no ON, while ExpressionVisitorImpl walks other
 * expressions only to reach subqueries, which start with an empty alias map.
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
 * Where clause creates a join between corresponding columns
 */
public class JoinColumnsVisitor extends StatementVisitorAdapter {

    /**
     * Accumulates results across every statement this instance visits and is never cleared.
     * Entries look like table.column, or the column's fully qualified name as written when no
     * table could be resolved.
     */
    private final Set<String> joinColumns = new HashSet<>();

    /**
     * Gathers the plain tables among the from items it is given. Only the Table overload adds to
     * the list, so subqueries, subjoins and other from-item kinds contribute nothing.
     */
    private class TableCollectingVisitor extends FromItemVisitorAdapter {

        private final ArrayList<Table> tables = new ArrayList<>();

        public void visit(Table table) {
            tables.add(table);
        }

        /**
         * Returns the live list, not a copy; the code here only reads it.
         */
        private List<Table> getTables() {
            return tables;
        }

    }

    /**
     * Walks one query body. aliasMap holds the aliases visible from enclosing query levels, and
     * joinColumns is the shared output set.
     */
    private class SelectVisitorImpl extends SelectVisitorAdapter {

        private final Map<String, Table> aliasMap;
        private final Collection<String> joinColumns;

        /**
         * Starts a new alias scope. It is used for queries reached from WHERE, HAVING, ON and
         * similar expressions, where outer aliases are not passed down.
         */
        SelectVisitorImpl(Collection<String> joinColumns) {
            this(new HashMap<>(), joinColumns);
        }

        SelectVisitorImpl(Map<String, Table> aliasMap,
                          Collection<String> joinColumns) {
            this.aliasMap = aliasMap;
            this.joinColumns = joinColumns;
        }

        /**
         * The merged map is built before anything is walked. This lets the FROM item, select list,
         * joins and join conditions all resolve aliases declared anywhere in this query's
         * FROM/JOIN list, including tables joined after the column appears.
         */
        @Override
        public void visit(PlainSelect plainSelect) {
            super.visit(plainSelect);
            final Map<String, Table> mergedAliasMap = new HashMap<>(aliasMap);
            // Local aliases are applied after the inherited ones, so an alias from this FROM/JOIN
            // list replaces a same-named alias inherited from the enclosing query.
            mergedAliasMap.putAll(collectTables(plainSelect));
            // Unqualified join columns are attributed to a table only when this list holds exactly
            // one entry, which happens only when the FROM item itself is a plain table; joined
            // tables are never added here. Example: in SELECT * FROM a JOIN b ON id = b.x the
            // column id is recorded under a's name, as a.id, while with FROM (SELECT ...) s it
            // stays id.
            List<Table> tables = Collections.emptyList();
            if (plainSelect.getFromItem() != null) {
                // Descends into a subquery or subjoin in FROM with the merged map, so nested
                // queries can resolve this level's aliases too.
                plainSelect.getFromItem().accept(new FromItemVisitorImpl(mergedAliasMap, joinColumns));
                TableCollectingVisitor fromItemVisitor = new TableCollectingVisitor();
                plainSelect.getFromItem().accept(fromItemVisitor);
                tables = fromItemVisitor.getTables();
            }
            // Select items are walked only to reach scalar subqueries; plain columns in the select
            // list are not recorded.
            for (SelectItem selectItem : plainSelect.getSelectItems()) {
                selectItem.accept(new SelectItemVisitorImpl(mergedAliasMap, joinColumns));
            }
            if (plainSelect.getJoins() != null) {
                for (Join join : plainSelect.getJoins()) {
                    // A join without an ON expression, such as the comma join in FROM a, b WHERE
                    // a.id = b.a_id, treats the whole WHERE as its condition. With several such
                    // joins the WHERE is walked once per join, and the set absorbs the repeats.
                    if (join.getOnExpression() == null) {
                        // add Where as a join condition
                        if (plainSelect.getWhere() != null) {
                            plainSelect.getWhere().accept(new JoinExpressionVisitorImpl(tables, mergedAliasMap, joinColumns));
                        }
                    } else {
                        join.getOnExpression().accept(new JoinExpressionVisitorImpl(tables, mergedAliasMap, joinColumns));
                    }
                    // The right-hand item is searched for nested queries; it never contributes to
                    // the tables list above.
                    join.getRightItem().accept(new FromItemVisitorImpl(mergedAliasMap, joinColumns));
                }
            }
            // WHERE, HAVING and the Oracle hierarchical clause are walked again here only for the
            // subqueries inside them, and each of those subqueries gets its own empty alias scope.
            if (plainSelect.getWhere() != null) {
                plainSelect.getWhere().accept(new ExpressionVisitorImpl());
            }
            if (plainSelect.getHaving() != null) {
                plainSelect.getHaving().accept(new ExpressionVisitorImpl());
            }
            if (plainSelect.getOracleHierarchical() != null) {
                plainSelect.getOracleHierarchical().accept(new ExpressionVisitorImpl());
            }
        }

        /**
         * Every branch of the set operation is visited with this same visitor, so all branches
         * share the inherited alias map. Each branch's PlainSelect still merges its own aliases
         * into a fresh copy.
         */
        @Override
        public void visit(SetOperationList setOpList) {
            super.visit(setOpList);
            for (SelectBody selectBody : setOpList.getSelects()) {
                selectBody.accept(this);
            }
        }

        /**
         * Descends into the body of a WITH item and keeps the current alias map.
         */
        @Override
        public void visit(WithItem withItem) {
            super.visit(withItem);
            withItem.getSelectBody().accept(this);
        }

        /**
         * VALUES rows are walked only for subqueries, each of which gets a new alias scope through
         * ExpressionVisitorImpl.
         */
        @Override
        public void visit(ValuesStatement valuesStatement) {
            if (valuesStatement.getExpressions() != null) {
                for (Expression expression : valuesStatement.getExpressions()) {
                    expression.accept(new ExpressionVisitorImpl());
                }
            }
        }
    }

    /**
     * Visits select-list items so that subqueries inside them are analysed with the enclosing
     * query's alias map.
     */
    private class SelectItemVisitorImpl extends SelectItemVisitorAdapter {

        private final Map<String, Table> aliasMap;
        private final Collection<String> joinColumns;

        SelectItemVisitorImpl(Map<String, Table> aliasMap,
                              Collection<String> joinColumns) {
            this.aliasMap = aliasMap;
            this.joinColumns = joinColumns;
        }

        @Override
        public void visit(SelectExpressionItem item) {
            super.visit(item);
            // Analytic expressions are skipped entirely, so nothing inside them, including any
            // subquery in their arguments or window, is searched.
            ExpressionVisitorAdapter expressionVisitorAdapter = new ExpressionVisitorAdapter() {
                public void visit(AnalyticExpression expr) {
                    // skip analytic expression
                }
            };
            // Scalar subqueries in the select list inherit the alias map, so an outer alias such
            // as o in o.id inside them still resolves to the outer table.
            expressionVisitorAdapter.setSelectVisitor(new SelectVisitorImpl(aliasMap, joinColumns));
            if (item.getExpression() != null) {
                item.getExpression().accept(expressionVisitorAdapter);
            }
        }
    }

    /**
     * Descends through nested from items and hands each nested query the alias map of the level
     * that contains it.
     */
    private class FromItemVisitorImpl extends FromItemVisitorAdapter {

        private final Map<String, Table> aliasMap;
        private final Collection<String> joinColumns;

        FromItemVisitorImpl(Map<String, Table> aliasMap,
                            Collection<String> joinColumns) {
            this.aliasMap = aliasMap;
            this.joinColumns = joinColumns;
        }

        /**
         * The subquery body and any WITH items attached to it are visited with the same alias map.
         */
        @Override
        public void visit(SubSelect subSelect) {
            super.visit(subSelect);
            subSelect.getSelectBody().accept(new SelectVisitorImpl(aliasMap, joinColumns));

            if (subSelect.getWithItemsList() != null) {
                for (WithItem withItem : subSelect.getWithItemsList()) {
                    withItem.accept(new SelectVisitorImpl(aliasMap, joinColumns));
                }
            }
        }


        /**
         * Optional guards against a missing left side or join list. Each join's right item is
         * visited with this same visitor, but the subjoin's own ON conditions are not walked here.
         */
        @Override
        public void visit(SubJoin subJoin) {
            super.visit(subJoin);
            Optional.of(subJoin)
                    .map(SubJoin::getLeft)
                    .ifPresent(left -> left.accept(this));
            Optional.of(subJoin)
                    .map(SubJoin::getJoinList)
                    .ifPresent(joinList -> joinList.forEach(join -> Optional.of(join)
                            .map(Join::getRightItem)
                            .ifPresent(rightItem -> rightItem.accept(this))));
        }

        /**
         * The lateral subquery's body is visited with the enclosing alias map; an absent subquery
         * is skipped.
         */
        public void visit(LateralSubSelect lateralSubSelect) {
            if (lateralSubSelect.getSubSelect() != null) {
                lateralSubSelect.getSubSelect().getSelectBody().accept(
                        new SelectVisitorImpl(aliasMap, joinColumns));
            }
        }

        /**
         * Parentheses are unwrapped and the inner item is visited with this same visitor.
         */
        public void visit(ParenthesisFromItem parenthesisFromItem) {
            if (parenthesisFromItem.getFromItem() != null) {
                parenthesisFromItem.getFromItem().accept(this);
            }
        }
    }

    /**
     * Walks an expression only to reach subqueries, and the columns it meets are not recorded.
     * Every subquery it reaches starts with an empty alias map.
     */
    private class ExpressionVisitorImpl extends ExpressionVisitorAdapter {

        ExpressionVisitorImpl() {
            setSelectVisitor(new SelectVisitorImpl(joinColumns));
        }

        /**
         * The subquery of an ANY/SOME/ALL comparison is visited explicitly, in a new alias scope.
         */
        @Override
        public void visit(AnyComparisonExpression expr) {
            super.visit(expr);
            if (expr.getSubSelect() != null && expr.getSubSelect().getSelectBody() != null) {
                expr.getSubSelect().getSelectBody().accept(new SelectVisitorImpl(joinColumns));
            }
        }
    }

    /**
     * Keeps a full table name for a column in join statement
     */
    private class JoinExpressionVisitorImpl extends ExpressionVisitorAdapter {

        /**
         * Tables from the query's FROM item. An unqualified column is attributed to the sole entry
         * when there is exactly one.
         */
        private final List<Table> tables;
        private final Map<String, Table> aliasMap;
        private final Collection<String> joinColumns;

        /**
         * With no table list, unqualified columns are recorded exactly as written.
         */
        JoinExpressionVisitorImpl(Map<String, Table> aliasMap,
                                  Collection<String> joinColumns) {
            this(Collections.emptyList(), aliasMap, joinColumns);
        }

        JoinExpressionVisitorImpl(List<Table> tables,
                                  Map<String, Table> aliasMap,
                                  Collection<String> joinColumns) {
            // Subqueries inside a join condition get a fresh alias scope rather than this
            // condition's aliases.
            setSelectVisitor(new SelectVisitorImpl(joinColumns));
            this.tables = tables;
            this.aliasMap = aliasMap;
            this.joinColumns = joinColumns;
        }

        /**
         * Resolves a column's qualifier through the alias map. With {o -> orders}, o.id becomes
         * orders.id, using the name with schema that TableAccessor gives for the aliased table. An
         * unmatched qualifier x in x.id is kept under x's own name with schema.
         */
        public void visit(Column column) {
            super.visit(column);
            String tableName = "";
            final TableAccessor colAliasData = TableAccessor.accessor(column.getTable());
            if (colAliasData != null) {
                final TableAccessor tableData = TableAccessor.accessor(aliasMap.get(colAliasData.getName()));
                tableName = tableData == null ? colAliasData.getNameWithSchema() : tableData.getNameWithSchema();
            }
            // Fallback for unqualified columns: with tables = [a] and column id the result is
            // a.id. With zero or several tables nothing is guessed, and the fully qualified name
            // as written is used.
            if (tableName.isEmpty() && tables.size() == 1) {
                tableName = TableAccessor.accessor(tables.get(0)).getNameWithSchema();
            }
            // Only the column's own name is appended to a resolved table, so the qualifier written
            // in the query is replaced by the resolved table name.
            String columnName = tableName.isEmpty() ?
                    column.getFullyQualifiedName() :
                    tableName + "." + column.getColumnName();
            // columnName can contain quoted names
            columnName = columnName.replaceAll("\"", "");
            // The collection passed everywhere in this code is the outer set, so a column met in
            // several conditions is stored once.
            joinColumns.add(columnName);
        }

        /**
         * Same explicit subquery visit as in ExpressionVisitorImpl. Columns inside that subquery
         * are recorded only through its own joins.
         */
        @Override
        public void visit(AnyComparisonExpression expr) {
            super.visit(expr);
            if (expr.getSubSelect() != null && expr.getSubSelect().getSelectBody() != null) {
                expr.getSubSelect().getSelectBody().accept(new SelectVisitorImpl(joinColumns));
            }
        }

        /**
         * Named parameters are walked with this visitor as well, so columns passed by name to a
         * function inside a join condition are recorded.
         */
        @Override
        public void visit(Function function) {
            super.visit(function);
            if (function.getNamedParameters() != null) {
                function.getNamedParameters().accept(this);
            }
        }
    }

    /**
     * The SELECT of a CREATE TABLE statement is analysed as an ordinary SELECT statement.
     */
    @Override
    public void visit(CreateTable createTable) {
        super.visit(createTable);
        if (createTable.getSelect() != null) {
            createTable.getSelect().accept(this);
        }
    }

    /**
     * The view's defining query is analysed as a SELECT statement.
     */
    @Override
    public void visit(CreateView createView) {
        if (createView.getSelect() != null) {
            createView.getSelect().accept(this);
        }
    }

    /**
     * The alias map contains only the delete target's alias, and no table list is passed. As a
     * result, unqualified columns in these conditions stay unqualified and the aliases of joined
     * tables are not resolved.
     */
    @Override
    public void visit(Delete delete) {
        super.visit(delete);
        if (delete.getJoins() != null) {
            for (Join join : delete.getJoins()) {
                if (join.getOnExpression() == null) {
                    // add Where as a join condition
                    if (delete.getWhere() != null) {
                        delete.getWhere().accept(new JoinExpressionVisitorImpl(tablesToAliasMap(delete.getTable()), joinColumns));
                    }
                } else {
                    join.getOnExpression().accept(new JoinExpressionVisitorImpl(tablesToAliasMap(delete.getTable()), joinColumns));
                }
                // Each joined item is searched for nested queries with the same alias map that
                // holds only the target.
                join.getRightItem().accept(new FromItemVisitorImpl(tablesToAliasMap(delete.getTable()), joinColumns));
            }
        }
        // WHERE is walked afterwards only for subqueries.
        if (delete.getWhere() != null) {
            delete.getWhere().accept(new ExpressionVisitorImpl());
        }
    }

    /**
     * The INSERT's SELECT goes through visit(Select). The items list is handed to
     * ItemsListVisitorImpl together with this visitor and the target table's alias map.
     */
    @Override
    public void visit(Insert insert) {
        super.visit(insert);
        if (insert.getSelect() != null) {
            insert.getSelect().accept(this);
        }
        if (insert.getItemsList() != null) {
            insert.getItemsList().accept(new ItemsListVisitorImpl(this, tablesToAliasMap(insert.getTable()),
                    joinColumns));
        }
    }

    /**
     * WITH items and the main body each start with an empty alias map, so a CTE's aliases are not
     * visible to the main query or to other CTEs.
     */
    @Override
    public void visit(Select select) {
        super.visit(select);
        if (select.getWithItemsList() != null) {
            for (WithItem withItem : select.getWithItemsList()) {
                withItem.getSelectBody().accept(new SelectVisitorImpl(joinColumns));
            }
        }
        select.getSelectBody().accept(new SelectVisitorImpl(joinColumns));
    }

    /**
     * EXECUTE arguments are searched only for subqueries.
     */
    public void visit(Execute execute) {
        if (execute.getExprList() != null) {
            for (Expression expression : execute.getExprList().getExpressions()) {
                expression.accept(new ExpressionVisitorImpl());
            }
        }
    }

    /**
     * A single ExpressionVisitorImpl serves the WHERE and SET expressions, because it keeps no
     * state apart from its select visitor.
     */
    @Override
    public void visit(Update update) {
        final ExpressionVisitorImpl expressionVisitor = new ExpressionVisitorImpl();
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
        // Start joins are searched for nested queries. Their ON conditions use the update target
        // as the single table and alias source, so unqualified columns are attributed to it;
        // without a target, nothing is attributed or resolved.
        if (update.getStartJoins() != null) {
            for (Join join : update.getStartJoins()) {
                join.getRightItem().accept(new FromItemVisitorImpl(tablesToAliasMap(update.getTable()), joinColumns));
                if (join.getOnExpression() != null) {
                    if (update.getTable() != null) {
                        join.getOnExpression().accept(new JoinExpressionVisitorImpl(Collections.singletonList(update.getTable()),
                                tablesToAliasMap(update.getTable()), joinColumns));
                    } else {
                        join.getOnExpression().accept(new JoinExpressionVisitorImpl(Collections.emptyList(),
                                Collections.emptyMap(), joinColumns));
                    }
                }
            }
        }
        // For the remaining joins, a join without ON makes WHERE the join condition. Here too the
        // update target is the only table and alias source.
        if (update.getJoins() != null) {
            for (Join join : update.getJoins()) {
                join.getRightItem().accept(new FromItemVisitorImpl(tablesToAliasMap(update.getTable()), joinColumns));
                if (join.getOnExpression() == null) {
                    if (update.getWhere() != null) {
                        // add Where as a join condition
                        update.getWhere().accept(new JoinExpressionVisitorImpl(Collections.singletonList(update.getTable()),
                                tablesToAliasMap(update.getTable()), joinColumns));
                    }
                } else {
                    if (join.getOnExpression() != null) {
                        join.getOnExpression().accept(new JoinExpressionVisitorImpl(Collections.singletonList(update.getTable()),
                                tablesToAliasMap(update.getTable()), joinColumns));
                    }
                }
            }
        }
    }

    /**
     * REPLACE expressions are searched for subqueries. Its items list goes to ItemsListVisitorImpl
     * with the target table's alias map.
     */
    public void visit(Replace replace) {
        if (replace.getExpressions() != null) {
            for (Expression expression : replace.getExpressions()) {
                expression.accept(new ExpressionVisitorImpl());
            }
        }
        if (replace.getItemsList() != null) {
            replace.getItemsList().accept(new ItemsListVisitorImpl(this, tablesToAliasMap(replace.getTable()), joinColumns));
        }
    }

    /**
     * UPSERT follows the INSERT pattern and also searches the duplicate-update expressions for
     * subqueries.
     */
    @Override
    public void visit(Upsert upsert) {
        super.visit(upsert);
        if (upsert.getSelect() != null) {
            upsert.getSelect().accept(this);
        }
        if (upsert.getDuplicateUpdateExpressionList() != null) {
            for (Expression expression : upsert.getDuplicateUpdateExpressionList()) {
                expression.accept(new ExpressionVisitorImpl());
            }
        }
        if (upsert.getItemsList() != null) {
            upsert.getItemsList().accept(new ItemsListVisitorImpl(this, tablesToAliasMap(upsert.getTable()), joinColumns));
        }
    }

    /**
     * The explained statement is analysed as if it stood alone.
     */
    public void visit(ExplainStatement explainStatement) {
        if (explainStatement.getStatement() != null) {
            explainStatement.getStatement().accept(this);
        }
    }

    /**
     * Each statement in the block is visited by this same visitor, so all of their results go into
     * one set.
     */
    public void visit(Block block) {
        if (block.getStatements() != null) {
            block.getStatements().accept(this);
        }
    }

    /**
     * The altered view's body starts with an empty alias map.
     */
    public void visit(AlterView alterView) {
        if (alterView.getSelectBody() != null) {
            alterView.getSelectBody().accept(new SelectVisitorImpl(joinColumns));
        }
    }

    /**
     * The USING query is visited as a from item that carries the merge target's alias map. Insert
     * values, update conditions and update values are searched only for subqueries.
     */
    public void visit(Merge merge) {
        final ExpressionVisitorImpl expressionVisitor = new ExpressionVisitorImpl();
        if (merge.getUsingSelect() != null) {
            merge.getUsingSelect().accept(new FromItemVisitorImpl(tablesToAliasMap(merge.getTable()), joinColumns));
        }
        if (merge.getMergeInsert() != null) {
            for (Expression expression : merge.getMergeInsert().getValues()) {
                expression.accept(expressionVisitor);
            }
        }
        final MergeUpdate mergeUpdate = merge.getMergeUpdate();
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
        if (valuesStatement.getExpressions() != null) {
            for (Expression expression : valuesStatement.getExpressions()) {
                expression.accept(new ExpressionVisitorImpl());
            }
        }
    }

    /**
     * Builds this query level's alias map from the FROM item and every join's right item. Only
     * plain tables with both a name and an alias appear in it.
     */
    private Map<String, Table> collectTables(PlainSelect plainSelect) {

        final TableCollectingVisitor tableCollectingVisitor = new TableCollectingVisitor();

        if (plainSelect.getFromItem() != null) {
            plainSelect.getFromItem().accept(tableCollectingVisitor);
        }
        // Optional turns an absent join list into an empty loop.
        for (Join join : Optional.ofNullable(plainSelect.getJoins()).orElse(Collections.emptyList())) {
            join.getRightItem().accept(tableCollectingVisitor);
        }

        return tablesToAliasMap(tableCollectingVisitor.getTables());
    }

    private Map<String, Table> tablesToAliasMap(Table table) {
        return tablesToAliasMap(Collections.singletonList(table));
    }

    /**
     * Keys are alias names as written, and a table without an alias is left out. On a repeated
     * alias the first table wins: FROM a x JOIN b x maps x to a.
     */
    private Map<String, Table> tablesToAliasMap(List<Table> tables) {
        final Predicate<Table> nonEmptyNameAndAlias = table -> {
            TableAccessor ta = TableAccessor.accessor(table);
            return !ta.isEmptyName() && !ta.isEmptyAlias();
        };
        return tables
                .stream()
                .filter(nonEmptyNameAndAlias)
                .collect(Collectors.toMap(t -> t.getAlias().getName(), t -> t, (existingVal, newVal) -> existingVal));
    }

    /**
     * Returns the live set, not a copy, so later visits keep changing what a caller holds.
     */
    public Set<String> getJoinColumns() {
        return joinColumns;
    }


}
