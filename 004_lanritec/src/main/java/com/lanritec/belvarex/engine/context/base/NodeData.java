/*
 * Holds node-wide state, as statics shared by every instance, and per-node state as instance
 * fields. initializeSingletonStatics fills the statics: system type and passivation mode from
 * settings, the set of rule type names, the single requestor and thread fields reset to null, and
 * cached references to shared helper services. It must run before anything uses those helpers.
 * clearStatics nulls only the helper references and leaves the configuration values and the rule
 * set in place. Because these fields are static, initializing or clearing through any one instance
 * affects all of them.
 */
package com.lanritec.belvarex.engine.context.base;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.clipboard.ClipboardObjectImpl;
import com.lanritec.belvarex.engine.context.Agent;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.context.UsageDaemon;
import com.lanritec.belvarex.engine.database.CacheContainer;
import com.lanritec.belvarex.engine.generator.FUACache;
import com.lanritec.belvarex.engine.infengine.InferenceEngine;
import com.lanritec.belvarex.engine.pal.PALSnapshots;
import com.lanritec.belvarex.engine.tracer.TracerUserWatchRack;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.businessCalendar.CalendarUtility;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.tracer.TracerUserWatchList;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.Random;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.PRClassLoader;
import com.lanritec.belvarex.util.PRCompiler;
import com.lanritec.belvarex.util.PRDateTimeUtils;
import com.lanritec.belvarex.util.PRRandom;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class NodeData extends ClipboardObjectImpl
{

  // Constants
  public static final String COPYRIGHT = "Copyright (c) 2005  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: NodeData.java,v 1.12 2007/03/20 21:17:10 devuser2 Exp $");

  // Static Variables
  private static final LogHelper oLog = new LogHelper(NodeData.nodeDataClass == null ? (NodeData.nodeDataClass = NodeData.loadClass(
      "com.lanritec.belvarex.engine.context.base.NodeData")) : NodeData.nodeDataClass);
  /**
   * Evaluates to 86_400_000, computed in int arithmetic, which it fits, and then widened to long.
   */
  protected static final long MILLISECONDS_PER_DAY = 24 * 60 * 60 * 1000;

  // Node level
  protected static PRNodeImpl gInstance;
  /**
   * Rebuilt as a new set on each initializeSingletonStatics call, not added to.
   */
  protected static Set gPulseRuleSet;
  protected static String mSystemType;
  /**
   * Holds 0 for map, 1 for serialized and 2 for zipped, as decoded below.
   */
  protected static int gPassivateDataType;
  protected static boolean gReportPassivationStatistics;
  protected static PRRequestorImpl gRequestor = null;
  protected static PRThreadImpl gThread = null;
  protected static PRThread gActivationThread = null;
  protected static String mDataAdminSystemName;

  // Instance variables
  protected boolean mInitialized = false;
  protected boolean mInitializationFailed = false;
  protected String mName;
  protected String mNodeUniqueId = null;
  protected Map mRequestors;
  protected Set mRequestorsReserved;
  protected PRClassLoader mClassLoader;
  protected PRCompiler mCompiler;
  protected PRCompiler mCompilerForSyntaxChecks;
  protected int[] mReqCreateStats;
  protected long mPulseRuleCount = 0;

  // Helpers
  private static DateTimeUtils oPRDTU;
  /**
   * These helper references are filled by initializeSingletonStatics and nulled by clearStatics,
   * so they are usable only between the two calls.
   */
  private static TracerUserWatchList oTUWL;
  private static Agent oAGENT;
  private static UsageDaemon oUD;
  private static CacheContainer oCC;
  private static CalendarUtility oCU;
  private static FUACache oFUAC;
  private static PALSnapshots oPALS;
  private static Random oR;
  private static InferenceEngine oIE;
  protected Agent mAgent = null;
  protected ClipboardPage mNodePage;
  protected Map mNodePages;
  protected Map mNodeDeclarePagesPool;

  /**
   * Meant to run when the node starts; calling it again resets all the statics it sets, including
   * the requestor and thread fields.
   */
  protected void initializeSingletonStatics()
  {

    // Get the local instance of the system type
    String systemType = Settings.getSetting("identification/systemtype");
    // A missing setting becomes an empty string; otherwise the value is lowercased, so comparisons
    // against it ignore case.
    mSystemType = systemType != null ? StringUtils.toLowerCase(null, systemType) : "";

    // Construct a Set for the pulse rule types
    gPulseRuleSet = new HashSet<Object>();
    // Thirteen rule type names, in both singular and plural forms where both exist, e.g.
    // Rule-Declare-Expression and Rule-Declare-Expressions.
    gPulseRuleSet.add("Rule-Obj-Class");
    gPulseRuleSet.add("Rule-Obj-Property");
    gPulseRuleSet.add("Rule-Declare-Constraint");
    gPulseRuleSet.add("Rule-Declare-Expression");
    gPulseRuleSet.add("Rule-Declare-Constraints");
    gPulseRuleSet.add("Rule-Declare-Expressions");
    gPulseRuleSet.add("Rule-Declare-OnChange");
    gPulseRuleSet.add("Rule-Declare-Trigger");
    gPulseRuleSet.add("Rule-Declare-Index");
    gPulseRuleSet.add("Rule-Declare-DecisionTree");
    gPulseRuleSet.add("Rule-Declare-DecisionTable");
    gPulseRuleSet.add("Rule-Obj-MapValue");
    gPulseRuleSet.add("Rule-Obj-When");

    // Report statistics for the within session data passivation process
    gReportPassivationStatistics = true;

    // Within session data passivation type, map=0, serialized=1, zipped=2
    String passivateDataType = Settings.getSetting("initialization/passivatedatatype");
    // A missing setting defaults to zipped without logging; lowercasing makes "Serialized" match
    // and decode to 1.
    passivateDataType = passivateDataType == null ? "zipped" : StringUtils.toLowerCase(null, passivateDataType);
    int theValue;
    if (passivateDataType.equals("map"))
      theValue = 0;
    else if (passivateDataType.equals("serialized"))
      theValue = 1;
    else if (passivateDataType.equals("zipped"))
      theValue = 2;
    else
    {
      // Only a value that is present but not recognized reaches here; it is logged, and map (0) is
      // used.
      oLog.error("Unrecognized 'Initialization/passivateDataType' value '" + passivateDataType + "', using 'map'");
      theValue = 0;
    }
    gPassivateDataType = theValue;

    // Singular itemized Requestor and Thread (special cases)
    gRequestor = null;
    gThread = null;
    gActivationThread = null;

    // Assign the frequently used helpers
    oPRDTU = PRDateTimeUtils.getInstance();
    oTUWL = TracerUserWatchRack.getInstance();
    oAGENT = Agent.getInstance();
    oUD = UsageDaemon.getInstance();
    oCC = CacheContainer.getInstance();
    oCU = CalendarUtility.getInstance();
    oFUAC = FUACache.getInstance();
    oPALS = PALSnapshots.getInstance();
    oR = PRRandom.getInstance();
    // Unlike the other helpers, this one is created new, so each initialization replaces the
    // engine instance.
    oIE = new InferenceEngine();
  }

  /**
   * The settings-derived statics, gPulseRuleSet and the requestor and thread fields are left as
   * they are.
   */
  protected void clearStatics()
  {
    oPRDTU = null;
    oTUWL = null;
    oAGENT = null;
    oUD = null;
    oCC = null;
    oCU = null;
    oFUAC = null;
    oPALS = null;
    oR = null;
    oIE = null;
  }

  static Class nodeDataClass;

  /**
   * A missing class is raised as NoClassDefFoundError, which is an Error, so the static
   * initializer that calls this needs no checked-exception handling.
   */
  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
 catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
