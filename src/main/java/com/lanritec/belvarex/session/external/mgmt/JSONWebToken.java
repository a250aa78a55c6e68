package com.lanritec.belvarex.session.external.mgmt;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashMap;
import java.util.Map;

/**
 * The Class JSONWebToken.
 */
public final class JSONWebToken {

   /** The Constant SESSION_ID. */
   public static final String SESSION_ID = "psync_id";
   /**
    * This is the claim key for the operator. getSessionId reads only SESSION_ID, and no accessor
    * for this claim exists in this class.
    */
   public static final String OPERATOR_ID = "operator";
   
   /** The Constant PEGA_AAT_PROFILE. */
   public static final String PEGA_AAT_PROFILE = "PegaAAT";

   /*
    *  VERSION: Source code version descriptor, in standard RCS format.
    */
   private static final String VERSION = ModuleVersion.register("$Id:$");

   /** The claims map. */
   private final Map<String, Object> claimsMap;

   /** The jwt token. */
   private final String jwtToken;

   /**
    * Constructor with the token and its claims as input.
    * 
    * @param jToken the token
    * @param jsonClaims the claims of the token, or null
    */
   public JSONWebToken(String jToken, Map<String, Object> jsonClaims) {
      // Null claims are kept as null rather than turned into an empty map. Every getter must
      // therefore check for null, as getSessionId does.
      if (jsonClaims == null) {
         claimsMap=null;                  
      } else {
         // The claims are copied into a new map, so later changes to the caller's map do not reach
         // this token.
         claimsMap= new HashMap<String, Object>(jsonClaims);
      }
      jwtToken = jToken;      
   }

   /**
    * Gets the session ID.
    * 
    * @return sessionId returns the session id from the json token.
    */
   public String getSessionId() {
      // This returns null when there are no claims or when the claim is missing. A session claim
      // stored as a non-String value would throw ClassCastException here.
      return claimsMap == null ? null : (String) claimsMap.get(SESSION_ID);
   }

   /**
    * Gets the JWT token.
    * 
    * @return the token as received by the client
    */
   public String getJWTToken() {
      return jwtToken;
   }

}
