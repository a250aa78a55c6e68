/*
 * Writes CSS for one column-layout definition into cssDoc. It builds a class selector from the
 * layout's template type and name, then emits flexbox rules for two- or three-column templates. It
 * also emits a parallel set of -webkit- prefixed rules for Android and iOS pages marked no-flex.
 * When media queries are allowed, it hands CSSGenMediaQuery a query page taken from a sidebar
 * panel, plus a rule body that collapses the layout at narrow widths. cssDoc is only appended to,
 * so the output order is the order of the append calls. A template type matching neither the
 * "two-col" nor the "three-col" prefix gets only the banner comment.
 */
package com.lanritec.belvarex.generation.internal.skin;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.Iterator;
import java.util.Map;

public final class GenerateFlexColumnLayout extends SkinUtilities
{
    /**
     * Registers the identifier string with ModuleVersion when the class loads; execute never reads
     * this field.
     */
    private static final String VERSION = ModuleVersion
            .register("$Id: GenerateColumnLayout.java 207693 2016-08-11 23:17:59Z DevUser $");

    /**
     * cssDoc receives all output. skinPage, isRTL, cssCache, property and addToCache are passed
     * unchanged to CSSGenMediaQuery. localPage supplies pyName, pyTemplateType, pyIsStandard and
     * the pySidePanel list.
     */
    public static void execute(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache,
            String property, ClipboardPage localPage) 
    {
        // Read the layout settings and build the selector names
        String pyName = localPage.getString("pyName");
        // Makes the name usable as a class fragment: "My Layout (Wide)" is trimmed, lowercased to
        // "my layout (wide)", gets underscores as "my_layout_(wide)", then loses its parentheses
        // to become "my_layout_wide".
        String styleName = pyName.trim().toLowerCase().replace(' ', '_').replace("(", "").replace(")", "");
        String templateType = localPage.getString("pyTemplateType");
        String bIsStandard = localPage.getString("pyIsStandard");
        // Only non-standard layouts pass true here, and the flag goes only to the media-query
        // generator.
        boolean addToCache = !"true".equals(bIsStandard);
        // A standard layout uses the bare template class, for example ".two-col-main-sidebar". A
        // non-standard one appends the normalized name, for example
        // ".two-col-main-sidebar_my_layout_wide".
        String strippedPyName = "." + templateType + ("true".equals(bIsStandard) ? "" : ("_" + styleName));

        // Side panel settings
        ClipboardProperty cpPanel = localPage.getProperty("pySidePanel");

        // Concatenation yields a compound selector such as ".flex.two-col-main-sidebar", which
        // matches an element carrying both classes. The leading newline and tab only indent the
        // generated CSS.
        String flexLayoutSelector = "\n\t.flex" + strippedPyName;
        // Groups the Android and iOS no-flex cases into one rule list. Every rule written under
        // this selector uses -webkit- prefixed properties instead of standard flex ones.
        String noFlexLayoutSelector = "\n\t.android.no-flex .flex" + strippedPyName + ",.iOS.no-flex .flex" + strippedPyName;
        
        
        // Rule body for narrow screens: it switches the container to column direction, and every
        // content-item becomes full width with order 0. The columns then stack in markup order. It
        // is passed to CSSGenMediaQuery as the body of a query, never appended directly.
        String sDefaultMedia = flexLayoutSelector + " {\n\t\tpadding:0;\n\t\tflex-direction:column;\n\t} " + flexLayoutSelector+">.column-1 {\n\t\tpadding-left: 0;\n\t\tpadding-right:0;\n\t}" + flexLayoutSelector +">.content-item {\n\t\tmargin: 0;\n\t\tposition: static;\n\t\tfloat: none;\n\t\twidth: 100%;\n\t\tflex:auto;\n\t\torder:0;\n\t\tleft:0;\n\t\tright:0;\n\t}"+
        		"\n" + noFlexLayoutSelector  +" {\n\t\t-webkit-flex-direction:column;\n\t} " + noFlexLayoutSelector +">.content-item {\n\t"+
        		"\n\t-webkit-flex:auto;\n\t\t-webkit-order:0;\n\t}\n";

        // Determines whether or not should use media query from cache
        boolean bDoNotUseMediaQuery = false;

        // Only the exact string "true" under this cache key turns media queries off. A missing key
        // or any other value leaves them on.
        if ((cssCache.get("doNotUseMediaQuery") != null) && "true".equals(cssCache.get("doNotUseMediaQuery")))
        {
            bDoNotUseMediaQuery = true;
        }

        // Generate Stylesheet
        cssDoc.append("\n/************************************************************/");
        // The banner shows the raw pyName, not the normalized class fragment.
        cssDoc.append("\n/* Column Layout " + pyName);
        cssDoc.append("\n/************************************************************/\n");

        /*  Input for Two column layout 
         * <ul>
         *  <li>templateType displays as two-col-sidebar-main OR two-col-main-sidebar.</li>
         * </ul>
         */
        if (templateType.startsWith("two-col"))
        {
            // Initialize the variables 
            String styleContentString = flexLayoutSelector + "{";
            // The child combinator has no leading space here, unlike the three-column branch. Both
            // forms select direct children only.
            String styleItem1String = flexLayoutSelector + "> .column-1 {";
            String styleItem2String = flexLayoutSelector + "> .column-2 {";
            String noFlexStyleContentString = noFlexLayoutSelector + "{";
            String noFlexStyleItem1String = noFlexLayoutSelector + "> .column-1 {";
            String noFlexStyleItem2String = noFlexLayoutSelector + "> .column-2 {";
            
            // Set the variables with Input
            ClipboardPage pgPanel = cpPanel.getPageValue(1);
            // The unit and a trailing semicolon are baked in, so each string completes a
            // declaration. Width "250" with unit "px" becomes "250px;".
            String pyUnit = pgPanel.getString("pyUnit");
            String pyWidth = pgPanel.getString("pyWidth") + pyUnit + ";";
            String pySpacing = pgPanel.getString("pySpacing") + pyUnit + ";";
            String pyIsMediaEnabled = pgPanel.getString("pyIsMediaEnabled");
		
            // Build the column styles
            styleContentString += "\n\tdisplay:flex;";
            styleContentString += "\n\tflex-direction:row;";
            styleContentString += "\n\twidth:100%;";
            styleContentString += "\n\tflex-wrap:nowrap;";

            // Prefixed counterpart of the container rules for the no-flex selector.
            noFlexStyleContentString += "\n\tdisplay:-webkit-flex;";
            noFlexStyleContentString += "\n\t-webkit-flex-direction:row;";
            noFlexStyleContentString += "\n\t-webkit-flex-wrap:nowrap;";

            styleItem1String += "\n\tmargin:0;";
            // This padding-left:0 is overridden in the sidebar-main case by the later padding-left
            // declaration in the same block, because the later declaration wins in CSS.
            styleItem1String += "\n\tpadding-left:0;";
            styleItem1String += "\n\tposition:static;";
            styleItem1String += "\n\tfloat:none;";

            styleItem2String += "\n\tmargin:0;";
            styleItem2String += "\n\tposition:static;";
            styleItem2String += "\n\tfloat:none;";

            // Column-1 is the main area: flex 1 1 0% lets it take the remaining space, and order 2
            // places it after column-2. Column-2 is the fixed-width sidebar with order 1, so it
            // appears first. The spacing becomes padding on the main side facing the sidebar.
            if ("two-col-sidebar-main".equals(templateType))
            {
                styleContentString += "\n\tpadding-left:0;";
                styleItem1String += "\n\tpadding-left: " + pySpacing;
                styleItem1String += "\n\tflex:1 1 0%;";
                styleItem1String += "\n\torder:2;";
                noFlexStyleItem1String += "\n\t-webkit-flex:1;";
                noFlexStyleItem1String += "\n\t-webkit-order:2;";

                styleItem2String += "\n\tflex:0 0 " + pyWidth;
                styleItem2String += "\n\torder:1;";
                noFlexStyleItem2String += "\n\t-webkit-flex:0 0 " + pyWidth;
                noFlexStyleItem2String += "\n\t-webkit-order:1;";
            }
            else if ("two-col-main-sidebar".equals(templateType))
            {
                styleContentString += "\n\tpadding-right:0;";
                styleItem1String += "\n\tpadding-right: " + pySpacing;
                styleItem1String += "\n\tflex:1 1 0%;";
                noFlexStyleItem1String += "\n\t-webkit-flex:1;";
                styleItem2String += "\n\tflex:0 0 " + pyWidth;
                noFlexStyleItem2String += "\n\t-webkit-flex:0 0 " + pyWidth;
            }

            // Standard flex blocks come first, then the no-flex blocks. Each accumulated string is
            // closed with its own brace.
            cssDoc.append(styleContentString).append("\n}\n");
            cssDoc.append(styleItem1String).append("\n}\n");
            cssDoc.append(styleItem2String).append("\n}\n");
            cssDoc.append(noFlexStyleContentString).append("\n}\n");
            cssDoc.append(noFlexStyleItem1String).append("\n}\n");
            cssDoc.append(noFlexStyleItem2String).append("\n}\n");
            
            // Requires both the global cache flag to be off and the panel's own pyIsMediaEnabled
            // to be "true". The panel's first media page is passed with the single-column body.
            if (!bDoNotUseMediaQuery && "true".equals(pyIsMediaEnabled))
            {
                CSSGenMediaQuery.execute(cssDoc, skinPage, isRTL, cssCache, property, pgPanel.getPage(".pyMedia(1)"), addToCache,sDefaultMedia);
            }
        }
        /*  Input for Three column layout 
         * <ul>
         *  <li>templateType displays as three-col-sidebar-main-sidebar.</li>
         * </ul>
         */
        else if (templateType.startsWith("three-col"))
        {
            // Initialize the variables 
            String styleContentString = flexLayoutSelector + " {";
            // These selectors put spaces around ">", which is still the same child combinator.
            String styleItem1String = flexLayoutSelector + " > .column-1 {";
            String styleItem2String = flexLayoutSelector + " > .column-2 {";
            String styleItem3String = flexLayoutSelector + " > .column-3 {";
            String noFlexStyleContentString =  noFlexLayoutSelector + " {";
            String noFlexStyleItem1String = noFlexLayoutSelector + " > .column-1 {";
            String noFlexStyleItem2String = noFlexLayoutSelector + " > .column-2 {";
            String noFlexStyleItem3String = noFlexLayoutSelector + " > .column-3 {";

            // Set variables - Set the variables with Input
            ClipboardPage pgLeftPanel = cpPanel.getPageValue(1);
            String pyUnitLeft = pgLeftPanel.getString("pyUnit");
            String pySpacingLeft = pgLeftPanel.getString("pySpacing") + pyUnitLeft + ";";
            String pyWidthLeft = pgLeftPanel.getString("pyWidth") + pyUnitLeft + ";";
            String pyIsMediaEnabledLeft = pgLeftPanel.getString("pyIsMediaEnabled");

            // The right sidebar's settings come from entry 2 of pySidePanel.
            ClipboardPage pgRightPanel = cpPanel.getPageValue(2);
            String pyUnitRight = pgRightPanel.getString("pyUnit");
            String pySpacingRight = pgRightPanel.getString("pySpacing") + pyUnitRight + ";";
            String pyWidthRight = pgRightPanel.getString("pyWidth") + pyUnitRight + ";";
            String pyIsMediaEnabledRight = pgRightPanel.getString("pyIsMediaEnabled");

            // Partial collapse for the right sidebar: the row may wrap, and column-3 becomes a
            // full-width auto-flex item. Column-2 and the main column keep their row layout, and
            // column-1 drops its right padding.
            String sThreeColRightSideMedia = flexLayoutSelector +"{\n\t\tpadding: 0;\n\tflex-wrap:wrap;\n\t}"+ flexLayoutSelector +">.column-1 {\n\t\tpadding-right: 0;\n\t}" +
            		flexLayoutSelector +">.column-3 {\n\t\tfloat: none;\n\t\tmargin: 0;\n\t\twidth: 100%;\n\t\tflex:auto;\n\t}\n" +
            		noFlexLayoutSelector + "{\n\t-webkit-flex-wrap:wrap;\n\t}" +noFlexLayoutSelector +">.column-3 {\n\t\t-webkit-flex:auto;\n\t}\n";
            // Partial collapse for the left sidebar: every column is reset to order 0, so markup
            // order applies. Column-1 takes the full width, and columns 2 and 3 are each given 50%
            // on the wrapped line.
            String sThreeColLeftSideMedia = 
				flexLayoutSelector +" {\n\t\tpadding: 0;\n\tflex-wrap:wrap;\n\t}" +
                flexLayoutSelector +">.column-1 {\n\t\tpadding-left: 0;\n\t\tpadding-right:0;\n\t\torder:0;\n\t\twidth:100%;\n\t\tflex:auto;\n\t}"+ 
                flexLayoutSelector +">.column-2 {\n\t\tmargin-left: 0;\n\t\twidth: 50%;\n\t\tright: 0;\n\t\tposition: static;\n\t\torder:0;\n\t\tflex:auto;\n\t}"+ 
                flexLayoutSelector +"> .column-3 {\n\t\tmargin-right: 0;\n\t\twidth: 50%;\n\t\torder:0;\n\t\tflex:auto;\n\t}\n"+ 
				noFlexLayoutSelector +" {\n\t-webkit-flex-wrap:wrap;\n\t}" + 
                noFlexLayoutSelector +">.column-1 {\n\t\t-webkit-order:0;\n\t\t-webkit-flex:auto;\n\t}"+ 
                noFlexLayoutSelector +">.column-2 {\n\t\t-webkit-order:0;\n\t\t-webkit-flex:auto;\n\t}"+ 
                noFlexLayoutSelector +"> .column-3 {\n\t\t-webkit-order:0;\n\t\t-webkit-flex:auto;\n\t}\n";
            
            
            // Build the column styles
            if ("three-col-sidebar-main-sidebar".equals(templateType))
            {
                styleContentString += "\n\tdisplay:flex;";
                styleContentString += "\n\tflex-direction:row;";
                styleContentString += "\n\twidth:100%;";
                styleContentString += "\n\tpadding-right:0;";
                styleContentString += "\n\tpadding-left:0;";

                noFlexStyleContentString += "\n\tdisplay:-webkit-flex;";
                noFlexStyleContentString += "\n\t-webkit-flex-direction:row;";

                // The main column carries both spacings as padding. Order 2 puts it between
                // column-2 (order 1, left width) and column-3 (order 3, right width).
                styleItem1String += "\n\tpadding-left: " + pySpacingLeft + "\n\tpadding-right: " + pySpacingRight;
                styleItem1String += "\n\tflex:1 1 0%;";
                styleItem1String += "\n\torder:2;";
                styleItem1String += "\n\tmargin:0;";
                styleItem1String += "\n\tfloat:none;";
                noFlexStyleItem1String += "\n\t-webkit-flex:1;";
                noFlexStyleItem1String += "\n\t-webkit-order:2;";

                styleItem2String += "\n\tflex:0 0 " + pyWidthLeft;
                styleItem2String += "\n\torder:1;";
                styleItem2String += "\n\tmargin-left:0;";
                styleItem2String += "\n\tposition:static;";
                styleItem2String += "\n\tfloat:none;";
                noFlexStyleItem2String += "\n\t-webkit-flex:0 0 " + pyWidthLeft;
                noFlexStyleItem2String += "\n\t-webkit-order:1;";

                styleItem3String += "\n\tflex:0 0 " + pyWidthRight;
                styleItem3String += "\n\torder:3;";
                styleItem3String += "\n\tmargin-right:0;";
                styleItem3String += "\n\tfloat:none;";
                noFlexStyleItem3String += "\n\t-webkit-flex:0 0 " + pyWidthRight;
                noFlexStyleItem3String += "\n\t-webkit-order:3;";

            }

            cssDoc.append(styleContentString).append("\n}\n");
            cssDoc.append(styleItem1String).append("\n}\n");
            cssDoc.append(styleItem2String).append("\n}\n");
            cssDoc.append(styleItem3String).append("\n}\n");
            cssDoc.append(noFlexStyleContentString).append("\n}\n");
            cssDoc.append(noFlexStyleItem1String).append("\n}\n");
            cssDoc.append(noFlexStyleItem2String).append("\n}\n");
            cssDoc.append(noFlexStyleItem3String).append("\n}\n");
        
            // In this branch the global cache flag alone gates media queries. The per-panel flags
            // are checked inside it.
            if (!bDoNotUseMediaQuery)
            {
                // Each panel's first media page is read before knowing which panel's flag is set.
                ClipboardPage cpMediaQueryLeft = pgLeftPanel.getPage(".pyMedia(1)");
                ClipboardPage cpMediaQueryRight = pgRightPanel.getPage(".pyMedia(1)");
                // Both media queries are enabled.
                if ("true".equals(pyIsMediaEnabledLeft) && "true".equals(pyIsMediaEnabledRight))
                {
                    // Reads max-width - left panel
                    Double pyMaxwidthLeft = Double.valueOf(0.0);
                    ClipboardProperty pyconditions = cpMediaQueryLeft.getProperty(".pyConditions");
                    Iterator<ClipboardProperty> conditions = pyconditions.iterator();
                    while (conditions.hasNext())
                    {
                        ClipboardPage conditionPage = conditions.next().getPageValue();
                        if (("max-width").equals(conditionPage.getString("pyFeature")))
                        {
                            pyMaxwidthLeft = conditionPage.getDouble("pyValue");
                            break;
                        }
                    }
                    // Reads max-width - right panel
                    Double pyMaxwidthRight = Double.valueOf(0.0);
                    pyconditions = cpMediaQueryRight.getProperty(".pyConditions");
                    conditions = pyconditions.iterator();
                    while (conditions.hasNext())
                    {
                        ClipboardPage conditionPage = conditions.next().getPageValue();
                        if (("max-width").equals(conditionPage.getString("pyFeature")))
                        {
                            pyMaxwidthRight = conditionPage.getDouble("pyValue");
                            break;
                        }
                    }
                    // Example: right 1024 and left 768. The right query gets
                    // sThreeColRightSideMedia and is written first, then the left query gets
                    // sDefaultMedia.
                    if (pyMaxwidthRight > pyMaxwidthLeft)
                    {
                        CSSGenMediaQuery.execute(cssDoc, skinPage, isRTL, cssCache, property, cpMediaQueryRight, addToCache,sThreeColRightSideMedia);
                        CSSGenMediaQuery.execute(cssDoc, skinPage, isRTL, cssCache, property, cpMediaQueryLeft, addToCache,sDefaultMedia);
                    }
                    else if (pyMaxwidthRight < pyMaxwidthLeft)
                    {
                        CSSGenMediaQuery.execute(cssDoc, skinPage, isRTL, cssCache, property, cpMediaQueryLeft, addToCache,sThreeColLeftSideMedia);
                        CSSGenMediaQuery.execute(cssDoc, skinPage, isRTL, cssCache, property, cpMediaQueryRight, addToCache,sDefaultMedia);
                    }
                    else
                    {
                        // Equal values, including both 0.0 when neither panel has a max-width
                        // condition, produce one call using the left page and the single-column
                        // body.
                        CSSGenMediaQuery.execute(cssDoc, skinPage, isRTL, cssCache, property, cpMediaQueryLeft, addToCache,sDefaultMedia);
                    }
                }
                else
                {
                    // Only Left media query is enabled
                    if ("true".equals(pyIsMediaEnabledLeft))
                    {
                        CSSGenMediaQuery.execute(cssDoc, skinPage, isRTL, cssCache, property, cpMediaQueryLeft, addToCache,sThreeColLeftSideMedia);
                    }

                    // Only Right media query is enabled
                    else if ("true".equals(pyIsMediaEnabledRight))
                    {
                        CSSGenMediaQuery.execute(cssDoc, skinPage, isRTL, cssCache, property, cpMediaQueryRight, addToCache,sThreeColRightSideMedia);
                    }
                }
            }
        }
        
    }

}
