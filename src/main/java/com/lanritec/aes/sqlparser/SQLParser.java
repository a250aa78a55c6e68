/*
 * Parses one SQL string into a SQLStatementData summary. parse first asks JSqlParser for a
 * statement tree and stores it in the statement field. It then calls each private getter in
 * builder-chain order. Every getter reads that field and walks the tree with its own new visitor,
 * so the tree is traversed once per getter. If JSqlParser fails, or any step throws an Error, the
 * regex parser is tried instead. replaceLiterals works on its own input and does not touch the
 * stored statement.
 */
package com.lanritec.aes.sqlparser;

import com.lanritec.aes.sqlparser.data.SQLFunction;
import com.lanritec.aes.sqlparser.data.SQLStatementData;
import com.lanritec.aes.sqlparser.data.SQLWhereExpression;
import com.lanritec.aes.sqlparser.util.GenericBuilder;
import com.lanritec.aes.sqlparser.util.RegexParser;
import com.lanritec.aes.sqlparser.util.RegexParserException;
import com.lanritec.aes.sqlparser.visitor.FunctionVisitor;
import com.lanritec.aes.sqlparser.visitor.GroupByColumnsVisitor;
import com.lanritec.aes.sqlparser.visitor.HavingColumnsVisitor;
import com.lanritec.aes.sqlparser.visitor.JoinColumnsVisitor;
import com.lanritec.aes.sqlparser.visitor.OrderByColumnsVisitor;
import com.lanritec.aes.sqlparser.visitor.TableNameVisitor;
import com.lanritec.aes.sqlparser.visitor.VerbVisitor;
import com.lanritec.aes.sqlparser.visitor.WhereColumnsVisitor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;

public class SQLParser {

    /**
     * Shared by parse and every private getter; parse must assign it before the getters run, and
     * each parse call replaces it, so one instance holds only the most recent tree.
     */
    private Statement statement;

    public SQLParser() {
        super();
    }

    public SQLStatementData parse(String sqlStatement) throws JSQLParserException {
        try {
            // If this call throws, the field keeps the previous statement, but control goes
            // straight to the catch block, so no getter reads the stale tree.
            statement = CCJSqlParserUtil.parse(sqlStatement);
            // The getters run in the order listed, each as the argument of its with call, and all
            // finish before build; an Error raised by any of them also lands in the catch below.
            return GenericBuilder.of(SQLStatementData::new)
                      .with(SQLStatementData::setTableNames, getTableNames())
                      .with(SQLStatementData::setWhereColumns, getWhereColumns())
                      .with(SQLStatementData::setLikeColumns, getLikeColumns())
                      .with(SQLStatementData::setFunctions, getFunctions())
                      .with(SQLStatementData::setSelectFunctions, getSelectFunctions())
                      .with(SQLStatementData::setWhereFunctions, getWhereFunctions())
                      .with(SQLStatementData::setVerb, getVerb())
                      .with(SQLStatementData::setVerbCounter, getVerbCounter())
                      .with(SQLStatementData::setDistinct, hasDistinct())
                      .with(SQLStatementData::setHavingColumns, getHavingColumns())
                      .with(SQLStatementData::setHavingExpressions, getHavingExpressions())
                      .with(SQLStatementData::setOrderByColumns, getOrderByColumns())
                      .with(SQLStatementData::setGroupByColumns, getGroupByColumns())
                      .with(SQLStatementData::setStoredProcedureFunction, getStoredProcedure())
                      .with(SQLStatementData::setWhereExpressions, getWhereExpressions())
                      .with(SQLStatementData::setJoinColumns, getJoinColumns())
                      .build();
        } catch (JSQLParserException | java.lang.Error ex) {
            // Fall back to the regex parser; if that fails too, rethrow the original failure
            try {
                return RegexParser.parse(sqlStatement);
            } catch (RegexParserException e) {
                // ex is implicitly final and caught only as JSQLParserException or Error, so this
                // rethrow keeps its original type, which is why the method needs to declare only
                // JSQLParserException.
                throw ex;
            }
        }
    }

    /**
     * Reads HAVING expressions; getHavingColumns below runs the same visitor class over the tree
     * again to get the column list.
     */
    private List<String> getHavingExpressions() {
        HavingColumnsVisitor havingColumnsVisitor = new HavingColumnsVisitor();
        statement.accept(havingColumnsVisitor);
        return new ArrayList<>(havingColumnsVisitor.getHavingExpression());
    }

    private List<String> getGroupByColumns() {
        GroupByColumnsVisitor groupByColumnsVisitor = new GroupByColumnsVisitor();
        statement.accept(groupByColumnsVisitor);
        return new ArrayList<>(groupByColumnsVisitor.getGroupByColumns());
    }

    private List<String> getOrderByColumns() {
        OrderByColumnsVisitor orderByColumnsVisitor = new OrderByColumnsVisitor();
        statement.accept(orderByColumnsVisitor);
        return new ArrayList<>(orderByColumnsVisitor.getOrderByColumns());
    }

    private List<String> getHavingColumns() {
        HavingColumnsVisitor havingColumnsVisitor = new HavingColumnsVisitor();
        statement.accept(havingColumnsVisitor);
        return new ArrayList<>(havingColumnsVisitor.getHavingColumns());
    }

    /**
     * hasDistinct, getVerbCounter and getVerb each build a separate VerbVisitor, so the tree is
     * walked three times for values that a single walk produces.
     */
    private boolean hasDistinct() {
        VerbVisitor verbVisitor = new VerbVisitor();
        statement.accept(verbVisitor);
        return verbVisitor.hasDistinct();
    }

    private List<String> getJoinColumns() {
        JoinColumnsVisitor joinColumnsVisitor = new JoinColumnsVisitor();
        statement.accept(joinColumnsVisitor);
        return new ArrayList<>(joinColumnsVisitor.getJoinColumns());
    }

    private int getVerbCounter() {
        VerbVisitor verbVisitor = new VerbVisitor();
        statement.accept(verbVisitor);
        return verbVisitor.getVerbCounter();
    }

    private List<SQLWhereExpression> getWhereExpressions() {
        WhereColumnsVisitor whereColumnsVisitor = new WhereColumnsVisitor();
        statement.accept(whereColumnsVisitor);
        // Returns the visitor's list itself rather than a new ArrayList, unlike most getters here.
        return whereColumnsVisitor.getWhereExpressions();
    }

    private SQLFunction getStoredProcedure() {
        FunctionVisitor functionVisitor = new FunctionVisitor();
        statement.accept(functionVisitor);
        return functionVisitor.getStoredProcedureFunction();
    }

    private String getVerb() {
        VerbVisitor verbVisitor = new VerbVisitor();
        statement.accept(verbVisitor);
        return verbVisitor.getVerb();
    }

    private List<String> getWhereColumns() {
        WhereColumnsVisitor whereColumnsVisitor = new WhereColumnsVisitor();
        statement.accept(whereColumnsVisitor);
        // Sorted in natural String order, so WHERE columns b and a come back as [a, b], whatever
        // their position in the clause.
        return whereColumnsVisitor.getWhereColumns().stream().sorted(Comparator.naturalOrder())
                                                   .collect(Collectors.toList());
    }

    private List<String> getLikeColumns() {
        WhereColumnsVisitor whereColumnsVisitor = new WhereColumnsVisitor();
        statement.accept(whereColumnsVisitor);
        return new ArrayList<>(whereColumnsVisitor.getLikeColumns());
    }

    private List<String> getTableNames() {
        TableNameVisitor tableNameVisitor = new TableNameVisitor();
        // Unlike the other getters, this passes the statement to the visitor's method instead of
        // calling accept; the names are sorted the same way as the WHERE columns.
        return tableNameVisitor.getTableNames(statement).stream().sorted(Comparator.naturalOrder())
                                                        .collect(Collectors.toList());
    }

    /**
     * getFunctions, getSelectFunctions and getWhereFunctions each walk the tree with a fresh
     * FunctionVisitor and copy one of its lists into a new ArrayList.
     */
    private List<SQLFunction> getFunctions() {
        FunctionVisitor functionVisitor = new FunctionVisitor();
        statement.accept(functionVisitor);
        return new ArrayList<>(functionVisitor.getFunctions());
    }

    private List<SQLFunction> getSelectFunctions() {
        FunctionVisitor functionVisitor = new FunctionVisitor();
        statement.accept(functionVisitor);
        return new ArrayList<>(functionVisitor.getSelectClauseFunctions());
    }

    private List<SQLFunction> getWhereFunctions() {
        FunctionVisitor functionVisitor = new FunctionVisitor();
        statement.accept(functionVisitor);
        return new ArrayList<>(functionVisitor.getWhereClauseFunctions());
    }

    public String replaceLiterals(String sqlStatement) throws JSQLParserException {
        // Independent of parse: it neither reads nor sets the statement field, and each call uses
        // a fresh ReplaceLiteralsDeParser.
        return new ReplaceLiteralsDeParser().replaceLiterals(sqlStatement);
    }
}
