/*
 * Emits Java source for a link or button cell. generateLink writes an if on the runtime templating
 * status. Its branch builds pxLink metadata from the mode page (label, access key, style, tooltip,
 * image, format and actions), wrapped in control privilege and with HTML encoding off. The else
 * branch calls a registered function that renders the control without templates. Some values are
 * computed during generation and emitted as literals, while property references are resolved by
 * emitted code at run time through registerPropertyReference.
 */
package com.lanritec.belvarex.generation.internal.stream.controls;

import com.lanritec.belvarex.generation.internal.stream.AssemblyStreamSupport;
import com.lanritec.belvarex.generation.internal.stream.TemplateGenerationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Map;

public class LinkAssembly extends AbstractControlAssembly {



    public LinkAssembly(AssemblyStreamSupport aAssembler, ClipboardPage aPyGenJava) {
        super(aAssembler,aPyGenJava);
    }


    private static final String VERSION = ModuleVersion.register("$Id: LinkAssembly.java 167742 2015-12-15 14:29:06Z AlexMorgan $");
    private static final LogHelper oLog = new LogHelper(LinkAssembly.class);
    private static final LogHelper oStreamAssemblyLog = new LogHelper("SectionStreamAssembly");
    public void generateLink(ClipboardPage cellPage, ClipboardPage modePage, boolean bLocalize)
    {

        oStreamAssemblyLog.debug(getClass().getSimpleName()+": "+cellPage.getReference());

        assembler.emitln("if(pzAuto.getUIComponentRuntime().getTemplatingUIStatus() == 'Y'){").increaseIndent();

        // Generate UI metadata for the CAPTION mode cell (aka Link button) control
        String pyLabel                      = modePage.getString("pyLabel");
        String pyLinkButtonCaptionType      = modePage.getString("pyLinkButtonCaptionType");


        // Three registered functions classify the label text, and their Boolean results decide the
        // access-key handling below.
        boolean bIsLiteral                  = (Boolean)TemplateGenerationUtils.invokeRUF("pega_rules_string", "isLiteral",new Object[] { pyLabel } );
        boolean bParam                      = (Boolean)TemplateGenerationUtils.invokeRUF("pega_procom_harness", "IsParam",new Object[] { pyLabel } );
        boolean isNotJSP                    = (Boolean)TemplateGenerationUtils.invokeRUF("pega_procom_harness", "IsNotJSP",new Object[] { pyLabel } );


        // An access key is handled only for a literal, non-JSP label containing &. bGetAKeyGen
        // covers labels with neither a parameter nor localization; bGetAKeyRun covers parameter or
        // localized labels. For example, "&Save" with bLocalize true and no parameter gives
        // bGetAKeyGen false and bGetAKeyRun true.
        boolean hasAmpersand                = (pyLabel.indexOf("&") > -1);
        boolean bGetAKeyGen                 = (bIsLiteral && isNotJSP && !bParam && !bLocalize && hasAmpersand);
        boolean bGetAKeyRun                 = (bIsLiteral && isNotJSP && (bParam || bLocalize ) && hasAmpersand);
        // Behaviors are read into a map keyed by integer slot and compared with "T". Slot 7 is
        // forced to "T", slot 2 marks a delete-row action, and slots 4 and 3 drive the navigation
        // entry below.
        Map<Integer, String> uiActionsInfo  = getInfoFromBehaviors(modePage.getProperty("pyBehaviors"));


        uiActionsInfo.put(7,"T");
        boolean deleteRow = "T".equals(uiActionsInfo.get(2));
        startTemplateGeneration();
        assembler.emitln("tools.putParamValue(\"skipHTMLEncoding\", \"true\");");
        beginControlPrivilege(modePage);
        // The emitted code builds a navigation page name that is unique per call from the
        // requestor's currentTimeUnique value.
        assembler.emitln("String uid=String.valueOf(((com.lanritec.belvarex.priv.context.PegaRequestor)tools.getRequestor()).currentTimeUnique());");
        assembler.emitln("String navPage=\"pyNavigation\"+uid;");

        genPropInCellPage(UIComponentConstants.PYAUTOMATIONID.getNormalizedName(), getAccessHonoredTestId(cellPage.getString("pyAutomationID"),true));
        // The two flags are concatenated as true or false literals, so only the offline check is
        // decided at run time. With slot 4 set, the emitted text reads if(true || ...).
        assembler.emitln("if(" + "T".equals(uiActionsInfo.get(4)) + " || (pzAuto.isOffline() && " + "T".equals(uiActionsInfo.get(3)) + ") ){ ");
        genPropInModePage(2, "pyNavigation","navPage");
        assembler.emitln("}");
        String pyName;

            // Walks up from the cell to the nearest section or harness page. pyName joins that
            // page's pyStreamName, the _$CTX$_ marker and the cell's pyCellId, so stream MyForm
            // with cell 12 gives MyForm_$CTX$_12.
            ClipboardPage propSectionPage = cellPage.getParentPage();
            while(propSectionPage != null && !("Rule-HTML-Section".equals(propSectionPage.getString("pxObjClass"))) && !("Rule-HTML-Harness".equals(propSectionPage.getString("pxObjClass")))){
                propSectionPage = propSectionPage.getParentPage();
            }
            pyName =propSectionPage.getString("pyStreamName") + "_$CTX$_" + cellPage.getString("pyCellId");
            genPropInModePage(2, "pyName", quoteStr(pyName));




        if (bGetAKeyGen) {
            // Double quotes in the label get a backslash so the label stays a single string
            // literal in the emitted call. The key is then read from the pzAKey parameter.
            assembler.emitln("pega_uiengine_harness.pzGenAKey(\"" + pyLabel.replaceAll("\"", "\\\\\"") + "\");");
        }


        if (bGetAKeyGen) {
            genPropInModePage(2, "pyKey", "tools.getParamValue(\"pzAKey\")");
        } else if (bGetAKeyRun) {
            // For the run-time case, the emitted call receives the .pyButtonLabel reference, the
            // escaped label and bParam as a literal.
            genPropInModePage(2, "pyKey", "pega_uiengine_harness.pzGetAKey(\".pyButtonLabel\", \"" + pyLabel.replaceAll("\"", "\\\\\"") + "\", " + bParam + ")");
        }


        assembler.emitln("\tString repeatIndx = \"\";");

        // Style property parameters
        String pyStyleName          = modePage.getString("pyStyleName");
        // The style name is resolved in steps: Other takes the custom class text through classStr,
        // propertyReference takes the referenced property name, and pzhc becomes empty. Any other
        // value is kept as it is.
        pyStyleName                 = pyStyleName.equals("Other") ? classStr(modePage.getString("pyStyleNameOther")) : pyStyleName;
        pyStyleName                 = pyStyleName.equals("propertyReference") ? modePage.getString("pyStyleNamePropRef") : pyStyleName;
        pyStyleName                 = pyStyleName.equals("pzhc") ? "" : pyStyleName;
        genPropInModePage(2, UIComponentConstants.PYSTYLENAME.getNormalizedName(), quoteStr(pyStyleName));

        // For a delete-row action, the emitted code sets repeatIndx to the saved index while the
        // tooltip and helper text are generated, and clears it afterwards.
        if (deleteRow) {
            assembler.emitln("\trepeatIndx = tools.getSaveValue(\"index\");");
        }
        String pyTooltip = modePage.getString("pyTooltip");


        // The variable is declared empty first, and registerPropertyReference emits the code that
        // assigns it from the tooltip reference.
        assembler.emitln("String pyTooltip = \"\";");
        registerPropertyReference(modePage, pyTooltip, ".pyActionPrompt", bLocalize, "pyTooltip");
        genPropInModePage(2, UIComponentConstants.PYTOOLTIP.getNormalizedName(), "pyTooltip");

        String pyHelperTextType = modePage.getStringIfPresent("pyHelperTextType");
        if(pyHelperTextType!=null){
            genPropInModePage(2, UIComponentConstants.PYHELPERTEXTTYPE.getNormalizedName(), quoteStr(pyHelperTextType));
        }
        // cleanup
        if (deleteRow) {
            assembler.emitln("\trepeatIndx = \"\";");
        }

        genPropInModePage(2, UIComponentConstants.PYIMAGESOURCE.getNormalizedName(), quoteStr(modePage.getString("pyImageSource")));
        String pyImageSource = modePage.getString("pyImageSource");
        // pyImageSource chooses how pyImage is filled. image maps the path to a binary file
        // reference under webwb/ named by its last segment, so "a/b/icon.png" uses webwb/icon.png.
        // property reads an icon property at run time. styleclass and styleclassproperty use the
        // icon style either as a literal or through a run-time reference. Any other value adds no
        // pyImage.
        if (pyImageSource.equalsIgnoreCase("image"))
        {
            String pyImage = modePage.getStringIfPresent("pyImage");
            String[] pyImageTokens = pyImage.split("/");
            StringBuffer tempImageUrl = new StringBuffer("");
            assembler.getBinaryFileRefName(tempImageUrl,"", pyImage,"webwb/"+ pyImageTokens[pyImageTokens.length-1]);
            genPropInModePage(2, UIComponentConstants.PYIMAGE.getNormalizedName(), tempImageUrl.toString());


        }
        else  if (pyImageSource.equalsIgnoreCase("property"))
        {

            String pyIconProperty = modePage.getString("pyIconProperty");
            assembler.emitln("String pyImageR = \"\";");
            registerPropertyReference(modePage, pyIconProperty, "", false, "pyImageR");
            genPropInModePage(2, UIComponentConstants.PYIMAGE.getNormalizedName(), "pyImageR");


        }
        else if (pyImageSource.equalsIgnoreCase("styleclass") || pyImageSource.equalsIgnoreCase("styleclassproperty")){

            String pyIconclass = modePage.getString("pyIconStyle");
            if(!(Boolean)TemplateGenerationUtils.invokeRUF("pega_rules_string", "isLiteral", new Object[] { pyIconclass } )){

                assembler.emitln("String pyImageR = \"\";");
                registerPropertyReference(modePage, pyIconclass, "", false, "pyImageR");
                genPropInModePage(2, UIComponentConstants.PYIMAGE.getNormalizedName(), "pyImageR");
            }else{
                genPropInModePage(2, UIComponentConstants.PYIMAGE.getNormalizedName(), quoteStr(pyIconclass));
            }
        }

        genPropInModePage(2, UIComponentConstants.PYACTIONIMAGEPOSITION.getNormalizedName(), quoteStr(modePage.getString("pyActionImagePosition")));

        assembler.emitln("String customStyles = null;");
            // Only a non-literal style property reference adds code that resolves the property at
            // run time and records it in the runtime context tree. Any exception there is caught
            // so that rendering continues.
            if(modePage.getString("pyStyleName").equals("propertyReference") && !StringUtils.isLiteral(modePage.getString("pyStyleNamePropRef"))){
                assembler.emitln("try{");
                assembler.emitln("customStyles = tools.getProperty(\""+doubleEscapeQuote(pyStyleName)+"\").getReference() ;");
                assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addProperty(customStyles);");
                assembler.emitln("}catch(Exception ex){");
                assembler.emitln("}");
            }

        // Link/button label property reference parameter
        assembler.emitln("String pyLabel = \"\";");
        registerPropertyReference(modePage, modePage.getString("pyLabel"), ".pyButtonLabel", bLocalize, "pyLabel");
        genPropInModePage(2, "pyLabel", "pyLabel");
        genPropInModePage(2, UIComponentConstants.PYLINKBUTTONCAPTIONTYPE.getNormalizedName(), quoteStr(pyLinkButtonCaptionType));
        registerDisabledAndRequiredWhen(modePage, 2, true);

        String pyFormatTypeActionable   = modePage.getString("pyFormatTypeActionable");
        String pyFormatValue            = modePage.getString("pyFormatValue");

        genPropInModePage(2, "pyFormatTypeActionable", quoteStr(pyFormatTypeActionable));
        assembler.emitln("String pyFormatValue = \"\";");

        // An empty format value skips the reference, leaving the emitted pyFormatValue as "".
        if (!pyFormatValue.equals("")) {
            registerPropertyReference(modePage, pyFormatValue, ".pyCaption", bLocalize, "pyFormatValue");
        }
        genPropInModePage(2, "pyFormatValue", "pyFormatValue");


        // Action metadata is generated only when no actionable format type is set, that is, when
        // the value is empty or none.
        if("".equals(pyFormatTypeActionable) || "none".equals(pyFormatTypeActionable)){
            // Generate ActionData meta data
            generateMetaDataForActionString(cellPage, modePage, bLocalize, 2);

        }
        endControlPrivilege(modePage);

        assembler.emitln("tools.putParamValue(\"skipHTMLEncoding\", \"false\");");
        endTemplateGeneration("pxLink",modePage);


        assembler.decreaseIndent().emitln("} else {").increaseIndent();

        // The non-template path also passes bLocalize, together with the cell page, the mode page,
        // a new StringBuffer and the generation page.
        TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzGenerateLinkOrButton", new Object[] {cellPage,modePage,new StringBuffer(),bLocalize,pyGenJava } );

        assembler.decreaseIndent().emitln("}");
    }

    /**
     * Puts a backslash before each double quote for use inside an emitted Java string literal, so
     * a"b becomes a\"b.
     */
    protected static String doubleEscapeQuote(String input) {
        return input = input.replaceAll("\"", "\\\\\"");
    }

    }
