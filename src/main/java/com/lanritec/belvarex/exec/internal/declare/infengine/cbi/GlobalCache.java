package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.common.DictionaryName;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.RuleCandidate;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.external.sqlgeneration.FieldInfoImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.FilterImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLConstants;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLSelectQueryCreator;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLSelectQueryFactory;
import com.lanritec.belvarex.data.external.sqlgeneration.WhereClauseImpl;
import com.lanritec.belvarex.exec.external.basic.RuleSetSpecificationCache;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.BaseRule;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.CacheClassDetail;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.CacheDetail;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.generation.external.cache.AssemblyCache;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.PRThreadState;
import com.lanritec.belvarex.session.external.mgmt.ThreadStateAction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class contains the caches that are maintained above the scope of any single infengine tree, which allow for
 * highly efficient building of new infengines.
 */
class GlobalCache extends LazyDeclarativeCacheManagerMember {
    public static final String COPYRIGHT = "Copyright (c) 2008  Example Corp.";
    /**
     * version string for this class.
     */
    public static final String VERSION
            = ModuleVersion.register("$Id: GlobalCache.java 0 2019-10-10 14:59:00Z - $");

    /** oLog is used to trace this class. */
    private static final LogHelper oLog = new LogHelper(GlobalCache.class);

    // list structure of global, unconditional rules

    private final Map<String, GlobalDeclarativeClass> mGlobalClasses 
        = new ConcurrentHashMap<String, GlobalDeclarativeClass>();

    private final Map<String, BaseRuleImpl> mRuleCache 
        = new ConcurrentHashMap<String, BaseRuleImpl>(); // kobj, br

    private final Map<String, List<String>> mGlobalDeps
        = new HashMap<String, List<String>>(); // normalized class name,depending classes

    /** current load of global declarative classes. Needed to prevent a pc inter class loop */
    private final Set<String> mClassesLoadingInCurrentLoad = new HashSet<String>(2);


    /** list, property definition. */
    private final ClipboardPageAPI mListPage_decRuleDefs
        = (ClipboardPageAPI) ClipboardPageFactory.acquire();
    /** list, property definition. */
    private final ClipboardPageAPI mListPage_propertyDefs
        = (ClipboardPageAPI) ClipboardPageFactory.acquire();

    /** group, property definitions. */
    private SQLSelectQueryCreator mQuery_declRuleDefs;
    /** group, property definitions. */
    private SQLSelectQueryCreator mQuery_ruleDeclExpDefs;
    /** group, property definitions. */
    private SQLSelectQueryCreator mQuery_propertyRuleDefs;

    /** column names of the System-Declare-Changes class. */
    static Set<String> gSystemDeclareChangesColumns = new HashSet<String>();
    /** An Array of String containing the names of the properties that make up the rule resolution key */
    static String[] oPropertiesForBaseRuleCandidateBrdige = getGDCPropertiesForRuleResolution();
    static {
        gSystemDeclareChangesColumns.add("pzInsKey");
        gSystemDeclareChangesColumns.add("pxInsName");
        gSystemDeclareChangesColumns.add("pxObjClass");
        gSystemDeclareChangesColumns.add("pxChangeClass");
        gSystemDeclareChangesColumns.add("pxChangeProperty");
        gSystemDeclareChangesColumns.add("pxChangeObjClass");
        gSystemDeclareChangesColumns.add("pxChangePurpose");
        gSystemDeclareChangesColumns.add("pxChangeType");
        gSystemDeclareChangesColumns.add("pxDefIndex");
        gSystemDeclareChangesColumns.add("pxRuleKey");
        gSystemDeclareChangesColumns.add("pxRuleObjClass");
        gSystemDeclareChangesColumns.add("pxRuleSet");
        gSystemDeclareChangesColumns.add("pxRuleSetVersion");
        gSystemDeclareChangesColumns.add("pxRuleAppliesTo");
    }

    /** prebuilt old-format query for listing sdc records. */
    static String gQuery_listChangeDefs;
    /** Initialize the System-Declare-Changes List String. */
    static {
        // now we can initialize the prebuilt query for sdc
        ThreadStateAction.doWithThreadState(
            ThreadStateAction.state(
                PRThreadState.EngineFacilityState.AUTOCHAIN_DISABLED,
                PRThreadState.EngineFacilityState.CONCLUSIONCACHE_DISABLED,
                PRThreadState.EngineFacilityState.INFENGINE_DISABLED,
                PRThreadState.EngineFacilityState.CHANGETRACKING_DISABLED
                ),
                new PRThreadState.ThreadAction() {
                    @Override
                    public Object action() {
                        final StringBuilder buff_changeDef = StringBuilderFactory.acquire(4096);
                        buff_changeDef.append("select ");

                        boolean firstColumn = true;
                        for (String sdcColumnName: gSystemDeclareChangesColumns) {
                            if (firstColumn) {
                                firstColumn = false;
                            } else {
                                buff_changeDef.append(", ");
                            }
                            buff_changeDef.append(sdcColumnName);
                        }
                        buff_changeDef.append(" from ");

                        buff_changeDef.append("{Class: System-Declare-Changes} ");
                        buff_changeDef.append("where ")
                            .append("pxChangeClass")
                            .append(" = {pyGdcLcdQueryPage.pxObjClass} ");

                        // If multi-tenant scenario, then also include the records of the shared default tenant.
                        if ( isMultiTenantEnvironment() ) {
                            buff_changeDef.append(" and (").append("pzTenantId").append(" = {")
                                            .append("pyGdcLcdQueryPage.")
                                            .append("pzTenantIdHash").append("} or ")
                                            .append("pzTenantId").append(" = '")
                                            .append(TenantIdentifier.oDefaultShared.getTenantName()).append("')");
                        }

                        gQuery_listChangeDefs = StringBuilderFactory.exchangeForString(buff_changeDef);
                        return null;
                    }
                });
    }

    /**
     * Creates the caches for the rules and globals and prepares the queries for rule data.
     */
    GlobalCache() {
        // Initialize the Prepared queries for rule data
        ThreadStateAction.doWithThreadState(
            ThreadStateAction.state(
                PRThreadState.EngineFacilityState.AUTOCHAIN_DISABLED,
                PRThreadState.EngineFacilityState.CONCLUSIONCACHE_DISABLED,
                PRThreadState.EngineFacilityState.INFENGINE_DISABLED,
                PRThreadState.EngineFacilityState.CHANGETRACKING_DISABLED
                ),
                new PRThreadState.ThreadAction() {
                    @Override
                    public Object action() {
                        mQuery_declRuleDefs = getQueryForAllDeclRuleDefs("Rule-Declare-Trigger");
                        mQuery_ruleDeclExpDefs = getQueryForRDE();
                        mQuery_propertyRuleDefs = getQueryForAllPropertyDefs();

                        mListPage_decRuleDefs.putString("pxObjClass", "Code-Pega-List");
                        mListPage_decRuleDefs.putString("pyMaxRecords", "0");
                        mListPage_decRuleDefs.putString("pyObjClass", "Rule-Declare-Expressions");

                        mListPage_propertyDefs.putString("pxObjClass", "Code-Pega-List");
                        mListPage_propertyDefs.putString("pyMaxRecords", "0");
                        mListPage_propertyDefs.putString("pyObjClass", "Rule-Obj-Property");
                        return null;
                    }
                });

    }
    /**
     *
     * @param objClass - The classname of the rule to be included in the query.
     * @return a new sql select query that is to be used for obtaining all rule definition for decisions.
     */
        private static SQLSelectQueryCreator getQueryForAllDeclRuleDefs(String objClass) {
        SQLSelectQueryCreator sql = (SQLSelectQueryCreator)new SQLSelectQueryFactory().createSQLSelectQuery();
        setSelectColumns(sql);
        sql.addField("pyTargetProperty", "pyTargetProperty", null);
        sql.addClass(objClass, "property");
        WhereClauseImpl whereClause = WhereClauseImpl.getInstance();
        whereClause.addFilter(new FilterImpl
            ("ClassName",
            new FieldInfoImpl("pyClassName"),
            new FieldInfoImpl("{pyGdcGadrdQueryPage.pxObjClass}",true),
            SQLConstants.FILTEROPERATORS.EQUAL));
        whereClause.addFilter(new FilterImpl
            ("ObjClassDeclare",
            new FieldInfoImpl("pxObjClass"),
            new FieldInfoImpl("'Rule-Declare-%'",true),
            SQLConstants.FILTEROPERATORS.LIKE));
        whereClause.addFilter(new FilterImpl
            ("ObjClassNotRDE",
            new FieldInfoImpl("pxObjClass"),
            new FieldInfoImpl("'Rule-Declare-Expressions'",true),
            SQLConstants.FILTEROPERATORS.NOT_EQUAL));
        whereClause.addFilter(new FilterImpl
            ("ObjClassMapValue",
            new FieldInfoImpl("pxObjClass"),
            new FieldInfoImpl("'Rule-Obj-MapValue'",true),
            SQLConstants.FILTEROPERATORS.EQUAL));
        whereClause.addFilter(new FilterImpl
            ("ObjClassWhen",
            new FieldInfoImpl("pxObjClass"),
            new FieldInfoImpl("'Rule-Obj-When'",true),
            SQLConstants.FILTEROPERATORS.EQUAL));
        whereClause.addFilter(new FilterImpl
            ("ObjClassCircumstanceTemplate",
            new FieldInfoImpl("pxObjClass"),
            new FieldInfoImpl("'Rule-Circumstance-Template'",true),
            SQLConstants.FILTEROPERATORS.EQUAL));
        whereClause.setFilterLogic("ClassName AND " +
                "(ObjClassDeclare OR ObjClassMapValue OR ObjClassWhen OR ObjClassCircumstanceTemplate) AND ObjClassNotRDE ");
        sql.setWhereClause(whereClause);
        return sql;
    }
    /**
     *
     * @return a new sql select query that is to be used for obtaining all Rule-Declare-Expressions definitions.
     */
    private static SQLSelectQueryCreator getQueryForRDE() {
        SQLSelectQueryCreator sql = (SQLSelectQueryCreator)new SQLSelectQueryFactory().createSQLSelectQuery();
        setSelectColumns(sql);
        sql.addField("pyTargetProperty", "pyTargetProperty", null);
        sql.addClass("Rule-Declare-Expressions", "property");
        WhereClauseImpl whereClause = WhereClauseImpl.getInstance();
        whereClause.addFilter(new FilterImpl
            ("ClassName",
            new FieldInfoImpl("pyClassName"),
            new FieldInfoImpl("{pyGdcGadrdQueryPage.pxObjClass}",true),
            SQLConstants.FILTEROPERATORS.EQUAL));
        whereClause.addFilter(new FilterImpl
            ("ObjClassDeclare",
            new FieldInfoImpl("pxObjClass"),
            new FieldInfoImpl("'Rule-Declare-Expressions'",true),
            SQLConstants.FILTEROPERATORS.EQUAL));
        whereClause.setFilterLogic("ClassName AND ObjClassDeclare ");
        sql.setWhereClause(whereClause);
        return sql;
    }
    /**
     *
     * @return a new sql select query that is to be used for obtaining all property definition.
     * Note that we are interested only in "Rule-Obj-Property" rules which are associations (pyIsAssociation is true)
     */
    private static SQLSelectQueryCreator getQueryForAllPropertyDefs() {
        SQLSelectQueryCreator sql = (SQLSelectQueryCreator)new SQLSelectQueryFactory().createSQLSelectQuery();
        setSelectColumns(sql);
        sql.addClass("Rule-Obj-Property", "property");
        WhereClauseImpl whereClause = WhereClauseImpl.getInstance();
        whereClause.addFilter(new FilterImpl
            ("ClassName",
            new FieldInfoImpl("pyClassName"),
            new FieldInfoImpl("{pyGdcGadrdQueryPage.pxObjClass}",true),
            SQLConstants.FILTEROPERATORS.EQUAL));
        whereClause.addFilter(new FilterImpl
            ("ObjProperty",
            new FieldInfoImpl("pxObjClass"),
            new FieldInfoImpl("'Rule-Obj-Property'",true),
            SQLConstants.FILTEROPERATORS.EQUAL));
        whereClause.addFilter(new FilterImpl
            ("IsAssociation",
            new FieldInfoImpl("pyIsAssociation"),
            new FieldInfoImpl("'true'",true),
            SQLConstants.FILTEROPERATORS.EQUAL));
        whereClause.setFilterLogic("ClassName AND ObjProperty AND IsAssociation");
        sql.setWhereClause(whereClause);
        return sql;
    }
    /**
     * Common select properties required for all the rule queries.
     * @param sql query to add the columns to
     * @return the same SQLSelectQueryCreator with the columns added.
     */
    private static SQLSelectQueryCreator setSelectColumns(SQLSelectQueryCreator sql) {
        sql.addField("pxObjClass", "pxObjClass", null);
        sql.addField("pzInsKey", "pzInsKey", null);
        sql.addField("pyRuleSet", "pyRuleSet", null);
        sql.addField("pyRuleSetVersion", "pyRuleSetVersion", null);
        sql.addField("pyClassName", "pyClassName", null);
        sql.addField("pyPurpose", "pyPurpose", null);
        // include all properties required by BaseRuleCandidateBridge
        for (String property: oPropertiesForBaseRuleCandidateBrdige) {
            sql.addField(property, property, null);
        }
        return sql;
    }
    /**
     * @param aPropName - Name of the property to be mapped
     * @return a new mapping page for the property on System-Declare-Changes
     */
    private static ClipboardPage addListMapping(String aPropName) {
        ClipboardPage mappingPage = ClipboardPageFactory.acquire();
        mappingPage.putString("pyPropertyName", aPropName);
        mappingPage.putString("pyClassName", "System-Declare-Changes");
        return mappingPage;
    }
    /**
     * @param aMappingsProp - Mapping property to append the mapping page to
     * @param aPropName - Name of the property to be added to the Mapping page
     */
    private static void addListMapping(
            ClipboardProperty aMappingsProp, String aPropName) {

          ClipboardPage mappingPage = aMappingsProp.getPageValue(-1);
          mappingPage.putString("pyPropertyName", aPropName);
          mappingPage.putString("pyClassName", "System-Declare-Changes");
    }
    /**
     *
     * @return a set of properties that are used in rule resolution for declare rules.
     */
    private static final String[] getGDCPropertiesForRuleResolution() {
        List<String> properties = PREngineProvider.getData().getPropertiesForRuleResolution(true);
        properties.remove("pyRuleSetVersion");
        properties.remove("pxObjClass");
        properties.remove("pyRuleSet");
        properties.remove("pyClassName");
        properties.remove("pzInsKey");
        return properties.toArray(new String[properties.size()]);
    }
    /**
     * Writes the global classes and the rule cache to the log.
     */
    final synchronized void dumpToLog() {
        oLog.infoForced("Global Classes: ");
        Iterator iterClasses = mGlobalClasses.values().iterator();
        while (iterClasses.hasNext()) {
            GlobalDeclarativeClass gdcEntry = (GlobalDeclarativeClass) iterClasses.next();
            oLog.infoForced(gdcEntry.toString());
        }
        oLog.infoForced("Rule Cache: ");
        Iterator iterRules = mRuleCache.values().iterator();
        while (iterRules.hasNext()) {
            BaseRule brEntry = (BaseRule) iterRules.next();
            oLog.infoForced("\t" + brEntry.toString()
                    + " [" + (brEntry.requiresFullDefinition() ? "stub" : "not a stub")
                    + "]\n");
        }

    } // dumpToLog
    /**
     *
     * @return estimated memory size of this cache
     */
    final synchronized int estimateSize() {
        int size = 0;
        if (mGlobalClasses != null) {
            size += PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();
            for (Map.Entry<String, GlobalDeclarativeClass> entry
                 : mGlobalClasses.entrySet()) {
                size += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
                size += PREngineProvider.getExec().getMemoryEstimator().estimateString(entry.getKey(), false, false);
                size += entry.getValue().estimateSize();
            }
        }
        if (mRuleCache != null) {
            size += PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();
            for (Map.Entry<String, BaseRuleImpl> entry
                 : mRuleCache.entrySet()) {
                size += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
                size += PREngineProvider.getExec().getMemoryEstimator().estimateString(entry.getKey(), true, false);
                size += entry.getValue().estimateDataSize();
            }
        }
        if (mGlobalDeps != null) {
            size += PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();
            for (Map.Entry<String, List<String>> entry1
                 : mGlobalDeps.entrySet()) {
                size += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
                size += PREngineProvider.getExec().getMemoryEstimator().estimateString(entry1.getKey(), true, false);
                size += PREngineProvider.getExec().getMemoryEstimator().getArrayListOverhead();
                for (String entry2 : entry1.getValue()) {
                    size += PREngineProvider.getExec().getMemoryEstimator().getArrayListEntryOverhead();
                    size += PREngineProvider.getExec().getMemoryEstimator().estimateString(entry2, true, false);
                }
            }
        }
        return size;
    } // estimateSize

    /**
     * Removes the global class for aRootClass from the cache, along with all the classes that depend on it.
     * @param aThread
     * @param aInsKey
     * @param aRootClass
     * @return names of the removed classes, or null if aRootClass was not cached
     */
    synchronized Set<String> noteChangeApplyingToClass(
            IPRThread aThread, String aInsKey, String aRootClass) {

        // first we note that the change applies to this class
        String normalizedClassName = StringUtils.toUpperCase(null, aRootClass);
        // Keys in mGlobalClasses are upper-cased class names, so the root class is normalized
        // before lookup; a mixed-case name would miss the entry and nothing would be invalidated.
        GlobalDeclarativeClass gdcRef = mGlobalClasses.remove(normalizedClassName);
        // now we need to add the root class name as a deleted class entry
        Set<String> alClearThese = null;
        // When the root class was never cached, nothing is removed and the method returns null
        // rather than an empty set, so callers must check for null.
        if (gdcRef != null) { 
            // then we need to clear out any entries that might be dependent on that class
            DeclarativeNetworkLogUtils.addReading("Invalidating DeclarativeNetwork",
                                                    gdcRef,
                                                    aThread,
                                                    gdcRef.getClassName(),
                                                    aInsKey,
                                                    "NA", 0);
            // The removed class is invalidated as well as dropped from the map, so any tree still
            // holding a reference to it can see that it is stale.
            gdcRef.invalidate();
            alClearThese = new HashSet<String>();
            // The set is empty at this point, so add always succeeds here and the duplicate
            // message below is never logged for the root class.
            boolean classWasAlreadySetForRemoval = !alClearThese.add(gdcRef.getClassName());
            if (classWasAlreadySetForRemoval && oLog.isInfoEnabled()) {
                oLog.info("attempted to add top level duplicate class for removal: " + gdcRef.getClassName()
                        + ", top level rule is " + aInsKey
                        + ", aRootClass is " + aRootClass);
            }

            // Work list for a breadth-first walk of the dependency graph: each removed class
            // contributes its own dependants to the end of the list.
            ArrayList alGlobalClear = new ArrayList();

            // check the dependencies of this class, if any.
            List lstDeps = (List) mGlobalDeps.remove(normalizedClassName);

            // A class with no recorded dependants stops here, and only the root class is reported
            // as removed.
            if (lstDeps != null) {
                alGlobalClear.addAll(lstDeps);

                // the dependencies of every removed class are appended to the work list, which is
                // consumed from the front until it is empty.
                while (alGlobalClear.size() != 0) {
                    // now we're going to loop through the dependencies of this class as well
                    gdcRef = mGlobalClasses.remove(alGlobalClear.remove(0));

                    // again, if it exists
                    if (gdcRef != null) {

                        // Removing the dependency list as each class is visited keeps a cycle
                        // among the classes from being walked forever, because a class whose list
                        // is already gone contributes nothing more.
                        lstDeps = (List) mGlobalDeps.remove(gdcRef.getClassName().toUpperCase());

                        // and a final check for any dependencies, which have to be cleared along with this one
                        if (lstDeps != null) {
                            for (int i = 0; i < lstDeps.size(); i++) {
                                String sNormEntry = (String) lstDeps.get(i);
                                // Entries in mGlobalDeps are stored upper-cased by
                                // noteGlobalClassRelationship, so they can be used directly as
                                // keys into mGlobalClasses.
                                alGlobalClear.add(sNormEntry);
                            }
                        }

                        DeclarativeNetworkLogUtils.addReading("Invalidating DeclarativeNetwork",
                                                                gdcRef,
                                                                aThread,
                                                                aRootClass,
                                                                aInsKey,
                                                                "NA", 0);

                        gdcRef.invalidate();
                        // A class reachable along two paths is removed from the map only once, so
                        // gdcRef is null the second time; this duplicate check only catches names
                        // that differ from the key yet collide in the result set.
                        classWasAlreadySetForRemoval = !alClearThese.add(gdcRef.getClassName());
                        if (oLog.isInfoEnabled()) {
                            oLog.info("Also removing global class: " + gdcRef.getClassName());
                        }

                        if (classWasAlreadySetForRemoval && oLog.isInfoEnabled()) {
                            oLog.info("attempted to add add'l dep duplicate class for removal: " + gdcRef.getClassName()
                                    + ", top level rule is " + aInsKey
                                    + ", aRootClass is " + aRootClass);
                        }
                      }
                }
            }

            if (oLog.isDebugEnabled()) {
                // The message and stack trace are built only when debug logging is on, so an
                // ordinary invalidation pays nothing for them.
                String logMessage = String.format("Removed GlobalDeclarativeClass entries from Global Cache for classes '%s'", alClearThese.toString());
                if ( isMultiTenantEnvironment() ) {
                    logMessage = String.format("%s for tenant '%s'", logMessage, getManager().getTenantName());
                }
                if ( oLog.isTraceEnabled() ){
                    // At trace level a Throwable is attached so the log shows which caller
                    // triggered the invalidation.
                    oLog.trace(logMessage, new Throwable());
                } else {
                    oLog.debug(logMessage);
                }
            }
        }
        
        return alClearThese;
    }
    /**
     * invalidates all entries in the global cache
     */
    synchronized void reset() {
        if ( oLog.isDebugEnabled() ) {
            String logMessage = "Clearing GlobalCache";
            if ( isMultiTenantEnvironment() ) {
                logMessage = String.format("%s for tenant '%s'", logMessage, getManager().getTenantName());
            }
            if ( oLog.isTraceEnabled() ) {
                oLog.trace(logMessage, new Throwable());
            } else {
                oLog.debug(logMessage);
            }
        }

        // All three maps are cleared together; clearing mGlobalClasses alone would leave
        // dependency lists and rules that point at classes no longer cached.
        this.mGlobalClasses.clear();
        this.mRuleCache.clear();
        this.mGlobalDeps.clear();
    }

    /**
     * @return True if multi-tenant environment is enabled; otherwise false.
     */
    private static boolean isMultiTenantEnvironment()
    {
        return PREngineProvider.getData().isMultiTenantEnvironment();
    }

    /**
     * provides a method to remove a rule from the global cache (used at purge time for the rule).
     * @param aRuleKey insKey to remove
     */
    synchronized void discardRule(String aRuleKey){
        // remove the reference to it (which will presumably let GC kick in as soon as any threads that were
        // using it have let go)
        mRuleCache.remove(aRuleKey);
    }
    /**
     * called when global classes reference each other (subclass relationships). aDependentClass is the class that depends on the content of aBaseClass.
     * This should translate to, if aBaseClass is cleared out, aDependentClass needs to be purged as well
     * @param aBaseClass base class
     * @param aDependentClass derived class
     */
    void noteGlobalClassRelationship(String aBaseClass, String aDependentClass) {

        // Both names are upper-cased to match the keys of mGlobalClasses and mGlobalDeps; a class
        // depending on itself is ignored, so it never appears in its own list.
        final String sNormBaseClass = aBaseClass.toUpperCase();
        String sNormDepClas = aDependentClass.toUpperCase();
        if (sNormBaseClass.equals(sNormDepClas)) return;

        // we need to know which classes rely on aBaseClass, namely the list here
        synchronized(this) {
            // The lookup, the creation of the list and the add happen under one lock, because
            // mGlobalDeps is a plain HashMap and two threads could otherwise each create a list
            // and lose an entry.
            List lstDeps = (List) mGlobalDeps.get(sNormBaseClass);
            if (lstDeps == null) {
                lstDeps = new ArrayList();
                mGlobalDeps.put(sNormBaseClass, lstDeps);
            }

            // had to synchronize over the add because it had to be
            // synchronized for the create, otherwise, we're sunk if
            // were adding to a list that might have been created by
            // another add in another thread
            if (!lstDeps.contains(sNormDepClas)) {
                // The contains check keeps each dependant at most once per base class, so the
                // invalidation walk does not queue the same class twice from one list.
                lstDeps.add(sNormDepClas);
            }
        }

      } // noteGlobalClassRelationship

    /**
     * Gets or creates the rule described by the given source record
     */
    BaseRuleImpl getOrCreateRule(IPRThread aThread, StringMap aSource) throws DatabaseException {
        // The source must carry pxObjClass; a missing value throws NullPointerException on the
        // equals below.
        String sObjClass = aSource.getString("pxObjClass");
        // we really only care about two cases - a record from the System-Declare-Changes table, or a
        // record of any other kind. We link the rule and it's key differently depending on where
        // it came from
        String sInsKey = null;
        // A System-Declare-Changes record refers to the rule through pxRuleKey, while any other
        // record is the rule itself and is keyed by its own pzInsKey; both end up as the same
        // cache key.
        if (sObjClass.equals("System-Declare-Changes")) {
            sInsKey = aSource.getString("pxRuleKey");
        } else {
            sInsKey = aSource.getString("pzInsKey");
        }

        BaseRuleImpl brRetVal = null;

        // first check the cache
        synchronized(this) {
            // The lookup and the put happen under one lock, so two threads given the same key
            // never build two rule objects and the first one stored is the one shared.
            brRetVal = mRuleCache.get(sInsKey);

            // if we get it - we're done
            if (brRetVal == null) {

                // the rule's object class is derived from its key
                sObjClass = PREngineProvider.getExec().getDeclareChangesHelper()
                    .getObjClassFromKey(aThread, sInsKey);

                // The type is matched case-insensitively against the class taken from the key. The
                // other overload matches most types case-sensitively against the opened page.
                if (sObjClass.equalsIgnoreCase("Rule-Declare-Constraints")) {
                    brRetVal = new ConstraintRuleImpl(aThread, aSource, getManager());
                } else if (sObjClass.equalsIgnoreCase("Rule-Declare-Expressions")) {
                    brRetVal = new ExpressionRuleImpl(aThread, aSource, getManager());
                } else if (sObjClass.equalsIgnoreCase("Rule-Declare-Index")) {
                    brRetVal = new IndexRuleImpl(aThread, aSource, getManager());
                } else if (sObjClass.equalsIgnoreCase("Rule-Declare-OnChange")) {
                    brRetVal = new OnChangeRuleImpl(aThread, aSource, getManager());
                } else if (sObjClass.equalsIgnoreCase("Rule-Declare-Trigger")) {
                    brRetVal = new TriggerRuleImpl(aThread, aSource, getManager());
                } else if (sObjClass.equalsIgnoreCase("Rule-Obj-Property")) {
                    brRetVal = new AutoPopulateRuleImpl(aThread, aSource, getManager());
                } else if (DictionaryName.oDeclarativeKeyNames.containsKey(sObjClass)) {
                    brRetVal = new DecisionRuleImpl(aThread, aSource, getManager());
                }
                else if (getManager().getDeclareChangesHelper()
                        .getClassesThatGenerateDeclareChanges().contains(sObjClass)) {

                    brRetVal = new CustomDeclarativeRuleImpl(aThread, aSource, getManager());
                } else {
                    // An unrecognized type fails loudly, and nothing is cached for that key, so
                    // the next call tries again.
                    throw new IllegalStateException(
                        "unknown declarative rule type (\"" + sObjClass + "\"): " +
                        aSource);
                }

                // The rule is stored only after its constructor returns, so a constructor that
                // throws leaves no half-built entry in the cache.
                mRuleCache.put(sInsKey, brRetVal);
            } // brRetVal check
        } // synchronized

        return brRetVal;
    } // getOrCreateRule - the version working on a ClipboardPage

    /**
     * returns a rule with insKey, this method is looking for the rule_declare cache.
     * If not exist, the method will load rule definition from the given aThread to the cache
     * @param aThread
     *            Thread with which the rule instance will be open
     * @param sInsKey
     *            Key needed to open the specific rule instance
     * @return BaseRuleImpl rule instance. If this method can get a loaded rule_declare cache, then it returns the
     *         cached rule.  If not loaded, then loads this rule to the cache and returns the loaded rule.
     */
    BaseRuleImpl getOrCreateRule(IPRThread aThread, String sInsKey) {
        // The first lookup is unlocked; mRuleCache is a ConcurrentHashMap, so the common hit path
        // never takes the monitor.
        BaseRuleImpl brRetVal = getRuleIfPresent(sInsKey);
        // If this rule is not in the cache, we need to get it there read-only
        if (brRetVal == null) {

            synchronized (this) {
                // Double check that someone else didnt come in and load the rule instance while this thread was
                // processing
                brRetVal = mRuleCache.get(sInsKey);
                // This second check under the lock covers another thread that stored the rule
                // between the unlocked miss and acquiring the monitor.
                if (brRetVal == null) {
                    // Open the rule read-only

                    try {
                        com.lanritec.belvarex.pub.clipboard.ClipboardPage source = null;

                        // Open the rule instance read-only and temporarily turn off ie/cc to avoid possible deadlock.
                        final boolean bOrigValue = aThread.getInferenceEngineEnabled();
                        // The inference engine is turned off only around the open and is restored
                        // in finally, so a failing open cannot leave the thread with it disabled.
                        try {
                            aThread.setInferenceEngineEnabled(false);
                            source = aThread.getDatabase().open(sInsKey, false);
                        } finally {
                            aThread.setInferenceEngineEnabled(bOrigValue);
                        }

                        // A key with no stored instance returns null and caches nothing, so a
                        // later call tries the database again.
                        if (source != null) {
                            final String sObjClass = source.getString("pxObjClass");

                            // Here the type comes from the opened page, and most checks are
                            // case-sensitive, unlike the overload that works from change records.
                            if (sObjClass.equals("Rule-Declare-Constraints")) {
                                brRetVal = new ConstraintRuleImpl(aThread, source, getManager());
                            } else if (sObjClass.equals("Rule-Declare-Expressions")) {
                                brRetVal = new ExpressionRuleImpl(aThread, source, getManager());
                            } else if (sObjClass.equals("Rule-Declare-Index")) {
                                brRetVal = new IndexRuleImpl(aThread, source, getManager());
                            } else if (sObjClass.equals("Rule-Declare-OnChange")) {
                                brRetVal = new OnChangeRuleImpl(aThread, source, getManager());
                            } else if (sObjClass.equals("Rule-Declare-Trigger")) {
                                brRetVal = new TriggerRuleImpl(aThread, source, getManager());
                            } else if (sObjClass.equalsIgnoreCase("Rule-Obj-Property")) {
                                brRetVal = new AutoPopulateRuleImpl(aThread, source, getManager());
                            } else if (DictionaryName.oDeclarativeKeyNames.containsKey(sObjClass)) {
                                brRetVal = new DecisionRuleImpl(aThread, source, getManager());
                            } else {
                                throw new IllegalStateException("unknown declarative rule type (\"" + sObjClass + "\"): "
                                                             + source);
                            }

                            // Store this instance away
                            mRuleCache.put(sInsKey, brRetVal);
                        } else {
                            return null;
                        }
                    } catch (DatabaseException dbex) {
                        oLog.error("Caught DatabaseException while trying to load rule " + sInsKey
                             + " for declarative network: " + dbex.getMessage(), dbex);
                    }
                } // null brRetVal test
            } // synch
        } // cache location test

        // catch all - return the instance.
        return brRetVal;
    } // getOrCreateRule - last version, working from cache and stubs

    /**
     * Gets or creates the GlobalDeclarativeClass for the given class
     * @param aThread
     * @param aClassName class name
     */
    GlobalDeclarativeClass getGlobalClass(IPRThread aThread, String aClassName) {
        GlobalDeclarativeClass gdcRef = null;

        // now we can get the class def as well, which is used by the GlobalDeclarativeClass
        final EngineClassDefinition.I classDef
            = (EngineClassDefinition.I) aThread.getDatabase().getClassDef(aClassName);

        // toss null classdef's directly
        if (classDef == null) return null;

        // increment the call count
        getManager().recordGlobalClassRequest();

        // strategy like an acquire, try and find it first, then lock and check again
        String sNormalizedClassName = classDef.getUCName();

        // if it exists, send it back without ever getting into the synchronized block
        gdcRef = getGlobalClassIfPresent(sNormalizedClassName);
        if (gdcRef == null) {
            synchronized(this) {
                gdcRef = mGlobalClasses.get(sNormalizedClassName);

                if (gdcRef == null) {
                    // A cyclic dependency has been found, avoid it and disconnect a class
                    // it is expected that this class here will be reconnected later when the root path of
                    // recursion reaches here.
                    if (mClassesLoadingInCurrentLoad.contains(sNormalizedClassName)) {
                        if (oLog.isDebugEnabled()) {
                            oLog.debug("Avoided a cyclic dependency during load of global declarative class - "
                                    + sNormalizedClassName + ". Cycle involves - " + mClassesLoadingInCurrentLoad);
                        }
                        return null;
                    }

                    // The in-progress mark is always cleared in finally, so a constructor that
                    // throws does not leave the class blocked from later loads.
                    mClassesLoadingInCurrentLoad.add(sNormalizedClassName);
                    // build a new global class entry for this
                    try {
                        // when we create it, it goes back to the database
                        // for the rules in use in that class.
                        gdcRef = new GlobalDeclarativeClass(aThread,
                            classDef,
                            getManager(),
                            mListPage_decRuleDefs,
                            mListPage_propertyDefs,
                            mQuery_declRuleDefs,
                            mQuery_ruleDeclExpDefs,
                            mQuery_propertyRuleDefs);
                        // increment building count
                        getManager().recordGlobalClassBuild(gdcRef.getClassName());

                        // The class is published only once it is fully built, so no other thread
                        // can see a partly constructed entry.
                        mGlobalClasses.put(sNormalizedClassName, gdcRef);
                    }
                    finally {
                        mClassesLoadingInCurrentLoad.remove(sNormalizedClassName);
                    }

                }
            } // synch
        } // Null gdcRef

        // and send it back
        return gdcRef;

    } // getGlobalClass

    /**
     * Retrieve a class if it exists in the cache
     *
     * @param aUpperCaseClassName
     *            Class to look for
     * @return GlobalDeclarativeClass Either the found class or null
     */
    GlobalDeclarativeClass getGlobalClassIfPresent(String aUpperCaseClassName) {
        // if it exists, send it back
        return mGlobalClasses.get(aUpperCaseClassName);
    } // getGlobalClassIfPresent

    /**
     * Returns the names of all classes whose ruleset is of type Pega.
     *
     * @return set of class names
     */
    private Set<String> getPRPCClasses() {

        ClassMap classMap = PREngineProvider.getData().getClassMap();
        RuleSetSpecificationCache rssCache  = PREngineProvider.getExec().getRuleSetSpecificationCache();

        Set classNames = classMap.getClassNames();
        HashSet<String> nameSet = new HashSet<String>();
        Iterator iter = classNames.iterator();
        while (iter.hasNext()) {
            String className = (String) iter.next();
            EngineClassDefinition.I def = classMap.getDefOrNull(className);
            // Classes without a definition and classes whose ruleset cannot be resolved are
            // skipped, so the result can be smaller than the class map.
            if (def != null) {
            	try {
					String ruleSetName = def.getRuleSetName();
					RuleSetSpecification rssi = rssCache.getInstance(ruleSetName);
					if (rssi.isTypePega()) {
                        nameSet.add(className);
                    }
				} catch (BadRulesetException e) {
					// ignore, just do not add the class
				}

            }
            else {
                if (oLog.isDebugEnabled()) {
                    oLog.debug("Bad class definition class name = " + className);
                }
            }
        }
        return nameSet;
    }

    /**
     * Load all classes and their associated rules into the global cache.
     *
     * @param aThread
     *            Initiating thread
     * @return Number of classes loaded into the cache
     */
    int loadPRPCClasses(IPRThread aThread) {
        // The count returned is the number of Pega classes attempted, not the number newly cached;
        // classes already cached, or with a null definition, are included.
        Set<String> pegaClasses = getPRPCClasses();
        Iterator<String> iter = pegaClasses.iterator();
        while (iter.hasNext()) {
            String className = iter.next();
            getGlobalClass(aThread, className);
        }
        return pegaClasses.size();
    } // loadPRPCClasses

    /**
      * Load referenced classes from AssemblyCache
      * Depending upon what classes are loaded in Assembly Cache, this will be list of classes which may have rules
      * involved. This is similar to LoadPRPCClasses called at preloading, but only load classes that have rules.
      * @param aThread Initiating thread
      * @return Number of classes loaded into the cache
      */
     int loadReferencedClasses(IPRThread aThread) {
         int numOfClassesBeforeLoad = 0;
         int numOfClassesAfterReferencedLoad = 0;
         // use AssemblyCache of generator in exec to get the list
         AssemblyCache assemblyCache = PREngineProvider.getGen().getAssemblyCache();
         Set<String> classesToLoad =  assemblyCache.getListOfClassesToPreLoad(aThread);
         // A null list from the assembly cache loads nothing and returns 0.
         if (classesToLoad != null) {
             Iterator<String> iter = classesToLoad.iterator();
             // The result is the growth of the cache from before the load to after it. Another
             // thread loading or invalidating classes during the load skews it; for example, 40
             // before and 52 after reports 12.
             numOfClassesBeforeLoad = getSizeOfGlobalClasses();
             while (iter.hasNext()) {
                String className = iter.next();
                 getGlobalClass(aThread, className);
             }
             numOfClassesAfterReferencedLoad = getSizeOfGlobalClasses();
         }
         return (numOfClassesAfterReferencedLoad - numOfClassesBeforeLoad);
     }

    /**
     * Returns the size of the GlobalClasses table.
     *
     * @return Number of classes currently in the global class cache
     */
    synchronized int getSizeOfGlobalClasses() {
        return mGlobalClasses.size();
    } // getSizeOfGlobalClass

    /**
     * returns a detail of the items managed by this cache.
     *
     * @param aCacheKey
     *            If this is non-null it is a cached request, otherwise it is not
     * @return CacheDetail metadata about this cache, never returns null
     */
    synchronized CacheDetail getCacheDetail(String aCacheKey) {
        // The detail is built under this object's lock from an iterator over the live values.
        return new CacheDetailImpl(null,
            mGlobalClasses.values().iterator());
    } // getCacheDetail

    /**
     * @return Number of entries in the rule cache.
     */
    synchronized int getRuleCacheCount() {
        return mRuleCache.size();
    } // getRuleCacheCount

    /**
     * @return total of the count of all rules referenced globally
     */
    synchronized int getRuleReferencesCount() {
        int count = 0;
        for (GlobalDeclarativeClass gdc : mGlobalClasses.values()) {
            count += gdc.getNumRuleReferences();
        }
        return count;
    } // getRuleReferencesCount

    /**
     * @return total of the count of all changes referenced globally
     */
    synchronized int getChangeReferencesCount() {
        int count = 0;
        for (GlobalDeclarativeClass gdc : mGlobalClasses.values()) {
            count += gdc.getNumChangeReferences();
        }
        return count;
    } // getChangeReferencesCount

    /**
     * Retrieves all the detail on the specified class. Uses global rule cache to ensure only cached items are
     * reflected
     *
     * @param aNormalizedClassName
     *            class name in all uppper case
     * @return A cache record or null if this class does not exist in the cache
     */
    synchronized CacheClassDetail getCacheClassDetail(String aNormalizedClassName) {
        GlobalDeclarativeClass gdcEntry = mGlobalClasses.get(aNormalizedClassName);
        if (gdcEntry == null) {
            return null;
        }
        return new CacheClassDetailImpl(null, gdcEntry);
    } // getCacheClassDetail

    /**
     * invalidates the selected rules from the cache.
     *
     * @param aRuleKeys
     */
    synchronized void invalidateRules(Set aRuleKeys) {
        Iterator iterRuleKeys = aRuleKeys.iterator();
        while (iterRuleKeys.hasNext()) {
            String sRuleInsKey = (String) iterRuleKeys.next();
            BaseRule removed = (BaseRule) mRuleCache.remove(sRuleInsKey);
            if (removed != null) {
                getManager().recordRuleInvalidate();
            }
        } // while
    } // invalidateRules
    /**
     * looks for an item in the rule cache and returns it if it's there.
     *
     * @param aInsKey
     *            insKey from the database
     * @return BaseRuleImpl instance, or null if it does not exist
     */
    BaseRuleImpl getRuleIfPresent(String aInsKey) {
        return mRuleCache.get(aInsKey);
    } // getRuleIfPresent

    /**
     * Returns the set of rules that may apply based on this object ID.
     * 
     * @param aObjectClass class name
     * @param aInsId object identifier
     * @return rule candidates
     */
    Collection<RuleCandidate> findRuleCandidates(IPRThread aThread,
                                                 String aInstanceClass,
                                                 String aObjectClass,
                                                 String aInsId) {
        // getClassDef is dereferenced without a null check, so aObjectClass must name an existing
        // class.
        Iterator iterAncestors 
           = aThread.getDatabase().getClassDef(aObjectClass).getAncestorIter();

        // have a list of the rule candidates for return
        Collection<RuleCandidate> candidates = new HashSet<RuleCandidate>();

        // we basically ask each GlobalDeclarativeClass in the chain (starting from the
        // bottom class), for its rules in this ID and add it to a collection
        String sCurrentClass = aObjectClass;
        // The walk starts at aObjectClass itself and then visits each ancestor in iterator order.
        // A HashSet of candidates means a rule reached through more than one class is returned
        // once.
        do {
            // lazy-load each - since we're now directly accessing the class through the iterator
            GlobalDeclarativeClass gdcRef = getManager().getGlobalClass(aThread, sCurrentClass);
            candidates.addAll(gdcRef.getAllRuleCandidatesForInsId(aInstanceClass, aInsId));

            // move on to the next ancestor class
            if (iterAncestors.hasNext()) {
                sCurrentClass = ((ClassDefinition) iterAncestors.next()).getName();
            } else {
                sCurrentClass = null;
            }
        } while (sCurrentClass != null);

        // return the collection
        return candidates;
    } // findRuleCandidates

} // GlobalCache
