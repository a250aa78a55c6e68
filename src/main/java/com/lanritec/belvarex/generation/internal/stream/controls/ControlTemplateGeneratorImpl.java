/*
 * Generates control markup and runtime wiring for UI cells during stream assembly. Each generate*
 * method creates a fresh per-control assembly object from the shared assembler and the pyGenJava
 * page, then delegates to it. Overloads that take a mode page iterate the property holding that
 * page instead of taking an iterator. isTemplateSupported decides from a mode page's mode type, UI
 * element and format type whether a cell can be rendered through these templates.
 * generateControlMethodAndStaticBlock emits a generated method keyed by cell id and section key,
 * and appends a static block that stores the cell's parameter values and clipboard path under a
 * key of the same form.
 */
package com.lanritec.belvarex.generation.internal.stream.controls;

import com.lanritec.belvarex.generation.internal.stream.AssemblyStreamSupport;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ui.util.CellUtils;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.generator.IControlTemplateGenerator;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;
import com.lanritec.belvarex.pub.runtime.ControlsInfo;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

public class ControlTemplateGeneratorImpl implements IControlTemplateGenerator
{
  private static final String VERSION = ModuleVersion.register("$Id: ControlTemplateGeneratorImpl.java 207693 2016-08-11 23:17:59Z builduser $");

  private static final LogHelper oLog = new LogHelper(ControlTemplateGeneratorImpl.class);

  /**
   * Generation page handed unchanged to every per-control assembly object created below.
   */
  protected final ClipboardPage pyGenJava;

  protected final AssemblyStreamSupport assembler;
  /**
   * Public API of the assembler's thread, fetched once in the constructor; used to read and
   * temporarily set parameters and to reach the dictionary.
   */
  protected final PublicAPI tools;
  
  public ControlTemplateGeneratorImpl(AssemblyStreamSupport assembler, ClipboardPage pyGenJava)
  {
    this.assembler = assembler;
    this.pyGenJava = pyGenJava;
    // The assembler must already have a thread at construction, because the final tools field is
    // taken from it here.
    this.tools = assembler.getThread().getPublicAPI();    
  }

  public void generateLink(ClipboardPage cellPage, ClipboardPage modePage, boolean bLocalize)
  {
    // A new assembly object is created on each call, so no per-control state is carried from one
    // cell to the next.
    new LinkAssembly(assembler, pyGenJava).generateLink(cellPage, modePage, bLocalize);
  }

  public void generateButton(ClipboardPage cellPage, ClipboardPage modePage, boolean bLocalize)
  {
    new ButtonAssembly(assembler, pyGenJava).generateButton(cellPage, modePage, bLocalize);
  }

  public void generateVideo(ClipboardPage cellPage, ClipboardPage modePage, boolean bLocalize)
  {
    new VideoAssembly(assembler, pyGenJava).generateVideo(cellPage, modePage, bLocalize);
  }

   public void generateTimeline(ClipboardPage cellPage, ClipboardPage modePage, boolean bLocalize)
  {
    new TimelineAssembly(assembler, pyGenJava).generateTimeline(cellPage, modePage, bLocalize);
  }

  public void generateLabel(ClipboardPage cellPage, ClipboardPage modePage, boolean bLocalize)
  {
    new LabelAssembly(assembler, pyGenJava).generateLabel(cellPage, modePage, bLocalize);
  }

  /**
   * Same as the three-argument form, but vtableEnabled is passed to the assembly's constructor.
   */
  public void generateLabel(ClipboardPage cellPage, ClipboardPage modePage, boolean bLocalize, boolean vtableEnabled)
  {
    new LabelAssembly(assembler, pyGenJava, vtableEnabled).generateLabel(cellPage, modePage, bLocalize);
  }

  public void generateDropdown(ClipboardPage cellPage, Iterator modePropIter, boolean bLocalize)
  {
    new DropdownAssembly(assembler, pyGenJava).generateDropdown(cellPage, modePropIter, bLocalize);
  }
  
  public void generateDropdown(ClipboardPage cellPage, ClipboardPage modePage, boolean bLocalize)
  {
    // The iterator covers the property that contains modePage, so every entry of that list is
    // handed over, not only modePage itself.
    new DropdownAssembly(assembler, pyGenJava).generateDropdown(cellPage, modePage.getParentProperty().iterator(), bLocalize);
  }

  public void generateRadioGroup(ClipboardPage cellPage, Iterator modePropIter, boolean bLocalize)
  {
    new RadioGroupAssembly(assembler, pyGenJava).generateRadioGroup(cellPage, modePropIter, bLocalize);
  }
  
  public void generateRadioGroup(ClipboardPage cellPage, ClipboardPage modePage, boolean bLocalize)
  {
    new RadioGroupAssembly(assembler, pyGenJava).generateRadioGroup(cellPage, modePage.getParentProperty().iterator(), bLocalize);
  }

  public void generateAutoComplete(ClipboardPage cellPage, Iterator modePropIter, boolean bLocalize)
  {
    new AutoCompleteAssembly(assembler, pyGenJava).generateAutoComplete(cellPage, modePropIter, bLocalize);
  }
  
  public void generateAutoComplete(ClipboardPage cellPage, ClipboardPage modePage, boolean bLocalize)
  {
    new AutoCompleteAssembly(assembler, pyGenJava).generateAutoComplete(cellPage, modePage.getParentProperty().iterator(), bLocalize);
  }

  public void generateAnyPicker(ClipboardPage cellPage, Iterator modePropIter, boolean bLocalize, boolean enableVTable)
  {
    new AnyPickerAssembly(assembler, pyGenJava, enableVTable).generateAnyPicker(cellPage, modePropIter, bLocalize);
  }

  public void generateMultiSelect(ClipboardPage cellPage, Iterator modePropIter, boolean bLocalize)
  {
    new MultiSelectAssembly(assembler, pyGenJava).generateMultiSelect(cellPage, modePropIter, bLocalize);
  }

  public void generateTextInput(ClipboardPage cellPage, Iterator modePropIter, boolean bLocalize)
  {
    new TextInputAssembly(assembler, pyGenJava).generateTextInput(cellPage, modePropIter, bLocalize);
  }

  public void generateTextInput(ClipboardPage cellPage, Iterator modePropIter, boolean bLocalize, boolean enableVTable)
  {
    new TextInputAssembly(assembler, pyGenJava, enableVTable).generateTextInput(cellPage, modePropIter, bLocalize);
  }

  public void generateHidden(ClipboardPage cellPage, Iterator modePropIter, boolean bLocalize)
  {
    new HiddenAssembly(assembler, pyGenJava).generateHidden(cellPage, modePropIter, bLocalize);
  }

  public void generateIcon(ClipboardPage cellPage, ClipboardPage modePage, boolean bLocalize)
  {
    new IconAssembly(assembler, pyGenJava).generateIcon(cellPage, modePage, bLocalize);
  }

  public void generateDatePicker(ClipboardPage cellPage, Iterator modePropIter, boolean bLocalize)
  {
    new DatePickerAssembly(assembler, pyGenJava).generateDatePicker(cellPage, modePropIter, bLocalize);
  }

  public void generateDateRange(ClipboardPage cellPage, Iterator modePropIter, boolean bLocalize, boolean enableVTable)
  {
    new DateRangeAssembly(assembler, pyGenJava, enableVTable).generateDateRange(cellPage, modePropIter, bLocalize);
  }

  public void generateCheckbox(ClipboardPage cellPage, Iterator modePropIter, boolean bLocalize)
  {
    new CheckboxAssembly(assembler, pyGenJava).generateCheckbox(cellPage, modePropIter, bLocalize);
  }

  public void generateTextArea(ClipboardPage cellPage, Iterator modePropIter, boolean bLocalize)
  {
    new TextAreaAssembly(assembler, pyGenJava).generateTextArea(cellPage, modePropIter, bLocalize);
  }

  /**
   * Read-only modes of ordinary elements are judged by format type; every other case, including
   * read-only link, button, icon, menu, video and hidden, is judged by UI element. Example: mode
   * type READ-ONLY with element text and format Number returns true, while format currency returns
   * false.
   */
  public boolean isTemplateSupported(ClipboardPage cellPage, ClipboardPage modePage)
  {
    String modeType = modePage.getString("pyModeType");
    String uiElement = modePage.getString("pyUIElement");

    // The excluded elements skip the format check and go to the element list below, where
    // read-only chart, signature, attachment and addressmap are not listed and so end up false.
    if ("Read-Only".equalsIgnoreCase(modeType) && !"chart".equals(uiElement) && !"signature".equals(uiElement)
        && !"attachment".equals(uiElement) && !"hidden".equals(uiElement) && !"addressmap".equals(uiElement)
        && !"link".equals(uiElement) && !"button".equals(uiElement) && !"icon".equals(uiElement)
        && !"menu".equals(uiElement) && !"video".equals(uiElement))
    {
      // read-only cells are supported only for these format types
      String formatType = modePage.getString("pyFormatType");
      // text, email, tel and url are compared case-sensitively while the other formats ignore
      // case, so NONE is accepted but TEXT is not.
      if ("none".equalsIgnoreCase(formatType) || "advancedtext".equalsIgnoreCase(formatType)
          || "text".equals(formatType) || "email".equals(formatType) || "tel".equals(formatType)
          || "url".equals(formatType) || "number".equalsIgnoreCase(formatType)
          || "truefalse".equalsIgnoreCase(formatType) || "datetime".equalsIgnoreCase(formatType)
          || "date".equalsIgnoreCase(formatType))
        return true;
    }
    else
    {   
      if ("link".equals(uiElement))
        return true;
      // A button never reaches the element list below; without the pyIsNewMarkup flag set it falls
      // through to return false.
      if ("button".equals(uiElement))
      {
        // only the new button markup is supported
        boolean newMarkUp = modePage.getProperty("pyIsNewMarkup").toBoolean();
        if (newMarkUp)
          return true;
      }
      else
      {
        if ("dropdown".equals(uiElement))
          return true;
        if ("radiogroup".equals(uiElement))
          return true;
        if ("autocomplete".equals(uiElement))
          return true;
        if ("anypicker".equals(uiElement))
          return true;
        if ("text".equals(uiElement))
          return true;
        if ("textarea".equals(uiElement))
          return true;
        if ("checkbox".equals(uiElement))
          return true;
        if ("icon".equals(uiElement))
          return true;
        if ("datepicker".equals(uiElement))
          return true;
        if ("daterangepicker".equals(uiElement))
          return true;
        if ("video".equals(uiElement))
          return true;
        if ("menu".equals(uiElement))
          return true;
        if ("hidden".equals(uiElement))
          return true;
        if ("multiselect".equals(uiElement))
          return true;
        if ("slider".equals(uiElement))
          return true;
      }
    }
    // Reached for unlisted elements and for read-only cells whose format type is not listed.
    return false;
  }

/**
 * Values are positional: one value is appended per runtime parameter that ControlsInfo lists for
 * uiElement, in that list's order, and each is followed by a comma.
 */
private void addRunTimeParams(ClipboardPage cellPage, StringBuffer paramValuesBuff, String uiElement, boolean bLocalize)
{
	Iterator<ControlsInfo.RuntimeParam> paramsIter = ControlsInfo.getParamNamesArray(uiElement).iterator();
	while (paramsIter.hasNext())
	{
		final ControlsInfo.RuntimeParam runtimeParam = paramsIter.next();
		addRuntimeParamToBuffer(cellPage, paramValuesBuff, runtimeParam, uiElement, bLocalize);
	}
		
}

/**
 * Writes one parameter's value as a generated Java expression. Most cases write a quoted string,
 * while the two when-expression cases write assembler code unquoted and fall back to an empty
 * string literal. The trailing comma is appended even in the default case, which then leaves an
 * empty slot between two commas.
 */
private void addRuntimeParamToBuffer(ClipboardPage cellPage, StringBuffer paramValuesBuff, ControlsInfo.RuntimeParam param, String uiElement, boolean bLocalize)
{
	switch(param)
	{
	case LayoutFormatType:
		// The layout format type is read from the page two levels above the cell page.
		String pyLayoutFormatType = cellPage.getParentPage().getParentPage().getString("pyLayoutFormatType");
		
		paramValuesBuff.append("\"").append(pyLayoutFormatType).append("\"");
		break;
	case BodyType:
		String pyBodyType = rpGetBodyType(cellPage);
		paramValuesBuff.append("\"").append(pyBodyType).append("\"");
		break;
	case DisableWhen:
		String when = getDisableWhen(cellPage);
		paramValuesBuff.append("\"").append(when != null ? when : "").append("\"");
		break;
	case ExpressionCode:
		// Uses the same condition as DisableWhen but appends the assembler's expression code for
		// it; with no condition, or blank code, the slot becomes the empty literal.
		String whenCond = getDisableWhen(cellPage);
		String expressionCode = ""; 
		if (whenCond != null)
			expressionCode = assembler.getStreamWhenExpressionCode(null, whenCond);
		
		if (StringUtils.isBlank(expressionCode))
			expressionCode = "\"\"";
		paramValuesBuff.append(expressionCode);
		break;
	case ObfuscatedWhenCodeRO:
		String pyObfuscated ="";
		String pyObfuscatedWhen ="";
		String strObfuscatedWhenCode="";
		ClipboardProperty modeProp = cellPage.getIfPresent(".pyModes(2)");
		if (modeProp != null) {
		    ClipboardPage modePage = modeProp.getPageValue();
		    pyObfuscated = modePage.getString("pyObfuscated");
		    pyObfuscatedWhen = modePage.getStringIfPresent("pyObfuscatedWhenCond");
		    if ("true".equals(pyObfuscated)) {
		        if (!StringUtils.isBlank(pyObfuscatedWhen))
		            pyObfuscatedWhen = pyObfuscatedWhen.replace("\"", "'");
		        else
		            pyObfuscatedWhen = "true";
		    } else {
		        pyObfuscatedWhen = "false";
		    }
		    strObfuscatedWhenCode = assembler.getStreamWhenExpressionCode(null, pyObfuscatedWhen);
		}
		if (StringUtils.isBlank(strObfuscatedWhenCode))
		    strObfuscatedWhenCode = "\"\"";
		paramValuesBuff.append(strObfuscatedWhenCode);
		break;
	case PropertyType:
		// Each of the three dictionary cases looks the property up on its own; a missing entry
		// yields '?', false or 0 respectively.
		ImmutablePropertyInfo propInfo = getPropertyInfoOfValueProp(cellPage);
		char propertyType = '?';   // any unknown type
		if (propInfo != null)
			propertyType = propInfo.getType();
		paramValuesBuff.append("\"").append(propertyType).append("\"");
		break;
	case IsSpecialProp:
		ImmutablePropertyInfo specialPropInfo = getPropertyInfoOfValueProp(cellPage);
		boolean bIsSpecialProp = false;
		if (specialPropInfo != null)
			bIsSpecialProp = specialPropInfo.hasAccessSpecial();
		paramValuesBuff.append("\"").append(bIsSpecialProp).append("\"");
		break;
	case PropMaxLength:
		ImmutablePropertyInfo lengthPropInfo = getPropertyInfoOfValueProp(cellPage);
		int maxLength = 0;
		if (lengthPropInfo != null)
				maxLength = lengthPropInfo.getMaxLength();
		paramValuesBuff.append("\"").append(maxLength).append("\"");
		break;
    // These three cases ask the dictionary for a named definition value of the bound property;
    // fromDefinition returns an empty string for action elements and for unbound cells.
    case OnInput:
        String pyOnInput = fromDefinition(cellPage, uiElement, "pyOnInput");
        paramValuesBuff.append("\"").append(pyOnInput).append("\"");
        break;
    case EditValidate:
        String pyEditValidate = fromDefinition(cellPage, uiElement, "pyEditValidate");
        paramValuesBuff.append("\"").append(pyEditValidate).append("\"");
        break;
    case StringType:
        String pyStringType = fromDefinition(cellPage, uiElement, "pyStringType");
        paramValuesBuff.append("\"").append(pyStringType).append("\"");
        break;
    case Localize:
        // The boolean is written as the text true or false inside quotes.
        paramValuesBuff.append("\"").append(bLocalize).append("\"");
        break;
    case CellId:
        String pyCellId = cellPage.getString("pyCellId");
        paramValuesBuff.append("\"").append(pyCellId).append("\"");
        break;
    default:
        break;
	}
	paramValuesBuff.append(",");
	
}

   /*
    * Fetch a definition value (such as pyOnInput or pyEditValidate) of the cell's value property
    *@param cellPage ClipboardPage
    *@param uiElement
    *@param strReference name of the definition value to fetch
    */
	String fromDefinition(ClipboardPage cellPage, String uiElement, String strReference){
		String propName = "";
		if(tools.getParamValue("isValueList").equals("true")){
			propName = tools.getParamValue("pzPLPropName");
		}else{
			propName = cellPage.getString("pyValue");
		}
		String propClass = CellUtils.getPropertyClass(tools,cellPage.getParentProperty());
		boolean bIsActionType = false;
		// Action-like elements have no value property to look up, so they skip the dictionary call
		// and get an empty string.
		if ("button".equals(uiElement) || "icon".equals(uiElement) || "link".equals(uiElement)
				|| "menu".equals(uiElement) || "video".equals(uiElement))
            bIsActionType = true;
		String fromDef = "";
        String updatedPropName = "";
        boolean isConstant = false;
        // skip fromDefinition call if value property is blank
		//Also skip fromDefinition call if its an Action type cell
		if (!bIsActionType && propName != null && !propName.equals("") && !isConstant) {
			updatedPropName = propName;
			// For names with subscripts in it (like .prop(1).subprop) replace them
			// so that fromDefinition can be called from it
			int index1 = propName.lastIndexOf("(");
			int index2 = propName.lastIndexOf(")");
			if (index1 != -1 && index2 != -1) {
				// Only the last parenthesis pair is cut out; earlier subscripts stay in the text
				// before the last dot and are dropped with the page prefix on the next line.
				updatedPropName = propName.substring(0, index1) + propName.substring((index2 + 1), propName.length());
			}
			// Without a dot, lastIndexOf gives -1 and the whole name is kept.
			String propNameWithoutPage = updatedPropName.substring(updatedPropName.lastIndexOf(".") + 1);
			fromDef = (tools.getDictionary().fromDefinition(propClass, propNameWithoutPage, strReference));
		}
		return fromDef;
	}

/**
 * Uses the same name source as fromDefinition but keeps subscripts, taking only the text after the
 * last dot. So .Items(1).Price looks up Price, while .Price(1) looks up Price(1). A null name
 * leaves an empty name for the lookup, and action elements are not skipped here.
 */
private ImmutablePropertyInfo getPropertyInfoOfValueProp(ClipboardPage cellPage)
{
	String propName = "";
	String propNameModified = "";
	if(tools.getParamValue("isValueList").equals("true"))
		propName = tools.getParamValue("pzPLPropName");
	else
		propName = cellPage.getString("pyValue");
	if(propName!=null){
		int dotIndex = propName.lastIndexOf(".");
		propNameModified = propName.substring(dotIndex+1);
	}
	String propClass = CellUtils.getPropertyClass(tools,cellPage.getParentProperty());
	ImmutablePropertyInfo propInfo = tools.getDictionary().getImmutablePropertyInfo(propClass, propNameModified);
	return propInfo;
}

/**
 * Returns the disable when condition if any
 * @param cellPage
 * @return
 */

private String getDisableWhen(ClipboardPage cellPage) {
    // Reads the first mode entry. It returns null when pyDisabled is false, "true" when the mode
    // is disabled with no condition, and otherwise the condition with double quotes changed to
    // single. The swap keeps the condition usable inside the double-quoted literal that
    // DisableWhen writes, e.g. .Status == "Closed" becomes .Status == 'Closed'.
    ClipboardPage modePage = cellPage.getPage(".pyModes(1)");
    boolean pyDisabled = modePage.getBoolean("pyDisabled");
    String pyDisabledWhen = modePage.getStringIfPresent("pyDisabledWhen");
    String when = null;
    if (pyDisabled) {
        if (!StringUtils.isBlank(pyDisabledWhen)) {
            pyDisabledWhen = pyDisabledWhen.replace("\"", "'");
            when = pyDisabledWhen;
        } else {
            when = "true";
        }
    }
    return when;
}

private String rpGetBodyType(ClipboardPage cellPage)
{
	/**
	 *  We have to get the body type of the current cell:
	 *  walk up from the cell to the section body page and read its pyBodyType.
	 */
	ClipboardProperty cp_thisCell = cellPage.getParentProperty();
	ClipboardProperty cp_pyCells = cp_thisCell.getParentProperty();  
	ClipboardProperty cp_thisRow = cp_pyCells.getParentProperty();
	ClipboardProperty cp_pyRows = cp_thisRow.getParentProperty();
	ClipboardProperty cp_pyTable = cp_pyRows.getParentProperty();
	ClipboardProperty cp_pySectionBody = cp_pyTable.getParentProperty();
	// The sixth ancestor property is read as a page, so each level from cell to section body must
	// be present for the chain of getParentProperty calls above.
	ClipboardPage pg_pySectionBody = cp_pySectionBody.getPageValue();
	String pyBodyType = pg_pySectionBody.getString("pyBodyType");
	return pyBodyType;
}

/**
 * refPropName is set only around the property-class lookup and is reset to an empty string right
 * after it; the dictionary answer counts as true only when it is exactly the string true.
 */
private boolean rpShouldSkipLocalization(ClipboardPage cellPage, String propName)
{
	tools.putParamValue("refPropName",propName);
	String propClassName = CellUtils.getPropertyClass(cellPage.getParentProperty()); // for cell
	tools.putParamValue("refPropName","");
	boolean pzEnabledSkipLocalization = "true".equals(tools.getDictionary().shouldSkipLocalization(propClassName, propName));
	return pzEnabledSkipLocalization;
}

  /* (non-Javadoc)
 * @see com.lanritec.belvarex.pub.generator.IControlTemplateGenerator#generateStaticBlock(com.lanritec.belvarex.pub.clipboard.ClipboardPage, java.lang.String, java.lang.StringBuffer)
 */
public void generateStaticBlock(ClipboardPage cellPage, String uiElement,
		StringBuffer staticBlock)
{
	// Not using it for now.
}
  
  /**
   * Appends a Java static initializer for this cell, keyed by pyCellId joined with || to the
   * top-level page's pzInsKey. The array holds the element name, the control name, and each
   * parameter-page value listed for the element, escaped and quoted. These are followed by the
   * runtime values from addRunTimeParams. A second map entry records the cell's clipboard path
   * under the same key.
   */
  private void generateStaticBlock(ClipboardPage cellPage, String uiElement, StringBuffer staticBlock, boolean bLocalize)
  {
	  	String cellPagePath =cellPage.getReference();
	  	// Everything before the first dot is dropped, so a reference like Top.A(1) becomes .A(1);
	  	// a reference with no dot is kept whole.
	  	int dotIndex = cellPagePath.indexOf(".");
	  	if(dotIndex > -1){
	  		cellPagePath = cellPagePath.substring(dotIndex);
	  	}
	  	// fetching the section key from the clipboard
		String sectionInsKey = cellPage.getTopLevelPage().getString("pzInsKey");
		
		
		String isUsingDesignTemplate = cellPage.getTopLevelPage().getStringIfPresent("pyIsUsingDesignTemplate");
		// Any value other than null, empty or the exact text false enables the design-template
		// branch, where a non-empty templated path is prefixed with || as separator.
		if ((isUsingDesignTemplate != null) && !"false".equals(isUsingDesignTemplate) && !("".equals(isUsingDesignTemplate)))
		{
			String pyTemplatedCellPath = cellPage.getString("pyTemplatedCellPath");
			if (!"".equals(pyTemplatedCellPath))
				cellPagePath = pyTemplatedCellPath + "||" + cellPagePath;
		}
		  
		String pyCellId = cellPage.getString("pyCellId");

		String toolsParams = ControlsInfo.getParamsFromParamPage(uiElement);

		// The names are positional; their order fixes where each value sits in the generated
		// array, ahead of the runtime values.
		String[] toolsParamsArr = toolsParams.split(",");

		staticBlock.append("static{");

		int index = 0;
		StringBuffer paramValuesBuff = new StringBuffer();
		// Parameter values are escaped and quoted here, so each one becomes a valid generated
		// string literal.
		for (index = 0; index < toolsParamsArr.length; index++)
		{
			String paramName = toolsParamsArr[index];
			String paramValue = tools.getParamValue(paramName);
			paramValuesBuff.append("\"").append(StringUtils.escapeIntoJavaString(paramValue)).append("\"").append(",");
		}
		
		//Now add all the runtime params for each ui element
		addRunTimeParams(cellPage, paramValuesBuff, uiElement, bLocalize);
	
		String paramValuesStr = paramValuesBuff.toString();
		// Only one trailing comma is removed, e.g. "a","b", becomes "a","b"; since
		// addRuntimeParamToBuffer always ends with a comma, this is the comma from the last value
		// written.
		if (paramValuesStr.lastIndexOf(",") == paramValuesStr.length() - 1)
		{
			paramValuesStr = paramValuesStr.substring(0, paramValuesStr.length() - 1);
		}
    
		// generate code to put the runtime parameters in the map
    
		String controlName = tools.getParamValue("controlName");
    
		// An empty controlName parameter falls back to the cell's pyFormat, the same rule
		// generateControlMethodAndStaticBlock uses for the name it emits.
		if(controlName.equals(""))
			controlName = cellPage.getString("pyFormat");
    
		// Key form is cellId||sectionKey, e.g. cell C1 in section K gives C1||K, the same form the
		// generated method builds.
		String key = pyCellId + "||" + sectionInsKey;
		// Element and control name take the first two slots, ahead of the parameter values.
		staticBlock.append("String[] paramValues = new String[]{" + "\"" + uiElement + "\", " + "\"" + controlName + "\", " + paramValuesStr + "};");
		staticBlock.append("oCellRuntimeParamsMap.put(" + "\"" + key + "\"" + ",paramValues);");
		staticBlock.append("oControlPathsMap.put(" + "\"" + key + "\"" + ",\"" + StringUtils.escapeIntoJavaString(cellPagePath) + "\");");
		staticBlock.append("}");
  }

  
  
  /* (non-Javadoc)
 * @see com.lanritec.belvarex.pub.generator.IControlTemplateGenerator#generateControlMethodAndStaticBlock(com.lanritec.belvarex.pub.clipboard.ClipboardPage, java.lang.String, java.lang.StringBuffer, java.lang.String, com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport)
 */
public String generateControlMethodAndStaticBlock(ClipboardPage cellPage, String uiElement, StringBuffer staticBlock, String methodName, IAssemblyStreamSupport fuaInsObject)
  {
	  // Delegates with localization turned on.
	  return generateControlMethodAndStaticBlock(cellPage, uiElement, staticBlock, methodName, fuaInsObject, true);
  }
public String generateControlMethodAndStaticBlock(ClipboardPage cellPage, String uiElement, StringBuffer staticBlock, String methodName, IAssemblyStreamSupport fuaInsObject, boolean bLocalize)
  {

    String pyCellId = cellPage.getString("pyCellId");
    String controlName = tools.getParamValue("controlName");
    if(controlName.equals(""))
    	controlName = cellPage.getString("pyFormat");
    // Code is written through fuaInsObject between createMethod and method.close, and the value
    // close returns is passed back to the caller.
    IGeneratedMethod method = fuaInsObject.createMethod(methodName,true);
    fuaInsObject.addCode("\n\npublic void ");
    method.insertMethodName(method.put(""));
    fuaInsObject.addCode("() {");
    // The key is fixed into the generated source as a literal, built at generation time from the
    // cell id and the section's pzInsKey.
    fuaInsObject.emitln("String key=\"" + pyCellId + "||" + cellPage.getTopLevelPage().getString("pzInsKey") + "\";");
    // The generated code saves the caller's pzFromGrid, sets the value it had during generation
    // around the markup call, and then restores the saved value.
    fuaInsObject.emitln("String pzFromGrid = tools.getParamValue(\"pzFromGrid\");");
    // set the pzFromGrid param to its generation-time value while the control markup is appended
    fuaInsObject.emitln("tools.putParamValue(\"pzFromGrid\",\"" + tools.getParamValue("pzFromGrid") + "\");");
    fuaInsObject.emitln("AssemblyParameters assemblyParams = oAssemblyParamsMap.get(key);");
    fuaInsObject.emitln("((PegaAPI) tools).appendControlMarkup(\"" + controlName + "\", assemblyParams);");
    fuaInsObject.emitln("tools.putParamValue(\"pzFromGrid\",pzFromGrid);");
    fuaInsObject.emitln("}");
    // The static block goes into the caller's staticBlock buffer after the method text is
    // complete, using the same localization flag.
    generateStaticBlock(cellPage, uiElement, staticBlock, bLocalize);
    return method.close();
  }
  
}
