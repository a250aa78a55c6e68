/*
 * Turns a query definition into one CQL statement string. It builds a SELECT list of quoted
 * columns or aggregates, a WHERE clause from the filter chain, and an ORDER BY clause from the
 * order chain. ALLOW FILTERING is added when a filter needs it. Table name, key and index
 * metadata, and property-to-column mapping all come from the execution context. Conditions or
 * order keys that the rules here reject are dropped and explained through context messages rather
 * than failing the whole statement. The isAggregation field is set while the select list is built
 * and read afterwards to skip ORDER BY; nothing here sets it back to false.
 */
package com.lanritec.belvarex.data.internal.query.exec;

import com.datastax.driver.core.ColumnMetadata;
import com.datastax.driver.core.IndexMetadata;
import com.datastax.driver.core.TableMetadata;
import com.lanritec.belvarex.data.internal.query.AggregateFieldExpression;
import com.lanritec.belvarex.data.internal.query.CassandraQueryDefinition;
import com.lanritec.belvarex.data.internal.query.ExpressionRoot;
import com.lanritec.belvarex.data.internal.query.FieldExpression;
import com.lanritec.belvarex.data.internal.query.FilterConditionExpression;
import com.lanritec.belvarex.data.internal.query.OrderExpression;
import com.lanritec.belvarex.data.internal.query.interfaces.ExecutionContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.AggregateType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ReferenceType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CqlGenerator {
    private static final String VERSION = ModuleVersion.register("$Id$");

    protected static final LogHelper oLog = new LogHelper(CqlGenerator.class);

    private ExecutionContext executionContext;

    /**
     * Becomes true once any aggregate appears in the select list; while true, no ORDER BY is
     * generated.
     */
    private boolean isAggregation = false;

    /**
     * Operator text for each supported filter condition, padded with spaces so it can sit directly
     * between column and value. A condition absent here fails isValid for columns outside the
     * partition key.
     */
    private static HashMap<FilterConditionExpression.Condition, String> conditions = new HashMap<>();

    static {
        conditions.put(FilterConditionExpression.Condition.EQ, " = ");
        conditions.put(FilterConditionExpression.Condition.GT, " > ");
        conditions.put(FilterConditionExpression.Condition.GTE, " >= ");
        conditions.put(FilterConditionExpression.Condition.LT, " < ");
        conditions.put(FilterConditionExpression.Condition.LTE, " <= ");
        conditions.put(FilterConditionExpression.Condition.IN, " in ");
    }

    public CqlGenerator(ExecutionContext aExecutionContext) {
        executionContext = aExecutionContext;
    }

    public String generateCql(CassandraQueryDefinition aQuery) {
        return materializeQuery(aQuery);
    }

    /**
     * Clauses are appended in CQL order: SELECT ... FROM, WHERE, ORDER BY, ALLOW FILTERING, then a
     * semicolon. An example result is SELECT "id" FROM app.orders WHERE "id" = 5 ORDER BY "ts"
     * DESC;. When the class has no mapped table, the result is the empty string.
     */
    private String materializeQuery(CassandraQueryDefinition aQuery) {
        String pegaClass = aQuery.getPegaClass();
        String tableName = executionContext.getTableNameFromMapping(pegaClass);
        TableMetadata tableMetadata = executionContext.getTableInfo(pegaClass);
        // The partition, clustering and index column lists decide which filters and orderings are
        // kept and whether ALLOW FILTERING is added.
        List<String> clusterColumns = receriveClusteringColumns(tableMetadata);
        List<String> partitionColumns = receivePartitionColumns(tableMetadata);
        List<String> indexedColumns = receiveIndexedColumns(tableMetadata);
        StringBuilder cql = new StringBuilder();
        if (tableName != null) {
            ExpressionRoot root = aQuery.getRoot();
            select(pegaClass, tableName, cql, root);
            boolean isAllowFilteringRequired = addFilters(pegaClass, cql, root, partitionColumns, clusterColumns,
                    indexedColumns);
            if (!isAggregation) {
                addOrder(pegaClass, cql, root, clusterColumns);                
            }
            if (isAllowFilteringRequired) {
                cql.append(" ALLOW FILTERING");
                oLog.warn("ALLOW FILTERING is required to execute CQL Query. Performance issues may occur.");
            }
            cql.append(";");
        }

        return cql.toString();
    }

    /**
     * Each index target, as the driver reports it, is later compared as a plain column name in
     * isAllowFilteringRequired.
     */
    private List<String> receiveIndexedColumns(TableMetadata tableMetadata) {
        List<String> indexedColumns = new ArrayList<>();
        for (IndexMetadata indexMetadata : tableMetadata.getIndexes()) {
            indexedColumns.add(indexMetadata.getTarget());
        }
        return indexedColumns;
    }

    private List<String> receivePartitionColumns(TableMetadata tableMetadata) {
        List<String> partitionColumns = new ArrayList<>();
        for (ColumnMetadata columnMetadata : tableMetadata.getPartitionKey()) {
            partitionColumns.add(columnMetadata.getName());
        }
        return partitionColumns;
    }

    private List<String> receriveClusteringColumns(TableMetadata tableMetadata) {
        List<String> clusterColumns = new ArrayList<>();
        for (ColumnMetadata columnMetadata : tableMetadata.getClusteringColumns()) {
            clusterColumns.add(columnMetadata.getName());
        }
        return clusterColumns;
    }

    /**
     * Keeps only order keys whose mapped column is a clustering column, and appends the clause
     * only if at least one key is kept. For example, keys ts DESC then name ASC, with only ts
     * clustering, give ' ORDER BY "ts" DESC'. All rejected columns are reported together in one
     * context message.
     */
    private void addOrder(String pegaClass, StringBuilder cqlFinal, ExpressionRoot root, List<String> clusterColumns) {
        ArrayList<String> rejectedOrderByColumns = new ArrayList<>();
        boolean isOrderByApplicable = false;
        StringBuilder cql = new StringBuilder();
        OrderExpression orderExpression = root.getOrder();
        if (orderExpression != null) {
            cql.append(" ORDER BY ");
            while (orderExpression != null) {
                String columnName = getColumnName(pegaClass, orderExpression);
                if (!clusterColumns.contains(columnName)) {
                    // The chain must advance before continue, or the loop would revisit the same
                    // rejected key forever.
                    orderExpression = orderExpression.getNextCondition();
                    rejectedOrderByColumns.add(columnName);
                    continue;
                }
                // The separator is added only before a key that follows an accepted key.
                if (isOrderByApplicable) {
                    cql.append(", ");
                }
                appendQuotedName(cql, columnName);
                // The enum name yields ASC or DESC as CQL expects.
                cql.append(" ").append(orderExpression.getSortType());
                isOrderByApplicable = true;
                orderExpression = orderExpression.getNextCondition();
            }
        }
        if (isOrderByApplicable) {
            cqlFinal.append(cql.toString());
        }

        if (!rejectedOrderByColumns.isEmpty()) {
        	StringBuilder messagebuilder = new StringBuilder();
            String newLine = System.getProperty("line.separator");
            messagebuilder.append("Cassandra database supports only cluster keys in ORDER BY clause.");
            messagebuilder.append(newLine);
            messagebuilder.append("Following columns are not part of cluster key:");
            messagebuilder.append(newLine);
            for(String column : rejectedOrderByColumns) {
                messagebuilder.append(" - ");
                messagebuilder.append(column);
                messagebuilder.append(newLine);
            }
            executionContext.addMessage(messagebuilder.toString());
      }
    }

    private String getColumnName(String pegaClass, OrderExpression orderExpression) {
        return executionContext.getColumnName(orderExpression.getFieldName(), pegaClass);
    }

    /**
     * Appends each field that maps to a column, separated by commas. Fields with no column are
     * skipped without a message. If no field remains, the select list falls back to '*'.
     */
    private void select(String pegaClass, String tableName, StringBuilder cql, ExpressionRoot root) {
        cql.append("SELECT ");
        boolean isFirst = true;
        for (FieldExpression fieldExpression : root.getFields()) {
            String name = fieldExpression.getName();
            String columnName = executionContext.getColumnName(name, pegaClass);
            String alias = fieldExpression.getAlias();
            if (columnName != null) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    cql.append(", ");
                }
                getColumnNameAndAlias(cql, columnName, alias, fieldExpression);
            }
        }
        if (isFirst) {
            cql.append("*");
        }
        cql.append(" FROM " + tableName);
    }

    /**
     * Walks the filter chain and keeps each condition that has a column, a value other than an
     * empty list, and passes isValid. The operator written before a kept condition is the one
     * stored on the condition just before it in the chain, whether or not that condition was kept.
     * For example, in a AND b AND c with b dropped, b's AND joins a and c. Returns true when any
     * kept condition is on a column that is neither a partition column nor indexed.
     */
    private boolean addFilters(String pegaClass, StringBuilder cqlFinal, ExpressionRoot root,
            List<String> partitionColumns, List<String> clusterColumns, List<String> indexedColumns) {
        boolean allowFiltering = false;
        FilterConditionExpression filterConditionExpression = root.getFilter();
        if (filterConditionExpression != null) {
            StringBuilder cql = new StringBuilder();
            boolean isFilterApplied = false;
            boolean isAppliedLatestCondition = false;
            // This starting value is never written, because no operator is appended before the
            // first kept condition.
            FilterConditionExpression.LogicOperation nextLogicOperation = FilterConditionExpression.LogicOperation.AND;
            cql.append(" WHERE ");
            while(filterConditionExpression!=null) {
                String name = filterConditionExpression.getFieldName();
                String columnName = executionContext.getColumnName(name, pegaClass);
                FilterConditionExpression.Condition condition = filterConditionExpression.getFilterCondition();
                // Short-circuiting means isValid, which may add messages, runs only for conditions
                // that have a column and a non-empty value.
                boolean isColumnValid = columnName != null && !isEmptyList(filterConditionExpression.getValue())
                        && isValid(columnName, condition, partitionColumns, filterConditionExpression.getRightReferenceType());
                if (isColumnValid) {
                    // The joining operator is written whenever an earlier condition was kept, so
                    // dropped conditions never leave two kept ones unjoined.
                    if(isFilterApplied){
                        cql.append(getLogicOperationRepresentation(nextLogicOperation));
                    }
                    buildCondition(columnName, condition, filterConditionExpression, cql);
                    allowFiltering |= isAllowFilteringRequired(partitionColumns, indexedColumns, columnName);
                }
                isAppliedLatestCondition = isColumnValid;
                isFilterApplied = isFilterApplied | isAppliedLatestCondition;
                nextLogicOperation = filterConditionExpression.getNextLogicOperation();
                filterConditionExpression = filterConditionExpression.getNextCondition();
            }
            // If every condition was dropped, the ' WHERE ' prefix is discarded together with the
            // buffer.
            if (isFilterApplied) {
                cqlFinal.append(cql.toString());
            }
        }
            
        return allowFiltering;
    }

    /**
     * Clustering columns are not exempt here, so a filter on a clustering column that is not
     * indexed also requests ALLOW FILTERING.
     */
    private boolean isAllowFilteringRequired(List<String> partitionColumns, List<String> indexedColumns, String columnName) {
        return !partitionColumns.contains(columnName) && !indexedColumns.contains(columnName);
    }

    /**
     * Only an ArrayList with no elements counts as empty; other collection types and null pass
     * this check.
     */
    private boolean isEmptyList(Object aValue) {
        return aValue instanceof ArrayList && ((ArrayList) aValue).isEmpty();
    }

    /**
     * Examples: EQ with [1, 2] gives ' "id" in (1, 2)'. IN with the single value "x" gives ' "id"
     * in ('x')'. GT with [5, 9] gives ' "id" > 5'.
     */
    private void buildCondition(String columnName, FilterConditionExpression.Condition condition, FilterConditionExpression filterConditionExpression, StringBuilder cql) {
        appendQuotedName(cql, columnName);
        Object valueRepresentation = filterConditionExpression.getValue();
        if(valueRepresentation instanceof ArrayList){
            ArrayList list = (ArrayList)valueRepresentation;
            // A list under IN, or with more than one value under EQ, becomes an IN list; for other
            // conditions only the first element is used.
            if((condition == FilterConditionExpression.Condition.EQ && list.size() > 1) || condition == FilterConditionExpression.Condition.IN){
                buildInCondition(cql, list);                
            }else{              
                // Empty lists are rejected in addFilters, so a value is present here.
                if(!list.isEmpty()){
                    cql.append(getConditionRepresentation(condition));
                    cql.append(getValueRepresentation(list.get(0)));
                }
            }               
        }
        else if (condition == FilterConditionExpression.Condition.IN) {
            ArrayList single = new ArrayList();
            single.add(valueRepresentation);
            buildInCondition(cql, single);
        }
        else {
            cql.append(getConditionRepresentation(condition));
            cql.append(getValueRepresentation(valueRepresentation));
        }
    }
    
    /**
     * Writes the IN operator, then the literals in parentheses separated by commas. For example,
     * ['a', 3] gives ' in ('a', 3)'.
     */
    private void buildInCondition(StringBuilder cql, ArrayList list) {
        cql.append(getConditionRepresentation(FilterConditionExpression.Condition.IN));
        cql.append("(");
        boolean addSeparator = false;
        for(Object value : list){
            if(addSeparator){
                cql.append(", ");
            }else{
                addSeparator = true;
            }
            cql.append(getValueRepresentation(value));            
        }
        cql.append(")");
    }

    /**
     * Null gives an empty string and AND gives ' AND '. Any other operator also gives an empty
     * string and adds a message to the context.
     */
    private Object getLogicOperationRepresentation(FilterConditionExpression.LogicOperation aNextLogicOperation) {
        String representation = "";
        if(aNextLogicOperation == null){
            return representation;
        }
        if(aNextLogicOperation == FilterConditionExpression.LogicOperation.AND)        
        {
            representation = " AND ";
        }else{
            executionContext.addMessage("Report definitions using another than AND logic operation in WHERE clause are not supported on data mapped to Cassandra data store.");
        }        
        return representation;
    }

    /**
     * Any Number is written bare through toString, so 42 gives 42. Every other value, booleans
     * included, becomes its quoted toString.
     */
    private String getValueRepresentation(Object aValue) {
        // single quotes inside a CQL string literal are escaped by doubling them
        return (Number.class.isInstance(aValue)) ? aValue.toString() : "'" + aValue.toString().replace("'", "''") + "'";
    }

    /**
     * Returns false, with one context message, in three cases. The first is a right side that
     * references another column. The second is a condition other than EQ or IN on a partition
     * column. The third is, for other columns, a condition missing from the conditions map.
     */
    private boolean isValid(String columnName, FilterConditionExpression.Condition aFilterCondition, List<String> partitionColumns, ReferenceType referenceType) {
        boolean returValue = true;
        if(referenceType == ReferenceType.STANDARD){
            executionContext
                    .addMessage("Report definitions does not support filter condition where right site of condition is reference to another column on data mapped to Cassandra data store.");
            return false;
        }
        if (partitionColumns.contains(columnName)) {
            returValue = aFilterCondition == FilterConditionExpression.Condition.EQ || aFilterCondition == FilterConditionExpression.Condition.IN;
            if (!returValue) {
                executionContext
                        .addMessage("Report definition supports only equals condition (=) and IN clause in filtering for columns beeing a part of partition key on data mapped to Cassandra data store.");
            }
        } else {
            returValue = conditions.containsKey(aFilterCondition);
            if (!returValue) {
                executionContext.addMessage("Report definition does not support " + aFilterCondition.getDescription()
                        + " filtering condition on data mapped to Cassandra data store.");
            }
        }
        return returValue;
    }

    /**
     * Returns null for any condition that is not in the conditions map.
     */
    private String getConditionRepresentation(FilterConditionExpression.Condition aFilterCondition) {
        return conditions.get(aFilterCondition);
    }

    /**
     * Writes one select item: the quoted column, wrapped as AGG("col") when the field is an
     * aggregate, and followed by AS "alias" when the alias is non-empty. For example, SUM on
     * amount with alias total gives SUM("amount") AS "total". The aggregate keyword is the enum
     * constant's name, and any aggregate sets isAggregation.
     */
    private void getColumnNameAndAlias(StringBuilder finalCql, String columnName, String alias,
            FieldExpression fieldExpression) {
        StringBuilder quotedAlias = new StringBuilder();
        StringBuilder localCql = new StringBuilder();
        if (null != alias && !alias.isEmpty()) {
            appendQuotedName(quotedAlias, alias);
            if (fieldExpression instanceof AggregateFieldExpression) {
                AggregateType aggregateType = ((AggregateFieldExpression) fieldExpression).getAggregateType();
                localCql.append(aggregateType.name()).append("(");
                appendQuotedName(localCql, columnName);
                localCql.append(")").append(" AS ").append(quotedAlias);
                isAggregation = true;
            } else {
                appendQuotedName(localCql, columnName);
                localCql.append(" AS ").append(quotedAlias);
            }
        } else {
            if (fieldExpression instanceof AggregateFieldExpression) {
                AggregateType aggregateType = ((AggregateFieldExpression) fieldExpression).getAggregateType();
                localCql.append(aggregateType.name()).append("(");
                appendQuotedName(localCql, columnName);
                localCql.append(")");
                isAggregation = true;
            } else {
                appendQuotedName(localCql, columnName);
            }
        }
        finalCql.append(localCql.toString());
    }

    /**
     * Double quotes make CQL match the identifier case-sensitively, so the name must match the
     * stored column's case exactly.
     */
    private void appendQuotedName(StringBuilder cql, String name) {
        cql.append('"').append(name).append('"');
    }

}
