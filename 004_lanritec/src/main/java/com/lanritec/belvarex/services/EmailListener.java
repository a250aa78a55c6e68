package com.lanritec.belvarex.services;

import com.lanritec.belvarex.crypto.PRCryptoImpl;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.priv.LogContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;
import com.lanritec.belvarex.pub.database.LockManager;
import com.lanritec.belvarex.pub.util.Base64Util;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.services.email.EmailHelper;
import com.lanritec.belvarex.services.soap.SOAPService;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

/**
 * An email listener uses email to receive a service request and
 * email to return a service response.
 */
public class EmailListener extends ServiceListenerBase {
    
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Ltd.";
    public static final String VERSION = ModuleVersion.register("$Id: EmailListener.java,v 1.55 2007/04/26 17:41:22 jdoe Exp $");
    
    public static final int EMAIL_FIRST = 1;
    
    /** Constant specifying that email is requesting an invalid method name.*/
    public static final int ERR_INVALID_METHOD_NAME = 1;
    
    /** Constant specifying that email is requesting an invalid requestor ID.*/
    public static final int ERR_INVALID_REQUESTOR_ID = 2;
    
    /** Constant specifying that an error occurred with the response data.*/
    public static final int ERR_INVALID_RESPONSE_DATA = 3;
    
    /** Constant specifying that no method name was provided as part of the email request.*/
    public static final int ERR_MISSING_METHOD_NAME = 4;
    
    /** Constant specifying that no requestor ID was provided as part of the email request.*/
    public static final int ERR_MISSING_REQUESTOR_ID = 5;
    
    /** Constant specifying that a request ID provided as part of the email request has expired.*/
    public static final int ERR_REQUESTOR_EXPIRED = 6;
    
    /** Constant specifying that the email request resulted in a service error.*/
    public static final int ERR_SERVICE_FAILED = 7;
    
    /** Constant specifying the some unknown error has occurred generating the email response.*/
    public static final int ERR_UNEXPECTED_ERROR = 8;
    
    /** general token for requestors assigned across several listener iterations */
    private static final int REQUESTOR_TYPE_WORK = 0;
    /** token for a requestor assigned for the lifetime of the listener to "own" the lock on the mailbox */
    private static final int REQUESTOR_TYPE_LOCK = 1;
    
    /** classname for SSL sockets */
    private static final String SSL_FACTORY = "javax.net.ssl.SSLSocketFactory";
    
    /** Logging helper */
    private static final LogHelper oLog = new LogHelper(EmailListener.class);
    /** milliseconds to wait after an error before trying again */
    private static final long EXCEPTION_BLACKOUT = 5000L;
    /** number of attempts to load a message */
    private static final int MAX_RETRY = 3;
    
    /** 
     * the folder to check for messages
     */
    private String mFolder = null;
    
    /**
     * Latency (sleep period) when passing through the listener run
     * loop (via <code>sleep</code>). The latency specifies the amount
     * of time (in seconds) that the listener waits to service the next
     * batch of messages.
     */
    private int mLatency;
    
    /** 
     * The max number of messages to process in one pass through the listener
     * loop. If set to "0" then an unlimited number of messages are processed.
     */
    private int mMaxMessages;
    
    /**
     * The max number of seconds that the listener spends processing messages during a
     * single pass through the listener loop.
     */
    private int mMaxTime;
    
    private String mPackageName = null;
    private String mClassName = null;
    private String mServerName = null;
    private String mResponseServerName = null;
    private String mListenerName = null;
    private String mFullName = null;
    /**
     * Definition of an email listeners message format; valid values include:
     * XML and SOAP  
     */
    private String mFormat = null;
    /**
     * <code>MethodType</code> specifies the calling method to be executed.
     */
    private String mMethodName = null;
    /** Decoded textual body of the incoming email message.*/
    private String mEmailContent = null;
    /**
     * A map containing all of the service methods associated with this particular listener
     */
    private Map mMethodMap = new HashMap();
    
    private String mHostname = null;
    private int mPort = 0;
    private String mProtocol = null;
    private boolean mUseSSL = false;
    private String mUserID = null;
    private String mPassword = null;

    private Folder mMailBoxFolder = null;
    private Store mMailStore = null;
  
    private String mEmailSender;
    private String mEmailRecipient;
    private String mEmailSubject;
    private String mEmailSendAs;
    private String mRequestorUserID;
    private String mRequestorPassword;
    
    private ServiceEmailSettings mServiceMethod;
    private String mLockId;
    
    /**
     * The response host name for sending the response messages.
     */
    private String mRSHostName;
    /**
     * The response user ID for logging onto the response host.
     */
    private String mRSUserID;
    /**
     * The response host password.
     */
    private String mRSPassword;
    /**
     * id of requestor for processing the service requests
     */
    private String mWorkRequestorId = null;
    /**
     * id of requestor for polling the mailbox - "owns" the
     * lock on the mailbox
     */
    private String mLockRequestorId = null;
    
    // cache some package data to optimize throughput
    private ServicePackage mPackageData;
    
    public static final byte AS_ATTACHMENT = 1;
    public static final byte AS_INLINE = 2;

    
    public EmailListener(ClipboardPage aListenerPage) throws Exception
    {
        if ((aListenerPage == null) || !aListenerPage.getClassName().equals("Data-Admin-Connect-EmailListener")) {
            throw(new Exception("Data-Admin-Connect-EmailListener parameter is not valid"));    // programming error
        }
        
        // hook up the parent references so properties in the parent are accessible.
        EmailHelper.resolveListenerReferences((ClipboardPageAPI)aListenerPage);
        
        mPackageName = aListenerPage.getString("pyServicePackage");
        mClassName = aListenerPage.getString("pyServiceClass");
        mMethodName = aListenerPage.getString("pyMethod");
        mFormat = aListenerPage.getString("pyFormat");
        mRequestorUserID = aListenerPage.getString("pyBatchLoginID");
        mRequestorPassword = ServiceHelper.decodePassword(aListenerPage.getString("pyBatchLoginPassword"));
        mFolder = aListenerPage.getString("pyFolderName");
        mLatency = aListenerPage.getInteger("pyLatency");
        mMaxMessages = aListenerPage.getInteger("pyMaxMessage");
        mMaxTime = aListenerPage.getInteger("pyMaxProcessingTime");
        mServerName = aListenerPage.getString("pyServerName");
        mResponseServerName = aListenerPage.getString("pyResponseServerName");
        mListenerName = aListenerPage.getString("pyListenerName");
        mFullName = new StringBuffer().append(mServerName).append('.').append(mListenerName).toString();
        mLockId = new StringBuffer().append(mServerName).append('.').append(mFolder).toString();
        
        
        mEmailSendAs = aListenerPage.getString("pyReplyAsEmail");
        if (oLog.isDebugEnabled()) {
            if (mEmailSendAs == null || mEmailSendAs.length() == 0) {
         	    oLog.debug("Did not find a \"Send As\" address on Listener");
            }
            else {
                oLog.debug("\"Send As\" address found on Listener " + mEmailSendAs);
            }
        }
    }
    
    /**
     *  Load the server information and connect to the Email server.
     *  
     *  The setup() function loads the required properties from the server object and
     *  attempts to establish a connection with the Email source.  Once connected,
     *  the connection is closed and returned to the caller.  
     */
    public void setup(PRThread aThread) throws PRException {
        
        String serverClass = "Data-Admin-Connect-EmailServer";
                       
        ClipboardPage serverPage = aThread.createPage(serverClass, null);
        serverPage.putString("pyServerName", mServerName);
        serverPage = aThread.getDatabase().open(serverPage, false);
        
        if ((serverPage == null) || !serverPage.getClassName().equals(serverClass)) {
            throw(new PRException("Data-Admin-Connect-EmailServer instance not found for '" + mServerName + "'"));
        }
        
        // hook up the parent references so properties in the parent are accessible.
        EmailHelper.resolveServerReferences((ClipboardPageAPI)serverPage);
        
        if (mEmailSendAs == null || mEmailSendAs.length() == 0) {
			mEmailSendAs = serverPage.getString("pyReplyAsEmail");
            if (oLog.isDebugEnabled()) {
                if (mEmailSendAs == null || mEmailSendAs.length() == 0) {
             	    oLog.debug("Did not find a \"Send As\" address in Server");
                }
                else {
                    oLog.debug("\"Send As\" address configured on Server " + mEmailSendAs);
                }
            }
        }
        
        if (mResponseServerName != null && ! mResponseServerName.trim().equals("") && ! mResponseServerName.equals(mServerName)) {
            // The response server differs from the listener's server, so look it up.
            ClipboardPage responseServerPage = aThread.createPage(serverClass, null);
            responseServerPage.putString("pyServerName", mResponseServerName);
            // Response server name is specified, but no server (mis)configured, so lets get out of here.
            responseServerPage = aThread.getDatabase().open(responseServerPage, false);
            if (responseServerPage == null) {
                throw new PRException("Failed to open Data-Admin-Connect-EmailServer instace: " + mResponseServerName + " specified as a response email server for email listener: " + mServerName + "/" + mListenerName);
            }            
            EmailHelper.resolveServerReferences((ClipboardPageAPI)responseServerPage);
            
            mRSUserID = responseServerPage.getString("pyEmailUserID");
            mRSPassword = ServiceHelper.decodePassword(responseServerPage.getString("pyEmailPassword"));
            mRSHostName = responseServerPage.getString("pyEmailHostName");
            // lets test the connection - If it fails then lets throw an exception
            // and we don't progress.
            try {
                testConnectionToResponseServer();
            } catch (Exception ex) {
                throw new PRException("Failed to connect to " + mResponseServerName, ex);
            }
        }
    
        mHostname = serverPage.getString("pyEmailHostName");
        if ((mHostname == null) || (mHostname.length() == 0)) {
            throw(new PRException("Data-Admin-Connect-EmailServer mHostname not specified"));  // Data-Admin-Connect-EmailServer.pyEmailHostName
        }
        mPort = serverPage.getProperty("pyEmailPortNumber").toInteger();
        mProtocol = serverPage.getString("pyEmailProtocol");
        mUseSSL = serverPage.getBoolean("pyUseSSL");
        mUserID = serverPage.getString("pyEmailUserID");
        mPassword = serverPage.getString("pyEmailPassword");

        // With no port set, 110 is used for POP3 and 143 for IMAP; other protocols keep a port of
        // zero or below.
        if (mPort <= 0) {
            if (mProtocol.equalsIgnoreCase("pop3"))
                mPort = 110;
            else if (mProtocol.equalsIgnoreCase("imap")) mPort = 143;
        }

        ClipboardPage emailServicePage = null;
        // A blank method name skips the lookup, which is only acceptable for SOAP format since
        // every other format requires a Rule-Service-Email page below.
        if (mMethodName.length() > 0) {
            emailServicePage = ServiceHelper.getServiceMethod(aThread, "Email", "EmailDefault", "", mMethodName);
            if (emailServicePage == null) {
                throw(new PRException("Unable to start email listener '" + mServerName + "." + mListenerName + "'.  Please check that Data-Admin-ServicePackage instance 'EmailDefault' and Rule-Service-Email instance '" + mMethodName + "' both exist."));
            }
        }
        
        /*
         * For XML Email, we communicate directly with the service. For SOAP Email,
         * the Web service routes it to the service, so we do not need to do any
         * processing.  We'll attempt to connect, however, to verify that the
         * email server settings are valid.
         */
        if (!mFormat.equals("SOAP")) {
            if ((emailServicePage == null) || !emailServicePage.getClassName().equals("Rule-Service-Email")) {
                throw(new PRException("Rule-Service-Email parameter is not valid"));  // programming error
            }
            
            mServiceMethod = new ServiceEmailSettings();
            
            String reqInit = emailServicePage.getString("pyRequestorOptions");
            if (reqInit.equalsIgnoreCase("new")) {
                mServiceMethod.requestorInit = ServiceEmailSettings.REQ_INIT_NEW;
            }
            else if (reqInit.equalsIgnoreCase("req")) {
                mServiceMethod.requestorInit = ServiceEmailSettings.REQ_INIT_REQ;
            }
            
            ClipboardProperty headerList = emailServicePage.getProperty("pyRequestHeaders");    
            
            int headerCount = headerList.size();
    
            byte[] headers = new byte[headerCount];
            
            for (int j = 0; j < headerCount; j++) {
                ClipboardPage headerPage = headerList.getPageValue(j+1);
                String headerName = headerPage.getString("pyParameterName");
                
                // A single header row with an empty name means the request takes no headers, so an
                // empty array is stored; an empty name among several rows falls through to the
                // unrecognized-header error.
                if (headerName.length() == 0 && headerCount == 1) {
                    // this is okay - no parameters are expected in the request
                    headers = new byte[0];  // don't send any parameters on
                    break;
                }
                if (headerName.equalsIgnoreCase("cc")) {
                    headers[j] = ServiceEmailSettings.HEADER_CC;
                }
                else if (headerName.equalsIgnoreCase("date")) {
                    headers[j] = ServiceEmailSettings.HEADER_DATE;
                }
                else if (headerName.equalsIgnoreCase("from")) {
                    headers[j] = ServiceEmailSettings.HEADER_FROM;
                }
                else if (headerName.equalsIgnoreCase("subject")) {
                    headers[j] = ServiceEmailSettings.HEADER_SUBJECT;
                }
                else if (headerName.equalsIgnoreCase("to")) {
                    headers[j] = ServiceEmailSettings.HEADER_TO;
                }
                else {
                    throw(new PRException("Unrecognized header field: " + headerName));  // programming error
                }
            }
            
            mServiceMethod.headers = headers;
            
            ClipboardProperty prop = emailServicePage.getProperty("pyRequestParameters");
            // Only the first request parameter is used.
            ClipboardPage prop1 = prop.getPageValue(1);
            String htmlVal = prop1.getProperty("pyProcessingTextHTML").getStringValue();
            
            // Any value other than "attachment", including null, means HTML is treated inline.
            if (htmlVal != null && htmlVal.equals("attachment")) {
                mServiceMethod.processTextHtmlAs = AS_ATTACHMENT;
                if (oLog.isDebugEnabled()) {
                    oLog.debug("Content of emails with MIME type text/html will be handled as an attachment");
        	    }
            }
            else {
                mServiceMethod.processTextHtmlAs = AS_INLINE;
                if (oLog.isDebugEnabled()) {
            	    oLog.debug("Content of emails with MIME type text/html will be handled as inline");
        	    }
            }
        }
        
        // only done at startup, so as long as connecting, release right away
        // if exception noted we are done any way.
        try {
            emailConnect();
        } catch (Exception ex) 
        {
            throw new PRException("Email listener '" + mServerName + "." + mListenerName + "' failed to connect to Email Server", ex);
        }
        
       // setup only verifies the connection; each listener pass reconnects in oneIteration.
       emailDisconnect();
       
    }

  /**
   *  The email listener determines if there are any email requests to process.
   */
  public void run_() {

      try {
          mPackageData = ServiceRequestorPool.getPackageData("EmailDefault");
      } catch (PRException e) {
          oLog.error("Initialization failed, terminating listener " + mFullName, e);
          return;
      }
      
    if (oLog.isDebugEnabled()) {
      oLog.debug("Service Package: " + mPackageName);
      oLog.debug("Service Class: " + mClassName);
      for (Iterator methodIter = mMethodMap.keySet().iterator(); methodIter.hasNext(); ) {
          String mtdKey = (String) methodIter.next();
          oLog.debug("Service Method: " + mtdKey);
      }
      oLog.debug("Folder: " + mFolder);
      oLog.debug("Latency: " + mLatency);
      oLog.debug("Max. # of messages: " + mMaxMessages);
      oLog.debug("Max. processing time (seconds): " + mMaxTime);
      oLog.debug("Host: " + mHostname + ", mPort: " + mPort + ", mProtocol: " + mProtocol);
    }

    // Latency is configured in seconds and converted to milliseconds here; a value of 0 or less
    // becomes 300 seconds, so 300 turns into 300000 ms. This conversion runs once per run_, so
    // calling run_ twice would multiply again.
    if (mLatency <= 0)
        mLatency = 300;
    mLatency *= 1000;
    // Max time is also seconds converted to milliseconds; 0 or less means no time limit, since
    // emailProcess only checks the deadline when mMaxTime is above zero. For example 60 becomes
    // 60000 ms.
    if (mMaxTime <= 0)
        mMaxTime = 0;
    mMaxTime *= 1000;
    
    long sleepTime;
    try {

      while (!isStopping()) {      
          sleepTime = oneIteration();        
          // When running inside the E tier the loop does exactly one pass and returns, skipping
          // the sleep; the finally block still cleans up both requestors.
          if (isInEtier) return;
          sleep(sleepTime);
      }
      
    } catch (Throwable e) {
          oLog.error("Caught unhandled Throwable, terminating listener " + mFullName, e);
          reportError();
          setStateDisabled();
        } finally {
          // Work requestor is cleaned up after the lock requestor; both calls return early when
          // the id is null or the requestor is already gone, so they are harmless if a requestor
          // was never established.
          cleanupRequestor(1);
          cleanupRequestor(0);
        }
  }

  private long oneIteration()
  {
      // lock the mailbox before we start 
      if (!lockInbox()) {
          // Failing to get the lock, for instance because another node holds it, makes this pass
          // wait EXCEPTION_BLACKOUT (5 seconds) instead of the full latency before trying again.
          return EXCEPTION_BLACKOUT;
      }
      try {
          emailConnect();
          Message[] messages = emailReceive();
          if (oLog.isDebugEnabled()) 
              oLog.debug("Received " + messages.length + " emails.");
          emailProcess(messages);
          return mLatency;
      } catch (Throwable th) {
          oLog.error("Unexpected ", th);
       
          return EXCEPTION_BLACKOUT;
      } finally {
          emailDisconnect();
          // make sure we release the lock
          releaseInbox();
      }
  }
  private boolean lockInbox() {
      try {
          // This locks the mailbox, so do not log out until finished with the email.
          establishRequestor(REQUESTOR_TYPE_LOCK);
          PRRequestorImpl requestor = (PRRequestorImpl)PRNodeImpl.retrieveRequestor(mLockRequestorId, true);
          // The lock requestor must outlive all iterations because it owns the mailbox lock;
          // Integer.MAX_VALUE keeps it from timing out.
          requestor.setDeleteTimeout(Integer.MAX_VALUE);
          PRThread thread = requestor.getThread("STANDARD");
          LockManager lockManager = thread.getDatabase().getLockManager();
          // The lock id is "server.folder", so any two listeners polling the same folder on the
          // same server exclude each other, whatever their listener names.
          boolean gotLock = lockManager.lock(mLockId, false);
          if (oLog.isDebugEnabled()) 
              oLog.debug("attempt to lock " + mLockId + " : " + gotLock);
          return gotLock;
      } catch (Throwable th) {
          oLog.error("Error establishing lock on INBOX. Lock Id " + mLockId, th);
          return false;
      } 
      
  }
  /**
   * Use only the lock requestor to release the INBOX lock
   */
  private void releaseInbox() {
      try {
          PRRequestorImpl requestor = (PRRequestorImpl)PRNodeImpl.retrieveRequestor(mLockRequestorId, true);
          if (requestor == null)
              throw new PRRuntimeException("Lock requestor " + mLockRequestorId + " is not available!");
          PRThread thread = requestor.getThread("STANDARD");
          // The processing thread is set before unlocking so the lock manager acts for the lock
          // requestor, which is the owner of the lock taken in lockInbox.
          requestor.setProcessingThread(thread);
          LockManager lockManager = thread.getDatabase().getLockManager();
          // All locks held by the lock requestor are released, not only mLockId.
          int locks = lockManager.unlockForRequestor();
          if (oLog.isDebugEnabled()) 
              oLog.debug("Unlocked " + locks + " locks.");
      } catch (Throwable th) {
          // Failures are logged but not rethrown, so a failed release never stops the listener
          // loop.
          oLog.error("Unexpected exception trying to release lock " + mLockId + " for requestor " + mLockRequestorId);
      }
      
  }
  /**
   * Connect to the email server and open the mailbox folder.
   */
  private void emailConnect() throws MessagingException {
            
    if (oLog.isDebugEnabled()) {
      oLog.debug("emailConnect");
    }

    Properties args = new Properties();
    // Only the store host is needed for receiving; the SMTP host entry is what a Transport.send on
    // the reply will use when no response server is configured.
    args.put("mail.smtp.host", mHostname);
    
    if (mUseSSL) {
        if (mProtocol.equals("imap")) {
            if (oLog.isDebugEnabled()) {
                oLog.debug("Using IMAP over SSL");
            }
            args.put("mail.imap.socketFactory.class", SSL_FACTORY);
            // Fallback is disabled so a failed SSL handshake raises an error rather than silently
            // retrying over a plain socket.
            args.put("mail.imap.socketFactory.fallback", "false");
        }
        else if (mProtocol.equals("pop3")) {
            if (oLog.isDebugEnabled()) {
                oLog.debug("Using POP3 over SSL");
            }
            args.put("mail.pop3.socketFactory.class", SSL_FACTORY);
            args.put("mail.pop3.socketFactory.fallback", "false");
        }
        else {
            oLog.error("Not using SSL, unrecognized protocol type: " + mProtocol);
        }
    }
    else {
        if (oLog.isDebugEnabled()) {
            oLog.debug("Not Using SSL");
        }
    }
    Session session = Session.getInstance(args, null);
    session.setDebug(oLog.isDebugEnabled());
    mMailStore = session.getStore(mProtocol);
    mMailStore.connect(mHostname, mPort, mUserID, ServiceHelper.decodePassword(mPassword));
    
    mMailBoxFolder = mMailStore.getFolder(mFolder);
    
    // The folder is opened read-write because messages get SEEN and DELETED flags, and the deletes
    // are expunged by close(true) in emailDisconnect.
    mMailBoxFolder.open(Folder.READ_WRITE);
  }
            
  /**
   * Connect to the Response email server - just making sure that the server is reachable.
   * An exception will result if it is not, only if the response server is set.
   * @throws MessagingException
   */
  private void testConnectionToResponseServer() throws MessagingException {
      Properties args = new Properties();
      args.put("mail.smtp.host", mRSHostName);
      args.put("mail.transport.protocol", "smtp");
      Session session = Session.getInstance(args, null);

      Transport transport = session.getTransport();
      // The connection is only opened and closed to prove the response server accepts these
      // credentials; setup fails when it does not.
      transport.connect(mRSHostName, mRSUserID, mRSPassword);
      transport.close();
  }
  private void emailDisconnect() {
    if (oLog.isDebugEnabled()) {
      oLog.debug("emailDisconnect");
    }

    try {          
      if (mMailBoxFolder != null) {
          // close(true) expunges messages flagged DELETED, so processed and bounce messages are
          // removed only at disconnect.
          mMailBoxFolder.close(true);
          mMailBoxFolder = null;
      }
      if (mMailStore != null) {
          mMailStore.close();
          mMailStore = null;
      }
    } catch (MessagingException e) {
      oLog.error("Caught MessagingException in listener " + mFullName, e);
      reportError();
    }
  }
  
  /**
   * Get the messages from the incoming mailbox and return them to the caller. 
   * @return the messages sitting in the mailbox
   */
  private Message[] emailReceive() {
      if (oLog.isDebugEnabled()) {
          oLog.debug("emailReceive");
      }

    Message[] messages = null;
    try {
      
          messages = mMailBoxFolder.getMessages();
          if (oLog.isDebugEnabled()) {
              oLog.debug("received : " + messages.length + " new messages");
          }
    } catch (Throwable th) {        
      oLog.error("Caught unexpected exception in listener.", th);
      reportError();
    }

    if (messages == null) messages = new Message[0];
    return messages;
  }

  /**
   * Process each unseen and undeleted message, within the message count and time limits
   */
  private void emailProcess(Message[] aMessages) throws MessagingException {

    if (oLog.isDebugEnabled()) {
      oLog.debug("Processing email");
    }

    int mCount = mMaxMessages;
    // A limit of 0 or less is treated as 99999 messages per pass.
    if (mCount <= 0) mCount = 99999;

    long endTime = 0;
    
    if (mMaxTime > 0) {
        endTime = Calendar.getInstance().getTime().getTime() + mMaxTime;
    }
    
    for (int j = 0; j < aMessages.length; j++) {

      Message mCurrentMsg = aMessages[j];
 
      // get the next non-proccessed and non-deleted message
      if (! mCurrentMsg.isSet(Flags.Flag.SEEN) && ! mCurrentMsg.isSet(Flags.Flag.DELETED)) {
          
          receivedRequest();
      
          handleRequest(mCurrentMsg);
          /*  limit the number of messages to process in one listener iteration
           */
          if (--mCount == 0) {
              break;
          }
          
          if (endTime > 0) {
              long now = Calendar.getInstance().getTime().getTime();
              if (now >= endTime) {
                  break;
              }
          }
      }
      
    }
  }
  
  private boolean handleSOAPRequest(Message aRequestMessage) throws PRException, IOException, MessagingException {

      
      ServiceAPI svc = new ServiceAPI();
      svc.setServiceType("SOAP");
      svc.setServicePackage(mPackageName);
      svc.setServiceClass(mClassName);
      
      svc.setCredentials(mRequestorUserID, mRequestorPassword);
      svc.setListenerPage(getListenerPage());

      if (!mPackageData.isStateless()) {
          establishRequestor(REQUESTOR_TYPE_WORK);
          svc.setRequestorId(mWorkRequestorId);
      }

      // The SOAP body is cast straight to String, so this path expects a single-part text message.
      String content = (String)aRequestMessage.getContent();
      svc.addRequestAttachment("SOAP", content);

      svc.addDataVolumeSize(content.getBytes().length);
      SOAPService.parseRequestData(content, svc);
      svc.processRequest();
      // figure the response content
      String responseData = SOAPService.getResponseData(svc);
      String responseType = svc.getResponseType();
      if (responseType != null && responseType.equalsIgnoreCase("none")) {
          if (oLog.isDebugEnabled()) 
              oLog.debug("Message type 'none' specified in the service response conditions, no response will be sent." );
      } else {
      // A response type of "none" suppresses the reply, but the request still counts as processed
      // and gets deleted.
      Message responseMessage = createResponseMessage(aRequestMessage);
      if (oLog.isDebugEnabled()) {
            oLog.debug("Writing response data");
      }
      writeSOAPResponseData(responseMessage, responseData);

      // Send the response
      if (oLog.isDebugEnabled()) {
          oLog.debug("Posting response data to reply queue");
      }
      sendResponseMessage(responseMessage);
     }

      return true;
  }

  private boolean handleNonSOAPRequest(Message aRequestMessage) throws PRException, MessagingException, IOException
  {
      boolean processed = false;
      
        if (oLog.isDebugEnabled()) {
            oLog.debug("Requested service method: " + mMethodName + ", mFormat: " + mFormat);
        }
        
        ServiceAPI svc = new ServiceAPI();
        svc.setServiceType("Email");
        svc.setServicePackage("EmailDefault");
        // The service class is the configured class from the listener page.
        svc.setServiceClass(mClassName);
        svc.setServiceMethod(mMethodName);
        svc.setCredentials(mRequestorUserID, mRequestorPassword);

        if (!mPackageData.isStateless()) {
            establishRequestor(REQUESTOR_TYPE_WORK);
            svc.setRequestorId(mWorkRequestorId);
        }

        // Returns false for bounces and auto-replies, in which case no service is called and the
        // message is only marked seen.
        if (extractMessageContent(aRequestMessage, svc)) {
            if (oLog.isDebugEnabled()) 
                oLog.debug("Process request using service API.");
            
            svc.processRequest();
            String responseType = svc.getResponseType();
            if (responseType != null && responseType.equalsIgnoreCase("none")) {
                if (oLog.isDebugEnabled()) 
                    oLog.debug("Message type 'none' specified in the service response conditions, no response will be sent." );
            } else {
            
            Message responseMessage = createResponseMessage(aRequestMessage);
            if (oLog.isDebugEnabled()) {
                oLog.debug("Writing response headers");
            }
            writeResponseHeaders(aRequestMessage, svc, responseMessage);
                
            if (oLog.isDebugEnabled()) {
                    oLog.debug("Writing response data");
            }
            writeResponseData(aRequestMessage, svc, responseMessage);
    
            // Send the response
            if (oLog.isDebugEnabled()) {
                oLog.debug("Posting response data to reply queue");
            }
            sendResponseMessage(responseMessage);
            }
            processed = true;
        }
        return processed;
  }
  
  /**
   * Handle a message by generating a response to it.
   * Processed messages are marked as deleted; every message is marked as seen.
   */
  private void handleRequest(Message aReqMsg)
  {
    boolean processed = false;
    int pushes = 0;
    try {
      getSender(aReqMsg);
      getRecipient(aReqMsg);
      
      // Each successful push is counted so the finally block pops exactly as many entries, even
      // when an exception interrupts between the two pushes.
      LogContext.push("from(" + mEmailSender + ")");
      pushes++;    
      
      
      String loggingSubject = aReqMsg.getSubject();
      if (loggingSubject == null) loggingSubject = "";
      else if (loggingSubject.length() > 10 ) loggingSubject = loggingSubject.substring(0,10);
      LogContext.push("sub(" + loggingSubject + ")" );
      pushes++;
      
      if (mFormat.equals("SOAP"))
      {
          // messages are handled within the service helper here.
          processed = handleSOAPRequest(aReqMsg);
      } 
      else 
      {
          processed = handleNonSOAPRequest(aReqMsg);
      }
      
      // mark the message as processed
      if (processed) {
          if (oLog.isDebugEnabled()) oLog.debug("Email processed, marking for delete.");
          // Processed messages are flagged deleted and removed when the folder is closed;
          // unprocessed ones remain but are flagged seen, so they are never picked up again.
          aReqMsg.setFlag(Flags.Flag.DELETED, true);
      } else {
          if (oLog.isDebugEnabled()) oLog.debug("Email *not* processed, mark as seen.");
      }

    } catch (Throwable th) {
      oLog.error("Caught unexpected exception.  Will attempt to mark mail as 'seen'.", th);
      reportError();
    } finally {
        // if we don't process, do mark as seen, otherwise it just hangs around
        try {
            // SEEN is set in every case, including after an exception, so a failing message is not
            // retried on every pass.
            aReqMsg.setFlag(Flags.Flag.SEEN, true);
        } catch (MessagingException me2) {
            oLog.warn("Unable to mark mail as 'seen',", me2); // we're already in finally so nothing more to do here
        }       
        for (int indx = 0; indx < pushes; indx++) {
            LogContext.pop();
        }
    }
  }
  
  /**
   * Store the email sender of the message in <code>mEmailSender</code>.
   * @param aReqMsg
   * @throws MessagingException
   */
  private void getSender(Message aReqMsg) throws MessagingException {
    // Retreive sender of current message
      
      Address addresses[] = aReqMsg.getFrom(); 

      // Email sender is the From: 
      String strSender = new String();
      // Only the first From address is used; a message with no From header makes getFrom return
      // null and this line throws, which handleRequest catches.
      strSender = addresses[0].toString();
      
      // strip out the surrounding junk "Name" <user@host.example>
      int nIdx1 = strSender.indexOf("<");
      int nIdx2 = strSender.indexOf(">");
      // Strips a display name form such as "Name" <a@b> down to the part between the brackets,
      // a@b; a bare address is kept as is.
      if (nIdx1 > -1 && nIdx2 > nIdx1) {
          strSender = strSender.substring(nIdx1+1, nIdx2).trim(); 
      }
      
      mEmailSender = strSender;

  }

  /**
   * Store the email recipient(s) in <code>mEmailRecipient</code>. If there is no recipient, use the
   * EmailServer user ID. Semicolon-delimited string if more than one recipient.
   * @param aReqMsg
   * @throws MessagingException
   */
  private void getRecipient(Message aReqMsg) throws MessagingException {
    
    // Email recipients are in the To: header of the incoming message
    Address addresses[] = aReqMsg.getRecipients(Message.RecipientType.TO);
    String strRecipient = new String();
    
    // With no To header the mail account user id stands in as the recipient.
    if (addresses == null) {
        strRecipient = this.mUserID;
    }
    else
    {
        for (int j = 0; j < addresses.length; j++) {
          strRecipient = strRecipient + addresses[j].toString() + ";";
        }
        // Removes the trailing separator, so addresses x and y give "x;y".
        strRecipient = strRecipient.substring(0, strRecipient.length()-1);
    }

    mEmailRecipient = strRecipient;
    
  }
 
  /** extract the message header and message body content*/
  private boolean extractMessageContent(Message aReqMessage, ServiceAPI aServiceAPI) throws MessagingException, IOException {

      boolean processEmail = false;
      
      int attempts = 0;
      
    // in the error case, retry
    while (attempts < MAX_RETRY) {
        try {
            attempts++;
    //setup headers for the newly-created work object.
            processEmail = readRequestHeaders(aReqMessage,aServiceAPI);
            if (processEmail) {
                readRequestData(aReqMessage, aServiceAPI);
            }  
            // A successful read, including a skipped bounce, ends the retry loop immediately.
            break;
        } catch (MessagingException me) {
            if (attempts == MAX_RETRY) throw me;
            if (oLog.isDebugEnabled()) {
                oLog.debug("Messaging exception caught, but try again after sleeping for a second.", me);
            }
            sleep(EXCEPTION_BLACKOUT);
            continue;
        } catch (IOException ioe) {
            if (attempts == MAX_RETRY) throw ioe;
            if (oLog.isDebugEnabled()) {
                oLog.debug("Messaging exception caught, but try again after sleeping for a second.", ioe);
            }
            sleep(EXCEPTION_BLACKOUT);
            continue;
        }
    }
    
    return processEmail;
      
  }
  
  /**
   * For each of the headers defined in the service method settings, extract that data from
   * the email message and use setRequestHeader to post it into the service.
   *
   *@param aReqMsg  The current message.
   *@param aServiceAPI   The current service object.
   */
  private boolean readRequestHeaders(Message aReqMsg, ServiceAPI aServiceAPI) throws MessagingException {

    byte[]  headers = mServiceMethod.headers;
    String strSubject = aReqMsg.getSubject();
    String ucSubject = null;
    if (strSubject == null) {
        ucSubject = "";
    }
    else {
        ucSubject = StringUtils.toUpperCase(null, strSubject);
    }
    
    // Check for error messages - and skip them. This avoids autorespond loops where
    // services are referenced in email or auto generated
    if (strSubject == null || strSubject.trim().length() == 0) {
        // just create something totally unique, just in case
        strSubject = "Email from : " + mEmailSender;
    } 
    else
    if ( (ucSubject.startsWith("UNDELIVERABLE") || ucSubject.startsWith("DELIVERY FAILURE")) || ucSubject.indexOf("AUTOREPLY") >= 0)  {
        oLog.info("Email flagged as an undelivarable or auto reply based on subject and will not be proceesed '" + strSubject + "'.");
        aReqMsg.setFlag(Flags.Flag.DELETED, true);
        return false;
    }
    mEmailSubject = strSubject;  
    
    for (int i = 0; i < headers.length; i++) {
      String headerName = null;
      String headerVal = null;
      
      switch (headers[i]) {
        case ServiceEmailSettings.HEADER_CC:
          headerName = "cc";
          Address addresses[] = aReqMsg.getRecipients(Message.RecipientType.CC);
          String strCC = new String();
          if (addresses != null) {
              for (int j = 0; j < addresses.length; j++) {
                if (j != 0) {
                  strCC = strCC + ";" + addresses[j].toString();
                }
                else 
                    strCC = addresses[j].toString();
              }
          }
          headerVal = strCC;
          break;
        
        case ServiceEmailSettings.HEADER_DATE:
          headerName = "date";
          // Received date can be null for some stores, such as POP3, in which case an empty value
          // is sent.
          headerVal = (aReqMsg.getReceivedDate() == null) ? "" : aReqMsg.getReceivedDate().toString();
          break;
          
        case ServiceEmailSettings.HEADER_FROM:
          headerName = "from";
          headerVal = mEmailSender;
          break;
          
        case ServiceEmailSettings.HEADER_SUBJECT:
          headerName = "subject";
          
          headerVal = mEmailSubject;
          break;
          
        case ServiceEmailSettings.HEADER_TO:
          headerName = "to";
          headerVal = mEmailRecipient;
          break;
          
        default:
            if (oLog.isDebugEnabled())
                oLog.debug("unknown header ignored: " + headers[i]);
      }
      
      if (oLog.isDebugEnabled()) {
        oLog.debug("Setting request header '" + headerName + "' to '" + headerVal + "'");
      }

      aServiceAPI.setRequestHeader(headerName, headerVal);
    }
    return true;
  }
  
  /**
   * Extract the body and attachments from the email message and post them
   * into the service as request parameter and attachments.
   *
   *@param aReqMsg  The current message.
   *@param aSvcHelper   The current service object.
   * @throws MessagingException 
   * @throws IOException 
   */
  private void readRequestData(Message aReqMsg, ServiceAPI aSvcHelper) throws MessagingException, IOException {

    String htmlBody = "";
    String strBody = "";
    long dataVol = 0; 
    
    if (oLog.isDebugEnabled()) 
        oLog.debug("Email content type:" + aReqMsg.getContentType());
    if (aReqMsg.isMimeType("text/*")) { // single part, no attachements
    	if (aReqMsg.isMimeType("text/plain")){ 
            strBody = (String)aReqMsg.getContent();
    	}
    	else {
    		htmlBody = (String)aReqMsg.getContent();
    	}
    	
    }
    else
    if (aReqMsg.getContentType().startsWith("multipart")) 
    {
    	int nameId = 0;   // used for parts without a filename
        Multipart mp = (Multipart)aReqMsg.getContent();
        if (oLog.isDebugEnabled()) 
            oLog.debug("Email has " + mp.getCount() + " parts");
        for (int j = 0; j < mp.getCount(); j++) {
            Part part = mp.getBodyPart(j); 
            
            String disposition = part.getDisposition();
            // The first part is never treated as an attachment, even when it carries a
            // disposition, so a leading body part always reaches the body logic.
            if (disposition != null && j > 0) {
                if (disposition.equals(Part.ATTACHMENT) || disposition.equals(Part.INLINE)) {
                    
                    String strFileData = new String("");
                    String strFileName = part.getFileName();
                    
                    if (strFileName == null ) { // no file name, just call it something
                    	nameId++;
                    	// Unnamed attachments are numbered per message: noname_1, noname_2, and so
                    	// on.
                    	strFileName = "noname_" + nameId;
                    }
                    if (oLog.isDebugEnabled()) {
                        oLog.debug("Processing attachment");
                    }
                    InputStream inStream = part.getInputStream();
                    ByteArrayOutputStream outByteStream = new ByteArrayOutputStream(); 
                    OutputStream outStream = new BufferedOutputStream(outByteStream);
                    OutputStream encStream = Base64Util.encode(outStream);
                    DataOutputStream doStream = new DataOutputStream(encStream);
                    
                    byte[] buffer2 = new byte[4096];
                    int len;
                    
                    while ((len = inStream.read(buffer2)) != -1) 
                    {
                        doStream.write(buffer2, 0, len);
                    }
    
                    inStream.close();
                    // Streams are flushed and closed before reading the byte buffer so the encoded
                    // data is complete when turned into a String.
                    doStream.flush();
                    outStream.flush();
                    doStream.close();
                    outStream.close();
                    strFileData = outByteStream.toString();
                    dataVol += strFileData.getBytes().length;
                    
                    aSvcHelper.addRequestAttachment(strFileName, strFileData);
                } else {
                    oLog.warn("Disposition type is not supported/expected '" + disposition + "'.");
                    reportError();
                }
            } else {
                // Parts without a disposition are cast to MimeBodyPart, which holds for multipart
                // content from a MIME message.
                MimeBodyPart mbp = (MimeBodyPart)part;
                if (oLog.isDebugEnabled()) {
                    oLog.info("Part(" + j + ") content type:" + mbp.getContentType());
                }
                
                if (mbp.isMimeType("text/*")){ 
                    if (mbp.isMimeType("text/plain")){ 
                        strBody = strBody + (String)part.getContent();
                	}
                	else {
                		htmlBody = htmlBody + (String)part.getContent();
                	}
                } else
                if (mbp.isMimeType("multipart/alternative")) {
                	Multipart imp = (Multipart)mbp.getContent();
                	for (int indx = 0; indx < imp.getCount(); indx++) {
                        Part ipart = imp.getBodyPart(indx);
                        if (oLog.isDebugEnabled()) {
                            oLog.info("Part(" + j + "," + indx + ") content type:" + imp.getContentType());
                        }
                        if (ipart.isMimeType("text/*")){
                        	if (ipart.isMimeType("text/plain")){ 
                                strBody =  strBody + (String)ipart.getContent();
                            }
                            else {
                                htmlBody =  htmlBody + (String)ipart.getContent();
                            }

                        }
                	}
                } else
                if (mbp.isMimeType("multipart/*")) { // go down one more
                	Multipart imp = (Multipart)mbp.getContent();
                	for (int indx = 0; indx < imp.getCount(); indx++) {
                        Part ipart = imp.getBodyPart(indx);
                        if (oLog.isDebugEnabled()) {
                            oLog.info("Part(" + j + "," + indx + ") content type:" + imp.getContentType());
                        }
                        if (ipart.isMimeType("text/*")){
                        	if (ipart.isMimeType("text/plain")){ 
                                strBody =  strBody + (String)ipart.getContent();
                            }
                            else {
                                htmlBody =  htmlBody + (String)ipart.getContent();
                           }
                        }
                	}

                }
                else {
                    oLog.warn("Email type not supported   " + mbp.getContentType()); 
                    reportError();
                }
            }
        }
    } else {
        oLog.warn("Unsupported content type:  " + aReqMsg.getContentType());
        reportError();
    }


    // Plain text wins as the request body. HTML becomes the body only when no plain text exists
    // and inline handling is set; with no text of either kind the subject is used instead.
    if (strBody.length() == 0) {
       if (htmlBody.length() > 0) {
            dataVol = dataVol + htmlBody.getBytes().length;
            String aName = "email-content-" + System.currentTimeMillis() + ".html";
            if (mServiceMethod.processTextHtmlAs == AS_INLINE) {
                strBody = htmlBody;
            }
            else {
                if (oLog.isDebugEnabled()) 
                    oLog.debug("Adding text/html as item attachment \"" + aName + "\" '" + htmlBody + "'");
                aSvcHelper.addRequestAttachment(aName, Base64Util.encode(htmlBody));            
            }
        } else {
            if (oLog.isDebugEnabled()) {
                oLog.debug("No email content found");
            }
            strBody = mEmailSubject;
        }
    } else {
        dataVol = dataVol + strBody.getBytes().length;
        // if a plain text body is present, we stick the HTML in as an attachment, but only if
         // HTML is to be handled as an attachment
         String aName = "email-content-" + System.currentTimeMillis() + ".html";
         // Alongside plain text, HTML is kept only as an attachment and is otherwise dropped.
         if ((mServiceMethod.processTextHtmlAs == AS_ATTACHMENT) && htmlBody.length() > 0) {
            if (oLog.isDebugEnabled())
                oLog.debug("Adding text/html as item attachment \"" + aName + "\" '" + htmlBody + "'");
            aSvcHelper.addRequestAttachment(aName, Base64Util.encode(htmlBody));
        }
        else {
            if (oLog.isDebugEnabled())
                oLog.debug("We are dumping the HTML content, since we also have a plain text body."); 
        }
    }

    // Kept so an error reply can quote the original request text back to the sender.
    mEmailContent = strBody;
    
    if (oLog.isDebugEnabled()) {
    	oLog.debug("Adding request parameter '" + strBody + "'");
    }
    aSvcHelper.addRequestParameter(strBody);
    
    // If the email message is XML then place it in the XML earmark so that,
    // with the appropriate connector configuration, the service XML connector
    // can retrieve it and pass it to the method for processing.
    
    if (mFormat.equals("XML")) 
    {
        aSvcHelper.addRequestAttachment("XML",strBody);
    }
    
    aSvcHelper.addDataVolumeSize(dataVol);   
  }
  
  /**
   * Create the response message for the request. The response will contain as the
   * response the result of processing the data.
   * @param aReqMsg the incoming request message
   * @return the reply message
   * @throws MessagingException 
   */
  private Message createResponseMessage(Message aReqMsg) throws MessagingException  {
    //create reply message

    InternetAddress from = null;
    // From address priority is the Send As from the listener, then from the server set in setup,
    // then the incoming To value.
    if (mEmailSendAs != null && mEmailSendAs.length() != 0) {
	    try {
	        from = new InternetAddress(mEmailSendAs);
	    }
	    catch (MessagingException e) {
	        oLog.warnForced("Unable to use the configured \"Send As\" email address " + e + " from email listener instance.");
	        oLog.warnForced("Will fall back to recipient of incoming email.");
	        from = null;
	    }
    }
    if (from == null) {
	    try {
	        // mEmailRecipient may hold several addresses joined with ";", which InternetAddress
	        // rejects, hence the hint about single recipients.
	        from = new InternetAddress(mEmailRecipient);
	    }
	    catch (MessagingException me) {
	        oLog.error("Unable to process request");
	        oLog.error("Unable to send response email due to lack of functional \"FROM\" address");
	        oLog.error("Possible solutions are:");
	        oLog.error("\t- Configure a \"Send As\" on the EmailServer record");
	        oLog.error("\t- Configure a \"Send As\" on the EmailListener record");
	        oLog.error("\t- Incoming email is sent to a single email address (no CC or BCC)");
	        
	        throw me;
	    }
    }
    
    // reply(false) addresses the reply to the sender only, not to every original recipient.
    Message reply = aReqMsg.reply(false);
    reply.setFrom(from);
    if (oLog.isDebugEnabled()) {
        oLog.debug("Using from address - '" + from.getAddress() + "'");
    }
    
    return reply;
  }
  
  /**
   * For each header that was returned by the service for this email method, use this
   * information as the header in the response email to be sent.
   * @param aReqMsg The inbound email message (unused).
   * @param aSvcHelper The calling service.
   * @param aResMsg The outbound mail message.
   */
  private void writeResponseHeaders(Message aReqMsg, ServiceAPI aSvcHelper, Message aResMsg) {
    try {
        for (Iterator keyIter = aSvcHelper.getResponseHeaderKeys(); keyIter.hasNext(); ) {
        	String headerName = (String)keyIter.next();
            String headerVal = aSvcHelper.getResponseHeaderValue(headerName);
            if (oLog.isDebugEnabled()) {
                oLog.debug("Setting response header '" + headerName + "' to '" + headerVal + "'");
            }
        	/*  
        	 * Only these headers are applied to the response:
        	 * 
        	 * "from" = the address of the data service sending the data
        	 * "subject" = the subject associated with the data
        	 * 
        	 * All other response headers are ignored.
        	 */
            if (headerName.equalsIgnoreCase("from")) {
                
                // A "from" header returned by the service overrides the From chosen in
                // createResponseMessage.
                aResMsg.setFrom(new InternetAddress(headerVal));
            }
            else
        	if (headerName.equalsIgnoreCase("subject")) {
            	aResMsg.setSubject(headerVal);
            }
        }
    } catch (MessagingException e) {
        oLog.error("Caught MessagingException in listener " + mFullName, e);
        reportError();
    }
  }
 
  
  /**
   * For each of the result parameters returned by the service, write it to the 
   * content of the outbound email message.
   * @param aReqMsg The inbound email message. 
   * @param aSvcHelper The calling service providing the response information
   * @param aResMsg The outbound email message. 
   */
  private void writeResponseData(Message aReqMsg, ServiceAPI aSvcHelper, Message aResMsg) {
      StringBuffer sb = new StringBuffer();
      
      for (Iterator paramIter = aSvcHelper.getResponseParameterValues(); paramIter.hasNext(); ) {
          String dataVal = (String)paramIter.next();
          if (oLog.isDebugEnabled()) {
              oLog.debug("Adding response parameter '" + dataVal + "'");
          }
          sb.append(dataVal);
          sb.append('\n');
      }
      
      // On a service error the reply adds the reason and quotes the original body after any
      // response parameters.
      if (!aSvcHelper.statusIsGood()) {
          sb.append("An error occurred while processing your email\n");
          sb.append("Reason: ");
          sb.append(aSvcHelper.getErrorMessage());
          sb.append("\n\n");
          sb.append("You originally wrote:\n");
          sb.append(mEmailContent);
          sb.append('\n');
          sb.append("++++++++++++++\n");
      }
      
      try {
          aResMsg.setText(sb.toString());
      } catch (MessagingException e) {
          oLog.error("Caught MessagingException in listener " + mFullName, e);
          reportError();
      }
  }

  private void writeSOAPResponseData(Message aResMsg, String aResData)  {
        try { 
            aResMsg.setText(aResData);
        } catch (MessagingException e) {
            oLog.error("Caught MessagingException in listener " + mFullName, e);
            reportError();
        }
  }
     
  /**
   * Send the response, over the response server if one is configured.
   */
  private void sendResponseMessage(Message aRespMsg) {
    try {
        // Without a response server the reply goes out through the session of the reply message,
        // using the SMTP host set in emailConnect.
        if (mRSHostName == null || mRSHostName.trim().equals("")) {
            Transport.send(aRespMsg);
        }
        else {
            sendOverResponseServer(aRespMsg);
        }
        if (oLog.isDebugEnabled()) {
            oLog.debug("reply sent");
        }
    } catch (MessagingException e) {
      oLog.error("Caught MessagingException in listener " + mFullName, e);
      reportError();
    } catch (IOException e) {
        oLog.error("Caught IOException in listener " + mFullName, e);
        reportError();
    }
  }

  /**
   * Send the message over the response server specified for this listener.
   * @param aRespMsg The response message to be sent.
   * @throws MessagingException
   * @throws IOException
   */
  private void sendOverResponseServer(Message aRespMsg) throws MessagingException, IOException {
      Properties args = new Properties();
      args.put("mail.smtp.host", mRSHostName);
      args.put("mail.transport.protocol", "smtp");
      args.put("mail.smtp.auth", "true");
      // authenticate to the response server with its own credentials
      MailAuthenticator emailAuthenticator = new MailAuthenticator(this, mRSUserID, mRSPassword);
      Session session = Session.getInstance(args, emailAuthenticator);

      Transport transport = session.getTransport();
      // This explicit connection is closed in the finally block; the static Transport.send below
      // opens its own connection from the session and authenticator.
      transport.connect();

      // copy the reply into a new message in the response server's session
      MimeMessage respMessage = new MimeMessage(session);
      respMessage.setRecipients(Message.RecipientType.TO, aRespMsg.getRecipients(Message.RecipientType.TO));
      respMessage.setRecipients(Message.RecipientType.CC, aRespMsg.getRecipients(Message.RecipientType.CC));
      respMessage.setRecipients(Message.RecipientType.BCC, aRespMsg.getRecipients(Message.RecipientType.BCC));
      Address from[] = aRespMsg.getFrom();
      // Only the first From address of the reply is copied.
      respMessage.setFrom(from[0]);
      // The subject is re-encoded with the charset named "UTF8".
      respMessage.setSubject(aRespMsg.getSubject(),"UTF8");
      String contentType = aRespMsg.getContentType();
      
      respMessage.setContent(aRespMsg.getContent(), contentType);
      
      respMessage.setSentDate(aRespMsg.getSentDate());
      if (oLog.isDebugEnabled()) {
          oLog.debug("Sending response over response mail server: " + mResponseServerName);
      }
      try {
          Transport.send(respMessage);
      }
      finally {
        transport.close();
      }
  }
  
  public static String decode(String in) {
      IPRCrypto crypto = PRCryptoImpl.getInstance();
      String result = crypto.decrypt(in);
      return result;
  }

  public static String encode(String in) {
      IPRCrypto crypto = PRCryptoImpl.getInstance();
      String result = crypto.encryptPortable(in);
      return result;
  }

  
// implements abstract method
public String getTypeTag()
{
    return("EMAIL");
}

/**
 * This method establishes a requestor requestor based on the request type necessary
 * @param type
 */
private void establishRequestor(int type)  throws PRException  {
	
    String requestorId = null;
    switch (type) {
        case REQUESTOR_TYPE_WORK:
                requestorId = mWorkRequestorId;
                break;
        case REQUESTOR_TYPE_LOCK:
                requestorId = mLockRequestorId;
                break;
        default:{
                throw new PRRuntimeException("Unkown requestor type " + type);
            }
    }
    PRRequestorImpl requestor = null;
    
    if (requestorId == null) {
        
        // This first borrowed requestor is discarded; only the second one is kept and tracked by
        // id.
        PREnvironment.borrowRequestor("APP");
        // Requestor lifetime is governed by the listener through the delete timeout rather than
        // the short timeout.
        requestor = (PRRequestorImpl) PREnvironment.borrowRequestor("APP");
        requestor.setShortTimeout(false);
        
        // Delete timeout is mLatency times 10 times 1000; mLatency is already in milliseconds once
        // run_ has started, so a 300 second latency gives 300000 * 10000 = 3,000,000,000, which
        // exceeds the int range, so it is computed as a long and capped at Integer.MAX_VALUE.
        requestor.setDeleteTimeout((int)Math.min((long)mLatency*10*1000, Integer.MAX_VALUE)); // use listener to control requestor life
        
        ServiceRequestorPool.keepRequestor(mPackageData.getPackageName());
        requestorId = requestor.getId(); 
        if (oLog.isDebugEnabled())
            oLog.debug("Establishing new requestor." + requestorId);
        
    } else {
        requestor = (PRRequestorImpl)PRNodeImpl.retrieveRequestor(requestorId, true);
            
        // A stored id whose requestor has expired is replaced by a freshly borrowed requestor, and
        // its id is stored instead.
        if (requestor == null) {
            if (oLog.isDebugEnabled())
                    oLog.debug("Requestor is no longer valid: " + requestorId);
            requestor = (PRRequestorImpl)PREnvironment.borrowRequestor("APP");
            requestor.setShortTimeout(false);
            requestor.setDeleteTimeout((int)Math.min((long)mLatency*10*1000, Integer.MAX_VALUE)); 
            ServiceRequestorPool.keepRequestor(mPackageData.getPackageName());
            requestorId = requestor.getId();
            
            if (oLog.isDebugEnabled())
                    oLog.debug("Established new requestor " + requestorId);
        }
        else {
            if (oLog.isDebugEnabled())
                    oLog.debug("Using existing requestor " + requestorId);
        }
    }
    // Refreshing last access on every use keeps the requestor from timing out between passes.
    requestor.updateLastAccess();
    requestor.setProcessingThread(requestor.getThread("STANDARD"));
    
    switch (type) {
        case REQUESTOR_TYPE_WORK:
                mWorkRequestorId = requestorId;
                break;
        case REQUESTOR_TYPE_LOCK:
                mLockRequestorId = requestorId;
                break;
        default:{
                throw new PRRuntimeException("Unkown requestor type " + type);
            }
    }
    
}

/**
 * Clean up the associated requestor ID
 * @param type
 */
private void cleanupRequestor(int type) {
	
    String requestorId = null;
    switch (type) {
        case REQUESTOR_TYPE_WORK:
                requestorId = mWorkRequestorId;
                if (oLog.isDebugEnabled())
                    oLog.debug("Cleanup work requestor.");
                break;
        case REQUESTOR_TYPE_LOCK:
                requestorId = mLockRequestorId;
                if (oLog.isDebugEnabled())
                    oLog.debug("Cleanup lock requestor.");
                break;
        default:{
                throw new PRRuntimeException("Unkown requestor type " + type);
            }
    }
    
    PRRequestorImpl requestor = null;
    
    if (requestorId == null) {
        if (oLog.isDebugEnabled())
                oLog.debug("Requestor id is null, no cleanup required.");
        return;
    }
    
    requestor = (PRRequestorImpl)PRNodeImpl.retrieveRequestor(requestorId, true);
    
    if (requestor == null) {
        if (oLog.isDebugEnabled())
                oLog.debug("Requestor is null, already been cleaned up.");
        return;
    }
    
    if (oLog.isDebugEnabled())
            oLog.debug("Set the current processing thread and delete requestor.");
    
    requestor.setProcessingThread(requestor.getThread("STANDARD"));
    // The requestor is returned to the environment, and the stored id remains; a later retrieve
    // returns null, so cleanup is not repeated.
    PREnvironment.returnRequestor(requestor);
    
    }

/**
 * Authenticator for sending mail through a server needing authentication
 */
public static class MailAuthenticator extends Authenticator
{
    String mUID;
    String mPWD;
    private final EmailListener owner;
    public MailAuthenticator (EmailListener owner, String aUID, String aPWD)
    {
        this.owner = owner;
        mUID = aUID;
        mPWD = aPWD;
    }
    public PasswordAuthentication getPasswordAuthentication()
    {
        return(new PasswordAuthentication(mUID, mPWD));
    }
}

/**
 * For internal use
 */
private class ServiceEmailSettings
{
    
    /**
     * Request header "cc".
     */
    public static final byte HEADER_CC = 1;
    /**
     * Request header "date".
     */
    public static final byte HEADER_DATE = 2;
    /**
     * Request header "from".
     */
    public static final byte HEADER_FROM = 3;
    /**
     * Request header "subject".
     */
    public static final byte HEADER_SUBJECT = 4;
    /**
     * Request header "to".
     */
    public static final byte HEADER_TO = 5;
    
    public static final byte TYPE_STRING = 1;

    /**
     * Requestor option "new".
     */
    public static final byte REQ_INIT_NEW = 1;
    /**
     * Requestor option "req".
     */
    public static final byte REQ_INIT_REQ = 2;
    
    protected ServiceEmailSettings() {}
    
    public byte requestorInit = 0;
    public byte[] headers = null;
    public byte processTextHtmlAs;
    
}
}
