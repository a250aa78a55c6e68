/*
 * Emits, through the assembler, Java source that renders a button cell in one of two ways at
 * runtime. When the templating UI status is 'Y', the generated code fills metadata on the cell and
 * mode pages between startTemplateGeneration and endTemplateGeneration("pxButton"). Otherwise it
 * hands the cell to pzGenerateLinkOrButton. The label, style, tooltip, image source and behaviors
 * read from the mode page at generation time decide which statements are emitted. The
 * ignoreLinkedPropVal param stays "true" while properties are registered and is cleared before the
 * action metadata. addFabData and its helpers read the floating-action-button settings from mode 2
 * of the cell.
 */
package com.lanritec.belvarex.generation.internal.stream.controls;

import com.lanritec.belvarex.generation.internal.stream.AssemblyStreamSupport;
import com.lanritec.belvarex.generation.internal.stream.TemplateGenerationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Map;

public class ButtonAssembly extends AbstractControlAssembly{

    public ButtonAssembly(AssemblyStreamSupport aAssembler, ClipboardPage aPyGenJava) {
        super(aAssembler, aPyGenJava);
    }

    private static final String VERSION = ModuleVersion.register("$Id: ButtonAssembly.java 207693 2016-08-11 23:17:59Z devuser $");
    private static final LogHelper oLog = new LogHelper(ButtonAssembly.class);
    private static final LogHelper oStreamAssemblyLog = new LogHelper("SectionStreamAssembly");

    /**
     * Opens a generated if/else on the templating status and closes it with the decreaseIndent
     * calls at the end, so the emitted braces and indentation balance; bLocalize is passed to
     * every label and tooltip registration.
     */
    @SuppressWarnings({ "unchecked", "boxing" })
    public void generateButton(ClipboardPage cellPage, ClipboardPage modePage, boolean bLocalize) {
        oStreamAssemblyLog.debug(getClass().getSimpleName() + ": " + cellPage.getReference());
        assembler.emitln("if(pzAuto.getUIComponentRuntime().getTemplatingUIStatus() == 'Y'){").increaseIndent();
        String pyLabel           = modePage.getStringIfPresent("pyLabel");
        String  pyImageSource    = modePage.getString("pyImageSource");
        String  pyFormatTypeActionable = modePage.getString("pyFormatTypeActionable");
        // A null or empty label becomes "", so the contains, startsWith and indexOf checks below
        // always run on a string.
        pyLabel                  = (pyLabel != null && pyLabel.length() != 0) ? pyLabel : "";
		if (pyLabel.contains("@@")) {
            // Labels carrying "@@" markers are normalized through pzNormalizeKey before the
            // literal, param and JSP tests look at them.
            pyLabel = (String)TemplateGenerationUtils.invokeRUF("pega_uiengine_grid", "pzNormalizeKey", new Object[]{pyLabel});
        }
		if(pyLabel.startsWith("pxPages")){
			// Turns a label such as "pxPages(a).b" into ".pxPages(a).b", the dot-prefixed form.
			pyLabel = "."+pyLabel;
		}
        String pyStyleName       = modePage.getString("pyStyleName");
        // With "Other", the custom name is used with spaces as underscores, so "Big Blue" becomes
        // "Big_Blue"; the next line swaps "propertyReference" for the referenced name.
        pyStyleName              = (pyStyleName.equals("Other")) ? modePage.getString("pyStyleNameOther").replace(" ", "_") : pyStyleName;
        pyStyleName              = (pyStyleName.equals("propertyReference")) ? modePage.getString("pyStyleNamePropRef") : pyStyleName;
        String  pyImage          = modePage.getStringIfPresent("pyImage");
        String[] pyImageTokens   = null;
        String  pyTooltip        = modePage.getStringIfPresent("pyTooltip");
        // Strips one pair of enclosing double quotes, so "\"Save\"" becomes Save; null and empty
        // tooltips are left as they are.
        pyTooltip                = (pyTooltip==null || "".equals(pyTooltip)) ? pyTooltip : pyTooltip.replaceAll(
                "^\"(.*)\"$", "$1");
        boolean bIsLiteral       = (Boolean)TemplateGenerationUtils.invokeRUF("pega_rules_string", "isLiteral", new Object[]{pyLabel});
        boolean  bParam          = (Boolean)TemplateGenerationUtils.invokeRUF("pega_procom_harness", "IsParam", new Object[]{pyLabel});
        boolean isNotJSP         = (Boolean)TemplateGenerationUtils.invokeRUF("pega_procom_harness", "IsNotJSP", new Object[]{pyLabel});
        boolean hasAmpersand     = pyLabel.indexOf("&") > -1;
        String pyLocalizedLabel  = tools.getLocalizedTextForString("pyButtonLabel", pyLabel);
        // The access-key decision uses the localized label, so an ampersand in the translated text
        // is what counts.
        hasAmpersand             = pyLocalizedLabel.indexOf("&") > -1;
        // The two flags exclude each other: a key is fixed at generation only when the label is
        // neither a param nor localized, and otherwise it is computed at runtime.
        boolean bGetAKeyGen      = (bIsLiteral && isNotJSP && !bParam && !bLocalize && hasAmpersand);
        boolean bGetAKeyRun      = (bIsLiteral && isNotJSP && (bParam || bLocalize) && hasAmpersand);

        pyImage                  = (pyImage == null) ? "" : pyImage;
        // A non-empty image forces the source to "image" on the mode page as well, so the value
        // emitted for PYIMAGESOURCE later agrees with the local variable.
        if(!"".equals(pyImage)){
            modePage.getProperty("pyImageSource").setValue("image");
            pyImageSource = "image";
        }
        // Entries 2, 3 and 4 of this map drive deleteRow, the show-menu flag and the navigation
        // condition below; entry 12 is forced to "T".
        Map<Integer, String> uiActionsInfo = getInfoFromBehaviors(modePage.getProperty("pyBehaviors"));
        tools.putParamValue("ignoreLinkedPropVal", "true");
        uiActionsInfo.put(12, "T");
        boolean deleteRow = "T".equals(uiActionsInfo.get(2));
        startTemplateGeneration(); // start template gen utils
        // The generated code turns off HTML encoding for the whole templated block and turns it
        // back on just before endTemplateGeneration.
        assembler.emitln("tools.putParamValue(\"skipHTMLEncoding\", \"true\");");
        beginControlPrivilege(modePage);
        registerDisabledAndRequiredWhen(modePage,2,true);
        // The time-unique uid gives every rendering its own navigation page name, "pyNavigation"
        // followed by the uid.
        assembler.emitln("String uid=String.valueOf(((com.lanritec.belvarex.priv.context.PegaRequestor)tools.getRequestor()).currentTimeUnique());");
        assembler.emitln("String navPage=\"pyNavigation\"+uid;");
        String pyAutomationID = (String)TemplateGenerationUtils.invokeRUF("pega_uiengine_harness", "pzGenerateAutomationID", new Object[]{cellPage, ""});
        genPropInCellPage(UIComponentConstants.PYAUTOMATIONID.getNormalizedName(), quoteStr(pyAutomationID));
        // Both flags are resolved now and spliced in as literals, for example "if(true ||
        // (pzAuto.isOffline() && false) ){", so only the offline test is left for runtime.
        assembler.emitln("if("+
                "T".equals(uiActionsInfo.get(4)) + " || "+
                "(pzAuto.isOffline() && "+"T".equals(uiActionsInfo.get(3))+") "+
                "){ ");
        genPropInModePage(2, UIComponentConstants.PYNAVIGATION.getNormalizedName(), "navPage");
        assembler.emitln("}");
        // find the enclosing Section or Harness rule page
        ClipboardPage propSectionPage = cellPage.getParentPage();
        // Walks up the parent pages until it reaches the enclosing Section or Harness rule page,
        // whose stream name prefixes pyName.
        while(propSectionPage!=null && !"Rule-HTML-Section".equals(propSectionPage.getString("pxObjClass")) && !"Rule-HTML-Harness".equals(propSectionPage.getString("pxObjClass"))){
            propSectionPage = propSectionPage.getParentPage();
        }
        // Stream "MySection" and cell "A1" give "MySection_$CTX$_A1", with the $CTX$ token kept
        // literally.
        String pyName = propSectionPage.getString("pyStreamName") + "_$CTX$_" + cellPage.getString("pyCellId");
        genPropInModePage(2, UIComponentConstants.PYNAME.getNormalizedName(), quoteStr(pyName));
        if (bGetAKeyGen) {
            // Escapes each double quote as \" so the label stays a valid string literal in the
            // generated source; for example, a"b becomes a\"b.
            assembler.emitln("pega_uiengine_harness.pzGenAKey(\""+pyLabel.replaceAll("\"", "\\\\\"")+"\");");
        }
        if (bGetAKeyGen) {
            // Reads the pzAKey param that the pzGenAKey call, emitted just above, sets in the
            // generated code.
            genPropInModePage(2, UIComponentConstants.PYKEY.getNormalizedName(),"tools.getParamValue(\"pzAKey\")");
        } else if (bGetAKeyRun) {
            genPropInModePage(2, UIComponentConstants.PYKEY.getNormalizedName(), "pega_uiengine_harness.pzGetAKey(\".pyButtonLabel\", \"" +pyLabel.replaceAll("\"", "\\\\\"")+ "\", " +bParam+")");
        }
        // repeatIndx holds the "index" save value only for delete-row buttons, and is reset to ""
        // once the tooltip and helper text have been registered.
        assembler.emitln("	String repeatIndx = \"\";");
        if (deleteRow){
            assembler.emitln("	repeatIndx = tools.getSaveValue(\"index\");");
        }
        // Always declared, so the PYTOOLTIP metadata below can reference it even when no tooltip
        // was registered and it stays "".
        assembler.emitln("String pyTooltip = \"\";");
        if (pyTooltip!=null && !"".equals(pyTooltip))
        {
            registerPropertyReference(modePage, pyTooltip, ".pyActionPrompt", bLocalize, "pyTooltip");
        }
        genPropInModePage(2, UIComponentConstants.PYTOOLTIP.getNormalizedName(), "pyTooltip");
        String pyHelperTextType = modePage.getStringIfPresent("pyHelperTextType");
        if (pyHelperTextType != null) {
            genPropInModePage(2, UIComponentConstants.PYHELPERTEXTTYPE.getNormalizedName(),quoteStr(pyHelperTextType));
        }
        if (deleteRow) {
            assembler.emitln("	repeatIndx = \"\";");
        }
        // The "pzhc" style is emitted as an empty style name.
        pyStyleName              = pyStyleName.equals("pzhc") ? "" : pyStyleName;
        genPropInModePage(2, UIComponentConstants.PYSTYLENAME.getNormalizedName(), quoteStr(pyStyleName));
        if("T".equals(uiActionsInfo.get(3))){
            genPropInModePage(2, UIComponentConstants.PYSHOWMENU.getNormalizedName(), quoteStr("true"));
        }
        genPropInModePage(2, UIComponentConstants.PYIMAGESOURCE.getNormalizedName(), quoteStr(modePage.getString("pyImageSource")));
        // Only the last path segment is kept, so "images/icons/save.png" resolves against
        // "webwb/save.png"; getBinaryFileRefName writes the reference into tempImageUrl.
        if (pyImageSource.equalsIgnoreCase("image")) {
            pyImageTokens = pyImage.split("/");
            StringBuffer tempImageUrl = new StringBuffer("");
            assembler.getBinaryFileRefName(tempImageUrl,"",pyImage,"webwb/" + pyImageTokens[pyImageTokens.length-1]);
            genPropInModePage(2, UIComponentConstants.PYIMAGE.getNormalizedName(), tempImageUrl.toString());
        }
        else if (pyImageSource.equalsIgnoreCase("property")) {
            // For property and style-class sources, a local variable is declared first, and
            // registerPropertyReference fills it in the generated code before it is emitted as
            // PYIMAGE.
            assembler.emitln("String pyIconProperty = \"\";");
            registerPropertyReference(modePage, modePage.getString("pyIconProperty"), "", false, "pyIconProperty");
            genPropInModePage(2, UIComponentConstants.PYIMAGE.getNormalizedName(), "pyIconProperty");
        }
        else if ((pyImageSource.equalsIgnoreCase("styleclass")) || pyImageSource.equalsIgnoreCase("styleclassproperty")) {
            assembler.emitln("String pyIconStyle = \"\";");
            registerPropertyReference(modePage, modePage.getString("pyIconStyle"), "", false, "pyIconStyle");
            genPropInModePage(2, UIComponentConstants.PYIMAGE.getNormalizedName(), "pyIconStyle");
        }
        genPropInModePage(2, "pyActionImagePosition",quoteStr(modePage.getString("pyActionImagePosition")));
        assembler.emitln("String customStyles = null;");
        // Checks the raw mode-page style, not the local one, so only a non-literal property
        // reference produces the try block; any exception there leaves customStyles null.
        if(modePage.getString("pyStyleName").equals("propertyReference") && !StringUtils.isLiteral(modePage.getString("pyStyleNamePropRef"))) {
            assembler.emitln("try{");
            assembler.emitln("customStyles = tools.getProperty(\""+doubleEscapeQuote(pyStyleName)+"\").getReference() ;");
            assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addProperty(customStyles);");
            assembler.emitln("}catch(Exception ex){");
            assembler.emitln("}");
        }
        assembler.emitln("String pyLabel = \"\";");
        // Registers the raw mode-page label rather than the normalized local one, with
        // .pyButtonLabel as its localization key.
        registerPropertyReference(modePage, modePage.getString("pyLabel"), ".pyButtonLabel", bLocalize, "pyLabel");
        genPropInModePage(2, UIComponentConstants.PYLABEL.getNormalizedName(), "pyLabel");
        if(cellPage.getBoolean("pyIsFAB")) {
            addFabData(cellPage);
        }
        tools.putParamValue("ignoreLinkedPropVal", "");
        // Runs after ignoreLinkedPropVal is cleared, so the action metadata is generated without
        // that setting.
        generateMetaDataForActionString(cellPage, modePage, bLocalize, 2);
        if((!"".equals(pyFormatTypeActionable) || !"none".equals(pyFormatTypeActionable))
        		&& (!"".equals(pyImageSource) || !"none".equals(pyImageSource))) {
        	// The behavior count is computed at generation time and emitted as a quoted string
        	// literal.
        	genPropInModePage(2, UIComponentConstants.PYBEHAVIORSCOUNT.getNormalizedName(),"\"" + (String)TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzBehaviorPropertiesCount", new Object[]{modePage.getProperty("pyBehaviors"), 1}) + "\"");
        }
        endControlPrivilege(modePage);
        assembler.emitln("tools.putParamValue(\"skipHTMLEncoding\", \"false\");");
        endTemplateGeneration("pxButton", modePage);
        // non-templated rendering
        assembler.decreaseIndent().emitln("} else {").increaseIndent();
        // The non-templated branch gets a fresh StringBuffer along with the same cell page, mode
        // page and localization flag.
        TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzGenerateLinkOrButton", new Object[]{cellPage, modePage, new StringBuffer(), bLocalize, pyGenJava});
        assembler.decreaseIndent().emitln("}");
    }

    /**
     * Emits puts into modePage2, a variable of the generated code, with the icon and format values
     * placed directly inside string literals.
     */
    private void addFabData(ClipboardPage cellPage) {
        String icon =  cellPage.getString(".pyModes(2).pyIconStyle");
        String format = getFormat(cellPage);
        assembler.emitln("modePage2.put(\"isFab\",true);");
        assembler.emitln("modePage2.put(\"fabIcon\", \""+ icon +"\");");
        assembler.emitln("modePage2.put(\"fabFormat\", \""+ format + "\");");
    }

    /**
     * An empty style gives "Standard", a property reference gives the referenced property's
     * current value, and "Other" gives the custom name unchanged; any other name is returned as
     * is.
     */
    private String getFormat(ClipboardPage cellPage) {
        String format = cellPage.getString(".pyModes(2).pyStyleName");
        if(format.isEmpty()) {
            format = "Standard";
        } else if(format.equals("propertyReference")) {
            format = getPropertyReferenceValue(cellPage.getString(".pyModes(2).pyStyleNamePropRef"));
        } else if(format.equals("Other")) {
            format = cellPage.getString(".pyModes(2).pyStyleNameOther");
        }
        return format;
    }

    /**
     * A property that is not in string mode throws WrongModeException, which is logged as a
     * warning and turns into "".
     */
    @SuppressWarnings("boxing")
    private String getPropertyReferenceValue(String propertyRef) {
        ClipboardProperty cp = tools.getProperty(propertyRef);
        try {
            return cp.getStringValue();
        } catch (WrongModeException e) {
            oLog.warn("Unsupported style format, property is not a string");
            return "";
        }
    }
    /**
     * Puts a backslash before each double quote, so a"b becomes a\"b inside emitted string
     * literals.
     */
    protected static String doubleEscapeQuote(String input){
        return input = input.replaceAll("\"", "\\\\\"");
    }
}
