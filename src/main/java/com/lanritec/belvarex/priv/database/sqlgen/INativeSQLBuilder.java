package com.lanritec.belvarex.priv.database.sqlgen;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.JoinType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PartitionType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.RankType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.SortType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.priv.database.sqlgen.model.Function;
import com.lanritec.belvarex.priv.database.sqlgen.model.InsertField;
import com.lanritec.belvarex.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.belvarex.priv.database.sqlgen.model.UpdateField;
import com.lanritec.belvarex.priv.database.sqlgen.model.UpsertField;
import com.lanritec.belvarex.priv.database.sqlgen.model.ValueField;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.RuleSaveNotSupportedException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.List;
import java.util.Map;

/**
 * <p>
 * Use this interface for the following:
 * <ul>
 * <li>Query Data Objects</li>
 * <li>Performing SQL operations</li>
 * </ul>
 */
public interface INativeSQLBuilder {
  /**
   * Interface fields are implicitly public, static and final, so this value is computed once, when
   * the interface is first initialized, and is shared by every implementation. Keep the string a
   * plain literal so that register receives it unchanged.
   */
  public static final String VERSION = ModuleVersion.register("$Id: INativeSQLBuilder.java 196725 2016-06-09 06:23:32Z builduser $");

  /**
   * Run the select query against the source data
   *
   * <p>
   * This version of the select method selects all the source columns if they weren't already included in the select projection
   * so that query results can be stored into their target columns
   *
   * <em>NOTE:</em>  ONLY use this version of the select method for SQL generated from an XREF
   *
   * @return Returns the self builder from the call to select()
   */
  public INativeSQLBuilder selectAllColsFromSourceForInsertion();

  /**
   * Add a list of field columns to the query. For example, ("NUM", "INS_NUM")
   * generates "NUM", "INS_NUM" in the select clause.
   *
   * Also, <b>removes duplicate projection field entries</b>.
   *
   * Those field columns can be tables (legacy and manual join tables) as well
   * (eg. "Pega_DDF_Table_2.INS_NUM"), but now supports legacy fields as well
   * (eg. "PEGA_DDF_TABLE_2.pxProperty.P_DECIMAL_DATA_COLUMN")
   *
   * @param fields
   *            Variable list of fields
   *
   */
  public INativeSQLBuilder select(ProjectionField... fields);

  /**
   * Adds distinct clause in the sql generation.
   *
   */
  public INativeSQLBuilder distinct();

  /**
   * Adds a Table to the from statement of the SQL generated For example:
   * from("Tab1", "t1") generates "Tab1 t1" in the from clause.
   *
   * Tables that are part of the legacy model and manual joins
   *
   * @param tableName
   *            Name of the table to be added
   * @param alias
   *            An alias for the table to be added "AS", e.g.
   *            "P_ACCOUNTNUMBER" (Account table)
   */
  public INativeSQLBuilder from(String tableName, String alias);

  /**
   * Adds a Query wrapped as a Table in the from statement of the SQL generated
   * For example: a subquery "Select x*x, y from Square" with the alias "Squares"
   * generates "(Select x*x, y from Square) Squares" in the from clause.
   *
   * @param subQuery
   *            INativeSQLBuilder representing the subquery
   * @param alias
   *            An alias for the table to be added "AS", e.g. "P_ACCOUNTNUMBER"
   *            (Account table)
   */
  public INativeSQLBuilder from(INativeSQLBuilder subQuery, String alias);

  /**
   * Adds a Table along with a specified schema to the from statement of the SQL
   * generated.
   * @param schema
   *            schema of the table to be added
   * @param tableName
   *            Name of the table to be added
   * @param alias
   *            An alias for the table to be added "AS", e.g.
   *            "P_ACCOUNTNUMBER" (Account table)
   */
  public INativeSQLBuilder from(String schema, String tableName, String alias);

  /**
   * Add a Filter Clause to the SQL generated
   *
   * @param filters
   *            Filters to be added
   */
  public INativeSQLBuilder where(Filter... filters);

  /**
   * Add a HAVING clause to the SQL generated, specifying a condition on groups.
   *
   * @param filters
   *            Filters to be added
   */
  public INativeSQLBuilder having(Filter... filters);
  
  /**
   * Sets the logic combining the WHERE filters, e.g. 0 AND (1 OR 2).
   */
  INativeSQLBuilder filterLogic(String filterLogic);
  /**
   * Sets the logic combining the HAVING filters, e.g. 0 AND (1 OR 2).
   */
  INativeSQLBuilder havingFilterLogic(String filterLogic);
  /**
   * Add an Order Clause to the SQL generated
   *
   * @param sortType
   *            array of sortTypes that handles multiple sort columns, e.g.
   *            pxCreateDateTime asc OR pxUpdatedDateTime desc OR INS_TOTALSUM desc
   * @param fields
   *            list of the field columns
   */
  public INativeSQLBuilder orderBy(SortType[] sortType,
      ProjectionField... fields);

  /**
   * Add an Order Clause to the SQL generated
   *
   * @param sortType
   *            array of sortTypes that handles multiple sort columns, e.g.
   *            pxCreateDateTime asc OR pxUpdatedDateTime desc OR INS_TOTALSUM desc
   * @param fields
   *            list of the field column indexes for the order by
   */
  public INativeSQLBuilder orderBy(SortType[] sortType,
      Integer... fields);

  /**
   * Add an Order Clause to the analytic functions in the SQL generated
   *
   * @param partitionFields
   *            list of the field columns
   * @param sortType
   *            array of sortTypes that handles multiple sort columns, e.g.
   *            pxCreateDateTime asc OR pxUpdatedDateTime desc OR INS_TOTALSUM desc
   * @param fields
   *            list of the field columns
   */
  public INativeSQLBuilder analyticOrderBy(List<ProjectionField> partitionFields, SortType[] sortType,
      ProjectionField... fields);

  /**
   * Add an Order Clause to the analytic functions in the SQL generated
   *
   * @param partitionFields
   *            list of the field columns
   * @param sortType
   *            array of sortTypes that handles multiple sort columns, e.g.
   *            pxCreateDateTime asc OR pxUpdatedDateTime desc OR INS_TOTALSUM desc
   * @param fields
   *            list of the field column indexes for the order by
   */
  public INativeSQLBuilder analyticOrderBy(List<ProjectionField> partitionFields, SortType[] sortType,
      Integer... fields);

  /**
   * Add a Table to the join clause of the SQL generated For example:
   * join("INDEX_PZPOSTEDCASES_STATUS_ASC",
   * "INDEX_PZPOSTEDCASES_STATUS_ASC", JoinType.InnerJoin, <Filter
   * onlyConditionInJoinClause>)
   * generates "INDEX_PZPOSTEDCASES_STATUS_ASC" AS "INDEX_PZPOSTEDCASES_STATUS_ASC"
   * INNER JOIN Pega_DDF_Table_1 ON INDEX_PZPOSTEDCASES_STATUS_ASC.pyID =
   * Pega_DDF_Table_1.pyID AND <Filter onlyConditionInJoinClause>
   *
   * <p>
   *
   * E.g.
   *
   * <pre>
   *     INNER JOIN Pega_DDF_Table_1 ON INDEX_INSURER_LABEL_DESC.pyID = Pega_DDF_Table_1.pyID AND Pega_DDF_Table_1.P_INTEGER_DATA_COLUMN > 1
   * </pre>
   *
   * <p>
   * Does not have any group filters
   *
   * @param tableName
   *            Name of the table. If tablename is qualified by the tenant
   *            prefix then schema will be qualified in this table
   * @param alias
   *            The table alias. This is typically the same as the table name.
   *            If the alias differs only in case such as when it is a column list name then this alias is not added.
   * @param joinType
   *            can be leftOuterJoin, rightOuterJoin, InnerJoin.
   * @param jFilters
   *            list of filters to join/connect
   */
  public INativeSQLBuilder join(String tableName, String alias,
      JoinType joinType, Filter... jFilters);

  /**
   * Add a Table to the join clause of the SQL generated For example:
   * join("INDEX_PZPOSTEDCASES_STATUS_ASC",
   * "INDEX_PZPOSTEDCASES_STATUS_ASC")
   * generates "INDEX_PZPOSTEDCASES_STATUS_ASC" AS "INDEX_PZPOSTEDCASES_STATUS_ASC" INNER JOIN Pega_DDF_Table_1 ON
   * INDEX_PZPOSTEDCASES_STATUS_ASC.pyID = Pega_DDF_Table_1.pyID
   *
   * <p>
   * Does not have any group filters
   *
   * @param tableName
   *            Name of the table
   * @param alias
   *            The table alias. This is typically the same as the table name.
   */
  public INativeSQLBuilder join(String tableName, String alias);

  /**
   * Add a Table to the join clause of the SQL generated For example:
   * join("INDEX_PZPOSTEDCASES_STATUS_ASC",
   * "INDEX_PZPOSTEDCASES_STATUS_ASC", JoinType.InnerJoin, filterLogic, <Filter
   * onlyConditionInJoinClause>)
   * generates "INDEX_PZPOSTEDCASES_STATUS_ASC" AS "INDEX_PZPOSTEDCASES_STATUS_ASC"
   * INNER JOIN Pega_DDF_Table_1 ON INDEX_PZPOSTEDCASES_STATUS_ASC.pyID =
   * Pega_DDF_Table_1.pyID AND <Filter onlyConditionInJoinClause>
   *
   * <p>
   *
   * E.g.
   *
   * <pre>
   *     INNER JOIN Pega_DDF_Table_1 ON INDEX_INSURER_LABEL_DESC.pyID = Pega_DDF_Table_1.pyID AND Pega_DDF_Table_1.P_INTEGER_DATA_COLUMN > 1
   * </pre>
   *
   * <p>
   * This version of join includes a filter logic against the group filters,
   * which are filters that are generally referred to as ON in SQL, such as the
   * following example:
   *
   * <pre>
   * FROM table1 INNER JOIN table2 ON table1.id = table2.id AND table2.lastname = NULL OR table2.lastname = 'Smith'
   * </pre>
   *
   * <p>
   * In the example above, the join table is 'table2', and the filter logic can
   * be something like <code>(0 OR 1)</code> which would result in the following
   * SQL: ON table1.id = table2.id AND (table2.lastname == NULL OR
   * table2.lastname = 'Smith')
   *
   * @param tableName
   *            Name of the table
   * @param alias
   *            The table alias. This is typically the same as the table name.
   * @param joinType
   *            can be leftOuterJoin, rightOuterJoin, InnerJoin.
   * @param filterLogic
   *            a string defining how the group filters should be combined. For
   *            example 0 AND (1 OR 2) AND (3 OR 4).
   * @param gFilters
   *            group filters that get AND'ed together by default; i.e., 0 AND
   *            1 AND 2.
   */
  public INativeSQLBuilder join(String tableName, String alias,
      JoinType joinType, String filterLogic, Filter... gFilters);

  /**
   * Add a Table to the join clause of the SQL generated For example:
   * join("INDEX_PZPOSTEDCASES_STATUS_ASC",
   * "INDEX_PZPOSTEDCASES_STATUS_ASC", qualified, JoinType.InnerJoin, filterLogic, <Filter
   * onlyConditionInJoinClause>)
   * generates "INDEX_PZPOSTEDCASES_STATUS_ASC" AS "INDEX_PZPOSTEDCASES_STATUS_ASC"
   * INNER JOIN Pega_DDF_Table_1 ON INDEX_PZPOSTEDCASES_STATUS_ASC.pyID =
   * Pega_DDF_Table_1.pyID AND <Filter onlyConditionInJoinClause>
   *
   * <p>
   *
   * E.g.
   *
   * <pre>
   *     INNER JOIN Pega_DDF_Table_1 ON INDEX_INSURER_LABEL_DESC.pyID = Pega_DDF_Table_1.pyID AND Pega_DDF_Table_1.P_INTEGER_DATA_COLUMN > 1
   * </pre>
   *
   * <p>
   * This version of join includes a filter logic against the group filters,
   * which are filters that are generally referred to as ON in SQL, such as the
   * following example:
   *
   * <pre>
   * FROM table1 INNER JOIN table2 ON table1.id = table2.id AND table2.lastname = NULL OR table2.lastname = 'Smith'
   * </pre>
   *
   * <p>
   * In the example above, the join table is 'table2', and the filter logic can
   * be something like <code>(0 OR 1)</code> which would result in the following
   * SQL: ON table1.id = table2.id AND (table2.lastname == NULL OR
   * table2.lastname = 'Smith')
   *
   * @param tableName
   *            Name of the table
   * @param alias
   *            The table alias. This is typically the same as the table name.
   * @param qualified
   *            false if the table should not be qualified with the schema or
   *            tenant
   * @param joinType
   *            can be leftOuterJoin, rightOuterJoin, InnerJoin.
   * @param filterLogic
   *            a string defining how the group filters should be combined. For
   *            example 0 AND (1 OR 2) AND (3 OR 4).
   * @param gFilters
   *            group filters that get AND'ed together by default; i.e., 0 AND
   *            1 AND 2.
   */
  public INativeSQLBuilder join(String tableName, String alias,
      Boolean qualified, JoinType joinType, String filterLogic,
      Filter... gFilters);

  /**
   * Use this method to add a rank to the select clause of the SQL statement.
   *
   * <pre>
   * For example:
   * rank("P_DECIMAL", "RANK_TO_SHOW", RANKDESC, Partitionby("INS_NUM"), 1)
   * generates "DENSE_RANK() OVER (PARTITION BY INS_NUM ORDER BY P_DECIMAL DESC) AS RANK_TO_SHOW"
   * where P_DECIMAL is the column to rank by, RANK_TO_SHOW is the alias,
   * RANKDESC is the ranking order, Partitionby("INS_NUM") is the list of partition fields or if omitted is just an empty string,
   * 1 is the ranking upper bound (or left side of a reverse when necessary).
   * </pre>
   *
   * @param column
   *            column to rank by
   * @param alias
   *            an alias for the rank
   * @param rankType
   *            can be rank, 'RANKDESC' or 'RANKASC'
   * @param partitionType
   *            optional partition by columns in addition to the level
   * @param rankValue
   *            the upper bound for the rank (or reverse rank)
   */
  public INativeSQLBuilder rank(String column, String alias,
      RankType rankType, PartitionType partitionType, int rankValue);

  /**
   * Use this method to add a rank to the select clause of the SQL statement.
   *
   * <pre>
   * For example:
   * a rank over P_DECIMAL aliased RANK_TO_SHOW, with RANKDESC, Partitionby("INS_NUM") and 1
   * generates "DENSE_RANK() OVER (PARTITION BY INS_NUM ORDER BY P_DECIMAL DESC) AS RANK_TO_SHOW"
   * where P_DECIMAL is the column to rank by, RANK_TO_SHOW is the alias,
   * RANKDESC is the ranking order, Partitionby("INS_NUM") is the list of partition fields or if omitted is just an empty string,
   * 1 is the ranking upper bound (or left side of a reverse when necessary).
   * </pre>
   *
   * @param column
   *            column to rank by
   * @param rankType
   *            can be rank, 'RANKDESC' or 'RANKASC'
   * @param partitionType
   *            optional partition by columns in addition to the level
   * @param rankValue
   *            the upper bound for the rank (or reverse rank)
   */
  public INativeSQLBuilder rank(Function column, RankType rankType,
      PartitionType partitionType, int rankValue);

  /**
   * This method adds inner join sub report(Queries) along with the Filter on
   * the parent INativeSQLBuilder
   *
   * <p>
   * Note: The group filters are AND'ed together by default. To break the
   * default behavior pass a filter logic.
   *
   * @param subJoinReport - the subquery that will end up in the From clause
   * @param alias - alias to name the subquery
   * @param filterLogic - how the group filters are combined
   * @param parentSubReportGFilters - the group filters that will be combined
   *                     by the filter logic, if any.
   * @return this builder
   */
  public INativeSQLBuilder addInnerJoinSubReport(
      INativeSQLBuilder subJoinReport, String alias, String filterLogic,
      Filter... parentSubReportGFilters);

  /**
   * This method adds a left outer join sub report(Queries) along with the
   * Filter on the parent INativeSQLBuilder
   *
   * <p>
   * Note: The group filters are AND'ed together by default. To break the
   * default behavior pass a filter logic.
   *
   * @param subJoinReport - the subquery that will end up in the From clause
   * @param alias - alias to name the subquery
   * @param filterLogic - how the group filters are combined
   * @param parentSubReportGFilters - the group filters that will be combined
   *                     by the filter logic, if any.
   * @return this builder
   */
  public INativeSQLBuilder addLeftOuterJoinSubReport(
      INativeSQLBuilder subJoinReport, String alias, String filterLogic,
      Filter... parentSubReportGFilters);

  /**
   * This method adds a right outer join sub report(Queries) along with the
   * Filter on the parent INativeSQLBuilder
   *
   * <p>
   * Note: The group filters are AND'ed together by default. To break the
   * default behavior pass a filter logic.
   *
   * @param subJoinReport - the subquery that will end up in the From clause
   * @param alias - alias to name the subquery
   * @param filterLogic - how the group filters are combined
   * @param parentSubReportGFilters - the group filters that will be combined
   *                     by the filter logic, if any.
   * @return this builder
   */
  public INativeSQLBuilder addRightOuterJoinSubReport(
      INativeSQLBuilder subJoinReport, String alias, String filterLogic,
      Filter... parentSubReportGFilters);

  /**
   * Adds a subQuery to a query.
   *
   * @param subQuery
   *            subQuery to be added to a query.
   * @return INativeSQLBuilder
   */
  public INativeSQLBuilder addSubQuery(INativeSQLBuilder subQuery);

  /**
   * Add a Set Operation(UNION,MINUS,INTERSECT) to a query
   *
   * @param query
   *            SQL Query
   * @param setOperator
   *            Set Operator(UNION, INTERSECT, MINUS)
   *
   */

  public INativeSQLBuilder addSetQuery(INativeSQLBuilder query, String setOperator);

  /**
   * Adds a With Query to a query
   *
   * @param query SQL query
   * @param alias query alias
   */
  public INativeSQLBuilder addWithQuery(INativeSQLBuilder query, String alias);

  /**
   * Add a filter logic a Set Operation(UNION,MINUS,INTERSECT)
   * Filter logic will combine the sql frames in any logic you define.
   * For example: 0&&1||2&&3 will step through the first sql frame added then &&
   * the second then || to the third finally through to the fourth
   * To group the frames differently you can use parentheses (0&&1)||(2&&3)
   *
   * @param setOperationLogic String of logic for how to combine the SQL Frames for Set Operations
   * @return INativeSQLBuilder self
   */

  public INativeSQLBuilder setOperationLogic(String setOperationLogic);

  /**
   * Add START WITH condition to Scenario Functions sql
   *
   * @param filterLogic String of numbers (which serve as indexes to the stored filters)
   *                    as well as &amp;&amp; and || which will be evaluated in the order they
   *                    appear and grouped as between ()
   * @param filters Statements used to filter the result
   * @return INativeSQLBuilder self
   */

  public INativeSQLBuilder startwith(String filterLogic, Filter... filters);

  /**
   * Add CONNECT BY condition to Scenario Functions sql
   *
   * @param filterLogic String of numbers (which serve as indexes to the stored filters)
   *                    as well as &amp;&amp; and || which will be evaluated in the order they
   *                    appear and grouped as between ()
   * @param filters Statements used to filter the result
   * @return INativeSQLBuilder self
   */

  public INativeSQLBuilder connectby(String filterLogic, Filter... filters);

  /**
   * This function is responsible to generate "insert into" clause of the sql
   * string This clause also includes inserted values.
   *
   * "INSERT INTO CustomerDatatable(P_OTHER_BIRTHDAY,P_OTHER_VALUE,Other) SELECT Customer.P_OPENDATE,Customer.P_CUSTTYPE,0
   * FROM Customer"
   *
   * @param className the table(class) to insert into
   * @return insert query
   * @throws RuleSaveNotSupportedException
   *             if INSERT is not supported
   */
  public INativeSQLBuilder insertIntoClass(String className)
      throws RuleSaveNotSupportedException;

  /**
   * Inserts columns for insert SQL Statement to project fields and target
   * fields. "INSERT INTO
   * CustomerDatatable(P_OTHER_BIRTHDAY,P_OTHER_VALUE,Other) SELECT
   * Customer.P_OPENDATE,Customer.P_CUSTTYPE,0 FROM Customer"
   *
   * @param fromTo
   *            source and target columns
   */
  public INativeSQLBuilder insertForColumns(InsertField... fromTo);

  /**
   * Add insert select query (Copies data from one table and inserts the rows
   * into another table SELECT INTO) to rule copy to copy table rows
   *
   * <p>
   * For example: INSERT INTO table2 SELECT * FROM table1 WHERE condition;
   *
   * <p>
   * Note this method supports copying columns from multiple source tables
   *
   * @param fromTo
   *            select columns for insert statement
   */
  public INativeSQLBuilder insertForColumnsWithValues(InsertField... fromTo);

  /**
   * Add Delete query to rule. For example: DELETE FROM FOO WHERE BAR = 'youknowwhat.bat' DELETE FROM FOO
   *
   * <p>
   * Note If this rule has a save flag, and it is not one of the allowable event
   * types, an {@link RuleSaveNotSupportedException} is thrown.
   *
   * @param tableName
   *            table FROM which to DELETE
   * @throws RuleSaveNotSupportedException
   *             if DELETE is not supported
   */
  public INativeSQLBuilder deleteFromClass(String tableName)
      throws RuleSaveNotSupportedException;

  /**
   * Add Delete query to rule. For example: DELETE JOINING WHERE BAR = 'youknowwhat.bat' DELETE JOINING
   *
   * <p>
   * Note If this rule has a save flag, and it is not one of the allowable event
   * types, an {@link RuleSaveNotSupportedException} is thrown.
   *
   * @param delete
   *            what to delete, INS_SOMETABLE.* by default deletes all columns
   *            from SOMETABLE - other options could be
   *            INS_SOMETABLE.COL1_SOMETABLE and
   *            INS_SOMETABLE.COL23_SOMETABLE
   * @param table
   *            table FROM which to DELETE
   * @throws RuleSaveNotSupportedException
   *             if DELETE is not supported
   */
  public INativeSQLBuilder deleteFromClass(String delete,
      String table) throws RuleSaveNotSupportedException;

  /**
   * Add update query to rule. For example: UPDATE tab1
   *
   * @param className
   *            Update the table(class)
   * @throws RuleSaveNotSupportedException
   *             if UPDATE is not supported
   */
  public INativeSQLBuilder updateInClass(String className)
      throws RuleSaveNotSupportedException;

  /**
   * Add update query joining to rule. For example: UPDATE Pega_DDF2 Pega_DDF1
   *
   * @param table
   *            the table(class) to update
   * @param joinClass - table name of the join class
   * @throws RuleSaveNotSupportedException
   *             if UPDATE is not supported
   */
  public INativeSQLBuilder updateInClass(String table, String joinClass)
      throws RuleSaveNotSupportedException;

  /**
   * Add Update Columns for update SQL Statement to project fields and target
   * fields.
   *
   * @param setFields
   *            List of SetField built from input
   */
  public INativeSQLBuilder updateForColumns(UpdateField... setFields);

  /**
   * Sets the maximum number of records
   *
   * @param to
   *            Max records to be inserted
   * @return this builder
   */
  public INativeSQLBuilder setMaxRecords(long to);

  /**
   * Sets a limit size on a query
   *
   * @param to limit size to be set
   * @return this builder
   */
  public INativeSQLBuilder setLimitSize(long to);

  /**
   * Sets the query timeout
   *
   * @param to
   *            the timeout for the query
   * @return this builder
   */
  public INativeSQLBuilder setQueryTimeout(long to);

  /**
   * Sets the destination table for bulk merge
   *
   * @param table The table to merge into
   * @param alias The alias for the destination table
   * @return this builder
   * @throws RuleSaveNotSupportedException
   *             if MERGE is not supported
   */
  public INativeSQLBuilder mergeIntoClass(String table, String alias) throws RuleSaveNotSupportedException;

  /**
   * Sets the USING source for bulk merge
   *
   * @param query
   *            The query to use for bulk merge
   * @param values
   *            The values used by the USING query
   * @return this builder
   */
  public INativeSQLBuilder using(String query, ValueField... values);

  /**
   * Dynamic implementation for MERGE ON
   *
   * @param filters the merge conditions
   */
  public INativeSQLBuilder on(Filter... filters);

  /**
   * Dynamic implementation for MERGE WHEN MATCHED THEN UPDATE
   *
   * @param update
   *            The update query on matched
   */
  public INativeSQLBuilder whenMatchedThenUpdateColumn(UpsertField... update);

  /**
   * Dynamic implementation for MERGE WHEN NOT MATCHED THEN INSERT
   *
   * @param update
   *            The insert values on non matched
   */
  public INativeSQLBuilder whenNotMatchedThenInsertValue(UpsertField... update);


  /**
   * Sets the number of rows to fetch from the database
   *
   * @param to the number of rows to fetch from the database
   * @return this builder
   */
  public INativeSQLBuilder setFetchSize(int to);

  /**
   * This method specifies whether or not the NO_LOGGING setting is used in the
   * CREATE GLOBAL TEMPORARY TABLE statement. Note, this will only apply to
   * Oracle databases. By default, we add the NO_LOGGING and set the no logging
   * mode to true.
   *
   * @param to true to use the NO_LOGGING setting
   */
  public INativeSQLBuilder setNoLoggingMode(boolean to);

  /**
   * Adds zOS Configuration value.
   *
   * @param to the zOS configuration values
   */
  public INativeSQLBuilder setZOSConfigurationValue(Map<String,String> to);

  /**
   * Removes the filters added so far.
   */
  public INativeSQLBuilder clearFilters();

  /**
   * Set the builder in the query only mode to save resources. This will ensure
   * that the constructor logic gets skipped saving resources as applicable only
   * for insert queries.
   *
   * @param flag true to enable query only mode
   */
  public INativeSQLBuilder setQueryOnlyMode(boolean flag);

  /**
   * Sets the query with bind variables true/false.
   *
   * @param flag true to use bind variables
   */
  public INativeSQLBuilder setQueryWithBindVariablesMode(boolean flag);


  /**
   * Sets whether prepared values are replaced in the generated SQL.
   */
  public INativeSQLBuilder setReplacePreparedValues(boolean replacePreparedValues);

  /**
   * Create an exact copy of this builder
   *
   * @return a new instance with all the same attributes as this one
   * @throws BadInputException
   *             if the builder cannot be copied
   */
  public INativeSQLBuilder copy() throws BadInputException;

  /**
   * Returns the logic string that combines the WHERE filters, in the form described on
   * filterLogic(String), for example "0 AND (1 OR 2)". Each number is a zero-based position in the
   * filters passed to where, so in that example 0 is the first filter and 2 is the third. This is
   * separate from the HAVING logic set through havingFilterLogic, and from the join, START WITH
   * and CONNECT BY logic strings, which are passed directly to their own methods.
   */
  public String getFilterLogic();

  /**
   * This interface declares no setter for the parameter page, so the page returned here is
   * provided by the implementing builder rather than by any call shown on this interface.
   */
  public ParameterPage getParameterPage();
}
