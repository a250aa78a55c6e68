/*
 * Generates upgrade schema changes for customer tables by comparing each one with the shipped
 * table that its classes inherit from. generateSchemaChanges walks the base class names that the
 * subclass supplies. For each one it loads the shipped table-to-class mappings from the data
 * model's change log and lists the customer tables whose classes descend from the base class. It
 * then pairs each table with a shipped class through getBaseClassToCompare and diffs the two
 * physical tables. The resulting DDL is filtered and rewritten for the customer table, then packed
 * into a TableClassMappingInfo with column deltas, index deltas and per-class instance counts.
 * Every step reads tables, deltas and the database handle through the shared data model field.
 */
package com.lanritec.belvarex.data.internal.ddlcomp;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.external.access.TableInformationMap;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.internal.access.DatabaseTableImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.database.PegaTableTypes;
import com.lanritec.belvarex.priv.database.TableClassMappingInfo;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.rulemgmt.schema.DDLWrapper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.database.NonexistentTableException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.dbinfo.DBInfo;
import com.lanritec.platform.schemageneration.ddl.ChangeLogConstants;
import com.lanritec.platform.schemageneration.ddl.DDLExecutionWrapper;
import com.lanritec.platform.schemageneration.internal.table.TableRequirements;
import com.lanritec.platform.schemageneration.table.Table;
import com.lanritec.platform.schemageneration.table.TableDelta;
import com.lanritec.platform.schemageneration.table.TableRenameUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public abstract class DDLGenerator {

  private static final String VERSION = ModuleVersion.register("$Id: DDLGenerator.java 197403 2016-06-13 08:41:48Z JaneDoe $"); //$NON-NLS-1$

  private static final LogHelper oLog = new LogHelper(DDLGenerator.class);
  final LegacySchemaChangeUtilityDataModel mDataModel;
  private final TableRenameUtil renameUtility;
  /**
   * When true, getInstanceCountForTable returns -1 without querying. The shown code only ever sets
   * it to true, so once set it stays set for the life of the instance.
   */
  private boolean bypassInstanceCounts = false;

  public DDLGenerator(LegacySchemaChangeUtilityDataModel aDataModel) {
    this(aDataModel, null);
  }

  /**
   * A null rename utility falls back to the one from the module provider's schema generation
   * service, so renameUtility is never null after construction.
   */
  public DDLGenerator(LegacySchemaChangeUtilityDataModel mDataModel, @Nullable TableRenameUtil renameUtility) {
    this.mDataModel = mDataModel;
    this.renameUtility = (renameUtility != null) ? renameUtility : PRModulesProvider.get().getSchemaGeneration().getTableRenameUtil();
  }

  /**
   * Base class names processed in array order; when two classes yield the same table, the earlier
   * class's result is kept.
   */
  protected abstract String[] getClasses();

  public abstract PegaTableTypes getTableType();

  protected void setBypassInstanceCounts() {
    this.bypassInstanceCounts = true;
  }

  protected boolean isBypassInstanceCounts() {
    return bypassInstanceCounts;
  }

  public List<TableClassMappingInfo> generateSchemaChanges() throws DatabaseException {
    return generateSchemaChanges(false);
  }

  /**
   * Passing true sets the sticky bypass flag before any work. Each class is processed in turn, and
   * its results are dropped when their table name is already in the accumulated list. For example,
   * if classes A and B both report table T, only A's entry for T is returned.
   */
  public List<TableClassMappingInfo> generateSchemaChanges(boolean bypassInstanceCounts) throws DatabaseException {
    if (bypassInstanceCounts)
      setBypassInstanceCounts();
    List<TableClassMappingInfo> oList = new ArrayList<>();
    for (String className : getClasses()) {
      // Recomputed on every iteration so it includes tables added by all earlier classes.
      final List<String> totalTablesList = oList.stream().map(TableClassMappingInfo::getTableName)
          .collect(Collectors.toList());
      List<TableClassMappingInfo> genList = generateSchemaChanges(className).stream()
          .filter(x -> !totalTablesList.contains(x.getTableName())).collect(Collectors.toList());
      oList.addAll(genList);
    }
    return oList;
  }

  /**
   * The shipped mappings are read once per base class. They are used whole to exclude shipped
   * tables from the customer listing, and filtered to this class to choose comparison candidates.
   */
  public List<TableClassMappingInfo> generateSchemaChanges(String baseClass) throws DatabaseException {
    Map<String, Set<String>> shippedTableMappings = getShippedTableMappingsFromChangeLog();
    Map<String, Set<String>> customerTableMappings = getAllCustomerTables(shippedTableMappings, baseClass);
    // The null check only guards the log line; compareTables iterates the map directly.
    if (customerTableMappings != null) {
      oLog.info("Number of customer work tables " + customerTableMappings.size());
    }
    return compareTables(customerTableMappings, filterShippedTableMappings(shippedTableMappings, baseClass));
  }

  protected Map<String, Set<String>> filterShippedTableMappings(Map<String, Set<String>> mappings, String baseclass) {
    // Keeps only shipped tables whose class set contains baseclass, and replaces each value with a
    // singleton set of baseclass. For example, {T1:{A,B}, T2:{C}} with baseclass A gives {T1:{A}}.
    // Entries with a null class set are dropped.
    return mappings.entrySet().stream().filter(e -> e.getValue() != null && e.getValue().contains(baseclass)).collect(
        Collectors.toMap(Map.Entry::getKey, e -> Sets.newHashSet(baseclass)));
  }

  protected Map<String, Set<String>> getShippedTableMappingsFromChangeLog() throws DatabaseException {
    return mDataModel.getShippedTableMappingsFromChangeLog();
  }

  /**
   * Returns the DDL that brings the customer table in line with the shipped table. Every failure
   * is caught and logged, so the caller always gets a list, possibly empty; an empty list later
   * shows up as "no schema differences".
   */
  protected List<DDLWrapper> generateUpgradeDDL(ClassDefinition baseClassDef, ClassDefinition comparisonClassDef)
      throws DatabaseException {
    List<DDLWrapper> finalDDL = new ArrayList<>();
    // Tables outside the shipped databases and externally mapped tables get no DDL.
    if (shouldSkipGeneratingDDL(comparisonClassDef))
      return finalDDL;
    try {
      DatabaseTable baseTable = baseClassDef.getTable();
      // Reads the shipped table's physical structure; the customer table below is read with a
      // different final flag.
      Table base = mDataModel.readTableFromDatabase(baseTable.getDBName(), baseTable.getSchemaNameForTable(),
          baseTable.getTableName(), null, true,  true);
      DatabaseTable comparisonTable = comparisonClassDef.getTable();
      Table custom = mDataModel.readTableFromDatabase(comparisonTable.getDBName(),
          comparisonTable.getSchemaNameForTable(), comparisonTable.getTableName(), null, true,  false);
      // An empty name means the customer table could not be read. The exception thrown here is
      // caught below, so this path also ends with an empty list.
      if (Strings.isNullOrEmpty(custom.getName())) {
        throw new NonexistentTableException(null, "Database-NonexistentTable", //$NON-NLS-1$
            new String[] { comparisonTable.getFullyQualifiedTableName(), comparisonTable.getDBName() },
            10, null, null);
      }
      // The customer table goes in as the first argument and the shipped table as the second, so
      // the delta describes changes to the customer table.
      List<DDLWrapper> oDDL = generateDelta(custom, base);
      // Each wrapper is retargeted to the customer table's database and tagged with the
      // upgrade-customer-tables source, so it is recorded and executed against that database.
      for (DDLWrapper ddl : oDDL) {
        DDLExecutionWrapper ddlEXWrapper = (DDLExecutionWrapper) ddl;
        ddlEXWrapper.setDatabaseName(comparisonTable.getDBName());
        ddlEXWrapper
            .setExecutionSource(ChangeLogConstants.changeSource.UPGRADECUSTOMERTABLES.getValue());
      }
      // Add the DDLS only if the column type has not changed. If there is change in column data type
      // then don't apply it.
      oDDL.forEach(ddl -> {
        // Column type changes are logged and dropped, while every other statement is kept.
        if (ddl.isTypeChange()) {
          oLog.warnForced(
              "The Upgrade Application Schema utility generated the following database column type change and will not be applied: "
                  + ddl.getStatement());
        } else {
          finalDDL.add(ddl);
        }
      });
    } catch (Exception e) {
      // The exception is only logged at debug level; the list returned is whatever was collected
      // before the failure, which is usually empty.
      oLog.warnForced("Unable to read database table information for " + comparisonClassDef.getName()
          + " - skipping DDL generation");
      oLog.debug(e.getMessage(), e);
    }
    return finalDDL;
  }

  /**
   * Filters and rewrites the raw delta DDL for the customer table and records what it changes. New
   * and altered columns go into separate sets, created indexes are keyed by their possibly renamed
   * name, and dropped indexes are keyed by their original name. Every statement kept is added to
   * the apply list in the order met. Empty collections are stored as null so compareTables can
   * detect "no change".
   */
  private TableClassMappingInfo getTableClassMappingFromDDL(List<DDLWrapper> ddl, ClassDefinition baseClass,
      ClassDefinition comparisonClass) throws DatabaseException, SchemaGenerationException {
    DatabaseTable aBaseTable = baseClass.getTable();
    DatabaseTable aCustomTable = comparisonClass.getTable();
    TableClassMappingInfo oMappingInfo = new TableClassMappingInfo(aCustomTable.getTableName());
    EngineDatabase oDB = mDataModel.getDatabase();
    Iterator<DDLWrapper> oDDLIter = ddl.iterator();
    IPRThread oThread = oDB.getThread();
    Set<String> oDeltaColumns = new HashSet<>();
    Set<String> alterColumns = new HashSet<>();
    Map<String, List<String>> deltaIndexes = new HashMap<>();
    Map<String, List<String>> dropIndexes = new HashMap<>();
    List<DDLWrapper> oDDLToApply = new ArrayList<>();

    // Both tables are cast to DatabaseTableImpl to reach getSchemaNameForTable(false) and
    // hasStream.
    DatabaseTableImpl oCustomDBTable = (DatabaseTableImpl) comparisonClass.getTable();
    oLog.info("customer table " + oCustomDBTable.getTableName()); //$NON-NLS-1$
    String sCustomSchema = oCustomDBTable.getSchemaNameForTable(false);
    oLog.info("customer schema " + sCustomSchema); //$NON-NLS-1$
    DatabaseTableImpl oBaseDBTable = (DatabaseTableImpl) baseClass.getTable();
    oLog.info("base table " + oBaseDBTable.getTableName()); //$NON-NLS-1$

    String sBaseSchema = oBaseDBTable.getSchemaNameForTable(false);
    oLog.info("base schema " + sBaseSchema); //$NON-NLS-1$

    // get the top level classes for that table
    Collection<ClassDefinition> oCustomClassesMapped = PREngineProvider.getData().getClassMap()
        .getClassesInTable(aCustomTable, oThread);

    // Statements are handled in generation order. A single statement can match several of the
    // branches below, except where a continue ends its turn.
    while (oDDLIter.hasNext()) {

      DDLExecutionWrapper oWrapper = (DDLExecutionWrapper) oDDLIter.next();

      if (oWrapper.noSourceFoundDuringGeneration()) {
        oLog.info("Skipping " + oWrapper.getTableName() + " no source table found.");
        continue;
      }

      // Add reorg to the DDL.
      if (oWrapper.getStatement().toUpperCase().startsWith("CALL SYSPROC.ADMIN_CMD")) {

        // Statements that start with CALL SYSPROC.ADMIN_CMD have the shipped schema.table replaced
        // by the customer one. There is no continue here, so the same wrapper also goes through
        // the column and index checks.
        oDDLToApply.add(getDDLForReorg(oWrapper, aBaseTable.getTableName(),
            comparisonClass.getTable().getTableName(), sBaseSchema, sCustomSchema));
      }

      // Constraint changes are never applied to customer tables.
      if (oWrapper.isConstraintChange()) { // Skip constraint change
        oLog.info("Skipping constraint change " + oWrapper.getStatement());
        continue;
      }

      // A column statement is kept only when a class mapped to the table defines a property with
      // that column name. New columns go to the columns set and all others go to the alter set.
      if (oWrapper.isNewColumn() || oWrapper.getColumnName() != null) {
        String sColName = oWrapper.getColumnName().toUpperCase();
        oLog.info("this DDL is for column " + sColName);
        // For a core base class, the PX/PY/PZ prefix rule is waived but the property lookup still
        // applies.
        if (isValidDeltaColumn(sColName, oCustomClassesMapped, baseClass.isCoreClass(), oThread)) {
          if (oWrapper.isNewColumn()) {
            oDeltaColumns.add(sColName);
          } else {
            alterColumns.add(sColName);
          }
          oWrapper.setExecutionSource(ChangeLogConstants.changeSource.UPGRADECUSTOMERTABLES.getValue());
          oDDLToApply.add(oWrapper);
        } else
          oLog.debug(() -> "Column " + sColName + " is invalid column to consider, hence skipped");
      }

      // An index statement is kept only if every column it covers passes the same column check. A
      // null column list counts as valid.
      if (oWrapper.getIndexName() != null) {
        oLog.info("DDL statement for the index is " + oWrapper.getStatement());
        boolean invalidColumnFound = false;
        if (oWrapper.getColumnsForIndex() != null) {
          for (String columnName : oWrapper.getColumnsForIndex()) {
            oLog.info("Index defined on column " + columnName);
            if (!isValidDeltaColumn(columnName.toUpperCase(), oCustomClassesMapped, baseClass.isCoreClass(),
                oThread)) {
              invalidColumnFound = true;
              oLog.debug(() -> "Column " + columnName + " is invalid column to consider, hence index will be skipped");
            }
          }
        }
        if (!invalidColumnFound) {
          // Drop statements are applied unchanged and keyed by their original index name, with no
          // renaming.
          if (oWrapper.getStatement().trim().toUpperCase().startsWith("DROP")) {
            dropIndexes.put(oWrapper.getIndexName(), oWrapper.getColumnsForIndex());
            oDDLToApply.add(oWrapper);
            continue;
          }
          oLog.debug(() -> "UAS Index Generation Started <Index Name Before Hashing> " + oWrapper.getIndexName());
          DBInfo dbInfo = PRModulesProvider.get().getSchemaManagement().getDBInfoFactory().getDBInfoMap()
                  .getInfoForDB(aCustomTable.getDBName());
          // The index name is run through the rename utility with the customer table and schema,
          // and may come back hashed to fit the database's naming limits.
          String newIndexName = renameUtility.getModifiedIndexNameIfRequired(dbInfo, oWrapper.getIndexName(),
                  aCustomTable.getTableName(), aCustomTable.getSchemaNameForTable(), true);
          oLog.debug(() -> "UAS Index Generation Ended <Index Name After Hashing> " + newIndexName);
          deltaIndexes.put(newIndexName, oWrapper.getColumnsForIndex());
          DDLExecutionWrapper ddlForNewIndex;
          // The statement is rebuilt with the new index name and targets the customer table in the
          // customer class's database.
          ddlForNewIndex = getDDLForNewIndex(oWrapper, comparisonClass.getTable().getTableName(), newIndexName,
              comparisonClass.getDatabase());
          oLog.debug(() -> "Index DDL to be applied is " + ddlForNewIndex.getStatement());
          oDDLToApply.add(ddlForNewIndex);
        }
      }
    }
    oMappingInfo.setClassName(comparisonClass.getName());
    // Empty sets and maps become null here; compareTables treats all four delta fields being null
    // as "nothing to apply".
    oMappingInfo.setColumns(transformEmptyToNull(oDeltaColumns));
    oMappingInfo.setDDLToApply(oDDLToApply);
    oMappingInfo.setClonedFromTable(aBaseTable.getTableName());
    oMappingInfo.setAlterColumns(transformEmptyToNull(alterColumns));
    oMappingInfo.setIndexes(transformEmptyToNull(deltaIndexes));
    oMappingInfo.setIndexesToRemove(transformEmptyToNull(dropIndexes));
    oMappingInfo.setHasStream(oCustomDBTable.hasStream());
    oMappingInfo.setDatabaseName(comparisonClass.getDatabase());
    // Records each class mapped to the customer table with its instance count, which costs one
    // count query per class unless counts are bypassed.
    setClassesMappedToTable(oMappingInfo, oCustomClassesMapped, oThread);
    return oMappingInfo;
  }

  /**
   * Null stands for "no change" in TableClassMappingInfo, so empty results are not distinguished
   * from absent ones.
   */
  private Map<String, List<String>> transformEmptyToNull(Map<String, List<String>> map) {
    return map.isEmpty() ? null : map;
  }

  private Set<String> transformEmptyToNull(Set<String> set) {
    return set.isEmpty() ? null : set;
  }

  /**
   * Copies a statement that starts with CALL SYSPROC.ADMIN_CMD onto the customer table. Every
   * case-insensitive occurrence of baseSchema.baseTable becomes customSchema.customTable. The
   * execution source and database name are kept from the source wrapper.
   */
  private DDLExecutionWrapper getDDLForReorg(DDLExecutionWrapper wrapper, String baseTableName,
      String customTableName, String baseSchema, String customSchema) {
    String statement = wrapper.getStatementWithParameters();
    statement = replaceAllIgnoreCase(baseSchema + "." + baseTableName, customSchema + "." + customTableName, //$NON-NLS-1$ //$NON-NLS-2$
        statement);
    DDLExecutionWrapper oDDLWrapper = new DDLExecutionWrapper(statement);
    oDDLWrapper.setTableName(customTableName);
    oDDLWrapper.setExecutionSource(wrapper.getExecutionSource());
    oDDLWrapper.setDatabaseName(wrapper.getDatabaseName());
    return oDDLWrapper;
  }

  /**
   * Case-insensitive literal replacement with no regex. For example, with findtxt "S.T1",
   * replacetxt "C.T2" and str "x s.t1 y S.T1", the result is "x C.T2 y C.T2".
   */
  private String replaceAllIgnoreCase(String findtxt, String replacetxt, String str) {
    if (str == null)
      return null; // just in case.
    if (findtxt == null || findtxt.length() == 0)
      return str; // will run forever without this.
    if (findtxt.length() > str.length())
      return str; // nothing to replace
    int counter = 0;
    String thesubstr;
    // Scans one window of findtxt's length at each position until too few characters remain for
    // another match.
    while ((counter < str.length()) && (str.substring(counter).length() >= findtxt.length())) {
      thesubstr = str.substring(counter, counter + findtxt.length()); // get a substring equal to the size of what we're
                                                                      // looking to replace.
      if (thesubstr.equalsIgnoreCase(findtxt)) {
        // After a replacement the counter skips past the inserted text, so replacement text that
        // contains findtxt is not replaced again.
        str = str.substring(0, counter) + replacetxt + str.substring(counter + findtxt.length());
        // adjust counter
        counter += replacetxt.length(); // move to the end of the string we just replaced
      } else
        // get to here then increment counter
        counter++;
    }
    return str;
  }

  /**
   * creates a index DDL statement given the old index DDL statement and the new Index name
   */
  private DDLExecutionWrapper getDDLForNewIndex(DDLExecutionWrapper execWrapper, String aCustomTableName,
      String aNewIndexName, String aCustomDB) {

    // Only the first occurrence of the old index name is replaced. Pattern.quote and
    // Matcher.quoteReplacement keep characters such as '.' or '$' in the names from acting as
    // regex syntax.
    String sStatement = execWrapper.getStatement();
    sStatement = sStatement.replaceFirst(Pattern.quote(execWrapper.getIndexName()),
        Matcher.quoteReplacement(aNewIndexName));
    DDLExecutionWrapper oDDLWrapper = new DDLExecutionWrapper(sStatement);
    // create new Wrapper with the new DDL Statement
    oDDLWrapper.setNewColumn(false);
    oDDLWrapper.setTableName(aCustomTableName.toUpperCase());
    oDDLWrapper.setDatabaseName(aCustomDB);
    oDDLWrapper.setIndexName(aNewIndexName);
    oDDLWrapper.setColumnsForIndex(execWrapper.getColumnsForIndex());
    oDDLWrapper.setOperation(ChangeLogConstants.operationType.CREATE_INDEX.toString());
    oDDLWrapper.setExecutionSource(ChangeLogConstants.changeSource.UPGRADECUSTOMERTABLES.getValue());
    return oDDLWrapper;
  }

  /**
   * Pairs each customer table with a shipped class and collects the tables that need changes.
   * Tables with no comparable shipped class are skipped. Tables whose comparison failed come back
   * as non-existent mappings and are added to the result. Tables with no column or index delta are
   * left out.
   */
  protected List<TableClassMappingInfo> compareTables(Map<String, Set<String>> aCustomTables,
      Map<String, Set<String>> aPRPCTableMapping) throws DatabaseException {

    List<TableClassMappingInfo> oTableClassMappings = new ArrayList<>();
    for (Map.Entry<String, Set<String>> entry : aCustomTables.entrySet()) {
      String sTableName = entry.getKey();
      Set<String> oClassSet = entry.getValue();

      // A null here means none of the table's classes relate to any shipped table that has a class
      // definition.
      ClassDefinition baseClassDef = getBaseClassToCompare(oClassSet, aPRPCTableMapping);
      if (baseClassDef == null) {
        oLog.warnForced("Could not find a shipped table to compare with " + sTableName + ".");
        continue;
      }

      // get random class
      String sClassName = oClassSet.iterator().next();
      // oClassSet is a HashSet, so which class represents the table depends on iteration order;
      // the mapping for the table is built from that one class.
      ClassMap oClassMap = getClassMap();
       oClassMap.getDef(sClassName);
      TableClassMappingInfo oClassMapping = getTableClassMapping(baseClassDef, sClassName);

      // add to list if table is non existent
      if (oClassMapping.isNonExistentTable()) {
        // A non-existent mapping has null column and index fields, so it also passes the
        // no-difference check below, which skips it before the second add.
        oTableClassMappings.add(oClassMapping);
      }
      // All four delta fields are null only when no column, alter or index statement survived
      // filtering.
      if (oClassMapping.getColumns() == null && oClassMapping.getAlterColumns() == null
          && oClassMapping.getIndexes() == null && oClassMapping.getIndexesToRemove() == null) {
        oLog.debug(() -> "No schema differences found for table: " + oClassMapping.getTableName()
            + ", compare with table: " + oClassMapping.getClonedFromTable());
        continue;
      } else {
        oLog.info("Table " + oClassMapping.getTableName() + "considered for schema changes");
      }

      oTableClassMappings.add(oClassMapping);
    }
    return oTableClassMappings;
  }

  @VisibleForTesting
  protected ClassMap getClassMap() {
    return PREngineProvider.getData().getClassMap();
  }

  /**
   * Chooses the shipped class whose table the customer table is compared with. If any customer
   * class is itself listed on a shipped table, that class's definition is returned at once.
   * Otherwise every shipped class is a candidate: the first one with a definition is taken, and
   * later ones replace it only when the class map reports isClassBetter relative to the current
   * customer class.
   */
  protected ClassDefinition getBaseClassToCompare(Set<String> aClasses, Map<String, Set<String>> aPRPCTableMappings)
      throws DatabaseException {
    String sTableToCompare = null;
    Set<String> oPRPCBaseTables = aPRPCTableMappings.keySet();
    ClassDefinition oBestClassDef = null;
    String sClassToCloneTableFrom = null;
    for (String sCurrentClassName : aClasses) {
      Iterator<String> oPRPCBaseTableIter = oPRPCBaseTables.iterator();
      EngineClassDefinition.I oRuleClassDef = PREngineProvider.getData().getClassMap().getDef(sCurrentClassName);

      // Once the chosen table is not one of the default tables, later customer classes are not
      // examined. A default-table choice keeps the search open for a better match.
      if (sTableToCompare != null && !isDefaultTable(sTableToCompare)) // a non default table was already found, we are
                                                                       // done
        continue;

      while (oPRPCBaseTableIter.hasNext()) {
        String sBaseTable = oPRPCBaseTableIter.next();
        Set<String> oBaseTableClasses = aPRPCTableMappings.get(sBaseTable);

        if (oBaseTableClasses == null)
          continue;

        // A direct listing on a shipped table is the best possible match, so the search stops
        // here.
        if (oBaseTableClasses.contains(sCurrentClassName)) { // the most derived class mapped to the table stored
                                                             // shipped DADT.. we are done
          return oRuleClassDef;
        } else {
          for (String sCurrentBaseClass : oBaseTableClasses) {

            ClassDefinition oCurrentClassDef = PREngineProvider.getData().getClassMap().getDefOrNull(sCurrentBaseClass);
            if (oCurrentClassDef == null) {
              oLog.warnForced("Could not find a class definition for " + sCurrentBaseClass);
              continue;
            }
            // sClassToCloneTableFrom is null only before the first valid candidate, so the first
            // candidate is always accepted.
            if (sClassToCloneTableFrom == null || isClassBetter(oRuleClassDef, oCurrentClassDef, oBestClassDef)) {
              sClassToCloneTableFrom = sCurrentBaseClass;
              oBestClassDef = oCurrentClassDef;
              sTableToCompare = sBaseTable;
            }
          }
        }
      }
    }
    return oBestClassDef;
  }

  private boolean isClassBetter(EngineClassDefinition.I ruleClassDef, ClassDefinition currentClassDef,
      ClassDefinition bestClassDef) {
    return PREngineProvider.getData().getClassMap().isClassBetter(ruleClassDef, currentClassDef, bestClassDef);
  }

  private boolean isDefaultTable(String aTableName) {
    String sLwrTableName = aTableName.toLowerCase().trim();
    PegaDatabase oDB = mDataModel.getDatabase();
    ClassDefinition oBaseClass = oDB.getClassDef("@baseclass");
    ClassDefinition oDataClass = oDB.getClassDef("Data-");
    ClassDefinition oRuleClass = oDB.getClassDef("Rule-");

    // If looking up a table name fails, the names not yet read stay empty, and an empty name
    // cannot equal a real table name.
    String sBaseTableName = "";
    String sDataTableName = "";
    String sRuleTableName = "";
    try {
      sBaseTableName = oBaseClass.getTable().getTableName();
      sDataTableName = oDataClass.getTable().getTableName();
      sRuleTableName = oRuleClass.getTable().getTableName();
    } catch (DatabaseException e) {
      oLog.error("Error getting class definition", e);
    }

    return sBaseTableName.equals(sLwrTableName) || sDataTableName.equals(sLwrTableName)
        || sRuleTableName.equals(sLwrTableName);
  }

  /**
   * Builds the mapping for one customer class against the chosen shipped class. Any exception from
   * DDL generation or filtering turns into a non-existent-table mapping instead of propagating. A
   * failure while looking up the class definition or logging before the try still propagates.
   */
  protected TableClassMappingInfo getTableClassMapping(ClassDefinition baseClassDef, String comparisonClass)
      throws DatabaseException {
    ClassDefinition comparisonClassDef = mDataModel.getDatabase().getClassDef(comparisonClass);
    oLog.info("Comparing table " + comparisonClassDef.getTable().getTableName() + " to the base table "
        + baseClassDef.getTable().getTableName());
    try {
      List<DDLWrapper> ddl = generateUpgradeDDL(baseClassDef, comparisonClassDef);
      return getTableClassMappingFromDDL(ddl, baseClassDef, comparisonClassDef);
    } catch (Exception e) {
      oLog.warnForced("Error getting table-class mapping for " + comparisonClass + " in database "
          + comparisonClassDef.getDatabase() + " - " + "adding table to missing tables list");
      oLog.debug(e.getMessage(), e);
      // Non-existent mappings carry an empty DDL list, so callers can still iterate it.
      return createMissingTableMapping(comparisonClassDef);
    }
  }

  /**
   * Marks the table as non-existent and gives it an empty apply list. Columns, indexes and the
   * cloned-from table stay unset.
   */
  private TableClassMappingInfo createMissingTableMapping(ClassDefinition comparisonClassDef)
      throws DatabaseException {
    TableClassMappingInfo tableClassMappingInfo = new TableClassMappingInfo(
        comparisonClassDef.getTable().getTableName());
    tableClassMappingInfo.setNonExistentTable();
    tableClassMappingInfo.setClassName(comparisonClassDef.getName());
    tableClassMappingInfo.setDDLToApply(new ArrayList<>());
    return tableClassMappingInfo;
  }

  /**
   * Skip DDL generation for non-DADN tables and tables that map to external DBs.
   */
  protected boolean shouldSkipGeneratingDDL(ClassDefinition oClassDef) throws DatabaseException {
    // A table is skipped unless its database is a shipped one, and it is also skipped when the
    // class maps to an external table.
    return !TableRequirements.isShippedDADN(oClassDef.getDatabase()) || oClassDef.isMappedToExternalTable();
  }

  /**
   * Adds new criteria condition.
   */
  private void addListCondition(String aOperation, String aValue, ClipboardPage aListPage) {
    // Appends one condition on pyClassName to the criteria page's pyCondition list, alongside any
    // conditions already there.
    ClipboardProperty conditionListProperty = aListPage.getProperty("pyCondition");
    ClipboardPage nameConditionPage = ClipboardPageFactory.acquire();
    nameConditionPage.putString("pxObjClass", "Embed-WhenConditions");
    nameConditionPage.putString("pyConditionFieldName", "pyClassName");
    nameConditionPage.putString("pyConditionOperation", aOperation);
    nameConditionPage.putString("pyConditionValue1", aValue);
    conditionListProperty.add(nameConditionPage);
  }

  /**
   * Creates new criteria page for obtaining BelvaRex tables.
   */
  private ClipboardPage getCriteriaPage() {
    // The page lists table-mapping records whose pyDatabaseName is in the two listed database
    // names. Callers add further conditions before running it.
    IPRThread oThread = mDataModel.getDatabase().getThread();
    ClipboardPage oCriteriaPage = oThread.createPage("Code-Pega-List", null);

    oCriteriaPage.putString("pyObjClass", "Data-Admin-DB-Table");
    oCriteriaPage.putString("pyMaxRecords", "0"); //$NON-NLS-1$

    ClipboardProperty conditionListProperty = oCriteriaPage.getProperty("pyCondition");
    ClipboardPage nameConditionPage = ClipboardPageFactory.acquire();
    nameConditionPage.putString("pxObjClass", "Embed-WhenConditions");
    nameConditionPage.putString("pyConditionFieldName", "pyDatabaseName");
    nameConditionPage.putString("pyConditionOperation", "IN");

    // The IN condition reads its values from this value list, not from pyConditionValue1.
    ClipboardProperty dbList = nameConditionPage.getProperty("pyConditionValueList");
    dbList.add("BelvaRex");
    dbList.add("PegaDATA");

    conditionListProperty.add(nameConditionPage);
    return oCriteriaPage;
  }

  /**
   * Creates the class set for a table on first use, so repeated table names merge their classes.
   */
  private void addToMap(Map<String, Set<String>> aTableMap, String aTableName, String aClassName) {
    Set<String> oClasses = aTableMap.computeIfAbsent(aTableName, k -> new HashSet<>());
    oClasses.add(aClassName);
  }

  /**
   * Get table mappings for the given criteria page. Return a Map containing the table name as a key and the associated
   * classes in a SET.
   *
   * @throws DatabaseException
   */
  private Map<String, Set<String>> getTableMappings(ClipboardPage aCriteriaPage) throws DatabaseException {
    // Runs the criteria page and groups the results by upper-cased table name. A result is kept
    // only if its database has a connection configuration and the table information describes a
    // physical, non-external table.
    TableInformationMap oTableMap = PREngineProvider.getData().getTableMap();
    Map<String, Set<String>> oRuleTables = new HashMap<>();

    try {
      // A listing failure is only logged; pxResults is read afterwards regardless and may hold no
      // results.
      mDataModel.getDatabase().list(aCriteriaPage, false);
    } catch (DatabaseException e) {
      oLog.error("DatabaseException while retrieving the Rule tables", e);
    }

    ClipboardProperty oResults = aCriteriaPage.getProperty("pxResults");

    // Result pages are indexed from 1 to size.
    for (int i = 1; i <= oResults.size(); i++) {

      // Table names are upper-cased so they line up with the upper-case keys checked in
      // getAllCustomerTables.
      String sTableName = oResults.getPageValue(i).getString("pyTableName").toUpperCase();
      String sClassName = oResults.getPageValue(i).getString("pyClassName");

      DatabaseTableImpl dbTable = new DatabaseTableImpl(oResults.getPageValue(i), null); // it doesn't use
                                                                                         // database

      try {
        // Table lookup failures on a single row drop that row with a warning and do not stop the
        // loop.
        if (isValidDBName(dbTable) && isValidTable(oTableMap, dbTable))
          addToMap(oRuleTables, sTableName, sClassName);
      } catch (NonexistentTableException e) {
        oLog.warn("The class " + sClassName + " has a non existent table mapped to it");
      } catch (DatabaseException de) {
        oLog.warn(
            "The class " + sClassName + " will not be considered due to exception: " + de.getClass().getName());
      }
    } // loop

    return oRuleTables;
  }

  /**
   * Only consider physical tables that are not external.
   */
  private boolean isValidTable(TableInformationMap aInfoMap, DatabaseTableImpl aDBTable) throws DatabaseException {
    // Looks up table information through a key built from the record, using the data model's
    // database.
    DatabaseTableKey oTableKey = new DatabaseTableKey(aDBTable);
    TableInformation oTableInfo = aInfoMap.get(oTableKey, mDataModel.getDatabase());

    return oTableInfo.isTable() && !oTableInfo.isExternal();
  }

  /**
   * A database name counts as valid when the connection manager returns its configuration without
   * throwing. Only the thrown exception is treated as invalid; the returned configuration is not
   * inspected.
   */
  private boolean isValidDBName(DatabaseTableImpl aDBTable) {
    String sDatabaseName = "";
    try {
      DatabaseTableKey oTableKey = new DatabaseTableKey(aDBTable);
      sDatabaseName = oTableKey.getDBName();
      PREngineProvider.getData().getConnectionManager().getDBConfig(sDatabaseName);
      return true;
    } catch (DatabaseException e) {
      oLog.warnForced("Skipping database name " + sDatabaseName + " because it does not have a " + "valid configuration.");
      oLog.debug("Invalid configuration for " + sDatabaseName, e);
      return false;
    }

  }

  /**
   * Builds a table delta of the given table type from the data model, then turns it into DDL with
   * an empty option map. A DatabaseException is logged and leaves the result null.
   */
  protected List<DDLWrapper> generateDelta(Table base, Table model) {
    List<DDLWrapper> ddlObjects = null;
    try {
      TableDelta sDelta = mDataModel.generateDeltaForTable(base, model, getTableType());
      ddlObjects = mDataModel.generateSchemaFromDelta(sDelta, new HashMap<>());
    } catch (DatabaseException dEx) {
      oLog.error("Error generating Delta between Source and Target", dEx);
    }
    return ddlObjects;
  }

  /**
   * A column is valid only if its name starts with PX, PY or PZ, or the base class is a core
   * class. In addition, at least one non-null class mapped to the table must have a property rule
   * with that name on itself or an ancestor.
   */
  private boolean isValidDeltaColumn(String aColumnName, Collection<ClassDefinition> classesInTable,
      boolean isBaseClassCoreClass, PRThread aThread) {

    if (isValidPrefix(aColumnName) || isBaseClassCoreClass) {
      // iterate through all classes mapped to table to see if any is mapped to column
      for (ClassDefinition cd : classesInTable) {
        if (cd == null)
          continue; // skip these
        if (!StringUtils.isBlank(getActualPropertyName(aThread, cd.getName(), aColumnName)))
          return true;
      }
    }

    // we didn't find any class with a mapping to the column
    return false;
  }

  /**
   * Returns the pyPropertyName of the first property rule found on the class or any of its
   * ancestors. It returns an empty string when the class is unknown, no rule matches, or the query
   * fails.
   */
  private String getActualPropertyName(PRThread thread, String pegaClass, String propertyName) {
    try {

      ClassDefinition classDef = thread.getDatabase().getClassDef(pegaClass);
      if (classDef == null) {
        return ""; //$NON-NLS-1$
      }

      // The class itself is added to its ancestors so a property defined directly on it is also
      // found.
      Set<String> ancestors = classDef.getAllAncestorClasses();
      Set<String> allClasses = new HashSet<>();
      allClasses.add(pegaClass);
      allClasses.addAll(ancestors);
      final String query = buildQuery(allClasses, propertyName);

      ClipboardPage listPage = thread.createPage("Code-Pega-List", null);
      listPage.putString("pyMaxRecords", "0"); //$NON-NLS-1$

      // A count of zero or less means no matching rule; the first result page is read only when
      // the count is positive.
      int count = thread.getDatabase().executeRDB(query, listPage);
      if (count <= 0) {
        return ""; //$NON-NLS-1$
      }

      return listPage.getProperty("pxResults").getPageValue(1)
          .getString("pyPropertyName");
    } catch (DatabaseException e) {
      return ""; //$NON-NLS-1$
    }

  }

  /**
   * Builds a query over property rules whose instance name is one of the class!property literals.
   * The returned pyClassName is selected but not used by the caller.
   */
  private String buildQuery(Set<String> classes, String propertyName) {
    StringBuilder sb = StringBuilderFactory.acquire(1024);
    sb.append("SELECT pyClassName as \""); //$NON-NLS-1$
    sb.append("pyClassName");
    sb.append("\", pyPropertyName as \""); //$NON-NLS-1$
    sb.append("pyPropertyName");
    sb.append("\""); //$NON-NLS-1$
    sb.append(" FROM "); //$NON-NLS-1$
    sb.append("{class:"); //$NON-NLS-1$
    sb.append("Rule-Obj-Property");
    sb.append("}"); //$NON-NLS-1$
    sb.append(" WHERE "); //$NON-NLS-1$
    sb.append("pxObjClass");
    sb.append("="); //$NON-NLS-1$
    sb.append("'"); //$NON-NLS-1$
    sb.append("Rule-Obj-Property");
    sb.append("'"); //$NON-NLS-1$
    sb.append(" and "); //$NON-NLS-1$
    sb.append("pxInsName");
    sb.append(" in ("); //$NON-NLS-1$
    // The literals are joined with commas into the IN list, one per class.
    sb.append(classes.stream().map(pegaclass -> getInsNameSQLLiteral(pegaclass, propertyName))
        .collect(Collectors.joining(","))); //$NON-NLS-1$
    sb.append(")"); //$NON-NLS-1$
    return StringBuilderFactory.exchangeForString(sb);
  }

  /**
   * Builds a quoted upper-case instance name literal. For example, class "Data-X" and property
   * "pyLabel" give 'DATA-X!PYLABEL'.
   */
  private String getInsNameSQLLiteral(String pegaclass, String propertyName) {
    return StringUtils.concat(0, "'", pegaclass.toUpperCase(), "!", propertyName.toUpperCase(), "'"); //$NON-NLS-1$
  }

  /**
   * Only the first two characters are compared, and callers pass upper-case names.
   */
  protected boolean isValidPrefix(String aColumnName) {
    String strPrefix = aColumnName.substring(0, 2);
    return "PX".equals(strPrefix) || "PY".equals(strPrefix) || "PZ".equals(strPrefix);
  }

  /**
   * Records each class mapped to the table together with its instance count.
   */
  private void setClassesMappedToTable(TableClassMappingInfo aClassMapping,
      Collection<ClassDefinition> aClassesInTable, IPRThread aThread) {
    // Iterates the classes that the class map reports as stored in the customer table.
    for (ClassDefinition oClassDef : aClassesInTable) {
      aClassMapping.addClassMapping(oClassDef.getName(), getInstanceCountForTable(oClassDef, aThread));
    }
  }

  /**
   * Returns -1 when counts are bypassed, and 0 when the query fails or returns no rows. For an
   * internal table the count is filtered by pxObjClass equal to the class name, passed as a
   * prepared value. For an external table all rows are counted.
   */
  protected int getInstanceCountForTable(ClassDefinition classDef, PRThread aThread) {
    if (!isBypassInstanceCounts()) {
      StringBuilder sQuery = StringBuilderFactory.acquire();
      ClipboardPage oInstancePage = aThread.createPage("Code-Pega-List", "ClassInstancePg");
      try {
        if (!classDef.isMappedToExternalTable()) {
          ClipboardProperty pyPreparedValues = oInstancePage.getProperty("pyPreparedValues");
          sQuery.append(" select count(pzInsKey) as \"COUNT\" from {class:") //$NON-NLS-1$
              .append(classDef.getName()).append("}");
          pyPreparedValues.add(classDef.getName());
          // The class name is bound through pyPreparedValues(1) on the ClassInstancePg page
          // created above, not concatenated into the where clause.
          sQuery.append(" where pxObjClass = {ClassInstancePg.pyPreparedValues(1)}");
        } else {
          sQuery.append(" select count(1) as \"COUNT\" from {class:") //$NON-NLS-1$
              .append(classDef.getName()).append("}");
        }

        int iCount = aThread.getDatabase().executeRDB(sQuery.toString(), oInstancePage);
        // The COUNT column of the first result row is read only when the query reported at least
        // one row.
        iCount = iCount > 0 ? oInstancePage.getInteger(".pxResults(1).COUNT") : 0;
        return iCount;
      } catch (DatabaseException e) {
        oLog.warnForced("Unable to obtain the instance count for class " + classDef.getName());
        oLog.debug(e.getMessage(), e);
        return 0;
      }
    } else {
      return -1;
    }
  }

  /**
   * Get the table mappings for the given set of criteria
   *
   * @throws DatabaseException
   */

  public Map<String, Set<String>> getTableMappings(String operator, String condition) throws DatabaseException {
    // Each call builds a fresh criteria page limited to the two listed databases, adds one
    // pyClassName condition, and lists the matching tables.
    ClipboardPage criteriaPg = getCriteriaPage();
    addListCondition(operator, condition, criteriaPg);
    return getTableMappings(criteriaPg);
  }

  /*
   * This will get all the customer created tables that have classes map to the table because of inheritance
   */
  protected Map<String, Set<String>> getAllCustomerTables(Map<String, Set<String>> aPRPCDataTableMappings,
      String aBaseClass) throws DatabaseException {
    // Returns the tables, other than shipped ones and the base class's own table, that hold
    // classes descended from aBaseClass. Each table is mapped to its descendant classes.
    Map<String, Set<String>> oTableClassesMap = new HashMap<>();

    // Only non-rule classes are looked up. The listing covers the BelvaRex and PegaDATA
    // databases.
    Map<String, Set<String>> oNonRuleDADTEntries = getTableMappings("notLike", "Rule-%");
    // If reading the base class's table name fails, sTableName stays empty and no table is
    // excluded by the own-table check below.
    EngineClassDefinition.I oClassDef = PREngineProvider.getData().getClass(aBaseClass);
    String sTableName = "";
    try {
      sTableName = oClassDef.getTable().getTableName();
    } catch (DatabaseException e) {
      oLog.error("Error getting class definition", e);
    }
    for (String sTableNameKey : oNonRuleDADTEntries.keySet()) {

      Set<String> oTableClasses = oNonRuleDADTEntries.get(sTableNameKey);

      for (String sClassName : oTableClasses) {

        // Only classes that descend from the base class are kept.
        if (!(oClassDef.isAncestorOf(sClassName)))
          continue;
        // Tables that appear in the shipped mappings are shipped tables, not customer tables, and
        // are skipped.
        if (aPRPCDataTableMappings.containsKey(sTableNameKey.toUpperCase()))
          continue;
        // Compares without regard to case, so the base class's own table is excluded however its
        // name is cased.
        if (!sTableName.equalsIgnoreCase(sTableNameKey.toLowerCase())) {
          addToMap(oTableClassesMap, sTableNameKey, sClassName);
          oLog.debug(() -> "Table, Class: " + sTableNameKey + ", " + sClassName);
        }

      }
    }
    return oTableClassesMap;
  }
}
