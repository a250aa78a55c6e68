package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Utility to support the security policy validation
 *
 */
public interface SecurityPolicyValidator  
{
    
      String COPYRIGHT = "Copyright (c) 2017  Pegasystems Inc.";

      /**
       * Not registered with ModuleVersion, unlike the other files, because interface fields can
       * only be constants or initializers.
       */
      String VERSION = "$Id: SecurityPolicyValidator.java 0 2019-10-10 14:59:54Z - $";

      /**
       * Validate the encrypted property usage
       * @param publicApi - public API
       * @param rule - context rule
       */
      void validatePropertyEncryptPolicy(PublicAPI publicApi, ClipboardPage rule);

      /**
       * To find the encrypted property present in policy
       * @param policy - clipboard page with policy conditions
       * @param publicApi - public API
       * @return true - Encrypted property is present in policy condition, 
       *        false if its not present
       */
      boolean checkForEncryptedPropertyInPolicyConditions(ClipboardPage policy, PublicAPI publicApi);
}
