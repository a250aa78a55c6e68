/*
 * Declares three queries, each taking a Runtime, a RuleHandle for a when rule, a page-list
 * property and a parameter page. They return a boolean, an int index and an int count
 * respectively, and the matching logic is left to implementations.
 */
package com.lanritec.platform.executionengine.intrinsic;

import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.executionengine.runtime.RuleHandle;

public interface PageListUtility {
    String COPYRIGHT = "Copyright (c) 2018  Pegasystems Inc.";
    String VERSION = "$Id: PageListUtility.java 0 2019-10-10 14:59:57Z - $";

    boolean isInPageListWhen(com.lanritec.platform.executionengine.runtime.Runtime runtime, RuleHandle whenRule, ClipboardProperty pageList, ParameterPage params);

    int indexInPageListWhen(com.lanritec.platform.executionengine.runtime.Runtime runtime, RuleHandle whenRule, ClipboardProperty pageList, ParameterPage params);

    int countInPageListWhen(com.lanritec.platform.executionengine.runtime.Runtime runtime, RuleHandle whenRule, ClipboardProperty pageList, ParameterPage params);
}
