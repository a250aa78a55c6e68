/*
 * Abstract base holding node-wide state: static singletons shared by every node object, plus
 * per-instance requestor maps, a passivation queue, run state, the class loader and locks.
 * initializeSingletonStatics loads the system type and the passivation data format from engine
 * settings. It also resets the static requestor and thread references to null, so it is meant to
 * run before anything sets them.
 */
package com.lanritec.belvarex.session.internal.mgmt.base;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentLinkedQueue;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.PRClassLoader;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.priv.web.ProcessingValve;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.async.Agent;
import com.lanritec.belvarex.session.internal.engineinterface.etier.asynchbeans.PRAsynchBeanManager;
import com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.locks.ReentrantReadWriteLock;

@SuppressWarnings({"unchecked", "rawtypes"})
public abstract class NodeData extends AbstractPageDirectory
{
  private static final String VERSION = ModuleVersion.register("$Id: NodeData.java 203783 2016-07-15 15:42:51Z DevThree $");
  private static final LogHelper oLog = new LogHelper(NodeData.class);

  // 24 × 60 × 60 × 1000 milliseconds.
  protected static final long MILLISECONDS_PER_DAY = 86400000L;

  protected static PRNodeImpl gInstance;
  protected static ProcessingValve valve = new ProcessingValve();
  protected static String mSystemType;
  // Passivation format code: 0 for map, 1 for serialized, 2 for zipped, as set by
  // initializeSingletonStatics.
  protected static int gPassivateDataType;
  protected static boolean gReportPassivationStatistics;
  protected static IPRRequestor gRequestor = null;
  protected static IPRThread gThread = null;
  protected static PRThread gActivationThread = null;
  protected static String mDataAdminSystemName;
  protected boolean mInitialized = false;
  protected boolean mNodeStarted = false;
  protected boolean mInitializationFailed = false;
  protected String mName;
  protected String mNodeUniqueId = null;
  protected Map mRequestors;
  protected Set mRequestorsReserved;

  // Final read-write lock for managing requestors, shared by every user of this node instance.
  protected final ReentrantReadWriteLock mRequestorMgmtLock = new ReentrantReadWriteLock();

  protected ConcurrentLinkedQueue mPassivationQueue;
  protected int mProductionLevel;
  protected int mSystemLockExpirationInterval;
  protected PRClassLoader mClassLoader;
  protected AtomicIntegerArray mReqCreateStats;
  protected PRAsynchBeanManager mAsynchBeanManager = null;
  protected boolean mUseAsynchBeans = false;
  // Volatile, so a run-state change made by one thread is visible to threads that read it later.
  protected volatile PegaNode.RunState runState;
  protected Agent mAgent = null;
  protected ClipboardPage mNodePage;
  protected Map mNodeAuthFailTimestamps;
  protected AbstractPageDirectory.DataPageAccessListener mDataPageAccessListener = null;
  protected Set<String> mDataPageAccessListeningThreads = null;

  // An instance method that writes static fields, so each call resets state shared by all node
  // objects.
  protected void initializeSingletonStatics()
  {
    String systemType = PREngineProvider.getExec().getSettings().getSetting("identification/systemtype");
    // A missing system type becomes the empty string rather than null, so later string comparisons
    // need no null check.
    mSystemType = (systemType != null ? StringUtils.toLowerCase(null, systemType) : "");
    gReportPassivationStatistics = true;
    // format used for passivated data: map, serialized or zipped
    String passivateDataType = PREngineProvider.getExec().getSettings().getSetting("initialization/passivatedatatype");
    // A missing setting defaults to zipped, and matching ignores case, so "Serialized" becomes
    // "serialized" and maps to 1.
    passivateDataType = (passivateDataType == null ? "zipped" : StringUtils.toLowerCase(null, passivateDataType));
    int theValue;
    if (passivateDataType.equals("map"))
    {
      theValue = 0;
    } else if (passivateDataType.equals("serialized"))
    {
      theValue = 1;
    } else if (passivateDataType.equals("zipped"))
    {
      theValue = 2;
    } else
    {
      // Any unrecognised value, for example "json", is logged and falls back to map (0), not to
      // the zipped default.
      oLog.error("Unrecognized 'Initialization/passivateDataType' value '" + passivateDataType + "', using 'map'");
      theValue = 0;
    }
    gPassivateDataType = theValue;
    gRequestor = null;
    gThread = null;
    gActivationThread = null;
  }

  protected void clearStatics()
  {
  }

  public void callMemoryReporter()
  {
    throw new IllegalStateException("unimplemented");
  }
}
