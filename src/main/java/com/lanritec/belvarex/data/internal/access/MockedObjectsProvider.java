/*
 * Bundles a large set of collaborators and settings into one object that other code reads back
 * through getters. These include providers, a schema generator, clipboard pages, database and
 * connection handles, schema file paths, table-manifest maps and several flags. Values arrive
 * either through the long positional constructor or through the nested Builder, whose fluent
 * setters collect them and whose build call forwards them in constructor order. Each value is held
 * by reference, so maps, lists and pages stay shared with whoever supplied them. After
 * construction only the command-line-arguments object can be replaced; every other field keeps the
 * value it was built with.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DatabaseUtilsCommon;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.deploy.external.PRDeployProvider;
import com.lanritec.belvarex.exec.external.PRExecProvider;
import com.lanritec.belvarex.monitor.external.PRMonProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.MgmtLog;
import com.lanritec.belvarex.priv.util.IPerfTimer;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Needed because several fields and accessors use raw List and Map types, which would otherwise
 * produce compiler warnings on every assignment and return.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class MockedObjectsProvider
{

    // Registered with ModuleVersion when the class is initialized, so the registration happens
    // once per class load rather than once per instance.
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private PRDeployProvider pRDeployProvider;
    private PRExecProvider pRExecProvider;
    private boolean useQuotedColumnNames;

    private BIXSchemaGenerator schemaGen;
    private String xmlform;
    private ClipboardPage page;
    private InetAddress inetAddress;
    private List mFileWriterForXML;
    private MgmtLog mMoveLog = null;
    private boolean isMT;
    private boolean isRuleCacheEnabled;
    private ClassMap mClassMap;
    private boolean isCmdLineFromActivity;
    private ConnectionManager mConnMgr;
    private EngineDatabase mDbImpl;
    private String tableName;
    private boolean mTableExists;
    private IPerfTimer timer;
    private String mDbManifestSchemaFile;
    private String mDbSchemaFile;
    // Maps a string key to a list of integers; the constructor stores the caller's map as is, so
    // later changes by the caller are seen through the getter.
    private Map<String, List<Integer>> mTargetTablesListManifestMap;
    private Map<String,List<Integer>> mTargetTablesListManifestMap_WO;
    private Map mInstanceToClassParamListMap;
    private PRMonProvider pRMonProvider;
    private ClipboardPage errorPage;
    // This empty-map initializer is always overwritten by the constructor, so a provider built
    // with a null argument ends up with a null map rather than an empty one.
    private Map<String, DatabaseConnectionImpl> targetDBConnections = new HashMap<String, DatabaseConnectionImpl>();
    private DatabaseUtilsCommon databaseUtilsCommon;
    private ExtractCmdLineArgs extractCmdLineArgs;

    // Parameter order differs from field declaration order: the two activity and rule-cache flags
    // and the monitor provider come after the instance-to-class map. Any new field must be added
    // here and in Builder.build at the same position, or arguments of the same type can silently
    // land in the wrong field.
    public MockedObjectsProvider(PRDeployProvider pRDeployProvider,
                          PRExecProvider pRExecProvider,
                          boolean useQuotedColumnNames,
                          BIXSchemaGenerator schemaGen,
                          String xmlform,
                          ClipboardPage page,
                          InetAddress inetAddress,
                          List mFileWriterForXML,
                          MgmtLog mMoveLog,
                          boolean isMT,
                          ClassMap mClassMap,
                          ConnectionManager mConnMgr,
                          EngineDatabase mDbImpl,
                          String tableName,
                          boolean mTableExists,
                          IPerfTimer timer,
                          String mDbManifestSchemaFile,
                          String mDbSchemaFile,
                          Map<String,List<Integer>> mTargetTablesListManifestMap,
                          Map<String,List<Integer>> mTargetTablesListManifestMap_WO,
                          Map mInstanceToClassParamListMap,
                          boolean isCmdLineFromActivity,
                          boolean isRuleCacheEnabled,
                          PRMonProvider pRMonProvider,
                          ClipboardPage errorPage,
                          Map<String, DatabaseConnectionImpl> targetDBConnections,
                          DatabaseUtilsCommon databaseUtilsCommon,
                          ExtractCmdLineArgs extractCmdLineArgs ) {
        super();
        // Every assignment below stores the argument itself; nothing is copied or checked for
        // null, so a null argument simply yields a null getter result.
        this.pRDeployProvider = pRDeployProvider;
        this.pRExecProvider = pRExecProvider;
        this.useQuotedColumnNames = useQuotedColumnNames;
        this.schemaGen = schemaGen;
        this.xmlform = xmlform;
        this.page = page;
        this.inetAddress = inetAddress;
        this.mFileWriterForXML = mFileWriterForXML;
        this.mMoveLog = mMoveLog;
        this.isMT = isMT;
        this.mClassMap = mClassMap;
        this.mConnMgr = mConnMgr;
        this.mDbImpl = mDbImpl;
        this.tableName = tableName;
        this.mTableExists = mTableExists;
        this.timer = timer;
        this.mDbManifestSchemaFile = mDbManifestSchemaFile;
        this.mDbSchemaFile = mDbSchemaFile;
        this.mTargetTablesListManifestMap = mTargetTablesListManifestMap;
        this.mTargetTablesListManifestMap_WO = mTargetTablesListManifestMap_WO;
        this.mInstanceToClassParamListMap = mInstanceToClassParamListMap;
        this.isCmdLineFromActivity = isCmdLineFromActivity;
        this.isRuleCacheEnabled = isRuleCacheEnabled;
        this.pRMonProvider = pRMonProvider;
        this.errorPage = errorPage;
        // Replaces the initializer map with the caller's map; with the Builder that is its default
        // empty HashMap unless setTargetDBConnections was called.
        this.targetDBConnections = targetDBConnections;
        this.databaseUtilsCommon = databaseUtilsCommon;
        this.extractCmdLineArgs = extractCmdLineArgs;
    }

    // Getters
    public PRDeployProvider getpRDeployProvider() { return pRDeployProvider; } public PRExecProvider getpRExecProvider() { return pRExecProvider; } public boolean useQuotedColumnNames() { return useQuotedColumnNames; } public PRMonProvider getpRMonProvider() { return pRMonProvider; }public BIXSchemaGenerator getSchemaGen() { return schemaGen; }
    // These getters return the stored references directly, so a caller that mutates the returned
    // list, map or page changes the state seen by every other holder of this provider.
    public String getXmlform() { return xmlform; }
    public ClipboardPage getPage() { return page; }
    public InetAddress getInetAddress() { return inetAddress; }
    // Raw list, so callers must cast its elements themselves; the unchecked suppression on the
    // class covers this.
    public List getmFileWriterForXML() { return mFileWriterForXML; }
    public MgmtLog getmMoveLog() { return mMoveLog; }
    public boolean isMT() { return isMT; }
    public ClassMap getmClassMap() { return mClassMap; }
    public ConnectionManager getmConnMgr() { return mConnMgr; }
    public EngineDatabase getmDbImpl() { return mDbImpl; }
    public String getTableName() { return tableName; }
    // Reports the flag exactly as supplied at construction; it is never recomputed against the
    // database.
    public boolean ismTableExists() { return mTableExists; }
    public IPerfTimer getTimer() { return timer; }
    public String getmDbManifestSchemaFile() { return mDbManifestSchemaFile; }
    public String getmDbSchemaFile() { return mDbSchemaFile; }
    public Map<String, List<Integer>> getmTargetTablesListManifestMap() { return mTargetTablesListManifestMap; }
    public Map<String, List<Integer>> getmTargetTablesListManifestMap_WO() { return mTargetTablesListManifestMap_WO; }
    public Map getmInstanceToClassParamListMap() { return mInstanceToClassParamListMap; }
    public boolean isRuleCacheEnabled() { return isRuleCacheEnabled; }
    public boolean isCmdLineFromActivity() { return isCmdLineFromActivity; }
    public ClipboardPage getErrorPage() { return errorPage; }
    // Non-null when the object was built by the Builder without overriding the connections map,
    // because the Builder starts with an empty HashMap.
    public Map<String, DatabaseConnectionImpl> getTargetDBConnections(){ return targetDBConnections; }
    public DatabaseUtilsCommon getDatabaseUtilsCommon() { return databaseUtilsCommon; }
    // The only mutator on this class; it can swap the arguments object after construction, and
    // every other field is fixed once built.
    public void setExtractCmdLineArgs(ExtractCmdLineArgs extractCmdLineArgs) { this.extractCmdLineArgs = extractCmdLineArgs; }

    // Collects values through chained setters that each return this, then creates a provider in
    // build. Unset references stay null and unset booleans stay false, except targetDBConnections,
    // which starts as an empty HashMap. A Builder can be reused, and each build call creates a new
    // provider that shares the same referenced objects.
    public static class Builder
    {
        private PRDeployProvider pRDeployProvider;
        private PRExecProvider pRExecProvider;
        private boolean useQuotedColumnNames;
        private PRMonProvider pRMonProvider;

        private BIXSchemaGenerator schemaGen;
        private String xmlform;
        private ClipboardPage page;
        private InetAddress inetAddress;
        private List mFileWriterForXML;
        private MgmtLog mMoveLog;
        private boolean isMT;
        private ClassMap mClassMap;
        private ConnectionManager mConnMgr;
        private EngineDatabase mDbImpl;
        private String tableName;
        private boolean mTableExists;
        private IPerfTimer timer;
        private String mDbManifestSchemaFile;
        private String mDbSchemaFile;
        private Map<String, List<Integer>> mTargetTablesListManifestMap;
        /**
         * Lowercase suffix here, but build passes it to the constructor's
         * mTargetTablesListManifestMap_WO parameter.
         */
        private Map<String, List<Integer>> mTargetTablesListManifestMap_wo;
        private Map mInstanceToClassParamListMap;
        private boolean isCmdLineFromActivity;
        private boolean isRuleCacheEnabled;
        private ClipboardPage errorPage;
        /**
         * Default empty map, so providers built without setTargetDBConnections still return a
         * non-null map; each Builder gets its own map, but every build from one Builder shares it.
         */
        private Map<String, DatabaseConnectionImpl> targetDBConnections = new HashMap<String, DatabaseConnectionImpl>();
        private DatabaseUtilsCommon databaseUtilsCommon;
        private ExtractCmdLineArgs extractCmdLineArgs;

        public Builder setIsCmdLineFromActivity(boolean isCmdLineFromActivity){
            this.isCmdLineFromActivity = isCmdLineFromActivity;
            return this;
        }

        public Builder setIsRuleCacheEnabled(boolean isRuleCacheEnabled){
            this.isRuleCacheEnabled = isRuleCacheEnabled;
            return this;
        }

        public Builder setpRDeployProvider(PRDeployProvider pRDeployProvider) { this.pRDeployProvider = pRDeployProvider; return this; }
        public Builder setpRExecProvider(PRExecProvider pRExecProvider) { this.pRExecProvider = pRExecProvider; return this; }
        public Builder setpRMonProvider(PRMonProvider pRMonProvider) { this.pRMonProvider = pRMonProvider; return this; }
        /**
         * Takes a boxed Boolean that is auto-unboxed into the primitive field, so passing null
         * throws a NullPointerException here.
         */
        public Builder setUseQuotedColumnNames(Boolean useQuotedColumnNames) { this.useQuotedColumnNames = useQuotedColumnNames; return this; }
        public Builder setSchemaGen(BIXSchemaGenerator schemaGen) { this.schemaGen = schemaGen; return this; }
        public Builder setXmlform(String xmlform) { this.xmlform = xmlform; return this; }
        public Builder setPage(ClipboardPage page) { this.page = page; return this; }
        public Builder setInetAddress(InetAddress inetAddress) { this.inetAddress = inetAddress; return this; }
        public Builder setmFileWriterForXML(List mFileWriterForXML) { this.mFileWriterForXML = mFileWriterForXML; return this; }
        public Builder setmMoveLog(MgmtLog mMoveLog) { this.mMoveLog = mMoveLog; return this; }
        public Builder setIsMT(boolean isMT) { this.isMT = isMT; return this; }
        public Builder setmClassMap(ClassMap mClassMap) { this.mClassMap = mClassMap; return this; }
        public Builder setmConnMgr(ConnectionManager mConnMgr) { this.mConnMgr = mConnMgr; return this; }
        public Builder setmDbImpl(EngineDatabase mDbImpl) { this.mDbImpl = mDbImpl; return this; }
        public Builder setTableName(String tableName) { this.tableName = tableName; return this; }
        public Builder setmTableExists(boolean mTableExists) { this.mTableExists = mTableExists; return this; }
        public Builder setTimer(IPerfTimer timer) { this.timer = timer; return this; }
        public Builder setmDbManifestSchemaFile(String mDbManifestSchemaFile) { this.mDbManifestSchemaFile = mDbManifestSchemaFile; return this; }
        public Builder setmDbSchemaFile(String mDbSchemaFile) { this.mDbSchemaFile = mDbSchemaFile; return this; }
        public Builder setmTargetTablesListManifestMap(Map<String, List<Integer>> mTargetTablesListManifestMap) { this.mTargetTablesListManifestMap = mTargetTablesListManifestMap; return this; }
        public Builder setmTargetTablesListManifestMap_WO(Map<String, List<Integer>> mTargetTablesListManifestMap_wo) { this.mTargetTablesListManifestMap_wo = mTargetTablesListManifestMap_wo; return this; }
        public Builder setmInstanceToClassParamListMap(Map mInstanceToClassParamListMap) { this.mInstanceToClassParamListMap = mInstanceToClassParamListMap; return this; }
        public Builder setErrorPage(ClipboardPage errorPage) { this.errorPage = errorPage; return this; }
        /**
         * Passing null here replaces the default empty map, and the built provider will then
         * return null from getTargetDBConnections.
         */
        public Builder setTargetDBConnections(Map<String, DatabaseConnectionImpl> targetDBConnections){this.targetDBConnections = targetDBConnections; return this;}
        public Builder setDatabaseUtilsCommon(DatabaseUtilsCommon databaseUtilsCommon){this.databaseUtilsCommon = databaseUtilsCommon; return this;}
        public Builder setExtractCmdLineArgs(ExtractCmdLineArgs extractCmdLineArgs) { this.extractCmdLineArgs = extractCmdLineArgs; return this; }

        /**
         * Arguments are positional and must follow the constructor's parameter order exactly; for
         * example, pRMonProvider goes in after isRuleCacheEnabled, not next to the other
         * providers.
         */
        public MockedObjectsProvider build() { return new MockedObjectsProvider(pRDeployProvider, pRExecProvider, useQuotedColumnNames,schemaGen, xmlform, page,  inetAddress,  mFileWriterForXML,  mMoveLog,  isMT,   mClassMap, mConnMgr, mDbImpl , tableName,  mTableExists,  timer,  mDbManifestSchemaFile,  mDbSchemaFile, mTargetTablesListManifestMap, mTargetTablesListManifestMap_wo, mInstanceToClassParamListMap, isCmdLineFromActivity, isRuleCacheEnabled, pRMonProvider, errorPage,targetDBConnections, databaseUtilsCommon,extractCmdLineArgs ); }
    }
}
