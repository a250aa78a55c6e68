/*
 * Accepts a property value as a file name only when it is present, shorter than 256 characters and
 * free of the ten characters listed in evaluate. When the security policy engine reports the
 * property as encrypted, the value is decrypted first, and the decrypted text is what gets
 * checked. A failure returns false without adding a message to the property, and any exception
 * other than SecurityException becomes IndeterminateConditionalException.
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

public class ra_validate_filetype_232e369eee47d2da8d33d89bbfad9c22 extends AbstractFUASupport implements EditValidate, FUASupport {
   private static final LogHelper oLog = new LogHelper("Rule_Edit_Validate.FileType.Validate");

   public ra_validate_filetype_232e369eee47d2da8d33d89bbfad9c22(PegaAPI aContext) {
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
         // A null value fails here, and 256 characters or more fail before any scan. An empty
         // string passes: its length is 0 and it holds nothing to reject.
         boolean bFlag = theValue != null && theValue.length() < 256;
         char[] oInValidChars;
         if(bFlag) {
            oInValidChars = new char[]{'\\', '/', '|', '*', ':', '?', '<', '>', '\"', '!'};

            // Stops at the first forbidden character: "report.pdf" stays true, while "a:b" turns
            // false when ':' is reached at index 4 of the array.
            for(int nIdx = 0; nIdx < oInValidChars.length; ++nIdx) {
               if(theValue.indexOf(oInValidChars[nIdx]) > -1) {
                  bFlag = false;
                  break;
               }
            }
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

   private static final String[] oDependencies = new String[]{"Rule-Edit-Validate:FILETYPE"};

   public String[] getUsedRules() {
      return oDependencies;
   }

   private static final DependentRuleInfo[] oDependentRuleInfos = new DependentRuleInfo[]{new DependentRuleInfo("FILETYPE", "Rule-Edit-Validate", "", false, "", "Pega-RULES", "08-01-01", "RULE-EDIT-VALIDATE FILETYPE #20180713T131321.983 GMT", "FILETYPE", true, false, "ABSOLUTE_CLASSLESS", 1081740701)};

   public DependentRuleInfo[] getDependentRuleInfos() {
      return oDependentRuleInfos;
   }

   public static String getFUAContentHash() {
      return "e80757461dba2a3b238f1f601220bd25";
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
    * Returns a new array each call: rule set name, then its version, both from oTraceInfo_0.
    */
   public static String[] getRuleSetForUnqualifiedVersion() {
      return new String[]{oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion()};
   }

   private static final RuleTraceInfo oTraceInfo_0 = new RuleTraceInfo("RULE-EDIT-VALIDATE FILETYPE #20180713T131321.983 GMT", "FileType", "Pega-RULES", "08-01-01", "20180713T131321.983 GMT");
}
