package com.lanritec.belvarex.data.internal.ddlcomp;

import com.google.common.base.Strings;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.ddlcomp.LegacySchemaChangeUtility;
import com.lanritec.belvarex.data.internal.access.DDLGeneratorFactory;
import com.lanritec.belvarex.data.internal.access.NoDBAUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.IColPopulation;
import com.lanritec.belvarex.priv.database.PegaTableTypes;
import com.lanritec.belvarex.priv.database.TableClassMappingInfo;
import com.lanritec.belvarex.priv.rulemgmt.schema.DDLWrapper;
import com.lanritec.belvarex.priv.sysmgmt.ColumnChange;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.database.ColumnPopulationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.EmptyUtils;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.schemageneration.ddl.ChangeLogConstants;
import com.lanritec.platform.schemageneration.ddl.IDDLExecutionWrapper;
import com.lanritec.platform.schemageneration.table.TableRenameUtil;
import com.lanritec.platform.schemamanagement.SchemaChangeUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *  Implementation of {@link LegacySchemaChangeUtility}
 */
public class LegacySchemaChangeUtilityImpl implements LegacySchemaChangeUtility
{
  private static final String VERSION = ModuleVersion.register("$Id: SchemaChangeUtilityImpl.java 189926 2016-04-29 02:17:50Z JordanBlake $");

  private LegacySchemaChangeUtilityDataModel mDataModel;
  private static final LogHelper oLog = new LogHelper(LegacySchemaChangeUtilityImpl.class);

  public LegacySchemaChangeUtilityImpl(LegacySchemaChangeUtilityDataModel aDataModel)
  {
    mDataModel = aDataModel;
  }

  @Override
  public void setNewSchemaChangeUtility(Object newScu) {
    mDataModel.setSchemaChangeUtility((SchemaChangeUtility)newScu);
  }

  ////////////////////////////
  /// Generate/Apply DDL - Add Columns
  ////////////////////////////

  /**
   * @deprecated Use {@link #generateAddColumnDDL(String, List, String, boolean)} instead.
   */
  @Override
  @Deprecated
  public List<DDLWrapper> generateAddColumnDDL(String aClassName, List<String> aProperties,
      List<Integer> aSizeOverrides, String changeSource, boolean aApply) throws DatabaseException
  {
    // Positional conversion: the size override at index i applies to the property at index i.
    return generateAddColumnDDL(aClassName, convertToColumnChanges(aProperties, aSizeOverrides), changeSource, null, null, aApply);
  }

  @Override
  public List<DDLWrapper> generateAddColumnDDL(String aClassName, List<ColumnChange> aPropertiesToAdd,
      String aChangeSource, boolean aApply) throws DatabaseException
  {
    return generateAddColumnDDL(aClassName, aPropertiesToAdd, aChangeSource, null, null, aApply);
  }

  /**
   * @deprecated Use {@link #generateAddColumnDDL(String, List, String, String, String, boolean)} instead.
   */
  @Override
  @Deprecated
  public List<DDLWrapper> generateAddColumnDDL(String aClassName, List<String> aProperties,
      List<Integer> aSizeOverrides, String aChangeSource, String aUsername, String aPassword, boolean aApply)
      throws DatabaseException
  {
    return generateAddColumnDDL(aClassName, convertToColumnChanges(aProperties, aSizeOverrides), aChangeSource, aUsername, aPassword, aApply);
  }

  @Override
  public List<DDLWrapper> generateAddColumnDDL(String aClassName, List<ColumnChange> aPropertiesToAdd,
      String changeSource, String aUsername, String aPassword, boolean apply) throws DatabaseException
  {
    // The change source is checked only when applying; generating DDL without applying accepts any
    // change source, including null.
    if (apply && !isValidChangeSourceForAddColumn(changeSource)) {
      throw new IllegalArgumentException("Cannot apply DDL without a valid change source: " + changeSource);
    }

    List<DDLWrapper> ddlWrapperList = new UtilityDDLGeneratorImpl(mDataModel).generateAddColumnDDL(aClassName, aPropertiesToAdd, changeSource);

    if (apply)
    {
      // All generated statements are executed in one call, so they are run together rather than
      // one at a time as in applySchemaChanges.
      mDataModel.executeDDLForClass(ddlWrapperList, aClassName, aUsername, aPassword);
    }

    return ddlWrapperList;
  }

  @Override
  public String getDatatypeStringForProperty(String className, String propertyName) throws DatabaseException
  {
    return mDataModel.getDatatypeStringForProperty(className, propertyName);
  }

  @Override
  public String modifyTableForExternalMapping(String topLevelClass, String referencedPageClass, String propertyName)
      throws DatabaseException
  {
    return mDataModel.modifyTableForExternalMapping(topLevelClass, referencedPageClass, propertyName);
  }

  /////////////
  // Helper methods
  /////////////

  protected static List<ColumnChange> convertToColumnChanges(List<String> propertyNames, List<Integer> overrideSize)
  {
    if (propertyNames == null)
    {
      // A null property list yields an empty, mutable list rather than null.
      return new ArrayList<>(0);
    }

    // A null override list is treated as "no overrides", so every property gets a null size.
    List<Integer> overrides = (overrideSize == null) ? new ArrayList<>(0) : overrideSize;

    int changeCount = propertyNames.size();
    List<ColumnChange> changes = new ArrayList<>(changeCount);

    for (int i = 0; i < changeCount; i++)
    {
      // Missing overrides become null, and extra overrides beyond the property count are ignored.
      // For example, 3 properties with overrides [10] give sizes 10, null, null.
      changes.add(new ColumnChange(propertyNames.get(i), overrides.size() > i ? overrides.get(i) : null));
    }

    return changes;
  }

  ///////////////////////////
  // DB Management Utilities
  ///////////////////////////

  /**
   * Validates that the source for Add Column DDL is MODIFY_DATABASE or OPTIMIZATION
   * @param changeSource the source to check the validity of
   * @return true if the change source is valid, otherwise false
   */
  private boolean isValidChangeSourceForAddColumn(String changeSource)
  {
    // Null or empty sources are rejected before comparing, and only MODIFY_DATABASE and
    // OPTIMIZATION are accepted; comparison is case-sensitive.
    return !Strings.isNullOrEmpty(changeSource) &&
      (changeSource.equals(ChangeLogConstants.changeSource.MODIFY_DATABASE.getValue()) ||
       changeSource.equals(ChangeLogConstants.changeSource.OPTIMIZATION.getValue()));
  }

  @Override
  public void dropTables(Collection<String> tablesToDrop, String aDbName) throws DatabaseException
  {
    NoDBAUtils.getInstance().dropTables(tablesToDrop, aDbName);
  }

  @Override
  public void deleteColumns(String aDBName, Map<String, Set<String>> columnsToDelete) throws DatabaseException
  {
    NoDBAUtils.getInstance().deleteColumns(aDBName, columnsToDelete);
  }

  @Override
  public String createSingleIndex(String aDataSourceName, String aTableName, String aColumnName, String aIndexType, String aSchemaName) throws DatabaseException
  {
    return NoDBAUtils.getInstance().createSingleIndex(aDataSourceName, aTableName, aColumnName, aIndexType, aSchemaName);
  }

  ////////////////////////////////////////////////////
  // Methods related to clone tables and rename tables
  ////////////////////////////////////////////////////

    /**
     * Generate Schema Changes (clones, renames, etc.)
     * @param tableTypes  - set of tableTypes for which generating tables is applicable
     * @return List of TableClassMappingInfo for schema changes
     */
    @Override
    public List<TableClassMappingInfo> generateSchemaChanges(Set<PegaTableTypes> tableTypes)
            throws DatabaseException
    {
        return generateSchemaChanges(tableTypes, false);
    }

    /**
     * Generate Schema Changes (clones, renames, etc.)
     * @param tableTypes  - set of tableTypes for which generating tables is applicable
     * @param bypassInstanceCounts - passed on to each table type's DDL generator
     * @return List of TableClassMappingInfo for schema changes
     */
    @Override
    public List<TableClassMappingInfo> generateSchemaChanges(Set<PegaTableTypes> tableTypes,
                                                             boolean bypassInstanceCounts) throws DatabaseException
    {
        // shared table rename util handed to every DDL generator
        TableRenameUtil renameUtility = PRModulesProvider.get().getSchemaGeneration().getTableRenameUtil();
        List<TableClassMappingInfo> consolidatedList=new ArrayList<>();
        // looping through the table types specified
        Iterator<PegaTableTypes> tableItr=tableTypes.iterator();
        while(tableItr.hasNext())
        {
            PegaTableTypes tableType=tableItr.next();
            oLog.debug("The cloned tables upgrade requested for "+tableType.name()+" tables");
            //The type of DDLGenerator depends on tableType
            DDLGenerator ddlGenerator=DDLGeneratorFactory.getDDLGenerator(tableType, mDataModel, renameUtility);
            // A null result from a generator is skipped; results from all types are appended in
            // the iteration order of the set.
            List<TableClassMappingInfo> individualList = ddlGenerator.generateSchemaChanges(bypassInstanceCounts);
            if(!EmptyUtils.isNull(individualList))
            {
                oLog.info("Number of tables need to be for the table type"+tableType.name()+"to be upgraded are "+individualList.size());
                consolidatedList.addAll(individualList);
            }
        }

        // filter any duplicate (or partially duplicate) DDL statements that may be generated as a result
        // of adding a property to multiple classes that each have their own table
        consolidatedList = filterDuplicateDDL(consolidatedList);

        return consolidatedList;
    }

    /**
     * The returned list is a new instance, and the input TCMIs may be modified in place.
     */
    protected List<TableClassMappingInfo> filterDuplicateDDL(List<TableClassMappingInfo> tcmiList) {
        return new TableClassMappingInfoFilter().filter(tcmiList);
    }

    /**
     * Apply Schema Changes. Statements that fail are logged, marked as not executed and skipped.
     * @param schemaList - List of TableClassMappingInfo for schema changes. Sets status on each
     * @return List of TableClassMappingInfo for schema changes, with status on each of the statements
     */
    @Override
    public List<TableClassMappingInfo> applySchemaChanges(List<TableClassMappingInfo> schemaList) throws DatabaseException
    {
        return applySchemaChanges(schemaList, false);
    }

    @Override
    public List<TableClassMappingInfo> applySchemaChanges(List<TableClassMappingInfo> schemaList, boolean failOnError) throws DatabaseException
    {
        // for each element in schemaList, apply the schema changes and populate DDL statuses
        for(TableClassMappingInfo oInfo:schemaList)
        {
            //Issue Alert if any indexes are programmatically being removed
            Map<String, List<String>> indexesToRemove = oInfo.getIndexesToRemove();
            // Only logged here; the matching drop statements are expected to be among the DDL to
            // apply.
            if (indexesToRemove != null && indexesToRemove.size() > 0) {
                oLog.infoForced("Indexes detected on " +oInfo.getTableName() + " that will cause performance issues. These indexes will be dropped: " + String.join(", ", indexesToRemove.keySet()));
            }

            String sClassName=oInfo.getClassName();
            List<DDLWrapper> oDDLList = oInfo.getDDLToApply();
            List<DDLWrapper> tempDDLList =  new ArrayList<DDLWrapper>();
            List<String> columnNames = new ArrayList<String>();
            boolean addColumnPresent=false;

            for(DDLWrapper eachDDL : oDDLList)
            {
                // Each statement is executed on its own, so one failure does not stop the
                // remaining statements for this class.
                List<DDLWrapper> eachDDLInList=new ArrayList<DDLWrapper>();
                eachDDLInList.add(eachDDL);
                //Log statement that indicates when statements are being executed
                oLog.infoForced("Applying the SQL " + eachDDL.toString());
                try
                {
                    mDataModel.executeDDLForClass(eachDDLInList, sClassName, null, null);
                    eachDDL.setStatementExecuted(true);
                    if(eachDDL.isNewColumn())
                    {
                        addColumnPresent=true;
                        // The cast assumes every new-column wrapper is an IDDLExecutionWrapper;
                        // otherwise a ClassCastException escapes the catch.
                        columnNames.add(((IDDLExecutionWrapper)eachDDL).getColumnName());
                    }
                }
                catch(DatabaseException e)
                {
                    if(failOnError)
                    {
                      // With failOnError, statements already executed for earlier TCMIs stay
                      // applied, and the remaining ones are not attempted.
                      throw e;
                    }
                    else
                    {
                      oLog.warnForced("Unable to apply DDL to update " + eachDDL.getTableName() + ". These changes will be skipped.");
                      oLog.debug(e.getMessage(), e);
                      eachDDL.setStatementExecuted(false);
                    }
                }
                finally
                {
                  //add it to the temp list, regardless of whether it was successful or not
                  tempDDLList.add(eachDDL);
                }
            }

            // The rebuilt list holds the same wrappers in the same order, now with an execution
            // status set on each.
            oInfo.setDDLToApply(tempDDLList);
            // if there are any add column statements and this table hosts an optimized property add column stuff to the queue
            if(oInfo.getHasStream() && addColumnPresent)
            {
                // Population is queued only for columns whose ADD succeeded; failed adds are not
                // in columnNames.
                queueColumnPopulationJob(oInfo, columnNames);
            }
        }
        return schemaList;
    }

    protected void queueColumnPopulationJob(TableClassMappingInfo tableClassMapInfo, List<String> columnsToPopulate)
    {
        try
        {
            IColPopulation colPop = PREngineProvider.getData().getColumnPopulator();
            colPop.schedulePopulationForProperties(tableClassMapInfo.getClassName(),columnsToPopulate,
                    null,null,null,null);
            oLog.infoForced("Column population for class "+tableClassMapInfo.getClassName()+" scheduled successfully.");
        }
        catch (ColumnPopulationException e)
        {
            // A scheduling failure is rethrown unchecked, which aborts applySchemaChanges after
            // this table's DDL has already run.
            throw new PRRuntimeException("Unable to schedule scalar property optimization.", e);
        }
    }
}
