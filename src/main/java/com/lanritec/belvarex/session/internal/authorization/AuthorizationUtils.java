package com.lanritec.belvarex.session.internal.authorization;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.CacheContainer;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.InstanceNameAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.basic.UserSpecializations;
import com.lanritec.belvarex.exec.external.util.BasicLocale;
import com.lanritec.belvarex.exec.external.util.ClientDevice;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRMissingContextError;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.authorization.IAuthorizationContext;
import com.lanritec.belvarex.session.external.authorization.IAuthorizationUtils;
import com.lanritec.belvarex.session.external.authorization.PersonalRuleSetData;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthentication;
import com.lanritec.belvarex.session.internal.authorization.context.GlobalContextCache;
import com.lanritec.belvarex.session.internal.authorization.context.LegacyContext;
import com.lanritec.belvarex.session.internal.authorization.context.PersonalApplicationContext;
import com.lanritec.belvarex.session.internal.authorization.context.custom.ManagedApplicationContext;
import com.lanritec.belvarex.session.internal.mgmt.Executable;
import com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl;
import com.lanritec.belvarex.session.internal.mgmt.PRThreadImpl;
import com.lanritec.belvarex.session.internal.mgmt.util.CSRFUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Utility methods supporting the authorization package
 */
public class AuthorizationUtils implements IAuthorizationUtils
{
  private static final String VERSION = ModuleVersion.register("$Id: AuthorizationUtils.java 180719 2016-03-09 08:48:11Z jdoe $");

  /**
   * Logger
   */
  private static final LogHelper oLog = new LogHelper(Authorization.class);

  /**
   * Singleton instance
   */
  private static final AuthorizationUtils gInstance = new AuthorizationUtils();

  /**
   * Private constructor for the singleton
   */
  private AuthorizationUtils()
  {
  }

  /**
   * Provide the singleton instance
   */
  public static final AuthorizationUtils getInstance()
  {
    return gInstance;
  }

  /**
   * Retrieve the Executable object associated with a PublicAPI object if a thread currently
   * exists.
   * @param aInput Any object
   * @return resolved IExecutable object (or null if not found)
   */
  public IExecutable resolveExecutableObject(Object aInput)
  {
     // An Executable is returned as is. A PRThreadImpl yields whatever context it currently holds.
     // Any other input yields null.
     if (Executable.class.isInstance(aInput)) {
         return (IExecutable)aInput;
     } else if (PRThreadImpl.class.isInstance(aInput)) {
       IPRThread aThread = (IPRThread) aInput;
       IExecutable ex = aThread.retrieveContext();

       // The thread may not have a context; call getInstance() in that case.
       if(ex == null) {
          // getInstance is called for its effect on the thread; the value returned to the caller
          // is still the context read above.
          Executable.getInstance(aThread);
       }
       return ex;
     } else {
       return null;
     }
  }

  /**
   * @see IAuthorizationUtils#recalculatePaths
   */
  @Override
  public void recalculatePaths(ClipboardPage aRequestorPage, String aThreadName, ClipboardPage aThreadPage, boolean aApplyToRequestorPage, IPRRequestor aRequestor)
  {
    String  sReqServletName        = "";
    String  sReqBaseURI            = "";
    String  sReqHomeURI            = "";
    String  sReqExportURI          = "";

    // The access group hash is computed up front even though only the non-gateway branch puts it
    // into the URLs.
    String  sEncodedAG             = getEncodedAccessGroupHash(aThreadPage, aRequestor);
    String  sGatewayURL            = getGatewayURL();
    String  sHdrGatewayURL         = aRequestorPage.getString(".pyHTTPRequestHeaders.pxGatewayURI");

    String sReqServletNameReal = aRequestorPage.getString("pxReqServletNameReal");
    String  sReqContextURI         = aRequestorPage.getString("pxReqContextURI");
    String  sReqContextPath        = aRequestorPage.getString("pxReqContextPath");
    String  sRequestorId           = aRequestorPage.getString("pzRequestorId");

    // A gateway is in use when the gateway URL setting or the ".pyHTTPRequestHeaders.pxGatewayURI"
    // header value is non-blank.
    if ((sGatewayURL!=null&&sGatewayURL.length()>0)||(sHdrGatewayURL.length()>0) ) {
      sReqServletName = StringUtils.concat(0, sReqServletNameReal, "/!", aThreadName);
      sReqBaseURI     = buildReqBaseURI(aRequestorPage, aThreadName, sReqServletNameReal, sReqContextPath);
      sReqHomeURI     = sReqBaseURI;
      // Ensure there is a "/" before ServiceExport
      String serex = sReqHomeURI.endsWith("/") ? "ServiceExport" : "/ServiceExport";
      sReqExportURI   = StringUtils.concat(0, sReqHomeURI, serex);
    }
    else {
      sReqServletName = StringUtils.concat(0, sReqServletNameReal, "/", sEncodedAG, "/!", aThreadName);
      // Thread names containing "/$" get a base URI that already ends with "/!<thread>". Because
      // of that, the export URI is appended without a leading slash.
      if (aThreadName.contains( "/$" )) {
        sReqBaseURI = StringUtils.concat(0, sReqContextURI, "/",sReqServletNameReal, "/", sEncodedAG, "/!", aThreadName);

        if(isAbsoluteURLEnforced()){
          // The first character of pxHomeDirectory is dropped; home directories are stored with a
          // leading "/" (see applyLegacyAccessGroup).
          sReqHomeURI = StringUtils.concat(0, sReqBaseURI, aThreadPage.getString("pxHomeDirectory").substring(1) );
        }
        else{
          sReqHomeURI = sReqBaseURI;
        }
        sReqExportURI   = StringUtils.concat(0, sReqBaseURI, "ServiceExport");
      }
      else {
        sReqBaseURI = sReqContextURI;
        if( sReqServletNameReal != null && !"".contentEquals(sReqServletNameReal) ){
          sReqBaseURI = StringUtils.concat(0, sReqBaseURI, "/", sReqServletNameReal );
        }
        // A base ending in "*" is left without the encoded access group segment.
        if( !sReqBaseURI.endsWith("*") ){
          sReqBaseURI = StringUtils.concat(0, sReqBaseURI, "/", sEncodedAG );
        }
        if( !sRequestorId.startsWith("B") && oLog.isDebugEnabled() ){
          oLog.debug("building pxReqBaseURI = " + sReqBaseURI);
        }
        // A base starting with "//" occurs when the context URI is empty and the servlet name
        // itself starts with "/". One slash is removed so the result stays a path rather than a
        // host reference.
        if(sReqBaseURI.startsWith("//")){
          sReqBaseURI = sReqBaseURI.substring(1);
        }
        if(isAbsoluteURLEnforced()){
          sReqHomeURI = StringUtils.concat(0, sReqBaseURI, aThreadPage.getString("pxHomeDirectory") );
        }
        else{
          sReqHomeURI = sReqBaseURI;
        }
        sReqExportURI   = StringUtils.concat(0, sReqBaseURI, "/ServiceExport");
      }
    }

    String  sReqURI = "";
    // This keeps exactly one slash between the context path and the servlet name, whether or not
    // the servlet name already starts with one.
    if(sReqServletName.startsWith("/")){
      sReqURI = StringUtils.concat(0, sReqContextPath, sReqServletName);
    }else{
      sReqURI = StringUtils.concat(0, sReqContextPath, "/", sReqServletName);
    }
    aThreadPage.putString("pxReqServletName", sReqServletName);
    aThreadPage.putString("pxReqURI", sReqURI);
    aThreadPage.putString("pxReqBaseURI", sReqBaseURI);
    aThreadPage.putString("pxReqHomeURI", sReqHomeURI);
    aThreadPage.putString("pxReqExportURI", sReqExportURI);

    if( !aRequestorPage.getString("pzRequestorId").startsWith("B") && oLog.isDebugEnabled() )
    {
      oLog.debug("pxReqURI = " + sReqURI);
      oLog.debug("pxReqBaseURI = " + sReqBaseURI);
      oLog.debug("pxReqHomeURI = " + sReqHomeURI);
      oLog.debug("pxReqExportURI = " + sReqExportURI);
      oLog.debug("pxReqServletName = " + sReqServletName);
    }
    // With compatibility on, the requestor page mirrors the thread page's values (pxReqBaseURI
    // excepted). With it off, stale copies are removed so only the thread page carries them.
    if(aApplyToRequestorPage)
    {
      aRequestorPage.putString("pxReqServletName", sReqServletName);
      aRequestorPage.putString("pxReqURI", sReqURI);
      aRequestorPage.putString("pxReqHomeURI", sReqHomeURI);
      aRequestorPage.putString("pxReqExportURI", sReqExportURI);
    }
    else {
      aRequestorPage.remove("pxReqServletName");
      aRequestorPage.remove("pxReqURI");
      aRequestorPage.remove("pxReqHomeURI");
      aRequestorPage.remove("pxReqExportURI");
    }
  }

  private String buildReqBaseURI(ClipboardPage aRequestorPage, String aThreadName,
      String sReqServletNameReal, String sReqContextPath) {
    //pxReqBaseURI  is  Request Base Uri like 
    //http://localhost:8011/prweb/PRServlet/fib0M6dWL86u4nwgcclY8g**/!STANDARD
    String reqServerPort = aRequestorPage.getString("pxReqServerPort");

    boolean defaultPort = false;
    // Ports 80 and 443 are omitted from the URL; any other value, including an empty one, is
    // appended after ":".
    if ("80".equals(reqServerPort) || "443".equals(reqServerPort)) {
      defaultPort = true;
    }

    StringBuilder builder = new StringBuilder();

    return builder.append(aRequestorPage.getString("pxReqScheme"))
        .append("://")
        .append(aRequestorPage.getString("pxReqServer"))
        .append(defaultPort ? "" : ":" + reqServerPort)
        .append(sReqContextPath).append("/")
        .append(sReqServletNameReal).append("/!").append(aThreadName)
        .toString();

  }

  /**
   * Is CSRF attack mitigation enabled?
   */
  protected boolean isCSRFEnabled()
  {
    return CSRFUtil.getInstance().isCSRFAttackMitigation();
  }

  /**
   * Are absolute URLs enforced by the static content configuration?
   * @return whether absolute URLs are enforced
   */
  protected boolean isAbsoluteURLEnforced()
  {
    return PREngineProvider.getExec().getStaticContentConfig().isAbsoluteURLEnforced();
  }

  /**
   * Provide reference to requestor's gateway URL
   * @return the "initialization/gatewayurl" setting
   */
  protected String getGatewayURL()
  {
    return PREngineProvider.getExec().getSettings().getSetting("initialization/gatewayurl");
  }

  /**
   * Retrieve the encoded access group hash
   * @param aThreadPage current thread page
   * @return URL-encoded hash of the current access group
   */
  protected String getEncodedAccessGroupHash(ClipboardPage aThreadPage, IPRRequestor aRequestor)
  {
    return StringUtils.encodeURL(PREngineProvider.getSession().static_ContextMap().getString(aThreadPage.getString("pxCurrentAccessGroup"), aRequestor.getTenantIdentifier()));
  }

  /**
   * Ensure the caller is an executable running a Code-Security activity.
   */
  public void validateCaller(PublicAPI aCaller, String aMethodDescription)
  {
    // The checks run in this order: a missing caller, then a caller that is an executable but not
    // running a Code-Security activity, then any non-executable PublicAPI. Each case fails with
    // its own message.
    if(aCaller==null)
    {
      throw new PRSecurityException("You must specify a context when invoking " + aMethodDescription);
    }
    else if (aCaller instanceof IExecutable)
    {
      // The match is a prefix match on the activity class name, so any class whose name starts
      // with this string passes.
      if(!((IExecutable)aCaller).getActivityClassName().startsWith("RULE-OBJ-ACTIVITY CODE-SECURITY"))
      {
        throw new PRSecurityException("Activity class must be Code-Security when invoking " + aMethodDescription);
      }
    }
    else
    {
      throw new PRSecurityException("You must supply your current PublicAPI instance when invoking " + aMethodDescription);
    }
  }


  /**
   * Receive a ClipboardProperty indicating an EffectiveDate and pass it on to
   * {@link com.lanritec.belvarex.session.internal.authorization.AuthorizationUtils#getRuleSetForDate(com.lanritec.belvarex.session.external.mgmt.IPRThread, com.lanritec.belvarex.pub.util.RuleSetSpecification, String)}.
   * @param aThread The thread from which the function is being called
   * @param aRuleSet The RuleSet for which we are looking
   * @param aEffectiveAsOfDate The ClipboardProperty holding the date (we extract the value and forward it appropriately)
   * @return The RuleSet version for the specified date
   */
  public RuleSetSpecification getRuleSetForDate(IPRThread aThread, RuleSetSpecification aRuleSet, ClipboardProperty aEffectiveAsOfDate)
  {
    // The property's string value is passed on unchanged; null handling and format validation
    // happen in the String overload.
    return getRuleSetForDate(aThread, aRuleSet, aEffectiveAsOfDate.getStringValue());
  }

  /**
   * Utility function for determining the active version of a given RuleSet as of the specified date.
   * @param aRuleSet The RuleSet for which we are looking
   * @param aEffectiveAsOfDate The date we're checking against
   * @return The Rule-RuleSet-Version which was active as of the specified date (or null if one is not found).
   */
  public RuleSetSpecification getRuleSetForDate(IPRThread aThread, RuleSetSpecification aRuleSet, String aEffectiveAsOfDate)
  {
    // Null arguments are rejected outright; an unmatched RuleSet returns null instead.
    if(aEffectiveAsOfDate==null || aRuleSet == null)
    {
      if(oLog.isDebugEnabled())
      {
        oLog.debug("Bad Call: aRuleSet is " + (aRuleSet==null?"":"NOT") + " null, aEffectiveAsOfDate is " + (aEffectiveAsOfDate==null?"":"NOT") + " null.");
      }
      throw new IllegalArgumentException("Null Argument Provided");
    }

    long lTargetEffectiveDate = -1;

    DateTimeUtils prdtu = PREngineProvider.getExec().getDateTimeUtils();
    String sEffectiveDate = aEffectiveAsOfDate.trim();
    // The date must be exactly eight characters (YYYYMMDD form) after trimming; anything longer or
    // shorter is rejected here, before any parsing is attempted.
    if(sEffectiveDate.length()!=8)
    {
      oLog.error("getRuleSetForDate: The string \"" + sEffectiveDate + "\" is not a valid date string");
      throw new IllegalArgumentException("The string \"" + sEffectiveDate + "\" is not a valid date string");
    }
    // A midnight GMT time is appended so the value can be parsed as a full timestamp, for example
    // "YYYYMMDD" becomes "YYYYMMDDT000000.000 GMT". Instance dates below are completed the same
    // way, so both sides are compared on one scale.
    sEffectiveDate = sEffectiveDate + "T000000.000 GMT";
    try
    {
      lTargetEffectiveDate = prdtu.parseDateTimeStamp(sEffectiveDate).getTime();
    }
    catch(IllegalArgumentException iaEx)
    {
      oLog.warn("Illegal Date Format encountered in getRuleSetForDate: " + sEffectiveDate);
      throw new IllegalArgumentException("Invalid Date Format in " + sEffectiveDate + ": " + iaEx.getMessage());
    }

    if(oLog.isDebugEnabled())
    {
      oLog.debug("aRuleSet = " + aRuleSet.toString());
      oLog.debug("aEffectiveAsOfDate = " + sEffectiveDate);
    }

    // Counts how many leading version parts the spec actually sets, checking from the most
    // specific part down. -1 marks an unset part, so a set revision means all three parts are
    // present.
    int nValidParts = 0;
    if( aRuleSet.getRevision()!=-1 ){
     nValidParts = 3;
    }
    else if(aRuleSet.getMinorVersion()!=-1)
    {
      nValidParts = 2;
    }else if(aRuleSet.getMajorVersion()!=-1){
      nValidParts = 1;
    }

    if(oLog.isDebugEnabled())
    {
      oLog.debug("Valid Parts: " + nValidParts);
    }

    String sSpecVersion = aRuleSet.getVersionString();
    StringBuilder sbMaxVersion = new StringBuilder(sSpecVersion);
    // The cases fall through on purpose: each level appends the filler for every part below it.
    // For example, with nValidParts 1 and a version string "01", the bound becomes "01-99-99".
    // With 2 parts, "01-02" becomes "01-02-99". With 3 parts, the spec is used unchanged as the
    // bound.
    switch(nValidParts)
    {
    case 0:
      sbMaxVersion.append("99");          // accept anything with no components below
    case 1:
      sbMaxVersion.append("-99");         // accept minor/revision below
    case 2:
      sbMaxVersion.append("-99");         // accept revisions below
    case 3:
      break;
    default:
      return null;                        // this should NEVER happen
    }
    String sMaxVersion = sbMaxVersion.toString();

    ClipboardPage cpLookupList = ClipboardPageFactory.acquire();
    cpLookupList.putString("pxObjClass", "Code-Pega-List");
    // An empty pyMaxRecords leaves the list lookup without a row limit, so every version up to the
    // bound is returned.
    cpLookupList.putString("pyMaxRecords", "");   // set at no maximum
    cpLookupList.putString("pyObjClass", "Rule-RuleSet-Version");
    // The condition list is cleared before use, so only the two conditions added below (name
    // equals, version at or below the bound) restrict the query.
    ClipboardProperty propConditions = cpLookupList.getProperty("pyCondition");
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
    // Upper bound derived from the granularity of the requested spec; candidates are filtered below.
    cpCondition.putString("pyConditionValue1", sMaxVersion );
    propConditions.add(cpCondition);
    cpLookupList.put("pyCondition", propConditions);

    // Results are ordered by version ID descending. The loop below still compares versions itself,
    // so correctness does not rest on this string ordering.
    ClipboardPage cpOrderBy = ClipboardPageFactory.acquire();
    cpOrderBy.putString("pxObjClass", "Embed-OrderBy");
    cpOrderBy.putString("pyColumnName", "pyRuleSetVersionID");
    cpOrderBy.putString("pyDirection", "desc");
    cpLookupList.getProperty("pyOrderBy").add(cpOrderBy);

    int nResultCount  = -1;
    try {
      Database dbHandle = aThread.getDatabase();
      nResultCount = dbHandle.list(cpLookupList, false);
    } catch (DatabaseException dbEx) {
      oLog.error("Unable to perform list of RuleSet versions", dbEx);
      throw new PRSecurityException("Failed to Perform RuleSet List Lookup",dbEx);
    }
    if(oLog.isDebugEnabled())
    {
      oLog.debug("Result Count: " + nResultCount);
    }

    ClipboardProperty propResults = cpLookupList.getProperty("pxResults");
    ClipboardPage cpCurrentBest = null;
    // Clipboard list properties are 1-based, hence the loop runs from 1 to size() inclusive.
    for(int i=1; i<propResults.size()+1; i++)
    {
      ClipboardPage cpInstance = propResults.getPageValue(i);
      if(oLog.isDebugEnabled())
      {
        oLog.debug("Checking " + cpInstance.getString("pzInsKey"));
      }
      // pyRuleSetVersionEffectiveDate holds a date only, while pxCreateDateTime already holds a
      // full timestamp. The suffix is therefore added only in the first case.
      String sTimeValue = cpInstance.getStringIfPresent("pyRuleSetVersionEffectiveDate");
      if(sTimeValue!=null && !"".equals(sTimeValue.trim()))
      {
        // if it is set, it is just the date (i.e. 8 byte string), so we convert to the long
        sTimeValue += "T000000.000 GMT";
      }
      else
      {
        // if it is not set, we will use pxCreateDateTime - which is already set to the correct format.
        sTimeValue = cpInstance.getString("pxCreateDateTime");
      }
      // if it is still null at this point... Reject as garbage
      if(sTimeValue == null)
      {
        throw new PRSecurityException("Could not resolve effective date for " + cpInstance.getString("pzInsKey"));
      }
      // An instance whose date cannot be resolved to a Date is logged and skipped rather than
      // failing the whole lookup. A missing date altogether (the null check above) does fail the
      // lookup.
      long lInstanceEffectiveDate = -1;
      try
      {
        Date dtInstance =  prdtu.parseDateTimeStamp(sTimeValue);
        if( dtInstance == null ){
          throw new PRSecurityException();
        }
        lInstanceEffectiveDate = dtInstance.getTime();

      }
      catch(PRSecurityException iaEx)
      {
        oLog.warn("Skipping instance due to illegal date format \"" + sTimeValue + "\" in RuleSet Version instance " + cpInstance.getString("pzInsKey"));
        continue;
      }
      catch(IllegalArgumentException iaEx)
      {
        oLog.warn("Skipping instance due to illegal date format \"" + sTimeValue + "\" in RuleSet Version instance " + cpInstance.getString("pzInsKey"));
        continue;
      }

      // Versions that become effective after the target date are skipped. A version effective
      // exactly at the target instant is still eligible.
      if(lInstanceEffectiveDate > lTargetEffectiveDate)
      {
        continue;
      }

      // The newest qualifying version wins. The first eligible instance is taken, and it is
      // replaced only by a strictly higher version, so among equal versions the earliest one seen
      // stays.
      boolean bSelectVersion = false;
      if(cpCurrentBest == null) { bSelectVersion = true; }
      else
      {
        if(isVersionHigher(cpInstance.getString("pyRuleSetVersionID"), cpCurrentBest.getString("pyRuleSetVersionID")))
        {
          bSelectVersion = true;
        }
      }

      if(bSelectVersion)
      {
        cpCurrentBest = cpInstance;
        if(oLog.isDebugEnabled())
        {
          oLog.debug("Selected " + cpCurrentBest.getString("pzInsKey") + ", Instance date: " + new Date(lInstanceEffectiveDate));
        }
      }
    }
    // Null is returned when no version of the RuleSet was effective on or before the date.
    if(cpCurrentBest!=null)
    {
      // We have the record we are looking for, just need to return it as a RuleSetSpecification
      RuleSetSpecification rssCandidate = null;
      try
      {
        rssCandidate = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(cpCurrentBest.getString("pyRuleSetName") + ":" + cpCurrentBest.getString("pyRuleSetVersionID"));
        return rssCandidate;
      }
      catch (BadRulesetException brsEx)
      {
        oLog.error("Encountered Bad RuleSet Specification in saved Instance: " + cpCurrentBest.getString("pzInsKey"));
        throw new PRSecurityException("Cannot form RuleSet Specification for " + cpCurrentBest.getString("pzInsKey") + ": " + brsEx.getMessage());
      }
    }
    return null;
  }

  /**
   * Compares major, then minor, then revision numerically, so "2-10" ranks above "2-9" where a
   * plain string comparison would not. Equal versions return false, and a version that cannot be
   * parsed also returns false, so it never displaces the current best.
   */
  private boolean isVersionHigher(String aVersionCandidate, String aBaseline)
  {
    // A placeholder RuleSet name "x" is used so the versions can be parsed as specifications.
    try
    {
      RuleSetSpecification rssiCandidate = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance("x:" + aVersionCandidate);
      RuleSetSpecification rssiBaseline = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance("x:" + aBaseline);
      if(rssiCandidate.getMajorVersion() > rssiBaseline.getMajorVersion())
      {
        return true;
      }
      else if(rssiCandidate.getMajorVersion() == rssiBaseline.getMajorVersion())
      {
        if(rssiCandidate.getMinorVersion() > rssiBaseline.getMinorVersion())
        {
          return true;
        }
        else if(rssiCandidate.getMinorVersion() == rssiBaseline.getMinorVersion())
        {
          if(rssiCandidate.getRevision() > rssiBaseline.getRevision())
          {
            return true;
          }
        }
      }
      return false;
    }
    catch(BadRulesetException brEx)
    {
      oLog.error("isVersion higher got bad RuleSet version: aVersionCandidate = " + aVersionCandidate + ", aBaseline = " + aBaseline);
      return false;
    }
  }
  /**
   * Fill into the thread, requestor & operator page some information from the operator page.
   * @param aThread the working thread.
   * @param aOperatorPage The operator page to fill from
   * @return Whether the operation was successful or not
   */
  private boolean setupOperator(PRThread aThread, ClipboardPage aOperatorPage)
  {
    // The steps that follow are order-sensitive: pzIsFirstEverLogin and the recoverable requestor
    // ID both read the operator's old pzRequestorId, which is overwritten with the current
    // requestor's ID further down.
    IPRRequestor reqHandle = (IPRRequestor) aThread.getRequestor();
    ClipboardPage cpRequestor = reqHandle.getRequestorPage();

    // Remember the last login and the time this login just took place
    cpRequestor.putString("pyLastSignon", aOperatorPage.getString("pyLastSignon"));
    // The requestor receives the previous sign-on time before the operator page's pyLastSignon is
    // replaced with the current time.
    String currentTime = PREngineProvider.getExec().getDateTimeUtils().getCurrentTimeStamp();
    cpRequestor.putString("pyUserLoginTime", currentTime);

    // Check if its the first time ever the user is logging in...
    aOperatorPage.putString("pzIsFirstEverLogin", Boolean.toString(StringUtils.isBlank(aOperatorPage.getStringIfPresent("pzRequestorId"))));

    aOperatorPage.putString("pyLastSignon", currentTime);

    // set the recoverable requestorID to the one on the operator page...
    // so that if the same user logs in again soon after logging out,
    // the same requestor can be handed back while it is still present.

    String recoverableRequestor = aOperatorPage.getStringIfPresent("pzRequestorId");
    // Only a non-empty previous requestor ID is registered as recoverable.
    if (recoverableRequestor!= null && recoverableRequestor.length() > 0){
    	reqHandle.setRecoverableRequestorID(recoverableRequestor);
    }
    // Default the Requestor ID to the operator (e.g. they can edit their own progress components)
    aOperatorPage.putString("pzRequestorId",cpRequestor.getString("pzRequestorId"));
    // Move some operator properties into the Requestor object.
    cpRequestor.putString("pyFontName", aOperatorPage.getString("pyFontName"));
    cpRequestor.putString("pyOperatorStartingActivity", aOperatorPage.getString("pyStartingActivity"));

    // Move over some common values, that aren't associated with any "level" of integration
    cpRequestor.putString("pyUserIdentifier", aOperatorPage.getString("pyUserIdentifier"));
    cpRequestor.putString("pyUserName", aOperatorPage.getString("pyUserName"));


    cpRequestor.putString("pxUserIdentifier", aOperatorPage.getString("pyUserIdentifier"));
    cpRequestor.putString("pxUserName", aOperatorPage.getString("pyUserName"));
    cpRequestor.putString("pxWorkGroup", aOperatorPage.getString("pyWorkGroup"));
    cpRequestor.putString("pxOrganization", aOperatorPage.getString("pyOrganization"));
    cpRequestor.putString("pxOrgDivision", aOperatorPage.getString("pyOrgDivision"));
    cpRequestor.putString("pxOrgUnit", aOperatorPage.getString("pyOrgUnit"));

    // Move over non-tenant essential info
    String sUseLocale = aOperatorPage.getString("pyUseLocale");
    String sUseUserAgent = aOperatorPage.getString("pzUseAgentString");
    boolean operatorSpecifiesLocale = (sUseLocale != null && sUseLocale.length()>0);
    boolean operatorSpecifiesUserAgent = (sUseUserAgent != null && sUseUserAgent.length()>0);
    // Thread specializations are rebuilt only when the operator sets a locale or a user agent.
    // Otherwise the existing ones stay, including their tenant. When rebuilt, the tenant is the
    // default shared one; setupMultiTenantLogin replaces it later where applicable.
    if (operatorSpecifiesLocale || operatorSpecifiesUserAgent )
    {
      UserSpecializations existingThreadSpecializations = ((IPRThread)aThread).getSpecializations();
      BasicLocale useLocale = existingThreadSpecializations.getLocale();
      if( operatorSpecifiesLocale){
      try {
        useLocale = PREngineProvider.getExec().ctorBasicLocale(sUseLocale);
      } catch( InvalidLocaleException ile){
        // An invalid locale does not fail login: the thread's existing locale is kept.
        oLog.warn("Invalid locale \"" + sUseLocale + "\" specified, using default of \"" + useLocale +"\"", ile);
        // use default - the existing locale of the working thread
      }
      }
      ClientDevice useDevice = existingThreadSpecializations.getDevice();
    // The mobile flags are written to the requestor page only when a user agent is given.
    // Independently of that, the requestor's mobile setting below always follows the thread's
    // current device.
    if( operatorSpecifiesUserAgent ){
      useDevice = PREngineProvider.getExec().createClientDevice(sUseUserAgent);
      // this is done only if operator has a defined UseAgentString
      String isMobile = Boolean.toString(useDevice.isMobile());
      cpRequestor.putString("pxIsMobileDevice", isMobile);

      // also set the older compatibility property pyIsMobile
      cpRequestor.putString("pyIsMobile", isMobile);
    }
      UserSpecializations specializations = PREngineProvider.getExec().createUserSpecializations(useLocale,useDevice,TenantIdentifier.oDefaultShared);
      ((IPRThread)aThread).setSpecializations(specializations);
    }
    boolean isMobileDevice = ((IPRThread)aThread).getSpecializations().getDevice().isMobile();
    reqHandle.setMobileDevice(isMobileDevice);

    cpRequestor.putString("pyUseLocale", sUseLocale);
    cpRequestor.putString("pzUseAgentString", sUseUserAgent);
    cpRequestor.putString("pyUseTimeZone", aOperatorPage.getString("pyDefaultTimeZone"));


    // Both the requestor's OperatorID page and the requestor page's OperatorID page receive the
    // operator page's contents.
    ClipboardPage cpCommonOperator = aThread.getRequestor().getPage("OperatorID");
    cpCommonOperator.replace(aOperatorPage);

    ClipboardPage otherOperatorPage = cpRequestor.getPage("OperatorID");
    otherOperatorPage.replace(aOperatorPage);

    // Clear any extra license data on login.
    reqHandle.getMonRequestorState().setExtraLicenseData(null);

    return true;
  }

  /**
   * Load the operator's division into the requestor's OrgDivision page.
   * @param aThread the working thread.
   * @param aOrganizationName The organization name to load
   * @param aDivisionName The Division name to load
   * @return Whether the operation was successful or not
   */
  private boolean setupDivision(PRThread aThread, String aOrganizationName, String aDivisionName)
  {
    // Fails, and records an authentication error, both on a database error and when no division
    // matches the organization/division pair.
    IPRRequestor reqHandle = (IPRRequestor) aThread.getRequestor();
    HashStringMap hsmKeys = new HashStringMap();
    hsmKeys.putString("pxObjClass", "Data-Admin-OrgDivision");
    hsmKeys.putString("pyOrganization", aOrganizationName);
    hsmKeys.putString("pyOrgDivision", aDivisionName);
    ClipboardPage cpDivision = null;
    try
    {
      cpDivision = aThread.getDatabase().open(hsmKeys, false);
    }
    catch(DatabaseException dbEx)
    {
      oLog.error("Error Opening Division: " + aDivisionName + " in " + aOrganizationName, dbEx);
      reqHandle.getAuthentication().noteAuthenticationError("Error opening Division \"" + aDivisionName + "\" in \"" + aOrganizationName + "\"", dbEx);
      return false;
    }

    if(cpDivision==null)
    {
      reqHandle.getAuthentication().noteAuthenticationError("Invalid Division for Operator: " + aDivisionName, null);
      return false;
    }

    ClipboardPage cpCommonDiv = aThread.getRequestor().getPage("OrgDivision");
    cpCommonDiv.replace(cpDivision);
    return true;
  }

  /**
   * Load the operator's organization into the requestor's Org page.
   * @param aThread the working thread.
   * @param aOrganizationName The organization name to load
   * @return Whether the operation was successful or not
   */
  private boolean setupOrganization(PRThread aThread, String aOrganizationName)
  {
    IPRRequestor reqHandle = (IPRRequestor) aThread.getRequestor();
    HashStringMap hsmKeys = new HashStringMap();
    hsmKeys.putString("pxObjClass", "Data-Admin-Organization");
    hsmKeys.putString("pyOrganization", aOrganizationName);
    ClipboardPage cpOrganization = null;
    try
    {
      cpOrganization = aThread.getDatabase().open(hsmKeys, false);
    }
    catch(DatabaseException dbEx)
    {
      oLog.error("Error Opening Organization: " + aOrganizationName, dbEx);
      reqHandle.getAuthentication().noteAuthenticationError("Error opening Organization \"" + aOrganizationName + "\"", dbEx);
      return false;
    }

    // For the organization "junit.org" only, the cache state is logged and the open may be
    // retried, once with the cache disabled or after a one-second pause. The retry only produces
    // log output: this path still records an error and returns false.
    if(cpOrganization==null)
    {
      if (aOrganizationName.equals("junit.org")) {
        // Diagnostics for the test organization: check the cache state and retry the open.
        try {
          CacheContainer cacheContainer = PREngineProvider.getData().getCacheContainer();
          ClassDefinition classDef = aThread.getDatabase().getClassDef("Data-Admin-Organization");
          InstanceNameAPI api = PREngineProvider.getData().getInstanceName();
          String insKey = api.getHandle(hsmKeys, (EngineClassDefinition.I) classDef, (EngineDatabase) aThread.getDatabase());
          ClipboardPage cachedPage = cacheContainer.getPageIfCached(classDef, insKey, (EngineDatabase) aThread.getDatabase());
          boolean checkDatabase = false;
          
          if (cachedPage == null) {
            oLog.infoForced("Cache did not find junit.org");
            checkDatabase = true;
          }  else if (cachedPage == CacheContainer.oCachedNotFound) {
            oLog.infoForced("Cache reports not found on junit.org...");
              try {
                  // The cache is re-enabled in finally, so a failing open cannot leave it disabled
                  // for the node.
                  cacheContainer.disable();
                  cpOrganization = aThread.getDatabase().open(hsmKeys, false);
                  if (cpOrganization == null) {
                      oLog.infoForced("... and junit.org not found on db open.");
                  } else {
                      oLog.infoForced("... but junit.org found on db open.");
                  }
              } finally {
                  cacheContainer.enable();
              }
          } else if (cachedPage == CacheContainer.oCacheDirty) {
            oLog.infoForced("Cache reports dirty for junit.org.");
            checkDatabase = true;
          } else if (cachedPage != null) {
            oLog.infoForced("Cache got valid page for junit.org");
          }
          
          if (checkDatabase) {
            oLog.infoForced("Sleeping and then retrying db open for junit.org.");
            Thread.sleep(1000);
              cpOrganization = aThread.getDatabase().open(hsmKeys, false);
              if (cpOrganization == null) {
                  oLog.infoForced("junit.org not found on db open.");
              } else {
                  oLog.infoForced("junit.org found on 2nd db open.");
              }
          }
          
        } catch (DatabaseException dbe) {
          oLog.infoForced("database exception checking for junit.org", dbe);
        } catch  (InterruptedException e) {
          oLog.infoForced("database exception checking for junit.org", e);
        }
        reqHandle.getAuthentication().noteAuthenticationError("Invalid Organization for Operator: " + aOrganizationName, null);
      } else {
        reqHandle.getAuthentication().noteAuthenticationError("Invalid Organization for Operator: " + aOrganizationName, null);
      }
      return false;
    }

    ClipboardPage cpCommonOrg = aThread.getRequestor().getPage("Org");
    cpCommonOrg.replace(cpOrganization);

    // The organization's pyTopLevelClass is copied to the requestor page as
    // pxOrganizationalTopLevelClass.
    reqHandle.getRequestorPage().putString("pxOrganizationalTopLevelClass", cpOrganization.getString("pyTopLevelClass"));
    return true;
  }


  /**
   * Applies the requestor's tenant to the thread specializations and resets authorization.
   * @param aThread
   * @return Whether the operation succeeded.
   */
  private boolean setupMultiTenantLogin(PRThread aThread)
  {
    IPRRequestor reqHandle = (IPRRequestor) aThread.getRequestor();
    // Locale and device are kept and only the tenant is swapped for the requestor's. Authorization
    // is then reset so it is recomputed under that tenant.
    UserSpecializations usOrig = ((IPRThread)aThread).getSpecializations();
    UserSpecializations usUpdated = PREngineProvider.getExec().createUserSpecializations(
        usOrig.getLocale(), usOrig.getDevice(), reqHandle.getTenantIdentifier());
    ((IPRThread)aThread).setSpecializations(usUpdated);

    try
    {
      reqHandle.getAuthorization().reset();
    }
    catch(BadRulesetException brsEx)
    {
      oLog.error("Unable to reset authorization",brsEx);
      return false;
    }
    catch(InvalidConfigurationException icEx)
    {
      oLog.error("Unable to reset authorization based on config change",icEx);
      return false;
    }
    
    if(oLog.isInfoEnabled())
    {
      oLog.info("Logging in " + ((IPRRequestor)aThread.getRequestor()).getAuthentication().getUserName() + " with tenant context " + reqHandle.getTenantName());
    }
    return true;
  }


  /**
   * Set up the operator, division, organization and (if applicable) tenant context,
   * then reset the thread's authorization.
   * @param aThread the working thread.
   * @param aOperatorPage The operator page to fill from
   * @return Whether the operation was successful or not
   */
  public boolean establishOperatorContext(PRThread aThread, ClipboardPage aOperatorPage)
  {
    // The steps run in a fixed order and stop at the first failure: operator, division,
    // organization, tenant (multi-tenant nodes only), then authorization reset. Later steps depend
    // on the pages the earlier steps fill in.
    String sUserID = aOperatorPage.getString("pyUserIdentifier");

    if (!setupOperator(aThread, aOperatorPage)) {
      if (oLog.isDebugEnabled()) {
        oLog.debug("Not able to setup operator with OperatorPage : " + aOperatorPage.getXML());
       }
       return false;
    }
    // Look up the operator's division and organization and set them up on the requestor.
    if(!setupDivision(aThread, aOperatorPage.getString("pyOrganization"), aOperatorPage.getString("pyOrgDivision"))){
       if (oLog.isDebugEnabled()) {
         oLog.debug("Not able to setup division for operator with OperatorPage : " + aOperatorPage.getXML());
        }
       return false;
    }
    if(!setupOrganization(aThread, aOperatorPage.getString("pyOrganization"))){
       if (oLog.isDebugEnabled()) {
         oLog.debug("Not able to setup organization for operator with OperatorPage : " + aOperatorPage.getXML());
        }
       return false;
    }
    if(((PRNodeImpl)aThread.getRequestor().getNode()).isMultiTenantEnvironment())
    {
      if(!setupMultiTenantLogin(aThread)){
        if (oLog.isDebugEnabled()) {
            oLog.debug("Not able to setup information related to tenant for operator with operator page :" + aOperatorPage.getXML());
           }
          return false;
      }
    }

    IPRRequestor prrHandle = (IPRRequestor) aThread.getRequestor();

    // if everything succeeded, then go ahead and set up auth context.
    try {

      ((Authorization) aThread.getAuthorization()).reset();
      return true;
    } catch (BadRulesetException brsEx) {
      if (oLog.isDebugEnabled()) {
        oLog.debug("Unable to authenticate " + sUserID + ":" + brsEx.getMessage());
      }
      prrHandle.getAuthentication().noteAuthenticationError("Unable to authenticate " + sUserID + ": " + brsEx.getMessage(), brsEx);
      return false;
    } catch (InvalidConfigurationException icEx) {
      if (oLog.isDebugEnabled()) {
        oLog.debug("Unable to authenticate " + sUserID + ":" + icEx.getMessage());
      }
      prrHandle.getAuthentication().noteAuthenticationError("Unable to authenticate " + sUserID + ": " + icEx.getMessage(), icEx);
      return false;
    }
  }

  /**
   * Apply the organization record as a legacy information source, i.e. adding the
   * rulesets (but nothing else) to the ruleset list in the context.
   * @param aOrganizationDef An Org Def from the database
   * @param aContext LegacyContext to be adjusted.
   * @return boolean Success/Fail
   */
  private boolean applyOrganizationAsLegacy(ClipboardPage aOrganizationDef, LegacyContext aContext)
  {
    aContext.alterRuleSetList(0,
        getListFromStringListProperty(aOrganizationDef.getProperty("pyOrgRuleSets")), true);

    return true;
  }

  /**
   * Apply the division record as a legacy information source, i.e. adding the
   * rulesets (but nothing else) to the ruleset list in the context.
   * @param aDivisionDef An Division Def from the database
   * @param aContext LegacyContext to be adjusted.
   * @return boolean Success/Fail
   */
  private boolean applyDivisionAsLegacy(ClipboardPage aDivisionDef, LegacyContext aContext)
  {
    aContext.alterRuleSetList(0,
        getListFromStringListProperty(aDivisionDef.getProperty("pyOrgDivRuleSets")), true);

    return true;
  }

  /**
   * Apply the operator record as a legacy information source, i.e. adding the
   * rulesets/roles from it and the linked Access Group object.
   * The legacy compatibility properties are also applied to thread
   * and requestor.
   * @param aThread The thread
   * @param aOperatorDef A Operator Def from the database
   * @param aContext LegacyContext to be adjusted
   * @return boolean Success/Fail
   */
  private boolean applyOperatorAsLegacy(PRThread aThread, ClipboardPage aOperatorDef, LegacyContext aContext)
  {

    /*
     * Extract all access groups
     * Primary
     * .pyAccessGroup
     * GroupN
     * .pyAccessGroupsAdditional(n)
     */
    ClipboardProperty propAccessGroups = aOperatorDef.getProperty("pyAccessGroupsAdditional");
    List lstAccessGroups = new ArrayList();
    // An empty primary access group is skipped rather than added as a blank entry; blank
    // additional groups are skipped in the same way.
    if(!"".equals(aOperatorDef.getString("pyAccessGroup"))) {
      lstAccessGroups.add(aOperatorDef.getString("pyAccessGroup"));
    }
    for(int i=1; i<=propAccessGroups.size(); i++)
    {
      String sAccessGroup = propAccessGroups.getStringValue(i);
      if(sAccessGroup!=null && !"".equals(sAccessGroup))
      {
        lstAccessGroups.add(sAccessGroup);
      }
    }

    // firstEntry indicates the "primary" access group whose legacy
    // values override the operator-only values, and is applied to
    // requestor.  The first entry in the list is loaded as the primary
    // access group.
    int nFirstEntry = 0;
    // apply all access groups
    for(int i=0; i<lstAccessGroups.size(); i++)
    {
      String sAccessGroup = (String)lstAccessGroups.get(i);

      if(!applyLegacyAccessGroup(aThread, aContext, sAccessGroup, (i==nFirstEntry)))
      {
        oLog.error("Unable to apply Access Group \"" + sAccessGroup + "\" to the profile for user " + aOperatorDef.getString("pyUserIdentifier"));
        // if we failed to apply the initial entry - treat the next entry as the initial one
        if(nFirstEntry == i) nFirstEntry++;
      }
    }

    // Rulesets from the operator's pyOrgDivRuleSets are added after all access groups have been
    // applied.
    aContext.alterRuleSetList(0, getListFromStringListProperty(aOperatorDef.getProperty("pyOrgDivRuleSets")), true);
    return true;
  }

  /**
   * Convert a ClipboardProperty Containing a list of pages (such as
    * what might be found in pyUserRuleSets) to a List.
   * @param aRuleSets
   * @return The List represented by aRuleSets
   */
  public List getRuleSetsFromPageList(ClipboardProperty aRuleSets)
  {
    // Each entry must be a page; its pyRuleSet value is collected in list order.
    List alRetVal = new ArrayList();
    for(int i=1; i<=aRuleSets.size(); i++)
    {
      alRetVal.add(aRuleSets.getPageValue(i).getString("pyRuleSet"));
    }
    return alRetVal;
  }

  /**
   * Convert a ClipboardProperty Containing a list of pages (such as
    * what might be found in pyUserRoles) to a List.
   * @param aRoles
   * @return The List represented by aRoles
   */
  public List getRolesFromPageList(ClipboardProperty aRoles)
  {
    List alRetVal = new ArrayList();
    for(int i=1; i<=aRoles.size(); i++)
    {
      alRetVal.add(aRoles.getPageValue(i).getString("pyRoleName"));
    }
    return alRetVal;
  }
  /**
   * Convert a ClipboardProperty Containing a list of values (such as
    * what might be found in pyOrgRuleSets) to a List.
   * @param aList
   * @return The List represented by aList
   */
  public List getListFromStringListProperty(ClipboardProperty aList)
  {
    // An empty property yields an empty list.
    List alRetVal = new ArrayList();
    for(int i=1; i<=aList.size(); i++)
    {
      alRetVal.add(aList.getStringValue(i));
    }
    return alRetVal;
  }

  /**
   * Extract an Access Group object, and apply the legacy parts to
   * the current context, using alterRuleSetList, alterRoleList, and
   * setting the thread properties whenever aApplyAccessGroupProperties
   * is true.  The rulesets, roles, and work pool are always applied.
   * The application behavior is varied at this point based on that
   * flag - for secondary entries, that boolean switch will be false.
   * @param aThread
   * @param aLegacyContext
   * @param aAccessGroupName
   * @param aApplyAccessGroupProperties
   * @return boolean
   */
  public boolean applyLegacyAccessGroup(PRThread aThread, LegacyContext aLegacyContext, String aAccessGroupName, boolean aApplyAccessGroupProperties)
  {
    HashStringMap hsmKeys = new HashStringMap();
    hsmKeys.putString("pxObjClass", "Data-Admin-Operator-AccessGroup");
    hsmKeys.putString("pyAccessGroup", aAccessGroupName);
    ClipboardPage cpLegacyAG = null;
    try
    {
      cpLegacyAG = aThread.getDatabase().open(hsmKeys, false);
    }
    catch(DatabaseException dbEx)
    {
      oLog.error("Unable to open legacy Access Group \"" + aAccessGroupName + "\" due to DatabaseException", dbEx);
      return false;
    }

    if(cpLegacyAG==null)
    {
      oLog.error("Legacy Access Group \"" + aAccessGroupName  + "\" was not found.");
      return false;
    }

    // An access group with a non-empty pyDefaultAppName is treated as not legacy and is refused
    // here.
    if(!"".equals(cpLegacyAG.getString("pyDefaultAppName")))
    {
      oLog.error("Access Group \"" + aAccessGroupName  + "\" is not a legacy definition");
      return false;
    }

    aLegacyContext.alterRuleSetList(0, getListFromStringListProperty(cpLegacyAG.getProperty("pyUserRuleSets")), true);
    aLegacyContext.alterRoleList(0,    getListFromStringListProperty(cpLegacyAG.getProperty("pyUserRoles")));

    // Apply work pool information as well - loading the work pools to the context.
    ClipboardPage cpThread = aThread.getThreadPage();
    ClipboardPage cpRequestor = aThread.getRequestorPage();
    boolean bPageCompat = aLegacyContext.isClipboardCompatibilityEnabled();
    ClipboardProperty propThreadPageWorkPools = cpThread.getProperty("pyUserWorkPools");
    ClipboardProperty propDefWorkPools = cpLegacyAG.getProperty("pyUserWorkPools");

    // Clear the thread's work pools when the list holds a single empty entry, or for the primary access group.
    if((propThreadPageWorkPools.size()==1 && "".equals(propThreadPageWorkPools.getStringValue(1))) || aApplyAccessGroupProperties)
    {
      propThreadPageWorkPools.clearValue();
    }

    for(int j=1; j<=propDefWorkPools.size(); j++)
    {
      ClipboardProperty propValue = propDefWorkPools.getPropertyValue(j);
      if(!propValue.isEmpty())
      {
        aLegacyContext.addWorkPool(propValue.getStringValue());
      }
    }
    // Thread properties, home directory, portal and timeout come only from the primary group;
    // secondary groups contribute only rulesets, roles and work pools.
    if(aApplyAccessGroupProperties)
    {
      // Primary access group: apply its settings to the context.
      aLegacyContext.setAccessGroupPage(cpLegacyAG);
      aLegacyContext.addThreadPropertySetting("pxCurrentWorkPool", cpLegacyAG.getString("pyCurrentWorkPool"));
      aLegacyContext.addThreadPropertySetting("pxDevelopRuleSet", cpLegacyAG.getString("pyDevelopRuleSet"));
      aLegacyContext.addThreadPropertySetting("pxDevelopVersion", cpLegacyAG.getString("pyDevelopVersion"));

      // Add the legacy root location to the context.
      String sHomeDir = getApplicationPath(cpLegacyAG);
      aLegacyContext.setApplicationPath(sHomeDir);

      // however, we always want to set the legacy
      // location onto the home directory and in the thread property
      sHomeDir = StringUtils.concat(0, "/", sHomeDir);
      cpLegacyAG.putString("pyHomeDirectory", sHomeDir);
      aLegacyContext.addThreadPropertySetting("pxHomeDirectory", sHomeDir);

      aLegacyContext.addThreadPropertySetting("pxPortal", cpLegacyAG.getString("pyPortal"));
      String sTimeout = cpLegacyAG.getString("pyAuthenticationTimeout");
      aLegacyContext.addThreadPropertySetting("pxAuthenticationTimeout", sTimeout);

      // also update the authentication object to reflect the new timeout interval  
      if ("".equals(sTimeout.trim())) {
         ((IPRRequestor) aThread.getRequestor()).getAuthentication().setTimeoutInterval(-1);
      } else {
	      try
	      {
	        ((IPRRequestor) aThread.getRequestor()).getAuthentication().setTimeoutInterval(Integer.parseInt(sTimeout));
	      }
	      catch(NumberFormatException nfe)
	      {
	        oLog.error("Invalid authentication timeout interval - ignoring \"" + sTimeout + "\"");
	        ((IPRRequestor) aThread.getRequestor()).getAuthentication().setTimeoutInterval(-1);
	      }
      }


      // put information on requestor page too, if it was requested
      if(bPageCompat)
      {
      cpRequestor.putString("pxDevelopRuleSet",           cpLegacyAG.getString("pyDevelopRuleSet"));
      cpRequestor.putString("pxDevelopVersion",           cpLegacyAG.getString("pyDevelopVersion"));
      cpRequestor.putString("pxHomeDirectory",          cpLegacyAG.getString("pyHomeDirectory"));
      cpRequestor.putString("pxPortal",                 cpLegacyAG.getString("pyPortal"));
      cpRequestor.putString("pxAuthenticationTimeout",  cpLegacyAG.getString("pyAuthenticationTimeout"));
      }
    }

    // Application properties are applied for every group processed, primary or not.
    aLegacyContext.applyApplicationProperties((PRThreadImpl)aThread,false);

    return true;
  }


  /**
   * Generate the Personal RuleSet name for a user: the user ID itself if it
   * already contains '@', otherwise the user ID followed by '@'.
   * @param aUserID The operator ID we are generating for
   * @return The name of the personal RuleSet for aUserID
   */
  public String generatePersonalRuleSetName(String aUserID)
  {
    if(aUserID==null)
    {
      throw new IllegalArgumentException("No username available");
    }

    // A user ID that already contains '@' is used as is; otherwise "@" is appended, for example
    // "abc" becomes "abc@".
    if(aUserID.indexOf(64) != -1)
    {
      // 64 is the code point for '@'
      return aUserID;
    }

    return StringUtils.concat(0, aUserID, "@");
  }


  /**
   * Calculate the URL for the application servlet for a given
   * applicationname, with optional stream name and query string.
   *
   * @param aAccessGroupName   applicationname (same as applicationgroup)
   * @param aThreadName  stream name (optional)
   * @param aQueryString queryString (optional)
   *
   * @return The complete URL for the given requestor:applicationname pair,
   * streamname, and querystring
   */
  public String calculateURL(IPRThread aThread, String aAccessGroupName,
                             String aThreadName, String aQueryString)
  {
      ClipboardPage cpRequestor = aThread.getRequestorPage();
      // Acquire a string buffer to help us build up the string
      StringBuilder sbURL     = StringBuilderFactory.acquire();

      // Add in the context, querying to see if we need a trailing '/'
      String sContextURL = cpRequestor.getString("pxReqContextURI");
      sbURL.append(sContextURL);
      // A slash is added only when the context URI does not already end with one. The query string
      // is appended after "?" even when it is empty.
      if( !sContextURL.endsWith("/") )
      {
          sbURL.append("/");
      }
      // add the servlet
      sbURL.append(cpRequestor.getString("pxReqServletNameReal"));
      sbURL.append("/");
      // add the Access Group, and the stream name modifiers
      sbURL.append(StringUtils.encodeURL(PREngineProvider.getSession().static_ContextMap().getString(aAccessGroupName, aThread.getRequestor().getTenantIdentifier())));
      sbURL.append("/!");
      sbURL.append(aThreadName);
      // add the query string
      sbURL.append("?");
      sbURL.append(aQueryString);
      // exchangeForString returns the pooled builder to the factory, so sbURL must not be used
      // after this call.
      return StringBuilderFactory.exchangeForString(sbURL);
  }

  /**
   * From the information in the Access Group object, determine the
   * "legacy compatibility" path to store in the Context and thread
   * objects.
   * If there is no path present, return the default "webwb".
   * @param aAccessGroupDef
   * @return root path
   */
  public String getApplicationPath(ClipboardPage aAccessGroupDef)
  {
    String sValue = aAccessGroupDef.getString("pyHomeDirectory");
    if(sValue==null || sValue.length()==0)
    {
      sValue = "webwb";
    }
    else
    {
      // Backslashes become slashes, and at most one leading and one trailing slash are removed,
      // for example "\\myapp\\" becomes "myapp". A doubled leading "//x" keeps one slash.
      sValue = sValue.replace('\\','/');
      if(sValue.startsWith("/"))
      {
        sValue = sValue.substring(1);
      }
      if(sValue.endsWith("/"))
      {
        sValue = sValue.substring(0, sValue.length()-1);
      }
    }
    return sValue;
  }

  /*
   * Calculate the key which identifies a combination of
   * ruleset list and locale as a unique combination:
   * the localized hash of the ruleset list followed by
   * the locale.
   */
  public String calculateEncodedRuleSetListAndLocale(RulesetList aInputList)
  {
    String sResult = null;
    String sEncodedRuleSetList = aInputList.getLocalizedHash();
    StringBuilder buff = StringBuilderFactory.acquire(256);
    // The key is the localized hash directly followed by the locale, with no separator between
    // them.
    buff.append(sEncodedRuleSetList).append(aInputList.getLocale());
    sResult = StringBuilderFactory.exchangeForString(buff);
    return (sResult);
  }

   /**
   * Return the bit that describes this Authorization - this uses
   * hashCodes instead of actual strings so it should be used
   * for logging/indentification, but is not a pretty output complete for dumps.
   */
  public static String createDebugInfo(PRThread aThread, Authorization authHandle, IAuthorizationContext context )
  {
    // Identity hash codes distinguish object instances in logs without dumping their contents.
    return String.format("PRThread name=%s id=%s, Authorization id=%s, Context=%s",
                                       aThread.getName(),
                                       System.identityHashCode(aThread),
                                       System.identityHashCode(authHandle),
                                       context.toString());
  }

  public static String createDebugInfo(PRThread prtHandle)
  {
    if ( prtHandle == null ){
      return "PRThread is NULL";
    }
    else{

      // The authorization's current context is included; only a null thread is handled specially.
      return createDebugInfo(prtHandle, (Authorization)prtHandle.getAuthorization() ,
          ((Authorization)prtHandle.getAuthorization()).getContext());
    }
  }

  /**
   * @see IAuthorizationUtils#rebuildClipboardState
   */
  @Override
  public void rebuildClipboardState(IPRThread aThread)
  {
    ClipboardPage cpSecuritySnapshot = aThread.createPage("Embed-SecuritySnapshot","");
    Authorization authHandle = (Authorization) aThread.getAuthorization();
    if(oLog.isDebugEnabled()){
      oLog.debug("rebuildClipboardState: " +
                 createDebugInfo(aThread, authHandle,  authHandle.getContext()));
    }
    ClipboardPage cpThreadPage = aThread.getThreadPage();

    // A missing thread page is treated as a fatal error, since every value below is written to it
    // or derived from it.
    if (cpThreadPage == null) {
      throw new PRMissingContextError("Could not get thread page from rebuildClipboardState for requestor: "
              + ((PRThreadImpl) aThread).getRequestor().getId() + " thread: " + aThread.getName());
    }
    // Set the pxCurrentAccessGroup in the thread page
    cpThreadPage.putString("pxCurrentAccessGroup", authHandle.getContext().getAccessGroupName());
    cpThreadPage.putString("pxCurrentApplication", authHandle.getContext().getApplicationName() + " " + authHandle.getContext().getApplicationVersion());
    cpThreadPage.putString("pxCurrentApplicationName", authHandle.getContext().getApplicationName()); //also set application name
    cpThreadPage.putString("pxCurrentApplicationVersion", authHandle.getContext().getApplicationVersion()); //also set application version

    // Set the original versions for the URL etc.
    recalculatePaths(aThread.getRequestorPage(), aThread.getName(), aThread.getThreadPage(), ((Authorization) aThread.getAuthorization()).isClipboardCompatibilityEnabled(), aThread.getRequestor());

    ClipboardProperty propUnlocalizedRuleSetList = (ClipboardProperty) cpSecuritySnapshot.get("pxUserRuleSets");
    ClipboardProperty propLocalizedRuleSetList = (ClipboardProperty) cpSecuritySnapshot.get("pxUserRuleSetsLocalized");
    RulesetList authHandleRSL = authHandle.getRuleSets();

    for (int i = 0; i < authHandleRSL.sizeUnlocalized(); i++) {
      propUnlocalizedRuleSetList.add(authHandleRSL.getSpecialized(i).toString());
    }
    for (int i = 0; i < authHandleRSL.size(); i++) {
      propLocalizedRuleSetList.add(authHandleRSL.get(i).toString());
    }

    // Use the requestor's pxSecuritySnapshot.pxUseLocale; fall back to the operator locale when it is blank.
    String useLocale = aThread.getRequestorPage().getPage("pxSecuritySnapshot").getStringIfPresent(".pxUseLocale", true);
    String operatorLocale = aThread.getRequestorPage().getString("pyUseLocale");
    if (StringUtils.isBlank(useLocale)) {
      useLocale = operatorLocale;
    }

      String sEncodedRuleSetList = authHandle.getEncodedRuleSetList();
     // Set the hash values in the securitysnapshot.
       cpSecuritySnapshot.putString("pxProcessedRuleSetList", sEncodedRuleSetList);
       cpSecuritySnapshot.putString("pxEncodedRuleSetList", sEncodedRuleSetList);
       cpSecuritySnapshot.putString("pxEncodedNonPersonalRuleSetList", authHandle.getEncodedRuleSetList(false));
       cpSecuritySnapshot.putString("pxEncodedRoleList",      authHandle.getEncodedRoleList());
       cpSecuritySnapshot.putString("pxNonPersonalTopAppHash",   authHandle.getTopNonPersonalAppHash(authHandle.getContext(),false));
       cpSecuritySnapshot.putString("pxTopConcreteAppHash", authHandle.getTopNonPersonalAppHash(authHandle.getContext(),true) );
       cpSecuritySnapshot.putString("pxUseLocale", useLocale);
      cpSecuritySnapshot.putString("pzUseAgentString", aThread.getRequestorPage().getString("pzUseAgentString"));

      cpSecuritySnapshot.put(propUnlocalizedRuleSetList);
      cpSecuritySnapshot.put(propLocalizedRuleSetList);
    // get Roles below
      ClipboardProperty propRolesList = (ClipboardProperty) cpSecuritySnapshot.get("pxUserRoles");
    List lstRoles = authHandle.getRoles();
    for(int i=0; i<lstRoles.size(); i++)
    {
      propRolesList.add(lstRoles.get(i));
    }
      cpSecuritySnapshot.put(propRolesList);

    // Acquire references to portions of the Context for efficiency
    ClipboardProperty propAccessGroups = cpSecuritySnapshot.getProperty("pxAccessGroups");
    ClipboardProperty propAvailableApps = cpSecuritySnapshot.getProperty("pxAvailableApps");
    propAccessGroups.clearValue();
    propAvailableApps.clearValue();
    // Every available access group is expanded to a full context; any failure aborts the rebuild
    // as a runtime exception.
    List<String> availableAccessGroups = authHandle.getSessionAuthorization().getAvailableAccessGroups();
    for(int i=0; i<availableAccessGroups.size(); i++)
    {
      String sAppEntry = availableAccessGroups.get(i);
      IAuthorizationContext iacEntry;
      try
      {
        // Fully expand the App data
        iacEntry = authHandle.getContext(sAppEntry, false);
      }
      catch(Exception e)
      {
        throw new PRRuntimeException(e);
      }

      propAccessGroups.add(sAppEntry);


      ClipboardPage cpAppSnapEntry = ClipboardPageFactory.acquire();
      cpAppSnapEntry.putString("pxObjClass", "Embed-AppSnapshot", true);

      String sAccessGroupLabel = iacEntry.getFromAccessGroupDefinition(".pyLabel");
      if(sAccessGroupLabel==null)
      {
        sAccessGroupLabel = "";
      }
      String sApplicationLabel = iacEntry.getFromApplicationDefinition(".pyLabel");
      if(sApplicationLabel==null)
      {
        sApplicationLabel = "";
      }

      cpAppSnapEntry.putString("pxAccessGroup",            sAppEntry);
      cpAppSnapEntry.putString("pxAccessGroupLabel",       sAccessGroupLabel);
      cpAppSnapEntry.putString("pxApplicationName",          iacEntry.getApplicationName());
      cpAppSnapEntry.putString("pxApplicationVersion",          iacEntry.getApplicationVersion());
      cpAppSnapEntry.putString("pxApplicationLabel",         sApplicationLabel);
      cpAppSnapEntry.putString("pxApplicationAlias",         iacEntry.getAlias());
      propAvailableApps.add(cpAppSnapEntry);
    }


    IPRRequestor requestor = aThread.getRequestor();
    IAuthentication authenHandle = requestor.getAuthentication(false);
    ClipboardPage cpRequestor = aThread.getRequestor().getRequestorPage();
    // User name and identifier are set only for an authenticated requestor, so anonymous snapshots
    // carry no user values.
    if(authenHandle!=null && authenHandle.isAuthenticated())
    {
      cpSecuritySnapshot.putString("pxUserName",               cpRequestor.getString("pyUserName"));
      cpSecuritySnapshot.putString("pxUserIdentifier",         cpRequestor.getString("pyUserIdentifier"));
    }

    cpSecuritySnapshot.putString("pxNonPersonalTopAppHash",   authHandle.getTopNonPersonalAppHash(authHandle.getContext(),false));
    cpSecuritySnapshot.putString("pxTopConcreteAppHash", authHandle.getTopNonPersonalAppHash(authHandle.getContext(),true) );

    // now do the functions that needs to get PersonalRuleSet Name
      PersonalRuleSetData personalRuleSetData = authHandle.getSessionAuthorization().getPersonalRuleSetData();
      String  sReqPersonalRuleSetName    = personalRuleSetData == null ? null : personalRuleSetData.getPersonalRuleSetName();
      String  sReqPersonalRuleSetHash    = personalRuleSetData == null ? null : personalRuleSetData.getPersonalRuleSetHash();

      ClipboardPage resultingThreadPage = adjustPxSecuritySnapshotPersonalRS( aThread, cpSecuritySnapshot,
              sReqPersonalRuleSetName, sReqPersonalRuleSetHash);

    // The requestor's existing snapshot always receives the personal RuleSet name and hash,
    // whatever the compatibility setting.
    ClipboardProperty propReqSecuritySnapshot = cpRequestor.getIfPresent(".pxSecuritySnapshot");
    if(propReqSecuritySnapshot != null)
      {
        ClipboardPage reqSnapshot = propReqSecuritySnapshot.getPageValue();
        if(reqSnapshot != null)
        {
          reqSnapshot.putString("pxPersonalRuleSetName", resultingThreadPage.getString("pxPersonalRuleSetName"));
          reqSnapshot.putString("pxEncodedPersonalRuleSet", resultingThreadPage.getString("pxEncodedPersonalRuleSet"));
        }
    }

    // With compatibility on, the thread snapshot is installed on, or merged into, the requestor
    // page. With it off, the derived lists and hashes are removed from any requestor snapshot so
    // they live only on the thread.
    if( authHandle.isClipboardCompatibilityEnabled() )
    {
      if( propReqSecuritySnapshot == null )
        {
        aThread.getRequestor().getRequestorPage().putPage(".pxSecuritySnapshot", resultingThreadPage);
        }
      else
      {
        ClipboardPage reqSnapshot = propReqSecuritySnapshot.getPageValue();
          reqSnapshot.putAll(resultingThreadPage, (byte) 1);
      }
    }
    else
    {
      if( propReqSecuritySnapshot != null )
      {
        ClipboardPage cpReqSS = propReqSecuritySnapshot.getPageValue();
        cpReqSS.remove("pxUserRuleSets");
        cpReqSS.remove("pxUserRuleSetsLocalized");
        cpReqSS.remove("pxUserRoles");
        cpReqSS.remove("pxProcessedRuleSetList");
        cpReqSS.remove("pxEncodedRuleSetList");
        cpReqSS.remove("pxEncodedNonPersonalRuleSetList");
        cpReqSS.remove("pxEncodedRoleList");
        cpReqSS.remove("pxNonPersonalTopAppHash");
        cpReqSS.remove("pxTopConcreteAppHash");
      }
      }

    // The context-change trace is skipped for BATCH requestors.
    if (GlobalContextCache.oContextChange.isDebugEnabled()) {
      // Not logged for BATCH requestors.
        if (!aThread.getRequestor().getTypeName().equals("BATCH")) {
          GlobalContextCache.oContextChange.debug("pushed context to pxThread.pxSecuritySnapshot, rulesets are now " + authHandleRSL);
      }
    }
  }

  protected ClipboardPage adjustPxSecuritySnapshotPersonalRS( IPRThread aThread, ClipboardPage aSecurityPage,
                                                       String aRequestorPersonalRSName, String aRequestorPersonalRSHash)
  {
    String threadPersonalRSName = aRequestorPersonalRSName;
    String threadPersonalRSHash = aRequestorPersonalRSHash;
    // Set the personal ruleset name based on Context
    IAuthorizationContext ctxt = ((IAuthorization)aThread.getAuthorization()).getContext();
    // A personal or managed application context supplies its own personal RuleSet name, overriding
    // the requestor's.
    if (ctxt instanceof PersonalApplicationContext) {
      threadPersonalRSName = ((PersonalApplicationContext)ctxt).getPersonalRuleSetName();
    } else if (ctxt instanceof ManagedApplicationContext) {
      threadPersonalRSName = ((ManagedApplicationContext)ctxt).getPersonalRuleSetName();
    }

    // The hash is recomputed whenever the thread's name is set and differs from the requestor's,
    // including when the requestor has none. Otherwise the requestor's hash is reused as is.
    if ( aRequestorPersonalRSName == null && threadPersonalRSName != null
            || threadPersonalRSName != null && !threadPersonalRSName.equals(aRequestorPersonalRSName)  ){
      threadPersonalRSHash = PREngineProvider.getExec().getPRCryptoUtils().digestString( threadPersonalRSName );
    }

    aSecurityPage.putString("pxPersonalRuleSetName", threadPersonalRSName);
    aSecurityPage.putString("pxEncodedPersonalRuleSet", threadPersonalRSHash);

    // Install the security page as the thread page's pxSecuritySnapshot, or merge it into the existing one.
    ClipboardProperty threadSecuritySnapshot = aThread.getThreadPage().getIfPresent("pxSecuritySnapshot");
    // When the thread has no snapshot yet, the page is moved in. Otherwise its values are merged
    // into the existing page, so the caller's page may or may not become the thread's snapshot.
    if (threadSecuritySnapshot == null) {
      // move rather than copy
      aThread.getThreadPage().movePage("pxSecuritySnapshot", aSecurityPage);
    } else {
    ClipboardPage cpThreadSecurityPage = threadSecuritySnapshot.getPageValue();
      cpThreadSecurityPage.putAll(aSecurityPage, (byte) 1);

      // A null personal name is written explicitly after the merge so the merged page ends up
      // carrying the null values as well.
      if (threadPersonalRSName == null) {
        cpThreadSecurityPage.putString("pxPersonalRuleSetName", threadPersonalRSName);
        cpThreadSecurityPage.putString("pxEncodedPersonalRuleSet", threadPersonalRSHash);
      }
    }

    // The snapshot is re-read from the thread page because, after a merge, it is not the page that
    // was passed in.
    return aThread.getThreadPage().getPage("pxSecuritySnapshot");        
  }

    /**
   * Apply the legacy authorization. This presumes that the system is configured
   * as "legacy", which is not enforced in this method.
   * @param aThread
   * @param aContext
   * @param aOrganizationDef
   * @param aDivisionDef
   * @param aOperatorDef
   */
  protected void applyLegacyOperatorAuthorization(PRThread aThread, LegacyContext aContext, ClipboardPage aOrganizationDef, ClipboardPage aDivisionDef, ClipboardPage aOperatorDef)
  {
    // The organization, division and operator are applied in this order, so their rulesets reach
    // the context in that sequence.
    applyOrganizationAsLegacy(aOrganizationDef, aContext);
    applyDivisionAsLegacy(aDivisionDef, aContext);
    applyOperatorAsLegacy(aThread, aOperatorDef, aContext);
  }

   /**
   * Return the localized hash of the RuleSet list.
   */
  @Override
  public String getHashForList(RulesetList aInputList)
  {
    return aInputList.getLocalizedHash();
  }

  /**
   * Rebuild the pxAccessGroups and pxAvailableApps lists, the user and personal RuleSet
   * details, and the top app hashes on pxThread.pxSecuritySnapshot.
   * @param aThread
   */
  public void rebuildSecuritySnapshotPage(PRThread aThread)
  {
    ClipboardPage cpSecuritySnapshot = aThread.getPage("pxThread.pxSecuritySnapshot");

    Authorization authHandle = (Authorization) aThread.getAuthorization();

    // first set the list of accessgroups with what is available
    ClipboardProperty propAccessGroups = cpSecuritySnapshot.getProperty("pxAccessGroups");
    ClipboardProperty propAvailableApps = cpSecuritySnapshot.getProperty("pxAvailableApps");
    propAccessGroups.clearValue();
    propAvailableApps.clearValue();
    // Here the access groups come from the requestor's session authorization;
    // rebuildClipboardState reads them through the thread's authorization.
    List<String> availableAccessGroups = ((IPRRequestor) aThread.getRequestor()).getSessionAuthorization().getAvailableAccessGroups();
    
    for(int i=0; i<availableAccessGroups.size(); i++)
    {
      String sAppEntry = availableAccessGroups.get(i);
      IAuthorizationContext iacEntry;
      try
      {
        // Fully expand the App data
        iacEntry = authHandle.getContext(sAppEntry, false);
      }
      catch(Exception e)
      {
        throw new PRRuntimeException(e);
      }

      propAccessGroups.add(sAppEntry);

      // for each access group, we're going to create an embedded page,
      // with the properties of interest from the underlying App Snapshot object
      ClipboardPage cpAppSnapEntry = aThread.createPage("Embed-AppSnapshot", null);

      String sAccessGroupLabel = iacEntry.getFromAccessGroupDefinition(".pyLabel");
      if(sAccessGroupLabel==null)
      {
        sAccessGroupLabel = "";
      }

      String sApplicationLabel = iacEntry.getFromApplicationDefinition(".pyLabel");
      if(sApplicationLabel==null)
      {
        sApplicationLabel = "";
      }
      cpAppSnapEntry.putString("pxAccessGroup",            sAppEntry);
      cpAppSnapEntry.putString("pxAccessGroupLabel",       sAccessGroupLabel);
      cpAppSnapEntry.putString("pxApplicationName",          iacEntry.getApplicationName());
      cpAppSnapEntry.putString("pxApplicationVersion",          iacEntry.getApplicationVersion());
      cpAppSnapEntry.putString("pxApplicationLabel",         sApplicationLabel);
      cpAppSnapEntry.putString("pxApplicationAlias",         iacEntry.getAlias());
    propAvailableApps.add(cpAppSnapEntry);
   }

    // pxUserName (immediately below Operator::pyUserName)
    IPRRequestor requestor = (IPRRequestor)aThread.getRequestor();
    IAuthentication authenHandle = requestor.getAuthentication(false);

    if(authenHandle!=null && authenHandle.isAuthenticated())
    {
      cpSecuritySnapshot.putString("pxUserName",    requestor.getPage("OperatorID").getString("pyUserName"));
      cpSecuritySnapshot.putString("pxUserIdentifier", requestor.getPage("OperatorID").getString("pyUserIdentifier"));
    }
    
    PersonalRuleSetData personalRuleSetData = ((IPRRequestor) aThread.getRequestor()).getSessionAuthorization().getPersonalRuleSetData();
    String sPersonalRuleSetName = personalRuleSetData == null ? null : personalRuleSetData.getPersonalRuleSetName();
    String sPersonalRuleSetHash = personalRuleSetData == null ? null : personalRuleSetData.getPersonalRuleSetHash();
    
    // The personal RuleSet fields are written only when a name exists, with an empty hash when
    // none is known. Otherwise the existing values stay untouched.
    if( sPersonalRuleSetName != null){
      cpSecuritySnapshot.putString("pxPersonalRuleSetName", sPersonalRuleSetName);
      cpSecuritySnapshot.putString("pxEncodedPersonalRuleSet", sPersonalRuleSetHash != null ? sPersonalRuleSetHash : "");
    }
    
    cpSecuritySnapshot.putString("pxNonPersonalTopAppHash",   authHandle.getTopNonPersonalAppHash(authHandle.getContext(),false));
    cpSecuritySnapshot.putString("pxTopConcreteAppHash", authHandle.getTopNonPersonalAppHash(authHandle.getContext(),true) );
  }


}
