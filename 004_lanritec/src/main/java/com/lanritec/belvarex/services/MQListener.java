package com.lanritec.belvarex.services;

import com.ibm.mq.MQC;
import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.Base64Util;
import com.lanritec.belvarex.services.mq.MQHelper;
import com.lanritec.belvarex.util.PRServiceUtilsPriv;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 *  IBM WebSphere MQ service listener
 */
public class MQListener extends ServiceListenerBase
{
  public static final String     COPYRIGHT     = "Copyright (c) 2002  Acme Widgets Ltd.";
  public static final String     VERSION       = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: MQListener.java,v 1.53 2007/04/24 20:15:15 devuser Exp $");

  static Class listenerClass;

  private static final LogHelper oLog          = new LogHelper( listenerClass == null ? ( listenerClass = loadClass( "com.lanritec.belvarex.services.MQListener" ) ) : listenerClass);


  public static final int       ERR_INVALID_METHOD_NAME   = 65536;
  public static final int       ERR_INVALID_REQUESTOR_ID  = 65537;
  public static final int       ERR_INVALID_DATA_FORMAT   = 65538;
  public static final int       ERR_MISSING_METHOD_NAME   = 65539;
  public static final int       ERR_MISSING_REQUESTOR_ID  = 65540;
  public static final int       ERR_REQUESTOR_EXPIRED     = 65541;
  public static final int       ERR_SERVICE_FAILED        = 65542;
  public static final int       ERR_UNEXPECTED_ERROR      = 65543;

  private String                mListenerName             = null;
  private String                mServerName               = null;
  private String                mListenerKey              = null;
  private String                mQueueMgrName             = null;
  private String                mQueueName                = null;
  private String                mResQueueName             = null;
  private String                mResQueueMgrName          = null;
  private String                mQueuePriority            = null;
  private String                mMessageID                = null;
  private String                mCorrelationID            = null;
  private String                mPackageName              = null;
  private String                mClassName                = null;
  private String                mMethodName               = null;
  private HashMap               mMethodMap                = new HashMap();
  private String                mHostName                 = null;
  private int                   mPort                     = 0;
  private String                mChannel                  = null;
  private String                mUserID                   = null;
  private String                mPassword                 = null;
  private String                mReqID                    = null;
  private String                mReqPassword              = null;
  private String                mReqUserName              = null;
  private String                mBatchUserName            = null;
  private String                mBatchPassword            = null;
  private MQQueueManager        mQueueMgr                 = null;
  private MQQueue               mQueue                    = null;
  private boolean               mTransacted               = false;
  private int                   mThreshold                = 1;
  private String                mBackoutRequeueName       = null;
  private MQQueue               mBackoutQueue             = null;
  private boolean               mUseBindings              = false;

  /**
   * This constructor is called during initialization of MQ service listeners.
   * At this point, we simply copy configuration information from the listener
   * clipboard record into instance variables
   * @param aListenerPage The listener clipboard record
   */
  public MQListener(ClipboardPage aListenerPage)
  {
    // Resolve references in the listener record
    //
    MQHelper.resolveListenerReferences((ClipboardPageAPI)aListenerPage);

    // Pick up the listener/service configuration information
    //
    mPackageName = aListenerPage.getString("pyServicePackage");
    mClassName = aListenerPage.getString("pyServiceClass");
    mMethodName = aListenerPage.getString("pyServiceMethod");
    mListenerName = aListenerPage.getString("pyListenerName");
    mServerName = aListenerPage.getString("pyServerName");
    mQueueMgrName = aListenerPage.getString("pyMQQueueManager");
    mQueueName = aListenerPage.getString("pyMQQueueName");
    mResQueueName = aListenerPage.getString("pyResQueueName");
    mResQueueMgrName = aListenerPage.getString("pyResQueueManager");
    mQueuePriority= aListenerPage.getString("pyQueuePriority");
    wakeupInterval = aListenerPage.getInteger("pyMQWaitInterval");
    mTransacted = aListenerPage.getBoolean("pyTransacted");
    mThreshold = aListenerPage.getInteger("pyThreshold");
    mBackoutRequeueName = aListenerPage.getString("pyRequeue");
    if( aListenerPage.containsKey("pyBatchLoginID") ) {
      mBatchUserName = aListenerPage.getString("pyBatchLoginID");
      mBatchPassword = aListenerPage.getString("pyBatchLoginPassword");
      mBatchPassword = ServiceHelper.decodePassword(mBatchPassword);
    }

    // Get the MQ Message ID (or ID pattern), and strip surrounding quotes if present.
    mMessageID = aListenerPage.getString("pyMQMessageID");
    int midLen = mMessageID.length();
    if (midLen > 1 && mMessageID.charAt(0) == '"' && mMessageID.charAt(midLen - 1) == '"')
    {
      // Trim first and last character
      mMessageID = mMessageID.substring(1, midLen - 1);
    }

    // Get the MQ Correlation ID (or ID pattern), and strip surrounding quotes if present.
    mCorrelationID = aListenerPage.getString("pyMQCorrelationID");
    int cidLen = mCorrelationID.length();
    if (cidLen > 1 && mCorrelationID.charAt(0) == '"' && mCorrelationID.charAt(cidLen - 1) == '"')
    {
      // Trim first and last character
      mCorrelationID = mCorrelationID.substring(1, cidLen - 1);
    }

    // Compute the key for this listener instance
    //
    StringBuffer tempBuf = new StringBuffer();
    tempBuf.append(mListenerName);
    tempBuf.append('.');
    tempBuf.append(mServerName);
    mListenerKey = tempBuf.toString();

  }

  /**
   * This method is called the first time a listener starts.  It reads the
   * configuration information for the designated service methods, and caches
   * it in this listener instance.  What is cached:
   * <ul>
   * <li>List of service methods to support</li>
   * <li>Flags controlling initialization of the requestor
   * <li>Array of header definitions to build map of request headers
   * <li>Array of parameter definitions to interpret request parameters
   * <li>Array of parameter mappings to store params into instance variables
   * (eg.  user id)
   * <li>The queue manager connection info and credentials
   * </ul>
   * @param aThread Services thread for this listener instance, used during
   * setup to create a temporary page for database access and to look up
   * the service methods.
   */
  public void setup(PRThread aThread) throws PRException
  {
    if (oLog.isDebugEnabled()) {
      oLog.debug("Configuring MQ listener " + mListenerKey);
    }

    // Open server (connect definition)
    // Use a different page to avoid messing up caller's page
    //
    String serverClass = "Data-Admin-Connect-MQServer";
    ClipboardPage serverPage = aThread.createPage(serverClass, null);
    serverPage.putString("pyServerName", mServerName);
    try {
      serverPage = aThread.getDatabase().open(serverPage, false);
    }
    catch (DatabaseException ex1) {
      throw new PRException("Caught DatabaseException opening " + serverClass + " record: " + mServerName, ex1);
    }
    if (serverPage == null) {
      throw new PRException("Couldn't find " + serverClass + " record: " + mServerName);
    }

    // Load service definitions
    List serviceList = new ArrayList();
    if (mMethodName.length() == 0) {
      // Load all methods in class
      serviceList = ServiceHelper.getServiceMethods(aThread, "MQ", mPackageName, mClassName);
      if (serviceList == null) {
        throw new PRException("MQ service lookup failed for " + mPackageName + "." + mClassName);
      }
      else if (serviceList.size() == 0) {
        throw new PRException("Couldn't find MQ service records for " + mPackageName + "." + mClassName);
      }
    }
    else {
      // Just load the one method
      ClipboardPage servicePage = ServiceHelper.getServiceMethod(aThread, "MQ", mPackageName, mClassName, mMethodName);
      if (servicePage != null) {
        serviceList.add(servicePage);
      }
    }

    // Read configuration info for service methods
    ClipboardPage servicePage = null;
    String methodName = null;
    int serviceCount = serviceList.size();
    String reqInit = null;
    ClipboardProperty headerList = null;
    ClipboardProperty paramList = null;
    for (int i = 0; i < serviceCount; ++i) {
      servicePage = (ClipboardPage)serviceList.get(i);

      // Method name/id for request processing
      methodName = servicePage.getString("pyCusMethod");

      // Create placeholder for this method's service properties
      MQServiceProperties svcProps = new MQServiceProperties();

      // New or existing requestor
      reqInit = servicePage.getString("pyRequestorOptions");
      if (reqInit.equalsIgnoreCase("new")) {
        svcProps.mReqInit = MQServiceProperties.REQ_INIT_NEW;
      }
      else if (reqInit.equalsIgnoreCase("req")) {
        svcProps.mReqInit = MQServiceProperties.REQ_INIT_REQ;
      }

      // What header info is requested?
      headerList = servicePage.getProperty("pyRequestHeaders");
      int headerCount = headerList.size();
      byte[] headers = new byte[headerCount];
      ClipboardPage headerPage = null;
      String headerName = null;
      for (int j = 0; j < headerCount; ++j) {
        headerPage = (ClipboardPage)headerList.getPageValue(j+1);
        headerName = headerPage.getString("pyParameterName");
        if (headerName.length() == 0 && headerCount == 1) {
          headers = new byte[0];
          break;
        }
        if (headerName.equalsIgnoreCase("msgtype")) {
          headers[j] = MQServiceProperties.HEADER_MSGTYPE;
        }
        else if (headerName.equalsIgnoreCase("expiry")) {
          headers[j] = MQServiceProperties.HEADER_EXPIRY;
        }
        else if (headerName.equalsIgnoreCase("feedback")) {
          headers[j] = MQServiceProperties.HEADER_FEEDBACK;
        }
        else if (headerName.equalsIgnoreCase("encoding")) {
          headers[j] = MQServiceProperties.HEADER_ENCODING;
        }
        else if (headerName.equalsIgnoreCase("charset")) {
          headers[j] = MQServiceProperties.HEADER_CHARSET;
        }
        else if (headerName.equalsIgnoreCase("format")) {
          headers[j] = MQServiceProperties.HEADER_FORMAT;
        }
        else if (headerName.equalsIgnoreCase("priority")) {
          headers[j] = MQServiceProperties.HEADER_PRIORITY;
        }
        else if (headerName.equalsIgnoreCase("persistence")) {
          headers[j] = MQServiceProperties.HEADER_PERSISTENCE;
        }
        else if (headerName.equalsIgnoreCase("msgid")) {
          headers[j] = MQServiceProperties.HEADER_MSGID;
        }
        else if (headerName.equalsIgnoreCase("correlid")) {
          headers[j] = MQServiceProperties.HEADER_CORRELID;
        }
        else if (headerName.equalsIgnoreCase("replytoq")) {
          headers[j] = MQServiceProperties.HEADER_REPLYQ;
        }
        else if (headerName.equalsIgnoreCase("replytoqmgr")) {
          headers[j] = MQServiceProperties.HEADER_REPLYQMGR;
        }
        else if (headerName.equalsIgnoreCase("userid")) {
          headers[j] = MQServiceProperties.HEADER_USERID;
        }
        else if (headerName.equalsIgnoreCase("appiddata")) {
          headers[j] = MQServiceProperties.HEADER_APPIDDATA;
        }
        else if (headerName.equalsIgnoreCase("version")) {
          headers[j] = MQServiceProperties.HEADER_VERSION;
        }
        else if (headerName.equalsIgnoreCase("report")) {
          headers[j] = MQServiceProperties.HEADER_REPORT;
        }
        else if (headerName.equalsIgnoreCase("backoutcount")) {
          headers[j] = MQServiceProperties.HEADER_BACKOUTCOUNT;
        }
        else if (headerName.equalsIgnoreCase("accountingtoken")) {
          headers[j] = MQServiceProperties.HEADER_ACCOUNTINGTOKEN;
        }
        else if (headerName.equalsIgnoreCase("putappltype")) {
          headers[j] = MQServiceProperties.HEADER_PUTAPPLTYPE;
        }
        else if (headerName.equalsIgnoreCase("putapplname")) {
          headers[j] = MQServiceProperties.HEADER_PUTAPPLNAME;
        }
        else if (headerName.equalsIgnoreCase("putdatetime")) {
          headers[j] = MQServiceProperties.HEADER_PUTDATETIME;
        }
        else if (headerName.equalsIgnoreCase("applorigindata")) {
          headers[j] = MQServiceProperties.HEADER_APPLORIGINDATA;
        }
        else {
          headers[j] = MQServiceProperties.HEADER_UNKNOWN;
        }
      }
      svcProps.mHeaders = headers;

      // Data type, offset, length and mapping of each request parameter
      paramList = servicePage.getProperty("pyRequestParameters");
      int paramCount = paramList.size();
      byte[] dataTypes = new byte[paramCount];
      int[] dataOffsets = new int[paramCount];
      int[] dataLengths = new int[paramCount];
      int[] dataMapping = new int[paramCount];
      ClipboardPage paramPage = null;
      String paramName = null;
      String dataType = null;
      ClipboardProperty dataOffset = null;
      ClipboardProperty dataLength = null;
      String mapTo = null;
      for (int j = 0; j < paramCount; ++j) {
        paramPage = (ClipboardPage)paramList.getPageValue(j+1);
        paramName = paramPage.getString("pyParameterName");
        dataType = paramPage.getString("pyDataType");
        dataOffset = paramPage.getProperty("pyDataOffset");
        dataLength = paramPage.getProperty("pyDataLength");
        mapTo = paramPage.getString("pyMapTo");
        if (paramName.length() == 0 && paramCount == 1) {
          dataTypes = new byte[0];
          dataOffsets = new int[0];
          dataLengths = new int[0];
          dataMapping = new int[0];
          break;
        }
        if (dataType.equalsIgnoreCase("string")) {
          dataTypes[j] = MQServiceProperties.TYPE_STRING;
        }
        else if (dataType.equalsIgnoreCase("allchars")) {
          dataTypes[j] = MQServiceProperties.TYPE_ALLCHARS;
        }
        else if (dataType.equalsIgnoreCase("bytes")) {
          dataTypes[j] = MQServiceProperties.TYPE_BYTES;
        }
        else if (dataType.equalsIgnoreCase("allbytes")) {
          dataTypes[j] = MQServiceProperties.TYPE_ALLBYTES;
        }
        else if (dataType.equalsIgnoreCase("int")) {
          dataTypes[j] = MQServiceProperties.TYPE_INT;
        }
        else if (dataType.equalsIgnoreCase("double")) {
          dataTypes[j] = MQServiceProperties.TYPE_DOUBLE;
        }
        else if (dataType.equalsIgnoreCase("boolean")) {
          dataTypes[j] = MQServiceProperties.TYPE_BOOLEAN;
        }
        else {
          dataTypes[j] = MQServiceProperties.TYPE_UNKNOWN;
        }
        dataOffsets[j] = dataOffset.getStringValue().length() > 0 ? dataOffset.toInteger() : -1;
        dataLengths[j] = dataLength.getStringValue().length() > 0 ? dataLength.toInteger() : -1;

        if (mapTo.equalsIgnoreCase("requestor id")) {
          dataMapping[j] = MQServiceProperties.MAPTO_REQ_ID;
        }
        else if (mapTo.equalsIgnoreCase("username")) {
          dataMapping[j] = MQServiceProperties.MAPTO_USERNAME;
        }
        else if (mapTo.equalsIgnoreCase("password")) {
          dataMapping[j] = MQServiceProperties.MAPTO_PASSWORD;
        }
        else if (mapTo.equalsIgnoreCase("remote log host")) {
          dataMapping[j] = MQServiceProperties.MAPTO_REMOTELOGHOST;
        }
        else if (mapTo.equalsIgnoreCase("remote log port")) {
          dataMapping[j] = MQServiceProperties.MAPTO_REMOTELOGPORT;
        }
        else {
          dataMapping[j] = MQServiceProperties.MAPTO_PARAMETER;
        }
      }
      svcProps.mDataTypes = dataTypes;
      svcProps.mDataOffsets = dataOffsets;
      svcProps.mDataLengths = dataLengths;
      svcProps.mDataMapping = dataMapping;

      // Add this method to the map for this listener
      mMethodMap.put(methodName, svcProps);
    }

    // Have server details, so resolve server references and extract info
    //
    MQHelper.resolveServerReferences(mPackageName, (ClipboardPageAPI)serverPage);
    mHostName = serverPage.getString("pyMQHostName");
    mPort = Integer.parseInt(serverPage.getString("pyMQPortNumber"));
    mChannel = serverPage.getString("pyMQChannel");
    mUserID = serverPage.getString("pyMQUserID");
    mPassword = ServiceHelper.decodePassword(serverPage.getString("pyMQPassword"));
    if (serverPage.containsKey("pyBindingsTransport")) {
      mUseBindings = serverPage.getBoolean("pyBindingsTransport");
    }

  }

  /**
   * This is the main method for the listener thread.  Establish contact
   * with the queue manager, then monitor the queue and process all
   * requests one at a time until the listener is stopped.
   *
   * An MQException ends the run; any other error also disables the
   * listener.  The queue manager connection is always closed on exit.
   */
  public void run_()
  {
    if (oLog.isInfoEnabled()) {
      oLog.info("Starting MQ service listener " + mServerName + '.' + mListenerName);
      oLog.info("Service Package: " + mPackageName);
      oLog.info("Service Class:   " + mClassName);
      Iterator methodIter = mMethodMap.keySet().iterator();
      while (methodIter.hasNext()) {
        oLog.info("Service Method:  " + (String)methodIter.next());
      }
      if (mQueueMgrName.length() > 0) {
        oLog.info("Manager Name:    " + mQueueMgrName);
      }
      else {
        oLog.info("Manager Name:    <default>");
      }
      oLog.info("Queue Name:      " + mQueueName);
      if (mMessageID.length() > 0) {
        oLog.info("Message ID:      " + mMessageID);
      }
      if (mCorrelationID.length() > 0) {
        oLog.info("Correlation ID:  " + mCorrelationID);
      }
    }

    try {

      // Connect to MQ queue manager
      //
      initializeConnection();

      // Process MQ messages until listener is stopped, or no message
      // is available when running in eTier
      processMessages();
    }
    catch (MQException ex1) {
      oLog.error("Caught MQException in listener " + mServerName + "." + mListenerName, ex1);
      return;
    }
    catch (Throwable ex) {
      oLog.error("Caught " + ex.getClass().getName() +
                 " in listener " + mServerName + "." + mListenerName, ex);
      setStateDisabled();
      return;
    }
    finally {
      closeConnection();
    }

  }

  /**
   * The main workhorse of the MQ service listener.  Monitor the queue for
   * messages, and process the ones that arrive.  When a message arrives,
   * it goes through the following steps:
   * <ul>
   * <li>Determine the service name to process.  This is the value provided
   * in the controlling service listener instance, UNLESS it is not provided.
   * In that case, the value is pulled from the application ID data.  An
   * attempt is made to look up the service properties for the identified
   * service method.  If no valid service properties are found, we throw
   * an application exception stating that the requested service has no
   * support in the system.</li>
   * <li>Collect requestor info, parameters and headers into the service API.
   * </ul>
   */
  private void processMessages()
  {
    // Set up some MQ defaults and wake-up operations
    //
    MQGetMessageOptions gmo = new MQGetMessageOptions();
    gmo.options = MQC.MQGMO_WAIT;
    gmo.waitInterval = wakeupInterval * 1000;
    if (mTransacted) {
      gmo.options |= MQC.MQGMO_SYNCPOINT;
    }

    // Wait for and process MQ messages until the listener is stopped,
    // or a message times out (times out only when called from eTier)
    //
    while (isStopping() == false) {
      // Prepare a buffer into which to read the message data
      //
      MQMessage request = new MQMessage();
      if (mMessageID.length() > 0) {
        request.messageId = mMessageID.getBytes();
      }
      if (mCorrelationID.length() > 0) {
        request.correlationId = mCorrelationID.getBytes();
      }
      if( mBatchUserName != null )
      {
        mReqUserName = mBatchUserName;
        mReqPassword = mBatchPassword;
      }

      try {

        // Wait for and retrieve next message - if one arrives.
        // In eTier, get without waiting so we return immediately
        if (isInEtier) {
          mQueue.get(request);
        }
        else {
          mQueue.get(request, gmo);
        }
      }
      catch (MQException ex1) {
        if (ex1.reasonCode == MQC.MQRC_NO_MSG_AVAILABLE) {
          if (oLog.isDebugEnabled()) {
            oLog.debug("No messages arrived during " + wakeupInterval + " second wait interval");
          }
          if (isInEtier) {
            return;
          }
          else {
            // go to next iteration of loop, go get another msg
            continue;
          }
        }
        else {
          // Try to reconnect to MQ server - errors go to log
          attemptRestart(ex1);
          continue;
        }
      }

      // If processing transacted and the backout threshold has been reached,
      // then requeue the message if requested and commit
      if (mTransacted && (request.backoutCount >= mThreshold)) {
        try {
          // If backout queue has been identified, send the message
          if (mBackoutQueue != null) {
            String id = new String(request.messageId);
            StringBuffer sb = new StringBuffer( 100 );
            sb.append("\"");
            int i = 0;
            for (; i < id.length(); ++i) {
              char c = id.charAt( i );
              // Stop at the first ignorable (control) character
              if( Character.isIdentifierIgnorable( c ))
                break;
            }
            sb.append( id.substring( 0, i ));
            sb.append("\"");

            oLog.error("Message: " + sb.toString() + " reached threshold limit, saving to backout requeue: " + mBackoutRequeueName);

            MQPutMessageOptions pmo = new MQPutMessageOptions();
            pmo.options = MQC.MQPMO_PASS_ALL_CONTEXT;
            pmo.contextReference = mQueue;
            mBackoutQueue.put(request, pmo);
          }

          // Commit transaction
          mQueueMgr.commit();
        }
        catch (MQException ex1) {
          // Try to reconnect to MQ server - errors go to log
          attemptRestart(ex1);
        }
        continue;
      }

      try {
        // Process incoming MQ request and send response if
        // reply to queue was specified and response message
        // was generated
        handleRequest(request);
      }
      catch (Exception ex) {
        // Report exceptions and build exception report, if
        // reply to queue was specified in incoming message
        handleException(request, ex);
      }

      // Clear Request ID
      mReqID = null;
      mReqUserName = null;
      mReqPassword = null;

    } // end of processing loop - listener has been stopped

  }

  /**
   * Initialize queue manager connection and identify the queue to use.
   */
  private void initializeConnection()
    throws MQException
  {
    // Connect to the specified queue manager
    //
    mQueueMgr = connectQueueMananger(mQueueMgrName, mHostName, mPort, mChannel, mUserID, mPassword, mUseBindings );

    // Open the queue with the appropriate settings
    //
    int opts = MQC.MQOO_INPUT_AS_Q_DEF;
    if (mTransacted) {
      opts |= MQC.MQOO_SAVE_ALL_CONTEXT;
    }
    mQueue = mQueueMgr.accessQueue(mQueueName, opts);

    // If running transacted and a backout queue has been indentified,
    // open the backout queue for ouput
    //
    if (mTransacted && (mBackoutRequeueName.length() > 0)) {
      mBackoutQueue = mQueueMgr.accessQueue(mBackoutRequeueName, MQC.MQOO_PASS_ALL_CONTEXT + MQC.MQOO_OUTPUT);
    }

  }

  /**
   * Close the queue manager connection - do not throw MQException.
   * Simply ignore any exceptions caught in the acttempt to disconnect.
   */
  private void closeConnection()
  {
    // If we're still connected to the queue manager, try to disonnect
    //
    if (mQueueMgr != null) {
      try {
        mQueueMgr.disconnect();
      }
      catch (Throwable ex) {
        oLog.warn("Caught " + ex.getClass().getName() + " while disconnecting from queue manager, ignoring", ex);
      }
      mQueueMgr = null;
    }
  }

  /**
   * This is a recovery method.  It is called when an MQException is thrown
   * by methods executed by the processMessages method.  It closes network
   * connections and queues to the queue manager, and attempts to re-establish
   * those connections.  If the listener is not in eTier, it loops in this
   * attempt until the listener can reconnect or the listener is stopped.  If
   * the listener is in eTier it sets a marker indicating that it is in a
   * "recovering" mode.  Next time the listener wakes up, the listener code
   * skips over the normal message handling logic to handle connection
   * recovery.
   * @param aException the MQException that tells us the connection needs
   * to be restarted, and which is passed along to our error-handling code
   */
  private void attemptRestart(MQException aException)
  {
    if( !isInEtier ) {
      oLog.error("Caught MQException in listener " + mServerName + "." + mListenerName + ", attempting connection restart", aException);
      reportError();
      while (isStopping() == false) {
        closeConnection();
        restart( wakeupInterval * 1000 );
        try {
          initializeConnection();
          break;
        }
        catch (MQException ex1) {
          // Catch any failures during connection set-up
          oLog.error("Caught MQException in listener " + mServerName + "." + mListenerName + ", attempting connection restart", aException);
          reportError();
        }
      } // end while
    } // end if (not in eTier)
    else { // in eTier: mark as restarting and reconnect on a later call
      if( state.isRestarting() == false ) {
        if (aException != null) {
          oLog.error("Caught MQException in listener " + mServerName + "." + mListenerName + ", attempting connection restart", aException);
          reportError();
        }
        state.setStateRestarting();
        closeConnection();
      }
      else { // already restarting: try to reconnect again
        try {
          initializeConnection();
          state.setToPreviousState();
        }
        catch (MQException ex1) {
          oLog.error("Caught MQException in listener " + mServerName + "." + mListenerName + ", attempting connection restart", aException);
          reportError();
        }
      }
    }
  }

  /**
   * Handle legitimate incoming request
   * @param aMessage the incoming MQ request message we've just read
   * from the incoming queue.
   */
  private void handleRequest(MQMessage aMessage)
    throws MQException, MQApplicationException
  {
    if (oLog.isDebugEnabled()) {
      oLog.debug("Received request message");
    }
    receivedRequest();

    // Get method name - from application ID data, unless it is
    // supplied on the service listener clipboard record.  In that
    // case, ignore application data provided on message.
    //
    String methodName = "";
    if (mMethodName.length() > 0) {
      methodName = mMethodName;
    }
    else {
      methodName = aMessage.applicationIdData.trim();
    }
    if (oLog.isDebugEnabled()) {
      oLog.debug("Requested service method: " + methodName);
    }
    if (methodName.length() == 0) {
      throw new MQApplicationException(this,"Method name not supplied in application id data",ERR_MISSING_METHOD_NAME);
    }
    if (mMethodMap.containsKey(methodName) == false) {
      throw new MQApplicationException(this,"Unrecognized service method name: " + methodName,ERR_INVALID_METHOD_NAME);
    }

    // Initialize service request structure
    MQServiceProperties svcProps = (MQServiceProperties)mMethodMap.get(methodName);
    ServiceAPI svc = new ServiceAPI();
    svc.setServiceType("MQ");
    svc.setServicePackage(mPackageName);
    svc.setServiceClass(mClassName);
    svc.setServiceMethod(methodName);
    svc.setTransacted(mTransacted);
    svc.setListenerPage(getListenerPage());

    // Read request data
    //
    if (oLog.isDebugEnabled()) {
      oLog.debug("Reading request data");
    }
    readRequestHeaders(aMessage, svcProps, svc);
    try {
      readRequestData(aMessage, svcProps, svc);
    }
    catch (IOException ex1) {
      oLog.error("Couldn't read request message data.", ex1);
      throw new MQApplicationException(this,"Couldn't read request message data: " + ex1.toString(),ERR_INVALID_DATA_FORMAT);
    }

    // Handle requestor
    //
    // First try to reconnect to the existing requestor
    boolean hasValidRequestor = false;
    byte reqInit = svcProps.mReqInit;

    if (reqInit != MQServiceProperties.REQ_INIT_NEW && mReqID != null && mReqID.length() > 0) {
      if (oLog.isDebugEnabled()) {
        oLog.debug("Attempting to connect to requestor: " + mReqID);
      }
      svc.setRequestorId(mReqID);

      // Call requestorIsValid to trigger expiry check on real requestors
      //
      hasValidRequestor = svc.requestorIsValid();
      if (oLog.isDebugEnabled()) {
        if (hasValidRequestor) {
          oLog.debug("Existing requestor ID is valid");
        }
        else {
          oLog.debug("Existing requestor ID has expired");
        }
      }
    }

    // If requestor is required, but is not valid, then exit here
    if (reqInit == MQServiceProperties.REQ_INIT_REQ && hasValidRequestor == false) {
      if (mReqID != null && mReqID.length() != 0) {
        throw new MQApplicationException(this,"Required requestor has expired",ERR_REQUESTOR_EXPIRED);
      }
      else {
        throw new MQApplicationException(this,"Required requestor id was not provided in request message",ERR_MISSING_REQUESTOR_ID);
      }
    }

    // set credentials for this MQ request if configured
    if (mReqUserName != null && mReqUserName.length() > 0) {
      if (mReqPassword != null && mReqPassword.length() > 0) {
        svc.setCredentials(mReqUserName, mReqPassword);
      }
    }

    // Submit the request and get the response
    //
    MQMessage response = null;
    if (oLog.isDebugEnabled()) {
      oLog.debug("Forwarding request to server");
    }
    svc.processRequest();

    // If the request was transacted, commit or back out (rollback) success/failure status
    if( mTransacted == true )  {
      if ((!svc.statusIsGood())) {
        mQueueMgr.backout();

        String id = new String(aMessage.messageId);
        StringBuffer sb = new StringBuffer( 100 );
        sb.append("\"");
        int i = 0;
        for ( ; i < id.length(); ++i) {
          char c = id.charAt( i );

          // Stop at the first ignorable (control) character
          if( Character.isIdentifierIgnorable( c ))
            break;
        }
        sb.append( id.substring( 0, i ));
        sb.append("\"");

        oLog.error("Message: " + sb.toString() + " backed out");
      }
      else {
        mQueueMgr.commit();
      }
    }

    // If service processing failed, then throw application
    // exception to initiate error handling
    //
    if (!svc.statusIsGood()) {
      throw new MQApplicationException(this,svc.getErrorMessage(),ERR_SERVICE_FAILED);
    }

    // Decide whether to build a response message and write it
    // to the reply queue
    //
    // Check 1 - Was a request message received?
    boolean isRequest = (aMessage.messageType == MQC.MQMT_REQUEST);

    // Check 2 - Did we receive the reply to queue to which
    // to send the response?
    boolean haveDestination = checkReplyToQueue(aMessage);

    // Check 3 - Does aSvc contain response headers or data to send?
    boolean haveResponse = ((svc.getResponseHeaderCount() > 0) || (svc.getResponseParameterCount() > 0));

    if (oLog.isDebugEnabled()) {
      oLog.debug("Request message?  " + (isRequest ? "yes" : "no"));
      oLog.debug("Have Destination? " + (haveDestination ? "yes" : "no"));
      oLog.debug("Have Response?    " + (haveResponse ? "yes" : "no"));
    }

    // Send a response if a request message w/reply to queue was provided,
    // *OR* if we've been given data and a reply to queue.

    // Log something sensible given our results ;)
    boolean sendResponse = (isRequest && haveDestination) || (!isRequest && haveResponse & haveDestination);
    if (sendResponse) {
      if (!isRequest) {
        oLog.info("Message not of type request, but we are building configured response and sending to specified reply to queue.");
      } else
      if (!haveResponse) {
        oLog.info("We have no response, sending an empty response to specified reply to queue.");
      } else {
        oLog.debug("Sending response to specified queue for in response to a request message.");
      }
    } else {
      if (haveResponse) {
        oLog.warn("Unable to send response, no reply to queue information received.");
      } else
      if (isRequest) {
        oLog.warn("We were sent a request with no reply to queue and no response configured.");
      } else
      if (haveDestination) {
        oLog.debug("Reply to queue sent with a non-request message; regardless, nothing configured for response.");
      } else {
        oLog.debug("No problem: no request message, no reply to queue and nothing configured for response.");
      }
    }
    if (sendResponse) {
      // Prepare the response header/data from service response structure
      //
      if (oLog.isDebugEnabled()) {
        oLog.debug("Creating response message");
      }
      response = createResponseMessage(aMessage);
      if (haveResponse) {
        writeResponseHeaders(svc, response);
        try {
          writeResponseData(svc, response);
        }
        catch (IOException ex1) {
          oLog.error("Couldn't write response message data.", ex1);
          throw new MQApplicationException(this,"Couldn't write response message data: " + ex1.toString(),ERR_INVALID_DATA_FORMAT);
        }
      }

      // Send response to reply queue
      //
      if (oLog.isDebugEnabled()) {
        oLog.debug("Posting response message to reply queue");
      }
      sendResponseMessage(aMessage, response);
    }
    else {
      if (oLog.isDebugEnabled()) {
        oLog.debug("No response message will be sent");
      }
    }

  }

  /**
   * Handle application errors that occurred during request processing.
   * If a reply to queue was provided and the request asked for exception
   * reports, then this method will assemble an exception report and post
   * it to the reply to queue.
   * @param aException the exception we generated, or caught, based on
   * problems we saw processing the request.
   */
  private void handleException(MQMessage aMessage, Exception aException)
  {
    // Provide debug info about problem processing request
    //
    oLog.error("Caught exception in MQ service listener " + mServerName + "." + mListenerName, aException);
    reportError();

    // If request included non-null reply queue and asked for exception
    // reports, then build an exception report and post it to the reply
    // queue (unless we encounter errors doing so)
    //
    try {
      boolean haveDestination = checkReplyToQueue(aMessage);
      if (haveDestination&& testFlag(aMessage.report, MQC.MQRO_EXCEPTION)) {
        if (oLog.isDebugEnabled()) {
          oLog.debug("Creating exception report");
        }
        int feedback = ERR_UNEXPECTED_ERROR;
        if (aException instanceof MQApplicationException) {
          feedback = ((MQApplicationException)aException).feedBack;
        }
        MQMessage report = createExceptionReport(aMessage, feedback);
        if (oLog.isDebugEnabled()) {
          oLog.debug("Posting exception report to reply queue");
        }
        sendResponseMessage(aMessage, report);
      }
    }
    catch (Exception ex2) {
      oLog.warn("Caught exception, ignoring", ex2);
    }

  }

  /**
   * Read the headers of the incoming MQ message and copy them as pairs into
   * the hash table of request header/values that we will send to the service
   * processing logic.
   * @param aMessage the incoming MQ request message
   * @param aSvcProps a structure that contains the service definition info
   * for the requested service method
   * @param aSvc The service API object that encapsulates request/response
   * data that will be used by the service provider implementation, and that
   * we use to provide request/headers/params
   */
  private void readRequestHeaders(MQMessage aMessage, MQServiceProperties aSvcProps, ServiceAPI aSvc)
  {
    // Extract configured header info and build matching header/value pairs
    //
    byte[] headers = aSvcProps.mHeaders;
    for (int i = 0; i < headers.length; ++i) {
      String headerName = null;
      String headerVal = null;
      switch (headers[i]) {
        case MQServiceProperties.HEADER_MSGTYPE :
          headerName = "msgtype";
          headerVal = String.valueOf(aMessage.messageType);
          break;
        case MQServiceProperties.HEADER_EXPIRY :
          headerName = "expiry";
          headerVal = String.valueOf(aMessage.expiry);
          break;
        case MQServiceProperties.HEADER_FEEDBACK :
          headerName = "feedback";
          headerVal = String.valueOf(aMessage.feedback);
          break;
        case MQServiceProperties.HEADER_ENCODING :
          headerName = "encoding";
          headerVal = String.valueOf(aMessage.encoding);
          break;
        case MQServiceProperties.HEADER_CHARSET :
          headerName = "charset";
          headerVal = String.valueOf(aMessage.characterSet);
          break;
        case MQServiceProperties.HEADER_FORMAT :
          headerName = "format";
          headerVal = aMessage.format;
          break;
        case MQServiceProperties.HEADER_PRIORITY :
          headerName = "priority";
          headerVal = String.valueOf(aMessage.priority);
          break;
        case MQServiceProperties.HEADER_PERSISTENCE :
          headerName = "persistence";
          headerVal = String.valueOf(aMessage.persistence);
          break;
        case MQServiceProperties.HEADER_MSGID :
          headerName = "msgid";
          headerVal = new String(encode(aMessage.messageId));
          break;
        case MQServiceProperties.HEADER_CORRELID :
          headerName = "correlid";
          headerVal = new String(encode(aMessage.correlationId));
          break;
        case MQServiceProperties.HEADER_REPLYQ :
          headerName = "replytoq";
          headerVal = new String(aMessage.replyToQueueName);
          break;
        case MQServiceProperties.HEADER_REPLYQMGR :
          headerName = "replytoqmgr";
          headerVal = new String(aMessage.replyToQueueManagerName);
          break;
        case MQServiceProperties.HEADER_USERID :
          headerName = "userid";
          headerVal = aMessage.userId;
          break;
        case MQServiceProperties.HEADER_APPIDDATA :
          headerName = "appiddata";
          headerVal = new String(aMessage.applicationIdData);
          break;
        case MQServiceProperties.HEADER_VERSION :
          headerName = "version";
          headerVal = new String(Integer.toString(aMessage.getVersion()));
          break;
        case MQServiceProperties.HEADER_REPORT :
          headerName = "report";
          headerVal = new String(Integer.toString(aMessage.report));
          break;
        case MQServiceProperties.HEADER_BACKOUTCOUNT:
          headerName = "backoutcount";
          headerVal = new String(Integer.toString(aMessage.backoutCount));
          break;
        case MQServiceProperties.HEADER_ACCOUNTINGTOKEN:
          headerName = "accountingtoken";
          headerVal = new String(encode(aMessage.accountingToken));
          break;
        case MQServiceProperties.HEADER_PUTAPPLTYPE:
          headerName = "putappltype";
          headerVal = new String(Integer.toString(aMessage.putApplicationType));
          break;
        case MQServiceProperties.HEADER_PUTAPPLNAME:
          headerName = "putapplname";
          headerVal = new String(aMessage.putApplicationName);
          break;
        case MQServiceProperties.HEADER_PUTDATETIME:
          headerName = "putdatetime";
          headerVal = new String(Long.toString(aMessage.putDateTime.getTime().getTime()));
          break;
        case MQServiceProperties.HEADER_APPLORIGINDATA:
          headerName = "applorigindata";
          headerVal = new String(aMessage.applicationOriginData);
          break;
        default :
          break;
      }
      aSvc.setRequestHeader(headerName, headerVal);
    }

  }

  /**
   * Read the data from the message buffer and package it up into a form
   * that our service processing logic will recognize.  The body of this
   * message contains arbitrary parameter data.
   * @param aMessage the MQ message to be processed
   * @param aSvcProps the properties of the requested service, which we use
   * to interpret the incoming message parameters
   * @param aSvc the service API object that encapsulates the request and
   * response info for processing the raw request, and for building the raw
   * response that goes back over MQ
   */
  private void readRequestData(MQMessage aMessage, MQServiceProperties aSvcProps, ServiceAPI aSvc)
    throws IOException
  {
    // Update data volume
    aSvc.addDataVolumeSize(aMessage.getDataLength());

    // Extract configured data definitions and use them to read
    // the MQ message data.  Pull it out into individual parameters
    // (no components or specific encoding), and add each parm to the
    // request parameter list.  This can be individually wrapped by
    // request/response processing logic.
    //
    byte[] dataTypes = aSvcProps.mDataTypes;
    int[] dataOffsets = aSvcProps.mDataOffsets;
    int[] dataLengths = aSvcProps.mDataLengths;
    int[] dataMapping = aSvcProps.mDataMapping;
    Object dataVal = null;
    int dataOffset = -1;
    int dataLength = 0;
    for (int i = 0; i < dataTypes.length; ++i) {
      dataVal = null;
      dataOffset = dataOffsets[i];
      dataLength = dataLengths[i];

      // Set position as requested before reading parm
      if (dataOffset > 0) {
        aMessage.setDataOffset(dataOffset);
      }

      // Read the parameter according to its configured type; length
      // prefixed strings are limited to 1M and byte arrays to 100M
      switch (dataTypes[i]) {
        case MQServiceProperties.TYPE_STRING :
          if (dataLength <= 0) {
            // Read dynamic length prefix
            dataLength = aMessage.readInt();
          }
          if( dataLength < 0 )
            throw new PRRuntimeException( "Attempting to read string from MQ with negative length.  Check length prefix on string data." );
          if( dataLength > 1048576 )
            throw new PRRuntimeException( "Attempting to read string from MQ > 1M in length.  Check length prefix on string data." );
          if( dataLength > aMessage.getDataLength() )
            throw new EOFException( "String length " + dataLength + " exceeds remaining message data" );
          dataVal = aMessage.readString(dataLength);
          break;
        case MQServiceProperties.TYPE_ALLCHARS :
          // Read the whole message as characters
          PRServiceUtilsPriv svcUtilsPriv = PRServiceUtilsPriv.getInstance();
          dataLength = aMessage.getDataLength();
          dataVal = svcUtilsPriv.readFullMessage( aMessage );
          if( oLog.isDebugEnabled() )
            oLog.debug( "ALL CHARS [" + dataVal + "]" );
          break;
        case MQServiceProperties.TYPE_BYTES :
          if (dataLength <= 0) {
            // Read dynamic length prefix
            dataLength = aMessage.readInt();
          }
          if( dataLength < 0 )
            throw new PRRuntimeException( "Attempting to read data from MQ with negative length.  Check length prefix on data." );
          if( dataLength > 104857600 )
            throw new PRRuntimeException( "Attempting to read string from MQ > 100M in length.  Check length prefix on data." );
          if( dataLength > aMessage.getDataLength() )
            throw new EOFException( "Data length " + dataLength + " exceeds remaining message data" );
          byte[] dataBuf = new byte[dataLength];
          aMessage.readFully(dataBuf);
          dataVal = dataBuf;
          break;
        case MQServiceProperties.TYPE_ALLBYTES :
          dataLength = aMessage.getDataLength();
          byte[] allDataBuf = new byte[dataLength];
          aMessage.readFully(allDataBuf);
          dataVal = allDataBuf;
          break;
        case MQServiceProperties.TYPE_INT :
          // Read fixed-length data
          dataVal = IntegerPool.get(aMessage.readInt());
          break;
        case MQServiceProperties.TYPE_DOUBLE :
          dataVal = new Double(aMessage.readDouble());
          break;
        case MQServiceProperties.TYPE_BOOLEAN :
          dataVal = new Boolean(aMessage.readBoolean());
          break;
        default :
          break;
      }

      // Copy data to a service parm to make data available
      // to the service processing logic
      //
      if (oLog.isDebugEnabled()) {
        oLog.debug("Adding request parameter '" + (dataMapping[i] == MQServiceProperties.MAPTO_PASSWORD ? "********" : dataVal) + "'");
      }
      aSvc.addRequestParameter(dataVal);

      // If configured, copy this data value into vars where listener
      // will be able to find it if/when the message is processed by
      // the listener thread
      //
      switch (dataMapping[i]) {
        case MQServiceProperties.MAPTO_REQ_ID :
          if (dataVal instanceof String) {
            mReqID = (String)dataVal;
          }
          break;
        case MQServiceProperties.MAPTO_USERNAME :
          if (dataVal instanceof String) {
            mReqUserName = (String)dataVal;
          }
          break;
        case MQServiceProperties.MAPTO_PASSWORD :
          if (dataVal instanceof String) {
            mReqPassword = (String)dataVal;
          }
          break;
        default :
          break;
      }
    }

  }

  /**
   * Create a response message apropriate to the processing of the incoming
   * request, but don't fill with results of request processing.
   * @param aMessage the incoming MQ message.  We use this to complete required
   * headers on our buffer.
   */
  private MQMessage createResponseMessage(MQMessage aMessage)
  {
    // Create a message buffer in which to prepare our response
    //
    MQMessage response = new MQMessage();

    // Build headers appropriate to a response to the request
    //
    response.messageType = MQC.MQMT_REPLY;
    if (testFlag(aMessage.report, MQC.MQRO_PASS_MSG_ID)) {
      if (oLog.isDebugEnabled()) {
        oLog.debug("Passing request message ID to response message ID");
      }
      response.messageId = aMessage.messageId;
    }
    if (testFlag(aMessage.report, MQC.MQRO_PASS_CORREL_ID)) {
      if (oLog.isDebugEnabled()) {
        oLog.debug("Passing request correlation ID to response correlation ID");
      }
      response.correlationId = aMessage.correlationId;
    }
    else {
      if (oLog.isDebugEnabled()) {
        oLog.debug("Copying request message ID to response correlation ID");
      }
      response.correlationId = aMessage.messageId;
    }
    response.expiry = aMessage.expiry;
    response.encoding = aMessage.encoding;
    response.characterSet = aMessage.characterSet;
    response.format = aMessage.format;
    response.priority = aMessage.priority;
    response.persistence = aMessage.persistence;
    response.userId = aMessage.userId;
    response.applicationIdData = aMessage.applicationIdData;

    return response;
  }

  /**
   * Copy configured header values into the response header.  These are
   * the values set into the servie response via the ServiceAPI by
   * the service provider implementation
   * @param aSvc the context for this provider, including all response info
   */
  private void writeResponseHeaders(ServiceAPI aSvc, MQMessage aResponse)
  {
    // For each header saved in response hash table, copy
    // it into the response MQ message header.
    //
    String headerName = null;
    String headerVal = null;
    Iterator iter = aSvc.getResponseHeaderKeys();
    while (iter.hasNext()) {
      headerName = (String)iter.next();
      headerVal = aSvc.getResponseHeaderValue(headerName);
      if (oLog.isDebugEnabled()) {
        oLog.debug("Setting response header '" + headerName + "' to '" + headerVal + "'");
      }
      if (headerName.equalsIgnoreCase("msgtype")) {
        aResponse.messageType = Integer.decode(headerVal).intValue();
      }
      else
        if (headerName.equalsIgnoreCase("expiry")) {
          aResponse.expiry = Integer.decode(headerVal).intValue();
        }
        else
          if (headerName.equalsIgnoreCase("feedback")) {
            aResponse.feedback = Integer.decode(headerVal).intValue();
          }
          else
            if (headerName.equalsIgnoreCase("encoding")) {
              aResponse.encoding = Integer.decode(headerVal).intValue();
            }
            else
              if (headerName.equalsIgnoreCase("charset")) {
                aResponse.characterSet = Integer.decode(headerVal).intValue();
              }
              else
                if (headerName.equalsIgnoreCase("format")) {
                  aResponse.format = headerVal;
                }
                else
                  if (headerName.equalsIgnoreCase("priority")) {
                    aResponse.priority = Integer.decode(headerVal).intValue();
                  }
                  else
                    if (headerName.equalsIgnoreCase("persistence")) {
                      aResponse.persistence = Integer.decode(headerVal).intValue();
                    }
                    else
                      if (headerName.equalsIgnoreCase("msgid")) {
                        aResponse.messageId = decode(headerVal);
                      }
                      else
                        if (headerName.equalsIgnoreCase("correlid")) {
                          aResponse.correlationId = decode(headerVal);
                        }
                        else
                          if (headerName.equalsIgnoreCase("userid")) {
                            aResponse.userId = headerVal;
                          }
                          else
                            if (headerName.equalsIgnoreCase("appiddata")) {
                              aResponse.applicationIdData = headerVal;
                            }
                            else
                              if (headerName.equalsIgnoreCase("accountingtoken")) {
                                aResponse.accountingToken = decode(headerVal);
                              }
    }

  }

  /**
   * Copy the response parameters from the service response API into the
   * buffer that contains the data we will send back over MQ.
   * @param aSvc the service API object for this listener thread
   * @param aResponse the MQ response package we're writing to put in to the reply
   * queue.
   */
  private void writeResponseData(ServiceAPI aSvc, MQMessage aResponse)
    throws IOException
  {
    // Write response data - aResponse already has correct message type
    // and correlation IDs, based on what the request message had in it.
    //
    int paramCount = aSvc.getResponseParameterCount();
    String dataType = null;
    Object dataVal = null;
    int dataOffset = -1;
    int dataLength = 0;
    for (int n = 0; n < paramCount; ++n) {
      dataType = aSvc.getResponseParameterType(n);
      dataVal = aSvc.getResponseParameterValue(n);
      dataOffset = aSvc.getResponseParameterOffset(n);
      dataLength = aSvc.getResponseParameterLength(n);
      if (oLog.isDebugEnabled()) {
        oLog.debug("Setting " + dataType + " response parameter " + (n + 1) + " to '" + dataVal + "'");
      }

      // Set position as requested
      if (dataOffset > 0) {
        aResponse.setDataOffset(dataOffset);
      }

      // Interpret data as type requested.  Types are:
      //   string:   chars dynamic length w/prefix, or w/fixed length
      //   allchars: all chars to end of message .. just one parm
      //   bytes:    bytes dynamic length w/prefix, or w/fixed length
      //   allbytes: all bytes to end of message .. just one parm
      //   int:      32-bit integer
      //   double:   64-bit real number
      //   boolean:  boolean value
      if (dataType.equalsIgnoreCase("string")) {
        String stringVal = (String)dataVal;
        if (dataLength > 0) {
          // Write fixed length string, padded with spaces
          int stringLength = stringVal.length();
          for (int i = 0; i < dataLength; ++i) {
            if (i < stringLength) {
              aResponse.writeChar(stringVal.charAt(i));
            } else {
              aResponse.writeChar((int)' ');
            }
          }
        } else {
          // Write data length, then string
          aResponse.writeInt(stringVal.length());
          aResponse.writeString(stringVal);
        }
      } else if (dataType.equalsIgnoreCase("allchars")) {
        String stringVal = (String)dataVal;
        // Character set encoding should be in MQ message hdrs
        aResponse.writeString(stringVal);
      } else if (dataType.equalsIgnoreCase("bytes")) {
        byte[] dataBuf = (byte[])dataVal;
        if (dataLength > 0) {
          // Write fixed length byte array, padded with zeros
          for (int i = 0; i < dataLength; ++i) {
            if (i < dataBuf.length) {
              aResponse.write(dataBuf[i]);
            } else {
              aResponse.write((int)0);
            }
          }
        } else {
          // Write data length, then bytes
          aResponse.writeInt(dataBuf.length);
          aResponse.write(dataBuf);
        }
      } else if (dataType.equalsIgnoreCase("allbytes")) {
        byte[] dataBuf = (byte[])dataVal;
        // Just write all bytes to MQ message
        aResponse.write(dataBuf);
      } else if (dataType.equalsIgnoreCase("int")) {
        aResponse.writeInt(((Integer)dataVal).intValue());
      } else if (dataType.equalsIgnoreCase("double")) {
        aResponse.writeDouble(((Double)dataVal).doubleValue());
      } else if (dataType.equalsIgnoreCase("boolean")) {
        aResponse.writeBoolean(((Boolean)dataVal).booleanValue());
      }
    }

  }

  /**
   * This method is called when processing of the incoming request triggers
   * a report response, which means that some part of the normal flow through
   * the service provider logic got derailed.
   * @param aMessage the message that caused the problem
   * @param aFeedback the error code to send back to the caller
   * @return the message to send into the reply queue
   */
  private MQMessage createExceptionReport(MQMessage aMessage, int aFeedback)
  {
    // Create a message buffer in which to prepare our response
    //
    MQMessage report = new MQMessage();

    // Build headers appropriate to a response to the request
    //
    report.messageType = MQC.MQMT_REPORT;
    report.feedback = aFeedback;
    if (testFlag(aMessage.report, MQC.MQRO_PASS_MSG_ID)) {
      if (oLog.isDebugEnabled()) {
        oLog.debug("Passing request MID to response MID");
      }
      report.messageId = aMessage.messageId;
    }
    if (testFlag(aMessage.report, MQC.MQRO_PASS_CORREL_ID)) {
      if (oLog.isDebugEnabled()) {
        oLog.debug("Passing request CID to response CID");
      }
      report.correlationId = aMessage.correlationId;
    }
    else {
      if (oLog.isDebugEnabled()) {
        oLog.debug("Copying request MID to response CID");
      }
      report.correlationId = aMessage.messageId;
    }

    try {
      // If necessary, copy 'bad' message data into the report message
      //
      int msgLen = aMessage.getMessageLength();
      if (testFlag(aMessage.report, (MQC.MQRO_EXCEPTION_WITH_FULL_DATA)) || (testFlag(aMessage.report, MQC.MQRO_EXCEPTION_WITH_DATA) && msgLen <= 100)) {
        if (oLog.isDebugEnabled()) {
          oLog.debug("Returning " + msgLen + " bytes of data");
        }
        byte[] msgData = new byte[msgLen];
        aMessage.setDataOffset(0);
        aMessage.readFully(msgData);
        report.write(msgData);
      }
      else if (testFlag(aMessage.report, MQC.MQRO_EXCEPTION_WITH_DATA)) {
        if (oLog.isDebugEnabled()) {
          oLog.debug("Returning 100 bytes of data");
        }
        byte[] msgData = new byte[100];
        aMessage.setDataOffset(0);
        aMessage.readFully(msgData, 0, 100);
        report.write(msgData);
      }
    }
    catch (IOException ex) {
      // Couldn't create response message
      oLog.warn("Caught exception building MQ exception report, ignoring", ex);
    }

    // Log this problem
    if (oLog.isDebugEnabled()) {
      int errCode = aFeedback - 65536;
      oLog.debug("Encountered error condition");
      oLog.debug("Error Code: " + errCode);
    }

    return report;
  }

  /**
   * Send the message tracked in aResponse to the reply queue designated in
   * the incoming request message.
   * @param aMessage incoming request message that we are replying to, or for
   * which we are returning an exception/error message
   * @param aResponse the message we put into the reply queue
   */
  private void sendResponseMessage(MQMessage aMessage, MQMessage aResponse)
    throws MQException
  {
    // Set MQ putMessage options
    //
    MQPutMessageOptions pmo = new MQPutMessageOptions();
    pmo.options = MQC.MQPMO_SET_IDENTITY_CONTEXT;

    // Identify the queue to which we are going to send the message
    //
    String queueMgrName = aMessage.replyToQueueManagerName.trim();
    String queueName = aMessage.replyToQueueName.trim();
    if (oLog.isDebugEnabled()) {
      oLog.debug("Reply Queue Manager: " + queueMgrName);
      oLog.debug("Reply Queue Name:    " + queueName);
    }
    MQQueue queue = null;
    if (oLog.isDebugEnabled()) {
      oLog.debug("Accessing reply queue");
    }
    if (queueMgrName.equals(mQueueMgrName)) {
      queue = mQueueMgr.accessQueue(queueName, MQC.MQOO_SET_IDENTITY_CONTEXT + MQC.MQOO_OUTPUT);
    }
    else {
      queue = mQueueMgr.accessQueue(queueName, MQC.MQOO_SET_IDENTITY_CONTEXT + MQC.MQOO_OUTPUT, queueMgrName, null, null);
    }

    // Send the message and close the queue
    //
    if (oLog.isDebugEnabled()) {
      oLog.debug("Putting response message on reply queue");
    }
    try {
      queue.put(aResponse, pmo);
    }
    finally {
      if (oLog.isDebugEnabled()) {
        oLog.debug("Closing reply queue");
      }
      queue.close();
    }

  }

  /**
   * Connect to the queue manager.  This is synchronized because the
   * connection settings are held in the shared MQEnvironment.
   */
  private static synchronized MQQueueManager connectQueueMananger(String queueManagerName, String hostName, int port, String channel,
                                                                 String userID, String password, boolean useBindings)
    throws MQException
  {
    MQQueueManager queueManager = null;
    if( useBindings ) {
      if( oLog.isDebugEnabled() )
        oLog.debug( "Using bindings transport." );
      MQEnvironment.properties.put( "transport", "MQSeries Bindings" );
      MQEnvironment.hostname = null;
      MQEnvironment.userID = userID;
      MQEnvironment.password = password;
    }
    else {
      if( oLog.isDebugEnabled() )
        oLog.debug( "Using client connection." );
      MQEnvironment.properties.put( "transport", "MQSeries Client" );
      MQEnvironment.hostname = hostName;
      MQEnvironment.port = port;
      MQEnvironment.channel = channel;
      MQEnvironment.userID = userID;
      MQEnvironment.password = password;
    }

    // Attemp to connect to the queue manager
    //
    if (oLog.isDebugEnabled()) {
      oLog.debug("Connecting to Queue Manager " + queueManagerName + "...");
    }
    queueManager = new MQQueueManager(queueManagerName);
    if (oLog.isDebugEnabled()) {
      oLog.debug("...connected.");
    }
    return queueManager;
  }

  /**
   * Check for reply to queue, set to response queue if configured
   * to do so.
   *
   * @param aMessage - the incoming message
   * @return boolean - true if reply to queue is found, otherwise false
   */
  private boolean checkReplyToQueue(MQMessage aMessage)
  {
    // if MQQueuePriority is 'Prefer Listener' then we set reply-to
    // to configured response queue
    if( mQueuePriority.equals("PreferListener") ) {
      aMessage.replyToQueueName = mResQueueName;
      aMessage.replyToQueueManagerName = mResQueueMgrName;
    }

    // Check to see if a reply queue was passed in in the request
    //
    String replyToQ = (aMessage.replyToQueueName == null ? null : aMessage.replyToQueueName.trim());
    return (replyToQ != null && replyToQ.length() > 0);
  }

  /**
   * Test for the presence of a specific constant value in the report
   * parameter of the current message buffer.
   * @param aVal integer value that holds bitmask
   * @param aFlag the specific flag we're interested in
   * @return true if the flag bit is set to 1, false otherwise
   */
  private static boolean testFlag(int aVal, int aFlag)
  {
    return ((aVal & aFlag) == aFlag);
  }

  /**
   * Set a specific bit in the bitmask value.
   * @param aVal current value of bitmask
   * @param aFlag the bit to set
   * @return integer value of bitmask with aFlag set to 1
   */
  private static int setFlag(int aVal, int aFlag)
  {
    return (aVal | aFlag);
  }

  public String getTypeTag()
  {
    return ("MQ");
  }

  private static class MQApplicationException extends Exception
  {
      static final long serialVersionUID = 1605070119251920000L; 
      private final MQListener listener;
    int     feedBack;

    MQApplicationException(MQListener listener, String msg, int feedback)
    {
      super(msg);
      this.listener = listener;
      feedBack = feedback;
    }
  }

  // Internal class - repository for MQ-specific stuff that we hold
  // on behalf of each service method associated with this listener
  //
  private class MQServiceProperties
  {
    public final static byte HEADER_UNKNOWN         = 0;
    public final static byte HEADER_MSGTYPE         = 1;
    public final static byte HEADER_EXPIRY          = 2;
    public final static byte HEADER_FEEDBACK        = 3;
    public final static byte HEADER_ENCODING        = 4;
    public final static byte HEADER_CHARSET         = 5;
    public final static byte HEADER_FORMAT          = 6;
    public final static byte HEADER_PRIORITY        = 7;
    public final static byte HEADER_PERSISTENCE     = 8;
    public final static byte HEADER_MSGID           = 9;
    public final static byte HEADER_CORRELID        = 10;
    public final static byte HEADER_REPLYQ          = 11;
    public final static byte HEADER_REPLYQMGR       = 12;
    public final static byte HEADER_USERID          = 13;
    public final static byte HEADER_APPIDDATA       = 14;
    public final static byte HEADER_VERSION         = 15;
    public final static byte HEADER_REPORT          = 16;
    public final static byte HEADER_BACKOUTCOUNT    = 17;
    public final static byte HEADER_REPLYTOQ        = 18;
    public final static byte HEADER_REPLYTOQMGR     = 19;
    public final static byte HEADER_ACCOUNTINGTOKEN = 20;
    public final static byte HEADER_PUTAPPLTYPE     = 21;
    public final static byte HEADER_PUTAPPLNAME     = 22;
    public final static byte HEADER_PUTDATETIME     = 23;
    public final static byte HEADER_APPLORIGINDATA  = 24;

    public final static byte TYPE_UNKNOWN    = 0;
    public final static byte TYPE_STRING     = 1;
    public final static byte TYPE_ALLCHARS   = 2;
    public final static byte TYPE_BYTES      = 3;
    public final static byte TYPE_ALLBYTES   = 4;
    public final static byte TYPE_INT        = 5;
    public final static byte TYPE_DOUBLE     = 6;
    public final static byte TYPE_BOOLEAN    = 7;

    public final static byte MAPTO_REQ_ID         = 1;
    public final static byte MAPTO_USERNAME       = 2;
    public final static byte MAPTO_PASSWORD       = 3;
    public final static byte MAPTO_PARAMETER      = 4;
    public final static byte MAPTO_REMOTELOGHOST  = 5;
    public final static byte MAPTO_REMOTELOGPORT  = 6;

    public final static byte REQ_INIT_NEW = 1;
    public final static byte REQ_INIT_REQ = 2;

    // Define the attributes we use in this MQ service listener implementation
    //
    public byte     mReqInit      = 0;

    public byte[]   mHeaders      = null;

    public byte[]   mDataTypes    = null;
    public int[]    mDataLengths  = null;
    public int[]    mDataOffsets  = null;
    public int[]    mDataMapping  = null;

  }

  // Base64-encode a byte value, prefixed with the "{b64}" tag
  private static String encode( byte[] value )
  {
    StringBuffer buffer = StringBufferFactory.acquire(128);
    try {
      buffer.append("{b64}");
      buffer.append(new String(Base64Util.encode(value)));
      return buffer.toString();
    } finally {
      StringBufferFactory.release(buffer);
    }
  }

  private static byte[] decode( String value )
  {
    if ( value != null &&
         value.length() > 5 && 
         value.startsWith("{b64}") ) {
      return Base64Util.decodeToByteArray(value.substring(5));
    } else {
      return value.getBytes();
    }
  }

  static Class loadClass(String className)
  {
      try
      {
          return Class.forName(className);
      } 
      catch(ClassNotFoundException exception)
      {
          throw new NoClassDefFoundError(exception.getMessage());
      }
      
  }
  
  /**
   * Static initializer to disable MQSeries tracing
   */
  static
  {
    MQEnvironment.disableTracing();
    MQException.log = null;
  }

}
