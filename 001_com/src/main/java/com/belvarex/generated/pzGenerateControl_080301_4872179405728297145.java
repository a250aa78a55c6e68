/*
 * Generates the markup for one UI control cell while a rule is being assembled. It is exposed as a
 * Function whose invoke unpacks positional arguments and passes them to the static generator. The
 * generator finds the control rule, merges it with the cell page and walks the merged mode list to
 * decide between two outputs. One is a generated vtable method: a static block written to the
 * assembly stream plus a call written into the document. The other is the generic control
 * generator. Both paths share the current thread's PublicAPI parameters, which the generator reads
 * and also writes.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.runtime.ui.UIControlsStructuredParameters;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.generator.IControlTemplateGenerator;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

public class pzGenerateControl_080301_4872179405728297145 extends pega_uiengine_pzcontrol
        implements Function
{

    /**
     * Log entries are filed under the parent class's name, not this class, and are written only
     * when opening the control rule fails.
     */
    private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);

    /**
     * Arguments must arrive in this order: cell page, output buffer, control page, localize flag,
     * generator page. The flag is unboxed, so a null Boolean throws here. Always returns null
     * because all output goes into the buffer or the assembly stream.
     */
    public Object invoke( Object[] aArgs ) throws Exception
    {
        pzGenerateControl08_03_01( (ClipboardPage)aArgs[0], (StringBuffer)aArgs[1], (ClipboardPage)aArgs[2], 
			((Boolean)aArgs[3]).booleanValue(), (ClipboardPage)aArgs[4]);

        return null;
    }
		
 
    /**
     * Builds the merged control, scans its modes to set the vtable decision and several flags,
     * then applies overrides in a fixed order, where later checks win. Returns early with a
     * message on the cell, and no output, when the bound property name is rejected.
     */
    public static final void pzGenerateControl08_03_01(ClipboardPage pg_thisCell,StringBuffer aDocument,ClipboardPage pg_Control,boolean bLocalize,ClipboardPage pyGenJava)
    {

		
			  		
			  //initialize 
			  boolean genUsingVtable = false;
			  // Flags and text captured during the mode loop and used after it; the empty strings
			  // mean "not configured".
			  boolean isTextInput = false;
			  boolean isFormattedText = false;
			  boolean isFirstModeIgnore = false;
			  String ctrlTooltip = "";
			  String placeHolder = "";
			  String ctrConstantValue = "";
			  String ctrConstant = "";
			  PRThread thrHandle = ThreadContainer.get();
			  PublicAPI tools = thrHandle.getPublicAPI();
			  // Stays null when no generator page is given; both output paths call through this
			  // object.
			  IAssemblyStreamSupport fuaInsObject = null;
			  if(pyGenJava != null)
			  {
				 fuaInsObject = (IAssemblyStreamSupport)pyGenJava.getObject("pyFUAInstance");
			  }
					
			  String controlName; 
			  // An explicit controlName parameter overrides the cell's own pyFormat; an empty
			  // value means none was passed.
			  controlName = tools.getParamValue("controlName");
			  if (controlName.equals(""))
			  {
				  controlName = pg_thisCell.getString("pyFormat");
			  }
			  
			  // Lookup keys that identify the control rule by its stream name.
			  StringMap keys = new HashStringMap();
			  keys.putString("pxObjClass", "Rule-HTML-Property");
			  keys.putString("pyStreamName", controlName);
			  
			  boolean isTemplateGrid = tools.getParamAsBoolean('T',"isTemplateGrid");
			  // The supplied control page is replaced by a database load when it is missing or the
			  // cell is in a template grid. A DatabaseException is only logged, so the merge below
			  // then receives whatever pg_Control still holds.
			  if (pg_Control == null || isTemplateGrid)
			  {
				try
				  {
					pg_Control = (ClipboardPage)tools.getDatabase().open(keys, true);
				  }
				  catch(DatabaseException dbex)
				  {
					oLog.error("Error opening Control", dbex);
				  } 
				
			  }		
						
			  ClipboardPage mergedPage = pzMergeControlPages(pg_Control, pg_thisCell, true, "");
			  // store the cell's mode pageList to a local variable
			  ClipboardProperty cp_modeProp = mergedPage.getProperty("pyModes");
			  // Mode lists are 1-based, so index 2 is the second mode. When both pages have at
			  // least two modes and only the merged page's second mode carries this value, it is
			  // copied onto the cell so that validation sees it.
			  if (	 pg_thisCell.getIfPresent("pyModes") != null &&  pg_thisCell.getProperty("pyModes").size() > 1  &&
			  		 pg_thisCell.getProperty("pyModes").getPageValue(2).getIfPresent("pyObfuscated") == null &&
			  		 mergedPage.getIfPresent("pyModes") != null && mergedPage.getProperty("pyModes").size() > 1 &&
			  		 mergedPage.getProperty("pyModes").getPageValue(2).getIfPresent("pyObfuscated") != null )
			  {	 pg_thisCell.putString(".pyModes(2).pyObfuscated",mergedPage.getString(".pyModes(2).pyObfuscated"));
			  }
	
			 // validate the control before generating it
			  pega_uiengine_harnessvalidate.pzValidateControl(pg_thisCell, cp_modeProp);
	
			  ClipboardProperty cp_thisModeProp = null;
			  ClipboardPage pg_thisModePage = null;
		
			  // 4) loop through each mode in the cell
			  Iterator modePropIter = cp_modeProp.iterator();
			  // Counts from 1 inside the loop, so 1 is the first mode and 2 is the second,
			  // matching the list indexing above.
			  int modePageIndex = 0;
			  boolean shouldAddControlMarkup = false;
			  boolean addControlMarkup = false;
			  boolean isDateRangeCtrl =false;
			  boolean isAnyPickerCtrl = false;
			  
			  String modeType ;
			  String uiElement;
			  String formatType ;
			  while(modePropIter.hasNext())
			  {
				// 4a) get the mode page for the mode we're working with
				cp_thisModeProp = (ClipboardProperty) modePropIter.next();
				modePageIndex++;		 
				pg_thisModePage =  (ClipboardPage) cp_thisModeProp.getPageValue();
		
				// 5) read the mode type and ui element of this mode
				modeType = pg_thisModePage.getString("pyModeType");
				uiElement = pg_thisModePage.getString("pyUIElement");
				// if modetype isn't Read-Only check if configured behaviors has postvalue.
				if(! ("Read-Only").equalsIgnoreCase(modeType) ){
					// Only sets the parameter to "true"; nothing here resets it to false for later
					// modes or cells.
					boolean isPostValueConfigured = tools.getControlUtilities().isActionConfigured(pg_thisModePage.getProperty("pyBehaviors"),"postvalue");	    	
					if(isPostValueConfigured){
						tools.putParamValue("hasPostValueBehavior", "true" );
					}
				}
						  	
				// Asked once per mode; the result is OR-ed into addControlMarkup below, so a later
				// mode answering false cannot clear it.
				shouldAddControlMarkup = tools.getControlUtilities().shouldAddControlMarkup( pg_thisCell, tools, pg_thisModePage, mergedPage);
	
				//once any mode page needs control markup, keep addControlMarkup set
				if (shouldAddControlMarkup )
				{
					addControlMarkup = shouldAddControlMarkup;
				}
	
				//check if its isFirstModeIgnore				
				if (uiElement.equals("text")){
					if ( !modeType.equalsIgnoreCase("ignore") )
					{
						genUsingVtable = true;
						isTextInput = true;
					}
					else
					{
						isFirstModeIgnore = true;
					}
				}
				if ("datepicker".equals(uiElement) && "daterange".equalsIgnoreCase(pg_thisCell.getString("pyDateType"))){
					isDateRangeCtrl = true;
				}
				if ("anypicker".equals(uiElement) ){
					genUsingVtable = true;
					isAnyPickerCtrl = true;
				}	
				//read tooltip and placeholder from the first mode of a text input; the placeholder is only used when its type is "other"
				if (isTextInput && modePageIndex == 1 ){
					formatType = pg_thisModePage.getStringIfPresent("pyFormatType");
					ctrlTooltip = pg_thisModePage.getStringIfPresent("pyTooltip");														
					placeHolder = "";
					if ("other".equals(pg_thisModePage.getStringIfPresent("pyPlaceholderType")))
					{
						placeHolder = pg_thisModePage.getStringIfPresent("pyPlaceholder");							
					}					
					// A first mode formatted as "number" with read-only formatting switches the
					// vtable off. This can be undone by the second-mode check, which sets the flag
					// again from that mode's format type.
					boolean pyDisplayReadOnlyFormatting = "true".equalsIgnoreCase(pg_thisModePage.getStringIfPresent("pyShowReadonlyFormatting")) && ( "number".equals(formatType));
					if ( pyDisplayReadOnlyFormatting ){
						//don't use vtable when read-only formatting is enabled for numbers
						genUsingVtable = false;
					}													
				}
						
				
		   	//6) check if its formattedText - if first mode is ignore && label
				if (modePageIndex == 2){					
		   		// Read from the second mode whatever its UI element is. ctrConstant holds the
		   		// pyContent value, and it is compared with "constant" before the caption is
		   		// validated.
		   		formatType = pg_thisModePage.getStringIfPresent("pyFormatType");					
		   		ctrConstantValue = pg_thisModePage.getStringIfPresent("pyConstant");
		   		ctrConstant = pg_thisModePage.getStringIfPresent("pyContent");
		   		if (isFirstModeIgnore && uiElement.equals("label")){
		   			isFormattedText = true;
		   		}
		   	

			   		
		   		if(isTextInput){

		   			pg_thisCell.getString("pyEditOptions");
	
		   			pg_thisCell.getString("pyReadOnly");
	
		   			// don't use vtable if format type is other than none or text
		   			if (  !( "none".equals(formatType)) && !("text".equals(formatType))   )
		   			{
		   				genUsingVtable = false;
		   			}
		   			else{
		   				genUsingVtable = true;
		   			}
	
	
	
		   			// An auto-complete control never uses the vtable, whatever its format type.
		   			if (controlName.equalsIgnoreCase("pxAutoComplete"))
		   			{
		   					genUsingVtable = false;
		   			}
		   		}
	
		   		if (isFormattedText){
			   				// formatType is non text OR content is caption
		   			if (   !( "none".equals(formatType)) && !("text".equals(formatType)) || "caption".equals(pg_thisModePage.getString("pyContent") ) ){
			   					genUsingVtable = false;
		   			}
			   			else{
			   				genUsingVtable = true;
			   		}

		   		}
				// Checked last in the second-mode block, so a date-range cell always re-enables
				// the vtable here.
				if("daterange".equalsIgnoreCase(pg_thisCell.getString("pyDateType"))){
					genUsingVtable = true;
				}
			}
				
			 }   
			 //now render the control/write markup to streamfile or return
			 //7) check if grid is autocomplete type; if so - don't use vtables
			 ClipboardPage rowPage = pg_thisCell.getParentPage();
			 // Climbs three levels (cell, row, table, section body) and assumes each parent page
			 // exists.
			 ClipboardPage tablePage = rowPage.getParentPage();
			 ClipboardPage sectionBodyPage = tablePage.getParentPage();
			 ClipboardProperty pyGridProps = (ClipboardProperty) sectionBodyPage.getIfPresent("pyGridProps");
			 if(pyGridProps != null){
				 String autocomplete =  ((ClipboardPage) pyGridProps.getPageValue()).getStringIfPresent("pyIsAutocompleteGrid");
				 if("true".equals(autocomplete)){
					 genUsingVtable = false;
				 }
			 }
			//without a cell id or with an explicit control name, only date range and any-picker controls use vtables
			if( "".equals(pg_thisCell.getString("pyCellId")) || !"".equals(tools.getParamValue("controlName"))){
				if(!(isDateRangeCtrl || isAnyPickerCtrl)) genUsingVtable = false;
				else genUsingVtable = true;
			}
			
			ClipboardPage topLevelSectionPage = pg_thisCell.getTopLevelPage();
			String isSurveyComplexQuestion = topLevelSectionPage.getStringIfPresent("CollectionType");
			// Checks after this one can only switch the vtable off, so this top-level collection
			// type and the layout-group flag below always win.
			if (null != isSurveyComplexQuestion && "UltiTable".equals(isSurveyComplexQuestion) ){
				genUsingVtable = false;
			}
			
		  	String element= UIControlsStructuredParameters.getUIElementFromCellPage(mergedPage);
			String methodName=controlName;
			
			String pyIsInLayoutGroup = sectionBodyPage.getStringIfPresent("pyIsInLayoutGroup");
			if("true".equals(pyIsInLayoutGroup )){
				 genUsingVtable = false;
			 }
		
			// Both the global vtable setting for controls and this cell's decision must hold.
			if (tools.isVTableEnabledForControls() && genUsingVtable )
			{
				boolean bIsActionType = false;
				    String propClass = pzGetPropertyClass(pg_thisCell.getParentProperty());
				    String propName = pg_thisCell.getString("pyValue").trim();
				    if(!"".equals(propName) )
				    {
				    	// Rejects a literal, or an unquoted name that contains a space. For
				    	// example, "my prop" adds the message "pyIsNotAValidProperty<tab>my prop"
				    	// and returns before anything is emitted. The charAt calls run only on
				    	// non-empty names.
				    	if ( StringUtils.isLiteral(propName) || ( propName.charAt(0) != '"' && (propName.charAt(propName.length()-1) != '"') && (propName.indexOf(" ") > -1) ) )
	     				{
	     					pg_thisCell.addMessage("pyIsNotAValidProperty" + "\t" + propName);
	     					
	     					return;                
	     				}   
				    }				    
				    String updatedPropName = tools.getControlUtilities().getUpdatedPropName(propName);				    
				  if(!bIsActionType)
				  {
					 // bIsActionType stays false in this method, so the existence check runs on
					 // every vtable path.
					 tools.getControlUtilities().validatePropertyExistence(propName, updatedPropName, propClass, pg_thisCell, tools, fuaInsObject);
				  }
					
				  // In design mode only. A non-literal placeholder is checked as a property
				  // reference. A literal one is checked as a localizable value under
				  // .pyActionPrompt, but only when localizing and not marked to skip localization.
				  if(placeHolder != null && !"".equals(placeHolder) && "true".equals( tools.getParamValue("bDesignMode")))
				  {
				      
				      if(!pega_rules_string.isLiteral(placeHolder))
				      {
				          pzValidatePropRef(placeHolder, pg_thisCell, tools);
				          
				      }
				      else if(bLocalize && (!pzEnabledSkipLocalization(pg_thisCell.getParentProperty(),placeHolder)))
				          pzValidateFieldValue(".pyActionPrompt", placeHolder, pg_thisCell, tools);			    	  
					  
				  }
				    
				  // Same rules as the placeholder, with literal tooltips checked under .pyToolTip.
				  if(ctrlTooltip != null && !"".equals(ctrlTooltip) && "true".equals( tools.getParamValue("bDesignMode")))
				  {
				      
				      if(!pega_rules_string.isLiteral(ctrlTooltip))
				      {
				          pzValidatePropRef(ctrlTooltip, pg_thisCell, tools);
				          
				      }
				      else if(bLocalize && (!pzEnabledSkipLocalization(pg_thisCell.getParentProperty(),ctrlTooltip)))				          
				          pzValidateFieldValue(".pyToolTip", ctrlTooltip, pg_thisCell, tools);		      
					  
				  }
	
				  // Only a second mode whose pyContent is "constant" has its constant text
				  // checked, under .pyCaption, and only when localizing.
				  if("constant".equals(ctrConstant) && ctrConstantValue != null && !"".equals(ctrConstantValue) && "true".equals( tools.getParamValue("bDesignMode")))
				  {
						  if(bLocalize && (!pzEnabledSkipLocalization(pg_thisCell.getParentProperty(),ctrConstantValue)))
						  {
						 	  pzValidateFieldValue(".pyCaption",ctrConstantValue, pg_thisCell, tools);
						  }
				  }			  
				  
					
					// The template generator fills staticBlock and returns the method name to
					// call, which may differ from the control name passed in.
					StringBuffer staticBlock = new StringBuffer(1024);
					IControlTemplateGenerator ctrlTempGenerator = fuaInsObject.getControlTemplateGenerator(pyGenJava,element);
					methodName = ctrlTempGenerator.generateControlMethodAndStaticBlock(pg_thisCell,element,staticBlock,methodName,fuaInsObject,bLocalize);
					
					
					// The static block is emitted between focusOnSupport and restoreFocus, so the
					// focus change is paired and undone before the call is appended to the
					// document.
					fuaInsObject.focusOnSupport();
					fuaInsObject.emitln(staticBlock.toString());
					fuaInsObject.restoreFocus();					
					// Writes a call scriptlet; for example, a returned name m produces "<%m();%>".
					aDocument.append("<%").append(methodName).append("();%>");		
					
					if (addControlMarkup)
					{
						boolean bIsValueList = false;
						String valueListPropName = "";						
						// When the isValueList parameter is "true", the list property name comes
						// from the pzPLPropName parameter; otherwise it is passed as an empty
						// string.
						if(tools.getParamValue("isValueList").equals("true")){
							bIsValueList = true;
						}
						if(bIsValueList)
						{
					        valueListPropName = tools.getParamValue("pzPLPropName");
						}
						tools.getControlUtilities().addControlMarkupForVTable(tools, propName, methodName, valueListPropName, bIsValueList ,addControlMarkup);
						
					}					
					
				
			}
			else
			{
				// The generic path receives the control page as reloaded above, rather than the
				// merged page, with the trailing flag set to false.
				fuaInsObject.getControlGenertorUtilities(pyGenJava).generateControl(pg_thisCell,aDocument,pg_Control,bLocalize,false);
				
			} 
			
			if("true".equals(tools.getParamValue("bDesignMode")))
			{
				// In design mode the mergedControlPage page is removed after either output path,
				// and that page is assumed to exist.
				tools.findPage("mergedControlPage",false).removeFromClipboard();
			}

    }
    /**
     * Filled once in the static initializer and shared by all instances.
     */
    private static final String pzMetadataString[];
    public  final String[] pzGetMetaData()
    {
		return pzMetadataString;
	}
    
    /**
     * Builds a new array on each call, holding metadata entries 4 and 2 in that order.
     */
    public static String[] getRuleSetForUnqualifiedVersion() {
        return new String[] {
            pzMetadataString[4],
            pzMetadataString[2]
        };
    }

	static{
        // Six entries; getRuleSetForUnqualifiedVersion depends on indexes 2 and 4 keeping their
        // positions.
        pzMetadataString = (new String []{
            "pzGenerateControl", "RULE-UTILITY-FUNCTION PZCONTROL PZGENERATECONTROL--(CLIPBOARDPAG958D4B4F290980CF271DE20E4A2E7F6E #20190405T152034.266 GMT", "08-03-01","20190426T142746.856 GMT","Pega-UIEngine","Final"
        });
    }
    

}
