package com.lanritec.belvarex.util;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This class encapsulates the details required to run a compile using
 * the Sun Javac compiler
 */
public class PRCompilerJavac extends PRCompilerBase
{
  public static final String COPYRIGHT =
    "Copyright (c) 2003  Example Corp.";
  public static final String VERSION =
    ModuleVersion.register("$Id: PRCompilerJavac.java,v 1.12 2006/06/06 20:49:34 devuser2 Exp $" );

  final static private LogHelper      oLog            =
    new LogHelper(PRCompilerJavac.class);

  /** Set up the compiler options that are specific to this compiler
  */
  public PRCompilerJavac()
  {
    mOptOptimize      = "-O";
    mOptDebug         = "-g";
    mOptNoWrite       = null;
    mOptDestPath      = "-d";
    mOptClassPath     = "-classpath";
    mOptNoWarn        = "-nowarn";
    mOptBootClassPath = "-bootclasspath";
    mOtherCompOpts    = null;
    mAddSrcToClassPath = true;

    mCompilerSupportsEncoding = true;
  }

  // Does nothing for this compiler
  void  setClassOutput( boolean aWriteClassFile ) {}

  /** Compiles the java files named by aJavaFiles by running the compiler
  through PRExecProcess.
  @return -1 on error and 0 on success
  */
  public synchronized int   compile( String []             aJavaFiles
                                   , String                aLogFile
                                   , StringBuffer          aLogContent
                                   , List                  aArgs
                                   ) throws Exception
  {
    int               success   = -1;
    ArrayList         args      = new ArrayList();
    File              logFile = null;

    if ( ( success = buildCompileOptions( args )) != 0 )
    {
      return success;
    }// end if -- we have a compile option error

    if (aArgs != null)
    {
      args.addAll(aArgs);
    }

    // Throw the java source file name into the argument list
    StringBuffer strbufFileName = StringBufferFactory.acquire(256);
    for (int idx=0; idx < aJavaFiles.length; idx++)
    {
      // Setting the length to 1 and then to 0 leaves the buffer empty before each file name is
      // appended.
      strbufFileName.setLength(1);
      strbufFileName.setLength(0);

      // Names are quoted except on Unix; each one is still a separate process argument.
      if( mUnixOsFlag )
      {
        strbufFileName.append( aJavaFiles[ idx ] );
      }
      else
      {
        strbufFileName.append( "\"" ).append( aJavaFiles[ idx ] ).append("\"");
      }
      args.add(strbufFileName.toString());
    }// end for -- walk all source java names
    StringBufferFactory.release(strbufFileName);

    try
    {
      logFile = new File(mCompileDir, aLogFile);

      PRExecProcess theProc  = new PRExecProcess();
      theProc.setVerboseDiag(mVerboseDiag);
      if (mCompileDir != null)
      {
        // Without a compile directory the process keeps its default working directory, but the log
        // file is still resolved against mCompileDir.
        theProc.setWorkDir(mCompileDir);
      }
      // Convert the argument list to a string array for the process
      String                  strArgs[] = new String[args.size()];
      int                     iExitValue;

      for (int i = 0; i < strArgs.length; i++)
      {
        strArgs[i] = (String) args.get(i);
      }// end for -- walk all converting arg list to string array

      // Only the exit code decides the result, 0 on success and -1 otherwise; unlike the Eclipse
      // compiler, warnings never give 1.
      iExitValue = theProc.runWithLog(strArgs, logFile, aLogContent, gConsoleOutputEncoding);
      if (iExitValue == 0)
      {
        return 0;
      }
      else
      {
        if (oLog.isInfoEnabled())
        {
          // aLogContent is read here, so it must not be null when the compile fails.
          oLog.info("Compile failure, contents of " + aLogFile + "\n" + aLogContent.toString() );
        }
        return -1;
      }

    }
    catch (SecurityException se)
    {
      return -1;
    }// end try/catch -- run the compiler process

  }// end compile()

}// end class PRCompilerJavac
