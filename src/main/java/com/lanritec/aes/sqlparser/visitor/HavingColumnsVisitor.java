/*
 * Walks a parsed SQL statement and fills one shared string set, which it hands to the HAVING
 * visitor and the items-list visitor. Each statement kind sends its nested selects to
 * SelectVisitorImpl, its FROM items to FromItemVisitorImpl and its loose expressions to
 * ExpressionVisitorImpl. These nested visitors call each other recursively, so subqueries at any
 * depth are reached. For each plain select, an alias-to-table map is built from the outer scope
 * plus the local FROM and joins. That map, the FROM tables and the shared set are then given to
 * HavingExpressionVisitorImpl. Callers accept a statement with this visitor and then read
 * getHavingColumns.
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
 * Only the statement kinds handled below are walked; other kinds fall back to the methods
 * inherited from StatementVisitorAdapter.
 */
public class HavingColumnsVisitor extends StatementVisitorAdapter {

	/**
	 * Shared by reference with every nested visitor created below, so results from all depths of
	 * the statement collect in this one set, and repeated visits of the same clause collapse to
	 * single entries.
	 */
	private final Set<String> havingColumns = new HashSet<>();
	private final Set<String> havingExpression = new HashSet<>();

	@Override
	public void visit(CreateTable createTable) {
		super.visit(createTable);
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

	/**
	 * Joined items are resolved only against the alias of the delete target table; an unaliased
	 * target gives an empty map.
	 */
	@Override
	public void visit(Delete delete) {
		super.visit(delete);
		if (delete.getJoins() != null) {
			for (Join join : delete.getJoins()) {
				join.getRightItem().accept(new FromItemVisitorImpl(
									tablesToAliasMap(delete.getTable()), 
									havingColumns));
			}
		}
		if (delete.getWhere() != null) {
			delete.getWhere().accept(new ExpressionVisitorImpl());
		}
	}

	/**
	 * A source SELECT is sent back through this visitor, so its WITH items and body are walked as
	 * a full Select. An items list gets the target table both as the table list and as the alias
	 * map.
	 */
	@Override
	public void visit(Insert insert) {
		super.visit(insert);
		if (insert.getSelect() != null) {
			insert.getSelect().accept(this);
		}
		if (insert.getItemsList() != null) {
			insert.getItemsList().accept(
							new ItemsListVisitorImpl(
									this, 
									Collections.singletonList(insert.getTable()), 
									tablesToAliasMap(insert.getTable()),
									havingColumns));
		}
	}

	/**
	 * WITH items and the main body each get a fresh select visitor with an empty alias map, so
	 * aliases defined in one CTE are not visible to the others or to the body; only the result set
	 * is shared.
	 */
	@Override
	public void visit(Select select) {
		super.visit(select);
		if (select.getWithItemsList() != null) {
			for (WithItem withItem : select.getWithItemsList()) {
				withItem.getSelectBody().accept(new SelectVisitorImpl(havingColumns));
			}
		}
		select.getSelectBody().accept(new SelectVisitorImpl(havingColumns));
	}

	/**
	 * Each argument expression of the EXECUTE call is walked so subqueries inside it are reached.
	 */
	public void visit(Execute execute) {
		if (execute.getExprList() != null) {
			for (Expression expression : execute.getExprList().getExpressions()) {
				expression.accept(new ExpressionVisitorImpl());
			}
		}
	}

	/**
	 * One expression visitor is reused for WHERE, SET expressions and join conditions; its only
	 * configuration is a select visitor bound to the shared set.
	 */
	@Override
	public void visit(Update update) {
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
				// For a join without ON, the WHERE is walked in its place and the loop moves on.
				// Because results go into a set, walking the same WHERE several times adds no
				// duplicates.
				if (join.getOnExpression() == null && update.getWhere() != null) {
					update.getWhere().accept(expressionVisitor);
					continue;
				}
				if (join.getOnExpression() != null) {
					join.getOnExpression().accept(expressionVisitor);
				}
			}
		}
	}

	public void visit(Replace replace) {
		if (replace.getExpressions() != null) {
			for (Expression expression : replace.getExpressions()) {
				expression.accept(new ExpressionVisitorImpl());
			}
		}
		if (replace.getItemsList() != null) {
			replace.getItemsList().accept(
						new ItemsListVisitorImpl(
								this, 
								Collections.singletonList(replace.getTable()), 
								tablesToAliasMap(replace.getTable()),
								havingColumns));
		}
	}

	/**
	 * Each ON DUPLICATE update expression gets its own expression visitor; the source SELECT and
	 * items list follow the same routes as for Insert.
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
			upsert.getItemsList().accept(
							new ItemsListVisitorImpl(
									this, 
									Collections.singletonList(upsert.getTable()), 
									tablesToAliasMap(upsert.getTable()),
									havingColumns));
		}
	}

	public void visit(ExplainStatement explainStatement) {
		if (explainStatement.getStatement() != null) {
			explainStatement.getStatement().accept(this);
		}
	}

	/**
	 * The block's statements are walked by this same visitor, so each inner statement is handled
	 * by the method for its kind.
	 */
	public void visit(Block block) {
		if (block.getStatements() != null)
			block.getStatements().accept(this);
	}

	/**
	 * Unlike CreateView, the body goes straight to a select visitor with an empty alias map
	 * instead of being sent back through this visitor.
	 */
	public void visit(AlterView alterView) {
		if (alterView.getSelectBody() != null) {
			alterView.getSelectBody().accept(new SelectVisitorImpl(havingColumns));
		}
	}

	/**
	 * The USING subquery is resolved against the alias of the merge target; insert values, update
	 * values and both update conditions share one expression visitor.
	 */
	public void visit(Merge merge) {
		ExpressionVisitorImpl expressionVisitor = new ExpressionVisitorImpl();
		if (merge.getUsingSelect() != null) {
			merge.getUsingSelect().accept(new FromItemVisitorImpl(tablesToAliasMap(merge.getTable()), havingColumns));
		}

		if (merge.getMergeInsert() != null) {
			for (Expression expression : merge.getMergeInsert().getValues())
				expression.accept(expressionVisitor);
		}

		MergeUpdate mergeUpdate = merge.getMergeUpdate();
		if (mergeUpdate != null) {
			if (mergeUpdate.getDeleteWhereCondition() != null) {
				mergeUpdate.getDeleteWhereCondition().accept(expressionVisitor);
			}
			if (mergeUpdate.getWhereCondition() != null) {
				mergeUpdate.getWhereCondition().accept(expressionVisitor);
			}
			for (Expression expression : mergeUpdate.getValues())
				expression.accept(expressionVisitor);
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
	 * Only direct Table nodes in the FROM item and in each join's right item are recorded, so
	 * aliases of subqueries and other from-items never enter the map. A null join list is treated
	 * as empty.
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
	 * Tables lacking a name or an alias, as reported by TableAccessor, are dropped, and the rest
	 * are keyed by alias name. For example, orders o, items o, users gives {o=orders}: users has
	 * no alias and the second o loses to the merge function.
	 */
	private Map<String, Table> tablesToAliasMap(List<Table> tables) {
		Predicate<Table> nonEmptyNameAndAlias = table -> {
			TableAccessor ta = TableAccessor.accessor(table);
			return !ta.isEmptyName() && !ta.isEmptyAlias();
		};

		// keeps the first table seen for a duplicate alias
		return tables.stream()
				.filter(nonEmptyNameAndAlias)
				.collect(Collectors.toMap(t -> t.getAlias().getName(), t -> t, (existingVal, newVal) -> existingVal));
	}

	/**
	 * Returns the field itself, so reading it after the walk sees every addition made by the
	 * nested visitors.
	 */
	public Set<String> getHavingColumns() {
		return havingColumns;
	}

	public Set<String> getHavingExpression() {
		return havingExpression;
	}

	/**
	 * Subqueries found inside expressions are walked by a select visitor with an empty alias map,
	 * so a subquery in a WHERE or SET does not see the enclosing query's aliases.
	 */
	private class ExpressionVisitorImpl extends ExpressionVisitorAdapter {
		ExpressionVisitorImpl() {
			setSelectVisitor(new SelectVisitorImpl(havingColumns));
		}

		@Override
		public void visit(AnyComparisonExpression expr) {
			super.visit(expr);
			// The ANY/ALL subquery body is walked with another fresh select visitor, but only when
			// both the subselect and its body are present.
			if (expr.getSubSelect() != null && expr.getSubSelect().getSelectBody() != null) {
				expr.getSubSelect().getSelectBody().accept(new SelectVisitorImpl(havingColumns));
			}
		}
	}

	/**
	 * Unlike the expression path, this passes the caller's alias map down, so derived tables,
	 * lateral subqueries and subjoins resolve against the enclosing scope's aliases as well as
	 * their own.
	 */
	private class FromItemVisitorImpl extends FromItemVisitorAdapter {

		private final Map<String, Table> aliasMap;
		private final Collection<String> havingColumns;

		FromItemVisitorImpl(Map<String, Table> aliasMap, Collection<String> havingColumns) {
			this.aliasMap = aliasMap;
			this.havingColumns = havingColumns;
		}

		@Override
		public void visit(SubSelect subSelect) {
			super.visit(subSelect);
			subSelect.getSelectBody().accept(new SelectVisitorImpl(aliasMap, havingColumns));
			// WITH items attached to the subselect go through SelectVisitorImpl's WithItem method,
			// which walks each item's body with the same alias map.
			if (subSelect.getWithItemsList() != null) {
				for (WithItem withItem : subSelect.getWithItemsList()) {
					withItem.accept(new SelectVisitorImpl(aliasMap, havingColumns));
				}
			}
		}

		@Override
		public void visit(SubJoin subJoin) {
			super.visit(subJoin);
			// Optional guards each step, so a subjoin missing its left item, its join list or a
			// join's right item is skipped rather than failing; each item that is present goes
			// back through this visitor.
			Optional.of(subJoin)
					.map(SubJoin::getLeft)
					.ifPresent(left -> left.accept(this));
			Optional.of(subJoin)
					.map(SubJoin::getJoinList)
					.ifPresent(joinList -> joinList.forEach(join -> 
						Optional.of(join)
								.map(Join::getRightItem)
								.ifPresent(rightItem -> rightItem.accept(this))));
		}

		public void visit(LateralSubSelect lateralSubSelect) {
			if (lateralSubSelect.getSubSelect() != null) {
				lateralSubSelect.getSubSelect().getSelectBody().accept(
														new SelectVisitorImpl(aliasMap, havingColumns));
			}
		}

		public void visit(ParenthesisFromItem parenthesisFromItem) {
			if (parenthesisFromItem.getFromItem() != null) {
				parenthesisFromItem.getFromItem().accept(this);
			}
		}
	}

	/**
	 * Walks a select-list expression only to reach subqueries inside it, handing them the merged
	 * alias map of the select that contains the item.
	 */
	private class SelectItemVisitorImpl extends SelectItemVisitorAdapter {

		private final Map<String, Table> aliasMap;
		private final Collection<String> havingByColumns;

		SelectItemVisitorImpl(Map<String, Table> aliasMap, Collection<String> havingByColumns) {
			this.aliasMap = aliasMap;
			this.havingByColumns = havingByColumns;
		}

		@Override
		public void visit(SelectExpressionItem item) {
			super.visit(item);
			// analytic expressions are not descended into
			ExpressionVisitorAdapter expressionVisitorAdapter = new ExpressionVisitorAdapter() {
				public void visit(AnalyticExpression expr) {
				}
			};
			expressionVisitorAdapter.setSelectVisitor(new SelectVisitorImpl(aliasMap, havingByColumns));
			if (item.getExpression() != null) 
				item.getExpression().accept(expressionVisitorAdapter);
		}
	}

	/**
	 * The one-argument constructor starts from an empty alias map. The two-argument form carries
	 * the enclosing scope's aliases, which visit(PlainSelect) copies and never changes.
	 */
	private class SelectVisitorImpl extends SelectVisitorAdapter {

		private final Map<String, Table> aliasMap;
		private final Collection<String> havingByColumns;

		SelectVisitorImpl(Collection<String> havingByColumns) {
			this(new HashMap<>(), havingByColumns);
		}

		SelectVisitorImpl(Map<String, Table> aliasMap, Collection<String> havingByColumns) {
			this.aliasMap = aliasMap;
			this.havingByColumns = havingByColumns;
		}

		@Override
		public void visit(PlainSelect plainSelect) {
			super.visit(plainSelect);   

			Map<String, Table> mergedAliasMap = new HashMap<>(aliasMap);
			// The aliases passed in from the outer scope are applied first, so when an outer alias
			// has the same name as a local one, the local table wins.
			mergedAliasMap.putAll(collectTables(plainSelect));
			// Stays empty when there is no FROM item. Otherwise it holds only the Table nodes
			// directly in the FROM item, not those of joins, and this list is what the HAVING
			// visitor receives.
			List<Table> tables = Collections.emptyList();
			
			if (plainSelect.getFromItem() != null) {
				// The FROM item is walked twice: once to descend into any subqueries with the
				// merged map, and once to collect its bare tables.
				plainSelect.getFromItem().accept(new FromItemVisitorImpl(mergedAliasMap, havingByColumns));
				TableCollectingVisitor fromItemVisitor = new TableCollectingVisitor();
				plainSelect.getFromItem().accept(fromItemVisitor);
			    tables = fromItemVisitor.getTables();
			}

			for (SelectItem selectItem : plainSelect.getSelectItems()) {
				selectItem.accept(new SelectItemVisitorImpl(mergedAliasMap, havingByColumns));
			}

			if (plainSelect.getJoins() != null) {
				for (Join join : plainSelect.getJoins()) {
					join.getRightItem().accept(new FromItemVisitorImpl(mergedAliasMap, havingByColumns));
				}
			}
			if (plainSelect.getWhere() != null) {
				plainSelect.getWhere().accept(new ExpressionVisitorImpl());
			}
			// The HAVING visitor gets this outer visitor, the FROM tables, the merged alias map
			// and the shared set. WHERE and the Oracle hierarchical clause go through the plain
			// expression visitor instead, with no alias map.
			if (plainSelect.getHaving() != null) {
				plainSelect.getHaving().accept(
							new HavingExpressionVisitorImpl(
									HavingColumnsVisitor.this, 
									tables, 
									mergedAliasMap, 
									havingByColumns));
			}
			if (plainSelect.getOracleHierarchical() != null) {
				plainSelect.getOracleHierarchical().accept(new ExpressionVisitorImpl());
			}
		}

		@Override
		public void visit(SetOperationList setOpList) {
			super.visit(setOpList);
			// Each branch of the set operation is walked with this same visitor, so all branches
			// share one outer alias map.
			for (SelectBody selectBody : setOpList.getSelects()) {
				selectBody.accept(this);
			}
		}

		@Override
		public void visit(WithItem withItem) {
			super.visit(withItem);
			withItem.getSelectBody().accept(this);
		}

		/**
		 * Each value expression is walked with an expression visitor whose subqueries start with
		 * empty alias maps.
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
	 * Records Table nodes in the order they are visited. Other from-item kinds use the adapter's
	 * inherited methods, which record nothing here.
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
}
