/*
 * Gives subclasses the SessionBean callbacks they need not write themselves. setSessionContext
 * stores the container's context in wrapped form, and activation and passivation do nothing.
 */
package com.lanritec.belvarex.session.internal.engineinterface.etier.ejb;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRSessionContext;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * The session bean life cycle shared by the enterprise beans: the container's session context is
 * kept wrapped in the PRSessionContext (mCtx) that each business method sets up for its invocation
 * and puts on the thread (ThreadInEtier), so the engine learns from it who provides transactions,
 * locking and saving. Activation and passivation keep no state.
 */
public abstract class GenericSessionBeanBase implements SessionBean
{
    public static final String VERSION = ModuleVersion.register("$Id: GenericSessionBeanBase.java $");

    static final long serialVersionUID = 1605070119251920000L;

    /** The engine's view of the container session context. */
    protected PRSessionContext mCtx;

    /**
     * The container calls this before any business method, so mCtx is set by the time subclasses
     * use it. A later call replaces the wrapper with a new one.
     */
    public void setSessionContext(SessionContext aCtx) throws EJBException, RemoteException
    {
        mCtx = new PRSessionContext(aCtx);
    }

    /**
     * There is no state to restore here or to release in ejbPassivate, so both callbacks are
     * empty.
     */
    public void ejbActivate() throws EJBException, RemoteException
    {
    }

    public void ejbPassivate() throws EJBException, RemoteException
    {
    }
}
