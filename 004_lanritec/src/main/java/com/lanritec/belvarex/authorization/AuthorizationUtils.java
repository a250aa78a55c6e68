/*
 * Builds and refreshes a requestor's authorization profile, and supplies helpers used around it.
 * establishOperatorContext drives the main path: it calls setupOperator, setupDivision and
 * setupOrganization in that order. Each of these copies a definition onto the requestor's
 * clipboard pages and records, in a shared four-slot Boolean array, whether its level uses
 * application-based or legacy access groups, while a shared list carries additional access groups
 * forward to later levels. When the combined state turns out legacy, the session is converted and
 * the legacy organization, division and operator rules are layered on through
 * applyLegacyAccessGroup. Other helpers resolve a RuleSet version by effective date, follow
 * application dependency chains, rebuild request URLs and paths, and convert list properties to
 * Java lists.
 */
package com.lanritec.belvarex.authorization;

import com.lanritec.belvarex.authorization.context.ContextUtils;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.LegacyConfigurationException;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.PRCryptoUtils;
import com.lanritec.belvarex.util.PRDateTimeUtils;
import com.lanritec.belvarex.util.RuleSetSpecificationImpl;
import com.lanritec.belvarex.util.RulesetList;
import com.lanritec.belvarex.util.collections.StringPool;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This class is an internal/private interface to utilities used by the Authorization class.
 */
public class AuthorizationUtils
{
  public static final String  COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String  VERSION = ModuleVersion.register("$Id: AuthorizationUtils.java,v 1.21 2007/01/17 20:57:14 devuser Exp $");

  /**
   * Logs under the Authorization class, so messages from these helpers appear with that class's
   * output.
   */
  private static final LogHelper oLog = new LogHelper(Authorization.class);

  /**
   * Slot indices into the legacy-state array built in establishOperatorContext, where slot 0 holds
   * the combined state. They also name the base level that decides which legacy definitions are
   * layered on.
   */
  private static final int _OPERATOR = 1;
  private static final int _DIVISION = 2;
  private static final int _ORGANIZATION = 3;
  /**
   * Not an array index, since the legacy array has only four slots (0 to 3). It serves as the
   * default base level and as the level passed to alterRuleSetList when an existing profile is
   * carried over into a legacy session.
   */
  private static final int _REQUESTOR = 4;
  
  /**
   * Method to determine the type of object passed in.
   * 
   * @param aInput - the input object.
   * @return an Executable instance if the object represents one, otherwise null.
   */
  public static Executable resolveExecutableObject(Object aInput)
  {
    // Checked first, so an input that is an Executable is returned as is even if it is also some
    // other type. Any input matching neither test, including null, yields null.
    if (Executable.class.isInstance(aInput))
    {
      return (Executable)aInput;
    }
    else if (PRThreadImpl.class.isInstance(aInput))
    {
      PRThreadImpl aThread = (PRThreadImpl)aInput;
      Executable ex = aThread.retrieveContext();
      // When the thread has no context one is requested, and that new context is what is
      // returned.
      if (ex == null)
      {
        ex = Executable.getInstance(aThread);
      }
      return ex;
    }
    return null;
  }
  
  /**
   * Method to recalculate the URL properties after a context change.
   * 
   * @param aRequestorPage - the current requestor page.
   * @param aThreadName - the name of the current thread.
   * @param aThreadPage - the ThreadPage.
   * 
   */
  public static void recalculatePaths(ClipboardPage aRequestorPage, String aThreadName, ClipboardPage aThreadPage)
  {
    // The thread's current access group is mapped through ContextMap and URL-encoded once, then
    // reused in three of the four paths below.
    String sEncodedAG = StringUtils.encodeURL(ContextMap.getString(aThreadPage.getString("pxCurrentAccessGroup")));
    // The servlet name becomes the real servlet name, the encoded access group, and the thread
    // name after "/!". It is written first because the next line reads it back to build pxReqURI,
    // so these two lines cannot be swapped.
    aRequestorPage.putString("pxReqServletName", StringUtils.concat(0,aRequestorPage.getString("pxReqServletNameReal"),"/",sEncodedAG,"/!",aThreadName));
    aRequestorPage.putString("pxReqURI", StringUtils.concat(0,aRequestorPage.getString("pxReqContextPath"),"/",aRequestorPage.getString("pxReqServletName")));
    // The home and export URIs start from the context URI and the real servlet name rather than
    // the servlet name just built, so they carry the access group but not the thread name.
    aRequestorPage.putString("pxReqHomeURI", StringUtils.concat(0,aRequestorPage.getString("pxReqContextURI"),"/",aRequestorPage.getString("pxReqServletNameReal"),"/",sEncodedAG,aRequestorPage.getString("pxHomeDirectory")));
    aRequestorPage.putString("pxReqExportURI", StringUtils.concat(0,aRequestorPage.getString("pxReqContextURI"),"/",aRequestorPage.getString("pxReqServletNameReal"),"/",sEncodedAG,"/ServiceExport"));
  }
  
  /**
   * Method to validate that a method which requires a security override has been called properly.
   * 
   * @param aCaller - the calling activity.
   * @param aMethodDescription - a description of the method to insert into an error message, if produced.
   */
  public static void validateCaller(PublicAPI aCaller, String aMethodDescription)
  {
    // Returns normally only when the caller is an Executable whose activity class name starts with
    // the Code-Security prefix. Null, any other PublicAPI, or a different activity class each
    // raise PRSecurityException with the method description in the message.
    if (aCaller == null)
    {
      throw new PRSecurityException("You must specify a context when invoking " + aMethodDescription);
    }
    else
    {
      if (aCaller instanceof Executable)
      {
        if (! ((Executable)aCaller).getActivityClassName().startsWith("RULE-OBJ-ACTIVITY CODE-SECURITY"))
        {
          throw new PRSecurityException("Activity class must be Code-Security when invoking " + aMethodDescription);
        }
      }
      else
      {
        throw new PRSecurityException("You must supply your current PublicAPI instance when invoking " + aMethodDescription);
      }
    }
  }
  
  /**
   * Method to generate an effective RuleSet Specification for use in place of an implied RuleSet Specification when 
   * searching out RuleSet versions based on a replacement date.
   * 
   * @param aRequestor - the current Requestor context.
   * @param aRuleSet - the specified RuleSet name on the Specification.
   * @param aEffectiveAsOfDate - the date property.
   * @return a RuleSet Specification which can be used to resolve against the specified distribution date, or null if none found.
   */
  public static RuleSetSpecification getRuleSetForDate(PRRequestorImpl aRequestor, RuleSetSpecification aRuleSet, ClipboardProperty aEffectiveAsOfDate)
  {
    // Both arguments are required; either being null goes to the else branch, which logs which one
    // was missing and throws IllegalArgumentException.
    if ((aEffectiveAsOfDate != null) && (aRuleSet != null))
    {
      long lTargetEffectiveDate = -1;
      PRDateTimeUtils prdtu = (PRDateTimeUtils)PRDateTimeUtils.getInstance();

      String sEffectiveDate = aEffectiveAsOfDate.getStringValue().trim();
      // Only an eight-character value is accepted. A midnight GMT time part is appended below so
      // that the date-only value parses as a full timestamp.
      if (sEffectiveDate.length() != 8)
      {
        oLog.error("getRuleSetForDate: The string \"" + sEffectiveDate + "\" is not a valid date string");
        throw new IllegalArgumentException("The string \"" + sEffectiveDate + "\" is not a valid date string");
      }

      sEffectiveDate = sEffectiveDate + "T000000.000 GMT";
      try
      {
        // A parse failure is logged as a warning and rethrown as IllegalArgumentException carrying
        // the completed string.
        lTargetEffectiveDate = prdtu.parseDateTimeStamp(sEffectiveDate).getTime();
      }
      catch (IllegalArgumentException iaEx)
      {
        oLog.warn("Illegal Date Format encountered in getRuleSetForDate: " + sEffectiveDate);
        throw new IllegalArgumentException("Invalid Date Format in " + sEffectiveDate + ": " + iaEx.getMessage());
      }
      
      if (oLog.isDebugEnabled())
      {
        oLog.debug("aRuleSet = " + ((RuleSetSpecificationImpl)aRuleSet).toString());
        oLog.debug("aEffectiveAsOfDate = " + sEffectiveDate);
      }
      
      // Counts how many version parts the specification fixes, checking from the most specific
      // down, with -1 meaning a part is unset. A set revision alone gives 3 even if the higher
      // parts are -1.
      int nValidParts = 0;
      if (aRuleSet.getRevision() != -1)
      {
        nValidParts = 3;
      }
      else
      {
        if (aRuleSet.getMinorVersion() != -1)
        {
          nValidParts = 2;
        }
        else
        {
          if (aRuleSet.getMajorVersion() != -1)
          {
            nValidParts = 1;
          }
        }
      }
      
      if (oLog.isDebugEnabled())
      {
        oLog.debug("Valid Parts: " + nValidParts);
      }
      
      String sSpecVersion = ((RuleSetSpecificationImpl)aRuleSet).getVersionString();
      StringBuffer sbMaxVersion = new StringBuffer(sSpecVersion);
      // Cases 0 and 1 fall through on purpose, padding every unset part with 99 to form an upper
      // bound. For a specification with major and minor set and a version string such as 01-02,
      // case 2 appends -99 to give 01-02-99. With only the major set, 01 becomes 01-99-99.
      switch(nValidParts)
      {
        case 0:
          sbMaxVersion.append("99");

        case 1:
          sbMaxVersion.append("-99");

        case 2:
          sbMaxVersion.append("-99");
          break;

        case 3:
          break;
          
        default:
          return null;
      }
      
      String sMaxVersion = sbMaxVersion.toString();
      // Builds a list query for RuleSet versions: the name must equal the specification's name and
      // the version ID must be no higher than the padded bound, ordered newest first by version
      // ID. The empty pyMaxRecords string is passed as is.
      ClipboardPage cpLookupList = ClipboardPageFactory.acquire();
      cpLookupList.putString("pxObjClass", "Code-Pega-List");
      cpLookupList.putString("pyMaxRecords", "");
      cpLookupList.putString("pyObjClass", "Rule-RuleSet-Version");
      ClipboardProperty propConditions = cpLookupList.getProperty("pyCondition");
      // Cleared before conditions are added, so the query carries exactly the two conditions
      // below.
      propConditions.clearValue();
      
      ClipboardPage cpCondition = null;
      
      cpCondition = ClipboardPageFactory.acquire();
      cpCondition.putString("pxObjClass", "Embed-WhenConditions");
      cpCondition.putString("pyConditionFieldName", "pyRuleSetName");
      cpCondition.putString("pyConditionOperation", "=");
      cpCondition.putString("pyConditionValue1", aRuleSet.getName());
      propConditions.add(cpCondition);
      
      cpCondition = ClipboardPageFactory.acquire();
      cpCondition.putString("pxObjClass", "Embed-WhenConditions");
      cpCondition.putString("pyConditionFieldName", "pyRuleSetVersionID");
      cpCondition.putString("pyConditionOperation", "<=");
      cpCondition.putString("pyConditionValue1", sMaxVersion);
      propConditions.add(cpCondition);
      
      cpLookupList.put("pyCondition", propConditions);

      ClipboardPage cpOrderBy = ClipboardPageFactory.acquire();
      cpOrderBy.putString("pxObjClass", "Embed-OrderBy");
      cpOrderBy.putString("pyOrderBy", "pyRuleSetVersionID");
      cpOrderBy.putString("pyDirection", "desc");
      
      cpLookupList.getProperty("pyOrderBy").add(cpOrderBy);

      int nResultCount = -1;
      try
      {
        // The query runs on the requestor's STANDARD thread, created if absent. A database failure
        // becomes a PRSecurityException with the original exception as its cause.
        Database dbHandle = aRequestor.getOrCreateThread("STANDARD").getDatabase();
        nResultCount = dbHandle.list(cpLookupList, false);
      }
      catch (DatabaseException dbEx)
      {
        oLog.error("Unable to perform list of RuleSet versions", dbEx);
        throw new PRSecurityException("Failed to Perform RuleSet List Lookup", dbEx);
      }
      
      if (oLog.isDebugEnabled())
      {
        oLog.debug("Result Count: " + nResultCount);
      }
      
      // Results are numbered from 1, hence the loop bound of size plus one. A candidate is kept
      // only if its effective date is on or before the target, and among those the highest version
      // wins through isVersionHigher, so the result does not depend on the descending sort order.
      ClipboardProperty propResults = cpLookupList.getProperty("pxResults");
      ClipboardPage cpCurrentBest = null;
      for (int i=1; i<(propResults.size() + 1); i++)
      {
        ClipboardPage cpInstance = propResults.getPageValue(i);
        if (oLog.isDebugEnabled())
        {
          oLog.debug("Checking " + cpInstance.getString("pzInsKey"));
        }

        // A nonblank effective date is treated as date-only and given the midnight GMT suffix.
        // Otherwise the instance's creation timestamp, already a full timestamp, is used instead.
        String sTimeValue = cpInstance.getStringIfPresent("pyRuleSetVersionEffectiveDate");
        if ((sTimeValue != null) && (! sTimeValue.trim().equals("")))
        {
          sTimeValue = sTimeValue + "T000000.000 GMT";
        }
        else
        {
          sTimeValue = cpInstance.getString("pxCreateDateTime");
        }
        
        if (sTimeValue != null)
        {
          long lInstanceEffectiveDate = -1;
          try
          {
            Date dtInstance = prdtu.parseDateTimeStamp(sTimeValue);
            if (dtInstance == null)
            {
              // A null parse result is folded into the same handling as a malformed date, so such
              // an instance is logged and skipped rather than failing the whole lookup.
              throw new IllegalArgumentException();
            }
            lInstanceEffectiveDate = dtInstance.getTime();
          }
          catch (IllegalArgumentException iaEx)
          {
            oLog.warn("Skipping instance due to illegal date format \"" + sTimeValue + "\" in RuleSet Version instance " + cpInstance.getString("pzInsKey"));
            continue;
          }
          
          // Equal dates count as in effect, so a version effective exactly on the target date
          // qualifies.
          if (lInstanceEffectiveDate <= lTargetEffectiveDate)
          {
            boolean bSelectVersion = false;
            if (cpCurrentBest == null)
            {
              bSelectVersion = true;
            }
            else
            {
              if (isVersionHigher(cpInstance.getString("pyRuleSetVersionID"), cpCurrentBest.getString("pyRuleSetVersionID")))
              {
                bSelectVersion = true;
              }
            }
            
            if (bSelectVersion)
            {
              cpCurrentBest = cpInstance;
              if (oLog.isDebugEnabled())
              {
                oLog.debug("Selected " + cpCurrentBest.getString("pzInsKey") + ", Instance date: " + new Date(lInstanceEffectiveDate));
              }
            }
          }
        }
        else
        {
          // An instance with neither an effective date nor a creation timestamp aborts the lookup
          // instead of being skipped.
          throw new PRSecurityException("Could not resolve effective date for " + cpInstance.getString("pzInsKey"));
        }
      }
      
      if (cpCurrentBest != null)
      {
        RuleSetSpecification rssCandidate = null;
        try
        {
          // The winner is turned into a specification of the form name:version. If that text
          // cannot be parsed, a PRSecurityException naming the instance key is thrown. Null is
          // returned when no version was in effect by the target date.
          rssCandidate = RuleSetSpecificationImpl.getInstance(cpCurrentBest.getString("pyRuleSetName") + ":" + cpCurrentBest.getString("pyRuleSetVersionID"));
          return rssCandidate;
        }
        catch (BadRulesetException brsEx)
        {
          oLog.error("Encountered Bad RuleSet Specification in saved Instance: " + cpCurrentBest.getString("pzInsKey"));
          throw new PRSecurityException("Cannot form RuleSet Specification for " + cpCurrentBest.getString("pzInsKey") + ": " + brsEx.getMessage());
        }
      }
      else
      {
        return null;
      }
    }
    else
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug("Bad Call: aRuleSet is " + (aRuleSet == null ? "" : "NOT") + " null, aEffectiveAsOfDate is " + (aEffectiveAsOfDate == null ? "" : "NOT") + " null.");
      }
      throw new IllegalArgumentException("Null Argument Provided");
    }
  }
  
  /**
   * Method to determine the highest of two specified versions.
   * @param aVersionCandidate - the version to check.
   * @param aBaseline - the baseline to check in comparison to the candidate.
   * @return true if the candidate is a higher version.
   */
  private static boolean isVersionHigher(String aVersionCandidate, String aBaseline)
  {
    // Both versions are parsed by prefixing a placeholder RuleSet name, then compared on major,
    // minor and revision in turn. Equal versions return false, so in the caller the first-seen of
    // two equal versions stays selected. For example, 02-01-05 against 02-01-03 returns true at
    // the revision step, and 01-09-99 against 02-00-00 returns false at the major step. An
    // unparseable version is logged and also yields false.
    try
    {
      RuleSetSpecificationImpl rssiCandidate = RuleSetSpecificationImpl.getInstance("x:" + aVersionCandidate);
      RuleSetSpecificationImpl rssiBaseline = RuleSetSpecificationImpl.getInstance("x:" + aBaseline);
      
      if (rssiBaseline.getMajorVersion() < rssiCandidate.getMajorVersion())
      {
        return true;
      }
      else if (rssiBaseline.getMajorVersion() == rssiCandidate.getMajorVersion())
      {
        if (rssiBaseline.getMinorVersion() < rssiCandidate.getMinorVersion())
        {
          return true;
        }
        else if (rssiBaseline.getMinorVersion() == rssiCandidate.getMinorVersion())
        {
          if (rssiBaseline.getRevision() < rssiCandidate.getRevision())
          {
            return true;
          }
        }
      }
    }
    catch (BadRulesetException brEx)
    {
      oLog.error("isVersion higher got bad RuleSet version: aVersionCandidate = " + aVersionCandidate + ", aBaseline = " + aBaseline);
    }
    
    return false;
  }
  
  /**
   * Method to fill in operator-specific attributes from an operator page.
   * 
   * @param aThread - the current thread.
   * @param aOperatorPage - the operator page to fill.
   * @param abLegacy - a Boolean array to track the current legacy definition state of the profile.
   * @param aAdditionalAccessGroups - an empty list to fill in with additional Access Groups as detected.
   * @return true if successful, false otherwise.
   */
  private static boolean setupOperator(PRThread aThread, ClipboardPage aOperatorPage, Boolean [] abLegacy, List aAdditionalAccessGroups)
  {
    // The caller must pass a list. It is filled here only when the operator has no default access
    // group but does have additional ones, for later levels to use.
    if (aAdditionalAccessGroups == null)
    {
      throw new IllegalArgumentException("Null list provided.");
    }

    PRRequestorImpl reqHandle = (PRRequestorImpl)aThread.getRequestor();
    ClipboardPage cpRequestor = reqHandle.getRequestorPage();

    String currentTime;
    
    // The requestor keeps the previous sign-on time before the operator page is stamped with the
    // current time on the next lines, so this copy must come first.
    cpRequestor.putString("pyLastSignon", aOperatorPage.getString("pyLastSignon"));
    currentTime = PRDateTimeUtils.getInstance().getCurrentTimeStamp();
    cpRequestor.putString("pyUserLoginTime", currentTime);
    aOperatorPage.putString("pyLastSignon", currentTime);
    cpRequestor.putString("pyFontName", aOperatorPage.getString("pyFontName"));
    cpRequestor.putString("pyOperatorStartingActivity", aOperatorPage.getString("pyStartingActivity"));
    cpRequestor.putString("pyUserIdentifier", aOperatorPage.getString("pyUserIdentifier"));
    cpRequestor.putString("pyUserName", aOperatorPage.getString("pyUserName"));
    cpRequestor.putString("pxUserIdentifier", aOperatorPage.getString("pyUserIdentifier"));
    // The user identifier and name are written both to the requestor page and to its security
    // snapshot page, so the two stay in step.
    cpRequestor.getPage("pxSecuritySnapshot").putString("pxUserIdentifier", aOperatorPage.getString("pyUserIdentifier"));
    cpRequestor.putString("pxUserName", aOperatorPage.getString("pyUserName"));
    cpRequestor.getPage("pxSecuritySnapshot").putString("pxUserName", aOperatorPage.getString("pyUserName"));
    cpRequestor.putString("pxWorkGroup", aOperatorPage.getString("pyWorkGroup"));
    cpRequestor.putString("pxOrganization", aOperatorPage.getString("pyOrganization"));
    cpRequestor.putString("pxOrgDivision", aOperatorPage.getString("pyOrgDivision"));
    cpRequestor.putString("pxOrgUnit", aOperatorPage.getString("pyOrgUnit"));
    
    String sOpIDLocale = aOperatorPage.getString("pyUseLocale");
    // An invalid locale is only logged; the requestor's pyUseLocale is left unchanged and setup
    // continues.
    if ((sOpIDLocale != null) && (!sOpIDLocale.equals("")))
    {
      try
      {
        ((PRThreadImpl)aThread).setLocaleName(sOpIDLocale);
        cpRequestor.putString("pyUseLocale", sOpIDLocale);
      }
      catch (InvalidLocaleException ilEx)
      {
        oLog.error( StringUtils.concat(0, "The operator ", aOperatorPage.getString("pyUserIdentifier"), 
          " has an invalid locale specified: ", sOpIDLocale), ilEx);
      }
    }
    
    cpRequestor.putString("pyUseTimeZone", aOperatorPage.getString("pyDefaultTimeZone"));

    ClipboardPage cpCommonOperator = aThread.getRequestor().getPage("OperatorID");
    // The requestor's OperatorID page takes the operator page's contents; applyOperatorAsLegacy
    // later reads the profile back from this page.
    cpCommonOperator.replace(aOperatorPage);

    reqHandle.setExtraLicenseData(null);
    
    String sDefaultAccessGroup = aOperatorPage.getString("pyAccessGroup");
    ClipboardProperty propAccessGroups = aOperatorPage.getProperty("pyAccessGroupsAdditional");

    // A nonblank default access group marks both the operator level and the combined slot 0 as
    // application-based. With no default, both stay null and later levels decide.
    if ((sDefaultAccessGroup != null) && (!sDefaultAccessGroup.trim().equals("")))
    {
      abLegacy[0] = Boolean.FALSE;
      abLegacy[_OPERATOR] = abLegacy[0];
    }

    // With the operator level still undecided, its additional access groups are handed down
    // through the shared list so that a later application-based level can add them.
    if ((abLegacy[_OPERATOR] == null) && (propAccessGroups.size() > 0))
    {
      aAdditionalAccessGroups.addAll(getListFromStringListProperty(propAccessGroups));
    }

    // Builds the operator's group list: nonblank additional groups in order, with the default put
    // in front if not already present. For additional groups B, blank, A and default C the list is
    // C, B, A; with default A it stays B, A.
    if ((abLegacy[_OPERATOR] != null) && (abLegacy[_OPERATOR] == Boolean.FALSE))
    {
      ArrayList alTemp = new ArrayList();
      for (int i=1; i<=propAccessGroups.size(); i++)
      {
        String sAccessGroup = propAccessGroups.getStringValue(i);
        if (!sAccessGroup.trim().equals(""))
        {
          alTemp.add(sAccessGroup);
        }
      }
      if (alTemp.size() == 0)
      {
        if (!sDefaultAccessGroup.trim().equals(""))
        {
          alTemp.add(sDefaultAccessGroup);
        }
      }
      else if (! alTemp.contains(sDefaultAccessGroup))
      {
        alTemp.add(0,sDefaultAccessGroup);
      }

      if (alTemp.size() == 0)
      {
        return true;
      }
      try
      {
        // Replaces the available groups with this list and default. Locale, RuleSet and
        // configuration errors are recorded on the authentication object and end setup with false.
        Authorization auth = reqHandle.getAuthorization();
        auth.setAvailableAccessGroups(aThread, alTemp, sDefaultAccessGroup);
      }
      catch (InvalidLocaleException ilEx)
      {
        reqHandle.getAuthentication().noteAuthenticationError("Invalid locale building profile for user \"" + aOperatorPage.getString("pyUserIdentifier") + "\": " + ilEx.getMessage(), ilEx);
        return false;
      }
      catch (BadRulesetException brsEx)
      {
        reqHandle.getAuthentication().noteAuthenticationError("Bad RuleSet building profile for user \"" + aOperatorPage.getString("pyUserIdentifier") + "\": " + brsEx.getMessage(), brsEx);
        return false;
      }
      catch (InvalidConfigurationException icEx)
      {
        reqHandle.getAuthentication().noteAuthenticationError(icEx.getMessage(), icEx);
        return false;
      }
      catch (LegacyConfigurationException lcEx)
      {
        // A legacy access group switches the operator level and the combined state to legacy.
        // Setup still succeeds, so the legacy path in establishOperatorContext can take over.
        abLegacy[0] = Boolean.TRUE;
        abLegacy[_OPERATOR] = Boolean.TRUE;
      }
    }
    return true;
  }
  
  /**
   * Method to fill in operator-specific attributes from a division definition.
   * 
   * @param aThread - the current thread.
   * @param aOrganizationName - the name of the organization.
   * @param aDivisionName - the name of the division.
   * @param abLegacy - a Boolean array to track the legacy state and apply the division state if needed.
   * @param aAdditionalAccessGroups - a list with additional Access Groups populated as needed.
   * @return true if successful, false otherwise.
   */
  private static boolean setupDivision(PRThread aThread, String aOrganizationName, String aDivisionName, Boolean [] abLegacy, List aAdditionalAccessGroups)
  {
    // Same null-list rule as setupOperator. Here the list may gain division groups, and may be
    // applied after the division's own groups.
    if (aAdditionalAccessGroups == null)
    {
      throw new IllegalArgumentException("Null list provided.");
    }
    PRRequestorImpl reqHandle = (PRRequestorImpl)aThread.getRequestor();
    HashStringMap hsmKeys = new HashStringMap();
    hsmKeys.putString("pxObjClass","Data-Admin-OrgDivision");
    hsmKeys.putString("pyOrganization", aOrganizationName);
    hsmKeys.putString("pyOrgDivision", aDivisionName);
    ClipboardPage cpDivision = null;
    try
    {
      // The division is looked up by organization and division name. A database error or a missing
      // instance is recorded as an authentication error and returns false, which stops
      // establishOperatorContext.
      cpDivision = aThread.getDatabase().open(hsmKeys, false);
    }
    catch (DatabaseException dbEx)
    {
      oLog.error("Error Opening Division: " + aDivisionName + " in " + aOrganizationName, dbEx);
      reqHandle.getAuthentication().noteAuthenticationError("Error opening Division \"" + aDivisionName + "\" in \"" + aOrganizationName + "\"", dbEx);
      return false;
    }
    
    if (cpDivision == null)
    {
      reqHandle.getAuthentication().noteAuthenticationError("Invalid Division for Operator: " + aDivisionName, null);
      return false;
    }
    
    ClipboardPage cpCommonDiv = aThread.getRequestor().getPage("OrgDivision");
    // Copied onto the requestor's OrgDivision page, which applyDivisionAsLegacy reads later.
    cpCommonDiv.replace(cpDivision);

    String sDefaultAccessGroup = cpDivision.getString("pyDefaultAccessGroup");
    ClipboardProperty propAccessGroups = cpDivision.getProperty("pyAccessGroups");
    // A division that does not use applications is legacy regardless of its default group. An
    // application-based one is marked FALSE only when it has a nonblank default, and otherwise
    // stays null.
    boolean bIsLegacy = ! cpDivision.getBoolean("pyUseApplications");
    
    if (bIsLegacy)
    {
      abLegacy[_DIVISION] = Boolean.TRUE;
    }
    else
    {
      if ((sDefaultAccessGroup != null) && (!sDefaultAccessGroup.trim().equals("")))
      {
        abLegacy[_DIVISION] = Boolean.FALSE;
      }
    }

    // The combined state takes the division's value only if the operator left it undecided, so the
    // first level that decides wins.
    if (abLegacy[0] == null)
    {
      abLegacy[0] = abLegacy[_DIVISION];
    }
  
    if ((abLegacy[_DIVISION] == null) && (propAccessGroups.size() > 0))
    {
      // With the division undecided, its groups are merged into the shared list through
      // ContextUtils instead of being applied.
      ContextUtils.mergeAccessGroups(aThread, aAdditionalAccessGroups, getListFromStringListProperty(propAccessGroups));
    }

    if ((abLegacy[_DIVISION] != null) && (abLegacy[_DIVISION] == Boolean.FALSE))
    {
      ArrayList alTemp = new ArrayList();
      for (int i=1; i<=propAccessGroups.size(); i++)
      {
        String sAccessGroup = propAccessGroups.getStringValue(i);
        if (!sAccessGroup.trim().equals(""))
        {
          alTemp.add(sAccessGroup);
        }
      }
      if (alTemp.size() == 0)
      {
        if ((sDefaultAccessGroup != null) && (!sDefaultAccessGroup.trim().equals("")))
        {
          alTemp.add(sDefaultAccessGroup);
        }
      }
      else if (! alTemp.contains(sDefaultAccessGroup))
      {
        alTemp.add(0,sDefaultAccessGroup);
      }

      if (alTemp.size() == 0)
      {
        return true;
      }
      try
      {
        // If the operator level already installed its groups, these are added to them. Otherwise
        // this division becomes the base: its own list and default replace the available groups,
        // and any groups collected from the operator are then added.
        if (((abLegacy[_OPERATOR] != null) && (abLegacy[_OPERATOR] == Boolean.FALSE)))
        {
          reqHandle.getAuthorization().addAvailableAccessGroups(aThread, alTemp);
        }
        else
        {
          reqHandle.getAuthorization().setAvailableAccessGroups(aThread, alTemp, sDefaultAccessGroup);
          if (aAdditionalAccessGroups.size() > 0)
          {
            reqHandle.getAuthorization().addAvailableAccessGroups(aThread, aAdditionalAccessGroups);
          }
        }
      }
      catch (InvalidLocaleException ilEx)
      {
        reqHandle.getAuthentication().noteAuthenticationError("Invalid locale building profile for Division \"" + aDivisionName + " in " + aOrganizationName + "\": " + ilEx.getMessage(), ilEx);
        return false;
      }
      catch (BadRulesetException brsEx)
      {
        reqHandle.getAuthentication().noteAuthenticationError("Bad RuleSet building profile for Division \"" + aDivisionName + " in " + aOrganizationName + "\": " + brsEx.getMessage(), brsEx);
        return false;
      }
      catch (LegacyConfigurationException lcEx)
      {
        // Unlike at the operator level, a legacy group met here is not recorded but raised as a
        // PRSecurityException.
        throw new PRSecurityException("Encountered legacy Access Group \"" + sDefaultAccessGroup + " while applying Division \"" + aDivisionName + "\" under Organization \"" + aOrganizationName + "\"");
      }
      catch (InvalidConfigurationException icEx)
      {
        reqHandle.getAuthentication().noteAuthenticationError(icEx.getMessage(), icEx);
        return false;
      }
    }
    return true;
  }
  
  /**
   * Method to fill in operator-specific attributes from an organization definition.
   * 
   * @param aThread - the current thread.
   * @param aOrganizationName - the name of the organization.
   * @param abLegacy - a Boolean array to track the legacy state; updated from as needed.
   * @param aAdditionalAccessGroups - a list of additional Access Groups.
   * @return true if successful, false otherwise.
   */
  private static boolean setupOrganization(PRThread aThread, String aOrganizationName, Boolean [] abLegacy, List aAdditionalAccessGroups)
  {
    if (aAdditionalAccessGroups == null)
    {
      throw new IllegalArgumentException("Null list provided.");
    }

    PRRequestorImpl reqHandle = (PRRequestorImpl)aThread.getRequestor();
    HashStringMap hsmKeys = new HashStringMap();
    hsmKeys.putString("pxObjClass","Data-Admin-Organization");
    hsmKeys.putString("pyOrganization",aOrganizationName);
    ClipboardPage cpOrganization = null;
    try
    {
      // Looked up by organization name alone. Failures and a missing instance are recorded and
      // return false, as at the division level.
      cpOrganization = aThread.getDatabase().open(hsmKeys, false);
    }
    catch (DatabaseException dbEx)
    {
      oLog.error("Error Opening Organization: " + aOrganizationName,dbEx);
      reqHandle.getAuthentication().noteAuthenticationError("Error opening Organization \"" + aOrganizationName + "\"",dbEx);
      return false;
    }

    if (cpOrganization == null)
    {
      reqHandle.getAuthentication().noteAuthenticationError("Invalid Organization for Operator: " + aOrganizationName, null);
      return false;
    }
    
    ClipboardPage cpCommonOrg = aThread.getRequestor().getPage("Org");
    cpCommonOrg.replace(cpOrganization);

    // The organization's top-level class is also published on the requestor page.
    reqHandle.getRequestorPage().putString("pxOrganizationalTopLevelClass", cpOrganization.getString("pyTopLevelClass"));
    
    String sDefaultAccessGroup = cpOrganization.getString("pyDefaultAccessGroup");
    ClipboardProperty propAccessGroups = cpOrganization.getProperty("pyAccessGroups");
    boolean bIsLegacy = ! cpOrganization.getBoolean("pyUseApplications");
    
    if (bIsLegacy)
    {
      abLegacy[_ORGANIZATION] = Boolean.TRUE;
    }
    else
    {
      // Unlike at the division level, any non-null default, even a blank one, marks the level
      // FALSE. The next check then rejects a blank default with PRSecurityException.
      if (sDefaultAccessGroup != null)
      {
        abLegacy[_ORGANIZATION] = Boolean.FALSE;
      }
    }
    
    if (abLegacy[0] == null)
    {
      abLegacy[0] = abLegacy[_ORGANIZATION];
    }
    
    if ((abLegacy[_ORGANIZATION] != null) && (abLegacy[_ORGANIZATION] == Boolean.FALSE) && (sDefaultAccessGroup.equals("")))
    {
      throw new PRSecurityException("Invalid Organization definition; at least one Application-based Access Group must be specified");
    }
    
    if ((abLegacy[_ORGANIZATION] != null) && (abLegacy[_ORGANIZATION] == Boolean.FALSE))
    {
      ArrayList alTemp = new ArrayList();
      for (int i=1; i<=propAccessGroups.size(); i++)
      {
        String sAccessGroup = propAccessGroups.getStringValue(i);
        if (!sAccessGroup.trim().equals(""))
        {
          alTemp.add(sAccessGroup);
        }
      }
      // Here the default is always included: an empty group list becomes just the default, and
      // otherwise the default goes in front if missing.
      if (alTemp.size() == 0)
      {
        alTemp.add(sDefaultAccessGroup);
      }
      else
      {
        if (! alTemp.contains(sDefaultAccessGroup))
        {
          alTemp.add(0,sDefaultAccessGroup);
        }
      }

      try
      {
        // Groups are added when a lower level already installed application groups and the
        // combined state is application-based. Otherwise, if neither operator nor division is
        // legacy, the organization becomes the base: its groups replace the available ones,
        // followed by the shared additional groups. When neither condition holds, for example a
        // legacy division with an undecided operator, nothing is applied here.
        if (((((abLegacy[_OPERATOR] != null) && (abLegacy[_OPERATOR] == Boolean.FALSE))) || (((abLegacy[_DIVISION] != null) && (abLegacy[_DIVISION] == Boolean.FALSE))))
          && (abLegacy[0] != null) && (abLegacy[0] == Boolean.FALSE))
        {
          reqHandle.getAuthorization().addAvailableAccessGroups(aThread, alTemp);
        }
        else if (((abLegacy[_OPERATOR] == null) || ((abLegacy[_OPERATOR] != null) && (abLegacy[_OPERATOR] == Boolean.FALSE))) &&
          ((abLegacy[_DIVISION] == null) || ((abLegacy[_DIVISION] != null) && (abLegacy[_DIVISION] == Boolean.FALSE))))
        {
          reqHandle.getAuthorization().setAvailableAccessGroups(aThread, alTemp, sDefaultAccessGroup);
          if (aAdditionalAccessGroups.size() > 0)
          {
            reqHandle.getAuthorization().addAvailableAccessGroups(aThread, aAdditionalAccessGroups);
          }
        }
      }
      catch (InvalidLocaleException ilEx)
      {
        reqHandle.getAuthentication().noteAuthenticationError("Invalid locale building profile for Organization \"" + aOrganizationName + "\": " + ilEx.getMessage(), ilEx);
        return false;
      }
      catch (BadRulesetException brsEx)
      {
        reqHandle.getAuthentication().noteAuthenticationError("Bad RuleSet building profile for Organization \"" + aOrganizationName + "\": " + brsEx.getMessage(), brsEx);
        return false;
      }
      catch (LegacyConfigurationException lcEx)
      {
        throw new PRSecurityException("Encountered legacy Access Group \"" + sDefaultAccessGroup + " while applying Organization \"" + aOrganizationName + "\"");
      }
      catch (InvalidConfigurationException icEx)
      {
        reqHandle.getAuthentication().noteAuthenticationError(icEx.getMessage(), icEx);
        return false;
      }
    }
    return true;
  }
  
  /**
   * Method used to establish or refresh the authorization context of an operator.
   * 
   * @param aThread - the thread to change.
   * @param aOperatorPage - the operator profile.
   * @return true if successful, false otherwise.
   */
  public static boolean establishOperatorContext(PRThread aThread, ClipboardPage aOperatorPage)
  {
    // Slot 0 holds the combined legacy state of the profile; the other slots hold the state per level.
    Boolean[] abLegacy = {null, null, null, null};
    // Stays at the requestor level unless a legacy profile has an application-based division or
    // organization, which then becomes the base.
    int iBaseLevel = _REQUESTOR;
    // Shared across the three setup calls to carry additional access groups from undecided levels
    // up to the first application-based one.
    List aAddtionalAccessGroups = new ArrayList();

    // Order matters: division setup reads the operator's slot, organization setup reads both, and
    // each step relies on pages the earlier ones wrote. Any false stops the chain, with the errors
    // already recorded.
    if (!setupOperator(aThread, aOperatorPage, abLegacy, aAddtionalAccessGroups))
    {
      return false;
    }

    if (!setupDivision(aThread, aOperatorPage.getString("pyOrganization"), aOperatorPage.getString("pyOrgDivision"), abLegacy, aAddtionalAccessGroups))
    {
      return false;
    }

    if (!setupOrganization(aThread, aOperatorPage.getString("pyOrganization"), abLegacy, aAddtionalAccessGroups))
    {
      return false;
    }

    // Fails when no level settled the state. That happens only if the organization uses
    // applications yet has a null default group and the lower levels stayed undecided.
    if (abLegacy[0] == null)
    {
      return false;
    }

    PRRequestorImpl reqHandle = (PRRequestorImpl)aThread.getRequestor();
    Authorization auth = reqHandle.getAuthorization();
    // An application-based profile (slot 0 FALSE) is already complete from setup and returns true;
    // only a legacy one goes on.
    if (abLegacy[0] == Boolean.TRUE)
    {
      // The division is checked before the organization, so an application-based division sets the
      // base even when the organization is also application-based.
      if ((abLegacy[_DIVISION] != null) && abLegacy[_DIVISION] == Boolean.FALSE)
      {
        iBaseLevel = _DIVISION;
      }
      else
      {
        if ((abLegacy[_ORGANIZATION] != null) && (abLegacy[_ORGANIZATION] == Boolean.FALSE))
        {
          iBaseLevel = _ORGANIZATION;
        }
      }
      // When the session is not yet legacy, the current RuleSets and roles are captured and the
      // session converted. The unlocalized RuleSets, as strings, and the roles are then written
      // back at the requestor level, so the profile built so far survives the conversion.
      if (!auth.isLegacySession())
      {
        RulesetList rslCopy = auth.getRuleSets();
        List lstRoles = auth.getRoles();
        try
        {
          auth.convertToLegacy();
          List lstRuleSets = new ArrayList();
          for (int i = 0; i < rslCopy.sizeUnlocalized(); i++)
          {
            lstRuleSets.add(rslCopy.getUnlocalized(i).toString());
          }
          auth.alterRuleSetList(_REQUESTOR, lstRuleSets);
          auth.alterRoleList(_REQUESTOR, lstRoles);
        }
        catch (InvalidLocaleException ilEx)
        {
          throw new PRSecurityException("Invalid locale encountered while applying legacy division definition");
        }
      }
      // Cases fall through on purpose. A requestor base applies the organization, division and
      // operator definitions; an organization base skips the organization; a division base applies
      // only the operator's.
      switch (iBaseLevel)
      {
        case _REQUESTOR:
          if (!applyOrganizationAsLegacy(aThread))
          {
            return false;
          }
        case _ORGANIZATION:
          if (!applyDivisionAsLegacy(aThread))
          {
            return false;
          }
        case _DIVISION:
          if (!applyOperatorAsLegacy(aThread))
          {
            return false;
          }
      }
      // Only the requestor-level base uses the one-argument refresh; the other bases pass false.
      if (iBaseLevel == _REQUESTOR)
      {
        auth.refreshAuthorizationContext(aThread);
      }
      else
      {
        auth.refreshAuthorizationContext(aThread, false);
      }
    }
    return true;
  }
  
  /**
   * Method to apply defaults for a legacy operator based on their legacy organization definition.
   * 
   * @param aThread - the thread to update.
   * @return true if successful, false otherwise.
   */
  private static boolean applyOrganizationAsLegacy(PRThread aThread)
  {
    PRRequestorImpl reqHandle = (PRRequestorImpl)aThread.getRequestor();
    Authorization auth = reqHandle.getAuthorization();
    // Reads the Org page that setupOrganization filled, so this only works after that step. The
    // organization's RuleSets are applied with level 0, and the method always returns true.
    ClipboardPage cpOrganization = aThread.getPage("Org");
    auth.alterRuleSetList(0, getListFromStringListProperty(cpOrganization.getProperty("pyOrgRuleSets")));
    return true;
  }

  /**
   * Method to apply defaults for a legacy operator based on their legacy division definition.
   * 
   * @param aThread - the thread to update.
   * @return true if successful, false otherwise.
   */
  private static boolean applyDivisionAsLegacy(PRThread aThread)
  {
    PRRequestorImpl reqHandle = (PRRequestorImpl)aThread.getRequestor();
    Authorization auth = reqHandle.getAuthorization();
    // Reads the OrgDivision page that setupDivision filled and applies its division RuleSets with
    // level 0; it always returns true.
    ClipboardPage cpDivision = aThread.getPage("OrgDivision");
    auth.alterRuleSetList(0, getListFromStringListProperty(cpDivision.getProperty("pyOrgDivRuleSets")));
    return true;
  }

  /**
   * Method used to apply legacy settings for an operator from the operator's Access Groups. 
   * 
   * @param aThread - the thread to change.
   * @return true if successful, false otherwise.
   */
  private static boolean applyOperatorAsLegacy(PRThread aThread)
  {
    PRRequestorImpl reqHandle = (PRRequestorImpl)aThread.getRequestor();
    Authorization auth = reqHandle.getAuthorization();
    ClipboardPage cpOperator = aThread.getPage("OperatorID");
    ClipboardProperty propAccessGroups = cpOperator.getProperty("pyAccessGroupsAdditional");
    
    List lstAccessGroups = new ArrayList();
    // The primary group, when nonblank, comes first, followed by each nonblank additional group in
    // order.
    if (!cpOperator.getString("pyAccessGroup").equals(""))
    {
      lstAccessGroups.add(cpOperator.getString("pyAccessGroup"));
    }
    for (int i = 1; i <= propAccessGroups.size(); i++)
    {
      String sAccessGroup = propAccessGroups.getStringValue(i);
      if ((sAccessGroup != null) && (!sAccessGroup.equals("")))
      {
        lstAccessGroups.add(sAccessGroup);
      }
    }
    
    // Marks which entry gets the full properties treatment: the first group that applies
    // successfully. For groups A, B, C where A fails, the mark moves to 1 so B is applied with
    // properties. A failure after a success leaves the mark alone, and failures are only logged.
    int nFirstEntry = 0;
    for (int i = 0; i < lstAccessGroups.size(); i++)
    {
      String sAccessGroup = (String)lstAccessGroups.get(i);
      if (!applyLegacyAccessGroup(aThread, auth, sAccessGroup, i == nFirstEntry))
      {
        oLog.error("Unable to apply Access Group \"" + sAccessGroup + "\" to the profile for user " + cpOperator.getString("pyUserIdentifier"));
        if (nFirstEntry == i)
        {
          nFirstEntry++;
        }
      }
    }

    // The operator page's pyOrgDivRuleSets are applied last, and the method returns true even if
    // every group failed.
    auth.alterRuleSetList(0, getListFromStringListProperty(cpOperator.getProperty("pyOrgDivRuleSets")));
    return true;
  }
  
  /**
   * This method generates a proper RuleSet list property based on a particular Application definition.
   * 
   * @param aThread - the current thread.
   * @param aAppName - the name of the Application.
   * @param aAppVersion - the version of the Application.
   * @return a ClipboardProperty containing combined RuleSets, or null if none given or application not found.
   */
  public static ClipboardProperty createRuleSetListFromApplication(PRThread aThread, String aAppName, String aAppVersion)
  {
    // A null or blank application name yields null without any lookup.
    if ((aAppName == null) || (aAppName.trim().equals("")))
    {
      return null;
    }
    
    ClipboardProperty cpEndResult = null;
    String sLookupName = aAppName;
    String sLookupVersion = aAppVersion;
    
    // Follows the dependency chain one application at a time. The first application's RuleSet
    // property becomes the result, and each dependency's entries are appended after it, so the
    // list runs from the named application down to its deepest dependency. Any database error or
    // missing application returns null and drops what was gathered.
    while (sLookupName != null)
    {
      ClipboardPage cpAppPage = null;
      try
      {
        HashStringMap hsmKeys = new HashStringMap();
        hsmKeys.putString("pxObjClass", "Rule-Application");
        hsmKeys.putString("pyProductName", sLookupName);
        hsmKeys.putString("pyProductVersion", sLookupVersion);
        cpAppPage= aThread.getDatabase().open(hsmKeys, false);
      }
      catch (DatabaseException dbEx)
      {
        oLog.error("Error getting application definition", dbEx);
        return null;
      }

      if (cpAppPage == null) 
      {
        oLog.error("Unable to find Rule-Application instance: " + sLookupName);
        return null;
      }

      ClipboardProperty propAppRuleSets = cpAppPage.getProperty("pyRuleSetList");
      if (cpEndResult == null)
      {
        cpEndResult = propAppRuleSets;
      }
      else
      {
        // The loop counts from 0 while property values are numbered from 1, hence the i+1.
        for (int i=0; i<propAppRuleSets.size(); i++)
        {
          cpEndResult.add(propAppRuleSets.getStringValue(i+1));
        }
      }
      sLookupName = cpAppPage.getString("pyDependsOnName");
      sLookupVersion = cpAppPage.getString("pyDependsOnVersion");

      // An empty dependency name ends the chain.
      if (sLookupName.equals(""))
      {
        sLookupName = null;
        sLookupVersion = null;
      }
    }
    return cpEndResult;
  }
  
  /**
   * Method to convert a property list of RuleSet versions into a list.
   * @param aRuleSets - the property of RuleSet Versions.
   * @return a new list with the RuleSets from the property.
   */
  public static List getRuleSetsFromPageList(ClipboardProperty aRuleSets)
  {
    ArrayList alRetVal = new ArrayList();
    // Property values are numbered from 1, so the loop runs from 1 to size inclusive; an empty
    // property gives an empty list.
    for (int i=1; i<=aRuleSets.size(); i++)
    {
      alRetVal.add(aRuleSets.getPageValue(i).getString("pyRuleSet"));
    }
    return alRetVal;
  }
  
  /**
   * Method to convert a property list of roles into a list of role names.
   * @param aRoles - the property of Roles.
   * @return a new list with the role names from the property.
   */
  public static List getRolesFromPageList(ClipboardProperty aRoles)
  {
    ArrayList alRetVal = new ArrayList();
    for (int i=1; i<=aRoles.size(); i++)
    {
      // Each page contributes its pyRoleName in property order; duplicates are kept.
      alRetVal.add(aRoles.getPageValue(i).getString("pyRoleName"));
    }
    return alRetVal;
  }

  /**
   * Method to convert a list-type property into a Java List.
   * @param aList - the list property.
   * @return a new list with the string values of the property.
   */
  public static List getListFromStringListProperty(ClipboardProperty aList)
  {
    List alRetVal = new ArrayList();
    for (int i=1; i<=aList.size(); i++)
    {
      // Blank entries are copied as well, so callers that must skip them filter afterwards.
      alRetVal.add(aList.getStringValue(i));
    }
    return alRetVal;
  }
  
  /**
   * Procedure which applies a legacy Access Group to the specified profile. 
   * 
   * @param aThread - the current thread.
   * @param aAuth - the user/operator Authorization profile.
   * @param aAccessGroupName - the name of the Access Group to apply.
   * @param aApplyAccessGroupProperties - true if is the first Access Group applied and thus is the properties section as well
   *   (will wipe out existing value!)
   * @return true if successful, false otherwise.
   * @throws IllegalStateException - if the session is not legacy already.
   */
  public static boolean applyLegacyAccessGroup(PRThread aThread, Authorization aAuth, String aAccessGroupName, boolean aApplyAccessGroupProperties)
  {
    // Only a legacy session may take these definitions, so convertToLegacy in
    // establishOperatorContext must have run first.
    if (!aAuth.isLegacySession())
    {
      throw new IllegalStateException("Attempting to apply legacy definitions to a non-legacy requestor");
    }
    HashStringMap hsmKeys = new HashStringMap();
    hsmKeys.putString("pxObjClass", "Data-Admin-Operator-AccessGroup");
    hsmKeys.putString("pyAccessGroup", aAccessGroupName);
    
    ClipboardPage cpLegacyAG = null;
    try
    {
      // A database error or a missing instance is logged and returns false; applyOperatorAsLegacy
      // then moves on to the next group.
      cpLegacyAG = aThread.getDatabase().open(hsmKeys, false);
    }
    catch (DatabaseException dbEx)
    {
      oLog.error( StringUtils.concat(0, "Unable to open legacy Access Group \"", aAccessGroupName, "\" due to DatabaseException"), dbEx);
      return false;
    }
    
    if (cpLegacyAG == null)
    {
      oLog.error("Legacy Access Group \"" + aAccessGroupName + "\" was not found.");
      return false;
    }
    
    // A group that names a default application is application-based, so it is refused here.
    if (!cpLegacyAG.getString("pyDefaultAppName").equals(""))
    {
      oLog.error("Access Group \"" + aAccessGroupName + "\" is not a legacy definition");
      return false;
    }
    
    // The group's RuleSets and roles are passed to the profile with level 0.
    aAuth.alterRuleSetList(0, getListFromStringListProperty(cpLegacyAG.getProperty("pyUserRuleSets")));
    aAuth.alterRoleList(0, getListFromStringListProperty(cpLegacyAG.getProperty("pyUserRoles")));
    
    ClipboardProperty propReqPageWorkPools = aThread.getRequestorPage().getProperty("pyUserWorkPools");
    ClipboardProperty propDefWorkPools = cpLegacyAG.getProperty("pyUserWorkPools");
    
    // The requestor's work pool list is reset when it holds only a single blank entry, or when
    // this is the first group, whose properties replace earlier state.
    if (((propReqPageWorkPools.size() == 1) && (propReqPageWorkPools.getStringValue(1).equals(""))) || aApplyAccessGroupProperties)
    {
      propReqPageWorkPools.clearValue();
    }
    
    // Each non-empty pool from the group is added only if an equal value is not already present.
    // Applying groups with pools X, Y and then Y, Z leaves X, Y, Z.
    for (int j = 1; j <= propDefWorkPools.size(); j++)
    {
      boolean bAddEntry = true;
      ClipboardProperty propValue = propDefWorkPools.getPropertyValue(j);
      if (!propValue.isEmpty())
      {
        for (int k = 1; bAddEntry && k <= propReqPageWorkPools.size(); k++)
        {
          if (propReqPageWorkPools.getPropertyValue(k).equals(propValue))
          {
            bAddEntry = false;
          }
        }
        if (bAddEntry)
        {
          propReqPageWorkPools.add(propValue);
        }
      }
    }
    
    // Only the first group sets the group name, the AccessGroup page, and the requestor's work
    // pool, development RuleSet and version, home directory, portal and timeout.
    if (aApplyAccessGroupProperties)
    {
      aAuth.setLegacyAccessGroupName(aAccessGroupName);
      aThread.getRequestor().getPage("AccessGroup").replace(cpLegacyAG);
      
      ClipboardPage cpRequestor = aThread.getRequestorPage();
      cpRequestor.putString("pxCurrentWorkPool", cpLegacyAG.getString("pyCurrentWorkPool"));
      cpRequestor.putString("pxDevelopRuleSet", cpLegacyAG.getString("pyDevelopRuleSet"));
      cpRequestor.putString("pxDevelopVersion", cpLegacyAG.getString("pyDevelopVersion"));
      
      // The path is stored on the profile without a leading slash, and on the group and requestor
      // pages with one. For example, a blank home directory gives webwb and /webwb.
      String sHomeDir = getApplicationPath(cpLegacyAG);
      aAuth.setLegacyApplicationPath(sHomeDir);
      sHomeDir = StringUtils.concat(0, "/", sHomeDir);
      cpLegacyAG.putString("pyHomeDirectory", sHomeDir);
      cpRequestor.putString("pxHomeDirectory", sHomeDir);
      cpRequestor.putString("pxPortal", cpLegacyAG.getString("pyPortal"));
      
      String sTimeout = cpLegacyAG.getString("pyAuthenticationTimeout");
      cpRequestor.putString("pxAuthenticationTimeout", sTimeout);
      // A blank timeout sets -1, as does a value that is not an integer, which is also logged;
      // "30" sets 30.
      if (sTimeout.trim().equals(""))
      {
        ((PRRequestorImpl)aThread.getRequestor()).getAuthentication().setTimeoutInterval(-1);
      }
      else
      {
        try
        {
          ((PRRequestorImpl)aThread.getRequestor()).getAuthentication().setTimeoutInterval(Integer.parseInt(sTimeout));
        }
        catch (NumberFormatException e)
        {
          oLog.error( StringUtils.concat(0, "Invalid authentication timeout interval - ignoring \"", sTimeout, "\""));
          ((PRRequestorImpl)aThread.getRequestor()).getAuthentication().setTimeoutInterval(-1);
        }
      }
      
      ((Authorization) aThread.getRequestor().getAuthorizationHandle()).setThreadAppContextProperties(aThread.getRequestor(),
        aThread.getName(), aThread.getThreadPage());

      // The snapshot page is created only when absent. Its access group list is then cleared and
      // given just this group.
      if (cpRequestor.getIfPresent("pxSecuritySnapshot") == null)
      {
        cpRequestor.putPage("pxSecuritySnapshot", aThread.createPage("Embed-SecuritySnapshot",""));
      }
      
      ClipboardProperty propAccessGroups = aThread.getRequestorPage().getPage("pxSecuritySnapshot").getProperty("pxAccessGroups");
      
      // Replace the current ones.
      propAccessGroups.clearValue();
      propAccessGroups.add(aAccessGroupName);
    }
    return true;
  }
  
  /**
   * Method to generate a personal RuleSet name.
   * 
   * @param aUserID - the user ID.
   * @return a personal RuleSet name.
   */
  public static String generatePersonalRuleSetName(String aUserID)
  {
    // A null ID throws. An ID already containing @ is returned unchanged; otherwise @ is appended,
    // so user1 becomes user1@.
    if (aUserID == null)
    {
      throw new IllegalArgumentException("No username available");
    }
    else if (aUserID.indexOf('@') != -1)
    {
      return aUserID;
    }
    else
    {
      return StringUtils.concat(0, aUserID, "@");
    }
  }
  
  /**
   * Method which generates a URL for the given Access Group and thread.
   * @param aRequestor - the current Requestor.
   * @param aAccessGroupName - the target Access Group name.
   * @param aThreadName - the name of the target thread.
   * @param aQueryString - the query string to append.
   * @return the URL to use.
   */
  public static String calculateURL(PRRequestor aRequestor, String aAccessGroupName, String aThreadName, String aQueryString)
  {
    // Assembles the context URI, the real servlet name, and the mapped and URL-encoded access
    // group, then "/!" with the thread name and "?" with the query string. The query string is
    // appended as given.
    ClipboardPage cpRequestor = aRequestor.getRequestorPage();
    StringBuffer sbURL = StringBufferFactory.acquire();
    sbURL.append(cpRequestor.getString("pxReqContextURI"));
    sbURL.append("/");
    sbURL.append(cpRequestor.getString("pxReqServletNameReal"));
    sbURL.append("/");
    sbURL.append(StringUtils.encodeURL(ContextMap.getString(aAccessGroupName)));
    sbURL.append("/!");
    sbURL.append(aThreadName);
    sbURL.append("?");
    sbURL.append(aQueryString);
    // The pooled buffer is exchanged for its string rather than released separately.
    return StringBufferFactory.exchangeForString(sbURL);
  }

  /**
   * Method to retrieve the application path, or a default path under both legacy and non-legacy rules.
   * This path does not include the leading "/".
   * 
   * @param aAccessGroupDef - the access group definition page.
   * @return the appropriate application path.
   */
  public static String getApplicationPath(ClipboardPage aAccessGroupDef)
  {
    // A null or empty home directory falls back to webwb. Otherwise backslashes become slashes and
    // at most one leading and one trailing slash are removed, so \apps\main\ becomes apps/main
    // while //apps// becomes /apps/.
    String sValue = aAccessGroupDef.getString("pyHomeDirectory");
    if ((sValue == null) || (sValue.length() == 0))
    {
      sValue = "webwb";
    }
    else
    {
      sValue = sValue.replace('\\','/');
      if (sValue.startsWith("/"))
      {
        sValue = sValue.substring(1);
      }
      if (sValue.endsWith("/"))
      {
        sValue = sValue.substring(0,sValue.length() - 1);
      }
    }
    return sValue;
  }
  
  /**
   * Method to generate the encoded RuleSet list and locale.
   * 
   * @param aInputList - a RuleSet List.
   * @return a String containing an aliased identifier for the given RuleSet List and Locale setting.
   */
  public static String calculateEncodedRuleSetListAndLocale(RulesetList aInputList)
  {
    String sResult = null;
    // The identifier is the digest of the list's text followed by its locale. It is added to the
    // string pool, so equal lists and locales share one string.
    String sEncodedRuleSetList = PRCryptoUtils.digestString(aInputList.toString());
    StringBuffer buff = StringBufferFactory.acquire(256);
    buff.append(sEncodedRuleSetList).append(aInputList.getLocale());
    sResult = StringPool.add(buff);
    // The buffer goes back to the factory only after StringPool.add has read it.
    StringBufferFactory.release(buff);
    return sResult;
  }

}
