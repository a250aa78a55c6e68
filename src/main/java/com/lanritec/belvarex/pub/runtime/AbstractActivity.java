package com.lanritec.belvarex.pub.runtime;

import com.lanritec.belvarex.priv.AbstractFUASupport;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Abstract runtime for step pages
 */

public abstract class AbstractActivity extends AbstractFUASupport
{
   private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: AbstractActivity.java 59025 2013-06-13 08:51:39Z JaneDoe $"); 

    /**
     * A page held by a parent property is removed by removing that property; a page with no parent
     * property removes itself. A null page is ignored.
     */
    protected void pageRemove (ClipboardPage aPage)
	{
		if (aPage != null)
		{
			ClipboardProperty parent = aPage.getParentProperty();
			if (parent != null)
				parent.removeFromClipboard();
			else
				aPage.removeFromClipboard();
		}
	}
	  
	/**
	 * Checks if the handle is empty or null. If it is then a database exception
	 * is thrown.
	 * 
	 * @param handle
	 * @throws DatabaseException
	 */
    protected void sanityCheckHandle(String handle) throws DatabaseException
    {
        // CHECK-1: Is the handle empty or not.
		if (handle == null || "".equals(handle))
		{
            // Unlike objOpenByHandle, which records a step status and returns null, this check
            // throws.
            throw BadInputException.createGenericBadInputException("Handle is empty or null");
		}
    }
    
    /*!-------------------------------------------------------------
	 *
	 *	This method opens the instance identified by the keys of
	 *  aTarget, copies it into aTarget and sets it as the step page.
	 *
	 *------------------------------------------------------------*/
	protected void objOpen
	( 
         		ClipboardPage 	aTarget, 
         		String 			aStepPageName, 
			    String			aLockInfoPageName,
				boolean 		aLock,
      			boolean 		aUnlockOnCommit
	)
        throws DatabaseException
	{  	
		// The opened instance is copied into aTarget, and aTarget itself, not the page returned by
		// open, becomes the step page.
		boolean bDeletePageOnNoErrors=false;
    	ClipboardPage cpOpenResult = null;
    	ClipboardPage cpLockInfo = null;
    	
		// 1) Verify validity of LockInfoPage name, if one was provided.  
		//    If a name was provided, get the info page.
		//    If the page is empty it should be removed at the end of the step so that it doesn't get saved in history.
        if (aLockInfoPageName!=null && aLockInfoPageName.length()!=0)
		{
            cpLockInfo = tools.findPage(aLockInfoPageName);
            if (cpLockInfo==null)
			{
			  bDeletePageOnNoErrors = true; // We remember that the page did not exist, so that we don't accidentally destroy a pre-existing (but empty) page. 
              cpLockInfo = tools.findPage(aLockInfoPageName, false);
			}
		}	

       // 2) Open the object.
        cpOpenResult = tools.getDatabase().open(aTarget, true, aLock, aUnlockOnCommit, cpLockInfo);
        if (cpOpenResult!=null)
        {
            // disable autopopulate while copying the result and setting the step page
            boolean autoPopulateDisabledStatus = tools.getThread().getDisableAutoPopulate();
            // The earlier auto-populate flag is restored in finally, so a failing replace or
            // setStepPage does not leave it changed for the thread.
            try
            {
                tools.getThread().setDisableAutoPopulate(true);
                aTarget.replace(cpOpenResult);
                pega.setStepPage(aStepPageName, aTarget);
            }
            finally
            {
                tools.getThread().setDisableAutoPopulate(autoPopulateDisabledStatus);
            }
            
          
          // 3) If the lock was empty then remove it at the end of the step.        
          if (cpLockInfo!=null)  
          {
        	// Only a lock info page created by this call is removed. An existing page that happens
        	// to be empty is kept.
        	if (cpLockInfo.isEmpty()==true && bDeletePageOnNoErrors)
        	{
            	cpLockInfo.removeFromClipboard();
            }
          }
        

		}
        else
        {
          // A missing instance throws nothing. Status 30 with the target's key list is recorded,
          // aTarget is unchanged, and a lock info page created above is not removed.
          tools.getStepStatus().set(30, "Database-Instance-NotFound", ((PegaDatabase) tools.getDatabase()).generateKeyList(aTarget));
        }
	}

	 /**
     * This method opens the instance with the given handle and sets it as the step page.
     * 
     * @param aHandle
     *            -- String -- handle of the instance to open
     * @param aStepPageName
     *            -- String -- single step page name string
     * @param aLockInfoPageName
     *            -- String -- name of the page receiving lock information
     * @param aLock
     *            -- boolean -- true to lock the instance
     * @param aUnlockOnCommit
     *            -- boolean -- true to release the lock on commit
     * 
     * @exception DatabaseException
     *                General database exception
     * 
     * @return ClipboardPage the opened page
	 */
	protected ClipboardPage objOpenByHandle
    (
         			String 		aHandle,
					String 		aStepPageName,
      				String		aLockInfoPageName,
      				boolean 	aLock,
      				boolean 	aUnlockOnCommit
    ) throws DatabaseException
    {
        // Delegates with the secondary storage lookup turned off.
        return objOpenByHandle(aHandle, aStepPageName, aLockInfoPageName, aLock, aUnlockOnCommit, false);
    }

    /**
     * This method opens the instance with the given handle and sets it as the step page.
     * 
     * @param aHandle
     *            -- String -- handle of the instance to open
     * @param aStepPageName
     *            -- String -- single step page name string
     * @param aLockInfoPageName
     *            -- String -- name of the page receiving lock information
     * @param aLock
     *            -- boolean -- true to lock the instance
     * @param aUnlockOnCommit
     *            -- boolean -- true to release the lock on commit
     * @param aCheckSecondaryStorage
     *            -- boolean -- true or false, if true, will check for the
     *            instances in the secondary storage if not found in primary
     *            storage
     * 
     * @exception DatabaseException
     *                General database exception
     * 
     * @return ClipboardPage the opened page, or null when the handle is empty or no instance is found
     */
	protected ClipboardPage objOpenByHandle
    (
         			String 		aHandle,
					String 		aStepPageName,
      				String		aLockInfoPageName,
      				boolean 	aLock,
      				boolean 	aUnlockOnCommit,
      				boolean     aCheckSecondaryStorage
    ) throws DatabaseException
    {
   	    String 				sHandle;
    	ClipboardPage 		cpOpenResult = null;
    	ClipboardPage 		cpLockInfo = null;
    	boolean 			bDeletePageOnNoErrors=false;

        // CHECK-1: Is the handle empty or not.
		if (aHandle == null || "".equals(aHandle))
        {
          // A null or empty handle gets status 30 and returns null before any lock info page is
          // looked up or created.
          tools.getStepStatus().set(30, "Database-BadInput", aHandle);
          return null;
        }
        sHandle = aHandle;

		// 1) Verify validity of LockInfoPage name, if one was provided.  
		//    If a name was provided, get the info page.
		//    If the page is empty it should be removed at the end of the step so that it doesn't get saved in history.
        if (aLockInfoPageName!=null && aLockInfoPageName.length()!=0)
		{
            cpLockInfo = tools.findPage(aLockInfoPageName);
            if (cpLockInfo==null)
			{
			  bDeletePageOnNoErrors = true; // We remember that the page did not exist, so that we don't accidentally destroy a pre-existing (but empty) page. 
              cpLockInfo = tools.findPage(aLockInfoPageName, false);
			}
		}    
        // 2) Open the object.
        cpOpenResult = tools.getDatabase().open(sHandle, true, aLock, aUnlockOnCommit, aCheckSecondaryStorage, cpLockInfo);
        if (cpOpenResult!=null)
        {
        	// disable autopopulate while setting step page
        	boolean autoPopulateDisabledStatus = tools.getThread().getDisableAutoPopulate();
        	try
        	{ 
        	    tools.getThread().setDisableAutoPopulate(true);
        	    // Here the opened page itself becomes the step page; nothing is copied.
        	    pega.setStepPage(aStepPageName, cpOpenResult);
			}
        	finally
        	{
        	    tools.getThread().setDisableAutoPopulate(autoPopulateDisabledStatus);
        	}
          
          // 3) If the lock was empty then remove it at the end of the step.        
          if (cpLockInfo!=null)  
          {
        	if (cpLockInfo.isEmpty()==true && bDeletePageOnNoErrors)
        	{
            	cpLockInfo.removeFromClipboard();
            }
          }

        }
        else
        {
          tools.getStepStatus().set(30, "Database-Instance-NotFound", aHandle);
          cpOpenResult=null;
        }
        return cpOpenResult;
    }

	  
    protected void showApplet
    (
     		ClipboardPage	aStepPage, 
     		String   		aStepPageName
    )
    {
        if (aStepPage == null)
        {
           // A missing step page fails with an InvalidReferenceException that names the page.
           throw new InvalidReferenceException(aStepPageName, 
                   "this step page does not exist and cannot be shown");
        }

        String xml = "";
        
        // Generate the XML with the inference engine turned off.
        boolean oldInferenceEngineActiveValue = pega.setInferenceEngineActive(false);
        // setInferenceEngineActive returns the prior value, which finally restores even when
        // getXML throws.
        try
        {
            xml = aStepPage.getXML((byte)42, true);
        }
        finally
        {
            pega.setInferenceEngineActive(oldInferenceEngineActiveValue);
        }

        // pxLastStream gets the shown page's key, e.g. a pzInsKey of "K" becomes "pzInsKey=K"; the
        // XML goes to pyXMLStream on the thread page.
        tools.getThread().getThreadPage().putString("pxLastStream", StringUtils.concat(0,"pzInsKey=", aStepPage.getString("pzInsKey")));
        tools.getThread().getThreadPage().putString("pyXMLStream", xml);
    }

    protected void showStream
    (
    		ClipboardPage 	aStepPage, 
			LogHelper 		aLog,
	     	String 			aClassDef, 
	     	String 			aStreamName, 
	     	String 			aKeyName, 
	     	String 			aStreamType,
	     	boolean			aHTMLReadOnly,
	     	String 			aFrameName
    )
    {
        // When the requestor suppresses show methods, nothing is generated and no HTML document is
        // opened. Only the debug log reflects the call.
        boolean suppressShowMethod = tools.getThread().getRequestor().getSuppressShowMethod();

        if (aLog.isDebugEnabled())
        {
           if (suppressShowMethod)
              aLog.debug("Show method output is SUPPRESSED.");
           else
              aLog.debug("Show method output is NOT suppressed.");
        }

        if (!suppressShowMethod)
        {
           StringMap keys = new HashStringMap();
           keys.putString("pxObjClass", aClassDef);
           keys.putString("pyStreamName", aStreamName);
           // aKeyName must not be null. An empty name adds no key; otherwise aStreamType is stored
           // under it.
           if (aKeyName.length()!=0)
              keys.putString(aKeyName, aStreamType);

           // Read-only rendering is requested through pzInput=NoInput in the stream keys.
           if (aHTMLReadOnly)
				keys.putString("pzInput", "NoInput");

            // Each openHTMLDoc is paired with closeHTMLDoc in finally, even when stream generation
            // fails.
            tools.openHTMLDoc();
	   
	        try
	        {
				ClipboardPage threadPage = tools.getThread().getThreadPage();
        
				threadPage.putString("pyHTMLFrame", aFrameName);

             String stream = tools.getStream(keys, aStepPage);
             pega.setStreamWithAlert(threadPage, stream, aLog);
	        }
	        finally
	        {
	            tools.closeHTMLDoc();
	        }
        }
    }

    /**
     * Works like showStream but always uses class Rule-Obj-HTML and adds no extra key.
     */
    protected void showHtml
    (
    		ClipboardPage 	aStepPage, 
			LogHelper 		aLog, 
	     	String 			aHtmlStream, 
	     	boolean			isReadOnly,
	     	String 			aHtmlFrame
    )
    {
        boolean suppressShowMethod = tools.getThread().getRequestor().getSuppressShowMethod();

        if (aLog.isDebugEnabled())
        {
           if (suppressShowMethod)
              aLog.debug("Show method output is SUPPRESSED.");
           else
              aLog.debug("Show method output is NOT suppressed.");
        }

        if (!suppressShowMethod)
        {
           StringMap keys = new HashStringMap();
           keys.putString("pxObjClass", "Rule-Obj-HTML");
           keys.putString("pyStreamName", aHtmlStream);

           if (isReadOnly)
              keys.putString("pzInput", "NoInput");

           tools.openHTMLDoc();

           try
           {
              ClipboardPage threadPage = tools.getThread().getThreadPage();

              threadPage.putString("pyHTMLFrame", aHtmlFrame);

              String stream = tools.getStream(keys, aStepPage);
              pega.setStreamWithAlert(threadPage, stream, aLog);
           }
           finally
           {
               tools.closeHTMLDoc();
           }
        }
    }

}
