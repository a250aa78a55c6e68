/*
 * Local-disk FileStorage rooted at a directory that the constructor creates and checks for read
 * and write access. Paths are joined under that root and opened through NIO. When a
 * SecurityManager is installed, root setup and stream opening run inside
 * AccessController.doPrivileged closures, and their checked causes are unwrapped. Every failure to
 * open a stream logs a warning and runs reportProcessHandles. When a system property names a
 * diagnostic command and the OS is Windows, that method runs the command for the path and logs its
 * output, then dumps all thread stacks. An MBean variant collects the text in a buffer instead.
 */
package com.lanritec.belvarex.storage.fs.direct;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.storage.FileStorage;
import com.lanritec.belvarex.priv.storage.FileStorageException;
import com.lanritec.belvarex.priv.storage.IFile;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PROutputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * Wraps the Java file system calls (IO and NIO) in priviledge blocks
 */
public class FilesystemStorage implements FileStorage
{
	protected static final LogHelper oLog = new LogHelper(FilesystemStorage.class);
	
	private static final String VERSION = ModuleVersion.register("$Id: FilesystemStorage.java 132733 2015-04-17 15:59:19Z PatLindqvist $");
	
	protected final File mStorageRoot;
	protected final String mURLPrefix;
	
	/**
	 * Root setup errors always surface as FileStorageException: one thrown inside the privileged
	 * closure is unwrapped, and any other cause is wrapped with a privileges message.
	 */
	public FilesystemStorage(String aURLPrefix, String aRootPath) throws FileStorageException
	{
		try
		{
			if(System.getSecurityManager() == null)
			{
				mStorageRoot = _init_privact(aRootPath);
			}
			else
			{
					mStorageRoot = (File) AccessController.doPrivileged(new FilesystemStorageClosure(this, aRootPath));
			}
			mURLPrefix = aURLPrefix;
			if(oLog.isDebugEnabled())
			{
				oLog.debug(mURLPrefix + " is mapped to " + mStorageRoot);
			}
		}
		catch(PrivilegedActionException paEx)
		{
			if(paEx.getCause() instanceof FileStorageException)
			{
				throw (FileStorageException)paEx.getCause();
			}
			else
			{
				throw new FileStorageException("Unable to initialize FileSystem Storage due to insufficent priviledges", paEx);
			}
		}
	}
	
	/**
	 * Checks run in order: create the root if it is missing (mkdirs also makes parents), then
	 * require a directory, then read access, then write access. The first failure throws, so an
	 * existing plain file at the path fails as "not a Directory".
	 */
	protected static File _init_privact(String aRootPath) throws FileStorageException
	{
		File fileStorageRoot = new File(aRootPath);
		if( (!(fileStorageRoot.exists()) && !fileStorageRoot.mkdirs()) )
		{
			throw new FileStorageException("Root path " + fileStorageRoot.getAbsolutePath() + " could not be created");
		}
		if(!fileStorageRoot.isDirectory())
		{
			throw new FileStorageException("Specified Root Path is not a Directory");
		}
		if(!fileStorageRoot.canRead())
		{
			throw new FileStorageException("No read access to root path: " + fileStorageRoot.getAbsolutePath());
		}
		if(!fileStorageRoot.canWrite())
		{
			throw new FileStorageException("No write access to root path: " + fileStorageRoot.getAbsolutePath());
		}
		return fileStorageRoot;
	}
	
	@Override
	public IFile getFile(String aPath) 
	{
		return getFile(aPath, true);
	}

	/**
	 * Every file is built from the URL prefix, the storage root and the given path.
	 */
	public IFile getFile(String aPath, boolean aISInternal) 
	{
		return new FilesystemFileImpl(this.mURLPrefix, this.mStorageRoot, aPath);
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.priv.storage.FileStorage#getInputStream(java.lang.String)
	 */
	@Override
	public InputStream getInputStream(String aPath) throws IOException 
	{
		return getInputStream(aPath, true);
	}

	/**
	 * Without a SecurityManager the stream opens directly; otherwise an IOException cause from the
	 * closure is rethrown as is, and anything else is logged and wrapped in a new IOException.
	 */
	public InputStream getInputStream(String aPath, boolean aISInternal) throws IOException 
	{
		if(System.getSecurityManager() == null)
		{
			return _getInputStream_privact(mStorageRoot, aPath);
		}
		else
		{
			try
			{
				return (InputStream) AccessController.doPrivileged(new FilesystemStorageClosure2(this, aPath));
			}
			catch(PrivilegedActionException paEx)
			{
				if(paEx.getCause() instanceof IOException)
				{
					throw (IOException)paEx.getCause();
				}
				else
				{
					oLog.error("Unhandled exception obtaining InputStreram", paEx);
					throw new IOException("Unhandled exception: " + paEx.getMessage());
				}
			}
		}
	}
	

	/**
	 * Root and path are joined by Paths.get, so "a/b.txt" under root /data opens /data/a/b.txt.
	 * Any open failure is logged and the handle report runs before FileNotFoundException is
	 * thrown. A NoSuchFileException keeps its message; any other IOException has its class name
	 * put in the message so the real cause stays visible.
	 */
	protected static InputStream _getInputStream_privact(File aStorageRoot, String aPath) throws FileNotFoundException 
	{
		try 
		{
			return Files.newInputStream(Paths.get(aStorageRoot.getAbsolutePath(), aPath));
		} 
		catch (IOException e) 
		{
			oLog.warnForced("FileNotFoundException, calling reportProcessHandles", e);
			reportProcessHandles(aPath);
			if (e instanceof NoSuchFileException) {
				FileNotFoundException fe = new FileNotFoundException(((NoSuchFileException) e).getMessage());
				throw fe;
			}
			FileNotFoundException fe = new FileNotFoundException(String.format("This is in fact a different exception %s with message: %s", e.getClass().getName(), e.getMessage()));
			throw fe;
		}
	}

	/**
	 * Log-only form: the report and thread dump go to the class logger and nothing is returned.
	 */
	public static void reportProcessHandles(String aPath)
	{
		reportProcessHandles(aPath, false);
	}
	
	/**
	 * Starts at 1 and is raised once for each report that opened a handle output file.
	 */
	static int[] fileCounter = {
			1
	};
	
	/**
	 * Returns the collected text when mBeanOutput is true, otherwise null. The property value is
	 * used as the command to run; if the property is unset, only a debug line is written. Any
	 * Throwable raised during the lookup is caught and logged at debug, so it never replaces the
	 * caller's own exception.
	 */
	public static String reportProcessHandles(String aPath, boolean mBeanOutput)
	{
		Writer fw = null;
		
		LogHelper handleLogger;
		if(mBeanOutput)
		{
			handleLogger = new MBeanOutputter("reportProcessHandlesLogHelper");
		}
		else
		{
			handleLogger = oLog;
		}
		
		String returnValue;
		
		try
		{ 
			// Output file handle information to file, outside of the log, if the System property
			// "prpc.debug.file.handle" can be read
			
			String handleCom = System.getProperty("prpc.debug.file.handle");
			boolean keepGoing=true;
			if (handleCom != null)
			{
				// Only the log-based form writes a temp file. If the file cannot be created, the
				// report continues with log output alone.
				if (!mBeanOutput)
				{
					try
					{
						PRFile outPRFile=PRFile.createTempFile("HandleOutput",".log",null);
						handleLogger.infoForced("reportProcessHandles: Handle output is in this log as well as in this file: "+outPRFile.getAbsolutePath());
						fw = new OutputStreamWriter(new PROutputStream(outPRFile));
						fw.write(""+new Date()+"\r\n");
					}
					catch (java.io.IOException e)
					{
						fw=null;
					}
				}
				if (handleLogger.isDebugEnabled()) handleLogger.debug("reportProcessHandles: System property \"prpc.debug.file.handle\" = "+handleCom);
				handleLogger.infoForced("reportProcessHandles: Looking up process handles for file: " + aPath);
				if (fw!=null)
				{
					fw.write("reportProcessHandles: System property \"prpc.debug.file.handle\" = "+handleCom+"\r\n");
					fw.write("reportProcessHandles: Looking up process handles for file: " + aPath+"\r\n");
				}
				// The command runs through cmd.exe, so the lookup goes on only when os.name is
				// present and contains "windows" in any letter case.
				String sOSName=System.getProperty("os.name");
				if (sOSName == null)
				{
					handleLogger.error("reportProcessHandles: can't get the value System property \"os.name\".");
					if (fw!=null) fw.write("reportProcessHandles: can't get the value System property \"os.name\".\r\n");
					keepGoing=false;
				}
				else if (sOSName.toLowerCase().indexOf("windows")==-1)
				{
					handleLogger.warnForced("reportProcessHandles: System property \"os.name\" = \""+sOSName+"\" is different than \"windows\", therefore reportProcessHandles can't be run.");
					if (fw!=null) fw.write("reportProcessHandles: System property \"os.name\" = \""+sOSName+"\" is different than \"windows\", therefore reportProcessHandles can't be run.\r\n");
					keepGoing=false;
				}
				
				if (keepGoing)
				{
					String impCom1 = "cmd.exe";
					String impCom2 = "/C";
					String arg1 = "-u";
					int n;

					handleLogger.infoForced("reportProcessHandles: handle -u diagnostic output follows:");
					if (fw!=null) fw.write("reportProcessHandles: handle -u diagnostic output follows:\r\n");
					try 
					{
						// The path is passed as one quoted argument, so spaces cannot split it.
						// Output is read in 1024-byte chunks until end of stream, but the MBean
						// form stops after the first chunk.
						Process impProc = Runtime.getRuntime().exec(new String[] { impCom1, impCom2, handleCom, arg1, quoteForCommandLine(aPath) });
						InputStream results = impProc.getInputStream();
						byte[] bArray = new byte[1024];
						do
						{
							n=results.read(bArray);
							if (n == -1) break;
							handleLogger.infoForced(" "+new String(bArray, 0, n));
							if (fw!=null) fw.write(" "+new String(bArray, 0, n));
							if (mBeanOutput) break;
						} while(true);
					}
					catch(Throwable t)
					{
						handleLogger.error("reportProcessHandles: Could not run handle utility for file not found", t);
						if (fw!=null) fw.write("reportProcessHandles: Could not run handle utility for file not found: "+t.getMessage()+"\r\n");
					}
				}
			}
			else
			{
				if (handleLogger.isDebugEnabled()) handleLogger.debug("reportProcessHandles: System property \"prpc.debug.file.handle\" not set.");
			}
		}
		catch(Throwable t)
		{
			if (handleLogger.isDebugEnabled()) handleLogger.debug("reportProcessHandles: caught exception trying to get System property \"prpc.debug.file.handle\".",t);
		}
		finally
		{
			// The buffer text is taken in finally, so an MBean caller still gets partial output
			// after an error; a failure closing the writer is only logged.
			if (mBeanOutput)
			{
				returnValue = ((MBeanOutputter)handleLogger).returnString();
			}
			else
			{
				returnValue = null;
			}
			
			try
			{
				if (fw != null)
				{
					fw.close();
				}
			}
			catch (IOException e)
			{
				if (oLog.isWarnEnabled()) oLog.warn("Error closing FileWriter in reportProcessHandles: " + e.getMessage());
			}
		}
		
		// fw stays non-null after close, so this counts each report that opened an output file.
		if( fw != null )
		{
			// count the handle output files written
			fileCounter[0]++;
		}
		
		// Log a thread dump
		if (!mBeanOutput)
		{
			// The thread dump goes to the class logger, not handleLogger, and only in the
			// log-based form. It records what every thread was doing when the open failed.
			oLog.infoForced("--- Thread Dump Starts for reportProcessHandles ---");
			Map<Thread, StackTraceElement[]> traces=Thread.getAllStackTraces();
			Iterator<Thread> i=traces.keySet().iterator();
			while (i.hasNext())
			{
				Thread thd=i.next();
				oLog.infoForced("     *** Thread id "+thd.getId()+":"+thd.getName()+" ***");
				StackTraceElement[] trace=traces.get(thd);
				for (int j=0;j<trace.length;j++)
				{
					oLog.infoForced("          "+trace[j]);
				}
				oLog.infoForced("");
			}
			oLog.infoForced("--- Thread Dump Complete for reportProcessHandles ---");
		}
		return returnValue;
	}
	
	/**
	 * Wraps a file path in double quotes so that the command interpreter takes it as one literal argument.
	 * Windows file names cannot contain double quotes, so any present are dropped.
	 */
	private static String quoteForCommandLine(String aArg)
	{
		// Null yields an empty pair of quotes; for example C:\my "x".txt becomes "C:\my x.txt"
		// with the surrounding quotes.
		String arg = (aArg == null) ? "" : aArg.replace("\"", "");
		return "\"" + arg + "\"";
	}
	
	/**
	 * Logger wrapper that collects its output in an in-memory buffer for MBean output
	 */
	public static class MBeanOutputter extends LogHelper
	{
		/**
		 * Filled by the overridden log methods, with each entry prefixed by its level and ended
		 * with CRLF. returnString turns the buffer into text through
		 * StringBuilderFactory.exchangeForString.
		 */
		StringBuilder buf = null;
		
		public MBeanOutputter(String component) 
		{
			super(component);
			buf = StringBuilderFactory.acquire(2048);
		}

		@Override
		public void error(Object o) 
		{
			buf.append("ERROR - " + (String)o + "\r\n");
		}

		@Override
		public void debug(Object o) 
		{
			buf.append("DEBUG - " + (String)o + "\r\n");
		}

		@Override
		public void infoForced(Object o) 
		{
			buf.append("INFO - " + (String)o + "\r\n");
		}

		/**
		 * Returning true lets the debug lines in reportProcessHandles reach the MBean buffer.
		 */
		@Override
		public boolean isDebugEnabled() 
		{
			return true;
		}
		
		public String returnString()
		{
			return StringBuilderFactory.exchangeForString(buf);
		}
		
	}

	@Override
	public OutputStream getOutputStream(String aPath) throws IOException 
	{
		// Append is off by default: Files.newOutputStream with no options creates the file or
		// truncates it.
		return getOutputStream(aPath, false, true);
	}

	@Override
	public OutputStream getOutputStream(String aPath, boolean aAppend) throws IOException 
	{
		return getOutputStream(aPath, aAppend, true);
	}
	
	/**
	 * Privileged handling and exception unwrapping match getInputStream.
	 */
	public OutputStream getOutputStream(String aPath, boolean aAppend, boolean aISInternal) throws IOException 
	{
		if(System.getSecurityManager() == null)
		{
			return _getOutputStream_privact(mStorageRoot, aPath, aAppend);
		}
		else
		{
			try
			{
				return (OutputStream) AccessController.doPrivileged(new FilesystemStorageClosure3(this, aPath, aAppend));
			}
			catch(PrivilegedActionException paEx)
			{
				if(paEx.getCause() instanceof IOException)
				{
					throw (IOException)paEx.getCause();
				}
				else
				{
					oLog.error("Unhandled exception obtaining OutputStreram", paEx);
					throw new IOException("Unhandled exception: " + paEx.getMessage());
				}
			}
		}
	}
	
	/**
	 * Append mode adds CREATE, so a missing file is created rather than failing. Without append,
	 * the default options create or truncate the file. Failures are converted the same way as in
	 * _getInputStream_privact.
	 */
	protected static OutputStream _getOutputStream_privact(File aStorageRoot, String aPath, boolean aAppend) throws FileNotFoundException 
	{
		try 
		{
			if (aAppend)
				return Files.newOutputStream(Paths.get(aStorageRoot.getAbsolutePath(), aPath), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			return Files.newOutputStream(Paths.get(aStorageRoot.getAbsolutePath(), aPath));
		} 
		catch (IOException e) {
			oLog.warnForced("FileNotFoundException, calling reportProcessHandles", e);
			reportProcessHandles(aPath);
			if (e instanceof NoSuchFileException) {
				FileNotFoundException fe = new FileNotFoundException(((NoSuchFileException) e).getMessage());
				throw fe;
			}
			FileNotFoundException fe = new FileNotFoundException(String.format("This is in fact a different exception %s with message: %s", e.getClass().getName(), e.getMessage()));
			throw fe;
		}
	
	}

	@Override
	public String getType() 
	{
		return "FileStorage";
	}

	/**
	 * Marks this store as local disk; getPath reports the absolute root fixed at construction.
	 */
	@Override
	public FileStorageType getStoreType() 
	{
		return FileStorageType.LOCAL;
	}
	
	@Override
	public String getPath()
	{
		return this.mStorageRoot.getAbsolutePath();
	}
}
