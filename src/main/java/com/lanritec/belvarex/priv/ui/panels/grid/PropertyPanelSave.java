/*
 * Finds the pages shared by the grid property panel code and sends a save to the handler for the
 * panel type. Both panels come from the D_pzPega_UI_Panel data page, keyed by panel name. The grid
 * pages inside them are reached through the cell location held on the property panel's content
 * page.
 */
package com.lanritec.belvarex.priv.ui.panels.grid;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class PropertyPanelSave
{
  public static final String VERSION = ModuleVersion.register(
    "$Id: PropertyPanelSave.java 0 2019-10-10 14:59:51Z - $");

  public static void savePropertyPanel(PublicAPI tools, String panelType) {
    // Only "Table" and "Editing column" save anything; any other type is ignored.
    switch (panelType) {
      case "Table":
        GridPropertyPanelSave.save(tools);
        break;
      case "Editing column":
        EditingColumnPropertyPanelSave.save(tools);
        break;
    }
  }

  public static ClipboardPage mainGridPanel(PublicAPI tools)
  {
    ParameterPage panelParamsPage = new ParameterPage();
    panelParamsPage.putString("panelName", "expressGridRightPanel");
    return tools.findPage("D_pzPega_UI_Panel", panelParamsPage);
  }

  public static ClipboardPage mainGridPage(PublicAPI tools) {
    // The cell location is appended to .pyContent, so the same relative path finds the grid in
    // both panels.
    return mainGridPanel(tools).getPage(".pyContent" + propertyPanelCellLocation(tools));
  }

  public static ClipboardPage propertyPanel(PublicAPI tools) {
    ParameterPage panelParamsPage =  new ParameterPage();
    panelParamsPage.putString("panelName", "expressGridPropertyPanel");
    return tools.findPage("D_pzPega_UI_Panel", panelParamsPage);
  }

  public static ClipboardPage propertyPanelGridPage(PublicAPI tools) {
    return propertyPanel(tools).getPage(".pyContent").getPage(propertyPanelCellLocation(tools));
  }

  public static String propertyPanelCellLocation(PublicAPI tools) {
    return propertyPanel(tools).getPage(".pyContent").getString(".pyCellLocation");
  }

}
