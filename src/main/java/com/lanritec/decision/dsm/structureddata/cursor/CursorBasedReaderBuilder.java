package com.lanritec.decision.dsm.structureddata.cursor;

import com.lanritec.decision.dsm.structureddata.StructuredDataReader;
import com.lanritec.decision.dsm.util.AssociationRule;
import com.lanritec.decision.dsm.util.PRDatabaseUtils;
import com.lanritec.belvarex.data.external.sqlgeneration.FieldInfo;
import com.lanritec.belvarex.data.external.sqlgeneration.FieldInfoImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.Filter;
import com.lanritec.belvarex.data.external.sqlgeneration.FilterImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.FromClause;
import com.lanritec.belvarex.data.external.sqlgeneration.FromClauseImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.ISQLSelectQueryCreator;
import com.lanritec.belvarex.data.external.sqlgeneration.JoinClauseImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.JoinInfo;
import com.lanritec.belvarex.data.external.sqlgeneration.JoinInfoImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLConstants;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLSelectFactory;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLSelectQueryFactory;
import com.lanritec.belvarex.data.external.sqlgeneration.SelectClause;
import com.lanritec.belvarex.data.external.sqlgeneration.SelectClauseImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.WhereClause;
import com.lanritec.belvarex.data.external.sqlgeneration.WhereClauseImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builder of &lt;ul&gt; &lt;li&gt;{@link BatchStructuredRowSpecification} for customer class and its nested
 * structure&lt;/li&gt; &lt;li&gt;{@link StructuredDataReader} using these specifications&lt;/li&gt; &lt;/ul&gt;
 */
public class CursorBasedReaderBuilder {
    public static final String COPYRIGHT = "Copyright (c) 2013  Sample Vendor";
    public static final String VERSION = ModuleVersion
            .register("$Id: CursorBasedReaderBuilder.java 0 2019-10-10 14:59:40Z - $");
    private static final LogHelper log = new LogHelper(CursorBasedReaderBuilder.class);

    private final PublicAPI tools;
    private final Map<String, String> tableAliases = new HashMap<>();

    private ClipboardPage structuredDataConfiguration;
    private String customerClass;
    private String reportDefinition;
    private String customerKey;
    private String partitionKey;
    private String partitionValue;
    private String customerId;
    private BatchStructuredRowSpecification batch;

    private CursorBasedReaderBuilder(PublicAPI tools, ClipboardPage structuredDataConfiguration) {
        this.structuredDataConfiguration = structuredDataConfiguration;
        this.tools = tools;
    }

    /**
     * Instantiator
     *
     * @param structuredDataConfiguration top level structured data configuration page
     * @return builder instance
     */
    public static CursorBasedReaderBuilder newInstance(PublicAPI tools, ClipboardPage structuredDataConfiguration) {
        return new CursorBasedReaderBuilder(tools, structuredDataConfiguration);
    }

    /**
     * Setter of the customer class
     *
     * @param customerClass the major customer class
     */
    public CursorBasedReaderBuilder customerClass(String customerClass) {
        this.customerClass = customerClass;
        return this;
    }

    /**
     * Setter of report definition
     *
     * @param reportDefinition the report definition of customer class
     */
    public CursorBasedReaderBuilder reportDefinition(String reportDefinition) {
        this.reportDefinition = reportDefinition;
        return this;
    }

    /**
     * Setter of customer key
     *
     * @param customerKey property of customer key in the major customer class
     */
    public CursorBasedReaderBuilder customerKey(String customerKey) {
        this.customerKey = customerKey;
        return this;
    }

    /**
     * Setter of partition key and value. Partition filtering only applies when both are non-null.
     *
     * @param partitionKey property of partition key in the major customer class
     * @param partitionValue value of partition key
     */
    public CursorBasedReaderBuilder partitionKey(String partitionKey, String partitionValue) {
        this.partitionKey = partitionKey;
        this.partitionValue = partitionValue;
        return this;
    }

    /**
     * Setter of customer ID for customer synchronization
     */
    public CursorBasedReaderBuilder customerId(String customerId) {
        this.customerId = customerId;
        return this;
    }

    /**
     * Build {@link StructuredDataReader}
     *
     * @return {@link StructuredDataReader}
     */
    public StructuredDataReader build() {
        ClipboardProperty nested = structuredDataConfiguration.getProperty("pyNestedStructures");
        ClipboardProperty topLevelPropertyList = structuredDataConfiguration.getProperty("pyPropertyList");

        Set<String> properties = new HashSet<>();
        // Clipboard lists are 1-based, so indexing runs from 1 to size inclusive.
        for (int i = 1; i <= topLevelPropertyList.size(); i++) {
            properties.add(topLevelPropertyList.getStringValue(i));
        }

        // generate SQL for top level data
        batch = generateTopLevelSql(tools, structuredDataConfiguration, reportDefinition, customerKey,
                nested.size() > 0, properties);

        List<String> orderBy = new ArrayList<>();
        // The top-level customer key is the seed order-by entry passed to first-level nested
        // structures.
        orderBy.add(customerKey);

        List<String> associationRules = new ArrayList<>();
        List<String> parents = new ArrayList<>();

        for (int i = 1; i <= nested.size(); i++) {
            generateNestedSql(batch, customerClass, nested.getPageValue(i), associationRules, parents, orderBy);
        }

        return new CursorBasedReader(tools, batch);
    }

    /**
     * Generate SQL recursively
     *
     * @param currentSpecification current structured row specification from last level
     * @param parentClass parent class
     * @param current nested structure configuration information
     * @param associationRules list of association rules
     * @param parents list of parents
     * @param previousOrderBy list of order-by
     */
    private void generateNestedSql(BatchStructuredRowSpecification currentSpecification, String parentClass,
            ClipboardPage current, List<String> associationRules, List<String> parents, List<String> previousOrderBy) {
        associationRules.add(current.getString("pyAssociationRule"));
        String targetProperty = current.getString("pyTargetProperty");
        ImmutablePropertyInfo propertyInfo = tools.getDictionary().getImmutablePropertyInfo(parentClass,
                targetProperty);
        if (propertyInfo == null) {
            throw new IllegalStateException(String.format(
                    "Property %s.%s does not exist and can not be used in structured data", parentClass, targetProperty));
        }
        String currentClass = propertyInfo.getEmbeddedPageClass();

        parents.add(parentClass);
        // Taken as a copy before the recursion, because joinTables and deeper levels change
        // previousOrderBy in place. The copy is restored at the end, so a sibling branch starts
        // from the same order-by list.
        List<String> orderByBeforeBranch = new ArrayList<>(previousOrderBy);

        // generate SQL for an entire line of data
        ClipboardProperty nested = current.getProperty("pyNestedStructures");
        ClipboardProperty propertyList = current.getProperty("pyPropertyList");
        BatchStructuredRowSpecification nestedSpecification = joinTables(currentSpecification, current,
                associationRules, parents, nested.size() > 0, previousOrderBy, targetProperty, propertyList);

        // look upon next level
        for (int i = 1; i <= nested.size(); i++) {
            generateNestedSql(nestedSpecification, currentClass, nested.getPageValue(i), associationRules, parents,
                    previousOrderBy);
        }

        // clean up for next branch
        associationRules.remove(associationRules.size() - 1);
        parents.remove(parents.size() - 1);

        previousOrderBy.clear();
        previousOrderBy.addAll(orderByBeforeBranch);
    }

    /**
     * Generate SQL for an entire line of data.
     *
     * Ancestor keys, current key and property list will be included in SELECT clause depending on whether current
     * node has children, and parents; number of columns depends on parents
     *
     * Tables in the FROM clause and JOIN clause are in a straight line. They are found through the list of parents.
     *
     * WHERE clause contains filters only to partition and customer synchronization
     *
     * ORDER BY clause consists of keys of parents and current node if it has children, which adds to the columns in
     * SELECT clause
     *
     *
     * @param currentSpecification
     * @param configuration
     * @param associationRules
     * @param parents
     * @param hasChildren
     * @param previousOrdeyBy
     * @param targetProperty
     * @param propertyList
     */
    private BatchStructuredRowSpecification joinTables(BatchStructuredRowSpecification currentSpecification,
            ClipboardPage configuration, List<String> associationRules, List<String> parents, boolean hasChildren,
            List<String> previousOrdeyBy, String targetProperty, ClipboardProperty propertyList) {
        // The last entry in parents is the class that owns targetProperty. parents must be
        // non-empty here, which generateNestedSql ensures by adding to it before the call.
        String parentClass = parents.get(parents.size() - 1);
        ImmutablePropertyInfo propertyInfo = tools.getDictionary().getImmutablePropertyInfo(parentClass,
                targetProperty);
        if (propertyInfo == null) {
            throw new IllegalStateException(String.format(
                    "Property %s.%s does not exist and can not be used in structured data", parentClass, targetProperty));
        }
        String currentClass = propertyInfo.getEmbeddedPageClass();

        SQLSelectFactory qry = new SQLSelectQueryFactory();
        ISQLSelectQueryCreator sql = qry.createSQLSelectQuery();

        // Select clause
        SelectClauseImpl select = SelectClauseImpl.getInstance();
        List<String> currentOrderBy = new ArrayList<>();

        // Declared outside the loop so that, after it, i equals parents.size(). The current key
        // then takes position i + 1 in the order-by, following the last ancestor's index.
        int i = 0;
        // select for ancestors, use customer key as their key in SELECT clause as well
        for (i = 0; i < parents.size(); i++) {
            String parent = parents.get(i);

            Map<String, String> propertyToColumnMap = PRDatabaseUtils.getPropertyToColumnMap(tools, parent);

            String columnAlias = PRDatabaseUtils.getFirstClassKey(tools, parent);

            try {
                // The customer class column comes from the database mapping, not from the class's
                // property map. Other ancestors use their property map, which can yield a null
                // column if the key is unmapped. The order-by index is 1-based, so i + 1 is used.
                select.addListField(generateSelectItem(getTableAlias(parent),
                        parent.equals(customerClass)
                                ? tools.getDatabase().getColumnForProperty(customerClass, columnAlias)
                                : propertyToColumnMap.get(columnAlias),
                        columnAlias,
                        i + 1,
                        SQLConstants.SORT_TYPE.ASC));
            } catch (DatabaseException e) {
                // The message always names customerClass, even when the failing lookup belonged to
                // another ancestor.
                throw new PRRuntimeException(
                        String.format("Could not get column for property %s for class %s", columnAlias, customerClass));
            }
            currentOrderBy.add(columnAlias);
        }

        // select for primary keys for any nested pages, this currently assumes a single key
        Map<String, String> propertyToColumnMap = PRDatabaseUtils.getPropertyToColumnMap(tools, currentClass);
        String currentClassKeyAlias = null;

        // The current key is selected and ordered on only when deeper levels exist, because only
        // then must child rows be matched back to this row.
        if (hasChildren) {
            currentClassKeyAlias = PRDatabaseUtils.getFirstClassKey(tools, currentClass);
            select.addListField(generateSelectItem(getTableAlias(currentClass),
                    propertyToColumnMap.get(currentClassKeyAlias), currentClassKeyAlias, i + 1, SQLConstants.SORT_TYPE.ASC));
            currentOrderBy.add(currentClassKeyAlias);
        }

        generateSelectFromPropertyList(select, propertyList, currentClass, currentClassKeyAlias, propertyToColumnMap,
                hasChildren);
        sql.setSelectClause(select);

        // From clause
        sql.setFromClause(generateFromClause(parents.get(0), getTableAlias(parents.get(0))));

        // Join clause
        JoinClauseImpl instance = JoinClauseImpl.getInstance();
        // Association i joins from parents[i]. associationRules and parents grow together, one
        // entry per level, so they stay index-aligned.
        i = 0;
        for (String association : associationRules) {
            AssociationRule associationRule = AssociationRule.create(tools, parents.get(i++), association);
            instance.addJoinInfo(generateJoinExpression(associationRule));
        }
        sql.setJoinClause(instance);

        // Where clause
        if (partitionKey != null && partitionValue != null) {
            WhereClause where = generateWhereClauseForPartition();
            sql.setWhereClause(where);
        }

        // Where for customer ID. Customer ID refers to customer key's value on the top level data only.
        if (customerId != null) {
            WhereClause where = null;
            if (sql.getWhereClause() != null) {
                where = sql.getWhereClause();
            } else {
                where = WhereClauseImpl.getInstance();
            }

            try {
                String column = tools.getDatabase().getColumnForProperty(customerClass, customerKey);
                FilterImpl filter = new FilterImpl("customerId", new FieldInfoImpl(column, column,
                        getTableAlias(customerClass)),
                        new FieldInfoImpl(
                                PRDatabaseUtils.getProperLiteral(tools, customerClass, customerKey, customerId),
                                true),
                        SQLConstants.FILTEROPERATORS.EQUAL);
                where.addFilter(filter);
                // The filter logic is a label expression. Appending with AND keeps any existing
                // condition, such as the partition filter, in force.
                if (where.getFilterLogic() == null) {
                    where.setFilterLogic("customerId");
                } else {
                    where.setFilterLogic(where.getFilterLogic() + " AND customerId");
                }
            } catch (DatabaseException e) {
                throw new PRRuntimeException(String.format("Can not get column for partition key %s", customerKey), e);
            }

            // Reached with a where clause even when none existed before, so the customer ID filter
            // also applies when no partition filter was set.
            sql.setWhereClause(where);
        }

        String sqlString = sql.toString(PRDatabaseUtils.getDialect(tools, currentClass));
        configuration.putString("pxSQL", sqlString);
        if (log.isDebugEnabled()) {
            log.debug(String.format("Nested structure %s: %s", configuration, sqlString));
        }

        boolean isPageList = false;
        // The property mode is stored as an integer character code. Only 'L' marks a page list;
        // every other mode is treated as a single page.
        char mode = (char) configuration.getInteger("pzPropertyMode");
        if (mode == 'L') {
            isPageList = true;
        }

        // The parent's order-by list, as it stood before this level, is passed twice; it holds the
        // parent's key aliases, which the nested rows repeat as their leading columns.
        BatchStructuredRowSpecification nestedSpecification = currentSpecification.addRowSpec(sqlString, currentClass,
                previousOrdeyBy.toArray(new String[0]), previousOrdeyBy.toArray(new String[0]), targetProperty,
                isPageList);

        // Replaces the caller's list in place, so deeper levels receive this level's ancestor keys
        // plus its own key when it has children. For example, two ancestors and children give
        // three entries.
        previousOrdeyBy.clear();
        previousOrdeyBy.addAll(currentOrderBy);

        return nestedSpecification;
    }

    /**
     * Generate SQL for top level data. Supports, by query generator:<br>
     * <ul>
     * <li>Customer Class (FROM CLASS)</li>
     * <li>Sub-set of properties, where possible these are list fields on the generator</li>
     * <li>Join to report definition if applicable</li>
     * <li>Filter on a single key if required (WHERE CLAUSE FILTERS)</li>
     * <li>Order on key if nested structures are configured</li>
     * </ul>
     *
     * @param tools
     * @param configuration
     * @param reportDefinition
     * @param customerKey
     * @param hasChildren
     * @param properties
     */
    private BatchStructuredRowSpecification generateTopLevelSql(PublicAPI tools, ClipboardPage configuration,
            String reportDefinition, String customerKey, boolean hasChildren, Set<String> properties) {
        String customerClassName = customerClass;
        ISQLSelectQueryCreator sql = PRDatabaseUtils.getSqlFromReportDefinition(tools, customerClassName,
                reportDefinition);
        String customerAlias = null;

        // There are two paths. With a property list, the report definition's select list is
        // replaced. Without one, the existing list is kept and only adjusted for ordering.
        if ((properties != null) && (properties.size() > 0)) {
            // Build map of classes to aliases from the FROM clause and joins in report definition
            Map<String, String> classMap = new HashMap<>();
            classMap.put(sql.getFromClause().getClassName(), sql.getFromClause().getAlias());
            for (JoinInfo join : sql.getJoinClause().getJoinList()) {
                classMap.put(join.getFromClause().getClassName(), join.getFromClause().getAlias());
            }
            // This changes the caller's set. The customer key is always selected, so child rows
            // can be matched to their customer.
            properties.add(customerKey);

            // Build selectClause based just on requested properties from the appropriate classes
            SelectClauseImpl selectClause = SelectClauseImpl.getInstance();
            for (String property : properties) {
                // The first class in the report definition's FROM/JOIN set that maps the property
                // wins. HashMap order makes that choice unspecified when several classes map it.
                // Properties mapped by no class are dropped silently.
                for (Map.Entry<String, String> entry : classMap.entrySet()) {
                    try {
                        String column = tools.getDatabase().getColumnForProperty(entry.getKey(), property);
                        if (column != null) {
                            FieldInfoImpl fieldInfo = new FieldInfoImpl(column, property, entry.getValue());
                            if (property.equals(customerKey) && hasChildren) {
                                customerAlias = entry.getValue();
                                // Field order 1 and sort order 1 make the customer key the first
                                // column and the leading ascending sort, which nested cursors rely
                                // on to align rows. Other fields get order 0.
                                fieldInfo.setFieldOrder(1);
                                fieldInfo.setSortOrder(1);
                                fieldInfo.setSortType(SQLConstants.SORT_TYPE.ASC);
                            } else {
                                fieldInfo.setFieldOrder(0);
                            }
                            selectClause.addListField(fieldInfo);
                            break;
                        }
                    } catch (DatabaseException e) {
                        log.error(String.format(
                                "Can not get column information for property %s.%s, will skip it in structured data",
                                customerClassName, property), e);
                    }
                }
            }
            sql.setSelectClause(selectClause);
        } else {
            if (hasChildren) {
                SelectClause selectClause = sql.getSelectClause();
                // order by the customer key, adding it to the select list if it is missing
                boolean customerKeyFound = false;
                for (FieldInfo fieldInfo : selectClause.getListFields()) {
                    // The match is by field alias and ignores case. The matching field's class
                    // alias is recorded, so later filters target the same table.
                    if (customerKey.equalsIgnoreCase(fieldInfo.getFieldAlias())) {
                        customerAlias = fieldInfo.getClassAlias();
                        fieldInfo.setFieldOrder(1);
                        fieldInfo.setSortOrder(1);
                        fieldInfo.setSortType(SQLConstants.SORT_TYPE.ASC);
                        customerKeyFound = true;
                    } else {
                        fieldInfo.setFieldOrder(0);
                    }
                }
                // The added field carries no class alias. A failed column lookup only logs, which
                // leaves the query without the required customer ordering.
                if (!customerKeyFound) {
                    try {
                        String column = tools.getDatabase().getColumnForProperty(customerClassName, customerKey);
                        FieldInfoImpl customerInfo = new FieldInfoImpl(column, customerKey);
                        customerInfo.setFieldOrder(1);
                        customerInfo.setSortOrder(1);
                        customerInfo.setSortType(SQLConstants.SORT_TYPE.ASC);
                        selectClause.addListField(customerInfo);
                    } catch (DatabaseException e) {
                        log.error(String.format(
                                "Can not get column information for property %s.%s, will skip it in structured data",
                                customerClassName, customerKey), e);
                    }
                }
            }
        }

        if (partitionKey != null && partitionValue != null) {
            try {
                WhereClause whereClause = sql.getWhereClause();
                String partitionColumn = tools.getDatabase().getColumnForProperty(customerClassName, partitionKey);
                boolean hasPartitionCondition = false;
                // First assume that we just have to replace the value if this condition is being searched on.
                if (whereClause != null) {
                    for (Filter filter : whereClause.getFilters().values()) {
                        // The match is by column name and ignores case. Only the first matching
                        // filter is rewritten.
                        if (partitionColumn.equalsIgnoreCase(filter.getFilterName().getFieldName())) {
                            List<FieldInfo> newValue = new ArrayList<>();
                            newValue.add(new FieldInfoImpl(PRDatabaseUtils.getProperLiteral(tools, customerClassName,
                                    partitionKey, partitionValue)));
                            filter.setFilterValue(newValue);
                            hasPartitionCondition = true;
                            break;
                        }
                    }
                }
                if (!hasPartitionCondition) {
                    if (whereClause == null) {
                        whereClause = WhereClauseImpl.getInstance();
                        sql.setWhereClause(whereClause);
                    }
                    FilterImpl filter = new FilterImpl("partitionKey",
                            new FieldInfoImpl(partitionColumn, partitionColumn,
                                    customerAlias != null ? customerAlias : getTableAlias(customerClassName)),
                            new FieldInfoImpl(PRDatabaseUtils.getProperLiteral(tools, customerClassName, partitionKey,
                                    partitionValue), true),
                            SQLConstants.FILTEROPERATORS.EQUAL);
                    whereClause.addFilter(filter);
                    if (whereClause.getFilterLogic() == null) {
                        whereClause.setFilterLogic("partitionKey");
                    } else {
                        whereClause.setFilterLogic(whereClause.getFilterLogic() + " AND partitionKey");
                    }
                }
            } catch (DatabaseException e) {
                throw new PRRuntimeException(String.format("Can not get column for partition key %s", partitionKey), e);
            }
        }

        // Where for customer ID. Customer ID refers to customer key's value on the top level data only.
        if (customerId != null) {
            WhereClause where = null;
            if (sql.getWhereClause() != null) {
                where = sql.getWhereClause();
            } else {
                where = WhereClauseImpl.getInstance();
            }

            try {
                String column = tools.getDatabase().getColumnForProperty(customerClassName, customerKey);
                FilterImpl filter = new FilterImpl("customerId",
                        new FieldInfoImpl(column, column,
                                customerAlias != null ? customerAlias : getTableAlias(customerClassName)),
                        new FieldInfoImpl(PRDatabaseUtils.getProperLiteral(tools, customerClassName, customerKey,
                                customerId), true),
                        SQLConstants.FILTEROPERATORS.EQUAL);
                where.addFilter(filter);
                if (where.getFilterLogic() == null) {
                    where.setFilterLogic("customerId");
                } else {
                    where.setFilterLogic(where.getFilterLogic() + " AND customerId");
                }
            } catch (DatabaseException e) {
                throw new PRRuntimeException(String.format("Can not get column for partition key %s", customerKey), e);
            }

            sql.setWhereClause(where);
        }

        String sqlString = sql.toString(PRDatabaseUtils.getDialect(tools, customerClassName));
        configuration.putString("pxSQL", sqlString);
        if (log.isDebugEnabled()) {
            log.debug(String.format("Main cursor query for %s: %s", customerClassName, sqlString));
        }
        return new BatchStructuredRowSpecification(sqlString, customerClassName);
    }

    /**
     * Generate WHERE clause based on the partitionKey and partitionValue set in builder
     *
     * @see CursorBasedReaderBuilder#partitionKey(String, String)
     */
    private WhereClause generateWhereClauseForPartition() {
        try {
            ImmutablePropertyInfo propertyInfo = tools.getDictionary().getImmutablePropertyInfo(customerClass,
                    this.partitionKey);
            if (propertyInfo == null) {
                // The dictionary is checked first, so an unknown property fails with a type
                // message instead of a column-mapping error.
                throw new IllegalArgumentException(String.format("Can not find type information for property %s.%s",
                        customerClass, this.partitionKey));
            }

            String partitionColumn = tools.getDatabase().getColumnForProperty(customerClass, this.partitionKey);
            String partitionLiteral = partitionValue;
            // Numeric properties are inlined as given. Everything else is quoted with single
            // quotes doubled. For example, O'Neil becomes 'O''Neil'.
            if (!PRDatabaseUtils.isNumeric(tools, customerClass, this.partitionKey)) {
                // quote as a string literal, escaping embedded quotes
                partitionLiteral = "'" + partitionValue.replace("'", "''") + "'";
            }

            WhereClause where = WhereClauseImpl.getInstance();
            Filter whereCondition = generateWhereCondition(getTableAlias(customerClass), partitionColumn,
                    partitionLiteral, SQLConstants.FILTEROPERATORS.EQUAL);
            where.addFilter(whereCondition);
            where.setFilterLogic(whereCondition.getFilterLabel());

            return where;
        } catch (DatabaseException e) {
            throw new IllegalArgumentException(String.format(
                    "Partition key property %s is not mapped to any database column", this.partitionKey), e);
        }
    }

    /**
     * Generate SELECT clause from property list
     *
     * @param select SELECT clause
     * @param propertyList property list in structured data configuration
     * @param table class of the table
     * @param key primary key
     * @param propertyToColumnMap class property to table column map
     * @param hasChildren whether current node has children, that is, nested structures
     */
    private void generateSelectFromPropertyList(SelectClauseImpl select, ClipboardProperty propertyList, String table,
            String key, Map<String, String> propertyToColumnMap, boolean hasChildren) {
        if (propertyList.size() > 0) {
            // generate property list fields from configuration
            for (int i = 1; i <= propertyList.size(); i++) {
                String selectItem = propertyList.getStringValue(i);
                String selectItemColumn = propertyToColumnMap.get(selectItem);

                // Skipped because the key was already selected with ordering when the node has
                // children. Selecting it twice would duplicate the column alias.
                if (hasChildren && selectItem.equals(key)) {
                    // primary key column is already selected
                    continue;
                }

                // Configured properties with no mapped column are skipped without notice.
                if (selectItemColumn != null) {
                    select.addListField(generateSelectItem(getTableAlias(table), selectItemColumn, selectItem));
                }
            }
        } else {
            // select all mapped properties
            for (Map.Entry<String, String> entry : propertyToColumnMap.entrySet()) {
                if (hasChildren && entry.getKey().equals(key)) {
                    // primary key column is already selected
                    continue;
                }
                select.addListField(generateSelectItem(getTableAlias(table), entry.getValue(), entry.getKey()));
            }
        }
    }

    /**
     * Get or assign an alias for a table.
     *
     * @param className class of the table
     * @return the alias of the given class
     */
    private String getTableAlias(String className) {
        String alias = tableAliases.get(className);
        if (alias == null) {
            alias = "P" + tableAliases.size();
            tableAliases.put(className, alias);
        }
        return alias;
    }

    /**
     * Generate WHERE condition, currently for partition key only
     *
     * @param tableAlias alias of the table
     * @param column table column
     * @param value literal of value
     * @param op operator
     */
    private Filter generateWhereCondition(String tableAlias, String column, String value,
            SQLConstants.FILTEROPERATORS op) {
        FieldInfo tableColumn = new FieldInfoImpl(column, column, tableAlias);
        FieldInfo conditionValue = new FieldInfoImpl(value, true);

        return new FilterImpl("WhereFilter", tableColumn, conditionValue, op);
    }

    /**
     * Generate JOIN expression
     *
     * @param association association rule
     */
    private JoinInfo generateJoinExpression(AssociationRule association) {
        JoinInfo joinInfo = new JoinInfoImpl(association.getClassTo(), getTableAlias(association.getClassTo()),
                "INNER JOIN");
        try {
            String columnFrom = tools.getDatabase().getColumnForProperty(association.getClassFrom(),
                    association.getPropertyFrom());
            String columnTo = tools.getDatabase().getColumnForProperty(association.getClassTo(),
                    association.getPropertyTo());
            // The left side is the target class and the right side is the source class, so the
            // generated ON compares the new table to one already joined.
            FieldInfo leftJoinSide = new FieldInfoImpl(columnTo, association.getPropertyTo(),
                    getTableAlias(association.getClassTo()));
            FieldInfo rightJoinSide = new FieldInfoImpl(columnFrom, association.getPropertyFrom(),
                    getTableAlias(association.getClassFrom()));

            Filter filter = new FilterImpl("JoinFilter", leftJoinSide, rightJoinSide,
                    SQLConstants.FILTEROPERATORS.EQUAL);
            joinInfo.addJoinCondition(filter);
            joinInfo.setFilterLogic("JoinFilter");
            return joinInfo;
        } catch (DatabaseException e) {
            throw new PRRuntimeException(e);
        }
    }

    /**
     * Generate FROM clause
     *
     * @param tableClass class of the table
     * @param tableAlias alias of the table
     */
    private FromClause generateFromClause(String tableClass, String tableAlias) {
        return new FromClauseImpl(SQLConstants.FROM_TYPE.CLASS, tableClass, tableAlias);
    }

    /**
     * Generate column and table for select or order-by
     *
     * @param tableAlias table alias
     * @param column column
     * @param columnAlias column alias
     */
    private FieldInfo generateSelectItem(String tableAlias, String column, String columnAlias) {
        return generateSelectItem(tableAlias, column, columnAlias, -1, null);
    }

    /**
     * Generate column and table for select or order-by, setting other useful fields
     *
     * @param tableAlias table alias
     * @param column column
     * @param columnAlias column alias
     * @param orderByIndex column order in order-by
     * @param orderByType direction, asc or desc
     */
    private FieldInfo generateSelectItem(String tableAlias, String column, String columnAlias, int orderByIndex,
            SQLConstants.SORT_TYPE orderByType) {
        FieldInfo selectItem = new FieldInfoImpl(column, columnAlias, tableAlias);
        // An index of 0 or less, or a null direction, yields a plain select item with no ordering.
        if (orderByIndex > 0) {
            if (orderByType == null) {
                return selectItem;
            }
            selectItem.setFieldOrder(orderByIndex);
            selectItem.setSortOrder(orderByIndex);
            selectItem.setSortType(orderByType);
        }
        return selectItem;
    }
}
