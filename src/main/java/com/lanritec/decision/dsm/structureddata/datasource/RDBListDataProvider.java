package com.lanritec.decision.dsm.structureddata.datasource;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ArrayListMultimap;
import org.apache.commons.lang.StringEscapeUtils;
import com.lanritec.decision.dsm.batch.RDBListBatchReader;
import com.lanritec.decision.dsm.structureddata.KeyDefinition;
import com.lanritec.decision.dsm.structureddata.KeyValue;
import com.lanritec.decision.dsm.structureddata.StructuredDataProvider;
import com.lanritec.decision.dsm.util.PRDatabaseUtils;
import com.lanritec.belvarex.data.external.sqlgeneration.FieldInfo;
import com.lanritec.belvarex.data.external.sqlgeneration.FieldInfoImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.Filter;
import com.lanritec.belvarex.data.external.sqlgeneration.FilterImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.FromClauseImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.ISQLSelectQueryCreator;
import com.lanritec.belvarex.data.external.sqlgeneration.JoinInfo;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLConstants;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLSelectQueryFactory;
import com.lanritec.belvarex.data.external.sqlgeneration.SelectClauseImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.WhereClause;
import com.lanritec.belvarex.data.external.sqlgeneration.WhereClauseImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An implementation of {@link StructuredDataProvider} for class instances in rule database.
 * 
 */
public class RDBListDataProvider implements StructuredDataProvider {
  
  public static final String COPYRIGHT = "Copyright (c) 2013  Example Software Inc.";

  /**
   * Revision information.
   */
  public static final String VERSION = ModuleVersion.register("$Id: RDBListDataProvider.java 0 2019-10-10 14:59:40Z - $");

  private static final LogHelper log = new LogHelper(RDBListDataProvider.class);

  /**
   * The generic query used to retrieve all data.
   */
  private final String genericQuery;
  
  /**
   * The query to get instances by ID.
   */
  private final String inQuery;

  /**
   * The property name of record key.
   */
  private final String keyProperty;
 
  /**
   * The class information.
   */
  private final String className;

  /**
   * true if the key property should be quoted; false otherwise.
   */
  private final boolean quote;

  /**
   * The key definition.
   */
  private final KeyDefinition keyDefinition;

  /**
   * The API.
   */
  private final PublicAPI tools;

  /**
   * Default instance of {@link RDBListDataProvider}.
   * @param tools The tools.
   * @param className The class name.
   * @param genericQuery The generic query.
   * @param inQuery The batch query.
   * @param keyProperty The key property.
   * @param quote Whether quote the key property.
   */
  private RDBListDataProvider(PublicAPI tools, String className, String genericQuery, 
      String inQuery, String keyProperty, boolean quote) {
    this.tools = tools;
    this.className = className;
    this.genericQuery = genericQuery;
    this.inQuery = inQuery;
    this.keyProperty = keyProperty;
    // Results are grouped by this key in getData, so it must match the property the queries
    // select.
    this.keyDefinition = KeyDefinition.keys(keyProperty);
    // Controls whether getQuery wraps each key in quotes or checks it as a number.
    this.quote = quote;
  }
  
  /**
   * Create a list data provider for a specific class.
   * @param tools The tools
   * @param className The class name
   * @param recordKeyProperty The key property needs to be loaded. If this is not specified, get the first key
   * @param requiredProperties The list of requiredProperties. If not specified, all mapped properties are used
   * @return Returns a {@link RDBListDataProvider}.
   */
  public static RDBListDataProvider createForClass(PublicAPI tools, 
      String className, String recordKeyProperty, ClipboardProperty requiredProperties) {    
    
    // if not specify record key, get the records key from metadata
    String keyProperty = recordKeyProperty; 
    if (StringUtils.isBlank(keyProperty)) {
      keyProperty = PRDatabaseUtils.getFirstClassKey(tools, className);
    }
    
    SQLSelectQueryFactory fact = new SQLSelectQueryFactory();
    ISQLSelectQueryCreator sqlQueryCreator = fact.createSQLSelectQuery();
    Map<String, String> propertyToColumnMap = PRDatabaseUtils.getPropertyToColumnMap(tools, className);

    // if there is any required properties limit the prop map. 
    if (requiredProperties != null && requiredProperties.size() > 0) {
      // The requested properties replace the class mapping completely; properties without a column
      // are skipped.
      propertyToColumnMap.clear();
      for (int i = 1; i <= requiredProperties.size(); i++) {
        String property = requiredProperties.getStringValue(i);
        try {
          String column = tools.getDatabase().getColumnForProperty(className, property);
          if (column != null) {
            propertyToColumnMap.put(property, column);
          }
        } catch (DatabaseException e) {
          log.error(String.format("Can not get column information for property %s.%s, will skip it in structured data", 
            className, property), e);
        } 
      }
    }
    
    // nothing mapped, select at least the key
    if (propertyToColumnMap.isEmpty()) {
      // Falls back to the property name as its column name, so the select clause is never empty.
      propertyToColumnMap.put(keyProperty, keyProperty);
    }
    
    SelectClauseImpl selectClause = SelectClauseImpl.getInstance();
    for (Map.Entry<String, String> entry : propertyToColumnMap.entrySet()) {
      FieldInfo fieldInfo = new FieldInfoImpl(entry.getValue(), entry.getKey());
      selectClause.addListField(fieldInfo);
    }
    sqlQueryCreator.setSelectClause(selectClause);

    FromClauseImpl fromClause = new FromClauseImpl(SQLConstants.FROM_TYPE.CLASS, className);
    sqlQueryCreator.setFromClause(fromClause);

    // Built before the where clause is added, so this query reads all rows while inQuery filters
    // by key.
    String genericQuery = sqlQueryCreator.toString(PRDatabaseUtils.getDialect(tools, className));
    WhereClause whereClause = WhereClauseImpl.getInstance();

    String columnName = propertyToColumnMap.get(keyProperty);
    if (columnName == null) {
      columnName = keyProperty;
    }

    // The literal %s becomes the IN list; getQuery fills it in with String.format, so the rendered
    // SQL must contain no other % signs.
    FilterImpl condition = new FilterImpl("incondition",
            new FieldInfoImpl(columnName),
            new FieldInfoImpl("%s"),
            SQLConstants.FILTEROPERATORS.IN);
    whereClause.addFilter(condition);
    whereClause.setFilterLogic("incondition");
    sqlQueryCreator.setWhereClause(whereClause);
    String inQuery = sqlQueryCreator.toString(PRDatabaseUtils.getDialect(tools, className));

    if (log.isDebugEnabled()) {
      log.debug(String.format("Going to use following in statement for %s: %s", className, inQuery));
    }
    // The quote flag follows the key property type here, while the report definition path always
    // passes false.
    return new RDBListDataProvider(tools, className, genericQuery, inQuery, keyProperty,
      // quote only non-numeric keys
        !PRDatabaseUtils.isNumeric(tools, className, keyProperty));
  }

  /**
   * Create a list data provider from the passed the report definition.
   * @param tools The tools
   * @param className The class name
   * @param reportDef The report definition
   * @param requiredProperties The list of requiredProperties. If not specified, the report definition's columns are used
   * @param recordKeyProperty The key property
   * @param customerKeyValue The customer key value
   * @param partitionKey The partition key
   * @param partitionValue The partition value
   * @return Returns a {@link RDBListDataProvider}.
   */
  public static RDBListDataProvider createFromReportDefinition(PublicAPI tools, 
      String className, String reportDef, ClipboardProperty requiredProperties, 
      String recordKeyProperty, String customerKeyValue, String partitionKey, String partitionValue) {
    // The record key doubles as the only additional property, so it is always selected or an
    // exception is thrown.
    return createFromReportDefinition(tools, className, reportDef, requiredProperties, 
      recordKeyProperty, Collections.singleton(recordKeyProperty), customerKeyValue, partitionKey, partitionValue);
  }

  
  /**
   * Create a list data provider from the passed the report definition.
   * @param tools The tools
   * @param className The class name
   * @param reportDef The report definition
   * @param requiredProperties The list of requiredProperties. If not specified, the report definition's columns are used
   * @param recordKeyProperty The key property
   * @param additionalProperties Additional (required) properties to be loaded
   * @param customerKeyValue The customer key value
   * @param partitionKey The partition key
   * @param partitionValue The partition value
   * @return Returns a {@link RDBListDataProvider}.
   */
  public static RDBListDataProvider createFromReportDefinition(PublicAPI tools, 
      String className, String reportDef, ClipboardProperty requiredProperties, 
      String recordKeyProperty, Set<String> additionalProperties, String customerKeyValue, String partitionKey, String partitionValue) {
    ISQLSelectQueryCreator sqlQueryCreator = PRDatabaseUtils.getSqlFromReportDefinition(tools, className, reportDef);

    // collect classes aliases
    Map<String, String> classAliases = new HashMap<>(); // class name, alias
    // Maps each class to its alias, so a property can be resolved against the root class or any
    // joined class.
    classAliases.put(sqlQueryCreator.getFromClause().getClassName(), sqlQueryCreator.getFromClause().getAlias());
    for(JoinInfo joinInfo : sqlQueryCreator.getJoinClause().getJoinList()) {
      classAliases.put(joinInfo.getFromClause().getClassName(), joinInfo.getFromClause().getAlias());
    }
    
    if (requiredProperties != null && requiredProperties.size() > 0) {
      SelectClauseImpl selectClause = SelectClauseImpl.getInstance();
      
      // there are some required fields, override select clause of the query
      for (int i = 1; i <= requiredProperties.size(); i++) {
        String property = requiredProperties.getStringValue(i);
        try {
          // The first class that maps the property wins; map order decides when several classes
          // have it.
          for (Map.Entry<String, String> entry : classAliases.entrySet()) {
            String column = tools.getDatabase().getColumnForProperty(entry.getKey(), property);
            if (column != null) {
              selectClause.addListField(new FieldInfoImpl(column, property, entry.getValue()));
              break;
            }
          }
        } catch (DatabaseException e) {
          log.error(String.format("Can not get column information for property %s.%s, will skip it in structured data",
                  className, property), e);
        }
      }
      // Replaces the report definition columns completely; a property no class maps is silently
      // left out.
      sqlQueryCreator.setSelectClause(selectClause);
    }
    for (String rProperty : additionalProperties) {
      FieldInfo recordKeyField = null;
      for (FieldInfo fi : sqlQueryCreator.getSelectClause().getListFields()) {
        if (fi.getFieldAlias().equals(rProperty)) {
          recordKeyField = fi;
        break;  
      }
    }
  
      // A property missing from the select clause is added from the first class that maps it; if
      // none does, building the provider fails.
      if (recordKeyField == null) {
      // let's check if it can be read then
      for (Map.Entry<String, String> entry : classAliases.entrySet()) {
        try {
          String column = tools.getDatabase().getColumnForProperty(entry.getKey(), rProperty);
          if (column != null) {
              recordKeyField = new FieldInfoImpl(column, rProperty, entry.getValue());
            break;
          }
        } catch (DatabaseException e) {
          throw new IllegalStateException(String.format(
                "Can not get column information for property %s.%s. This property has to be mapped to a table", 
            className, rProperty), e);
        }
      }
      
            if (recordKeyField != null) {
              sqlQueryCreator.getSelectClause().addListField(recordKeyField);
      } else {
              throw new IllegalStateException(String.format(
                "Can not get column information for property %s.%s. This property has to be mapped to a table", 
                className, rProperty));    
      }
    }
    }    
    
    if (partitionKey != null) {
      try {
        WhereClause whereClause = sqlQueryCreator.getWhereClause();
        String partitionColumn = tools.getDatabase().getColumnForProperty(className, partitionKey);
        if (partitionColumn == null) {
          throw new IllegalStateException(String.format("Partition property %s is not exposed as database " +
            "column", partitionKey));
        } 
        
        boolean conditionOverwritten = false;
        if (whereClause != null) {
          // override criteria if present
          for (Filter filter : whereClause.getFilters().values()) {
            // An existing filter on the partition column has its value replaced, so the query
            // never ends up with two conflicting partition conditions.
            if (partitionColumn.equalsIgnoreCase(filter.getFilterName().getFieldName())) {
              List<FieldInfo> newValue = new ArrayList<>();
              if (PRDatabaseUtils.isNumeric(tools, className, partitionKey)) {
                // Numeric values are checked and inserted unquoted; other values are escaped and
                // quoted.
                newValue.add(new FieldInfoImpl(numericLiteral(partitionValue)));
              } else {
                newValue.add(new FieldInfoImpl("'"+ StringEscapeUtils.escapeSql(partitionValue) + "'"));
              }
              filter.setFilterValue(newValue);
              conditionOverwritten = true;
              break;
            }
          }
        }
        
        if (!conditionOverwritten) {
          // partition not found, add it
          
          if (whereClause == null) {
            whereClause = WhereClauseImpl.getInstance();
            sqlQueryCreator.setWhereClause(whereClause);
          }
          FieldInfo fieldPartitionValue = null;
          if (PRDatabaseUtils.isNumeric(tools, className, partitionKey)) {
            fieldPartitionValue = new FieldInfoImpl(numericLiteral(partitionValue));
          } else {
            fieldPartitionValue = new FieldInfoImpl("'" + StringEscapeUtils.escapeSql(partitionValue) + "'");
          }
          String alias = classAliases.get(className); // root class
          
          FilterImpl condition = new FilterImpl("partitionKey",
            new FieldInfoImpl(partitionColumn, partitionKey, alias),
            fieldPartitionValue,
            SQLConstants.FILTEROPERATORS.EQUAL);
          whereClause.addFilter(condition);
          
          if (whereClause.getFilterLogic() == null) {
            whereClause.setFilterLogic("partitionKey");
          } else {
            // Appended with AND so the report definition's own filters still apply.
            whereClause.setFilterLogic(whereClause.getFilterLogic() +" AND partitionKey");
          }
          
        }
        
      } catch (DatabaseException e) {
        throw new PRRuntimeException(String.format("Can not get column for partition key %s", partitionKey), e);
      }
    }
    
    if (customerKeyValue != null) {
      // if not specify record key, get the records key from metadata
      if (StringUtils.isBlank(recordKeyProperty)) {
        recordKeyProperty = PRDatabaseUtils.getFirstClassKey(tools, className);
      }
      WhereClause whereClause = sqlQueryCreator.getWhereClause();
      if (whereClause == null) {
        whereClause = WhereClauseImpl.getInstance();
        sqlQueryCreator.setWhereClause(whereClause);
      }
      FieldInfo customValue = null;
      if (PRDatabaseUtils.isNumeric(tools, className, recordKeyProperty)) {
        customValue = new FieldInfoImpl(numericLiteral(customerKeyValue));
      } else {
        customValue = new FieldInfoImpl("'" + StringEscapeUtils.escapeSql(customerKeyValue) + "'");
      }
      
      String customerRecordKeyColumn;
      try {
        customerRecordKeyColumn = tools.getDatabase().getColumnForProperty(className, recordKeyProperty);
        // The column is qualified with the alias of the first selected field, so the select clause
        // must not be empty at this point.
        FilterImpl condition = new FilterImpl("customerValue",
            new FieldInfoImpl(customerRecordKeyColumn, customerRecordKeyColumn, 
              sqlQueryCreator.getSelectClause().getListFields().get(0).getClassAlias()),
              customValue,
              SQLConstants.FILTEROPERATORS.EQUAL);
          whereClause.addFilter(condition);
          
          if (whereClause.getFilterLogic() == null) {
            whereClause.setFilterLogic("customerValue");
          } else {
            whereClause.setFilterLogic(whereClause.getFilterLogic() +" AND customerValue");
          }
      } catch (DatabaseException e) {
        throw new PRRuntimeException(String.format("Can not get column for customer key %s", recordKeyProperty), e);
      }
    }

    String sql = sqlQueryCreator.toString(PRDatabaseUtils.getDialect(tools, className));
    if (log.isDebugEnabled()) {
      log.debug(String.format("Going to use following statement for %s query: %s", className, sql));
    }
    // The same SQL serves as both queries and has no %s, so getQuery returns it unchanged for any
    // keys; the key only groups the rows.
    return new RDBListDataProvider(tools, className, sql, sql, recordKeyProperty, false);
  }

  @Override
  public void getData(Collection<KeyValue> keys, DataHandler resultCallback) {
    RDBListBatchReader listBatchReader = new RDBListBatchReader(tools, getQuery(keys), className);    
    
    try {
      ArrayListMultimap<KeyValue, ClipboardPage> resultsPerKey = ArrayListMultimap.create();
      
      while (listBatchReader.hasNext()) {
        ClipboardPage clipboardPage = listBatchReader.next();
        KeyValue recordKey = keyDefinition.value(clipboardPage);
        resultsPerKey.put(recordKey, clipboardPage);
      }      
      
      // Only keys that returned rows get a callback; requested keys with no rows get none here.
      for (KeyValue key : resultsPerKey.keySet()) {
        resultCallback.handle(key, resultsPerKey.get(key));
      }
    } finally {
      // Released even when reading or a callback throws.
      listBatchReader.release();
    }
  }

  @Override
  public Iterator<ClipboardPage> iterator() {
    return new RDBListBatchReader(tools, genericQuery, className);
  }
  
  String getQuery(Collection<KeyValue> keys) {
    // An empty key set reads every row instead of producing an empty IN list.
    if (keys.size() == 0) {
      return genericQuery;
    }
    
    StringBuilder keyValue = new StringBuilder(); 
    
    for (KeyValue key : keys) {      
      // For example, keys 5 and 7 give "5, 7" unquoted, or "'5', '7'" when quoted, each value
      // escaped first.
      String filterValue = quote ? StringEscapeUtils.escapeSql(key.get(keyProperty))
          : numericLiteral(key.get(keyProperty));
      if (keyValue.length() > 0) {
        keyValue.append(", ");
      }
      if (quote) {
        keyValue.append('\'').append(filterValue).append('\'');
      } else {
        keyValue.append(filterValue);
      }
    }
    
    return String.format(inQuery, keyValue);
  }

  /**
   * Returns the trimmed text unchanged after checking it parses as a BigDecimal; "12" and " 3.5 "
   * pass, "12a" throws IllegalArgumentException.
   */
  private static String numericLiteral(String value) {
    if (value == null) {
      // A null value passes through as null.
      return null;
    }
    String trimmed = value.trim();
    try {
      new BigDecimal(trimmed);
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException(String.format("Value %s is not a valid numeric value", value), e);
    }
    return trimmed;
  }
  
  public String getGenericQuery() {
    return genericQuery;
  }
  
  public String getInQuery() {
    return inQuery;
  }
  
  @Override
  public void close() {
    
  }

  @Override
  public KeyDefinition getKeyDefinition() {
    return keyDefinition;
  }
  
  @Override
  public String toString() {
    MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this).add("genericQuery", this.genericQuery)
        .add("inQuery", this.inQuery);
    return stringHelper.toString();
  }
  
}
