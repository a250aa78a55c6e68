/*
 * Extends jsqlparser's table-name finder: getTableNames lets it collect names, then strips quotes
 * and drops duplicates.
 */
package com.lanritec.aes.sqlparser.visitor;

import java.util.List;
import java.util.stream.Collectors;

import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.execute.Execute;
import net.sf.jsqlparser.util.TablesNamesFinder;

/**
 * Names of the tables a statement reads or writes, subqueries included, each once and with any
 * schema qualifier kept; double quotes are dropped, as for column names.
 */
public class TableNameVisitor extends TablesNamesFinder {

    /**
     * Quotes are removed before distinct, so "T" and T collapse to one entry; the first-seen order
     * is kept.
     */
    public List<String> getTableNames(Statement statement) {
        return getTableList(statement).stream()
                .map(name -> name.replaceAll("\"", ""))
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * A procedure call names no table itself; subqueries among its arguments are still walked.
     */
    @Override
    public void visit(Execute execute) {
        // A call with no argument list adds nothing.
        if (execute.getExprList() != null) {
            execute.getExprList().accept(this);
        }
    }
}
