package com.lanritec.platform.integrationengine.rulegeneration;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * This interface specifies contract to generate Pega rules based on the request.
 * 
 */
public interface RuleGeneration {
    
    static final String COPYRIGHT = "Copyright (c) 2018  Pegasystems Inc.";
    
    
    /**
     * Execute the Generate Rules request
     * 
     * @param requestor current requestor
     * @param generateRulesRequest generate Rules request
     */
    public void executeRuleGenerationRequest(final PublicAPI requestor, final ClipboardPage generateRulesRequest) ;
}
