/*
 * Holds the parameters that drive license-usage tracking: the measurement period, hour limits per
 * user type, accounting options and two signatures over different groups of fields. getInstance
 * picks a key name, reads the key text from a Data-Admin-License instance or from built-in
 * defaults, and passes it to importLicense. importLicense parses the text as Properties, checks
 * each value through LicenseUtil, and builds the user-type table with createUserTypes.
 * mPegaSignature is a DSA signature over the period, limits and issuer fields, checked against an
 * embedded public key; mCustSignature is a digest over the customer options. The default instance
 * is cached statically, and its derived values are written to Log-License-Parameters whenever
 * their stored digest differs.
 */
package com.lanritec.belvarex.license;

import com.lanritec.ibm.icu.text.DateFormatSymbols;
import com.lanritec.belvarex.crypto.PRCipher;
import com.lanritec.belvarex.crypto.PRCryptoImpl;
import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.CryptographicException;
import com.lanritec.belvarex.pub.context.PRNode;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.Base64Util;
import com.lanritec.belvarex.util.PRCryptoUtils;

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
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.crypto.Cipher;

/**
 * Information that controls license compliance tracking and calculation.
 */
public class LicenseParameters {

    public static final String COPYRIGHT = "Copyright (c) 2006  Example Software Inc.";
    /**
     * The value is whatever ModuleVersion.register returns for the revision string, and the call
     * runs during class initialisation.
     */
    public static final String VERSION = ModuleVersion.register("$Id: LicenseParameters.java,v 1.24 2007/03/15 14:26:47 builduser Exp $");

    /**
     * Used for database problems in getInstance and populateParametersTable, and for
     * SignatureException in validatePegaSignature.
     */
    private static final LogHelper oLog = new LogHelper(LicenseParameters.class);

    /**
     * The period is stored as a single character under the MP key. populateParametersTable records
     * HOURLY and DAILY as WEEKLY. Only MONTHLY and QUARTERLY make
     * formatLicenseParametersForDisplay print the per-user-type limits table.
     */
    public static final char MEASUREMENT_PERIOD_HOURLY = 'H';
    public static final char MEASUREMENT_PERIOD_DAILY = 'D';
    public static final char MEASUREMENT_PERIOD_WEEKLY = 'W';
    public static final char MEASUREMENT_PERIOD_MONTHLY = 'M';
    public static final char MEASUREMENT_PERIOD_QUARTERLY = 'Q';

    /**
     * Each level adds a finer breakdown of service invocation counts: everything together, then by
     * type, then type and package, then type, package and name. formatLicenseKey writes SG only
     * when the level is above zero.
     */
    public static final int SERVICE_GRANULARITY_ALL = 0;
    public static final int SERVICE_GRANULARITY_TYPE = 1;
    public static final int SERVICE_GRANULARITY_PACKAGE = 2;
    public static final int SERVICE_GRANULARITY_NAME = 3;

    /**
     * Used as the regular user's maximum hours per period. The display prints "unlimited" only for
     * values strictly above 9000, so this value itself shows as the number 9000.
     */
    public static final int UNLIMITED_HOURS = 9000;

    /**
     * Two-letter property keys of the license key text. importLicense reads them, formatLicenseKey
     * writes them and the built-in defaults use them, so a renamed key breaks existing key text in
     * all three places.
     */
    private static final String sID_MeasurementPeriod = "MP";
    private static final String sID_RuleUseForcesRegular = "RU";
    private static final String sID_AuthenticatedServiceByUser = "AS";
    private static final String sID_maxPeriodSporadic = "SP";
    private static final String sID_maxPeriodOccasional = "OP";
    private static final String sID_maxDayOccasional = "OD";
    private static final String sID_usageType = "UT";
    private static final String sID_AdditionalUserProperties = "UP";
    private static final String sID_AccountingTimeZoneName = "TZ";
    private static final String sID_AccountingFirstDayOfWeek = "FD";
    private static final String sID_ServiceInvocationGranularity = "SG";
    private static final String sID_RetainHourly = "RH";
    private static final String sID_RetainDaily = "RD";

    /**
     * Identity and audit keys are copied as given without validation. IT, PO and PD are part of
     * the string that mPegaSignature signs. UO and UD are in neither signature.
     */
    private static final String sID_IssuedTo = "IT";
    private static final String sID_PegaOp = "PO";
    private static final String sID_PegaDateTime = "PD";
    private static final String sID_UserOp = "UO";
    private static final String sID_UserDateTime = "UD";

    /**
     * The signature values are kept out of the data each signature covers, so a stored signature
     * can be compared with one computed from the remaining fields.
     */
    private static final String sID_PegaSignature = "PS";
    private static final String sID_CustSignature = "CS";

    // user type array offsets
    private static final int IDX_SPORADIC = 0;
    /**
     * Fixed positions in the array built by createUserTypes. generateParametersTableData reads the
     * OCCASIONAL and REGULAR entries through these indices, so the order must stay sporadic,
     * occasional, regular.
     */
    private static final int IDX_OCCASIONAL = 1;
    private static final int IDX_REGULAR = 2;

    /**
     * Puts a line break after every key=value line. Properties.load accepts \n, \r\n and \r, so
     * key text written on one platform still parses on another.
     */
    private static final String sLineSeparator = System.getProperty("line.separator");

    /**
     * Filled only by an unnamed getInstance call, under the class lock. It is never reset, so
     * later unnamed calls return the same object even if the stored license changes.
     */
    private static LicenseParameters gDefaultParameters = null;
    /**
     * Maps names such as "default" and "test2" to complete key text. getInstance uses it when
     * there is no thread context, when no stored license is found, or when the stored key is
     * empty.
     */
    private static final Map gDefaultLicenseStrings;

    /**
     * Base64 form of the wrapped DSA public key that validatePegaSignature verifies against. It is
     * only ever decoded and unwrapped, never parsed as text.
     */
    private static final String sPublicKeyForSignature =
              "2KmXDpc1N1aOQ7CxGF82pRxu04nTR6ny1KeNIRMSAqAXGyWie05QiftxeirbaDbeJA2Q9K+ZJbb8\n"
            + "xkzqj2Gc8/9EXQhPLAUH0iw85qmnyQOllAcinJ4V0LDCpnERCtGzAttwl4OvBTyKEc18BwFfJDPl\n"
            + "QX9rfRqiYOX2CTnP2sJ4h0Jd7O1nNPTl9II5aOSrjemewmuZPJRr/oF8RYMjjX5kq2ZtjTP1h3IU\n"
            + "/Xrd9LzSrJjOpyeZXt+H1d7PwjtMvAfUcqyC2iIboebbnJEqD6IdNKZXTSeo3nU3Jf5iOop5JXrT\n"
            + "wyT6XMOHyoSiCiqiblpqwX+lUslMxLVLvTVxszaRe8XBRrq/5s/Xy8rUH4xFSv5CV4qZn1IgI3w8\n"
            + "qmQk7G+PfD4lc6dLZ2sw8MJ3NDrkwvdOPQRuUmE9iAFQGbBYlrz3+9k+CMqKSLIxZQQmRigAK4Hn\n"
            + "H10LzNsVha1q45NVcYfgxgc/XvSFOhJe/tvDEmSVB28rWz1N5qSj7DysxUkqCoiv12TIIaB2ig5Q\n"
            + "kxtRc3/X+u8SwUOmWtaLTSW0cDOfSyapCzQOqsox9uQxqPJUL5MAyWmzQtCGpW02Rg==";
    /**
     * The decoded wrapped key bytes. They are passed to pegacipher.unwrap on every verification
     * rather than kept as a PublicKey.
     */
    private static final byte[] gPublicKeyForSignature;

    static {

        // Decoded once at class load. Every later call to validatePegaSignature, including those
        // from the constructor and importLicense, depends on this having run.
        gPublicKeyForSignature = Base64Util.decodeToByteArray(sPublicKeyForSignature);

        Map datum = new HashMap();

        // Monthly terms with occasional users capped at 3 hours a day and 9000 per period; there
        // are no SP, UT or signature lines. With no PS or CS, importLicense leaves both
        // mPegaSigned and mCustSigned false, because validatePegaSignature skips null signatures
        // and a computed digest never equals null. The empty UP leaves the additional properties
        // null.
        datum.put("default",
                new StringBuffer()
                        .append(sID_IssuedTo).append("=").append("Default license parameters").append(sLineSeparator)
                        .append(sID_MeasurementPeriod).append("=").append(MEASUREMENT_PERIOD_MONTHLY).append(sLineSeparator)
                        .append(sID_maxDayOccasional).append("=").append("3").append(sLineSeparator)
                        .append(sID_maxPeriodOccasional).append("=").append("9000").append(sLineSeparator)
                        .append(sID_AdditionalUserProperties).append("=").append(sLineSeparator)
                        .append(sID_AccountingTimeZoneName).append("=").append("GMT").append(sLineSeparator)
                        .append(sID_AccountingFirstDayOfWeek).append("=").append(Calendar.SUNDAY).append(sLineSeparator)
                        .append(sID_RuleUseForcesRegular).append("=").append("true").append(sLineSeparator)
                        .append(sID_AuthenticatedServiceByUser).append("=").append("true").append(sLineSeparator)
                        .append(sID_ServiceInvocationGranularity).append("=").append(SERVICE_GRANULARITY_ALL).append(sLineSeparator)
                        .append(sID_RetainHourly).append("=").append("8").append(sLineSeparator)
                        .append(sID_RetainDaily).append("=").append("366").append(sLineSeparator)
                        .toString()
        );

        // No hour-limit keys at all. Whatever the validators return for missing SP, OD and OP
        // decides the user-type table, and the hourly period suppresses that table in the display.
        datum.put("testhourly",
                new StringBuffer()
                        .append(sID_IssuedTo).append("=").append("INTERNAL TEST hourly license parameters").append(sLineSeparator)
                        .append(sID_MeasurementPeriod).append("=").append(MEASUREMENT_PERIOD_HOURLY).append(sLineSeparator)
                        .append(sID_AdditionalUserProperties).append("=").append(sLineSeparator)
                        .append(sID_AccountingTimeZoneName).append("=").append("GMT").append(sLineSeparator)
                        .append(sID_AccountingFirstDayOfWeek).append("=").append(Calendar.SUNDAY).append(sLineSeparator)
                        .append(sID_RuleUseForcesRegular).append("=").append("true").append(sLineSeparator)
                        .append(sID_AuthenticatedServiceByUser).append("=").append("true").append(sLineSeparator)
                        .append(sID_ServiceInvocationGranularity).append("=").append(SERVICE_GRANULARITY_ALL).append(sLineSeparator)
                        .append(sID_RetainHourly).append("=").append("8").append(sLineSeparator)
                        .append(sID_RetainDaily).append("=").append("366").append(sLineSeparator)
                        .toString()
        );

        // Same layout as testhourly, with the daily period code. populateParametersTable would
        // record it as W.
        datum.put("testdaily",
                new StringBuffer()
                        .append(sID_IssuedTo).append("=").append("INTERNAL TEST daily license parameters").append(sLineSeparator)
                        .append(sID_MeasurementPeriod).append("=").append(MEASUREMENT_PERIOD_DAILY).append(sLineSeparator)
                        .append(sID_AdditionalUserProperties).append("=").append(sLineSeparator)
                        .append(sID_AccountingTimeZoneName).append("=").append("GMT").append(sLineSeparator)
                        .append(sID_AccountingFirstDayOfWeek).append("=").append(Calendar.SUNDAY).append(sLineSeparator)
                        .append(sID_RuleUseForcesRegular).append("=").append("true").append(sLineSeparator)
                        .append(sID_AuthenticatedServiceByUser).append("=").append("true").append(sLineSeparator)
                        .append(sID_ServiceInvocationGranularity).append("=").append(SERVICE_GRANULARITY_ALL).append(sLineSeparator)
                        .append(sID_RetainHourly).append("=").append("8").append(sLineSeparator)
                        .append(sID_RetainDaily).append("=").append("366").append(sLineSeparator)
                        .toString()
        );

        // Same layout again, with the weekly period code. None of these three test periods prints
        // the user-type table.
        datum.put("testweekly",
                new StringBuffer()
                        .append(sID_IssuedTo).append("=").append("INTERNAL TEST weekly license parameters").append(sLineSeparator)
                        .append(sID_MeasurementPeriod).append("=").append(MEASUREMENT_PERIOD_WEEKLY).append(sLineSeparator)
                        .append(sID_AdditionalUserProperties).append("=").append(sLineSeparator)
                        .append(sID_AccountingTimeZoneName).append("=").append("GMT").append(sLineSeparator)
                        .append(sID_AccountingFirstDayOfWeek).append("=").append(Calendar.SUNDAY).append(sLineSeparator)
                        .append(sID_RuleUseForcesRegular).append("=").append("true").append(sLineSeparator)
                        .append(sID_AuthenticatedServiceByUser).append("=").append("true").append(sLineSeparator)
                        .append(sID_ServiceInvocationGranularity).append("=").append(SERVICE_GRANULARITY_ALL).append(sLineSeparator)
                        .append(sID_RetainHourly).append("=").append("8").append(sLineSeparator)
                        .append(sID_RetainDaily).append("=").append("366").append(sLineSeparator)
                        .toString()
        );

        // Quarterly terms with SP=23, OD=0 and OP=119. createUserTypes gives Sporadic up to 23
        // hours per period. Occasional gets at least 24 and at most 119 hours per period, and a
        // 25-hour daily cap because OD is 0. Regular has no daily minimum and a period minimum of
        // 24. If validateUsageType yields "Daily" for the absent UT, importLicense's override
        // replaces OD with 3 and OP with 0.
        datum.put("test1",
                new StringBuffer()
                        .append(sID_IssuedTo).append("=").append("INTERNAL TEST test1 license parameters").append(sLineSeparator)
                        .append(sID_MeasurementPeriod).append("=").append(MEASUREMENT_PERIOD_QUARTERLY).append(sLineSeparator)
                        .append(sID_maxPeriodSporadic).append("=").append("23").append(sLineSeparator)
                        .append(sID_maxDayOccasional).append("=").append("0").append(sLineSeparator)
                        .append(sID_maxPeriodOccasional).append("=").append("119").append(sLineSeparator)
                        .append(sID_AdditionalUserProperties).append("=").append("pxRequestor.pxOrgUnit").append(sLineSeparator)
                        .append(sID_AccountingTimeZoneName).append("=").append("GMT").append(sLineSeparator)
                        .append(sID_AccountingFirstDayOfWeek).append("=").append(Calendar.SUNDAY).append(sLineSeparator)
                        .append(sID_RuleUseForcesRegular).append("=").append("false").append(sLineSeparator)
                        .append(sID_AuthenticatedServiceByUser).append("=").append("true").append(sLineSeparator)
                        .append(sID_ServiceInvocationGranularity).append("=").append(SERVICE_GRANULARITY_ALL).append(sLineSeparator)
                        .append(sID_RetainHourly).append("=").append("8").append(sLineSeparator)
                        .append(sID_RetainDaily).append("=").append("366").append(sLineSeparator)
                        .toString()
        );

        // SP=24, OD=3 and OP=120 give Occasional 0 to 3 hours a day and 25 to 120 hours per
        // period, and Regular 4 to 25 hours a day with at least 25 per period. The week starts on
        // Friday, counts are kept by package and two requestor properties are recorded.
        datum.put("test2",
                new StringBuffer()
                        .append(sID_IssuedTo).append("=").append("INTERNAL TEST test2 license parameters").append(sLineSeparator)
                        .append(sID_MeasurementPeriod).append("=").append(MEASUREMENT_PERIOD_QUARTERLY).append(sLineSeparator)
                        .append(sID_maxPeriodSporadic).append("=").append("24").append(sLineSeparator)
                        .append(sID_maxDayOccasional).append("=").append("3").append(sLineSeparator)
                        .append(sID_maxPeriodOccasional).append("=").append("120").append(sLineSeparator)
                        .append(sID_AdditionalUserProperties).append("=").append("pxRequestor.pxOrgUnit,pxRequestor.pxOrgDivision").append(sLineSeparator)
                        .append(sID_AccountingTimeZoneName).append("=").append("GMT").append(sLineSeparator)
                        .append(sID_AccountingFirstDayOfWeek).append("=").append(Calendar.FRIDAY).append(sLineSeparator)
                        .append(sID_RuleUseForcesRegular).append("=").append("false").append(sLineSeparator)
                        .append(sID_AuthenticatedServiceByUser).append("=").append("true").append(sLineSeparator)
                        .append(sID_ServiceInvocationGranularity).append("=").append(SERVICE_GRANULARITY_PACKAGE).append(sLineSeparator)
                        .append(sID_RetainHourly).append("=").append("8").append(sLineSeparator)
                        .append(sID_RetainDaily).append("=").append("366").append(sLineSeparator)
                        .toString()
        );

        // SP=8, OD=3 and OP=20 give Sporadic up to 8 hours, Occasional 0 to 3 per day and 9 to 20
        // per period, and Regular from 4 hours a day and 9 per period. AS is false and counts are
        // kept by service type.
        datum.put("test3",
                new StringBuffer()
                        .append(sID_IssuedTo).append("=").append("INTERNAL TEST test3 license parameters").append(sLineSeparator)
                        .append(sID_MeasurementPeriod).append("=").append(MEASUREMENT_PERIOD_MONTHLY).append(sLineSeparator)
                        .append(sID_maxPeriodSporadic).append("=").append("8").append(sLineSeparator)
                        .append(sID_maxDayOccasional).append("=").append("3").append(sLineSeparator)
                        .append(sID_maxPeriodOccasional).append("=").append("20").append(sLineSeparator)
                        .append(sID_AdditionalUserProperties).append("=").append("pxRequestor.pxOrgUnit,pxRequestor.pxOrgDivision").append(sLineSeparator)
                        .append(sID_AccountingTimeZoneName).append("=").append("GMT").append(sLineSeparator)
                        .append(sID_AccountingFirstDayOfWeek).append("=").append(Calendar.SATURDAY).append(sLineSeparator)
                        .append(sID_RuleUseForcesRegular).append("=").append("true").append(sLineSeparator)
                        .append(sID_AuthenticatedServiceByUser).append("=").append("false").append(sLineSeparator)
                        .append(sID_ServiceInvocationGranularity).append("=").append(SERVICE_GRANULARITY_TYPE).append(sLineSeparator)
                        .append(sID_RetainHourly).append("=").append("8").append(sLineSeparator)
                        .append(sID_RetainDaily).append("=").append("366").append(sLineSeparator)
                        .toString()
        );

        // The static final field is assigned once, after all entries are in place. The shown code
        // only reads the map afterwards.
        gDefaultLicenseStrings = datum;
    }

    /**
     * One row of hour limits for a named user type. It is an inner class, so each instance belongs
     * to a LicenseParameters instance. Its fields are public and mutable, and mergeKeysAndSignCust
     * copies references, so two keys can share the same row objects.
     */
    public class MeasuredUserType {
        public String mTypeName;
        public int mMinHoursPerDay;
        public int mMaxHoursPerDay;
        public int mMinHoursPerPeriod;
        public int mMaxHoursPerPeriod;

        /**
         * Stores the four bounds as given. createUserTypes decides all values, including 25 for an
         * unlimited daily cap and UNLIMITED_HOURS for regular users.
         */
        public MeasuredUserType(String aName, int aMinHoursPerDay, int aMaxHoursPerDay, int aMinHoursPerPeriod, int aMaxHoursPerPeriod) {
            mTypeName = aName;
            mMinHoursPerDay = aMinHoursPerDay;
            mMaxHoursPerDay = aMaxHoursPerDay;
            mMinHoursPerPeriod = aMinHoursPerPeriod;
            mMaxHoursPerPeriod = aMaxHoursPerPeriod;
        }
    }

    /**
     * One of the MEASUREMENT_PERIOD_* characters. It is included in both the mPegaSignature string
     * and the parameters-table digest.
     */
    private char mMeasurementPeriod;
    /**
     * These entries are counted from the end of mUserTypes: the display starts at length minus
     * this value. So 1 shows only Regular, 2 adds Occasional, and 3 shows all three.
     */
    private int mNumUserTypesValid;                   // # of used entries in mUserTypes
    private MeasuredUserType[] mUserTypes;            // User types used with this measurement period
    private int mMaxPeriodSporadic;                   // Maximum hours per period for a sporadic user (0 if none)
    private int mMaxPeriodOccasional;                 // Maximum hours per period for an occasional user
    private int mMaxDayOccasional;                    // Maximum hours per day for any single occasional user
    private boolean mRuleUseForcesRegular;            // Anyone editing a rule is classified as a regular user
    private boolean mAuthenticatedServiceByUser;      // Count authenticated web service calls as hours for the authenticated user
    /**
     * importLicense and formatLicenseParametersForDisplay call equals on this value, so both rely
     * on it being non-null. It is part of neither signature.
     */
    private String mUsageType;                        // Are we doing daily/period based calculations
    private String[] mAdditionalUserProperties;       // Additional properties to record per-user in hourly data (NULL if none)
    /**
     * importLicense always sets this to "GMT", whatever the TZ line holds.
     */
    private String mAccountingTimeZoneName;           // Tracking data is broken down into hourly buckets in this time zone
    private int mAccountingFirstDayOfWeek;            // Weekly data begins on this day of the week
    private int mServiceInvocationGranularity;        // One of the SERVICE_GRANULARITY_* levels
    private int mRetainHourly;                        // Hourly data is retained for this number of days
    private int mRetainDaily;                         // Daily data is retained for this number of days

    private String mIssuedTo;                         // who the license was issued to
    private String mPegaOp;                           // the BelvaRex operator who created license parameters
    private String mPegaDateTime;                     // when the BelvaRex operator created license parameters

    private String mUserOp;                           // the user operator who entered license parameters
    private String mUserDateTime;                     // when the user operator entered license parameters

    /**
     * Signature text as read from PS, or as produced by computePegaSignature. It may be null.
     */
    private String mPegaSignature;                    // signature by BelvaRex operator
    /**
     * Computed, not read from the key. Every path that changes the signed fields recomputes it:
     * the constructor, importLicense, mergeKeysAndSignCust and signKey.
     */
    private boolean mPegaSigned;                      // true if signed by BelvaRex operator
    private String mCustSignature;                    // signature by user operator
    private boolean mCustSigned;                      // true if signature by user operator

    /**
     * Private constructor
     */
    private LicenseParameters () {
    }

    /**
     * Internal constructor that populates all values.
     */
    LicenseParameters(
                        char aMeasurementPeriod,
                        boolean aRuleUseForcesRegular,
                        boolean aAuthenticatedServiceByUser,
                        int maxPeriodSporadic,
                        int maxPeriodOccasional,
                        int maxDayOccasional,
                        String aUsageType,
                        String[] aAdditionalUserProperties,
                        String aAccountingTimeZoneName,
                        int aAccountingFirstDayOfWeek,
                        int aServiceInvocationGranularity,
                        int aRetainHourly,
                        int aRetainDaily,
                        String aIssuedTo,
                        String aPegaOp,
                        String aPegaDateTime,
                        String aUserOp,
                        String aUserDateTime,
                        String aPegaSignature,
                        String aCustSignature)
    {
        // No LicenseUtil checks run in this constructor, so values are stored exactly as passed.
        mMeasurementPeriod = aMeasurementPeriod;
        mRuleUseForcesRegular = aRuleUseForcesRegular;
        mAuthenticatedServiceByUser = aAuthenticatedServiceByUser;

        mMaxPeriodSporadic = maxPeriodSporadic;
        mMaxPeriodOccasional = maxPeriodOccasional;
        mMaxDayOccasional = maxDayOccasional;

        // The user-type table is built from the three limit arguments, so it always agrees with
        // the limit fields assigned just above.
        createUserTypes(maxPeriodSporadic, maxPeriodOccasional, maxDayOccasional);

        mUsageType = aUsageType;
        mAdditionalUserProperties = aAdditionalUserProperties;
        mAccountingTimeZoneName = aAccountingTimeZoneName;
        mAccountingFirstDayOfWeek = aAccountingFirstDayOfWeek;
        mServiceInvocationGranularity = aServiceInvocationGranularity;
        mRetainHourly = aRetainHourly;
        mRetainDaily = aRetainDaily;

        mIssuedTo = aIssuedTo;
        mPegaOp = aPegaOp;
        mPegaDateTime = aPegaDateTime;

        mUserOp = aUserOp;
        mUserDateTime = aUserDateTime;

        mPegaSignature = aPegaSignature;
        mCustSignature = aCustSignature;

        // Runs last because both checks read fields assigned above. It verifies the supplied
        // signatures against those values and never creates new ones.
        mPegaSigned = validatePegaSignature();
        mCustSigned = validateCustSignature();
    }

    /**
     * Get the current license parameters. Includes access to the Data-Admin-License
     * class to read in the active license key and read/create the Log-License-Parameters
     * instance for the current node.
     * <p>
     * This method always caches its result.
     *
     * @return the current license parameters
     */
    public static LicenseParameters getInstance() {
        // A null name makes getInstance(String) take the cached default path.
        return getInstance(null);
    }

    /**
     * Get the license parameters by license key name.
     * <p>
     * If no license key is specified then the default cached object may be returned.
     * Otherwise the specified license is retrieved, and if it's not found then the
     * default license parameters are used.
     *
     * @param aName - the name of the license key data to be read, or NULL for the default
     * @return license parameters for the specified key
     */
    static synchronized LicenseParameters getInstance(String aName) {
        // Caching happens only when the caller gave no name. An explicit getInstance("default")
        // parses fresh every time and never updates gDefaultParameters or the parameters table.
        boolean setDefault = false;

        // An empty name is treated like null.
        if (aName == null || aName.length() == 0) {
            if (gDefaultParameters != null) {
                return gDefaultParameters;
            }
            setDefault = true;

            // The key name comes from .pxAdminSystem.pyLicenseKeyName on the node's pxProcess
            // page. A missing node, page or property falls back to "default".
            PRNode node = PREnvironment.getNodeContainer();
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
        // A null thread, as when main runs outside a server, means only the built-in strings are
        // consulted.
        PRThread thr = ThreadContainer.get();
        Database db = null;

        if (thr == null) {
            licenseData = (String) gDefaultLicenseStrings.get(aName);
        } else {
            db = thr.getDatabase();

            ClipboardPage page = null;
            try {
                // Looks up the Data-Admin-License instance whose pyName is the resolved key name.
                page = thr.createPage("Data-Admin-License", "");
                page.putString("pyName", aName);

                page = db.open(page, false);
            } catch (DatabaseException e) {
                // A lookup failure falls back to the built-in entry with the same name. For
                // example, "test2" still resolves even when no such instance is stored.
                oLog.warnForced("License key not found: " + aName, e);
                page = null;
            } catch (InvalidParameterException e) {
                // Returns null and leaves gDefaultParameters unset, so the next unnamed call tries
                // again. Callers must handle a null result.
                oLog.warnForced("Database is missing license related classes - license tracking will be disabled.", e);
                return null;
            }

            // When the instance exists but has no pyActiveLicenseKey, the text stays null. It then
            // falls through to the "default" built-in below, not to a built-in with the same name.
            if (page != null) {
                licenseData = page.getStringIfPresent("pyActiveLicenseKey");
            } else {
                licenseData = (String) gDefaultLicenseStrings.get(aName);
            }
        }

        // Last fallback for null or empty text. The inner rebuild produces the same text as the
        // static "default" entry and is reached only if the map lacks that entry.
        if (licenseData == null || licenseData.length() == 0) {
            licenseData = (String) gDefaultLicenseStrings.get("default");
            if (licenseData == null || licenseData.length() == 0) {
                licenseData = new StringBuffer()
                        .append(sID_IssuedTo).append("=").append("Default license parameters").append(sLineSeparator)
                        .append(sID_MeasurementPeriod).append("=").append(MEASUREMENT_PERIOD_MONTHLY).append(sLineSeparator)
                        .append(sID_maxDayOccasional).append("=").append("3").append(sLineSeparator)
                        .append(sID_maxPeriodOccasional).append("=").append("9000").append(sLineSeparator)
                        .append(sID_AdditionalUserProperties).append("=").append(sLineSeparator)
                        .append(sID_AccountingTimeZoneName).append("=").append("GMT").append(sLineSeparator)
                        .append(sID_AccountingFirstDayOfWeek).append("=").append(Calendar.SUNDAY).append(sLineSeparator)
                        .append(sID_RuleUseForcesRegular).append("=").append("true").append(sLineSeparator)
                        .append(sID_AuthenticatedServiceByUser).append("=").append("true").append(sLineSeparator)
                        .append(sID_ServiceInvocationGranularity).append("=").append(SERVICE_GRANULARITY_ALL).append(sLineSeparator)
                        .append(sID_RetainHourly).append("=").append("8").append(sLineSeparator)
                        .append(sID_RetainDaily).append("=").append("366").append(sLineSeparator)
                        .toString();
            }
        }

        // A null page means validation problems are not attached to any clipboard page.
        LicenseParameters lp = importLicense(licenseData, null);

        // Only the unnamed lookup caches its result. It writes the table only when a thread and
        // database exist, which holds whenever a stored license was attempted.
        if (setDefault) {
            gDefaultParameters = lp;

            if (thr != null && db != null) {
                // Runs inside the synchronized method, so the table is checked and written once
                // per cache fill.
                lp.populateParametersTable(thr, db);
            }
        }

        return lp;
    }

    /**
     * Import a license key by reading in its properties and verifying that they are
     * all valid. If invalid data is encountered then a problem report is appended
     * to the optional specified page.
     *
     * @throws IllegalArgumentException
     */
    static LicenseParameters importLicense(String aLicense, ClipboardPage aPage) throws IllegalArgumentException {

        // Parsing is attempted even for partial input: a read failure only records a message. The
        // Properties object keeps whatever was loaded before the failure.
        String errorMessage = null;
        Throwable errorThrowable = null;
        Properties prop = new Properties();

        try {
            // A null aLicense fails here before any validation runs.
            InputStream istr = new ByteArrayInputStream(aLicense.getBytes("UTF-8"));
            prop.load(istr);
        } catch (UnsupportedEncodingException e) {
            errorMessage = "Bad file encoding UTF-8";
            errorThrowable = e;
        } catch (IOException e) {
            errorMessage = "Unable to read license data";
            errorThrowable = e;
        }

        // A load failure is reported, and processing continues if reportProblem returns. Every
        // validator below then sees missing values and applies its own handling.
        if (errorMessage != null) {
            LicenseUtil.reportProblem(aPage, null, errorMessage, errorThrowable);
        }

        // load properties from the input license key
        LicenseParameters lp = new LicenseParameters();

        String value = null;

        // Verify measurement period
        value = prop.getProperty(sID_MeasurementPeriod);
        // Each validator receives the property key so a report on aPage can name the offending
        // entry.
        lp.mMeasurementPeriod = LicenseUtil.validateMeasurementPeriod(value, aPage, sID_MeasurementPeriod);

        // service and rule use flags
        value = prop.getProperty(sID_AuthenticatedServiceByUser);
        // formatLicenseKey writes RU and AS only when true. On re-import a false flag is always a
        // missing value passed to validateBoolean.
        lp.mAuthenticatedServiceByUser = LicenseUtil.validateBoolean(value);
        value = prop.getProperty(sID_RuleUseForcesRegular);
        lp.mRuleUseForcesRegular = LicenseUtil.validateBoolean(value);

        // hours limits - required based on measurement period
        value = prop.getProperty(sID_maxPeriodSporadic);
        // All three limits are read before validateHourRelationships because that check compares
        // them with each other.
        lp.mMaxPeriodSporadic = LicenseUtil.validateIntegerPeriod(value, aPage, sID_maxPeriodSporadic, "Invalid max hours per period");

        value = prop.getProperty(sID_maxDayOccasional);
        lp.mMaxDayOccasional = LicenseUtil.validateIntegerPeriod(value, aPage, sID_maxDayOccasional, "Invalid max hours per day");

        value = prop.getProperty(sID_maxPeriodOccasional);
        lp.mMaxPeriodOccasional = LicenseUtil.validateIntegerPeriod(value, aPage, sID_maxPeriodOccasional, "Invalid max hours per period");

        // Its result is ignored. It can only report problems, not change the values.
        LicenseUtil.validateHourRelationships(lp.mMeasurementPeriod, lp.mMaxPeriodSporadic, lp.mMaxPeriodOccasional, lp.mMaxDayOccasional, aPage);

        value = prop.getProperty(sID_usageType);
        // The usage type must be known before the override below, which tests it with equals.
        lp.mUsageType = LicenseUtil.validateUsageType(value, aPage, sID_usageType);

        // daily usage without an occasional daily cap gets fixed monthly/quarterly settings
        if (lp.mUsageType.equals("Daily") && lp.mMaxDayOccasional == 0 && (lp.mMeasurementPeriod == MEASUREMENT_PERIOD_MONTHLY || lp.mMeasurementPeriod == MEASUREMENT_PERIOD_QUARTERLY)) {
            lp.mAuthenticatedServiceByUser = true;
            lp.mRuleUseForcesRegular = true;
            lp.mMaxDayOccasional = 3;
            lp.mMaxPeriodOccasional = 0;

            if (aPage != null) {
                aPage.putString("pyIssuedTo", "Customer");
                aPage.putString("pyOccasionalMaxHoursDay", "3");
                aPage.putString("pyAuthServiceByUser", "true");
                aPage.putString("pyRuleUseForcesRegular", "true");
            }
        }

        // create the user types
        lp.createUserTypes(lp.mMaxPeriodSporadic, lp.mMaxPeriodOccasional, lp.mMaxDayOccasional);

        // timezone is always GMT
        lp.mAccountingTimeZoneName = "GMT";

        // first day of week - required or defaulted if invalid
        value = prop.getProperty(sID_AccountingFirstDayOfWeek);
        lp.mAccountingFirstDayOfWeek = LicenseUtil.validate1stDayOfWeek(value, aPage, sID_AccountingFirstDayOfWeek);

        // audit data granularity
        value = prop.getProperty(sID_ServiceInvocationGranularity);
        lp.mServiceInvocationGranularity = LicenseUtil.validateServiceReportingGranularity(value, aPage, sID_ServiceInvocationGranularity);

        // additional user property list - optional
        value = prop.getProperty(sID_AdditionalUserProperties);
        // The list is split on spaces, tabs and commas, and StringTokenizer drops empty tokens, so
        // "a,,b c" gives three names. A value made only of separators gives no tokens and leaves
        // the field null.
        if (value != null && value.length() > 0) {
            StringTokenizer st = new StringTokenizer(value, " \t,");
            int num = st.countTokens();
            if (num > 0) {
                int idx = 0;
                String[] addProps = new String[num];
                while (st.hasMoreTokens()) {
                    String val = st.nextToken();
                    addProps[idx++] = val;
                }
                // The array is stored whether or not validateUserProperties reports a problem.
                LicenseUtil.validateUserProperties(addProps, aPage);
                lp.mAdditionalUserProperties = addProps;
            }
        } else {
            lp.mAdditionalUserProperties = null;
        }

        // retention periods in days
        value = prop.getProperty(sID_RetainHourly);
        // Retention periods in days go through the same integer validator as the hour limits, each
        // with its own message.
        lp.mRetainHourly = LicenseUtil.validateIntegerPeriod(value, aPage, sID_RetainHourly, "Invalid hourly data retention period");

        value = prop.getProperty(sID_RetainDaily);
        lp.mRetainDaily = LicenseUtil.validateIntegerPeriod(value, aPage, sID_RetainDaily, "Invalid daily data retention period");

        // Who it was issued to - optional
        lp.mIssuedTo = prop.getProperty(sID_IssuedTo);
        // Only a missing IT gets the default text. An empty IT stays empty, and formatLicenseKey
        // then omits it.
        lp.mIssuedTo = (lp.mIssuedTo != null) ? lp.mIssuedTo : "Default license parameters";

        // who and when - optional
        lp.mPegaOp = prop.getProperty(sID_PegaOp);
        lp.mPegaDateTime = prop.getProperty(sID_PegaDateTime);

        lp.mUserOp = prop.getProperty(sID_UserOp);
        lp.mUserDateTime = prop.getProperty(sID_UserDateTime);

        // signatures - optional
        lp.mPegaSignature = prop.getProperty(sID_PegaSignature);
        lp.mCustSignature = prop.getProperty(sID_CustSignature);

        // The two checks are independent, so their order does not matter. Each returns false when
        // its signature property is absent.
        lp.mCustSigned = lp.validateCustSignature();
        lp.mPegaSigned = lp.validatePegaSignature();

        return lp;
    }

    /**
     * Copy the Pega-controlled signed properties of master key <code>aPega</code>
     * into this key. This will sign this key as well if it has NOT inherited
     * the customer signature of <code>aPega</code>.
     *
     * @param aPega
     */
    void mergeKeysAndSignCust(LicenseParameters aPega) {
        // Cleared only when the customer signature can be inherited unchanged from aPega.
        boolean doCustSignature = true;

        // With a null aPega, only the customer signature of this key is recomputed.
        if (aPega != null) {

            // obtain pointers to all important properties from master
            mMeasurementPeriod = aPega.mMeasurementPeriod;
            mRuleUseForcesRegular = aPega.mRuleUseForcesRegular;
            mAuthenticatedServiceByUser = aPega.mAuthenticatedServiceByUser;

            mMaxPeriodSporadic = aPega.mMaxPeriodSporadic;
            mMaxPeriodOccasional = aPega.mMaxPeriodOccasional;
            mMaxDayOccasional = aPega.mMaxDayOccasional;

            // The count is copied with the array so the displayed rows still match the copied
            // limits.
            mNumUserTypesValid = aPega.mNumUserTypesValid;
            int len = aPega.mUserTypes.length;
            mUserTypes = new MeasuredUserType[len];
            // Copies references into a new array, so both keys hold the same MeasuredUserType
            // objects.
            System.arraycopy(aPega.mUserTypes, 0, mUserTypes, 0, len);

            mIssuedTo = aPega.mIssuedTo;
            mPegaOp = aPega.mPegaOp;
            mPegaDateTime = aPega.mPegaDateTime;

            mPegaSignature = aPega.mPegaSignature;
            mPegaSigned = validatePegaSignature();


            // we need to do work if we're not inheriting the exact same signature
            String custSig = computeCustSignature();
            if (custSig.equals(aPega.mCustSignature)) {
                // inherit user info from master
                mCustSignature = custSig;
                mUserDateTime = aPega.mUserDateTime;
                mUserOp = aPega.mUserOp;
                mCustSigned = true;
                doCustSignature = false;
            } else {
                // This value is temporary: doCustSignature stays true, so the block below re-signs
                // and sets the flag to true.
                mCustSigned = false;
            }
        }

        // Signs this key's current customer options. mUserOp and mUserDateTime are left as they
        // were, so they may predate these options.
        if (doCustSignature) {
            String custSig = computeCustSignature();
            mCustSignature = custSig;
            mCustSigned = true;
        }
    }

    /**
     * Compute the user signature - this is a digest of all the
     * currently set user properties, excluding any existing value
     * of the signature.
     *
     * @return the signature for this key
     */
    private String computeCustSignature() {
        // The buffer comes from StringBufferFactory and is turned into a String by
        // exchangeForString further down; every builder in this class follows that pairing.
        StringBuffer sb = StringBufferFactory.acquire(512);

        if (mAdditionalUserProperties != null) {
           for (int idx = 0; idx < mAdditionalUserProperties.length; idx++) {
               // Each value is prefixed with "~". For UP [pxRequestor.pxOrgUnit], GMT, Sunday (1),
               // granularity 0, 8 and 366 the digested string is
               // "~pxRequestor.pxOrgUnit~GMT~1~0~8~366".
               sb.append("~").append(mAdditionalUserProperties[idx]);
           }
        }
        sb.append("~").append(mAccountingTimeZoneName);
        sb.append("~").append(mAccountingFirstDayOfWeek);
        sb.append("~").append(mServiceInvocationGranularity);
        sb.append("~").append(mRetainHourly);
        sb.append("~").append(mRetainDaily);

        String str = StringBufferFactory.exchangeForString(sb);

        // A plain digest with no key, so anyone can recompute it from the visible options.
        // mUsageType and the audit fields are not covered.
        String custSig = PRCryptoUtils.digestString(str);
        return custSig;
    }

    /**
     * Verify the signature of the current associated user values.
     *
     * @return the validity of the current user signature
     */
    private boolean validateCustSignature() {
        String str = computeCustSignature();

        // A null mCustSignature never matches, so an unsigned key reads as not signed.
        if (str.equals(mCustSignature)) {
            return true;
        }
        return false;
    }

    private String getPegaSignatureComponents() {
        // Builds the exact string that mPegaSignature signs. Changing the fields or their order
        // invalidates every existing signature.
        StringBuffer sb = StringBufferFactory.acquire(512);

        sb.append("~").append(mMeasurementPeriod);
        sb.append("~").append(mRuleUseForcesRegular);
        sb.append("~").append(mAuthenticatedServiceByUser);

        sb.append("~").append(mMaxPeriodSporadic);
        sb.append("~").append(mMaxPeriodOccasional);
        sb.append("~").append(mMaxDayOccasional);

        // StringBuffer appends a null String as "null". With period M, both flags true, limits 8,
        // 20 and 3, IT "X" and no PO or PD, the string is "~M~true~true~8~20~3~X~null~null".
        sb.append("~").append(mIssuedTo);
        sb.append("~").append(mPegaOp);
        sb.append("~").append(mPegaDateTime);

        String str = StringBufferFactory.exchangeForString(sb);

        return (str);
    }

    /**
     * Compute the BelvaRex signature of the current associated
     * BelvaRex values, using SHA1withDSA and the given wrapped
     * private key.
     *
     * @param aPrivateKey
     * @return the signature, or null if no private key is given
     */
    private String computePegaSignature(String aPrivateKey) {
        // Signs the same string that validatePegaSignature later verifies, so both stay in step
        // through getPegaSignatureComponents.
        String str = getPegaSignatureComponents();

        String pegaSig = null;

        try {
            byte[] bytes = str.getBytes("UTF-8");

            // A null private key returns null without signing. signKey then stores a null
            // mPegaSignature, and the key reads as not signed.
            if (aPrivateKey != null) {
                PRCipher pegacipher = (PRCipher) PRCryptoImpl.getInstance().getPortableCipher();

                Signature dsa = Signature.getInstance("SHA1withDSA");

                byte[] bpriv = Base64Util.decodeToByteArray(aPrivateKey);
                // The private key arrives as Base64 of bytes wrapped by the portable cipher and is
                // unwrapped here as a DSA private key.
                dsa.initSign((PrivateKey) pegacipher.unwrap(bpriv, "DSA", Cipher.PRIVATE_KEY));
                dsa.update(bytes);
                byte[] sig = dsa.sign();

                // Stored as Base64 so it fits on one PS=value line of the key text.
                pegaSig = Base64Util.encodeToString(sig);
            }

            return pegaSig;
        }
        catch (UnsupportedEncodingException e) {
            // The method declares no checked exceptions, so CryptographicException must be
            // unchecked. Every failure therefore reaches the caller as a runtime exception.
            throw new CryptographicException("Unexpected exception creating signature", e);
        }
        catch (NoSuchAlgorithmException e) {
            throw new CryptographicException("Unexpected exception creating signature", e);
        }
        catch (InvalidKeyException e) {
            throw new CryptographicException("Unexpected exception creating signature", e);
        }
        catch (SignatureException e) {
            throw new CryptographicException("Unexpected exception creating signature", e);
        }
    }

    /**
     * Verify the BelvaRex signature of the current BelvaRex values, using
     * SHA1withDSA and the public key hardcoded into this class. This
     * will return false if the current signature does not match the current values.
     *
     * @return the validity of the current BelvaRex signature
     */
    private boolean validatePegaSignature() {
        // Stays false unless a signature is present, decodes and verifies against the current
        // fields.
        boolean verifies = false;

        // A null signature returns false without touching any cryptographic code.
        if (mPegaSignature != null) {

            String str = getPegaSignatureComponents();

            try {
                byte[] bytes = str.getBytes("UTF-8");

                // A decode result of null is treated as not verified rather than as an error.
                byte[] sigbytes = Base64Util.decodeToByteArray(mPegaSignature);

                if (sigbytes != null) {
                    PRCipher pegacipher = (PRCipher) PRCryptoImpl.getInstance().getPortableCipher();

                    Signature dsa = Signature.getInstance("SHA1withDSA");

                    // Verification always uses the embedded key, so only signatures made with its
                    // matching private key pass.
                    dsa.initVerify((PublicKey) pegacipher.unwrap(gPublicKeyForSignature, "DSA", Cipher.PUBLIC_KEY));
                    dsa.update(bytes);

                    verifies = dsa.verify(sigbytes);
                }
            }
            catch (UnsupportedEncodingException e) {
                throw new CryptographicException("Unexpected exception validating signature", e);
            }
            catch (NoSuchAlgorithmException e) {
                throw new CryptographicException("Unexpected exception validating signature", e);
            }
            catch (InvalidKeyException e) {
                throw new CryptographicException("Unexpected exception validating signature", e);
            }
            catch (SignatureException e) {
                // A SignatureException, such as malformed signature bytes, is logged and counts as
                // not verified instead of failing.
                verifies = false;
                oLog.error("Unexpected exception validating signature", e);
            }
        }

        return (verifies);
    }

    /**
     * Compute both signatures for this set of key values.
     *
     * @param aPrivateKey
     */
    void signKey(String aPrivateKey) {
        // Both signatures are rebuilt from the current fields, and the flags then check what was
        // just produced. mPegaSigned ends true only if aPrivateKey is the partner of the embedded
        // public key.
        mCustSignature = computeCustSignature();
        mPegaSignature = computePegaSignature(aPrivateKey);
        mCustSigned = validateCustSignature();
        mPegaSigned = validatePegaSignature();
    }

    /**
     *  Recalculate the mUserTypes array.
     *
     * @param maxPeriodSporadic Number of hours allowed per period for sporadic users.
     * @param maxPeriodOccasional Max number of hours per period for occasional users.
     * @param maxDayOccasional Max number of hours a single occasional user can put in a day.
     */
    private void createUserTypes(int maxPeriodSporadic, int maxPeriodOccasional , int maxDayOccasional) {

        // Always three rows, whatever the limits. Example with SP=8, OD=3 and OP=20: Sporadic
        // 0/0/0/8; Occasional 0/3 per day and 9/20 per period; Regular 4/25 per day, 9 per period
        // minimum, 9000 maximum.
        mUserTypes = new MeasuredUserType[3];
        //    aName, aMinHoursPerDay, aMaxHoursPerDay, aMinHoursPerPeriod, aMaxHoursPerPeriod

        mUserTypes[IDX_SPORADIC] = new MeasuredUserType("Sporadic", 0, 0, 0, maxPeriodSporadic);

        // A zero daily cap becomes 25, above any real day's hours. The period minimum starts one
        // hour past the sporadic cap.
        mUserTypes[IDX_OCCASIONAL] = new MeasuredUserType(
                "Occasional",
                0,
                maxDayOccasional==0 ? 25 : maxDayOccasional,    // max is defined by day if used, 25 if unlimited.
                maxPeriodSporadic==0 ? 0 : maxPeriodSporadic+1, // min is one hour over the sporadic cap if any sporadics
                maxPeriodOccasional
                );

        // The regular daily minimum starts one hour past the occasional daily cap. With OD=0 there
        // is no daily floor, so Regular is distinguished only by period hours.
        mUserTypes[IDX_REGULAR] = new MeasuredUserType(
                "Regular",
                maxDayOccasional==0 ? 0 : maxDayOccasional+1,   // min is one hour over the occasional daily cap if any
                25,                                             // max is always 25
                maxPeriodSporadic==0 ? 0 : maxPeriodSporadic+1, // min is one hour over the sporadic cap if any sporadics
                 UNLIMITED_HOURS
                );

        // All zero limits give 1, and only Regular is shown. The default key (SP absent, OD=3,
        // OP=9000) gives 2, Occasional and Regular, provided SP reads as 0.
        mNumUserTypesValid = maxPeriodSporadic > 0 ? 3 : (maxDayOccasional + maxPeriodOccasional > 0) ? 2 : 1;
    }

    /**
     * Generate properties for addition to the Log-License-Parameters table
     * and also generate a signature which is then included in the table.
     * The signature lets a change in any value be detected. It does not
     * include the BelvaRex signature.
     *
     * @return array of property triplets for user, key & value
     */
    String[][] generateParametersTableData() {
        // This digest covers a different set and order from the customer signature: period, time
        // zone, first day, the rule flag, both retention periods and the three limits.
        StringBuffer sb = StringBufferFactory.acquire(512);

        sb.append("~").append(mMeasurementPeriod);
        sb.append("~").append(mAccountingTimeZoneName);
        sb.append("~").append(mAccountingFirstDayOfWeek);
        sb.append("~").append(mRuleUseForcesRegular);
        sb.append("~").append(mRetainHourly);
        sb.append("~").append(mRetainDaily);
        sb.append("~").append(mMaxPeriodSporadic);
        sb.append("~").append(mMaxPeriodOccasional);
        sb.append("~").append(mMaxDayOccasional);

        // It uses the raw period, so switching between hourly and daily changes the digest even
        // though the stored pyMeasurementPeriod stays W.
        String newSignature = PRCryptoUtils.digestString(StringBufferFactory.exchangeForString(sb));

        // daily/hourly measurement is recorded as weekly
        char period = mMeasurementPeriod;
        // Hourly and daily periods are recorded as weekly in the table.
        if (mMeasurementPeriod == MEASUREMENT_PERIOD_HOURLY || mMeasurementPeriod == MEASUREMENT_PERIOD_DAILY) {
            period = MEASUREMENT_PERIOD_WEEKLY;
        }

        // Each row is pyUserType, pyName, pyValue. pzSignature must stay first because
        // populateParametersTable reads parameters[0][2]. The occasional and regular rows read
        // mUserTypes, so createUserTypes must already have run.
        String[][] parameters = {
            {"SYSTEM", "pzSignature", newSignature},
            {"SYSTEM", "pyMeasurementPeriod", String.valueOf(period)},
            {"SYSTEM", "pyTimeZoneName", String.valueOf(mAccountingTimeZoneName)},
            {"SYSTEM", "pyFirstDayOfWeek", String.valueOf(mAccountingFirstDayOfWeek)},
            {"SYSTEM", "pyRuleUserForcesRegular", mRuleUseForcesRegular ? "1" : "0"},
            {"SYSTEM", "pyRetainHourly", String.valueOf(mRetainHourly)},
            {"SYSTEM", "pyRetainDaily", String.valueOf(mRetainDaily)},
            {"sporadic", "pyMaxHoursPerPeriod", String.valueOf(mMaxPeriodSporadic)},
            {"occasional", "pyMinHoursPerDay", String.valueOf(mUserTypes[IDX_OCCASIONAL].mMinHoursPerDay)},
            {"occasional", "pyMaxHoursPerDay", String.valueOf(mUserTypes[IDX_OCCASIONAL].mMaxHoursPerDay)},
            {"occasional", "pyMinHoursPerPeriod", String.valueOf(mUserTypes[IDX_OCCASIONAL].mMinHoursPerPeriod)},
            {"occasional", "pyMaxHoursPerPeriod", String.valueOf(mUserTypes[IDX_OCCASIONAL].mMaxHoursPerPeriod)},
            {"regular", "pyMinHoursPerDay", String.valueOf(mUserTypes[IDX_REGULAR].mMinHoursPerDay)},
            {"regular", "pyMaxHoursPerDay", String.valueOf(mUserTypes[IDX_REGULAR].mMaxHoursPerDay)},
            {"regular", "pyMinHoursPerPeriod", String.valueOf(mUserTypes[IDX_REGULAR].mMinHoursPerPeriod)}
        };
        return parameters;
    }

    /**
     * Update the Log-License-Parameters table with the values from this instance.
     * If the stored signature differs then all values are saved and committed.
     *
     * @param aThr - calling thread
     * @param aDB - an active database object for the thread
     */
    private void populateParametersTable(PRThread aThr, Database aDB) {
        // Stays null if the row is missing or unreadable. A null never equals the new digest, so
        // every row is then rewritten.
        String oldSignature = null;
        ClipboardPage page = null;

        try {
            // Reads the SYSTEM/pzSignature row to learn which digest was stored last.
            page = aThr.createPage("Log-License-Parameters", "");
            page.putString("pyUserType", "SYSTEM");
            page.putString("pyName", "pzSignature");

            page = aDB.open(page, false);

            oldSignature = page == null ? null : page.getStringIfPresent("pyValue");
        } catch (DatabaseException e) {
            oLog.error("Unable to read Log-License-Parameters pzSignature", e);
        } catch (InvalidParameterException e) {
            // Stops here without writing, matching getInstance's handling of missing license
            // classes.
            oLog.warnForced("Database is missing license related classes", e);
            return;
        }

        String[][] parameters = generateParametersTableData();
        String newSignature = parameters[0][2];

        // An equal digest means the stored rows already reflect these values, so nothing is
        // written.
        if (!newSignature.equals(oldSignature)) {
            // One page is reused: each row overwrites the same three properties before
            // saveDeferred queues it. A single commit follows the loop, and a DatabaseException
            // partway through skips that commit.
            page = aThr.createPage("Log-License-Parameters", "");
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

    /**
     * Returns the day of the week which is considered to be the first
     * day of the week for weekly billing.
     *
     * @return day of the week, 1=Sunday through 7=Saturday
     */
    public int getAccountingFirstDayOfWeek() {
        // A Calendar day constant as returned by validate1stDayOfWeek.
        // formatLicenseParametersForDisplay uses it as an index into the weekday names.
        return mAccountingFirstDayOfWeek;
    }

    /**
     * Return the name of the timezone used for billing.
     */
    public String getAccountingTimeZoneName() {
        return mAccountingTimeZoneName;
    }

    /**
     * Return any additional user properties which should be recorded
     * each hour for billing purposes.
     */
    public String[] getAdditionalUserProperties() {
        // This is the internal array itself, or null when UP was absent or held no names. Changing
        // its elements changes what computeCustSignature digests.
        return mAdditionalUserProperties;
    }

    /**
     * Check to see if a user who can check out or modifies rules is
     * treated as a regular user.
     */
    public boolean isRuleUseForcesRegular() {
        return mRuleUseForcesRegular;
    }

    /**
     * Check to see if authenticated service calls have their hours counted
     * for the authenticated user.
     */
    public boolean isAuthenticatedServiceByUser() {
        return mAuthenticatedServiceByUser;
    }

    /**
     * Fetch the value of the measurement period.
     */
    public char getMeasurementPeriod() {
        return mMeasurementPeriod;
    }

    /**
     * Fetch the basic granularity by which service invocation counts
     * are stored.
     */
    public int getServiceInvocationGranularity() {
        return mServiceInvocationGranularity;
    }

    /**
     * Get the detailed breakdown of user types based on the usage. Only
     * the last entries, as many as are valid for the current limits,
     * apply to the current measurement period.
     */
    public MeasuredUserType[] getUserTypes() {
        // All three rows are returned. Only the last getUserTypes().length minus
        // mNumUserTypesValid onward apply: with a count of 2, indices 1 and 2.
        return mUserTypes;
    }

    /**
     * Extract the name of the license subscriber.
     */
    public String getIssuedTo() {
        return mIssuedTo;
    }

    /**
     * Get the maximum number of hours a day an occasional user can accrue.
     */
    public int getMaxDayOccasional() {
        return mMaxDayOccasional;
    }

    /**
     * Get the maximum number of hours per period for an occasional user.
     */
    public int getMaxPeriodOccasional() {
        return mMaxPeriodOccasional;
    }

    /**
     * For sporadic usage, this is the maximum number of hours available.
     */
    public int getMaxPeriodSporadic() {
        return mMaxPeriodSporadic;
    }

    /**
     * Get the number of days daily snapshots are retained.
     */
    public int getRetainDaily() {
        return mRetainDaily;
    }

    /**
     * Get the number of days hourly snapshots are retained.
     */
    public int getRetainHourly() {
        return mRetainHourly;
    }

    /**
     * Return the system generated signature from the customer compiled
     * data.
     */
    public String getCustSignature() {
        return mCustSignature;
    }

    /**
     * Return the current status of the system generated signature:
     * whether mCustSignature matches the current customer data.
     */
    public boolean isCustSigned() {
        // Reflects the last check, made on construction, import, merge or signing. Later changes
        // to the fields do not update it.
        return mCustSigned;
    }

    /**
     * Get the date/time that BelvaRex signed the set of license
     * parameters.
     */
    public String getPegaDateTime() {
        return mPegaDateTime;
    }

    /**
     * Get the name of the BelvaRex user who signed the set
     * of license parameters.
     */
    public String getPegaOp() {
        return mPegaOp;
    }

    /**
     * Return the BelvaRex-signed signature of the signed
     * license parameters.
     */
    public String getPegaSignature() {
        return mPegaSignature;
    }

    /**
     * Return the current status of the BelvaRex signature.
     */
    public boolean isPegaSigned() {
        // Like isCustSigned, this is a stored result and is not rechecked on each call.
        return mPegaSigned;
    }

    /**
     * Get the date/time that the customer signed the license
     * parameters they received from BelvaRex. This is optional.
     *
     * @return signature date/time
     */
    public String getUserDateTime() {
        return mUserDateTime;
    }

    /**
     * Get the username of the customer who signed the set of
     * license parameters they received from BelvaRex. This
     * is optional.
     *
     * @return customer operator ID
     */
    public String getUserOp() {
        return mUserOp;
    }

    /**
     * Get the type of usage calculation defined for this license key.
     *
     * @return daily or period
     */
    public String getUsageType() {
        return mUsageType;
    }

    /**
     * Format the current parameters in a form that can be fed back
     * in as a license key.
     *
     * @return - license key string (multiline)
     */
    public String formatLicenseKey() {
        // Produces text that importLicense can read. The begin and end lines start with '#', which
        // Properties.load skips as comments. main round-trips this output to confirm it.
        StringBuffer sb = StringBufferFactory.acquire(8 * 1024);

        sb.append("#---------- Begin BelvaRex License Parameters ----------").append(sLineSeparator);

        // these are the components that are considered to be signed...
        if (mIssuedTo != null && mIssuedTo.length() > 0) {
            // Empty or null text values are left out entirely rather than written as empty
            // assignments.
            sb.append(sID_IssuedTo).append("=").append(mIssuedTo).append(sLineSeparator);
        }
        if (mPegaOp != null && mPegaOp.length() > 0) {
            sb.append(sID_PegaOp).append("=").append(mPegaOp).append(sLineSeparator);
        }
        if (mPegaDateTime != null && mPegaDateTime.length() > 0) {
            sb.append(sID_PegaDateTime).append("=").append(mPegaDateTime).append(sLineSeparator);
        }

        // ...then these signatures...
        if (mPegaSignature != null && mPegaSignature.length() > 0) {
            // The signatures follow the fields they cover, but Properties ignores line order, so
            // the order only helps human readers.
            sb.append(sID_PegaSignature).append("=").append(mPegaSignature).append(sLineSeparator);
        }
        if (mUserOp != null && mUserOp.length() > 0) {
            sb.append(sID_UserOp).append("=").append(mUserOp).append(sLineSeparator);
        }
        if (mUserDateTime != null && mUserDateTime.length() > 0) {
            sb.append(sID_UserDateTime).append("=").append(mUserDateTime).append(sLineSeparator);
        }
        if (mCustSignature != null && mCustSignature.length() > 0) {
            sb.append(sID_CustSignature).append("=").append(mCustSignature).append(sLineSeparator);
        }

        // ...and these optional values
        if (mUsageType != null && mUsageType.length() > 0) {
            sb.append(sID_usageType).append("=").append(mUsageType).append(sLineSeparator);
        }
        // MP is always written. The boolean and numeric values below are written only when true or
        // positive, so false and zero come back on import as missing values for the validators to
        // handle.
        sb.append(sID_MeasurementPeriod).append("=").append(mMeasurementPeriod).append(sLineSeparator);

        if (mRuleUseForcesRegular) {
            sb.append(sID_RuleUseForcesRegular).append("=").append(mRuleUseForcesRegular).append(sLineSeparator);
        }

        if (mAuthenticatedServiceByUser) {
            sb.append(sID_AuthenticatedServiceByUser).append("=").append(mAuthenticatedServiceByUser).append(sLineSeparator);
        }

        if (mMaxPeriodSporadic > 0) {
            sb.append(sID_maxPeriodSporadic).append("=").append(mMaxPeriodSporadic).append(sLineSeparator);
        }
        if (mMaxPeriodOccasional > 0) {
            sb.append(sID_maxPeriodOccasional).append("=").append(mMaxPeriodOccasional).append(sLineSeparator);
        }
        if (mMaxDayOccasional > 0) {
            sb.append(sID_maxDayOccasional).append("=").append(mMaxDayOccasional).append(sLineSeparator);
        }

        // TZ and FD are always written, although importLicense ignores TZ and forces GMT.
        sb.append(sID_AccountingTimeZoneName).append("=").append(mAccountingTimeZoneName).append(sLineSeparator);
        sb.append(sID_AccountingFirstDayOfWeek).append("=").append(mAccountingFirstDayOfWeek).append(sLineSeparator);

        if (mServiceInvocationGranularity > 0) {
            sb.append(sID_ServiceInvocationGranularity).append("=").append(mServiceInvocationGranularity).append(sLineSeparator);
        }

        if (mRetainHourly > 0) {
            sb.append(sID_RetainHourly).append("=").append(mRetainHourly).append(sLineSeparator);
        }
        if (mRetainDaily > 0) {
            sb.append(sID_RetainDaily).append("=").append(mRetainDaily).append(sLineSeparator);
        }

        // The names are joined with commas and no trailing comma, a form the importer's tokenizer
        // splits back into the same array.
        if (mAdditionalUserProperties != null && mAdditionalUserProperties.length > 0) {
            String sep = "";
            sb.append(sID_AdditionalUserProperties).append("=");
            for (int idx = 0; idx < mAdditionalUserProperties.length; idx++) {
                sb.append(sep).append(mAdditionalUserProperties[idx]);
                sep = ",";
            }
            sb.append(sLineSeparator);
        }

        sb.append("#----------- End BelvaRex License Parameters -----------").append(sLineSeparator);

        return StringBufferFactory.exchangeForString(sb);
    }

    /**
     * Format the current parameters in a human readable way. Includes
     * all parameter values, text based enumerations, and their effect
     * on tracking.
     */
    public String formatLicenseParametersForDisplay() {
        // Lists each value and what it does, in the default locale's weekday names. main compares
        // this text before and after a key round trip to detect values that do not survive.
        StringBuffer sb = StringBufferFactory.acquire(8 * 1024);

        sb.append(sLineSeparator);

        if (mIssuedTo != null) {
            sb.append("License issued to: ").append(mIssuedTo).append(sLineSeparator);
        }

        sb.append("Contract terms ");

        // Three outcomes: verified; a signature present that does not verify against the current
        // terms; or no signature at all.
        if (mPegaSigned) {
            sb.append("(signed) ");
            if (mPegaOp != null && mPegaDateTime != null) {
                sb.append(mPegaOp).append(" on ").append(mPegaDateTime);
            }
            sb.append(sLineSeparator);
        }
        else {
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

        // Only monthly and quarterly terms print the table of user-type limits.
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

        // Only the exact values "Daily" and "Period" print a sentence; any other value leaves an
        // empty line.
        if (mUsageType.equals("Daily")) {
            sb.append("  Usage calculations are based on daily use");
        } else if (mUsageType.equals("Period")) {
            sb.append("  Usage calculations are based on period use");
        }
        sb.append(sLineSeparator);

        if (hasMultipleTypes) {
            if (mUserTypes != null && mUserTypes.length > 0) {
                sb.append("  Usage limits by user type:").append(sLineSeparator);
                sb.append("     min        max         min            max").append(sLineSeparator);
                sb.append("  hours/day  hours/day  hours/period  hours/period  user type").append(sLineSeparator);

                // Starts at length minus mNumUserTypesValid. With three rows and a count of 2, the
                // loop covers Occasional and Regular.
                for (int idx=mUserTypes.length - mNumUserTypesValid; idx < mUserTypes.length; idx++) {
                    int minperday = mUserTypes[idx].mMinHoursPerDay;
                    int maxperday = mUserTypes[idx].mMaxHoursPerDay;
                    int minPerperiod = mUserTypes[idx].mMinHoursPerPeriod;
                    int maxPerPeriod = mUserTypes[idx].mMaxHoursPerPeriod;
                    String name = mUserTypes[idx].mTypeName;

                    // Daily values outside 0 to 25 are printed as 25.
                    if (minperday < 0 || minperday > 25) {
                        minperday = 25;
                    }
                    sb.append("  ");
                    fastBlankPaddingNumber(sb, minperday, 6, 6);
                    sb.append("     ");
                    if (maxperday < 0 || maxperday > 25) {
                        maxperday = 25;
                    }
                    fastBlankPaddingNumber(sb, maxperday, 6, 6);
                    sb.append("    ");

                    // Period values that are negative or above 9000 print as "unlimited"; 9000
                    // itself prints as a number.
                    if (minPerperiod < 0 || minPerperiod > 9000) {
                        sb.append("  unlimited ");
                    } else {
                        fastBlankPaddingNumber(sb, minPerperiod, 8, 8);
                        sb.append("    ");
                    }

                    if (maxPerPeriod < 0 || maxPerPeriod > 9000) {
                        sb.append("  unlimited ");
                    } else {
                        fastBlankPaddingNumber(sb, maxPerPeriod, 10, 10);
                        sb.append("    ");
                    }

                    sb.append("   ").append(name).append(sLineSeparator);
                 }
            }
        }

        if (mRuleUseForcesRegular) {
            sb.append("  A user with permission to checkout rules or who modifies rules is treated as a Regular user.").append(sLineSeparator);
        }

        if (mAuthenticatedServiceByUser) {
            sb.append("  Authenticated service invocations are considered \"use\" by the authenticated user.").append(sLineSeparator);
        }

        sb.append(sLineSeparator);
        sb.append("Customer options ");

        // The same three outcomes as the contract terms, here for the customer options.
        if (mCustSigned) {
            sb.append("(verified) ");
            if (mUserOp != null && mUserDateTime != null) {
                sb.append(mUserOp).append(" on ").append(mUserDateTime);
            }
            sb.append(sLineSeparator);
        }
        else {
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

        sb.append("  Hourly periods are based on timezone ").append(mAccountingTimeZoneName).append(sLineSeparator);

        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] weekdays = dfs.getWeekdays();   // indexed by day of week, 1 = Sunday
        // Relies on mAccountingFirstDayOfWeek being a Calendar day constant from 1 to 7; index 0
        // of the weekday array is not a day name.
        sb.append("  Weekly periods begin on ").append(weekdays[mAccountingFirstDayOfWeek]).append(".").append(sLineSeparator);

        // A granularity outside the four defined levels prints no line.
        if (mServiceInvocationGranularity == SERVICE_GRANULARITY_ALL) {
             sb.append("  All service invocations are aggregated together.").append(sLineSeparator);
        }
        else if (mServiceInvocationGranularity == SERVICE_GRANULARITY_TYPE) {
             sb.append("  Service invocations are tracked by service type.").append(sLineSeparator);
        }
        else if (mServiceInvocationGranularity == SERVICE_GRANULARITY_PACKAGE) {
             sb.append("  Service invocations are tracked by service type and package.").append(sLineSeparator);
        }
        else if (mServiceInvocationGranularity == SERVICE_GRANULARITY_NAME) {
             sb.append("  Service invocations are tracked by service type, package and name.").append(sLineSeparator);
        }

        // Retention periods are printed as stored, including zero.
        sb.append("  Hourly snapshots retained for ").append(mRetainHourly).append(" days").append(sLineSeparator);
        sb.append("   Daily snapshots retained for ").append(mRetainDaily).append(" days").append(sLineSeparator);

        if (mAdditionalUserProperties != null && mAdditionalUserProperties.length > 0) {
            sb.append("  Additional data recorded in hourly snapshots for each user:").append(sLineSeparator);
            for (int idx = 0; idx < mAdditionalUserProperties.length; idx++) {
                sb.append("      ").append(mAdditionalUserProperties[idx]).append(sLineSeparator);
            }
        }

        return StringBufferFactory.exchangeForString(sb);
    }

    /**
     * A per-instance scratch buffer. Ten characters hold every digit of a positive int. It is
     * locked during use, so concurrent calls on one instance do not overwrite each other.
     */
    private final char[] decimalBuf = new char [10];

    private void fastBlankPaddingNumber(StringBuffer buf, int value, int minDigits, int maxDigits)
    { 
        // writes the digits right-aligned, padded on the left with blanks
        synchronized(decimalBuf) {
            // Digits are written right to left, ending at position limit minus one, and then
            // blank-filled on the left up to minDigits.
            value = value < 0 ? -value : value;
            // minDigits is capped at maxDigits, and the field width at the buffer's 10 characters.
            minDigits = minDigits < maxDigits ? minDigits : maxDigits;
            int limit = (decimalBuf.length < maxDigits ? decimalBuf.length : maxDigits);
            // Example: value 25 with width 6 writes '5' at index 5 and '2' at index 4. Padding is
            // 6 - (6 - 4) = 4 blanks at indices 3 to 0, so "    25" is appended.
            int index = limit - 1;
            while (true) {
                decimalBuf[index] = (char)((value % 10) + '0');
                value /= 10;
                // The loop stops at index 0 even if digits remain, so a number wider than the
                // field keeps only its low-order digits: 1234567 in width 6 becomes "234567".
                if (index == 0 || value == 0) {
                    break;
                }
                --index;
            }
            // When minDigits is smaller than maxDigits, padding stops at minDigits, so the output
            // can be narrower than maxDigits.
            int padding = minDigits - (limit - index);
            while(padding > 0) {
                decimalBuf[--index] = ' ';
                --padding;
            }
            buf.append(decimalBuf, index, limit - index);
        }
    }

    static String getMeasurementPeriodText(char aMP) {
        // Maps a period code to its English name. Any other character returns an empty string.
        switch (aMP) {
        case LicenseParameters.MEASUREMENT_PERIOD_HOURLY:
            return "Hourly";
        case LicenseParameters.MEASUREMENT_PERIOD_DAILY:
            return "Daily";
        case LicenseParameters.MEASUREMENT_PERIOD_WEEKLY:
            return "Weekly";
        case LicenseParameters.MEASUREMENT_PERIOD_MONTHLY:
            return "Monthly";
        case LicenseParameters.MEASUREMENT_PERIOD_QUARTERLY:
            return "Quarterly";
        }
        return "";
    }

    public static void main(String[] aParams) {
        // Checks every built-in key. Outside a server there is no thread context, so getInstance
        // reads only the built-in map, and named lookups bypass the cache.
        String[] names = new String[]{"default", "testhourly", "testdaily", "testweekly", "test1", "test2", "test3"};

        for (int idx = 0; idx < names.length; idx++) {
            LicenseParameters lp = getInstance(names[idx]);

            String str = lp.formatLicenseParametersForDisplay();
            System.out.println("License parameters for: " + names[idx]);
            System.out.println(str);

            System.out.println("---------------");
            // Round trip: the formatted key is re-imported, and both display texts are compared. A
            // mismatch points at a value that formatLicenseKey or importLicense does not carry
            // across.
            String key = lp.formatLicenseKey();
            System.out.println("License key:");
            System.out.println(key);

            System.out.println("---------------");
            lp = importLicense(key, null);
            String str1 = lp.formatLicenseParametersForDisplay();
            System.out.println(str1);
            if (!str1.equals(str)) {
                System.out.println("---------------");
                System.out.println("*************** LICENSE MISMATCH *****************");
            }

            System.out.println("===============");
        }
    }

    public static void main_test_signing(String[] aParams) {
        // Generates a fresh 1024-bit DSA pair and checks signing with the raw keys. It then wraps
        // both keys with the portable cipher, passes them through Base64 and back, unwraps them,
        // and checks signing again. This is the same wrapped Base64 form that computePegaSignature
        // and sPublicKeyForSignature use.
        try {
            String stestdata = "This is the test data string 0123456789";
            byte[] btestdata = stestdata.getBytes("UTF-8");

            PRCipher pegacipher = (PRCipher) PRCryptoImpl.getInstance().getPortableCipher();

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
            // initVerify resets the Signature object, so the same instance can verify right after
            // signing.
            dsa.initVerify(pub);
            dsa.update(btestdata);
            boolean verifies = dsa.verify(sig);
            System.out.println("signature verifies: " + verifies);

            // The wrapped forms printed below are the kind of values that signKey's aPrivateKey
            // and sPublicKeyForSignature hold.
            byte[] wprivkey = pegacipher.wrap(priv);
            byte[] wpubkey = pegacipher.wrap(pub);

            String spriv = Base64Util.encodeToString(wprivkey);
            String spub = Base64Util.encodeToString(wpubkey);

            byte[] bpriv = Base64Util.decodeToByteArray(spriv);
            byte[] bpub = Base64Util.decodeToByteArray(spub);

            dsa.initSign((PrivateKey) pegacipher.unwrap(bpriv, "DSA", Cipher.PRIVATE_KEY));
            dsa.update(btestdata);
            byte[] sig2 = dsa.sign();

            dsa.initVerify((PublicKey) pegacipher.unwrap(bpub, "DSA", Cipher.PUBLIC_KEY));
            dsa.update(btestdata);
            boolean verifies2 = dsa.verify(sig2);
            System.out.println("signature verifies (wrapped keys): " + verifies2);

            System.out.println("  privkey = \"" + spriv + "\"");
            System.out.println("   pubkey = \"" + spub + "\"");
            System.out.println("signature = \"" + Base64Util.encodeToString(sig2) + "\"");
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        catch (SignatureException e) {
            e.printStackTrace();
        }
    }
}
