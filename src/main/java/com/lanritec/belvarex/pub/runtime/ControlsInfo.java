/*
 * Lookup tables for UI controls. RuntimeParam pairs each parameter with the property name it is
 * stored under. getParamNamesArray builds and caches a parameter list for each element name, and
 * getParamsFromParamPage gives a comma-separated read-only listing. ControlEditOption reduces
 * three edit settings to one option, and UIElement maps element-name strings to constants. The
 * element names text, datepicker, label and anypicker get extra entries from both list methods.
 */
package com.lanritec.belvarex.pub.runtime;

import java.util.Collections;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Container class for ui elements parameters
 */

public class ControlsInfo
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    public enum RuntimeParam
    {
       LayoutFormatType		("pyLayoutFormatType"),
       BodyType				("pyBodyType"),
       DisableWhen			("disableWhen"),
       ExpressionCode		("expressionCode"),
       ObfuscatedWhenCodeRO	("pyObfuscatedWhenCode_RO"),
       PropertyType			("propertyType"),
       IsSpecialProp		("bIsSpecialProp"),
       PropMaxLength		("propMaxLength"),
       OnInput				("pyOnInput"),
       EditValidate			("pyEditValidate"),
       StringType			("pyStringType"),
       Localize				("bLocalize"),
       CellId				("pyCellId");

       private String propName;

       RuntimeParam(String propName)
       {
          this.propName = propName;
       }

       public String getPropertyName()
       {
          return propName;
       }


       /**
        * Instance method whose result does not depend on the constant it is called on: it scans
        * values() in declaration order and returns the first exact, case-sensitive property-name
        * match, so "pyCellId" gives CellId. Null input or no match gives null.
        */
       public RuntimeParam getNodeType(String propName) 
       {
          if (propName != null)
          {
             for (RuntimeParam type : RuntimeParam.values()) 
             {
                if (type.propName.equals(propName))
                {
                   return type;
                }
             }
          }
          return null;
       }
    }
	
	
    /**
     * Caches parameter lists by element name and is filled lazily by getParamNamesArray. It is a
     * plain HashMap accessed only under the class lock held by getParamNamesArray.
     */
    private static Map<String, List<RuntimeParam>> paramNameMap = new HashMap<String, List<RuntimeParam>>();
	
	/**
	 * Only the four listed elements get the read-only listing; any other name gets an empty
	 * string, and a null name throws NullPointerException because a switch on a String needs a
	 * non-null value.
	 */
	public static String getParamsFromParamPage(String uiElement)
	{
        final String readonlyListing = "isValueList,pzPLPropName,FRMT_VAL_MTHD_NAME,pzIsGridrRepeatWithRD,pzFromGrid"; // readonly params to be on control info
		String paramNamesFromParamPage = "";
		switch (uiElement)
		{
			case "text":
			case "datepicker":
			case "label":
			case "anypicker":
			paramNamesFromParamPage = readonlyListing;
			break;
		}
		return paramNamesFromParamPage;
    }
    
	/**
	 * Synchronized so the check, build and put on the shared HashMap act as one step. Later calls
	 * for the same element return the same stored list object, so a change made by one caller is
	 * seen by every later caller.
	 */
	public static synchronized List<RuntimeParam> getParamNamesArray(String uiElement)
    {
		ArrayList<RuntimeParam> paramNamesList;
		if(!paramNameMap.containsKey(uiElement))
		{
          paramNamesList = new ArrayList<RuntimeParam>();
          // For the four listed elements the empty list is replaced by one holding five entries;
          // any other element keeps the empty list.
          switch (uiElement)
          {
              case "text":
              case "datepicker":
              case "label":
              case "anypicker":
              paramNamesList = new ArrayList<RuntimeParam>(Arrays.asList(
                 RuntimeParam.LayoutFormatType,
                 RuntimeParam.BodyType,
                 RuntimeParam.DisableWhen,
                 RuntimeParam.ExpressionCode,
                 RuntimeParam.ObfuscatedWhenCodeRO
              ));
              break;
           }

           // Every element gets these eight entries at the end, so text yields 13 entries in this
           // order, while button yields only these 8.
           Collections.addAll(paramNamesList,
              RuntimeParam.PropertyType,
              RuntimeParam.IsSpecialProp,
              RuntimeParam.PropMaxLength,
              RuntimeParam.OnInput,
              RuntimeParam.EditValidate,
              RuntimeParam.StringType,
              RuntimeParam.Localize,
              RuntimeParam.CellId
           );
           paramNameMap.put(uiElement, paramNamesList);
		}
        return paramNameMap.get(uiElement);
   }
		
    public enum ControlEditOption
    {
        READ_ONLY_ALWAYS,		// Control is always readonly
        READ_ONLY_CONDITION,	// Control is readonly depending on a when rule
        EDITABLE,		        // User can edit and enter new values.
        AUTO;

        /**
         * Checks run in a fixed order and the first match wins: Editable, then a read-only setting
         * with a non-blank condition, then Auto or pyReadOnly false, then unconditional read-only,
         * otherwise AUTO. Every comparison ignores case.
         */
        public static ControlEditOption computeControlEditOption(String pyEditOptions, String pyReadOnly, String pyReadOnlyCondition )
        {
            String cellReadOnly = pyEditOptions;
            if(StringUtils.isBlank(cellReadOnly))
            {
                cellReadOnly = pyReadOnly;
            }
            String cellReadOnlyCond = pyReadOnlyCondition;

            if("Editable".equalsIgnoreCase(pyEditOptions))
            {
                return ControlEditOption.EDITABLE;
            }

            // Example: pyEditOptions blank, pyReadOnly "true" and condition "IsDone" give
            // READ_ONLY_CONDITION here.
            if(("Read-only".equalsIgnoreCase(pyEditOptions) || "true".equalsIgnoreCase(pyReadOnly))
                    && !StringUtils.isBlank(cellReadOnlyCond))
            {
                return ControlEditOption.READ_ONLY_CONDITION;
            }

            if(("Auto".equalsIgnoreCase(pyEditOptions) || "false".equalsIgnoreCase(pyReadOnly)))
            {
                return ControlEditOption.AUTO;

            }
            // With pyReadOnly "true" this branch needs the condition to be exactly empty: an empty
            // condition gives READ_ONLY_ALWAYS, while a null condition fails both tests and falls
            // through to AUTO.
            if("Read-only".equalsIgnoreCase(pyEditOptions)
                    || ("true".equalsIgnoreCase(pyReadOnly) && "".equalsIgnoreCase(cellReadOnlyCond)))	// "Read-only", or "true" with no condition
            {
                return ControlEditOption.READ_ONLY_ALWAYS;
            }
            return ControlEditOption.AUTO;
        }
    }

    public enum UIElement
    {
       LOOKUP				("lookup"),
       TIMELINE				("timeline"),
       CHART				("chart"),
       GENERATED			("generated"),
       LISTBOX				("listbox"),
       DROPDOWNLIST			("dropdownlist"),
       HIDDEN				("hidden"),
       BUTTON				("button"),
       ICON					("icon"),
       LINK					("link"),
       MENU					("menu"),
       VIDEO				("video"),
       TEXT					("text"),
       TEXTAREA				("textarea"),
       DROPDOWN				("dropdown"),
       DATEPICKER			("datepicker"),
       DATERANGE			("daterangepicker"),
       AUTOCOMPLETE			("autocomplete"),
       ANYPICKER			("anypicker"),
       MULTISELECT			("multiselect"),
       SLIDER				("slider"),
       CHECKBOX				("checkbox"),
       RADIOGROUP			("radiogroup"),
       RICHTEXTEDITOR		("richtexteditor"),
       ADDRESSMAP			("addressmap"),
       TRACKINGMAP			("trackingmap"),
       LABEL				("label"),	// DATETIME does not have its own type; it is a TEXT
       SIGNATURE			("signature"),
       ATTACHMENT			("attachment"),
       RADIOBUTTONS			("radiobuttons"),
	   IMAGE				("image"),
      GRID					("grid"),
       LAYOUT				("layout"),
       SECTIONINCLUDE		("sectioninclude"),
       INVALID				("");

       String element;

       UIElement(String element)
       {
          this.element = element;
       }

       /**
        * Trims and lower-cases the input before comparing, so " TextArea " gives TEXTAREA and a
        * blank string gives INVALID; null or an unknown name gives null. DATERANGE matches
        * "daterangepicker", not "daterange".
        */
       public static UIElement getUIElement(String element)
       {
          if ( element != null )
          {
             String node = element.trim().toLowerCase();
             for (UIElement type : UIElement.values())
             {
                if (type.element.equals(node))
                    return type;
             }
          }
          return null;
       }

       public boolean isHidden()
       {
          return this == HIDDEN;
       }

       public boolean isActionType()
       {
          return this == BUTTON || this == ICON || this == LINK || this == MENU || this == VIDEO;
       }
       
       /**
        * Nine constants count as text types, DATERANGE among them; LABEL does not.
        */
       public boolean isTextType()
       {
          return this == TEXT || this == TEXTAREA || this == DROPDOWN || this == DATEPICKER || this == AUTOCOMPLETE || this == ANYPICKER || this == MULTISELECT || this == SLIDER || this == DATERANGE;
       }
       
       public boolean isCheckBoxOrRadio()
       {
          return this == CHECKBOX || this == RADIOGROUP;
       }
       
       /**
        * A fixed set of eleven constants that only partly overlaps the text and action types, so
        * DATEPICKER and MENU return false.
        */
       public boolean shouldIncludeSIScript()
       {
          return this == LABEL || this == RADIOGROUP || this == ICON || this == BUTTON || this == LINK || this == DROPDOWN || 
                 this == ATTACHMENT || this == SIGNATURE || this == VIDEO || this == TEXT || this == TEXTAREA;
       }
    }
}
