/*
 * Holds the process-wide node in the static gInstance, built by the static initializer and then
 * brought up in stages: initialize() fills the pxProcess page, settings defaults, class loader and
 * asynchronous-processing choice, initializeSystem() creates the batch requestor, writes node
 * rows, joins the cluster and reads system settings, and startNode() runs the remaining startup
 * tasks and the agent. Node identity is either an explicit ID or a digest of system name, host
 * name and temp path, computed lazily together with a readable label. Quiesce calls move the run
 * state through quiesceStart and quiesceComplete, and cancelQuiesce restores running. Later
 * methods depend on fields these stages set, so that order must hold.
 */
package com.lanritec.belvarex.session.internal.mgmt;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import org.bushe.swing.event.EventBus;
import com.lanritec.ibm.icu.text.NumberFormat;
import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;
import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentLinkedQueue;
import com.lanritec.belvarex.cluster.external.SystemNodesDAO;
import com.lanritec.belvarex.cluster.internal.PRClusterImpl;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.clipboard.ClipboardUtilities;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.belvarex.exec.external.util.PRClassLoader;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.generation.external.PRGenProvider;
import com.lanritec.belvarex.generation.external.assembly.PRCompiler;
import com.lanritec.belvarex.generation.external.assembly.PRCompilerPool;
import com.lanritec.belvarex.generation.external.library.LibraryUtility;
import com.lanritec.belvarex.integration.engine.external.PRIntegrationEngineProvider;
import com.lanritec.belvarex.internal.bootstrap.PRBootstrap;
import com.lanritec.belvarex.internal.bootstrap.phase2.PRBootstrapImpl;
import com.lanritec.belvarex.internal.bootstrap.phase2.util.StartupTimeTracker;
import com.lanritec.belvarex.management.external.events.IJVMNotificationManager;
import com.lanritec.belvarex.priv.LogContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.priv.context.embedded.EmbeddedEnvironment;
import com.lanritec.belvarex.priv.context.web.AppNodeInfoHelper;
import com.lanritec.belvarex.priv.context.web.AppServerNodeInfo;
import com.lanritec.belvarex.priv.context.web.AppServerNodeInfoFactory;
import com.lanritec.belvarex.priv.context.web.WebEnvironment;
import com.lanritec.belvarex.priv.factory.AbstractContainerFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.management.MBeanManagement;
import com.lanritec.belvarex.priv.search.IndexerAPI;
import com.lanritec.belvarex.priv.util.JNDIUtil;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ClusterState;
import com.lanritec.belvarex.pub.context.InitializationFailedError;
import com.lanritec.belvarex.pub.context.InvalidApplicationReferenceException;
import com.lanritec.belvarex.pub.context.PRCluster;
import com.lanritec.belvarex.pub.context.PRNode;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.RequestorLockException;
import com.lanritec.belvarex.pub.context.StaleRequestorError;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRSystemSettings;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.resadap.RAClient;
import com.lanritec.belvarex.resadap.RAClientContainer;
import com.lanritec.belvarex.session.external.PRSessionProvider;
import com.lanritec.belvarex.session.external.async.IStartupTask;
import com.lanritec.belvarex.session.external.authorization.RequestDescriptor;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.InitialConfiguration;
import com.lanritec.belvarex.session.external.mgmt.QuiesceStrategy;
import com.lanritec.belvarex.session.external.mgmt.autostreams.packaging.replication.IReplicatedPageMap;
import com.lanritec.belvarex.session.internal.CloudSystemSettings;
import com.lanritec.belvarex.session.internal.async.Agent;
import com.lanritec.belvarex.session.internal.async.HighAvailabilityDaemonImpl;
import com.lanritec.belvarex.session.internal.async.startup.ListenerStartupTask;
import com.lanritec.belvarex.session.internal.async.startup.StartupTaskUtil;
import com.lanritec.belvarex.session.internal.engineinterface.etier.asynchbeans.PRAsynchBeanManager;
import com.lanritec.belvarex.session.internal.engineinterface.etier.asynchbeans.PRWorkManagerNotSupportedException;
import com.lanritec.belvarex.session.internal.engineinterface.input.WebAllowedActivities;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.replication.ConcurrentReplicatedPageMap;
import com.lanritec.belvarex.session.internal.mgmt.base.MultiThreadRequestorFactory;
import com.lanritec.belvarex.session.internal.mgmt.base.NodeImpl;
import com.lanritec.belvarex.session.internal.mgmt.base.NodeRequestorMgt;
import com.lanritec.belvarex.session.internal.mgmt.base.handler.ReadOnlyDataPageHandlerForNode;
import com.lanritec.belvarex.session.internal.mgmt.base.handler.UserPageHandler;
import com.lanritec.belvarex.session.internal.mgmt.util.ProductionLevelProvider;
import com.lanritec.belvarex.storage.FileStorageManager;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.environment.nodeclassification.NodeClassification;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorDelayedMessageService;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.servicediscovery.internal.Member;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.AccessControlException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.function.Supplier;

public final class PRNodeImpl extends NodeImpl implements IPRNode, PegaNode {
    private static final String VERSION = ModuleVersion.register("$Id: PRNodeImpl.java 207693 2016-08-11 23:17:59Z builduser $");

    /**
     * The constructor reads this settings key once, defaulting to true. Only a false value changes
     * anything: it switches off object pooling in AbstractContainerFactory for the whole process,
     * before the rest of construction runs.
     */
    private static final String DEFAULT_USE_POOLS_KEY = "cache/usepoolstoshareobjects";
    private static final boolean DEFAULT_USE_POOLS_VALUE = true;

    private static final String DEFAULT_SYSTEMNAME = "prpc";

    // The node logger
    public static final LogHelper oLog = new LogHelper(PRNodeImpl.class);

    /**
     * Name of the system property that overrides the instance node
     * identifier generation mechanism.
     */
    public static final String EXPLICIT_NODE_ID_KEY = "identification.nodeid";

    /**
     * Name of the configuration setting holding the name of the cluster,
     * also used as the lock name while checking cluster consistency.
     */
    public static final String CLUSTER_NAME_SETTING = "identification/cluster/name";
  
    /**
     * Name of the setting used for enabling URL encryption.  Set to "true" if
     * outbound references in URLs are to be encrypted.
     */
    public static final String URL_ENCRYPTION_SETTING = "initialization/urlencryption";

    /** The name of the process page property holding the system node name */
    public static final String gPxSystemNode = "pxSystemNode";

    public static final String CLOUD_CONFIG_PREFIX = "cloud/";


    private static final ScheduledExecutorService mTimeChecker = Executors.newScheduledThreadPool(
            1, new ThreadFactoryBuilder()
            .setDaemon(true)
            .setNameFormat("ClusterClockSynchDaemon-%d").build());

    /**
     * Names the StartupTimeTracker span that initializeSystem starts before registering the
     * provisional node and ends in a finally block. Both calls use this constant, so the span is
     * closed even when the database insert fails.
     */
    public static final String INSERT_PROVISIONAL_NODE = "INSERT_PROVISIONAL_NODE";
    /**
     * getNodeTier reports this tier when the NodeTier system property is absent or blank.
     */
    public static final String DEFAULT_TIER = "default";

    /**
     * Interval of time for system clock pulses.  Defaults to 10 minutes.
     */
    protected long mClockSamplingMinutes = 10L; // 10 minutes

    /**
     * Stays false until initializeSystem asks the data provider. isMultiTenantEnvironment reports
     * this field, while getConnectionsList asks the provider directly on each call.
     */
    private boolean mIsMultiTenantEnv = false;

    /**
     * setNodeDetails fills these label parts, and createPermanentRowInDataAdminTable fills them
     * again. The prefix is the node name, a space, the system name and a space. The suffix holds
     * the raw creation timestamp. The label is the prefix plus that timestamp reformatted. The
     * description joins system name, node name and temp path with no separator.
     */
    private String mNodeLabel = null;
    private String mNodeDescription = null;
    private String mNodePrefix = null;
    private String mNodeSuffix = null;
    private String mClusterAddress = null;

    /** Value of the startup/disabledeclarativeprocessing setting */
    private final boolean configDisableDeclarativeProcessing;


    /**
     * True only when setNodeDetails took the ID from the identification.nodeid system property.
     * checkClusterConsistency uses it to pick which error to log when the cluster refuses this
     * node's ID.
     */
    private boolean isUsingExplicitId = false;

    /**
     * The constructor reads this map from PRBootstrap and logs it; getCodesetVersionMap hands out
     * this same map.
     */
    private Map<String, String> mCodesetVersionMap;

    /**
     * The type of this PRNode
     */
    final IPRNode.NodeType gNodeType;
    /**
     * Read once in the constructor from the NodeTier system property. The field is final, so a
     * later change to the property has no effect on this node.
     */
    final String nodeTier;

    /**
     * Assigned only by initialize() on web and web-testing nodes, from WebAllowedActivities; it
     * stays null on intranet nodes.
     */
    private String gWebAllowedHash;

    /**
     * Single-letter form of gNodeType, fixed in the constructor: 'W' for web, 'T' for web testing
     * and 'I' for every other type.
     */
    private final char gNodeTypeChar;


    /**
     * Computed once at construction. It holds either the default node type or a comma-joined list
     * of the types enabled on this node.
     */
    private final String nodeClassificationType;

    /**
     * Provides the functionality related to node quiesce and related tasks/event listeners
     */
    private QuiesceManager quiesceManager = null;


    /**
     * Null until initialize() resolves it from session/ha/quiesce/strategy. beginQuiesce switches
     * on it, and setQuiesceDrainStrategyForJUnit can replace it.
     */
    private QuiesceStrategy mQuiesceStrategy;

    /**
     * Starts true. During initializeSystem, setupApplicationRequestorPassivationSettings
     * overwrites it. It stays true if that step is skipped, as in database bootstrap mode or when
     * the node-row database work throws.
     */
    private boolean passivationOfApplicationRequestorsEnabled = true;

    // monitor for events related to quiesce
    protected QuiesceEventMonitor quiesceEventMonitor = null;

    //in milliseconds (15 seconds)
    private static final int QUIESCE_TIMEOUT = 15000;

    /** reference to a compiler pool that can be used by this node. */
    protected static PRCompilerPool  mCompilerPool = null;

    /**
     * Static cluster handle, assigned only by joinCluster. It stays null when clustering is not
     * configured. setClusterUpgrading checks for that; getCluster and checkClusterConsistency read
     * it directly.
     */
    private static PRCluster mCluster = null;

    /**
     * Short node description. initializeSystem chooses it and createPermanentRowInDataAdminTable
     * replaces it. It holds the generated label, the system node ID or the stored pyLabel value.
     */
    private String nodeShortDes;

    /**
     * Cache for getNodeUrl. It is null until that method first runs. After that it holds either
     * the computed URL or the placeholder text, and it is not recomputed.
     */
    private String mCalculatedSOAPUrl = null;

    /**
     * Flag on whether the node is ready for declarative processing.
     * It is set to true by markNodeReadyForDeclarativeProcessing().
     */
    private boolean isNodeReadyForDeclarativeProcessing;

    /**
     * Static "singleton" retrieval method.
     *
     * @return the instance of PRNodeImpl.
     */
    public static final IPRNode getInstance() {
        // Non-null once the class has loaded, because the static initializer assigns it. The
        // returned node may still be uninitialized until initialize() has run.
        return PRNodeImpl.gInstance;
    }

    @Override
    protected void configure()
    {
        // Assigns the node-level handlers and then delegates to NodeImpl.configure. The primary
        // page name matches the pxProcess page that initialize() later builds and registers with
        // mUserPageHandler. This runs from the private constructor, before gNodeTypeChar and
        // nodeClassificationType are assigned.
        setMyPrimaryPageName("pxProcess");
        mReadOnlyDataPagehandler = new ReadOnlyDataPageHandlerForNode(this);
        mUserPageHandler = new UserPageHandler(this);
        mReplicatedPageMap = new ConcurrentReplicatedPageMap();
        super.configure();
    }

    /**
     * Private constructor, invoked from the static initializer.
     */
    private PRNodeImpl()
    {

        mThisImpl = this;

        // The constructor runs from the static initializer, so loading this class reads settings
        // through PREngineProvider here. The settings provider must be ready before PRNodeImpl is
        // first touched.
        boolean usePoolsToShareObjects = PREngineProvider.getExec().getSettings().getAsBoolean(
        		DEFAULT_USE_POOLS_KEY, DEFAULT_USE_POOLS_VALUE);
        if(!usePoolsToShareObjects) {
            AbstractContainerFactory.turnOffUsePoolsToShareObjects();
        }

        // The comparison ignores case. "Web" and "WEB" give WEB, and "webtesting" gives
        // WEBTESTING. The default "intranet", or any value not recognized, gives INTRANET. Both
        // web types also clear the assembled-classes settings through PRBootstrapImpl.
        String nodeType = PREngineProvider.getExec().getSettings().getSetting("initialization/nodetype", "intranet" );
        IPRNode.NodeType thisNodeType = IPRNode.NodeType.INTRANET;

        if( "web".equalsIgnoreCase( nodeType ) )
        {
            thisNodeType = IPRNode.NodeType.WEB;
            PRBootstrapImpl.clearOutAssembledClassesSettings();
        }
        else if( "webtesting".equalsIgnoreCase( nodeType ) )
        {
            thisNodeType = IPRNode.NodeType.WEBTESTING;
            PRBootstrapImpl.clearOutAssembledClassesSettings();
        }
        this.gNodeType = thisNodeType;
        // The tier comes from a JVM system property rather than the settings store; see
        // getTierOfNodeFromEnvironment.
        this.nodeTier = getTierOfNodeFromEnvironment();

        // This setting defaults to true. Unless it is configured false,
        // isNodeReadyForDeclarativeProcessing reports false until
        // markNodeReadyForDeclarativeProcessing is called.
        this.configDisableDeclarativeProcessing = PREngineProvider.getExec().getSettings().getAsBoolean("startup/disabledeclarativeprocessing", true);
        this.configure();
        // gNodeTypeChar is final, so each branch assigns it exactly once. getNodeType returns this
        // letter, while getNodeTypeChar returns the enum.
        switch (this.gNodeType) {
            case WEB:
                this.gNodeTypeChar = 'W';
                break;
            case WEBTESTING:
                this.gNodeTypeChar = 'T';
                break;
            default:
                this.gNodeTypeChar = 'I';
                break;
        }

        // Builds the classification string through the helper class at the end of this class,
        // which reads the node classification from the modules environment once.
        this.nodeClassificationType = new NodeClassificationTypeProvider().getJoinedNodeClassificationTypes();

        // After the static set-up, the codeset map from PRBootstrap is kept and always logged. A
        // fresh atomic counter array of five zeroed slots replaces mReqCreateStats.
        super.initialSingletonStatics();
        this.mCodesetVersionMap = PRBootstrap.getCodesetVersionMap();
        oLog.infoForced("Using codeset version and timestamp map: " + mCodesetVersionMap);
        this.mReqCreateStats = new AtomicIntegerArray(5);
    }


    /**
     * Reads a cloud-scoped setting by prefixing the key: for example "dbtype" becomes
     * "cloud/dbtype".
     */
    @Override
    public String getCloudConfigSetting(String configSetting) {
        return PREngineProvider.getExec().getSettings().getSetting(StringUtils.concat(0, CLOUD_CONFIG_PREFIX, configSetting));
    }

    /**
     * Retrieves the node ready for processing flag.
     * Always true unless declarative processing is disabled at startup, in which case the
     * node's own readiness flag is returned.
     */
    @Override
    public boolean isNodeReadyForDeclarativeProcessing() {
        // When declarative processing is not disabled at startup, the answer is fixed at true.
        // Otherwise it follows the flag, which only markNodeReadyForDeclarativeProcessing sets and
        // which nothing here clears.
        return this.configDisableDeclarativeProcessing ? this.isNodeReadyForDeclarativeProcessing : true;
    }

    /**
     * Retrieve an instance of PRInternalRequestor. The invoker of this method
     * will be responsible for the lifecycle of this PRRequestor instance.
     *
     * @param requestorType
     *            the requestor type name
     * @return the created requestor
     */
    public PRRequestor createRequestor( String requestorType ) {
        // Converts the type name with RequestorType.toEnum and passes false for the lightweight
        // flag. Like the other overloads, it calls createRequestorImpl on gInstance, so the
        // receiver makes no difference.
        return gInstance.createRequestorImpl(
                new RequestDescriptor(PRRequestor.RequestorType.toEnum(requestorType)), false);
    }

    public PRRequestor createRequestor( RequestDescriptor requestDesc) {
        return createRequestor(requestDesc,false);
    }

    public final PRRequestor createRequestor( RequestDescriptor requestDesc,
                                              boolean aCreateLightWeightRequestorWithoutStandardThread) {
        return gInstance.createRequestorImpl(requestDesc,aCreateLightWeightRequestorWithoutStandardThread);
    }

    /**
     * Destroy a Requestor by its unique Requestor ID.
     *
     * @param aReqName
     *            unique requestor id
     */
    public final boolean destroyRequestor( String aReqName ) {
        // Delegates to destroyRequestorImpl on gInstance and returns its result for the given
        // requestor ID.
        return gInstance.destroyRequestorImpl(aReqName);
    }

    /**
     * This method is invoked by the Cache Engine to notify the engine that a
     * change has occurred. The state of an object corresponding within the
     * cache has changed.
     *
     * @param aClassName
     *            the class of instances with a state change
     * @param aKey
     *            identifying which instance within the class has a state change
     */
    @Override
    public final void noteChange( String aClassName, Object aKey ) {

        // Acts only on changes to the Data-Admin-Requestor class. A String key is used as is, and
        // a ClipboardPage key supplies its pzInsKey value. Any other key type, a null key or
        // another class name leaves requestor data untouched.
        if (("Data-Admin-Requestor").equals(aClassName) && (null != aKey)) {
            String sKeyString = null;
            if( aKey instanceof String ) {
                sKeyString = (String)aKey;
            } else if( aKey instanceof ClipboardPage ) {
                sKeyString = ((ClipboardPage)aKey).getString("pzInsKey");
            }
            if( sKeyString != null ) {
                clearRequestorData(sKeyString);
            }
        }
    }

    @Override
    public final ClassLoader getClassLoader() {
        return mClassLoader;
    }

    /**
     * Provides the name of the node.
     *
     * @return the name
     */
    @Override
    public final String getName() {
        return mName;
    }

    /**
     * Returns the numeric production level.
     *
     * @return the production level
     */
    @Override
    public final int getProductionLevel() {
        return mProductionLevel;
    }

    /**
     * A missing or blank NodeTier system property logs a warning and yields DEFAULT_TIER.
     * Otherwise the property value is returned unchanged, without trimming.
     */
    private String getTierOfNodeFromEnvironment()
    {
        String tierName = System.getProperty("NodeTier");
        if(StringUtils.isBlank(tierName))
        {
            oLog.warnForced("tier name was not provided. setting it to default");
            return DEFAULT_TIER;
        }

        return tierName;
    }

    @Override
    public String getNodeTier()
    {
        return this.nodeTier;
    }

    /**
     * Return the system lock expiration interval (in minutes).
     *
     * @return the system lock expiration interval in minutes.
     */
    @Override
    public final int getSystemLockExpirationInterval() {
        return mSystemLockExpirationInterval;
    }

    /**
     * Returns the system type.
     * @return
     */
    @Override
    public final String getSystemType() {
        return mSystemType;
    }

    /**
     * Sets the name of the node and of the current thread.
     *
     * @param aName
     *            the name.
     */
    @Override
    public final void setName( String aName ) {
        // Renames the calling thread as well. initialize() calls this first with the user name and
        // then with the host name, so the initializing thread ends up named after the host when
        // that lookup succeeds.
        mName = aName;
        Thread.currentThread().setName(mName);
    }

    @Override
    public String getSystemName() {
        return mDataAdminSystemName;
    }

    /**
     * Retrieves whether the passivation of application requestors is enabled OR not, based on
     * the dynamic system setting "suppressPassivationOfApplicationRequestors"
     * @return True if passivation is enabled
     *         False if passivation is disabled.
     */
    @Override
    public boolean isPassivationOfApplicationRequestorsEnabled() {
        return passivationOfApplicationRequestorsEnabled;
    }

    /**
     * Each indexing query reads the settings store on every call rather than caching.
     * indexing/enabled and indexing/ruleenabled default to true; indexing/workenabled and
     * indexing/dataenabled default to false.
     */
    @Override
    public boolean getIndexEnabled(){
        return PREngineProvider.getExec().getSettings().getAsBoolean("indexing/enabled", true);
    }

    @Override
	public boolean getRuleIndexEnabled() {
		return PREngineProvider.getExec().getSettings().getAsBoolean("indexing/ruleenabled", true);
	}

    @Override
	public boolean getWorkIndexEnabled() {
		return PREngineProvider.getExec().getSettings().getAsBoolean("indexing/workenabled", false);
	}

	@Override
	public boolean getDataIndexEnabled() {
		return PREngineProvider.getExec().getSettings().getAsBoolean("indexing/dataenabled", false);
	}

	/**
     * Provides the API for other classes to call when they need to initialize
     * the node.
     *
     * @return the node instance
     */
    static final synchronized PRNode initialize() throws PRRuntimeError {

        // Runs the body only for an existing instance not yet marked initialized; a call after
        // success just returns the node. A failed run leaves mInitialized false and sets
        // mInitializationFailed, so a later call runs the whole body again. The method is static
        // synchronized, so concurrent callers wait for the first to finish.
        if(( PRNodeImpl.gInstance != null ) && !PRNodeImpl.gInstance.mInitialized )
        {
            try
            {
                // The session environment must already be initialized. Otherwise the
                // IllegalStateException is caught below as a general Exception, marks the node
                // failed and is rethrown as a PRRuntimeError with that cause.
                if(!PREngineProvider.getSession().isEnvironmentInitialized())
                {
                    throw new IllegalStateException("PREnvironment not initialized");
                }

                // Web-facing defaults are applied only where getSetting returns null, so a
                // configured value for these keys is left as it is. Intranet nodes skip this block
                // and get neither the defaults nor a web-allowed hash.
                if( PRNodeImpl.gInstance.gNodeType == IPRNode.NodeType.WEB || PRNodeImpl.gInstance.gNodeType == IPRNode.NodeType.WEBTESTING )
                {
                    oLog.info(StringUtils.concat(0, "Node is starting in ", PRNodeImpl.gInstance.gNodeType == IPRNode.NodeType.WEB ? "web" : "webtesting", " mode"));

                    PRNodeImpl.gInstance.gWebAllowedHash = WebAllowedActivities.initialize();

                    if(PREngineProvider.getExec().getSettings().getSetting(URL_ENCRYPTION_SETTING) == null)
                    {
                        oLog.info("Set prconfig setting 'initialization/urlencryption' = true");
                        PREngineProvider.getExec().getSettings().setSetting(URL_ENCRYPTION_SETTING, "true");
                    }

                    if(PREngineProvider.getExec().getSettings().getSetting("initialization/displayexceptiontraceback") == null)
                    {
                        oLog.info("Set prconfig setting 'initialization/displayexceptiontraceback' = false");
                        PREngineProvider.getExec().getSettings().setSetting("initialization/displayexceptiontraceback", "false");
                    }

                    if(PREngineProvider.getExec().getSettings().getSetting("alerts/database/operationtimethreshold/suppressinserts") == null)
                    {
                        oLog.info("Set prconfig setting 'alerts/database/operationtimethreshold/suppressinserts' = true");
                        PREngineProvider.getExec().getSettings().setSetting("alerts/database/operationtimethreshold/suppressinserts", "true");
                    }

                    if(PREngineProvider.getExec().getSettings().getSetting("alerts/general/includeparameterpage") == null)
                    {
                        oLog.info("Set prconfig setting 'alerts/general/includeparameterpage' = false");
                        PREngineProvider.getExec().getSettings().setSetting("alerts/general/includeparameterpage", "false");
                    }

                    // Auto-configuration adjustments for web node use

                    if(PREngineProvider.getExec().getSettings().getSetting( "http/UseNoCacheHeaders") == null)
                    {
                        oLog.info("Set prconfig setting 'http/UseNoCacheHeaders' = true");
                        PREngineProvider.getExec().getSettings().setSetting( "http/UseNoCacheHeaders", "true");
                    }

                    if(PREngineProvider.getExec().getSettings().getSetting("timeout/browser") == null)
                    {
                        oLog.info("Set prconfig setting 'timeout/browser' = 900");
                        PREngineProvider.getExec().getSettings().setSetting("timeout/browser", "900");
                    }

                    if(PREngineProvider.getExec().getSettings().getSetting("initialization/persistrequestor") == null)
                    {
                        oLog.info("Set prconfig setting 'initialization/persistrequestor' = AtInteractionEnd");
                        PREngineProvider.getExec().getSettings().setSetting("initialization/persistrequestor", "AtInteractionEnd");
                    }
                }

                // The strategy starts as immediateDrain, and the setting defaults to that name.
                // QuiesceStrategy.valueOf matches exact enum names. So "slowDrain" selects slow
                // drain, while "slowdrain" or any unknown text logs a warning and keeps
                // immediateDrain.
                PRNodeImpl.gInstance.mQuiesceStrategy = QuiesceStrategy.immediateDrain;
                String strategySetting = PREngineProvider.getExec().getSettings().getSetting( "session/ha/quiesce/strategy", PRNodeImpl.gInstance.mQuiesceStrategy.name());
                try {
                    PRNodeImpl.gInstance.mQuiesceStrategy = QuiesceStrategy.valueOf(strategySetting);
                } catch (IllegalArgumentException e) {
                    oLog.warnForced(String.format("Unrecognized setting '%s' for session/ha/quiesce/strategy", strategySetting));
                }

                // Stored in the static mDataAdminSystemName, which getSystemName returns; the same
                // value goes onto the process page as pxSystemName just below.
                mDataAdminSystemName = PRNodeImpl.getSystemNameValue();
                // The auth-failure timestamp map is created here. The getAuthFailureTimestamps
                // methods dereference it without a null check, so they need initialize() to have
                // run.
                PRNodeImpl.gInstance.mNodeAuthFailTimestamps = new ConcurrentHashMap();

                // Builds the node's process page: acquired for this node, parented to it, named
                // pxProcess and registered with mUserPageHandler. That registration is how
                // getPage("pxProcess") finds it in initializeSystem, setNodeDetails and the
                // permanent-node code.
                PRNodeImpl.gInstance.mNodePage = ClipboardPageFactory.acquire(PRNodeImpl.gInstance);
                ((ClipboardPageAPI)PRNodeImpl.gInstance.mNodePage).setParent(PRNodeImpl.gInstance);
                ((ClipboardPageAPI)PRNodeImpl.gInstance.mNodePage).setName("pxProcess");
                PRNodeImpl.gInstance.mNodePage.putString("pxObjClass", "Code-Pega-Process");
                PRNodeImpl.gInstance.mNodePage.putString("pxSystemName", mDataAdminSystemName);
                PRNodeImpl.gInstance.mNodePage.putString("pxClusterID", PRClusterImpl.getGroupID());

                PRNodeImpl.gInstance.mUserPageHandler.putPage("pxProcess", PRNodeImpl.gInstance.mNodePage, false);

                // The user name is set first as a fallback. If the host-name lookup below throws,
                // the node and thread keep that name and the failure is logged only at debug
                // level.
                PRNodeImpl.gInstance.setName( System.getProperty("user.name") );

                // Prefer the host name of the machine when it can be determined
                try
                {
                    PRNodeImpl.gInstance.setName( InetAddress.getLocalHost().getHostName() );
                }
                catch( Exception e )
                {
                    oLog.debug("Failed to determine hostname", e);
                }


                // pxSystemNode receives the final name. setNodeDetails reads it as the node name,
                // so the host name feeds the node description and the digested node ID.
                PRNodeImpl.gInstance.mNodePage.putString(gPxSystemNode, PRNodeImpl.gInstance.getName() );
                PRNodeImpl.gInstance.mNodePage.putString("pxProcessStartedWall", PREngineProvider.getExec().getDateTimeUtils().getCurrentTimeStamp());

                PRNodeImpl.gInstance.mNodePage.putString("pzAsmCacheConfigID", PREngineProvider.getGen().getAssemblyInfo().getAssemblerVersionHash() );

                // On a JVM whose default encoding is Cp1047, the upload default becomes
                // ISO-8859-1; elsewhere it is the platform default. The Java file, download and
                // extract encodings default to UTF-8. Each value is validated, put on the page and
                // written back to the settings under the same key. So a configured encoding that
                // is not supported is logged and replaced by its default everywhere.
                String platformDefault = getDefaultEncoding();
                String uploadDefault = platformDefault;
                if ("Cp1047".equalsIgnoreCase(platformDefault))
                {
                    uploadDefault = "ISO-8859-1";
                }
                String theValue = PRNodeImpl.validateEncoding(PREngineProvider.getExec().getSettings().getSetting("initialization/pxjavafileencoding"), "UTF-8", "pxJavaFileEncoding");
                PRNodeImpl.gInstance.mNodePage.putString("pxJavaFileEncoding", theValue );
                // reinstate the validated value to what is known by others, e.g. compiler...
                PREngineProvider.getExec().getSettings().setSetting("initialization/pxjavafileencoding", theValue);

                theValue = PRNodeImpl.validateEncoding(PREngineProvider.getExec().getSettings().getSetting("initialization/pxtextuploadencoding"), uploadDefault, "pxTextUploadEncoding");
                PRNodeImpl.gInstance.mNodePage.putString("pxTextUploadEncoding", theValue );
                PREngineProvider.getExec().getSettings().setSetting("initialization/pxtextuploadencoding", theValue);

                theValue = PRNodeImpl.validateEncoding(PREngineProvider.getExec().getSettings().getSetting("initialization/pxtextdownloadencoding"), "UTF-8", "pxTextDownloadEncoding");
                PRNodeImpl.gInstance.mNodePage.putString("pxTextDownloadEncoding", theValue );
                PREngineProvider.getExec().getSettings().setSetting("initialization/pxtextdownloadencoding", theValue);

                theValue = PRNodeImpl.validateEncoding(PREngineProvider.getExec().getSettings().getSetting("initialization/pxtextextractencoding"), "UTF-8", "pxTextExtractEncoding");
                PRNodeImpl.gInstance.mNodePage.putString("pxTextExtractEncoding", theValue );
                PREngineProvider.getExec().getSettings().setSetting("initialization/pxtextextractencoding", theValue);

                // Three browser-related flags are copied from settings onto page properties; each
                // defaults to false when unset.
                boolean btemp = PREngineProvider.getExec().getSettings().getAsBoolean("initialization/DisableAutoComplete", false);
                PRNodeImpl.gInstance.mNodePage.getProperty(".pxDisableAutoComplete").setValue(btemp);

                btemp = PREngineProvider.getExec().getSettings().getAsBoolean("initialization/RedirectOnTimeout", false);
                PRNodeImpl.gInstance.mNodePage.getProperty(".pxRedirectOnTimeout").setValue(btemp);

                btemp = PREngineProvider.getExec().getSettings().getAsBoolean("initialization/PromoteEmbeddedPortals", false);
                PRNodeImpl.gInstance.mNodePage.getProperty(".pxPromoteEmbeddedPortals").setValue(btemp);

                // The requestor registries and the passivation queue are created fresh here. This
                // happens after the page set-up and before initializeSystem creates the first
                // requestor.
                PRNodeImpl.gInstance.mRequestors = new HashMap();
                PRNodeImpl.gInstance.mRequestorsReserved = new HashSet();
                PRNodeImpl.gInstance.mPassivationQueue = new ConcurrentLinkedQueue();

                // Must follow the creation of mNodePage, because refreshPathInfo writes the web
                // root, export and temp paths onto it.
                PRNodeImpl.gInstance.refreshPathInfo();

                // the resource adapter client node id is only set outside the web tier
                if (!PRSessionProvider.bWebTier)
                {
                    // On first use, getNodeUniqueID triggers setNodeDetails, which reads
                    // pxSystemName and pxSystemNode from the process page, so those puts must come
                    // first. On the web tier this call is skipped, and the ID is computed later on
                    // demand.
                    RAClient.setNodeId(getInstance().getNodeUniqueID());
                }

                // Generated paths, the compiler pool and JSP paths are set up in a timed block
                // reported under JSPCOMPILER_INIT; the compiler pool and JSP steps receive
                // gInstance.
                new StartupTimeTracker.TimeTracker<Void>()
                {
                    @Override protected Void runTask()
                    {
                        InitialConfiguration.initializeGeneratedPaths();

                        //This would initialize the JSP Compiler Paths.
                        InitialConfiguration.initializeCompilerPool(PRNodeImpl.gInstance);

                        InitialConfiguration.initializeJSPPaths(PRNodeImpl.gInstance);
                        return null;
                    }
                }.trackTime("JSPCOMPILER_INIT");

                // Get classloader
                String loaderClassName = PREngineProvider.getExec().getSettings().getSetting("classloader/loaderclass",
                "com.lanritec.belvarex.exec.internal.util.classloader.PRClassLoaderDB");
                // The class loader class is named by classloader/loaderclass and built
                // reflectively with its no-argument constructor. A missing class or failing
                // constructor is only logged and leaves loader null, so the instanceof test below
                // fails and throws. That PRRuntimeException is caught at the end of this method,
                // marks the node failed and becomes a PRRuntimeError without a cause.
                ClassLoader loader = null;

                try
                {
                    Class bridgeClass = Class.forName(loaderClassName);
                    loader = (ClassLoader) bridgeClass.newInstance();
                }
                catch( Exception ex )
                {
                    oLog.error("Unable to load PRClassLoader implementation class " + loaderClassName, ex);
                }
                if( !(loader instanceof PRClassLoader) )
                {
                    throw new PRRuntimeException("Invalid classloader/loaderclass setting - not an instance of PRClassLoader");
                }

                PRNodeImpl.gInstance.mClassLoader = (PRClassLoader) loader;

                // Call for additional initialization tasks after classloader is created.
                InitialConfiguration.initializeClassLoader(PRNodeImpl.gInstance);

                PREngineProvider.getData().getCacheContainer(); // invoke the static to ensure CacheFactories end up instantiated

                // The FUA builder needs the class loader just assigned, so it is initialized only
                // after mClassLoader is set, and only when some virtual table is in use.
                if( PREngineProvider.getGen().useAnyVTable() )
                {
                    PREngineProvider.getGen().initializeFUABuilder(PRNodeImpl.gInstance.mClassLoader);
                }

                // With noFUA, classes under the generated-classes path may be preloaded through
                // the new class loader. Classes that fail to load are skipped silently and not
                // counted. The summary goes to standard output; with the default size limit of 1
                // it reads like "Preloaded 42 classes at least 1KB in size in 15ms.", and a limit
                // of -1 drops the size clause. Elapsed time is nanoseconds divided by 1,000,000.
                if ( PREngineProvider.getGen().noFUA() )
                {
                    long start = System.nanoTime();
                    boolean preloadClasses = PREngineProvider.getExec().getSettings().getAsBoolean("initialization/nofua/preloadclasses", true);
                    int preloadSizeLimit = PREngineProvider.getExec().getSettings().getAsInt("initialization/nofua/preloadsizelimit", 1);
                    int preloaded = 0;

                    if (preloadClasses)
                    {
                        String tempPath = FileStorageManager.getRealPathForFile(InitialConfiguration.getGeneratedClassesPath());
                        for (String cn : PREnvironment.getPreloadableClasses(tempPath, preloadSizeLimit))
                        {
                            try
                            {
                                PRNodeImpl.gInstance.mClassLoader.loadClass(cn);
                                preloaded++;
                            }
                            catch (Exception ex)
                            {
                            }
                        }
                        System.out.print("Preloaded " + preloaded + " classes ");
                        if (preloadSizeLimit > -1) System.out.print("at least " + preloadSizeLimit + "KB in size ");
                        System.out.println("in " + (System.nanoTime()-start)/1000000L + "ms.");
                    }
                }
                else
                {
                    // Without noFUA, the rule assembly cache is built instead, timed under
                    // RA_CACHE. Exactly one of the two branches runs.
                    new StartupTimeTracker.TimeTracker<Void>()
                    {
                        @Override protected Void runTask()
                        {
                            PREngineProvider.getGen().initializeRuleAssemblyCache(PRNodeImpl.gInstance.mClassLoader);
                            return null;
                        }
                    }.trackTime("RA_CACHE");
                }

                InitialConfiguration.verifiyCurrencyWithServerDefaultLocale();

                // if requested, set default rounding mode for DecimalFormat
                final String defaultRoundingMode = PREngineProvider.getExec().getSettings().getSetting("initialization/decimalformat/defaultroundingmode");
                // A null or empty setting leaves NumberFormat's default rounding untouched.
                if ( defaultRoundingMode != null && defaultRoundingMode.length() > 0 ) {
                	try {
                		NumberFormat.setDefaultRoundingMode(defaultRoundingMode);
                		oLog.info("DecimalFormat default rounding mode set to: " + defaultRoundingMode);
                	} catch (IllegalArgumentException e) {
                		// an unknown rounding mode is logged but does not stop the node from starting
                		oLog.error("Unable to set default rounding mode for DecimalFormat: " + e.getLocalizedMessage());
                	}
                }

                // JMX support: any failure to register the MBeans is tolerated
                try
                {
                    // MBeans are registered under the node unique ID unless the web-tier-only
                    // environment flag is "true" in any letter case. Computing that ID here may
                    // trigger setNodeDetails. Errors are caught as well as Exceptions, each with
                    // the same warning.
                    if( !"true".equalsIgnoreCase(WebEnvironment.getInstance().getEnvironmentString("com.lanritec.web.web_tier_only")) )
                    {
                    	oLog.infoForced("MBean registered via PRNodeImpl: " + PRNodeImpl.gInstance.getNodeUniqueID());
                        MBeanManagement.registerMBeans(PRNodeImpl.gInstance.getNodeUniqueID());
                    }
                }
                catch( Error e )
                {
                    oLog.warn("MBean Management not initialized - JMX not supported on this platform");
                }
                catch( Exception e )
                {
                    oLog.warn("MBean Management not initialized - JMX not supported on this platform");
                }

                // Register MemoryNotificationManager to Listen for low Memory Notifications
                try
                {
                    // The JVM notification manager is initialized only when it reports threshold
                    // notification support. Any Error or Exception is reduced to a warning, so
                    // startup continues.
                    IJVMNotificationManager nm = PREngineProvider.getManagement().getJVMNotificationManager();
                    if (nm.isThresholdNotificationSupported())
                    {
                        nm.initialize();
                    }
                }
                catch( Error e )
                {
                    oLog.warn("Unable to register for memory notification events.");
                }

                catch( Exception e )
                {
                    oLog.warn("Unable to register for memory notification events.");
                }

                // The asynchronous-processing choice is made only outside the web tier. With
                // /Compatibility/UseAsynchBeans true (the default), the WorkManager class named
                // below is looked up. If the lookup succeeds but building PRAsynchBeanManager
                // fails, the flag is reset to false and the resource adapter path is logged. With
                // the setting false, the flag keeps whatever value it already held.
                if( !PRSessionProvider.bWebTier )
                {
                    if( PREngineProvider.getExec().getSettings().getAsBoolean("/Compatibility/UseAsynchBeans", true) )
                    {
                        try
                        {
                            PRNodeImpl.gInstance.mUseAsynchBeans =
                                    JNDIUtil.reflectUsingRealContextClassLoader("com.ibm.websphere.asynchbeans.WorkManager") != null;
                        }
                        catch( Exception ex )
                        {
                            if( oLog.isWarnEnabled() )
                            {
                                oLog.warn("Unable to lookup class com.ibm.websphere.asynchbeans.WorkManager", ex);
                            }
                        }

                        if( PRNodeImpl.gInstance.mUseAsynchBeans )
                        {
                            try
                            {
                                PRNodeImpl.gInstance.mAsynchBeanManager = new PRAsynchBeanManager(PRNodeImpl.gInstance);
                            }
                            catch( PRWorkManagerNotSupportedException ex )
                            {
                                oLog.warnForced("Asynchronous processing tried to use com.ibm.websphere.asynchbeans.WorkManager but failed to find appropriate resource. Reverting to Resource Adapter usage.");
                                PRNodeImpl.gInstance.mUseAsynchBeans = false;
                            }
                        }
                    }

                    if( PRNodeImpl.gInstance.mUseAsynchBeans )
                    {
                        oLog.infoForced("Asynchronous processing will execute via the com.ibm.websphere.asynchbeans.WorkManager interface.");
                    }
                    else
                    {
                        oLog.infoForced("Asynchronous processing will execute via the PRAsync JMS resource adapter interface.");
                    }
                }

                // flag node as partially configured
                PRNodeImpl.gInstance.mInitialized = true;
            } catch( PRRuntimeException prrEx ) {
                // A PRRuntimeException is logged with its stack, but the thrown PRRuntimeError
                // carries only a message; the general catch below chains the cause. Both mark the
                // node failed, which makes isUsable and isStarted return false.
                PRNodeImpl.gInstance.mInitializationFailed = true;
                oLog.fatal("Cannot initialize node due to run-time exception.", prrEx );
                throw new PRRuntimeError("Failed to initialize node.");
            } catch( Exception e ) {
                PRNodeImpl.gInstance.mInitializationFailed = true;
                oLog.fatal("Cannot initialize node.", e);
                throw new PRRuntimeError("Failed to initialize node.", e);
            }
        } // endif we're partially configured
        // Returns gInstance whether or not this call did the work, including when initialization
        // had already completed earlier.
        return PRNodeImpl.gInstance;
    }

    protected static String getSystemNameValue() {
        return PREngineProvider.getData().getSystemNameValue();
    }


    /**
     * Chooses the temp directory. With initialization/usejavaiotempdir true, it is a pr_temp
     * folder under java.io.tmpdir made absolute, so /tmp gives /tmp/pr_temp. Otherwise it is the
     * explicit temp dir setting, assigned inside the else-if condition, or null. The result goes
     * to setPaths, and then the static content paths are copied onto the process page, so
     * mNodePage must already exist.
     */
    public final void refreshPathInfo() {
        String tempPath = null;

        if (PREngineProvider.getExec().getSettings().getAsBoolean("initialization/usejavaiotempdir", false))
        {
            tempPath = System.getProperty("java.io.tmpdir");
            File tempFile = new File(tempPath + File.separator + "pr_temp" + File.separator );
            tempPath = tempFile.getAbsolutePath();
        }
        else if ( (tempPath = PREngineProvider.getExec().getSettings().getFSSetting("initialization/explicittempdir", null, true, false)) != null)
        {
        }

        PREngineProvider.getExec().getSettings().setPaths(null, tempPath, true);
        PRNodeImpl.gInstance.mNodePage.putString("pxWebRootPath", PREngineProvider.getExec().getStaticContentConfig().getGlobalStorePath());
        PRNodeImpl.gInstance.mNodePage.putString("pxWebRootPathReal", PREngineProvider.getExec().getStaticContentConfig().getGlobalStorePath());
        PRNodeImpl.gInstance.mNodePage.putString("pxServiceExportPath", PREngineProvider.getExec().getStaticContentConfig().getServiceExportPath());

        // pxTempPath is always set to this fixed value, whatever temp directory was chosen above.
        PRNodeImpl.gInstance.mNodePage.putString("pxTempPath", "file://default:/" );
    }

    /**
     * Return the JVM default encoding.
     *
     * @return the default encoding.
     */
    private static final String getDefaultEncoding() {
        // Creates a reader with a sure-to-exist character, then gets the
        // encoding being used.
        InputStream inputStream = new ByteArrayInputStream( new byte[1] );
        // A reader over a one-byte stream uses the JVM default charset. getEncoding reports that
        // charset's historical name, such as "Cp1047", which is the form initialize() compares
        // against.
        InputStreamReader reader = new InputStreamReader( inputStream );
        return reader.getEncoding();
    }

    /**
     * Return the input encoding if valid, otherwise return a valid encoding
     * based on the default.
     *
     * @param aEncoding
     *            the input encoding
     * @param aDefault
     *            the default encoding
     * @param aProperty
     *            the property name used in the error message
     * @return the encoding
     */
    private static final String validateEncoding( String aEncoding, String aDefault, String aProperty ) {
        // A null input takes the default without logging. Otherwise, encoding a one-letter string
        // tests the name: the bytes are discarded, and only an UnsupportedEncodingException
        // matters, which logs the property and falls back to the default. For example, ("UTF-16",
        // "UTF-8", p) returns "UTF-16", and ("nope", "UTF-8", p) logs and returns "UTF-8". The
        // default itself is not checked.
        String useEncoding = aEncoding;
        try {
            if( aEncoding == null ) {
                useEncoding = aDefault;
            } else {
                "a".getBytes(aEncoding);
            }
        } catch( UnsupportedEncodingException uee ) {
            useEncoding = aDefault;
            oLog.error("For property \"" + aProperty + "\", encoding " + "\""
                    + aEncoding + "\" is unrecognized, using " + "\"" + aDefault + "\"");
        }
        return useEncoding;
    }

    /**
     * Causes the node to perform all of the initialization necessary to be able
     * to service Requestors.
     *
     * @return whether the initialization was successful
     */
    final boolean initializeSystem()
    {
        ClipboardPage pp = getPage("pxProcess");

        // Ensure system name is set AND THEN we can locate the Data-Admin-System instance for this system choice
        String systemName = pp.getString("pxSystemName");
        // Only an empty string triggers the "wfe" fallback, which is written back before use. The
        // chosen name then selects the Data-Admin-System instance and the provisional node row.
        if( systemName.length() == 0 )
        {
            systemName = "wfe";
        }
        pp.putString("pxSystemName", systemName);

        // Create the BATCH admin requestor; it and its standard thread are kept
        // alive throughout the lifetime of the node
        new StartupTimeTracker.TimeTracker<Void>()
        {
            @Override protected Void runTask()
            {
                // Creates the BATCH requestor for the default shared tenant inside a timed block.
                // gRequestor is assigned there and is used by every later step of this method and
                // of startNode.
                gRequestor = (IPRRequestor) PRNodeImpl.gInstance.createRequestorImpl(
                        new RequestDescriptor(PRRequestor.RequestorType.BATCH,null, TenantIdentifier.oDefaultShared));
                return null;
            }
        }.trackTime("CREATE_REQUESTOR");

        // The role check runs only at debug level. A single role other than the standard batch
        // role is logged, and so is a list with any size other than one. A null role list is
        // skipped.
        if( oLog.isDebugEnabled() )
        {
            List<String> roles = gRequestor.getAuthorization().getRoles();
            if (roles != null) {
                if (roles.size() == 1) {
                  if( !"BelvaRex:Batch".equals(roles.get(0)) ) {
                      oLog.debug("Requestor type:BATCH not using standard [BelvaRex:Batch] role, but [" + roles.get(0) + "]");
                  }                   
                } else {
                    oLog.debug("Requestor type:BATCH not using standard [BelvaRex:Batch] role, but + [" + roles + "]");
                }
            }
        }


        // Tags the batch requestor with a fixed pseudo client address and diagnostic input, turns
        // off public termination and sets the largest possible delete timeout.
        gRequestor.setClientIPAddress("(PREnvironment)");
        gRequestor.setLastInputForDiagnostic("(PREnvironment)");
        gRequestor.setPublicTermination(false);
        gRequestor.setDeleteTimeout(Integer.MAX_VALUE);

        // gThread is the batch requestor's STANDARD thread and becomes its processing thread.
        // handleExtraction, isPyLabelUnique, createPermanentRowInDataAdminTable and
        // checkOverrideRuleSetList all use gThread, so they need this step first.
        gThread = (IPRThread)gRequestor.getThread("STANDARD");
        gRequestor.setProcessingThread(gThread);

        applyPersistedLogLevels();

        // Establish if this is a Multi-Tenant environment
        mIsMultiTenantEnv = PREngineProvider.getData().isMultiTenantEnvironment();

        if( mIsMultiTenantEnv )
        {
            oLog.infoForced("Multi-Tenant Mode Enabled");
        }

        // These three startup tasks are handed to StartupTaskUtil; the awaitStartupTasks call
        // further down comes before the cluster join.
        StartupTaskUtil.runTask(IStartupTask.ACTION.LOAD_INSTANCEFILTER);

        StartupTaskUtil.runTask(IStartupTask.ACTION.LOAD_DECLARATIVECOMMON);

        StartupTaskUtil.runTask(IStartupTask.ACTION.LOAD_DECLARATIVEPAGEDEFINITIONCACHE);



        // The activation thread is created in both modes. In database bootstrap mode, the method
        // then returns true with no provisional node, Data-Admin-System lookup, cluster join or
        // node-row handling.
        gActivationThread = gRequestor.getOrCreateThread("ActivationThread", false);
        if( PREnvironment.gDBBootstrapMode )
        {

            return true;
        }

        // Fetches the toggle controller once and discards the reference; its cost is recorded
        // under TOGGLE_CONTROLLER.
        new StartupTimeTracker.TimeTracker<Void>()
        {
            @Override protected Void runTask()
            {
                PREngineProvider.getExec().getToggleController();
                return null;
            }
        }.trackTime("TOGGLE_CONTROLLER");

        // Adding the Provisional Node ID to the System-Status-Nodes table.

        String nodeName = pp.getString("pxSystemNode");
        String sysNodeId = "";

        // With clustering configured, a provisional row is inserted for the system and node name.
        // Without it, a permanent row keyed by the node unique ID is written directly in running
        // state. Either way, pySysNodeID from the returned page becomes pxSystemNodeID. A
        // DatabaseException marks pxSystemNodeStatus Unknown and leaves sysNodeId empty, which the
        // node-row code below then uses.
        StartupTimeTracker.getInstance().start(INSERT_PROVISIONAL_NODE);
        try
        {
            ClipboardPage nodeData = null;
            if (PRClusterImpl.isClusteringConfigured()) {
               nodeData = SystemNodesDAO.get().insertProvisionalNode(systemName, nodeName);
               oLog.infoForced("Created provisional node: \"" + mNodeLabel + "\", [" + sysNodeId + "]");
            } else {
                oLog.infoForced("Clustering is disabled on this node. Bypassing creation of provisional node record");
                nodeData = SystemNodesDAO.get().createPermanentNodeNoClustering(getNodeUniqueID(),  RunState.running,
                      "", PREngineProvider.getGen().getAssemblyInfo().getAssemblerVersionHash());
            }
            sysNodeId = nodeData.getString("pySysNodeID");
            pp.putString("pxSystemNodeID", sysNodeId);
        }
        catch (DatabaseException ex)
        {
            oLog.error("Error adding Provisional Node ID to the System-Status-Nodes table.", ex);
            oLog.error( " [ Pulse - Indexer - Cleaner ] Disabling System Pulse, System Indexer and System Cleaner.");
            pp.putString( "pxSystemNodeStatus", "Unknown" );
        }
        finally
        {
            StartupTimeTracker.getInstance().end(INSERT_PROVISIONAL_NODE);
        }

        // Reads the Data-Admin-System instance for the chosen system name through the batch
        // thread's database. Without it, initializeSystem returns false and nothing further is set
        // up.
        Database db = gThread.getDatabase();
        ClipboardPage das = PREngineProvider.getData().getDataAdminSystemPage(db, systemName);

        if( das == null )
        {
            oLog.error("Data-Admin-System instance \"" + systemName + "\" not found");
            return false;
        }

        pp.putPage(".pxAdminSystem", das);

        // Production information is initialized before the level is read. The level from
        // ProductionLevelProvider is stored as text on the page and read back as an integer into
        // mProductionLevel.
        PREngineProvider.getExec().getSystemSettings().initializeProductionInformation();

        ProductionLevelProvider plp = new ProductionLevelProvider();

        pp.putString("pzProductionLevel", plp.getProductionLevel(das));
        mProductionLevel = pp.getInteger("pzProductionLevel");

        // The stream service task is started, and then awaitStartupTasks is called before the
        // timed cluster-join block.
        StartupTaskUtil.runTask(IStartupTask.ACTION.INITIALIZE_STREAM_SERVICE);

        StartupTaskUtil.awaitStartupTasks();

        // The cluster is joined only when clustering is configured, but the data grid service is
        // registered in every case; both are timed together under HZ_JOIN_CLUSTER.
        new StartupTimeTracker.TimeTracker<Void>()
        {
            @Override protected Void runTask()
            {
                // Join the cluster if one is configured
                if(PRClusterImpl.isClusteringConfigured())
                {
                    PRNodeImpl.gInstance.joinCluster();
                }

                PRModulesProvider.get().getDataGridServiceRegistrar().registerService();

                return null;
            }
        }.trackTime("HZ_JOIN_CLUSTER");

        StartupTaskUtil.runTask(IStartupTask.ACTION.LOAD_REST_SERVICE_CACHE);

        StartupTaskUtil.runTask(IStartupTask.ACTION.LOAD_SECURITYCACHE);

        // Save the Data-Admin-System instance for this system
        try
        {
            // Saves the Data-Admin-System page. A DatabaseException here makes initializeSystem
            // return false before node rows or lock settings are touched.
            db.save(das, false, false);
        }
        catch( DatabaseException e )
        {
            oLog.error("Error updating Data-Admin-System setting pyIsMT", e);
            return false;
        }

        // Instance cache pruning and class visibility are refreshed from dynamic settings once the
        // system instance is saved, and then the concurrent-session limit is copied.
        PREngineProvider.getData().getCacheContainer().updateInstanceCachePruningAge();
        PREngineProvider.getData().getClassMap().updateInstanceVisibilityFromDynamicSettings();
        // populate max concurrent sessions value to be used in session related rules
        populateMaxConcurrentSessionsValue(pp,das);
        String lockExpirationString;

        // Lock expiration comes from the system instance or defaults to "120"; under the embedded
        // JUnit environment it is forced to "1". A value that is not an integer, such as "2h", is
        // logged at info level and resets both the field and the page to 120.
        if( das.containsKey("pySystemLockExpirationInterval") )
        {
            lockExpirationString = das.getString("pySystemLockExpirationInterval");
            pp.putString("pxSystemLockExpirationInterval", lockExpirationString);
        }
        else
        {
            pp.putString("pxSystemLockExpirationInterval", "120");
        }
        if (EmbeddedEnvironment.getInstance().getEnvironmentObject("com.lanritec.embedded.init.junit") != null) {
            pp.putString("pxSystemLockExpirationInterval", "1");
        }
        lockExpirationString = pp.getString("pxSystemLockExpirationInterval");
        try
        {
            mSystemLockExpirationInterval = Integer.parseInt(lockExpirationString);
            if( oLog.isDebugEnabled() )
            {
                oLog.debug("using expiration interval \"" + lockExpirationString + "\"");
            }
        }
        catch( NumberFormatException e )
        {
            if( oLog.isInfoEnabled() )
            {
                oLog.info("invalid lock expiration interval \"" + lockExpirationString + "\"" + ", using default value");
            }
            mSystemLockExpirationInterval = 120;
            pp.putString("pxSystemLockExpirationInterval", "120");
        }

        // create a Data-Admin-Nodes instance to reflect this process, or update if already existing for this Node ID
        ClipboardPage nodesPage = gThread.createPage("Data-Admin-Nodes",null);
        nodesPage.putString("pySysNodeID", sysNodeId);

        Map settingSource = PREngineProvider.getExec().getSettings().getConfigSettingsSource();

        // True only when the settings source map reports that identification/systemname came from
        // "prconfig". A null map counts as false.
        boolean bSystemNameFromConfigFile = false;
        if( ( settingSource != null ) && ( "prconfig".equals(settingSource.get("identification/systemname")) ) )
        {
            bSystemNameFromConfigFile = true;
        }

        String serverTempPath = PREngineProvider.getExec().getSettings().getTempPath();

        nodeShortDes = mNodeLabel;

        try
        {
            // openDefault returns null when no row exists for this key, which selects the insert
            // branch below; otherwise the existing row is updated.
            ClipboardPage result = db.openDefault(nodesPage, false);

            // The application server node name is published in the web environment. It is also
            // used below: a stored label equal to it is treated like a default label.
            String appServerNodeName = PREngineProvider.getMon().getAppServerUtil().getAppServerNodeName();
            WebEnvironment.getInstance().setEnvironmentObject("com.lanritec.web.container.node.name", appServerNodeName);

            // Get the CloudSystemSettings to check if the app is deployed to Pega Cloud
            CloudSystemSettings cloudSystemSettings = new CloudSystemSettings();
            // The cloud-deployment flag is published as the text "true" or "false" under the
            // environment key below.
            String isPegaCloud = Boolean.toString(cloudSystemSettings.isPegaCloud());
            WebEnvironment.getInstance().setEnvironmentObject("isPegaCloud", isPegaCloud);
            
            if( result == null )
            {
                if( oLog.isDebugEnabled() )
                {
                    oLog.debug("Adding a Data-Admin-Nodes instance for system " + systemName + ", node " + nodeName + " since one does not already exist");
                }
                // Put the pySystemName reference if ADDING the instance
                nodesPage.putString("pySystemName", systemName);

                // On insert, the short description is the generated label when one exists and no
                // other node row uses it; otherwise it is the system node ID. The stored pyLabel
                // is the node ID.
                nodeShortDes =  (mNodeLabel != null && isPyLabelUnique( sysNodeId, mNodeLabel ) ) ? mNodeLabel:sysNodeId;
                nodesPage.putString("pyLabel", sysNodeId);

                // Keep the location of the generated java files
                PRCompiler compiler = null;
                // A compiler is borrowed only to read its destination path, and the finally block
                // hands it back even if reading the path fails.
                try
                {
                    compiler = mCompilerPool.borrowCompiler();
                    nodesPage.putString("pyGenJavaDir", compiler.getDestPath());
                }
                finally
                {
                    mCompilerPool.returnCompiler(compiler);
                }
                nodesPage.putString("pyNodeName", nodeName);
                nodesPage.putString("pyNodeDescription", mNodeDescription);

                // pxCreateDateTime receives the raw timestamp kept in mNodeSuffix, not the
                // formatted form used in the label.
                nodesPage.putString("pxCreateDateTime", mNodeSuffix);
                nodesPage.putString("pxCreateOperator", "system");
                nodesPage.putString("pxCreateOpName", "System");

                nodesPage.putString("pxSystemNameSetFromFile", new Boolean(bSystemNameFromConfigFile).toString());
                nodesPage.putString("pxServerTemPath", serverTempPath);

                db.save(nodesPage, false, false);
                // startingUp is set only when a new row is added; an existing row leaves the run
                // state as it was.
                setRunState(RunState.startingUp);

            }
            else
            {
                // For an existing row, two flags record whether the system-name source or the
                // server temp path differs from the stored value. A missing property counts as a
                // difference.
                boolean bNeedToUpdateforSysNameSource = false;
                boolean bNeedToUpdateforServerTempPath = false;
                ClipboardProperty propSystemNameSetFromFile = result.getIfPresent("pxSystemNameSetFromFile");

                if( ( propSystemNameSetFromFile == null ) || ( propSystemNameSetFromFile.toBoolean() != bSystemNameFromConfigFile ) )
                {
                    result.putString("pxSystemNameSetFromFile", new Boolean(bSystemNameFromConfigFile).toString());
                    bNeedToUpdateforSysNameSource = true;
                }

                ClipboardProperty propServerTemPath = result.getIfPresent("pxServerTemPath");

                if( ( propServerTemPath == null ) || ( ( propServerTemPath.toString().equals(serverTempPath) ) == false ) )
                {
                    result.putString("pxServerTemPath", serverTempPath);
                    bNeedToUpdateforServerTempPath = true;
                }

                // Suppose the stored label does not start with this node's prefix (ignoring case).
                // If it also differs from both the node ID and the app server node name, it is
                // kept as a custom label in mNodeLabel. If it equals either of those and the
                // generated label is unique, the generated label is saved, and both flags are
                // cleared because that save already wrote their changes.
                nodeShortDes = result.getString("pyLabel");
                if( !nodeShortDes.regionMatches(true, 0, mNodePrefix, 0,mNodePrefix.length()) )
                {
                    if( !nodeShortDes.equals(sysNodeId) && !nodeShortDes.equals(appServerNodeName) )
                    {
                        mNodeLabel  =  nodeShortDes;
                    }
                    else if( mNodeLabel != null &&  isPyLabelUnique(sysNodeId, mNodeLabel) )
                    {
                        result.putString("pyLabel", mNodeLabel);
                        db.save(result, false, false);
                        bNeedToUpdateforSysNameSource = false;
                        bNeedToUpdateforServerTempPath = false;
                        oLog.infoForced("Updated node's label from: " + "\"" + nodeShortDes + "\" to: " + "\"" + mNodeLabel + "\", [" + sysNodeId + "]");
                    }
                }

                if(mNodeLabel!= null && sysNodeId!=null &&  (!mNodeLabel.equalsIgnoreCase(sysNodeId)))
                {
                    result.putString("pyLabel", sysNodeId);
                    db.save(result, false, false);
                }

                // A single save covers both flag changes; a row whose values already match is not
                // saved here.
                if( bNeedToUpdateforSysNameSource || bNeedToUpdateforServerTempPath )
                {
                    db.save(result, false, false);
                    bNeedToUpdateforSysNameSource = false;
                    bNeedToUpdateforServerTempPath = false;
                }
            }


            // Set the values using aggregate method.
            PREngineProvider.getExec().getSettings().setIndexingSettings();

            // The indexing settings and the passivation flag are set inside this try. A
            // DatabaseException from the node-row work skips both and leaves passivation enabled.
            setupApplicationRequestorPassivationSettings();

        }
        catch( DatabaseException dbe )
        {
            // NEVER let failure to ADD A RECORD into this table fail the startup
            oLog.error("Error initializing Data-Admin-Nodes instance for node '" + sysNodeId + "'", dbe);
        }

        // Compile-time class path elements are pushed into the compiler pool after the node-row
        // work. mCompilerPool must be set by this point.
        refreshCompileTimePaths(); // sets these on the compilers...

        PREngineProvider.getMon().destroyAllTracerQueues();

        // Startup stops with an IllegalStateException when translator/grammars is "v2orig"; this
        // happens after the node rows have been written.
        if ("v2orig".equals(PREngineProvider.getExec().getSettings().getSetting("translator/grammars")))
        {
            throw new IllegalStateException("The v2 expression parser is not currently supported");
        }

        gThread.updateContext(null);

        // The result of the override ruleset check is discarded; the check only produces warnings.
        checkOverrideRuleSetList();

        return true;
    }

    /**
     * Method to apply the persisted log levels (if present) for all category/packages configured in the logger configurations
     */
    private void applyPersistedLogLevels() {
        // An exception while applying persisted log levels is logged as a warning and does not
        // stop initializeSystem.
        try {
            PRModulesProvider.get().getPegaManagement().getCategoriesInfoManager().applyPersistedLogLevels();
        } catch (Exception ex) {
            oLog.warn("Logger levels couldn't be retrieved/applied", ex);
        }
    }

    /**
     * Method to populate the max. concurrent sessions allowed for an operator
     * based on the value configured in the Data-Admin-System
     * The value can be an integer value, None or Unlimited
     * <br> None - Only one session allowed per operator
     * <br> Unlimited, blank or a non-positive value - unlimited sessions (-1)
     * <br> positive integer value - no.of sessions allowed
     * The result is stored in pxConcurrentSessions on the process page.
     * @param pp 
     * @param das
     */
    void populateMaxConcurrentSessionsValue(ClipboardPage pp, ClipboardPage das){

            // Positive numbers keep their original text, so "05" is stored as "05". "0", "-3",
            // blank, "Unlimited" in any case and text that does not parse, such as "ten", all
            // become "-1". "None" in any case becomes "1".
            String pyConcurrentSessions = das.getString("pyConcurrentSessions");
            String pxConcurrentSessions = null;

            oLog.debug("Value given for pyConcurrentSessions is: %s",pyConcurrentSessions);
            if ( StringUtils.isBlank(pyConcurrentSessions)
                    || "unlimited".equalsIgnoreCase(pyConcurrentSessions)) {
                pxConcurrentSessions = "-1";
            } else if ("none".equalsIgnoreCase(pyConcurrentSessions)) {
                pxConcurrentSessions = "1";
            } else {
                try {
                    int maxConcurrentSessionsAllowed = Integer.parseInt(pyConcurrentSessions);
                    pxConcurrentSessions = maxConcurrentSessionsAllowed > 0 ? pyConcurrentSessions : "-1";
                } catch (NumberFormatException ex) {
                    oLog.error("Invalid value given for pyConcurrentSessions: %s. So, resetting to the default value -1.",pyConcurrentSessions);
                    pxConcurrentSessions = "-1"; 
                }
            }
            oLog.debug("No.of Concurrent sessions allowed for an operator is: %s",pxConcurrentSessions);
            pp.putString("pxConcurrentSessions", pxConcurrentSessions);
    }
    /**
     * Are we in a Multi-Tenant environment?
     */
    @Deprecated
    @Override
    public boolean isMultiTenantEnvironment() {
        return mIsMultiTenantEnv;
    }



    @Override
    public void refreshCompileTimePaths()
    {
        // System distribution paths
        injectClassPathElementsIntoCompilers(InitialConfiguration.getUserConfigurableClassPathElements());
    }


    /**
     * @param classPathElements list of classPathElements to inject into compilers
     */
    public static void injectClassPathElementsIntoCompilers(List<String> classPathElements)
    {
        // Each element is offered to the pool twice, first with the flag false and then true. Only
        // the first call's result decides whether the addition is logged. mCompilerPool must be
        // set before this static method runs.
        for(String classPathElement:classPathElements)
        {
            boolean added = mCompilerPool.addDefaultPaths(classPathElement, false);
            if (added)
            {
                oLog.infoForced("Jar added to compile time classpath " + classPathElement);
            }
            mCompilerPool.addDefaultPaths(classPathElement, true);
        }
    }

    private void addToCompileTimePath(String path)
    {
        String locClass = InitialConfiguration.findBelvaRexJarFile(false, path, null);

        if (locClass != null)
        {
            boolean added = mCompilerPool.addDefaultPaths(locClass, false);
            if (added)
            {
                oLog.infoForced("Jar added to compile time classpath " + locClass);
            }
            mCompilerPool.addDefaultPaths(locClass, true);
        }
    }

    /**
     * Causes the node to perform all of the actual "starting" tasks for the PRNode.
     */
    public final void startNode()
    {
        // Saves the caller's thread context and restores it in the finally block. If there was no
        // previous context, the finally block clears ThreadContainer instead, so the batch thread
        // does not stay bound to the calling thread.
        final PRThread oldThread = ThreadContainer.get();

        try
        {
            // The batch requestor is pointed back at its standard thread before any task runs.
            gRequestor.setProcessingThread(gThread);

            // The system CDK cache task is started, the async services manager is obtained and
            // awaitStartupTasks is called. Only then are the job scheduler, indexer and search
            // upgrade tasks started.
            StartupTaskUtil.runTask(IStartupTask.ACTION.LOAD_SYSTEMCDKCACHE);

            PREngineProvider.getExec().getAsyncServicesManager();

            StartupTaskUtil.awaitStartupTasks();

            StartupTaskUtil.runTask(IStartupTask.ACTION.INITIALIZE_JOB_SCHEDULER);

            StartupTaskUtil.runTask(IStartupTask.ACTION.INITIALIZE_INDEXER);

            StartupTaskUtil.runTask(IStartupTask.ACTION.INITIALIZE_SEARCH_UPGRADE);

            // Agent.getInstance may return null. In that case no agent is started and
            // pxMinimumTriggerInterval is left unset.
            mAgent = (Agent) Agent.getInstance(this);
            if( mAgent != null )
            {
                this.mAgent.start();
            }

            PREngineProvider.getSession().static_PassivationStorageManager().writeStartupMessage();
            // Only when Agent.getInstance returned an agent; the wakeup interval is stored on the
            // page in seconds, for example 30000 ms becomes 30.
            if( mAgent != null )
            {
                // The cast binds before the division, so the wakeup value is cut to int and then
                // divided with integer division; 1500 ms gives 1.
                gInstance.mNodePage.getProperty(".pxMinimumTriggerInterval").setValue((int)mAgent.getMinimumWakeup()/1000);
            }

            ClipboardUtilities.finishInit();
        }

        finally
        {
            try
            {
                // Cleanup runs even when a startup step throws. Its own failure is logged and does
                // not hide the original exception.
                RAClientContainer.cleanup(); // clean up possible thread local RAClient instance
            }
            catch( Exception ex )
            {
                oLog.error("Error cleaning up RAClient running node initialization", ex);
            }

            if( oldThread == null )
            {
                ThreadContainer.clear();
            }
            else
            {
                ThreadContainer.put(oldThread);
            }
        }

    }

    private static final boolean isSettingsClassAvailable() {
        ClassInfo settingsInfo = gThread.getDictionary().getClassInfo("Data-Admin-System-Settings");
        return !settingsInfo.isUndefined();
    }


    /**
     * The node is usable once initialized, unless initialization failed.
     *
     * @return whether the node is usable
     */
    @Override
    public final boolean isUsable() {
        // A usable node needs both a completed initialize() and no recorded failure.
        // setInitializationFailed turns this off for good, since nothing here clears the flag.
        return this.mInitialized && !this.mInitializationFailed;
    }


    /*
     * Method to set the initialization failed flag when the node is not able to initialize.
     */
    public final void setInitializationFailed(){
     this.mInitializationFailed = true;
    }
    /**
     * Returns <code>true</code> if node has been started and initialization did not fail.
     *
     * @return <code>true</code> if node has been started; otherwise returns <code>false</code>
     */
    @Override
    public final boolean isStarted()
    {
        // markNodeAsStarted alone is not enough: a node marked failed reports false even after it
        // was marked started.
        return this.mNodeStarted && !this.mInitializationFailed;
    }

    public final void markNodeAsStarted()
    {
        mNodeStarted = true;
    }

    /**
     * Adds Responder pages for listing current user connections (sessions) to the callers list page.
     *
     * @param aListPage
     *            the results list page
     * @return <code>true</code> if any requestors were listed, <code>false</code> otherwise
     */
    @Override
    public final boolean getConnectionsList( ClipboardPage aListPage ) {

        // In a multi-tenant environment, the caller's thread must exist and hold the
        // pxMultiTenantAdmin privilege on @baseclass. With no thread the method returns false;
        // without the privilege it throws PRSecurityException. The local gThread shadows the
        // static batch thread.
        if( PREngineProvider.getData().isMultiTenantEnvironment() ) {
            IPRThread gThread = (IPRThread)ThreadContainer.get();
            if (gThread == null) {
                return false;
            }

            if( !gThread.getAuthorization().havePrivilege(gThread, "pxMultiTenantAdmin", "@baseclass", null) ) {
                throw new PRSecurityException("Insufficient privileges to view requestors online");
            }
        } // else single tenant env... no privilege needed

        //  if the page is not already typed to List have no means to put results...
        if( !"Code-Pega-List".equals(aListPage.getClassName()) ) {
            return false;
        }

        // Requestor names are sorted, so results come out in alphabetical order. The old pxResults
        // and pxResultCount are removed first, so no entries from an earlier call remain.
        String[] requestorNames = getRequestorNames();
        Arrays.sort(requestorNames);
        int resultCount = 0;

        aListPage.remove("pxResults");
        aListPage.remove("pxResultCount");

        ClipboardProperty pxResults = aListPage.getProperty("pxResults");
        PRThread thread = ThreadContainer.get();
        // Each requestor is visited through an unlocked access with a PRNodeImplClosure6 that
        // writes into pxResults. Any Throwable from one requestor is swallowed and the loop
        // continues. resultCount ends equal to the number of names, not the number of entries
        // written, so pxResultCount and the return value reflect the names found.
        for( resultCount = 0; resultCount < requestorNames.length; resultCount++ ) {
            // the collector adds its results to the pxResults property it is given
            try
            {
                PREngineProvider.getSession().doUnsafeAccessToUnlockedRequestor(requestorNames[resultCount], null, null, null, null,
                 		                      new PRNodeImplClosure6(this, thread, pxResults), false);
            }
            catch( Throwable ex )
            {
            }

        } // For each requestor key

        aListPage.putString("pxResultCount", Integer.toString(resultCount));

        return resultCount > 0;
    }

    /**
     * Calculate the node description string.
     *
     * @param aSystemName - the system name
     * @param aNodeName - the name of the node
     * @param aWebServerTempDir - writable temp-path
     * @return the concatenation of the three values
     */
    private static final String calculateNodeDescription(final String aSystemName, final String aNodeName,
                                                              final String aWebServerTempDir) {

        // Joins the three parts with no separator, so ("prpc", "host1", "/tmp/pr") gives
        // "prpchost1/tmp/pr". Different splits of the same text, such as ("ab", "c") and ("a",
        // "bc"), give the same description and so the same ID.
        StringBuilder sbHashVal = StringBuilderFactory.acquire(256);
        sbHashVal.append(aSystemName);
        sbHashVal.append(aNodeName);
        sbHashVal.append(aWebServerTempDir);
        return StringBuilderFactory.exchangeForString(sbHashVal);
    }

    /**
     * Calculate the unique node ID by hashing the node description. This method is
     * idempotent.
     *
     * @param aSystemName
     *            identifies which system is being accessed
     * @param aNodeName
     *            identifies which node is being accessed
     * @param aWebServerTempDir
     *            identifies where to write working files
     */
    @Override
    public final String calculateNodeUniqueID( final String aSystemName, final String aNodeName,
                                               final String aWebServerTempDir ) {

    	// Unlike getNodeUniqueID, this public variant returns the digest without lower-casing it
    	// and without looking at the explicit node ID property.
    	final String nodeDescription = PRNodeImpl.calculateNodeDescription(aSystemName, aNodeName, aWebServerTempDir);
    	return PRNodeImpl.calculateNodeUniqueID(nodeDescription);
    }

    /**
     * Removes '/', '\' and ':' from the description and digests the result into the node unique ID.
     *
     * @param aNodeDescription unique string description of the node
     * @return the digested node ID
     */
    private static final String calculateNodeUniqueID( final String aNodeDescription ) {

        // Removes every '/', '\' and ':' in place. The index advances only when a character is
        // kept, because deleteCharAt shifts the next character into the same slot. For
        // "prpchost1C:/tmp/pr", the text digested is "prpchost1Ctmppr".
        StringBuilder sbHashVal = StringBuilderFactory.acquire(aNodeDescription.length());
        sbHashVal.append(aNodeDescription);

        int i = 0;
        while( i != sbHashVal.length() )
        {
            char c = sbHashVal.charAt(i);

            if( ( c != '/' ) && ( c != '\\' ) /* DeSlash */
                && ( c != ':' ) /* DeColon */
            )
            {
                i++;
            }
            else
            {
                sbHashVal.deleteCharAt(i);
            }
        }

        return PREngineProvider.getExec().getPRCryptoUtils().digestString(StringBuilderFactory.exchangeForString(sbHashVal));
    }

    /**
     * @param aId - new node id
     */
    public final void setNodeUniqueID( String aId )
    {
        // Once this is set, getNodeUniqueID returns the value without calling setNodeDetails. A
        // caller that sets it first therefore leaves the label, prefix and description unset.
        mNodeUniqueId = aId;
    }
    private static String getExplicitNodeId()
    {
        return System.getProperty(EXPLICIT_NODE_ID_KEY);
    }

    /**
     * Returns the explicit ID from the identification.nodeid system property, lower-cased, or null
     * when the property is absent. An empty property returns an empty string.
     */
    private static String getNormalizedNodeId() {
        String normalizedId = getExplicitNodeId();
        if(null != normalizedId) {
            return normalizedId.toLowerCase();
        }

        return null;
    }

    /**
     * Computes node identity from the process page, so pxSystemName and pxSystemNode must be in
     * place. The description uses the settings temp path. The ID is the explicit property when not
     * blank, else the digest of the description, and it is lower-cased either way. The label is
     * the prefix plus a formatted creation time, which a generator method may replace.
     */
    private void setNodeDetails() {
        final ClipboardPage pProcess = getPage("pxProcess");

        final String sSystemName = pProcess.getString("pxSystemName");
        final String sNodeName = pProcess.getString(gPxSystemNode);
        final String sGenJavaDir = PREngineProvider.getExec().getSettings().getTempPath();

        mNodeDescription = calculateNodeDescription(sSystemName, sNodeName, sGenJavaDir);

        final String explicitNodeId = getNormalizedNodeId();

        if (!StringUtils.isBlank(explicitNodeId)) {
            oLog.infoForced("Using explicit node id: "+ explicitNodeId);
            mNodeUniqueId = explicitNodeId;
            isUsingExplicitId = true;
        } else {
            mNodeUniqueId = calculateNodeUniqueID(mNodeDescription);
            isUsingExplicitId = false;
        }

        mNodeUniqueId = mNodeUniqueId.toLowerCase();

        // Build the label prefix from the node name and the system name
        StringBuilder shortname = StringBuilderFactory.acquire(100);
        shortname.append(sNodeName).append(' ').append(sSystemName).append(" ");
        mNodePrefix = shortname.toString();

        // capture the datetime of the node's creation based on when this method is invoked
        StringBuilder createdon = StringBuilderFactory.acquire(100);
        // The timestamp is sliced by position. Characters 0-3, 4-5 and 6-7 become the date, joined
        // by dashes, and index 8 is skipped. Characters 9-10 and 11-12 become hours and minutes,
        // and everything from 13 on follows the last colon. A value shaped yyyyMMddTHHmmss.SSS
        // therefore becomes yyyy-MM-dd HH:mm:ss.SSS.
        mNodeSuffix = PREngineProvider.getExec().getDateTimeUtils().getCurrentTimeStamp();
        createdon.append(mNodeSuffix.substring(0, 4));
        createdon.append('-');
        createdon.append(mNodeSuffix.substring(4, 6));
        createdon.append('-');
        createdon.append(mNodeSuffix.substring(6, 8));
        createdon.append(' ');
        createdon.append(mNodeSuffix.substring(9, 11));
        createdon.append(':');
        createdon.append(mNodeSuffix.substring(11, 13));
        createdon.append(':');
        createdon.append(mNodeSuffix.substring(13));

        shortname.append(createdon);
        StringBuilderFactory.release(createdon);

        // The node label is the prefix followed by the creation date time
        mNodeLabel = StringBuilderFactory.exchangeForString(shortname);

        // Extension point: a static method taking the node label and the node unique ID may supply the label
        String nodeNameGen = System.getProperty("com.lanritec.belvarex.nodename.classname");
        // The system property read here names a class and, optionally, a static method. An empty
        // or absent property means the built-in default below.
        if(nodeNameGen == null || nodeNameGen.length() == 0) {
            nodeNameGen = "com.lanritec.belvarex.pub.runtime.NodeNameGenerator.execute";
        } //static method
        String methodName = "run";

        //simple parser to split into classname and a method name starting with a lower case letter
        int p = nodeNameGen.lastIndexOf('.');
        // Splits at the last dot only when the next character is lower case. "a.b.Gen.label" gives
        // class "a.b.Gen" and method "label"; "a.b.Gen" keeps the whole string as the class and
        // uses method "run". The default therefore calls execute on NodeNameGenerator.
        if(p >= 0 && p + 1 < nodeNameGen.length() && Character.isLowerCase(nodeNameGen.charAt(p+1))){
          methodName = nodeNameGen.substring(p+1);
          nodeNameGen = nodeNameGen.substring(0,p);
        }
        
        Class cls = null;
        
        try {
            cls = Class.forName(nodeNameGen); 
        } catch (ClassNotFoundException e) {
            // a missing generator class is ignored
        }
        
        if(cls != null)
        {
            String result = null;
            Method method = null;

            try
            {
                // The method must be public and take two Strings: the current label and the node
                // unique ID. invoke passes the Class object as its target, which is ignored for a
                // static method. A non-null result replaces the label.
                method = cls.getMethod(methodName, String.class, String.class);
                result = (String) method.invoke(cls, mNodeLabel, mNodeUniqueId);
            } catch (SecurityException | IllegalArgumentException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e){
                //ignore any failure to invoke the generator
            }
            if(result != null)
            {
                mNodeLabel = result;
            }
        }
        
    }
    /**
     * Computes identity lazily. The first call runs setNodeDetails, which also fills the label,
     * prefix, suffix and description; later calls return the cached value.
     */
    @Override
    public final String getNodeUniqueID()
    {
        if(mNodeUniqueId == null)
        {
            setNodeDetails();
        }

        return mNodeUniqueId;
    }

    /**
     * Prepares the Rule-Utility-Library definitions at startup: extracts and/or compiles the libraries
     * as configured, then creates the static content directories.
     * @param aInitParams
     */

    final void handleExtraction( int aInitParams )
    {
        // Logs both library population switches. With eager population enabled, it then fills the
        // library metadata cache from the database through gThread, so initializeSystem must have
        // run.
        oLog.infoForced(" Library Eager Population Configuration enabled ? : "+PREngineProvider.getGen().getLibraryRuntime().isEagerPopulationEnabled());
        oLog.infoForced(" Library Population in DB Enabled ? : "+PREngineProvider.getGen().getLibraryRuntime().isPopulateLibraryInDBEnabled());

        LibraryUtility libraryUtility = PREngineProvider.getGen().createLibraryUtility(gThread);

        if (PREngineProvider.getGen().getLibraryRuntime().isEagerPopulationEnabled()) {
            libraryUtility.populateLibraryMetadataCacheFromDb( gThread );
        }

        PRGenProvider.VersioningMechanism versionMech = PREngineProvider.getGen().getLibraryVersioningMechanism();

        // Applies to striping versioning with assembled classes stored in the database. When
        // library population in the database is enabled, the library version is a fixed value.
        // Otherwise it is the absolute hash of the node unique ID plus one, tying the version to
        // this node's ID. mNodeUniqueId is read directly, so the ID must already be computed.
        if (versionMech == PRGenProvider.VersioningMechanism.oStriping && PREngineProvider.getGen().assembledClassesAreInDatabase()) {
            if(PREngineProvider.getGen().getLibraryRuntime().isPopulateLibraryInDBEnabled()) {
                PRBootstrapImpl.setLibraryVersion(1983L);
            } else {
                long aLibraryVersion = Math.abs(mNodeUniqueId.hashCode()) + 1;
                PRBootstrapImpl.setLibraryVersion(aLibraryVersion);
                oLog.info("Library version used for database storage: " + aLibraryVersion);
            }
        }

        // Library preparation happens only when at least one of the top three bits of aInitParams
        // is set; otherwise only the static content directories at the end are created. The
        // 0x40000000 bit also enables the one-day age check below.
        if( ( aInitParams & 0xe0000000 ) != 0 ) {
            boolean extractLibraries = false;
            boolean compileOnly = false;

            // Only perform the initialization checks if eager population is disabled.
            if (!PREngineProvider.getGen().getLibraryRuntime().isEagerPopulationEnabled()) {
                // initialization/extractlibraries decides the mode: "true" forces extraction, and
                // "compile" asks for compilation of existing source. Anything else means neither,
                // unless the checks below force extraction. Both comparisons ignore case.
                if( "true".equalsIgnoreCase(PREngineProvider.getExec().getSettings().getSetting("initialization/extractlibraries")) )
                {
                    // We want this, regardless if pega_rules_rule_utility_library.class exists
                    extractLibraries = true;
                }
                else if( "compile".equalsIgnoreCase(PREngineProvider.getExec().getSettings().getSetting("initialization/extractlibraries")) )
                {
                    compileOnly = true;
                    extractLibraries = false;
                }

                if( !extractLibraries )
                {

                    // A negative modified time is taken to mean the library class does not exist.
                    // Extraction is then forced, and a compile-only request is overridden with an
                    // error log.
                    long lLastModified = PREngineProvider.getGen().getResourceModifiedTime("com/belvarex/generated/pega_rules_rule_utility_library.class");
                    boolean bDoesRULClassExist = lLastModified >= 0L;

                    if( !bDoesRULClassExist )
                    {
                        // a missing library class triggers library generation
                        if( compileOnly )
                        {
                            compileOnly = false;
                            oLog
                                    .error("pega_rules_rule_utility_library.class file not found; library generation will be done, even though only compile was requested.");
                        }
                        else
                        {
                            oLog.info("pega_rules_rule_utility_library.class file not found; library generation will be done.");
                        }
                        extractLibraries = true;
                    }
                    else
                    {
                        // We have the class file, let's see if we should forcefully generate it anyway
                        int maxAge = PREngineProvider.getExec().getSettings().getAsInt("initialization/extractlibrariesifolderthanxhours", -1);
                        if( maxAge > 0 )
                        {
                            // Get the current time
                            long now = System.currentTimeMillis();

                            // Force generation if pega_rules_rule_utility_library.class is more than maxAge hours old
                            if( ( lLastModified + (maxAge * 60L * 60 * 1000) ) < now )
                            {
                                oLog.infoForced("library generation forced due to age of pega_rules_rule_utility_library.class");
                                extractLibraries = true;
                            }
                        }

                        // JUnit startup: force generation if the library class is more than one day old
                        if( !extractLibraries && ( aInitParams & 0x40000000 ) != 0 )
                        {
                            // Get the current time
                            long now = System.currentTimeMillis();

                            // Force generation if pega_rules_rule_utility_library.class is more than one day old
                            if( ( lLastModified + 24 * 60 * 60 * 1000 ) < now )
                            {
                                oLog
                                        .infoForced("(JUnit) library generation forced due to age of pega_rules_rule_utility_library.class");
                                extractLibraries = true;
                            }
                        }
                    }
                }
            }

            // Only perform extraction/compilation of libraries if eager population is disabled.
            if (!PREngineProvider.getGen().getLibraryRuntime().isEagerPopulationEnabled()) {

                // Acts on the decision by versioning mechanism. With striping, extraction deletes
                // generated files and regenerates everything, compile-only recompiles from
                // existing source, and otherwise only stale libraries are extracted, with a log of
                // which happened. Mechanisms other than the two handled here do nothing.
                switch( versionMech )
                {
                    case oStriping:
                        if( extractLibraries )
                        {
                            oLog.infoForced("Preparing Rule-Utility-Library definitions for use...");
                            PREngineProvider.getGen().deleteGeneratedFiles();
                            LibraryUtility lu = PREngineProvider.getGen().createLibraryUtility(gThread);
                            lu.extractAll(false, false);
                        }
                        else
                        {
                            if( compileOnly )
                            {
                                oLog.infoForced("Compiling Rule-Utility-Library files using existing java source.");
                                LibraryUtility lu = PREngineProvider.getGen().createLibraryUtility(gThread);
                                lu.extractAll(true, false);
                            }
                            else
                            {
                                LibraryUtility lu = PREngineProvider.getGen().createLibraryUtility(gThread);
                                if(lu.extractStaleLibraries() > 0)
                                {
                                    oLog.infoForced("Extracted modified Rule-Utility-Libraries.");
                                }
                                else
                                {
                                    oLog.infoForced("Rule-Utility-Library preparation not performed.");
                                }
                            }
                        }
                        break;

                    // With no locking, the utility is flagged as in startup. Full regeneration
                    // after deleting files happens only with file-based classes and extraction
                    // requested. Classes in the database get a full extractAll without deleting
                    // files. Otherwise a compile-only request recompiles, or nothing happens.
                    case oNoLocking:
                    {
                        LibraryUtility lu = PREngineProvider.getGen().createLibraryUtility(gThread);
                        lu.setInStartup(true);
                        if( !PREngineProvider.getGen().assembledClassesAreInDatabase() && extractLibraries )
                        {
                            oLog.infoForced("Preparing Rule-Utility-Library definitions for use...");
                            PREngineProvider.getGen().deleteGeneratedFiles();
                            lu.extractAll(false, false);
                        }
                        else if( PREngineProvider.getGen().assembledClassesAreInDatabase() )
                        {
                            lu.extractAll(false, false);
                        }
                        else
                        {
                            if( compileOnly )
                            {
                                oLog.infoForced("Compiling Rule-Utility-Library files using existing java source.");
                            	lu.extractAll(true, false);
                            }
                            else
                            {
                            	oLog.infoForced("Rule-Utility-Library preparation not performed.");
                            }
                        }
                        break;
                    }

                    default:
                        break;
                }
            }
        }

        // The static content directories are created on every call, whatever the library decisions
        // were.
        PREngineProvider.getExec().getStaticContentUtils().createStaticContentDirectories();
    }

    @Override
    public final ClipboardPage findDeclarativePage (IPRThread aThread, String aPageName,
                               boolean aFromAutoPopulate, DeclarativePageDefinition aDPDef)
    {
        // Delegates with a null parameter page.
        return findDeclarativePage(aThread, aPageName, null, aFromAutoPopulate,aDPDef);
    }

    @Override
    public final ClipboardPage findDeclarativePage (IPRThread aThread, String aPageName, ParameterPage aParameterPage,
                               boolean aFromAutoPopulate, DeclarativePageDefinition aDPDef) {

        // Returns null when declarative pages are switched off globally. The rule set hash is
        // computed only for debug logging. The lookup goes to findDataPage with a null second
        // argument, and its result is returned as is.
        if (!DeclarativePageConstantsAPI.gEnabled)
        {
            return null;
        }
        if (oLog.isDebugEnabled()) {
            String rsListHash = PREngineProvider.getExec().getDeclarativePageDefinitionCache().getHash(aThread);
            oLog.debug("look up: " + aPageName + " for node in " + rsListHash);
        }
        final ClipboardPage page = findDataPage(aPageName, null, aParameterPage, aFromAutoPopulate, aDPDef);

        if (page != null)
        {
            return page;
        }
        return null;
    }


    /**
     * Return number of declarative pages held for the node.
     */
    @Override
    public final int getDeclarativePageNameCount() {
        return mReadOnlyDataPagehandler.size();
    }


    @Override
    public final long getDeclarativePageSize() {
        return mReadOnlyDataPagehandler.estimateDataSize();
    }

    /**
     * Expires the node's declarative pages.
     */
    public void expireDeclarativePages(LogHelper aLog){
           ((ReadOnlyDataPageHandlerForNode)mReadOnlyDataPagehandler).expireDeclarativePages(aLog);
    }

    /**
     *
     * allow code to interrogate read-only Data pages cache
     * @param aKey
     */
    @Override
    public final StringMap getDeclarativePageDiagnostics(String aKey) {
         // These diagnostic views cast the handler to ReadOnlyDataPageHandlerForNode, the type
         // that configure() assigns.
         return ((ReadOnlyDataPageHandlerForNode)mReadOnlyDataPagehandler).getDPIDiagnosticMap(aKey);
    }

    @Override
    public final Map getDeclarativePageCacheDescription() {
        return ((ReadOnlyDataPageHandlerForNode)mReadOnlyDataPagehandler).getDeclarativePageCacheDescription();
    }


    /**
     * Returns a summary of the node's declarative page cache, or an empty map if there is no handler.
     */
    @Override
    public final StringMap getDeclarativePageInstanceCacheSetting() {
        // Returns the handler's summary, or an empty HashStringMap instead of null when no
        // read-only handler exists.
        StringMap map = null;
        if(mReadOnlyDataPagehandler != null )
        {
        	map = ((ReadOnlyDataPageHandlerForNode)mReadOnlyDataPagehandler).getCacheSummary();
        }
        else
        {
        	map = new HashStringMap();
        }
        return map;
    }

    /**
     * Method to clear the Data page cache (node cache).
     */
    
    @Override
    public final void clearDeclarativePages() {
        mReadOnlyDataPagehandler.clearDeclarativePages();
    }

    /**
     * Removes one instance of the node's declarative page cache, named as its description lists it.
     */
    public final boolean removeDeclarativePageInstance(String aName) {
        return mReadOnlyDataPagehandler.removeDPI(aName, null, false);
    }
    /**
     * Retrieves the type of Node as a char ('W', 'T' or 'I').
     *
     * @return
     */
    @Override
    public char getNodeType()
    {
        return this.gNodeTypeChar;
    }

    /**
     * Retrieves the node classification type which might contain
     * comma separated list of node types or default.
     */
    @Override
    public String getNodeClassificationType() {
        return nodeClassificationType;
    }


    /**
     * Determine if we perform asynchronous processing via a com.ibm.websphere.asynchbeans.WorkManager
     * or via a JMS resource adapter.
     *
     * @return true if WorkManager found and enabled, false otherwise.
     */
    @Override
    public final boolean useAsynchBeans() {
        return this.mUseAsynchBeans;
    }

    /**
     * Retrieve the PRAsynchBeanManager that is used when using the WebSphere Asynchronous beans
     * for asynchronous operation.
     *
     * @return The PRAsynchBeanManager or null if the Asynch bean is not used.
     */
    public final PRAsynchBeanManager getAsynchBeanManager() {
        return this.mAsynchBeanManager;
    }


    /**
     * Checks whether no other Data-Admin-Nodes instance uses the given label (compared case insensitively).
     * @param sysNodeId String System Node Id.
     * @param nodeLabel String node label.
     *
     * @return true if the label is unique, false otherwise or on failure.
     */

    public boolean isPyLabelUnique( String sysNodeId, String nodeLabel ) {
       // Counts other Data-Admin-Nodes rows whose pyLabel equals nodeLabel ignoring case and whose
       // pxInsName differs from the upper-cased sysNodeId. A count of 0, or no result row, means
       // unique. A blank or nonzero count, or any configuration, database or SQL error, means not
       // unique. The statement and connection are closed and returned in the finally block.
       EngineDatabase engineDatabase = null;
       DatabaseConnection conn = null;
       DatabasePreparedStatement pst = null;
       String query = ""; // used for exception logging
       boolean unique;
       try
       {
           engineDatabase = (EngineDatabase)( PREngineProvider.getData().ctorDatabaseImpl(gThread) );
           final ConnectionManager connMgr = PREngineProvider.getData().getConnectionManager(true, true, null);
           final EngineDatabaseTable table = PREngineProvider.getData().getClassMap().getTableName( "Data-Admin-Nodes", engineDatabase);
           conn = connMgr.getConnection( table.getDBName(), null, true);
           query = getQueryForPyLabel( table );
           pst = conn.prepareStatement(query, "Data-Admin-Nodes", "select", table.getFullyQualifiedTableName() );
           // The three parameters follow the order of the query from getQueryForPyLabel: object
           // class, label, then the node ID in upper case, which excludes this node's own row.
           pst.setString(1, "Data-Admin-Nodes");
           pst.setString(2, nodeLabel);
           pst.setString(3, sysNodeId.toUpperCase());
           // The result set is closed by try-with-resources. The count is read as a string through
           // its MYDBRESULTS alias and then parsed.
           try (DatabaseResultSetAPI resultSetAPI = pst.executeQuery()) {
               if (resultSetAPI.next()) {
                   final String countAsString = resultSetAPI.getString("MYDBRESULTS");
                   if (!StringUtils.isBlank(countAsString)) {
                       unique = (Integer.valueOf(countAsString)) == 0;
                       if (!unique) {
                           oLog.warn("Short Description for the node ID " + sysNodeId + " is not unique.");
                       }

                   } else {
                       unique = false;
                   }
               } else {
                   unique = true;
               }
           }
       }
       catch (ConfigurationException e)
       {
           unique = false;
           oLog.error("Configuration exception happened for retrieving the table name for Data-Admin-Nodes class",e);
       }
       catch (DatabaseException e)
       {
       	   oLog.error("Error executing the database query " + query, e);
       	   unique = false;
       }
       catch (SQLException sqle)
       {
    	   oLog.error("Error executing the database query " + query, sqle);
    	   unique = false;
       }
       finally
       {
           try
           {
               if( pst != null )
               {
                   pst.close();
               }
               PREngineProvider.getData().getConnectionManager().returnConnection(conn);
           }
           catch( DatabaseException | SQLException e )
           {
               oLog.error("Error in returning connection to pool ",e);
           }
       }
       return unique;

    }

    /**
     * For a table T this produces "SELECT count(pyLabel) MYDBRESULTS FROM T WHERE pxObjClass=? AND
     * UPPER(pyLabel) = UPPER(?) AND pxInsName !=?", with the values bound by the caller as
     * parameters.
     */
    private static String getQueryForPyLabel(final EngineDatabaseTable table){
        final StringBuilder preparedStatementQuery = new StringBuilder();
        preparedStatementQuery.append("SELECT count(pyLabel) MYDBRESULTS FROM ");
        preparedStatementQuery.append(table.getFullyQualifiedTableName());
        preparedStatementQuery.append(" WHERE ").append("pxObjClass").append("=").append("?");
        preparedStatementQuery.append(" AND UPPER(pyLabel) = UPPER(").append("?").append(")");
        preparedStatementQuery.append(" AND pxInsName !=").append("?");
        return preparedStatementQuery.toString();
    }

    /**
     * Retrieve a short description of the Node.
     * @return
     */
    @Override
    public String getShortDescription() {
        return this.nodeShortDes;
    }

     /**
     * Calculate server url for JEE.
     * @return
     */
    @Override
    public String getNodeUrl() {
        // Computes the URL only on the first call. The server name and version from the web
        // environment select an app-server info object, whose node info feeds AppNodeInfoHelper.
        // Any exception is logged as a warning. A null or failed result is cached as "[unable to
        // determine]", so later calls return that text without retrying.
        if (mCalculatedSOAPUrl == null) {
            try {
                // Get the raw AppServer name and version from the WebEnvironment.
              final String serverInfo = WebEnvironment.getInstance().getEnvironmentString("com.lanritec.web.server_name_and_version");

                final AppServerNodeInfo appserverNodeInfo = AppServerNodeInfoFactory.getAppserverNodeInfo(serverInfo);
                final Map nodeInfo = appserverNodeInfo.getNodeInfo(serverInfo);
                mCalculatedSOAPUrl = AppNodeInfoHelper.getNodeUrl(nodeInfo, serverInfo);
            } catch (AccessControlException ac){
                oLog.warn("Could not obtain the SoapURL " , ac);
            } catch (SecurityException se){
                oLog.warn("Could not obtain the SoapURL " , se);
            } catch (Exception exp){
                oLog.warn("Could not obtain the SoapURL " , exp);
            }
            if (mCalculatedSOAPUrl == null) {
                mCalculatedSOAPUrl = "[unable to determine]";
            }

        }
        return mCalculatedSOAPUrl;
    }

    /**
     * This method returns the cluster address
     * @return
     */
      public String getClusterAddress()
      {
        return mClusterAddress;
      }

    /**
     * Retrieves the major GC collection count for the application server
     * @return
     */

    @Override
    public String getMajorGCCollectionCount() {
        // A null count from the app-server info object is reported as "-1".
        final AppServerNodeInfo appserverNodeInfo = AppServerNodeInfoFactory.getAppserverNodeInfo(WebEnvironment.getInstance().getEnvironmentString("com.lanritec.web.server_name_and_version"));
        String majorGCCount = appserverNodeInfo.getMajorGCCount();
        majorGCCount = (majorGCCount != null ) ? majorGCCount : "-1";
        return majorGCCount;
    }

    /**
     * Gives a node ID for use when normal startup has failed. An explicit identification.nodeid
     * value wins, lower-cased. Otherwise the same description digest as getNodeUniqueID is built
     * from the Identification/SystemName setting, the host name and the settings temp path, and
     * returned without lower-casing. An unknown host is logged and yields null.
     */
    public static final String getNodeUniqueIdOnSystemFailure() {
        final String explicitNodeId = getNormalizedNodeId();
        if(explicitNodeId != null)
            return explicitNodeId;


        final String aSystemName = PREngineProvider.getExec().getSettings().getSetting("Identification/SystemName");


        String aNodeName = null;
        try {
            aNodeName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            oLog.error("Failed to get Node Name(Host Name) to calculate Node Unique Id.", e);
            return null;
        }

        final String aWebServerTempDir = PREngineProvider.getExec().getSettings().getTempPath();


        final String nodeDescription = calculateNodeDescription(aSystemName, aNodeName, aWebServerTempDir);
        return calculateNodeUniqueID(nodeDescription);
    }

    /**
     * Method to retrieve the node type
     * @return
     */
    @Override
    public IPRNode.NodeType getNodeTypeChar() {
        return this.gNodeType;
    }

    /**
     * Hash of the activities allowed on web nodes.
     */
    @Override
    public String getWebAllowedHash() {
        return this.gWebAllowedHash;
    }

    @Override
    public List getAuthFailureTimestampsInitializeIfRequired( String userid ) {
        // Double-checked creation: an unlocked read first, then a second read under the map's lock
        // before a new synchronized list is stored. Two threads asking for the same user therefore
        // get the same list. This method does not remove lists.
        List timestamps = (List) gInstance.mNodeAuthFailTimestamps.get(userid);
        synchronized( gInstance.mNodeAuthFailTimestamps ) {
            if( null == timestamps ) {
                timestamps = (List) gInstance.mNodeAuthFailTimestamps.get(userid);
                if( null == timestamps ) {
                    timestamps = Collections.synchronizedList(new LinkedList());
                    gInstance.mNodeAuthFailTimestamps.put(userid,timestamps);
                }
            }
        }
        return timestamps;
    }

    @Override
    public List getAuthFailureTimestamps( String userid ) {
        // Returns null for a user with no recorded list; the initializing variant above creates
        // one.
        return (List) gInstance.mNodeAuthFailTimestamps.get(userid);
    }

    @Override
    public Map getAuthFailureTimestamps() {
         return gInstance.mNodeAuthFailTimestamps;
    }

    /**
     * Quiesce Specific Methods
     */


    public static String buildQuiesceRequestParameters(String nodeId, QreqPulseMode aQuiesceMode) {
        // Builds the QREQ payload, for example "ID=n1,MD=<mode>,UserId=u1,ReqID=r1", where MD is
        // the mode's minimal representation. Missing log-context values appear as the text "null".
        // A null mode throws NullPointerException.
        final String userID = LogContext.get("userid");
        final String requestorID = LogContext.get("RequestorId");
        if(quiesceLog.isDebugEnabled())
        {
            quiesceLog.debug("[buildQuiesceRequestParameters] " + userID + " " + requestorID);
        }
        if(aQuiesceMode == null)
            throw new NullPointerException("cannot build quiesce request parameters with a null quiecse state");
        return "ID=" + nodeId + ",MD=" + aQuiesceMode.minimalRepresentation() + ",UserId=" + userID + ",ReqID=" + requestorID;
    }


    @Override
    public void quiesceRequestToNodes(String[] nodeIds, QreqPulseMode aQuiesceMode,boolean aPerformOnThisNode) {
        // Security access is checked first, even when nodeIds is empty. Each node gets one QREQ
        // entry in the updates cache through the batch thread's database. A DatabaseException is
        // logged and ends the loop, so later nodes in the array get no entry.
        QuiesceManager.validateSecurityAccess();
        if(nodeIds == null || nodeIds.length == 0)
            return;

        try{
            for(String nodeId : nodeIds)
            {
                quiesceLog.debug("Adding pulse entry to the node : " + nodeId + " which has been requested to Quiesce");
                gThread.getDatabase().addToUpdatesCache("QREQ","", "", buildQuiesceRequestParameters(nodeId, aQuiesceMode),aPerformOnThisNode,true);
            }
        }
        catch (DatabaseException e){
            oLog.error("Exception occured in making a pulse entry to quiesce the nodes ",e);
        }
    }

    /**
     * Each slow drain start replaces any earlier monitor with a new logging monitor.
     */
    private void createQuiesceEventMonitor(){
        quiesceEventMonitor = QuiesceEventMonitor.createLoggingMonitor();
    }

    /**
     * Sets the node state to 'quiesceStart' and starts the configured quiesce strategy.
     */
    @Override
    public void beginQuiesce( boolean aCheckSecurityAccess )
    {
        // Security is checked only when asked. A node already in quiesceStart or quiesceComplete
        // throws IllegalStateException. Otherwise deprecated activities are cleared, and the state
        // becomes quiesceStart and is logged before the strategy runs. An unknown strategy is only
        // logged, so the node stays in quiesceStart with nothing draining.
        if (aCheckSecurityAccess)
            QuiesceManager.validateSecurityAccess();

        if(isInQuiesceState()){
            throw new IllegalStateException("[BeginQuiesce] Attempted to begin quiesce on node already in quiesce state.");
        }

        NodeRequestorMgt.clearDeprecatedActivities();

        setRunState(RunState.quiesceStart);
        logQuiesceBeginEvent();

        switch (mQuiesceStrategy)
        {
            case immediateDrain:
                performImmediateDrainQuiesce();
                break;
            case slowDrain:
                startSlowDrainQuiesce();
                break;
            default:
                quiesceLog.error("[BeginQuiesce] Don't know how to handle this quiesce strategy - " + mQuiesceStrategy + '.');
        }
    }

    /**
     * User and requestor IDs come from the log context and are appended only when present.
     */
    private void logQuiesceBeginEvent()
    {
        final String userID = LogContext.get("userid");
        final String requestorID = LogContext.get("RequestorId");

        final StringBuilder sbMsg = StringBuilderFactory.acquire(256);
        sbMsg.append("[BeginQuiesce] This node has started the quiesce process.");
        sbMsg.append(" Mode: ").append(mQuiesceStrategy);

        if (userID != null)
        {
            sbMsg.append(" User ID: ").append(userID);
        }
        if (requestorID != null)
        {
            sbMsg.append(" Requestor ID: ").append(requestorID);
        }

        quiesceLog.infoForced(StringBuilderFactory.exchangeForString(sbMsg));
    }

    private void performImmediateDrainQuiesce()
    {
        // Needs a thread context on the caller, because that thread's requestor is locked to run
        // ImmediateDrainRunnable. Afterwards a QuiesceCompleteTimer thread is started and kept in
        // quiesceTimer, so cancelQuiesce can interrupt it.
        final IPRThread thread = (IPRThread)ThreadContainer.get();
        PREngineProvider.getSession().doWithRequestorLocked(thread.getRequestor(), 1, 0L, thread, null, null, null, new ImmediateDrainRunnable(this), null);
        quiesceTimer = new QuiesceCompleteTimer(this);
        quiesceTimer.start();
    }


    public void markNodeReadyForDeclarativeProcessing() {
        oLog.infoForced("Declarative processing is enabled on node : "+getNodeUniqueID());
        this.isNodeReadyForDeclarativeProcessing=true;
    }



    private void startSlowDrainQuiesce()
    {
        // The event monitor is created first because addRequestorsToPassivationQueueOnQuiesce
        // reports locked, stale and invalid requestors to it. Then the quiesce timeout is
        // refreshed, all listeners are stopped, quiescable requestors are queued for passivation,
        // and finally the high-availability daemon is initialized with this node.
        createQuiesceEventMonitor();

        QuiesceManager.updateCurrentQuiesceTimeout();
        // stop all listeners
        quiesceLog.info("[BeginQuiesce] Stopping all listeners");

        ((PRIntegrationEngineProvider)PREngineProvider.getIntegrationEngine()).getListenerStateManager().stopAllListeners(null);
        addRequestorsToPassivationQueueOnQuiesce();
        HighAvailabilityDaemonImpl.getInstance().initialize(this);
    }

    @Override
    public void cancelQuiesce()
    {
        cancelQuiesce(true);
    }

    @Override
    public void cancelQuiesce( boolean aCheckSecurityAccess )
    {
        // Only a node in quiesceStart or quiesceComplete can cancel; any other state throws
        // IllegalStateException. The cancel message is logged before anything is undone.
        if (aCheckSecurityAccess)
            QuiesceManager.validateSecurityAccess();

        if (isInQuiesceState()) {

            final String userID = LogContext.get("userid");
            final String requestorID = LogContext.get("RequestorId");

            final StringBuilder sbMsg = StringBuilderFactory.acquire(256);
            sbMsg.append("[CancelQuiesce] Canceling Quiesce.");

            if (getQuiesceDrainStrategyMode() == QuiesceStrategy.slowDrain) {
                sbMsg.append(" Agents and listeners are restarted.");
            }

            if (userID != null) {
                sbMsg.append(" User ID: ").append(userID);
            }

            if (requestorID != null) {
                sbMsg.append(" Requestor ID: ").append(requestorID);
            }

            quiesceLog.infoForced(StringBuilderFactory.exchangeForString(sbMsg));

            // Undo order: stop the immediate-drain timer if it is alive, empty the passivation
            // queue, shut down the high-availability daemon and return to running. Then listeners
            // restart under the APP requestor for the default shared tenant, and the manager's
            // exile and session-end lists are cleared. If the listener start method cannot be
            // found, PRRuntimeError is thrown after the state is already running.
            if(quiesceTimer!=null&&quiesceTimer.isAlive()){
              quiesceTimer.interrupt();
            }
            clearPassivationQueue();


            HighAvailabilityDaemonImpl.getInstance().shutdown();

            setRunState(RunState.running);

            //restart the listeners
            final String initServicesMethodName = "startListener";

            final Method initServices =
                    PREngineProvider.getSession().getRunnableMethod(ListenerStartupTask.class, initServicesMethodName);
            if (initServices == null)
                throw new PRRuntimeError("Unable to get EngineRunnable method for PREnvironment." + initServicesMethodName);

            PREngineProvider.getSession().doWithRequestorLocked("APP", 0 , -1L , null, null, null, null, initServices, TenantIdentifier.oDefaultShared);
            getQuiesceManager().clearExiledRequestorList();
            getQuiesceManager().clearRequestorsToPassivateAtSessionEndList();
        }
        else {
            throw new IllegalStateException("attempted to cancel quiesce for node not in quiesce");
        }

    }

    @Override
    public RunState getQuiesceState()
    {
        return this.getRunState();
    }

    public void attemptCompleteQuiesce() {
        // Discards the boolean result of the checking variant.
        attemptCompleteQuiesce(true);
    }

    /**
     * Returns true at once when already quiesceComplete, and throws when the node is not in
     * quiesceStart. Otherwise it counts requestors that are not quiesce administrators. Any such
     * requestor makes it return false and leave the state unchanged; a count of zero completes the
     * quiesce.
     */
    public boolean attemptCompleteQuiesce( boolean aCheckSecurityAccess )
    {
        if (aCheckSecurityAccess)
            QuiesceManager.validateSecurityAccess();

        //if the state is quiesce complete, we can just return true
        RunState currentState = getRunState();
        if(RunState.quiesceComplete.equals(currentState))
            return true;

       if(!(RunState.quiesceStart.equals(currentState)))
           throw new IllegalStateException("attempted to complete quiesce for node not in "
                   + "\"Quiesce Start\" or \"Quiesce Pending Complete\" state.");

       int activeUserCount = getActiveNonQuiesceAdminUserCount();
       if(activeUserCount > 0){
           quiesceLog.infoForced("attempted to complete quiesce for node with active non-admin quiesce requestors still running (requestors count -> "+activeUserCount+")");
           return false;
       }
       setNodeQuiesceComplete();
       return true;
    }

    /**
     * Publishes the quiesceComplete event on the EventBus before changing the run state. A
     * subscriber that reads the state while handling the event may therefore still see
     * quiesceStart.
     */
    void setNodeQuiesceComplete()
    {
        // publish the quiesceEvent
        EventBus.publish(RunState.quiesceComplete);

        // change node state
        setRunState(RunState.quiesceComplete);
        quiesceLog.infoForced("Node has entered state " + RunState.quiesceComplete);
    }

     /**
     * Quiesce Operation specific methods and variables
     */

    QuiesceCompleteTimer quiesceTimer = null;
    /**
     * Volatile, so a write by updateLastRequestorActivation on one thread is visible to readers on
     * other threads. It holds epoch milliseconds and is 0 until the first update.
     */
    volatile long lastRequestorActivation = 0;

    /**
     * Builds the single instance when the class initializes. It sits after every static field
     * initializer, so oLog and the other statics already hold their values when the constructor
     * logs and reads settings. Placed above them, it would run the constructor before those
     * statics are set.
     */
    static
    {
      PRNodeImpl.gInstance = new PRNodeImpl();
    }


    public void updateLastRequestorActivation()
    {
        this.lastRequestorActivation = System.currentTimeMillis();
    }

    @Override
    public void setRunState(RunState aNewState)
    {
        super.setRunState(aNewState);
    }

    @Override
    public void updateActiveUserCount(int aActiveUserCount){
        super.updateActiveUserCount(aActiveUserCount);
    }

    @Override
    public boolean isClusterUpgrading() {
        // Boolean.valueOf yields true only for "true" in any case, so a missing dynamic setting or
        // any other text gives false; isZeroDowntimeUpgrade reads its setting the same way.
        return Boolean.valueOf(PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-Engine", "IsClusterUpgrading"));
    }

    @Override
    public void setClusterUpgrading( boolean isClusterUpgrading )
    {
        // Without a joined cluster the request is only logged. Otherwise the cluster moves to the
        // upgrading state, or back to up.
        if (mCluster == null)
        {
            oLog.error("PRCluster has not yet be established?!??");
        }
        else
        {
            mCluster.alterState(isClusterUpgrading ? ClusterState.CLUSTER_STATE_UPGRADING : ClusterState.CLUSTER_STATE_UP);
        }
    }

    @Override
    public boolean isZeroDowntimeUpgrade() {
        return Boolean.valueOf(PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-Engine", "ZeroDowntimeUpgradeInProgress"));
    }

    @Override
    public boolean areBackgroundProcessesDisabledForUpgrade()
    {
        // A DatabaseException while reading the flag is logged and answered with false, so
        // background processes are treated as enabled.
        try
        {
            return PREngineProvider.getDeploy().isFlagSetToDisableBackgroundProcesses();
        }
        catch(DatabaseException e)
        {
            oLog.error("Unable to determine if background processes are disabled - defaulting to enabled", e);
            return false;
        }
    }

    /**
     * Like the disable call above, failures are only logged; the caller is not told whether the
     * flag changed.
     */
    @Override
    public void disableBackgroundProcessesForUpgrade()
    {
        try
        {
            PREngineProvider.getDeploy().setFlagToDisableBackgroundProcesses(true);
        }
        catch(DatabaseException e)
        {
            oLog.error("Unable to disable background processes for startup", e);
        }
    }

    @Override
    public void enableBackgroundProcessesForUpgrade()
    {
        try
        {
            PREngineProvider.getDeploy().setFlagToDisableBackgroundProcesses(false);
        }
        catch(DatabaseException e)
        {
            oLog.error("Unable to enable background processes for startup", e);
        }
    }

    @Override
    public boolean isInQuiesceState(){
        // Both quiesce states count, so a completed quiesce still makes beginQuiesce refuse.
        return(RunState.quiesceStart.equals(getRunState()) ||  RunState.quiesceComplete.equals(getRunState()));
    }

    @Override
    public boolean waitForQuiesceComplete()
    {
        // Polls once a second, at most 20 times, for about 20 seconds. The post-decrement lets the
        // checks at 20 down to 1 each allow one sleep. The method returns true when the loop ends,
        // whether or not quiesce completed; only an interruption gives false.
        final int wakeFrequency = 1000;
        int timeout = 20000 / wakeFrequency;
        try
        {
            while(!isQuiesceComplete() && timeout-- > 0)
            {
                Thread.sleep(wakeFrequency);
                oLog.debug("Quiesce Timer: " + timeout);
            }
        }
        catch (InterruptedException e)
        {
            oLog.error("An error occured while waiting for the quiesce process to complete.", e);
            return false;
        }
        return true;
    }
    @Override
    public boolean isQuiesceComplete()
    {
        return (RunState.quiesceComplete.equals(getRunState()));
    }

    @Override
    public boolean isInRunningState(){
        return (RunState.running.equals(getRunState()));
    }

    @Override
    public RunState getRunState() {
        return runState;
    }

    @Override
    public Map<String, String> getRunStates() {
        return getRunStates(null);
    }

    /**
     * Method to retrieve the Run States(pyRunState) of each node. If lNodes are specified then only those nodes are considered
     * else every node in the cluster will be considered.
     * The states of each node is represented in a Map with the key as the Node Unique Id and the value as String
     * The pyRunState is a String representation of the RunState enumeration object. Runstate is retrieved from the Database.
     *
     * The algorithm is as follows
     *
     * 1. Retrieve all the members currently available in the service discovery.
     * 2. The pyRunState is retrieved from the Database for each Node ID.
     * 3. The following check is done to ascertain whether the pyRunState corresponds to an unusable node
     *      a. If the pyRunState is Running and it is not available in the Cluster, the state is set to RunState.stopped.
     *	    b. If the lastPulseDateTime time is older than the maximum amount of time configured for the Cluster -
     *        then the node is considered to be in RunState.stopped state
     * 4. This node is always reported with its own current run state.
     */
    @Override
    public Map<String, String> getRunStates(List<String> lNodes)
    {
        // Starts with each discovery member's name upper-cased and marked running, then overlays
        // rows from the node status table. A row's stored state is used unless it says running
        // while its ID is absent from discovery, or its last pulse is at least the cluster's
        // maximum inactive minutes old; either case reports stopped. Members with no row stay
        // running, and this node's own state is written last, overriding any row.
        final Map<String, String> nodesMap = new HashMap<>();

        PRCluster cluster = PREngineProvider.getCluster().getInstance();

        String clusterGroupID = PRClusterImpl.getGroupID();

        final Collection<Member> members = PRModulesProvider.get().getServiceDiscovery().getMembersByServiceName("pega");

        if (null != members) {
            // member names are stored in upper case to match the node IDs from the database
            members.forEach(
                    member -> nodesMap.put(member.getAttribute(ClusterMember.Attribute.NAME).toUpperCase(), RunState.running.toString())
            );
        }


        final StringBuilder queryBuff = StringBuilderFactory.acquire(256);
        queryBuff.append("SELECT ");
        queryBuff.append("pySysNodeID").append(" AS \"").append("pySysNodeID").append("\", ");
        queryBuff.append("pyRunState").append(" AS \"").append("pyRunState").append("\", ");
        queryBuff.append("pyLastPulseDateTime").append(" AS \"").append("pyLastPulseDateTime").append("\" ");
        queryBuff.append("FROM {Class:").append("System-Status-Nodes").append("} ");

        // Without a node list, the query matches this cluster group and orders rows newest pulse
        // first. For the group "Default" it also matches rows with an empty or null cluster ID.
        // Rows are applied in that order, so for a repeated ID the last row read wins.
        if(lNodes == null)
        {
            queryBuff.append(StringUtils.concat(0, " WHERE ", "pxClusterID", "='", clusterGroupID, "' "));
            if("Default".equals(clusterGroupID))
            {
                queryBuff.append(StringUtils.concat(0, " OR ", "pxClusterID", "='' "));
                queryBuff.append(StringUtils.concat(0, " OR ", "pxClusterID", " IS NULL "));
            }
            queryBuff.append("ORDER BY ").append("pyLastPulseDateTime").append(" DESC");
        }
        else
        {
            // Node IDs are upper-cased, and single quotes are doubled before the IDs are joined:
            // ["a'b", "c"] becomes 'A''B','C'. The cluster filter is then ANDed in, widened for
            // the "Default" group to empty or null IDs as above.
            StringBuilder nodes = new StringBuilder();
            final Iterator<String> nodeIterator = lNodes.iterator();
            while(nodeIterator.hasNext())
            {
                // quotes in node IDs are doubled so they stay inside the SQL literal
                nodes.append("'" + nodeIterator.next().toUpperCase().replace("'", "''") + "'");
                if(nodeIterator.hasNext())
                {
                    nodes.append(",");
                }
            }
            queryBuff.append("WHERE ").append("pySysNodeID").append(" in (" + nodes.toString() + ")");
            if("Default".equals(clusterGroupID))
            {
                queryBuff.append(StringUtils.concat(0, " AND (", "pxClusterID", "='", clusterGroupID, "' "));
                queryBuff.append(StringUtils.concat(0, " OR ", "pxClusterID", "='' "));
                queryBuff.append(StringUtils.concat(0, " OR ", "pxClusterID", " IS NULL )"));
            }
            else
            {
                queryBuff.append(StringUtils.concat(0, " AND ", "pxClusterID", "='", clusterGroupID, "' "));

            }
        }

        final PRThread thread = ThreadContainer.get();
        final Database database = thread.getDatabase();
        // The query runs through the calling thread's database into a temporary list page, so a
        // thread context must be bound.
        final ClipboardPage resultsPage = thread.createPage("Code-Pega-List", "nodePage");

        String nodeRunState = null;
        try {

            final DateTimeUtils dtUtils = PREngineProvider.getExec().getDateTimeUtils();
            String currenDateTime =  dtUtils.getCurrentTimeStamp();
            double maxInActiveMinutes = cluster.getMaxInactiveMinutes();
            String pulseDateTime = null;
            String sysNodeID = null;
            ClipboardPage nodePage = null;

            database.executeRDB(StringBuilderFactory.exchangeForString(queryBuff), resultsPage);
            final ClipboardProperty resultList = resultsPage.getProperty("pxResults");
            Iterator i = resultList.iterator();
            while(i.hasNext())
            {
                nodePage = ((ClipboardProperty) i.next()).getPageValue();
                nodeRunState = nodePage.getString("pyRunState");
                pulseDateTime = nodePage.getString("pyLastPulseDateTime");
                sysNodeID = nodePage.getString("pySysNodeID");
                // && binds tighter than ||, so the test is (stored running and not in discovery)
                // or (pulse age in minutes at least the maximum). With a maximum of 5, a row last
                // pulsed 7 minutes ago is reported stopped whatever state it stored.
                if(nodeRunState.equals(RunState.running.toString()) && null == nodesMap.get(sysNodeID) || dtUtils.dateTimeDifference(pulseDateTime, currenDateTime, "m") >= maxInActiveMinutes)
                {
                    nodeRunState = RunState.stopped.toString();
                }

                nodesMap.put(sysNodeID, nodeRunState);
            }
        }
        catch (Throwable t) {
            // Any Throwable during the query or the loop is logged with the requested list and
            // rethrown as PRRuntimeError, so no partial map is returned.
            oLog.error("Error while retrieving the run state of the nodes : " + lNodes, t);
            throw new PRRuntimeError(t);
        }
        nodesMap.put(getNodeUniqueID(), getRunState().toString());
        return nodesMap;
    }


    /**
     * Method to list the nodes which are in a specified runState
     * @param  runState the run state to look for
     * @return list of nodes which are in the specified runState.
     */

    @Override
    public List<String> getNodesByRunState(RunState runState)
    {
        // Builds on getRunStates(null), so all nodes of this cluster group are examined. Each node
        // whose state text equals runState.toString() is listed, in HashMap order rather than
        // pulse order.
        final List<String> lNodes = new ArrayList<String>();
        final Map<String, String> nodes = getRunStates(null);
        Iterator<Map.Entry<String, String>> itr = nodes.entrySet().iterator();
        Map.Entry<String, String> nodeEntry =  null;
        while(itr.hasNext())
        {
            nodeEntry = itr.next();
            if((runState.toString()).equals(nodeEntry.getValue()))
            {
                lNodes.add(nodeEntry.getKey());
                if (oLog.isDebugEnabled()) {
                    oLog.debug("Node (" + nodeEntry.getKey() + ")  is in \"" + nodeEntry.getValue() + "\" run state. ");
                }
            }
        }
        return lNodes;
    }


    public boolean usePoolsToShareObjects(){
    	// Returns the constant default, not the value the constructor read from
    	// cache/usepoolstoshareobjects.
    	return PRNodeImpl.DEFAULT_USE_POOLS_VALUE;
    }



    @Override
    public int getActiveNonQuiesceAdminUserCount()
    {
         // Counts, through withEachRequestor().doUnsafeCounter, the requestors for which
         // QuiesceManager.isNonQuiesceAdmin holds.
         return withEachRequestor().doUnsafeCounter(QuiesceManager.isNonQuiesceAdmin);
    }
    private void addRequestorsToPassivationQueueOnQuiesce()
    {
    	// Handles each requestor name whose type is quiescable and that can still be retrieved
    	// without creation: PRNodeImplClosure7 runs under that requestor's lock for its tenant.
    	// Lock contention, stale requestors and invalid application references are reported to
    	// quiesceEventMonitor, which must exist. Any other PRRuntimeException is rethrown and ends
    	// the loop.
    	final String[] reqNames = getRequestorNames();

    	for(String reqId : reqNames){
    		if (QuiesceManager.isRequestorTypeQuiescable(reqId)){
    			IPRRequestor req = (IPRRequestor)retrieveRequestor(reqId, false);

    			if(req != null){
    		        try 
		            { 
                        TenantIdentifier tenant = req.getTenantIdentifier();
		                PREngineProvider.getSession().doWithRequestorLocked(reqId, 1, 0L, null, null, null, null, new PRNodeImplClosure7(this), tenant);
		            } catch (RequestorLockException reqLockEx) {
    		        	quiesceEventMonitor.RequestorLockedOnQuiesce(reqId);
    		        }
    		        catch (StaleRequestorError staleReq) {
    		        	quiesceEventMonitor.StaleRequestorOnQuiesce(reqId);
    		        }
    		        catch (PRRuntimeException runtimeEx) { // only an InvalidApplicationReferenceException cause is handled here
    		        	if (!(runtimeEx.getCause() instanceof InvalidApplicationReferenceException)) {
                            throw runtimeEx;
                        }
    		        	quiesceEventMonitor.InvalidApplicationReferenceOnQuiesce(reqId);
    		        }
    			}
    		}
    	}
    }

    @Override
    public Map<String, String> getCodesetVersionMap() {
        return mCodesetVersionMap;
    }


    public static QuiesceManager getQuiesceManager()
    {
        // Creates the QuiesceManager on the singleton the first time it is asked for, and returns
        // the same one afterwards.
        final PRNodeImpl thisNode = (PRNodeImpl)PRNodeImpl.getInstance();
        return thisNode.initalizeAndGetQuiesceManager();
    }

    private QuiesceManager initalizeAndGetQuiesceManager()
    {
        if(this.quiesceManager == null)
        {
            this.quiesceManager = new QuiesceManager();
        }
        return this.quiesceManager;
    }

    /**
     * Updates the indexing host id setting when the node id has changed and the search SOAP URL belongs to this node.
     */
    @Override
    public void modifyNodeIdWhenTempPathChanges()
    {
       	// Acts only when the stored indexing host ID differs from pxSystemNodeID. Even then, the
       	// stored search URI must equal, ignoring case, the URL cached by getNodeUrl; before
       	// getNodeUrl has run the cache is null and nothing changes. On a match, the host ID is
       	// replaced and the indexer reloads its settings.
       	PRSystemSettings systemSettings =  PREngineProvider.getExec().getSystemSettings();
        String oldValue = systemSettings.getDynamic("Pega-RULES", "indexing/hostid");

        final ClipboardPage pxProcess = getPage("pxProcess");
        final String newValue = pxProcess.getString("pxSystemNodeID");

        boolean isValueChanged =  (oldValue == null || !(oldValue.equals(newValue)) );

        if (isValueChanged) {
          // changes are only applied for the current node
          final String oldsoapurl = systemSettings.getDynamic("Pega-RULES","SearchSoapURI");

          if (oldsoapurl != null && oldsoapurl.equalsIgnoreCase(mCalculatedSOAPUrl)) {
            systemSettings.setDynamic("Pega-RULES", "indexing/hostid", newValue);
            PREngineProvider.getSearch().getRuleIndexer().reloadIndexingSettings();

          }
        }
    }

    /**
     *   Fills in any missing search/indexing settings from this node's values and reloads the indexer settings if any changed.
     */

    @Override
    public void InitializeSearchLandingPageSetiings() {

        // Fills four search settings, only where they are missing. The host name comes from
        // pxSystemNode, and a blank value or the literal text "null" also counts as missing. The
        // host ID comes from pxSystemNodeID, the index directory from the indexer default and the
        // search URI from the cached node URL. Existing values are not overwritten, and the
        // indexer reloads once if anything was written.
        final ClipboardPage pxProcess = getPage("pxProcess");
        IndexerAPI ruleIndexer = PREngineProvider.getSearch().getRuleIndexer();
        boolean isSettingsChanged = false;

        // If these settings are missing, add them to the DB
        String ruleset = "Pega-RULES";
        String record = "indexing/hostname";
        PRSystemSettings systemSettings = PREngineProvider.getExec().getSystemSettings();
        
        String hostName = systemSettings.getDynamic(ruleset, record);

        if( hostName == null || "".equals(hostName.trim()) || "null".equals(hostName) ){
            hostName = pxProcess.getString("pxSystemNode");
            systemSettings.setDynamic(ruleset, record, hostName);
            isSettingsChanged = true;
        }
        
        record = "indexing/hostid";
        String hostId = systemSettings.getDynamic(ruleset, record);
        if (hostId == null || "".equals(hostId.trim()) ){
            hostId = pxProcess.getString("pxSystemNodeID");
            systemSettings.setDynamic(ruleset, record, hostId);
            isSettingsChanged = true;

        }
        record = "indexing/explicitindexdir";
        String indexDIr = systemSettings.getDynamic(ruleset, record);
        if (indexDIr == null || "".equals(indexDIr.trim()) ){
            indexDIr = ruleIndexer.getDefaultIndexDir();
            systemSettings.setDynamic(ruleset, record, indexDIr);
            isSettingsChanged = true;

        }
        
        record = "SearchSoapURI";
        String soapurl = systemSettings.getDynamic(ruleset, record);
        if (soapurl == null || "".equals(soapurl.trim()) ){
            soapurl = mCalculatedSOAPUrl;
            systemSettings.setDynamic(ruleset, record, soapurl);
            isSettingsChanged = true;

        }
        if(isSettingsChanged)
            ruleIndexer.reloadIndexingSettings();

    }

  /**
   * @return the active compiler pool for this node, for the lifetime of this node.
   */
  @Override
  public PRCompilerPool getCompilerPool()
  {
    return mCompilerPool;
  }

  @Override
  public void setCompilerPool( PRCompilerPool compilerPool )
  {
    // Assigns the static field through this, so the pool is shared by every caller of
    // getCompilerPool and by the static compile-path helpers.
    this.mCompilerPool = compilerPool;

  }

  /**
   * Method to indicate if the Request-Processor is running multi-threaded.
   * @return <code>true</code> - multi-threaded; <code>false</code> - single-threaded
   */
  @Override
  public boolean isMultiThreadEnabled() {
      // Reports the static switch in MultiThreadRequestorFactory, not a per-node value.
      return MultiThreadRequestorFactory.gAllowMultiplePRThreads;
  }


  /** exposes protocol independent cluster admin api */
  @Override
  public PRCluster getCluster() {
    return this.mCluster;
  }

  public String joinCluster(){
    // Stores the cluster instance in the static mCluster and returns its protocol name.
    // initializeSystem calls this only when clustering is configured.
    mCluster = PREngineProvider.getCluster().getInstance();

    return mCluster.getClusterProtocol();
  }

  @Override
  public boolean checkClusterConsistency(){
      // When this node is the only cluster member, it first takes the database lock named by
      // CLUSTER_NAME_SETTING, retrying while acquireLock returns -1. With the defaults it waits
      // 2000 ms up to 30 times, about 60 seconds and 31 attempts, before giving up with
      // PRRuntimeException. lockAttempt starts at -2, so the finally block unlocks only after an
      // acquisition returned 0 or 1.
      oLog.infoForced("Checking Cluster consistency");

      final int size = mCluster.getMemberUuids().size();

      int lockAttempt = -2; // = no attempt

      final ClipboardPage pxProcess = getPage("pxProcess");
      final String provID = pxProcess.getString("pxSystemNodeID");

      IPRThread thread = (IPRThread) ThreadContainer.get();

      boolean isConsistent = false;

      try
      {
          if( size == 1 )
          {
              final int waitTime = PREngineProvider.getExec().getSettings().getAsInt("cluster/consistency/lockattemptdelayms", 2000);
              int attempts = PREngineProvider.getExec().getSettings().getAsInt("cluster/consistency/maxlockattempts", 30);

              lockAttempt = ((EngineDatabase) thread.getDatabase()).getLockManager().acquireLock(CLUSTER_NAME_SETTING, false, new HashStringMap());

              while( lockAttempt == -1 )
              {
                  oLog.info("Another node is also restarting - waiting...");

                  if( attempts <= 0 )
                  {
                      throw new PRRuntimeException("Unable to restart the cluster - Another node is starting and held the lock too long");
                  }

                  try
                  {
                      Thread.sleep(waitTime);
                  }
                  catch( InterruptedException iEx )
                  {
                      oLog.warn("Thread was interrupted while performing sleep during performLockAttempt", iEx);
                  }

                  lockAttempt = ((EngineDatabase) thread.getDatabase()).getLockManager().acquireLock(CLUSTER_NAME_SETTING, false, new HashStringMap());

                  attempts--;
              }
          }

          // Membership consistency is the return value; protocol consistency is checked, but
          // nothing from that call is kept here.
          isConsistent = mCluster.checkMembershipConsistency();

          mCluster.checkProtocolConsistency();

          SystemNodesDAO dao = SystemNodesDAO.get();

          oLog.infoForced("Establishing node permanence");
          // If the cluster refuses this node's ID, the provisional row is deleted and an error
          // naming the likely cause is logged. Then the cluster is shut down and
          // InitializationFailedError ends startup.
          if( !mCluster.establishNodePermanence(getNodeUniqueID(), this) )
          {
              dao.deleteProvisionalNode(pxProcess.getString("pySystemName"), pxProcess.getString("pyNodeName"), provID);

              if(isUsingExplicitId)
              {
                  oLog.error("Node name '" + getNodeUniqueID() +
                             "' is already being used by another node.  Please restart this node with a different node name" );
              }
              else
              {
                  oLog.error("Another node is using the same explicit temp directory on this system as this node " +
                             "(same SysNodeID Hash is being generated).  Please change the temp directory on this node and restart");
              }

              mCluster.shutdown();

              throw ( new InitializationFailedError("") );
          }

          // create the permanent node record once permanence is established
          if(PRClusterImpl.isClusteringConfigured())
         {
            ClipboardPage permNode = dao.createPermanentNode(thread, provID, getNodeUniqueID(), RunState.running);
           if(permNode==null){
                oLog.error("Unable to create record in database due to issues with node ID.  Possible database connection issues.");
                throw ( new InitializationFailedError("System failed to start due to issues with the node ID"));
            }
         }

          // convert provisional into permanent value...

          pxProcess.putString("pxSystemNodeID", getNodeUniqueID());

          createPermanentRowInDataAdminTable(provID);

          oLog.infoForced("Established permanent node: \"" + mNodeLabel + "\", [" + getNodeUniqueID() + "]");

          updateNodeAddress();

      }
      catch( DatabaseException e )
      {
          // A DatabaseException from locking or node rows becomes PRRuntimeException. An unlock
          // failure in the finally block also throws, replacing any exception already in flight.
          throw new PRRuntimeException("Unable to define the cluster name", e);
      }
      finally
      {
          if( lockAttempt == 1 || lockAttempt == 0 )
          {
              try
              {
                  ((EngineDatabase) thread.getDatabase()).getLockManager().unlock(CLUSTER_NAME_SETTING, false);
              }
              catch( DatabaseException e )
              {
                  throw new PRRuntimeException("Unable to release lock while updating cluster name", e);
              }
          }
      }
      return isConsistent;
  }

    /**
     * Rebuilds the prefix, suffix and label the same way setNodeDetails does, but without the
     * generator hook. It then makes sure a Data-Admin-Nodes row exists for the permanent ID read
     * from pxSystemNodeID. Open and save failures are only logged, and the provisional row named
     * by provId is deleted in the finally block whatever happened before.
     */
    private void createPermanentRowInDataAdminTable(String provId)
    {

        // create a Data-Admin-Nodes instance for the permanent node ID and delete the provisional one
        Database db = gThread.getDatabase();
        final ClipboardPage pxProcess = getPage("pxProcess");

        final String nodeName = pxProcess.getString("pxSystemNodeID");
        final String systemNode = pxProcess.getString(gPxSystemNode);
        final String systemName = pxProcess.getString("pxSystemName");

        // Build the label prefix from the node name and the system name
        StringBuilder shortname = StringBuilderFactory.acquire(100);
        shortname.append(systemNode).append(' ').append(systemName).append(" ");
        mNodePrefix = shortname.toString();

        // capture the datetime of the node's creation based on when this method is invoked
        StringBuilder createdon = StringBuilderFactory.acquire(100);
        mNodeSuffix = PREngineProvider.getExec().getDateTimeUtils().getCurrentTimeStamp();
        createdon.append(mNodeSuffix.substring(0, 4));
        createdon.append('-');
        createdon.append(mNodeSuffix.substring(4, 6));
        createdon.append('-');
        createdon.append(mNodeSuffix.substring(6, 8));
        createdon.append(' ');
        createdon.append(mNodeSuffix.substring(9, 11));
        createdon.append(':');
        createdon.append(mNodeSuffix.substring(11, 13));
        createdon.append(':');
        createdon.append(mNodeSuffix.substring(13));

        shortname.append(createdon);
        StringBuilderFactory.release(createdon);

        // The node label is the prefix followed by the creation date time
        mNodeLabel = StringBuilderFactory.exchangeForString(shortname);

        ClipboardPage nodesPage = gThread.createPage("Data-Admin-Nodes",null);
        nodesPage.putString("pySysNodeID", nodeName);

        Map settingSource = PREngineProvider.getExec().getSettings().getConfigSettingsSource();

        boolean bSystemNameFromConfigFile = false;
        if( ( settingSource != null ) && ( "prconfig".equals(settingSource.get("identification/systemname")) ) )
        {
           bSystemNameFromConfigFile = true;
        }

        String serverTempPath = PREngineProvider.getExec().getSettings().getTempPath();

        nodeShortDes = mNodeLabel;
        try
        {
            ClipboardPage result = null;
            try {
              result = db.openDefault(nodesPage, false);
            } catch (DatabaseException e) {
                oLog.error(e);
            }

            if( result == null ) {

                // Put the pySystemName reference if ADDING the instance
                nodesPage.putString("pySystemName", systemName);

                // On insert, the short description is the new label when no other node uses it,
                // else the node ID. pySysNodeID and pyNodeName both receive the permanent node ID.
                nodeShortDes =  (mNodeLabel != null && isPyLabelUnique( nodeName, mNodeLabel ) ) ? mNodeLabel:nodeName;
                nodesPage.putString("pyLabel", nodeName);

                // Keep the location of the generated java files
                PRCompiler compiler = null;
                try {
                    compiler = mCompilerPool.borrowCompiler();
                    nodesPage.putString("pyGenJavaDir", compiler.getDestPath());
                } finally {
                    mCompilerPool.returnCompiler(compiler);
                }
                nodesPage.putString("pyNodeName", nodeName);
                nodesPage.putString("pyNodeDescription", mNodeDescription);

                nodesPage.putString("pxCreateDateTime", mNodeSuffix);
                nodesPage.putString("pxCreateOperator", "system");
                nodesPage.putString("pxCreateOpName", "System");

                nodesPage.putString("pxSystemNameSetFromFile", new Boolean(bSystemNameFromConfigFile).toString());
                nodesPage.putString("pxServerTemPath", serverTempPath);

                try {
                  db.save(nodesPage, false, false);
                } catch (DatabaseException e) {
                  oLog.error(e);
                }
            } else {
                // For an existing row, its stored pyLabel becomes the short description.
                nodeShortDes = result.getProperty("pyLabel").toString();
            }
        } finally {
            ClipboardPage deletePage = gThread.createPage("Data-Admin-Nodes",null);
            deletePage.putString("pySysNodeID", provId);
            try {
                db.delete(deletePage, false);
            } catch (DatabaseException e) {
                oLog.error(e);
            }
        }
    }

    @Override
    public boolean isArchiveVersionAtLeast(int minimumWarVersion, String featureName)
    {
        // Embedded runs skip the check and return true. Otherwise the deployed WAR version must be
        // at least the minimum; a lower one logs a warning naming the feature and returns false.
        if( EmbeddedEnvironment.getInstance().isInitialized() )
        {
            // The embedded environment doesn't use a WAR version at all
            return true;
        }
        int deployedWarVersion = PRBootstrap.getWarVersion();
        if( deployedWarVersion < minimumWarVersion )
        {
            oLog.warnForced("Deployed WAR is not compatible with \"%s\". " +
                                "The WAR must be redeployed" +
                                "using the latest core code to use this feature.\n " +
                                "Deployed WAR version: %i\n " +
                                "Minimum requested WAR version: %i", featureName, deployedWarVersion, minimumWarVersion);
            return false;

        }
        else
        {
            return true;
        }
    }

    @Override
    public DeclarativePageConstantsAPI.Scope getScopeEnum(){
        return DeclarativePageConstantsAPI.Scope.node;

    }
    /**
    * Checks for all rules sets with rule override, writes a warning suggesting the manual action to fix RuleSetList
    *
    * @return true if override ruleset exists
    */
   private boolean checkOverrideRuleSetList() {
       // With the AC cache type, the method returns false at once without warnings or a query.
       // Otherwise it warns about the mode, warns once for each override rule set found, and warns
       // again when there are none. It returns whether any were found; a query failure is logged
       // and returns false, and the temporary page is removed in every case.
       final PRGenProvider.AssemblyCacheType asmCacheType =
                PREngineProvider.getGen().getAssemblyCacheType();
       if (PRGenProvider.AssemblyCacheType.AC == asmCacheType) {
           return false; // modern caching
       }
       oLog.warnForced("The deprecated cache mode %s is used due to your configuration option - fua/assemblyCacheMode = \"RA\" or \"MIXED\". "
               + " Please remove the fua/assemblyCacheMode setting.", asmCacheType);

       int count = 0;
       final ClipboardPage tempPage = gThread.createPage("Rule-RuleSet-", "TempPage");
       tempPage.putString( "pyObjClass", "Rule-RuleSet-");

       // Selects pyruleset, aliased as pyRuleSetName, from rows of class Rule-RuleSet-Name whose
       // type is OVERRIDE. All values are literals in the text, with no bound parameters.
       final StringBuilder stringBuilder = new StringBuilder("SELECT pyruleset as \"pyRuleSetName\" FROM {class:Rule-RuleSet-} ")
               .append(" WHERE ")
               .append("pyRuleSetType").append(" = '").append("OVERRIDE").append("'")
               .append(" AND ").append("pxObjClass").append(" = '")
               .append("Rule-RuleSet-Name").append("'");

       final Database db = gThread.getDatabase();
       try {
           count = db.executeRDB(stringBuilder.toString(), tempPage);
           // print those ruleset names
           final ClipboardProperty resultList = tempPage.getProperty("pxResults");
           for (final Iterator i = resultList.iterator(); i.hasNext(); ) {
               final String overrideruleset =
                       ((ClipboardProperty) i.next()).getStringValue("pyRuleSetName");

               oLog.warnForced("Found override RuleSet name \"%s\", the Override ruleset type is deprecated." +
                       " Please alter your application to not use override rulesets; production rulesets can be used to achieve the similar functionality.",
                       overrideruleset);
           }
           if (count == 0) {
               oLog.warnForced("No override RuleSets are present. Please use the default assemblyCacheMode by removing the fua/assemblyCacheMode setting.");
           }
       } catch (final DatabaseException dbe) {
           oLog.error("Error executing the database query " + stringBuilder.toString());
           return false;
       } finally {
           gThread.removePage(tempPage);
       }
       return count > 0;
   }

   @Override
   public QuiesceStrategy getQuiesceDrainStrategyMode()
   {
       return this.mQuiesceStrategy;
   }

   //Only for test purposes
   public void setQuiesceDrainStrategyForJUnit(QuiesceStrategy strategy)
   {
       // Writes the strategy on gInstance rather than on the receiver.
       gInstance.mQuiesceStrategy = strategy;
   }

   //Only for test purposes
   public long getLastRequestorActivationForJUnit()
   {
       return new Long(this.lastRequestorActivation);
   }

    @Override
    public IReplicatedPageMap getReplicatedPageMap()
    {
        return this.mReplicatedPageMap;
    }

    private void setupApplicationRequestorPassivationSettings() {
        final String SETTING_PURPOSE = "suppressPassivationOfApplicationRequestors";
        final String SETTING_RULESET = "Pega-RulesEngine";
        
        // Boolean.valueOf makes only "true", in any case, turn passivation off. A missing setting
        // or any other text, such as "yes", leaves it on. The result is written to gInstance.
        String passivationOfApplicationRequestorsDisabled =
                PREngineProvider.getExec().getSystemSettings().getDynamic(SETTING_RULESET, SETTING_PURPOSE);
        gInstance.passivationOfApplicationRequestorsEnabled = !(Boolean.valueOf(passivationOfApplicationRequestorsDisabled));
        if (!gInstance.passivationOfApplicationRequestorsEnabled) {
        	oLog.infoForced("Passivation of application requestors is disabled");
        }
    }

    @Override
    public void registerQueueProcessors(PRThread oldThread) {
        // These queue processor calls delegate straight to the executor's queue processor manager
        // and pass the caller's previous thread through unchanged.
        PRModulesProvider.get().getPegaExecutor().getQueueProcessorManager().getQueueProcessorRegistrar().registerQueueProcessors(oldThread);
    }

    @Override
    public void startQueueProcessors(PRThread oldThread) {
        PRModulesProvider.get().getPegaExecutor().getQueueProcessorManager().getQueueProcessorRegistrar().startQueueProcessors(oldThread);
    }

    @Override
    public void restartFailedQueueProcessorsIfStreamServiceIsAvailable(PRThread oldThread) {
        PRModulesProvider.get().getPegaExecutor().getQueueProcessorManager()
                .getQueueProcessorRestartFailedRunsUtils()
                .restartFailedQPRunsifStreamNodeAvailable(oldThread);
    }

    @Override
    public QueueProcessorDelayedMessageService getDelayedQueueProcessor() {
        return PRModulesProvider.get().getPegaExecutor().getQueueProcessorManager().getDelayedQueueProcessorService();
    }

    @Override
    public void updateQueueProcessorsThroughput(PublicAPI aTools) {
        PRModulesProvider.get().getPegaExecutor().getQueueProcessorManager().getQueueProcessorThroughputUtils().updateThroughput(aTools);
    }

    /**
     * Always returns null on this node.
     *
     * @param mRequestorId The unique Requestor identifier
     * @param aMRForAR unused
     * @return null
     */
    public IPRRequestor retrieveActiveRequestorIfActive(String mRequestorId, boolean aMRForAR)
    {
        return null;
    }

    @Override
    public IPRRequestor retrieveActiveRequestorIfActive(String mRequestorId)
    {
        return null;
    }

    /**
     * Node implementation of the retrieveRequestor method that does not take in the flag that indicates
     * the need for creating the Requestor if it does not exist
     *
     * @param aRequestorId The requestorId
     *
     */
    @Override
    public IPRRequestor retrieveRequestor(final String aRequestorId)
    {
      // Passes false so that a requestor that does not exist is not created.
      return (IPRRequestor)retrieveRequestor(aRequestorId,false);
    }


  /**
   * Turns the environment's node classification into one string. The supplier constructor lets a
   * test inject a classification.
   */
  @VisibleForTesting
  static class NodeClassificationTypeProvider {

    private final NodeClassification nodeClassification;

    NodeClassificationTypeProvider() {
      // The default constructor reads the classification from the modules environment when the
      // helper is built. The value is captured once, so later changes to the environment are not
      // seen.
      this(() -> PRModulesProvider.get().getEnvironment().getNodeClassification());
    }

    NodeClassificationTypeProvider(Supplier<NodeClassification> nodeClassificationSupplier) {
      this.nodeClassification = nodeClassificationSupplier.get();
    }

    String getJoinedNodeClassificationTypes() {
      // A default classification returns its default node type. Otherwise the enabled types are
      // joined with commas, so ["A", "B"] gives "A,B", and a null list gives the empty string.
      if (nodeClassification.isNodeTypeDefault()) {
        return nodeClassification.getDefaultNodeType();
      }
      return String.join(",", Optional.ofNullable(nodeClassification.getNodeTypesEnabledOnCurrentNode())
              .orElseGet(Collections::emptyList));
    }
  }
}
