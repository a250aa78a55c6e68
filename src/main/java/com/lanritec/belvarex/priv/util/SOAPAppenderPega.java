/*
 * Log4j appender that sends each logging event to a SOAP service through an Axis Call. append
 * formats the event with the layout, gathers any throwable's lines into one text, and hands both
 * strings to sendEvent. The Call is built lazily on the first send and reused for later events,
 * and close discards it. The configured mode picks the operation (logAlert or logException) when
 * the Call is built. In exception mode with exceptions-only set, which is the default, events
 * without a throwable are dropped.
 */
package com.lanritec.belvarex.priv.util;

import org.apache.axis.client.Call;
import org.apache.axis.constants.Style;
import org.apache.axis.constants.Use;
import org.apache.axis.description.OperationDesc;
import org.apache.axis.description.ParameterDesc;
import org.apache.axis.soap.SOAPConstants;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * A Log4j appender that publishes logging events to another application through a SOAP service.
 */

public class SOAPAppenderPega extends AppenderSkeleton
{
    //--------------------------------------------------------------------------
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: SOAPAppenderPega.java,v 1.3 2006/05/09 19:09:22 dev2 Exp $");

    static final long serialVersionUID = 160507011920001L;
    
    /**
     * Set only after initializeConnection returns without throwing, so a failed setup is retried
     * on the next event.
     */
    private boolean mConnectionInitialized = false;
    private Call mCallObject = null;

    private String endPointURL = null;
    
    private boolean mDebug = false;
    
    private String mUserName = null;
    private String mPassword = null;
    private int    mTimeout  = 0;
    
    
    private String  mMode          = "alert";                             // "alert" or "exception"
    /**
     * Kept in step with mMode by setMode; it decides the operation name and whether events without
     * a throwable are skipped.
     */
    private boolean mExceptionMode = false;                               // Derived from mMode
    private boolean mExceptionOnly = true;                                // Send exceptions ONLY?
    //--------------------------------------------------------------------------
    
    //--------------------------------------------------------------------------
    // The following APIs MUST BE implemented to satisfy the abstract base.
    //--------------------------------------------------------------------------

    /**
    * This method has to be implemented by every appender.<p>
    * Sends the logging event, with its exception text if any, to the SOAP service.
    */
    protected void append( LoggingEvent aEvent )
    {
        try
        {
            String exceptionText = null;

            if (aEvent.getThrowableInformation() != null)
            {
                String[]     xDetails  = aEvent.getThrowableStrRep();
                int          xdLength  = xDetails.length;

                // The initial capacity allows about 128 characters per stack line. The buffer
                // comes from StringBufferFactory and exchangeForString produces the text from it,
                // so keep these two calls paired.
                StringBuffer sb        = StringBufferFactory.acquire(xdLength * 128);
                for (int i = 0; i < xdLength; ++i) {
                  sb.append(xDetails[i]);
                  sb.append("\n");
                }
            
                exceptionText = StringBufferFactory.exchangeForString(sb);
            }
            else
            {
                // Events without a throwable are dropped only when exception mode and
                // exceptions-only are both on; in alert mode they are sent with a null exception
                // text.
                if(mExceptionMode && mExceptionOnly)
                {
                    return;  // Short-circuit this and don't send an event since we're going to push exceptions only.
                }
            }

            // layout is inherited from AppenderSkeleton, and requiresLayout returns true so that
            // log4j configuration supplies one.
            sendEvent(layout.format(aEvent), exceptionText);
        }
        catch (Exception e)
        {
            // Failures are reported through log4j's internal LogLog instead of being rethrown, so
            // a logging call never fails because the service is unreachable.
            LogLog.error("SOAPAppender sendEvent() failed: " + e.toString(), e);
        }
    }
    
    /**
    * This method is invoked by <code>append</code> to send an event to the configured SOAP service.
    */
    private void sendEvent(String aEventText, String aExceptionText) throws Exception
    {
        dbg("SOAPAppenderPega.sendEvent()...");
        
        if (!mConnectionInitialized)
        {
            initializeConnection();
            mConnectionInitialized = true;
        }

        if (mConnectionInitialized)
        {
            Object[] argument = new Object[] { aEventText, aExceptionText };
            
            // The argument order must match the parameters added in initializeConnection: the
            // message first, then the exception text.
            mCallObject.invoke(argument); // Ignore the return result, it's irrelevant.

            dbg("SOAPAppenderPega.sendEvent()... (sent)");
        }
        
        dbg("SOAPAppenderPega.sendEvent()... (complete)");
    }

    /**
    * This method is invoked by <code>sendEvent</code> to set up the call to the configured SOAP service.
    */
    private void initializeConnection() throws Exception
    {
        dbg("SOAPAppenderPega.initializeConnection()...");
        
        String opName = null;
        // The operation is fixed when the Call is built, so a later setMode takes effect only
        // after close clears the Call.
        if (mExceptionMode)
        {
            opName = "logException";
        }
        else
        {
            opName = "logAlert";
        }
        
        String opNamespace     = "urn:BelvaRex:SOAP:PegaAM:Events";
        // For example, alert mode gives "urn:BelvaRex:SOAP:PegaAM:Events#logAlert".
        String opSOAPAction    = StringUtils.concat(0, "urn:BelvaRex:SOAP:PegaAM:Events#", opName);

        mCallObject = new Call(endPointURL);
        // Keeps the service session across invocations of the same Call.
        mCallObject.setMaintainSession(true);

        // User name and password are applied only when they are configured.
        if (mUserName != null)
        {
            mCallObject.setUsername(mUserName);
        }

        if (mPassword != null)
        {
            mCallObject.setPassword(mPassword);
        }

        // The timeout is boxed through IntegerPool; its default is 0 unless setTimeout is called.
        mCallObject.setTimeout( IntegerPool.get(mTimeout) );

        // Define the operation descriptor
         
        OperationDesc    oper;
        ParameterDesc    param;
        
        oper = new OperationDesc();
        oper.setName(opName);
        
        // Both parameters are declared as xsd:string and mapped to java.lang.String, which is
        // loaded once through classForName and cached in stringClass.
        param = new ParameterDesc(new javax.xml.namespace.QName("", "Message"), ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass, false, false);
        oper.addParameter(param);
        
        param = new ParameterDesc(new javax.xml.namespace.QName("", "Exception"), ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass, false, false);
        oper.addParameter(param);
        
        oper.setReturnType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        oper.setReturnClass(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);
        oper.setReturnQName(new javax.xml.namespace.QName("", "status"));
        
        // RPC style with encoded use, over SOAP 1.1 as set below, defines the wire format the
        // service must accept.
        oper.setStyle(Style.RPC);
        oper.setUse(Use.ENCODED);
         
        mCallObject.setOperation(oper);
        mCallObject.setUseSOAPAction(true);
        mCallObject.setSOAPActionURI(opSOAPAction);
        mCallObject.setSOAPVersion(SOAPConstants.SOAP11_CONSTANTS);
        mCallObject.setOperationName(new javax.xml.namespace.QName(opNamespace, opName));

        dbg("SOAPAppenderPega.initializeConnection()... (complete)");
    }
    
    private void dbg(String aDebugInfo)
    {
        if (mDebug)
        {
            LogLog.debug(aDebugInfo);
        }
    }
    
    /**
    * Close the appender: drop the SOAP call so that the next event sets it up again.
    */
    public void close()
    {
        dbg("SOAPAppenderPega.close()...");
        
        // Dropping the Call and resetting the flag makes the next append rebuild the connection
        // with the current settings.
        mCallObject = null;
        mConnectionInitialized = false;
        
        dbg("SOAPAppenderPega.close()... (complete)");
    }
    
    public boolean requiresLayout() {
        return true;
    }

    //
    // accessors for log4j properties configuration file
    //
    public boolean isDebug()
    {
        return mDebug;
    }

    public void setDebug(boolean debug)
    {
        mDebug = debug;
    }

    public String getEndPointURL()
    {
        return endPointURL;
    }

    public void setEndPointURL(String endPointURL)
    {
        this.endPointURL = endPointURL;
    }

    public void setPassword(String password)
    {
        mPassword = password;
    }

    public int getTimeout()
    {
        return mTimeout;
    }

    public void setTimeout(int timeout)
    {
        mTimeout = timeout;
    }

    public String getUserName()
    {
        return mUserName;
    }

    public void setUserName(String userName)
    {
        mUserName = userName;
    }
    
    public String getMode()
    {
        return mMode;
    }

    public void setMode(String mode)
    {
        mMode = mode;
        
        // The comparison ignores case; any value other than "exception" selects alert mode, and a
        // null mode throws NullPointerException.
        if(mode.equalsIgnoreCase("exception"))
        {
            mExceptionMode = true;
        }
        else
        {
            mExceptionMode = false;
        }
    }
    
    public boolean isExceptionsOnly()
    {
        return mExceptionOnly;
    }
    
    public void setExceptionsOnly(boolean exceptionOnly)
    {
        mExceptionOnly = exceptionOnly;
    }


/**
 * Lazily filled cache for the String class used in the operation descriptor.
 */
static Class stringClass;



static Class classForName(String x0) {
try {
return Class.forName(x0); 
 } catch (java.lang.ClassNotFoundException x1) { 
// A missing class is rethrown as an Error carrying the original message.
throw new NoClassDefFoundError(x1.getMessage());
 }
}

}
