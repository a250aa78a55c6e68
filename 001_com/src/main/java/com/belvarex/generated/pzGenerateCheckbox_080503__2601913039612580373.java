/*
 * Turns a checkbox control's settings, read from clipboard pages, into Java statements handed to
 * an assembler; those statements later write the checkbox HTML when they run. The entry method
 * reads the caption, caption position, tooltip, style, behaviors and grid placement. With no
 * caption it emits a hidden-plus-checkbox pair and a label. With a caption it wraps the same
 * inputs in a span, with a label on the left or right. Calls to other platform functions go
 * through private helpers that link a CallSite once per slot of a shared array and reuse it,
 * caching any linkage failure as well.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.generator.IStaticContentAssembly;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Runs either through the reflective invoke entry point or through the static method that invoke
 * forwards to.
 */
public class pzGenerateCheckbox_080503__2601913039612580373 extends pega_uiengine_pzcontrol implements com.lanritec.belvarex.pub.runtime.Function
{
    private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_uiengine_pzcontrol.class);

    /**
     * Unpacks the five arguments in a fixed order: cell page, mode page, buffer, localize flag,
     * generator page. A wrong type fails its cast, and a null fourth element fails on unboxing.
     * Returns null because all output goes through the assembler taken from the generator page.
     */
    public Object invoke (Object[] aArgs) throws Exception
    {
        pzGenerateCheckbox08_05_03((com.lanritec.belvarex.pub.clipboard.ClipboardPage)aArgs[0], (com.lanritec.belvarex.pub.clipboard.ClipboardPage)aArgs[1], (java.lang.StringBuffer)aArgs[2], (java.lang.Boolean)aArgs[3], (com.lanritec.belvarex.pub.clipboard.ClipboardPage)aArgs[4]);
        return null;
    }

    /**
     * Reads all inputs first, then emits the declarations of disabled_ctrl, activeValue,
     * bOptimizedMarkup, pegaRLindex and errorClass before any emitted line that uses them;
     * reordering these steps would leave emitted code naming undeclared variables. caption,
     * captionPos and tooltip are dereferenced with no null check, so the mode page must supply all
     * three.
     */
    public static final void pzGenerateCheckbox08_05_03(ClipboardPage cellPage, ClipboardPage modePage, StringBuffer aDocument, boolean bLocalize, ClipboardPage pyGenJava) {
		PRThread thrHandle = (PRThread)ThreadContainer.get();
		PublicAPI tools = (PublicAPI)thrHandle.getPublicAPI();
		// Every emitln, addCode and emitAS call appends to this one assembler in call order, so
		// the order of calls here sets the statement order in the output.
		IAssemblyStreamSupport assembler = (IAssemblyStreamSupport)pyGenJava.getObject("pyFUAInstance");
		String caption = (String)modePage.getString("pyCheckboxCaption");
		String captionPos = (String)modePage.getString("pyCheckboxCaptionPosition");
		String tooltip = (String)modePage.getString("pyTooltip");

		String automationIDForLabel = "";
		String automationID = "";

		// The label automation id is generated only when a caption exists. Otherwise it stays
		// empty, and the no-caption label is written with nothing in that spot.
		if (!caption.equals("")){
			automationIDForLabel = generateLabelAutomationId(cellPage, "Label");
		}

		// Always generated, with an empty suffix, and spliced as attribute text into whichever
		// checkbox input is emitted.
		automationID = generateAutomationId(cellPage, "");

		//Handle Color
		String pyStyleName = "cb_pzhc";

		//Get current style value
		String style = modePage.getStringIfPresent("pyStyleNameOther");
		// Any non-empty style other than Standard (case ignored) becomes a lowercased class with
		// spaces turned into underscores; for example, "Large Text" gives cb_large_text. cb_pzhc
		// is the marker that later means no style class is written at all.
		if (style != null && !style.equals("") && !style.equalsIgnoreCase("Standard")){
			pyStyleName = "cb_"+style.toLowerCase().replace(' ','_');
		}

        // getProperty is dereferenced directly, so pyRunOnClient must exist on the mode page. The
        // flag only matters at the end, together with disable_when.
        boolean bRunOnClient = modePage.getProperty("pyRunOnClient").toBoolean();

		//Disable When
		String disable_when = generateDisableWhen(cellPage, modePage, pyGenJava);

		// disabled_ctrl is declared in every case because every branch later emits it; with no
		// disable condition it stays empty at runtime. With a condition, the emitted if sets it to
		// "disabled " when WhenTag.evaluateWhen is true; the trailing space keeps it apart from
		// the next attribute.
		assembler.emitln("String disabled_ctrl = \"\";");
		if (disable_when != null){
			String whenCondition1 = "com.lanritec.belvarex.jsptags.WhenTag.evaluateWhen(pega, \"" + disable_when + "\", null, false)";
			assembler.emitln("\n\t\tif(" + whenCondition1 + "){");
			assembler.emitln("\n\t\t\t" + "disabled_ctrl = \"disabled \";} ");
		}

		// captionString is filled only in the captioned branch, and tooltipString only when a
		// tooltip is set. Appending either one while empty adds nothing.
		StringBuffer captionString = new StringBuffer();
		StringBuffer tooltipString = new StringBuffer();
		// Read from the T parameter page. It decides whether the no-caption case includes the
		// script, whether labels get data-ctl, and whether header detection runs.
		boolean bIsGrid = tools.getParamAsBoolean('T', "pzIsGrid");
		boolean bIsGridHeader = false;
		String propName = "";
		boolean isValueList = false;
		// The emitted activeValue feeds the checked flag outside optimized markup. It is replaced
		// by activePropValue when isSecuredProp is true; those names and pzAuto are assumed to be
		// in scope where these lines are inserted.
		assembler.addCode("\n\t\tString activeValue = pega_uiengine_pzcontrol.pzGetActiveValue((PegaStreamAPI)tools,true);");
		assembler.addCode("\n\t\t if(isSecuredProp){");
		assembler.addCode("\n\t\t\t\t activeValue = activePropValue;");
		assembler.addCode("\n\t\t}");
		assembler.addCode("boolean bOptimizedMarkup = pzAuto.getUIComponentRuntime().isTemplateRendering();");

		// Event names are gathered into a set first, so a name repeated across behaviors yields
		// one data- attribute. Events Click, Click, Change give data-Click='.' and
		// data-Change='.', in HashSet iteration order, which is unspecified.
		ClipboardProperty behaviorProps = modePage.getProperty("pyBehaviors");
		Iterator commonIter = behaviorProps.iterator();
		Set eventsSet = new HashSet();

		StringBuffer childEvents = new StringBuffer();

		while(commonIter.hasNext()){
			ClipboardProperty behaviorProp = (ClipboardProperty)commonIter.next();
			String eventType = behaviorProp.getPageValue().getString("pyEvent");

			eventsSet.add(eventType);
		}

		commonIter = eventsSet.iterator();

		while(commonIter.hasNext()){
		   childEvents.append("\n\t\ttools.appendString(\"data-" + commonIter.next() + "='.' \");");
		}

	    // Only the exact text "true" makes this a value-list control. A value list takes its
	    // property name from pzPLPropName; otherwise the cell's pyValue is used.
	    if(tools.getParamValue("isValueList").equals("true")) {
	    	isValueList = true;
	    }

	    if(isValueList) {
		    propName = tools.getParamValue("pzPLPropName");
		} else {
			propName = cellPage.getString("pyValue");
		}
	    // The full path is kept here for the change-track lookups, while propName is cut to its
	    // last segment below.
	    String propNameForOptimized = propName;

		// Row list index, extended with the repeat dynamic index when present
		assembler.emitln("String rptDynamicIdx = tools.getParamValue(\"RepeatDynamicIndex\");");
		// The emitted row index gains a repeat suffix only when RepeatDynamicIndex is non-empty;
		// for example, index 3 with dynamic index 2 becomes 3_rdi_2. The indent calls only shape
		// the emitted text.
		assembler.emitln("String pegaRLindex = tools.getParamValueCSF(\"pega_RLindex\");");
		assembler.emitln("if (!\"\".equals(rptDynamicIdx)) {");
		assembler.increaseIndent().emitln("pegaRLindex += \"_rdi_\" + rptDynamicIdx;");
		assembler.decreaseIndent().emitln("}");

		// Walks five parent properties from the cell up to the table, and each step must exist.
		// The cell counts as a grid header only when the table has exactly two rows and this
		// cell's row has subscript "1"; any other row count leaves bIsGridHeader false.
		if(bIsGrid) {
			ClipboardProperty cpPyCell = cellPage.getParentProperty();
			ClipboardProperty cpPyCells = cpPyCell.getParentProperty();
			ClipboardProperty cpPyRow = cpPyCells.getParentProperty();
			ClipboardProperty cpPyRows = cpPyRow.getParentProperty();
			ClipboardProperty cpPyTable = cpPyRows.getParentProperty();
			int rowCount = cpPyTable.getProperty("pyRowCount").toInteger();
			if(rowCount == 2) {
				String listSubscript = cpPyRow.getProperty("pxListSubscript").toString();
				if(listSubscript != null && listSubscript.equals("1")) {
					bIsGridHeader = true;
				}
			}

		}

		// Keeps only the text after the last dot, so Order.IsUrgent becomes IsUrgent. With no dot,
		// lastIndexOf returns -1 and the whole name is kept.
		if(propName != null) {
		   int dotIndex = propName.lastIndexOf(".");
		   propName = propName.substring(dotIndex+1);
		}

		// An empty tooltip leaves tooltipString empty, so no title attribute is emitted anywhere.
		if (!tooltip.equals("")){
			// With localization on, the title attribute is opened and closed here whatever the
			// tooltip holds; only its content varies.
			if (bLocalize) {
				tooltipString.append("\n\t\ttools.appendString(\" title='\");");
		        // A non-literal tooltip is a property reference read at runtime, and design mode
		        // validates the reference first. The localized lookup under .pyActionPrompt is
		        // bypassed when the parent property enables skip-localization.
		        if (!isTooltipLiteral(tooltip)){
                    if( "true".equals(tools.getParamValue("bDesignMode"))){
                        pzValidatePropRef(tooltip ,cellPage,tools);
                    }
		        	if( !isTooltipSkipLocalization(cellPage.getParentProperty(),tooltip )){
		        		tooltipString.append("\n\t\ttools.appendString(tools.getLocalizedTextForString(\".pyActionPrompt\",tools.getProperty(\"" + tooltip + "\").getStringValue(),StreamBuilder.FMT_NORMAL));");
		        	} else {
			        	tooltipString.append("\n\t\ttools.appendString(tools.getProperty(\""+ tooltip + "\").getStringValue());");
		        	}
		        } else {
                        if( "true".equals(tools.getParamValue("bDesignMode")) && isTooltipLocalizedLiteral(tooltip) ){
                            pzValidateFieldValue(".pyActionPrompt",tooltip,cellPage,tools);
                        }
			        	// The regex strips one pair of surrounding double quotes, so "Save" in
			        	// quotes becomes Save; text without both quotes passes unchanged.
			        	// Design-mode validation runs only when the second literal check also
			        	// agrees.
			        	tooltipString.append("\n\t\ttools.appendString(tools.getLocalizedTextForString(\".pyActionPrompt\",\"" + tooltip.replaceAll("^\"(.*)\"$", "$1") + "\",StreamBuilder.FMT_NORMAL));");
                }
		        tooltipString.append("\n\t\ttools.appendString(\"' \");");
			} else {
		        // Without localization, a property reference gets an explicit title wrapper around
		        // its runtime value. A literal is inlined in a single appendString with the same
		        // quote stripping.
		        if (!isTooltipPlainLiteral(tooltip)){
                    if( "true".equals(tools.getParamValue("bDesignMode"))){
                        pzValidatePropRef(tooltip ,cellPage,tools);
                    }
		            tooltipString.append("\n\t\ttools.appendString(\" title='\");");
		            tooltipString.append("\n\t\ttools.appendString(tools.getProperty(\"" + tooltip + "\").getStringValue());");
		            tooltipString.append("\n\t\ttools.appendString(\"' \");");
		        } else {
		        	tooltipString.append("\n\t\ttools.appendString(\" title='" + tooltip.replaceAll("^\"(.*)\"$", "$1") + "' \");");
		        }
			}
		}

		//Register true/false as the allowed submitted values
		if(isValueList) {
	        // Registers true and false as the only accepted submitted values for this field. Value
	        // lists key this by the active name, other controls by the active entry handle.
	        assembler.addCode("\n\t\tpzAuto.getPropertyActionRequest().registerEnumeratedParameter(tools.crossScriptingFilter(pega_uiengine_pzcontrol.pzGetActiveName((PegaStreamAPI)tools,true)), new String[]{\"true\",\"false\"});");
		} else {
			assembler.addCode("\n\t\tpzAuto.getPropertyActionRequest().registerEnumeratedParameter(tools.getActive().getEntryHandle(), new String[]{\"true\",\"false\"});");
		}

		// Error shading class
		assembler.emitln("String errorClass = \"\";");
		// The emitted check adds ErrorShade when the active property has messages or is flagged
		// bad. The null test comes first, so a missing active property leaves errorClass empty.
		assembler.emitln("\t\tif (tools.getActive() != null && (tools.getActive().getMessageCount() > 0 || tools.getActive().isBad())) {");
		assembler.emitln("\t\terrorClass += \" ErrorShade\";");
		assembler.emitln("\t\t}");

		// No caption: hidden input, checkbox input and a label with an empty caption. With a
		// caption, the else branch wraps the inputs in a span.
		if(caption.equals("")){
			//Single checkbox
			if(bIsGrid){
				// In grids, the emitted doOnlyOnce guard surrounds the static script block, so the
				// script is output only when the guard returns true. The block's content must be
				// emitted between these two addCode calls for the guard to enclose it.
				assembler.addCode("\n\t\tif(pzAuto.doOnlyOnce(\"Checkbox\")) {");

				IStaticContentAssembly sca = assembler.getStaticAssemblyBlock("script", null, "Checkbox");
				sca.addFile("pzpega_control_checkbox.js");
				sca.setMoveToEnd(true);
				sca.emitContent();

				assembler.addCode("\n\t\t}");
			}
			// The layout type comes from the cell's grandparent page and is compared in upper
			// case, so any casing of simplelayout defers the messages to the end.
			if(cellPage.getParentPage().getParentPage().getString("pyLayoutFormatType").toUpperCase().equals("SIMPLELAYOUT")){ // messages for simple layouts are added at the end
			}else{
					assembler.addCode("\n\t\tpega_uiengine_pzcontrol.pzAddMessages(tools,\"\");");
			}
			// The hidden input carries false under the same name as the checkbox. HTML forms leave
			// out unchecked checkboxes, so this field is what submits false, while a checked box
			// also sends true.
			assembler.addCode("\n\t\ttools.appendString(\"\\n<input type='hidden' value='false' \");");
			assembler.addCode("if(bOptimizedMarkup){  tools.appendString(\" data-bindprops='value' \"); }");
			assembler.addCode(" tools.appendString(\" name='\");");
			// The name written here must match the checkbox's name below. Value lists write the
			// reference through appendCSF; other controls write the entry handle.
			if(isValueList) {
				assembler.addCode("if(bOptimizedMarkup){");
				assembler.addCode("\n\t\ttools.appendCSF(pzAuto.getUIComponentRuntime().changeTrackProperty(tools.getProperty(\"" + propNameForOptimized + "\").getReference(),\"\"));");
				assembler.addCode("} else{");
				assembler.addCode("\n\t\ttools.appendCSF(pega_uiengine_pzcontrol.pzGetActiveName((PegaStreamAPI)tools,true));");
				assembler.addCode("}");
			} else {
				assembler.addCode("if(bOptimizedMarkup){");
				assembler.addCode("\n\t\ttools.appendString(pzAuto.getUIComponentRuntime().changeTrackProperty(tools.getProperty(\"" + propNameForOptimized + "\").getEntryHandle(),\"entryHandle\"));");
				assembler.addCode("} else{");
				assembler.addCode("\n\t\ttools.appendString(tools.getActive().getEntryHandle());");
				assembler.addCode("}");
			}
			assembler.addCode("\n\t\ttools.appendString(\"' \");");
	        assembler.emitAS("disabled_ctrl");
			// The custom style class is added only when one was set. errorClass is concatenated at
			// runtime inside the emitted string.
			assembler.addCode("\n\t\ttools.appendString(\" /><input type='checkbox' " + automationID + "  class='" + (pyStyleName.equals("cb_pzhc") ? "" : pyStyleName + " ") + "checkbox chkBxCtl\"+errorClass+\"' value='true' \");");
			assembler.addCode(tooltipString.toString());
			assembler.addCode("if(bOptimizedMarkup){  tools.appendString(\" data-bindprops='value' \"); }");
			assembler.addCode(" tools.appendString(\" name='\");");

			if(isValueList) {
				assembler.addCode("if(bOptimizedMarkup){");
				assembler.addCode("\n\t\ttools.appendCSF(pzAuto.getUIComponentRuntime().changeTrackProperty(tools.getProperty(\"" + propNameForOptimized + "\").getReference(),\"\"));");
				assembler.addCode("} else{");
				assembler.addCode("\n\t\ttools.appendCSF(pega_uiengine_pzcontrol.pzGetActiveName((PegaStreamAPI)tools,true));");
				assembler.addCode("}");
			} else{
				assembler.addCode("if(bOptimizedMarkup){");
				assembler.addCode("\n\t\ttools.appendString(pzAuto.getUIComponentRuntime().changeTrackProperty(tools.getProperty(\"" + propNameForOptimized + "\").getEntryHandle(),\"entryHandle\"));");
				assembler.addCode("} else{");
				assembler.addCode("\n\t\ttools.appendString(tools.getActive().getEntryHandle());");
				assembler.addCode("}");
			}

			assembler.addCode("\n\t\ttools.appendString(\"' \");");
	        assembler.emitAS("disabled_ctrl");
            // Both paths emit the same id text. Optimized markup builds it from the last segment
            // of the runtime propName plus the change-track reference; otherwise
            // getHTMLIDForProperty is called with pyUIElement.
            assembler.addCode("\n\t\ttools.appendString(\" id='\");");
            if (bIsGrid) {
                 assembler.addCode("if(bOptimizedMarkup){");
                 assembler.addCode("\ntools.appendString(propName.substring(propName.lastIndexOf(\".\")+1)"+"+pzAuto.getUIComponentRuntime().changeTrackProperty(tools.getProperty(\""+ propNameForOptimized +"\").getReference(),\"\",true)+\"' data-ctl='Checkbox' \");"); 
                 assembler.addCode("} else{");
                 assembler.addCode("\ntools.appendString(tools.getHTMLIDForProperty(true,\"" + modePage.getString("pyUIElement") + "\")+\"' data-ctl='Checkbox' \");"); 
                 assembler.addCode("}");
            } else{
                 assembler.addCode("if(bOptimizedMarkup){");
                 assembler.addCode("\n\t\ttools.appendString(propName.substring(propName.lastIndexOf(\".\")+1)"+"+pzAuto.getUIComponentRuntime().changeTrackProperty(tools.getProperty(\""+ propNameForOptimized +"\").getReference(),\"\",true)+\"' data-ctl='Checkbox' \");");
                 assembler.addCode("} else{");
                 assembler.addCode("\n\t\ttools.appendString(tools.getHTMLIDForProperty(true,\"" + modePage.getString("pyUIElement") + "\")+\"' data-ctl='Checkbox' \");"); 
                 assembler.addCode("}");
            }
			// Client validation goes after the id while the input tag is still open. pyOnInput and
			// the other arguments come from the scope where the text lands.
			assembler.addCode("\n\t\tpega_uiengine_pzcontrol.pzAddClientValidation(tools,pyOnInput,pyEditValidate,pyStringType,pegaValidation.toString());");

			// The default value is escaped once, when the code is built, and then written as a
			// constant. A null or empty value writes no data-bindDefaultValue; a present one is
			// only output in optimized markup.
			ClipboardPage pg_userData = cellPage.getProperty("pyUserData").getPageValue();
			String defaultValue = StringUtils.escapeCrossScriptingFilter(pg_userData.getProperty("pyDefaultValue").getStringValue());
			if(defaultValue != null && !defaultValue.isEmpty()) {
			  assembler.addCode("\n\t\t if(bOptimizedMarkup){");
			  assembler.emitASconst(" data-bindDefaultValue='");
			  assembler.emitASconst(defaultValue);
			  assembler.emitASconst("'");
			  assembler.addCode("}");
			}

			// checked is written only outside optimized markup, when activeValue equals true in
			// any case; "TRUE" still checks the box.
			assembler.addCode("\n\t\tif(!bOptimizedMarkup && (activeValue != null) && activeValue.equalsIgnoreCase(\"true\")){");
			assembler.addCode("\n\t\t\ttools.appendString(\" checked \");");
			assembler.addCode("\n\t\t\t\t if(bOptimizedMarkup){ tools.appendString(\" data-bindDefaultValue='true' \");} \n\t\t}");
			// Control actions are generated before the input tag closes, so whatever they emit
			// lands inside the checkbox tag.
			pzGenerateControlAction(cellPage, modePage, bLocalize, pyGenJava);
			assembler.addCode( tooltipString.toString());
			assembler.addCode("\n\t\ttools.appendString(\" />\");");
			// The label's for attribute repeats the checkbox id expression, so the two must stay
			// in step. With the default style, only cb_standard remains in the class.
			assembler.addCode("\n\t\ttools.appendString(\"<label " + automationIDForLabel + " class='" + (pyStyleName.equals("cb_pzhc") ? "" :  pyStyleName) + " cb_standard' for='\");");
			assembler.addCode("if(bOptimizedMarkup){");
			assembler.addCode("\n\t\ttools.appendString(propName.substring(propName.lastIndexOf(\".\")+1)"+"+pzAuto.getUIComponentRuntime().changeTrackProperty(tools.getProperty(\""+ propNameForOptimized +"\").getReference(),\"\",true)+\"' \");"); 
			assembler.addCode("} else{");
			assembler.addCode("\n\t\ttools.appendString(tools.getHTMLIDForProperty(true,\"" + modePage.getString("pyUIElement") + "\")+\"' \");");
			assembler.addCode("}");
			assembler.addCode( childEvents.toString());

			if (bIsGrid) {
				assembler.addCode("\n\t tools.appendString(\"data-ctl ='Checkbox'\");");
			}

			assembler.addCode(" \n\ttools.appendString(\"class='chkbxCaptionRight'>\");");

			assembler.addCode(captionString.toString());
			assembler.addCode("\n\t\ttools.appendString(\"</label>\");");
		} else {
			// The captioned branch includes the script block under its own doOnlyOnce key, whether
			// or not the control is in a grid.
			assembler.addCode("\n\t\tif(pzAuto.doOnlyOnce(\"pzCheckboxScripts\")) {");

			IStaticContentAssembly sca = assembler.getStaticAssemblyBlock("script", null, "pzCheckboxScripts");
			sca.addFile("pzpega_control_checkbox.js");
			sca.setMoveToEnd(true);
			sca.emitContent();

			assembler.addCode("\n\t\t}");

			// The caption text is fully built before any of it is emitted, because either label
			// position appends captionString later.
			if(bLocalize){
		        // A non-literal caption is read from the property at runtime and localized under
		        // .pyCaption, unless skip-localization is enabled for the parent property. Design
		        // mode validates the reference first.
		        if (!isCaptionLiteral(caption)){
                    if( "true".equals(tools.getParamValue("bDesignMode"))){
                        pzValidatePropRef(caption ,cellPage,tools);
                    }
		        	if( !isCaptionSkipLocalization(cellPage.getParentProperty(),caption )){
		        		captionString.append("\n\t\ttools.appendString(tools.getLocalizedTextForString(\".pyCaption\",tools.getProperty(\"" + caption + "\").getStringValue(),StreamBuilder.FMT_NORMAL));");
		        	} else {
		        		captionString.append("\n\t\ttools.appendString(tools.getProperty(\""+ caption +"\").getStringValue());");
		        	}
		        } else {
                     if( "true".equals(tools.getParamValue("bDesignMode")) && isCaptionLocalizedLiteral(caption) ){
                         pzValidateFieldValue(".pyCaption",caption ,cellPage,tools);
                     }
		        		// A literal caption has its surrounding quotes stripped and is looked up
		        		// with the two-argument localization form.
		        		captionString.append("\n\t\ttools.appendString(tools.getLocalizedTextForString(\".pyCaption\",\"" + caption.replaceAll("^\"(.*)\"$", "$1") + "\"));");
                }
			} else {
		        // Without localization, the caption is either the runtime property value or the
		        // literal text with its quotes stripped.
		        if (!isCaptionPlainLiteral(caption)){
                    if( "true".equals(tools.getParamValue("bDesignMode"))){
                        pzValidatePropRef(caption ,cellPage,tools);
                    }
		        	captionString.append("\n\t\ttools.appendString(tools.getProperty(\"" + caption + "\").getStringValue());");
		        } else {
		        	captionString.append("\n\t\ttools.appendString(\"" + caption.replaceAll("^\"(.*)\"$", "$1") + "\");");
		        }
			}
			// The span tag stays open while the actions and tooltip are emitted and is closed with
			// > after them, so those attributes land on the span.
			assembler.addCode("\n\t\ttools.appendString(\"\\n<span class='checkbox' data-ctl='Checkbox' \");");

			pzGenerateControlAction(cellPage, modePage, bLocalize, pyGenJava);
			assembler.addCode( tooltipString.toString());
			assembler.addCode("\n\t\ttools.appendString(\">\");");
			if(cellPage.getParentPage().getParentPage().getString("pyLayoutFormatType").toUpperCase().equals("SIMPLELAYOUT")){ // messages for simple layouts are added at the end
			}else{
				assembler.addCode("\n\t\tpega_uiengine_pzcontrol.pzAddMessages(tools,\"\");");
			}

			// The same hidden false input as in the single case, here placed inside the span after
			// any messages.
			assembler.addCode("\n\t\ttools.appendString(\"<input type='hidden' value='false' \");");
			assembler.addCode("if(bOptimizedMarkup){  tools.appendString(\" data-bindprops='value' \"); }");
			assembler.addCode("tools.appendString(\" name='\");");
			if(isValueList) {
				assembler.addCode("if(bOptimizedMarkup){");
				assembler.addCode("\n\t\ttools.appendCSF(pzAuto.getUIComponentRuntime().changeTrackProperty(tools.getProperty(\"" + propNameForOptimized + "\").getReference(),\"\"));");
				assembler.addCode("} else{");
				assembler.addCode("\n\t\ttools.appendCSF(pega_uiengine_pzcontrol.pzGetActiveName((PegaStreamAPI)tools,true));");
				assembler.addCode("}");
			} else {
				assembler.addCode("if(bOptimizedMarkup){");
				assembler.addCode("\n\t\ttools.appendString(pzAuto.getUIComponentRuntime().changeTrackProperty(tools.getProperty(\"" + propNameForOptimized + "\").getEntryHandle(),\"entryHandle\"));");
				assembler.addCode("} else{");
				assembler.addCode("\n\t\ttools.appendString(tools.getActive().getEntryHandle());");
				assembler.addCode("}");
			}

			assembler.addCode("\n\t\ttools.appendString(\"' \");");
	        assembler.emitAS("disabled_ctrl");

			assembler.addCode("\n\t\ttools.appendString(\" />\");");
			// Only left or right, case ignored, produce a label. Any other position renders the
			// checkbox with no caption label at all.
			if (captionPos.equalsIgnoreCase("left")){
				assembler.addCode("\n\t\ttools.appendString(\"<label " + automationIDForLabel + " class='" + (pyStyleName.equals("cb_pzhc") ? "" : pyStyleName) + " cb_standard' for='\");");
				assembler.addCode("if(bOptimizedMarkup){");
				assembler.addCode("\n\t\ttools.appendString(propName.substring(propName.lastIndexOf(\".\")+1)"+"+pzAuto.getUIComponentRuntime().changeTrackProperty(tools.getProperty(\""+ propNameForOptimized +"\").getReference(),\"\",true)+\"' \");"); 
				assembler.addCode("} else{");
				assembler.addCode("\n\t\ttools.appendString(tools.getHTMLIDForProperty(true,\"" + modePage.getString("pyUIElement") + "\")+\"' \");");
				assembler.addCode("}");
				assembler.addCode( childEvents.toString());

				if (bIsGrid) {
					assembler.addCode("\n\t tools.appendString(\"data-ctl ='Checkbox'\");");
				}

				assembler.addCode(" \n\ttools.appendString(\"class='chkbxCaptionLeft'>\");");

				assembler.addCode( captionString.toString());
				assembler.addCode("\n\t\ttools.appendString(\"</label>\");");
			}

			// Here name is opened in the same string, and each sub-branch closes the quote itself.
			// Optimized markup adds data-bindprops after the name.
			assembler.addCode("\n\t\ttools.appendString(\"<input type='checkbox' " + automationID + " class='" + (pyStyleName.equals("cb_pzhc") ? "" : pyStyleName + " ") + "checkbox chkBxCtl\"+errorClass+\"' value='true' name='\");");

			if(isValueList) {
				assembler.addCode("if(bOptimizedMarkup){");
				assembler.addCode("\n\t\ttools.appendCSF(pzAuto.getUIComponentRuntime().changeTrackProperty(tools.getProperty(\"" + propNameForOptimized + "\").getReference(),\"\"));");
				assembler.addCode("\n\t\ttools.appendString(\"' data-bindprops='value'\");");
				assembler.addCode("} else{");
				assembler.addCode("\n\t\ttools.appendCSF(pega_uiengine_pzcontrol.pzGetActiveName((PegaStreamAPI)tools,true));");
				assembler.addCode("\n\t\ttools.appendString(\"'\");");
				assembler.addCode("}");
			} else {
				assembler.addCode("if(bOptimizedMarkup){");
				assembler.addCode("\n\t\ttools.appendString(pzAuto.getUIComponentRuntime().changeTrackProperty(tools.getProperty(\"" + propNameForOptimized + "\").getEntryHandle(),\"entryHandle\"));");
				assembler.addCode("\n\t\ttools.appendString(\"' data-bindprops='value'\");");
				assembler.addCode("} else{");
				assembler.addCode("\n\t\ttools.appendString(tools.getActive().getEntryHandle());");
				assembler.addCode("\n\t\ttools.appendString(\"'\");");
				assembler.addCode("}");
			}

			assembler.addCode( tooltipString.toString());
            assembler.addCode("\n\t\ttools.appendString(\" id='\");");
			// Grid-header checkboxes get data-click='.' after the id, other checkboxes the id
			// alone. bIsGridHeader can only be true when pzIsGrid was set.
			if (bIsGridHeader) {
				 assembler.addCode("if(bOptimizedMarkup){");
				 assembler.addCode("\ntools.appendString(propName.substring(propName.lastIndexOf(\".\")+1)"+"+pzAuto.getUIComponentRuntime().changeTrackProperty(tools.getProperty(\""+ propNameForOptimized +"\").getReference(),\"\",true)+\"' data-click='.' \");"); 
				 assembler.addCode("} else{");
				 assembler.addCode("\ntools.appendString(tools.getHTMLIDForProperty(true,\"" + modePage.getString("pyUIElement") + "\")+\"' data-click='.' \");"); 
				 assembler.addCode("}");
			} else{
				assembler.addCode("if(bOptimizedMarkup){");
				assembler.addCode("\n\t\ttools.appendString(propName.substring(propName.lastIndexOf(\".\")+1)"+"+pzAuto.getUIComponentRuntime().changeTrackProperty(tools.getProperty(\""+ propNameForOptimized +"\").getReference(),\"\",true)+\"' \");"); 
				assembler.addCode("} else{");
				assembler.addCode("\n\t\ttools.appendString(tools.getHTMLIDForProperty(true,\"" + modePage.getString("pyUIElement") + "\")+\"' \");");
				assembler.addCode("}");
			}
	        // disabled_ctrl plus a constant space separate the id from the validation attributes
	        // that follow.
	        assembler.emitAS("disabled_ctrl");
	        assembler.emitASconst(" ");
			assembler.addCode("\n\t\tpega_uiengine_pzcontrol.pzAddClientValidation(tools,pyOnInput,pyEditValidate,pyStringType,pegaValidation.toString());");
			if(bIsGrid) {
				assembler.addCode("\n\t tools.appendString(\"data-ctl ='Checkbox'\");");
			}
                        
			// The same default-value handling as the single case, escaped when the code is built.
			ClipboardPage pg_userData = cellPage.getProperty("pyUserData").getPageValue();
			String defaultValue = StringUtils.escapeCrossScriptingFilter(pg_userData.getProperty("pyDefaultValue").getStringValue());
			
			if(defaultValue != null && !defaultValue.isEmpty()){
				assembler.addCode("\n\t\t if(bOptimizedMarkup){");
				assembler.emitASconst(" data-bindDefaultValue='");
				assembler.emitASconst(defaultValue);
				assembler.emitASconst("'");
				assembler.addCode("}");
            }

			assembler.addCode("\n\t\tif(!bOptimizedMarkup && (activeValue != null) && activeValue.equalsIgnoreCase(\"true\")){");
			assembler.addCode("\n\t\t\ttools.appendString(\" checked \");");
			assembler.addCode("\n\t\t\t\t if(bOptimizedMarkup){ tools.appendString(\" data-bindDefaultValue='true' \");} \n\t\t}");

			assembler.addCode( childEvents.toString());
			assembler.addCode("\n\t\ttools.appendString(\" />\");");

			// A right caption label follows the closed checkbox input, so it sits after the input
			// inside the span.
			if (captionPos.equalsIgnoreCase("right")){
				assembler.addCode("\n\t\ttools.appendString(\"<label " + automationIDForLabel + " class='" + (pyStyleName.equals("cb_pzhc") ? "" : pyStyleName) + " cb_standard' for='\");");
                assembler.addCode("if(bOptimizedMarkup){");
                assembler.addCode("\n\t\ttools.appendString(propName.substring(propName.lastIndexOf(\".\")+1)"+"+pzAuto.getUIComponentRuntime().changeTrackProperty(tools.getProperty(\""+ propNameForOptimized +"\").getReference(),\"\",true)+\"' \");"); 
                assembler.addCode("} else{");
                assembler.addCode("\n\t\ttools.appendString(tools.getHTMLIDForProperty(true,\"" + modePage.getString("pyUIElement") + "\")+\"' \");");
                assembler.addCode("}");

				assembler.addCode( childEvents.toString());

				if (bIsGrid) {
					assembler.addCode("\n\t tools.appendString(\"data-ctl ='Checkbox'\");");
				}

				assembler.addCode(" \n\ttools.appendString(\"class='chkbxCaptionRight'>\");");

				assembler.addCode( captionString.toString());
				assembler.addCode("\n\t\ttools.appendString(\"</label>\");");
			}

			assembler.addCode("\n\t\ttools.appendString(\"</span>\");");
		}

		// The closing div is written only when there is a disable condition and pyRunOnClient is
		// set; if either is missing, nothing is added.
		if(disable_when != null && bRunOnClient){
			assembler.emitASconst("</div> ");
		}
		// For simple layouts, the messages skipped earlier are emitted here after all control
		// markup, with SIMPLELAYOUT passed as the mode.
		if(cellPage.getParentPage().getParentPage().getString("pyLayoutFormatType").toUpperCase().equals("SIMPLELAYOUT")){
	    		assembler.addCode("pega_uiengine_pzcontrol.pzAddMessages(tools,\"SIMPLELAYOUT\");");
		}
	}

	/**
	 * The index positions matter, because getRuleSetForUnqualifiedVersion reads entries 4 and 2.
	 */
	private static final String pzMetadataString[] = new String[]{
		"pzGenerateCheckbox", "RULE-UTILITY-FUNCTION PZCONTROL PZGENERATECHECKBOX #20201027T055443.111 GMT",
		"08-05-03", "20201027T055443.111 GMT", "Pega-UIEngine", "Final"
	};

	/**
	 * Returns the shared array itself, so a caller that writes into it changes what every later
	 * call sees.
	 */
	public final String[] pzGetMetaData() {
		return pzMetadataString;
	}

	/**
	 * Builds a new two-element array on each call, holding the fifth entry and then the third.
	 */
	public static String[] getRuleSetForUnqualifiedVersion(){
		return new String[]{pzMetadataString[4], pzMetadataString[2]};
	}

	/**
	 * On first use, links slot 0 to pzGenerateAutomationID, then calls the target with the cell
	 * page and the label suffix.
	 */
	private static String generateLabelAutomationId(ClipboardPage cellPage, String label){
		CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
		// A cell holds either a linked CallSite or the LinkageError from a failed attempt. Once
		// stored, a failure is rethrown by get on every later call, with no relinking.
		if (linked == null) {
			try {
				linked = CallSiteLinkage.store(0, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "pzGenerateAutomationID", automationIdType(), "pega_uiengine_harness", "pzGenerateAutomationID--(ClipboardPage,String)"), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.store(0, null, error);
			}
		}
		try {
			// invokeExact needs the call's static type to match the target's
			// (ClipboardPage,String)String exactly, which the argument types and the String cast
			// provide. Any Throwable, checked or not, is rethrown unchanged.
			return (String)((CallSite)linked.get()).getTarget().invokeExact(cellPage, label);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.rethrow(thrown);
		}
	}

	/**
	 * Finds the static linkFunction once and caches it in slot 1. A failure here is rethrown to
	 * each helper still linking, and each stores it in its own slot through its catch of
	 * LinkageError.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.store(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
			} catch (ReflectiveOperationException error) {
				linked = CallSiteLinkage.store(1, null, CallSiteLinkage.toLinkageError(error));
			} catch (LinkageError error) {
				linked = CallSiteLinkage.store(1, null, error);
			}
		}
		return (MethodHandle)linked.get();
	}

	/**
	 * Bootstrap signature: lookup, name, type and a trailing Object[], returning a CallSite.
	 * findStatic fails unless linkFunction has exactly this type.
	 */
	private static MethodType linkFunctionType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	/**
	 * The target type shared by both automation-id slots: (ClipboardPage, String) returning
	 * String.
	 */
	private static MethodType automationIdType() {
		Class<?>[] parameters = {ClipboardPage.class, String.class};
		return MethodType.methodType(String.class, parameters);
	}

	// Lazily links and caches the call sites and bootstrap handle, one cell each
	private static final class CallSiteLinkage {
		/**
		 * Twelve slots, indices 0 to 11, one per helper, with slot 1 holding the bootstrap handle.
		 * A new helper needs a new index and a larger array.
		 */
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(12);
		final Object value;
		final LinkageError error;

		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet writes only into an empty cell. When threads race, the first stored result
		 * wins, and each caller gets that result back from the re-read even if its own attempt
		 * differed.
		 */
		static CallSiteLinkage store(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
			return cells.get(index);
		}

		/**
		 * Throws the cached error on each call instead of returning a value.
		 */
		Object get() {
			if (error != null)
				throw error;
			return value;
		}

		/**
		 * arguments holds the lookup, name, type and then extra strings. The result must be a
		 * CallSite whose target type equals arguments[2]; otherwise the thrown exception is
		 * wrapped. Errors pass through as they are, and other throwables become
		 * BootstrapMethodError, a LinkageError that callers cache.
		 */
		static Object createCallSite(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite)made).getTarget().type().equals(arguments[2]))
					throw new WrongMethodTypeException();
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Requires a bootstrap whose first parameter is a Lookup, with at least two parameters. It
		 * calls the bootstrap and passes the result through identity for the class in
		 * arguments[2], which checks the result against that type.
		 */
		static Object createConstant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Returns an existing LinkageError cause as it is. Otherwise it picks the error matching
		 * the exception type, defaulting to IncompatibleClassChangeError; for example,
		 * NoSuchMethodException becomes NoSuchMethodError with the exception as its cause.
		 */
		static LinkageError toLinkageError(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError)
				return (LinkageError)thrown.getCause();
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException)
				error = new IllegalAccessError(thrown.getMessage());
			if (thrown instanceof NoSuchMethodException)
				error = new NoSuchMethodError(thrown.getMessage());
			if (thrown instanceof NoSuchFieldException)
				error = new NoSuchFieldError(thrown.getMessage());
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
			throw (T)thrown;
		}
	}

	/**
	 * Works like the label helper but caches its own linkage in slot 2, and the caller passes an
	 * empty suffix.
	 */
	private static String generateAutomationId(ClipboardPage cellPage, String value){
		CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.store(2, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "pzGenerateAutomationID", automationIdType(), "pega_uiengine_harness", "pzGenerateAutomationID--(ClipboardPage,String)"), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.store(2, null, error);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(cellPage, value);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.rethrow(thrown);
		}
	}

	/**
	 * Slot 3 links the disable-condition function with three page arguments. The caller treats a
	 * null result as no condition.
	 */
	private static String generateDisableWhen(ClipboardPage cellPage, ClipboardPage modePage, ClipboardPage pyGenJava){
		CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.store(3, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "pzGenerateDisableWhen", disableWhenType(), "pega_uiengine_harness", "pzGenerateDisableWhen--(Clipboarde4ffa87b2157096fbc9d64afec97148"), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.store(3, null, error);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(cellPage, modePage, pyGenJava);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.rethrow(thrown);
		}
	}

	/**
	 * Three ClipboardPage parameters returning String, matching the invokeExact call above.
	 */
	private static MethodType disableWhenType() {
		Class<?>[] parameters = {ClipboardPage.class, ClipboardPage.class, ClipboardPage.class};
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Slots 4, 6, 7, 8, 10 and 11 all link the same isLiteral function, but each caches its own
	 * CallSite, so linking can run up to six times.
	 */
	private static boolean isTooltipLiteral(String text){
		CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.store(4, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "isLiteral", literalType(), "pega_rules_string", "isLiteral--(String)"), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.store(4, null, error);
			}
		}
		try {
			return (boolean)((CallSite)linked.get()).getTarget().invokeExact(text);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.rethrow(thrown);
		}
	}

	/**
	 * A (String) type returning boolean; the boolean cast on each invokeExact must match it
	 * exactly.
	 */
	private static MethodType literalType() {
		Class<?>[] parameters = {String.class};
		return MethodType.methodType(boolean.class, parameters);
	}

	/**
	 * Slots 5 and 9 both link pzEnabledSkipLocalization, called with the cell's parent property
	 * and the tooltip or caption text.
	 */
	private static boolean isTooltipSkipLocalization(ClipboardProperty parentProperty, String value){
		CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.store(5, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "pzEnabledSkipLocalization", skipLocalizationType(), "pega_uiengine_pzcontrol", "pzEnabledSkipLocalization--(ClipboardProperty,String)"), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.store(5, null, error);
			}
		}
		try {
			return (boolean)((CallSite)linked.get()).getTarget().invokeExact(parentProperty, value);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.rethrow(thrown);
		}
	}

	private static MethodType skipLocalizationType() {
		Class<?>[] parameters = {ClipboardProperty.class, String.class};
		return MethodType.methodType(boolean.class, parameters);
	}

	/**
	 * Called only in design mode, after the tooltip has already been found to be a literal.
	 */
	private static boolean isTooltipLocalizedLiteral(String text){
		CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.store(6, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "isLiteral", literalType(), "pega_rules_string", "isLiteral--(String)"), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.store(6, null, error);
			}
		}
		try {
			return (boolean)((CallSite)linked.get()).getTarget().invokeExact(text);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.rethrow(thrown);
		}
	}

	/**
	 * Decides between a runtime property reference and an inlined literal when localization is
	 * off.
	 */
	private static boolean isTooltipPlainLiteral(String text){
		CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.store(7, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "isLiteral", literalType(), "pega_rules_string", "isLiteral--(String)"), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.store(7, null, error);
			}
		}
		try {
			return (boolean)((CallSite)linked.get()).getTarget().invokeExact(text);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.rethrow(thrown);
		}
	}

	/**
	 * The caption counterpart of isTooltipLiteral, cached in slot 8.
	 */
	private static boolean isCaptionLiteral(String text){
		CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.store(8, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "isLiteral", literalType(), "pega_rules_string", "isLiteral--(String)"), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.store(8, null, error);
			}
		}
		try {
			return (boolean)((CallSite)linked.get()).getTarget().invokeExact(text);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.rethrow(thrown);
		}
	}

	/**
	 * The caption counterpart of isTooltipSkipLocalization, cached in slot 9.
	 */
	private static boolean isCaptionSkipLocalization(ClipboardProperty parentProperty, String value){
		CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.store(9, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "pzEnabledSkipLocalization", skipLocalizationType(), "pega_uiengine_pzcontrol", "pzEnabledSkipLocalization--(ClipboardProperty,String)"), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.store(9, null, error);
			}
		}
		try {
			return (boolean)((CallSite)linked.get()).getTarget().invokeExact(parentProperty, value);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.rethrow(thrown);
		}
	}

	/**
	 * Called only in design mode, after the caption has already been found to be a literal.
	 */
	private static boolean isCaptionLocalizedLiteral(String text){
		CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.store(10, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "isLiteral", literalType(), "pega_rules_string", "isLiteral--(String)"), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.store(10, null, error);
			}
		}
		try {
			return (boolean)((CallSite)linked.get()).getTarget().invokeExact(text);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.rethrow(thrown);
		}
	}

	/**
	 * Chooses the runtime property value or the quote-stripped literal for an unlocalized caption.
	 */
	private static boolean isCaptionPlainLiteral(String text){
		CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.store(11, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "isLiteral", literalType(), "pega_rules_string", "isLiteral--(String)"), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.store(11, null, error);
			}
		}
		try {
			return (boolean)((CallSite)linked.get()).getTarget().invokeExact(text);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.rethrow(thrown);
		}
	}
}
