/*
 * Builds the skin CSS for one layout group format, read from a clipboard page, and appends it to
 * the caller's buffer. execute picks the group type (accordion, menu, stacked or tab) and resolves
 * text, border and background pages into five state slots. It writes the type rules, then the
 * state rules through the private generate helpers, which in auto mode call backgroundSolid or
 * backgroundGradient to derive colors. The shared cssCache map holds each format's generated text
 * under a key built from its page reference, plus a doNotUseMediaQuery flag that marks the nested
 * pass rendering each enabled breakpoint's target format. Every helper appends to the buffer it is
 * given, so call order decides rule order.
 */
package com.lanritec.belvarex.generation.internal.skin;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.awt.Color;
import java.util.Iterator;
import java.util.Map;

/** Generates the skin CSS for layout group formats. */
@SuppressWarnings ({"unchecked", "rawtypes"})
public final class GenerateLayoutGroup extends SkinUtilities
{
	// Registered with ModuleVersion once, when the class loads.
	private static final String VERSION = ModuleVersion.register("$Id: GenerateLayoutGroup.java 187164 2016-04-12 20:02:33Z DevAuthor $");	
	// Shared logger; in this class it only reports number-parse failures for icon widths and tab
	// margins, after which the value falls back to 0.
	private static final LogHelper oLog = new LogHelper(GenerateLayoutGroup.class);

	/**
	 * Compute CSS values for the specified Layout Group, including its enabled breakpoints.
	 */
	public static void execute( StringBuilder cssDoc,
								ClipboardPage skinPage,
								boolean isRTL,
								Map cssCache,
								String property,
		                        ClipboardPage localPage) {
		// The thread's PublicAPI is used later for two things: reading the bFromPreview request
		// parameter and resolving the Heading3 text page with findPage.
		PRThread thrHandle = ThreadContainer.get();
		PublicAPI tools = thrHandle.getPublicAPI();		    
		// These are indexes into the five-slot header arrays built below. Slot 0 is the selected
		// (expanded) header and slot 1 the unselected one, matching SELECTED and UNSELECTED
		// further down; slots 2, 3 and 4 hold the hover, focus and active states.
		int HOVER = 2;
		int FOCUS = 3;
		int ACTIVE = 4;

		// The type is compared case-insensitively. If it matches none of the four names, no
		// type-specific block is written, but the shared header, state and body rules still are.
		String type = localPage.getString("pyType");
		boolean IS_ACCORDION = "accordion".equalsIgnoreCase(type);
		boolean IS_MENU = "menu".equalsIgnoreCase(type);
		boolean IS_STACKED = "stacked".equalsIgnoreCase(type);
		boolean IS_TAB = "tab".equalsIgnoreCase(type);
        // Container format applies only to stacked groups whose pyUseContainerFormat is exactly
        // the string "true"; every later container lookup and the Expanded header pages depend on
        // this flag.
        boolean IS_CONTAINERFORMAT = IS_STACKED && "true".equals(localPage.getString("pyUseContainerFormat")); //this refers to stacked layout group using container format or not
        boolean isCssEmpty = false;
        
        // isCssEmpty is true only when the skin inherits from at least one skin and a
        // container-format stacked group names no container format. It later suppresses the font
        // size, font color and border declarations for the unselected and selected headers.
        if((skinPage.getProperty("pyInheritedSkins") != null) && (skinPage.getProperty("pyInheritedSkins").size() > 0) 
        		&& IS_CONTAINERFORMAT && "".equals(localPage.getString("pyStackedContainerFormat"))){
        	isCssEmpty = true;
        }
  
		// The cache key is the page reference with a "tmpCSS" prefix. The breakpoint pass below
		// builds the same key from a target format's reference, so CSS generated here can be
		// reused there.
		String cssCacheKey = "tmpCSS" + localPage.getReference();

		// The name picks the CSS class. Spaces become underscores and the result is lowercased,
		// e.g. "Side Tabs" gives ".layout-group-side_tabs", while a name of "Default" in any case
		// maps to the shared ".content-layout-group" class.
		String pyName = (localPage.getString("pyName")).trim();
		String strippedPyName = pyName.replaceAll(" ", "_").toLowerCase();

		String customStyle = "default".equals(strippedPyName) ? ".content-layout-group" : ".layout-group-"+strippedPyName;
		
		// The flag is present in cssCache only while an outer execute call is rendering
		// breakpoints (set before the loop near the end, removed after it), so it tells a nested
		// call that it runs inside a media query.
		boolean bDoNotUseMediaQuery = "true".equals( cssCache.get( "doNotUseMediaQuery" ) );

		final int SELECTED = 0;
		final int UNSELECTED = 1;

		// The banner goes straight to cssDoc, not to tmpcssDoc, so it is written even on a cache
		// hit and is not part of the cached text.
		cssDoc.append("\n/************************************************************/");
		cssDoc.append("\n/* Layout Group " + pyName + " Type - " + type);
		cssDoc.append("\n/************************************************************/\n");

		String sGroupMinHeight = "";
		int groupMinHeight = 0;
		String groupMinHeightUnit = "";
		String customStyleLayout = "";

		// Cached text is reused only inside the breakpoint pass. A top-level call always
		// regenerates the CSS and overwrites the cache entry, so edits to the format take effect
		// on the next top-level run.
		if(bDoNotUseMediaQuery && cssCache.containsKey(cssCacheKey)){
			cssDoc.append( (String) cssCache.get(cssCacheKey) );
		}else{
			// Everything generated for this format is collected here first so it can be appended
			// to cssDoc and stored in the cache as one string.
			StringBuilder tmpcssDoc = new StringBuilder(8 * 1024);
	
			// The Default styles supply the fallback text, border and background pages. Any
			// header, state or body page whose pyUseDefault is "true" is swapped for the matching
			// one here, together with its property path string.
			ClipboardPage defaultStylesPage = localPage.getPage(".pyStyles(Default)");
			ClipboardPage pgDefaultBackground = defaultStylesPage.getPage(".pyBackground(Default)");
			// Each page handed to CSSGen.pzGetCSS is paired with a path string built from property
			// plus the page's location; the two travel together through every swap below.
			String defaultBackgroundProp = property + ".pyStyles(Default).pyBackground(Default)";
	
			ClipboardPage pgDefaultBorder = defaultStylesPage.getPage(".pyBorder(Default)");
			String defaultBorderProp = property + ".pyStyles(Default).pyBorder(Default)";
	
			ClipboardPage pgDefaultText = defaultStylesPage.getPage(".pyText(Default)");
			String defaultTextProp = property + ".pyStyles(Default).pyText(Default)";
	
			// A non-empty min height is parsed with Integer.parseInt, and a non-numeric value
			// throws out of execute. Values below 28 are raised to 28, e.g. "20" becomes 28 while
			// "40" stays 40, and a missing unit becomes "px". If the height is absent or empty it
			// stays 0 and no min-height rule is written later.
			sGroupMinHeight = defaultStylesPage.getStringIfPresent(".pyMinHeight");
			groupMinHeight = 0;
			groupMinHeightUnit = "";
	
			if((sGroupMinHeight != null) && !"".equals(sGroupMinHeight)){
				groupMinHeight = Integer.parseInt(sGroupMinHeight);
	
				if (groupMinHeight<28)
				{
					groupMinHeight = 28;
				}
	
				groupMinHeightUnit = defaultStylesPage.getStringIfPresent(".pyMinHeightUnit");
	
				if((groupMinHeightUnit == null) || "".equals(groupMinHeightUnit)){
					groupMinHeightUnit = "px";
				}
			}
	
			// The header page may be replaced below by a container format's header, so later reads
			// of pyHeight and pyPadding follow whichever page ends up here.
			ClipboardPage headerStylesPage = localPage.getPage(".pyStyles(Header)");
	
			// The three config strings choose, per state, between custom rules, auto-derived
			// colors or neither; they are compared case-insensitively further down, and the pySame
			// branches below can overwrite focus and active.
			ClipboardPage statesStylesPage = localPage.getPage(".pyStyles(States)");
			String stateStyleConfigActive = statesStylesPage.getString("pyElementActiveStateStyleConfig");
			String stateStyleConfigHover = statesStylesPage.getString("pyElementHoverStateStyleConfig");
			String stateStyleConfigFocus = statesStylesPage.getString("pyElementFocusStateStyleConfig");
	
			ClipboardPage containerPage = null;
			// Container formats are read from the page at .pyElements(6) of the grandparent page.
			// If that list has any formats, the first one's header styles become the fallback
			// before the search by name.
			if(IS_CONTAINERFORMAT){
				ClipboardPage containersFormatsPage = localPage.getParentPage().getParentPage().getPage(".pyElements(6)");
	
				if(containersFormatsPage.getProperty(".pyFormats").size() > 0){
					headerStylesPage = containersFormatsPage.getPage(".pyFormats(1).pyStyles(Header)");
				}
	
				ClipboardPage tempContainerPage = containerPage;
				// Formats are matched by exact, case-sensitive equality of pyName with
				// pyStackedContainerFormat, and the first match wins. A match replaces both the
				// header and states pages and records containerPage, which later supplies the body
				// styles.
				Iterator<ClipboardProperty> pyContainerFormats = containersFormatsPage.getProperty(".pyFormats").iterator();
	
				boolean formatExists = false;
				while(pyContainerFormats.hasNext()){
					tempContainerPage = (pyContainerFormats.next()).getPageValue();
					if(tempContainerPage.getString("pyName").equals(localPage.getString("pyStackedContainerFormat"))){
						headerStylesPage = tempContainerPage.getPage(".pyStyles(Header)");
						statesStylesPage = tempContainerPage.getPage(".pyStyles(States)");
						containerPage = tempContainerPage;
						formatExists = true;
						break;
					}
				}
	
				//Find in inherited formats if not found in own list.
				if(!formatExists){
					// The inherited list is searched only when the format's own list had no match,
					// so an own format shadows an inherited one with the same name.
					pyContainerFormats = containersFormatsPage.getProperty(".pyInheritedFormats").iterator();
	
					while(pyContainerFormats.hasNext()){
						tempContainerPage = (pyContainerFormats.next()).getPageValue();
						if(tempContainerPage.getString("pyName").equals(localPage.getString("pyStackedContainerFormat"))){
							headerStylesPage = tempContainerPage.getPage(".pyStyles(Header)");
							statesStylesPage = tempContainerPage.getPage(".pyStyles(States)");
							containerPage = tempContainerPage;
							formatExists = true;
							break;
						}
					}
				}
	
				// An unknown, non-empty container name adds a message to the pyUseContainerFormat
				// property, but generation goes on with the fallback header and local states
				// pages. An empty name adds no message.
				if(!formatExists && !"".equals(localPage.getString("pyStackedContainerFormat"))){
					localPage.getProperty(".pyUseContainerFormat").addMessage("pyLayoutGroupReferencesInvalidContainerFormat\t" + pyName + "\t" + localPage.getString("pyStackedContainerFormat"));
				}
			}
	
			// Stacked groups ignore the pySame header flags, so their unselected slot always
			// mirrors the selected one for text, border and background.
			boolean ignorePySame = IS_STACKED;
	
			boolean pySameText = ignorePySame || (("true").equals(headerStylesPage.getString("pySameText")));
			boolean pySameBorder = ignorePySame || (("true").equals(headerStylesPage.getString("pySameBorder")));
			boolean pySameBackground = ignorePySame || (("true").equals(headerStylesPage.getString("pySameBackground")));
			// pySame on the states page controls whether hover, focus and active keep separate
			// pages or share one set, as chosen by the branches below.
			boolean pySame = statesStylesPage.getBoolean("pySame");
	
			// Each attribute has a page array and a path array of five slots that must stay in
			// step at every index, since each pzGetCSS call takes the path and the page from the
			// same slot.
			ClipboardPage pgHeaderTexts[] = new ClipboardPage[5];
			String headerTextProps[] = new String[5];
	
			// With a container format the selected header reads the Expanded pages instead of
			// Default. The path string keeps the pyStyles(Header) form under property in both
			// cases.
			if(IS_CONTAINERFORMAT){
				pgHeaderTexts[0] = headerStylesPage.getPage(".pyText(Expanded)");
				headerTextProps[0] = property + ".pyStyles(Header).pyText(Expanded)";
			}else{
				pgHeaderTexts[0] = headerStylesPage.getPage(".pyText(Default)");
				headerTextProps[0] = property + ".pyStyles(Header).pyText(Default)";
			}
	
			// pyUseDefault swaps the page and its path together. Swapping only one would make
			// CSSGen read a page that does not match its path.
			if (("true").equals(pgHeaderTexts[0].getString("pyUseDefault"))) {
				pgHeaderTexts[0] = pgDefaultText;
				headerTextProps[0] = defaultTextProp;
			}
	
			// When pySameText holds, slot 1 holds the same page object and path as slot 0, so a
			// later change to one slot's entry does not follow to the other, but a change to the
			// shared page is seen by both.
			if(!pySameText){
				pgHeaderTexts[1] = headerStylesPage.getPage(".pyText(Inactive)");
				headerTextProps[1] = property + ".pyStyles(Header).pyText(Inactive)";
	
				if ("true".equals(pgHeaderTexts[1].getString("pyUseDefault"))) {
					pgHeaderTexts[1] = pgDefaultText;
					headerTextProps[1] = defaultTextProp;
				}
			}else{
				pgHeaderTexts[1] = pgHeaderTexts[0];
				headerTextProps[1] = headerTextProps[0];
			}
	
			// Borders resolve exactly like text: slot 0 from Expanded or Default, a pyUseDefault
			// fallback, then slot 1 from Inactive or shared with slot 0 depending on pySameBorder.
			ClipboardPage pgHeaderBorders[] = new ClipboardPage[5];
			String headerBorderProps[] = new String[5];
	
			if(IS_CONTAINERFORMAT){
				pgHeaderBorders[0] = headerStylesPage.getPage(".pyBorder(Expanded)");
				headerBorderProps[0] = property + ".pyStyles(Header).pyBorder(Expanded)";
			}else{
				pgHeaderBorders[0] = headerStylesPage.getPage(".pyBorder(Default)");
				headerBorderProps[0] = property + ".pyStyles(Header).pyBorder(Default)";
			}
	
			if ("true".equals(pgHeaderBorders[0].getString("pyUseDefault"))) {
				pgHeaderBorders[0] = pgDefaultBorder;
				headerBorderProps[0] = defaultBorderProp;
			}
	
			if(!pySameBorder){
				pgHeaderBorders[1] = headerStylesPage.getPage(".pyBorder(Inactive)");
				headerBorderProps[1] = property + ".pyStyles(Header).pyBorder(Inactive)";
	
				if ("true".equals(pgHeaderBorders[1].getString("pyUseDefault"))) {
					pgHeaderBorders[1] = pgDefaultBorder;
					headerBorderProps[1] = defaultBorderProp;
				}
			}else{
				pgHeaderBorders[1] = pgHeaderBorders[0];
				headerBorderProps[1] = headerBorderProps[0];
			}
	
			// Backgrounds follow the same pattern again, with pySameBackground deciding whether
			// slot 1 reads its own Inactive page.
			ClipboardPage pgHeaderBackgrounds[] = new ClipboardPage[5];
			String headerBackgroundProps[] = new String[5];
	
			if(IS_CONTAINERFORMAT){
				pgHeaderBackgrounds[0] = headerStylesPage.getPage(".pyBackground(Expanded)");
				headerBackgroundProps[0] = property + ".pyStyles(Header).pyBackground(Expanded)";
			}else{
				pgHeaderBackgrounds[0] = headerStylesPage.getPage(".pyBackground(Default)");
				headerBackgroundProps[0] = property + ".pyStyles(Header).pyBackground(Default)";
			}
	
			if ("true".equals(pgHeaderBackgrounds[0].getString("pyUseDefault"))) {
				pgHeaderBackgrounds[0] = pgDefaultBackground;
				headerBackgroundProps[0] = defaultBackgroundProp;
			}
	
			if(!pySameBackground){
				pgHeaderBackgrounds[1] = headerStylesPage.getPage(".pyBackground(Inactive)");
				headerBackgroundProps[1] = property + ".pyStyles(Header).pyBackground(Inactive)";
	
				if ("true".equals(pgHeaderBackgrounds[1].getString("pyUseDefault"))) {
					pgHeaderBackgrounds[1] = pgDefaultBackground;
					headerBackgroundProps[1] = defaultBackgroundProp;
				}
			}else{
				pgHeaderBackgrounds[1] = pgHeaderBackgrounds[0];
				headerBackgroundProps[1] = headerBackgroundProps[0];
			}
	
			// Slots 2 to 4 first take the states pages as they are, with no pyUseDefault check.
			// This is what remains in place when pySame holds and the hover config is neither
			// Custom nor Auto.
			pgHeaderTexts[2] = statesStylesPage.getPage(".pyText(Hover)");
			headerTextProps[2] = property + ".pyStyles(States).pyText(Hover)";
	
			pgHeaderBackgrounds[2] = statesStylesPage.getPage(".pyBackground(Hover)");
			headerBackgroundProps[2] = property + ".pyStyles(States).pyBackground(Hover)";
	
			pgHeaderBorders[2] = statesStylesPage.getPage(".pyBorder(Hover)");
			headerBorderProps[2] = property + ".pyStyles(States).pyBorder(Hover)";
	
			pgHeaderTexts[3] = statesStylesPage.getPage(".pyText(Focus)");
			headerTextProps[3] = property + ".pyStyles(States).pyText(Focus)";
	
			pgHeaderBackgrounds[3] = statesStylesPage.getPage(".pyBackground(Focus)");
			headerBackgroundProps[3] = property + ".pyStyles(States).pyBackground(Focus)";
	
			pgHeaderBorders[3] = statesStylesPage.getPage(".pyBorder(Focus)");
			headerBorderProps[3] = property + ".pyStyles(States).pyBorder(Focus)";
	
			pgHeaderTexts[4] = statesStylesPage.getPage(".pyText(Active)");
			headerTextProps[4] = property + ".pyStyles(States).pyText(Active)";
	
			pgHeaderBackgrounds[4] = statesStylesPage.getPage(".pyBackground(Active)");
			headerBackgroundProps[4] = property + ".pyStyles(States).pyBackground(Active)";
	
			pgHeaderBorders[4] = statesStylesPage.getPage(".pyBorder(Active)");
			headerBorderProps[4] = property + ".pyStyles(States).pyBorder(Active)";
	
	
			// Without pySame, each state reads its own page and then falls back to the Default
			// page and path when that page has pyUseDefault set to "true".
			if(!pySame){
				pgHeaderTexts[2] = statesStylesPage.getPage(".pyText(Hover)");
				headerTextProps[2] = property + ".pyStyles(States).pyText(Hover)";
	
				if ("true".equals(pgHeaderTexts[2].getString("pyUseDefault"))) {
					pgHeaderTexts[2] = pgDefaultText;
					headerTextProps[2] = defaultTextProp;
				}
	
				pgHeaderTexts[3] = statesStylesPage.getPage(".pyText(Focus)");
				pgHeaderTexts[4] = statesStylesPage.getPage(".pyText(Active)");
	
				headerTextProps[3] = property + ".pyStyles(States).pyText(Focus)";
	
				if ("true".equals(pgHeaderTexts[3].getString("pyUseDefault"))) {
					pgHeaderTexts[3] = pgDefaultText;
					headerTextProps[3] = defaultTextProp;
				}
	
				headerTextProps[4] = property + ".pyStyles(States).pyText(Active)";
	
				if ("true".equals(pgHeaderTexts[4].getString("pyUseDefault"))) {
					pgHeaderTexts[4] = pgDefaultText;
					headerTextProps[4] = defaultTextProp;
				}
	
				pgHeaderBorders[2] = statesStylesPage.getPage(".pyBorder(Hover)");
				headerBorderProps[2] = property + ".pyStyles(States).pyBorder(Hover)";
	
				if ("true".equals(pgHeaderBorders[2].getString("pyUseDefault"))) {
					pgHeaderBorders[2] = pgDefaultBorder;
					headerBorderProps[2] = defaultBorderProp;
				}
	
				pgHeaderBorders[3] = statesStylesPage.getPage(".pyBorder(Focus)");
				headerBorderProps[3] = property + ".pyStyles(States).pyBorder(Focus)";
	
				if ("true".equals(pgHeaderBorders[3].getString("pyUseDefault"))) {
					pgHeaderBorders[3] = pgDefaultBorder;
					headerBorderProps[3] = defaultBorderProp;
				}
	
				pgHeaderBorders[4] = statesStylesPage.getPage(".pyBorder(Active)");
				headerBorderProps[4] = property + ".pyStyles(States).pyBorder(Active)";
	
				if ("true".equals(pgHeaderBorders[4].getString("pyUseDefault"))) {
					pgHeaderBorders[4] = pgDefaultBorder;
					headerBorderProps[4] = defaultBorderProp;
				}
	
	
				pgHeaderBackgrounds[2] = statesStylesPage.getPage(".pyBackground(Hover)");
				headerBackgroundProps[2] = property + ".pyStyles(States).pyBackground(Hover)";
	
				if ("true".equals(pgHeaderBackgrounds[2].getString("pyUseDefault"))) {
					pgHeaderBackgrounds[2] = pgDefaultBackground;
					headerBackgroundProps[2] = defaultBackgroundProp;
				}
	
				pgHeaderBackgrounds[3] = statesStylesPage.getPage(".pyBackground(Focus)");
				headerBackgroundProps[3] = property + ".pyStyles(States).pyBackground(Focus)";
	
				if ("true".equals(pgHeaderBackgrounds[3].getString("pyUseDefault"))) {
					pgHeaderBackgrounds[3] = pgDefaultBackground;
					headerBackgroundProps[3] = defaultBackgroundProp;
				}
	
				pgHeaderBackgrounds[4] = statesStylesPage.getPage(".pyBackground(Active)");
				headerBackgroundProps[4] = property + ".pyStyles(States).pyBackground(Active)";
	
				if ("true".equals(pgHeaderBackgrounds[4].getString("pyUseDefault"))) {
					pgHeaderBackgrounds[4] = pgDefaultBackground;
					headerBackgroundProps[4] = defaultBackgroundProp;
				}
	
			}
			else if(pySame && stateStyleConfigHover.equalsIgnoreCase( "Custom" ) )
			{
				stateStyleConfigActive = "Custom";
				stateStyleConfigFocus = "Custom";
				pgHeaderTexts[2] = statesStylesPage.getPage(".pyText(Hover)");
				headerTextProps[2] = property + ".pyStyles(States).pyText(Hover)";
				pgHeaderBackgrounds[2] = statesStylesPage.getPage(".pyBackground(Hover)");
				headerBackgroundProps[2] = property + ".pyStyles(States).pyBackground(Hover)";
				pgHeaderBorders[2] = statesStylesPage.getPage(".pyBorder(Hover)");
				headerBorderProps[2] = property + ".pyStyles(States).pyBorder(Hover)";
	
				pgHeaderTexts[3] = pgHeaderTexts[2];
				headerTextProps[3] = headerTextProps[2];
				pgHeaderTexts[4] = pgHeaderTexts[2];
				headerTextProps[4] = headerTextProps[2];
	
				pgHeaderBorders[3] = pgHeaderBorders[2];
				headerBorderProps[3] = headerBorderProps[2];
				pgHeaderBorders[4] = pgHeaderBorders[2];
				headerBorderProps[4] = headerBorderProps[2];
	
				pgHeaderBackgrounds[3] = pgHeaderBackgrounds[2];
				headerBackgroundProps[3] = headerBackgroundProps[2];
				pgHeaderBackgrounds[4] = pgHeaderBackgrounds[2];
				headerBackgroundProps[4] = headerBackgroundProps[2];
			}else if(pySame && stateStyleConfigHover.equalsIgnoreCase( "Auto" )) {
				stateStyleConfigActive = "Auto";
				stateStyleConfigFocus = "Auto";
				pgHeaderTexts[3] = pgHeaderTexts[0];
				headerTextProps[3] = headerTextProps[0];
				pgHeaderBackgrounds[3] = pgHeaderBackgrounds[0];
				headerBackgroundProps[3] = headerBackgroundProps[0];
				pgHeaderBorders[3] = pgHeaderBorders[0];
				headerBorderProps[3] = headerBorderProps[0];
	
	            pgHeaderTexts[2] = pgHeaderTexts[3];
	            headerTextProps[2] = headerTextProps[3];
	            pgHeaderTexts[4] = pgHeaderTexts[3];
	            headerTextProps[4] = headerTextProps[3];
	
	            pgHeaderBorders[2] = pgHeaderBorders[3];
	            headerBorderProps[2] = headerBorderProps[3];
	            pgHeaderBorders[4] = pgHeaderBorders[3];
	            headerBorderProps[4] = headerBorderProps[3];
	
	            pgHeaderBackgrounds[2] = pgHeaderBackgrounds[3];
	            headerBackgroundProps[2] = headerBackgroundProps[3];
	            pgHeaderBackgrounds[4] = pgHeaderBackgrounds[3];
	            headerBackgroundProps[4] = headerBackgroundProps[3];
			}
			
			//Replace Default -> Heading3 for layout group.
			boolean isFromPreview = tools.getParamValue("bFromPreview").equals("true");
			if (isFromPreview){
				if(pgHeaderTexts[2].getBoolean("pyUseBaseSettings")){
					headerTextProps[2] = localPage.getTopLevelPage().getReference() + ".pyElements(43).pyFormats(1).pyStyles(Default).pyText(Heading3)"; // base format for workbench section                    
					pgHeaderTexts[2] = tools.findPage(headerTextProps[2]);
		        }
				if(pgHeaderTexts[3].getBoolean("pyUseBaseSettings")){
					headerTextProps[3] = localPage.getTopLevelPage().getReference() + ".pyElements(43).pyFormats(1).pyStyles(Default).pyText(Heading3)"; // base format for workbench section                    
					pgHeaderTexts[3] = tools.findPage(headerTextProps[3]);
		        }
				if(pgHeaderTexts[4].getBoolean("pyUseBaseSettings")){
					headerTextProps[4] = localPage.getTopLevelPage().getReference() + ".pyElements(43).pyFormats(1).pyStyles(Default).pyText(Heading3)"; // base format for workbench section                    
					pgHeaderTexts[4] = tools.findPage(headerTextProps[4]);
		        }
				// Slot 1 is checked after slot 0. If slot 1 shared slot 0's old page, it still
				// refers to that page and is redirected as well.
				if(pgHeaderTexts[0].getBoolean("pyUseBaseSettings")){
					headerTextProps[0] = localPage.getTopLevelPage().getReference() + ".pyElements(43).pyFormats(1).pyStyles(Default).pyText(Heading3)"; // base format for workbench section                    
					pgHeaderTexts[0] = tools.findPage(headerTextProps[0]);
		        }
				if(pgHeaderTexts[1].getBoolean("pyUseBaseSettings")){
					headerTextProps[1] = localPage.getTopLevelPage().getReference() + ".pyElements(43).pyFormats(1).pyStyles(Default).pyText(Heading3)"; // base format for workbench section                    
					pgHeaderTexts[1] = tools.findPage(headerTextProps[1]);
		        }
			}
			
			// Fetch body style props
			ClipboardPage bodyStylesPage;
			// The body styles come from the matched container format only when one was found. A
			// failed lookup falls back to the group's own body styles.
			if(IS_CONTAINERFORMAT && (containerPage != null)){
				bodyStylesPage = containerPage.getPage(".pyStyles(Body)");
			}else{
				bodyStylesPage = localPage.getPage(".pyStyles(Body)");
			}
	
			// Body background and border fall back to the Default pages like the header slots do;
			// padding has no fallback and always reads the body page.
			ClipboardPage pgBodyBackground = bodyStylesPage.getPage(".pyBackground(Default)");
			String bodyBackgroundProp = property + ".pyStyles(Body).pyBackground(Default)";
			if ("true".equals(pgBodyBackground.getString("pyUseDefault"))) {
				pgBodyBackground = pgDefaultBackground;
				bodyBackgroundProp = defaultBackgroundProp;
			}
	
			ClipboardPage pgBodyBorder = bodyStylesPage.getPage(".pyBorder(Default)");
			String bodyBorderProp = property + ".pyStyles(Body).pyBorder(Default)";
			if ("true".equals(pgBodyBorder.getString("pyUseDefault"))) {
				pgBodyBorder = pgDefaultBorder;
				bodyBorderProp = defaultBorderProp;
			}
	
			ClipboardPage pgBodyPadding = bodyStylesPage.getPage(".pyPadding(Default)");
			String bodyPaddingProp = property + ".pyStyles(Body).pyPadding(Default)";
	
			//Tab specific
			ClipboardPage tabSpecificStylesPage =  localPage.getPage(".pyStyles(Tab)");
			// First/last corner mode is only for tabs whose pyTabCornerFirstLast is "true". In
			// that mode corner radius is removed from every header and drawn only on the left of
			// the first and the right of the last.
			boolean generateOnlyTabCornerFirstLast = IS_TAB && ("true".equals( tabSpecificStylesPage.getString("pyTabCornerFirstLast") ));
	
			// The nav-open selectors target a menu group whose navigation is open; ".selected"
			// marks the header chosen from the keyboard in that state.
			String customStyleNavLayout = customStyle + ".layout-group-nav-open > .layout";
			String customStyleNavLayoutKeyboardSelected = customStyleNavLayout + ".selected";
	
			customStyleLayout = customStyle + " > .layout";
	
			// Multi-expand and close-all apply only to accordions; for every other type both are
			// false whatever the page holds.
			boolean isMulti = IS_ACCORDION && localPage.getBoolean("pyMultiExpand");
			boolean closeAll = IS_ACCORDION && localPage.getBoolean("pyCloseAll");
			String multi = ".multiactive";
			String selected = ".active";
	
			String expanded;
			String collapsed;
			// Multi-expand swaps the class meanings: the expanded item is ".multiactive" and the
			// collapsed one ".active". For example, a single-expand group "x" gets
			// ".layout-group-x > .layout.active" as its expanded selector.
			if (isMulti){
				expanded = multi;
				collapsed = selected;
			}
			else{
				expanded = selected;
				collapsed = multi;
			}
	
			String customStyleLayoutExpanded = customStyleLayout + expanded;
			String customStyleLayoutCollapsed = customStyleLayout + collapsed;
			String customStyleNavLayoutExpanded = customStyleNavLayout + expanded;
			String customStyleNavLayoutCollapsed = customStyleNavLayout + collapsed;
	
			if(IS_ACCORDION){
				// Fetch accordion style props
				ClipboardPage accordionSpecificStylesPage = localPage.getPage(".pyStyles(Accordion)");
				ClipboardPage pgAccordionIconCollapse = accordionSpecificStylesPage.getPage(".pyIconCollapse");
				ClipboardPage pgAccordionIconExpand = accordionSpecificStylesPage.getPage(".pyIconExpand");
	
				// The RTL image URL is written inside a "rtl:replace" comment directive ahead of
				// the normal background declaration, so the left-to-right URL stays the default
				// value.
				String pgAccordionIconCollapseRTL = CSSGen.pzModifyImageUrlForRtl(pgAccordionIconCollapse.getString(".pyPath"));
	
				tmpcssDoc.append("\n").append(customStyle).append(" > .error-table {display: none;}");
				tmpcssDoc.append("\n").append(customStyleLayout).append(" > .header > .layout-group-item-title  > .icon-openclose,");
				tmpcssDoc.append("\n").append(customStyleLayoutCollapsed).append(" > .header > .layout-group-item-title > .icon-openclose {");
				// The icon height is the header's pyHeight, so icon and header line up on the same
				// row height.
				tmpcssDoc.append("\n\tdisplay: inline-block;").append("/*rtl:replace{url(").append(pgAccordionIconCollapseRTL).append(") 0 50% no-repeat;}*/").append(" background: 0 50% no-repeat url('").append(pgAccordionIconCollapse.getString(".pyPath")).append("');");
				tmpcssDoc.append("\n\twidth: ").append(pgAccordionIconCollapse.getString(".pyWidth")).append("px; height: ").append(headerStylesPage.getString("pyHeight")).append("px;");
	
				// Horizontal position picks the layout. "right" floats the icon. "left" adds half
				// its width as right padding, e.g. width "16" gives 8px. "center" shifts it left
				// by 50% with a negative margin of half its width. Any other value writes no
				// position declarations.
				if ("right".equals(pgAccordionIconCollapse.getString(".pyPositionHorizontal"))){
					tmpcssDoc.append("\n\tposition: static; float: right; left: auto; margin-left: 0px; padding-right: 0px;");
				}else if ("left".equals(pgAccordionIconCollapse.getString(".pyPositionHorizontal"))){
					// A width that fails to parse is logged and treated as 0, which gives
					// "padding-right: 0px".
					int imgWidth = 0;
					try{
						imgWidth = Integer.parseInt(pgAccordionIconCollapse.getString(".pyWidth"));
					}catch(Exception e){
						oLog.error("problem occurred while converting pgAccordionIconCollapse width to int");
					}
					tmpcssDoc.append("\n\tposition: static; float: none; left: auto; margin-left: 0px; padding-right: " + (imgWidth/2) + "px;");
				}else if ("center".equals(pgAccordionIconCollapse.getString(".pyPositionHorizontal"))){
					// Integer division halves the width, e.g. 15 gives "margin-left: -7px"; a
					// parse failure gives "-0px".
					int imgWidth = 0;
					try{
						imgWidth = Integer.parseInt(pgAccordionIconCollapse.getString(".pyWidth"));
					}catch(Exception e){
						oLog.error("problem occurred while converting pgAccordionIconCollapse width to int");
					}
					tmpcssDoc.append("\n\tposition: relative; float: right; left: -50%; margin-left: -" + (imgWidth/2) + "px; padding-right: 0px;");
				}
	
				tmpcssDoc.append("\n}");
	
				// The collapsed icon's :before is rotated 0 degrees and the expanded one's 90
				// degrees, so one glyph can serve both states.
				tmpcssDoc.append("\n").append(customStyleLayoutCollapsed).append(" > .header > .layout-group-item-title > .icon-openclose:before {");
				tmpcssDoc.append(" transform: rotate(0deg);");
				tmpcssDoc.append("\n}");
	
				tmpcssDoc.append("\n").append(customStyle).append(" .layout-group-nav + .layout > .header[role='tab'] { margin-left:0px;}");
				tmpcssDoc.append("\n").append(customStyleLayoutExpanded).append(" > .header > .layout-group-item-title > .icon-openclose {");
				tmpcssDoc.append("\n\tdisplay: inline-block; background: 0 50% no-repeat url('").append(pgAccordionIconExpand.getString(".pyPath")).append("');");
				tmpcssDoc.append("\n\twidth: ").append(pgAccordionIconExpand.getString(".pyWidth")).append("px; height: ").append(headerStylesPage.getString("pyHeight")).append("px;");
				// The expand icon repeats the collapse icon's position rules but has no RTL
				// replacement directive.
				if ("right".equals(pgAccordionIconExpand.getString(".pyPositionHorizontal"))){
					tmpcssDoc.append("\n\tposition: static; float: right; left: auto; margin-left: 0px; padding-right: 0px;");
				}else if ("left".equals(pgAccordionIconExpand.getString(".pyPositionHorizontal"))){
					int imgWidth = 0;
					try{
						imgWidth = Integer.parseInt(pgAccordionIconExpand.getString(".pyWidth"));
					}catch(Exception e){
						oLog.error("problem occurred while converting pgAccordionIconExpand width to int");
					}
					tmpcssDoc.append("\n\tposition: static; float: none; left: auto; margin-left: 0px; padding-right: " + (imgWidth/2) + "px;");
				}else if ("center".equals(pgAccordionIconExpand.getString(".pyPositionHorizontal"))){
					int imgWidth = 0;
					try{
						imgWidth = Integer.parseInt(pgAccordionIconExpand.getString(".pyWidth"));
					}catch(Exception e){
						oLog.error("problem occurred while converting pgAccordionIconExpand width to int");
					}
					tmpcssDoc.append("\n\tposition: relative; float: right; left: -50%; margin-left: -" + (imgWidth/2) + "px; padding-right: 0px;");
				}
	
				tmpcssDoc.append("\n}");
	
				tmpcssDoc.append("\n").append(customStyleLayoutExpanded).append(" > .header > .layout-group-item-title > .icon-openclose:before {");
				tmpcssDoc.append(" transform: rotate(90deg);");
				tmpcssDoc.append("\n}");
	
				// Bodies are hidden by default and shown only for the expanded class. Inside a
				// breakpoint pass, the extra "margin-top: 0!important" makes sure the reset wins
				// over the non-media rules.
				tmpcssDoc.append("\n").append(customStyleLayout).append(" > .layout-body { display: none; width: auto; margin-top: 0;");
				if(bDoNotUseMediaQuery){
					tmpcssDoc.append(" margin-top: 0!important;");
				}
				tmpcssDoc.append(" }");
	
				tmpcssDoc.append("\n").append(customStyleLayoutCollapsed).append(" > .layout-body { display: none; width: 100%; }");
				tmpcssDoc.append("\n").append(customStyleLayoutExpanded).append(" > .layout-body { display: block; float: none; transition: none; }");
	
				// With close-all, the ".lg-collapse" class forces the collapsed icon and hides the
				// body even on an item that still has the expanded class.
				if (closeAll){
					tmpcssDoc.append("\n").append(customStyleLayout).append(".lg-collapse > .header > .layout-group-item-title > .icon-openclose {");
					tmpcssDoc.append("\n/*rtl:replace{url(").append(pgAccordionIconCollapseRTL).append(") 0 50% no-repeat;}*/\n").append(" background: 0 50% no-repeat url('").append(pgAccordionIconCollapse.getString(".pyPath")).append("');");
					tmpcssDoc.append("\n}");
	
					tmpcssDoc.append("\n").append(customStyleLayout).append(".lg-collapse > .header > .layout-group-item-title > .icon-openclose:before {");
					tmpcssDoc.append(" transform: rotate(0deg);");
					tmpcssDoc.append("\n}");
	
					tmpcssDoc.append("\n").append(customStyleLayout).append(".lg-collapse .layout-body { display: none; width: auto; margin-top: 0;}\n");
	
					// A zero-size ":after" carries the text 'collapsed' as generated content
					// without showing it.
					tmpcssDoc.append("\n").append(customStyleLayout).append(".lg-collapse:after { content:'collapsed'; position:absolute; font-size:0px; }");
				}
	
				// The type name is published as ":after" content at font size 0, the same pattern
				// the menu, stacked and tab blocks use with their own names.
				tmpcssDoc.append("\n").append(customStyle).append(":after { content:'accordion'; position:absolute; font-size:0px; }");
			}else if(IS_MENU){
				// Fetch menu style props
				ClipboardPage menuSpecificStylesPage = localPage.getPage(".pyStyles(Menu)");
				// The menu navigation icon comes from the Menu styles' Default image, not from the
				// accordion icons.
				ClipboardPage pgMenuNavigationIcon = menuSpecificStylesPage.getPage(".pyImage(Default)");
	
				tmpcssDoc.append("\n").append(customStyle).append(" {");
				tmpcssDoc.append("\n\tbackground:none;");
				tmpcssDoc.append("\n\tborder: none;");
				tmpcssDoc.append("\n\ttext-align:left;");
				tmpcssDoc.append("\n\twhite-space: nowrap;\n}");
	
				tmpcssDoc.append("\n").append(customStyleLayout).append(" > .layout-body {");
				// The body min height is written only when a min height was configured; the value
				// already carries the 28 floor and the unit, e.g. "28px".
				if(groupMinHeight > 0){
					tmpcssDoc.append("\n\tmin-height:" + groupMinHeight + groupMinHeightUnit + ";");
				}
				tmpcssDoc.append("\n}");
	
				tmpcssDoc.append("\n").append(customStyle).append(" > .layout-group-nav > .layout-group-nav-title  > .icon-openclose {");
				tmpcssDoc.append("\n\tbackground: 0 50% no-repeat url('").append(pgMenuNavigationIcon.getString(".pyPath")).append("');");
				tmpcssDoc.append("\n\twidth: ").append(pgMenuNavigationIcon.getString(".pyWidth")).append("px; height: ").append(headerStylesPage.getString("pyHeight")).append("px;");
	
				// Unlike the accordion icon, the menu icon gets no padding for "left"; only
				// "center" needs the parsed width.
				if ("right".equals(pgMenuNavigationIcon.getString(".pyPositionHorizontal"))){
					tmpcssDoc.append("\n\tposition: static; float: right; left: auto; margin-left: 0px;");
				}else if ("left".equals(pgMenuNavigationIcon.getString(".pyPositionHorizontal"))){
					tmpcssDoc.append("\n\tposition: static; float: none; left: auto; margin-left: 0px;");
				}else if ("center".equals(pgMenuNavigationIcon.getString(".pyPositionHorizontal"))){
					int imgWidth = 0;
					try{
						imgWidth = Integer.parseInt(pgMenuNavigationIcon.getString(".pyWidth"));
					}catch(Exception e){
						oLog.error("problem occurred while converting pgMenuNavigationIcon width to int");
					}
					tmpcssDoc.append("\n\tposition: relative; float: right; left: -50%; margin-left: -" + (imgWidth/2) + "px;");
				}
	
				tmpcssDoc.append("\n}");
				tmpcssDoc.append("\n").append(customStyle).append(" > .error-table { cursor:pointer; display: block;}");
				tmpcssDoc.append("\n").append(customStyleLayout).append(" > .header > .layout-group-item-title > .icon-openclose { display:none; }");
				tmpcssDoc.append("\n").append(customStyle).append(" .layout-group-nav + .layout > .header[role='tab'] { margin-left:0px;}");
				tmpcssDoc.append("\n").append(customStyleLayoutCollapsed).append(" > .header > .layout-group-item-title > .icon-openclose { display:none; }");
				tmpcssDoc.append("\n").append(customStyleLayoutExpanded).append(" > .header > .layout-group-item-title > .icon-openclose { display:none; }");
	
				tmpcssDoc.append("\n").append(customStyle).append(":after { content:'menu'; position:absolute; font-size:0px; }");
	
				tmpcssDoc.append("\n").append(customStyle).append(" > .layout-group-nav { display: block; }");
				// On touch devices, pyHideHeader decides whether the navigation bar is shown;
				// pyHideExpandIcon below decides the same for its icon.
				boolean hideHeader = localPage.getBoolean("pyHideHeader");
				if(hideHeader){
					tmpcssDoc.append("\n.touchable ").append(customStyle).append(" > .layout-group-nav { display: none; }");
				}else{
					tmpcssDoc.append("\n.touchable ").append(customStyle).append(" > .layout-group-nav { display: block; }");
				}
				boolean hideNav = localPage.getBoolean("pyHideExpandIcon");
				if(hideNav){
					tmpcssDoc.append("\n.touchable ").append(customStyle).append(" > .layout-group-nav > .layout-group-nav-title  > .icon-openclose {display:none;}");
				}else{
					tmpcssDoc.append("\n.touchable ").append(customStyle).append(" > .layout-group-nav > .layout-group-nav-title > .icon-openclose {display:inline-block;}");
				}
				// Menu headers are hidden until the navigation is open, and then shown full width
				// through the nav-open selector.
				tmpcssDoc.append("\n").append(customStyleLayout).append(" { display: block; width:100%;}");
				tmpcssDoc.append("\n").append(customStyleLayout).append(" > .header {display:none; margin: 0px; width: 100%; margin-bottom: -3px;}");
				tmpcssDoc.append("\n").append(customStyleNavLayout).append(" > .header { display: inline-block; width:100%; }");
				tmpcssDoc.append("\n").append(customStyleLayout).append(" > .layout-body { display:none; width: 100%; margin-top: 0; }");
				tmpcssDoc.append("\n").append(customStyleLayoutCollapsed).append(" > .layout-body { display:none; width: 100%; }");
				// Only the expanded body is shown; it floats right and its top margin is animated
				// over 0.5s.
				tmpcssDoc.append("\n").append(customStyleLayoutExpanded).append(" > .layout-body { display: block; float: right; transition: margin-top 0.5s ease-in-out; }");
			}else if(IS_STACKED){
				// Stacked groups show every body whatever the active class, and hide all expand
				// icons because there is nothing to toggle.
				tmpcssDoc.append("\n").append(customStyle).append(" > .error-table {display: none;}");
				tmpcssDoc.append("\n").append(customStyleLayout).append(" > .header > .layout-group-item-title > .icon-openclose { display:none; }");
				tmpcssDoc.append("\n").append(customStyleLayoutCollapsed).append(" > .header > .layout-group-item-title > .icon-openclose { display:none; }");
				tmpcssDoc.append("\n").append(customStyleLayoutExpanded).append(" > .header > .layout-group-item-title > .icon-openclose { display:none; }");
				tmpcssDoc.append("\n").append(customStyleLayout).append(" > .layout-body { display: block; width: 100%; float: none; transition: none; margin-top: 0;");
	
				if(bDoNotUseMediaQuery){
					tmpcssDoc.append(" margin-top: 0!important;");
				}
				tmpcssDoc.append(" }");
	
				tmpcssDoc.append("\n").append(customStyleLayoutCollapsed).append(" > .layout-body { display: block; width: 100%; float: none; transition: none; }");
				tmpcssDoc.append("\n").append(customStyleLayoutExpanded).append(" > .layout-body { display: block; width: 100%; float: none; transition: none; }");
				tmpcssDoc.append("\n").append(customStyleLayout).append(" > .header { cursor: auto; }");
	
				tmpcssDoc.append("\n").append(customStyle).append(" .layout-group-nav + .layout > .header[role='tab'] { margin-left:0px;}");
				tmpcssDoc.append("\n").append(customStyle).append(":after { content:'stacked'; position:absolute; font-size:0px; }");
			}else if(IS_TAB){
				// Fetch all the tab specific properties here.
				ClipboardPage pgTabPanelBackground = tabSpecificStylesPage.getPage(".pyBackground(TabPanel)");
				String tabPanelBackgroundProp = property + ".pyStyles(Tab).pyBackground(TabPanel)";
	
				ClipboardPage pgTabPanelBorder = tabSpecificStylesPage.getPage(".pyBorder(TabPanel)");
				String tabPanelBorderProp = property + ".pyStyles(Tab).pyBorder(TabPanel)";
	
				ClipboardPage pgTabMargin = tabSpecificStylesPage.getPage(".pyMargin(Default)");
				String tabAlignment = tabSpecificStylesPage.getString("pyTabAlignment");
	
				// Margins are parsed as floats. A failure is logged and leaves 0, and a float
				// concatenated with the unit keeps its fraction, e.g. "8" with "px" becomes
				// "8.0px".
				String tabSpacingStr = "";
				float tabSpacing = 0;
				String tabSpacingUnit = pgTabMargin.getString("pyUnit");
				try{
					tabSpacing = Float.parseFloat(pgTabMargin.getString("pyTopMargin"));
				}catch(Exception e){
					oLog.error("problem processing tabSpacing");
				}
				tabSpacingStr = tabSpacing + tabSpacingUnit;
	
				float tabLeftOffset = 0;
				try{
					tabLeftOffset = Float.parseFloat(pgTabMargin.getString("pyLeftMargin"));
				}catch(Exception e){
					oLog.error("problem processing tabLeftOffset");
				}
	
				float tabRightOffset = 0;
				try{
					tabRightOffset = Float.parseFloat(pgTabMargin.getString("pyRightMargin"));
				}catch(Exception e){
					oLog.error("problem processing tabRightOffset");
				}
	
				// The group container itself gets the tab panel background and border, with
				// CSSGen.pzGetCSS choosing the declaration kind by the method name string passed
				// to it.
				tmpcssDoc.append("\n").append(customStyle).append(" {");
				CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, tabPanelBackgroundProp, "pzGetCSSBackground", "", pgTabPanelBackground);
				CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, tabPanelBorderProp, "pzGetCSSBorder", "", pgTabPanelBorder);
				tmpcssDoc.append("\n\ttext-align:").append(tabAlignment).append(";");
				CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, tabPanelBackgroundProp, "pzGetCSSCustomAttributes", "", pgTabPanelBackground);
				tmpcssDoc.append("\n\twhite-space: normal;\n}");
	
				tmpcssDoc.append("\n").append(customStyleLayout).append(" > .layout-body {");
				if(groupMinHeight > 0){
					tmpcssDoc.append("\n\tmin-height:" + groupMinHeight + groupMinHeightUnit + ";");
				}
				tmpcssDoc.append("\n}");
				tmpcssDoc.append("\n").append(customStyle).append(" > .error-table { cursor:pointer; display: block;}");
				tmpcssDoc.append("\n").append(customStyleLayout).append(" > .header > .layout-group-item-title > .icon-openclose { display:none; }");
				tmpcssDoc.append("\n").append(customStyleLayoutCollapsed).append(" > .header > .layout-group-item-title > .icon-openclose { display:none; }");
				tmpcssDoc.append("\n").append(customStyleLayoutExpanded).append(" > .header > .layout-group-item-title > .icon-openclose { display:none; }");
	
				tmpcssDoc.append("\n").append(customStyle).append(" > .layout-group-nav { display: none; }");
	
				tmpcssDoc.append("\n").append(customStyleLayout).append(" { display: inline; width:auto;}");
				// Each tab header is inline-block with the configured spacing as its right margin,
				// e.g. "margin: 0 8.0px 0 0".
				tmpcssDoc.append("\n").append(customStyleLayout).append(" > .header {display: inline-block; width: auto; margin: 0 " + tabSpacingStr + " 0 0;}");
				tmpcssDoc.append("\n").append(customStyleLayout).append(" > .layout-body > .content { display:inline-block; width:100%; }");
				tmpcssDoc.append("\n").append(customStyleLayout).append(" > .layout-body > .flex.content { display:flex; width:100%; }");
	
				tmpcssDoc.append("\n").append(customStyleLayout).append(" > .layout-body { display:none; width: 100%;");
	
				// Offset the body by the tab panel border width
				String bottomBorderHeight = "0";
				// The body is pushed down by the panel border width only when all sides share one
				// border (pySame "true") and its style is not "none", e.g. width "2" gives
				// "margin-top: 2px"; otherwise it gets "0px".
				if ("true".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, pgTabPanelBorder, "pySame")) &&
					!"none".equals(CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, pgTabPanelBorder, "pyStyle"))) {
					bottomBorderHeight = CSSGen.pzGetCSSPropertyValue(skinPage, cssCache, pgTabPanelBorder, "pyWidth");
				}
				
				tmpcssDoc.append(" margin-top: ").append(bottomBorderHeight).append("px");
				
				// Inside a breakpoint pass the margin is marked !important so it overrides the
				// non-media rule.
				if(bDoNotUseMediaQuery){
					tmpcssDoc.append(" !important");
				}
				tmpcssDoc.append("; }");
	
				tmpcssDoc.append("\n").append(customStyleLayoutCollapsed).append(" > .layout-body { display:none; }");
				tmpcssDoc.append("\n").append(customStyleLayoutExpanded).append(" > .layout-body { display:inline-block; float: right; transition: none; white-space:nowrap; }");
	
				// Left alignment offsets the first header after the nav by the left margin and
				// right alignment offsets the last header by the right margin; center resets both
				// offsets to 0.
				if("left".equals(tabAlignment) && IS_TAB){
					tmpcssDoc.append("\n").append(customStyle).append(" .layout-group-nav + .layout > .header[role='tab'] { margin-left: ").append( tabLeftOffset + tabSpacingUnit ).append(";}");
				}
				if("right".equals(tabAlignment) && IS_TAB){
					tmpcssDoc.append("\n").append(customStyleLayout).append(":nth-last-of-type(1) > .header { margin-right: ").append( tabRightOffset + tabSpacingUnit ).append(";}");
				}
	
				if("center".equals( tabAlignment ) && IS_TAB )
				{
					tmpcssDoc.append("\n").append(customStyle).append( " .layout-group-nav + .layout > .header[role='tab'] { margin-left:0;}" );
					tmpcssDoc.append("\n").append(customStyleLayout).append( ":nth-last-of-type(1) > .header { margin-right:0;}" );
				}
	
				tmpcssDoc.append("\n").append( customStyle ).append( ":after { content:'tab'; position:absolute; font-size:0px; }" );
	
				/*start tab overflow show and hide logic*/
				tmpcssDoc.append("\n").append( customStyle ).append(".tab-overflow {\n\toverflow:hidden;\n\twhite-space: nowrap;\n\tposition: absolute;\n\tleft: 0;\n\tright:0;\n\tvisibility:hidden;}");
				// The arrows, the tablist menu and the padded body rules apply only when the group
				// has the "tab-overflow" class, which starts out hidden with "visibility:hidden".
				tmpcssDoc.append("\n").append( customStyle ).append(".tab-overflow div.tab-arrow {\n\tdisplay: inline-block;\n\twidth: 2em;\n\theight: 2.2em;\n\tz-index: 1;\n\tcursor: pointer;\n\tvertical-align: middle; \n\ttext-align: center;\n\tbackground-color: white;\n\tcolor: #0062E6;\n\tline-height: 2em;}");
				tmpcssDoc.append("\n").append( customStyle ).append(" div.tab-arrow.left-tab-nav-controls {\n\tdisplay: none;\n\tposition: absolute;\n\tleft: 0;\n\ttop: 0;}");
				tmpcssDoc.append("\n").append( customStyle ).append(".tab-overflow div.tab-arrow.left-arrow{\n\tborder-right: 1px solid #eeeeee;}");
				tmpcssDoc.append("\n").append( customStyle ).append(".tab-overflow div.tab-arrow.right-arrow{\n\tborder-left: 1px solid #eeeeee;}");
				tmpcssDoc.append("\n").append( customStyle ).append(" .layout-group-tablist-menu{\n\tdisplay:inline-block;\n\twidth:2em;\n\theight:2em;\n\tmargin-right:2px;\n\ttext-align:center;\n\tvertical-align:middle;}");
				tmpcssDoc.append("\n").append( customStyle ).append(" .layout-group-tablist-menu-nav{\n\tline-height:2em;\n\tmargin-right:0.15em;}");
				tmpcssDoc.append("\n").append( customStyle ).append(".tab-overflow>.layout>div.layout-body{\n\tpadding: 1em !important;}");
			}
	
			// Accordion and stacked share one container block: no background or border, full-width
			// blocks for each item and header, and the nav bar hidden.
			if(IS_ACCORDION || IS_STACKED){
				tmpcssDoc.append("\n").append(customStyle).append(" {");
				tmpcssDoc.append("\n\tbackground:none;");
				tmpcssDoc.append("\n\tborder: none;");
				tmpcssDoc.append("\n\ttext-align:left;");
				tmpcssDoc.append("\n\twhite-space: normal;\n}");
	
				tmpcssDoc.append("\n").append(customStyleLayout).append(" > .layout-body {");
				if(groupMinHeight > 0){
					tmpcssDoc.append("\n\tmin-height:" + groupMinHeight + groupMinHeightUnit + ";");
				}
				tmpcssDoc.append("\n}");
	
				tmpcssDoc.append("\n").append(customStyle).append(" > .layout-group-nav { display: none; }");
	
				tmpcssDoc.append("\n").append(customStyleLayout).append(" { display: block; width:100%;}");
				tmpcssDoc.append("\n").append(customStyleLayout).append(" > .header { display: block; margin: 0px; width: 100%;}");
			}
	
	
			// Every type except menu hides the navigation bar on touch devices; the menu block set
			// this rule itself from pyHideHeader.
			if(!IS_MENU){
				tmpcssDoc.append("\n.touchable ").append(customStyle).append(" > .layout-group-nav { display: none; }");
			}
	
			// The swipe rule uses the fixed ".content-layout-group" class, not customStyle, and
			// places the active body below the header, e.g. pyHeight "36" gives "top:36px".
			tmpcssDoc.append("\n.content-layout-group.swipe-enabled > .layout.active > .layout-body { left: 0; top:" + headerStylesPage.getString("pyHeight") + "px;}");
	
	
			// Nav titles and item titles share padding from the header's left and right padding,
			// with line-height and min-height equal to pyHeight. Accordion titles are inline so
			// the icon can sit beside them.
			tmpcssDoc.append("\n").append(customStyle).append(" > .layout-group-nav > .layout-group-nav-title,");
			tmpcssDoc.append("\n").append(customStyleLayout).append(" > .header > .layout-group-item-title { ");

			tmpcssDoc.append("padding: 0px " + headerStylesPage.getString(".pyPadding(Default).pyRight") + "px 0px " + headerStylesPage.getString(".pyPadding(Default).pyLeft") + "px;");

			tmpcssDoc.append("line-height: " + headerStylesPage.getString("pyHeight") + "px; min-height: " + headerStylesPage.getString("pyHeight") + "px; display:" + (IS_ACCORDION ? "inline" : "inline-block") + ";}");
			tmpcssDoc.append("\n");
	
			tmpcssDoc.append("\n").append(customStyle).append(" > .layout-group-nav > .layout-group-nav-title {");
			tmpcssDoc.append("\n\twidth:100%;}");
			tmpcssDoc.append("\n");

			// Reset the corner radius of all headers when corners are only drawn on the first and last tabs

			if( generateOnlyTabCornerFirstLast ){
				tmpcssDoc.append("\n").append(customStyleLayout).append( " > .header," );
				tmpcssDoc.append("\n").append( "body:not(.touchable) " ).append(customStyleLayout).append( " > .header:hover," );
	
				if(!stateStyleConfigFocus.equalsIgnoreCase("default"))
				{
					tmpcssDoc.append("\n").append(customStyleLayout).append( " > .header:focus," );
					tmpcssDoc.append("\n").append(customStyleLayoutExpanded).append( " > .header:focus," );
				}
				if(!stateStyleConfigActive.equalsIgnoreCase("default"))
				{
					tmpcssDoc.append("\n").append(customStyleLayout).append( " > .header:active," );
					tmpcssDoc.append("\n").append(customStyleLayoutExpanded).append( " > .header:active," );
				}
	
				tmpcssDoc.append("\n").append(customStyleLayoutExpanded).append( " > .header," );
				tmpcssDoc.append("\n").append( "body:not(.touchable) " ).append(customStyleLayoutExpanded).append( " > .header:hover {" );
				tmpcssDoc.append("\n\tborder-radius:0px;" );
				tmpcssDoc.append("\n}" );
			}
	
			// Corner rules for the first header after the nav and for the last header use the
			// unselected slot. "Left" or "Right" limits CSSGen to that side in first/last mode,
			// while "" writes the full corner.
			if( generateOnlyTabCornerFirstLast ){ //Generate for only first and last nodes
				tmpcssDoc.append("\n").append(customStyle).append( " .layout-group-nav + .layout > .header[role='tab'] {" );
				CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[UNSELECTED], "pzGetCSSCorner", "Left", pgHeaderBorders[UNSELECTED]);
				tmpcssDoc.append("\n}");
				tmpcssDoc.append("\n").append(customStyleLayout).append(":nth-last-of-type(1) > .header {" );
				CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[UNSELECTED], "pzGetCSSCorner", "Right", pgHeaderBorders[UNSELECTED]);
				tmpcssDoc.append("\n}");
			}else{
				tmpcssDoc.append("\n").append(customStyle).append( " .layout-group-nav + .layout > .header[role='tab'] {" );
				CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[UNSELECTED], "pzGetCSSCorner", "", pgHeaderBorders[UNSELECTED]);
				tmpcssDoc.append("\n}");
				tmpcssDoc.append("\n").append(customStyleLayout).append(":nth-last-of-type(1) > .header {" );
				CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[UNSELECTED], "pzGetCSSCorner", "", pgHeaderBorders[UNSELECTED]);
				tmpcssDoc.append("\n}");
			}
			// Default - unselected tab background
			boolean pyUseBaseSettings = pgHeaderTexts[1].getBoolean("pyUseBaseSettings");
			tmpcssDoc.append("\n").append(customStyleLayout).append(" > .header,"); // for tab and accordion
			tmpcssDoc.append("\n").append(customStyleLayoutCollapsed).append(" > .header,"); // for tab and accordion
			tmpcssDoc.append("\n").append(customStyleLayout).append(".no-highlight > .header ,");
			tmpcssDoc.append("\n").append(customStyleLayoutCollapsed).append(".no-highlight > .header,");
			tmpcssDoc.append("\n").append(customStyleLayoutExpanded).append(".no-highlight > .header,");
			tmpcssDoc.append("\n").append(customStyleNavLayoutCollapsed).append(" > .header," ); //for menu
			tmpcssDoc.append("\n").append(customStyleNavLayoutExpanded).append(" > .header," ); //for menu
			tmpcssDoc.append("\n").append(customStyleLayout).append(" > .header > .layout-group-item-title,");
			tmpcssDoc.append("\n").append(customStyleLayoutCollapsed).append(" > .header > .layout-group-item-title,");
			tmpcssDoc.append("\n").append(customStyleLayout).append(".no-highlight > .header > .layout-group-item-title,");
			tmpcssDoc.append("\n").append(customStyleLayoutCollapsed).append(".no-highlight > .header > .layout-group-item-title,");
			tmpcssDoc.append("\n").append(customStyleLayoutExpanded).append(".no-highlight > .header > .layout-group-item-title,");
			tmpcssDoc.append("\n").append(customStyleNavLayoutCollapsed).append(" > .header > .layout-group-item-title,");
			tmpcssDoc.append("\n").append(customStyleNavLayoutExpanded).append(" > .header > .layout-group-item-title {");
			CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerBackgroundProps[UNSELECTED], "pzGetCSSBackground", "", pgHeaderBackgrounds[UNSELECTED]);
			if(isFromPreview || !pyUseBaseSettings) {
				CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[UNSELECTED], "pzGetCSSFontFamily", "", pgHeaderTexts[UNSELECTED]);
				if(!isCssEmpty){
					CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[UNSELECTED], "pzGetCSSFontSize", "", pgHeaderTexts[UNSELECTED]);
					CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[UNSELECTED], "pzGetCSSFontColor", "", pgHeaderTexts[UNSELECTED]);
				}
				CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[UNSELECTED], "pzGetCSSFontWeight", "", pgHeaderTexts[UNSELECTED]);
				CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[UNSELECTED], "pzGetCSSTextDecoration", "", pgHeaderTexts[UNSELECTED]);
				CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[UNSELECTED], "pzGetCSSTextTransform", "", pgHeaderTexts[UNSELECTED]);
				CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[UNSELECTED], "pzGetCSSCustomAttributes", "", pgHeaderTexts[UNSELECTED]);
			}
			tmpcssDoc.append("\n}");
	
			// Default - unselected tab border
			tmpcssDoc.append("\n").append(customStyleLayout).append(" > .header,");
			tmpcssDoc.append("\n").append(customStyleLayoutCollapsed).append(" > .header,");
			tmpcssDoc.append("\n").append(customStyleLayout).append(".no-highlight > .header,");
			tmpcssDoc.append("\n").append(customStyleLayoutCollapsed).append(".no-highlight > .header,");
			tmpcssDoc.append("\n").append(customStyleLayoutExpanded).append(".no-highlight > .header,");
			tmpcssDoc.append("\n").append(customStyleNavLayoutCollapsed).append(" > .header,"); //menu
			tmpcssDoc.append("\n").append(customStyleNavLayoutExpanded).append(" > .header {"); //menu
			if(!generateOnlyTabCornerFirstLast){
				CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[UNSELECTED], "pzGetCSSCorner", "", pgHeaderBorders[UNSELECTED]);
			}
			if(!isCssEmpty){
				CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[UNSELECTED], "pzGetCSSBorder", "", pgHeaderBorders[UNSELECTED]);
			}
			CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[UNSELECTED], "pzGetCSSCustomAttributes", "", pgHeaderTexts[UNSELECTED]);
			tmpcssDoc.append("\n\toverflow:hidden;\n}");
	
			// Custom hover rules are limited to "body:not(.touchable)" so touch devices, which
			// have no real hover, do not keep a hover style after a tap.
			if(stateStyleConfigHover.equalsIgnoreCase("custom")){
				// Default - Hover state tab background
				tmpcssDoc.append("\n").append( "body:not(.touchable) " ).append(customStyle).append("> .layout > .header:hover,");
				tmpcssDoc.append("\n").append("body:not(.touchable) ").append(customStyleLayoutCollapsed).append(" > .header:hover,");
				tmpcssDoc.append("\n").append("body:not(.touchable) ").append(customStyleNavLayoutCollapsed).append(" > .header:hover,");
				tmpcssDoc.append("\n").append("body:not(.touchable) ").append(customStyleNavLayoutExpanded).append(" > .header:hover {");
				if(!generateOnlyTabCornerFirstLast){
					CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[HOVER], "pzGetCSSCorner", "", pgHeaderBorders[HOVER]);
				}
				CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[HOVER], "pzGetCSSBorder", "", pgHeaderBorders[HOVER]);
				CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[HOVER], "pzGetCSSCustomAttributes", "", pgHeaderTexts[HOVER]);
				tmpcssDoc.append("\n\toverflow:hidden;\n}");
	
				//corners for Tab
				if( generateOnlyTabCornerFirstLast ){ //Generate for only first and last nodes
					tmpcssDoc.append("\n").append("body:not(.touchable) ").append(customStyleLayout).append(":first-of-type > .header:hover {" );
					CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[HOVER], "pzGetCSSCorner", "Left", pgHeaderBorders[HOVER]);
					tmpcssDoc.append("\n}");
					tmpcssDoc.append("\n").append("body:not(.touchable) ").append(customStyleLayout).append(":nth-last-of-type(1) > .header:hover {");
					CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[HOVER], "pzGetCSSCorner", "Right", pgHeaderBorders[HOVER]);
					tmpcssDoc.append("\n}");
				}else{ //generate corner for all nodes
					tmpcssDoc.append("\n").append("body:not(.touchable) ").append(customStyleLayout).append(":first-of-type > .header:hover {");
					CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[HOVER], "pzGetCSSCorner", "", pgHeaderBorders[HOVER]);
					tmpcssDoc.append("\n}");
					tmpcssDoc.append("\n").append("body:not(.touchable) ").append(customStyleLayout).append(":nth-last-of-type(1) > .header:hover {");
					CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[HOVER], "pzGetCSSCorner", "", pgHeaderBorders[HOVER]);
					tmpcssDoc.append("\n}");
				}
			}
	
			// Focus rules have no touch guard, so they also apply on touch devices.
			if(stateStyleConfigFocus.equalsIgnoreCase("custom")){
				//Default - Focus state tab background
				tmpcssDoc.append("\n").append(customStyle).append("> .layout > .header:focus,");
				tmpcssDoc.append("\n").append(customStyleLayoutCollapsed).append(" > .header:focus,");
				tmpcssDoc.append("\n").append(customStyleNavLayoutCollapsed).append(" > .header:focus,");
				tmpcssDoc.append("\n").append(customStyleNavLayoutExpanded).append(" > .header:focus {");
				if(!generateOnlyTabCornerFirstLast){
					CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[FOCUS], "pzGetCSSCorner", "", pgHeaderBorders[FOCUS]);
				}
				CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[FOCUS], "pzGetCSSBorder", "", pgHeaderBorders[FOCUS]);
				CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[FOCUS], "pzGetCSSCustomAttributes", "", pgHeaderTexts[FOCUS]);
				tmpcssDoc.append("\n\toverflow:hidden;\n}");
	
				// The first header after the nav and the last header get focus corners in the same
				// way the hover corners were built.
				if( generateOnlyTabCornerFirstLast ){
					tmpcssDoc.append( "\n" ).append(customStyle).append( " .layout-group-nav + .layout > .header[role='tab']:focus {" );
					CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[FOCUS], "pzGetCSSCorner", "Left", pgHeaderBorders[FOCUS]);
					tmpcssDoc.append("\n}");
	
					tmpcssDoc.append("\n").append(customStyleLayout).append(":nth-last-of-type(1) > .header:focus {" );
					CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[FOCUS], "pzGetCSSCorner", "Right", pgHeaderBorders[FOCUS]);
					tmpcssDoc.append("\n}");
				}else{
					tmpcssDoc.append( "\n" ).append(customStyle).append( " .layout-group-nav + .layout > .header[role='tab']:focus {" );
					CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[FOCUS], "pzGetCSSCorner", "", pgHeaderBorders[FOCUS]);
					tmpcssDoc.append("\n}");
					tmpcssDoc.append("\n").append(customStyleLayout).append(":nth-last-of-type(1) > .header:focus {" );
					CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[FOCUS], "pzGetCSSCorner", "", pgHeaderBorders[FOCUS]);
					tmpcssDoc.append("\n}");
				}
			}
	
			// Active rules follow the focus pattern: corner, border and custom attributes for the
			// active slot, then end-header corners.
			if(stateStyleConfigActive.equalsIgnoreCase("custom")){
				// Default -Active state tab background
				tmpcssDoc.append("\n").append(customStyle).append("> .layout > .header:active,");
				tmpcssDoc.append("\n").append(customStyleLayoutCollapsed).append(" > .header:active,");
				tmpcssDoc.append("\n").append(customStyleNavLayoutCollapsed).append(" > .header:active,"); //menu
				tmpcssDoc.append("\n").append(customStyleNavLayoutExpanded).append(" > .header:active {"); //menu
				if(!generateOnlyTabCornerFirstLast){
					CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[ACTIVE], "pzGetCSSCorner", "", pgHeaderBorders[ACTIVE]);
				}
				CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[ACTIVE], "pzGetCSSBorder", "", pgHeaderBorders[ACTIVE]);
				CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[ACTIVE], "pzGetCSSCustomAttributes", "", pgHeaderTexts[ACTIVE]);
				tmpcssDoc.append("\n\toverflow:hidden;\n}");
	
				if( generateOnlyTabCornerFirstLast ){
					tmpcssDoc.append("\n").append(customStyle).append(" .layout-group-nav + .layout > .header[role='tab']:active {" );
					CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[ACTIVE], "pzGetCSSCorner", "Left", pgHeaderBorders[ACTIVE]);
					tmpcssDoc.append("\n}");
	
					tmpcssDoc.append("\n").append(customStyleLayout).append(":nth-last-of-type(1) > .header:active {" );
					CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[ACTIVE], "pzGetCSSCorner", "Right", pgHeaderBorders[ACTIVE]);
					tmpcssDoc.append("\n}");
				}else{
					tmpcssDoc.append("\n").append(customStyle).append(" .layout-group-nav + .layout > .header[role='tab']:active {" );
					CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[ACTIVE], "pzGetCSSCorner", "", pgHeaderBorders[ACTIVE]);
					tmpcssDoc.append("\n}");
					tmpcssDoc.append("\n").append(customStyleLayout).append(":nth-last-of-type(1) > .header:active {" );
					CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[ACTIVE], "pzGetCSSCorner", "", pgHeaderBorders[ACTIVE]);
					tmpcssDoc.append("\n}");
				}
			}
	
			// The base-settings flag is reloaded from the hover slot before the hover call; the
			// focus and active branches reload it from their own slots inside the custom branch
			// only.
			pyUseBaseSettings = pgHeaderTexts[2].getBoolean("pyUseBaseSettings");

			// Custom states use their own slot pages. Auto states derive colors from the selected
			// slot 0 text together with pySame. Any other config value writes nothing for that
			// state.
			if(stateStyleConfigHover.equalsIgnoreCase("custom")){
				generateCustomConfigStateStyles(tmpcssDoc, skinPage,isRTL,"hover",cssCache,customStyleLayout,customStyleLayoutCollapsed,customStyleNavLayoutCollapsed,customStyleNavLayoutExpanded,headerBackgroundProps[HOVER],pgHeaderBackgrounds[HOVER],headerTextProps[HOVER],pgHeaderTexts[HOVER],isFromPreview,pyUseBaseSettings, IS_STACKED);
			}
			else if (stateStyleConfigHover.equalsIgnoreCase("auto")) {
				generateAutoConfigStateStyles(tmpcssDoc, skinPage,isRTL,"hover",cssCache,localPage,customStyleLayout,customStyleLayoutCollapsed,customStyleNavLayoutCollapsed,customStyleNavLayoutExpanded,headerTextProps[SELECTED],pgHeaderTexts[SELECTED],pySame,property);
			}

			if(stateStyleConfigFocus.equalsIgnoreCase("custom")){
				pyUseBaseSettings = pgHeaderTexts[3].getBoolean("pyUseBaseSettings");
				generateCustomConfigStateStyles(tmpcssDoc, skinPage,isRTL,"focus",cssCache,customStyleLayout,customStyleLayoutCollapsed,customStyleNavLayoutCollapsed,customStyleNavLayoutExpanded,headerBackgroundProps[FOCUS],pgHeaderBackgrounds[FOCUS],headerTextProps[FOCUS],pgHeaderTexts[FOCUS],isFromPreview,pyUseBaseSettings, IS_STACKED);
			}
			else if (stateStyleConfigFocus.equalsIgnoreCase("auto")) {
				generateAutoConfigStateStyles(tmpcssDoc, skinPage,isRTL,"focus",cssCache,localPage,customStyleLayout,customStyleLayoutCollapsed,customStyleNavLayoutCollapsed,customStyleNavLayoutExpanded,headerTextProps[SELECTED],pgHeaderTexts[SELECTED],pySame,property);
			}

			if(stateStyleConfigActive.equalsIgnoreCase("custom")){
				pyUseBaseSettings = pgHeaderTexts[4].getBoolean("pyUseBaseSettings");
				generateCustomConfigStateStyles(tmpcssDoc, skinPage,isRTL,"active",cssCache,customStyleLayout,customStyleLayoutCollapsed,customStyleNavLayoutCollapsed,customStyleNavLayoutExpanded,headerBackgroundProps[ACTIVE],pgHeaderBackgrounds[ACTIVE],headerTextProps[ACTIVE],pgHeaderTexts[ACTIVE],isFromPreview,pyUseBaseSettings, IS_STACKED);
			}
			else if (stateStyleConfigActive.equalsIgnoreCase("auto")) {
				generateAutoConfigStateStyles(tmpcssDoc, skinPage,isRTL,"active",cssCache,localPage,customStyleLayout,customStyleLayoutCollapsed,customStyleNavLayoutCollapsed,customStyleNavLayoutExpanded,headerTextProps[SELECTED],pgHeaderTexts[SELECTED],pySame,property);
			}


			// Default - Selected background
			tmpcssDoc.append("\n").append(customStyle).append(" > .layout-group-nav,");
			tmpcssDoc.append("\n").append(customStyleLayoutExpanded).append(" > .header,");
			tmpcssDoc.append("\n").append(customStyleLayoutExpanded).append(" > .header:hover,");
			if(!stateStyleConfigActive.equalsIgnoreCase("default")){
				tmpcssDoc.append("\n").append(customStyleLayoutExpanded).append(" > .header:active,");
			}
			tmpcssDoc.append("\n").append(customStyleNavLayoutKeyboardSelected).append(" > .header {"); //menu
			if(!generateOnlyTabCornerFirstLast){
				CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[SELECTED], "pzGetCSSCorner", "", pgHeaderBorders[SELECTED]);
			}
			if(!isCssEmpty){
				CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[SELECTED], "pzGetCSSBorder", "", pgHeaderBorders[SELECTED]);
			}
			CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[SELECTED], "pzGetCSSCustomAttributes", "", pgHeaderTexts[SELECTED]);
			tmpcssDoc.append("\n\toverflow:hidden;\n}");
	
			// Without pySame, a custom focus also styles the selected header's focus and the
			// keyboard-selected menu header with the focus border, background and the outline from
			// the States page.
			if(!pySame && stateStyleConfigFocus.equalsIgnoreCase("Custom")){
				ClipboardPage[] pgHeaderOutline = new ClipboardPage[5];
				String[] headerOutlineProps = new String[5];
				pgHeaderOutline[FOCUS] = statesStylesPage.getPage(".pyOutline(Focus)");
				headerOutlineProps[FOCUS] = property + ".pyStyles(States).pyOutine(Focus)";

				tmpcssDoc.append("\n").append(customStyle).append(" > .layout-group-nav > h2.layout-group-nav-title,");
				tmpcssDoc.append("\n").append(customStyleLayoutExpanded).append( " > .header:focus,");
				tmpcssDoc.append("\n").append(customStyleNavLayoutKeyboardSelected).append( " > .header {"); //menu
				if(!generateOnlyTabCornerFirstLast){
					CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[FOCUS], "pzGetCSSCorner", "", pgHeaderBorders[FOCUS]);
				}
				CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[FOCUS], "pzGetCSSBorder", "", pgHeaderBorders[FOCUS]);
				CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[FOCUS], "pzGetCSSCustomAttributes", "", pgHeaderTexts[FOCUS]);
	
				CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerBackgroundProps[FOCUS], "pzGetCSSBackground", "", pgHeaderBackgrounds[FOCUS]);
				CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerOutlineProps[FOCUS], "pzGetCSSOutline", "", pgHeaderOutline[FOCUS]);
				tmpcssDoc.append("\n\toverflow:hidden;\n}");
	  		}
	
			// The corners are put back on the expanded header when it is the second element of its
			// type or the last child, covering its focus, active and hover states; "Left" and
			// "Right" apply in first/last mode.
			if(generateOnlyTabCornerFirstLast){ 
				tmpcssDoc.append("\n").append(customStyleLayoutExpanded).append( ":nth-of-type(2) > .header," );
				if(!stateStyleConfigFocus.equalsIgnoreCase("default"))
				{
					tmpcssDoc.append("\n").append(customStyleLayoutExpanded).append( ":nth-of-type(2) > .header:focus," );
				}
				if(!stateStyleConfigActive.equalsIgnoreCase("default"))
				{
					tmpcssDoc.append("\n").append(customStyleLayoutExpanded).append( ":nth-of-type(2) > .header:active," );
				}
				tmpcssDoc.append("\n").append(customStyleLayoutExpanded).append( ":nth-of-type(2) > .header:hover {" );
				CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[SELECTED], "pzGetCSSCorner", "Left", pgHeaderBorders[SELECTED]);
				tmpcssDoc.append("\n}" );
	
				tmpcssDoc.append("\n").append(customStyleLayoutExpanded).append( ":last-child > .header,"  );
				if(!stateStyleConfigFocus.equalsIgnoreCase("default"))
				{
					tmpcssDoc.append("\n").append(customStyleLayoutExpanded).append( ":last-child > .header:focus," );
				}
				if(!stateStyleConfigActive.equalsIgnoreCase("default"))
				{
					tmpcssDoc.append("\n").append(customStyleLayoutExpanded).append( ":last-child > .header:active," );
				}
				tmpcssDoc.append("\n").append(customStyleLayoutExpanded).append( ":last-child > .header:hover {" );
				CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[SELECTED], "pzGetCSSCorner", "Right", pgHeaderBorders[SELECTED]);
				tmpcssDoc.append("\n}" );
			}else{
				tmpcssDoc.append("\n").append(customStyleLayoutExpanded).append( ":nth-of-type(2) > .header," );
				if(!stateStyleConfigFocus.equalsIgnoreCase("default"))
				{
					tmpcssDoc.append("\n").append(customStyleLayoutExpanded).append( ":nth-of-type(2) > .header:focus," );
				}
				if(!stateStyleConfigActive.equalsIgnoreCase("default"))
				{
					tmpcssDoc.append("\n").append(customStyleLayoutExpanded).append( ":nth-of-type(2) > .header:active," );
				}
				tmpcssDoc.append("\n").append(customStyleLayoutExpanded).append( ":nth-of-type(2) > .header:hover {" );
				CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[SELECTED], "pzGetCSSCorner", "", pgHeaderBorders[SELECTED]);
				tmpcssDoc.append("\n}" );
				tmpcssDoc.append("\n").append(customStyleLayoutExpanded).append( ":last-child > .header," );
				if(!stateStyleConfigFocus.equalsIgnoreCase("default"))
				{
					tmpcssDoc.append("\n").append(customStyleLayoutExpanded).append( ":last-child > .header:focus," );
				}
				if(!stateStyleConfigActive.equalsIgnoreCase("default"))
				{
					tmpcssDoc.append("\n").append(customStyleLayoutExpanded).append( ":last-child > .header:active," );
				}
				tmpcssDoc.append("\n").append(customStyleLayoutExpanded).append( ":last-child > .header:hover {" );
				CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[SELECTED], "pzGetCSSCorner", "", pgHeaderBorders[SELECTED]);
				tmpcssDoc.append("\n}" );
			}
			
			// This rule writes the selected background and text. For the shared default class,
			// hover, focus and active selectors are rewritten to
			// ".content-layout-group:not([class*='layout-group-'])" and ".layout-group-default",
			// so groups that also carry a named class are left out.
			pyUseBaseSettings = pgHeaderTexts[0].getBoolean("pyUseBaseSettings");
			String defaultLayoutGroupExpanded = customStyleLayoutExpanded;
			String defaultLayoutGroupExpandedSelector = customStyleLayoutExpanded;
			if (customStyleLayoutExpanded.contains(".content-layout-group"))
			{
			   defaultLayoutGroupExpanded = ".content-layout-group:not([class*='layout-group-']) > .layout.active";
			   defaultLayoutGroupExpandedSelector = ".layout-group-default > .layout.active";
			   tmpcssDoc.append("\n").append("body:not(.touchable) ").append(defaultLayoutGroupExpandedSelector).append(" > .header:hover,");
			}
			tmpcssDoc.append("\n").append(customStyleLayoutExpanded).append(" > .header,");
			tmpcssDoc.append("\n").append("body:not(.touchable) ").append(defaultLayoutGroupExpanded).append(" > .header:hover,");
			if(!stateStyleConfigFocus.equalsIgnoreCase("default"))
			{
				tmpcssDoc.append("\n").append(defaultLayoutGroupExpanded).append(" > .header:focus,");
				tmpcssDoc.append("\n").append(defaultLayoutGroupExpandedSelector).append(" > .header:focus,");
			}
			if(!stateStyleConfigActive.equalsIgnoreCase("default"))
			{
				tmpcssDoc.append("\n").append(defaultLayoutGroupExpanded).append( " > .header:active," );
				tmpcssDoc.append("\n").append(defaultLayoutGroupExpandedSelector).append( " > .header:active," );
			}
			tmpcssDoc.append("\n").append(customStyleNavLayoutKeyboardSelected).append(" > .header,"); //menu
			tmpcssDoc.append("\n").append(customStyle).append(" > .layout-group-nav > .layout-group-nav-title,");
			tmpcssDoc.append("\n").append(customStyleLayoutExpanded).append(" > .header > .layout-group-item-title,");
			if(!stateStyleConfigFocus.equalsIgnoreCase("default"))
			{
				tmpcssDoc.append("\n").append(defaultLayoutGroupExpanded).append(" > .header:focus > .layout-group-item-title,");
				tmpcssDoc.append("\n").append(defaultLayoutGroupExpandedSelector).append(" > .header:focus > .layout-group-item-title,");
			}
			if(!stateStyleConfigActive.equalsIgnoreCase("default"))
			{
				tmpcssDoc.append("\n").append(defaultLayoutGroupExpanded).append( " > .header:active > .layout-group-item-title," );
				tmpcssDoc.append("\n").append( defaultLayoutGroupExpandedSelector ).append( " > .header:active > .layout-group-item-title," );
			}
			tmpcssDoc.append("\n").append(customStyleNavLayoutKeyboardSelected).append(" > .header > .layout-group-item-title {"); //menu
			CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerBackgroundProps[SELECTED], "pzGetCSSBackground", "", pgHeaderBackgrounds[SELECTED]);
			// As for the unselected header, fonts are written only in preview or without base
			// settings, and isCssEmpty drops size and color.
			if(isFromPreview || !pyUseBaseSettings) {
				CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[SELECTED], "pzGetCSSFontFamily", "", pgHeaderTexts[SELECTED]);
				if(!isCssEmpty){
					CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[SELECTED], "pzGetCSSFontSize", "", pgHeaderTexts[SELECTED]);
					CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[SELECTED], "pzGetCSSFontColor", "", pgHeaderTexts[SELECTED]);
				}
				CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[SELECTED], "pzGetCSSFontWeight", "", pgHeaderTexts[SELECTED]);
				CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[SELECTED], "pzGetCSSTextDecoration", "", pgHeaderTexts[SELECTED]);
				CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[SELECTED], "pzGetCSSTextTransform", "", pgHeaderTexts[SELECTED]);
				CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps[SELECTED], "pzGetCSSCustomAttributes", "", pgHeaderTexts[SELECTED]);
			}
			tmpcssDoc.append("\n}");
	
	// -- background of page transparent for Text OR font options
			tmpcssDoc.append("\n").append(customStyleLayout).append(" > .header > .layout-group-item-title {");
	
			// The title background is made transparent with !important so the header's own
			// background shows through whatever the text page sets.
			tmpcssDoc.append("\n\t background-color: transparent !important }");
	
	
	//-- selected header state styles for accordion or tab
			if(IS_ACCORDION || IS_TAB){

				// Selected-header state rules exist only for accordion and tab. Each is written
				// only in preview or when that state's text does not use base settings. Auto
				// states derive from slot 0, as the non-selected auto rules do.
				pyUseBaseSettings = pgHeaderTexts[2].getBoolean("pyUseBaseSettings");

				if(stateStyleConfigHover.equalsIgnoreCase("custom")){
					if(isFromPreview || !pyUseBaseSettings) {
						generateCustomConfigSelectedStateStyles(tmpcssDoc, skinPage,isRTL,"hover",cssCache,customStyleLayoutExpanded,headerBackgroundProps[HOVER],pgHeaderBackgrounds[HOVER],headerTextProps[HOVER],pgHeaderTexts[HOVER],property,localPage);
					}
				}else if (stateStyleConfigHover.equalsIgnoreCase("auto")) {
					if(isFromPreview || !pyUseBaseSettings) {
						generateAutoConfigSelectedStateStyles(tmpcssDoc, skinPage,isRTL,"hover",cssCache,localPage,customStyleLayoutExpanded,headerTextProps[0],pgHeaderTexts[0],pySame,property);
					}
				}
			}

			if(IS_ACCORDION || IS_TAB){
				pyUseBaseSettings = pgHeaderTexts[3].getBoolean("pyUseBaseSettings");
				if(stateStyleConfigFocus.equalsIgnoreCase("custom")){
					if(isFromPreview || !pyUseBaseSettings){
						generateCustomConfigSelectedStateStyles(tmpcssDoc, skinPage,isRTL,"focus",cssCache,customStyleLayoutExpanded,headerBackgroundProps[FOCUS],pgHeaderBackgrounds[FOCUS],headerTextProps[FOCUS],pgHeaderTexts[FOCUS],property,localPage);
					}
				}else if (stateStyleConfigFocus.equalsIgnoreCase("auto")) {
					if(isFromPreview || !pyUseBaseSettings) {
						generateAutoConfigSelectedStateStyles(tmpcssDoc, skinPage,isRTL,"focus",cssCache,localPage,customStyleLayoutExpanded,headerTextProps[0],pgHeaderTexts[0],pySame,property);
					}
				}
			}

			if(IS_ACCORDION || IS_TAB){
				pyUseBaseSettings = pgHeaderTexts[4].getBoolean("pyUseBaseSettings");
				if(stateStyleConfigActive.equalsIgnoreCase("custom")){
					if(isFromPreview || !pyUseBaseSettings) {
						generateCustomConfigSelectedStateStyles(tmpcssDoc, skinPage,isRTL,"active",cssCache,customStyleLayoutExpanded,headerBackgroundProps[ACTIVE],pgHeaderBackgrounds[ACTIVE],headerTextProps[ACTIVE],pgHeaderTexts[ACTIVE],property,localPage);
					}
				}
				else if (stateStyleConfigActive.equalsIgnoreCase("auto")) {
					if(isFromPreview || !pyUseBaseSettings) {
						generateAutoConfigSelectedStateStyles(tmpcssDoc, skinPage,isRTL,"active",cssCache,localPage,customStyleLayoutExpanded,headerTextProps[0],pgHeaderTexts[0],pySame,property);
					}
				}
			}

			// This rule uses fixed ".content-layout-group" selectors, so it is emitted for every
			// format but styles the header title tables of every layout group.
			tmpcssDoc.append("\n.content-layout-group > .layout > .header > .header-title-table , .content-layout-group > .layout-group-nav > .layout-group-nav-title > .header-title-table {");
			tmpcssDoc.append("\n\tmargin-right:5px;float:right;text-align:right;\n}");

			// The body rule writes corner, border, custom attributes, background and padding from
			// the resolved body pages, in that order, since later declarations in the block win.
			tmpcssDoc.append("\n").append(customStyleLayout).append(" > .layout-body {");
			
			CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, bodyBorderProp, "pzGetCSSCorner", "", pgBodyBorder);

			CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, bodyBorderProp, "pzGetCSSBorder", "", pgBodyBorder);

			CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, bodyBackgroundProp, "pzGetCSSCustomAttributes", "", pgBodyBackground);

			CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, bodyBackgroundProp, "pzGetCSSBackground", "", pgBodyBackground);

			CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, bodyPaddingProp, "pzGetCSSPadding", "", pgBodyPadding);

			tmpcssDoc.append("\n\toverflow:hidden;\n}");
	
			// Append the created styles/styles in the existing css page.
			cssDoc.append(tmpcssDoc);
	
			// Save for later use.
			cssCache.put(cssCacheKey, tmpcssDoc.toString());
	
		}

		// Breakpoints are rendered only by a top-level call whose pyIsMediaEnabled is "true".
		// Setting the flag makes every nested execute call reuse cached CSS and skip its own
		// breakpoints, so a chain of formats cannot loop. The flag is removed after the loop.
		if(!bDoNotUseMediaQuery && (localPage.getIfPresent("pyIsMediaEnabled") != null) && "true".equals( localPage.getString("pyIsMediaEnabled"))){
			cssCache.put( "doNotUseMediaQuery", "true" );
			Iterator<ClipboardProperty> pymedias = localPage.getProperty(".pyMedia").iterator();
			StringBuilder csscontent = new StringBuilder(8*1024);
			// For the default group addToCache is false; it is passed on to CSSGenMediaQuery with
			// each breakpoint.
			boolean addToCache = !"default".equals(strippedPyName);
			while(pymedias.hasNext()){
				ClipboardPage mediaPage = (pymedias.next()).getPageValue();
				// A breakpoint counts only if it is enabled and names a target format; the shared
				// buffer is emptied each time so one breakpoint's CSS does not carry into the
				// next.
				if("true".equals( mediaPage.getString("pyIsEnabled")) && !"".equals(mediaPage.getString("pyFormat"))){
					csscontent.setLength(0); // reuse

					// Fetch breakpoint style props
					ClipboardPage mediaStylesPage = mediaPage.getPage(".pyStyles(Default)");
					// The breakpoint's own min height gets the same treatment as the group's:
					// parsed, raised to 28 if smaller, with "px" when no unit is given.
					String sGroupBreakpointMinHeight = mediaStylesPage.getString(".pyMinHeight");
					String groupBreakpointMinHeightUnit = mediaStylesPage.getString(".pyMinHeightUnit");
					int groupBreakpointMinHeight = 0;

					if((sGroupBreakpointMinHeight != null) && !"".equals(sGroupBreakpointMinHeight)){
						groupBreakpointMinHeight = Integer.parseInt(sGroupBreakpointMinHeight);

						if (groupBreakpointMinHeight<28)
						{
							groupBreakpointMinHeight = 28;
						}

						if((groupBreakpointMinHeightUnit == null) || "".equals(groupBreakpointMinHeightUnit)){
							groupBreakpointMinHeightUnit = "px";
						}
					}

					String transformFormatName = (mediaPage.getString("pyFormat")).trim();
					// The target format is looked up by its trimmed name through getFormatByName
					// on this format's parent page.
					ClipboardPage transformFormatPage = getFormatByName(localPage.getParentPage(),transformFormatName);

					csscontent.append("\n/* Breakpoint for layout group format '" + pyName + "' to display as '" + transformFormatName + "' */");
					
					String formatRef = transformFormatPage.getReference();
					// Cached CSS for the target is used when present. Otherwise execute recurses
					// with the reference cut to start at its first dot, e.g. "skin.pyElements(3)"
					// becomes ".pyElements(3)". The nested call caches its result under the
					// target's key.
					if(cssCache.containsKey("tmpCSS"+formatRef)){
						csscontent.append((String) cssCache.get("tmpCSS"+formatRef));
					}else {
						formatRef = formatRef.substring(formatRef.indexOf("."), formatRef.length());
						GenerateLayoutGroup.execute( csscontent, skinPage, isRTL, cssCache, formatRef, transformFormatPage);
					}
					// substitute .layout-group-<select> class name to generate specific <select> class css
					String strippedTransformFormatName = transformFormatName.replaceAll(" ", "_").toLowerCase();
					// The target's class is renamed to this group's class throughout the text,
					// e.g. target "Tabbed" in group "Side Nav" turns ".layout-group-tabbed" into
					// ".layout-group-side_nav". fromClass is used as a regular expression by
					// replaceAll.
					String finalcssContent = csscontent.toString();

					String fromClass = "default".equals(strippedTransformFormatName) ? ".content-layout-group" : ".layout-group-"+strippedTransformFormatName;
					String toClass = "default".equals(strippedPyName) ? ".content-layout-group" : ".layout-group-"+strippedPyName;
					finalcssContent = finalcssContent.replaceAll(fromClass, toClass);

					// Non-menu target formats reset the top margin of the body
					if (!"menu".equalsIgnoreCase(transformFormatPage.getString("pyType"))) {
						finalcssContent = finalcssContent + "\n" + customStyle + " > .layout > .layout-body { margin-top: 0!important; }";
					}

					// The renamed CSS is handed to CSSGenMediaQuery.execute together with the
					// breakpoint page, which writes it into cssDoc.
					CSSGenMediaQuery.execute( cssDoc, skinPage, isRTL, cssCache, property, mediaPage, addToCache, finalcssContent);
				}
			}

			cssCache.remove( "doNotUseMediaQuery" );
		}
	}

	// Writes one state rule (hover, focus or active) for the expanded header of an accordion or
	// tab: background and all font declarations from the given pages, plus, for focus only, the
	// outline from the local Header styles. For the shared default class the selector is rewritten
	// so that named groups are left out and ".layout-group-default" is added. It is called only
	// from execute, after the selected header rule.
	private static void generateCustomConfigSelectedStateStyles(StringBuilder tmpcssDoc, ClipboardPage skinPage, boolean isRTL, String state,
			Map cssCache, String customStyleLayoutExpanded, String headerBackgroundProps,
			ClipboardPage pgHeaderBackgrounds, String headerTextProps,
			ClipboardPage pgHeaderTexts, String property, ClipboardPage localPage) {
		// Only slot 3 of these five-slot arrays is used. The outline comes from the group's own
		// Header styles, not from a container format.
		int FOCUS = 3;
		ClipboardPage headerStylesPage = localPage.getPage(".pyStyles(Header)");
		ClipboardPage[] pgHeaderOutline = new ClipboardPage[5];
		String[] headerOutlineProps = new String[5];
		pgHeaderOutline[FOCUS] = headerStylesPage.getPage(".pyOutline(Focus)");
		headerOutlineProps[FOCUS] = property + ".pyStyles(Header).pyOutine(Focus)";

		String defaultLayoutGroupExpanded = customStyleLayoutExpanded;
		String defaultLayoutGroupExpandedSelector = customStyleLayoutExpanded;
		// The ".layout-group-default" selector is written first with a trailing comma, so it joins
		// the rule opened on the next line.
		if (customStyleLayoutExpanded.contains(".content-layout-group"))
		{
		   defaultLayoutGroupExpanded = ".content-layout-group:not([class*='layout-group-']) > .layout.active";
		   defaultLayoutGroupExpandedSelector = ".layout-group-default > .layout.active";
		   tmpcssDoc.append("\n").append(defaultLayoutGroupExpandedSelector).append(" > .header:" + state + ",");
		}

		tmpcssDoc.append("\n").append(defaultLayoutGroupExpanded).append( " > .header:" + state + "{" );
		CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerBackgroundProps, "pzGetCSSBackground", "", pgHeaderBackgrounds);
		CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps, "pzGetCSSFontFamily", "", pgHeaderTexts);
		CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps, "pzGetCSSFontSize", "", pgHeaderTexts);
		CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps, "pzGetCSSFontColor", "", pgHeaderTexts);
		CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps, "pzGetCSSFontWeight", "", pgHeaderTexts);
		CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps, "pzGetCSSTextDecoration", "", pgHeaderTexts);
		CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps, "pzGetCSSTextTransform", "", pgHeaderTexts);
		CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps, "pzGetCSSCustomAttributes", "", pgHeaderTexts);

		// The outline is added only for the focus state, and the state name is compared
		// case-insensitively.
		if(state.equalsIgnoreCase("focus")){
			CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerOutlineProps[3], "pzGetCSSOutline", "", pgHeaderOutline[3]);
		}
		tmpcssDoc.append("\n}");
	}

	// Writes one custom hover, focus or active rule for headers that are not expanded, in both the
	// plain and the menu nav selectors, using the background and text pages of that state's slot.
	// Background is always written. Text declarations are written only in preview or when the slot
	// does not use base settings. execute calls it once per state whose config is custom.
	private static void generateCustomConfigStateStyles(StringBuilder tmpcssDoc, ClipboardPage skinPage, boolean isRTL, String state,Map cssCache,String customStyleLayout,String customStyleLayoutCollapsed,String customStyleNavLayoutCollapsed,String customStyleNavLayoutExpanded,String headerBackgroundProps,ClipboardPage pgHeaderBackgrounds,String headerTextProps,ClipboardPage pgHeaderTexts,boolean isFromPreview, boolean pyUseBaseSettings, Boolean IS_STACKED){
		String defaultCustomStyleLayout = customStyleLayout;
		String defaultCustomStyleLayoutCollapsed = customStyleLayoutCollapsed;
		String defaultCustomStyleNavLayoutCollapsed = customStyleNavLayoutCollapsed;
		String defaultCustomStyleNavLayoutExpanded = customStyleNavLayoutExpanded;
		String defaultCustomStyleLayoutSelector = customStyleLayout;
		String defaultCustomStyleLayoutCollapsedSelector = customStyleLayoutCollapsed;

		// For the shared default class, the layout and collapsed selectors are rewritten to leave
		// out named groups, and ".layout-group-default" variants are added to the same selector
		// list.
		if (customStyleLayout.contains(".content-layout-group"))
		{
			defaultCustomStyleLayout = ".content-layout-group:not([class*='layout-group-']) > .layout";
			defaultCustomStyleLayoutCollapsed = ".content-layout-group:not([class*='layout-group-']) > .layout.multiactive ";
			defaultCustomStyleLayoutSelector = ".layout-group-default > .layout";
			defaultCustomStyleLayoutCollapsedSelector = ".layout-group-default > .layout.multiactive ";
		}
		tmpcssDoc.append("\n").append(defaultCustomStyleLayout).append(" > .header:" + state + ",");
		tmpcssDoc.append("\n").append(defaultCustomStyleLayoutCollapsed).append(" > .header:" + state + ",");
		tmpcssDoc.append("\n").append(defaultCustomStyleNavLayoutCollapsed).append(" > .header:" + state + ",");
		tmpcssDoc.append("\n").append(defaultCustomStyleNavLayoutExpanded).append(" > .header:" + state + ",");

		if (customStyleLayout.contains(".content-layout-group"))
		{
			tmpcssDoc.append("\n").append(defaultCustomStyleLayoutSelector).append(" > .header:" + state + ",");
			tmpcssDoc.append("\n").append(defaultCustomStyleLayoutCollapsedSelector).append(" > .header:" + state + ",");
		}

		tmpcssDoc.append("\n").append(defaultCustomStyleNavLayoutExpanded).append( " {" );
		CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerBackgroundProps, "pzGetCSSBackground", "", pgHeaderBackgrounds);
		if(isFromPreview || !pyUseBaseSettings){
			CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps, "pzGetCSSFontFamily", "", pgHeaderTexts);
			// Hover, and every state of a stacked group, leave out font size and weight, so those
			// states do not change the header's text metrics.
			if(!state.equalsIgnoreCase("hover") && !IS_STACKED){
				CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps, "pzGetCSSFontSize", "", pgHeaderTexts);
				CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps, "pzGetCSSFontWeight", "", pgHeaderTexts);
			}
			CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps, "pzGetCSSFontColor", "", pgHeaderTexts);
			CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps, "pzGetCSSTextDecoration", "", pgHeaderTexts);
			CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps, "pzGetCSSTextTransform", "", pgHeaderTexts);
			CSSGen.pzGetCSS(tmpcssDoc, skinPage, isRTL, cssCache, headerTextProps, "pzGetCSSCustomAttributes", "", pgHeaderTexts);
		}
		tmpcssDoc.append("\n}");
	}

	// Writes one auto-configured hover, focus or active rule for headers that are not expanded. It
	// clears radius and outline, writes the selected text's fonts, then calls backgroundGradient
	// or backgroundSolid, depending on whether the local header background option is "gradient",
	// to derive colors for the state. It needs the local page to have a Header Default background,
	// whose pyOption is compared without a null check.
	private static void generateAutoConfigStateStyles(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, String state, Map cssCache, ClipboardPage localPage, String customStyleLayout, String customStyleLayoutCollapsed, String customStyleNavLayoutCollapsed, String customStyleNavLayoutExpanded,String textProp,ClipboardPage textPg, boolean pySame, String property) {

		String option = localPage.getPage(".pyStyles(Header).pyBackground(Default)").getString("pyOption");
		String defaultCustomStyleLayout = customStyleLayout;
		String defaultCustomStyleLayoutCollapsed = customStyleLayoutCollapsed;
		String defaultCustomStyleLayoutSelector = customStyleLayout;
		String defaultCustomStyleLayoutCollapsedSelector = customStyleLayoutCollapsed;
		String defaultCustomStyleNavLayoutCollapsed = customStyleNavLayoutCollapsed;
		String defaultCustomStyleNavLayoutExpanded = customStyleNavLayoutExpanded;

		if (customStyleLayout.contains(".content-layout-group")){
			defaultCustomStyleLayout = ".content-layout-group:not([class*='layout-group-']) > .layout";
			defaultCustomStyleLayoutCollapsed = ".content-layout-group:not([class*='layout-group-']) > .layout.multiactive ";
			defaultCustomStyleLayoutSelector = ".layout-group-default > .layout";
			defaultCustomStyleLayoutCollapsedSelector = ".layout-group-default > .layout.multiactive ";
			cssDoc.append("\n").append(defaultCustomStyleLayoutSelector).append(" > .header:" + state + ",");
			cssDoc.append("\n").append(defaultCustomStyleLayoutCollapsedSelector).append(" > .header:" + state + ",");
		}
		cssDoc.append("\n").append(defaultCustomStyleLayout).append(" > .header:" + state + ",");
		cssDoc.append("\n").append(defaultCustomStyleLayoutCollapsed).append(" > .header:" + state + ",");
		cssDoc.append("\n").append(defaultCustomStyleNavLayoutCollapsed).append(" > .header:" + state + ",");
		cssDoc.append("\n").append(defaultCustomStyleNavLayoutExpanded).append(" > .header:" + state + " {");
		// Radius and outline are cleared before the derived colors so the state shows only the
		// computed border and background.
		cssDoc.append("\n\tborder-radius:0;");
		cssDoc.append("\n\toutline:none;");
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontFamily", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontSize", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontColor", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontWeight", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSTextDecoration", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSTextTransform", "", textPg);
		CSSGen.pzGetCSS(cssDoc, skinPage, isRTL, cssCache, textProp, "pzGetCSSCustomAttributes", "", textPg);
		
		// The choice reads the local page's header background even when a container format
		// supplied the header pages.
		if(option.equalsIgnoreCase("gradient")){
			backgroundGradient(cssDoc,state,skinPage,isRTL,cssCache,localPage,textProp,textPg,pySame);
		}
		else
			backgroundSolid(cssDoc,state,skinPage,isRTL,cssCache,localPage,textProp,textPg,pySame,property);	
		cssDoc.append("\n}");
	}

	// Writes the auto rule for one state of the expanded header: radius and outline cleared, then
	// derived background and border colors from backgroundGradient or backgroundSolid. No font
	// declarations are written, unlike generateAutoConfigStateStyles. For the shared default class
	// the selector is rewritten, as in the other helpers.
	private static void generateAutoConfigSelectedStateStyles(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL,String state,Map cssCache,ClipboardPage localPage, String customStyleLayoutExpanded,String textProp,ClipboardPage textPg, boolean pySame, String property) {

		String option = localPage.getPage(".pyStyles(Header).pyBackground(Default)").getString("pyOption");
		String defaultLayoutGroupExpanded = customStyleLayoutExpanded;
		String defaultLayoutGroupExpandedSelector = customStyleLayoutExpanded;

		if (customStyleLayoutExpanded.contains(".content-layout-group")){
		   defaultLayoutGroupExpanded = ".content-layout-group:not([class*='layout-group-']) > .layout.active";
		   defaultLayoutGroupExpandedSelector = ".layout-group-default > .layout.active";
		   cssDoc.append("\n").append(defaultLayoutGroupExpandedSelector).append(" > .header:" + state + ",");
		}

		cssDoc.append("\n").append(defaultLayoutGroupExpanded).append(" > .header:" + state + "{");
		cssDoc.append("\n\tborder-radius:0;");
		cssDoc.append("\n\toutline:none;");
		if(option.equalsIgnoreCase("gradient")){
			backgroundGradient(cssDoc,state,skinPage,isRTL,cssCache,localPage,textProp,textPg,pySame);
		}
		else
			backgroundSolid(cssDoc,state,skinPage,isRTL,cssCache,localPage,textProp,textPg,pySame,property);
		cssDoc.append("\n}");
	}

	// Writes derived border and background colors for one state from the local header's solid
	// background. The color goes through checkFormat, lightness, hue and blend with fixed amounts.
	// Hover without pySame uses lightness 0.2 and mix 0.6; every other case uses -0.5 and 0.3, and
	// hue is -0.1 in both. The last color written is also stored in cssCache under "bgColor".
	public static void backgroundSolid(StringBuilder cssDoc,String state,ClipboardPage skinPage,boolean isRTL,Map cssCache,ClipboardPage localPage,String textProp,ClipboardPage textPg , boolean pySame, String property)
	{
		float amtLightness = (!pySame && state.equalsIgnoreCase("hover")) ? 0.2f : -0.5f; 
		float amtHue = (!pySame && state.equalsIgnoreCase("hover")) ? -0.1f : -0.1f; 
		float amtMix = (!pySame && state.equalsIgnoreCase("hover")) ? 0.6f : 0.3f;
		boolean rgba = false;
		String alpha = "1";

		ClipboardPage backgroundPg = localPage.getPage(".pyStyles(Header).pyBackground(Default)");

		String bgProp = property + ".pyStyles(Header).pyBackground(Default)";
		String background = getBackground(skinPage, isRTL, cssCache, bgProp, backgroundPg);
		// A transparent or white background gives no useful base, so the header text's font color
		// is used as the base instead.
		boolean isBackgroundTransparent = isBackgroundTransparent(background);

		// Derive the color from the header text color when the background is transparent or white
		if(isBackgroundTransparent){
			StringBuilder cssDocTemp = new StringBuilder();
			CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, textProp, "pzGetCSSFontColor", "", textPg);
			// The font-color declaration is built in a scratch buffer and only the value between
			// its ":" and ";" is kept as the base color.
			background = cssDocTemp.toString().replaceAll(" ", "").substring(cssDocTemp.indexOf(":")+1,cssDocTemp.indexOf(";")-1);
		}

		// For an rgba color, the text between "rgba(" and the closing parenthesis is split on
		// commas and the fourth field kept as alpha, e.g. "rgba(10,20,30,0.5)" gives "0.5"; the
		// blended result is converted back to rgba with it.
		if (background.toUpperCase().indexOf("RGBA") != -1) {
			rgba = true;
			String[] colors1 = background.substring(5, background.length() - 1).split(",");
			alpha = colors1[3];
		}
		
		Color baseColor = checkFormat(background);
		
		String cLight = lightness(baseColor, amtLightness);
		String cHue = hue(baseColor, amtHue);

		String bgColor = "";

		// Hover without pySame writes the original background as the border and the blend as the
		// background, with opacity 0.2 only when the base came from the text color.
		if(!pySame && state.equalsIgnoreCase("hover")){
			float opacity = (isBackgroundTransparent ? 0.2f : 0);
			bgColor = blend(cLight, cHue, amtMix ,opacity);

			if(rgba)
				bgColor = convertToRGBA(bgColor,alpha);

			cssDoc.append("\n\tborder-color:" + background + ";");
			cssDoc.append("\n\tbackground-color:" + bgColor + ";");
		}

		else if (!pySame && !state.equalsIgnoreCase("focus")) {
			if (!pySame && state.equalsIgnoreCase("active")) {
				float opacity = (isBackgroundTransparent ? 0.4f : 0);
				bgColor = blend(cLight, cHue, amtMix, opacity);
				if (rgba)
					bgColor = convertToRGBA(bgColor, alpha);

				cssDoc.append("\n\tbackground-color:" + bgColor + ";");
				cssDoc.append("\n\tborder-color:" + background + ";");
			}

		}
		else {	
			// With pySame any state, and focus without pySame, ends here, and only the border gets
			// the blended color, with opacity 0.
			float opacity = 0;
			bgColor = blend(cLight, cHue, amtMix ,opacity);
			if(rgba) 
				bgColor = convertToRGBA(bgColor,alpha);
			cssDoc.append("\n\tborder-color:" + bgColor + ";");
		}

		// The key is overwritten by each call. It holds an empty string when the branch above
		// wrote nothing.
		if(bgColor !=null){
			cssCache.put("bgColor", bgColor);
		}
	}

	// The gradient version of backgroundSolid: it reads the start, end and backup colors and the
	// direction from the local header background's gradient page. It derives each color that is
	// not transparent with the same amounts, and writes border, background-color and a
	// linear-gradient for hover or active, or only a border for the other cases. Transparent or
	// white colors are written as the literal "transparent".
	public static void backgroundGradient(StringBuilder cssDoc, String state, ClipboardPage skinPage, boolean isRTL, Map cssCache,
			ClipboardPage localPage, String textProp, ClipboardPage textPg, boolean pySame) {
		
		float amtLightness = (!pySame && state.equalsIgnoreCase("hover")) ? 0.2f : -0.5f; 
		float amtHue = (!pySame && state.equalsIgnoreCase("hover")) ? -0.1f : -0.1f; 
		float amtMix = (!pySame && state.equalsIgnoreCase("hover")) ? 0.6f : 0.3f;
		
		String startColor = localPage.getPage(".pyStyles(Header).pyBackground(Default)" + ".pyGradient").getString("pyStartColor");

		String endColor = localPage.getPage(".pyStyles(Header).pyBackground(Default)" + ".pyGradient").getString("pyEndColor");

		String backupColor = localPage.getPage(".pyStyles(Header).pyBackground(Default)" + ".pyGradient").getString("pyBackupColor");

		String direction =  localPage.getPage(".pyStyles(Header).pyBackground(Default)" + ".pyGradient").getString("pyDirection");

		String alphaStartColor = "1";
		String alphaEndColor = "1";
		String alphaBackupColor = "1";

		String startColorLight = "";
		String startColorHue = "";
		String endColorLight = "";
		String endColorHue = "";
		String backupColorLight = "";
		String backupColorHue = "";

		boolean rgbaStartColor = false;
		boolean rgbaEndColor = false ;
		boolean rgbaBackupColor = false;

		// Transparent or white colors skip checkFormat, lightness and hue entirely; their light
		// and hue strings stay empty and are not used.
		boolean isStartColorTransparent = isBackgroundTransparent(startColor);
		boolean isEndColorTransparent = isBackgroundTransparent(endColor);
		boolean isBackupColorTransparent = isBackgroundTransparent(backupColor);

		// Alpha is taken from the fourth comma field of each rgba color, as in backgroundSolid,
		// and the converted results are uppercased.
		if(startColor.toUpperCase().indexOf("RGBA") != -1){
			rgbaStartColor = true;
			String[] colors1 = startColor.substring(5, startColor.length() - 1).split(",");
			alphaStartColor = colors1[3];
		}

		if(endColor.toUpperCase().indexOf("RGBA") != -1){
			rgbaEndColor = true;
			String[] colors1 = endColor.substring(5, endColor.length() - 1).split(",");
			alphaEndColor = colors1[3];
		}

		if(backupColor.toUpperCase().indexOf("RGBA") != -1){
			rgbaBackupColor = true;
			String[] colors1 = backupColor.substring(5, backupColor.length() - 1).split(",");
			alphaBackupColor = colors1[3];
		}

		if(!isStartColorTransparent){
			Color startColorBase = checkFormat(startColor);
			startColorLight = lightness(startColorBase, amtLightness);
			startColorHue = hue(startColorBase, amtHue);
		}

		if(!isEndColorTransparent){
			Color endColorBase = checkFormat(endColor);
			endColorLight = lightness(endColorBase, amtLightness);
			endColorHue = hue(endColorBase, amtHue);
		}

		if(!isBackupColorTransparent){
			Color backupColorBase =  checkFormat(backupColor);
			backupColorLight = lightness(backupColorBase, amtLightness);
			backupColorHue = hue(backupColorBase, amtHue);
		}

		// Hover without pySame writes the end color as the border, the backup color as
		// background-color, then a gradient running "to right" when the direction is "horizontal"
		// (case-insensitive) and "to bottom" for any other value.
		if(!pySame && state.equalsIgnoreCase("hover")){
			float opacityStartColor = (isStartColorTransparent ? 0.2f : 0);
			String bgStartColor = isStartColorTransparent ? "transparent": blend(startColorLight,startColorHue, amtMix, opacityStartColor) ;

			float opacityEndColor = (isEndColorTransparent ? 0.2f:0);
			String bgEndColor = isEndColorTransparent ? "transparent": blend(endColorLight,endColorHue, amtMix, opacityEndColor);

			float opacityBackupColor =  (isBackupColorTransparent ? 0.2f:0);
			String bgBackupColor = isBackupColorTransparent ? "transparent": blend(backupColorLight, backupColorHue, amtMix, opacityBackupColor);

			if(rgbaStartColor){
				bgStartColor = convertToRGBA(bgStartColor,alphaStartColor).toUpperCase();
			}

			if(rgbaEndColor){
				bgEndColor = convertToRGBA(bgEndColor, alphaEndColor).toUpperCase();
			}

			if(rgbaBackupColor){
				bgBackupColor = convertToRGBA(bgBackupColor, alphaBackupColor).toUpperCase();
			}

			// background-color is written before the gradient shorthand, so it only shows where
			// the gradient itself is not applied.
			cssDoc.append("\n\tborder-color:" + bgEndColor + ";");
			cssDoc.append("\n\tbackground-color:" + bgBackupColor + ";");
			if(direction.equalsIgnoreCase("horizontal")){
				cssDoc.append("\n\tbackground:linear-gradient(to right,"+bgStartColor+","+bgEndColor+");");
			}else{
				cssDoc.append("\n\tbackground:linear-gradient(to bottom,"+bgStartColor+","+bgEndColor+");");
			}
		}

		else if (!pySame && !state.equalsIgnoreCase("focus")) {
			if (!pySame && state.equalsIgnoreCase("active")) {
				float opacityStartColor = (isStartColorTransparent ? 0.4f : 0);
				String bgStartColor = isStartColorTransparent ? "transparent": blend(startColorLight, startColorHue, amtMix, opacityStartColor);

				float opacityEndColor = (isEndColorTransparent ? 0.4f : 0);
				String bgEndColor = isEndColorTransparent ? "transparent": blend(endColorLight, endColorHue, amtMix, opacityEndColor);

				float opacityBackupColor = (isBackupColorTransparent ? 0.4f : 0);
				String bgBackupColor = isBackupColorTransparent ? "transparent": blend(backupColorLight,  backupColorHue,  amtMix,  opacityBackupColor);

				if (rgbaStartColor) {
					bgStartColor = convertToRGBA(bgStartColor, alphaStartColor).toUpperCase();
				}

				if (rgbaEndColor) {
					bgEndColor = convertToRGBA(bgEndColor, alphaEndColor).toUpperCase();
				}

				if (rgbaBackupColor) {
					bgBackupColor = convertToRGBA(bgBackupColor, alphaBackupColor).toUpperCase();
				}

				cssDoc.append("\n\tbackground-color:" + bgBackupColor + ";");
				cssDoc.append("\n\tborder-color:" + bgEndColor + ";");
				
				if(direction.equalsIgnoreCase("horizontal")){
					cssDoc.append("\n\tbackground:linear-gradient(to right,"+bgStartColor+","+bgEndColor+");");
				}else{
					cssDoc.append("\n\tbackground:linear-gradient(to bottom,"+bgStartColor+","+bgEndColor+");");
				}
			}
		} else {
			// With pySame, or for focus, only the border gets the derived end color.
			float opacityEndColor = 0;
				String bgEndColor = isEndColorTransparent ? "transparent" : blend(endColorLight, endColorHue, amtMix, opacityEndColor);
				if (rgbaEndColor)
					bgEndColor = convertToRGBA(bgEndColor, alphaEndColor).toUpperCase();
				
			cssDoc.append("\n\tborder-color:" + bgEndColor + ";");
		}
	}
	
	// Treats "transparent", "#fff" and "#ffffff", in any letter case, as transparent, so white
	// backgrounds take the same paths as transparent ones, e.g. "#FFF" is true while "white" and
	// "rgba(255,255,255,0)" are false. It returns false rather than failing on any other string.
	public static boolean isBackgroundTransparent(String background){
		boolean isBackgroundTransparent = background.equalsIgnoreCase("transparent") || background.equalsIgnoreCase("#fff") || background.equalsIgnoreCase("#ffffff");
		return isBackgroundTransparent;
	}


}
