/*
 * Wraps non-templated output in a hidden div. doBegin writes an opening div whose id is the
 * instance id the handler sets beforehand, and doEnd writes the closing tag. setInstanceId must
 * therefore come before begin, or the id is written as the text null.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.json;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IUIComponentRuntime;

/*
 * NonTemplateUIComponent will add DIV at start and ends
 */

public class NonTemplateUIComponent extends AbstractUIComponent {
	private static final String VERSION = ModuleVersion.register("$Id: NonTemplateUIComponent.java 203710 2016-07-15 09:31:06Z devuser $");
	
	public static final String START_DIV = "<div" ;
	public static final String STYLE_DIV = "style='display:none'";
	public static final String END_DIV = "</div>";
	public static final String PY_NONTEMPLATEID = "pyNonTemplateID";
	public static final String PX_NONTEMPLATE_REF = "pxNonTemplateRef";
	public static final String PX_NONTEMPLATE = "pxNonTemplate";
	private NonTemplateHandler nonTemplateHandler;
	private String instanceId = null;  

	
	public NonTemplateUIComponent (IUIComponentRuntime uiComponentRuntime) {
		this.uiComponentRuntime = uiComponentRuntime;
	}
	
	public void setInstanceId(String instanceId){
		this.instanceId = instanceId;
	}

	@Override
	public void doBegin() { 
		startDivPlaceholder(instanceId);
	}

	@Override
	public void doEnd() {
		endDivPlaceholder();
	}

		
	private void startDivPlaceholder(String instanceId) {
		StringBuilder sb = new StringBuilder();
		// For instance id abc this writes <div id='abc' style='display:none'>, which the inline
		// style hides.
		sb.append(START_DIV).
		append(" id='").append(instanceId).append("' ").
		append(STYLE_DIV).
		append(">");
        uiComponentRuntime.getStreamTools().appendString(sb.toString());
	}
	
	private void endDivPlaceholder() {
		// Closes the div opened in startDivPlaceholder; begins and ends must pair or the markup is
		// left unbalanced.
		uiComponentRuntime.getStreamTools().appendString("</div>");
		
	}

	/**
	 * Reports non-template whatever the component's state.
	 */
	@Override
	public boolean isTemplate() {
		return false;
	}
}
