/*
 * Manages requestor session termination and bulk enabling or disabling of operators through a
 * lazily created singleton. A termination request is checked for privilege, serialized with Java
 * object serialization into an ISO-8859-1 string and queued on the database updates cache as a
 * pulse event. The receiving side decodes it through a class filter and stores one entry per
 * operator in the shared PRRequestorsTerminationCache, which the lookups by requestor and tenant
 * read later. The enable/disable handler gathers user and exclusion lists onto the parameter page,
 * validates them through data pages, may trigger termination, saves each operator record and
 * reports the outcome on a response page and in security events.
 */
package com.lanritec.belvarex.session.internal.mgmt;

import com.google.gson.JsonArray;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.SecurityAlertCode;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ISecurityEventLogger;
import com.lanritec.belvarex.pub.context.PRPulseMessage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestorManagementUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This Util will be responsible to provide the necessary methods for implementing the Requestor
 * Termination, what are the Search and handling the incoming requestors
 */
public class PRRequestorManagementUtilsImpl implements IPRRequestorManagementUtils {

  private static final String VERSION =
      ModuleVersion
          .register("$Id: PRRequestorManagementUtilsImpl.java 202681 2016-07-11 06:52:16Z RichardRoe $");

  static final LogHelper oLog    =
                                     new LogHelper(PRRequestorManagementUtilsImpl.class);

  /**
   * Shared termination cache taken from its own singleton in the constructor; every add, lookup,
   * removal and clear in this class goes through it.
   */
  private PRRequestorsTerminationCache    reqCache     =
                                                           null;

  private static PRRequestorManagementUtilsImpl prReqMangUtils = null;
  /**
   * Parameter-page names under which fetchOperatorList stores the user and exclusion lists and
   * from which the logging code reads them back.
   */
  private static final String userList = "UsersList";
  private static final String exclusionList = "ExcludedList";

  private PRRequestorManagementUtilsImpl() throws InstantiationException {
    if (prReqMangUtils != null)
      throw new InstantiationException("Instance already exists");

    reqCache = PRRequestorsTerminationCache.getInstance();

  }

  /**
   * Method to get the Requestor Management Utility Instance
   * 
   * @return
   */
  public static PRRequestorManagementUtilsImpl getInstance() {
    // The outer null check skips locking once the instance exists; the second check, inside the
    // class lock, keeps two threads from both constructing it. If construction throws, the error
    // is logged and the current field value, possibly null, is returned.
    if (prReqMangUtils == null) {
      synchronized (PRRequestorManagementUtilsImpl.class) {
        if (prReqMangUtils == null) {
          try {
            prReqMangUtils = new PRRequestorManagementUtilsImpl();
          } catch (InstantiationException e) {
            oLog.error(e.getMessage(), e);
          }
        }
      }
    }
    return prReqMangUtils;
  }

  /**
   * Method to trigger the Pulse event from the requester with a List of Operator IDs to search in.
   */
  @Override
  public boolean triggerRequestorTerminationPulseEvent(PublicAPI tools, String action, List<String> operatorIDs, String message) {
    // Either returns true or throws: a missing privilege raises SecurityException and a
    // DatabaseException is rethrown as PRRuntimeException, so this method never returns false.
    boolean triggeredstatus = false;

    PRThread prThread = tools.getThread();
    // The caller's own user identifier and tenant become the source fields of the message, and the
    // identifier, uppercased, also becomes part of the cache key.
    String sLockCreator =
        prThread.getRequestor().getRequestorPage().getString("pxUserIdentifier");
    String tenantId = ((IPRRequestor)prThread.getRequestor()).getTenantName();

    // The 'pxCanManageUserSession' privilege is accepted on either class
    if (tools.getAuthorizationHandle().havePrivilege(this, "pxCanManageUserSession", "Pega-API", null)
            || tools.getAuthorizationHandle().havePrivilege(this, "pxCanManageUserSession", 
                "Data-Admin-Operator-ID", null)) {
      // The key is the class name and the source identifier, both uppercased and joined by a
      // space; for example, source "ops1" gives "DATA-ADMIN-OPERATOR-ID OPS1". The payload is the
      // serialized message, which is null when serialization failed.
      try {
        // ==================================
        // Now trigger the PULSE event
        // ==================================
        prThread.getDatabase().addToUpdatesCache("TUSRS",
                                                       "Data-Admin-Operator-ID",
                                                       "Data-Admin-Operator-ID".toUpperCase() + " " +sLockCreator.toUpperCase(),
                                                       getSerializedMessageForTermination(operatorIDs, sLockCreator,tenantId, message, action),
                                                       true,
                                                       true);

        triggeredstatus = true;
      } catch (DatabaseException e) {
        oLog.error(e);
        throw new PRRuntimeException(e);
      }
    } else {
      // The refused attempt is recorded as a security alert before the exception, so it is logged
      // even though nothing is queued.
      oLog.alertSecurity(SecurityAlertCode.SECU0013,
                         "User is not authorized to invoke user termination API");
      throw new SecurityException("No privilege to terminate requestors");
    }

    return triggeredstatus;
  }

  /**
   * Method to handle the incoming Pulse event message to terminate the requestors
   * 
   * The pulse Message shall contain the list of operators, followed by message,timestamp,action
   * and the Source Operator Identifier (ID)
   */
  @Override
  public boolean handleRequestorTerminationPulseEvent(PRPulseMessage pulseMessage) {
    // The parameters carry the string built by getSerializedMessageForTermination; decoding yields
    // null on any read or class-check failure, and then nothing is cached and false is returned.
    PRRequestorTerminationMessage messg =
        getObjectFromPulseMessage(pulseMessage.getParameters());
    boolean retvalue = false;
    if (messg != null) {
      List<String> lstOpIDs = messg.getLstOperatorIDs();
      PRRequestorInfoForTermination reqInfo =
          messg.getReqInfo();

      // Each operator gets its own clone of the shared request info, so setting the requestor ID
      // on one entry leaves the others unchanged. An empty operator list caches nothing but still
      // returns true.
      for (String opID : lstOpIDs) {
        PRRequestorInfoForTermination curReqInfo = reqInfo.getClone();
        curReqInfo.setPrRequestorID(opID);
        reqCache.addRequestor(curReqInfo);
      }

      retvalue = true;
    }
    
    return retvalue;
  }

  /**
   * Serialized list of Operator Identifiers and information about the Requestor Session who issued
   * the termination request.
   * 
   * @param operatorIDs List of Operator Identifiers whose sessions are affected by the termination
   *          request
   * @param sourceOperatorId Requestor ID who issued this termination request
   * @param termMsg Termination message to be displayed
   * @param action Action requested for the affected sessions
   * @return Serialized Requestor Termination Message Object
   */
  private String getSerializedMessageForTermination(List<String> operatorIDs, String sourceOperatorId, String tenantId,
     String termMsg, String action) {

    String serTermMessage = null;

    // The message bundles the target operator IDs with one info record that holds the current time
    // as the request time, plus the source operator, tenant, display text and action.
    PRRequestorTerminationMessage termMessage =
        new PRRequestorTerminationMessage();
    termMessage.setLstOperatorIDs(operatorIDs);
    termMessage.setReqInfo(new java.util.Date(),
                           sourceOperatorId,
                           tenantId,
                           termMsg, action);

    ByteArrayOutputStream objOut = new ByteArrayOutputStream();
    try {
      ObjectOutputStream outStream = new ObjectOutputStream(objOut);
      outStream.writeObject(termMessage);
      // Convert the Bytes to String
      serTermMessage = objOut.toString("ISO-8859-1");
    } catch (IOException e) {
      // On IOException the error is logged and null is returned instead of throwing.
      oLog.error(e.getMessage(), e);
    }

    return serTermMessage;
  }

  /**
   * Convert the Source Byte Array to the Engine Requestor Termination Object
   * 
   * @param pulseMessage
   * @return
   */
  private PRRequestorTerminationMessage getObjectFromPulseMessage(String pulseMessage) {
    PRRequestorTerminationMessage termMessage =
        null;
    try {
      // ISO-8859-1 maps each byte 0-255 to exactly one char and back, so encoding with the same
      // charset used for serialization recovers the original bytes.
      ByteArrayInputStream objInput = new ByteArrayInputStream(pulseMessage.getBytes("ISO-8859-1"));
      // Overriding resolveClass checks every class named in the stream before it is loaded. A
      // rejected name throws InvalidClassException, which is an IOException, so it ends in the
      // catch below with a null result.
      ObjectInputStream inStream = new ObjectInputStream(objInput) {
        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
          if (!isTerminationMessageClass(desc.getName())) {
            throw new InvalidClassException(desc.getName(), "Unexpected class in termination message");
          }
          return super.resolveClass(desc);
        }
      };
      termMessage =
          (PRRequestorTerminationMessage) inStream.readObject();
    } catch (IOException | ClassNotFoundException e) {
      oLog.error(e.getMessage(), e);
    }

    return termMessage;

  }

  /**
   * Checks whether a class may appear in a serialized Requestor Termination Message
   */
  private static boolean isTerminationMessageClass(String className) {
    // Array descriptors are unwrapped to their element type: "[Ljava.lang.String;" loses its
    // bracket to become "Ljava.lang.String;", then its L and ; to become "java.lang.String", which
    // then passes on its package. A one-character remainder, such as "B" from "[B", is a primitive
    // array and is accepted at once.
    String name = className;
    boolean isArray = false;
    while (name.startsWith("[")) {
      name = name.substring(1);
      isArray = true;
    }
    if (isArray) {
      if (name.length() == 1) {
        return true;
      }
      if (name.startsWith("L") && name.endsWith(";")) {
        name = name.substring(1, name.length() - 1);
      }
    }
    // Besides the two message classes, only classes whose package is exactly java.lang or
    // java.util pass. Subpackages such as java.util.concurrent are rejected, and so are names
    // without a dot, whose package is "".
    if (name.equals(PRRequestorTerminationMessage.class.getName())
        || name.equals(PRRequestorInfoForTermination.class.getName())) {
      return true;
    }
    int idx = name.lastIndexOf('.');
    String pkg = idx < 0 ? "" : name.substring(0, idx);
    return "java.lang".equals(pkg) || "java.util".equals(pkg);
  }

  /**
   * Checks whether a termination request for the requestor was issued after the given time.
   */
  @Override
  public boolean isRequestorExistsBefore(String requestorID, Date curTime, String tenantID) {
    // True only when a cached entry exists for the requestor in that tenant and curTime is
    // strictly before its request time. For example, a session stamped 10:00 with a request made
    // at 10:05 matches, while a session stamped at 10:05 or later does not.
    boolean isReqExists = false;

    PRRequestorInfoForTermination reqInfo =
        reqCache.getRequestor(requestorID, tenantID);

    if (null != reqInfo) {
      // Check for the timestamp
      if (curTime.before(reqInfo.getTerminationReqTime())) {
        oLog.debug("Session termination request issued at : "
            + reqInfo.getTerminationReqTime());
        isReqExists = true;
      }
    }

    return isReqExists;
  }

  /**
   * @see com.lanritec.belvarex.session.internal.mgmt.PRRequestorsTerminationCache#getTerminationMessage(java.lang.String)
   */
  @Override
  public String getTerminationMessage(String msgIdentifier) {
    return reqCache.getTerminationMessage(msgIdentifier);
  }

  /**
   * Returns the termination message identifier of the requestor, or null if none is cached.
   */
  @Override
  public String getTerminationMessageIdentifier(String requestorID, String tenantID) {
    String msgIndentifier = null;
    PRRequestorInfoForTermination reqInfo =
        reqCache.getRequestor(requestorID, tenantID);

    if (null != reqInfo) {
      msgIndentifier = reqInfo.getMessageIdentifier();
    }

    return msgIndentifier;
  }

  /**
   * @see com.lanritec.belvarex.session.internal.mgmt.PRRequestorsTerminationCache#removeMessageIdentifier(java.lang.String)
   */
  @Override
  public void removeTerminationMessage(String msgIdentifier) {
    reqCache.removeMessageIdentifier(msgIdentifier);
  }

  /**
   * @see com.lanritec.belvarex.session.internal.mgmt.PRRequestorsTerminationCache#clear()
   */
  @Override
  public void clearPRRequestorTerminationCache() {
    // Drops every pending termination entry for all requestors and tenants at once.
    reqCache.clear();

  }

  /**
   * Result codes go onto the parameter page and the status onto responsePage, which is returned.
   * Any exception after the mode check becomes the Error status instead of propagating.
   */
  @Override
  public ClipboardPage handleEnableOrDisableOperatorRequest(PublicAPI tools, ClipboardPage responsePage, ClipboardPage requestPage, ParameterPage aParamPage){
      List<String> OperatorsList = new ArrayList<>();
      // A requestor that is not an agent counts as an API request; this flag gates the session
      // termination step and is also passed as the last argument of each operator save.
      boolean RequestFromAPI = !((IPRRequestor)(tools.getRequestor())).isAgent();
      
      String context = aParamPage.getString("context");
      boolean Isdisablecontext = "disable".equalsIgnoreCase(context);
      // Placeholder result page; each mode branch that continues replaces it with a copy of a data
      // page before it is read.
      ClipboardPage Validresults = tools.findPage("ValidUsersList");
      // An empty mode fails before any lists are gathered or any events are logged. The mode is
      // compared case-insensitively below but case-sensitively in the logging method.
      String mode = requestPage.getProperty("Mode").toString();
      
      if("".equals(mode)){
         responsePage = getStatus(aParamPage,"NoMode",responsePage);
         return responsePage;
      }
      
      // fetchOperatorList must run first, because the security log and the blank-list checks below
      // read the UsersList and ExcludedList parameters it sets.
      try{
          
          //Put the user and exclusion lists on the parameter page
         fetchOperatorList(tools, requestPage, aParamPage);
         
         //Log the request as a security event
         if(Isdisablecontext)
            logEnableDisableSecurityEvent(tools, requestPage, aParamPage, "disable",null);
         else
            logEnableDisableSecurityEvent(tools, requestPage, aParamPage, "enable",null); 
         
         //Fail the disable request if none of the excluded operators is enabled
         if(StringUtils.isNotBlank(aParamPage.getString("ExcludedList")) && !checkForAtLeastOneEnabledUser(tools) && Isdisablecontext){
           // The data page is consulted whenever the exclusion list is non-blank, but only a
           // disable request fails here; an enable request carries on.
           responsePage = getStatus(aParamPage,"AllExcludedUsersDisabled",responsePage);
           return responsePage;
         }
         
         //getValid users list
         if("Operators".equalsIgnoreCase(mode)){
              //user list is blank
              if(StringUtils.isBlank(aParamPage.getString("UsersList"))){
                  responsePage = getStatus(aParamPage,"NoUsers",responsePage);
                  return responsePage;
              }

              //no valid entry in list
              Validresults = tools.findPage("D_pzGetOperatorsToDisable").copy();
              ClipboardProperty pxResults = Validresults.getProperty("pxResults");

              if(pxResults.size() == 0){
                  responsePage = getStatus(aParamPage,"NoValidUsers",responsePage);
                  return responsePage;
              }

         } else if("All".equalsIgnoreCase(mode)){
             //exclusion list is blank
              if(Isdisablecontext && StringUtils.isBlank(aParamPage.getString("ExcludedList"))){
                  // In All mode only a disable request requires an exclusion list; an enable
                  // request for all operators may have none.
                  responsePage = getStatus(aParamPage,"NoExcludedUsers",responsePage);
                  return responsePage;
              }

              //no valid entry in list
              Validresults = tools.findPage("D_pzGetALLOperatorsToDisable").copy();
              ClipboardProperty AllResults = Validresults.getProperty("pxResults");
              if(AllResults.size() == 0){
                 responsePage = getStatus(aParamPage,"NoValidUsers",responsePage);
                 return responsePage;
              }
         } else{
          // Any mode other than Operators or All, compared case-insensitively, fails as NoMode.
          responsePage = getStatus(aParamPage,"NoMode",responsePage);
          return responsePage;
         }
         
         // When disabling through the API, trigger the PULSE Event to terminate the users' sessions
         if(Isdisablecontext && RequestFromAPI){ 
             ClipboardProperty pxResults = Validresults.getProperty("pxResults");  
             if(pxResults.size() == 0){
                   responsePage = getStatus(aParamPage,"NoValidUsers",responsePage);
                   return responsePage;
             }
              // The loop counts up to size() while taking items from the iterator, so each result
              // is visited once. One fixed identifier is left out of the termination list, as it
              // is from the record updates below.
              Iterator usersiterator = pxResults.iterator();
               for(int i=1;i<=pxResults.size();i++){
                   String currUser = ((ClipboardProperty)usersiterator.next()).getStringValue(".pyUserIdentifier");
                   if(!currUser.equalsIgnoreCase("Administrator@lanritec.com"))
                     OperatorsList.add(currUser);
               }  
              String action = "Terminate";
              String message = requestPage.getString("Message");
              String info  = OperatorsList.toString();
              
              if ("".equals(info)) {
                responsePage = getStatus(aParamPage,"Success",responsePage);
                 return responsePage;
              }
              // The pulse event goes out before any operator record is saved, so sessions are
              // flagged for termination even if a later save fails.
              boolean triggerstatus = triggerRequestorTerminationPulseEvent(tools, action, OperatorsList, message);
              
              if (triggerstatus) 
                 responsePage = getStatus(aParamPage,"Success",responsePage);
              else 
                 responsePage = getStatus(aParamPage,"Error",responsePage);
                
               //Log the final list of users to terminate
               logEnableDisableSecurityEvent(tools, requestPage, aParamPage, "terminate",OperatorsList);
         }
         
         // Every valid operator except the fixed identifier is saved once. For example, results A
         // and B where B's save throws give SuccessUsers "[A]" and FailedUsers "[B]", which is the
         // List.toString() form.
         ClipboardProperty usersList = Validresults.getProperty("pxResults");
         Iterator itrUsersList = usersList.iterator();
         List<String> successlist = new ArrayList<>();
         List<String> failurelist = new ArrayList<>();

         while (itrUsersList.hasNext()) {
            ClipboardProperty operatorInstance = (ClipboardProperty) itrUsersList.next();
            String userId = operatorInstance.getStringValue(".pyUserIdentifier");
            if(!(userId.equalsIgnoreCase("Administrator@lanritec.com"))){
               if(UpdateOperator(userId, tools, Isdisablecontext, RequestFromAPI)) 
                  successlist.add(userId);      
               else
                  failurelist.add(userId);
            }
         }

         aParamPage.putParamValue("SuccessUsers", successlist.toString());
         aParamPage.putParamValue("FailedUsers", failurelist.toString());
       
         // The response event records both lists. For enable requests too, it is logged under the
         // DisableOperators event name with an empty message.
         logEnableDisableSecurityEvent(tools, requestPage, aParamPage, "response",null);
         
         // For a disable request, the status stays as the termination step set it, or as the
         // caller passed it in if that step did not run.
         if(!Isdisablecontext)
        	 responsePage = getStatus(aParamPage,"Success",responsePage);     
     } catch (Exception e) {
    	 responsePage = getStatus(aParamPage,"Error",responsePage); 
     }
	     
      return responsePage;
   }
   
   /**
    * Builds the two comma-separated lists: a Gson JsonArray renders as ["a","b"], and trimming its
    * first and last characters leaves "a","b", with each entry still in quotes. The user list
    * comes only from the request's User property. The exclusion list merges the request's Excluded
    * entries with the pyValue of each pyExclusionOperList page on the Declare_AuthPolicies page.
    * An empty list leaves its parameter unset.
    */
   private void fetchOperatorList(PublicAPI tools, ClipboardPage requestPage, ParameterPage aParamPage) {
       ClipboardProperty disabledOperators = requestPage.getIfPresent("User");
       if(disabledOperators != null){
           JsonArray disabledOperatorsList = new JsonArray();
           Iterator<ClipboardProperty> propertyIter = disabledOperators.iterator();
           while(propertyIter.hasNext()){
               ClipboardProperty operator = propertyIter.next();
               disabledOperatorsList.add(operator.getStringValue());
           }
           if(disabledOperatorsList.size() > 0){
               int endIndex = disabledOperatorsList.toString().length()-1;
               aParamPage.putParamValue(userList, disabledOperatorsList.toString().substring(1, endIndex));
           }
       }
       
       ClipboardProperty excludedoperators = requestPage.getIfPresent("Excluded");
       JsonArray excludedOperatorsList = new JsonArray();
       if(excludedoperators != null){
           Iterator<ClipboardProperty> propertyIter = excludedoperators.iterator();
           while(propertyIter.hasNext()){
               ClipboardProperty operator = propertyIter.next();
               excludedOperatorsList.add(operator.getStringValue());
           }
       }
       
       ClipboardPage settingsPage = tools.findPage("Declare_AuthPolicies");
       excludedoperators =  settingsPage.getProperty("pyExclusionOperList");
       Iterator<ClipboardProperty> operatoritr = excludedoperators.iterator();
       
       while(operatoritr.hasNext()){
           ClipboardProperty opprop = operatoritr.next();
           ClipboardPage exClusionInfo = opprop.getPageValue();
           excludedOperatorsList.add(exClusionInfo.getString("pyValue"));
       }
       
       if(excludedOperatorsList.size() > 0){
           int endIndex = excludedOperatorsList.toString().length()-1;
           aParamPage.putParamValue(exclusionList, excludedOperatorsList.toString().substring(1, endIndex));
       }
   }
   
   /**
    * Reads the boolean .pyStatusValue from the data page.
    */
   private boolean checkForAtLeastOneEnabledUser(PublicAPI tools){
       ClipboardPage EnabledOperatorsPage = tools.findPage("D_pzCheckForValidExcludedOperators");
       boolean status = EnabledOperatorsPage.getBoolean(".pyStatusValue");
       return status;
   }

   /**
    * Opens the operator record by class and user identifier, sets the deactivated flag to the
    * requested state and saves it. Re-enabling a deactivated operator who is not imported also
    * forces a password change at the next login. Returns true after the save, or false after
    * logging any exception.
    */
   private boolean UpdateOperator(String userId, PublicAPI aTools, boolean Isdisablecontext,boolean RESTAPIReq){
        StringMap keys = new HashStringMap();
        keys.put("pxObjClass", "Data-Admin-Operator-ID");
        keys.put("pyUserIdentifier", userId);
       ClipboardPage cpOperator = null;

       try{
           cpOperator = aTools.getDatabase().open(keys, true);
           if (!Isdisablecontext) {
               if ("true".equals(cpOperator.getString("pyOperatorIsDeactivated"))) {
                   boolean isExternalUser = cpOperator.getBoolean(".pyImportedUser");

                   if (!isExternalUser) {
                       cpOperator.getProperty(".pyChangePasswordOnNextLogin").setValue(true);
                   }
               }
           }

           cpOperator.getProperty(".pyOperatorIsDeactivated").setValue(Isdisablecontext);
           aTools.getDatabase().save(cpOperator, false,RESTAPIReq);

           return true;
       } catch (Exception ex) {
           oLog.error(ex.getStackTrace());
       }
       return false;
    }
 
    /**
     * Maps a status key to pyStatusValue and a code on the parameter page. Only Error and Success
     * also set pyStatusMessage, and only Success sets StatusCode 200. A key that matches no branch
     * leaves both pages unchanged. The page passed in is updated in place and returned.
     */
    private ClipboardPage getStatus(ParameterPage aParamPage,String status, ClipboardPage StatusPage){

        if(status.equals("Error")){
         	StatusPage.getProperty("pyStatusMessage").setValue("Couldn't process the request due to internal error. Contact your administrator");
	        StatusPage.getProperty("pyStatusValue").setValue("FAIL");
            aParamPage.putParamValue("PegaAPIError","Pega_API_014");

        }
        else if(status.equals("Success")){
            StatusPage.getProperty("pyStatusMessage").setValue("Request received successfully.");
            StatusPage.getProperty("pyStatusValue").setValue("SUCCESS");
            aParamPage.putParamValue("StatusCode","200");
        }
        else if(status.equals("NoUsers")){
 	        StatusPage.getProperty("pyStatusValue").setValue("FAIL");
            aParamPage.putParamValue("PegaAPIError","Pega_API_024");
        }
        else if(status.equals("AllExcludedUsersDisabled")){
            StatusPage.getProperty("pyStatusValue").setValue("FAIL");
            aParamPage.putParamValue("PegaAPIError","Pega_API_034");
        }
        else if(status.equals("NoExcludedUsers")){
            StatusPage.getProperty("pyStatusValue").setValue("FAIL");
            aParamPage.putParamValue("PegaAPIError","Pega_API_035");
        }
        else if(status.equals("NoMode")){
            StatusPage.getProperty("pyStatusValue").setValue("FAIL");
            aParamPage.putParamValue("PegaAPIError","Pega_API_036");
        }
        else if(status.equals("NoValidUsers")){
            StatusPage.getProperty("pyStatusValue").setValue("FAIL");
            aParamPage.putParamValue("PegaAPIError","Pega_API_037");
        }
        else if(status.equals("NoValidExcludedUsers")){
            StatusPage.getProperty("pyStatusValue").setValue("FAIL");
            aParamPage.putParamValue("PegaAPIError","Pega_API_038");
        }


        return StatusPage;
   }
   
   
   /**
    * Writes one security event per context: terminate lists the target users; disable and enable
    * record the user list or the exclusion list, depending on the mode; response records the
    * success and failure lists. Only the terminate context reads operatorList, and an unknown
    * context logs nothing.
    */
   private void logEnableDisableSecurityEvent(PublicAPI tools,ClipboardPage requestPage,ParameterPage aParamPage,String context,List<String> operatorList) {
       Map<String, String> customFlds = new HashMap<>();
       String message = requestPage.getString("Message");
       String customMessage = "";
       ISecurityEventLogger logger = PREngineProvider.getSession().getSecurityEventLogger();
       if("terminate".equals(context)){
           String info  = operatorList.toString();
           customFlds.put("usersToTerminate", info);
           logger.logAuthenticationEvent(tools, "Requestor termination request", "Success", message, customFlds);
       }else if("disable".equals(context)){
           // This is an exact, case-sensitive comparison, so any mode other than "Operators" is
           // logged as an exclusion-list request.
           if("Operators".equals(requestPage.getString("Mode")))
           {
               customFlds.put("UsersList", aParamPage.getString(userList));
               customMessage = "User disablement requested with a list of users";
               
           }
           else{
               customFlds.put("ExcludedList", aParamPage.getString(exclusionList));
               customMessage = "User disablement requested for all users with an exclusion list";
           }
           
           customFlds.put("disablementReason", message);
           logger.logDefaultEvent(tools, "Security administration event", "DisableOperators", "Success", customMessage, customFlds);
       }else if("enable".equals(context)){
           if("Operators".equals(requestPage.getString("Mode")))
           {
               customFlds.put("UsersList", aParamPage.getString(userList));
               customMessage = "User enablement requested with a list of users";
           }
           else{
               customFlds.put("ExcludedList", aParamPage.getString(exclusionList));
               customMessage = "User enablement requested for all users with an exclusion list";
           }
           
           logger.logDefaultEvent(tools, "Security administration event", "EnableOperators", "Success", customMessage, customFlds);
       }else if ("response".equals(context)){
           
           if(aParamPage.getParameterValue("SuccessUsers")!= null)
               customFlds.put("success", aParamPage.getString("SuccessUsers"));
           
           if(aParamPage.getParameterValue("FailedUsers")!= null)
               customFlds.put("Fail", aParamPage.getString("FailedUsers"));
           
           logger.logDefaultEvent(tools,"Security administration event","DisableOperators","Success",customMessage,customFlds);
       }
   }

}
