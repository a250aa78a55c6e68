/*
 * Tracks nested database reporting for one database as a stack whose bottom is the root reporter
 * made in the constructor. push adds a child only while reporting is enabled for that database;
 * otherwise it hands back the root, and after a switch from enabled to disabled it closes the
 * root's file and trims the stack back to the root. Callers pop pushed reporters in reverse order,
 * and getTop returns the current top, or the root when reporting is off or the lookup fails.
 */
package com.lanritec.belvarex.monitor.internal.database;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.monitor.external.database.Reporter;
import com.lanritec.belvarex.monitor.external.database.ReporterStack;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.Database;

import java.io.IOException;
import java.util.LinkedList;

public class ReporterStackImpl implements ReporterStack {

	private static final String VERSION = ModuleVersion.register("$Id: ReporterStackImpl.java 84851 2014-03-21 18:42:18Z rjones $");
	final private static LogHelper oLog = new LogHelper(ReporterStackImpl.class);
	final ReporterImpl mRoot;

	final LinkedList mElements = new LinkedList();
	final EngineDatabase mDB;

	public ReporterStackImpl(Database aDB)
	{
		mDB = (EngineDatabase) aDB;
		mRoot = new ReporterImpl("root",mDB,null);
		mElements.add(mRoot);
	}

	/*
	 * If the tracing state changed from enabled to disabled, we:
	 * 1) close the top level file
	 * 2) reset the stack so only the root remains
	 * 3) set the mWasEnabled flag to false.
	 */

	public Reporter push(String aHighLevelOp) {
		
		if (ReporterImpl.reporterEnabled(mDB)) {
			
			// Each child is parented to the root, not to the current top of the stack.
			ReporterImpl child = new ReporterImpl(aHighLevelOp, mDB, mRoot);
			mElements.addLast(child);
			return child;
			
		} else {
			
			if (mRoot != null && mRoot.mWasEnabled) {

				try {
					
					// A failing close is swallowed here; the finally block still resets the stack
					// and the flag.
					mRoot.mFileWriter.close();
					mRoot.mFileWriter = null;
					
				} catch (IOException x) {
				} finally {
					
					// Reached when close threw, because the null assignment above was then
					// skipped; the reference is dropped anyway.
					if (mRoot.mFileWriter != null) {
							
						ReporterImpl.oLog.error("mFileWriter was not null!!");
						mRoot.mFileWriter = null;
						
					}
					
					mElements.clear();
					mElements.add(mRoot);
					mRoot.mWasEnabled = false;						
					
				}
								
			}
			
		}
		
		return mRoot;
	}
	
	public void pop(Reporter aReporter) {
		// Skips only the case of popping the root while it is the top, so a matching pop can never
		// remove the root.
		if (aReporter != mRoot || aReporter != (ReporterImpl) mElements.getLast()) {
	
			// The top is removed before it is compared, so a mismatched pop still discards it
			// before throwing.
			ReporterImpl last = (ReporterImpl) mElements.removeLast();
			
			if (last != aReporter) {
				
				IllegalStateException ex = new IllegalStateException("Trying to pop a database reporting element from "+this+" that is not at the top of the stack");
				ReporterImpl.oLog.fatal("Trying to pop a database reporting element that is not at the top of the stack",ex);
				ReporterImpl.oLog.fatal("The element at the top of the stack: ",last.getCreatedStackTrace());
				ReporterImpl.oLog.fatal("Element being removed",aReporter.getCreatedStackTrace());
				throw ex;
				
			}
			
		}
	}

	public Reporter getTop() {
		
		Reporter topReporter = mRoot;

		try {
			
			if (ReporterImpl.reporterEnabled(mDB)) {
				topReporter = (ReporterImpl) mElements.getLast();
			}
		
		} catch (Exception e) {
			oLog.error("ReporterStackImpl getTop caught exception: ", e);
			topReporter = mRoot;
		}
		
		return topReporter;
	}

}
