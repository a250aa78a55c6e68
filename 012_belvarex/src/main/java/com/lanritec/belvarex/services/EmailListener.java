/*
 * Polls a mail folder over POP3 or IMAP, turns each new message into a service request, and mails
 * the service's answer back to the sender. The constructor reads the listener settings from a
 * clipboard page. setup then loads the mail server record and any separate response server, builds
 * the header and text/html rules, and tests the mailbox connection once. run_ repeats oneIteration
 * until stopping. Each iteration takes a database lock named after server and folder, connects,
 * reads the folder, handles unseen and undeleted messages up to a count and time limit, then
 * disconnects and unlocks. Sender, recipient, subject and body of the current message are held in
 * fields that later steps for the same message read, and the work and lock requestors persist
 * across iterations until run_ ends.
 */
package com.lanritec.belvarex.services;

import com.lanritec.belvarex.crypto.PRCryptoImpl;
import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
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
import com.lanritec.belvarex.services.soap.SOAPService;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
 * Listener thread whose state is set by the constructor and setup and then driven by run_. The
 * connection fields and per-message fields are shared by every private step, so the methods must
 * run in the order run_ and handleRequest call them.
 */
public class EmailListener extends ServiceListenerBase{

	public static final String COPYRIGHT = 
		"Copyright (c) 2003  Example Corp.";

	public static final String VERSION = 
		ModuleVersion.register ("$Id: EmailListener.java,v 1.43 2006/04/26 21:10:12 jdoe Exp $");

	public static final int EMAIL_FIRST = 1;

	public static final int ERR_INVALID_METHOD_NAME		= 1;
	public static final int ERR_INVALID_REQUESTOR_ID	= 2;
	public static final int ERR_INVALID_RESPONSE_DATA   = 3;
	public static final int ERR_MISSING_METHOD_NAME     = 4;
	public static final int ERR_MISSING_REQUESTOR_ID    = 5;
	public static final int ERR_REQUESTOR_EXPIRED       = 6;
	public static final int ERR_SERVICE_FAILED          = 7;
	public static final int ERR_UNEXPECTED_ERROR		= 8;

	/**
	 * Selects mWorkRequestorId in establishRequestor and cleanupRequestor.
	 */
	private static final int	REQUESTOR_TYPE_WORK		= 0; // used by regular process. default, to be used widely.
	/**
	 * Selects mLockRequestorId; only lockInbox and releaseInbox use the requestor this refers to.
	 */
	private static final int	REQUESTOR_TYPE_LOCK		= 1; // used to hold locks, will not be used by regular process.
	private final static LogHelper	oLog = new LogHelper(EmailListener.class);
	/**
	 * Member data
	 */
	private String mPackageName = null;
	private String mClassName = null;
	private String mServerName = null;
	private String mResponseServerName =null;
	private String mListenerName = null;
	/**
	 * Built as serverName.listenerName and used only to label log messages.
	 */
	private String mFullName = null;
	private String mFormat = null;	
	private String mMethodName = null;
	/**
	 * Body text chosen for the current message by readRequestData, echoed back by
	 * writeResponseData when the service reports a bad status.
	 */
	private String mEmailContent = null;
	private Map  mMethodMap = new HashMap();
	private String mHostname = null;
	/**
	 * Zero until setup reads the server record; a non-positive value is then replaced by 110 for
	 * pop3 or 143 for imap.
	 */
	private int    mPort = 0;
	private String mProtocol  = null;
	private String mUserID = null;
	private String mPassword = null;
	/**
	 * Folder opened by emailConnect, and also the second half of mLockId.
	 */
	private String mFolder = null;
	/**
	 * Open only between emailConnect and emailDisconnect; emailDisconnect sets both back to null
	 * once it has closed them.
	 */
	private Folder mMailBoxFolder = null; 
	private Store  mMailStore = null;
	/**
	 * Per-message state overwritten for every handled email by getSender, getRecipient and
	 * readRequestHeaders. If one of those fails, the value from the previous message is left in
	 * place.
	 */
	private String mEmailSender;  
	private String mEmailRecipient;  
	private String mEmailSubject;  
	
	/**
	 * Seconds as read from the page; run_ replaces a non-positive value with 300 and converts it
	 * to milliseconds before polling starts.
	 */
	private int mLatency;
	/**
	 * Cap on messages handled per iteration; emailProcess treats zero or less as 99999.
	 */
	private int mMaxMessages;
	/**
	 * Seconds of processing allowed per iteration; run_ converts it to milliseconds and 0 means no
	 * limit.
	 */
	private int mMaxTime;

	/**
	 * From address for replies; a listener value takes precedence, and setup falls back to the
	 * server record's value when the listener has none.
	 */
	private String emailSendAs;

	private String mRequestorUserID;
	private String mRequestorPassword;
	
	/**
	 * Created by setup only when the format is not SOAP; the non-SOAP path of handleRequest
	 * depends on it.
	 */
	private EmailService mServiceMethod;
	
	/**
	 * Built as serverName.folder, so every listener polling the same folder on the same server
	 * contends for one lock name.
	 */
	private String mLockId;
	/**
	 * Filled only when a response server different from the main one is configured; a non-blank
	 * host routes replies through sendOverResponseServer.
	 */
	private String mRSHostName;
	private String mRSUserID;
	private String mRSPassword;

	// requestorId used by the processing of emails (other than locking the inbox/quieting)
	private String	mWorkRequestorId = null;
	// requestorId used for the lock against processing at the same time.
	private String	mLockRequestorId = null;
	
	/**
	 * Loaded at the start of run_; its isStateless result decides whether handleRequest attaches
	 * the work requestor.
	 */
	private ServicePackage	mPackageData;

	/**
	 * setup stores the literal values 1 and 2 into processTextHtmlAs, which readRequestData
	 * compares against these constants.
	 */
	public static final byte AS_ATTACHMENT = 1;
	public static final byte AS_INLINE = 2;

	/**
	 * Constructor
	 */
	public EmailListener(ClipboardPage aListenerPage) throws Exception {
		// Rejects a null page or a page of any other class before reading a setting.
		if (aListenerPage == null||!aListenerPage.getClassName().equals("Data-Admin-Connect-EmailListener")){
			throw new Exception("Data-Admin-Connect-EmailListener parameter is not valid");
		}
		
		mPackageName = aListenerPage.getString("pyServicePackage");
		mClassName = aListenerPage.getString("pyServiceClass");
		mMethodName = aListenerPage.getString("pyMethod");
		mFormat = aListenerPage.getString("pyFormat");
		mRequestorUserID = aListenerPage.getString("pyBatchLoginID");
		// The stored password is decoded once here and kept in decoded form for the service
		// credentials.
		mRequestorPassword = ServiceHelper.decodePassword(aListenerPage.getString("pyBatchLoginPassword"));
		mFolder = aListenerPage.getString("pyFolderName");			
		mLatency = aListenerPage.getInteger("pyLatency");
		mMaxMessages = aListenerPage.getInteger("pyMaxMessage");
		mMaxTime = aListenerPage.getInteger("pyMaxProcessingTime");
		mServerName = aListenerPage.getString("pyServerName");
		mResponseServerName = aListenerPage.getString("pyResponseServerName");

	
		mListenerName = aListenerPage.getString("pyListenerName");
		// Example: server "S1" and listener "L1" give "S1.L1"; with folder "INBOX" the lock id on
		// the next line becomes "S1.INBOX".
		mFullName = mServerName+ '.' + mListenerName;
		mLockId = mServerName+'.'+mFolder;

		// An empty or missing value here lets setup take the address from the server record
		// instead.
		emailSendAs = 
			aListenerPage.getString("pyReplyAsEmail");
		
		if ( oLog.isDebugEnabled () )
		{
			if ( emailSendAs != null && emailSendAs.length() != 0 )
				oLog.debug("\"Send As\" address found on Listener "+emailSendAs);
			else 
				oLog.debug("Did not find a \"Send As\" address on Listener");
		}
	}

	/**
	 * Loads the server record, fills in the connection settings, prepares the email service method
	 * for non-SOAP formats, and proves the mailbox is reachable by connecting and disconnecting
	 * once. Any missing record, unknown header name or failed connection throws PRException, so
	 * the listener does not start with a partial configuration.
	 */
	public void setup(PRThread aThread) throws PRException {

		String serverClass = "Data-Admin-Connect-EmailServer";
		ClipboardPage serverPage = aThread.createPage(serverClass, null);
		serverPage.putString("pyServerName", mServerName);		
		// Reads the stored server instance keyed by pyServerName; a null result or a page of
		// another class stops setup.
		serverPage = aThread.getDatabase().open(serverPage, false);		
		if ( serverPage == null || !serverPage.getClassName().equals(serverClass) )
			throw new PRException("Data-Admin-Connect-EmailServer parameter is not valid");
		
		if ( emailSendAs == null || emailSendAs.length() == 0 )
		{
			emailSendAs = serverPage.getString("pyReplyAsEmail");
			if ( oLog.isDebugEnabled () )
			{
				if ( emailSendAs != null && emailSendAs.length() != 0 )
					oLog.debug("\"Send As\" address configured on Server "+emailSendAs);
				else 
					oLog.debug("Did not find a \"Send As\" address in Server");
			}
		}

		// A separate response server is used only when it is named, not blank and not the main
		// server. Otherwise mRSHostName stays null and replies are sent through the reply
		// message's own session.
		if(	mResponseServerName != null &&
			!mResponseServerName.trim().equals("") &&
			!mResponseServerName.equals(mServerName)) {
				ClipboardPage responseServerPage = aThread.createPage(serverClass, null);
				responseServerPage.putString("pyServerName", mResponseServerName);		
				responseServerPage = aThread.getDatabase().open(responseServerPage, false);		
				if (responseServerPage == null)
				throw new PRException("Failed to open " + serverClass + " instace: " +  
						mResponseServerName + " specified as a response email server for email listener: " + mServerName + "/" + mListenerName);

				mRSUserID = responseServerPage.getString("pyEmailUserID");
				mRSPassword =  ServiceHelper.decodePassword(responseServerPage.getString("pyEmailPassword"));
				mRSHostName = responseServerPage.getString("pyEmailHostName");

				// Checks the response server's SMTP login now so that a bad configuration fails at
				// startup rather than on the first reply.
				try {
					testConnectionToResponseServer();
				}catch(Exception ex) {
					throw new PRException("Failed to connect to " + mResponseServerName ,ex);
				}
		}

		
		mHostname = serverPage.getString("pyEmailHostName");
		if (mHostname == null || mHostname.length() == 0){
			throw new PRException(serverClass+" mHostname not specified");
		}
		mPort = serverPage.getProperty("pyEmailPortNumber").toInteger();
		mProtocol = serverPage.getString("pyEmailProtocol");
		mUserID = serverPage.getString("pyEmailUserID");
		// Kept encoded here; emailConnect decodes it on every connection.
		mPassword =    serverPage.getString("pyEmailPassword");

		// Only pop3 and imap get a default port; any other protocol keeps the non-positive value.
		if (mPort <= 0){
			// use default port
			if (mProtocol.equalsIgnoreCase("pop3")){
				mPort = 110;	
			}else if (mProtocol.equalsIgnoreCase("imap")){
				mPort = 143;	
			}
		}

		ClipboardPage emailServicePage = null;
		// The method is looked up whenever a name is configured, even for SOAP, and a name that
		// cannot be found aborts startup.
		if(mMethodName.length()>0){
			emailServicePage = ServiceHelper.getServiceMethod(aThread, "Email", "EmailDefault" , "" , mMethodName);
			if(emailServicePage==null){
				throw new PRException("Unable to start email listener '" + mServerName + "." + mListenerName + "'." +
						"  Please check that Data-Admin-ServicePackage instance 'EmailDefault' and Rule-Service-Email instance '" +
						mMethodName + "' both exist.");
			}
		}

		// the email service method is only needed when the format is not SOAP
		if(!mFormat.equals("SOAP")) {

			// Non-SOAP formats require a Rule-Service-Email page, so a missing method name fails
			// here.
			if (emailServicePage == null || !emailServicePage.getClassName().equals("Rule-Service-Email")) {
				throw new PRException("Rule-Service-Email parameter is not valid");
			}
				
			mServiceMethod = new EmailService();
			
			// requestor initialization option
			String reqInit = emailServicePage.getString("pyRequestorOptions");
			// "new" and "req" (any case) map to REQ_INIT_NEW and REQ_INIT_REQ; any other value
			// leaves requestorInit at 0.
			if (reqInit.equalsIgnoreCase("new")) {
				mServiceMethod.requestorInit = EmailService.REQ_INIT_NEW;
			} else if (reqInit.equalsIgnoreCase("req")) {
				mServiceMethod.requestorInit = EmailService.REQ_INIT_REQ;
			}
	
			// request headers
			ClipboardProperty headerList = emailServicePage.getProperty("pyRequestHeaders");
			// One byte code per configured header, in list order; clipboard lists are 1-based,
			// hence j + 1. Example: names "From" and "subject" give {HEADER_FROM, HEADER_SUBJECT}.
			int headerCount = headerList.size();
			byte[] headers = new byte[headerCount];
			for (int j = 0; j < headerCount; ++j) {
				ClipboardPage headerPage = headerList.getPageValue(j + 1);
				String headerName = headerPage.getString("pyParameterName");
				// A single blank entry means no headers and yields an empty array. A blank name in
				// a longer list reaches the final else and aborts setup.
				if ((headerName.length() == 0) && (headerCount == 1)) {
					headers = new byte[0];
					break;
				}
				if (headerName.equalsIgnoreCase("cc")) {
					headers[j] = EmailService.HEADER_CC;
				} else if (headerName.equalsIgnoreCase("date")) {
					headers[j] = EmailService.HEADER_DATE;
				} else if (headerName.equalsIgnoreCase("from")) {
					headers[j] = EmailService.HEADER_FROM;
				} else if (headerName.equalsIgnoreCase("subject")) {
					headers[j] = EmailService.HEADER_SUBJECT;
				} else if (headerName.equalsIgnoreCase("to")) {
					headers[j] = EmailService.HEADER_TO;
				} else {
					throw new PRException("Unrecognized header field: " +
								headerName);
				}
			}
			mServiceMethod.headers = headers;
			

			ClipboardProperty prop = emailServicePage.getProperty("pyRequestParameters");
						
			// Only the first request parameter page is consulted for the text/html setting.
			ClipboardPage prop1 = prop.getPageValue(1);

			String htmlVal = 
				prop1.getProperty("pyProcessingTextHTML").getStringValue();
			
			// Only the exact value "attachment" selects attachment handling (1); any other value,
			// including null, selects inline (2).
			if ( htmlVal != null && htmlVal.equals("attachment") ) 
			{
				mServiceMethod.processTextHtmlAs = 1;
				if (oLog.isDebugEnabled())
					oLog.debug("Content of emails with MIME type text/html will be handled as an attachment");	
			}
			else		
			{
				mServiceMethod.processTextHtmlAs = 2;
				if (oLog.isDebugEnabled())
					oLog.debug("Content of emails with MIME type text/html will be handled as inline");							
			}
			
		}

		// A failed connection aborts setup with the cause attached; on success the connection is
		// closed straight away, because each iteration opens its own.
		try{
			emailConnect();		
		}catch (Exception ex){
			throw new PRException("Email listener '" + mServerName + "." + mListenerName + "' failed to connect to Email Server", ex);
		}
		emailDisconnect();
	}

	// **************************
	// run_  (Thread method)
	//    listener execution method. Loops continuously connecting to 
	//    the mail server, reading the latest mail, processing it
	//    and reconnecting to the mail server.
	//
	// **************************
	public void run_() {
		boolean rest;

		// Without the EmailDefault package data the thread ends before entering the poll loop.
		try {
			mPackageData = ServiceRequestorPool.getPackageData("EmailDefault");
		} catch (PRException initEx) {
			oLog.error ("Initialization failed, terminating listener " +
							mFullName, initEx);
			return;
		}
		if (oLog.isDebugEnabled()) {
			oLog.debug("Service Package: " + mPackageName);
			oLog.debug("Service Class: " + mClassName);
			Iterator methodIter = mMethodMap.keySet().iterator();
			while (methodIter.hasNext()) {
				oLog.debug("Service Method: " + (String)methodIter.next());
			}
			oLog.debug("Folder: " + mFolder);
			oLog.debug("Latency: " + mLatency);
			oLog.debug("Max. # of messages: " + mMaxMessages);
			oLog.debug("Max. processing time (seconds): " + mMaxTime);
			oLog.debug("Host: " + mHostname + ", mPort: " + mPort + ", mProtocol: " + mProtocol);
		}
		/**
		 * convert latency from seconds to milliseconds
		 */
		if (mLatency <= 0) {
			mLatency = 300;				// default to 5 minutes
		}
		// Example: a configured latency of 0 becomes 300 and then 300000 ms, i.e. five minutes
		// between polls.
		mLatency *= 1000;
		if (mMaxTime <= 0) {
			mMaxTime = 0;				// default to no limit
		}
		// Example: 120 becomes 120000 ms. A zero stays zero, which emailProcess reads as no time
		// limit.
		mMaxTime *= 1000;
		rest = false;					// startup with immediate poll

		/**
		 * This is the main loop for the listener. The sleep is taken after
		 * an iteration that asks for a rest.
		 */
		try {
			// oneIteration returns false when it handled messages without reaching a limit, so the
			// loop polls again at once; a true result makes it sleep for mLatency.
			while (!isStopping()) {
				rest = oneIteration();
				if (rest) {
	                if (oLog.isDebugEnabled()) {
	                    oLog.debug("resting");
	                }
					// When isInEtier is set, the thread returns at the first rest instead of
					// sleeping; the finally block still returns both requestors.
					if (isInEtier) {
						return;
					}
					sleep(mLatency);
					rest = false;
				}
			}
		} catch (Throwable thr) {
				oLog.error("Caught unhandled Throwable, terminating listener " + 
							mFullName, thr);
				reportError();
				setStateDisabled();
		} finally {
			cleanupRequestor(REQUESTOR_TYPE_LOCK);
			cleanupRequestor(REQUESTOR_TYPE_WORK);
		}
	}

	// ************************
	// oneIteration
	//   A single connection to the email server. Get as any messages that
	//   qualify then disconnect.
	//
	// ************************
	private boolean oneIteration() {
		// Defaults to resting, so a lock held elsewhere or a failed lock attempt makes run_ wait a
		// full latency period.
		boolean rest = true;

		// lockInbox returns true if the lock on the inbox was obtained.
		if (lockInbox()) {
			// Any failure while reading or processing counts as a reason to rest. The finally
			// block disconnects and unlocks even then, and it is reached only when the lock was
			// actually obtained.
			try {
				emailConnect();
				Message[] messages = emailReceive();
		        if (oLog.isDebugEnabled()) {
			        oLog.debug("Received " + messages.length + " emails.");
				}
				rest = emailProcess( messages );
			} catch (Throwable th) {
				rest = true; // take rest if exception
			} finally {
				emailDisconnect();
				releaseInbox();
			}
		}
		return rest;
	}
	
	/**
	 * Returns true only when the lock named mLockId was obtained through the dedicated lock
	 * requestor. Errors are logged and treated as not locked, so the iteration simply skips
	 * processing.
	 */
	private boolean lockInbox() {
		boolean lockAttempt = false;
		try {
			// retrieve/create lock requestor
			establishRequestor(REQUESTOR_TYPE_LOCK);
			PRRequestorImpl requestor = 
				(PRRequestorImpl)PRNodeImpl.retrieveRequestor(mLockRequestorId, true);

			// set lock requestor timeout to maximum int
			requestor.setDeleteTimeout(Integer.MAX_VALUE);

			// lock inbox
			PRThread thread = requestor.getThread("STANDARD");
			LockManager lockManager = 
	        	thread.getDatabase().getLockManager();
	        // The requestor's delete timeout was raised to Integer.MAX_VALUE just above, replacing
	        // the latency-based value that establishRequestor set.
	        lockAttempt = lockManager.lock(mLockId, false);
	        if (oLog.isDebugEnabled()) {
	        	oLog.debug("attempt to lock "+mLockId+" : "+lockAttempt);
	        }
		} catch (Throwable t) {
	        oLog.error("Error establishing lock on INBOX. Lock Id "+mLockId, t);
		}
        return lockAttempt;
	}
	
	/**
	 * Releases the inbox lock through the same lock requestor that took it. Failures are only
	 * logged, so the poll loop keeps running.
	 */
	private void releaseInbox() {
		try {
			// retrieve lock requestor
			PRRequestorImpl requestor = 
				(PRRequestorImpl)PRNodeImpl.retrieveRequestor(mLockRequestorId, true);
			if (requestor == null) {
				throw new PRRuntimeException("Lock requestor " + mLockRequestorId + " is not available!");
			}
			
			// set processing thread and try to release inbox
			PRThread thread = requestor.getThread("STANDARD");
			// The lock requestor's thread is made its processing thread before unlocking, in the
			// same way establishRequestor does before a lock attempt.
			requestor.setProcessingThread(thread);
        	LockManager lockManager = 
        		thread.getDatabase().getLockManager();
        	// Returns a count of released locks that is only logged.
        	int locks = lockManager.unlockForRequestor();
            if (oLog.isDebugEnabled()) {
                oLog.debug("Unlocked " + locks + " locks.");
            }
		} catch (Throwable th) {
	        oLog.error("Unexpected exception trying to release lock "+mLockId+" for requestor "+mLockRequestorId);
		}
	}
	
	// ************************
	// emailConnect
	//   Create a mail session and connect. throws an exception if
	//      something goes wrong
	// ************************
	private void emailConnect() throws MessagingException{
        if (oLog.isDebugEnabled()) {
            oLog.debug("emailConnect");
        }

		// Builds a fresh session on every call, whose only property is the SMTP host. Replies
		// created from these messages therefore send through mHostname unless a response server is
		// configured. The folder is opened READ_WRITE because emailProcess sets the SEEN and
		// DELETED flags.
		Properties args = new Properties();
		args.put("mail.smtp.host",mHostname);
		Session session = Session.getInstance( args, null );
		// create a Store object to represent the mail store
		mMailStore = session.getStore(mProtocol);
		// connect to the mail server
		mMailStore.connect(mHostname, mPort, mUserID, ServiceHelper.decodePassword(mPassword));	
		// create a Folder object corresponding to the given name
		mMailBoxFolder = mMailStore.getFolder(mFolder);
		// open the folder for read/write operation
		mMailBoxFolder.open(Folder.READ_WRITE);
	}            
    
    	/**
    	 * Opens an SMTP transport with the response server's host, user and password, then closes
    	 * it; any failure propagates to setup.
    	 */
    	private void testConnectionToResponseServer() throws MessagingException {
		Properties args = new Properties();
		args.put("mail.smtp.host",mRSHostName);
		args.put("mail.transport.protocol","smtp");
		Session session = Session.getInstance( args, null );
		Transport transport = session.getTransport();

		transport.connect(mRSHostName, mRSUserID, mRSPassword);
		transport.close();
    	}

	// ************************
	// emailDisconnect
	//    Disconnect from server. Errors are logged.
	//
	// ************************
	private void emailDisconnect() {    
        if (oLog.isDebugEnabled()) {
            oLog.debug("emailDisconnect");
        }
		// close(true) expunges the messages flagged DELETED, so processed mail leaves the folder
		// here. If closing the folder throws, the store close is skipped and its field stays set.
		try {
			if (mMailBoxFolder != null) {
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
    

	// ************************
	// emailReceive
	//    Returns all messages from the inbox.
	//
	// ************************
	private Message[] emailReceive(){
        if (oLog.isDebugEnabled()) {
            oLog.debug("emailReceive");
        }
		// Returns every message in the folder, including seen ones, because filtering happens in
		// emailProcess. Any failure yields an empty array, so callers never receive null.
		Message[] messages = null;
		try {
			 messages = mMailBoxFolder.getMessages();
            		if (oLog.isDebugEnabled()) {
            			    oLog.debug("received : "+messages.length+" new messages");
            		}
		} catch (Throwable th) {
		    oLog.error("Caught unexpected exception in listener.", th);
		    reportError();
		}
        if (messages == null) {
        	messages = new Message[0];
        }
		return messages;
	}     
    

	// ************************
	// emailProcess
	//   Process each email that has not been seen or deleted yet, up to
	//    the configured message count and processing time.
	//
	// ************************
	private boolean emailProcess ( Message[] messages  ){
		// Returns whether run_ should rest: true when nothing was handled or a limit was hit,
		// false when more mail may be waiting.
		boolean status = true;

	        if (oLog.isDebugEnabled()) {
	            oLog.debug("Processing email");
	        }

		// Example: mMaxMessages 10 stops after the tenth handled message; 0 or less allows 99999
		// per iteration.
		int mCount = mMaxMessages;
		if ( mCount <= 0 )
			mCount = 99999;

		// endTime stays 0 when there is no time limit, which turns the time check below off.
		long endTime = 0;
		if ( mMaxTime > 0 )
		{
			java.util.Calendar now = java.util.Calendar.getInstance();
			java.util.Date d = now.getTime();
			endTime = d.getTime() + mMaxTime;
		}
		
		try{		
			for (int i = 0; i <messages.length; i++){	        
				// check to see if already seen or deleted
				if ( messages[i].isSet(Flags.Flag.SEEN)|| messages[i].isSet(Flags.Flag.DELETED)){
					continue;
				}
				// take the email out of the UNSEEN flag state so it won't pop up again.
				messages[i].setFlag(Flags.Flag.SEEN, true);

				// Counted before handling, so messages whose handling fails are still included in
				// the statistics.
				receivedRequest(); // update ServerStats object with relevant statistics.

				// handleRequest catches its own Throwables, so a message whose processing fails is
				// still flagged DELETED below and is not retried.
				handleRequest(messages[i]);

				// flag email deletion so we never see it again
				messages[i].setFlag(Flags.Flag.DELETED, true);
				// we've processed at least 1 message so don't rest
				// don't take a rest since we may have more messages to process
				status = false;
				// Example: with mMaxMessages 1 the count reaches 0 after the first message, so the
				// loop breaks and the listener rests. The time limit is checked only after a
				// message finishes, so one long message can overrun it.
				if ( --mCount == 0 )
				{
					status = true;
					break;
				}
				if ( endTime > 0 )
				{
					java.util.Calendar now = java.util.Calendar.getInstance();
					java.util.Date d = now.getTime();
					if ( d.getTime() >= endTime )
					{
						status = true;
						break;
					}
				}
			}
		}catch(MessagingException e){
			oLog.error("Caught MessagingException in listener " + mFullName, e);
			reportError();
		}
		return status;
	}


	// *************************
	// handleRequest
	//    Requests come in as format email.
	//
	// ************************
	private void handleRequest(Message aReqMsg) {
		// Sender and recipient are captured before either branch; they feed the request headers
		// and the fallback From address of the reply.
		getSender(aReqMsg);
		getRecipient(aReqMsg);

			
		// The SOAP branch takes the whole message content as one String, parses it into the
		// ServiceAPI, runs it and mails the SOAP response text back. The other branch goes through
		// the configured email service method.
		try{	
			// if the format is SOAP
			if (mFormat.equals("SOAP")) {

				// create ServiceAPI
				ServiceAPI svc = new ServiceAPI();
				svc.setServiceType("SOAP");
				svc.setServicePackage(mPackageName);
				svc.setServiceClass(mClassName);
				svc.setCredentials(mRequestorUserID, mRequestorPassword);
				// pass the listener page on to the service
				svc.setListenerPage(getListenerPage());

				// establish requestor
				if (!mPackageData.isStateless()) {
					// Stateful packages reuse one work requestor across messages;
					// establishRequestor creates it on first use or replaces it when it is no
					// longer available.
					establishRequestor(REQUESTOR_TYPE_WORK);
					svc.setRequestorId(mWorkRequestorId);
				}

				// read SOAP request data
				String reqData = (String)aReqMsg.getContent();
				// The raw request is attached under the name "SOAP", and its byte length in the
				// platform's default charset counts as data volume.
				svc.addRequestAttachment("SOAP", reqData);
				svc.addDataVolumeSize(reqData.getBytes().length);

				// parse SOAP and fill out ServiceAPI
				SOAPService.parseRequestData(reqData,svc);

	            // process the request
				svc.processRequest();

				// get SOAP response
				String responseData = SOAPService.getResponseData(svc);

				// create email message
				Message resMsg = createResponseMessage(aReqMsg, svc);
				// A null reply means the service asked for no response or no usable From address
				// could be built, so nothing is sent.
				if (resMsg == null) {
					return;
				}
		        if (oLog.isDebugEnabled()) {
			        oLog.debug("Writing response data");
				}
				writeSOAPResponseData(resMsg, responseData);

				// send response back
	            if (oLog.isDebugEnabled()) {
	                oLog.debug("Posting response data to reply queue");
	            }
				sendResponseMessage(resMsg);
			
			}else { // if the format is not SOAP

				if (oLog.isDebugEnabled()) {
					oLog.debug("Requested service method: " + mMethodName + ", mFormat: " + mFormat);
				}

				// Always uses package EmailDefault, the same package setup searched for the
				// method.
				ServiceAPI svc = new ServiceAPI();
				svc.setServiceType("Email");
				svc.setServicePackage("EmailDefault");
				svc.setServiceClass(mClassName);
				svc.setServiceMethod(mMethodName);
				svc.setCredentials(mRequestorUserID, mRequestorPassword);
				if (!mPackageData.isStateless()) {
					establishRequestor(REQUESTOR_TYPE_WORK);
					svc.setRequestorId(mWorkRequestorId);
				}

				if (oLog.isDebugEnabled()) {
				oLog.debug("Reading request headers");
				}
				// False means a bounce or auto-reply subject, or a header read failure. Nothing is
				// processed and no reply is sent, yet emailProcess still deletes the message.
				if (!readRequestHeaders(aReqMsg, mServiceMethod, svc)) {
							oLog.debug("Email not be processed");
							return;
				}
				if (oLog.isDebugEnabled()) {
	                oLog.debug("Reading request data");
	            }
				readRequestData(aReqMsg, mServiceMethod, svc);
	            if (oLog.isDebugEnabled()) {
	                oLog.debug("Sending request to server");
	            }
					
				// Runs the service with the headers, body parameter and attachments gathered
				// above.
				svc.processRequest();

				Message resMsg = createResponseMessage(aReqMsg, svc);
				if (resMsg != null) {
	                if (oLog.isDebugEnabled()) {
	                    oLog.debug("Writing response headers");
	                }
	                // Headers are written before the body, so a service-supplied From replaces the
	                // one createResponseMessage set.
	                writeResponseHeaders(aReqMsg, svc, resMsg);
					if (oLog.isDebugEnabled()) {
						oLog.debug("Writing response data");
					}
					writeResponseData(aReqMsg, svc, resMsg);
					if (oLog.isDebugEnabled()) {
						oLog.debug("Posting response data to reply queue");
					}
					sendResponseMessage(resMsg);
				}
			}
		}catch (Throwable th) {
			oLog.error("Caught unexpected exception.", th);
			reportError();
		}
	}

	// This member function will get the sender address from the email
	// and set mEmailSender
	// If there are more than one sender for an email, only the first one will be
	// returned
	private void getSender(Message aReqMsg){
		// Uses only the first From address. On a MessagingException mEmailSender keeps its
		// previous value.
		try {
			// get the email sender address
			Address[] addresses = aReqMsg.getFrom();
			String strSender = new String();		
			
			strSender = (addresses[0]).toString();
			int nIdx1 = strSender.indexOf("<");
			int nIdx2 = strSender.indexOf(">");
			
			// Strips a display name: "A <b>" becomes "b". A value without both angle brackets in
			// order is kept as is.
			if(nIdx1>-1 && nIdx2>nIdx1)
				strSender = strSender.substring(nIdx1+1,nIdx2).trim(); 
			mEmailSender = strSender;
		}catch (MessagingException e) {
			oLog.error("Caught MessagingException in listener " + mFullName, e);
			reportError();
		}
	}

	// This member function will get the recipient address from the email
	// and set mEmailRecipient
	// The recipient will be stored in a member variable, it will be used to
	// set the "from" address of the reply email
	// If there are more than one recipient for an email, all of them will be
	// returned
	private void getRecipient(Message aReqMsg){
		try {
			// Joins every TO address with ";"; for example two addresses x and y give "x;y". A
			// message without TO falls back to mUserID, the mailbox login.
			Address[] addresses = aReqMsg.getRecipients(Message.RecipientType.TO);
			String strRecipient = new String();
			if(addresses==null){
				strRecipient = mUserID;
			}else{
				for(int j =0;j<addresses.length;j++){
					strRecipient += addresses[j].toString()+";";
				}

				strRecipient = strRecipient.substring(0,strRecipient.length()-1);
			}
			
			// createResponseMessage parses this string as a single address for the reply's From
			// when no send-as address is usable. When it cannot be parsed, no reply is sent.
			mEmailRecipient = strRecipient;
		}catch (MessagingException e) {
			oLog.error("Caught MessagingException in listener " + mFullName, e);
			reportError();
		}
	}    


	// *************************
	// readRequestHeaders
	//    This member function will read the email header from the email and set the
	//    header to the ServiceAPIHelper. The helper class will take care of the
	//    case which the same header name but value is a list (for example: cc address list)
	//
	// ************************
	private boolean readRequestHeaders(Message aReqMsg, EmailService aSvcMethod, ServiceAPI aSvcHelper) 
	{
		// Sets mEmailSubject and copies the configured headers into the request, returning false
		// to skip the message. A missing or blank subject becomes "Email from : " plus the sender.
		String headerName;
		String headerVal;
		byte[] headers = aSvcMethod.headers;

		try {
			String strSubject = aReqMsg.getSubject();
			String ucSubject = null;
			if (strSubject == null) {
				ucSubject = "";
			} else {
				ucSubject = StringUtils.toUpperCase(null,strSubject);
			}
			// The bounce test uses the upper-cased subject. For example "Re: AutoReply notice"
			// contains "AUTOREPLY" and is skipped, while "Undeliverable: x" starts with
			// "UNDELIVERABLE".
			if((strSubject == null) || (strSubject.trim().length() == 0)) {
				strSubject = "Email from : " + mEmailSender;
			}else if (ucSubject.startsWith("UNDELIVERABLE") || 
						ucSubject.startsWith("DELIVERY FAILURE") ||
						ucSubject.indexOf("AUTOREPLY") >= 0) {
					oLog.info("Email is undelivarable or auto reply "  +
						"and will not be proceesed");
				return false;
			}
			mEmailSubject = strSubject;
			// Headers are set in the order setup stored them; the cc, from and to values come from
			// the per-message fields or are joined the way getRecipient does.
			for (int i = 0; i < headers.length; ++i) {
				headerName = null;
				headerVal = null;
				switch (headers[i]) {
					case EmailService.HEADER_CC: {
						headerName = "cc";
						// A message with no CC addresses yields an empty string for this header.
						Address[] ccAddresses = aReqMsg.getRecipients(Message.RecipientType.CC);
						String strCC = new String();
						if(ccAddresses != null) {
							for(int j = 0; j < ccAddresses.length; ++j) {
								strCC += ccAddresses[j].toString() + ";";
							}
							strCC = strCC.substring(0, strCC.length() - 1);
						}
						headerVal = strCC;
						break;
					}
					case EmailService.HEADER_DATE: {
						headerName = "date";
						headerVal = aReqMsg.getReceivedDate().toString();
						break;
					}
					case EmailService.HEADER_FROM: {
						headerName = "from";
						headerVal = mEmailSender;
						break;
					}
					case EmailService.HEADER_SUBJECT: {
						headerName = "subject";
						headerVal = mEmailSubject;
						break;
					}
					case EmailService.HEADER_TO: {
						headerName = "to";
						headerVal = mEmailRecipient;
						break;
					}
					default: {
						if (oLog.isDebugEnabled()) {
							oLog.debug("unknown header ignored: " +
									headers[i]);
						}
					}
				}
				if (oLog.isDebugEnabled()) {
					oLog.debug("Setting request header '" + headerName + 
								"' to '" + headerVal + "'");
				}
				aSvcHelper.setRequestHeader(headerName, headerVal);
			}
			return true;
		}catch (MessagingException e) {
			oLog.error("Caught MessagingException in listener " + mFullName, e);
			reportError();
			// A header read failure returns false, so the message gets no processing and no reply.
			return false;
		}
	}


	// *************************
	// readRequestData
	//    This member function will read the email content from the email and set the
	//    all the data found in the email to the ServiceAPIHelper, there is no assumption
	//    that the data will be in certain format, if the data is found, it will be set in
	//    ServiceAPI as it is, it is the applications to parse the data.
	//
	// ************************
	private void readRequestData(Message aReqMsg, EmailService aSvcMethod, 
										ServiceAPI aSvcHelper){


		// Counter for attachments without a file name, giving noname_1, noname_2 and so on within
		// one message.
		int nameId = 0;
		String htmlBody = new String("");
		// Sums the byte length of the encoded attachments and of the chosen body; the total is
		// reported at the end.
		long dataVol = 0;

		try {
			String strBody = new String("");

			oLog.debug("Email content type:" + aReqMsg.getContentType() );
			
			// A top-level text message is read directly: text/plain becomes the body and any other
			// text subtype is treated as HTML. All other content is cast to Multipart.
			if (aReqMsg.isMimeType("text/*")) {
				if (aReqMsg.isMimeType("text/plain")){
					strBody  = (String)aReqMsg.getContent(); 
				} else {
				    htmlBody = (String)aReqMsg.getContent(); 
				}
			} else {				

				Multipart mp = (Multipart)aReqMsg.getContent();						
	                    
				if (oLog.isDebugEnabled()) {
				oLog.debug("Email has " + mp.getCount() + " parts");
				}

				for(int j = 0;j < mp.getCount();j++){
					Part part = mp.getBodyPart(j);
					String disposition = part.getDisposition();
					// handle the attachment; the first part is always treated as body
					if( disposition != null && j > 0){
					    if(disposition.equals("attachment") ||
						disposition.equals("inline")){
						String strFileData = new String("");
						String strFileName = part.getFileName();   				
						// if the file name is null, set the file name to "noname_<n>"
						if( strFileName == null){
							nameId++;
							strFileName = "noname_"+nameId;
						}
						if (oLog.isDebugEnabled()) {
						oLog.debug("Processing attachment");    
						}
						try{ 
							// The part's raw bytes are written through a Base64 encoding stream
							// into an in-memory buffer. The text taken from that buffer is what is
							// attached and counted in dataVol.
							InputStream inStream = part.getInputStream();
							ByteArrayOutputStream outByteStream = new ByteArrayOutputStream();
							OutputStream outStream = new BufferedOutputStream(outByteStream);
							OutputStream encStream = Base64Util.encode(outStream);
							DataOutputStream doStream = new DataOutputStream(encStream);
	
							byte[] buffer2 = new byte[4096];
							int len;
							while ((len = inStream.read(buffer2)) != -1)
								doStream.write(buffer2, 0, len);
												  
							inStream.close();
							doStream.flush();
							outStream.flush();
							strFileData = outByteStream.toString();
							dataVol += (long)strFileData.getBytes().length;
	
							doStream.close();
							outStream.close();	
	
							aSvcHelper.addRequestAttachment(strFileName,strFileData);
						} catch ( Exception e ) { 
							oLog.warn("ReceiveEmail processing attachments error :  ", e); 
						    reportError(); 
						}
					    } else{
						oLog.warn("Disposition type is not supported   " + disposition );
				   		reportError();
					    }
					} else  {
					    MimeBodyPart mbp = (MimeBodyPart)part;
						if (oLog.isDebugEnabled()) {
					    oLog.info("Part("+j+")"+ " content type:" + mbp.getContentType() );
						}
					    // Text parts are appended; plain text goes to strBody and other text
					    // subtypes to htmlBody. A nested multipart is read one level deep, where
					    // only its text parts count, so both halves of a plain and HTML
					    // alternative are collected.
					    if (mbp.isMimeType("text/*")) {
	                        if (mbp.isMimeType("text/plain")){
	                            strBody = strBody + (String)part.getContent();
	                        } else {
								htmlBody =  htmlBody + (String)part.getContent(); 
							}
	                    }
						else if (mbp.isMimeType("multipart/*")) {
							Multipart imp = (Multipart)mbp.getContent();                    
							for(int indx = 0;indx < imp.getCount();indx++){
							  Part ipart = imp.getBodyPart(indx);
							  if (oLog.isDebugEnabled()) {
					    	  oLog.info("Part("+j+","+indx+")"+ " content type:" + imp.getContentType() );
					    	  }
							  if (ipart.isMimeType("text/*")) {
	                            if (ipart.isMimeType("text/plain")){
	                               strBody = strBody + (String)ipart.getContent();
	                             } else {								  
	                               htmlBody =  htmlBody + (String)ipart.getContent(); 
	                             }
	                          } 
							}
					    }
					    else {
						oLog.warn("Email type not supported   " + mbp.getContentType() );
				   		reportError();
					    }
					}

				 }
	        }
	
			// get emailContent, it could be the subject or body
			String aName = null;
			// Without plain text, HTML becomes the body in inline mode. In attachment mode it is
			// added as email-content-<millis>.html and the body stays empty. With neither kind of
			// text, the subject becomes the body.
			if ( (strBody == null) || (strBody.length() == 0) ) {
			    if (htmlBody.length() > 0){
				dataVol += (long)htmlBody.getBytes().length;								
				aName = new StringBuffer()
					.append("email-content-")
					.append(System.currentTimeMillis())
					.append(".html")
					.toString();								
				if (mServiceMethod.processTextHtmlAs == AS_INLINE){ 					
					strBody = htmlBody;
				} else{
					if (oLog.isDebugEnabled()) {
						oLog.debug("Adding text/html as item attachment \"" 
								+ aName + "\" '" + htmlBody + "'");
					}
					aSvcHelper.addRequestAttachment(aName, Base64Util.encode(htmlBody));									
				}
			    } else{
			    	if (oLog.isDebugEnabled()) {
					oLog.debug("No email content found");
				    }
			    	strBody = mEmailSubject;
			    }
			} else {
				dataVol += (long)strBody.getBytes().length;
				aName = new StringBuffer()
					.append("email-content-")
					.append(System.currentTimeMillis())
					.append(".html")
					.toString();
				// With plain text present, HTML is attached only in attachment mode; in inline
				// mode it is dropped. Example: a plain and HTML alternative in inline mode sends
				// just the plain text.
				if ((mServiceMethod.processTextHtmlAs == AS_ATTACHMENT) && (htmlBody.length() > 0)){ 
					if (oLog.isDebugEnabled()) {
						oLog.debug("Adding text/html as item attachment \"" 
								+ aName + "\" '" + htmlBody + "'");
					}								
					aSvcHelper.addRequestAttachment(aName, Base64Util.encode(htmlBody));									
				}
			}
		
			mEmailContent = strBody;
			if (oLog.isDebugEnabled()) {
				oLog.debug("Adding request parameter '" + strBody + "'");
			}
			// The whole chosen body travels as one request parameter, and the service parses it.
			aSvcHelper.addRequestParameter(strBody);
			
			// The XML format also exposes the body as an attachment named "XML".
			if (mFormat.equals("XML")){
				aSvcHelper.addRequestAttachment("XML",strBody);
			}
			
			aSvcHelper.addDataVolumeSize(dataVol);

		}
		catch (Throwable th) {
			// Errors are logged and the method returns normally, so handleRequest still runs the
			// service with whatever was added before the failure.
			oLog.error("Caught unexpected exception in listener ", th);
			reportError();
		}

	}

	// *************************
	// createResponseMessage
	//    Create the response and make sure it is going to the right place and has
	//    the right subject.
	//
	private Message createResponseMessage(Message aReqMsg, ServiceAPI aSVC) {
		// Builds a reply addressed only to the original sender, or returns null when the service's
		// response type is "none" or no From address can be built. The From is emailSendAs when it
		// parses, else mEmailRecipient.
		InternetAddress from = null;

		// If the ServiceAPI has a return type of none then
		// do not send a response.
		String responseType = aSVC.getResponseType();
		// "none" is matched in any case, and a null response type means a reply is sent.
		if (responseType != null && responseType.equalsIgnoreCase("none")) {
			if (oLog.isDebugEnabled()) {
				oLog.debug("Message type 'none' specified in the service " +
					"response conditions, no response will be sent" ) ;
			}
			return null;
		}

		// Configuration of the FROM address
		// 1. Establish the EMAILSENDAS address from the listener or server
		// 2. If that address cannot be used, take the address from the original
		//    recipient field.
		// 3. If a FROM address cannot be made, log the error and send no response.
		//
		if (emailSendAs != null && emailSendAs.length() != 0) {
			// An unparseable send-as address is not fatal; control falls through to the
			// recipient-based fallback below.
			try {
				from  = new InternetAddress(emailSendAs);
			} catch ( MessagingException nfe ) {
				if (oLog.isDebugEnabled()) {
					oLog.debug("Unable to use the configured \"Send As\" email address "+nfe);
					oLog.debug("Attempting to use Incomming email information");
				}
				from = null;
			}
    	     	}
		if ( from == null ) {
			try {
				from = new InternetAddress(mEmailRecipient);
			} catch ( MessagingException nfe ) {
			        oLog.error("Unable to process request");
                                oLog.error("Unable to send response email due to "+
							"lack of functional \"FROM\" address");
				oLog.error("Possible solutions are:");
				oLog.error("\t- Configure a \"Send As\" on the EmailServer record");
				oLog.error("\t- Configure a \"Send As\" on the EmailListener record");
				oLog.error("\t- Incoming email is sent to a single email address (no CC or BCC)");
				reportError();
				return null;
			}
		}
			
		Message reply = null;
		try{
			// reply(false) addresses only the original sender and not the other recipients;
			// JavaMail also sets the "Re: " subject.
			reply = aReqMsg.reply(false);
			reply.setFrom(from);
		}
		catch (MessagingException e) {
			oLog.error("Caught MessagingException in listener " + mFullName, e);
			reportError();
			return null;
		}
		return reply;
	}

	// ************************
	// writeResponseHeaders
	//    Iterate through the keys in the ServiceAPI and set them into the Message
	//    object.
	//
	private void writeResponseHeaders(Message aReqMsg, ServiceAPI aSvcHelper, Message aResMsg) {
		// Only "from" and "subject" response headers (any case) change the reply; other keys are
		// logged and ignored. An unparseable from value throws an AddressException, which is a
		// MessagingException, and that stops the remaining headers.
		String headerName;
		String headerVal;
		try{
			Iterator keyIter = aSvcHelper.getResponseHeaderKeys();
			while (keyIter.hasNext()) {
				headerName = (String)keyIter.next();
				headerVal = aSvcHelper.getResponseHeaderValue(headerName);
                if (oLog.isDebugEnabled()) {
			        oLog.debug("Setting response header '" + headerName +
 								"' to '" + headerVal + "'");
				}
				if (headerName.equalsIgnoreCase("from")) {
					aResMsg.setFrom(new InternetAddress(headerVal));
				}else if (headerName.equalsIgnoreCase("subject")) {
					aResMsg.setSubject(headerVal);
				}
			}
		}
		catch (MessagingException e) {
			oLog.error("Caught MessagingException in listener " + mFullName, e);
			reportError();
		}
	}

	// ************************
	// writeResponseData
	//    Write the response parameters of the ServiceAPI into the body and
	//    add an error message if the service did not succeed.
	//
	//
	private void writeResponseData(Message aReqMsg, ServiceAPI aSvcHelper, Message aResMsg) {
		// Writes each response parameter on its own line, so values "OK" and "42" give "OK\n42\n".
		// On a bad status it appends the error reason and the original body taken from
		// mEmailContent.
		StringBuffer sb = new StringBuffer();
		String dataVal;

		Iterator paramIter = aSvcHelper.getResponseParameterValues();
		while (paramIter.hasNext()) {
			dataVal = (String)paramIter.next();
            if (oLog.isDebugEnabled()) {
                oLog.debug("Adding response parameter '" + dataVal + "'");
            }
			sb.append(dataVal).append('\n');
		}
		if (!aSvcHelper.statusIsGood()) {
			sb.append("An error occurred while processing your email\n");
			sb.append("Reason: ").append(aSvcHelper.getErrorMessage()).append("\n\n");
			sb.append("You originally wrote:\n");
			sb.append(mEmailContent).append('\n');
			sb.append("++++++++++++++\n");
		}
		try{
			// setText replaces the reply's content with this plain text.
			aResMsg.setText(sb.toString());
		}
		catch (MessagingException e) {
			oLog.error("Caught MessagingException in listener " + mFullName, e);
			reportError();
		}
	}

	// *************************
	// writeSOAPResponseData
	//    Create the response with the SOAP data
	//
	private void writeSOAPResponseData(Message aResMsg, String aResData) {
		try {		
			// The SOAP response text becomes the entire plain-text body of the reply.
			aResMsg.setText(aResData);
		} catch (MessagingException e) {
			oLog.error("Caught MessagingException in listener " + mFullName, e);
			reportError();
		}
	}

	// *************************
	// sendResponseMessage
	//   Send the email response out to the world.
	//
	private void sendResponseMessage(Message aRespMsg){
		try{
			// A configured response server takes precedence. Otherwise Transport.send uses the
			// reply's session, which emailConnect built with mail.smtp.host set to the mail host.
			if(mRSHostName != null && !mRSHostName.trim().equals("")) {
				sendOverResponseServer(aRespMsg);
			} else {
				Transport.send(aRespMsg);
			}
			if (oLog.isDebugEnabled()) {
				oLog.debug("reply sent");
			}
		}
		catch (MessagingException e){ //catches the exception by send(email)
			oLog.error("Caught MessagingException in listener " + mFullName, e);
			reportError();
		}catch (IOException e){ //catches the exception by send(email)
			oLog.error("Caught IOException in listener " + mFullName, e);
			reportError();
		}
	}
	
	/**
	 * Rebuilds the reply as a new MimeMessage in an authenticated SMTP session for the response
	 * server. Recipients, the first From address, subject, content and sent date are copied
	 * across.
	 */
	private void sendOverResponseServer(Message aRespMsg) throws MessagingException, IOException {
		
		String hostname = mRSHostName;
		Properties args = new Properties();
		args.put("mail.smtp.host",hostname);
		args.put("mail.transport.protocol","smtp");
		args.put("mail.smtp.auth","true");
		MailAuthenticator emailAuthenticator = new MailAuthenticator(mRSUserID,mRSPassword);
		
		Session session = Session.getInstance( args, emailAuthenticator  );
       
		Transport transport = session.getTransport();
		transport.connect();
		MimeMessage respMessage = new MimeMessage(session);
		respMessage.setRecipients(Message.RecipientType.TO,aRespMsg.getRecipients(Message.RecipientType.TO));
		respMessage.setRecipients(Message.RecipientType.CC,aRespMsg.getRecipients(Message.RecipientType.CC));
		respMessage.setRecipients(Message.RecipientType.BCC,aRespMsg.getRecipients(Message.RecipientType.BCC));
	
		Address[] from = aRespMsg.getFrom();
		respMessage.setFrom(from[0]);
		
		// The subject is re-encoded with the charset name "UTF8" while it is copied.
		respMessage.setSubject(aRespMsg.getSubject(),"UTF8");
		
		String contentType = aRespMsg.getContentType();
		// The content object and its content type are copied together so that the MIME type of the
		// reply is kept.
		respMessage.setContent(aRespMsg.getContent(),contentType);
		respMessage.setSentDate(aRespMsg.getSentDate());
	
		if (oLog.isDebugEnabled()) {
			oLog.debug("Sending response over response mail server: " + mResponseServerName);
		}
		
		try {
			Transport.send(respMessage);
		} finally {
			// The transport opened above is closed whether or not the send succeeds.
			transport.close();
		}
	}
					
	/**
	 * Decrypts through the shared PRCryptoImpl instance; encode below is the matching
	 * encryptPortable call.
	 */
	public static  String decode(String in){
		IPRCrypto crypto = PRCryptoImpl.getInstance();
		String result = crypto.decrypt(in);
		return result;		
	}

	public static String encode(String in){
		IPRCrypto crypto = PRCryptoImpl.getInstance();
		String result = crypto.encryptPortable(in);
		return result;		
	}

	public String getTypeTag() {
		return "EMAIL";
	}

	/**
	 * Ensures the requestor of the given type exists and is bound to its STANDARD thread. A
	 * missing id, or an id that can no longer be retrieved, leads to borrowing a new "APP"
	 * requestor; an unknown type throws.
	 */
	private void establishRequestor(int aType) throws PRException {
		PRRequestorImpl requestor = null;
		String requestorId = null;
		switch (aType) {
			case REQUESTOR_TYPE_WORK:
				requestorId = mWorkRequestorId;
				break;
			case REQUESTOR_TYPE_LOCK:
				requestorId = mLockRequestorId;
				break;
			default:
				throw new PRRuntimeException("Unkown requestor type " + aType);
		}
		if (requestorId == null) {
			// establish new requestor
			PREnvironment.borrowRequestor("APP");
			requestor =(PRRequestorImpl)PREnvironment.borrowRequestor("APP");
			requestor.setShortTimeout(false);
			// mLatency is already in milliseconds here. Example: 300000 * 10 * 1000 =
			// 3,000,000,000, which the long math caps at Integer.MAX_VALUE before the int cast.
			requestor.setDeleteTimeout((int)Math.min((long)mLatency * 10 * 1000, Integer.MAX_VALUE));
			ServiceRequestorPool.keepRequestor(mPackageData.getPackageName());
			requestorId = requestor.getId();
            if (oLog.isDebugEnabled()) {
                oLog.debug("Establishing new requestor." + requestorId);
            }
		} else {
			// retrieve existing requestor
			requestor = 
				(PRRequestorImpl)PRNodeImpl.retrieveRequestor(requestorId, true);
			if (requestor == null) {
				// requestor is no longer valid. establish a new one
	            if (oLog.isDebugEnabled()) {
	                oLog.debug("Requestor is no longer valid: " + requestorId);
	            }
				requestor =(PRRequestorImpl)PREnvironment.borrowRequestor("APP");
				requestor.setShortTimeout(false);
				requestor.setDeleteTimeout((int)Math.min((long)mLatency * 10 * 1000, Integer.MAX_VALUE));
				ServiceRequestorPool.keepRequestor(mPackageData.getPackageName());
				requestorId = requestor.getId();
	            if (oLog.isDebugEnabled()) {
	                oLog.debug("Established new requestor " + requestorId);
	            }
			} else {
		        if (oLog.isDebugEnabled()) {
			        oLog.debug("Using existing requestor " + requestorId );
				}
			}
		}
		
		// update information on requestor
		requestor.updateLastAccess();
		
        // set requestor processing thread
        requestor.setProcessingThread(requestor.getThread("STANDARD"));
        
        // save-off possibly new requestor id
		switch (aType) {
			// Stores the id, possibly new, so later calls reuse the same requestor.
			case REQUESTOR_TYPE_WORK:
				mWorkRequestorId = requestorId;
				break;
			case REQUESTOR_TYPE_LOCK:
				mLockRequestorId = requestorId;
				break;
			default:
				throw new PRRuntimeException("Unkown requestor type " + aType);
		}
	}

	/**
	 * Returns the requestor of the given type to the environment. It does nothing when no id was
	 * stored or the id no longer resolves to a requestor.
	 */
	private void cleanupRequestor(int aType) {
		PRRequestorImpl requestor = null;
		String requestorId = null;
		switch (aType) {
			case REQUESTOR_TYPE_WORK:
				requestorId = mWorkRequestorId;
		        if (oLog.isDebugEnabled()) {
			        oLog.debug("Cleanup work requestor." );
				}
				break;
			case REQUESTOR_TYPE_LOCK:
				requestorId = mLockRequestorId;
		        if (oLog.isDebugEnabled()) {
			        oLog.debug("Cleanup lock requestor." );
				}
				break;
			default:
				throw new PRRuntimeException("Unkown requestor type " + aType);
		}
		
		if (requestorId == null) {
            if (oLog.isDebugEnabled()) {
                oLog.debug("Requestor id is null, no cleanup required.");
            }
            return;
		}
		
		// retrieve existing requestor
		requestor = (PRRequestorImpl)PRNodeImpl.retrieveRequestor(requestorId, true);
		if (requestor == null) {
            if (oLog.isDebugEnabled()) {
                oLog.debug("Requestor is null, already been cleaned up.");
            }
            return;
		}

        if (oLog.isDebugEnabled()) {
            oLog.debug("Set the current processing thread and delete requestor.");
        }
        
        // set processing thread and delete requestor
        requestor.setProcessingThread(requestor.getThread("STANDARD"));
        PREnvironment.returnRequestor(requestor);
	}
	
			
	/**
	 * Supplies the response server's user and password to the authenticated session that
	 * sendOverResponseServer creates.
	 */
	public class MailAuthenticator extends Authenticator {
		String mUID;
		String mPWD;
		
		public MailAuthenticator(String aUID, String aPWD){
			mUID = aUID;
			mPWD = aPWD;
		}

		public PasswordAuthentication getPasswordAuthentication(){
			return new PasswordAuthentication(mUID,mPWD);
		}
	}

	/**
	 * Per-listener settings for the email service method, filled in once by setup and read for
	 * every message.
	 */
	private class EmailService {
		public static final byte HEADER_CC			= 1;
		public static final byte HEADER_DATE		= 2;
		public static final byte HEADER_FROM		= 3;
		public static final byte HEADER_SUBJECT		= 4;
		public static final byte HEADER_TO			= 5;

		public static final byte TYPE_STRING		= 1;
		
		public static final byte REQ_INIT_NEW		= 1;
		public static final byte REQ_INIT_REQ		= 2;
		
		/**
		 * Stays 0 when pyRequestorOptions is neither "new" nor "req".
		 */
		public byte requestorInit = 0;
		/**
		 * Header codes in configured order; empty when the single configured name is blank.
		 */
		public byte[] headers = null;
		/**
		 * Either 1 (attachment) or 2 (inline), matching AS_ATTACHMENT and AS_INLINE.
		 */
		public byte processTextHtmlAs;
	}
	
}
