/*
 * Builds the modal dialog CSS for a skin by reading header and body style pages from pgMiniHarness
 * and appending rules to CSSDoc in a set order. Most declarations come from CSSGen.pzGetCSS, which
 * is given a base property path, a generator name such as pzGetCSSBorder, an optional side such as
 * TopLine, and the matching style page. The method also works out some values itself: body padding
 * totals, width and height limits from the window size option, and top and bottom border heights
 * parsed from a scratch buffer. These values decide which declarations and !important flags each
 * rule gets, and a prefix built from the skin name scopes the selectors.
 */
package com.lanritec.belvarex.generation.internal.skin;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Map;

/**
 * GenerateModalDialog dynamically generates the skin CSS for modal dialogs.
 * 
 */
final public class GenerateModalDialog extends SkinUtilities
{
    /**
     * Registers the source id string with ModuleVersion when the class loads and keeps the value
     * it returns.
     */
    private static final String VERSION = ModuleVersion
            .register("$Id: GenerateModalDialog.java 187164 2016-04-12 20:02:33Z DevUser $");

    /**
     * Append skin CSS for modal dialog
     * 
     * @param CSSDoc -
     *            StringBuilder to write skinCSS
     * @param skinPg -
     *            skin page passed to CSSGen.pzGetCSS
     * @param isRTL -
     *            rtl flag for CSSGen.pzGetCSS
     * @param CSSCache -
     *            cache variable for CSSGen.pzGetCSS
     * @param property -
     *            base prop for CSSGen.pzGetCSS
     * @param pgMiniHarness -
     *            page holding the modal dialog style settings
     */
    //@formatter:off
    public static void execute(StringBuilder CSSDoc, ClipboardPage skinPg, boolean isRTL, Map CSSCache, String property, ClipboardPage pgMiniHarness)
    {
        //////////////////
        // Header Stuff //
        //////////////////

        ClipboardPage pgHeader = pgMiniHarness.getPage(".pyStyles(Header)");
        // The header sub-pages and the matching path strings are built in pairs, so each pzGetCSS
        // call below gets a page and the property path that points to that same page.
        ClipboardPage pgHeaderText = pgHeader.getPage(".pyText(Default)");
        ClipboardPage pgHeaderBg = pgHeader.getPage(".pyBackground(Default)");
        ClipboardPage pgHeaderBorder = pgHeader.getPage(".pyBorder(Default)");
        String sHeaderTextBase = property + ".pyStyles(Header).pyText(Default)";
        String sHeaderBgBase = property + ".pyStyles(Header).pyBackground(Default)";
        String sHeaderBorderBase = property + ".pyStyles(Header).pyBorder(Default)";

        /////////////////
        // Body Stuff //
        ///////////////

        ClipboardPage pgBody = pgMiniHarness.getPage(".pyStyles(Body)");
        // Same pairing for the body; the border page is also read directly for the rounded corner
        // flag and is reparsed for line heights further down.
        ClipboardPage pgBodyBorder = pgBody.getPage(".pyBorder(Default)");
        ClipboardPage pgBodyPadding = pgBody.getPage(".pyPadding(Default)");
        ClipboardPage pgBodyBg = pgBody.getPage(".pyBackground(Default)");
        String sBodyBorderBase = property + ".pyStyles(Body).pyBorder(Default)";
        String sBodyPaddingBase = property + ".pyStyles(Body).pyPadding(Default)";
        String sBodyBgBase = property + ".pyStyles(Body).pyBackground(Default)";


        // The rounded corner flag picks between the two layouts of the .b1 to .b4 strips: visible
        // 1px edge strips when set, hidden strips when not.
        boolean pyRoundedCorner = pgBodyBorder.getBoolean(".pyRoundedCorner");

        // Total padding across both sides, later taken off px sizes of the scroll panel; both stay
        // 0 if the padding values cannot be read.
        int hPadding = 0;
        int vPadding = 0;

        try
        {
            // This is the same path as pgBodyPadding. A non-numeric value or a missing page
            // throws, and the empty catch leaves both totals at 0, because they are only assigned
            // after every parse has worked.
            ClipboardPage pgSpacing = pgBody.getPage(".pyPadding(Default)");
            if (pgSpacing.getBoolean(".pySame"))
            {
                // With one shared width, each axis gets it twice (once per side). For example a
                // value of 8 gives hPadding = vPadding = 16; an empty string counts as 0.
                String sUniversal = pgSpacing.getString(".pyWidth");
                int universal = (sUniversal.isEmpty() ? 0 : Integer.parseInt(sUniversal));
                hPadding = vPadding = 2 * universal;

            }
            else
            {
                String sLeftWidth = pgSpacing.getString(".pyLeft");
                String sRightWidth = pgSpacing.getString(".pyRight");
                String sTopWidth = pgSpacing.getString(".pyTop");
                String sBottomWidth = pgSpacing.getString(".pyBottom");

                int leftWidth = (sLeftWidth.isEmpty() ? 0 : Integer.parseInt(sLeftWidth));
                int rightWidth = (sRightWidth.isEmpty() ? 0 : Integer.parseInt(sRightWidth));
                int topWidth = (sTopWidth.isEmpty() ? 0 : Integer.parseInt(sTopWidth));
                int bottomWidth = (sBottomWidth.isEmpty() ? 0 : Integer.parseInt(sBottomWidth));

                // Per-side values are summed per axis. For example left 10 and right 6 give
                // hPadding 16; an empty side counts as 0.
                hPadding = leftWidth + rightWidth;
                vPadding = topWidth + bottomWidth;
            }
        }
        catch (Exception e)
        {
        }

        // Defaults
        boolean isFixed = "fixed".equals(pgBody.getString(".pyWindowSizeOption"));
        // If the size option is neither fixed nor flexible, the last branch below sets all four
        // limits to none and no sizes are read.
        boolean isFlexible = "flexible".equals(pgBody.getString(".pyWindowSizeOption"));

        boolean useMinHeight = false;
        boolean useMaxHeight = false;
        boolean useMinWidth = false;
        boolean useMaxWidth = false;
        String sMinHeight = "";
        String sMaxHeight = "";
        String sMinWidth = "";
        String sMaxWidth = "";
        int minHeight = 0;
        int maxHeight = 0;
        int minWidth = 0;
        int maxWidth = 0;

        // Units stay empty unless one of the two size modes fills them; they later decide whether
        // padding is subtracted and which declarations are written.
        String heightUnits = "";
        String widthUnits = "";

        if (isFlexible)
        {
            String sInputHeight = pgBody.getString(".pyWindowMinHeight");
            heightUnits = pgBody.getStringIfPresent(".pyWindowMinHeightUnit");
            // A missing or empty unit defaults to px, so the px paths below are the default.
            if (heightUnits == null || "".equals(heightUnits))
            {
                heightUnits = "px";
            }
            String sInputWidth = pgBody.getString(".pyWindowMinWidth");
            widthUnits = pgBody.getStringIfPresent(".pyWindowMinWidthUnit");
            if (widthUnits == null || "".equals(widthUnits))
            {
                widthUnits = "px";
            }
            // Flexible mode sets only minimums, and only when a value is present and the matching
            // custom option equals custom; both maximums are always off here.
            useMinHeight = (!sInputHeight.isEmpty() && "custom".equals(pgBody.getString(".pyUseCustomMinHeight")));
            useMaxHeight = false;
            useMinWidth = (!sInputWidth.isEmpty() && "custom".equals(pgBody.getString(".pyUseCustomMinWidth")));
            useMaxWidth = false;

            try
            {
                // A non-numeric input leaves the number at 0 and does not clear the use flag.
                if (useMinHeight)
                {
                    minHeight = Integer.parseInt(sInputHeight);
                }
                if (useMinWidth)
                {
                    minWidth = Integer.parseInt(sInputWidth);
                }
            }
            catch (Exception e)
            {
            }

            // Each limit becomes the number joined to its unit, or none. For example minHeight 300
            // with unit px gives 300px.
            sMinHeight = (useMinHeight ? minHeight + heightUnits : "none");
            sMaxHeight = (useMaxHeight ? maxHeight + heightUnits : "none");

            sMinWidth = (useMinWidth ? minWidth + widthUnits : "none");
            sMaxWidth = (useMaxWidth ? maxWidth + widthUnits : "none");
        }
        else if (isFixed)
        {
            String sInputHeight = pgBody.getString(".pyHeight");
            heightUnits = pgBody.getStringIfPresent(".pyWindowHeightUnit");
            if (heightUnits == null || "".equals(heightUnits))
            {
                heightUnits = "px";
            }
            String sInputWidth = pgBody.getString(".pyWidth");
            widthUnits = pgBody.getStringIfPresent(".pyWindowWidthUnit");
            if (widthUnits == null || "".equals(widthUnits))
            {
                widthUnits = "px";
            }
            // Fixed mode uses one value as both minimum and maximum, so any non-empty input turns
            // on both flags for that axis.
            useMinHeight = useMaxHeight = !sInputHeight.isEmpty();
            useMinWidth = useMaxWidth = !sInputWidth.isEmpty();

            try
            {
                if (useMinHeight)
                {
                    minHeight = maxHeight = Integer.parseInt(sInputHeight);
                }
                if (useMinWidth)
                {
                    // The minimum width is the fixed width less 20, floored at 0. For example 600
                    // gives min 580 and max 600, and 15 gives min 0.
                    maxWidth = Integer.parseInt(sInputWidth);
                    minWidth = Math.max(0, maxWidth - 20);
                }
            }
            catch (Exception e)
            {
            }

            sMinHeight = sMaxHeight = (useMinHeight ? minHeight + heightUnits : "none");
            sMaxWidth = (useMaxWidth ? maxWidth + widthUnits : "none");
            sMinWidth = (useMinWidth ? minWidth + widthUnits : "none");
        }
        else
        {
            // Neither mode: every limit is none, and the height rule below falls back to
            // height:auto.
            useMaxWidth = false;
            useMinWidth = false;
            useMaxHeight = false;
            useMinHeight = false;

            sMaxWidth = "none";
            sMinWidth = "none";
            sMaxHeight = "none";
            sMinHeight = "none";
        }

        // Scratch buffer that receives border CSS so it can be parsed instead of written out; it
        // is cleared before each use.
        StringBuilder sCSS = new StringBuilder(100);


        //outline border/corner
        //---------------------------------------------------
        String sSkinName = pgMiniHarness.getString("pyName");
        // Empty and Standard skin names add no scope. Any other name is trimmed, spaces become
        // underscores and it is lowercased, so My Skin gives .my_skin_modal followed by a space
        // that joins it to the next selector part.
        String sPrefix = "";

        if(!"Standard".equals(sSkinName) && !"".equals(sSkinName))
            sPrefix = ("." + sSkinName.trim().replace(' ', '_').toLowerCase() + "_modal ");

        // Defaults used when a border line is absent or cannot be parsed: a zero-height line, no
        // colour, and a numeric height of 0.
        String sTopLineHeight = "height:0px;";
        String sTopLineColor = "";
        int topLineHeight = 0;

        String sBottomLineHeight = "height:0px;";
        String sBottomLineColor = "";
        int bottomLineHeight = 0;

        // Take the width and color out of the generated top border CSS
        sCSS.setLength(0);
        // Any output containing none skips parsing, so the defaults above stay in place.
        CSSGen.pzGetCSS(sCSS, skinPg, isRTL, CSSCache, sBodyBorderBase, "pzGetCSSBorder", "TopLine", pgBodyBorder);
        if(sCSS.toString().indexOf("none") == -1)
        {
            // Spaces become colons and the text is split on colons, and only a four-part result is
            // used. For example border-top:2px solid red splits to border-top, 2px, solid, red,
            // giving height 2px and colour red.
            String[] borderArray = sCSS.toString().replace(" ",":").split(":");
            if(borderArray.length == 4)
            {
                sTopLineHeight = "\n\theight: " + borderArray[1] + ";";
                sTopLineColor = "\n\tbackground-color: " + borderArray [3];

                try
                {
                    // Only px widths turn into a number. For example 2px gives 2, while a width
                    // with other units fails the parse and leaves topLineHeight at 0 even though
                    // the height text was already set.
                    topLineHeight = Integer.parseInt(borderArray[1].replace("px", ""));
                }
                catch (Exception e)
                {
                }
            }
        }

        // Same for the bottom border
        sCSS.setLength(0);
        // The bottom line is parsed the same way as the top into its own variables; the buffer was
        // cleared first so the top output does not mix in.
        CSSGen.pzGetCSS(sCSS, skinPg, isRTL, CSSCache, sBodyBorderBase, "pzGetCSSBorder", "BottomLine", pgBodyBorder);
        if(sCSS.toString().indexOf("none") == -1)
        {
            String[] borderArray = sCSS.toString().replace(" ",":").split(":");
            if(borderArray.length == 4)
            {
                sBottomLineHeight = "\n\theight: " + borderArray[1] + ";";
                sBottomLineColor = "\n\tbackground-color: " + borderArray [3];

                try
                {
                    bottomLineHeight = Integer.parseInt(borderArray[1].replace("px", ""));
                }
                catch (Exception e)
                {
                }
            }
        }

        /////////////////////////////
        // Standard modal
        ////////////////////////////

        CSSDoc.append("\n/* Outline container for modal dialog used in Standard mode */");
        // The Standard-mode overlay container gets the full body border and corner rounding, while
        // its header gets only the top corners.
        CSSDoc.append("\n#modalOverlay " + sPrefix + ".modal-content {");
        CSSGen.pzGetCSS(CSSDoc, skinPg, isRTL, CSSCache, sBodyBorderBase, "pzGetCSSBorder", "", pgBodyBorder);
        CSSGen.pzGetCSS(CSSDoc, skinPg, isRTL, CSSCache, sBodyBorderBase, "pzGetCSSCorner", "", pgBodyBorder);
        CSSDoc.append("\n}");

        CSSDoc.append("\n#modalOverlay " + sPrefix + ".hd {");
        CSSGen.pzGetCSS(CSSDoc, skinPg, isRTL, CSSCache, sBodyBorderBase,	"pzGetCSSCorner", "Top", pgBodyBorder);
        CSSDoc.append("\n}");

        CSSDoc.append("\n#modalOverlay " + sPrefix + ".customExpandInnerDivStyle {");
        CSSGen.pzGetCSS(CSSDoc, skinPg, isRTL, CSSCache, sBodyBorderBase,	"pzGetCSSCorner", "", pgBodyBorder);
        CSSDoc.append("\n}");
        //---------------------------------------------------

        CSSDoc.append("\n");

        // Resize handles are hidden only in fixed mode; flexible mode and the no-option case both
        // show them inline.
        CSSDoc.append(sPrefix + "#modaldialog .footer .resizehandle, ");
        CSSDoc.append(sPrefix + "#modaldialog .yui-resize .yui-resize-handle, ");
        CSSDoc.append("#modalOverlay " + sPrefix + ".modal-content .yui-resize-handle {");

        if (isFixed)
            CSSDoc.append("\n\tdisplay: none;");
        else
            CSSDoc.append("\n\tdisplay: inline;");
        CSSDoc.append("\n}");

        // For non-px units only min-width is written. Fixed mode puts the full width (sMaxWidth)
        // there instead of the value reduced by 20, so for example a fixed 50% gives
        // min-width:50%.
        CSSDoc.append("\n" + sPrefix + "#modaldialog, " + sPrefix + "#modaldialog_bd, #modalOverlay " + sPrefix + ".modal-content {");
        // For a non-px custom min width, only min-width is written. Fixed mode takes sMaxWidth
        // and flexible mode takes sMinWidth.
        if (useMinWidth && !"px".equals(widthUnits))
        {
            CSSDoc.append("\n\tmin-width:").append(isFixed ? sMaxWidth : sMinWidth).append(";");
        }
        else
        {
            CSSDoc.append("\n\tmin-width:").append(sMinWidth).append(";");
            CSSDoc.append("\n\tmax-width:").append(sMaxWidth).append(";");
        }
        CSSDoc.append("\n}");

        // This rule is closed in both branches before the .bd rule opens; the closing brace after
        // the branches then ends the .bd rule.
        CSSDoc.append("\n" + sPrefix + "#modaldialog, #modalOverlay " + sPrefix + ".modal-content #modaldialog_con{");
        // auto height unless a custom height is set
        if (!useMinHeight && !useMaxHeight)
        {
            CSSDoc.append("\n\theight:auto;\n}");
            CSSDoc.append("\n" + sPrefix + "#modaldialog .bd {\n\theight:100%;");
        }
        else
        {
            // Non-px custom height writes only min-height from sMinHeight. Otherwise fixed mode
            // writes only max-height, since min and max are equal.
            if (useMinHeight && !"px".equals(heightUnits))
            {
                // Fixed px heights have equal min and max, so only max-height is written for them,
                // while flexible mode writes both.
                CSSDoc.append("\n\tmin-height:").append(sMinHeight).append(";");
            }
            else
            {
                if (!isFixed)
                {
                    CSSDoc.append("\n\tmin-height:").append(sMinHeight).append(";");
                }
                CSSDoc.append("\n\tmax-height:").append(sMaxHeight).append(";");
            }
            CSSDoc.append("\n}");

            CSSDoc.append("\n" + sPrefix + "#modaldialog .bd {");
            int heightIEQuirk = 0;
            String cssMin = "min-height";
            if (useMinHeight)
            {
                try
                {
                    // This reads the flexible minimum field in either mode. A non-zero value is
                    // written only outside fixed mode, and a zero or unparsable value gives
                    // height:auto.
                    heightIEQuirk = Integer.parseInt(pgBody.getString(".pyWindowMinHeight"));
                }
                catch (Exception e)
                {
                }
                if (heightIEQuirk != 0)
                {
                    if (!isFixed)
                    {
                        CSSDoc.append("\n\t" + cssMin + ":").append(heightIEQuirk).append(heightUnits).append(";");
                    }
                }
                else
                {
                    CSSDoc.append("\n\theight:auto;");
                }
            }
        }
        // Closes the .bd rule opened in either branch above.
        CSSDoc.append("\n}");

        CSSDoc.append("\n#modalOverlay " + sPrefix + ".modal-content #modaldialog_hd {");
        // The header is capped at the dialog maximum width, and fixed mode adds !important so
        // other rules cannot widen it.
        CSSDoc.append("\n\tmax-width:").append(sMaxWidth);
        if (isFixed)
            CSSDoc.append("!important;");
        CSSDoc.append("\n}");
        CSSDoc.append("\n#modalOverlay " + sPrefix + ".modal-content .modal-scroll-panel {");
        CSSDoc.append("\n\tbox-sizing: content-box;");
        // Sizes in px have the body padding taken off
        if (useMinWidth && !"px".equals(widthUnits))
        {
            // Non-px widths are written as given, with no padding taken off, and fixed mode again
            // uses the full width as the minimum.
            CSSDoc.append("\n\tmin-width:").append(isFixed ? sMaxWidth : sMinWidth);
            if (isFixed)
                CSSDoc.append("!important");
        }
        else
        {
            // px sizes lose the horizontal padding because the panel uses content-box sizing. For
            // example a fixed width of 600 with 10px padding each side gives hPadding 20, so
            // max-width is 580px and min-width is 560px (580 minus 20).
            CSSDoc.append("\n\tmin-width:").append(useMinWidth ? (minWidth - hPadding) + "px" : "none");
            if (isFixed)
                CSSDoc.append("!important");
            CSSDoc.append(";");
            CSSDoc.append("\n\tmax-width:").append(useMaxWidth ? (maxWidth - hPadding) + "px" : "none");
            if (isFixed)
            {
                // In fixed mode the Standard skin marks max-width !important only when a width was
                // set, so a none value stays overridable; other skins always mark it.
                if ("Standard".equals(sSkinName))
                {
                    if(useMaxWidth)
                    {
                        CSSDoc.append("!important");
                    }
                }
                else
                {
                    CSSDoc.append("!important");
                }
            }
        }
        // One semicolon ends the last width declaration of either branch, including any !important
        // written just before it.
        CSSDoc.append(";");
        if (useMinHeight && !"px".equals(heightUnits))
        {
            CSSDoc.append("\n\tmin-height:").append(sMinHeight);
            if (isFixed)
                CSSDoc.append("!important");
        }
        else
        {
            // Heights follow the width pattern with vPadding; fixed mode has equal min and max, so
            // both come out as the same reduced px value.
            CSSDoc.append("\n\tmin-height:").append(useMinHeight ? (minHeight - vPadding) + "px" : "none");
            if (isFixed)
                CSSDoc.append("!important");
            CSSDoc.append(";");
            CSSDoc.append("\n\tmax-height:").append(useMaxHeight ? (maxHeight - vPadding) + "px" : "none");
            if (isFixed)
            {
                if ("Standard".equals(sSkinName))
                {
                    if(useMaxHeight)
                    {
                        CSSDoc.append("!important");
                    }
                }
                else
                {
                    CSSDoc.append("!important");
                }
            }
        }
        // Ends the last height declaration of either branch, as for width above.
        CSSDoc.append(";");
        CSSDoc.append("\n}");

        CSSDoc.append("\n" + sPrefix + "#modaldialog .hd, #modalOverlay " + sPrefix + ".hd {");
        // Header text styling, then background, come from the header sub-pages. Top and side
        // borders are then cleared and the bottom border alone is taken from the header border
        // page.
        CSSGen.pzGetCSS(CSSDoc, skinPg, isRTL, CSSCache, sHeaderTextBase, "pzGetCSSFontFamily", "", pgHeaderText);
        CSSGen.pzGetCSS(CSSDoc, skinPg, isRTL, CSSCache, sHeaderTextBase, "pzGetCSSFontSize", "", pgHeaderText);
        CSSGen.pzGetCSS(CSSDoc, skinPg, isRTL, CSSCache, sHeaderTextBase, "pzGetCSSFontColor", "", pgHeaderText);
        CSSGen.pzGetCSS(CSSDoc, skinPg, isRTL, CSSCache, sHeaderTextBase, "pzGetCSSFontWeight", "", pgHeaderText);
        CSSGen.pzGetCSS(CSSDoc, skinPg, isRTL, CSSCache, sHeaderTextBase, "pzGetCSSTextDecoration", "", pgHeaderText);
        CSSGen.pzGetCSS(CSSDoc, skinPg, isRTL, CSSCache, sHeaderTextBase, "pzGetCSSTextTransform", "", pgHeaderText);
        CSSGen.pzGetCSS(CSSDoc, skinPg, isRTL, CSSCache, sHeaderTextBase, "pzGetCSSCustomAttributes", "", pgHeaderText);
        CSSGen.pzGetCSS(CSSDoc, skinPg, isRTL, CSSCache, sHeaderBgBase, "pzGetCSSBackground", "", pgHeaderBg);
        CSSGen.pzGetCSS(CSSDoc, skinPg, isRTL, CSSCache, sHeaderBgBase, "pzGetCSSCustomAttributes", "", pgHeaderBg);

        CSSDoc.append("\n\tborder-left: none;\n\tborder-right: none; border-top: none;");
        CSSDoc.append("\n\tpadding-bottom: 4px;\n\tpadding-top: 4px;");

        CSSGen.pzGetCSS(CSSDoc, skinPg, isRTL, CSSCache, sHeaderBorderBase, "pzGetCSSBorder", "BottomLine", pgHeaderBorder);
        CSSDoc.append("\n}");

        CSSDoc.append("\n" + sPrefix + "#modaldialog .hd {\n\theight:auto;\n}");
        CSSDoc.append("\n#modalOverlay " + sPrefix + ".hd {\n\theight:auto;\n}");

        // Top edge strip of the dialog. Without rounding it takes the parsed line height, or a 1px
        // white filler when no width was parsed; with rounding it keeps a 1px top border and a
        // side margin.
        CSSDoc.append("\n" + sPrefix + "#modaldialog .b1 {\n\theight: 1px;");
        CSSGen.pzGetCSS(CSSDoc, skinPg, isRTL, CSSCache, sBodyBorderBase, "pzGetCSSBorder", "TopLine", pgBodyBorder);
        if (!pyRoundedCorner)
        {
            if(topLineHeight > 0)
            {
                CSSDoc.append(sTopLineHeight);
            }
            else
            {
                CSSDoc.append("height:1px; border-top: 0px none;background-color:#FFFFFF;");
            }
            CSSDoc.append("\n\tmargin: 0;");
        }
        else
        {
            if(topLineHeight > 0)
            {
                CSSDoc.append("\n\tborder-top-width:1px;");
            }
            else
            {
                CSSDoc.append("height:1px; border-top: 0px none;background-color:#FFFFFF;");
            }
            CSSDoc.append("\n\tmargin: 0 5;");
        }
        CSSDoc.append("\n}");

        // The bottom edge strip follows the .b1 logic, using the bottom line values.
        CSSDoc.append("\n" + sPrefix + "#modaldialog .b1b {\n\theight: 1px;");
        CSSGen.pzGetCSS(CSSDoc, skinPg, isRTL, CSSCache, sBodyBorderBase, "pzGetCSSBorder", "BottomLine", pgBodyBorder);
        if (!pyRoundedCorner)
        {
            if(bottomLineHeight > 0)
            {
                CSSDoc.append(sBottomLineHeight);
            }
            else
            {
                CSSDoc.append("height:1px; border-bottom: 0px none;background-color:#FFFFFF;");
            }
            CSSDoc.append("\n\tmargin: 0;");
        }
        else
        {
            if(bottomLineHeight > 0)
            {
                CSSDoc.append("\n\tborder-bottom-width:1px;");
            }
            else
            {
                CSSDoc.append("height:1px; border-bottom: 0px none;background-color:#FFFFFF;");
            }
            CSSDoc.append("\n\tmargin: 0 5;");
        }

        CSSDoc.append("\n}");

        // Middle corner strips. With rounding they get side borders and the header background so
        // they form a curved top; without rounding they are hidden.
        CSSDoc.append("\n" + sPrefix + "#modaldialog .b2, " + sPrefix + "#modaldialog .b3, " + sPrefix + "#modaldialog .b4 {\n\theight: 1px;");
        CSSGen.pzGetCSS(CSSDoc, skinPg, isRTL, CSSCache, sBodyBorderBase, "pzGetCSSBorder", "TopLine", pgBodyBorder);

        if (pyRoundedCorner)
        {
            CSSGen.pzGetCSS(CSSDoc, skinPg, isRTL, CSSCache, sBodyBorderBase, "pzGetCSSBorder", "LeftLine", pgBodyBorder);
            CSSGen.pzGetCSS(CSSDoc, skinPg, isRTL, CSSCache, sBodyBorderBase, "pzGetCSSBorder", "RightLine", pgBodyBorder);
            CSSGen.pzGetCSS(CSSDoc, skinPg, isRTL, CSSCache, sHeaderBgBase, "pzGetCSSBackground", "", pgHeaderBg);
            CSSGen.pzGetCSS(CSSDoc, skinPg, isRTL, CSSCache, sHeaderBgBase, "pzGetCSSCustomAttributes", "", pgHeaderBg);
            CSSDoc.append("\n\tdisplay: block;");
        }
        else
        {
            CSSDoc.append(sTopLineHeight);
            CSSDoc.append("\n\tdisplay: none;");
        }
        CSSDoc.append("\n}");

        // The bottom counterparts use the body background instead of the header background, so the
        // lower curve matches the body.
        CSSDoc.append("\n" + sPrefix + "#modaldialog .b2b, " + sPrefix + "#modaldialog .b3b, " + sPrefix + "#modaldialog .b4b {\n\theight: 1px;");

        CSSGen.pzGetCSS(CSSDoc, skinPg, isRTL, CSSCache, sBodyBorderBase, "pzGetCSSBorder", "BottomLine",
                        pgBodyBorder);

        if (pyRoundedCorner)
        {
            CSSGen.pzGetCSS(CSSDoc, skinPg, isRTL, CSSCache, sBodyBorderBase, "pzGetCSSBorder", "LeftLine",
                            pgBodyBorder);
            CSSGen.pzGetCSS(CSSDoc, skinPg, isRTL, CSSCache, sBodyBorderBase, "pzGetCSSBorder", "RightLine",
                            pgBodyBorder);
            CSSGen.pzGetCSS(CSSDoc, skinPg, isRTL, CSSCache, sBodyBgBase, "pzGetCSSBackground", "", pgBodyBg);
            CSSGen.pzGetCSS(CSSDoc, skinPg, isRTL, CSSCache, sBodyBgBase, "pzGetCSSCustomAttributes", "", pgBodyBg);
            CSSDoc.append("\n\tdisplay: block;");
        }
        else
        {
            CSSDoc.append(sBottomLineHeight);
            CSSDoc.append("\n\tdisplay: none;");
        }
        CSSDoc.append("\n}");

        // Each rounded strip draws 1px of the line only when the line is thick enough: .b2 needs
        // at least 2, .b3 at least 3, and .b4 at least 4, and .b4 then takes the remainder as
        // filled height. For example a 5px top line gives .b4 a height of 2px in the line colour.
        if (pyRoundedCorner)
        {
            CSSDoc.append("\n" + sPrefix + "#modaldialog .b2 {");
            if(topLineHeight < 2)
            {
                CSSDoc.append("\n\tborder-top-style:none;");
                CSSDoc.append("\n\theight:1px;");
            }
            else
            {
                CSSDoc.append("\n\tborder-top-width:1px;");
            }
            CSSDoc.append("\n}");

            // Same thresholds for the bottom strips, using bottomLineHeight and the bottom colour.
            CSSDoc.append("\n" + sPrefix + "#modaldialog .b2b {");
            if(bottomLineHeight < 2)
            {
                CSSDoc.append("\n\tborder-bottom-style:none;");
                CSSDoc.append("\n\theight:1px;");
            }
            else
            {
                CSSDoc.append("\n\tborder-bottom-width:1px;");
            }
            CSSDoc.append("\n}");

            CSSDoc.append("\n" + sPrefix + "#modaldialog .b3 {");
            if(topLineHeight < 3)
            {
                CSSDoc.append("\n\tborder-top-style:none;");
                CSSDoc.append("\n\theight:1px;");
            }
            else
            {
                CSSDoc.append("\n\tborder-top-width:1px;");
            }
            CSSDoc.append("\n}");

            CSSDoc.append("\n" + sPrefix + "#modaldialog .b3b {");
            if(bottomLineHeight < 3)
            {
                CSSDoc.append("\n\tborder-bottom-style:none;");
                CSSDoc.append("\n\theight:1px;");
            }
            else
            {
                CSSDoc.append("\n\tborder-bottom-width:1px;");
            }
            CSSDoc.append("\n}");

            CSSDoc.append("\n" + sPrefix + "#modaldialog .b4 {");
            if(topLineHeight < 4)
            {
                CSSDoc.append("\n\tborder-top-style:none;");
                CSSDoc.append("\n\theight:1px;");
            }
            else
            {
                CSSDoc.append("\n\tborder-top-width:1px;");
                CSSDoc.append("\n\theight:" + (topLineHeight-3) + "px;");
                CSSDoc.append(sTopLineColor);
            }
            CSSDoc.append("\n}");

            CSSDoc.append("\n" + sPrefix + "#modaldialog .b4b {");
            if(bottomLineHeight < 4)
            {
                CSSDoc.append("\n\tborder-bottom-style:none;");
                CSSDoc.append("\n\theight:1px;");
            }
            else
            {
                CSSDoc.append("\n\tborder-bottom-width:1px;");
                CSSDoc.append("\n\theight:" + (bottomLineHeight-3) + "px;");
                CSSDoc.append(sBottomLineColor);
            }
            CSSDoc.append("\n}");
        }

        // Body and footer carry the side borders, so the frame continues between the edge strips.
        CSSDoc.append("\n" + sPrefix + "#modaldialog .bd , " + sPrefix + "#modaldialog .ft {");


        CSSGen.pzGetCSS(CSSDoc, skinPg, isRTL, CSSCache, sBodyBorderBase, "pzGetCSSBorder", "LeftLine", pgBodyBorder);
        CSSGen.pzGetCSS(CSSDoc, skinPg, isRTL, CSSCache, sBodyBorderBase, "pzGetCSSBorder", "RightLine", pgBodyBorder);

        CSSDoc.append("\n}");

        // One shared body background covers the body, footer, inner expand divs and overlay
        // container so they match.
        CSSDoc.append("\n" + sPrefix + "#modaldialog .bd," + sPrefix + "#modaldialog .bd .customExpandInnerDivStyle, " + sPrefix + "#modaldialog .ft, #modalOverlay " + sPrefix + ".modal-content, #modalOverlay " + sPrefix + ".modal-content .customExpandInnerDivStyle {");


        CSSGen.pzGetCSS(CSSDoc, skinPg, isRTL, CSSCache, sBodyBgBase, "pzGetCSSBackground", "", pgBodyBg);
        CSSGen.pzGetCSS(CSSDoc, skinPg, isRTL, CSSCache, sBodyBgBase, "pzGetCSSCustomAttributes", "", pgBodyBg);

        CSSDoc.append("\n}");


        // Body padding is applied to the inner expand div and, in the next rule, to the overlay
        // content container, instead of to the outer body.
        CSSDoc.append("\n" + sPrefix + "#modaldialog .bd .customExpandInnerDivStyle, #modalOverlay " + sPrefix + ".modal-content .customExpandInnerDivStyle {");


        CSSGen.pzGetCSS(CSSDoc, skinPg, isRTL, CSSCache, sBodyPaddingBase, "pzGetCSSPadding", "", pgBodyPadding);

        CSSDoc.append("\n}");

        CSSDoc.append("\n #modalOverlay " + sPrefix + ".modal-content > .sectionDivStyle > table > tbody > tr > .dataLabelWrite > #modaldialog_con {");


        CSSGen.pzGetCSS(CSSDoc, skinPg, isRTL, CSSCache, sBodyPaddingBase, "pzGetCSSPadding", "", pgBodyPadding);

        CSSDoc.append("\n}");

        // Clears borders on the inner expand div so it draws no frame of its own inside the
        // outline.
        CSSDoc.append("\n" + sPrefix + "#modaldialog .customExpandInnerDivStyle, #modalOverlay " + sPrefix + ".customExpandInnerDivStyle  {");


        CSSDoc.append("\n\tborder-width:0px;");

        CSSDoc.append("\n}");
    }
}
