/*
 * Runs a file service over one input stream. It wraps the stream, skips past the part an earlier
 * run already processed, prepares a primary clipboard page, runs an optional initial activity,
 * maps the input and then runs an optional final activity. Mapping follows one of three processing
 * methods from the service properties: the whole file at once, record by record through the parse
 * segments in turn, or record by record with the segment picked by a record type read at a fixed
 * offset. Each mapped unit goes through a parse rule, a property assignment or a utility function,
 * then its segment's activity and the success criteria. Progress, transaction counts and commits
 * are kept on the LogServiceFile passed to process, and each step's outcome is recorded in a
 * per-step result table.
 */
package com.lanritec.belvarex.services.file;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALDuration;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.engine.runtime.ParseStateImpl;
import com.lanritec.belvarex.engine.tracer.TracerRuleWatchRack;
import com.lanritec.belvarex.engine.tracer.TracerSession;
import com.lanritec.belvarex.engine.tracer.TracerSessionRack;
import com.lanritec.belvarex.engine.tracer.events.ServiceEvent;
import com.lanritec.belvarex.license.InvocationTracker;
import com.lanritec.belvarex.parserule.DelimitedParserBase;
import com.lanritec.belvarex.parserule.ParseTerminate;
import com.lanritec.belvarex.parserule.PropertiesParseDelimited;
import com.lanritec.belvarex.parserule.RawParserBase;
import com.lanritec.belvarex.parserule.SAXParserBase;
import com.lanritec.belvarex.parserule.XMLParserBase;
import com.lanritec.belvarex.priv.LogContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.services.ServiceAPI;
import com.lanritec.belvarex.services.ServiceHelper;
import com.lanritec.belvarex.services.ServicePackage;
import com.lanritec.belvarex.services.ServiceRequestorPool;
import com.lanritec.belvarex.services.UtilityFunctionWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.PushbackReader;
import java.io.UnsupportedEncodingException;

/**
 * process sets the stream, log, tracer and page fields that the parse methods then read, so those
 * private methods work only after process has set them up within the same call.
 */
public class RuleServiceFile
{
  public static final String COPYRIGHT = 
    "Copyright (c) 2003  Sample Vendor";
  public static final String VERSION = 
    ModuleVersion.register("$Id: RuleServiceFile.java,v 1.38 2007/04/23 20:44:01 devuser Exp $");

  private static final LogHelper oLog = 
    new LogHelper(RuleServiceFile.class);

  /** The size of the internal buffers. */
  private final static int BUFFER_SIZE = 32 * 1024;

  /** Initialize Service Properties. */
  public final static int STEP_LOOKUP_SERVICE_PROPERTIES = 0;

  /** Initialize Requestor data. */
  public final static int STEP_INITIALIZE_REQUESTOR = 1;

  /** Perform authentication if required. */
  public final static int STEP_PERFORM_AUTHENTICATION = 2;

  /** Initialize root execution page. */
  public final static int STEP_INITIALIZE_PRIMARY_PAGE = 3;

  /** Run initial activity. */
  public final static int STEP_INVOKE_INITIAL_ACTIVITY = 4;

  /** Map record with specified mechanism. */
  public final static int STEP_MAP_INBOUND_DATA = 5;

  /** Run final activity. */
  public final static int STEP_INVOKE_FINAL_ACTIVITY = 6;

  /** The step names, indexed by the STEP_ constants. */
  public final static String[] sProcessingStepNames =
  {
    "Lookup Service Properties",
    "Initialize Requestor",
    "Perform Authentication",
    "Initialize Primary Page",
    "Invoke Initial Activity",
    "Map Inbound Data",
    "Invoke Final Activity",
  };

  /**
   * Service properties for the method being run; initialize, process and every parse method read
   * it, so it must be set before any of them runs.
   */
  private PropertiesServiceFile mPrsf;
  private String mActualPageClassName;
  private String mActualPageName;
  /**
   * True when the primary page was obtained without a configured name; process then removes that
   * page at the end, on success and on failure alike.
   */
  private boolean mCleanupPrimaryPage;
  private TracerSession mTracerSession;
  /**
   * Tells the delimited and raw parsers where one unit of input ends; built by initialize from the
   * processing method and may be null.
   */
  private ParseTerminate mParseTerminate;
  /**
   * setupStream sets the reader in text-only mode and the byte stream otherwise; checkEos and the
   * parsers pick whichever one is set.
   */
  private PushbackReader mPushbackReader = null;
  private PushbackInputStream mPushbackInputStream = null;
  private UtilityFunctionWrapper ufw;
  private PRThreadImpl mThreadImpl;
  private PRRequestorImpl mRequestorImpl;
  private ClipboardPage mPrimaryPage = null;
  private ParameterPage mParameterPage = null;
  private LogServiceFile mLsf = null;
  /**
   * Counts files or records handled. It carries over between process calls on the same instance,
   * is reset only by initializeContext, and each new value is written to the LogServiceFile.
   */
  private int transactionCount = 0;

  /**
   * Timers taken from the thread's performance statistics; the parse and process methods fetch a
   * timer, start it before a phase and stop it after.
   */
  PALDuration mTotalActivity = null;
  PALDuration mTotalMap = null;
  PALDuration mServiceSegmentMap = null;
  PALDuration mServiceInitialActivity = null;
  PALDuration mServiceFinalActivity = null;
  PALDuration mServiceSegmentActivity = null;
  PALDuration mServiceActivityTime = null;

  /**
   * When true, each mapped unit moves the bytes-processed mark on the LogServiceFile and saves it,
   * which is the mark skipAhead resumes from on a later run.
   */
  private boolean mSaveIntermediateState = true;

  /**
   * One result per step: "Not Attempted" from the constructors, "Failure" while a step runs and
   * "Success" once it finishes. After an exception, the step that threw is the one left at
   * "Failure".
   */
  private String mProcessingStepResults[] = new String[sProcessingStepNames.length];

  /**
   * Uses a thread and properties the caller has already prepared. The requestor comes from the
   * thread, and mPrsf must be assigned before initialize, which reads the processing method from
   * it.
   */
  public RuleServiceFile(PRThreadImpl aThreadImpl, PropertiesServiceFile aPsp)
    throws PRException
  {
    mThreadImpl = aThreadImpl;
    mRequestorImpl = (PRRequestorImpl) mThreadImpl.getRequestor();

    mPrsf = aPsp;
    for (int indx = 0; indx < mProcessingStepResults.length; ++indx)
    {
      mProcessingStepResults[indx] = "Not Attempted";
    }
    initialize();
  }

  /**
   * Creates an instance without thread or service properties; every
   * processing step starts out as not attempted. The context is set up
   * later through initializeContext.
   */
  public RuleServiceFile()
  {
    for (int indx = 0; indx < mProcessingStepResults.length; ++indx)
    {
      mProcessingStepResults[indx] = "Not Attempted";
    }
  }

  public boolean getSaveIntermediateState()
  {
    return mSaveIntermediateState;
  }

  public void setSaveIntermediateState(boolean aValue)
  {
    mSaveIntermediateState = aValue;
  }

  /**
   * aIndex should be one of the STEP_ constants; any value outside 0 to 6 throws
   * ArrayIndexOutOfBoundsException.
   */
  public String getProcessingStepResult(int aIndex)
  {
    return mProcessingStepResults[aIndex];
  }

  /**
   * Builds the whole context from names: it looks up the service method page, gets a requestor and
   * its STANDARD thread, authenticates when the method or the package requires it, and returns the
   * thread. Each step is marked Failure before it runs and Success after, so an exception leaves
   * the failing step visible through getProcessingStepResult.
   */
  public PRThreadImpl initializeContext(String aServicePackage, String aServiceClass,
    String aServiceMethod, String aUserName, String aPassword)
    throws PRException
  {
    mProcessingStepResults[STEP_LOOKUP_SERVICE_PROPERTIES] = "Failure";
    // The package data supplies one of the two authentication flags checked below and is handed on
    // when the requestor is built.
    ServicePackage sp = ServiceRequestorPool.getPackageData(aServicePackage);
    ClipboardPage servicePage = ServiceAPI.getServiceMethod("File",
      aServicePackage, aServiceClass, aServiceMethod);
    mPrsf = new PropertiesServiceFile(servicePage);
    mProcessingStepResults[STEP_LOOKUP_SERVICE_PROPERTIES] = "Success";

    mProcessingStepResults[STEP_INITIALIZE_REQUESTOR] = "Failure";
    mRequestorImpl = ServiceAPI.getServiceRequestorForFileListener(sp,
      mPrsf.getPage(), mPrsf.getInsKey(), mPrsf.getRequestorOptions(),
      mPrsf.getDefaultAccessGroup(), null);
    mThreadImpl = (PRThreadImpl) mRequestorImpl.getThread("STANDARD");
    mProcessingStepResults[STEP_INITIALIZE_REQUESTOR] = "Success";

    // Authentication runs if either flag is set, and the method's own flag is passed along too.
    // When neither is set, this step stays "Not Attempted".
    if (mPrsf.getRequiresAuthentication() || sp.requiresAuthentication())
    {
      mProcessingStepResults[STEP_PERFORM_AUTHENTICATION] = "Failure";
      ServiceAPI.setRequestorPrivileges(mRequestorImpl, sp,
        mPrsf.getRequiresAuthentication(), aUserName, aPassword);
      mProcessingStepResults[STEP_PERFORM_AUTHENTICATION] = "Success";
    }

    // The transaction count restarts at zero for the new context before initialize rebuilds the
    // terminator and the utility wrapper.
    transactionCount = 0;

    initialize();

    return mThreadImpl;
  }

  /**
   * Chooses how a unit of input ends. Method 0 reads the whole file; methods 1 and 2 end records
   * at the record terminator when one is configured, otherwise at the fixed record length, and
   * with neither the terminator is null. The utility wrapper is rebuilt each time because it is
   * built around mThreadImpl, which initializeContext may just have replaced.
   */
  private void initialize()
    throws PRException
  {
    if (mPrsf.getProcessingMethod().equalsIgnoreCase("0"))  { // file at a time
      mParseTerminate = new ParseTerminate(0, null);
    } else if (mPrsf.getProcessingMethod().equalsIgnoreCase("1") ||  // record at a time
               mPrsf.getProcessingMethod().equalsIgnoreCase("2")) {  // by record type
      // A non-empty terminator wins over a record length: with both configured, records end at the
      // terminator (mode 2). The length (mode 1) is used only when the terminator string is empty.
      if (mPrsf.getRecordTerminator().length() > 0) {
        mParseTerminate = new ParseTerminate(2,
                                             mPrsf.getRecordTerminator());
      } else {
        if (mPrsf.getRecordLength() != null) {
          mParseTerminate = new ParseTerminate(1,
                                               mPrsf.getRecordLength());
        } else {
          mParseTerminate = null;
        }
      }
    }

    ufw = new UtilityFunctionWrapper(mThreadImpl);
  }

  /**
   * Swaps in a fresh page of the configured class under the name chosen by initializePrimaryPage,
   * applying the model when one is set. The record loops call it before the next segment whenever
   * the previous segment did not ask to keep its page.
   */
  private void cleanPrimaryPage()
    throws PRException
  {
    mPrimaryPage = mThreadImpl.createPage(mPrsf.getPrimaryPageClass(), mActualPageName);
    if (mPrsf.getPrimaryPageModel().length() != 0)
    {
      ServiceHelper.applyModel(mThreadImpl, mPrimaryPage, mPrsf.getPrimaryPageModel());
    }
  }

  /**
   * Peeks one unit to test for end of input. It reads a character or byte and, when the result is
   * not -1, pushes it back so the next parser still sees it. This needs a pushback capacity of at
   * least one, which setupStream gives. With neither wrapper set it reports false.
   */
  private boolean checkEos()
    throws PRException
  {
    try
    {
      if (mPushbackReader != null)
      {
        int chr = mPushbackReader.read();
        if (chr == -1)
        {
          return true;
        }
        else
        {
          mPushbackReader.unread(chr);
          return false;
        }
      }
      else if (mPushbackInputStream == null)
      {
        return false;
      }
      else
      {
        int chr = mPushbackInputStream.read();
        if (chr != -1)
        {
          mPushbackInputStream.unread(chr);
          return false;
        }
        else
        {
          return true;
        }
      }
    }
    catch (IOException ioe)
    {
      throw new PRException("Unexpected IOException.", ioe);
    }
  }

  /**
   * Gets the primary page from the configured name, class and model, then takes the class name
   * from the page actually returned. When no name is configured, the page's own name is used from
   * then on and the page is marked for removal at the end of process.
   */
  private void initializePrimaryPage()
    throws PRException
  {
    mPrimaryPage = null;
    mActualPageClassName = mPrsf.getPrimaryPageClass();
    mActualPageName = mPrsf.getPrimaryPageName();
    mCleanupPrimaryPage = false;

    mPrimaryPage = ServiceAPI.getPrimaryPage(mThreadImpl, mActualPageName,
                                             mActualPageClassName, mPrsf.getPrimaryPageModel());
    mActualPageClassName = mPrimaryPage.getClassName();
    if (mActualPageName.length() == 0)
    {
      mActualPageName = mPrimaryPage.getName();
      mCleanupPrimaryPage = true;
    }
  }

  /**
   * Maps the whole input as a single request using the only parse segment.
   */
  private void parseFileAtTime()
    throws PRException
  {
    ServiceEvent.logInboundDataMappingBegin(mTracerSession, mPrsf.getPage(),
      mPrimaryPage, mParameterPage);

    // Validate.
    int rowCount = mPrsf.getParseSegmentCount();
    // File-at-a-time mapping uses a single segment; zero segments, or two or more, are rejected
    // before anything is read.
    if (rowCount != 1)
    {
      throw new PRException("Expecting exactly one request instruction, found [" + rowCount + "]");
    }

    PropertiesParseSegment prps = mPrsf.getParseSegment(0);
    // Starts a new interaction number in the log context and counts one file record, as the record
    // loops do for each record.
    PALImpl palFileRec = (PALImpl) mThreadImpl.getPAL();
    LogContext.put("InteractionNumber", Integer.toString(palFileRec.newInteraction()));
    ((PALCount) palFileRec.getStatVal(PALStatistic.oServiceNumFileRecords)).increment();
    PALImpl pal;
    // Map.
    pal = (PALImpl) mThreadImpl.getPAL();
    mServiceSegmentMap = (PALDuration) pal.getStatVal(PALStatistic.oServiceInMapReqTime);
    mServiceSegmentMap.startTiming();
    final String mapTo = prps.getMapTo();
    final String mapToKey = prps.getMapToKey();
    if (mapTo.equals("XML-ParseRule") || mapTo.equals("XML ParseRule"))
    {
      // A key without a space names a namespace; "namespace elementName" names a Rule-Parse-XML.
      String line = mapToKey.trim();
      int pos = line.indexOf(' ');
      if (pos == -1) {
        try
        {
          // Without a space, the untrimmed key is handed to the DOM-based parser as the namespace.
          XMLParserBase.parse(mThreadImpl, mPushbackReader, mapToKey, mPrimaryPage);
        }
        catch (Exception e)
        {
          // Check if it is a sax parse rule configured incorrectly
          if (e.getCause() instanceof ClassCastException)
          {
              // A ClassCastException as the cause is taken to mean the key names a SAX rule, so
              // the error adds a hint to use the two-part key. Any other failure is wrapped as it
              // is.
              oLog.error("Ambiguous configuration found.");
              oLog.error("If  "+mapToKey+" is a namespace for SAX parse, configure the mapping key to be \"namespace elementName\"");
              throw new PRException("Ambiguous configuration found, If  "+mapToKey+" is a namespace for a SAX parse, configure the mapping key to be \"namespace elementName\"", e); 
          }
          throw new PRException(e);
        }
      } else {
        // The split uses the trimmed key, so outer blanks do not count; e.g. "Orders Order" gives
        // namespace "Orders" and element name "Order".
        String aNamespace = line.substring(0, pos);
        String aElementName = line.substring(pos+1, line.length());
        // Builds a key page for the Rule-Parse-XML instance of the primary page's class with this
        // namespace and element name, then opens it from the database; a null result means no such
        // rule exists.
        ClipboardPage pgXML = ClipboardPageFactory.acquire();
        pgXML.putString("pxObjClass", "Rule-Parse-XML");
        pgXML.putString("pyClassName", mPrimaryPage.getClassName());
        pgXML.putString("pyNamespace", aNamespace);
        pgXML.putString("pyElementName", aElementName);
        Database db = mThreadImpl.getDatabase();
        pgXML = db.open(pgXML, false);
        if (pgXML == null) {
          throw new PRException("Parse XML rule \"" + mapToKey + "\" was not found");
        }
        if (oLog.isDebugEnabled())
        {
          oLog.debug("parser type: "+pgXML.getProperty("pyParserType").getStringValue());
          oLog.debug("pzinskey: "+pgXML.getString("pzInsKey"));
        }
        // Any parser type other than SAX, including a missing one, falls back to DOM. Only the
        // namespace, not the element name, is passed to the parser.
        String parserType = pgXML.getStringIfPresent("pyParserType");
        if (parserType == null || !parserType.equalsIgnoreCase("SAX")) {
          parserType = "DOM";
        }
        if (parserType.equalsIgnoreCase("SAX")) {
          SAXParserBase.parse(mThreadImpl, mPushbackReader, aNamespace, mPrimaryPage);
        } else {
          XMLParserBase.parse(mThreadImpl, mPushbackReader, aNamespace, mPrimaryPage);
        }
      }
    }
    else if (mapTo.equals("Delimited-ParseRule") || mapTo.equals("Delimited ParseRule"))
    {
      // The key splits at its first dot: "Acct.Detail" gives namespace "Acct" and record type
      // "Detail", while "A.B.C" gives "A" and "B.C". The rule is looked up for the configured
      // primary page class.
      String className = mPrsf.getPrimaryPageClass();
      int pos = mapToKey.indexOf(".");
      if (pos == -1)
      {
        throw new PRException("Invalid Rule-Parse-Delimited Map To Key [" + mapToKey + "], expected Namespace.RecordType.");
      }
      String namespace = mapToKey.substring(0, pos);
      String recordType = mapToKey.substring(pos + 1);
      PropertiesParseDelimited ppd = PropertiesParseDelimited.getInstance(mThreadImpl, className, namespace, recordType);
      // The parser is given the text reader, terminator, pages, thread and utility wrapper through
      // setters; all of them must be set before parse is called.
      DelimitedParserBase dpb = new DelimitedParserBase(ppd);
      dpb.setInputReader(mPushbackReader);
      dpb.setParameterPage(mParameterPage);
      dpb.setCurrentPage(mPrimaryPage);
      dpb.setParseTerminate(mParseTerminate);
      dpb.setThread(mThreadImpl);
      dpb.setUtilityWrapper(ufw);
      dpb.parse();
    }
    else if (mapTo.equals("Structured-ParseRule") || mapTo.equals("Structured ParseRule"))
    {
      // Structured parse rules read the input themselves through the parse state on the primary page.
      ParseStateImpl parseState = null;
      // Outside text-only mode, structured rules read raw bytes decoded with the configured
      // encoding; in text-only mode they read characters from the reader.
      if (!mPrsf.isModeTextOnly()) {
        parseState = new ParseStateImpl(mPushbackInputStream);
        parseState.setCharacterEncoding(mPrsf.getCharacterEncoding());
      } else {
        parseState = new ParseStateImpl(mPushbackReader);
      }

      mPrimaryPage.putObject("pyParseState", parseState);
      ServiceHelper.runParseStructuredActivity(mThreadImpl, mPrimaryPage, mParameterPage, prps.getMapToKey());
    }
    else if ("Skip".equalsIgnoreCase(mapTo))
    {
      // No action.
    }
    else
    {
      // Any other target reads one unit with RawParserBase; in method 0 the terminator is mode 0,
      // so the unit is the rest of the file. "Clipboard" assigns it to the property named by the
      // key, and any other value is taken as a utility function name.
      RawParserBase rpb = new RawParserBase();
      rpb.parse(mPushbackReader, mParseTerminate);
      StringBuffer fileGuts = rpb.getBufferRead();
      if (mapTo.equals("Clipboard"))
      {
        ServiceHelper.propertyAssignResolve(mThreadImpl, mParameterPage, mPrimaryPage,
          mapToKey, fileGuts.toString());
      }
      else if (mapTo.equals("Skip"))
      {
        if (oLog.isDebugEnabled()) oLog.debug("MapTo 'Skip' " + rpb.getCharsRead() + " characters.");
      }
      else
      {
        ufw.invokeUtilityFunctionInbound(mapTo, mPrimaryPage, mapToKey,
          fileGuts.toString());
      }
    }
    if (mServiceSegmentMap != null) mServiceSegmentMap.stopTiming();

    // Authenticate.
    if (prps.getAuthenticate())
    {
      ServiceHelper.performAuthentication((PRRequestorImpl) mThreadImpl.getRequestor(),
        mParameterPage, true);
    }

    ServiceEvent.logInboundDataMappingEnd(mTracerSession, mPrsf.getPage(),
      mPrimaryPage, mParameterPage, "Success");

    // Invoke activity.
    mServiceSegmentActivity = (PALDuration) pal.getStatVal(PALStatistic.oServiceActivityTime);
    mServiceSegmentActivity.startTiming();
    // The segment's activity runs on the mapped primary page. The success criteria then judge the
    // result and roll back and throw on failure.
    ServiceHelper.runActivity(mThreadImpl, mPrimaryPage, mParameterPage,
      prps.getServiceActivity());
    if (mServiceSegmentActivity != null) mServiceSegmentActivity.stopTiming();

    // Check success criteria.
    checkSuccessCriteria(mPrimaryPage);

    // Bookkeeping.

    if (mSaveIntermediateState)
    {
      // The whole file counts as processed, so a later run resumes at its end. With a commit
      // frequency set, the save is deferred to the commit just below; with -1 it is saved at once.
      mLsf.setBytesProcessed(mLsf.getFileLength());
      if (mPrsf.getCommitFrequency().intValue() != -1)
      {
        mLsf.saveDeferred(mThreadImpl);
      }
      else
      {
        mLsf.save(mThreadImpl);
      }
    }

    // In this mode one file is one transaction.
    ++transactionCount;
    mLsf.setTransactionCount(transactionCount);

    // Any commit frequency other than -1 commits once here, because the file is the only unit.
    if (mPrsf.getCommitFrequency().intValue() != -1)
    {
      if (oLog.isDebugEnabled()) oLog.debug("!! Committing !!");
      mThreadImpl.getDatabase().commit();
    }

  }

  /**
   * Maps the input one record at a time, cycling through the parse segments in order.
   */
  private void parseRecordAtTime()
    throws PRException
  {
    int segmentCount = mPrsf.getParseSegmentCount();
    // A single segment that may run only once cannot be processed record by record.
    if (segmentCount == 1)
    {
      PropertiesParseSegment prps = mPrsf.getParseSegment(0);
      if (prps.getUseOnce())
      {
        throw new PRException("Invalid configuration, the only parse segment configured is flag to run exactly once.");
      }
    }

    // eos ends the outer loop. resetPrimaryPage carries the previous segment's keep flag forward.
    // totalCharCount adds to the mark already in the log (charsReadOrig). emptyReadOffset and
    // emptyReadSegment remember the first structured segment that read nothing, with -1 meaning
    // none is pending.
    boolean eos = false;
    boolean resetPrimaryPage = false;
    long charsRead = 0;
    long charsReadOrig = mLsf.getBytesProcessed();
    long totalCharCount = 0;
    long emptyReadOffset = -1;
    int emptyReadSegment = -1;
    ParseStateImpl parseState = null;
    if (!mPrsf.isModeTextOnly()) {
      parseState = new ParseStateImpl(mPushbackInputStream);
      parseState.setCharacterEncoding(mPrsf.getCharacterEncoding());
    } else {
      parseState = new ParseStateImpl(mPushbackReader);
    }
    long origOffset;
    int recordCount = 0;

    // A value of -1 turns off periodic commits. Any other value N commits after every N records
    // and once more after the loop; e.g. N=3 over 7 records commits after records 3 and 6 and
    // again at the end.
    int commitFrequency = mPrsf.getCommitFrequency().intValue();

    // Each pass of the outer loop walks the segments in order, one record per segment, and passes
    // repeat until checkEos finds the input used up. eos is tested before each segment, so a pass
    // can stop part way.
    while (!eos)
    {
      boolean ranSegment = false;
      // Walk the service method steps in order, each time through one record.
      for (int indx = 0; indx < segmentCount; ++indx)
      {
        if (eos)
          break;
        if (resetPrimaryPage)
        {
          cleanPrimaryPage();
        }
        PALImpl palFileRec = (PALImpl) mThreadImpl.getPAL();
        LogContext.put("InteractionNumber", Integer.toString(palFileRec.newInteraction()));
        ((PALCount) palFileRec.getStatVal(PALStatistic.oServiceNumFileRecords)).increment();

        ServiceEvent.logInboundDataMappingBegin(mTracerSession, mPrsf.getPage(),
          mPrimaryPage, mParameterPage);

        PropertiesParseSegment prps = mPrsf.getParseSegment(indx);
        if (prps.getUseOnce())
        {
          // Skip a use-once segment that has already run.
          if (prps.getHasRun())
            continue;
          // Otherwise, mark the segment as run.
          prps.setHasRun(true);
        }
        // Marks that this pass mapped a record. A pass in which every segment was a use-once
        // segment that had already run ends in the exception after the loop, provided input
        // remains.
        ranSegment = true;
        PALImpl pal;
        // Map.
        pal = (PALImpl) mThreadImpl.getPAL();
        mServiceSegmentMap = (PALDuration) pal.getStatVal(PALStatistic.oServiceInMapReqTime);
        mServiceSegmentMap.startTiming();
        final String mapTo = prps.getMapTo();
        final String mapToKey = prps.getMapToKey();
        if (mapTo.equals("XML-ParseRule") || mapTo.equals("XML ParseRule"))
        {
          throw new PRException("XML parse rule not valid for record at a time parsing.");
        }
        else if (mapTo.equals("Delimited-ParseRule") || mapTo.equals("Delimited ParseRule"))
        {
          String className = mPrsf.getPrimaryPageClass();
          int pos = mapToKey.indexOf(".");
          if (pos == -1)
          {
            throw new PRException("Invalid Rule-Parse-Delimited Map To Key [" + mapToKey + "], expected Namespace.RecordType.");
          }
          String namespace = mapToKey.substring(0, pos);
          String type = mapToKey.substring(pos + 1);
          PropertiesParseDelimited ppd = PropertiesParseDelimited.getInstance(mThreadImpl, className, namespace, type);
          DelimitedParserBase dpb = new DelimitedParserBase(ppd);
          dpb.setInputReader(mPushbackReader);
          dpb.setParameterPage(mParameterPage);
          dpb.setCurrentPage(mPrimaryPage);
          dpb.setParseTerminate(mParseTerminate);
    dpb.setThread(mThreadImpl);
    dpb.setUtilityWrapper(ufw);
    
          dpb.parse();
          // The parser's character count decides below whether this record counts as read.
          charsRead = dpb.getCharsRead();
        }
        else if (mapTo.equals("Structured-ParseRule") || mapTo.equals("Structured ParseRule"))
        {
          // Progress is the change in the parse state's stream offset across the activity, because
          // the structured rule reads the stream itself.
          origOffset = parseState.getStreamOffset();
          mPrimaryPage.putObject("pyParseState", parseState);
          ServiceHelper.runParseStructuredActivity(mThreadImpl, mPrimaryPage, mParameterPage, prps.getMapToKey());
          charsRead = parseState.getStreamOffset() - origOffset;
          // The first empty read records its segment and offset. If that same segment reads
          // nothing again before a structured read makes progress, the loop is stopped. E.g. with
          // segments A and B, A empty, B empty, then A empty again throws; if B reads 20
          // characters in between, the record is cleared.
          if (charsRead == 0)
          {
            if (oLog.isWarnEnabled())
            {
              oLog.warn("Nothing read from stuctured parse rule [" + prps.getMapToKey() + "].");
            }
            if (emptyReadOffset == -1)
            {
              emptyReadOffset = origOffset;
              emptyReadSegment = indx;
            }
            else if (emptyReadSegment == indx)
            {
              throw new PRRuntimeException("Infinite loop detected in service File; nothing read from structured parse rule [" + prps.getMapToKey() + "].");
            }
          }
          else if (emptyReadOffset != -1)
          {
            emptyReadSegment = -1;
            emptyReadOffset = -1;
          }

        }
        else
        {
          // A raw read returns the unit up to the terminator. An empty read maps nothing but still
          // goes on to the end-of-input check and the counters.
          RawParserBase rpb = new RawParserBase();
          rpb.parse(mPushbackReader, mParseTerminate);
          charsRead = rpb.getCharsRead();
          if (charsRead > 0)
          {
            String record = rpb.getBufferRead().toString();
            if (mapTo.equals("Clipboard"))
            {
              ServiceHelper.propertyAssignResolve(mThreadImpl, mParameterPage,
                                                  mPrimaryPage, mapToKey, record);
            }
            else if (mapTo.equals("Skip"))
            {
              if (oLog.isDebugEnabled()) oLog.debug("MapTo 'Skip' " + charsRead + " characters.");
            }
            else
            {
              ufw.invokeUtilityFunctionInbound(mapTo, mPrimaryPage, mapToKey, record);
            }
          }
        }

        ServiceEvent.logInboundDataMappingEnd(mTracerSession, mPrsf.getPage(),
          mPrimaryPage, mParameterPage, "Success");

        // Only a record with content goes on to authentication, the activity, the criteria and the
        // progress mark; the map timer is stopped inside this block too.
        if (charsRead > 0)
        {

          // Authenticate.
          if (prps.getAuthenticate())
          {
            ServiceHelper.performAuthentication((PRRequestorImpl) mThreadImpl.getRequestor(),
              mParameterPage, true);
            ufw.testUserSwap();
          }

          if (mServiceSegmentMap != null) mServiceSegmentMap.stopTiming();

          // Invoke activity.
          mServiceSegmentActivity = (PALDuration) pal.getStatVal(PALStatistic.oServiceActivityTime);
          mServiceSegmentActivity.startTiming();
          ServiceHelper.runActivity(mThreadImpl, mPrimaryPage, mParameterPage,
            prps.getServiceActivity());
          if (mServiceSegmentActivity != null) mServiceSegmentActivity.stopTiming();

          // Check success criteria.
          checkSuccessCriteria(mPrimaryPage);

          // Store off intermediate state.
          totalCharCount += charsRead;
          if (mSaveIntermediateState)
          {
            // The mark is the starting offset plus every character read in this call; e.g. 500
            // carried in, then records of 80 and 120 characters, give 580 and then 700. With a
            // commit frequency, the save is deferred so it goes out with the next commit.
            mLsf.setBytesProcessed(charsReadOrig + totalCharCount);
            if (commitFrequency == -1)
            {
              mLsf.save(mThreadImpl);
            }
            else
            {
              mLsf.saveDeferred(mThreadImpl);
            }
          }
        }

        // Compute eos, to allow operation only within set loop boundaries.
        eos = checkEos();
        // The keep flag of the segment just run decides whether the next segment starts from a
        // fresh page.
        resetPrimaryPage = !prps.getKeepPrimary();

        // Counts every segment iteration that was not skipped, including those that read nothing;
        // both the commit cadence and the transaction count use these counts.
        ++recordCount;
        ++transactionCount;
        mLsf.setTransactionCount(transactionCount);
        boolean didCommit = false;
        if (commitFrequency != -1)
        {
          if (recordCount % commitFrequency == 0)
          {
            if (oLog.isDebugEnabled()) oLog.debug("!! Committing !!");
            mThreadImpl.getDatabase().commit();
            didCommit = true;
          }
        }

        // Note the end of a record when one was read or the database was committed.
        if (charsRead > 0 || didCommit)
        {
          // A record that read nothing is reported only when a commit happened on it.
          InvocationTracker.getInstance().
            noteEndOfRecordInServiceFile(mRequestorImpl, mPrsf.getPage(),
                                         mPrsf.getCusPackage(), mPrsf.getCusClass(),
                                         mPrsf.getCusMethod());
        }
      }
      // A pass that ran no segment while input remains could never finish, so the run is stopped
      // here.
      if (!ranSegment && !eos)
      {
        throw new PRException("All parse segments are flagged to run exactly once and have run, but input remains.");
      }
    }
    // This final commit covers any records since the last periodic one.
    if (commitFrequency != -1)
    {
      if (oLog.isDebugEnabled()) oLog.debug("!! Committing !!");
      mThreadImpl.getDatabase().commit();
    }
  }

  /**
   * Maps the input one record at a time, choosing the parse segment by the record type found in each record.
   */
  private void parseByRecordType()
    throws PRException
  {
    // Each iteration handles exactly one record, chosen by its type. charsReadOrig and
    // totalCharCount build the progress mark as in parseRecordAtTime.
    long charsRead = 0;
    long charsReadOrig = mLsf.getBytesProcessed();
    long totalCharCount = 0;
    ParseStateImpl parseState = null;
    if (!mPrsf.isModeTextOnly()) {
      parseState = new ParseStateImpl(mPushbackInputStream);
      parseState.setCharacterEncoding(mPrsf.getCharacterEncoding());
    } else {
      parseState = new ParseStateImpl(mPushbackReader);
    }
    boolean eos = false;
    boolean resetPrimaryPage = false;
    String recordType;
    long origOffset;
    int recordCount = 0;

    int commitFrequency = mPrsf.getCommitFrequency().intValue();

    // Read the type of the first record before entering the loop.
    recordType = gleanRecordType();
    // The type is peeked without consuming input, so the chosen segment reads the record from its
    // first character. Input shorter than offset plus length, empty input included, makes the
    // first peek throw before any record is mapped.
    while (!eos)
    {
      if (resetPrimaryPage)
      {
        cleanPrimaryPage();
      }

      ServiceEvent.logInboundDataMappingBegin(mTracerSession, mPrsf.getPage(),
        mPrimaryPage, mParameterPage);

      PALImpl palFileRec = (PALImpl) mThreadImpl.getPAL();
      LogContext.put("InteractionNumber", Integer.toString(palFileRec.newInteraction()));
      ((PALCount) palFileRec.getStatVal(PALStatistic.oServiceNumFileRecords)).increment();


      // Try to use the record type read to map to something out of the list of parse segments.
      PropertiesParseSegment prps = mPrsf.getParseSegment(recordType);
      // Every record type must match a segment; an unmatched type stops the run.
      if (prps == null)
      {
        throw new PRException("Unable to find match for record type [" + recordType + "].");
      }


      // In this mode a use-once segment that appears a second time is an error rather than being
      // skipped.
      if (prps.getUseOnce())
      {
        if (prps.getHasRun())
        {
          throw new PRException(recordType + " parse segment marked as appearing once in the data stream, second instance found.");
        }
        prps.setHasRun(true);
      }

      PALImpl pal;
      // Map.
      pal = (PALImpl) mThreadImpl.getPAL();
      mServiceSegmentMap = (PALDuration) pal.getStatVal(PALStatistic.oServiceInMapReqTime);
      mServiceSegmentMap.startTiming();
      final String mapTo = prps.getMapTo();
      final String mapToKey = prps.getMapToKey();
      if (mapTo.equals("XML-ParseRule") || mapTo.equals("XML ParseRule"))
      {
        throw new PRException("XML parse rule not valid for record type parsing.");
      }
      else if (mapTo.equals("Delimited-ParseRule") || mapTo.equals("Delimited ParseRule"))
      {
        String className = mPrsf.getPrimaryPageClass();
        int pos = mapToKey.indexOf(".");
        if (pos == -1)
        {
          throw new PRException("Invalid Rule-Parse-Delimited Map To Key [" + mapToKey +
                                "], expected Namespace.RecordType.");
        }
        String namespace = mapToKey.substring(0, pos);
        String type = mapToKey.substring(pos + 1);
        PropertiesParseDelimited ppd = PropertiesParseDelimited.getInstance(mThreadImpl, className, namespace, type);
        DelimitedParserBase dpb = new DelimitedParserBase(ppd);
        dpb.setInputReader(mPushbackReader);
        dpb.setParameterPage(mParameterPage);
        dpb.setCurrentPage(mPrimaryPage);
        dpb.setParseTerminate(mParseTerminate);
    dpb.setThread(mThreadImpl);
    dpb.setUtilityWrapper(ufw);
    
        dpb.parse();
        charsRead = dpb.getCharsRead();
      }
      else if (mapTo.equals("Structured-ParseRule") || mapTo.equals("Structured ParseRule"))
      {
        origOffset = parseState.getStreamOffset();
        mPrimaryPage.putObject("pyParseState", parseState);
        ServiceHelper.runParseStructuredActivity(mThreadImpl, mPrimaryPage, mParameterPage, prps.getMapToKey());
        charsRead = parseState.getStreamOffset() - origOffset;
        // Nothing read means the same record type would be found again forever.
        if (charsRead == 0)
        {
          throw new PRRuntimeException("Infinite loop detected in service File; nothing read from structured parse rule [" + prps.getMapToKey() + "].");
        }

      }
      else
      {
        // Read the record into a String buffer.
        RawParserBase rpb = new RawParserBase();
        rpb.parse(mPushbackReader, mParseTerminate);
        charsRead = rpb.getCharsRead();
        if (charsRead > 0)
        {
          String record = rpb.getBufferRead().toString();
          if (mapTo.equals("Clipboard"))
          {
            ServiceHelper.propertyAssignResolve(mThreadImpl, mParameterPage,
                                                mPrimaryPage, mapToKey, record);
          }
          else if (mapTo.equals("Skip"))
          {
            if (oLog.isDebugEnabled()) oLog.debug("MapTo 'Skip' " + charsRead + " characters.");
          }
          else
          {
            ufw.invokeUtilityFunctionInbound(mapTo, mPrimaryPage, mapToKey, record);
          }
        }

      }

      // As in record-at-a-time mode, only a record with content goes on to authentication, the
      // activity, the criteria and the progress mark. Here the end-of-mapping event is also logged
      // only in this case.
      if (charsRead > 0)
      {
        // Authenticate.
        if (prps.getAuthenticate())
        {
          ServiceHelper.performAuthentication((PRRequestorImpl) mThreadImpl.getRequestor(),
            mParameterPage, true);
          ufw.testUserSwap();
        }

        ServiceEvent.logInboundDataMappingEnd(mTracerSession, mPrsf.getPage(),
          mPrimaryPage, mParameterPage, "Success");

        if (mServiceSegmentMap != null) mServiceSegmentMap.stopTiming();

        // Invoke activity.
        mServiceSegmentActivity = (PALDuration) pal.getStatVal(PALStatistic.oServiceActivityTime);
        mServiceSegmentActivity.startTiming();
        ServiceHelper.runActivity(mThreadImpl, mPrimaryPage, mParameterPage,
          prps.getServiceActivity());
        if (mServiceSegmentActivity != null) mServiceSegmentActivity.stopTiming();

        // Check success criteria.
        checkSuccessCriteria(mPrimaryPage);

        // Store off intermediate state.
        totalCharCount += charsRead;
        if (mSaveIntermediateState)
        {
          mLsf.setBytesProcessed(charsReadOrig + totalCharCount);
          if (commitFrequency == -1)
          {
            mLsf.save(mThreadImpl);
          }
          else
          {
            mLsf.saveDeferred(mThreadImpl);
          }
        }
      }

      // Compute eos, to allow operation only within set loop boundaries.
      eos = checkEos();
      resetPrimaryPage = !prps.getKeepPrimary();

      ++recordCount;
      ++transactionCount;
      mLsf.setTransactionCount(transactionCount);
      boolean didCommit = false;
      if (commitFrequency != -1)
      {
        if (recordCount % commitFrequency == 0)
        {
          if (oLog.isDebugEnabled()) oLog.debug("!! Committing !!");
          mThreadImpl.getDatabase().commit();
          didCommit = true;
        }
      }
      // Note the end of a record when one was read or the database was committed.
      if (charsRead > 0 || didCommit)
      {
        InvocationTracker.getInstance().
          noteEndOfRecordInServiceFile(mRequestorImpl, mPrsf.getPage(),
                                       mPrsf.getCusPackage(), mPrsf.getCusClass(),
                                       mPrsf.getCusMethod());
      }

      // The next type is peeked only while input remains, so the last record never triggers a peek
      // past the end.
      if (!eos)
      {
        recordType = gleanRecordType();
      }
    }
    if (commitFrequency != -1)
    {
      if (oLog.isDebugEnabled()) oLog.debug("!! Committing !!");
      mThreadImpl.getDatabase().commit();
    }
  }

  /**
   * Returns the record type found at the configured offset and length in the next record, read
   * through the reader in text-only mode and the byte stream otherwise. A missing offset or length
   * stops the run.
   */
  private String gleanRecordType()
    throws PRException
  {
    Integer offset = mPrsf.getRecordTypeOffset();
    Integer length = mPrsf.getRecordTypeLength();

    if (offset == null || length == null)
    {
      throw new PRException("Must supply an offset and length to locate record type.");
    }

    try
    {
      if (mPrsf.isModeTextOnly())
      {
        return gleanRecordTypeReader(offset.intValue(), length.intValue());
      }
      return gleanRecordTypeStream(offset.intValue(), length.intValue());
    }
    catch (IOException ioe)
    {
      throw new PRException("Unexpected IOException.", ioe);
    }
  }

  /**
   * Reads offset plus length characters, pushes them all back and returns the last length of them.
   * E.g. offset 4 and length 2 over "HDR-01..." returns "01" and leaves the reader at "H". If the
   * read returns fewer characters than requested, it throws. The pushback buffer sized in
   * setupStream holds exactly this many characters.
   */
  private String gleanRecordTypeReader(int aOffset, int aLength)
    throws IOException, PRException
  {
    char buf[] = new char[aOffset + aLength];
    int charsRead = mPushbackReader.read(buf);
    if (charsRead < aOffset + aLength)
    {
      throw new PRException("Unable to read enough data to determine record type.");
    }
    mPushbackReader.unread(buf);
    String recordType = new String(buf, aOffset, aLength);
    return recordType;
  }

  /**
   * The same peek over bytes: offset and length count bytes, and only the selected bytes are
   * decoded.
   */
  private String gleanRecordTypeStream(int aOffset, int aLength)
    throws IOException, PRException
  {
    byte buf[] = new byte[aOffset + aLength];
    int charsRead = mPushbackInputStream.read(buf);
    if (charsRead < aOffset + aLength)
    {
      throw new PRException("Unable to read enough data to determine record type.");
    }
    mPushbackInputStream.unread(buf);
    // The bytes are decoded with the rule's character encoding. The "default" setting means the
    // platform charset, as in text mode.
    String characterEncoding = mPrsf.getCharacterEncoding();
    String recordType = (characterEncoding == null || characterEncoding.equalsIgnoreCase("default"))
      ? new String(buf, aOffset, aLength)
      : new String(buf, aOffset, aLength, characterEncoding);
    return recordType;
  }

  /**
   * Evaluates the configured success criteria; on failure rolls back and throws.
   * @param aPrimaryPage The page against which to evaluate the success criteria.
   */
  private void checkSuccessCriteria(ClipboardPage aPrimaryPage)
    throws PRException
  {
    // An empty criteria string means every unit succeeds.
    if (mPrsf.getSuccessCriteria().length() > 0)
    {
      if (!ServiceHelper.evaluateWhen(mThreadImpl, null, aPrimaryPage, mPrsf.getSuccessCriteria()))
      {
        if (oLog.isDebugEnabled()) oLog.debug(mPrsf.getSuccessCriteria() + " evaluates to FAILURE.");

        // Roll back explicitly before reporting the failure.
        try
        {
          // The rollback discards the unit's uncommitted work before the failure is reported; an
          // error from the rollback itself is reported instead.
          mThreadImpl.getDatabase().rollback();
        }
        catch (Throwable t)
        {
          throw new PRException("Exception encountered during rollback after deciding processing had failed.", t);
        }
        throw new PRException("Processing halted; failed success criteria " +
                              mPrsf.getPrimaryPageClass() + "." + mPrsf.getSuccessCriteria());
      }
      else
      {
        if (oLog.isDebugEnabled()) oLog.debug(mPrsf.getSuccessCriteria() + " evaluates to SUCCESS.");
      }
    }
    else
    {
      if (oLog.isDebugEnabled()) oLog.debug("No criteria configured; default success.");
    }
  }

  /**
   * Sets up pushback stream or stream reader of appropriate size.
   */
  private void setupStream(InputStream aInputStream)
    throws PRException
  {
    try
    {

      // One pushback slot is enough for checkEos. Method 2 needs offset plus length so
      // gleanRecordType can push back its whole peek; e.g. offset 4 and length 2 give 6.
      int pushbackBufferLen = 1;

      if ("2".equals(mPrsf.getProcessingMethod()))
      {
	      pushbackBufferLen = mPrsf.getRecordTypeOffset().intValue() +
								              mPrsf.getRecordTypeLength().intValue();
      }
      if (mPrsf.isModeTextOnly())
      {
        String characterEncoding = mPrsf.getCharacterEncoding();
        InputStreamReader inputStreamReader = null;

        // "default", in any case, selects the platform charset. Any other name must be supported,
        // or the UnsupportedEncodingException caught below reports it.
        if (characterEncoding.equalsIgnoreCase("default")) {
          inputStreamReader = new InputStreamReader(aInputStream);
        } else {
          inputStreamReader = new InputStreamReader(aInputStream, characterEncoding);
        }
      
        // BUFFER_SIZE sets the read buffer under the pushback wrapper; the pushback capacity is
        // separate and set by pushbackBufferLen.
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader, BUFFER_SIZE);
        mPushbackReader = new PushbackReader(bufferedReader, pushbackBufferLen);
      }
      else
      {
        aInputStream = new BufferedInputStream(aInputStream, BUFFER_SIZE);
        mPushbackInputStream = new PushbackInputStream(aInputStream, pushbackBufferLen);
      }
    }
    catch (UnsupportedEncodingException uee)
    {
      throw new PRException("Check character encoding defined in rule.", uee);
    }
  }
  
  /**
   * Skips ahead in the stream.
   */
  private void skipAhead(LogServiceFile aLogServiceFile, PushbackReader aInputReader, InputStream aInputStream)
    throws PRException
  {
    try
    {
      // Resumes after the mark saved by an earlier run, skipping characters through the reader in
      // text-only mode and bytes on the stream passed in otherwise. Nothing has been read through
      // the wrappers yet, so skipping the inner stream moves the point where they start. A shorter
      // skip than asked is only logged at debug level.
      long toSkip = aLogServiceFile.getBytesProcessed();
      long skipped = 0;
      if (mPrsf.isModeTextOnly())
      {
        skipped = aInputReader.skip(toSkip);
      }
      else
      {
        skipped = aInputStream.skip(toSkip);
      }
      if (oLog.isDebugEnabled())
      {
        if (toSkip != skipped)
        {
          oLog.debug("Asked to skip " + toSkip + " and actually skipped " + skipped + ".  Mixing bytes and chars?");
        }
      }
    }
    catch (IOException ioe)
    {
      throw new PRException("Unexpected IO exception.", ioe);
    }
  }

  public void addSimulationDataVolue(int vol)
  {
    // Adds vol to the data-volume count in the thread's performance statistics.
    PALImpl dataVol = (PALImpl) mThreadImpl.getPAL();
    ((PALCount) dataVol.getStatVal(PALStatistic.oServiceDataVolume)).add(vol);
  }

  /**
   * Processes the file, running the function calls in the list.
   * 
   */
  public void process(LogServiceFile aLsf, InputStream aInputStream)
    throws PRException
  {
	  if (mRequestorImpl != null) {
      LogContext.put("RequestorId", mRequestorImpl.getId());
	  }
    LogContext.push(mPrsf.getLoggingKey());
    boolean success = false;

    PALImpl palFile = (PALImpl) mThreadImpl.getPAL();

    ((PALCount) palFile.getStatVal(PALStatistic.oServiceCount)).increment();

    // The start is noted before the try, and both exit paths note an end. Only method 0 notes the
    // service end there, since the record modes note one end per record as they go.
    InvocationTracker.getInstance().noteStartServiceFile(mRequestorImpl);
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Start processing:" + aLsf.getUniqueId());
    }

    try
    {
      mTracerSession = TracerSessionRack.getSessionWithWatch(mRequestorImpl, mPrsf.getInsKey());

      ServiceEvent.logServiceBegin(mTracerSession, mPrsf.getPage());


      // mLsf must be set before parsing because every parse method reads and writes progress
      // through it. The stream is set up and advanced to the resume point before the primary page
      // is prepared.
      mLsf = aLsf;
      setupStream(aInputStream);
      skipAhead(aLsf, mPushbackReader, aInputStream);
      mProcessingStepResults[STEP_INITIALIZE_PRIMARY_PAGE] = "Failure";
      initializePrimaryPage();
      mProcessingStepResults[STEP_INITIALIZE_PRIMARY_PAGE] = "Success";

      // A new parameter page for each call. The initial activity's defaults are loaded into it,
      // and the same page is shared by mapping, the segment activities and the final activity.
      mParameterPage = new ParameterPage();

      if (mPrsf.getActivityInitial().length() != 0)
      {
        mProcessingStepResults[STEP_INVOKE_INITIAL_ACTIVITY] = "Failure";
        ServiceAPI.setDefaultActivityParameters(mPrsf.getActivityInitialParams(), mParameterPage);
        // Run the initial operation activity.
        PALImpl pal = (PALImpl) mThreadImpl.getPAL();
        mServiceInitialActivity = (PALDuration) pal.getStatVal(PALStatistic.oServiceActivityTime);
        mServiceInitialActivity.startTiming();

        ServiceHelper.runActivity(mThreadImpl, mPrimaryPage, mParameterPage,
          mPrsf.getActivityInitial());
        mProcessingStepResults[STEP_INVOKE_INITIAL_ACTIVITY] = "Success";
        if (mServiceInitialActivity != null) mServiceInitialActivity.stopTiming();
      }

      mProcessingStepResults[STEP_MAP_INBOUND_DATA] = "Failure";

      // An unrecognised method throws only after the initial activity has run, leaving the mapping
      // step at "Failure".
      if (mPrsf.getProcessingMethod().equals("0"))    // File at a time.
      {
        parseFileAtTime();
      }
      else if (mPrsf.getProcessingMethod().equals("1"))    // Record at a time.
      {
        parseRecordAtTime();
      }
      else if (mPrsf.getProcessingMethod().equals("2"))    // By record type.
      {
        parseByRecordType();
      }
      else
      {
        throw new PRException("Processing method not recognized [" +
                              mPrsf.getProcessingMethod() + "], expecting one of 0,1,2");
      }

      mProcessingStepResults[STEP_MAP_INBOUND_DATA] = "Success";

      // Run the final operation activity.
      if (mPrsf.getActivityFinal().length() != 0)
      {
        mProcessingStepResults[STEP_INVOKE_FINAL_ACTIVITY] = "Failure";
        ServiceAPI.setDefaultActivityParameters(mPrsf.getActivityFinalParams(), mParameterPage);
        PALImpl pal = (PALImpl) mThreadImpl.getPAL();
        mServiceFinalActivity = (PALDuration) pal.getStatVal(PALStatistic.oServiceActivityTime);
        mServiceFinalActivity.startTiming();

        ServiceHelper.runActivity(mThreadImpl, mPrimaryPage, mParameterPage,
          mPrsf.getActivityFinal());
        mServiceFinalActivity.stopTiming();
        mProcessingStepResults[STEP_INVOKE_FINAL_ACTIVITY] = "Success";
      }
    }
    catch (Throwable t)
    {
      // The failure path repeats the success path's wind-down with success false, then rethrows
      // the original throwable. On both exits the tracer session, usage snapshot, page removal and
      // log context are wound down.
      ServiceEvent.logServiceEnd(mTracerSession, mPrsf.getPage(), success);
      TracerRuleWatchRack.endRuleWatch(mTracerSession, mPrsf.getInsKey());
      if (mRequestorImpl.isUsageSnapshotRequired())
      {
        mRequestorImpl.takeUsageSnapshot("INTERVAL");
      }

      if (mPrsf.getProcessingMethod().equals("0"))
      {
        InvocationTracker.getInstance().
          noteEndServiceFile(mRequestorImpl, mPrsf.getPage(),
                             mPrsf.getCusPackage(), mPrsf.getCusClass(), mPrsf.getCusMethod());
      }
      if (mCleanupPrimaryPage)
      {
        mThreadImpl.removePage(mActualPageName);
      }
      if (oLog.isDebugEnabled())
      {
        oLog.debug("Stop processing:" + aLsf.getUniqueId());
      }
      LogContext.pop();
      LogContext.remove("InteractionNumber");
		  LogContext.remove("RequestorId");
      throw t;

    }
    // Reached only when every step has finished; the steps below mirror the catch block.
    success = true;

    ServiceEvent.logServiceEnd(mTracerSession, mPrsf.getPage(), success);
    TracerRuleWatchRack.endRuleWatch(mTracerSession, mPrsf.getInsKey());
    if (mRequestorImpl.isUsageSnapshotRequired())
    {
      mRequestorImpl.takeUsageSnapshot("INTERVAL");
    }
    if (mPrsf.getProcessingMethod().equals("0"))
    {
      InvocationTracker.getInstance().
        noteEndServiceFile(mRequestorImpl, mPrsf.getPage(),
                           mPrsf.getCusPackage(), mPrsf.getCusClass(), mPrsf.getCusMethod());
    }
    if (mCleanupPrimaryPage)
    {
      mThreadImpl.removePage(mActualPageName);
    }
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Stop processing:" + aLsf.getUniqueId());
    }

    LogContext.pop();
    LogContext.remove("InteractionNumber");
    LogContext.remove("RequestorId");

  }
}
