/*
 * Parses the SQL text in a clipboard page's SQL property and writes what the parser finds back
 * onto the same page. The text is first rewritten into a form the parser accepts: NOLOCK hints are
 * quoted, EXTRACT fields unquoted, a trailing star and call syntax trimmed, and everything
 * upper-cased. It is then parsed once, and the statement data fans out into list properties for
 * tables, the stored procedure, where criteria, functions, ordering, grouping and joins, several
 * of them followed by a count. IsParseQuerySuccessful records the outcome, and any exception
 * inside the try sets it to false and logs an amount of SQL that depends on the production level
 * and a dynamic setting.
 */
package com.belvarex.generated;

import com.lanritec.aes.sqlparser.data.SQLFunction;
import com.lanritec.aes.sqlparser.data.SQLStatementData;
import com.lanritec.aes.sqlparser.data.SQLWhereExpression;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ParseSQLIntoPage_090101_7590089536531398307 extends pegaaes_pegaaes implements com.lanritec.belvarex.pub.runtime.Function
{
    /**
     * Built with the superclass, so entries from this function are logged under that class rather
     * than this one.
     */
    private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pegaaes_pegaaes.class);

    @Override
    public Object invoke(Object[] aArgs) throws Exception {
        // Arguments arrive by position as page, Boolean and runtime API; a wrong type at any index
        // fails the cast before any parsing happens.
        ParseSQLIntoPage09_01_01((ClipboardPage) aArgs[0], (Boolean) aArgs[1], (PublicAPI) aArgs[2]);
        return null;
    }

    public static final void ParseSQLIntoPage09_01_01(ClipboardPage sqlInfo, boolean logError, PublicAPI tools)
    {
        String sql = sqlInfo.getProperty("SQL").getStringValue();
        // Case-insensitive; wrapping the hint in quotes makes it reach the parser as a string
        // literal, and this quoted form is also what the failure log prints.
        sql = sql.replaceAll("(?i)WITH\\(NOLOCK\\)", "'WITH(NOLOCK)'");
        // All parsing uses this upper-cased copy, so names written back from the parse result are
        // upper case, while the stored SQL keeps the caller's case.
        String sql4parsing = sql.toUpperCase();
        // Removes the quotes around an EXTRACT field, so EXTRACT('YEAR' FROM D) becomes
        // EXTRACT(YEAR  FROM D); a non-word character must follow FROM, so FROM at the very end of
        // the text is left alone.
        sql4parsing = sql4parsing.replaceAll("(EXTRACT\\s*\\(\\s*)'([\\w]+)'(\\s*FROM[^\\w])", "$1$2 $3");
        int lastPos = sql4parsing.lastIndexOf("*");
        if(lastPos > -1 && lastPos + 5 > sql4parsing.length()) {
            sql4parsing = sql4parsing.substring(0, lastPos);
        }
        // Blank input returns before IsParseQuerySuccessful is set, so the page keeps whatever
        // value it already had.
        if(sql4parsing.trim().isEmpty()) {
            return;
        }
        // Drops the first and last character, the braces of a {CALL ...} escape, leaving CALL ...
        // for the parser.
        if(sql4parsing.trim().startsWith("{CALL")) {
            sql4parsing = sql4parsing.substring(1, sql4parsing.length()-1).trim();
        }
        // An empty argument list is cut, so CALL P() is parsed as CALL P.
        if(sql4parsing.trim().endsWith("()")) {
            sql4parsing = sql4parsing.substring(0, sql4parsing.length()-2).trim();
        }
        try {
            java.lang.management.ThreadMXBean bean = java.lang.management.ManagementFactory.getThreadMXBean();
            long startTimeNano = System.nanoTime();
            // Thread CPU time is read only when the bean exists; otherwise both readings are 0 and
            // the logged CPU figure is 0.
            long startCPU = (bean != null) ? bean.getCurrentThreadCpuTime() : 0L;
            com.lanritec.aes.sqlparser.SQLParser sqlParser = new com.lanritec.aes.sqlparser.SQLParser();
            SQLStatementData data = sqlParser.parse(sql4parsing);
            long endCPU = (bean != null) ? bean.getCurrentThreadCpuTime() : 0L;
            long endTimeNano = System.nanoTime();
            double wallMs = ((double) endTimeNano - startTimeNano) / 1000000.0;
            double threadCPUMs = ((double) endCPU - startCPU) / 1000000.0;
            // The SQL is appended to the timing line only when the ProductionLevel parameter is
            // not "5".
            oLog.info("New parser wallMs:" + wallMs + " threadCPUMs:" + threadCPUMs
                    + ("5".equals(tools.getParamValue("ProductionLevel")) ? "" : " sql:" + sql4parsing));

            // The names are delimited with stars so the contains test below matches whole names:
            // DUAL matches *dual*, but a table named DU does not.
            String excludedTables = "*dual*";
            String tableName;
            for (String table : data.getTableNames()) {
                // Strips any schema qualifier, so SYS.DUAL gives DUAL; a dot at index 0 is not
                // treated as a separator, and the name is kept whole.
                int lastIndex = table.lastIndexOf(".");
                if(lastIndex > 0) {
                    tableName = table.substring(lastIndex + 1);
                } else {
                    tableName = table;
                }
                if(excludedTables.contains("*" + tableName.toLowerCase() + "*")) {
                    continue;
                }

                // TableNames gets the bare name and Tables the qualified one, with a schema of
                // PEGA plus five or more digits collapsed, so PEGA12345.T becomes PEGA*.T.
                sqlInfo.getProperty("TableNames").add(tableName);
                table = table.replaceAll("(?i)PEGA\\d{5,}\\.", "PEGA*.");
                sqlInfo.getProperty("Tables").add(table);
            }

            if(data.getStoredProcedureFunction() != null) {
                SQLFunction storedProcedure = data.getStoredProcedureFunction();
                sqlInfo.getProperty("StoredProcName").setValue(storedProcedure.getName());

                // The argument list is added element by element as returned; a null list adds
                // nothing, and StoredProcName is still set.
                List spParams = storedProcedure.getArguments();
                ClipboardProperty sppProp = sqlInfo.getProperty("StoredProcParams");
                for (int i = 0; spParams != null && i < spParams.size(); ++i) {
                    sppProp.add(spParams.get(i));
                }
            }

            for (SQLWhereExpression crit : data.getWhereExpressions()) {
                // One criteria page is made per where expression, in parser order; for IN
                // expressions the columns are also gathered into INPredicateColumns.
                ClipboardPage criteriaPage = tools.createPage("PegaAES-Data-WhereCriteria", null);
                criteriaPage.getProperty("Operator").setValue(crit.getOperator());
                criteriaPage.getProperty("Expression1").setValue(crit.getExpression());
                sqlInfo.getProperty("WhereCriteria").add(criteriaPage);

                if(crit.getOperator().equals("IN")) {
                    for (String column : crit.getColumns()) {
                        sqlInfo.getProperty("INPredicateColumns").add(column);
                    }
                }
            }

            // The count is read from the property after the loop, so it includes any entries the
            // page held before this call.
            sqlInfo.getProperty("WhereCriteriaCount").setValue(sqlInfo.getProperty("WhereCriteria").size());

            for (String column : data.getWhereColumns()) {
                // Column names get the same schema normalization as Tables.
                column = column.replaceAll("(?i)PEGA\\d{5,}\\.", "PEGA*.");
                sqlInfo.getProperty("UniqueWhereColumns").add(column);
            }

            sqlInfo.getProperty("UniqueWhereColumnCount").setValue(sqlInfo.getProperty("UniqueWhereColumns").size());

            // Only LIKE columns get an operator page here; the operator is stored in lower case
            // even though the column comes from upper-cased text.
            for (String column : data.getLikeColumns()) {
                ClipboardPage operatorPage = tools.createPage("PegaAES-Data-SQLOperator", null);
                operatorPage.getProperty("Column").setValue(column);
                operatorPage.getProperty("SQLOperator").setValue("like");
                sqlInfo.getProperty("UniqueWhereColumnsWithOperator").add(operatorPage);
            }

            // Each distinct name goes into WhereFunctions once, but every call gets its own
            // SQLFunction page, with single quotes removed from each argument, so 'ABC' becomes
            // ABC.
            Set<String> whereFunctionNames = new HashSet<>();
            for (SQLFunction func : data.getWhereFunctions()) {
                if(!whereFunctionNames.contains(func.getName())) {
                    whereFunctionNames.add(func.getName());
                    sqlInfo.getProperty("WhereFunctions").add(func.getName());
                }
                ClipboardPage sqlFunctionPage = tools.createPage("PegaAES-Data-SQLFunction", null);
                sqlFunctionPage.getProperty("Type").setValue("where");
                sqlFunctionPage.getProperty("Name").setValue(func.getName());
                for (String arg : func.getArguments()) {
                    sqlFunctionPage.getProperty("Arguments").add(arg.replaceAll("'", ""));
                }
                sqlInfo.getProperty("SQLFunctions").add(sqlFunctionPage);
            }

            // Tracked separately from the where names, so a function used in both clauses appears
            // in both name lists.
            Set<String> selectFunctionNames = new HashSet<>();
            for (SQLFunction func : data.getSelectFunctions()) {
                if(!selectFunctionNames.contains(func.getName())) {
                    selectFunctionNames.add(func.getName());
                    sqlInfo.getProperty("SelectFunctions").add(func.getName());
                }
                ClipboardPage sqlFunctionPage = tools.createPage("PegaAES-Data-SQLFunction", null);
                sqlFunctionPage.getProperty("Type").setValue("select");
                sqlFunctionPage.getProperty("Name").setValue(func.getName());
                for (String arg : func.getArguments()) {
                    sqlFunctionPage.getProperty("Arguments").add(arg.replaceAll("'", ""));
                }
                sqlInfo.getProperty("SQLFunctions").add(sqlFunctionPage);
            }
            sqlInfo.getProperty("Verb").setValue(data.getVerb());
            sqlInfo.getProperty("VerbCount").setValue(data.getVerbCounter());

            for (String column : data.getHavingExpressions()) {
                sqlInfo.getProperty("HavingCriteria").add(column);
            }

            for (String column : data.getOrderByColumns()) {
                sqlInfo.getProperty("OrderByColumns").add(column);
            }
            sqlInfo.getProperty("OrderByColumnCount").setValue(sqlInfo.getProperty("OrderByColumns").size());

            for (String column : data.getGroupByColumns()) {
                sqlInfo.getProperty("GroupByColumns").add(column);
            }
            sqlInfo.getProperty("GroupByColumnCount").setValue(sqlInfo.getProperty("GroupByColumns").size());

            sqlInfo.getProperty("ContainsDistinctClause").setValue(data.hasDistinct());

            for (String column : data.getJoinColumns()) {
                column = column.replaceAll("(?i)PEGA\\d{5,}\\.", "PEGA*.");
                sqlInfo.getProperty("UniqueJoinColumns").add(column);
            }
            sqlInfo.getProperty("UniqueJoinColumnCount").setValue(sqlInfo.getProperty("UniqueJoinColumns").size());

            // Re-read here, so the preprocessing above has not touched it: the original text goes
            // to pyNote, and the SQL property is overwritten with the schema-normalized form.
            String originalSql = sqlInfo.getProperty("SQL").getStringValue();
            sqlInfo.getProperty("pyNote").setValue(originalSql);
            sqlInfo.getProperty("SQL").setValue(originalSql.replaceAll("(?i)PEGA\\d{5,}\\.", "PEGA*."));

            // Set last, so success is recorded only when every step above has completed.
            sqlInfo.getProperty("IsParseQuerySuccessful").setValue(true);

        } catch (Exception e) {
            // Properties filled before the exception stay on the page; only this flag marks the
            // result as failed.
            sqlInfo.getProperty("IsParseQuerySuccessful").setValue(false);

            String logFailedSQL = tools.getSystemSettings().getDynamic("PegaAES", "logFailedSQL");

            // Full SQL is logged only outside production level 5 and when logFailedSQL is "true";
            // otherwise only the text up to the first space is logged, e.g. SELECT, or none of it
            // when the text starts with a space or has no space.
            if(!tools.getParamValue("ProductionLevel").equals("5") && "true".equals(logFailedSQL)) {
                oLog.error("Error parsing SQL (new parser):\n\t" + sql);
            } else if(sql.indexOf(' ') > 0) {
                oLog.error("Error parsing SQL (new parser) starting with: " + sql.substring(0, sql.indexOf(' ')));
            } else {
                oLog.error("Error parsing SQL (new parser)");
            }
        }
    }
    /**
     * pzGetMetaData returns this array itself, not a copy.
     */
    private static final String[] pzMetadataString = {
         "ParseSQLIntoPage"
        ,"RULE-UTILITY-FUNCTION PEGAAES PARSESQLINTOPAGE--(CLIPBOARDPAGE,BOOLEAN,PUBLICAPI) #20210617T022802.238 GMT"
        ,"09-01-01"
        ,"20210617T022802.238 GMT"
        ,"PegaAES"
        ,"Yes"
    }; 
    public final String[] pzGetMetaData(){ return pzMetadataString; };
    public static String [] getRuleSetForUnqualifiedVersion()
    {
        // A new array is built on each call.
        return new String[]{ "PegaAES" , "09-01-01"};
    }
}
