/*
 * Resolves utility-function rules to static Java methods and invokes them reflectively on behalf
 * of one thread. The rule page is opened from the thread's database by library and function name.
 * A class name is derived from its ruleset and library, the library is extracted if needed, and
 * the class is loaded through the node's shared class loader. The method is then chosen by its
 * parameter types. Resolved methods are cached per instance, and testUserSwap clears that cache
 * when the requestor's user differs from the one seen at construction. Each invocation gets an
 * executable for the thread first and pops it in finally, wrapping failures in PRException.
 */
package com.lanritec.belvarex.integration.engine.internal.util;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.PRClassLoader;
import com.lanritec.belvarex.generation.external.library.LibraryUtility;
import com.lanritec.belvarex.integration.engine.internal.FunctionExecutionUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Handles the lookup and execution of Utility Functions.
 */
public class UtilityFunctionWrapper {
	private static final String VERSION = ModuleVersion.register("$Id: UtilityFunctionWrapper.java 186366 2016-04-07 18:20:11Z AlexMorgan $");

	private static final LogHelper oLog = new LogHelper(UtilityFunctionWrapper.class); 	
	private static final String OBJ_CLASS = "Rule-Utility-Function";
	/**
	 * Resolved once, when the class initialises, from the session's node container; every
	 * generated class in every instance is loaded through it.
	 */
	private static final PRClassLoader gLoader = (PRClassLoader) ((IPRNode) PREngineProvider.getSession().getNodeContainer()).getClassLoader();
	/**
	 * Maps "library.function" or "MapTo.function" to a Method. The key keeps the function name
	 * exactly as passed, including any "--(" suffix.
	 */
	private HashMap methodCache = new HashMap();
	private IPRThread prThreadImpl;
	private Database db;
	private IExecutable executable;
	/**
	 * User name captured at construction; testUserSwap compares the requestor's current user
	 * against it.
	 */
	private String currentUser;

	public UtilityFunctionWrapper(IPRThread prThreadImpl) {
		this.prThreadImpl = prThreadImpl;
		db = prThreadImpl.getDatabase();
		currentUser = prThreadImpl.getRequestor().getAuthentication().getUserName();
	}
	
	/** If there is user-swap, the cache is cleared */
	public void testUserSwap(){
		// A null stored user cannot be compared with equals, so the cache is cleared
		// unconditionally.
		if(currentUser == null){
			methodCache.clear();
			return;
		}
		
		String newUser = prThreadImpl.getRequestor().getAuthentication().getUserName();
		// A null new user makes equals return false, so the cache is cleared in that case too.
		if(!currentUser.equals(newUser)){
			methodCache.clear();
		}
	}

    public Object invokeUtilityFunction( String libraryName, String functionName, Object inboundData ) throws PRException {
		// Fetched before the try so that the finally block can pop it on every exit, including
		// lookup and invocation failures.
		executable = PREngineProvider.getSession().getExecutableInstance(prThreadImpl);
		try {
			Method javaMethod = getUtilityMethod(prThreadImpl, libraryName, functionName);
			// The null receiver means the method is called as a static method, with inboundData as
			// its single argument.
			return javaMethod.invoke(null, inboundData);
		} catch (InvocationTargetException ex) {
			throw new PRException("Exception caught attempting to invoke utility function '" + libraryName + "." + functionName + "'", ex.getTargetException());
		} catch (Exception ex) {
			throw new PRException("Exception caught attempting to invoke utility function '" + libraryName + "." + functionName + "'", ex);
		} finally {
			executable.pop();
		}
    }

    public Object invokeUtilityFunctionInbound( String functionName, ClipboardPage primaryPage, String propertyReference, Object inboundData ) throws PRException {
		executable = PREngineProvider.getSession().getExecutableInstance(prThreadImpl);		
		try {
			// The order must match the parameter types built in getMapToUtilityMethod, so the
			// executable fills the PublicAPI slot.
			Object[] javaValues = new Object[4];
			javaValues[0] = executable;
			javaValues[1] = primaryPage;
			javaValues[2] = propertyReference;
			javaValues[3] = inboundData;
			
			Method javaMethod = getMapToUtilityMethod(prThreadImpl, functionName);
			return javaMethod.invoke(null, javaValues);
		} catch (InvocationTargetException ex) {
			throw new PRException("Exception caught attempting to invoke utility function 'MapTo." + functionName + "'", ex.getTargetException());
		} catch (Exception ex) {
			throw new PRException("Exception caught attempting to invoke utility function 'MapTo." + functionName + "'", ex);
		} finally {
			executable.pop();
		}
    }

	/**
	 * Returns the cached method if there is one. Otherwise it opens the rule, loads its generated
	 * class and looks up a one-argument public method named after the function.
	 */
	private Method getUtilityMethod(IPRThread useThread, String libraryName, String functionName) throws PRException, NoSuchMethodException, ClassNotFoundException {
		
		// check the cache
		String hashKey = libraryName + "." + functionName;
		Method method = (Method) methodCache.get(hashKey);
		if (method != null) {
			return method;
		}
		// if not in cache, look for the method
		ClipboardPage functionPage = lookupUtilityFunction(libraryName, functionName);
		if (functionPage == null) {
			throw new PRException("Rule-Utility-Function not found: '" + libraryName + "." + functionName + "'");
		}

		String javaClassName = normalizeJavaClassName(functionPage);
		
		if (oLog.isDebugEnabled())
			oLog.debug("Java Class Name for loading [" + javaClassName + "]");

		// extract library if needed, then load the class
		LibraryUtility util = PREngineProvider.getGen().createLibraryUtility(useThread);
		// Extraction runs before loadClass so that the class is available to the loader.
		util.extractLibraryIfNeeded(javaClassName);
		Class javaClass = gLoader.loadClass(javaClassName);

		// Only the first declared parameter type is read, because the method is resolved as taking
		// exactly one argument.
		String parameterType1 = functionPage.getString(".pyParametersDefinition(1).pyParameterType");
		Class[] paramTypes = new Class[1];
		paramTypes[0] = FunctionExecutionUtils.getJavaClass(parameterType1);
		
		try{
			method = javaClass.getMethod(functionName, paramTypes);
		}
		catch (NoSuchMethodException nsme){
			// For example, "format--(String)" fails the first lookup and is retried as "format". A
			// failed retry propagates NoSuchMethodException.
			if(functionName.contains("--(")){
				int index = functionName.indexOf("--");
				functionName = functionName.substring(0, index);
				method = javaClass.getMethod(functionName, paramTypes);
			}
		}
		// Stored under the original key, so later calls using the same suffixed name hit the
		// cache.
		methodCache.put(hashKey, method);
		return method;
	}

	private Method getMapToUtilityMethod(IPRThread useThread, String functionName) throws PRException, NoSuchMethodException, ClassNotFoundException {
		// check the cache
		String hashKey = "MapTo." + functionName;
		Method method = (Method) methodCache.get(hashKey);
		if (method != null) {
			return method;
		}

		ClipboardPage functionPage = lookupUtilityFunction("MapTo", functionName);
		if (functionPage == null) {
			throw new PRException("Rule-Utility-Function not found: 'MapTo." + functionName + "'");
		}
		
		String javaClassName = normalizeJavaClassName(functionPage);
		
		if (oLog.isDebugEnabled())
			oLog.debug("Java Class Name for loading [" + javaClassName + "]");

		// extract library if needed, then load the class
		LibraryUtility util = PREngineProvider.getGen().createLibraryUtility(useThread);
		util.extractLibraryIfNeeded(javaClassName);
		Class javaClass = gLoader.loadClass(javaClassName);

		// Only the fourth parameter type comes from the rule; the first three are fixed by the
		// MapTo calling convention.
		String parameterType4 = functionPage.getString(".pyParametersDefinition(4).pyParameterType");
		Class[] paramTypes = new Class[4];
		paramTypes[0] = PublicAPI.class;
		paramTypes[1] = ClipboardPage.class;
		paramTypes[2] = String.class;
		paramTypes[3] = FunctionExecutionUtils.getJavaClass(parameterType4);

		try{
			method = javaClass.getMethod(functionName, paramTypes);
		}
		catch (NoSuchMethodException nsme){
			if(functionName.contains("--(")){
				int index = functionName.indexOf("--");
				functionName = functionName.substring(0, index);
				method = javaClass.getMethod(functionName, paramTypes);
			}
		}
		
		methodCache.put(hashKey, method);
		return method;
	}

	private ClipboardPage lookupUtilityFunction(String libraryName, String functionName) throws DatabaseException {
    	// Builds a key page carrying library and function name and opens the matching rule;
    	// callers treat a null result as not found.
    	ClipboardPage functionPage = prThreadImpl.createPage(OBJ_CLASS, null);
    	functionPage.putString("pyLibraryName", libraryName);
		functionPage.putString("pyFunctionName", functionName);
		return db.open(functionPage, false);
	}

	private String normalizeJavaClassName(ClipboardPage functionPage) {
		String rulesetName = functionPage.getString("pyRuleSet");
		String libraryName = functionPage.getString("pyLibraryName");
		StringBuilder buf = StringBuilderFactory.acquire();
		// Example: ruleset "My-App" and library "Lib" give "com.belvarex.generated.my_app_lib"
		// after lowercasing.
		buf.append("com.belvarex.generated.").append(rulesetName.replace('-', '_')).append('_').append(libraryName);
		// The whole name is lowercased, including the prefix and any uppercase ruleset or library
		// characters.
		return StringUtils.toLowerCase(null, StringBuilderFactory.exchangeForString(buf));
	}
}
