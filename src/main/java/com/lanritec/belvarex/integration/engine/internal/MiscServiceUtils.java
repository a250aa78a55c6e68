package com.lanritec.belvarex.integration.engine.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthentication;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticationInterface;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;

/**
 *  This class contains any util methods geared towards services that do not have a place elsewhere.
 *
 */
public class MiscServiceUtils
{
   private static final String VERSION =
      ModuleVersion.register("$Id: MiscServiceUtils.java 172127 2016-01-21 19:31:51Z DanaMorrow $");

   private static final LogHelper oLog = new LogHelper(MiscServiceUtils.class);

   static final int MAX_PASSWORD_REDIRECTS = 10;

   private MiscServiceUtils() {
   }

   /**
    * Matching is by prefix on the lower-cased name, so "Integer", "DateTime" or "StringList" also
    * count as simple types and return false. Any name that starts with none of these prefixes is
    * treated as a Java class type.
    */
   public static boolean isJavaClassType(String aType)
   {
	   String type = StringUtils.toLowerCase(null, aType);
	   if (type.startsWith("string")) {
		   return false;
	   }
	   if (type.startsWith("boolean")) {
		   return false;
	   }
	   if (type.startsWith("char")) {
		   return false;
	   }
	   if (type.startsWith("byte")) {
		   return false;
	   }
	   if (type.startsWith("int")) {
		   return false;
	   }
	   if (type.startsWith("short")) {
		   return false;
	   }
	   if (type.startsWith("long")) {
		   return false;

	   }
	   if (type.startsWith("float")) {
		   return false;

	   }
	   if (type.startsWith("date")) {
		   return false;
	   }
	   if (type.startsWith("double")) {
		   return false;
	   }
	   if (type.startsWith("base64binary")) {
		   return false;
	   }
	   return true;
   }

   /**
    * Performs authentication by user and pwd. Authentication is performed only if user is not already authenticated. The aForce parameter forces authentication.
    * @param aRequestor the current requestor
    * @param aUserName the userid to authenticated
    * @param aPassword the password to use with the authentication
    * @param aForce if true force authentication, otherwise, authentication is performed only if there is no current authenication for the requestor.
    * @return true if authentication was successfully performed; otherwise false. Failed authentication will throw an exception.
    * @throws PRException if authentication failed
    */
   public static boolean performAuthentication(IPRRequestor aRequestor, String aUserName, String aPassword, boolean aForce)
      throws PRException
   {
	   // Returns false only when nothing was attempted, that is, the requestor was already
	   // authenticated and aForce is false. A failed attempt throws instead of returning.
	   boolean authenticationAttempted = false;
	   IAuthentication auth = aRequestor.getAuthentication();

		if (aForce || (!auth.isAuthenticated())) {
			authenticationAttempted = true;
			IAuthenticationInterface bcInfo = PREngineProvider.getSession()
					.ctorBasicCredentials(aUserName, aPassword);
			auth.doAuthentication(bcInfo);
			if (!auth.isAuthenticated()) {
				throw new PRException("Authentication failed for user '" + aUserName + "'");
			} else {
				// The user id goes into the log context only after authentication succeeds and
				// only when the name is non-null.
				String userID = auth.getUserName();
				if (userID != null) {
					LogContext.put("userid", auth.getUserName());
				}
			}
		}
		return authenticationAttempted;
   }

   public static boolean performAuthentication(IPRRequestor aRequestor, ParameterPage aParamPage, boolean aForce)
      throws PRException
   {
      // A missing pyServiceUser or pyServicePassword parameter becomes an empty string, so
      // authentication is still attempted with blank credentials.
      String userName = aParamPage.isDefined("pyServiceUser") ? aParamPage.getString("pyServiceUser") : "";
      String password = aParamPage.isDefined("pyServicePassword") ? aParamPage.getString("pyServicePassword") : "";

      return performAuthentication(aRequestor, userName, password, aForce);
   }

   /**
    *  Cleans up the process specific resources, i.e. closes the OutputStreams
    *  in the connector store
    * @param  aRequestorPage  - The requestor page holding the connector resources
    */
   public static void cleanupIntegrationResources(ClipboardPage aRequestorPage)
   {
      // The method returns without change when pyConnectorResources or its pyConnectFile property
      // is empty.
      ClipboardPage requestorPage = aRequestorPage;

      // If we have no property pyConnectorResources
      if (requestorPage.getProperty("pyConnectorResources").isEmpty())
        return;

      ClipboardPage connectorResourcePage = null;
      connectorResourcePage = requestorPage.getProperty("pyConnectorResources").getPageValue();

      if(connectorResourcePage.getProperty("pyConnectFile").isEmpty())
         return;

      // Now cleanup all the file handles
      ClipboardProperty connectFileHandle = null;
      connectFileHandle = connectorResourcePage.getProperty("pyConnectFile");

      Iterator iterator;
      HashMap fileHandlerMap = (HashMap) connectFileHandle.getObjectValue();

      if (fileHandlerMap != null)
      {
         // Every stream in the map is closed; a failure on one is logged and the loop moves on to
         // the next key.
         for (iterator = fileHandlerMap.keySet().iterator(); iterator.hasNext(); )
         {
            String connectorKey = (String) iterator.next();
            if (oLog.isDebugEnabled())
            {
               oLog.debug("Closing file handle for connector: " + connectorKey);
            }
            try
            {
               ((OutputStream) fileHandlerMap.get(connectorKey)).close();
            }
            catch (Exception e)
            {
               oLog.error("Exception in closing File handlers", e);
               // not rethrown; the remaining handles are still closed
            }
         }
      }
      // The handle map is cleared even if some closes failed, so those streams are not tried again
      // on a later cleanup.
      connectFileHandle.clearValue();

   }
   /**
    * Get the local host name from InetAddress.getLocalHost()
    * @return the local host name, or null if it cannot be determined
    */
   public static String getThisNode()
   {
      InetAddress addr;
      try
      {
         addr = InetAddress.getLocalHost();
         // Returns null, rather than throwing, when the local host cannot be resolved.
         return (addr != null)? addr.getHostName() : null;
      }
      catch (UnknownHostException e)
      {
         oLog.error("Couldn't get server host name", e);
         return null;
      }
   }

   public static String decodePassword(String aData)
   {
      return PREngineProvider.getExec().getCrypto().decrypt(aData);
   }

   /**
    * This method converts a possibly null string variable into a non-null one. 
    * @param arg Input string.
    * @return An empty string if the original argument was null, else the original string.
    */
   public static String denull(String arg) {
	   return ( (arg == null) ? "" : arg );
   }   
   
   /**
    * This method resolves the encoding of a password and the context of a value 
    * as it may be stored inside the product. Values may be associated to hard 
    * encoding in settings, single property reference, or encoding of an 
    * encoded value.
    * 
    * @param aThread Current thread context.
    * @param aVal Value to be teased apart.
    * @param aObjPage Page used to resolve property references starting with '.'.
    * @return The de-referenced password.
    */
   public static String resolvePassword(PRThread aThread, String aVal, ClipboardPage aObjPage)
   {
	   // Resolution starts at depth 0; see the four-argument overload for the rules.
	   return resolvePassword(aThread, aVal, aObjPage, 0);
   }  
   
   /**
    * The value is decrypted first, then it may name a property that holds the real password. Two
    * forms are followed: ".Prop" on aObjPage, and "=PageName.Prop" on a named clipboard page. A
    * resolved value is fed back in at aCount + 1, using the page it came from as the new object
    * page. A null value gives "". On any failed lookup, the decoded text is returned as it stands.
    */
   public static String resolvePassword(PRThread aThread, String aVal, ClipboardPage aObjPage, int aCount)
   {
	   if (aVal == null) { 
		   return( "" ); 
	   }
	   
	   // Calls with aCount 0 through 10 still resolve, so a chain is followed at most 11 levels
	   // before the current value is returned unresolved.
	   if (aCount > MAX_PASSWORD_REDIRECTS) {
		   oLog.error("Too much nested abstraction for a password value. Returning most-dereferenced value.");
		   return(aVal);
	   }
	   
	   String password = aVal;
	   ClipboardPage pageForLookup = null;
	   String passKey = null;
	   
	   try {
		   if (oLog.isDebugEnabled()) {
			   oLog.debug("Attmepting to decode password");
		   }
		   password = decodePassword(password);
	   } catch (Exception e) {
		   oLog.warn("Encountered an Exception when attempting to decode a password. " +
		   		"Details have been omitted for security reasons.");
		   // If decryption throws, the input is returned undecoded. The exception is left out of
		   // the log so the value cannot leak.
		   return(password);
	   }
	   
	   // Need at least 2 chars to check for '=' at front
	   if (password.length() < 2) {
		   return(password);
	   }
	   
	   // Only a leading '.' or '=' marks a reference; any other first character means the decoded
	   // value is the password itself.
	   switch (password.charAt(0)) {
	   case '.':
		   // A ".Prop" reference with no object page to read it from is returned literally.
		   if (aObjPage == null) {
			   return(password);
		   }
		   pageForLookup = aObjPage;
		   passKey = password;
		   break;
	   case '=':
		   // we need to look for the first '.' 
		   int pos = password.indexOf('.');
		   // For "=MyPage.pyPwd", pos is 7, the page name is "MyPage" and the key is ".pyPwd". pos
		   // >= 2 requires at least a one-character page name, and the length check requires text
		   // after the dot.
		   if (pos >= 2 && password.length() > pos+1) {
			   String pageName = password.substring(1, pos);
			   try {
				   if (aThread.pageExists(pageName)) {
					   pageForLookup = aThread.getPage(pageName);
				   }
			   } catch (Exception ex) {
			   	  if (oLog.isDebugEnabled()) {
			   		oLog.debug("A lookup failed for a password that may contain a page reference.");
			   	  }
				  return(password);
			   }
			   
			   if (pageForLookup == null) {
				   return( password );
			   }
			   // The key keeps its leading '.', the same form as the '.' case above.
			   passKey = password.substring(pos);
		   } else {
			   return(password);
		   }   	  
		   break;
	   default:
		   // Nothing to do
	   }
	   
	   // Do property reference lookup if need be
	   if (pageForLookup != null && (passKey != null && passKey.length() > 0)) {
		   String valOnPage;
		   try {
			   ClipboardProperty prop = pageForLookup.getIfPresent(passKey);
			   // A missing property means the text was not a reference, so the decoded text is
			   // returned.
			   if (prop == null) {
				   return(password);
			   }
			   valOnPage = prop.getStringValue();
			   // A referenced property that is present but empty yields an empty password, not the
			   // reference text.
			   if (valOnPage == null || valOnPage.length() == 0) {
				   return("");
			    } else if (prop.getType() == 'P') { 
			    	// Password-typed properties are returned as stored
			    	return( valOnPage );
			    } else {
			    	   if (oLog.isDebugEnabled()) {
			    		   oLog.debug("Found a valid reference in a password.");
			    	   }
			   }
		   } catch (Exception e) {
			   if (oLog.isDebugEnabled()) {
				   oLog.debug("A lookup failed for a password that may contain a property reference.");
			   }
			   return(password);
		   }

		   password = valOnPage;
		   if (oLog.isDebugEnabled()) {
			   oLog.debug("Re-processing a successfully processed password.");
		   }
		   // The page the value was found on becomes the lookup page for the next level, so a
		   // ".Prop" found there is resolved against that same page.
		   return( resolvePassword(aThread, password, pageForLookup, aCount+1) );
	   } else {
		   return(password);
	   }
   }
   
   public static ClipboardPage getAuthProfileInstance(PublicAPI aTools, String aAuthProfileName)
   {
	   ClipboardPage authProfilePage = null;
	   ParameterPage paramPage = new ParameterPage();
	   paramPage.putString("pxObjClass", "Data-Admin-Security-AuthenticationProfile");
	   paramPage.putString("pyProfileName", aAuthProfileName);
	   try {
		   // Any failure to open the profile is logged and rethrown unchecked, so callers never
		   // receive a null page from an exception.
		   authProfilePage = aTools.getDatabase().open(paramPage, true);
		   oLog.debug("Retrieved Authentication Profile instance.");
	   } catch (Exception e) {
		   oLog.error("Caught exception while opening database instance for Authentication Profile. ", e);
		   throw new PRRuntimeException("Caught exception while opening database instance for Authentication Profile. " + e.getMessage(), e);
	   }
	   
	   return authProfilePage;
   }
   
}
