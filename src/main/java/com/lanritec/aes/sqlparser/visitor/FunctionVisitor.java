/*
 * Collects the SQL function calls found in a parsed JSqlParser statement by walking its tree with
 * nested visitors. A statement calls accept on this visitor, and each statement handler hands its
 * SELECT bodies, FROM items and expressions to the inner select, select-item, from-item and
 * expression visitors, which call back into one another for subqueries. Every call found is added
 * to one shared list, and also to a per-clause list when it sits directly in a select list, a
 * WHERE or a HAVING. An EXECUTE statement is kept apart as a single stored-procedure entry.
 */
package com.lanritec.aes.sqlparser.visitor;

import com.lanritec.aes.sqlparser.data.SQLFunction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.sf.jsqlparser.expression.AnalyticExpression;
import net.sf.jsqlparser.expression.AnyComparisonExpression;
import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.CastExpression;
import net.sf.jsqlparser.expression.ExpressionVisitorAdapter;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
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
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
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
 * Results pile up across visits, so a single instance used on several statements returns the calls
 * from all of them; use a new instance per statement to keep them apart.
 */
public class FunctionVisitor extends StatementVisitorAdapter {

    /**
     * Holds every function found, in the order it was visited, whatever clause it came from.
     */
    private List<SQLFunction> functions = new ArrayList<>();
    /**
     * Filled from WHERE and HAVING conditions, and from the conditions of a MERGE update branch.
     */
    private List<SQLFunction> whereClauseFunctions = new ArrayList<>();
    private List<SQLFunction> selectClauseFunctions = new ArrayList<>();
    /**
     * Stays null unless an EXECUTE was visited; a later EXECUTE replaces the earlier value.
     */
    private SQLFunction storedProcedureFunction;


    /**
     * The getters return the live lists, not copies, so callers see later additions and any change
     * a caller makes.
     */
    public Collection<SQLFunction> getFunctions() {
        return functions;
    }

    public Collection<SQLFunction> getWhereClauseFunctions() {
        return whereClauseFunctions;
    }

    public Collection<SQLFunction> getSelectClauseFunctions() {
        return selectClauseFunctions;
    }

    public SQLFunction getStoredProcedureFunction() {
        return storedProcedureFunction;
    }

    @Override
    public void visit(Execute execute) {
        List<String> storedProcedureParams = new ArrayList<>();
        // An EXECUTE with no argument list still produces a function, with an empty parameter
        // list.
        ExpressionList expressionList = execute.getExprList();
        if (expressionList != null) {
            // Each argument is kept as its SQL text, so for EXEC proc 1, 'a' the parameters are
            // "1" and "'a'".
            Optional.of(expressionList).map(ExpressionList::getExpressions).ifPresent(expressions -> expressions.forEach(expression -> {
                storedProcedureParams.add(expression.toString());
            }));
        }
        storedProcedureFunction = new SQLFunction(execute.getName(), storedProcedureParams);
    }

    /**
     * Tells ExpressionVisitorImpl.addFunction which extra list a function also goes into; OTHER
     * means the shared list only.
     */
    private enum Clause {
        SELECT_CLAUSE, WHERE_CLAUSE, OTHER
    }

    @Override
    public void visit(CreateTable createTable) {
        super.visit(createTable);
        // CREATE TABLE ... AS SELECT is walked by visiting its Select through this same statement
        // visitor.
        Optional.of(createTable).map(CreateTable::getSelect).ifPresent(select -> select.accept(this));

    }

    @Override
    public void visit(CreateView createView) {
        super.visit(createView);
        Optional.of(createView).map(CreateView::getSelect).ifPresent(select -> select.accept(this));
    }

    @Override
    public void visit(Delete delete) {
        super.visit(delete);
        // Only the right-hand items of the joins are walked, so subqueries used as joined tables
        // are searched.
        Optional.of(delete).map(Delete::getJoins).ifPresent(joins -> joins.forEach(join -> Optional.of(join).map(Join::getRightItem).ifPresent(fromItem -> fromItem.accept(new FromItemVisitorImpl()))));
        Optional.of(delete).map(Delete::getWhere).ifPresent(where -> where.accept(new ExpressionVisitorImpl(Clause.WHERE_CLAUSE)));

    }

    @Override
    public void visit(Insert insert) {
        super.visit(insert);
        Optional.of(insert).map(Insert::getSelect).ifPresent(select -> select.accept(this));
        // The VALUES list is passed on together with this visitor, so it can report back into the
        // same lists.
        Optional.ofNullable(insert.getItemsList()).ifPresent(itemsList -> itemsList.accept(new ItemsListVisitorImpl(this, null)));
    }

    @Override
    public void visit(Select select) {
        super.visit(select);
        // WITH items are walked before the main body, so functions from common table expressions
        // come first in the lists.
        Optional.ofNullable(select.getWithItemsList()).ifPresent(withItems -> withItems.forEach(withItem -> Optional.of(withItem).map(WithItem::getSelectBody).ifPresent(selectBody -> selectBody.accept(new SelectVisitorImpl()))));
        Optional.ofNullable(select.getSelectBody()).ifPresent(selectBody -> selectBody.accept(new SelectVisitorImpl()));
    }

    @Override
    public void visit(Update update) {
        super.visit(update);
        // UPDATE ... SET (...) = (SELECT ...) is walked as a nested statement.
        Optional.ofNullable(update.getSelect()).ifPresent(select -> select.accept(this));
        Optional.ofNullable(update.getWhere()).ifPresent(where -> where.accept(new ExpressionVisitorImpl(Clause.WHERE_CLAUSE)));
        // SET value expressions count as OTHER, so they reach only the shared list.
        Optional.ofNullable(update.getExpressions()).ifPresent(expressions -> expressions.forEach(expression -> expression.accept(new ExpressionVisitorImpl())));
        // Start joins and normal joins only have their ON conditions walked, also as OTHER.
        Optional.ofNullable(update.getStartJoins()).ifPresent(startJoins -> startJoins.forEach(startJoin -> Optional.of(startJoin).map(Join::getOnExpression).ifPresent(expression -> expression.accept(new ExpressionVisitorImpl()))));
        Optional.ofNullable(update.getJoins()).ifPresent(joins -> joins.forEach(join -> Optional.of(join).map(Join::getOnExpression).ifPresent(expression -> expression.accept(new ExpressionVisitorImpl()))));

    }

    @Override
    public void visit(Replace replace) {
        // SET-style REPLACE expressions and a VALUES list are both handled, since either may be
        // present.
        Optional.ofNullable(replace.getExpressions()).ifPresent(expr -> expr.forEach(e -> e.accept(new ExpressionVisitorImpl())));
        Optional.ofNullable(replace.getItemsList()).ifPresent(itemsList -> itemsList.accept(new ItemsListVisitorImpl(this, null)));
    }

    @Override
    public void visit(Upsert upsert) {
        super.visit(upsert);
        Optional.of(upsert).map(Upsert::getSelect).ifPresent(select -> select.accept(this));
        // Expressions in ON DUPLICATE KEY UPDATE are walked as OTHER.
        Optional.ofNullable(upsert.getDuplicateUpdateExpressionList()).ifPresent(expressions -> expressions.forEach(expression -> expression.accept(new ExpressionVisitorImpl())));
        Optional.ofNullable(upsert.getItemsList()).ifPresent(itemsList -> itemsList.accept(new ItemsListVisitorImpl(this, null)));
    }

    public void visit(ExplainStatement explainStatement) {
        // The wrapped statement goes back through this visitor, so EXPLAIN adds the same functions
        // the plain statement would.
        Optional.of(explainStatement).map(ExplainStatement::getStatement).ifPresent(statement -> statement.accept(this));
    }

    public void visit(Block block) {
        // Each statement in the block is sent back through this visitor.
        Optional.of(block).map(Block::getStatements).ifPresent(statement -> statement.accept(this));
    }

    public void visit(AlterView alterView) {
        Optional.of(alterView).map(AlterView::getSelectBody).ifPresent(selectBody -> selectBody.accept(new SelectVisitorImpl()));
    }

    public void visit(Merge merge) {
        // The USING source is walked as a from-item, so a subquery there has its select body
        // searched.
        Optional.of(merge).map(Merge::getUsingSelect).ifPresent(select -> select.accept(new FromItemVisitorImpl()));
        Optional.of(merge).map(Merge::getMergeInsert).ifPresent(mergeInsert -> mergeInsert.getValues().forEach(value -> value.accept(new ExpressionVisitorImpl())));
        Optional.of(merge).map(Merge::getMergeUpdate).ifPresent(mergeUpdate -> {
            // Both the update condition and the delete condition of the MERGE update branch count
            // as WHERE clause functions.
            Optional.of(mergeUpdate).map(MergeUpdate::getWhereCondition).ifPresent(where -> where.accept(new ExpressionVisitorImpl(Clause.WHERE_CLAUSE)));
            Optional.of(mergeUpdate).map(MergeUpdate::getDeleteWhereCondition).ifPresent(where -> where.accept(new ExpressionVisitorImpl(Clause.WHERE_CLAUSE)));
        });
    }

    public void visit(ValuesStatement values) {
        // A bare VALUES statement has each row expression walked as OTHER.
        Optional.of(values).map(ValuesStatement::getExpressions).ifPresent(expression -> expression.forEach(e -> e.accept(new ExpressionVisitorImpl())));
    }

    /**
     * Walks SELECT bodies; each visit makes new expression visitors, so the clause of an outer
     * query does not reach a nested one.
     */
    private class SelectVisitorImpl extends SelectVisitorAdapter {

        @Override
        public void visit(WithItem withItem) {
            super.visit(withItem);
            // The WITH item's body goes back through this same select visitor.
            withItem.getSelectBody().accept(this);
        }

        @Override
        public void visit(PlainSelect plainSelect) {
            super.visit(plainSelect);
            Optional<PlainSelect> selectOptional = Optional.of(plainSelect);
            // Select list items go to SelectItemVisitorImpl, which marks their functions as
            // SELECT_CLAUSE.
            selectOptional.map(PlainSelect::getSelectItems).ifPresent(selectItems -> selectItems.forEach(selectItem -> selectItem.accept(new SelectItemVisitorImpl())));
            selectOptional.map(PlainSelect::getJoins).ifPresent(joins -> joins.forEach(join -> {
                Optional.of(join).map(Join::getRightItem).ifPresent(rightItem -> rightItem.accept(new FromItemVisitorImpl()));
                // JOIN ... ON conditions are walked as OTHER, not as WHERE.
                Optional.of(join).map(Join::getOnExpression).ifPresent(onExpression -> onExpression.accept(new ExpressionVisitorImpl()));
            }));
            selectOptional.map(PlainSelect::getFromItem).ifPresent(fromItem -> fromItem.accept(new FromItemVisitorImpl()));
            // With WHERE x IN (SELECT UPPER(n) FROM t), UPPER is listed as a select clause
            // function, because the subquery's select list gets its own SELECT_CLAUSE visitor.
            selectOptional.map(PlainSelect::getWhere).ifPresent(where -> where.accept(new ExpressionVisitorImpl(Clause.WHERE_CLAUSE)));
            // HAVING conditions are filed with the WHERE functions.
            selectOptional.map(PlainSelect::getHaving).ifPresent(having -> having.accept(new ExpressionVisitorImpl(Clause.WHERE_CLAUSE)));

        }

        @Override
        public void visit(SetOperationList setOpList) {
            super.visit(setOpList);
            // Each branch of a UNION or other set operation is walked in turn with this visitor.
            Optional.of(setOpList).map(SetOperationList::getSelects).ifPresent(selectBodies -> selectBodies.forEach(selectBody -> selectBody.accept(this)));
        }

        public void visit(ValuesStatement valuesStatement) {
            super.visit(valuesStatement);
            Optional.of(valuesStatement).map(ValuesStatement::getExpressions).ifPresent(expressions -> expressions.forEach(expression -> expression.accept(new ExpressionVisitorImpl())));
        }

    }

    private class SelectItemVisitorImpl extends SelectItemVisitorAdapter {
        @Override
        public void visit(SelectExpressionItem item) {
            super.visit(item);
            // Only expression items are walked; other select items fall through to the adapter.
            Optional.of(item).map(SelectExpressionItem::getExpression).ifPresent(expression -> expression.accept(new ExpressionVisitorImpl(Clause.SELECT_CLAUSE)));
        }
    }

    private class FromItemVisitorImpl extends FromItemVisitorAdapter {

        @Override
        public void visit(SubJoin subjoin) {
            super.visit(subjoin);
            // Walks the left item of a parenthesised join, then the right item of each join in it,
            // with this same visitor.
            Optional.of(subjoin).map(SubJoin::getLeft).ifPresent(left -> left.accept(this));
            Optional.of(subjoin).map(SubJoin::getJoinList)
                    .ifPresent(joinList -> joinList.forEach(join -> Optional.of(join).map(Join::getRightItem).ifPresent(rightItem -> rightItem.accept(this))));
        }

        @Override
        public void visit(SubSelect subSelect) {
            super.visit(subSelect);
            // A derived table in FROM has its body walked by a new select visitor.
            Optional.of(subSelect).map(SubSelect::getSelectBody).ifPresent(selectBody -> selectBody.accept(new SelectVisitorImpl()));

        }
    }

    private class ExpressionVisitorImpl extends ExpressionVisitorAdapter {

        /**
         * With no clause given, found functions go only into the shared list.
         */
        ExpressionVisitorImpl() {
            this(Clause.OTHER);
        }

        private Clause clause;

        ExpressionVisitorImpl(Clause clause) {
            this.clause = clause;
            // Gives the adapter a select visitor for the subqueries it meets inside expressions,
            // so their bodies are walked too.
            setSelectVisitor(new SelectVisitorImpl());
        }

        @Override
        public void visit(AnyComparisonExpression expr) {
            super.visit(expr);
            // The ANY, SOME or ALL subquery is walked with a new select visitor, so its functions
            // use that query's own clauses.
            Optional.of(expr).map(AnyComparisonExpression::getSubSelect).map(SubSelect::getSelectBody).ifPresent(selectBody -> selectBody.accept(new SelectVisitorImpl()));
        }
        @Override
        public void visit(Function function) {
            // The adapter's traversal runs before the call itself is added, so whatever it records
            // comes first in the lists.
            super.visit(function);
            addFunction(new SQLFunction(function));
        }

        /**
         * Records a window function by name, with its ORDER BY and PARTITION BY expressions as
         * text arguments.
         */
        public void visit(AnalyticExpression expr) {
            List<String> arguments = new ArrayList<>();
            // Order-by text goes in first, then partition text: for RANK() OVER (PARTITION BY dept
            // ORDER BY salary) the arguments are "salary", "dept".
            Optional.of(expr).map(AnalyticExpression::getOrderByElements).ifPresent(orderByElementList -> orderByElementList.forEach(orderByElement -> arguments.add(orderByElement.toString())));
            // Only CASE and CAST order-by expressions are walked, with this visitor, so calls
            // inside them are recorded under this same clause.
            Optional.of(expr).map(AnalyticExpression::getOrderByElements).ifPresent(orderByElementList -> orderByElementList.stream().map(OrderByElement::getExpression).filter(e -> e instanceof CaseExpression || e instanceof CastExpression).forEach(expression -> expression.accept(this)));
            Optional.of(expr).map(AnalyticExpression::getPartitionExpressionList).map(ExpressionList::getExpressions).ifPresent(expressions -> expressions.forEach(expression -> arguments.add(expression.toString())));
            addFunction(new SQLFunction(expr.getName(), arguments));

        }
        private void addFunction(SQLFunction function){
            // A function goes into at most one clause list, picked by the clause this visitor was
            // built with, and in every case it is also added to the shared list.
            if(this.clause == Clause.SELECT_CLAUSE) {
                selectClauseFunctions.add(function);
            } else if(this.clause == Clause.WHERE_CLAUSE) {
                whereClauseFunctions.add(function);
            }
            functions.add(function);
        }
    }

}
