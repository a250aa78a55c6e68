package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.context.MessageEvaluator;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRSessionContext;
import com.lanritec.belvarex.pub.context.ThreadInEtier;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.RulesetList;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public final class DatabaseImpl implements PegaDatabase
{
  private boolean mRequireLocksForCommit;
  private final PRThreadImpl mThread;
  private ThreadConnectionStore mConnectionStore;
  private boolean mPerformingTriggers = false;

  private final Reporter.Stack mReporterStack = new Reporter.Stack(this);

  
  /**
   * Flag controlling whether or not the interaction byte thresholds are
   * checked, with alerts and request termination when they are met.
   */
  private static boolean gAlertInteractionByteEnabled =
    Settings.getAsBoolean("alerts/database/interactionbytethreshold/enabled", true);
  
  
  /**
   * There are 2 numbers used to enforce the "bytegovernor for the interaction".
   * 
   * This Integer is the number of bytes input after which a warning
   * is logged.  A value of -1 for this will disable the warning message.
   */
  private static int gAlertInteractionByteWarnMB  =
    Settings.getAsInt("alerts/database/interactionbytethreshold/warnmb",  50) * 1000000;
  
  /**
   * This Integer is the number of bytes to allow read from the database before the 
   * the interaction request is terminated.  A value of -1 for this will disable the
   * feature and allow the interactions to continue.   
   */
  private static int gAlertInteractionByteErrorMB   =
    Settings.getAsInt("alerts/database/interactionbytethreshold/errormb", -1)  * 1000000;

  /** 
   * Answer if lock bean locking is enabled.
   */
  static public boolean isLockingWithLockBean()
  {
    PRSessionContext prContext = ThreadInEtier.getSession();
    boolean rc = false;
    if (null != prContext)
    {
      rc = prContext.isLockingWithLockBean();
    }
    return rc;
  }
  
  static public void incrementInputByteCounters(int aByteCount, PRThreadImpl aThread)
  {
    if (aThread != null)
    {
      PALImpl pal = (PALImpl) aThread.getPAL();
      PALCount totalInput    = (PALCount) pal.getStatVal(PALStatistic.oDBBytesInput);
      PALCount interactionInput = (PALCount) pal.getStatVal(PALStatistic.oDBInteractionBytesInput);
      
      // Both counters grow before any threshold test. The total is never reset here, and the
      // interaction counter is cleared only when the error level is reached.
      totalInput.add(aByteCount);
      interactionInput.add(aByteCount);
      
      // If the thresholds are disabled then no more processing for the value.
      if ( gAlertInteractionByteEnabled )
      {
        PRRequestorImpl req = (PRRequestorImpl)aThread.getRequestor();
        // Only requestors that may be terminated and do not ignore the byte governor are checked
        if ((req == null) || (req.allowTerminate() && !req.ignoreDBByteGovernor()))
        {
          // Now determine if the total interaction exceeds the limit to error on
          if ( gAlertInteractionByteErrorMB > 0 && 
               (interactionInput.getCount() >= gAlertInteractionByteErrorMB) )
          {
            // Capture the count before clearing so that the message and the alert report the bytes
            // that tripped the limit.
            int bytes = interactionInput.getCount();
            
            // Reset the interaction counter
            interactionInput.clear();
            
            String msg = StringUtils.concat(0, 
                                            "The number of database bytes input for this interaction has exceeded the ERROR level for Requestor ",
                                            aThread.getRequestor().getId(),
                                            ", operator ",
                                            aThread.getRequestor().getRequestorPage().getString("pyUserIdentifier"),
                                            "\tMaximum bytes: ",
                                            String.valueOf(gAlertInteractionByteErrorMB),
                                            "\tActual bytes: ", 
                                            String.valueOf(bytes)
                                           ); 
           
            final String[] props =  
                new String[]{ 
                              "pxListRowWithoutStreamCount",
                              "pxListRowWithUnfilteredStreamCount",
                              "pxListRowWithFilteredStreamCount"
                            };
  
                // Alert out
            oLog.alert("PEGA0004", msg, bytes, gAlertInteractionByteErrorMB, props, new Throwable());
              // Now terminate this interaction
              PRRuntimeException exception =
              new PRRuntimeException(new StringBuffer().append("Database-General").append("\t").
                  append(msg).toString());
  
              oLog.error(msg);
              throw exception;
            }
          
          if ( gAlertInteractionByteWarnMB > 0 && 
               (interactionInput.getCount() >= gAlertInteractionByteWarnMB) )
          {
            // Log the warning only on the call that crosses the threshold: if the total before
            // this call was already at or above it, stay silent. Example with warnmb 50:
            // 49,990,000 plus 20,000 alerts once, and a later 50,010,000 plus 5,000 does not.
            if ((interactionInput.getCount() - aByteCount) < gAlertInteractionByteWarnMB)
            {
              int bytes = interactionInput.getCount();
          
              String msg = StringUtils.concat(0, 
                  "The number of database bytes input for this interaction has exceeded the \"warning\" level for Requestor ",
                  aThread.getRequestor().getId(),
                  ", operator ",
                  aThread.getRequestor().getRequestorPage().getString("pyUserIdentifier"),
                  "\tMaximum bytes: ",
                  String.valueOf(gAlertInteractionByteWarnMB),
                  "\tActual bytes: ", 
                  String.valueOf(bytes)
                 ); 
         
              String[] props =  
                  new String[]{ 
                                "pxListRowWithoutStreamCount",
                                "pxListRowWithUnfilteredStreamCount",
                                "pxListRowWithFilteredStreamCount"
                              };
  
              // Alert out
              oLog.alert("PEGA0004", msg, bytes, gAlertInteractionByteWarnMB, props, null);
            }
          }
        }
      }
    }
  }
  
  /**
   * Returns a SortedSet with the columns for a given table, ordered by position.
   * 
   * @param aDBName The database name of the table.
   * @param aCatalog The catalog of the table.
   * @param aSchema The schema of the table.
   * @param aTable The name of the table.
   * @return A SortedSet consisting of the Columns in the table.
   * @throws DatabaseException If there is a problem looking up the table, such
   * as the table not existing.
   */
  public SortedSet getColumnsForUndefinedTable(String aDBName, String aCatalog, String aSchema, String aTable)
    throws DatabaseException
  {
    Reporter reporter = mReporterStack.push(
      StringUtils.concat(0, "get columns for database ", aDBName, ", catalog ", aCatalog, ", schema ", 
        aSchema, ", table ", aTable));        
    
    try
    {
      DatabaseTable tableName = new DatabaseTableImpl(aDBName, aCatalog, aSchema, aTable, null);
      TableInformation tableInfo = 
        TableInformationMap.getDBTableMap().lookupTableInfo((DatabaseTableImpl)tableName, this, null); 
      
      SortedSet columnSet = new TreeSet(new Comparator()
      {
        @Override
        public int compare(Object aColumn1, Object aColumn2)
        {
          // The difference of two positions is safe because column positions are small
          // non-negative ints. Columns that share a position compare equal, so TreeSet keeps only
          // the first of them.
          return ((Column)aColumn1).getPosition() - ((Column)aColumn2).getPosition();
        }
  
        // This overload takes two arguments, so it does not override Object.equals. TreeSet never
        // calls it and orders and dedups with compare only.
        public boolean equals(Object aColumn1, Object aColumn2)
        {
          return ((Column)aColumn1).getPosition() == ((Column)aColumn2).getPosition();
        }
      });
      
      columnSet.addAll(tableInfo.getColumnList());
      return columnSet;
    }
    finally
    {
      mReporterStack.pop(reporter);
    }
  }

  /**
   * Returns true if the mapper supports the specified type. 
   * @param aType The column JDBC type.
   * @return A boolean specifying if the mapper supports the type or not.
   */
  public boolean isColumnTypeSupported(int aType)
  {
    for(int typeIdx = 0; typeIdx < PageDatabaseMapper.oSupportedTypes.length; ++typeIdx)
    {
      if(PageDatabaseMapper.oSupportedTypes[typeIdx] == aType)
        return true;
    }

    return false;
  }
  
  /**
   * Returns the best Pega data type to use when a specific database 
   * column is mapped.
   * 
   * @param aType The column JDBC type.
   * @return The best Pega type.
   * @throws DatabaseException If the type is unrecognized or not supported by
   * the mapper.
   */
  public String getBestPegaTypeForColumnType(int aType) throws DatabaseException
  {
    // check if the type is supported
    if(!isColumnTypeSupported(aType))
    {
      oLog.error("Column type is not supported");
      throw new DatabaseException("Column type is not supported");
    }
    
    // return the mapped type based on the passed database column type
    switch(aType)
    {
      case Types.BIT:
      case Types.LONGVARCHAR:
      case Types.CHAR:
      case Types.VARCHAR:
        return "Text";
        
      case Types.TINYINT:
      case Types.BIGINT:
      case Types.NUMERIC:
      case Types.INTEGER:
      case Types.SMALLINT:
        return "Integer";
        
      case Types.DECIMAL:
      case Types.FLOAT:
      case Types.REAL:
        return "Decimal";
        
      case Types.DOUBLE:
        return "Double";
        
      case Types.BOOLEAN:
        return "TrueFalse";
        
      case Types.TIMESTAMP:
        return "DateTime";

      default:
        // none of the code above has caught the column type
        oLog.error("Column type is not supported");
        throw new DatabaseException("Column type is not supported");
    }
  }
  
  /**
   * Checks that a connection can be made based on a passed in class definition.
   * Essentially it creates a connection and performs a trivial select statement to
   * check connection success and that the table exists.
   * @param aDef The definition of the class to check.
   * @return A ClipboardPage of type Code-Pega-ConnectionReport that can be queried
   * to obtain various messages describing the mapping specified.  The best case 
   * scenario is that the page has an empty pyMessages field.
   */
  public ClipboardPage validateClassConnection(ClipboardPage aDef)
  {
    // The report page is created first so that every failure path below can add messages to it and
    // return it.
    ClipboardPage messages = mThread.createPage("Code-Pega-ConnectionReport", null);

    try
    {
      String defClass = aDef.getString("pxObjClass");
      if (!defClass.equals("Rule-Obj-Class"))
      {
        throw new IllegalArgumentException("Called validateClassConnection method on an instance of class other than Rule-Obj-Class: " + defClass);
      }
      
      ClassDefinitionImpl classDef = ClassMap.getClassMap().getDef(aDef.getString("pyClassName"));

      // Discover the table information for this table
      DatabaseTableImpl table = ClassMap.getClassMap().getTableName(classDef.getName(), this);
      // Noting a table change before the lookup makes get() rediscover the table instead of
      // serving stale cached information.
      TableInformationMap.getDBTableMap().noteTableChange(table);
      TableInformation tableInfo = null;
      
      // this will raise a ConfigurationException if the configuration is bad.  If it does,
      // we catch it and stuff it into the report.
      try
      {
        tableInfo = TableInformationMap.getDBTableMap().get(table, this);
      }
      catch(ConfigurationException ex)
      {
        addConnectionError(messages, 
          MessageEvaluator.packageNewStyleMessageParams("Embed-ConnectionReportMessage", "pyMessage", "Database-BadTableMapping-NonexistentTable", 
          new String[]{classDef.getName(), table.getDBName(), table.getFullyQualifiedTableName()}));
        // A missing table ends validation at once, since every later check needs tableInfo.
        return messages;
      }
            
      // what we do from here depends on the class mapping type
      Collection classKeys = classDef.getKeyPropertyList();
      // An external table whose class has no key properties skips the external checks but still
      // goes through the test select below.
      if (tableInfo.isExternal())
      {
        if (!classKeys.isEmpty())
        {
          // testing an external mapping as Obj-External
          validateObjExternalClassConnection(aDef, classDef, tableInfo, messages);
        }
      }
      else
      {
        // pure internal mapping
        validateInternalClassConnection(classDef, tableInfo, messages);
      }
      
      // perform a select statement to make sure we can connect to the table
      DatabaseConnection connection = mConnectionStore.getConnection(table.getDBName());
      String sql = StringUtils.concat(0,  "select * from ", table.getFullyQualifiedTableName());
      
      try
      {
        DatabasePreparedStatement stmt = connection.prepareStatement(sql, classDef.getName(), "select", table.getFullyQualifiedTableName());
        // The statement is only prepared and closed, never executed. Preparing it is enough to
        // show that the connection and the table name work.
        stmt.close();
      } 
      catch(SQLException ex)
      {
        throw ExceptionInformation.createExceptionDueToDBFailure(ex,
          "Database-General",
          new String[] {"Problem attempting to connect to table " + table.getFullyQualifiedTableName() + " in database " + table.getDBName(), String.valueOf(ex.getErrorCode()), ex.getSQLState(), ex.getMessage()},
             30, sql, null, table.getDBName());
      }
      finally
      {                    
        // The connection goes back to the store on success and on failure alike. Any
        // DatabaseException thrown above is then turned into a report message by the outer catch.
        mConnectionStore.returnConnection(connection, table.getDBName());
      }
    }
    catch(DatabaseException ex)
    {
      addConnectionError(messages, ex.getMessage());
    }
    
    return messages;
  }  
  
  public ClipboardPage findVersionWithQualifiers(StringMap aKeys, 
                                                String aCircumstanceVal, 
                                                String aDateCircumstanceVal, 
                                                String aStartDate, 
                                                String aEndDate)
            throws DatabaseException
  {
    RulesetList rulesetList = null;

    if (mThread != null)
    {
      rulesetList = ((PRRequestorImpl)mThread.getRequestor()).getAuthorization().getRuleSets();
      // The base ruleset is forced into the list before resolution. A null thread leaves
      // rulesetList null for RuleResolver.
      rulesetList.makeSureBaseRulesetIsIncluded();
    }
    
    String className = aKeys.getString("pyClassName");
    // An empty class name is treated the same as an absent one.
    if (className != null && className.length() == 0)
      className = null;
    
    ClassDefinitionImpl classDef = Opener.getClassFromKeyPage(aKeys);
    String instanceName = InstanceName.getInstanceName(aKeys, classDef);
    return RuleResolver.findVersionWithQualifiers(classDef, className, instanceName, rulesetList, aCircumstanceVal, aDateCircumstanceVal, aStartDate, aEndDate, this);
  }
   
  /**
   * Used for internal mappings.  Checks the columns of the table, skipping the
   * column that corresponds to the pzPVStream property.
   */  
  private void validateInternalClassConnection(ClassDefinitionImpl aClassDef, TableInformation aTableInfo, ClipboardPage aMessages)
      throws DatabaseException
  { 
    validateColumns(aClassDef, aTableInfo, true, aMessages);
  }
  
  /**
   * Used for external mappings.  Checks that the table holds only one external
   * class, that the class is not tied to the Rule- class, is not cached, does not
   * use inheritance and has no class group, that the columns map to non-Pega
   * properties, and that the key columns match the key properties.
   */
  private void validateObjExternalClassConnection(ClipboardPage aClassPage, ClassDefinitionImpl aClassDef, TableInformation aTableInfo, ClipboardPage aMessages)
      throws DatabaseException
  {
    DatabaseTable table = aTableInfo.getName();
    Collection classesInTable = getClassesInTable(table.getDBName(), table.getCatalogName(), table.getSchemaName(), table.getTableName());
    // Only the first two classes are named in the message, even when the table holds more.
    if (classesInTable.size() > 1)
    {
      Iterator classIter = classesInTable.iterator();
      ClassDefinition class1 = (ClassDefinition)classIter.next();
      ClassDefinition class2 = (ClassDefinition)classIter.next();
      addConnectionError(aMessages, 
        MessageEvaluator.packageNewStyleMessageParams("Embed-ConnectionReportMessage", "pyMessage", "Database-BadTableMapping-OnlyOneExternalClassInTable", 
          new String[]{table.getDBName(), table.getFullyQualifiedTableName(), class1.getName(), class2.getName()}));
    }
    
    ClassDefinition baseClass = ClassMap.getClassMap().getBaseClass(aClassDef);
    if (baseClass != null && baseClass.getName().equals("Rule-"))
    {
      addConnectionError(aMessages, 
          MessageEvaluator.packageNewStyleMessageParams("Embed-ConnectionReportMessage", "pyMessage", "Database-BadTableMapping-NoRuleMappedToExternalTable", 
            new String[]{aClassDef.getName(),  table.getDBName(), table.getFullyQualifiedTableName()}));
      // A Rule- base class, or inheritance below, stops further checks, since the remaining checks
      // assume a plain external class. Both cases report the same message key.
      return;
    }
    
    if (aClassPage.getBoolean("pyUseCache"))
    {
      addConnectionError(aMessages, 
          MessageEvaluator.packageNewStyleMessageParams("Embed-ConnectionReportMessage", "pyMessage", "Database-BadTableMapping-NoCachedClassMappedToExternalTable", 
            new String[]{aClassDef.getName(),  table.getDBName(), table.getFullyQualifiedTableName()}));
    }
    
    if (aClassDef.usesInheritance())
    {
      addConnectionError(aMessages, 
          MessageEvaluator.packageNewStyleMessageParams("Embed-ConnectionReportMessage", "pyMessage", "Database-BadTableMapping-NoRuleMappedToExternalTable", 
            new String[]{aClassDef.getName(),  table.getDBName(), table.getFullyQualifiedTableName()}));
      return;
    }
    
    if (aClassDef.getClassGroup() != null)
    {
      addConnectionError(aMessages, 
          MessageEvaluator.packageNewStyleMessageParams("Embed-ConnectionReportMessage", "pyMessage", "Database-BadTableMapping-NoClassGroupInExternalTable", 
            new String[]{aClassDef.getName(), table.getDBName(), table.getFullyQualifiedTableName(), aClassDef.getClassGroup().getName()}));
    } 
    
    // For external mappings, validateColumns also checks the property definitions and returns the
    // key columns for the comparison below.
    Collection keyColumns = validateColumns(aClassDef, aTableInfo, false, aMessages);
    
    // note: this only works for single table mappings; views are not checked.
    boolean isMismatch = false;
    if (!aTableInfo.isView())
    {
      // The keys match only if the counts are equal and every key property maps to some key column
      // name. With equal counts and distinct names, this makes the two sets the same.
      if (keyColumns.size() == aClassDef.getKeyPropertyList().size())
      {
        Iterator keyPropertyIter = aClassDef.getKeyPropertyList().iterator();
        keyProperty:
        while (keyPropertyIter.hasNext())
        {
          String property = (String)keyPropertyIter.next();
          String targetColumn;
          if (aClassDef.specifiesColumnPropertyMapping())
          {
            targetColumn = (String)aClassDef.getColumnMap().get(property);
          }
          else
          {
            targetColumn = property;
          }
          Iterator keyColumnIterator = keyColumns.iterator();
          while (keyColumnIterator.hasNext())
          {
            Column column = (Column)keyColumnIterator.next();
            if(column.getName().equals(targetColumn))
            {
              // The property is matched, so move on to the next property. Reaching the line after
              // the inner loop means no key column matched.
              continue keyProperty;
            }
          }
          isMismatch = true;
          break;
        }
      }
      else
      {
        isMismatch = true;
      }
    }
    if (isMismatch)
    {
      addConnectionError(aMessages,
          MessageEvaluator.packageNewStyleMessageParams("Embed-ConnectionReportMessage", "pyMessage", "Database-BadTableMapping-MismatchedKeyColumns",
            new Object[] {
          aClassDef.getName(), aTableInfo.getName().getDBName(),
          aTableInfo.getName().getFullyQualifiedTableName(), 
          keyColumns,
          aClassDef.getKeyPropertyList()}));
    }
  }

  /**
   * Used as a helper method for validateObjExternalClassConnection and
   * validateInternalClassConnection in order to notify the user of any
   * problems with the column mapping as indicated by the passed in class
   * definition.
   * 
   * @param aClassDef          The class definition of the mapping to scan. 
   * @param aTableInfo         The table information on the table to be examined.  
   * @param aIsInternal        If true, skips the pzPVStream column and does not
   *                           check the property definitions of the columns.
   * @param aMessages         The ClipboardPage of type Code-Pega-ConnectionReport
   *                           to report in.
   * @return Returns a collection of Column objects corresponding to
   *         those columns corresponding to table keys.
   * @throws DatabaseException If there is a problem examining the class
   *           definition, such as trying to lookup the column list.
   */
  private Collection validateColumns(ClassDefinitionImpl aClassDef, TableInformation aTableInfo, boolean aIsInternal, ClipboardPage aMessages)
    throws DatabaseException
  {
    RulesetContext context = aClassDef.getRulesetContext(this);
    Iterator columnIter = aTableInfo.getColumnList().iterator();
    Collection keyColumns = new ArrayList();
    
    StringMap propertyKeys = new HashStringMap();
    propertyKeys.putString("pxObjClass", "Rule-Obj-Property");
    propertyKeys.putString("pyClassName", aClassDef.getName());
    
    while (columnIter.hasNext())
    {
      // see if there is a corresponding property definition
      Column column = (Column)columnIter.next();
      String columnName = column.getName();
      
      // be sure to exclude the pzPVStream column from the check
      if (aIsInternal && PageDatabaseMapper.propertyCorrespondsToColumn(
        "pzPVStream", columnName, aTableInfo))
      {
        // The stream column is skipped before the key test, so it is never returned as a key
        // column.
        continue;
      }
      
      // see if the column type can be mapped properly
      if(!isColumnTypeSupported(column.getType()))
      {
        addConnectionError(aMessages, 
          MessageEvaluator.packageNewStyleMessageParams("Embed-ConnectionReportMessage",
          "pyMessage", "Database-BadTableMapping-UnsupportedColumnType", 
          new Object[]{aClassDef.getName(), aTableInfo.getName().getDBName(), 
          aTableInfo.getName().getFullyQualifiedTableName(), columnName, 
          column.getDBTypeName()}));
      }
      
      if (!aIsInternal)
      {
        // If no explicit mapping exists, the property name defaults to the column name.
        String propertyNameForThisColumn = "";
        
        if (aClassDef.specifiesColumnPropertyMapping())
        {
          // get the map.  Map is keyed by property name.
          Map columnMap = aClassDef.getColumnMap();
             
          // search through the keys.  If it matches the column name we're working on,
          // we save the corresponding property name
          Iterator itr = columnMap.keySet().iterator(); 
          boolean foundMappedProperty=false;
          while(itr.hasNext())
          {
            String propertyName = (String) itr.next();
            String possibleMatchColumnName = (String)columnMap.get(propertyName); 
            if (possibleMatchColumnName.equals(columnName))
            {
              propertyNameForThisColumn = propertyName;
              foundMappedProperty=true;
              break;
            }
          }
          // if we didn't find this column name being mapped in the map, no point in doing the check.
          if (foundMappedProperty == false)
            continue;
        }
        else
        {
          // no mapping.  So the property name is the same as the column name
          propertyNameForThisColumn = columnName;
        }
           
        // now check on the property being consistent 
        propertyKeys.putString("pyPropertyName", propertyNameForThisColumn);
        ClipboardPage propertyDef = context.open(propertyKeys);
        if (propertyDef == null)
        {
          addConnectionError(aMessages, 
            MessageEvaluator.packageNewStyleMessageParams("Embed-ConnectionReportMessage", 
            "pyMessage", "Database-BadTableMapping-MissingPropertyDef", new Object[]{
              aClassDef.getName(), aTableInfo.getName().getDBName(), 
              aTableInfo.getName().getFullyQualifiedTableName(), columnName, propertyNameForThisColumn}));
        }
        else
        {
          // Don't allow mappings to px, py or pz properties
          String propertyName = propertyDef.getString("pyPropertyName");
          // Any name with a px, py or pz prefix is rejected, so only application properties may
          // map to external columns.
          if (propertyName.startsWith("px") || propertyName.startsWith("py") || propertyName.startsWith("pz"))
          {
            addConnectionError(aMessages, 
              MessageEvaluator.packageNewStyleMessageParams("Embed-ConnectionReportMessage",
              "pyMessage", "Database-BadTableMapping-PegaPropertyInExternalTable",
              new Object[]{aClassDef.getName(), aTableInfo.getName().getDBName(), 
                aTableInfo.getName().getFullyQualifiedTableName(), propertyName}));
          }  
        }
      }
      
      // check to see if the column is a key. If so, save it so that the
      // caller can check on the consistency of the key.
      if (column.isKey())
      {
        keyColumns.add(column);
      }
    }
    return keyColumns;
  }


  /**
   * Sets whether locks are required for commit.
   * 
   * @param aRequireLocksForCommit The new value of the flag.
   * 
   * @return The old value of this flag.
   */
  boolean setRequireLocksForCommit(boolean aRequireLocksForCommit)
  {
    boolean oldValue = mRequireLocksForCommit;
    mRequireLocksForCommit = aRequireLocksForCommit;
    return oldValue;
  }

  /** 
   * This can be used by other classes in this package to determine whether
   * or not to lock instance records while they are updated.
   * 
   * @return If true, then certain objects should be locked while they are
   * being updated in the database.
   */ 
  boolean requireLocksForCommit()
  {
    return mRequireLocksForCommit;
  }

  /**
   * Checks to see if trigger networks can be evaluated in the current state.
   */
  boolean areTriggersEnabled()
  {
    return !mPerformingTriggers;
  }

  /**
   * Allows/Prevents the triggers to be enabled.
   *
   * @param aPerformingTriggers true to enable the triggers.
   * @return The old enabled value.
   */
  boolean setTriggersEnabled(boolean aPerformingTriggers)
  {
    boolean wasPerformingTriggers = mPerformingTriggers;
    // The field means "triggers are running", so it is stored inverted. Passing true clears it and
    // enables triggers, and the return value is inverted back to the old enabled state.
    mPerformingTriggers = !aPerformingTriggers;
    // Returning the old enabled value lets a caller restore it with a second call to this method.
    return !wasPerformingTriggers;
  }

  /**
   * Adds a new error to the ClipboardPage of type Code-Pega-ConnectionReport.
   */
  private void addConnectionError(ClipboardPage aReportPage, String aError)
  {
    ClipboardPage errorPage = mThread.createPage("Embed-ConnectionReportMessage", null);
    errorPage.putString("pyMessage", aError);
    aReportPage.getProperty("pyMessages").add(errorPage);
  }

  /**
   * Performs the "saved" or "deleted" triggers belonging to the instance.
   * Triggers are not evaluated while triggers are already being
   * evaluated.
   *
   * @param aAction specifies whether the method is used for saving, deleting,
   * committed saving or committed deleting
   */
  void performTriggers(String aAction, ClipboardPage aInstance)
  {
    // A trigger network can save or delete instances of its own, which would re-enter this method.
    // The flag makes those nested calls do nothing.
    if (!mPerformingTriggers)
    {
      mPerformingTriggers = true;
      try
      {
        if (oLog.isDebugEnabled())
        {
          String actionDescription;
          // Any action code other than s, d or cs is logged as "committed delete". This only
          // affects the debug text.
          if (aAction.equals("s"))
            actionDescription = "save";
          else if (aAction.equals("d"))
            actionDescription = "delete";
          else if (aAction.equals("cs"))
            actionDescription = "committed save";
          else
            actionDescription = "committed delete";
          
          oLog.debug("Running "+ actionDescription +" triggers for instance "+ 
            aInstance.getString("pzInsKey"));
        }
        
        Trigger.evaluateNetworks(aInstance, aAction, mThread.getPublicAPI());
      }
      finally
      {
        // Always cleared in finally, so an exception inside a trigger cannot leave triggers
        // disabled for the thread.
        mPerformingTriggers = false;
      }
    }
  }

  /**
   * Returns this database's thread connection store.
   */
  ThreadConnectionStore getThreadConnectionStore()
  {
    return mConnectionStore;
  }

  
  /**
   * Convenience method; given an instance, calls Indexer.writeAllIndexesForInstance
   * for it, notes the save for declare changes when enabled, and commits.
   */
  public void writeIndexesForPage(ClipboardPage aPage) throws DatabaseException
  {
    // Indexes and declare-change notes are queued on the same deferred operations for update, so
    // the commit below writes them together.
    Indexer.writeAllIndexesForInstance(aPage, getDeferredOperationsForUpdate(), this);

    if (DeclareChangesHelper.isEnabled())
      DeclareChangesHelper.onSave(mThread, aPage, getDeferredOperationsForUpdate());
    commit();
  }
}
