/*
 * Static entry points that build import process managers for an archive. Each public builder first
 * requires a thread context. ProcessGenerator then turns the archive and options into import
 * processes, a log manager and an archive closer, and ImportProcessManagerImpl.Builder assembles
 * these into a manager. Three preset option sets cover interactive UI imports, restore-mode system
 * utility imports and schema sync. The class also configures the JarLoaderTool that
 * CodeImportProcessImpl uses for directory imports.
 */
package com.lanritec.belvarex.deploy.internal.importable;

import com.lanritec.belvarex.deploy.external.util.IFileHolder;
import com.lanritec.belvarex.deploy.internal.archive.PageKeeperArchive;
import com.lanritec.belvarex.deploy.internal.util.IImportCodeOptions;
import com.lanritec.belvarex.deploy.internal.util.IImportOptions;
import com.lanritec.belvarex.deploy.internal.util.ImportOptionsImpl;
import com.lanritec.belvarex.internal.bootstrap.phase2.util.JarLoaderTool;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.deploy.DeploymentException;
import com.lanritec.belvarex.priv.deploy.DeploymentProgress;
import com.lanritec.belvarex.priv.deploy.importable.ImportMode;
import com.lanritec.belvarex.priv.deploy.importable.InteractiveImportProcessManager;
import com.lanritec.belvarex.priv.deploy.importable.NonInteractiveImportProcessManager;
import com.lanritec.belvarex.priv.rulemgmt.ImportChannel;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.PRFile;

import java.util.List;

public class ImportFactory
{
	private static final String VERSION = ModuleVersion.register("$Id:$");
    
    /**
     * Creates an import process manager for the archive, using the interactive import options.
     *
     * @param archive the PR file representing the archive to import
     * @return the import process manager
     */
    public static InteractiveImportProcessManager createInteractiveImportProcessManager(PRFile archive)
    {
        verifyThreadExistence();
        return buildProcessManager(archive, getInteractiveImportOptions());
    }

    /**
     * The caller supplies the options, so no mode or channel is preset here.
     */
    public static NonInteractiveImportProcessManager createNonInteractiveImportProcessManager(PRFile archive, IImportOptions aOptions)
    {
        verifyThreadExistence();
        return buildProcessManager(archive, aOptions);
    }

    public static NonInteractiveImportProcessManager createNonInteractiveImportProcessManager(PageKeeperArchive archive, IImportOptions aOptions)
    {
        verifyThreadExistence();
        return buildProcessManager(archive, aOptions);
    }

    /**
     * Schema-only variant: its processes come from generateFromSchemaArchive rather than
     * generateFromArchive.
     */
    public static NonInteractiveImportProcessManager createNonInteractiveImportProcessManagerForSchema(IFileHolder archive, IImportOptions aOptions)
    {
        verifyThreadExistence();
        return buildSchemaProcessManager(archive, aOptions);
    }
    
    /**
     * Does an import using the interactive import options.
     * 
     * @param archive the PR file representing the archive to import
     * @return the progress of the deployment
     * @throws DeploymentException Problems with processing
     */
    public static DeploymentProgress doImport(PRFile archive) throws DeploymentException
    {
        verifyThreadExistence();
        // Builds a manager with the interactive options and runs it at once, returning only its
        // progress.
        return buildProcessManager(archive, getInteractiveImportOptions()).doImport();
    }

    /**
     * Some import options for running normally using the UI.
     * 
     * @return the interactive import options
     */
    public static IImportOptions getInteractiveImportOptions()
    {
        // A new options object is built on every call, so a caller can change it without affecting
        // other imports.
        IImportOptions options = new ImportOptionsImpl();
        options.setMode(ImportMode.IMPORT);
        options.setAllowImportWithMissingDependencies(true);
        options.setFailOnMTValidationErrorsImmediately(false);
        options.setImportChannel(ImportChannel.UI);
        options.setAllowInheritedDADNs(true);
        options.setFailOnSchemaChangeFailure(false);
        return options;
    }

    public static IImportOptions getPageKeeperImportOptions()
    {
        IImportOptions options = new ImportOptionsImpl();
        // Restore mode through the system utility channel, with missing-NRR checks and both pre-
        // and post-import extension points turned off.
        options.setMode(ImportMode.RESTORE);
        options.setAllowImportWithMissingDependencies(true);
        options.setAllowInheritedDADNs(true);
        options.setFailOnMTValidationErrorsImmediately(false);
        options.setImportChannel(ImportChannel.SYSTEM_UTILITY);
        options.getRuleOptions().setCheckforMissingNRRs(false);
        options.setRunPreImportExtensionPoints(false);
        options.setRunPostImportExtensionPoints(false);
        return options;
    }

    public static IImportOptions getSchemaSyncImportOptions()
    {
        // Unlike the other presets, no mode is set here, so whatever ImportOptionsImpl starts with
        // applies.
        IImportOptions options = new ImportOptionsImpl();
        options.setFailOnMTValidationErrorsImmediately(false);
        options.setImportChannel(ImportChannel.SYSTEM_UTILITY);
        options.setRunPreImportExtensionPoints(false);
        options.setRunPostImportExtensionPoints(false);
        return options;
    }

    // // PRIVATE STATIC METHODS // //

    private static void verifyThreadExistence()
    {
        // Every public builder calls this check first, since processes rely on the thread context;
        // for example, CodeImportProcessImpl gets the database from ThreadContainer.get().
        if (null == ThreadContainer.get())
        {
            throw new IllegalStateException("ImportProcessManager can only be run inside a thread context");
        }
    }

    private static ImportProcessManagerImpl buildProcessManager(PageKeeperArchive archive, IImportOptions options)
    {
        ProcessGenerator.ProcessGenerationResult processResult = generateImportProcesses(archive, options);

        return buildProcessManagerFromGeneratorResult(options, processResult);
    }

    private static ImportProcessManagerImpl buildSchemaProcessManager(IFileHolder archive, IImportOptions options)
    {
        ProcessGenerator.ProcessGenerationResult processResult = generateSchemaImportProcesses(archive, options);

        return buildProcessManagerFromGeneratorResult(options, processResult);
    }

    private static ImportProcessManagerImpl buildProcessManager(PRFile archive, IImportOptions options)
    {
        ProcessGenerator.ProcessGenerationResult processResult = generateImportProcesses(archive, options);

        return buildProcessManagerFromGeneratorResult(options, processResult);
    }

    private static ImportProcessManagerImpl buildProcessManagerFromGeneratorResult(IImportOptions options, ProcessGenerator.ProcessGenerationResult processResult)
    {
        // Adds every generated process in list order, then attaches the generator's log manager
        // and archive closer along with the options.
        ImportProcessManagerImpl.Builder builder = new ImportProcessManagerImpl.Builder();
        builder.withLogManager(processResult.getLogManager());

        List<IImportProcess> components = processResult.getProcesses();

        for (IImportProcess importComponent : components)
        {
            builder.withComponent(importComponent);
        }

        return builder.withArchiveCloser(processResult.getArchiveCloser()).withOptions(options).build();
    }

    private static ProcessGenerator.ProcessGenerationResult generateImportProcesses(PRFile archive, IImportOptions options)
    { 
        // A new ProcessGenerator is created per call, so no generator state is shared between
        // imports.
        return new ProcessGenerator().generateFromArchive(archive, options);
    }

    private static ProcessGenerator.ProcessGenerationResult generateImportProcesses(PageKeeperArchive archive, IImportOptions options)
    { 
        return new ProcessGenerator().generateFromArchive(archive, options);
    }

    private static ProcessGenerator.ProcessGenerationResult generateSchemaImportProcesses(IFileHolder archive, IImportOptions options)
    {
        return new ProcessGenerator().generateFromSchemaArchive(archive, options);
    }

    /**
     * Configures a JarLoaderTool from code options in one of two modes, then validates the
     * arguments and opens its database connection before returning. The caller owns the tool and
     * should shut it down, as CodeImportProcessImpl does in a finally block.
     */
    public static JarLoaderTool createJarLoaderToolWithConfig(IImportCodeOptions options)
    {
    	JarLoaderTool jlt = new JarLoaderTool();

        // Any one of the three config flags selects config mode. That mode uses a fixed codeset
        // name, the options' version, an empty patch date, and the options' file path and output
        // directory, and ignores the load, patch and analyze settings.
        if (options.isConfigList() || options.isConfigExtract() || options.isConfigImport()) {
        	jlt.setConfigExtract(options.isConfigExtract());
      	    jlt.setConfigImport(options.isConfigImport());
      	    jlt.setConfigList(options.isConfigList());
        	jlt.setCodeset("pega-enginecode");
            jlt.setCodesetVersion(options.getCodesetVersion());
            jlt.setPatchDate("");
            jlt.setForce(options.isForce());
            jlt.setFilePath(options.getAbsoluteFilePath());
            jlt.setOutputDirectory(options.getOutputDirectory());
        } else {
            jlt.setCodeset(options.getCodeset());
            jlt.setCodesetVersion(options.getCodesetVersion());
            jlt.setPatchDate(options.getPatchDate());
            jlt.setForce(options.isForce());
            jlt.setInstall(options.isInstall());
            jlt.setListMembers(options.isList());
            jlt.setLoadMembers(options.isLoad());
            // loadAll and store each force member loading on, overriding isLoad; for example,
            // isLoad false with isStore true still loads members.
            if (options.isLoadAll()) {
                jlt.setLoadMembers(true);
                jlt.setLoadAll(true);
            }
            if (options.isStore()) {
                jlt.setLoadMembers(true);
                jlt.setStoreAllJars(true);
            }
            jlt.setPatch(options.isPatch());
            jlt.setRemove(options.isRemove());
            jlt.setSHA1Only(options.isShaOnly());
            jlt.setFailOnError(options.isFailOnError());
            jlt.setAnalyzeMembers(options.isAnalyze());
            // analyzeAll likewise forces member analysis on and adds best-compression analysis.
            if (options.isAnalyzeAll()) {
                jlt.setAnalyzeMembers(true);
                jlt.setAnalyzeBestCompression(true);
            }
            // Best compression can only be switched on here, never off.
            if (options.isBestCompression()) {
                jlt.setBestCompression();
            }
        }
       	// Validation runs before the connection opens, so bad arguments fail before any database
       	// work.
       	jlt.validateArguments();
    	jlt.initDBConnection();
        return jlt;
    }

}
