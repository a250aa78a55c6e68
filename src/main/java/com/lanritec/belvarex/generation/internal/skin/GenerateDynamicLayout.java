/*
 * Builds the CSS for one dynamic layout format page and, when the page enables media queries, the
 * CSS for each of its breakpoints. Style values are read from the local page and its pyStyles,
 * pyAlignment, pyLabels and margin sub-pages. From them a set of rules is built, each scoped under
 * the format's name. The result is appended to cssDoc and also stored in cssCache under "tmpCSS"
 * plus the page reference. Each enabled breakpoint gets the CSS of its target format, either from
 * the cache or by calling execute recursively, renames that CSS's selectors to this format, and
 * passes it to CSSGenMediaQuery. cssCache carries both the generated CSS and a
 * "doNotUseMediaQuery" flag that switches nested calls into cache-reuse mode.
 */
package com.lanritec.belvarex.generation.internal.skin;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.Iterator;
import java.util.Map;

/*
 * Generates the CSS for a dynamic layout format of the current skin,
 * including the media query blocks of its responsive breakpoints.
 */
public final class GenerateDynamicLayout extends SkinUtilities
{
  /** The version. */
  private static final String VERSION = ModuleVersion.register("$Id: GenerateDynamicLayout.java 207693 2016-08-11 23:17:59Z alexreed $");


  /**
   * Execute.
   *
   * @param cssDoc the css doc
   * @param skinPage the skin page
   * @param isRTL the is rtl
   * @param cssCache the css cache
   * @param property the property
   * @param localPage the local page
   */
  public static void execute(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    // The breakpoint code builds the same key from another format's reference to find that
    // format's CSS, so the two must stay in the same form.
    String cssCacheKey = "tmpCSS" + localPage.getReference();
    
    String pyName = localPage.getString("pyName").trim();
    // Spaces become underscores and the name is lower-cased, so a pyName of "Stacked Wide" gives
    // "stacked_wide". This is the suffix used in the .content- and .layout-content- selectors.
    String strippedPyName = pyName.replaceAll(" ","_").toLowerCase();
    // Only non-default formats report true here; the value is passed unchanged to every
    // CSSGenMediaQuery call below.
    boolean addToCache = !("default".equals(strippedPyName));
    
    // Selectors of non-default formats are scoped under .content-<name>
    
    // START : Read from the localpage properties and generation engine property
    String customstyle = ("default".equals(strippedPyName))?"\n":"\n.content-"+ strippedPyName+">";
    
    boolean bDoNotUseMediaQuery = false;
    // The flag is only put in the cache by the breakpoint branch of an enclosing call, so it is
    // true only while execute runs recursively for a breakpoint target.
    if(cssCache.get("doNotUseMediaQuery")!=null && "true".equals(cssCache.get("doNotUseMediaQuery")))
      bDoNotUseMediaQuery = true;
    
    // A top-level call never reads the cache and always rebuilds the CSS. A nested call reuses the
    // stored CSS when it exists.
    if(bDoNotUseMediaQuery && cssCache.containsKey(cssCacheKey))
    {
      cssDoc.append((String)cssCache.get(cssCacheKey));
    }
    else
    {
      // The CSS is collected in a separate buffer so that the same text can be both appended to
      // cssDoc and stored in the cache.
      StringBuilder tmpcssDoc = new StringBuilder(1024);
      
      ClipboardPage stylesPage = localPage.getPage(".pyStyles(Default)");
      ClipboardPage alignPage = stylesPage.getPage(".pyAlignment(Default)");
      String heightUnit = alignPage.getString(".pyMinHeightUnit");
      double height = alignPage.getDouble(".pyMinHeight");
      double minWidth = alignPage.getDouble(".pyMinWidth");
      String minWidthUnit = alignPage.getString(".pyMinWidthUnit");
      String vertAlign = alignPage.getString(".pyVertAlign");
      int numStops = alignPage.getInteger(".pyNumStops");
      String useStops = alignPage.getString(".pyUseStops");
      boolean useProportional = alignPage.getBoolean(".pyProportional");
      
      // Stop pages are numbered from 1, so index i of the arrays holds .pyStops(i+1). Later code
      // reads stopsWidths[0] for proportional or single-stop layouts, so those layouts need at
      // least one stop.
      double[] stopsWidths = new double[numStops];
      String[] stopsUnits = new String[numStops];
      
      for(int i = 0; i < numStops; i++)
      {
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
      
      double layoutWidth = localPage.getDouble(".pyWidth");
      String layoutWidthUnit = localPage.getString(".pyWidthUnit");
      double layoutWidthMin = localPage.getDouble(".pyWidthMin");
      String layoutWidthUnitMin = localPage.getString(".pyWidthUnitMin");
      double layoutWidthMax = localPage.getDouble(".pyWidthMax");
      String layoutWidthUnitMax = localPage.getString(".pyWidthUnitMax");
      
      ClipboardPage marginPage = stylesPage.getPage("pyMargin(Default)");
      String marginUnit = marginPage.getString(".pyUnit");
      double rightMargin = marginPage.getDouble(".pyRightMargin");
      double leftMargin = marginPage.getDouble(".pyLeftMargin");
      double topMargin = marginPage.getDouble(".pyTopMargin");
      double bottomMargin = marginPage.getDouble(".pyBottomMargin");
      boolean sameMargin = marginPage.getBoolean(".pySame");
      
      // When pySame is set, the single .pyAllMargin value replaces all four individual margins.
      if(sameMargin)
      {
        rightMargin = marginPage.getDouble(".pyAllMargin");
        leftMargin = marginPage.getDouble(".pyAllMargin");
        topMargin = marginPage.getDouble(".pyAllMargin");
        bottomMargin = marginPage.getDouble(".pyAllMargin");
      }
      
      double colHeight = height;
      String colHeightUnit = heightUnit;
      String itemVerticalAlignment = vertAlign;
      // END : Read from the local page properties and generation engine property
      
      // START : Compute and construct the CSS
      
      String contentItemString, contentInnerString, contentClassString, fieldCaptionString, fieldItemString, fieldItemRadioString, fieldItemRadioTableString;
      // Each of these strings opens a selector and its brace, gathers declarations in the branches
      // below, and is closed at the end. With the prefix, a format named "wide" gives
      // "\n.content-wide>.content-item {". The default format gets only "\n", so its selectors
      // stay unscoped.
      contentItemString = customstyle + ".content-item {";
      contentInnerString = customstyle + ".content-item>.content-inner {";
      fieldCaptionString = customstyle + ".content-item>.content-inner>.field-caption {";
      fieldItemRadioString = customstyle + ".content-inner .field-item-radio {";
      // Both alternatives carry the scope prefix, so a radio table is matched whether or not it
      // sits inside a #CT wrapper.
      fieldItemRadioTableString = customstyle + ".content-item>.content-inner>.field-item>.radioTable, " + customstyle + ".content-item>.content-inner>.field-item>#CT>.radioTable{";
      fieldItemString = customstyle + ".content-item>.content-inner>.field-item {";
      // The error-icon rules are emitted only for the default format and go into the buffer ahead
      // of every selector block.
      if("default".equals(strippedPyName))
      {
        tmpcssDoc.append("\n.dynamic-icon-error-div>.iconError, .gridDefault .dynamic-icon-error-div>.iconError {\n\tpadding-left:20px !important;\n}");
        tmpcssDoc.append("\n.dynamic-icon-error-div>.dynamic-icon-error, .gridDefault .dynamic-icon-error-div>.dynamic-icon-error{\n\tposition:static;\n\twidth:auto;\n\theight:auto;\n\tbackground-position:0% 0%;\n}");
        tmpcssDoc.append("\n.dynamic-icon-error-div>.dynamic-icon-error SPAN, .gridDefault .dynamic-icon-error-div>.dynamic-icon-error SPAN{\n\tposition:static;\n}");
        tmpcssDoc.append("\n.dynamic-icon-error-div, .gridDefault .dynamic-icon-error-div{\n\tmargin-left:0px;\n\tposition:static;\n}");
      }
      // These three rules are complete as built and are appended after the main blocks without
      // further changes.
      String radioWrapFix = customstyle + ".content-item>.content-inner>.field-item>.radioTable input, " + customstyle + ".content-item>.content-inner>.field-item>#CT>.radioTable input {\n\twidth:auto;\n\tmargin-left:1px;\n}";
      String radioWrapFix2 = customstyle + ".content-item>.content-inner>.field-item>table>tbody>tr>td>.Radio{\n\twidth:auto;\n}";
      String checkboxWrapFix = customstyle + ".content-item>.content-inner>.field-item>.checkbox input{\n\twidth:auto;\n}";
      

      // The string starts at the opening brace because its selector, .layout-content-<name>, is
      // only prepended when the block is appended. Double.toString writes a value of 100 as
      // "100.0", so a % unit gives "width:100.0%".
      contentClassString = "{\n\twidth:" + Double.toString(layoutWidth) + layoutWidthUnit + ";";
      
      // A min or max width of zero or less falls back to the CSS values 0 and none instead of a
      // measured size.
      if(layoutWidthMin > 0)
      {
        contentClassString += "\n\tmin-width:" + Double.toString(layoutWidthMin) + layoutWidthUnitMin + ";";
      }
      else
      {
        contentClassString += "\n\tmin-width:0;";
      }
      
      if(layoutWidthMax > 0)
      {
        contentClassString += "\n\tmax-width:" + Double.toString(layoutWidthMax) + layoutWidthUnitMax + ";";
      }
      else
      {
        contentClassString += "\n\tmax-width:none;";
      }
      
      fieldCaptionString += "\n\ttext-align:" + labelHorizAlign + ";";
      
      // - Style #1. Fixed width dynamic layout
      if("true".equals(useStops))
      {
        contentInnerString += "\n\twidth:100%;";
        contentItemString += "\n\tvertical-align:" + itemVerticalAlignment + ";";
        contentInnerString += "\n\tvertical-align:" + itemVerticalAlignment + ";";
        // With hidden labels, top alignment uses block boxes. Any other alignment uses table and
        // table-cell, so vertical-align applies to the content. One stop gives a full-width box;
        // several stops give inline boxes that sit side by side.
        if("none".equals(labelPosition)) //- Labels hidden
        {
          if("top".equalsIgnoreCase(itemVerticalAlignment))
          {
            if(numStops == 1)
              contentItemString += "\n\tdisplay:block;";
            else
              contentItemString += "\n\tdisplay:inline-block;";
            contentInnerString += "\n\tdisplay:block;";
          }
          else
          {
            if(numStops == 1)
              contentItemString += "\n\tdisplay:table;";
            else
              contentItemString += "\n\tdisplay:inline-table;";
            contentInnerString += "\n\tdisplay:table-cell;";
            contentInnerString += "\n\tvertical-align:" + itemVerticalAlignment + ";";
            contentItemString += "\n\tvertical-align:" + itemVerticalAlignment + ";";
          }
          
          contentInnerString += "\n\tmin-height:" + Double.toString(colHeight) + colHeightUnit + ";";
          contentInnerString += "\n\theight:auto;";
          fieldCaptionString += "\n\tdisplay:none;";
        }
        else if("left".equals(labelPosition)) //- Labels aligned left
        {
          // Left-aligned labels make content-inner a table whose caption and field are both table
          // cells. The caption width comes from the label settings, and the field takes what
          // remains.
          contentItemString += "\n\tdisplay:inline-block;";
          
          contentInnerString += "\n\tdisplay:table;";
          contentInnerString += "\n\tmin-height:0;";
          contentInnerString += "\n\theight:" + Double.toString(colHeight) + colHeightUnit + ";";
          
          fieldItemString += "\n\tvertical-align:" + itemVerticalAlignment + ";";
          fieldItemString += "\n\tdisplay:table-cell;";
          fieldItemString += "\n\twidth:auto;";

          fieldItemRadioString += "\n\tvertical-align:" + itemVerticalAlignment + ";";
          fieldItemRadioString += "\n\tdisplay:table-cell;";
          fieldItemRadioTableString += "\n\tdisplay:block;";
          

          fieldCaptionString += "\n\tvertical-align:" + itemVerticalAlignment + ";";
          fieldCaptionString += "\n\tmargin-right:0px;";
          fieldCaptionString += "\n\tmargin-top:0.3em;";
          fieldCaptionString += "\n\twidth:" + Double.toString(labelWidth) + labelWidthUnit + ";";
          fieldCaptionString += "\n\tdisplay:table-cell;";
        }
        else if("top".equals(labelPosition)) //- Labels aligned top
        {
          // The first case applies only to top alignment with one stop; top alignment with several
          // stops falls through to the second case.
          if("top".equalsIgnoreCase(itemVerticalAlignment) && numStops == 1)
          {
            contentItemString += "\n\tdisplay:block;";
            contentInnerString += "\n\tdisplay:block;";
            contentInnerString += "\n\tmin-height:" + Double.toString(colHeight) + colHeightUnit + ";";
            contentInnerString += "\n\theight:auto;";
          }
          else if("top".equalsIgnoreCase(itemVerticalAlignment))
          {
            contentItemString += "\n\tdisplay:inline-block;";
            contentInnerString += "\n\tdisplay:block;";
            contentInnerString += "\n\tmin-height:" + Double.toString(colHeight) + colHeightUnit + ";";
            contentInnerString += "\n\theight:auto;";
          }
          else
          {
            contentItemString += "\n\tdisplay:inline-table;";
            contentInnerString += "\n\tdisplay:table-cell;";
            contentInnerString += "\n\tmin-height:0;";
            contentInnerString += "\n\theight:" + Double.toString(colHeight) + colHeightUnit + ";";
          }
          

          // With labels on top, the caption becomes a full-width block above the field.
          fieldCaptionString += "\n\tvertical-align:baseline;";
          fieldCaptionString += "\n\tmargin-left:0px;";
          fieldCaptionString += "\n\tmargin-right:0px;";
          fieldCaptionString += "\n\tmargin-top:0px;";
          fieldCaptionString += "\n\twidth:100%;";
          fieldCaptionString += "\n\tdisplay:block;";
          
          // Bottom padding is written only when the label padding is non-zero, since
          // Double.toString(0.0) gives "0.0".
          if(!"0.0".equals(Double.toString(labelPadding)))
            fieldCaptionString += "\n\tpadding-bottom:" + Double.toString(labelPadding) + labelPaddingUnit + ";";
          
          fieldItemString += "\n\twidth:100%;";
        }
      }
      else // STYLE #2. (labels/columns will grow as needed)
      {
        // Without stops, items are inline blocks that grow from the minimum width read from
        // pyAlignment.
        contentItemString += "\n\tdisplay:inline-block;";
        contentInnerString += "\n\tmin-width:" + minWidth + minWidthUnit + ";";
        contentInnerString += "\n\twidth:100%;";
        contentItemString += "\n\tvertical-align:" + itemVerticalAlignment + ";";
        contentInnerString += "\n\tvertical-align:" + itemVerticalAlignment + ";";
        
        fieldItemRadioString += "\n\twidth:auto;";
        fieldItemRadioString += "\n\tdisplay:table-cell;";
        fieldItemRadioString += "\n\tvertical-align:" + itemVerticalAlignment + ";";
        fieldItemRadioTableString += "\n\twidth:auto;";
        fieldItemRadioTableString += "\n\tdisplay:block;";
        fieldItemRadioTableString += "\n\tvertical-align:" + itemVerticalAlignment + ";";
        
        fieldCaptionString += "\n\tvertical-align:" + itemVerticalAlignment + ";";
        fieldItemString += "\n\tvertical-align:" + itemVerticalAlignment + ";";
        
        // This rule is appended straight to the buffer without the format's scope, ahead of the
        // selector blocks. The breakpoint code looks for its "\n.content-inner >" text when it
        // rescopes CSS from the default format.
        tmpcssDoc.append("\n.content-inner > .field-item input{\n\twidth:100%;\n}");
        
        if("none".equals(labelPosition))// Labels hidden
        {
          fieldCaptionString += "\n\tdisplay:none;";
          contentInnerString += "\n\tmin-height:" + Double.toString(colHeight) + colHeightUnit + ";";
          contentInnerString += "\n\theight:auto;";
          contentInnerString += "\n\tdisplay:table-cell;";
        }
        else if ("left".equals(labelPosition))// Labels aligned left
        {
          contentInnerString += "\n\tdisplay:table;";
          contentInnerString += "\n\tmin-height:0;";
          contentInnerString += "\n\theight:" + Double.toString(colHeight) + colHeightUnit + ";";
          
          fieldCaptionString += "\n\tmargin-left:0;";
          fieldCaptionString += "\n\tmargin-right:0;";
          fieldCaptionString += "\n\tmargin-top:0;";
          fieldCaptionString += "\n\tdisplay:table-cell;";
          // When autoWidth is "true", the later width:auto in the same rule overrides this width.
          // Otherwise the same width is written a second time.
          fieldCaptionString += "\n\twidth:" + Double.toString(labelWidth) + labelWidthUnit + ";";
          
          fieldItemString += "\n\tdisplay:table-cell;";
          fieldItemString += "\n\twidth:auto;";
          
          fieldItemRadioString += "\n\tvertical-align:" + itemVerticalAlignment + ";";
          fieldItemRadioString += "\n\tdisplay:table-cell;";
          
          if("true".equals(autoWidth))
          {
            fieldCaptionString += "\n\tpadding-right:" + Double.toString(labelPadding) + labelPaddingUnit + ";";
            fieldCaptionString += "\n\tmargin-right:0;";
            fieldCaptionString += "\n\twidth:auto;";
          }
          else
          {
            fieldCaptionString += "\n\twidth:" + Double.toString(labelWidth) + labelWidthUnit + ";";
          }
        }
        else if ("top".equals(labelPosition))// Labels aligned top
        {
          if("top".equalsIgnoreCase(itemVerticalAlignment))
          {
            contentInnerString += "\n\tdisplay:block;";
            contentInnerString += "\n\tmin-height:" + Double.toString(colHeight) + colHeightUnit + ";";
            contentInnerString += "\n\theight:auto;";
          }
          else
          {
            contentInnerString += "\n\tdisplay:table-cell;";
            contentInnerString += "\n\tmin-height:0;";
            contentInnerString += "\n\theight:" + Double.toString(colHeight) + colHeightUnit + ";";
          }
          
          fieldItemString += "\n\twidth:100%;";
          fieldCaptionString += "\n\tdisplay:block;";
          fieldCaptionString += "\n\tmargin-left:0px;";
          fieldCaptionString += "\n\tmargin-right:0px;";
          fieldCaptionString += "\n\tmargin-top:0px;";
          fieldCaptionString += "\n\twidth:100%;";
          // Unlike the stop-based top-label branch, padding-bottom is written here even when the
          // padding is zero.
          fieldCaptionString += "\n\tpadding-bottom:" + Double.toString(labelPadding) + labelPaddingUnit + ";";
        }
      }
      
      // This array holds one selector list per column. A list is filled only when there are
      // several stops and the widths are not proportional.
      String[] itemconsolidateallwidth = new String[numStops];
      if("true".equals(useStops))
      {
        // In stop layouts, the top and bottom margins become the item's margin, while the left and
        // right margins become its padding further down.
        contentItemString += "\n\tmargin: " + topMargin + marginUnit + " 0 " + bottomMargin + marginUnit + " 0px;";
        
        for(int i = 1; i <= numStops; ++i)
        {
          itemconsolidateallwidth[i-1] = "";
        }
        
        int colnum = 1; //- keep track of current column
        
        // - Distribute the item classes round-robin over the columns
        if(numStops > 1)
        {
          // Item classes .item-1 through .item-60 are dealt out to the columns in turn. With three
          // stops, column 1 gets .item-1, .item-4 … .item-58 and column 3 gets .item-3 … .item-60.
          // Each entry carries the scope prefix, so every list entry starts on a new line.
          for(int j = 1; j <= 60; ++j)
          {
            String tmpclass = " .item-" + j;
            
            // For proportional layouts, colnum still advances but the lists stay empty; they are
            // never appended, because the emit step requires !useProportional.
            if(!useProportional)
            {
              itemconsolidateallwidth[colnum-1] += (("".equals(itemconsolidateallwidth[colnum-1])?"":", ") + customstyle + tmpclass);
            }
            if(++colnum > numStops)
              colnum = 1;
          }
        }
        // Here one width, taken from the first stop, is applied to every item.
        if(useProportional || (numStops == 1))
        {
          contentItemString += "\n\twidth: " + stopsWidths[0] + stopsUnits[0] + ";";
        }
        else
        {
          
          // Each column's selector list gets the opening of its width rule. The closing brace is
          // added only when the rule is appended.
          for(int k = 1; k <= numStops; ++k)
          {
            itemconsolidateallwidth[k-1] += " { \n\twidth: ";
            itemconsolidateallwidth[k-1] += stopsWidths[k-1];
            itemconsolidateallwidth[k-1] += stopsUnits[k-1];
            itemconsolidateallwidth[k-1] += ";";
          }
        }
        
        contentItemString += "\n\tpadding: 0 " + rightMargin + marginUnit + " 0 " + leftMargin + marginUnit + ";";
      }
      else
      {
        String rightMarginString, leftMarginString, topMarginString, bottomMarginString;
        // A zero right margin is written as "0", and the other zero margins as "0px". A non-zero
        // value gets the margin unit, so a top margin of 5 in px gives "5.0px".
        if(rightMargin == 0)
          rightMarginString = "0";
        else
          rightMarginString = Double.toString(rightMargin) + marginUnit;
        
        if(leftMargin == 0)
          leftMarginString = "0px";
        else
          leftMarginString = Double.toString(leftMargin) + marginUnit;
        
        if(topMargin == 0)
          topMarginString = "0px";
        else
          topMarginString = Double.toString(topMargin) + marginUnit;
        
        if(bottomMargin == 0)
          bottomMarginString = "0px";
        else
          bottomMarginString = Double.toString(bottomMargin) + marginUnit;
        
        String marginString = "\n\tmargin: " + topMarginString + " " + rightMarginString + " " + bottomMarginString + " " + leftMarginString + ";";
        // Without stops, items get no padding or fixed width; all spacing goes into margin, in
        // top, right, bottom, left order.
        contentItemString += "\n\twidth: auto; \n\tpadding: 0; " + marginString;
      }
      
      contentClassString += "\n\tdisplay:block;\n}";
      contentInnerString += "\n}";
      contentItemString += "\n}";
      fieldCaptionString += "\n}";
      fieldItemString += "\n}";
      fieldItemRadioString += "\n}";
      fieldItemRadioTableString += "\n}";
      
      // The blocks are appended in a fixed order: item, inner, caption, field, radio, the fixes,
      // then the layout-content rule. The per-column width rules come last.
      tmpcssDoc.append(contentItemString);
      tmpcssDoc.append(contentInnerString);
      tmpcssDoc.append(fieldCaptionString);
      tmpcssDoc.append(fieldItemString);
      tmpcssDoc.append(fieldItemRadioString);
      tmpcssDoc.append(fieldItemRadioTableString);
      tmpcssDoc.append(radioWrapFix);
      tmpcssDoc.append(radioWrapFix2);
      tmpcssDoc.append(checkboxWrapFix);
      tmpcssDoc.append("\n.layout-content-" + strippedPyName + contentClassString);
      
      if("true".equals(useStops) && numStops > 1 && !useProportional){
        for(int q = 1; q <= numStops; ++q){
          itemconsolidateallwidth[q-1] += " }\n";
          tmpcssDoc.append(itemconsolidateallwidth[q-1]);
        }
      }
      // The cache entry is overwritten on every rebuild, so later breakpoint lookups always see
      // the CSS from the latest run.
      cssDoc.append(tmpcssDoc);
      cssCache.put(cssCacheKey, tmpcssDoc.toString());
    }
    
    // Breakpoints are handled only on a top-level call whose page has pyIsMediaEnabled set to
    // "true". Setting the flag makes the recursive calls below reuse cached CSS and skip their own
    // breakpoints. The flag is cleared after the loop.
    if(!bDoNotUseMediaQuery && localPage.getIfPresent("pyIsMediaEnabled")!=null && "true".equals(localPage.getString("pyIsMediaEnabled")))
    {
      cssCache.put("doNotUseMediaQuery","true");
      Iterator<ClipboardProperty> pyMedias = localPage.getProperty(".pyMedia").iterator();
      ClipboardPage mediaPage;
      StringBuilder csscontent = new StringBuilder(512);
      while(pyMedias.hasNext())
      {
        mediaPage = pyMedias.next().getPageValue();
        // A media entry is used only when it is enabled, visible at the breakpoint, and names a
        // format. The buffer is cleared for each entry, so no CSS carries over from one breakpoint
        // to the next.
        if("true".equals(mediaPage.getString("pyIsEnabled")) && "true".equals(mediaPage.getString("pyIsVisibleAtBreakpoint")) && (!"".equals(mediaPage.getString("pyFormat"))))
        {
          // For an active media-style do the following:
          csscontent.setLength(0);
          //- Get the associated unique name of the desired dynamic format.
          String transformFormatName = mediaPage.getString("pyFormat").trim();
          // The target is looked up by name under the parent page. If that returns null,
          // getFirstFormatName is tried with this format's own name.
          ClipboardPage transformFormatPage = getFormatByName(localPage.getParentPage(),transformFormatName);
          
          //- Get First Format Name if the 'transformFormatPage' is not found or null.
          if(transformFormatPage==null)
          {
            transformFormatPage = getFirstFormatName(localPage.getParentPage(),pyName);
          }
          
          // If both lookups fail, csscontent stays empty and transformFormatName keeps the
          // requested name. The renaming block below still runs and passes empty CSS on.
          if(transformFormatPage!=null)
          {
            transformFormatName = transformFormatPage.getString("pyName").trim();
            // Comment to indicate the beginning of this display-format block
            csscontent.append("\n/* Breakpoint for dynamic layout format '" + pyName + "' to display as '" + transformFormatName + "' */");
          
            //- Get the css doc stored on display format page
            String formatRef = transformFormatPage.getReference();
            // If the target has no cached CSS, the reference is cut to start at its first '.',
            // giving the property path that the recursive call receives. That call appends the
            // target's CSS to csscontent and caches it.
            if(cssCache.containsKey("tmpCSS" + formatRef))
            {
              //- Not null if format is generated before
              csscontent.append((String)cssCache.get("tmpCSS" + formatRef));
            }
            else
            {
            //- Construct the reference to be processed in next step
              formatRef = formatRef.substring(formatRef.indexOf("."), formatRef.length());
            //- Regenerate the css doc if not found in the cache
              execute(csscontent, skinPage, isRTL, cssCache, formatRef, transformFormatPage);
            }
          }
          
          {
            //Replace spaces with underscores in the format name
            String strippedTransformFormatName = transformFormatName.replaceAll(" ","_").toLowerCase();
            String finalcssContent = csscontent.toString();
            // Selectors of the target format are renamed to this format's. With a target of
            // "stacked" and this format "inline_grid", ".layout-content-stacked" becomes
            // ".layout-content-inline_grid".
            finalcssContent = finalcssContent.replaceAll(".layout-content-" + strippedTransformFormatName, ".layout-content-" + strippedPyName);
            
            
          
            // The default format's CSS has unscoped "\n.content-item" and "\n.content-inner >"
            // selectors. These get this format's .content-<name>> prefix, or stay unchanged when
            // this format is itself the default.
            if("default".equals(strippedTransformFormatName))
            {
              String customNewstyle = ("default".equals(strippedPyName))?"\n.content-item":"\n.content-"+ strippedPyName+">.content-item";
              finalcssContent = finalcssContent.replaceAll("\n.content-item", customNewstyle);
                
              customNewstyle = ("default".equals(strippedPyName))?"\n.content-inner >":"\n.content-"+ strippedPyName+">.content-inner >";
              finalcssContent = finalcssContent.replaceAll("\n.content-inner >", customNewstyle);
            }
            else
            {
              // A non-default target's scope prefix is swapped for this format's prefix, or
              // reduced to a bare newline when this format is the default.
              String customClonestyle = "\n.content-"+ strippedTransformFormatName +">";
              String customNewstyle = ("default".equals(strippedPyName))?"\n":"\n.content-"+ strippedPyName +">";
              finalcssContent = finalcssContent.replaceAll(customClonestyle, customNewstyle);
            }
          
            // The rewritten CSS is handed to CSSGenMediaQuery together with the media page, the
            // original property and the addToCache value computed from this format's name.
            CSSGenMediaQuery.execute(cssDoc, skinPage, isRTL, cssCache, property, mediaPage, addToCache, finalcssContent);
          }
        }
        else if("true".equals(mediaPage.getString("pyIsEnabled")) && "false".equals(mediaPage.getString("pyIsVisibleAtBreakpoint")))
        {
          //-hide the column span when responsive mode is turned on and hide column breakpoint is selected
          csscontent.setLength(0);
          // An enabled breakpoint marked not visible produces a single rule that hides this
          // format's layout-content element.
          csscontent.append("\n/* Breakpoint to hide dynamic layout for format '" + pyName + "' at the specified breakpoint. */\n");
    
          csscontent.append(".layout-content-" + strippedPyName + " {\n\tdisplay:none;\n}");
    
          String finalcssContent = csscontent.toString();
          CSSGenMediaQuery.execute(cssDoc, skinPage, isRTL, cssCache, property, mediaPage, addToCache, finalcssContent);
        }
      }
      // Removing the flag lets later top-level calls sharing this cache handle their own
      // breakpoints.
      cssCache.remove("doNotUseMediaQuery");
    }
  }
}
