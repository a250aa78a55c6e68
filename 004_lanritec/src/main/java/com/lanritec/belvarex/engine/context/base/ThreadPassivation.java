package com.lanritec.belvarex.engine.context.base;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRThreadBase;
import com.lanritec.belvarex.engine.context.PRThreadFactory;
import com.lanritec.belvarex.engine.database.DatabaseImpl;
import com.lanritec.belvarex.engine.infengine.DeclarativeContext;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The ThreadPassivation class manages the saving (passivating) of a Thread to
 * the database and destroying of a Thread's resources. There are several
 * methods for the saving of a Thread, depending on the type of saving
 * that needs to occur.
 */
public abstract class ThreadPassivation extends ThreadPageDir
{
	public static final String COPYRIGHT 	= "Copyright (c) 2005  Example Corp.";
	public static final String VERSION 		= ModuleVersion.register("$Id: ThreadPassivation.java,v 1.18 2007/01/16 19:24:08 devuser1 Exp $");
	private final static LogHelper oLog    	= new LogHelper(ThreadPassivation.class);

	/**
	 * The method configures a Thread and initializes its resources. If a
	 * context is passed in, then the Thread has been saved before and its
	 * state is being restored. The method then restores all
	 * attributes to their previous values. Otherwise, the Thread is initialized
	 * from scratch with default values.
	 * @param aRequestor		the Requestor that will own this Thread
	 * @param aName				the name of the new Thread
	 * @param aContext			the saved context to restore the Thread from, or null
	 */
	protected final void configureThreadImpl(PRRequestorImpl aRequestor, String aName, Map aContext)
	{
		// A null name becomes the empty string, so later logging, the pxThreadName property and
		// the database row key never see null.
		mName = (aName == null ? "" : aName);

		mNode = (PRNodeImpl)aRequestor.getNode();
		// The node is fetched twice; both fields must come from the same requestor's node, so
		// reorder only together.
		mNodePage = ((PRNodeImpl)aRequestor.getNode()).mNodePage;

		mRequestor = aRequestor;
		mRequestorPage = aRequestor.getRequestorPage();

		// With a saved context, pages and scalar state come from the map; mThreadPage is set only
		// if a page named "pxThread" was restored.
		if (aContext != null)
		{
			activateThread(aContext);
		}
		else
		{
			mThreadPage = createPage("Code-Pega-Thread","pxThread",true);
			mThreadPage.putString("pxThreadName",mName);
			
			mProfileThisThread = mRequestor.getProfileThisRequestor();
			mLastAccess = System.currentTimeMillis();
		}

		// Runs after either branch because it needs mThreadPage, which exists only once the page
		// is created or restored.
		mRequestor.getAuthorization().setThreadAppContextProperties(mRequestor, mName, mThreadPage);

		mDeclarativeContext = new DeclarativeContext(mThisImpl);

		try
		{
			// Only logged, not thrown; the database instance is still created without a requestor
			// page.
			if (mRequestorPage == null)
			{
				oLog.error("problem with activation/initialization - mRequestorPage is null");
			}
			// create the database interface instance
			mDatabase = new DatabaseImpl(mThisImpl);

			// Load old state of DB adapter
			if (aContext != null) 
			{
				// Restored after the adapter is built, so deferred database work saved by
				// passivateThread resumes on the new instance.
				Object deferredOperations = aContext.get("pzDeferredOperations");
				((DatabaseImpl)mDatabase).restoreSerializedForm(deferredOperations);
			}
		}
		catch (DatabaseException ex)
		{
			oLog.fatal("There was a problem initializing the Database Interface: " + ex.getMessage(), ex);
			// Database setup failure is fatal: the thread is unusable without its database
			// interface, so it is wrapped as a runtime error.
			throw new PRRuntimeError(ex);
		}
		catch (NullPointerException npe)
		{
			oLog.error("Error creating database instance for Thread", npe);
			// Logged for context, then rethrown unchanged so callers see the original exception.
			throw npe;
		}
	}

   /**
    * Cleans up the ThreadImpl. A value of 0 destroys the Thread and removes its
    * database row (unless passivation is set to "Never"); a value of 2 saves the
    * Thread to the database. Afterwards the Thread is released for reuse if
    * possible, otherwise disposed of.
    */
   public final void cleanup(int aDestroy)
   {
      // passivate or destroy?
      if (aDestroy == 0)
      {
         // if we are destroying thread then check if we need to maintain thread row in database.
         if (!RequestorPassivation.getPassivationSetting().equalsIgnoreCase("Never"))
         {
            // With passivation "Never" the database row is kept on destroy; any other setting
            // deletes it.
            PRNodeImpl.deleteThreadFromDB(mRequestor, mName);
         }
      }
      else if (aDestroy == 2)
      {
         // Values other than 0 and 2 neither delete nor save; they only release or dispose the
         // thread below.
         PRNodeImpl.saveThreadToDB(mThisImpl);
      }

      if (oLog.isDebugEnabled()) {
         String requestorID = "<unknown>";
         if (mRequestor != null && mRequestor.getId() != null) {
            requestorID = mRequestor.getId();
         }
         // The Throwable records the stack of the caller that cleaned up the thread; it is not
         // thrown.
         oLog.debug("Cleaning up Thread " + requestorID+ "/" + 
                        (mName == null ? "<unknown>" : mName), new Throwable());
      }

      // Read once into a local so the test and the release use the same reference.
      PRThreadBase thisBase = mThisBase;
      if (thisBase != null) 
      {
         // Discard all page references
         clearForReuse();

         // put it back on the reuse list
         PRThreadFactory.release(thisBase);
      }
      else 
      {
         // Can't reuse, so just dispose everything
         clearForDisposal();
      }
   }

	/**
	 * Collect the data that describes the complete state of the Thread.
	 * The matching process, when needed, happens in activateThread().
	 *
	 * @param aSaveAllPages  Passivate all pages (even transient ones)?
	 * @param aDelete        Check that transient state is empty and close the profile writer?
	 */
	public final Map passivateThread(boolean aSaveAllPages, boolean aDelete)
	{
		Map theContext = new HashMap();

		// create the map of pages in this Thread
		Map pageMap = new HashMap(mThreadPages.size(), 1.0f);
		theContext.put("mThreadPages", pageMap);

		// Copied to an array so the loop does not iterate the live page directory.
		Object[] threadPages = mThreadPages.values().toArray();
		for (int i = 0; i < threadPages.length; i++)
		{
			ClipboardPageAPI userPage = (ClipboardPageAPI)threadPages[i];
			String pageName = userPage.getName();
			boolean saveThisPage = true;

			// Without aSaveAllPages, pxThread is always kept, pxRequestor is always dropped, and
			// other pages whose class starts with "Code-" are skipped.
			if (!aSaveAllPages)
			{
				if (pageName.equals("pxThread"))
				{
					saveThisPage = true;
				}
				else if (pageName.equals("pxRequestor"))
				{
					saveThisPage = false;
					oLog.error("Found 'pxRequestor' in list of Thread pages -- ignoring");
				}
				else if (userPage.getClassName().startsWith("Code-"))
				{
					saveThisPage = false;
				}
			}

			if (saveThisPage)
			{
				if (oLog.isDebugEnabled())
				{
					oLog.debug("saving user page " + pageName + " of class " + userPage.getClassName() + " for thread " + mName + " in requestor " + mRequestor.getId());
				}

				// serialize the page
				try
				{
					// DEBT traverse the clipboard page and set "mIsNewPage" on every page
					boolean oldValue = mDisableAutoChaining;
					try
					{
						// Auto-chaining is turned off while the page is streamed and the previous
						// value is restored in finally, even if serializing throws.
						mDisableAutoChaining = true;
						byte[] pageData = userPage.getStreamForm();
						// add the serialized page to the thread page map
						pageMap.put(pageName, pageData);
					}
					finally
					{
						mDisableAutoChaining = oldValue;
					}
				}
				catch (InvalidStreamError ise)
				{
					// A page that fails to serialize is logged and left out of the map; the rest
					// of the thread is still saved.
					oLog.error("Problem serializing page " + pageName, ise);
				}
			}
		}

		// The map itself is stored, not a copy, so later changes to it show in the saved context.
		theContext.put("mFrameTransactionMap", mFrameTransactionMap);
		
		if (mDatabase != null) 
		{
			Object deferredOperations = ((DatabaseImpl)mDatabase).getSerializedForm();
			theContext.put("pzDeferredOperations", deferredOperations);
		}

		// trace these objects as they should be empty
		if (aDelete)
		{
			// DEBT
			// add support from static analysis tool to optimize strict checking of activity and executable objects
			if ((mChangedPropertyLists != null) && (!mChangedPropertyLists.isEmpty()))
			{
				oLog.error("mChangedPropertyLists not empty at passivation");
			}
			if ((mDeclarativeContext != null) && (!mDeclarativeContext.isEmpty()))
			{
				oLog.error("mDeclarativeContext not empty at passivation");
			}
			// Each activity list must be non-null, or this check throws.
			for (int i = 0; i < mActivityLists.length; i++)
			{
				if (!mActivityLists[i].isEmpty())
				{
					oLog.error("Activity list not empty at passivation");
				}
			}
			if (mExecutable != null)
			{
				oLog.error("mExecutable not null at passivation");
			}
			if (!mPageAliases.isEmpty())
			{
				oLog.error("mPageAliases not empty at passivation");
			}
			if (mProfileWriter != null)
			{
				// The profile writer is closed only when aDelete is set; otherwise it stays open.
				mProfileWriter.close();
				mProfileWriter = null;
			}
		}

		// non-page attributes
		theContext.put("mDisableAutoChaining", new Boolean(mDisableAutoChaining));

		theContext.put("mFrameName", mFrameName);

		theContext.put("mInferenceEngineEnabled", new Boolean(mInferenceEngineEnabled));

		theContext.put("mLastAccess", new Long(mLastAccess));

		theContext.put("mLastWorkItemForFlowInvocation", mLastWorkItemForFlowInvocation);

		// Stored as an Integer and read back by unboxing in activateThread; the types here must
		// match those casts.
		theContext.put("mProfileSequenceCounter", IntegerPool.get(mProfileSequenceCounter));

		theContext.put("mProfileThisThread", new Boolean(mProfileThisThread));

		theContext.put("mSavedPulseCounter", new Long(mSavedPulseCounter));

		// The running byte estimate kept by saveFrameData, so the size statistic stays consistent
		// after reactivation.
		theContext.put("mFrameTransactionMapSize", IntegerPool.get(mFrameTransactionMapSize));

		theContext.put("mIsShowMeInsertBlocked",     new Boolean(mIsShowMeInsertBlocked));
		theContext.put("mIsShowMePropertyBlocked",   new Boolean(mIsShowMePropertyBlocked));
		theContext.put("mIsShowMeDeclarativeBlocked",new Boolean(mIsShowMeDeclarativeBlocked));
		theContext.put("mIsShowMeFieldValueBlocked", new Boolean(mIsShowMeFieldValueBlocked));

		return theContext;
	}
	
	/**
	 * Restore the Thread from the complete set of Thread data collected in
	 * passivateThread().
	 */
	public final void activateThread(Map aContext)
	{
		// A null context leaves every field as it is.
		if (aContext == null)
		{
			return;
		}

		// restore the map of pages in this thread
		Map pageMap = (Map)aContext.get("mThreadPages");

		if (pageMap != null)
		{
			for (Iterator itr = pageMap.keySet().iterator(); itr.hasNext(); )
			{
				String name = (String)itr.next();
				byte[] pageData = (byte[])pageMap.get(name);

				// Each page comes from the factory and is placed into mThreadPages under its saved
				// name.
				ClipboardPageAPI thePage = (ClipboardPageAPI)ClipboardPageFactory.acquire();
				try
				{
					thePage.adoptStreamForm(pageData);

					PageDirectoryImpl.putPage(mThreadPages, this, thePage, name);
					// link the special Thread page
					if (name.equals("pxThread"))
					{
						mThreadPage = thePage;
					}
				}
				catch (InvalidStreamError e)
				{
					// A page that fails to restore is logged and skipped; if that page is
					// pxThread, mThreadPage is not set.
					oLog.error("Error restoring page '" + name + "' -- invalid XML stream", e);
				}
			}
		}

		// The scalar keys must all be present: the Long values are dereferenced directly, and
		// Boolean or Integer values unbox to primitive fields, so a missing key throws.
		mFrameTransactionMap = (Map)aContext.get("mFrameTransactionMap");
		mDisableAutoChaining = (Boolean)aContext.get("mDisableAutoChaining");
		mFrameName = (String)aContext.get("mFrameName");
		mInferenceEngineEnabled = (Boolean)aContext.get("mInferenceEngineEnabled");
		mLastAccess = ((Long)aContext.get("mLastAccess")).longValue();
		mLastWorkItemForFlowInvocation = (String)aContext.get("mLastWorkItemForFlowInvocation");
		mProfileSequenceCounter = (Integer)aContext.get("mProfileSequenceCounter");
		mProfileThisThread = (Boolean)aContext.get("mProfileThisThread");
		mSavedPulseCounter = ((Long)aContext.get("mSavedPulseCounter")).longValue();

		mFrameTransactionMapSize = (Integer)aContext.get("mFrameTransactionMapSize");
		mIsShowMeInsertBlocked      =(Boolean) aContext.get("mIsShowMeInsertBlocked");
		mIsShowMePropertyBlocked    =(Boolean) aContext.get("mIsShowMePropertyBlocked");
		mIsShowMeDeclarativeBlocked =(Boolean) aContext.get("mIsShowMeDeclarativeBlocked");
		mIsShowMeFieldValueBlocked  =(Boolean) aContext.get("mIsShowMeFieldValueBlocked");
	}
	
	/**
	 * Several pieces of transient context data are saved and cleared at various
	 * points of the Thread lifetime. Collect these pieces of data.
	 */
	public final Map saveLiveData()
	{
		Map theContext = new HashMap();

		// The key keeps this spelling; restoreLiveData reads the same key, so both must change
		// together.
		theContext.put("mActivtyLists", mActivityLists);
		theContext.put("mExecutable", mExecutable);
		// References are stored, not copies, so the caller holds the live objects until
		// restoreLiveData puts them back.
		theContext.put("mPageAliases", mPageAliases);

		return theContext;
	}
	
	/**
	 * Restore several pieces of context data that may save partially evaluated
	 * tasks.
	 */
	public final void restoreLiveData(Map aContext)
	{
		mActivityLists = (List[])aContext.get("mActivtyLists");
		mExecutable = (Executable)aContext.get("mExecutable");
		mPageAliases = (Map)aContext.get("mPageAliases");
	}
}
