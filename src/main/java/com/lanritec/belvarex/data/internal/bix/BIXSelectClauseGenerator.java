package com.lanritec.belvarex.data.internal.bix;

import edu.emory.mathcs.backport.java.util.Arrays;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.access.ExtractCmdLineArgs;
import com.lanritec.belvarex.data.internal.access.ExtractImpl;
import com.lanritec.belvarex.data.internal.access.ExtractParameters;
import com.lanritec.belvarex.data.internal.access.IOData;
import com.lanritec.belvarex.data.internal.access.PropertyData;
import com.lanritec.belvarex.data.internal.bix.util.BIXSourceSQLUtils;
import com.lanritec.belvarex.data.internal.bix.util.ExtractCommonUtils;
import com.lanritec.belvarex.data.internal.dictionary.ColumnCategorizer;
import com.lanritec.belvarex.data.internal.store.TableInformationImpl;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.AggregateType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.SortType;
import com.lanritec.belvarex.priv.database.sqlgen.model.AggregateField;
import com.lanritec.belvarex.priv.database.sqlgen.model.ListField;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BIXSelectClauseGenerator
{
  private static final String VERSION = ModuleVersion.register("$Id: BIXSelectClauseGenerator.java 202482 2016-07-08 09:26:30Z jdoe $");

  /** The o log. */
  private static final LogHelper oLog = new LogHelper(ExtractImpl.class);

  /** The connection. */
  private DatabaseConnection connection;

  /** The database. */
  private EngineDatabase database;

  /** The tenant name. */
  private String tenantName;

  /** The thread. */
  private IPRThread thread;

  /** The is high speed download. */
  private boolean isHighSpeedDownload;

  /** The is err bool. */
  private boolean isErrBool;

  /** The is MT. */
  private boolean isMT;

  /** The is external. */
  private boolean isExternal;

  /** The source has stream. */
  private boolean sourceHasStream;

  /** The has tenant id. */
  private boolean hasTenantId;

  /** The has commit date time. */
  private boolean hasCommitDateTime;

  /** The col decorator. */
  private ColumnCategorizer.ColumnDecorator colDecorator;

  /** The args. */
  private ExtractCmdLineArgs args;

  /** The Constant COALESCE_PREFIX. */
  private static final String COALESCE_PREFIX = "COALESCE(";

  /** The last extract time. */
  private Timestamp lastExtractTime;

  /** The m id. */
  private String mId;

  /** The err page. */
  private ClipboardPage errPage;

  /**
   * Instantiates a new BIX select clause generator with the source connection
   * @param conn
   * @param db
   * @param tenantName
   * @param thread
   * @param isErrBool
   * @param isHighSpeedDownload
   *
   */
  public BIXSelectClauseGenerator(DatabaseConnection conn, EngineDatabase db, String tenantName, IPRThread thread, boolean isErrBool, boolean isHighSpeedDownload)
  {
    this.connection = conn;
    this.database = db;
    this.tenantName = tenantName;
    this.thread = thread;
    this.isHighSpeedDownload = isHighSpeedDownload;
    this.isErrBool = isErrBool;
  }

  /**
   * Initialize.
   *
   * @param tableInfo the table info
   * @param isMT the is MT
   * @param args the args
   * @param mId the m id
   * @param lastExtractTime the last extract time
   * @param errorPage the error page
   */
  public void initialize(TableInformationImpl tableInfo, boolean isMT, ExtractCmdLineArgs args, String mId, Timestamp lastExtractTime, ClipboardPage errorPage)
  {
    this.sourceHasStream = tableInfo.hasStream();
    this.hasTenantId = tableInfo.hasTenantId();
    this.hasCommitDateTime = tableInfo.hasCommitDateTime();
    this.isExternal = tableInfo.isExternal();
    
    this.isMT = isMT;

    colDecorator = new ColumnCategorizer.ColumnDecorator(tableInfo);
    this.args = args;
    this.mId = mId;
    this.lastExtractTime = lastExtractTime;
    this.errPage = errorPage;
  }
  
  /**
   * Gets the source connection.
   *
   * @return the source connection
   */
  public DatabaseConnection getSourceConnection()
  {
    return connection;
  }

  /**
   * Gets the database.
   *
   * @return the database
   */
  public EngineDatabase getDatabase()
  {
    return database;
  }

  /**
   * Gets the tenant name.
   *
   * @return the tenant name
   */
  public String getTenantName()
  {
    return tenantName;
  }

  /**
   * Gets the thread.
   *
   * @return the thread
   */
  public IPRThread getThread()
  {
    return thread;
  }

  /**
   * Checks if is high speed download.
   *
   * @return true, if is high speed download
   */
  public boolean isHighSpeedDownload()
  {
    return isHighSpeedDownload;
  }

  /**
   * Checks if is err bool.
   *
   * @return true, if is err bool
   */
  public boolean isErrBool()
  {
    return isErrBool;
  }
  /**
   * Returns the LastExtractTime.
   * @param aParam 
   * @return The LastExtractTime.
   */
  public Timestamp getLastUpdateTime(ExtractParameters aParam)
  {
    Timestamp lastUpdate = null;
    DatabaseResultSetAPI dbResultSet = null;
    DatabasePreparedStatement stmt = null;

    // The lookup key is the class name and purpose, each upper-cased and joined by "!", for
    // example "MYCLASS!DAILY".
    String insKey = StringUtils.concat(0,
    StringUtils.toUpperCase(null,aParam.getClassName()), "!",
    StringUtils.toUpperCase(null,aParam.getPurpose()));
    String schemaName = ExtractCommonUtils.getSchemaNameForClass("PEGA-EXTRACT-TIME");
    
    String schemaOrEmpty = schemaName == null ? "" : schemaName;
    List<String> colNames = null;    
    
    // get the instance names/primary keys
    if (isMT)
    {
      colNames = Arrays.asList(new String[]{"pyInsName", "pzTenantId"});
    }
    else
    {
      colNames = Arrays.asList(new String[]{"pyInsName"});
    }

    DatabaseConnection extractTimeConnection = null;
    try
    {
      // The extract-time table can live in its own data source, so it gets its own connection
      // rather than the source connection. The connection is returned in the finally block.
      extractTimeConnection = DataSourceHelper.getConnection("Pega-Extract-Time", database);
      String sqlQuery = ExtractCommonUtils.getSelectQuery(
              "PR_EXTRACT_TIME", 
              schemaOrEmpty, 
              Arrays.asList(new String[]{"pyLastUpdateDate"}),
              colNames, 
              extractTimeConnection.getDBName()
              );

      stmt = extractTimeConnection.prepareStatement(sqlQuery, null, "SELECT", null); 
      stmt.setString(1, insKey);
      if (isMT)
      {
        stmt.setString(2, tenantName);
      }
      
      IPAL pal = null;
      PALStatisticFinder psf = null;
      PALDuration timer = null;
      
      // The query is counted and timed as "other I/O" only when the thread has a PAL. The timer is
      // stopped in a finally block so a failing execute still ends the timing.
      psf = PREngineProvider.getMon().getPALStatFinder();
      
      if (thread != null)
        pal = (IPAL) thread.getPAL();
      if (pal != null) 
      {
          ((PALCount) pal.getStatVal(psf.getOtherIOCount())).increment();
          timer = (PALDuration) pal.getStatVal(psf.getOtherIOElapsed());
          timer.startRecursiveTiming();
      }
      
      try
      {
        stmt.execute();
      }
      finally 
      {
        if (timer != null) 
        {
          timer.stopTiming();
        }
      }
      
      dbResultSet = stmt.getResultSet();
      
      if (dbResultSet != null && dbResultSet.next())
      {
        lastUpdate = dbResultSet.getTimestamp(1);
        oLog.infoForced("Value of pyLastUpdateDate in pr_Extract_Time at the beginning of BIX run: " + lastUpdate);
      }
      
    }
    catch (SQLException | DatabaseException ex)
    {
      oLog.error("Could not get last update time.", ex);
    }
    finally
    {
      // Closing is done in its own try so that a close failure never skips returning the
      // connection below.
      try
      {
        if (dbResultSet != null)
        {
          dbResultSet.close();
        }
        
        if (stmt != null)
        {
          stmt.close();
        }
      }
      catch (SQLException e)
      {
        oLog.error("Error while closing the ResultSet when getting Last Update Time."+e.getMessage(), e);
      }
      
      try
      {
        DataSourceHelper.returnConnection(extractTimeConnection);
      }
      catch (DatabaseException e)
      {
        oLog.error("Error while returning the connection to data source"+e.getMessage(), e);
      }
    }
    // Stays null when the query fails or no row matches, so callers must treat null as "no earlier
    // extract recorded".
    return lastUpdate;
  }

  /**
   * Populate report content with the select fields the extraction should use.
   *
   * @param content the content
   * @param isCount the is count
   * @param aParam the a param
   * @param keysForExternal the keys for external
   */
  public void populateContentWithSelectFields(ReportContent content, boolean isCount, ExtractParameters aParam, List keysForExternal)
  {
    // Both field lists are cleared first, so the same content can be reused between count and data
    // passes without stale fields.
    content.getListFields().clear();
    content.getAggregateFields().clear();

    if (isCount)
    {
      // External classes have no pzInsKey, so the count uses COUNT(*).
      if (isExternal)
      {
        content.getAggregateFields().add(new AggregateField("*", "count", AggregateType.COUNT));
      }
      else
      {
        // With debug logging on, every pzInsKey is listed instead of counted, which returns one
        // row per instance.
        if (oLog.isDebugEnabled())
        {
          content.getListFields().add(new ListField(".pzInsKey", "pzInsKey"));
        }
        else
        {
          content.getAggregateFields().add(new AggregateField(".pzInsKey", "count", AggregateType.COUNT));
        }

      }
    }
    else
    {
      // A table with a stream column selects only the raw pzPVStream. Individual columns are
      // mapped only for blobless tables.
      if (sourceHasStream)
      {
        content.getListFields().add(new ListField("pzPVStream", "pzPVStream"));
      }
      else
      {
      populateContentWithSelectFieldsForBlobless(content,aParam,keysForExternal);
      }
    }

    // Tenant and commit columns are added only to data queries, never to count queries.
    if(!isCount)
    {
      if (isMT && hasTenantId)
        content.getListFields().add(new ListField("pzTenantId", "pzTenantId"));
      
      if (hasCommitDateTime)
        content.getListFields().add(new ListField(".pxCommitDateTime", "pxCommitDateTime"));
    }
  }

  /**
   * Populate report content for blobless with the select fields the extraction should use.
   *
   * @param content the content
   * @param aParam the a param
   * @param keysForExternal the keys for external
   */
  private void populateContentWithSelectFieldsForBlobless(ReportContent content,ExtractParameters aParam, List keysForExternal)
  {
    List<String> properties = new ArrayList<String>();
    String actualColumnName = null;
    
    // The property sources are exclusive. The all-properties path adds its fields directly and
    // leaves the list empty, so the loop below does nothing for it.
    if(aParam.getAllProperties())
    {
      populateSelectFileldsForAllProperties(content, aParam.getClassName());
    }
    else if (aParam.getOutputFormat() == 1)
    {
      properties = getOutputPropertyNames(aParam.getExtractProperties());
    } 
    else 
    {
      // Each iteration overwrites the list, so only the last extract node's properties are used.
      for (Iterator headerNodeIter = aParam.getExtractNodes().entrySet().iterator(); headerNodeIter.hasNext(); )
      {
        Map.Entry mapEntry = (Map.Entry) headerNodeIter.next();
        IOData curNode = (IOData) mapEntry.getValue();
        properties = getOutputPropertyNames(curNode.mProperties, isHighSpeedDownload);
      }
    }
    for (String propName : properties)
    {
      if (isHighSpeedDownload)
      {
        boolean isKeyProperty = false;
        if (!isExternal)
        {
          isKeyProperty = "pzInsKey".equals(propName);
        }
        else
        {
          isKeyProperty = keysForExternal.contains(propName);
        }
        
        // Extract identifier and date time are not real columns. They keep the previous
        // iteration's column name, which populateFieldForHighSpeedDownload replaces with a literal
        // or expression.
        if (!"pxExtractIdentifier".equals(propName) && !"pxExtractDateTime".equals(propName))
        {
          // The column is qualified with the "PC0" alias, for example "PC0".<column>.
          actualColumnName = StringUtils.quote("PC0") + "." + getActualColumnName(propName, aParam.getClassName());
        }
        
        populateFieldForHighSpeedDownload(content, propName, actualColumnName, aParam.getClassName(), isKeyProperty);
      }
      else
      {
        content.getListFields().add(new ListField("." + propName, propName));
      }
    }
  }

  /**
   * Populate field for high speed download.
   * 
   * TODO: this method is only used from populateContentWithSelectFieldsForBlobless so this should be moved to that method.
   *
   * @param content the content
   * @param propName the prop name
   * @param columnName the column name
   * @param className the class name
   * @param isKeyProperty the is key property
   */
  private void populateFieldForHighSpeedDownload(ReportContent content, String propName, String columnName, String className, boolean isKeyProperty)
  {
    String actualColumnName = columnName;

    if ("pxExtractIdentifier".equals(propName))
    {
      // The identifier is inlined as a quoted SQL literal, not as a bind parameter.
      actualColumnName = "'" + mId + "'";
    }
    else if("pxExtractDateTime".equals(propName))
    {
      actualColumnName = BIXSourceSQLUtils.getSQLForExtractDateTimeProperty(args.getTimeZone(), lastExtractTime);
    }
    else
    {
      ImmutablePropertyInfo propertyInfo = thread.getDictionary().getImmutablePropertyInfo(className, propName);
      // The type codes choose how the value is rendered as text. 'M' is converted to the extract
      // time zone. Numeric types are cast to text. 'S' is turned into the configured boolean
      // strings only when a true value is set. Everything else is wrapped so that NULL becomes an
      // empty string.
      if (propertyInfo.getType() == 'M')
      {
        // Date time property
        actualColumnName = BIXSourceSQLUtils.getSQLForDateTimeProperty(args.getTimeZone(), actualColumnName);
      }
      else if (propertyInfo.getType() == 'R' || (propertyInfo.getType() == 'N' || propertyInfo.getType() == 'E') || propertyInfo.getType() == 'N')
      {
        // Numeric property
        actualColumnName = COALESCE_PREFIX + actualColumnName + "::text" + ", " + "''" + ")";
      }
      else if (propertyInfo.getType() == 'S' && args.getBooleanValueWhenTrue() != null)
      {
        // Boolean Property
        actualColumnName = BIXSourceSQLUtils.getSQLForBooleanProperty(className, propName, args, actualColumnName, database);
      }
      else
      {
        // String property or any other property type
        actualColumnName = COALESCE_PREFIX + actualColumnName + ", " + "''" + ")";
      }
    }

    // Key properties also become ascending sort fields, ordered by their position in the list
    // (size + 1). This keeps the export output in key order.
    if (isKeyProperty)
    {
      // The name wraps the property in a placeholder function marker while the expression carries
      // the real SQL.
      content.getListFields().add(new ListField("@@BIXDummyFunctionForHighThroughputDownload" + "(" + propName + ")", actualColumnName, content.getListFields().size()+1, SortType.ASC));
    }
    else
    {
      content.getListFields().add(new ListField("@@BIXDummyFunctionForHighThroughputDownload" + "(" + propName + ")", actualColumnName));
    }
  }

  /**
   * Populate SELECT fields for all properties.
   * For all property based extraction
   * @param content the content
   * @param className the class name
   */
  private void populateSelectFileldsForAllProperties(ReportContent content, String className)
  {
    ClassDefinition classDef = thread.getDatabase().getClassDef(className);
    Map<String, String> propertyToColumnMap = classDef.getPropertyToColumnMap();
    
    // Fields follow the map's key iteration order.
    for (String propName : propertyToColumnMap.keySet())
    {
      content.getListFields().add(new ListField("." + propName, propName));
    }
  }

  /**
   * Gets the actual column name.
   *
   * @param propName the prop name
   * @param className the class name
   * @return the actual column name
   */
  public String getActualColumnName(String propName, String className)
  {
    // If the lookup fails, the property name itself is used as the column name.
    String actualColumnName = propName;
    
    try
    {
      actualColumnName = database.getColumnForProperty(className, propName);
    }
    catch (DatabaseException e)
    {
      oLog.error("Error in getting column name for property" + propName, e);
    }
    return getDecortaedColumnName(actualColumnName);
  }

  /**
   * Gets the decortaed column name.
   *
   * @param colName the col name
   * @return the decortaed column name
   */
  public String getDecortaedColumnName(String colName)
  {
    // Before initialize runs there is no decorator, so the name is returned unchanged.
    return colDecorator != null ? colDecorator.decorateColumnName(colName) : colName;
  }
  
  /**
   * Gets the output property names.
   *
   * @param mProperties the m properties
   * @return the output property names
   */
  private List<String> getOutputPropertyNames(List mProperties)
  {
    return getOutputPropertyNames(mProperties, false);
  }
  
  /**
   * Gets the output property names.
   *
   * @param mProperties the m properties
   * @param includeGenerated the include generated
   * @return the output property names
   */
  private List<String> getOutputPropertyNames(List mProperties, boolean includeGenerated)
  {
    List<String> properties = new ArrayList<String>();

    for (Iterator propertiesItr = mProperties.iterator(); propertiesItr.hasNext(); )
    {
      PropertyData propData = (PropertyData)propertiesItr.next();

      String colStr = propData.mName;
      // A leading "." is dropped, so ".pyID" and "pyID" count as the same property.
      colStr = colStr.startsWith(".") ? colStr.substring(1) : colStr;
      // pzTenantName is always excluded. Generated properties are kept only when includeGenerated
      // is true. Duplicates are dropped while first-seen order is kept.
      if( (!"pzTenantName".equals(colStr)) && (includeGenerated || !propData.mGenerated))
      {
    	if (! properties.contains(colStr)) {
    		properties.add(colStr);
    	}
      }
    }

    // Add Class property as one of the properties outputted if Children are selected for High Speed Download
    if (isHighSpeedDownload && args.isChildren() && !properties.contains("pxObjClass"))
    {
    	properties.add("pxObjClass");
    }
    return properties;
  }

  /**
   * Populate the content with the java API needed to correctly order the results so 
   * the final export files have results in the correct order.
   *
   * @param content the content
   * @param aParam the a param
   * @param keysForExternal the keys for external
   */
  public void getOrderByClause(ReportContent content, ExtractParameters aParam, List keysForExternal)
  {
    // for Non External Classes if the property used to Sort is empty or
    // whiteSpace then extract using PzInsKey
    if (!isExternal)
    {
      if(aParam.isUseLastExtractTimeForBatchExtract() && (! StringUtils.isBlank(aParam.getLastExtractFilterProperty())) )
      {
        addListFieldToContentWithSortOrderAsc(content, aParam.getLastExtractFilterProperty(), 1);
      }
      else
      {
        addListFieldToContentWithSortOrderAsc(content, "pzInsKey", 1);
      }
    }

    // If we use External class sortOrder keyList.
    if (isExternal && keysForExternal != null)
    {
      // For external classes the filter property, if used, takes sort order 1, and the keys follow
      // as 2, 3 and so on. Without it the keys start at 1.
      Iterator keyIter = keysForExternal.iterator();
      int count = 1;
      if(aParam.isUseLastExtractTimeForBatchExtract() && (! StringUtils.isBlank(aParam.getLastExtractFilterProperty())) )
      {
        addListFieldToContentWithSortOrderAsc(content, aParam.getLastExtractFilterProperty(), count);
        count++;
      }
      while( keyIter.hasNext() )
      {
        String propName = (String)keyIter.next();

        addListFieldToContentWithSortOrderAsc(content, propName, count);

        count += 1;
      }
    }
  }
  
  /**
   * Adds ListField to the content with sort order asc.
   * 
   * @param content the content
   * @param sortOrderPropertyName the sort order property name
   * @param sortOrderNumber the sort order number
   */
  private void addListFieldToContentWithSortOrderAsc(ReportContent content, String sortOrderPropertyName, int sortOrderNumber)
  {
    ListField existingField = null;

    // Fields are matched by their "." + name form. High speed download fields use the marker name,
    // so they never match here and a new field is added instead.
    for (ListField field : content.getListFields())
    {
      if (field.getName().equals("." + sortOrderPropertyName))
      {
        existingField = field;
        break;
      }
    }

    // If the sort order property is already defined just set sortOrder and ordering
    // else add new field to the list with sort order and ordering...
    if (existingField == null)
    {
      content.getListFields().add(new ListField("." + sortOrderPropertyName, sortOrderPropertyName, sortOrderNumber, SortType.ASC));
    } 
    else
    {
      existingField.setSortOrder(sortOrderNumber);
      existingField.setSortType(SortType.ASC);
    }
  }
}
