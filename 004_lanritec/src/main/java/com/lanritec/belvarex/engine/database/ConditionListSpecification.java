package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.BadTableMappingException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * An abstract base class encapsulating logic to create list specifications from
 * a set of conditions, sort properties and output properties.
 */

abstract class ConditionListSpecification
    implements InternalListSpecification
{

  public static final String COPYRIGHT =
      "Copyright (c) 2003  Example Corp.";
  public static final String VERSION
      = ModuleVersion.register
          ("$Id: ConditionListSpecification.java,v 1.28 2007/04/24 21:29:14 jdoe Exp $");

  private final static LogHelper oLog =
      new LogHelper(ConditionListSpecification.class);
  /** The Database object representing the DB to which the list is loading. */
  protected final DatabaseImpl mDB;

  private boolean mGeneratedSQL = false; // have we already generated the SQL

  // outputs of generateSQL
  private List mQueryConditionColumnList; // List of columns, one for each
                                          // insertion into the query
  private List mPostQueryConditionList; // List of conditions that are not
                                        // exposed columns
  private List mQueryInserts; // a list of insertions into "?"'s in the
                              // query
  private String mQuery; // the underlying SQL query for the list
  protected boolean mUseLightweightList; // true if we're going to use
                                         // the "lightweight" optimized
                                         // list where we don't do all
                                         // the DB overhead.
  protected final boolean mRecordPALStats;  // true if we're recording PAL stats
  // derived from the list specification when storage tableName is known
  private ClassMap.SelectColumnSet selectColumnSet; // list of property names to be
                                                    // retrieved from the database
  private DatabaseTableImpl mTable; // the tableName to be listed from

  private final PALCount[] mListCounters;
  private final PALCount[] mResultCounters;


  /** Create a list specification against the given database with the given counters. */
  protected ConditionListSpecification(Database aDB, PALCount[] aListCounters, PALCount[] aResultCounters, boolean aRecordPALStats )
  {
    mDB = (DatabaseImpl) aDB;
    mRecordPALStats = aRecordPALStats;
    mUseLightweightList = false; // assume overridden in constructors, if necessary
    mListCounters = aListCounters;
    mResultCounters = aResultCounters;

  }

  /** Get the list of columns that are involved in normal column conditions */
  public List getQueryConditionColumnList( ListInformation aListInfo )
      throws DatabaseException
  {
    // SQL is generated once on first use and cached. Later calls ignore their aListInfo argument,
    // so that argument only matters on the first call.
    if ( !mGeneratedSQL )
    {
      generateSQL( aListInfo );
      mGeneratedSQL = true;
    }

    return mQueryConditionColumnList;
  }

  /**
   * Get the list of conditions that can't be expressed in SQL and must be
   * done by the listener
   */
  public List getPostQueryConditionList( ListInformation aListInfo )
      throws DatabaseException
  {
    if ( !mGeneratedSQL )
    {
      generateSQL( aListInfo );
      mGeneratedSQL = true;
    }

    return mPostQueryConditionList;
  }

  /**
   * Get the underlying SQL query that will be executed.
   */
  public String getQuery( ListInformation aListInfo )
      throws DatabaseException
  {
    if ( !mGeneratedSQL )
    {
      generateSQL( aListInfo );
      mGeneratedSQL = true;
    }
    return mQuery;
  }

  /**
   * Get a list of insertions to be performed into the query to get the
   * actual values requested
   */
  public List getQueryInserts( ListInformation aListInfo )
      throws DatabaseException
  {
    if ( !mGeneratedSQL )
    {
      generateSQL( aListInfo );
      mGeneratedSQL = true;
    }
    return mQueryInserts;
  }

  /** Get the "object class"--i.e. the class for results to be qualified to. */
  abstract ClassDefinitionImpl getObjectClass();

  /** Does the list entire class group? (such as all rules) */
  abstract boolean listsEntireClassGroup();

  /**
   * Generate the SQL that will be executed to run the list
   */
  private void generateSQL( ListInformation aListInfo )
      throws DatabaseException
  {
    Iterator selectPropertyIter = getOutputProperties();
    if ( selectPropertyIter == null )
    {
      selectColumnSet =
          ClassMap.getClassMap().getSelectColumnSet( getInstanceClass().getName(), mDB.getThread() );
    }
    else
    {
      selectColumnSet =
          ClassMap.getClassMap().getSelectColumnSet(
              getInstanceClass().getName(), selectPropertyIter, mDB.getThread() );
    }

    DatabaseTableImpl tableName = ClassMap.getClassMap().getTableName( getInstanceClass().getName(), mDB );
    TableInformation tableInfo = TableInformationMap.getDBTableMap().get( tableName, mDB );

    // setup list of insertions to be performed
    mQueryInserts = new ArrayList();
    // The same insert list is shared with aListInfo, so placeholders added while building the
    // where clause are visible through both.
    aListInfo.mQueryInserts = mQueryInserts;

    // setup list of conditions
    mQueryConditionColumnList = new ArrayList();
    mPostQueryConditionList = new ArrayList();
    String where = null;
    try
    {
      where = getListWhereClause( tableInfo, selectColumnSet, aListInfo );
    }
    catch ( WrongModeException wrongMode )
    {
      throw new BadInputException(
          wrongMode,
          "one of the properties on the list page has the wrong mode: "
              + wrongMode.getMessage() );
    }

    // --------- Now get the "order by" clause
    final DelimitedStrings orderByClause = new DelimitedStrings();

    /**
     * This boolean is set 'true' if we determine that we are sorting on
     * pzInsKey.
     */
    boolean orderByHandleSpecified = false;

    Iterator orderByPropertyIterator = getSortProperties();
    if ( orderByPropertyIterator != null )
    {
      while ( orderByPropertyIterator.hasNext() )
      {
        SortOrder orderSpecifier = (SortOrder) orderByPropertyIterator.next();
        String propertyName = orderSpecifier.getProperty();

        // If the column exists in the table, add it
        if ( tableInfo.getColumn( propertyName ) == null )
        {
          // don't throw an exception; the property is just skipped
          oLog.warn( "One of the \"order by\" properties on the list page is not an exposed column: "
              + propertyName + "; it will be ignored," );
        }
        else
        {
          if ( propertyName.equals( "pzInsKey" ) )
          {
            orderByHandleSpecified = true;
          }
          // specified direction is descending
          if ( orderSpecifier.getDirection() == SortOrder.Direction.oDescending )
          {
            StringBuffer columnSpec = StringBufferFactory.acquire( 256 );
            columnSpec.append( propertyName ).append( " desc" );
            orderByClause.add( StringBufferFactory.exchangeForString(columnSpec) );
          }
          else
          {
            orderByClause.add( propertyName );
          }
        }
      }
    }

    ClassSQL sql = ClassMap.getClassMap().getSQL( getInstanceClass().getName(), mDB.getThread() );
    // The pzInsKey sort is appended last so that rows with equal sort keys come back in a stable
    // order, which start-handle paging depends on. It is not added twice if pzInsKey was already
    // requested.
    if ( !orderByHandleSpecified && !sql.isExternal() )
    {
      orderByClause.add( "pzInsKey" );
    }

    // ----------- Now we have assembled all of the requisite sql pieces
    mTable = ( (ClassDefinitionImpl) getInstanceClass() ).getDBStorage( mDB );

    // Build up a SELECT statement from the pieces we've gotten
    // (assume a space between each)
    // set estimated SB size larger to ensure we don't need to
    // increase the buffer size (32 because we have 5 extra spaces + several
    // spaces for some end whitespace for good measure)
    final String sSelectList = selectColumnSet.getSelectList();
    final String sTableNameFullQual = mTable.getFullyQualifiedTableName();
    // The 32 extra characters cover the fixed keywords and separating spaces, so the buffer should
    // not need to grow.
    final int nSizeEstimate = 32 + sSelectList.length()
        + sTableNameFullQual.length() + where.length()
        + orderByClause.length();

    final StringBuffer sbQuery = StringBufferFactory.acquire( nSizeEstimate );
    sbQuery.append( "select " );
    sbQuery.append( sSelectList );
    sbQuery.append( " from " );
    sbQuery.append( sTableNameFullQual );
    // Empty where or order-by clauses are omitted entirely, giving a bare "select ... from ...".
    if ( where.length() > 0 )
    {
      sbQuery.append( " where " ).append( where );
    }
    if ( orderByClause.length() > 0 )
    {
      sbQuery.append( " order by " ).append( orderByClause );
    }

    aListInfo.mQuery = StringBufferFactory.exchangeForString(sbQuery);
    mQuery = aListInfo.mQuery;
  }

  /** Gets the "where" clause to be used for the list. */
  private String getListWhereClause(
      TableInformation aTableInfo,
      ClassMap.SelectColumnSet aSelectColumnSet,
      ListInformation aListInfo )
      throws DatabaseException
  {
    final DelimitedStrings where = new DelimitedStrings( "and" );

    // condition counts:
    // the number of conditions that are on instance names,
    // the number of conditions that are columns exposed in the database,
    // the number of conditions that are not columns
    aListInfo.mInstanceNameConditionCount = 0;
    aListInfo.mExposedColumnConditionCount = 0;
    aListInfo.mPostQueryConditionCount = 0;

    List keyPropertyList = getInstanceClass().getKeyPropertyList();
    String[] keyParts = new String[keyPropertyList.size()];
    boolean haveKeyPart = false;

    boolean haveExplicitInstanceClassCondition = false;

    Iterator conditionIter = getConditions();
    if ( conditionIter != null )
    {
      while ( conditionIter.hasNext() )
      {
        ListCondition condition = (ListCondition) conditionIter.next();
        String propertyName = condition.getProperty();
        ListCondition.Operator operation = condition.getOperator();
        Object conditionValProperty = condition.getVal();

        String unadornedPropertyName =
            PropertyReference.getNameIfAtomic( propertyName );
        // A non-atomic property reference (a page or list path) can never map to a column, so it
        // is always filtered after the query. Its property is still added to the select set so the
        // filter has data to test. This branch does not increment mPostQueryConditionCount.
        if ( unadornedPropertyName == null )
        {
          try
          {
            // A failure to map the property is only logged. The condition is still kept for
            // post-query filtering.
            aSelectColumnSet.add( propertyName );
          }
          catch ( BadTableMappingException badTableMap )
          {
            oLog.warn( "One of the conditions in the query references property "
                + propertyName + ", which does not exist in fully-exposed class "
                + getInstanceClass().getName() + "." );
          }
          mPostQueryConditionList.add( condition );
          continue;
        }
        propertyName = unadornedPropertyName;
        Column column = aTableInfo.getColumn( propertyName );

        // keyIdx is only read inside the key-part branch below, where it is assigned from indexOf
        // before use; the initial 0 carries no meaning.
        int keyIdx = 0;
        if ( propertyName.equals( "pxObjClass" ) )
        {
          // Make sure we actually have a column to write the condition
          // to
          if ( column == null )
          {
            throw ConfigurationException.createMissingColumnException(
                getInstanceClass().getName(),
                aTableInfo.getName().getFullyQualifiedTableName(),
                aTableInfo.getName().getDBName(), "pxObjClass",
                "Problem listing instances of class "
                    + getInstanceClass().getName() );
          }

          // we only want to check for objects of a certain class group.
          // The ClassGroup class represents the root of all the classes in
          // the group
          // as a result, restricting the result set to just objects of that
          // class
          // is the same as restricting to objects in the class group
          String classGroupName =
              StringUtils
                  .toUpperCase( null, ClassMap.getClassMap().getClassGroupClass(
                      (ClassDefinitionImpl) getInstanceClass() ).getName() );

          StringBuffer classGroupSpec = StringBufferFactory.acquire( 512 );
          // Restricting pzInsKey to the class group's upper-cased name followed by a space limits
          // rows to that group. For a group named "Data-Foo" the clause is pzInsKey like 'DATA-FOO
          // %'.
          classGroupSpec.append( "pzInsKey like '" ).append( classGroupName )
              .append( " %'" );
          where.add( StringBufferFactory.exchangeForString(classGroupSpec) );
          // BTW, we also add the pxObjClass condition

          addExposedColumnCondition( column, propertyName, operation,
              conditionValProperty, where );

          // Setting this flag suppresses the default class restriction added after the loop, so
          // the explicit pxObjClass condition replaces it rather than being combined with it.
          haveExplicitInstanceClassCondition = true;
          aListInfo.mExposedColumnConditionCount += 1;
          continue;
        }
        else if ( column == null
            || !canConditionBeExpressedInSQL( column, operation ) )
        {
          // A condition on a key property that has no usable column is folded into a pxInsName
          // pattern instead of being filtered after the query. Only the first equals, like or
          // empty condition per key part is taken; a second condition on the same key part falls
          // through to post-query filtering.
          if ( ( keyIdx = keyPropertyList.indexOf( propertyName ) ) >= 0
              && keyParts[keyIdx] == null
              && ( operation == ListCondition.Operator.oEquals
                  || operation == ListCondition.Operator.oLike
                  || operation == ListCondition.Operator.oEmpty ) )
          {
            if ( operation == ListCondition.Operator.oEmpty )
            {
              // An empty condition fills the slot with "" rather than leaving it null, so the slot
              // is not later replaced by a "%" wildcard, but it does not set haveKeyPart on its
              // own.
              keyParts[keyIdx] = "";
            }
            else
            {
              // The value is cast to String, so a non-String value for an equals or like key
              // condition throws ClassCastException here.
              keyParts[keyIdx] = (String) conditionValProperty;
              haveKeyPart = true;
            }
            aListInfo.mInstanceNameConditionCount += 1;
            continue;
          }

          // Store non-SQL conditions for special handling later...
          // (and add to the select column so we can eliminate "false
          // positives"
          try
          {
            aSelectColumnSet.add( propertyName );
          }
          catch ( BadTableMappingException badTableMap )
          {
            oLog.warn( "One of the conditions in the query references property "
                + propertyName + ", which does not exist in fully-exposed class "
                + getInstanceClass().getName() + "." );
          }
          mPostQueryConditionList.add( condition );
          aListInfo.mPostQueryConditionCount += 1;

          continue;
        }
        else
        // OK, we can express the condition in SQL
        {
          addExposedColumnCondition( column, propertyName, operation,
              conditionValProperty, where );
          aListInfo.mExposedColumnConditionCount += 1;
        }

      }
    }

    // The class-name restriction lists the object class and each ancestor as single-quoted
    // literals, so results may be instances stored under any of those class names.
    if ( getObjectClass() != null )
    {
      ClassDefinitionImpl cdi = getObjectClass();
      DelimitedStrings objectClassList = new DelimitedStrings();
      Iterator objectClassIter =
          ClassMap.getClassMap().getAncestorIter( cdi.getName(), cdi.getUCName() );
      while ( objectClassIter.hasNext() )
      {
        objectClassList
            .addSingleQuoted( ( (ClassDefinitionImpl) objectClassIter.next() )
                .getName() );
      }

      // restrict the class name to the object class or one of its ancestors
      StringBuffer classNameSpec = StringBufferFactory.acquire( 1024 );
      classNameSpec.append( " pyClassName in (" ).append(
          objectClassList ).append( ") " );
      where.add( StringBufferFactory.exchangeForString(classNameSpec) );

      aListInfo.mExposedColumnConditionCount += 1;
    }

    // Special handling for partial instance name
    if ( haveKeyPart )
    {
      StringBuffer insNameTemplate = StringBufferFactory.acquire( 256 );
      // Key parts are joined with '!' in key-property order and missing parts become "%". With
      // three key properties and only the second given as "X", the pattern is "%!X!%", upper-cased
      // before escaping.
      insNameTemplate.append( keyParts[0] == null ? "%" : keyParts[0] );
      for ( int keyPartIdx = 1; keyPartIdx < keyParts.length; ++keyPartIdx )
      {
        if ( keyParts[keyPartIdx] == null )
        {
          insNameTemplate.append( '!' ).append( "%" );
        }
        else
        {
          insNameTemplate.append( '!' ).append( keyParts[keyPartIdx] );
        }
      }

      StringBuffer likeClause = StringBufferFactory.acquire( 128 );
      likeClause
          .append( "pxInsName like '" )
          .append(
              DatabaseImpl
                  .escapeSQL( StringUtils.toUpperCase( null, insNameTemplate
                      .substring( 0, insNameTemplate.length() ) ) ) )
          .append( "'" );
      where.add( likeClause.substring( 0, likeClause.length() ) );

      // Release the StringBuffers back to the factory
      StringBufferFactory.release( likeClause );
      StringBufferFactory.release( insNameTemplate );
    }

    ClassSQL sql = ClassMap.getClassMap().getSQL( getInstanceClass().getName(), mDB.getThread() );
    // External classes get no pzInsKey or pxObjClass restriction, matching the order-by step,
    // which adds pzInsKey only for non-external classes.
    if ( !haveExplicitInstanceClassCondition && !sql.isExternal() )
    {
      if ( listsEntireClassGroup() )
      {
        StringBuffer likeClause = StringBufferFactory.acquire( 128 );
        likeClause
            .append( "pzInsKey like '" )
            .append(
                StringUtils.toUpperCase( null, getInstanceClass().getName() ) )
            .append( " %'" );
        where.add( likeClause.substring( 0, likeClause.length() ) );

        // Release the StringBuffer back to the factory
        StringBufferFactory.release( likeClause );
      }
      else
      {
        Column column = aTableInfo.getColumn( "pxObjClass" );
        if ( column == null )
        {
          throw ConfigurationException.createMissingColumnException(
              getInstanceClass().getName(),
              aTableInfo.getName().getFullyQualifiedTableName(),
              aTableInfo.getName().getDBName(), "pxObjClass",
              "Problem listing instances of class "
                  + getInstanceClass().getName() );
        }

        where.add( "pxObjClass = ?" );
        mQueryInserts.add( getInstanceClass().getName() );
        mQueryConditionColumnList.add( aTableInfo
            .getColumn( "pxObjClass" ) );
      }
    }

    if ( getStartHandle() != null )
    {
      if ( sql.isExternal() )
      {
        // A start handle pages through results by pzInsKey, which external classes are not keyed
        // on, so the request is rejected.
        throw new BadInputException( null, "Database-BadInput", new String[]
        { "Cannot perform a \"more\" list on an external class" }, 30, null, null );
      }

      // Construct buffer to be written to
      StringBuffer startHandleClause = StringBufferFactory.acquire( 512 );
      // Together with the default pzInsKey sort, this ">=" lets a follow-on list resume at the
      // given handle, including that row itself.
      startHandleClause.append( "pzInsKey >= '" ).append( DatabaseImpl.escapeSQL( getStartHandle() ) )
          .append( "'" );

      where.add( StringBufferFactory.exchangeForString(startHandleClause) );
    }

    // check that we don't retrieve deleted records
    if ( aTableInfo.hasDeletedColumn() )
    {
      where.add( "(pzDeleted is null or pzDeleted = ?)" );
      // The deleted-row filter binds "false" as a parameter so it sits in the same positional
      // order as the other placeholders.
      mQueryInserts.add("false");
      mQueryConditionColumnList.add(aTableInfo
          .getColumn( "pzDeleted" ));
    }

    return where.toString();
  }

  /** Add a condition based on a full column */
  private void addExposedColumnCondition(
      Column aColumn,
      String aPropertyName,
      ListCondition.Operator aConditionOperator,
      Object aValProperty,
      DelimitedStrings aWhere )
  {
    StringBuffer condition = StringBufferFactory.acquire( 1024 ); // a string
                                                                  // buffer
                                                                  // to
                                                                  // build up
                                                                  // the new
                                                                  // condition

    if ( aConditionOperator == ListCondition.Operator.oLike )
    {
      String likeVal = (String) aValProperty;
      condition.append( aPropertyName ).append( " like '" ).append(
          DatabaseImpl.escapeSQL( likeVal ) ).append( "'" );
    }
    else if ( aConditionOperator == ListCondition.Operator.oNotLike )
    {
      String likeVal = (String) aValProperty;
      condition.append( aPropertyName ).append( " not like '" ).append(
          DatabaseImpl.escapeSQL( likeVal ) ).append( "'" );
    }
    else if ( aConditionOperator == ListCondition.Operator.oIn )
    {
      DelimitedStrings insertList = new DelimitedStrings();
      // Each element of an in-condition becomes its own "?" placeholder with one insert and one
      // column entry. An empty collection produces "in ()", which is not valid SQL.
      Iterator inIter = ( (Collection) aValProperty ).iterator();
      while ( inIter.hasNext() )
      {
        final String val = (String) inIter.next();
        mQueryInserts.add( val );
        mQueryConditionColumnList.add( aColumn );
        insertList.add( "?" );
      }
      condition.append( aPropertyName ).append( " in (" ).append( insertList )
          .append( ") " );
    }
    else if ( aConditionOperator == ListCondition.Operator.oEmpty )
    {
      condition.append( aPropertyName ).append( " is null" );
    }
    else if ( aConditionOperator == ListCondition.Operator.oLessThanOrEqualToOrNull )
    {
      // handle this specially
      // this needs to be done because the passed in value is the maximum
      // of a range for the property. Having a null value must also fit
      // in the range
      mQueryInserts.add( (String) aValProperty );
      mQueryConditionColumnList.add( aColumn );
      condition.append( "(" ).append( aPropertyName ).append( " <=  ? or " )
          .append( aPropertyName ).append( " is null)" );
    }
    else if ( aConditionOperator == ListCondition.Operator.oLessThanOrEqualToOrStartsWith )
    {
      mQueryInserts.add( (String) aValProperty );
      mQueryConditionColumnList.add( aColumn );
      // The bound value is also inlined, escaped, as a prefix pattern, so only the "<=" part
      // consumes a query insert.
      condition.append( "(" ).append( aPropertyName ).append( " <=  ? or " )
          .append( aPropertyName ).append( " like '" ).append(
              DatabaseImpl.escapeSQL( (String) aValProperty ) ).append( "%')" );

    }
    else
    {
      mQueryInserts.add( (String) aValProperty );
      mQueryConditionColumnList.add( aColumn );
      // Any other operator is rendered through its toString as the SQL comparison, with the value
      // bound as a parameter.
      condition.append( aPropertyName ).append( " " ).append(
          aConditionOperator ).append( " ?" );
    }

    aWhere.add( StringBufferFactory.exchangeForString(condition) );
  }

  /**
   * Determine if a column condition can be expressed in SQL, or should be
   * done after the results have been retrieved
   */
  private boolean canConditionBeExpressedInSQL(
      Column aColumn,
      ListCondition.Operator aOperation )
  {
    int type = aColumn.getType();

    // Only like and not like are sensitive to column type. Any other operator is always
    // expressible in SQL, while like on a non-character column is deferred to post-query
    // filtering.
    if ( ( aOperation != ListCondition.Operator.oLike && aOperation != ListCondition.Operator.oNotLike )
        || type == Types.CHAR
          || type == Types.VARCHAR
            || type == Types.LONGVARCHAR ) {
      return true;
    }
    return false;
  }

  /**
   * Get the PALStatistic timer that should be ticked while the list is
   * running
   */
  public PALStatistic getPALTimer()
  {
    if ( mRecordPALStats )
    {
      // Rule classes and other classes are timed under separate statistics. No timer is returned
      // when statistics are not being recorded.
      return ( getInstanceClass().isRule() )
          ? PALStatistic.oRuleBrowseElapsed
            : PALStatistic.oOtherBrowseElapsed;
    }
    else
    {
      return null;
    }
  }

  /**
   * Get a list of PALStatistics that should be incremented each time the
   * list returns a result
   * 
   * @return An empty array of counters
   */
  public PALStatistic[] getPALCounters()
  {
    return new PALStatistic[0];
  }

  /** @return In this case, <code>null</code> to use the default connection */
  public String getDBName()
  {
    return null;
  }

  /** Should timed PAL statistics be recorded? */
  public boolean recordPALStats()
  {
    return mRecordPALStats;
  }

  /**
   * Get a <code>List</code> of <code>SortOrder</code> elements that defines
   * the ordering for this list
   */
  abstract Iterator getSortProperties();

  /**
   * Get a <code>List</code> of <code>ListCondition</code> elements that
   * defines the criteria for this list
   */
  abstract Iterator getConditions();

  /**
   * Should a "lightweight" list be used--one that doesn't load all of the
   * objects into active memory (either the PRPC-oriented or Java-oriented)?
   */
  public boolean useLightweightList()
  {
    return mUseLightweightList;
  }

  /**
   * Set whether a "lightweight" list should be used--one that doesn't load
   * all of the objects into active memory (either the PRPC-oriented or
   * Java-oriented). Another way to look at it: set whether the loader should
   * <b>not </b> read the object to a Blob/Clipboard/Java-Object.
   * 
   * @param aNewValue
   *          Is the lightweight list to be used?
   * @return the value prior to the call
   */
  public boolean setIsLightweightList( boolean aNewValue )
  {
    boolean oldValue = mUseLightweightList;
    mUseLightweightList = aNewValue;
    return oldValue;
  }

  /** Add a new DBTraceEvent */
  public void addDBTraceEvent()
  {
    // assume that we already created the query
    if ( !mGeneratedSQL )
    {
      throw new PRRuntimeException(
          "Logic error--adding DB trace event for list specification before using the specification" );
    }
    final StringBuffer note = StringBufferFactory.acquire();
    try
    {
      // add a "note" describing the list as well--what properties were
      // requested, what columns we're going to access, etc.
      note.append( "Performing list " );
      if ( selectColumnSet.requestedEverything() )
      {
        // using "all properties" semantics--blob or not?
        if ( selectColumnSet.gettingBlob() )
        {
          note.append( "with blob where all properties were requested" );
        }
        else
        {
          note.append( "without blob where all properties were requested" );
        }
      }
      else if ( selectColumnSet.gettingBlob() )
      {
        note.append( "with blob; blob necessary due to following " );

        // use a set so we don't repeat the names of properties... don't
        // preserve order because the order doesn't really matter in the
        // note (and may be distracting)
        final Set propertiesInBlob = new HashSet();
        // add all of the exposed fields we're getting from the blob...
        propertiesInBlob.addAll( selectColumnSet
            .getPropertiesNeededFromBlob() );
        // add all of the list conditions we're not expressing to the
        // blob...
        final Iterator postQueryConditionIter = mPostQueryConditionList.iterator();
        while ( postQueryConditionIter.hasNext() )
        {
          ListCondition condition = (ListCondition) postQueryConditionIter.next();
          propertiesInBlob.add( condition.getProperty() );
        }
        // add all of the properties + some explainations to the note
        final int propertyCount = propertiesInBlob.size();
        note.append( propertiesInBlob.size() );
        note.append( propertyCount == 1 ? " property [" : " properties: [" );
        final Iterator propertyIterator = propertiesInBlob.iterator();
        while ( propertyIterator.hasNext() )
        {
          note.append( propertyIterator.next() ).append( " " );
        }
        note.append( "]" );
      }
      else
      {
        // not getting the blob--what else to say?
        note.append( "without blob" );
      }

      Reporter.Action action =
          mDB.getReporter().createAction( -1L, mDB.getThread(),
              Reporter.Operation.oRunList, -1, mQuery, "select", mTable
                  .getDBName(), mTable.getFullyQualifiedTableName(),
              mQueryInserts, getInstanceClass().getName(), note
                  .substring( 0, note.length() ) );
      action.record();
    }
    finally
    {
      // release note buffer
      StringBufferFactory.release( note );
    }
  }

  /** @return the table to be listed from */
  public DatabaseTableImpl getTable()
  {
    return mTable;
  }

  /** @return the type of SQL operation--i.e. create, select, etc..... */
  public String getSQLOperation()
  {
    return "select";
  }

  /**
   * Get a counter that should be incremented each time the list service
   * returns a result
   * 
   * @param aCounterType
   *          The type of counter to retrieve
   * @return The counter for the type specified
   */
  public PALCount getListCounter( int aCounterType )
  {
    // aCounterType indexes the array given to the constructor directly; an out-of-range value
    // throws ArrayIndexOutOfBoundsException.
    return mListCounters[aCounterType];
  }

  /**
   * Get a counter that should be incremented each time the list service
   * returns a result
   * 
   * @param aCounterType
   *          The type of counter to retrieve
   * @return The counter for the type specified
   */
  public PALCount getResultCounter( int aCounterType )
  {
    return mResultCounters[aCounterType];
  }

  /** Should changes be tracked by the listener? */
  public boolean trackChanges()
  {
    return false;
  }

  /** Does this list need to support jumping to an arbitrary result? */
  public boolean jumpToArbitraryResult()
  {
    return false;
  }

  /**
   * @return the class to restrict the results to--<code>null</code> if no
   *         other restrictions on the results.
   */
  abstract ClassDefinition getResultClass();

  /**
   * @return the start handle to place in the "and pzInsKey is greater than or
   *         equal to" portion of the query.
   */
  abstract String getStartHandle();
}
