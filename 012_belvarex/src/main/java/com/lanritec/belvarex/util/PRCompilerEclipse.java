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
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * This class encapsulates the details required to run a compile using
 * the Eclipse Jdt Compiler.
 * 
 */
public class PRCompilerEclipse extends PRCompilerBase
{
  public static final String COPYRIGHT =
    "Copyright (c) 2003-2005  Example Corp.";
  public static final String VERSION =
    ModuleVersion.register("$Id: PRCompilerEclipse.java,v 1.26 2006/05/09 19:09:12 devuser1 Exp $" );

  static final LogHelper      oLog                  =
    new LogHelper(PRCompilerEclipse.class);

  /**
   * Chosen once when the class loads from the compiler/eclipsecompilerversion setting; a version
   * starting with "2" selects the older bundled compiler, any other value (default "3.0") selects
   * the 3.x Main.
   */
  static final boolean        gUseE3Compiler;
  static
  {
    boolean useE3 = true;
    String version = Settings.getSetting("compiler/eclipsecompilerversion", "3.0");
    if (version.startsWith("2"))
    {
      useE3 = false;
    }
    gUseE3Compiler = useE3;
  }

  /**
   * Holds mDestPath while output is off; only filled by setClassOutput(false), so turning output
   * on first restores null.
   */
  String             mSavedDestPath        = null;
  
  private static final FileSystem gFSDummy = new FileSystem(new String[] {}, new String[] {}, null);


  /** Set up the compiler options that are specific to this compiler
  */
  public PRCompilerEclipse()
  {
    mOptOptimize      =  null;
    mOptDebug         =  "-g";
    mOptNoWrite       =  null;
    mOptSourcePath    =  null;
    mOptDestPath      =  "-d";
    mOptClassPath     =  "-classpath";
    mOptNoWarn        =  "-nowarn";
    mOptWarnLevel1    =  "-warn:constructorName,packageDefaultMethod,maskedCatchBlocks,deprecation,syntheticAccess";
    mOptWarnLevel2    =  "-warn:constructorName,packageDefaultMethod,maskedCatchBlocks,deprecation,unusedLocals,unusedArguments,syntheticAccess";
    mOptBootClassPath =  null;
    mOtherCompOpts    =  null;
    // Passed with every compile so the batch compiler returns to the caller and does not exit the
    // JVM.
    addOtherCompOption("-noExit");
    // "-target" and "1.4" are separate entries because each list entry becomes one space-separated
    // token.
    addOtherCompOption("-target");
    addOtherCompOption("1.4");
    mRequiredPaths = setSystemJars();
    mAddSrcToClassPath = true;
    mQuoteFileSpec     = true;

    mCompilerSupportsEncoding = true;

  }


  // Disables class file output by setting the destination to "none";
  // re-enabling restores the saved destination path
  void  setClassOutput( boolean aWriteClassFile )
  {
    if (aWriteClassFile)
    {
      mDestPath = mSavedDestPath;
    }
    else
    {
      // Calling this twice with false saves "none" over the real path, so a later true cannot
      // bring the path back.
      mSavedDestPath = mDestPath;
      mDestPath = "none";
    }
  }
  
  /** Compiles the java files named by aJavaFiles using the Eclipse compiler.
  @param aArgs Additional args to the base options such as [-d usrfolder]
  @return -1 on error, 1 on warnings and 0 on success
  @exception Exception anything can happen
  */
  public synchronized int  compile( final String               []aJavaFiles
                                  , final String                aLogFile
                                  , final StringBuffer          aLogContent
                                  , List                        aArgs
                                  )
                                            throws Exception
  {
    int status = -1;
    ArrayList  args         = new ArrayList();

    // Any nonzero result from building the base options is returned as is, before any file is
    // compiled.
    if ( ( status = buildCompileOptions( args )) != 0 )
    {
      return status;
    }// end if -- we have a compile option error

    if (aArgs != null)
    {
      args.addAll(aArgs);
    }

    // Throw the java source file name into the argument list
    for (int idx=0; idx < aJavaFiles.length; idx++)
    {
      // Names are quoted because the whole argument list is joined into one space-separated string
      // below.
      args.add(quoteSpec(aJavaFiles[idx]));
    }// end for -- walk all source java names


    StringBuffer strargs = StringBufferFactory.acquire(16*1024);
    ListIterator li      = args.listIterator();
    while(li.hasNext())
    {
      String s = (String) li.next();
      // Every argument gets a leading space, so argString starts with ' '; for args "-g" and
      // "A.java" it is " -g A.java".
      strargs.append(new StringBuffer().append(' ').append(s).toString());
    }// end while -- walk all arguments in args list
    final String argString = strargs.substring(0, strargs.length());
    StringBufferFactory.release(strargs);

    // Setup output target 1
    final ByteArrayOutputStream outBaos    = new ByteArrayOutputStream();
    // Autoflush is on, so output written through the writer reaches the byte stream that is read
    // back after the compile.
    final PrintWriter           outWriter  = new PrintWriter(outBaos, true);

    // Setup output target 2
    final ByteArrayOutputStream errBaos    = new ByteArrayOutputStream();
    final PrintWriter           errWriter  = new PrintWriter(errBaos, true);

    oLog.debug(argString);

    // With no security manager the compile runs directly; otherwise it runs inside doPrivileged so
    // file access is checked against this class's permissions and not the caller's.
    if ( System.getSecurityManager() == null )
    {
      status = _compile_privact( argString, outWriter, outBaos, errWriter, errBaos
                               , aLogContent, aLogFile
                               , mCompileDir, mCompilePRDir
                               );
    }
    else
    {
      status = ( (Integer)
                 AccessController.doPrivileged(
                   new PrivilegedAction()
                   {
                     public Object run()
                     {
                       // The int result is boxed so the PrivilegedAction can return it; it is
                       // unboxed again outside.
                       return IntegerPool.get(_compile_privact( argString, outWriter, outBaos, errWriter, errBaos
                                                              , aLogContent, aLogFile
                                                              , mCompileDir, mCompilePRDir
                                                              )
                                             );
                     }// end run() -- simple privileged action method
                   }// end inner class -- anonymous class to store action to execute
                 )// end doPrivileged -- execute the action inside a privileged code block
               ).intValue();
    }

    return status;
  }// end compile()


  /** Runs the compile and writes the log file when the compiler reports
  errors or warnings.
  */
  protected static int  _compile_privact( final String              aArgString
                                        , final PrintWriter          aOutputWriter
                                        , final ByteArrayOutputStream aOutputTarget
                                        , final PrintWriter          aErrorWriter
                                        , final ByteArrayOutputStream aErrorTarget
                                        , StringBuffer                aLogBuffer
                                        , String                      aLogFileName
                                        , File                        aCompileDirDirectFS
                                        , PRFile                      aCompileDirVFS
                                        )
  {

    int status = -1;
    try
    {
      if ( gUseE3Compiler )
      {
        Main.compile( aArgString, aOutputWriter, aErrorWriter );
      }
      else
      {
        com.lanritec.belvarex.util.eclipse.Main.compile( aArgString, aOutputWriter, aErrorWriter );
      }
      // Standard output comes first, then error output, in both the buffer and the log file.
      String compileLog = StringUtils.concat( 0, aOutputTarget.toString(), aErrorTarget.toString() );
      aLogBuffer.append( compileLog );
      if (oLog.isDebugEnabled())
      {
        oLog.debug("Compile log: " + compileLog );
      }
      
      // Any log from an earlier run is deleted first, so a log file exists afterwards only when
      // this compile reported errors or warnings.
      if (mUseVFS)
      {
        PRFile logFile = new PRFile(aCompileDirVFS, aLogFileName);

        if (logFile.exists())
        {
          logFile.delete();
        }
      }
      else
      {
        File logFile = new File(aCompileDirDirectFS, aLogFileName);

        if (logFile.exists())
        {
          logFile.delete();
        }
      }// end if -- remove any previous log file

      boolean createLog = false;

      // Errors in the compile log give -1, warnings give 1
      status = 0;
      // The "ERROR in"/"WARNING in" checks are covered by the broader checks that follow: any
      // "ERROR" gives -1, otherwise any "WARNING" gives 1, so errors win over warnings.
      if (compileLog.indexOf("ERROR in") >= 0)
      {
        status = -1;
        createLog = true;
      }
      else if (compileLog.indexOf("WARNING in") >= 0)
      {
        status = 1;
        createLog = true;
      }
      // This match is on the whole log text, so the word ERROR anywhere, even inside a message,
      // makes the result -1.
      if (compileLog.indexOf("ERROR") >= 0)
      {
        status = -1;
        createLog = true;
      }
      else if (compileLog.indexOf("WARNING") >= 0)
      {
        status = 1;
        createLog = true;
      }

      if (createLog)
      {
        // Only at info level; at debug level the whole log was already written above.
        if (!oLog.isDebugEnabled() && oLog.isInfoEnabled())
        {
          oLog.info("Compile failure, contents of " + aLogFileName + "\n" + compileLog );
        }// end if -- issue log of bad compile to vm's output
        if (mUseVFS)
        {
          PRFile logFile = new PRFile(aCompileDirVFS, aLogFileName);
          // The VFS log uses the console output encoding; the FileWriter below uses the platform
          // default.
          PRWriter fw = new PRWriter(logFile, gConsoleOutputEncoding);
          fw.write(compileLog);
          fw.flush();
          fw.close();
        }
        else
        {
          File logFile = new File(aCompileDirDirectFS, aLogFileName);
          FileWriter fw = new FileWriter(logFile);
          fw.write(compileLog);
          fw.flush();
          fw.close();
        }

      }
    }
    catch( IOException _ioe )
    {
      oLog.error("Error during compile", _ioe );
      status = -1;
    }
    catch( NoClassDefFoundError _ncdfe )
    {
      oLog.error("Error during compile", _ncdfe );
      status = -1;
    }
    // end try/catch -- call eclipse compiler

    return status;
  }// end _compile_privact()


}// end class PRCompilerEclipse
