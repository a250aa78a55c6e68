/*
 * Declares the token operations for a single-page app: issuing an access token from a subject name
 * and a refresh token, reissuing it, reading its JTI and revoking tokens.
 */
package com.lanritec.belvarex.session.external.mgmt;

public interface OAuth2AccessTokenGeneratorForSPA {
   
   String generateAccessTokenToBeSetAsCookie(String constellationSubjectName, String refreshToken);

   String regenerateAccessTokenIfRefreshTokenIsValid(String refreshToken);

   String getJTIFromAccessToken(String accessToken);
   
   void revokeTokensForConstellationApp();
}
