/*
 * Prepares the grid property panel before it opens. It stores the edited cell's location on the
 * panel step page. It then uses the isTableGridColumn parameter to choose between column editing
 * and whole-grid editing. Last, it names the panel's action section and puts the grid in simple
 * display mode. Grid editing maps page mode and page sizes to values the panel offers, runs data
 * transforms and an activity on the grid, and clears a title that is not shown.
 */
package com.lanritec.belvarex.priv.ui.panels.grid;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class PropertyPanelPreload
{
  public static final String COPYRIGHT = "Copyright (c) 2018  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: PropertyPanelPreload.java 0 2019-10-10 14:59:51Z - $");

  /**
   * Page modes the panel lists; any other stored mode is shown as Custom.
   */
  private static Set<String> supportedPageModes = new HashSet<>(Arrays.asList("None", "Numeric", "First X Results", "Progressive Load"));

  public static void doPreload(PublicAPI tools) {
    final ClipboardPage propertyPanel = tools.getStepPage();
    final ClipboardPage sectionUndoPage = tools.findPage("SectionUndoList");
    sectionUndoPage.putString(".pyTempText", "PROPERTY");

    // The cellPath parameter is appended to .pyContext to reach the grid inside the panel's
    // context.
    final String cellReference = ".pyContext" + tools.getParamValue("cellPath");
    propertyPanel.putString(".pyCellLocation", cellReference);
    ClipboardPage grid = propertyPanel.getPage(cellReference);

    if (tools.getParameterPage().getAsBoolean("isTableGridColumn")) {
      doPreloadForColumnEditing(tools, propertyPanel, grid);
    } else {
      doPreloadForGridEditing(tools, propertyPanel, grid);
    }

    propertyPanel.putString(".pyActionName", "pzGrid_PropPanel");
    propertyPanel.putString(".pyActionClass", "Embed-Harness-Section");
    grid.putString(".pyPropertyPanelDisplayMode", "simple");
  }

  private static void doPreloadForColumnEditing(PublicAPI tools, ClipboardPage propertyPanel, ClipboardPage grid) {
    propertyPanel.putString(".pyPropertyType", "Editing column");
    String columnIndex = tools.getParamValue("cellIndex");
    // Points at the chosen column's header cell in the first table row; cellIndex is inserted as
    // given.
    propertyPanel.putString(".pyGridColumnHeaderLocation", ".pySectionBody(2).pyTable.pyRows(1).pyCells(" + columnIndex + ")");
    propertyPanel.putString(".pzIsGridOptimized", grid.getPage(".pySectionBody(2).pyGridProps").getBoolean(".pyNextGenGrid")?"true":"false");
  }

  private static void doPreloadForGridEditing(PublicAPI tools, ClipboardPage propertyPanel, ClipboardPage grid) {
    propertyPanel.putString(".pyPropertyType", "Table");
    tools.applyModel(grid, tools.getParameterPage(), "pzGridPropPanel_PreDT");

    ClipboardPage propPage = grid.getPage(".pySectionBody(2).pyGridProps");
    // The mode is read before the Custom rewrite, so the None check below still sees the stored
    // value.
    String pageMode = propPage.getString(".pyPageMode");
    if (!supportedPageModes.contains(pageMode)) {
      propPage.putString(".pyPageMode", "Custom");
    }

    //applies pzPopulateGridPaginationListRuntime dataTransform
    tools.applyModel(grid.getPage(".pySectionBody(2)"), tools.getParameterPage(), "pzPopulateGridPaginationListRuntime");

    if ("None".equals(pageMode)) {
      propPage.putString(".pyPageSize", "10");
    }

    // The custom size field is reset to 10 whenever Other is not the selected size.
    if (!"Other".equals(propPage.getString(".pyPageSize"))) {
      propPage.putString(".pyPageSizeOther", "10");
    }

    StringMap activityKeys = new HashStringMap();
    activityKeys.putString("pyClassName", "Embed-Harness-Section");
    activityKeys.putString("pyActivityName", "pzGrid_PropPanel_Pre");
    tools.doActivity(activityKeys, grid, null);

    // The title is kept only when the grid includes a header with a Text title type.
    if (!grid.getBoolean(".pyIncludeHeader") || !grid.getString(".pyTitleType").equals("Text")) {
      grid.putString(".pyTitle", "");
    }
  }

}
