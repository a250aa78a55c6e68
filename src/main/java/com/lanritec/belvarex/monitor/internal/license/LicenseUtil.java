/*
 * Turns the fields of a form page into a license parameter set, checks each field, and writes the
 * resulting formatted key, decoded text and update time back onto the page and onto the thread's
 * "pyReturnToClient" page. generateKey builds and signs a key straight from the form. importKey
 * first decodes either a submitted key or the page's active key, can copy that key's settings onto
 * the form, then builds parameters from the form and merges them with the decoded ones. Each
 * validator returns a default on empty or bad input and records problems through reportProblem as
 * page messages, so callers check hasMessages after gathering before going on. reportProblem
 * throws IllegalArgumentException instead when no page is given.
 */
package com.lanritec.belvarex.monitor.internal.license;

import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.businessCalendar.BusinessCalendar;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * LicenseUtil.java - support the UI serialization and validation for license serialization and deserialization.
 */
public class LicenseUtil
{
  /**
   * Registers this module's version.
   */
  @SuppressWarnings("unused")
  private static final String VERSION = ModuleVersion.register("$Id: LicenseUtil.java 43629 2013-01-14 17:49:35Z jdoe $");

  static private final LogHelper oLog = new LogHelper(LicenseUtil.class); 

  /**
   * Generate Key
   * @param aPage
   */
  public static final void generateKey(ClipboardPage aPage, String aPrivateKey)
  {
    // Passing true fills both identity pairs of the parameters with the operator ID and the
    // current time, not only the user pair.
    LicenseParameters lp = getLicenseParametersFromSummaryTab(aPage, true);
    // Validation problems are added to the page as messages, so the key is signed and published
    // only when none were recorded; otherwise the page keeps its messages and no key fields are
    // written.
    if (!aPage.hasMessages()) {
      // The key is signed with the caller's private key before anything is formatted onto the
      // page.
      lp.signKey(aPrivateKey);
      // Put formatted key back onto the customer page
      aPage.putString("pyActiveLicenseKey", lp.formatLicenseKey());
      
      aPage.putString("pyActiveLicenseDecoded",lp.formatLicenseParametersForDisplay());
      // getPegaDateTime has a value here because of the true flag above; importKey builds with
      // false and reads getUserDateTime instead.
      aPage.putString("pyActiveUpdateDate", lp.getPegaDateTime());
      // Copy export key back to client
      PRThread thr = ThreadContainer.get();
      // The values are copied from aPage after the writes above, so the client page mirrors what
      // the form page now holds.
      ClipboardPage outPage = thr.getPage("pyReturnToClient");
      outPage.putString("pyActiveLicenseKey", aPage.getString("pyActiveLicenseKey"));
      outPage.putString("pyActiveLicenseDecoded", aPage.getString("pyActiveLicenseDecoded"));
      outPage.putString("pyActiveUpdateDate", aPage.getString("pyActiveUpdateDate"));
    }
  }

  /**
   * The import flag picks the source key: pyLicenseKey when set, pyActiveLicenseKey otherwise. The
   * decoded key (lpp) becomes the base that the form's parameters are merged into. The two import
   * flags are then reset, and the form fields are mirrored onto the client page.
   */
  public static final void importKey(ClipboardPage aPage)
  {
    
    LicenseParameters lpp = null;
    if (StringUtils.interpretBoolean(aPage.getString("pyImportKey"))) {
      // We are asked to import a key containing the customer settings which 
      // technical consultant might have entered double checked, and sent in.
      // Having the key allows us to skip re-entry of the data on the form.
      String licenseData = aPage.getString("pyLicenseKey");
      // importLicense receives the page, and the following hasMessages check decides whether any
      // decoded values are copied onto the form.
      lpp = LicenseParameters.importLicense(licenseData, aPage);
      if (!aPage.hasMessages()) {
        aPage.putString("pyLicenseDecoded", lpp.formatLicenseParametersForDisplay());
        aPage.putString("pyIssuedTo", lpp.getIssuedTo());
        // The measurement period is stored both as its single character and as display text.
        char mp = lpp.getMeasurementPeriod();
        aPage.putString("pyMeasurementPeriod", String.valueOf(mp));
        aPage.putString("pyMeasurementPeriodText", LicenseParameters.getMeasurementPeriodText(mp));
        // Booleans are written as the strings "true" and "false", which validateBoolean reads back
        // when the form is gathered below.
        aPage.putString("pyAuthServiceByUser", lpp.isAuthenticatedServiceByUser() ? "true" : "false");
        aPage.putString("pyRuleUseForcesRegular", lpp.isRuleUseForcesRegular() ? "true" : "false");
        aPage.putString("pyUsageType", lpp.getUsageType());
        aPage.putString("pySporadicMaxHoursPeriod", String.valueOf(lpp.getMaxPeriodSporadic()));
        aPage.putString("pyOccasionalMaxHoursDay", String.valueOf(lpp.getMaxDayOccasional()));
        aPage.putString("pyOccasionalMaxHoursPeriod", String.valueOf(lpp.getMaxPeriodOccasional()));
        
        // Only overwrite the customer settings when asked to
        if (StringUtils.interpretBoolean(aPage.getString("pyOverrideCustomerSettings"))) {
          // getLicenseParametersFromSummaryTab never reads pyTimeZone and fixes the accounting
          // zone to GMT, so this value only affects what the form shows.
          aPage.putString("pyTimeZone", lpp.getAccountingTimeZoneName());
          aPage.putString("pyFirstDayOfWeek", String.valueOf(lpp.getAccountingFirstDayOfWeek()));
          aPage.putString("pyServiceReportGranularity", String.valueOf(lpp.getServiceInvocationGranularity()));
          aPage.putString("pyRetainHourlyData", String.valueOf(lpp.getRetainHourly()));
          aPage.putString("pyRetainDailyData", String.valueOf(lpp.getRetainDaily()));
          String[] props = lpp.getAdditionalUserProperties();
          // The list is cleared first so entries from a longer earlier list do not survive. For
          // example, importing two properties onto a page holding three leaves only indexes 1 and
          // 2. An empty import leaves one blank entry at index 1.
          aPage.remove("pyUserProperties");
          if (props == null || props.length == 0) {
            aPage.putString("pyUserProperties(1)", "");
          } else {
            int idx = 0;
            for (String str : props) {
              // The pre-increment makes the indexes 1-based, matching the clipboard list indexing
              // used elsewhere.
              aPage.putString("pyUserProperties("+(++idx)+")", str);
            }
          }
        }
      }
    } else {
      // We are asked to import the customer's existing key and use that as the basis
      // of the key we are about to generate.
      String licenseData = aPage.getString("pyActiveLicenseKey");
      // In this branch nothing decoded is copied onto the form; lpp only serves as the base for
      // the merge below.
      lpp = LicenseParameters.importLicense(licenseData, aPage);
    }

    // This check covers a decode failure in either branch, as well as any messages already on the
    // page.
    if (!aPage.hasMessages()) {
      // Build a new LicenseParameters from the user inputs on the page
      LicenseParameters lp = getLicenseParametersFromSummaryTab(aPage, false);
      if (!aPage.hasMessages()) {
        // The form values are merged with the decoded key lpp and signed before the result is
        // formatted.
        lp.mergeKeysAndSignCust(lpp);
        // Put formatted key back onto the customer page
        aPage.putString("pyActiveLicenseKey", lp.formatLicenseKey());
        aPage.putString("pyActiveLicenseDecoded",lp.formatLicenseParametersForDisplay());
        aPage.putString("pyActiveUpdateDate", lp.getUserDateTime());
        // Resetting both flags means the next submission merges with the now-updated active key
        // instead of importing again.
        aPage.putString("pyImportKey", "false");
        aPage.putString("pyOverrideCustomerSettings", "false");
        // Copy export key back to client
        PRThread thr = ThreadContainer.get();
        ClipboardPage outPage = thr.getPage("pyReturnToClient");

        outPage.putString("pyActiveLicenseKey", aPage.getString("pyActiveLicenseKey"));
        outPage.putString("pyActiveLicenseDecoded", aPage.getString("pyActiveLicenseDecoded"));
        outPage.putString("pyActiveUpdateDate", aPage.getString("pyActiveUpdateDate"));
        outPage.putString("pyAuthServiceByUser", aPage.getString("pyAuthServiceByUser"));
        outPage.putString("pyFirstDayOfWeek", aPage.getString("pyFirstDayOfWeek"));
        outPage.putString("pyImportKey", aPage.getString("pyImportKey"));
        outPage.putString("pyIssuedTo", aPage.getString("pyIssuedTo"));
        outPage.putString("pyLicenseDecoded", aPage.getString("pyLicenseDecoded"));
        outPage.putString("pyMeasurementPeriod", aPage.getString("pyMeasurementPeriod"));
        outPage.putString("pyMeasurementPeriodText", aPage.getString("pyMeasurementPeriodText"));
        outPage.putString("pyUsageType", aPage.getString("pyUsageType"));
        outPage.putString("pyOccasionalMaxHoursDay", aPage.getString("pyOccasionalMaxHoursDay"));
        outPage.putString("pyOccasionalMaxHoursPeriod", aPage.getString("pyOccasionalMaxHoursPeriod"));
        outPage.putString("pyOverrideCustomerSettings", aPage.getString("pyOverrideCustomerSettings"));
        outPage.putString("pyRetainDailyData", aPage.getString("pyRetainDailyData"));
        outPage.putString("pyRetainHourlyData", aPage.getString("pyRetainHourlyData"));
        outPage.putString("pyRuleUseForcesRegular", aPage.getString("pyRuleUseForcesRegular"));
        outPage.putString("pyServiceReportGranularity", aPage.getString("pyServiceReportGranularity"));
        outPage.putString("pySporadicMaxHoursPeriod", aPage.getString("pySporadicMaxHoursPeriod"));
        outPage.putString("pyTimeZone", aPage.getString("pyTimeZone"));
        // The whole list property is put rather than a single string, so every user property entry
        // reaches the client.
        outPage.put("pyUserProperties", aPage.getProperty("pyUserProperties"));
      }
    }
  }
  
  /**
   * Gather up UI parameters into a LicenseParameters
   * @param aPage
   * @param aIsPega
   * @return the gathered license parameters
   */
  private static final LicenseParameters getLicenseParametersFromSummaryTab(ClipboardPage aPage,
                                                                            boolean aIsPega)
  {
    
    // Every field is checked even after an earlier one fails, so one pass reports all problems. A
    // failed field falls back to its default and the object is still built, which leaves callers
    // to check the page messages.
    char aMeasurementPeriod = validateMeasurementPeriod(aPage.getString("pyMeasurementPeriod"), 
                                                       aPage, 
                                                       "pyMeasurementPeriod"
                                                       );
    boolean aAuthenticatedServiceByUser = validateBoolean(aPage.getString("pyAuthServiceByUser"));
    boolean aRuleUseForcesRegular = validateBoolean(aPage.getString("pyRuleUseForcesRegular"));
    String aUsageType = validateUsageType(aPage.getString("pyUsageType"), aPage, "pyUsageType"); 
    int maxPeriodSporadic = validateIntegerPeriod(aPage.getString("pySporadicMaxHoursPeriod"), 
                                                       aPage, 
                                                       "pySporadicMaxHoursPeriod",
                                                       "Invalid Sporadic user max hours per period"
                                                       );
    int maxDayOccasional = validateIntegerPeriod(aPage.getString("pyOccasionalMaxHoursDay"), 
                                                       aPage, 
                                                       "pyOccasionalMaxHoursDay",
                                                       "Invalid Occasional user max hours per day"
                                                       );
    int maxPeriodOccasional = validateIntegerPeriod(aPage.getString("pyOccasionalMaxHoursPeriod"), 
                                                       aPage, 
                                                       "pyOccasionalMaxHoursPeriod",
                                                       "Invalid Occasional user max hours per period"
                                                       );
    // The cross-field checks run on the already clamped values. For example, sporadic 10 with
    // occasional 5 reports a problem, and so does period 'H' with any nonzero hours.
    validateHourRelationships(aMeasurementPeriod, maxPeriodSporadic, maxPeriodOccasional, 
                                                                     maxDayOccasional, aPage);

    // The accounting time zone is fixed, not taken from the page
    String aAccountingTimeZoneName = "GMT";
    int aAccountingFirstDayOfWeek = validate1stDayOfWeek(aPage.getString("pyFirstDayOfWeek"), aPage, "pyFirstDayOfWeek");
    int aServiceInvocationGranularity = validateServiceReportingGranularity(aPage.getString("pyServiceReportGranularity"), 
                                                       aPage, 
                                                       "pyServiceReportGranularity"
                                                       );
    // Retention values go through the same parsing and are clamped to the range 0 to 9000.
    int aRetainDaily = validateIntegerPeriod(aPage.getString("pyRetainDailyData"), 
                                                       aPage, 
                                                       "pyRetainDailyData",
                                                       "Invalid retention period for daily data"
                                                       );
    int aRetainHourly = validateIntegerPeriod(aPage.getString("pyRetainHourlyData"), 
                                                       aPage, 
                                                       "pyRetainHourlyData",
                                                       "Invalid retention period for hourly data"
                                                       );
    String[] aAdditionalUserProperties = null;
    // Two passes are made: the first counts non-empty entries, the second fills an array of
    // exactly that size. Blank rows are dropped and order is kept, so "a", "", "b" becomes {"a",
    // "b"}.
    ClipboardProperty addProp = aPage.getProperty("pyUserProperties");
    int addPropSize = addProp.size();
    if (addPropSize > 0) {
      int num = 0;
      for (int idx = 0; idx < addPropSize; idx++) {
        String value = addProp.getStringValue(idx+1);
        if (value.length() > 0) {
          num++;
        }
      }
      // When every entry is blank the array stays null and validateUserProperties is not called.
      if (num > 0) {
        aAdditionalUserProperties = new String[num];
        num = 0;
        for (int idx = 0; idx < addPropSize; idx++) {
          String value = addProp.getStringValue(idx+1);
          if (value.length() > 0) {
            aAdditionalUserProperties[num++] = value;
          }
        }
        validateUserProperties(aAdditionalUserProperties, aPage);
      }
    }    
    // The issued-to text is taken as entered, without validation.
    String aIssuedTo = aPage.getString("pyIssuedTo");
    //Do identity last
    String pegaID = null;
    String pegaDate = null;
    String userID = aPage.getString("OperatorID.pyUserIdentifier");
    String userDate = PRDateFormat.formatIDT(System.currentTimeMillis());
    // Only the generateKey path copies the user identity and time into the first pair.
    if (aIsPega) {
      pegaID = userID;
      pegaDate = userDate;
    }
    // The last two constructor arguments are always passed as null here.
    LicenseParameters lp = new LicenseParameters(aMeasurementPeriod, aRuleUseForcesRegular,
        aAuthenticatedServiceByUser, maxPeriodSporadic, maxPeriodOccasional, maxDayOccasional,
        aUsageType, aAdditionalUserProperties,
        aAccountingTimeZoneName, aAccountingFirstDayOfWeek, aServiceInvocationGranularity, aRetainHourly,
        aRetainDaily, aIssuedTo, pegaID, pegaDate, userID, userDate, null, null);
    
    return lp;
  }

  /**
   * Validate Day range from 1 - 7, default to 1 in any error case
   * @param value
   * @param aPage
   * @param aReference
   * @return the day of week
   */
  static final int validate1stDayOfWeek(String value, ClipboardPage aPage, String aReference)
  {
    // Only the first character is examined, so "12" gives 1 and "7x" gives 7. The value is derived
    // from the character, for example '3' - '0' = 3. An invalid character reports a problem and
    // returns the default 1.
    int retval = 1;
    if (value != null && value.length() >= 1) {
      char period = value.charAt(0);
      int idx = "1234567".indexOf(period);
      if (idx < 0) {
        reportProblem(aPage, aReference, "Invalid first day of week", null);
      } else {
        retval = period - '0';
      }
    } else {
      retval = 1;
    }
    return retval;
  }
  
  /**
   * A null or empty value gives false without calling interpretBoolean; any other value is passed
   * to it.
   */
  static final boolean validateBoolean(String value)
  {
    boolean retval = false;
    if (value != null && value.length() > 0) {
      retval = StringUtils.interpretBoolean(value);
    } else {
      retval = false;
    }
    return retval;
  }
 
  /**
   * The whole string is parsed. Negatives become 0 and values above 9000 become 9000, so "-5"
   * gives 0 and "12000" gives 9000. Non-numeric text such as "abc" reports aMsg and returns 0,
   * while empty input returns 0 with no message.
   */
  static final int validateIntegerPeriod(String value, ClipboardPage aPage, String aReference, String aMsg)
  {
    int retval = 0;
    if (value != null && value.length() >= 1) {
      try {
        retval = Integer.parseInt(value);
        if (retval < 0) {
          retval = 0;
        } else if (retval > 9000) {
          retval = 9000;
        }
      } catch (NumberFormatException nfe) {
        reportProblem(aPage, aReference, aMsg, null);
      }
    } else {
      retval = 0;
    }
    return retval;
  }

  static final void validateHourRelationships(char aMeasurementPeriod, int maxPeriodSporadic, 
                                              int maxPeriodOccasional, int maxDayOccasional, 
                                              ClipboardPage aPage)
  {
    // Equal values are allowed; only a sporadic cap strictly above the occasional period cap is
    // rejected.
    if (maxPeriodSporadic > maxPeriodOccasional) {
      reportProblem(aPage, null, "max Period Sporadic is larger than max Period Occasional", null);
    }
    // 24 itself is rejected, so 23 is the largest daily value accepted.
    if (maxDayOccasional >= 24) {
      reportProblem(aPage, null, "max Day Occasional is 24 or larger, not permitted", null);
    }
    // Since all three values are clamped to be non-negative, a positive sum means at least one is
    // nonzero. Only 'M' and 'Q' allow nonzero hours. These messages pass a null reference, so they
    // attach to the page as a whole.
    if (aMeasurementPeriod == 'H' || aMeasurementPeriod == 'D' || aMeasurementPeriod == 'W' ) {
      if (maxPeriodSporadic + maxPeriodOccasional + maxDayOccasional > 0) {
        reportProblem(aPage, null, "Measurement period permits only Regular user type", null);
      }
    }
  }
  
  /**
   * Only the first character counts, so "Month" reads as 'M'. An empty value returns 'M' without a
   * message, and a character outside H, D, W, M and Q reports a problem and also returns 'M'.
   */
  static final char validateMeasurementPeriod(String value, ClipboardPage aPage, String aReference)
  {
    char retval = 'M';
    if (value != null && value.length() >= 1) {
      char period = value.charAt(0);
      int idx = "HDWMQ".indexOf(period);
      if (idx < 0) {
        reportProblem(aPage, aReference, "Invalid measurement period", null);
      } else {
        retval = period;
      }
    } else {
      retval = 'M';
    }
    return retval;

  }
  
  /**
   * The first character must be one of 0 to 3 and is converted by subtracting '0'. Anything else
   * reports a problem and returns 0.
   */
  static final int validateServiceReportingGranularity(String value, ClipboardPage aPage, String aReference)
  {
    int retval = 0;
    if (value != null && value.length() >= 1) {
      char period = value.charAt(0);
      int idx = "0123".indexOf(period);
      if (idx < 0) {
        reportProblem(aPage, aReference, "Invalid service granularity reporting", null);
      } else {
        retval = period - '0';
      }
    } else {
      retval = 0;
    }
    return retval;
  }
  
  /**
   * "GMT" is normalized to "UTC". An unknown value reports a problem and returns "UTC", and so
   * does empty input, but without a message.
   */
  static final String validateTimeZone(String value, ClipboardPage aPage, String aReference)
  {
    String retval = "UTC";
    if (value != null && value.length() > 0) {
      if ("UTC".equals(value)) {
        retval = "UTC";
      } else if ("GMT".equals(value)) {
        retval = "UTC";
      } else if ("DBSERVER".equals(value)) {
        retval = "DBSERVER";
      } else {
        reportProblem(aPage, aReference, "Invalid accounting time zone", null);
      }
    } else {
      retval = "UTC";
    }
    return retval;
  }

  /**
   * Validity is decided by BusinessCalendar.isValidTimeZone. An invalid value reports a problem
   * and returns "GMT", which is also the default for empty input.
   */
  static final String validateDBTimeZone(String value, ClipboardPage aPage, String aReference)
  {
    String retval = "GMT";
    if (value != null && value.length() > 0) {
      if (BusinessCalendar.isValidTimeZone(value)) {
        retval = value;
      } else {
        reportProblem(aPage, aReference, "Invalid default DB server time zone", null);
      }
    } else {
      retval = "GMT";
    }
    return retval;
  }

  /**
   * The match is case-sensitive, so "daily" reports a problem and returns the default "Daily".
   */
  static final String validateUsageType(String value, ClipboardPage aPage, String aReference)
  {
    String retval = "Daily";
    if (value != null && value.length() > 0) {
      if (value.equals("Daily") || value.equals("Period")) {
        retval = value;
      } else {
        reportProblem(aPage, aReference, "Invalid Usage Type", null);
      }
    } else {
      retval = "Daily";
    }
    return retval;
  }
  
  static final void validateUserProperties(String[] aProps, ClipboardPage aPage)
  {
    // The requestor class info is looked up once and reused for every entry.
    Dictionary dictionary = EngineDictionary.getInstance();
    ClassInfo codePegaReqClassInfo = dictionary.getClassInfo("Code-Pega-Requestor");

    for (int idx = 0; idx < aProps.length; idx++) {
      String val = aProps[idx];
      // See if it parses as a reference, throws IRE, caught below
      try {
        PropertyReferencePool.get(val);
      } catch (InvalidReferenceException ire) {
        reportProblem(aPage, "pyUserProperties("+(idx + 1)+")", "Invalid property reference", ire);
      }
      // Part one, starts with pxRequestor
      if (! val.startsWith("pxRequestor.")) {
        reportProblem(aPage, "pyUserProperties("+(idx + 1)+")", 
                      "Only properties on the pxRequestor page are permitted.", null);
      } else {
        // See if it exists
        ImmutablePropertyInfo userProp = 
          codePegaReqClassInfo.getImmutablePropertyInfo(val);
        if (userProp == null) {
          reportProblem(aPage, "pyUserProperties("+(idx + 1)+")", 
                        "Property " + val + " does not exist.", null);
        } else {
          // See if it is a scalar text property
          if (userProp.getMode() != 's' || userProp.getType() != 'T') {
            reportProblem(aPage, "pyUserProperties("+(idx + 1)+")", 
                          "Only scalar text properties on the pxRequestor page are permitted.", null);
          }
        }
      }
    }
  }
  
  /**
   * Add the message to the page and to the specified property;
   * without a page, throw an IllegalArgumentException instead.
   * 
   * @param aPage
   * @param aReference
   * @param aMessage
   * @param aCause
   */
  static void reportProblem(ClipboardPage aPage, String aReference, String aMessage, Throwable aCause)
  {
    // Without a page the problem becomes an exception, with the reference added in parentheses,
    // for example "Invalid Usage Type (pyUsageType)".
    if (aPage == null) {
      if (aReference == null) {
        throw invalidArg(aMessage, aCause);
      } else {
        throw invalidArg(aMessage + " (" + aReference + ")", aCause);
      }
    }

    // Every message is prefixed with a tab character.
    if (aReference == null || aReference.length() == 0) {
      // no field reference
      aPage.addMessage("\t" + aMessage);
    } else {
      String theMessage = "\t" + aMessage;
      // A reference made of exactly two uppercase letters, such as "MP", is attached to
      // pyLicenseKey with the reference in parentheses when that property is present. Otherwise it
      // is added at page level.
      if (aReference.length() == 2 && Character.isUpperCase(aReference.charAt(0))
          && Character.isUpperCase(aReference.charAt(1))) {
        // A two-uppercase reference is not a property; attach to the license key if present
        String lk = aPage.getStringIfPresent("pyLicenseKey");
        if (lk != null) {
          aPage.addMessage(theMessage + " (" + aReference + ")", "pyLicenseKey");
        } else {
          aPage.addMessage(theMessage);
        }
      } else {
        // When the property-level addMessage returns false, the message is added to the page
        // instead so it is still recorded.
        if (!aPage.addMessage(theMessage, aReference)) {
          aPage.addMessage(theMessage);
        }
      }
    }
  }

  /**
   * The cause is attached with initCause only when one is supplied, so a null cause leaves the
   * exception without one.
   */
  private static IllegalArgumentException invalidArg(String aReason, Throwable aCause) {
    IllegalArgumentException ex = new IllegalArgumentException(aReason);
    if (aCause != null) {
      ex.initCause(aCause);
    }
    return ex;
  }

}
