package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.session.internal.mgmt.PREnvironment;
import com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;
import com.lanritec.belvarex.exec.external.util.PRClassLoader;
import com.lanritec.belvarex.exec.external.util.ClassInfoEntry;
import com.lanritec.belvarex.exec.external.util.ClassLoaderStatistics;
import com.lanritec.belvarex.exec.external.util.PRClassLoaderUtils;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Provides a way to query and control the PR Class loader
 * 
 *
 */
public class ClassLoaderManagementAPI extends ManagementAPIHelper
{
	// Local constants:
	public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: ClassLoaderManagementAPI.java,v 1.8 2006/09/29 14:41:22 jdoe Exp $");


	private static final LogHelper oLog = new LogHelper(ClassLoaderManagementAPI.class);

	// Local constants
	private static final String SUMMARY = "ClassSummary";
	private static final String DETAIL = "ClassDetail";
	private static final String REFRESHKNOWNPACKAGES = "RefreshKnownPackages";
	private static final String REFRESHEXTERNALJARS = "RefreshExternalJars";
	private static final String REBUILDCLASSMAPONALLNODES = "RebuildClassmapOnAllNodes";

	/**
	 * Static and shared by every ClassDetail call, so its value carries over from one report to
	 * the next; "*" is its value before any class has been seen.
	 */
	private static String gPrevClass = "*";

	private static final String sYes = "Y";
	private static final String sNo = "N";

	/**
	 * Resolved once when the class loads, so all calls act on the same node container.
	 */
	private static final PRNodeImpl oNode = (PRNodeImpl)PRNodeImpl.getInstance();


	/**
	 * Get a summary of class loader statistics
	 * 
	 * @return - String report of class counts and sizes in the class loader cache
	 */
	public static String ClassSummary ()
	{
		// Use to interface with node instance
		PRClassLoader             mPRClassLoader   = null;
		List                      cacheList       = null;
		
		// Get the class loader's cache snapshot
		mPRClassLoader = (PRClassLoader)oNode.getClassLoader();
		cacheList      = mPRClassLoader.getCacheSnapshot ();
		
		// The first entry of the snapshot holds the statistics
		Iterator itr = cacheList.iterator ();
		// The snapshot is expected to hold a statistics object first and class entries after it;
		// an empty list makes next() throw NoSuchElementException.
		ClassLoaderStatistics mClassStatistics = (ClassLoaderStatistics)itr.next ();
		
		StringBuffer sb = StringBufferFactory.acquire(3000);

		// Initialize the XML report
		initialize(sb, SUMMARY);
		
		appendElementWithAtts(sb, "Classes");
		appendAttribute(sb, "Current", Long.toString(mClassStatistics.getClassCountCurrent()));
		appendAttribute(sb, "Total", Long.toString(mClassStatistics.getClassCountTotal()));
		appendAttribute(sb, "Invalidated", Long.toString(mClassStatistics.getClassCountInvalidated()));
		appendAttribute(sb, "MarkedToReload", Long.toString(mClassStatistics.getClassCountReload()));
		appendElementWithAttsEnd(sb);
	
		appendElementWithAtts(sb, "Bytes");
		appendAttribute(sb, "Current", Long.toString(mClassStatistics.getClassSizeCurrent()));
		appendAttribute(sb, "Total", Long.toString(mClassStatistics.getClassSizeTotal()));
		appendAttribute(sb, "Invalidated", Long.toString(mClassStatistics.getClassSizeInvalidated()));
		appendAttribute(sb, "MarkedToReload", Long.toString(mClassStatistics.getClassSizeReload()));
		appendElementWithAttsEnd(sb);
	
		finish(sb, SUMMARY);
	
		return StringBufferFactory.exchangeForString(sb);
	}
	
	
	/**
	 * Generate a list of the class loader cache entries and their metric data
	 * 
	 * @return String Current class entries and their metrics
	 */
	public static String ClassDetail ()
	{
		StringBuffer sb = StringBufferFactory.acquire(3000);
		
		// Initialize the report 
		initialize(sb, DETAIL);
		
		// Use to interface with node instance
		PRClassLoader             mPRClassLoader = null;
		List                      cacheList = null;
		
		// Data of the current class entry
		String    currentClass    = null;
		String    loaderId        = null;
		
		// Get the class loader's cache snapshot
		mPRClassLoader = (PRClassLoader)oNode.getClassLoader();
		cacheList      = mPRClassLoader.getCacheSnapshot ();
		
		// Skip the statistics entry at the head of the snapshot
		Iterator itr = cacheList.iterator ();
		// Moves past the statistics entry so the loop sees only class entries.
		itr.next ();
		
		// Loop through each class info entry
		while (itr.hasNext ())
		{
			ClassInfoEntry mClassEntry = (ClassInfoEntry)itr.next ();
			
			if ( mClassEntry == null )
			{
				continue;
			}
	
			currentClass = mClassEntry.getClassName ();
	
			boolean     canReload      = true;
			Date       dateTime       = null;
			boolean     isInnerClass   = false;
			String    updateDate     = "";
			String    fileDate       = "";
			// Used to spot a nested class by name: with gPrevClass "a.B", "a.B$C" matches because
			// the character at position 3 is '$'.
			int         checkPos       = gPrevClass.length ();
	
			// The length check keeps charAt inside the string when the name is exactly gPrevClass.
			if ( (currentClass.length () > checkPos) && currentClass.startsWith (gPrevClass) &&
					(currentClass.charAt (checkPos) == '$') )
			{
				isInnerClass = true;
			}
	
			// Nested classes and never-reloadable entries do not become the new outer class, so a
			// following nested class is still matched against its outer class.
			if ( isInnerClass || mClassEntry.isNeverReloadable () )
			{
				canReload = false;
			}
			else
			{
				if ( canReload )
				{
					gPrevClass = currentClass;
				}
			}
	
			dateTime = mClassEntry.getUpdateDateTime ();
			if ( dateTime != null )
			{
				// A missing date leaves the attribute as an empty string rather than leaving it
				// out.
				updateDate = DateFormat.getDateTimeInstance (DateFormat.LONG, DateFormat.LONG).format (dateTime);
			}
	
			dateTime = mClassEntry.getFileDateTime ();
			if ( dateTime != null )
			{
				fileDate = DateFormat.getDateTimeInstance (DateFormat.LONG, DateFormat.LONG).format (dateTime);
			}
	
			loaderId = mClassEntry.getLoaderID ();
			if ( loaderId == null )
			{
				loaderId = "";
			}
	
			appendElementWithAtts(sb, "Class");
			appendAttribute(sb, "Name", currentClass);
			appendAttribute(sb, "Size", Long.toString(mClassEntry.getFileSize()));
			appendAttribute(sb, "UpdateDateTime", updateDate);
			appendAttribute(sb, "FileDateTime", fileDate);
			appendAttribute(sb, "Peeks", Long.toString(mClassEntry.getNumPeeks()));
			appendAttribute(sb, "Loads", Long.toString(mClassEntry.getNumLoads()));
			appendAttribute(sb, "Invalidate", Long.toString(mClassEntry.getNumInvalidate()));
			appendAttribute(sb, "Reload", Long.toString(mClassEntry.getNumReload()));
			appendAttribute(sb, "Loader", loaderId);
			// MayReload comes only from the never-reloadable flag; the inner-class result computed
			// above does not change it.
			appendAttribute(sb, "MayReload", mClassEntry.isNeverReloadable() ? sNo : sYes);
			appendElementWithAttsEnd(sb);
		}
		
		finish(sb, DETAIL);
	
		return StringBufferFactory.exchangeForString(sb);
	}


	/**
	 * Rebuilds the class map of this node and sends the rebuild to the other nodes of the system as
	 * an "RCMAP" pulse, which each of them runs (PRPulseRCMAPProcessor).
	 *
	 * @return String Current status
	 */
	public static String RebuildClassmapOnAllNodes()
	{
		StringBuffer sb = StringBufferFactory.acquire(3000);

		try
		{
			PRThread thread = ThreadContainer.get();
			PREngineProvider.getData().getClassMap().reInit((IPRThread) thread);
			thread.getDatabase().addToUpdatesCache("RCMAP", "", "", "", false, false);

			initialize(sb, REBUILDCLASSMAPONALLNODES);
			appendSimpleElement(sb, "Status", String.valueOf(true));
			finish(sb, REBUILDCLASSMAPONALLNODES);
		}
		catch(DatabaseException dbEx)
		{
			processException(sb, "Error rebuilding the class map: " + dbEx.getMessage(), REBUILDCLASSMAPONALLNODES);
		}

		return StringBufferFactory.exchangeForString(sb);
	}


	/**
	 * Rebuilds the class loader's known (interest) packages.
	 *
	 * @return String Current status
	 * 
	 */
	public static String RefreshKnownPackages()
	{
		PRClassLoader mPRClassLoader = (PRClassLoader)oNode.getClassLoader(); 
		StringBuffer sb = StringBufferFactory.acquire(3000);
		
		// The report is started only after the work succeeds; on IOException the buffer holds only
		// the error output from processException.
		try
		{
			// This does the actual work...
			mPRClassLoader.rebuildInterestPackages();
			
			// Initialize the report
			initialize(sb, REFRESHKNOWNPACKAGES);
			
			// Status = "true"
			appendSimpleElement(sb, "Status", String.valueOf(true));
			
			finish(sb, REFRESHKNOWNPACKAGES);
		}
		catch(IOException ioEx)
		{
			// The "bindings" wording of this message does not match the operation; callers
			// matching on the text should keep that in mind.
			String msg = "Error retrieving bindings: " + ioEx.getMessage();
			
			processException(sb, msg, REFRESHKNOWNPACKAGES);
		}
		
		return StringBufferFactory.exchangeForString(sb);
	}
	
	
	/**
	 * Rescans the external jars and refreshes the node's compile time paths.
	 *
	 * @return String Current status
	 * 
	 */
	public static String RefreshExternalJars()
	{
		StringBuffer sb = StringBufferFactory.acquire(3000);
		
		try
		{
			// This does the actual work...
			PREngineProvider.getExec().getPRClassLoaderUtils().rescanExternalJars(oNode);
			
			// Initialize the report
			initialize(sb, REFRESHEXTERNALJARS);
			
			// Status = "true"
			appendSimpleElement(sb, "Status", String.valueOf(true));
			
			// Refresh compile time paths
			oNode.refreshCompileTimePaths();
			
			finish(sb, REFRESHEXTERNALJARS);
		}
		catch(IOException ioEx)
		{
			String msg = "Error retrieving bindings: " + ioEx.getMessage();
			
			processException(sb, msg, REFRESHEXTERNALJARS);
		}
		
		return StringBufferFactory.exchangeForString(sb);
	}


	/**
	 * Disables the named entry in the FUA cache and invalidates the class in the Class Loader cache
	 *
	 * @param aId - String ID of the class to remove
	 * @return String Current class entries and their metrics
	 */
	public static String RemoveFromCache (String aId)
	{
		// Interface with node instance
		PRClassLoader mPRClassLoader = (PRClassLoader)oNode.getClassLoader ();

		// Remove the entry from cache
		PREngineProvider.getGen().getAssemblyCache().disableByName(aId);
		// The FUA entry is disabled before the class is invalidated; the returned detail shows the
		// cache after both steps.
		mPRClassLoader.invalidate (aId);

		return ClassDetail();
	}


	/**
	 * Disables all FUA cache entries and invalidates all classes in the Class Loader cache
	 *
	 * @return String Current class entries and their metrics
	 */
	public static String InvalidateAll ()
	{
		// "*" is passed as the name so both caches treat it as all entries, matching the "*" used
		// by ReloadAll.
		String id = "*";

		// Interface with node instance
		PRClassLoader mPRClassLoader = (PRClassLoader)oNode.getClassLoader ();

		// Remove the entry from cache
		PREngineProvider.getGen().getAssemblyCache().disableByName(id);
		mPRClassLoader.invalidate (id);

		return ClassDetail();
	}


	/**
	 * Reloads the class in the Class Loader cache
	 *
	 * @param aId - String ID of the class to reload
	 * @return String Current class entries and their metrics
	 */
	public static String Reload (String aId)
	{
		// Interface with node instance
		PRClassLoader mPRClassLoader = (PRClassLoader)oNode.getClassLoader ();

		// Reload the entry
		mPRClassLoader.reload (aId);

		// Answers with the full class detail report, not just the entry that was reloaded.
		return ClassDetail();
	}


	/**
	 * Reloads all classes in the Class Loader cache
	 *
	 * @return String Current class entries and their metrics
	 */
	public static String ReloadAll ()
	{
		String id = "*";

		// Interface with node instance
		PRClassLoader mPRClassLoader = (PRClassLoader)oNode.getClassLoader ();

		// Reload all entries
		mPRClassLoader.reload (id);

		return ClassDetail();
	}
}
