/*
 * Copies edits from the grid property panel back onto the grid being designed, in the fixed order
 * summary, header title, then pagination. Each step gets both the panel's grid page and the main
 * grid page from PropertyPanelSave helpers, which find them through the cell location stored on
 * the property panel.
 */
package com.lanritec.belvarex.priv.ui.panels.grid;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class GridPropertyPanelSave
{
  public static final String VERSION = ModuleVersion.register(
    "$Id: GridPropertyPanelSave.java 0 2019-10-10 14:59:51Z - $");

  /**
   * Paths are relative to a grid page: grid properties sit on the second section-body entry, and
   * pagination parameters sit in the third cell of the first row of the first entry.
   */
  private static final String GRID_PROP_LOC = ".pySectionBody(2).pyGridProps";
  private static final String GRID_PROP_PARAM_LOC = ".pySectionBody(1).pyTable.pyRows(1).pyCells(3)";
  private static final String GRID_PROP_PARAM_PAGEMODE_LOC = GRID_PROP_PARAM_LOC + ".pzSectionParamPage.pyPageMode";
  private static final String GRID_PROP_PARAM_PAGINATOR_LOC = GRID_PROP_PARAM_LOC + ".pyValue";
  private static final String GRID_PROP_PARAM_PAGEMODE_TYPE_LOC = GRID_PROP_PARAM_LOC + ".pyType";
  private static final String GRID_PROP_PAGEMODE_LOC = GRID_PROP_LOC + ".pyPageMode";
  private static final String GRID_PROP_PAGE_OTHER_LOC = GRID_PROP_LOC + ".pyPageSizeOther";
  private static final String GRID_PROP_PAGESIZE_LOC = GRID_PROP_LOC + ".pyPageSize";

  public static void save(PublicAPI tools) {
    setSummary(tools);
    setHeaderTitle(tools);
    setPagination(tools);
  }

/**
 * Copies the summary text between the second section-body entries of the two grid pages.
 */
public static void setSummary(PublicAPI tools) {
  //save summary page
    String summary = PropertyPanelSave.propertyPanelGridPage(tools).getProperty(".pySectionBody")
      .getPageValue(2)
      .getString(".pySummary");
    PropertyPanelSave.mainGridPage(tools).getProperty(".pySectionBody")
      .getPageValue(2)
      .putString(".pySummary", summary);
}

  public static void setHeaderTitle(PublicAPI tools){
      ClipboardPage propertyPanelGrid = PropertyPanelSave.propertyPanelGridPage(tools);
      ClipboardPage mainGrid = PropertyPanelSave.mainGridPage(tools);

      String title = propertyPanelGrid.getString(".pyTitle");

      // The header is changed only when a title was typed or the main grid already uses a text
      // title; an empty title on a grid whose title type is not Text leaves the header alone.
      if (!title.isEmpty() || mainGrid.getString(".pyTitleType").equals("Text")) {
        // A title added to a grid that the panel shows without a header first gets the default
        // bar, non-expandable, h2 format.
        if (!propertyPanelGrid.getBoolean(".pyIncludeHeader") && !title.isEmpty()){
          resetDefaultHeaderAndFormat(mainGrid);
        }

        // An empty title here means the title type was Text, so the header is switched off and the
        // title is cleared.
        if (title.isEmpty()){
          mainGrid.putString(".pyIncludeHeader", "false");
          mainGrid.putString(".pyContainerTypeUpgrade", "NO_HEADER");
        }
        else{
          mainGrid.putString(".pyIncludeHeader", "true");
          mainGrid.putString(".pyContainerTypeUpgrade", "BAR");
        }

        mainGrid.putString(".pyTitleType", "Text");
        mainGrid.putString(".pyTitle", title);
      }
  }

  public static void setPagination(PublicAPI tools){
      ClipboardPage mainGridPage = PropertyPanelSave.mainGridPage(tools);
      ClipboardPage gridPropPanelPage = PropertyPanelSave.propertyPanelGridPage(tools);

      String pageSize = gridPropPanelPage.getString(GRID_PROP_PAGESIZE_LOC);
      // A custom size is copied only when Other is chosen; text that does not parse as an int,
      // such as "abc", becomes "10" on both pages.
      if ("Other".equals(pageSize)) {
        String otherSize = gridPropPanelPage.getString(GRID_PROP_PAGE_OTHER_LOC);
        try {
          Integer.parseInt(otherSize);
        }
        catch (NumberFormatException e) {
          otherSize = "10";
          gridPropPanelPage.putString(GRID_PROP_PAGE_OTHER_LOC, otherSize);
        }
        mainGridPage.putString(GRID_PROP_PAGE_OTHER_LOC, otherSize);
      }
      mainGridPage.putString(GRID_PROP_PAGESIZE_LOC, pageSize);

      String pageMode = gridPropPanelPage.getString(GRID_PROP_PAGEMODE_LOC);
      mainGridPage.putString(GRID_PROP_PAGEMODE_LOC, pageMode);

      // Any mode but None wires the grid paginator subsection with that mode into the parameter
      // cell; None blanks it and makes the cell a label.
      if (!"None".equals(pageMode)) {
        mainGridPage.putString(GRID_PROP_PARAM_PAGEMODE_LOC, pageMode);
        mainGridPage.putString(GRID_PROP_PARAM_PAGINATOR_LOC, "pyGridPaginator");
        mainGridPage.putString(GRID_PROP_PARAM_PAGEMODE_TYPE_LOC, "SUB_SECTION");
      } else {
        mainGridPage.putString(GRID_PROP_PARAM_PAGINATOR_LOC, "");
        mainGridPage.putString(GRID_PROP_PARAM_PAGEMODE_TYPE_LOC, "LABEL");
      }
  }

  public static void resetDefaultHeaderAndFormat(ClipboardPage grid){
      grid.putString(".pyHeaderType", "BAR");
      grid.putString(".pyExpandable", "false");
      grid.putString(".pyHeadingLevel", "h2");
  }

}
