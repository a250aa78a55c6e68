package com.lanritec.belvarex.generation.internal.library;

import edu.emory.mathcs.backport.java.util.Arrays;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.util.PRClassLoader;
import com.lanritec.belvarex.exec.external.util.PRCryptoUtils;
import com.lanritec.belvarex.generation.external.library.LibraryUtility;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRFunctionNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRReferenceNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.TypeCodesJavaImpl;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.TypeCodesPegaImpl;
import com.lanritec.belvarex.internal.bootstrap.phase2.PRBaseLoader;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.IPRClassLoader;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibraryMetadata.FunctionImplementations;
import com.lanritec.belvarex.priv.generator.LibraryMetadata.FunctionMetadata;
import com.lanritec.belvarex.priv.generator.LibraryMetadata.TripletMetadata;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * LibraryMetadataCache - holds in memory metadata for library calls, and implements getFunctionInstance method used to
 * invoke functions in JavaPairs.
 * 
 */
public class LibraryMetadataCache
{
    private static final String COPYRIGHT = "Copyright (c) 2011  Example Software Inc.";

    @SuppressWarnings("unused")
    private static final String VERSION = ModuleVersion.register("$Id: LibraryMetadataCache.java 194792 2016-05-27 03:26:14Z jsmith $");

    protected static final LogHelper oLog = new LogHelper(LibraryMetadataCache.class);
    private static final Class[] gNoArgs = new Class[0];
    private static final Object[] gEmptyArgs = new Object[0];

    /**
     * Holds data about a class implementing a library function.
     * A single LibraryClassImplementation can be used by various TripletMetaData objects.
     */
    protected static class LibraryClassImplementation
    {
        private final Class mClass;
        private Function mInstance;
        private boolean mIsValid = true;

        protected LibraryClassImplementation(String aClassName, IPRClassLoader aLoader)
        {
            // A failed load or instantiation leaves the instance null. Only ClassNotFoundException
            // marks the implementation invalid, so a class that loads but cannot be instantiated
            // stays valid with a null instance.
            Function theInstance = null;
            Class aClass = null;
            try
            {
                aClass = aLoader.loadClass(aClassName);
            }
            catch (ClassNotFoundException ex)
            {
                mIsValid = false;
            }
            mClass = aClass;
            if (mClass != null)
            {
                try
                {
                    theInstance = (Function) mClass.newInstance();
                    aLoader.doTouch(mClass.getName());
                }
                catch (InstantiationException e)
                {
                    LibraryMetadataCache.oLog.error("LibraryClassImplementation.newInstance\t" + aClassName, e);
                }
                catch (IllegalAccessException e)
                {
                    LibraryMetadataCache.oLog.error("LibraryClassImplementation.newInstance\t" + aClassName, e);
                }
            }

            mInstance = theInstance;
        }

        @SuppressWarnings("unused")
        private void setInstance(Function aInstance)
        {
            mInstance = aInstance;
        }

        public boolean isValid()
        {
            return mIsValid;
        }

        public Function getInstance()
        {
            return mInstance;
        }

    }

    /**
     * Holds an in memory form of all functions defined in a library for a given ruleset.
     */
    protected static class LibraryCacheLibrary
    {
        protected final LibraryMetadata mLibraryMetadata;
        IPRClassLoader mLoader;

        protected LibraryCacheLibrary(LibraryMetadata aMetadata, IPRClassLoader aLoader)
        {
            mLibraryMetadata = aMetadata;
            mLoader = aLoader;
        }

        protected FunctionMetadata getFunctionMetadata(String aDecoratedName)
        {
            return (FunctionMetadata) mLibraryMetadata.mFunctionMap.get(aDecoratedName);
        }

        /**
         * Work needs to be done to clear out the list of implementations for the function metadata and/or to clear out
         * the metadata for class implementations.
         * 
         * @param aFunctionName
         *            the decoratedName of the function
         * @param aTriplet
         *            the triplet metadata for the new implementation
         * @param aIsDelete
         *            true if the implementation is being deleted
         */
        protected void noteFunctionImplementationChange(String aFunctionName, LibraryMetadata.TripletMetadata aTriplet,
            boolean aIsDelete)
        {
            // A null function name means the whole library is invalidated. In that case aTriplet
            // and aIsDelete are ignored.
            if (aFunctionName == null)
            {
                // invalidate the loaded implementation classes of the entire library
                FunctionMetadata[] functions = mLibraryMetadata.getFunctions();
                if (functions != null)
                {
                    for (FunctionMetadata func : functions)
                    {
                        TripletMetadata[] triples = func.getTriplets();
                        if (triples != null)
                        {
                            for (TripletMetadata triplet : triples)
                            {
                                // Only triplets that have an implementation attached are
                                // invalidated in the loader.
                                if (triplet.getImpl() != null)
                                {
                                    mLoader.invalidate(triplet.getClassName());
                                }
                            }
                        }
                    }
                }
            }
            else if (aTriplet != null)
            {
                // notify of work here
                FunctionMetadata func = getFunctionMetadata(aFunctionName);
                // An unknown function name is ignored on delete, but logged as an error on add.
                if (func == null)
                {
                    if (!aIsDelete)
                    {
                        // A new function (signature) is expected to be added by LibraryUtility.
                        oLog.error("Adding a new function (signature) should be handled in LibraryUtility: "
                            + aFunctionName);
                    }
                }
                else
                {
                    if (aIsDelete)
                    {
                        if (LibraryMetadataCache.oLog.isDebugEnabled())
                        {
                            LibraryMetadataCache.oLog.debug("remove class " + aTriplet.getClassName());
                        }
                        func.removeClass(aTriplet.getClassName(), mLoader);
                    }
                    else
                    {
                        if (LibraryMetadataCache.oLog.isDebugEnabled())
                        {
                            LibraryMetadataCache.oLog.debug("update class " + aTriplet);
                        }
                        func.updateClass(aTriplet, mLoader);
                    }
                }
            }
        }
    }

    /**
     * Construct a LibraryMetadataCache with system default implementations of LibraryConfig and IPRClassLoader.
     */
    LibraryMetadataCache()
    {
        this(new DefaultLibraryConfigReader(), 
            (IPRClassLoader) ((IPRNode) PREngineProvider.getSession().getNodeContainer()).getClassLoader(), null);
    }
    
    /**
     * Construct a LibraryMetadataCache with the specified LibraryConfig implementation.
     * 
     * @param cr a LibraryConfig implementation used to configure the LibraryMetadataCache.
     * @param cl a class loader used to load library classes.
     */
    LibraryMetadataCache(LibraryConfig cr, IPRClassLoader cl, LibraryMetadataCacheDAO libraryMetadataCacheDAO)
    {
        mConfigReader = cr;
        mClassLoader = cl;
        mLibraryMetadataCacheDAO = libraryMetadataCacheDAO;
        // This sets a static flag on PRBaseLoader from the configuration, so every construction
        // overwrites it for the whole process.
        PRBaseLoader.POPULATE_LIBRARY_IN_DB = cr.isPopulateLibraryInDBEnabled();
        oLog.infoForced("LibraryMetadataCache: PRBaseLoader.POPULATE_LIBRARY_IN_DB "
            + PRBaseLoader.POPULATE_LIBRARY_IN_DB);
    }

    /**
     * Lazily creates the single LibraryMetadataCache instance.
     * 
     */
    private static class SingletonHolder
    {
        /**
         * The holder idiom defers building the singleton until getInstance is first called. Class
         * initialization makes that creation thread-safe.
         */
        static final LibraryMetadataCache gLibraryMetadataCache = new LibraryMetadataCache();
    }

    /**
     * Get the unique instance of the LibraryCache.
     *
     * @return the LibraryMetadataCache instance managed for the library cache.
     */
    public static final LibraryMetadataCache getInstance()
    {
        return SingletonHolder.gLibraryMetadataCache;
    }

    /**
     * Load a class using the LibraryMetadataCache class loader.
     * 
     * @param aClassName the name of the class to load.
     * @return A class instance associated with the class name.
     * @throws ClassNotFoundException
     */
    public Class getLibraryClass(String aClassName) throws ClassNotFoundException
    {
        return mClassLoader.loadClass(aClassName);
    }

    /**
     * Get the LibraryCacheLibrary for a given library name.
     * 
     * @param aLibraryName not including package name.
     * @return the LibraryCacheLibrary
     */
    protected LibraryCacheLibrary getLibraryCache(String aLibraryName)
    {
        // check to see if it's registered
        LibraryCacheLibrary libDef = gAllLibraryCaches.get(aLibraryName);

        // The lazy load from the library class is attempted only when eager population is off.
        // With eager population on, a missing entry stays missing.
        if (libDef == null && isEagerPopulationEnabled() == false)
        {
            // May not be an attempt to use DynamicClassLoading....
            // This will convert it to being work based on the engine directly.
            String fullLibraryClass = LibraryFunctionCommons.sPackageName + '.' + aLibraryName;
            try
            {
                Class theLibrary = mClassLoader.loadClass(fullLibraryClass);

                @SuppressWarnings("unchecked")
                Method metaMethod = theLibrary.getMethod("pzGetLibraryMetaData", gNoArgs);

                // Invoking the static metadata method is expected to register the library as a
                // side effect, which is why the map is read again afterwards rather than using
                // returnValue.
                LibraryMetadata returnValue = (LibraryMetadata) metaMethod.invoke(null, gEmptyArgs);
                libDef = gAllLibraryCaches.get(aLibraryName);

                // The metadata came back but nothing was registered under this name, so the
                // returned copy is only logged and never used.
                if (returnValue != null && libDef == null && oLog.isDebugEnabled())
                {
                    oLog.debug("Got stale copy of library " + fullLibraryClass);
                }
            }
            catch (Exception e)
            { // unable to construct the expected class

                // This path is hit whenever no RUF is in use, so the exception is only logged at debug level.
                if (oLog.isDebugEnabled())
                {
                    oLog.debug(e);
                }
            }
        }
        if (oLog.isTraceEnabled())
        {
            if (libDef == null)
            {
                oLog.trace("no LibraryCacheLibrary found for " + aLibraryName);
            }
            else
            {
                oLog.trace(aLibraryName + "no LibraryCacheLibrary found for " + libDef.mLibraryMetadata);
            }
        }
        return libDef;
    }

    /**
     * This method is called after a library class is loaded.
     * 
     * @param aLibrary the meta data for the library.
     */
    protected void registerLibrary(LibraryMetadata aLibrary)
    {
        if (LibraryMetadataCache.oLog.isDebugEnabled())
        {
            LibraryMetadataCache.oLog.debug("<### RegisterLibrary> %s, mFunctions size = %d",
                aLibrary.mLibraryClassName, aLibrary.getFunctions().length);
        }

        // Merge support - to indicate when a library was changed/loaded
        aLibrary.setRegistrationTime(System.currentTimeMillis());

        if (oLog.isWarnEnabled())
        {
            if (aLibrary.getFunctions().length == 0)
            {
                oLog.warn("RegisterLibrary with 0 functions. Library class = %s", aLibrary.mLibraryClassName);
            }
        }
        LibraryCacheLibrary libDef = new LibraryCacheLibrary(aLibrary, mClassLoader);
        // put replaces any earlier registration atomically. Readers see either the old or the new
        // library, never neither.
        LibraryCacheLibrary oldDef = gAllLibraryCaches.put(aLibrary.mLibraryClassName, libDef);

        // Clearing the list here forces getExistingLibraries to rebuild it on its next call.
        mListLibs = null; // reset the cache of available libraries

        LibraryMetadata oldMetadata = null;

        if (oldDef != null)
        {
            oldMetadata = oldDef.mLibraryMetadata;

            if (oLog.isWarnEnabled())
            {
                if (aLibrary.getFunctions().length < oldMetadata.getFunctions().length)
                {
                    oLog.warn(
                        "RegisterLibrary with a reduction in # of  functions. Library class = %s. "
                            + "New function count = %d, Prior function count = %d " ,
                        aLibrary.mLibraryClassName, aLibrary.getFunctions().length, oldMetadata.getFunctions().length);
                }
            }

            // Passing a null function name makes the old library invalidate the implementation
            // classes of all its functions. The library class itself is then invalidated in the
            // class loader.
            oldDef.noteFunctionImplementationChange(null, null, false);
            mClassLoader.invalidate(LibraryFunctionCommons.sPackageName + "." + oldMetadata.mLibraryClassName);
        }
    }

    /**
     * Handle removal of a library. Note that the library is currently only removed by name. In addition, the package
     * for this name is assumed to be the package of the evaluating class, though they may not be a 100% match.
     * 
     * @param aLibraryName
     *            The name of the library to remove.
     * @return the metadata of the removed library, or null if it was not registered
     */
    protected LibraryMetadata deregisterLibrary(String aLibraryName)
    {
        // Only the library name is used to remove the library from gAllLibraryCaches.

        if ( oLog.isDebugEnabled() ) {
            oLog.debug("<### DeRegisterLibrary> " + aLibraryName);
        }
        LibraryMetadata oldMetadata = null;
        // After the map entry is removed, the class loader is invalidated whether or not an entry
        // existed. When none existed, the given name is used to build the class name.
        LibraryCacheLibrary oldDef = gAllLibraryCaches.remove(aLibraryName);

        mListLibs = null; // reset the cache of available libraries

        if (oldDef != null)
        {
            oldMetadata = oldDef.mLibraryMetadata;
            
            oldDef.noteFunctionImplementationChange(null, null, false);
            mClassLoader.invalidate(LibraryFunctionCommons.sPackageName + "." + oldMetadata.mLibraryClassName);
        }
        else
        {
            mClassLoader.invalidate(LibraryFunctionCommons.sPackageName + "." + aLibraryName);
        }

        return oldMetadata;
    }

    /**
     * Get the triplet metadata array for a given library and function name.
     * 
     * @param aLibraryClassName the full class name of the library 
     * @param aDecoratedFuncName the name of the function in the library
     * @return an array of TripletMetadata associated with the library name and function name passed in
     */
    public LibraryMetadata.TripletMetadata[] getTripletMetadata(String aLibraryClassName, String aDecoratedFuncName)
    {
        // No null checks are made here, so an unknown library or function name causes a
        // NullPointerException.
        return getLibraryCache(aLibraryClassName).getFunctionMetadata(aDecoratedFuncName).getTriplets();
    }

    /**
     * Notify the cache that function metadata has changed and may affect implementation cache.
     * 
     * @param aLibraryName the name of the library that owns the function
     * @param aFunctionName the name of the function for which metadata has changed
     * @param aTriplet the triplet metadata of the changed implementation
     * @param aIsDelete true if the implementation is being deleted
     */
    public void noteFunctionImplementationChange(String aLibraryName, String aFunctionName,
        LibraryMetadata.TripletMetadata aTriplet, boolean aIsDelete)
    {
        LibraryCacheLibrary libDef = getLibraryCache(aLibraryName);
        if (libDef != null)
        {
            libDef.noteFunctionImplementationChange(aFunctionName, aTriplet, aIsDelete);
        }
    }

    /**
     * Check if a function exists in the cache and can be seen from the current rule context.
     * 
     * @param aMethodName the name of the method
     * @param aRulesetName the name of the ruleset owning an instance of the library
     * @param aLibraryName the name (unqualified) of the library
     * @param aListOfRulesets the form of the ruleset/version list used by RuleContext
     * @return true if a function with the specified name exists in one or more versions of the library from one or more rulesets
     */
    public boolean isFunctionRulesetExistsInEditContext(String aMethodName, String aRulesetName, String aLibraryName, RulesetList aListOfRulesets)
    {
        boolean functionRulesetExistsInEditContext = false;
        String libraryName = LibraryFunctionCommons.getLibraryClassName(aRulesetName, aLibraryName, true);
        if ( oLog.isTraceEnabled() ) {
            oLog.trace("get library class name for aRulesetName = " + aRulesetName + ", aLibraryName = " + aLibraryName);
        }

        LibraryCacheLibrary libDef = getLibraryCache(libraryName);
        IExecutable tools = (IExecutable)ThreadContainer.get().getPublicAPI();

        if (libDef != null) {
            FunctionMetadata funcDef = libDef.getFunctionMetadata(aMethodName);
            if (funcDef != null) {
                TripletMetadata[] triples = funcDef.getTriplets();
                int pzVerIndex = tools.getClosestRulesetVersion(aListOfRulesets, triples);
                // a negative pzVerIndex means no matching ruleset version was found
                if (pzVerIndex >= 0) {
                    // found a RULESET match for the function used
                    functionRulesetExistsInEditContext = true;
                }
           }
        }

        return functionRulesetExistsInEditContext;
    }
    
    /**
     * Verify whether the cache contains a library with a given name.
     * 
     * @param aLibraryName the name of the library to check
     * @return true if this has a LibraryCacheLibrary stored in the map for this name
     */
    public boolean isRuleUtilityLibrary(String aLibraryName)
    {
        // A library counts as present when a lookup, which may trigger lazy loading, finds it.
        return getLibraryCache(aLibraryName) != null && true;
    }
    
    /**
     * Validation - get validation information for the specified library.
     * 
     * @param aLibraryName unqualified name of library
     * @return LibraryCacheLibrary for the specified library
     */
    public LibraryCacheLibrary getRuleUtilityLibrary(String aLibraryName)
    {
        return getLibraryCache(aLibraryName);
    }
    
    /**
     * Get the metadata for a specified library.
     * 
     * @param  aLibraryName the unqualified name of the library
     * @param  aRulesetName The ruleset name of the library
     * @return the library
     */
    public LibraryMetadata getLibraryMetadata(String aLibraryName, String aRulesetName)
    {
        // A library registered under another ruleset gives null. The ruleset comparison ignores
        // case.
        if ( gAllLibraryCaches.get(aLibraryName) == null) {
            return null;
        } else {
            LibraryMetadata meta = getLibraryCache(aLibraryName).mLibraryMetadata;
            if (meta != null) {
                // aRulesetName must not be null once the library is found.
                return aRulesetName.equalsIgnoreCase(meta.mRuleSetName) ? meta : null ;
            } else
                return null;
        }
    }

    /**
     * Get the metadata for a specified library.
     * 
     * @param aLibraryClassName the name of the library
     * @return the library
     */
    public LibraryMetadata getLibraryMetadata(String aLibraryClassName)
    {
        if ( gAllLibraryCaches.get(aLibraryClassName) == null) {
            return null;
        } else {
            return getLibraryCache(aLibraryClassName).mLibraryMetadata;
        }
    }
    
    /**
     * Get the decorated function name.
     * 
     * @param aLibraryClassName the name of the library that owns the calling function
     * @param aFunctionName  the name of the function for which to get the decorated name
     * @param aActualArguments the argument types used to determine the correct overloaded function
     * @return the decorated function name
     */
    public String getDecoratedFunctionName(String aLibraryClassName, String aFunctionName, String[] aActualArguments)
    {
        if (aLibraryClassName == null || aFunctionName == null || aActualArguments == null)
        {
            oLog.error("Not a valid request for " + aFunctionName + " with Actual arguments " + aActualArguments + " of LibraryClassName " + aLibraryClassName);
            return null;
        }

        LibraryMetadata libMeta = getLibraryMetadata(aLibraryClassName);
        if (libMeta == null)
        {
            oLog.error(aLibraryClassName + "is not a valid library class name");
            return null;
        }
        for (FunctionMetadata funcMeta : libMeta.getFunctions())
        {
            if (funcMeta.getUndecoratedName().equalsIgnoreCase(aFunctionName))
            {
                String[] paramTypesAsString = funcMeta.getParameterTypesAsString();
                // The actual argument array carries one more entry than the declared parameter
                // list, so a function with 2 parameters matches only a 3-element aActualArguments.
                // The final entry is never compared.
                if ( (aActualArguments.length - 1) == paramTypesAsString.length)
                {
                    boolean match = true;
                    for (int i = 0; i < paramTypesAsString.length; i++)
                    {
                        String type = paramTypesAsString[i];
                        // An unqualified declared type has no dot, so it is qualified through the
                        // library metadata before it is compared with the argument type.
                        if (type.indexOf('.') == -1)
                        {
                            type = libMeta.getQualifiedName(type);
                        }
                        String argumentType = LibFunctionDef.mapOldAPITypesToNew(aActualArguments[i]); 
                        // mapOldAPITypesToNew returns its input unchanged when no mapping applies.
                        // Only a mapped (changed) type is qualified through the library before the
                        // comparison.
                        if ( ! argumentType.equals(aActualArguments[i]) )
                        {
                            argumentType = libMeta.getQualifiedName(argumentType);
                        }
                        if ( !argumentType.equals(type))
                        {
                            match = false;
                            break;
                        }
                    }
                    if (match)
                    {
                        return funcMeta.getDecoratedName();
                    }
                }
            }
        }
        oLog.warn("failed to find the matching function for aLibraryClassName=%1$s, aFunctionName=%2$s, aActualArguments=%3$s", aLibraryClassName, aFunctionName, Arrays.toString(aActualArguments));
        return null;
    }
    
    /**
     * Create a function instance - according to the current edit context - in which to invoke a library function.
     * The CacheLib will clear its implementations when noteFunctionImplementationChange() reports work
     * done in a library.
     *
     * @param aLibraryName
     *            the name of the library
     * @param aMethodName
     *            the name of the decorated method
     * @return A Function instance. Note that this may be null if the Function implementation is not found.
     * @throws LibraryFunctionNotFoundException
     *            if the Function implementation cannot be properly defined.
     */
    public Function getFunctionInstance(String aLibraryName, String aMethodName)
    {
        Function result = null;

        Throwable problem = null;

        try
        {
            LibraryMetadataCache.LibraryCacheLibrary libDef = getLibraryCache(aLibraryName);

            if (libDef != null)
            {
                FunctionMetadata funcDef = libDef.getFunctionMetadata(aMethodName);

                if (funcDef != null)
                {
                    TripletMetadata triple = findTripletForCurrentRulesetList(funcDef);

                    // Look for an existing class
                    if (triple != null)
                    {
                        // The implementation is cached on the triplet, so the class is loaded and
                        // instantiated only on the first call. Later calls reuse the same Function
                        // instance.
                        LibraryClassImplementation classImpl = (LibraryClassImplementation) triple.getImpl();
                        if (classImpl == null)
                        {
                            String className = triple.getClassName();
                            classImpl = new LibraryClassImplementation(className, mClassLoader);
                        }

                        // An implementation whose class could not be found is never stored on the
                        // triplet, so the load is retried on the next call. The result then stays
                        // null.
                        if (classImpl.isValid())
                        {
                            triple.setImpl(classImpl);
                            // The instance can still be null when the class loaded but
                            // instantiation failed. That case is logged in the constructor and
                            // null is returned.
                            result = classImpl.getInstance();
                            mClassLoader.doTouch(classImpl.mClass.getName());
                        }
                    }
                }
                else
                {
                    if (oLog.isDebugEnabled())
                    {
                        oLog.debug("no FunctionMetadata found for " + aMethodName
                            + " in LibraryCacheLibrary " + libDef.mLibraryMetadata);
                    }
                }
            }
        }
        catch (SecurityException e)
        {
            problem = e;
        }
        catch (IllegalArgumentException e)
        {
            problem = e;
        }
        finally
        {
            // Only SecurityException and IllegalArgumentException are turned into
            // LibraryFunctionNotFoundException. A missing library, function or triplet simply
            // yields null.
            if (problem != null)
            {
                String message = "Problem invoking function: " + aLibraryName + "." + aMethodName;
                oLog.error(message, problem);
                throw new LibraryFunctionNotFoundException(message + ", " + problem.getLocalizedMessage());
            }
        }

        return result;
    }

    private TripletMetadata findTripletForCurrentRulesetList(FunctionMetadata aFuncDef)
    {
        FunctionImplementations implementations = aFuncDef.getImplementations();
        TripletMetadata[] triples = implementations.getTriplets();
        ConcurrentHashMap<String, Integer> mappings = implementations.getRulesetMapping();

        // With no thread context the ruleset list cannot be resolved, so no triplet is chosen.
        if (ThreadContainer.get() == null) {
            oLog.error("Attempting to run RUF %s when ThreadContainer not initialized.",aFuncDef.getDecoratedName());
            return null;
        }
        
        PegaAPI api = (PegaAPI) ThreadContainer.get().getPublicAPI();
        if (api == null) {
            oLog.error("Attempting to run RUF %s when PRThread not initialized. getPublicAPI() is null",
                aFuncDef.getDecoratedName());
            return null;
        }

        IAuthorization authorization = (IAuthorization)api.getAuthorizationHandle();

        String rulesetHash = authorization.getEncodedRuleSetList(true);
        int pzVerIndex = Integer.MIN_VALUE;
        TripletMetadata theTriplet = null;

        if (mappings != null && rulesetHash != null && 
            mappings.get(rulesetHash) != null) {
            pzVerIndex = mappings.get(rulesetHash);
        }

        // Integer.MIN_VALUE marks "not yet computed for this ruleset list". A stored negative
        // index means no match was found, and it is cached like any other result, so it is not
        // recomputed on later calls.
        if (pzVerIndex == Integer.MIN_VALUE ) {
            // recompute closest ruleset
            pzVerIndex = api.getClosestRulesetVersion(triples);
            if (mappings == null) {
                mappings = new ConcurrentHashMap<String,Integer>();
            }
            // The result is cached under the encoded ruleset list, so callers with the same list
            // reuse the index instead of calling getClosestRulesetVersion again. If rulesetHash is
            // null, ConcurrentHashMap.put throws a NullPointerException.
            mappings.put(rulesetHash, pzVerIndex);
            // The mapping is stored back because a map created just above would otherwise be lost.
            implementations.setRulesetMapping(mappings);
        }

        // a negative pzVerIndex means no matching ruleset version was found
        if (pzVerIndex >= 0)
        {
            // found a RULESET match for the function used in the Java code
            theTriplet = triples[pzVerIndex];
        }

        if (theTriplet == null && oLog.isDebugEnabled())
        {
            oLog.debug("found no TripletMetadata for FunctionMetadata " + aFuncDef);
        }
        return theTriplet;
    }

    /**
     * Check if a specified library has a function with the given decorated name.
     * 
     * @param aLibraryClassName  the name of the library
     * @param aDecoratedName the name of the decorated function to test for
     * @return true if the specified library in the cache contains a function with the given decorated name.
     */
    protected Boolean libraryContainsSignature(String aLibraryClassName, String aDecoratedName)
    {
        LibraryCacheLibrary libDef = getLibraryCache(aLibraryClassName);
        if (libDef != null)
        {
            FunctionMetadata funcDef = libDef.getFunctionMetadata(aDecoratedName);
            return (funcDef != null) ? true : false;
        }
        return false;
    }

    /**
     * Get a list of imports for a specific library class.
     * 
     * @param aLibraryClassName full class name of the library 
     * @param aFromLibrary if true return the library imports, else return the function imports
     * 
     * @return String array containing all the imported classnames.
     */
    protected String[] getLibraryImports(String aLibraryClassName, boolean aFromLibrary)
    {
        String[] result = null;

        LibraryCacheLibrary libDef = getLibraryCache(aLibraryClassName);

        if (libDef != null)
        {
            if (aFromLibrary)
            {
                result = libDef.mLibraryMetadata.mLibraryImports;
            }
            else
            {
                result = libDef.mLibraryMetadata.mFunctionImports;
            }
        }

        return result;
    }

    /**
     * @param aLibraryClassName full class name of the library 
     * @return true in case of changed a existing rule as withdrawn its status from available to withdrawn
     */
    protected boolean isFunctionChangedToWithdrawn(String aLibraryClassName, LibFunctionDef aSubstituteDef)
    {
        LibraryCacheLibrary libDef = getLibraryCache(aLibraryClassName);

        if (libDef != null)
        {
            FunctionMetadata funcDef = libDef.getFunctionMetadata(aSubstituteDef.pyFunctionName);

            // The function is assumed to exist in the library; if it does not, funcDef is null and
            // this throws.
            for (LibraryMetadata.TripletMetadata triple : funcDef.getTriplets())
            {
                // Triplet versions use underscores, so the hyphens in the ruleset version are
                // replaced before comparing.
                if (triple.getVersion().equals(aSubstituteDef.mUseRuleSetVersion.replace("-", "_")))
                { // matching ruleset
                    if (!triple.getAvailability().equalsIgnoreCase(aSubstituteDef.pyRuleAvailable))
                    { // has changed
                        // A change counts only when the availability differs and one of the two
                        // sides is Withdrawn.
                        if ((aSubstituteDef.pyRuleAvailable.equalsIgnoreCase("Withdrawn"))
                            || (triple.getAvailability().equalsIgnoreCase("Withdrawn")))
                        { // one of them must be Withdrawn
                            return (true);
                        }
                    }
                }
            }
        }

        return (false);
    }

    /**
     * Method to indicate if the cache only expects to have been populated
     * with a current set of resources.
     * @return true if the cache is configured to assume entries should be either complete or missing.
     */
    public boolean isEagerPopulationEnabled() {
        return mConfigReader.isEagerPopulationEnabled();
    }
    
    /**
     * Method to port the Library UI Metadata in the DB to this LibraryMetaDataCache container.
     * @param aThread the PRThread is used for the DB related call.
     * 
     * @return true if the population is finished without any error.
     */
    public boolean populateFromDb(IPRThread aThread) {
        return populateFromDb(aThread, PREngineProvider.getExec().getPRCryptoUtils());
    }
    
    /**
     * This version of populateFromDb takes the PRCryptoUtils to use as a parameter.
     * @param aThread the PRThread is used for the DB related call.
     * @param prCryptoUtils the crypto utilities passed to the DAO
     * @return true if the population is finished without a database error.
     */
    public boolean populateFromDb(IPRThread aThread, PRCryptoUtils prCryptoUtils) {
        oLog.infoForced("Starting population of LibraryMetadataCache from DB");
        
        long startTime = System.currentTimeMillis();

        try {
            // The DAO is created on first use when none was supplied to the constructor.
            if ( mLibraryMetadataCacheDAO == null ) {
                mLibraryMetadataCacheDAO = new LibraryMetadataCacheDAO(mConfigReader);
            }
            List<LibraryMetadata> libraryMetadatas = mLibraryMetadataCacheDAO.createLibraryMetadataFromDB(aThread, prCryptoUtils);
            if ( oLog.isDebugEnabled() ) oLog.debug("LibraryMetadataCache.populateFromDb, return LibraryMetadata list size="+libraryMetadatas.size());
            for(LibraryMetadata libraryMetadata:libraryMetadatas) {
                if ( oLog.isDebugEnabled() ) oLog.debug("LibraryMetadataCache.populateFromDb, registering RS="+libraryMetadata.mRuleSetName+" Lib="+libraryMetadata.mLibraryName);
                registerLibrary(libraryMetadata);
            }
        } catch (DatabaseException dbException) {
            oLog.error("LibraryMetadataCache, error in populateFromDb", dbException);
            return false;
        } finally {
            long stopTime = System.currentTimeMillis();
            long millis = stopTime - startTime;
            
            // The elapsed time is shown as HH:MM:SS.mmm; for example, 3723004 ms is shown as
            // 01:02:03.004.
            oLog.infoForced("Finished populating LibraryMetadataCache from DB: " + 
            	    String.format("%02d:%02d:%02d.%03d", 
            	    	TimeUnit.MILLISECONDS.toHours(millis),
            	    	TimeUnit.MILLISECONDS.toMinutes(millis) - 
            	    	TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
            	    	TimeUnit.MILLISECONDS.toSeconds(millis) - 
            	    	TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)),
            	    	TimeUnit.MILLISECONDS.toMillis(millis) - 
            	    	TimeUnit.SECONDS.toMillis(TimeUnit.MILLISECONDS.toSeconds(millis))
            	    	)
            	    );
        }
        
        return true;
    }
    
    /**
     * This method is used to Populate a single Library that is INSERT/UPDATEed in 
     * DB to minimize time taken to fully reload the cache - 
     * @param libDef the library definition to register
     * @return true once the library has been registered
     */
    public boolean populateSingleLibrary(LibLibraryDef libDef) {
        if ( oLog.isWarnEnabled() ) {
        	oLog.warn("=====================> Starting populating Single Library to LibraryMetadataCache");
        }
        
        long startTime = System.currentTimeMillis();
        try {
            if ( mLibraryMetadataCacheDAO == null ) {
                mLibraryMetadataCacheDAO = new LibraryMetadataCacheDAO(mConfigReader);
            }
            
            LibraryMetadata libraryMetadata = mLibraryMetadataCacheDAO.createSingleLibraryMetadata(libDef);
            if ( oLog.isDebugEnabled() ) oLog.debug("LibraryMetadataCache.populateFromDb, registering RS="+libraryMetadata.mRuleSetName+" Lib="+libraryMetadata.mLibraryName);
            registerLibrary(libraryMetadata);
        } finally {
        	if(oLog.isWarnEnabled()){
        		long stopTime = System.currentTimeMillis();
                long millis = stopTime - startTime;
                
                oLog.warn("=====================> Finished populating Single Library to LibraryMetadataCache" + 
            	    String.format("%02d:%02d:%02d.%03d", 
            	    	TimeUnit.MILLISECONDS.toHours(millis),
            	    	TimeUnit.MILLISECONDS.toMinutes(millis) - 
            	    	TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
            	    	TimeUnit.MILLISECONDS.toSeconds(millis) - 
            	    	TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)),
            	    	TimeUnit.MILLISECONDS.toMillis(millis) - 
            	    	TimeUnit.SECONDS.toMillis(TimeUnit.MILLISECONDS.toSeconds(millis))
            	    	)
            	    );
        	}
        }
        
        return true;
    }
    
    /**
     * Return the cache's configuration for mainly the cache DAO to use
     */
    public LibraryConfig getLibraryConfig() {
        return mConfigReader;
    }
    
    /**
     * Get the set of functions defined within a particular ruleset context.
     * 
     * @param aRulesetContext
     *            the rule set context for which this function is being requested
     * @param aFunctionName
     *            the full name of the function being given in Name(p1,p2...) format
     * @param aParameterCount
     *            the number of parameters being used
     * @return a list of PRFunctionNodeInfo objects with legal return types defined for this variable under
     *         this ruleset context.
     */
    public List<PRFunctionNodeInfo> queryFunctionByNameAndParams(RulesetContext aRulesetContext, 
                                                                 String aFunctionName, 
                                                                 int aParameterCount)
    {
        
        List<PRFunctionNodeInfo> candidates = new ArrayList<PRFunctionNodeInfo>();
        
        // Iterating through all the libraries
        Collection<LibraryCacheLibrary> libCaches = gAllLibraryCaches.values();
        for(LibraryCacheLibrary libCache: libCaches)
        {
           
            FunctionMetadata[] functionsMeta = libCache.mLibraryMetadata.getFunctions();
            
            for(FunctionMetadata functionMeta:functionsMeta){
                
                // Name matching here is case-sensitive, unlike getDecoratedFunctionName, which
                // ignores case.
                if(functionMeta.getUndecoratedName().equals(aFunctionName) && functionMeta.getParameterSize() == aParameterCount)
                {
                	
                    // Objectify FunctionMetaData into PRFunctionNodeInfo
                    PRFunctionNodeInfo functionNodeInfo = objectifyFunctionMeta(functionMeta, libCache.mLibraryMetadata.mRuleSetName, 
                    		libCache.mLibraryMetadata.mLibraryName, aFunctionName);
                    candidates.add(functionNodeInfo);
                }
           }
        }
        
        // Null, not an empty list, is returned when no function matches by name and parameter
        // count.
        if (candidates.isEmpty() == true)
        {
            return null;
        }
        
        // Get ruleset list from context
        List<String> ruleSetList;

        if (aRulesetContext == null)
        {
            ruleSetList = getRuntimeRulesetList();
        }
        else
        {
            ruleSetList = aRulesetContext.getListOfRulesets();
        }
        
        // screen the candidates using the ruleset list
        if (oLog.isDebugEnabled())
        {
           oLog.debug("All libraries - \n" + gAllLibraryCaches.keySet());
           oLog.debug("RSL - \n" + ruleSetList);
           oLog.debug("Potential candidates found - \n" + candidates);
        }
        
        ArrayList<PRFunctionNodeInfo> applicable = new ArrayList<PRFunctionNodeInfo>();
        
        // The outer loop walks the caller's ruleset list in order. This makes the applicable list
        // ordered by ruleset precedence rather than by library map order.
        for (String strRuleset : ruleSetList) // strRuleset from users context
        {
            ListIterator<PRFunctionNodeInfo> iter = candidates.listIterator();
            while (iter.hasNext())
            {
                PRFunctionNodeInfo fInfo = iter.next();
                // Entries in the ruleset list carry a version suffix, so a prefix match against
                // the bare ruleset name is used. Any candidate whose ruleset name is a prefix of
                // the entry also matches.
                if (strRuleset.startsWith(fInfo.getRuleSet())) //ruleset from matches (with no version)
                {
                   applicable.add(fInfo);
                   // A matched candidate is removed so it is added only once, under the first
                   // ruleset that claims it.
                   iter.remove();
                }
            }
            // The loop stops early once every candidate has been placed.
            if (candidates.isEmpty())
                break;
        }
        if (oLog.isDebugEnabled())
            oLog.debug("Candidates within context found - \n" + applicable);
        if (applicable.isEmpty() == true)
        {
            return null;
        }
        else
            return applicable;
    }

    /** 
     * Retrieves the current ruleset list from the runtime context.  This method is designed
     * to work for generation and table resolution.
     * @return a list of ruleset names with versions in name-version format (Rules-ABC-01-02)
     */
    private List<String> getRuntimeRulesetList()
    {
        PRThread th = ThreadContainer.get();
        // No thread context gives null. Callers of queryFunctionByNameAndParams without a ruleset
        // context would then fail when looping over the list.
        if (th == null)
        {
            // probably an inspection class during engine initialization
            return null;
        }
        // otherwise normal path
        List<String> rslt = null;
        PegaAPI tools = (PegaAPI) th.getPublicAPI();
        // Before the public API exists, the ruleset list is taken from the authorization object
        // instead of the clipboard.
        if (tools == null)
        {
            // too early during initialization
            rslt = ((IAuthorization) th.getAuthorization()).getRuleSets().toListOfStrings();
        }
        else
        {
            // from clipboard 
            ClipboardProperty ruleSetListProp = tools.getProperty("pxThread.pxSecuritySnapshot.pxUserRuleSets");
            int size = ruleSetListProp.size();
            rslt = new ArrayList<String>(size);
            // The clipboard list property is 1-based, so the loop runs from 1 through size
            // inclusive; starting at 0 would miss the last entry.
            for (int i = 1; i <= size; i++)
            {
                rslt.add(ruleSetListProp.getStringValue(i));
            }
        }

        return rslt;
    }

    /**
     * Create a PRFunctionNodeInfo from FunctionMetaData and its parameter information.
     * 
     * @param functionMeta
     *            the FunctionMetaData of information for class
     * @param aRuleSet
     *            the name of the ruleset the function is in
     * @param aLibraryName
     *            the library name for the function
     * @param aFunctionName
     *            the name of the function for which the PRFunctionNodeInfo is being made
     * @return A PRFunctionNodeinfo object for specified function name.
     */
    private PRFunctionNodeInfo objectifyFunctionMeta(FunctionMetadata functionMeta, String aRuleSet, String aLibraryName,
        String aFunctionName)
    {
        PRFunctionNodeInfo func = PRFunctionNodeInfo.getInstance();
        func.setRuleSet(aRuleSet);
        func.setLibrary(aLibraryName);
        func.setFunctionName(aFunctionName);
        func.setDecoratedFunctionName(functionMeta.getDecoratedName());
        func.setPyFunctionName(functionMeta.getPyFunctionName());
        // Handle return type here
        PRReferenceNodeInfo returnNodeInfo = createNodeInfo(functionMeta.getReturnInfo());

        func.setReturnType(returnNodeInfo);

        ArrayList listOfParameters = new ArrayList();

        // Objectify all parameters
        String[][] paramInfos = functionMeta.getParamsInfo();
        for (String[] paramInfo : paramInfos) // array of FunctionParameter
        {
            PRReferenceNodeInfo paramNodeInfo = createNodeInfo(paramInfo);
            
            // A declared Pega type that the Java type cannot carry is logged and downgraded to
            // UNKNOWN, so building the node info carries on instead of failing.
            if ( paramNodeInfo.getPegaType() != TypeCodesPegaImpl.UNKNOWN){
            	
            	if ( paramNodeInfo.getJavaType().isValidPegaType(paramNodeInfo.getPegaType()) == false ){

            		oLog.error("Incompatible pega type -" + paramNodeInfo.getPegaType().getName() + " for java type - "+ paramNodeInfo.getJavaType() + ", in function definition-" + func.getFunctionName() );
            		paramNodeInfo.setPegaType(TypeCodesPegaImpl.UNKNOWN); //continue the schema building with a Unknown type.
            	}
            }

            listOfParameters.add(paramNodeInfo);
        }

        func.setFormalParameters(listOfParameters);

        // Adding the RuleRef metadata to function node info
        Map ruleRefDataMap = functionMeta.getRuleRefDataMap();
        if (ruleRefDataMap != null)
        {
            List refMetaDataList = (List)ruleRefDataMap.get("ruleRefMetaData");
            if (refMetaDataList != null)
            {
                func.setHasRuleRef(true);
                func.setRuleRefMetaData(refMetaDataList);
            }
        }
        return func;
    }

    private PRReferenceNodeInfo createNodeInfo(String[] nodeInfo)
    {
        // Each info array is read positionally as javaType, pegaType, pageClass, mode; arrays with
        // fewer than four entries throw.
        String javaType = nodeInfo[0];
        String pegaType = nodeInfo[1];
        String pageClass = nodeInfo[2];
        String paramMode = nodeInfo[3];

        PRReferenceNodeInfo node = PRReferenceNodeInfo.getInstance();
        TypeCodesPegaImpl tsPegaType = TypeCodesPegaImpl.getFromName(pegaType);
        // When no Pega type is declared, it is derived from the Java type. ClipboardProperty is
        // the exception and gets no derived Pega type.
        if (tsPegaType == TypeCodesPegaImpl.UNKNOWN)
        {
            if ("ClipboardProperty".equals(javaType))
            {
                node.setJavaType(TypeCodesJavaImpl.CLIPBOARD_PROPERTY);
            }
            else
            {
                TypeCodesJavaImpl tsJavaType = TypeCodesJavaImpl.getFromName(javaType);
                node.setJavaType(tsJavaType);
                node.setPegaType(tsJavaType.getPegaType());
            }
        }
        else
        {
            node.setJavaType(TypeCodesJavaImpl.getFromName(javaType));
            node.setPegaType(tsPegaType);
        }

        // Only the first character of the mode string is kept; an empty mode string throws.
        node.setMode(paramMode.charAt(0));
        node.setClassName(pageClass);
        return node;
    }
    
    



    
    /**
     * Get the list of existing libraries (fully qualified by ruleset)
     * 
     * @return a list of existing libraries in ruleset.library notation
     */
    public List<String> getExistingLibraries()
    {
        // The cached list is returned as is and is rebuilt only after a register or deregister
        // clears it.
        if (mListLibs != null)
        {
            return mListLibs;
        }

        List<String> listLibs = new ArrayList<String>();
        Collection<LibraryCacheLibrary> libCaches = gAllLibraryCaches.values();
        for(LibraryCacheLibrary libCache: libCaches)
        {       
            // Entries take the form ruleset.library.
            listLibs.add(libCache.mLibraryMetadata.mRuleSetName + "." + libCache.mLibraryMetadata.mLibraryName);
        }
        mListLibs = listLibs;
        return listLibs;

    }
    
    /**
     * Clear data for a specific library for incremental modify/delete.
     * @param aLibraryName fully qualified (including package name)
     *  the library that needs to be cleared.
     * 
     */
    void clearLibraryMetaCache(String aLibraryName)
    {
        LibraryCacheLibrary libDef = gAllLibraryCaches.get(aLibraryName);
        if (libDef != null)
        {
            FunctionMetadata[] funcMetas = libDef.mLibraryMetadata.getFunctions();
            for (FunctionMetadata funcMeta : funcMetas)
            {
                // Cached implementations are detached from every triplet, and the class-to-ruleset
                // indexes are cleared, before the library class is invalidated.
                for (TripletMetadata triplet : funcMeta.getTriplets())
                {
                    // invoke clearImpl to make sure the current LibraryClassImplementation object is not referenced
                    // anymore
                    triplet.clearImpl(mClassLoader);
                }
                // remove the class from any indexed ruleset maps as well
                funcMeta.clearClasses();
                
            }
            String fullLibraryClass = LibraryFunctionCommons.sPackageName + '.' + aLibraryName;
            mClassLoader.invalidate(fullLibraryClass);
        }
        
    }

    
    private final Map<String, LibraryCacheLibrary> gAllLibraryCaches = new ConcurrentHashMap<String, LibraryCacheLibrary>(128);

    private List<String> mListLibs;
    private LibraryConfig mConfigReader;
    private IPRClassLoader mClassLoader;
    private LibraryMetadataCacheDAO mLibraryMetadataCacheDAO;

    
    /**
     * @param useThread thread in which context to work
     * @param aLibClassName OK to be null, full class name, not qualified with ruleset.
     * @return true if the given class was extracted
     */
    public boolean extractLibraryIfNeeded(PRThread useThread, String aLibClassName)
    {
        LibraryMetadata md = needsExtraction(useThread, aLibClassName);
        if ( md == null ) {
            return false;
        }
        
        LibraryUtility libraryUtility = PREngineProvider.getGen().createLibraryUtility(useThread);
        return libraryUtility.extractOne(md.mRuleSetName, md.mLibraryName, true);
       
    }

    /**
     * By re-using an existing LibraryUtility, this method enables the caller to do
     * less work when extracting more than one library.
     * 
     * @param useThread - the thread in which the extraction will occur
     * @param useUtility - a useUtility for that thread.
     * @param aLibClassName the name without package, of the class containing the Library
     * @return true if it succeeds
     */
    public boolean extractLibraryIfNeeded(PRThread useThread, LibraryUtility useUtility, String aLibClassName)
    {

        LibraryMetadata md = needsExtraction(useThread, aLibClassName);
        if ( md == null ) {
            return false;
        }
        
        return useUtility.extractOne(md.mRuleSetName, md.mLibraryName, true);
       
    }

    /**
     * Method for encapsulating the details of what is required
     * to check for whether extraction is needed for a library being loaded externally
     * 
     * @param useThread thread in which to do work
     * @param aLibClassName unqualified name of the class containing the library (e.g. Library_SSMUDLibrary)
     * @return the LibraryMetadata if the library is missing as a class
     */
    @SuppressWarnings("unused")
	private LibraryMetadata needsExtraction(PRThread useThread, String aLibClassName)
    {
        
        // Extraction is considered only under eager population and for a non-null name.
        if ( aLibClassName == null || !isEagerPopulationEnabled() ) {
            return null;
        }
        
        try {
            // An already loadable class needs no extraction.
            if ( mClassLoader.loadClass(aLibClassName) != null ) {
                // then don't do work
                // because it already exists.
                return null;
            }
        } catch (ClassNotFoundException e) {
            // we want to do work to extract it.
        }
        
        String libClassName = aLibClassName;
        
        // A fully qualified generated class name is cut down to its simple name, because the cache
        // is keyed by the unqualified name.
        if ( aLibClassName.startsWith("com.belvarex.generated") ) {
            int lastDot = aLibClassName.lastIndexOf('.');
            libClassName = aLibClassName.substring(lastDot+1);
        }

        return getLibraryMetadata(libClassName);
    }
    
    /**
     * @param aLibraryName full class name of library
     * @return true if aLibraryName is a generated, and loaded class
     */
    public boolean isClassLoaded(String aLibraryName)
    {
        String fullLibraryClass = LibraryFunctionCommons.sPackageName + '.' + aLibraryName;
        final PRClassLoader oClassLoader = (PRClassLoader)((IPRNode)PREngineProvider.getSession().getNodeContainer()).getClassLoader();
        return oClassLoader.isLoaded(fullLibraryClass);
    }
}
