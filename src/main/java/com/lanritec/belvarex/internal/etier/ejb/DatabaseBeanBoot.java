/*
 * Session bean shell whose lifecycle and data methods each forward to a bridge call, naming the
 * target by an index into the gDescriptor table. Every method passes the same table, its own
 * index, this instance and an Object[] of arguments. The data methods then cast or return whatever
 * comes back. Nothing but matching numbers links a method to its row, so the table and the index
 * constants must stay in step.
 */
package com.lanritec.belvarex.internal.etier.ejb;

import com.lanritec.belvarex.boot.internal.extbridge.AppServerBridgeToPega;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class DatabaseBeanBoot
        implements SessionBean, com.lanritec.belvarex.internal.etier.interfaces.DatabaseBILocal
{
    private static final String VERSION =
            "$Id: DatabaseBeanBoot.java 0 2024-03-15 20:51:46Z - $";
    /**
     * Row 0 pairs the target class name with this boot class. Each later row pairs a method name
     * with its parameter types, and primitive flags are written as boolean.class.
     */
    private static final Object [][] gDescriptor = {
            { "com.lanritec.belvarex.session.internal.engineinterface.etier.ejb.DatabaseBean", DatabaseBeanBoot.class},
            { "ejbActivate", new Class[] {} },
            { "ejbPassivate", new Class[] {} },
            { "ejbRemove", new Class[] {} },
            { "setSessionContext", new Class[] {javax.ejb.SessionContext.class} },
            { "ejbCreate", new Class[] {} },
            { "saveInOwnTransaction", new Class[] {Object.class, boolean.class, boolean.class} },
            { "getDataUniqueID", new Class[] {Object.class, Object.class, Object.class} },
            { "save", new Class[] {Object.class} },
    };
    /**
     * Each index is one less than the row holding the same method name, because row 0 is the class
     * pair; for example, gSaveMethod 7 matches row 8, save. Inserting or reordering a row means
     * renumbering these constants.
     */
    private static final int gEjbActivateMethod = 0;
    private static final int gEjbPassivateMethod = 1;
    private static final int gEjbRemoveMethod = 2;
    private static final int gSetSessionContextMethod = 3;
    private static final int gEjbCreateMethod = 4;
    private static final int gSaveInOwnTransactionMethod = 5;
    private static final int gGetDataUniqueID = 6;
    private static final int gSaveMethod = 7;

    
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


    static final long serialVersionUID = 1605070119251920001L;

    /**
     * Zero-length array reused by every no-argument call. It is declared after the methods, but as
     * a static it is initialised with the class, before any instance method can run.
     */
    private static final Object[] gEmptyArgs = new Object[] {};

    public void saveInOwnTransaction(Object aInstancePage, boolean aOnlyIfNew, boolean aCheckSecurity)
        throws Exception
    {
        // An Object[] cannot hold primitives, so each flag is boxed as the shared Boolean.TRUE or
        // Boolean.FALSE constant, kept in the declared parameter order.
        AppServerBridgeToPega.invokeMethod(gDescriptor, gSaveInOwnTransactionMethod, this,
                new Object[] {aInstancePage, aOnlyIfNew ? Boolean.TRUE : Boolean.FALSE, aCheckSecurity ? Boolean.TRUE : Boolean.FALSE});
    }

    public String getDataUniqueID(Object aOrganization, Object aPrefix, Object aSuffix)
        throws Exception
    {
        return (String) AppServerBridgeToPega.invokeMethod(gDescriptor, gGetDataUniqueID, this,
                new Object[] {aOrganization, aPrefix, aSuffix});
    }

    public Object save(Object saveable)
        throws Exception
    {
        return AppServerBridgeToPega.invokeMethod(gDescriptor, gSaveMethod, this,
                new Object[] {saveable});
    }

}
