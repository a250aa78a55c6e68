/*
 * Saves a grid panel by running the pzGridSaveSection activity of class Pega-UI-PanelContent-Grid
 * against the given page. ColumnManagement.moveColumnAndSave calls it with the primary page right
 * after reordering columns.
 */
package com.lanritec.belvarex.priv.ui.panels.grid;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;

public class GridPanel {
  public static final String VERSION = ModuleVersion.register("$Id: GridPanel.java 0 2019-10-10 14:59:51Z - $");

  public static void savePanel(PublicAPI tools, ClipboardPage panel) {
    HashStringMap keys = new HashStringMap();
    keys.putString("pxObjClass", "Rule-Obj-Activity");
    keys.putString("pyClassName", "Pega-UI-PanelContent-Grid");
    keys.putString("pyActivityName", "pzGridSaveSection"); //.Pega-UI-PanelContent-Grid.pzGridSaveSection
    // The activity runs with the current parameter page, so any parameters the caller has set are
    // visible to it.
    tools.doActivity(keys, panel, tools.getParameterPage());
  }
}
