/*
 * Remote client view of a stateful session component that runs a named service on an ArrayList of
 * inputs and returns an ArrayList of results. A caller gets an instance from the matching home's
 * create, which already takes a service name and an options map. Because of that, each call passes
 * only the service name and the input. The six invoke methods share one signature and differ only
 * by name.
 */
package com.lanritec.belvarex.etier.interfaces;

import com.lanritec.belvarex.pub.services.PRApplicationException;

import java.rmi.RemoteException;
import java.util.ArrayList;

import javax.ejb.EJBObject;

public interface PRServiceStateful extends EJBObject
{
    public static final String VERSION = "$Id: PRServiceStateful.java 0 2024-03-15 20:51:46Z - $";
    
    public ArrayList invokeService(
        String aServiceName, ArrayList aInput )
            throws java.lang.Exception, PRApplicationException, RemoteException;
    
    public ArrayList invokeServiceTxnNotSupported(
        String aServiceName, ArrayList aInput )
            throws java.lang.Exception, PRApplicationException, RemoteException;
    
    public ArrayList invokeServiceTxnReq(
        String aServiceName, ArrayList aInput )
            throws java.lang.Exception, PRApplicationException, RemoteException;
    
    public ArrayList invokeServiceTxnReqNew(
        String aServiceName, ArrayList aInput )
            throws java.lang.Exception, PRApplicationException, RemoteException;
    
    public ArrayList invokeServiceTxnMand(
        String aServiceName, ArrayList aInput )
            throws java.lang.Exception, PRApplicationException, RemoteException;
    
    public ArrayList invokeServiceTxnNever(
        String aServiceName, ArrayList aInput )
            throws java.lang.Exception, PRApplicationException, RemoteException;
}
