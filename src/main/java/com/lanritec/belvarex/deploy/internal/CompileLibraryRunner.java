/*
 * Runs library compilation for an archive either on the caller's existing thread or on a temporary
 * one. When the thread container already holds a thread, compile runs at once. Otherwise the
 * engine is started if needed, a BATCH requestor is borrowed, and its STANDARD thread is placed in
 * the container for the compile. Afterwards the container is cleared and the requestor returned. A
 * false result from the compile becomes a PRException that names the side.
 */
package com.lanritec.belvarex.deploy.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.MgmtLog;
import com.lanritec.belvarex.priv.rulemgmt.PegaArchive;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

/**
 * Compiles the libraries an archive brings, for a tool that runs the engine embedded (an install
 * or upgrade of one side of the system): the engine is started if it is not, and a batch
 * requestor is borrowed for the compilation unless the caller runs on a requestor thread.
 */
public class CompileLibraryRunner
{
    private static final String VERSION = ModuleVersion.register("$Id: CompileLibraryRunner.java $");

    private final PRRuleMgmtUtilsImpl mUtils;
    private final PegaArchive mArchive;
    private final MgmtLog mLog;
    private final String mSideName;

    public CompileLibraryRunner(PRRuleMgmtUtilsImpl aUtils, PegaArchive aArchive, MgmtLog aLog, String aSideName)
    {
        mUtils = aUtils;
        mArchive = aArchive;
        mLog = aLog;
        mSideName = aSideName;
    }

    public void doCompileLibraries() throws PRException
    {
        PRThread thread = ThreadContainer.get();
        // If the container already holds a thread, the caller owns that context, so nothing is
        // borrowed or cleared.
        if (thread != null)
        {
            compile();
            return;
        }
        if (!PREngineProvider.getDeploy().getParUtils().ensureEngineStarted())
        {
            throw new PRException("The engine could not be started to compile the libraries of " + mSideName);
        }
        PRRequestor requestor = PREngineProvider.getSession().borrowRequestor("BATCH");
        try
        {
            // The cast requires the borrowed requestor to be an IPRRequestor. The thread must be
            // in the container before compile runs, because compile works through the thread
            // container.
            ThreadContainer.put(((IPRRequestor) requestor).getOrCreateThread("STANDARD"));
            compile();
        }
        finally
        {
            // This runs on every path, including a failure inside getOrCreateThread or compile,
            // and it clears the container before the requestor is handed back, so this thread
            // keeps no reference to a thread whose requestor it no longer holds.
            ThreadContainer.clear();
            PREngineProvider.getSession().returnRequestor(requestor);
        }
    }

    private void compile() throws PRException
    {
        if (!mUtils.compileLibraries(mArchive, mLog))
        {
            throw new PRException("Compiling the libraries of " + mSideName + " failed; see the log");
        }
    }
}
