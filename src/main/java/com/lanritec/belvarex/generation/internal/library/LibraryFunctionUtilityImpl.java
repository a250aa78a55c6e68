/*
 * Generates Java source for rule-defined function libraries, compiles it through a pooled
 * compiler, and keeps the class loader, a shared metadata cache, a generated locator class and a
 * function-resolution cache in step with library and function changes. A library build writes one
 * library class holding statics, metadata and reflective stubs, plus one class per function
 * version that extends it. generateAllFunctionsForLibrary must run before the library source is
 * assembled, because it fills the signature and metadata fields that source reads. Bulk builds
 * compile every library shell first and the function classes second, then rebuild the locator
 * once, while a single build updates the locator itself. Changes are posted to other nodes by
 * addToUpdatesCache as semicolon-separated parameter strings and applied there by
 * handleLibraryChanges, and resolveMethodCall picks a library class for a call from candidates
 * cached per decorated function name and filtered by the caller's ruleset list.
 */
package com.lanritec.belvarex.generation.internal.library;

import edu.emory.mathcs.backport.java.util.Collections;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.util.PRClassLoader;
import com.lanritec.belvarex.generation.external.assembly.PRCodeConstants;
import com.lanritec.belvarex.generation.external.assembly.PRCompiler;
import com.lanritec.belvarex.generation.internal.assembly.JavaGenerationUtilImpl;
import com.lanritec.belvarex.generation.internal.compiler.PRCompilerUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.collections.map.ConcurrentMostRecentlyUsedMap;
import com.lanritec.belvarex.priv.database.IDatabaseValidationUtils;
import com.lanritec.belvarex.priv.factory.SequencedEntry;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.UnresolvedRuntimeError;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/*
* Create a library module, compile it, and add it to classloader
*/

public class LibraryFunctionUtilityImpl extends LibraryUtilityBase
{
	private final static String COPYRIGHT = "Copyright (c) 2003  Example Software Inc.";
	private final static String VERSION = ModuleVersion.register("$Id: LibraryFunctionUtilityImpl.java 191442 2016-05-06 13:18:56Z builder $");

	private static final LogHelper oLog = new LogHelper(LibraryFunctionUtilityImpl.class);

    /**
     * Selects which stub generateStubFunction writes: oOld converts legacy parameter types and
     * then calls the new-API stub of the same name, while oNew dispatches straight through
     * reflection to the function class.
     */
    private enum APIType { oOld, oNew };
    /**
     * Controls how much of a library generateLibrary builds: oLibraryOnly compiles only the
     * library class with its stubs and metadata, oFunctionsOnly only the per-version function
     * classes against an already compiled library, and oLibraryAndFunctions both in one compile
     * with the library unit first.
     */
    private enum BuildType { oLibraryAndFunctions, oLibraryOnly, oFunctionsOnly };

	/**
	 * Class loader of the node, fetched once when this class is initialized; compileLocatorLibrary
	 * invalidates the locator class in it after each successful compile so the next lookup loads
	 * the new class.
	 */
	private static final PRClassLoader gLoader =
          (PRClassLoader) ((IPRNode)PREngineProvider.getSession().getNodeContainer()).getClassLoader();

	// Used in library compilation
	private Set<String>						mSignaturesInLibrary;
    /**
     * Maps each unique function name to the text of its FunctionMetadata constructor call.
     * generateAllFunctionsForLibrary replaces it on every call and generateLibrary reads it
     * afterwards, so it only ever reflects the most recent build by this instance; being a
     * TreeMap, the emitted metadata array comes out sorted by function name.
     */
    private SortedMap<String,String>        mFunctionMetadataInLibrary;

	// Used in function variations resolution
	private static Map<String,FunctionCandidatePlaceHolder> mFunctionResolutionMap = new ConcurrentMostRecentlyUsedMap<String,FunctionCandidatePlaceHolder>();

	/**
	 * Empty argument-type array used to look up the locator's no-argument static
	 * getExistingLibraries method by reflection.
	 */
	protected static final Class[] oGetExistingLibrariesMethodArgs = new Class[0];

	/**
	 * constructor that identifies the parent thread
	 */
    public LibraryFunctionUtilityImpl(PRThread aThread )
      {
        // The thread supplies the database, the authorization context and the node's compiler pool
        // used by every build run through this instance.
        mThread = (IPRThread) aThread;
      }

	/** {@inheritDoc} */
	public boolean areFunctionsInOwnClasses()
	  {
		 // Always true, because each function version is compiled to a class of its own that
		 // extends the library class, as generateOneFunctionForNewAPI writes it.
		 return true;
      }

    // set while all libraries are being built; optional JUnit collectors for pulse events
    private boolean mBuildingAllLibraries = false;
    /**
     * Static, so this JUnit collector is shared by every instance; when set, addToUpdatesCache
     * records each posted event here in the form "[insKey]parameters".
     */
    private static List	mJUnitPulseList = null;
	/**
	 * Also static; handleLibraryChanges appends each received event here in the same
	 * "[insKey]parameters" form, so a test can compare what was sent with what was applied.
	 */
	private static List	mJUnitPulseDoneList = null;

	/** {@inheritDoc} */
	public boolean extractAll (boolean aCompileOnly, boolean aPerformOnAllNodes)
	  {
		// With this false, the shell passes below always run and the function pass regenerates
		// source rather than recompiling stored source.
		boolean isCompileOnly = false;

		// query handle set to loop through creating all libraries
		ClipboardPage        ruleLib = mThread.createPage ("Code-Pega-List", "");
		// A maximum of 0 removes the row limit; the loop below still pages while the result page
		// reports more rows.
		ruleLib.putString   ("pyMaxRecords", "0");	// make sure ALL rows are returned
	    ruleLib.putString   ("pyObjClass", "Rule-Utility-Library");

		int resultCount = 0;
		// Each list call adds its row count to resultCount and the loop repeats while pxMore is
		// "true"; any database exception ends the whole extraction with false before a single
		// library is built.
		do {
          try
            {
		   	  resultCount += mThread.getDatabase().list(ruleLib,false);
            }
          catch (Exception e)
            {
              oLog.error("Error getting list of libraries", e);
          	  return false;
            }
	    } while ("true".equalsIgnoreCase(ruleLib.getString("pxMore")));
		// An empty list builds nothing, compiles no locator and returns false.
		if (resultCount <= 0)
		  {
            oLog.infoForced("No libraries found in database.");
            return (false);
          }
        if (oLog.isDebugEnabled())
          oLog.debug("Libraries found: " + resultCount);

		ClipboardProperty        libResults = ruleLib.getProperty("pxResults");
		ClipboardPage            libPage = null;
		Iterator                 libIter = null;
		// Pooled builder that generateLocator fills with the locator source after both passes; it
		// is released once the locator has been compiled.
		StringBuilder		     locatorFunc = StringBuilderFactory.acquire(30720);
		// Collects "<ruleset>.<libraryName>" keys of libraries whose shell compiled; only these
		// get function classes in the second pass and an entry in the locator.
		List<String> 		     libList = new ArrayList<String>();

        // while this flag is set, single library builds do not regenerate the locator;
        // the locator is rebuilt once after all libraries are done
        long startTime = System.currentTimeMillis();
        oLog.warn("=====================> Starting library compile");
        try
          {
            // While this is true, generateLibrary skips its per-library locator update; the
            // finally block clears it even when a build throws, so later single builds update the
            // locator again.
            mBuildingAllLibraries = true;
		    List<ClipboardPage> retryList = new ArrayList<ClipboardPage>();    // libs to build/compile

	        // first pass builds the shells for all the libraries, so that all signatures
	        // and metadata are ready for the second pass; the shells don't include the
	        // function classes, those are generated in the second pass
		    LibGenerationOptions opts = new LibGenerationOptions(true, false, aPerformOnAllNodes, false);
		    if (!isCompileOnly)
		    	{
		    		libIter = libResults.iterator();
				    while (libIter.hasNext())
				      {
				        libPage = ((ClipboardProperty)libIter.next()).getPageValue();
				        // A false result puts the page on retryList instead of failing the run,
				        // and a success records its key for the function pass and the locator.
				        if (this.generateLibrary (libPage, null, BuildType.oLibraryOnly, opts))
				        	{
				        		libList.add(libPage.getString("pyRuleSet") + "." + libPage.getString("pyLibraryName"));
				        	}
				        else
				        	{
				        		retryList.add (libPage);
				        	}
				      }
				    // errors are not logged in the first pass, since a library may depend on
				    // one that is not compiled yet; failures of the retry pass are logged
				    opts.setLogErrors(true);
				    // The retry is a single extra pass over the failures with errors logged; a
				    // library that still fails stays out of libList, so it gets no function
				    // classes and no locator entry.
				    for (ClipboardPage one : retryList)
				    	if (this.generateLibrary (one, null, BuildType.oLibraryOnly, opts))
				    		libList.add(one.getString("pyRuleSet") + "." + one.getString("pyLibraryName"));
		    	}

		    // second pass: generate the function classes
		    libIter = libResults.iterator();
		    opts.setCompileOnly(isCompileOnly);
		    while (libIter.hasNext())
		      {
		        libPage = ((ClipboardProperty)libIter.next()).getPageValue();
		        // Function classes extend their library class, so only libraries whose shell
		        // compiled in the first pass are built here; the return value is not checked, so a
		        // failed function pass leaves the library in the locator list.
		        if (libList.contains(libPage.getString("pyRuleSet") + "." + libPage.getString("pyLibraryName")))
		        	{
		        		this.generateLibrary (libPage, null, BuildType.oFunctionsOnly, opts);
		        	}
		      }

          }
        finally
          {
            mBuildingAllLibraries = false;
          }
        // after all new libraries are generated we need to also rebuild the locator
        this.generateLocator (locatorFunc, libList);
	    // libPage still holds the last page iterated in the function pass, so any compile messages
	    // about the locator are added to that page.
	    this.compileLocatorLibrary(libPage, null, locatorFunc.substring(0, locatorFunc.length()));

        StringBuilderFactory.release(locatorFunc);
        long stopTime = System.currentTimeMillis();
        long millis = (stopTime - startTime);

        // Elapsed time is split into hours, minutes, seconds and milliseconds by subtracting the
        // larger units, e.g. 3723456 ms gives 1 hour, 62-60=2 minutes, 3723-3720=3 seconds and 456
        // ms, printed as 01:02:03.456.
        oLog.infoForced("=====================> Finished library compile in: " + String.format("%02d:%02d:%02d.%03d",
            TimeUnit.MILLISECONDS.toHours(millis),
            TimeUnit.MILLISECONDS.toMinutes(millis) -
            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
            TimeUnit.MILLISECONDS.toSeconds(millis) -
            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)),
            TimeUnit.MILLISECONDS.toMillis(millis) -
            TimeUnit.SECONDS.toMillis(TimeUnit.MILLISECONDS.toSeconds(millis))));
	    this.wrapupLibraryExtraction();
		return (true);

	  }

	/** {@inheritDoc} */
	public boolean extractSome (List<ClipboardPage> aLibPages)
	  {
		// A null or empty list returns false without building anything.
		if (aLibPages == null || aLibPages.isEmpty()) 
		{
			oLog.info("No libraries to compile.");
			return false;
		}
		boolean bResult = true;
		if (oLog.isDebugEnabled())
		    oLog.debug("Number of libraries to compile: " + aLibPages.size());
		// liveCopy is set to true in the library generation options
		LibGenerationOptions opts = new LibGenerationOptions(true, false, true, true);
		// Every shell is compiled before any function class, since a function class extends its
		// library class and the functions-only pass compiles against the library compiled here.
		for (int i=0; i < aLibPages.size(); i++) {
			ClipboardPage cpEntry = aLibPages.get(i);
			// create the shell for the library. This will create the library java source
			// containing function signatures & metadata without the function implementation classes
			bResult &= this.generateLibrary(cpEntry, null, BuildType.oLibraryOnly, opts);
		}
		for (int i=0; i < aLibPages.size(); i++) {
			ClipboardPage cpEntry = aLibPages.get(i);
			// Now populate the built library with the Function source
			bResult &= this.generateLibrary(cpEntry, null, BuildType.oFunctionsOnly, opts);
		}
		return bResult;
	}

	/** {@inheritDoc} */
	public int extractStaleLibraries ()
	  {
		// Counts libraries whose re-extraction succeeded; the early exits on list errors return
		// the count as it stands, which is still 0 at that point.
		int numExtracted = 0;
		// First scan libraries, and calculate the oldest compile time
		// ignore libraries for which there was no compile time

        ClipboardPage libraryList = mThread.createPage("Code-Pega-List","");
        libraryList.putString   ("pyMaxRecords", "0");
        libraryList.putString   ("pyObjClass", "Rule-Utility-Library");
        // A list definition asking only for the ruleset, library name and instance key columns of
        // each library; it is attached as pyListDef so the database returns just those fields.
        ClipboardPage listRule = mThread.createPage("Code-Pega-List","");
        listRule.putString   ("pyClassName", "Rule-Utility-Library");
        listRule.putString   ("pxObjClass", "Rule-Obj-List");

        listRule.putString   (".pyLines(1).pxObjClass", "Embed-ListFields");
        listRule.putString   (".pyLines(1).pyLinesFieldHdr", "Property");
        listRule.putString   (".pyLines(1).pyLinesFieldName", "pyRuleSet");

        listRule.putString   (".pyLines(2).pxObjClass", "Embed-ListFields");
        listRule.putString   (".pyLines(2).pyLinesFieldHdr", "Property");
        listRule.putString   (".pyLines(2).pyLinesFieldName", "pyLibraryName");

        listRule.putString   (".pyLines(3).pxObjClass", "Embed-ListFields");
        listRule.putString   (".pyLines(3).pyLinesFieldHdr", "Property");
        listRule.putString   (".pyLines(3).pyLinesFieldName", "pzInsKey");

        libraryList.putPage  ("pyListDef", listRule);

        int resultCount = 0;
        // The loop repeats while pxMore reports more rows; a database exception returns the
        // current count at once.
        do {
          try
            {
               resultCount = mThread.getDatabase().list(libraryList,false);
            }
          catch (Exception e)
            {
              oLog.error("Error getting list of libraries", e);
              return numExtracted;
            }
        } while ("true".equalsIgnoreCase(libraryList.getString("pxMore")));
        if (resultCount <= 0)
          {
            oLog.infoForced("No libraries found in database.");
            return numExtracted;
          }

        ClipboardProperty libResults = libraryList.getProperty("pxResults");
    	Iterator          libIter = libResults.iterator();

    	// A set, so a library touched by several changed functions is rebuilt only once.
    	Set<String> staleLibraries = new HashSet<String>();
    	Map<String,String> libraryToBuildTimeMap = new HashMap<String,String>();
    	Map<String,String> libraryToInsKeyMap = new HashMap<String,String>();

    	// Sentinel that sorts after any real timestamp in this fixed-width layout, so the first
    	// library with a class file replaces it.
    	String oldestLibaryBuildTime = "99999999T999999.999 GMT";
    	while(libIter.hasNext())
    		{
    			ClipboardPage libPage = ((ClipboardProperty)libIter.next()).getPageValue();
    			// The class name is built with the live-copy flag set, the same form the function
    			// scan below uses, so both sides key the maps with identical names.
    			String libClassName = LibraryFunctionCommons.getLibraryClassName(libPage.getString("pyRuleSet"),libPage.getString("pyLibraryName"), true);
    			// Modification time of the compiled library class file; a value of 0 or less is
    			// not taken into account when finding the oldest build.
    			long modDate = PRCompilerUtil.getResourceModifiedTime(sPackagePath + "/"+ libClassName + ".class");
    			String libDate = PRDateFormat.formatIDT(modDate);
    			// Timestamps are compared as strings, which orders them by time only because every
    			// value shares the same fixed-width layout.
    			if ((modDate > 0) && (oldestLibaryBuildTime.compareTo(libDate) > 0))
    				oldestLibaryBuildTime = libDate;
    			// Every listed library gets a build-time and an instance-key entry, including
    			// those whose class time was 0 or less.
    			libraryToBuildTimeMap.put (libClassName, libDate);
    			libraryToInsKeyMap.put(libClassName, libPage.getString("pzInsKey"));
    		}
    	if (oLog.isDebugEnabled())
    		oLog.debug("Oldest library was built at: " + oldestLibaryBuildTime);

    	// Now get a list of functions, order descending by last modified date
    	// Scan for all functions which have been modified since oldest library
    	ClipboardPage functionList = mThread.createPage("Code-Pega-List","");
        functionList.putString   ("pyMaxRecords", "0");
        functionList.putString   ("pyObjClass", "Rule-Utility-Function");
        ClipboardPage listRule2 = mThread.createPage("Code-Pega-List","");
        listRule2.putString   ("pyClassName", "Rule-Utility-Function");
        listRule2.putString   ("pxObjClass", "Rule-Obj-List");

        listRule2.putString   (".pyLines(1).pxObjClass", "Embed-ListFields");
        listRule2.putString   (".pyLines(1).pyLinesFieldHdr", "Property");
        listRule2.putString   (".pyLines(1).pyLinesFieldName", "pyRuleSet");

        listRule2.putString   (".pyLines(2).pxObjClass", "Embed-ListFields");
        listRule2.putString   (".pyLines(2).pyLinesFieldHdr", "Property");
        listRule2.putString   (".pyLines(2).pyLinesFieldName", "pyLibraryName");

        listRule2.putString   (".pyLines(3).pxObjClass", "Embed-ListFields");
        listRule2.putString   (".pyLines(3).pyLinesFieldHdr", "Property");
        listRule2.putString   (".pyLines(3).pyLinesFieldName", "pyFunctionName");

        listRule2.putString   (".pyLines(4).pxObjClass", "Embed-ListFields");
        listRule2.putString   (".pyLines(4).pyLinesFieldHdr", "Property");
        listRule2.putString   (".pyLines(4).pyLinesFieldName", "pxUpdateDateTime");

        addOrderCondition("pxUpdateDateTime","descending", functionList);

        functionList.putPage  ("pyListDef", listRule2);

        resultCount = 0;
        do {
          try
            {
               resultCount = mThread.getDatabase().list(functionList,false);
            }
          catch (Exception e)
            {
              oLog.error("Error getting list of functions", e);
              return numExtracted;
            }
        } while ("true".equalsIgnoreCase(functionList.getString("pxMore")));
        if (resultCount <= 0)
          {
            oLog.infoForced("No functionsfound in database.");
            return numExtracted;
          }
        libResults = functionList.getProperty("pxResults");
        libIter = libResults.iterator();
        while(libIter.hasNext())
        	{
        		ClipboardPage funcPage = ((ClipboardProperty)libIter.next()).getPageValue();
        		String ruleset = funcPage.getString("pyRuleSet");

        		// Skip any functions dealing with an open branch for a checked out child
        		if (ruleset.indexOf('@') >= 0)	continue;

        		// strip a branch or project suffix when constructing the library class name
        		int pos = ruleset.indexOf("_Branch_");
        		if (pos < 0)	// if not branch, let's see if it's project
        			pos = ruleset.indexOf("_PROJ");
        		// e.g. a ruleset "Sales_Branch_Fix" or "Sales_PROJ2" becomes "Sales", so a
        		// function changed in a branch or project marks the base library as stale.
        		if (pos >= 0)	// if no branch or project found, leave name intact
	        		ruleset = ruleset.substring(0, pos);

        		String libClassName = LibraryFunctionCommons.getLibraryClassName(ruleset,funcPage.getString("pyLibraryName"), true);
        		// The update time is compared as text against the formatted class times, so both
        		// must use the same layout for the comparisons below to hold.
        		String funcDate = funcPage.getString("pxUpdateDateTime");
        		// Because rows arrive newest first, the first function older than the oldest
        		// library build means every later row is older too, which is why the scan can stop
        		// here.
        		if (oldestLibaryBuildTime.compareTo(funcDate) > 0)
        			{
        				// remaining functions are older than the oldest library
        				if (oLog.isDebugEnabled())
        					oLog.debug ("Stopping scan with - " + libClassName + "." + funcPage.getString("pyFunctionName") + " : " + funcDate);
        				break;
        			}
        		// A null build time means the function's library was not in the library list; it
        		// is still marked stale, and is later skipped with an error because no instance
        		// key is known for it.
        		String libTest = libraryToBuildTimeMap.get(libClassName);
        		// if there is a build time, and it is after function, we dont need to bother about the library
        		if (libTest != null && (libTest.compareTo(funcDate) >= 0))
        			continue;
        		// Add this to list of stale libraries
        		staleLibraries.add (libClassName);
        		if (oLog.isDebugEnabled())
        			oLog.debug ("Scan found stale function - " + libClassName + "." + funcPage.getString("pyFunctionName") + " : " + funcDate + " vs library " + libTest );
        	}

        // The staleLibraries set now contains all the stale libraries;
        // regenerate them one by one
        Iterator<String>   iter = staleLibraries.iterator();
        while (iter.hasNext())
        	{
        		String oneLib = iter.next();
        		oLog.infoForced("Stale library will be extracted: " + oneLib);
        		String insKey = libraryToInsKeyMap.get(oneLib);
        		if (insKey == null)
        			{
        				oLog.error("Unable to get pzInsKey for library: " + oneLib);
        				continue;
        			}
        		// open the library instance. check for a null returned
                ClipboardPage libGenPage = null;
                String message = "";
                try
                {
                    // The library is opened by instance key; a DatabaseException leaves the page
                    // null and its message is appended to the error line below.
                    libGenPage = mThread.getDatabase().open(insKey,false);
                }
                catch (DatabaseException e) {message = e.getLocalizedMessage();}

                if (libGenPage == null)
                  {
                    String msg = "Failed to find library instance: " + insKey  + " / " + message ;
                    oLog.error(msg);
                    continue;
                  }
                // extractOne builds library and functions together as a live copy without posting
                // a pulse, so this call alone does not tell other nodes about the rebuild.
                if (this.extractOne(libGenPage, (ClipboardPage)null, true, false))	numExtracted ++;
        	}
    	return numExtracted;
	  }

	/** {@inheritDoc} */
	public List getExistingLibraries()
	{
		// With eager population the metadata cache already knows every library, so the locator
		// class is not consulted at all.
		if( LibraryMetadataCache.getInstance().isEagerPopulationEnabled() )
		{
			return LibraryMetadataCache.getInstance().getExistingLibraries();
		}

		// getLocatorClass is inherited; a null class gives an empty list instead of an exception.
		Class checkClass =  getLocatorClass();
		if(checkClass == null)
		{
			return Collections.emptyList();
		}

		try
		{

		  	Method getExistingLibrariesMethodHandle;
			// Without a security manager the method is looked up directly; with one, the lookup
			// runs inside AccessController.doPrivileged through LibraryFunctionUtilityImplClosure,
			// and a PrivilegedActionException is unwrapped so its cause reaches the catch blocks
			// below.
			if (System.getSecurityManager() == null)
			{
				getExistingLibrariesMethodHandle = checkClass.getDeclaredMethod("getExistingLibraries", LibraryFunctionUtilityImpl.oGetExistingLibrariesMethodArgs);
			}
			else
			{
				try
				{
					getExistingLibrariesMethodHandle = (Method) AccessController.doPrivileged(new LibraryFunctionUtilityImplClosure(this, checkClass));
				}
				catch (PrivilegedActionException e)
				{
					throw e.getException();
				}
			}

			if(getExistingLibrariesMethodHandle == null)
			{
				oLog.error("No \"getExistingLibraries\" method found in "+ LibraryFunctionCommons.sPackageName + ".pega_rules_rule_utility_library\n");
				return Collections.emptyList();
			}
			// getExistingLibraries is static on the locator, so it is invoked with a null target
			// and no arguments; the generated method returns its unmodifiable list of
			// "<ruleset>.<libraryName>" strings.
			return (List)getExistingLibrariesMethodHandle.invoke(null, (Object[])null);
		}
		catch (NoSuchMethodException nsme)
              {
            	  oLog.error("NoSuchMethodException: " + nsme.getMessage(), nsme);
              }
		catch(IllegalAccessException iae)
		{
			oLog.error("IllegalAccessException: " + iae.getMessage(), iae);
		}
		catch(InvocationTargetException ite)
		{
			oLog.error("InvocationTargetException: " + ite.getMessage(), ite);
		}
		catch(Exception e)
		{
			oLog.error("Problem retrieving libraries: " + e.getMessage(), e);
		}
		// Every failure path above is logged and ends with an empty list rather than a thrown
		// exception.
		return Collections.emptyList();
	}


	/** {@inheritDoc} */
	public boolean extractOne(ClipboardPage aLibPage, ClipboardPage aSubstituteFunction, boolean aLiveCopy, boolean aUpdatePulse)
	  {
	    // Arguments map to liveCopy, compileOnly false, the caller's updatePulse, and logErrors
	    // true; the whole library and all its function classes are built in one compile.
	    LibGenerationOptions opts = new LibGenerationOptions(aLiveCopy, false, aUpdatePulse, true );
        return generateLibrary(aLibPage, aSubstituteFunction, BuildType.oLibraryAndFunctions, opts);
	  }

	/** {@inheritDoc} */
	public boolean extractOne(ClipboardPage aLibPage, ClipboardPage aSubstituteFunction, boolean aLiveCopy)
	  {
		  // Defaults updatePulse to true, so a successful live build posts a generate event to
		  // other nodes.
		  return this.extractOne(aLibPage, aSubstituteFunction, aLiveCopy, true);
	  }

	/**
	 * Builds one library, or one function, in the form chosen by aBuildType and returns true only
	 * when compilation, the locator update and the static-variable checks all succeed. With
	 * aLibPage null and an available substitute function, the function alone is compiled when the
	 * metadata cache shows its signature and imports; otherwise the library rule is looked up and
	 * the whole library is rebuilt with the function as substitute. Overwrites the instance build
	 * fields through generateAllFunctionsForLibrary.
	 */
	private boolean generateLibrary(ClipboardPage aLibPage, ClipboardPage aSubstituteFunction, BuildType aBuildType, LibGenerationOptions options)
      {
		// Live builds skip a library that is not available and report false; non-live builds, and
		// calls with no library page, go on.
		if (options.isLiveCopy() && (aLibPage != null))
		{
          // an unavailable library is not built
          if (!LibraryFunctionCommons.isFunctionAvailable(aLibPage, false))
              return (false);
		}

		// Is there a substitute function - if so, verify it is available
		if (aSubstituteFunction != null)
		{
           // An unavailable substitute is set to null, so the rest of the method builds as if none
           // had been given.
           if (!LibraryFunctionCommons.isFunctionAvailable(aSubstituteFunction, true))
              aSubstituteFunction = null;
           else
             if (aLibPage == null)
               {

                 // The definition supplies the derived library ruleset, library name, unique
                 // function name and function class name used to place the function in its
                 // library.
                 LibFunctionDef substituteDef = new LibFunctionDef(aSubstituteFunction, options.isLiveCopy(), prCryptoUtils);
                 String libraryClassName = LibraryFunctionCommons.getLibraryClassName(substituteDef.mDerivedLibraryRuleSetName, substituteDef.pyLibraryName, options.isLiveCopy());

                 // if the library already contains this signature, the function
                 // may be compiled on its own without rebuilding the library
                 Boolean hasSignature = LibraryMetadataCache.getInstance().libraryContainsSignature(libraryClassName, substituteDef.pyFunctionName);

       		  	// drop the cached candidates for this function
           		mFunctionResolutionMap.remove(substituteDef.pyFunctionName);

                // Compiling the function alone needs three things in turn: its signature already
                // in the library, no change to withdrawn, and known library and function imports;
                // failing any one falls back to a full library build.
                boolean canTryIndividualFunction = hasSignature;
                // a function whose availability changed to withdrawn needs the whole library rebuilt
                if (hasSignature && LibraryMetadataCache.getInstance().isFunctionChangedToWithdrawn(libraryClassName, substituteDef))
                    canTryIndividualFunction = false;

                // if the library imports are not known, the whole library has to be recompiled
                String[] libraryImports = null;
                String[] functionImports = null;
                if (canTryIndividualFunction)
                  {
                    // true asks for the library-level imports and false for the function-level
                    // ones; both are needed to write the function class header exactly as a full
                    // build would.
                    libraryImports = LibraryMetadataCache.getInstance().getLibraryImports(libraryClassName, true);
                    functionImports = LibraryMetadataCache.getInstance().getLibraryImports(libraryClassName, false);
                    if (libraryImports == null || functionImports == null)
                      canTryIndividualFunction = false;
                  }
                if (canTryIndividualFunction)         // individual function compile
                   {
                     StringBuilder funcJava = new StringBuilder(8*1024);
                     // The function class extends the library class that is already compiled, so
                     // only this one unit has to be compiled.
                     this.generateOneFunctionForNewAPI(funcJava, substituteDef, libraryClassName,
                                                       Arrays.asList(libraryImports), Arrays.asList(functionImports));
                     List<String[]> compilationUnits = new ArrayList<String[]>(1);
                     compilationUnits.add(new String[] {sPackagePath + "/" + substituteDef.mFunctionClassName, funcJava.toString()});
                     // Only oLibraryOnly makes this true; it selects the shell log name in
                     // compileLibraryAndFunctions.
                     options.setShellOnly(aBuildType == BuildType.oLibraryOnly);
                     // Compile messages go to the function page whenever one is given, otherwise
                     // to the library page.
                     boolean compileSuccess = compileLibraryAndFunctions(sPackagePath + '/' + libraryClassName,
                                                       compilationUnits, (aSubstituteFunction == null) ? aLibPage : aSubstituteFunction, options);
                     if (compileSuccess)
                     	{
                     		String fullClassName = LibraryFunctionCommons.sPackageName + "." + substituteDef.mFunctionClassName;
		               		LibraryMetadata.TripletMetadata triplet = new LibraryMetadata.TripletMetadata(substituteDef.pyRuleSet, substituteDef.mUseRuleSetVersion, fullClassName, substituteDef.pyRuleAvailable);
        		       		// Records the new implementation class for this ruleset and version in
        		       		// the metadata cache, so resolution finds it without rebuilding the
        		       		// library.
        		       		LibraryMetadataCache.getInstance().noteFunctionImplementationChange(libraryClassName, substituteDef.pyFunctionName, triplet, false);
							StringBuilder parameters = StringBuilderFactory.acquire(256);
                     		// Parameters for the change event, e.g.
                     		// "functionName=F;className=pkg.C;methodRuleset=R;methodVersion=V";
                     		// addToUpdatesCache puts type, library and ruleset in front and
                     		// handleLibraryChanges parses them back on the other nodes.
                     		parameters.append("functionName=").append(substituteDef.pyFunctionName).append(";")
					 		  		  .append("className=").append(fullClassName).append(";")
                                      .append("methodRuleset=").append(substituteDef.pyRuleSet).append(";")
                                      .append("methodVersion=").append(substituteDef.pyRuleSetVersion);
                     		if (options.isUpdatePulse())
							    this.addToUpdatesCache("change", aSubstituteFunction, StringBuilderFactory.exchangeForString(parameters), false);
                     }
                     return compileSuccess;
                   }
                // the function cannot be compiled on its own, so the entire library is rebuilt
                else if (oLog.isInfoEnabled())
                   {
                     oLog.info("Function " + substituteDef.pyLibraryName + "." + substituteDef.pyMethodName + " does not meet critera for separate compilation, extracting library");
                   }
                // a checked-out function cannot be built into the library
                if (options.isLiveCopy() && (aSubstituteFunction.getString("pyRuleSet").indexOf('@') != -1))
                  {
                    // A checked-out function has '@' in its ruleset; in a live build it cannot be
                    // merged into the library, so the page gets a generation error and false is
                    // returned.
                    aSubstituteFunction.addMessage("GenerationError\t Function " + substituteDef.pyFunctionName + " cannot be incorporated into library "
                                                   + substituteDef.pyLibraryName + " because the function is checked out and its signature is not in the library. Please compile the library first or check in the function (if you have changed the signature) and try compiling the function again.");
                    return (false);
                  }

                // we need to find the library page that corresponds to this function,
                //  and then do that one
                ClipboardPage libGenPage = null;
                // The library is opened by ruleset, name, class and availability taken from the
                // function definition, using the derived library ruleset rather than the
                // function's own ruleset.
                StringMap theKeys = new HashStringMap();
                theKeys.putString("pyRuleSet", substituteDef.mDerivedLibraryRuleSetName);
                theKeys.putString("pyLibraryName", substituteDef.pyLibraryName);
                theKeys.putString("pxObjClass", "Rule-Utility-Library");
                theKeys.putString("pyRuleAvailable", substituteDef.pyRuleAvailable);
                try
                  {
                    libGenPage = mThread.getDatabase().open(theKeys, false);
                  }
                catch (DatabaseException e)
                  {
                    oLog.error("Creation of ClipboardPage is failed in handleLibraryChanges - ");
                    libGenPage = null;
                  }
                if (libGenPage == null)
                  {
                    String msg = "Failed to find library instance with keys - pyRuleSet: " + substituteDef.mDerivedLibraryRuleSetName
                                 + ", pyLibraryName: " + substituteDef.pyLibraryName;
                    aSubstituteFunction.addMessage(msg);
                    oLog.error(msg);
                    return (false);
                  }
                // From here on this is a full library build with the function as substitute.
                aLibPage = libGenPage;
               }
             else if ((aSubstituteFunction.getString("pyRuleSet").indexOf('@') != -1) && options.isLiveCopy())
               {
                 // With a library page given, a checked-out substitute is refused in live builds
                 // only; a non-live build may include it.
                 aSubstituteFunction.addMessage("GenerationError\t Function " + aSubstituteFunction.getString(".pyFunctionName")
                                                + " cannot be incorporated into library " + aLibPage.getString("pyLibraryName")
                                                + " because the function is checked out. Please check in the function before attempting to generate the library.");
                 return (false);
               }
		}

		// validateKeySanity is inherited; a false result ends the build before any source is
		// written.
		if (!validateKeySanity(aLibPage))
			return (false);

		boolean isValidStaticValue = true;
		// LibLibraryDef reads the library rule together with the library configuration from the
		// metadata cache; its function tree is filled later by generateAllFunctionsForLibrary.
		LibLibraryDef libDef = new LibLibraryDef(aLibPage, options.isLiveCopy(), LibraryMetadataCache.getInstance().getLibraryConfig());

		// source stays null for a functions-only build, so no library unit is added and only
		// function classes are compiled.
		String 	     source = null;
		List<String[]> compilationUnits = new ArrayList<String[]>();

        // compile-only mode recompiles the existing library source without regenerating it
        if (options.isCompileOnly())
          {
            // Compile-only mode reuses the stored source of the library class; when none is stored
            // there is nothing to compile and the build counts as a success.
            char[] existingSource = PRCompilerUtil.getJavaSource(LibraryFunctionCommons.sPackageName + '.' + libDef.mLibraryClassName);
            if (existingSource == null)
              return (true);	// nothing to compile
            source = new String(existingSource);
          }
        else
          {

            // generate function code and stubs
            // the function source is stored as its own class, and added to "compilationUnits"
            StringBuilder javaForStubs = new StringBuilder((aBuildType != BuildType.oFunctionsOnly) ? 40*1024 : 16);
            // Must run before the library source is assembled: it resets and fills
            // mSignaturesInLibrary and mFunctionMetadataInLibrary, which the code below reads, and
            // adds each function class source to compilationUnits.
            generateAllFunctionsForLibrary(libDef, aSubstituteFunction, javaForStubs, compilationUnits, aBuildType);

	        // The library class itself is only regenerated for oLibraryOnly and
	        // oLibraryAndFunctions builds.
	        if (aBuildType != BuildType.oFunctionsOnly)
	          {
	            // Start building the library java page source
	            StringBuilder javaForLibrary = new StringBuilder(100*1024);

	            // comments, package and supporting class declarations
	            javaForLibrary.append(PRCodeConstants.sCopyright.toString());
	            javaForLibrary.append("package ").append(LibraryFunctionCommons.sPackageName).append(";\n\n");
	            // Library and function imports are both written, so the library class compiles
	            // against the same names its stubs and statics use.
	            generateImports(javaForLibrary, libDef.pyUsePackage, libDef.mImportsFromFunctions);

		      	generateLibraryJavadocForClass(libDef, javaForLibrary);
	         	javaForLibrary.append("\npublic class ").append(libDef.mLibraryClassName);
	         	// After the class header come the logger, the static fields, whose validity result
	         	// is folded into the final return value, one parameter-type field per signature,
	         	// and, when there is function metadata, a static block that fills mFunctionsList.
	         	javaForLibrary.append(" {\n");

	         	// static logger variable
	         	javaForLibrary.append("private static final LogHelper oLog = new LogHelper(")
	            	          .append(libDef.mLibraryClassName).append(".class);\n");

	         	// Add library static variables
	         	isValidStaticValue = generateLibraryStaticVariables( libDef, javaForLibrary, aSubstituteFunction);

		        // parameter type fields for the signatures
		        for (String types : libDef.mSignatureToClassTypeField.values())
		          javaForLibrary.append(types);

	         	// Interface Definition Variable
	         	if (!mFunctionMetadataInLibrary.isEmpty())
	         	{
		         	// The initializer block is only emitted when function metadata exists; the
		         	// generated queryFunctionByName also fills mFunctionsList lazily when it is
		         	// still null.
		         	javaForLibrary.append("\n");
		        	javaForLibrary.append("\t/**\n");
		        	javaForLibrary.append("\t * Function Variation Initializer\n");
		        	javaForLibrary.append("\t * *foobar*\n");
		        	javaForLibrary.append("\t * Implemented as a Static initializer for a static final HashMap\n");
		        	javaForLibrary.append("\t */\n");
		        	javaForLibrary.append("\n");
		        	javaForLibrary.append("\tstatic HashMap mFunctionsList;\n");
		        	javaForLibrary.append("\tstatic { \n");
					javaForLibrary.append("\t\tinitalizeFunctionsList();\n");
		        	javaForLibrary.append("\t}\n");
	        }

	        // the pzMetadata variable
			javaForLibrary.append("\n\nprivate static final LibraryMetadata pzMetadata = " +
									"new LibraryMetadata(\n\t\"").append(libDef.pyRuleSet).append("\",\n\t\"")
								  .append(libDef.pyLibraryName).append("\",\n\t\"")
								  .append(libDef.mLibraryClassName).append("\",\n\t");
            // metadata has two arrays of strings for the library imports and the function imports
            if (!libDef.pyUsePackage.isEmpty())
              {
                // Each import is written as a quoted string followed by a comma; Java accepts the
                // trailing comma in an array initializer, so no clean-up is needed.
                javaForLibrary.append("new String[] {\n\t\t");
                for (String signature : libDef.pyUsePackage)
                	javaForLibrary.append("\"").append(signature).append("\",\n\t\t");
                javaForLibrary.append("},\n\t");
              }
            else
              javaForLibrary.append("new String[] {},\n\t");

            // The second array holds the function-level imports, in the same written form.
            if (!libDef.mImportsFromFunctions.isEmpty())
              {
                javaForLibrary.append("new String[] {\n\t\t");
                for (String signature : libDef.mImportsFromFunctions)
                	javaForLibrary.append("\"").append(signature).append("\",\n\t\t");
                javaForLibrary.append("},\n\t");
              }
            else
              javaForLibrary.append("new String[] {},\n\t");


			// statics, if any
			if (!libDef.mStaticDefinitions.isEmpty())
			{
				// Each static becomes LibStatics(name, LibStaticDataType(type, Class)), with the
				// class literal derived from the declared type text below.
				javaForLibrary.append("new LibraryMetadata.LibStatics[] {\n\t\t");
				for (LibLibraryDef.LibStaticDefinition staticDef : libDef.mStaticDefinitions)
				{
					javaForLibrary.append("new LibraryMetadata.LibStatics(");
					javaForLibrary.append(StringUtils.quoteAndEscape(staticDef.pyName)).append(", ");
					javaForLibrary.append("new LibraryMetadata.LibStatics.LibStaticDataType(");
					javaForLibrary.append(StringUtils.quoteAndEscape(staticDef.pyType)).append(", ");
					// The declared type text may carry modifiers and type parameters, both of
					// which must go before it can be used as a class literal.
					String staticDefClass = staticDef.pyType;
					if(!staticDefClass.isEmpty())
					{
						// Type parameters are cut at the first '<', since a class literal cannot
						// carry them.
						if(staticDefClass.indexOf("<") != -1 || (staticDefClass.endsWith(">")))
						{
							// trim the type params
							staticDefClass = staticDefClass.substring(0, staticDefClass.indexOf("<"));
						}
						// Modifiers are dropped by keeping the last whitespace-separated token,
						// e.g. "public static Map<String,Integer>" becomes "public static Map" and
						// then "Map", written as Map.class.
						String[] tokens = staticDefClass.split("\\s+");	// modifiers may precede the type, e.g. "public String"
						staticDefClass = tokens[tokens.length - 1];
						javaForLibrary.append(staticDefClass + ".class")
									.append("))\n\t\t");
					}
					else
					{
						// An empty type gives a null class in the generated metadata.
						javaForLibrary.append("null")
									.append("))\n\t\t");
					}

					javaForLibrary.append(",");
				}
				// Removes the comma appended after the last static entry before the array is
				// closed.
				javaForLibrary.deleteCharAt(javaForLibrary.length() - 1);
				javaForLibrary.append("},\n\t");
			}
			else
			{
				javaForLibrary.append("new LibraryMetadata.LibStatics[] {},\n\t");
			}

			// FunctionMetaData
			if (!mFunctionMetadataInLibrary.isEmpty())
			{
              // Each FunctionMetadata text was built by generateAllFunctionsForLibrary and comes
              // out in function-name order because the map is sorted.
              javaForLibrary.append("new LibraryMetadata.FunctionMetadata[] {\n\t\t");
              for (String signature : mFunctionMetadataInLibrary.values())
                	javaForLibrary.append(signature).append(",\n\t\t");
              javaForLibrary.append("}\n");
			}
			else
			  {
                javaForLibrary.append("new LibraryMetadata.FunctionMetadata[] {}\n");
              }
			// Closes the LibraryMetadata constructor call started above.
			javaForLibrary.append("\t);\n");


	 		// The generated static block registers this library's metadata with LibrarySupport as
	 		// soon as the class is initialized.
	 		javaForLibrary.append("static {\n")
	               	  .append("\tLibrarySupport.registerLibrary(pzMetadata);\n")
	     	          .append("}\n\n");

	        // The name and metadata accessors are written before the stubs.
	        generateLibrarySupportMethods(libDef, javaForLibrary);

	        // append the stub functions, one per signature
	        javaForLibrary.append(javaForStubs.substring (0, javaForStubs.length()));
	        // The stubs built by generateAllFunctionsForLibrary have just been copied in, so their
	        // buffer is dropped.
	        javaForStubs = null;

		    // A library with functions gets the full query function and its initializer; an empty
		    // library gets a shell whose queryFunctionByName always returns null.
		    if (!libDef.mFunctionList.isEmpty())
		       generateQueryFunction(libDef, javaForLibrary);
		    else
		       generateQueryFunctionShell(javaForLibrary);

	        javaForLibrary.append("\n}\n\n");	// end of library class

	        // The whole class text is passed through formatJavaSource before it is compiled.
	        source = JavaGenerationUtilImpl.formatJavaSource (javaForLibrary.substring(0, javaForLibrary.length()), false);
	        javaForLibrary = null;
	      }
        }

        // the library unit must be added at the front of the list
        if (source != null)
          {
            String[] libUnit = new String[2];
            libUnit[0] = sPackagePath + '/' + libDef.mLibraryClassName;
            libUnit[1] = source;
            // Index 0 puts the library unit ahead of the function units, which extend the library
            // class.
            compilationUnits.add(0, libUnit);	// assure that library compiles BEFORE functions
          }
        // compile the library and function classes
		boolean compileSuccess;
        boolean locatorSuccess = true;
        String libraryPath = sPackagePath + '/' + libDef.mLibraryClassName;
        // Shell mode only changes the compile log name, to <class>_shell.log.
        options.setShellOnly(aBuildType == BuildType.oLibraryOnly);
        compileSuccess = compileLibraryAndFunctions(libraryPath, compilationUnits,
                                    (aSubstituteFunction == null) ? aLibPage : aSubstituteFunction, options);
        // Caches and the locator are only updated for live builds that actually produced a library
        // class.
        if (compileSuccess && options.isLiveCopy() && (aBuildType != BuildType.oFunctionsOnly))
              {
            // Eager population refreshes the cached metadata from the new definition; otherwise
            // the old cache entry is dropped so it is loaded again from the new class.
            if (LibraryMetadataCache.getInstance().isEagerPopulationEnabled())
                LibraryMetadataCache.getInstance().populateSingleLibrary(libDef);
            else
                LibraryMetadataCache.getInstance().deregisterLibrary(libDef.mLibraryClassName);

            // if building all libraries, the locator library is rebuilt
            // after all libraries have been compiled
            if (!mBuildingAllLibraries)
              {
                // Add the new library to the list of existing libraries, and rebuild the locator library
                List existingLibraries = this.getExistingLibraries();
                // locatorSuccess only turns false here when the library list is null or a locator
                // regeneration fails.
                if (existingLibraries == null)
                  locatorSuccess = false;
                else
                  {
                    String thisLibrary = aLibPage.getString("pyRuleSet") + "." + aLibPage.getString("pyLibraryName");
                    // A library not yet listed triggers a full locator rebuild with it added; a
                    // library already listed only needs the cached query handle cleared and the
                    // locator class invalidated in oClassLoader.
                    if (!existingLibraries.contains(thisLibrary))
                      locatorSuccess = this.regenerateLibraryLocator (existingLibraries, aLibPage);
                     // the library is already known; invalidate the locator so it is reloaded
                     // against the new library
                     else
                       {
                         // Clearing the inherited handle forces the next query to look the method
                         // up again on the reloaded locator class.
                         oQueryFunctionByNameHandle = null;
                         oClassLoader.invalidate(LibraryFunctionCommons.sPackageName + ".pega_rules_rule_utility_library");
                       }
                  }
              }
          }

        // A pulse is posted only for live, successful builds that asked for one, and is sent
        // whatever the outcome of the locator update.
        if (options.isUpdatePulse() && compileSuccess && options.isLiveCopy())
            this.addToUpdatesCache("generate", aLibPage, null, false);
        this.completedOneLibrary();
		// All three flags must hold: compilation, locator update and static-value validity.
		return (compileSuccess && locatorSuccess && isValidStaticValue);
	  }

	/** method that generates some support/utility methods */
    private void generateLibrarySupportMethods(LibLibraryDef aLibrary, StringBuilder aJava)
      {
 		aJava.append("/**\n");
    	aJava.append(" * Returns the name of the Rule-Utility-Library.\n");
    	aJava.append(" *\n");
    	aJava.append(" * @return the name of the library\n");
    	aJava.append(" */\n");

    	// pxGetLibraryName returns the library name as a string literal fixed at generation time;
    	// pzGetLibraryMetaData returns the pzMetadata field declared earlier in the same generated
    	// class.
    	aJava.append("public static final String pxGetLibraryName() {\n");
    	aJava.append("\treturn \"").append(aLibrary.pyLibraryName).append("\";\n");
    	aJava.append("}\n\n");

    	aJava.append("public static final LibraryMetadata pzGetLibraryMetaData() {\n")
             .append("\treturn pzMetadata;\n")
    	     .append("}\n\n");
      }

	/** {@inheritDoc} */
	public boolean extractLibrary (ClipboardPage aLibPage, ClipboardPage aSubstituteFunction,
			                       boolean aLiveCopy, String aDeletedFuncName)
	  {
		// Tracks whether this call set the delete flag, so the finally block removes only a flag
		// it added itself.
		boolean isDeleteFlagSet = false;

	    try
	      {
            // The delete flag is only set when the deleted name equals the substitute page's own
            // .pyFunctionName.
            if ((aDeletedFuncName != null) && (aDeletedFuncName.length() > 0) && (aSubstituteFunction != null) &&
                aDeletedFuncName.equals(aSubstituteFunction.getString(".pyFunctionName")))
              {
        	  	// A non-live build with no library page has nothing to rebuild after a delete, so
        	  	// it succeeds at once.
        	  	if ((aLibPage == null) && (aLiveCopy == false))
                    return (true);
                aSubstituteFunction.putString(".pyFunctionDeleted", "true");
                isDeleteFlagSet = true;
              }

            // Live flag from the caller, no compile-only, pulse posting and error logging on, and
            // the full library plus functions build.
            LibGenerationOptions opts = new LibGenerationOptions(aLiveCopy, false, true, true);
		    return this.generateLibrary(aLibPage, aSubstituteFunction, BuildType.oLibraryAndFunctions, opts);
	      }
	    finally
          {
            // Removing the property restores the caller's page whatever the build outcome,
            // including a thrown exception.
            if (isDeleteFlagSet && (aSubstituteFunction != null))
              aSubstituteFunction.remove(".pyFunctionDeleted");
          }
	  }

    /**
     * Fills the library definition's function tree, then walks it by method name, parameter count,
     * signature, ruleset and version, collecting a version triplet per function and, unless
     * building only the shell, one function class source per version into aCompilationUnits. For
     * each signature it also writes a stub and a FunctionMetadata entry, except in functions-only
     * builds. Both instance collections are replaced first, so their content always belongs to
     * this library.
     */
    private void generateAllFunctionsForLibrary(LibLibraryDef aLibDef, ClipboardPage aSubstituteFunction,
                                                StringBuilder aJavaForStubs, List<String[]> aCompilationUnits, BuildType aBuildType)
     {
       String substituteKey = null;
       ClipboardPage substituteFunction = null;

       // for an available substitute function, store the key of the instance it substitutes for,
       // so the function tree can use it in place of that instance
       if ((aSubstituteFunction != null) && LibraryFunctionCommons.isFunctionAvailable(aSubstituteFunction, true))
         {
           // Only an available substitute takes part; its key names the stored instance it stands
           // in for, taken from pxInstanceLockedKey when set, otherwise from the page's own
           // database handle.
           ClipboardProperty substituteForKey = aSubstituteFunction.getIfPresent("pxInstanceLockedKey");
           if ((substituteForKey == null) || (substituteForKey.getStringValue().length() == 0))
             {
               try
                 {
                   substituteKey = mThread.getDatabase().getHandle(aSubstituteFunction);
                 }
               catch (DatabaseException e)
                 {
                   // A handle that cannot be read means no substitution takes place, and the
                   // substitute is ignored for this build.
                   substituteKey = null;
                 }
             }
           else
             {
               // An empty locked key is turned into null, which also means no substitution.
               substituteKey = substituteForKey.getStringValue();
               if ((substituteKey != null) && (substituteKey.length() == 0))
                  substituteKey = null;
              }
           if (substituteKey != null)
             {
               substituteFunction = aSubstituteFunction;
               // The key is put on the page itself for the tree builder to match; it is removed
               // again at the end of this method.
               substituteFunction.putString("pzSubstituteForKey", substituteKey);
             }
         }

       // Generate signatures, and populate "function tree" structure
       mValidationErrorList.addAll(populateAppropriateFunctionsInLibDef(aLibDef, substituteFunction, aBuildType != BuildType.oLibraryOnly));

       // Validation errors from building the tree are added to the inherited list; aReportErrors
       // is false for oLibraryOnly builds, so shell passes do not report them.
       mSignaturesInLibrary = new TreeSet<String>();      // final collection of signatures
       mFunctionMetadataInLibrary = new TreeMap<String,String>();    // sorted by function name

       // data collector for loop over function tree:
       LibFunctionDef representativeFunction = null;		// save the last function in a set
       // Holds ruleset, version, class name and availability for every version of the current
       // signature; cleared after each signature.
       List<String[]> versionList = new ArrayList<String[]>(32);		// need to generate method triplet list
       // Loop through the function tree, and process each unique signature to generate function class
       String methodName;			// the alphabetized primary key
       for (Iterator<String> methodIter = aLibDef.mFunctionTree.keySet().iterator(); methodIter.hasNext();)
         {
           methodName = methodIter.next();
           String mapKey;

           // mFunctionTree nests maps as method name, then parameter count, then signature text,
           // then ruleset, then version, down to one LibFunctionDef.
           Map<Integer, Map<String, Map<String, Map<String, LibFunctionDef>>>> mapByCount = aLibDef.mFunctionTree.get(methodName);
           // a method name may have variants with different numbers of parameters
           for (Iterator<Integer> countIterator = mapByCount.keySet().iterator(); countIterator.hasNext();)
             {
               // index restarts at 0 for every parameter count, so it counts signatures within a
               // single "method:count" key.
               int index = 0;    // index of the signature within the query function's list
               Integer count = countIterator.next();
               Map<String, Map<String, Map<String, LibFunctionDef>>> mapBySignature = mapByCount.get(count);
               // Key for the library's query function, e.g. method GetTax with 2 parameters gives
               // "GetTax:2"; the generated locator builds the same "name:count" form from its
               // arguments.
               mapKey = methodName + ":" + count.toString();      // map key for library's query function

               // Process first level (function signature)
               for (Iterator<String> signatureIter = mapBySignature.keySet().iterator(); signatureIter.hasNext();)
                 {
                   String signature = signatureIter.next();
                   Map<String, Map<String, LibFunctionDef>> mapByRuleset = mapBySignature.get(signature);

                   // Process second level (ruleset names)
                   for (Iterator<String> rulesetNameIter = mapByRuleset.keySet().iterator(); rulesetNameIter.hasNext();)
                     {
                       String rulesetName = rulesetNameIter.next();
                       Map<String, LibFunctionDef> mapByVersion = mapByRuleset.get(rulesetName);

                       // Process third level (version strings)
                       for (Iterator<String> versionIter = mapByVersion.keySet().iterator(); versionIter.hasNext();)
                         {
                           String version = versionIter.next();
                           LibFunctionDef func = mapByVersion.get(version);
                           // Any version serves as the representative, since all share one
                           // signature; the last one visited is kept.
                           representativeFunction = func;    // retain one instance for signature

                           // collecting the version info for the "triplet"
                           versionList.add(new String[] {func.pyRuleSet, func.pyRuleSetVersion, func.mFunctionClassName, func.pyRuleAvailable});

                           // Shell builds still collect the triplet above, since the metadata
                           // lists every version, but write no function class.
                           if (aBuildType == BuildType.oLibraryOnly)    continue;    // skip java source code

                           // Generate the function java source code, a separate class
                           StringBuilder funcJava = new StringBuilder(8*1024);
                           // Each version becomes its own class, stored under its unique class
                           // name and compiled after the library unit.
                           generateOneFunctionForNewAPI(funcJava, func, aLibDef.mLibraryClassName, aLibDef.pyUsePackage, aLibDef.mImportsFromFunctions);
                           aCompilationUnits.add(new String[] {sPackagePath + "/" + func.mFunctionClassName, funcJava.toString()});
                         }
                     }

                   // No version was visited for this signature, so neither stub nor metadata is
                   // written.
                   if (representativeFunction == null) continue;

                   // the stub and metadata are written to the library source only
                   if (aBuildType == BuildType.oFunctionsOnly)	continue;

                   // The signature set only records the unique function name of the
                   // representative.
                   this.mSignaturesInLibrary.add(representativeFunction.pyFunctionName);
                   // generate the stub for the new API, and the old API if used
                     generateStubAndMetaDataFunctions(aLibDef, representativeFunction, aJavaForStubs);

                     // build the function metadata
                     StringBuilder versionTriplets = new StringBuilder(512);
                     versionTriplets.append("new LibraryMetadata.TripletMetadata[] {");
                     for (String[] func : versionList)
                       {
                         // Versions are written with '_' in place of '-', e.g. 01-02-03 becomes
                         // 01_02_03, the same suffix form used in the versioned method names.
                         String useRuleSetVersion = func[1].replace('-', '_');
                         versionTriplets.append("\n\t\t\t\tnew LibraryMetadata.TripletMetadata(").append("\"")
                                        .append(func[0]).append("\",").append("\"").append(useRuleSetVersion).append("\",")
                                        .append("\"").append(LibraryFunctionCommons.sPackageName).append(".").append(func[2]).append("\",")
                                        .append("\"").append(func[3]).append("\"),");
                       }
                     // Drops the comma after the last triplet; versionList holds at least the
                     // representative's entry here.
                     versionTriplets.deleteCharAt(versionTriplets.length() - 1);
                     versionTriplets.append("}");

                    // paramInfo holds the return descriptor followed by an array with one
                    // descriptor per parameter, in declaration order.
                    StringBuilder paramInfo = new StringBuilder(512);
                    paramInfo.append (representativeFunction.mReturnDefinition.mQueryDescriptorText + ",\n");
                    paramInfo.append("\t\t\tnew String[][] {");
                     for (LibFunctionDef.FuncParameterDefinition param : representativeFunction.mParameterListDefinition)
                       paramInfo.append("\t\t\t" + param.mQueryDescriptorText + ",\n");
                     paramInfo.append("\t\t\t\t}");

                    String returnType = representativeFunction.pyReturnType;
                    // void is mapped to its wrapper Void, and type parameters are trimmed, because
                    // a class literal such as List<String>.class is not legal Java.
                    if ("void".equals(returnType))
                      returnType = "Void";
                    else if (returnType.indexOf("<") != -1 && (returnType.endsWith(">")))
                      {
                        // trim the type params
                        returnType = returnType.substring(0, returnType.indexOf("<"));
                      }

                    StringBuilder ruleRefMeta = new StringBuilder(512);
                    // Points the metadata at the query function's list for this method and count,
                    // with index giving this signature's position among those written for that
                    // key.
                    ruleRefMeta.append("queryFunctionByName(\"" + mapKey +"\"), " + index);

                    StringBuilder exceptionClasses = new StringBuilder(512);
                    exceptionClasses.append("new String[] {");
                    // Exception names are quoted into a String array; the trailing ", " before the
                    // closing brace is legal in an array initializer.
                    for (String exception : representativeFunction.pyThrowsExceptions)
                      exceptionClasses.append("\"" + exception + "\", ");
                    exceptionClasses.append("}");

                   // the definitions go into a sorted map, so they are written in sorted order
                     StringBuilder definition = new StringBuilder(512);
                     // Argument order of FunctionMetadata: unique name, method name, name value,
                     // parameter-type field, return class, triplets, parameter info, rule
                     // reference, exception names.
                     definition.append ("new LibraryMetadata.FunctionMetadata(\"").append (representativeFunction.pyFunctionName)
                               .append ("\",\n\t\t\t\"").append (representativeFunction.pyMethodName)
                               .append ("\",\n\t\t\t\"").append (representativeFunction.pyFunctionNameValue)
                               .append ("\",\n\t\t\t")
                               .append ("oParamTypes_").append(representativeFunction.mParameterListSignatureHash)
                               .append(",\n\t\t\t")
                               .append (returnType).append(".class")
                               .append(",\n\t\t\t")
                               .append(versionTriplets)
                               .append(",\n\t\t\t")
                               .append(paramInfo)
                               .append(",\n\t\t\t")
                               .append(ruleRefMeta)
                               .append(",\n\t\t\t")
                               .append(exceptionClasses)
                               .append(")");
                       // Keyed by unique function name, so a later signature with the same name
                       // would replace this text.
                       this.mFunctionMetadataInLibrary.put(representativeFunction.pyFunctionName, definition.toString());

                   // Reset so the next signature starts with no representative and an empty
                   // version list.
                   representativeFunction = null;
                   versionList.clear();

                   // Advances only after a signature's metadata was written.
                   index++;
                 }
           }
         }

	    // Clears the temporary substitute key set above, so the page leaves as it came in.
	    if (aSubstituteFunction != null)
			aSubstituteFunction.remove("pzSubstituteForKey");
     }

/**
 * Writes the header of the versioned method that holds the function body: a public static method
 * named after the method plus its version with '-' turned into '_', e.g. GetTax and 01-02-03 give
 * GetTax01_02_03, followed by an optional throws clause and an open brace that
 * generateOneFunctionForNewAPI closes after the body.
 */
private void generateOneFunctionDeclaration(LibFunctionDef aFuncPage, StringBuilder aGenJava)
    {
      String functionName = aFuncPage.pyMethodName;
      String functionVersion = aFuncPage.mUseRuleSetVersion;

      aGenJava.append("public static final ");
      aGenJava.append(aFuncPage.mReturnDefinition.pyParameterType);
      String properFunctionname = functionName + functionVersion.replace('-', '_');
      aGenJava.append(" ").append(properFunctionname).append("(");
      aGenJava.append(aFuncPage.mParameterListForDefinition);
      aGenJava.append(") ");

      // add the throws clause
      boolean isFirst = true;
      // The throws keyword is written only before the first exception, and nothing at all is
      // written when the list is empty.
      for (Iterator<String> exceptIter = aFuncPage.pyThrowsExceptions.iterator(); exceptIter.hasNext();)
      {
          if (isFirst)
            {
              aGenJava.append(" throws ");
              isFirst = false;
            }
          else
            aGenJava.append(", ");

          aGenJava.append(exceptIter.next());
      }
      aGenJava.append("{\n\n");
}

	/**
	 * Writes a complete function class that extends the library class and implements Function:
	 * invoke calls the versioned method, which holds the function body, and the class exposes a
	 * six-element metadata array. Returns the class name, which the callers here do not use.
	 */
	private String generateOneFunctionForNewAPI(StringBuilder aGenJava, LibFunctionDef aFuncDef, String aLibraryClassName,
                                                List<String> aImportsFromLibrary, List<String> aImportsFromFunctions)
	  {
        aGenJava.append(PRCodeConstants.sCopyright.toString());
	    aGenJava.append("package ").append(LibraryFunctionCommons.sPackageName).append(";\n\n");
        // The library's import lists are reused, so the function body resolves names exactly as
        // the library does.
        generateImports(aGenJava, aImportsFromLibrary, aImportsFromFunctions);

        String useClassName = aFuncDef.mFunctionClassName;

        generateOneFunctionJavadocForClass(aFuncDef, aGenJava);
        aGenJava.append("\npublic class ")
                .append(useClassName).append(" extends ")
                .append(aLibraryClassName).append(" implements Function {\n");
        // static logger variable
        aGenJava.append("private static final LogHelper oLog = new LogHelper(")
                .append(aLibraryClassName).append(".class);\n");

       // invoke receives the arguments as an array and passes them through mParameterListForInvoke
       // to the versioned method; a void function returns null.
       aGenJava.append("public Object invoke(Object[] aArgs) throws Exception {\n");
          if (!"void".equals(aFuncDef.pyReturnType))
           aGenJava.append(aFuncDef.mReturnDefinition.pyParameterType).append(" pzReturnValue = \n");
          aGenJava.append(aFuncDef.pyMethodName).append(aFuncDef.mUseRuleSetVersion.replace('-', '_')).append("(\n")
                  .append(aFuncDef.mParameterListForInvoke)
                  .append("\n);\n");
          if ("void".equals(aFuncDef.pyReturnType))
            aGenJava.append("return null;\n");
          else
            {
              // Non-void results pass through getParameterForReflection before invoke returns
              // them.
              aGenJava.append("return ")
                      .append(LibFunctionDef.getParameterForReflection(aFuncDef.pyReturnType, "pzReturnValue", false))
                      .append(";\n");
            }
       aGenJava.append("}\n");

      generateOneFunctionJavadocForFunction(aFuncDef, aGenJava);
      generateOneFunctionDeclaration(aFuncDef, aGenJava);
      generateOneFunctionBody(aFuncDef, aGenJava);

      // Closes the versioned method opened by generateOneFunctionDeclaration.
      aGenJava.append("\n}\n\n");



		// Element order: method name, instance key, ruleset version, update time, ruleset,
		// availability; getRuleSetForUnqualifiedVersion returns elements 4 and 2, i.e. ruleset
		// then version.
		aGenJava.append("\tprivate static final String[] pzMetadataString = new String[] {\"")
		 		.append(aFuncDef.pyMethodName).append("\", \"")
		 		.append(aFuncDef.pzInsKey).append("\", \"")
		 		.append(aFuncDef.mUseRuleSetVersion).append("\", \"")
		 		.append(aFuncDef.pxUpdateDateTime).append("\", \"")
		 		.append(aFuncDef.pyRuleSet).append("\", \"")
				.append(aFuncDef.pyRuleAvailable).append("\"};\n");

	 	aGenJava.append("\n\npublic final String[] pzGetMetaData() { \n");
	 	aGenJava.append("\treturn pzMetadataString;\n");
	 	aGenJava.append("}\n");

        aGenJava.append("public static String[] getRuleSetForUnqualifiedVersion() {\n");
        aGenJava.append("\treturn new String[] { pzMetadataString[4], pzMetadataString[2] };\n");
        aGenJava.append("}\n");
        aGenJava.append("\n}\n");
          return (useClassName);
      }

    /**
     * Writes the body of the versioned method: for a blocked function a statement that throws a
     * diagnostic, otherwise the rule's Java source after an injection check, or, when that check
     * throws, a statement that throws its message. Either way the failure is deferred until the
     * function is run.
     */
    private void generateOneFunctionBody(LibFunctionDef aFuncPage, StringBuilder aGenJava)
      {
        String available = aFuncPage.pyRuleAvailable;
        // convention for error message: "Function: acme:US:UsFunctions, 'tax.GetTax' (06-01-01) is blocked."
        //   so we need the library name and the ruleset name and the version

        if ("blocked".equalsIgnoreCase(available))
          {
            // The locked version is preferred in the message, falling back to the instance's own
            // version when it is empty.
            String functionVersion = aFuncPage.pxInstanceLockedRuleSetVersion;
            if ((functionVersion == null) || (functionVersion.length() == 0))
              functionVersion = aFuncPage.pyRuleSetVersion;
            StringBuilder diagnostic = StringBuilderFactory.acquire(256);
            diagnostic.append("Function: ").append(aFuncPage.pyRuleSet).append(", '")
                      .append(aFuncPage.pyLibraryName).append(".").append(aFuncPage.pyFunctionName)
                      .append("' (").append(functionVersion).append(") is blocked and cannot be executed.");
            String diagnosticStr = StringBuilderFactory.exchangeForString(diagnostic);
            oLog.info(diagnosticStr);
            aGenJava.append("throw new PRRuntimeException(\"")
                    .append(diagnosticStr).append("\");");
          }
        else
          {
            // check the function source for java code injection
            String javaCode = aFuncPage.pyJavaSource;
            try
              {
                // The check uses the release the rule was created in; an exception here replaces
                // the whole body with the throw statement below.
                PREngineProvider.getSession().getJavaInjectionHandler().checkForJavaCodeInjection(javaCode, aFuncPage.pxCreatedInPRPCVersion, "", aFuncPage.pyFunctionName);
                aGenJava.append(javaCode);
              }
            catch (Exception ex)
              {
                aGenJava.append("throw new PRRuntimeException(\"")
                        .append(ex.getMessage())
                        .append("\");");
              }
          }
      }

    /**
     * Writes one static field per library static that has both a type and a name, initialised when
     * a value is given, and returns the definition's mStaticDefsValid flag. A private type becomes
     * protected and a type with no modifier gets protected, since the function classes extend the
     * library class and must reach the fields; a type already starting with public or protected
     * keeps its modifier.
     */
    private boolean generateLibraryStaticVariables(LibLibraryDef aLibPage, StringBuilder aGenJava,
                                                          ClipboardPage aSubstituteFunction)
    {
    aGenJava.append("\n");
    String type;
    String name;
    String value;
  	for (LibLibraryDef.LibStaticDefinition staticVar: aLibPage.mStaticDefinitions)
  		{
		    type = staticVar.pyType;
		    name = staticVar.pyName;
		    value = staticVar.pyValue;

            // check the static value for java code injection
            String ruleCreatedVersion = (aSubstituteFunction != null) ? aSubstituteFunction.getString("pxCreatedInPRPCVersion") : aLibPage.pxCreatedInPRPCVersion;
            // The injection check uses the substitute function's creation release when one is
            // being built, otherwise the library's.
            PREngineProvider.getSession().getJavaInjectionHandler().checkForJavaCodeInjection(value, ruleCreatedVersion, "", aLibPage.pyLibraryName);

			// Default modifier for every static whose type text does not start with public or
			// protected.
			String prefix = "protected ";
			if (type.startsWith("public") || type.startsWith("protected"))
			  {
			    prefix = "";
			  }
			else if (type.startsWith("private"))
			  {
			    // e.g. "private int" becomes "int", so the field is written as protected static
			    // int.
			    type = type.substring(7).trim();
			  }
			// build the declaration
			if ((type.length()  > 0) && (name.length() > 0))
			{
				// A static with no type or no name is left out of the source without any message.
				aGenJava.append(prefix).append("static ").append(type).append(" ").append(name);
				if (value.length() > 0)
					aGenJava.append(" = ").append(value);
				aGenJava.append(";\n");
			}
		}
        aGenJava.append("\n");
        return (aLibPage.mStaticDefsValid);
	}

	/**
	 * Writes the import block in a fixed order: the standard generated imports, the two override
	 * groups, the standard library imports, then library and function imports, each of the last
	 * two only when non-empty.
	 */
	private void generateImports(StringBuilder aGenJava, List<String> aLibraryImports, List<String> aFunctionImports)
      {
        String packageName;
        // The leading blank line separates the imports from the package line written by the
        // caller.
        aGenJava.append("\n");
        aGenJava.append(PRCodeConstants.sPRImports.toString());
        // try to put these overrides above the required imports
        aGenJava.append("// to explicitly override v2 Pega.*\n");
        for (String one : sArOverrideV2PegaImports)
          aGenJava.append("import ").append(one).append(";\n");
        aGenJava.append("// to explicitly override v3 implicit imports\n");
        for (String one : sArOverrideV3PegaImports)
          aGenJava.append("import ").append(one).append(";\n");
        for (String one : sArStandardLibraryImports)
          aGenJava.append("import ").append(one).append(";\n");

        if (!aLibraryImports.isEmpty())
          {
            aGenJava.append("// library specific imports follow\n");
            for (Iterator<String> importIter = aLibraryImports.iterator(); importIter.hasNext();)
              {
                packageName = importIter.next ();
                aGenJava.append("import ").append(packageName).append(";\n");
              }
          }
        if (!aFunctionImports.isEmpty())
          {
            aGenJava.append("// function specific imports follow\n");
            for (Iterator<String> importIter = aFunctionImports.iterator(); importIter.hasNext();)
              {
                packageName = importIter.next ();
                aGenJava.append("import ").append(packageName).append(";\n");
              }
          }
        aGenJava.append("\n");
      }

    /**
     * Writes a class Javadoc listing the fields from which the function class name was derived, so
     * generated source can be traced back to its rule instance.
     */
    private void generateOneFunctionJavadocForClass(LibFunctionDef aFunctionPage, StringBuilder aGenJava)
      {
        String libraryName = aFunctionPage.pyLibraryName;
        String functionName = aFunctionPage.pyMethodName;
        String functionRuleset = aFunctionPage.pyRuleSet;
        String functionVersion = aFunctionPage.pyRuleSetVersion;
        String libraryRuleset = aFunctionPage.mDerivedLibraryRuleSetName;    // "derived" from function
		aGenJava.append("/**\n")
                .append(" * Class derived from function instance:\n")
                .append(" *   pzInsKey: ").append(aFunctionPage.pzInsKey).append("\n");
        aGenJava.append("\n *   function instance fields used for class name derivation:\n");
        aGenJava.append(" *            lockedRulesetName = ").append(aFunctionPage.pxInstanceLockedRuleSet).append("\n");
        aGenJava.append(" *         lockedRulesetVersion = ").append(aFunctionPage.pxInstanceLockedRuleSetVersion).append("\n");
        aGenJava.append(" *          instanceRulesetName = ").append(aFunctionPage.pyRuleSet).append("\n");
        aGenJava.append(" *       instanceRulesetVersion = ").append(aFunctionPage.pyRuleSetVersion).append("\n");
        aGenJava.append(" *   explicitLibraryRulesetName = ").append(aFunctionPage.mExplicitRuleSetName).append("\n");

        aGenJava.append("\n *   selected derived values for class name:\n");
        aGenJava.append(" *       libraryName = ").append(libraryName).append("\n");
        aGenJava.append(" *      functionName = ").append(functionName).append("\n");
        aGenJava.append(" *   functionRuleset = ").append(functionRuleset).append("\n");
        aGenJava.append(" *   functionVersion = ").append(functionVersion).append("\n");
        aGenJava.append(" *    libraryRuleset = ").append(libraryRuleset).append("\n");
        aGenJava.append(" */\n");
      }

	private void generateOneFunctionJavadocForFunction(LibFunctionDef aFuncPage, StringBuilder aGenJava)
      {
		aGenJava.append("/**\n");
        boolean haveFirstSentence = false;

		String theText = aFuncPage.pyLabel;	// text
		if ((theText != null) && (theText.length() > 0))
          {
      		aGenJava.append(" * ").append(wrapJavadocLine(theText));
            if (!theText.endsWith("."))
              aGenJava.append('.');	  // will terminate Javadoc for first sentence
            haveFirstSentence = true;
            aGenJava.append("\n * <p>\n");
          }

		theText = aFuncPage.pyDescription;	// text
		if ((theText != null) && (theText.length() > 0))
          {
      		aGenJava.append(" * ").append(wrapJavadocLine(theText));
            if (!haveFirstSentence)
              {
                if (!theText.endsWith("."))
                  aGenJava.append('.');	  // will terminate Javadoc for first sentence
                haveFirstSentence = true;
              }
            aGenJava.append("\n * <p>\n");
          }

		theText = aFuncPage.pyUsage;	// text
		if ((theText != null) && (theText.length() > 0))
          {
      		aGenJava.append(" * ").append(wrapJavadocLine(theText));
            if (!haveFirstSentence)
              {
                if (!theText.endsWith("."))
                  aGenJava.append('.');	  // will terminate Javadoc for first sentence
                haveFirstSentence = true;
              }
            aGenJava.append("\n * <p>\n");
          }

	    aGenJava.append(" * RuleSet ")
	    		.append(aFuncPage.pyRuleSet).append(" ")
	            .append(aFuncPage.pyRuleSetVersion).append("\n * <P>\n");
	    aGenJava.append(" *      Add: ")
	    		.append(aFuncPage.pxCreateOpName)
	    		.append(" (").append(aFuncPage.pxCreateOperator)
	    		.append(" [").append(aFuncPage.pxCreateSystemID)
	    		.append("]) ").append(aFuncPage.pxCreateDateTime)
	    		.append("<br>\n");

        // The update, import and moved-from ruleset lines appear only when their date or ruleset
        // value is set.
        theText = aFuncPage.pxUpdateDateTime;
		if ((theText != null) && (theText.length() > 0))
		  {
            aGenJava.append(" *   Update: ")
		    		.append(aFuncPage.pxUpdateOpName)
		    		.append(" (").append(aFuncPage.pxUpdateOperator)
		    		.append(" [").append(aFuncPage.pxUpdateSystemID)
		    		.append("]) ").append(aFuncPage.pxUpdateDateTime)
		    		.append("<br>\n");
		  }

        theText = aFuncPage.pxMoveImportDateTime;
		if ((theText != null) && (theText.length() > 0))
		  {
        	aGenJava.append(" * Imported: ")
		    		.append(aFuncPage.pxMoveImportOperName)
		    		.append(" (").append(aFuncPage.pxMoveImportOperId)
		    		.append(" [").append(aFuncPage.pxMoveFromSystem)
		    		.append("]) ").append(aFuncPage.pxMoveImportDateTime)
		    		.append("<br>\n");
		  }

        theText = aFuncPage.pxMoveOriginalRuleSet;
		if ((theText != null) && (theText.length() > 0))
		  {
			aGenJava.append(" * Original: RuleSet ")
		    		.append(aFuncPage.pxMoveOriginalRuleSet)
		    		.append(" ").append(aFuncPage.pxMoveOriginalRuleSetVersion).append("<P>\n");
		  }

        for (LibFunctionDef.FuncParameterDefinition paramPage : aFuncPage.mParameterListDefinition)
	      {
	        String paramName = paramPage.pyParameterName;
	        String paramType = paramPage.pyParameterType;
	        String passingMode = paramPage.pyParameterMode;
	        String paramUsage =  paramPage.pyParameterUsage;

	        // Parameters without a name or type get no @param tag.
	        if ((paramName.length() > 0) && (paramType.length() > 0))
              {
		        aGenJava.append(" * @param ").append(paramName);
		        // A passing mode that is empty or "?" counts as unset, so only the name is
		        // written.
		        if ((passingMode != null) && (passingMode.length() != 0) &&
                    ("?".equals(passingMode) == false))
			      {
                    aGenJava.append(" , ").append("passing mode - ").append(passingMode).append(" , ");
		            if (paramUsage != null && paramUsage.length() > 0)
				      {
                        aGenJava.append("Usage ").append(paramUsage);
				      }
                   }
                aGenJava.append(". \n");
	        }
	      }

        String returnType = aFuncPage.pyReturnType;
	    aGenJava.append(" * @return ").append(returnType).append("\n");

		for (String exception : aFuncPage.pyThrowsExceptions)
		  {
            if (exception.length() > 0)
          	 aGenJava.append(" * @throws ").append(exception).append("\n");
		  }
	    aGenJava.append(" */\n");
      }

    /**
     * Same layout as the function Javadoc, built from the library rule: text blocks, ruleset line
     * and audit lines, with no parameter tags.
     */
    private void generateLibraryJavadocForClass(LibLibraryDef aLibPage, StringBuilder aGenJava)
      {
		aGenJava.append("/**\n");
        boolean haveFirstSentence = false;

        String theText = aLibPage.pyLabel;	// Label value
        if ((theText != null) && (theText.length() > 0))
          {
            aGenJava.append(" * ").append(wrapJavadocLine(theText));
            if (!theText.endsWith("."))
               aGenJava.append('.');	  // will terminate Javadoc for first sentence
            haveFirstSentence = true;
            aGenJava.append("\n * <p>\n");
          }

        theText = aLibPage.pyDescription;	// Description value
        if ((theText != null) && (theText.length() > 0))
          {
            aGenJava.append(" * ").append(wrapJavadocLine(theText));
            if (!haveFirstSentence)
              {
                if (!theText.endsWith("."))
                  aGenJava.append('.');	  // will terminate Javadoc for first sentence
                haveFirstSentence = true;
              }
            aGenJava.append("\n * <p>\n");
          }

        theText = aLibPage.pyUsage;	// Usage value
        if ((theText != null) && (theText.length() > 0))
          {
            aGenJava.append(" * ").append(wrapJavadocLine(theText));
            if (!haveFirstSentence)
              {
                if (!theText.endsWith("."))
                  aGenJava.append('.');	  // will terminate Javadoc for first sentence
                haveFirstSentence = true;
              }
            aGenJava.append("\n * <p>\n");
          }

        aGenJava.append(" * RuleSet ")
        		.append(aLibPage.pyRuleSet).append(" ")
        		.append(aLibPage.pyRuleSetVersion).append("\n * <P>\n");
        aGenJava.append(" *      Add: ")
        		.append(aLibPage.pxCreateOpName)
        		.append(" (").append(aLibPage.pxCreateOperator).append(" [").append(aLibPage.pxCreateSystemID).append("]) ")
        		.append(aLibPage.pxCreateDateTime).append("<br>\n");

        theText = aLibPage.pxUpdateDateTime;		// Last update values
		if ((theText != null) && (theText.length() > 0))
		  {
		    aGenJava.append(" *   Update: ")
		        	.append(aLibPage.pxUpdateOpName)
		        	.append(" (").append(aLibPage.pxUpdateOperator)
		        	.append(" [").append(aLibPage.pxUpdateSystemID).append("]) ").append(aLibPage.pxUpdateDateTime)
		        	.append("<br>\n");
		  }

        theText = aLibPage.pxMoveImportDateTime;	// Imported values
		if ((theText != null) && (theText.length() > 0))
		  {
		    aGenJava.append(" * Imported: ")
		        	.append(aLibPage.pxMoveImportOperName)
		        	.append(" (").append(aLibPage.pxMoveImportOperId)
		        	.append(" [").append(aLibPage.pxMoveFromSystem).append("]) ").append(aLibPage.pxMoveImportDateTime)
		        	.append("<br>\n");
		  }

        theText = aLibPage.pxMoveOriginalRuleSet;	// Original ruleset & version, if rule was imported
		if ((theText != null) && (theText.length() > 0))
		  {
		    aGenJava.append(" * Original: RuleSet ").append(aLibPage.pxMoveOriginalRuleSet)
		        	.append(" ").append(aLibPage.pxMoveOriginalRuleSetVersion).append("<br>\n");
		  }

	    aGenJava.append(" */\n");
      }

/**
 * Writes the new-API stub for every signature and, before it, an old-API stub when the function
 * still uses the old API.
 */
private void generateStubAndMetaDataFunctions(LibLibraryDef aLibDef, LibFunctionDef aRepresentativeFunction, StringBuilder aGenJava)
    {
      if (aRepresentativeFunction.mUsesOldAPI == true)
        generateStubFunction(aLibDef, aRepresentativeFunction, aGenJava, APIType.oOld);
      generateStubFunction(aLibDef, aRepresentativeFunction, aGenJava, APIType.oNew);
    }

/**
 * Writes one public static stub named after the method, with new- or old-API return and parameter
 * types; its throws clause lists the function's exceptions and always ends with
 * LibraryFunctionNotFoundException, so the throws keyword never stands alone.
 */
private void generateStubFunction(LibLibraryDef aLibDef, LibFunctionDef aFuncPage, StringBuilder aGenJava, APIType aAPIType)
  {
    aGenJava.append("public static final ");
    aGenJava.append((aAPIType == APIType.oNew) ?
                    aFuncPage.mReturnDefinition.pyParameterType :
                    aFuncPage.mReturnDefinition.pyParameterTypeOldAPI);
    aGenJava.append(" ").append(aFuncPage.pyMethodName).append("(");
    aGenJava.append((aAPIType == APIType.oNew) ?
                    aFuncPage.mParameterListForDefinition :
                    aFuncPage.mParameterListForDefinitionOldAPI);
    aGenJava.append(") ");

    aGenJava.append(" throws ");
    for (String exception : aFuncPage.pyThrowsExceptions)
      {
        aGenJava.append(exception).append(", ");
      }
    aGenJava.append("LibraryFunctionNotFoundException");
    aGenJava.append("{\n\n");

    if (aAPIType == APIType.oNew)
      generateStubBodyForNewAPI(aLibDef, aFuncPage, aGenJava);
    else
      generateStubBodyForOldAPI(aFuncPage, aGenJava);
    aGenJava.append("}\n\n");

    // New-API stubs of functions flagged for metadata also get pzGetMetaData_<method>, which
    // resolves the function by reflection with null arguments and casts the result to String[].
    if (aFuncPage.mShouldGenerateMetadata && (aAPIType == APIType.oNew))
      aGenJava.append("public static final String[] pzGetMetaData_").append(aFuncPage.pyMethodName)
              .append("(").append(aFuncPage.mParameterListForDefinition)
              .append(") {\n\t").append("return (String[])LibrarySupport.resolveAndInvokeFunctionViaReflection(\n\t")
              .append("\"").append(aLibDef.mLibraryClassName).append("\", \"")
              .append(aFuncPage.pyFunctionName).append("\", null);\n")
              .append("}\n\n");
  }

/**
 * Writes a stub body that packs the arguments into an Object array and dispatches through
 * LibrarySupport.resolveAndInvokeFunctionViaReflection by library class name and unique function
 * name.
 */
private void generateStubBodyForNewAPI(LibLibraryDef aLibDef, LibFunctionDef aFunc, StringBuilder aGenJava)
  {
    Iterator<String> exIter;
    String exception;
    boolean hasThrowException = (aFunc.pyThrowsExceptions != null) &&(aFunc.pyThrowsExceptions.isEmpty() == false);

    aGenJava.append(" Object pzReturnValue = null;\n");
    aGenJava.append("Object[] actualArgs = new Object[] {").append(aFunc.mParameterListForReflection).append("};\n");

    // A try block is only needed when declared exceptions must be unwrapped from
    // FunctionInvocationException.
    if (hasThrowException)
       aGenJava.append("try {\n");

    aGenJava.append(" pzReturnValue = LibrarySupport.resolveAndInvokeFunctionViaReflection(\n\t")
            .append("\"").append(aLibDef.mLibraryClassName).append("\", \"").append(aFunc.pyFunctionName).append("\", actualArgs);\n");
    if (hasThrowException)
      {
        // rethrow the declared checked exceptions
        exIter = aFunc.pyThrowsExceptions.iterator();
        exception = exIter.next();
        // The cause is tested against each declared exception in order and rethrown as that type,
        // and any other cause rethrows the wrapper, e.g. if (t instanceof IOException) throw ...;
        // else if (t instanceof SQLException) throw ...; else throw ex.
        aGenJava.append("} catch (FunctionInvocationException ex) {\n")
                .append("\tThrowable t = ex.getCause();\n")
                .append("\tif (t instanceof ").append(exception).append(") {\n")
                .append("\t\tthrow (").append(exception).append(") t;\n")
                .append("\t}");
        while (exIter.hasNext())
          {
              exception = exIter.next();
              aGenJava.append("\telse if (t instanceof ").append(exception).append(") {\n")
                      .append("\t\tthrow (").append(exception).append(") t;\n")
                      .append("\t}");
          }
        aGenJava.append("else {\n")
                .append("\t\tthrow ex;\n");
      	aGenJava.append("\t}\n")
             	.append("}\n");
      }
    // Non-void stubs return pzReturnValue wrapped in the function's mReturnReflectivePrefix and
    // mReturnReflectiveSuffix.
    if (!"void".equals(aFunc.pyReturnType))
       aGenJava.append(aFunc.mReturnReflectivePrefix).append("pzReturnValue").append(aFunc.mReturnReflectiveSuffix)
               .append(";\n");
  }

/**
 * Writes an old-API stub body that converts each legacy argument to its new-API form and calls the
 * new-API stub of the same method name, so both APIs end in the same reflective dispatch.
 */
private void generateStubBodyForOldAPI(LibFunctionDef aFuncPage, StringBuilder aGenJava)
  {
    String paramType;
    String paramName;

    // convert the old API parameters and call the new API function
    String returnType = aFuncPage.mReturnDefinition.pyParameterTypeOldAPI;
    String functionName = aFuncPage.pyMethodName;

	StringBuilder parameterList = new StringBuilder(512);
    // Placeholder name used by a Page return wrapper until an Activity parameter supplies the real
    // name.
    String publicAPIName = "NeedPublicAPIParameter";

	for (LibFunctionDef.FuncParameterDefinition paramPage : aFuncPage.mParameterListDefinition)
	  {
		paramName = paramPage.pyParameterName;
		paramType = paramPage.pyParameterTypeOldAPI;

		// Each argument is preceded by ", "; the leading separator is removed after the loop.
		parameterList.append(", ");

		if (paramPage.mReferencesOldAPI == true)
		  {
			// Activity arguments pass their public API object, and the parameter name is kept for
			// a Page return.
			if ("Activity".equals(paramType) || "Pega.Activity".equals(paramType))
			  {
		        publicAPIName = paramName;	// save this in case of return type conversion
				parameterList.append(paramName).append(".getPublicAPI()");
			  }
			else if ("Page".equals(paramType) || "Pega.Page".equals(paramType))
			  {
				// Page and Property arguments are first converted into local _V3 variables guarded
				// by a null check, so a null legacy argument passes null.
				parameterList.append(paramName).append("_V3");
				aGenJava.append("ClipboardPage ").append(paramName).append("_V3 = null;\n");
				aGenJava.append("if (").append(paramName).append(" != null) {\n")
                        .append(paramName).append("_V3 = ").append(paramName).append(".getRefPage();\n}\n");
			  }
			else if ("Property".equals(paramType) || "Pega.Property".equals(paramType))
			  {
				parameterList.append(paramName).append("_V3");
				aGenJava.append("ClipboardProperty ").append(paramName).append("_V3 = null;\n");
				aGenJava.append("if (").append(paramName).append(" != null) {\n")
				        .append(paramName).append("_V3 = ").append(paramName).append(".getClipboardProperty();\n}\n");
			  }
			else if ("BuildStream".equals(paramType))
			  {
		        parameterList.append(paramName).append(".getTools()");
			  }
			else
			  {
				parameterList.append(paramName);
			  }
		  }
		else
		  {
			parameterList.append(paramName);
		  }
	  }
	//trim
	if (parameterList.length() >= 2)
	   parameterList.delete(0, 2);

	// e.g. for parameters (Activity tools, Page p, String s) the call becomes
	// name(tools.getPublicAPI(), p_V3, s), prefixed by return unless the return type is void or
	// empty.
	if ((returnType.length() > 0) && (!"void".equals(returnType)))
		{
			aGenJava.append("return ");
		}

	// wrap the result if the return type needs a conversion
	boolean returnConstructor = false;
	// A Page return is rebuilt as new Page(<activity>.getPublicAPI(), result), with the extra
	// closing parenthesis added after the call.
	if ("Page".equals(returnType) || "Pega.Page".equals(returnType))
	   {
		 returnConstructor = true;
		 aGenJava.append("new Page(").append(publicAPIName).append(".getPublicAPI(), ");
	   }

	// call the function
    aGenJava.append(functionName).append("(").append(parameterList.toString());
    if (returnConstructor)
       aGenJava.append(')');
    aGenJava.append(");\n");
  }

    /**
     * Writes a queryFunctionByName that always returns null, for libraries with no functions, so
     * the locator can still call it on every library.
     */
    private void generateQueryFunctionShell(StringBuilder aGenJava)
      {
        aGenJava.append("/**\n * Function Variation Accessor\n */\n\n");

        aGenJava.append("\n");
        aGenJava.append("\tpublic static List queryFunctionByName( String aFunctionKey ) {\n");
        aGenJava.append("\t\treturn null;\n");
        aGenJava.append("\t}\n");
        aGenJava.append("\n");
      }

    /**
     * Writes initalizeFunctionsList, which fills mFunctionsList from the function tree with one
     * list per "method:count" key holding one parameter list per signature, and a
     * queryFunctionByName that fills the map on first use and returns the list for a key or null.
     */
    private void generateQueryFunction(LibLibraryDef aLibDef, StringBuilder aGenJava)
      {
        // the query function is derived from aLibDef.mFunctionTree

        String methodName;			// the alphabetized primary key
        String mapKey;    // map key for library's query function

        aGenJava.append("\n");
        aGenJava.append("\tprivate static void initalizeFunctionsList() {");

        aGenJava.append("\n");

        // Capacity is the function count times 1.25 rounded up, e.g. 8 functions give 10.
        aGenJava.append("\t\tmFunctionsList = new HashMap(" + (int) (Math.ceil(aLibDef.mFunctionList.size() * 1.25)) + ");\n");
		aGenJava.append("\n");
        aGenJava.append("\t\tArrayList listOfLists = null;\n");
        aGenJava.append("\t\tArrayList listOfParameters = null;\n");
        aGenJava.append("\t\tArrayList listOfRuleRefDataMap = null;\n");
        aGenJava.append("\t\tHashMap ruleRefDataMap = null;\n");
        aGenJava.append("\t\tHashMap mFunctionMetaData = null;\n");
        aGenJava.append("\t\tArrayList listOfkeys = null;\n");

		for (Iterator<String> methodIter = aLibDef.mFunctionTree.keySet().iterator(); methodIter.hasNext();)
        {
			methodName = methodIter.next();
		    Map<Integer, Map<String, Map<String, Map<String, LibFunctionDef>>>> mapByCount = aLibDef.mFunctionTree.get(methodName);

          	for (Iterator<Integer> countIterator = mapByCount.keySet().iterator(); countIterator.hasNext();)
            {
           		Integer count = countIterator.next();
              	Map<String, Map<String, Map<String, LibFunctionDef>>> mapBySignature = mapByCount.get(count);
              	mapKey = methodName + ":" + count.toString();      // map key for library's query function

              	// add map for function
              	aGenJava.append("\n");
				aGenJava.append("\t\tlistOfLists = new ArrayList(" + mapBySignature.size() + ");\n");

				// Process first level (function signature)
				for (Iterator<String> signatureIter = mapBySignature.keySet().iterator(); signatureIter.hasNext();)
				{
                   String signature = signatureIter.next();
				   // The representative of each signature supplies the name, return and parameter
				   // descriptors.
				   LibFunctionDef func = aLibDef.mRepresentativeSignatureMap.get(signature);

					//add the function
					aGenJava.append("\t\tlistOfParameters = new ArrayList(" + (func.mParameterCount + 2) + ");\n");
					aGenJava.append("\t\t{\n");

					// function name
		            aGenJava.append("\t\t\tlistOfParameters.add(\"" + func.pyFunctionName + "\");\n");

					// return object desc
					aGenJava.append("\t\t\tlistOfParameters.add(" + func.mReturnDefinition.mQueryDescriptorText + ");\n");

					// add the arguments - if any
					for (LibFunctionDef.FuncParameterDefinition param : func.mParameterListDefinition)
						aGenJava.append("\t\t\tlistOfParameters.add(" + param.mQueryDescriptorText + ");\n");

					// add rule reference meta data, if any
					if(func.mRuleRefDef != null && func.mRuleRefDef.refList != null && !func.mRuleRefDef.refList.isEmpty())
					{
						// Rule reference metadata is added as a final map element, and only when
						// the function has references.
						aGenJava.append("\t\t\tlistOfRuleRefDataMap = new ArrayList("+ func.mRuleRefDef.refList.size() +");\n");
						for(Map refMetaData : func.mRuleRefDef.refList)
						{
							aGenJava.append("\t\t\truleRefDataMap = new HashMap("+ refMetaData.size() +");\n");
							Iterator itr = refMetaData.entrySet().iterator();
							while(itr.hasNext())
							{
							    Map.Entry keyRefEntry = (Map.Entry)itr.next();
							    // pyKeyDefListObj is not needed
							    if(((String)keyRefEntry.getKey()).equals("pyKeyDefListObj"))
								    continue;
							    // the key list is written as a list of its own
							    if(((String)keyRefEntry.getKey()).equals("pyKeyDefList"))
							    {
								    // The key list becomes its own ArrayList; each entry is
								    // written as raw Java expression text, unlike the other
								    // values, which are quoted.
								    List keyList = (List)keyRefEntry.getValue();
									aGenJava.append("\t\t\tlistOfkeys = new ArrayList("+ keyList.size() +");\n");
									Iterator keyListItr = keyList.iterator();
									while(keyListItr.hasNext())
									{
										String keyData = (String)keyListItr.next();
										aGenJava.append("\t\t\tlistOfkeys.add("+keyData+");\n");
								    }
									aGenJava.append("\t\t\truleRefDataMap.put(\"pyKeyDefList\",listOfkeys);\n");
									continue;
							    }
						        // Every other entry is written as a quoted key and a quoted value.
						        aGenJava.append("\t\t\truleRefDataMap.put(\"" + (String)keyRefEntry.getKey() +"\",\"" +(String)keyRefEntry.getValue()+"\");\n");
							}
							aGenJava.append("\t\t\tlistOfRuleRefDataMap.add(ruleRefDataMap);\n");
						}
						aGenJava.append("\t\t\tmFunctionMetaData =  new HashMap(1);\n");
						aGenJava.append("\t\t\tmFunctionMetaData.put(\"ruleRefMetaData\",listOfRuleRefDataMap );\n");
						aGenJava.append("\t\t\tlistOfParameters.add(mFunctionMetaData);\n");
					}

					aGenJava.append("\t\t\tlistOfLists.add(listOfParameters);\n");
					aGenJava.append("\t\t}\n");
				}
				// e.g. mFunctionsList.put("GetTax:2", listOfLists), the key format the locator
				// builds from a name and a parameter count.
				aGenJava.append("\t\tmFunctionsList.put(\"" + mapKey + "\", listOfLists);\n");
            }
		  	aGenJava.append("\n");
		  }

        aGenJava.append("\t}\n");
        aGenJava.append("\n");

		aGenJava.append("\t/**\n \t* Function Variation Accessor\n \t*/\n");
        aGenJava.append("\n");
        aGenJava.append("\tpublic static List queryFunctionByName( String aFunctionKey ) {\n");
        aGenJava.append("\n");
        // Fills the map on first use when no static initializer was written.
        aGenJava.append("\t\tif(mFunctionsList == null) {\n");
        aGenJava.append("\t\t\tinitalizeFunctionsList();\n");
        aGenJava.append("\t\t}\n");

        aGenJava.append("\t\tif(oLog.isDebugEnabled()) {\n");
        aGenJava.append("\t\t\toLog.debug(\"Inside ");
        aGenJava.append(aLibDef.pyRuleSet);
        aGenJava.append(" " + aLibDef.pyLibraryName);
        aGenJava.append(" queryFunctionByName(), aFunctionKey=\" + aFunctionKey);\n");
        aGenJava.append("\t\t}\n");

        aGenJava.append("\t\tArrayList func = null;\n");
        aGenJava.append("\t\tArrayList listOfFunctions = (ArrayList)mFunctionsList.get( aFunctionKey );\n");
        // A key with no entry and an empty list both give null.
        aGenJava.append("\t\tif( listOfFunctions == null )\n");
        aGenJava.append("\t\t\treturn null;\n");
        aGenJava.append("\t\tif( listOfFunctions.size() < 1 )\n");
        aGenJava.append("\t\t\treturn null;\n");
        aGenJava.append("\n");

        aGenJava.append("\t\treturn listOfFunctions;\n");

        aGenJava.append("\t}\n");
        aGenJava.append("\n");
      }


	/**
	 * Builds the locator class source from "<ruleset>.<libraryName>" keys: sorts them, splits each
	 * at the first dot, and writes prolog, static list, query function, check functions and epilog
	 * in that order. The sort is needed because isNewLibrary uses a binary search, and it keeps
	 * keys of one ruleset next to each other for the grouped branches in the query function.
	 */
	private void generateLocator(StringBuilder aGenJava, List<String> aLibList)
	  {
		// generates the locator class from the list of libraries
		// (each stored as "<ruleset>.<libraryName>")

		String ruleset;
		String libraryName;

		// Sorts the caller's list in place.
		Collections.sort(aLibList);
		List<String[]> libNameList = new ArrayList<String[]>(aLibList.size());
		int idx;
		for (String compositeName : aLibList)
		  {
		    idx = compositeName.indexOf('.');
		    // Both parts are trimmed, matching the trimming isNewLibrary applies to its own
		    // arguments.
		    ruleset = compositeName.substring(0, compositeName.indexOf('.')).trim();
		    libraryName = compositeName.substring(idx + 1, compositeName.length()).trim();
		    libNameList.add(new String[] {ruleset, libraryName});
		  }

	    this.generateLocatorProlog(aGenJava);
	    this.generateLocatorStaticBlock(aGenJava, libNameList);
	    this.generateLocatorQueryFunction(aGenJava, libNameList);
        this.generateLocatorLibraryCheckFunction(aGenJava);
        this.generateLocatorEpilog(aGenJava);
	  }

	private void generateLocatorProlog(StringBuilder aGenJava)
	  {
		aGenJava.setLength(1);
		aGenJava.setLength(0);
		aGenJava.append(PRCodeConstants.sCopyright.toString());
		aGenJava.append("package ").append(LibraryFunctionCommons.sPackageName)
			    .append(";\n\n");
        aGenJava.append("import com.lanritec.belvarex.pub.*;\n");
		aGenJava.append("import com.lanritec.belvarex.pub.clipboard.*;\n");
		aGenJava.append("import com.lanritec.belvarex.pub.context.*;\n");
		aGenJava.append("import com.lanritec.belvarex.pub.database.RulesetContext;\n");
		aGenJava.append("import com.lanritec.belvarex.priv.*;\n\n");
		aGenJava.append("import com.lanritec.belvarex.priv.factory.StringBufferFactory;\n");
        aGenJava.append("import java.util.*;\n\n");

        aGenJava.append("/**\n * function to retrieve all overloads of a named library function\n */\n");
		aGenJava.append("\n");
		//Class Definition
		aGenJava.append("public class pega_rules_rule_utility_library {\n");
		aGenJava.append("\n");

		aGenJava.append("\tprivate static final LogHelper oLog = new LogHelper(pega_rules_rule_utility_library.class);\n");
		// mLibraryList is filled once by the static block written next and is unmodifiable.
		aGenJava.append("\tprivate static final List mLibraryList;\n");

		aGenJava.append("\n");
	  }

	private void generateLocatorEpilog(StringBuilder aGenJava)
	  {
		aGenJava.append("}\t// end of class pega_rules_rule_utility_library\n");
		aGenJava.append("\n");
	  }
	private void generateLocatorLibraryCheckFunction(StringBuilder aGenJava)
	  {
  		aGenJava.append("\tpublic static boolean isNewLibrary(String aRuleSetName, String aLibraryName) {\n");
  		// Binary search needs mLibraryList sorted, which generateLocator ensures before writing
  		// it.
  		aGenJava.append("\t\treturn Collections.binarySearch(mLibraryList, (aRuleSetName.trim() + \".\" + aLibraryName.trim())) >= 0;\n");
  		aGenJava.append("\t}\n\n");

		aGenJava.append("\tpublic static List getExistingLibraries() {\n");
		aGenJava.append("\t\treturn mLibraryList;\n");
		aGenJava.append("\t}\n");
	  }

	/**
	 * Writes the static block that lists every library as "<ruleset>.<libraryName>" in the given
	 * order and wraps the list as unmodifiable.
	 */
	private void generateLocatorStaticBlock(StringBuilder aGenJava, List<String[]> aLibList)
	  {
		// static initializer for the list of libraries
		aGenJava.append("\tstatic {\n");

		aGenJava.append("\t\tList libraryList = new ArrayList("+ aLibList.size() + ");\n");

		for (String[] pair : aLibList)
		  {
			aGenJava.append("\t\tlibraryList.add(\"").append(pair[0]).append(".")
			                                         .append(pair[1]).append("\");\n");
		  }

		aGenJava.append("\t\tmLibraryList = Collections.unmodifiableList(libraryList);\n");
		aGenJava.append("\t}\n");
	  }

	/**
	 * Writes the locator's queryFunctionByName(context, name, count): it builds the key
	 * "name:count", walks the rulesets from the context or, without one, from the thread's
	 * security snapshot, and for each ruleset calls queryFunctionByName on every library of that
	 * ruleset, collecting the results. It returns the combined list, or null when nothing was
	 * found.
	 */
	private void generateLocatorQueryFunction(StringBuilder aGenJava, List<String[]> aLibList)
	  {
		aGenJava.append("\tpublic static List queryFunctionByName( RulesetContext aRulesetContext, String aFunctionName, int aParameterCount ) {\n");
		aGenJava.append("\n");
		// With no public API on the current thread the generated method returns null at once.
		aGenJava.append("\t\tPegaAPI tools = (PegaAPI)ThreadContainer.get().getPublicAPI();\n");
		aGenJava.append("\t\tif( tools == null )\n");
		aGenJava.append("\t\t\treturn null;\n");
		aGenJava.append("\n");
		aGenJava.append("\t\tArrayList item = new ArrayList();\n");
		aGenJava.append("\n");
		aGenJava.append("\t\tString ruleset = \"\";\n");
		aGenJava.append("\t\tClipboardPage securityPage = null;\n");
		aGenJava.append("\t\tClipboardProperty ruleSetListProp = null;\n");
		aGenJava.append("\t\tList ruleSetList = null;\n");
		aGenJava.append("\t\tIterator itr = null;\n");
		aGenJava.append("\t\tStringBuffer sb = StringBufferFactory.acquire(aFunctionName.length()+10);\n");
		aGenJava.append("\t\tsb.append(aFunctionName).append(\":\").append(aParameterCount);\n");
		aGenJava.append("\t\tString functionKey = StringBufferFactory.exchangeForString(sb);\n");
		aGenJava.append("\t\tif (aRulesetContext == null) {\n");
		aGenJava.append("\t\t\truleSetListProp = tools.getProperty(\"pxThread.pxSecuritySnapshot.pxUserRuleSets\");\n");
		aGenJava.append("\t\t\titr = ruleSetListProp.iterator();\n");
		aGenJava.append("\t\t\tif(oLog.isDebugEnabled()) {\n");
		aGenJava.append("\t\t\t\tint size = ruleSetListProp.size();\n");
		aGenJava.append("\t\t\t\tList<String> rulesets = new ArrayList<String>(size) ;\n");
		aGenJava.append("\t\t\t\tfor (int i = 1 ; i <= size ; i++) {\n");
		aGenJava.append("\t\t\t\t\trulesets.add(ruleSetListProp.getStringValue(i));\n");
		aGenJava.append("\t\t\t\t}\n");
		aGenJava.append("\t\t\t\toLog.debug(\"Inside queryFunctionByName(), pxThread.pxSecuritySnapshot.pxUserRuleSets=\" + rulesets);\n");
		aGenJava.append("\t\t\t}\n");
		aGenJava.append("\t\t} else {\n");
		aGenJava.append("\t\t\truleSetList = aRulesetContext.getListOfRulesets();\n");
		aGenJava.append("\t\t\titr = ruleSetList.iterator();\n");
		aGenJava.append("\t\t\tif(oLog.isDebugEnabled()) {\n");
		aGenJava.append("\t\t\t\toLog.debug(\"Inside queryFunctionByName(), aRulesetContext.getListOfRulesets()=\" + ruleSetList);\n");
		aGenJava.append("\t\t\t}\n");
		aGenJava.append("\t\t}\n");
		aGenJava.append("\n");
		aGenJava.append("\n");
		// Entries are property values from the snapshot or plain strings from the context; names
		// containing '@' are skipped.
		aGenJava.append("\t\twhile (itr.hasNext()) {\n");
		aGenJava.append("\t\t\tif (aRulesetContext == null) {\n");
		aGenJava.append("\t\t\t\truleset = ((ClipboardProperty) itr.next()).getStringValue();\n");
		aGenJava.append("\t\t\t} else {\n");
		aGenJava.append("\t\t\t\truleset = (String) itr.next();\n");
		aGenJava.append("\t\t\t}\n");
		// skip locked rulesets
		aGenJava.append("\t\t\tif( ruleset.indexOf(\"@\") >= 0 )\n\t\t\t\tcontinue;\n");
		aGenJava.append("\n");
		aGenJava.append("\t\t\tList functionList = null;\n");

		// lastRuleSet groups consecutive libraries of one ruleset into a single if branch; each
		// new ruleset closes the previous branch with "} else " and opens its own.
		String lastRuleSet = "";
		for (String[] pair : aLibList)
		  {
			String ruleset = pair[0];
			String libraryName = pair[1];
	        String className = LibraryFunctionCommons.getLibraryClassName(ruleset,libraryName, true);

			// libraries of the same ruleset share one branch
			if (!lastRuleSet.equals(ruleset))
			  {
				if (lastRuleSet.length() > 0)
					aGenJava.append("\t\t\t} else ");
				else
					aGenJava.append("\t\t\t");
				// Entries are matched by the "<ruleset>:" prefix, so ruleset Sales matches
				// Sales:01-01 but not SalesEU:01-01.
				aGenJava.append("if( ruleset.startsWith(\"" + ruleset + ":\") ) {\n");
				lastRuleSet = ruleset;
			  }

			// Each library's own query result is converted by objectifyLibraryList with ruleset,
			// library, name and count, and non-empty results are appended in ruleset-list order.
			aGenJava.append("\t\t\t\tfunctionList = tools.objectifyLibraryList( " + className + ".queryFunctionByName(functionKey), \""+ ruleset + "\", \"" + libraryName + "\", aFunctionName, aParameterCount );\n");
			aGenJava.append("\t\t\t\tif( functionList != null && functionList.size() > 0 )\n");
			aGenJava.append("\t\t\t\t\titem.addAll( functionList );\n");
		  }
		// Closes the last open ruleset branch; no branch was opened when the list is empty.
		if (lastRuleSet.length() > 0)
			aGenJava.append("\t\t\t}\n");

		aGenJava.append("\t\t}\n");
		aGenJava.append("\n");
		aGenJava.append("\t\tif( item.size() > 0 )\n");
		aGenJava.append("\t\t\treturn item;\n");
		aGenJava.append("\t\treturn null;\n");
		aGenJava.append("\t}\n\n");
	  }

	/**
	 * Rebuilds and compiles the locator after one library is added or, with aIsDelete, removed;
	 * adding a library that is already listed changes nothing and returns true.
	 */
	private boolean regenerateLibraryLocator(List<String> aExistingLibraries, ClipboardPage aNewLibrary, boolean aIsDelete)
	  {
		// with eager population the locator library is not used
		if (LibraryMetadataCache.getInstance().isEagerPopulationEnabled())
			{
				return (true);
			}

		// The ruleset is read as .pyRuleSet and the name as pyLibraryName, the same properties
		// invalidateAndDelete sets on its temporary page.
		String newLibraryRuleSet = aNewLibrary.getString(".pyRuleSet");
		String newLibraryName = aNewLibrary.getString("pyLibraryName");

		String newKey = newLibraryRuleSet + "." + newLibraryName;

		List<String> libraryList = new ArrayList<String>(aExistingLibraries.size() + 1);
		for (String compositeName : aExistingLibraries)
		  {
			if (compositeName.equals(newKey))
			  {
		        if (aIsDelete == false)
                   return (true);
                else
                  continue;     // leave the deleted library out of the list
			  }
	        libraryList.add(compositeName);
		  }

        // The new key is appended at the end; generateLocator sorts the list.
        if (aIsDelete == false)
           libraryList.add(newKey);

       // generate the locator from the updated library list
       StringBuilder codeBuffer = StringBuilderFactory.acquire(60*1024);
	   this.generateLocator(codeBuffer, libraryList);

	   // need to compile pega_rules_rule_utility_library class
	   String codeString = codeBuffer.substring(0, codeBuffer.length());
       // The buffer goes back to the pool once its text has been copied out.
       StringBuilderFactory.release(codeBuffer);
	   return (this.compileLocatorLibrary (null, null, codeString));
	  }

	/** {@inheritDoc} */
	public boolean regenerateLibraryLocator(List aExistingLibraries, ClipboardPage aNewLibrary)
	{
	   return this.regenerateLibraryLocator(aExistingLibraries, aNewLibrary, false);
	}

    // compiles the locator library and invalidates the loaded locator class
	private boolean compileLocatorLibrary(ClipboardPage aLibPage, ClipboardPage aPageForMessages, String source)
	  {
    	// The locator always compiles to the same class path, as a live copy without a pulse and
    	// with error logging.
    	String classPath = sPackagePath + "/pega_rules_rule_utility_library";
		List        compilationUnit = new ArrayList(1);
		compilationUnit.add(new String []{classPath, source});

		LibGenerationOptions opts = new LibGenerationOptions(true, false, false, true );
        opts.setShellOnly(false);
		boolean status = this.compileLibraryAndFunctions (classPath, compilationUnit,
				                                          (aPageForMessages == null) ? aLibPage : aPageForMessages, opts);
        if (status)
          {
            String fullClass = LibraryFunctionCommons.sPackageName + ".pega_rules_rule_utility_library";
            // Clearing the cached query handle and invalidating the class makes the next lookup
            // load the new locator.
            oQueryFunctionByNameHandle = null;
            gLoader.invalidate(fullClass);
          }
        return (status);
	  }


	/**
	 * Rewrites unqualified uses of IDatabaseValidationUtils in generated source to the fully
	 * qualified name before compilation.
	 */
	static class ClassNameQualifier
	{
		private ClassNameQualifier() { }

        static final String 	IDatabaseValidationUtilsClassName  			= IDatabaseValidationUtils.class.getSimpleName();
		static final String 	IDatabaseValidationUtilsFullyQualifiedName	= IDatabaseValidationUtils.class.getCanonicalName();
		static final String 	RE_NOT_A_DOT_CAPTURED						= "([^.])";			// Regular expression for a character that is not a dot

		// only unqualified references are replaced, i.e. not "x.IDatabaseValidationUtils"
		static final String		IDatabaseValidationUtilsSearchString		= RE_NOT_A_DOT_CAPTURED + IDatabaseValidationUtilsClassName;
		/**
		 * $1 puts back the captured preceding character, e.g. " IDatabaseValidationUtils.x("
		 * becomes " <full name>.x(", while a qualified "pkg.IDatabaseValidationUtils" is left
		 * alone because a dot precedes it.
		 */
		static final String		IDatabaseValidationUtilsReplaceString		= '$' + "1" + IDatabaseValidationUtilsFullyQualifiedName;

		static String fullyQualifyIDatabaseValidationUtilsClass (String source)
		  {
            String target = source;
            // A cheap test before running the regular expression; the pattern needs a preceding
            // character, so a name at position 0 would not be matched anyway.
            if (source.indexOf(IDatabaseValidationUtilsClassName) > 0)
              {
                target = source.replaceAll(IDatabaseValidationUtilsSearchString, IDatabaseValidationUtilsReplaceString);
              }
            return (target);
		  }
	}


	// compiles the given compilation units (library, functions or locator)
    private boolean compileLibraryAndFunctions (String aLibraryClassName, List<String[]> aCompilationUnits, ClipboardPage aPageForMessages,
    		                                    LibGenerationOptions options)
      {
        // An empty list compiles nothing and counts as a success.
        if (aCompilationUnits.isEmpty())  return (true);

		StringBuffer   logBuffer = StringBufferFactory.acquire(4*1024);
        String 		   compileLog = "";	  // Log file
        int			   compileStatus = 0;

        // The compiler takes a flat list alternating "<path>.java" names and char[] sources, two
        // entries per unit.
        List compileUnits = new ArrayList(aCompilationUnits.size() * 2);
        for (String[] unit : aCompilationUnits)
          {
            // ICU package references are redirected to the relocated package before compiling.
            String source = unit[1];
            // Source that refers to com.ibm.icu is pointed at the com.lanritec.ibm.icu packages.
            if (source.indexOf("com.ibm.icu.") >= 0)
              source = source.replaceAll("com\\.ibm\\.icu\\.", "com.lanritec.ibm.icu.");
            // Each unit is qualified in turn, library, function and locator alike.
            source = ClassNameQualifier.fullyQualifyIDatabaseValidationUtilsClass(source);
            compileUnits.add(unit[0] + ".java");
            compileUnits.add(source.toCharArray());
          }

        PRCompiler theCompiler = null;
        try
          {
            // Shell builds log to <class>_shell.log and full builds to <class>.log, so the two
            // passes of a bulk build keep separate logs.
            String logName = aLibraryClassName + (options.isShellOnly()?"_shell":"") + ".log";
            // Live builds use the regular compiler pool and non-live builds the syntax-check pool;
            // the finally block returns the compiler to the pool it came from.
            if(options.isLiveCopy())
                theCompiler = ((IPRNode) mThread.getRequestor().getNode()).getCompilerPool().borrowCompiler();
            else
                theCompiler = ((IPRNode) mThread.getRequestor().getNode()).getCompilerPool().borrowCompilerForSyntaxChecks();
            compileStatus = theCompiler.compile(compileUnits, logName, logBuffer, null, true);
          }
        catch (Exception e)
          {
            oLog.infoForced("Exception while compiling " + aLibraryClassName + " (" + e.getClass().getName() + ":" + e.getMessage() + ")", e);
            // Any exception counts as a failed compile with status -1.
            compileStatus = -1;
          }
        finally
          {
        	// The log text is copied out before the pooled buffer is released.
        	compileLog = logBuffer.substring(0, logBuffer.length());
            StringBufferFactory.release(logBuffer);

            if(options.isLiveCopy())
               ((IPRNode) mThread.getRequestor().getNode()).getCompilerPool().returnCompiler(theCompiler);
            else
               ((IPRNode) mThread.getRequestor().getNode()).getCompilerPool().returnCompilerForSyntaxChecks(theCompiler);
          }

        boolean haveLog = (compileLog != null) && (compileLog.length() > 0);
        // Statuses 0 and 1 are success; any other status is reported only when logErrors is set,
        // as a page message, a log entry and an entry in mValidationErrorList.
        if (compileStatus != 0  && (compileStatus != 1) &&
        		options.isLogErrors())
          {
            String message = "";
            if (haveLog)
              {
            	if (aPageForMessages != null)
                  aPageForMessages.addMessage("GenerationError\tCompiler reported: " + compileLog);
                message = ("Error compiling: " + aLibraryClassName + "; see class's compile log file.");
                oLog.error(message);
                // The validation list gets the full compiler log appended, the main log only the
                // short message.
                message += ("; " + compileLog);	// add to validationErrorList which is logged at high level
              }
            else
              {
            	if (aPageForMessages != null)
                  aPageForMessages.addMessage("GenerationError\tCompiler reported error; no log file found.");
                message = ("Error compiling: " + aLibraryClassName + "; but no compile log file found");
                oLog.error(message);
              }
            mValidationErrorList.add(message);
          }
        else if (haveLog && options.isLogErrors())
          {
            oLog.warn("Compiling: " + aLibraryClassName + "; succeeded, but see class's compile log file for additional information.");
          }

        return ((compileStatus == 0) || (compileStatus == 1));
      }

    /** {@inheritDoc} */
    public void noteChange(ClipboardPage aPage, boolean aIsDelete)
      {
    	String className = aPage.getClassName();
    	String decoratedFunctionName;
    	// Any change to a function drops its cached resolution candidates; the key is the method
    	// name plus "--" and the parameter definition, as LibraryFunctionNameGenerator builds it.
    	if ("Rule-Utility-Function".equals(className))
         {
		   decoratedFunctionName = LibraryFunctionNameGenerator.getUniqueFunctionName(aPage.getString("pyMethodName") + "--",
    		                             aPage.getIfPresent(".pyParametersDefinition"), prCryptoUtils);

		   // drop the cached function candidates for the changed function
		   FunctionCandidatePlaceHolder functionCandidatePlaceHolder = mFunctionResolutionMap.remove(decoratedFunctionName);
 		   if (functionCandidatePlaceHolder != null)
 		     {
		       List<FunctionCandidate> candidates = functionCandidatePlaceHolder.getFunctionCandidates();
			   if (oLog.isDebugEnabled() == true)
			     {
                   int discarded = (candidates == null) ? 0 : candidates.size();
                   oLog.debug("Note change for function " + decoratedFunctionName + " removing " + discarded + " candidates from  FunctionResolution Map ");
			     }
		     }
        }

    	// Non-delete changes end here; deletes of libraries and of checked-out functions continue
    	// below.
    	if (aIsDelete == false)
             {
    			return;
    		 }
        if("Rule-Utility-Library".equals(className))
        	{
              // delete the library
          if (oLog.isInfoEnabled() == true)
            {
              String libraryRuleset = aPage.getString("pyRuleSet");
              String libraryName = aPage.getString("pyLibraryName");
              oLog.infoForced("<### noteLibDelete> " + className + " / " + libraryName + " / " + libraryRuleset + " / " + aPage.getString("pzInsKey"));
            }
          // Deleting the library removes its function instances and class files and rebuilds the
          // locator; the whole resolution map is cleared because any cached candidate list may
          // name that library.
          this.noteLibraryDeleted(aPage);
          mFunctionResolutionMap.clear();

          // Posts a delete event so other nodes run the same cleanup through processChange.
          this.addToUpdatesCache("delete", aPage, null, false);
        }
        else if("Rule-Utility-Function".equals(className))
        	{
              // delete the function
              String libraryName = aPage.getString("pyLibraryName");
              String functionName = aPage.getString("pyMethodName");
              String functionRuleset = aPage.getString("pyRuleSet");
              String functionVersion = aPage.getString("pyRuleSetVersion");
              String pyAvailability = aPage.getString("pyRuleAvailable");
              String libraryRuleset = LibraryFunctionNameGenerator.getLibraryRulesetFromFunction(aPage);
              String uniqueFunctionName = LibraryFunctionNameGenerator.getUniqueFunctionName(functionName + "--",
                                          aPage.getIfPresent(".pyParametersDefinition"), prCryptoUtils);
              String uniqueClassName = LibraryFunctionNameGenerator.getUniqueGeneratedClassName(aPage, true);
              if (oLog.isInfoEnabled() == true)
                {
                  oLog.infoForced("<### noteDelete> " + className + " / " + libraryName + " / " + libraryRuleset + " / " + uniqueFunctionName +
                                  " / " + functionRuleset + " / " + functionVersion + " / " + uniqueClassName + " / " + aPage.getString("pzInsKey"));
			    }

           // Only checked-out functions, in rulesets containing '@', are cleaned up here; deletes
           // of other functions go no further in this method.
           if (functionRuleset.indexOf('@') >= 0)
              {
                String libraryClassName = LibraryFunctionCommons.getLibraryClassName(libraryRuleset, libraryName, true);
                String fullClassName = LibraryFunctionCommons.sPackageName + "." + uniqueClassName;

                // The function's class files are removed and its version dropped from the metadata
                // cache before an fdelete event is posted with the same parameter layout as a
                // change event.
                PRCompilerUtil.deleteClassArtifacts(fullClassName, true);
                LibraryMetadata.TripletMetadata triplet = new LibraryMetadata.TripletMetadata(functionRuleset, functionVersion, fullClassName, pyAvailability);
                LibraryMetadataCache.getInstance().noteFunctionImplementationChange(libraryClassName, uniqueFunctionName, triplet, aIsDelete);
                StringBuilder parameters = StringBuilderFactory.acquire(256);
                parameters.append("functionName=").append(uniqueFunctionName).append(";")
                          .append("className=").append(fullClassName).append(";")
                          .append("methodRuleset=").append(functionRuleset).append(";")
                          .append("methodVersion=").append(functionVersion);
                this.addToUpdatesCache("fdelete", aPage, StringBuilderFactory.exchangeForString(parameters), false);
              }
        }
      }

    /** {@inheritDoc} */
    public void noteLibraryDeleted (ClipboardPage aPage)
      {
        // A null page is logged and ignored.
        if (aPage == null)
          {
            oLog.error("A not-null ClipboardPage must be specified.");
            return;
          }
        String libraryName = aPage.getString("pyLibraryName");
        String rulesetName = aPage.getString("pyRuleSet");

        List<String> functionClasses = null;
        // Every stored version of every function in the library is deleted from the database and
        // its class name kept for class-file cleanup; a failed delete is logged and the loop goes
        // on.
        ClipboardProperty allFuncVersions = this.getAllFunctionVersions(rulesetName, libraryName);
        if (allFuncVersions != null)
          {
            functionClasses = new ArrayList<String>(allFuncVersions.size());
            Iterator funcIter = allFuncVersions.iterator();
            ClipboardPage funcPage;
            while (funcIter.hasNext())
              {
                funcPage = ((ClipboardProperty)funcIter.next()).getPageValue();
                functionClasses.add(LibraryFunctionNameGenerator.getUniqueGeneratedClassName(funcPage, true));
                // delete the function instance data
                try
                  {
                     mThread.getDatabase().delete(funcPage, false);
                  }
                catch (DatabaseException e)
                  {
                    oLog.error("Failed to delete Rule-Utility-Function: " + funcPage.getString("pzInsKey"), e);
                  }
              }
          }

        // Live-copy class names are used for the cleanup.
        this.invalidateAndDelete(rulesetName, libraryName, functionClasses, true);
      }

 	/**
 	 * Builds the candidate list for a decorated function name: one FunctionCandidate per existing
 	 * library whose metadata contains the signature, each holding version and availability from
 	 * the library's triplets. The list is stored in the given place holder and its use time
 	 * refreshed, so it serves later calls until the entry is dropped.
 	 */
 	private List<FunctionCandidate> retieveAllCandidates(final String aDecoratedFuncName, final FunctionCandidatePlaceHolder functionCandidatePlaceHolder)
 	  {
 		// Lets build the list of libraries from where we will pick the most suited function
    	List<String> masterLibraryList = this.getExistingLibraries();
    	if (masterLibraryList == null)
    		throw new RuntimeException("Master library list cannot be null");

    	// make a list of possible function candidates and their metadata
    	List<FunctionCandidate> candidatesList = new ArrayList<FunctionCandidate>();

	    for (String libClassName : masterLibraryList)
	    	{
	    		// each entry is "<ruleset>.<library name>"
				String ruleset = libClassName.substring(0, libClassName.indexOf("."));
				String libraryName = libClassName.substring(libClassName.indexOf(".") + 1);

				String libraryClassName = LibraryFunctionCommons.getLibraryClassName(ruleset, libraryName, true);
				Boolean libContainsSignature = LibraryMetadataCache.getInstance().libraryContainsSignature(libraryClassName, aDecoratedFuncName);
				if(libContainsSignature)
				{
					LibraryMetadata.TripletMetadata[] tripletMetaData = LibraryMetadataCache.getInstance().getTripletMetadata(libraryClassName, aDecoratedFuncName);
					List<FunctionInstanceMetaData> funcMetaData = new ArrayList<FunctionInstanceMetaData>();
					for(LibraryMetadata.TripletMetadata tripletData : tripletMetaData)
						funcMetaData.add(new FunctionInstanceMetaData(tripletData.getVersion(), tripletData.getAvailability()));
					candidatesList.add(new FunctionCandidate(ruleset, libraryName, libraryClassName, funcMetaData));
				}
	    	}


	    functionCandidatePlaceHolder.setFunctionCandidates(candidatesList);
	    functionCandidatePlaceHolder.touch();

	    return candidatesList;
 	}


 	/**
 	 * Chooses a library class when the caller gave no library name. Only candidates whose ruleset
 	 * is in the caller's ruleset list and that are not withdrawn for that ruleset's version count;
 	 * they are grouped as default-library, String-library and other candidates, keyed by position
 	 * in the ruleset list, so firstEntry is the earliest ruleset.
 	 */
 	private String filterWithoutLibraryName(final String aDecoratedFuncName, final List<FunctionCandidate> candidatesList) {
		RulesetList rulesetList = ((IAuthorization) mThread.getAuthorization()).getContext().getRuleSetList();
		TreeMap<Integer,FunctionCandidate> defaultCandidates = null;
		TreeMap<Integer,FunctionCandidate> stringCandidates = null;
		TreeMap<Integer,List<FunctionCandidate>> otherCandidates = null;

		int count = 0;
		for(int i = 0 ; i < candidatesList.size() ; i++) {
			FunctionCandidate functionCandidate = candidatesList.get(i);
			int j = rulesetList.getIndex(functionCandidate.getRuleSet());
			// only candidates in the requestor's ruleset list are considered
			if (j >= 0) {
				RuleSetSpecification rss = rulesetList.get(j);
				if(!functionCandidate.isWithdraw(rss.getVersionString())) {

					// candidates are grouped by "default" library, "String" library and others,
					// keyed by ruleset list position

					if ("default".equalsIgnoreCase(functionCandidate.getLibrary())) {
						if (defaultCandidates == null) {
							defaultCandidates = new TreeMap<Integer,FunctionCandidate>();
						}
						defaultCandidates.put(j, functionCandidate);
					} else {
						if (otherCandidates == null) {
							otherCandidates = new TreeMap<Integer,List<FunctionCandidate>>();
						}
						// Several non-default libraries may share one ruleset position, so others
						// are kept as lists per position; String libraries are in both the other
						// and the String group.
						List<FunctionCandidate> cans = otherCandidates.get(j);
						if (cans == null) {
							cans = new ArrayList<FunctionCandidate>();
						}
						cans.add(functionCandidate);
						otherCandidates.put(j, cans);

						if ("String".equalsIgnoreCase(functionCandidate.getLibrary())) {
							if (stringCandidates == null) {
								stringCandidates = new TreeMap<Integer,FunctionCandidate>();
							}
							stringCandidates.put(j, functionCandidate);
						}
					}
					count += 1;
				}
			}
		}

        String libraryClassName = "";
		final String out1 = "No suitable instance of this function ";
		final String out2 = " is found in the libraries existing in the runtime list";

		// One candidate: default library first, then String, else the only other one. Two with a
		// String candidate: the earliest String one. Otherwise, including two without String, the
		// default branch decides.
		switch(count) {
			case 1:
				if (defaultCandidates != null) {
                    libraryClassName = defaultCandidates.firstEntry().getValue().getLibraryClassName();
                    break;
				}
				if (stringCandidates != null) {
                    libraryClassName = stringCandidates.firstEntry().getValue().getLibraryClassName();
                    break;
				}
				libraryClassName = otherCandidates.firstEntry().getValue().get(0).getLibraryClassName();
                break;
			// No usable candidate after filtering throws LibraryFunctionNotFoundException.
			case 0:
                throw new LibraryFunctionNotFoundException(out1 + aDecoratedFuncName + out2);
			case 2:
				if (stringCandidates != null) {
                    libraryClassName = stringCandidates.firstEntry().getValue().getLibraryClassName();
					if(oLog.isDebugEnabled() == true)
						oLog.debug("filterWithoutLibraryName 2 candidates and at least 1 is string library. Choosing lib %s", libraryClassName);
                    break;
				}
			default:
				// When every usable candidate is in a default library the earliest one wins;
				// otherwise the candidates of the earliest ruleset decide, and more than one there
				// is ambiguous and throws UnresolvedRuntimeError.
				if (defaultCandidates != null && defaultCandidates.size() == count) {
                    libraryClassName = defaultCandidates.firstEntry().getValue().getLibraryClassName();
					if(oLog.isDebugEnabled() == true)
						oLog.debug("filterWithoutLibraryName multiple candidates and all from default library. Choosing lib %s", libraryClassName);
				} else {
					// e.g. with ruleset list [App, Base] and Util libraries in both, the App
					// position holds one candidate, so App's Util class is chosen.
					List<FunctionCandidate> cans = otherCandidates.firstEntry().getValue();
					if(cans.size() > 1) {
						throw new UnresolvedRuntimeError("Multiple suitable instances of this function " + aDecoratedFuncName + " found at " + buildCandidateList(cans) + " Please be more specific when calling this function by providing  library and ruleset");
					}
                    libraryClassName = cans.get(0).getLibraryClassName();
					if(oLog.isDebugEnabled() == true)
						oLog.debug("filterWithoutLibraryName multiple candidates. Choosing lib %s", libraryClassName);
				}
		}

		return libraryClassName;
	}

	/**
	 * Chooses a library class when the caller named the library: among candidates with exactly
	 * that library name, in the caller's ruleset list and not withdrawn, the one in the earliest
	 * ruleset wins; none left throws LibraryFunctionNotFoundException.
	 */
	private String filterWithLibraryName(final String aDecoratedFuncName, final String aLibrary, final List<FunctionCandidate> candidatesList) {
		RulesetList rulesetList = ((IAuthorization) mThread.getAuthorization()).getContext().getRuleSetList();
		TreeMap<Integer,FunctionCandidate> candidates = null;
		for(int i = 0 ; i < candidatesList.size() ; i++) {
			FunctionCandidate functionCandidate = candidatesList.get(i);
			int j = rulesetList.getIndex(functionCandidate.getRuleSet());
			// only candidates in the requestor's ruleset list are considered
			if (j >= 0) {
				RuleSetSpecification rss = rulesetList.get(j);
				if(!functionCandidate.isWithdraw(rss.getVersionString()) && functionCandidate.getLibrary().equals(aLibrary)) {
					if (candidates == null) {
						candidates = new TreeMap<Integer,FunctionCandidate>();
					}
					candidates.put(j, functionCandidate);
				}
			}
		}

		if(candidates == null || candidates.isEmpty()) {
			final String out1 = "No suitable instance of this function ";
			final String out2 = " is found in the libraries existing in the runtime list";
       		throw new LibraryFunctionNotFoundException(out1 + aDecoratedFuncName + out2);
		}
		return candidates.firstEntry().getValue().getLibraryClassName();
	}

	/**
	  * Resolves the library class that implements the given decorated function name,
	  * optionally restricted to the given library.
	  */
	private String retrieveLibraryClassName(final String aDecoratedFuncName, final String aLibrary)
	{
		if (oLog.isDebugEnabled() == true)
			{
				if (aLibrary == null)
				 {
				   oLog.debug("Using short-hand notation to invoke " + aDecoratedFuncName);
	             }
	           else
	             oLog.debug("Using medium-hand notation to invoke " + aDecoratedFuncName);
			}
		// We will find the function list in the cache, else we will build it
		FunctionCandidatePlaceHolder functionCandidatePlaceHolder = mFunctionResolutionMap.get(aDecoratedFuncName);

		List<FunctionCandidate> candidatesList;
		// A new empty place holder is stored first, so the map holds an entry for this name before
		// candidates are computed.
		if (functionCandidatePlaceHolder == null) {
			functionCandidatePlaceHolder = new FunctionCandidatePlaceHolder();
			mFunctionResolutionMap.put(aDecoratedFuncName, functionCandidatePlaceHolder);
		}

		candidatesList = functionCandidatePlaceHolder.getFunctionCandidates();
	    functionCandidatePlaceHolder.touch();
		// An empty cached list is computed again, so a function with no candidates is looked up
		// afresh on every call.
		if (candidatesList == null || candidatesList.isEmpty()) {
			if (oLog.isDebugEnabled() == true) {
				oLog.debug("Could not find the candidate functions for " + aDecoratedFuncName +" in the cache.");
			}

			candidatesList = retieveAllCandidates(aDecoratedFuncName, functionCandidatePlaceHolder);
		}
		if (oLog.isDebugEnabled() == true) {
			oLog.debug("The candidate list is : ");
			oLog.debug(buildCandidateList(candidatesList));
		}

		if(candidatesList.size() == 0) {
           throw new UnresolvedRuntimeError("No suitable instance of this function " + aDecoratedFuncName + " is found in the libraries existing in the runtime list");
		} else if(candidatesList.size() == 1) {
           // A single candidate is returned as it is; the ruleset and library filters below only
           // run when there are several.
           return candidatesList.get(0).getLibraryClassName();
		} else {
           String libraryClassName;
		   if (aLibrary == null) {
           		libraryClassName = filterWithoutLibraryName(aDecoratedFuncName, candidatesList);
			} else {
           		libraryClassName = filterWithLibraryName(aDecoratedFuncName, aLibrary, candidatesList);
			}
           return libraryClassName;
		}
	}

	/** {@inheritDoc} */
	public <T> T resolveMethodCall(String aDecoratedFuncName, String aFunctionName, String aRuleSet, String aLibrary, Object[]  args)
	  {
        // Rejects missing names and empty ruleset or library strings; a null ruleset or library is
        // allowed and selects the resolution path.
        if (aDecoratedFuncName == null || aDecoratedFuncName.isEmpty())
          throw new IllegalArgumentException("The decorated function name must not be null or an empty string");
        if (aFunctionName == null || aFunctionName.isEmpty())
          throw new IllegalArgumentException("The function name must not be null or an empty string");
        if (aRuleSet != null && aRuleSet.isEmpty())
          throw new IllegalArgumentException("The ruleset name must not be an empty string");
        if (aLibrary != null && aLibrary.isEmpty())
          throw new IllegalArgumentException("The library name must not be an empty string");
        if (args == null)
          throw new IllegalArgumentException("The Object[] args container must not be null");

        String libraryClassName;
        // Without a ruleset the class is resolved from cached candidates; with one, the class name
        // comes directly from ruleset and library.
        if (aRuleSet == null)
          libraryClassName = this.retrieveLibraryClassName(aDecoratedFuncName, aLibrary);
        else
          libraryClassName = LibraryFunctionCommons.getLibraryClassName(aRuleSet, aLibrary, true);
        // if the function is not found, drop its cached candidates
        try
	      {
	        // The call goes through the engine's library runtime with the chosen class, the
	        // decorated name and the arguments.
	        return (T)PREngineProvider.getGen().getLibraryRuntime().invokeLibraryRuntime(libraryClassName, aDecoratedFuncName, args);
	      }
	    catch (LibraryFunctionNotFoundException e)
	      {
	        // A not-found result drops the cached candidates, so the next call rebuilds them from
	        // current metadata; the exception is then rethrown.
	        mFunctionResolutionMap.remove(aDecoratedFuncName);
	        throw e;
	      }
	  }


	/**
	 * Puts each candidate on its own line, preceded by the session's line separator.
	 */
	private String buildCandidateList(final List<FunctionCandidate> candidatesList ) {
		StringBuilder candidates = StringBuilderFactory.acquire(1024);
		for(FunctionCandidate candidateTemp : candidatesList) {
			candidates.append(PREngineProvider.getSession().getSLineSeparator()).append(candidateTemp.toString());
		}
		return StringBuilderFactory.exchangeForString(candidates);
	}

	/**
	 * A library that contains a given function signature, with its ruleset, library name, class
	 * name and the version and availability of each stored version.
	 */
	class FunctionCandidate {
		String mRuleSet;
		String mLibrary;
		String mLibraryClassName;
        List<FunctionInstanceMetaData> mFuncMetaData;

		FunctionCandidate(String aRuleSet, String aLibrary, String aLibraryClassName, List<FunctionInstanceMetaData> aFuncMetaData)
		{
			mRuleSet = aRuleSet;
			mLibrary = aLibrary;
			mLibraryClassName = aLibraryClassName;
			mFuncMetaData = aFuncMetaData;
		}

		String getRuleSet() {
			return mRuleSet;
		}

		String getLibrary()
		{
			return mLibrary;
		}

		String getLibraryClassName()
		{
			return mLibraryClassName;
		}

		List<FunctionInstanceMetaData> getFunctionMetaData()
		{
			return mFuncMetaData;
		}

		/**
		 * Decides whether the function is withdrawn for a ruleset version, scanning the stored
		 * versions from last to first; a null or blank version, or no matching stored version,
		 * means not withdrawn.
		 */
		boolean isWithdraw(String rulesetVersion) {
			if(rulesetVersion == null) {
				return false;
			}
			if(rulesetVersion.trim().length() == 0) {
				return false;
			}

			String requestedVersion = rulesetVersion.replace('-', '_');
            // e.g. 01-02 becomes 01_02 and then 01_02_99, so every patch level of that major and
            // minor version is at or below it.
            if (requestedVersion.length() == 5)         // only major and minor given, use the highest patch
              requestedVersion = requestedVersion.concat("_99");

			List<FunctionInstanceMetaData> triples = getFunctionMetaData();
			for(int j=triples.size()-1; j >= 0; j--) {
				FunctionInstanceMetaData meta = triples.get(j);
				String rsVersion = meta.getRuleSetVersion();
				String available = meta.getAvailability();
			    // The first two characters stand for the major version, then the whole strings are
			    // compared lexicographically; e.g. 01_02_99 matches a stored 01_02_05, whose
			    // availability then decides.
			    if ((requestedVersion.charAt(0) == rsVersion.charAt(0)) &&
                    (requestedVersion.charAt(1) == rsVersion.charAt(1)) &&
					(requestedVersion.compareTo(rsVersion) >= 0)) {
					return "Withdrawn".equals(available);
				}
		  	}
			return false;
		}

		@Override
		public String toString() {
			StringBuilder metaDataString = StringBuilderFactory.acquire(1024);
			for(FunctionInstanceMetaData metaData : mFuncMetaData) {
				metaDataString.append(" [");
				metaDataString.append(metaData.toString());
				metaDataString.append("]");
			}
			return new String("RuleSet : " + mRuleSet + " Library :  " + mLibrary + " LibraryClass : " + mLibraryClassName + StringBuilderFactory.exchangeForString(metaDataString) + "\n");
		}
	}

	/**
	 * Version and availability of one stored function version, as taken from a metadata triplet.
	 */
	class FunctionInstanceMetaData {
		String mRuleSetVersion;
		String mAvailability;

		FunctionInstanceMetaData(String aRuleSetVersion, String aAvailability)
		{
			mRuleSetVersion = aRuleSetVersion;
			mAvailability = aAvailability;
		}

		String getRuleSetVersion()
		{
			return mRuleSetVersion;
		}

		String getAvailability()
		{
			return mAvailability;
		}

		@Override
		public String toString()
		{
			return new String("ruleset version : " + mRuleSetVersion + ", availability : " + mAvailability);
		}
	}

	/**
	 * Reads cached candidates for a decorated name without building them; returns null when no
	 * entry exists and refreshes the entry's use time otherwise.
	 */
	static List<FunctionCandidate> peekIntoShortHandRUFCache(String decoratedFuncName)
	{
		FunctionCandidatePlaceHolder functionCandidatePlaceHolder = mFunctionResolutionMap.get(decoratedFuncName);

		if (functionCandidatePlaceHolder == null)
			return null;

		List<FunctionCandidate> candidatesList;
		candidatesList = functionCandidatePlaceHolder.getFunctionCandidates();
	    functionCandidatePlaceHolder.touch();
		return candidatesList;
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings({"rawtypes"})
    public void handleLibraryChanges(Map aLibraryUpdates)
    {
		// A null or empty map is ignored.
		if(aLibraryUpdates == null || aLibraryUpdates.isEmpty()) {
			return;
		}

		oLog.debug("<### noteChangesFromLIB-X: BEGIN PULSE");
		//iterating the Map.
		String insKey = null;
		String parameters = null;

		String type = null;
		String libraryName = null;
		String rulesetName = null;
		String uniqueFunctionName = null;
		String uniqueClassName = null;
		String methodRuleset = null;
		String methodVersion = null;

		Iterator insKeySetIter;

		// Keys are instance keys and values the parameter strings posted by addToUpdatesCache,
		// e.g. "type=change;libraryName=Tax;ruleset=Sales;functionName=...".
		Set insKeySet = aLibraryUpdates.keySet();
		insKeySetIter = insKeySet.iterator();
		while (insKeySetIter.hasNext()){
			// Function-specific fields are reset per entry, so a library-level event does not
			// inherit a previous entry's function name.
			uniqueFunctionName = null;
			uniqueClassName = null;
			methodRuleset = null;
			methodVersion = null;

			insKey = (String)insKeySetIter.next();
			parameters = (String)aLibraryUpdates.get(insKey);
			if (oLog.isDebugEnabled())
				oLog.debug("<### noteChangesFromLIB-X: " + insKey + " / " + parameters);

			if (mJUnitPulseDoneList != null)
			  {
			   	mJUnitPulseDoneList.add("[" + insKey + "]" + parameters);
              }

			if (parameters == null || "".equals(parameters)) {
				oLog.error ("Parameters is blank. Library can not be regenerated/deleted - " + (String)insKey);
				continue;
			}

	    	// Each ";"-separated token is matched by its name= prefix; unknown tokens are ignored.
	    	StringTokenizer stk = new StringTokenizer(parameters, ";");
	    	while (stk.hasMoreTokens()) {
			      String aToken = stk.nextToken();
			      // check for parm=?  and if found set appropriate var
			      if (aToken.startsWith("type=")) {
			        type = aToken.substring("type=".length());
			      } else {
				      if (aToken.startsWith("libraryName=")) {
				    	  libraryName = aToken.substring("libraryName=".length());
				      } else  {
					      if (aToken.startsWith("ruleset=")) {
					    	  rulesetName = aToken.substring("ruleset=".length());
					      } else  {
						      if (aToken.startsWith("functionName=")) {
						    	  uniqueFunctionName = aToken.substring("functionName=".length());
						      } else  {
							      if (aToken.startsWith("className=")) {
							    	  uniqueClassName = aToken.substring("className=".length());
							      } else  {
								      if (aToken.startsWith("methodRuleset=")) {
								    	  methodRuleset = aToken.substring("methodRuleset=".length());
								      } else  {
									      if (aToken.startsWith("methodVersion=")) {
									    	  methodVersion = aToken.substring("methodVersion=".length());
									      }
								      }
							      }
						      }
					      }
				      }
			      }
			}

			// type, library name and ruleset are required; an entry lacking any of them is logged
			// and skipped.
			if (type == null || "".equals(type) ||
				libraryName == null || "".equals(libraryName) ||
		    	rulesetName == null || "".equals(rulesetName))
			      oLog.error("One/Some of the Parameters is blank. Library can not be regenerated/deleted - " +
						  	 "type=" + type + "-libraryName=" + libraryName + "-rulesetName=" + rulesetName);
			else {
				// generate rebuilds or refreshes the library, delete and fdelete remove, and
				// change recompiles a function; the boolean passed to processChange is true for
				// the two delete types.
				if ("generate".equalsIgnoreCase(type)) this.handleGenerateLibraryChange (libraryName, rulesetName);
				else
					if ("delete".equalsIgnoreCase(type) || "change".equalsIgnoreCase(type) || "fdelete".equalsIgnoreCase(type))
						processChange(insKey, libraryName, rulesetName, uniqueFunctionName, methodRuleset, methodVersion, uniqueClassName,
								"delete".equalsIgnoreCase(type) || "fdelete".equalsIgnoreCase(type));
			}
		}
		oLog.debug("<### noteChangesFromLIB-X: END PULSE");
	}

    /**
     * Applies a generate event: opens the library by ruleset, name and class, then either
     * refreshes the metadata cache from the rule without compiling, under eager population, or
     * rebuilds it as a live copy without posting another pulse.
     */
    private void handleGenerateLibraryChange(String libraryName, String rulesetName)
      {
        ClipboardPage libGenPage;
        StringMap theKeys = new HashStringMap();
        theKeys.putString ("pyRuleSet", rulesetName);
        theKeys.putString ("pyLibraryName", libraryName);
        theKeys.putString ("pxObjClass", "Rule-Utility-Library");

        try
          {
            libGenPage = mThread.getDatabase().open(theKeys, false);
          }
        catch (DatabaseException e)
          {
            oLog.error ("Creation of ClipboardPage is failed in handleLibraryChanges - ");
            libGenPage = null;
          }

        if (libGenPage == null)
          {
            oLog.error (StringUtils.concat(0, "Failed to find library instance with keys - ",
                        "pyRuleSet", ": ", rulesetName, ", pyLibraryName: ", libraryName));
            return;
          }

        if (LibraryMetadataCache.getInstance().isEagerPopulationEnabled())
           {
             LibLibraryDef libDef = new LibLibraryDef(libGenPage, true);
             // Errors are not reported, since only the metadata is refreshed here.
             this.populateAppropriateFunctionsInLibDef(libDef, (ClipboardPage)null, false);
             LibraryMetadataCache.getInstance().populateSingleLibrary(libDef);
           }
         else if (!extractOne(libGenPage, (ClipboardPage)null, true, false ))
	        oLog.error("Regeneration of Library failed - library:" + libraryName + ";Ruleset:" + rulesetName);
      }

    // applies a library or function change received from a pulse
	private void processChange(String aInsKey, String aLibraryName, String aLibraryRuleset, String aFunctionName,
					    	   String aFunctionRuleset, String aFunctionVersion, String aFunctionClassName, boolean aIsDelete)
	{
		  // Without a function name the event concerns the library: a delete removes its classes
		  // and locator entry, while a change does nothing.
		  if (aFunctionName == null)
            {
              if (oLog.isDebugEnabled() == true)
                oLog.debug((aIsDelete ? "<### processLibDelete> " : "<### processLibChange> ") + " / " + aLibraryName + " / " + aLibraryRuleset + " / " + aInsKey);
              if (aIsDelete)
                this.invalidateAndDelete (aLibraryRuleset, aLibraryName, null, true);
            }
          else
            {
              if (oLog.isDebugEnabled() == true)
                oLog.debug((aIsDelete ? "<### processDelete> " : "<### processChange> ") + " / " + aLibraryName + " / " + aLibraryRuleset + " / " + aFunctionName +
                		   " / " + aFunctionRuleset + " / " + aFunctionVersion + " / " + aFunctionClassName + " / " + aInsKey);

              String libraryClassName = LibraryFunctionCommons.getLibraryClassName(aLibraryRuleset, aLibraryName, true);
              String fullClassName = aFunctionClassName;

              if (aIsDelete)
              {
            	  // A delete removes the function's class files and its version from the metadata
            	  // cache; the triplet carries no availability.
            	  PRCompilerUtil.deleteClassArtifacts(fullClassName, true);
                  LibraryMetadata.TripletMetadata triplet = new LibraryMetadata.TripletMetadata(aFunctionRuleset, aFunctionVersion, fullClassName, null);
                  LibraryMetadataCache.getInstance().noteFunctionImplementationChange(libraryClassName, aFunctionName, triplet, aIsDelete);
              }
              else
              {
                  ClipboardPage funcGenPage = null;
            	  try
	                  {
	                    // A change reopens the function rule by instance key and compiles it
	                    // through generateLibrary with no library page, so the single-function
	                    // path is tried first; pulse posting is off, so the event is not sent out
	                    // again.
	                    funcGenPage = mThread.getDatabase().open(aInsKey, false);
	                  }
	                catch (DatabaseException e)
	                  {
	                    oLog.error("Creation of ClipboardPage is failed in handleLibraryChanges - ");
	                    funcGenPage = null;
	                  }
			        if (funcGenPage == null)
	                  {
	                    oLog.error(StringUtils.concat(0, "Process function change during pulse - " +
		                		   "Failed to find function instance with handle: ", aInsKey));
                      }
		           else
		             {
		        	   LibGenerationOptions opts = new LibGenerationOptions (true, false, false, true);
		        	   if (!generateLibrary (null, funcGenPage, BuildType.oLibraryAndFunctions, opts))
		        	     oLog.error("Compilation of function failed: " + aInsKey);
		             }
			  }
		  }
  }

	/**
	 * Removes a library: deregisters its metadata, deletes the class files of every version it
	 * names, then the library class, then any extra function classes given, and finally rebuilds
	 * the locator without the library.
	 */
	private void invalidateAndDelete (String aRuleset, String aLibraryName, List<String> aFunctionClasses, boolean aLiveCopy)
	  {
		String fullName;
        String className = LibraryFunctionCommons.getLibraryClassName(aRuleset, aLibraryName, aLiveCopy);

		// first remove the function classes
        LibraryMetadata mLibraryMetadata = LibraryMetadataCache.getInstance().deregisterLibrary(className);
        if (mLibraryMetadata != null)
          {
            LibraryMetadata.FunctionMetadata[] functions = mLibraryMetadata.getFunctions();
            for (LibraryMetadata.FunctionMetadata func : functions)
              {
                LibraryMetadata.TripletMetadata[] triples = func.getTriplets();
                if (triples != null)
                  {
                    for (LibraryMetadata.TripletMetadata triplet : triples)
                      {
                        // Only triplets whose getImpl is non-null have their class deleted here.
                        if (triplet.getImpl() != null)
                          {
                            fullName = LibraryFunctionCommons.sPackageName + "." + triplet.getClassName();
                            PRCompilerUtil.deleteClassArtifacts(fullName, true);
                          }
                      }
                  }
              }
          }

	    // then the library
	    fullName = LibraryFunctionCommons.sPackageName + "." + className;
	    PRCompilerUtil.deleteClassArtifacts(fullName, true);

        if (aFunctionClasses != null)
	      for (String functionClassName : aFunctionClasses)
          {
            fullName = LibraryFunctionCommons.sPackageName + "." + functionClassName;
            PRCompilerUtil.deleteClassArtifacts(fullName, true);
          }

		List existingLibraries = this.getExistingLibraries();
    	// A temporary page carries the ruleset and library name that regenerateLibraryLocator
    	// reads.
    	ClipboardPage deletedLibrary = ClipboardPageFactory.acquire();
	    deletedLibrary.putString("pxObjClass", "Rule-Utility-Library");
	    deletedLibrary.putString(".pyRuleSet", aRuleset);
	    deletedLibrary.putString("pyLibraryName", aLibraryName);
	    if (this.regenerateLibraryLocator (existingLibraries, deletedLibrary, true) == false)
	       oLog.error("Deletion of Library is failed -library:" + aLibraryName + ";Ruleset:" + aRuleset);
      }


    /** {@inheritDoc} */
    public void setJUnitPulseList (List aEvents)
      {
        mJUnitPulseList = aEvents;
      }

    /** {@inheritDoc} */
    public void setJUnitPulseDoneList (List aEvents)
      {
        mJUnitPulseDoneList = aEvents;
      }

    /**
     * Posts a library event through the database updates cache under the RUF-X type, with
     * parameters "type=<type>;libraryName=<name>;ruleset=<ruleset>" plus any function parameters,
     * the format handleLibraryChanges parses.
     */
    private void addToUpdatesCache(String aType, ClipboardPage aPage, String aFunctionParameters, boolean aPerformOnThisNode)
      {
        String libraryName = aPage.getString("pyLibraryName");
        String ruleSet = aPage.getString("pyRuleSet");
        StringBuilder parameters = StringBuilderFactory.acquire(256);
        parameters.append("type=").append(aType).append(";").append("libraryName=").append(libraryName).append(";")
                  .append("ruleset=").append(ruleSet);
        if ((aFunctionParameters != null) && (aFunctionParameters.length() > 0))
          parameters.append(";").append(aFunctionParameters);

        String parametersStr = StringBuilderFactory.exchangeForString(parameters);
        try
          {
            if (mJUnitPulseList != null)
              {
                mJUnitPulseList.add("[" + aPage.getString("pzInsKey") + "]" + parametersStr);
              }
            // A database failure is logged and not rethrown.
            mThread.getDatabase().addToUpdatesCache("RUF-X", aPage, parametersStr, aPerformOnThisNode,true);
          }
        catch (DatabaseException e)
          {
            oLog.error("Database Insertion failed for Library change - library:" + libraryName + ";Ruleset:" + ruleSet);
          }
      }

    // hook called after each library is generated
    private void completedOneLibrary()
      {
      }

    // hook called after all libraries are extracted
    private void wrapupLibraryExtraction()
      {
        oLog.warn("completed library extraction");
      }

    // Class to hold various options related to Library Generation
    private static class LibGenerationOptions {
    	private boolean aLiveCopy = false;
    	private boolean aCompileOnly = false;
    	private boolean aUpdatePulse = false;
    	private boolean aLogErrors = false;
    	private boolean aShellOnly = false;

    	/**
    	 * Constructor order is liveCopy, compileOnly, updatePulse, logErrors; shellOnly starts
    	 * false and is set just before each compile.
    	 */
    	public LibGenerationOptions(
    			boolean liveCopy,
    			boolean compileOnly,
    			boolean updatePulse,
    			boolean logErrs) {
    		this.aLiveCopy = liveCopy;
    		this.aCompileOnly = compileOnly;
    		this.aUpdatePulse = updatePulse;
    		this.aLogErrors = logErrs;
    		this.aShellOnly = false;
    	}

    	public boolean isLiveCopy() {
			return aLiveCopy;
		}
		public void setLiveCopy(boolean liveCopy) {
			this.aLiveCopy = liveCopy;
		}
		public boolean isCompileOnly() {
			return aCompileOnly;
		}
		public void setCompileOnly(boolean compileOnly) {
			this.aCompileOnly = compileOnly;
		}
		public boolean isUpdatePulse() {
			return aUpdatePulse;
		}
		public void setUpdatePulse(boolean updatePulse) {
			this.aUpdatePulse = updatePulse;
		}
		public boolean isLogErrors() {
			return aLogErrors;
		}
		public void setLogErrors(boolean logErrors) {
			this.aLogErrors = logErrors;
		}

		public boolean isShellOnly() {
            return aShellOnly;
        }

		public void setShellOnly(boolean shellOnly) {
            this.aShellOnly = shellOnly;
        }
	}

    /**
     * Cache value for one decorated function name in the most-recently-used map; the last-use time
     * is volatile so an eviction running in another thread sees the latest touch.
     */
    private class FunctionCandidatePlaceHolder implements SequencedEntry
      {
        private volatile long mLastUse;
        private List<FunctionCandidate> functionCandidates = null;

        public FunctionCandidatePlaceHolder() { }
        public List<FunctionCandidate> getFunctionCandidates() { return functionCandidates; }
        public void setFunctionCandidates (List<FunctionCandidate> aFunctionCandidates)	{
    		this.functionCandidates = aFunctionCandidates; }
        public void touch() { mLastUse = System.currentTimeMillis(); }
    	public long getAccessedTime() { return mLastUse; }
     	/**
     	 * On eviction, finds the current thread's utility and removes the entry holding this exact
     	 * place holder.
     	 */
     	public boolean dropEntry()
          {
     		PRThread prThread = ThreadContainer.get();
            LibraryFunctionUtilityImpl utility = (LibraryFunctionUtilityImpl)LibraryUtilityBase.getLibraryUtilityImpl(prThread);
            return (utility.dropFunctionCandidatePlaceHolderCache(FunctionCandidatePlaceHolder.this));
          }
      }

    // removes the entry holding the given place holder from the function resolution map
    boolean dropFunctionCandidatePlaceHolderCache(FunctionCandidatePlaceHolder aFunctionCandidatePlaceHolder)
      {
        Set<Map.Entry<String,FunctionCandidatePlaceHolder>> aset = mFunctionResolutionMap.entrySet();
        Iterator<Map.Entry<String,FunctionCandidatePlaceHolder>> iter = aset.iterator();
        // Matches by identity and removes the first entry holding the place holder, scanning the
        // whole map; false when no entry holds it.
        while (iter.hasNext())
          if (aFunctionCandidatePlaceHolder == iter.next().getValue())
            {
              iter.remove();
              return (true);
            }
        return (false);
      }

    /** {@inheritDoc} */
    public boolean populateLibraryMetadataCacheFromDb(IPRThread aThread)
      {
        LibraryMetadataCache cache = LibraryMetadataCache.getInstance();
	    return (cache.populateFromDb(aThread));
      }

    /** {@inheritDoc} */
    public boolean extractLibraryIfNeeded(String aLibClassName)
      {
        return (LibraryMetadataCache.getInstance().extractLibraryIfNeeded(mThread, this, aLibClassName));
      }

    private List<String> populateAppropriateFunctionsInLibDef (LibLibraryDef aLibDef, ClipboardPage aSubstituteFunction, boolean aReportErrors)
      {
		// Loads every version of the library's functions, project rulesets included, and builds
		// the function tree from them; the returned list holds the validation errors.
		List allFunctionVersions = LibraryFunctionCommons.getAllFunctionVersionsIncludingProjectRulesets(mThread, aLibDef.pyRuleSet, aLibDef.pyLibraryName);
		return (aLibDef.buildFunctionTree(allFunctionVersions, aSubstituteFunction, aReportErrors, prCryptoUtils));
      }
}
