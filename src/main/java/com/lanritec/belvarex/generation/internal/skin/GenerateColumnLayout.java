/*
 * Appends CSS for one column layout record to a shared StringBuilder: a banner comment, then
 * float-based rules for a two- or three-column template, then optional media query blocks. Every
 * rule hangs off one selector built from the template type plus, for non-standard records, a
 * cleaned form of the record's name. Panel sizes come from the pySidePanel pages, the first for a
 * two-column sidebar or the left one and the second for the right one. Media output goes through
 * CSSGenMediaQuery, which gets the media page, the cache flag and a block of CSS chosen here; a
 * cssCache entry can turn media output off for the whole call.
 */
package com.lanritec.belvarex.generation.internal.skin;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.Iterator;
import java.util.Map;

/**
 * <p>
 * Generate CSS for Column Layout Settings. column settings are applied for column layout templates.
 */
public final class GenerateColumnLayout extends SkinUtilities
{
  /** Version History tracker. */
  private static final String VERSION = ModuleVersion.register("$Id: GenerateColumnLayout.java 207693 2016-08-11 23:17:59Z devuser $");

  /**
   * <h2>execute</h2>
   * 
   * @param cssDoc
   *          Generated CSS will be appended to this StringBuilder
   * @param skinPage
   *          The Skin instance page
   * @param isRTL
   *          true if right to left
   * @param cssCache
   *          a cache used for passing information through recursive algorithms
   * @param property property to be skinned
   * @param localPage
   *          The ColumnSettings instance page
   */
  public static void execute(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    String pyName = localPage.getString("pyName");
    // Makes the name usable in a class selector: trim, lower-case, spaces to underscores,
    // parentheses dropped, so " Wide (Left)" becomes "wide_left".
    String styleName = pyName.trim().toLowerCase().replace(' ', '_').replace("(", "").replace(")", "");
    String templateType = localPage.getString("pyTemplateType");
    String bIsStandard = localPage.getString("pyIsStandard");
    // Standard layouts are not added to the cache by CSSGenMediaQuery; only non-standard ones pass
    // true.
    boolean addToCache = !"true".equals(bIsStandard);
    // For type "two-col-main-sidebar" and name "wide_left" this gives
    // ".two-col-main-sidebar_wide_left" when non-standard, and just ".two-col-main-sidebar" when
    // pyIsStandard is "true".
    String strippedPyName = "." + templateType + ("true".equals(bIsStandard) ? "" : "_" + styleName);
    // Page values are read by 1-based index: 1 for the two-column sidebar or the left sidebar, 2
    // for the right sidebar.
    ClipboardProperty cpPanel = localPage.getProperty("pySidePanel");
    // CSS that clears padding, floats and offsets so columns fall back to normal flow; it goes to
    // CSSGenMediaQuery for the two-column case and for the three-column panel whose media query is
    // not emitted first.
    String sDefaultMedia = "\n" +
    "\t" + strippedPyName + " {\n" +
    "\t\tpadding:0;\n" +
    "\t} \n" +
    "\t" + strippedPyName + " > .column-1 {\n" +
    "\t\tpadding-left: 0;\n" +
    "\t\tpadding-right:0;\n" +
    "\t}\n" + 
    "\t" + strippedPyName + " > .content-item {\n" +
    "\t\tmargin: 0;\n" +
    "\t\tposition: static;\n" +
    "\t\tfloat: none;\n" +
    "\t\twidth: auto;\n" +
    "\t\tleft: 0;\n" +
    "\t\tright: 0;\n\t" +
    "}\n";
    
    // Media queries are skipped only when the cache holds exactly the string "true" under this
    // key; any other value or no entry leaves them on.
    boolean bDoNotUseMediaQuery = false;
    if(cssCache.get("doNotUseMediaQuery") != null)
      if("true".equals(cssCache.get("doNotUseMediaQuery")))
        bDoNotUseMediaQuery = true;
    //Main Comments
    cssDoc.append("\n"+"/************************************************************/");
    // The banner uses the raw name, not the cleaned styleName.
    cssDoc.append("\n"+"/* Column Layout " + pyName);
    cssDoc.append("\n"+"/************************************************************/\n");

    // A template type that starts with neither prefix gets only the banner and no rules.
    if (templateType.startsWith("two-col"))
    {
      String styleContentString = strippedPyName + " {";
      String styleItem1String = strippedPyName + " > .column-1 {";
      String styleItem2String = strippedPyName + " > .column-2 {";
      
      // Each rule string is left open here so the branch below can add width and offsets before
      // the brace is closed at output time.
      styleItem1String += "\n" + 
                          "\tmargin:0;\n" +
                          "\tfloat: left;\n" +
                          "\twidth: 100%;\n" +
                          "\tbox-sizing: border-box;\n" +
                          "\tposition: relative;\n" +
                          "\tdisplay:block;";
      
      styleItem2String += "\n" + 
                          "\tmargin:0;\n" +
                          "\tfloat: left;\n" +
                          "\tbox-sizing: border-box;\n" +
                          "\tposition: relative;\n" +
                          "\tdisplay:block;";
      
      // Only the first side panel is read for two-column layouts.
      ClipboardPage pgPanel = cpPanel.getPageValue(1);
      String pyUnit = pgPanel.getString("pyUnit");
      // Value, unit and semicolon are joined into one CSS value, so "250" and "px" give "250px;".
      String pyWidth       = pgPanel.getString("pyWidth")    + pyUnit + ";";
      String pySpacing     = pgPanel.getString("pySpacing")  + pyUnit + ";";
      String pyIsMediaEnabled = pgPanel.getString("pyIsMediaEnabled");
      
      // The container's left padding reserves the sidebar's width; column-2 is then pulled back
      // over it with margin-left -100% and a negative left of the same width, while column-1 takes
      // the spacing as inner padding. Type names other than the two matched here get only the base
      // declarations.
      if ("two-col-sidebar-main".equals(templateType))
      {
        styleContentString += "\n\tpadding-left: "  + pyWidth;
        
        styleItem2String += "\n\twidth: "      + pyWidth;
        styleItem2String += "\n\tleft: -"        + pyWidth;
        styleItem2String += "\n\tmargin: 0 0 0 -100%;";
        
        styleItem1String += "\n\tpadding-left: "  + pySpacing;
      }
      else if ("two-col-main-sidebar".equals(templateType))
      {
        // Mirror of the sidebar-first case: right padding reserves the width and a -100% right
        // margin lets column-2 float into it.
        styleContentString += "\n\tpadding-right: " + pyWidth;
        
        styleItem2String += "\n\twidth: "       + pyWidth;
        styleItem2String += "\n\tmargin: 0 -100% 0 0;";
        styleItem1String += "\n\tpadding-right: "  + pySpacing;
      }
      
      // Each rule is closed here, and container, column-1, column-2 are written in that order.
      cssDoc.append(styleContentString).append("\n}\n");
      cssDoc.append(styleItem1String).append("\n}\n");
      cssDoc.append(styleItem2String).append("\n}\n");
      cssDoc.append(strippedPyName).append(" > .content-item > .content-inner {\n\tdisplay:block;\n}\n");
      
      // Media output needs both the global switch to allow it and the panel's own pyIsMediaEnabled
      // to be "true".
      if(!bDoNotUseMediaQuery)
        if("true".equals(pyIsMediaEnabled))
          CSSGenMediaQuery.execute(cssDoc, skinPage, isRTL, cssCache, property, pgPanel.getPage(".pyMedia(1)"), addToCache, sDefaultMedia);
    }
    else if (templateType.startsWith("three-col"))
    {
      String styleContentString = strippedPyName + " {";
      String styleItem1String = strippedPyName + " > .column-1 {";
      String styleItem2String = strippedPyName + " > .column-2 {";
      String styleItem3String = strippedPyName + " > .column-3 {";
      
      styleItem1String += "\n" + 
                          "\tmargin:0;\n" +
                          "\tfloat: left;\n" +
                          "\tbox-sizing: border-box;\n" +
                          "\tdisplay:block;\n" +
                          "\twidth:100%;";
      
      styleItem2String += "\n" + 
                          "\tmargin:0;\n" +
                          "\tfloat: left;\n" +
                          "\tbox-sizing: border-box;\n" +
                          "\tdisplay:block;\n" +
                          "\tposition: relative;";
      
      styleItem3String += "\n" + 
                          "\tmargin:0;\n" +
                          "\tfloat: left;\n" +
                          "\tbox-sizing: border-box;\n" +
                          "\tdisplay:block;";
                          
      // Left and right panels are read separately, each with its own unit.
      ClipboardPage pgLeftPanel = cpPanel.getPageValue(1);
      String pyUnitLeft = pgLeftPanel.getString("pyUnit");
      String pySpacingLeft = pgLeftPanel.getString("pySpacing") + pyUnitLeft + ";";
      String pyWidthLeft = pgLeftPanel.getString("pyWidth") + pyUnitLeft + ";";
      String pyIsMediaEnabledLeft = pgLeftPanel.getString("pyIsMediaEnabled");
      
      ClipboardPage pgRightPanel = cpPanel.getPageValue(2);
      String pyUnitRight = pgRightPanel.getString("pyUnit");
      String pySpacingRight = pgRightPanel.getString("pySpacing") + pyUnitRight + ";";
      String pyWidthRight = pgRightPanel.getString("pyWidth") + pyUnitRight + ";";
      String pyIsMediaEnabledRight = pgRightPanel.getString("pyIsMediaEnabled");
      
      // CSS for when the right panel's query comes first: column-3 stops floating, clears the row
      // and is pulled left by the left panel's width, e.g. "margin-left: -200px;".
      String sThreeColRightSideMedia = "\n" + 
      "\t" + strippedPyName + " {\n" +
      "\t\tpadding-right: 0;\n" +
      "\t}\n" + 
      "\t" + strippedPyName + "> .column-1 {\n" +
      "\t\tpadding-right: 0;\n" +
      "\t}\n" + 
      "\t" + strippedPyName + "> .column-3 {\n" +
      "\t\tfloat: none;\n" +
      "\t\tmargin: 0;\n" + 
      "\t\tclear: both;\n" +
      "\t\twidth: auto;\n" +
      "\t\tmargin-left: -" + pyWidthLeft +
      "\n\t}\n";
      
      // CSS for when the left panel's query comes first: padding is removed and columns 2 and 3
      // each take 50% width.
      String sThreeColLeftSideMedia = "\n" + 
      "\t" + strippedPyName + " {\n" + 
      "\t\tpadding: 0;\n" + 
      "\t}\n" + 
      "\t" + strippedPyName + "> .column-1 {\n" +
      "\t\tpadding-left: 0;\n" +
      "\t\tpadding-right:0;\n" +
      "\t}\n" + 
      "\t" + strippedPyName + "> .column-2 {\n" +
      "\t\tmargin-left: 0;\n" +
      "\t\twidth: 50%;\n" + 
      "\t\tright: 0;\n" +
      "\t\tposition: static;\n" + 
      "\t}\n" + 
      "\t" + strippedPyName + "> .column-3 {\n" +
      "\t\tmargin-right: 0;\n" +
      "\t\twidth: 50%;\n" + 
      "\t}\n";

      // Only this three-column type gets widths and offsets; other three-column types keep just
      // the base declarations.
      if ("three-col-sidebar-main-sidebar".equals(templateType))
      {
        // Both sidebars' widths are reserved as container padding, and column-1 gets each side's
        // spacing.
        styleContentString += "\n\tpadding-left: "  + pyWidthLeft + "\n\tpadding-right: " + pyWidthRight;
        
        styleItem1String += "\n\tpadding-left: "     + pySpacingLeft + "\n\tpadding-right: " + pySpacingRight;
        
        styleItem2String += "\n\tmargin-left: -100%;"     + 
                            "\n\twidth: "     + pyWidthLeft     + 
                            "\n\tright: "     + pyWidthLeft     + 
                            "\n\tpadding-left: 0.5em;";
                            
        styleItem3String += "\n\twidth: "      + pyWidthRight    + 
                            "\n\tmargin-right: -"    + pyWidthRight;
      }

      // Container and columns 1 to 3 are written in order, each closed here.
      cssDoc.append(styleContentString).append("\n}\n");
      cssDoc.append(styleItem1String).append("\n}\n");
      cssDoc.append(styleItem2String).append("\n}\n");
      cssDoc.append(styleItem3String).append("\n}\n");
      cssDoc.append(strippedPyName).append(" > .content-item > .content-inner {\n\tdisplay:block;\n}\n");
      
      if(!bDoNotUseMediaQuery)
      {
        ClipboardPage cpMediaQueryLeft = pgLeftPanel.getPage(".pyMedia(1)");
        ClipboardPage cpMediaQueryRight = pgRightPanel.getPage(".pyMedia(1)");
        // When both side panels have media queries, the one with the larger max-width is emitted first
        if("true".equals(pyIsMediaEnabledLeft) && "true".equals(pyIsMediaEnabledRight))
        {
          // Stays 0 if the left query has no max-width condition; otherwise the first max-width
          // condition found wins because of the break.
          Double pyMaxwidthLeft = new Double(0);
          ClipboardProperty pyconditions = cpMediaQueryLeft.getProperty(".pyConditions");
          Iterator<ClipboardProperty> pyconditionsItorator = pyconditions.iterator();
          while(pyconditionsItorator.hasNext())
          {
            ClipboardProperty pyconditionsProp = pyconditionsItorator.next();
            ClipboardPage conditionPage = pyconditionsProp.getPageValue();
            if("max-width".equals(conditionPage.getString("pyFeature")))
            {
              pyMaxwidthLeft = conditionPage.getDouble("pyValue");
              break;
            }
          }
          
          // Same search for the right panel, with the same default of 0.
          Double pyMaxwidthRight = new Double(0);
          pyconditions = cpMediaQueryRight.getProperty(".pyConditions");
          pyconditionsItorator = pyconditions.iterator();
          while(pyconditionsItorator.hasNext())
          {
            ClipboardProperty pyconditionsProp = pyconditionsItorator.next();
            ClipboardPage conditionPage = pyconditionsProp.getPageValue();
            if("max-width".equals(conditionPage.getString("pyFeature")))
            {
              pyMaxwidthRight = conditionPage.getDouble("pyValue");
              break;
            }
          }

          // For left 768 and right 1024, the right query is emitted with the right-side CSS, then
          // the left with sDefaultMedia. If both max-widths are equal, including both being 0,
          // only the left query is emitted, with sDefaultMedia.
          if(pyMaxwidthRight > pyMaxwidthLeft)
          {
            CSSGenMediaQuery.execute(cssDoc, skinPage, isRTL, cssCache, property, cpMediaQueryRight, addToCache, sThreeColRightSideMedia);
            CSSGenMediaQuery.execute(cssDoc, skinPage, isRTL, cssCache, property, cpMediaQueryLeft, addToCache, sDefaultMedia);
          }
          else if(pyMaxwidthRight < pyMaxwidthLeft)
          {
            CSSGenMediaQuery.execute(cssDoc, skinPage, isRTL, cssCache, property, cpMediaQueryLeft, addToCache, sThreeColLeftSideMedia);
            CSSGenMediaQuery.execute(cssDoc, skinPage, isRTL, cssCache, property, cpMediaQueryRight, addToCache, sDefaultMedia);
          }
          else
          {
            CSSGenMediaQuery.execute(cssDoc, skinPage, isRTL, cssCache, property, cpMediaQueryLeft, addToCache, sDefaultMedia);
          }
        }
        else if("true".equals(pyIsMediaEnabledLeft))
        {
          // With only one panel enabled there is nothing to compare, and that panel's query
          // carries its own side-specific CSS.
          CSSGenMediaQuery.execute(cssDoc, skinPage, isRTL, cssCache, property, cpMediaQueryLeft, addToCache, sThreeColLeftSideMedia);
        }
        else if("true".equals(pyIsMediaEnabledRight))
        {
          CSSGenMediaQuery.execute(cssDoc, skinPage, isRTL, cssCache, property, cpMediaQueryRight, addToCache, sThreeColRightSideMedia);
        }
      }
    }
  }
}
