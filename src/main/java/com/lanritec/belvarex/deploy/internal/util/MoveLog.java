/*
 * Records the progress and outcome of a move operation as properties on a clipboard page, such as
 * counters, status text and messages. It can also echo messages to the logger and to an optional
 * output stream. Construction either adopts an existing page, restoring the bundle flag from it,
 * or builds a fresh page that is never persisted, and then fills in any missing fields with
 * defaults. Updates are made on the page and saved to the database only when persistence is on,
 * messaging is not suppressed and a database is given. When a parent application-bundle log is
 * attached, moved-record counts and library status are also forwarded to it.
 */
package com.lanritec.belvarex.deploy.internal.util;

import org.apache.commons.lang.time.StopWatch;
import com.lanritec.belvarex.deploy.internal.ProviderFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.ImportChannel;
import com.lanritec.belvarex.priv.rulemgmt.MgmtLog;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRNode;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.io.IOException;
import java.io.OutputStream;

public class MoveLog extends AbstractDeploymentLog implements BundleLog
{    
	/**
	 * Written to pyTimeLeft by finishLog once the run counts as finished.
	 */
	public static final String NO_TIME_LEFT = "0 seconds";

    private static final String VERSION = ModuleVersion
            .register("$Id: MoveLog.java 206967 2016-08-04 21:11:51Z jdoe $");

    private static final LogHelper oLog = new LogHelper(MoveLog.class);

    // pega class name for the log page - configured in BelvaRex:
    protected static final String OBJ_CLASS = "Log-BelvaRexMove";

    /**
     * User identifier stamped on the page that is built when the constructor receives a null page.
     */
    private static final String DEFAULT_USER_ID = "Undefined";

    /** The memory page containing the log data. */
    protected ClipboardPage mLogPage = null;

    /** The non-file output stream for the log. */
    private OutputStream mOS = null;

    /** True if this is NOT to write messages. */
    private boolean mSuppressMessaging = false;

    /** True if we should persist the log */
    private boolean mPersist = true;
    
    /**
     * Mirrors pyIsAppBundle on the page. When true, setTotalRecords does nothing and finishLog
     * only stamps the finish time once every component is counted.
     */
    private boolean mIsAppBundle = false;
    
    /**
     * Parent log that receives this log's moved-instance increments and library compilation
     * results; null when there is no bundle.
     */
    private MgmtLog mAppBundleLog = null;

    public static final String mode = "mode";
    public static final String isOverride = "isOverride";
    public static final String isSkip = "isSkip";
    public static final String shouldFailOnError = "shouldFailOnError";
    public static final String commitAfterCount = "commitAfterCount";
    public static final String compileLibraries = "compileLibraries";
    public static final String allowImportWithMissingDependencies = "allowImportWithMissingDependencies";
    public static final String byPassSchema = "byPassSchema";
    public static final String initDefaultExecutionContext = "initDefaultExecutionContext";
    public static final String codeset = "codeset";
    public static final String codesetVersion = "codesetVersion";

    //Injected routines
    private static ProviderFactory provider;

    /**
     * Lazily creates a default factory the first time one is needed. Because the field is static,
     * the factory is shared by every instance.
     */
    private static ProviderFactory getProvider() {
        if ( provider == null ) {
            provider = new ProviderFactory();
        }
        return provider;
    }

    /**
     * Replaces the static factory for all instances, not just the one being constructed.
     */
    private static void setProvider( ProviderFactory provider ) {
        MoveLog.provider = provider;
    }

    /**
     * Creates a log backed by the given page; a null page yields a non-persistent log.
     *
     * @param aLogPage populated with the log data
     */
    public MoveLog(ClipboardPage aLogPage)
    {
        this(aLogPage, true, null);
    }

    public MoveLog( ClipboardPage aPage, ProviderFactory provider ) {
        this( aPage, true, provider );
    }

    public MoveLog(ClipboardPage aLogPage, boolean aShouldInit)
    {
        this(aLogPage, aShouldInit, null);
    }

    /**
     * A non-null provider replaces the shared static one before any page is built, so the
     * createLogPage call below already uses it. With aShouldInit false, no defaults are filled and
     * mStartTime is left unset, so the caller must rely on a page that already holds its fields.
     */
    private MoveLog(ClipboardPage aLogPage, boolean aShouldInit, ProviderFactory provider )
    {
        if ( provider != null ) {
            setProvider( provider );
        }

        if (aLogPage == null)
        {
            // A log with no caller-supplied page is kept in memory only: mPersist false makes
            // every save a no-op.
            mLogPage = createLogPage(DEFAULT_USER_ID);
            mPersist = false;
        }
        else
        {
            mLogPage = aLogPage;
            initFromClipboardPage();
        }
            
        if (aShouldInit){
        	 initLog(System.currentTimeMillis());
        }
       
    }

    public static ClipboardPage createLogPage(String aUserID) 
    {
      // Uses the provider's current timestamp for both create-time properties.
      return createLogPage( aUserID, getProvider().getExecProvider().getDateTimeUtils().getCurrentTimeStamp());
    }

    public static ClipboardPage createLogPage(String aUserID, String timestamp )
    {
        ClipboardPage result = getProvider().getClipboardPage();

        result.putString("pyUserIdentifier", aUserID );
        result.putString("pyCreateDateTime", timestamp);
        result.putString("pxCreateDateTime", timestamp);
        result.putString("pxObjClass", OBJ_CLASS);
      
        return result;
    }

    private void initLog(long aStartTime)
    {
        // The start time is reset on every init, even when the page came from an earlier run;
        // finishLog measures pyDuration from here.
        mStartTime = aStartTime;
        // Each initLogProp call writes a default only when the property is absent, so an adopted
        // page keeps its existing counts and status.
        initLogProp("pyErrorsCount", "0");
        initLogProp("pyFatalMessage", "");
        initLogProp("pyFileName", "");
        initLogProp("pyFinishDateTime", "");
        initLogProp("pyLastRecordWritten", "");
        initLogProp("pyMessageCount", "0");
        initLogProp("pyOperation", "");
        initLogProp("pyOperationStatus", "Initializing...");
        initLogProp("pyCurrentStep", "");
        initLogProp("pyPercentageComplete", "0");
        initLogProp("pyRecordsMovedCount", "0");
        initLogProp("pyRecordsSkippedCount", "0");
        initLogProp("pyTimeLeft", "? seconds");
        initLogProp("pyTotalRecords", "0");
        initLogProp("pyStepName", "");

        PRNode node = getProvider().getSessionProvider().getNodeContainer();
        // The move node ID is recorded only when the session provider has a node container.
        if( node != null ) 
          initLogProp("pyMoveNodeID", node.getNodeUniqueID());

        initLogProp("pyIsAppBundle", "false");
        initLogProp("pyComponentCount", "0");
        initLogProp("pyTotalComponentCount", "0");
        initLogProp("pyTotalImportedInstanceCount", "0");
        initLogProp("pySubArchive", "");
        initLogProp("pyCompleteInstanceCounts", "false");
    }
    
    private void initFromClipboardPage()
    {
    	// Restores the bundle flag from a reused page so that bundle-specific behaviour continues
    	// across reloads.
    	ClipboardProperty appBundleProp = mLogPage.getIfPresent("pyIsAppBundle");
    	if (appBundleProp != null)
    	{
            mIsAppBundle = appBundleProp.toBoolean();
    	}
    }

    private void initLogProp(String aPropName, String aDefValue)
    {
        ClipboardProperty prop = mLogPage.getIfPresent(aPropName);
        if (prop == null)
        {
            mLogPage.putString(aPropName, aDefValue);
        }
    }

    /**
     * Stops the log from writing messages or saving itself.
     */
    @Override
    public void suppressMessaging()
    {
        mSuppressMessaging = true;    
    }
    
    /**
     * {@inheritDoc}
     * 
     * Progress is recomputed in updateProgress before the log is marked finished; for an
     * application bundle the finish time is only set once all components are done.
     */
    @Override
    public void finishLog(Database aDB)
    {
        // May compute progress and save, but only when the inherited update throttle allows it.
        updateProgress(aDB);
        
        // Example: a bundle with 3 total components and 2 counted keeps its finish time and
        // time-left unchanged. A non-bundle log is always stamped. Duration and save happen in
        // both cases.
        if ((mIsAppBundle && getTotalComponentCount() == getComponentCount()) || !mIsAppBundle)
        {
        	mLogPage.putString("pyTimeLeft", NO_TIME_LEFT);
        	mLogPage.putString("pyFinishDateTime", getProvider().getExecProvider().getDateTimeUtils().getCurrentTimeStamp());
        }

        // Elapsed milliseconds since initLog; it is rewritten on each finishLog call.
        mLogPage.getProperty("pyDuration").setValue(System.currentTimeMillis() - mStartTime);
        save(aDB);
    }

    @Override
    public void setOutputStream(OutputStream aOS)
    {
        mOS = aOS;
    }

    @Override
    public void setOperation(String aName)
    {
        mLogPage.putString("pyOperation", aName);
    }

    @Override
    public void setLabel(String aName)
    {
        mLogPage.putString("pyLabel", aName);
    }

    @Override
    public void setFileName(String aFileName)
    {
        mLogPage.putString("pyFileName", aFileName);
    }

    public String getUserIdentifier()
    {
        return getProperty("pyUserIdentifier");
    }

    @Override
    public String getFileName()
    {
        return getProperty("pyFileName");
    }

    @Override
    public boolean getGenerateLibrary()
    {
        return mLogPage.getProperty("pyGenerateLibrary").toBoolean();
    }

    @Override
    public void setGenerateLibrary(boolean aGenerateLibrary)
    {
        mLogPage.getProperty("pyGenerateLibrary").setValue(aGenerateLibrary);
    }

    public String getLibrariesCompiled()
    {
        return getProperty("pyLibraryCompilationStatus");
    }

    /**
     * Mark whether libraries successfully compiled or not.
     *
     * Once a library has failed, then even successfull libraries can not make the status 'good' again.
     */
    @Override
    public void setLibrariesCompiled(boolean librariesCompiled)
    {
        // Status is sticky once it is "bad". For example, the calls true, false, true give good,
        // bad, bad.
        String existingStatus = mLogPage.getString("pyLibraryCompilationStatus");
        if (librariesCompiled && !existingStatus.equals("bad"))
        {
            mLogPage.putString("pyLibraryCompilationStatus", "good");
        }
        else
        {
            mLogPage.putString("pyLibraryCompilationStatus", "bad");
        }
        
        // The parent receives the raw flag for this call, not the combined status, and applies its
        // own rule.
        if (mAppBundleLog != null)
        {
            ((IMgmtLog) mAppBundleLog).setLibrariesCompiled(librariesCompiled);
        }
    }

    @Override
    public String getlibraryGenerationStatus()
    {
      return getLibrariesCompiled();
    }

    @Override
    public void setTotalRecords(int aTotal)
    {
    	// Bundle logs ignore a plain total, although addToTotalRecordsCount below still changes
    	// it.
    	if (!mIsAppBundle)
    	{
            mLogPage.putString("pyTotalRecords", Integer.toString(aTotal));
    	}
    }
    
    public void setRevalidateMoveLogKey(String aKey)
    {
        mLogPage.putString("pyRevalidateMoveLogKey", aKey);
        
    }
    
    public void setUpdateDependentApplicationsMoveLogKey(String aKey)
    {
        mLogPage.putString("pyUDAMoveLogKey", aKey);
    }

    @Override
    public void addToTotalRecordsCount(int aUpdate)
    {
        // Reads the current total through getCount, so an empty or missing value starts from 0;
        // for example, 0 plus 25 stores "25".
        mLogPage.putString("pyTotalRecords", Integer.toString(getTotalRecordsCount() + aUpdate));
    }

    @Override
    public int getRecordsMovedCount()
    {
        return getCount("pyRecordsMovedCount");
    }

    @Override
    public int getErrorCount()
    {
        return getCount("pyErrorsCount");
    }

    @Override
    public int getSkippedCount()
    {
        return getCount("pyRecordsSkippedCount");
    }

    @Override
    public int getTotalRecordsCount()
    {
        return getCount("pyTotalRecords");
    }

    @Override
    public int getMessageCount()
    {
        return getCount("pyMessageCount");
    }

    @Override
    public String getTimeLeft()
    {
        return getProperty("pyTimeLeft");
    }

    @Override
    public String getPercentageComplete()
    {
        return getProperty("pyPercentageComplete");
    }

    private String getProperty(String aProp)
    {
        // Missing properties read as an empty string rather than null.
        String propVal = "";
        ClipboardProperty prop = mLogPage.getIfPresent(aProp);
        if (prop != null)
        {
            propVal = prop.getStringValue();
        }
        return propVal;
    }

    /**
     * A missing or blank value counts as 0, and surrounding whitespace is trimmed, so " 12 " gives
     * 12. Non-numeric text makes Integer.parseInt throw NumberFormatException.
     */
    protected int getCount(String aProp)
    {
        ClipboardProperty ctProp = mLogPage.getIfPresent(aProp);
        if (ctProp != null)
        {
            String ctString = ctProp.getStringValue().trim();
            if (!"".equals(ctString))
            {
                return Integer.parseInt(ctString);
            }
        }
        return 0;
    }

    @Override
    public boolean containsFatalErrors()
    {
        boolean result = false;

        ClipboardProperty fatalProp = mLogPage.getIfPresent("pyFatalMessage");

        if (fatalProp != null)
        {
            // Any non-empty fatal message, as set by logFatalError, makes this true.
            result = !fatalProp.getStringValue().equals("");
        }

        return result;
    }

    @Override
    public OutputStream getOutputStream()
    {
        return mOS;
    }

    @Override
    public void updateProgress(Database aDB)
    {
        // Progress is only recalculated and saved when the inherited throttle check says enough
        // instances have been processed since the last update.
        if (haveProcessedEnoughInstancesToPerformUpdate())
        {
            calculateProgress();
            save(aDB);            
        }
    }

    @Override
    protected void setPercentageCompleteString()
    {
        mLogPage.putString("pyPercentageComplete", getPercentageCompleteAsString());
    }

    @Override
    protected void setTimeLeft(String aTimeLeft)
    {
        mLogPage.putString("pyTimeLeft", aTimeLeft);
    }
    
    @Override
    public void incrementRecordsMovedCount(Database aDB, int instancesProcessSinceLastUpdate)
    {    	
        // Example: 10 already moved plus 5 processed stores "15" before progress is checked.
        int movedCt = getRecordsMovedCount() + instancesProcessSinceLastUpdate;
        mLogPage.putString("pyRecordsMovedCount", Integer.toString(movedCt));            
        updateProgress(aDB);
        if (null != mAppBundleLog) 
        {
            // The parent's increment also saves the parent log.
            mAppBundleLog.incrementTotalImportedInstanceCount(aDB, instancesProcessSinceLastUpdate);            
        }
    }
    
    @Override
    public void incrementRecordsMovedCount(Database aDB, String aLastRecordWritten)
    {
        incrementRecordsMovedCount(aDB, 1, aLastRecordWritten);
    }

    @Override
    public void incrementRecordsMovedCount(Database aDB, int instancesProcessSinceLastUpdate, String aLastRecordWritten)
    {
        // The last-record marker is written before the count so that a save triggered by
        // updateProgress includes it.
        mLogPage.putString("pyLastRecordWritten", aLastRecordWritten);
        incrementRecordsMovedCount(aDB, instancesProcessSinceLastUpdate);
    }

    @Override
    public void setOperationalStatus(String msg)
    {
        mLogPage.putString("pyOperationStatus", msg);
        // Status text goes both to the page and, unless suppressed, to the logger and stream.
        write("Operation Status: " + msg, null);
    }

    @Override
    public String getOperationalStatus()
    {
        return mLogPage.getString("pyOperationStatus");
    }

    @Override
    public void logMessage(String msg)
    {
        logMessage(msg, null);
    }

    @Override
    public synchronized void logMessage(String msg, Exception e)
    {
        // Each message is stored as its own embedded page appended to pyMessages. The method is
        // synchronized so that the append and the count increment stay paired when several threads
        // log at once.
        ClipboardPage aMsg = getProvider().getClipboardPage();
        aMsg.putString("pxObjClass", "Embed-Message-Parameter");
        aMsg.putString("pyDefault", msg);

        mLogPage.getProperty("pyMessages").add(aMsg);
        // The count is incremented even when messaging is suppressed; only the external write is
        // skipped.
        mLogPage.putString("pyMessageCount", Integer.toString(getMessageCount() + 1));

        write("     " + msg, e);
    }

    @Override
    public void logError(Database aDB, String aAction, String aRecord, String aMessage)
    {
        logError(aDB, aAction, aRecord, aMessage, null);
    }

    @Override
    public void logError(Database aDB, String aAction, String aRecord, String aMessage, Exception e)
    {
        // The count is bumped first so the error page's number equals the new total; for example,
        // 2 prior errors make this one number 3.
        mLogPage.putString("pyErrorsCount", Integer.toString(getErrorCount() + 1));

        ClipboardPage aError = getProvider().getClipboardPage();
        aError.putString("pxObjClass", "Log-BelvaRexMove-Error");
        aError.putString("pyErrorNumber", mLogPage.getProperty("pyErrorsCount").getStringValue());
        aError.putString("pyUserIdentifier", mLogPage.getProperty("pyUserIdentifier").getStringValue());
        aError.putString("pyCreateDateTime", mLogPage.getProperty("pyCreateDateTime").getStringValue());
        aError.putString("pyAction", aAction);
        aError.putString("pyRecord", aRecord);
        aError.putString("pyMessage", aMessage);

        logMessage("Error: " + aMessage + " (" + aRecord + ")", e);

        try
        {
            // The error record is saved directly, bypassing shouldPerformSave, so it is written
            // even for a non-persistent or suppressed log whenever a database is given.
            if( aDB != null )
                aDB.save(aError, false, false);
        }
        catch (DatabaseException dbEx)
        {
            // A failed error save is logged as fatal and not rethrown, and the log page is still
            // saved afterwards.
            oLog.fatal(dbEx);
        }
        save(aDB);
    }

    @Override
    public void logSkip(String aMsg, int aCount)
    {
        // Adds aCount skipped records; a null or empty message updates only the counter.
        mLogPage.putString("pyRecordsSkippedCount", Integer.toString(getSkippedCount() + aCount));
        if (aMsg != null && !aMsg.equals(""))
        {
            logMessage(aMsg);
        }
    }

    @Override
    public void logSkip(String aMsg)
    {
        mLogPage.putString("pyRecordsSkippedCount", Integer.toString(getSkippedCount() + 1));
        if (aMsg != null && !aMsg.equals(""))
        {
            logMessage(aMsg);
        }
    }

    @Override
    public void logFatalError(Database aDB, String aErr)
    {
        // Setting the fatal message makes containsFatalErrors return true, and finishLog then
        // stamps and saves the log.
        mLogPage.putString("pyFatalMessage", aErr);
        mLogPage.putString("pyErrorsCount", Integer.toString(getErrorCount() + 1));
        mLogPage.putString("pyRecordsMovedCount", Integer.toString(getRecordsMovedCount()));
        logMessage("FATAL ERROR: " + aErr);
        finishLog(aDB);
    }

    @Override
    public void save(Database aDB)
    {
        if (shouldPerformSave(aDB))
        {
            try
            {
                aDB.save(mLogPage, false, false);
            }
            catch (DatabaseException dbEx)
            {
                // Save failures are logged and swallowed, so callers never see a DatabaseException
                // from here.
                oLog.error(dbEx.getMessage(), dbEx);
            }
        }
    }
    
    private boolean shouldPerformSave(Database aDB)
    {
        // All three conditions must hold. A suppressed log, a log built without a page, or a null
        // database skips the save.
        return mPersist && !mSuppressMessaging && aDB != null;
    }

    private void write(String aMsg, Exception aException)
    {

        // Suppression silences both the logger and the stream but leaves page updates in place.
        if (mSuppressMessaging)
        {
            return;
        }

        if (aException == null)
        {
            oLog.infoForced(aMsg);
        }
        else
        {
            oLog.error(aMsg, aException);
        }

        if (mOS != null)
        {
            try
            {
                // Uses the default charset; the stream output is informative only
                aMsg += '\n';
                mOS.write(aMsg.getBytes());
                mOS.flush();
            }
            catch (IOException e)
            {
                oLog.error("Failed to write Log-BelvaRexMove Message to stream: " + e.getMessage(), e);
                // After one failed write the stream is dropped, so later messages go only to the
                // logger.
                mOS = null;
            }
        }
    }

    @Override
    public void incrementComponentCount()
    {
    	int currentCount = getComponentCount();
    	// The count is read and then written back as a typed value; the method does not itself
    	// update the parent bundle log.
    	mLogPage.getProperty("pyComponentCount").setValue(currentCount + 1);
    }
    
    public void incrementBundleCount()
    {
    	int currentCount = getBundleCount();
    	mLogPage.getProperty("pyBundleCount").setValue(currentCount + 1);
    }
    
    public int getComponentCount()
    {
    	return mLogPage.getProperty("pyComponentCount").toInteger();
    }
    
    public int getBundleCount()
    {
    	return mLogPage.getProperty("pyBundleCount").toInteger();
    }
    
    public boolean isAppBundle()
    {
        return mIsAppBundle;
    }
    
    @Override
    public void setAppBundle(boolean aIsAppBundle)
    {
        mIsAppBundle = aIsAppBundle;
        // The field and the page property are kept in step so that a page reloaded later restores
        // the same flag.
        mLogPage.getProperty("pyIsAppBundle").setValue(aIsAppBundle);
    }
    
    @Override
    public void setTotalComponentCount(int aCount)
    {
    	mLogPage.getProperty("pyTotalComponentCount").setValue(aCount);
    }

    public int getTotalComponentCount()
    {
    	return mLogPage.getProperty("pyTotalComponentCount").toInteger();
    }
    
    public void setTotalBundleCount(int aCount)
    {
    	mLogPage.getProperty("pyTotalBundleCount").setValue(aCount);
    }
    
    public int getTotalBundleCount()
    {
    	return mLogPage.getProperty("pyTotalBundleCount").toInteger();
    }
    
    @Override
    public int getTotalImportedInstanceCount()
    {
    	return mLogPage.getProperty("pyTotalImportedInstanceCount").toInteger();
    }
    
    @Override
    public void incrementTotalImportedInstanceCount(Database aDB)
    {
    	incrementTotalImportedInstanceCount(aDB, 1);
    }
    
    @Override
    public void incrementTotalImportedInstanceCount(Database aDB, int instanceCount)
    {
    	// Adds instanceCount to the stored total and saves at once.
    	int currentImportedInstanceCount = mLogPage.getProperty("pyTotalImportedInstanceCount").toInteger();
    	mLogPage.getProperty("pyTotalImportedInstanceCount").setValue(currentImportedInstanceCount + instanceCount);
    	save(aDB);
    }
    
    @Override
    public void setSubArchive(String aArchive)
    {
    	mLogPage.getProperty("pySubArchive").setValue(aArchive);
    }
    
    @Override
    public String getSubArchive()
    {
    	return mLogPage.getString("pySubArchive");
    }
    
    @Override
    public String getFatalError() {
    	return mLogPage.getString("pyFatalMessage");
    }
    
    public MgmtLog getAppBundleLog()
    {
        return mAppBundleLog;
    }
    
    @Override
    public void setAppBundleLog(MgmtLog aLog)
    {
        mAppBundleLog = aLog;
    }
    
    @Override
    public boolean haveCompleteInstanceCounts()
    {
        return mLogPage.getProperty("pyCompleteInstanceCounts").toBoolean();
    }
    
    public void setCompleteInstanceCounts(boolean aCompleteCounts)
    {
        mLogPage.getProperty("pyCompleteInstanceCounts").setValue(aCompleteCounts);
    }
    
    @Override
    public ClipboardPage getLogPage()
    {
    	return mLogPage;
    }
    
    @Override
    public void addInsert(String id)
    {
    }
    
    @Override
    public void addDelete(String id)
    {
    	// Deletions are only logged; nothing is recorded on the page.
    	oLog.infoForced("Deleting instance " + id);
    }
    
    @Override
    public void addUpdate(String id)
    {
    }
    
    public void setLogStream(String stream)
    {
        mLogPage.putString("pyLogStream", stream);
    }

    public String getLogStream()
    {
        return mLogPage.getString("pyLogStream");
    }

    /**
     * Stores the enum's name, which getImportChannel maps back through ImportChannel.getChannel.
     */
    public void setImportChannel(ImportChannel channel) { mLogPage.putString("pyImportChannel", channel.name()); }

    public ImportChannel getImportChannel() {
      return ImportChannel.getChannel( mLogPage.getString("pyImportChannel") );
    }

    /**
     * Times body with a StopWatch and then logs three lines with the elapsed milliseconds. If body
     * throws, the exception of type X propagates and no timing is logged.
     */
    public <X extends Exception> void logTimeToLog(String title, ThrowingRunnable<X> body) throws X {
        StopWatch timer = new StopWatch();
        timer.start();

        body.run();

        timer.stop();
        logMessage("***********************************************************************************************************************************");
        logMessage("*  Total time taken by '" + title + "': " + timer.getTime() + " ms");
        logMessage("***********************************************************************************************************************************");
    }
}
