package com.lanritec.belvarex.data.internal.access;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.bix.util.ExtractCommonUtils;
import com.lanritec.belvarex.data.internal.clipboard.ClipboardPageFactoryImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseDatabaseMetaData;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.DatabaseResultSet;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.rulemgmt.MgmtLog;
import com.lanritec.belvarex.priv.util.IPerfTimer;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

public class ExtractImpl implements EngineRunnable, Runnable
{


   //----------------------------------------
   // Fields
   //----------------------------------------
   
   private IPRThread gThread;
   private static final LogHelper oLog=new LogHelper(ExtractImpl.class);
   private static boolean mIsError=false;
   private boolean bFileInitialized=false;
   private EngineDatabase mDbImpl=null;
   private List mInstanceList=null;
   private Map mInstanceToClassParamListMap=null;
   private Map mFileWriterMapForCSV=null;
   private List mFileWriterForXML=null;
   private boolean bHeaderWritten=false;
   private String mId=null;
   private String mStoreId=null;
   private String mDbSchemaFile=null;
   private int mThreadCount=1;
   private boolean mIsDbLogging=false;
   private String mCreateDate=null;
   private List mThreads=new ArrayList<>();
   private String mApplication=null;
   private MgmtLog mMoveLog=null;
   private Object metricsLock=new Object();
   private double mCPUTime;
   private ClipboardPage errPage=null;
   private boolean errBool=false;
   private double checkTotal=0.0;
   private double batchCheckSum=0.0;
   private double checkSumWO=0.0;
   private boolean mTableExists=false;
   private String mRuleData=null;
   private static boolean isCmdLineFlow=false;
   private static boolean isCmdLineFromActivity=false;
   private boolean isABACEnabled=false;
   private ExtractCmdLineArgs cmdLineArgs=null;
   private MockedObjectsProvider mockedObjectsProvider;
   private static MockedObjectsProvider mockedObjectsProviderForStaticMembers;
   
   //----------------------------------------
   // Public Methods
   //----------------------------------------
   
   public static void parseAndRunExtractCommand(String[] args, ExtractImpl extract)
   {
      // This must run before any other step: both static flags decide below whether errors are
      // rethrown or recorded in mIsError.
      setCmdLineFlow();
      ExtractImpl aExtract=null;
      boolean isRuleCacheEnabled=isRuleCacheEnabled();
      try {
         // A run started from an activity reuses the instance it is given; every other run builds
         // a new one that writes to standard output.
         aExtract=isCmdLineFromActivity && extract != null ? extract : new ExtractImpl(System.out);
         if(aExtract.errBool)
            return;
         // A true result means the arguments did not parse, so the run stops without extracting
         // anything.
         if(parseAndSetCmdLineArgs(args, aExtract))
            return;
         if(aExtract.getCmdLineArgs().getDbSchemaFile() != null)
            aExtract.setDbSchemaFile(aExtract.getCmdLineArgs().getDbSchemaFile());
         aExtract.setBatchNumber(Integer.toString(aExtract.getCmdLineArgs().getBatch()));
         if(aExtract.getCmdLineArgs().getId() != null)
            aExtract.setId(aExtract.getCmdLineArgs().getId());
         aExtract.setThreadCount(aExtract.getCmdLineArgs().getThreadCount());
         IPAL pal=null;
         PALStatisticFinder psf=PREngineProvider.getMon().getPALStatFinder();
         PALDuration ruleTimer=null;
         IPRThread thread=aExtract.getThread();
         if(thread != null)
            pal=(IPAL)thread.getPAL();
         if(pal != null) {
            ((PALCount)pal.getStatVal(psf.getRuleCount())).increment();
            ruleTimer=(PALDuration)pal.getStatVal(psf.getRuleIOElapsed());
            ruleTimer.startRecursiveTiming();
         }
         try {
            // An explicit instance list takes the place of reading the extract rule, and the
            // multi-thread parameters are set only on the rule path.
            if(aExtract.getCmdLineArgs().getInstanceDesc() != null)
               aExtract.addToInstanceList(aExtract.getCmdLineArgs().getInstanceDesc());
            else {
               aExtract.readRule(aExtract.getCmdLineArgs().getRule());
               aExtract.setMTParameters();
            }
         } finally {
            if(ruleTimer != null)
               ruleTimer.stopTiming();
         }
         // The cache is turned off for the length of the extract. The finally block turns it back
         // on only if it was enabled globally before the run.
         DataProviderBridge.get().getCacheContainer().disable();
         ClassDefinition logClass=DataProviderBridge.get().getClass("Log-Extract");
         if(logClass != null)
            aExtract.setLogClass(true);
         else
            aExtract.setLogClass(false);
         Date start=new Date();
         aExtract.init();
         Date end=new Date();
         // A non-empty schema file name means only a schema was generated, so no row statistics
         // are reported.
         if(aExtract.getCmdLineArgs().getDbSchemaFile() != null
               && aExtract.getCmdLineArgs().getDbSchemaFile().compareTo("") != 0) {
            if(!mIsError)
               oLog.infoForced("Created a schema file: "+aExtract.getCmdLineArgs().getDbSchemaFile()+".sql");
         }
         else {
            oLog.infoForced("Elapsed Time (seconds): "+(end.getTime()-start.getTime())/1000.0);
            oLog.infoForced("Total CPU Time (seconds): "+aExtract.getTotalCPUTime());
            oLog.infoForced("#Instances Extracted: "+aExtract.getRowsUpdated());
            // These rates divide by elapsed time; a run shorter than a millisecond divides by zero
            // and logs Infinity or NaN. For example, 7200 rows in 3.6 seconds gives 2000 per
            // second and 7,200,000 per hour.
            oLog.infoForced("#Instances per second: "
                  +aExtract.getRowsUpdated()/((end.getTime()-start.getTime())/1000.0));
            oLog.infoForced("#Instances per hour: "
                  +aExtract.getRowsUpdated()/((end.getTime()-start.getTime())/3.6E06));
            oLog.infoForced("#Rows Skipped: "+aExtract.getRowsSkipped());
            oLog.infoForced("#Instances not extracted due to errors: "+aExtract.getRowsErrored());
         }
      } catch(CommandLineExtractException pre) {
         oLog.error(pre.getMessage(),pre);
         if(isCmdLineFlow)
            mIsError=true;
         return;
      } catch(Exception e) {
         // An activity caller receives the failure as a runtime exception. A plain command-line
         // run records it in mIsError and logs it.
         if(isCmdLineFromActivity)
            throw new PRRuntimeException(e.getMessage());
         if(isCmdLineFlow)
            mIsError=true;
         oLog.error(e.getMessage(),e);
         return;
      } finally {
         if(isRuleCacheEnabled)
            DataProviderBridge.get().getCacheContainer().enable();
         aExtract=null;
         // The static flags are reset so that the next call starts clean, whichever path ended
         // this one.
         isCmdLineFlow=false;
         isCmdLineFromActivity=false;
      }
   }

   static void setCmdLineFlow()
   {
      isCmdLineFromActivity=isCmdLineFromActivity();
      if(!isCmdLineFromActivity)
         isCmdLineFlow=true;
   }

   private static boolean isCmdLineFromActivity()
   {
      return isClassInJUnitMode() ? mockedObjectsProviderForStaticMembers.isCmdLineFromActivity() : isCmdLineFromActivity;
   }

   // returns true when the arguments could not be parsed and the run should stop
   private static boolean parseAndSetCmdLineArgs(String[] args, ExtractImpl aExtract) throws BadInputException
   {
      return !aExtract.getCmdLineArgs().parseAndSetCmdLineArgs(args, isCmdLineFromActivity);
   }

   private static boolean isRuleCacheEnabled()
   {
      return isClassInJUnitMode() ? mockedObjectsProviderForStaticMembers.isRuleCacheEnabled()
            : DataProviderBridge.get().getCacheContainer().enabledGlobally();
   }
   
   public void init()
   {
      // There is never more than one thread per extract rule. If there are no rules the count
      // falls to zero and the single-threaded path runs over an empty map.
      if (getInstanceSize() < mThreadCount) {
         oLog.infoForced("Only "+getInstanceSize()+" threads are required.");
         mThreadCount=getInstanceSize();
      }
      
      // With one thread, or none, the work runs on the caller's thread. With more, each new Thread
      // runs this same instance through run(), so every worker shares the fields of this object.
      if(mThreadCount < 2)
         runExtract();
      else {
         for(int i=0; i<mThreadCount; i++) {
            Thread t=new Thread(this);
            mThreads.add(t);
            t.start();
         }
         
         // Waiting on every worker makes init return only after all extraction is finished, which
         // the timing and row counts in the caller rely on. An interrupt is logged, and the wait
         // moves on to the next thread.
         for(Iterator threadIter=mThreads.iterator();threadIter.hasNext();) {
            Thread t=(Thread)threadIter.next();
            try {
               t.join();
            } catch(InterruptedException ie) {
               oLog.warn("Slave Thread has been intertupted ",ie);
            }
         }
      }
   }

   public void run()
   {
      runExtract();
   }


   // for database type 4 the clob columns are moved to the end of the list
   List reOrderedPropertyList(DatabaseInformationImpl dbInfo,IOData curNode)
   {
      // Only database type 4 gets this reordering. The clob columns keep their relative order but
      // move after all the other columns. For example, A, CLOB1, B becomes A, B, CLOB1.
      if(dbInfo.getDatabaseType() == 4) {
         List<PropertyData> reorderedList = new ArrayList<PropertyData>();
         List<PropertyData> clobTypes = new ArrayList<PropertyData>();
         for(int i=0; i<curNode.mProperties.size(); i++) {
            PropertyData prop = (PropertyData)curNode.mProperties.get(i);
            if(DatabaseUtilsCommonImpl.isClobType(prop.mType))
               clobTypes.add(prop);
            else
               reorderedList.add(prop);
         }
         reorderedList.addAll(clobTypes);
         return reorderedList;
      }
      return curNode.mProperties;
   }

   public void addToInstanceList(SortedSet InstancesToAdd) throws BadInputException {
      mInstanceList.addAll( InstancesToAdd );
      // Engine parameters are used whenever there is a user name or a thread. Only a run with
      // neither uses the plain parameter setup.
      if (cmdLineArgs.getUserName() == null && gThread == null) // for non-thread case do this
         mInstanceToClassParamListMap=setParameters(mInstanceList);
      else                                   // for thread case do this
         mInstanceToClassParamListMap=setEngineParameters(mInstanceList);
   }

   public void readRule(String aFile) throws DatabaseException{
      boolean hasUserContext=false;
      if(getCmdLineArgs().getUserName() != null)
         hasUserContext=true;
      initializeDatabase(hasUserContext);
      mInstanceToClassParamListMap=setParameters(aFile);
   }

   public int getInstanceSize() {
      return mInstanceToClassParamListMap.size();
   }


   public boolean runEngineExtract() {
      PRThread thread = ThreadContainer.get();
      PRRequestor req = thread == null ? null : thread.getRequestor();
      // The extract runs with the current requestor locked, or as "APP" when there is none. This
      // object is passed as the runnable, so run(IPRRequestor, ...) is what gets called.
      Object status = PREngineProvider.getSession().doWithRequestorLocked(req != null ? req : "APP",
                                                                          0,
                                                                          -1l,
                                                                          null,
                                                                          null,
                                                                          null,
                                                                          null,
                                                                          this,
                                                                          TenantIdentifier.oDefaultShared);
      // Anything other than a Boolean result, including null, is treated as a failure.
      if (status instanceof Boolean) {
          return (Boolean)status;
      }
      return false;
   }

   public Object run(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo) {
      runExtract();
      return Boolean.TRUE;
   }

   public String runExtract() {
      isABACEnabled = isABACEnabled();
      // The thread's chaining and auto-populate settings are saved first so the finally block can
      // restore exactly what the caller had; with no thread the saved values are never used.
      boolean origAutoChain = gThread == null ? true : gThread.getDisableAutoChaining();
      boolean origInfEng = gThread == null ? true : gThread.getInferenceEngineEnabled();
      boolean origAutoPopulate = gThread == null ? true : gThread.getDisableAutoPopulate();
      // Both settings default to true, so chaining is turned off during extraction unless the
      // compatibility setting says otherwise.
      boolean gDisableFwdChaining = getExec().getSettings().getAsBoolean("/compatibility/BIXdisableForwardChaining",true);
      boolean gDisableBackwdChaining = getExec().getSettings().getAsBoolean("/compatibility/BIXdisableBackwardChaining",true);
      if (gThread != null) {
        gThread.setDisableAutoPopulate(true);
        if (gDisableFwdChaining) {
          gThread.setInferenceEngineEnabled(false);
        }
        if (gDisableBackwdChaining) {
          gThread.setDisableAutoChaining(true);
        }
      }
      try
      {
         ExtractParameters myClass=null;
         boolean done=false;
         int rowsUpdated=0;
         IPerfTimer timer=getTimer();
         ClipboardPage logPage=null;
         String createDate="";
         timer.start();
         // fetched through a getter so it can be mocked in tests
         mInstanceToClassParamListMap=getmInstanceToClassParamListMap();
         // The map is locked for the whole pass, so when init starts several threads on this
         // instance they take turns here and the first thread to get the lock drains every class
         // list.
         synchronized (mInstanceToClassParamListMap) {
            for(Iterator keySetItr=mInstanceToClassParamListMap.keySet().iterator();keySetItr.hasNext();){
               String insKey=(String)keySetItr.next();
               oLog.infoForced("Processing extract rule with insKey :"+insKey);
               List ClassList=(List)mInstanceToClassParamListMap.get(insKey);
               done=false;
               errBool=false;
               bHeaderWritten=false;
               bFileInitialized=false;
               mFileWriterMapForCSV = new HashMap<String,Writer>();
               mFileWriterForXML=getmFileWriterForXML();
               checkTotal=0;
               batchCheckSum=0;
               checkSumWO=0;
               Iterator Iter = null;
               logPage=getLogPage();
               // populate the log for this extract run...
               if((mCreateDate == null) || (isCmdLineFlow && (cmdLineArgs.getUserName() == null)) || (isCmdLineFlow && cmdLineArgs.isChildren())
                     || (isCmdLineFlow && mInstanceToClassParamListMap.size() > 1))
                        mCreateDate = getExec().getDateTimeUtils().getCurrentTimeStamp();
               // With several rules on the command line, each rule's log entry is tagged with its
               // own key unless a unique identifier was supplied and an id already exists.
               if(isCmdLineFlow && mInstanceToClassParamListMap.size() > 1 && ((mId == null) || !cmdLineArgs.isUniqueIdentifier()))
                  mId=insKey;
               if(cmdLineArgs.getUserName() != null)
                  logPage.putString("pxCreateOperator", cmdLineArgs.getUserName());
               else if(gThread != null)
                  logPage.putString("pxCreateOperator", gThread.getRequestor().getRequestorPage().getString("pyUserIdentifier"));
               else
                  logPage.putString("pxCreateOperator", "BATCH USER");
               logPage.putString("pxCreateDateTime", mCreateDate);
               logPage.putString("pxUpdateDateTime", mCreateDate);
               logPage.putString("pxObjClass", "Log-Extract");
               logPage.putString("pyProperties", mId);
               String systemName=null;
               if (gThread != null)
                  mApplication=gThread.getThreadPage().getString("pxCurrentApplication");
               try {
                  InetAddress inetAddress = getInetAddress();
                  systemName=inetAddress.getHostName();

               } catch (Exception ex) {
                  oLog.infoForced("Could not find hostname using hostname UNKNOWN",ex);
                  systemName="UNKNOWN";
               }
               logPage.putString("pySystemName",systemName);
               if(mThreadCount>=2) {
                  logPage.putString("pySystemId","Thread-"+mThreadCount);
                  logPage.putString("pyUserIdentifier","Thread-"+mThreadCount);
               }
               else {
                  logPage.putString("pySystemId", "Main Thread");
                  // This branch reads gThread without a null check, so a run started from an
                  // activity must have a thread set.
                  String userIdentifier=isCmdLineFromActivity ? "Main Thread-" + gThread.getRequestor().getId() : "Main Thread";
                  logPage.putString("pyUserIdentifier", userIdentifier);
               }
               while(!done)
               {
                  //init block for Iter, the iterator of the currently processing ClassesList
                  if (Iter == null)
                  {
                     if(ClassList.isEmpty())
                     {
                        oLog.error("No valid extract rules found ");
                        populateAndWriteDBLog(logPage, "0%", insKey, ":0", "0", "No valid extract rules found.");
                     }
                     // An empty list still gets an iterator, so the loop ends on the next pass
                     // after writing the "No valid extract rules found" log entry.
                     Iter=ClassList.iterator();
                  }
                  
                  if (Iter.hasNext())
                  {
                     myClass = (ExtractParameters)Iter.next();
                     // populate the log for this Object...
                     if((mCreateDate == null) || (isCmdLineFlow && cmdLineArgs.isChildren())) {
                           mCreateDate = PREngineProvider.getExec().getDateTimeUtils().getCurrentTimeStamp();
                           logPage.putString("pxCreateDateTime", mCreateDate);
                           logPage.putString("pxUpdateDateTime", mCreateDate);
                     }
                     // Removing the entry from the shared list is what keeps other threads, which
                     // iterate the same lists after the lock is released, from extracting the same
                     // class twice.
                     Iter.remove();
                  }
                  else
                     done=true;
                  if(!done) {
                     try
                     {
                        rowsUpdated+=doExtract(myClass, logPage);
                     }
                     catch (DatabaseException exc)
                     {
                        oLog.error("Unable to process " + myClass + ": " + exc.getMessage(), exc);
                        
                        if (oLog.isDebugEnabled())
                           oLog.debug(exc.toString(), exc);
                     }
                     // no more doExtract processing for this object..
                     // write it to the DB log
                     if(mIsDbLogging) {
                        writeDbLog(logPage, mDbImpl);
                     }
                     // The id is put back to the stored value after each class, so a per-rule id
                     // set above for multi-rule command-line runs only applies until the first
                     // class is done.
                     mId=mStoreId;
                  }
               }
               //If cmd line subscription execution and children should be subscribed
               // need to write trailers here to valid XML
               if(cmdLineArgs.isChildren()){
                  try {
                     // Writer slot 0 holds the output for all-properties or rule-data extracts and
                     // slot 1 holds the others; the closing tag goes only to the slot that matches
                     // this class.
                     if(!mFileWriterForXML.isEmpty() && (myClass.getAllProperties() || mRuleData != null) && mFileWriterForXML.get(0) != null )
                        getExec().getOSFileUtils().writeFile((Writer)mFileWriterForXML.get(0),"\n</Classes>");
                     else if(!mFileWriterForXML.isEmpty() && !myClass.getAllProperties() && mRuleData == null && mFileWriterForXML.get(1) != null)
                        PREngineProvider.getExec().getOSFileUtils().writeFile((Writer)mFileWriterForXML.get(1),"\n</Classes>");
                     
                  }catch(IOException e){
                     oLog.warnForced("could not write object: ",e);
                  }
                  List csvlist=new ArrayList(mFileWriterMapForCSV.values());
                  // Under test the writers belong to the mock provider and are left open so the
                  // test can inspect them.
                  if(!mFileWriterForXML.isEmpty() && !isInstanceInJUnitMode())
                     ExtractCommonUtils.clearFileWriters(mFileWriterForXML);
                  if(!csvlist.isEmpty())
                     ExtractCommonUtils.clearFileWriters(csvlist);
               }
            }
         }
         timer.stop();
         // Several worker threads add their CPU time to the same total, so the sum is guarded by
         // its own lock rather than the map lock.
         synchronized (metricsLock) { mCPUTime+=timer.getThreadCPUSeconds(); }
         if(mDbSchemaFile == null) {
            mMoveLog.logMessage("#Instances this thread updated: "+rowsUpdated);
            mMoveLog.logMessage("CPU Time (this thread): "+timer.getThreadCPUSeconds()+" seconds\n");
         }
         return createDate;
      }finally {
         if (gThread != null) {
           if (gDisableBackwdChaining) {
             gThread.setDisableAutoChaining(origAutoChain);
           }
           if (gDisableFwdChaining) {
             gThread.setInferenceEngineEnabled(origInfEng);
           }
           gThread.setDisableAutoPopulate(origAutoPopulate);
           gThread = null;
         }
      }
   }

   private InetAddress getInetAddress() throws UnknownHostException
   {
      return isInstanceInJUnitMode()  ? mockedObjectsProvider.getInetAddress() : InetAddress.getLocalHost();
   }
   private ClipboardPage getLogPage()
   {
      return isInstanceInJUnitMode() ? mockedObjectsProvider.getPage() : ClipboardPageFactoryImpl.acquire();
   }

   private List getmFileWriterForXML()
   {
      return isInstanceInJUnitMode() ? mockedObjectsProvider.getmFileWriterForXML() : new ArrayList<Writer>(2);
   }
   private Map getmInstanceToClassParamListMap()
   {
      return isInstanceInJUnitMode() ? mockedObjectsProvider.getmInstanceToClassParamListMap() : mInstanceToClassParamListMap;
   }

   private IPerfTimer getTimer()
   {
      return isInstanceInJUnitMode()  ? mockedObjectsProvider.getTimer() : PREngineProvider.getMon().ctorPerfTimer();
   }

   String getTableSchemaName(String aTable, String aSchemaName,DatabaseConnectionImpl aConnection)
   {
      //Get the default Schema for this table
      String tableSchemaName="";
      DatabaseResultSet result1= null;
      DatabaseResultSet result2 = null;
      // Reset on every call, so the flag only reflects the table that was looked up last.
      mTableExists = false;
      try {
         PALDuration timer = isInstanceInJUnitMode() ? null : startPAL();
         try
         {
            DatabaseDatabaseMetaData configDBMetadata=aConnection.getMetaData(null);
            // First check for current Schema
            result1 = configDBMetadata.getTables(null, aSchemaName, aTable, null);
            // An exact match in the given schema wins. Otherwise the first synonym with that table
            // name in any schema is used. If neither is found the result stays "" and mTableExists
            // stays false.
            if (result1 != null && result1.next())
            {
               tableSchemaName = aSchemaName;
               mTableExists =true;
            }
            else
            {
               //else search all for a synonym
               result2 = configDBMetadata.getTables(null, null, aTable, null);
               while(result2.next())
               {
                  // Columns 2 and 4 of the getTables result are TABLE_SCHEM and TABLE_TYPE.
                  String schema = result2.getString(2);
                  String type = result2.getString(4);
                  if (type.equalsIgnoreCase("SYNONYM"))
                  {
                     tableSchemaName = schema;
                     mTableExists = true;
                     break;
                  }
               }
            }
         }
         finally
         {
            if( timer != null )
               timer.stopTiming();
         }
      }catch(SQLException sqlEx){
         // Only the first error of a run is added to the error page.
         if(!errBool)
            addErrMsg(errPage,"Table not found ",sqlEx);
         oLog.error("SQL Exception: ",sqlEx);
         return tableSchemaName;
      } finally {
         closeDatabaseResultSet(result1);
         closeDatabaseResultSet(result2);
      }
      return tableSchemaName;
   }

   private PALDuration startPAL(){
      IPAL pal= null;
      PALStatisticFinder  psf = PREngineProvider.getMon().getPALStatFinder();
      //Set up PAL
      PALDuration timer = null;
      if (gThread != null) {
         pal = (IPAL) gThread.getPAL();
      }
      // PAL timing is recorded only when the thread has a PAL. Otherwise this returns null, and
      // callers must check for null before stopping the timer.
      if (pal != null) {
         ((PALCount) pal.getStatVal(psf.getOtherIOCount())).increment();
         timer = (PALDuration) pal.getStatVal(psf.getOtherIOElapsed());
         timer.startRecursiveTiming();
      }
      return timer;
   }
   
}
