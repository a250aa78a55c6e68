/*
 * Builds the flexbox CSS for one dynamic layout format described by a clipboard page and appends
 * it to a shared CSS document. execute reads alignment, stop, label, width and margin values from
 * nested pages and assembles selector-scoped rule strings. It appends them and stores the text in
 * cssCache under a key derived from the page reference. When the format enables media queries, it
 * walks the pyMedia entries, obtains each target format's CSS from the cache or by a recursive
 * execute call, renames its selectors to this format and hands it to CSSGenMediaQuery. cssCache is
 * shared state: its "doNotUseMediaQuery" entry is set during that walk so nested calls reuse
 * cached CSS and skip their own media handling, and is removed afterwards.
 */
package com.lanritec.belvarex.generation.internal.skin;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Generates Flex layout CSS for Dynamic Layout formats.
 */
public final class GenerateFlexDynamicLayout extends SkinUtilities
{
  private final static String VERSION = ModuleVersion.register("$Id: GenerateFlexDynamicLayout.java 201367 2016-06-30 09:01:06Z jsmith $");

  /**
   * cssDoc receives all output. skinPage, isRTL and property are only passed on to the recursive
   * call and to CSSGenMediaQuery. cssCache must be a mutable map shared across calls, because both
   * the cached rules and the recursion flag live in it.
   */
  public static void execute(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    String cssCacheKey = "tmpCSS";

    // For a reference "A.B" the key is "tmpCSSA.BFlex". The media loop rebuilds this exact pattern
    // for the target format, so the two must stay in step.
    cssCacheKey += localPage.getReference() + "Flex";

    String pyName = localPage.getString("pyName").trim();
    // Only spaces are replaced, so " My Format " becomes "my_format". That token is then used in
    // class names such as ".content-my_format" and ".layout-content-my_format".
    String strippedPyName = pyName.replaceAll(" ", "_").toLowerCase();
    
    // Passed to CSSGenMediaQuery; it is false only for the format named "default".
    boolean addToCache = !"default".equals(strippedPyName);

    // The default format is scoped by the bare ".flex" selector and any other by
    // ".flex.content-<name>". The leading newline is part of the text that the breakpoint renaming
    // later searches for.
    String customstyle = "default".equals(strippedPyName) ? "\n.flex" : "\n.flex.content-" + strippedPyName;
    String useStops = "";
    int numStops = 0;

    boolean bDoNotUseMediaQuery = false;
    // The cache stores the flag as the string "true", so any other value leaves media queries
    // enabled.
    if ((cssCache.get("doNotUseMediaQuery") != null) && "true".equals(cssCache.get("doNotUseMediaQuery"))){
      bDoNotUseMediaQuery = true;
  }
    
    // Cached CSS is reused only during a nested call from the media loop. A top-level call always
    // regenerates the rules and overwrites the cache entry.
    if (bDoNotUseMediaQuery && cssCache.containsKey(cssCacheKey)) {
      cssDoc.append((String)cssCache.get(cssCacheKey));
    } else {
      StringBuilder css = new StringBuilder(1024);

    ClipboardPage stylesPage = localPage.getPage(".pyStyles(Default)");
    ClipboardPage alignPage = stylesPage.getPage(".pyAlignment(Default)");

    String heightUnit=alignPage.getString(".pyMinHeightUnit");

    double height = alignPage.getDouble(".pyMinHeight");
    double minWidth = alignPage.getDouble(".pyMinWidth");
    String minWidthUnit=alignPage.getString(".pyMinWidthUnit");
    String vertAlign = alignPage.getString(".pyVertAlign");

    // numStops sizes both arrays, so a negative value throws NegativeArraySizeException. Stops are
    // read 1-based as ".pyStops(1)" up to ".pyStops(numStops)" and stored 0-based.
    numStops = alignPage.getInteger(".pyNumStops");
    useStops = alignPage.getString(".pyUseStops");
    boolean useProportional = alignPage.getBoolean(".pyProportional");

    double[] stopsWidths = new double[numStops];
    String[] stopsUnits = new String[numStops];

    // Grab stop values
    for (int i = 0; i < numStops; i++) {
      int indx = i + 1;
      ClipboardPage stopX = alignPage.getPage(".pyStops(" + indx + ")");
      stopsWidths[i] = stopX.getDouble(".pyWidth");
      stopsUnits[i] = stopX.getString(".pyWidthUnit");
    }

    ClipboardPage labelsPage = stylesPage.getPage(".pyLabels(Default)");
    String labelHorizAlign = labelsPage.getString(".pyHorizAlign");
    String labelPosition = labelsPage.getString(".pyLabelPos");
    double labelWidth = labelsPage.getDouble(".pyLabelWidth");
    String labelWidthUnit = labelsPage.getString(".pyLabelWidthUnit");

    String autoWidth = labelsPage.getString(".pyLabelAutoWidth");

    double labelPadding = labelsPage.getDouble(".pyLabelPadding");
    String labelPaddingUnit = labelsPage.getString(".pyLabelPaddingUnit");


    //Get layout related values
    double layoutWidth = localPage.getDouble(".pyWidth");
    String layoutWidthUnit = localPage.getString(".pyWidthUnit");

    double layoutWidthMin = localPage.getDouble(".pyWidthMin");
    String layoutWidthUnitMin = localPage.getString(".pyWidthUnitMin");

    double layoutWidthMax = localPage.getDouble(".pyWidthMax");
    String layoutWidthUnitMax = localPage.getString(".pyWidthUnitMax");

    //Get Margin Values (Default)
    ClipboardPage marginPage = stylesPage.getPage("pyMargin(Default)");

    String marginUnit = marginPage.getString(".pyUnit");
    double rightMargin = marginPage.getDouble(".pyRightMargin");
    double leftMargin = marginPage.getDouble(".pyLeftMargin");
    double topMargin = marginPage.getDouble(".pyTopMargin");
    double bottomMargin = marginPage.getDouble(".pyBottomMargin");

    // When pySame is true, pyAllMargin replaces all four individual margins.
    if (marginPage.getBoolean(".pySame")) {
      rightMargin = marginPage.getDouble(".pyAllMargin");
      leftMargin = marginPage.getDouble(".pyAllMargin");
      topMargin = marginPage.getDouble(".pyAllMargin");
      bottomMargin = marginPage.getDouble(".pyAllMargin");
    }


    //Map vertical alignment to flex values
    HashMap vertAlignMap = new HashMap();
    // A pyVertAlign value missing from this map yields null, which string concatenation writes as
    // "null".
    vertAlignMap.put("top", "flex-start");
    vertAlignMap.put("middle", "center");
    vertAlignMap.put("bottom", "flex-end");

    // Every rule string below except the auto-width, row and radio/checkbox rules is left open
    // here. It gets declarations added by the branches that follow and is closed with "\n}" just
    // before it is appended, so nothing may be added to them after that closing step.
    String autoWidthDirectionString = "{\n\tflex-direction:row;\n}";
    // Double.toString keeps the decimal point, so a width of 100 with unit "%" is written as
    // "100.0%".
    String flexContentClassString = "{\n\twidth:" + Double.toString(layoutWidth) + layoutWidthUnit + ";";
    String noWrapContentItemString = "";
    String flexContentItemString = customstyle + ">.flex.content-item {";
    String flexSetWidthAutoString = customstyle + ">.flex.set-width-auto {";
    String fieldCaptionString = customstyle + ">.flex.content-item>.field-caption {";
    String removeLeftSpacingWidth = customstyle +">.content-item.remove-left-spacing{";
    String removeRightSpacingWidth = customstyle +">.content-item.remove-right-spacing{";
    String removeAllSpacingWidth = customstyle +">.content-item.remove-all-spacing,"+customstyle +">.content-item.remove-left-spacing.remove-right-spacing{";
    //Set-column
    String flexRowString = customstyle +">.flex.content-item.flex-row{";
    flexRowString += "\n\tflex-direction:row;";
    flexRowString += "\n\talign-items:" + vertAlignMap.get(vertAlign) + ";";
    flexRowString += "\n\tjustify-content:flex-start;";
    flexRowString += "\n}";
    String fieldItemString = customstyle + ">.flex.content-item>.field-item{";

    //min and max values
    if (layoutWidthMin > 0)
      flexContentClassString += "\n\tmin-width:" + Double.toString(layoutWidthMin) + layoutWidthUnitMin + ";";
    else
      flexContentClassString += "\n\tmin-width:0;";

    // A maximum of 0 or less means unbounded, so it is written as "max-width:none".
    if (layoutWidthMax > 0)
      flexContentClassString += "\n\tmax-width:" + Double.toString(layoutWidthMax) + layoutWidthUnitMax + ";";
    else
      flexContentClassString += "\n\tmax-width:none;";

    flexContentClassString += "\n\t display:flex;";

    // A single stop lays the items out as a column
    if ("true".equals(useStops) && numStops == 1) {
      // Exactly one stop stacks the items in a column. Zero stops, several stops or stops turned
      // off all wrap the items in rows.
      flexContentClassString += "\n\tflex-flow:column wrap;\n}";
    } else {
      flexContentClassString += "\n\tflex-flow:row wrap;\n}";
    }

    fieldCaptionString += "\n\ttext-align:" + labelHorizAlign + ";";

    flexContentItemString += "\n\t display:flex;";


    //margins
    String rightMarginString = (rightMargin == 0) ? "0px" : Double.toString(rightMargin) + marginUnit;
    String leftMarginString = (leftMargin == 0) ? "0px" : Double.toString(leftMargin) + marginUnit;
    String topMarginString = (topMargin == 0) ? "0px" : Double.toString(topMargin) + marginUnit;
    String bottomMarginString = (bottomMargin == 0) ? "0px" : Double.toString(bottomMargin) + marginUnit;
    flexContentItemString += "\n\tmargin: " + topMarginString + " " + rightMarginString + " " + bottomMarginString + " " + leftMarginString + ";";

    flexContentItemString += "\n\tpadding:0px;";
    flexContentItemString += "\n\tmin-height:" + Double.toString(height) + heightUnit + ";";
    
    // Selector without the leading newline, used for the IE11 rules
    String formatName = customstyle.replace("\n", "");
    
    if ("true".equals(useStops)) {
      // Item widths subtract the horizontal margins. With left and right margins of 5 and a stop
      // of 50 "%", an item gets "calc(50.0% - 10.0px)". The remove-spacing variants subtract only
      // the margin that is kept, or nothing.
      double totalMarginToCompensate = (rightMargin + leftMargin);
      flexContentItemString += "\n\tmin-width:0;";
      //Set-column
      if (numStops > 1) {
        flexSetWidthAutoString += "\n\tflex-basis:auto ;";
        // In proportional mode every item gets the first stop's width, and the other stops are
        // read but not used.
        if (useProportional) {
          flexContentItemString += "\n\twidth:calc(" + stopsWidths[0] + stopsUnits[0] + " - " + Double.toString(totalMarginToCompensate) + marginUnit + ");";
          removeAllSpacingWidth += "\nwidth:" + (stopsWidths[0]) + stopsUnits[0] + ";";
          removeLeftSpacingWidth += "\n\twidth:calc(" + stopsWidths[0] + stopsUnits[0] + " - " + Double.toString(rightMargin) + marginUnit + ");";
          removeRightSpacingWidth += "\n\twidth:calc(" + stopsWidths[0] + stopsUnits[0] + " - " + Double.toString(leftMargin) + marginUnit + ");";
        } else {
        	// Each stop k gets rules selected by nth-child(numStops n + k). With 3 stops, k=2
        	// gives "3n+2", which matches items 2, 5, 8 and so on, and those items take
        	// stopsWidths[1]. These rules go into css before the main rules, which are appended
        	// further down.
        	for (int k = 1; k <= numStops; k++) {
            String itemconsolidateallwidth = customstyle + ">.content-item:nth-child(" + numStops + "n+" + k + "){ ";
            String itemWidthRemoveAllSpacing = customstyle + ">.content-item.remove-all-spacing:nth-child(" + numStops + "n+" + k + "),"+customstyle + ">.content-item.remove-left-spacing.remove-right-spacing:nth-child(" + numStops + "n+" + k + "){";
            String itemWidthRemoveLeftSpacing = customstyle + ">.content-item.remove-left-spacing:nth-child(" + numStops + "n+" + k + "){";
            String itemWidthRemoveRightSpacing = customstyle + ">.content-item.remove-right-spacing:nth-child(" + numStops + "n+" + k + "){";
            itemconsolidateallwidth += "\n\twidth:calc(" + stopsWidths[k - 1] + stopsUnits[k - 1] + " - " + Double.toString(totalMarginToCompensate) + marginUnit + ");";
            itemWidthRemoveAllSpacing += "\n\twidth:" + (stopsWidths[k - 1]) + stopsUnits[k - 1] + ";";
            itemWidthRemoveLeftSpacing += "\n\twidth:calc(" + stopsWidths[k - 1] + stopsUnits[k - 1] + " - " + Double.toString(rightMargin) + marginUnit + ");";
            itemWidthRemoveRightSpacing += "\n\twidth:calc(" + stopsWidths[k - 1] + stopsUnits[k - 1] + " - " + Double.toString(leftMargin) + marginUnit + ");";
            itemconsolidateallwidth += "\n}\n";
            itemWidthRemoveAllSpacing += "\n}\n";
            itemWidthRemoveLeftSpacing += "\n}\n";
            itemWidthRemoveRightSpacing += "\n}\n";
            css.append(itemconsolidateallwidth);
            css.append(itemWidthRemoveAllSpacing);
            css.append(itemWidthRemoveLeftSpacing);
            css.append(itemWidthRemoveRightSpacing);
          }
        }
      } else {
        //Single column -> items take the full width
        flexContentItemString += "\n\twidth:100%;";
        noWrapContentItemString += ("default".equals(strippedPyName))? "\n.safari .flex" : "\n.safari .flex.content-" + strippedPyName;
        noWrapContentItemString += ">.flex.content-item.align-end{\n\talign-self: flex-end;\n}";
        noWrapContentItemString += ("default".equals(strippedPyName))? "\n.safari .flex.auto-width-column" : "\n.safari .flex.auto-width-column.content-" + strippedPyName;
        noWrapContentItemString += ">.flex.content-item.align-end{\n\talign-self: auto;\n}";
        // IE11: sub sections of fixed-height layouts take the full width
        css.append("\n.ie.ie11 .flex.layout-content-" + strippedPyName + ".layout-fixed-height" + ">.content-sub_section{" 
                    + "\n\tflex-basis:100%;max-width:100%;\n}");
      }
    } else if ("false".equals(useStops)) {
      // Only the exact string "false" gives auto widths. Any other useStops value sets no item
      // width here.
      flexContentItemString += "\n\twidth:auto;";
      flexContentItemString += "\n\tmin-width:" + minWidth + minWidthUnit + ";";
    }

    // Clear and style labels
    if ( "none".equals(labelPosition) ) {
      fieldCaptionString += "\n\tdisplay:none;";
      flexContentItemString += "\n\tflex-direction:column;";
      flexContentItemString += "\n\tjustify-content:" + vertAlignMap.get(vertAlign) + ";";
      fieldItemString += "\n\twidth:100%;";
      flexContentItemString += "\n\talign-items:flex-start;";
      fieldCaptionString += "\n\tpadding-right:0px;";
      fieldCaptionString += "\n\tpadding-bottom:0px;";
      fieldCaptionString += "\n\tflex:none;";
      fieldItemString += "\n\tflex:none;";
    } else if ( "left".equals(labelPosition) ) {
      flexContentItemString += "\n\tflex-direction:row;";
      fieldItemString += "\n\tflex:1 1 auto;";
       //Use With Stops
      if ("true".equals(useStops)) {
        // With stops, the caption has a fixed flex basis equal to the label width and no explicit
        // width or padding.
        fieldCaptionString += "\n\tflex:0 0 " + Double.toString(labelWidth) + labelWidthUnit + ";";
       //Use Without Stops
      } else {
        css.append("\n.ie.ie11 " + formatName + ">.flex.content-item>.field-item" + "{\n\tflex-basis:auto;\n}");
        
        //auto width
        if ("true".equals(autoWidth)) {
          // Auto-width labels size to their content and keep only the configured right padding as
          // the gap to the field.
          fieldCaptionString += "\n\tpadding-right:" + Double.toString(labelPadding) + labelPaddingUnit + ";";
          fieldCaptionString += "\n\twidth:auto;";
          fieldCaptionString += "\n\tflex:none;";
        } else {        	
        	/* Fix for IE 11 */
      	  css.append("\n.ie.ie11 " + formatName + ">.flex.content-item>.field-caption {" + "\n\tflex-basis:auto;\n}");
	      fieldCaptionString += "\n\twidth:" + Double.toString(labelWidth) + labelWidthUnit + ";";
          fieldCaptionString += "\n\tflex:0 0 " + Double.toString(labelWidth) + labelWidthUnit + ";";
          fieldCaptionString += "\n\tpadding-right:0px;";
        }
      }

      flexContentItemString += "\n\talign-items:" + vertAlignMap.get(vertAlign) + ";";
      fieldItemString += "\n\twidth:auto;";
      flexContentItemString += "\n\tjustify-content:flex-start;";
      fieldCaptionString += "\n\tpadding-bottom:0px;";
      fieldCaptionString +="\n\tdisplay:block;";

    } else if ( "top".equals(labelPosition) ) {
      flexContentItemString += "\n\tflex-direction:column;";
      fieldCaptionString += "\n\twidth:100%;";
      flexContentItemString += "\n\tjustify-content:" + vertAlignMap.get(vertAlign) + ";";
      fieldCaptionString += "\n\tpadding-bottom:" + Double.toString(labelPadding) + labelPaddingUnit + ";";
      fieldItemString += "\n\twidth:100%;";
      fieldCaptionString += "\n\tflex:none;";
      fieldCaptionString += "\n\tpadding-right:0px;";
      flexContentItemString += "\n\talign-items:flex-start;";
      fieldCaptionString +="\n\tdisplay:block;";

      fieldItemString+="\n\tflex:none;";
    }    
    // All open rule strings are closed here, after every branch has finished adding to them.
    flexContentItemString += "\n}";
    removeLeftSpacingWidth += "\n}";
    removeRightSpacingWidth += "\n}";
    removeAllSpacingWidth += "\n}";
    flexSetWidthAutoString += "\n}";
    fieldCaptionString += "\n}";
    fieldItemString += "\n}";
    String radioWrapFix = customstyle + ">.flex.content-item .radioTable input," + customstyle + ">.flex.content-item #CT >.radioTable input {\n\twidth:auto;\n\tmargin-left:1px;\n}";
    String radioWrapFix2=customstyle + ">.flex.content-item table>tbody>tr>td>.Radio{\n\twidth:auto;\n}";
    String checkboxWrapFix = customstyle + ">.flex.content-item input.checkbox{\n\twidth:auto;\n}";

    // Output order is fixed: any per-stop and IE11 rules already in css, then the layout
    // container, the item rules, their spacing variants, the caption, the input fixes, the row and
    // field rules, and finally the auto-width column direction.
    css.append("\n.flex.layout-content-" + strippedPyName + flexContentClassString);
    if (!"".equals(noWrapContentItemString))
    	css.append(noWrapContentItemString);
    css.append(flexContentItemString);
    css.append(removeAllSpacingWidth);
    css.append(removeLeftSpacingWidth);
    css.append(removeRightSpacingWidth);
    css.append(flexSetWidthAutoString);
    css.append(fieldCaptionString);
    css.append(radioWrapFix);
    css.append(radioWrapFix2);
    css.append(checkboxWrapFix);
    //Set-column
    css.append(flexRowString);
    css.append(fieldItemString);
    css.append("\n.flex.auto-width-column.layout-content-" + strippedPyName + autoWidthDirectionString);
    cssDoc.append(css);
    // Only the base rules are cached. Media-query output goes straight to cssDoc, so a nested
    // lookup never pulls in another format's breakpoints.
    cssCache.put(cssCacheKey, css.toString());
    }


    // The flag keeps nested format generation from producing media queries again
    if (!bDoNotUseMediaQuery && (localPage.getIfPresent("pyIsMediaEnabled") != null) && "true".equals(localPage.getString("pyIsMediaEnabled"))) {
          // The flag is set before any recursive execute call, so that call uses the cached branch
          // if an entry exists and skips this whole block.
          cssCache.put("doNotUseMediaQuery", "true");
          Iterator<ClipboardProperty> pymedias = localPage.getProperty(".pyMedia").iterator();
          StringBuilder csscontent = new StringBuilder(512);
          while (pymedias.hasNext()) {
            ClipboardPage mediaPage = pymedias.next().getPageValue();
            // A breakpoint is applied only if it is enabled, visible and names a non-empty target
            // format. The buffer is cleared for each such entry.
            if ("true".equals(mediaPage.getString("pyIsEnabled")) && "true".equals(mediaPage.getString("pyIsVisibleAtBreakpoint")) && !"".equals(mediaPage.getString("pyFormat")) ) {
              csscontent.setLength(0);
              String transformFormatName = mediaPage.getString("pyFormat").trim();
              ClipboardPage transformFormatPage = getFormatByName(localPage.getParentPage(), transformFormatName);
              // If the named format is not found, getFirstFormatName is tried with this format's
              // own name. If both give null, csscontent stays empty and the name from pyFormat is
              // used for renaming.
              if (transformFormatPage == null)
              {
                transformFormatPage = getFirstFormatName(localPage.getParentPage(), pyName);
              }
              if (transformFormatPage != null) {
                transformFormatName = transformFormatPage.getString("pyName").trim();
                csscontent.append("\n/* Breakpoint for dynamic layout format '" + pyName + "' to display as '" + transformFormatName + "' */");
                String formatRef = transformFormatPage.getReference();
                // The target format's base CSS is reused from the cache when present, under the
                // same key pattern built at the top of execute.
                if (cssCache.containsKey("tmpCSS" + formatRef + "Flex")) {
                  csscontent.append((String)cssCache.get("tmpCSS" + formatRef + "Flex"));
                }
                else {
                  // The reference must contain a "."; everything before the first one is dropped,
                  // so "A.B(2)" becomes ".B(2)", which is passed on as the property argument.
                  formatRef = formatRef.substring(formatRef.indexOf("."), formatRef.length());
                  GenerateFlexDynamicLayout.execute(csscontent, skinPage, isRTL, cssCache, formatRef, transformFormatPage);
                }
              }
              String strippedTransformFormatName = transformFormatName.replaceAll(" ", "_").toLowerCase();
              String finalcssContent = csscontent.toString();
              // If transforming to a different format - rename the layout classes so the transformation applies to this format
              finalcssContent = finalcssContent.replaceAll(".layout-content-" + strippedTransformFormatName, ".layout-content-"+ strippedPyName);
              // The default format's item rules start with "\n.flex>.flex.content-item", because
              // customstyle is "\n.flex" for that format. That prefix is rewritten to this
              // format's item selector, and the ".content" class is added when several stops are
              // in use.
              if ("default".equals(strippedTransformFormatName)) {
                String flexCustomNewstyle="";
                if ("true".equals(useStops) && numStops > 1 ) {
                  flexCustomNewstyle=("default".equals(strippedPyName)) ? "\n.flex.content.content-item" : "\n.flex.content.content-" + strippedPyName + ">.flex.content-item";
                } else{
                flexCustomNewstyle= ("default".equals(strippedPyName)) ? "\n.flex.content-item" : "\n.flex.content-" + strippedPyName + ">.flex.content-item";
                }
                finalcssContent = finalcssContent.replaceAll("\n.flex>.flex.content-item", flexCustomNewstyle);
              }
              else {
                // its simply not the default
                String flexCustomClonestyle = "\n.flex.content-" + strippedTransformFormatName + ">";
                String flexCustomNewstyle="";
                if("true".equals(useStops) &&  numStops > 1){
                  flexCustomNewstyle = ("default".equals(strippedPyName)) ? "\n.flex.content" : "\n.flex.content.content-" + strippedPyName + ">";
                }
                else{
                  flexCustomNewstyle = ("default".equals(strippedPyName)) ? "\n.flex" : "\n.flex.content-" + strippedPyName + ">";

                }
                finalcssContent = finalcssContent.replaceAll(flexCustomClonestyle, flexCustomNewstyle);
              }
              // CSSGenMediaQuery receives the renamed CSS along with the breakpoint page and
              // addToCache.
              CSSGenMediaQuery.execute(cssDoc, skinPage, isRTL, cssCache, property, mediaPage, addToCache, finalcssContent);
            } else if ("true".equals(mediaPage.getString("pyIsEnabled")) && "false".equals(mediaPage.getString("pyIsVisibleAtBreakpoint"))) {
              csscontent.append("\n/* Breakpoint to hide dynamic layout for format '" + pyName + "' at the specified breakpoint. */\n");
              // use display:none
              csscontent.append(".flex.layout-content-" + strippedPyName + " {\n\tdisplay:none;\n}");
              String finalcssContent = csscontent.toString();
              CSSGenMediaQuery.execute(cssDoc, skinPage, isRTL, cssCache, property, mediaPage, addToCache, finalcssContent);
            }
          }
          // Removing the flag lets later top-level calls, for this or other formats, generate
          // their own media queries again.
          cssCache.remove("doNotUseMediaQuery");
        }
    }
}
