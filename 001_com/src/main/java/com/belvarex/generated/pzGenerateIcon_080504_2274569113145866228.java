/*
 * Generates the code for an icon control. It reads the control's configuration from modePage and
 * the surrounding layout pages, and writes Java source text through the IAssemblyStreamSupport
 * stored as "pyFUAInstance" on pyGenJava; that emitted code appends the icon's HTML when it later
 * runs. One of five icon-source branches fills two buffers, enabledIcon and disabledIcon. The tail
 * of the method then decides which buffer reaches the assembler, according to the privilege,
 * disabled and when settings, and closes the markup. Some statements go to the assembler directly,
 * such as the buttonUID, pyFormatValue, hrefValue and tooltip text declarations; they are added
 * before either buffer, so the emitted declarations come before the icon code that uses them.
 * Calls to other library functions go through small private helpers that resolve each target
 * lazily through a bootstrap method handle and cache it in one slot of the nested Linkage table.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.Base64Util;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.imageio.ImageIO;

/**
 * Exposes the icon generator through the Function interface. The class holds no instance state, so
 * invoke only unpacks its argument array and forwards it to the static method.
 */
public class pzGenerateIcon_080504_2274569113145866228 extends pega_uiengine_pzcontrol implements Function
{

  /**
   * Logger named after the parent class rather than this one; it is used only when opening the
   * image record fails with a DatabaseException.
   */
  private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);

  /**
   * Arguments are positional: cell page, mode page, a StringBuffer, the localize flag and the
   * generator page. The fourth must be a Boolean, since it is unboxed and a null there throws
   * NullPointerException; a wrong type at any position throws ClassCastException. The result is
   * null because all output goes to the assembler.
   */
  public Object invoke(Object[] args) throws Exception {
    pzGenerateIcon08_05_04((ClipboardPage) args[0], (ClipboardPage) args[1], (StringBuffer) args[2], ((Boolean) args[3]).booleanValue(), (ClipboardPage) args[4]);
    return null;
  } // end of invoke(Object[])
    
  /**
   * Everything here runs at generation time: each tools.appendString seen inside a string literal
   * becomes part of the emitted code, not output now. The order is: gather configuration, detect
   * the layout context, emit the buttonUID, pyFormatValue and hrefValue declarations, and build
   * the two icon buffers for the chosen source. It then emits the read-only guard and tooltip
   * text, emits one or both buffers under the privilege and disabled conditions, closes the tags
   * and adds optional script includes. Local variables named like emitted ones, such as hrefValue
   * and pyFormatValue, are separate: the local ones steer generation, the emitted ones hold
   * render-time values.
   */
  @SuppressWarnings({"unchecked","unused","rawtypes"})

  	public static final void pzGenerateIcon08_05_04( ClipboardPage cellPage , ClipboardPage modePage , StringBuffer aDocument , boolean bLocalize , ClipboardPage pyGenJava ) { 

	// The thread's PublicAPI is used at generation time for parameters such as bDesignMode, for
	// the database lookup of image records and for creating behavior pages; the emitted code uses
	// its own tools variable at render time.
	PRThread thrHandle = ThreadContainer.get();
	PublicAPI tools    = thrHandle.getPublicAPI();
	// Stays null until it is read from pyGenJava further down; no assembler call in this method
	// comes before that point.
	IAssemblyStreamSupport assembler=null;
	String pyIconSource = modePage.getString("pyIconSource");
	String pyCannedIcon = modePage.getString("pyCannedIconNew");
	String pyTooltip = modePage.getString("pyTooltip");
	String pyPrivilege      = modePage.getStringIfPresent("pyPrivilege");
	String pyWhenNotMet		= modePage.getStringIfPresent("pyWhenNotMet");
	// Chooses between the enabled and disabled icon near the end; combined with a non-empty
	// pyDisabledWhen, the choice is made at render time instead of being fixed.
	boolean pyDisabled		= modePage.getProperty("pyDisabled").toBoolean();
	String pyDisabledWhen	= modePage.getStringIfPresent("pyDisabledWhen");
	// Matters only together with pyDisabled and a non-empty pyDisabledWhen. In that case the whole
	// icon is wrapped in the client when div, which is opened and closed near the end.
	boolean bRunOnClient	= modePage.getProperty("pyRunOnClient").toBoolean();
	String pyImage = modePage.getString("pyImage");
	String pyImageSize  = modePage.getString("pyImageSize");
	// Width and height stay as text because they are pasted verbatim into emitted statements such
	// as pyIconWidth = 32;. Only the image branch parses them with Integer.parseInt, and there a
	// non-numeric custom value throws NumberFormatException, which that branch's DatabaseException
	// handler does not catch.
	String imageWidth=modePage.getStringIfPresent("pyWidth"); 
	String imageHeight=modePage.getStringIfPresent("pyHeight");
	// One-based position of the frame within a sprite image; positions 1 and below give no
	// horizontal offset in the sprite branch.
	int pyImagePosition = modePage.getInteger("pyImagePosition");
		// Alternative render-time code for the same icon: enabledIcon for the active state and
		// disabledIcon for the inactive one. Exactly one source branch fills them, the tooltip
		// section may append attribute code to both, and the tail decides which of them is
		// emitted.
		StringBuffer enabledIcon = new StringBuffer();
		StringBuffer disabledIcon = new StringBuffer();
		boolean isDeleteItemBehavior = false;
		// Both flags steer the closing markup at the end. bUseIconClass is set only by the
		// styleclass branch and selects </i> over </a>. bCheckSpriteImg marks an image-source
		// sprite, whose markup is an anchor with a background rather than an img element.
		boolean bUseIconClass=false;
		boolean bCheckSpriteImg=false;
		boolean isDynamicLayout = false;
		// Computed once with an empty action and spliced into every opening tag of both buffers,
		// so the enabled and disabled variants carry the same automation attribute.
		String automationID = invokeGenerateAutomationId(cellPage, "");
		String pyFormatType = modePage.getString("pyFormatTypeActionable");
		String pyFormatValue = modePage.getString("pyFormatValue");
		// Local marker, not the link itself. It starts as "#" and is cleared to "" only when the
		// format type is not email, tel or url, so each later !"".equals(hrefValue) test means a
		// link format is configured. Inside emitted strings, hrefValue names the render-time
		// variable that holds the real link.
		String hrefValue = "#";
		boolean isAddItemBehavior = false;
		// Climbs six property levels from the cell up to the section body property. Each step
		// dereferences the previous result, so the cell must sit within that full nesting for
		// these lines to succeed.
		ClipboardProperty cp_thisCell=cellPage.getParentProperty();
		ClipboardProperty cp_pyCells=cp_thisCell.getParentProperty();
		ClipboardProperty cp_thisRow=cp_pyCells.getParentProperty();
		ClipboardProperty cp_pyRows=cp_thisRow.getParentProperty();
		ClipboardProperty  cp_pyTable=cp_pyRows.getParentProperty();
		ClipboardProperty  cp_pySectionBody=cp_pyTable.getParentProperty();
		// isSrcTypRD becomes true for a vertical repeating body sourced by a Report Definition.
		// pyIsSprite is set from the image record in the image branch, and it also decides whether
		// the tooltip section adds alt attributes.
		boolean isSrcTypRD = false;
		boolean pyIsSprite = false;
		
    	//To find if the parent section is a simple layout or not
    	try{
    	// Walks up parent pages to the first Embed-Harness-SectionBody page. If there is none, the
    	// loop ends with null and the getString call below throws. The empty catch swallows that
    	// exception, so isDynamicLayout stays false.
    	ClipboardPage propLayoutPage=cellPage;
    	while(propLayoutPage != null && !"Embed-Harness-SectionBody".equals(propLayoutPage.getString("pxObjClass")))
     	propLayoutPage=propLayoutPage.getParentPage();
    	// A SIMPLELAYOUT body, compared ignoring case, lets the property, exturl and image
    	// branches omit the inline width and height style when the size mode is auto.
    	if((propLayoutPage.getString("pyBodyType")).equalsIgnoreCase("SIMPLELAYOUT"))
    	 isDynamicLayout = true;		
		}catch(Exception dl_ex){}
		
		// A legacy pyCannedIcon value is migrated onto the mode page: "other" switches the source
		// to image, and any other non-empty value is copied into pyCannedIconNew. Both this page and the
		// local variables are updated, so later reads agree.
		String pyCannedIconOld = modePage.getProperty("pyCannedIcon").getStringValue().trim();
		if ("other".equals(pyCannedIconOld))
		{
			modePage.getProperty("pyIconSource").setValue("image");
			pyIconSource = "image";
		}
		else if (!"".equals(pyCannedIconOld))
		{
			modePage.getProperty("pyCannedIconNew").setValue(pyCannedIconOld);
			pyCannedIcon = pyCannedIconOld;
		}
		//To find whether the parent section body is a vertical repeating layout sourced by a Report Definition
		try{
		// Any exception while reading the three body properties is swallowed and leaves isSrcTypRD
		// false; the read-only guard emitted later then never hides the icon.
		if(cp_pySectionBody!=null){
			ClipboardPage pg_pySectionBody = cp_pySectionBody.getPageValue();
			String bodyType = pg_pySectionBody.getString("pyBodyType");
			String repeatingDirection = pg_pySectionBody.getString("pyRepeatDirection"); // Vertical or Horizontal
			String sourceType=pg_pySectionBody.getString("pySourceType");
			// Example: pyBodyType "Repeating", pyRepeatDirection "vertical" and pySourceType
			// "report definition" give true, since all three tests ignore case; a horizontal
			// repeat gives false.
			isSrcTypRD= (bodyType.equalsIgnoreCase("REPEATING") && (repeatingDirection.equalsIgnoreCase("Vertical") && sourceType.equalsIgnoreCase("Report Definition")))?true:false;
		}
		}catch(Exception grid_ex){}

		// Each behavior entry sets hasActionConfigured, so it is true whenever the list is
		// non-empty. The click and action flags feed cursor styling, the smart info include, the
		// delete-row index logic and the read-only guard below.
		ClipboardProperty behaviorProps = modePage.getProperty("pyBehaviors");
		Iterator behaviorPropIter = behaviorProps.iterator();
		boolean showSmartInfo = false;
		boolean isClickBehaviorConfigured = false;
		boolean hasActionConfigured = false;
		// The assembler must be stored as "pyFUAInstance" on the generator page. Everything
		// emitted below goes through it, and the icon buffers are handed to it only near the end.
		assembler = (IAssemblyStreamSupport)pyGenJava.getObject("pyFUAInstance");
		// Finds the nearest enclosing Section or Harness rule page, starting from the cell's
		// parent. Its pyStreamName is the first part of the unique button name built below, so the
		// search must find a page for that statement to succeed.
		ClipboardPage propSectionPage = cellPage.getParentPage();
		while(propSectionPage != null && !"Rule-HTML-Section".equals(propSectionPage.getString("pxObjClass")) && !"Rule-HTML-Harness".equals(propSectionPage.getString("pxObjClass")))
		{
			propSectionPage = propSectionPage.getParentPage();
		}
			//Button UID - start
			assembler.addCode("\n		 String referenceString = tools.getStepPage().getReference();");
			// For a parameterized declarative page, the emitted code replaces the page reference
			// with pzPageNameBase, so the unique name does not depend on the parameter values.
			assembler.addCode("\n		 boolean isParameterizedDeclarePage =  pega.getDeclarativePageUtils().isParameterizedDPName(referenceString);");
			assembler.addCode("\n		 if(isParameterizedDeclarePage){ referenceString = tools.getStepPage().getString(\"pzPageNameBase\"); }");
			// Worked example: stream name MySection and cell id 4 emit String buttonUID =
			// "name='MySection_"+ referenceString+ "_4'"; with referenceString pyWorkPage at
			// render time, the attribute becomes name='MySection_pyWorkPage_4'. The source
			// branches append buttonUID to their enabled markup unless pxAvoidUniqueAttribute is
			// "true".
			assembler.addCode(new StringBuilder().append("\n		 String buttonUID = \"name='").append(propSectionPage.getString("pyStreamName")).append("_\"+ referenceString+ \"_").append(cellPage.getString("pyCellId")).append("'\";").toString());
			//Button UID - end
		while (behaviorPropIter.hasNext())
		{
			hasActionConfigured = true;
			ClipboardProperty behaviorProp = (ClipboardProperty) behaviorPropIter.next();
			// Event and action names are compared ignoring case. Only a click event sets
			// isClickBehaviorConfigured; without one, the enabled markup later gets the
			// cursordefault class.
			if((behaviorProp.getPageValue().getString("pyEvent")).equalsIgnoreCase("click"))
				isClickBehaviorConfigured = true;

			if ((behaviorProp.getPageValue().getString("pyAction")).equalsIgnoreCase("showSmartInfo"))
			{
				showSmartInfo = true;
			}
			// deleteRow and addRow both feed isAddorDel for the read-only guard; deleteRow also
			// makes the emitted code read the row index that is appended to the tooltip text.
			if ((behaviorProp.getPageValue().getString("pyAction")).equalsIgnoreCase("deleteRow"))
			{
				isDeleteItemBehavior = true;
			}
			if ((behaviorProp.getPageValue().getString("pyAction")).equalsIgnoreCase("showMenu"))
			{
			}
			if ((behaviorProp.getPageValue().getString("pyAction")).equalsIgnoreCase("addRow"))
			{
				isAddItemBehavior = true;
			}
		}
		// The include helper returns a name that is emitted followed by "();", so the emitted code
		// calls the smart info include before the icon markup.
		if (showSmartInfo)
		{
		assembler.addCode("\n		").append(invokeSmartInfoInclude("siIncludes", "smartinfopopupinclude", "NoInput", "Rule-HTML-Fragment", true, null, pyGenJava)).append("();");
		}

		// The emitted pyFormatValue is declared unconditionally and is empty by default, because
		// the emitted hrefValue statements below may read it even when no format value is
		// configured.
		assembler.addCode("\n		 String pyFormatValue = \"\";");
		// Builds the right-hand side of pyFormatValue= ... and ends it with the lone semicolon
		// emitted at the end of this block. There are four cases: localized property, localized
		// literal, unlocalized property and unlocalized literal. Property references become
		// tools.getProperty(...) lookups evaluated at render time.
		if( !(pyFormatValue.equals("")) ){
			assembler.addCode("\n		 pyFormatValue=");
			if(bLocalize)
			{	
				if (!isLiteralFormatValue(pyFormatValue))
				{
					// Reference validation runs only in design mode and only at generation time;
					// it does not change what is emitted.
					if ("true".equals(tools.getParamValue("bDesignMode")))
					{
						pzValidatePropRef(pyFormatValue, modePage, tools);
					}
					// When localization is skipped for this field, the raw property value is used;
					// otherwise the value goes through getLocalizedTextForString with the
					// .pyCaption field and FMT_NORMAL.
					if (!skipLocalizationFormatValue(modePage.getParentProperty(), pyFormatValue))
					{
						assembler.addCode(new StringBuilder().append("\n		").append("tools.getLocalizedTextForString(\".pyCaption\",tools.getProperty(\"").append(pyFormatValue).append("\").getStringValue(),StreamBuilder.FMT_NORMAL)").toString());
					}
					else
					{
						assembler.addCode(new StringBuilder().append("\n		").append("tools.getProperty(\"").append(pyFormatValue).append("\").getStringValue()").toString());
					}
				}
				else
				{
					if ("true".equals(tools.getParamValue("bDesignMode")) && isLiteralFormatValueQuoted(pyFormatValue))
					{
						pzValidateFieldValue(".pyCaption", pyFormatValue, modePage, tools);
					}
					// The regex removes one pair of surrounding double quotes. For example, the
					// quoted configuration "Call us" becomes
					// tools.getLocalizedTextForString(".pyCaption","Call
					// us",StreamBuilder.FMT_NORMAL). An unquoted literal passes through unchanged
					// and is placed inside the emitted quotes as it is.
					assembler.addCode(new StringBuilder().append("\n		").append("tools.getLocalizedTextForString(\".pyCaption\",\"").append(pyFormatValue.replaceAll("^\"(.*)\"$", "$1")).append("\",StreamBuilder.FMT_NORMAL)").toString());
				}
			}
			else
			{
				if (!isLiteralFormatValueUnlocalized(pyFormatValue))
				{
					if ("true".equals(tools.getParamValue("bDesignMode")))
					{
						pzValidatePropRef(pyFormatValue, modePage, tools);
					}
					assembler.addCode(new StringBuilder().append("\n		").append("tools.getProperty(\"").append(pyFormatValue).append("\").getStringValue()").toString());
				}
				else
				{
					assembler.addCode(new StringBuilder().append("\n		").append(pyFormatValue.replaceAll("^\"(.*)\"$", "$1")).toString());
				}
			}
			assembler.addCode("\n		;");
		}
		assembler.addCode("\n		String hrefValue = \"\";");
		// The emitted link is built from the render-time pyFormatValue after crossScriptingFilter.
		// Email adds a mailto: prefix, tel adds a tel: prefix, and url uses the filtered value as
		// it is; a value v under tel yields tel:v.
		if("email".equals(pyFormatType)){
		 assembler.addCode("\n		hrefValue = \"mailto:\"+StringUtils.crossScriptingFilter(pyFormatValue);");
		}else if("tel".equals(pyFormatType)){
		 assembler.addCode("\n		hrefValue = \"tel:\"+StringUtils.crossScriptingFilter(pyFormatValue);");
		}else if ("url".equals(pyFormatType)){
		 assembler.addCode("\n		hrefValue = StringUtils.crossScriptingFilter(pyFormatValue);");
		}
		else{
			// Any other format type clears the local marker. That removes anchor wrapping from
			// every branch and lets pzGenerateControlAction add the configured actions to the icon
			// itself; the emitted hrefValue stays "" in this case.
			hrefValue = "";
		}
		// Used only by the image branch, which fills these keys both to check that the image rule
		// exists and to open its record.
		HashStringMap instanceKeys = new HashStringMap();
		ClipboardPage rule = null;
		// Declared for every source because the property branch's markup references it; only that
		// branch gives it a data-propref value, and only when bRDLShowDetails is "true".
		assembler.addCode("\n		String proprefAttr = \"\";");
		//If selected icon source is Property
		if (pyIconSource.equalsIgnoreCase("property"))
		{
			// Everything in this branch runs at render time. The property's value is known only
			// then, so the emitted code works out the image's location and size itself instead of
			// computing them here.
			String pyIconProperty = modePage.getString("pyIconProperty");
					//Build enabled icon
			enabledIcon.append("\n		int pyIconWidth = 0;");
			enabledIcon.append("\n		int pyIconHeight = 0;");
			enabledIcon.append("\n		boolean isImgSrcUrl = false;");
			enabledIcon.append("\n		ClipboardPage imagePage = null;");
			enabledIcon.append("\n		HashStringMap instanceKeys = new HashStringMap();");
			enabledIcon.append(new StringBuilder().append("\n		String imgurl = tools.getProperty(\"").append(pyIconProperty).append("\").getStringValue();").toString());
			// With bRDLShowDetails "true", the wrapper gets a data-propref attribute holding the
			// property's entry handle.
			enabledIcon.append("\n		if(tools.getParamValue(\"bRDLShowDetails\") != null && \"true\".equals(tools.getParamValue(\"bRDLShowDetails\"))){");
			enabledIcon.append(new StringBuilder().append("\n			String strEntryHandle = tools.getProperty(\"").append(pyIconProperty).append("\").getEntryHandle();").toString());
			enabledIcon.append("\n			proprefAttr = \"data-propref='\"+strEntryHandle+\"'\";");
			enabledIcon.append("}");
			enabledIcon.append("\n		java.net.URL imgurl_ext  = null;");
			enabledIcon.append("\n		 try{ imgurl_ext  = new java.net.URL(imgurl);");
			enabledIcon.append("\n		 isImgSrcUrl =true;}catch(Exception imge){}");
			enabledIcon.append("\n		if(isImgSrcUrl) {");
			enabledIcon.append("java.awt.image.BufferedImage iicon = null;");
			// The custom size counts only when both width and height are set; otherwise the image
			// is read to measure it. Example: custom with width 32 and an empty height falls back
			// to reading the image, while custom with 32 and 24 emits pyIconWidth = 32;
			// pyIconHeight = 24; and reads nothing.
			if (!pyImageSize.equalsIgnoreCase("custom") || imageWidth.equals("") || imageHeight.equals(""))
			{
				enabledIcon.append("try {iicon = javax.imageio.ImageIO.read(imgurl_ext);");
				enabledIcon.append("} catch (java.io.IOException e) {}");
				enabledIcon.append("\n		if(iicon!=null){");
				enabledIcon.append("\n");
				enabledIcon.append("		pyIconWidth = iicon.getWidth();");
				enabledIcon.append("\n		pyIconHeight = iicon.getHeight();");
				enabledIcon.append("\n		}");
			}else {			
				enabledIcon.append(new StringBuilder().append("\n		pyIconWidth = ").append(imageWidth).append(";").toString());
				enabledIcon.append(new StringBuilder().append("\n		pyIconHeight = ").append(imageHeight).append(";").toString());
			}
			enabledIcon.append("\n		}");
			enabledIcon.append("\n		else {");
			// Path parsing, e.g. imgurl myapp/images/logo.png: appName is myapp, imageName is logo
			// (between the last slash and the last dot) and the extension is png. Without a slash,
			// appName stays webwb and the name starts at index 0. Without a dot, the substring
			// call throws, the emitted catch ignores it, and the keys get no file name or type.
			enabledIcon.append("\n		String[] imgSrcSplit = imgurl.split(\"/\");");
			enabledIcon.append("\n		String appName = \"webwb\";");
			enabledIcon.append("\n		if(imgurl.lastIndexOf(\"/\") != -1){");
			enabledIcon.append("\n\t\t\tappName = imgSrcSplit[0];}");
			enabledIcon.append("\n\t\ttry{");
			enabledIcon.append("\n\t\tString imageName = imgurl.substring(imgurl.lastIndexOf(\"/\")+1,imgurl.lastIndexOf(\".\"));");
			enabledIcon.append("\n\t\tString extension = imgurl.substring(imgurl.lastIndexOf(\".\")+1);");
			enabledIcon.append("\n\t\tinstanceKeys.putString(\"pyFileName\",imageName);");
			enabledIcon.append("\n		instanceKeys.putString(\"pyFileType\",extension);");
			enabledIcon.append("\n\t\t}catch(Exception e){}");
			enabledIcon.append("\n\t\tinstanceKeys.putString(\"pyApplicationName\", appName);");
			enabledIcon.append("\n\t\tinstanceKeys.putString(\"pxObjClass\",\"Rule-File-Binary\");");
			// In the record and inline-data paths, the custom size is written before the record is
			// opened, and the size read below runs only under auto. A size mode that is neither
			// auto nor a complete custom size therefore leaves both dimensions at 0, and the
			// unsized markup is used.
			if (pyImageSize.equalsIgnoreCase("custom") && !imageWidth.equals("") && !imageHeight.equals(""))
			{
				enabledIcon.append(new StringBuilder().append("\n		pyIconWidth = ").append(imageWidth).append(";").toString());
				enabledIcon.append(new StringBuilder().append("\n		pyIconHeight = ").append(imageHeight).append(";").toString());
			}
										
			// A failed open is ignored and leaves imagePage null, which moves the emitted code on
			// to the comma test for inline data.
			enabledIcon.append("\n\t\ttry{imagePage = tools.getDatabase().open(instanceKeys,false);}catch(Exception e){}");
			enabledIcon.append("\n		if(imagePage != null) {");
			enabledIcon.append("\n		byte[] imgBytes = Base64Util.decodeToByteArray(imagePage.getString(\"pyFileSource\"));");
			enabledIcon.append("java.awt.image.BufferedImage iicon = null;");
			if (pyImageSize.equalsIgnoreCase("auto"))
			{
				enabledIcon.append("try {iicon = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(imgBytes));");
				enabledIcon.append("} catch (java.io.IOException e) {}");
				enabledIcon.append("\n		if(iicon!=null){");
				enabledIcon.append("\n");
				enabledIcon.append("		pyIconWidth = iicon.getWidth();");
				enabledIcon.append("\n		pyIconHeight = iicon.getHeight();");
				enabledIcon.append("\n		}");
			}
			enabledIcon.append("\n		}");
			enabledIcon.append("\n		else{");
			// Only a value containing a comma is treated as inline data; for a value shaped like
			// data:image/png;base64,<payload>, only <payload> is decoded. A value that has neither
			// a record nor a comma ends with both sizes at 0.
			enabledIcon.append("\n			if(imgurl.indexOf(\",\") != -1){");
			enabledIcon.append("\n		String slicedImgUrl = imgurl.substring(imgurl.indexOf(\",\")+1);");
			enabledIcon.append("\n		byte[] imgBytes = Base64Util.decodeToByteArray(slicedImgUrl);");
			enabledIcon.append("java.awt.image.BufferedImage iicon = null;");
			if (pyImageSize.equalsIgnoreCase("auto"))
			{
				enabledIcon.append("try {iicon = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(imgBytes));");
				enabledIcon.append("} catch (java.io.IOException e) {}");
				enabledIcon.append("\n		if(iicon!=null){");
				enabledIcon.append("\n");
				enabledIcon.append("		pyIconWidth = iicon.getWidth();");
				enabledIcon.append("\n		pyIconHeight = iicon.getHeight();");
				enabledIcon.append("\n		}");
			}
			enabledIcon.append("\n		}");
			enabledIcon.append("\n		}");
			enabledIcon.append("\n		}");
			// Either dimension being non-zero selects the sized wrapper with an inline width and
			// height. Both being zero, as when nothing could be measured, selects the unsized
			// wrapper in the else part below.
			enabledIcon.append("\n		if(pyIconWidth != 0 || pyIconHeight !=0){");
			if(!"".equals(hrefValue)){
				// The enabled anchor carries the runtime link in href, with an empty href_original
				// and tabindex -1, which takes the anchor itself out of the keyboard tab order.
				enabledIcon.append("\n		tools.appendString(\"<a href='\"+hrefValue+\"' href_original='' tabindex='-1' fromicon\");");
					if ("url".equals(pyFormatType)){
					enabledIcon.append("\n		tools.appendString(\" target='_blank'\");");
				}
				enabledIcon.append("\n		tools.appendString(\">\");");
			}
			// In a simple layout with auto size, the wrapper gets no inline size; any other
			// combination pins the measured or custom size in pixels.
			if (isDynamicLayout && pyImageSize.equalsIgnoreCase("auto"))
			{
				enabledIcon.append(new StringBuilder().append("\n		"+"tools.appendString(\"<i class='icons' \"+proprefAttr+\" ><img ").append(automationID).append(" data-ctl='Icon'  \");").toString());
			} else {
				enabledIcon.append(new StringBuilder().append("\n		"+"tools.appendString(\"<i class='icons' \"+proprefAttr+\" style='width:\"+pyIconWidth+\"px;height:\"+pyIconHeight+\"px;'><img ").append(automationID).append(" data-ctl='Icon'  \");").toString());
			}
			enabledIcon.append("tools.appendString(\"src='\");");
			// Image with empty source
			enabledIcon.append("\n		if(imgurl!=null && (\"\").equals(imgurl)){");
			enabledIcon.append("\n\ttools.appendString(\"'\");");
			enabledIcon.append("\n		}else{");
			enabledIcon.append("tools.appendString((pega_uiengine_offlinesupport.pzIsForOfflineTemplate()) ? pega_uiengine_offlinesupport.pzGetBase64Encoding(StringUtils.crossScriptingFilter(imgurl)) : StringUtils.crossScriptingFilter(imgurl));");
			enabledIcon.append("tools.appendString(\"'\");}");
			// The unique name attribute is skipped only when the pxAvoidUniqueAttribute parameter
			// is exactly "true" at render time.
			enabledIcon.append("if(!\"true\".equals(tools.getParamValue(\"pxAvoidUniqueAttribute\")))");
			enabledIcon.append("tools.appendString(buttonUID);");
			enabledIcon.append("\n		}");
			enabledIcon.append("\n		else{");
			if(!"".equals(hrefValue)){
				enabledIcon.append("\n		tools.appendString(\"<a href='\"+hrefValue+\"' href_original='' tabindex='-1' fromicon\");");
					if ("url".equals(pyFormatType)){
					enabledIcon.append("\n		tools.appendString(\" target='_blank'\");");
				}
				enabledIcon.append("\n		tools.appendString(\">\");");
			}
			enabledIcon.append(new StringBuilder().append("\n		tools.appendString(\"<i class='icons' \"+proprefAttr+\"><img ").append(automationID).append(" data-ctl='Icon' \"); ").toString());
			enabledIcon.append("tools.appendString(\" src='\");");
			enabledIcon.append("\n		if(imgurl!=null && (\"\").equals(imgurl)){");
			enabledIcon.append("\n\ttools.appendString(\"'\");");
			enabledIcon.append("\n		}else{");
			enabledIcon.append("tools.appendString((pega_uiengine_offlinesupport.pzIsForOfflineTemplate()) ? pega_uiengine_offlinesupport.pzGetBase64Encoding(imgurl) : StringUtils.crossScriptingFilter(imgurl));");
			enabledIcon.append("tools.appendString(\"'\");}");
			enabledIcon.append("if(!\"true\".equals(tools.getParamValue(\"pxAvoidUniqueAttribute\")))");
			enabledIcon.append("tools.appendString(buttonUID);");
			enabledIcon.append("\n		}");
			// Any configured behavior makes the img focusable with role link. This attribute, and
			// the cursordefault class further down, are appended after both size cases close, so
			// they land on whichever img tag was opened.
			if (hasActionConfigured)
			{
				enabledIcon.append("\n\t\ttools.appendString(\"tabindex='0' role='link' \");");
			}
				//Build disabled icon
			disabledIcon.append("\n		int pyIconWidth = 0;");
			disabledIcon.append("\n		int pyIconHeight = 0;");
			disabledIcon.append("\n		boolean isImgSrcUrl = false;");
			disabledIcon.append("\n		ClipboardPage imagePage = null;");
			disabledIcon.append("\n		HashStringMap instanceKeys = new HashStringMap();");
			disabledIcon.append(new StringBuilder().append("\n		String imgurl = tools.getProperty(\"").append(pyIconProperty).append("\").getStringValue();").toString());
			disabledIcon.append("\n		java.net.URL imgurl_ext  = null;");
			disabledIcon.append("\n		 try{ imgurl_ext  = new java.net.URL(imgurl);");
			disabledIcon.append("\n		 isImgSrcUrl =true;}catch(Exception imge){}");
			disabledIcon.append("\n		if(isImgSrcUrl) {");
			disabledIcon.append("java.awt.image.BufferedImage iicon = null;");
			disabledIcon.append("try {iicon = javax.imageio.ImageIO.read(imgurl_ext);");
			disabledIcon.append("} catch (java.io.IOException e) {}");
			disabledIcon.append("\n		if(iicon!=null){");
			disabledIcon.append("\n");
			disabledIcon.append("		pyIconWidth = iicon.getWidth();");
			disabledIcon.append("\n		pyIconHeight = iicon.getHeight();");
			disabledIcon.append("\n		}");
			disabledIcon.append("\n		}");
			disabledIcon.append("\n		else {");
			disabledIcon.append("\n		String[] imgSrcSplit = imgurl.split(\"/\");");
			disabledIcon.append("\n		String appName = \"webwb\";");
			disabledIcon.append("\n		if(imgurl.lastIndexOf(\"/\") != -1){");
			disabledIcon.append("\n\t\t\tappName = imgSrcSplit[0];}");
			disabledIcon.append("\n\t\ttry{");
			disabledIcon.append("\n\t\tString imageName = imgurl.substring(imgurl.lastIndexOf(\"/\")+1,imgurl.lastIndexOf(\".\"));");
			disabledIcon.append("\n\t\tString extension = imgurl.substring(imgurl.lastIndexOf(\".\")+1);");
			disabledIcon.append("\n\t\tinstanceKeys.putString(\"pyFileName\",imageName);");
			disabledIcon.append("\n		instanceKeys.putString(\"pyFileType\",extension);");
			disabledIcon.append("\n\t\t}catch(Exception e){}");
			disabledIcon.append("\n\t\tinstanceKeys.putString(\"pyApplicationName\", appName);");
			disabledIcon.append("\n\t\tinstanceKeys.putString(\"pxObjClass\",\"Rule-File-Binary\");");
			if (pyImageSize.equalsIgnoreCase("custom") && !imageWidth.equals("") && !imageHeight.equals(""))
			{
				disabledIcon.append(new StringBuilder().append("\n		pyIconWidth = ").append(imageWidth).append(";").toString());
				disabledIcon.append(new StringBuilder().append("\n		pyIconHeight = ").append(imageHeight).append(";").toString());
			}
										
			disabledIcon.append("\n\t\ttry{imagePage = tools.getDatabase().open(instanceKeys,false);}catch(Exception e){}");
			disabledIcon.append("\n		if(imagePage != null) {");
			disabledIcon.append("\n		byte[] imgBytes = Base64Util.decodeToByteArray(imagePage.getString(\"pyFileSource\"));");
			disabledIcon.append("java.awt.image.BufferedImage iicon = null;");
			disabledIcon.append("try {iicon = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(imgBytes));");
			disabledIcon.append("} catch (java.io.IOException e) {}");
			if (pyImageSize.equalsIgnoreCase("auto"))
			{
				disabledIcon.append("\n		if(iicon!=null){");
				disabledIcon.append("\n");
				disabledIcon.append("		pyIconWidth = iicon.getWidth();");
				disabledIcon.append("\n		pyIconHeight = iicon.getHeight();");
				disabledIcon.append("\n		}");
			}
			disabledIcon.append("\n		}");
			disabledIcon.append("\n		else{");
			disabledIcon.append("\n			if(imgurl.indexOf(\",\") != -1){");
			disabledIcon.append("\n		String slicedImgUrl = imgurl.substring(imgurl.indexOf(\",\")+1);");
			disabledIcon.append("\n		byte[] imgBytes = Base64Util.decodeToByteArray(slicedImgUrl);");
			disabledIcon.append("java.awt.image.BufferedImage iicon = null;");
			if (pyImageSize.equalsIgnoreCase("auto"))
			{
				disabledIcon.append("try {iicon = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(imgBytes));");
				disabledIcon.append("} catch (java.io.IOException e) {}");
				disabledIcon.append("\n		if(iicon!=null){");
				disabledIcon.append("\n");
				disabledIcon.append("		pyIconWidth = iicon.getWidth();");
				disabledIcon.append("\n		pyIconHeight = iicon.getHeight();");
				disabledIcon.append("\n		}");
			}
			disabledIcon.append("\n		}");
			disabledIcon.append("\n		}");
			disabledIcon.append("\n		}");
			disabledIcon.append("\n		if(pyIconWidth != 0 || pyIconHeight !=0){");
			if(!"".equals(hrefValue)){
				// Disabled anchors keep the runtime link in href_original while href points at #.
				disabledIcon.append("\n		tools.appendString(\"<a href_original='\"+hrefValue+\"' href='#' tabindex='-1' fromicon \");");
					if ("url".equals(pyFormatType)){
					disabledIcon.append("\n		tools.appendString(\" target='_blank'\");");
				}
								disabledIcon.append("\n		tools.appendString(\">\");");
			}
			disabledIcon.append(new StringBuilder().append("\n		tools.appendString(\"<i class='icons' \"+proprefAttr+\" style='width:\"+pyIconWidth+\"px;height:\"+pyIconHeight+\"px;'><img  ").append(automationID).append("  href='#' href_original='' class='cursordefault' alt='' disabled='disabled' onclick_func='pd(event);' data-ctl='Icon' \"); ").toString());
			disabledIcon.append("tools.appendString(\" src=\"+");
			disabledIcon.append("((pega_uiengine_offlinesupport.pzIsForOfflineTemplate()) ? pega_uiengine_offlinesupport.pzGetBase64Encoding(StringUtils.crossScriptingFilter(imgurl)) : StringUtils.crossScriptingFilter(imgurl))");
			disabledIcon.append("+\" \");");
			disabledIcon.append("\n		}else{");
			if(!"".equals(hrefValue)){
				disabledIcon.append("\n		tools.appendString(\"<a href_original='\"+hrefValue+\"' href='#' tabindex='-1' fromicon \");");
					if ("url".equals(pyFormatType)){
					disabledIcon.append("\n		tools.appendString(\" target='_blank'\");");
				}
								disabledIcon.append("\n		tools.appendString(\">\");");
			}
			disabledIcon.append(new StringBuilder().append("\n		tools.appendString(\"<i class='icons' \"+proprefAttr+\"><img  ").append(automationID).append("  href='#' href_original='' class='cursordefault' alt='' disabled='disabled' onclick_func='pd(event);' data-ctl='Icon' \"); ").toString());
			disabledIcon.append("tools.appendString(\" src=\"+");
			disabledIcon.append("((pega_uiengine_offlinesupport.pzIsForOfflineTemplate()) ? pega_uiengine_offlinesupport.pzGetBase64Encoding(imgurl) :StringUtils.crossScriptingFilter(imgurl))");
			disabledIcon.append("+\" \");");
			disabledIcon.append("\n		}");
			// Without a click behavior, the enabled img gets the cursordefault class after its
			// other attributes.
			if (!isClickBehaviorConfigured)
			{
							enabledIcon.append("\n\t\t\ttools.appendString(\" class ='cursordefault' \");");
			}
		}
		else if (pyIconSource.equalsIgnoreCase("exturl"))
		{
			// One pair of surrounding double quotes is removed, so a quoted value "X" becomes X.
			// The result is pasted into emitted string literals as it stands.
			String pyExternalUrl = modePage.getString("pyExternalUrl");
			if(!pyExternalUrl.equals(""))
			pyExternalUrl = pyExternalUrl.replaceAll("^\"(.*)\"$", "$1");
			//Build enabled icon
			enabledIcon.append("\n		int pyIconWidth = 0;");
			enabledIcon.append("\n		int pyIconHeight = 0;");
			enabledIcon.append("\n		boolean isImgSrcUrl = false;");
			enabledIcon.append("\n		ClipboardPage imagePage = null;");
			enabledIcon.append("\n		HashStringMap instanceKeys = new HashStringMap();");
			enabledIcon.append("\n		java.net.URL imgurl_ext  = null;");
			// The external URL is fixed at generation time but still parsed at render time. If it
			// does not parse, isImgSrcUrl stays false, both sizes stay 0 and the unsized markup is
			// used.
			enabledIcon.append(new StringBuilder().append("\n		 try{ imgurl_ext  = new java.net.URL(\"").append(pyExternalUrl).append("\");").toString());
			enabledIcon.append("\n		 isImgSrcUrl =true;}catch(Exception imge){}");
			enabledIcon.append("\n		if(isImgSrcUrl) {");
			enabledIcon.append("java.awt.image.BufferedImage iicon = null;");
			// As in the property branch, only a custom size with both width and height set skips
			// reading the image over the URL.
			if (!pyImageSize.equalsIgnoreCase("custom") || imageWidth.equals("") || imageHeight.equals(""))
			{
				enabledIcon.append("try {iicon = javax.imageio.ImageIO.read(imgurl_ext);");
				enabledIcon.append("} catch (java.io.IOException e) {}");
				enabledIcon.append("\n		if(iicon!=null){");
				enabledIcon.append("\n");
				enabledIcon.append("		pyIconWidth = iicon.getWidth();");
				enabledIcon.append("\n		pyIconHeight = iicon.getHeight();");
				enabledIcon.append("\n		}");
			}
			else {
				enabledIcon.append(new StringBuilder().append("\n		pyIconWidth = ").append(imageWidth).append(";").toString());
				enabledIcon.append(new StringBuilder().append("\n		pyIconHeight = ").append(imageHeight).append(";").toString());
			}
			enabledIcon.append("\n		}");
			enabledIcon.append("\n		if(pyIconWidth != 0 || pyIconHeight !=0){");
			if(!"".equals(hrefValue)){
				enabledIcon.append("\n		tools.appendString(\"<a href='\"+hrefValue+\"' href_original='' tabindex='-1' fromicon\");");
					if ("url".equals(pyFormatType)){
					enabledIcon.append("\n		tools.appendString(\" target='_blank'\");");
				}
				enabledIcon.append("\n		tools.appendString(\">\");");
			}
			// A simple layout with auto size drops the inline size. The online src is the
			// configured URL itself and the offline template src is its base64 encoding, both
			// placed inside double quotes.
			if (isDynamicLayout && pyImageSize.equalsIgnoreCase("auto"))
			{		enabledIcon.append(new StringBuilder().append("\n		"+"tools.appendString(\"<i class='icons'><img  ").append(automationID).append("  data-ctl='Icon' \"); ").toString());
			} else {
			enabledIcon.append(new StringBuilder().append("\n		"+"tools.appendString(\"<i class='icons' style='width:\"+pyIconWidth+\"px;height:\"+pyIconHeight+\"px;'><img  ").append(automationID).append("  data-ctl='Icon' \"); ").toString());
			}
			enabledIcon.append("tools.appendString(\" src=\\\"\");");
			enabledIcon.append("\n		"+"if(pega_uiengine_offlinesupport.pzIsForOfflineTemplate()) {");
			enabledIcon.append(new StringBuilder().append("\n\t\t\ttools.appendString(pega_uiengine_offlinesupport.pzGetBase64Encoding(\"").append(pyExternalUrl).append("\"));").toString());
			enabledIcon.append("\n		"+"} else {");
			enabledIcon.append(new StringBuilder().append("\n\t\t\ttools.appendString(\"").append(pyExternalUrl).append("\");").toString());
			enabledIcon.append("\n		"+"}");
			enabledIcon.append("\n		"+"tools.appendString(\"\\\"\");");
			enabledIcon.append("if(!\"true\".equals(tools.getParamValue(\"pxAvoidUniqueAttribute\")))");
			enabledIcon.append("tools.appendString(buttonUID);");
			enabledIcon.append("\n		}else{");
			if(!"".equals(hrefValue)){
				enabledIcon.append("\n		tools.appendString(\"<a href='\"+hrefValue+\"' href_original='' tabindex='-1' fromicon\");");
					if ("url".equals(pyFormatType)){
					enabledIcon.append("\n		tools.appendString(\" target='_blank'\");");
				}
				enabledIcon.append("\n		tools.appendString(\">\");");
			}
			enabledIcon.append(new StringBuilder().append("\n		"+"tools.appendString(\"<i class='icons'><img  ").append(automationID).append("  data-ctl='Icon' \"); ").toString());
			enabledIcon.append("tools.appendString(\" src=\\\"\");");
			enabledIcon.append("\n		"+"if(pega_uiengine_offlinesupport.pzIsForOfflineTemplate()) {");
			enabledIcon.append(new StringBuilder().append("\n\t\t\ttools.appendString(pega_uiengine_offlinesupport.pzGetBase64Encoding(\"").append(pyExternalUrl).append("\"));").toString());
			enabledIcon.append("\n		"+"} else {");
			enabledIcon.append(new StringBuilder().append("\n\t\t\ttools.appendString(\"").append(pyExternalUrl).append("\");").toString());
			enabledIcon.append("\n		"+"}");
			enabledIcon.append("\n		"+"tools.appendString(\"\\\"\");");
			enabledIcon.append("if(!\"true\".equals(tools.getParamValue(\"pxAvoidUniqueAttribute\")))");
			enabledIcon.append("tools.appendString(buttonUID);");
			enabledIcon.append("\n		"+"}");
			// As in the other branches, any configured behavior makes the enabled img focusable
			// with role link.
			if (hasActionConfigured)
			{
				enabledIcon.append("\n\t\ttools.appendString(\"tabindex='0' role='link' \");");
			}
			//Build disabled icon
			disabledIcon.append("\n		int pyIconWidth = 0;");
			disabledIcon.append("\n		int pyIconHeight = 0;");
			disabledIcon.append("\n		boolean isImgSrcUrl = false;");
			disabledIcon.append("\n		ClipboardPage imagePage = null;");
			disabledIcon.append("\n		HashStringMap instanceKeys = new HashStringMap();");
			disabledIcon.append("\n		java.net.URL imgurl_ext  = null;");
			disabledIcon.append(new StringBuilder().append("\n		 try{ imgurl_ext  = new java.net.URL(\"").append(pyExternalUrl).append("\");").toString());
			disabledIcon.append("\n		 isImgSrcUrl =true;}catch(Exception imge){}");
			disabledIcon.append("\n		if(isImgSrcUrl) {");
			disabledIcon.append("java.awt.image.BufferedImage iicon = null;");
			if (!pyImageSize.equalsIgnoreCase("custom") || imageWidth.equals("") || imageHeight.equals(""))
			{
				disabledIcon.append("try {iicon = javax.imageio.ImageIO.read(imgurl_ext);");
				disabledIcon.append("} catch (java.io.IOException e) {}");
				disabledIcon.append("\n		if(iicon!=null){");
				disabledIcon.append("\n");
				disabledIcon.append("		pyIconWidth = iicon.getWidth();");
				disabledIcon.append("\n		pyIconHeight = iicon.getHeight();");
				disabledIcon.append("\n		}");
			}
			else {
				disabledIcon.append(new StringBuilder().append("\n		pyIconWidth = ").append(imageWidth).append(";").toString());
				disabledIcon.append(new StringBuilder().append("\n		pyIconHeight = ").append(imageHeight).append(";").toString());
			}
			disabledIcon.append("\n		}");
			disabledIcon.append("\n		if(pyIconWidth != 0 || pyIconHeight !=0){");
			if(!"".equals(hrefValue)){
				disabledIcon.append("\n		tools.appendString(\"<a href_original='\"+hrefValue+\"' href='#' tabindex='-1' fromicon\");");
					if ("url".equals(pyFormatType)){
					disabledIcon.append("\n		tools.appendString(\" target='_blank'\");");
				}
				disabledIcon.append("\n		tools.appendString(\">\");");
			}
			disabledIcon.append(new StringBuilder().append("\n		tools.appendString(\"<i class='icons' style='width:\"+pyIconWidth+\"px;height:\"+pyIconHeight+\"px;'><img  ").append(automationID).append("  href='#' href_original='' class='cursordefault' disabled='disabled' onclick_func='pd(event);' data-ctl='Icon' \"); ").toString());
			disabledIcon.append("tools.appendString(\" alt='' src=\\\"\");");
			disabledIcon.append("\n		"+"if(pega_uiengine_offlinesupport.pzIsForOfflineTemplate()) {");
			disabledIcon.append(new StringBuilder().append("\n\t\t\ttools.appendString(pega_uiengine_offlinesupport.pzGetBase64Encoding(\"").append(pyExternalUrl).append("\"));").toString());
			disabledIcon.append("\n		"+"} else {");
			disabledIcon.append(new StringBuilder().append("\n\t\t\ttools.appendString(\"").append(pyExternalUrl).append("\");").toString());
			disabledIcon.append("\n		"+"}");
			disabledIcon.append("\n		"+"tools.appendString(\"\\\"\");");
			disabledIcon.append("\n		}else{");
			if(!"".equals(hrefValue)){
				disabledIcon.append("\n		tools.appendString(\"<a href_original='\"+hrefValue+\"' href='#' tabindex='-1' fromicon\");");
					if ("url".equals(pyFormatType)){
					disabledIcon.append("\n		tools.appendString(\" target='_blank'\");");
				}
								disabledIcon.append("\n		tools.appendString(\">\");");
			}
			disabledIcon.append(new StringBuilder().append("\n		tools.appendString(\"<i class='icons' style='width:\"+pyIconWidth+\"px;height:\"+pyIconHeight+\"px;'><img  ").append(automationID).append("  href='#' href_original='' class='cursordefault' disabled='disabled' onclick_func='pd(event);' data-ctl='Icon' \"); ").toString());
			disabledIcon.append("tools.appendString(\" src=\\\"\");");
			disabledIcon.append("\n		"+"if(pega_uiengine_offlinesupport.pzIsForOfflineTemplate()) {");
			disabledIcon.append(new StringBuilder().append("\n\t\t\ttools.appendString(pega_uiengine_offlinesupport.pzGetBase64Encoding(\"").append(pyExternalUrl).append("\"));").toString());
			disabledIcon.append("\n		"+"} else {");
			disabledIcon.append(new StringBuilder().append("\n\t\t\ttools.appendString(\"").append(pyExternalUrl).append("\");").toString());
			disabledIcon.append("\n		"+"}");
			disabledIcon.append("\n		"+"tools.appendString(\"\\\"\");");
			disabledIcon.append("\n		"+"}");
			if (!isClickBehaviorConfigured)
			{
							enabledIcon.append("\n\t\t\ttools.appendString(\" class ='cursordefault' \");");
			}
		}
		//If selected icon source is Image
		else if (pyIconSource.equalsIgnoreCase("image"))
		{
			// appName is the first path segment when pyImage contains a slash, else webwb; e.g.
			// myapp/logo.png gives myapp, and logo.png gives webwb.
			String[] imgSrcSplit = pyImage.split("/");
		 	String appName = "webwb";
		 	if(pyImage.lastIndexOf("/") != -1)
		 	appName = imgSrcSplit[0];
			// tempImageUrl receives the reference produced by getBinaryFileRefName for pyImage,
			// which is also given a webwb/ path built from the file's last segment. The online src
			// uses it, and it is replaced only when no record is found.
			StringBuffer  tempImageUrl  = new StringBuffer("");
			IAssemblyStreamSupport assemblertmp = (IAssemblyStreamSupport)pyGenJava.getObject("pyFUAInstance");
			assemblertmp.getBinaryFileRefName(tempImageUrl,"",pyImage, new StringBuilder().append("webwb/").append(imgSrcSplit[imgSrcSplit.length-1]).toString());
			String imageName  = pyImage;
			String extension  = "";
			// Without a dot, the whole pyImage, including any folders, is kept as the file name
			// and the type is empty. With one, e.g. myapp/icons/save.png, the name is save and the
			// type is png.
			if(pyImage.lastIndexOf(".") != -1){
			imageName  = pyImage.substring(pyImage.lastIndexOf("/")+1,pyImage.lastIndexOf("."));
			extension = pyImage.substring(pyImage.lastIndexOf(".")+1);
			}
			int pyIconWidth = 0;
			int pyIconHeight= 0;
			// The same key map serves both the existence check and the record open below, so a
			// change made to it during the check also changes which record is opened.
			instanceKeys.putString("pxObjClass", "Rule-File-Binary");
			instanceKeys.putString("pyApplicationName", appName);
			instanceKeys.putString("pyFileName", imageName);
			instanceKeys.putString("pyFileType", extension);
			assembler.noteInstanceUsed(instanceKeys);
			// If the rule is not found under the path's application, the same key map is switched
			// to webwb and checked again. A second miss adds a Validate-InvalidForPreReq message
			// naming pyImage to the cell page, but generation continues. Example: myapp/logo.png
			// missing in myapp but present in webwb opens the webwb record below.
			rule = validateRuleExistence(instanceKeys,null,null,null);
			if(rule == null){
				 	appName = "webwb";
					instanceKeys.putString("pyApplicationName", appName);
					assembler.noteInstanceUsed(instanceKeys);
					rule = validateRuleExistenceFallback(instanceKeys,null,null,null);
			if(rule == null){
				cellPage.addMessage(new StringBuilder().append("Validate-InvalidForPreReq\t").append(pyImage).toString());
			}
			}
			ClipboardPage imagePage = null;
			try {
				String dataURIForImageSrcAttribute = "";
				int pyImageOffsetLeft = 0;
				// The open runs at generation time, so the image bytes, size and sprite data are
				// fixed in the emitted code rather than looked up on each render.
				imagePage = tools.getDatabase().open(instanceKeys,false);
				if(imagePage != null){
					// Line breaks are stripped from the base64 data used in the image src attribute
					String base64ImageBytesString = imagePage.getString("pyFileSource");
					// A line break would end the Java string literal that the data is pasted into,
					// so line breaks are removed before the data URI is built.
					if(base64ImageBytesString.length() > 0) {
						base64ImageBytesString = base64ImageBytesString.replaceAll("\r|\n", "");
					}
					// SVG data needs the image/svg+xml media type, so the extension svg becomes
					// svg+xml in the data URI. Other extensions are used as given, e.g. png gives
					// data:image/png;base64,....
					if(extension.equalsIgnoreCase("svg")) {
						String base64ImageString = imagePage.getString("pyFileSource");
						new Base64Util();
						Base64Util.decode(base64ImageString);
						extension = extension.concat("+xml"); 
					}
					// The data URI is wrapped in double quotes so it can be pasted straight into
					// emitted tools.appendString(...) calls as a string literal.
					dataURIForImageSrcAttribute = new StringBuilder().append("\"data:image/").append(extension).append(";base64,").append(base64ImageBytesString).append("\"").toString();
					// A record flagged pyIsSprite takes its frame size from its own pyIconWidth
					// and pyIconHeight instead of measuring the image.
					pyIsSprite = imagePage.getBoolean("pyIsSprite");
					if(pyIsSprite) {
						bCheckSpriteImg = true;
						pyIconWidth = imagePage.getInteger("pyIconWidth");
						pyIconHeight= imagePage.getInteger("pyIconHeight");
						// Frames sit side by side, so the horizontal offset is minus (position -
						// 1) times the frame width: position 3 with a 16px frame gives -32, and
						// position 1 or 0 gives 0.
						if(pyImagePosition > 1) {
							pyImageOffsetLeft = -(pyImagePosition -1 )*pyIconWidth;
						}
						
					} else {
						bCheckSpriteImg = false;
						byte[] imgBytes = Base64Util.decodeToByteArray(imagePage.getString("pyFileSource"));
						BufferedImage iicon = null;
						// Non-sprite size is measured from the decoded bytes unless the size is
						// custom with both values set, in which case the text values are parsed.
						// Unreadable bytes leave both sizes at 0.
						if (!pyImageSize.equalsIgnoreCase("custom") || imageWidth.equals("") || imageHeight.equals(""))
						{	
							try {
							iicon = ImageIO.read(new ByteArrayInputStream(imgBytes));
							} catch (IOException e) {}
							if(iicon!=null){
							pyIconWidth = iicon.getWidth();
							pyIconHeight= iicon.getHeight();
							}
						}else {
							pyIconWidth = Integer.parseInt(imageWidth);
							pyIconHeight = Integer.parseInt(imageHeight);
						}
					}
				}else{
					tempImageUrl  = new StringBuffer();
					tempImageUrl.append(new StringBuilder().append("\"").append("webwb/").append(imgSrcSplit[imgSrcSplit.length-1]).append("\"").toString());
					dataURIForImageSrcAttribute = "\"\"";
				}
				// "pyIsSprite" marks the image as a CSS sprite, which is drawn as a background
				if(pyIsSprite) {
					// A sprite is drawn as an anchor whose background is the whole sprite image,
					// shifted to the wanted frame. Without a link, the anchor gets onclick
					// pd(event), an empty href and tabindex 0; with a link, it gets the runtime
					// link and the fromicon marker.
					enabledIcon.append(new StringBuilder().append("\n		").append("tools.appendString(\"<a ").append(automationID).append(" \");").toString());
					// Show hyperlink for Sprite Images
					if("".equals(hrefValue)){
						enabledIcon.append("\n		tools.appendString(\"onclick='pd(event);' href='' \");");
						enabledIcon.append("\n		tools.appendString(\"tabindex='0' \");");
					}else{
						enabledIcon.append("\n		tools.appendString(\" href='\"+hrefValue+\"' fromicon\");");
					}
					if("url".equals(pyFormatType))
						enabledIcon.append("\n\t\ttools.appendString(\"target='_blank' \");");
					enabledIcon.append("\n\t\ttools.appendString(\"IsSprite='true' data-ctl='Icon' \"); ");
					enabledIcon.append("tools.appendString(\"style='overflow:hidden;background: url(\");");
					enabledIcon.append("\n		"+"if(pega_uiengine_offlinesupport.pzIsForOfflineTemplate()){");
					// Both sources are emitted and the choice is made at render time: the offline
					// template embeds the data URI, otherwise the tempImageUrl reference is used.
					enabledIcon.append(new StringBuilder().append("\n\t\t\n\t\ttools.appendString(").append(dataURIForImageSrcAttribute.replaceAll("\r\n","")).append(");").toString());
					enabledIcon.append("\n		"+"}");
					enabledIcon.append("\n		"+"else{");
					enabledIcon.append(new StringBuilder().append("\n\t\t\n\t\ttools.appendString(").append(tempImageUrl.toString()).append(");").toString());
					enabledIcon.append("\n		"+"}");
					// The sizes are fixed here as numbers. Example: offset -32 and a 16x16 frame
					// emit background-position:-32px top; width:16px; height:16px;.
					enabledIcon.append(new StringBuilder().append("\n\t\ttools.appendString(\") no-repeat;background-position:").append(pyImageOffsetLeft).append("px top; width:").append(pyIconWidth).append("px; height:").append(pyIconHeight).append("px;' \");").toString());
					enabledIcon.append("if(!\"true\".equals(tools.getParamValue(\"pxAvoidUniqueAttribute\")))");
					enabledIcon.append("tools.appendString(buttonUID);");
				} else {
					if(!"".equals(hrefValue)){
						enabledIcon.append("\n		tools.appendString(\"<a href='\"+hrefValue+\"' href_original='' tabindex='-1' fromicon\");");
						if ("url".equals(pyFormatType)){
							enabledIcon.append("\n		tools.appendString(\" target='_blank'\");");
						}
						enabledIcon.append("\n		tools.appendString(\">\");");
					}
					// The image size is written as literal pixels now, unlike the property and
					// exturl branches, which measure at render time. A simple layout with auto
					// size again drops the inline style.
					if (isDynamicLayout && pyImageSize.equalsIgnoreCase("auto"))
					{
							 enabledIcon.append("\n		"+"tools.appendString(\"<i class='icons'>\");");
					} else {
						enabledIcon.append(new StringBuilder().append("\n		"+"tools.appendString(\"<i class='icons' style='width:").append(pyIconWidth).append("px;height:").append(pyIconHeight).append("px;'>\");").toString());
					}
					enabledIcon.append(new StringBuilder().append("tools.appendString(\"<img  ").append(automationID).append("  data-ctl='Icon' \");").toString());
					enabledIcon.append("tools.appendString(\" src='\");");
					enabledIcon.append("\n		"+"if(pega_uiengine_offlinesupport.pzIsForOfflineTemplate()){");
					enabledIcon.append(new StringBuilder().append("\n\t\t\n\t\ttools.appendString(").append(dataURIForImageSrcAttribute.replaceAll("\r\n","")).append(");").toString());
					enabledIcon.append("\n		"+"}");
					enabledIcon.append("\n		"+"else{");
					enabledIcon.append(new StringBuilder().append("\n\t\t\n\t\ttools.appendString(").append(tempImageUrl.toString()).append(");").toString());
					enabledIcon.append("\n		"+"}");
					enabledIcon.append("\n\t\ttools.appendString(\"' \");");
					if (hasActionConfigured)
					{
									enabledIcon.append("\n\t\ttools.appendString(\"tabindex='0' role='link' \");");
					}
									enabledIcon.append("if(!\"true\".equals(tools.getParamValue(\"pxAvoidUniqueAttribute\")))");
							        enabledIcon.append("tools.appendString(buttonUID);");
				}
				if(pyIsSprite) { // Adds a hover behavior that shifts the sprite's background position
					bCheckSpriteImg = true;
					// Builds a hover behavior: a page with pyEvent hover and pyAction changeStyle,
					// whose pyActionAPI page shifts the background down one frame height; offset
					// -32 and height 16 give background-position:-32px -16px;. It is added to a
					// property fetched from modePage after the behavior loop above has run, so it
					// does not change the flags computed there.
					ClipboardPage behaviourPage = tools.createPage("Rule-HTML-Property","pyActionAPI");
					behaviourPage.putString("pyEvent","hover");
					behaviourPage.putString("pyAction","changeStyle");
					ClipboardPage pyActionAPI = tools.createPage("Rule-HTML-Property","pyActionAPI");
					pyActionAPI.putString("pyStyle",new StringBuilder().append("background-position:").append(pyImageOffsetLeft).append("px -").append(pyIconHeight).append("px;").toString());
					behaviourPage.putPage("pyActionAPI",pyActionAPI);
					ClipboardProperty behaviors = modePage.getProperty("pyBehaviors ");
					behaviors.add(behaviourPage);
					// A disabled sprite uses the same anchor form, but the handler is kept in
					// onclick_func and the anchor is marked disabled with cursordefault.
					disabledIcon.append(new StringBuilder().append("\n		").append("tools.appendString(\"<a ").append(automationID).append(" \");").toString());
					if("".equals(hrefValue)){
						disabledIcon.append("\n		tools.appendString(\"onclick_func='pd(event);' href='' \");");	
					}else{
						disabledIcon.append("\n		tools.appendString(\" href='\"+hrefValue+\"' fromicon\");");
					}

					if("url".equals(pyFormatType)){
								    disabledIcon.append("\n		tools.appendString(\"target='_blank' \");");
									}
					disabledIcon.append("\n\t\ttools.appendString(\" data-ctl='Icon' \"); ");
					disabledIcon.append("tools.appendString(\" IsSprite='true' href_original='' class='cursordefault' disabled='disabled'  style='overflow:hidden;background: url(\");");
					disabledIcon.append("\n		"+"if(pega_uiengine_offlinesupport.pzIsForOfflineTemplate()){");
					disabledIcon.append(new StringBuilder().append("\n\t\t\n\t\ttools.appendString(").append(dataURIForImageSrcAttribute).append(");").toString());
					disabledIcon.append("\n		"+"}");
					disabledIcon.append("\n		"+"else{");
					disabledIcon.append(new StringBuilder().append("\n\t\t\n\t\ttools.appendString(").append(tempImageUrl.toString()).append(");").toString());
					disabledIcon.append("\n		"+"}");
					// The disabled frame is two frame heights down: with height 16 the vertical
					// position is -32px, and the horizontal offset matches the enabled frame.
					disabledIcon.append(new StringBuilder().append("\n\t\ttools.appendString(\") no-repeat;background-position:").append(pyImageOffsetLeft).append("px ").append(-pyIconHeight*2).append("px; width:").append(pyIconWidth).append("px; height:").append(pyIconHeight).append("px;' \");").toString());
				} else {
					bCheckSpriteImg = false;
					if(!"".equals(hrefValue)){
							// For a disabled non-sprite image, the wrapper carries the inline size
							// even in a simple layout with auto size, and the img is marked
							// disabled with an empty alt.
							disabledIcon.append("\n		tools.appendString(\"<a href_original='\"+hrefValue+\"' href='#' tabindex='-1' fromcon\");");
						if ("url".equals(pyFormatType)){
							disabledIcon.append("\n		tools.appendString(\" target='_blank'\");");
						}
						disabledIcon.append("\n		tools.appendString(\">\");");
					}
					disabledIcon.append(new StringBuilder().append("\n		"+"tools.appendString(\"<i class='icons' style='width:").append(pyIconWidth).append("px;height:").append(pyIconHeight).append("px;'>\");").toString());
					disabledIcon.append(new StringBuilder().append("tools.appendString(\"<img  ").append(automationID).append("  href='#' href_original='' class='cursordefault' disabled='disabled' onclick_func='pd(event);' data-ctl='Icon' alt='' \");").toString());
					disabledIcon.append("tools.appendString(\" src='\");");
					disabledIcon.append("\n		"+"if(pega_uiengine_offlinesupport.pzIsForOfflineTemplate()){");
					disabledIcon.append(new StringBuilder().append("\n\t\t\n\t\ttools.appendString(").append(dataURIForImageSrcAttribute).append(");").toString());
					disabledIcon.append("\n		"+"}");
					disabledIcon.append("\n		"+"else{");
					disabledIcon.append(new StringBuilder().append("\n\t\t\n\t\ttools.appendString(").append(tempImageUrl.toString()).append(");").toString());
					disabledIcon.append("\n		"+"}");
					disabledIcon.append("\n\t\ttools.appendString(\"' \");");
				}
				if (!isClickBehaviorConfigured)
				{
								enabledIcon.append("\n\t\t\ttools.appendString(\" class ='cursordefault' \");");
				}
			} catch (DatabaseException e) {
				oLog.error(e.getMessage());
			}
		}
		else if (pyIconSource.equalsIgnoreCase("styleclass"))
		{
			// For the style class source, the class list comes from pyIconStyle, either as a
			// literal or as a property read at render time, and is stored in the emitted classProp
			// for both variants.
			String pyIconClass = "";
			enabledIcon.append("\n		String classProp = \"\";");
			disabledIcon.append("\n		String classProp = \"\";");
			//Build enabled icon
			pyIconClass = modePage.getString("pyIconStyle");
			if (!isLiteralIconClass(pyIconClass))
			{
				if ("true".equals(tools.getParamValue("bDesignMode")))
				{
					pzValidatePropRef(pyIconClass, modePage, tools);
				}
				enabledIcon.append(new StringBuilder().append("\n		classProp = tools.getProperty(\"").append(pyIconClass).append("\").getStringValue();").toString());
				disabledIcon.append(new StringBuilder().append("\n		classProp = tools.getProperty(\"").append(pyIconClass).append("\").getStringValue();").toString());
			}
			else
			{
				// A literal class is pasted between the emitted quotes as it stands.
				enabledIcon.append(new StringBuilder().append("\n		 classProp =\"").append(pyIconClass).append("\";").toString());
				disabledIcon.append(new StringBuilder().append("\n		 classProp =\"").append(pyIconClass).append("\";").toString());
			}
			bUseIconClass=true;
			if(!"".equals(hrefValue)){
					enabledIcon.append("\n		tools.appendString(\"<a href='\"+hrefValue+\"' href_original='' tabindex='-1' fromicon\");");
					disabledIcon.append("\n		tools.appendString(\"<a href_original='\"+hrefValue+\"' href='#' tabindex='-1' fromicon\");");
				if ("url".equals(pyFormatType)){
				    enabledIcon.append("\n		tools.appendString(\" target='_blank'\");");
					disabledIcon.append("\n		tools.appendString(\" target='_blank'\");");
                }
							enabledIcon.append("\n		tools.appendString(\">\");");
							disabledIcon.append("\n		tools.appendString(\">\");");
                    }
			// Class composition, e.g. classProp pi pi-gear with no click behavior: the enabled
			// variant gives class='cursordefault  icons pi pi-gear', and the disabled one gives
			// class='cursordefault  pi pi-gear _disabled'. The enabled i tag also carries onclick
			// pd(event).
			enabledIcon.append(new StringBuilder().append("\n		"+"tools.appendString(\"<i ").append(automationID).append(" href='' onclick='pd(event);' data-ctl='Icon' \"); ").toString());
			enabledIcon.append("tools.appendString(\" class='\");");
			//Build disabled icon
			disabledIcon.append(new StringBuilder().append("\n		"+"tools.appendString(\"<i ").append(automationID).append(" data-ctl='Icon' \"); ").toString());
			disabledIcon.append("tools.appendString(\" href='#' href_original='' disabled='disabled' onclick_func='pd(event);' style='' class='cursordefault \");");
			if (!isClickBehaviorConfigured)
			{
							enabledIcon.append("\n\t\ttools.appendString(\"cursordefault \");");
			}
			enabledIcon.append("\n\t\ttools.appendString(\" icons \"+classProp+\"' \");");
			if (hasActionConfigured)
			{
							enabledIcon.append("\n\t\ttools.appendString(\"tabindex='0' role='link' \");");
			}
			enabledIcon.append("if(!\"true\".equals(tools.getParamValue(\"pxAvoidUniqueAttribute\")))");
			enabledIcon.append("tools.appendString(buttonUID);");
			disabledIcon.append("\n		"+"tools.appendString(\" \"+classProp+\" _disabled' \");");
		}
		//If selected icon source is standardIcon
		else
		{
			// Any source value other than property, exturl, image or styleclass lands here,
			// including standardIcon. The icon is an anchor whose class names a built-in icon, and
			// its href is the runtime link, which is empty when no link format is set.
			enabledIcon.append(new StringBuilder().append("\n		"+"tools.appendString(\"<a ").append(automationID).append(" href='\"+hrefValue+\"' \");").toString());
			disabledIcon.append(new StringBuilder().append("\n		"+"tools.appendString(\"<a ").append(automationID).append(" href='\"+hrefValue+\"' \");").toString());
			// Without a link, the enabled anchor calls pd(event) and the disabled one keeps that
			// call in onclick_func; with a link, both carry fromicon instead.
			if("".equals(hrefValue))
			{
			enabledIcon.append("\n		tools.appendString(\"onclick='pd(event);' \");");
			disabledIcon.append("\n		tools.appendString(\"onclick_func='pd(event);' \");");
			}else{
			enabledIcon.append("\n		tools.appendString(\"fromicon \");");
			disabledIcon.append("\n		tools.appendString(\"fromicon \");");
			}
			if("url".equals(pyFormatType)){
			enabledIcon.append("\n	"+"	tools.appendString(\"target='_blank' \");");
			disabledIcon.append("\n	"+"	tools.appendString(\"target='_blank' \");");
			}
			enabledIcon.append("\n\t\ttools.appendString(\"data-ctl='Icon'\"); ");
			enabledIcon.append("tools.appendString(\" class='\");");
			disabledIcon.append("\n\t\ttools.appendString(\"data-ctl='Icon' \"); ");
			disabledIcon.append("tools.appendString(\" href_original='' disabled='disabled' style='' class='cursordefault \");");
			if (!isClickBehaviorConfigured)
			{
							enabledIcon.append("\n\t\ttools.appendString(\"cursordefault \");");
			}
			// Canned icon names map to CSS classes, compared ignoring case. Several actions share
			// iconDefault, and each disabled class adds a _disabled suffix; e.g. pxIconSave gives
			// iconSave and iconSave_disabled.
			if (pyCannedIcon.equalsIgnoreCase("pxIconSave"))
			{
							enabledIcon.append("\n\t\ttools.appendString(\"iconSave' \");");
							disabledIcon.append("\n\t\ttools.appendString(\"iconSave_disabled' \");");
			}
			else if (pyCannedIcon.equalsIgnoreCase("pxIconAddItem"))
			{
							enabledIcon.append("\n\t\ttools.appendString(\"iconInsert' \");");
							disabledIcon.append("\n\t\ttools.appendString(\"iconInsert_disabled' \");");
			}
			else if (pyCannedIcon.equalsIgnoreCase("pxIconAddNewWork"))
			{
							enabledIcon.append("\n\t\ttools.appendString(\"iconDefault' \");");
							disabledIcon.append("\n\t\ttools.appendString(\"iconDefault_disabled' \");");
			}
			else if (pyCannedIcon.equalsIgnoreCase("pxIconAttachments"))
			{
							enabledIcon.append("\n\t\ttools.appendString(\"iconAttachment' \");");
							disabledIcon.append("\n\t\ttools.appendString(\"iconAttachment_disabled' \");");
			}
			else if (pyCannedIcon.equalsIgnoreCase("pxCancel"))
			{
							enabledIcon.append("\n\t\ttools.appendString(\"iconClose' \");");
							disabledIcon.append("\n\t\ttools.appendString(\"iconClose_disabled' \");");
			}
			else if (pyCannedIcon.equalsIgnoreCase("pxIconContents"))
			{
							enabledIcon.append("\n\t\ttools.appendString(\"iconContents' \");");
							disabledIcon.append("\n\t\ttools.appendString(\"iconContents_disabled' \");");
			}
			else if (pyCannedIcon.equalsIgnoreCase("pxIconDeleteItem"))
			{
							enabledIcon.append("\n\t\ttools.appendString(\"iconDelete' \");");
							disabledIcon.append("\n\t\ttools.appendString(\"iconDelete_disabled' \");");
			}
			else if (pyCannedIcon.equalsIgnoreCase("pxIconEnableActionSection"))
			{
							enabledIcon.append("\n\t\ttools.appendString(\"iconDefault' \");");
							disabledIcon.append("\n\t\ttools.appendString(\"iconDefault_disabled' \");");
			}
			else if (pyCannedIcon.equalsIgnoreCase("pxIconExpandCollapse"))
			{
							// Only this icon adds an id, and only to the enabled variant.
							enabledIcon.append("\n\t\ttools.appendString(\"iconExpandAll' \");");
				            enabledIcon.append("\n\t\ttools.appendString(\"id='expandIcon' \");");
							disabledIcon.append("\n\t\ttools.appendString(\"iconExpandAll_disabled' \");");
			}
			else if (pyCannedIcon.equalsIgnoreCase("pxIconExplore"))
			{
							enabledIcon.append("\n\t\ttools.appendString(\"iconExplore' \");");
							disabledIcon.append("\n\t\ttools.appendString(\"iconExplore_disabled' \");");
			}
			else if (pyCannedIcon.equalsIgnoreCase("pxIconFinishAssignment"))
			{
							enabledIcon.append("\n\t\ttools.appendString(\"iconDefault' \");");
							disabledIcon.append("\n\t\ttools.appendString(\"iconDefault_disabled' \");");
			}
			else if (pyCannedIcon.equalsIgnoreCase("pxIconGetNextWork"))
			{
							enabledIcon.append("\n\t\ttools.appendString(\"iconDefault' \");");
							disabledIcon.append("\n\t\ttools.appendString(\"iconDefault_disabled' \");");
			}
			else if (pyCannedIcon.equalsIgnoreCase("pxIconHistory"))
			{
							enabledIcon.append("\n\t\ttools.appendString(\"iconHistory' \");");
							disabledIcon.append("\n\t\ttools.appendString(\"iconHistory_disabled' \");");
			}
			else if (pyCannedIcon.equalsIgnoreCase("pxIconLocalAction"))
			{
							enabledIcon.append("\n\t\ttools.appendString(\"iconDefault' \");");
							disabledIcon.append("\n\t\ttools.appendString(\"iconDefault_disabled' \");");
			}
			else if (pyCannedIcon.equalsIgnoreCase("pxIconPrint"))
			{
							enabledIcon.append("\n\t\ttools.appendString(\"iconPrint' \");");
							disabledIcon.append("\n\t\ttools.appendString(\"iconPrint_disabled' \");");
			}
			else if (pyCannedIcon.equalsIgnoreCase("pxIconReopenWorkItem"))
			{
							enabledIcon.append("\n\t\ttools.appendString(\"iconReopen' \");");
							disabledIcon.append("\n\t\ttools.appendString(\"iconReopen_disabled' \");");
			}
			else if (pyCannedIcon.equalsIgnoreCase("pxIconReview"))
			{ 
							enabledIcon.append("\n\t\ttools.appendString(\"iconDefault' \");");
							disabledIcon.append("\n\t\ttools.appendString(\"iconDefault_disabled' \");");
			}
			else if (pyCannedIcon.equalsIgnoreCase("pxIconShowFlowLocation"))
			{
							enabledIcon.append("\n\t\ttools.appendString(\"iconLocation' \");");
							disabledIcon.append("\n\t\ttools.appendString(\"iconLocation_disabled' \");");
			}
			else if (pyCannedIcon.equalsIgnoreCase("pxIconShowHarness"))
			{
							enabledIcon.append("\n\t\ttools.appendString(\"iconDefault' \");");
							disabledIcon.append("\n\t\ttools.appendString(\"iconDefault_disabled' \");");
			}
			else if (pyCannedIcon.equalsIgnoreCase("pxIconShowReopenScreen"))
			{
							enabledIcon.append("\n\t\ttools.appendString(\"iconReopen' \");");
							disabledIcon.append("\n\t\ttools.appendString(\"iconReopen_disabled' \");");
			}
			else if (pyCannedIcon.equalsIgnoreCase("pxIconSpellChecker"))
			{
							enabledIcon.append("\n\t\ttools.appendString(\"iconSpellChecker' \");");
							disabledIcon.append("\n\t\ttools.appendString(\"iconSpellChecker_disabled' \");");
			}
			else if (pyCannedIcon.equalsIgnoreCase("pxIconUpdate"))
			{
							enabledIcon.append("\n\t\ttools.appendString(\"iconUpdate' \");");
							disabledIcon.append("\n\t\ttools.appendString(\"iconUpdate_disabled' \");");
			}
			else if (pyCannedIcon.equalsIgnoreCase("pxIcon"))
			{
							enabledIcon.append("\n\t\ttools.appendString(\"iconBlank' \");");
							disabledIcon.append("\n\t\ttools.appendString(\"iconBlank_disabled' \");");
			}	
			enabledIcon.append("if(!\"true\".equals(tools.getParamValue(\"pxAvoidUniqueAttribute\")))");
			enabledIcon.append("tools.appendString(buttonUID);");
		}
		// The emitted guard hides the icon only when three things hold: the section is read-only
		// at render time, the control has an add or delete row behavior, and the body is a
		// vertical repeat sourced by a Report Definition. The last two are baked in as literals,
		// so if(!(sectionIsReadOnly && true && false)){ always renders. The guard is closed at the
		// end of the method.
		boolean isAddorDel  = isDeleteItemBehavior || isAddItemBehavior;
		assembler.addCode("\n		"+"boolean sectionIsReadOnly = !(tools.getParamValue(\"SectionReadOnly\") !=\"-1\" && tools.hasInputEnabled());");
		assembler.addCode(new StringBuilder().append("\n		"+"if(!(sectionIsReadOnly && ").append(isAddorDel).append(" && ").append(isSrcTypRD).append(")){ ").toString());
		assembler.addCode("\n		"+"	String repeatIndx = \"\";");
		// For delete-row icons, the emitted code takes the row index from the saved value "index".
		// When that index is all digits, it is reformatted for the locale with PRNumberFormat;
		// otherwise repeatIndx stays as read, and for other icons it stays "".
		if (isDeleteItemBehavior) {
			assembler.addCode("\n\t\t\trepeatIndx = tools.getSaveValue(\"index\");");
			//Check if the index.saveValue is numeric or not and then format to locale specific value
			assembler.addCode("\n"+"			if(repeatIndx != null && repeatIndx.matches(\"^[0-9]+$\"))");
			assembler.addCode("\n"+"				repeatIndx = PRNumberFormat.format(null,\"\",false, null, Integer.parseInt(repeatIndx));");
		}
		// An empty tooltip adds only alt='' to the enabled variant, and not for standard icons or
		// sprite images.
		if ((pyTooltip == null) || pyTooltip.equals("") == true)
		{
			if (!"standardIcon".equalsIgnoreCase(pyIconSource) && ( !"image".equalsIgnoreCase(pyIconSource) || !pyIsSprite ))
			{
							enabledIcon.append("\n\t\t\ttools.appendString(\" alt= ''\");");
			}
		}
		else
		{
			// A localized tooltip gives the enabled variant a title and the disabled one a
			// tempTitle. The tempText declaration goes straight to the assembler now, while the
			// buffers reach it only near the end, so the declaration comes before the markup that
			// uses it.
			if (bLocalize)
			{
							enabledIcon.append("\n\t\t\ttools.appendString(\" title= '\");");
							disabledIcon.append("\n\t\t\ttools.appendString(\" tempTitle= '\");");
				if (!isLiteralTooltip(pyTooltip))
				{
					if ("true".equals(tools.getParamValue("bDesignMode")))
					{
						pzValidatePropRef(pyTooltip, cellPage, tools);
					}
					if (!skipLocalizationTooltip(cellPage.getParentProperty(), pyTooltip))
					{
						// The property value and repeatIndx are joined with a tab before
						// localization; e.g. Delete row and 3 become Delete row, a tab, then 3.
						// The text is localized with FMT_LITERAL and then passed through
						// crossScriptingFilter.
						assembler.addCode(new StringBuilder().append("\n		").append("String tempText = StringUtils.crossScriptingFilter(tools.getLocalizedTextForString(\".pyActionPrompt\",tools.getProperty(\"").append(pyTooltip).append("\").getStringValue() +\"\t\"+repeatIndx,StreamBuilder.FMT_LITERAL));").toString());
						enabledIcon.append("\n\t\t\ttools.appendString(tempText+\" ' \");");
						disabledIcon.append("\n\t\t\ttools.appendString(tempText+\" ' \");");
					}
					else
					{
						// With localization skipped, the filtered property value is written
						// directly, followed by a space and repeatIndx, and closed with a quote.
						enabledIcon.append(new StringBuilder().append("\n\t\t\t").append("tools.appendString(\"\"+StringUtils.crossScriptingFilter(tools.getProperty(\"").append(pyTooltip).append("\").getStringValue())+ \" \"+repeatIndx+\"' \");").toString());
						disabledIcon.append(new StringBuilder().append("\n\t\t\t").append("tools.appendString(\"\"+StringUtils.crossScriptingFilter(tools.getProperty(\"").append(pyTooltip).append("\").getStringValue())+ \" \"+repeatIndx+\"' \");").toString());
					}
				}
				else
				{
					if ("true".equals(tools.getParamValue("bDesignMode")) && isLiteralTooltipQuoted(pyTooltip))
					{
						pzValidateFieldValue(".pyActionPrompt", pyTooltip, cellPage, tools);
					}
					// For a literal tooltip, one pair of surrounding quotes is removed, and the
					// emitted text ends in an escaped tab followed by repeatIndx. The quoted
					// configuration "Delete" thus emits "Delete\t" + repeatIndx for localization.
					assembler.addCode(new StringBuilder().append("\n		").append("String tempText = StringUtils.crossScriptingFilter(tools.getLocalizedTextForString(\".pyActionPrompt\",\"").append(pyTooltip.replaceAll("^\"(.*)\"$", "$1")).append("\\t\" + repeatIndx ,StreamBuilder.FMT_LITERAL));").toString());
					enabledIcon.append("\n\t\t\ttools.appendString(tempText+\" ' \");");
					disabledIcon.append("\n\t\t\ttools.appendString(tempText+\" ' \");");
				}
				// The alt text repeats the title logic under a separate alttempText variable, and
				// it is skipped for standard icons and sprite images as above.
				if (!"standardIcon".equalsIgnoreCase(pyIconSource) && (!"image".equalsIgnoreCase(pyIconSource) || !pyIsSprite ))
				{
					enabledIcon.append("\n\t\t\ttools.appendString(\" alt= '\");");
					disabledIcon.append("\n\t\t\ttools.appendString(\" alt= '\");");
					if (!isLiteralAltTooltip(pyTooltip))
					{
						if ("true".equals(tools.getParamValue("bDesignMode")))
						{
							pzValidatePropRef(pyTooltip, cellPage, tools);
						}
						if (!skipLocalizationAltTooltip(cellPage.getParentProperty(), pyTooltip))
						{
							assembler.addCode(new StringBuilder().append("\n		").append("String alttempText = StringUtils.crossScriptingFilter(tools.getLocalizedTextForString(\".pyActionPrompt\",tools.getProperty(\"").append(pyTooltip).append("\").getStringValue() +\"\t\"+repeatIndx,StreamBuilder.FMT_LITERAL));").toString());
							enabledIcon.append("\n\t\t\ttools.appendString(alttempText+\" ' \");");
							disabledIcon.append("\n\t\t\ttools.appendString(alttempText+\" ' \");");
						}
						else
						{
							enabledIcon.append(new StringBuilder().append("\n\t\t\t").append("tools.appendString(\"\"+StringUtils.crossScriptingFilter(tools.getProperty(\"").append(pyTooltip).append("\").getStringValue())+ \" \"+repeatIndx+\"' \");").toString());
							disabledIcon.append(new StringBuilder().append("\n\t\t\t").append("tools.appendString(\"\"+StringUtils.crossScriptingFilter(tools.getProperty(\"").append(pyTooltip).append("\").getStringValue())+ \" \"+repeatIndx+\"' \");").toString());
						}
					}
					else
					{
						if ("true".equals(tools.getParamValue("bDesignMode")) && isLiteralAltTooltipQuoted(pyTooltip))
						{
							pzValidateFieldValue(".pyActionPrompt", pyTooltip, cellPage, tools);
						}
						assembler.addCode(new StringBuilder().append("\n		").append("String alttempText = StringUtils.crossScriptingFilter(tools.getLocalizedTextForString(\".pyActionPrompt\",\"").append(pyTooltip.replaceAll("^\"(.*)\"$", "$1")).append("\\t\" + repeatIndx ,StreamBuilder.FMT_LITERAL));").toString());
						enabledIcon.append("\n\t\t\ttools.appendString(alttempText+\" ' \");");
						disabledIcon.append("\n\t\t\ttools.appendString(alttempText+\" ' \");");
						}
				}
			}
			else
			{
				// Unlocalized tooltips are written inline. A property reference is filtered at
				// render time; a literal is unquoted and filtered here, so the emitted string
				// already holds the filtered text. Example: the literal "Edit" with an empty
				// repeatIndx renders title = 'Edit '.
				if (!isLiteralTooltipUnlocalized(pyTooltip))
				{
					if ("true".equals(tools.getParamValue("bDesignMode")))
					{
						pzValidatePropRef(pyTooltip, cellPage, tools);
					}
					enabledIcon.append(new StringBuilder().append("\n\t\t\ttools.appendString(\" title = '\"+StringUtils.crossScriptingFilter(tools.getProperty(\"").append(pyTooltip).append("\").getStringValue())+ \" \"+repeatIndx+\"' \");").toString());
					disabledIcon.append(new StringBuilder().append("\n\t\t\ttools.appendString(\" tempTitle = '\"+StringUtils.crossScriptingFilter(tools.getProperty(\"").append(pyTooltip).append("\").getStringValue())+ \" \"+repeatIndx+\"' \");").toString());
					if (!"standardIcon".equalsIgnoreCase(pyIconSource) && ( !"image".equalsIgnoreCase(pyIconSource) || !pyIsSprite ))
					{
						enabledIcon.append(new StringBuilder().append("\n\t\t\ttools.appendString(\" alt = '\"+StringUtils.crossScriptingFilter(tools.getProperty(\"").append(pyTooltip).append("\").getStringValue())+ \" \"+repeatIndx+\"' \");").toString());
						disabledIcon.append(new StringBuilder().append("\n\t\t\ttools.appendString(\" alt = '\"+StringUtils.crossScriptingFilter(tools.getProperty(\"").append(pyTooltip).append("\").getStringValue())+ \" \"+repeatIndx+\"' \");").toString());
					}
				}
				else
				{
					enabledIcon.append(new StringBuilder().append("\n\t\t\ttools.appendString(\" title = '").append(StringUtils.crossScriptingFilter(pyTooltip.replaceAll("^\"(.*)\"$", "$1"))).append("\"+ \" \"+repeatIndx+\"' \");").toString());
					disabledIcon.append(new StringBuilder().append("\n\t\t\ttools.appendString(\" tempTitle = '").append(StringUtils.crossScriptingFilter(pyTooltip.replaceAll("^\"(.*)\"$", "$1"))).append("\"+ \" \"+repeatIndx+\"' \");").toString());
					if (!"standardIcon".equalsIgnoreCase(pyIconSource) && ( !"image".equalsIgnoreCase(pyIconSource) || !pyIsSprite ))
					{
						enabledIcon.append(new StringBuilder().append("\n\t\t\ttools.appendString(\" alt = '").append(StringUtils.crossScriptingFilter(pyTooltip.replaceAll("^\"(.*)\"$", "$1"))).append("\"+ \" \"+repeatIndx+\"' \");").toString());
						disabledIcon.append(new StringBuilder().append("\n\t\t\ttools.appendString(\" alt = '").append(StringUtils.crossScriptingFilter(pyTooltip.replaceAll("^\"(.*)\"$", "$1"))).append("\"+ \" \"+repeatIndx+\"' \");").toString());
					}
				}
			}
		}
		// A client-evaluated disabled condition wraps the whole output in the div emitted by
		// generateClientWhenDiv, whose closing </div> is emitted further down.
		if (bRunOnClient && pyDisabled && !pyDisabledWhen.equals(""))
		{
			generateClientWhenDiv("", pyDisabledWhen, false, false, "", pyGenJava);
		}
		// Privilege with hide: the emitted if renders the icon only when ValidatePrivileges
		// passes. Its else, emitted after the closing markup, writes a hidden empty span.
		if (pyPrivilege!=null && !pyPrivilege.equals("") && pyWhenNotMet.equals("hide"))
		{
			assembler.addCode(new StringBuilder().append("\n			if(pega_rules_default.ValidatePrivileges(tools, \"").append(pyPrivilege).append("\", \"\", tools.getStepPage())){").toString());
		}
		// Privilege with disable: failing the check renders the disabled variant. Its else holds
		// the normal enabled or disabled logic below, and the brace is closed after that logic.
		if (pyPrivilege!=null && !pyPrivilege.equals("") && pyWhenNotMet.equals("disable"))
		{
			assembler.addCode(new StringBuilder().append("\n			if(!pega_rules_default.ValidatePrivileges(tools, \"").append(pyPrivilege).append("\", \"\", tools.getStepPage())){").toString());
			assembler.addCode(disabledIcon.toString());
			if("".equals(hrefValue)){
			// Control actions are generated only when no link format is set; a link-format icon is
			// wrapped in an anchor that carries the link instead.
			pzGenerateControlAction(cellPage, modePage, bLocalize, pyGenJava);
			}
			assembler.addCode("\n\t\t\t} else {");
		}
		// pyDisabled with a when condition decides at render time through WhenTag.evaluateWhen:
		// true emits the disabled variant plus a disabled attribute, false emits the enabled one.
		// pyDisabled without a condition emits only the disabled variant, without control actions.
		if (pyDisabled)
		{
			if (pyDisabledWhen != null && !pyDisabledWhen.equals(""))
			{
				String whenCondition = new StringBuilder().append("com.lanritec.belvarex.jsptags.WhenTag.evaluateWhen(pega, \"").append(pyDisabledWhen).append("\", null, false)").toString();
				assembler.addCode(new StringBuilder().append("\n			if(").append(whenCondition).append("){").toString());
				assembler.addCode(disabledIcon.toString());
				if("".equals(hrefValue)){
				pzGenerateControlAction(cellPage, modePage, bLocalize, pyGenJava);
				}
				assembler.addCode("\n				"+"tools.appendString(\" disabled \");");
				assembler.addCode("\n"+"			} else {");
				assembler.addCode(enabledIcon.toString());
				if("".equals(hrefValue)){
				pzGenerateControlAction(cellPage, modePage, bLocalize, pyGenJava);
				}
				assembler.addCode("\n"+"			}");
			}
			else
			{
			assembler.addCode(disabledIcon.toString());
			}
		}
		else
		{
			// When the icon is not disabled, the enabled variant is emitted, plus control actions
			// when no link format is configured.
			assembler.addCode(enabledIcon.toString());
			if("".equals(hrefValue)){
			pzGenerateControlAction(cellPage, modePage, bLocalize, pyGenJava);
			}
		}
		if (pyPrivilege!=null && !pyPrivilege.equals("") && pyWhenNotMet.equals("disable"))
		{
			assembler.addCode("\n			}");
		}
        //Close the icon markup
				if(pyIconSource.equalsIgnoreCase("exturl") || pyIconSource.equalsIgnoreCase("property")){
				assembler.addCode("\n\t\t\ttools.appendString(\" /></i>\");");
				if(!"".equals(hrefValue)){
				assembler.addCode("\n		tools.appendString(\"</a>\");");
				}
				}else if(pyIconSource.equalsIgnoreCase("image") && !bCheckSpriteImg){
				assembler.addCode("\n\t\t\ttools.appendString(\" /></i>\");");
				if(!"".equals(hrefValue)){
				assembler.addCode("\n		tools.appendString(\"</a>\");");
				}
				}else if(!pyIconSource.equalsIgnoreCase("image") || bCheckSpriteImg){
				assembler.addCode(new StringBuilder().append("\n\t\t\ttools.appendString(\" >").append(bUseIconClass?"</i>":"</a>").append("\");").toString());
                if(!"".equals(hrefValue)){
				//closing anchor tag
				assembler.addCode(new StringBuilder().append("\n		"+"tools.appendString(\"").append(bUseIconClass?"</a>":"").append("\");").toString());
				}
				}


		// Closes the hide check from above; when the privilege check fails, a hidden empty span is
		// rendered instead of the icon.
		if (pyPrivilege!=null && !pyPrivilege.equals("") && pyWhenNotMet.equals("hide"))
		{
			assembler.addCode("\n			}else{");
			assembler.addCode("\n		tools.appendString(\"<span style='display:none;'></span>\");");
			assembler.addCode("\n			}");
		}

		if (bRunOnClient && pyDisabled && !pyDisabledWhen.equals(""))
		{
			assembler.addCode("\n"+"		tools.appendString(\" </div> \");");
		}
		// Closes the read-only guard opened before the tooltip code; the includes below sit
		// outside it.
		assembler.addCode("\n		"+"}");
		// The spell checker include is emitted only when the bIncludeSpellChecker parameter is
		// "true".
		if(tools.getParamValue("bIncludeSpellChecker").equals("true")){
			assembler.addCode("\n		").append(invokeSpellCheckerInclude("scInclude", "SpellCheckerScriptInclude", "NoInput", "Rule-HTML-Fragment", true, null, pyGenJava)).append("();");
		}

		if(tools.getParamValue("includeLaunchFlowScripts").equals("true")){
			// The parameter is cleared before the include is emitted, so later reads of
			// includeLaunchFlowScripts through the same tools no longer see "true" and do not emit
			// the include again.
			tools.putParamValue("includeLaunchFlowScripts", false);
			assembler.addCode("\n		").append(invokeLaunchFlowInclude("lfsInclude", "pzLaunchFlowScriptInclude", "NoInput", "Rule-HTML-Fragment", true, null, pyGenJava)).append("();");
		}
		

	} //end of  method 

	/**
	 * Entries are read by position: getRuleSetForUnqualifiedVersion uses index 4 and index 2.
	 */
	private static final String[] pzMetadataString = {"pzGenerateIcon","RULE-UTILITY-FUNCTION PZCONTROL PZGENERATEICON #20201221T064247.382 GMT","08-05-04","20201221T064247.382 GMT","Pega-UIEngine","Final"};

	/**
	 * Returns the shared static array itself, so a caller that writes into it changes what every
	 * later call sees.
	 */
	public final String[] pzGetMetaData(){
		return pzMetadataString ;
	} // end pzGetMetadata

	/**
	 * Builds a new two-element array from metadata entries 4 and 2, in that order.
	 */
	public static String[] getRuleSetForUnqualifiedVersion(){
		return new String[]{pzMetadataString[4],pzMetadataString[2]};
	} // end getRuleSetForUnqualifiedVersion
	/**
	 * Each invoke helper follows this pattern with its own Linkage slot, here 0. On first use it
	 * asks the bootstrap handle to link the named library function with the expected MethodType
	 * and stores the call site. If linking fails, the LinkageError is stored instead, and get
	 * rethrows it on each later call. Concurrent first calls may each link, but keep stores only
	 * the first result, and all callers use it.
	 */
	private static String invokeGenerateAutomationId(ClipboardPage control1, String action) {
		Linkage cell = Linkage.cells.get(0);
		if (cell == null) {
			try {
				cell = Linkage.keep(0, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "pzGenerateAutomationID", automationIdType(), "pega_uiengine_harness", "pzGenerateAutomationID--(ClipboardPage,String)"), null);
			} catch (LinkageError error) {
				cell = Linkage.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the exact static type: the two arguments and the (String) cast
			// form (ClipboardPage,String)String, matching automationIdType. Anything thrown by the
			// target, checked or not, is rethrown unchanged through pass.
			return (String)((CallSite)cell.get()).getTarget().invokeExact(control1, action);
		} catch(Throwable t) {
			throw Linkage.pass(t);
		}
	}

	/**
	 * Slot 1 holds the bootstrap handle for IdyLibraryCallLinkageHandler.linkFunction, which the
	 * other helpers use. A lookup failure is converted to a LinkageError by failure and cached;
	 * any helper that still needs to link then gets that error and stores it in its own slot.
	 */
	private static MethodHandle linkFunctionHandle() {
		Linkage cell = Linkage.cells.get(1);
		if (cell == null) {
			try {
				cell = Linkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
			} catch (ReflectiveOperationException e) {
				cell = Linkage.keep(1, null, Linkage.failure(e));
			} catch (LinkageError error) {
				cell = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle)cell.get();
	}

	/**
	 * The bootstrap signature takes a lookup, a function name, the expected MethodType and
	 * trailing arguments, and returns a CallSite. site receives them in that order, which is why
	 * the MethodType is args[2].
	 */
	private static MethodType linkFunctionType() {
		Class<?>[] params = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
		return MethodType.methodType(CallSite.class, params);
	}

	/**
	 * Must match the invokeExact call in invokeGenerateAutomationId; site rejects a call site
	 * whose target type differs.
	 */
	private static MethodType automationIdType() {
		Class<?>[] params = new Class<?>[]{ClipboardPage.class, String.class};
		return MethodType.methodType(String.class, params);
	}

	/**
	 * Slot 2; slots 18 and 19 link the same include function separately for the spell checker and
	 * launch flow includes. The returned text is used in emitted code as a method name followed by
	 * "();".
	 */
	private static String invokeSmartInfoInclude(String control1, String control2, String control3, String control4, boolean control5, String control6, ClipboardPage control7) {
		Linkage cell = Linkage.cells.get(2);
		if (cell == null) {
			try {
				cell = Linkage.keep(2, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "pzGenerateInclude", includeType(), "pega_uiengine_harness", "pzGenerateInclude--(String,Strin0517474a01c0b416798aef65abe6a296"), null);
			} catch (LinkageError error) {
				cell = Linkage.keep(2, null, error);
			}
		}
		try {
			return (String)((CallSite)cell.get()).getTarget().invokeExact(control1, control2, control3, control4, control5, control6, control7);
		} catch(Throwable t) {
			throw Linkage.pass(t);
		}
	}

	/**
	 * Shared by the three include helpers; their invokeExact calls pass four Strings, a boolean, a
	 * String and a ClipboardPage and cast the result to String to match it.
	 */
	private static MethodType includeType() {
		Class<?>[] params = new Class<?>[]{String.class, String.class, String.class, String.class, boolean.class, String.class, ClipboardPage.class};
		return MethodType.methodType(String.class, params);
	}

	/**
	 * Slots 3, 5, 6, 9, 10, 12, 13, 15 and 16 all link the same isLiteral function, each in its
	 * own slot, so each of these nine helpers links once on its own first use. The result decides
	 * whether a configured value is pasted as text or read as a property reference.
	 */
	private static boolean isLiteralFormatValue(String control1) {
		Linkage cell = Linkage.cells.get(3);
		if (cell == null) {
			try {
				cell = Linkage.keep(3, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string", "isLiteral--(String)"), null);
			} catch (LinkageError error) {
				cell = Linkage.keep(3, null, error);
			}
		}
		try {
			// The (boolean) cast makes the exact call type (String)boolean, matching
			// isLiteralType.
			return (boolean)((CallSite)cell.get()).getTarget().invokeExact(control1);
		} catch(Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static MethodType isLiteralType() {
		Class<?>[] params = new Class<?>[]{String.class};
		return MethodType.methodType(boolean.class, params);
	}

	/**
	 * Slots 4, 11 and 14 link the same skip-localization function, used for the format value, the
	 * tooltip and the alt text.
	 */
	private static boolean skipLocalizationFormatValue(ClipboardProperty control1, String control2) {
		Linkage cell = Linkage.cells.get(4);
		if (cell == null) {
			try {
				cell = Linkage.keep(4, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "pzEnabledSkipLocalization", skipLocalizationType(), "pega_uiengine_pzcontrol", "pzEnabledSkipLocalization--(ClipboardProperty,String)"), null);
			} catch (LinkageError error) {
				cell = Linkage.keep(4, null, error);
			}
		}
		try {
			return (boolean)((CallSite)cell.get()).getTarget().invokeExact(control1, control2);
		} catch(Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static MethodType skipLocalizationType() {
		Class<?>[] params = new Class<?>[]{ClipboardProperty.class, String.class};
		return MethodType.methodType(boolean.class, params);
	}

	private static boolean isLiteralFormatValueQuoted(String control1) {
		Linkage cell = Linkage.cells.get(5);
		if (cell == null) {
			try {
				cell = Linkage.keep(5, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string", "isLiteral--(String)"), null);
			} catch (LinkageError error) {
				cell = Linkage.keep(5, null, error);
			}
		}
		try {
			return (boolean)((CallSite)cell.get()).getTarget().invokeExact(control1);
		} catch(Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static boolean isLiteralFormatValueUnlocalized(String control1) {
		Linkage cell = Linkage.cells.get(6);
		if (cell == null) {
			try {
				cell = Linkage.keep(6, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string", "isLiteral--(String)"), null);
			} catch (LinkageError error) {
				cell = Linkage.keep(6, null, error);
			}
		}
		try {
			return (boolean)((CallSite)cell.get()).getTarget().invokeExact(control1);
		} catch(Throwable t) {
			throw Linkage.pass(t);
		}
	}

	/**
	 * Slots 7 and 8 link the same rule-existence function. The image branch calls this one first,
	 * and the fallback after switching the application to webwb; it treats a null result as a
	 * missing rule.
	 */
	private static ClipboardPage validateRuleExistence(HashStringMap control1, ClipboardProperty control2, String control3, ClipboardPage control4) {
		Linkage cell = Linkage.cells.get(7);
		if (cell == null) {
			try {
				cell = Linkage.keep(7, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "validateRuleExistence2", validateRuleExistenceType(), "pega_rules_utilities", "validateRuleExistence2--(HashStr0580cf9d5ec9fa63fa773fd0278e6ec7"), null);
			} catch (LinkageError error) {
				cell = Linkage.keep(7, null, error);
			}
		}
		try {
			return (ClipboardPage)((CallSite)cell.get()).getTarget().invokeExact(control1, control2, control3, control4);
		} catch(Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static MethodType validateRuleExistenceType() {
		Class<?>[] params = new Class<?>[]{HashStringMap.class, ClipboardProperty.class, String.class, ClipboardPage.class};
		return MethodType.methodType(ClipboardPage.class, params);
	}

	private static ClipboardPage validateRuleExistenceFallback(HashStringMap control1, ClipboardProperty control2, String control3, ClipboardPage control4) {
		Linkage cell = Linkage.cells.get(8);
		if (cell == null) {
			try {
				cell = Linkage.keep(8, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "validateRuleExistence2", validateRuleExistenceType(), "pega_rules_utilities", "validateRuleExistence2--(HashStr0580cf9d5ec9fa63fa773fd0278e6ec7"), null);
			} catch (LinkageError error) {
				cell = Linkage.keep(8, null, error);
			}
		}
		try {
			return (ClipboardPage)((CallSite)cell.get()).getTarget().invokeExact(control1, control2, control3, control4);
		} catch(Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static boolean isLiteralIconClass(String control1) {
		Linkage cell = Linkage.cells.get(9);
		if (cell == null) {
			try {
				cell = Linkage.keep(9, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string", "isLiteral--(String)"), null);
			} catch (LinkageError error) {
				cell = Linkage.keep(9, null, error);
			}
		}
		try {
			return (boolean)((CallSite)cell.get()).getTarget().invokeExact(control1);
		} catch(Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static boolean isLiteralTooltip(String control1) {
		Linkage cell = Linkage.cells.get(10);
		if (cell == null) {
			try {
				cell = Linkage.keep(10, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string", "isLiteral--(String)"), null);
			} catch (LinkageError error) {
				cell = Linkage.keep(10, null, error);
			}
		}
		try {
			return (boolean)((CallSite)cell.get()).getTarget().invokeExact(control1);
		} catch(Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static boolean skipLocalizationTooltip(ClipboardProperty control1, String control2) {
		Linkage cell = Linkage.cells.get(11);
		if (cell == null) {
			try {
				cell = Linkage.keep(11, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "pzEnabledSkipLocalization", skipLocalizationType(), "pega_uiengine_pzcontrol", "pzEnabledSkipLocalization--(ClipboardProperty,String)"), null);
			} catch (LinkageError error) {
				cell = Linkage.keep(11, null, error);
			}
		}
		try {
			return (boolean)((CallSite)cell.get()).getTarget().invokeExact(control1, control2);
		} catch(Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static boolean isLiteralTooltipQuoted(String control1) {
		Linkage cell = Linkage.cells.get(12);
		if (cell == null) {
			try {
				cell = Linkage.keep(12, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string", "isLiteral--(String)"), null);
			} catch (LinkageError error) {
				cell = Linkage.keep(12, null, error);
			}
		}
		try {
			return (boolean)((CallSite)cell.get()).getTarget().invokeExact(control1);
		} catch(Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static boolean isLiteralAltTooltip(String control1) {
		Linkage cell = Linkage.cells.get(13);
		if (cell == null) {
			try {
				cell = Linkage.keep(13, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string", "isLiteral--(String)"), null);
			} catch (LinkageError error) {
				cell = Linkage.keep(13, null, error);
			}
		}
		try {
			return (boolean)((CallSite)cell.get()).getTarget().invokeExact(control1);
		} catch(Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static boolean skipLocalizationAltTooltip(ClipboardProperty control1, String control2) {
		Linkage cell = Linkage.cells.get(14);
		if (cell == null) {
			try {
				cell = Linkage.keep(14, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "pzEnabledSkipLocalization", skipLocalizationType(), "pega_uiengine_pzcontrol", "pzEnabledSkipLocalization--(ClipboardProperty,String)"), null);
			} catch (LinkageError error) {
				cell = Linkage.keep(14, null, error);
			}
		}
		try {
			return (boolean)((CallSite)cell.get()).getTarget().invokeExact(control1, control2);
		} catch(Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static boolean isLiteralAltTooltipQuoted(String control1) {
		Linkage cell = Linkage.cells.get(15);
		if (cell == null) {
			try {
				cell = Linkage.keep(15, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string", "isLiteral--(String)"), null);
			} catch (LinkageError error) {
				cell = Linkage.keep(15, null, error);
			}
		}
		try {
			return (boolean)((CallSite)cell.get()).getTarget().invokeExact(control1);
		} catch(Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static boolean isLiteralTooltipUnlocalized(String control1) {
		Linkage cell = Linkage.cells.get(16);
		if (cell == null) {
			try {
				cell = Linkage.keep(16, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(), "pega_rules_string", "isLiteral--(String)"), null);
			} catch (LinkageError error) {
				cell = Linkage.keep(16, null, error);
			}
		}
		try {
			return (boolean)((CallSite)cell.get()).getTarget().invokeExact(control1);
		} catch(Throwable t) {
			throw Linkage.pass(t);
		}
	}

	/**
	 * Slot 17; the target returns nothing, so the expected type has a void result.
	 */
	private static void generateClientWhenDiv(String control1, String control2, boolean control3, boolean control4, String control5, ClipboardPage control6) {
		Linkage cell = Linkage.cells.get(17);
		if (cell == null) {
			try {
				cell = Linkage.keep(17, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "pzGenerateClientWhenDiv", whenDivType(), "pega_uiengine_harness", "pzGenerateClientWhenDiv--(Stringa5ab4d96d2b7dea84e3ba478fb204b04"), null);
			} catch (LinkageError error) {
				cell = Linkage.keep(17, null, error);
			}
		}
		// The result is not cast, because with invokeExact the call's void return must match
		// whenDivType.
		try {
			((CallSite)cell.get()).getTarget().invokeExact(control1, control2, control3, control4, control5, control6);
		} catch(Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static MethodType whenDivType() {
		Class<?>[] params = new Class<?>[]{String.class, String.class, boolean.class, boolean.class, String.class, ClipboardPage.class};
		return MethodType.methodType(void.class, params);
	}

	/**
	 * Slot 18, the spell checker include; it links separately from slots 2 and 19 even though the
	 * target is the same.
	 */
	private static String invokeSpellCheckerInclude(String control1, String control2, String control3, String control4, boolean control5, String control6, ClipboardPage control7) {
		Linkage cell = Linkage.cells.get(18);
		if (cell == null) {
			try {
				cell = Linkage.keep(18, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "pzGenerateInclude", includeType(), "pega_uiengine_harness", "pzGenerateInclude--(String,Strin0517474a01c0b416798aef65abe6a296"), null);
			} catch (LinkageError error) {
				cell = Linkage.keep(18, null, error);
			}
		}
		try {
			return (String)((CallSite)cell.get()).getTarget().invokeExact(control1, control2, control3, control4, control5, control6, control7);
		} catch(Throwable t) {
			throw Linkage.pass(t);
		}
	}

	/**
	 * Slot 19, the launch flow include, linked on the first call that finds
	 * includeLaunchFlowScripts set to "true".
	 */
	private static String invokeLaunchFlowInclude(String control1, String control2, String control3, String control4, boolean control5, String control6, ClipboardPage control7) {
		Linkage cell = Linkage.cells.get(19);
		if (cell == null) {
			try {
				cell = Linkage.keep(19, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "pzGenerateInclude", includeType(), "pega_uiengine_harness", "pzGenerateInclude--(String,Strin0517474a01c0b416798aef65abe6a296"), null);
			} catch (LinkageError error) {
				cell = Linkage.keep(19, null, error);
			}
		}
		try {
			return (String)((CallSite)cell.get()).getTarget().invokeExact(control1, control2, control3, control4, control5, control6, control7);
		} catch(Throwable t) {
			throw Linkage.pass(t);
		}
	}

	/**
	 * Lazy cache of linked call sites and bootstrap handles, one slot per helper. A slot holds
	 * either a value or the LinkageError met while linking, and it is written at most once.
	 */
	private static final class Linkage {
		/**
		 * Twenty slots, indices 0 to 19, one for each helper above; a new helper needs a new index
		 * and a larger array.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(20);
		final Object value;
		final LinkageError error;
		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet writes only into an empty slot. When two threads link at once, the losing
		 * thread discards its own result and returns the winner's, so each slot keeps one shared
		 * value.
		 */
		static Linkage keep(int i, Object value, LinkageError error) {
			cells.compareAndSet(i, null, new Linkage(value, error));
			return cells.get(i);
		}

		/**
		 * A cached failure is thrown again on every use, so a slot that failed to link never
		 * retries.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Runs the bootstrap and accepts only a CallSite whose target type equals the expected
		 * MethodType in args[2]; otherwise ClassCastException or WrongMethodTypeException is
		 * raised and wrapped. Errors pass through as they are, while other throwables become
		 * BootstrapMethodError, a LinkageError that callers then cache.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object result = bootstrap.invokeWithArguments(args);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (((CallSite)result).getTarget().type().equals(args[2])) {
					return result;
				} else {
					throw new WrongMethodTypeException();
				}
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Requires a bootstrap whose first parameter, of at least two, is a Lookup. It then passes
		 * the bootstrap's result through an identity handle for the class in args[2], which
		 * converts the result to that type or fails with a wrapped exception.
		 */
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch(Error e) {
				throw e;
			} catch(Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Converts a reflective failure into the matching LinkageError, and returns a cause that
		 * is already a LinkageError as it is. Otherwise IllegalAccessException becomes
		 * IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
		 * NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
		 * IncompatibleClassChangeError. Each keeps the message and takes the original cause, or
		 * the exception itself, as its cause.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError)e.getCause();
			} else {
				LinkageError result = new IncompatibleClassChangeError(e.getMessage());
				if (e instanceof IllegalAccessException) {result = new IllegalAccessError(e.getMessage());}
				if (e instanceof NoSuchMethodException) {result = new NoSuchMethodError(e.getMessage());}
				if (e instanceof NoSuchFieldException) {result = new NoSuchFieldError(e.getMessage());}
				result.initCause(e.getCause() == null ? e : e.getCause());
				return result;
			}
		}

		/**
		 * Rethrows any throwable without wrapping: the cast to T is erased, so checked exceptions
		 * escape without being declared. The RuntimeException return type only lets callers write
		 * throw Linkage.pass(t); the method never returns normally.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T)t;
		}
	}
} // end of class
