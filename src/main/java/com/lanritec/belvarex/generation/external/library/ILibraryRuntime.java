package com.lanritec.belvarex.generation.external.library;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;

import java.util.Set;

/**
 * Access internals of system that are hidden from the outside world.<br>
 */
public interface ILibraryRuntime {
	/**
	 * Registers this file's source control identifier with ModuleVersion at class load, as the
	 * other interfaces in this module do.
	 */
	String VERSION = ModuleVersion.register("$Id: ILibraryRuntime.java 190989 2016-05-04 19:02:25Z ToddEisemann $");

    /**
     * Utility method that simply calls static 'invokeLibraryRuntime' method of LibraryResolver.
     * This method provides a way for code outside of system internals to get access to the
     * LibraryResolver's 'invokeLibraryRuntime' method.
     *
     * @param    oLibraryClassName Java class name of library.
     * @param    oFunctionName     Name of function to call.
     * @param    oArgs             Arguments for calling the function.
     */
    Object invokeLibraryRuntime(
            Object oLibraryClassName,
            Object oFunctionName,
            Object oArgs);

    /**
     * Invokes a library-runtime method within the library-runtime context.
     * This method allows External code to invoke methods of the
     * library-runtime code and be in the runtime-library execution
     * context in the process.
     *
     * @param   iMethod The method to invoke
     * @param   oArgs   Arguments to the method.
     * @return Result of method invocation
     */
    Object invokeLibraryRuntimeMethod(
            LibrarySupport.LibraryRuntimeMethod iMethod,
            Object... oArgs);

    /**
     * Start the tracking for library function references for this assembly.<br>
     */
    void startTrackingFunctionCallsForThisAssembly();

    /**
     * Stop the tracking of library function references for this assembly.<br>
     * This will also reset the tracking flag for the current thread.<br>
     */
    void stopTrackingFunctionCallsForThisAssembly();


    /**
     * Start the tracking for library function references for this thread.<br>
     */
    void startTrackingFunctionCallsForThisThread();

    /**
     * Pause the tracking for library function references for this thread.<br>
     */
    void pauseTrackingFunctionCallsForThisThread();


    /**
     * Get the current set for all library function references for this assembly.<br>
     * Return a null set if not tracking.<br>
     * This is synchronized with the methods that add to the set<br>
     */
    Set getFunctionCallsForThisAssembly();

    /**
     * The query methods below let code outside the internals ask about library configuration and
     * functions without depending on the resolver classes themselves.
     */
    boolean isPopulateLibraryInDBEnabled();
    boolean isEagerPopulationEnabled();
    boolean isRuleUtilityLibrary(String libraryName);
    boolean isRuleUtilityFunction(String libraryName, String functionName);
    boolean isLibraryStaticField(String libraryName, String fieldName);
    /**
     * Combines the library, function and argument names into one decorated name; the args array
     * gives the parameter names or types used for overload resolution.
     */
    String getDecoratedFunctionName(String libraryName, String functionName, String args[]);
    LibraryMetadata getLibraryMetadata(String libraryName);
}
