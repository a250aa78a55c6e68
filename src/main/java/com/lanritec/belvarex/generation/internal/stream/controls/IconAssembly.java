/*
 * Generates Java source for an icon control inside a section stream, writing statements through
 * the shared assembler that later run against a clipboard at render time. generateIcon is the
 * entry point: it emits a runtime check on the templating status, builds the template branch from
 * the cell and mode pages, and hands the other branch to pzGenerateIcon through invokeRUF. The
 * template branch declares runtime variables such as disable, whenHc and pyFormatValue before the
 * icon-source helpers emit code that reads them, so the order of emission matters.
 * generateIconProperties picks exactly one helper per icon source: property reference or external
 * URL, style class, binary image file, or a canned standard icon.
 */
package com.lanritec.belvarex.generation.internal.stream.controls;

import com.lanritec.belvarex.generation.internal.stream.AssemblyStreamSupport;
import com.lanritec.belvarex.generation.internal.stream.TemplateGenerationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.util.Base64Util;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;

/**
 * Icon-specific assembly built on the inherited assembler, tools, pyGenJava and the genPropIn and
 * registerPropertyReference helpers, which write mode-page and cell-page properties into the
 * generated code.
 */
public class IconAssembly extends AbstractControlAssembly {

	/**
	 * pyGenJava later supplies the pyFUAInstance object that generateForImage uses to build binary
	 * file URLs.
	 */
	public IconAssembly(AssemblyStreamSupport assembler, ClipboardPage aPyGenJava) {
		super(assembler, aPyGenJava);
	}

	private static final String VERSION = ModuleVersion.register("$Id: IconAssembly.java 180459 2016-03-08 09:01:38Z devuser $");

	private static final LogHelper oLog = new LogHelper(IconAssembly.class);
	/**
	 * Named logger shared with the section stream assemblies; generateIcon writes one debug line
	 * per cell reference to it.
	 */
	private static final LogHelper oStreamAssemblyLog = new LogHelper("SectionStreamAssembly");

	/**
	 * Emits the icon-specific part of the template branch, and also rewrites modePage itself when
	 * a legacy canned-icon value is present.
	 */
	private void generateIconProperties(ClipboardPage cellPage, ClipboardPage modePage, boolean bLocalize) {
		String pyIconSource = modePage.getString("pyIconSource");
		String pyCannedIcon = modePage.getString("pyCannedIconNew");
		String pyFormatType = modePage.getString("pyFormatTypeActionable");
		String pyFormatValue = modePage.getString("pyFormatValue");
		// Computed once at generation time from the cell page and emitted below as a quoted
		// constant on the cell page.
		String automationID = (String) TemplateGenerationUtils.invokeRUF("pega_uiengine_harness", "pzGenerateAutomationID", new Object[] {cellPage, ""});

		//The legacy pyCannedIcon property is checked first and, if present, converted into pyCannedIconNew
		String pyCannedIconOld = modePage.getProperty("pyCannedIcon").getStringValue().trim();
		// The legacy value "other" switches the source to a binary image, both on the mode page
		// and in the local copy used for dispatch. Any other non-empty trimmed value overwrites
		// pyCannedIconNew, so an old page holding "pxIconSave" renders that standard icon. An
		// empty legacy value leaves both properties as read.
		if ("other".equals(pyCannedIconOld)) {
			modePage.getProperty("pyIconSource").setValue("image");
			pyIconSource = "image";
		} else if (!"".equals(pyCannedIconOld)) {
			modePage.getProperty("pyCannedIconNew").setValue(pyCannedIconOld);
			pyCannedIcon = pyCannedIconOld;
		}

		// Declared in the generated code before registerPropertyReference assigns it and before it
		// is copied into the mode page below; it stays empty when no format value is configured.
		assembler.emitln("String pyFormatValue = \"\";");
	if (!pyFormatValue.equals(""))
		{
			registerPropertyReference(modePage, pyFormatValue, ".pyCaption", bLocalize, "pyFormatValue");
		}

		// whenHc names the pyIsHybridClient when block. The property/URL and image branches emit
		// tools.evaluateWhen(whenHc), so this declaration must come before the dispatch.
		assembler.emitln("StringMap whenHc=new HashStringMap();");
		assembler.emitln("whenHc.putString(\"pyBlockName\", \"pyIsHybridClient\");");

		// Comparisons ignore case, and any source the first three tests miss, including an empty
		// one, falls through to the canned standard icon.
		if (pyIconSource.equalsIgnoreCase("property") || pyIconSource.equalsIgnoreCase("exturl")) {

			generateForPropRefAndExtURL(modePage, pyIconSource);
		} else if (pyIconSource.equalsIgnoreCase("styleclass") || pyIconSource.equalsIgnoreCase("styleclassproperty")) {
			generateForStyleClass(modePage);
		} else if (pyIconSource.equalsIgnoreCase("image")) {
			generateForImage(cellPage, modePage);
		} else {
			generateForStandardIcon(modePage, pyCannedIcon);
		}

		// pyDisabled is written only when the runtime disable variable, which generateIcon emits
		// earlier, is true.
		assembler.emitln("if(disable){");
		genPropInModePage(1, "pyDisabled", "disable+\"\"");
		assembler.emitln("}");

		genPropInModePage(1, UIComponentConstants.PYICONSOURCE.getNormalizedName(), quoteStr(pyIconSource));
		genPropInModePage(1, "pyFormatTypeActionable", quoteStr(pyFormatType));
		// The format value is copied unless the actionable format type is exactly "none"; an empty
		// type still copies it.
		if (!("none").equals(pyFormatType))
		{
			genPropInModePage(1, "pyFormatValue", "pyFormatValue");
		}

		genPropInCellPage(UIComponentConstants.PYAUTOMATIONID.getNormalizedName(), quoteStr(automationID));
		generateMetaDataForActionString(cellPage, modePage, bLocalize, 1);

	}

	/**
	 * Emits runtime code that resolves an icon whose location is read from a property or
	 * configured as an external URL, then sets src and style on the mode page. imgurl,
	 * isImgSrcUrl, imagePage and both size integers are declared first because every later emitted
	 * block uses them.
	 */
	private void generateForPropRefAndExtURL(ClipboardPage modePage, String pyIconSource) {
	String pyImageSize = modePage.getString("pyImageSize");
		String imageWidth = modePage.getStringIfPresent("pyWidth");
		String imageHeight = modePage.getStringIfPresent("pyHeight");
		String pyExternalUrl =  modePage.getString("pyExternalUrl");
		if(!"".equals(pyExternalUrl)){
			pyExternalUrl = pyExternalUrl.replaceAll("^\"(.*)\"$", "$1");
		}
		assembler.emitln("int pyIconWidth = 0;");
		assembler.emitln("int pyIconHeight = 0;");
		assembler.emitln("boolean isImgSrcUrl = false;");
		assembler.emitln("ClipboardPage imagePage = null;");
		assembler.emitln("HashStringMap instanceKeys = new HashStringMap();");
		if (pyIconSource.equalsIgnoreCase("property"))
		{
			// For a property source the location is read at render time. When the bRDLShowDetails
			// parameter is "true", proprefAttr gets a data-propref attribute built from the
			// property's entry handle; otherwise it stays empty.
			assembler.addCode("\n\t\tString proprefAttr = \"\";");
			String pyIconProperty = modePage.getString("pyIconProperty");
			assembler.emitln("String imgurl = tools.getProperty(\"" + pyIconProperty + "\").getStringValue();");
			assembler.emitln("if(tools.getParamValue(\"bRDLShowDetails\") != null && \"true\".equals(tools.getParamValue(\"bRDLShowDetails\"))){");
			assembler.emitln("String strEntryHandle = tools.getProperty(\"" + pyIconProperty + "\").getEntryHandle();");
			// Append prop ref to proprefAttr
			assembler.emitln("proprefAttr = \"data-propref='\"+strEntryHandle+\"'\";");
			assembler.emitln("}");
			assembler.emitln("String pyIconProperty = " + "\"" + pyIconProperty + "\";");
			registerPropertyReference(modePage, pyIconProperty, "", false, "pyIconProperty");
			genPropInModePage(1, "pyIconProperty", "pyIconProperty");
			genPropInModePage(1, "proprefAttr", "proprefAttr");
		}
		else if (pyIconSource.equalsIgnoreCase("exturl"))
		{
			assembler.emitln("String imgurl = " + "\"" + pyExternalUrl + "\";");
		}
		// A value counts as a URL only when it contains "://" and java.net.URL accepts it; a
		// malformed URL is swallowed and handled as a non-URL path.
		assembler.emitln("java.net.URL imgurl_ext  = null;");
		assembler.emitln("if(imgurl != null && imgurl.contains(\"://\")){");
		assembler.emitln("try{ imgurl_ext  = new java.net.URL(imgurl);");
		assembler.emitln("isImgSrcUrl =true;}catch(Exception imge){}");
		assembler.emitln("}");
		assembler.emitln("if(isImgSrcUrl) {");
		assembler.emitln("java.awt.image.BufferedImage iicon = null;");
		// With a custom size and both dimensions present, the configured text is emitted verbatim
		// as int assignments, so it must be valid integer text. Otherwise the image is fetched
		// from the URL at render time and measured, staying 0 by 0 if reading fails.
		if ((pyImageSize.equalsIgnoreCase("custom")) && (!imageWidth.equals("")) && (!imageHeight.equals("")))
		{
			assembler.emitln("pyIconWidth = "+ imageWidth + ";");
			assembler.emitln("pyIconHeight = "+ imageHeight + ";");
		}
		else {
			assembler.emitln("try {iicon = javax.imageio.ImageIO.read(imgurl_ext);");
			assembler.emitln("} catch (java.io.IOException e) {}");
			assembler.emitln("if(iicon!=null){");
			assembler.emitln("pyIconWidth = iicon.getWidth();");
			assembler.emitln("pyIconHeight = iicon.getHeight();");
			assembler.emitln("}");
		}
		assembler.emitln("}");
		// The non-URL fallback exists only for property sources.
		if (!pyIconSource.equalsIgnoreCase("exturl"))
		{
			assembler.emitln("else {");
			// A path such as "myapp/icons/logo.png" yields application "myapp", name "logo" and
			// type "png". With no slash the application defaults to webwb, and a value without a
			// dot throws inside the try, leaving the name and type keys unset.
			assembler.emitln("String[] imgSrcSplit = imgurl.split(\"/\");");
			assembler.emitln("String appName = \"webwb\";");
			assembler.emitln("if(imgurl.lastIndexOf(\"/\") != -1){");
			assembler.emitln("appName = imgSrcSplit[0];}");
			assembler.emitln("try{");
			assembler.emitln("String imageName = imgurl.substring(imgurl.lastIndexOf(\"/\")+1,imgurl.lastIndexOf(\".\"));");
			assembler.emitln("String extension = imgurl.substring(imgurl.lastIndexOf(\".\")+1);");
			assembler.emitln("instanceKeys.putString(\"pyFileName\",imageName);");
			assembler.emitln("instanceKeys.putString(\"pyFileType\",extension);");
			assembler.emitln("}catch(Exception e){}");
			assembler.emitln("instanceKeys.putString(\"pyApplicationName\", appName);");
			assembler.emitln("instanceKeys.putString(\"pxObjClass\",\"Rule-File-Binary\");");

			if ((pyImageSize.equalsIgnoreCase("custom")) && (!imageWidth.equals("")) && (!imageHeight.equals("")))
			{
				assembler.emitln("pyIconWidth = "+ imageWidth + ";");
				assembler.emitln("pyIconHeight = "+ imageHeight + ";");
			}

			// Any exception while opening the binary file instance leaves imagePage null, which
			// sends control to the else branch that treats the value as inline data.
			assembler.emitln("try{imagePage = tools.getDatabase().open(instanceKeys,false);}catch(Exception e){}");
			assembler.emitln("if(imagePage != null) {");
			assembler.emitln("byte[] imgBytes = Base64Util.decodeToByteArray(imagePage.getString(\"pyFileSource\"));");
			assembler.emitln("java.awt.image.BufferedImage iicon = null;");
			if (pyImageSize.equalsIgnoreCase("auto"))
			{
				assembler.emitln("try {iicon = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(imgBytes));");
				assembler.emitln("} catch (java.io.IOException e) {}");
				assembler.emitln("if(iicon!=null){");
				assembler.emitln("pyIconWidth = iicon.getWidth();");
				assembler.emitln("pyIconHeight = iicon.getHeight();");
				assembler.emitln("}");
			}
			assembler.emitln("}");
			assembler.emitln("else{");
			// Inline data such as "data:image/png;base64,AAAA" is decoded from the text after the
			// first comma; with no comma the sizes stay 0.
			assembler.emitln("if(imgurl.indexOf(\",\") != -1){");
			assembler.emitln("String slicedImgUrl = imgurl.substring(imgurl.indexOf(\",\")+1);");
			assembler.emitln("byte[] imgBytes = Base64Util.decodeToByteArray(slicedImgUrl);");
			assembler.emitln("java.awt.image.BufferedImage iicon = null;");
			if (pyImageSize.equalsIgnoreCase("auto"))
			{
				assembler.emitln("try {iicon = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(imgBytes));");
				assembler.emitln("} catch (java.io.IOException e) {}");
				assembler.emitln("if(iicon!=null){");
				assembler.emitln("pyIconWidth = iicon.getWidth();");
				assembler.emitln("pyIconHeight = iicon.getHeight();");
				assembler.emitln("}");
			}
			assembler.emitln("}");
			assembler.emitln("}");
			assembler.emitln("}");
		}
		// src stays empty for a null or empty location. Otherwise it passes through the
		// cross-scripting filter, and for hybrid clients or offline templates it is also turned
		// into a base64 encoding.
		assembler.emitln("String src = \"\";");
		assembler.emitln("if(imgurl!=null && !(\"\").equals(imgurl)){");
		assembler.emitln("src = (tools.evaluateWhen(whenHc) || pega_uiengine_offlinesupport.pzIsForOfflineTemplate()) ? pega_uiengine_offlinesupport.pzGetBase64Encoding(StringUtils.crossScriptingFilter(imgurl)) : StringUtils.crossScriptingFilter(imgurl);");
		assembler.emitln("}");
		genPropInModePage(1, "src", "src");
		assembler.emitln("String style = \"\";");
		// Auto size emits no style. Any other size emits a style attribute only when a dimension
		// is non-zero, e.g. 16 and 24 give "style='width:16px;height:24px;'".
		if (pyImageSize.equalsIgnoreCase("auto"))
		{
			assembler.emitln("style = \"\";");
		}
		else
		{
			assembler.emitln("if(pyIconWidth != 0 || pyIconHeight !=0){");
			assembler.emitln("style = \"style='width:\"+pyIconWidth+\"px;height:\"+pyIconHeight+\"px;'\";");
			assembler.emitln("}");
		}
		genPropInModePage(1, "style", "style");
	}

	/**
	 * Resolves the icon's CSS class from pyIconStyle, either as a literal emitted as a string
	 * constant or as a property reference that registerPropertyReference assigns to the runtime
	 * classProp variable.
	 */
	private void generateForStyleClass(ClipboardPage modePage) {
		String pyIconClass = "";
		String classProp = "";
	assembler.emitln("String classProp = \"\";");
	pyIconClass = modePage.getString("pyIconStyle");
			Boolean is_Literal = (Boolean) TemplateGenerationUtils.invokeRUF("pega_rules_string", "isLiteral", new Object[] {pyIconClass});
			// A non-literal value is treated as a property reference and, in design mode, is first
			// validated against the mode page.
			if (!is_Literal) {
				if ("true".equals(tools.getParamValue("bDesignMode"))) {
			  TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzValidatePropRef",new Object[] { pyIconClass, modePage, tools});
				}
		registerPropertyReference(modePage, pyIconClass, "", false, "classProp");
			} else {
				classProp = pyIconClass;
		assembler.emitln("classProp =\"" + classProp + "\";");
			}
		genPropInModePage(1, UIComponentConstants.PYCUSTOMCLASS.getNormalizedName(), "classProp");
	}

/**
 * Maps a canned icon name, ignoring case, to a fixed style class appended to enabledClass. Several
 * names share iconDefault, and an unmatched or empty name leaves enabledClass empty, which is
 * still written as the custom class.
 */
private void generateForStandardIcon(ClipboardPage modePage, String pyCannedIcon) {
	assembler.emitln("String enabledClass = \"\";");
	if (pyCannedIcon.equalsIgnoreCase("pxIconSave"))
	assembler.emitln("enabledClass += \"iconSave\";");
	else if (pyCannedIcon.equalsIgnoreCase("pxIconAddItem"))
	assembler.emitln("enabledClass += \"iconInsert\";");
	else if (pyCannedIcon.equalsIgnoreCase("pxIconAddNewWork"))
	assembler.emitln("enabledClass += \"iconDefault\";");
	else if (pyCannedIcon.equalsIgnoreCase("pxIconAttachments"))
	assembler.emitln("enabledClass += \"iconAttachment\";");
	else if (pyCannedIcon.equalsIgnoreCase("pxCancel"))
	assembler.emitln("enabledClass += \"iconClose\";");
	else if (pyCannedIcon.equalsIgnoreCase("pxIconContents"))
	assembler.emitln("enabledClass += \"iconContents\";");
	else if (pyCannedIcon.equalsIgnoreCase("pxIconDeleteItem"))
	assembler.emitln("enabledClass += \"iconDelete\";");
	else if (pyCannedIcon.equalsIgnoreCase("pxIconEnableActionSection"))
	assembler.emitln("enabledClass += \"iconDefault\";");
	else if (pyCannedIcon.equalsIgnoreCase("pxIconExpandCollapse"))
	assembler.emitln("enabledClass += \"iconExpandAll\";");
	else if (pyCannedIcon.equalsIgnoreCase("pxIconExplore"))
	assembler.emitln("enabledClass += \"iconExplore\";");
	else if (pyCannedIcon.equalsIgnoreCase("pxIconFinishAssignment"))
	assembler.emitln("enabledClass += \"iconDefault\";");
	else if (pyCannedIcon.equalsIgnoreCase("pxIconGetNextWork"))
	assembler.emitln("enabledClass += \"iconDefault\";");
	else if (pyCannedIcon.equalsIgnoreCase("pxIconHistory"))
	assembler.emitln("enabledClass += \"iconHistory\";");
	else if (pyCannedIcon.equalsIgnoreCase("pxIconLocalAction"))
	assembler.emitln("enabledClass += \"iconDefault\";");
	else if (pyCannedIcon.equalsIgnoreCase("pxIconPrint"))
	assembler.emitln("enabledClass += \"iconPrint\";");
	else if (pyCannedIcon.equalsIgnoreCase("pxIconReopenWorkItem"))
	assembler.emitln("enabledClass += \"iconReopen\";");
	else if (pyCannedIcon.equalsIgnoreCase("pxIconReview"))
	assembler.emitln("enabledClass += \"iconDefault\";");
	else if (pyCannedIcon.equalsIgnoreCase("pxIconShowFlowLocation"))
	assembler.emitln("enabledClass += \"iconLocation\";");
	else if (pyCannedIcon.equalsIgnoreCase("pxIconShowHarness"))
	assembler.emitln("enabledClass += \"iconDefault\";");
	else if (pyCannedIcon.equalsIgnoreCase("pxIconShowReopenScreen"))
	assembler.emitln("enabledClass += \"iconReopen\";");
	else if (pyCannedIcon.equalsIgnoreCase("pxIconSpellChecker"))
	assembler.emitln("enabledClass += \"iconSpellChecker\";");
	else if (pyCannedIcon.equalsIgnoreCase("pxIconUpdate"))
	assembler.emitln("enabledClass += \"iconUpdate\";");
	else if (pyCannedIcon.equalsIgnoreCase("pxIcon"))
	assembler.emitln("enabledClass += \"iconBlank\";");
	genPropInModePage(1, UIComponentConstants.PYCUSTOMCLASS.getNormalizedName(), "enabledClass");

}

/**
 * Resolves a binary image file at generation time and emits either a sprite setup or a plain image
 * with src and style. The file URL and the inline data URI are both emitted as constants; the
 * generated code picks the data URI for hybrid clients and offline templates and the file URL
 * otherwise.
 */
@SuppressWarnings("deprecation")
private void generateForImage(ClipboardPage cellPage, ClipboardPage modePage) {
        String pyImage = modePage.getString("pyImage");
        String pyImageSize = modePage.getString("pyImageSize");
         String imageWidth = modePage.getStringIfPresent("pyWidth");
        String imageHeight = modePage.getStringIfPresent("pyHeight");
        // "myapp/icons/logo.png" gives application "myapp", name "logo" and type "png"; without a
        // dot the whole path becomes the name and the type is empty.
        String[] imgSrcSplit = pyImage.split("/");
        String appName = "webwb";
        if (pyImage.lastIndexOf("/") !=-1) {
            appName = imgSrcSplit[0];
        }
        StringBuffer tempImageUrl = new StringBuffer("");
        IAssemblyStreamSupport assemblertmp = (IAssemblyStreamSupport) this.pyGenJava.getObject("pyFUAInstance");
        // Fills tempImageUrl with the reference expression for the file, later emitted as the
        // non-inline src.
        assemblertmp.getBinaryFileRefName(tempImageUrl, "", pyImage, "webwb/" + imgSrcSplit[imgSrcSplit.length - 1]);
        String imageName = "";
        imageName = pyImage;
        String extension = "";
        if (pyImage.lastIndexOf(".") != -1) {
            imageName = pyImage.substring(pyImage.lastIndexOf("/") + 1, pyImage.lastIndexOf("."));
            extension = pyImage.substring(pyImage.lastIndexOf(".") + 1);
        }
        int pyIconWidth = 0;
        int pyIconHeight = 0;
        HashStringMap instanceKeys = new HashStringMap();
        instanceKeys.putString("pxObjClass", "Rule-File-Binary");
        instanceKeys.putString("pyApplicationName", appName);
        instanceKeys.putString("pyFileName", imageName);
        instanceKeys.putString("pyFileType", extension);
        assembler.noteInstanceUsed(instanceKeys);
        ClipboardPage rule = null;
        rule = (ClipboardPage) TemplateGenerationUtils.invokeRUF("pega_rules_utilities", "validateRuleExistence2", new Object[] {instanceKeys, null, null, null},
                                                                 new String[] {"HashStringMap", "ClipboardProperty", "String", "ClipboardPage"});

        // If the rule is not found under the path's application, the lookup retries under webwb.
        // If that also fails, a validation message naming the image path is added to the cell page
        // and generation continues.
        if (rule == null) {
            appName = "webwb";
            instanceKeys.putString("pyApplicationName", appName);
            assembler.noteInstanceUsed(instanceKeys);
            rule = (ClipboardPage) TemplateGenerationUtils.invokeRUF("pega_rules_utilities", "validateRuleExistence2", new Object[] {instanceKeys, null, null, null},
                                                                     new String[] {"HashStringMap", "ClipboardProperty", "String", "ClipboardPage"});
            if (rule == null) {
                cellPage.addMessage("Validate-InvalidForPreReq\t" + pyImage);
            }
        }

        ClipboardPage imagePage = null;
        try {
            // Opens the instance with the keys as they stand after the retry, so a fallback to
            // webwb also changes which file is read.
            imagePage = tools.getDatabase().open(instanceKeys, false);

            if (imagePage != null) {
                String base64ImageBytesString = imagePage.getString("pyFileSource");
            	// Line breaks are removed so the data URI fits on one emitted source line.
            	if (base64ImageBytesString.length()>0) {
            		base64ImageBytesString = base64ImageBytesString.replaceAll("\r|\n", "");
            	}
                // svg becomes svg+xml so the URI reads data:image/svg+xml;base64,...; it is quoted
                // because it is emitted as a Java string literal.
                if (extension.equalsIgnoreCase("svg")) {
                    extension = extension.concat("+xml");
                }
                String dataURIForImageSrcAttribute = "\"data:image/" + extension + ";base64," + base64ImageBytesString + "\"";
                boolean pyIsSprite = imagePage.getBoolean("pyIsSprite");
                int leftOffset = 0;
                int  pyImagePosition = modePage.getInteger("pyImagePosition");
                // Sprite frame size comes from the image page, and the offset follows the 1-based
                // pyImagePosition: position 3 with width 16 gives leftOffset -32, while position 1
                // or below keeps 0.
                if (pyIsSprite) {
                    pyIconWidth = imagePage.getInteger("pyIconWidth");
                    pyIconHeight = imagePage.getInteger("pyIconHeight");

                    if (pyImagePosition > 1) {
                        leftOffset = -(pyImagePosition - 1) * pyIconWidth;
                    }
                }
                else {
                    byte[] imgBytes = Base64Util.decodeToByteArray(imagePage.getString("pyFileSource"));
                    BufferedImage bImage = null;
                    // A custom size with both dimensions present is parsed as integers here;
                    // otherwise the decoded bytes are measured, and an unreadable image leaves 0
                    // by 0.
                    if ((pyImageSize.equalsIgnoreCase("custom")) && (!imageWidth.equals("")) && (!imageHeight.equals(""))) {
                        pyIconWidth = Integer.parseInt(imageWidth);
                        pyIconHeight = Integer.parseInt(imageHeight);
                    }
                    else {
                        try {
                            bImage = ImageIO.read(new ByteArrayInputStream(imgBytes));
                        } catch (IOException e) {
                            //do nothing;
                        }
                        if (bImage != null) {
                            pyIconWidth = bImage.getWidth();
                            pyIconHeight = bImage.getHeight();
                        }
                    }
                }
                genPropInModePage(1, "pyIsSprite", quoteStr(pyIsSprite + ""));
				assembler.emitln("String style=\"\";");
                // A sprite adds a hover behavior that shifts the background one frame height down,
                // e.g. "background-position:-32px -16px;" for a 16-pixel frame at position 3.
                if(pyIsSprite){
                    ClipboardPage behaviourPage = tools.createPage("Rule-HTML-Property","pyActionAPI");
                    behaviourPage.putString("pyEvent","hover");
                    behaviourPage.putString("pyAction","changeStyle");
                    ClipboardPage pyActionAPI = tools.createPage("Rule-HTML-Property", "pyActionAPI");
                    pyActionAPI.putString("pyStyle","background-position:"+leftOffset+"px -"+pyIconHeight+"px;");
                    behaviourPage.putPage("pyActionAPI", pyActionAPI);
                    ClipboardProperty behaviors =  modePage.getProperty("pyBehaviors ");
                    behaviors.add(behaviourPage);
                    assembler.emitln("String spriteUrl = \"\";");
                    assembler.emitln("if(tools.evaluateWhen(whenHc) || pega_uiengine_offlinesupport.pzIsForOfflineTemplate()){");
                    assembler.emitln("spriteUrl = " + dataURIForImageSrcAttribute.replaceAll("\r\n", "") + ";");
                    assembler.emitln("}");
                    assembler.emitln("else{");
                    assembler.emitln("spriteUrl = " + tempImageUrl.toString() + ";");
                    assembler.emitln("}");
                    genPropInModePage(1,"src", "spriteUrl");
                    genPropInModePage(1,"leftOffset", quoteStr(leftOffset+""));
                    genPropInModePage(1,"pyIconWidth", quoteStr(pyIconWidth+""));
                    genPropInModePage(1,"pyIconHeight", quoteStr(pyIconHeight+""));
                }
                else {
					// Auto size leaves style empty; otherwise style is set only when a dimension
					// is non-zero, with the numbers baked into the emitted string.
					if (pyImageSize.equalsIgnoreCase("auto")) {
						assembler.emitln("style = \"\";");
					} else if ((pyIconWidth != 0) || (pyIconHeight != 0)) {
                        assembler.emitln("style = \"style='width:" + pyIconWidth + "px;height:" + pyIconHeight + "px;'\";");
                    }
                    genPropInModePage(1, "style", "style");
              assembler.emitln("String src = \"\";");
                    assembler.emitln("\n\t\tif(tools.evaluateWhen(whenHc) || pega_uiengine_offlinesupport.pzIsForOfflineTemplate()){");
              assembler.emitln("src = " + dataURIForImageSrcAttribute.replaceAll("\r\n", "") + ";");
                    assembler.emitln("\n\t\t}");
                    assembler.emitln("\n\t\telse{");
                    assembler.emitln("src = " + tempImageUrl.toString() + ";");
                    assembler.emitln("\n\t\t}");
                    genPropInModePage(1, "src", "src");
                }
            }
        } catch (DatabaseException e) {
            // A database error while opening the file is only logged, and no src or style is
            // emitted for the icon.
            oLog.error(e.getMessage());
        }
    }

	/**
	 * Entry point for one icon cell. The template branch is built here and the else branch goes
	 * wholesale to pzGenerateIcon with a fresh buffer. startTemplateGeneration and
	 * beginControlPrivilege are closed in reverse order around generateIconProperties.
	 */
	public void generateIcon(ClipboardPage cellPage, ClipboardPage modePage, boolean bLocalize) {
		oStreamAssemblyLog.debug(this.getClass().getSimpleName() + ": " + cellPage.getReference());
		assembler.emitln("if(pzAuto.getUIComponentRuntime().getTemplatingUIStatus() == 'Y'){").increaseIndent();
		boolean isDeleteItemBehavior = false;
		String pyTooltip = modePage.getString("pyTooltip");
 
	    startTemplateGeneration();
	    beginControlPrivilege(modePage);

		ClipboardProperty behaviorProps = modePage.getProperty("pyBehaviors");
	  	Iterator behaviorPropIter = behaviorProps.iterator();
	  	boolean isClickBehaviorConfigured = false;
	  	boolean hasActionConfigured = false;
		//Walk up to the enclosing section or harness page
		ClipboardPage propSectionPage = cellPage.getParentPage();
		while( propSectionPage != null && ( !"Rule-HTML-Section".equals( propSectionPage.getString("pxObjClass") ) && !"Rule-HTML-Harness".equals( propSectionPage.getString("pxObjClass") ) ))
		    propSectionPage = propSectionPage.getParentPage();
		genPropInModePage(1, "generateName", quoteStr("true"));
		genPropInCellPage("pyStreamName", quoteStr(propSectionPage.getString("pyStreamName")));
		genPropInCellPage("pyCellID", quoteStr(cellPage.getString("pyCellId")));
		assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().addDataPageInfo();");

		// Any behavior marks an action as configured, a click event sets the click flag, and a
		// deleteRow action makes the generated code compute the repeat index; both tests ignore
		// case.
		while(behaviorPropIter.hasNext()){
		    hasActionConfigured = true;
			ClipboardProperty behaviorProp = (ClipboardProperty) behaviorPropIter.next();
			if ((behaviorProp.getPageValue().getString("pyEvent")).equalsIgnoreCase("click"))
    		    isClickBehaviorConfigured = true;

			if ((behaviorProp.getPageValue().getString("pyAction")).equalsIgnoreCase("deleteRow"))
                isDeleteItemBehavior = true;
		}

		// For deleteRow, an all-digit saved "index" is reformatted through PRNumberFormat; any
		// other value is kept as read.
		assembler.emitln("String repeatIndx = \"\";");
		if(isDeleteItemBehavior){
			assembler.emitln("repeatIndx = tools.getSaveValue(\"index\");");
			assembler.emitln("if(repeatIndx != null && repeatIndx.matches(\"^[0-9]+$\"))");
			assembler.emitln("repeatIndx = PRNumberFormat.format(null,\"\",false, null, Integer.parseInt(repeatIndx));");
		}

		// Declared before registerDisabledAndRequiredWhen and before generateIconProperties tests
		// it to set pyDisabled.
		assembler.emitln("boolean disable = false;");

		registerDisabledAndRequiredWhen(modePage, 1, true);

		if (!"".equals(pyTooltip)) {
			assembler.emitln("String pyTooltip = \"\";");
			// Registered with .pyActionPrompt as its localization reference.
			registerPropertyReference(modePage, pyTooltip, ".pyActionPrompt", bLocalize, "pyTooltip");
			genPropInModePage(1, UIComponentConstants.PYTOOLTIP.getNormalizedName(), "pyTooltip");
		}

		String pyHelperTextType = modePage.getStringIfPresent("pyHelperTextType");
		if (pyHelperTextType != null) {
			genPropInModePage(1, UIComponentConstants.PYHELPERTEXTTYPE.getNormalizedName(), quoteStr(pyHelperTextType));
		}
		// Both flags are written only when true, so a cell without behaviors carries neither
		// property.
		if(hasActionConfigured)
			genPropInModePage(1, UIComponentConstants.PYHASACTIONCONFIGURED.getNormalizedName(), quoteStr(hasActionConfigured + ""));
		if (isClickBehaviorConfigured)
			genPropInModePage(1, UIComponentConstants.ISCLICKBEHAVIORCONFIGURED.getNormalizedName(), quoteStr(isClickBehaviorConfigured + ""));

		generateIconProperties(cellPage, modePage, bLocalize);
		endControlPrivilege(modePage);
	   	endTemplateGeneration("pxIcon", modePage);
	    assembler.emitln("} else {").increaseIndent();
	    TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol","pzGenerateIcon", new Object[]{cellPage,modePage,new StringBuffer(),Boolean.valueOf(bLocalize),pyGenJava});
	    assembler.emitln("}");
	}
}
