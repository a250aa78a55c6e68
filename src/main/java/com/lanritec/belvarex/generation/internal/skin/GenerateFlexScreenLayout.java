/*
 * Generates the CSS for a flex-based screen layout from a skin format page and appends it to a
 * caller-supplied StringBuilder. execute first reads divider sizes from the first panel. It then
 * walks the pyPanel list in order. For Overall, Header, Footer, Left and Right panels it appends
 * region rules and records header and footer heights and sidebar widths, and for sidebars it may
 * pass extra browser-specific CSS to CSSGenMediaQuery. After the loop, the recorded sizes feed the
 * rules for the middle region, sidebars, collapse handles and in-app editor button, so those rules
 * only see values the loop has already set.
 */
package com.lanritec.belvarex.generation.internal.skin;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.Iterator;
import java.util.Map;

/**
 * Holds a single static generator; it keeps no per-call state, and everything it needs arrives as
 * arguments to execute.
 */
public final class GenerateFlexScreenLayout extends SkinUtilities
{

	/** Set by source control. */
	private static final String VERSION = ModuleVersion.register ("$Id: GenerateScreenLayout.java 187164 2016-04-12 20:02:33Z DevUser $");

	/**
	 * Appends to cssDoc in place and returns nothing. localPage is the layout format page whose
	 * pyName and pyPanel list drive the output. l_cssCache is only read here, for its
	 * doNotUseMediaQuery flag, and is otherwise passed on together with l_skinPage,
	 * isRTLSpecificBrowser and l_parentClipboardPageName to CSSGenMediaQuery.
	 */
	public static void execute (StringBuilder cssDoc, ClipboardPage l_skinPage, final boolean isRTLSpecificBrowser, Map l_cssCache, String l_parentClipboardPageName, ClipboardPage localPage)
	{
    // Builds the selector suffix shared by every rule. For example, " Wide Layout " is trimmed to
    // "Wide Layout", then becomes "Wide_Layout" and finally "wide_layout". Each single space
    // becomes an underscore, so two adjacent spaces give two underscores.
    String formatName = localPage.getString(".pyName").trim().replaceAll(" ", "_").toLowerCase();
    String sLeftMedia;
    String sRightMedia;
     
    boolean bDoNotUseMediaQuery = false;
    // Only the exact String "true" stored under this key turns media queries off; a Boolean value,
    // or any other text, leaves them on.
    if((l_cssCache.get("doNotUseMediaQuery") != null) && "true".equals(l_cssCache.get("doNotUseMediaQuery"))) {  
        bDoNotUseMediaQuery = true;
    }
    
		//Store default values in next vars
		double headerHeight = 0;
		// These stay 0 when the matching panel, or its pyHeight or pyWidth, is absent. The
		// size-based rules after the loop then simply subtract nothing.
		double footerHeight = 0;
		double sidebarOneWidth = 0; 
		double sidebarTwoWidth = 0;
		double leftDivWidth = 0;
		double rightDivWidth = 0;
		
		//we use the same horizontal dividers for all columns Before and after header/footer/leftPanel/rightPanel
    ClipboardPage horizontalDividerPage = localPage.getProperty(".pyPanel(1)").getProperty("pyBackground(1)").getPageValue();

		// The first panel's first background supplies the divider thickness, read from its image
		// height, for both the header and the footer.
		String horizontalDividerHeight = horizontalDividerPage.getStringIfPresent(".pyImageBg.pyHeight");
		
		// By default the vertical dividers reuse the horizontal divider page. Only a pySame value
		// of exactly "false" on panel 1 switches them to the second background. The image height
		// found there is later used as the sidebar divider width.
		ClipboardPage verticalDividerPage = horizontalDividerPage;
		String verticalDividerHeight = horizontalDividerHeight;
    if ("false".equals(localPage.getProperty(".pyPanel(1)").getPageValue().getStringIfPresent("pySame"))) {
      verticalDividerPage = localPage.getProperty(".pyPanel(1)").getProperty("pyBackground(2)").getPageValue();
      verticalDividerHeight = verticalDividerPage.getStringIfPresent(".pyImageBg.pyHeight");
    }
		// The iterator only counts the passes. Each panel is fetched by its 1-based index, so pass
		// n reads pyPanel(n), and iformat and the iterator advance together at the end of every
		// pass.
		Iterator panels = localPage.getProperty(".pyPanel").iterator();
		int iformat = 1;

    // Missing or empty heights become "0" so the later Double.parseDouble calls succeed. Any value
    // must be plain numeric text, because a unit suffix would make parseDouble throw
    // NumberFormatException.
    if (horizontalDividerHeight == null || "".equals(horizontalDividerHeight))
      horizontalDividerHeight = "0";
    if (verticalDividerHeight == null || "".equals(verticalDividerHeight))
      verticalDividerHeight = "0";

    //Iterate through panels
    while (panels.hasNext())
		{
			ClipboardProperty currPanelProp = localPage.getProperty(".pyPanel("+iformat+")");
			ClipboardPage currPanel = currPanelProp.getPageValue();
			String panelName = currPanel.getStringIfPresent("pyPanelName");
			// Compared only against "true" below, so any other value keeps this panel's media
			// query from being generated.
			String pyIsMediaEnabled = currPanel.getString("pyIsMediaEnabled");

      // write the container rules *only* for overall
      if ("Overall".equals(panelName)) {

        // Panel names are matched exactly and case-sensitively. A panel with any other name emits
        // nothing and only advances the index, while a repeated name emits its rules again.
        cssDoc.append("\n\n .flex.screen-layout-"+formatName+" {");
        cssDoc.append("\n\t display: flex;");
        cssDoc.append("\n\t flex-flow: row wrap;");
        cssDoc.append("\n\t position: static;");
        cssDoc.append("\n }");

        // Android and iOS pages marked no-flex get the -webkit- prefixed equivalents of the
        // container rules.
        cssDoc.append("\n\n .android.no-flex .flex.screen-layout-"+formatName+",.iOS.no-flex .flex.screen-layout-"+formatName+" {");
        cssDoc.append("\n\t display: -webkit-flex;");
        cssDoc.append("\n\t -webkit-flex-flow: row wrap;");
        cssDoc.append("\n }");

      } // overall

			if("Header".equals(panelName))
			{
				ClipboardProperty headerHeightProp = currPanel.getIfPresent("pyHeight");
				if(headerHeightProp != null)
				{
					// A header without pyHeight keeps the previous value, which is 0 unless an
					// earlier Header panel set it.
					headerHeight = headerHeightProp.toDouble(); 
				}
				
				String headerDivHeight = horizontalDividerHeight;
				
				cssDoc.append("\n\n .flex.screen-layout-"+formatName+" > .screen-layout-region-header {");
				cssDoc.append("\n\t flex: 1 100%;");
        cssDoc.append("\n\t position: static;");
				cssDoc.append("\n\t }");
				
				cssDoc.append("\n\n .android.no-flex .flex.screen-layout-"+formatName+" > .screen-layout-region-header,.iOS.no-flex .flex.screen-layout-"+formatName+" > .screen-layout-region-header {");
				cssDoc.append("\n\t -webkit-flex: 1 100%;");
				cssDoc.append("\n\t }");

        // position sidebar-collapse-header as follows:
        // bottom: auto
        // top: <header height> - <header divider height>
        cssDoc.append("\n\n .flex.screen-layout-"+formatName+" #sidebar-collapse-header {");
        cssDoc.append("\n\t bottom: auto;");
        // The header height minus the divider height places the collapse control. For example, a
        // header of 60 with a divider of "4" gives "top: 56.0px", since a Java double always
        // prints with a decimal part.
        cssDoc.append("\n\t top: " + (headerHeight  - Double.parseDouble(headerDivHeight)) + "px;");
        cssDoc.append("\n\t }");

			}
			
			if("Footer".equals(panelName)) 
			{
				ClipboardProperty footerHeightProp = currPanel.getIfPresent("pyHeight");
				if(footerHeightProp != null)
				{
					// Same rule as the header: without pyHeight, footerHeight keeps its earlier
					// value.
					footerHeight = footerHeightProp.toDouble();
				}
				
				
				String footerDivHeight = horizontalDividerHeight;
				
				cssDoc.append("\n\n .flex.screen-layout-"+formatName+" > .screen-layout-region-footer{");
				cssDoc.append("\n\t flex: 1 100%;");
        cssDoc.append("\n\t position: static;");
				cssDoc.append("\n\t }");
				
				cssDoc.append("\n\n .android.no-flex .flex.screen-layout-"+formatName+" > .screen-layout-region-footer,.iOS.no-flex .flex.screen-layout-"+formatName+" > .screen-layout-region-footer{");
				cssDoc.append("\n\t -webkit-flex: 1 100%;");
				cssDoc.append("\n\t }");

        cssDoc.append("\n\n .flex.screen-layout-"+formatName+" #sidebar-collapse-footer {");
        cssDoc.append("\n\t top: auto;");
        // For example, a footer of 40 with a divider of "2" gives "bottom: 38.0px".
        cssDoc.append("\n\t bottom: " + (footerHeight  - Double.parseDouble(footerDivHeight)) + "px;");
        cssDoc.append("\n\t }");


			}
			
			if("Left".equals(panelName))
			{
				ClipboardProperty sidebarOneWidthProp = currPanel.getIfPresent("pyWidth");
				if(sidebarOneWidthProp != null)
				{
					sidebarOneWidth = sidebarOneWidthProp.toDouble();
				}
				
				
				// Recorded here and only used after the loop, to offset the left collapse control.
				leftDivWidth = Double.parseDouble(verticalDividerHeight);
				
        // This block is never appended directly. It is handed to CSSGenMediaQuery as extra CSS,
        // and the width embedded in it is this panel's sidebarOneWidth at the time the string is
        // built.
        sLeftMedia = "\n\n\t .ie .flex.screen-layout-"+formatName+" > .screen-layout-region.screen-layout-region-main-sidebar1,"+
            ".ff .flex.screen-layout-"+formatName+" > .screen-layout-region.screen-layout-region-main-sidebar1,"+
            ".edge .flex.screen-layout-"+formatName+" > .screen-layout-region.screen-layout-region-main-sidebar1{"+
            "\n\t\t width: 0px !important;" +
            "\n\t\t height: 0px !important;" +
            "" +
            "\n\t }" +
            "" +
            "\n\n\t .ie .flex.screen-layout-"+formatName+" > .not-nav,"
            + ".edge .flex.screen-layout-"+formatName+" > .not-nav {"+
            "\n\t\tz-index: auto;" +
            "" +
            "\n\t }" +
            "" +
            "\n\n\t .ie .flex.screen-layout-"+formatName+".screen-layout-expanded-s1 .screen-layout-region-main-sidebar1, " +
            ".screen-layout-modern.flex.screen-layout-"+formatName+".screen-layout-expanded-s1 #sidebar-region-one,"+
            ".ff .flex.screen-layout-"+formatName+".screen-layout-expanded-s1 .screen-layout-region-main-sidebar1, " +
            ".screen-layout-modern.flex.screen-layout-"+formatName+".screen-layout-expanded-s1 #sidebar-region-one,"+
            ".edge .flex.screen-layout-"+formatName+".screen-layout-expanded-s1 .screen-layout-region-main-sidebar1, " +
            ".screen-layout-modern.flex.screen-layout-"+formatName+".screen-layout-expanded-s1 #sidebar-region-one {"+
            "\n\t\t position: absolute !important;" +
            "\n\t\t height: 100% !important;" +
            "\n\t}" +
            "" +
            "\n\n\t .ie .flex.screen-layout-"+formatName+".screen-layout-expanded-s1 .screen-layout-region-main-sidebar1,"+
            ".ff .flex.screen-layout-"+formatName+".screen-layout-expanded-s1 .screen-layout-region-main-sidebar1,"+
            ".edge .flex.screen-layout-"+formatName+".screen-layout-expanded-s1 .screen-layout-region-main-sidebar1 {"+
            "\n\t\t width: "+sidebarOneWidth+"px !important;" +
            "\n\t}" +
            "" +
            "\n\n\t .ie .flex.screen-layout-"+formatName+".screen-layout-expanded-s1 header.screen-layout-region-header, " +
            ".ie .flex.screen-layout-"+formatName+".screen-layout-expanded-s1 footer.screen-layout-region-footer, " +
            ".ie .flex.screen-layout-"+formatName+".screen-layout-expanded-s1 main.screen-layout-region-main-middle," +
            ".ff .flex.screen-layout-"+formatName+".screen-layout-expanded-s1 header.screen-layout-region-header, " +
            ".ff .flex.screen-layout-"+formatName+".screen-layout-expanded-s1 footer.screen-layout-region-footer, " +
            ".ff .flex.screen-layout-"+formatName+".screen-layout-expanded-s1 main.screen-layout-region-main-middle," +
            ".edge .flex.screen-layout-"+formatName+".screen-layout-expanded-s1 header.screen-layout-region-header, " +
            ".edge .flex.screen-layout-"+formatName+".screen-layout-expanded-s1 footer.screen-layout-region-footer, " +
            ".edge .flex.screen-layout-"+formatName+".screen-layout-expanded-s1 main.screen-layout-region-main-middle {"+
            "\n\t\t position: relative !important;" +
            "\n\t}";

        // Generated only when the cache flag is off and this panel enables media. The first
        // pyMedia page is passed along with true and the sidebar CSS; otherwise sLeftMedia is
        // discarded.
        if (! bDoNotUseMediaQuery && "true".equals(pyIsMediaEnabled))
          CSSGenMediaQuery.execute(cssDoc, l_skinPage, isRTLSpecificBrowser, l_cssCache, l_parentClipboardPageName, currPanel.getPage("pyMedia(1)"), true, sLeftMedia);

			}
			
			if("Right".equals(panelName))
			{
				ClipboardProperty sidebarTwoWidthProp = currPanel.getIfPresent("pyWidth");
		    if(sidebarTwoWidthProp != null)
		    {
		      sidebarTwoWidth = sidebarTwoWidthProp.toDouble();
		    }
	
		    // Same divider value as the left side, kept separately for the right collapse control.
		    rightDivWidth = Double.parseDouble(verticalDividerHeight);
		    
				// Mirrors the left block with sidebar2, expanded-s2 and sidebar-region-two, and
				// embeds this panel's sidebarTwoWidth.
				sRightMedia = "\n\n\t .ie .flex.screen-layout-"+formatName+" > .screen-layout-region.screen-layout-region-main-sidebar2,"+
            ".ff .flex.screen-layout-"+formatName+" > .screen-layout-region.screen-layout-region-main-sidebar2,"+
            ".edge .flex.screen-layout-"+formatName+" > .screen-layout-region.screen-layout-region-main-sidebar2{"+
            "\n\t\t width: 0px !important;" +
            "\n\t\t height: 0px !important;" +
            "" +
            "\n\t }" +
            "" +
            "\n\n\t .ie .flex.screen-layout-"+formatName+" > .not-nav,"
            + ".edge .flex.screen-layout-"+formatName+" > .not-nav {"+
            "\n\t\tz-index: auto;" +
            "" +
            "\n\t }" +
            "" +
            "\n\n\t .ie .flex.screen-layout-"+formatName+".screen-layout-expanded-s2 .screen-layout-region-main-sidebar2, " +
            ".screen-layout-modern.flex.screen-layout-"+formatName+".screen-layout-expanded-s2 #sidebar-region-two,"+
            ".ff .flex.screen-layout-"+formatName+".screen-layout-expanded-s2 .screen-layout-region-main-sidebar2, " +
            ".screen-layout-modern.flex.screen-layout-"+formatName+".screen-layout-expanded-s2 #sidebar-region-two,"+
            ".edge .flex.screen-layout-"+formatName+".screen-layout-expanded-s2 .screen-layout-region-main-sidebar2, " +
            ".screen-layout-modern.flex.screen-layout-"+formatName+".screen-layout-expanded-s2 #sidebar-region-two {"+
            "\n\t\t position: absolute !important;" +
            "\n\t\t height: 100% !important;" +
            "\n\t}" +
            "" +
            "\n\n\t .ie .flex.screen-layout-"+formatName+".screen-layout-expanded-s2 .screen-layout-region-main-sidebar2,"+
            ".ff .flex.screen-layout-"+formatName+".screen-layout-expanded-s2 .screen-layout-region-main-sidebar2,"+
            ".edge .flex.screen-layout-"+formatName+".screen-layout-expanded-s2 .screen-layout-region-main-sidebar2 {"+
            "\n\t\t width: "+sidebarTwoWidth+"px !important;" +
            "\n\t}" +
            "" +
            "\n\n\t .ie .flex.screen-layout-"+formatName+".screen-layout-expanded-s2 header.screen-layout-region-header, " +
            ".ie .flex.screen-layout-"+formatName+".screen-layout-expanded-s2 footer.screen-layout-region-footer, " +
            ".ie .flex.screen-layout-"+formatName+".screen-layout-expanded-s2 main.screen-layout-region-main-middle," +
            ".ff .flex.screen-layout-"+formatName+".screen-layout-expanded-s2 header.screen-layout-region-header, " +
            ".ff .flex.screen-layout-"+formatName+".screen-layout-expanded-s2 footer.screen-layout-region-footer, " +
            ".ff .flex.screen-layout-"+formatName+".screen-layout-expanded-s2 main.screen-layout-region-main-middle," +
            ".edge .flex.screen-layout-"+formatName+".screen-layout-expanded-s2 header.screen-layout-region-header, " +
            ".edge .flex.screen-layout-"+formatName+".screen-layout-expanded-s2 footer.screen-layout-region-footer, " +
            ".edge .flex.screen-layout-"+formatName+".screen-layout-expanded-s2 main.screen-layout-region-main-middle {"+
            "\n\t\t position: relative !important;" +
            "\n\t}";

        // Same gating as the left sidebar: both the cache flag and this panel's own
        // pyIsMediaEnabled decide it.
        if (! bDoNotUseMediaQuery && "true".equals(pyIsMediaEnabled))
          CSSGenMediaQuery.execute(cssDoc, l_skinPage, isRTLSpecificBrowser, l_cssCache, l_parentClipboardPageName, currPanel.getPage("pyMedia(1)"), true, sRightMedia);

			}
			
			
			//Next Panel
			iformat++;
			// Called only to keep the iterator in step with iformat; the element it returns is not
			// used.
			panels.next();
		}

    // These rules must follow the loop because they read the final recorded sizes. With a header
    // of 60, a footer of 40 and sidebars of 200 and 150, the height becomes calc(100% - 100.0px)
    // and the width calc(100% - 350.0px).
    cssDoc.append("\n\n .flex.screen-layout-"+formatName+" >  .screen-layout-region-main-middle {");
    cssDoc.append("\n\t flex: 1 auto;");
    cssDoc.append("\n\t position: static;");
    cssDoc.append("\n\t height: calc(100% - "+(headerHeight + footerHeight) +"px);");
    cssDoc.append("\n\t width: calc(100% - "+(sidebarOneWidth + sidebarTwoWidth) +"px);");
    cssDoc.append("\n\t }");

    // The no-flex Android and iOS fallback only sets the prefixed flex value, not a height or
    // width.
    cssDoc.append("\n\n .android.no-flex .flex.screen-layout-"+formatName+" >  .screen-layout-region-main-middle,.iOS.no-flex .flex.screen-layout-"+formatName+" >  .screen-layout-region-main-middle{");
    cssDoc.append("\n\t -webkit-flex: 1 auto;");
    cssDoc.append("\n\t }");

    // Both sidebars take the height left between header and footer, which is the same expression
    // used for the middle region.
    cssDoc.append("\n\n .flex.screen-layout-"+formatName+" > .screen-layout-region-main-sidebar1 {");
    cssDoc.append("\n\t position: static;");
    cssDoc.append("\n\t height: calc(100% - "+(headerHeight + footerHeight) +"px);");
    cssDoc.append("\n\t }");

    cssDoc.append("\n\n .flex.screen-layout-"+formatName+" > .screen-layout-region-main-sidebar2 {");
    cssDoc.append("\n\t position: static;");
    cssDoc.append("\n\t height: calc(100% - "+(headerHeight + footerHeight) +"px);");
    cssDoc.append("\n\t }");
		
		// The left handle starts directly below the header and sits at the sidebar width minus the
		// divider. For example, 200 and 4 give "left: 196.0px".
		cssDoc.append("\n\n .flex.screen-layout-"+formatName+" #sidebar-collapse-left {");
    cssDoc.append("\n\t height: calc(100% - "+(headerHeight + footerHeight) +"px);");
    cssDoc.append("\n\t position: absolute;");
    cssDoc.append("\n\t top: "+(headerHeight)+"px;");
    cssDoc.append("\n\t right: auto;");
    cssDoc.append("\n\t left: "+(sidebarOneWidth - leftDivWidth)+"px");
		cssDoc.append("\n\t }");
		
		// Mirrors the left handle, measured from the right edge with sidebarTwoWidth and
		// rightDivWidth.
		cssDoc.append("\n\n .flex.screen-layout-"+formatName+" #sidebar-collapse-right {");
    cssDoc.append("\n\t height: calc(100% - "+(headerHeight + footerHeight) +"px);");
    cssDoc.append("\n\t position: absolute;");
    cssDoc.append("\n\t top: "+(headerHeight)+"px;");
    cssDoc.append("\n\t left: auto;");
    cssDoc.append("\n\t right: "+(sidebarTwoWidth - rightDivWidth)+"px");
    cssDoc.append("\n\t }");

		//Position the "Switch to In-App" editor above the footer.
    cssDoc.append("\n\n .flex.screen-layout-"+formatName+" > .screen-layout-region-main-sidebar1 .switch-to-in-app-editor {");
    // Uses the footer height the loop recorded, which is 0 when there is no Footer panel.
    cssDoc.append("\n\t bottom: "+footerHeight+"px");
    cssDoc.append("\n\t }\n\n");
	}

}
