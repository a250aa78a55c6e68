/*
 * Declares two ways to validate an OAuth2 access token: one with no result, and one that returns
 * an OAuth2AccessTokenValidation.
 */
package com.lanritec.belvarex.session.external.mgmt;

import com.lanritec.belvarex.pub.services.oauth2.OAuth2AccessTokenValidation;

public interface OAuth2AccessTokenHandler {
   
   public static final String VERSION = "$Id:$";
   
   void validateAccessTokenAndFetchOperator();

   OAuth2AccessTokenValidation validateAccessTokenAndReturnValidator();
}
