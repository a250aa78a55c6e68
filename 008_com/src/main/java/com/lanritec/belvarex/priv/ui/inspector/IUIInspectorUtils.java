/*
 * Declares lookups that each take a UI loader clipboard page and return one string: its layout
 * type, or the UI metadata of its layout or section data.
 */
package com.lanritec.belvarex.priv.ui.inspector;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public abstract interface IUIInspectorUtils
{
	/**
	 * Holds whatever ModuleVersion.register returns for this revision string.
	 */
	public static final String VERSION = ModuleVersion.register("$Id: IUIInspectorUtils.java 201450 2016-06-30 13:30:29Z CaseyTester $");
  public abstract String getLayoutType(ClipboardPage uiLoaderPage);
  public abstract String getLayoutDataUIMeta(ClipboardPage uiLoaderPage);
  public abstract String getSectionDataUIMeta(ClipboardPage uiLoaderPage);
}
