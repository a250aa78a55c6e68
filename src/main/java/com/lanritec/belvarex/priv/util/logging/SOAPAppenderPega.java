package com.lanritec.belvarex.priv.util.logging;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.java.security.AccessController;
import org.apache.axis2.transport.http.HttpTransportProperties;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.ConnectException;
import java.security.PrivilegedAction;
import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.status.StatusLogger;

/*****************************************************************************

  Implements a SOAPAppender that will output events to a service

******************************************************************************/

@Plugin(name = "SOAPAppenderPega", category = "Core", elementType = "appender", printObject = true)
public class SOAPAppenderPega extends AbstractAppender
{
  private static final String VERSION =
    "$Id: SOAPAppenderPega.java 205405 2016-07-27 00:02:40Z devuser $";
  
   
  static final long serialVersionUID = 160507011920001L;

  // If someone logs to this log file: "APPENDER_DIRECTIVE", then
  // that indicates that we are not logging a simple log event --
  // we are handling an update to the appender configuration (e.g.
  // a directive to switch the location/URL we are directing our
  // output, or turning output on to the same location, off, etc.)
  private static final String APPENDER_DIRECTIVE = "APPENDER_DIRECTIVE";

  // Log4j2 configuration directives:
  private static final String DIRECTIVE_INITIALIZE_APPENDER = "DIRECTIVE_INITIALIZE_APPENDER"; // note, MUST have a prefix instead of suffix (since payload follows this)

  private static final String DIRECTIVE_DISABLE_OUTPUT = "DISABLE_OUTPUT";
  private static final String DIRECTIVE_ENABLE_OUTPUT = "ENABLE_OUTPUT";
  private static final String DIRECTIVE_REDIRECT_OUTPUT = "REDIRECT_OUTPUT"; // note, MUST have a prefix instead of suffix (since payload follows this)

  private static final String TKN_URL = " URL:"; // leading blank separates the token from the directive name
  private static final String TKN_OUTPUTENABLED = " OUTPUTENABLED:"; // leading blank separates the token from the URL payload

  private static final String CONFIG_FILE_EXT = "config";
  private static final String CF_URL = "soapappender.url";
  private static final String CF_OUTPUT_ENABLED = "soapappender.outputenabled";

  private static final String BLANK_URL = "(NONE)"; // dummy value to translate into a blank URL

  private static final int DBG_MSG_LEN = 256; // used to limit the number of chars of the event that we include in our debug messages

  // Set to true to enable changing output location, enable/disable output, etc.;
  // if set to false, then live change handlers are bypassed.
  private boolean mAllowLiveChanges = false;

  // Once the appender is fully initialized, which occurs when configuration directive
  // DIRECTIVE_INITIALIZE_APPENDER is received, then this flag is set to true:
  private boolean mInitialized = false;

  // If set to false, then we don't log anything until a
  // DIRECTIVE_ENABLE_OUTPUT directive is received
  // (only applies when live changes are allowed).
  private boolean mOutputEnabled = false;

  private int mMaxQueueSize = 100; // 0 = disable the queue altogether

  // Holds a queue of events that have not been written out
  // (e.g. because we have not yet received the appender directive to indicate
  // our target and that output is enabled, etc.)
  private List mQueuedEntries = new LinkedList();

  private boolean mConnectionInitialized = false;

  private ServiceClient sender = null;
  private Options        options = null;
  private String         endPointURL = null;
  private String         mUserName = null;
  private String         mPassword = null;
  private int mTimeout = 15000; // 15 second default timeout

  private String mServicePackage = "PegaAES";
  private String mServiceClass = "Events";

  private String mFallbackTriggerText = "PEGA0009"; // the string text from the log text to use to validate/decide to force a reinitialization of the configuration from our settings file

  private String mMode = "alert"; // possible values: "exception" or "alert"

  private boolean mExceptionMode = false; // true when mode is "exception"; selects the "logException" operation instead of "logAlert"

  private boolean mExceptionOnly = true; // if true (which is default) and in exception mode, then events without an exception are skipped

  private String mCookie = null; // optional cookie sent with each request

  private Integer mConnectionTimeout = null;

  private Integer mSocketTimeout = null;

  // our internal log4j2 logger:
  private Logger theLogger = (Logger)LogManager.getLogger(SOAPAppenderPega.class);

  // ----------------------------------------------------------------------------

  @PluginFactory
  public static SOAPAppenderPega createAppender(
    @PluginAttribute("name") String name,
    @PluginElement("Layout") Layout<? extends Serializable> aLayout,
    @PluginElement("Filter") final Filter filter,
    @PluginAttribute("endPointURL") String endPointURL,
    @PluginAttribute("userName") String userName,
    @PluginAttribute("password") String password,
    @PluginAttribute(value="mode", defaultString="alert") String mode,
    @PluginAttribute(value="exceptionModeOnly", defaultBoolean=true) boolean exceptionModeOnly,
    @PluginAttribute(value="allowLiveChanges", defaultBoolean=false) boolean allowLiveChanges,
    @PluginAttribute(value="outputEnabled", defaultBoolean=false) boolean outputEnabled,
    @PluginAttribute(value="timeout", defaultInt=15000) int timeout
  )
  {
    // Raw Layout type lets the default PatternLayout be assigned in place of a missing one.
    Layout layout = aLayout; // local copy so that a default layout can be assigned if none is provided

    // Returning null tells log4j2 the appender could not be built.
    if (name == null)
    {
      LOGGER.error("No name provided for SOAPAppenderPega");

      return null;
    }
    
    if (layout == null)
      layout = PatternLayout.createDefaultLayout();
    
    SOAPAppenderPega sa = new SOAPAppenderPega(name, layout, filter, endPointURL, userName, password);
    sa.setMode(mode);
    sa.setExceptionsOnly(exceptionModeOnly);
    sa.setAllowLiveChanges(allowLiveChanges);
    sa.setOutputEnabled(outputEnabled);
    sa.setTimeout(timeout);
    
    return sa;
  }

  // ----------------------------------------------------------------------------

  public SOAPAppenderPega(String name, Layout<? extends Serializable> layout, Filter filter, String endPointURL, String userName, String password)
  {
    super(name, filter, layout);
    this.endPointURL = endPointURL;
    mUserName = userName;
    mPassword = password;

    theLogger = (Logger)LogManager.getLogger(SOAPAppenderPega.class);
  }

  // ----------------------------------------------------------------------------

  private String getThrowableAsString(LogEvent aEvent)
  {
    // Callers must check getThrown() first; only the throwable's toString() is kept, not its stack
    // trace.
    String xDetails = aEvent.getThrown().toString(); // Caller should have verified that the exception is NOT null.

    StringBuilder sb = new StringBuilder(xDetails.length() + 1);
    sb.append(xDetails);
    sb.append("\n");

    return sb.toString();
  }

  // ----------------------------------------------------------------------------

  // Invoked for each log event (directly by log4j2 or via doAppend())
  @Override
  public synchronized void append(LogEvent aEvent)
  {
    // If the log event has a log file name of "APPENDER_DIRECTIVE", then
    // that indicates that we are not logging an event -- we are handling
    // a directive to get our output from the given URL or to turn output
    // on or off:
    if (aEvent.getLoggerName().equals(APPENDER_DIRECTIVE))
    {
      _handleAppenderDirective(aEvent); // Handle services directive
    }
    else
    {
      if (mAllowLiveChanges)
      {
        if (!mInitialized) // if we have not yet been initialized, then cache the output
          _queueEvent(aEvent); // Queue up the event for subsequent flushing
        else
        {
          if (!mOutputEnabled) // if we are not enabled, then skip processing this message (we do not cache it)
          {
            // If any messages were queued at the time of our creation,
            // then flush them - this will make sure our queue does not
            // build up with obsolete entries...
            if (mQueuedEntries.size() > 0)
              mQueuedEntries.clear(); // They have not yet been written out -- discard this obsolete information
          }
          else
          {
            // _append flushes older queued events before this one, keeping delivery oldest first.
            _append(aEvent); // Process this message immediately - we initialized AND enabled, so we'll flush any other queued messages first
          }
        }
      }
      else
        _append(aEvent);
    }
  }

  // ----------------------------------------------------------------------------

  private void _handleAppenderDirective(LogEvent aEvent)
  {
    String msg = aEvent.getMessage().getFormattedMessage();

    if (theLogger.isDebugEnabled())
      dbg("SOAPAppenderPega._handleAppenderDirective(): directive: " + msg);

    if (msg.equals(DIRECTIVE_DISABLE_OUTPUT))
    {
      mOutputEnabled = false;
    }
    else if (msg.equals(DIRECTIVE_ENABLE_OUTPUT))
    {
      mOutputEnabled = true;
    }
    else if (msg.startsWith(DIRECTIVE_INITIALIZE_APPENDER)) // must be part of msg since "URL:" follows it
    {
      int pos1 = msg.indexOf(TKN_URL);
      int pos2 = msg.indexOf(TKN_OUTPUTENABLED);
      if ((pos1 > -1) && (pos2 > -1))
      {
        String newURL = msg.substring(pos1 + TKN_URL.length(), pos2);
        String newOutputEnabled = msg.substring(pos2 + TKN_OUTPUTENABLED.length());

        // If we have a URL (recall BLANK_URL value is just a dummy replacement for blank URL values),
        // then reset the connection to use the new URL and take over the output setting...
        if (!newURL.equals(BLANK_URL))
        {
          resetConnection();

          endPointURL = newURL;

          if (newOutputEnabled.equalsIgnoreCase("true"))
            mOutputEnabled = true;
          else
            mOutputEnabled = false;
        }

        mInitialized = true; // If we got the initialization message, even if blank URL, then we are initialized
      }
      else if (theLogger.isDebugEnabled())
      {
        dbg("Incorrect attempt to initialize appender: " + msg);
      }
    }
    else if (msg.startsWith(DIRECTIVE_REDIRECT_OUTPUT)) // must be a prefix since it is followed by the ":<url>" payload
    {
      int pos = msg.indexOf(":");
      if (pos > -1)
      {
        String newURL = msg.substring(pos + 1);
        resetConnection();
        endPointURL = newURL;
      }
    }
    else
    {
      if (theLogger.isDebugEnabled())
        dbg("SOAPAppenderPega._handleAppenderDirective(): Unexpected directive: " + msg);

      return;
    }
    
    // Only reached after a recognised directive; unknown directives return above without
    // persisting or flushing.
    persistConfiguration();

    // If we are now enabled and have a valid endPointURL (to direct our output),
    // then also flush our event queue.
    if (mInitialized && mOutputEnabled)
      flushQueue();
  }

  // ----------------------------------------------------------------------------

  private void _queueEvent(LogEvent aEvent)
  {
    try
    {
      RenderedEvent re = null;
      
      String exceptionText = null;

      // Check to see if we have an exception; if not, and we're being asked to
      // only log exceptions, then skip processing (i.e. skip caching) this
      // message...
      if (aEvent.getThrown() != null)
      {
        exceptionText = getThrowableAsString(aEvent); // get exception as a string
      }
      else if (mExceptionMode && mExceptionOnly)
      {
        return;
      }

        // Queued events are rendered through the layout now, because the LogEvent may not stay
        // valid until the queue is flushed.
        byte[] bytes = getLayout().toByteArray(aEvent);
        String msg = new String(bytes, "UTF-8");

        // Now that we have the message, let's see if it suggests that we need to reinitialize...
        // (e.g. if we are receiving a fallback warning message)
        if (msg.indexOf(mFallbackTriggerText) > -1)
        {
          // Try to read in the last known good settings to reset our settings from file
          if (!readConfiguration() || !mInitialized)
          {
            if (theLogger.isDebugEnabled())
              dbg("Unable to retrieve configuration from temp file -- using info specified in prlog4j2.xml file.");
              
            // Forcing mInitialized true on a failed or partial read is what stops the re-entry
            // below from looping back into _queueEvent forever.
            mInitialized = true; // if we were unable to find/read the settings file, then let's just go with whatever is in this appender's settings to date
          }

          // Re-entry is the point of the fallback path: mInitialized is now set, so the event
          // is sent or dropped instead of queued. A settings file that lacks the output-enabled
          // line is handled as a failed read above, so the re-entry does not come back here.
          append(aEvent);  // re-enter append() to process this event again with the updated settings
          return;
        }
 
        if (theLogger.isDebugEnabled())
          dbg("SOAPAppenderPega._queueEvent(): queueing event. Size: " + mQueuedEntries.size());

        re = new RenderedEvent(msg, exceptionText); // Create the rendered event object that encapsulates the log message and exception text info
        mQueuedEntries.add(re);

        // Check the queue size; if it is too big, then discard the oldest
        // entry (i.e. FIFO queue.)
        if (mQueuedEntries.size() > mMaxQueueSize)
        {
          mQueuedEntries.remove(0);
          if (theLogger.isDebugEnabled())
            dbg("SOAPAppenderPega._queueEvent(): discarding event due to queue overflow.");
        }
        
    }
    catch (Exception e)
    {
      error("SOAPAppender _queueEvent() failed: " 
                                 + e.toString(), e); // Report failure to log4j2
    }
  }

  // ----------------------------------------------------------------------------

  private void flushQueue()
  {
    // Send any queued events, oldest first
    try {
      while (mQueuedEntries.size() > 0)
      {
        // Each entry is removed before sending, so an entry whose send throws is lost, and the
        // remaining entries stay queued for the next flush.
        RenderedEvent re = (RenderedEvent) mQueuedEntries.remove(0);
        sendEvent(re.getMessage(), re.getException());
      }
    }
    catch (Exception e)
    {
      if (theLogger.isDebugEnabled())
        dbg("Encountered issue while trying to flush the event queue: " + e.getMessage());
    }
  }

  // ----------------------------------------------------------------------------

  protected void _append(LogEvent aEvent)
  {
    try {

      flushQueue();
      
      String exceptionText = null;

      // Check to see if we have an exception; if not, and we're being asked to
      // only log exceptions, then skip processing this message...
      if (aEvent.getThrown() != null)
      {
        exceptionText = getThrowableAsString(aEvent); // get exception as a string
      }
      else if (mExceptionMode && mExceptionOnly)
      {
        return;
      }
      
      // The direct path sends the layout-rendered text, the same as for queued events.
      sendEvent(new String(getLayout().toByteArray(aEvent), "UTF-8"), exceptionText);
      
    }
    catch (Exception e)
    {
      error("SOAPAppender _append() failed: " + e.toString(), e);
    }


  }

  // ----------------------------------------------------------------------------

   private static final boolean isBlank(String aString)
  {

    if (aString == null)
      return true;
    return (aString.length() == 0);
  }

  // ----------------------------------------------------------------------------

  private void sendEvent(String aEventText, String aExceptionText) throws Exception
  {
    if (theLogger.isDebugEnabled())
      dbg("SOAPAppenderPega.sendEvent()...Event: " + ((aEventText != null && aEventText.length() > DBG_MSG_LEN) ? aEventText.substring(0, DBG_MSG_LEN) : aEventText) + "...");

    // If the endPointURL is null or empty,
    // then this means that the appender is turned off dynamically
    // so return w/o posting the message.
    if ((endPointURL == null) || endPointURL.equals(""))
    {
      return;
    }

    // Nothing to send if both the message and the exception are blank
    if (isBlank(aExceptionText) && isBlank(aEventText))
    {
      return;
    }

    // The connection is built lazily on the first real send and rebuilt after any reset, so URL
    // and credential changes take effect here.
    if (!mConnectionInitialized)
    {
      initializeConnection();

      mConnectionInitialized = true;
    }

    // options is set again by initializeConnection(), so the cookie is applied to the current
    // client after every reconnect.
    if (mCookie != null)
    	options.setProperty("Cookie", mCookie);
    
    try
    {
      String opName = null;

      if (mExceptionMode) {
        opName = "logException";
      }
      else {
        opName = "logAlert";
      }

      String opNamespace = "urn:BelvaRex:SOAP:" + mServicePackage + ":" + mServiceClass;
      String opSOAPAction = opNamespace + "#" + opName;

      OMFactory fac = OMAbstractFactory.getOMFactory();
      // The payload namespace is fixed, unlike the SOAPAction, which follows mServicePackage and
      // mServiceClass.
      OMNamespace omNs = fac.createOMNamespace("urn:PegaAES:SOAP:Events", opName);
      OMElement method = fac.createOMElement(opName, omNs);
      OMElement value1 = fac.createOMElement("Message", omNs);
      OMElement value2 = fac.createOMElement("Exception", omNs);
      value1.addChild(fac.createOMText(value1, aEventText));
      value2.addChild(fac.createOMText(value2, aExceptionText));
      method.addChild(value1);
      method.addChild(value2);
      options.setAction(opSOAPAction);
      options.setCallTransportCleanup(true);
      sender.setOptions(options);

            OMElement retVal = sender.sendReceive(method);

      if (theLogger.isDebugEnabled())
        dbg("SOAPAppenderPega.sendEvent:response: " + retVal.toString());
    }
    catch (Exception e)
    {
      // Plain connection refusals are reported only when debug is on, so an unreachable endpoint
      // does not flood the status log on every event.
      if (e.getCause() instanceof ConnectException) {
        if (theLogger.isDebugEnabled())
          dumpException(e);
      }
      else {
        dumpException(e);
      }
      
      // Dropping the client after any failure makes the next send rebuild options from endPointURL
      // rather than reusing a broken client.
      close(); // b/c we got an exception on the endpoint URL call, close our "sender", which resets our connection back (otherwise we get stuck on old & bad host address & such)
    }

    if (theLogger.isDebugEnabled())
      dbg("SOAPAppenderPega.sendEvent()... (complete) Event:" + ((aEventText != null && aEventText.length() > DBG_MSG_LEN) ? aEventText.substring(0, DBG_MSG_LEN) : aEventText) + "...");
  }

  // ----------------------------------------------------------------------------

  void dumpException(Exception e)
  {

    if (theLogger.isDebugEnabled()) {
      theLogger.error(getName() + " : " + "Exception in SOAPAppenderPega.sendEvent()"
        + "\tMsg: " + e.getMessage() + "\tCause: " + e.getCause());
    }
    StatusLogger.getLogger().error("Exception in SOAPAppenderPega.sendEvent()");
    StatusLogger.getLogger().error("\tMsg: " + e.getMessage());
    StatusLogger.getLogger().error("\tCause: " + e.getCause());
    

  }

  // ----------------------------------------------------------------------------

  private void initializeConnection() throws Exception
  {

    if (theLogger.isDebugEnabled())
      dbg("SOAPAppenderPega.initializeConnection()... using endPointURL: " + this.endPointURL);

    String opName = null;

    if (mExceptionMode) {
      opName = "logException";
    }
    else {
      opName = "logAlert";
    }

    String opNamespace = "urn:BelvaRex:SOAP:" + mServicePackage + ":" + mServiceClass;
    String opSOAPAction = opNamespace + "#" + opName;

    // Credentials and timeouts below are applied on every call even when the client already
    // exists.
    if (sender == null)
    {
      options = new Options();
      options.setTo(new EndpointReference(this.endPointURL));
      options.setTransportInProtocol("http");
      options.setAction(opSOAPAction);
      options.setManageSession(true);
      sender = new ServiceClient();
      sender.setOptions(options);
    }

    // Authentication is set only when both user name and password are present; either alone sends
    // no credentials.
    if ((mUserName != null) && (mPassword != null))
    {
      HttpTransportProperties.Authenticator auth = new HttpTransportProperties.Authenticator();
      auth.setUsername(mUserName);
      auth.setPassword(mPassword);
      options.setProperty("_NTLM_DIGEST_BASIC_AUTHENTICATION_", auth);
    }
    
    options.setTimeOutInMilliSeconds(mTimeout);
    
    if (mConnectionTimeout != null)
      options.setProperty("CONNECTION_TIMEOUT", mConnectionTimeout);
    
    if (mSocketTimeout != null)
      options.setProperty("SO_TIMEOUT", mSocketTimeout);


    if (theLogger.isDebugEnabled())
      dbg("SOAPAppenderPega.initializeConnection()... (complete)");
  }

  // ----------------------------------------------------------------------------

  private void dbg(String aDebugInfo)
  {
    if (theLogger.isDebugEnabled())
      theLogger.debug(getName() + " : " + aDebugInfo);
  }
  
  private void error(String concat, Exception e)
  {
    StatusLogger.getLogger().error(concat, e);
    if(theLogger.isDebugEnabled())
      theLogger.error(getName() + " : " + concat, e);
  }

  public void error(String string)
  {
    StatusLogger.getLogger().error(string);
    if(theLogger.isDebugEnabled())
      theLogger.error(getName() + " : " + string);
  }

  // ----------------------------------------------------------------------------

  public void close()
  {
    if (theLogger.isDebugEnabled())
      dbg("SOAPAppenderPega.close()...");

    /* reset the connection */
    resetConnection();
    if (theLogger.isDebugEnabled())
      dbg("SOAPAppenderPega.close()... (complete)");

  }

  // ----------------------------------------------------------------------------

  private void resetConnection()
  {
    if (theLogger.isDebugEnabled())
      dbg("SOAPAppenderPega.resetConnection()...");
      
    sender = null;
    options = null;
    mConnectionInitialized = false;
    
    if (theLogger.isDebugEnabled())
      dbg("SOAPAppenderPega.resetConnection()... (complete)");
  }

  // ----------------------------------------------------------------------------

  public boolean requiresLayout()
  {
    return true;
  }

  // ----------------------------------------------------------------------------

  public String getEndPointURL()
  {
    return endPointURL;
  }

  // ----------------------------------------------------------------------------

  public void setEndPointURL(String endPointURL)
  {
    this.endPointURL = endPointURL;
  }

  // ----------------------------------------------------------------------------

  public void setPassword(String password)
  {
    this.mPassword = password;
  }

  // ----------------------------------------------------------------------------

  public int getTimeout()
  {
    return this.mTimeout;
  }

  // ----------------------------------------------------------------------------

  public void setTimeout(int timeout)
  {
    this.mTimeout = timeout;
  }

  // ----------------------------------------------------------------------------

  public String getUserName()
  {
    return mUserName;
  }

  // ----------------------------------------------------------------------------

  public void setUserName(String userName)
  {
    this.mUserName = userName;
  }

  // ----------------------------------------------------------------------------

  public String getMode()
  {
    return mMode;
  }

  // ----------------------------------------------------------------------------

  public void setMode(String mode)
  {
    mMode = mode;
    // Any value other than "exception", case-insensitive, selects alert mode; a null mode throws
    // here.
    if (mode.equalsIgnoreCase("exception"))
      mExceptionMode = true;
    else
      mExceptionMode = false; // default
  }
  
  // ----------------------------------------------------------------------------

  public boolean isExceptionsOnly()
  {
    return mExceptionOnly;
  }

  // ----------------------------------------------------------------------------

  public void setExceptionsOnly(boolean exceptionOnly)
  {
    mExceptionOnly = exceptionOnly;
  }

  // ----------------------------------------------------------------------------

  public String getServicePackage()
  {
    return mServicePackage;
  }

  // ----------------------------------------------------------------------------

  public void setServicePackage(String aServicePackage)
  {
    mServicePackage = aServicePackage;
  }

  // ----------------------------------------------------------------------------

  public String getServiceClass()
  {
    return mServiceClass;
  }

  // ----------------------------------------------------------------------------

  public void setServiceClass(String aServiceClass)
  {
    mServiceClass = aServiceClass;
  }

  // ----------------------------------------------------------------------------
  // We want to send an 'initialize' directive log that includes the [new] URL to
  // redirect our appender's output to, as well as whether or not our outputting
  // is initially enabled (e.g. initially disabled is different from other
  // commands that can turn on/off outputting after the appender has started...)
  public void initialize(String sURL, boolean aOutputEnabled)
  {
    String aURL = sURL;
    
    // Without live changes these calls do nothing, and the appender sends every event directly.
    if (mAllowLiveChanges)
    {
      // Build a log event under the APPENDER_DIRECTIVE logger name so that our
      // appender handles it as a directive (rather than thinking that it's being
      // asked to log such a message)

      // DEBUG only
      if (theLogger.isDebugEnabled())
        dbg("SOAPAppenderPega.initialize(): initializing w/ URL: " + aURL + " and setting output enabled to: " + aOutputEnabled);

      // A blank URL is replaced by "(NONE)" so the payload still has text between the two tokens
      // for the parser.
      if ((aURL == null) || aURL.trim().equals(""))
        aURL = BLANK_URL; // BLANK_URL is a dummy value to trick this appender into receiving a pertinent directive to handle

      String loggerName = LogManager.getLogger(APPENDER_DIRECTIVE).getName(); // get our internal name (i.e. "APPENDER_DIRECTIVE")
      Message msg = LogManager.getLogger(APPENDER_DIRECTIVE).getMessageFactory().newMessage(DIRECTIVE_INITIALIZE_APPENDER + TKN_URL + aURL + TKN_OUTPUTENABLED + aOutputEnabled); // the directive carrying the new URL and output setting
      Log4jLogEvent.Builder logEventBuilder = Log4jLogEvent.newBuilder();
      logEventBuilder.setLoggerName(loggerName);
      logEventBuilder.setLoggerFqcn(APPENDER_DIRECTIVE);
      logEventBuilder.setLevel(Level.TRACE); // doAppend() passes TRACE-level directive events straight through
      logEventBuilder.setMessage(msg);

      doAppend(logEventBuilder.build());

    }
  }
  
  public void redirectOutput(String aURL)
  {
    if (mAllowLiveChanges)
    {
      // DEBUG only
      if (theLogger.isDebugEnabled())
        dbg("SOAPAppenderPega.redirectOutput(): setting URL to: " + aURL);

      String loggerName = LogManager.getLogger(APPENDER_DIRECTIVE).getName(); // get our internal name (i.e. "APPENDER_DIRECTIVE")
      Message msg = LogManager.getLogger(APPENDER_DIRECTIVE).getMessageFactory().newMessage(DIRECTIVE_REDIRECT_OUTPUT + ":" + aURL); // set the message-to-log to be the new URL that we want to set
      Log4jLogEvent.Builder logEventBuilder = Log4jLogEvent.newBuilder();
      logEventBuilder.setLoggerName(loggerName);
      logEventBuilder.setLoggerFqcn(APPENDER_DIRECTIVE);
      logEventBuilder.setLevel(Level.TRACE); // doAppend() passes TRACE-level directive events straight through
      logEventBuilder.setMessage(msg);

      doAppend(logEventBuilder.build());
    }
  }
  

  /**
   * Only emits a directive when live changes are allowed; createAppender calls this before
   * setAllowLiveChanges, so the configured outputEnabled value is never applied there.
   */
  public void setOutputEnabled(boolean aEnabled)
  {
    if (mAllowLiveChanges)
    {
      String directive = DIRECTIVE_DISABLE_OUTPUT;
      if (aEnabled)
        directive =  DIRECTIVE_ENABLE_OUTPUT;

      // DEBUG only
      if (theLogger.isDebugEnabled())
        dbg("SOAPAppenderPega.setOutputEnabled(): setting to " + aEnabled);


      String loggerName = LogManager.getLogger(APPENDER_DIRECTIVE).getName(); // get our internal name (i.e. "APPENDER_DIRECTIVE")
      Message msg = LogManager.getLogger(APPENDER_DIRECTIVE).getMessageFactory().newMessage(directive); // set the message-to-log to be the enable/disable directive
      Log4jLogEvent.Builder logEventBuilder = Log4jLogEvent.newBuilder();
      logEventBuilder.setLoggerName(loggerName);
      logEventBuilder.setLoggerFqcn(APPENDER_DIRECTIVE);
      logEventBuilder.setLevel(Level.TRACE); // doAppend() passes TRACE-level directive events straight through
      logEventBuilder.setMessage(msg);

      doAppend(logEventBuilder.build());
    }
  }

  // ----------------------------------------------------------------------------

  public boolean getOutputEnabled()
  {
    if (mAllowLiveChanges)
    {
      return mOutputEnabled;
    }
    else
    {
      // Without live changes, no event is held back, so output reports as enabled whatever
      // mOutputEnabled holds.
      return true; // If we are not allowing live changes (and thus enabling/disabling), then we assume
                   // we are always enabled...
    }
  }

  // ----------------------------------------------------------------------------

  public void setAllowLiveChanges(boolean aAllowLiveChanges)
  {
    mAllowLiveChanges = aAllowLiveChanges;
  }

  // ----------------------------------------------------------------------------

  public boolean getAllowLiveChanges()
  {
    return mAllowLiveChanges;
  }

  // ----------------------------------------------------------------------------
  // Once we receive the DIRECTIVE_INITIALIZE_APPENDER event, call the persistConfiguration()
  // method to write out our current state to a last-good-state file (in case we crash).
  // This method will be called after we process the DIRECTIVE_INITIALIZE_APPENDER event.
  private void persistConfiguration()
  {
    if (!mInitialized)
      return;

    if (theLogger.isDebugEnabled())
      dbg("SOAPAppenderPega.persistConfiguration()...");
      
    PrintWriter pw = null;
    try
    {
      // A null path is only logged, and path.endsWith then throws, which lands in the catch; the
      // same holds in readConfiguration().
      String path = getTempPath();
      if ((path == null) && theLogger.isDebugEnabled())
        dbg("Unable to write out configuration file due to inability to determine the temp directory.");

      String fs = getSysProp("file.separator");
      if (fs == null)
      {
        if (theLogger.isDebugEnabled())
          dbg("Unable to retrieve 'file.separator' system property -- unable to save the configuration file.");

        return;
      }
      
      // If the path already ends w/ the file separator (which it normally would),
      // then don't separate out the file name with another file separator (which
      // would be incorrect)...
      String fn = (path.endsWith(fs) ? (path + getConfigFileName()) : (path + fs + getConfigFileName()));

      pw = new PrintWriter(new FileWriter(fn));
      pw.print(CF_URL);
      pw.print("=");
      // The key order matters: readConfiguration() marks the appender initialized only on the
      // output-enabled line, so that line must stay last.
      pw.println(endPointURL);
      pw.print(CF_OUTPUT_ENABLED);
      pw.print("=");
      pw.println(mOutputEnabled);
      if (theLogger.isDebugEnabled())
        dbg("Wrote file to " + fn);
    }
    catch (Exception e)
    {
      if (theLogger.isDebugEnabled())
        dbg("Unable to write configuration file due to: " + e.getMessage());
    }
    finally
    {
      if (pw != null)
      {
        pw.flush();
        pw.close();
      }
    }
  }

  // ----------------------------------------------------------------------------

  private boolean readConfiguration()
  {
    if (theLogger.isDebugEnabled())
      dbg("Attempting to read configuration file.");

   BufferedReader br = null;
   boolean bResetAppender = false;
    
    try
    {
      String path = getTempPath();
      if ((path == null) && theLogger.isDebugEnabled())
        dbg("Unable to write out configuration file due to inability to determine the temp directory.");

      String fs = getSysProp("file.separator");
      if (fs == null)
      {
        if (theLogger.isDebugEnabled())
          dbg("Unable to retrieve 'file.separator' system property -- unable to read the configuration file.");

        return false;
      }
      
      // If the path already ends w/ the file separator (which it normally would),
      // then don't separate out the file name with another file separator (which
      // would be incorrect)...
      String fn = (path.endsWith(fs) ? (path + getConfigFileName()) : (path + fs + getConfigFileName()));

      br = new BufferedReader(new FileReader(fn));
      String line = null;

      while ((line = br.readLine()) != null)
      {
        if (theLogger.isDebugEnabled())
          dbg(line);

        int pos = line.indexOf("=");
        if (pos > -1)
        {
          String key = line.substring(0, pos);
          String val = line.substring(pos + 1);
          
          if (key.equals(CF_URL))
          {
            endPointURL = val;
            bResetAppender = true;
          }
          else if (key.equals(CF_OUTPUT_ENABLED))
          {
            if (val.equalsIgnoreCase("true"))
              mOutputEnabled = true;
            else
              mOutputEnabled = false;
            bResetAppender = true;
            // The output-enabled line is written last by persistConfiguration(), so seeing it
            // means the file was written in full; a file with only the URL line leaves the
            // appender uninitialized.
            mInitialized = true; // we can mark ourselves as initialized once we get the "outputEnabled" value (b/c that is what we save LAST in the file...)...
          }
        }
      }
    }
    catch (Exception e)
    {
      if (theLogger.isDebugEnabled())
        dbg("Encountered exception while trying to read the configuration file.");
    }
    finally
    {
      if (br != null)
      {
        try
        {
          br.close();
        }
        catch (Exception e)
        {
          if (theLogger.isDebugEnabled())
            dbg("Encountered issue trying to close the reader: " + e.getMessage());
        }
      }

      // Runs in finally so any value already applied from the file takes effect on the next send,
      // even if a later line fails to read.
      if (bResetAppender)
        resetConnection();
    }
    
    return bResetAppender;
  }

  // ----------------------------------------------------------------------------

  private String getTempPath()
  {
        String path = null;

        if (theLogger.isDebugEnabled())
          dbg("Trying pega.logdir...");
    // The pega.logdir property takes precedence over java.io.tmpdir, so the settings file follows
    // the log directory when one is set.
    path = getSysProp("pega.logdir");
    if (path == null)
    {
      if (theLogger.isDebugEnabled())
        dbg("Trying java.io.tmpdir...");
      path = getSysProp("java.io.tmpdir");

      if (path == null)
      {
        if (theLogger.isDebugEnabled())
          dbg("Couldn't find a temp path!");
        return null;
      }
    }

    return path;
  }

  // ----------------------------------------------------------------------------

  private String getSysProp(String aPropName)
  {
    String result = null;
  // A separate local so the anonymous PrivilegedAction has an effectively final value to capture.
  String propName = aPropName; // captured by the privileged action below
        
    try
    {
      // Read the property directly unless a security manager is installed,
      // in which case the read is done inside a privileged block.
      if (System.getSecurityManager() == null)
      {
        result = _getSysProp(aPropName);
      }
      else
      {
        result = (String) AccessController.doPrivileged(new PrivilegedAction() {
          @Override
          public Object run() {
            return _getSysProp(propName);
          }
        });
      }
    }
    catch (SecurityException se)
    {
      if (theLogger.isDebugEnabled())
        dbg("Encountered security exception while trying to persist configuration: " + se.getMessage());
    }
    catch (Exception e)
    {
      if (theLogger.isDebugEnabled())
        dbg("Encountered exception while trying to persist configuration: " + e.getMessage());
    }

    return result;
  }

  // ----------------------------------------------------------------------------

  protected String _getSysProp(String aPropName)
  {
    return System.getProperty(aPropName);
  }

  // ----------------------------------------------------------------------------

  private String getConfigFileName()
  {
    return (getName() + "." + CONFIG_FILE_EXT);
  }

  // ----------------------------------------------------------------------------

  public synchronized void doAppend(final LogEvent event) {
    // doAppend is synchronized, which serializes directives and ordinary events passing through
    // it; append() called directly by log4j2 takes the same lock, so the queue and flags are
    // always touched under it.
    if (isStopped()) {
      error("Attempted to append to closed appender named ["+getName()+"].");
      return;
    }
    
    // Directive events built by initialize(), redirectOutput() and setOutputEnabled() are TRACE
    // level, so they must bypass the threshold and filter checks below or they would usually be
    // dropped before reaching append().
    if(event.getLoggerName().equals(APPENDER_DIRECTIVE) && event.getLevel().equals(Level.TRACE)) {
      append(event);
      return;
    }
        
    if(!isAsSevereAsThreshold(event.getLevel())) {
      return;
    }
    
    // Only an explicit DENY stops the event; ACCEPT and NEUTRAL let it through
    Filter f = getFilter();
    // Only DENY blocks; ACCEPT and NEUTRAL both fall through to append().
    if (f != null && f.filter(event) == Filter.Result.DENY) {
      return;
    }

    append(event);
  }
  
  
  // ----------------------------------------------------------------------------
    
  public class RenderedEvent
  {
    private String message = null;
    private String exception = null;

    public RenderedEvent(String aMessage, String aException)
    {
      message = aMessage;
      exception = aException;
    }

    public String getMessage()
    {
      return message;
    }

    public String getException()
    {
      return exception;
    }
  }

  // ----------------------------------------------------------------------------

  public int getMaxQueueSize()
  {
    return mMaxQueueSize;
  }

  public void setMaxQueueSize(int aQueueSize)
  {
    mMaxQueueSize = aQueueSize;
  }

  // ----------------------------------------------------------------------------
    
  public boolean isInitialized()
  {
    return mInitialized;
  }
    
  // ----------------------------------------------------------------------------

  public String getFallbackTriggerText()
  {
    return mFallbackTriggerText;
  }

  // ----------------------------------------------------------------------------

  public void setFallbackTriggerText(String aFallbackTriggerText)
  {
    mFallbackTriggerText = aFallbackTriggerText;
  }

  // ----------------------------------------------------------------------------

  public void setCookie(String aCookie)
  {
    mCookie = aCookie;
  }
    
  // ----------------------------------------------------------------------------

  public void setConnectionTimeout(Integer aConnectionTimeout)
  {
      mConnectionTimeout = aConnectionTimeout;
  }

  // ----------------------------------------------------------------------------

  public void setSocketTimeout(Integer aSocketTimeout)
  {
      mSocketTimeout = aSocketTimeout;
  }

  // ----------------------------------------------------------------------------

  public boolean isAsSevereAsThreshold(Level level) {
    // Threshold is the level of the logger named like this appender, not the event's own logger; a
    // null level lets every event through. With log4j2 intLevel, smaller is more severe: a WARN
    // threshold (300) passes ERROR (200) and drops INFO (400).
    LoggerContext ctx = LoggerContext.getContext(false);

    Level threshold = ctx.getLogger(getName()).getLevel();
    
    return ((threshold == null) || (threshold.intLevel() >= level.intLevel()));
  }
  
} // end class SOAPAppenderPega
