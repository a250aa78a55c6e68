package com.lanritec.belvarex.exec.external.rules;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

/** The mechanism used to dynamically apply for example inheritance on a rule collection.
 */
public interface RuleCollectionUtil {
    /**
     * The id string is handed to ModuleVersion.register and whatever that returns is kept as
     * VERSION.
     */
    public static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.
        register("$Id: RuleCollectionUtil.java 28680 2012-06-04 11:39:03Z AlexSmith $");    
    
    /**
     * Applies the collection in aRuleCollectionPage for the class aAppliedClassName, with
     * parameters from aParamPage.
     */
    public void apply(ClipboardPage aRuleCollectionPage,
                      String aAppliedClassName,
                      ParameterPage aParamPage,
                      PegaAPI pegaapi);
}
