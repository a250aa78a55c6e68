package com.lanritec.belvarex.util;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/** PRExecProcess provides a handy "run this program under Java" capability.
 *
 */
public final class PRExecProcess
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Ltd.";
  protected static final String gLineSeparator = System.getProperty("line.separator");
  public static final String VERSION = ModuleVersion.register("$Id: PRExecProcess.java,v 1.17 2006/06/06 20:49:34 jdoe Exp $");
  protected static final LogHelper oLog =
    new LogHelper(com.lanritec.belvarex.util.PRExecProcess.class);
  /**
   * Any path separator other than ";" selects the Unix path: arguments go to exec as an array and
   * may not contain spaces.
   */
  private static final boolean gUnixOsFlag = !(System.getProperty("path.separator").equals(";"));

  /**
   * <code>OutputForwarder</code> moves output from the executing process
   * into an associated buffer, so that the process does not stall on full
   * output pipes.
   *
   */
  private class OutputForwarder extends Thread
  {
    private Process            mProcess;
    private BufferedReader     mReader;
    private StringBuffer       mBuffer;
    /*************************************************************************
     * Constructor
     * @param proc - process from which to forward output
     * @param which - "i" or "e" for "input" or "error" output
     * @param aOutput - stringbuffer into which output will be appended
     */
    OutputForwarder(Process proc, String which, StringBuffer aOutput)
    {
      super();
      mProcess = null;
      mReader = null;
      mBuffer = null;
      mProcess = proc;
      mBuffer = aOutput;
      // This compares references, so only the "i" literal picks stdout; any other string, even an
      // equal one built at runtime, reads stderr.
      if (which == "i")
      {
        mReader = new BufferedReader(new InputStreamReader(mProcess.getInputStream()));
      } 
      else
      {
        mReader = new BufferedReader(new InputStreamReader(mProcess.getErrorStream()));
      }
      // As a daemon thread it never keeps the JVM alive, and it starts itself, so callers must not
      // call start() again.
      setDaemon(true);
      start();
    }
    /****************************************************************
     * Run loop
     */
    public void run()
    {
      String _line = null;
      try
      {
        // The loop ends only at end of stream, which comes once the child closes its stdout or
        // stderr.
        while ((_line = mReader.readLine()) != null)
        {
          mBuffer.append(_line);
          mBuffer.append(gLineSeparator);
          if (mVerboseDiag && oLog.isDebugEnabled())
          {
            oLog.debug("output: " + _line);
          }
        }
        // The reader is closed only on normal end of stream; after an exception it is left open.
        mReader.close();
      }
      catch (Exception _e)
      {
        System.out.println("Exception caught in OutputForwarder");
        if (_e.getMessage() != null)
        {
          System.out.println(_e.getMessage());
        }
        _e.printStackTrace();
      }
    }
  }

  /* Implementation ***********************************************************/
  protected boolean mVerboseDiag = false;
  
  public void setVerboseDiag(boolean aVerboseDiag)
  {
    mVerboseDiag = aVerboseDiag;
  }
  
  public boolean getVerboseDiag()
  {
    return mVerboseDiag;
  }

  private File mWorkDir = null;
  public void setWorkDir(File aWorkDir)
  {
    mWorkDir = aWorkDir;
  }  

  /***************************************************************************
   * Run a process with logging
   * 
   * @param aArgs - full command line broken out into individual arguments.
   *              on NT, the arguments are joined with spaces into a single
   *              command line.  On UNIX, embedded spaces are
   *              presumed to be a configuration issue, and flagged, as the
   *              process will otherwise receive incorrect parameters.
   * @param aLogFile - may be null; file to which the 
   *           output from the program is to go
   * @param aLogBuf - receives output from the program
   * 
   * @return the program's exit status
   */
  public int runWithLog(String[] aArgs, File aLogFile, StringBuffer aLogBuf)
  {
    return this.runWithLog(aArgs, aLogFile, aLogBuf, null);
  }

  /***************************************************************************
   * Run a process with logging
   * 
   * @param aArgs - full command line broken out into individual arguments.
   *              on NT, the arguments are joined with spaces into a single
   *              command line.  On UNIX, embedded spaces are
   *              presumed to be a configuration issue, and flagged, as the
   *              process will otherwise receive incorrect parameters.
   * @param aLogFile - may be null; file to which the 
   *           output from the program is to go
   * @param aLogBuf - receives output from the program
   * @param aConsoleOutputEncoding - The Java encoding id of the output text that is delivered on the 
   *                stdout and stderr of the launched console application.  If null, then
   *                default to JVM default.
   *                
   * @return the program's exit status
   */
  public int runWithLog(String[] aArgs, File aLogFile, StringBuffer aLogBuf, String aConsoleOutputEncoding)
  {
    if (aLogFile != null)
    {
      if (aLogFile.exists())
      {
        // The log file is deleted up front, so a run that writes no log leaves no file at all, not
        // a stale one from an earlier run.
        aLogFile.delete();
      }
    }
      
    // execute our little process...
    int iExitValue = -1;
    StringBuffer stdOut = StringBufferFactory.acquire(1024);
    StringBuffer stdErr = StringBufferFactory.acquire(1024);
    // A return of -4 means an argument held a space on Unix, -3 means an exception while running,
    // and -1 can also mean no exit status was set.
    iExitValue = run(aArgs, stdOut, stdErr);
    if (iExitValue != 0)
    {
      aLogBuf.append("exit status = ");
      aLogBuf.append(iExitValue);
      aLogBuf.append(gLineSeparator);
      // The exit status line always goes into aLogBuf before any output, so a failed run still
      // shows in the log.
      if (stdOut.length() == 0 && stdErr.length() == 0)
      {
        aLogBuf.append("(no output from program)");
        aLogBuf.append(gLineSeparator);
      }
    }
    // When aLogBuf is empty and the program printed nothing, neither the buffer nor the log file
    // is written.
    if (aLogBuf.length() != 0 || stdOut.length() != 0 || stdErr.length() != 0)
    {
      // stdOut and stdErr must be decoded according to aConsoleOutputEncoding.
      String sStdOut = stdOut.substring(0, stdOut.length());
      String sStdErr = stdErr.substring(0, stdErr.length());
      
      if ( aConsoleOutputEncoding != null ){
      	// The captured text was read with the JVM default charset, so it is turned back into those
      	// same bytes and then decoded again with the requested encoding.
      	byte[] bContent = sStdOut.getBytes();  //encodes with the JVM default	
      	try {
			sStdOut = new String(bContent, aConsoleOutputEncoding );
	      	bContent = sStdErr.getBytes();  //encodes with the JVM default	
	      	sStdErr = new String(bContent, aConsoleOutputEncoding );
		} catch (UnsupportedEncodingException e) {
			// When the encoding name is unknown, stdout keeps its default-charset text with a
			// warning line in front, and stderr keeps its text unchanged.
			sStdOut = new StringBuffer().append("<<WARNING: Unable to decode output>>").append(gLineSeparator).append(stdOut.toString()).toString();
			oLog.error("Unable to decode console output; please check the belvarex.xml and set Initialization/ConsoleOutputEncoding properly.");
	        sStdErr = stdErr.substring(0, stdErr.length());
		} finally {
	    	// The pooled buffers go back to the factory only when an encoding is given; with a
	    	// null encoding they are never released.
	    	StringBufferFactory.release(stdOut);
	    	StringBufferFactory.release(stdErr);
			
		}
      }
      // All of stdout comes first, then all of stderr, so lines from the two streams are not
      // interleaved in time.
      aLogBuf.append(sStdOut);
      aLogBuf.append(sStdErr);
      if (aLogFile != null)
      {
        try
        {
          FileWriter fw = new FileWriter(aLogFile);
          fw.write(aLogBuf.substring(0, aLogBuf.length()));
          fw.flush();
          fw.close();
        }
        catch (IOException ioe)
        {
          oLog.error("IOException writing log file", ioe);
          // A failure to write the log file returns -1 and hides the child's real exit status.
          return -1;
        }
      }
    }
    return iExitValue;
  }

  /***************************************************************************
   * Run a process capturing its output.  Note that the arguments to this method
   * must already be correctly quoted.  On NT, presumably this means quoting any
   * arguments that contain spaces.  On UNIX, embedded spaces are flagged as
   * possible mis-configuration, and results in -4.
   * <p/>
   * NOTE: This is not intended to be a general-purpose run-command method.
   * It assumes certain behaviors of the child process (such as a compiler),
   * and it assumes that the resulting output and command line is small
   * enough to be manageable by small java String/StringBuffers.
   *
   * @param aArgs - full command line, unpacked into individual arguments;
   *              on NT, the arguments are joined with spaces into a single
   *              command line.  On UNIX, embedded spaces are
   *              presumed to be a configuration issue, and flagged, as the
   *              process will otherwise receive incorrect parameters.
   * @param aStdOut - output from system.out captured here
   * @param aStdErr - output from system.err captured here
   * @return exit value from child process
   */
  private int run(String[] aArgs, StringBuffer aStdOut, StringBuffer aStdErr)
  {
    Process proc = null;
    int iExitValue = -1;
    String strarg = "";
    try
    {
      // build a single string for logging and for the NT command line.
      // on UNIX, double-check for spaces that should not be there
      StringBuffer strargs = StringBufferFactory.acquire(8192);
      for (int idx = 0; idx < aArgs.length; idx++)
      {
        // On Unix each array element becomes one argv entry, so a space inside an element would be
        // passed on as a literal character in that argument.
        if (gUnixOsFlag && aArgs[idx].indexOf(' ') >= 0)
        {
          oLog.error("invalid argument list, embedded space in \"" + aArgs[idx] + "\"");
          // This early return skips releasing the strargs buffer to the factory.
          return -4;
        }
        // A space goes before every argument, so the joined string starts with a space; for
        // example {"javac","A.java"} becomes " javac A.java".
        strargs.append(new StringBuffer().append(' ').append(aArgs[idx]).toString());
      }
      strarg = strargs.substring(0, strargs.length());
      StringBufferFactory.release(strargs);
      if (mVerboseDiag && oLog.isDebugEnabled())
      {
        oLog.debug("running: " + strarg);
      }

      // invoke the process.  on NT, pass the command line as a single concatenated string,
      // instead of an array.  on UNIX, pass the argument array.
      Runtime rt = Runtime.getRuntime();
      if (gUnixOsFlag)
      {
        proc = rt.exec(aArgs, null, mWorkDir);
      } 
      else
      {
        // On Windows, exec with a single string splits it again at whitespace, so any quoting must
        // already be inside the arguments.
        proc = rt.exec(strarg, null, mWorkDir);
      }
      if (proc == null)
      {
        oLog.error("Failed to start process for: " + strarg);
        return -2;
      }
      if (mVerboseDiag && oLog.isDebugEnabled())
      {
        oLog.debug("process started...");
      }

      // the OutputForwarder objects munch on the process's
      // output;  they MUST be running before we can wait for 
      // the process to complete
      OutputForwarder errThread = new OutputForwarder(proc, "e", aStdErr);
      OutputForwarder outThread = new OutputForwarder(proc, "i", aStdOut);

      // wait for process to terminate
      iExitValue = proc.waitFor();
      if (mVerboseDiag && oLog.isDebugEnabled())
      {
        oLog.debug("process completed with status " + String.valueOf(iExitValue));
      }

      // just in case...
      if (errThread != null)
      {
        // Joining makes sure all output has been appended before the caller reads the buffers,
        // because the pipes can still hold data after the process exits.
        errThread.join();
      }
      if (outThread != null)
      {
        outThread.join();
      }
    } 
    catch (Exception e)
    {
      iExitValue = -3;
      int arglen = strarg.length();
      oLog.error("Exception during compilation, arguments (length " + arglen + "):\n" + strarg, e);
    }
    if (proc != null)
    {
      // destroy runs on every path that created a process, including after an exception.
      proc.destroy();
    }
    return iExitValue;
  }

}
