package com.lanritec.belvarex.cluster.internal;

import com.lanritec.belvarex.cluster.external.SystemNodesDAO;
import com.lanritec.belvarex.cluster.internal.util.DatabaseAutoDiscoverer;
import com.lanritec.belvarex.cluster.internal.util.PRClusterUtils;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.NodeClassification;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.priv.context.embedded.EmbeddedEnvironment;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ClusterExecutor;
import com.lanritec.belvarex.pub.context.ClusterState;
import com.lanritec.belvarex.pub.context.ILockProviderService;
import com.lanritec.belvarex.pub.context.IPulseProvider;
import com.lanritec.belvarex.pub.context.PRDistributedMessageManager;
import com.lanritec.belvarex.pub.context.PRPulseMessage;
import com.lanritec.belvarex.priv.presence.PresenceDataGrid;
import com.lanritec.belvarex.pub.context.PRCluster;
import com.lanritec.belvarex.pub.context.PRDistributedAtomicSequence;
import com.lanritec.belvarex.pub.context.PRDistributedObjectManager;
import com.lanritec.belvarex.pub.context.PRNodeInfo;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.cluster.ClusterConfig;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.InvalidClusterConfigurationException;
import com.lanritec.platform.cluster.management.ClusterManager;
import com.lanritec.platform.messaging.IMessagingManager;
import com.lanritec.platform.messaging.messagebus.IMessenger;
import com.lanritec.platform.messaging.messagebus.MessageHandler;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.remoteexecution.Task;
import com.lanritec.platform.servicediscovery.internal.ServiceDiscovery;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base implementation of {@link PRCluster}. The protocol specific subclass (PRCluster&lt;Protocol&gt;Impl) is loaded by
 * name in {@link #getInstance()}; if it cannot be loaded, {@link DefaultPRCluster} is used instead.
 */
@Deprecated
abstract public class PRClusterImpl implements PRCluster
{
  private static final String VERSION = ModuleVersion.register("$Id: PRClusterImpl.java 208008 2016-08-22 17:03:49Z buildUser $");

  public boolean isInitialized()
  {
    return isInitialized.get() && mClusterManager.isInitialized();
  }

  @Override
  public void setInitialized(boolean isInitialized)
  {
    this.isInitialized.set(isInitialized);

  }

  /**
   * The supported cluster protocols; when no implementation can be used, {@link DefaultPRCluster} is used instead.
   */
  protected enum ClusterProtocol
  {
    NONE("None"), HAZELCAST("Hazelcast"), EMBEDDED("Embedded"), IGNITE("Ignite");

    private final String mName;

    ClusterProtocol(String aName)
    {
      mName = aName;
    }

    public String getName()
    {
      return mName;
    }
  }

  protected static final LogHelper oLog = new LogHelper(PRClusterImpl.class);
  protected static final LogHelper oClusterLog = new LogHelper("Clustering");

  protected static final List<UUID> EMPTY_UUID_LIST = new ArrayList<UUID>(0);

  /** The setting key for the cluster name */
  protected static final String CLUSTER_NAME = "identification/cluster/name";
  /** The dynamic system setting key for the cluster name */
  protected static final String DYNAMIC_CLUSTER_NAME = "prconfig/identification/cluster/name";

  protected static final String CLUSTER_ID_SETTING_KEY = "identification/cluster/id";

  /** The protocol value used when no cluster protocol was provided */
  protected static final String DEFAULT = "default";

  /** The enumeration specifying what cluster protocol is in use */
  protected static ClusterProtocol mClusterProtocol = null;

  // ////////////////////////////////////
  // State

  /** This is the definition of the node - set once node permanence has been established */
  protected static PegaNode mNode;

  /** This is the definition of the cluster name which will only exist across a set of nodes that are part of the same cluster */
  protected static String mClusterName;

  /** This is the definition of the cluster group id which will only exist across a set of nodes that are part of the same cluster */
  protected static String mClusterID;

  protected ClusterState mClusterState                = ClusterState.CLUSTER_STATE_UP;

  private PRClusterDistributedObjectManagerImpl mDistributedObjectManager = new PRClusterDistributedObjectManagerImpl();

  /** This is the node's pxProcess page, where the cluster state is recorded */
  protected ClipboardPage pxProcessPage = null;

  // This is the singleton cluster instance
  protected static PRClusterImpl  cluster        = null;

  protected InetAddress mLocalAddress          = null;
  protected int         mLocalPort             = 0;

  /** When set, widens the inactive time used to find potential cluster members */
  protected static String  mInitialStartupTimestamp = null;

  /**
   * Any node whose last pulse in the system nodes table is older than this many minutes is considered inactive.
   */
  protected double          mMaxInactiveMinutes   = 5;

  protected ILockProviderService mLockProviderService;

  protected IPulseProvider    mPulseProvider;

  private AtomicBoolean       isInitialized  = new AtomicBoolean(false);

  // Distributed Messaging Manager and message bus names
  protected IMessagingManager mDistributedMessagingManager  = null;

  // State system specific areas
  /** Allows sending 'alteration' of state messages to occur from any cluster node */
  protected IMessenger<ClusterState> mClusterStateTopic = null;

  private static final String PEGA_SYSTEM_MGMT_STATE = "/pega/system/mgmt/state";

  private static final String CLIENT_SERVER_SETTING_KEY = "cluster/clientserver/clientmode";

  protected ClusterManager mClusterManager = null;

  protected ServiceDiscovery<ClusterMember> mDiscoveryServices = null;

  /**
   * Determines whether clustering is configured.
   *
   * @return <code>false</code> only if the cluster protocol setting is 'none', otherwise <code>true</code>
   */
  public static boolean isClusteringConfigured()
  {
    String clusterProtocol = PREngineProvider.getExec().getSettings().getSetting("identification/cluster/protocol");
    if (clusterProtocol == null) {
      return true;
    }
    return !clusterProtocol.equalsIgnoreCase(ClusterProtocol.NONE.getName());
  }

  public static boolean isClusteringEnabled()
  {
    Settings settings = PREngineProvider.getExec().getSettings();
    String isClusteringProtocolEnabled = settings.getSetting("identification/cluster/protocol");
    if (StringUtils.isBlank(isClusteringProtocolEnabled) || "none".equalsIgnoreCase(isClusteringProtocolEnabled)) {
      return false;
    }
    return true;
  }

  /**
   * This method will get the default cluster instance. If not cluster instance is initialize, then a cluster instance
   * will be created, otherwise, the stored instance will be returned.
   *
   * @return The default cluster instance. <p>
   */
  public synchronized static PRCluster getInstance()
  {
    // If there is no cluster instance, then attempt to get one.
    if (cluster == null)
    {
      mClusterProtocol = retrieveClusterProtocol();

      // The class name is built from the protocol name, e.g. HAZELCAST gives
      // PRClusterHazelcastImpl; only HAZELCAST and IGNITE are ever loaded this way, every other
      // protocol falls through to DefaultPRCluster.
      String className = "com.lanritec.belvarex.cluster.internal.PRCluster" + mClusterProtocol.getName() + "Impl";
      Class<PRClusterImpl> clazz = null;
      if (oLog.isDebugEnabled())
      {
        oLog.debug(" Attempting to cluster using cluster ID: " + getGroupID());
      }

      if (mClusterProtocol == ClusterProtocol.HAZELCAST || mClusterProtocol == ClusterProtocol.IGNITE)
      {
        try
        {
          clazz = (Class<PRClusterImpl>) PRClusterImpl.class.getClassLoader().loadClass(className);
        }
        catch (ClassNotFoundException e)
        {
          // A missing protocol class is not an error here; the null clazz routes creation to
          // DefaultPRCluster below without logging.
          clazz = null;
        }
      }

      if (clazz == null)
      {
        cluster = new DefaultPRCluster();
      }
      else
      {
        try
        {
          cluster = clazz.newInstance();
        }
        catch (InstantiationException e)
        {
          cluster = null;
        }
        catch (IllegalAccessException e)
        {
          cluster = null;
        }

        // Instantiation failures leave cluster null, so this fallback guarantees getInstance never
        // returns null once the block completes.
        if (cluster == null)
        {
          oLog.error("Unable to create a cluster of type '" + mClusterProtocol.getName() + "' - reverting to 'none' (No clustering)");
          cluster = new DefaultPRCluster();
        }
      }

      // The setting keys are read exactly as spelled, including "intialization"; changing the
      // spelling here would silently fall back to the defaults of 5000 ms and 5 attempts.
      int mTimeToWait = PREngineProvider.getExec().getSettings().getAsInt("intialization/cluster/sleepTimeoutInMS", 5000);
      int mMaxWaitAttempts = PREngineProvider.getExec().getSettings().getAsInt("intialization/cluster/maxWaitAttemptsBeforePulse", 5);

      // The thread is fetched before the wait loop because the pulse update below needs it to
      // write this node's last pulse time.
      IPRThread thread = (IPRThread) ThreadContainer.get();
      int waitAttempts = 0;
      boolean startedWaiting = false;
      try
      {
        // Loop until this node is able to determine that it will join the cluster
        while (!cluster.canInitialize())
        {
          if(!startedWaiting) {
            oLog.warn(
                "Other nodes are already starting.  Waiting to join the cluster, which may cause a delay in startup.");
            startedWaiting = true;
          }
          // Issue a pulse update if we have waited at least the default or specified number of times
          if (++waitAttempts >= mMaxWaitAttempts)
          {
            if(oLog.isDebugEnabled()) {
              oLog.debug("Waited " + waitAttempts + " times.  Issuing a pulse update.");
            }
            SystemNodesDAO.get().updateLastPulseDateTime(thread);
            waitAttempts = 0;
          }

          // The sleep comes after the pulse check, so the first pulse is written only after
          // mMaxWaitAttempts checks that all returned false.
          Thread.sleep(mTimeToWait);
        }
        if(oLog.isDebugEnabled()) {
          oLog.debug("Determined that it is time for this node to join the cluster");
        }

      }
      catch (InterruptedException e)
      {
        // The interrupt flag is not restored; initialization proceeds as though waiting finished
        // normally.
        oLog.info("Interrupted while waiting for other nodes to initialize");
      }

      // initialize runs while the class lock is held, so a concurrent caller blocks until the
      // instance is fully initialized instead of seeing it half set up.
      cluster.initialize();
    }
    return cluster;
  }

  /**
   * Called by {@link #getInstance()} to get the configured type of clustering
   *
   * @return the cluster protocol
   */
  private static ClusterProtocol retrieveClusterProtocol()
  {
    ClusterProtocol protocol = null;

    String clusterProtocol = null;
    ClusterManager manager = PRModulesProvider.get().getCluster().getClusterManager();
    // The protocol comes from the cluster configuration, not from the
    // identification/cluster/protocol setting used by isClusteringConfigured and
    // isClusteringEnabled, so the two can disagree.
    clusterProtocol = manager.getClusterConfig().getClusterProtocol().name();

    if (clusterProtocol != null)
    {
      clusterProtocol = clusterProtocol.toLowerCase();
      if (ClusterProtocol.HAZELCAST.getName().equalsIgnoreCase(clusterProtocol))
      {
        protocol = ClusterProtocol.HAZELCAST;
      }
      else if (ClusterProtocol.IGNITE.getName().equalsIgnoreCase(clusterProtocol)) {
        protocol = ClusterProtocol.IGNITE;
      }
      else if (ClusterProtocol.NONE.getName().equalsIgnoreCase(clusterProtocol) ||
          ClusterConfig.ClusterProtocol.STANDALONE.name().equalsIgnoreCase(clusterProtocol))
      {
        protocol = ClusterProtocol.NONE;
      }
      else
      {
        // Any unrecognized value, including "default", becomes HAZELCAST; only the log level
        // differs between the two cases.
        protocol = ClusterProtocol.HAZELCAST;
        if (DEFAULT.equalsIgnoreCase(clusterProtocol))
        {
          oLog.info("No cluster protocol provided. Defaulting to: '" + protocol.getName() + "'");
        }
        else
        {
          oLog.error("Unsupported cluster protocol detected: '" + clusterProtocol + "'. Reverting to default protocol: '" + protocol.getName() + "'");
        }
      }
    }
    return protocol;
  }

  /**
   * Determines if the local node can initialize and join an existing cluster.
   *
   * <p>
   * <b>NOTE: this is an approximation based on the DB time</b>
   *
   * @return <code>true</code> if there is any chance that this node might join a cluster, <code>false<code> if the node should wait
   */
  protected boolean canInitialize()
  {
    if(oLog.isDebugEnabled())
    {
      oLog.debug("Entering canInitialize()");
    }

    // No quorum if using client server - default to true
    if(isUsingClientServer()) {
      if(oLog.isDebugEnabled()) {
        oLog.debug("Using client/server. Bypassing quorum code");
      }
      return true;
    }
    ClipboardPage resultsPage               = getPRSysStatusNodesInformation();
    ClipboardProperty resultList   = resultsPage.getProperty("pxResults");

    PRThread       thread   = ThreadContainer.get();
    ClipboardPage  processPage = thread.getNodePage();
    String         currentNodeId = processPage.getString("pxSystemNodeID");
    EngineDatabase database   = (EngineDatabase) thread.getDatabase();

    DateTimeUtils dtUtils = PREngineProvider.getExec().getDateTimeUtils();

    try
    {
      // normalize the db time to the same format used in System Nodes
      String currentDBTime = dtUtils.formatDateTimeStamp(database.getCurrentDBTime());
      PRClusterUtils.ClusterJoinAvailability availability = PRClusterUtils.getClusterJoinAvailability(currentNodeId, currentDBTime, resultList);

      // Any availability other than WAIT, including unexpected values, lets the node proceed.
      return (!availability.equals(PRClusterUtils.ClusterJoinAvailability.WAIT));
    }
    catch (DatabaseException dbe)
    {
      oLog.error("Error while checking ", dbe);
      // Database failures are raised as errors rather than returning false, which would otherwise
      // keep getInstance looping forever.
      throw new PRRuntimeError(dbe);
    }
  }

  /**
   * Default implementation: the cluster is always reported as up.
   *
   * @return {@link ClusterState#CLUSTER_STATE_UP}
   */
  protected ClusterState queryState()
  {
    if (oLog.isInfoEnabled())
    {
      oLog.info("queryState:USING DEFAULT IMPLEMENTATION!!!!!");
    }
    return ClusterState.CLUSTER_STATE_UP;
  }

  /**
   * Default implementation: changes the state of this node only.
   */
  public void alterState(ClusterState aNewState)
  {
    if (oLog.isInfoEnabled())
    {
      oLog.info("alterState:USING DEFAULT IMPLEMENTATION!!!!!");
    }
    setState(aNewState);
  }

  protected void setState(ClusterState aState)
  {
    if (oLog.isInfoEnabled()) {
      oLog.info("STATE: attempting to setState: '%s'", aState.toString());
    }
    mClusterState = aState;
    // pxProcessPage is set only after establishNodePermanence succeeds, so state changes before
    // that update the field but not the page.
    if (pxProcessPage != null)
    {
      // Record the state on the pxProcess page
      pxProcessPage.putString("pxClusterUpgradeState", mClusterState.toString());

      if (oLog.isInfoEnabled()) {
        oLog.info("STATE: pxProcess%s Updated to '%s'!!!", "pxClusterUpgradeState", mClusterState.toString());
      }
    }
    // This log line runs at info regardless of isInfoEnabled and calls the cluster manager, so
    // setState requires the modules provider to be available.
    oLog.info("Updated node %s state to %s ", PRModulesProvider.get().getCluster().getClusterManager().getLocalMember(), mClusterState);
  }

  /**
   * Requests the current cluster's state
   */
  public ClusterState getState()
  {
    return mClusterState;
  }

  public boolean checkMembershipConsistency()
  {
    return true;
  }

  /**
   * This is the configured cluster transport - it is NOT the same as the cluster protocol (i.e. NOT 'hazelcast')
   *
   * @return the transport protocol from the cluster configuration
   * @see #getClusterProtocol()
   */
  public String getTransportProtocol()
  {
    return mClusterManager.getClusterConfig().getTransportProtocol();
  }

  /**
   * This is the protocol used by the cluster
   *
   * @return the lower case name of the cluster protocol
   */
  public String getClusterProtocol()
  {
    return mClusterProtocol.getName().toLowerCase();
  }

  /**
   * Validates the consistency of this node with the cluster and, if consistent, keeps the node and its pxProcess page.
   *
   * @return whether the node is consistent with the cluster
   */
  public boolean establishNodePermanence(String aNodeId, PegaNode node)
  {
    // The node and its pxProcess page are kept only when validation passes; on failure earlier
    // values, if any, remain.
    boolean isConsistent = new ClusterConsistencyValidator(mClusterManager).establishNodePermanence(aNodeId);
    if (isConsistent)
    {
      mNode = node;
      pxProcessPage = node.getPage("pxProcess");
    }
    return isConsistent;
  }

  public String getNodeInfo(String aNodeId)
  {
    return "<cluster not defined>";
  }

  public boolean hasValidClusterAddress()
  {
    return true;
  }

  public String getClusterAddress()
  {
    // The embedded check is evaluated on every call, so the result can change once the embedded
    // environment finishes initializing.
    if (EmbeddedEnvironment.getInstance().isInitialized())
    {
      return ClusterProtocol.EMBEDDED.getName();
    }

    return ClusterProtocol.NONE.getName();
  }

  /**
   * Determines the local address and looks up the cluster manager and service discovery.
   */
  protected void initialize()
  {
    if (oLog.isInfoEnabled())
    {
      oLog.info("initialize:DEFAULT IMPLEMENTATION!!!!!");
    }

    try
    {
      mLocalAddress = InetAddress.getLocalHost();
    }
    catch (UnknownHostException e)
    {
      oLog.error("Error fetching this machine's ip address (InetAddress.getLocalHost()), falling back to 'localhost'", e);
      // If both lookups fail, mLocalAddress stays null and getThisMembersAddress returns null.
      try
      {
        mLocalAddress = InetAddress.getByName("localhost");
      }
      catch (UnknownHostException e1)
      {
        oLog.error("Also had an error fetching localhost - error in network configuration for this machine?", e1);
      }
    }
    // The cluster manager is assigned only here, so isInitialized and getTransportProtocol throw a
    // NullPointerException if called before initialize.
    mClusterManager = PRModulesProvider.get().getCluster().getClusterManager();
    mDiscoveryServices = PRModulesProvider.get().getServiceDiscovery();
  }

  /**
   * Always returns an empty list in this case as we are not a member of a cluster... ever.
   */
  public List<UUID> getMemberUuids()
  {
    return EMPTY_UUID_LIST;
  }

  /**
   * Returns a null pointer value in this case as we are not a member of a 'hazelcast cluster'
   */
  public UUID getThisMembersUuid()
  {
    return NULL_UUID_VALUE;
  }

  /**
   * Returns the 'localHost' as determined by {@link java.net.InetAddress#getLocalHost()}
   */
  public InetAddress getThisMembersAddress()
  {
    return mLocalAddress;
  }

  /**
   * Returns the local port
   */
  public int getThisMembersPort()
  {
    return mLocalPort;
  }

  public ClusterExecutor getDistributedExecutor()
  {
    return new NullExecutor();
  }

  public IPulseProvider getPulseProvider()
  {
    return mPulseProvider;
  }

  // This deprecated cluster holds no distributed message manager, presence data grid or pulse
  // broadcast (like its distributed object manager, which serves no maps); the platform's cluster
  // of PRModulesProvider does that work.
  public PRDistributedMessageManager getDistributedMessageManager()
  {
    throw new UnsupportedOperationException("PRCluster has no distributed message manager");
  }

  public PresenceDataGrid getPresenceDataGrid()
  {
    throw new UnsupportedOperationException("PRCluster has no presence data grid");
  }

  public void broadcastSystemPulse(Collection<PRPulseMessage> aPulseMessages)
  {
    throw new UnsupportedOperationException("PRCluster does not broadcast system pulses");
  }

  public static class AlteredState implements Serializable
  {
    private static final long serialVersionUID = 2008824043250646842L;
    /** What is current */
    protected final ClusterState current;
    /** What is was */
    protected final ClusterState previous;
    /**
     * Here in order to track when 'this' message has been completely handled and thus all of the members of the cluster
     * should have an altered state, very very transient
     */
    private transient boolean    completed = false;

    protected AlteredState(ClusterState aPrevious, ClusterState aCurrent)
    {
      current = aCurrent;
      previous = aPrevious;
    }

    public ClusterState getCurrent()
    {
      return current;
    }

    public ClusterState getPrevious()
    {
      return previous;
    }

    public boolean isCompleted()
    {
      return completed;
    }

    public void completed()
    {
      completed = true;
    }

    public String toString()
    {
      return StringUtils.concat(0, "'", previous, "':'", current, "'");
    }
  } // static class AlteredState

  /**
   * Not supported by default; always returns null.
   */
  @Override
  public UUID getClusterId(String aNodeId)
  {
    return null;
  }

  /**
   * This method returns the cluster name, defining it on first use.
   *
   * @see #setClusterName()
   */
  public String getClusterName()
  {
    // The check is unsynchronized, so concurrent first callers may each run setClusterName; the
    // database lock there keeps only one of them writing the stored name.
    if (mClusterName == null)
    {
      mClusterName = setClusterName();
    }
    return mClusterName;
  }

  /**
   * This method returns the cluster group id for the cluster.
   */
  public static String getGroupID()
  {
    if (null == mClusterID)
    {
      // The setting is trimmed, so a value made only of spaces also falls back to "Default" below.
      mClusterID = PREngineProvider.getExec().getSettings().getSetting(CLUSTER_ID_SETTING_KEY, "Default").trim();
      // Check for blank value and set it to default value.
      if (mClusterID.isEmpty())
      {
        mClusterID = "Default";
      }
    }
    return mClusterID;
  }

  /**
   * Determines the cluster name. If no name is stored in the dynamic system setting {@link #DYNAMIC_CLUSTER_NAME}
   * (and client mode is not enabled), the name from the setting {@link #CLUSTER_NAME}, or a generated one, is stored
   * under a database lock. Lock attempts are retried up to the configured number of attempts.
   *
   * @return the validated cluster name
   */
  protected String setClusterName()
  {
    IPRThread thread = (IPRThread) ThreadContainer.get();
    // -2 marks "no lock attempted", so the finally block unlocks only after acquireLock returned 0
    // or 1.
    int lockAttempt = -2;

    ClusterConfig config = PRModulesProvider.get().getCluster().getClusterManager().getClusterConfig();
    String settingsClusterName = PREngineProvider.getExec().getSettings().getSetting(CLUSTER_NAME);
    String clusterNameFromDB = PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-Engine", DYNAMIC_CLUSTER_NAME);

    // Save a name only if none is stored yet and client mode is not enabled
    boolean requiresSave = (clusterNameFromDB == null) && !config.isClientModeEnabled();

    final String lockName = CLUSTER_NAME;
    int waitTime = PREngineProvider.getExec().getSettings().getAsInt("/database/lockattemptdelayms", 250);
    int attempts = PREngineProvider.getExec().getSettings().getAsInt("/database/maxlockattempts", 3);
    try
    {
      while (requiresSave)
      {
        try
        {
          lockAttempt = thread.getDatabase().getLockManager().acquireLock(lockName, false, new HashStringMap());

          // -1 means another node holds the lock; rather than storing, re-read the setting, since
          // the holder may have saved the name meanwhile.
          if (lockAttempt == -1)
          {
            // With the default of 3, up to four lock attempts are made, with 250 ms sleeps between
            // them, before giving up.
            if (attempts <= 0)
            {
              throw new PRRuntimeException("Unable to define the cluster name - Lock held by another node");
            }

            try
            {
              Thread.sleep(waitTime);
            }
            catch (InterruptedException iEx)
            {
              oLog.warn("Thread was interrupted while performing sleep during performLockAttempt", iEx);
            }

            clusterNameFromDB = PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-Engine", DYNAMIC_CLUSTER_NAME);
            // Unlike the initial check, client mode is not reconsidered here, but only non-client
            // nodes reach this loop.
            requiresSave = clusterNameFromDB == null;
            attempts--;
          }
          else
          {
            if (settingsClusterName == null)
            {
              // A generated name is used only when no name is configured in the settings.
              settingsClusterName = generateClusterName(thread);
            }

            PREngineProvider.getExec().getSystemSettings().setDynamicWithoutCheckingPermission("Pega-Engine", DYNAMIC_CLUSTER_NAME, settingsClusterName);
            requiresSave = false;
          }
        }
        catch (DatabaseException e)
        {
          throw new PRRuntimeException("Unable to define the cluster name", e);
        }
      }
    }

    finally
    {
      try
      {
        // Unlocking in finally ensures the lock is released even when storing the name throws.
        if ((lockAttempt == 1) || (lockAttempt == 0))
        {
          thread.getDatabase().getLockManager().unlock(lockName, false);
        }
      }
      catch (DatabaseException e1)
      {
        throw new PRRuntimeException("Unable to release lock while updating cluster name", e1);
      }
    }

    try
    {
      // Validation compares the configured or generated name with the stored one; when the name
      // was just stored, clusterNameFromDB is still null here.
      return config.validateClusterName(settingsClusterName, clusterNameFromDB);
    }
    catch (InvalidClusterConfigurationException ex) {
      oLog.fatal(ex.getMessage());
      throw new PRRuntimeException(ex.getMessage());
    }

  }

  /**
   * This generates a proposed cluster name (only called when it is *not* defined by the user via aSettings)
   *
   * @param thread mechanism to interact with calculate this update
   * @return A digest of the database type, schema name and a timestamp
   */
  private String generateClusterName(IPRThread thread)
  {
    // Now logically generate a cluster name base on the database and schema definition
    StringBuilder sb = new StringBuilder(32);
    sb.append("pegaCluster");
    try
    {
      EngineClassDefinition.I classDef = PREngineProvider.getData().getClass("Rule-Obj-Class");
      if (classDef != null)
      {
        EngineDatabaseTable table = classDef.getTable();
        String schemaName = table.getSchemaNameForTable(false);
        String dbName = table.getDBName();
        int dbType =  thread.getDatabase().getDBInfo(dbName).getDatabaseType();
        sb.append(dbType);
        if (schemaName != null)
        {
          sb.append(schemaName);
        }
        // The pattern has three y characters, which SimpleDateFormat prints as the full year; the
        // timestamp makes each generated name distinct.
        sb.append(new SimpleDateFormat("MMddyyyHHmmssSSS").format(new Date()));
      }
    }
    catch (DatabaseException de)
    {
      // On a database error, the prefix and whatever was appended so far are still digested, so a
      // name is always returned.
      oLog.warn("Exception when generating cluster name.", de);
    }

    // The digest hides the database type and schema in the stored name while keeping it
    // deterministic for the same input.
    return PREngineProvider.getExec().getPRCryptoUtils().digestString(sb.toString());
  }

  /**
   * Returns the configured cluster members or, if none are configured, the active nodes from the database as a comma
   * separated list; <b>it will not include this node</b>.
   *
   * @return example: oos1:5701,oos1:5733
   */
  public String getPotentialClusterMembers()
  {
    double maxInactiveMinutes = mMaxInactiveMinutes;

    // Widen the inactive time to the time since the initial startup so nodes with stale pulses are still included
    if (mInitialStartupTimestamp != null)
    {
      DateTimeUtils dtUtils = PREngineProvider.getExec().getDateTimeUtils();
      // Adds two minutes of slack; e.g. 10 minutes since initial startup gives a limit of 12
      // minutes instead of the default 5.
      maxInactiveMinutes = dtUtils.dateTimeDifference(mInitialStartupTimestamp, dtUtils.getCurrentTimeStamp(), "m") + 2;
    }

    // An explicit member list in the settings replaces database discovery entirely, including the
    // inactive time filter.
    String settings = PREngineProvider.getExec().getSettings().getSetting("cluster/hazelcast/members");
    if (StringUtils.isBlank(settings))
    {
      StringBuilder memberSB = StringBuilderFactory.acquire();
      List<String> memberList = getClusterMembersFromDB(maxInactiveMinutes);
      if(memberList.isEmpty()) {
        oLog.infoForced("This node is starting first.");
      }
      for (String member : memberList)
      {
        if (memberSB.length() > 0)
        {
          memberSB.append(",");
        }
        memberSB.append(member);
      }
      settings = StringBuilderFactory.exchangeForString(memberSB);
    }
    return settings;
  }

  /**
   * Queries the System-Status-Nodes entries of this cluster group, oldest start first.
   */
  protected ClipboardPage getPRSysStatusNodesInformation()
  {
    PRThread thread = ThreadContainer.get();
    EngineDatabase database = (EngineDatabase) thread.getDatabase();

    // Create a new clipboard page to hold the query results.
    ClipboardPage resultsPage = thread.createPage("Code-Pega-List", "nodePage");

    StringBuilder queryBuff = StringBuilderFactory.acquire(256);
    queryBuff.append("SELECT pySysNodeID AS \"pySysNodeID\", pyClusterAddress AS \"pyClusterAddress\", pyLastPulseDateTime AS \"pyLastPulseDateTime\", pyStartedDateTime AS \"pyStartedDateTime\" ").append("FROM {Class: System-Status-Nodes} ").append(" WHERE ").append("pxClusterID").append("='").append(PRClusterImpl.getGroupID()).append("' ");
    // The Default group also matches rows with an empty or null cluster ID, so nodes that never
    // set an ID are treated as members of it.
    if ("Default".equals(PRClusterImpl.getGroupID()))
    {
      queryBuff.append(" OR ").append("pxClusterID").append("='' ");
      queryBuff.append(" OR ").append("pxClusterID").append(" IS NULL ");
    }
    queryBuff.append("ORDER BY pyStartedDateTime asc");

    // Set the page pyMaxRecords property to zero - no limit this will impact the rdb pega list method.
    resultsPage.putString("pyMaxRecords", "0");

    try
    {
      database.executeRDB(StringBuilderFactory.exchangeForString(queryBuff), resultsPage);
      return resultsPage;
    }
    catch (DatabaseException dbe)
    {
      oLog.error("Error while retrieving the run state of the nodes", dbe);
      throw new PRRuntimeError(dbe);
    }

  }

  /**
   * Gets the nodes from the database that are potential cluster members.
   *
   * @return a list of potential cluster members (i.e. localhost:5701)
   */
  protected List<String> getClusterMembersFromDB(double maxInactiveTime)
  {
    oClusterLog.info("Retrieving Cluster members from the database");

    DateTimeUtils dtUtils = PREngineProvider.getExec().getDateTimeUtils();

    List<String> memberList = new ArrayList<String>();

    PRThread thread = ThreadContainer.get();
    EngineDatabase database = (EngineDatabase) thread.getDatabase();
    ClipboardPage processPage = thread.getNodePage();
    String currentNodeId = processPage.getString("pxSystemNodeID");

    ClipboardPage resultsPage = getPRSysStatusNodesInformation();
    ClipboardProperty resultList = resultsPage.getProperty("pxResults");

    String nodeId = null;
    String member = null;
    String date = null;
    try
    {
      // normalize the db time to the same format used in System Nodes
      String currentDBTime = dtUtils.formatDateTimeStamp(database.getCurrentDBTime());

      for (Iterator iterator = resultList.iterator(); iterator.hasNext(); )
      {
        ClipboardPage nodePage = ((ClipboardProperty) iterator.next()).getPageValue();
        nodeId = nodePage.getString("pySysNodeID");
        member = nodePage.getString("pyClusterAddress");
        date = nodePage.getString("pyLastPulseDateTime");

        // Entries are skipped when they are valid non-cluster entries, are this node, or pulsed
        // longer ago than maxInactiveTime minutes by DB time.
        if (PRClusterUtils.isValidNonClusterEntry(member) || currentNodeId.equalsIgnoreCase(nodeId) || (dtUtils.dateTimeDifference(date, currentDBTime, "m") > maxInactiveTime))
        {
          if(oClusterLog.isInfoEnabled())
          {
            if (PRClusterUtils.isValidNonClusterEntry(member))
            {
              oClusterLog.info("skipping " + nodeId + " since it's a valid non-cluster entry: " + member);
            }
            else if (currentNodeId.equalsIgnoreCase(nodeId))
            {
              oClusterLog.info("skipping " + nodeId + " since it's this node: " + member);
            }
            else if ((dtUtils.dateTimeDifference(date, currentDBTime, "m") > maxInactiveTime))
            {
              oClusterLog.info("skipping " + nodeId + " since it's pulse time is " + (dtUtils.dateTimeDifference(date, currentDBTime, "m")) + " minutes old: " + member);
            }
          }
          continue;
        }
        if (!PRClusterUtils.isValidClusterAddress(member))
        {
          oLog.warnForced("Cluster Address (" + member + ") is not a valid entry - skipping");
          continue;
        }
        oClusterLog.info("adding " + member + " (" + nodeId + ") to potential member list");

        // lastIndexOf splits on the final colon, so "host:5701" gives host "host" and port 5701.
        int lastColonIndex = member.lastIndexOf(":");
        String ipAddr = member.substring(0, lastColonIndex);
        int port = Integer.parseInt(member.substring(lastColonIndex + 1));

        // Loopback addresses starting with "127" and ports outside 1024 to 65535 are dropped,
        // since other nodes cannot reach them.
        if (ipAddr.startsWith("127") || port < 1024 || port > 65535)
        {
          oLog.debug(member + " is an invalid ip/port combination, not adding to member list");
        }
        else
        {
          // Duplicates are removed so two node rows with the same address yield one member.
          if (!memberList.contains(member))
          {
            memberList.add(member);
          }
        }

        if (oLog.isDebugEnabled())
        {
          oLog.debug("NODEID ( " + nodeId + " ) RunState ( " + nodePage.getString("pyRunState") + " )");
        }
      }
    }
    catch (DatabaseException dbe)
    {
      oLog.error("Error while retrieving the run state of the nodes", dbe);
      throw new PRRuntimeError(dbe);
    }
    return memberList;
  }

  /**
   * Validates that the cluster protocol between nodes in the cluster is consistent and if not then logs a helpful
   * message depending upon the deviant node for 'none' vs 'hazelcast' deviations. This iterates over the active nodes
   * of this cluster group and compares their cluster address with this node's cluster protocol.
   *
   * @return {@code true} if the cluster protocol is consistent
   * @throws PRRuntimeError under query failure
   */
  public boolean checkProtocolConsistency()
  {
    DateTimeUtils dtUtils = PREngineProvider.getExec().getDateTimeUtils();
    PRThread thread = ThreadContainer.get();
    EngineDatabase database = (EngineDatabase) thread.getDatabase();
    ClipboardPage processPage = thread.getNodePage();
    String currentNodeId = processPage.getString("pxSystemNodeID");
    ClipboardPage resultsPage = getPRSysStatusNodesInformation();
    ClipboardProperty resultList = resultsPage.getProperty("pxResults");
    String nodeId = null;
    String member = null;
    String date = null;
    try
    {
      // normalize the db time to the same format used in System Nodes
      String currentDBTime = dtUtils.formatDateTimeStamp(database.getCurrentDBTime());
      for (Iterator iterator = resultList.iterator(); iterator.hasNext(); )
      {
        ClipboardPage nodePage = ((ClipboardProperty) iterator.next()).getPageValue();
        nodeId = nodePage.getString("pySysNodeID");
        member = nodePage.getString("pyClusterAddress");
        date = nodePage.getString("pyLastPulseDateTime");
        // Rows with an embedded or blank address are skipped before the this-node and activity
        // checks.
        if (ClusterProtocol.EMBEDDED.getName().equals(member) || StringUtils.isBlank(member))
        { // this node cluster address is embedded or not provided, skip over it
          continue;
        }
        if (currentNodeId.equalsIgnoreCase(nodeId) || (dtUtils.dateTimeDifference(date, currentDBTime, "m") > mMaxInactiveMinutes))
        {
          // this node is either the node in question or it is considered inactive (its pulse is older than the max inactive minutes)
          if (resultList.size() == 1) // Short circuit this method
          {
            if (mClusterProtocol == ClusterProtocol.NONE)
            {
              oLog.warnForced("Clustering has been disabled on this node by setting 'identification/cluster/protocol' to 'none'.  Functionality that uses the cluster may work improperly or be disabled completely");
            }
            return true;
          }
          continue;
        }
        // The first active node reporting "none" decides the result; later nodes are not checked.
        if (ClusterProtocol.NONE.getName().equals(member))
        {
          // IGNITE on this node is not flagged here; only HAZELCAST against "none" is reported as
          // inconsistent.
          if (mClusterProtocol == ClusterProtocol.HAZELCAST)
          {
            oLog.error("Clustering has been enabled on this node by setting 'identification/cluster/protocol' to 'hazelcast', however the protocol currently being used by " + nodeId + " is set to 'none'.  This inconsistency will cause functionality that uses the cluster to fail from that node which can lead to data consistency problems and potential data loss. Did you intend to have clustering disabled on that node?");
            return false;
          }
          oLog.warnForced("Clustering has been disabled on this node by setting 'identification/cluster/protocol' to 'none'.");
          return true;
        }
        // Reached only for another active node whose address is neither embedded, blank nor
        // "none", meaning it is clustered.
        if (mClusterProtocol == ClusterProtocol.NONE)
        {
          oLog.error("Clustering has been disabled on this node by setting 'identification/cluster/protocol' to 'none', however the protocol currently being used by the cluster is 'hazelcast'.  This inconsistency will cause functionality that uses the cluster to fail on this node which can lead to data consistency problems and potential data loss. This node should be shutdown and restarted with clustering enabled.");
          return false;
        }
        // else this node is clustered too and there is not an issue with this node, continue looking at other nodes
      }
      // default to positive
      return true;
    }
    catch (DatabaseException dbe)
    {
      oLog.error("Error while retrieving the run state of the nodes", dbe);
      throw new PRRuntimeError(dbe);
    }
  }

  // ///////////////////////////////////////////////////
  // Cluster state messaging

  /** Registers the respective messaging topics. */
  protected void registerStateTopic()
  {
    mClusterStateTopic = mDistributedMessagingManager.getTopic(PEGA_SYSTEM_MGMT_STATE, ClusterState.class);
    // One handler instance serves all messages on the topic; it holds no state, so the no-argument
    // constructor is used.
    mClusterStateTopic.registerHandler(new AlterClusterState());
  }

  static class AlterClusterState implements MessageHandler<ClusterState>, Task<String, AlteredState>
  {
    private static final long serialVersionUID = 3307045494024696917L;

    /** What is new */
    protected final ClusterState state;

    protected AlterClusterState()
    {
      state = null;
    }

    protected AlterClusterState(ClusterState aState)
    {
      state = aState;
    }

    /** Called when sending state change information to the cluster */
    public AlteredState call()
            throws Exception
    {
      // Both call and onMessage read the static mNode, so they fail until establishNodePermanence
      // has set it.
      ClusterState previous = PRClusterImpl.mNode.getCluster().getState();
      if (state != previous)
      {
        ((PRClusterImpl) PRClusterImpl.mNode.getCluster()).setState(state);

        if (PRClusterImpl.oLog.isInfoEnabled())
        {
          PRClusterImpl.oLog.info("Cluster state changed to: %s", state.toString());
        }
      }
      // The result always carries previous and requested state, even when nothing changed.
      return new AlteredState(previous, state);
    }

    /** Called when receiving changes to state via topic */
    public void onMessage(ClusterState newState)
    {
      ClusterState clusterState = PRClusterImpl.mNode.getCluster().getState();
      ((PRClusterImpl) PRClusterImpl.mNode.getCluster()).setState(newState);
      if (!newState.equals(clusterState))
      {
        PRClusterImpl.oLog.infoForced("STATE: Cluster state changed: New state: '%s'", newState);
      }
    }

    public String getClassName()
    {
      return AlterClusterState.class.toString();
    }

    public String getJobData()
    {
      return "";
    }
  }

  public List<PRNodeInfo> getMembersInfo()
  {
    return new ArrayList<PRNodeInfo>();
  }

  /**
   * Get the NodeId for the specified UUID
   *
   * @param aUUID UUID to lookup
   * @return always null by default
   */
  public String getNodeIdFromUUID(String aUUID)
  {
    return null;
  }


  /**
   *  Does nothing by default.
   */
  public void shutdown()
  {
  }

  /**
   * Retrieves the object pool manager
   */
  public PRDistributedObjectManager getDistributedObjectManager()
  {
    return mDistributedObjectManager;
  }

  public double getMaxInactiveMinutes()
  {
    return mMaxInactiveMinutes;
  }

  /**
   * Retrieves the node classification for this node in the cluster
   */
  public NodeClassification getNodeClassification()
  {
    return PREngineProvider.getCluster().getNodeClassification();
  }

  /**
   * Does nothing by default.
   */
  @Override
  public void setNodeClusterState()
  {
  }

  @Override
  public PRDistributedAtomicSequence getAtomicSequence() {
    throw new UnsupportedOperationException("PRDistributedAtomicSequence is supported only in Ignite");
  }

  public boolean isUsingClientServer() {
    // Boolean.valueOf gives false for a missing or unrecognized setting, so client/server is off
    // unless the value is "true", in any case.
    boolean usingClientServer = Boolean.valueOf(PREngineProvider.getExec().getSettings().getSetting(CLIENT_SERVER_SETTING_KEY));
    // client/server is only effective when the cluster protocol is set to ignite.
    boolean usingIgnite = ClusterProtocol.IGNITE == mClusterProtocol;
    return usingIgnite && usingClientServer;
  }

  /*
   * Consults the database for cluster members and populates the cluster configuration information
   * @param config cluster configuration object to be populated
   */
  protected void populateConfigurationWithClusterMembersFromDatabase(ClusterConfig config) {
    config.setDiscoveredClusterMembers(new DatabaseAutoDiscoverer(PREngineProvider.getExec().getDateTimeUtils()).getDiscoverableNodes(ThreadContainer.get()));
  }
}
