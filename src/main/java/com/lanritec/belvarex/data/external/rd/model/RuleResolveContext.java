/*
 * Mutable carrier of settings for resolving rules: a class name given as a plain string, four
 * runtime counterparts held as query Value objects, and a flag for whether circumstance rules are
 * included. Every field starts null or false and is read and written only through its getter and
 * setter pair.
 */
package com.lanritec.belvarex.data.external.rd.model;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;

public class RuleResolveContext {
    private static final String VERSION =
          ModuleVersion.register("$Id: RuleResolveContext.java 161649 2015-11-04 14:37:55Z AuthorOne $");
    
    /**
     * Plain-string class name; its runtime counterpart below is a Value and is set separately.
     */
    private String resolveOnClass = null;
    private Value runtimeResolveOnClass = null;
    private Value runtimeRulesetHash = null;
    private Value runtimeAppliesToClass = null;
    private Value runtimePersonalRuleset = null;
    private boolean includeCircumstanceRules = false;
    public RuleResolveContext() {}
    
    /**
     * Copies only the class name and the circumstance flag; the four runtime Value fields of the
     * new object stay null, so they must be set again on the copy.
     */
    public RuleResolveContext(RuleResolveContext rrContext) {
    	this.resolveOnClass = rrContext.resolveOnClass;
    	this.includeCircumstanceRules = rrContext.includeCircumstanceRules;
    }
    	
	public String getResolveOnClass() {
		return resolveOnClass;
	}
	public void setResolveOnClass(String resolveOnClass) {
		this.resolveOnClass = resolveOnClass;
	}
    public Value getRuntimeResolveOnClass() {
		return runtimeResolveOnClass;
	}
	public void setRuntimeResolveOnClass(Value runtimeResolveOnClass) {
		this.runtimeResolveOnClass = runtimeResolveOnClass;
	}
	public Value getRuntimeRulesetHash() {
		return runtimeRulesetHash;
	}
	public void setRuntimeRulesetHash(Value runtimeRulesetHash) {
		this.runtimeRulesetHash = runtimeRulesetHash;
	}
	public Value getRuntimeAppliesToClass() {
		return runtimeAppliesToClass;
	}
	public void setRuntimeAppliesToClass(Value runtimeAppliesToClass) {
		this.runtimeAppliesToClass = runtimeAppliesToClass;
	}
	public Value getRuntimePersonalRuleset() {
		return runtimePersonalRuleset;
	}
	public void setRuntimePersonalRuleset(Value runtimePersonalRuleset) {
		this.runtimePersonalRuleset = runtimePersonalRuleset;
	}
	public boolean isIncludeCircumstanceRules() {
		return includeCircumstanceRules;
	}
	public void setIncludeCircumstanceRules(boolean includeCircumstanceRules) {
		this.includeCircumstanceRules = includeCircumstanceRules;
	}    
}
