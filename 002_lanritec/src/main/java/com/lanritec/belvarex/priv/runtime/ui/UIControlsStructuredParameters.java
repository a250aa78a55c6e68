/*
 * Looks up, per UI element type, which property paths of a cell page carry structured parameters,
 * and builds merged control pages from a control page and a cell page. getStructuredParametersFor
 * turns an element name, or a page's "uielement" value, into an array of paths from a fixed static
 * table. removeRuntimeParameters then copies the non-empty values at those paths from one page
 * onto another. getMergedPage builds a new "Rule-HTML-Property" page that takes the cell's modes
 * and the control's generated definition. It then splices each control mode's behaviors back into
 * the matching output mode.
 */
package com.lanritec.belvarex.priv.runtime.ui;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;

public class UIControlsStructuredParameters {
		public static final String VERSION = ModuleVersion.register("$Id: UIControlsStructuredParameters.java 0 2019-10-10 14:59:50Z - $");
		public static final String COPYRIGHT = "Copyright (c) 2017  Example Vendor Ltd.";
		
			/**
			 * Keys are lowercase element names and values are comma-separated property paths;
			 * lookups lowercase the name first, so keys must stay lowercase.
			 */
			protected static StringMap UIELEMENT_TO_STRUCTURED_PARAMS_MAP;
			static {

					UIELEMENT_TO_STRUCTURED_PARAMS_MAP = new HashStringMap();
					// Input controls list the behaviors of both modes, so "text" yields
					// ".pyModes(1).pyBehaviors" and ".pyModes(2).pyBehaviors".
					UIELEMENT_TO_STRUCTURED_PARAMS_MAP.putString("text",".pyModes(1).pyBehaviors,.pyModes(2).pyBehaviors");
					UIELEMENT_TO_STRUCTURED_PARAMS_MAP.putString("textarea",".pyModes(1).pyBehaviors,.pyModes(2).pyBehaviors");
					UIELEMENT_TO_STRUCTURED_PARAMS_MAP.putString("datepicker",".pyModes(1).pyBehaviors,.pyModes(2).pyBehaviors");
					UIELEMENT_TO_STRUCTURED_PARAMS_MAP.putString("checkbox",".pyModes(1).pyBehaviors,.pyModes(2).pyBehaviors");
					UIELEMENT_TO_STRUCTURED_PARAMS_MAP.putString("radiogroup",".pyModes(1).pyBehaviors,.pyModes(2).pyBehaviors");
					UIELEMENT_TO_STRUCTURED_PARAMS_MAP.putString("dropdown",".pyModes(1).pyBehaviors,.pyModes(2).pyBehaviors");
					UIELEMENT_TO_STRUCTURED_PARAMS_MAP.putString("autocomplete",".pyModes(1).pyBehaviors,.pyModes(2).pyBehaviors");
					UIELEMENT_TO_STRUCTURED_PARAMS_MAP.putString("anypicker",".pyModes(1).pyBehaviors,.pyModes(2).pyBehaviors");
					// Action and media elements list only the behaviors of mode 2.
					UIELEMENT_TO_STRUCTURED_PARAMS_MAP.putString("link",".pyModes(2).pyBehaviors");
					UIELEMENT_TO_STRUCTURED_PARAMS_MAP.putString("button",".pyModes(2).pyBehaviors");
					UIELEMENT_TO_STRUCTURED_PARAMS_MAP.putString("icon",".pyModes(2).pyBehaviors");
					UIELEMENT_TO_STRUCTURED_PARAMS_MAP.putString("video",".pyModes(2).pyBehaviors");
					// Label is the only entry that lists a class property for mode 1 rather than
					// behaviors.
					UIELEMENT_TO_STRUCTURED_PARAMS_MAP.putString("label",".pyModes(1).pxObjClass,.pyModes(2).pyBehaviors");

			}

			
			/**
			 * Returns null for a null page, and otherwise whatever the string overload gives for
			 * the page's "uielement" value.
			 */
			public static String[] getStructuredParametersFor(ClipboardPage paramPage)
			{
				if(paramPage==null)
				{
					return null;
				}
				String uiElement = paramPage.getString("uielement");
				return getStructuredParametersFor(uiElement);
			}
			
			public static String[] getStructuredParametersFor(String uiElement)
			{
				if(StringUtils.isBlank(uiElement)){
					return null;
				}
				// The key is lowercased before lookup. An element with no map entry gives
				// null, as a blank element name does.
				String structuredParams = UIELEMENT_TO_STRUCTURED_PARAMS_MAP.getString(uiElement.toLowerCase());
				if(structuredParams==null){
					return null;
				}
				// The parts are not trimmed, so the table values must not hold spaces around the
				// commas.
				String[] structuredParamsList = structuredParams.split(",");
				return structuredParamsList;
			}
			
			 /**
			  * Picks the element from mode 2 when mode 1's type is "ignore" (in any letter case),
			  * and from mode 1 otherwise. It gives an empty string when mode 1 has no mode type,
			  * and the page must not be null.
			  */
			 public static String getUIElementFromCellPage(ClipboardPage cellPage)
				{
				  String uiElement = "";
				  String modeType = cellPage.getString(".pyModes(1).pyModeType");
				  if(modeType != null)
				  {
			          if(modeType.equalsIgnoreCase("ignore"))
			          {
			        	  uiElement = cellPage.getString(".pyModes(2).pyUIElement");
			          }
			          else {
						uiElement = cellPage.getString(".pyModes(1).pyUIElement");
					}
				  }
				  return uiElement;
				}
				
			 	/**
			 	 * Copies each listed path from aCellPage into page and returns the same page
			 	 * object. A null path array leaves the page as it was.
			 	 */
			 	public static ClipboardPage removeRuntimeParameters(ClipboardPage aCellPage, ClipboardPage page, String[] structureParameters) {
					if(structureParameters!=null){						
						for (String parameter : structureParameters) {
							ClipboardProperty property = aCellPage.getIfPresent(parameter);
							// Only present, non-empty values are copied; a missing or empty one
							// never overwrites what page already holds.
							if(property!=null && !(property.isEmpty())){
								page.put(parameter, property);
							}
							else{
								// The leading dot sits at index 0, so only nested paths reach the
								// lookup. For ".pyModes(1).pyBehaviors" the parent path looked up
								// on page is ".pyModes(1)", while ".pyValue" is skipped.
								if(parameter.lastIndexOf(".")>0){
									String ref = parameter.substring(0, parameter.lastIndexOf("."));
									page.getProperty(ref);
								}
							}
						}	
						
					}
					return page;
				}
			 	
				/**
				 * Builds and returns a new page, or returns controlPage itself when there is no
				 * cell page.
				 */
				public static ClipboardPage getMergedPage(ClipboardPage controlPage,
						PRThread aOnThread, ClipboardPage unModifiedCellPage, ClipboardPage cellPage) {
					if(cellPage==null){
						return controlPage;
					}
					PublicAPI tools = aOnThread.getPublicAPI();
	        		boolean mergeBehaviors=true;
	        		ClipboardPage outputPage = tools.createPage("Rule-HTML-Property", "");
	        		// The cell's modes go onto the output first; the control's stripped modes and
	        		// definition are merged on top of them below.
	        		outputPage.put(cellPage.getProperty(".pyModes"));

	        		outputPage.put(controlPage.getProperty(".pyGeneratedDefinition"));
	        		
	        		//merge modes
	        		
	        		ClipboardPage tempPage = tools.createPage("Rule-HTML-Property", "");
	        		// A scratch page holds the control's modes and definition, so their behaviors
	        		// can be stripped before merging.
	        		tempPage.put(controlPage.getProperty(".pyModes"));
	        		tempPage.put(controlPage.getProperty(".pyGeneratedDefinition"));
	        		boolean hasAnyBehaviors=false;
	        		ClipboardProperty modes = tempPage.getProperty(".pyModes");
	        		for(Iterator modesIterator= modes.iterator();modesIterator.hasNext();){
	        			ClipboardProperty mode = (ClipboardProperty)modesIterator.next();
	        			// Records whether any control mode had at least one behavior before the
	        			// behaviors are removed.
	        			if(mode.getProperty(".pyBehaviors").size()>0){
	        				hasAnyBehaviors=true;
	        			}
	        			mode.remove(".pyBehaviors");
	        		}	        		
	        		outputPage.putAll(tempPage, (byte)0);	
	        		// The unchanged cell page is kept on the output as "ctrlConfigPage".
	        		outputPage.putPage("ctrlConfigPage", unModifiedCellPage);
	        		// Behavior splicing runs only when some control mode had behaviors; otherwise
	        		// the output modes keep whatever behaviors the merge left them.
	        		if(mergeBehaviors && hasAnyBehaviors){
		        		//Merge Behaviors list when mergeBehaviors=true
		        		ClipboardProperty mergeModePageList = outputPage.getProperty(".pyModes");
		        		Iterator mergeModesIterator = mergeModePageList.iterator();
		        		ClipboardProperty sourceModePageList = controlPage.getProperty(".pyModes");
		        		Iterator sourceModesIterator =  sourceModePageList.iterator();
		        		//For each modeType in pyModes...
		        		while (mergeModesIterator.hasNext() && sourceModesIterator.hasNext()) {
		        			//Get the pages from properties to Merge
		        			ClipboardProperty mergeMode = (ClipboardProperty)mergeModesIterator.next();
		        			ClipboardPage mergeModePage = mergeMode.getPageValue();
		        			ClipboardProperty sourceMode = (ClipboardProperty)sourceModesIterator.next();
		        			ClipboardPage sourceModePage = sourceMode.getPageValue();
		        			
		        			
		        			//behavioralList in the modeType
		        			ClipboardProperty behaviors = mergeModePage.getProperty(".pyBehaviors");
		        			
		        			// Each mode restarts the insert position at 1, so a control mode with
		        			// behaviors A and B puts A at 1 and B at 2, ahead of the behaviors
		        			// already there in the same order.
		        			int count = 1;
		        			ClipboardProperty sourceBehaviors = sourceModePage.getProperty(".pyBehaviors");
		        			Iterator sourceBehaviorsIterator = sourceBehaviors.iterator();
		        			while(sourceBehaviorsIterator.hasNext()) {
		        				ClipboardProperty sourceBehavior = (ClipboardProperty)sourceBehaviorsIterator.next();
		        				
		        				behaviors.add(count,sourceBehavior);
		        				count++;
		        			}
		        			
		        		}
	        		}	
	        		return outputPage;
					
				}
				
}
