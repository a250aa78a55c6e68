package com.lanritec.belvarex.license;

import com.lanritec.belvarex.engine.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.engine.dictionary.DictionaryImpl;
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

public class LicenseUtil {

  public static final String COPYRIGHT = "Copyright (c) 2006  Sample Software Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: LicenseUtil.java,v 1.11 2007/02/07 22:37:34 devuser Exp $");
  
  static private final LogHelper oLog = new LogHelper(class$("com.lanritec.belvarex.license.LicenseUtil"));
  
  
  
  /**
   * Builds the license parameters from the Summary tab of the page, signs
   * them with the given private key, and writes the resulting key, its
   * decoded text and the update date to the page and to pyReturnToClient.
   * @param aPage        page holding the license settings
   * @param aPrivateKey  private key used to sign the license
   */
  public static final void generateKey(ClipboardPage aPage, 
                                           final String aPrivateKey )
  {
    // Start with the parameters from the Summary tab
    LicenseParameters lp = getLicenseParametersFromSummaryTab(aPage, true);
    
    // Validation problems are reported as page messages, so signing is skipped when any exist.
    if (!aPage.hasMessages())
    { 
      // Sign with the private key
      lp.signKey(aPrivateKey);
    
      // Put the updated Key and decoded text into the clipboard
      // so that the user will have it to save in the clipboard.
      aPage.putString("pyActiveLicenseKey", lp.formatLicenseKey());
      aPage.putString("pyActiveLicenseDecoded", 
                      lp.formatLicenseParametersForDisplay());
      aPage.putString("pyActiveUpdateDate", lp.getPegaDateTime());

      // Also paste back to the client
      PRThread thr = ThreadContainer.get();
      // The same three values go to pyReturnToClient so the client sees what was written to the
      // page.
      ClipboardPage outPage = thr.getPage("pyReturnToClient");
      outPage.putString("pyActiveLicenseKey",
                        aPage.getString("pyActiveLicenseKey"));
      outPage.putString("pyActiveLicenseDecoded",
                        aPage.getString("pyActiveLicenseDecoded"));
      outPage.putString("pyActiveUpdateDate",
                        aPage.getString("pyActiveUpdateDate"));
    }
  }
  
  /**
   * Reads a license key and merges it with the settings of the Summary tab.
   * If pyImportKey is set, the key in pyLicenseKey is imported and its
   * values are copied to the page; otherwise the active key is read again.
   * The merged key is signed and written to the page and to pyReturnToClient.
   * @param aPage  page holding the license settings
   */
  public static final void importKey(ClipboardPage aPage )
  {
    // Either branch below sets this, so it is never null when merged after a successful import.
    LicenseParameters lpp = null;
    // Get the license parameters
    if (StringUtils.interpretBoolean(aPage.getString("pyImportKey")))
    {
      // Crack any new key
      String licenseData = aPage.getString("pyLicenseKey");
      lpp = LicenseParameters.importLicense(licenseData, aPage);

      // Page values are overwritten only when the imported key decoded without messages.
      if (!aPage.hasMessages())
      {
        // Paste new values for the decoded key into the page
        aPage.putString("pyLicenseDecoded", lpp.formatLicenseParametersForDisplay());
        aPage.putString("pyIssuedTo", lpp.getIssuedTo());
        
        // Measurement period and its display text
        char mp = lpp.getMeasurementPeriod();
        aPage.putString("pyMeasurementPeriod", String.valueOf(mp));
        aPage.putString("pyMeasurementPeriodText", LicenseParameters.getMeasurementPeriodText(mp));

        // Set the authType property
        aPage.putString("pyAuthServiceByUser", lpp.isAuthenticatedServiceByUser() ? "true" : "false");
        // And the rule use property
        aPage.putString("pyRuleUseForcesRegular", lpp.isRuleUseForcesRegular() ? "true" : "false");
        // Put usage type
        aPage.putString("pyUsageType", lpp.getUsageType());


        // And sporadic, occasional hours, properties
        aPage.putString("pySporadicMaxHoursPeriod",
                        String.valueOf(lpp.getMaxPeriodSporadic()));
        aPage.putString("pyOccasionalMaxHoursDay",
                        String.valueOf(lpp.getMaxDayOccasional()));
        aPage.putString("pyOccasionalMaxHoursPeriod",
                        String.valueOf(lpp.getMaxPeriodOccasional()));
        
        // When overriding the customer settings, also copy the key's
        // accounting settings and additional user properties to the page
        if (StringUtils.interpretBoolean(aPage.getString("pyOverrideCustomerSettings")))
        {
          aPage.putString("pyTimeZone", lpp.getAccountingTimeZoneName());
          aPage.putString("pyFirstDayOfWeek", String.valueOf(lpp.getAccountingFirstDayOfWeek()));
          aPage.putString("pyServiceReportGranularity", String.valueOf(lpp.getServiceInvocationGranularity()));
          aPage.putString("pyRetainHourlyData", String.valueOf(lpp.getRetainHourly()));
          aPage.putString("pyRetainDailyData", String.valueOf(lpp.getRetainDaily()));
          
          // Display tab fills are messier, converted from String [] to index/value pairs        
          String[] props = lpp.getAdditionalUserProperties();
          // Clearing first drops entries left over from a longer earlier list.
          aPage.remove("pyUserProperties");
          // An empty or null list still writes one blank entry, so the page keeps a single visible
          // row.
          if (props==null || props.length==0) {
            aPage.putString("pyUserProperties(1)", "");
          }
          else for ( int idx=0; idx < props.length; ) {
            String property = props[idx++];
            aPage.putString("pyUserProperties(" + idx  + ")", property);
          }
        }
      }
    }
    else // User wants to acknowledge current key values
    {
      // Crack the current key
      String licenseData = aPage.getString("pyActiveLicenseKey");
      lpp = LicenseParameters.importLicense(licenseData, aPage);
    }
    

    // Importing may add messages, so the merge is skipped when the key could not be read.
    if (!aPage.hasMessages())
    {
      // Get the same information as is used for generating the decoded key
      // from the Summary tab
      LicenseParameters lp = getLicenseParametersFromSummaryTab(aPage, false);
      
      // A second check is needed because reading the Summary tab adds its own messages.
      if (!aPage.hasMessages())
      { 
        // Merge with the imported key and sign with the current settings
        lp.mergeKeysAndSignCust(lpp);
        
        // Put the updated Key and decoded text into the page
        aPage.putString("pyActiveLicenseKey", lp.formatLicenseKey());
        aPage.putString("pyActiveLicenseDecoded", lp.formatLicenseParametersForDisplay());
        aPage.putString("pyActiveUpdateDate", lp.getUserDateTime());
        // Both flags are reset so the next run reacknowledges the active key unless the user asks
        // again.
        aPage.putString("pyImportKey", "false");
        aPage.putString("pyOverrideCustomerSettings", "false");
        
        // And paste to the client
        PRThread thr = ThreadContainer.get();
        ClipboardPage outPage = thr.getPage("pyReturnToClient");
        
        outPage.putString("pyActiveLicenseKey",
                          aPage.getString("pyActiveLicenseKey"));
        outPage.putString("pyActiveLicenseDecoded",
                          aPage.getString("pyActiveLicenseDecoded"));
        outPage.putString("pyActiveUpdateDate",
                          aPage.getString("pyActiveUpdateDate"));

        outPage.putString("pyAuthServiceByUser",
                          aPage.getString("pyAuthServiceByUser"));
        outPage.putString("pyFirstDayOfWeek",
                          aPage.getString("pyFirstDayOfWeek"));
        outPage.putString("pyImportKey",
                          aPage.getString("pyImportKey"));
        outPage.putString("pyIssuedTo",
                          aPage.getString("pyIssuedTo")); 
        outPage.putString("pyLicenseDecoded",
                          aPage.getString("pyLicenseDecoded"));
        outPage.putString("pyMeasurementPeriod",
                          aPage.getString("pyMeasurementPeriod"));
        outPage.putString("pyMeasurementPeriodText",
                          aPage.getString("pyMeasurementPeriodText"));
        outPage.putString("pyUsageType",
                          aPage.getString("pyUsageType"));
        outPage.putString("pyOccasionalMaxHoursDay",
                          aPage.getString("pyOccasionalMaxHoursDay"));
        outPage.putString("pyOccasionalMaxHoursPeriod",
                          aPage.getString("pyOccasionalMaxHoursPeriod"));
        outPage.putString("pyOverrideCustomerSettings",
                          aPage.getString("pyOverrideCustomerSettings"));
        outPage.putString("pyRetainDailyData",
                          aPage.getString("pyRetainDailyData"));
        outPage.putString("pyRetainHourlyData",
                          aPage.getString("pyRetainHourlyData"));
        outPage.putString("pyRuleUseForcesRegular",
                          aPage.getString("pyRuleUseForcesRegular"));
        outPage.putString("pyServiceReportGranularity",
                          aPage.getString("pyServiceReportGranularity"));
        outPage.putString("pySporadicMaxHoursPeriod",
                          aPage.getString("pySporadicMaxHoursPeriod"));
        outPage.putString("pyTimeZone",
                          aPage.getString("pyTimeZone"));
        // The whole list property is passed rather than one string, keeping every indexed entry.
        outPage.put("pyUserProperties",
                    aPage.getProperty("pyUserProperties")); 

      }
    }
  }
  
  
  /**
   * Builds license parameters from the values on the Summary tab,
   * reporting invalid values as messages on the page.
   * @param aPage    page holding the settings
   * @param aIsPega  whether to also set the vendor ID and date
   * @return the license parameters
   */
  private static final LicenseParameters getLicenseParametersFromSummaryTab(
    ClipboardPage aPage, // source and target of reported problems
    boolean aIsPega      // true: vendor key    false: customer key
    )
  {
    // First is the basic S/O/R pricing, authentication, and other parameters
    char aMeasurementPeriod =    // ie 'M'
      validateMeasurementPeriod(aPage.getString("pyMeasurementPeriod"), 
                                aPage, "pyMeasurementPeriod");
    boolean aAuthenticatedServiceByUser =
      validateBoolean(aPage.getString("pyAuthServiceByUser"));
    boolean aRuleUseForcesRegular = 
      validateBoolean(aPage.getString("pyRuleUseForcesRegular"));
    String aUsageType =
      validateUsageType(aPage.getString("pyUsageType"), 
                        aPage, "pyUsageType");
    
    // And sporadic, occasional hours limitations
    int maxPeriodSporadic =
      validateIntegerPeriod(aPage.getString("pySporadicMaxHoursPeriod"),
                            aPage, "pySporadicMaxHoursPeriod",
                            "Invalid Sporadic user max hours per period");
    int maxDayOccasional =
      validateIntegerPeriod(aPage.getString("pyOccasionalMaxHoursDay"),
                            aPage, "pyOccasionalMaxHoursDay",
                            "Invalid Occasional user max hours per day");
    int maxPeriodOccasional =
      validateIntegerPeriod(aPage.getString("pyOccasionalMaxHoursPeriod"),
                            aPage, "pyOccasionalMaxHoursPeriod",
                            "Invalid Occasional user max hours per period");
    // The relationship checks run on clamped values, so unparsable entries count as 0 here.
    validateHourRelationships(aMeasurementPeriod, maxPeriodSporadic, 
                              maxPeriodOccasional, maxDayOccasional, aPage);

    // Then account source definitions, and any additional properties and parameters
    // Accounting always uses a single time zone.

    String aAccountingTimeZoneName = "GMT";

    
    int aAccountingFirstDayOfWeek =   // ie 1
      validate1stDayOfWeek(aPage.getString("pyFirstDayOfWeek"),
                           aPage, "pyFirstDayOfWeek");

    
    int aServiceInvocationGranularity =    // 0 to 3
      validateServiceReportingGranularity(aPage.getString("pyServiceReportGranularity"),
                                          aPage, "pyServiceReportGranularity");
    int aRetainDaily =                     // 0 to 9000
      validateIntegerPeriod(aPage.getString("pyRetainDailyData"),
                            aPage, "pyRetainDailyData",
                            "Invalid retention period for daily data");
    int aRetainHourly =                    // 0 to 9000
      validateIntegerPeriod(aPage.getString("pyRetainHourlyData"),
                            aPage, "pyRetainHourlyData",
                            "Invalid retention period for hourly data");
    

    // Finally additional user properties
    // Trick here is to recognize the blank one on the end of an index entry
    String[] aAdditionalUserProperties = null;
    
    ClipboardProperty addProp = aPage.getProperty("pyUserProperties");
    int addPropSize = addProp.size();
    if (addPropSize > 0)
    {
      int num = 0;
      String value;
      // The loop bound counts entries already read; the pre-increment reads indexes 1..size
      // because the visible list index starts at 1, so an entry at size+1 is never read.
      for (int idx=0; idx<addPropSize; )
      {
        // Blank entries are skipped, so the count excludes the trailing empty row an index list
        // keeps; if every entry is blank the properties stay null.
        value = addProp.getStringValue(++idx);
        if (value.length() > 0)
          num++;
      }
      
      if (num > 0)
      {
        // A second pass is needed because the array must be sized to the non-blank count found
        // above.
        aAdditionalUserProperties = new String[num];
        num = 0;
        for (int idx=0; idx<addPropSize; )
        {
          // Visible index starts with 1 instead of 0
          value = addProp.getStringValue(++idx);
          if (value.length() > 0)
            aAdditionalUserProperties[num++] = value;
        }
     
        // Runs only when at least one non-blank property exists, so an empty list is never
        // validated.
        validateUserProperties(aAdditionalUserProperties, aPage);
      }
    }
    
    // Finish with IDs and dates and create the parameter object
    
    String aIssuedTo = aPage.getString("pyIssuedTo");
    
    // Vendor ID and date stay null for a customer key; only the vendor key records who issued it.
    String pegaID = null;
    String pegaDate = null;
    String userID = aPage.getString("OperatorID.pyUserIdentifier");
    // The same timestamp serves as user date and, for a vendor key, the vendor date.
    String userDate = PRDateFormat.formatIDT(System.currentTimeMillis());
    if (aIsPega) {
      pegaID = userID; 
      pegaDate = userDate;
    }

    LicenseParameters lp = 
    new LicenseParameters(aMeasurementPeriod, aRuleUseForcesRegular, 
                          aAuthenticatedServiceByUser, maxPeriodSporadic, 
                          maxPeriodOccasional, maxDayOccasional, aUsageType, 
                          aAdditionalUserProperties, aAccountingTimeZoneName, 
                          aAccountingFirstDayOfWeek, 
                          aServiceInvocationGranularity, aRetainHourly, 
                          aRetainDaily, aIssuedTo, pegaID, pegaDate, userID, 
                          userDate, null, null);

    return lp;
  }
  
  static final int validate1stDayOfWeek(
        String value,
        ClipboardPage aPage, 
        String aReference
  )
  {
    // Empty input yields 1; an invalid character reports a problem and also yields 1.
    int retval = 1;   //Duplicate of Calendar.SUNDAY
    
    if (value == null || value.length() < 1)
      retval = 1;
    else
    {
      char period = value.charAt(0);
      // Only one character is checked, so "12" is read as 1 and the rest is ignored.
      int idx = "1234567".indexOf(period);  // Convenient way to check all values
      if (idx < 0)
        reportProblem(aPage, aReference, "Invalid first day of week", null);
      else
        retval = period - '0';
    }
    
    return retval;
  }
  

  
  static final boolean validateBoolean(String value)
  {
    boolean retval = false;
    
    if (value == null || value.length() <= 0)
      retval = false;
    else
      retval = StringUtils.interpretBoolean(value);
    
    return retval;
  }
  
  static final int validateIntegerPeriod(
          String value,
          ClipboardPage aPage, 
          String aReference,
          String aMsg
    )
  {
      int retval = 0;
      
      // Empty input is 0 without a message; a parse failure reports the message and also returns
      // 0.
      if (value == null || value.length() < 1)
        retval = 0;
      else
      {
        try {
          retval = Integer.parseInt(value);
          // Values are clamped, not rejected: -5 gives 0 and 12000 gives 9000.
          if (retval < 0)
            retval = 0;
          else if (retval > 9000)
            retval = 9000;
        } catch(NumberFormatException nfe) {
          reportProblem(aPage, aReference, aMsg, null);
        }
      }
      
      return retval;
      
  }
  
  static final void validateHourRelationships(
       final char aMeasurementPeriod, 
       final int maxPeriodSporadic, 
       final int maxPeriodOccasional, 
       final int maxDayOccasional,
       ClipboardPage aPage
       )
  {
    // Each check reports separately, so one call may add up to three messages.
    if (maxPeriodSporadic > maxPeriodOccasional)
    {
      reportProblem(aPage, null,
                    "max Period Sporadic is larger than max Period Occasional", null);
    }
    
    // The daily occasional maximum must stay below the 24 hours in a day.
    if (maxDayOccasional >= 24)
    {
      reportProblem(aPage, null,
                    "max Day Occasional is 24 or larger, not permitted", null);
    }
    
    // For H, D and W periods only Regular users are allowed, so any nonzero sporadic or occasional
    // limit is an error; since values are clamped at 0 the sum is zero only when all three are
    // zero.
    if (aMeasurementPeriod == 'H' ||
        aMeasurementPeriod == 'D' ||
        aMeasurementPeriod == 'W')
    {
      if (maxPeriodSporadic + maxPeriodOccasional + maxDayOccasional > 0)
      {
        reportProblem(aPage, null,
                      "Measurement period permits only Regular user type", null);
      }
    }
  }
  
  
  static final char validateMeasurementPeriod(
      String value,
      ClipboardPage aPage, 
      String aReference
)
{
    // Empty input defaults to 'M'; only the first character is checked against H, D, W, M and Q.
    char retval = 'M';
    
    if (value == null || value.length() < 1)
      retval = 'M';
    else
    {
      char period = value.charAt(0);
      int idx = "HDWMQ".indexOf(period);  // Convenient way to check all values
      if (idx < 0)
        reportProblem(aPage, aReference, "Invalid measurement period", null);
      else
        retval = period;
    }
    
    return retval;
}

  static final int validateServiceReportingGranularity(
      String value,
      ClipboardPage aPage, 
      String aReference
)
{
  // Empty or invalid input yields 0; valid values are 0 through 3.
  int retval = 0;
  
  if (value == null || value.length() < 1)
    retval = 0;
  else
  {
    char period = value.charAt(0);
    int idx = "0123".indexOf(period);
    if (idx < 0)
      reportProblem(aPage, aReference, "Invalid service granularity reporting", null);
    else
      retval = period - '0';
  }
  
  return retval;
}

  static final String validateTimeZone(
      String value,
      ClipboardPage aPage, 
      String aReference
)
{
  // GMT and UTC both map to UTC; any other name except DBSERVER is reported and yields UTC.
  String retval = "UTC";
  
  if (value == null || value.length() <= 0)
    retval = "UTC";
  else if ("UTC".equals(value))
    retval = "UTC";
  else if ("GMT".equals(value))   // GMT is treated as UTC
    retval = "UTC"; 
  else if ("DBSERVER".equals(value))  // The "other" time zone
    retval = "DBSERVER";
  else
    reportProblem(aPage, aReference, "Invalid accounting time zone", null);
  
  return retval;
}

  
  static final String validateDBTimeZone(
      String value,
      ClipboardPage aPage, 
      String aReference
)
{
  // Empty input defaults to GMT; an invalid zone is reported and also yields GMT.
  String retval = "GMT";
  
  if (value == null || value.length() <= 0)
    retval = "GMT";
  else if (BusinessCalendar.isValidTimeZone(value))
    retval = value;
  else
    reportProblem(aPage, aReference, "Invalid default DB server time zone", null);
  
  return retval;
}

  static final String validateUsageType(
    String value,
    ClipboardPage aPage, 
    String aReference
)
{
  // Only Daily and Period are accepted, matched case-sensitively.
  String retval = "Daily";
  
  if (value == null || value.length() <= 0)
    retval = "Daily";
  else if (value.equals("Daily") || value.equals("Period"))
    retval = value;
  else
    reportProblem(aPage, aReference, "Invalid Usage Type", null);
  
  return retval;
}

  
  
  /**
   * Validate an array of user properties.
   * @param aProps
   * @param aPage
   */
  static final void validateUserProperties(String[] aProps, ClipboardPage aPage)
  {
    // Each entry is checked independently, so one property may collect several messages.
    Dictionary dictionary = DictionaryImpl.getDictionary() ;
				ClassInfo codePegaReqClassInfo = dictionary.getClassInfo("Code-Pega-Requestor") ;

    for (int idx=0; idx < aProps.length; idx++)
    {
      String val = aProps[idx];
      try
      {
        // Only the exception matters here; the returned reference is not used.
        PropertyReferencePool.get(val);
      }
      catch (InvalidReferenceException ire)
      {
        reportProblem(aPage, "pyUserProperties("+(idx+1)+")", "Invalid property reference", ire);
      }
      
      // Only properties on the pxRequestor page are allowed
      if (!val.startsWith("pxRequestor.") )
        reportProblem(aPage, "pyUserProperties("+(idx+1)+")",
                      "Only properties on the pxRequestor page are permitted.", null);
      else
      {
        // Probably have an actual property from the requestor page, but we
        // want to constrain the values for Scalar Text Properties only.
        ImmutablePropertyInfo userProp = 
          codePegaReqClassInfo.getImmutablePropertyInfo(val);

        // The lookup is made on the requestor class with the full reference, pxRequestor prefix
        // included.
        if (userProp == null)
        {
          reportProblem(aPage, "pyUserProperties("+(idx+1)+")", "Property " + val + " does not exist.", null);
        }
        else
        {
          // 's' is scalar mode, 'T' is text type
          if( ( userProp.getMode() != 's' ) || 
                  ( userProp.getType() != 'T' ) )
           {
             reportProblem(aPage, "pyUserProperties("+(idx+1)+")",
                           "Only scalar text properties on the pxRequestor page are permitted.", null);
           }
        }
      }
    }
  }
  


  
  /**
   * Report a problem with the page being processed.
   * 
   * @param aPage the page being worked on that is passed by user; if null,
   * an IllegalArgumentException is thrown instead
   * @param aReference the property name you have been working on
   * for easier reference for the user to find the problem with a reported
   * error message
   * @param aMessage the problem description; a tab is put in front
   * @param aCause can be null if there is no exception 
   */
  static void reportProblem( ClipboardPage aPage,
                             String aReference,
                             String aMessage,
                             Throwable aCause
                           )
  {
    // Without a page, the problem is thrown instead
    if (aPage == null)
      if (aReference == null)
        throw invalidArg(aMessage, aCause);
      else
        throw invalidArg(aMessage + " (" + aReference + ")", aCause);

    // A null or empty reference gives a page-level message; the tab prefix is always added.
    if (aReference == null || aReference.length() == 0)
      aPage.addMessage("\t" + aMessage);
    else {
      String theMessage = "\t" + aMessage;
      // For displaying change errors on text entries
      if (aReference.length() == 2 && Character.isUpperCase(aReference.charAt(0)) && Character.isUpperCase(aReference.charAt(1)))
        if (aPage.getStringIfPresent("pyLicenseKey") != null)
            aPage.addMessage(theMessage + " (" + aReference + ")", "pyLicenseKey" );
         else
           aPage.addMessage(theMessage);
      else if (!aPage.addMessage(theMessage, aReference))
        aPage.addMessage(theMessage);
    }
  } 

  private static IllegalArgumentException invalidArg( String aReason, Throwable aCause )
  {
    IllegalArgumentException ex = new IllegalArgumentException( aReason );
    // The cause is attached only when given, so a null cause leaves the exception without one.
    if ( aCause != null )
    {
      ex.initCause( aCause );
    }
    return ex;
  }

  /**
   * A missing class becomes an error, not a checked exception, so the static logger setup cannot
   * be handled by callers.
   */
  static Class class$(String className) {
    try
    { return Class.forName(className); }
    catch (ClassNotFoundException e)
    { throw new NoClassDefFoundError(e.getMessage()); }
  }
  
}
