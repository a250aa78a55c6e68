/*
 * Walks a JSqlParser statement tree and records the column names used in conditions, value lists
 * and nested queries, resolving table aliases to table names where it can. The outer visitor
 * handles each statement kind and passes its parts to inner visitors: SelectVisitorImpl for query
 * bodies, FromItemVisitorImpl for FROM and JOIN items, SelectItemVisitorImpl for select-list
 * subqueries, ExpressionVisitorImpl for expressions, and TableCollectingVisitor for gathering
 * plain tables. All of them write into the three collections owned by the outer instance, and
 * nothing clears them, so one instance accumulates results across every statement it accepts. Each
 * PlainSelect merges an alias map built from its own tables over the one it inherited, and
 * ExpressionVisitorImpl uses that map to turn o.id into orders.id. Comparison, LIKE, BETWEEN, IS
 * NULL, IN and EXISTS nodes also produce an SQLWhereExpression holding the operator, the node's
 * text and the columns found in that node.
 */
package com.lanritec.aes.sqlparser.visitor;

import com.lanritec.aes.sqlparser.data.SQLWhereExpression;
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
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.sf.jsqlparser.expression.AnalyticExpression;
import net.sf.jsqlparser.expression.AnyComparisonExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitorAdapter;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.NotExpression;
import net.sf.jsqlparser.expression.OracleHierarchicalExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.ComparisonOperator;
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
 * Read results through the getters after the statement has been visited; visiting another
 * statement with the same instance adds to the earlier results.
 */
@SuppressWarnings("checkstyle:MethodCount")
public class WhereColumnsVisitor extends StatementVisitorAdapter {

  /**
   * Columns recorded by any ExpressionVisitorImpl through super.visit, stored as table.column when
   * a table resolves and as written otherwise, without double quotes; the HashSet drops repeats.
   */
  private final Set<String> whereColumns = new HashSet<>();
  /**
   * Columns found on either side of LIKE or NOT LIKE; being a TreeSet, it iterates in sorted
   * order.
   */
  private final Set<String> likeColumns = new TreeSet<>();
  /**
   * One entry per condition node in visit order; unlike the two sets, repeated conditions are
   * kept.
   */
  private final List<SQLWhereExpression> whereExpressions = new ArrayList<>();

  /**
   * Returns the internal collection itself, so callers see later additions and any change they
   * make affects this visitor.
   */
  public Set<String> getWhereColumns() {
    return whereColumns;
  }

  public Set<String> getLikeColumns() {
    return this.likeColumns;
  }

  public List<SQLWhereExpression> getWhereExpressions() {
    return this.whereExpressions;
  }

  @Override
  public void visit(CreateTable createTable) {
    // Only the AS SELECT query is walked further, through visit(Select).
    super.visit(createTable);
    if (createTable.getSelect() != null) {
      createTable.getSelect().accept(this);
    }
  }

  @Override
  public void visit(CreateView createView) {
    //TODO: recursion, flattened, column table parsing
    if (createView.getSelect() != null) {
      createView.getSelect().accept(this);
    }
  }

  /**
   * The delete target is the only table in scope: its alias is the only one join subqueries can
   * resolve, and it is the single-table fallback for unqualified WHERE columns.
   */
  @Override
  public void visit(Delete delete) {
    super.visit(delete);
    if (delete.getJoins() != null) {
      for (Join join : delete.getJoins()) {
        // Plain joined tables fall to the adapter default and add no alias; only subqueries and
        // nested joins are walked.
        join.getRightItem().accept(new FromItemVisitorImpl(tablesToAliasMap(delete.getTable()), whereColumns));
      }
    }

    if (delete.getWhere() != null) {
      delete.getWhere().accept(new ExpressionVisitorImpl(Collections.singletonList(delete.getTable()),
              tablesToAliasMap(delete.getTable()), whereColumns));
    }
  }

  @Override
  public void visit(Insert insert) {
    super.visit(insert);
    if (insert.getSelect() != null) {
      insert.getSelect().accept(this);
    }
    if (insert.getItemsList() != null) {
      insert.getItemsList().accept(new ItemsListVisitorImpl(this,
              Collections.singletonList(insert.getTable()), tablesToAliasMap(insert.getTable()), whereColumns));
    }
  }

  @Override
  public void visit(Select select) {
    super.visit(select);
    if (select.getWithItemsList() != null) {
      for (WithItem withItem : select.getWithItemsList()) {
        withItem.getSelectBody().accept(new SelectVisitorImpl(whereColumns));  //we're creating a new inner select visitor.
      }
    }

    select.getSelectBody().accept(new SelectVisitorImpl(whereColumns)); //we're creating a new inner select visitor.
  }

  public void visit(Execute execute) {
    if (execute.getExprList() != null) {
      for (Expression expression : execute.getExprList().getExpressions()) {
        expression.accept(new ExpressionVisitorImpl(whereColumns));
      }
    }
  }

  /**
   * Every expression is resolved against the update target when there is one; without a target,
   * columns keep their written names.
   */
  @Override
  public void visit(Update update) {
    super.visit(update);
    if (update.getSelect() != null) {
      update.getSelect().accept(this);
    }

    if (update.getWhere() != null) {
      if (update.getTable() != null) {
        update.getWhere().accept(new ExpressionVisitorImpl(Collections.singletonList(update.getTable()),
                tablesToAliasMap(update.getTable()), whereColumns));
      } else {
        update.getWhere().accept(new ExpressionVisitorImpl(whereColumns));
      }
    }

    // Each join's ON condition is walked with the update target as context; a join with no ON
    // falls back to the WHERE clause.
    if (update.getJoins() != null) {
      for (Join join : update.getJoins()) {
        join.getRightItem().accept(new TableCollectingVisitor());
        if (update.getTable() != null) {
          if (join.getOnExpression() == null && update.getWhere() != null) {
            update.getWhere().accept(new ExpressionVisitorImpl(Collections.singletonList(update.getTable()),
                    tablesToAliasMap(update.getTable()), whereColumns));
          } else if (join.getOnExpression() != null) {
            join.getOnExpression().accept(new ExpressionVisitorImpl(Collections.singletonList(update.getTable()),
                    tablesToAliasMap(update.getTable()), whereColumns));
          }
        }
      }
    }
  }

  /**
   * SET expressions and the items list use the target table for alias and single-table resolution
   * when a target is present.
   */
  public void visit(Replace replace) {
    if (replace.getExpressions() != null) {
      for (Expression e : replace.getExpressions()) {
        if (replace.getTable() != null) {
          e.accept(new ExpressionVisitorImpl(Collections.singletonList(replace.getTable()),
                  tablesToAliasMap(replace.getTable()), whereColumns));
        } else {
          e.accept(new ExpressionVisitorImpl(whereColumns));
        }
      }
    }
    if (replace.getItemsList() != null) {
      replace.getItemsList().accept(new ItemsListVisitorImpl(this,
              Arrays.<Table>asList(replace.getTable()), tablesToAliasMap(replace.getTable()), whereColumns));
    }
  }

  /**
   * The SELECT source, duplicate-update expressions and items list are walked in that order, each
   * using the target table as context when one is set.
   */
  @Override
  public void visit(Upsert upsert) {
    super.visit(upsert);
    if (upsert.getSelect() != null) {
      upsert.getSelect().accept(this);
    }

    if (upsert.getDuplicateUpdateExpressionList() != null) {
      for (Expression expression : upsert.getDuplicateUpdateExpressionList()) {
        if (upsert.getTable() != null) {
          expression.accept(new ExpressionVisitorImpl(Collections.singletonList(upsert.getTable()),
                  tablesToAliasMap(upsert.getTable()), whereColumns));
        } else {
          expression.accept(new ExpressionVisitorImpl(whereColumns));
        }
      }
    }
    if (upsert.getItemsList() != null) {
      upsert.getItemsList().accept(new ItemsListVisitorImpl(this,
              Arrays.<Table>asList(upsert.getTable()), tablesToAliasMap(upsert.getTable()), whereColumns));
    }
  }

  /**
   * The wrapped statement is dispatched back into this visitor, so it is handled like a top-level
   * statement.
   */
  public void visit(ExplainStatement explainStatement) {
    if (explainStatement.getStatement() != null) {
      explainStatement.getStatement().accept(this);
    }
  }

  /**
   * The block's statements are handed back to this visitor, adding to the same collections.
   */
  public void visit(Block block) {
    if (block.getStatements() != null) {
      block.getStatements().accept(this);
    }
  }

  /**
   * The view's query body starts with no inherited aliases.
   */
  public void visit(AlterView alterView) {
    if (alterView.getSelectBody() != null) {
      alterView.getSelectBody().accept(new SelectVisitorImpl(whereColumns));
    }
  }

  /**
   * Every part of the merge is resolved against the merge target only; the USING source's own
   * alias is never added to the map.
   */
  public void visit(Merge merge) {
    if (merge.getUsingSelect() != null) {
      merge.getUsingSelect().accept(new FromItemVisitorImpl(tablesToAliasMap(merge.getTable()), whereColumns));
    }

    if (merge.getMergeInsert() != null) {
      for (Expression expression : merge.getMergeInsert().getValues()) {
        if (merge.getTable() != null) {
          expression.accept(new ExpressionVisitorImpl(Collections.singletonList(merge.getTable()),
                  tablesToAliasMap(merge.getTable()), whereColumns));
        } else {
          expression.accept(new ExpressionVisitorImpl(whereColumns));
        }
      }
    }

    // The update branch's delete condition, its condition and its SET values all use the same
    // target-table context.
    MergeUpdate mergeUpdate = merge.getMergeUpdate();
    if (mergeUpdate != null) {
      if (mergeUpdate.getDeleteWhereCondition() != null) {
        if (merge.getTable() != null) {
          mergeUpdate.getDeleteWhereCondition().accept(new ExpressionVisitorImpl(Collections.singletonList(merge.getTable()),
                  tablesToAliasMap(merge.getTable()), whereColumns));
        } else {
          mergeUpdate.getDeleteWhereCondition().accept(new ExpressionVisitorImpl(whereColumns));
        }
      }
      if (mergeUpdate.getWhereCondition() != null) {
        if (merge.getTable() != null) {
          mergeUpdate.getWhereCondition().accept(new ExpressionVisitorImpl(Collections.singletonList(merge.getTable()),
                  tablesToAliasMap(merge.getTable()), whereColumns));
        } else {
          mergeUpdate.getWhereCondition().accept(new ExpressionVisitorImpl(whereColumns));
        }
      }
      for (Expression expression : mergeUpdate.getValues()) {
        if (merge.getTable() != null) {
          expression.accept(new ExpressionVisitorImpl(Collections.singletonList(merge.getTable()),
                  tablesToAliasMap(merge.getTable()), whereColumns));
        } else {
          expression.accept(new ExpressionVisitorImpl(whereColumns));
        }
      }
    }
  }

  /**
   * Top-level VALUES rows have no table context, so columns keep their written names.
   */
  public void visit(ValuesStatement valuesStatement) {
    if (valuesStatement.getExpressions() != null) {
      for (Expression expression : valuesStatement.getExpressions()) {
        expression.accept(new ExpressionVisitorImpl(whereColumns));
      }
    }
  }

  /**
   * Gathers the plain tables named in FROM and every JOIN; for FROM orders o JOIN customers c this
   * returns {o=orders, c=customers}, while derived tables add nothing.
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

  private Map<String, Table> tablesToAliasMap(Table table) {
    return tablesToAliasMap(Collections.singletonList(table));
  }

  /**
   * Keys each table by its alias and keeps only tables with both a name and an alias, so unaliased
   * tables are resolved only through the single-table fallback or their own qualifier.
   */
  private Map<String, Table> tablesToAliasMap(List<Table> tables) {
    Predicate<Table> nonEmptyNameAndAlias = table -> {
      TableAccessor ta = TableAccessor.accessor(table);
      return !ta.isEmptyName() && !ta.isEmptyAlias();
    };

    // When two tables share an alias the first one wins: [orders o, items o] yields {o=orders}.
    return tables.stream()
            .filter(nonEmptyNameAndAlias)
            .collect(Collectors.toMap(t -> t.getAlias().getName(), t -> t,
            (existingVal, newVal) -> existingVal));
  }

  /**
   * Records plain Table from-items in visit order; other from-item kinds fall to the adapter's
   * defaults, which record nothing.
   */
  private class TableCollectingVisitor extends FromItemVisitorAdapter {
    private final ArrayList<Table> tables = new ArrayList<>();

    public void visit(Table table) {
      tables.add(table);
    }

    private List<Table> getTables() {
      return tables;
    }
  }

  /**
   * Walks one query body at a time; the inherited alias map is only read, because
   * visit(PlainSelect) copies it before adding its own tables.
   */
  @SuppressWarnings("checkstyle:MethodCount")
  private class SelectVisitorImpl extends SelectVisitorAdapter {

    // map table alias String to table that it references
    // used to resolve column alias to full name if tables are in query
    private final Map<String, Table> aliasMap;
    /**
     * The set columns are written to: the outer set, or a throwaway set when built by a per-node
     * expression visitor.
     */
    private final Collection<String> whereColumns;

    /**
     * No inherited aliases; used for top-level bodies and for subqueries reached from expressions.
     */
    SelectVisitorImpl(Collection<String> whereColumns) {
      this(new HashMap<>(), whereColumns);
    }

    SelectVisitorImpl(Map<String, Table> aliasMap, Collection<String> whereColumns) {
      this.aliasMap = aliasMap;
      this.whereColumns = whereColumns;
    }

    @Override
    public void visit(PlainSelect plainSelect) {
      super.visit(plainSelect);

      // Aliases from this query's own FROM and JOIN tables are merged with the aliases passed in
      // from the enclosing query; putAll lets an inner alias override an outer one with the same
      // name.
      Map<String, Table> mergedAliasMap = new HashMap<>(aliasMap);
      mergedAliasMap.putAll(collectTables(plainSelect));

      // Only the FROM item feeds this list: with FROM orders JOIN items it is [orders], and when
      // FROM is a subquery it stays empty, so visit(Column) has no single-table fallback.
      List<Table> tables = Collections.emptyList();
      if (plainSelect.getFromItem() != null) {
        // Subqueries in FROM are walked with the merged aliases; a second, table-collecting pass
        // over the same item yields the plain table list.
        plainSelect.getFromItem().accept(new FromItemVisitorImpl(mergedAliasMap, whereColumns));
        TableCollectingVisitor fromItemVisitor = new TableCollectingVisitor();
        plainSelect.getFromItem().accept(fromItemVisitor);
        tables = fromItemVisitor.getTables();
      }

      // Plain select-list columns are not recorded here; only subqueries nested in select
      // expressions are walked.
      for (SelectItem selectItem : plainSelect.getSelectItems()) {
        selectItem.accept(new SelectItemVisitorImpl(mergedAliasMap, whereColumns));
      }

      if (plainSelect.getJoins() != null) {
        for (Join join : plainSelect.getJoins()) {
          join.getRightItem().accept(new FromItemVisitorImpl(mergedAliasMap, whereColumns));
        }
      }

      if (plainSelect.getWhere() != null) {
        plainSelect.getWhere().accept(new ExpressionVisitorImpl(tables, mergedAliasMap, whereColumns));
      }

      // HAVING and CONNECT BY get no table list, so only qualified columns are resolved there.
      if (plainSelect.getHaving() != null) {
        plainSelect.getHaving().accept(new ExpressionVisitorImpl(mergedAliasMap, whereColumns));
      }

      if (plainSelect.getOracleHierarchical() != null) {
        plainSelect.getOracleHierarchical().accept(new ExpressionVisitorImpl(mergedAliasMap, whereColumns));
      }
    }

    //TODO: this is missing FlattenedColumns
    // AND doesn't give table names
    @Override
    public void visit(SetOperationList setOpList) {
      // Each branch of the set operation re-enters this visitor with the same inherited alias map.
      super.visit(setOpList);
      for (SelectBody selectBody : setOpList.getSelects()) {
        selectBody.accept(this);
      }
    }

    @Override
    public void visit(WithItem withItem) {
      super.visit(withItem);
      withItem.getSelectBody().accept(this);
    }


    @Override
    public void visit(ValuesStatement valuesStatement) {
      // VALUES rows inside a query get no table or alias context.
      if (valuesStatement.getExpressions() != null) {
        for (Expression expression : valuesStatement.getExpressions()) {
          expression.accept(new ExpressionVisitorImpl(whereColumns));
        }
      }
    }
  }

  /**
   * The base ExpressionVisitorAdapter records no columns itself; its only effect is to pass
   * subqueries inside a select expression to a SelectVisitorImpl that inherits this query's
   * aliases.
   */
  private class SelectItemVisitorImpl extends SelectItemVisitorAdapter {

    private final Map<String, Table> aliasMap;
    private final Collection<String> whereColumns;

    SelectItemVisitorImpl(Map<String, Table> aliasMap, Collection<String> whereColumns) {
      this.aliasMap = aliasMap;
      this.whereColumns = whereColumns;
    }

    @Override
    public void visit(SelectExpressionItem item) {
      super.visit(item);
      // Analytic expressions are skipped entirely, so nothing inside them, subqueries included, is
      // visited.
      ExpressionVisitorAdapter expressionVisitorAdapter = new ExpressionVisitorAdapter() {
        public void visit(AnalyticExpression expr) {
          //for now do nothing. Getting partition needs work
        }
      };
      expressionVisitorAdapter.setSelectVisitor(new SelectVisitorImpl(aliasMap, whereColumns));
      if (item.getExpression() != null) {
        item.getExpression().accept(expressionVisitorAdapter);
      }
    }
  }

  /**
   * Descends into the from-item kinds that can contain queries; plain tables get the adapter
   * default, so table aliases come from collectTables, not from here.
   */
  @SuppressWarnings("checkstyle:HiddenField")
  private class FromItemVisitorImpl extends FromItemVisitorAdapter {

    private final Map<String, Table> aliasMap;
    private final Collection<String> whereColumns;

    FromItemVisitorImpl(Map<String, Table> aliasMap, Collection<String> whereColumns) {
      this.aliasMap = aliasMap;
      this.whereColumns = whereColumns;
    }

    @Override
    public void visit(SubSelect subSelect) {
      super.visit(subSelect);
      // The subquery body inherits the caller's alias map, so a derived table can resolve outer
      // aliases; its WITH items are visited after the body.
      subSelect.getSelectBody().accept(new SelectVisitorImpl(aliasMap, whereColumns));
      if (subSelect.getWithItemsList() != null) {
        for (WithItem withItem : subSelect.getWithItemsList()) {
          withItem.accept(new SelectVisitorImpl(aliasMap, whereColumns));
        }
      }
    }

    @Override
    public void visit(SubJoin subJoin) {
      super.visit(subJoin);
      // The Optional chains skip a missing left item, join list or right item instead of failing
      // on null; each part is walked by this same visitor.
      Optional.of(subJoin)
              .map(SubJoin::getLeft)
              .ifPresent(left -> left.accept(this));
      Optional.of(subJoin)
              .map(SubJoin::getJoinList)
              .ifPresent(joinList -> joinList.forEach(join ->
                      Optional.of(join)
                              .map(Join::getRightItem)
                              .ifPresent(rightItem -> rightItem.accept(this))
              ));
    }

    public void visit(LateralSubSelect lateralSubSelect) {
      if (lateralSubSelect.getSubSelect() != null) {
        // The lateral subquery's body inherits the caller's aliases, like a plain derived table.
        lateralSubSelect.getSubSelect().getSelectBody().accept(
                new SelectVisitorImpl(aliasMap, whereColumns));
      }
    }

    public void visit(ParenthesisFromItem parenthesisFromItem) {
      if (parenthesisFromItem.getFromItem() != null) {
        // The parenthesised item is walked by this same visitor with the same aliases.
        parenthesisFromItem.getFromItem().accept(this);
      }
    }
  }

  /**
   * Has two roles: with sqlExpression null it records columns into whereColumns through the
   * adapter's recursion, and for each condition node it builds a second instance bound to a new
   * SQLWhereExpression that gathers just that node's columns.
   */
  @SuppressWarnings("checkstyle:MethodCount")
  private class ExpressionVisitorImpl extends ExpressionVisitorAdapter {
    /**
     * Tables in scope for unqualified columns; visit(Column) uses the list only when it holds
     * exactly one table.
     */
    private final List<Table> tables;
    private final Map<String, Table> aliasMap;
    private final Collection<String> whereColumns;
    /**
     * When set, each resolved column is also added to this expression; only the two constructors
     * that take an expression set it.
     */
    private SQLWhereExpression sqlExpression;
    /**
     * True only while this instance walks the operand of a NotExpression; per-node visitors are
     * new instances and start with it false.
     */
    private boolean isNot;


    ExpressionVisitorImpl(Map<String, Table> aliasMap, Collection<String> whereColumns) {
      this(Collections.emptyList(), aliasMap, whereColumns);
    }

    ExpressionVisitorImpl(List<Table> tables, Map<String, Table> aliasMap, Collection<String> whereColumns) {
      // Subqueries reached from this expression get a fresh SelectVisitorImpl with no inherited
      // aliases that writes to the same column set.
      this.setSelectVisitor(new SelectVisitorImpl(whereColumns));

      this.tables = tables;
      this.aliasMap = aliasMap;
      this.whereColumns = whereColumns;
    }

    ExpressionVisitorImpl(Collection<String> whereColumns) {
      this(Collections.emptyList(), Collections.emptyMap(), whereColumns);
    }

    /**
     * Used for LIKE, where the column set passed in is likeColumns instead of the outer set.
     */
    ExpressionVisitorImpl(List<Table> tables, Map<String, Table> aliasMap, Collection<String> whereColumns, SQLWhereExpression expression) {
      this.setSelectVisitor(new SelectVisitorImpl(whereColumns));

      this.tables = tables;
      this.aliasMap = aliasMap;
      this.whereColumns = whereColumns;
      this.sqlExpression = expression;
    }

    /**
     * The per-node visitor writes to a throwaway set, because the parent's super.visit has already
     * put the same columns in the outer set; here they only need to reach the expression.
     */
    ExpressionVisitorImpl(List<Table> tables, Map<String, Table> aliasMap, SQLWhereExpression expression) {
      this(tables, aliasMap, new HashSet<>());
      this.sqlExpression = expression;
    }

    @Override
    public void visit(Column column) {
      // Resolution order: the qualifier through the alias map, then the qualifier as a table name,
      // then the single table in scope. With aliasMap {o=orders}, o.id gives orders.id; with
      // tables [orders], an unqualified id gives orders.id; with no match it stays as written.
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

      String columnName = tableName.isEmpty() ? column.getFullyQualifiedName() : tableName + "." + column.getColumnName();
      // Quoted identifiers are stored without quotes, so "orders"."id" and orders.id give the same
      // entry.
      columnName = columnName.replaceAll("\"", "");
      whereColumns.add(columnName);

      if (this.sqlExpression != null) {
        this.sqlExpression.addColumn(columnName);
      }
    }

    @Override
    public void visit(AnyComparisonExpression expr) {
      super.visit(expr);
      if (expr.getSubSelect() != null && expr.getSubSelect().getSelectBody() != null) {
        // ANY, SOME or ALL subquery bodies get a fresh SelectVisitorImpl, so their columns are
        // recorded but outer aliases can't be resolved inside.
        expr.getSubSelect().getSelectBody().accept(new SelectVisitorImpl(whereColumns));
      }

    }

    @Override
    public void visit(LikeExpression expr) {
      // super.visit records both sides in the outer set first; the second pass puts the same
      // columns into likeColumns and into e.
      super.visit(expr);
      String operator = expr.isNot()? "NOT LIKE" : "LIKE";
      SQLWhereExpression e = new SQLWhereExpression(operator, expr.toString());
      ExpressionVisitorImpl expressionVisitor = new ExpressionVisitorImpl(tables, aliasMap, likeColumns, e);

      // With no select visitor, the adapter skips subquery bodies, so a subquery's columns are not
      // attributed to this node.
      expressionVisitor.setSelectVisitor(null);

      expr.getLeftExpression().accept(expressionVisitor);
      expr.getRightExpression().accept(expressionVisitor);

      whereExpressions.add(e);
    }

    /**
     * Shared by =, <>, <, <=, > and >=: with aliasMap {o=orders}, o.id = 5 yields an entry with
     * operator =, text o.id = 5 and column orders.id.
     */
    private void addBinaryExpression(ComparisonOperator expr) {
      SQLWhereExpression e = new SQLWhereExpression(expr.getStringExpression(), expr.toString());
      ExpressionVisitorImpl expressionVisitor = new ExpressionVisitorImpl(tables, aliasMap, e);

      expressionVisitor.setSelectVisitor(null);

      expr.getLeftExpression().accept(expressionVisitor);
      expr.getRightExpression().accept(expressionVisitor);

      whereExpressions.add(e);
    }

    @Override
    public void visit(MinorThan expr) {
      super.visit(expr);
      addBinaryExpression(expr);
    }

    @Override
    public void visit(MinorThanEquals expr) {
      super.visit(expr);
      addBinaryExpression(expr);
    }

    @Override
    public void visit(NotEqualsTo expr) {
      super.visit(expr);
      addBinaryExpression(expr);
    }

    /**
     * The operand and both bounds are walked, so BETWEEN with column bounds lists all three
     * columns in e.
     */
    @Override
    public void visit(Between expr) {
      super.visit(expr);
      String operator = expr.isNot()? "NOT BETWEEN" : "BETWEEN";
      SQLWhereExpression e = new SQLWhereExpression(operator, expr.toString());
      ExpressionVisitorImpl expressionVisitor = new ExpressionVisitorImpl(tables, aliasMap, e);

      expressionVisitor.setSelectVisitor(null);

      expr.getLeftExpression().accept(expressionVisitor);
      expr.getBetweenExpressionStart().accept(expressionVisitor);
      expr.getBetweenExpressionEnd().accept(expressionVisitor);

      whereExpressions.add(e);
    }
    @Override
    public void visit(EqualsTo expr) {
      super.visit(expr);
      addBinaryExpression(expr);
    }

    @Override
    public void visit(GreaterThan expr) {
      super.visit(expr);
      addBinaryExpression(expr);
    }

    @Override
    public void visit(GreaterThanEquals expr) {
      super.visit(expr);
      addBinaryExpression(expr);
    }

    @Override
    public void visit(IsNullExpression expr) {
      super.visit(expr);
      // Only the tested operand is walked; the operator text reflects the IS NOT flag.
      String operator = expr.isNot()? "IS NOT NULL" : "IS NULL";
      SQLWhereExpression e = new SQLWhereExpression(operator, expr.toString());
      ExpressionVisitorImpl expressionVisitor = new ExpressionVisitorImpl(tables, aliasMap, e);

      expressionVisitor.setSelectVisitor(null);

      expr.getLeftExpression().accept(expressionVisitor);

      whereExpressions.add(e);
    }

    @Override
    public void visit(NotExpression notExpr) {
      // The flag brackets the walk of the negated operand so visit(ExistsExpression) can tell it
      // is under NOT.
      isNot = true;
      super.visit(notExpr);
      isNot = false;
    }

    @Override
    public void visit(ExistsExpression expr) {
      super.visit(expr);
      // Under a NotExpression, both the operator and the stored text get a NOT prefix added.
      String operator = isNot? "NOT " + expr.getStringExpression() : expr.getStringExpression();
      String expression = isNot? "NOT " + expr.toString() : expr.toString();
      SQLWhereExpression e = new SQLWhereExpression(operator, expression);
      ExpressionVisitorImpl expressionVisitor = new ExpressionVisitorImpl(tables, aliasMap, e);

      expressionVisitor.setSelectVisitor(null);

      expr.getRightExpression().accept(expressionVisitor);

      whereExpressions.add(e);
    }


    @Override
    public void visit(Function function) {
      // Named parameters are walked as an item list by this visitor as well, so their columns are
      // recorded in addition to those super.visit covers.
      super.visit(function);
      if (function.getNamedParameters() != null) {
        function.getNamedParameters().accept(this);
      }
    }

    @Override
    public void visit(InExpression expr) {
      // Only the left operand (a single expression or a row list) is fed to the per-node visitor,
      // so e lists the tested columns; the right-hand list or subquery is only walked by
      // super.visit.
      super.visit(expr);
      String operator = expr.isNot()? "NOT IN" : "IN";
      SQLWhereExpression e = new SQLWhereExpression(operator, expr.toString());
      ExpressionVisitorImpl expressionVisitor = new ExpressionVisitorImpl(tables, aliasMap, e);
      if (expr.getLeftExpression() != null) {
        expr.getLeftExpression().accept(expressionVisitor);
      } else if (expr.getLeftItemsList() != null) {
        expr.getLeftItemsList().accept(expressionVisitor);
      }

      whereExpressions.add(e);
    }

    public void visit(OracleHierarchicalExpression expr) {
      // The CONNECT BY condition is walked unconditionally; START WITH is walked only when
      // present.
      expr.getConnectExpression().accept(this);
      if (expr.getStartExpression() != null) {
        expr.getStartExpression().accept(this);
      }
    }

  }
}
