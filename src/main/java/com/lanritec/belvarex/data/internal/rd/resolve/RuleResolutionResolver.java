/*
 * Prepares rule-resolution filtering for reports that request it. It first checks that the report
 * class is a Rule class or Data-Rule-Summary. It then binds as prepared values the runtime
 * resolve-on class, the requestor's encoded ruleset list, the report class and, when present, the
 * personal ruleset name, storing each Value on the report's rule resolve context. A setting read
 * when the resolver is created decides whether app-context filtering also turns on layer-cake
 * resolution.
 */
package com.lanritec.belvarex.data.internal.rd.resolve;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.rd.model.RuleResolveContext;
import com.lanritec.belvarex.data.internal.rd.utils.ClipboardUtils;
import com.lanritec.belvarex.data.internal.rd.utils.PrepValUtils;
import com.lanritec.belvarex.data.internal.rd.utils.ValidationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;

public class RuleResolutionResolver implements Resolver{
	private static final String VERSION = ModuleVersion.register("$Id: RuleResolutionResolver.java 161649 2015-11-04 14:37:55Z AlexMorgan $");
	
	static final LogHelper oLog = new LogHelper(RuleResolutionResolver.class);
	
	/**
	 * Read from the engine settings once per resolver instance, with true as the default; it gates
	 * layer-cake resolution at the end of resolveRuleResolutionContext.
	 */
	private boolean useLayerCakeSchemaChanges = PREngineProvider.getExec().getSettings().getAsBoolean("reporting/useLayerCakeSchemaChanges", true);
	
	@Override
	public void resolve(ReportContent content, ParameterPage oParams,
			PRThread requestor) {
		
		if(!content.getBasicInfo().isFilterByRuleResolution()){
			return;
		}
		validate(content, requestor);
		resolveRuleResolutionContext(content, oParams, requestor);
	}

	/*
	 * Validate if the class is Rule or Data-Rule-Summary class
	 */
	private void validate(ReportContent content, PRThread thread){
		String baseClassName = content.getBasicInfo().getClassName();
		// Example: Rule-Obj-Report-Definition passes because it starts with Rule,
		// Data-Rule-Summary passes only by exact match, and any other class raises a localized
		// error.
		if(!baseClassName.startsWith("Rule") && !"Data-Rule-Summary".equals(baseClassName)){
			ValidationUtils.throwException(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzEnableRuleResolution"), content);
		}
	}
	
	private void resolveRuleResolutionContext(ReportContent content, ParameterPage oParams, final PRThread requestor) {
		RuleResolveContext rrContext = content.getRuleResolveContext();
		Value value = null;
		String resolveOnClass = getRuntimeResolveOnClass(content, oParams, requestor);
		
		// A blank resolve-on class adds no prepared value and leaves the context's runtime class
		// unset; the ruleset hash and the applies-to class below are bound in every case.
		if (!StringUtils.isBlank(resolveOnClass)) {
			rrContext.setResolveOnClass(resolveOnClass);
			value = new Value(PrepValUtils.getPreparedExpression(content), resolveOnClass);
			rrContext.setRuntimeResolveOnClass(value);
			PrepValUtils.addPreparedValue(value, content);
		}
		// The encoded non-personal ruleset list is read from the thread's security snapshot page
		// and bound through a fresh prepared expression, like each value in this method.
		String ruleSetListHash = requestor.getPublicAPI().findPage("pxThread.pxSecuritySnapshot").getString(".pxEncodedNonPersonalRuleSetList");
		value = new Value(PrepValUtils.getPreparedExpression(content), ruleSetListHash);
		rrContext.setRuntimeRulesetHash(value);
		PrepValUtils.addPreparedValue(value, content);

		String appliesToClass = content.getBasicInfo().getClassName();
		value = new Value(PrepValUtils.getPreparedExpression(content) ,appliesToClass);
		rrContext.setRuntimeAppliesToClass(value);
		PrepValUtils.addPreparedValue(value, content);

		ClipboardPage requestorPage = requestor.getPublicAPI().findPage("pxRequestor");
		if (requestorPage != null) {
			String personalRuleSetName = requestorPage.getString(".pxSecuritySnapshot.pxPersonalRuleSetName");
			// The personal ruleset is bound only when the requestor page exists and the name read
			// from it is not the empty string.
			if (!"".equals(personalRuleSetName)) {
				value = new Value(PrepValUtils.getPreparedExpression(content), personalRuleSetName);
				rrContext.setRuntimePersonalRuleset(value);
				PrepValUtils.addPreparedValue(value, content);
			}
		}
		
		// Layer-cake resolution is switched on only when app-context filtering is requested and
		// the setting is enabled; it is never switched off here.
		if(content.getBasicInfo().isFilterOnAppContext() && useLayerCakeSchemaChanges){
			content.getBasicInfo().setLayerCakeResolution(true);
		}
	}

	/*
	 * Gets resolveOnClass value for the report, resolving a parameter reference and then a property
	 * reference if present, and validates that the resulting class exists.
	 */
	private String getRuntimeResolveOnClass(ReportContent content, ParameterPage oParams, PRThread thread) {
		// Order matters: a parameter reference is replaced first, and the result is then read as a
		// property reference when it holds a dot, so a parameter can supply a property path.
		String resolveOnClass = content.getRuleResolveContext().getResolveOnClass();
		if (StringUtils.isBlank(resolveOnClass)) {
			return resolveOnClass;
		}
		if (ValidationUtils.isParameterReference(resolveOnClass)) {
			resolveOnClass = ClipboardUtils.resolveParameterReference(resolveOnClass, content.getParameters(), oParams);
		}
		// indexOf greater than zero means a dot after the first character; a value such as
		// .pyClass, whose only dot is at index 0, is kept as written.
		if(resolveOnClass.indexOf(".") > 0){
			resolveOnClass = ClipboardUtils.resolvePropertyReference(resolveOnClass, thread, content);
		}
		
		/*
		 * Validate resolveOnClass
		 */
		if (!"".equals(resolveOnClass)) {
			ClassDefinition classDef = ( thread).getDatabase().getClassDef(resolveOnClass);
			if (classDef == null) {
				ValidationUtils.throwException(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzInvalidResolveOnClass"), content);
			}
		}
		return resolveOnClass;
	}

	@Override
	public String getName() {
		return "RuleResolution";
	}
}
