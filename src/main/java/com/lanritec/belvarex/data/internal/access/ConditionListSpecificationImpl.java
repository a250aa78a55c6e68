package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.ClassSQL;
import com.lanritec.belvarex.data.external.access.ConditionListSpecification;
import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.access.Hint;
import com.lanritec.belvarex.data.external.access.ListCondition;
import com.lanritec.belvarex.data.external.access.ListInformationAPI;
import com.lanritec.belvarex.data.external.access.SortOrder;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.clipboard.PropertyReferenceImpl;
import com.lanritec.belvarex.data.internal.dictionary.ClassDefinitionImpl;
import com.lanritec.belvarex.data.internal.dictionary.ClassMapImpl;
import com.lanritec.belvarex.data.internal.dictionary.ColumnCategorizer;
import com.lanritec.belvarex.data.internal.dictionary.SelectColumnSet;
import com.lanritec.belvarex.data.internal.rd.utils.SecurityPolicyUtils;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl;
import com.lanritec.belvarex.data.internal.store.TableInformationImpl;
import com.lanritec.belvarex.data.internal.store.TableInformationMapImpl;
import com.lanritec.belvarex.monitor.external.database.IAction;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALStatistic;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaClassDefinition;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.BadTableMappingException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseInformation;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of the ConditionListSpecification interface. Summaries are inherited from the interface.
 */
abstract class ConditionListSpecificationImpl implements ConditionListSpecification
{
  private static final String VERSION = ModuleVersion.register("$Id: ConditionListSpecificationImpl.java 204331 2016-07-20 12:12:30Z jdoe $");

  private static final LogHelper oLog = new LogHelper(ConditionListSpecificationImpl.class);

  protected final EngineDatabase mDB;
  private boolean mGeneratedSQL = false;
  private List mQueryConditionColumnList;
  private List mPostQueryConditionList;
  private List mQueryInserts;
  private List<Hint> mHints;
  private String mQuery;
  protected boolean mUseLightweightList;
  protected boolean mUseVirtualList;
  protected final boolean mRecordPALStats;
  private SelectColumnSet selectColumnSet;
  private DatabaseTable mTable;
  private final PALCount[] mListCounters;
  private final PALCount[] mResultCounters;
  private boolean mDisableTenantQualifier = false;
  private boolean mFetchTenantId = false;

  SQLGenerator mSqlGen = null;

  /**
   * Constructor, lets self know if PAL statistics should be recorded.
   * 
   * @param aRecordPALStats
   */
  protected ConditionListSpecificationImpl(Database aDB, PALCount[] aListCounters, PALCount[] aResultCounters, boolean aRecordPALStats)
  {
    mDB = (EngineDatabase) aDB;
    mRecordPALStats = aRecordPALStats;
    mUseLightweightList = false;
    mUseVirtualList = false;

    mListCounters = aListCounters;
    mResultCounters = aResultCounters;
  }

  /**
   * Returns a <code>List</code> (in order of generation) of the columns for the conditions in the query generated from these conditions.
   * <p>
   * Must generate the SQL from the specification before returning the list.
   *
   * @param aListInfo
   *          the ListInformation
   * @return a List of Column objects
   * @throws DatabaseException
   *           if there's a problem
   */
  @Override
  public List getQueryConditionColumnList(ListInformationAPI.I aListInfo) throws DatabaseException
  {
    // All four getters share this lazy guard, so the SQL is built once, from whichever
    // ListInformation arrives first. Later calls with a different ListInformation get the cached
    // results unchanged.
    if (!mGeneratedSQL)
    {
      generateSQL((ListInformation) aListInfo);
      mGeneratedSQL = true;
    }

    return mQueryConditionColumnList;
  }

  /**
   * Returns a <code>List</code> of all the conditions that cannot be turned into SQL.
   * <p>
   * Must generate the SQL from the specification before returning the list.
   *
   * @param aListInfo
   *          the ListInformation
   * @return a List of ListCondition objects
   * @throws DatabaseException
   *           if there's a problem
   */
  @Override
  public List getPostQueryConditionList(ListInformationAPI.I aListInfo) throws DatabaseException
  {
    if (!mGeneratedSQL)
    {
      generateSQL((ListInformation) aListInfo);
      mGeneratedSQL = true;
    }

    return mPostQueryConditionList;
  }

  /**
   * Returns the query to execute.
   *
   * @param aListInfo
   *          the ListInformation
   * @return the query as a String
   * @throws DatabaseException
   *           if there's a problem
   */
  @Override
  public String getQuery(ListInformationAPI.I aListInfo) throws DatabaseException
  {
    if (!mGeneratedSQL)
    {
      generateSQL((ListInformation) aListInfo);
      mGeneratedSQL = true;
    }

    return mQuery;
  }

  /**
   * Returns the values to fill the substitution markers in the query as a <code>List</code>.
   *
   * @param aListInfo
   *          the ListInformation
   * @return the query inserts as a List of Strings
   * @throws DatabaseException
   *           if there's a problem
   */
  @Override
  public List getQueryInserts(ListInformationAPI.I aListInfo) throws DatabaseException
  {
    if (!mGeneratedSQL)
    {
      generateSQL((ListInformation) aListInfo);
      mGeneratedSQL = true;
    }

    return mQueryInserts;
  }

  /**
   * Returns the <code>EngineClassDefinition</code> of the objects in the list; must be implemented by classes.
   *
   * @return the EngineClassDefinition of the objects in the list
   */
  @Override
  public abstract EngineClassDefinition.I getObjectClass();

  /**
   * Returns true if the list covers the entire class group of the instance class; must be implemented by classes.
   */
  abstract boolean listsEntireClassGroup();

  // obtain a SQL generator
  private SQLGenerator getSQLGenerator() throws DatabaseException
  {
    if (mSqlGen == null)
    {
      DatabaseInformation dbInfo = mDB.getDBInfo(mTable.getDBName());
      mSqlGen = SQLSelector.getSQLGenerator((DatabaseInformationImpl) dbInfo);
    }
    return mSqlGen;
  }

  /**
   * Helper method to generate the SQL from a given list information object.
   */
  private void generateSQL(ListInformation aListInfo) throws DatabaseException
  {
    StringBuilder sbQuery = StringBuilderFactory.acquire();

    // Create the destination data structures.
    mQueryInserts = new ArrayList();
    // ListInformation shares this same list object rather than getting a copy, so every insert
    // added later during generation is visible through it too.
    aListInfo.mQueryInserts = mQueryInserts;

    // mQueryConditionColumnList and mQueryInserts are parallel lists: every "?" marker adds
    // exactly one entry to each, in SQL text order. Adding to one without the other misaligns
    // every binding after it.
    mQueryConditionColumnList = new ArrayList();
    mPostQueryConditionList = new ArrayList();

    // Set of secure properties of this class
    Set<String> secureProperties = new HashSet<String>();

    final String className = getInstanceClass().getName();

    // Do we need to check ACCESS-POLICY?
    if (checkSecurity())
    {
      if (SecurityPolicyUtils.isSecurityCheckRequired(mDB, className))
      {
        // Policies are not supported in a condition list. throw a security exception and fail the request
        List<ClipboardPage> policyList = SecurityPolicyUtils.getPolicyMetadataList(Arrays.asList(new String[]{ className }), ThreadContainer.get());
        if (!policyList.isEmpty() && policyList.get(0) != null)
        {
          throw new SecurityException("The class " + className + " has Policy Condition defined on it. Row level security is not supported in ConditionListSpecification/Obj-List/db.list");
        }
      }

      if (SecurityPolicyUtils.isPropertyLevelSecurityCheckRequired(mDB, className))
      {
        // get secure properties
        secureProperties = SecurityPolicyUtils.getSecurePropertySet(className, ThreadContainer.get());
      }
    }

    // Look up the table of the instance class
    EngineDatabaseTable tableName = DataProviderBridge.get().getClassMap().getTableName(getInstanceClass().getName(), mDB);
    DatabaseTableKey tableKey = new DatabaseTableKey(tableName);
    TableInformationImpl tableInfo = (TableInformationImpl) TableInformationMapImpl.getDBTableMap().get(tableKey, mDB);
    // mTable has to be set here, before anything calls getSQLGenerator, because that method reads
    // mTable's database name.
    mTable = ((EngineClassDefinition.I) getInstanceClass()).getDBStorage(mDB);
    String sTableNameFullQual = mTable.getFullyQualifiedTableName(); // fully-qualified main table name
    
    Map propertyColumnMap = getInstanceClass().getPropertyToColumnMap();
    ColumnCategorizer.ColumnDecorator columnDecorator = new ColumnCategorizer.ColumnDecorator(tableInfo);

    // Create the list of properties to be returned, in the order they are desired in the result set
    Iterator selectPropertyIter = getOutputProperties();
    if (selectPropertyIter == null)
    {
      selectColumnSet = DataProviderBridge.get().getClassMap().getSelectColumnSet(getInstanceClass().getName(), tableInfo,
        mFetchTenantId, mDB.getThread());
    }
    else
    {
      selectColumnSet = DataProviderBridge.get().getClassMap().getSelectColumnSet(getInstanceClass().getName(), tableInfo,
        mFetchTenantId, selectPropertyIter, mDB.getThread());
    }

    // check security for list properties
    if (!selectColumnSet.gettingBlob() && selectPropertyIter != null && !secureProperties.isEmpty())
    {
      // getOutputProperties is called a second time because the first iterator was already used up
      // building selectColumnSet. This check is skipped when the blob is fetched or no output
      // properties were named.
      checkPropertySecurity(getOutputProperties(), secureProperties);
    }

    // Build the order by clause.
    DelimitedStrings orderByClause = new DelimitedStrings();
    // true if we have pzinskey in orderby list
    boolean orderByHandleSpecified = false;

    // Add the order description...
    Iterator orderByPropertyIterator = getSortProperties();

    if (orderByPropertyIterator != null)
    {
      while (orderByPropertyIterator.hasNext())
      {
        SortOrderImpl orderSpecifier = (SortOrderImpl) orderByPropertyIterator.next();
        String propertyName = orderSpecifier.getProperty();

        // check property security
        if (!secureProperties.isEmpty())
        {
          checkPropertySecurity(propertyName, secureProperties);
        }

        String columnName = propertyName;
        // Sort property names become column names through the class's property-to-column map. A
        // name with no mapping is used as the column name unchanged.
        if (!propertyColumnMap.isEmpty())
        {
          String mappedcolumnName = (String) propertyColumnMap.get(propertyName);
          if (mappedcolumnName != null)
          {
            columnName = mappedcolumnName;
          }
        }

        // Make sure we have an exposed property.
        if (tableInfo.getColumn(columnName) == null)
        {
          // An order-by property with no exposed column is left out of the ORDER BY with only a
          // warning. No error is raised.
          oLog.warn("One of the \"order by\" properties on the list page is not an exposed column: " + propertyName + "; it will be ignored,");
        }
        else
        {
          if (propertyName.equals("pzInsKey"))
          {
            orderByHandleSpecified = true;
          }

          if (orderSpecifier.getDirection() == SortOrder.Direction.DESCENDING)
          {
            StringBuilder columnSpec = StringBuilderFactory.acquire(256);
            columnSpec.append(columnDecorator.decorateColumnName(columnName)).append(" desc");

            orderByClause.add(StringBuilderFactory.exchangeForString(columnSpec));
          }
          else
          {
            orderByClause.add(columnDecorator.decorateColumnName(columnName));
          }
        }
      }
    }

    ClassSQL sql = DataProviderBridge.get().getClassMap().getSQL(getInstanceClass().getName(), mDB.getThread());

    if (sql == null)
    {
      throw new BadTableMappingException("Class " + getInstanceClass().getName() + " not in ClassMap;\nClassMap is likely being changed by another user, try operation again.");
    }

    // Order by pzInsKey as well, unless it is already in the order by clause, the class is external
    // or ordering by the handle is turned off.
    if (!orderByHandleSpecified && !sql.isExternal())
    {
      if (!getNotOrderByHandle())
      {
        orderByClause.add("pzInsKey");
      }
    }

    // add the multi-tenant isolation clause to the from
    String fromClause = computeFromClause(tableInfo, sTableNameFullQual, sql);

    //
    // Build the where clause.
    //
    String where;
    try
    {
      where = computeWhereClause(tableInfo, selectColumnSet, aListInfo, propertyColumnMap,secureProperties);
    }
    catch (WrongModeException wrongMode)
    {
      throw new BadInputException(wrongMode, "one of the properties on the list page has the wrong mode: " + wrongMode.getMessage());
    }
    //
    // Put together the complete query.
    //
    sbQuery.append("select ");
    sbQuery.append(selectColumnSet.getSelectList());
    sbQuery.append(" from ").append(fromClause);
    if (where.length() > 0)
    {
      sbQuery.append(" where ").append(where);
    }

    if (orderByClause.length() > 0)
    {
      sbQuery.append(" order by ").append(orderByClause);
    }

    // Only the DB2 dirty-read hint affects the SQL, and its text goes after the ORDER BY. Any
    // other hint is ignored here.
    if (mHints != null && !mHints.isEmpty())
    {
      for (Hint hint : mHints)
      {
        // DB2 isolation level hint
        if (hint == Hint.oDB2IsolationLevelDirtyRead)
        {
          sbQuery.append(getSQLGenerator().getIsolationLevelSQL(hint.getValue()));
        }
      }
    }

    aListInfo.mQuery = StringBuilderFactory.exchangeForString(sbQuery);
    mQuery = aListInfo.mQuery;
  }

  private String computeFromClause(TableInformation aTableInfo, String aFullyQualifiedTableName, ClassSQL aSQL)
  {
    // When tenant instances may override shared ones, select from a ranked subquery that keeps, per pzInsKey,
    // the tenant's instance over the shared one.
    if (aSQL.usesTenantIDColumn() && !mDisableTenantQualifier && ((ClassDefinitionImpl) getInstanceClass()).getMultitenantInstanceVisibility() == PegaClassDefinition.MultitenantInstanceVisibility.TENANT_CAN_OVERRIDE_SHARED)
    {
      // The FROM clause is computed before the where clause on purpose: its markers come first in
      // the SQL text, so their inserts and columns have to lead both parallel lists.
      mQueryInserts.add(mDB.getThread().getRequestor().getTenantIDHash());
      mQueryConditionColumnList.add(aTableInfo.getColumn("pzTenantId"));

      mQueryInserts.add("shared");
      mQueryConditionColumnList.add(aTableInfo.getColumn("pzTenantId"));

      // The two tenant inserts added just above bind the two markers inside this subquery, so they
      // must stay first in mQueryInserts, ahead of every where-clause insert. The WHEN literal is
      // formatted straight into the SQL, not bound. Ranking 'shared' as '1' under desc puts it
      // first, so myrank = 1 keeps the shared row when both a tenant row and a shared row exist
      // for one pzInsKey.
      return String.format(
        "(select * from (select rank() OVER (PARTITION BY pzInsKey ORDER BY CASE pzTenantId WHEN '%s' THEN '0' ELSE '1' END desc) myrank, t.* from %s t WHERE (pzTenantId = ? or pzTenantId = ?)) t1 where myrank = 1) t2 ",
        "shared", aFullyQualifiedTableName);
    }
    return aFullyQualifiedTableName;
  }

  /**
   * Helper method to compute the where clause from the column set; called by generateSQL.
   */
  private String computeWhereClause(TableInformation aTableInfo, SelectColumnSet aSelectColumnSet, ListInformation aListInfo, Map aPropertyColumnMap, Set<String> secureProperties)
    throws DatabaseException
  {
    DelimitedStrings where = new DelimitedStrings("and");

    // The three counters are reset on every pass. Each condition then raises exactly one of them,
    // except pxObjClass and the object-class restriction, which count as exposed-column
    // conditions.
    aListInfo.mInstanceNameConditionCount = 0;
    aListInfo.mExposedColumnConditionCount = 0;
    aListInfo.mPostQueryConditionCount = 0;

    // Temporary for storing key parts for instance names later...
    List keyPropertyList = getInstanceClass().getKeyPropertyList();
    // keyParts has one slot per key property, in key order. A null slot becomes a "%" wildcard in
    // the pxInsName pattern, and an EMPTY condition stores "".
    String keyParts[] = new String[keyPropertyList.size()];
    boolean haveKeyPart = false;

    ClassSQL sql = DataProviderBridge.get().getClassMap().getSQL(getInstanceClass().getName(), mDB.getThread());

    //
    // Go through all the conditions provided.
    //
    boolean haveExplicitInstanceClassCondition = false;
    Iterator conditionIter = getConditions();
    if (conditionIter != null)
    {
      while (conditionIter.hasNext())
      {
        ListConditionImpl condition = (ListConditionImpl) conditionIter.next();
        String propertyName = condition.getProperty(); // straight from the condition, can be unadorned or atomic-adorned
        if (!secureProperties.isEmpty())
        {
          checkPropertySecurity(propertyName, secureProperties);
        }

        ListCondition.Operator operation = condition.getOperator();
        Object conditionValProperty = condition.getVal();

        // Determine if the property is atomic. If so, then strip out the $Name part.
        String unadornedPropertyName = PropertyReferenceImpl.getNameIfAtomic(propertyName);

        // Non-atomic properties cannot be turned into SQL; they are filtered after the query.
        if (unadornedPropertyName == null)
        {
          try
          {
            // The property has to be in the list of columns returned, so add it here.
            // If exception thrown, propertyName is not a real property, not that it matters (except maybe
            // for BLOBs), since it is not recognized in Java or SQL anyway.
            aSelectColumnSet.add(propertyName);
          }
          catch(BadTableMappingException badTableMap)
          {
            oLog.warn("One of the conditions in the query references property " + propertyName + ", which does not exist in fully-exposed class " + getInstanceClass().getName() + ".");
          }

          mPostQueryConditionList.add(condition);
        }
        else
        {
          String columnName = unadornedPropertyName;
          if (!aPropertyColumnMap.isEmpty())
          {
            String mappedColumnName = (String) aPropertyColumnMap.get(unadornedPropertyName);
            if (mappedColumnName != null)
            {
              columnName = mappedColumnName;
            }
          }
          propertyName = unadornedPropertyName;

          Column column = aTableInfo.getColumn(columnName);

          int keyIdx = 0;

          // A pxObjClass condition also limits pzInsKey to the class group prefix, for example
          // "DATA-ADMIN-OPERATOR-ID %". It then sets haveExplicitInstanceClassCondition, which
          // suppresses the default class restriction added later.
          if (propertyName.equals("pxObjClass"))
          {
            // do the pzInsKey like "<class group name> %"

            if (column == null)
            {
              throw ConfigurationException.createMissingColumnException(getInstanceClass().getName(), aTableInfo.getName().getFullyQualifiedTableName(),
                aTableInfo.getName().getDBName(), "pxObjClass", "Problem listing instances of class " + getInstanceClass().getName());
            }

            String classGroupName = StringUtils.toUpperCase(null, DataProviderBridge.get().getClassMap().getClassGroupClass((EngineClassDefinition.I) getInstanceClass()).getName());

            StringBuilder classGroupSpec = StringBuilderFactory.acquire(512);

            classGroupSpec.append("pzInsKey like ? ");

            mQueryConditionColumnList.add(aTableInfo.getColumn("pzInsKey"));
            // The class group name is upper-cased and followed by a space and "%", so it only
            // matches keys that begin with the full group name and a space.
            mQueryInserts.add(classGroupName + " " + "%");
            where.add(StringBuilderFactory.exchangeForString(classGroupSpec));

            // Standard condition
            addExposedColumnCondition(column, columnName, operation, conditionValProperty, where);

            haveExplicitInstanceClassCondition = true;
            ++aListInfo.mExposedColumnConditionCount;
          }
          // Is the property atomic and mapped to an exposed column whose type supports the operation?
          // If so, use the exposed column.
          else if (column != null && canConditionBeExpressedInSQL(column, operation))
          {
            // Standard condition
            addExposedColumnCondition(column, columnName, operation, conditionValProperty, where);

            ++aListInfo.mExposedColumnConditionCount;
          }
          // Equals, like and empty conditions on key properties become parts of the pxInsName pattern.
          else if (((keyIdx = keyPropertyList.indexOf(propertyName)) >= 0) && (keyParts[keyIdx] == null) && ((operation == ListCondition.Operator.EQUALS) || (operation == ListCondition.Operator.LIKE) || (operation == ListCondition.Operator.EMPTY)))
          {
            // An EMPTY condition fills its slot but does not set haveKeyPart, so a pattern built
            // only from EMPTY conditions is never applied.
            if (operation == ListCondition.Operator.EMPTY)
            {
              keyParts[keyIdx] = "";
            }
            else
            {
              keyParts[keyIdx] = (String) conditionValProperty;
              haveKeyPart = true;
            }

            ++aListInfo.mInstanceNameConditionCount;
          }
          else
          {
            // Else the property exists but it is not associated with a conditionable exposed column,
            // so make sure we get the columns associated with the property back and filter it locally.
            try
            {
              // If exception thrown, propertyName is not a real property, not that it matters (except maybe
              // for BLOBs), since it is not recognized in Java or SQL anyway.
              aSelectColumnSet.add(propertyName);
            }
            catch(BadTableMappingException badTableMap)
            {
              oLog.warn("One of the conditions in the query references property " + propertyName + ", which does not exist in fully-exposed class " + getInstanceClass().getName() + ".");
            }

            mPostQueryConditionList.add(condition);

            ++aListInfo.mPostQueryConditionCount;
          }
        }
      }
    }

    // Restrict to the page's object class
    if (getObjectClass() != null)
    {
      // Add constraint for object class on pyClassName
      EngineClassDefinition.I cdi = getObjectClass();

      // Accept the object class and its ancestors
      DelimitedStrings objectClassList = new DelimitedStrings();
      Iterator objectClassIter = DataProviderBridge.get().getClassMap().getAncestorIter(cdi.getName(), cdi.getUCName());
      while (objectClassIter.hasNext())
      {
        objectClassList.addSingleQuoted(((ClassDefinition) objectClassIter.next()).getName());
      }

      StringBuilder classNameSpec = StringBuilderFactory.acquire(1024);

      classNameSpec.append(" pyClassName in (").append(objectClassList).append(") ");

      where.add(StringBuilderFactory.exchangeForString(classNameSpec));

      ++aListInfo.mExposedColumnConditionCount;
    }

    // Add instance name condition, if any.

    // Construct the pattern for the like clause on the instance name, of the form <primary>!<secondary>
    if (haveKeyPart)
    {
      StringBuilder insNameTemplate = StringBuilderFactory.acquire(256);

      // Example: with keys (A, B, C), a condition A = "x", and C LIKE "z%", the pattern is
      // "x!%!z%", then upper-cased.
      insNameTemplate.append((keyParts[0] == null) ? "%" : keyParts[0]);

      // Then, if there are other key properties, add the key delimiter, then the key part.
      for (int keyPartIdx = 1; keyPartIdx < keyParts.length; keyPartIdx++)
      {
        if (keyParts[keyPartIdx] == null)
        {
          insNameTemplate.append('!').append("%");
        }
        else
        {
          insNameTemplate.append('!').append(keyParts[keyPartIdx]);
        }
      }

      StringBuilder likeClause = StringBuilderFactory.acquire(128);
      likeClause.append("pxInsName like ? ");

      mQueryConditionColumnList.add(aTableInfo.getColumn("pxInsName"));
      mQueryInserts.add(StringUtils.toUpperCase(null, insNameTemplate.substring(0, insNameTemplate.length())));
      where.add(likeClause.substring(0, likeClause.length()));

      StringBuilderFactory.release(likeClause);

      StringBuilderFactory.release(insNameTemplate);
    }

    // Restrict to the instance class, or to its entire class group
    if (!haveExplicitInstanceClassCondition && !sql.isExternal())
    {
      if (listsEntireClassGroup())
      {
        StringBuilder likeClause = StringBuilderFactory.acquire(128);

        likeClause.append("pzInsKey like ? ");
        mQueryConditionColumnList.add(aTableInfo.getColumn("pzInsKey"));
        mQueryInserts.add(StringUtils.toUpperCase(null, getInstanceClass().getName()) + " " + "%");
        where.add(likeClause.substring(0, likeClause.length()));

        StringBuilderFactory.release(likeClause);
      }
      else
      {
        Column column = aTableInfo.getColumn("pxObjClass");
        if (column == null)
        {
          throw ConfigurationException.createMissingColumnException(getInstanceClass().getName(), aTableInfo.getName().getFullyQualifiedTableName(),
            aTableInfo.getName().getDBName(), "pxObjClass", "Problem listing instances of class " + getInstanceClass().getName());
        }

        where.add("pxObjClass = ?");

        mQueryInserts.add(getInstanceClass().getName());

        mQueryConditionColumnList.add(aTableInfo.getColumn("pxObjClass"));
      }
    }

    // Add more handle condition too.
    if (getStartHandle() != null)
    {
      // Cannot do this for external classes or classes that don't ORDER BY the pzInsKey.
      if (sql.isExternal() || getNotOrderByHandle())
      {
        throw new BadInputException(null, "Database-BadInput", new String[]{ "Cannot perform a \"more\" list on an external class" }, 30, null, null);
      }
      else
      {
        StringBuilder startHandleClause = StringBuilderFactory.acquire(512);

        startHandleClause.append("pzInsKey >= ");
        if (sql.isHandleUnicode())
        {
          startHandleClause.append(getSQLGenerator().getUnicodeDecoratedString(getStartHandle()));
        }
        else
        {
          // Double single quotes so the handle stays a literal
          startHandleClause.append("'").append(this.getStartHandle().replace("'", "''")).append("'");
        }

        where.add(StringBuilderFactory.exchangeForString(startHandleClause));
      }
    }

    // Add TenantID condition.
    if (sql.usesTenantIDColumn() && !mDisableTenantQualifier)
    {
      // TENANT_CAN_OVERRIDE_SHARED adds nothing here because computeFromClause already filtered on
      // tenant. The other cases add their own tenant marker.
      switch (((ClassDefinitionImpl) getInstanceClass()).getMultitenantInstanceVisibility())
      {
        case TENANT_CAN_OVERRIDE_SHARED:
          // This case is handled in the from clause with a rank() OVER statement
          break;
        case TENANT_ONLY:
          where.add("pzTenantId = ?");
          mQueryInserts.add(mDB.getThread().getRequestor().getTenantIDHash());
          mQueryConditionColumnList.add(aTableInfo.getColumn("pzTenantId"));
          break;
        default:// shared instances and those of the current tenant
          where.add("(pzTenantId = 'shared' or pzTenantId = ?)");
          mQueryInserts.add(mDB.getThread().getRequestor().getTenantIDHash());
          mQueryConditionColumnList.add(aTableInfo.getColumn("pzTenantId"));
      }
    }

    // Add the deleted task criteria.
    if (aTableInfo.hasDeletedColumn())
    {
      where.add("(pzDeleted is null or pzDeleted = ?)");

      // The pzDeleted marker is bound to the string "false". Rows where pzDeleted is null also
      // pass.
      mQueryInserts.add("false");

      mQueryConditionColumnList.add(aTableInfo.getColumn("pzDeleted"));
    }

    return where.toString();
  }

  /**
   * Adds the exposed column-based condition to the where clause, along with its insert values and columns.
   */
  private void addExposedColumnCondition(Column aColumn, String aColumnName, ListCondition.Operator aConditionOperator,
    Object aValProperty, DelimitedStrings aWhere) throws ConfigurationException, DatabaseException
  {
    EngineDatabaseTable tableName = DataProviderBridge.get().getClassMap().getTableName(getInstanceClass().getName(), mDB);
    DatabaseTableKey tableKey = new DatabaseTableKey(tableName);
    TableInformationImpl tableInfo = (TableInformationImpl) TableInformationMapImpl.getDBTableMap().get(tableKey, mDB);
    ColumnCategorizer.ColumnDecorator columnDecorator = new ColumnCategorizer.ColumnDecorator(tableInfo);
    String decoColumnName = columnDecorator.decorateColumnName(aColumnName);

    PREngineProvider.getData().getClassMap().getSQL(getInstanceClass().getName(), mDB.getThread());
    
    StringBuilder condition = StringBuilderFactory.acquire(1024);

    if (aConditionOperator == ListCondition.Operator.LIKE)
    {
      condition.append(decoColumnName).append (" like ? ");

      mQueryInserts.add((String) aValProperty);
      // LIKE markers are bound with a copy of the column flagged as being in a LIKE clause, so
      // binding can treat the pattern differently from a plain value. The original column is left
      // unchanged.
      mQueryConditionColumnList.add(new Column.Builder().startWithCopy(aColumn).setInLikeClause().build());
      
    }
    else if (aConditionOperator == ListCondition.Operator.NOT_LIKE)
    {
      condition.append(decoColumnName).append(" not like ? ");

      mQueryInserts.add((String) aValProperty);
      mQueryConditionColumnList.add(new Column.Builder().startWithCopy(aColumn).setInLikeClause().build());
    }
    else if (aConditionOperator == ListCondition.Operator.IN)
    {
      // Unpack the set of values in the "in" Clause into a list of values to be turned into a list of question marks
      // Note: The in clause doesn't support the LIKE stuff
      DelimitedStrings insertList = new DelimitedStrings();
      // Each value in the collection gets its own "?" and its own pair of list entries. An empty
      // collection produces "in ()", and each value is cast to String.
      Iterator inIter = ((Collection) aValProperty).iterator();
      while (inIter.hasNext())
      {
        String val = (String) inIter.next();

        mQueryInserts.add(val);
        mQueryConditionColumnList.add(aColumn);

        insertList.add("?");
      }

      condition.append(decoColumnName).append(" in (").append(insertList).append(") ");
    }
    else if (aConditionOperator == ListCondition.Operator.EMPTY)
    {
      // Null case
      condition.append(decoColumnName).append(" is null");
    }
    else if (aConditionOperator == ListCondition.Operator.LESS_THAN_OR_EQUAL_TO_OR_NULL)
    {
      // Special case: "<=" or null
      mQueryInserts.add((String) aValProperty);
      mQueryConditionColumnList.add(aColumn);

      condition.append("(").append(decoColumnName).append(" <=  ? or ").append(decoColumnName).append(" is null)");
    }
    else if (aConditionOperator == ListCondition.Operator.LESS_THAN_OR_EQUAL_TO_OR_STARTS_WITH)
    {
      // Special case that extends "<=" to include everything that starts with the value too.
      mQueryInserts.add((String) aValProperty);
      mQueryConditionColumnList.add(aColumn);

      // This form uses two markers on the same column. With value "M", the inserts are "M" and
      // "M%", so rows up to "M" and every value that starts with "M" both match.
      mQueryInserts.add((String) aValProperty + "%");
      mQueryConditionColumnList.add(aColumn);

      condition.append("(").append(decoColumnName);
      condition.append(" <=  ? or ").append(decoColumnName);
      condition.append(" like ? )");
    }
    else
    {
      // Add the value to the "where" clause and the types...
      mQueryInserts.add((String) aValProperty);
      mQueryConditionColumnList.add(aColumn);

      // Any other operator is put into the SQL through its string form. It is assumed to be a
      // plain binary operator with a single value.
      condition.append(decoColumnName).append(" ").append(aConditionOperator).append(" ?");
    }

    aWhere.add(StringBuilderFactory.exchangeForString(condition));
  }

  /**
   * Returns whether a condition can be turned into a SQL expression or not.
   */
  private boolean canConditionBeExpressedInSQL(Column aColumn, ListCondition.Operator aOperation)
  {
    int type = aColumn.getType();

    //if its a LIKE condition, then the valid conditions are when the column is a CHAR, VARCHAR, LONGVARCHAR or NVARCHAR
    if ((aOperation == ListCondition.Operator.LIKE ) || (aOperation == ListCondition.Operator.NOT_LIKE))
    {
      // LIKE and NOT LIKE are only sent to SQL for character columns. On any other type they fall
      // through to the key-pattern or post-query paths. All other operators are accepted for every
      // type.
      if ((type == Types.CHAR) || (type == Types.VARCHAR) || (type == Types.LONGVARCHAR) || (type == Types.NVARCHAR))
      {
        return true;
      }
      else
      {
        return false;
      }
    }

    return true;
  }

  /**
   * Validate if secured properties are part of current list properties
   * 
   * @param selectPropertyIter
   * @param secureProperties
   */
  private void checkPropertySecurity(Iterator selectPropertyIter, Set<String> secureProperties)
  {
    while (selectPropertyIter.hasNext())
      checkPropertySecurity(selectPropertyIter.next().toString(), secureProperties);
  }

  /**
   * Validate if given property is secured
   * 
   * @param propertyName
   * @param secureProperties
   */
  private void checkPropertySecurity(String propertyName, Set<String> secureProperties)
  {
    String propName = propertyName;
    // Only one leading dot is removed, and the name is upper-cased. The secure set is expected to
    // hold dotted, upper-case names such as ".SSN".
    if (propName.indexOf(".") == 0)
    {
      propName = propName.substring(1);
    }

    if (secureProperties.contains("." + propName.toUpperCase()))
    {
      throwSecurityException(propName);
    }
  }

  private void throwSecurityException(String propertyName)
  {
    String errorMessage = "A ReadProperty access control policy is defined on property '" + propertyName
      + "'. Property level security is not supported in ConditionListSpecification/Obj-List/db.list";
    oLog.error(errorMessage);
    throw new SecurityException(errorMessage);
  }  
  
  /**
   * Returns the PALStatistic timer associated with this list.
   *
   * @return the timer
   */
  @Override
  public PALStatistic getPALTimer()
  {
    if (mRecordPALStats)
    {
      return getInstanceClass().isRule() ? PREngineProvider.getMon().getPALStatFinder().getRuleBrowseElapsed() : PREngineProvider.getMon().getPALStatFinder().getOtherBrowseElapsed();
    }
    else
    {
      return null;
    }
  }

  /**
   * Gets the PALStatistic counters for this specification
   */
  @Override
  public PALStatistic[] getPALCounters()
  {
    return new PALStatistic[0];
  }

  /**
   * Returns null.
   *
   * @return a String with the name, or null
   */
  @Override
  public String getDBName()
  {
    return null;
  }

  /**
   * Should the caller bother recording PAL statistics?
   */
  @Override
  public boolean recordPALStats()
  {
    return mRecordPALStats;
  }

  abstract Iterator getSortProperties();

  abstract Iterator getConditions();

  @Override
  public boolean useLightweightList()
  {
    return mUseLightweightList;
  }

  @Override
  public boolean setIsLightweightList(boolean aNewValue)
  {
    boolean oldValue = mUseLightweightList;
    mUseLightweightList = aNewValue;
    return oldValue;
  }

  @Override
  public boolean isVirtualList()
  {
    return mUseVirtualList;
  }

  @Override
  public boolean setIsVirtualList(boolean aNewValue)
  {
    boolean oldValue = false;
    // While the list is lightweight, the virtual flag cannot change and false is returned,
    // whatever the current virtual setting is.
    if(!(mUseLightweightList)){
      oldValue = mUseVirtualList;
      mUseVirtualList = aNewValue;
    }
    return oldValue;
  }

  /**
   * Gets a message describing why the blob is needed, or <code>null</code> if no blob is necessary.
   *
   * @return a String description or <code>null</code>
   */
  @Override
  public String getBlobNeedColumnsMessage()
  {
    // This needs generated SQL: selectColumnSet and mPostQueryConditionList are null until
    // generateSQL has run.
    if ((selectColumnSet.requestedEverything() == false) && (selectColumnSet.gettingBlob()))
    {
      // Gather the properties necessary to access post query conditions available from the blob
      Set propertiesInBlob = new HashSet();
      propertiesInBlob.addAll(selectColumnSet.getPropertiesNeededFromBlob());
      Iterator postQueryConditionIter = mPostQueryConditionList.iterator();
      while (postQueryConditionIter.hasNext())
      {
        ListConditionImpl condition = (ListConditionImpl) postQueryConditionIter.next();
        propertiesInBlob.add(condition.getProperty());
      }

      int propertyCount = propertiesInBlob.size();
      if (propertyCount > 0)
      {
        // A blob needed only for pyXMLSignature is not reported.
        if ((propertyCount == 1) && (propertiesInBlob.contains("pyXMLSignature")))
        {
          return null;
        }

        // Return the information necessary to help the programmer fix the performance problem.
        StringBuilder alertMSG = StringBuilderFactory.acquire();
        alertMSG.append("Performing list with blob; blob necessary due to following ");
        alertMSG.append(propertyCount);
        alertMSG.append( (propertyCount == 1) ? " property [" : " properties [" );

        Iterator propertyIterator = propertiesInBlob.iterator();
        while (propertyIterator.hasNext())
        {
          alertMSG.append(propertyIterator.next());
          alertMSG.append(" ");
        }

        alertMSG.append("] table [").append(mTable.getFullyQualifiedTableName()).append("] database [").append(mTable.getDBName()).append("]");

        return StringBuilderFactory.exchangeForString(alertMSG);
      }
    }

    // No blob needed.
    return null;
  }

  /**
   * If appropriate, creates and records a database trace event.
   */
  @Override
  public void addDBTraceEvent()
  {
    // The note reads selectColumnSet and the query, which only exist after generation. Calling
    // this earlier is a logic error.
    if (!mGeneratedSQL)
    {
      throw new PRRuntimeException("Logic error--adding DB trace event for list specification before using the specification");
    }

    StringBuilder note = StringBuilderFactory.acquire();
    try
    {
      note.append("Performing list ");

      if (selectColumnSet.requestedEverything())
      {
        if (selectColumnSet.gettingBlob())
        {
          note.append("with blob where all properties were requested");
        }
        else
        {
          note.append("without blob where all properties were requested");
        }
      }
      else
      {
        if (selectColumnSet.gettingBlob())
        {
          note.append("with blob; blob necessary due to following ");

          // Gather the properties necessary to access post query conditions available from the blob
          Set propertiesInBlob = new HashSet();
          propertiesInBlob.addAll(selectColumnSet.getPropertiesNeededFromBlob());
          Iterator postQueryConditionIter = mPostQueryConditionList.iterator();
          while (postQueryConditionIter.hasNext())
          {
            ListConditionImpl condition = (ListConditionImpl) postQueryConditionIter.next();
            propertiesInBlob.add(condition.getProperty());
          }

          // Return the information necessary to help the programmer fix the performance problem.
          int propertyCount = propertiesInBlob.size();
          note.append(propertyCount);
          note.append( (propertyCount == 1) ? " property [" : " properties [" );

          Iterator propertyIterator = propertiesInBlob.iterator();
          while (propertyIterator.hasNext())
          {
            note.append(propertyIterator.next());
            note.append(" ");
          }
          note.append("]");
        }
        else
        {
          // No blob needed.
          note.append("without blob");
        }
      }

      // If tracing is set to trace database--then create an action, otherwise don't.
      if (PREngineProvider.getMon().reporterEnabled(mDB))
      {
        IAction action = mDB.getReporter().createAction(-1L, mDB.getThread(), PREngineProvider.getMon().opFinder().getRunList(), -1, mQuery, DatabasePreparedStatementImpl.sSQLSelect, mTable.getDBName(),
          mTable.getFullyQualifiedTableName(), mQueryInserts, getInstanceClass().getName(), note.substring(0, note.length()));
        action.record();
      }
    }
    finally
    {
      StringBuilderFactory.release(note);
    }
  }

  @Override
  public DatabaseTable getTable()
  {
    return mTable;
  }

  @Override
  public String getSQLOperation()
  {
    return DatabasePreparedStatementImpl.sSQLSelect;
  }

  @Override
  public PALCount getListCounter(int aCounterType)
  {
    // aCounterType indexes the arrays passed to the constructor directly, so it must be within
    // their bounds.
    return mListCounters[aCounterType];
  }

  @Override
  public PALCount getResultCounter(int aCounterType)
  {
    return mResultCounters[aCounterType];
  }

  @Override
  public boolean trackChanges()
  {
    return false;
  }

  @Override
  public boolean jumpToArbitraryResult()
  {
    return false;
  }

  @Override
  public abstract ClassDefinition getResultClass();

  abstract String getStartHandle();

  @Override
  public void addHint(Hint aHint)
  {
    if (mHints == null)
    {
      mHints = new ArrayList<Hint>();
    }
    mHints.add(aHint);
  }

  @Override
  public final void disableTenantQualifier()
  {
    mDisableTenantQualifier = true;
  }

  @Override
  public final void fetchTenantId()
  {
    mFetchTenantId = true;
  }

  public abstract boolean getNotOrderByHandle();

  @Override
  public int getQueryTimeoutInterval()
  {
    return 0;
  }
}
