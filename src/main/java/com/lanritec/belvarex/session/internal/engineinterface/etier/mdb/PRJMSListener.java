/*
 * Message-driven bean that forwards every JMS message to the engine's JMSListenerServant under a
 * listener ID obtained once, when the bean is created. ejbCreate reads the listener name and the
 * UseCMT flag from the bean's environment, then sends an "init" request whose first response
 * element becomes mListenerID. onMessage sends "invoke" requests that carry that ID and the
 * message. callEngine is the only path to the engine: it refuses any non-init call until an ID
 * exists, fetches the delegate named by mEngineName, and hands it back in finally. Under EngineCMT
 * failures propagate to the container; under EngineBMT they are printed and yield null.
 */
package com.lanritec.belvarex.session.internal.engineinterface.etier.mdb;

import com.lanritec.belvarex.session.internal.engineinterface.etier.context.EtierEnvironmentImpl;
import com.lanritec.belvarex.internal.etier.interfaces.EngineBI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Bean implementation for PRJMSListener
 *
 */
public class PRJMSListener implements MessageDrivenBean, MessageListener
    {
    public static final String COPYRIGHT =
        "Copyright (c) 2005  Example Software Corp.";

    public static final String VERSION =
        ModuleVersion.register("$Id: PRJMSListener.java,v 1.8 2006/04/26 21:11:04 devuser Exp $");

    static final long               serialVersionUID = 1605070119251920000L;
    private static final LogHelper oLog = new LogHelper(PRJMSListener.class);

    private MessageDrivenContext            mCtx           = null;
    /**
     * Set only by ejbCreate and cleared by ejbRemove; while it is null, callEngine rejects every
     * request except init.
     */
    private String                          mListenerID    = null;
    private String                          mListenerName  = null;
    /**
     * Replaced by EngineCMT or EngineBMT in ejbCreate before any engine call.
     */
    private String                          mEngineName    = "Engine";

    /**
     * Request codes placed in element 0 of every array sent to the engine; callEngine reads them
     * there.
     */
    public static final String              INIT="init";
    public static final String              INVOKE="invoke";


    /**
     * Constructor for PRJMSListener
     */
    public PRJMSListener()
        {
        }

    /**
     * @see javax.ejb.EnterpriseBean#ejbCreate()
     */
    public void ejbCreate() throws CreateException
        {
        /* Obtain the name of the listener to instantiate from our ENC */
        Context         ctxJNDI = null;

        try
            {
            ctxJNDI        = new InitialContext();
            // Names the listener that the engine's init request sets up.
            mListenerName  = (String)ctxJNDI.lookup("java:comp/env/PRListener");
            }
        catch (NamingException ex)
            {
            String msg = "Error looking up PRListener environment entry, " + ex.toString();
            oLog.error(msg);
            throw new CreateException(msg);
            }

        try
            {
            String   useCMT = (String)ctxJNDI.lookup("java:comp/env/UseCMT");
            // Only the exact string "true" selects EngineCMT; any other value selects EngineBMT.
            mEngineName = (useCMT.equals("true"))?"EngineCMT":"EngineBMT";
            if ( oLog.isDebugEnabled() ) oLog.debug("Using Engine bean: " + mEngineName);
            }
        catch (NamingException ex)
            {
            String msg = "Error looking up UseCMT environment entry, " + ex.toString();
            if ( oLog.isDebugEnabled()) oLog.debug(msg);
            // A missing UseCMT entry aborts creation, although the message is logged only at debug
            // level.
            throw new CreateException(msg);
            }

        Object requestList[] = ObjectArrayFactory.acquire(2);
        requestList[0] = INIT;
        requestList[1] = (Object)mListenerName;

        // The INIT code lets this call through callEngine's check even though no listener ID
        // exists yet.
        Object response[] = callEngine(requestList);

        // A null response, returned when a BMT failure is swallowed, and an empty one both fail
        // creation.
        if (response != null && response.length > 0)
            {
            mListenerID = (String)response[0];
            }
        else
            {
            String msg = "Failed to obtain JMS Listener ID";
            oLog.error(msg);
            throw new CreateException(msg);
            }
        ObjectArrayFactory.release(requestList);

        }

    /**
     * @see javax.ejb.EnterpriseBean#ejbRemove()
     */
    public void ejbRemove()
        {
        // After this, every invoke request is rejected by callEngine's initialization check.
        mListenerID = null;
        }

    /**
     * @see javax.ejb.MessageDrivenBean#setMessageDrivenContext(MessageDrivenContext)
     */
    public void setMessageDrivenContext(MessageDrivenContext ctx)
        {
        mCtx = ctx;
        }

    /**
     * @see javax.jms.MessageListener#onMessage(Message)
     */
    public void onMessage(Message inMessage)
        {
        // Three elements: the request code, the listener ID and the raw message.
        Object requestList[] = ObjectArrayFactory.acquire(3);
        requestList[0] = INVOKE;
        requestList[1] = (Object)mListenerID;
        requestList[2] = (Object)inMessage;

        // The response is ignored; under BMT a failure leaves only a printed stack trace.
        callEngine(requestList);

        ObjectArrayFactory.release(requestList);
        // Only logs the rollback state; it does not change the transaction.
        if (oLog.isDebugEnabled() && mCtx != null && mEngineName.equals("EngineCMT") && mCtx.getRollbackOnly() == true)
            {
            oLog.debug("Transaction marked for rollback");
            }
        }

    private Object[] callEngine(Object aParams[])
        {
        EngineBI        engineImpl   = null;
        Object          responseList[] = null;

        String          function = (String)aParams[0];

        // Any function other than init needs an ID, e.g. a message arriving after ejbRemove gets a
        // warning and null.
        if (!function.equals(INIT)  &&  mListenerID == null)
            {
            if ( oLog.isWarnEnabled() ) oLog.warn("Failed to perform function: " + function +
                                                               ", Listener " + mListenerName +
                                                               " is not initialized");
            return null;
            }

        try
            {
            // Uses getDelegate, whereas PRAsync uses getDelegateBean.
            engineImpl = (EngineBI)EtierEnvironmentImpl.getInstance().getDelegate(mEngineName);
            if (engineImpl == null)
                {
                throw new EJBException("Unable to locate implementation of BelvaRex Engine class");
                }
            responseList = engineImpl.invokeEngine("com.lanritec.belvarex.session.internal.engineinterface.etier.impl.JMSListenerServant", aParams);
            }
        catch (Throwable te)
            {
                /* CMT: rethrow as runtime exception.  BMT: just print stack trace */
            if (mEngineName.equals("EngineCMT"))
                {
                    // Unchecked throwables are rethrown as they are so the container sees the
                    // original; checked ones are wrapped in EJBException.
                    if (te instanceof RuntimeException)
                    throw (RuntimeException)te;
                else if (te instanceof Error)
                    throw (Error)te;
                else
                    throw new EJBException("PRPC Engine invocation failed, " + te.toString());
                }
            else
                {
                te.printStackTrace();
                // Returning null makes ejbCreate fail creation and makes onMessage drop the
                // message.
                return null;
                }
            }
        finally
            {
            // Runs on every path, including early throws, and may pass null when no delegate was
            // obtained.
            EtierEnvironmentImpl.getInstance().removeDelegate(engineImpl);
            }
        return responseList;
        }
    }
