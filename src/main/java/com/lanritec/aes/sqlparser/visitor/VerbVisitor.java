/*
 * Classifies a parsed JSqlParser statement by a lowercase verb such as "select", "insert" or
 * "merge", counts the statements and plain selects it meets, and records whether a DISTINCT was
 * seen. The outer visitor handles each statement type and hands the nested parts to private inner
 * visitors for selects, select items, FROM items and expressions. These inner visitors are
 * non-static and update the outer instance's counter and distinct flag directly, so one
 * VerbVisitor gathers totals across the whole tree. Read the getters only after the statement has
 * accepted this visitor; each instance is meant for one statement, since its state is never reset.
 */
package com.lanritec.aes.sqlparser.visitor;

import java.util.Optional;

import net.sf.jsqlparser.expression.AnalyticExpression;
import net.sf.jsqlparser.expression.AnyComparisonExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitorAdapter;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.statement.Block;
import net.sf.jsqlparser.statement.Commit;
import net.sf.jsqlparser.statement.DeclareStatement;
import net.sf.jsqlparser.statement.DescribeStatement;
import net.sf.jsqlparser.statement.ExplainStatement;
import net.sf.jsqlparser.statement.SetStatement;
import net.sf.jsqlparser.statement.ShowColumnsStatement;
import net.sf.jsqlparser.statement.ShowStatement;
import net.sf.jsqlparser.statement.StatementVisitorAdapter;
import net.sf.jsqlparser.statement.UseStatement;
import net.sf.jsqlparser.statement.alter.Alter;
import net.sf.jsqlparser.statement.create.index.CreateIndex;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import net.sf.jsqlparser.statement.create.view.AlterView;
import net.sf.jsqlparser.statement.create.view.CreateView;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.drop.Drop;
import net.sf.jsqlparser.statement.execute.Execute;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.merge.Merge;
import net.sf.jsqlparser.statement.merge.MergeUpdate;
import net.sf.jsqlparser.statement.replace.Replace;
import net.sf.jsqlparser.statement.select.Distinct;
import net.sf.jsqlparser.statement.select.FromItemVisitorAdapter;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.LateralSubSelect;
import net.sf.jsqlparser.statement.select.ParenthesisFromItem;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SelectItemVisitorAdapter;
import net.sf.jsqlparser.statement.select.SelectVisitorAdapter;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.SubJoin;
import net.sf.jsqlparser.statement.select.SubSelect;
import net.sf.jsqlparser.statement.select.WithItem;
import net.sf.jsqlparser.statement.truncate.Truncate;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.upsert.Upsert;
import net.sf.jsqlparser.statement.values.ValuesStatement;

public class VerbVisitor extends StatementVisitorAdapter {

	/**
	 * Stays "unknown" when the statement type has no override here, because the adapter's other
	 * visit methods do nothing.
	 */
	private String verb = "unknown";

	/**
	 * Each non-select statement adds one, and every PlainSelect reached adds one; for example, an
	 * UPDATE whose WHERE holds one subquery ends at 2.
	 */
	private int verbCounter = 0;

	/**
	 * Set from the last PlainSelect that carries a Distinct; a later select without one does not
	 * clear it.
	 */
	private boolean isDistinct = false;

	public String getVerb() {
		return verb;
	}

	public boolean hasDistinct() {
		return isDistinct;
	}

	public void visit(Commit commit) {
		verbCounter++;
		verb = "commit";
	}

	/**
	 * Adds nothing to the counter itself, so a plain SELECT counts 1 through SelectVisitorImpl,
	 * and each WITH body also adds its own count.
	 */
	public void visit(Select select) {

		if (select.getWithItemsList() != null) {
			for (WithItem withItem : select.getWithItemsList()) {
				withItem.getSelectBody().accept(new SelectVisitorImpl());
			}
		}

		if (select.getSelectBody() != null) {
			select.getSelectBody().accept(new SelectVisitorImpl());
		}

		// Assigned after the nested visits; when a select is visited through accept(this) from an
		// outer statement, the outer method then overwrites this value.
		verb = "select";
	}

	public void visit(Delete delete) {

		verbCounter++;

		if (delete.getJoins() != null) {
			for (Join join : delete.getJoins()) {
				join.getRightItem().accept(new FromItemVisitorImpl());
			}
		}

		if (delete.getWhere() != null) {
			delete.getWhere().accept(new ExpressionVisitorImpl());
		}

		verb = "delete";
	}

	public void visit(Update update) {

		verbCounter++;

		// Visiting through this visitor sets the verb to "select", which the assignment below then
		// replaces, so an UPDATE keeps "update" while its select still adds to the counter.
		if (update.getSelect() != null) {
			update.getSelect().accept(this);
		}

		if (update.getWhere() != null) {
			update.getWhere().accept(new ExpressionVisitorImpl());
		}

		verb = "update";
	}

	public void visit(Insert insert) {

		verbCounter++;

		// For INSERT ... SELECT with one plain select, the counter ends at 2: one for the insert
		// and one for the select.
		if (insert.getSelect() != null) {
			insert.getSelect().accept(this);
		}
		if (insert.getItemsList() != null) {
			// Passes this visitor in so that statements nested in the VALUES items can be reported
			// to the same state.
			insert.getItemsList().accept(new ItemsListVisitorImpl(this, null));
		}

		verb = "insert";
	}

	public void visit(Drop drop) {
		verbCounter++;
		verb = "drop";
	}

	public void visit(Truncate truncate) {
		verbCounter++;
		verb = "truncate";
	}

	public void visit(CreateIndex createIndex) {
		verbCounter++;
		verb = "create index";
	}

	public void visit(CreateTable createTable) {

		verbCounter++;

		if (createTable.getSelect() != null) {
			createTable.getSelect().accept(this);
		}

		verb = "create table";
	}

	public void visit(Alter alter) {
		verbCounter++;
		verb = "alter";
	}

	public void visit(Merge merge) {

		verbCounter++;

		// The USING part is a FROM item, so it goes through FromItemVisitorImpl, which descends
		// into a subselect there.
		if (merge.getUsingSelect() != null) {
			merge.getUsingSelect().accept(new FromItemVisitorImpl());
		}

		if (merge.getOnCondition() != null) {
			merge.getOnCondition().accept(new ExpressionVisitorImpl());
		}

		if (merge.getMergeInsert() != null) {
			for (Expression expression : merge.getMergeInsert().getValues()) {
				expression.accept(new ExpressionVisitorImpl());
			}
		}

		MergeUpdate mergeUpdate = merge.getMergeUpdate();

		if (mergeUpdate != null) {

			if (mergeUpdate.getDeleteWhereCondition() != null) {
				mergeUpdate.getDeleteWhereCondition().accept(new ExpressionVisitorImpl());
			}

			if (mergeUpdate.getWhereCondition() != null) {
				mergeUpdate.getWhereCondition().accept(new ExpressionVisitorImpl());
			}

			for (Expression expression : mergeUpdate.getValues()) {
				expression.accept(new ExpressionVisitorImpl());
			}
		}

		verb = "merge";
	}

	public void visit(Upsert upsert) {

		verbCounter++;

		if (upsert.getSelect() != null) {
			upsert.getSelect().accept(this);
		}

		if (upsert.getDuplicateUpdateExpressionList() != null) {
			for (Expression expression : upsert.getDuplicateUpdateExpressionList()) {
				expression.accept(new ExpressionVisitorImpl());
			}
		}

		verb = "upsert";
	}

	public void visit(Execute execute) {
		verbCounter++;
		verb = "call";
	}

	public void visit(Replace replace) {
		verbCounter++;
		verb = "replace";
	}

	public void visit(CreateView createView) {

		verbCounter++;

		if (createView.getSelect() != null) {
			createView.getSelect().accept(this);
		}

		verb = "create view";
	}

	public void visit(SetStatement set) {
		verbCounter++;
		verb = "set";
	}

	public void visit(ShowColumnsStatement set) {
		verbCounter++;
		verb = "show columns";
	}

	public void visit(AlterView alterView) {

		verbCounter++;

		if (alterView.getSelectBody() != null) {
			alterView.getSelectBody().accept(new SelectVisitorImpl());
		}

		verb = "alter view";
	}

	public void visit(UseStatement use) {
		verbCounter++;
		verb = "use";
	}

	/**
	 * The contained statements are visited with this same visitor; the verb is set to "begin"
	 * afterwards, so it wins over any inner statement's verb while the counter keeps their
	 * contributions.
	 */
	public void visit(Block block) {

		verbCounter++;

		if (block.getStatements() != null) {
			block.getStatements().accept(this);
		}

		verb = "begin";
	}

	public void visit(DescribeStatement describe) {
		verbCounter++;
		verb = "describe";
	}

	public void visit(ExplainStatement explainStatement) {

		verbCounter++;

		// The explained statement still adds to the counter, but the final verb is always
		// "explain".
		if (explainStatement.getStatement() != null) {
			explainStatement.getStatement().accept(this);
		}

		verb = "explain";
	}

	public void visit(ShowStatement showStatement) {
		verbCounter++;
		verb = "show";
	}

	public void visit(DeclareStatement declareStatement) {
		verbCounter++;
		verb = "declare";
	}

	public int getVerbCounter() {
		return verbCounter;
	}

	private class SelectVisitorImpl extends SelectVisitorAdapter {

		/**
		 * Each PlainSelect walks its FROM item, select items, joins, WHERE, HAVING and
		 * hierarchical clause, so subqueries anywhere in those parts are counted too.
		 */
		public void visit(PlainSelect plainSelect) {

			super.visit(plainSelect);

			if (plainSelect.getFromItem() != null) {
				plainSelect.getFromItem().accept(new FromItemVisitorImpl());
			}

			for (SelectItem selectItem : plainSelect.getSelectItems()) {
				selectItem.accept(new SelectItemVisitorImpl());
			}

			if (plainSelect.getJoins() != null) {
				for (Join join : plainSelect.getJoins()) {
					join.getRightItem().accept(new FromItemVisitorImpl());
				}
			}

			if (plainSelect.getWhere() != null) {
				plainSelect.getWhere().accept(new ExpressionVisitorImpl());
			}

			if (plainSelect.getHaving() != null) {
				plainSelect.getHaving().accept(new ExpressionVisitorImpl());
			}

			if (plainSelect.getDistinct() != null) {
				Distinct distinct = plainSelect.getDistinct();
				// A DISTINCT gives true, while UNIQUE, which JSqlParser stores in the same
				// Distinct object, gives false.
				isDistinct = !distinct.isUseUnique();
			}

			if (plainSelect.getOracleHierarchical() != null) {
				plainSelect.getOracleHierarchical().accept(new ExpressionVisitorImpl());
			}

			// Counted after the children are walked, so an outer select and each nested select
			// each add exactly one.
			verbCounter++;
		}

		public void visit(SetOperationList setOpList) {
			super.visit(setOpList);
			// Adds one per branch of the set operation; for example, a UNION of three selects adds
			// 3.
			verbCounter = verbCounter + setOpList.getSelects().size();
		}

		public void visit(WithItem withItem) {
			super.visit(withItem);
			// Descends into the WITH body with this same visitor so its selects are counted.
			withItem.getSelectBody().accept(this);
		}

		public void visit(ValuesStatement valuesStatement) {
			if (valuesStatement.getExpressions() != null) {
				for (Expression expression : valuesStatement.getExpressions()) {
					expression.accept(new ExpressionVisitorImpl());
				}
			}
		}
	}

	private class SelectItemVisitorImpl extends SelectItemVisitorAdapter {

		public void visit(SelectExpressionItem item) {

			super.visit(item);

			// Analytic expressions are not descended into
			ExpressionVisitorAdapter expressionVisitorAdapter = new ExpressionVisitorAdapter() {
				public void visit(AnalyticExpression expr) {

				}
			};

			// Gives the adapter a select visitor so subqueries inside select-item expressions
			// reach SelectVisitorImpl and are counted.
			expressionVisitorAdapter.setSelectVisitor(new SelectVisitorImpl());

			if (item.getExpression() != null) {
				item.getExpression().accept(expressionVisitorAdapter);
			}
		}
	}

	private class FromItemVisitorImpl extends FromItemVisitorAdapter {

		public void visit(SubSelect subSelect) {

			super.visit(subSelect);

			subSelect.getSelectBody().accept(new SelectVisitorImpl());

			if (subSelect.getWithItemsList() != null) {
				for (WithItem withItem : subSelect.getWithItemsList()) {
					// Each WITH item is routed through SelectVisitorImpl.visit(WithItem), which
					// then visits the item's body.
					withItem.accept(new SelectVisitorImpl());
				}
			}
		}

		@Override
		public void visit(SubJoin subJoin) {
			super.visit(subJoin);

			// Optional guards against a missing left item, join list or right item, so a partial
			// SubJoin is walked without null checks.
			Optional.of(subJoin)
					.map(SubJoin::getLeft)
					.ifPresent(left -> left.accept(this));

			Optional.of(subJoin)
					.map(SubJoin::getJoinList)
					.ifPresent(joinList -> joinList.forEach(join -> Optional.of(join)
							.map(Join::getRightItem)
							.ifPresent(rightItem -> rightItem.accept(this))));
		}

		public void visit(LateralSubSelect lateralSubSelect) {
			if (lateralSubSelect.getSubSelect() != null) {
				// Only the select body is visited, so a lateral subselect counts as its plain
				// selects alone.
				lateralSubSelect.getSubSelect().getSelectBody().accept(new SelectVisitorImpl());
			}
		}

		public void visit(ParenthesisFromItem parenthesisFromItem) {
			if (parenthesisFromItem.getFromItem() != null) {
				// Unwraps the parentheses and visits the inner item with this same visitor.
				parenthesisFromItem.getFromItem().accept(this);
			}
		}
	}

	private class ExpressionVisitorImpl extends ExpressionVisitorAdapter {

		public void visit(SubSelect subSelect) {
			super.visit(subSelect);
			// Visiting the body explicitly with SelectVisitorImpl makes a subquery in WHERE,
			// HAVING or ON count toward the totals.
			subSelect.getSelectBody().accept(new SelectVisitorImpl());
		}

		public void visit(AnyComparisonExpression expr) {
			super.visit(expr);
			if (expr.getSubSelect() != null) {
				if (expr.getSubSelect().getSelectBody() != null) {
					// Both the subselect and its body are checked, so an ANY/ALL comparison
					// without a subquery body is skipped.
					expr.getSubSelect().getSelectBody().accept(new SelectVisitorImpl());
				}
			}
		}

		@Override
		public void visit(Function function) {
			super.visit(function);
			if (function.getNamedParameters() != null) {
				// Named arguments are kept apart from the plain parameter list, so they are
				// visited here to reach subqueries passed by name.
				function.getNamedParameters().accept(this);
			}
		}
	}
}
