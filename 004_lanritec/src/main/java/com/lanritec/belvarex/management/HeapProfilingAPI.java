/*
 * Controls the native heap profiling agent and reports on it. Start builds a parameter map and
 * enables the agent, Stop disables it, and Analyze runs ProfileAgentAnalysis over the recorded
 * data file; each of them ends by returning the status document built by Status. The file names
 * are kept in static fields shared by all callers. Start sets the prefix and data file that
 * Analyze later needs, and Analyze sets the CSV and site files that Status lists. Start and
 * Analyze return the current status unchanged while the agent is running.
 */
package com.lanritec.belvarex.management;

import com.lanritec.belvarex.config.Settings;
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

public class HeapProfilingAPI extends ManagementAPIHelper {
	public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp.";

	public static final String VERSION = ModuleVersion.register("$Id: HeapProfilingAPI.java,v 1.8 2006/09/29 14:41:22 devuser_c Exp $");

	private static final LogHelper oLog = new LogHelper(HeapProfilingAPI.heapProfilingAPIClass == null ?
			(heapProfilingAPIClass = loadClass("com.lanritec.belvarex.management.HeapProfilingAPI")) :
			HeapProfilingAPI.heapProfilingAPIClass);

	private static final String HEAP_PROFILING_STATUS = "HeapProfilingStatus";

	private static final String CURRENT_STATE = "CurrentState";

	private static final String RUNNING = "Running";

	private static final String STOPPED = "Stopped";

	private static final String FILES = "Files";

	private static final String DATA_FILE = "DataFile";

	private static final String CSV_FILE = "CSVFile";

	private static final String SITE_FILE = "SiteFile";

	private static final String HEAP_PROFILING_SETTING = XMLUtils.encodeString("<env name=\"profiling/allowsystemconsoleaccess\" value=\"true\" />");

	private static final String HEAP_PROFILING_AGENT_UNAVAILABLE = "Heap profiling agent is not available";

	private static final String HEAP_PROFILING_NOT_CONFIGURED = "Heap profiling setting missing from configuration file";

	private static String mDataFile;

	private static String mCSVFile;

	private static String mSiteFile;
	
	private static String mFilePrefix;
	
	/**
	 * Directory prefix for all generated files; file names are appended to it by plain
	 * concatenation.
	 */
	private static final String mFilePath = FileStorageManager.getRealPathForFile("file://diagnostic:");
	
	/**
	 * Get the current Status of the Heap Profiling Agent
	 * @return status document
	 */
	public static String Status() {
		boolean profilingHookInstalled = ProfileAgent.agentAvailable();
		boolean allowProfilingHook = Settings.getAsBoolean("Profiling/allowSystemConsoleAccess", false);
		StringBuffer sb = StringBufferFactory.acquire(3000);
		initialize(sb, HEAP_PROFILING_STATUS);

		// The three branches are exclusive. A missing agent is reported first, then a disabled
		// setting along with the setting to add, and only when both checks pass are the run state
		// and known files listed.
		if (!profilingHookInstalled) {
			appendSimpleElement(sb, "Status", HEAP_PROFILING_AGENT_UNAVAILABLE);
		}
		else if (!allowProfilingHook) {
			appendSimpleElement(sb, "Status", HEAP_PROFILING_NOT_CONFIGURED);
			appendSimpleElement(sb, "Setting", HEAP_PROFILING_SETTING);
		}
		else {
			appendSimpleElement(sb, CURRENT_STATE, ProfileAgent.getEnabled() ? RUNNING : STOPPED);
			appendElementStart(sb, FILES);
			// A file element appears only once its name has been set, so before any Start the
			// Files element is empty.
			if (mDataFile != null) {
				appendSimpleElement(sb, DATA_FILE, mDataFile);
			}
			if (mCSVFile != null) {
				appendSimpleElement(sb, CSV_FILE, mCSVFile);
			}
			if (mSiteFile != null) {
				appendSimpleElement(sb, SITE_FILE, mSiteFile);
			}
			appendElementEnd(sb, FILES);
		}
		finish(sb, HEAP_PROFILING_STATUS);
		return StringBufferFactory.exchangeForString(sb);
	}
	
	/**
	 * Start the Heap Profiling Agent
	 * @param aUsername - input user name
	 * @param aProfilingSite - user-defined site type
	 * @param aUserDefinedSite - user-defined site parameter
	 * @param aMode - operation mode
	 * @param aDepth - stack trace depth
	 * @return status document
	 */
	public static String Start(String aUsername, String aProfilingSite, String aUserDefinedSite, String aMode, String aDepth) {
		if (ProfileAgent.getEnabled()) {	// Can't start if already running
			return Status();
		}
		if (aUsername == null) {
			aUsername = "";
		}
		if (aProfilingSite == null) {
			aProfilingSite = "";
		}
		String fileName = null;
		Map params = new HashMap();
		// The comparison is case sensitive, so any other value, including "summary", selects
		// details mode.
		if (aMode.equals("Summary")) {
			params.put("modesummary", "true");

			// With a clock reading of 1000 this yields prefix HeapProfileSummary_1000 and data
			// file HeapProfileSummary_1000.csv; the clock reading keeps the names of successive
			// runs apart.
			mFilePrefix = new StringBuffer().append("HeapProfileSummary_").append(System.currentTimeMillis()).toString();
			fileName = new StringBuffer().append(mFilePrefix).append(".csv").toString();
		} 
		else {						// Details
			params.put("modedetails", "true");

			mFilePrefix = new StringBuffer().append("HeapProfileDetails_").append(System.currentTimeMillis()).toString();
			fileName = new StringBuffer().append(mFilePrefix).append(".dat").toString();
			// The literal "user-defined" swaps in the caller's own site value, and the username is
			// sent only when it is not blank after trimming. Summary mode sends neither value.
			if ("user-defined".equals(aProfilingSite)) {
				aProfilingSite = aUserDefinedSite;
			}
			params.put("tracepoint", aProfilingSite);
			if (aUsername.trim().length() > 0) {
				params.put("username", aUsername);
			}
		}
		mDataFile = fileName;
		// Both modes send the trace file path, the depth exactly as given, and the enable flag.
		params.put("tracefile", new StringBuffer().append(mFilePath).append(mDataFile).toString());
		params.put("tracedepth", aDepth);
		params.put("enable", "true");
		ProfileAgent.initializeProfileAgent(params);
		return Status();
	}

	/**
	 * Stop the Heap Profiling Agent
	 * @return status document
	 */
	public static String Stop() {
		Map params = new HashMap();
		params.put("disable", "true");
		ProfileAgent.initializeProfileAgent(params);
		return Status();
	}

	/**
	 * Analyze the data file produced by a run
	 * @param aByInteraction - "false" - analyze by type, else by interaction
	 * @param aAdditionalOptions - Additional particular analysis options
	 * @return status document
	 */
	public static String Analyze(String aByInteraction, String aAdditionalOptions) {
		if (ProfileAgent.getEnabled()) {	// Can't analyze if running
			return Status();
		}
		if (aByInteraction == null) {
			aByInteraction = "false";
		}
		// Only "false" in any letter case, or a null argument, selects analysis by type; any other
		// text, including an empty string, analyzes by interaction.
		boolean byInteraction = !aByInteraction.equalsIgnoreCase("false");
		if (aAdditionalOptions == null) {
			aAdditionalOptions = "";
		}
		// Construct distribution file name from prefix
		mCSVFile = new StringBuffer().append(mFilePrefix).append(".csv").toString();
		// In summary mode the data file already has this name, so the analysis gets its own.
		if (mCSVFile.equals(mDataFile)) {
			// For example, prefix HeapProfileSummary_1000 gives
			// HeapProfileSummary_1000_analysis.csv, while a details run keeps
			// HeapProfileDetails_1000.csv.
			mCSVFile = new StringBuffer().append(mFilePrefix).append("_analysis.csv").toString();
		}
		mSiteFile = new StringBuffer().append(mFilePrefix).append(".txt").toString();
		// Construct arguments
		List args = new ArrayList();
		// "-gt" is added only for analysis by type. The argument order is fixed: the optional -gt,
		// then -out with the site file, -csv with the CSV file, the caller's extra options, and
		// the data file last.
		if (!byInteraction) {
			args.add("-gt");
		}
		args.add("-out");
		args.add(new StringBuffer().append(mFilePath).append(mSiteFile).toString());
		args.add("-csv");
		args.add(new StringBuffer().append(mFilePath).append(mCSVFile).toString());
		addOptions(args, aAdditionalOptions);
		args.add(new StringBuffer().append(mFilePath).append(mDataFile).toString());

		// Called directly on this thread, so the status document is built only after main returns.
		ProfileAgentAnalysis.main((String[])(args.toArray(new String[0])));
		return Status();
	}

	/**
	 * Splits opts on single spaces only. Runs of spaces yield no empty tokens, tabs are not
	 * separators and an empty string adds nothing, so "-a  -b" adds "-a" and "-b".
	 */
	private static void addOptions(List list, String opts) {
		StringTokenizer tokens = new StringTokenizer(opts, " ");
		while (tokens.hasMoreTokens()) {
			String token = tokens.nextToken();
			list.add(token);
		}
	}

	static Class heapProfilingAPIClass;
	
	static Class loadClass(String className) {
        try {
              return Class.forName(className);
         } catch (ClassNotFoundException e) {
              throw new NoClassDefFoundError(e.getMessage());
         }
     }
}
