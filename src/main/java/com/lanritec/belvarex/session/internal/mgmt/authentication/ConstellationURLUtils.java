package com.lanritec.belvarex.session.internal.mgmt.authentication;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthentication;
import com.lanritec.belvarex.session.internal.mgmt.Executable;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.web.application.AppAliasInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**This is a class for auth purpose to decide if the traffic is requested by Constellation or not.
 *
 */
public class ConstellationURLUtils
{
   // * VERSION is a variable that is updated by the source control system with the latest
   // * version number information
   @SuppressWarnings("unused")
   private static final String VERSION = ModuleVersion.register("$Id: ConstellationURLUtils.java$");

   private static final ConstellationURLUtils gInstance = new ConstellationURLUtils();
   /**
    * Replaced as a whole list by loadActivities, never modified in place.
    */
   private List<String> gWhitelistedActivities = new ArrayList<String>();
   private static final LogHelper oLog = new LogHelper(ConstellationURLUtils.class);

   private ConstellationURLUtils()
   {

   }

   public final static ConstellationURLUtils getInstance()
   {
      return gInstance;
   }

   /**
    * load whitelisted activities from gActivity (DSS value of 'security/accessControl/allowedActivities')
    */
   public void initConfiguration()
   {
      loadActivities();
   }

   /**
    * Determines if the request is coming from a constellation application or not.
    * @param primaryPageExecutable
    * @return true is constellation is enabled for the app.
    */
   private boolean isConstellationApplication(IExecutable primaryPageExecutable)
   {
      ClipboardPage appPage = primaryPageExecutable.findPage("Application");
      // Throws NullPointerException if no Application page is found.
      return appPage.getBoolean("pyIsConstellationApp");
   }

   /**
    * Determines if the post auth policy like TOU is pending.
    * @param mTools
    * @return true if a post authentication policy is pending.
    */
   private boolean isPostAuthPolicyPending(IExecutable mTools)
   {
      return ((IAuthentication)(mTools.getAuthenticationHandle())).getPostAuthPolicyPending();
   }

   /**
    * Determines constellation UI should be loaded or not.
    * @param mTools
    * @return true is constellation UI portal need to be loaded.
    */
   private boolean isConstellationBasedPortal(IExecutable mTools)
   {
      ClipboardPage portalPage = mTools.findPage("AccessGroup");
      return portalPage.getBoolean("pyIsConstellationBasedPortal");
   }

   /**
    * Determines if the requestor is authenticated.
    * @param mTools
    * @return true if the requestor is authenticated.
    */
   private boolean isRequestorAuthenticated(IExecutable mTools)
   {
      return mTools.getAuthenticationHandle().isAuthenticated();
   }

   /**
    * Returns true if the requestor is authenticated, no post authentication policy is pending,
    * the application and portal are constellation based and the activity is not whitelisted.
    * @param myThread
    * @param activityName
    * @return true if the request should be rejected
    */
   public boolean shouldRejectRequest(IPRThread myThread, String activityName)
   {
      if (!StringUtils.isBlank(activityName))
      {
         boolean isExecutableCreated = false;
         // When the thread has no context, a temporary Executable is created here and popped again
         // in the finally block.
         IExecutable primaryPageExecutable = myThread.retrieveContext();
         if (primaryPageExecutable == null)
         {
            isExecutableCreated = true;
            primaryPageExecutable =  Executable.getInstance(myThread);
         }


         try
         {
            // The checks short-circuit in order, so page lookups happen only for authenticated
            // requestors with no pending post-auth policy.
            return  isRequestorAuthenticated(primaryPageExecutable) && !isPostAuthPolicyPending(primaryPageExecutable) &&
            isConstellationApplication(primaryPageExecutable) && isConstellationBasedPortal(primaryPageExecutable) &&
            !isWhitelistedActivity(activityName);
         }
         finally
         {
            if (isExecutableCreated && primaryPageExecutable != null)
            {
               primaryPageExecutable.pop();
            }
         }
      }
      // Blank activity names are never rejected.
      return false;
   }


   /**
    * Internal Activities are added to activity list first
    * Activities added by user via DSS 'security/accessControl/allowedActivities', are added to activity list next
    */
   public void loadActivities()
   {

      List<String> activityList = new ArrayList<String>();

      // The built-in allowed activities are always present, whatever the dynamic setting holds.
      activityList.add("Code-Security.pzGetAuthorizationCode");
      activityList.add("Code-Security.LogOff");

      String gActivity = PREngineProvider.getExec().getSystemSettings()
         .getDynamic("Pega-Engine", "security/accessControl/allowedActivities");

      // If DSS is found, parse the DSS value and save them to the list
      if (!StringUtils.isBlank(gActivity))
      {

         List<String> activityListfromDSS = parseAndReturnList(gActivity);
         activityList.addAll(activityListfromDSS);
      }

      // Built in full before it is assigned, so readers never see a partly loaded list.
      gWhitelistedActivities = activityList;

   }

   /**
    * Checks if the activity that is being requested is present in the whitelisted activity list
    * @param activityName
    * @return true if the activity is whitelisted
    */
   private boolean isWhitelistedActivity(String activityName)
   {
      return gWhitelistedActivities.contains(activityName);
   }


   /**
    * Parse the input for all values of activity types split by ,
    * @param listOfEntries
    * @return the trimmed, non-blank entries
    */
   private List<String> parseAndReturnList(String listOfEntries)
   {
      List<String> allowedEntryList = new ArrayList<String>();

      if(!StringUtils.isBlank(listOfEntries))
      {
         // For example, " A.b , ,C.d" gives ["A.b", "C.d"]; matching is exact and case-sensitive.
         String[] activityEntries = listOfEntries.split(",");
         for (String entry : activityEntries)
         {
            if (StringUtils.isNotBlank(entry.trim()))
            {
               allowedEntryList.add(entry.trim());
            }
         }
      }

      return allowedEntryList;
   }


   /**
    * Checks if the incoming request is coming from a constellation app or not, based on the app alias on the requestor page.
    * If the Request is coming from a constellation app, sets the 'pyConstellationApplicationName' requestor property to the application name.
    * @return true if it is a Constellation App else false.
    */
   public static boolean isConstellationApplication(IPRRequestor requestor)
   {
      // Lookup requires both a tenant name and an alias; without a tenant this returns false.
      Optional<AppAliasInfo> appInfo = null;
      if (requestor == null || requestor.getRequestorPage() == null || StringUtils.isBlank(requestor.getRequestorPage()
         .getString("pxReqAppAliasName")))
         return false;

      String aliasNameFromRequestor = requestor.getRequestorPage().getString("pxReqAppAliasName");
      String tenantName = requestor.getTenantName();
      if(oLog.isDebugEnabled())
      {
         oLog.debug("aliasNameFromRequestor = " + aliasNameFromRequestor +  " tenant name = " + tenantName);
      }
      if (!StringUtils.isBlank(tenantName) && !StringUtils.isBlank(aliasNameFromRequestor))
      {
         appInfo = PRModulesProvider.get().getWeb().getAppAliasCache().getAliasInfo(tenantName, aliasNameFromRequestor);
         if (appInfo.isPresent())
         {
            AppAliasInfo aliasInfo = appInfo.get();
            // Apps that allow the DX API count as Constellation apps as well.
            boolean isConstellationApplication = aliasInfo.isConstellationApp() || aliasInfo.isDxAPIAllowed();
            if(oLog.isDebugEnabled())
            {
               oLog.debug("aliasInfo.getApplicationName() : "+aliasInfo.getApplicationName());
               oLog.debug("aliasInfo.isConstellationApp() : "+aliasInfo.isConstellationApp());
               oLog.debug("aliasInfo.isDxAPIAllowed() : "+aliasInfo.isDxAPIAllowed());
               oLog.debug("isConstellationApplication : "+isConstellationApplication);
            }
            if(isConstellationApplication)
            {
               setApplicationOnRequestor(requestor, aliasInfo.getApplicationName());
            }
            return isConstellationApplication;
         }
      }
      return false;
   }

   private static void setApplicationOnRequestor(IPRRequestor requestor,String applicationName)
   {
      requestor.getRequestorPage().putString("pyConstellationApplicationName", applicationName);
   }

   public static void setConstellationApplicationOnRequestor(IPRRequestor requestor)
   {
      boolean isContellationApp = isConstellationApplication(requestor);
      // Also records the application name as a side effect when the result is true.
      requestor.getRequestorPage().getProperty("pyIsConstellationApplication").setValue(isContellationApp);
   }

}
