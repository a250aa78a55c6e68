/*
 * Concrete UI component that stores the given runtime in the inherited uiComponentRuntime field
 * and leaves both the begin and end hooks empty.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.json;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IUIComponentRuntime;

public class BaseUIComponent extends AbstractUIComponent {
	private static final String VERSION = ModuleVersion.register("$Id$");
	
	public BaseUIComponent(IUIComponentRuntime uiComponentRuntime) {
		this.uiComponentRuntime = uiComponentRuntime;
		}
	
	@Override
	public void doBegin() {
		
	}

	@Override
	public void doEnd() {
		
	}

}
