/*
 * Serves a debugging and tracing client over HTTP: each call to invoke reads one request map,
 * picks a handler by the value of the pzDebugRequest parameter, and turns that handler's XML
 * string into UTF-8 bytes and status entries in the shared result map. Handlers work through
 * TracerSessionRack and TracerRuleWatchRack, which hold trace sessions and rule watches keyed by
 * requestor id. Commands bound for the traced engine are put on a session's commandQueue as
 * TraceCommand objects, and trace polls drain that session's event queue. Node, source-path and
 * bundling settings are read once in the static initializer and shared by every pooled instance.
 */
package com.lanritec.belvarex.engine.tracer;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.etier.engine.WebRequestBase;
import com.lanritec.belvarex.etier.interfaces.EngineServant;
import com.lanritec.belvarex.priv.LogContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.GenericPoolable;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.XMLUtils;
import com.lanritec.belvarex.util.PRCompiler;
import com.lanritec.belvarex.util.PRDateTimeUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

//
// Handles the requests of a tracer client.
//
public class TracerImpl extends WebRequestBase implements EngineServant, GenericPoolable {
	/**
	 * When the client sends "true" here on a disconnect, the session's event queue is destroyed
	 * along with the session; any other value or no value keeps it.
	 */
	private final static String TAG_DESTROY_QUEUE = "pzDestroyQueue";
	private final static String CLIENT_REQ_DOWNLOAD_SESSION = "downloadSession";
	
    public static final String COPYRIGHT = "Copyright (c) 2003-2005  Example Corp.";

    public static final String VERSION = ModuleVersion.register("$Id: TracerImpl.java,v 1.14 2007/02/13 19:35:34 devuser Exp $");

    /**
     * The class object is resolved once through classForName and cached in tracerImplClass, and
     * the LogHelper built from it is shared by all instances.
     */
    private static final LogHelper oLog = 
      new LogHelper(TracerImpl.tracerImplClass == null ? (TracerImpl.tracerImplClass = classForName("com.lanritec.belvarex.engine.tracer.TracerImpl")) : TracerImpl.tracerImplClass);
   
    static final long serialVersionUID = 1605070119251920001L;

    /**
     * Names of parameters read from mMappedQueryData; the client sends them with each request.
     */
    private final static String TAG_CLIENT_REQUEST        = "pzDebugRequest";
    private final static String TAG_CLIENT_COMMAND        = "pzSetCmd";
    private final static String TAG_CLIENT_REQID          = "pzDebugConnection";
    private final static String TAG_BREAK_ACTIVITY        = "pzBreakShortActivity";
    private final static String TAG_BREAK_ENABLE          = "pzBreakEnable";
    private final static String TAG_BREAK_CLASS           = "pzBreakClass";
    private final static String TAG_BREAK_STEP            = "pzBreakStep";
    private final static String TAG_WATCH_PROPERTY        = "pzWatchProperty";
    private final static String TAG_WATCH_ENABLE          = "pzWatchEnable";
    private final static String TAG_WATCH_JAVA            = "pzWatchJava";
    private final static String TAG_WATCH_UI              = "pzWatchUI";
    private final static String TAG_WATCH_BREAK           = "pzWatchBreak";
    private final static String TAG_PROPSET_NAME          = "pzPropName";
    private final static String TAG_PROPSET_VALUE         = "pzNewValue";
    private final static String TAG_SOURCE_FILE           = "pzSourceFile";
    private final static String TAG_TSTOP_OPT             = "pzOptTraceTemporaryStop";
    private final static String TAG_SESSION_TYPE          = "pySessionType";
    private final static String TAG_WATCHINSKEY           = "pyWatchInsKey";
    private final static String TAG_PAGE_NAME             = "pyPageName";

    /**
     * Values of pzDebugRequest that invoke dispatches on; they are compared ignoring case, so
     * "CONNECT" and "connect" select the same handler.
     */
    private final static String CLIENT_REQ_CONNECT        = "connect";
    private final static String CLIENT_REQ_DISCONNECT     = "disconnect";
    private final static String CLIENT_REQ_TRACE          = "trace";
    private final static String CLIENT_REQ_TRACE_APP      = "traceApp";
    private final static String CLIENT_REQ_AUTOCONT       = "autocontinue";
    private final static String CLIENT_REQ_SETTINGS       = "settings";
    private final static String CLIENT_REQ_CONLIST        = "GetConnectionList";
    private final static String CLIENT_REQ_CONTINUE       = "continue";
    private final static String CLIENT_REQ_GETSOURCE      = "GetSource";
    private final static String CLIENT_REQ_GETNAMEDPAGE   = "GetNamedPage";

    /**
     * Values of pzSetCmd that requestSettings handles; GetOptions and GetProperty are rejected
     * with a PRException.
     */
    private final static String CLIENT_CMD_GETOPTIONS     = "GetOptions";
    private final static String CLIENT_CMD_SETTEMPORARYSTOP = "SetTemporaryStop";
    private final static String CLIENT_CMD_SETOPTIONS     = "SetOptions";
    private final static String CLIENT_CMD_RESETCOUNTER   = "ResetCounter";
    private final static String CLIENT_CMD_SETBREAKPOINT  = "SetBreakpoint";
    private final static String CLIENT_CMD_GETPROPERTY    = "GetProperty";
    private final static String CLIENT_CMD_SETPROPERTY    = "SetProperty";
    private final static String CLIENT_CMD_SETWATCHVAR    = "SetWatchVar";

    /**
     * These two constants are the CmdStatus values written by replyMessage; the error one also
     * triggers its logging and pause.
     */
    private final static String STATUS_SUCCESS            = "success";
    private final static String STATUS_ERROR              = "error";

    /**
     * Set in the static initializer from the node container; used to list requestors and to
     * recreate ones that have expired.
     */
    private final static PRNodeImpl oNode;
    /**
     * Searched first by requestGetSource; taken from the compiler's source path.
     */
    private final static String compilerDestinationPath;
    /**
     * Holds only the entries of the tracer/path setting that were existing directories at class
     * load, in their configured order.
     */
    private final static List sourcePaths;
    /**
     * When true, requestGetSource falls back to a recursive search of each source path.
     */
    private static boolean searchSubfolders;
    /**
     * Upper bound on how many queued events requestTrace packs into one response; never zero or
     * negative after the static initializer.
     */
    private static int maxResponseEvents;
    /**
     * Character limit checked after each event is appended in requestTrace, so a response can
     * exceed it by at most one event.
     */
    private static int eventSizeThreshold = 1000000;
    private static boolean enableCompression = false;
    public final static String nodeName;

    /**
     * Instances are pooled, so reuse must clear the base class's per-request data; this class
     * keeps no instance fields of its own to reset.
     */
    public void cleanForReuse() {
   		super.cleanForReuse();
    }

    /**
     * The branch order matters: with no sign-in cookie every request is refused, and a disconnect
     * is handled even when the source requestor can no longer be found or recreated. A missing
     * pzDebugRequest gets a plain success reply. Any exception from a handler, including a
     * PRException or a NumberFormatException from bad input, becomes an error reply instead of
     * escaping.
     */
    public Object[] invoke(Object[] aInput, Map aInfo) {
    	Map             resultMap = null;
      String        targetRequestorId = null;
		  String          responseMessage = null;

		  try {
		  	// The first input element must be the request map; setRequestData fills
		  	// mMappedQueryData and the other per-request fields used below.
		  	Map theRequest = (Map) aInput[0];
		  	setRequestData(theRequest);
     		resultMap = getResultMap();

			  // Pushes node name and client id so log lines written while this request runs carry
			  // both; LogContext.clear in the finally block removes them.
			  LogContext.push(nodeName);
			  LogContext.push(mRemoteClientID);

			  if (oLog.isDebugEnabled())
			    oLog.debug(formatHttpServletRequest());

     	  PRRequestorImpl sourceRequestor = null;
        String          request = (String) mMappedQueryData.get(TAG_CLIENT_REQUEST);
     	  targetRequestorId = (String)mMappedQueryData.get(TAG_CLIENT_REQID);
        // The source requestor id comes from the sign-in cookie, not from a parameter, so a client
        // cannot act under another requestor's id this way.
        String          sourceRequestorId = getCookie("Pega-RULES");

    
        if (sourceRequestorId == null) {

          responseMessage =
                  replyMessage(STATUS_ERROR,
                               "Client must sign-in to BelvaRex.");

        } else if ((request != null) && (!request.equals(CLIENT_REQ_DISCONNECT)) && ((sourceRequestor = connectRequestor(sourceRequestorId)) == null)) {

          responseMessage =
                  replyMessage(STATUS_ERROR,
                               "Client no longer signed-in to BelvaRex.");

        } else if (request != null) {

          if (oLog.isInfoEnabled()) {
            String command = (String) mMappedQueryData.get(TAG_CLIENT_COMMAND);
            oLog.info("client request[" +
                            request + "] command[" + command +
                            "] targetRequestor id[" + targetRequestorId +
                            "]");
          }

          PRRequestorImpl targetRequestor = null;
          // Only connect and settings need the target requestor object; other requests work from
          // the target id alone, so targetRequestor is null for them.
          if (( request.equalsIgnoreCase(CLIENT_REQ_CONNECT) ||
               request.equalsIgnoreCase(CLIENT_REQ_SETTINGS)   ) &&
              ((targetRequestor = connectRequestor(targetRequestorId)) == null)) {

            try {
              // The 3-second pause adds to the 2-second pause in replyMessage for errors, so a
              // failed connect answers after about 5 seconds.
              Thread.sleep(3000);
            } catch (InterruptedException ex) {
            }

            responseMessage =
               replyMessage(STATUS_ERROR,
                            "Target requestor [" +
                              targetRequestorId +
                              "] not found, session terminated");

          } else if ((request.equalsIgnoreCase(CLIENT_REQ_TRACE_APP)) ||
                     (request.equalsIgnoreCase(CLIENT_REQ_AUTOCONT)))  {
          	
          	//Just reply back so we don't timeout
          	StringBuffer fullMessage = new StringBuffer();
            fullMessage.append("<?xml version=\"1.0\" ?>"); 
            fullMessage.append("<keepalive/>");
            responseMessage = fullMessage.toString();

          } else if (request.equalsIgnoreCase(CLIENT_REQ_TRACE)) {

            responseMessage = requestTrace(targetRequestorId);

          } else if (request.equalsIgnoreCase(CLIENT_REQ_GETNAMEDPAGE)) {

            responseMessage = requestGetNamedPage(targetRequestorId);

          } else if (request.equalsIgnoreCase(CLIENT_REQ_CONNECT)) {

            responseMessage = requestConnect(sourceRequestor, targetRequestor);

          } else if (request.equalsIgnoreCase(CLIENT_REQ_CONTINUE)) {

            responseMessage = requestContinue(targetRequestorId);

          } else if (request.equalsIgnoreCase(CLIENT_REQ_DISCONNECT)) {

            String deleteQueue = (String) mMappedQueryData.get(TAG_DESTROY_QUEUE);
            // Only the exact lowercase text "true" destroys the queue; "TRUE" or an absent
            // parameter keeps it.
            responseMessage = requestDisconnect(targetRequestorId, sourceRequestorId, deleteQueue == null ? false : deleteQueue.equals("true"));

          } else if (request.equalsIgnoreCase(CLIENT_REQ_SETTINGS)) {

            responseMessage = requestSettings(sourceRequestor, targetRequestor);

          } else if (request.equalsIgnoreCase(CLIENT_REQ_GETSOURCE)) {

            responseMessage = requestGetSource();

          } else if (request.equalsIgnoreCase(CLIENT_REQ_CONLIST)) {

            responseMessage = requestConnectionList(sourceRequestor);

          } else if (request.equalsIgnoreCase(CLIENT_REQ_DOWNLOAD_SESSION)) {

            responseMessage = requestDownloadSession(sourceRequestorId, mResultMap);

          } else {

            responseMessage =
              replyMessage(STATUS_ERROR,
                           "Client command \"" +
                             request + "\" not implemented.");
          }


        } else {
          if (oLog.isDebugEnabled())
            oLog.debug("null request...");

          responseMessage = replyMessage(STATUS_SUCCESS, null);
        }
		  } catch (Exception ex) {
    		oLog.warn("Tracer: Exception while processing command", ex);
        if (oLog.isInfoEnabled())
          oLog.info(formatHttpServletRequest());

    		responseMessage =
			        replyMessage(STATUS_ERROR,
			                     "Tracer session error: " +
			                       ex.getMessage());

		  } finally {
		  	// The nested finally makes sure the flag and the log context cleanup run even if
		  	// encoding or storing the response fails.
		  	try {
      	  sendResponse(responseMessage);
          // Status, headers and encoded bytes are copied into mResultMap only after sendResponse
          // has set mResultStatus and mResultBytes; reversing the order would publish stale
          // values.
          mResultMap.put("com.lanritec.web.response.http_status", IntegerPool.get(this.mResultStatus));
          mResultMap.put("com.lanritec.web.response.headers", mResultHeaders);
          mResultMap.put("com.lanritec.web.response.result_bytes", mResultBytes);
      	} finally {
      		// A failure before getResultMap returned leaves resultMap null, so an empty map is
      		// created to carry at least the session flag.
      		if (resultMap == null) {
            resultMap = new HashMap();
          }
          // Every tracer response is marked not to keep the session and cookie, whatever the
          // outcome.
          resultMap.put("com.lanritec.web.response.maintain_session_and_cookie", "false");

          LogContext.clear();
        }
      }
        
		  // The result map is handed back wrapped in an array taken from ObjectArrayFactory.
		  return ObjectArrayFactory.acquire(resultMap);
    }
    
    /**
     * Registers a stream builder for the source requestor's trace queue in the result map and
     * returns a keepalive document as the body. The resultMap argument is not used; the entries go
     * into mResultMap.
     */
    private String requestDownloadSession(String sourceRequestorId, Map resultMap) {
    	String returnValue = null;
    	if (sourceRequestorId != null) {
    		mResultMap.put("com.lanritec.web.response.stream_builder", TracerQueueFactory.createBuilder(sourceRequestorId));
    		mResultMap.put("com.lanritec.web.response.content_type", "text/xml");
    		returnValue = "<?xml version=\"1.0\" ?>" + "<keepalive/>";
    	} else {
    		// A null id yields an error reply, which also delays the response by 2 seconds.
    		returnValue =
			      replyMessage(STATUS_ERROR, "A session download was requested, but no session id was provided.");
    	}
    	return returnValue;
    }
    
    // Send response back to client
    private void sendResponse(String responseMessage) {

      if (oLog.isDebugEnabled()) {
        oLog.debug("--BEGIN RESPONSE:----------");
        oLog.debug(responseMessage);
        oLog.debug("--END   RESPONSE:----------");
      }
    
      mResultStatus = 200;
      mResultMap.put("com.lanritec.web.response.content_type", "text/xml;charset=UTF-8");
      // Clearing the bytes first means a failed encoding leaves no body, rather than bytes left
      // over from an earlier request on a pooled instance.
      mResultBytes = null;
      try {
        mResultBytes = responseMessage.getBytes("UTF-8");
      } catch (UnsupportedEncodingException uee) {
        oLog.warn("Cannot encode XML for return to client.", uee);
      }
    }

    /**
     * With session type RULEWATCH and watch class Rule-Obj-Activity, a session is opened whose
     * source and target are both the client, and an activity watch is set on it. Other rule
     * watches are registered by client id and instance key. Any other session type opens a
     * standard session from the client to the target requestor, passing the request parameters for
     * its settings. pySessionType must be present, and targetRequestor non-null, which invoke
     * checks for connect requests.
     */
    private String requestConnect(PRRequestorImpl sourceRequestor, PRRequestorImpl targetRequestor) throws PRException {
      String sourceId = sourceRequestor.getId();
      String targetId = targetRequestor.getId();

      String sessionType = (String)mMappedQueryData.get(TAG_SESSION_TYPE);
      String watchInsKey = (String)mMappedQueryData.get(TAG_WATCHINSKEY);
      String watchClass = (String)mMappedQueryData.get("pyWatchClassName");

      if (sessionType.equalsIgnoreCase("RULEWATCH")) {
      	//Activities
        if ((watchClass != null) && (watchClass.equalsIgnoreCase("Rule-Obj-Activity")) ) {
          TracerSession session = TracerSessionRack.establishSession(sourceId, sourceId, mMappedQueryData);
          session.setActivityWatch(watchInsKey);
        } else {
          if (oLog.isDebugEnabled()) {
            oLog.debug("Rules Watch Session [" + watchInsKey + "]");
          }
          TracerRuleWatchRack.watchRule(sourceId, watchInsKey);
        } 
      } else {
        if (oLog.isDebugEnabled()) {
          oLog.debug("Standard Tracer Session");
        }
        TracerSessionRack.establishSession(sourceId, targetId,mMappedQueryData);
      }
      return "<?xml version=\"1.0\" ?>" + "<connected/>";
    }

    /**
     * Resuming needs an existing, suspended session; either failure throws, and invoke turns that
     * into an error reply. On success a TraceCommand built with code 1 is queued and the client is
     * told "resumed" without waiting for the engine.
     */
    private String requestContinue(String targetRequestorId) throws PRException {
    	
      TracerSession session = TracerSessionRack.getSession(targetRequestorId);
      if (session == null)
        throw new PRException("session " + targetRequestorId +
                                   " does not exists");

      if (session.isSuspended() == false)
        throw new PRException("session " + targetRequestorId +
                                   " is not suspended.");

      TraceCommand command = new TraceCommand(1);
      session.commandQueue.putCommand(command);

      return replyMessage(STATUS_SUCCESS, "resumed");
    }


    /**
     * If no trace session was deleted for this pair of ids, the target id is treated as a
     * rule-watch client and its watch is removed. The client always gets a disconnected reply,
     * whether or not anything was removed.
     */
    private String requestDisconnect(String targetRequestorId, String sourceRequestorId, boolean destroyQueue) {

      if (!TracerSessionRack.deleteSession(targetRequestorId, sourceRequestorId, destroyQueue)) {
	      TracerRuleWatchRack.removeWatchByClient(targetRequestorId);
      }

      return "<?xml version=\"1.0\" ?>" + "<disconnected/>";
    }

    //
    // Return the content of the source file named by the
    // pzSourceFile parameter in the client request.  The compiler
    // destination directory is searched first, then the tracer source paths.
    //
    private String requestGetSource() throws PRException {
    	
      StringBuffer theFile = new StringBuffer();
      StringBuffer response = new StringBuffer();
      File         javaFile = null;

      String fileName = (String) mMappedQueryData.get(TAG_SOURCE_FILE);
      if (fileName == null)
        throw new PRException(TAG_SOURCE_FILE + " argument not provided.");

      // Start by searching in the compiler destination directory
      String fqFileName = compilerDestinationPath + File.separator + fileName;
      javaFile = new File(fqFileName);
      // An empty compiler path would make the containment base the file-system root; the
      // canonical-path check then limits the file to that base.
      File compilerBase = (compilerDestinationPath == null || compilerDestinationPath.length() == 0)
                            ? new File(File.separator) : new File(compilerDestinationPath);

      // A file that exists but resolves outside the compiler directory, for example through "..",
      // is rejected and the tracer source paths are tried in their configured order.
      if (javaFile.exists() == false || !isWithinDirectory(compilerBase, javaFile)) {
        javaFile = null;
        for (int indx = 0; indx < sourcePaths.size(); indx++) {

          File currPath = new File((String) sourcePaths.get(indx));

          javaFile = new File(currPath, fileName);
          if (javaFile.exists() && isWithinDirectory(currPath, javaFile))
            break;

          // Resetting to null on each miss leaves javaFile null when no path contains the file,
          // which the next steps depend on.
          javaFile = null;
        }
      }

      // The recursive search runs only when the direct lookups failed and the
      // tracer/search-subfolders setting was "true".
      if (javaFile == null && TracerImpl.searchSubfolders) {
        for(int indx_b = 0; indx_b < sourcePaths.size() && javaFile == null; indx_b++){
          File currPath = new File((String) sourcePaths.get(indx_b));
          javaFile = searchSubfolder(currPath,fileName);
          if( javaFile != null){
            break;
          }
        }
      }

      // A missing file is reported as success with explanatory text in SourceText, not as an
      // error, so no error delay applies.
      if (javaFile == null) {
        XMLUtils.simpleAddElement(response, "SourceText", "Source file does not exist");
        return replyMessage(TracerImpl.STATUS_SUCCESS, response.toString());
      }


      FileReader reader = null;
      try {
        // FileReader uses the platform default charset; the file is read in 16384-character blocks
        // until read returns -1.
        reader = new FileReader(javaFile);
        char[] charBuffer = new char[16384];

        int charsRead = reader.read(charBuffer);
        while (charsRead != -1) {
          theFile.append(charBuffer, 0, charsRead);
          charsRead = reader.read(charBuffer);
        }

        XMLUtils.simpleAddElement(response, "SourceText", theFile);

      } catch (IOException ex) {
        // Read failures are wrapped in PRException; the finally block still closes the reader, and
        // close errors are ignored.
        throw new PRException(ex);
      } finally {
        if (reader != null) {
          try {
            reader.close();
          } catch (IOException ignored) {
          }
        }
      }

      return replyMessage(TracerImpl.STATUS_SUCCESS, response.toString());
    }

    /**
     * Finds the target's trace session, or failing that the session of a rule watch the target
     * holds; a rule watch with no session yet gets a keepalive. Queued events are packed into one
     * pagedata element until the queue is empty, maxResponseEvents are taken, or the buffer passes
     * eventSizeThreshold characters. With the default 25, a queue of 40 events is answered with
     * 25, and the other 15 stay for the next poll.
     */
    private String requestTrace(String targetRequestorId) throws PRException {
      TracerRuleWatch ruleWatch = null;
	    TracerSession session = TracerSessionRack.getSession(targetRequestorId);
      if( session == null ) {
      	//No tracer session, check if requestor is watching
      	ruleWatch = TracerRuleWatchRack.requestorIsWatching(targetRequestorId);
      	if (ruleWatch == null) {
      		throw new PRException("session " + targetRequestorId + " does not exists");
      	}else{
      		session = ruleWatch.getTracerSession();
      		if(session == null) {
	      		//Rule watch has no tracer session yet
	      		return "<?xml version=\"1.0\" ?>" + "<keepalive/>";
      		}
      	}
      
      }

      String result = null;
      // The buffer comes from a pool; the finally block exchanges it for the result string, which
      // returns it even when an exception is thrown.
      StringBuffer fullMessage = StringBufferFactory.acquire(16384); 
      fullMessage.append("<?xml version=\"1.0\" ?>"); 

      try {
        int eventCount = 0;

        String event = session.getEventMessage();

        // Bundle events until the queue is empty or a size limit is reached
        while (event != null) {
          if (eventCount == 0) {
         	  // The opening tag is written only once an event exists, so an empty queue yields a
         	  // bare keepalive and never an empty pagedata element.
         	  fullMessage.append("<pagedata queueType=\"" + session.getQueueType() + "\">");
          }
          fullMessage.append(event);
          eventCount++;
          if (eventCount == maxResponseEvents || fullMessage.length() > eventSizeThreshold) {
            break;
          }

          event = session.getEventMessage();
        } 

	      if (eventCount == 0) {
	        fullMessage.append("<keepalive/>");
	      }else{
	        fullMessage.append("</pagedata>");
	      }

      	// When the session has stopped taking engine events and its queue is drained, the session
      	// is deleted after this last batch. A deactivated rule watch belonging to the target is
      	// then reset.
      	if( session.isDisableEngineEvents() )
      	{
        	if( session.isEventQueueEmpty() )
        	{
        		TracerSessionRack.deleteSession(session.getTargetRequestorId());
        		//Reset the rule watch if deactivated
        		if( ruleWatch == null ){
        			// A session found directly leaves ruleWatch null, so the target's rule watch
        			// is looked up here before the reset check.
        			ruleWatch = TracerRuleWatchRack.requestorIsWatching(targetRequestorId);
        		} 
        		if (ruleWatch != null	&& ruleWatch.isDeactived()){
	            	TracerRuleWatchRack.resetRuleWatch(ruleWatch);
        		}
        	}  	
      	}	
        
      } finally { 
		  	result = StringBufferFactory.exchangeForString(fullMessage);
      }

		  return result;
    }

    /**
     * Sends a TraceCommand built with code 3, carrying the page name and a private reply queue,
     * and then blocks this request thread for up to 5000 ms. The reply's first parameter is
     * returned as the response body unchanged; a timeout gives an error reply, which adds another
     * 2 seconds.
     */
    private String requestGetNamedPage(String targetRequestorId) {
      String pageName = (String)mMappedQueryData.get(TAG_PAGE_NAME);
      TracerSession session = TracerSessionRack.getSession(targetRequestorId);
      //This goes in the engine's queue to be processed later
      TraceCommand request =
        new TraceCommand(3);
      TracerCommandQueue replyToQueue = new TracerCommandQueue();
      request.setParm1(pageName);
      request.setReplyToQueue(replyToQueue);
      session.commandQueue.putCommand(request); //trigger the get
      TraceCommand response = replyToQueue.pollCommand(5000L) ; //5 seconds timeout on response
      if (response != null) {
      	return response.getParm1();
      }else {
        return replyMessage(STATUS_ERROR,"No response from engine.");
      }
    }
  
    /**
     * Builds one rowdata element for each requestor name known to the node, skipping names that no
     * longer resolve. The requestor is locked for at most 250 ms; if the lock is not obtained, or
     * the wait is interrupted, the row holds only Name and RequestorType. The reply uses the form
     * of replyMessage that carries no CmdStatus element.
     */
    private String requestConnectionList(PRRequestorImpl sourceRequestor) {

      StringBuffer listXml = new StringBuffer();
      DateTimeUtils dateUtils = PRDateTimeUtils.getInstance();

      String[] requestorNames = oNode.getRequestorNames();

      listXml.append("<ConnectionList>");
      for (int indx = 0; indx < requestorNames.length; indx++) {
        PRRequestorImpl requestor = (PRRequestorImpl)PRNodeImpl.retrieveRequestor(requestorNames[indx], false);

      	if (requestor != null) {
          listXml.append("<rowdata>");

          XMLUtils.simpleAddElement(listXml, "Name", requestor.getId());
          XMLUtils.simpleAddElement(listXml, "RequestorType", requestor.getTypeName());
          ClipboardPage requestorPage = null;

          try {

            if (requestor.lockAttempt(250L))
              requestorPage = requestor.getRequestorPage();

            if (requestorPage != null) {

              // Unlike the other properties read here, pyUserLoginTime is used without a null
              // check on the property object.
              String userLoginTime = requestorPage.getProperty("pyUserLoginTime").getStringValue();
              if (userLoginTime != null)
                XMLUtils.simpleAddElement(listXml, "ConnectionEstablishedAt", userLoginTime);

              long lastAccess = requestor.getLastAccess();
              XMLUtils.simpleAddElement(listXml, "LastInputAt", dateUtils.formatDateTimeStamp(new Date(lastAccess)));

              PRThread thread = requestor.getOrCreateThread(requestor.getLastThreadName());

              ClipboardPage threadPage;
              if ((threadPage = thread.getThreadPage()) != null) {
                ClipboardProperty threadNameProperty;
                if ((threadNameProperty = threadPage.getProperty("pxThreadName")) != null)
                  XMLUtils.simpleAddElement(listXml, "CurrentThread", threadNameProperty.getStringValue());
              }

              // AllThreads is always written as an empty element.
              XMLUtils.simpleAddElement(listXml, "AllThreads", "");

              // The delete timeout is multiplied by 1000, so it is taken as seconds: a last access
              // at time T ms with a timeout of 600 gives T + 600000 ms.
              long inactivityTimeout = lastAccess + (requestor.getDeleteTimeout() * 1000);
              XMLUtils.simpleAddElement(listXml, "InactivityTimeoutAt", 
                                        dateUtils.formatDateTimeStamp(new Date(inactivityTimeout)));

              XMLUtils.simpleAddElement(listXml, "IdentificationString", requestor.getId());

              ClipboardPage httpRequestHeadersPage;
              if ((httpRequestHeadersPage = requestorPage.getPage("pyHTTPRequestHeaders")) != null) {
               ClipboardProperty userAgentProperty;
                if ((userAgentProperty = httpRequestHeadersPage.getProperty("pxReqHdrUserAgent")) != null)
                  XMLUtils.simpleAddElement(listXml, "UserAgent", userAgentProperty.getStringValue());
              }

              ClipboardProperty property;
              if ((property = requestorPage.getProperty("pxReqRemoteAddr")) != null)
                XMLUtils.simpleAddElement(listXml, "ClientAddress", property.getStringValue());
              
              if ((property = requestorPage.getProperty("pxReqRemoteHost")) != null)
                XMLUtils.simpleAddElement(listXml, "ClientHostName", property.getStringValue());

              if ((property = requestorPage.getProperty("pxReqRemoteUser")) != null)
                XMLUtils.simpleAddElement(listXml, "RemoteUser", property.getStringValue());

              ClipboardPage securityPage;
              if ((securityPage = requestorPage.getPage("pxSecuritySnapshot")) != null) {

                if ((property = securityPage.getProperty("pxUserIdentifier")) != null)
                  XMLUtils.simpleAddElement(listXml, "SecureUserIdentifier", property.getStringValue());

                if ((property = securityPage.getProperty("pxUserName")) != null)
                  XMLUtils.simpleAddElement(listXml, "SecureUserName", property.getStringValue());
              }

              if ((property = requestorPage.getProperty("pxUserIdentifier")) != null)
                XMLUtils.simpleAddElement(listXml, "UserIdentifier", property.getStringValue());

              if ((property = requestorPage.getProperty("pxUserName")) != null)
                XMLUtils.simpleAddElement(listXml, "UserName", property.getStringValue());
            }

          } catch (InterruptedException ie) {
          } finally {
            // The release runs in finally so the row loop never leaves a requestor locked by an
            // exception or an interrupt.
            requestor.lockRelease();
          }

          listXml.append("</rowdata>");
      	}
      }
      listXml.append("</ConnectionList>");
      return replyMessage(listXml.toString());
    }

    /**
     * requestSettings handles all "SetCmd" requests from the client.
     * @param sourceRequestor PRRequestorImpl
     * @param targetRequestor PRRequestorImpl
     * @throws PRException
     * @return String
     */
    private String requestSettings(PRRequestorImpl sourceRequestor, PRRequestorImpl targetRequestor) throws PRException {
      // Before the per-command branches run, targetRequestor is non-null because invoke answers
      // settings requests with an error when the target cannot be connected.
      TracerSession session;

      String command = (String)mMappedQueryData.get(TAG_CLIENT_COMMAND);

      if (command.equalsIgnoreCase(CLIENT_CMD_GETOPTIONS)) {
        throw new PRException(command + " not implemented.");

      } else if (command.equalsIgnoreCase(CLIENT_CMD_GETPROPERTY)) {
        throw new PRException(command + " not implemented.");

      } else {
        String targetRequestorId = targetRequestor.getId();

        session = TracerSessionRack.getSession(targetRequestorId);
        // With no trace session only SetOptions has an effect: it replaces the settings of the
        // target's rule watch. Other commands here fall through to a success reply without doing
        // anything.
        if (session == null) {
          //No tracer session: the settings go to the rule watch
          if(command.equalsIgnoreCase(CLIENT_CMD_SETOPTIONS)) {
         		TracerRuleWatch ruleWatch = TracerRuleWatchRack.requestorIsWatching(targetRequestorId);
         		if (ruleWatch == null){
         			throw new PRException("session " + targetRequestorId + " not found");
         		}
         		ruleWatch.setSettings(new TracerSettings(mMappedQueryData));
          	}        
        } else {
          if (command.equalsIgnoreCase(CLIENT_CMD_RESETCOUNTER)) {
            session.reset();

          } else if (command.equalsIgnoreCase(CLIENT_CMD_SETBREAKPOINT)) {
            String stepEnabled = (String)mMappedQueryData.get(TAG_BREAK_ENABLE);
            String className = (String)mMappedQueryData.get(TAG_BREAK_CLASS);
            String activityName = (String)mMappedQueryData.get(TAG_BREAK_ACTIVITY);
            String breakStep = (String)mMappedQueryData.get(TAG_BREAK_STEP);
            // A non-numeric or missing pzBreakStep throws NumberFormatException, which invoke
            // reports as a session error.
            int stepNumber = Integer.parseInt(breakStep);

            // "Y" adds a breakpoint and "R" removes the one with the matching class, activity and
            // step key; any other value is ignored without an error.
            if (stepEnabled.equalsIgnoreCase("Y")) {
              TraceBreakPoint breakPoint = new TraceBreakPoint(className,
                  activityName, stepNumber);
              session.breakPointRack.addBreakPoint(breakPoint);
            }
            else if (stepEnabled.equalsIgnoreCase("R")) {//remove
              session.breakPointRack.removeBreakPoint(TraceBreakPoint.
                  constructKey(className, activityName, stepNumber));
            }

          } else if (command.equalsIgnoreCase(CLIENT_CMD_SETOPTIONS)) {
            session.updateSettings(mMappedQueryData);

          } else if (command.equalsIgnoreCase(CLIENT_CMD_SETPROPERTY)) {
            // Properties can only be changed while the engine is paused at a suspension point, so
            // the command is refused otherwise.
            if (session.isSuspended() == false) {
              throw new PRException("session must be suspended to set a property.");
            }

            String fqPropertyName = (String) mMappedQueryData.get(TAG_PROPSET_NAME);
            String propertyValue = (String) mMappedQueryData.get(TAG_PROPSET_VALUE);

            // TraceWatch is used only to split the fully qualified name into page and property
            // parts for the command's parameters.
            TraceWatch tempWatch = new TraceWatch(fqPropertyName);

            TraceCommand setPropCommand = new TraceCommand(2);
            setPropCommand.setParm1(tempWatch.getPageName());
            setPropCommand.setParm2(tempWatch.getProperyName());
            setPropCommand.setParm3(propertyValue);

            // The change is queued as a TraceCommand with code 2; the client gets success once it
            // is queued, not once it is applied.
            session.commandQueue.putCommand(setPropCommand);

          } else if (command.equalsIgnoreCase(CLIENT_CMD_SETTEMPORARYSTOP)) {
            String option = (String) mMappedQueryData.get(TAG_TSTOP_OPT);

            // "Y" marks the client as disconnected and "N" as connected again; any other value,
            // including a different letter, throws a PRException.
            if (option.equalsIgnoreCase("Y")) {
              session.setClientConnected(false);
            } else if (option.equalsIgnoreCase("N")) {
              session.setClientConnected(true);
            } else {
              throw new PRException("[" + option +
                                         "] not recognized, expecting [Y] or [N]");
            }

          } else if (command.equalsIgnoreCase(CLIENT_CMD_SETWATCHVAR)) {
            String watchEnable = (String) mMappedQueryData.get(TAG_WATCH_ENABLE);
            String watchProperty = (String) mMappedQueryData.get(TAG_WATCH_PROPERTY);

            if (watchEnable.equalsIgnoreCase("Y")) {
              TraceWatch watch = new TraceWatch(watchProperty);
              // Each flag is true only when its parameter is "Y" in any case; a missing parameter
              // counts as false.
              watch.watchBreak = argument2Boolean(TAG_WATCH_BREAK);
              watch.watchJava = argument2Boolean(TAG_WATCH_JAVA);
              watch.watchUI = argument2Boolean(TAG_WATCH_UI);

              session.watchRack.addWatch(watch);

            } else if (watchEnable.equalsIgnoreCase("R")) {
              // Removing an unknown watch is not an error; with debug logging on, the current
              // watch keys are logged to help match names.
              TraceWatch watch = session.watchRack.removeWatch(watchProperty);

              if (oLog.isDebugEnabled()) {
                if (watch == null) {
                  String keys = session.watchRack.watchKeys();
                  oLog.debug("Watch not found for [" + watchProperty +"]; keys: " + keys);
                } else {
                  oLog.debug("removed watch [" + watchProperty + "]");
                }
              }
            } else {
              throw new PRException("pzWatchEnable value of [" + watchEnable +
                                         "] not recognized.");
            }

          } // end of Set Watchvar option 
        }
      } // end of else clause
      return replyMessage(STATUS_SUCCESS, null);
    }

    /**
     * Returns true only for "Y" or "y"; null and every other value give false.
     */
    private boolean argument2Boolean(String argName) {
      String value = (String) mMappedQueryData.get(argName);
      if (value == null) {
        return false;
      }
      else {
        return value.equalsIgnoreCase("Y") ? true : false;
      }
    }

    /**
     * Looks the requestor up without creating it; when it is missing, one is recreated under the
     * same id. The first character of the id chooses the type: H is BROWSER, B is BATCH, A is APP,
     * P is PORTAL and Z is Other. Any other letter passes a null type name. A null or empty id
     * throws here, and invoke turns that into an error reply.
     */
    private PRRequestorImpl connectRequestor(String targetRequestorId) {
      PRRequestorImpl requestorImpl = null;

      if (oLog.isDebugEnabled())
        oLog.debug("Retrieving requestor: " + targetRequestorId);

      requestorImpl = (PRRequestorImpl)PRNodeImpl.retrieveRequestor(targetRequestorId, false);

      // Recreate the requestor if necessary
      if (requestorImpl == null) {

        String useTypeName;
        char   useTypeCode = targetRequestorId.charAt(0);

        if (useTypeCode == 'H') {
          useTypeName = "BROWSER";
        } else if (useTypeCode == 'B') {
          useTypeName = "BATCH";
        } else if (useTypeCode == 'A') {
          useTypeName = "APP";
        } else if (useTypeCode ==  'P') {
       	   useTypeName = "PORTAL";
        } else if (useTypeCode ==  'Z') {
          useTypeName = "Other";
        } else {
          useTypeName = null;
        }

        requestorImpl = (PRRequestorImpl)oNode.recreateRequestor(useTypeName, targetRequestorId, null, false);
      }

      return requestorImpl;
    }

    /**
     * Wraps the status and response in pagedata and Response elements with a timestamp. When
     * called with STATUS_ERROR, it logs the message and pauses the calling thread for 2 seconds
     * before returning.
     */
    private String replyMessage(String status, String commandResponse) {
      DateTimeUtils dateStamp = PRDateTimeUtils.getInstance();
      String dateTime = dateStamp.getCurrentTimeStamp();
      StringBuffer reply = new StringBuffer();

      reply.append("<?xml version=\"1.0\" ?>"); 
      reply.append("<pagedata>"); 
      reply.append("<Response>"); 
      XMLUtils.simpleAddElement(reply, "DateTime", dateTime);
      XMLUtils.simpleAddElement(reply, "CmdStatus", status);
      XMLUtils.simpleEmbedElements(reply, "CmdResponse", commandResponse);
      reply.append("</Response>"); 
      reply.append("</pagedata>"); 

      if (status == STATUS_ERROR) {
        oLog.info(commandResponse);
        try {
          Thread.sleep(2000);
        } catch (InterruptedException ex2) {
        }
      }

      return reply.toString();
    }

    /**
     * Same envelope as the two-argument form but without a CmdStatus element, and it never logs or
     * pauses.
     */
    private String replyMessage(String commandResponse) {
      DateTimeUtils dateStamp = PRDateTimeUtils.getInstance();
      String dateTime = dateStamp.getCurrentTimeStamp();
      StringBuffer reply = new StringBuffer();

      reply.append("<?xml version=\"1.0\" ?>"); 
      reply.append("<pagedata>"); 
      reply.append("<Response>"); 
      XMLUtils.simpleAddElement(reply, "DateTime", dateTime);
      XMLUtils.simpleEmbedElements(reply, "CmdResponse", commandResponse);
      reply.append("</Response>"); 
      reply.append("</pagedata>"); 

      return reply.toString();
    }
    
    /**
     * Depth-first search: the directory itself is checked first, then each subdirectory in
     * listFiles order, and the first match is returned. Matches must still lie inside the
     * directory being searched.
     */
    private File searchSubfolder(File directory,String fileName) {
    	
      if( !(directory.exists() && directory.isDirectory()) )
        return null;
      File localFile = new File( directory, fileName);
      if (localFile.exists() && isWithinDirectory(directory, localFile)) return localFile;
      File[] contents = directory.listFiles();
      for (int indx = 0; indx < contents.length; indx++) {
        File file = contents[indx];
        if (file.isDirectory()) {
          localFile = searchSubfolder(file,fileName);
          if( localFile != null )
            return localFile;
        }
      }
      return null;
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved before the check. The
     * trailing separator keeps a base of /src from matching /src2/A.java. An I/O error while
     * resolving either path counts as outside.
     */
    private static boolean isWithinDirectory(File directory, File file) {
      try {
        String basePath = directory.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
          basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
      } catch (IOException ex) {
        return false;
      }
    }
    
    static {
  		// The node container must be available when the class loads, since every value below
  		// depends on it.
  		oNode = (PRNodeImpl)PREnvironment.getNodeContainer();
      nodeName = oNode.getName();
      PRCompiler compiler = oNode.getCompiler();
      compilerDestinationPath = compiler.getSourcePath();
      sourcePaths = new ArrayList();
      String sourcePath = Settings.getSetting("tracer/path");
      if (sourcePath != null) {
        // Entries are split on the platform path separator; on Unix, "/a:/b" gives two candidates,
        // and each is kept only if it exists as a directory now.
        StringTokenizer strtok = new StringTokenizer(sourcePath, java.io.File.pathSeparator);
        while (strtok.hasMoreTokens()) {
          String path = strtok.nextToken();
          File currPath = new File(path);
          if (currPath.exists() && currPath.isDirectory()) {
            sourcePaths.add(path);
          }
        } 
      } 
      
      String settingSearchSubfolders = Settings.getSetting("tracer/search-subfolders");
      if(settingSearchSubfolders!= null){
        // Only "true", in any case, turns subfolder search on; any other text leaves it off.
        searchSubfolders = ("true".equalsIgnoreCase(settingSearchSubfolders))?true:false;
      }else{
        searchSubfolders = false;
      }

      maxResponseEvents = Settings.getAsInt("tracer/max-response-events", 25);
      // A zero or negative setting falls back to 25, so the event limit in requestTrace is always
      // at least 1.
      maxResponseEvents = (maxResponseEvents > 0) ? maxResponseEvents : 25;
      
      // Compression defaults to enabled; in this class the value is only reported in the log.
      enableCompression = Settings.getAsBoolean("tracer/enable-compression", true);

      if (oLog.isInfoEnabled()) {
        oLog.info("Maximum of " + maxResponseEvents + " will be bundled in each response to client.");
        if (enableCompression) {
          oLog.info("Compression is ENABLED.");
        } else {
          oLog.info("Compression is DISABLED.");
        }
      }

    }
    
    public TracerImpl(){}

    public static final int POOL_DEFAULT_SIZE = 5;
    public static final int POOL_LIMIT_SIZE = 10;

        static Class tracerImplClass;

    /**
     * A missing class is rethrown as NoClassDefFoundError, so a failure to resolve the logging
     * class stops class initialization.
     */
    static Class classForName(String className) {
      try {
        return Class.forName(className);
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
    }

}
