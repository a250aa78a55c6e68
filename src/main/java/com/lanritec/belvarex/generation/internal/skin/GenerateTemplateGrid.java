/*
 * Builds the CSS for one grid style of a skin and appends it to cssDoc. It first resolves each
 * style page under localPage, swapping in the general default page whenever a page sets
 * .pyUseDefault. It then emits responsive list, drop or hidden rules for each enabled breakpoint,
 * and finally the base rules for odd and even rows, outer and interior borders, and column
 * headers. Each resolved page is kept in step with a property path string built from the property
 * prefix, and both are passed to CSSGen.pzGetCSS, which writes declarations into the rule
 * currently open. In the base section most rules are closed by the "\n}" that begins the next
 * append, so the order of appends must be kept.
 */
package com.lanritec.belvarex.generation.internal.skin;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.Iterator;
import java.util.Map;

/**
 * This class generates the CSS for a grid style of a skin.
 */

public final class GenerateTemplateGrid extends SkinUtilities
{
  /**
   * The initializer passes the id string to ModuleVersion.register when the class loads and keeps
   * the returned value; no code in this class reads the field.
   */
  private static final String VERSION = ModuleVersion.register("$Id: GenerateTemplateGrid.java 187164 2016-04-12 20:02:33Z SampleUser $");

  /**
   * cssDoc receives all output. skinPage, isRTL and cssCache are forwarded unchanged to every
   * CSSGen and CSSGenMediaQuery call. property is the path prefix of this grid style inside the
   * skin, and localPage is the grid style page itself. cssCache is also read directly for the
   * "doNotUseMediaQuery" and "GeneralLabelsTextLabelProp" entries.
   */
  public static void execute(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {

    // Spaces become underscores so the name can serve as a CSS class, for example "My Grid"
    // becomes "My_Grid". Only the three built-in names listed are lowercased, so "Default" becomes
    // "default" while "MyGrid" keeps its case.
    String styleName = localPage.getString(".pyName").replace(' ','_');
      if("Default".equals(styleName) || "Transparent".equals(styleName) || "Spreadsheet".equals(styleName))
          styleName = styleName.toLowerCase();
      
      // The flag turns on only when the cache entry equals the String "true". Any other value, or
      // a Boolean object, leaves media queries enabled.
      boolean bDoNotUseMediaQuery = false;
      if(cssCache.get("doNotUseMediaQuery") !=null && "true".equals(cssCache.get("doNotUseMediaQuery")))
          bDoNotUseMediaQuery = true;

    //localpage = this refers to grid theme in the layoutgroup
    //skinpage = refers to skin

      ClipboardPage general = localPage.getPage(".pyStyles(General)");
    // Row styles are read from pyStyles(Rows), but the odd and even path strings built further
    // down use the segment pyStyles(Row).
    ClipboardPage row = localPage.getPage(".pyStyles(Rows)");


    // Each page fetched below is paired with a path string naming where it sits under property.
    // For a prefix "P", this one is "P.pyStyles(General).pyBackground(Default)". CSSGen receives
    // both the page and its path.
    ClipboardPage defaultBackground = general.getPage(".pyBackground(Default)");
    String defaultBackgroundProp = property + ".pyStyles(General).pyBackground(Default)";

    ClipboardPage defaultText = general.getPage(".pyText(Default)");
    String defaultTextProp = property + ".pyStyles(General).pyText(Default)";

    ClipboardPage defaultBorder = general.getPage(".pyBorder(Default)");
    String defaultBorderProp = property + ".pyStyles(General).pyBorder(Default)";

    ClipboardPage headers = localPage.getPage(".pyStyles(Headers)");

    ClipboardPage colHeadBg = headers.getPage(".pyBackground(Column)");
    String colHeadBgProp = property + ".pyStyles(Headers).pyBackground(Column)";

    ClipboardPage colBordHeader = headers.getPage(".pyBorder(Column)");
    String colBordHeaderProp = property + ".pyStyles(Headers).pyBorder(Column)";

    ClipboardPage generalBorderOuter = general.getPage(".pyBorder(Outer)");
    ClipboardPage generalBordCell = general.getPage(".pyBorder(Cell)");
    String generalBordCellProp = property + ".pyStyles(General).pyBorder(Cell)";

    ClipboardPage headerColText = headers.getPage(".pyText(Column)");
    String headerColTextProp = property + ".pyStyles(Headers).pyText(Column)";

    String generalBorderOuterProp = property + ".pyStyles(General).pyBorder(Outer)";
    // Whenever a specific page sets .pyUseDefault, the page and its path are swapped together for
    // the general default. This keeps CSSGen's path pointing at the page whose values are actually
    // used.
    if (generalBorderOuter.getBoolean(".pyUseDefault") ) {
        generalBorderOuter = defaultBorder;
        generalBorderOuterProp = defaultBorderProp;
    }
    
    if ( colBordHeader.getBoolean(".pyUseDefault") ) {
        colBordHeader = defaultBorder;
        colBordHeaderProp = defaultBorderProp;
    }
    
    if ( colHeadBg.getBoolean(".pyUseDefault") ) {
        colHeadBg = defaultBackground;
        colHeadBgProp = defaultBackgroundProp;
    }
        
    if ( generalBordCell.getBoolean(".pyUseDefault") ) {
        generalBordCell = defaultBorder;
        generalBordCellProp = defaultBorderProp;
    }
    
    if ( headerColText.getBoolean(".pyUseDefault") ) {
        headerColText = defaultText;
        headerColTextProp = defaultTextProp;
    }

    //Check if the Interior Lines value is same then use this only one value for all the Interior borders.
    boolean cellBordSame = "true".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, generalBordCell, ".pySame"));
    //set pyTop.* pyBottom.* pyLeft.* pyRight.* values for interior lines
    if(cellBordSame) {
            //create a new clipboard page, since we don't want to alter the cached page
            generalBordCell = generalBordCell.copy();
      // The copy is marked not-same and the single colour, style and width are then written onto
      // each of the four sides, so the copy carries identical per-side values. The cached original
      // keeps its own settings.
      generalBordCell.putString(".pySame", "false");
      // These three values are read once and reused for the top, bottom, left and right
      // sub-properties below.
      String color = generalBordCell.getString(".pyColor");
      String style = generalBordCell.getString(".pyStyle");
      String width = generalBordCell.getString(".pyWidth");

      generalBordCell.putString(".pyTop.pyColor",color);
      generalBordCell.putString(".pyTop.pyStyle",style);
      generalBordCell.putString(".pyTop.pyWidth",width);
      generalBordCell.putString(".pyBottom.pyColor",color);
      generalBordCell.putString(".pyBottom.pyStyle",style);
      generalBordCell.putString(".pyBottom.pyWidth",width);
      generalBordCell.putString(".pyLeft.pyColor",color);
      generalBordCell.putString(".pyLeft.pyStyle",style);
      generalBordCell.putString(".pyLeft.pyWidth",width);
      generalBordCell.putString(".pyRight.pyColor",color);
      generalBordCell.putString(".pyRight.pyStyle",style);
      generalBordCell.putString(".pyRight.pyWidth",width);
    }


    //  without media queries the grid style is always displayed
    if (bDoNotUseMediaQuery) {
        // This rule is keyed by styleName and is written only when media queries are switched off.
        // In that case the whole media loop below is skipped.
        cssDoc.append( styleName + " {\n\tdisplay:block;\n}" );
    }

    //generate media query only when doNotUseMediaQuery property on layoutgroup is false.
    if(!bDoNotUseMediaQuery && general.getIfPresent("pyIsMediaEnabled") != null && "true".equals(general.getString("pyIsMediaEnabled"))) {
        //find pyMedia from general page - it should be non-empty when media enabled attribute is set to true
        Iterator<ClipboardProperty> pymedias = general.getProperty(".pyMedia").iterator();
        // One buffer is shared by all breakpoints. Each branch clears it with setLength(0) before
        // building, so the content of one media page never leaks into the next.
        StringBuilder csscontent = new StringBuilder(512);
        // Each entry of .pyMedia is a media page. Only pages with both pyIsEnabled and
        // pyIsVisibleAtBreakpoint equal to "true" produce output, and each such page produces at
        // most one CSSGenMediaQuery call.
        while (pymedias.hasNext()){
            ClipboardProperty mediaPgProperty = pymedias.next();
            // The page value holds this breakpoint's settings. mediaPgProperty is still needed for
            // indexOf() when the paths below are built.
            ClipboardPage mediaPage = mediaPgProperty.getPageValue();
            //isenabled property on the media page determines if media is set
            if ("true".equals(mediaPage.getString("pyIsEnabled")) && "true".equals(mediaPage.getString("pyIsVisibleAtBreakpoint"))) {
                // get the property on the media page which determines grid radio buttons list|drop|hidden
                if ("list".equals(mediaPage.getString("pyGridRadioButtons"))) {
                    //reset contents
                    csscontent.setLength(0);
                    // The list view styles live under pyGridStyles(1) of the media page. Their
                    // paths embed the media index, so index 2 gives
                    // "P.pyStyles(General).pyMedia(2).pyGridStyles(1).pyBorder(Default)".
                    ClipboardPage primaryCellBorder = mediaPage.getPage(".pyGridStyles(1).pyBorder(Default)");
                    String primaryCellBorderProp = property + ".pyStyles(General).pyMedia("+ mediaPgProperty.indexOf()+").pyGridStyles(1).pyBorder(Default)";
                    ClipboardPage primaryCellBackground = mediaPage.getPage(".pyGridStyles(1).pyBackground(Default)");
                    String primaryCellBackgroundProp = property + ".pyStyles(General).pyMedia("+ mediaPgProperty.indexOf()+").pyGridStyles(1).pyBackground(Default)";
                    ClipboardPage rowlistBorder = mediaPage.getPage(".pyGridStyles(1).pyBorder(Row)");
                    String rowlistBorderProp = property + ".pyStyles(General).pyMedia("+ mediaPgProperty.indexOf()+").pyGridStyles(1).pyBorder(Row)";
                    ClipboardPage labelsPage = mediaPage.getPage(".pyGridStyles(1).pyLabels(Default)");
                    // Like the general pages, each media page that sets .pyUseDefault falls back
                    // to the general default border or background, with its path swapped too.
                    if ( primaryCellBorder.getBoolean(".pyUseDefault") ) {
                        primaryCellBorder = defaultBorder;
                        primaryCellBorderProp = defaultBorderProp;
                    }
                    if ( rowlistBorder.getBoolean(".pyUseDefault") ) {
                            rowlistBorder = defaultBorder;
                            rowlistBorderProp = defaultBorderProp;
                    }

                    if ( primaryCellBackground.getBoolean(".pyUseDefault") ) {
                      primaryCellBackground = defaultBackground;
                      primaryCellBackgroundProp = defaultBackgroundProp;
                    }

                    // A position of "none", matched case-insensitively, removes the cell padding
                    // and suppresses the header label pseudo-element. Any other value reserves
                    // labelWidth for the label.
                    String labelPosition = labelsPage.getString(".pyLabelPos");

                    // The width is read as a double, so it is printed with a decimal point. A
                    // width of 40 and unit "px" become "padding-left:40.0px;".
                    double labelWidth = labelsPage.getDouble(".pyLabelWidth");
                    String labelWidthUnit = labelsPage.getString(".pyLabelWidthUnit");
                    // hide other data
                    csscontent.append("\n .template-component.layout-grid-wrapper.grid-responsive.").append(styleName).append(" ").append(".layout-grid."+styleName)
                    .append(" > tbody > tr.grid-row > td[data-grid-importance='other'],\n .template-component.layout-grid-wrapper.grid-responsive.").append(styleName).append(" ").append(".layout-grid."+styleName)
                    .append(" > thead > tr > th[data-grid-importance='other']{\n\t\tdisplay:none;\n}");

                    // Set the width of the table to auto when the layout width is not set to percent
                    csscontent.append("\n .template-component.layout-grid-wrapper.grid-responsive:not(.layout-percent).").append(styleName).append(" ").append(".layout-grid."+styleName)
                    .append(" {\n\t\twidth:auto !important;\n}");

                    //hide the first cell in other too (usually blank data if there are 2 rows,
                    // so we don't see a duplicate thead/tbody border)
                    csscontent.append("\n .template-component.layout-grid-wrapper.grid-responsive.").append(styleName).append(" ").append(".layout-grid."+styleName)
                            .append(" > tbody > tr.grid-row > td[data-grid-importance='other']:first-child,\n .template-component.layout-grid-wrapper.grid-responsive.").append(styleName).append(" ").append(".layout-grid."+styleName)
                            .append(" > thead > tr > th[data-grid-importance='other']:first-child{\n\t\tdisplay:none;\n}");

                    //procedure to control the display of frozen column in list view
                        csscontent.append("\n .template-component.layout-grid-wrapper.grid-responsive.").append(styleName).append(" ")
                          .append(".layout-grid."+styleName)
                          .append(" > tbody > tr.grid-row > td[data-grid-importance='other']:first-child div, .template-component.layout-grid-wrapper.grid-responsive.")
                          .append(styleName)
                          .append(" ")
                          .append(".layout-grid."+styleName)
                          .append(" > tbody > tr.grid-row > td[data-grid-importance='other']:first-child span, .template-component.layout-grid-wrapper.grid-responsive.")
                            .append(styleName)
                            .append(" ")
                            .append(".layout-grid."+styleName)
                            .append(" > thead > tr > th[data-grid-importance='other']:first-child div, .template-component.layout-grid-wrapper.grid-responsive.").append(styleName).append(" ")
                            .append(".layout-grid."+styleName)
                            .append(" > thead > tr > th[data-grid-importance='other']:first-child span {\n\t\tdisplay:none;\n\t}");
                    // borders for secondary columns
                    csscontent.append("\n .template-component.layout-grid-wrapper.grid-responsive.").append(styleName).append(" ").append(".layout-grid."+styleName)
                    .append(" > tbody > tr.grid-row > td[data-grid-importance='secondary']{\n\t\tborder-left:none;\n\t}");
                    // display stuff block style
                    csscontent.append("\n .template-component.layout-grid-wrapper.grid-responsive.").append(styleName).append(" .layout-grid, .template-component.layout-grid-wrapper.grid-responsive.")
                      .append(styleName).append(" ").append(".layout-grid."+styleName).append(" > tbody > tr.grid-row, .template-component.layout-grid-wrapper.grid-responsive.").append(styleName).append(" ").append(".layout-grid."+styleName).append(" tbody, .template-component.layout-grid-wrapper.grid-responsive.").append(styleName)
                        .append(" ").append(".layout-grid."+styleName).append(" > tbody > tr.grid-row > td{\n\t\tdisplay: block;\n\t\twidth:100% !important;\n\t}");
                    // These duplicates of the block-display selectors carry an .ie ancestor prefix
                    // and float the table, rows and cells left instead.
                    csscontent.append("\n .ie .template-component.layout-grid-wrapper.grid-responsive.").append(styleName).append(" .layout-grid, .ie .template-component.layout-grid-wrapper.grid-responsive.")
                            .append(styleName).append(" ").append(".layout-grid."+styleName).append(" > tbody > tr.grid-row,  .ie .template-component.layout-grid-wrapper.grid-responsive.").append(styleName).append(" ").append(".layout-grid."+styleName).append(" ,  .ie .template-component.layout-grid-wrapper.grid-responsive.").append(styleName).append(" ").append(".layout-grid."+styleName).append(" > tbody > tr.grid-row > td {\n\t\tfloat:left;\n\t}");
                    // This rule is left open. Both branches of the label-position test below
                    // append the closing brace, so a new branch must close it too.
                    csscontent.append("\n .template-component.layout-grid-wrapper.grid-responsive.").append(styleName).append(" ").append(".layout-grid."+styleName)
                    .append(" > tbody > tr.grid-row > td{\n\t\tposition: relative;\n\t\theight:auto !important;");

                    // datalabel for secondary stuff
                    if(labelPosition.equalsIgnoreCase("none")){
                        // With no label column, the cell content starts at the left edge.
                        csscontent.append("\n\t\tpadding-left:0;");
                        csscontent.append("\n\t}");
                    } else {
                        // The padding matches the label width so the label drawn by the :before
                        // rule below sits beside the value rather than over it.
                        csscontent.append("\n\t\tpadding-left:" + Double.toString(labelWidth)+ labelWidthUnit + ";");
                        csscontent.append("\n\t}");

                        // The :before pseudo-element prints the cell's data-grid-header-label
                        // attribute as the label. It is absolutely positioned 6px from the left
                        // and limited to half the cell width.
                        csscontent.append("\n .template-component.layout-grid-wrapper.grid-responsive.").append(styleName).append(" ").append(".layout-grid."+styleName)
                            .append(" > tbody > tr.grid-row > td[data-grid-importance='secondary']:before {\n\t\tcontent: attr(data-grid-header-label);")
                            .append("\n\t\tposition: absolute;\n\t\tleft: 6px;\n\t\theight:auto !important ;\n\t\tpadding-right: 10px;\n\t\twhite-space: normal;width:50%;}");
                    }
                    // hide thead style
                    csscontent.append("\n .template-component.layout-grid-wrapper.grid-responsive.").append(styleName).append(" ").append(".layout-grid."+styleName)
                    .append(" > thead > tr > th{\n\t\tdisplay: none;\n\t")
                    .append("\n\t\tborder:0 none;\n\t}");
                    // primary stuff

                    csscontent.append("\n .template-component.layout-grid-wrapper.grid-responsive.").append(styleName).append(" ").append(".layout-grid."+styleName)
                    .append(" > tbody > tr.grid-row > td[data-grid-importance='primary'] {\n\t\tpadding-left: 5px;\n\t}");

                    // A second rule for primary cells receives only the background from CSSGen. It
                    // is separate from the padding rule just above.
                    csscontent.append("\n .template-component.layout-grid-wrapper.grid-responsive.").append(styleName).append(" ").append(".layout-grid."+styleName)
                    .append(" > tbody > tr.grid-row > td[data-grid-importance='primary'] {");
                    // An empty variant string is passed here, while the base row rules use
                    // "BackgroundColor".
                    CSSGen.pzGetCSS(csscontent, skinPage, isRTL, cssCache, primaryCellBackgroundProp, "pzGetCSSBackground", "", primaryCellBackground);
                    csscontent.append("\n\t\t}");

                    csscontent.append("\n .template-component.layout-grid-wrapper.grid-responsive.").append(styleName).append(" ").append(".layout-grid."+styleName)
                    .append(" > tbody > tr.grid-row {");
                    // The row gets the row list border, followed by a bottom margin built from two
                    // media page values.
                    CSSGen.pzGetCSS(csscontent, skinPage, isRTL, cssCache, rowlistBorderProp,"pzGetCSSBorder", "", rowlistBorder);
                    // The integer indent is joined with a unit string, so 10 and "px" give
                    // "margin-bottom:10px;".
                    csscontent.append("\n\t\tmargin-bottom:" + mediaPage.getInteger(".pyGridStyles(1).pyIndent") + mediaPage.getString(".pyGridStyles(1).pyWindowHeightUnit") + ";");
                    csscontent.append("\n\t}");

                    csscontent.append("\n .template-component.layout-grid-wrapper.grid-responsive.").append(styleName).append(" ").append(".layout-grid."+styleName)
                    .append(" > tbody > tr.grid-row > td[data-grid-importance='primary'] {");
                    // Primary cells get their own border, taken from the media page or from the
                    // general default.
                    CSSGen.pzGetCSS(csscontent, skinPage, isRTL, cssCache, primaryCellBorderProp,"pzGetCSSBorder", "", primaryCellBorder);
                    csscontent.append("\n\t}");
                    // cancel out some presentational stuff for list view
                    csscontent.append("\n .template-component.layout-grid-wrapper.grid-responsive.").append(styleName).append(" ").append(".layout-grid."+styleName).append(" > tbody > tr.grid-row")
                    .append(" {\n\t\tpadding: 0;\n\t}");

                    // The interior cell border, after any .pySame expansion, is applied with the
                    // TopLine variant between adjacent primary cells of the first row.
                    csscontent.append("\n .template-component.layout-grid-wrapper.grid-responsive.").append(styleName).append(" ").append(".layout-grid."+styleName)
                    .append(" > tbody > tr.grid-row:first-child > td[data-grid-importance='primary'] + td[data-grid-importance='primary']{");
                    CSSGen.pzGetCSS(csscontent, skinPage, isRTL, cssCache, generalBordCellProp, "pzGetCSSBorder", "TopLine", generalBordCell);
                    csscontent.append("\n\t}");

                    csscontent.append("\n .template-component.layout-grid-wrapper.grid-responsive.").append(styleName).append(" ").append(".layout-grid."+styleName)
                    .append(" > tbody > tr.grid-row:first-child > td[data-grid-importance='secondary'] + td[data-grid-importance='secondary']{");
                    // The same TopLine border is applied between adjacent secondary cells.
                    CSSGen.pzGetCSS(csscontent, skinPage, isRTL, cssCache, generalBordCellProp, "pzGetCSSBorder", "TopLine", generalBordCell);
                    csscontent.append("\n\t}");


                    //compose css for transform format
                    if(!"".equals(mediaPage.getString("pyFormat"))) {
                        // A non-empty pyFormat names a format whose body text styles the secondary
                        // cell labels. An empty value skips this whole block.
                        String transformFormatName = mediaPage.getString("pyFormat").trim();
                        csscontent.append("\n .template-component.layout-grid-wrapper.grid-responsive.").append(styleName)
                          .append(" ").append(".layout-grid."+styleName).append(" > tbody > tr.grid-row >")
                          .append("  td[data-grid-importance='secondary']:before {");
                        // Both the format's clipboard property and its page are looked up by name
                        // in the skin's .pyElements(4). The property supplies the index and the
                        // page supplies the styles.
                        ClipboardProperty formatPageProperty = getFormatPgPropertyByName(skinPage.getPage(".pyElements(4)"), transformFormatName);
                        ClipboardPage transformFormatPage = getFormatByName(skinPage.getPage(".pyElements(4)"), transformFormatName);
                        //find body style text
                        ClipboardPage bodyPg = transformFormatPage.getPage(".pyStyles(Body)");
                        ClipboardPage bodyText = bodyPg.getPage(".pyText(Default)");
                        int pageIndex = formatPageProperty.indexOf();
                        // The cached label path is rewritten so that its ".pyFormats(n)" or
                        // ".pyInheritedFormats(n)" segment points at the chosen format. With a
                        // grandparent property named pyFormats and index 5, "A.pyFormats(3).B"
                        // becomes "A.pyFormats(5).B".
                        String bodyTextProp = ((String)cssCache.get("GeneralLabelsTextLabelProp")).replaceAll("\\.py(?:Inherited)?Formats\\(\\d+\\)","." + transformFormatPage.getParentProperty().getParentProperty().getName() + "(" + pageIndex + ")");

                        // Eight text aspects of the format's body text are written into the
                        // :before rule opened above, all sharing one path. The brace appended
                        // after them closes that rule.
                        CSSGen.pzGetCSS(csscontent, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontColor","",bodyText);
                        CSSGen.pzGetCSS(csscontent, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontFamily","",bodyText);
                        CSSGen.pzGetCSS(csscontent, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontSize","",bodyText);
                        CSSGen.pzGetCSS(csscontent, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontWeight","",bodyText);
                        CSSGen.pzGetCSS(csscontent, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSTextDecoration","",bodyText);
                        CSSGen.pzGetCSS(csscontent, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSTextTransform","",bodyText);
                        CSSGen.pzGetCSS(csscontent, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontAlign","",bodyText);
                        CSSGen.pzGetCSS(csscontent, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSCustomAttributes","",bodyText);

                        csscontent.append("\n\t}");
                    }
                    String finalcssContent = csscontent.toString();
                    // The finished list view content is passed, together with cssDoc and the media
                    // page, so the rules are tied to this breakpoint. Every branch passes false
                    // here.
                    CSSGenMediaQuery.execute(cssDoc, skinPage, isRTL, cssCache, property, mediaPage, false, finalcssContent);
                }//radio button property is set to 'list'
                else if ("drop".equals(mediaPage.getString("pyGridRadioButtons"))) {
                    //reset contents
                    csscontent.setLength(0);

                    // hide other data
                    csscontent.append("\n .template-component.layout-grid-wrapper.grid-responsive.").append(styleName).append(" ").append(".layout-grid."+styleName)
                        .append(" > tbody > tr.grid-row >  td[data-grid-importance='other'],\n .template-component.layout-grid-wrapper.grid-responsive.").append(styleName).append(" ").append(".layout-grid."+styleName)
                        .append(" > thead > tr th[data-grid-importance='other']{\n\t\tdisplay:none;\n}");


                    // hide other header
                    csscontent.append("\n .template-component.layout-grid-wrapper.grid-responsive.").append(styleName).append(" ").append(".layout-grid."+styleName)
                    .append(" > tbody > tr.grid-row >  td[data-grid-importance='other']:first-child, .template-component.layout-grid-wrapper.grid-responsive.").append(styleName).append(" ").append(".layout-grid."+styleName)
                    .append(" > thead > tr > th[data-grid-importance='other']:first-child{\n\tdisplay: none\n}");

                    //procedure to control the display of frozen column in drop view
                      csscontent.append("\n .template-component.layout-grid-wrapper.grid-responsive.").append(styleName).append(" ")
                              .append(".layout-grid."+styleName)
                              .append(" > tbody > tr.grid-row >  td[data-grid-importance='other']:first-child div, .template-component.layout-grid-wrapper.grid-responsive.")
                              .append(styleName)
                              .append(" ")
                              .append(".layout-grid."+styleName)
                              .append(" > tbody > tr.grid-row >  td[data-grid-importance='other']:first-child span, .template-component.layout-grid-wrapper.grid-responsive.")
                              .append(styleName)
                              .append(" ")
                              .append(".layout-grid."+styleName)
                              .append(" > thead > tr > th[data-grid-importance='other']:first-child div, .template-component.layout-grid-wrapper.grid-responsive.").append(styleName).append(" ")
                              .append(".layout-grid."+styleName)
                              .append(" > thead > tr > th[data-grid-importance='other']:first-child span{\n\t\tdisplay:none;\n\t}");

                    // The drop view only hides the "other" columns and their first-child content;
                    // it gets no border, label or layout rules.
                    String finalcssContent = csscontent.toString();
                    CSSGenMediaQuery.execute(cssDoc, skinPage, isRTL, cssCache, property, mediaPage, false, finalcssContent);
                } //when radio button property value set to 'drop' value
                else if ("hidden".equals(mediaPage.getString("pyGridRadioButtons"))) {
                    //reset contents
                    csscontent.setLength(0);

                    // styles for grid hidden mode
                    csscontent.append(styleName + " {\n\tdisplay:none;\n}");
                    // The hidden view emits a single rule keyed by styleName that hides it at this
                    // breakpoint.
                    String finalcssContent = csscontent.toString();
                    CSSGenMediaQuery.execute(cssDoc, skinPage, isRTL, cssCache, property, mediaPage, false, finalcssContent);
                }
            }
        }
    }

    // Odd rows follow the same fallback pattern as the general pages: the page and its path switch
    // to the default background together.
    ClipboardPage rowBgOdd = row.getPage(".pyBackground(Odd)");
    String rowBgOddProp = property + ".pyStyles(Row).pyBackground(Odd)";
    if(rowBgOdd.getBoolean(".pyUseDefault")) {
        rowBgOdd = defaultBackground;
        rowBgOddProp = defaultBackgroundProp;
    }

    // The flag records whether odd text fell back to the default text page. It decides whether the
    // extra font properties after the odd row rule are written.
    boolean bUseDefaultForRowTextOdd = false;
    ClipboardPage rowTextOdd = row.getPage(".pyText(Odd)");
    String rowTextOddProp = property + ".pyStyles(Row).pyText(Odd)";
    if(rowTextOdd.getBoolean(".pyUseDefault")) {
        bUseDefaultForRowTextOdd = true;
        rowTextOdd = defaultText;
        rowTextOddProp = defaultTextProp;
    }

    // The even-row variables start as null and are assigned in both branches of the .pySame test,
    // so they are never null by the time they are used.
    boolean bUseDefaultForRowTextEven = false;
    ClipboardPage rowTextEven = null;
    String rowTextEvenProp = null;

    ClipboardPage rowBgEven = null;
    String rowBgEvenProp = null;

    // If "Same" style radio_button is set to True, then ".pyText(Even)" and ".pyBackground(Even)" properties will be set
    if (row.getBoolean(".pySame")) {
      // When the row .pySame is true, even rows read their own text and background pages, each
      // with its own default fallback.
      rowTextEven = row.getPage(".pyText(Even)");
      rowTextEvenProp = property + ".pyStyles(Row).pyText(Even)";
      if(rowTextEven.getBoolean(".pyUseDefault")) {
          bUseDefaultForRowTextEven = true;
    	  rowTextEven = defaultText;
          rowTextEvenProp = defaultTextProp;
      }

      rowBgEven = row.getPage(".pyBackground(Even)");
      rowBgEvenProp = property + ".pyStyles(Row).pyBackground(Even)";
      if(rowBgEven.getBoolean(".pyUseDefault")) {
    	  rowBgEven = defaultBackground;
          rowBgEvenProp = defaultBackgroundProp;
      }
    } else {
        // "Same" style radio_button is set to False
        rowTextEven = rowTextOdd;
        // Here even rows reuse the odd row pages and paths. bUseDefaultForRowTextEven stays false
        // in this case, so the extra even-row font properties below are never written.
        rowTextEvenProp = rowTextOddProp;

        rowBgEven = rowBgOdd;
        rowBgEvenProp = rowBgOddProp;
    }

    //ODD
    cssDoc.append( "\n .template-component.layout-grid-wrapper").append(".").append( styleName ).append(" ").append(".layout-grid."+styleName).append(" > tbody > tr.grid-row-odd > td {" );
    // Background and custom attributes are written with the "BackgroundColor" variant. Text colour
    // and text custom attributes use an empty variant.
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowBgOddProp, "pzGetCSSBackground","BackgroundColor",rowBgOdd);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowBgOddProp, "pzGetCSSCustomAttributes","BackgroundColor",rowBgOdd);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowTextOddProp, "pzGetCSSFontColor","",rowTextOdd);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowTextOddProp, "pzGetCSSCustomAttributes","",rowTextOdd);

    //Write following properties only if (Text)(Odd) properties are not set to (Exception)
    if (bUseDefaultForRowTextOdd)
    {
    	// Font family, size, weight, decoration and transform are written only when odd text fell
    	// back to the default text page. Otherwise the odd rule carries only colour and custom
    	// attributes.
    	CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowTextOddProp, "pzGetCSSFontFamily","",rowTextOdd);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowTextOddProp, "pzGetCSSFontSize","",rowTextOdd);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowTextOddProp, "pzGetCSSFontWeight","",rowTextOdd);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowTextOddProp, "pzGetCSSTextDecoration","",rowTextOdd);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowTextOddProp, "pzGetCSSTextTransform","",rowTextOdd);
    }

    //EVEN
    cssDoc.append( "\n}\n.template-component.layout-grid-wrapper").append(".").append( styleName ).append(" ").append(".layout-grid."+styleName).append(" > tbody > tr.grid-row-even > td {");
    // The even row rule is opened by the append just before, which also closes the odd row rule
    // with its leading "\n}".
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowBgEvenProp, "pzGetCSSBackground","BackgroundColor",rowBgEven);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowBgEvenProp, "pzGetCSSCustomAttributes","BackgroundColor",rowBgEven);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowTextEvenProp, "pzGetCSSFontColor","",rowTextEven);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowTextEvenProp, "pzGetCSSCustomAttributes","",rowTextEven);

    //Write following properties only if (Text)(Even) properties are not set to (Exception)
    if (bUseDefaultForRowTextEven)
    {
    	// This mirrors the odd-row case, gated on bUseDefaultForRowTextEven.
    	CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowTextEvenProp, "pzGetCSSFontFamily","",rowTextEven);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowTextEvenProp, "pzGetCSSFontSize","",rowTextEven);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowTextEvenProp, "pzGetCSSFontWeight","",rowTextEven);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowTextEvenProp, "pzGetCSSTextDecoration","",rowTextEven);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rowTextEvenProp, "pzGetCSSTextTransform","",rowTextEven);
    }

    // This brace closes the even row rule. The next append opens its rule without a leading brace,
    // unlike the appends that follow it.
    cssDoc.append("\n}");


    // The outer border goes on the grid table. The next append closes this rule and opens the
    // fixed header display area rule, which gets the same border.
    cssDoc.append( "\n .template-component.layout-grid-wrapper." ).append( styleName ).append( " .layout-grid{" );
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, generalBorderOuterProp, "pzGetCSSBorder","",generalBorderOuter);
    cssDoc.append("\n} .template-component.layout-grid-wrapper." ).append( styleName ).append( " .grid-fixed-header .grid-display-area {");
    // The top and left none declarations follow this generated border inside the same rule.
    // Because the later declaration wins in CSS, they override whatever this call writes for those
    // two sides.
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, generalBorderOuterProp, "pzGetCSSBorder","",generalBorderOuter);

    // the display area of the frozen table gets no top and left border
    cssDoc.append("\n\tborder-top: none; " +
    " border-left: none;");

    // The table gets a second rule. When the outer border is not "same", only the top and left
    // sides are written by hand from the per-side width, style and colour values, with "px solid "
    // placed after the width.
    cssDoc.append("\n} .template-component.layout-grid-wrapper." ).append( styleName ).append( " .layout-grid{" );
    // The .pySame value is resolved through CSSGen rather than read from the page directly.
    if("true".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, generalBorderOuter, ".pySame")) ) {
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, generalBorderOuterProp, "pzGetCSSBorder","",generalBorderOuter);
    } else {
        cssDoc.append("\n\tborder-top: " + generalBorderOuter.getString(".pyTop.pyWidth")).append("px solid ")
                .append(generalBorderOuter.getString("pyTop.pyStyle")).append(" ")
                .append(generalBorderOuter.getString(".pyTop.pyColor")).append(";")
              .append("\n\tborder-left: " + generalBorderOuter.getString(".pyLeft.pyWidth")).append("px solid ")
                .append(generalBorderOuter.getString("pyLeft.pyStyle")).append(" ")
                .append(generalBorderOuter.getString(".pyLeft.pyColor")).append(";");
    }

    // Set the top and bottom borders of the fixed header table to zero
    cssDoc.append("\n}\n .template-component.layout-grid-wrapper." ).append( styleName ).append( " .grid-fixed-header .layout-grid{ \n\tborder-top: 0; \n\t" +
    	"\n\tborder-top-color: transparent; border-bottom: 0; \n\t" +
    	"\n\tborder-top-color: transparent;");

    // Interior horizontal lines go on cells of every row that follows another row, using the
    // TopLine variant of the interior cell border.
    cssDoc.append("\n}\n .template-component.layout-grid-wrapper." ).append( styleName ).append( " ").append(".layout-grid."+styleName).append(" > tbody > tr.grid-row + tr.grid-row > td, .template-component.layout-grid-wrapper.").append( styleName ).append( " ").append(".layout-grid."+styleName).append(" "
            + " +  tr.grid-row > td {");
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, generalBordCellProp, "pzGetCSSBorder","TopLine",generalBordCell);
    // Interior vertical lines go between adjacent cells in a row, using the LeftLine variant.
    cssDoc.append("\n}\n .template-component.layout-grid-wrapper." ).append( styleName ).append( " ").append(".layout-grid."+styleName).append(" > tbody > tr.grid-row >  td + td{ ");
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, generalBordCellProp, "pzGetCSSBorder","LeftLine",generalBordCell);

    // shift the fixed header left by the outer left border width plus 2px
    cssDoc.append("\n}\n .template-component.layout-grid-wrapper." ).append( styleName ).append( " .th-fixed-header { \n\tmargin-left: -"+ (2+generalBorderOuter.getInteger(".pyLeft.pyWidth")) ).append("px;" );

    // The rule closed here sets a negative margin, so an outer left width of 1 yields
    // "margin-left: -3px;". This second rule for the same class adds right, top and bottom outer
    // border lines, but no left line.
    cssDoc.append("\n}\n .template-component.layout-grid-wrapper." ).append( styleName ).append( " .th-fixed-header { ");

    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, generalBorderOuterProp, "pzGetCSSBorder","RightLine",generalBorderOuter);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, generalBorderOuterProp, "pzGetCSSBorder","TopLine",generalBorderOuter);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, generalBorderOuterProp, "pzGetCSSBorder","BottomLine",generalBorderOuter);
    // Header cells and the fixed header div inside them share one rule for the column header
    // border.
    cssDoc.append("\n}\n .template-component.layout-grid-wrapper" ).append(".").append( styleName ).append( " ").append(".layout-grid."+styleName).append(" > thead > tr > th , " )
            .append(".template-component.layout-grid-wrapper." ).append( styleName ).append( " ").append(".layout-grid."+styleName).append(" > thead > tr > th > .th-fixed-header{" );

    // When the header border is "same", it is written as four side variants. Otherwise one call
    // with an empty variant is made.
    if("true".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, colBordHeader, ".pySame")) ) {
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, colBordHeaderProp, "pzGetCSSBorder","LeftLine",colBordHeader);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, colBordHeaderProp, "pzGetCSSBorder","TopLine",colBordHeader);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, colBordHeaderProp, "pzGetCSSBorder","RightLine",colBordHeader);
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, colBordHeaderProp, "pzGetCSSBorder","BottomLine",colBordHeader);
    } else {
        CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, colBordHeaderProp, "pzGetCSSBorder","",colBordHeader);
    }
    // no top and bottom borders on the header cells of the fixed header table
    cssDoc.append("\n}\n .template-component.layout-grid-wrapper" ).append(".").append( styleName ).append( " .grid-fixed-header ").append(".layout-grid."+styleName).append(" > thead > tr > th{");
    // The !important flag lets these declarations take precedence over the header borders written
    // in the previous rule for the same cells.
    cssDoc.append("\n\tborder-top: 0px solid transparent !important;"+
    		      "\n\tborder-bottom: 0px solid transparent !important;");

    // header cell background
    cssDoc.append("\n}\n .template-component.layout-grid-wrapper" ).append(".").append( styleName ).append( " ").append(".layout-grid."+styleName).append(" > thead > tr > th, " )
            .append(".template-component.layout-grid-wrapper." ).append( styleName ).append( " ").append(".layout-grid."+styleName).append(" > thead > tr > th > .th-fixed-header{" );
    // The header background uses the "BackgroundColor" variant, the same way the row rules do.
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, colHeadBgProp, "pzGetCSSBackground","BackgroundColor",colHeadBg);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, colHeadBgProp, "pzGetCSSCustomAttributes", "BackgroundColor",colHeadBg);
    // header cell text
    cssDoc.append("\n}\n .template-component.layout-grid-wrapper" ).append(".").append( styleName ).append( " ").append(".layout-grid."+styleName).append(" > thead > tr > th, " )
            .append(".template-component.layout-grid-wrapper." ).append( styleName ).append( " ").append(".layout-grid."+styleName).append(" > thead > tr > th > .th-fixed-header{" );
    // The alignment is copied verbatim from .pyJustify of the resolved header text page, which is
    // the default text page when fallback applies.
    cssDoc.append("text-align: ").append(headerColText.getString(".pyJustify") + ";");
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerColTextProp, "pzGetCSSFontFamily","",headerColText);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerColTextProp, "pzGetCSSFontSize","",headerColText);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerColTextProp, "pzGetCSSFontColor","",headerColText);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerColTextProp, "pzGetCSSFontWeight","",headerColText);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerColTextProp, "pzGetCSSTextDecoration","",headerColText);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerColTextProp, "pzGetCSSTextTransform","",headerColText);
    CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerColTextProp, "pzGetCSSCustomAttributes","",headerColText);
    // This brace closes the header text rule, the last rule opened in the method.
    cssDoc.append("\n}");
  }
}
