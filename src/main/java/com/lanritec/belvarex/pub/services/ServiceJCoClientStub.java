/*
 * Has the same shape as the plain service client stub, but routes its four calls to a different
 * implementation class. Each method passes this object as target along with its arguments, and
 * lets the implementation's exceptions through unchanged. No state is held, so the stub itself
 * imposes no ordering on initialisation, invoke and release.
 */
package com.lanritec.belvarex.pub.services;

import com.lanritec.belvarex.boot.internal.extbridge.AppServerBridgeToPega;

import java.util.ArrayList;
import java.util.HashMap;

public class ServiceJCoClientStub
{
	private static final String VERSION = "$Id: ServiceJCoClientStub.java 0 2024-03-15 20:51:47Z - $";
    
	/**
	 * Index 0 in the calls selects initStateful, 1 initStateless, 2 invoke and 3 release,
	 * following the rows after the class row.
	 */
	private static final Object[][] gDescriptor = {
		{ "com.lanritec.belvarex.integration.engine.internal.services.ServiceJCoClientImpl", ServiceJCoClientStub.class  },
		{ "initStateful", new Class[]{ String.class, HashMap.class } },
		{ "initStateless", new Class[0] },
		{ "invoke", new Class[]{ String.class, HashMap.class, ArrayList.class } },
		{ "release", new Class[0] }
		};

	public ServiceJCoClientStub() {}

	public void initStateful( String aServiceClassURI, HashMap aSessionProperties ) throws Exception
    {
		AppServerBridgeToPega.invokeMethodPropagatingException( gDescriptor, 0, this, new Object[] { aServiceClassURI, aSessionProperties } ); 
    }
	public void initStateless()throws Exception
    {
		AppServerBridgeToPega.invokeMethodPropagatingException( gDescriptor, 1, this, new Object[0] );     
    }
	public ArrayList invoke( String aServiceURI, HashMap aServiceProperties, ArrayList aReqParams ) throws Exception
    {
		// A null result passes the cast, but a non-list result throws ClassCastException.
		return (ArrayList)AppServerBridgeToPega.invokeMethodPropagatingException( gDescriptor, 2, this, new Object[]{ aServiceURI, aServiceProperties, aReqParams } ); 
    }
	public void release() throws Exception
    {
		AppServerBridgeToPega.invokeMethodPropagatingException( gDescriptor, 3, this, new Object[0] );   
    }
}
