/*
 * Session bean shell offering both a remote and a local business view. Its lifecycle, startup,
 * shutdown, static-content and engine-invoke methods each forward to a bridge call with an index
 * into gDescriptor. Lifecycle methods use invokeMethod, while the four business methods use
 * invokeMethodPropagatingException and cast the result to HashMap or Object[]. Every call passes
 * the shared table, its index, this instance and its arguments.
 */
package com.lanritec.belvarex.internal.etier.ejb;

import com.lanritec.belvarex.boot.internal.extbridge.AppServerBridgeToPega;
import com.lanritec.belvarex.pub.services.PRApplicationException;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class EngineBeanBoot
        implements SessionBean, com.lanritec.belvarex.internal.etier.interfaces.EngineBIRemote, com.lanritec.belvarex.internal.etier.interfaces.EngineBILocal
{
    private static final String VERSION =
            "$Id: EngineBeanBoot.java 0 2024-03-15 20:51:46Z - $";
    /**
     * Row 0 pairs the target class name with this boot class. Rows 1 to 9 list method names with
     * their parameter types, and invokeEngine's second parameter is declared as Object[].class.
     */
    private static final Object [][] gDescriptor = {
            { "com.lanritec.belvarex.session.internal.engineinterface.etier.ejb.EngineBean", EngineBeanBoot.class},
            { "ejbActivate", new Class[] {} },
            { "ejbPassivate", new Class[] {} },
            { "ejbRemove", new Class[] {} },
            { "setSessionContext", new Class[] {javax.ejb.SessionContext.class} },
            { "ejbCreate", new Class[] {} },
            { "doShutdown", new Class[] {java.util.HashMap.class} },
            { "doStartup", new Class[] {java.util.HashMap.class} },
            { "getStaticContent", new Class[] {java.util.HashMap.class} },
            { "invokeEngine", new Class[] {java.lang.String.class, java.lang.Object[].class} },
    };
    /**
     * Each index runs one behind its row; for example, gInvokeEngineMethod 8 names row 9,
     * invokeEngine. Add rows and constants together and keep their order matched.
     */
    private static final int gEjbActivateMethod = 0;
    private static final int gEjbPassivateMethod = 1;
    private static final int gEjbRemoveMethod = 2;
    private static final int gSetSessionContextMethod = 3;
    private static final int gEjbCreateMethod = 4;
    private static final int gDoShutdownMethod = 5;
    private static final int gDoStartupMethod = 6;
    private static final int gGetStaticContentMethod = 7;
    private static final int gInvokeEngineMethod = 8;

    
    public void ejbActivate() throws javax.ejb.EJBException, java.rmi.RemoteException
    {
        AppServerBridgeToPega.invokeMethod(gDescriptor, gEjbActivateMethod, this, gEmptyArgs);
    }

    public void ejbPassivate() throws javax.ejb.EJBException, java.rmi.RemoteException
    {
        AppServerBridgeToPega.invokeMethod(gDescriptor, gEjbPassivateMethod, this, gEmptyArgs);
    }

    public void ejbRemove() throws javax.ejb.EJBException, java.rmi.RemoteException
    {
        AppServerBridgeToPega.invokeMethod(gDescriptor, gEjbRemoveMethod, this, gEmptyArgs);
    }

    
    public void setSessionContext(SessionContext ctx)
            throws javax.ejb.EJBException, java.rmi.RemoteException
    {
        AppServerBridgeToPega.invokeMethod(gDescriptor, gSetSessionContextMethod, this, new Object[] {ctx});
    }

    public void ejbCreate() throws CreateException
    {
        AppServerBridgeToPega.invokeMethod(gDescriptor, gEjbCreateMethod, this, gEmptyArgs);
    }


    /**
     * Fixes the serialized-form identifier; the value is the same as the one in DatabaseBeanBoot.
     */
    static final long serialVersionUID = 1605070119251920001L;

    /**
     * Shared zero-length array for the no-argument lifecycle calls.
     */
    private static final Object[] gEmptyArgs = new Object[] {};

    public java.util.HashMap doShutdown( java.util.HashMap aInput) throws java.lang.Exception
    {
        // A result that is not a HashMap throws ClassCastException at this cast, while a null
        // result passes through the cast unchanged.
        return (java.util.HashMap)AppServerBridgeToPega.invokeMethodPropagatingException(gDescriptor, gDoShutdownMethod,
                this, new Object[] {aInput});
    }


    public java.util.HashMap doStartup( java.util.HashMap aInput) throws java.lang.Exception
    {
        return (java.util.HashMap)AppServerBridgeToPega.invokeMethodPropagatingException(gDescriptor, gDoStartupMethod,
                this, new Object[] {aInput});
    }

    public java.util.HashMap getStaticContent( java.util.HashMap aInput) throws java.lang.Exception
    {
        return (java.util.HashMap)AppServerBridgeToPega.invokeMethodPropagatingException(gDescriptor, gGetStaticContentMethod,
                this, new Object[] {aInput});
    }


    public Object [] invokeEngine ( String aClassName , Object [] aInput )
        throws java.lang.Exception, PRApplicationException
    {
        // aInput is stored as one element of the argument array, so the whole Object[] reaches the
        // target as a single argument rather than being spread into separate ones.
        return (Object [])AppServerBridgeToPega.invokeMethodPropagatingException(gDescriptor, gInvokeEngineMethod,
                this, new Object[] {aClassName, aInput});
    }

}
