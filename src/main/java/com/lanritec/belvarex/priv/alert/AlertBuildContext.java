package com.lanritec.belvarex.priv.alert;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This is the AlertBuildContext interface.
 * ------------------------------------------------------------------------
 *
 * Provides the settings used while building alerts.
 */

public interface AlertBuildContext {

  /**
   * Version ID for this class.
   */
  static final String
          VERSION = ModuleVersion.register("$Id$");


  ParameterPageFilterType filterType();


   /**
    * Chooses how parameter-page values are filtered; both modes limit message length.
    */
   public enum ParameterPageFilterType {
     OBFUSCATED, //regular mode (obfuscated keywords are scrubbed and everything else is allowed with length of message limited)
     ALLOWED // allowed keywords are rendered and everything else is obfuscated with length of message limited
   };

   /**
    * Consulted in ALLOWED mode, where only keywords that pass here are shown unmasked.
    */
   boolean allowedKeyword(String keyWord);

   boolean obfuscateKeyword(String keyWord);

   /**
    * Length limit for each single value, with maxFullValueLen for the whole rendered text.
    */
   int maxIndividualValueLen();

   int maxFullValueLen();

   boolean includeParamPageInAlerts();

   int alertStackDepth();

   int alertVersion();

}
