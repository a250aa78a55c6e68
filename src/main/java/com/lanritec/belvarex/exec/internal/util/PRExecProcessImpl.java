/*
 * Runs an external command as a child process and collects its exit status and its standard output
 * and error text. run starts the process, passing an argument array on Unix-like systems and a
 * joined command line elsewhere. It also starts two OutputForwarder threads that read each stream
 * into its own builder while the process runs. runWithLog calls run, then writes an exit status
 * header and the captured output into the caller's buffer, and optionally into a log file.
 * Negative statuses come from this code, not the child: -4 argument with a space, -2 no process,
 * -3 exception, -1 log file not written.
 */
package com.lanritec.belvarex.exec.internal.util;

import com.lanritec.belvarex.exec.external.util.PRExecProcess;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * Runs an external process (like javac) and captures its exit status and output.
 */
public final class PRExecProcessImpl implements PRExecProcess
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

	public static final String VERSION = ModuleVersion.register("$Id: PRExecProcessImpl.java 0 2019-10-10 14:59:03Z - $");

	protected static final LogHelper oLog = new LogHelper( PRExecProcessImpl.class );

	private static final boolean gUnixOsFlag;
	static
	{
		String pathSeparator = System.getProperty( "path.separator" );
		// Any path separator other than ";" (Windows) counts as Unix-like; this flag decides both
		// the space check and the exec form used in run.
		gUnixOsFlag = ! pathSeparator.equals( ";" );
	}

	protected static final String gLineSeparator = System.getProperty("line.separator");

	/**
	 * When true and debug logging is on, the command, the process start, the exit status and every
	 * output line are logged.
	 */
	protected boolean mVerboseDiag = false;

	/**
	 * When null, the child inherits this JVM's working directory.
	 */
	private File mWorkDir = null;

	public PRExecProcessImpl() { }

	/*****************
	 * Configuration Methods
	 *****************/

	/**
	 * @param aVerboseDiag
	 */
	public void setVerboseDiag( boolean aVerboseDiag )
	{
		mVerboseDiag = aVerboseDiag;
	}

	public boolean getVerboseDiag()
	{
		return mVerboseDiag;
	}

	/*************
	 * Methods that issue commands to external processes
	 *************/
	public void setWorkDir( File aWorkDir )
	{
		mWorkDir = aWorkDir;
	}

	/**
	 * Runs command, capturing the output to aLogBuf (and optionally aLogFile).  Same
	 * as a call to <code>runWithLog( aArgs, aLogFile, aLogBuf, null )</code>
	 * @param aArgs is the command/arguments
	 * @param aLogFile is optional to allow specification of log file
	 * @param aLogBuf is the buffer capturing the output (stdout+stderr) of the call
	 * @return the exit status returned by the call
	 */
	public int runWithLog( String[] aArgs, File aLogFile, StringBuffer aLogBuf )
	{
		return runWithLog( aArgs, aLogFile, aLogBuf, null );
	}

	/**
	 * Runs command, capturing the output to aLogBuf (and optionally aLogFile).
	 * @param aArgs is the command/arguments
	 * @param aLogFile is optional to allow specification of log file
	 * @param aLogBuf is the buffer capturing the output (stdout+stderr) of the call
	 * @param aConsoleOutputEncoding (charset name, e.g. "utf-8", can be null)
	 * @return the exit status returned by the call
	 */
	public int runWithLog( String[] aArgs, File aLogFile, StringBuffer aLogBuf, String aConsoleOutputEncoding )
	{
		if (aLogFile != null && aLogFile.exists())
		{
			// Any existing log file is deleted first, so a run that writes nothing leaves no file
			// behind.
			aLogFile.delete();
		}

		int iExitValue = -1;	// assume fail

		StringBuilder stdOut = StringBuilderFactory.acquire(1024);
		StringBuilder stdErr = StringBuilderFactory.acquire(1024);

		iExitValue = this.run( aArgs, stdOut, stdErr );

		// Example: status 2 with no output appends "exit status = 2", a line separator, "(no
		// output from program)" and another separator.
		if (iExitValue != 0)
		{
			// add appropriate extra lines to message log
			aLogBuf.append( "exit status = " );
			aLogBuf.append( iExitValue );
			aLogBuf.append( gLineSeparator );

			if (stdOut.length() == 0 && stdErr.length() == 0)
			{
				aLogBuf.append( "(no output from program)" );
				aLogBuf.append( gLineSeparator );
			}
		}

		// aLogBuf is appended to and never cleared, so text the caller put there beforehand also
		// triggers this block and is written to the log file.
		if (  aLogBuf.length() != 0 ||
			 stdOut.length() != 0 ||
			 stdErr.length() != 0 )
		{
			String sStdOut = stdOut.substring(0,stdOut.length());
			String sStdErr = stdErr.substring(0,stdErr.length());
			if(aConsoleOutputEncoding != null)
			{
				// The captured text is turned back into bytes with the platform default charset
				// and decoded with the given one, so it changes only when the two charsets differ.
				byte[] bContent = sStdOut.getBytes();
				try
				{
					sStdOut = new String(bContent, aConsoleOutputEncoding );
					bContent = sStdErr.getBytes();
					sStdErr = new String(bContent, aConsoleOutputEncoding );
				}
				catch (UnsupportedEncodingException ueEx)
				{
					// When the charset name is unknown, stdout keeps its captured text behind a
					// warning line, and stderr is left as captured.
					sStdOut = "<<WARNING: Unable to decode output>>" + gLineSeparator + stdOut.toString();
					oLog.error(
							"Unable to decode console output; please check the belvarex.xml and set Initialization/ConsoleOutputEncoding properly." );
					sStdErr = stdErr.substring(0, stdErr.length());
				}
				finally
				{
					StringBuilderFactory.release(stdOut);
					StringBuilderFactory.release(stdErr);
				}
			}
			// All of stdout comes before all of stderr; lines from the two streams are not
			// interleaved by time.
			aLogBuf.append( sStdOut );
			aLogBuf.append( sStdErr );

			if (aLogFile != null)
			{
				// write the log file
				try
				{
					FileWriter fw = new FileWriter( aLogFile );
					fw.write( aLogBuf.substring( 0, aLogBuf.length() ) );
					fw.flush();
					fw.close();
				}
				catch ( IOException ioe )
				{
					oLog.error( "IOException writing log file", ioe );
					// A failed write replaces the child's exit status with -1, even when the child
					// itself succeeded.
					return -1;	// -1 signifies that log file was not created
				}
			}
		}

		return iExitValue;
	}

	/*****
	 * run - common run code
	 *
	 */
	private int run(String[] aArgs, StringBuilder aStdOut, StringBuilder aStdErr)
	{
		Process proc = null;
		int iExitValue = -1;	// assume fail
		String strarg = "";

		try
		{
			StringBuilder strargs = StringBuilderFactory.acquire(8192);

			int idx;

			for ( idx=0; idx < aArgs.length; idx++ )
			{
				// embedded spaces are rejected when the argument array is passed as is
				if (gUnixOsFlag && aArgs[idx].indexOf( ' ' ) >= 0)
				{
					oLog.error( "invalid argument list, embedded space in \"" + aArgs[idx] + "\"" );
					// Example: on a Unix-like system {"javac","-d","my dir"} returns -4 here
					// without starting anything.
					return -4;
				}
				// Each argument gets a leading space, so the joined string starts with one:
				// {"javac","-d","out"} gives " javac -d out".
				strargs.append( ' ' + aArgs[idx] );
			}
			strarg = strargs.substring(0, strargs.length());
			StringBuilderFactory.release(strargs);

			if ( mVerboseDiag && oLog.isDebugEnabled() ) { oLog.debug( "running: " + strarg ); }

			Runtime rt = Runtime.getRuntime();

			// Unix gets the argument array, other systems the joined command line
			if (gUnixOsFlag)
			{
				proc = rt.exec( aArgs, null, mWorkDir );
			}
			else
			{
				// exec(String) splits the line on whitespace, so on this path an argument that
				// contains a space becomes several arguments.
				proc = rt.exec( strarg, null, mWorkDir );
			}

			if ( proc == null )
			{
				oLog.error( "Failed to start process for: " + strarg );
				return -2;
			}
			if ( mVerboseDiag && oLog.isDebugEnabled() ) {oLog.debug( "process started..." ); }

			// Both readers start before waitFor so the child's output pipes keep draining;
			// otherwise a child that filled a pipe would block and waitFor would never return.
			OutputForwarder errThread = new OutputForwarder( proc, "e", aStdErr );
			OutputForwarder outThread = new OutputForwarder( proc, "i", aStdOut );

			iExitValue = proc.waitFor();
			if ( mVerboseDiag && oLog.isDebugEnabled() ) { oLog.debug( "process completed with status " + iExitValue  ); }

			if ( errThread != null )
			{
				// Joining after waitFor ensures every line has been appended before the caller
				// reads the builders.
				errThread.join();
			}
			if ( outThread != null )
			{
				outThread.join();
			}
		}
		catch(Exception eGeneralError)
		{
			// Covers a process that cannot be started and an interrupted wait; the joined argument
			// string is included in the log entry.
			iExitValue = -3;	// exception during run

			int arglen = strarg.length();
	        oLog.error("Exception during compilation, arguments (length " + arglen + "):\n" + strarg, eGeneralError);
		}

		if ( proc != null )
		{
			// destroy runs on every path that created a process, including after an exception.
			proc.destroy();
		}
		return iExitValue;
	}

	private class OutputForwarder extends Thread
	{
		private Process mProcess = null;
		private BufferedReader mReader = null;
		private StringBuilder mBuffer = null;

		OutputForwarder( Process proc, String which, StringBuilder aOutput )
		{
			mProcess = proc;
			mBuffer = aOutput;
			// "i" selects the child's standard output, which Java exposes as the process input
			// stream; any other tag selects standard error.
			if (which == "i")
			{
				mReader = new BufferedReader( new InputStreamReader( mProcess.getInputStream()) );
			}
			else
			{
				mReader = new BufferedReader( new InputStreamReader( mProcess.getErrorStream()) );
			}
            setDaemon(true); // does not keep the JVM alive
			start();
		}
		@Override
		public void run()
		{
			String _line = null;

			try
			{
				// Lines are stored with this JVM's line separator, so the child's own line endings
				// are not kept; the reader decodes with the platform default charset.
				while ((_line = mReader.readLine()) != null)
				{
					mBuffer.append( _line );
					mBuffer.append( gLineSeparator );
					if ( mVerboseDiag && oLog.isDebugEnabled() ) { oLog.debug( "output: " + _line ); }
				}
				mReader.close();
			}
			catch (Exception _e)
			{
				// A read failure is printed and the thread ends; the buffer keeps the lines read
				// so far, and run still joins normally.
				System.out.println("Exception caught in OutputForwarder");
				if ( _e.getMessage() != null )
				{
				System.out.println( _e.getMessage() );
				}
				_e.printStackTrace();
			}
		}
	}
}
