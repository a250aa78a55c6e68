/*
 * Holds two lookups of cell property names per UI element type. The enum maps short constants to
 * property names and builds, and caches per element name, the list of cell properties that element
 * needs at runtime. A separate static table lists the property paths to delete for an element,
 * keyed by the lowercased "runTimeParamsPage.uielement" value of a cell page. Only "text" has an
 * entry in that table, so other elements get null. The static block fills the table once, when the
 * class is loaded.
 */
package com.lanritec.belvarex.priv.runtime.ui;

import edu.emory.mathcs.backport.java.util.Collections;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UIControlsRuntimeParameters {
	public static final String COPYRIGHT = "Copyright (c) 2017  Example Vendor Ltd.";
	public static final String VERSION = ModuleVersion.register("$Id: UIControlsRuntimeParameters.java 0 2019-10-10 14:59:49Z - $");
	private static final LogHelper oLog = new LogHelper(UIControlsRuntimeParameters.class);
	/**
	 * Maps a lowercase element name to a read-only list of property paths; only "text" is filled
	 * in.
	 */
	private static final HashMap<String, List<String>> parametersToDelete;
	
	static {
		parametersToDelete = new HashMap<String, List<String>>();
		populateParameters();	
	}
	/**
	 * Each constant holds the cell property name it stands for; getRequiredCellPropertiesList
	 * combines these names into lists for each element.
	 */
	public enum CellRunTimeAccessList{
		 
		EditOptions("pyEditOptions"),
		AutomationID("pyAutomationID"),
		Modes("pyModes"),
		ReadOnly("pyReadOnly"),
		Required("pyRequired"),
		RunTimeParamas("runTimeParamsPage"),
		InputFormat("pyInputFormat"),
		Format("pyFormat"),
		Value("pyValue"),
		UserData("pyUserData"),
		FromDateValue("pyFromDateValue"),
		ToDateValue("pyToDateValue"),
		FromDateUseLabelDesc("pyFromDateUseLabelDesc"),
		ToDateUseLabelDesc("pyToDateUseLabelDesc"),
		FromDateLabelFor("pyFromDateLabelFor"),
		ToDateLabelFor("pyToDateLabelFor"),
		FromDateLabelFieldValue("pyFromDateLabelFieldValue"),
		ToDateLabelFieldValue("pyToDateLabelFieldValue"),
		FieldValueParams("pyFieldValueParams");
		
		public static final String LABEL = "label";
		public static final String TEXT = "text";
		public static final String DATEPICKER= "datepicker";
		private String propName;
		/**
		 * Cache of built lists keyed by the exact element string passed in, filled on first
		 * request for each key.
		 */
		private static Map<String, List<String>> propNamesMap = new HashMap<String, List<String>>();
		
		CellRunTimeAccessList(String propName)
		{
			this.propName = propName;
		}	
		
		public String getPropertyName() {
			return propName;
		}
		
		/**
		 * Matching is case-sensitive: "text" gets 5 extra names plus the 6 shared ones, 11 in all.
		 * "datepicker" gets 13 plus 6, 19 in all, and any other string, including "Text", gets
		 * only the 6 shared names.
		 */
		public static List<String> getRequiredCellPropertiesList(String uiElement){
			List<String> propNamesList = new ArrayList<String>();
		 	if(!propNamesMap.containsKey(uiElement)) {
			 
			 	switch (uiElement) {
			 	
			    case TEXT:
			    	propNamesList = new ArrayList<String>(Arrays.asList(
			    			EditOptions.getPropertyName(), 
			    			ReadOnly.getPropertyName(), 
			    			Required.getPropertyName(),
			    			InputFormat.getPropertyName(),
			    			UserData.getPropertyName()));
			    	break;
			    	
			    case DATEPICKER:
			    	propNamesList = new ArrayList<String>(Arrays.asList(
			    			EditOptions.getPropertyName(), 
			    			ReadOnly.getPropertyName(), 
			    			Required.getPropertyName(),
			    			InputFormat.getPropertyName(),
			    			UserData.getPropertyName(),
			    			FromDateValue.getPropertyName(),
			    			ToDateValue.getPropertyName(),
							FromDateUseLabelDesc.getPropertyName(),
							ToDateUseLabelDesc.getPropertyName(),
							FromDateLabelFor.getPropertyName(),
							ToDateLabelFor.getPropertyName(),
							FromDateLabelFieldValue.getPropertyName(),
							ToDateLabelFieldValue.getPropertyName()));
			    	break;
			  	default:
			  			break;
			  		}
			    
			    // These six shared names are appended after the element-specific ones, so they
			    // always come last.
			    Collections.addAll(propNamesList, new String[]{AutomationID.getPropertyName(),Modes.getPropertyName(),
						 Value.getPropertyName(),Format.getPropertyName(),RunTimeParamas.getPropertyName(), FieldValueParams.getPropertyName()});
			   
			    propNamesMap.put(uiElement, propNamesList);
		   }
		 	// Later calls return the same cached list object, so a change made by one caller is
		 	// seen by every later caller for that element.
		 	return propNamesMap.get(uiElement);
			
		}
	}
	
	
	/**
	 * Lowercases the element read from the runtime-parameters page before lookup; any element
	 * other than "text" returns null.
	 */
	public static List getRunTimeParametersToDelete(ClipboardPage cellPage ){
		return parametersToDelete.get(cellPage.getString("runTimeParamsPage.uielement").toLowerCase() );
	}
		
	private static void populateParameters() {
		parametersToDelete.put("text", getTextPrameters());
	}
	
	/**
	 * Builds the fixed list of 41 text-element paths to delete, including the nested pyUserData
	 * flags.
	 */
	private static List<String> getTextPrameters() {
		List<String> textParameters = new ArrayList<String>();
		
		textParameters.add(".pyColSpan");
		textParameters.add(".pyDisplayAdvancedOptions");
        textParameters.add(".pyAutoHTML");
        textParameters.add(".pyPreActivity");
        textParameters.add(".pyReadWriteStyle");
        textParameters.add(".pyReadOnlyStyle");
        textParameters.add(".pyPassCurrentParameterPage");
        textParameters.add(".pyColumnFilteringDropDown");
        textParameters.add(".pyClientEvent");
        textParameters.add(".pyLabelReserveSpace");
        textParameters.add(".pyLabelFormat");
        textParameters.add(".pyLabelFieldValue");
        textParameters.add(".pxListSubscript");
        textParameters.add(".pyCellHeader");
        textParameters.add(".pyClientAction");
        textParameters.add(".pySmartPromptParentClass");
        textParameters.add(".pyColumnFiltering");
        textParameters.add(".pyRowSpan");
        textParameters.add(".pyLabelFor");
        textParameters.add(".pyBeforeMergeHeight");
        textParameters.add(".pyBeforeMergeWidth");
        textParameters.add(".pyRangeFiltering");
        textParameters.add(".pyColumnSorting");
        textParameters.add(".pySmartPromptClass");
        textParameters.add(".pyShowFilterUIBy");
        textParameters.add(".pyCategorizeSortType");
        textParameters.add(".pyPreDataTransform");
        textParameters.add(".pySections");
        textParameters.add(".pzSectionParamPage");
        textParameters.add(".pyHTMLParams");
        textParameters.add(".pyUserData.pyVisible");
        textParameters.add(".pyUserData.pyCondition");
        textParameters.add(".pyUserData.pyReadOnly");
        textParameters.add(".pyUserData.pyRefreshWhen");
        textParameters.add(".pyUserData.pyIsClientROWhen");
        textParameters.add(".pyUserData.pyReserveSpace");
        textParameters.add(".pyUserData.pyIsVisibleWhenActive");
        textParameters.add(".pyUserData.pyIsClientWhen");
        textParameters.add(".pyUserData.pyReadOnlyCondition");
        textParameters.add(".pyUserData.pyRequired");
        textParameters.add(".pyPreActivityParams");
		
		// The list is wrapped read-only, so callers of getRunTimeParametersToDelete cannot change
		// the shared table entry.
		return Collections.unmodifiableList(textParameters);
	}
	
}
