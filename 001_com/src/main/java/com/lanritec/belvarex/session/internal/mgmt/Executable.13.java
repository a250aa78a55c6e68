package com.lanritec.belvarex.session.internal.mgmt;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.exec.external.basic.RuleSetSpecificationCache;
import com.lanritec.belvarex.monitor.eventlogger.MapSerializer;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.generator.Thunk;
import com.lanritec.belvarex.priv.processengine.ProcessEngineUtils;
import com.lanritec.belvarex.priv.runtime.IChannelInterface;
import com.lanritec.belvarex.priv.runtime.IHtmlParserUtility;
import com.lanritec.belvarex.priv.util.IPerfTimer;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.ClipboardPropertyCollection;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ActivityTerminateException;
import com.lanritec.belvarex.pub.util.Base64Util;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PROutputStream;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.channelinterface.ChannelInterface;
import com.lanritec.belvarex.session.internal.engineinterface.service.ThreadSwitchHelper;
import com.lanritec.belvarex.session.internal.stats.lookuplist.LookupListStats;
import com.lanritec.belvarex.session.internal.utils.ContentDispositionHeaderBuilder;
import com.lanritec.belvarex.session.internal.utils.SendFileProcessingException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * @hide
 */
public class Executable  implements IExecutable, MapSerializer, com.lanritec.platform.executionengine.runtime.Runtime
{
  protected static final LogHelper oLog = new LogHelper(Executable.class);
  private final static LogHelper oLogGRP10688 = new LogHelper("PersistCacheObjects");
  
  protected final IPRThread mThread;

  /**
   * Set once in the static block from settings; when true, a warning is logged that any ETag is
   * treated as valid.
   */
  private static boolean gPerfLabETagsEnabled = false;
  private static ActivityTerminateException gTerminateActivitySingleton;

  private static boolean gPreventmissingpropertyexceptionforbackwardchaining;
  private static boolean gUseAssemblyTimeWhenClass;
  private static final IHtmlParserUtility mHtmlParserUtils = new com.lanritec.belvarex.session.internal.htmlparser.JSoupParserUtility();
  private static final boolean gAuditLoggingAllowed;
  private static List<String> gAuditWhitelist;
  
  private static final ContentDispositionHeaderBuilder mContentDispositionHeaderBuilder = new ContentDispositionHeaderBuilder();

  private static final IChannelInterface channelInterface = new ChannelInterface();

  private static final boolean useLocatePages =
    PREngineProvider.getExec().getSettings().getAsBoolean("Compatibility/useLocatePages", false);

  private static final ThreadSwitchHelper threadSwitchHelper = ThreadSwitchHelper.threadSwitchHelper;

  /**
   * A plain HashMap shared by every instance; it has no synchronization of its own.
   */
  private static final Map<String, Boolean>  RSMWarnedPrivileges = new HashMap<String, Boolean>();

  public static final boolean
    gDisableFieldValueLookups;
  private static boolean
    gReturnTracebacksToClients;
  protected static final boolean
    gStreamOutputDuringAssembly;

  private static final boolean
    glookuplistStatsEnabled;

  private static boolean
    gCreateMissingPages;
  private static final boolean
    gLegacyAllowed;

  private static RuleSetSpecificationCache rsSpec;

  static {
    String fvLookupSetting =
      PREngineProvider.getExec()
      .getSettings()
      .getSetting("initialization/fieldValueLookupBehavior", "63");
    // Only the value "disabled" in any case turns lookups off; any other value, including the
    // default, leaves them on.
    gDisableFieldValueLookups = fvLookupSetting.equalsIgnoreCase("disabled");
    if (gDisableFieldValueLookups) {
      oLog.infoForced("*** FieldValue lookups disabled.");
    }

    gReturnTracebacksToClients =
      PREngineProvider.getExec().getSettings().getAsBoolean("initialization/displayexceptiontraceback", false);

    gPerfLabETagsEnabled =
      PREngineProvider.getExec().getSettings().getAsBoolean("http/engineanyetagvalid", false);
    if (gPerfLabETagsEnabled)
      oLog.warnForced("Testing Support Mode: Any ETag is valid - FOR PERFORMANCE TESTING ONLY!");

    boolean bUniqueTerminateActivityExceptions =
      PREngineProvider.getExec().getSettings().getAsBoolean("initialization/uniqueactivityterminateexceptions", false);

    // When unique exceptions are off, one shared instance is reused, and its stack trace does not
    // show where the failure actually happened, as its message says.
    if (bUniqueTerminateActivityExceptions)
      gTerminateActivitySingleton = null;
    else
      gTerminateActivitySingleton =
        new ActivityTerminateException("This is a singleton exception object and the stack trace below does NOT " +
            "reflect the actual point of failure. To see the actual trace, set " +
            "Initialization/UniqueActivityTerminateExceptions = true");

    gCreateMissingPages =
      PREngineProvider.getExec().getSettings().getAsBoolean("compatibility/createmissingpages", true);
    
    gLegacyAllowed = PREngineProvider.getExec().getSettings().getAsBoolean("initialization/allowlegacydefinitions", false);

    gUseAssemblyTimeWhenClass =
      PREngineProvider.getExec().getSettings().getAsBoolean("compatibility/useassemblytimewhen", true);
    
    boolean useDirectStreams =
      PREngineProvider.getExec().getSettings().getAsBoolean("initialization/httpstreamduringassembly", true);
      gStreamOutputDuringAssembly = useDirectStreams;


    // How about Lookup Lists?       
    glookuplistStatsEnabled = LookupListStats.isLookupListStatsEnabled();

    
    //Disable/Enable declarative/preventmissingpropertyexceptionforbackwardchaining if you would like to log an exception in event logs during a "property get" on a non-existing property
    gPreventmissingpropertyexceptionforbackwardchaining =
            PREngineProvider.getExec().getSettings().getAsBoolean("declarative/preventmissingpropertyexceptionforbackwardchaining", true);

    oLog.info( "Declarative Setting: backward chaining will " + (gPreventmissingpropertyexceptionforbackwardchaining ? "NOT" : "")  +
        " throw MissingPropertyException when property is blank or missing.");

    gAuditLoggingAllowed =
        PREngineProvider.getExec().getSettings().getAsBoolean("initialization/audit/allowed", false);
    // The whitelist is read only when audit logging is allowed. It is split on ";", so "A;B" gives
    // two entries, and it stays null when unset or empty.
    if(gAuditLoggingAllowed) {
      String auditWhitelist = PREngineProvider.getExec().getSettings().getSetting("initialization/audit/whitelist", null);
      if(auditWhitelist != null && auditWhitelist.length() > 0) {
        gAuditWhitelist = new ArrayList<String>();
        String[] rules = auditWhitelist.split(";");
        for (int i = 0; i < rules.length; i++) {
          gAuditWhitelist.add(rules[i]);
        }
      }
      else {
        gAuditWhitelist = null;
      }
    }
    else {
      gAuditWhitelist = null;
    }      

    rsSpec = PREngineProvider.getExec().getRuleSetSpecificationCache();    
  }

  private String                        mPresumedClassName  = null;

  /**
   *  Send a file
   */
  @Override
  public String sendFile(byte aFileData[], String aFileName, boolean aPersistFileToServiceExport, StringMap aHttpHeaders, boolean aSendForDownload)
  {
    String strOutputFileName = null;
    PRFile objFile=null;
    String dStrFileName=null;
    // dStrFileName holds the cross-OS decoded name; if building the PRFile throws, the name is
    // encoded first and used undecoded, so both later lookups see the same text.
    try{
      objFile = new PRFile(aFileName);
      dStrFileName = (String) StringUtils.decodeCrossOSString(objFile.getName());
    }catch(PRRuntimeException e){
      aFileName =  (String) StringUtils.encodeCrossOSString(aFileName);
      objFile = new PRFile(aFileName);
      dStrFileName = aFileName;
    }
    // The name of the object built from aFileName, and only the whole argument when that name is
    // empty; any backslash path left in it is cut below.
    String strFileName = objFile.getName();

    if(strFileName.length()==0)
    {
      strFileName = aFileName;
    }

    char oppositeSeparator = '\\';

    // Strips everything up to the last backslash, so "a\\b\\report.txt" becomes "report.txt"; a
    // name ending in a backslash becomes empty.
    if(strFileName.indexOf(oppositeSeparator)>-1){
      int lastIndex = strFileName.lastIndexOf(oppositeSeparator) + 1;
      strFileName = strFileName.substring(lastIndex);
    }

    ClipboardPage cpThreadPage = mThread.getThreadPage();

    if (aPersistFileToServiceExport)
    {
      if (StringUtils.isBlank(aFileName))
      {
        throw new IllegalArgumentException("FileName is null/blank");
      }

      // The first write uses the decoded name under the service export path; the catch below
      // retries with the undecoded, backslash-stripped name.
      strOutputFileName =  StringUtils.concat(0, PREngineProvider.getExec().getStaticContentConfig().getServiceExportPath(), dStrFileName);

      PRFile prDestinationFile = new PRFile(strOutputFileName);

      try
      {
        // Only a bare name may be joined to the export path: no slash, no backslash, not empty,
        // not "." or "..". Failing the check throws IOException so control falls into the same
        // retry as a write failure.
        if (!isPlainFileName(dStrFileName))
        {
          throw new IOException("Invalid file name for service export path");
        }
        // Create the Output File Stream
        PROutputStream fos = new PROutputStream(prDestinationFile);
        // Write the data to the output stream
        fos.write(aFileData);
        // close runs only after a write that did not throw; an exception from write leaves this
        // stream unclosed.
        fos.close();
      }
      catch (IOException e)
      {
        // retry with the undecoded file name in case of IOException
        try
        {
          strOutputFileName =  StringUtils.concat(0, PREngineProvider.getExec().getStaticContentConfig().getServiceExportPath(), strFileName);
          if (!isPlainFileName(strFileName))
          {
            throw new IOException("Invalid file name for service export path");
          }
          prDestinationFile = new PRFile(strOutputFileName);

          // Create the Output File Stream
          PROutputStream fos = new PROutputStream(prDestinationFile);
          // Write the data to the output stream
          fos.write(aFileData);
          fos.close();
        }
        catch (IOException newe)
        {
          oLog.error("error writing file to disk ", newe);
          return "Error. Can't save file : " + StringUtils.decodeCrossOSString(strOutputFileName);
        }
      }

      // Once written, the file is sent by path through the PRFile overload, so the bytes are not
      // also stored on the thread page.
      return sendFile(prDestinationFile, false, aHttpHeaders, aSendForDownload);
    }

    // From here on the bytes travel on the thread page and the response headers; null is returned
    // on every path below, meaning success.
    strOutputFileName = aFileName;
    cpThreadPage.putObject( "FileDownload_Bytes", aFileData );

    ClipboardPage objHeadersPage = mThread.getRequestorPage().getProperty("pyHTTPResponseHeaders").getPageValue();

    // Caller headers replace the default download headers completely: with headers present, no
    // contentType or ContentDisposition is set here.
    if (aHttpHeaders != null)
    {
      for (Iterator it = aHttpHeaders.entrySet().iterator(); it.hasNext(); )
      {
        Map.Entry entry = (Map.Entry) it.next();
        objHeadersPage.putString(((String) entry.getKey()),((String) entry.getValue()));
      }  // for

      cpThreadPage.putString("pyReturnFile", strOutputFileName);
    }
    else if (aSendForDownload)
    {
      objHeadersPage.putString( "contentType", "application/octet-stream" );
      // Revisit: Need an intelligent file suffix to get the most appropriate mime type
      // Should be able to break out the file type and use that to offer specific
      //  handling?
      String contentDispositionHeader = null;
      try
      {
        // The decoded name is tried first and the stripped name second; if both fail,
        // ContentDisposition is stored as null.
        contentDispositionHeader = mContentDispositionHeaderBuilder.build(dStrFileName);
      } catch (SendFileProcessingException e)
      {
        oLog.debug("Unable to encode file name, checking if unencoded filename exists for backwards compatibility.", e);
        try
        {
          contentDispositionHeader = mContentDispositionHeaderBuilder.build(strFileName);
        } catch (SendFileProcessingException ex)
        {
          oLog.error(ex);
        }
      }
      objHeadersPage.putString( "ContentDisposition", contentDispositionHeader);
      objHeadersPage.putString( "FileDownload", strOutputFileName);
      // This thread page value marks the response as a file download.
      cpThreadPage.putString("pyXMLStream", "File Download");
    }
    else
    {
      cpThreadPage.putString("pyReturnFile", strOutputFileName);
    }

    return null;
  }

  /**
   *  Sending a file from an InputStream
   */
  @Override
  public String sendFile(InputStream aFileInputStream, String aFileName, StringMap aHttpHeaders, boolean aSendForDownload)
  {
    // Unlike the byte-array overload, the name is used as given, with no decoding, stripping or
    // service export.
    String strOutputFileName = aFileName;
    ClipboardPage cpThreadPage = mThread.getThreadPage();

    cpThreadPage.putObject( "FileDownload_InputStream", aFileInputStream );

    ClipboardPage objHeadersPage = mThread.getRequestorPage().getProperty("pyHTTPResponseHeaders").getPageValue();
    if (aHttpHeaders != null)
    {
      for (Iterator it = aHttpHeaders.entrySet().iterator(); it.hasNext(); )
      {
        Map.Entry entry = (Map.Entry) it.next();
        objHeadersPage.putString(((String) entry.getKey()),((String) entry.getValue()));
      }  // for
    }
    else
    {
      objHeadersPage.putString( "contentType", "application/octet-stream" );
      // Revisit: Need an intelligent file suffix to get the most appropriate mime type
      // Should be able to break out the file type and use that to offer specific
      //  handling?
      String contentDispositionHeader = null;
      try
      {
        // The fallback call retries with the same name, so if the first build fails the second
        // fails the same way and ContentDisposition ends up null.
        contentDispositionHeader = mContentDispositionHeaderBuilder.build(strOutputFileName);
      } catch (SendFileProcessingException e)
      {
        oLog.debug("Unable to encode file name, checking if unencoded filename exists for backwards compatibility.", e);
        try
        {
          contentDispositionHeader = mContentDispositionHeaderBuilder.build(strOutputFileName);
        } catch (SendFileProcessingException ex)
        {
          oLog.error(ex);
        }
      }
      objHeadersPage.putString( "ContentDisposition", contentDispositionHeader);
    }

      // FileDownload is set in both branches, unlike the byte-array overload, which sets it only
      // in the download branch.
      objHeadersPage.putString( "FileDownload", aFileName);

      return null;
  }



  @Override
  public String sendFile( StringMap aInstanceKeys, String aFileSourceReference, boolean aIsBase64Encoded, String aFileNameReference, String aFileName,
  boolean aPersistFileToServiceExport, StringMap aHttpHeaders, boolean aSendForDownload  )
  {
    // Extract the page
    ClipboardPage objRefPage = null;
    try
    {
      // The record is opened by its keys; a missing record and a database error each yield an
      // error string, not an exception.
      objRefPage = getDatabase().open(aInstanceKeys, true);
      if (objRefPage == null)
        return "No such record.";
    }
    catch (DatabaseException dbEx)
    {
      oLog.error( "Error opening instance for file download: ", dbEx );
      return "Can't open record for file download.";
    }
    // An explicit aFileName takes precedence over the name stored on the record.
    if( aFileName == null )
      aFileName = objRefPage.getString( aFileNameReference );

    // Get the page property reference as file name
    ClipboardProperty cpStream = objRefPage.getIfPresent( aFileSourceReference );
    // Only a property that is present can supply data; the reference is filtered before going into
    // the message because it can come from the caller.
    if( cpStream == null )
      return "Invalid property reference for file data : \"" + StringUtils.crossScriptingFilter(aFileSourceReference) + "\"";

    // Write the file to the output stream
    String strFileData = objRefPage.getString( aFileSourceReference );
    byte[] buffer = getBytesToSend(strFileData, aIsBase64Encoded);

    return sendFile( buffer, aFileName, aPersistFileToServiceExport, aHttpHeaders,aSendForDownload );
  }

  /**
   *  Send a file using a reference property on a clipboard page
   *  @param aInstanceHandle            Instance handle
   *  @param aFileSourceReference       Reference that will be used to find the property that stores the file binary data
   *  @param aFileNameReference         Reference that will be used to find the property that stores the filename
   *  @param aPersistFileToServiceExport True if the file should be saved to the Server Export Path for later retrieval
   *  @param aHttpHeaders               Map of response headers that should be included in the response
   *  @param aFileName                  File name of the file being sent
   *  @return                           Error string
   */
  @Override
  public String sendFile(String aInstanceHandle, String aFileSourceReference, boolean aIsBase64Encoded, String aFileNameReference, String aFileName, boolean aPersistFileToServiceExport, StringMap aHttpHeaders, boolean aSendForDownload)
  {
    // Extract the page
    ClipboardPage objRefPage = null;
    try
    {
      objRefPage = getDatabase().open(aInstanceHandle, true);
      if (objRefPage == null)
        return "No such record: " + StringUtils.crossScriptingFilter(aInstanceHandle);
    }
    catch (DatabaseException dbEx)
    {
      oLog.error( "Error opening instance for file download: ", dbEx );
      return "Can't open record: " + StringUtils.crossScriptingFilter(aInstanceHandle);
    }

    // Get the page property reference as file name
    ClipboardProperty cpStream = objRefPage.getIfPresent( aFileSourceReference );
    if( aFileName == null )
      aFileName = objRefPage.getString( aFileNameReference );

    // Write the file to the output stream
    String strFileData = null;
    // Unlike the keys and page overloads, a missing data property here is not an error: an empty
    // file is sent and the problem is only logged at debug level.
    if( cpStream == null )
    {
      strFileData = "";
      if (oLog.isDebugEnabled())
      {
        oLog.debug("Invalid property reference for file data : \"" + aFileSourceReference + "\"");
      }
    }
    else
      strFileData = cpStream.getStringValue();

    byte[] buffer = getBytesToSend(strFileData, aIsBase64Encoded);

    return sendFile( buffer, aFileName, aPersistFileToServiceExport, aHttpHeaders,aSendForDownload );
  }

  /**
   * See {@link #sendFile(String, String, boolean, String, String, boolean, StringMap, boolean)}
   */
  @Override
  public String sendFile(ClipboardPage aInstancePage, String aFileSourceReference, boolean aIsBase64Encoded, String aFileNameReference, String aFileName, boolean aPersistFileToServiceExport, StringMap aHttpHeaders, boolean aSendForDownload)
  {
    // A null page is reported through the return string, consistent with the other overloads'
    // error strings.
    if (aInstancePage == null)
    {
      return "ClipboardPage aInstancePage cannot be null.";
    }

    // Get the page property reference as file name
    ClipboardProperty cpStream = aInstancePage.getIfPresent( aFileSourceReference );
    if( cpStream == null )
      return "Invalid property reference for file data : \"" + StringUtils.crossScriptingFilter(aFileSourceReference) + "\"";
    if( aFileName == null )
      aFileName = aInstancePage.getString( aFileNameReference );

    // Write the file to the output stream
    String strFileData = cpStream.getStringValue();

    byte[] buffer = getBytesToSend(strFileData, aIsBase64Encoded);

    return sendFile( buffer, aFileName, aPersistFileToServiceExport, aHttpHeaders,aSendForDownload );

  }

  /**
   * True only for a non-empty name with no path separators that is neither "." nor "..", so
   * joining it to a directory cannot leave that directory.
   */
  private static boolean isPlainFileName(String aName)
  {
    return aName != null && aName.length() > 0
        && aName.indexOf('/') < 0 && aName.indexOf('\\') < 0
        && !".".equals(aName) && !"..".equals(aName);
  }

  /**
   * Base64 input is decoded as is. Text is encoded with the pxProcess download encoding, UTF-8
   * when that is unset, and the platform default when the encoding is unknown.
   */
  private byte[] getBytesToSend(String aData, boolean aIsBase64Encoded){
    if( aIsBase64Encoded )
    {
      return Base64Util.decodeToByteArray( aData );
    }
    else
    {
      String useEncoding   = findPage("pxProcess").getString("pxTextDownloadEncoding");
      if(useEncoding==null || useEncoding.length()==0)
      {
        useEncoding = "UTF-8";
      }
      byte[] decodedBuffer = null;
      try{
        decodedBuffer = aData.getBytes(useEncoding);
      }catch(UnsupportedEncodingException e){
        decodedBuffer = aData.getBytes();
      }

      //Adds the BOM characters if we intend to use the UTF-8 encoding scheme
      if("utf-8".equalsIgnoreCase(useEncoding)){
        byte[] buffer = null;
        buffer = new byte[decodedBuffer.length + 3];
        buffer[0] = (byte)0xEF; //-17
        buffer[1] = (byte)0xBB; //-69
        buffer[2] = (byte)0xBF; //-65
        System.arraycopy(decodedBuffer, 0, buffer, 3, decodedBuffer.length);
        return buffer;
      }
      return decodedBuffer;
    }


  }

  @Override
  public String getWorkIDPrefix( String aClass )
  {
    // No thread means no authorization to ask, so the empty prefix is returned; a null prefix is
    // also turned into "".
    if ( mThread == null )
      return "";

    String strValue;
    strValue = ( (com.lanritec.belvarex.session.internal.authorization.Authorization) mThread.getAuthorization() ).getWorkIDPrefix( aClass );

    if ( strValue == null )
      return "";

    // Stored prefixes may be quoted; callers get the unquoted text.
    strValue = StringUtils.unquote( strValue );

    return strValue;
  }

  @Override
  public IPerfTimer createPerfTimer( boolean aStart )
  {
    return PREngineProvider.getMon().ctorPerfTimer( aStart );
  }

  public ClipboardPropertyCollection propertyReferenceFilter(String aReference, ClipboardPage aSourcePage)
  {
    return PropertyReferencePool.get(aReference, true).filter(aSourcePage);
  }

  /**
   * Thunks are no longer supported; always throws.
   */
  @Override
  public Thunk getThunk() {
    // Any caller reaching this gets an exception; there is no fallback.
    throw new IllegalStateException("Thunks are no longer supported");
  }

  @Override
  public String getPresumedClassName() {
    return mPresumedClassName;
  }

  @Override
  public void setPresumedClassName(String aClassName) {
    mPresumedClassName = aClassName;
  }

  @Override
  public ProcessEngineUtils getProcessEngineUtils()
  {
    return PREngineProvider.getProcess().getUtils();
  }

  @Override
  public String getNodeURL()
  {
    String nodeSOAPURL = ( (PRNodeImpl)mThread.getRequestor().getNode() ).getNodeUrl();

    String prpcURL = null;

    // Replace the SOAP servlet path of the node URL with the main servlet path
    int pos = nodeSOAPURL.lastIndexOf("/PRSOAPServlet");
    if (pos > -1)
    {
      prpcURL = StringUtils.concat (0, nodeSOAPURL.substring(0, pos), "/PRServlet");
    }

    return prpcURL;
  }

  @Override
  public void verifyCorrectnessOfAssemblyCache()
  {
    PREngineProvider.getGen().getCorrectnessChecker().verifyCorrectnessOfAssemblyCache(mThread);
  }

  @Override
  public void purgeFUADatabaseCache()
  {
    PREngineProvider.getGen().getAssemblyCache().purgeDatabaseCache(mThread);  
  }

  @Override
  public void persistCacheObjectsWithCompletionSignal (String aCacheType, CountDownLatch signal)
  {
    // Auto chaining and the inference engine are off while caches are saved, so writes here do not
    // set off declarative rules; the finally block restores the thread's earlier settings even if
    // saving throws.
    IPRThread thread = (IPRThread)ThreadContainer.get();
    boolean prevAuto = thread.getDisableAutoChaining();
    boolean prevInf = thread.getInferenceEngineEnabled();
    thread.setDisableAutoChaining(true);
    thread.setInferenceEngineEnabled(false);
    try
    {
      // Only "CompiledClassCache" does any saving; other cache types just signal.
      if ("CompiledClassCache".equals(aCacheType))
      {
        ((IPRNode)PREngineProvider.getSession().getNodeContainer()).getCompilerPool().saveCompilationResults(false);
      }
      // The latch is counted down only when saving returns normally; if it throws, a thread
      // waiting on the signal is never released.
      if (signal != null)
      {
        signal.countDown();
      }
    }
    finally
    {
      thread.setDisableAutoChaining(prevAuto);
      thread.setInferenceEngineEnabled(prevInf);
    }
  }

  @Override
  public void persistCacheObjects (@SuppressWarnings("rawtypes") Set aObjectsToSave, String aCacheType)
  {
    IPRThread thread = (IPRThread)ThreadContainer.get();
    boolean prevAuto = thread.getDisableAutoChaining();
    boolean prevInf = thread.getInferenceEngineEnabled();
    thread.setDisableAutoChaining(true);
    thread.setInferenceEngineEnabled(false);
    try
    {
      // The set size is read for logging only when info is enabled; the saves themselves call size
      // only through the cache methods.
      if (oLogGRP10688.isInfoEnabled())
      {
        oLogGRP10688.info("starting saving cache objects in background. Type: "+ aCacheType + ", Count: "+ aObjectsToSave.size() );
      }
      // Only "FUACache" and "ConclusionCache" are handled; any other type is silently ignored
      // apart from the log lines.
      if ("FUACache".equals(aCacheType) )
      {
        PREngineProvider.getGen().getAssemblyCache().saveDatabaseCandidates(aObjectsToSave);
      }
      else if ("ConclusionCache".equals(aCacheType) )
      {
        PREngineProvider.getExec().getConclusionCache().saveConclusions(aObjectsToSave);
      }      
      if (oLogGRP10688.isInfoEnabled())
      {
        oLogGRP10688.info("finished saving cache objects in background. Type: "+ aCacheType + ", Count: "+ aObjectsToSave.size() );
      }
    }
    finally
    {
      thread.setDisableAutoChaining(prevAuto);
      thread.setInferenceEngineEnabled(prevInf);
    }
  }
  
  @Override
  public void persistCacheObjectsNow ()
  {
    // Fixed type, used only in the log messages; this path always saves the conclusion cache.
    String aCacheType = "ConclusionCache";
    IPRThread thread = (IPRThread)ThreadContainer.get();
    boolean prevAuto = thread.getDisableAutoChaining();
    boolean prevInf = thread.getInferenceEngineEnabled();
    thread.setDisableAutoChaining(true);
    thread.setInferenceEngineEnabled(false);
    try
    {
      if (oLogGRP10688.isInfoEnabled())
      {
        oLogGRP10688.info("starting saving conclusion cache objects via agent. Type: "+ aCacheType  );
      }
      PREngineProvider.getExec().getConclusionCache().saveConclusionsNow();
      if (oLogGRP10688.isInfoEnabled())
      {
        oLogGRP10688.info("finished saving cache objects in background. Type: "+ aCacheType );
      }
    }
    finally
    {
      thread.setDisableAutoChaining(prevAuto);
      thread.setInferenceEngineEnabled(prevInf);
    }
  }

}
