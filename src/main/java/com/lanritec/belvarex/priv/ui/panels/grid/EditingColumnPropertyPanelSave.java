package com.lanritec.belvarex.priv.ui.panels.grid;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class EditingColumnPropertyPanelSave {
	public static final String VERSION = ModuleVersion.register("$Id: EditingColumnPropertyPanelSave.java 0 2019-10-10 14:59:51Z - $");

	
	 /**
	  * Title is saved before width. Both steps read the same header location reference from the
	  * property panel.
	  */
	 public static void save(PublicAPI tools){
		    setColumnTitle(tools);
		    setColumnWidth(tools);
		  }

		  /**
		   * Retrieves the column index from the column header location of the property panel content. The column number is
		   * contained in the last pair of brackets of that reference.
		   * 
		   * @param tools
		   * @return index of the column
		   */
		  public static int getColumnIndex(PublicAPI tools) {
		    String s = PropertyPanelSave.propertyPanel(tools).getPage(".pyContent").getString(".pyGridColumnHeaderLocation");
		    s = s.substring(s.lastIndexOf("(") + 1, s.lastIndexOf(")"));
		    return Integer.parseInt(s);
		  }

		  /**
		   * Sets the column title on the matching column within D_pzGridPanelColumns, using the title found at the column
		   * header location of the property panel grid page.
		   * 
		   * @param tools
		   */
		  public static void setColumnTitle(PublicAPI tools) {
		    String reference = PropertyPanelSave.propertyPanel(tools).getPage(".pyContent").getString(".pyGridColumnHeaderLocation");
		    String title = PropertyPanelSave.propertyPanelGridPage(tools).getPage(reference).getString(".pyValue");

		    ColumnManagement.setColumnTitle(tools, getColumnIndex(tools), title);
		  }

		  public static void setColumnWidth(PublicAPI tools) {
		    ClipboardPage content = PropertyPanelSave.propertyPanel(tools).getPage(".pyContent");
		    String reference = content.getString(".pyGridColumnHeaderLocation");
		    ClipboardPage columnPageReference = PropertyPanelSave.propertyPanelGridPage(tools).getPage(reference);
		    int index = getColumnIndex(tools);
		    ClipboardPage columnToUpdate = ColumnManagement.getListOfColumns(tools).getPageValue(index).getPage(".pyColumnHeader");
		    String width = columnPageReference.getString(".pyWidth");
		    String unit = columnPageReference.getString(".pyWidthUnit");
		    ColumnManagement.setColumnWidth(tools,columnToUpdate, width, unit);
		    
		    String minWidth = columnPageReference.getString(".pyMinWidth");
		    // Minimum and maximum widths are copied only when present, so an empty value leaves
		    // the existing setting untouched. Width and unit are always copied.
		    if (!minWidth.isEmpty()){
		      String minUnit = columnPageReference.getString(".pyMinWidthUnit");
		      ColumnManagement.setColumnMinWidth(tools, columnToUpdate, minWidth, minUnit);
		    }
		    
		    String maxWidth = columnPageReference.getString(".pyMaxWidth");
		    if (!maxWidth.isEmpty()){
		      String maxUnit = columnPageReference.getString(".pyMaxWidthUnit");
		      ColumnManagement.setColumnMaxWidth(tools, columnToUpdate, maxWidth, maxUnit);
		    }
		    
		  }
}
