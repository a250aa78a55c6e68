/*
 * Generates schema changes for core classes by comparing customer tables against the core table of
 * a base class. It gathers the tables of the prefix map and the descendant classes, drops any
 * table that is recorded as shipped in the change log, and hands the rest to the inherited
 * compareTables. The core class names are fetched from the data model once and then cached for
 * later calls.
 */
package com.lanritec.belvarex.data.internal.ddlcomp;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaTableTypes;
import com.lanritec.belvarex.priv.database.TableClassMappingInfo;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.schemageneration.table.TableRenameUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class DDLCoreGenerator extends DDLGenerator
{
  /**
   * Cache filled lazily by getClasses; null means not yet loaded.
   */
  private String[] mCoreClassNames = null;

  private static final String VERSION = ModuleVersion.register("$Id: DDLCoreGenerator.java $");
  private static final LogHelper oLog = new LogHelper(DDLCoreGenerator.class);

  public DDLCoreGenerator(LegacySchemaChangeUtilityDataModel aDataModel)
{
    super(aDataModel);
  }

  public DDLCoreGenerator(LegacySchemaChangeUtilityDataModel aDataModel, @Nullable TableRenameUtil renameUtil)
  {
    super(aDataModel, renameUtil);
  }

  protected String[] getClasses()
  {
    if (mCoreClassNames == null)
    {
      try
      {
        mCoreClassNames = mDataModel.getCoreClassNames();
      }
      catch (DatabaseException e)
      {
        oLog.error("Unable to get Core Class names", e);
        // On failure the cache holds an empty array rather than null, so later calls return the
        // empty array and do not query again.
        mCoreClassNames = new String[0];
      }
    }
    
    return mCoreClassNames;
  }

  @Override
  public PegaTableTypes getTableType()
  {
    return PegaTableTypes.CORE;

  }

  @Override
  protected boolean shouldSkipGeneratingDDL(ClassDefinition cd)
  {
    // Core generation never skips a class.
    return false;
  }

  @Override
  public List<TableClassMappingInfo> generateSchemaChanges(String baseClass) throws DatabaseException
  {
    // Holds the single reference table: the base class's table mapped to its class set.
    Map<String, Set<String>> coreTableClassMap = new HashMap<>();

    // Core table for default @CORE class
    coreTableClassMap.put(mDataModel.getTableForClass(baseClass), mDataModel.getClassSet(baseClass));
    Map<String, Set<String>> generatedTableClassMap = mDataModel.getPrefixTableClassMap(baseClass);

    List<String> descendantClassList = mDataModel.getDescendantClasses(baseClass);
    for (String descendantClassName : descendantClassList)
    {
      String descendantTable = mDataModel.getTableForClass(descendantClassName);
      // A descendant whose table is already in the map is skipped, so the first class recorded for
      // a table keeps the entry.
      if (generatedTableClassMap.containsKey(descendantTable))
      {
        continue;
      }
      oLog.debug(() -> "Including " + descendantClassName + " for UAS processing because it is a descendant of core class " + baseClass + ".");
      generatedTableClassMap.put(descendantTable, mDataModel.getClassSet(descendantClassName));
    }

    // Shipped tables must go before the comparison, or their classes would be treated as customer
    // tables and altered.
    generatedTableClassMap = filterOutShippedTables(generatedTableClassMap);

    oLog.info("Number of customer generated tables " + generatedTableClassMap.size());

    // The filtered customer tables go in as the first map and the core reference table as the
    // second.
    return compareTables(generatedTableClassMap, coreTableClassMap);
  }

  private Map<String, Set<String>> filterOutShippedTables(Map<String, Set<String>> tableMap) throws DatabaseException
  {
    final Map<String, Set<String>> shippedTableMap = getShippedTableMappingsFromChangeLog();

    return tableMap.entrySet().stream()
            .filter(e -> {
              // Matching ignores case, so a shipped "PC_WORK" also removes a customer key
              // "pc_work".
              if (shippedTableMap.keySet().stream().noneMatch(key -> key.equalsIgnoreCase(e.getKey())))
              {
                return true;
              }

              oLog.warn("Not propagating schema changes for the following classes as they are mapped to "
                      + e.getKey() + " which is a shipped table: " + e.getValue());
              return false;
            }).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  @Override
  protected boolean isValidPrefix(String aColumnName)
  {
    // Every column name is accepted for core tables.
    return true;
  }

}
