package com.lanritec.belvarex.util;

import com.lanritec.org.eclipse.jdt.internal.compiler.batch.Main;
import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRWriter;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.eclipse.FileSystem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * A specialized PRCompiler for compiling using Eclipse.
 */
public class PRCompilerEclipse extends PRCompilerBase {
    /**
     * Copyright infromation.
     */
    public static final String COPYRIGHT
        = "Copyright (c) 2003-2005  Example Corp.";

    /**
     * Version information.
     */
    public static final String VERSION = ModuleVersion.register(
            "$Id: PRCompilerEclipse.java,v 1.28 2006/07/28 21:11:38 devone Exp $");

    /** Logging helper. */
    static final LogHelper oLog = new LogHelper(PRCompilerEclipse.class);

    /** Whether to use the Eclipse 3 compiler; taken from the
        compiler/eclipsecompilerversion setting (default "3.0"). */
    static final boolean gUseE3Compiler;

    /** Empty file system instance created when the class is loaded. */
    private static final FileSystem gFSDummy;

    static {
        // Defaults to the Eclipse 3 compiler, so a missing setting or any version not starting
        // with "2" keeps it selected.
        boolean useE3Compiler = true;
        // a configured compiler version starting with "2" selects the older compiler
        String compilerVersion = Settings.getSetting("compiler/eclipsecompilerversion", "3.0");
        if (compilerVersion.startsWith("2")) {
            useE3Compiler = false;
        }
        // Assigned once through a local so the static final field has exactly one definite
        // assignment in this initializer.
        gUseE3Compiler = useE3Compiler;
        // Built with empty class and source path arrays when the class loads.
        gFSDummy = new FileSystem(new String[0], new String[0], null);
    }
    
    /**
     * String holder to hold destination path when compiling without class
     * output.
     */
    String mSavedDestPath = null;

    /**
     * Constructor sets up Eclipse specific values.
     */
    public PRCompilerEclipse() {
        mOptOptimize = null;
        mOptDebug = "-g";
        mOptNoWrite = null;
        mOptSourcePath = null;
        mOptDestPath = "-d";
        mOptClassPath = "-classpath";
        mOptNoWarn = "-nowarn";
        mOptWarnLevel1
            = "-warn:constructorName,packageDefaultMethod,maskedCatchBlocks,deprecation,syntheticAccess";
        mOptWarnLevel2
            = "-warn:constructorName,packageDefaultMethod,maskedCatchBlocks,deprecation,unusedLocals,unusedArguments,syntheticAccess";
        mOptBootClassPath = null;
        mOtherCompOpts = null;

        // Makes the batch compiler return to the caller instead of ending the JVM when it
        // finishes.
        addOtherCompOption("-noExit");

        // "-target" and "1.4" must be added in this order, since the compiler reads the value from
        // the argument right after the flag.
        addOtherCompOption("-target");
        addOtherCompOption("1.4");
        addOtherCompOption("-inlineJSR");

        mRequiredPaths = null;
        // Source directories are also placed on the classpath, so classes compiled together can
        // see each other.
        mAddSrcToClassPath = true;
        mQuoteFileSpec = true;
        mCompilerSupportsEncoding = true;
    }

    /**
     * Turning output off saves the current destination and sets it to "none"; turning it back on
     * restores the saved value. Calling with true first, before any false call, sets the
     * destination to null.
     */
    void setClassOutput(boolean aWriteClassFile) {
        if (aWriteClassFile) {
            mDestPath = mSavedDestPath;
        } else {
            mSavedDestPath = mDestPath;
            mDestPath = "none";
        }
    }

    /**
     * Compile the specified java files.
     *
     * @param  aJavaFiles is the list of java sources.
     * @param  aLogFile is the log file written if the compile reports
     *         errors or warnings.
     * @param  aLogContent is a place to write the contents of the log.
     * @param  aArgs is further arguments to be used when compiling more than
     *         one class at a time.  Note that this will be added to the list
     *         of args.
     * @return the return from compile (0 for success)
     */
    public synchronized int compile(String aJavaFiles[],
                                    String aLogFile,
                                    StringBuffer aLogContent, List aArgs)
            throws Exception {
        int status = -1;

        ArrayList args = new ArrayList();
        // A nonzero status from building the options skips the compile and is returned unchanged.
        if ((status = buildCompileOptions(args)) != 0) {
            return status;
        }

        // Extra arguments go after the built options and before the file names, so file names
        // always come last.
        if (aArgs != null) {
            args.addAll(aArgs);
        }

        for (int idx = 0; idx < aJavaFiles.length; ++idx) {
            // Each file spec is quoted so that paths containing spaces stay one argument in the
            // joined string.
            args.add(quoteSpec(aJavaFiles[idx]));
        }
        StringBuffer strargs = StringBufferFactory.acquire(16*1024);
        String argString;

        ListIterator li = args.listIterator();
        while (li.hasNext()) {
            // Every argument gets a leading space, so the joined string starts with a space, for
            // example " -g -d out A.java".
            strargs.append(" " + ((String)li.next()));
        }

        argString = strargs.substring(0, strargs.length());
        // The buffer goes back to the pool only after its contents have been copied into
        // argString.
        StringBufferFactory.release(strargs);
        ByteArrayOutputStream outBaos = new ByteArrayOutputStream();
        // Auto-flush is on, so compiler output reaches the byte streams before they are read back
        // as text.
        PrintWriter outWriter = new PrintWriter(outBaos, true);
        ByteArrayOutputStream errBaos = new ByteArrayOutputStream();
        PrintWriter errWriter = new PrintWriter(errBaos, true);

        oLog.debug(argString);

        // With no security manager the compile runs directly. Otherwise it runs in a privileged
        // block so that file access is checked against this code's permissions rather than the
        // callers'.
        if (System.getSecurityManager() == null) {
            status = _compile_privact(argString, outWriter, outBaos,
                                      errWriter, errBaos, aLogContent,
                                      aLogFile,
                                      mCompileDir, mCompilePRDir);
        } else {
            status = ((Integer)AccessController.doPrivileged(
                new PrivilegedAction() {
                    public Object run() {
                        // The int result is boxed through the pool because PrivilegedAction has to
                        // return an Object.
                        return IntegerPool.get(_compile_privact(argString,
                                                     outWriter,
                                                     outBaos,
                                                     errWriter,
                                                     errBaos,
                                                     aLogContent,
                                                     aLogFile,
                                                     mCompileDir,
                                                     mCompilePRDir));
                    }
                })).intValue();
        }

        return status;
    }

    /**
     * The part of compile that needs file access.
     *
     * @param  aArgString is the 'sh' ready argument string
     * @param  aOutputWriter is the Writer that standard output will be placed
     *         into.
     * @param  aOutputTarget is the ByteArrayOutputStream that was placed under
     *         aOutputWriter for easy conversion to a String.
     * @param  aErrorWriter is the Writer that standard error will be placed
     *         into.
     * @param  aErrorTarget is the ByteArrayOutputStream that was placed under
     *         aErrorWriter for easy conversion to a String.
     * @param  aLogBuffer is a place to put the logfile from the compile.
     * @param  aLogFileName is a String specifying where to put the logfile
     *         information from the compile.
     * @param  aCompileDirDirectFS is the directory for the compile
     *         with direct filesystem access.
     * @param  aCompileDirVFS is the directory for the compile with
     *         virtual filesystem access.
     * @return the result of the compile command (0 is success).
     */
     protected static int _compile_privact(String aArgString,
                                           PrintWriter aOutputWriter,
                                           ByteArrayOutputStream aOutputTarget,
                                           PrintWriter aErrorWriter,
                                           ByteArrayOutputStream aErrorTarget,
                                           StringBuffer aLogBuffer,
                                           String aLogFileName,
                                           File aCompileDirDirectFS,
                                           PRFile aCompileDirVFS) {
        int status = -1;
        try {
            // Both compiler entry points take the same argument string and writers. Which one runs
            // is fixed when the class loads.
            if (gUseE3Compiler) {
                Main.compile(aArgString, aOutputWriter,
                                             aErrorWriter);
            } else {
                com.lanritec.belvarex.util.eclipse.Main.compile(
                            aArgString, aOutputWriter, aErrorWriter);
            }

            // just got to combine these into the same buffer to determine success
            String compileLog = StringUtils.concat(0,
                                                   aOutputTarget.toString(),
                                                   aErrorTarget.toString());
            // The combined output is always appended for the caller, whether or not a log file is
            // written later.
            aLogBuffer.append(compileLog);

            if (oLog.isDebugEnabled()) {
                oLog.debug("Compile log: " + compileLog);
            }

            // Any old log file is deleted first, so a log left on disk belongs to the latest
            // compile.
            if (mUseVFS) {
                PRFile logFile = new PRFile(aCompileDirVFS, aLogFileName);
                if (logFile.exists()) {
                    logFile.delete();
                }
            } else {
                File logFile = new File(aCompileDirDirectFS, aLogFileName);
                if (logFile.exists()) {
                    logFile.delete();
                }
            }
            boolean createLog = false;
            // A status of 0 means success, 1 means warnings only, and -1 means errors.
            status = 0;
            // first look for the word ERROR that specifically occurs in a
            // compilation error status message
            if (compileLog.indexOf("ERROR in") >= 0) {
                status = -1;
                createLog = true;
            } else if (compileLog.indexOf("WARNING in") >= 0) {
                status = 1;
                createLog = true;
            }

            // Now look for the contrary words which may occur in a logging or WARN message
            // or a pref message
            if (compileLog.indexOf("ERROR") >= 0) {
                createLog = true;
            } else if (compileLog.indexOf("WARNING") >= 0) {
                createLog = true;
            }

            if (createLog) {
                // When debug is enabled, the full log was already written above, so it is not
                // repeated at info level.
                if (!oLog.isDebugEnabled() && oLog.isInfoEnabled()) {
                    oLog.info("Compile failure, contents of " + aLogFileName
                        + "\n" + compileLog);
                }

                if (mUseVFS) {
                    PRFile logFile = new PRFile(aCompileDirVFS, aLogFileName);
                    // The VFS log is written with the console output encoding, while the
                    // direct-filesystem path uses the platform default encoding.
                    PRWriter fw = new PRWriter(logFile,gConsoleOutputEncoding);
                    fw.write(compileLog);
                    fw.flush();
                    fw.close();
                } else {
                    File logFile = new File(aCompileDirDirectFS, aLogFileName);
                    java.io.FileWriter fw = new java.io.FileWriter(logFile);
                    fw.write(compileLog);
                    fw.flush();
                    fw.close();
                }
            }
        } catch (IOException ioe) {
            oLog.error("Error during compile", ioe);
            // A failure to write the log marks the compile as failed even if the compiler itself
            // succeeded.
            status = -1;
        } catch (java.lang.NoClassDefFoundError ncdfe) {
            // This catches a compiler class that is missing at run time, so the compile reports
            // failure instead of throwing to the caller.
            oLog.error("Error during compile", ncdfe);
            status = -1;
        }

        return status;
    }
}
