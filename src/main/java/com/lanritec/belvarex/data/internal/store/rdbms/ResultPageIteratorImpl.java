package com.lanritec.belvarex.data.internal.store.rdbms;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.ClassSQL;
import com.lanritec.belvarex.data.external.access.ConditionListSpecification;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.InternalListSpecification;
import com.lanritec.belvarex.data.external.access.ListCondition;
import com.lanritec.belvarex.data.external.access.ListInformationAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.access.ExceptionInformation;
import com.lanritec.belvarex.data.internal.access.InstanceName;
import com.lanritec.belvarex.data.internal.access.ListConditionImpl;
import com.lanritec.belvarex.data.internal.access.ListInformation;
import com.lanritec.belvarex.data.internal.access.PageDatabaseMapperImpl;
import com.lanritec.belvarex.data.internal.access.RDBListSpecificationImpl;
import com.lanritec.belvarex.data.internal.clipboard.BasicReferenceImpl;
import com.lanritec.belvarex.data.internal.clipboard.ClipboardPageFactoryImpl;
import com.lanritec.belvarex.data.internal.clipboard.PropertyReferenceImpl;
import com.lanritec.belvarex.data.internal.store.DataStoreResultPageIterator;
import com.lanritec.belvarex.data.internal.store.DataStoreResultSet;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.monitor.external.pal.PALStatistic;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ResultPageIterator;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This class turns a ResultSet into an Iterator of ClipboardPages, or of StringMaps for
 * lightweight lists.
 */
public class ResultPageIteratorImpl extends DataStoreResultPageIterator
{
  private static final String VERSION = ModuleVersion.register("$Id: ResultPageIteratorImpl.java 204240 2016-07-20 05:14:20Z jdoe $");
  private static final LogHelper oLog = new LogHelper( ResultPageIteratorImpl.class );

  /** The result set that the pages are read from. */
  protected final DataStoreResultSet mResultSet;

  /** The next page to send back to the client--lets us know whether hasNext should really return true. */
  protected Object mNextPageToReturn = null;

  /** The index at which the stream column is found. -1 means that there is no stream column. */
  private int mStreamColumnIdx = -1;

  /** The type of the stream column. */
  private int mStreamColumnType;

  /** Whether to read both the stream and the columns. Otherwise, only use the stream. */
  private boolean mReadBothStreamAndColumns;

  /** The index at which the pxObjClass column is found. -1 means that there is no such column. */
  private int mClassColumnIdx = -1;
  
  /** The index at which the pzTenantId column is found. -1 means that there is no such column. */
  private int mTenantColumnIdx = -1;

  /** The names of the columns. */
  private String [] mColumnNames;

  /** An optional, additional condition that may be provided for filtering. */
  private InstanceCondition mCondition;

  /** For converting result into a Date. */
  private DateFormat mDateFormat;

  /** Optional skeleton clipboard page that only includes the properties we're interested in. */
  private StringMap mSkeletonPage = null;
  
  /** Page transformer, for performing a final conversion of a page before it's returned to a
   * client.
   */
  private PageTransformer mPageTransformer;
  
  /** The current database that this iterator is being applied against. */
  private EngineDatabase mDB;
  
  /** Whether to use lightweight pages (not part of the conglomerate). 
   * If this flag is true, the pages returned by this iterator are not intended to be used
   * in the conglomerate (e.g., they probably contain property exposed property values that
   * are equal to chunks).
  */
  private boolean mUseLightweightPages;
  
  /** Indicates whether we should reuse the clipboard page every time. This saves memory
   * and is presumably faster.
   */
  private boolean mReuseClipboardPage = false;
  
  /** Private page for reading instances into (if we're going to reuse the clipboard pages). */
  private ClipboardPageAPI mExistingPage = null;

  /** Indicates whether result pages should be forced to hold V6 data. */
  private boolean mForceV6ResultsPage;

  /** The number of rows that have been read (or considered) so far. */
  private final PALCount mCounter;

  /** The class of instances in the list (might be null). */
  private final ClassDefinition mClassDef;

  /** Whether to track changes in the clipboard page that's returned, and retain property orderings.  */
  private final boolean mTrackChanges;
  
  private final ClassDefinition mResultClass;

  /**
   * Create a new iterator over the results of a list.
   * @param aListSpec is the list specification corresponding to the results
   * @param aForceV6ResultsPage indicates whether we should return a clipboard page based on the current
   *   (or V6) algorithm, even if it's really obsolete.
   * @param aResultSet the result set containing the data to turn into pages.
   * @param aCondition an optional, additional condition that may be provided for filtering. or null
   * if no additional condition is to be tested.
   * @param aPageTransformer a transformer for performing an arbitrary transformation on a page. if
   *   this is non-null, then it will be applied just before the page is returned to a client. an example
   *   of its use might be to attach pzInsKey.
   * @exception SQLException if there's an issue with reading the results. 
   */
  public ResultPageIteratorImpl (
    InternalListSpecification aListSpec,
    boolean aForceV6ResultsPage,
    DatabaseResultSet aResultSet,
    InstanceCondition aCondition,
    PageTransformer aPageTransformer,
    DateFormat aDateFormat,
    Database aDB)
    throws SQLException, DatabaseException
  {
    // Delegates with aSkipBlob false, so a pzPVStream column found in the result set is always
    // read as a stream.
    this(aListSpec, aForceV6ResultsPage, aResultSet, aCondition, aPageTransformer, aDateFormat, aDB, false);
  }

  /**
   * Create a new iterator over the results, optionally ignoring the stream column. 
   * @param aListSpec is the list specification corresponding to the results
   * @param aForceV6ResultsPage indicates whether we should return a clipboard page based on the current
   *   (or V6) algorithm, even if it's really obsolete.
   * @param aResultSet the result set containing the data to turn into pages.
   * @param aCondition an optional, additional condition that may be provided for filtering. or null
   * if no additional condition is to be tested.
   * @param aPageTransformer a transformer for performing an arbitrary transformation on a page. if
   *   this is non-null, then it will be applied just before the page is returned to a client. an example
   *   of its use might be to attach pzInsKey.
   * @param aSkipBlob if true, the pzPVStream column is not read as a stream.
   * @exception SQLException if there's an issue with reading the results. 
   */
  public ResultPageIteratorImpl (
    InternalListSpecification aListSpec,
    boolean aForceV6ResultsPage,
    DataStoreResultSet aResultSet,
    InstanceCondition aCondition,
    PageTransformer aPageTransformer,
    DateFormat aDateFormat,
    Database aDB,
    boolean aSkipBlob)
    throws SQLException, DatabaseException
  {
    mClassDef = aListSpec.getInstanceClass();
    mUseLightweightPages = aListSpec.useLightweightList();
    mDB = (EngineDatabase) aDB;
    mResultSet = aResultSet;
    mCondition = aCondition;
    mDateFormat = aDateFormat;
    mTrackChanges = aListSpec.trackChanges();
    mResultClass = aListSpec.getResultClass();
    mForceV6ResultsPage = aForceV6ResultsPage;

    // And pre-compute the skeleton page for the list. This will contain only the exposed properties that
    // we're interested in.
    Iterator desiredPropertyIter = aListSpec.getOutputProperties();
    mSkeletonPage = desiredPropertyIter == null ? null : createSkeletonPage(desiredPropertyIter);
    
    mPageTransformer = aPageTransformer;
    
    // Get the column information and get the first result to fill up the buffer.
    if (mResultSet.next())
    {
      // The metadata is read only after the first next() succeeds; an empty result leaves
      // mColumnNames null and hasNext() false from the start.
      ResultSetMetaData resultMetaData = ((DatabaseResultSet)mResultSet).getMetaData();
     // Get column labels and names
      mReadBothStreamAndColumns = aListSpec.readStreamAndColumns();
      
      // JDBC columns are 1-based while this array is 0-based, so every metadata call below uses
      // colIdx+1.
      mColumnNames = new String[ resultMetaData.getColumnCount() ];
      for ( int colIdx = 0; colIdx < mColumnNames.length; colIdx++ )
      {
        String columnLabel = resultMetaData.getColumnLabel( colIdx+1 );
        // The column label is preferred, so an SQL alias wins over the underlying name; the name
        // is used only when the label is blank.
        String columnName =  StringUtils.isBlank(columnLabel) ? resultMetaData.getColumnName( colIdx+1 ) : columnLabel;

        // With aSkipBlob true, pzPVStream is treated as an ordinary exposed column and the
        // iterator falls back to column-only reading.
        if ( columnName.equalsIgnoreCase( "pzPVStream" ) && (!aSkipBlob))
        {
          // Unlike the class and tenant indexes, the stream index is kept 1-based because it is
          // passed straight back to the result set reader.
          mStreamColumnIdx = colIdx+1;
          mStreamColumnType = resultMetaData.getColumnType( colIdx+1 );
        }
        else if ( columnName.equalsIgnoreCase("pxObjClass") )
        {
          // The class and tenant indexes stay 0-based because they index mColumnNames rather than
          // the result set.
          mClassColumnIdx = colIdx;
        }
        else if ( columnName.equalsIgnoreCase("pzTenantId") )
        {
          mTenantColumnIdx = colIdx;
        }
        mColumnNames[colIdx] = columnName;

        // Only check for valid property names for non-lightweight pages.
        if (!mUseLightweightPages)
        {
          // The return value is ignored; only the call's own side effects on an invalid name can
          // matter here.
          BasicReferenceImpl.isValidIdentifier(columnName);
        }
      }

      if (mUseLightweightPages)
      {
        // The first page is built eagerly so hasNext() can answer without touching the result set.
        // Filtering may consume further rows, and null here means no row matched.
        mNextPageToReturn = getLightweightPage();
      }
      else
      {
        mNextPageToReturn = getClipboardPage(aForceV6ResultsPage);
      }

      // Initialize PAL counters, for tracking number of rows read, filtered.
      PALCount lLCounter;
      // The counter slot follows the list shape: 0 for stream only, 1 for stream plus a skeleton,
      // 2 for columns only.
      if (mStreamColumnIdx >= 0)
      {
        if (mSkeletonPage == null)
        {
          // Stream only shortcut list
          mCounter = aListSpec.getResultCounter(0);
          lLCounter = aListSpec.getListCounter(0);
        }
        else
        {
          // Stream/column shortcut list
          mCounter = aListSpec.getResultCounter(1);
          lLCounter = aListSpec.getListCounter(1);
        }
      }
      else
      {
        // Column-only list
        mCounter = aListSpec.getResultCounter(2);
        lLCounter = aListSpec.getListCounter(2);
      }
      
      // Either counter may be null, so each is checked before use. Only mCounter is kept; the list
      // counter counts just this first row.
      if(mCounter != null)
      {
        // Count the first row
        mCounter.increment();
      }

      if(lLCounter != null)
      {
        // Count the first row
        lLCounter.increment();
      }
    }
    else
    {
      // No values at all in the list
      mCounter = null;
    }
  }
    
  /**
   * Returns true iff there remains at least one page of results.
   * <b>This may be called many times before a page is obtained.</b>
   */
  public boolean hasNext ()
  {
    // This only reads the buffered page and has no side effects, so calling it repeatedly is
    // harmless.
    return mNextPageToReturn != null;
  }
    
  /**
   * Returns and removes the next page (ClipboardPageAPI or StringMap) in the result set,
   * or throws NoSuchElementException if there are none left.
   *
   * @exception DatabaseException if there's a problem reading the instance(s) from the result set.
   * @exception NoSuchElementException the client believes that there are more ClipboardPageAPI's or StringMaps,
   *   but there aren't actually any more
   */
  public Object next ()
    throws DatabaseException
  {
    try
    {
      Object ret = mNextPageToReturn;
  
      if (ret == null)
        throw new NoSuchElementException( "we have already gone through all the results" );
      
      // The result set is advanced before the buffered page is returned, keeping one page of
      // look-ahead. As a result, a read failure on the following row surfaces while returning the
      // current page.
      if (mResultSet.next())
      {
        if(mCounter != null)
        {
          // Move to a new row
          mCounter.increment();
        }
        
        if (mUseLightweightPages)
        {
          mNextPageToReturn = getLightweightPage();
        }
        else
        {
          mNextPageToReturn = getClipboardPage(mForceV6ResultsPage);
        }
      }
      else
      {
        // Once the result set is exhausted, the buffer stays null and any later next() throws
        // NoSuchElementException.
        mNextPageToReturn = null;
      }
      
      return ret;
    }
    catch (SQLException ex)
    {
      oLog.error( "Encountered a problem when getting a result from the database", ex );

      // The database name is resolved only when the class is known, so a failure on an unknown
      // class reports a null database name.
      String className = mClassDef == null ? null : mClassDef.getName();
      String dbName =  className == null ? null :
        DataProviderBridge.get().getClassMap().getTableName( className, mDB).getDBName();

      throw ExceptionInformation.createExceptionDueToDBFailure(
        ex, 30, "Problem creating result pages", dbName, null, null );
    }
  }

  private StringMap getLightweightPage()
    throws SQLException, DatabaseException
  {
    // The loop keeps advancing past rows that fail mCondition. It returns the first matching page,
    // or null when the rows run out.
    while (true)
    {
      StringMap instancePage;
      // Lightweight pages are plain StringMaps. Without a stream column they are built from
      // exposed columns; otherwise they are unpacked from the stream as external representations.
      if (mStreamColumnIdx == -1)
      {
        instancePage = new HashStringMap();
        

        PageDatabaseMapperImpl.getInstance().populatePageFromExposedColumns(
          instancePage,
          (DatabaseResultSet)mResultSet, 
          mColumnNames, 
          mClassColumnIdx, 
          mResultClass,
          false,
          true, 
          mDateFormat, 
          mDB);
      }
      else
      {
        instancePage = 
          PageDatabaseMapperImpl.getInstance().populatePageOrStringMapFromStreamColumn(
            mResultSet, 
            mStreamColumnIdx, 
            mStreamColumnType,
               
            // The value to return are ultimately external reps
            true,
            
            // We're only doing this for lightweight pages, so we don't force committed on.
            false,
            
            // Don't use v6 values here.
            false,
            mClassDef == null ? null : mClassDef.getName());
      }
      
      // Test to see if instance meets condition.
      if (mCondition == null || mCondition.instanceMeetsCondition(instancePage))
      {
        // Matches criteria, so:
        // (1) run the page through the transformer, if one was defined, and
        if (mPageTransformer != null)
        {
          // The transformer runs before trimming, so values it adds, such as pzInsKey, survive
          // only if the skeleton lists them.
          mPageTransformer.transform(instancePage);
        }
        
        // (2) trim the page down to only the skeleton page's entries, and
        if (mSkeletonPage != null)
        {
          // Trimming builds a new map instead of editing the page in place. Skeleton keys missing
          // from the row are left out rather than added as empty strings.
          StringMap newInstancePage = new HashStringMap( mSkeletonPage.size() );
          for (Iterator iterator = mSkeletonPage.keySet().iterator(); iterator.hasNext(); )
          {
            String propName = (String) iterator.next();
            String propValue = instancePage.getString(propName);
            if (propValue != null)
            {
              newInstancePage.putString(propName, propValue);
            }
          }
          instancePage = newInstancePage;
        }
        
        // Return the trimmed page.
        return instancePage;
      }
      
      // If we've gone through everything, just return now.
      if (!mResultSet.next())
      {
        // The row is advanced only after a rejected page. A matching page leaves the cursor on its
        // own row, and next() does the advance.
        return null;
      }
      
      // Otherwise, get the next instance.
      if (mCounter != null)
      {
        // Rejected rows are still counted, so the counter records rows considered, not pages
        // returned.
        mCounter.increment();
      }
    }
  }
  
  /**
   * Transforms a page into another page (for example, adding properties).
   *
   */
  public interface PageTransformer
  {
    void transform(StringMap aPage)
      throws DatabaseException;
  }
  
  /**
   * Creates a StringMap holding the first property of each requested property,
   * plus the standard instance properties, all with empty values.
   *
   * @return The created page
   */
  private StringMap createSkeletonPage (Iterator aPropertyList)
  {
    StringMap skeletonPage = new HashStringMap();
    while (aPropertyList.hasNext())
    {
      String property = (String) aPropertyList.next();
      try
      {
        // Only the first segment of each reference is kept, so a nested reference keeps its whole
        // top-level property during trimming. An invalid reference is logged and skipped rather
        // than failing the list.
        skeletonPage.putString(PropertyReferenceImpl.getFirstProperty(property), "");
      }
      catch (InvalidReferenceException ex)
      {
        oLog.warn("One of the properties in a list specification is invalid and will be ignored: \"" + property + "\".");
      }
    }
    
    // Ensure that the basic standard properties are included.
    if (!skeletonPage.containsKey("pxObjClass"))
    {
      skeletonPage.putString("pxObjClass", "");
    }
    if (!skeletonPage.containsKey("pzInsKey"))
    {
      skeletonPage.putString("pzInsKey", "");
    }
    if (!skeletonPage.containsKey("pxInsName"))
    {
      skeletonPage.putString("pxInsName", "");
    }
    if (!skeletonPage.containsKey("pxInsHandle"))
    {
      skeletonPage.putString("pxInsHandle", "");
    }

    return skeletonPage;
  }
  
  /**
   * Creates the results iterator for a list.
   * @param aListSpec the original list that was issued
   * @param aResultSet the set of results of the query
   * @param aListInfo the list information generated for the list
   * @param aDB the database against which the query was issued
   * @return an iterator over the list's results
   * @exception DatabaseException if there's trouble reading from the database 
   *   or if the page is badly formatted 
   */
  public static ResultPageIterator createResultPageIteratorForResults (
    final InternalListSpecification aListSpec, 
    DatabaseResultSet aResultSet,
    ListInformation aListInfo, 
    boolean aForceV6ResultsPage,
    final EngineDatabase aDB)
    throws DatabaseException
  {
    ResultPageIterator resultIter = null;
    try
    {
      // Create the post-query filter, if any.
      PageTransformer pageTransformer = null;
      InstanceCondition instanceCondition = null;
      if (aListSpec instanceof ConditionListSpecification)
      {
        // Both the transformer and the condition are created only for ConditionListSpecification;
        // any other list runs unfiltered and untransformed.
        pageTransformer = new PageTransformer()
        {
          public void transform(StringMap aPage)
            throws DatabaseException
          {
            // The class SQL is looked up again for every page, not once per iterator.
            ClassSQL sql = 
              DataProviderBridge.get().getClassMap().getSQL( aListSpec.getInstanceClass().getName(), aDB.getThread());
            if (sql.isExternal())
            {
              // Compute the instance key for external classes.
              aPage.putString("pzInsKey", InstanceName.getInstance().getHandle(
                aPage, (EngineClassDefinition.I) aListSpec.getInstanceClass(), aDB));
            }
            
            // Only return pxInsHandle when output properties were requested.
            if (aListSpec.getOutputProperties() == null)
            {
              // When no output properties were requested there is no skeleton, so pxInsHandle is
              // dropped explicitly. Otherwise it mirrors pzInsKey, which must already be set.
              aPage.remove("pxInsHandle");
            }
            else
            {
              aPage.putString("pxInsHandle", aPage.getString("pzInsKey"));
            }
          }
        };
        
        instanceCondition = new InstanceCondition()
        {
          public boolean instanceMeetsCondition(StringMap aInstancePage)
            throws DatabaseException
          {
            // Post-query conditions are fetched each time a page is tested.
            return doesInstanceMeetAllConditionsInList(aInstancePage, aListSpec.getPostQueryConditionList( aListInfo ));
          }
        };
      }
      
      // Once we have the conditions, we can just use an iterator as normal.
      resultIter = new ResultPageIteratorImpl(aListSpec, aForceV6ResultsPage, aResultSet, instanceCondition, pageTransformer, aDB.getDateFormat(), aDB);
    }
    catch (SQLException ex)
    {
      throw ExceptionInformation.createExceptionDueToDBFailure( 
        ex, 
        30, 
        "Problem performing a list", 
        aListSpec.getDBName(), 
        null, 
        null );
    }
    
    return resultIter;
  }

  /**
   * Creates the results iterator for an RDB list.
   * @param aListSpec the original list that was issued
   * @param aResultSet the set of results of the query
   * @param aListInfo the list information generated for the list
   * @param aDB the database against which the query was issued
   * @return an iterator over the list's results
   * @exception DatabaseException if there's trouble reading from the database 
   *   or if the page is badly formatted 
   */
  static ResultPageIterator createResultPageIteratorForResults (
    final RDBListSpecificationImpl aListSpec, 
    DatabaseResultSet aResultSet,
    ListInformationAPI aListInfo, 
    boolean aForceV6ResultsPage,
    final EngineDatabase aDB)
    throws DatabaseException
  {
    ResultPageIterator resultIter = null;
    try
    {
      // Unlike the ConditionListSpecification path, the class SQL is resolved once here and
      // captured by the transformer.
      ClassSQL sql = DataProviderBridge.get().getClassMap().getSQL( aListSpec.getInstanceClass().getName(), aDB.getThread());

      // Create the post-query filter, if any.
      PageTransformer pageTransformer =  new PageTransformer()
      {
        public void transform(StringMap aPage)
          throws DatabaseException
        {
          if (sql.isExternal())
          {
            // Compute the instance key for external classes.
            aPage.putString("pzInsKey", InstanceName.getInstance().getHandle(
              aPage, (EngineClassDefinition.I) aListSpec.getInstanceClass(), aDB));
          }
            
          // Only return pxInsHandle when output properties were requested.
          if (aListSpec.getOutputProperties() == null)
          {
            aPage.remove("pxInsHandle");
          }
          else
          {
            aPage.putString("pxInsHandle", aPage.getString("pzInsKey"));
          }
        }
      };
        
      // This condition accepts every page, so RDB lists are transformed but never filtered.
      InstanceCondition instanceCondition = new InstanceCondition()
      {
        public boolean instanceMeetsCondition(StringMap aInstancePage)
          throws DatabaseException
        {
          return true;
        }
      };
      
      // Once we have the conditions, we can just use an iterator as normal.
      resultIter = new ResultPageIteratorImpl(aListSpec, aForceV6ResultsPage, aResultSet, instanceCondition, pageTransformer, aDB.getDateFormat(), aDB);
    }
    catch (SQLException ex)
    {
      throw ExceptionInformation.createExceptionDueToDBFailure( 
        ex, 
        30, 
        "Problem performing a list", 
        aListSpec.getDBName(), 
        null, 
        null );
    }
    
    return resultIter;
  }
  
  /**
   * Checks to see if an instance page meets all conditions in a list.
   * @param aInstancePage the page containing the properties of the instance
   * @param aConditionList collection of conditions to test. These conditions can only be applied to
   * string values.
   * @return true if the page meets all conditions, false otherwise
   */
  static boolean doesInstanceMeetAllConditionsInList(StringMap aInstancePage, Collection aConditionList )
  {
    // An empty collection means every page matches. Each element must be a ListConditionImpl, or
    // the cast fails.
    for (Iterator conditionIter = aConditionList.iterator(); conditionIter.hasNext(); )
    {
      ListConditionImpl condition = (ListConditionImpl) conditionIter.next();
      
      if (!instanceMeetsCondition(aInstancePage, condition))
      {
        return false;
      }
    }
    
    return true;
  }
  
  /**
   * Determines whether an instance page meets a condition (property, operator, value). This will
   * not be very reasonable if it's called with a condition that requires property traversal.
   * @param aInstancePage the page containing the properties of the instance. this should not be null.
   * @param aCondition the condition to evaluate.
   * @return true iff the instance page meets the condition specified.
   */
  private static boolean instanceMeetsCondition( StringMap aInstancePage, ListConditionImpl aCondition )
    throws WrongModeException
  {
    ListCondition.Operator operator = aCondition.getOperator();
    String propertyName = aCondition.getProperty();
    Object valProperty = aCondition.getVal();
    String propertyValue = null;

    // On a ClipboardPage the property is only read if it is already present, so a missing property
    // is treated as null rather than being created.
    if (aInstancePage instanceof ClipboardPage)
    {
      // Only read the property if it is already present on the page.
      propertyValue = ((ClipboardPage) aInstancePage).getStringIfPresent(propertyName);
    }
    else
    {
      propertyValue = aInstancePage.getString(propertyName);
    }
      
    // Determine what the operator is, and do the appropriate comparison.
    if (operator == ListCondition.Operator.EQUALS)
    {
      // Null means the property is absent. Every operator except the OR_NULL and EMPTY variants
      // rejects it.
      if (propertyValue == null) return false;
      
      return ((String) valProperty).equals(propertyValue);
    }
    else if (operator == ListCondition.Operator.GREATER_THAN)
    {
      if (propertyValue == null) return false;

      // The comparison is written with the condition value first, so the operators read reversed.
      // For example, GREATER_THAN with value "b" matches "c" because "b".compareTo("c") is less
      // than 0. Comparison is by String ordering, not numeric ordering, so "10" sorts before "9".
      return ((String) valProperty).compareTo(propertyValue) < 0;
    }
    else if (operator == ListCondition.Operator.GREATER_THAN_OR_EQUAL_TO)
    {
      if (propertyValue == null) return false;

      return ((String) valProperty).compareTo(propertyValue) <= 0;
    }    
    else if (operator == ListCondition.Operator.LESS_THAN)
    {
      if (propertyValue == null) return false;

      return ((String) valProperty).compareTo(propertyValue) > 0;
    }
    else if (operator == ListCondition.Operator.LESS_THAN_OR_EQUAL_TO)
    {
      if (propertyValue == null) return false;

      return ((String) valProperty).compareTo(propertyValue) >= 0;
    }    
    else if (operator == ListCondition.Operator.LESS_THAN_OR_EQUAL_TO_OR_STARTS_WITH)
    {
      if (propertyValue == null) return false;

      // A value with the condition value as a prefix matches even when it sorts after it. For
      // example, with value "ab", "abz" matches.
      if (propertyValue.startsWith((String) valProperty))
      {
        return true;
      }
      
      return ((String) valProperty).compareTo(propertyValue) >= 0;
    }
    else if (operator == ListCondition.Operator.LESS_THAN_OR_EQUAL_TO_OR_NULL)
    {
      // An absent property passes this operator.
      if (propertyValue == null) return true;

      return ((String) valProperty).compareTo(propertyValue) >= 0;
    }
    else if (operator == ListCondition.Operator.LIKE)
    {
      if (propertyValue == null) return false;
      // LIKE and NOT_LIKE cannot be evaluated on page values here, so any present value is
      // rejected with a warning.
      oLog.warn("The list \"like\" comparison operator may only be used on exposed properties--assuming that this test fails.");
      return false;
    }
    else if (operator == ListCondition.Operator.NOT_LIKE)
    {
      if (propertyValue == null) return false;
      oLog.warn("The list \"not like\" comparison operator may only be used on exposed properties--assuming that this test fails.");
      return false;
    }
    else if (operator == ListCondition.Operator.IN)
    {
      if (propertyValue == null) return false;

      // For IN, the condition value must be a Collection of Strings. Matching is exact and
      // case-sensitive.
      Iterator valIter = ((Collection) valProperty).iterator();
      while (valIter.hasNext())
      {
        String possibleVal = (String) valIter.next();
        if (possibleVal.equals(propertyValue))
        {
          return true;
        }
      }
      
      return false;
    }
    else if (operator == ListCondition.Operator.EMPTY )
    {     
      // A missing value counts as empty.
      if (propertyValue == null) return true;
      return propertyValue.length() == 0;
    }
    else
    {
      // Any operator not handled above rejects the page.
      return false;
    }
  }

  /**
   * Returns the next clipboard page from the current result set that meets the
   * condition, or null if there are no more rows. The page is read from the stream
   * column if there is one (plus the exposed columns if requested), otherwise from
   * the exposed columns.
   *
   * @exception DatabaseException problems reading from the database
   */
  private ClipboardPage getClipboardPage (boolean aForceV6ResultsPage) 
    throws SQLException, DatabaseException
  {
    while (true)
    {
      ClipboardPageAPI instancePage;
      if (mStreamColumnIdx == -1)
      {
        // mReuseClipboardPage starts false and nothing shown sets it, so this path acquires a new
        // page for every row.
        if (mExistingPage != null && mReuseClipboardPage)
        {
          instancePage = mExistingPage;
        }
        else
        {
          instancePage = 
            (ClipboardPageAPI) ClipboardPageFactoryImpl.acquire(mDB.getThread(), false);
          if (mReuseClipboardPage)
          {
            mExistingPage = instancePage;
          }
        }
        PageDatabaseMapperImpl.getInstance().populatePageFromExposedColumns(
          instancePage, (DatabaseResultSet) mResultSet, mColumnNames, mClassColumnIdx, mResultClass, mTrackChanges, 
          true, mDateFormat, mDB);
      }
      else if (mReadBothStreamAndColumns)
      {
        // The stream is read as internal representations. The extra trailing argument selects an
        // overload that differs from the stream-only branch below.
        instancePage = (ClipboardPageAPI) (ClipboardPage) 
          PageDatabaseMapperImpl.getInstance().populatePageOrStringMapFromStreamColumn(
            mResultSet, 
            mStreamColumnIdx, 
            mStreamColumnType, 
               
            // The values in the stream are ultimately internal reps.
            false, 
            false, 
            aForceV6ResultsPage,
            mClassDef == null ? null : mClassDef.getName(),
            true);

        // Might need to populate the "H" columns from the database
        PageDatabaseMapperImpl.getInstance().populatePageFromExposedColumns(
          instancePage, (DatabaseResultSet) mResultSet, mColumnNames, mClassColumnIdx, mResultClass, mTrackChanges, true, 
          mDateFormat, mDB);
      }
      else
      {
        instancePage =  (ClipboardPageAPI) (ClipboardPage) 
          PageDatabaseMapperImpl.getInstance().populatePageOrStringMapFromStreamColumn(
            mResultSet, 
            mStreamColumnIdx, 
            mStreamColumnType, 
            false,
            false, 
            aForceV6ResultsPage,
            mClassDef == null ? null : mClassDef.getName());
      }
         
      //always look for tenant id.
      if (mTenantColumnIdx != -1) {
    	  // instance page is not a string map but clipboard page 
    	  String tenatnId = (String)PageDatabaseMapperImpl.getInstance().getTenantStringFromResultSet((DatabaseResultSet) mResultSet, mTenantColumnIdx,  
    			  "pzTenantId", mDateFormat, mDB);
    	  // The tenant is set on every path, stream or columns, and before the condition, so
    	  // filters see it.
    	  instancePage.setTenantId(tenatnId);
      }
      
      // Test to see if instance meets condition.
      if (mCondition == null || mCondition.instanceMeetsCondition(instancePage))
      {
        // Matches criteria, so:
        // (1) run the page through the transformer, if one was defined, and
        if (mPageTransformer != null)
        {
          mPageTransformer.transform(instancePage);
        }
        
        // (2) trim the page down to only the skeleton page's entries, and
        if (mSkeletonPage != null && mClassDef != null)
        {
          // First tap into the timer and counter for 'trimming' list filters.
          PALDuration trimTimer = null;
          // PAL trimming statistics are recorded only when the database has a thread. The timer is
          // stopped in finally even if retainAll throws.
          if (mDB.getThread() != null)
          {
            IPAL pal = (IPAL)mDB.getThread().getPAL();
            PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
            PALStatistic filterCount = mClassDef.isRule() ? psf.getRuleBrowseFilterCount() : psf.getOtherBrowseFilterCount();
            PALStatistic filterTime = mClassDef.isRule() ? psf.getRuleBrowseFilter() : psf.getOtherBrowseFilter();
            PALCount trimCounter = (PALCount)pal.getStatVal(filterCount);
            trimTimer = (PALDuration)pal.getStatVal(filterTime);
            trimCounter.increment();
            trimTimer.startTiming();
          }
          try
          {
            // Trimming happens in place, unlike the lightweight path, and the page is then flagged
            // as a shortcut, meaning partial.
            instancePage.retainAll(mSkeletonPage.keySet(), false);
           
            // Mark instance page as partial.
            instancePage.setIsShortcut(true);
          }
          finally
          {
            if(trimTimer!=null)
            {
              trimTimer.stopTiming();
            }
          }
        }
        else if (mSkeletonPage != null)
        {
          instancePage.retainAll(mSkeletonPage.keySet(), false);
          instancePage.setIsShortcut(true);
        }
        
        // Record when the page was read from the database.
        instancePage.setDBOpenTime( new Date() );
        
        // Return the trimmed page.
        return (ClipboardPage)instancePage;
      }
      
      // If we've gone through everything, just return now.
      if (!mResultSet.next())
      {
        // As in the lightweight path, the cursor is advanced only after a rejected row. Reaching
        // the end returns null, which ends iteration.
        return null;
      }
      
      // Otherwise, get the next instance.
      if (mCounter != null)
      {
        // Move to a new row
        mCounter.increment();
      }
    }
  }

  /**
	* Decides whether an instance page belongs in the results of a list.
	*
	*/
  public interface InstanceCondition
  {
    /**
     * Returns whether to include the instance page in the results of the list.
     * @param aInstancePage the page of the instance, which just came from a result set
     * @return true if the instance page should be included, false otherwise
     */
    boolean instanceMeetsCondition( StringMap aInstancePage )
      throws DatabaseException;
  }
}
