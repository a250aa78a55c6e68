package com.lanritec.decision.dsm.ih;

import org.apache.commons.lang.StringEscapeUtils;
import com.lanritec.decision.dsm.util.PRDatabaseUtils;
import com.lanritec.belvarex.data.external.sqlgeneration.FieldInfo;
import com.lanritec.belvarex.data.external.sqlgeneration.FieldInfoImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.Filter;
import com.lanritec.belvarex.data.external.sqlgeneration.FilterImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.FromClause;
import com.lanritec.belvarex.data.external.sqlgeneration.FromClauseImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.JoinClauseImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.JoinInfo;
import com.lanritec.belvarex.data.external.sqlgeneration.JoinInfoImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLConstants;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLSelectQueryCreator;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLSelectQueryFactory;
import com.lanritec.belvarex.data.external.sqlgeneration.SelectClause;
import com.lanritec.belvarex.data.external.sqlgeneration.WhereClause;
import com.lanritec.belvarex.data.external.sqlgeneration.WhereClauseImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"squid:CloseBracesSquidCheck", "RedundantIfStatement"})
public class LoadSQLGenerator
{
  //Private constants - used in Fact and Association Load queries.
  private static final String PYASSOCIATEDID = "pyAssociatedID";
  private static final String PYASSOCIATION_STRENGTH = "pyAssociationStrength";

  //Primary key property names
  private static final String PYGROUPID = "pyGroupID";
  private static final String PXOUTCOMETIME = "pxOutcomeTime";
  private static final String PXINTERACTIONID = "pxInteractionID";
  private static final String PXFACTID = "pxFactID";
  private static final String PYSUBJECTID = "pySubjectID";

  //Filter conditions name
  private static final String IN_SUBJECT_IDS_FILTER_NAME = "InSubjectIDs";
  //Data- Decision - IH - Fact class name
  private static final String DATA_DECISION_IH_FACT = "Data-Decision-IH-Fact";

  public static final String COPYRIGHT = "Copyright (c) 2013  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: LoadSQLGenerator.java 0 2019-10-10 14:59:39Z - $");

  // Builds the IH load query. A null properties set selects every fact and dimension property.
  // Entries within one condition map are ANDed, and the maps themselves are ORed.
  public static String generate(Set<String> properties, Collection<Map<String, Object>> conditions, boolean includeStartFrom, IHConfig ihConfig, boolean useSQLGenerationAPI)
  {
    Set<String> joinDimensions = new LinkedHashSet<String>();
    Set<String> selectProperties;
    Set<String> conditionProps = new LinkedHashSet<String>();
    
    if (conditions != null)
    {
      for (Map<String, Object> condMap : conditions)
      {
        conditionProps.addAll(condMap.keySet());
      }
    }
    selectProperties = new LinkedHashSet<String>();
    for (Map.Entry<String, Set<String>> entry : ihConfig.getDimensionProperties().entrySet())
    {
      String dimensionKey = entry.getKey();
      for (String dimProp : entry.getValue())
      {
        // A dimension is joined only when a condition refers to one of its properties. Selecting
        // its properties alone does not add a join.
        if (conditionProps.contains(dimProp))
        {
          joinDimensions.add(dimensionKey);
        }
        // Selecting a dimension property selects the dimension's key column on the fact, not the
        // property itself.
        if (properties == null || properties.contains(dimProp) || conditionProps.contains(dimProp))
        {
          selectProperties.add(dimensionKey);
        }
      }
    }

    for (String factProperty : ihConfig.getFactProperties())
    {
      if (properties == null || properties.contains(factProperty) || conditionProps.contains(factProperty))
      {
        selectProperties.add(factProperty);
      }
    }

    // These columns are added explicitly in the generated query, so they are removed here to avoid
    // selecting them twice.
    selectProperties.remove(PXFACTID);
    selectProperties.remove(PXOUTCOMETIME);
    selectProperties.remove(PYSUBJECTID);
    selectProperties.remove(PXINTERACTIONID);
    selectProperties.remove(PYASSOCIATION_STRENGTH);

    return generateByQueryCreator(selectProperties, joinDimensions, conditions, includeStartFrom, ihConfig);
  }

  // Builds a query for all facts of one interaction. A null properties set selects everything.
  public static String generateBasedOnInteractionID(Set<String> properties, IHConfig ihConfig)
  {
    Set<String> selectProperties;

    selectProperties = new LinkedHashSet<String>();
    Map<String, Set<String>> selectDimensionProperties = new LinkedHashMap<String, Set<String>>();
    for (Map.Entry<String, Set<String>> entry : ihConfig.getDimensionProperties().entrySet())
    {
      String dimensionKey = entry.getKey();
      Set<String> dimSelects = new LinkedHashSet<String>();
      for (String dimProp : entry.getValue())
      {
        if (properties != null && !properties.contains(dimProp))
        {
          continue;
        }
        selectProperties.add(dimensionKey);
        dimSelects.add(dimProp);
      }
      selectDimensionProperties.put(dimensionKey, dimSelects);
    }

    for (String factProperty : ihConfig.getFactProperties())
    {
      if (properties == null || properties.contains(factProperty))
      {
        selectProperties.add(factProperty);
      }
    }

    // pyGroupID is removed because it is always added explicitly in the generated query.
    selectProperties.remove(PXFACTID);
    selectProperties.remove(PXOUTCOMETIME);
    selectProperties.remove(PXINTERACTIONID);
    selectProperties.remove(PYSUBJECTID);
    selectProperties.remove(PYGROUPID);

    return generateByQueryCreatorBasedOnInteractionID(selectProperties, ihConfig);
  }

  /**
   * Responsible for creating an SQL query to retrieve the necessary dimensions based on the interactionID
   * 
   * @param selectProperties The properties that should be selected on
   * @param ihConfig The IHConfig for which we need to create the query
   */
  private static String generateByQueryCreatorBasedOnInteractionID(Set<String> selectProperties, IHConfig ihConfig)
  {
    //Retrieve the IHConfig information
    String factAlias = ihConfig.getFactAlias();
    Map<String, String> propClassAliases = ihConfig.getPropertyClassAliases();

    //Instantiate a query creator
    SQLSelectQueryCreator sql = (SQLSelectQueryCreator)new SQLSelectQueryFactory().createSQLSelectQuery(); 

    //Retrieve the main keys
    sql.addField(PXFACTID, PXFACTID, factAlias);
    // Rows are sorted by outcome time, newest first.
    sql.addField(PXOUTCOMETIME, PXOUTCOMETIME, factAlias, 0, SQLConstants.SORT_TYPE.DESC);
    sql.addField(PYSUBJECTID, PYSUBJECTID, factAlias);
    sql.addField(PYGROUPID, PYGROUPID, factAlias);
    sql.addField(PXINTERACTIONID, PXINTERACTIONID, factAlias);
    for (String selectProperty : selectProperties)
    {
      String classAlias = propClassAliases.get(selectProperty);
      sql.addField(selectProperty, selectProperty, classAlias);
    }
    
    sql.setFromClause(new FromClauseImpl(DATA_DECISION_IH_FACT, factAlias));
    
    WhereClauseImpl whereClause = WhereClauseImpl.getInstance();
    // The right side is passed as a literal, so the page reference is placed unquoted in the SQL
    // for resolution at run time.
    whereClause.addFilter(new FilterImpl("CompareInteractionID", new FieldInfoImpl(PXINTERACTIONID, PXINTERACTIONID, factAlias), new FieldInfoImpl("{IHQueryPage.pxInteractionID}", true), SQLConstants.FILTEROPERATORS.EQUAL));
    whereClause.setFilterLogic("(CompareInteractionID)");
    sql.setWhereClause(whereClause);
    
    
    //pass in the accepted dialect to generate the proper syntax (ex: LIMIT or TOP)
    PublicAPI tools = ThreadContainer.get().getPublicAPI();
    // The dialect is looked up for the fact class so the generated syntax matches its database.
    SQLConstants.DIALECT dialect = PRDatabaseUtils.getDialect(tools, DATA_DECISION_IH_FACT);
    return sql.toString(dialect);
  }

  /**
   * Responsible for creating an SQL query that retrieves all the necessary data from IH
   * 
   * @param selectProperties The properties that will be retrieved
   * @param joinDimensions The list of dimensions necessary for this query
   * @param conditions The conditions as presented in the ODM model
   * @param includeStartFrom Indicates if we need to include the StartFrom marker on the Query
   * @param ihConfig The IHConfig object related to this component
   */
  private static String generateByQueryCreator(Set<String> selectProperties, Set<String> joinDimensions, Collection<Map<String, Object>> conditions, boolean includeStartFrom, IHConfig ihConfig)
  {
    //Retrieving the Configurations
    //   Retrieve the dialect so that SQL syntax is accepted.
    SQLConstants.DIALECT dialect = PRDatabaseUtils.getDialect(ThreadContainer.get().getPublicAPI(), DATA_DECISION_IH_FACT);
    //   Retrieve the Alias associated with the Fact Table
    String factAlias = ihConfig.getFactAlias();
    //Create a new query
    SQLSelectQueryFactory factory = new SQLSelectQueryFactory();
    
    //Retrieve the personal history select statement
    // 1) This part of this statement will be partially used for loading IH
    SQLSelectQueryCreator loadFromFactsSql = buildLoadFromFactsQuery(factory, selectProperties, ihConfig, false);
    
    // 2) Build Statement for association to IH
    loadFromFactsSql.setQueryOperation(SQLConstants.SET_OPERATOR.UNION_ALL, buildLoadFromFactsQuery(factory, selectProperties, ihConfig, true));
    
    //Actual Select Statement
    SQLSelectQueryCreator unionResultSql = (SQLSelectQueryCreator)factory.createSQLSelectQuery();
    
    //Table Aliasing
    //Select - We need to define where the columns in the Select from
    // pxFactID, pxOutcomeTime, pySubjectID, and pxInteractionID
    unionResultSql.addField(PXFACTID, PXFACTID, null);
    // These columns have no table alias because they come from the union subquery, not from a
    // table.
    unionResultSql.addField(PXOUTCOMETIME, PXOUTCOMETIME, null, 0, SQLConstants.SORT_TYPE.DESC);
    unionResultSql.addField(PYSUBJECTID, PYSUBJECTID, null);
    unionResultSql.addField(PXINTERACTIONID, PXINTERACTIONID, null);
    for (String selectProperty : selectProperties)
    {
      // factAlias here names the subquery set in the from clause below, not the fact table.
      unionResultSql.addField(selectProperty, selectProperty, factAlias);
    }
    //The association columns are selected by their quoted names from the sub query
    SelectClause selectClause = unionResultSql.getSelectClause();

    // The subquery exposes these two columns under their own names, so they are quoted here to
    // keep the mixed-case identifiers as written; an unquoted name may be case-folded by the
    // database and then fail to match.
    selectClause.addListField(new FieldInfoImpl( "\"" + PYASSOCIATION_STRENGTH + "\"" , PYASSOCIATION_STRENGTH ));
    selectClause.addListField(new FieldInfoImpl( "\"" + PYASSOCIATEDID + "\"", PYASSOCIATEDID ));

    //Where Statements
    //The actual where clause of the statement includes all the necessary filter logic defined in the User Model.
    unionResultSql.setWhereClause(buildWhereFromConditions(conditions, ihConfig.getPropertyClassAliases(), includeStartFrom, factAlias) );
    //The union of the fact and association queries is the source of this statement
    unionResultSql.setSubQuery(loadFromFactsSql);
    //From Statement 
    FromClause fromClause = new FromClauseImpl(SQLConstants.FROM_TYPE.SUBQUERY, null, factAlias );
    
    // Joins are added only when a condition needs a dimension column.
    if( !joinDimensions.isEmpty() )
    {
      joinDimensions(joinDimensions, factAlias, ihConfig.getDimensionAliases(), ihConfig.getDimensionClasses(), unionResultSql);
    }
       
    unionResultSql.setFromClause(fromClause);

    return unionResultSql.toString(dialect);
  }

  /**
   * Builds the IH query where the data represents data directly from the IH Fact
   * @note Frequently referenced in this query is the term "personal history", it is representative of the IH data 
   * 
   * @param factory The factory with which we generated a query through 
   * @param selectProperties The properties that need to be retrieved from personal history
   * @param ihConfig The IHConfig which this query is associated to
   * @param forAssociations A boolean value indicating whether or not the building query may be used for an Associations context.
   */
  private static SQLSelectQueryCreator buildLoadFromFactsQuery(SQLSelectQueryFactory factory, Set<String> selectProperties, IHConfig ihConfig, boolean forAssociations)
  {
    String factAlias = ihConfig.getFactAlias();
    SQLSelectQueryCreator sql = (SQLSelectQueryCreator)factory.createSQLSelectQuery();
    addFields(selectProperties, factAlias, ihConfig.getPropertyClassAliases(), sql);
    if( forAssociations )
    {
      sql.addField(PYASSOCIATION_STRENGTH, PYASSOCIATION_STRENGTH, ihConfig.getAssociationAlias() );
      // The association row's subject ID is returned as pyAssociatedID, so the outer query can
      // tell which associated subject the row came through.
      sql.addField(PYSUBJECTID, PYASSOCIATEDID, ihConfig.getAssociationAlias() );
    }
    else
    {
      // The fact half of the UNION ALL must return the same number and order of columns as the
      // association half, so NULL placeholders stand in for the strength and associated ID columns
      // here.
      sql.addField(null, PYASSOCIATION_STRENGTH, null);
      sql.addField(null, PYASSOCIATEDID, null);
    }
    sql.setFromClause(new FromClauseImpl(DATA_DECISION_IH_FACT, factAlias));
    if( forAssociations )
    {
      sql.getJoinClause().addJoinInfo(getAssociationJoin(ihConfig, factAlias));
    }
    WhereClauseImpl whereClause = WhereClauseImpl.getInstance();
    // The right side is a literal "%s" token, so it stays verbatim in the SQL text for later
    // substitution. The association half filters on the association's subject, the fact half on
    // the fact's subject.
    whereClause.addFilter(new FilterImpl(IN_SUBJECT_IDS_FILTER_NAME, new FieldInfoImpl(PYSUBJECTID, null, forAssociations? ihConfig.getAssociationAlias(): factAlias) , new FieldInfoImpl("%s", true) , SQLConstants.FILTEROPERATORS.IN ));
    whereClause.setFilterLogic(IN_SUBJECT_IDS_FILTER_NAME);
    sql.setWhereClause(whereClause);
    return sql;
  }

  /**
   * Constructs a JoinInfo object specific for relating Associations to the Fact Alias
   * 
   * @param ihConfig The ihConfig associated with the query
   * @param factAlias The alias utilized for Personal History
   */
  private static JoinInfo getAssociationJoin(IHConfig ihConfig, String factAlias)
  {
    // This is an inner JOIN, so facts with no matching association row are absent from this half
    // of the union.
    JoinInfo associationsJoin = new JoinInfoImpl(SQLConstants.FROM_TYPE.CLASS, ihConfig.getAssociationClass(), ihConfig.getAssociationAlias(), "JOIN");
    FieldInfo joinOnAssociationField = new FieldInfoImpl(PYASSOCIATEDID, null, ihConfig.getAssociationAlias());
    FieldInfo joinOnFactField = new FieldInfoImpl(PYSUBJECTID, null, factAlias);
    Filter joinFilter = new FilterImpl("JOIN_ASSOCIATIONS", joinOnAssociationField, joinOnFactField, SQLConstants.FILTEROPERATORS.EQUAL);
    associationsJoin.addJoinCondition(joinFilter);
    associationsJoin.setFilterLogic("JOIN_ASSOCIATIONS");
    return associationsJoin;
  }

  /**
   * Responsible for constructing the where clause
   * 
   * @param conditions All the conditions that are prescribed in the User Model.
   * @param propClassAliases A mapping between the properties and the Class alias names
   * @param includeStartFrom Indicates if the start from time marker should be used or not
   * @param factAlias The main alias name associated with IH
   */
  private static WhereClause buildWhereFromConditions(Collection<Map<String, Object>> conditions, Map<String, String> propClassAliases, boolean includeStartFrom, String factAlias)
  {
    WhereClauseImpl whereClause = WhereClauseImpl.getInstance();
    StringBuilder filterLogicBldr = new StringBuilder("");
    //1: When the start from marker needs to be included, then it will prefix the filter logic here
    if (includeStartFrom)
    {
      whereClause.addFilter(new FilterImpl("CompareTime", new FieldInfoImpl(PXOUTCOMETIME, PXOUTCOMETIME, factAlias), new FieldInfoImpl("{IHQueryPage.pzStartFrom DateTime}", true), SQLConstants.FILTEROPERATORS.GREATERTHAN_OR_EQUAL));
      filterLogicBldr.append("CompareTime");
    }
    //2: Appends the conditions, if any, to the statement
    if (conditions != null && !conditions.isEmpty())
    {
      //2.1: Prefix the conditions with AND clause in the case that a start from time is defined, otherwise it will exist by itself
      String blockSep = includeStartFrom?" AND (":" (";
      //2.2: Counter in order to assign a distinct Condition Name
      int condIdx = 0;
      boolean withConditions = false;
      //2.3: Iterates over each condition map that needed to evaluated
      for (Map<String, Object> condMap : conditions)
      {
        // Empty maps are skipped, so no "()" group is emitted. If every map is empty, no opening
        // bracket is written and the closing one below is skipped too.
        if (condMap.isEmpty())
        {
          continue;
        }
        withConditions = true;
        //2.3.1: Provides the (...) to grouped the multiple conditions to be one condition.
        // blockSep is accounted for if there we have an start from marker to account for the 'AND'
        filterLogicBldr.append(blockSep).append("(");
        String condSep = "";
        //2.3.2: Iterates over each condition within the applicable condition map
        for (Map.Entry<String, Object> condEntry : condMap.entrySet())
        {
          //2.3.2.1: Provides and assigns a name to the Condition
          String condID = "Condition" + condIdx++;
          //2.3.2.2: Adds the filter to the where clause
          addFilterToWhere(propClassAliases, whereClause, condEntry, condID);
          //2.3.2.3: Adds the filter. condSep will account for an AND separation if there are multiple conditions within the same condition map
          filterLogicBldr.append(condSep).append(condID);
          condSep = " AND ";
        }
        //2.3.3: Completes the grouping of the prescriptive conditions
        filterLogicBldr.append(")");
        //2.3.4: Subsequent conditions in different condition maps will be separated by 'OR'
        blockSep = " OR ";
      }
      
      // This closes the bracket opened by the first non-empty map's blockSep.
      if (withConditions)
      {
        filterLogicBldr.append(")");
      }
    }
    whereClause.setFilterLogic(filterLogicBldr.toString());
    return whereClause;
  }

  /**
   * Builds the condition and adds it to the where clause
   * 
   * @param propClassAliases A mapping between properties and the alias Names with the PersonalHistory class object
   * @param whereClause The where clause the filter is added to
   * @param condEntry The property and the value it is compared with
   * @param condID The condition name to be  associated to this condition
   */
  private static void addFilterToWhere(Map<String, String> propClassAliases, WhereClauseImpl whereClause, Map.Entry<String, Object> condEntry, String condID)
  {
    //1: retrieving property to be compared on
    String condProperty = condEntry.getKey();
    //2: retrieving the alias of the property
    //3: Retrieves the value passed into the condition and correctly ensures the proper datatype format for the query
    whereClause.addFilter(new FilterImpl(condID, new FieldInfoImpl(condProperty, condProperty, propClassAliases.get(condProperty)), new FieldInfoImpl(getConditionValue(condEntry.getValue()), true), SQLConstants.FILTEROPERATORS.EQUAL));
  }

  /**
   * Retrieves the value passed into the condition and ensures proper format for the query
   * 
   * @param condValue A String or Number condition value
   */
  private static String getConditionValue(Object condValue)
  {
    String condValueStr;
    if (condValue instanceof String)
    {
      // escapeSql doubles single quotes, so O'Neil becomes 'O''Neil'.
      condValueStr = "'" + StringEscapeUtils.escapeSql((String)condValue) + "'";
    }
    else if (condValue instanceof Number)
    {
      condValueStr = condValue.toString();
    }
    else
    {
      // Null, Boolean, Date and any other type are rejected here instead of being rendered into
      // SQL.
      throw new IllegalArgumentException("Only Strings and Numbers are supported for conditions");
    }
    return condValueStr;
  }

  private static void addFields(Set<String> selectProperties, String factAlias, Map<String, String> propClassAliases, SQLSelectQueryCreator sql)
  {
    // The union halves are left unsorted; only the outer query sorts by outcome time.
    addDefaultFields(factAlias, sql, false);
    for (String selectProperty : selectProperties)
    {
      String classAlias = propClassAliases.get(selectProperty);
      sql.addField(selectProperty, null, classAlias);
    }
  }

  private static void addDefaultFields(String alias, SQLSelectQueryCreator sql, boolean withSorting)
  {
    sql.addField(PXFACTID, null, alias);
    if( withSorting )
    {
      sql.addField(PXOUTCOMETIME, null, alias, 0, SQLConstants.SORT_TYPE.DESC);
    }
    else
    {
      sql.addField(PXOUTCOMETIME, null, alias);
    }
    sql.addField(PYSUBJECTID, null, alias);
    sql.addField(PXINTERACTIONID, null, alias);
  }

  // Adds one LEFT OUTER JOIN per dimension, so facts without a matching dimension row are kept.
  private static void joinDimensions(Set<String> joinDimensions, String factAlias, Map<String,String> dimensionAliases, Map<String,String> dimensionClasses, SQLSelectQueryCreator sql)
  {
    JoinClauseImpl instance = JoinClauseImpl.getInstance();
    for (String dimensionKey : joinDimensions)
    {
      String joinClass = dimensionClasses.get(dimensionKey);
      String dimensionAlias = dimensionAliases.get(dimensionKey);
      JoinInfo joinInfo = new JoinInfoImpl(joinClass, dimensionAlias, "LEFT OUTER JOIN");
      // The fact's dimension key column is matched to the dimension row's pzID.
      joinInfo.addJoinCondition(new FilterImpl("JoinFilter", new FieldInfoImpl(dimensionKey, dimensionKey, factAlias), new FieldInfoImpl("pzID", "pzID", dimensionAlias), SQLConstants.FILTEROPERATORS.EQUAL));
      joinInfo.setFilterLogic("JoinFilter");
      instance.addJoinInfo(joinInfo);
    }
    sql.setJoinClause(instance);
  }
}
