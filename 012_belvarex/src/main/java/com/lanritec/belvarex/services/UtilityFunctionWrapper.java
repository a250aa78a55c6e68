package com.lanritec.belvarex.services;

import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.PRClassLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * This is a class to wrap the invocation of utility functions.  The utility function
 * rule (Rule-Utility-Function) is located, its generated Java class is loaded and the
 * Java Method object is obtained using Java Reflection.  The Java Method is invoked.
 * <ul>
 * <li>The method object is cached and used to invoke future invocations.</li>
 * <li>The Executable is obtained for each invocation and popped in a finally block.</li>
 * <li>The "testUserSwap" method determines if the Requestor's user name has changed,
 * at which point the contents of the method cache are discarded.</li>
 * </ul>
 */
public class UtilityFunctionWrapper
{

    //
    // ------- Class Description
    //

    public static final String COPYRIGHT =
        "Copyright (c) 2003  Example Software Inc.";

    /** Version string */
    public static final String VERSION =
        ModuleVersion.register("$Id: UtilityFunctionWrapper.java,v 1.7 2006/04/26 21:10:10 builder Exp $");

    // log
    private static final LogHelper oLog =
        new LogHelper(UtilityFunctionWrapper.utilityFunctionWrapperClass == null ? (UtilityFunctionWrapper.utilityFunctionWrapperClass = classForName("com.lanritec.belvarex.services.UtilityFunctionWrapper")) : UtilityFunctionWrapper.utilityFunctionWrapperClass);

    /** The rule class of utility functions */
    private static final String OBJ_CLASS = "Rule-Utility-Function";

    /** PRClass Loader for getting references to java classes */
    private static final PRClassLoader
        gLoader = (PRClassLoader)((PRNodeImpl) PREnvironment
            .getNodeContainer())
            .getClassLoader();

    //
    // ------- Instance Attributes
    //

    // method cache - once cached there is no need to repeat the rule lookup or reflection
    private HashMap methodCache = new HashMap();
    // prthreadimpl to enable cached rule lookup
    private PRThreadImpl prThreadImpl;
    // database instance of the thread
    private Database db;
    // executable of the current invocation
    private Executable executable;
    // the name of the current requestor user
    private String currentUser;

	static Class utilityFunctionWrapperClass;
	static Class publicApiClass;
	static Class clipboardPageClass;
	static Class stringClass;

    public UtilityFunctionWrapper(PRThreadImpl prThreadImpl)
    {
        // cache local objects
        this.prThreadImpl = prThreadImpl;
        db = prThreadImpl.getDatabase();
        // get user name
        currentUser = ((PRRequestorImpl)prThreadImpl.getRequestor()).getAuthentication().getUserName();
    }

    /**
     * Test user swap and clear the method cache if the users are different
     *
     */
    public void testUserSwap()
    {
        // no user known: always clear
        if (currentUser == null)
            methodCache.clear();
        else
        {
            // same user?
            String newUser = ((PRRequestorImpl)prThreadImpl.getRequestor()).getAuthentication().getUserName();
            // Any change of user name, including to null, clears every cached Method, so the next
            // calls repeat the rule lookup for the new user.
            if (! currentUser.equals(newUser))
                methodCache.clear();
        }
    }

    /**
     * Invoke the utility function
     * @param libraryName      library name
     * @param functionName     function name
     * @param inboundData      object to be passed to the invoked function
     */
    public Object invokeUtilityFunction(String libraryName, String functionName, Object inboundData)
    throws PRException
    {
        // GET THE EXECUTABLE
        executable = Executable.getInstance(prThreadImpl);

        try
        {
            // get or create the method object
            Method javaMethod = getUtilityMethod(libraryName, functionName);

            // ---------- INVOKE THE JAVA METHOD ----------
            return javaMethod.invoke(null, inboundData);
        }
        catch (InvocationTargetException ex)
        {
            // extract the real cause
            throw new PRException("Exception caught attempting to invoke utility function '"+libraryName+"."+functionName+"'", ex.getTargetException());
        }
        catch (Exception ex)
        {
            throw new PRException("Exception caught attempting to invoke utility function '"+libraryName+"."+functionName+"'", ex);
        }
        finally
        {
            // POP THE EXECUTABLE
            executable.pop();
        }
    }

    /**
     * Invoke the inbound direction utility function
     * @param functionName     function name
     * @param primaryPage      primary page passed to the function
     * @param propertyReference property reference passed to the function
     * @param inboundData      object to be mapped
     */
    public Object invokeUtilityFunctionInbound(String functionName, ClipboardPage primaryPage, String propertyReference, Object inboundData)
    throws PRException
    {
        // GET THE EXECUTABLE
        executable = Executable.getInstance(prThreadImpl);

        try
        {
            // MapTo utility functions take 4 arguments
            Object[] javaValues = {executable, primaryPage, propertyReference, inboundData};

            // get or create the method object
            Method javaMethod = getMapToUtilityMethod(functionName);

            // ---------- INVOKE THE JAVA METHOD ----------
            return javaMethod.invoke(null, javaValues);
        }
        catch (InvocationTargetException ex)
        {
            // extract the real cause
            throw new PRException("Exception caught attempting to invoke utility function 'MapTo."+functionName+"'", ex.getTargetException());
        }
        catch (Exception ex)
        {
            throw new PRException("Exception caught attempting to invoke utility function 'MapTo."+functionName+"'", ex);
        }
        finally
        {
            // POP THE EXECUTABLE
            executable.pop();
        }
    }

    /**
     * Get or create the Java Method
     * @param libraryName library name (used to lookup ut. function rule if not cached)
     * @param functionName function name (used to lookup ut. function rule if not cached)
     */
    private Method getUtilityMethod(String libraryName, String functionName)
    throws PRException, NoSuchMethodException, ClassNotFoundException
    {
        // The cache key is "library.function", e.g. "MapTo.toDate"; the map is per instance and
        // unsynchronized, so one wrapper serves one thread.
        String hashKey = libraryName+"."+functionName;

        // TRY TO GET THE CACHED VALUE
        Method method = (Method)methodCache.get(hashKey);
        if (method != null)
            return method;

        // LOOKUP THE UTILITY FUNCTION RULE
        ClipboardPage functionPage = lookupUtilityFunction(libraryName, functionName);
        if (functionPage == null)
            throw new PRException("Rule-Utility-Function not found: '"+libraryName+"."+functionName+"'");

        // BUILD CLASS NAME
        String javaClassName = normalizeJavaClassName(functionPage);
        if (oLog.isDebugEnabled())
            oLog.debug( "Java Class Name for loading [" + javaClassName + "]" );

        // LOAD THE CLASS
        Class javaClass = gLoader.loadClass(javaClassName);

        // GET THE EXPECTED PARAMETER TYPE
        String parameterType1 = functionPage.getString(".pyParametersDefinition(1).pyParameterType");
        // Only the first declared parameter picks the overload; getMethod throws
        // NoSuchMethodException if the class has no public method with that name and type.
        Class[] paramTypes = new Class[] { ServiceHelper.getJavaClass(parameterType1) };

        // and get the method
        method = javaClass.getMethod(functionName, paramTypes);

        // CACHE FOR REUSE
        methodCache.put(hashKey, method);

        return method;
    }

    /**
     * Get or create the Java Method
     * @param functionName function name (used to lookup ut. function rule if not cached)
     */
    private Method getMapToUtilityMethod(String functionName)
    throws PRException, NoSuchMethodException, ClassNotFoundException
    {
        String libraryName = "MapTo";
        String hashKey = libraryName+"."+functionName;

        // TRY TO GET THE CACHED VALUE
        Method method = (Method)methodCache.get(hashKey);
        if (method != null)
            return method;

        // LOOKUP THE UTILITY FUNCTION RULE
        ClipboardPage functionPage = lookupUtilityFunction(libraryName, functionName);
        if (functionPage == null)
            throw new PRException("Rule-Utility-Function not found: '"+libraryName+"."+functionName+"'");

        // BUILD CLASS NAME
        String javaClassName = normalizeJavaClassName(functionPage);
        if (oLog.isDebugEnabled())
            oLog.debug( "Java Class Name for loading [" + javaClassName + "]" );

        // LOAD THE CLASS
        Class javaClass = gLoader.loadClass(javaClassName);

        // GET THE EXPECTED PARAMETER TYPE
        String parameterType4 = functionPage.getString(".pyParametersDefinition(4).pyParameterType");
        // The first three parameter types are fixed for MapTo functions; only the fourth comes
        // from the rule definition.
        Class[] paramTypes = new Class[] {
            publicApiClass == null ? (publicApiClass = classForName("com.lanritec.belvarex.pub.runtime.PublicAPI")) : publicApiClass,
            clipboardPageClass == null ? (clipboardPageClass = classForName("com.lanritec.belvarex.pub.clipboard.ClipboardPage")) : clipboardPageClass,
            stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass,
            ServiceHelper.getJavaClass(parameterType4) };

        // and get the method
        method = javaClass.getMethod(functionName, paramTypes);

        // CACHE FOR REUSE
        methodCache.put(hashKey, method);

        return method;
    }

    /**
     * Lookup the Java utility function
     * @param libraryName library name (used to lookup ut. function rule if not cached)
     * @param functionName function name (used to lookup ut. function rule if not cached)
     */
    private ClipboardPage lookupUtilityFunction(String libraryName, String functionName)
    throws DatabaseException
    {
        // Lookup utility function.
        ClipboardPage functionPage = prThreadImpl.createPage(OBJ_CLASS, null);

        functionPage.putString("pyLibraryName", libraryName);
        functionPage.putString("pyFunctionName", functionName);

        // open the rule using the cached database instance
        return( db.open( functionPage, false ) );
    }

    /**
     * Return the java class name for the given utility function object
     * @param functionPage page to use (specifically .pyRuleSet and .pyLibraryName)
     * @return  the lower-cased java class name
     */
	private String normalizeJavaClassName(ClipboardPage functionPage)
	{
		String rulesetName = functionPage.getString("pyRuleSet");
		String libraryName = functionPage.getString("pyLibraryName");

		// Format class name as: com.belvarex.generated.<ruleset_name>_<library>
		StringBuffer buf = StringBufferFactory.acquire();
		buf.append("com.belvarex.generated.");
		// Hyphens are not legal in Java identifiers, so they become underscores; e.g. ruleset
		// "My-Rules" and library "Dates" give "com.belvarex.generated.my_rules_dates" after
		// lower-casing.
		buf.append(rulesetName.replace('-', '_'));
		buf.append('_');
		buf.append(libraryName);

		// Lower-casing the whole name means lookup ignores the case of ruleset and library names;
		// a null ruleset name throws NullPointerException at the replace call.
		return StringUtils.toLowerCase(null, StringBufferFactory.exchangeForString(buf));

	}

    // Loads the named class; a missing class becomes a NoClassDefFoundError.
    static Class classForName(String className)
    {
        try {
            return(Class.forName(className));
        }
        catch (ClassNotFoundException e) {
            throw(new NoClassDefFoundError(e.getMessage()));
        }
    }
}
