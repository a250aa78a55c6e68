/*
 * Declares three lookups that each read a String from a ClipboardPage: a layout type and the UI
 * metadata for layout data and for section data.
 */
package com.lanritec.belvarex.priv.ui.inspector;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public interface IUIInspectorUtils
{
  final String VERSION = ModuleVersion.register("$Id: IUIInspectorUtils.java 0 2019-10-10 14:59:51Z - $");
  final String COPYRIGHT = "Copyright (c) 2016 Example Vendor";

  String getLayoutType(ClipboardPage uiPage);
  String getLayoutDataUIMeta(ClipboardPage uiPage);
  String getSectionDataUIMeta(ClipboardPage uiPage);
}
