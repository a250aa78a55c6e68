/*
 * Brackets stretches of output that must not be templated: each begin pushes a frame, each end
 * pops one, and frames nest like a stack. A frame opens a real NON_TEMPLATE component only when
 * templating is enabled; otherwise it is a dummy that just saves and restores the templating
 * status. The outermost real frame records where the stream buffer stood and turns off direct
 * streaming. When that frame closes, the handler scans the text written since then for markers,
 * extracts scripts from it, and turns direct streaming back on with a flush.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.json;

import org.apache.commons.lang.StringUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IUIComponentRuntime;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.priv.runtime.ui.ISectionNode;
import com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants;
import com.lanritec.belvarex.pub.runtime.IUIComponent;
import com.lanritec.belvarex.pub.runtime.IUIComponentMetadata;

import java.util.Stack;

/**
 * Handles Nontemplating component functionality 
 *
 */
public class NonTemplateHandler {
	private static final String VERSION = ModuleVersion.register("$Id: NonTemplateHandler.java 203710 2016-07-15 09:31:06Z devuser $");
	private Stack<NonTemplateInfo> nonTemplateStack; 
	private IUIComponentRuntime uiComponentRuntime;
	/**
	 * Position in the current stream buffer where the outermost real frame began; hasNTExpression
	 * and script extraction both start from it.
	 */
	int prevStreamBufferIndex = 0;
	/**
	 * Whether direct streaming was on before the outermost real frame began, so it can be switched
	 * back on when that frame closes.
	 */
	private boolean directStreaming = false;
	/**
	 * Markers whose presence in the non-templated output sets the expression evaluator's NT
	 * expression status.
	 */
	private static final String[] CT_DIV_STRINGS = {"id=\"CT\"", "id='CT'", "data-refresh", "data-required", "layout-active-when"};
	
	private class NonTemplateInfo {   
		boolean isDummy = false; 
		IUIComponent component; 
		char preStatus; 
		String staticId; 
	}
	
	/*
	 * Constructor that intialize nontemplate stack and runtime object
	 * @param IUIComponentRuntime
	 */
	public NonTemplateHandler(IUIComponentRuntime componentRuntime) {
		this.nonTemplateStack = new Stack<NonTemplateInfo>(); 
		this.uiComponentRuntime = componentRuntime;
	}
	
	/*
	 * begins the NonTemplating component @staticUniqueId is an id used internally for obtaining instanceId
	 * @param staticUniqueId
	 */
	public void beginNonTemplateComponent(String staticUniqueId) {  
		NonTemplateInfo info = new NonTemplateInfo();
		info.isDummy = true;
		// Saved on every frame, dummy or not, so the matching end can restore the status that was
		// in force before this begin.
		info.preStatus = uiComponentRuntime.getTemplatingUIStatus();
		if (uiComponentRuntime.isTemplatingUIEnabled()) { 
			if (nonTemplateStack.isEmpty()) {
				PegaStreamAPI pegaStreamApi = (PegaStreamAPI)uiComponentRuntime.getStreamTools();
				directStreaming = pegaStreamApi.isDirectStreaming();
				if (directStreaming) { 
					pegaStreamApi.disableDirectStreaming();
				}
				// A buffer of 10 chars gives an index of 9, one before its end; an empty buffer
				// gives 0.
				int streamLength = uiComponentRuntime.getStreamTools().getCurrentStreamBuffer().length();
				prevStreamBufferIndex = streamLength;
				if (streamLength != 0) {
					prevStreamBufferIndex = streamLength - 1;
				}
			}
			IUIComponent nonTemplateComponent = uiComponentRuntime.getUIComponentInstance(IUIComponent.ComponentType.NON_TEMPLATE);

			nonTemplateComponent.setUIComponentRuntime(uiComponentRuntime);
			info.component = nonTemplateComponent;
			info.isDummy = false;
			IUIComponentMetadata metadata = uiComponentRuntime.createMetadata();
			// A fresh instance id for each begin ties the metadata, the component's div id and the
			// context tree entry to the caller's static id.
			String instanceId = uiComponentRuntime.generateUniqueId();
			metadata.put(UIComponentConstants.PYNONTEMPLATEID.getNormalizedName(), instanceId);
			metadata.put(UIComponentConstants.PXNONTEMPLATEREF.getNormalizedName(), staticUniqueId);
			((NonTemplateUIComponent) nonTemplateComponent).setInstanceId(instanceId);
			ISectionNode secNode = uiComponentRuntime.getRuntimeContextTree().getCurrentSectionNode();
			if (null != secNode && secNode.isSectionNonAuto()) { 
				String baseref = uiComponentRuntime.getRuntimeContextTree().getCurrentSectionNode().getUsingPage(); 
				if (!StringUtils.isBlank(baseref)) { 
					metadata.put(UIComponentConstants.PZPRIMARYPAGE.getNormalizedName(), baseref);
				}
			} 
			
			nonTemplateComponent.beginComponent("pxNonTemplate", metadata);
			uiComponentRuntime.getRuntimeContextTree().addNonTemplateInfo(staticUniqueId, instanceId);
			// 'N' turns templating off while this frame is open; nested begins save 'N' as their
			// prior status.
			uiComponentRuntime.setTemplatingUIStatus('N');
		}
		nonTemplateStack.push(info);
	}
	
	public void beginNonTemplateComponent() {
		beginNonTemplateComponent("dummy");
	}
	
	/*
	 * end the NonTemplating component.
	 */
	public void endNonTemplateComponent() { 
		NonTemplateInfo info = null;
		if (!nonTemplateStack.isEmpty()) {
			info = nonTemplateStack.pop();
			uiComponentRuntime.resetTemplatingUIStatus(info.preStatus);
			// Dummy frames have no component, so for them only the status is restored.
			if (!info.isDummy) { 
				info.component.endComponent();
				// Post-processing runs only when the outermost frame closes, once for all nested
				// output.
				if (nonTemplateStack.isEmpty()) {
					if (!uiComponentRuntime.getExpressionEvaluator().getNTExpressionStatus()  && hasNTExpression(uiComponentRuntime.getStreamTools().getCurrentStreamBuffer())) {
						uiComponentRuntime.getExpressionEvaluator().setNTExpressionStatus(true); 
					}
					uiComponentRuntime.getScriptLoader().extractScripts(uiComponentRuntime.getStreamTools().getCurrentStreamBuffer(), prevStreamBufferIndex);
					if (directStreaming) { 
						((PegaStreamAPI)uiComponentRuntime.getStreamTools()).forceDirectStreaming(); 
						((PegaStreamAPI)uiComponentRuntime.getStreamTools()).flushToBrowser();
					}
				}
			}
		}
	}
	
	/*
	 * @param nonTemplateStream the stream to search from prevStreamBufferIndex on
	 * returns true if it contains any of the CT_DIV_STRINGS markers
	 */
	private boolean hasNTExpression(StringBuilder nonTemplateStream) {
		// Nothing to scan when the buffer is empty, or when it was empty at begin and nothing has
		// been written since.
		if (nonTemplateStream.length() == 0 ||nonTemplateStream.length() == prevStreamBufferIndex) {
			return false;
		}
		for (int i = CT_DIV_STRINGS.length -1 ; i>= 0 ; i--) { 
			// The search starts at the saved index, for example 9 for a buffer that held 10 chars,
			// so text written before begin is skipped except its last char.
			if (nonTemplateStream.indexOf(CT_DIV_STRINGS[i], prevStreamBufferIndex) > -1) {
				return true;
			}
		}
	    return false;
	}
}
