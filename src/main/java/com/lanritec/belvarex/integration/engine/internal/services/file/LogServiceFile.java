package com.lanritec.belvarex.integration.engine.internal.services.file;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.LockManager;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.storage.fs.resadaptor.RAFile;

import java.io.File;
import java.util.Date;
import java.util.Random;

/**
 * <p>LogServiceFile serves as an internal design document
 * describing the Log-Service-File class. It also provides
 * access to Log-Service-File. 
 *
 */
public class LogServiceFile {

    public static final String COPYRIGHT =
     "Copyright (c) 2003  Example Vendor Ltd.";
    public static final String VERSION = ModuleVersion.register("$Id: LogServiceFile.java,v 1.15 2006/04/26 21:10:57 jdoe Exp $");

    private static final LogHelper oLog = new LogHelper(LogServiceFile.class);
    
    private static final String CLASS_NAME  = "Log-Service-File";

    private static final String TAG_BYTES_PROCESSED = "pyBytesProcessed";
    private static final String TAG_DATE_TIME = "pyDateTime";
    private static final String TAG_FILE_LAST_MODIFIED = "pyFileLastModified";
    private static final String TAG_FILE_LENGTH = "pyFileLength";
    private static final String TAG_FILE_NAME = "pyFileName";
    private static final String TAG_LISTENER_NAME = "pyListenerName";
    private static final String TAG_MESSAGE = "pyMessage";
    private static final String TAG_PATH_NAME = "pyPathName";
    private static final String TAG_PROCESSING_COMPLETE = "pyProcessingComplete";
    private static final String TAG_PROCESSING_STATUS = "pyProcessingStatus";
    private static final String TAG_STACK_TRACE = "pyStackTrace";
    private static final String TAG_TRANSACTION_COUNT = "pyTransactionCount";
    private static final String TAG_TRANSACTION_ERROR_COUNT = "pyTransactionErrorCount";
    private static final String TAG_UNIQUE_ID = "pyUniqueId";
    private static final String TAG_REPORT_FILE_NAME = "pyReportFileName";
    private static final String TAG_WORK_FILE_NAME = "pyWorkFileName";
    private static final String TAG_SERER_NAME = "pyServerName";
    private static final String TAG_RECOVERY_ATTEMPT = "pyRecoveryAttempt";

    private static final String TAG_ORIGINAL_FILE_NAME = "pyOriginalFileName";
    private static final String TAG_ORIGINAL_DIRECTORY = "pyOriginalDirectory";
    private static final String TAG_ORIGINAL_FILE_ID   = "pyOriginalFileId";
    private static final String TAG_REQUESTOR_ID = "pyRequestorId";

    // Batch counters of a file whose records are queued in batches (ServiceRequestProcessorImpl)
    private static final String TAG_NUMBER_OF_BATCHES_IN_FILE = "pyNumberOfBatchesInFile";
    private static final String TAG_NUMBER_OF_COMPLETED_BATCHES = "pyNumberOfCompletedBatches";
    private static final String TAG_FIRST_BATCH_COMPLETED_TIME = "pyFirstBatchCompletedTime";
    private static final String TAG_LAST_BATCH_COMPLETED_TIME = "pyLastBatchCompletedTime";

    /** Pause between two attempts of lockAndLoad(PRThread, String, int). */
    private static final long LOCK_RETRY_PAUSE_MILLIS = 100;


    /**
     * "Success" status
     */
     public static final String PR_STATUS_SUCCESS = "success";

    /**
     * "Error" status
     */    
     public static final String PR_STATUS_ERROR = "error";

    /**
     * "Initial" status. This is the initial / default status assigned to a newly
     * created file entry.
     */      
     public static final String PR_STATUS_INITIAL = "initial";
        
    /**
     * "Duplicate" status
     */      
     public static final String PR_STATUS_DUPLICATE = "duplicate";
    
    /**
     * "Recovered" status
     */      
     public static final String PR_STATUS_RECOVERED = "recovered";
    
    
    /**
     * Name of page
     */        
     public static final String LOG_PAGE_NAME = "LogServiceFile";
     
	private ClipboardPage page;
	/**
	 * When true, newInstance locks the generated unique ID and releaseLock unlocks it; keep both
	 * settings the same between those calls or a lock may leak.
	 */
	private boolean lockTempName = true;
	/**
	 * When false, save and saveDeferred do nothing and reload throws.
	 */
	private boolean performSave = true;
    
     /**
      * <p>Reload the Log-Service-File with its own listener name, file name 
      * and unique ID, opening it again via the database.</p>
      * @param prThread A reference to the current PRThread.
      * @exception PRException when something goes wrong, most likely a
      * database read problem.
      */
     public void reload(PRThread prThread)
      throws PRException {
      
     	if (!performSave) {
     		if (oLog.isDebugEnabled())
			{
				oLog.debug("Log-Service-File entries not being saved, skip reload.");
			}
     		// Thrown as an unchecked PRRuntimeException, not the declared PRException.
     		throw new PRRuntimeException("Skipping reload of Log-Service-File, original entry never saved.");
     		}
     		
         Database db = prThread.getDatabase();
         
         ClipboardPage fresh = prThread.createPage(CLASS_NAME, null);
         
         // The key is rebuilt from the current unique ID, listener name and file name, so those
         // must still hold the stored values.
         fresh.putString(TAG_UNIQUE_ID, getUniqueId()); 
         fresh.putString(TAG_LISTENER_NAME, getListenerName()); 
         fresh.putString(TAG_FILE_NAME, getFileName());
         try {
             fresh = db.open(fresh,false);
         } catch ( DatabaseException dbe ) {
             throw new PRException("Exception attempting to reload Log-Service-File " +
                                   "instance ["+getUniqueId()+"]",dbe);
         }
         // The page is only replaced after a successful open; on failure the old page stays.
         page = fresh;
         
         if (oLog.isDebugEnabled()) {
             oLog.debug("Reloaded Log-Service-File instance ["+getUniqueId()+"]");
         }
     }
    
     /**
      * <p>Save the Log-Service-File via the database.</p>
      * @param prThread A reference to the current PRThread.
      * @exception PRException when something goes wrong, most likely a
      * database save problem.
      */
     public void save(PRThread prThread)
      throws PRException {
      	if (performSave) {
			Database db = prThread.getDatabase();
			
			try {
             	db.save(page, false, false);
             	if (oLog.isDebugEnabled()) {
                 	oLog.debug("Saved Log-Service-File instance ["+getUniqueId()+"]");
             	}
        	} catch ( DatabaseException dbe ) {
				throw new PRException("Exception attempting to save Log-Service-File " +
									  "instance ["+getUniqueId()+"]",dbe);
         	}
         } else {
         	if (oLog.isDebugEnabled()) {
         		oLog.debug("Skipping save.");
         	}
         }	
	}

    /**
     * <p>Save the Log-Service-File via the database deferred.</p>
     * @param prThread A reference to the current PRThread.
     * @exception PRException when something goes wrong, most likely a
     * database save problem.
     */
    public void saveDeferred(PRThread prThread)
     throws PRException {
		if (performSave) {
			Database db = prThread.getDatabase();

			try {
				db.saveDeferred(page, false, false);
				if (oLog.isDebugEnabled()) {
					oLog
							.debug("Deferred save for Log-Service-File instance ["
									+ getUniqueId() + "]");
				}
			} catch (DatabaseException dbe) {
                throw new PRException("Exception attempting to save Log-Service-File "
                        + "instance [" + getUniqueId() + "]", dbe);
            }
        } else {
			if (oLog.isDebugEnabled()) {
				oLog.debug("Skipping save deferred.");
			}
		}
    }

    /**
     * <p>Lock the unique ID (provided), then load the Log-Service-File 
     * and store in this instance. Note that this method does not create a new instance of 
     * the Log-Service-File, it sets the instance variable which was initially unassigned.</p>
     * @param prThread A reference to the current PRThread.
     * @param uniqueId A String containing the unique ID of the instance to load.
     * @return true if the lock was obtained and the instance loaded
     * @exception PRException when something goes wrong, most likely a
     * database read problem.
     */
    public boolean lockAndLoad(PRThread prThread, String uniqueId)
     throws PRException {

      boolean bLocked = false;
      boolean bReturnVal = true;
      Database db = prThread.getDatabase();
      LockManager lmgr = db.getLockManager();
      try {
          // Returns false without loading when the lock is held elsewhere; the page is then left
          // as it was.
          bLocked = lmgr.lock(uniqueId, false);

          if ( bLocked ) {
              // We got the lock! Now use the database and
              // find the instance.
             ClipboardPage page = prThread.createPage("Code-Pega-List", null);
             page.putString("pyObjClass", "Log-Service-File");
       	     ClipboardProperty cCondition = page.getProperty("pyCondition");
       	     ClipboardPage listPage = ClipboardPageFactory.acquire();
             listPage.putString("pxObjClass", "Embed-WhenConditions");
             listPage.putString("pyConditionFieldName", "pyUniqueId");
             listPage.putString("pyConditionOperation", "=");
             listPage.putString("pyConditionValue1", uniqueId);
             cCondition.add(listPage);
             int iCount = db.list(page, false);
             // Zero or several matches both fail; the finally block then releases the lock just
             // taken.
             if ( iCount !=1 ) {
                 bReturnVal = false;
                 throw new PRException("Expected exactly one " +
                     "instance for ["+uniqueId+"], found "+iCount+".");
             }
             ClipboardProperty xResults = (ClipboardProperty) page.get("pxResults");
             // pxResults is read from index 1, so the first result sits at index 1.
             this.page = xResults.getPageValue(1);
             if ( oLog.isDebugEnabled() ) {
                 oLog.debug("Loaded Log-Service-File instance ["+uniqueId+"]");
             }  
         	// Keep a detached copy of the result page under our own page name.
         	this.page = this.page.copy(false,false);
         	this.page.rename(LOG_PAGE_NAME);
          }
      } catch ( DatabaseException dbe ) {
          bReturnVal = false;
          throw new PRException("Unexpected DatabaseException trying to lock "+
                                "Log-Service-File instance ["+uniqueId+"]",dbe);
      } finally {
          // bReturnVal turns false only just before a throw, so the lock is kept whenever the
          // method returns true.
          if ( !bReturnVal && bLocked ) {
              try {
                  lmgr.unlock(uniqueId, false);
              } catch ( DatabaseException dbe2 ) {
                  oLog.warn("Ignoring DatabaseException.",dbe2);
              }
          }
      }
      return bLocked;
     }

    /**
     * lockAndLoad(PRThread, String) tried up to aAttempts times, pausing briefly between attempts,
     * while the lock is held elsewhere.
     * @return true if the lock was obtained and the instance loaded
     */
    public boolean lockAndLoad(PRThread prThread, String uniqueId, int aAttempts)
     throws PRException {
      for (int attempt = 1; ; attempt++) {
          if (lockAndLoad(prThread, uniqueId))
              return true;
          if (attempt >= aAttempts)
              return false;
          try {
              Thread.sleep(LOCK_RETRY_PAUSE_MILLIS);
          } catch (InterruptedException ie) {
              Thread.currentThread().interrupt();
              return false;
          }
      }
    }

    /**
     * <p>Create a new Log-Service-File page for the given file.</p>
     * @param prThread A reference to the current PRThread.
     * @param file A reference to the file the log entry describes.
     * @exception PRException when a new unique ID cannot be generated.
     */

	public void newInstance(PRThread prThread, String serverName, String listenerName, 
							RAFile file) 
     throws PRException {

        // Every field is set after the unique ID is locked, so a locking failure leaves a page
        // with no fields filled.
        page = prThread.createPage(CLASS_NAME, LOG_PAGE_NAME);

        // Lock the temporary file name
        try {
            setUniqueId(lockNewUniqueId(prThread));
        } catch ( DatabaseException dbe ) {
            throw new PRException("Unable to generate a new uniqueId.", dbe );
        }

        setListenerName(listenerName);
        setFileName(file.getName());
        setBytesProcessed(0L);
        setDateTime(prThread.getDateTimeUtils().getCurrentTimeStamp());
        setFileLastModified(file.lastModified());
        setFileLength(file.length());
        setMessage("");
        setPathName(file.getPath());
        setProcessingComplete(false);
        setProcessingStatusInitial();
        setStackTrace("");
        setTransactionCount(0);
        setTransactionErrorCount(0);
		setServerName(serverName);
		setRecoveryAttempt(0);
		setOriginalFileName(file.getName());
		setOriginalDirectory(file.getParent());
		// A new entry is its own original, so the original file ID starts equal to the unique ID.
		setOriginalFileId(getUniqueId());
     }
     
    /**
     * <p>Create a new Log-Service-File page for the given java.io.File.</p>
     * @param prThread A reference to the current PRThread.
     * @param file A reference to the file the log entry describes.
     * @exception PRException when a new unique ID cannot be generated.
     */
     
	public void newInstance(PRThread prThread, String serverName, String listenerName, 
							File file) 
     throws PRException {

        // Same name as LOG_PAGE_NAME, given as a literal.
        page = prThread.createPage(CLASS_NAME, "LogServiceFile");

        // Lock the temporary file name
        try {
            setUniqueId(lockNewUniqueId(prThread));
        } catch ( DatabaseException dbe ) {
            throw new PRException("Unable to generate a new uniqueId.", dbe );
        }

        setListenerName(listenerName);
        setFileName(file.getName());
        setBytesProcessed(0L);
        setDateTime(prThread.getDateTimeUtils().getCurrentTimeStamp());
        setFileLastModified(file.lastModified());
        setFileLength(file.length());
        setMessage("");
        setPathName(file.getPath());
        setProcessingComplete(false);
        setProcessingStatusInitial();
        setStackTrace("");
        setTransactionCount(0);
        setTransactionErrorCount(0);
		setServerName(serverName);
		setRecoveryAttempt(0);
		setOriginalFileName(file.getName());
		setOriginalDirectory(file.getParent());
		setOriginalFileId(getUniqueId());
     }    
     
    /**
     * <p>Create a new Log-Service-File page without any file.</p>
     * @param prThread A reference to the current PRThread.
     * @exception PRException when a new unique ID cannot be generated.
     */
     
	public void newInstance(PRThread prThread) 
     throws PRException {

        // Text fields start empty and times and lengths at zero, since there is no file to copy
        // them from.
        page = prThread.createPage(CLASS_NAME, LOG_PAGE_NAME);

        // Lock the temporary file name
        try {
            setUniqueId(lockNewUniqueId(prThread));
        } catch ( DatabaseException dbe ) {
            throw new PRException("Unable to generate a new uniqueId.", dbe );
        }

        setListenerName("");
        setFileName("");
        setBytesProcessed(0L);
        setDateTime(prThread.getDateTimeUtils().getCurrentTimeStamp());
        setFileLastModified(0L);
        setFileLength(0L);
        setMessage("");
        setPathName("");
        setProcessingComplete(false);
        setProcessingStatusInitial();
        setStackTrace("");
        setTransactionCount(0);
        setTransactionErrorCount(0);
		setServerName("");
		setRecoveryAttempt(0);
		setOriginalFileName("");
		setOriginalDirectory("");
		setOriginalFileId(getUniqueId());
     }    
     
    /** 
     * <p>Release the lock on the generated temporary file name.</p>
     * @param prThread A reference to the current PRThread.
     * @exception PRException when the lock cannot be released.
     */
     public void releaseLock(PRThread prThread)
      throws PRException {
      
      // Does nothing when lockTempName is false, matching lockNewUniqueId, which takes no lock
      // then.
      if ( lockTempName) {
	      Database db = prThread.getDatabase();
	         // Unlock the temporary name; the lock was only needed
	         // to make the generated unique ID unique.
	      String uniqueId = getUniqueId();
	      try {
	          db.getLockManager().unlock(uniqueId, false);
	      } catch ( DatabaseException dbe ) {
	          throw new PRException("Unexpected database exception attempting to release "+
	              "lock on [" +uniqueId+"]", dbe );
	      }
      }
     }
     

    /**
     * This method acquires a lock on a generated temporary file name. 
     * If something is already locked, simply try again with a 
     * new temporary name.
     * @param prThread A reference to the current PRThread.
     * @return the generated unique ID
     * @throws DatabaseException
     */
    private String lockNewUniqueId(PRThread prThread)
      throws DatabaseException {

        DateTimeUtils dtUtils = prThread.getDateTimeUtils();
        long lTimeUnique = dtUtils.currentTimeUnique();
        // The value is always made non-negative before use as an ID.
        String zTimeUnique = Long.toString(Math.abs(lTimeUnique));


		if ( lockTempName ) {
        if ( oLog.isDebugEnabled() ) {
            oLog.debug("*** Locking temporary file name.");
        }
        LockManager lmgr = prThread.getDatabase().getLockManager();
        boolean bLocked = lmgr.lock(zTimeUnique, false);
        if ( ! bLocked ) {
            // The first retry seeds Random with this object's hash code, so retries from different
            // instances try different values.
            Random rand = new Random(hashCode());
            // Keeps everything above the last three digits and swaps those for a random 0 to 999.
            // Example: 1234567 becomes 1234000 plus the draw, such as 1234042.
            lTimeUnique = lTimeUnique - (lTimeUnique % 1000) +
                          (rand.nextInt(1000));
            zTimeUnique = Long.toString(Math.abs(lTimeUnique));
            bLocked = lmgr.lock(zTimeUnique, false);
            // Loops until a lock is taken, with no limit on attempts; once all 1000 values in the
            // block are locked elsewhere it never ends.
            while ( ! bLocked ) {
                // Reseeded from the clock each pass; passes in the same millisecond draw the same
                // number.
                rand = new Random(System.currentTimeMillis());
                lTimeUnique = lTimeUnique - (lTimeUnique % 1000) +
                              (rand.nextInt(1000));
                zTimeUnique = Long.toString(Math.abs(lTimeUnique));
                bLocked = lmgr.lock(zTimeUnique, false);
            }
        }
        } else {
        if ( oLog.isDebugEnabled() ) {
            oLog.debug("Not locking temporary file name.");
        }
        }
        
        // Without locking, the time value is returned as is, so two callers can get the same ID.
        return zTimeUnique;
    }
    
    // *** Accessors and Modifiers

     /** 0 when the count is not set. */
     public int getNumberOfBatchesInFile() {
         return page.getInteger(TAG_NUMBER_OF_BATCHES_IN_FILE);
     }

     /** 0 when no batch has completed. */
     public int getNumberOfCompletedBatches() {
         return page.getInteger(TAG_NUMBER_OF_COMPLETED_BATCHES);
     }

     public void setNumberOfCompletedBatches(int value) {
         page.putString(TAG_NUMBER_OF_COMPLETED_BATCHES, Integer.toString(value));
     }

     public void setFirstBatchCompletedTime(String value) {
         page.putString(TAG_FIRST_BATCH_COMPLETED_TIME, value);
     }

     public void setLastBatchCompletedTime(String value) {
         page.putString(TAG_LAST_BATCH_COMPLETED_TIME, value);
     }


     public long getBytesProcessed() {
         // Throws NumberFormatException if the property is empty or not a number, such as on a
         // page with no value set.
         return Long.parseLong(page.getString(TAG_BYTES_PROCESSED));
     }
     
     public void setBytesProcessed(long value) {
         page.putString(TAG_BYTES_PROCESSED, Long.toString(value));
     }
     
     public String getDateTime() {
         return page.getString(TAG_DATE_TIME);
     }
     
     public void setDateTime(String value) {
         page.putString(TAG_DATE_TIME, value);
     }
     
     public void setFileLastModified(long value) {
         ClipboardProperty property = page.getProperty(TAG_FILE_LAST_MODIFIED);
         // Stored as a Date, not a string like the other numeric fields.
         property.setValue(new Date(value));
     }
     
     public long getFileLength() {
         return Long.parseLong(page.getString(TAG_FILE_LENGTH));
     }
     
     public void setFileLength(long value) {
         page.putString(TAG_FILE_LENGTH, Long.toString(value));
     }
     
     public String getFileName() {
        return page.getString(TAG_FILE_NAME);
     }
     
     public void setFileName(String value) {
         page.putString(TAG_FILE_NAME, value);
     }
     
     public void setListenerName(String value) {
         page.putString(TAG_LISTENER_NAME, value);
     }
     
     public void setMessage(String value) {
         page.putString(TAG_MESSAGE, value);
     }
     
     public void setPathName(String value) {
         page.putString(TAG_PATH_NAME, value);
     }
     
     public boolean getProcessingComplete() {
         // Any value except "true" in any case, including an empty one, reads as false.
         return "true".equalsIgnoreCase(page.getString(TAG_PROCESSING_COMPLETE));
     }
     
     public void setProcessingComplete(boolean value) {
         if ( value ) {
             page.putString(TAG_PROCESSING_COMPLETE, "true");
         } else {
             page.putString(TAG_PROCESSING_COMPLETE, "false");
         }
     }
        
     /**
      * <p>Returns <code>TRUE</code> if the processing status is {@link #PR_STATUS_ERROR}.
      * <p>Returns <code>FALSE</code> otherwise.
      */
     public boolean isProccessingStatusError() {
         return PR_STATUS_ERROR.equals(getProcessingStatus());
     }

    public String getProcessingStatus() {
        return page.getString(TAG_PROCESSING_STATUS);
    }
        
    public void setProcessingStatusSuccess() {
        page.putString(TAG_PROCESSING_STATUS, PR_STATUS_SUCCESS);
    }

    public void setProcessingStatusError() {
        page.putString(TAG_PROCESSING_STATUS, PR_STATUS_ERROR);
    }
        
    public void setProcessingStatusInitial() {
        page.putString(TAG_PROCESSING_STATUS, PR_STATUS_INITIAL);
    }
        
    public void setProcessingStatusDuplicate() {
        page.putString(TAG_PROCESSING_STATUS, PR_STATUS_DUPLICATE);
    }
        
    public void setProcessingStatusRecovered() {
        page.putString(TAG_PROCESSING_STATUS, PR_STATUS_RECOVERED);
    }
        
     public void setStackTrace(String value) {
         page.putString(TAG_STACK_TRACE, value);
     }
     
     public void setTransactionCount(int value) {
         page.putString(TAG_TRANSACTION_COUNT, Integer.toString(value));
     }

    public void setTransactionErrorCount(int value) {
        page.putString(TAG_TRANSACTION_ERROR_COUNT, Integer.toString(value));
    }
    
    public int getRecoveryAttempt() {
    	// Throws NumberFormatException if the stored value is not an integer.
    	return Integer.parseInt(page.getString(TAG_RECOVERY_ATTEMPT));
    }
     
    public void setRecoveryAttempt(int value) {
        page.putString(TAG_RECOVERY_ATTEMPT, Integer.toString(value));
    }
    
    public String getUniqueId() {
        return page.getString(TAG_UNIQUE_ID);
    }
     
    public void setUniqueId(String value) {
        page.putString(TAG_UNIQUE_ID, value);
    }

    public void setReportFileName(String value) {
    	page.putString(TAG_REPORT_FILE_NAME, value);
    }
    
    public void setWorkFileName(String value) {
    	page.putString(TAG_WORK_FILE_NAME, value);
    }
    
    public void setServerName(String value) {
    	page.putString(TAG_SERER_NAME, value);
    }
    
    public String getXML() {
    	return page.getXML();
    }

	public String getOriginalFileName() {
		return page.getString(TAG_ORIGINAL_FILE_NAME);
	}

	public void setOriginalFileName(String value) {
		page.putString(TAG_ORIGINAL_FILE_NAME, value);
	}

	public String getOriginalDirectory() {
		return page.getString(TAG_ORIGINAL_DIRECTORY);
	}

	public void setOriginalDirectory(String value) {
		page.putString(TAG_ORIGINAL_DIRECTORY, value);
	}

	public String getOriginalFileId() {
		return page.getString(TAG_ORIGINAL_FILE_ID);
	}

	public void setOriginalFileId(String value) {
		page.putString(TAG_ORIGINAL_FILE_ID, value);
	}

	public String getRequestorId() {
		return page.getString(TAG_REQUESTOR_ID);
	}

	public void setRequestorId(String value) {
		page.putString(TAG_REQUESTOR_ID, value);
	}
	
	public String getListenerName() {
		return page.getString(TAG_LISTENER_NAME);
	}
	
	/**
	 * @return the lockTempName
	 */
	public boolean isLockTempName() {
		return lockTempName;
	}

	/**
	 * @param lockTempName the lockTempName to set
	 */
	public void setLockTempName(boolean lockTempName) {
		this.lockTempName = lockTempName;
	}

	public boolean isPerformSave() {
		return this.performSave;
	}

	/**
	 * @param performSave the performSave to set
	 */
	public void setPerformSave(boolean performSave) {
		this.performSave = performSave;
	}
   
}
