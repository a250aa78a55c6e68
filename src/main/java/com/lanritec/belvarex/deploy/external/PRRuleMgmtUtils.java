package com.lanritec.belvarex.deploy.external;

import com.lanritec.belvarex.deploy.external.importable.commands.ImportOptionCommand;
import com.lanritec.belvarex.deploy.external.util.EngineImportOptions;
import com.lanritec.belvarex.deploy.external.util.ICollector;
import com.lanritec.belvarex.deploy.external.util.IExport;
import com.lanritec.belvarex.deploy.external.util.IFileHolder;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.deploy.importable.ImportOptions;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.priv.rulemgmt.MgmtLog;
import com.lanritec.belvarex.priv.rulemgmt.PageKeeper;
import com.lanritec.belvarex.priv.rulemgmt.PegaArchive;
import com.lanritec.belvarex.priv.rulemgmt.RuleMgmtUtils;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.PRThread;

import java.io.OutputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

/**
 * Adds deploy-only operations such as library compilation, rule indexing and synchronized import
 * to the base rule management utilities.
 */
public interface PRRuleMgmtUtils extends RuleMgmtUtils
{

    /**
     * Registers this file's revision string with ModuleVersion once, on interface initialization.
     */
    String VERSION = ModuleVersion.register("$Id: PRRuleMgmtUtils.java 124118 2015-02-11 20:49:18Z DeveloperFour $");

    /**
     * Compile libraries embedded within the "archive" file.
     *
     * @param archive
     * @param logger
     * @param applicationRulesetVersion
     * @throws java.io.IOException
     * @throws com.lanritec.belvarex.pub.PRException
     */
    public void compileLibrariesEmbedded(PegaArchive archive, MgmtLog logger, String applicationRulesetVersion) throws java.io.IOException, com.lanritec.belvarex.pub.PRException;

    /**
     * When zipOutput is true, the export is written as a zip archive at destination.
     */
    IExport createExport(String destination, MgmtLog logger, boolean zipOutput) throws java.io.IOException;

    /**
     * initialRules seeds the export with rules before any further collection.
     */
    IExport createExport(String destination, MgmtLog logger, boolean zipOutput, List<String> initialRules) throws java.io.IOException;

    /**
     * Optional.empty() means no earlier ruleset version was found to upgrade from.
     */
    public Optional<String> getUpgradeFromRulesetVersion(PRThread thread)throws com.lanritec.belvarex.pub.PRException;

    /**
     * Returns whether indexing succeeded; lockReason is recorded on the lock held while the
     * indexer runs.
     */
    public boolean runRuleIndexer(String userName, boolean isSilentOperation, OutputStream logStream, boolean deleteStatuses, String lockReason);

    /**
     * The pageKeeper holds the pages of the synchronized inventory as it is imported.
     */
    public void importSynchronizedInventory(Inventory inventory, ImportOptions options, PageKeeper pageKeeper) throws com.lanritec.belvarex.pub.PRException;

    /**
     * Imports schema from a staging directory, not from an archive stream.
     */
    public void importSchemaForSync(Path stagePath, ImportOptions options) throws com.lanritec.belvarex.pub.PRException;

    @Override
    public EngineImportOptions createImportOptions();
    /**
     * The command maps are keyed by option name and are consumed by parseImportCommands.
     */
    public Map<String, ImportOptionCommand> getImportCodeOptionCommands();
    public Map<String, ImportOptionCommand> getImportRuleOptionCommands();
    public Map<String, ImportOptionCommand> getImportAppBundleOptionCommands();
    /**
     * Applies each recognized input from inputs to options using commandMap.
     */
    public void parseImportCommands(Map<String, ImportOptionCommand> commandMap, List<String> inputs, ImportOptions options);
    @Override
    public ICollector createCollector();
    
    
    /**
     * Constructs and returns a <code>PegaArchive</code> using the specified file holder.
     *
     * @param holder the file holder
     * @return PegaArchive
     * @throws InvalidStreamError
     */
    public PegaArchive createArchiveForRead (IFileHolder holder) throws InvalidStreamError;
    
    /**
     * Constructs and returns a <code>PegaArchive</code> using the specified file holder and map of customized properties.  
     *  
     * @param holder the file holder
     *  @param properties the map of updated properties
     * @return PegaArchive
     * @throws InvalidStreamError
     */
    public PegaArchive createArchiveForRead (IFileHolder holder, Properties properties) throws InvalidStreamError;
}
