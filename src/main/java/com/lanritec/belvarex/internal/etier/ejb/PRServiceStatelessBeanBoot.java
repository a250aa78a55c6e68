/*
 * Acts as an EJB shell that forwards each lifecycle, create and service call through
 * AppServerBridgeToPega to the engine-side class named in gDescriptor. Each call passes a row
 * index from the g...Method constants, this instance and an argument array. Only the no-argument
 * ejbCreate exists, so every service call carries its own service URI, properties map and input
 * list. The six service forwarders return the bridge's result cast to ArrayList.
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
 * This is a boot class for the PRServiceStatelessBean class. Each EJB call
 * on this bean is forwarded through AppServerBridgeToPega to the matching
 * method of the engine-side PRServiceStatelessBean class.
 */
public class PRServiceStatelessBeanBoot implements SessionBean
{
	private static final String VERSION = "$Id: PRServiceStatelessBeanBoot.java 0 2024-03-15 20:51:46Z - $";

	/**
	 * SessionBean is Serializable, so a fixed ID keeps the serialized form stable across
	 * recompiles.
	 */
	static final long serialVersionUID = 1605070119251920001L;

	/**
	 * One zero-length array is shared by the no-argument forwards; having no elements, it cannot
	 * be altered between calls.
	 */
	private static final Object[] gEmptyArgs = new Object[0];

	/**
	 * Row 0 pairs the engine-side class name with this boot class. Each later row gives a method
	 * name and parameter types that must match both the engine method and the argument arrays
	 * built below. Every service row here lists (String, HashMap, ArrayList).
	 */
	private static final Object[][] gDescriptor =
	{
		/* EJB class */
			{ "com.lanritec.belvarex.session.internal.engineinterface.etier.ejb.PRServiceStatelessBean", PRServiceStatelessBeanBoot.class },
			{ "ejbActivate", new Class[0] },
			{ "ejbPassivate", new Class[0] },
			{ "ejbRemove", new Class[0] },
			{ "setSessionContext", new Class[] { SessionContext.class } },

		/* EJBHome interface */
			{ "ejbCreate", new Class[0] },

		/* BI interface */
			{ "invokeService", new Class[] { String.class, HashMap.class, ArrayList.class } },
			{ "invokeServiceTxnMand", new Class[] { String.class, HashMap.class, ArrayList.class } },
			{ "invokeServiceTxnNever", new Class[] { String.class, HashMap.class, ArrayList.class } },
			{ "invokeServiceTxnNotSupported", new Class[] { String.class, HashMap.class, ArrayList.class } },
			{ "invokeServiceTxnReq", new Class[] { String.class, HashMap.class, ArrayList.class } },
			{ "invokeServiceTxnReqNew", new Class[] { String.class, HashMap.class, ArrayList.class } },
	};

	/* Indexes into the method entries of gDescriptor, which follow the class entry */
	private static final int gEjbActivateMethod = 0;
	/**
	 * Each index is one less than its row because row 0 holds the class entry. For example,
	 * gInvokeServiceTxnReqNewMethod = 10 selects row 11. Adding a row means shifting every
	 * constant after it.
	 */
	private static final int gEjbPassivateMethod = 1;
	private static final int gEjbRemoveMethod = 2;
	private static final int gSetSessionContextMethod = 3;
	private static final int gEjbCreateMethod = 4;
	/**
	 * There is only one ejbCreate row, so the service indices start one lower than in the stateful
	 * boot class.
	 */
	private static final int gInvokeServiceMethod = 5;
	private static final int gInvokeServiceTxnMandMethod = 6;
	private static final int gInvokeServiceTxnNeverMethod = 7;
	private static final int gInvokeServiceTxnNotSupportedMethod = 8;
	private static final int gInvokeServiceTxnReqMethod = 9;
	private static final int gInvokeServiceTxnReqNewMethod = 10;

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
		// The context is wrapped in a one-element array to match row 4's single SessionContext
		// type.
		AppServerBridgeToPega.invokeMethod(gDescriptor, gSetSessionContextMethod, this, new Object[] { ctx });
	}

	public void ejbCreate() throws CreateException
	{
		AppServerBridgeToPega.invokeMethod(gDescriptor, gEjbCreateMethod, this, gEmptyArgs);
	}

	public ArrayList invokeService(String aServiceURI, HashMap aServiceProperties, ArrayList aInputObjects)
		throws Exception, PRApplicationException
	{
		// The arguments are passed as URI, properties, inputs, the order of row 6. The result must
		// be an ArrayList or null, or the cast throws ClassCastException.
		return (ArrayList) AppServerBridgeToPega.invokeMethodPropagatingException(gDescriptor, gInvokeServiceMethod,
			this, new Object[] { aServiceURI, aServiceProperties, aInputObjects });
	}

	public ArrayList invokeServiceTxnMand(String aServiceURI, HashMap aServiceProperties, ArrayList aInputObjects)
		throws Exception, PRApplicationException
	{
		return (ArrayList) AppServerBridgeToPega.invokeMethodPropagatingException(gDescriptor, gInvokeServiceTxnMandMethod,
			this, new Object[] { aServiceURI, aServiceProperties, aInputObjects });
	}

	public ArrayList invokeServiceTxnNever(String aServiceURI, HashMap aServiceProperties, ArrayList aInputObjects)
		throws Exception, PRApplicationException
	{
		return (ArrayList) AppServerBridgeToPega.invokeMethodPropagatingException(gDescriptor, gInvokeServiceTxnNeverMethod,
			this, new Object[] { aServiceURI, aServiceProperties, aInputObjects });
	}

	public ArrayList invokeServiceTxnNotSupported(String aServiceURI, HashMap aServiceProperties,
		ArrayList aInputObjects) throws Exception, PRApplicationException
	{
		return (ArrayList) AppServerBridgeToPega.invokeMethodPropagatingException(gDescriptor,
			gInvokeServiceTxnNotSupportedMethod, this, new Object[] { aServiceURI, aServiceProperties, aInputObjects });
	}

	public ArrayList invokeServiceTxnReq(String aServiceURI, HashMap aServiceProperties, ArrayList aInputObjects)
		throws Exception, PRApplicationException
	{
		return (ArrayList) AppServerBridgeToPega.invokeMethodPropagatingException(gDescriptor, gInvokeServiceTxnReqMethod,
			this, new Object[] { aServiceURI, aServiceProperties, aInputObjects });
	}

	public ArrayList invokeServiceTxnReqNew(String aServiceURI, HashMap aServiceProperties,
		ArrayList aInputObjects) throws Exception, PRApplicationException
	{
		// Same forwarding as the other service methods; only the selected row, 11, differs.
		return (ArrayList) AppServerBridgeToPega.invokeMethodPropagatingException(gDescriptor,
			gInvokeServiceTxnReqNewMethod, this, new Object[] { aServiceURI, aServiceProperties, aInputObjects });
	}
}
