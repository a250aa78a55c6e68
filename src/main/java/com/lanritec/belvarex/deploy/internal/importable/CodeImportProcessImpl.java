/*
 * Runs the code step of an import, driven by a CodeStrategy that is either a single jar archive or
 * a directory. The codeset name and version are resolved from the setter overrides first, then
 * from the import's code options, then from the archive's own info. The resolved values are then
 * written into the log page, the loader options and the inventory. preExecuteStep can create a
 * Data-Admin-System-Setting instance for the codeset before loading. invokeImport then loads a
 * directory through a JarLoaderTool or an archive through an ArchiveLoader, and isPatch switches
 * each path into patch behaviour. The setters only take effect if they are called before
 * execution.
 */
package com.lanritec.belvarex.deploy.internal.importable;

import com.google.common.base.Strings;
import com.lanritec.belvarex.deploy.internal.archive.JavaArchiveImpl;
import com.lanritec.belvarex.deploy.internal.archive.info.CarInfo;
import com.lanritec.belvarex.deploy.internal.archive.metadata.ArchiveMetadataImpl;
import com.lanritec.belvarex.deploy.internal.archive.metadata.populators.CodeArchiveMetadataPopulatorImpl;
import com.lanritec.belvarex.deploy.internal.inventory.CarInventory;
import com.lanritec.belvarex.deploy.internal.loaders.ArchiveLoader;
import com.lanritec.belvarex.deploy.internal.loaders.LoaderFactory;
import com.lanritec.belvarex.deploy.internal.util.IImportCodeOptions;
import com.lanritec.belvarex.deploy.internal.util.IMgmtLog;
import com.lanritec.belvarex.deploy.internal.util.MoveLog;
import com.lanritec.belvarex.internal.bootstrap.phase2.util.JarLoaderTool;
import com.lanritec.belvarex.internal.bootstrap.phase2.util.ResourceFilter;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.deploy.DeploymentException;
import com.lanritec.belvarex.priv.deploy.importable.CodeImportProcess;
import com.lanritec.belvarex.priv.deploy.importable.ImportProcess;
import com.lanritec.belvarex.priv.rulemgmt.ImportableInventory;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.io.IOException;
import java.util.Optional;

/**
 * <p>
 * An import process for a jar file (codeset).
 * </p>
 */
public class CodeImportProcessImpl extends AbstractArchiveImportProcess<JavaArchiveImpl> implements CodeImportProcess {
  
    private static final long   serialVersionUID = 1L;

    private static final String VERSION          = ModuleVersion.register("$Id:$");

    private static final LogHelper oLog = new LogHelper(CodeImportProcessImpl.class);

    /**
     * Data access for codeset setting lookup and creation, for checking whether a third-party jar
     * exists, and for the fallback resource filter used by directory patches.
     */
    private final CodeImportProcessDataModel model;
    /**
     * Set only by setCreateCodeSetDASS and never reset. When true, preExecuteStep creates the
     * codeset setting if it is missing, but only for archive imports.
     */
    private boolean createCodeSetDASS = false;
    /**
     * Highest-priority codeset name. For directory imports it is also returned as the component
     * name, so that name stays null unless setCodeSetName was called.
     */
    private String overrideCodeSetName = null;
    /**
     * Highest-priority codeset version, resolved the same way as the name override.
     */
    private String overrideCodeSetVersion = null;
    /**
     * Replaces the options' patch date only when it is non-empty; null or empty leaves the option
     * value as it was.
     */
    private String overridePatchDate = null;
    /**
     * When true, populateMetadata returns at once, because the enclosing archive fills the
     * metadata.
     */
    private final boolean hasParentArchive;
  
    /**
     * The same object passed to the superclass, kept under its narrower type so that isDir can be
     * called.
     */
    private final CodeStrategy codeStrategy;
    
    /**
     * Switches both import paths into patch mode. Directories merge keeping new content, use a
     * resource filter and skip member loading; archives get patch on and load off.
     */
    private boolean isPatch =  false;

    /**
     * Defaults to having no parent archive, so populateMetadata opens the archive and fills the
     * metadata itself.
     */
    public CodeImportProcessImpl(CodeStrategy strategy, CodeImportProcessDataModel model) {
        this(strategy, model, false);
    }
    
    public CodeImportProcessImpl(CodeStrategy strategy, CodeImportProcessDataModel model, boolean hasParentArchive) {
        super(strategy);
        this.codeStrategy = strategy;
        this.model = model;
        this.hasParentArchive = hasParentArchive;
    }
    @Override
    public String getComponentName() {
        // A directory has no archive name, so the codeset override stands in as the component
        // name.
        if (codeStrategy.isDir()) {
            return overrideCodeSetName;
        } else {
            return super.getComponentName();
        }
    }
    
    @Override
    public void setCodeSetName(String aCodeSet) {
        overrideCodeSetName = aCodeSet;
    }
    
    @Override
    public void setCodeSetVersion(String aVersion) {
        overrideCodeSetVersion = aVersion;
    }
    
    public void setPatchDate(String patchDate) {
        overridePatchDate = patchDate;
    }
  
    public void setIsPatch(boolean isPatch)
    {
      this.isPatch = isPatch;  
    }

    @Override
    public String getProcessClass() {
        return "Embed-ImportComponent-Code"; //$NON-NLS-1$
    }
  
    @Override
    public boolean codeSetOriginallyAbsent() {
        Optional<JavaArchiveImpl> imp = strategy.getImportable();
        if (codeStrategy.isDir()) {
            return false;
        } else {
            // True only when the archive's info map holds the string "true" under CodeSet-Default;
            // a missing key compares unequal and gives false.
            return Boolean.toString(true).equals(imp.get().getImportableInfo().getInfoMap().get("CodeSet-Default"));
        }
    }
  
    @Override
    public void setCreateCodeSetDASS() {
        createCodeSetDASS = true;
    }
  
    @Override
    public boolean doesJarExist() {
        // Directory imports never report an existing jar, and the model lookup is skipped for
        // them.
        if (codeStrategy.isDir()) {
            return false;
        }
        return model.doesThirdPartyJarExistInCodeSet(getComponentName(), getCodeSetName(), getCodeSetVersion());
    }
  
    @Override
    public String getCodeSetName() {
        // Resolution order is setter override, then options codeset, then the archive's CarInfo,
        // and null and empty both count as unset at each level. For example, an empty override
        // with an options codeset of "MyCodeset" resolves to "MyCodeset".
        if (!Strings.isNullOrEmpty(overrideCodeSetName)) {
            return overrideCodeSetName;
        } else if (!Strings.isNullOrEmpty(options.getCodeOptions().getCodeset())) {
            return options.getCodeOptions().getCodeset();
        } else {
            return ((CarInfo) getImportable().getImportableInfo()).getCodeSetName();
        }
    }
  
    @Override
    public String getCodeSetVersion() {
        // Uses the same three-level order as getCodeSetName, applied to the version.
        if (!Strings.isNullOrEmpty(overrideCodeSetVersion)) {
            return overrideCodeSetVersion;
        } else if (!Strings.isNullOrEmpty(options.getCodeOptions().getCodesetVersion())) {
            return options.getCodeOptions().getCodesetVersion();
        } else {
            return ((CarInfo) getImportable().getImportableInfo()).getCodeSetVersion();
        }
    }
  
    @Override
    protected void preExecuteStep() throws DeploymentException {
        final String codeSetName = getCodeSetName();
        try {
            // isDir is checked first, so directories never reach the model. The existence check
            // keeps an existing setting from being created a second time.
            if (!codeStrategy.isDir() && createCodeSetDASS && !model.doesCodeSetDASSExist(codeSetName)) {
                model.createCodeSetDASS(codeSetName, getCodeSetVersion());
            }
        } catch (DatabaseException e) {
            // Database failures are rewrapped so the caller sees a deployment failure, with the
            // original exception kept as the cause.
            throw new DeploymentException("Failed to create Data-Admin-System-Setting instance for codeset", e);
        }
    }
  
    @Override
    public ProcessType getType() {
        return ImportProcess.ProcessType.CODE;
    }

    @Override
    public boolean shouldSkip() {
        return options.isSkipCode();
    }

    @Override
    public void populateMetadata(ArchiveMetadataImpl aMetadata) throws PRException {
        if (hasParentArchive) {
            /*
             * The parent archive populates the metadata.
             */
            return;
        }
        
        // The archive must be open before its importable is handed to the populator.
        try {
            open();
        } catch (IOException e) {
            throw new PRException(e);
        }

        new CodeArchiveMetadataPopulatorImpl(new MoveLog(null), getImportable(), aMetadata).populateMetadata();
    }

    @Override
    protected void invokeImport(IMgmtLog log) throws PRException {
        // The resolved codeset, version and patch date are written into the result of copy(), not
        // into the shared code options.
        IImportCodeOptions opts = options.getCodeOptions().copy();
        
        // String.valueOf writes the text "null" when no name or version resolved, rather than
        // failing.
        log.getLogPage().putString("pyImportOptions(codeset)", String.valueOf(getCodeSetName()));
        log.getLogPage().putString("pyImportOptions(codesetVersion)", String.valueOf(getCodeSetVersion()));
        
        opts.setCodeset(getCodeSetName());
        opts.setCodesetVersion(getCodeSetVersion());
        
        if (!Strings.isNullOrEmpty(overridePatchDate)) {
            opts.setPatchDate(overridePatchDate);
        }
        
        if (codeStrategy.isDir()) {
            
            // A whole directory counts as one record, which matches the single increment after
            // importPath.
            log.setTotalRecords(1);
            
            // Building the tool also validates its arguments and opens its database connection.
            // The finally block calls shutdown even when importPath throws.
            JarLoaderTool jlt = ImportFactory.createJarLoaderToolWithConfig(opts);
            try {
                
                if (isPatch) {
                    jlt.setLoadMembers(false);
                    // A filter set in the options wins; the model's filter is used only when the
                    // options hold none.
                    ResourceFilter filter = opts.getResourceFilter().orNull();
                    if (filter == null) {
                        filter = model.getResourceFilter();
                    }
                    jlt.setMergeKeepNew(true);
                    jlt.setResourceFilter(filter);
                }
                
                jlt.importPath(strategy.getFilePath());
                log.incrementRecordsMovedCount(ThreadContainer.get().getDatabase(), strategy.getFileName());
            } finally {
                jlt.shutdown();
            }
            
        } else {
            // The patch and load flags go on a further copy, so opts keeps the values built above.
            IImportCodeOptions myOpts = opts.copy();
    
            
            if (isPatch) {
                myOpts.setPatch(true);
                myOpts.setLoad(false);
            }
            
            @SuppressWarnings("unchecked")
            ArchiveLoader<JavaArchiveImpl> loader  = LoaderFactory.getJavaArchiveLoader(myOpts);
            loader.setMoveLog(log);
            // An archive strategy must supply an importable; when it is empty, the import fails
            // here with IllegalStateException.
            loader.importContents(strategy.getImportable().orElseThrow(() -> new IllegalStateException("Code Archive Imports must have an Importable.")));
            
         }
    }

    @Override
    public boolean shouldShowContents() {
        return true;
    }

    @Override
    public boolean hasInstances() {
        // A directory always counts as having instances; for an archive the superclass decides.
        return codeStrategy.isDir() || super.hasInstances();
    }

    @SuppressWarnings("unchecked")
    @Override
    public ImportableInventory getInventory() {
        if (codeStrategy.isDir()) {
            return super.getInventory();
        }
        // The archive inventory is given the resolved codeset name and version, so it matches what
        // invokeImport loads.
        CarInventory inv = strategy.getImportable().get().getImportableInventory();
        inv.setCodeSetName(getCodeSetName());
        inv.setCodeSetVersion(getCodeSetVersion());
        return inv;
    }
  
}
