/*
 * Grants or denies access by asking whether the current operator holds a named privilege on a
 * given class. The check goes through resolveMethodCall to HavePrivilege with the tools API as the
 * activity argument. The answer is returned as is, and the step page and parameters are not read.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when__baseclass_pzcaneditdataencryptiondetails_114678781
  extends AbstractWhen
{
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PZCANEDITDATAENCRYPTIONDETAILS #20180713T142516.528 GMT", "@baseclass pzCanEditDataEncryptionDetails", "Pega-LP", "08-01-01", "20180713T142516.528 GMT");
  
  public ra_when__baseclass_pzcaneditdataencryptiondetails_114678781(Loadtime loadtime) {
    super(ruleTracer);
  }
  
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
    PegaAPI pega = runtime.getPega();
    PublicAPI tools = runtime.getTools();
    
    // The page argument is null and the class is given only by name. The Boolean result is
    // unboxed, so a null return would raise NullPointerException.
    return ((Boolean)pega.resolveMethodCall("HavePrivilege--(Activity,String,String,Page)", "HavePrivilege", "Pega-RULES", "Default", new Object[] { tools, "pxCanManageDataEncryption", "System-DataEncryption-Keys", null })).booleanValue();
  }
}
