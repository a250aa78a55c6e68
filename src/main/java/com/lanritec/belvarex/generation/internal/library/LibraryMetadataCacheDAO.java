/*
 * Builds code-generation metadata for utility libraries by reading library and function rules from
 * the database. A LibFunctionProvider supplies the raw pages: by default LibFunctionProviderImpl
 * lists library rules, then queries each library's functions by ruleset and library name.
 * createLibraryMetadataFromDB wraps each library page in a LibLibraryDef and fills its function
 * tree from the provider. It then turns each def into a LibraryMetadata through
 * createSingleLibraryMetadata. Along the way, type names, query descriptors and package names pass
 * through repackageICU4J, so ICU4J references point at the repackaged ICU classes.
 */
package com.lanritec.belvarex.generation.internal.library;

import com.lanritec.belvarex.exec.external.util.PRCryptoUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class LibraryMetadataCacheDAO
{
    /**
     * Registers this class's revision marker with ModuleVersion when the class is loaded.
     */
    private static final String VERSION = ModuleVersion.register("$Id: LibraryMetadataCacheDAO.java 202629 2016-07-08 23:32:41Z jdoe $");

    /**
     * Package-visible and static, so the nested provider implementation logs through the same
     * logger as the DAO.
     */
    static final LogHelper oLog = new LogHelper(LibraryMetadataCacheDAO.class);

    /**
     * Handed to every LibLibraryDef built in createLibraryDefs.
     */
    private LibraryConfig             mConfig;
    /**
     * Source of library and function pages; every database read in the DAO goes through it.
     */
    private LibFunctionProvider       mLibFunctionProvider;

    /**
     * Database-backed provider that the one-argument constructor installs.
     */
    static class LibFunctionProviderImpl implements LibFunctionProvider
    {

        /**
         * Lists all library rules, keeping only pages that pass
         * LibraryFunctionCommons.isFunctionAvailable. A failure during listing returns an empty
         * list instead of throwing.
         */
        @Override
        public List<ClipboardPage> getAllLibs(IPRThread aThread)
        {
            ClipboardPage libraryList = aThread.createPage("Code-Pega-List", "");
            libraryList.putString("pyMaxRecords", "0");
            libraryList.putString("pyObjClass", "Rule-Utility-Library");

            int resultCount = 0;
            do
            {
                try
                {
                    // The list call is repeated while the page reports pxMore as "true", so
                    // results can arrive over several calls; resultCount adds up the count each
                    // call returns.
                    resultCount += aThread.getDatabase().list(libraryList, false);
                }
                catch (Exception e)
                {
                    oLog.error("LibFunctionProviderImpl.getAllLibs, error in getting list of libraries", e);
                    // Any exception ends the whole listing with an empty list, dropping results
                    // already fetched, so callers cannot tell a failure from having no libraries.
                    return Collections.emptyList();
                }
            } while ("true".equalsIgnoreCase(libraryList.getString("pxMore")));

            if (oLog.isDebugEnabled())
            {
                oLog.debug("LibraryMetadataCacheDAO.createLibraryDefs, Libraries found: " + resultCount);
            }

            List<ClipboardPage> libs = new ArrayList<ClipboardPage>();

            ClipboardProperty libResults = libraryList.getProperty("pxResults");
            // Results are read from the shared page's pxResults only after the paging loop has
            // finished.
            for (Iterator libIter = libResults.iterator(); libIter.hasNext();)
            {
                ClipboardPage libPage = ((ClipboardProperty) libIter.next()).getPageValue();
                if (LibraryFunctionCommons.isFunctionAvailable(libPage, false))
                {
                    libs.add(libPage);
                }
            }

            return libs;
        }

        /**
         * Returns every function rule page for one library in the named ruleset or its branch
         * rulesets. Functions are ordered by decorated function name, then by ruleset version.
         * Null arguments, no rows and a DatabaseException all yield an empty list; other
         * exceptions propagate.
         */
        @Override
        public List<ClipboardPage> getAllRUFsForLib(IPRThread aThread, String aRuleSetname, String aLibraryName)
        {
            if (aRuleSetname == null || aLibraryName == null)
            {
                return Collections.emptyList();
            }
            try
            {
                // The page is named AllRUFsForLib so that the {AllRUFsForLib.*} placeholders in
                // the query below resolve to its properties.
                ClipboardPage scParametersPage = aThread.createPage("System-AppCentric-Cache-Dependency", "AllRUFsForLib");
                scParametersPage.putString("libraryName", aLibraryName);
                scParametersPage.putString("ruleSet", aRuleSetname);
                // The SQL LIKE pattern also matches branch rulesets: for ruleset "MyRS" it is
                // "MyRS_Branch_%", which matches "MyRS_Branch_Dev".
                scParametersPage.putString("ruleSetLike", aRuleSetname + "_Branch_%");

                String query = "SELECT pzPVStream as \"pzPVStream\" FROM {Class: Rule-Utility-Function} "
                        + "WHERE pxObjClass='Rule-Utility-Function' " + "AND pyLibraryName={AllRUFsForLib.libraryName} "
                        + "AND (pyRuleSet ={AllRUFsForLib.ruleSet} "
                        + "OR pyRuleSet LIKE {AllRUFsForLib.ruleSetLike}) "
                        + "ORDER BY pyDecoratedFunctionName ASC, pyRuleSetVersion ASC";

                ClipboardPage resultsPage = aThread.createPage("Code-Pega-List", "");
                resultsPage.putString("pyMaxRecords", "0");
                resultsPage.putString("pyObjClass", "Rule-Utility-Function");

                aThread.getDatabase().executeRDB(query, resultsPage);

                List<ClipboardPage> resultingPages = new ArrayList<ClipboardPage>();
                ClipboardProperty resultList = resultsPage.getProperty("pxResults");
                for (Iterator i = resultList.iterator(); i.hasNext();)
                {
                    ClipboardPage funcPage = ((ClipboardProperty) i.next()).getPageValue();
                    // Sets the generated function name on each page before it is returned, so
                    // later tree building sees it already filled in.
                    LibraryFunctionNameGenerator.setFunctionName(funcPage);
                    resultingPages.add(funcPage);
                }

                if (resultingPages.isEmpty() == false)
                {
                    return resultingPages;
                }
                else
                {
                    // An empty result is logged as a warning, not an error, and an empty immutable
                    // list is returned.
                    oLog.warn("No functions found for library: " + aLibraryName + " (" + aRuleSetname + ")");
                    return Collections.emptyList();
                }
            }
            catch (DatabaseException dbe)
            {
                oLog.error("Error getting list of functions for " + aRuleSetname + ":" + aLibraryName, dbe);
                return Collections.emptyList();
            }
        }

    }

    /**
     * Abstraction over the two reads the DAO needs, so the constructor can take any
     * implementation.
     */
    interface LibFunctionProvider
    {

        public List<ClipboardPage> getAllLibs(IPRThread aThread);

        public List<ClipboardPage> getAllRUFsForLib(IPRThread aThread, String aRuleSetname, String aLibraryName);
    }

    /**
     * Uses the given provider for all reads instead of the database-backed default.
     */
    public LibraryMetadataCacheDAO(LibraryConfig aConfig, LibFunctionProvider libFunctionProvider)
    {
        mConfig = aConfig;
        mLibFunctionProvider = libFunctionProvider;
    }

    public LibraryMetadataCacheDAO(LibraryConfig aConfig)
    {
        mConfig = aConfig;
        mLibFunctionProvider = new LibFunctionProviderImpl();
    }

    /**
     * Wraps each library page from the provider in a LibLibraryDef built with the shared config.
     * The defs are returned in provider order, and their function trees are still unfilled at this
     * point.
     */
    List<LibLibraryDef> createLibraryDefs(IPRThread aThread) throws DatabaseException
    {
        List<ClipboardPage> libPages = mLibFunctionProvider.getAllLibs(aThread);

        List<LibLibraryDef> libDefs = new ArrayList<LibLibraryDef>();

        for (ClipboardPage libPage : libPages)
        {
            LibLibraryDef libDef = new LibLibraryDef(libPage, true, mConfig);
            libDefs.add(libDef);
        }

        return libDefs;
    }

    /**
     * Fills each def's function tree from the functions the provider returns for its ruleset and
     * library name. Must run before createSingleLibraryMetadata, which reads mFunctionTree. It
     * returns true in every case, and the caller ignores the result.
     */
    private boolean populateLibraryDefs(IPRThread aThread, List<LibLibraryDef> aLibraryDefs, PRCryptoUtils prCryptoUtils)
            throws DatabaseException
    {
        for (LibLibraryDef libDef : aLibraryDefs)
        {
            if (oLog.isDebugEnabled())
            {
                oLog.debug("LibraryMetadataCache.populateFromDb, RS=" + libDef.pyRuleSet + " Lib="
                        + libDef.pyLibraryName);
            }
            List allFunctionVersions = mLibFunctionProvider.getAllRUFsForLib(aThread, libDef.pyRuleSet,
                    libDef.pyLibraryName);
            libDef.buildFunctionTree(allFunctionVersions, null, false, prCryptoUtils);
        }
        return true;
    }

    /**
     * Runs the database phase (defs plus function trees), then the conversion phase, producing one
     * LibraryMetadata per library in the same order. When warn logging is on, each phase's
     * duration is logged as HH:MM:SS.mmm; for example, 3723456 ms prints as 01:02:03.456, because
     * each field subtracts the larger units already counted.
     */
    public List<LibraryMetadata> createLibraryMetadataFromDB(IPRThread aThread, PRCryptoUtils prCryptoUtils)
            throws DatabaseException
    {
        List<LibraryMetadata> libraryMetadatas = new ArrayList<LibraryMetadata>();
        long startTime, stopTime, millis;

        startTime = System.currentTimeMillis();
        List<LibLibraryDef> libraryDefs = this.createLibraryDefs(aThread);
        populateLibraryDefs(aThread, libraryDefs, prCryptoUtils);
        if (oLog.isWarnEnabled())
        {
            stopTime = System.currentTimeMillis();
            millis = stopTime - startTime;
            oLog.warn("LibraryMetadataCache.createLibraryMetadataFromDB, time to read from DB: "
                    + String.format(
                            "%02d:%02d:%02d.%03d",
                            TimeUnit.MILLISECONDS.toHours(millis),
                            TimeUnit.MILLISECONDS.toMinutes(millis)
                                    - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                            TimeUnit.MILLISECONDS.toSeconds(millis)
                                    - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)),
                            TimeUnit.MILLISECONDS.toMillis(millis)
                                    - TimeUnit.SECONDS.toMillis(TimeUnit.MILLISECONDS.toSeconds(millis))));
        }

        // The timer is restarted so the second log line covers only the metadata conversion.
        startTime = System.currentTimeMillis();
        for (LibLibraryDef libDef : libraryDefs)
        {
            libraryMetadatas.add(createSingleLibraryMetadata(libDef));
        }
        if (oLog.isWarnEnabled())
        {
            stopTime = System.currentTimeMillis();
            millis = stopTime - startTime;
            oLog.warn("LibraryMetadataCache.createLibraryMetadataFromDB, time to create LibraryMetadata: "
                    + String.format(
                            "%02d:%02d:%02d.%03d",
                            TimeUnit.MILLISECONDS.toHours(millis),
                            TimeUnit.MILLISECONDS.toMinutes(millis)
                                    - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                            TimeUnit.MILLISECONDS.toSeconds(millis)
                                    - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)),
                            TimeUnit.MILLISECONDS.toMillis(millis)
                                    - TimeUnit.SECONDS.toMillis(TimeUnit.MILLISECONDS.toSeconds(millis))));
        }

        return libraryMetadatas;
    }

    /**
     * Walks the def's function tree (method name, then parameter count, then signature, then
     * ruleset, then version) and emits one FunctionMetadata per signature. It also builds the
     * library-level package, import and static arrays. Functions using the old API add an extra
     * variant to the legacy list.
     */
    public LibraryMetadata createSingleLibraryMetadata(LibLibraryDef libDef)
    {
        LibFunctionDef representativeFunction = null;

        List<LibraryMetadata.FunctionMetadata> legacyApiTypeVariants = new ArrayList<LibraryMetadata.FunctionMetadata>();
        // A TreeMap keyed by pyFunctionName keeps functions sorted by name. A later signature with
        // the same name replaces the earlier entry.
        SortedMap<String, LibraryMetadata.FunctionMetadata> functionMetadataInLibrary = new TreeMap<String, LibraryMetadata.FunctionMetadata>();
        for (String methodName : libDef.mFunctionTree.keySet())
        {
            Map<Integer, Map<String, Map<String, Map<String, LibFunctionDef>>>> mapByCount = libDef.mFunctionTree
                    .get(methodName);
            for (Map.Entry<Integer, Map<String, Map<String, Map<String, LibFunctionDef>>>> paramEntry : mapByCount
                    .entrySet())
            {
                Map<String, Map<String, Map<String, LibFunctionDef>>> mapBySignature = paramEntry.getValue();
                for (Map.Entry<String, Map<String, Map<String, LibFunctionDef>>> signatureEntry : mapBySignature
                        .entrySet())
                {
                    // One row per ruleset/version of this signature: ruleset, version, class name
                    // and availability, turned into triplets below.
                    List<String[]> versionList = new ArrayList<String[]>(32);
                    Map<String, Map<String, LibFunctionDef>> mapByRuleset = signatureEntry.getValue();
                    for (Map.Entry<String, Map<String, LibFunctionDef>> rulesetNameEntry : mapByRuleset.entrySet())
                    {
                        Map<String, LibFunctionDef> mapByVersion = rulesetNameEntry.getValue();
                        for (LibFunctionDef func : mapByVersion.values())
                        {
                            // Make sure we have a function definition to use for the info we need
                            representativeFunction = func;
                            // The fields are copied now because only the last visited def stays in
                            // representativeFunction.
                            versionList.add(new String[] { func.pyRuleSet, func.pyRuleSetVersion,
                                    func.mFunctionClassName, func.pyRuleAvailable });
                        }
                    }
                    // Ensure we have a function definition to work with
                    if (representativeFunction != null)
                    {
                        // Add the triplet info back to the representative function
                        LibraryMetadata.TripletMetadata[] tripletMetas = new LibraryMetadata.TripletMetadata[versionList
                                .size()];
                        for (int i = 0; i < versionList.size(); i++)
                        {
                            String[] func = versionList.get(i);
                            // Hyphens in the version become underscores, so "01-02-03" becomes
                            // "01_02_03".
                            String useRuleSetVersion = func[1].replace('-', '_');
                            // The class name is qualified with
                            // LibraryFunctionCommons.sPackageName; ruleset and availability are
                            // passed unchanged.
                            LibraryMetadata.TripletMetadata tripletMeta = new LibraryMetadata.TripletMetadata(func[0],
                                    useRuleSetVersion, LibraryFunctionCommons.sPackageName + "." + func[2], func[3]);
                            tripletMetas[i] = tripletMeta;
                        }

                        // Collect the param types and query descriptors, repackaging any ICU4J types
                        String[][] paramInfo = new String[representativeFunction.mParameterListDefinition.size()][4];
                        String[] paramTypes = new String[representativeFunction.mParameterListDefinition.size()];
                        for (int i = 0; i < representativeFunction.mParameterListDefinition.size(); i++)
                        {

                            // The parameter type is repackaged into a new string, while the query
                            // descriptor array is repackaged in place by the array overload.
                            // paramInfo therefore holds the already-rewritten descriptor arrays.
                            paramTypes[i] = LibraryMetadataCacheDAO
                                    .repackageICU4J(representativeFunction.mParameterListDefinition.get(i).pyParameterType);
                            LibraryMetadataCacheDAO
                                    .repackageICU4J(representativeFunction.mParameterListDefinition.get(i).mQueryDescriptor);
                            paramInfo[i] = representativeFunction.mParameterListDefinition.get(i).mQueryDescriptor;
                        }

                        HashMap functionMetaData = null;
                        // Rule-reference metadata is built only when the def has a non-empty
                        // reference list; otherwise functionMetaData stays null.
                        if (representativeFunction.mRuleRefDef != null && representativeFunction.mRuleRefDef.refList != null
                                && representativeFunction.mRuleRefDef.refList.isEmpty() == false)
                        {
                            ArrayList listOfRuleRefDataMap = new ArrayList(representativeFunction.mRuleRefDef.refList.size());

                            for (Iterator j = representativeFunction.mRuleRefDef.refList.iterator(); j.hasNext();)
                            {
                                Map refMetaData = (Map) j.next();
                                HashMap ruleRefDataMap = new HashMap(refMetaData.size());
                                for (Iterator i = refMetaData.entrySet().iterator(); i.hasNext();)
                                {
                                    Map.Entry keyRefEntry = (Map.Entry) i.next();
                                    // The raw pyKeyDefList entry is dropped, and pyKeyDefListObj
                                    // is stored under the pyKeyDefList key. Every other value is
                                    // cast to String, so non-string values there would fail the
                                    // cast.
                                    if (((String) keyRefEntry.getKey()).equals("pyKeyDefList"))
                                    {
                                        // We don't keep a copy of the property that holds Key.List,
                                        // keep just the objects of type Key.
                                    }
                                    else if (((String) keyRefEntry.getKey()).equals("pyKeyDefListObj"))
                                    {
                                        List keyList = (List) keyRefEntry.getValue();
                                        ruleRefDataMap.put("pyKeyDefList", keyList);
                                    }
                                    else
                                    {
                                        ruleRefDataMap.put((String) keyRefEntry.getKey(),
                                                (String) keyRefEntry.getValue());
                                    }
                                }
                                listOfRuleRefDataMap.add(ruleRefDataMap);
                            }
                            functionMetaData = new HashMap(1);
                            functionMetaData.put("ruleRefMetaData", listOfRuleRefDataMap);
                        }

                        // Get the list of exceptions thrown by the function definition
                        String[] exceptionClasses = new String[representativeFunction.pyThrowsExceptions.size()];
                        for (int i = 0; i < representativeFunction.pyThrowsExceptions.size(); i++)
                        {
                            exceptionClasses[i] = representativeFunction.pyThrowsExceptions.get(i);
                        }

                        // Get the return type for the function definition
                        String returnType = LibraryMetadataCacheDAO
                                .repackageICU4J(LibFunctionDef.mapOldAPITypesToNew(representativeFunction.pyReturnType));
                        // The return descriptor is rewritten in place and must happen before
                        // FunctionMetadata is built, since that same array is passed in below.
                        LibraryMetadataCacheDAO
                                .repackageICU4J(representativeFunction.mReturnDefinition.mQueryDescriptor);

                        // Create the metadata for the definition
                        LibraryMetadata.FunctionMetadata functionMeta = new LibraryMetadata.FunctionMetadata(
                                LibraryMetadataCacheDAO.repackageICU4J(representativeFunction.pyFunctionName),
                                representativeFunction.pyMethodName, representativeFunction.pyFunctionNameValue,
                                paramTypes, returnType, tripletMetas,
                                representativeFunction.mReturnDefinition.mQueryDescriptor, paramInfo,
                                functionMetaData, exceptionClasses);
                        // The map key is the raw pyFunctionName, while the metadata itself stores
                        // the repackaged name.
                        functionMetadataInLibrary.put(representativeFunction.pyFunctionName, functionMeta);
                        if (representativeFunction.mUsesOldAPI)
                        {
                            functionMeta.setUsesOldAPI(true);
                            // The legacy variant shares the same triplet array and rule-reference
                            // map as the main metadata.
                            legacyApiTypeVariants.add(representativeFunction.getOldAPITypeVariant().toFunctionMetadata(
                                    tripletMetas, functionMetaData));
                        }
                    }
                }
            }
        }

        String[] usePackages;
        // Each use-package name is repackaged; an empty string element becomes null here. No
        // packages gives an empty array rather than null.
        if (libDef.pyUsePackage.isEmpty() == false)
        {
            usePackages = new String[libDef.pyUsePackage.size()];
            for (int i = 0; i < libDef.pyUsePackage.size(); i++)
            {
                usePackages[i] = LibraryMetadataCacheDAO.repackageICU4J(libDef.pyUsePackage.get(i));
            }
        }
        else
        {
            usePackages = new String[0];
        }

        String[] importFunctions;
        // Import names are handled in the same way as use-packages: repackaged, or an empty array
        // when there are none.
        if (libDef.mImportsFromFunctions.isEmpty() == false)
        {
            importFunctions = new String[libDef.mImportsFromFunctions.size()];
            for (int i = 0; i < libDef.mImportsFromFunctions.size(); i++)
            {
                importFunctions[i] = LibraryMetadataCacheDAO.repackageICU4J(libDef.mImportsFromFunctions.get(i));
            }
        }
        else
        {
            importFunctions = new String[0];
        }

        // Handle the static definitions
        LibraryMetadata.LibStatics[] libStatics = null;
        // A null static list produces an empty array; each static keeps its name, and only its
        // type is repackaged.
        if (libDef.mStaticDefinitions != null)
        {
            libStatics = new LibraryMetadata.LibStatics[libDef.mStaticDefinitions.size()];
            for (int i = 0; i < libDef.mStaticDefinitions.size(); i++)
            {
                LibLibraryDef.LibStaticDefinition staticDef = libDef.mStaticDefinitions.get(i);
                LibraryMetadata.LibStatics.LibStaticDataType staticDataType = new LibraryMetadata.LibStatics.LibStaticDataType(
                        LibraryMetadataCacheDAO.repackageICU4J(staticDef.pyType), null);
                libStatics[i] = new LibraryMetadata.LibStatics(staticDef.pyName, staticDataType);
            }
        }
        else
        {
            libStatics = new LibraryMetadata.LibStatics[0];
        }

        // Values come out of the TreeMap in function-name order, which fixes the order of the
        // metadata array.
        List<LibraryMetadata.FunctionMetadata> functionMetas = new ArrayList<LibraryMetadata.FunctionMetadata>(
                functionMetadataInLibrary.values().size());
        if (functionMetadataInLibrary.isEmpty() == false)
        {
            functionMetas.addAll(functionMetadataInLibrary.values());
        }

        // The library is identified by its ruleset, library name and generated class name from the
        // def.
        LibraryMetadata pzMetadata = new LibraryMetadata(libDef.pyRuleSet, libDef.pyLibraryName, libDef.mLibraryClassName,
                usePackages, importFunctions, libStatics,
                functionMetas.toArray(new LibraryMetadata.FunctionMetadata[0]), legacyApiTypeVariants);

        if (oLog.isDebugEnabled())
        {
            oLog.debug("LibraryMetadataCache.createLibraryMetadataFromDB, added to return list: " + pzMetadata.toString());
        }

        return pzMetadata;
    }

    /**
     * Maps type names in the com.ibm.icu. package to com.lanritec.ibm.icu. so generated code refers to
     * the repackaged ICU classes. Other names pass through unchanged, and null or empty input
     * yields null.
     */
    protected static String repackageICU4J(String aIBMICUType)
    {
        // Only names containing the ICU package prefix are rewritten, and every occurrence is
        // replaced, so both type arguments in a generic type name change.
        String returnValue = null;
        if (aIBMICUType == null || aIBMICUType.isEmpty() == true)
        {
            // null or empty input yields null
            returnValue = null;
        }
        else
        {
            if (aIBMICUType.indexOf("com.ibm.icu.") >= 0)
            {
                // Found the IBM ICU package name!
                returnValue = aIBMICUType.replaceAll("com.ibm.icu.", "com.lanritec.ibm.icu.");
            }
            else
            {
                // return the string unaltered
                returnValue = aIBMICUType;
            }
        }

        return returnValue;
    }

    /**
     * Rewrites the array's elements in place and returns nothing, so callers rely on the change
     * showing through the array they passed. Unlike the String overload, each element is
     * dereferenced, so elements must be non-null.
     */
    protected static void repackageICU4J(String[] aIBMICUType)
    {
        for (int i = 0; i < aIBMICUType.length; i++)
        {
            if (aIBMICUType[i].indexOf("com.ibm.icu.") >= 0)
            {
                // Found the IBM ICU package name!
                aIBMICUType[i] = aIBMICUType[i].replaceAll("com.ibm.icu.", "com.lanritec.ibm.icu.");
            }
        }
    }
}
