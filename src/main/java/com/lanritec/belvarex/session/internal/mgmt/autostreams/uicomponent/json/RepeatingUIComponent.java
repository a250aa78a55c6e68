/*
 * Opens and closes a repeating structure over a list named in the config map. doBegin resolves the
 * pyContext reference and records a new repeating id in metadata. It then pushes the resolved
 * context onto the evaluator's stack and the shared repeating-source stack, and begins the
 * structure in the context tree. doEnd pops both stacks and ends the structure, so the two calls
 * must pair.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.json;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IUIComponentRuntime;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.RepeatingSourceStack;

import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Generates the repeating source id and begins/ends the repeating structure
 *
 */
public class RepeatingUIComponent extends AbstractUIComponent { 
	private static final String VERSION = ModuleVersion.register("$Id$");
	public RepeatingUIComponent(IUIComponentRuntime uiComponentRuntime) { 
		this.uiComponentRuntime = uiComponentRuntime; 
	}
	
	@Override
	public void doBegin() {
		// The raw pyContext is passed to the context tree, while its resolved form goes onto both
		// stacks.
		String context = (String) configMap.get("pyContext"); 
		String rContext = uiComponentRuntime.getResolvedRefernce(context);
		String repeatSourceId = uiComponentRuntime.generateUniqueId();
		addPropertyToMetadata("pyRepeatingId", repeatSourceId); 
		uiComponentRuntime.getExpressionEvaluator().pushToRepeatingStack(rContext);  
		RepeatingSourceStack.getInstance().push(rContext);
		//  paging 
		@SuppressWarnings("unchecked")
		Map<String, String> paginationInfo = (Map<String, String>) configMap.get("pyPagination"); 
		if (null != paginationInfo) { 
			// NumberUtils.toInt yields 0 for a missing or unparsable value, so a pyStartIndex of
			// "5" gives 5 but an absent one gives 0.
			int startIndex = NumberUtils.toInt(paginationInfo.get("pyStartIndex"));
			int endIndex = NumberUtils.toInt(paginationInfo.get("pyEndIndex"));
			uiComponentRuntime.getRuntimeContextTree().beginRepeatingStructure(context, startIndex, endIndex, configMap);
		} else {
			// Both bounds are -1 when no pyPagination is configured.
			uiComponentRuntime.getRuntimeContextTree().beginRepeatingStructure(context, -1, -1, configMap);
		}
		
	}

	@Override
	public void doEnd() {
		// Pops in the same places doBegin pushed, keeping the evaluator stack and the shared stack
		// in step with the context tree.
		uiComponentRuntime.getExpressionEvaluator().popFromRepeatingStack();
		RepeatingSourceStack.getInstance().pop();
		uiComponentRuntime.getRuntimeContextTree().endRepeatingStructure();
	}

	

}
