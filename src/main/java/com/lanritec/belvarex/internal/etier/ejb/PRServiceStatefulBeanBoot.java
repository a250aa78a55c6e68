/*
 * Acts as an EJB shell that hands each lifecycle, create and service call to AppServerBridgeToPega
 * with a row index, itself and its arguments, so the bean logic runs in the engine-side class
 * named in gDescriptor. The g...Method constants pick rows from that shared static table. The
 * service URI and properties arrive only through the two-argument ejbCreate. Later service calls
 * pass just a method name and an input list, and their results are cast to ArrayList.
 */
package com.lanritec.belvarex.internal.etier.ejb;

import com.lanritec.belvarex.boot.internal.extbridge.AppServerBridgeToPega;
import com.lanritec.belvarex.pub.services.PRApplicationException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * This is a boot class for the PRServiceStatefulBean class. Each EJB call
 * on this bean is forwarded through AppServerBridgeToPega to the matching
 * method of the engine-side PRServiceStatefulBean class.
 */
public class PRServiceStatefulBeanBoot implements SessionBean
{
	private static final String VERSION = "$Id: PRServiceStatefulBeanBoot.java 0 2024-03-15 20:51:46Z - $";

	/**
	 * SessionBean is Serializable, so a fixed ID keeps the serialized form stable across
	 * recompiles.
	 */
	static final long serialVersionUID = 1605070119251920001L;

	/**
	 * One zero-length array is shared by every no-argument forward; with no elements it cannot be
	 * altered, so no per-call allocation is needed.
	 */
	private static final Object[] gEmptyArgs = new Object[0];

	/**
	 * Row 0 pairs the engine-side class name with this boot class. Each later row gives a method
	 * name and its parameter types, which must match the engine method and the length and order of
	 * the Object[] each forwarder builds. The two ejbCreate rows are told apart only by these
	 * types.
	 */
	private static final Object[][] gDescriptor =
	{
		/* EJB class */
			{ "com.lanritec.belvarex.session.internal.engineinterface.etier.ejb.PRServiceStatefulBean", PRServiceStatefulBeanBoot.class },
			{ "ejbActivate", new Class[0] },
			{ "ejbPassivate", new Class[0] },
			{ "ejbRemove", new Class[0] },
			{ "setSessionContext", new Class[] { SessionContext.class } },

		/* EJBHome interface */
			{ "ejbCreate", new Class[0] },
			{ "ejbCreate", new Class[] { String.class, HashMap.class } },

		/* BI interface */
			{ "invokeService", new Class[] { String.class, ArrayList.class } },
			{ "invokeServiceTxnMand", new Class[] { String.class, ArrayList.class } },
			{ "invokeServiceTxnNever", new Class[] { String.class, ArrayList.class } },
			{ "invokeServiceTxnNotSupported", new Class[] { String.class, ArrayList.class } },
			{ "invokeServiceTxnReq", new Class[] { String.class, ArrayList.class } },
			{ "invokeServiceTxnReqNew", new Class[] { String.class, ArrayList.class } },
	};

	/* Indexes into the method entries of gDescriptor, which follow the class entry */
	private static final int gEjbActivateMethod = 0;
	/**
	 * Each index is one less than its row, so ejbActivate's index 0 selects row 1. Inserting or
	 * reordering rows means shifting every constant after the change.
	 */
	private static final int gEjbPassivateMethod = 1;
	private static final int gEjbRemoveMethod = 2;
	private static final int gSetSessionContextMethod = 3;
	private static final int gEjbCreateMethod = 4;
	/**
	 * Selects row 6, the (String, HashMap) overload, not the no-argument ejbCreate at row 5.
	 */
	private static final int gEjbCreate2Method = 5;
	private static final int gInvokeServiceMethod = 6;
	private static final int gInvokeServiceTxnMandMethod = 7;
	private static final int gInvokeServiceTxnNeverMethod = 8;
	private static final int gInvokeServiceTxnNotSupportedMethod = 9;
	private static final int gInvokeServiceTxnReqMethod = 10;
	private static final int gInvokeServiceTxnReqNewMethod = 11;

	public void ejbActivate() throws EJBException, RemoteException
	{
		AppServerBridgeToPega.invokeMethod(gDescriptor, gEjbActivateMethod, this, gEmptyArgs);
	}

	public void ejbPassivate() throws EJBException, RemoteException
	{
		AppServerBridgeToPega.invokeMethod(gDescriptor, gEjbPassivateMethod, this, gEmptyArgs);
	}

	public void ejbRemove() throws EJBException, RemoteException
	{
		AppServerBridgeToPega.invokeMethod(gDescriptor, gEjbRemoveMethod, this, gEmptyArgs);
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
	{
		// The context is wrapped in a one-element array to match the single SessionContext type in
		// row 4.
		AppServerBridgeToPega.invokeMethod(gDescriptor, gSetSessionContextMethod, this, new Object[] { ctx });
	}

	public void ejbCreate() throws CreateException
	{
		AppServerBridgeToPega.invokeMethod(gDescriptor, gEjbCreateMethod, this, gEmptyArgs);
	}

	public void ejbCreate(String aServiceURI, HashMap aServiceProperties) throws CreateException
	{
		AppServerBridgeToPega.invokeMethod(gDescriptor, gEjbCreate2Method, this,
			new Object[] { aServiceURI, aServiceProperties });
	}

	public ArrayList invokeServiceTxnMand(String aServiceMethod, ArrayList aInputObjects) throws Exception, PRApplicationException
	{
		// The cast assumes the engine method returns an ArrayList or null; any other type raises
		// ClassCastException here.
		return (ArrayList) AppServerBridgeToPega.invokeMethodPropagatingException(gDescriptor, gInvokeServiceTxnMandMethod,
			this, new Object[] { aServiceMethod, aInputObjects });
	}

	public ArrayList invokeServiceTxnNever(String aServiceMethod, ArrayList aInputObjects) throws Exception, PRApplicationException
	{
		return (ArrayList) AppServerBridgeToPega.invokeMethodPropagatingException(gDescriptor, gInvokeServiceTxnNeverMethod,
			this, new Object[] { aServiceMethod, aInputObjects });
	}

	public ArrayList invokeServiceTxnNotSupported(String aServiceMethod, ArrayList aInputObjects) throws Exception, PRApplicationException
	{
		return (ArrayList) AppServerBridgeToPega.invokeMethodPropagatingException(gDescriptor, gInvokeServiceTxnNotSupportedMethod,
			this, new Object[] { aServiceMethod, aInputObjects });
	}

	public ArrayList invokeServiceTxnReq(String aServiceMethod, ArrayList aInputObjects) throws Exception, PRApplicationException
	{
		return (ArrayList) AppServerBridgeToPega.invokeMethodPropagatingException(gDescriptor, gInvokeServiceTxnReqMethod,
			this, new Object[] { aServiceMethod, aInputObjects });
	}

	public ArrayList invokeServiceTxnReqNew(String aServiceMethod, ArrayList aInputObjects) throws Exception, PRApplicationException
	{
		return (ArrayList) AppServerBridgeToPega.invokeMethodPropagatingException(gDescriptor, gInvokeServiceTxnReqNewMethod,
			this, new Object[] { aServiceMethod, aInputObjects });
	}

	public ArrayList invokeService(String aServiceMethod, ArrayList aInputObjects) throws Exception, PRApplicationException
	{
		// Index 6 selects row 7. The six service methods differ only in the row they select.
		return (ArrayList) AppServerBridgeToPega.invokeMethodPropagatingException(gDescriptor, gInvokeServiceMethod,
			this, new Object[] { aServiceMethod, aInputObjects });
	}
}
