/*
 * Plain mutable holder for everything extracted from one SQL statement, with one getter and one
 * setter per field. Fields stay null, zero or false until set. SQLParser.parse fills all of them
 * through the setters. The list setters keep the given list itself, so the getters hand back that
 * same list object.
 */
package com.lanritec.aes.sqlparser.data;

import java.util.List;

public class SQLStatementData {

    private String verb;
    /**
     * When filled by SQLParser.parse, this holds table names in natural sort order, and so does
     * whereColumns.
     */
    private List<String> tableNames;
    private List<String> whereColumns;
    private List<String> likeColumns;
    private List<SQLFunction> functions;
    private List<SQLFunction> selectFunctions;
    private List<SQLFunction> whereFunctions;
    /**
     * When set by SQLParser.parse, this comes from the FunctionVisitor's stored-procedure result
     * rather than from its function lists.
     */
    private SQLFunction storedProcedureFunction;
    /**
     * Holds SQLWhereExpression objects, while whereColumns holds plain column strings; SQLParser
     * fills both from separate WhereColumnsVisitor walks.
     */
    private List<SQLWhereExpression> whereExpressions;
    /**
     * Defaults to 0 when never set; SQLParser.parse takes it from the VerbVisitor's count.
     */
    private int verbCounter;
    private List<String> joinColumns;
    /**
     * Exposed as hasDistinct and setDistinct rather than through a getter named after the field.
     */
    private boolean containsDistinct;
    private List<String> havingColumns;
    private List<String> orderByColumns;
    private List<String> groupByColumns;
    /**
     * Filled by SQLParser from the same visitor class as havingColumns, but from a separate walk
     * of the tree.
     */
    private List<String> havingExpressions;

    public SQLStatementData() {
    }

    public String getVerb() {
        return verb;
    }

    public void setVerb(String verb) {
        this.verb = verb;
    }

    public List<String> getTableNames() {
        return tableNames;
    }

    public void setTableNames(List<String> tableNames) {
        this.tableNames = tableNames;
    }

    public List<String> getWhereColumns() {
        return whereColumns;
    }

    public void setWhereColumns(List<String> whereColumns) {
        this.whereColumns = whereColumns;
    }

    public List<String> getLikeColumns() {
        return likeColumns;
    }

    public void setLikeColumns(List<String> likeColumns) {
        this.likeColumns = likeColumns;
    }

    public List<SQLFunction> getFunctions() {
        return functions;
    }

    public void setFunctions(List<SQLFunction> functions) {
        this.functions = functions;
    }

    public List<SQLFunction> getSelectFunctions() {
        return selectFunctions;
    }

    public void setSelectFunctions(List<SQLFunction> selectFunctions) {
        this.selectFunctions = selectFunctions;
    }

    public List<SQLFunction> getWhereFunctions() {
        return whereFunctions;
    }

    public void setWhereFunctions(List<SQLFunction> whereFunctions) {
        this.whereFunctions = whereFunctions;
    }

    public SQLFunction getStoredProcedureFunction() {
        return storedProcedureFunction;
    }

    public void setStoredProcedureFunction(SQLFunction storedProcFun) {
        this.storedProcedureFunction = storedProcFun;
    }

    public List<SQLWhereExpression> getWhereExpressions() {
        return whereExpressions;
    }

    public void setWhereExpressions(List<SQLWhereExpression> whereExpressions) {
        this.whereExpressions = whereExpressions;
    }

    public void setVerbCounter(int counter) {
        this.verbCounter = counter;
    }

    public int getVerbCounter() {
        return this.verbCounter;
    }

    public List<String> getJoinColumns() {
        return joinColumns;
    }

    public void setJoinColumns(List<String> joinColumns) {
        this.joinColumns = joinColumns;
    }

    public boolean hasDistinct() {
        return containsDistinct;
    }

    public void setDistinct(boolean iDistinct) {
        this.containsDistinct = iDistinct;
    }

    public List<String> getHavingColumns() {
        return havingColumns;
    }

    public void setHavingColumns(List<String> havingColumns) {
        this.havingColumns = havingColumns;
    }

    public List<String> getOrderByColumns() {
        return orderByColumns;
    }
    public void setOrderByColumns(List<String> orderByColumns) {
        this.orderByColumns = orderByColumns;
    }

    public List<String> getGroupByColumns() {
        return groupByColumns;
    }

    public void setGroupByColumns(List<String> groupByColumns) {
        this.groupByColumns = groupByColumns;
    }

    public List<String> getHavingExpressions() {
        return havingExpressions;
    }

    public void setHavingExpressions(List<String> havingExpressions) {
        this.havingExpressions = havingExpressions;
    }
}
