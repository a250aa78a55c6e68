package com.lanritec.platform.integrationengine.rulegeneration;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Entry point for generating rules from a rule generation request page.
 */
public interface RuleGeneration {

    /**
     * Based on the rules metadata generates Activities, Activity Steps , Request Data Transforms, Data Class etc (depends on the data source)
     * @param tools {@link com.lanritec.belvarex.pub.runtime.PublicAPI} instance
     * @param ruleMetadata rules metadata
     */

    void executeRuleGenerationRequest(PublicAPI tools, ClipboardPage ruleMetadata);
}
