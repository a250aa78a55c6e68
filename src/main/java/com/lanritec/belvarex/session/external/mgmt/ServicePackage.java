package com.lanritec.belvarex.session.external.mgmt;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

/**
 * The settings of a Rule-Service-Package.
 */

public interface ServicePackage {
   /**
    * Source version identifier, registered with ModuleVersion.
    */
   static final String VERSION = ModuleVersion.register("$Id: ServicePackage.java 167658 2015-12-15 08:45:41Z UserGolf $");

   /**
    * @return if there is an instance of the service package
    */
   boolean hasInstance();

   /**
    * @return name of the service package
    */
   String getPackageName();

   /**
    * Get the type of authentication to use for this service
    *
    * @return - returns the type of Authentication
    */
   AuthenticationType getAuthenticationType();

   /**
    * Get the role string to use for the service authentication.
    *
    * @return - one or more role names, semi-colon separated.
    */
   String getDefaultAccessGroup();

   /**
    * Returns true if this service is stateless, false otherwise.
    *
    * @return - instruction on whether stateless or not.
    */
   boolean isStateless();

   /**
    * Returns true if this service requires authentication in order to validate its callers credentials.
    *
    * @return - whether the service requires authentication.
    */
   boolean requiresAuthentication();

   /**
    * Returns the authentication service used when authenticating a caller.
    *
    * @return - the authentication service.
    */
   String getAuthenticationService();

   /**
    * Returns the targetName space of the service package.
    *
    * @return - the namespace of the package.
    */
   String getTargetNamespace();

   /**
    * Returns the use SSL property for Service package
    *
    * @return - whether it is REQUIRE Or SUPPORT
    */
   String getUseSSL();

   /**
    *
    * @return - whether the service session cookie is used
    */
   boolean getUseServiceSessionCookie();

   /**
    * Returns the request tracker identified for the service package.
    *
    * @return - the tracker Id.
    */
   String getPackageTraceable();

   /**
    *
    * @return true if Clipboard needs to be captured and page name is provided on the package form.
    */
   boolean isCaptureClipboard();

   /**
    * This forces authentication for the service package.
    */
   boolean useForceAuthentication();

   /**
    * This returns a ServicePackage of the same settings, as its own instance.
    */
   ServicePackage copy();

   boolean suppressStreams();
   
   List getAccessGroups();

   enum AuthenticationType {
      BASIC,
      CUSTOM,
      OAUTH2;

      /**
       * Matching ignores case, and the OAuth name must include the space: for example "OAuth 2.0"
       * maps to OAUTH2, while "OAuth2" does not match.
       */
      public static AuthenticationType fromRawName(String rawName) {
         if ("basic".equalsIgnoreCase(rawName)) {
            return BASIC;
         }
         else if ("custom".equalsIgnoreCase(rawName)) {
            return CUSTOM;
         }
         else if ("oauth 2.0".equalsIgnoreCase(rawName)) {
            return OAUTH2;
         }

         // Callers must handle null, which is returned for unknown names and also for null input,
         // since equalsIgnoreCase returns false on null.
         return null; // unknown name
      }
   }
}
