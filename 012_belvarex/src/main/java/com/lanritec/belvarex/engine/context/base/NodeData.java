/*
 * Abstract base for a node that keeps per-node state in instance fields (name, unique id,
 * requestor maps, class loader, compilers, node page) and process-wide state in static fields that
 * all instances share. initializeSingletonStatics must run before the shared data is used: it
 * reads the system type and passivation settings, fills the pulse-rule name set, clears the
 * requestor and thread references, and caches service singletons. clearStatics later nulls only
 * those cached service references and leaves the settings-derived values and the pulse set in
 * place.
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

/** Base class holding node-level data and the shared singleton statics.
 *
 */
@SuppressWarnings({ "all", "unchecked" })
abstract public class NodeData extends ClipboardObjectImpl {

    public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: NodeData.java,v 1.10 2006/04/26 21:10:52 devuser Exp $") ;

    private static final LogHelper oLog = new LogHelper(NodeData.class) ;

     // 24 h × 60 min × 60 s × 1000 ms = 86,400,000, typed long so arithmetic with it is done in
     // long.
     protected static final long MILLISECONDS_PER_DAY = 86400000 ;

    // These statics are shared by every instance, so a second initializeSingletonStatics call
    // overwrites them for all nodes.
    protected static PRNodeImpl                gInstance;
    protected static Set                       gPulseRuleSet;
    protected static String             mSystemType;
    protected static int                       gPassivateDataType;
    protected static boolean                   gReportPassivationStatistics;

    protected static PRRequestorImpl   gRequestor = null ;
    protected static PRThreadImpl      gThread = null ;
    protected static PRThread             gActivationThread = null;

    protected static String             mDataAdminSystemName;




    protected boolean                   mInitialized = false ;
    protected boolean                   mInitializationFailed = false ;

    protected String                    mName ;
    protected String                    mNodeUniqueId = null;

    /*
     * requestors known to this node
     */
    protected Map mRequestors;

    /*
     * a set of requestors that have been reserved -- they're not available for reuse
     */
    protected Set mRequestorsReserved;

   /*
     *  Class loader for this node
     */

    protected PRClassLoader       mClassLoader ;


    /*
     * Our PR Compiler objects; the second one is used for syntax checks.
     */

    protected PRCompiler                mCompiler;
    protected PRCompiler                mCompilerForSyntaxChecks;

    protected int [] mReqCreateStats;
    protected long mPulseRuleCount = 0 ;

    private static DateTimeUtils           oPRDTU;
    private static TracerUserWatchList     oTUWL;
    private static Agent                   oAGENT;
    private static UsageDaemon             oUD;
    private static CacheContainer          oCC;
    private static CalendarUtility         oCU;
    private static FUACache                oFUAC;
    private static PALSnapshots            oPALS;
    private static Random                  oR;
    private static InferenceEngine         oIE;

    protected Agent mAgent = null ;

    // The page-directory subclass returns this page only for the name pxProcess and exposes the
    // key set of mNodePages as its page names.
    protected ClipboardPage mNodePage ;
    protected Map mNodePages ;


    /* Initialize our shared statics
     */

    protected void initializeSingletonStatics() {

     /*
       *  Intialize our system type (dev / prod) if specified
       */

        String systemType = Settings.getSetting("identification/systemtype");

        // A missing setting becomes an empty string, so mSystemType is never null after
        // initialization; any other value is lowercased.
        mSystemType = systemType != null ? StringUtils.toLowerCase(null,systemType) : "";


     /*  Rule types tracked as "pulse rules"
      */

      gPulseRuleSet = new HashSet();

      // Thirteen rule-type names are added to a hash set; re-adding a name would have no effect.
      gPulseRuleSet.add("Rule-Obj-Class") ;
      gPulseRuleSet.add("Rule-Obj-Property") ;
      gPulseRuleSet.add("Rule-Declare-Constraint") ;
      gPulseRuleSet.add("Rule-Declare-Expression") ;
      gPulseRuleSet.add("Rule-Declare-Constraints") ;
      gPulseRuleSet.add("Rule-Declare-Expressions") ;
      gPulseRuleSet.add("Rule-Declare-OnChange") ;
      gPulseRuleSet.add("Rule-Declare-Trigger") ;
      gPulseRuleSet.add("Rule-Declare-Index") ;
      gPulseRuleSet.add("Rule-Declare-DecisionTree") ;
      gPulseRuleSet.add("Rule-Declare-DecisionTable") ;
      gPulseRuleSet.add("Rule-Obj-MapValue") ;
      gPulseRuleSet.add("Rule-Obj-When") ;

      gReportPassivationStatistics = true ;

    /*
     *  Retrieve the passivation data type from config (if possible)
     */

      String     lPGDataType = Settings.getSetting("initialization/passivatedatatype");

      // A missing setting defaults to zipped; lowercasing lets, for example, Serialized match the
      // checks below.
      lPGDataType = lPGDataType == null ? "zipped" : StringUtils.toLowerCase(null,lPGDataType);

      int lValue;

      // Mapping: map to 0, serialized to 1, zipped to 2.
      if (lPGDataType.equals("map")) {

              lValue = 0;
      } else if (lPGDataType.equals("serialized")) {

              lValue = 1;
      } else if (lPGDataType.equals("zipped")) {

              lValue = 2;
      } else {

              // An unknown value such as gzip logs an error and falls back to 0 (map), not to the
              // zipped default used when the setting is absent.
              oLog.error("Unrecognized 'Initialization/passivateDataType' value '" + lPGDataType + "', using 'map'");

              lValue = 0;
      }

      gPassivateDataType = lValue;



    // These are reset on each call, so a node re-initialized later starts with no requestor,
    // thread or activation thread.
    gRequestor = null ;
    gThread = null ;
    gActivationThread = null ;
    /*
     *  Retrieve commonly shared objects
     */

    oPRDTU  = PRDateTimeUtils.getInstance();
    // Each service is fetched from its own getInstance, so these fields only cache references to
    // the shared objects.
    oTUWL   = TracerUserWatchRack.getInstance();
    oAGENT  = Agent.getInstance();
    oUD     = UsageDaemon.getInstance() ;
    oCC     = CacheContainer.getInstance() ;
    oCU     = CalendarUtility.getInstance() ;
    oFUAC   = FUACache.getInstance() ;
    oPALS   = PALSnapshots.getInstance() ;
    oR      = PRRandom.getInstance() ;
    // The inference engine is constructed instead of fetched, so each call replaces the previous
    // engine with a new one.
    oIE     = new InferenceEngine() ;

   }   // (initializeSingletonStatics)

   protected void clearStatics() {

      // Only the ten private service references are cleared; gPulseRuleSet, mSystemType,
      // gPassivateDataType and the requestor and thread statics keep their values.
      oPRDTU = null ;
      oTUWL = null ;
      oAGENT = null ;
      oUD = null ;
      oCC = null ;
      oCU = null ;
      oFUAC = null ;
      oPALS = null ;
      oR = null ;
      oIE = null ;

   } // clearstatics

} // NodeData
