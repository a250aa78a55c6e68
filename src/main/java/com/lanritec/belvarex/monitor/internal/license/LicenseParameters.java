/*
 * Holds one parsed license: contract terms (measurement period, hour limits for the Sporadic,
 * Occasional and Regular user types, rule-use and service flags), checked by a DSA signature
 * against an embedded wrapped public key, and customer options (extra user properties, time zone,
 * first weekday, service granularity, retention days), checked by a digest. getInstance picks the
 * license text from the Data-Admin-License record or from built-in strings. importLicense parses
 * that key=value text entry by entry through LicenseUtil validators, derives the three user-type
 * bands and then verifies both signatures. The default instance is cached in a static field, and
 * its derived values are written to Log-License-Parameters only when their digest differs from the
 * stored one. formatLicenseKey writes the same key format back, formatLicenseParametersForDisplay
 * renders a readable summary, and signKey and mergeKeysAndSignCust recompute signatures after
 * edits.
 */
package com.lanritec.belvarex.monitor.internal.license;

import com.lanritec.ibm.icu.text.DateFormatSymbols;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.CryptographicException;
import com.lanritec.belvarex.pub.context.PRNode;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.util.Base64Util;
import com.lanritec.platform.securitycore.encryption.Cipher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Encapsulates the parameters of a license for the BelvaRex product.
 */
public class LicenseParameters {
	private static final String VERSION = ModuleVersion
			.register("$Id: LicenseParameters.java 128711 2015-03-19 11:10:40Z AlexSample $");

	private static final LogHelper oLog = new LogHelper(LicenseParameters.class);

	/**
	 * Measurement-period codes held in mMeasurementPeriod and written as the MP entry; Monthly and
	 * Quarterly are the periods for which formatLicenseParametersForDisplay prints the
	 * per-user-type limit table, and Hourly and Daily are stored as Weekly in the parameters
	 * table.
	 */
	public static final char MEASUREMENT_PERIOD_HOURLY = 'H';

	public static final char MEASUREMENT_PERIOD_DAILY = 'D';

	public static final char MEASUREMENT_PERIOD_WEEKLY = 'W';

	public static final char MEASUREMENT_PERIOD_MONTHLY = 'M';

	public static final char MEASUREMENT_PERIOD_QUARTERLY = 'Q';

	/**
	 * Service-invocation granularity levels for the SG entry, from 0 (everything aggregated) to 3
	 * (by type, package and name); formatLicenseParametersForDisplay prints one sentence per level
	 * and nothing for any other value.
	 */
	public static final int SERVICE_GRANULARITY_ALL = 0;

	public static final int SERVICE_GRANULARITY_TYPE = 1;

	public static final int SERVICE_GRANULARITY_PACKAGE = 2;

	public static final int SERVICE_GRANULARITY_NAME = 3;

	/**
	 * Open upper bound for hours per period in createUserTypes: an Occasional maximum of 0 becomes
	 * 9000, and Regular's maximum is always 9000. The display prints "unlimited" only for values
	 * above 9000, so 9000 itself shows as a number.
	 */
	public static final int UNLIMITED_HOURS = 9000;

	/**
	 * Two-letter keys of the key=value license text; importLicense reads them, formatLicenseKey
	 * writes them, and getInstance and the static block build the built-in texts from them.
	 */
	private static final String sID_MeasurementPeriod = "MP";

	private static final String sID_RuleUseForcesRegular = "RU";

	private static final String sID_AuthenticatedServiceByUser = "AS";

	private static final String sID_maxPeriodSporadic = "SP";

	private static final String sID_minPeriodOccasional = "IP";

	private static final String sID_maxPeriodOccasional = "OP";

	private static final String sID_minPeriodRegular = "RP";

	private static final String sID_maxDayOccasional = "OD";

	private static final String sID_usageType = "UT";

	private static final String sID_AdditionalUserProperties = "UP";

	private static final String sID_AccountingTimeZoneName = "TZ";

	private static final String sID_AccountingFirstDayOfWeek = "FD";

	private static final String sID_ServiceInvocationGranularity = "SG";

	private static final String sID_RetainHourly = "RH";

	private static final String sID_RetainDaily = "RD";

	private static final String sID_IssuedTo = "IT";

	private static final String sID_PegaOp = "PO";

	private static final String sID_PegaDateTime = "PD";

	private static final String sID_UserOp = "UO";

	private static final String sID_UserDateTime = "UD";

	private static final String sID_PegaSignature = "PS";

	private static final String sID_CustSignature = "CS";

	/**
	 * Positions of the three user types in mUserTypes as filled by createUserTypes;
	 * generateParametersTableData and the display loop depend on this order.
	 */
	private static final int IDX_SPORADIC = 0;

	private static final int IDX_OCCASIONAL = 1;

	private static final int IDX_REGULAR = 2;

	/**
	 * Separator written between entries; java.util.Properties accepts \n, \r and \r\n alike, so
	 * text built on one platform still parses on another.
	 */
	private static final String sLineSeparator = System
			.getProperty("line.separator");

	/**
	 * Cached result of the nameless lookup; read and set inside the synchronized
	 * getInstance(String), so the first successful default lookup is kept and later calls return
	 * it without touching the database.
	 */
	private static LicenseParameters gDefaultParameters = null;

	/**
	 * Built-in license texts keyed by license name, filled in the static block; used when there is
	 * no PRThread, when the named record can't be opened, and, under key "default", when the
	 * chosen text is empty.
	 */
	private static final Map gDefaultLicenseStrings;

	/**
	 * Base64 text of a wrapped DSA public key; validatePegaSignature unwraps the decoded bytes
	 * through the portable cipher to verify mPegaSignature.
	 */
	private static final String sPublicKeyForSignature = "2KmXDpc1N1aOQ7CxGF82pRxu04nTR6ny1KeNIRMSAqAXGyWie05QiftxeirbaDbeJA2Q9K+ZJbb8\nxkzqj2Gc8/9EXQhPLAUH0iw85qmnyQOllAcinJ4V0LDCpnERCtGzAttwl4OvBTyKEc18BwFfJDPl\nQX9rfRqiYOX2CTnP2sJ4h0Jd7O1nNPTl9II5aOSrjemewmuZPJRr/oF8RYMjjX5kq2ZtjTP1h3IU\n/Xrd9LzSrJjOpyeZXt+H1d7PwjtMvAfUcqyC2iIboebbnJEqD6IdNKZXTSeo3nU3Jf5iOop5JXrT\nwyT6XMOHyoSiCiqiblpqwX+lUslMxLVLvTVxszaRe8XBRrq/5s/Xy8rUH4xFSv5CV4qZn1IgI3w8\nqmQk7G+PfD4lc6dLZ2sw8MJ3NDrkwvdOPQRuUmE9iAFQGbBYlrz3+9k+CMqKSLIxZQQmRigAK4Hn\nH10LzNsVha1q45NVcYfgxgc/XvSFOhJe/tvDEmSVB28rWz1N5qSj7DysxUkqCoiv12TIIaB2ig5Q\nkxtRc3/X+u8SwUOmWtaLTSW0cDOfSyapCzQOqsox9uQxqPJUL5MAyWmzQtCGpW02Rg==";

	/**
	 * Decoded once at class load, so each verification reuses the same byte array.
	 */
	private static final byte[] gPublicKeyForSignature = Base64Util
			.decodeToByteArray(sPublicKeyForSignature);

	// contract terms
	private char mMeasurementPeriod;

	/**
	 * Number of user types that apply, counted from the end of mUserTypes: 3 when a sporadic limit
	 * exists, 2 when only occasional limits exist, else 1 (Regular alone).
	 */
	private int mNumUserTypesValid;

	/**
	 * Three entries (Sporadic, Occasional, Regular) after createUserTypes; the array itself is
	 * returned by getUserTypes and shared by mergeKeysAndSignCust.
	 */
	private MeasuredUserType[] mUserTypes;

	private int mMaxPeriodSporadic;

	private int mMaxPeriodOccasional;

	private int mMinPeriodOccasional;

	private int mMinPeriodRegular;

	private int mMaxDayOccasional;

	private boolean mRuleUseForcesRegular;

	private boolean mAuthenticatedServiceByUser;

	/**
	 * Usage type from the UT entry after LicenseUtil.validateUsageType; "Daily" and "Period"
	 * select the usage sentence in the display, and "Daily" can trigger the default override in
	 * importLicense.
	 */
	private String mUsageType;

	// customer options, covered by the customer signature
	private String[] mAdditionalUserProperties;

	/**
	 * Set to GMT by importLicense whatever the TZ entry says; it is part of the customer digest.
	 */
	private String mAccountingTimeZoneName;

	/**
	 * Weekday index used to pick the name from DateFormatSymbols.getWeekdays(), where 1 is Sunday
	 * and 7 is Saturday.
	 */
	private int mAccountingFirstDayOfWeek;

	private int mServiceInvocationGranularity;

	/**
	 * Retention periods in days, as the display text states; a value of 0 is left out of
	 * formatLicenseKey output.
	 */
	private int mRetainHourly;

	private int mRetainDaily;

	// define credits and signatures
	private String mIssuedTo;

	/**
	 * Operator and time of the contract-terms signing; both are inside the DSA-signed string,
	 * while mUserOp and mUserDateTime are covered by neither signature.
	 */
	private String mPegaOp;

	private String mPegaDateTime;

	private String mUserOp;

	private String mUserDateTime;

	private String mPegaSignature;

	/**
	 * Holds the result of the last validatePegaSignature call (import, construction, merge or
	 * signKey); it is not recomputed when it is read.
	 */
	private boolean mPegaSigned;

	private String mCustSignature;

	private boolean mCustSigned;

	/**
	 * Hour bands that classify a user: minimum and maximum hours per day and per measurement
	 * period. As a non-static inner class each instance keeps a reference to the LicenseParameters
	 * that created it; its fields are public and mutable.
	 */
	public class MeasuredUserType {
		public String mTypeName;

		public int mMinHoursPerDay;

		public int mMaxHoursPerDay;

		public int mMinHoursPerPeriod;

		public int mMaxHoursPerPeriod;

		public MeasuredUserType(final String aName, final int aMinHoursPerDay,
				final int aMaxHoursPerDay, final int aMinHoursPerPeriod,
				final int aMaxHoursPerPeriod) {
			mTypeName = aName;
			mMinHoursPerDay = aMinHoursPerDay;
			mMaxHoursPerDay = aMaxHoursPerDay;
			mMinHoursPerPeriod = aMinHoursPerPeriod;
			mMaxHoursPerPeriod = aMaxHoursPerPeriod;
		}
	}

	/**
	 * Empty instance, populated field by field by importLicense.
	 */
	private LicenseParameters() {
	}

	/**
	 * Creates a parameter set from explicit values and validates both
	 * signatures.
	 */
	LicenseParameters(final char aMeasurementPeriod,
			final boolean aRuleUseForcesRegular,
			final boolean aAuthenticatedServiceByUser,
			final int maxPeriodSporadic, final int maxPeriodOccasional,
			final int maxDayOccasional, final String aUsageType,
			final String[] aAdditionalUserProperties,
			final String aAccountingTimeZoneName,
			final int aAccountingFirstDayOfWeek,
			final int aServiceInvocationGranularity,
			final int aRetainHourly, final int aRetainDaily,
			final String aIssuedTo, final String aPegaOp,
			final String aPegaDateTime, final String aUserOp,
			final String aUserDateTime, final String aPegaSignature,
			final String aCustSignature) {

		// Fields are assigned before the two validate calls at the end because both signatures are
		// computed from them; the min-period fields are not among the parameters and stay 0.
		mMeasurementPeriod = aMeasurementPeriod;
		mRuleUseForcesRegular = aRuleUseForcesRegular;
		mAuthenticatedServiceByUser = aAuthenticatedServiceByUser;
		mMaxPeriodSporadic = (maxPeriodSporadic);
		mMaxPeriodOccasional = (maxPeriodOccasional);
		mMaxDayOccasional = (maxDayOccasional);
		// Derives the three hour bands from the same maxima just stored; see createUserTypes for
		// the numbers.
		createUserTypes(maxPeriodSporadic, maxPeriodOccasional, maxDayOccasional);
		mUsageType = aUsageType;

		mAdditionalUserProperties = (aAdditionalUserProperties);
		mAccountingTimeZoneName = (aAccountingTimeZoneName);
		mAccountingFirstDayOfWeek = (aAccountingFirstDayOfWeek);
		mServiceInvocationGranularity = (aServiceInvocationGranularity);
		mRetainHourly = (aRetainHourly);
		mRetainDaily = (aRetainDaily);

		mIssuedTo = aIssuedTo;
		mPegaOp = aPegaOp;
		mPegaDateTime = aPegaDateTime;

		mUserOp = aUserOp;
		mUserDateTime = aUserDateTime;

		mPegaSignature = aPegaSignature;
		mCustSignature = aCustSignature;

		// Neither check reads the other's flag, so their order is free; they only have to follow
		// every assignment above.
		mPegaSigned = validatePegaSignature();
		mCustSigned = validateCustSignature();

	}

	/**
	 * Returns the default license parameters.
	 */
	public static LicenseParameters getInstance() {
		// A null name takes the default path in getInstance(String), so the result is cached after
		// the first successful call.
		return getInstance(null);
	}

	/**
	 * Synchronized on the class so that concurrent first calls don't both read the database and
	 * overwrite gDefaultParameters. Named lookups are not cached and read the record on each call.
	 */
	static synchronized LicenseParameters getInstance(String aName) {
		boolean setDefault = false;
		// A null or empty name means the default license: return the cache, else take the key name
		// from the pxProcess page's .pxAdminSystem.pyLicenseKeyName, falling back to "default".
		if (aName == null || aName.length() == 0) {
			if (gDefaultParameters != null) {
				return gDefaultParameters;
			}
			setDefault = true;
			PRNode node = PREngineProvider.getSession().getNodeContainer();
			if (node != null) {
				ClipboardPage page = node.getPage("pxProcess");
				if (page != null) {
					aName = page.getStringIfPresent(".pxAdminSystem.pyLicenseKeyName");
				}
			}
			if (aName == null || aName.length() == 0) {
				aName = "default";
			}
		}
		String licenseData = null;

		// Without a thread there is no dictionary or database, so only the built-in strings can be
		// used; main runs this way.
		PRThread thr = ThreadContainer.get();
		Database db = null;
		if (thr == null) {
			licenseData = (String) gDefaultLicenseStrings.get(aName);
		} else {
			db = thr.getDatabase();

			ClassInfo ci = thr.getDictionary().getClassInfo(
					"Data-Admin-License");
			// Returns null instead of a default when the license class is undefined, so callers
			// must handle null; gDefaultParameters stays unset and the next call tries again.
			if (ci == null || ci.isUndefined()) {
				oLog.warnForced("Database is missing license related classes - license tracking will be disabled.");
				return null;
			}

			ClipboardPage page = null;
			try {
				// Opens the Data-Admin-License instance keyed by pyName. A DatabaseException, such
				// as a missing record, falls through to the built-in string of the same name,
				// while InvalidParameterException ends the lookup with null.
				page = thr.createPage("Data-Admin-License", "");
				page.putString("pyName", aName);
				page = db.open(page, false);
			} catch (DatabaseException e) {
				oLog.warnForced("License key not found: " + aName, e);
				page = null;
			} catch (InvalidParameterException e) {
				oLog.warnForced(
						"Database is missing license related classes - license tracking will be disabled.",
						e);
				return null;
			}
			if (page != null) {
				// pyActiveLicenseKey holds the license text in the same key=value form; if the
				// property is absent the empty-text fallback below applies.
				licenseData = page.getStringIfPresent("pyActiveLicenseKey");
			} else {
				licenseData = (String) gDefaultLicenseStrings.get(aName);
			}
		}
		// Empty text falls back to the built-in "default" entry; the inline text below is a
		// further fallback that differs from that entry only in AS=true.
		if (licenseData == null || licenseData.length() == 0) {
			licenseData = (String) gDefaultLicenseStrings.get("default");
			if (licenseData == null || licenseData.length() == 0) {
				licenseData = "IT=Default license parameters" + sLineSeparator
						+ sID_MeasurementPeriod + "=" + 'M' + sLineSeparator
						+ sID_maxDayOccasional + "=" + 3 + sLineSeparator
						+ sID_maxPeriodSporadic + "=" + 9 + sLineSeparator
						+ sID_minPeriodOccasional + "=" + 10 + sLineSeparator
						+ sID_maxPeriodOccasional + "=" + 50 + sLineSeparator
						+ sID_minPeriodRegular + "=" + 51 + sLineSeparator
						+ sID_AdditionalUserProperties + "=" + sLineSeparator
						+ sID_AccountingTimeZoneName + "=" + "GMT"
						+ sLineSeparator + sID_AccountingFirstDayOfWeek + "="
						+ 1 + sLineSeparator + sID_RuleUseForcesRegular + "="
						+ "true" + sLineSeparator
						+ sID_AuthenticatedServiceByUser + "=" + "true"
						+ sLineSeparator + sID_ServiceInvocationGranularity
						+ "=" + 0 + sLineSeparator + sID_RetainHourly + "="
						+ 200 + sLineSeparator + sID_RetainDaily + "=" + 366
						+ sLineSeparator;
			}
		}

		// The built-in texts carry no PS or CS entries, so an instance made from them reports both
		// signatures as unverified.
		LicenseParameters lp = importLicense(licenseData, null);
		// Only the default instance is cached and mirrored to Log-License-Parameters, and the
		// mirror needs both a thread and its database.
		if (setDefault) {
			gDefaultParameters = lp;
			if (thr != null && db != null) {
				lp.populateParametersTable(thr, db);
			}
		}
		return lp;
	}

	/**
	 * Consumes a license data to populate a new LicenseParameters instance.
	 * 
	 * @param aLicense
	 * @param aPage
	 *            (optional) destination page to save parameter settings.
	 */
	static LicenseParameters importLicense(final String aLicense,
			final ClipboardPage aPage) throws IllegalArgumentException {

		// Load errors are collected and reported through LicenseUtil.reportProblem (onto aPage
		// when one is given), and parsing then continues with whatever the Properties object
		// holds. aLicense must be non-null, since getBytes is called on it.
		String errorMessage = null;
		Throwable errorThrowable = null;
		Properties prop = new Properties();

		try {
			InputStream istr = new ByteArrayInputStream(
					aLicense.getBytes("UTF-8"));
			prop.load(istr);
		} catch (UnsupportedEncodingException e) {
			errorMessage = "Bad file encoding UTF-8";
			errorThrowable = e;
		} catch (IOException e) {
			errorMessage = "Unable to read license data";
			errorThrowable = e;
		}
		if (errorMessage != null) {
			LicenseUtil.reportProblem(aPage, null, errorMessage, errorThrowable);
		}

		// Fields are filled in a set order: the period and the three maxima must be set before
		// validateHourRelationships and the usage-type override, and all contract and customer
		// fields must be set before the signatures are checked at the end.
		LicenseParameters lp = new LicenseParameters();

		String value = prop.getProperty(sID_MeasurementPeriod);
		lp.mMeasurementPeriod = LicenseUtil.validateMeasurementPeriod(value,
				aPage, sID_MeasurementPeriod);

		value = prop.getProperty(sID_AuthenticatedServiceByUser);
		lp.mAuthenticatedServiceByUser = LicenseUtil.validateBoolean(value);

		value = prop.getProperty(sID_RuleUseForcesRegular);
		lp.mRuleUseForcesRegular = LicenseUtil.validateBoolean(value);

		// Each validator gets the key and a message so a problem can be attached to aPage; how an
		// absent key is treated is defined in LicenseUtil.
		value = prop.getProperty(sID_maxPeriodSporadic);
		lp.mMaxPeriodSporadic = LicenseUtil.validateIntegerPeriod(value, aPage,
				sID_maxPeriodSporadic, "Invalid max hours per period");

		value = prop.getProperty(sID_maxDayOccasional);
		lp.mMaxDayOccasional = LicenseUtil.validateIntegerPeriod(value, aPage,
				sID_maxDayOccasional, "Invalid max hours per day");

		value = prop.getProperty(sID_maxPeriodOccasional);
		lp.mMaxPeriodOccasional = LicenseUtil.validateIntegerPeriod(value,
				aPage, sID_maxPeriodOccasional, "Invalid max hours per period");

		value = prop.getProperty(sID_minPeriodOccasional);
		lp.mMinPeriodOccasional = LicenseUtil.validateIntegerPeriod(value,
				aPage, sID_minPeriodOccasional, "Invalid min hours per period");

		value = prop.getProperty(sID_maxPeriodOccasional);
		lp.mMinPeriodRegular = LicenseUtil.validateIntegerPeriod(value, aPage,
				sID_minPeriodRegular, "Invalid min hours per period");

		// Runs before the Daily override below, so the override's values of 3 and 0 are not
		// themselves checked here.
		LicenseUtil.validateHourRelationships(lp.mMeasurementPeriod,
				lp.mMaxPeriodSporadic, lp.mMaxPeriodOccasional,
				lp.mMaxDayOccasional, aPage);
		value = prop.getProperty(sID_usageType);
		lp.mUsageType = LicenseUtil.validateUsageType(value, aPage, sID_usageType);
		// Example: UT=Daily, MP=Q and an OD value of 0 set OD to 3, OP to 0 and both flags to
		// true; createUserTypes then gives Occasional a maximum of 3 hours per day and 9000 per
		// period, and Regular a minimum of 4 hours per day.
		if (lp.mUsageType.equals("Daily") && lp.mMaxDayOccasional == 0
				&& (lp.mMeasurementPeriod == MEASUREMENT_PERIOD_MONTHLY
						|| lp.mMeasurementPeriod == MEASUREMENT_PERIOD_QUARTERLY)) {
			// daily usage without a per-day occasional limit: apply the
			// customer defaults for daily use
			lp.mAuthenticatedServiceByUser = true;
			lp.mRuleUseForcesRegular = true;
			lp.mMaxDayOccasional = 3;
			lp.mMaxPeriodOccasional = 0;
			// Copies the overridden values onto the destination page so it shows what was applied;
			// pyIssuedTo is set here, while mIssuedTo is still read from IT below.
			if (aPage != null) {
				aPage.putString("pyIssuedTo", "Customer");
				aPage.putString("pyOccasionalMaxHoursDay", "3");
				aPage.putString("pyAuthServiceByUser", "true");
				aPage.putString("pyRuleUseForcesRegular", "true");
			}
		}
		// Runs after the override so the derived bands use the final maxima.
		lp.createUserTypes(lp.mMaxPeriodSporadic, lp.mMaxPeriodOccasional,
				lp.mMaxDayOccasional);

		// The TZ entry is not read; every imported license uses GMT, and that value enters the
		// customer digest.
		lp.mAccountingTimeZoneName = "GMT";

		value = prop.getProperty(sID_AccountingFirstDayOfWeek);
		lp.mAccountingFirstDayOfWeek = LicenseUtil.validate1stDayOfWeek(value,
				aPage, sID_AccountingFirstDayOfWeek);

		value = prop.getProperty(sID_ServiceInvocationGranularity);
		lp.mServiceInvocationGranularity = LicenseUtil.validateServiceReportingGranularity(
				value, aPage, sID_ServiceInvocationGranularity);

		// UP is split on spaces, tabs and commas, so "a, b" yields [a, b]. An empty UP= line
		// leaves the array null, so an empty entry and a missing one give the same digest and the
		// same formatLicenseKey output.
		value = prop.getProperty(sID_AdditionalUserProperties);
		if (value != null && value.length() > 0) {
			StringTokenizer st = new StringTokenizer(value, " \t,");
			int num = st.countTokens();
			// A value made only of separators gives 0 tokens and leaves the field at its default
			// null.
			if (num > 0) {
				int idx = 0;
				String[] addProps = new String[num];
				while (st.hasMoreTokens()) {
					String val = st.nextToken();
					addProps[idx++] = val;
				}
				LicenseUtil.validateUserProperties(addProps, aPage);
				lp.mAdditionalUserProperties = addProps;
			}
		} else {
			lp.mAdditionalUserProperties = null;
		}

		value = prop.getProperty(sID_RetainHourly);
		lp.mRetainHourly = LicenseUtil.validateIntegerPeriod(value, aPage, sID_RetainHourly,
				"Invalid hourly data retention period");

		value = prop.getProperty(sID_RetainDaily);
		lp.mRetainDaily = LicenseUtil.validateIntegerPeriod(value, aPage, sID_RetainDaily,
				"Invalid daily data retention period");

		// provenance info
		lp.mIssuedTo = prop.getProperty(sID_IssuedTo);
		// A missing IT gets the same text the built-in default uses, and that text is part of the
		// DSA-signed string.
		lp.mIssuedTo = (lp.mIssuedTo != null ? lp.mIssuedTo
				: "Default license parameters");

		lp.mPegaOp = prop.getProperty(sID_PegaOp);
		lp.mPegaDateTime = prop.getProperty(sID_PegaDateTime);

		lp.mUserOp = prop.getProperty(sID_UserOp);
		lp.mUserDateTime = prop.getProperty(sID_UserDateTime);

		lp.mPegaSignature = prop.getProperty(sID_PegaSignature);
		lp.mCustSignature = prop.getProperty(sID_CustSignature);

		// Both checks run last because each reads fields set above. With no PS entry mPegaSigned
		// is false, and with no CS entry mCustSigned is false because equals(null) is false.
		lp.mCustSigned = lp.validateCustSignature();
		lp.mPegaSigned = lp.validatePegaSignature();

		return lp;
	}

	/**
	 * Takes the signed contract terms from aPega and keeps this instance's customer options, then
	 * makes the customer digest match those options. With aPega null only a fresh digest is
	 * computed. mUsageType is not copied.
	 */
	void mergeKeysAndSignCust(LicenseParameters aPega) {
		boolean doCustSignature = true;
		if (aPega != null) {
			// copy the BelvaRex parts
			mMeasurementPeriod = aPega.mMeasurementPeriod;
			mRuleUseForcesRegular = aPega.mRuleUseForcesRegular;
			mAuthenticatedServiceByUser = aPega.mAuthenticatedServiceByUser;
			mMaxPeriodSporadic = aPega.mMaxPeriodSporadic;
			mMaxPeriodOccasional = aPega.mMaxPeriodOccasional;
			mMaxDayOccasional = aPega.mMaxDayOccasional;
			mNumUserTypesValid = aPega.mNumUserTypesValid;

			// arraycopy copies references, so both instances share the same MeasuredUserType
			// objects; aPega.mUserTypes must be non-null.
			int len = aPega.mUserTypes.length;
			mUserTypes = new MeasuredUserType[len];
			System.arraycopy(aPega.mUserTypes, 0, mUserTypes, 0, len);
			mIssuedTo = aPega.mIssuedTo;
			mPegaOp = aPega.mPegaOp;
			mPegaDateTime = aPega.mPegaDateTime;
			mPegaSignature = aPega.mPegaSignature;
			// Recomputed from the copied fields rather than copied as a flag, so contract terms
			// that don't verify on aPega don't verify here either.
			mPegaSigned = validatePegaSignature();

			// If this instance's customer options give the digest stored in aPega, they match the
			// options aPega was signed with, so its operator and time are kept and no new digest
			// is needed.
			String custSig = computeCustSignature();
			if (custSig.equals(aPega.mCustSignature)) {
				// looks like we can preserve the customer signature
				mCustSignature = custSig;
				mUserDateTime = aPega.mUserDateTime;
				mUserOp = aPega.mUserOp;
				mCustSigned = true;
				doCustSignature = false;
			} else {
				// a new customer signature is required
				mCustSigned = false;
			}
		}
		// Reached with aPega null or when the options differ; mUserOp and mUserDateTime keep
		// whatever values they had.
		if (doCustSignature) {
			// compute a new hash value
			String custSig = computeCustSignature();
			mCustSignature = custSig;
			mCustSigned = true;
		}
	}

	/**
	 * Joins the customer options with a '~' before each and passes the string to digestString.
	 * Example: no extra properties, GMT, first day 1, granularity 0, 200 and 366 days give
	 * "~GMT~1~0~200~366"; with properties a and b it starts "~a~b~GMT". Changing the order or set
	 * of appended fields changes every stored CS value.
	 */
	private String computeCustSignature() {
		StringBuilder sb = StringBuilderFactory.acquire(512);
		if (mAdditionalUserProperties != null) {
			for (int idx = 0; idx < mAdditionalUserProperties.length; idx++) {
				sb.append("~").append(mAdditionalUserProperties[idx]);
			}
		}
		sb.append("~").append(mAccountingTimeZoneName).append("~").append(
				mAccountingFirstDayOfWeek).append("~").append(
				mServiceInvocationGranularity).append("~").append(
				mRetainHourly).append("~").append(mRetainDaily);

		String str = StringBuilderFactory.exchangeForString(sb);
		String custSig = PREngineProvider.getExec().getPRCryptoUtils()
				.digestString(str);
		return custSig;
	}

	/**
	 * True only when the stored CS value equals a digest of the current fields; a null stored
	 * value gives false.
	 */
	private boolean validateCustSignature() {
		String str = computeCustSignature();
		if (str.equals(mCustSignature)) {
			return true;
		}
		return false;
	}

	/**
	 * Builds the exact string the DSA signature covers, with '~' before each field. StringBuilder
	 * writes booleans as true/false and null strings as "null", so the built-in default yields
	 * "~M~true~false~9~50~3~Default license parameters~null~null". Min periods, usage type and
	 * customer options are outside it.
	 */
	private String getPegaSignatureComponents() {
		StringBuilder sb = StringBuilderFactory.acquire(512);
		sb.append("~").append(mMeasurementPeriod).append("~").append(
				mRuleUseForcesRegular).append("~").append(
				mAuthenticatedServiceByUser).append("~").append(
				mMaxPeriodSporadic).append("~").append(mMaxPeriodOccasional)
				.append("~").append(mMaxDayOccasional).append("~").append(
						mIssuedTo).append("~").append(mPegaOp).append("~")
				.append(mPegaDateTime);

		String str = StringBuilderFactory.exchangeForString(sb);

		return str;
	}

	/**
	 * Signs the UTF-8 bytes of the components string with SHA1withDSA using a base64 wrapped
	 * private key and returns the signature as base64 text. A null key returns null, which
	 * validatePegaSignature treats as unsigned. Checked crypto exceptions are rethrown as
	 * CryptographicException.
	 */
	private String computePegaSignature(String aPrivateKey) {
		String str = getPegaSignatureComponents();

		String pegaSig = null;
		try {
			byte[] bytes = str.getBytes("UTF-8");
			if (aPrivateKey != null) {
				Cipher pegacipher = (Cipher) PREngineProvider.getExec()
						.getCrypto().getPortableCipher();
				Signature dsa = Signature.getInstance("SHA1withDSA");
				byte[] bpriv = Base64Util.decodeToByteArray(aPrivateKey);
				// 2 = private key
				dsa.initSign((PrivateKey) pegacipher.unwrap(bpriv, "DSA",
						2));
				dsa.update(bytes);
				byte[] sig = dsa.sign();
				pegaSig = Base64Util.encodeToString(sig);
			}
			return pegaSig;
		} catch (UnsupportedEncodingException e) {
			throw new CryptographicException(
					"Unexpected exception creating signature", e);
		} catch (NoSuchAlgorithmException e) {
			throw new CryptographicException(
					"Unexpected exception creating signature", e);
		} catch (InvalidKeyException e) {
			throw new CryptographicException(
					"Unexpected exception creating signature", e);
		} catch (SignatureException e) {
			throw new CryptographicException(
					"Unexpected exception creating signature", e);
		}
	}

	/**
	 * Verifies mPegaSignature over the components string with the embedded public key. A null
	 * signature or a null decode result gives false without any crypto call; a SignatureException,
	 * such as from malformed signature bytes, is logged and also gives false, while key and
	 * algorithm errors propagate as CryptographicException.
	 */
	private boolean validatePegaSignature() {
		boolean verifies = false;
		if (mPegaSignature != null) {
			String str = getPegaSignatureComponents();
			try {
				byte[] bytes = str.getBytes("UTF-8");
				byte[] sigbytes = Base64Util
						.decodeToByteArray(mPegaSignature);
				if (sigbytes != null) {
					Cipher pegacipher = (Cipher) PREngineProvider.getExec()
							.getCrypto().getPortableCipher();
					Signature dsa = Signature.getInstance("SHA1withDSA");
					// 1 = public key
					dsa.initVerify((PublicKey) pegacipher.unwrap(
							gPublicKeyForSignature, "DSA",
							1));
					dsa.update(bytes);
					verifies = dsa.verify(sigbytes);
				}
			} catch (UnsupportedEncodingException e) {
				throw new CryptographicException(
						"Unexpected exception validating signature", e);
			} catch (NoSuchAlgorithmException e) {
				throw new CryptographicException(
						"Unexpected exception validating signature", e);
			} catch (InvalidKeyException e) {
				throw new CryptographicException(
						"Unexpected exception validating signature", e);
			} catch (SignatureException e) {
				verifies = false;
				oLog.error(
						"Unexpected exception validating signature", e);
			}
		}
		return verifies;
	}

	/**
	 * Recomputes both signatures from the current fields and then revalidates them; validation
	 * uses the embedded public key, so mPegaSigned ends true only when aPrivateKey pairs with it,
	 * and a null key leaves the contract terms unsigned.
	 */
	void signKey(String aPrivateKey) {
		mCustSignature = computeCustSignature();
		mPegaSignature = computePegaSignature(aPrivateKey);
		mCustSigned = validateCustSignature();
		mPegaSigned = validatePegaSignature();
	}

	/**
	 * Bands sit end to end: a lower bound is the previous type's maximum plus one, and 0 turns a
	 * limit off. Default SP=9, OD=3, OP=50 gives Sporadic 0-9 hours per period, Occasional 0-3 per
	 * day and 10-50 per period, Regular 4-25 per day and 51-9000 per period. Regular's period
	 * minimum is 0 when SP is 0 or OP equals 9000, else OP+1; 25 is the open upper bound for hours
	 * per day.
	 */
	private void createUserTypes(final int maxPeriodSporadic,
			final int maxPeriodOccasional, final int maxDayOccasional) {
		mUserTypes = new MeasuredUserType[3];

		mUserTypes[IDX_SPORADIC] = new MeasuredUserType("Sporadic", 0, 0, 0,
				maxPeriodSporadic);

		mUserTypes[IDX_OCCASIONAL] = new MeasuredUserType("Occasional", 0,
				maxDayOccasional == 0 ? 25 : maxDayOccasional,
				maxPeriodSporadic == 0 ? 0 : maxPeriodSporadic + 1,
				maxPeriodOccasional == 0 ? UNLIMITED_HOURS : maxPeriodOccasional);

		mUserTypes[IDX_REGULAR] = new MeasuredUserType("Regular",
				maxDayOccasional == 0 ? 0 : maxDayOccasional + 1, 25,
				maxPeriodSporadic == 0 ? 0 : maxPeriodOccasional == UNLIMITED_HOURS ? 0
						: maxPeriodOccasional + 1, UNLIMITED_HOURS);

		// With SP=0, OD=3, OP=0 the sum 3 gives 2, so the display lists Occasional and Regular;
		// all three at zero give 1, and only Regular is listed.
		mNumUserTypesValid = maxPeriodSporadic > 0 ? 3
				: (maxDayOccasional + maxPeriodOccasional > 0 ? 2 : 1);

	}

	/**
	 * Returns {user type, name, value} rows for Log-License-Parameters. Row 0 must stay the
	 * pzSignature row, because populateParametersTable reads parameters[0][2] to decide whether to
	 * rewrite the table. The digest covers period, time zone, first day, RU flag, retention and
	 * the three maxima, so a change in granularity or extra properties alone triggers no rewrite.
	 */
	String[][] generateParametersTableData() {
		StringBuilder sb = StringBuilderFactory.acquire(512);
		sb.append("~").append(mMeasurementPeriod).append("~").append(
				mAccountingTimeZoneName).append("~").append(
				mAccountingFirstDayOfWeek).append("~").append(
				mRuleUseForcesRegular).append("~").append(mRetainHourly).append(
				"~").append(mRetainDaily).append("~")
				.append(mMaxPeriodSporadic).append("~").append(
						mMaxPeriodOccasional).append("~").append(
						mMaxDayOccasional);
		String newSignature = PREngineProvider.getExec().getPRCryptoUtils()
				.digestString(StringBuilderFactory.exchangeForString(sb));

		// force weekly period for hourly & daily
		char period = mMeasurementPeriod;
		// Example: MP=H or MP=D is stored as W, while the digest above still uses the original H
		// or D.
		if (mMeasurementPeriod == MEASUREMENT_PERIOD_HOURLY
				|| mMeasurementPeriod == MEASUREMENT_PERIOD_DAILY) {
			period = MEASUREMENT_PERIOD_WEEKLY;
		}

		// The min and max values come from mUserTypes, so createUserTypes must have run; Regular's
		// maximum per period and the Sporadic per-day values are not stored.
		String[][] parameters = {
				{
						"SYSTEM",
						"pzSignature",
						newSignature },
				{
						"SYSTEM",
						"pyMeasurementPeriod",
						String.valueOf(period) },
				{
						"SYSTEM",
						"pyTimeZoneName",
						String.valueOf(mAccountingTimeZoneName) },
				{
						"SYSTEM",
						"pyFirstDayOfWeek",
						String.valueOf(mAccountingFirstDayOfWeek) },
				{
						"SYSTEM",
						"pyRuleUserForcesRegular",
						mRuleUseForcesRegular ? "1" : "0" },
				{
						"SYSTEM",
						"pyRetainHourly",
						String.valueOf(mRetainHourly) },
				{
						"SYSTEM",
						"pyRetainDaily",
						String.valueOf(mRetainDaily) },
				{
						"sporadic",
						"pyMaxHoursPerPeriod",
						String.valueOf(mMaxPeriodSporadic) },

				{
						"occasional",
						"pyMinHoursPerDay",
						String.valueOf(mUserTypes[IDX_OCCASIONAL].mMinHoursPerDay) },
				{
						"occasional",
						"pyMaxHoursPerDay",
						String.valueOf(mUserTypes[IDX_OCCASIONAL].mMaxHoursPerDay) },
				{
						"occasional",
						"pyMinHoursPerPeriod",
						String.valueOf(mUserTypes[IDX_OCCASIONAL].mMinHoursPerPeriod) },
				{
						"occasional",
						"pyMaxHoursPerPeriod",
						String.valueOf(mUserTypes[IDX_OCCASIONAL].mMaxHoursPerPeriod) },

				{
						"regular",
						"pyMinHoursPerDay",
						String.valueOf(mUserTypes[IDX_REGULAR].mMinHoursPerDay) },
				{
						"regular",
						"pyMaxHoursPerDay",
						String.valueOf(mUserTypes[IDX_REGULAR].mMaxHoursPerDay) },
				{
						"regular",
						"pyMinHoursPerPeriod",
						String.valueOf(mUserTypes[IDX_REGULAR].mMinHoursPerPeriod) },
		};
		return parameters;
	}

	/**
	 * Compares the stored SYSTEM/pzSignature row with a fresh digest and rewrites every parameter
	 * row only when they differ. A read failure leaves oldSignature null, which forces a rewrite,
	 * while a missing class logs diagnostics and returns without writing.
	 */
	private void populateParametersTable(PRThread aThr, Database aDB) {
		String oldSignature = null;
		ClipboardPage page = null;
		try {
			page = aThr.createPage("Log-License-Parameters", "");
			page.putString("pyUserType", "SYSTEM");
			page.putString("pyName", "pzSignature");
			page = aDB.open(page, false);
			oldSignature = (page == null ? null : page
					.getStringIfPresent("pyValue"));
		} catch (DatabaseException e) {
			oLog.error(
					"Unable to read Log-License-Parameters pzSignature", e);
		} catch (InvalidParameterException e) {
			// Builds a diagnostic naming the mapped table and property-to-column map, or noting
			// that the class has no mapping; a failure while collecting them is logged on its own
			// and the partial message is still logged.
			String msg = "Database is missing license related classes: ";
			ClassDefinition cd = aThr.getDatabase().getClassDef("Log-License-Parameters");
			if (cd == null) {
				msg += "Class not defined in class map";
			} else {
				try {
					msg += ((cd.getTable() != null) ? cd.getTable().getFullyQualifiedTableName() : "no table");
					msg += " ; ";
					msg += ((cd.getPropertyToColumnMap() != null) ? cd
							.getPropertyToColumnMap().toString()
							: "no col map");
				} catch (DatabaseException ex) {
					oLog.error("unable to retrieve more information about Log-License-Parameters failure", ex);
				}
			}
			oLog.warnForced(msg, e);
			return;
		}

		String[][] parameters = generateParametersTableData();

		String newSignature = parameters[0][2];
		if (!newSignature.equals(oldSignature)) {
			// fresh page for the parameter rows
			page = aThr.createPage("Log-License-Parameters", null);

			// save all parameters, committing once at the end
			try {
				for (int idx = 0; idx < parameters.length; idx++) {
					page.putString("pyUserType", parameters[idx][0]);
					page.putString("pyName", parameters[idx][1]);
					page.putString("pyValue", parameters[idx][2]);
					aDB.saveDeferred(page, false, false);
				}
				aDB.commit();
			} catch (DatabaseException e) {
				oLog.error("Problem populating Log-License-Parameters", e);
			}
		}
	}

	public int getAccountingFirstDayOfWeek() {
		return mAccountingFirstDayOfWeek;
	}

	public String getAccountingTimeZoneName() {
		return mAccountingTimeZoneName;
	}

	public String[] getAdditionalUserProperties() {
		// Returns the internal array, or null when UP was empty or absent.
		return mAdditionalUserProperties;
	}

	public boolean isRuleUseForcesRegular() {
		return mRuleUseForcesRegular;
	}

	public boolean isAuthenticatedServiceByUser() {
		return mAuthenticatedServiceByUser;
	}

	public char getMeasurementPeriod() {
		return mMeasurementPeriod;
	}

	public int getServiceInvocationGranularity() {
		return mServiceInvocationGranularity;
	}

	public MeasuredUserType[] getUserTypes() {
		// Returns the internal array, so callers can change the bands in place.
		return mUserTypes;
	}

	public String getIssuedTo() {
		return mIssuedTo;
	}

	public int getMaxDayOccasional() {
		return mMaxDayOccasional;
	}

	public int getMaxPeriodOccasional() {
		return mMaxPeriodOccasional;
	}

	public int getMaxPeriodSporadic() {
		return mMaxPeriodSporadic;
	}

	public int getRetainDaily() {
		return mRetainDaily;
	}

	public int getRetainHourly() {
		return mRetainHourly;
	}

	public String getCustSignature() {
		return mCustSignature;
	}

	public boolean isCustSigned() {
		return mCustSigned;
	}

	public String getPegaDateTime() {
		return mPegaDateTime;
	}

	public String getPegaOp() {
		return mPegaOp;
	}

	public String getPegaSignature() {
		return mPegaSignature;
	}

	public boolean isPegaSigned() {
		return mPegaSigned;
	}

	public String getUserDateTime() {
		return mUserDateTime;
	}

	public String getUserOp() {
		return mUserOp;
	}

	public String getUsageType() {
		return mUsageType;
	}

	/**
	 * Writes the text importLicense reads, between two '#' lines that Properties treats as
	 * comments. Empty strings, false flags and zero numbers are left out; MP, TZ and FD are always
	 * written, IP and RP never. The built-in default gives IT, MP=M, RU=true, SP=9, OP=50, OD=3,
	 * TZ=GMT, FD=1, RH=200 and RD=366, plus UT if set.
	 */
	public String formatLicenseKey() {
		StringBuilder sb = StringBuilderFactory.acquire(8192);
		sb.append("#---------- Begin BelvaRex License Parameters ----------")
				.append(sLineSeparator);

		if (mIssuedTo != null && mIssuedTo.length() > 0) {
			sb.append(sID_IssuedTo).append("=").append(mIssuedTo).append(
					sLineSeparator);
		}
		if (mPegaOp != null && mPegaOp.length() > 0) {
			sb.append(sID_PegaOp).append("=").append(mPegaOp)
					.append(sLineSeparator);
		}
		if (mPegaDateTime != null && mPegaDateTime.length() > 0) {
			sb.append(sID_PegaDateTime).append("=").append(mPegaDateTime)
					.append(sLineSeparator);
		}
		if (mPegaSignature != null && mPegaSignature.length() > 0) {
			sb.append(sID_PegaSignature).append("=").append(mPegaSignature)
					.append(sLineSeparator);
		}
		if (mUserOp != null && mUserOp.length() > 0) {
			sb.append(sID_UserOp).append("=").append(mUserOp)
					.append(sLineSeparator);
		}
		if (mUserDateTime != null && mUserDateTime.length() > 0) {
			sb.append(sID_UserDateTime).append("=").append(mUserDateTime)
					.append(sLineSeparator);
		}
		if (mCustSignature != null && mCustSignature.length() > 0) {
			sb.append(sID_CustSignature).append("=").append(mCustSignature)
					.append(sLineSeparator);
		}
		if (mUsageType != null && mUsageType.length() > 0) {
			sb.append(sID_usageType).append("=").append(mUsageType)
					.append(sLineSeparator);
		}
		sb.append(sID_MeasurementPeriod).append("=")
				.append(mMeasurementPeriod).append(sLineSeparator);

		if (mRuleUseForcesRegular) {
			sb.append(sID_RuleUseForcesRegular).append("=").append(
					mRuleUseForcesRegular).append(sLineSeparator);
		}
		if (mAuthenticatedServiceByUser) {
			sb.append(sID_AuthenticatedServiceByUser).append("=").append(
					mAuthenticatedServiceByUser).append(sLineSeparator);
		}
		if (mMaxPeriodSporadic > 0) {
			sb.append(sID_maxPeriodSporadic).append("=").append(
					mMaxPeriodSporadic).append(sLineSeparator);
		}
		if (mMaxPeriodOccasional > 0) {
			sb.append(sID_maxPeriodOccasional).append("=").append(
					mMaxPeriodOccasional).append(sLineSeparator);
		}
		if (mMaxDayOccasional > 0) {
			sb.append(sID_maxDayOccasional).append("=").append(mMaxDayOccasional)
					.append(sLineSeparator);
		}
		sb.append(sID_AccountingTimeZoneName).append("=").append(
				mAccountingTimeZoneName).append(sLineSeparator);
		sb.append(sID_AccountingFirstDayOfWeek).append("=").append(
				mAccountingFirstDayOfWeek).append(sLineSeparator);
		if (mServiceInvocationGranularity > 0) {
			sb.append(sID_ServiceInvocationGranularity).append("=").append(
					mServiceInvocationGranularity).append(sLineSeparator);
		}
		if (mRetainHourly > 0) {
			sb.append(sID_RetainHourly).append("=").append(mRetainHourly)
					.append(sLineSeparator);
		}
		if (mRetainDaily > 0) {
			sb.append(sID_RetainDaily).append("=").append(mRetainDaily).append(
					sLineSeparator);
		}

		// Properties are joined with commas, which the tokenizer in importLicense splits again.
		if (mAdditionalUserProperties != null
				&& mAdditionalUserProperties.length > 0) {
			String sep = "";
			sb.append(sID_AdditionalUserProperties).append("=");
			for (int idx = 0; idx < mAdditionalUserProperties.length; idx++) {
				sb.append(sep).append(mAdditionalUserProperties[idx]);
				sep = ",";
			}
			sb.append(sLineSeparator);
		}

		sb.append("#----------- End BelvaRex License Parameters -----------")
				.append(sLineSeparator);
		return StringBuilderFactory.exchangeForString(sb);
	}

	/**
	 * Builds a multi-line summary, contract terms first and customer options second. Each part has
	 * three signature states: verified, tampered when a signature is stored but doesn't verify,
	 * and not signed when none is stored. mUsageType must be non-null here, since equals is called
	 * on it.
	 */
	public String formatLicenseParametersForDisplay() {
		StringBuilder sb = StringBuilderFactory.acquire(8192);
		sb.append(sLineSeparator);
		if (mIssuedTo != null) {
			sb.append("License issued to: ").append(mIssuedTo).append(sLineSeparator);
		}

		sb.append("Contract terms ");
		if (mPegaSigned) {
			sb.append("(signed) ");
			if (mPegaOp != null && mPegaDateTime != null) {
				sb.append(mPegaOp).append(" on ").append(mPegaDateTime);
			}
			sb.append(sLineSeparator);
		} else {
			if (mPegaSignature != null) {
				sb.append("(contract terms tampered) ");
			} else {
				sb.append("(NOT signed) ");
			}
			if (mPegaOp != null && mPegaDateTime != null) {
				sb.append(mPegaOp).append(" on ").append(mPegaDateTime);
			}
			sb.append(sLineSeparator);
		}
		sb.append("  License measurement period: ");
		// Only monthly and quarterly periods get the per-user-type table; an unknown period code
		// prints an empty label.
		boolean hasMultipleTypes = false;
		if (mMeasurementPeriod == MEASUREMENT_PERIOD_HOURLY) {
			sb.append("hourly concurrent use");
		} else if (mMeasurementPeriod == MEASUREMENT_PERIOD_DAILY) {
			sb.append("daily concurrent use");
		} else if (mMeasurementPeriod == MEASUREMENT_PERIOD_WEEKLY) {
			sb.append("weekly concurrent use");
		} else if (mMeasurementPeriod == MEASUREMENT_PERIOD_MONTHLY) {
			sb.append("monthly concurrent use");
			hasMultipleTypes = true;
		} else if (mMeasurementPeriod == MEASUREMENT_PERIOD_QUARTERLY) {
			sb.append("quarterly concurrent use");
			hasMultipleTypes = true;
		}
		sb.append(sLineSeparator);
		if (mUsageType.equals("Daily")) {
			sb.append("  Usage calculations are based on daily use");
		} else if (mUsageType.equals("Period")) {
			sb.append("  Usage calculations are based on period use");
		}
		sb.append(sLineSeparator);

		if (hasMultipleTypes && mUserTypes != null && mUserTypes.length > 0) {
			sb.append("  Usage limits by user type:").append(sLineSeparator);
			sb.append("     min        max         min            max")
					.append(sLineSeparator);
			sb
					.append("  hours/day  hours/day  hours/period  hours/period  user type")
					.append(sLineSeparator);

			// Starts at length minus mNumUserTypesValid, so 3 valid types print every row, 2 print
			// Occasional and Regular, and 1 prints only Regular.
			for (int idx = mUserTypes.length - mNumUserTypesValid; idx < mUserTypes.length; idx++) {
				int minperday = mUserTypes[idx].mMinHoursPerDay;
				int maxperday = mUserTypes[idx].mMaxHoursPerDay;
				int minPerperiod = mUserTypes[idx].mMinHoursPerPeriod;
				int maxPerPeriod = mUserTypes[idx].mMaxHoursPerPeriod;
				String name = mUserTypes[idx].mTypeName;

				// Per-day values outside 0-25 print as 25; period values outside 0-9000 print as
				// "unlimited", so the 9000 bound itself prints as 9000.
				if (minperday < 0 || minperday > 25) {
					minperday = 25;
				}

				sb.append("  ");
				// Right-aligns in 6 columns; 3 is written as five blanks followed by 3.
				fastBlankPaddingNumber(sb, minperday, 6, 6);
				sb.append("     ");
				if (maxperday < 0 || maxperday > 25) {
					maxperday = 25;
				}
				fastBlankPaddingNumber(sb, maxperday, 6, 6);
				sb.append("    ");
				if (minPerperiod < 0 || minPerperiod > UNLIMITED_HOURS) {
					sb.append("  unlimited ");
				} else {
					fastBlankPaddingNumber(sb, minPerperiod, 8, 8);
					sb.append("    ");
				}
				if (maxPerPeriod < 0 || maxPerPeriod > UNLIMITED_HOURS) {
					sb.append("  unlimited ");
				} else {
					fastBlankPaddingNumber(sb, maxPerPeriod, 10, 10);
					sb.append("    ");
				}
				sb.append("   ").append(name).append(sLineSeparator);
			}
		}

		if (mRuleUseForcesRegular) {
			sb.append(
					"  A user with permission to checkout rules or who modifies rules is treated as a Regular user.")
					.append(sLineSeparator);
		}

		if (mAuthenticatedServiceByUser) {
			sb
					.append(
							"  Authenticated service invocations are considered \"use\" by the authenticated user.")
					.append(sLineSeparator);
		}

		sb.append(sLineSeparator);

		sb.append("Customer options ");
		if (mCustSigned) {
			sb.append("(verified) ");
			if (mUserOp != null && mUserDateTime != null) {
				sb.append(mUserOp).append(" on ").append(mUserDateTime);
			}
			sb.append(sLineSeparator);
		} else {
			if (mCustSignature != null) {
				sb.append("(customer options tampered) ");
			} else {
				sb.append("(NOT verified) ");
			}
			if (mUserOp != null && mUserDateTime != null) {
				sb.append(mUserOp).append(" on ").append(mUserDateTime);
			}
			sb.append(sLineSeparator);
		}

		sb.append("  Hourly periods are based on timezone ").append(
				mAccountingTimeZoneName).append(sLineSeparator);
		// getWeekdays is indexed by calendar day constants from 1 (Sunday) with an empty entry at
		// 0, so FD must be 1 to 7; FD=6 shows Friday and FD=7 Saturday.
		DateFormatSymbols dfs = new DateFormatSymbols();
		String[] weekdays = dfs.getWeekdays();
		sb.append("  Weekly periods begin on ").append(
				weekdays[mAccountingFirstDayOfWeek]).append(".").append(
				sLineSeparator);
		if (mServiceInvocationGranularity == SERVICE_GRANULARITY_ALL) {
			sb.append("  All service invocations are aggregated together.")
					.append(sLineSeparator);
		} else if (mServiceInvocationGranularity == SERVICE_GRANULARITY_TYPE) {
			sb.append("  Service invocations are tracked by service type.")
					.append(sLineSeparator);
		} else if (mServiceInvocationGranularity == SERVICE_GRANULARITY_PACKAGE) {
			sb
					.append(
							"  Service invocations are tracked by service type and package.")
					.append(sLineSeparator);
		} else if (mServiceInvocationGranularity == SERVICE_GRANULARITY_NAME) {
			sb
					.append(
							"  Service invocations are tracked by service type, package and name.")
					.append(sLineSeparator);
		}
		sb.append("  Hourly snapshots retained for ").append(mRetainHourly)
				.append(" days").append(sLineSeparator);
		sb.append("   Daily snapshots retained for ").append(mRetainDaily)
				.append(" days").append(sLineSeparator);
		if (mAdditionalUserProperties != null
				&& mAdditionalUserProperties.length > 0) {
			sb
					.append(
							"  Additional data recorded in hourly snapshots for each user:")
					.append(sLineSeparator);
			for (int idx = 0; idx < mAdditionalUserProperties.length; idx++) {
				sb.append("      ").append(mAdditionalUserProperties[idx])
						.append(sLineSeparator);
			}
		}

		return StringBuilderFactory.exchangeForString(sb);
	}

	/**
	 * Scratch digits for fastBlankPaddingNumber; 10 chars hold every digit of an int, and locking
	 * on the array keeps concurrent display calls on one instance from mixing digits.
	 */
	private final char[] decimalBuf = new char[10];

	/**
	 * Writes the absolute value right-aligned into decimalBuf, blank-pads on the left up to
	 * minDigits and appends that slice. Trace for 123 with 6,6: start=6, digits land at 5, 4 and 3
	 * leaving idx=3, padding=6-3=3 blanks fill 2, 1 and 0, and "   123" is appended. No minus sign
	 * is written, and digits beyond maxDigits are dropped from the left.
	 */
	private void fastBlankPaddingNumber(final StringBuilder buf, final int value,
			final int minDigits, final int maxDigits) {
		synchronized (decimalBuf) {
			int val = value < 0 ? -value : value;
			int minD = minDigits < maxDigits ? minDigits : maxDigits;
			int start;
			int idx = start = decimalBuf.length < maxDigits ? decimalBuf.length
					: maxDigits;
			// idx now points at the last slot; the loop condition decrements it only when another
			// digit remains, so it stops on the leading digit.
			idx--;
			do {
				decimalBuf[idx] = (char) ((val % 10) + '0');
				val /= 10;
			} while (idx != 0 && val != 0 && (idx--) != 0);

			// pad with blanks in front of the leading digit
			int padding = minD - (start - idx);
			while (padding-- > 0) {
				decimalBuf[--idx] = ' ';
			}
			buf.append(decimalBuf, idx, start - idx);
		}
	}

	/**
	 * Maps a period code to its label; any other char returns an empty string.
	 */
	static String getMeasurementPeriodText(final char aMP) {
		switch (aMP) {
		case MEASUREMENT_PERIOD_HOURLY:
			return "Hourly";
		case MEASUREMENT_PERIOD_DAILY:
			return "Daily";
		case MEASUREMENT_PERIOD_WEEKLY:
			return "Weekly";
		case MEASUREMENT_PERIOD_MONTHLY:
			return "Monthly";
		case MEASUREMENT_PERIOD_QUARTERLY:
			return "Quarterly";
		default:
			return "";
		}
	}

	/**
	 * Round-trip check over the built-in names: each license is displayed, written with
	 * formatLicenseKey, re-imported and displayed again, and a mismatch banner is printed when the
	 * two displays differ. With no PRThread, getInstance uses only the built-in strings, and named
	 * lookups are not cached.
	 */
	public static void main(final String[] aParams) {
		String[] names = { "default", "testhourly", "testdaily", "testweekly",
				"test1", "test2", "test3", };
		for (int idx = 0; idx < names.length; idx++) {
			LicenseParameters lp = LicenseParameters.getInstance(names[idx]);
			String str = lp.formatLicenseParametersForDisplay();
			System.out.println("License parameters for: " + names[idx]);
			System.out.println(str);
			System.out.println("---------------");
			String key = lp.formatLicenseKey();
			System.out.println("License key:");
			System.out.println(key);
			System.out.println("---------------");
			lp = importLicense(key, null);
			String str1 = lp.formatLicenseParametersForDisplay();
			System.out.println(str1);
			if (!str1.equals(str)) {
				System.out.println("---------------");
				System.out
						.println("*************** LICENSE MISMATCH *****************");
			}
			System.out.println("===============");
		}
	}

	/**
	 * Generates a 1024-bit DSA pair seeded from SHA1PRNG and checks a plain sign and verify, then
	 * wraps both keys with the portable cipher, round-trips them through base64, and checks sign
	 * and verify again with the unwrapped keys. It prints the wrapped keys and signature in the
	 * base64 form that computePegaSignature and sPublicKeyForSignature use.
	 */
	public static void main_test_signing(String[] aParams) {
		try {
			String stestdata = "This is the test data string 0123456789";
			byte[] btestdata = stestdata.getBytes("UTF-8");

			Cipher pegacipher = (Cipher) PREngineProvider.getExec()
					.getCrypto().getPortableCipher();

			KeyPairGenerator keyGen = KeyPairGenerator.getInstance("DSA");
			SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
			keyGen.initialize(1024, random);

			KeyPair pair = keyGen.generateKeyPair();

			Signature dsa = Signature.getInstance("SHA1withDSA");
			PrivateKey priv = pair.getPrivate();
			dsa.initSign(priv);
			dsa.update(btestdata);
			byte[] sig = dsa.sign();

			PublicKey pub = pair.getPublic();

			dsa.initVerify(pub);
			dsa.update(btestdata);

			boolean verifies = dsa.verify(sig);
			System.out.println("signature verifies: " + verifies);

			// wrap produces the byte form that unwrap below, and unwrap in computePegaSignature
			// and validatePegaSignature, accept.
			byte[] wprivkey = pegacipher.wrap(priv);
			byte[] wpubkey = pegacipher.wrap(pub);

			String spriv = Base64Util.encodeToString(wprivkey);
			String spub = Base64Util.encodeToString(wpubkey);

			byte[] bpriv = Base64Util.decodeToByteArray(spriv);
			byte[] bpub = Base64Util.decodeToByteArray(spub);

			// 2 = private key
			dsa.initSign((PrivateKey) pegacipher.unwrap(bpriv, "DSA",
					2));
			dsa.update(btestdata);
			byte[] sig2 = dsa.sign();

			// 1 = public key
			dsa.initVerify((PublicKey) pegacipher.unwrap(bpub, "DSA",
					1));
			dsa.update(btestdata);

			boolean verifies2 = dsa.verify(sig2);
			System.out.println("signature verifies (wrapped keys): "
					+ verifies2);

			System.out.println("  privkey = \"" + spriv + "\"");
			System.out.println("   pubkey = \"" + spub + "\"");
			System.out.println("signature = \"" + Base64Util.encodeToString(sig2) + "\"");

		} catch (UnsupportedEncodingException e) {
			oLog.error(e);
		} catch (NoSuchAlgorithmException e) {
			oLog.error(e);
		} catch (InvalidKeyException e) {
			oLog.error(e);
		} catch (SignatureException e) {
			oLog.error(e);
		}
	}

	static {
		// Built-in license texts by name, read through gDefaultLicenseStrings. None of them
		// carries PS, CS, IP, RP or UT lines, so each displays with both signatures unverified.
		Map datum = new HashMap();
		datum.put("default", "IT=Default license parameters" + sLineSeparator
				+ sID_MeasurementPeriod + "=" + MEASUREMENT_PERIOD_MONTHLY + sLineSeparator + sID_maxDayOccasional
				+ "=" + 3 + sLineSeparator + sID_maxPeriodSporadic + "=" + 9 + sLineSeparator + 
					sID_minPeriodOccasional + "=" + 10 + sLineSeparator + sID_maxPeriodOccasional + "=" + 50
				+ sLineSeparator + sID_minPeriodRegular + "=" + 51 + sLineSeparator
				+ sID_AdditionalUserProperties + "=" + sLineSeparator + sID_AccountingTimeZoneName + "=" + "GMT"
				+ sLineSeparator + sID_AccountingFirstDayOfWeek + "=" + 1 + sLineSeparator + sID_RuleUseForcesRegular + "="
				+ "true" + sLineSeparator + sID_AuthenticatedServiceByUser + "=" + "false"
				+ sLineSeparator + sID_ServiceInvocationGranularity + "=" + 0 + sLineSeparator + sID_RetainHourly + "="
				+ 200 + sLineSeparator + sID_RetainDaily + "=" + 366 + sLineSeparator);
		// The hourly, daily and weekly entries set no SP, OD or OP, and their periods print no
		// user-type table in the display.
		datum.put("testhourly", 
				  "IT=INTERNAL TEST hourly license parameters" + sLineSeparator
					+ sID_MeasurementPeriod + "=" + MEASUREMENT_PERIOD_HOURLY + sLineSeparator
					+ sID_AdditionalUserProperties + "=" + sLineSeparator + sID_AccountingTimeZoneName + "=" + "GMT"
					+ sLineSeparator + sID_AccountingFirstDayOfWeek + "=" + 1 + sLineSeparator + sID_RuleUseForcesRegular + "="
					+ "true" + sLineSeparator + sID_AuthenticatedServiceByUser + "=" + "true"
					+ sLineSeparator + sID_ServiceInvocationGranularity + "=" + 0 + sLineSeparator + sID_RetainHourly + "="
					+ 8 + sLineSeparator + sID_RetainDaily + "=" + 366 + sLineSeparator
				  );
		datum.put("testdaily", 
				  "IT=INTERNAL TEST daily license parameters" + sLineSeparator
					+ sID_MeasurementPeriod + "=" + MEASUREMENT_PERIOD_DAILY + sLineSeparator
					+ sID_AdditionalUserProperties + "=" + sLineSeparator + sID_AccountingTimeZoneName + "=" + "GMT"
					+ sLineSeparator + sID_AccountingFirstDayOfWeek + "=" + 1 + sLineSeparator + sID_RuleUseForcesRegular + "="
					+ "true" + sLineSeparator + sID_AuthenticatedServiceByUser + "=" + "true"
					+ sLineSeparator + sID_ServiceInvocationGranularity + "=" + 0 + sLineSeparator + sID_RetainHourly + "="
					+ 8 + sLineSeparator + sID_RetainDaily + "=" + 366 + sLineSeparator
				  );
		datum.put("testweekly", 
				  "IT=INTERNAL TEST weekly license parameters" + sLineSeparator
					+ sID_MeasurementPeriod + "=" + MEASUREMENT_PERIOD_WEEKLY + sLineSeparator
					+ sID_AdditionalUserProperties + "=" + sLineSeparator + sID_AccountingTimeZoneName + "=" + "GMT"
					+ sLineSeparator + sID_AccountingFirstDayOfWeek + "=" + 1 + sLineSeparator + sID_RuleUseForcesRegular + "="
					+ "true" + sLineSeparator + sID_AuthenticatedServiceByUser + "=" + "true"
					+ sLineSeparator + sID_ServiceInvocationGranularity + "=" + 0 + sLineSeparator + sID_RetainHourly + "="
					+ 8 + sLineSeparator + sID_RetainDaily + "=" + 366 + sLineSeparator
				  );
		// SP=23, OD=0, OP=119 with a quarterly period: Occasional spans 0-25 hours per day and
		// 24-119 per period, and Regular starts at 0 hours per day and 120 per period.
		datum.put("test1", "IT=INTERNAL TEST test1 license parameters" + sLineSeparator
				+ sID_MeasurementPeriod + "=" + MEASUREMENT_PERIOD_QUARTERLY + sLineSeparator
				+ sID_maxPeriodSporadic + "=" + 23 + sLineSeparator
				+ sID_maxDayOccasional + "=" + 0 + sLineSeparator
				+ sID_maxPeriodOccasional + "=" + 119
				+ sLineSeparator + sID_AdditionalUserProperties + "=" + "pxRequestor.pxOrgUnit"
				+ sLineSeparator + sID_AccountingTimeZoneName + "=" + "GMT"
				+ sLineSeparator + sID_AccountingFirstDayOfWeek + "=" + 1 + sLineSeparator + sID_RuleUseForcesRegular + "="
					+ "false" + sLineSeparator + sID_AuthenticatedServiceByUser + "=" + "true"
					+ sLineSeparator + sID_ServiceInvocationGranularity + "=" + 0 + sLineSeparator + sID_RetainHourly + "="
					+ 8 + sLineSeparator + sID_RetainDaily + "=" + 366 + sLineSeparator
				);
		// SP=24, OD=3, OP=120: Occasional covers 25-120 hours per period and at most 3 per day,
		// Regular starts at 121 per period and 4 per day; FD=6 and SG=2 exercise the Friday and
		// package-level display lines.
		datum.put("test2", "IT=INTERNAL TEST test2 license parameters" + sLineSeparator
				+ sID_MeasurementPeriod + "=" + MEASUREMENT_PERIOD_QUARTERLY + sLineSeparator
				+ sID_maxPeriodSporadic + "=" + 24 + sLineSeparator
				+ sID_maxDayOccasional + "=" + 3 + sLineSeparator
				+ sID_maxPeriodOccasional + "=" + 120
				+ sLineSeparator + sID_AdditionalUserProperties + "=" + "pxRequestor.pxOrgUnit,pxRequestor.pxOrgDivision"
				+ sLineSeparator + sID_AccountingTimeZoneName + "=" + "GMT"
				+ sLineSeparator + sID_AccountingFirstDayOfWeek + "=" + 6 + sLineSeparator + sID_RuleUseForcesRegular + "="
					+ "false" + sLineSeparator + sID_AuthenticatedServiceByUser + "=" + "true"
					+ sLineSeparator + sID_ServiceInvocationGranularity + "=" + 2 + sLineSeparator + sID_RetainHourly + "="
					+ 8 + sLineSeparator + sID_RetainDaily + "=" + 366 + sLineSeparator
				);
		// SP=8, OD=3, OP=20 on a monthly period: Occasional covers 9-20 hours per period, Regular
		// starts at 21; FD=7 selects Saturday and SG=1 the service-type line.
		datum.put("test3", "IT=INTERNAL TEST test3 license parameters" + sLineSeparator
				+ sID_MeasurementPeriod + "=" + MEASUREMENT_PERIOD_MONTHLY + sLineSeparator
				+ sID_maxPeriodSporadic + "=" + 8 + sLineSeparator
				+ sID_maxDayOccasional + "=" + 3 + sLineSeparator
				+ sID_maxPeriodOccasional + "=" + 20
				+ sLineSeparator + sID_AdditionalUserProperties + "=" + "pxRequestor.pxOrgUnit,pxRequestor.pxOrgDivision"
				+ sLineSeparator + sID_AccountingTimeZoneName + "=" + "GMT"
				+ sLineSeparator + sID_AccountingFirstDayOfWeek + "=" + 7 + sLineSeparator + sID_RuleUseForcesRegular + "="
					+ "true" + sLineSeparator + sID_AuthenticatedServiceByUser + "=" + "false"
					+ sLineSeparator + sID_ServiceInvocationGranularity + "=" + 1 + sLineSeparator + sID_RetainHourly + "="
					+ 8 + sLineSeparator + sID_RetainDaily + "=" + 366 + sLineSeparator
				);
		gDefaultLicenseStrings = datum;
	}

}
