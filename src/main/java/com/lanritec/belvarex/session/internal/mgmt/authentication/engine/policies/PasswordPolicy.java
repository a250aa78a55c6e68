package com.lanritec.belvarex.session.internal.mgmt.authentication.engine.policies;

import com.amazonaws.util.StringUtils;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * <p>
 * Implements the rules on how to validate password complexity and constraints.
 *
 * </p>
 *
 */

public class PasswordPolicy extends SecurityPolicy
{
  private static final String VERSION = ModuleVersion.register("$Id: PasswordPolicy.java 206968 2016-08-04 21:18:49Z Alex Sample $");

  private static final LogHelper oLog = new LogHelper(PasswordPolicy.class);
  

  /**
   * Runs the checks in order and stops at the first failure, so only one message is ever added to
   * the property. Returns false only when a policy check rejected the value.
   */
  public static boolean isPwdCompilantWithPwdPolicies(PublicAPI tools, ClipboardProperty theProperty, String theValue,boolean checkPasswordHistory)
  {
      
      // 1.Check the minimum length of the password
      // 2.Check the maximum length of the password
      // 3.Check the password has alpha and numerics
      // 4.Check if four consecutive characters from User ID are being used in Password
      // 5.Check Password History
      // 6.work flow - validated minimum password age
      boolean isValid = true;
      
      // A value starting with a tab skips every check and counts as valid. An empty value throws
      // StringIndexOutOfBoundsException here.
      if (theValue.charAt(0) != '\t') {
          {
	      ClipboardPage operPage = theProperty.getParentPage();
	      boolean isPegaSuppliedOpr = operPage.getBoolean("pyIsPegaSuppliedOperator") ;
	      
	      //Password constraints apply only to Pega supplied operators or when the password policy is enforced
	      if(isPwdPolicyApplicable(tools, isPegaSuppliedOpr)){
	          try{
	              ClipboardPage settingsPage = tools.findPage("Declare_AuthPolicies");
	              
	              //validate minimum password length
	              validatePwdMinLength(settingsPage,theValue,isPegaSuppliedOpr);
	              
	              //validate maximum password length
	              validatePwdMaxLength(theValue);
	              
	              //validate alpha numeric password
	              validatePwdAlphaNumeric(settingsPage,theValue,isPegaSuppliedOpr);
	              
	              //validate password does not contain four consecutive characters from User ID
	              validatePwdWithSimilarCharacters(theProperty,theValue);
	              
	              //validate password History
	              if(checkPasswordHistory){
	                  validatePwdHistory(tools,theValue,operPage);
	              }
	              
	              //validate minimum password age
	              validatePwdMinAge(tools,settingsPage,operPage);
	          }	           
	          catch (InvalidParameterException e)
	          {
	            isValid = false;
	            // Each validator throws a tab-separated message key followed by its arguments. The
	            // key is prefixed with the message label so the tab-delimited parameters get
	            // localized together.
	            theProperty.addMessage(tools.getLocalizedTextForString("pyMessageLabel","\t[Data-Admin-Operator-ID.pyMessageLabel]" + e.getMessage()));
	          }
	          
	      }	      	      
	  } 
      }
      return isValid;
  }
 
  /**
   * Same as the four-argument form, with the history check always enabled.
   */
  public static boolean isPwdCompilantWithPwdPolicies(PublicAPI tools, ClipboardProperty theProperty, String theValue)
  {
      return isPwdCompilantWithPwdPolicies(tools,theProperty,theValue,true);
  }  
 
  /**
   * History pages are 1-based and newest-first. The new entry goes in at index 1 after older
   * entries beyond the limit have been trimmed off the end.
   */
  public static void AddEntryToPasswordHistory(PublicAPI tools, ClipboardPage operPage)
   {

    // Add the most recent password to history so that old passwords won't match
    if(tools == null || operPage == null)
    {
      return;
    }     

    // Stores the current password value as it sits on the operator page, before any new value
    // replaces it.
    String current = operPage.getProperty(".pyPwdCurrent").getStringValue();
    ClipboardProperty historyList = operPage.getProperty("pzPasswordHistory");
    
    String today = tools.getDateTimeUtils().getCurrentTimeStamp();

    ClipboardPage newpass = tools.createPage("Embed-OperatorPassword","");
    newpass.putString("pzPassword", current);
    newpass.putString("pzCreateDateTime", today);
    
    //Get max allowed history that will determine how many password to remember
    int maxHistorySize = tools.findPage("Declare_AuthPolicies").getInteger("pyMinUniqueHistoryOperPwds");  
    
    // Removes the last entry until the size is below the limit, which leaves room for one insert.
    // With a limit of 5 and 5 entries, one entry is removed and the list ends back at 5. With a
    // limit of 0 or less the list is emptied and then gets the one new entry.
    if(historyList.size() > 0) {
        while (historyList.size() >= maxHistorySize  && historyList.size() > 0) {
            historyList.remove(historyList.size());
        }  
    }
    // Inserting at index 1 shifts existing entries down, so index 1 is always the most recent
    // password. The min-age check reads it there.
    historyList.add(1,newpass);
    
  }
    
  
  
  /**
   * Pega-supplied operators are always checked. Other operators are checked only when the policy
   * is enforced for the current authentication scheme.
   */
  static boolean isPwdPolicyApplicable(PublicAPI tools,boolean isPegaSuppliedOpr){
      // If Auth service name is defined
      // If Password Policy is not defined for the Auth service then no need to validate
      // If Password Policy is defined for the Auth service then return applicable
      
      if(isPegaSuppliedOpr || isPolicyEnforcedForChangePwd(tools)){
          return true;
      }
      return false;
  }
  
  /*
   * Returns the result whether to enforce password policy for the current portal
   * If call is internal from Platform User PRWEB, if Auth service name passed then policy page
   *    If Password Policy is defined for the policy page then enforce the policy
   *    if Password Policy is not defined for the policy page then dont enforce the policy
   */
  public static boolean isPolicyEnforcedForChangePwd(PublicAPI tools){
      ClipboardPage requestorPage = tools.findPage("pxRequestor");
      String authScheme = requestorPage.getString("pxReqAuthSchemeType");
      // For PRAuth, the policy applies only when the requestor's authentication service lists a
      // security policy named "Password". Any lookup failure is logged and the method answers
      // false, so the checks are skipped.
      if("SchemePRAuth".equals(authScheme)){
          String authServiceName = requestorPage.getString("pyAuthenticationService");
          if(StringUtils.isNullOrEmpty(authServiceName)){
              authServiceName = "Platform Authentication";
          }
          oLog.debug("Checking password policy is enabled for auth service "+authServiceName);
          try {
              ClipboardPage authServicePage = PREngineProvider.getSession().getSecurityCacheProvider().getAuthServiceCache().getByAuthServiceName(authServiceName, ((IPRRequestor)tools.getRequestor()).getTenantIDHash());
              Iterator< ClipboardProperty>  mapItr = authServicePage.getProperty("pySecurityPolicies").iterator();
              while(mapItr.hasNext()){
                  ClipboardPage policyPage =  mapItr.next().getPageValue();
                  String policyName = policyPage.getString("pyPolicyName");
                  if("Password".equals(policyName)){
                    return true;  
                  }
              }
          } catch (Exception e) {
              oLog.error("Unable to get AuthService "+ authServiceName);
          }    
      }else{
            // For other schemes, the shared Declare_AuthPolicies flag decides. The comparison
            // ignores case.
            oLog.debug("Checking security policy enabled for prweb authentication");
            String enableAuthPolicies = tools.findPage("Declare_AuthPolicies").getString("pyEnableAuthPolicies");
            if("true".equalsIgnoreCase(enableAuthPolicies)){
                return true;
            }            
      }
      return false;
  }
  
  /**
   * Throws when the most recent password is younger than pyMinOperPwdAge days. An age of 0
   * disables the check.
   */
  private static void validatePwdMinAge(PublicAPI tools,ClipboardPage settingsPage,ClipboardPage operPage){
      oLog.debug("Validating minimum password min age");  
      //Users who signup should be allowed to modify their first password
      //Users whose password must be changed on next login are not checked
     
    if ( !operPage.getBoolean("pyChangePasswordOnNextLogin") && !operPage.getBoolean("pzIsFirstEverLogin") ){
       
      ClipboardProperty history = operPage.getProperty("pzPasswordHistory");
      
      if(history.size() > 0) {
          ClipboardPage apass = history.getPageValue(1);
        
          DateTimeUtils dtu= tools.getDateTimeUtils();
          int minPwdAge = ((settingsPage != null) ?settingsPage.getInteger("pyMinOperPwdAge"):0);
          String historyDateTime = apass.getString("pzCreateDateTime");
          Date historyDate = dtu.getDate(historyDateTime);
          
		  // For checking number of elapsed days, hours must be reset. If not, then elapsed days might be over 
		  // counted because of hour mismatch between last changed time and the logged in time
          Calendar cal = Calendar.getInstance();
          cal.setTime(historyDate);
          cal.set(Calendar.HOUR_OF_DAY, 0);
          cal.set(Calendar.MINUTE, 0);
          cal.set(Calendar.SECOND, 0);
          historyDate = cal.getTime();
          
          String currentTimeStamp = dtu.getCurrentTimeStamp();
          Date currentDate = dtu.getDate(currentTimeStamp);

          cal.setTime(currentDate);
          cal.set(Calendar.HOUR_OF_DAY, 0);
          // Current date is set to one minute past midnight
          cal.set(Calendar.MINUTE, 1);
          cal.set(Calendar.SECOND, 0);
          currentDate = cal.getTime();
          
          double diffInDays = dtu.getDifferenceInDays(historyDate, currentDate);

          if ((minPwdAge != 0)  && (diffInDays < minPwdAge)) {
              String errMessage = "pzMinimumPwdAge\t"+minPwdAge;
              throw new InvalidParameterException(errMessage);
          }
      }  
    }
  
    // The first-login flag is cleared on every call that gets this far, whether or not the age
    // check ran.
    operPage.remove("pzIsFirstEverLogin");
  }
  
  protected static void validatePwdHistory(PublicAPI tools,String theValue,ClipboardPage operPage){

      oLog.debug("Validating password history");
      ClipboardPage settingsPage = tools.findPage("Declare_AuthPolicies");
      boolean isPegaSuppliedOpr = operPage.getBoolean("pyIsPegaSuppliedOperator") ;
      
      ClipboardProperty historyList = operPage.getProperty("pzPasswordHistory");    
      
      //Get max allowed history that will determine how many password to remember
      int maxHistorySize = getMinUniqueHistoryPwd(settingsPage, isPegaSuppliedOpr);            
      
      //Find Minimum of what is required by rules and what is initialized in history
      int historySize = (historyList.size() > maxHistorySize) ? maxHistorySize : historyList.size();
                              
      //Compare all the old passwords that are in history and reject a password if it mateches a password from history
      for (int i=1;i<=historySize;i++){
          ClipboardPage apass = historyList.getPageValue(i);
      
          String oldpass = apass.getString("pzPassword");
      
          // History holds hashed values, so the match goes through samePassword rather than string
          // equality.
          if (tools.getPRCrypto().samePassword(oldpass,theValue)) {
              String errMessage = "pzMatchOldPasswords\t"+maxHistorySize;
              throw new InvalidParameterException(errMessage);
          }
      }
  }

  protected static int getMinUniqueHistoryPwd(ClipboardPage settingsPage, boolean isPegaSuppliedOpr){
      //By default, Pega supplied will not have constraints
      return isPegaSuppliedOpr? 0 : (settingsPage != null ? settingsPage.getInteger("pyMinUniqueHistoryOperPwds"):5);
  }
  
  protected static void validatePwdWithSimilarCharacters(ClipboardProperty theProperty, String theValue){
    
      oLog.debug("Validating pwd with similar characters");  
      String user = theProperty.getParentPage().getString("pyUserIdentifier");
      String username = user.toLowerCase();
      String password = theValue.toLowerCase();
      String passSub;
      // Every 4-character window of the password is tested, ignoring case. For "ab12cd" the
      // windows are "ab12", "b12c" and "12cd". Passwords shorter than 4 characters are never
      // rejected here.
      for ( int i=0; i<password.length()-3; i++) {
          passSub = password.substring(i,i+4);
          if ( username.contains(passSub) ) {
              throw new InvalidParameterException("pzDuplicateIDPwdCharacters");
          }   
      }
  }  
  
  protected static void validatePwdAlphaNumeric(ClipboardPage settingsPage,String theValue, boolean isPegaSuppliedOpr){
      oLog.debug("Validating alpha numberic password length ");
      
    int minPwdLength= getMinPwdLength(settingsPage, isPegaSuppliedOpr);
    int minAlphaLength= getMinAlphaLength(settingsPage, isPegaSuppliedOpr);
    int minLowerCaseAlphaLength = ((settingsPage != null) ?settingsPage.getInteger("pyMinLowerCaseCharsInOperPwd"):0);
    int minUpperCaseAlphaLength = ((settingsPage != null) ?settingsPage.getInteger("pyMinUpperCaseCharsInOperPwd"):0);
    int minDigitsLength = getMinDigitsLength(settingsPage, isPegaSuppliedOpr);
    int minPuncLength = getMinSpecialCharLength(settingsPage, isPegaSuppliedOpr);
    
    String errMessage = null;
    // Each lookahead requires at least N matches of its class. The body allows only word
    // characters and ASCII punctuation, so a space or a non-ASCII character fails the whole match.
    // For example, a 2 in the digit slot becomes (?=(.*\d){2,}).
    String regex = "^(?=(.*[A-Z]){"+minUpperCaseAlphaLength+",})(?=(.*[a-z]){"+minLowerCaseAlphaLength+",})(?=(.*\\p{Alpha}){"+minAlphaLength+",})(?=(.*\\d){"+minDigitsLength+",})(?=(.*\\p{Punct}){"+minPuncLength+",})[\\w\\p{Punct}]{"+minPwdLength+",}$";
    if (!Pattern.matches(regex, theValue) ) 
    {
        // Non-Pega operators get a message that lists case requirements only when any are
        // configured. Pega-supplied operators get the fixed out-of-the-box message.
        if(!isPegaSuppliedOpr){
        	boolean hasZeroLowerAndUpperCaseAlphaLength = minAlphaLength > 0 &&
		minLowerCaseAlphaLength == 0 && 
				minUpperCaseAlphaLength == 0;
		if(hasZeroLowerAndUpperCaseAlphaLength){
			errMessage = "pzInvalidPwdWithNoCaseCharacters\t"+minAlphaLength +"\t"+minDigitsLength +"\t"+minPuncLength;
		}else{
			errMessage = "pzInvalidPwdCharacter\t"+minAlphaLength+"\t"+minLowerCaseAlphaLength +"\t"+ minUpperCaseAlphaLength +"\t" +minDigitsLength+"\t"+minPuncLength;     
		}
        	throw new InvalidParameterException(errMessage);
        }
        //The below message is used for Pega supplied operators, hence the other messageKey.
        errMessage = "pzInvalidPwdCharacterforOOTB\t"+minAlphaLength +"\t"+minDigitsLength +"\t"+minPuncLength;
        throw new InvalidParameterException(errMessage);
    } 
  }
  

  
  protected static void validatePwdMaxLength(String theValue){
      // The 64-character upper bound is fixed and does not depend on settings.
      int maxPwdLength = 64;
      if (theValue.length() > maxPwdLength) {
          String errMessage = "pzInvalidMaxPasswordLength\t"+maxPwdLength;
          throw new InvalidParameterException(errMessage);
      }
  }
  
  protected static void validatePwdMinLength(ClipboardPage settingsPage, String theValue,boolean isPegaSuppliedOpr){
      
    int minPwdLength= getMinPwdLength(settingsPage, isPegaSuppliedOpr);
    int minAlphaLength= getMinAlphaLength(settingsPage, isPegaSuppliedOpr);
    int minDigitsLength = getMinDigitsLength(settingsPage, isPegaSuppliedOpr);
   int minPuncLength = getMinSpecialCharLength(settingsPage, isPegaSuppliedOpr);
    
    // The effective minimum length is at least the sum of the required alpha, digit and
    // special-character counts. For example, with a configured 8 and counts of 4, 3 and 2, the
    // minimum becomes 9.
    if (minPwdLength < minAlphaLength+minDigitsLength+minPuncLength) {
        minPwdLength = minAlphaLength+minDigitsLength+minPuncLength;
    }
    
    oLog.debug("Validating minimum password length "+minPwdLength);
    if (theValue.length() < minPwdLength) {
        String errMessage = "pzInvalidPasswordLength\t"+minPwdLength;
        throw new InvalidParameterException(errMessage);
    }
  }
  
  protected static int getMinSpecialCharLength(ClipboardPage settingsPage, boolean isPegaSuppliedOpr){
      return isPegaSuppliedOpr? 1 :(settingsPage != null ? settingsPage.getInteger("pyMinSpecialCharsInOperPwd") : 1); 
  }

  protected static int getMinAlphaLength(ClipboardPage settingsPage, boolean isPegaSuppliedOpr){
      return isPegaSuppliedOpr? 1 :(settingsPage != null?settingsPage.getInteger("pyMinAlphabeticCharsInOperPwd"):1); 
  }
  
  protected static int getMinDigitsLength(ClipboardPage settingsPage, boolean isPegaSuppliedOpr){
      return isPegaSuppliedOpr? 1 :(settingsPage != null?settingsPage.getInteger("pyMinNumericCharsInOperPwd"):1); 
  }
  
  /**
   * Pega-supplied operators need 10 characters. Other operators use the configured value, or 8
   * when there is no settings page.
   */
  protected static int getMinPwdLength(ClipboardPage settingsPage, boolean isPegaSuppliedOpr){
      return isPegaSuppliedOpr? 10 :(settingsPage != null?settingsPage.getInteger("pyMinOperPwdLength"):8); 
  }
  
  /**
   * Returns an empty string when the policy does not apply. Otherwise the "include" label is added
   * once, before the first nonzero requirement.
   */
  public static String constructPwdConstriantsMsg(IExecutable tools, boolean isPegaSuppliedOper){
      StringBuilder msg = new StringBuilder();
      if(isPwdPolicyApplicable(tools,isPegaSuppliedOper)){
          ClipboardPage settingsPage = tools.findPage("Declare_AuthPolicies");
          msg.append(tools.getLocalizedTextForString("pyMessageLabel","PasswordConstraintMessage\t" + getMinPwdLength(settingsPage, isPegaSuppliedOper)) +" ");

          int minAlphaLength = getMinAlphaLength(settingsPage,isPegaSuppliedOper);
          int minDigitsLength = getMinDigitsLength(settingsPage,isPegaSuppliedOper);
          int minPuncLength = getMinSpecialCharLength(settingsPage,isPegaSuppliedOper);

          String includeMessage="PasswordConstraintIncludeMessage";
          boolean isIncludedMsg = false;
          if (minDigitsLength>0) { 
              if(!isIncludedMsg){ 
                  isIncludedMsg = true;
                  msg.append(tools.getLocalizedTextForString("pyMessageLabel",includeMessage) +" "); 
              }
              msg.append(tools.getLocalizedTextForString("pyMessageLabel",
                                "PasswordMinDigitsLength\t" + minDigitsLength)+" ");
          }
          if (minAlphaLength>0) {//if alphaNum is required
              if(!isIncludedMsg){ 
                  isIncludedMsg = true;
                  msg.append(tools.getLocalizedTextForString("pyMessageLabel",includeMessage) +" "); 
              }
              msg.append(tools.getLocalizedTextForString("pyMessageLabel",
                                "PasswordMinAlphabetLength\t" + minAlphaLength)+" ");
          }

          if (minPuncLength>0) {
              if(!isIncludedMsg){ 
                  isIncludedMsg = true;
                  msg.append(tools.getLocalizedTextForString("pyMessageLabel",includeMessage) +" "); 
              }
              msg.append(tools.getLocalizedTextForString("pyMessageLabel",
                      "PasswordMinSpecialCharacterLength\t" + minPuncLength));
          }
      }                    
      return msg.toString();
  }

  @Override
  public String getSecurityPolicyName() {
	  return "Password policy";
  }


}
