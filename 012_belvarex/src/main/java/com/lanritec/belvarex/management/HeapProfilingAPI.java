/*
 * Exposes heap profiling control as static calls, and each call returns the XML status report
 * built by Status. Start hands the native profiling agent an option map that enables tracing to a
 * new data file. Stop sends a map that disables it. Analyze runs the offline analyzer on that data
 * file to produce a CSV file and a site text file. The file names live in static fields shared by
 * every call, so Analyze builds its names from the prefix and data file set by the most recent
 * Start. Start and Analyze do nothing but report status while the agent is enabled.
 */
package com.lanritec.belvarex.management;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.interim.ProfileAgentAnalysis;
import com.lanritec.belvarex.nativeutil.ProfileAgent;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;
import com.lanritec.belvarex.pub.util.XMLUtils;
import com.lanritec.belvarex.storage.FileStorageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class HeapProfilingAPI extends ManagementAPIHelper
{
  public static final String COPYRIGHT =
    "Copyright (c) 2005 Example Corp.";
  public static final String VERSION = 
    ModuleVersion.register("$Id: HeapProfilingAPI.java,v 1.6 2006/04/26 21:10:09 usera Exp $");

  /**
   * Logging facility
   */
  private static final LogHelper oLog = new LogHelper(HeapProfilingAPI.class);

  // XML information about heap profiling setup
  private static final String HEAP_PROFILING_STATUS = "HeapProfilingStatus";
  private static final String CURRENT_STATE = "CurrentState";
  private static final String RUNNING = "Running";
  private static final String STOPPED = "Stopped";
  private static final String FILES = "Files";
  private static final String DATA_FILE = "DataFile";
  private static final String CSV_FILE = "CSVFile";
  private static final String SITE_FILE = "SiteFile";
  private static final String REPORT_FOLDER = "HeapProfilling/";
  private static final String SETTING = "Setting";
  
  // Content information for heap profiling setup
  private static final String HEAP_PROFILING_SETTING = XMLUtils.encodeString("<env name=\"profiling/allowsystemconsoleaccess\" value=\"true\" />");

  // Status information about heap profiling setup
  private static final String HEAP_PROFILING_AGENT_UNAVAILABLE = "Heap profiling agent is not available";
  private static final String HEAP_PROFILING_NOT_CONFIGURED = "Heap profiling setting missing from configuration file";

  private static final String USER_NAME = "UserName";
  private static final String PROFILING_SITE = "ProfilingSite";
  private static final String USER_DEFINED_SITE = "UserDefinedSite";
  private static final String LAST_START_MODE = "LastStartMode";
  private static final String TRACE_DEPTH = "TraceDepth";

  private static final String SERVICE_EXPORT_DIR = "ServiceExport";

  /**
   * These file-name fields are set by Start (data file) and Analyze (CSV and site files) and read
   * by Status. They hold bare names; mFilePath is prepended only when a path is passed to the
   * agent or analyzer.
   */
  private static String mDataFile = null;
  private static String mCSVFile = null;
  private static String mSiteFile = null;
  /**
   * Holds the mode word plus the start time in milliseconds, e.g. HeapProfileDetails_1700, and
   * Analyze derives its output names from it.
   */
  private static String mFilePrefix = null;

  /**
   * Resolved once when the class loads and concatenated directly in front of every file name.
   */
  private static final String mFilePath = FileStorageManager.getRealPathForFile("file://diagnostic:");
  private static final PRNodeImpl oNode = (PRNodeImpl)PREnvironment.getNodeContainer();

  public static String Status()
  {
    boolean profilingHookInstalled = ProfileAgent.agentAvailable();
    // The default of false means a missing setting is reported the same way as one switched off.
    boolean allowProfilingHook = Settings.getAsBoolean("Profiling/allowSystemConsoleAccess", false);

    // Build XML response
    StringBuffer sb = StringBufferFactory.acquire(3000);

    initialize(sb, HEAP_PROFILING_STATUS);

    if (!profilingHookInstalled)
    {
      appendSimpleElement(sb, "Status", HEAP_PROFILING_AGENT_UNAVAILABLE);
    }
    else if (!allowProfilingHook)
    {
      appendSimpleElement(sb, "Status", HEAP_PROFILING_NOT_CONFIGURED);
      // The XML-encoded env element tells the operator exactly which setting line to add.
      appendSimpleElement(sb, SETTING, HEAP_PROFILING_SETTING);
    }
    else
    {
      // Report on the current state
      appendSimpleElement(sb, CURRENT_STATE, ProfileAgent.getEnabled() ? RUNNING : STOPPED);
      appendElementStart(sb, FILES);
      
      // Only files recorded so far are listed, so before any Start the Files element is empty.
      if (mDataFile != null)
      {
        appendSimpleElement(sb, DATA_FILE, mDataFile);
      }

      if (mCSVFile != null)
      {
        appendSimpleElement(sb, CSV_FILE, mCSVFile);
      }

      if (mSiteFile != null)
      {
        appendSimpleElement(sb, SITE_FILE, mSiteFile);
      }

      appendElementEnd(sb, FILES);
    }

    finish(sb, HEAP_PROFILING_STATUS);

    return StringBufferFactory.exchangeForString(sb);
  }

  public static String Start(String aUsername, String aProfilingSite, String aUserDefinedSite, String aMode, String aDepth)
  {
    // While running, the arguments are ignored and the recorded file names stay unchanged.
    if (ProfileAgent.getEnabled())
    {
      // Nothing to do, return current status
      return Status();
    }

    if (aUsername == null)    aUsername = "";
    if (aProfilingSite == null)    aProfilingSite = "";
    String fileName = null;

    Map map = new HashMap();

    // Any mode other than "Summary" selects details mode, e.g. "Details" gives
    // HeapProfileDetails_<millis>.dat.
    if (aMode.equals("Summary"))
    {
      map.put("modesummary", "true");
      mFilePrefix = "HeapProfileSummary_" + System.currentTimeMillis();
      fileName = mFilePrefix + ".csv";
    }
    else {
      map.put("modedetails", "true");
      mFilePrefix = "HeapProfileDetails_" +  System.currentTimeMillis();
      fileName = mFilePrefix + ".dat";

      // The "user-defined" choice is replaced by the caller's own site, which becomes the
      // tracepoint.
      if ("user-defined".equals(aProfilingSite))
      {
        aProfilingSite = aUserDefinedSite;
      }
      map.put("tracepoint", aProfilingSite);
      // A blank or whitespace-only user name adds no username option.
      if (aUsername.trim().length() > 0)
      {
        map.put("username", aUsername);
      }
    }

    // Replaces the previous data file name, but CSV and site names from an earlier Analyze remain
    // and are still listed by Status until the next Analyze.
    mDataFile = fileName;
    map.put("tracefile", mFilePath + mDataFile);
    map.put("tracedepth", aDepth);
    map.put("enable", "true");

    ProfileAgent.initializeProfileAgent(map);

    return Status();
  }

  /**
   * Sends the disable option whatever the current state, and keeps the file names so that Analyze
   * can use them afterwards.
   */
  public static String Stop()
  {
    Map map = new HashMap();
    map.put("disable", "true");
    ProfileAgent.initializeProfileAgent(map);

    return Status();
  }

  public static String Analyze(String aByInteraction, String aAdditionalOptions)
  {
    if (ProfileAgent.getEnabled())
    {
      // Nothing to do, return current status
      return Status();
    }

    if (aByInteraction == null)      aByInteraction= "false";
    // Null is treated as "false". Any other value than "false" in any case, e.g. "yes", means
    // analysis by interaction.
    boolean byInteraction = !aByInteraction.equalsIgnoreCase("false");
    if (aAdditionalOptions == null)      aAdditionalOptions = "";
    mCSVFile = mFilePrefix + ".csv";
    // In summary mode the data file already uses the .csv name, so the output gets its own name.
    if (mCSVFile.equals(mDataFile))
    {
      // For example, prefix HeapProfileSummary_5 gives HeapProfileSummary_5_analysis.csv.
      mCSVFile = mFilePrefix + "_analysis.csv";
    }
    mSiteFile = mFilePrefix + ".txt";

    List args = new ArrayList();
    // -gt is added only when the analysis is not by interaction.
    if (!byInteraction)
    {
      args.add("-gt");
    }
    args.add("-out");
    args.add(mFilePath + mSiteFile);
    args.add("-csv");
    args.add(mFilePath + mCSVFile);
    // Extra options go after the -csv pair, so the data file is always the last argument; e.g. "-a
    // -b" adds "-a", "-b" before it.
    addOptions(args, aAdditionalOptions);
    args.add(mFilePath + mDataFile);

    // The analyzer runs in the calling thread, so the status returned afterwards already lists the
    // new file names.
    ProfileAgentAnalysis.main((String[])args.toArray(new String[0]));

    return Status();
  }

  /**
   * Splits on single spaces only; runs of spaces yield no empty tokens, and an empty string adds
   * nothing.
   */
  private static void addOptions(List list, String opts)
  {
    StringTokenizer tokens = new StringTokenizer(opts, " ");
    while (tokens.hasMoreTokens())
    {
      String token = tokens.nextToken();
      list.add(token);
    }
  }
}
