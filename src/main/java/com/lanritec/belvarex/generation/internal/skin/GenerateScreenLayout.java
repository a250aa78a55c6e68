/*
 * Builds skin CSS for screen layouts by appending rules to a caller-owned StringBuilder. execute
 * handles one layout format: it turns the layout's pyName into a class suffix, walks its pyPanel
 * list by 1-based index and emits rules for panels named Overall, Header, Footer, Center, Left or
 * Right, collecting header and footer heights and sidebar widths along the way. After that loop,
 * the collected sizes position the main and middle regions, and the skin's first Tab element
 * drives per-tab-format rules through generateTabFormatsSkin. Background, border and
 * custom-attribute declarations come from CSSGen.pzGetCSS, and sidebar rules for narrow screens go
 * through CSSGenMediaQuery.execute. executeOnce appends the rules that every format shares.
 */
package com.lanritec.belvarex.generation.internal.skin;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.Iterator;
import java.util.Map;

/**
 * Holds only static entry points and keeps no state between calls, so all output depends on the
 * arguments and the shared cssDoc buffer.
 */
public final class GenerateScreenLayout extends SkinUtilities
{
    /**
     * Registers the class's revision marker with ModuleVersion when the class loads; the returned
     * string is kept but not read in this class.
     */
    private static final String VERSION = ModuleVersion.register("$Id: GenerateScreenLayout.java 187164 2016-04-12 20:02:33Z ExampleUser $");

    /**
     * Emits two rules for each tab format that has styles: a Safari-only height for the work
     * area's content wrapper, and a bottom offset for this layout's tab region that clears both
     * the tab header and the footer. It is called twice from execute, once for the element's own
     * formats and once for its inherited formats, so a format present in both lists produces its
     * rules twice.
     */
    private static void generateTabFormatsSkin(StringBuilder cssDoc, ClipboardProperty pyFormats, String formatName, double footerHeight )
    {
        // Each entry of pyFormats is a page-valued property, so the loop unwraps it with
        // getPageValue before reading its fields.
        Iterator<ClipboardProperty> iter_pyFormats = pyFormats.iterator();
        // tabHeight is only assigned and read inside the styled branch below, so a format without
        // styles never reuses the previous format's height.
        double tabHeight = 0;

        while(iter_pyFormats.hasNext())
        {
            ClipboardPage pg_Format = iter_pyFormats.next().getPageValue();
            // The format name is trimmed and its spaces become underscores but its case is kept,
            // so "Left Tabs" becomes Left_Tabs for the data-tabformat attribute selector.
            String tabFormatName = pg_Format.getString("pyName").trim().replace(" ", "_");

            ClipboardProperty cp_styles = pg_Format.getProperty("pyStyles");

            // Formats with a missing or empty pyStyles list are skipped and emit no CSS.
            if( cp_styles != null && cp_styles.size() > 0 )
            {
                // The Header style page of the format supplies pyHeight, which is the height that
                // the tab strip takes away from the available space.
                ClipboardPage pg_styleHeader = cp_styles.getPageValue("Header");
                tabHeight = pg_styleHeader.getProperty("pyHeight").toDouble();
                // The Safari-prefixed rule sizes the content wrapper as the full height minus the
                // tab header; with a pyHeight of 30 this writes calc(100% - 30.0px), because a
                // double concatenates with its decimal part.
                cssDoc.append("\n\n .safari div[id='workarea'][data-tabformat='" + tabFormatName + "'] .dc-main > .contents-wrapper{");
                cssDoc.append("\n\t height : calc(100% - " + tabHeight + "px);");
                cssDoc.append("\n\t }");
                // Lowercasing happens only after the attribute selector is written, so the
                // dc-…-tabs class uses the lowercase form (left_tabs) while data-tabformat keeps
                // the original case.
                tabFormatName = tabFormatName.toLowerCase();
                cssDoc.append("\n\n .screen-layout-" + formatName + " > .dc-screen-layout-region-main-middle-tab.dc-" + tabFormatName + "-tabs{");
                cssDoc.append("\n\t overflow:visible;");
                // The bottom offset adds the tab height to the layout's footer height; with a tab
                // height of 30 and a footer of 40 the output is bottom: 70.0px. footerHeight is
                // the final value execute found, because execute calls this method after the panel
                // loop.
                cssDoc.append("\n\t bottom: " + (tabHeight + footerHeight) + "px;");
                cssDoc.append("\n\t }");
            }
        }
    }

    /**
     * Generates skin CSS for a single screen layout format.
     *
     * @param cssDoc      CSS document being generated.
     * @param skinPage    Skin for which css is being generated.
     * @param isRTL       true when generating right-to-left CSS.
     * @param cssCache    cache of generated CSS.
     * @param property    prefix used by pzGetCSS to build css properties.
     * @param localPage   clipboard page representing the current screen layout
     */
    public static void execute(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
    {
        // Produces the suffix used in every .screen-layout-<name> selector: trim, spaces to
        // underscores, then lowercase, so "Main Layout " becomes main_layout. replaceAll here gets
        // a regex with a single literal space, so it acts like replace.
        String formatName = localPage.getString(".pyName").trim().replaceAll(" ", "_").toLowerCase();

        // Media-query output can be turned off globally through the CSS cache: only the exact
        // string "true" under doNotUseMediaQuery sets this flag, and the null check adds nothing
        // beyond the equals test.
        boolean bDoNotUseMediaQuery = false;
        if (cssCache.get("doNotUseMediaQuery") != null && "true".equals(cssCache.get("doNotUseMediaQuery")))
        {
            bDoNotUseMediaQuery = true;
        }

        // Sizes start at these defaults and are only overwritten when the matching panel has the
        // property; a layout with no Left panel keeps sidebarOneWidth at 0, and min-width falls
        // back to 400 when Overall has no pyWidth.
        double overallMaxWidth = 0;
        double overallMinWidth = 400;
        String overallUnit = "px";
        double headerHeight = 0;
        double footerHeight = 0;
        double sidebarOneWidth = 0;
        double sidebarTwoWidth = 0;

        // The first background of panel 1 supplies the horizontal divider used by both the Header
        // and Footer handles, whatever panel 1 is named. The path string is built in parallel with
        // the page so that pzGetCSS receives both for the same background.
        ClipboardPage horizontalDividerPage = localPage.getProperty(".pyPanel(1)").getProperty("pyBackground(1)").getPageValue();
        String horizontalDividerBgProp = property +".pyPanel(1).pyBackground(1)";
        // The divider's image height is kept as a string and appended straight into height and
        // margin values followed by px, with no numeric conversion.
        String horizontalDividerHeight = horizontalDividerPage.getStringIfPresent(".pyImageBg.pyHeight");

        // By default the vertical dividers of the sidebars reuse the horizontal divider's page,
        // property path and size.
        ClipboardPage verticalDividerPage = horizontalDividerPage;
        String verticalDividerBgProp = horizontalDividerBgProp;
        String verticalDividerHeight = horizontalDividerHeight;

        // Only when panel 1's pySame is exactly "false" do the vertical dividers switch to panel
        // 1's second background and that image's height; any other value, including an absent one,
        // keeps the shared divider.
        if("false".equals(localPage.getProperty(".pyPanel(1)").getPageValue().getStringIfPresent("pySame")))
        {
            verticalDividerPage = localPage.getProperty(".pyPanel(1)").getProperty("pyBackground(2)").getPageValue();
            verticalDividerBgProp = property +".pyPanel(1).pyBackground(2)";
            verticalDividerHeight = verticalDividerPage.getStringIfPresent(".pyImageBg.pyHeight");
        }

        // The iterator is used only to count the panels; each panel is fetched by building the
        // 1-based index path .pyPanel(n), so iformat and the iterator must advance together at the
        // end of each pass.
        Iterator panels = localPage.getProperty(".pyPanel").iterator();
        int iformat = 1;
        while (panels.hasNext())
        {
            ClipboardProperty currPanelProp = localPage.getProperty(".pyPanel("+iformat+")");
            ClipboardPage currPanel = currPanelProp.getPageValue();
            String panelName = currPanel.getStringIfPresent("pyPanelName");
            // The media flag is read for every panel but only the Left and Right branches use it,
            // and each compares it to the exact string "true".
            String pyIsMediaEnabled = currPanel.getString("pyIsMediaEnabled");

            // overall screen style
            if("Overall".equals(panelName))
            {
                // The Overall panel's pyHeight property feeds max-width and its pyWidth feeds
                // min-width, both followed by the unit from pyUnit.
                ClipboardProperty overallMaxWidthProp = currPanel.getIfPresent("pyHeight");
                if(overallMaxWidthProp != null) overallMaxWidth = overallMaxWidthProp.toDouble();
                ClipboardProperty overallMinWidthProp = currPanel.getIfPresent("pyWidth");
                if(overallMinWidthProp != null) overallMinWidth = overallMinWidthProp.toDouble();
                overallUnit = currPanel.getStringIfPresent("pyUnit");
                cssDoc.append(".screen-layout-" + formatName + " {");
                // max-width is written only when positive, so a missing or zero pyHeight leaves
                // the layout unbounded, while min-width is always written; with defaults and a
                // unit of px this yields min-width: 400.0px.
                if(overallMaxWidth > 0)
                    cssDoc.append("\n\t max-width: "+overallMaxWidth+overallUnit+";");
                cssDoc.append("\n\t min-width: "+overallMinWidth+overallUnit+";");
                // The alignment is lowercased before matching: center writes margin: 0 auto, left
                // pushes the layout to the left edge and right to the right edge; any other value
                // writes no margin.
                String overallAlign = currPanel.getStringIfPresent(".pyAlignment").toLowerCase();
                if("center".equals(overallAlign))
                    cssDoc.append("\n\t margin: 0 auto;");
                else if("left".equals(overallAlign))
                    cssDoc.append("\n\t margin: 0 auto 0 0;");
                else if("right".equals(overallAlign))
                    cssDoc.append("\n\t margin: 0 0 0 auto;");
                // Relative positioning with full height makes this container the positioning box
                // for the region rules that follow.
                cssDoc.append("\n\t position:relative;");
                cssDoc.append("\n\t height: 100%;");
                cssDoc.append("\n }");
            }

            // header panel style
            if("Header".equals(panelName))
            {
                // header height
                ClipboardProperty headerHeightProp = currPanel.getIfPresent("pyHeight");
                // headerHeight stays set after this branch, so the Footer branch and the rules
                // after the loop both see it.
                if(headerHeightProp != null) headerHeight = headerHeightProp.toDouble();

                // The header handle always uses the horizontal divider, never the vertical one
                // chosen by pySame.
                ClipboardPage headerDividerPage = horizontalDividerPage;
                String headerDividerBgProp = horizontalDividerBgProp;
                String headerDivHeight = horizontalDividerHeight;

                // header panel
                ClipboardPage panelBG = currPanel.getPage(".pyBackground(1)");
                ClipboardPage panelBorder = currPanel.getPage(".pyBorder(1)");

                // The property paths repeat the panel index, so for iformat 2 the background path
                // ends in .pyPanel(2).pyBackground(1), matching the page fetched just above.
                String panelBGProp = property +".pyPanel("+iformat+").pyBackground(1)";
                String panelBorderProp = property +".pyPanel("+iformat+").pyBorder(1)";

                // bottom: auto frees the header from the bottom edge so that the explicit height
                // sets its size from the top.
                cssDoc.append("\n\n .screen-layout-" + formatName + " > .screen-layout-region-header {");
                cssDoc.append("\n\t bottom: auto;");
                cssDoc.append("\n\t height: "+headerHeight+"px;");
                // The three pzGetCSS calls sit between this rule's opening and closing brace, so
                // whatever they append lands inside the header rule. Background and custom
                // attributes share the background page and path, and the border uses its own.
                CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, panelBGProp, "pzGetCSSBackground", "", panelBG);
                CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, panelBGProp, "pzGetCSSCustomAttributes", "", panelBG);
                CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, panelBorderProp, "pzGetCSSBorder", "", panelBorder);
                cssDoc.append("\n\t }");

                // header panel divider
                cssDoc.append("\n\n .screen-layout-" + formatName + " > .screen-layout-region-header > #sidebar-collapse-header{");
                CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerDividerBgProp, "pzGetCSSBackground", "", headerDividerPage);
                CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, headerDividerBgProp, "pzGetCSSCustomAttributes", "", headerDividerPage);
                cssDoc.append("\n\t height: "+headerDivHeight+"px;");
                cssDoc.append("\n\t }");

                // header panel content padding/margin
                cssDoc.append("\n\n .screen-layout-" + formatName + " > .screen-layout-region-header > .screen-layout-region-content {");
                cssDoc.append("\n\t margin-bottom: "+headerDivHeight+"px;");
                cssDoc.append("\n\t }");
            }

            // footer panel style
            if("Footer".equals(panelName))
            {
                // footer height
                ClipboardProperty footerHeightProp = currPanel.getIfPresent("pyHeight");
                // footerHeight is also used later by the tab-format rules, which run after the
                // panel loop.
                if(footerHeightProp != null) footerHeight = footerHeightProp.toDouble();

                // Like the header, the footer handle always takes the horizontal divider.
                ClipboardPage footerDividerPage = horizontalDividerPage;
                String footerDividerBgProp = horizontalDividerBgProp;
                String footerDivHeight = horizontalDividerHeight;

                // footer panel
                ClipboardPage panelBG = currPanel.getPage(".pyBackground(1)");
                ClipboardPage panelBorder = currPanel.getPage(".pyBorder(1)");

                String panelBGProp = property +".pyPanel("+iformat+").pyBackground(1)";
                String panelBorderProp = property +".pyPanel("+iformat+").pyBorder(1)";

                // top: auto frees the footer from the top edge so that its height extends upward
                // from the bottom.
                cssDoc.append("\n\n .screen-layout-" + formatName + " > .screen-layout-region-footer{");
                cssDoc.append("\n\t top: auto;");
                cssDoc.append("\n\t height: "+footerHeight+"px;");
                CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, panelBGProp, "pzGetCSSBackground", "", panelBG);
                CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, panelBGProp, "pzGetCSSCustomAttributes", "", panelBG);
                CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, panelBorderProp, "pzGetCSSBorder", "", panelBorder);
                cssDoc.append("\n\t }");

                // footer panel divider
                cssDoc.append("\n\n .screen-layout-" + formatName + " > .screen-layout-region-footer > #sidebar-collapse-footer{");
                CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, footerDividerBgProp, "pzGetCSSBackground", "", footerDividerPage);
                CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, footerDividerBgProp, "pzGetCSSCustomAttributes", "", footerDividerPage);
                cssDoc.append("\n\t height: "+footerDivHeight+"px;");
                cssDoc.append("\n\t }");

                // footer panel content padding/margin
                cssDoc.append("\n\n .screen-layout-" + formatName + " > .screen-layout-region-footer > .screen-layout-region-content{");
                cssDoc.append("\n\t margin-top: "+footerDivHeight+"px;");
                cssDoc.append("\n\t }");

                // The main region is placed between header and footer using the heights known so
                // far; if the Header panel comes after the Footer, headerHeight is still 0 here.
                // The rule after the loop repeats these offsets with the final values and,
                // appearing later with the same selector, takes precedence.
                cssDoc.append("\n\n .screen-layout-" + formatName + " >  .screen-layout-region-main {");
                cssDoc.append("\n\t top: "+headerHeight+"px;");
                cssDoc.append("\n\t bottom: "+footerHeight+"px;");
                cssDoc.append("\n\t }");
            }

            // Center panel style
            if("Center".equals(panelName))
            {
                // The Center panel adds only background, custom attributes and border to the
                // middle region; its offsets come from the rule after the loop.
                ClipboardPage panelBG = currPanel.getPage(".pyBackground(1)");
                ClipboardPage panelBorder = currPanel.getPage(".pyBorder(1)");

                String panelBGProp = property +".pyPanel("+iformat+").pyBackground(1)";
                String panelBorderProp = property +".pyPanel("+iformat+").pyBorder(1)";

                cssDoc.append("\n\n .screen-layout-" + formatName + " > .screen-layout-region-main-middle {");
                CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, panelBGProp, "pzGetCSSBackground", "", panelBG);
                CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, panelBGProp, "pzGetCSSCustomAttributes", "", panelBG);
                CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, panelBorderProp, "pzGetCSSBorder", "", panelBorder);
                cssDoc.append("\n\t }");
            }

            // Sidebar one panel style
            if("Left".equals(panelName))
            {
                // sidebar width
                ClipboardProperty sidebarOneWidthProp = currPanel.getIfPresent("pyWidth");
                // sidebarOneWidth is reused below for the sidebar width, for its off-screen offset
                // in the media rules, and for the middle region's left offset after the loop.
                if(sidebarOneWidthProp != null) sidebarOneWidth = sidebarOneWidthProp.toDouble();

                // The left handle uses the vertical divider, and the divider's image height value
                // serves as the handle's width here.
                ClipboardPage leftDividerPage = verticalDividerPage;
                String leftDividerBgProp = verticalDividerBgProp;
                String leftDivWidth = verticalDividerHeight;

                // sidebar panel
                ClipboardPage panelBG = currPanel.getPage(".pyBackground(1)");
                ClipboardPage panelBorder = currPanel.getPage(".pyBorder(1)");

                String panelBGProp = property +".pyPanel("+iformat+").pyBackground(1)";
                String panelBorderProp = property +".pyPanel("+iformat+").pyBorder(1)";

                // right: auto frees the sidebar from the right edge so that the explicit width
                // sizes it from the left; with a width of 250 this writes width: 250.0px.
                cssDoc.append("\n\n .screen-layout-" + formatName + " > .screen-layout-region-main-sidebar1 {");
                cssDoc.append("\n\t right: auto;");
                cssDoc.append("\n\t width: "+sidebarOneWidth+"px;");
                cssDoc.append("\n\t overflow-x: hidden;");
                CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, panelBGProp, "pzGetCSSBackground", "", panelBG);
                CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, panelBGProp, "pzGetCSSCustomAttributes", "", panelBG);
                CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, panelBorderProp, "pzGetCSSBorder", "", panelBorder);
                cssDoc.append("\n\t }");

                // sidebar panel divider
                cssDoc.append("\n\n .screen-layout-" + formatName + " > .screen-layout-region-main-sidebar1> #sidebar-collapse-left{");
                CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, leftDividerBgProp, "pzGetCSSBackground", "", leftDividerPage);
                CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, leftDividerBgProp, "pzGetCSSCustomAttributes", "", leftDividerPage);
                cssDoc.append("\n\t width: "+leftDivWidth+"px;");
                cssDoc.append("\n\t }");

                // sidebar panel content padding/margin
                cssDoc.append("\n\n .screen-layout-" + formatName + " > .screen-layout-region-main-sidebar1 > .screen-layout-region-content{");
                cssDoc.append("\n\t margin-right: "+leftDivWidth+"px;");
                cssDoc.append("\n\t overflow-x: hidden;");
                cssDoc.append("\n\t }");
                


                // style for nav toggle
                ClipboardPage navBGPg = currPanel.getPage(".pyNavToggleImage");

                String navToggleWidth = navBGPg.getString("pyWidth");
                String navToggleHeight = navBGPg.getString("pyHeight");
                String image = navBGPg.getString("pyPath");

                cssDoc.append("\n\n .screen-layout-" + formatName + " > .screen-layout-region > .screen-layout-region-content .nav-toggle-one {");
                // A background image is written only for a non-empty path, placed one directory up
                // as url('../<path>') and centered without repeating; width and height are written
                // either way.
                if(!"".equals(image)) {
                    cssDoc.append("\n\tbackground-image: url('../").append(image).append("');");
                    cssDoc.append("\n\tbackground-repeat: no-repeat;\n\tbackground-position: center center;");
                }
                cssDoc.append("\n\t width: "+navToggleWidth+"px;");
                cssDoc.append("\n\t height: "+navToggleHeight+"px;");
                cssDoc.append("\n\t }");

                // Rules for narrow screens: the sidebar becomes fixed, sits behind at z-index -1
                // and is parked just off the left edge by its own width, while the middle region
                // spans from 0. When the layout carries screen-layout-expanded-s1, the sidebar
                // moves to left 0 above everything and header, footer and middle shift right by
                // the same width; with 250 they get left:250.0px and right:-250.0px.
                String sLeftMedia = "\n\n\t .screen-layout-" + formatName + " > .screen-layout-region.screen-layout-region-main-sidebar1 {" +
                                  "\n\t\tposition: fixed;" +
                                  "\n\t\ttop: 0 !important;" +
                                  "\n\t\tbottom: 0 !important;" +
                                  "\n\t\tz-index: -1;" +
                                  "\n\t\tleft:-"+sidebarOneWidth+"px;" +
                                  "\n\t\twidth:"+sidebarOneWidth+"px !important;" +
                                  "\n\t }" +
                                  "\n\n\t .screen-layout-" + formatName + " > .screen-layout-region.screen-layout-region-main-sidebar1:before {" +
                                  "\n\t\t content: '';" +
                                  "\n\t\t position: absolute;" +
                                  "\n\t\t top:0;" +
                                  "\n\t\t right: 0;" +
                                  "\n\t\t bottom: 0;" +
                                  "\n\t\t width: 1px;" +
                                  "\n\t }" +
                                  "\n\n\t .screen-layout-" + formatName + " > .screen-layout-region.screen-layout-region-main-middle {" +
                                  "\n\t\t left: 0 !important;" +
                                  "\n\t }" +
                                  "\n\n\t .screen-layout-" + formatName + " > .screen-layout-region > .screen-layout-region-content .nav-toggle-one {" +
                                  "\n\t\t left:0;" +
                                  "\n\t\t top:0;" +
                                  "\n\t\t display:inline-block;" +
                                  "\n\t\t position:absolute;" +
                                  "\n\t\t background-repeat:no-repeat;" +
                                  "\n\t }" +
                                  "\n\n\t .screen-layout-" + formatName + " > .screen-layout-region-header > .screen-layout-region-content > .sectionDivStyle{" +
                                  "\n\t\t margin-left: "+navToggleWidth+"px;"+
                                  "\n\t }" +
                                  "\n\n\t .screen-layout-" + formatName + " > #sidebar-region-one{" +
                                  "\n\t\tdisplay:block;" +
                                  "\n\t }" +
                                  "\n\n\t .screen-layout-" + formatName + " .screen-layout-region-header,  .screen-layout-" + formatName + " > .screen-layout-region-footer, .screen-layout-" + formatName + " > .screen-layout-region-main-middle, .screen-layout-" + formatName + " > #sidebar-region-one {" +
                                  "\n\t\ttransition: left .2s ease-in-out, right .2s ease-in-out;" +
                                  "\n\t}" +
                                  "\n\n\t .screen-layout-" + formatName + ".screen-layout-expanded-s1 .screen-layout-region-main-sidebar1 {" +
                                  "\n\t\tz-index: 100 !important;" +
                                  "\n\t\tleft:0;" +
                                  "\n\t}" +
                                  "\n\n\t .screen-layout-" + formatName + ".screen-layout-expanded-s1 {" +
                                  "\n\t\toverflow:hidden;" +
                                  "\n\t}" +
                                  "\n\n\t .screen-layout-" + formatName + ".screen-layout-expanded-s1 .screen-layout-region-header,.screen-layout-" + formatName + ".screen-layout-expanded-s1 .screen-layout-region-footer, .screen-layout-" + formatName + ".screen-layout-expanded-s1 .screen-layout-region-main-middle {" +
                                  "left:"+sidebarOneWidth+"px !important; right:-"+sidebarOneWidth+"px !important}" +
                                  "\n\n\t .screen-layout-" + formatName + " > .not-nav {" +
                                  "\n\t\tz-index: 5;" +
                                  "\n\t }";

                // In the narrow-screen case the collapse handle is hidden and the content's right
                // margin that made room for it is reset to 0.
                sLeftMedia += "\n\t.screen-layout-" + formatName + " > .screen-layout-region-main-sidebar1 > #sidebar-collapse-left{" +
                              "\n\t\t display:none !important;" +
                              "\n\t}";

                sLeftMedia += "\n\t.screen-layout-" + formatName + " > .screen-layout-region-main-sidebar1 > .screen-layout-region-content {" +
                              "\n\t\t margin-right:0;" +
                              "\n\t}";

                // Mask for showing modal
                sLeftMedia += "\n\n\t .screen-layout-" + formatName + ".screen-layout-expanded-s1 #screen-layout-mask {" +
                              "\n\t\t position:absolute;" +
                              "\n\t\t top:0;" +
                              "\n\t\t bottom:0;" +
                              "\n\t\t left:0;" +
                              "\n\t\t right:0;" +
                              "\n\t\t background-color:#000;" +
                              "\n\t\t visibility:visible;" +
                              "\n\t\t opacity:.5;" +
                              "\n\t\t left:"+sidebarOneWidth+"px !important; \n\t\t z-index:99;}";

                // For the modern mode
                sLeftMedia += "\n\n\t .screen-layout-modern.screen-layout-" + formatName + " > #sidebar-region-one{" +
                              "\n\t\tposition:absolute;" +
                              "\n\t }" +
                              "\n\n\t .screen-layout-modern.screen-layout-" + formatName + " > .screen-layout-region.screen-layout-region-main-sidebar1 {" +
                              "\n\t\tvisibility:visible;" +
                              "\n\t }" +
                              "\n\n\t .screen-layout-modern.screen-layout-" + formatName + "{" +
                              "\n\t\t-webkit-transform: translate3d(0,0,0);" +
                              "\n\t\ttransform: translate3d(0,0,0);" +
                              "\n\t }" +
                              "\n\n\t .screen-layout-modern.screen-layout-" + formatName + " .screen-layout-region-header,  .screen-layout-modern.screen-layout-" + formatName + " > .screen-layout-region-footer, .screen-layout-modern.screen-layout-" + formatName + " > .screen-layout-region-main-middle, .screen-layout-modern.screen-layout-" + formatName + " > #sidebar-region-one, .screen-layout-modern #screen-layout-mask {" +
                              "\n\t\t-webkit-transition: -webkit-transform 200ms linear, opacity 200ms linear;" +
                              "\n\t\ttransition: transform 200ms linear, opacity 200ms linear;" +
                              "\n\t\t-webkit-transition-property: -webkit-transform, left, right,visibility,opacity;" +
                              "\n\t\t-webkit-backface-visibility: hidden;" +
                              "\n\t\tbackface-visibility: hidden;" +
                              "\n\t\t-webkit-perspective: 1000;" +
                              "\n\t\tperspective: 1000;" +
                              "\n\t\t-webkit-transform: translate3d(0,0,0);" +
                              "\n\t\ttransform: translate3d(0,0,0);" +
                              "\n\t}" +
                              "\n\n\t .screen-layout-modern.screen-layout-" + formatName + ".screen-layout-expanded-s1 #sidebar-region-one, .screen-layout-modern.screen-layout-" + formatName + ".screen-layout-expanded-s1-close #sidebar-region-one {" +
                              "\n\t\tdisplay:block;visibility:visible;z-index: 0 !important;" +
                              "\n\t}" +
                              "\n\n\t .screen-layout-modern.screen-layout-" + formatName + ".screen-layout-expanded-s1 {" +
                              "\n\t\toverflow:hidden;\n\t}" +
                              "\n\n\t .screen-layout-modern.screen-layout-" + formatName + ".screen-layout-expanded-s1-animate .screen-layout-region-header,.screen-layout-modern.screen-layout-" + formatName + ".screen-layout-expanded-s1-animate .screen-layout-region-footer, .screen-layout-modern.screen-layout-" + formatName + ".screen-layout-expanded-s1-animate .screen-layout-region-main-middle, .screen-layout-modern.screen-layout-" + formatName + ".screen-layout-expanded-s1-animate #screen-layout-mask {" +
                              "\n\t\t/*rtl:replace{translate3d(-"+sidebarOneWidth+"px,0,0)}*/-webkit-transform: translate3d("+sidebarOneWidth+"px,0,0);" +
                              "\n\t\t/*rtl:replace{translate3d(-"+sidebarOneWidth+"px,0,0)}*/transform: translate3d("+sidebarOneWidth+"px,0,0);" +
                              "\n\t}" +
                              "\n\n\t .screen-layout-modern.screen-layout-" + formatName + ".screen-layout-expanded-s1 .screen-layout-region-header,.screen-layout-modern.screen-layout-" + formatName + ".screen-layout-expanded-s1 .screen-layout-region-footer, .screen-layout-modern.screen-layout-" + formatName + ".screen-layout-expanded-s1 .screen-layout-region-main-middle {" +
                              "\n\t\tleft:0 !important;" +
                              "\n\t\t right:0 !important" +
                              "\n\t}" +
                              "\n\n\t .screen-layout-modern.screen-layout-" + formatName + " > #sidebar-region-one, .screen-layout-modern #screen-layout-mask {" +
                              "\n\t\t-webkit-transition-property: -webkit-transform;;" +
                              "\n\t}";

                // mask for modern mode
                sLeftMedia += "\n\n\t .screen-layout-modern.screen-layout-" + formatName + ".screen-layout-expanded-s1 #screen-layout-mask {" +
                              "\n\t\tvisibility:visible;" +
                              "\n\t\topacity:.5;\n\t}";

                // In modern mode the mask spans the whole layout at left and right 0, since the
                // sliding is done by the transform and not by offsetting the mask.
                sLeftMedia += "\n\n\t .screen-layout-modern.screen-layout-" + formatName + " #screen-layout-mask {" +
                              "\n\t\tleft:0 !important;" +
                              "\n\t\tright:0 !important;}";

                sLeftMedia += "\n\n\t .screen-layout-modern.screen-layout-" + formatName + ".screen-layout-expanded-s1 #screen-layout-mask {" +
                              "\n\t\t position:absolute;" +
                              "\n\t\t top:0;" +
                              "\n\t\t bottom:0;" +
                              "\n\t\t left:0;" +
                              "\n\t\t right:0;}";

                // The accumulated string is handed to CSSGenMediaQuery.execute with this panel's
                // first pyMedia page only when media queries are not disabled in the cache and
                // this panel's flag is "true"; otherwise none of sLeftMedia reaches cssDoc.
                if (!bDoNotUseMediaQuery && "true".equals(pyIsMediaEnabled))
                {
                    CSSGenMediaQuery.execute(cssDoc, skinPage, isRTL, cssCache, property, currPanel.getPage("pyMedia(1)"), true, sLeftMedia);
                }
            }

            // Sidebar two panel style
            if("Right".equals(panelName))
            {
                // sidebar width
                ClipboardProperty sidebarTwoWidthProp = currPanel.getIfPresent("pyWidth");
                // sidebarTwoWidth feeds this sidebar's width, its mirrored off-screen offset in
                // the media rules, and the middle region's right offset after the loop.
                if(sidebarTwoWidthProp != null)  sidebarTwoWidth = sidebarTwoWidthProp.toDouble();

                // The right handle uses the same vertical divider as the left one, again with the
                // image height value as its width.
                ClipboardPage rightDividerPage = verticalDividerPage;
                String rightDividerBgProp = verticalDividerBgProp;
                String rightDivWidth = verticalDividerHeight;

                // sidebar panel
                ClipboardPage panelBG = currPanel.getPage(".pyBackground(1)");
                ClipboardPage panelBorder = currPanel.getPage(".pyBorder(1)");

                String panelBGProp = property +".pyPanel("+iformat+").pyBackground(1)";
                String panelBorderProp = property +".pyPanel("+iformat+").pyBorder(1)";

                // Mirrors the left sidebar: left: auto anchors the sidebar to the right edge, and
                // the explicit width sizes it toward the left.
                cssDoc.append("\n\n .screen-layout-" + formatName + " > .screen-layout-region-main-sidebar2 {");
                cssDoc.append("\n\t left: auto;");
                cssDoc.append("\n\t width: "+sidebarTwoWidth+"px;");
                cssDoc.append("\n\t overflow-x: hidden;");
                CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, panelBGProp, "pzGetCSSBackground", "", panelBG);
                CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, panelBGProp, "pzGetCSSCustomAttributes", "", panelBG);
                CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, panelBorderProp, "pzGetCSSBorder", "", panelBorder);
                cssDoc.append("\n\t }");

                // sidebar panel divider
                cssDoc.append("\n\n .screen-layout-" + formatName + " > .screen-layout-region-main-sidebar2> #sidebar-collapse-right{");
                CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rightDividerBgProp, "pzGetCSSBackground", "", rightDividerPage);
                CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, rightDividerBgProp, "pzGetCSSCustomAttributes", "", rightDividerPage);
                cssDoc.append("\n\t width: "+rightDivWidth+"px;");
                cssDoc.append("\n\t }");

                // sidebar panel content padding/margin
                cssDoc.append("\n\n .screen-layout-" + formatName + " > .screen-layout-region-main-sidebar2 > .screen-layout-region-content{");
                cssDoc.append("\n\t margin-left: "+rightDivWidth+"px;");
                cssDoc.append("\n\t overflow-x: hidden;");
                cssDoc.append("\n\t }");


                // style for nav toggle
                ClipboardPage navBGPg = currPanel.getPage(".pyNavToggleImage");

                // The toggle size here is read with getStringIfPresent, while the image path still
                // uses getString; width and height are written even when the image path is empty.
                String navToggleWidth = navBGPg.getStringIfPresent(".pyWidth");
                String navToggleHeight = navBGPg.getStringIfPresent(".pyHeight");
                String image = navBGPg.getString(".pyPath");

                cssDoc.append("\n\n .screen-layout-" + formatName + " > .screen-layout-region > .screen-layout-region-content .nav-toggle-two {");
                if(!"".equals(image))
                {
                    cssDoc.append("\n\tbackground-image: url('../").append(image).append("');");
                    cssDoc.append("\n\tbackground-repeat: no-repeat;\n\tbackground-position: center center;");
                }
                cssDoc.append("\n\t width: "+navToggleWidth+"px;");
                cssDoc.append("\n\t height: "+navToggleHeight+"px;");
                cssDoc.append("\n\t }");

                // Mirror of the left narrow-screen rules: the sidebar is parked off the right edge
                // by its width, and screen-layout-expanded-s2 brings it to right 0 while header,
                // footer and middle shift left; with a width of 200 they get right:200.0px and
                // left:-200.0px. The header section's right margin leaves room for the toggle,
                // which is pinned top right.
                String sRightMedia = "\n\n\t .screen-layout-" + formatName + " > .screen-layout-region.screen-layout-region-main-sidebar2 {" +
                                     "\n\t\t position: fixed;" +
                                     "\n\t\t top: 0 !important;" +
                                     "\n\t\t bottom: 0 !important;" +
                                     "\n\t\t z-index: -1;" +
                                     "\n\t\tright:-"+sidebarTwoWidth+"px;" +
                                     "\n\t\twidth:"+sidebarTwoWidth+"px !important;" +
                                     "\n\t }" +
                                     "\n\n\t .screen-layout-" + formatName + " > .screen-layout-region.screen-layout-region-main-sidebar2:before {" +
                                     "\n\t\t content: '';" +
                                     "\n\t\t position: absolute;" +
                                     "\n\t\t top:0;" +
                                     "\n\t\t right: 0;" +
                                     "\n\t\t bottom: 0;" +
                                     "\n\t\t width: 1px;" +
                                     "\n\t }" +
                                     "\n\n\t .screen-layout-" + formatName + " > .screen-layout-region.screen-layout-region-main-middle {" +
                                     "\n\t\t right:0 !important;" +
                                     "\n\t }" +
                                     "\n\n\t .screen-layout-" + formatName + " > .screen-layout-region > .screen-layout-region-content .nav-toggle-two {" +
                                     "\n\t\t display:inline-block;" +
                                     "\n\t\t position:absolute;" +
                                     "\n\t\t background-repeat:no-repeat;" +
                                     "\n\t\t right:0;" +
                                     "\n\t\t top:0;" +
                                     "\n\t }" +
                                     "\n\n\t .screen-layout-" + formatName + " > .screen-layout-region-header > .screen-layout-region-content > .sectionDivStyle{" +
                                     "\n\t\t margin-right: "+navToggleWidth+"px;"+
                                     "\n\t }" +
                                     "\n\n\t .screen-layout-" + formatName + " > #sidebar-region-two {" +
                                     "\n\t\tdisplay:block;" +
                                     "\n\t }" +
                                     "\n\n\t .screen-layout-" + formatName + " .screen-layout-region-header, .screen-layout-" + formatName + " > .screen-layout-region-main-middle, .screen-layout-" + formatName + " > .screen-layout-region-footer,  .screen-layout-" + formatName + " > #sidebar-region-two {" +
                                     "\n\t\ttransition: left .2s ease-in-out, right .2s ease-in-out;" +
                                     "\n\t}" +
                                     "\n\n\t .screen-layout-" + formatName + ".screen-layout-expanded-s2 .screen-layout-region-main-sidebar2 {" +
                                     "\n\t\tz-index: 100 !important;" +
                                     "\n\t\tright:0;" +
                                     "\n\t}" +
                                     "\n\n\t .screen-layout-" + formatName + ".screen-layout-expanded-s2 {" +
                                     "\n\t\toverflow:hidden;" +
                                     "\n\t}" +
                                     "\n\n\t .screen-layout-" + formatName + ".screen-layout-expanded-s2 .screen-layout-region-header, .screen-layout-" + formatName + ".screen-layout-expanded-s2 .screen-layout-region-footer, .screen-layout-" + formatName + ".screen-layout-expanded-s2 .screen-layout-region-main-middle {" +
                                     "right:"+sidebarTwoWidth+"px !important; left:-"+sidebarTwoWidth+"px !important;}" +
                                     "\n\n\t .screen-layout-" + formatName + " > .not-nav {" +
                                     "\n\t\tz-index: 5;" +
                                     "\n\t }";

                // As on the left, the narrow-screen case hides the collapse handle and removes the
                // content margin kept for it.
                sRightMedia += "\n\t.screen-layout-" + formatName + " > .screen-layout-region-main-sidebar2 > #sidebar-collapse-right{" +
                               "\n\t\t display:none !important;" +
                               "\n\t}";

                sRightMedia += "\n\t.screen-layout-" + formatName + " > .screen-layout-region-main-sidebar2 > .screen-layout-region-content{" +
                               "\n\t\t margin-left:0;" +
                               "\n\t}";

                // Mask for showing modal
                sRightMedia += "\n\n\t .screen-layout-" + formatName + ".screen-layout-expanded-s2 #screen-layout-mask {" +
                               "\n\t\t position:absolute;" +
                               "\n\t\t top:0;" +
                               "\n\t\t bottom:0;" +
                               "\n\t\t left:0;" +
                               "\n\t\t right:0;" +
                               "\n\t\t background-color:#000;" +
                               "\n\t\t visibility:visible;" +
                               "\n\t\t opacity:.5;" +
                               "\n\t\t right:"+sidebarTwoWidth+"px !important; \n\t\t z-index:99;}";

                // For the modern mode
                sRightMedia += "\n\n\t .screen-layout-modern.screen-layout-" + formatName + " > #sidebar-region-two{" +
                               "\n\t\tposition:absolute;" +
                               "\n\t }" +
                               "\n\n\t .screen-layout-modern.screen-layout-" + formatName + " > .screen-layout-region.screen-layout-region-main-sidebar2 {" +
                               "\n\t\tvisibility:visible;" +
                               "\n\t }" +
                               "\n\n\t .screen-layout-modern.screen-layout-" + formatName + " .screen-layout-region-header,  .screen-layout-modern.screen-layout-" + formatName + " > .screen-layout-region-footer, .screen-layout-modern.screen-layout-" + formatName + " > .screen-layout-region-main-middle, .screen-layout-modern.screen-layout-" + formatName + " > #sidebar-region-two, .screen-layout-modern #screen-layout-mask {" +
                               "\n\t\t-webkit-transition: -webkit-transform 200ms linear, opacity 200ms linear;" +
                               "\n\t\ttransition: transform 200ms linear, opacity 200ms linear;" +
                               "\n\t\t-webkit-transition-property: -webkit-transform, left, right,visibility,opacity;" +
                               "\n\t\t-webkit-backface-visibility: hidden;" +
                               "\n\t\tbackface-visibility: hidden;" +
                               "\n\t\t-webkit-perspective: 1000;" +
                               "\n\t\tperspective: 1000;" +
                               "\n\t\t-webkit-transform: translate3d(0,0,0);" +
                               "\n\t\ttransform: translate3d(0,0,0);" +
                               "\n\t}" +
                               "\n\n\t .screen-layout-modern.screen-layout-" + formatName + ".screen-layout-expanded-s2 #sidebar-region-two, .screen-layout-modern.screen-layout-" + formatName + ".screen-layout-expanded-s2-close #sidebar-region-two {" +
                               "\n\t\tdisplay:block;visibility:visible;z-index: 0 !important;" +
                               "\n\t}" +
                               "\n\n\t .screen-layout-modern.screen-layout-" + formatName + ".screen-layout-expanded-s2 {" +
                               "\n\t\toverflow:hidden;\n\t}" +
                               // rules for the animate class
                               "\n\n\t .screen-layout-modern.screen-layout-" + formatName + ".screen-layout-expanded-s2-animate .screen-layout-region-header,.screen-layout-modern.screen-layout-" + formatName + ".screen-layout-expanded-s2-animate .screen-layout-region-footer, .screen-layout-modern.screen-layout-" + formatName + ".screen-layout-expanded-s2-animate .screen-layout-region-main-middle, .screen-layout-modern.screen-layout-" + formatName + ".screen-layout-expanded-s2-animate #screen-layout-mask {" +
                               "/*rtl:replace{translate3d("+sidebarTwoWidth+"px,0,0)}*/-ms-transform:translate3d(-"+sidebarTwoWidth+"px,0,0);" +
                               "/*rtl:replace{translate3d("+sidebarTwoWidth+"px,0,0)}*/-moz-transform:  translate3d(-"+sidebarTwoWidth+"px,0,0);" +
                               "/*rtl:replace{translate3d("+sidebarTwoWidth+"px,0,0)}*/-webkit-transform: translate3d(-"+sidebarTwoWidth+"px,0,0);" +
                               "/*rtl:replace{translate3d("+sidebarTwoWidth+"px,0,0)}*/transform: translate3d(-"+sidebarTwoWidth+"px,0,0);}" +
                               "\n\n\t .screen-layout-modern.screen-layout-" + formatName + ".screen-layout-expanded-s2 .screen-layout-region-header,.screen-layout-modern.screen-layout-" + formatName + ".screen-layout-expanded-s2 .screen-layout-region-footer, .screen-layout-modern.screen-layout-" + formatName + ".screen-layout-expanded-s2 .screen-layout-region-main-middle {" +
                               "left:0 !important; right:0 !important}" +
                               "\n\n\t .screen-layout-modern.screen-layout-" + formatName + " > #sidebar-region-two, .screen-layout-modern #screen-layout-mask {" +
                               "\n\t\t-webkit-transition-property: -webkit-transform;;\n\t}";

                // mask for modern mode
                sRightMedia += "\n\n\t .screen-layout-modern.screen-layout-" + formatName + ".screen-layout-expanded-s2 #screen-layout-mask {" +
                               "\n\t\tvisibility:visible;" +
                               "\n\t\topacity:.5;}";

                sRightMedia += "\n\n\t .screen-layout-modern.screen-layout-" + formatName + " #screen-layout-mask {" +
                               "\n\t\tleft:0 !important;" +
                               "\n\t\tright:0 !important;}";

                // Same gate as the left sidebar: media CSS is emitted only when not disabled in
                // the cache and this panel's flag is "true".
                if (!bDoNotUseMediaQuery && "true".equals(pyIsMediaEnabled))
                {
                    CSSGenMediaQuery.execute(cssDoc, skinPage, isRTL, cssCache, property, currPanel.getPage("pyMedia(1)"), true, sRightMedia);
                }
            }

            // Both counters advance once per pass so that .pyPanel(iformat) always names the page
            // the iterator has reached; moving either one alone would read the wrong panel or stop
            // one panel short.
            iformat++;
            panels.next();
        }

        // Written after the loop so that the offsets use the final header and footer heights no
        // matter in which order the panels appeared, and this rule follows any copy emitted in the
        // Footer branch.
        cssDoc.append("\n\n .screen-layout-" + formatName + " > .screen-layout-region-main {");
        cssDoc.append("\n\t top: "+headerHeight+"px;");
        cssDoc.append("\n\t bottom: "+footerHeight+"px;");
        cssDoc.append("\n\t }");

        // The middle region fills the space left by both sidebars and header and footer; with a
        // left sidebar of 250, no right sidebar, a header of 60 and a footer of 40 this writes
        // left 250.0px, right 0.0px, top 60.0px and bottom 40.0px.
        cssDoc.append("\n\n .screen-layout-" + formatName + " > .screen-layout-region-main-middle {");
        cssDoc.append("\n\t left: "+sidebarOneWidth+"px;");
        cssDoc.append("\n\t right: "+sidebarTwoWidth+"px;");
        cssDoc.append("\n\t top: "+headerHeight+"px;");
        cssDoc.append("\n\t bottom: "+footerHeight+"px;");
        cssDoc.append("\n\t }");

        // Scans the skin's elements for the first one named exactly "Tab"; the break stops at the
        // first match, so a later element with the same name is ignored, and with no match no tab
        // rules are written.
        ClipboardProperty cp_pyElements = skinPage.getProperty("pyElements");
        Iterator<ClipboardProperty> iter_pyElements = cp_pyElements.iterator();

        while(iter_pyElements.hasNext())
        {
            ClipboardProperty cp_ElementCurrent = iter_pyElements.next();
            if("Tab".equals(cp_ElementCurrent.getStringValue("pyName")))
            {
                ClipboardProperty cp_pyFormats = cp_ElementCurrent.getProperty("pyFormats");
                ClipboardProperty cp_pyInheritedFormats = cp_ElementCurrent.getProperty("pyInheritedFormats");

                // Own formats are written before inherited ones, so when both produce the same
                // selector the inherited format's rule comes later in the CSS.
                generateTabFormatsSkin(cssDoc, cp_pyFormats, formatName, footerHeight);
                generateTabFormatsSkin(cssDoc, cp_pyInheritedFormats, formatName, footerHeight);
                break;
            }
        }

        // The tab-less middle region always gets visible overflow, whether or not any tab formats
        // were found.
        cssDoc.append("\n\n .screen-layout-" + formatName + " > .dc-screen-layout-region-main-middle-notab {");
        cssDoc.append("\n\t overflow:visible;");
        cssDoc.append("\n\t }");


        // Only under an ancestor carrying the ie or ff class does the middle region with left or
        // right tabs reach the bottom edge.
        cssDoc.append("\n\n .ie .screen-layout-" + formatName + " > .dc-screen-layout-region-main-middle-with-left-right-tabs , .ff .screen-layout-" + formatName + " > .dc-screen-layout-region-main-middle-with-left-right-tabs {");
        cssDoc.append("\n\t bottom: 0px;");
        cssDoc.append("\n\t }");

    }

    /**
     * Generates the skin CSS that only needs to be written out once, even when
     * multiple screen layout formats are defined.
     *
     * @param cssDoc      CSS document being generated.
     */
    public static void executeOnce(StringBuilder cssDoc)
    {
        // Sidebar content scrolls on its own at full height; border-box sizing keeps the 1em side
        // padding inside that 100% height.
        cssDoc.append("\n\n .screen-layout-region-main-sidebar1 .screen-layout-region-content {");
        cssDoc.append("\n\t overflow: auto;");
        cssDoc.append("\n\t height: 100%;");
        cssDoc.append("\n\t -moz-box-sizing: border-box;");
        cssDoc.append("\n\t box-sizing: border-box;");
        cssDoc.append("\n\t padding: 0 1em;");
        cssDoc.append("\n\t }");

        cssDoc.append("\n\n .screen-layout-region-main-sidebar2 .screen-layout-region-content {");
        cssDoc.append("\n\t overflow: auto;");
        cssDoc.append("\n\t height: 100%;");
        cssDoc.append("\n\t -moz-box-sizing: border-box;");
        cssDoc.append("\n\t box-sizing: border-box;");
        cssDoc.append("\n\t padding: 0 1em;");
        cssDoc.append("\n\t }");

        // Gives the main region its own scrollbars, matching the hidden body overflow set below.
        cssDoc.append("\n\n .screen-layout-region-main {");
        cssDoc.append("\n\t overflow: auto;");
        cssDoc.append("\n\t }");

        //Disable default body scroll-bars
        cssDoc.append("\n\n BODY.screen-layout-body{");
        cssDoc.append("\n\t overflow: hidden;");
        cssDoc.append("\n\t }");

        cssDoc.append("\n\n .screen-layout-body{");
        cssDoc.append("\n\t overflow: hidden;");
        cssDoc.append("\n\t }");

        //disable nav style when page is not a screen layout
        cssDoc.append("\n\n .nav-toggle-one {");
        cssDoc.append("\n\t display:none;");
        cssDoc.append("\n\t }");

        cssDoc.append("\n\n .nav-toggle-two {");
        cssDoc.append("\n\t display:none;");
        cssDoc.append("\n\t }");

        // Each collapse handle is absolutely positioned along the edge where its region meets the
        // main area: the header handle along the bottom, the left sidebar's along its right side,
        // the right sidebar's along its left side and the footer's along the top, each with a
        // resize cursor pointing across that edge.
        cssDoc.append("\n\n #sidebar-collapse-header {");
        cssDoc.append("\n\t cursor:s-resize;");
        cssDoc.append("\n\t overflow:hidden;");
        cssDoc.append("\n\t text-align:center;");
        cssDoc.append("\n\t position: absolute;");
        cssDoc.append("\n\t width:100%;");
        cssDoc.append("\n\t bottom: 0;");
        cssDoc.append("\n\t left:0;");
        cssDoc.append("\n\t }");

        cssDoc.append("\n\n #sidebar-collapse-left {");
        cssDoc.append("\n\t cursor:e-resize;");
        cssDoc.append("\n\t overflow:hidden;");
        cssDoc.append("\n\t text-align:center;");
        cssDoc.append("\n\t position: absolute;");
        cssDoc.append("\n\t height:100%;");
        cssDoc.append("\n\t top: 0;");
        cssDoc.append("\n\t right:0;");
        cssDoc.append("\n\t }");

        cssDoc.append("\n\n #sidebar-collapse-right{");
        cssDoc.append("\n\t cursor:w-resize;");
        cssDoc.append("\n\t overflow:hidden;");
        cssDoc.append("\n\t text-align:center;");
        cssDoc.append("\n\t position: absolute;");
        cssDoc.append("\n\t height:100%;");
        cssDoc.append("\n\t top: 0;");
        // left:0 is preceded by an rtl:ignore comment, written into the CSS unchanged.
        cssDoc.append("\n\t /*rtl:ignore*/ left:0;");
        cssDoc.append("\n\t }");

        cssDoc.append("\n\n #sidebar-collapse-footer {");
        cssDoc.append("\n\t cursor:n-resize;");
        cssDoc.append("\n\t overflow:hidden;");
        cssDoc.append("\n\t text-align:center;");
        cssDoc.append("\n\t position: absolute;");
        cssDoc.append("\n\t width:100%;");
        cssDoc.append("\n\t top: 0;");
        cssDoc.append("\n\t left:0;");
        cssDoc.append("\n\t }");

        // Mask for showing modal
        cssDoc.append("\n\n #screen-layout-mask{");
        cssDoc.append("\n\t opacity:0;");
        cssDoc.append("\n\t visibility:hidden;");
        cssDoc.append("\n\t }");

        // For the modern mode
        cssDoc.append("\n\n .screen-layout-modern #screen-layout-mask{");
        cssDoc.append("\n\t position:absolute;" +
                      "\n\t top:0;" +
                      "\n\t bottom:0;" +
                      "\n\t left:0;" +
                      "\n\t right:0;" +
                      "\n\t background-color:#000;" +
                      "\n\t opacity:0;" +
                      "\n\t z-index:99;");
        cssDoc.append("\n\t visibility:hidden;");
        cssDoc.append("\n\t }\n\n");

    }
}
