/*
 * Hands a code archive to a new jar loader tool for each import. Every option is copied onto the
 * tool, the arguments are validated, its database connection is opened, and the file is loaded by
 * its absolute path. A nonzero result from the load, or an argument or state error from the tool,
 * becomes a PRException, and the tool is shut down in every case. Progress messages go to the move
 * log when one has been set.
 */
package com.lanritec.belvarex.deploy.internal.loaders;

import com.lanritec.belvarex.deploy.internal.archive.JavaArchiveImpl;
import com.lanritec.belvarex.deploy.internal.util.IImportCodeOptions;
import com.lanritec.belvarex.deploy.internal.util.IMgmtLog;
import com.lanritec.belvarex.internal.bootstrap.phase2.util.JarLoaderTool;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;

/**
 * Loads a code archive (a jar) into the engine class table of the code set the options name,
 * through the engine's jar loader, with the options' operation (load, load all, patch, remove,
 * list, store, SHA only, install, analyze) and patch date (now when none is given).
 */
public class JavaArchiveLoader implements ArchiveLoader<JavaArchiveImpl>
{
    private static final String VERSION = ModuleVersion.register("$Id: JavaArchiveLoader.java $");

    private final IImportCodeOptions mOptions;
    /**
     * Optional: when no log is set, progress messages are dropped.
     */
    private IMgmtLog mMoveLog;

    public JavaArchiveLoader(IImportCodeOptions aOptions)
    {
        mOptions = aOptions;
    }

    @Override
    public void importContents(JavaArchiveImpl archive) throws PRException
    {
        // A fresh tool is made for each import and shut down in finally, so none outlives the
        // call.
        JarLoaderTool tool = new JarLoaderTool();
        try
        {
            // remove first: it decides what an empty patch date means
            tool.setRemove(mOptions.isRemove());
            tool.setCodeset(mOptions.getCodeset());
            // A null version or patch date becomes an empty string for the tool.
            tool.setCodesetVersion(mOptions.getCodesetVersion() == null ? "" : mOptions.getCodesetVersion());
            tool.setPatchDate(mOptions.getPatchDate() == null ? "" : mOptions.getPatchDate());
            tool.setLoadMembers(mOptions.isLoad());
            tool.setLoadAll(mOptions.isLoadAll());
            tool.setPatch(mOptions.isPatch());
            tool.setListMembers(mOptions.isList());
            tool.setStoreAllJars(mOptions.isStore());
            tool.setSHA1Only(mOptions.isShaOnly());
            tool.setForce(mOptions.isForce());
            tool.setInstall(mOptions.isInstall());
            tool.setFailOnError(mOptions.isFailOnError());
            tool.setAnalyzeMembers(mOptions.isAnalyze());
            tool.setAnalyzeBestCompression(mOptions.isAnalyzeAll());
            // Best compression can only be switched on here, since its setter takes no argument.
            if (mOptions.isBestCompression())
            {
                tool.setBestCompression();
            }
            if (mOptions.getResourceFilter().isPresent())
            {
                tool.setResourceFilter(mOptions.getResourceFilter().get());
            }
            // Validation runs after every setting and before the database connection, so a bad
            // combination is rejected before connecting.
            tool.validateArguments();
            tool.initDBConnection();
            log("Loading " + archive.getFileName() + " into code set " + mOptions.getCodeset() + " "
                    + mOptions.getCodesetVersion());
            // Any nonzero return code counts as failure.
            if (tool.importPath(archive.getFile().getAbsolutePath()) != 0)
            {
                throw new PRException("Loading the code archive " + archive.getFileName() + " failed; see the log");
            }
            log("Loaded " + archive.getFileName());
        }
        catch (IllegalArgumentException | IllegalStateException e)
        {
            // Argument and state errors from the tool are wrapped with the archive name and their
            // message, and the cause is kept.
            throw new PRException("The code archive " + archive.getFileName() + " cannot be loaded: " + e.getMessage(), e);
        }
        finally
        {
            tool.shutdown();
        }
    }

    @Override
    public IMgmtLog getMoveLog()
    {
        return mMoveLog;
    }

    @Override
    public void setMoveLog(IMgmtLog moveLog)
    {
        mMoveLog = moveLog;
    }

    private void log(String aMessage)
    {
        if (mMoveLog != null)
        {
            mMoveLog.logMessage(aMessage);
        }
    }
}
