/*
 * Writes the Java source of a generateMenu method that renders a navigation menu for one section
 * cell, then emits a call to that method. invoke unpacks positional arguments into the static
 * generator. The generator reads navigation, defer-load and style settings from the mode page and
 * cell page, and walks the cell's parent properties to find the body type. The emitted method
 * chooses at runtime between two paths: a templating path that nests metadata pages and runs the
 * navigation rule inside a pxMenu component, and a markup path that writes a hidden div plus a
 * scheduling script.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;

public class pzGenerateMenu_080301_2491597335150294370 extends pega_uiengine_pzcontrol implements com.lanritec.belvarex.pub.runtime.Function {
	
	private final static com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_uiengine_pzcontrol.class);
	@Override	
	public Object invoke(Object[] aArgs) throws Exception {
		// Arguments are cast by position; the fourth is unboxed to boolean, so a null there throws
		// NullPointerException before any generation starts.
		pzGenerateMenu08_03_01((ClipboardPage)aArgs[0],(ClipboardPage)aArgs[1],(StringBuffer)aArgs[2],(Boolean)aArgs[3], (ClipboardPage) aArgs[4]);
		return null;
	}
	
		public static final void pzGenerateMenu08_03_01(ClipboardPage cellPage , ClipboardPage modePage , StringBuffer aDocument, boolean bLocalize ,ClipboardPage pyGenJava ) {
		
            com.lanritec.belvarex.pub.context.PRThread thrHandle = com.lanritec.belvarex.pub.context.ThreadContainer.get();
            com.lanritec.belvarex.pub.runtime.PublicAPI               tools = thrHandle.getPublicAPI();
			// The assembler instance is carried on the pyGenJava page, and every emit call below
			// writes into the stream it holds.
			IAssemblyStreamSupport assembler = (IAssemblyStreamSupport)pyGenJava.getObject("pyFUAInstance");

			String navRule = modePage.getStringIfPresent("pyNavigation");
			String cellID = cellPage.getString("pyCellId");
			String deferLoad = modePage.getStringIfPresent("pyNavigationDeferLoad");
			// Only the exact string "true" enables defer loading; a missing value, "TRUE" or "yes"
			// all leave it off.
			boolean bDeferLoadSubLevel = "true".equals(deferLoad);
			
			boolean isRemovePageSafisfied= false;
			String nClass = "";
			if(cellPage != null){
                // The class falls back to the top-level page's pyClassName when no smart prompt
                // class is set. The nav page is marked removable only when defer loading is off
                // and the node-level check reports false.
                nClass = cellPage.getStringIfPresent("pySmartPromptClass");
                if (nClass == null) {
                  nClass = cellPage.getTopLevelPage().getStringIfPresent("pyClassName");    
                }
                if(nClass != null){
                   isRemovePageSafisfied = !bDeferLoadSubLevel && !pzIsNavNodeLevelDeferLoaded(navRule, nClass, cellPage);
                }
            }
			 String bodyType = "";
        // walk up cell -> row -> table to find the section body type
        try
        {
            // Any missing level makes a later getParentProperty call throw, and the empty catch
            // swallows it, so bodyType stays "" and the ACTION exclusion below does not apply.
            ClipboardProperty cp_thisCell = cellPage.getParentProperty();
            ClipboardProperty cp_pyCells = cp_thisCell.getParentProperty();
            ClipboardProperty cp_thisRow = cp_pyCells.getParentProperty();
            ClipboardProperty cp_pyRows = cp_thisRow.getParentProperty();
            ClipboardProperty cp_pyTable = cp_pyRows.getParentProperty();
            ClipboardProperty cp_pySectionBody = cp_pyTable.getParentProperty();
            if (cp_pySectionBody != null && cp_pySectionBody.isPage())
            {
            	ClipboardPage pg_pySectionBody = cp_pySectionBody.getPageValue();
            	bodyType = pg_pySectionBody.getString("pyBodyType");
            }
        }
        catch(Exception e)
        {
        }

			// Example: pzIsGrid true, strRepeatDirection "Vertical" and body type "" gives true.
			// Either a Horizontal repeat or an ACTION body makes it false.
			boolean bIsGrid = (tools.getParamAsBoolean('T', "pzIsGrid") || tools.getParamAsBoolean('T', "pzFromGrid")) && 
			                 !("Horizontal".equals(tools.getParamValue("strRepeatDirection"))) && 
			                   !"ACTION".equals(bodyType);
			IGeneratedMethod method = null;
			String methodName = "generateMenu";

				method = assembler.createMethod(methodName, true);
				assembler.emit("public void ");
				// The method name is inserted through the method handle rather than written
				// literally, and method.close() later returns that same name for the call emitted
				// at the end.
				method.insertMethodName(method.put(""));
				assembler.emitln("() {");

			
			assembler.emitln("/*generate menu markup*/");

			// These lines become runtime code, so each render computes a fresh timestamp and
			// therefore a distinct navigation page name.
			assembler.emitln("String uniqueTS = \"\";");
			assembler.emitln("uniqueTS = String.valueOf(((com.lanritec.belvarex.priv.context.PegaRequestor) tools.getRequestor()).currentTimeUnique());");
			assembler.emitln("String navPageName = \"pyNavigation\"+uniqueTS;");

			assembler.emitln("String uniqueMenuId = \"\";");
			if(nClass!=null){
			// Hyphens are stripped from the class name. Example: class "Data-Portal", rule
			// "MainNav" and cell "C1" give "DataPortalMainNavC1".
			assembler.emitln("uniqueMenuId = \"" + nClass.replaceAll("-", "") + navRule + cellID + "\";");
			} else {
			assembler.emitln("uniqueMenuId = \"" + navRule + cellID + "\";");
			}

			// register for action request submission
			assembler.emitln("{");
			// Wrapping the registration in its own braces keeps actionRequest scoped, so the
			// variable name cannot clash with other generated code in the method.
			assembler.emitln("  IActionRequest actionRequest = pzAuto.getActionRequest();");
			assembler.emitln("  actionRequest.registerFixedParameter(\"pyActivity\", \"pzGetMenu\");");
			assembler.emitln("  actionRequest.registerFixedParameter(\"navPageName\", navPageName);");
			assembler.emitln("  pzAuto.registerActionRequest(actionRequest);");
			assembler.emitln("}");

			pzPackageHostSection(cellPage  , assembler  );
			// The generated if opened here is closed by the "} else {" further down, and that else
			// branch is closed before the method's own closing brace.
			assembler.emitln("if(pzAuto.getUIComponentRuntime().getTemplatingUIStatus() == 'Y') {");
	    // These defaults go on metadataPage. The mode-specific values emitted further down go on
	    // modePage.
	    assembler.getUIAssembly().emitNewMetadataInstance("metadataPage");
      assembler.getUIAssembly().emitMetadata(com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants.MENUTYPE.getNormalizedName(), "vertical", "metadataPage", "pxMenu");
      assembler.getUIAssembly().emitMetadata(com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants.PYSTYLENAMEOTHER.getNormalizedName() , "menu-format-standard", "metadataPage", "pxMenu");
      assembler.getUIAssembly().emitMetadata(com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants.ISMOBILE.getNormalizedName() , "false", "metadataPage", "pxMenu");
      assembler.getUIAssembly().emitMetadata(com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants.NAVDEFERLOAD.getNormalizedName() , "false", "metadataPage", "pxMenu");
      assembler.getUIAssembly().emitMetadata(com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants.NAVCACHE.getNormalizedName() , "false", "metadataPage", "pxMenu");
	    assembler.getUIAssembly().emitNewMetadataInstance("cellPage");
	    assembler.getUIAssembly().emitNewMetadataInstance("modePage");

	    // A blank style name is written back onto modePage itself, so the identical check in the
	    // markup branch finds it already set. Example: "Left Nav" becomes "menu-format-left-nav".
	    if ( modePage.getString("pyStyleNameOther").trim().length() == 0 ) modePage.putString("pyStyleNameOther", "Standard");
	    assembler.getUIAssembly().emitMetadata(com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants.PYSTYLENAMEOTHER.getNormalizedName() , "menu-format-" + modePage.getString("pyStyleNameOther").toLowerCase().replace(' ', '-'), "modePage", "pxMenu");
	    assembler.getUIAssembly().emitMetadata(com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants.NAVIGATION.getNormalizedName() , navRule , "modePage", "pxMenu");
	    // The raw variants pass a runtime expression or variable name, evaluated when the
	    // generated code runs, instead of a literal value fixed now.
	    assembler.getUIAssembly().emitMetadataAsRaw("pyUniqueMenuID" , "uniqueMenuId", "modePage");
	    assembler.getUIAssembly().emitMetadataAsRaw(com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants.NAVPAGE.getNormalizedName() , "navPageName" ,"modePage");
	    // The stream's unique ID is fixed at generation time and becomes a literal assigned to
	    // navPageRef.
	    assembler.emitln("String navPageRef = " + assembler.getUIAssembly().getStreamUniqueID()+";");
	    assembler.getUIAssembly().emitMetadataAsRaw(com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants.NAVPAGEREF.getNormalizedName() , "navPageRef" ,"modePage");
	    // When offline, the generated expression forces defer loading to "false" whatever the
	    // build-time flag says.
	    assembler.getUIAssembly().emitMetadataAsRaw(com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants.NAVDEFERLOAD.getNormalizedName() , "(pzAuto.isOffline() ? \"false\" : \""+bDeferLoadSubLevel+"\")", "modePage");
	    
	    assembler.getUIAssembly().emitMetadata(com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants.NAVCACHE.getNormalizedName() , modePage.getStringIfPresent("pyNavigationEnableCache"), "modePage", "pxMenu");
	    assembler.getUIAssembly().emitMetadata(com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants.MENUTYPE.getNormalizedName() , modePage.getString("pyMenuType").toLowerCase(), "modePage", "pxMenu");
	    assembler.getUIAssembly().emitMetadataAsRaw(com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants.ISMOBILE.getNormalizedName() , "String.valueOf(pzAuto.isMobile())" ,"modePage");
	    assembler.getUIAssembly().emitMetadataAsRaw(com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants.USINGPAGE.getNormalizedName() , "tools.getStepPage().getReference()" ,"modePage");
			//embed mode page in "pyModes" array
			assembler.getUIAssembly().emitEmbedMetadataInArray("pyModes","modePage","cellPage");

			// The resulting nesting is metadataPage.pyCell holding the cell page, whose pyModes
			// array holds the mode page.
			assembler.getUIAssembly().emitEmbedMetadata("pyCell","cellPage", "metadataPage" );
				
			assembler.emitln("	Map meta = new HashMap();");
			assembler.emitln("	IUIComponent cc = pzAuto.getUIComponent();");
			// beginComponent and endComponent bracket the navigation-rule execution, so the menu
			// it produces belongs to this pxMenu component.
			assembler.emitln("	cc.beginComponent(\"pxMenu\",metadataPage);");
			assembler.emitln("	cc.addDependentBundles(\"pzPega_control_menu_scripts\");");

			assembler.emitln("if(pzAuto.isOffline()) {");
      // The four flags are spliced in as boolean literals, so their build-time values are fixed in
      // the generated call.
      assembler.emitln("pega_uiengine_pzcontrol.pzGetMenu(\"" + navRule + "\", \"\", navPageName,\"\", " + bLocalize + " , " + bIsGrid + ",  (pzAuto.isOffline() ? false :"+bDeferLoadSubLevel+"), " + isRemovePageSafisfied + ");");
      assembler.emitln("} else {");

			// Online, the same flags travel in an options map together with navPageRef, which the
			// offline call does not receive.
			assembler.emitln("Map<String, Boolean> options = new HashMap<String, Boolean>();");
			assembler.emitln("options.put(com.lanritec.belvarex.priv.runtime.IControlRuntime.B_LOCALIZE, " + bLocalize + ");");
			assembler.emitln("options.put(com.lanritec.belvarex.priv.runtime.IControlRuntime.B_IS_GRID, " + bIsGrid + ");");
			assembler.emitln("options.put(com.lanritec.belvarex.priv.runtime.IControlRuntime.B_IS_DEFER_LOAD, " + bDeferLoadSubLevel + ");");
			assembler.emitln("options.put(com.lanritec.belvarex.priv.runtime.IControlRuntime.B_IS_REMOVE_NAV_PAGE, " + isRemovePageSafisfied + ");");
			assembler.emitln("	pzAuto.getControl().executeNavRule(\"" + navRule + "\", navPageName, \"\", navPageRef, options);");
			assembler.emitln("}");

			assembler.emitln("	cc.endComponent();");

			assembler.emitln("} else {");

			// This increaseIndent is paired with the decreaseIndent that closes the else branch.
			assembler.increaseIndent();

      assembler.emitln("pega_uiengine_pzcontrol.pzGetMenu(\"" + navRule + "\", \"\", navPageName,\"\", " + bLocalize + " , " + bIsGrid + ",  (pzAuto.isOffline() ? false :"+bDeferLoadSubLevel+"), " + isRemovePageSafisfied + ");");
      pzGenerateMenuScripts(assembler);

			// emitASconst writes literal markup and emitAS writes the runtime value of an
			// expression. The div id "div-menu-<ts>" and the menuID "menu-<ts>" therefore share
			// one timestamp.
			assembler.emitASconst("<div id='div-menu-").emitAS("uniqueTS").emitASconst("' style='display:none;'></div>");
			assembler.emitASconst("<script type=\"text/javascript\">");
			assembler.emitASconst("pega.control.menu.pxMenuManager.schedule(\"menu-").emitAS("uniqueTS").emitASconst("\"");
			assembler.emitASconst(", {");
			assembler.emitASconst("\"type\": \"" + modePage.getString("pyMenuType").toLowerCase() + "\"");

	    if (modePage.getString("pyStyleNameOther").trim().length() == 0) {
	      modePage.putString("pyStyleNameOther", "Standard");
	    }
			assembler.emitASconst(", \"format\": \"menu-format-" + modePage.getString("pyStyleNameOther").toLowerCase().replace(' ', '-') + "\"");
			assembler.emitASconst(", \"menuID\": \"menu-").emitAS("uniqueTS").emitASconst("\"");
			assembler.emitASconst(", \"navName\": \"" + navRule + "\"");
			assembler.emitASconst(", \"navPage\": \"").emitAS("navPageName").emitASconst("\"");
			// navUID is fixed at generation time from rule and cell, unlike menuID, which changes
			// on each render.
			assembler.emitASconst(", \"navUID\": \"" + navRule + "_" + cellID + "\"");
			assembler.emitASconst(", \"isMobile\": \"").emitAS("pzAuto.isMobile()").emitASconst("\"");
			assembler.emitASconst(", \"usingPage\": \"").emitAS("tools.getStepPage().getReference()").emitASconst("\"");
			// Because the flag is baked in as a literal, the generated condition is either
			// "!pzAuto.isOffline() && true" or always false. The deferLoad and enableCache entries
			// are added only when it holds at runtime.
			assembler.emitln("if(!pzAuto.isOffline() && "+bDeferLoadSubLevel+") {");
			assembler.emitASconst(", \"deferLoad\": \"" + bDeferLoadSubLevel + "\"");
			if ("true".equals(modePage.getStringIfPresent("pyNavigationEnableCache"))) {
				assembler.emitASconst(", \"enableCache\": \"true\"");
			}
			assembler.emitln("}");
			
			// This closes the options object and the schedule call opened above.
			assembler.emitASconst("}");
			assembler.emitASconst(");</script>");

	    assembler.decreaseIndent().emitln("}");

			assembler.emitln("}");

			// close() must come after the method's final brace is emitted; the returned name is
			// then emitted as a call in the enclosing stream.
			final String mName = method.close();
			assembler.emitln(mName + "();");

			}

	private static final String[] pzMetadataString = {
                                "pzGenerateMenu",
                                "RULE-UTILITY-FUNCTION PZCONTROL PZGENERATEMENU #20190205T102848.614 GMT",
                                "08-03-01",
                                "20190531T073908.638 GMT",
                                "Pega-UIEngine",
	                              "Final"
	};

	@Override
	public final String[] pzGetMetaData() {
		return pzMetadataString;
	}
	public static String[] getRuleSetForUnqualifiedVersion() {
		// Builds a new two-element array each call from the fifth and third metadata entries, in
		// that order.
		return new String[] { pzMetadataString[4], pzMetadataString[2] };
	}
}
