package com.lanritec.belvarex.monitor.internal;

import com.lanritec.belvarex.monitor.external.PRMonThreadState;
import com.lanritec.belvarex.monitor.internal.runtime.ApplicationProfilerImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRReader;
import com.lanritec.belvarex.pub.util.PRWriter;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.PRThreadStateImpl;
import com.lanritec.belvarex.util.PRFileInternal;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * Concrete implementation of PRMonThreadState.
 *
 */
public class PRMonThreadStateImpl extends PRThreadStateImpl implements PRMonThreadState
{
  private static final String VERSION = ModuleVersion.register("$Id: PRMonThreadStateImpl.java 121924 2015-01-27 06:43:39Z RobinHale $");

	// For the Application Profiler
	protected int mProfileSequenceCounter = 0;
	protected PrintWriter mProfileWriter = null;
	protected boolean mProfileThisThread; 

	// Constructor
	public PRMonThreadStateImpl(IPRThread aThread)
	{
		// Initialize the base class first.
		super(aThread);
	}

    public void configureThread()
    {
        // Set the thread's profiling mode based on the requestor's value.
    	mProfileThisThread = mThread.getRequestor().getProfileThisRequestor();
    }

	// Activate method
	public void activate(Map aContext)
	{
		// Load up the PAL state.
		mProfileSequenceCounter = ((Integer)aContext.get("mProfileSequenceCounter")).intValue();
		mProfileThisThread = ((Boolean)aContext.get("mProfileThisThread")).booleanValue();

		if (mProfileThisThread)
		{
			String threadName = mThread.getName();
			if (threadName != null)
			{
				// Spaces, dollar signs and slashes are removed or replaced so the thread name can
				// be used in a file name.
				threadName = threadName.replaceAll("[ $]", "");
				threadName = threadName.replaceAll("/","-");
			}
			String profileFileName = 
			   StringUtils.concat(0, ApplicationProfilerImpl.sProfileFilePath, mThread.getRequestor().getId(), "_", threadName, ".csv");
			// The same path as built in getProfileWriter, where the requestor management API lists
			// and reads the profile files.

		  	// Try to restore the content from the previous run.
		  	PRFile prFile = new PRFileInternal(profileFileName);
		  
		  	if (prFile.exists())
		  	{
		  		BufferedReader buffReader = null;
		  		try
		  		{
		  			// The old file is read fully before the writer is opened on the same file,
		  			// since opening the writer may truncate it.
		  			buffReader = new BufferedReader(new PRReader(prFile, "<PLATFORM>"));

		  			// The buffer is sized from the file length; read returns the count actually
		  			// read, which may be less or -1.
		  			int len = (int)prFile.length();
			  		char[] buffer = new char[len];

			  		// Load up the whole file.
			  		len = buffReader.read(buffer);

			  		// Open up the writer for the next run.
					mProfileWriter = new PrintWriter(new PRWriter(prFile, "<PLATFORM>")); 

					// Restore the content from the last run; only the characters actually read.
					if (len > 0)
					{
						// Only the characters actually read are written back, so a short or empty
						// read adds nothing.
						mProfileWriter.write(buffer, 0, len);
					}
		  		}
		  		catch (Throwable t)
		  		{
		  			// Any failure turns profiling off and closes a half-opened writer before
		  			// rethrowing.
		  			mProfileThisThread = false;
					if (mProfileWriter != null)
					{
						mProfileWriter.close();
						mProfileWriter = null;
					}
		  			
		  			throw new PRRuntimeException(StringUtils.concat(0, "Problem in restoring profile file ", profileFileName, 
		  					".  message: ", t.getMessage()));
		  		}
		  		finally
		  		{
		  			try
		  			{
		  				// buffReader is null if creating the reader failed, which would raise a
		  				// NullPointerException here.
		  				buffReader.close();
		  			}
		  			catch (IOException e)
		  			{ // empty on purpose
		  			}
		  		}
		  	}
		}
	}

	// Clear for disposal method
	public void clearForDisposal()
	{
		mProfileSequenceCounter = 0;
		mProfileThisThread = false;
		if (mProfileWriter != null)
		{
			mProfileWriter.close();
			mProfileWriter = null;
		}
	}

	// Clear for reuse method
	public void clearForReuse()
	{
		mProfileSequenceCounter = 0;
		mProfileThisThread = false;
		if (mProfileWriter != null)
		{
			mProfileWriter.close();
			mProfileWriter = null;
		}
	}

	// Passivate method
	public Map passivate()
	{
		return passivate(false);
	}

	// Passivate method; closes the profile writer when aIsDelete is set
	public Map passivate(boolean aIsDelete)
	{
		Map theContext = new HashMap();

		// Save the PAL state.
		theContext.put("mProfileThisThread", new Boolean(mProfileThisThread));
		theContext.put("mProfileSequenceCounter", IntegerPool.get(mProfileSequenceCounter));

		// The writer is closed only for delete; a plain passivate flushes it, keeps it open and
		// the file intact.
		if (aIsDelete)
		{                                       
			if (mProfileWriter != null)
			{
				mProfileWriter.close();
				mProfileWriter = null;
			}
		}
		else if (mProfileWriter != null)
		{
			mProfileWriter.flush();
		}

		return theContext;
	}


	public final int getNextProfileSequenceCounter()
	{
		// Increments before returning, so the first sequence number after a reset is 1.
		return ++mProfileSequenceCounter;
	}

	public final boolean getProfileThisThread()
	{
		return mProfileThisThread;
	}

	public final PrintWriter getProfileWriter()
	{
		// The writer is opened lazily on first use, writing the title, system details and CSV
		// column header once per file.
		if (mProfileWriter == null)
		{
			String threadName = mThread.getName();
			if (threadName != null)
			{
				threadName = threadName.replaceAll("[ $]", "");
				threadName = threadName.replaceAll("/","-");
			}

			String profileFileName = ApplicationProfilerImpl.sProfileFilePath + mThread.getRequestor().getId() + "_" + threadName + ".csv";
			try
			{
				// Open up the file.
				mProfileWriter = new PrintWriter(new BufferedWriter(new PRWriter(new PRFile(profileFileName), "<PLATFORM>")));
				String header = "BelvaRex Application Trace\n\n";
				mProfileWriter.write(header, 0, header.length());

				String info = "System Name: " + mThread.getNodePage().getString("pxSystemName") + "\n"
						+ "System Node: " + mThread.getRequestorPage().getString("pxReqServer") + "\n"
						+ "System Port: " + mThread.getRequestorPage().getString("pxReqServerPort") + "\n"
						+ "User: " + mThread.getRequestorPage().getString("pyUserIdentifier") + "\n"
						+ "Requestor ID: " + mThread.getRequestor().getId() + "\n\n";

				mProfileWriter.write(info, 0, info.length());
				header = "Sequence,Interaction,Activity,Caller,Step,Method Name or When Result,Inlined?,Total CPU Time,CPU Time Without Children,Total Wall Time,Wall Time Without Children\n";
				mProfileWriter.write(header, 0, header.length());
			}
			catch (Throwable t)
			{
				// Set the flag in case someone else checks it.
				setProfileThisThread(false);

				throw new PRRuntimeException("could not create profile file " + profileFileName + ".  message: " + t.getMessage());
			}
		}

		return mProfileWriter;
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.monitor.external.PRMonThreadState#setProfileThisThread(boolean)
	 */
	public final void setProfileThisThread(boolean aValue)
	{
		mProfileThisThread = aValue;
		// Turning profiling off also closes and drops the writer, so turning it back on opens a
		// new file.
		if ((! aValue) && (mProfileWriter != null))
		{
			mProfileWriter.close();
			mProfileWriter = null;
		}
	}
}
