/*
 * Rejects an empty property value. evaluate reads the string, decrypting it first when the
 * security policy engine reports the property as encrypted, and returns true when the string has
 * at least one character. Otherwise it records the CannotBeBlank message on the property and
 * returns false, and exceptions other than SecurityException are rethrown as
 * IndeterminateConditionalException.
 */
package com.belvarex.generated.validate;

import com.lanritec.belvarex.priv.AbstractFUASupport;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.EditValidate;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;

public class ra_validate_isblank_70a908435ec48c323048cb4364351c0c extends AbstractFUASupport implements EditValidate, FUASupport {
   private static final LogHelper oLog = new LogHelper("Rule_Edit_Validate.isBlank.Validate");

   public ra_validate_isblank_70a908435ec48c323048cb4364351c0c(PegaAPI aContext) {
      this.tools = aContext;
      this.pega = aContext;
   }

   public boolean evaluate(ClipboardProperty theProperty) {
      boolean isEncryptedProperty = this.tools.getAuthorizationHandle().getABACSecurityPolicyEngine().isPropertyEncrypted(theProperty, this.tools);
      String theValue = theProperty.getStringValue();
      if(isEncryptedProperty) {
         theValue = this.tools.getPRCrypto().decryptPropertyValue(theValue);
      }

      theProperty.getType();

      try {
         // Only the length is tested, so a single space passes with length 1. A null value throws
         // NullPointerException here, which the Throwable catch turns into
         // IndeterminateConditionalException rather than a false result.
         boolean bFlag = theValue.length() > 0;
         if(!bFlag) {
            // Added only on failure and before false is returned, so the caller finds both the
            // result and its reason on the property.
            theProperty.addMessage("CannotBeBlank");
         }

         return bFlag;
      } catch (SecurityException se) {
         throw se;
      } catch (Throwable aThrown) {
         throw new IndeterminateConditionalException(aThrown);
      }
   }

   public void fuaInit() {
   }

   public void fuaDestroy() {
   }

   private static final String[] oDependencies = new String[]{"Rule-Edit-Validate:ISBLANK"};

   public String[] getUsedRules() {
      return oDependencies;
   }

   private static final DependentRuleInfo[] oDependentRuleInfos = new DependentRuleInfo[]{new DependentRuleInfo("ISBLANK", "Rule-Edit-Validate", "", false, "", "Pega-SystemArchitect", "08-01-01", "RULE-EDIT-VALIDATE ISBLANK #20180713T135636.193 GMT", "ISBLANK", true, false, "ABSOLUTE_CLASSLESS", 1330025952)};

   public DependentRuleInfo[] getDependentRuleInfos() {
      return oDependentRuleInfos;
   }

   public static String getFUAContentHash() {
      return "6bad3306368ed795bb45e98aad51cd26";
   }

   public String getDefinitionAppliesToClass() {
      return "";
   }

   public String getAspect() {
      return "Validate";
   }

   public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
      return oTraceInfo_0;
   }

   /**
    * Returns a new array: rule set name, then its version, both from oTraceInfo_0.
    */
   public static String[] getRuleSetForUnqualifiedVersion() {
      return new String[]{oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion()};
   }

   private static final RuleTraceInfo oTraceInfo_0 = new RuleTraceInfo("RULE-EDIT-VALIDATE ISBLANK #20180713T135636.193 GMT", "isBlank", "Pega-SystemArchitect", "08-01-01", "20180713T135636.193 GMT");
}
