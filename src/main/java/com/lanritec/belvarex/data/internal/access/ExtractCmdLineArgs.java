/*
 * Parses extract command-line options into one mutable settings object that the extract run then
 * reads through getters. parseAndSetCmdLineArgs gets the options as a Properties map from the
 * engine's command-line utility, checks them, and stores them through private setters. Defaults
 * come from the field initializers and stay in place for any option that is absent. A bad argument
 * list or delimiter makes the parse throw PRRuntimeException when isCmdLineFromActivity is true
 * and return false otherwise, while bad dates raise BadInputException. Fields set before a failure
 * keep their values, so a failed instance should not be reused.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.ibm.icu.util.TimeZone;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.crypto.Keyring;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.sql.Timestamp;
import java.util.Map;
import java.util.Properties;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * ExtractCmdLineArgs is parsed the command line arguments passed on to the java
 * VM. This class also provides retrieval methods to the variables used in
 * managing the flow control within ExtractImpl.
 * 
 */
public class ExtractCmdLineArgs {
	/** Contains the basic revision information for tracking. */
	private static final String VERSION = ModuleVersion
			.register("$Id: ExtractCmdLineArgs.java 203247 2016-07-13 10:05:25Z DevUserOne $");

	// private Logger
	private static final LogHelper oLog = new LogHelper(ExtractImpl.class);

	/**
	 * These boolean and time-zone values stay null unless -B or -J is given;
	 * ExtractFormattingUtils treats null as "leave the value unformatted".
	 */
	private String trueBooleanVal = null;
	private String falseBooleanVal = null;
	private String timeZoneVal = null;
	/**
	 * An empty key means that side of the pzInsKey range is open; getStartKey and getEndKey never
	 * return null.
	 */
	private String mStartKey = "";
	private String mEndKey = "";
	/**
	 * Null timestamps mean no bound on that side; setDateRange only replaces a bound whose input
	 * is not blank.
	 */
	private Timestamp mStartDate = null;
	private Timestamp mEndDate = null;
	private Timestamp mCommitStartDate = null;
	private Timestamp mCommitEndDate = null;
	private Timestamp mUpdateStartDate = null;
	private Timestamp mUpdateEndDate = null;
	private boolean mOrDates = false;
	private String mUserName = null;
	private String mPassword = null;
	private String mId = null;
	private String mRunId = null;
	private String mStoreId = null;
	private String mDbSchemaFile = null;
	/**
	 * The default delimiter is two characters, but a user-supplied -l value must be a single
	 * character or a tab.
	 */
	private String mDelimiter = ", ";
	private boolean mIgnoreError = true;
	private boolean mNoSort = false; 
	private boolean mIsUniqueIdentifier = false;
	private boolean mChildren = false;
	/**
	 * These are the values used when the matching option is absent; an unparsable -s, -b or -t
	 * value is replaced by 100, 0 or 1 instead.
	 */
	private int mCommit = 90;
	private int mBatch = 30;
	private boolean mMerge = true;
	private int mThreadCount = 1;
	private boolean mIncludeHeader = false;
	private String mTenantName = null;
	private String mOutputDirectory = null;
	private SortedSet instanceDesc = null;
	private String rule = null;

	private static String mUsageMessage = "Usage: com.lanritec.belvarex.data.internal.access.ExtractImpl\n"
			+

			"where\n\n"
			+ "-i <InstanceName>   Comma delimited list of Rule-Admin-Extract Instances to include\n"
			+ "You may specify a range of pzInsKey or pxCreateDateTime properties,\n"
			+ "if you provide both, only the pzInsKey range will be used.  \n\n"
			+

			"-z <start key>      Only instances with a pzInsKey equal to or greater than <start key>\n"
			+
			"-Z <end key>        Only instances with a pzInsKey equal to or less than <end key>\n"
			+
			"-d <start date>     Only instances with a pxCreateDateTime equal to or greater than <start date>\n"
			+ "-D <end date>       Only instances with a pxCreateDateTime equal to or less than <end date>\n"
			+ "\n"
			+ "-u <start date>     Only instances with a pxUpdateDateTime equal to or greater than <start date>\n"
			+ "-U <end date>       Only instances with a pxUpdateDateTime equal to or less than <end date>\n"
			+ "-X <Schema file Path> Generate only a set schema file for the export - NO DATA EXPORTED\n"
			+ "-k <Identifier for this run. Must be alphanumeric>  Add a unique identifer for this run of extractImpl \n"
			+
			"You may also indicate how many SQL updates done before issuing a database commit. \n"
			+ "The default is 100.\n" + "\n"
			+ "-b <number of updates before a batch is issued>\n"
			+ "You may also use multiple threads (this will only work if you specify more than one class)\n"
			+ "\n"
			+ "-a <username> \t\tTo rule resolve Rule-Admin-Extract instances"
			+ "\n"
			+ "-p <password> \t\tTo rule resolve Rule-Admin-Extract instances"
			+ "\n"
			+ "-t <number of threads>\n"
			+ "-c     \t\t\t\tInclude children classes\n"
			+ "-f           \t\tInclude this option to force an extract to terminate at the first error.\n"
			+ "Otherwise, extraction continues with errors (errors are written to the BIX log)\n"
			+ "-l <delimiter>\t\tDelimiter character for CSV output\n"
			+ "-x\t\t\t\t\tInclude header and footer information for XML/CSV output\n"
			+ "-o                   Do a boolean OR between the create (-d/-D) and update (-u/U) timestamps"
			+ "\n"
			+ "-n                   Do not sort the instances based on the instance key prior to extraction"
			+ "\n" + "-T\t\tTo Specify tenant name in MultiTenant Environment" + "\n"
			+ "                     Warning: In case of any error, BIX cannot be restarted based on "
			+ "the last instance key printed in the log" + "\n";

	/**
	 * Only the field defaults apply until parseAndSetCmdLineArgs runs.
	 */
	public ExtractCmdLineArgs() {
	};

	/**
	 * Returns true only when every check passes; a false return or an exception leaves any fields
	 * already assigned in place.
	 */
	public boolean parseAndSetCmdLineArgs(String[] args,
			boolean isCmdLineFromActivity) throws BadInputException {

		String userName = "";
		String password = "";
		String delimiter = "";

		// A null map means the utility rejected the arguments, so the usage text is logged before
		// failing.
		final Properties argHash = PREngineProvider.getDeploy().getParUtils()
				.getCommandLineHash(args,
						"i+Z+z+D+d+U+u+a+p+k+s+t+cmb+I+Xfl+T+xonP+g+J+B+G");
		if (argHash == null) {
			oLog.infoForced(mUsageMessage);
			if (isCmdLineFromActivity)
				throw new PRRuntimeException("Invalid pyArgs specified.");
			else
				return false;
		}

		userName = argHash.getProperty("a");
		password = argHash.getProperty("p");

		// The whole option map is logged with the -p value masked, so the password never reaches
		// the log in clear text.
		String argHashString = argHash.toString();
		if (password != null) {
			// Each character becomes "*", so "abc" is shown as "***"; Pattern.quote then lets a
			// password holding regex characters such as "a.b" match literally in the map text.
			String passwordHash = password.replaceAll(".", "*");
			argHashString = argHashString.replaceFirst(Pattern.quote("p=" + password), "p="
					+ passwordHash);
		}
		oLog.infoForced(argHashString);

		// With -a but no -p, the password is looked up in the keyring under "/bix/" plus the user
		// name; any failure only logs a warning, and the missing-password check below then
		// decides.
		if (userName != null && password == null) {
			String str = null;
			try {
				Keyring keyring = PREngineProvider.getExec().getKeyring(null);
				Map info = keyring.getAuthorizationInfo(
						(new StringBuilder()).append("/bix/").append(userName)
								.toString(), "PRPC");
				if (info != null) {
					str = (String) info.get("bixPassword");
					if (str != null)
						password = str;
				}
			} catch (Exception e) {
				oLog.warn(
						"Unable to check for an encrypted password.  Processing will continue.",
						e);
			}
		}

		delimiter = argHash.getProperty("l");
		if (delimiter != null) {
			// The two-character text backslash-t stands for a tab; an empty value passes here and
			// is later skipped by the blank check, keeping the default.
			if (delimiter.equals("\\t")) {
				delimiter = "\t";
			} else if (delimiter.length() > 1) {
				oLog.error("ERROR: Delimiter should be a single character");
				if (isCmdLineFromActivity)
					throw new PRRuntimeException(
							"Delimiter should be a single character");
				else
					return false;
			}
		}

		instanceDesc = getClassListArg(argHash.getProperty("i"));
		rule = argHash.getProperty("I");

		// At least a non-empty -i list or a non-empty -I rule is required; unlike the earlier
		// checks, this path returns false even when called from an activity.
		if ((instanceDesc == null)
				&& ((rule == null) || rule.compareTo("") == 0)) {
			oLog.error("ERROR: Must specify -i, )");
			oLog.infoForced(mUsageMessage);
			return false;
		}

		String startKey = argHash.getProperty("z");
		String endKey = argHash.getProperty("Z");

		String startDate = argHash.getProperty("d");
		String endDate = argHash.getProperty("D");
		String startUpdateDate = argHash.getProperty("u");
		String endUpdateDate = argHash.getProperty("U");
		String startCommitDate = argHash.getProperty("g");
		String endCommitDate = argHash.getProperty("G");
		String commit = argHash.getProperty("s");
		String children = argHash.getProperty("c");
		String batch = argHash.getProperty("b");
		String threads = argHash.getProperty("t");
		String merge = argHash.getProperty("m");
		String id = argHash.getProperty("k");
		String dbSchemaFile = argHash.getProperty("X");
		String ignoreError = argHash.getProperty("f");
		String includeHeader = argHash.getProperty("x");
		String orDates = argHash.getProperty("o");
		String noSort = argHash.getProperty("n");
		String tenantName = argHash.getProperty("T");
		String outputDirectory = argHash.getProperty("P");
		// Optional output format for boolean values.
		String booleanFormat = argHash.getProperty("B");
		String timeZone = argHash.getProperty("J");
		
		// Flag options such as -c, -f, -x, -o and -n act on presence alone; their values are
		// ignored.
		if (children != null) { // default is don't include children
			setChildren();
		}

		// The user name is stored before the password check, so it remains set even when this
		// returns false.
		if (userName != null) {
			setUser(userName);
			if (password == null) {
				oLog.error("Username was specified with no password");
				oLog.infoForced(mUsageMessage);
				return false;
			} else {
				setPassword(password);
			}
		}

		if (startKey != null || endKey != null) {
			setKeyRange(startKey, endKey);
		}

		// Each pair is handled on its own; giving only -D sets just the end bound and leaves the
		// start null.
		if (startDate != null || endDate != null) {
			setDateRange(startDate, endDate, "pxCreateDateTime");
		}
		if (startUpdateDate != null || endUpdateDate != null) {
			setDateRange(startUpdateDate, endUpdateDate, "pxUpdateDateTime");
		}

		if (startCommitDate != null || endCommitDate != null) {
			setDateRange(startCommitDate, endCommitDate, "pxCommitDateTime");
		}

		// commit is no longer used; batch size governs the commit scopes
		if (commit != null) {
			// The value is still parsed and stored so getCommit reflects it, but the warning tells
			// the user it has no effect.
			setCommitNumber(commit);
			oLog.warn("Encountered command line option -s that is no longer supported starting BIX 2.3, batch size governs the commit scopes");

		}

		if (batch != null) {
			setBatchNumber(batch);	
		}

		if (threads != null) {
			setThreadsNumber(threads);
		}

		// Merge defaults to true in the field, yet any run without -m turns it off, so it is true
		// only when -m is given.
		if (merge == null) {
			setMerge(false);

		}

		if (tenantName != null) {
			setTenantName(tenantName);
		}

		if (id != null) {
			setId(id);
		}

		// setDbSchemaFile forces one thread, and because it runs after setThreadsNumber, -X
		// overrides any -t value.
		if (dbSchemaFile != null && dbSchemaFile.compareTo("") != 0) {
			setDbSchemaFile(dbSchemaFile);
		}

		if (ignoreError != null) {
			setIgnoreError(false);
		}

		if (!StringUtils.isBlank(delimiter)) {
			setDelimiter(delimiter);
		}

		if (orDates != null) {
			setOrDates(true);
		}
		if (includeHeader != null) {
			setIncludeHeader(true);
		}
		if (noSort != null) {
			setNoSort(true);
		}
		if (outputDirectory != null && outputDirectory.compareTo("") != 0) {
			setOutputDirectory(outputDirectory);
		}
		
		// An unrecognised -B format throws PRRuntimeException from setBooleanFormat whatever the
		// caller type.
		if (!StringUtils.isBlank(booleanFormat)) {
			setBooleanFormat(booleanFormat);
		}
		
		if (!StringUtils.isBlank(timeZone)) {
			setTimeZone(timeZone);
		}
		return true;
	}

	// Format boolean values as 1/0, T/F, Y/N, Yes/No or True/False.
	private void setBooleanFormat(String format) {
		// The two-letter forms split after one character, so "TF" gives "T" and "F"; case is kept
		// as typed.
		if ("10".equals(format) || "TF".equals(format) || "YN".equals(format)) {
			trueBooleanVal = format.substring(0, 1);
			falseBooleanVal = format.substring(1);
		} else if ("YesNo".equals(format) || "yesno".equals(format)
				|| "YESNO".equals(format)) {
			// "yesno" gives "yes" and "no", and "YESNO" gives "YES" and "NO".
			trueBooleanVal = format.substring(0, 3);
			falseBooleanVal = format.substring(3);
		} else if ("TrueFalse".equals(format) || "truefalse".equals(format)
				|| "TRUEFALSE".equals(format)) {
			trueBooleanVal = format.substring(0, 4);
			falseBooleanVal = format.substring(4);
		} else {
			// Mixed-case forms such as "Truefalse" are not listed above and fall through to this
			// error.
			throw new PRRuntimeException(String.format(
					"Unsupported boolean format specified, %s", format));
		}
	}
 
	/**
	 * Package-private, so it can also be called outside the parse; a value such as "UTC+05:30" is
	 * looked up as "GMT+05:30".
	 */
	void setTimeZone(String timeZone) {
		String updatedTimeZone = timeZone;
		// treat UTC as GMT
		if (updatedTimeZone.contains("UTC")) {
			updatedTimeZone = updatedTimeZone.replace("UTC", "GMT");
		}
		TimeZone tz = TimeZone.getTimeZone(updatedTimeZone);
		if (tz != null) {
			timeZoneVal = tz.getID();
			// an ID without a "/" is replaced by a regional zone with the same offset
			if (!timeZoneVal.contains("/")) {
				String[] ids = TimeZone.getAvailableIDs(tz.getOffset(System.currentTimeMillis()));
				for (String zoneId : ids) {
					if (zoneId.contains("/")) {
						timeZoneVal = zoneId;
						break;
					}
				}
			}
		}
		// The log shows tz.getID(), the looked-up ID, not the regional ID that may have been
		// stored in timeZoneVal.
		oLog.infoForced("Timezone specified for datetime properties formatting is " + timeZone
				+ " and timezone considered is " + tz.getID() + ". Please ensure that specified format doesn't have space(s) between timezone and the offset.");
	}

	/**
	 * Blank bounds are ignored, so the field keeps "" and that side of the key range stays open.
	 */
	private void setKeyRange(String aStartKey, String aEndKey) {
		if (!StringUtils.isBlank(aStartKey)) {
			mStartKey = aStartKey;
		}
		if (!StringUtils.isBlank(aEndKey)) {
			mEndKey = aEndKey;
		}
	}

	/**
	 * Each date is parsed, reformatted as an internal timestamp string, and converted to epoch
	 * milliseconds; Long.MIN_VALUE marks a parse failure.
	 */
	private void setDateRange(String aStartDate, String aEndDate,
			String datePropertyName) throws BadInputException {
		DateTimeUtils dtu = PREngineProvider.getExec().getDateTimeUtils();
		if (!StringUtils.isBlank(aStartDate)) {
			long aStart = PRDateFormat.parseIDTtoLong(dtu
					.formatDateTimeStamp(dtu.parseDateTimeString(aStartDate)));
			if (aStart == Long.MIN_VALUE) {
				throw new BadInputException(
						"cannot parse date/time  for Start Date parameter");
			}
			// Names are compared ignoring case, and any name other than the create or update
			// property fills the commit-date fields.
			if (datePropertyName.equalsIgnoreCase("pxCreateDateTime"))
				mStartDate = new Timestamp(aStart);
			else if (datePropertyName.equalsIgnoreCase("pxUpdateDateTime"))
				mUpdateStartDate = new Timestamp(aStart);
			else
				mCommitStartDate = new Timestamp(aStart);
		}
		if (!StringUtils.isBlank(aEndDate)) {
			long aEnd = PRDateFormat.parseIDTtoLong(dtu
					.formatDateTimeStamp(dtu.parseDateTimeString(aEndDate)));
			if (aEnd == Long.MIN_VALUE) {
				throw new BadInputException(
						"cannot parse date/time  for End Date parameter");
			}
			if (datePropertyName.equalsIgnoreCase("pxCreateDateTime"))
				mEndDate = new Timestamp(aEnd);
			else if (datePropertyName.equalsIgnoreCase("pxUpdateDateTime"))
				mUpdateEndDate = new Timestamp(aEnd);
			else
				mCommitEndDate = new Timestamp(aEnd);
		}
	}

	private void setOrDates(boolean lOrDates) {
		mOrDates = lOrDates;
	}

	/**
	 * A non-numeric value such as "ten" sets 100 and logs it rather than failing the parse.
	 */
	private void setCommitNumber(String commit) {
		try {
			mCommit = Integer.parseInt(commit);
		} catch (Exception e) {
			mCommit = 100;
			oLog.infoForced("Error Processing Number of deferred saves. Assigning it to default value: "
					+ mCommit);
		}
	}

	/**
	 * A non-numeric batch size sets 0, not the field default of 30.
	 */
	private void setBatchNumber(String batchSize) {
		try {
			mBatch = Integer.parseInt(batchSize);
		} catch (Exception e) {
			mBatch = 0;
			oLog.infoForced("Error Processing Batch Size. Assigning the batch size to: "
					+ mBatch);
		}
	}

	private void setMerge(boolean aMerge) {
		mMerge = aMerge;
	}

	private void setUser(String aUserName) {
		mUserName = aUserName;
	}

	private void setPassword(String aPassword) {
		mPassword = aPassword;
	}

	private void setChildren() {
		mChildren = true;
	}

	/**
	 * A single -k value fills the id, run id and store id, and marks the run as uniquely
	 * identified.
	 */
	private void setId(String aId) {
		mId = aId;
		mRunId = aId;
		mStoreId = aId;
		mIsUniqueIdentifier = true;
	}

	private void setDbSchemaFile(String aFileName) {
		mDbSchemaFile = aFileName;
		mThreadCount = 1;
	}

	private void setDelimiter(String aDelimiter) {
		mDelimiter = aDelimiter;
	}

	private void setIncludeHeader(boolean lIncludeHeader) {
		mIncludeHeader = lIncludeHeader;
	}

	private void setNoSort(boolean lNoSort) {
		mNoSort = lNoSort;
	}

	private void setIgnoreError(boolean aIgnoreError) {
		mIgnoreError = aIgnoreError;
	}

	/**
	 * A non-numeric thread count falls back to 1; the number itself is not range-checked, so "0"
	 * or "-2" is stored as given.
	 */
	private void setThreadsNumber(String threads) {
		try {
			mThreadCount = Integer.parseInt(threads);
		} catch (Exception e) {
			mThreadCount = 1;
			oLog.infoForced("Error Processing Number of deferred threads. Assigning default value: "
					+ mThreadCount);
		}
	}

	private void setTenantName(String argTenantName) {
		mTenantName = argTenantName;
	}

	private void setOutputDirectory(String argOutputDirectory) {
		mOutputDirectory = argOutputDirectory;
	}

	/**
	 * Returns null for a null argument and for input with no tokens, such as ",,"; callers rely on
	 * null to detect a missing -i.
	 */
	private static SortedSet getClassListArg(String aClassStr) {
		if (aClassStr == null) {
			if (oLog.isDebugEnabled()) {
				oLog.debug("List of classes is null.");
			}

			return null;
		}

		SortedSet aClassList = new TreeSet();

		// Empty tokens between commas are skipped and tokens are not trimmed, so "B, A,B" yields
		// the sorted set {" A", "B"}, with duplicates merged by the TreeSet.
		StringTokenizer parser = new StringTokenizer(aClassStr, ",", false);
		while (parser.hasMoreTokens()) {
			aClassList.add(parser.nextToken());
		}

		if (aClassList.isEmpty()) {
			if (oLog.isDebugEnabled()) {
				oLog.debug("List of classes is empty.");
			}

			return null;
		} else {
			return aClassList;
		}
	}

	/**
	 * A null result makes getFormattedDateTime return datetime values unchanged.
	 */
	public String getTimeZone() {
		return timeZoneVal;
	}
	
	/**
	 * Null unless -B was accepted; preProcessBooleanValue then leaves boolean values as they are.
	 */
	public String getBooleanValueWhenTrue() {
		return trueBooleanVal;
	}
	
	public String getBooleanValueWhenFalse() {
		return falseBooleanVal;
	}

	/**
	 * Returns "" rather than null when no -z value was given.
	 */
	public String getStartKey() {
		return mStartKey;
	}

	public String getEndKey() {
		return mEndKey;
	}

	/**
	 * Null when no -d value was given; the update and commit getters follow the same rule.
	 */
	public Timestamp getStartDate() {
		return mStartDate;
	}

	public Timestamp getEndDate() {
		return mEndDate;
	}

	public Timestamp getCommitStartDate() {
		return mCommitStartDate;
	}

	public Timestamp getCommitEndDate() {
		return mCommitEndDate;
	}

	public Timestamp getUpdateStartDate() {
		return mUpdateStartDate;
	}

	public Timestamp getUpdateEndDate() {
		return mUpdateEndDate;
	}

	public boolean isOrDates() {
		return mOrDates;
	}

	public String getUserName() {
		return mUserName;
	}

	public String getPassword() {
		return mPassword;
	}

	public String getId() {
		return mId;
	}

	public String getRunId() {
		return mRunId;
	}

	public String getStoreId() {
		return mStoreId;
	}

	/**
	 * Null when -X is absent or empty; when set, the thread count has already been forced to 1.
	 */
	public String getDbSchemaFile() {
		return mDbSchemaFile;
	}

	/**
	 * Returns ", " unless a non-blank -l value replaced it.
	 */
	public String getDelimiter() {
		return mDelimiter;
	}

	/**
	 * True unless -f was given.
	 */
	public boolean isIgnoreError() {
		return mIgnoreError;
	}

	public boolean isNoSort() {
		return mNoSort;
	}

	public boolean isChildren() {
		return mChildren;
	}

	public boolean isUniqueIdentifier() {
		return mIsUniqueIdentifier;
	}

	/**
	 * Holds 90 unless -s was given, even though the value no longer governs commits.
	 */
	public int getCommit() {
		return mCommit;
	}

	public int getBatch() {
		return mBatch;
	}

	public boolean isMerge() {
		return mMerge;
	}

	public int getThreadCount() {
		return mThreadCount;
	}

	public boolean isIncludeHeader() {
		return mIncludeHeader;
	}

	public String getTenantName() {
		return mTenantName;
	}

	public String getOutputDirectory() {
		return mOutputDirectory;
	}

	/**
	 * Holds the sorted -i list, or null when only an -I rule was given.
	 */
	public SortedSet getInstanceDesc() {
		return instanceDesc;
	}

	public String getRule() {
		return rule;
	}

}
