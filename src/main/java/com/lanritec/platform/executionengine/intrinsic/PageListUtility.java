package com.lanritec.platform.executionengine.intrinsic;

import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.executionengine.runtime.RuleHandle;

/**
 * Utility to manage properties of mode pagelist on the clipboard
 *
 */
public interface PageListUtility {
    /** Class version */
    public static final String VERSION = "$Id:$";
    
    /**
     * Determines if a page of the clipboard property of type PageList satisfies the when rule
     * identified by {@code ruleClass}.
     * 
     * @param runtime execution engine runtime
     * @param ruleClass the rule handle of the when rule.
     * @param pagePropertyList the clipboard property of page list.
     * @param selectionPage the parameter page used when evaluating the when rule.
     * @return boolean, if found a page in page list satisfies the given selection criteria.
     */    
    public boolean isInPageListWhen(com.lanritec.platform.executionengine.runtime.Runtime runtime, RuleHandle ruleClass, ClipboardProperty pagePropertyList, ParameterPage selectionPage);

    /**
     * Determines the index of the page of the clipboard property (of type PageList) that satisfies the
     * when rule identified by {@code ruleClass}.
     * 
     * @param runtime execution engine runtime object
     * @param ruleClass the rule handle of the when rule.
     * @param pagePropertyList the clipboard property of page list.
     * @param selectionPage the parameter page used when evaluating the when rule.
     * @return int, the index in page list of the page that satisfies the given selection criteria.
     */
    public int indexInPageListWhen(com.lanritec.platform.executionengine.runtime.Runtime runtime, RuleHandle ruleClass, ClipboardProperty pagePropertyList, ParameterPage selectionPage);
    
    /**
     * Counts the pages of the clipboard property (of type PageList) that satisfy the when rule
     * identified by {@code ruleClass}.
     * 
     * @param runtime execution engine runtime
     * @param ruleClass the rule handle of the when rule.
     * @param pagePropertyList the clipboard property of page list.
     * @param selectionPage the parameter page used when evaluating the when rule.
     * @return the number of satisfying entries
     */
    public int countInPageListWhen(com.lanritec.platform.executionengine.runtime.Runtime runtime, RuleHandle ruleClass, ClipboardProperty pagePropertyList, ParameterPage selectionPage);
}
