/*
 * In-process counterpart of PRServiceStateful, with the same six invoke methods and signatures but
 * without RemoteException, which local EJB interfaces do not declare. Callers in the same
 * application reach a stateful instance created by PRServiceStatefulLocalHome. They pass only the
 * service name and an ArrayList of inputs, and get an ArrayList back.
 */
package com.lanritec.belvarex.etier.interfaces;

import com.lanritec.belvarex.pub.services.PRApplicationException;

import java.util.ArrayList;

import javax.ejb.EJBLocalObject;

public interface PRServiceStatefulLocal extends EJBLocalObject
{
    public static final String VERSION = "$Id: PRServiceStatefulLocal.java 0 2024-03-15 20:51:46Z - $";
    
    /**
     * The other five methods take and return the same types and differ from this one only by name.
     */
    public ArrayList invokeService(
        String aServiceName, ArrayList aInput )
            throws java.lang.Exception, PRApplicationException;
    
    public ArrayList invokeServiceTxnNotSupported(
        String aServiceName, ArrayList aInput )
            throws java.lang.Exception, PRApplicationException;
    
    public ArrayList invokeServiceTxnReq(
        String aServiceName, ArrayList aInput )
            throws java.lang.Exception, PRApplicationException;
    
    public ArrayList invokeServiceTxnReqNew(
        String aServiceName, ArrayList aInput )
            throws java.lang.Exception, PRApplicationException;
    
    public ArrayList invokeServiceTxnMand(
        String aServiceName, ArrayList aInput )
            throws java.lang.Exception, PRApplicationException;
    
    public ArrayList invokeServiceTxnNever(
        String aServiceName, ArrayList aInput )
            throws java.lang.Exception, PRApplicationException;
}
