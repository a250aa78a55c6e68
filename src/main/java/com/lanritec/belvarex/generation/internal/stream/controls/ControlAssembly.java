/*
 * Generates Java source for one layout cell's control and, in direct mode, appends a scriptlet
 * call to it into the document buffer. generateControl first settles the control's edit option and
 * UI-element flags from the cell, the merged control page and its mode pages. It then emits the
 * editability, active-property and entry-handle setup, and walks the mode pages again, wrapping
 * each in an editable or read-only block and handing element markup to generateUIElement. In
 * vtable mode (shouldGenerateVTableAssembly true), the emitted code reads modePageData1,
 * modePageData2 and runTimeParamPage when it runs; in direct mode, values are fixed while
 * generating. Parameter-page entries such as isTemplateSupported, FRMT_VAL_MTHD_NAME,
 * includeSmartInfoScript and pzTypeOfControls pass state between these steps and the helpers they
 * call.
 */
package com.lanritec.belvarex.generation.internal.stream.controls;

import com.lanritec.belvarex.generation.internal.stream.AssemblyStreamSupport;
import com.lanritec.belvarex.generation.internal.stream.TemplateGenerationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.runtime.ui.UIControlsStructuredParameters;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.generator.IControlTemplateGenerator;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.runtime.ControlsInfo.ControlEditOption;
import com.lanritec.belvarex.pub.runtime.ControlsInfo.UIElement;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * tools, assembler and pyGenJava, used by the private helpers below, are not declared in this
 * class, so they come from AbstractControlAssembly. generateControl works through a local
 * PublicAPI named tools that shadows the inherited field.
 */
public class ControlAssembly extends AbstractControlAssembly {

    private static final String                 VERSION = ModuleVersion.register("$Id:$");

    /**
     * Per-instance logger. Here it is used only to report a DATERANGE element that reaches
     * non-template rendering.
     */
    LogHelper                                   oLog    = new LogHelper(ControlAssembly.class);

    /**
     * Shared logger under a fixed category name, used to trace each generateControl call with the
     * cell reference.
     */
    static private final LogHelper              oStreamAssemblyLog = new LogHelper("SectionStreamAssembly");

    /**
     * Mode types used in HF.
     */
    public  enum ModeType {
        EDITABLE,
        READONLY,
        IGNORE;

        /**
         * Matching ignores case, and anything other than the two known labels maps to IGNORE, null
         * included. For example "read-only" gives READONLY and "Hidden" gives IGNORE, which makes
         * the second mode loop skip that page.
         */
        public static ModeType getModeType (String modeType) {
            if ("Read-Only".equalsIgnoreCase(modeType)) {
                return READONLY;
            }
            else if ("Editable".equalsIgnoreCase(modeType)) {
                return EDITABLE;
            }

            return IGNORE;
        }

    }

    /**
     * All three arguments go unchanged to the superclass.
     */
    public ControlAssembly(AssemblyStreamSupport assembler, ClipboardPage aPyGenJava, boolean vtableEnalbed) {
        super(assembler, aPyGenJava, vtableEnalbed);
    }



    /**
     * The cell and the document buffer must be non-null or IllegalArgumentException is thrown.
     * mergedCtrlPage may be null, in which case it is built from pg_Control and the cell. In
     * direct mode the method opens a generated method, emits its body, closes it and appends a
     * call to it into aDocument. In vtable mode no method is opened or closed here, and nothing is
     * appended to aDocument by this method itself. Returns early, with a message on the cell and
     * no code emitted, when pyValue is a literal or non-property expression.
     */
    @SuppressWarnings ("unchecked")
    public void generateControl(ClipboardPage pg_thisCell, // Cell
            ClipboardPage mergedCtrlPage, StringBuffer aDocument, ClipboardPage pg_Control, boolean bLocalize) {

        oStreamAssemblyLog.debug(this.getClass().getSimpleName() + ": " + pg_thisCell.getReference());

        // get the API handle
        PRThread thrHandle = ThreadContainer.get();
        // Every tools call in this method goes through this thread-bound PublicAPI, including
        // parameter reads such as controlName and renderControlMode.
        PublicAPI tools = thrHandle.getPublicAPI();

        // Stays empty unless a read-only LABEL mode in direct mode asks pzGenerateAutomationID for
        // an attribute string, which is then written inside the span tag.
        String automationID = "";

        if (pg_thisCell == null || aDocument == null) {
            throw new IllegalArgumentException();
        }

        // Most generated statements go to this object, while some vtable-only statements go to
        // assembler directly. Both calls add to the output being built, so the order of calls
        // between the two is the order of the emitted code.
        IAssemblyStreamSupport fuaInsObject = null;
        if(pyGenJava != null) {
            fuaInsObject = (IAssemblyStreamSupport) pyGenJava.getObject("pyFUAInstance");
        }

        // Chosen once per cell, before any mode is examined. A null generator means no mode of
        // this cell can take the template path, because isTemplateSupported is only asked of a
        // non-null generator.
        IControlTemplateGenerator ctrlTempGenerator = getControlTemplateGenerator(pg_thisCell, fuaInsObject);

        // An empty controlName parameter falls back to the cell's pyFormat. The resulting name
        // becomes the generated method's name in direct mode and the pxControlName value emitted
        // per read-only mode.
        String controlName = tools.getParamValue("controlName");
        if(controlName.equals("")) {
            controlName = pg_thisCell.getString("pyFormat");
        }

        if (mergedCtrlPage == null) {
            // Get the merged page from control definition and calling property
            mergedCtrlPage = (ClipboardPage) TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzMergeControlPages", new Object[] {pg_Control, pg_thisCell, Boolean.valueOf(true), ""});
        }

        // Both mode loops iterate this property, and the editability code below reads index 1
        // directly when there are exactly two modes. The order of the mode pages therefore
        // matters.
        ClipboardProperty cp_modeProp = mergedCtrlPage.getProperty(".pyModes");

        // validate the control
        TemplateGenerationUtils.invokeRUF("pega_uiengine_harnessvalidate", "pzValidateControl", new Object[] {pg_thisCell, cp_modeProp});

        // Mark the control instance as used
        if(!shouldGenerateVTableAssembly()) {
        	// Recorded only in direct mode, where the control instance is referenced from the
        	// generated method.
        	fuaInsObject.noteInstanceUsed(pg_Control,(PageDescriptor) null);
        }

        boolean bIgnoreModeType = false;
        // pyEditOptions wins. pyReadOnly is read only when pyEditOptions is blank, so a cell with
        // both set uses pyEditOptions.
        String cellReadOnly = pg_thisCell.getString("pyEditOptions");
        if(StringUtils.isBlank(cellReadOnly)) {
        	cellReadOnly = pg_thisCell.getString("pyReadOnly");
        }
        String cellReadOnlyCond = pg_thisCell.getPage("pyUserData").getString("pyReadOnlyCondition");
        // First of four ways this edit option gets its value. An access-special property then
        // forces READ_ONLY_ALWAYS, rich text, address map, tracking map or multiselect force
        // EDITABLE, and a renderControlMode of readonly forces READ_ONLY_ALWAYS last. Example: a
        // special property shown in a multiselect ends EDITABLE, unless renderControlMode is
        // readonly.
        ControlEditOption ctrlEditiablity = ControlEditOption.computeControlEditOption(cellReadOnly, cellReadOnly, cellReadOnlyCond);
        // Trimmed so that the first and last character checks below see the real expression ends.
        String propName = pg_thisCell.getString("pyValue").trim();
        String methodName = "";
        ClipboardPage readOnlyModePage = null;
        boolean isActionType = false;
        boolean isTextType = false;
        boolean isCheckboxOrRadio = false;
        String textStyle = null;
        String updatedPropName = "";
        boolean isRichTextEditor = false;
        boolean isAddressMap = false;
        boolean isTrackingMap = false;
        boolean isMultiSelect = false;

        // An empty value skips this check. Otherwise a value is rejected when
        // StringUtils.isLiteral says so, or when it is not quote-delimited at either end and
        // contains a space. For example ".Customer Name" starts with '.', ends with 'e' and has a
        // space, so the cell gets pyIsNotAValidProperty and nothing is generated.
        if (!"".equals(propName ) && ((StringUtils.isLiteral(propName)) ||
                    (propName.charAt(0) != '"' && propName.charAt(propName.length()-1) != '"' && propName.indexOf(" ") > -1))) {
            // The control wants to render a literal or a non-property
            pg_thisCell.addMessage("pyIsNotAValidProperty\t" + propName);
            return;
        }

        if (shouldGenerateVTableAssembly()) {
            // Declares the generated local that each text-type mode below assigns from
            // modePageData1, falling back to a constant.
            assembler.addCode("String textStyle1 = null;");
        }

        // first we iterate over the modes to get the Read-Only mode page, action type and text type
        for (Iterator<ClipboardProperty> modePropIter = cp_modeProp.iterator(); modePropIter.hasNext();) {
            // First pass, which emits vtable code only for text styles. The flags are ORed over
            // all modes. readOnlyModePage keeps the last READONLY page, textStyle the last
            // text-type mode's style, and a MENU element clears isTextType, which a later
            // text-type mode can set again.
            ClipboardProperty modeProp = modePropIter.next();
       		ClipboardPage pg_thisModePage = modeProp.getPageValue();
       		if (ModeType.getModeType(pg_thisModePage.getString("pyModeType")) == ModeType.READONLY) {
      			readOnlyModePage = pg_thisModePage;
      		}
            UIElement element = UIElement.getUIElement(pg_thisModePage.getString("pyUIElement"));
            if(element == UIElement.RICHTEXTEDITOR) {
            	isRichTextEditor = true;
            }
            if(element == UIElement.ADDRESSMAP) {
            	isAddressMap = true;
            }
            if(element == UIElement.TRACKINGMAP) {
            	isTrackingMap = true;
            }
            if(element == UIElement.MULTISELECT) {
                isMultiSelect = true;
                }
            if (element.isActionType()) {
            	isActionType = true;
            }
            if (element.isTextType()) {
                isTextType = true;
                // Null when the mode page has no pyStyleNameOther. The vtable code below falls
                // back to this generation-time value quoted as a Java literal.
                textStyle = pg_thisModePage.getStringIfPresent("pyStyleNameOther");
                if (shouldGenerateVTableAssembly()) {
                    assembler.emitln("textStyle1 = modePageData1.getStringIfPresent(\"pyStyleNameOther\");");
                    assembler.emitln("if(textStyle1 == null) {");
                    assembler.emitln("textStyle1 = " + getQuotedString(textStyle) + ";");
                    assembler.emitln("}");
                }
            }
            if (element.isCheckBoxOrRadio()) {
            	isCheckboxOrRadio = true;
            }
            if (element == UIElement.MENU) {
            	isTextType = false;
            }
        }

        // now get the value of uiElement
        String uiElement  = UIControlsStructuredParameters.getUIElementFromCellPage(mergedCtrlPage);
        UIElement element = UIElement.getUIElement(uiElement);
        boolean isUIElementHidden = element.isHidden();
        String propClass = null;
       	boolean bIsSpecialProp = false;
       	ImmutablePropertyInfo propInfo = null;

       	// The dictionary lookup is skipped for an empty property or an action-type control, so
       	// propInfo stays null and maxLength stays 0 in those cases. The lookup key is the text
       	// after the last dot of the updated name. For example ".Order.Total" gives "Total", and a
       	// name without a dot is used whole, since lastIndexOf returns -1 and -1+1 is 0.
       	if((propName.equals("") || isActionType) == false) {
        updatedPropName = tools.getControlUtilities().getUpdatedPropName(propName);
        propClass  = (String) TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzGetPropertyClass", new Object[] {pg_thisCell.getParentProperty()});
        propInfo = tools.getDictionary().getImmutablePropertyInfo(propClass, updatedPropName.substring(updatedPropName.lastIndexOf(".")+1));
       		if(propInfo != null) {
       		bIsSpecialProp = propInfo.hasAccessSpecial();
       		}
       	}
       	if(bIsSpecialProp) {
       		ctrlEditiablity= ControlEditOption.READ_ONLY_ALWAYS;
       	}

       	if(isRichTextEditor || isAddressMap || isTrackingMap ||isMultiSelect) {
       		ctrlEditiablity = ControlEditOption.EDITABLE;
            if(shouldGenerateVTableAssembly()) {
                assembler.emitln("ctrlEditiablity = ControlsInfo.ControlEditOption.EDITABLE;");
            }
       	}
        String renderControlMode = tools.getParamValue("renderControlMode");
        // Compared to "readonly" exactly, case included. Because this runs after every other rule,
        // a read-only header render always ends READ_ONLY_ALWAYS. The parameter is cleared at the
        // end of direct-mode generation.
        boolean bIsReadOnlyHeaderCtl = renderControlMode != null && renderControlMode.equals("readonly");
        if(bIsReadOnlyHeaderCtl) {
        	ctrlEditiablity = ControlEditOption.READ_ONLY_ALWAYS;
        }

        // In direct mode this is replaced by the name that method.close() returns, which is the
        // name written into the document call.
        methodName = controlName;

        IGeneratedMethod method = null;

        if(!shouldGenerateVTableAssembly()) {
            // Opens the generated method in direct mode. Its name is inserted through
            // method.put(""), and it takes the five values from the document call, or none for
            // action types. The body is closed only after the catch block is emitted.
            method = fuaInsObject.createMethod(methodName, true);
            fuaInsObject.addCode("\n" + "\n" + "public void ");
            method.insertMethodName(method.put(""));
            if(isActionType){
                fuaInsObject.addCode("() {");
            } else {
                fuaInsObject.addCode("(String propName, int maxLength, String pyOnInput, String pyEditValidate, String pyStringType) {");
            }
        }
        if(shouldGenerateVTableAssembly()) {
            // vtable mode recomputes the edit option when the generated code runs, from the
            // runtime parameter page, with the same pyEditOptions-then-pyReadOnly fallback. A true
            // bIsSpecialProp parameter overrides it with READ_ONLY_ALWAYS.
            assembler.addCode("String cellReadOnly_cell = runTimeParamPage.getStringIfPresent(\"pyEditOptions\"); \n");
            assembler.emitln("if (StringUtils.isBlank(cellReadOnly_cell)) { \n");
            assembler.emitln("cellReadOnly_cell = runTimeParamPage.getStringIfPresent(\"pyReadOnly\"); \n");
            assembler.emitln("} \n");
            assembler.emitln("String cellReadOnlyCond_cell = runTimeParamPage.getPage(\"pyUserData\").getString(\"pyReadOnlyCondition\"); \n");
            assembler.emitln("ControlsInfo.ControlEditOption ctrlEditiablity = null;");
            assembler.emitln("if(paramPage.getBoolean(\"bIsSpecialProp\")) {");
            assembler.emitln("ctrlEditiablity = ControlsInfo.ControlEditOption.READ_ONLY_ALWAYS;");
            assembler.emitln("} else {");
            assembler.emitln("ctrlEditiablity = ControlsInfo.ControlEditOption.computeControlEditOption(cellReadOnly_cell, cellReadOnly_cell, cellReadOnlyCond_cell);");
            assembler.emitln("}");
        }

        if(!shouldGenerateVTableAssembly()) {
            // These locals are declared in every direct-mode method. They get values only when the
            // property begins with param. or Param., written in those two exact spellings.
            assembler.emitln("boolean isDisplayTextWithParam = false;");
            assembler.emitln("String displayTextParamName = \"\";");
            assembler.emitln("String displayTextParamValue = \"\";");
            // The emitted code works on the generated method's propName parameter. It resolves the
            // parameter named after the first dot to localized caption text and redirects
            // rendering to .pyTemplateDisplayText.
            if(propName.startsWith("param.") || propName.startsWith("Param.")) {
                assembler.emitln("isDisplayTextWithParam = true;");
                assembler.emitln("displayTextParamName = propName.substring(propName.indexOf(\".\")+1);");
                assembler.emitln("displayTextParamValue = tools.getLocalizedTextForString(\"pyCaption\",tools.getParamValue(displayTextParamName));");
                assembler.emitln("propName = \".pyTemplateDisplayText\";");
            }
        }

        // Declared null so that the release emitted after the mode loop can test for null when
        // addPegaValidationCodeIfRequired decided not to acquire a buffer.
        assembler.addCode("\n\tStringBuffer pegaValidation = null;\n");
        assembler.addCode("boolean addedValidation = false;\n");

        // Passes the merged page's element, not a per-mode one. Whether the buffer is acquired
        // therefore depends on the cell as a whole.
        addPegaValidationCodeIfRequired(ctrlEditiablity, cellReadOnlyCond, element, isActionType);

        // Opens the try whose catch is emitted after the mode loop. Everything the control renders
        // runs inside it.
        fuaInsObject.emitln("try {\n");

        if(!isActionType){
        	// Every non-action control starts with isControlEditableOriginal true. The editability
        	// branches below may overwrite it, and it is set back to true after the mode loop and
        	// in the catch block.
        	fuaInsObject.addCode("tools.putParamValue(\"isControlEditableOriginal\", true);");
                if(shouldGenerateVTableAssembly()) {
                    // Runtime editability, computed once. isControlEditable keeps the
                    // pre-formatting value, while isEditable may then be turned off for read-only
                    // formatting when getReadonlyFormat is "true" and the property has no
                    // attribute error.
                    fuaInsObject.emitln("boolean isEditable = controlRuntimeUtilities.isControlEditable(ctrlEditiablity, pzAuto, cellReadOnlyCond_cell, modePageData2, propName, tools);");
                    fuaInsObject.emitln("boolean isControlEditable = isEditable;");
                    fuaInsObject.emitln("String showReadOnlyFormatting = modePageData1.getStringIfPresent(\"pyShowReadonlyFormatting\");");
                    fuaInsObject.emitln("if(\"true\".equalsIgnoreCase(showReadOnlyFormatting)){");
                    fuaInsObject.emitln("if(isEditable && \"true\".equals(tools.getParamValue(\"getReadonlyFormat\")) && !tools.getStepPage().getProperty(propName).hasAttrError()){");
                    fuaInsObject.emitln("isEditable = false;");
                    fuaInsObject.emitln("}");
                    fuaInsObject.emitln("}");
                } else if(!isUIElementHidden) {
	      	 // Direct mode declares isEditable only for EDITABLE, READ_ONLY_CONDITION and AUTO,
	      	 // and only for non-hidden elements. READ_ONLY_ALWAYS gets no declaration and skips
	      	 // the block below that uses it.
	      	 if(ctrlEditiablity == ControlEditOption.EDITABLE) {
                	fuaInsObject.addCode("\n" + "\tboolean isEditable = true;");
               	}
	      	 else if(ctrlEditiablity == ControlEditOption.READ_ONLY_CONDITION) {
                	// The read-only condition is escaped into a Java string literal, so quotes or
                	// backslashes in it cannot end the generated literal.
                	fuaInsObject.addCode("\n" + "\tboolean isEditable = pzAuto.getSection().getControl().isControlEditable(true, "
              	 			+ "\"" + StringUtils.escapeIntoJavaString(cellReadOnlyCond) + "\");");
                	}
                	else if(ctrlEditiablity == ControlEditOption.AUTO) {
                	fuaInsObject.addCode("\n" + "\tboolean isEditable = pzAuto.getSection().getControl().isControlEditable(false, null);");
                    }
	      	 if(ctrlEditiablity != ControlEditOption.READ_ONLY_ALWAYS){
	                fuaInsObject.addCode("\n" + "\tboolean isControlEditable = isEditable;");
	      	fuaInsObject.addCode("tools.putParamValue(\"isControlEditableOriginal\", isEditable);");
	      	if(ctrlEditiablity == ControlEditOption.READ_ONLY_CONDITION) {
                // When templating is on at runtime, the condition is evaluated again through
                // handleEvaluateWhen. Its negation is stored as isControlEditableOriginal, because
                // the block below forces isEditable true in that case.
                fuaInsObject.addCode("\n" + "\tif(pzAuto.getUIComponentRuntime().getTemplatingUIStatus() == 'Y') {");
                fuaInsObject.addCode("\n" + "\t\tString strROWhenCode = " + assembler.getStreamWhenExpressionCode(null,cellReadOnlyCond) + ";");
                fuaInsObject.addCode("\n" + "\t\tboolean ROWhenResult = pzAuto.getUIComponentRuntime().getAutoRuntime().handleEvaluateWhen(strROWhenCode, strROWhenCode, \"updateWhenInContextData\", \"\");");
                fuaInsObject.addCode("\n" + "\t\ttools.putParamValue(\"isControlEditableOriginal\", !ROWhenResult);");
                fuaInsObject.addCode("\n" + "\t}");
	        	}
		      	if(ctrlEditiablity != ControlEditOption.EDITABLE) {
		      	 // For any option but EDITABLE, templated rendering treats the control as
		      	 // editable. The editability it really has remains in isControlEditableOriginal.
		      	 fuaInsObject.addCode("\n" + "\t if(pzAuto.getUIComponentRuntime().getTemplatingUIStatus() == 'Y'){");
		         fuaInsObject.addCode("\n" + "\t\tisEditable = true;");
		         fuaInsObject.addCode("\n" + "\t }");
		      	}
	      	 // Only two-mode controls are checked, and only the second mode page's
	      	 // pyShowReadonlyFormatting flag. A three-mode control never gets this read-only
	      	 // formatting switch here.
	      	 if(cp_modeProp.size() == 2 && "true".equalsIgnoreCase(cp_modeProp.getPageValue(1).getStringIfPresent("pyShowReadonlyFormatting"))) {
	      		 fuaInsObject.addCode("\n" + "\tif(isEditable && \"true\".equals(tools.getParamValue(\"getReadonlyFormat\")) && !tools.getStepPage().getProperty(propName).hasAttrError()){");
	             fuaInsObject.addCode("\n" + "\tisEditable = false;");
	             fuaInsObject.addCode("\n" + "\t}");
	      	 }
              } 
            }
        }

        if(!isActionType) {
        	// Saved so the active property can be restored just before the catch block. Each
        	// control therefore leaves the active property as it found it.
        	fuaInsObject.addCode("\n" + "\tClipboardProperty propActivePrev = tools.getActive();");
        	fuaInsObject.addCode("String sEntryHandle = \"\";");
            if(shouldGenerateVTableAssembly()) {
                // pzIsGridrRepeatWithRD is checked when the generated code runs. The property name
                // is then remapped through getActivePropertyName before the property is made
                // active.
                fuaInsObject.addCode("if(paramPage.getBoolean(\"pzIsGridrRepeatWithRD\")){");
                fuaInsObject.addCode("\n\tpropName = controlRuntimeUtilities.getActivePropertyName(propName, tools);");
                fuaInsObject.addCode("}");
                fuaInsObject.addCode("tools.putActive(tools.getStepPage().getProperty(propName));");
                // A LABEL is always given a non-editable entry handle and marked not originally
                // editable. Other elements get a non-editable handle when the control is editable
                // but was not originally editable, for example under a templated read-only
                // condition, and an isEditable handle otherwise.
                if(element == UIElement.LABEL) {
                    fuaInsObject.addCode("\n" + "\tsEntryHandle = controlRuntimeUtilities.getEntryHandle(false, tools);");
                    fuaInsObject.addCode("tools.putParamValue(\"isControlEditableOriginal\", false);");
                } else {
                    // The read-only condition is taken from the editModeReadonlyCondition
                    // parameter and cleared after use, so it applies only to this control.
                    fuaInsObject.addCode("\n" + "\t\tif(ctrlEditiablity == com.lanritec.belvarex.pub.runtime.ControlsInfo.ControlEditOption.READ_ONLY_CONDITION && pzAuto.getUIComponentRuntime().getTemplatingUIStatus() == 'Y') {");
                    fuaInsObject.addCode("\n" + "\t\tString strROWhenCode = tools.getParamValue(\"editModeReadonlyCondition\");");
                    fuaInsObject.addCode("\n" + "\t\tif(strROWhenCode != null && !\"\".equals(strROWhenCode)) {");
                    fuaInsObject.addCode("\n" + "\t\t\tboolean ROWhenResult = pzAuto.getUIComponentRuntime().getAutoRuntime().handleEvaluateWhen(strROWhenCode, strROWhenCode, \"updateWhenInContextData\", \"\");");
                    fuaInsObject.addCode("\n" + "\t\t\ttools.putParamValue(\"isControlEditableOriginal\", !ROWhenResult);");
                    fuaInsObject.addCode("\n" + "\t\t}");
                    fuaInsObject.addCode("\n\ttools.putParamValue(\"editModeReadonlyCondition\", \"\");");
                    fuaInsObject.addCode("\n" + "\t}");
                    fuaInsObject.addCode("\n" + "\tif(isEditable && !\"true\".equals(tools.getParamValue(\"isControlEditableOriginal\"))){");
                    fuaInsObject.addCode("\n" + "\t\tsEntryHandle = controlRuntimeUtilities.getEntryHandle(false, tools);");
                    fuaInsObject.addCode("\n" + "\t} else{");
                    fuaInsObject.addCode("\n" + "\tsEntryHandle = controlRuntimeUtilities.getEntryHandle(isEditable, tools);");
                    fuaInsObject.addCode("}");
                }
            } else {
                // Unlike vtable mode, the grid-repeat flag is read while generating. Generated
                // code for a grid-repeat cell maps propName through currentFunctionsMap only when
                // that map is present and non-empty.
                boolean pzIsGridrRepeatWithRD = tools.getParamAsBoolean('T', "pzIsGridrRepeatWithRD");
                if(pzIsGridrRepeatWithRD == true) {
                fuaInsObject.addCode(" java.util.Map functionsMap = (java.util.Map)tools.getParameterPage().get(\"currentFunctionsMap\");");
                fuaInsObject.addCode("ClipboardProperty propRef = null; if(functionsMap !=null && !functionsMap.isEmpty()) {propName = (String)functionsMap.get(propName);}");
                fuaInsObject.addCode("propRef = tools.getStepPage().getProperty(propName);");
                fuaInsObject.addCode("\n" + "\ttools.putActive(propRef);");
                }else {
                    fuaInsObject.addCode("tools.putActive(tools.getStepPage().getProperty(propName));");
                }
                // Three cases. Hidden elements use the plain entry handle. Editable controls that
                // are also originally editable use the plain handle, and everything else uses
                // getEntryHandle(true, false). READ_ONLY_ALWAYS also marks the control as not
                // originally editable.
                if(isUIElementHidden) {
                  fuaInsObject.addCode("\n".concat("\t").concat("sEntryHandle = tools.getActive().getEntryHandle();"));
                }
                else if(ctrlEditiablity != ControlEditOption.READ_ONLY_ALWAYS) {
                    fuaInsObject.addCode("\n".concat("\t").concat("if(isEditable && \"true\".equals(tools.getParamValue(\"isControlEditableOriginal\"))) {"));
                    fuaInsObject.addCode("\n".concat("\t").concat("sEntryHandle = tools.getActive().getEntryHandle();"));
                    fuaInsObject.addCode("\n".concat("\t").concat(" } else {"));
                    fuaInsObject.addCode("\n".concat("\t").concat("sEntryHandle = tools.getActive().getEntryHandle(true, false);"));
                    fuaInsObject.addCode("\n".concat("\t").concat(" }"));
                } else {
                    fuaInsObject.addCode("\n".concat("\t").concat("sEntryHandle = tools.getActive().getEntryHandle(true, false);"));
                    fuaInsObject.addCode("tools.putParamValue(\"isControlEditableOriginal\", false);");
                }
            }
            // These locals are declared for every non-action control, so later generated branches
            // can test them even when the security lookup below is not emitted.
            fuaInsObject.addCode("\n".concat("\t"). concat(" String securedPropValue = null;"));
            fuaInsObject.addCode("\n".concat("\t"). concat(" String activePropValue = null;"));
            fuaInsObject.addCode("\n".concat("\t"). concat(" boolean isSecuredProp = false;"));

           // Multiselect controls skip the property security lookup, so securedPropValue stays
           // null for them and the secured branch below never renders.
           if(!isMultiSelect) {
            fuaInsObject.addCode("\n".concat("\t"). concat(" try {"));
            fuaInsObject.addCode("\n".concat("\t").concat("\t\t").concat(" com.lanritec.belvarex.pub.security.PropertySecurityInfo propSecInfo = tools.getAuthorizationHandle().getABACSecurityPolicyEngine().getPropertyInfoForDisplay(tools.getStepPage(), tools.getActive(), tools);"));
            fuaInsObject.addCode("\n".concat("\t").concat("\t\t").concat(" if(propSecInfo !=null && propSecInfo.isObfuscated()) {"));
            fuaInsObject.addCode("\n".concat("\t").concat("\t\t\t\t").concat(" securedPropValue = propSecInfo.getPropValue(); "));
            // Reached for non-null propSecInfo when the first test fails. An ENCRYPTED property
            // type marks the value as secured and keeps its display value in activePropValue.
            fuaInsObject.addCode("\n".concat("\t").concat("\t\t }").concat("else if (\"ENCRYPTED\".equalsIgnoreCase(propSecInfo.getPropType().toString())){"));
            fuaInsObject.addCode("\n".concat("\t").concat("\t\t\t\t").concat(" isSecuredProp = true;"));
            fuaInsObject.addCode("\n".concat("\t").concat("\t\t\t\t").concat(" activePropValue = propSecInfo.getPropValue();"));
            fuaInsObject.addCode("\n".concat("\t").concat("\t\t").concat("}"));
            // In the generated code, any exception from the policy lookup leaves the three locals
            // at their defaults.
            fuaInsObject.addCode("\n".concat("\t"). concat(" } catch(Exception e) { }"));
           }
        	// Builds an if/else-if/else chain in the generated code. Expression targets render a
        	// calculated value, secured values render in a plain span, and the final else holds
        	// everything the mode loop emits. That else is closed by the brace emitted after the
        	// loop for non-action, non-hidden controls.
        	if(!isUIElementHidden) {
        	 //For Address map, getTarget should not be executed
        	 if(!isAddressMap && !isTrackingMap) {
        	 // Address and tracking maps leave out the expression-target branch, so their chain
        	 // starts directly with the secured-value test.
        	 fuaInsObject.addCode("\n".concat("\t"). concat(" if(pzAuto.getSection().getControl().isExpTarget(sEntryHandle) ) {"));
        	 fuaInsObject.addCode("\n".concat("\t"). concat(" pega_rules_utilities.pzRegisterActivity(tools,\"GetTargets\");"));
                 if(shouldGenerateVTableAssembly()) {
        		 // Non-template context keys differ between modes. vtable code uses the runtime
        		 // controlUniqueHash plus a fixed suffix (_7, _8 or _9 per site), while direct
        		 // mode bakes in the stream's unique ID.
        		 fuaInsObject.addCode("\n".concat("\t".concat("\t\t")). concat(" if(pzAuto.getUIComponentRuntime().getRuntimeContextTree().beginNonTemplate(controlUniqueHash+ \"_8\")){"));
                 } else {
        		 fuaInsObject.addCode("\n".concat("\t".concat("\t\t")). concat(" if(pzAuto.getUIComponentRuntime().getRuntimeContextTree().beginNonTemplate(" + fuaInsObject.getUIAssembly().getStreamUniqueID() +")){"));
                 }
                 // Receives readOnlyModePage and textStyle from the first mode loop. The call
                 // writes the calculated-value rendering into the output inside the non-template
                 // block opened just before.
                 TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzGenerateCalculatedValue", new Object[] {pg_thisCell, readOnlyModePage, aDocument, textStyle, Boolean.valueOf(bLocalize), pyGenJava, Boolean.valueOf(this.shouldGenerateVTableAssembly())});
        		 // The trailing "else " joins the next if, so only one of the calculated, secured
        		 // or normal renderings runs.
        		 fuaInsObject.addCode("\n\t\t\t }pzAuto.getUIComponentRuntime().getRuntimeContextTree().endNonTemplateComponent();} else ");
        		 }
        		 // Secured values are written only outside templating, inside their own
        		 // non-template context.
        		 fuaInsObject.addCode("\n\t  if(securedPropValue != null && pzAuto.getUIComponentRuntime().getTemplatingUIStatus() != 'Y') { ");
                         if(shouldGenerateVTableAssembly()) {
        		 fuaInsObject.addCode("\n\t\t\t if(pzAuto.getUIComponentRuntime().getRuntimeContextTree().beginNonTemplate(controlUniqueHash+ \"_9\")){");
                 } else {
        		 fuaInsObject.addCode("\n\t\t\t if(pzAuto.getUIComponentRuntime().getRuntimeContextTree().beginNonTemplate(" + fuaInsObject.getUIAssembly().getStreamUniqueID() +")){");
                 }
                 fuaInsObject.addCode("\n\t\t tools.appendString(\"<span>\" + securedPropValue + \"</span>\");");
                 fuaInsObject.addCode("\n\t\t\t }pzAuto.getUIComponentRuntime().getRuntimeContextTree().endNonTemplateComponent();");
        		 fuaInsObject.addCode("\n\t  } else { ");
                }
            }

        boolean addControlMarkup = false;

        // Known only in direct mode, from the dictionary. It stays 0 when there is no property
        // info, and an editable mode's pyMax can fill it later.
        int maxLength = 0;
        if(!shouldGenerateVTableAssembly()) {
            if(propInfo != null) {
                maxLength = propInfo.getMaxLength();
            }
        }
        String pyStringType = "";
        String pyEditValidate = "";
        String pyOnInput = "";
        boolean bIsValueList = false;
        String valueListPropName = "";
        boolean shouldGenerateTemplateCode;

        // Second pass, which emits the per-mode code. Per-mode state (element, modeType,
        // shouldGenerateTemplateCode, isUIElementHidden) is reassigned at the top of each pass.
        // bIgnoreModeType and addControlMarkup carry over between passes.
        for (Iterator<ClipboardProperty> modePropIter = cp_modeProp.iterator(); modePropIter.hasNext();) {
        	ClipboardProperty cp_thisModeProp = null;
        	ClipboardPage pg_thisModePage = null;
			cp_thisModeProp = modePropIter.next();
			pg_thisModePage = cp_thisModeProp.getPageValue();

            uiElement = pg_thisModePage.getString("pyUIElement");
            element = UIElement.getUIElement(uiElement);
            ModeType modeType = ModeType.getModeType(pg_thisModePage.getString("pyModeType"));
            
            /**
             * This flag is set to true if the template mode is to be applied to this cell
             */
            shouldGenerateTemplateCode = false;
            // Template support is decided per mode page, and isTemplateSupported is published as a
            // parameter for the generators. A read-only mode that gets an if(!isEditable) wrapper
            // turns it off again.
            if(null != ctrlTempGenerator) {
            	if(ctrlTempGenerator.isTemplateSupported(pg_thisCell, pg_thisModePage)) {
            		shouldGenerateTemplateCode = true;
                    tools.putParamValue("isTemplateSupported", "true");
            	}
            }
            

            if (element != null) {
                isUIElementHidden = element.isHidden();
                // Once any IGNORE mode is seen, bIgnoreModeType stays true. Every later mode is
                // then emitted without an isEditable wrapper, and the IGNORE page itself renders
                // nothing.
                if (modeType == ModeType.IGNORE) {
                    bIgnoreModeType = true;
                    continue;
                }
                boolean editableBlockStarted = false;
                if (!bIgnoreModeType) {
                    if (shouldGenerateVTableAssembly()) {
                        // Generate code for excecution for runtime controls.
                        if (modeType == ModeType.EDITABLE) {
                            // Append block for Editable mode page.
                            fuaInsObject.addCode("\n" + "\tif(isEditable) {");
                            editableBlockStarted = true;
                        } else if(modeType == ModeType.READONLY){
                            // In vtable mode, read-only pages of address maps, tracking maps and
                            // multiselects are skipped entirely, which matches their forced
                            // EDITABLE option.
                            if (!isAddressMap && !isTrackingMap && !isMultiSelect) {
                                // Render the Read-Only mode page.
                                // Append block for Read-Only mode page.
                                shouldGenerateTemplateCode = false;
                                tools.putParamValue("isTemplateSupported", "false");
                                fuaInsObject.addCode("\n" + "\tif(!isEditable) {");
                                editableBlockStarted = true;
                                generatecodeToAddControlNameAsParam(fuaInsObject, controlName);
                            } else {
                                continue;
                            }
                        }
                    } else {
                        // Direct mode decides wrappers from the generation-time option.
                        // READ_ONLY_ALWAYS drops the editable page and renders the read-only page
                        // unwrapped. EDITABLE drops the read-only page, and the other options wrap
                        // each page in if(isEditable) or if(!isEditable). Example: AUTO with two
                        // modes yields both wrapped blocks.
                        if (modeType == ModeType.EDITABLE) {
                            if(ctrlEditiablity == ControlEditOption.READ_ONLY_ALWAYS) {
                            		// So skip, there is nothing for Editable mode page.
                            		continue;
                            }
                            else {
                            // Append block for Editable mode page.
                            	fuaInsObject.addCode("\n" + "\tif(isEditable) {");
                                editableBlockStarted = true;
                            }
                        } else {
                            if(ctrlEditiablity == ControlEditOption.EDITABLE) {
                                //Don't append block content for read-only mode pages
                                //Don't render the read-only mode page
                                continue;
                            }
                            else if(ctrlEditiablity != ControlEditOption.READ_ONLY_ALWAYS) {
                                // Append block for Read-Only mode page.
                                	fuaInsObject.addCode("\n" + "\tif(!isEditable) {");
                                	editableBlockStarted = true;
                                shouldGenerateTemplateCode = false;
                                tools.putParamValue("isTemplateSupported", "false");
                            }		
        			// Runs for every non-editable mode page that was not skipped, including the
        			// unwrapped read-only page of READ_ONLY_ALWAYS.
        			generatecodeToAddControlNameAsParam(fuaInsObject, controlName);        					
                    }
                    }
                }

                // Read-only text and checkbox or radio modes are enclosed in a span. With template
                // generation, the span markup is guarded so it is written only when templating is
                // off at runtime.
                if ((isTextType || isCheckboxOrRadio) && (modeType == ModeType.READONLY)) {
                    if (shouldGenerateTemplateCode) {
                        fuaInsObject.addCode("\n" + "\t if(pzAuto.getUIComponentRuntime().getTemplatingUIStatus() != 'Y'){");
                    }
                    if (shouldGenerateVTableAssembly()) {
                        assembler.emitln("String atmtionID = \"\";");
                        if(element == UIElement.LABEL) {
                            assembler.emitln("atmtionID = controlRuntimeUtilities.getAutomationID(runTimeParamPage, pzSection);");
                        }
                        assembler.emitln("String spantag = \"\";");
                        if(!isActionType){
                            // Adds tabindex only for accessible rendering when the runtime
                            // parameters carry no hasReadOnlyBehaviors value, so read-only text
                            // with behaviors is not made focusable twice.
                            fuaInsObject.addCode("\n".concat("\t")
                                    .concat("spantag += ((pzAuto.isAccessible() && (paramPage.getStringIfPresent(\"hasReadOnlyBehaviors\")== null))?\"tabindex='0' \":\"\");"));
                        }
                        assembler.emitln("spantag += atmtionID;");
                        // The checkbox/radio flag is written into the generated call as a Java
                        // boolean literal, while the text style and alignment come from runtime
                        // pages.
                        assembler.emitln("String classValue = controlRuntimeUtilities.getClassForTextStyle(textStyle1, modePageData2.getStringIfPresent(\"pyTextAlign\"), " +
                                isCheckboxOrRadio +", modePageData2.getStringIfPresent(\"pyFormatType\"));");
                        assembler.emitln("if(classValue != null) {");
                        assembler.emitln("spantag += classValue;");
                        assembler.emitln("}");
                        if(!isActionType && !isCheckboxOrRadio) {
                            fuaInsObject.addCode("if(tools.getParamValue(\"bRDLShowDetails\") != null && \"true\".equals(tools.getParamValue(\"bRDLShowDetails\"))){");
                            fuaInsObject.addCode("\n".concat("\t").concat(" String readonlyContentType =  modePageData2.getStringIfPresent(\"pyContent\");"));
                            // data-propref is added only when bRDLShowDetails is "true" and the
                            // read-only content is not a constant. A constant has no property to
                            // point to.
                            fuaInsObject.addCode("\n".concat("\t").concat(" if(readonlyContentType == null || StringUtils.isBlank(readonlyContentType) || !\"constant\".equalsIgnoreCase(readonlyContentType)) {"));
                            fuaInsObject.addCode("\n".concat("\t".concat("\t")).concat(" spantag += \"data-propref='\" + sEntryHandle + \"'\" ;"));
                            fuaInsObject.addCode("\n".concat("\t").concat("}"));
                            fuaInsObject.addCode("}");
                        }
                        fuaInsObject.addCode("tools.appendString(\"<span \" + spantag + \">\");");
                    } else {
                        if(element == UIElement.LABEL) {
                            automationID = (String) TemplateGenerationUtils.invokeRUF("pega_uiengine_harness", "pzGenerateAutomationID", new Object[] {pg_thisCell, ""});
                        }
                        if(!isActionType) {
                            // The emitted appendString leaves its string literal open. The
                            // automation ID and class text become part of that literal, and a
                            // later quote-paren closes it. The behaviour count is fixed into a
                            // boolean here: with one or more pyBehaviors the condition is
                            // "isAccessible() && false", so no tabindex.
                            fuaInsObject.addCode("\n".concat("\t").concat("tools.appendString(\"<span \" + ((pzAuto.isAccessible() &&")
                                    .concat(" " + ((pg_thisModePage.getProperty("pyBehaviors").size()) >= 1 ? "false" : "true") + ")?")
                                    .concat("\"tabindex='0' \":\"\") + \""));
                            // A number-formatted read-only mode omits the automation ID.
                            if(!"number".equals(pg_thisModePage.getString("pyFormatType"))) {
                                fuaInsObject.addCode(automationID);
                            }
                        } else {
                            fuaInsObject.addCode("\n".concat("\t").concat("tools.appendString(\"<span " + automationID));
                        }

                        String classValue = getRuntimeUtilities().getClassForTextStyle(textStyle, pg_thisModePage.getStringIfPresent("pyTextAlign"), isCheckboxOrRadio, pg_thisModePage.getStringIfPresent("pyFormatType"));
                        if(classValue != null) {
                            fuaInsObject.addCode(classValue);
                        }
                        // Closes the literal opened above. The closing '>' is appended separately,
                        // so the optional data-propref attribute can be written inside the tag
                        // first.
                        fuaInsObject.addCode("\");");
                        if(!isActionType && !isCheckboxOrRadio) {
                            fuaInsObject.addCode("if(tools.getParamValue(\"bRDLShowDetails\") != null && \"true\".equals(tools.getParamValue(\"bRDLShowDetails\"))){");
                            fuaInsObject.addCode("\n".concat("\t").concat(" tools.appendString(\"data-propref='\" + sEntryHandle + \"'\" );"));
                            fuaInsObject.addCode("}");
                        }
                        fuaInsObject.addCode("tools.appendString(\">\");");
                    }
                    if (shouldGenerateTemplateCode) {
                        fuaInsObject.addCode("\n" + "\t }");
                    }
                }

                // Set active property.
                if(!isActionType) {
                if (modeType == ModeType.READONLY){
                	if(shouldGenerateVTableAssembly()) {
                		fuaInsObject.addCode("\n" + "\tcontrolRuntimeUtilities.setActivePropertyForReadOnly(modePageData2, tools);");
                	} else {
                		// A pyContent of "different" makes the read-only mode show
                		// pyDifferentProperty instead, fixed into the generated code as a quoted
                		// name. Other content values leave the active property unchanged.
                		String contentType = pg_thisModePage.getString("pyContent");
                		String differentPropertyName = pg_thisModePage.getString("pyDifferentProperty");
                		if(contentType.equalsIgnoreCase("different")){
                			fuaInsObject.addCode("\n" + "\t\t tools.putActive(tools.getStepPage().getProperty(");
                			fuaInsObject.addCode("\"");
                			fuaInsObject.addCode(differentPropertyName );
                			fuaInsObject.addCode("\"));");
                		}
                	}
                }
                }

                if(modeType == ModeType.EDITABLE) {
                    // if we are generating VTableAssembly, we need to get the validation string only for runtime mode page
                    if(shouldGenerateVTableAssembly()) {
                        // Each editable mode appends its validation text to pegaValidation. The
                        // buffer is emptied again after the element is generated, so one mode's
                        // rules do not leak into the next.
                        fuaInsObject.addCode("\n\tString validationString  = controlRuntimeUtilities.getValidationString(runTimeParamPage, modePageData1);");
                        fuaInsObject.addCode("\n\tif(validationString != null){");
                        fuaInsObject.addCode("\n\tpegaValidation.append(validationString);");
                        fuaInsObject.addCode("\n\taddedValidation = true;");
                        fuaInsObject.addCode("\n\t}");
                    }else {
                        String validationString = getRuntimeUtilities().getValidationString(pg_thisCell, pg_thisModePage);
                        if (validationString != null) {
                             // The validation string is placed unescaped inside a Java string
                             // literal in the generated code.
                             fuaInsObject.addCode("\n" + "\t\tpegaValidation.append(\"" + validationString + "\");");
                            fuaInsObject.addCode("\n" + "\t\taddedValidation = true;");
                        }
                    }
                }
                // Client-event code is generated in direct mode for any mode that is not
                // read-only, and also for action-type or hidden elements.
                if(!shouldGenerateVTableAssembly() && (modeType != ModeType.READONLY  || isActionType || isUIElementHidden)) {
                TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzGenerateControlClientEvent", new Object[] {aDocument, pg_thisCell, pyGenJava});
                }

                // Required-when and AJAX tracking are set up for non-action controls on
                // non-read-only modes, or on any mode when the element is hidden. For hidden
                // elements that includes the read-only page.
                if ((element.isHidden() || (modeType != ModeType.READONLY)) && !isActionType) {
                    // RequiredWhen and AJAX tracking.
                    // Required when and ajax tracking will be taken care in the read-only mode page, if the ui-element is hidden
                    if(shouldGenerateVTableAssembly()) {
                        assembler.emitln("String requiredWhen = modePageData1.getString(\"pyRequiredWhen\");");
                        assembler.emitln("String requiredWhenROC = modePageData1.getString(\"pyReqRunOnClient\");");
                        assembler.emitln("controlRuntimeUtilities.generateCodeForAJAXTracking(requiredWhen, requiredWhenROC, tools, pzAuto);");
                    } else {
                        String requiredWhen = pg_thisModePage.getString("pyRequiredWhen");
                        String requiredWhenROC = pg_thisModePage.getString("pyReqRunOnClient");

                        // The condition is escaped for the generated literal. The run-on-client
                        // flag is written as is and cleared after non-template element generation.
                        fuaInsObject.addCode("\n" + "\t\t tools.putParamValue(\"REQUIRED_WHEN\",\"" + StringUtils.escapeIntoJavaString(requiredWhen) + "\");");
                        fuaInsObject.addCode("\n" + "\t\t tools.putParamValue(\"REQUIRED_WHEN_ROC\",\"" + requiredWhenROC + "\");");
                        // Tracking is generated only for a non-empty condition marked to run on
                        // the client. Duplicate property names collapse in the HashSet before code
                        // is emitted.
                        if(!"".equals(requiredWhen) && "true".equals(requiredWhenROC)) {
                            Set propSet = new HashSet();
                            propSet.addAll((Collection) TemplateGenerationUtils.invokeRUF("pega_uiengine_harness", "pzGetPropsForTracking", new Object[] {Boolean.valueOf(false), pg_thisModePage.getString("pyRequiredWhen")}));

                            if(!propSet.isEmpty()){
                                fuaInsObject.emitln("try{").increaseIndent();
                                // get the Ajax tracker
                                fuaInsObject.emitln("if(tools.getParamValue(\"AJAXTrackID\") != null && !tools.getParamValue(\"AJAXTrackID\").equals(\"\")){").increaseIndent();
                                fuaInsObject.emitln("com.lanritec.belvarex.priv.runtime.IStreamChangeTracker req_changeTracker = pzAuto.getChangeTracker(tools.getParamValue(\"AJAXTrackID\"));");

                                    for (Iterator iterator = propSet.iterator(); iterator.hasNext();) {
                                        String strProp = (String) iterator.next();
                                        // Relative names are made absolute with the step page
                                        // reference. For example ".Age" becomes the step page
                                        // reference followed by ".Age". Names without a leading
                                        // dot are tracked as given, with -1 passed in both cases.
                                        if (strProp.startsWith(".")) {
                                            fuaInsObject.emitln("req_changeTracker.trackValueChanges(tools.getStepPage().getReference()+\"" + strProp + "\", -1);");
                                        } else {
                                            fuaInsObject.emitln("req_changeTracker.trackValueChanges(\"" + strProp + "\", -1);");
                                        }
                                    }

                                fuaInsObject.decreaseIndent().emitln("}");
                                fuaInsObject.decreaseIndent().emitln("}catch(Exception e){}");
                            }
                        }
                    }
                }
                // Modes that ask for read-only formatting also get a separate generated method,
                // inclFormattedVal, with external entry. focusOnSupport switches emission to it,
                // and restoreFocus switches back after close. Its real name is published in
                // FRMT_VAL_MTHD_NAME for element generation and cleared right after.
                if((modeType != ModeType.READONLY || isActionType || isUIElementHidden)&&
                ("true".equalsIgnoreCase(pg_thisModePage.getStringIfPresent("pyShowReadonlyFormatting")))){
                    fuaInsObject.focusOnSupport();
                    IGeneratedMethod formatMethod = fuaInsObject.createMethod("inclFormattedVal", true);
                    formatMethod.declareExternalEntry();
                    fuaInsObject.addCode("public void ");
                    formatMethod.insertMethodName(formatMethod.put(""));
                    fuaInsObject.addCode("() {");

                    // Reads the cell's own pyModes rather than the merged list, and takes index 1
                    // as the page carrying the time-zone settings.
                    ClipboardProperty pyModes = pg_thisCell.getProperty(".pyModes");
                    boolean isDateTime = false;
                    if(pyModes != null) {
                    	ClipboardPage modePageData1 = pyModes.getPageValue(1);
                    	if(modePageData1 != null) {
                    		String customTimeZoneMode = modePageData1.getString(".pyCustomTimeZoneMode");
                    		String dtTimeZonePropRef = modePageData1.getString(".pyDTTimeZonePropRef");
                    		String dtTimeZoneConst = modePageData1.getString(".pyDTTimeZoneConst");
                    		// A non-blank pyCustomTimeZoneMode marks a date-time format.
                    		// "constTimeZoneList" fixes the constant zone into the generated code,
                    		// and "propertyReference" reads the referenced property when the code
                    		// runs. Either way the value is cleared after the format code.
                    		isDateTime = StringUtils.isNotBlank(customTimeZoneMode);
                    		if(isDateTime) {
                    			if("constTimeZoneList".equals(customTimeZoneMode)) {
                    				// set the const value here
                    				fuaInsObject.addCode("tools.putParamValue(\"pyCustomTimeZoneValue\", \"" +  dtTimeZoneConst + "\");");
                    			} else if("propertyReference".equals(customTimeZoneMode))  {
                    				// the property value
                    				fuaInsObject.addCode("String customTZ = tools.getProperty(\"" +  dtTimeZonePropRef + "\").getStringValue();");
                    				fuaInsObject.addCode("tools.putParamValue(\"pyCustomTimeZoneValue\",customTZ);");
                    			}
                    		}
                    	}
                    }
                    // isForOfflineTemplate is parked in a temporary parameter and forced to
                    // "false" while the format code is generated, then restored. The formatted
                    // value is therefore always produced in online form.
                    fuaInsObject.addCode("tools.putParamValue(\"isForOfflineTemplate_temp\",tools.getParamValue(\"isForOfflineTemplate\"));");
                    fuaInsObject.addCode("tools.putParamValue(\"isForOfflineTemplate\",\"false\");");
                    if(shouldGenerateVTableAssembly()) {
                        TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzGenerateFormat", new Object[] {"pega_uiengine_pzcontrol.pzGetActiveValue((PegaStreamAPI)tools,true)", pg_thisCell, readOnlyModePage, aDocument, Boolean.valueOf(bLocalize), pyGenJava, Boolean.valueOf(true)});
                    } else {
                        TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzGenerateFormat", new Object[] {"pega_uiengine_pzcontrol.pzGetActiveValue((PegaStreamAPI)tools,true)", pg_thisCell, readOnlyModePage, aDocument, Boolean.valueOf(bLocalize), pyGenJava, Boolean.valueOf(false)});
                    }
                    fuaInsObject.addCode("tools.putParamValue(\"isForOfflineTemplate\",tools.getParamValue(\"isForOfflineTemplate_temp\"));");
                    if(isDateTime) {
            			fuaInsObject.addCode("tools.putParamValue(\"pyCustomTimeZoneValue\",\"\");");
            		}
                    fuaInsObject.addCode("\n}\n");

                    String formatMethodName = formatMethod.close();
                    fuaInsObject.restoreFocus();
                    tools.putParamValue("FRMT_VAL_MTHD_NAME", formatMethodName);

                }
                // Reset before element generation, so includeSmartPromptInfo adds the script only
                // when generating this element sets the flag to "true".
                tools.putParamValue("includeSmartInfoScript", "false");
                // Modes not rendered by a template run inside a non-template context block. The
                // block is closed after the includes below, so those includes are in the same
                // context.
                if (!shouldGenerateTemplateCode) {
                	if(shouldGenerateVTableAssembly()) {
                		fuaInsObject.addCode("if(pzAuto.getUIComponentRuntime().getRuntimeContextTree().beginNonTemplate(controlUniqueHash+ \"_7\")){");
                	}else {
                		fuaInsObject.addCode("if(pzAuto.getUIComponentRuntime().getRuntimeContextTree().beginNonTemplate(" + fuaInsObject.getUIAssembly().getStreamUniqueID() +")){");
                	}
                }
               
                generateUIElement(pg_thisCell, aDocument, bLocalize, tools, fuaInsObject, ctrlTempGenerator, cp_modeProp, pg_thisModePage, element, shouldGenerateTemplateCode);
                if (!shouldGenerateTemplateCode && !isActionType) {
                	fuaInsObject.addCode("\n" + "\t\t tools.putParamValue(\"REQUIRED_WHEN\",\"\");");
                	fuaInsObject.addCode("\n" + "\t\t tools.putParamValue(\"REQUIRED_WHEN_ROC\",\"\");");
                }
                tools.putParamValue("FRMT_VAL_MTHD_NAME", "");
                if(!shouldGenerateVTableAssembly()) {
                    // Once any mode asks for control markup, addControlMarkup stays true for the
                    // rest of the loop.
                    boolean shouldAddControlMarkup = tools.getControlUtilities().shouldAddControlMarkup(pg_thisCell, tools, pg_thisModePage, mergedCtrlPage);
                    if(shouldAddControlMarkup)
                        addControlMarkup = shouldAddControlMarkup;
                }


                // Each include helper resets its own flag after use, so a script is included at
                // most once for each time something asks for it.
                includeMenuBarScripts(tools, fuaInsObject);
                // include the spellchecker.
                includeSpellChecker(tools, fuaInsObject);
                // include smartPrompt info
                includeSmartPromptInfo(tools, fuaInsObject, element);

                if (!shouldGenerateTemplateCode) {
                    fuaInsObject.addCode("}pzAuto.getUIComponentRuntime().getRuntimeContextTree().endNonTemplateComponent();");
                }
                if(modeType == ModeType.EDITABLE){
                	// Clears the buffer after it has been used by the editable element. It is not
                	// cleared for read-only modes, which add nothing to it.
                	fuaInsObject.addCode("\n" + "\t\tpegaValidation.delete(0,pegaValidation.length());");
                    if(!shouldGenerateVTableAssembly()) {
                        /* MaxChars*/
                        String ctrlMaxChars = null;
                        ctrlMaxChars = pg_thisModePage.getStringIfPresent("pyMax");
                        // The mode's pyMax is used only when the dictionary gave no positive
                        // maximum. Example: dictionary 0 and pyMax "50" give 50, while dictionary
                        // 80 keeps 80.
                        if (!StringUtils.isBlank(ctrlMaxChars) && (maxLength <= 0)) {
                            maxLength = Integer.parseInt(ctrlMaxChars);
                        }
                    }
                }

                if((modeType != ModeType.READONLY || isActionType)){
                    // Cleared after each non-read-only or action-type mode so attributes built for
                    // this element are not reused by the next one.
                    fuaInsObject.addCode("\n" + "\t\ttools.putParamValue(\"pega_attributes\",\"\");");
                }
                // Check if closing </span> is needed for text type read-only type modes.
                if ((isTextType || isCheckboxOrRadio) && (modeType == ModeType.READONLY))
                {
                    if (shouldGenerateTemplateCode) {
                        fuaInsObject.addCode("\n" + "\t if(pzAuto.getUIComponentRuntime().getTemplatingUIStatus() != 'Y'){");
                    }
                    fuaInsObject.addCode("\n".concat("\t").concat("tools.appendString(\"</span>\");"));
                    if (shouldGenerateTemplateCode) {
                        fuaInsObject.addCode("\n" + "\t }");
                    }
                }

              // Read-only messages are added only for visible, non-action, text or checkbox
              // read-only modes with pyReadonlyValidation "true". The layout argument is
              // "SIMPLELAYOUT" only for that layout type and empty otherwise.
              if(!isActionType && ((isTextType || isCheckboxOrRadio) && (modeType == ModeType.READONLY) && !element.isHidden())) {

                if (shouldGenerateTemplateCode)
                    assembler.emitln("if (pzAuto.getUIComponentRuntime().getTemplatingUIStatus() != 'Y') {");

                if (this.shouldGenerateVTableAssembly()) {
                    assembler.emitln("String readOnlyvalidation = modePageData2.getStringIfPresent(\"pyReadonlyValidation\");");
                    assembler.emitln("if (readOnlyvalidation != null && \"true\".equals(readOnlyvalidation)) {");
                    assembler.emitln("String this_layoutType = paramPage.getString(\"pyLayoutFormatType\");");
                    assembler.emitln("if (this_layoutType == null || !this_layoutType.toUpperCase().equals(\"SIMPLELAYOUT\")) {");
                    assembler.emitln("this_layoutType = \"\";");
                    assembler.emitln("}");
                    assembler.emitln("pega_uiengine_pzcontrol.pzAddMessages(tools, this_layoutType, \"true\");");
                    assembler.emitln("}");
                }
                else {
                    String pyReadonlyValidation = pg_thisModePage.getStringIfPresent("pyReadonlyValidation");
                    // Direct mode needs the cell's grandparent page for the layout type. Without
                    // either parent page, no message code is emitted.
                    if (pyReadonlyValidation != null
                            && "true".equals(pyReadonlyValidation)
                            && (pg_thisCell.getParentPage() != null)
                            && (pg_thisCell.getParentPage().getParentPage() != null)) {

                            String this_layoutType = pg_thisCell.getParentPage().getParentPage().getString("pyLayoutFormatType");
                            String layout = "\"\"";
                            if (this_layoutType != null && this_layoutType.toUpperCase().equals("SIMPLELAYOUT")) {
                                layout = "\"SIMPLELAYOUT\"";
                            }
                            assembler.emitln("\n" + "\t\tpega_uiengine_pzcontrol.pzAddMessages(tools," + layout + ",\"true\");");
                        }
                }
                if (shouldGenerateTemplateCode)
                    assembler.emitln("}");
              }
                
                // Closes whichever isEditable wrapper this mode opened. Skipped modes do not reach
                // here, so no unmatched brace is emitted.
                if(editableBlockStarted) {
                      fuaInsObject.emitln("\n\t}");
                }
                // Records the mode's raw pyUIElement, not the merged one, in the per-page controls
                // list.
                addUIElementToControlList(uiElement);

            } // Else part of "element != null"
        } // Mode loop
        // After the loop, the editability flag goes back to its default, and the pooled validation
        // buffer is released only if it was acquired.
        fuaInsObject.emitln("tools.putParamValue(\"isControlEditableOriginal\", true);");
        fuaInsObject.addCode("if(pegaValidation != null) {");
        fuaInsObject.addCode("\n" +
        "\tcom.pega.belvarex.priv.factory.StringBufferFactory.release(pegaValidation);");
        fuaInsObject.addCode("\n}");
        if(!isActionType && !isUIElementHidden){
             // Closes the final else of the expression-target and secured-value chain opened
             // before the mode loop.
             fuaInsObject.addCode("\n" + "}\n\n");
        }
        
        if (!(this.shouldGenerateVTableAssembly())) {
            // Controls on a top-level page whose pyMethodStatus is "Internal" (any case) get no
            // show-me call. The others pass isEditable, or false for READ_ONLY_ALWAYS, which has
            // no isEditable variable.
            String sPages = pg_thisCell.getTopLevelPage().getString("pyMethodStatus");
            boolean propertyIsNotInternal = !sPages.equalsIgnoreCase("Internal");

            if (propertyIsNotInternal && !isActionType && !isUIElementHidden) {

                if (ctrlEditiablity == ControlEditOption.READ_ONLY_ALWAYS) {
                    fuaInsObject.addCode("\n" + "\tpzAuto.getSection().getControl().includeShowMe(false);");
                }
                else {
                    fuaInsObject.addCode("\n" + "\tpzAuto.getSection().getControl().includeShowMe(isEditable);");
                }
            }
        }

        if(!isActionType) {
        	fuaInsObject.addCode("\n\t" + "tools.putActive(propActivePrev); ");
        }

        // The generated catch logs the message. In live design-view templating, it renders a
        // pxDesignViewError component with the cell label and a localized "config issue" text
        // instead of the control.
        fuaInsObject.emitln("} catch (Exception e) {\n");
        fuaInsObject.emitln("\n\t oLog.error(e.getMessage());");
        fuaInsObject.addCode("\n\t if(pzAuto.getUIComponentRuntime().getTemplatingUIStatus() == 'Y'");
        fuaInsObject.emitln("&& pzAuto.getUIComponentRuntime().getRuntimeContextTree().isLiveDesignViewMode()){\n");
        fuaInsObject.addCode("\n\t\tIUIComponentMetadata metadata = pzAuto.getUIComponentRuntime().createMetadata();");
        fuaInsObject.addCode("\n\t\tIUIComponent ctrlComponent = pzAuto.getUIComponent();");
        if (pg_thisCell.getIfPresent(".pyLabelFieldValue") != null) {
            // The label is filtered for cross-site scripting before it goes into a generated
            // string literal.
            String cellInfo = StringUtils.crossScriptingFilter(pg_thisCell.getString("pyLabelFieldValue"));
            // An empty label in vtable mode defers to the CtrlLabelFieldValue parameter when the
            // code runs, and that parameter is cleared after one use.
            if(shouldGenerateVTableAssembly() && "".equals(cellInfo)) {
                fuaInsObject.addCode("\n\t\tString ctrlCellInfo = tools.getParamValue(\"CtrlLabelFieldValue\");");
                fuaInsObject.addCode("\n\t\tif(ctrlCellInfo != null) {");
                fuaInsObject.addCode("\n\t\t\tmetadata.put(\"cellInfo\", ctrlCellInfo);");
                fuaInsObject.addCode("\n\t\t\ttools.putParamValue(\"CtrlLabelFieldValue\", \"\");");
                fuaInsObject.addCode("\n\t\t} else {");
                fuaInsObject.addCode("\n\t\t\tmetadata.put(\"cellInfo\", \"" + cellInfo + "\");");
                fuaInsObject.addCode("\n\t\t}");
            } else {
                fuaInsObject.addCode("\n\t\tmetadata.put(\"cellInfo\", \"" + cellInfo +"\");");
            }
        }
        String msgText = tools.getLocalizedTextForString("pyMessageLabel", "config issue");
        fuaInsObject.addCode("\n\t\tmetadata.put(\"msgText\", \"" + msgText +"\");");
        fuaInsObject.addCode("\n\t\tctrlComponent.addDependentScripts(\"pzpega_ui_template_designview.js\");");
        fuaInsObject.addCode("\n\t\tctrlComponent.beginComponent(\"pxDesignViewError\", metadata);");
        fuaInsObject.addCode("\n\t\ttools.putParamValue(\"isControlEditableOriginal\", true);");
        fuaInsObject.addCode("\n\t\tctrlComponent.endComponent();");
        fuaInsObject.addCode("\n\t }");
        fuaInsObject.emitln("\t}\n");


        if(!shouldGenerateVTableAssembly()) {
            // reset this.
            tools.putParamValue("renderControlMode", "");

            // Value-list rendering uses pzPLPropName as the first call argument instead of the
            // cell's property.
            if(tools.getParamValue("isValueList").equals("true")) {
                bIsValueList = true;
            }

            // Get the param for the property name
            if (bIsValueList) {
                valueListPropName = tools.getParamValue("pzPLPropName");
            }

            if ((!isActionType) && (propName != null && !propName.equals(""))) {
                if (propClass == null) {
                propClass  = (String) TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzGetPropertyClass", new Object[] {pg_thisCell.getParentProperty()});
                }


                // Without earlier property info, parenthesised subscripts are removed before the
                // lookup. For example ".Items(1).Name" gives ".Items" + ".Name" = ".Items.Name",
                // looked up as "Name". Only the last parenthesis pair is removed.
                if (propInfo == null) {
                updatedPropName = propName;
                int index1 = propName.lastIndexOf("(");
                int index2 = propName.lastIndexOf(")");
                if (index1 != -1) {
                    if (index2 != -1) {
                        updatedPropName = propName.substring(0, index1) + propName.substring(index2+1, propName.length());
                        }
                    }
                propInfo = tools.getDictionary().getImmutablePropertyInfo(propClass, updatedPropName.substring(updatedPropName.lastIndexOf(".")+1));
                }
                // The three dictionary values are placed unescaped inside quotes in the document
                // call below.
                pyStringType = tools.getDictionary().fromDefinition(propClass, updatedPropName.substring(updatedPropName.lastIndexOf(".")+1), "pyStringType");
                pyEditValidate = tools.getDictionary().fromDefinition(propClass, updatedPropName.substring(updatedPropName.lastIndexOf(".")+1), "pyEditValidate");
                pyOnInput = tools.getDictionary().fromDefinition(propClass, updatedPropName.substring(updatedPropName.lastIndexOf(".")+1), "pyOnInput");

                tools.getControlUtilities().validatePropertyExistence(propName, updatedPropName, propClass, pg_thisCell, tools, fuaInsObject);
            }

            // generate main call
            // need to pass it the full name & sub-level name
            fuaInsObject.addCode("\n" + "}\n\n");
            // close() returns the name the generated method was given. That name is what the
            // document call uses, not controlName.
            methodName = method.close();
            // put the name of the method
            if (bIsValueList) {
                if (isActionType) {
                    aDocument.append("<%").append(methodName).append("();%>");
                }
                else {
                // Example: propName ".Name", maxLength 50 and empty dictionary values produce
                // <%M(".Name",50,"","","");%>, where M is the closed method's name. Action types
                // produce <%M();%>.
                aDocument.append("<%").append(methodName).append("(\"" + valueListPropName + "\"," + maxLength + ",\""
                        + pyOnInput + "\",\"" + pyEditValidate + "\",\"" + pyStringType + "\");%>");
                }
            } else {
                if (isActionType) {
                    aDocument.append("<%").append(methodName).append("();%>");
                }
                else {
                    aDocument.append("<%").append(methodName).append("(\"" + propName + "\"," + maxLength + ",\""
                            + pyOnInput + "\",\"" + pyEditValidate + "\",\"" + pyStringType + "\");%>");
                }
            }
            if (addControlMarkup) {
                // Receives the same values as the document call, so the markup describes the call
                // just written.
                tools.getControlUtilities().addControlMarkupForNonVTable(tools, propName, maxLength, isActionType, methodName, pyStringType, pyEditValidate, pyOnInput, valueListPropName, bIsValueList);
            }
        }
        // Remove clipboard page
        if ("true".equals(tools.getParamValue("bDesignMode"))) {
             // In design mode the merged control page is taken off the clipboard after each
             // control.
             tools.findPage("mergedControlPage", false).removeFromClipboard();
        }
    }

    /**
     * Returns the control template generator to be used for the cell, or null if template based
     * generation should not be used
     * @return the control template generator, or null
     */

    private IControlTemplateGenerator getControlTemplateGenerator(ClipboardPage pg_thisCell, IAssemblyStreamSupport fuaInsObject) {
        // A null result means template generation is not used for this cell.
        IControlTemplateGenerator ctrlTempGenerator = null;

        boolean isHeaderCell = false;
        boolean isDynamicLayout = false;
        
        // isTemplateGrid is read here in vtable mode too, but only direct mode uses it.
        boolean isTemplateGrid = tools.getParamAsBoolean('T', "isTemplateGrid");
        if (shouldGenerateVTableAssembly()) {
        	// vtable mode always asks the assembler for a generator. Whether a mode uses it is
        	// still left to isTemplateSupported.
        	ctrlTempGenerator = fuaInsObject.getControlTemplateGenerator(pyGenJava, null);
        } else {
        	
        	// check if template generation has to be performed
            // 1. If it is a template grid, then use template based generation
            // 2. If it the dynamic layout, then use template based generation
            // 3. If the cell is part of header table in static layout, then also use template based generation
        	 try {
        		       // Walks up from the cell to the nearest Embed-Harness-SectionBody page. A
        		       // SIMPLELAYOUT body marks a dynamic layout. If none is found, or an
        		       // exception occurs, isDynamicLayout stays false.
        		       ClipboardPage propLayoutPage = pg_thisCell;
        		       while( propLayoutPage != null) {
        		    	   if(	"Embed-Harness-SectionBody".equals(propLayoutPage.getString("pxObjClass")))
        		    	   {
        		    		   break;
        		    	   }
        		    	   propLayoutPage = propLayoutPage.getParentPage();
        		       }
        		       if(propLayoutPage != null && "SIMPLELAYOUT".equalsIgnoreCase(propLayoutPage.getString("pyBodyType")))
        		    	   isDynamicLayout = true;
        		   }
        	 catch (Exception e) {
        	 }
        	// A cell counts as a header cell when its clipboard reference contains pyHeaderTable
        	// anywhere.
        	if(pg_thisCell != null)
        		isHeaderCell = pg_thisCell.getReference().indexOf("pyHeaderTable") != -1;
        	
        	// A template grid, a dynamic layout or a header cell is enough to request a generator.
        	if(isTemplateGrid || isDynamicLayout || isHeaderCell) {
        		ctrlTempGenerator = fuaInsObject.getControlTemplateGenerator(pyGenJava, null);
        	}
        }
        return ctrlTempGenerator;
    }


    /**
     * Adds the ui element to the list of controls present
     *
     * @param uiElement
     */
    private void addUIElementToControlList(String uiElement) {
    	// Runs in direct mode only. Element names are stored upper-cased and once each, so "Text"
    	// and "TEXT" share one entry. A list missing from the parameter page is created on first
    	// use.
    	if(!shouldGenerateVTableAssembly()) {
            List controlsList = null;
            ParameterPage paramPage = tools.getParameterPage();
            controlsList =(ArrayList) paramPage.getObject("pzTypeOfControls");
            if(controlsList == null) {
            	controlsList = new ArrayList();
            }
            if(!controlsList.contains(uiElement.toUpperCase())) {
            	controlsList.add(uiElement.toUpperCase());
            	paramPage.putObject("pzTypeOfControls", controlsList);
            }
    	}
    }

    private void generatecodeToAddControlNameAsParam(IAssemblyStreamSupport fuaInsObject, String controlName) {
        // An empty control name emits nothing. Otherwise the generated code sets pxControlName
        // only when the browser is not detected as FF.
        if(!"".equals(controlName)) {
            fuaInsObject.addCode("\n" + "\t\tif(!pzAuto.getBrowserUtils().isFF()) {");
            fuaInsObject.addCode("\n" + "\t\t\ttools.putParamValue(\"pxControlName\", \""+ controlName + "\");");
            fuaInsObject.addCode("\n" + "\t\t}");
        }
    }



    /**
     * Includes smart prompt details
     * @param tools
     * @param fuaInsObject
     */
    private void includeSmartPromptInfo(PublicAPI tools,  IAssemblyStreamSupport fuaInsObject, UIElement element) {

        // The script is included only when both the element kind allows it and the flag is "true".
        // The flag is cleared either way so it does not carry over to the next mode.
        boolean bIncludeSIScript = element.shouldIncludeSIScript();
        if (bIncludeSIScript && "true".equals(tools.getParamValue("includeSmartInfoScript"))) {
            // The string returned by pzGenerateInclude is emitted and followed by "();", so the
            // generated code calls it.
            fuaInsObject.addCode((String) TemplateGenerationUtils.invokeRUF("pega_uiengine_harness", "pzGenerateInclude", new Object[] {"siIncludes", "smartinfopopupinclude", "NoInput", "Rule-HTML-Fragment", Boolean.valueOf(true), null, pyGenJava})).append("();");
        }
        tools.putParamValue("includeSmartInfoScript", "false");
    }

    /**
     * Includes spell checker
     * @param tools
     * @param fuaInsObject
     */
    private void includeSpellChecker(PublicAPI tools,  IAssemblyStreamSupport fuaInsObject) {
        // One-shot include. The flag is switched off before the include is emitted, so repeated
        // modes or controls add the spell checker only once until something sets the flag again.
        if (tools.getParamValue("bIncludeSpellChecker").equals("true")) {
            tools.putParamValue("bIncludeSpellChecker", false);
            fuaInsObject.addCode((String) TemplateGenerationUtils.invokeRUF("pega_uiengine_harness", "pzGenerateInclude", new Object[] {"scInclude", "SpellCheckerScriptInclude", "NoInput", "Rule-HTML-Fragment", Boolean.valueOf(true), null, pyGenJava})).append("();");
        }
    }

    /**
     * Include menu script includes and code
     * @param tools
     * @param fuaInsObject
     */
    private void includeMenuBarScripts(PublicAPI tools,  IAssemblyStreamSupport fuaInsObject) {
        // Also a one-shot. pzGenerateMenuScripts receives the assembly object so it can emit menu
        // code into the same generated method.
        if ("true".equals(tools.getParamValue("includeMenuBarScripts"))) {
            tools.putParamValue("includeMenuBarScripts", "false");
            fuaInsObject.addCode((String) TemplateGenerationUtils.invokeRUF("pega_uiengine_harness", "pzGenerateInclude", new Object[] {"menubarIncludes", "pzMenuBarInclude", "NoInput", "Rule-HTML-Fragment", Boolean.valueOf(true), null, pyGenJava})).append("();");                        
            TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzGenerateMenuScripts", new Object[] {fuaInsObject});
        }
    }


    /**
     * Generate UI element markup
     *
     * @param pg_thisCell
     * @param aDocument
     * @param bLocalize
     * @param tools
     * @param fuaInsObject
     * @param ctrlTempGenerator
     * @param cp_modeProp
     * @param pg_thisModePage
     * @param element
     * @param shouldGenerateTemplateCode
     */
    private void generateUIElement(ClipboardPage pg_thisCell, StringBuffer aDocument, boolean bLocalize, PublicAPI tools,
            IAssemblyStreamSupport fuaInsObject, IControlTemplateGenerator ctrlTempGenerator, ClipboardProperty cp_modeProp,
            ClipboardPage pg_thisModePage, UIElement element, boolean shouldGenerateTemplateCode) {
        // Dispatches on the mode's element. Template rendering uses the generator, and some
        // element kinds receive an iterator over all modes rather than the single mode page.
        // Non-template rendering uses the per-element assembly classes or named rule functions.
        // Element values without a branch emit nothing.
        if (element == UIElement.TEXT) {
            if (shouldGenerateTemplateCode) {
            	Iterator<ClipboardProperty> modePropIter = cp_modeProp.iterator();
                // The generator gets a new iterator over every mode, not only the current page, so
                // it can see the editable and read-only settings together.
                ctrlTempGenerator.generateTextInput(pg_thisCell, modePropIter, bLocalize, this.shouldGenerateVTableAssembly());
            } else {
                TextInputAssemblyForNonTemplate textInputAssembler = new TextInputAssemblyForNonTemplate(this.assembler, this.pyGenJava, this.shouldGenerateVTableAssembly());
                textInputAssembler.generateTextInput(pg_thisCell, pg_thisModePage, bLocalize);
            }
        }
        else if (element == UIElement.LABEL) {
            if (shouldGenerateTemplateCode) {
                ctrlTempGenerator.generateLabel(pg_thisCell, pg_thisModePage, bLocalize, this.shouldGenerateVTableAssembly());
            } else {
                LabelAssemblyForNonTemplate labelAssembler = new LabelAssemblyForNonTemplate(this.assembler, this.pyGenJava, this.shouldGenerateVTableAssembly());
                labelAssembler.generateLabel(pg_thisCell, pg_thisModePage, bLocalize);
            }
        }
        else if (element == UIElement.HIDDEN) {
            if (shouldGenerateTemplateCode) {
                Iterator<ClipboardProperty> modePropIter = cp_modeProp.iterator();
                ctrlTempGenerator.generateHidden(pg_thisCell, modePropIter, bLocalize);
            } else {
                TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzGenerateHidden", new Object[] {pg_thisCell, pg_thisModePage, aDocument, pyGenJava});
            }
        }
        else if (element == UIElement.TEXTAREA) {
            if (shouldGenerateTemplateCode) {
            	Iterator<ClipboardProperty> modePropIter = cp_modeProp.iterator();
            	ctrlTempGenerator.generateTextArea(pg_thisCell, modePropIter, bLocalize);
            } else {
            	TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzGenerateTextArea", new Object[] {pg_thisCell, pg_thisModePage, aDocument, Boolean.valueOf(bLocalize), pyGenJava});
            }
        }
        else if (element == UIElement.LINK) {
            if (shouldGenerateTemplateCode) {
                ctrlTempGenerator.generateLink(pg_thisCell, pg_thisModePage, bLocalize);
            } else {
            	TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzGenerateLinkOrButton", new Object[] {pg_thisCell, pg_thisModePage, aDocument, Boolean.valueOf(bLocalize), pyGenJava});
            }
        }
        else if (element == UIElement.BUTTON) {
            if (shouldGenerateTemplateCode) {
                ctrlTempGenerator.generateButton(pg_thisCell, pg_thisModePage, bLocalize);
            } else {
            	TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzGenerateLinkOrButton", new Object[] {pg_thisCell, pg_thisModePage, aDocument, Boolean.valueOf(bLocalize), pyGenJava});
            }
        }
        else if (element == UIElement.DATEPICKER) {
            if (shouldGenerateTemplateCode) {
            	// With template generation, a date-picker cell whose pyDateType is "daterange"
            	// (any case) is rendered as a date range.
            	if("daterange".equalsIgnoreCase(pg_thisCell.getString("pyDateType"))) {
                	Iterator<ClipboardProperty> modePropIter = cp_modeProp.iterator();
                	ctrlTempGenerator.generateDateRange(pg_thisCell, modePropIter, bLocalize, this.shouldGenerateVTableAssembly());
            	}
            	else {
                	Iterator<ClipboardProperty> modePropIter = cp_modeProp.iterator();
                	ctrlTempGenerator.generateDatePicker(pg_thisCell, modePropIter, bLocalize);
            	}
            } else {
            	TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzGenerateDatePicker", new Object[] {pg_thisCell, pg_thisModePage, aDocument, Boolean.valueOf(bLocalize), pyGenJava});
            }
        }
        else if (element == UIElement.DATERANGE) {
            // A DATERANGE element renders only through a template. Without one it is logged and
            // nothing is emitted.
            if (!shouldGenerateTemplateCode) {
                oLog.info("Daterange control doesn't work in non-template rendering");
            }
        }
        else if (element == UIElement.CHECKBOX) {
            if (shouldGenerateTemplateCode) {
            	Iterator<ClipboardProperty> modePropIter = cp_modeProp.iterator();
                ctrlTempGenerator.generateCheckbox(pg_thisCell, modePropIter, bLocalize);
            } else {
            	TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzGenerateCheckbox", new Object[] {pg_thisCell, pg_thisModePage, aDocument, Boolean.valueOf(bLocalize), pyGenJava});
            }
        }
        else if (element == UIElement.ICON) {
            if (shouldGenerateTemplateCode) {
                ctrlTempGenerator.generateIcon(pg_thisCell, pg_thisModePage, bLocalize);
            } else {
            	TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzGenerateIcon", new Object[] {pg_thisCell, pg_thisModePage, aDocument, Boolean.valueOf(bLocalize), pyGenJava});
            }

        }
        else if (element == UIElement.LOOKUP) {
        	// LOOKUP has no template branch and always goes through pzGenerateLookup.
        	TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzGenerateLookup", new Object[] {pg_thisCell, pg_thisModePage, aDocument, Boolean.valueOf(bLocalize), pyGenJava});
        }
        else if (element == UIElement.RADIOGROUP) {
            if (shouldGenerateTemplateCode) {
            	Iterator<ClipboardProperty> modePropIter = cp_modeProp.iterator();
                ctrlTempGenerator.generateRadioGroup(pg_thisCell, modePropIter, bLocalize);
            } else {
            	TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzGenerateRadioGroup", new Object[] {pg_thisCell, pg_thisModePage, aDocument, Boolean.valueOf(bLocalize), pyGenJava});
            }
        }
        else if (element == UIElement.DROPDOWN) {
            if (shouldGenerateTemplateCode) {
            	Iterator<ClipboardProperty> modePropIter = cp_modeProp.iterator();
                ctrlTempGenerator.generateDropdown(pg_thisCell, modePropIter, bLocalize);
            } else {
            	TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzGenerateDropdown", new Object[] {pg_thisCell, pg_thisModePage, aDocument, Boolean.valueOf(bLocalize), pyGenJava});
            }
        }
        else if (element == UIElement.AUTOCOMPLETE) {
            if (shouldGenerateTemplateCode) {
                Iterator<ClipboardProperty> modePropIter = cp_modeProp.iterator();
                ctrlTempGenerator.generateAutoComplete(pg_thisCell, modePropIter, bLocalize);
            } else {
                TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzGenerateAutoComplete", new Object[] {pg_thisCell, pg_thisModePage, aDocument, Boolean.valueOf(bLocalize), pyGenJava});
            }
        }
        else if (element == UIElement.ANYPICKER) {
            // ANYPICKER renders only through a template. Without one no markup is generated.
            if (shouldGenerateTemplateCode) {
                 Iterator<ClipboardProperty> modePropIter = cp_modeProp.iterator();
                 ctrlTempGenerator.generateAnyPicker(pg_thisCell, modePropIter, bLocalize, this.shouldGenerateVTableAssembly());
            }
        }
        else if (element == UIElement.MULTISELECT) {
            if (shouldGenerateTemplateCode) {
                Iterator<ClipboardProperty> modePropIter = cp_modeProp.iterator();
                 ctrlTempGenerator.generateMultiSelect(pg_thisCell, modePropIter, bLocalize);
            }
           // Besides any template output, multiselect emits a static placeholder image that
           // appears only when pyPegaDesignMode is "true" at runtime.
           fuaInsObject.addCode("\n\t\t if(\"true\".equals(tools.getParamValue(\"pyPegaDesignMode\"))){");
           fuaInsObject.addCode("\n\t\t tools.appendString(\"<div class = 'multiSelect' style='padding-bottom:10px;'> <img src='webwb/pzControlMultiSelectDesignTime.png'/></div>\");");
           fuaInsObject.addCode("\n\t\t }");
        }
        else if (element == UIElement.SLIDER) {
            // SLIDER ignores the template flag and is always built by SliderAssembly from all
            // modes.
            Iterator<ClipboardProperty> modePropIter = cp_modeProp.iterator();
            SliderAssembly sliderAssembly = new SliderAssembly(this.assembler, this.pyGenJava);
            sliderAssembly.generateSlider(pg_thisCell, modePropIter, bLocalize);
        }
        else if (element == UIElement.RICHTEXTEDITOR) {
        	TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzGenerateRichTextEditor", new Object[] {pg_thisCell, pg_thisModePage, aDocument, Boolean.valueOf(bLocalize), pyGenJava});
        }
        else if (element == UIElement.SIGNATURE) {
        	TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzGenerateSignature", new Object[] {pg_thisCell, pg_thisModePage, aDocument, Boolean.valueOf(bLocalize), pyGenJava});
        }
        else if (element == UIElement.ADDRESSMAP) {
        	TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzGenerateAddressMap", new Object[] {pg_thisCell, pg_thisModePage, aDocument, Boolean.valueOf(bLocalize), pyGenJava});
        }
        else if (element == UIElement.TRACKINGMAP) {
        	TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzGenerateTrackingMap", new Object[] {pg_thisCell, pg_thisModePage, aDocument, Boolean.valueOf(bLocalize), pyGenJava});
        }

        else if (element == UIElement.CHART) {
        	TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzGenerateChart", new Object[] {pg_thisCell, pg_thisModePage, aDocument, Boolean.valueOf(bLocalize), pyGenJava});
        }
        else if (element == UIElement.MENU) {
        	TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzGenerateMenu", new Object[] {pg_thisCell, pg_thisModePage, aDocument, Boolean.valueOf(bLocalize), pyGenJava});
        }
        else if (element == UIElement.ATTACHMENT) {
            String acFormat = pg_thisModePage.getString("pyAttachContentFormat");
            // An empty attachment format is written back onto the mode page as "button", so later
            // readers of the page also see "button". Formats other than button, link or icon
            // render nothing.
            if("".equalsIgnoreCase(acFormat)){pg_thisModePage.putString("pyAttachContentFormat", "button");acFormat="button";}
            if("button".equalsIgnoreCase(acFormat) || "link".equalsIgnoreCase(acFormat)){
            	TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzGenerateLinkOrButtonAttach", new Object[] {pg_thisCell, pg_thisModePage, aDocument, Boolean.valueOf(bLocalize), pyGenJava});
           }else if ("icon".equalsIgnoreCase(acFormat)){
              	TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzGenerateIconAttach", new Object[] {pg_thisCell, pg_thisModePage, aDocument, Boolean.valueOf(bLocalize), pyGenJava});
          }
        }
        else if(element == UIElement.VIDEO) {
           if (shouldGenerateTemplateCode) {
              ctrlTempGenerator.generateVideo(pg_thisCell, pg_thisModePage, bLocalize);
           } else {
              TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzGenerateVideo", new Object[] {pg_thisCell, pg_thisModePage, aDocument, Boolean.valueOf(bLocalize), pyGenJava});
           }
        }
        else if(element == UIElement.TIMELINE) {
           if (shouldGenerateTemplateCode) {
              ctrlTempGenerator.generateTimeline(pg_thisCell, pg_thisModePage, bLocalize);
           }
           // Like multiselect, the timeline emits a design-mode placeholder image whether or not a
           // template rendered it.
           fuaInsObject.addCode("\n\t\t if(\"true\".equals(tools.getParamValue(\"pyPegaDesignMode\"))){");
           fuaInsObject.addCode("\n\t\t tools.appendString(\"<div class = 'timeline' style='padding-bottom:10px;'> <img src='webwb/pzControlTimelineImage.png'/></div>\");");
           fuaInsObject.addCode("\n\t\t }");
        }
        else if (element == UIElement.GENERATED) {
            ClipboardPage generated = pg_thisCell.getPage(".pyGeneratedDefinition");
            // Library key construction. For example ruleset "My-Rules" and library "Utils" give
            // "my_rules" + "_" + "utils" = "my_rules_utils", and pyGeneratedFunctionName is called
            // in that library with the cell, mode page, buffer, flag and generator page.
            String rulesetName = generated.getString(".pyGeneratedFunctionLibraryRulesetName").toLowerCase().replaceAll("-", "_");
            String libraryName = generated.getString(".pyGeneratedFunctionLibraryName").toLowerCase();
            String combinedLibraryAndRulesetName = rulesetName + "_" + libraryName;
            String functionName = generated.getString(".pyGeneratedFunctionName");

            ((PegaAPI)tools).invokeLibraryRuntime(combinedLibraryAndRulesetName, functionName, new Object[] {pg_thisCell, pg_thisModePage, aDocument, bLocalize, pyGenJava});
        }
   }


    /**
     * Add validation init code if required
     *
     * @param ctrlEditiablity
     * @param cellReadOnlyCond
     * @param element
     * @param bIsActionType
     */
    private void addPegaValidationCodeIfRequired(ControlEditOption ctrlEditiablity, String cellReadOnlyCond, UIElement element,
            boolean bIsActionType) {
        // initialise pegaValidation.
        if(!bIsActionType){
            // Action types never get a buffer. Hidden elements and vtable mode always get one, and
            // direct visible controls get one unless READ_ONLY_ALWAYS.
            if(element.isHidden()) {
                initValidationBuffer();
            }
            else if(shouldGenerateVTableAssembly()) {
                        initValidationBuffer();
            }
            else if (ctrlEditiablity!=ControlEditOption.READ_ONLY_ALWAYS)
            {
                initValidationBuffer();
            }
        }

    }


    private void initValidationBuffer() {
        // Emitted to assembler rather than the assembly object, with an initial capacity of 1024.
        // The generated code releases it to the same factory after the mode loop.
        assembler.addCode("\n" + "\t" + "pegaValidation = com.lanritec.belvarex.priv.factory.StringBufferFactory.acquire(1024);\n");
    }


}
