/*
 * Forwards service calls by reflection to a bridge class that is loaded by name when this class
 * initialises. The static block resolves the bridge and its invokeMethodPropagatingException
 * method, then builds a descriptor table. Each public method hands that table, its own index, this
 * client and its arguments to the private helper, which calls the bridge. If either lookup fails,
 * the error is only logged, and every later call throws IllegalStateException.
 */
package com.lanritec.gcs.m3.jclient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StatelessServiceClient {
	private static final Logger log = LogManager.getLogger(StatelessServiceClient.class);
	private static Class appServerBridgeToPegaClass;
	private static Method invokeMethod;
	/**
	 * Row 0 holds the implementation class name and this client class, and each later row holds a
	 * method name and its parameter types. The indexes passed by initStateless, invoke and release
	 * (1, 2, 3) are each one less than the row of the signature with the same name.
	 */
	private static final Object[][] gDescriptor;
	
	static {
		try {
			appServerBridgeToPegaClass = Class.forName("com.lanritec.belvarex.boot.internal.extbridge.AppServerBridgeToPega");
			invokeMethod = getDeclaredMethod("invokeMethodPropagatingException");
		} catch (ClassNotFoundException e) {
			log.error("Unable to resolve AppServerBridgeToPega", e);
		} catch (NoSuchMethodException e) {
			log.error("Unable to resolve method invokeMethodPropagatingException in class "+appServerBridgeToPegaClass.getName(), e);
		}
		//implementation class followed by the method signatures addressed by index through AppServerBridgeToPega
		gDescriptor = (new Object[][] { { "com.lanritec.belvarex.integration.engine.internal.services.ServiceJClientImpl", StatelessServiceClient.class }, { "initStateful", new Class[] { String.class, HashMap.class } }, { "initStateless", new Class[0] }, { "invoke", new Class[] { String.class, HashMap.class, ArrayList.class } }, { "release", new Class[0] } });
	}
	
	/**
	 * Matches by name only, so parameter types are not checked and the first declared method with
	 * that name is used.
	 */
	private static Method getDeclaredMethod(String methodName) throws NoSuchMethodException {
		Method[] allMethods = appServerBridgeToPegaClass.getDeclaredMethods();
        for (Method m : allMethods) {
			if (m.getName().equals(methodName))
				return m;
		}
        throw new NoSuchMethodException();
	}
	
	public void initStateless() throws Exception
	{	
		this.invokeMethodPropagatingException(gDescriptor, 1, this, new Object[0]);
	}

	public ArrayList invoke(String aServiceURI, HashMap aServiceProperties, ArrayList aReqParams) throws Exception
	{
		return (ArrayList)this.invokeMethodPropagatingException(gDescriptor, 2, this, new Object[] { aServiceURI, aServiceProperties, aReqParams });
	}

	public void release() throws Exception
	{
		this.invokeMethodPropagatingException(gDescriptor, 3, this, new Object[0]);
	}

	
	private Object invokeMethodPropagatingException(Object[][] aDescriptor, int aMethodIndex, Object aSourceInstance, Object[] aArgs) throws InvocationTargetException, IllegalAccessException
	{
		if (invokeMethod == null) {
			throw new IllegalStateException("AppServerBridgeToPega not initialized correctly");
		}
		
		// The null receiver means the bridge method is invoked as a static method, and an
		// exception it throws arrives wrapped in InvocationTargetException.
		return invokeMethod.invoke(null, aDescriptor, aMethodIndex, aSourceInstance, aArgs);
	}
}
