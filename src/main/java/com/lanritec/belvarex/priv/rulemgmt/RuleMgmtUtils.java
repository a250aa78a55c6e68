/*
 * Declares the rule-management operations as one interface of method signatures, so all behavior
 * lives in implementing classes; its one method body is a default that always throws. Factory
 * methods (createInventory, createSearchInventory, createCollector, createRuleSetMaint,
 * createArchiveForRead, the create…Options methods) hand out objects that other methods here take
 * back. Inventories go to serializeInventory, synchronize and the validate…InRAP checks, and
 * option objects go to createImportAPI. Filters from createSearchInventoryFilter go to
 * SearchInventory's query methods.
 */
package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.deploy.AppRulesetQueryUtil;
import com.lanritec.belvarex.priv.deploy.importable.ImportCodeOptions;
import com.lanritec.belvarex.priv.deploy.importable.ImportOptions;
import com.lanritec.belvarex.priv.deploy.importable.ImportProcess;
import com.lanritec.belvarex.priv.deploy.importable.ImportRuleOptions;
import com.lanritec.belvarex.priv.deploy.importable.InteractiveImportProcessManager;
import com.lanritec.belvarex.priv.deploy.importable.NonInteractiveImportProcessManager;
import com.lanritec.belvarex.priv.restorepoint.RestorePointAPI;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.clipboard.PegaArchiveException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.reqres.RequestIN;
import com.lanritec.belvarex.pub.reqres.ResponseOUT;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.PRFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

public interface RuleMgmtUtils
{
  /**
   * VERSION is not a compile-time constant, so the register call runs when the interface is
   * initialized. Because this interface declares a default method, Java also initializes it when
   * any implementing class is initialized, so registration happens then too.
   */
  static final String VERSION = ModuleVersion.register("$Id: RuleMgmtUtils.java 207693 2016-08-11 23:17:59Z AlexMorgan $");
  
  /**
   * A compile-time constant, inlined at each use site, so reading it does not trigger the register
   * call above. Its value is prefixed with this interface's fully qualified name.
   */
  public static final String IMPORT_MOVE_LOG = "com.lanritec.belvarex.priv.rulemgmt.RuleMgmtUtils.IMPORT_TYPE_MOVE_LOG";
  
  public static final String IMPORT_SCHEMA_ARCHIVE = "com.lanritec.belvarex.priv.rulemgmt.RuleMgmtUtils.IMPORT_SCHEMA_ARCHIVE";
  
  /**
   * The six UTIL_JSR94_SVC_ constants share the prefix "Deployment.Utility." and differ only in
   * the final px segment.
   */
  public static final String UTIL_JSR94_SVC_EXPORTAPP = "Deployment.Utility.pxExportApp";
  
  public static final String UTIL_JSR94_SVC_RESAVE = "Deployment.Utility.pxResave";
  
  public static final String UTIL_JSR94_SVC_REINDEX = "Deployment.Utility.pxReindex";
  
  public static final String UTIL_JSR94_SVC_IMPORT_ARCHIVE = "Deployment.Utility.pxImportArchive";
  
  public static final String UTIL_JSR94_SVC_APPCONFIG = "Deployment.Utility.pxAppConfig";
  
  public static final String UTIL_JSR94_SVC_SYSTEMNAMECHANGE = "Deployment.Utility.pxChangeSystemName";
  
  /**
   * Turns an inventory into a byte array; deserializeInventory takes the matching stream form
   * back.
   */
  public abstract byte[] serializeInventory(Inventory inventory)
    throws IOException;
  
  /**
   * InvalidClassException is a subclass of IOException, so a caller that needs to tell it apart
   * must catch it before IOException.
   */
  public abstract Inventory deserializeInventory(InputStream in)
    throws ClassNotFoundException, InvalidClassException, IOException;
  
  public abstract byte[] serializeSearchInventory(SearchInventory searchInventory)
    throws IOException;
  
  /**
   * Returns the Inventory type rather than SearchInventory, so a caller needs a cast to reach the
   * search methods on what serializeSearchInventory wrote.
   */
  public abstract Inventory deserializeSearchInventory(InputStream in)
    throws ClassNotFoundException, InvalidClassException, IOException;
  
  /**
   * The default body ignores its argument, null included, and always throws
   * UnsupportedOperationException, never the declared PRException, unless an implementation
   * overrides it.
   */
  @Deprecated
  public default void markInventoryForConsumption(Inventory inventory)
      throws PRException
  {
      throw new UnsupportedOperationException("markInventoryForConsumption is no longer supported");
  }
  
  public abstract Inventory synchronize(Inventory inventory)
    throws PRException;
  
  public abstract void runPurgeArchive(ClipboardPage page, PublicAPI tools)
    throws PRException;
  
  public abstract void runSkimming(ClipboardPage page, PublicAPI tools);
  
  /**
   * Deprecated but still abstract, so every implementation must still supply it.
   */
  @Deprecated
  public abstract void buildImportResultAndPerformPostImport(ClipboardPage page)
    throws PRException;
  
  /**
   * This overload and the one two below take the same three types in a different order (flag
   * before or after the page), so the argument position alone selects between them.
   */
  @Deprecated
  public abstract Export createExport(String fileName, boolean flag, ClipboardPage page)
    throws IOException;
  
  public abstract Export createExport(String fileName, ClipboardPage page)
    throws IOException;
  
  public abstract Export createExport(String fileName, ClipboardPage page, boolean flag)
    throws IOException;
  
  /**
   * Adds a list of names to the flagged form above.
   */
  public abstract Export createExport(String fileName, ClipboardPage page, boolean flag, List<String> names)
    throws IOException;
  
  public abstract Inventory createInventory(int mode);
  
  /**
   * Returns the nested Inventory.InventoryInstance type, the same type SearchInventory.get
   * returns.
   */
  public abstract Inventory.InventoryInstance createInventoryInstance(ClipboardPage page)
    throws InvalidStreamError;
  
  public abstract SearchInventory createSearchInventory();
  
  public abstract SearchInventory.SearchInventoryFilter createSearchInventoryFilter();
  
  public abstract ArchiveInfo createArchiveInfo();
  
  /**
   * The three createArchiveForRead overloads accept a file name, a PRFile, or a PRFile with
   * Properties, and each signals a bad stream with InvalidStreamError.
   */
  public abstract PegaArchive createArchiveForRead(String fileName)
    throws InvalidStreamError;
  
  public abstract PegaArchive createArchiveForRead(PRFile file)
    throws InvalidStreamError;
  
  public abstract PegaArchive createArchiveForRead(PRFile file, Properties properties)
    throws InvalidStreamError;
  
  public abstract ImportableInfo readArchiveInfo(String fileName)
    throws PegaArchiveException;
  
  /**
   * The four deprecated readArchive overloads mirror the createArchiveForRead shapes but return
   * Importable and throw PegaArchiveException instead.
   */
  @Deprecated
  public abstract Importable readArchive(PRFile file)
    throws PegaArchiveException;
  
  @Deprecated
  public abstract Importable readArchive(PRFile file, Properties properties)
    throws PegaArchiveException;
  
  @Deprecated
  public abstract Importable readArchive(String fileName)
    throws PegaArchiveException;
  
  @Deprecated
  public abstract Importable readArchive(String fileName, Properties properties)
    throws PegaArchiveException;
  
  @Deprecated
  public abstract MissingDependencies getMissingDependencies(Importable importable)
    throws PRException;
  
  public abstract ApplicationPackagingTools getPackagingTools();
  
  @Deprecated
  public abstract List<ProductMetadata> getListOfMissingProductDependencies(Importable importable)
    throws PRException;
  
  public abstract MgmtLog createManagementLog(ClipboardPage page);
  
  /**
   * Returns a ClipboardPage, the type createManagementLog accepts.
   */
  public abstract ClipboardPage createManagementLogPage(String name);
  
  @Deprecated
  public abstract boolean compileLibraries(PegaArchive archive, MgmtLog log)
    throws DatabaseException;
  
  /**
   * Five createCollector overloads take two strings, two raw Collections, an int mode, a boolean,
   * or nothing.
   */
  public abstract Collector createCollector(String first, String second);
  
  public abstract Collector createCollector(Collection first, Collection second);
  
  public abstract Collector createCollector(int mode);
  
  public abstract Collector createCollector();
  
  public abstract Collector createCollector(boolean flag);
  
  public abstract RuleSetMaint createRuleSetMaint();
  
  /**
   * Same factory as above with an int mode added.
   */
  public abstract RuleSetMaint createRuleSetMaint(int mode);
  
  @Deprecated
  public abstract void validateForMTImport(Inventory inventory)
    throws PRException;
  
  @Deprecated
  public abstract void validateForMTSave(ClipboardPage page)
    throws PRException;
  
  public abstract boolean canEditRole(String role)
    throws PRException;
  
  /**
   * Writes its output to the given stream and reports through a boolean; the overload below adds a
   * second boolean.
   */
  public abstract boolean runRuleIndexer(String name, boolean flag, OutputStream out);
  
  public abstract boolean runRuleIndexer(String name, boolean flag1, OutputStream out, boolean flag2);
  
  public abstract boolean runPropertyExposer(String name, boolean flag, OutputStream out);
  
  public abstract void runPropertyExposerAndLogResults(String name, boolean flag, ClipboardPage page)
    throws PRException;
  
  /**
   * Unlike the boolean-returning runners above, this takes an options object, returns a result
   * object, and declares BadInputException.
   */
  public abstract ReindexAndExposeResult runReindexAndExpose(ReindexAndExposeOptions options)
    throws BadInputException;
  
  public abstract ResponseOUT runProcessor(RequestIN request)
    throws PRException;
  
  /**
   * Returns a raw List, so callers get untyped elements.
   */
  public abstract List getDependentRuleSetList(String first, String second);
  
  /**
   * The Optional return lets an implementation report that there is no value instead of returning
   * null.
   */
  public abstract Optional<String> getUpgradeFromVersion()
    throws PRException;
  
  public abstract ClipboardPage getThirdPartyJars();
  
  public abstract void upgradeRulesetContext(ClipboardPage page);
  
  public abstract String getSLAAccessGroup(ClipboardPage page);
  
  /**
   * Takes five positional String arguments before the map, so the caller must keep their order.
   */
  public abstract void updateABVRulesetAppContext(PegaAPI tools, String arg1, String arg2, String arg3, String arg4, String arg5, Map<String, ABVRulesetContext> contexts)
    throws PRException;
  
  @Deprecated
  public abstract String formatSQLStatement(String first, String second, boolean flag, PRThread thread);
  
  @Deprecated
  public abstract ImportValidator getImportValidator(Database database)
    throws PRException;
  
  public abstract void testDBNameConnection(PRThread thread, ClipboardPage page)
    throws PRException;
  
  public abstract Map<String, Set<String>> validateSchemaTablesInRAP(Inventory inventory)
    throws PRException;
  
  public abstract Map<String, Set<String>> validateColumnTypesInRAP(Inventory inventory)
    throws DatabaseException, PRException;
  
  /**
   * Returns an int, while updateExistingApplications with the same parameters returns nothing.
   */
  public abstract int upgradeCustomerApplications(PRThread thread, String name)
    throws PRException;
  
  public abstract void updateExistingApplications(PRThread thread, String name)
    throws PRException;
  
  public abstract RestorePointAPI getRestorePointAPI();
  
  /**
   * The three rollback methods take two, three and four strings respectively.
   */
  public abstract void rollbackSystem(String first, String second)
    throws PRException;
  
  public abstract void rollbackUser(String first, String second, String third)
    throws PRException;
  
  public abstract void rollbackApplication(String first, String second, String third, String fourth)
    throws PRException;
  
  public abstract void saveHistory(PRThread thread, String first, String second, String third, ClipboardPage page);
  
  public abstract void scanClassAndDescendantsForUnpopulatedColumn(PRThread thread, String first, String second)
    throws PRException;
  
  public abstract boolean useExplicitDDLForZos();
  
  /**
   * createImportCodeOptions and createImportRuleOptions return their own subtypes, while the
   * page-keeper and schema-sync factories return plain ImportOptions. Any of these results fits
   * createImportAPI(file, options).
   */
  public abstract ImportOptions createImportOptions();
  
  public abstract ImportCodeOptions createImportCodeOptions();
  
  public abstract ImportRuleOptions createImportRuleOptions();
  
  public abstract ImportOptions createImportPageKeeperOptions();
  
  public abstract ImportOptions createSchemaSyncImportOptions();
  
  /**
   * The overload chosen sets the manager type: a file alone gives an interactive manager, and
   * adding options gives a non-interactive one.
   */
  public abstract InteractiveImportProcessManager createImportAPI(PRFile file);
  
  public abstract NonInteractiveImportProcessManager createImportAPI(PRFile file, ImportOptions options);
  
  public abstract ImportProcess getImportComponentFromComponentPage(ClipboardPage page);

  /**
   * fetchArchiveInfo and fetchArchiveContents each come in a PRFile form and an
   * InputStream-plus-ruleset-name form, all returning ArchiveMetaInfo.
   */
  public abstract ArchiveMetaInfo fetchArchiveInfo(PRFile file) throws PRException;

  public abstract ArchiveMetaInfo fetchArchiveInfo(InputStream packageFile, String ruleSetName) throws PRException;
  
  public abstract ArchiveMetaInfo fetchArchiveContents(PRFile file) throws PRException;

  public abstract ArchiveMetaInfo fetchArchiveContents(InputStream packageFile, String ruleSetName) throws PRException;
  
  public abstract Collection<String> getShippedStorageClasses();
  
  public abstract boolean isMappedToExternalTable(String className)
    throws DatabaseException;
  
  public abstract ClipboardPage fetchAppConfigValue(String first, String second, String third, String fourth)
    throws PRException;
  
  public abstract boolean versionIsLessThan(String first, String second);
  
  public abstract void disableOperators()
    throws PRException;
  
  public abstract void disableOperators(List<String> operators)
    throws PRException;
  
  /**
   * Declares both the platform DatabaseException and the JDBC SQLException.
   */
  public abstract Set<String> queryForRuleSets(boolean flag)
    throws DatabaseException, SQLException;
  
  public abstract void processRuleQueueItems(PRThread thread)
    throws PRException;
  
  public abstract boolean isCheckedOutRulesExists(String first, String second, String third)
    throws DatabaseException;
  
  public abstract void migrateInstancesForClass(String first, String second, String third, String fourth, String fifth)
    throws PRException;
  
  public abstract void runQueuedRevalidateAndSaveJob(ClipboardPage page)
    throws PRException;
  
  /**
   * The owner and purpose methods below take the routingInfo argument and the first four arguments
   * of this method respectively. Their String results match the owner and purpose parameters of
   * fetchSettingValue.
   */
  public abstract boolean generateDASSForAnRASS(String className, String ruleset, String version, String previousVersion, String ruleName, String routingInfo);
  
  public abstract String generateDASSOwnerForAnRASS(String routingInfo);
  
  public abstract String generateDASSPurposeForAnRASS(String className, String ruleset, String version, String previousVersion);
  
  public abstract String fetchSettingValue(String owner, String purpose, String ruleset, String rulesetVersion, String level);
  
  public abstract void removeDatapageOnAllThreads(String name, ParameterPage params);
  
  public abstract AppRulesetQueryUtil getAppRulesetQueryUtil();
  
  public abstract void updateDASSFromService(Collection<PRFile> files, ClipboardPage page, PRThread thread)
    throws PRException;
  
  public abstract void runQueuedUpdateDependentApplicationsJob(ClipboardPage page)
    throws PRException;

  public abstract boolean isImportRestricted();
}
