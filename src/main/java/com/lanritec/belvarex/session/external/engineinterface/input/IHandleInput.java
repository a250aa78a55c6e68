package com.lanritec.belvarex.session.external.engineinterface.input;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Map;

public interface IHandleInput {

	// Version string.
	static final String VERSION =
                ModuleVersion.register("$Id: IHandleInput.java 28680 2012-06-04 11:39:03Z dev_alpha $");

	/**
	 * Handle input processing.
	 * @param data The data to process.
	 */
	public void inputProcessing(Map data, StringMap ctx_vars);

	public void checkObjChange(ClipboardProperty property);

	public void finishProcessing(ClipboardPage page);

	/**
	 * See if this is a valid type of input object.
	 * @return true if this is a valid type.
	 */
	public boolean acceptInputPage(ClipboardPage page);
}
