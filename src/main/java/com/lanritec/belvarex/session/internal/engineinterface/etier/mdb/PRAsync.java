/*
 * Message-driven bean that hands map-bearing JMS object messages to the engine. onMessage picks
 * the EngineCMT or EngineBMT delegate from the map's UseCMT entry, wraps the map in a one-element
 * array, and invokes the AsyncServant through that delegate. Text messages are only logged, and
 * other message types get no handling. Every failure is printed and swallowed, so no exception
 * leaves onMessage, and the delegate is always handed back to EtierEnvironmentImpl in the finally
 * block.
 */
package com.lanritec.belvarex.session.internal.engineinterface.etier.mdb;

import com.lanritec.belvarex.session.internal.engineinterface.etier.context.EtierEnvironmentImpl;
import com.lanritec.belvarex.internal.etier.interfaces.EngineBI;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.InvalidClassInvocationException;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Map;
import java.util.logging.Logger;

import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

/**
 * Asych bean for PRas message invocation requests.
 *
 */
public class PRAsync implements MessageDrivenBean, MessageListener
    {
    public static final String COPYRIGHT =
        "Copyright (c) 2005  Example Software Corp.";

    public static final String VERSION =
        ModuleVersion.register("$Id: PRAsync.java,v 1.9 2006/04/27 15:03:03 devuser Exp $");

    /**
     * Same value as in PRJMSListener.
     */
    static final long               serialVersionUID = 1605070119251920000L;
    private Logger                          logger = null;

    private MessageDrivenContext            mCtx = null;

    /**
     * Constructor for PRAsync
     */
    public PRAsync()
        {
        }

    /**
     * @see javax.ejb.EnterpriseBean#ejbCreate()
     */
    public void ejbCreate()
        {
        }

    /**
     * @see javax.ejb.EnterpriseBean#ejbRemove()
     */
    public void ejbRemove()
        {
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
        EngineBI        engineImpl = null;
        TextMessage     msg = null;

        try
            {
            if (inMessage instanceof TextMessage)
                {
                msg = (TextMessage)inMessage;
                // Text is logged only when a logger is present; otherwise the message gets no
                // handling at all.
                if ( logger!=null )
                    logger.info( "MESSAGE BEAN: Message received: " +
                                         msg.getText());
                }
            else if (inMessage instanceof ObjectMessage)
                {
                ObjectMessage thisObjMsg = (ObjectMessage)inMessage;
                // The payload must be a Map; anything else raises ClassCastException, which the
                // catch below prints.
                Map  inputParams = (Map)thisObjMsg.getObject();

                String     useCMT  = (String)inputParams.get("UseCMT");
                String     engineBeanName = "EngineBMT";
                // Only the exact string "true" selects CMT; an absent entry or any other value
                // keeps BMT.
                if (useCMT != null && useCMT.equals("true"))
                    {
                    engineBeanName = "EngineCMT";
                    }
                // Uses getDelegateBean, whereas PRJMSListener uses getDelegate.
                engineImpl = (EngineBI) EtierEnvironmentImpl.getInstance().getDelegateBean(engineBeanName);
                if (engineImpl == null)
                    {
                    String   resourceType = (String)inputParams.get("ResourceType");
                    String   clientId     = (String)inputParams.get("ClientID");
                    // Logs the map's ResourceType and ClientID before throwing, so the discarded
                    // message can be identified.
                    System.err.println(StringUtils.concat(0, "BelvaRex unavailable, discarding message for: ", resourceType, " with id ", clientId));
                    throw new InvalidClassInvocationException("Unable to locate implementation of BelvaRex Engine class");
                    }
                // The array comes from ObjectArrayFactory and is handed back after the call
                // returns.
                Object requestList[] = ObjectArrayFactory.acquire(1);
                requestList[0] = (Object)inputParams;
                engineImpl.invokeEngine("com.lanritec.belvarex.session.internal.engineinterface.etier.impl.AsyncServant", requestList);

                ObjectArrayFactory.release(requestList);
                }
            }
        catch (Throwable te)
            {
            // Catching Throwable keeps every failure, including an Error, inside this method.
            te.printStackTrace();
            }
        finally
            {
            // Also runs when engineImpl is still null, as for text messages or a failed lookup,
            // and then passes null to removeDelegate.
            EtierEnvironmentImpl.getInstance().removeDelegate(engineImpl);
            }
        }
    }
