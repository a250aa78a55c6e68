/*
 * Checks whether a clipboard property holds a valid time-zone ID. The value is decrypted first if
 * the security policy marks the property encrypted. It passes only when ICU's TimeZone.getTimeZone
 * returns a zone whose ID equals the text exactly. The remaining methods return fixed rule
 * metadata.
 */
package com.belvarex.generated.validate;

import com.lanritec.ibm.icu.util.TimeZone;
import com.lanritec.belvarex.priv.AbstractFUASupport;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.EditValidate;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;

/**
* FUA file for rule Rule-Edit-Validate.timeZoneID
*/
public class ra_validate_timezoneid_11ff2bc2b9dfa69c685e5605951e1718 extends AbstractFUASupport implements EditValidate, FUASupport {
  private static final LogHelper oLog = new LogHelper("Rule_Edit_Validate.timeZoneID.Validate");

  public ra_validate_timezoneid_11ff2bc2b9dfa69c685e5605951e1718(PegaAPI aContext) {
    tools = aContext;
    pega = aContext;
  }

  public boolean evaluate(ClipboardProperty theProperty) {
    // These lookups and the decryption run outside the try below, so their failures propagate
    // unwrapped rather than as IndeterminateConditionalException.
    boolean isEncryptedProperty = tools.getAuthorizationHandle().getABACSecurityPolicyEngine().isPropertyEncrypted(theProperty, tools);
    String theValue = theProperty.getStringValue();

    if (isEncryptedProperty) {
      theValue = tools.getPRCrypto().decryptPropertyValue(theValue);
    }

    final int theType = theProperty.getType();

    try {
      // A null value throws here and is wrapped at the outer catch; blank text is rejected, but
      // only this check uses the trimmed text.
      if (theValue.trim().length() == 0) {
        return false;
      }
      boolean bValid;
      try {
        TimeZone tz = TimeZone.getTimeZone(theValue);
        // An exact, case-sensitive match is required, so any input the library resolves to a
        // differently spelled ID is rejected.
        if (theValue.equals(tz.getID())) {
          bValid = true;
        } else {
          bValid = false;
        }
      } catch (Throwable e) { // NOPMD
        // ignore the exception
        bValid = false;
      }
      return bValid;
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

  private static final String[] oDependencies = {
    "Rule-Edit-Validate:TIMEZONEID"
  };

  public String[] getUsedRules() {
    return oDependencies;
  }

  private static final DependentRuleInfo[] oDependentRuleInfos = {
    new DependentRuleInfo("TIMEZONEID", "Rule-Edit-Validate", "", false, "", "Pega-RULES", "08-01-01", "RULE-EDIT-VALIDATE TIMEZONEID #20180713T131322.181 GMT", "TIMEZONEID", true, false, "ABSOLUTE_CLASSLESS", -1966088643)
  };

  public DependentRuleInfo[] getDependentRuleInfos() {
    return oDependentRuleInfos;
  }

  public static String getFUAContentHash() {
    return "70e0be0ec21530422a94526b2b498295";
  }

  public String getDefinitionAppliesToClass() {
    return "null";
  }

  public String getAspect() {
    return "Validate";
  }

  public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
    return oTraceInfo_0;
  }

  public static String[] getRuleSetForUnqualifiedVersion() {
    // A new two-element array is built on each call, holding the rule-set name and then the
    // version.
    return new String[]{oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion()};
  }

  private static final RuleTraceInfo oTraceInfo_0 = new RuleTraceInfo("RULE-EDIT-VALIDATE TIMEZONEID #20180713T131322.181 GMT", "timeZoneID", "Pega-RULES", "08-01-01", "20180713T131322.181 GMT");
}
