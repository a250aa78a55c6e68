/*
 * Builds the comma-separated JSON attribute text for one menu node from the properties of its
 * clipboard page, together with the click actions of that node. Each property is read in a fixed
 * order and, when it is set, appended as a key/value fragment to a local buffer. The finished
 * buffer is written to the thread's stream builder. When the node has behaviors and is enabled, a
 * "data-click" array with one entry per behavior is then streamed after that text by
 * pzGenerateMenuAction. The returned buffer holds only the attribute text, not the click array. A
 * deferred node also writes a flag onto its top-level page, which is shared with every other node
 * under that page.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

/**
 * Function rule pzSetMenuNodeAttributesCtx ( RULE-UTILITY-FUNCTION pzControl PZSETMENUNODEATTRIBUTESCTX--(ClipboardPage,Boolean,Boolean) ).
 * Builds the JSON attributes of a menu node, including its context menu actions.
 */
public class pzSetMenuNodeAttributesCtx_080101_6643064853049489803 extends pega_uiengine_pzcontrol implements Function {

  /**
   * Entry point for the function interface; the two Boolean arguments are unboxed into the boolean
   * parameters, so a null in aArgs[1] or aArgs[2] throws NullPointerException.
   */
  @Override
  public Object invoke(Object[] aArgs) throws Exception {
    // generated method invocation - convert args, invoke the method, return the result
    StringBuffer pzReturnValue
     = pzSetMenuNodeAttributesCtx08_01_01(
       (ClipboardPage) aArgs[0], (Boolean) aArgs[1], (Boolean) aArgs[2]);
    return pzReturnValue;
  }

  /**
   * static method for Function Class Rule
   */
  public final static StringBuffer pzSetMenuNodeAttributesCtx08_01_01(ClipboardPage pg_element, boolean bLocalize, boolean bIsGrid){
    PublicAPI tools =null;
    PRThread thrHandle;
    String sCaption;
    String sDatatestID;
    String pyToolTip;
    String pySummary;
    String pyImageSource;
    String pyBadgeProperty;
    String pyBadgeFormat;
    String pyImage;
    boolean bDisabled;
    String pyChecked;
    String pyType;
    String entryHandle;
    String pyDeferLoadProperty;
    ClipboardProperty cp_pySubElements;

    ClipboardProperty cp_Behaviors;
    ClipboardPage pgBehavior;

    boolean bVisibleSubElements;

    ClipboardProperty cp_Group;

   thrHandle= ThreadContainer.get();
    if (thrHandle != null){
      tools=thrHandle.getPublicAPI();
    }
    
    // The stream builder comes from the current thread's public API; everything after the
    // attribute buffer, such as the click array, is written only to it.
    thrHandle= ThreadContainer.get();
    StreamBuilderToolKit stools = (StreamBuilderToolKit)thrHandle.getPublicAPI();

 StringBuffer attrs = new StringBuffer();

sCaption = pg_element.getString("pyCaption");
 sCaption = new com.google.gson.GsonBuilder().create().toJson(sCaption);
attrs.append("\"pyCaption\":").append(sCaption);

// Optional attributes from here on are appended only when non-empty, each with a leading comma,
// since pyCaption always comes first.
sDatatestID = pg_element.getString("pyAutomationID");
   if (!("".equals(sDatatestID)))
   attrs.append(",\"pyAutomationID\":\"").append(StringUtils.escapeIntoJSONString(sDatatestID)).append("\"");

   pyToolTip = pg_element.getString("pyToolTip");
   if (!("".equals(pyToolTip)))
   attrs.append(",\"pyToolTip\":\"").append(StringUtils.escapeIntoJSONString(pyToolTip)).append("\"");

   pySummary = pg_element.getString("pySummary");
   if (!("".equals(pySummary)))
       attrs.append(",\"pySummary\":\"").append(StringUtils.escapeIntoJSONString(pySummary)).append("\"");

   pyBadgeProperty = pg_element.getString("pyBadgeProperty");

   if (!"".equals(pyBadgeProperty)) {
           attrs.append(",\"pyBadgeProperty\":\"").append(StringUtils.escapeIntoJSONString(pyBadgeProperty)).append("\"");
   }
 
   pyBadgeFormat = pg_element.getString("pyBadgeFormat");
   pyBadgeFormat = pyBadgeFormat.trim().toLowerCase();

   String badgeClass = "";
   if("standard (label for field)".equals(pyBadgeFormat)){
           badgeClass = "dataLabelForRead";
   }else if("standard".equals(pyBadgeFormat) || "standard (label)".equals(pyBadgeFormat)){
           badgeClass = "dataLabelRead";
   }else{
       // A custom format becomes a CSS-style suffix: "Strong Text" turns into "strong text", then
       // "strong_text", giving the badgeClass "dataLabelRead strong_text_dataLabelRead".
       pyBadgeFormat = pyBadgeFormat.replace(' ', '_');
           badgeClass = "dataLabelRead " + pyBadgeFormat + "_" + "dataLabelRead";
   }

   if (pyBadgeFormat.trim().length() > 0) {
       attrs.append(",\"badgeClass\":\"").append(StringUtils.escapeIntoJSONString(badgeClass)).append("\"");
   }

   pyImageSource = pg_element.getString("pyImageSource");
   
   if (!"".equals(pyImageSource)){
	   // "none" suppresses the pyImageSource attribute. It matches none of the three branches
	   // below, so it emits nothing at all.
	   if(!"none".equalsIgnoreCase(pyImageSource))
		   attrs.append(",\"pyImageSource\":\"").append(StringUtils.escapeIntoJSONString(pyImageSource)).append("\"");
       //if pyImageSource is image get pySimpleImage
       if("image".equalsIgnoreCase(pyImageSource)){
        // Each image mode reads its own property and only logs an error when that property is
        // empty, so the node is still emitted without an icon.
        String pySimpleImage = pg_element.getProperty("pySimpleImage").getStringValue();
                    
        if(!"".equalsIgnoreCase(pySimpleImage))
        attrs.append(",\"pySimpleImage\":\"").append(StringUtils.escapeIntoJSONString(pySimpleImage)).append("\"");
       else
        oLog.error("Menu generation:pySimpleImage is empty");
       
           
        }else if("property".equalsIgnoreCase(pyImageSource)){
        
        String pyIconProperty = pg_element.getProperty("pyIconProperty").getStringValue();
        
        if(!"".equalsIgnoreCase(pyIconProperty))
       attrs.append(",\"pyIconProperty\":\"").append(StringUtils.escapeIntoJSONString(pyIconProperty)).append("\"");
	   else
           oLog.error("Menu generation:pyIconProperty is empty");
           
      
        }else if("styleclass".equalsIgnoreCase(pyImageSource)){
          String pyIconStyle = pg_element.getProperty("pyIconStyle").getStringValue();
           
          if(!"".equalsIgnoreCase(pyIconStyle))
          attrs.append(",\"pyIconStyle\":\"").append(StringUtils.escapeIntoJSONString(pyIconStyle)).append("\"");		
      		else
           oLog.error("Menu generation:pyIconStyle is empty");
           
        }
   } else{
    // to support backwards compatability-- if pyImage has value and pyImageSource is empty, means ICON as simply the styleclass option
    pyImage = pg_element.getString("pyImage");
    // When pyImageSource is empty and pyImage is set, the output is the same as the styleclass
    // mode, with pyImage used as the icon style.
    if (!"".equals(pyImage)){
         attrs.append(",\"pyImageSource\":\"styleclass\"");
         attrs.append(",\"pyIconStyle\":\"").append(StringUtils.escapeIntoJSONString(pyImage)).append("\"");
      }
   }
      bDisabled = pg_element.getBoolean("pyDisabled");
      if (bDisabled) {
         // Written only when true, and as the quoted string "true" rather than a JSON boolean.
         attrs.append(",\"pyDisabled\":\"").append(bDisabled).append("\"");
   }

   // get pyElements as an array clip board property.
   cp_pySubElements = pg_element.getIfPresent("pyElements");
   bVisibleSubElements = false;
   if (cp_pySubElements != null)
   {
     // Sub-element visibility is computed only when pyElements exists, and it is consulted only in
     // the non-deferred branch below.
     bVisibleSubElements = pzIsSubMenuVisible(cp_pySubElements);
   }

   // Support to deferred loading of sub menus.
   pyDeferLoadProperty = pg_element.getString("pyDeferLoad");
   // Deferred loading takes precedence: its entry handle comes from the element's parent property,
   // and it is emitted even for disabled nodes or nodes without sub-elements.
   if ("true".equals(pyDeferLoadProperty)){
   // mark the top level page as having deferred menus.
   pg_element.getTopLevelPage().putString("pyDeferLoad","true");
       attrs.append(",\"pyDeferLoad\":\"").append("true").append("\"");
       // pxEntryHandle will allow the deferred body fragment for this to be located in the AppMenu instance markup.
       attrs.append(",\"pxEntryHandle\":\"").append(pg_element.getParentProperty().getEntryHandle()).append("\"");
   }
   else if ((cp_pySubElements != null) && (cp_pySubElements.size() > 0) && (bDisabled == false)){
   // Look to see if any of the sub elements are visible'
     if (bVisibleSubElements==true)
     {
       // pxEntryHandle will allow the body fragment for this level to be revealed in the AppMenu instance markup.
        
        entryHandle = cp_pySubElements.getEntryHandle();
        // The trailing "$ppyElements" (12 characters) is cut from the list's handle, leaving the
        // part that precedes the property name. The handle must end with that suffix, and a handle
        // shorter than 12 characters makes substring throw.
        int nOffSet = entryHandle.length() - "$ppyElements".length();
        entryHandle = entryHandle.substring(0,nOffSet);
        
       attrs.append(",\"pxEntryHandle\":\"").append(entryHandle).append("\"");
     }
   }

    
     // items that belong to a group are marked as radio
     cp_Group = pg_element.getProperty("pyGroup");
     // An item counts as a radio when its pyGroup page carries either pyIsGroup or pyGroupID.
     if ((cp_Group != null) && ((cp_Group.getPageValue().getStringIfPresent("pyIsGroup") != null) || (cp_Group.getPageValue().getStringIfPresent("pyGroupID") != null))) {
         attrs.append(",\"pyRadio\":\"true\"");             
     }
      // checkbox state of the menu item
     pyChecked = pg_element.getString("pyChecked");
     // Only the exact strings "true" and "false" produce pyChecked; any other value omits it.
     if("true".equals(pyChecked)){
         attrs.append(",\"pyChecked\":\"true\"");
         
     }
     if("false".equals(pyChecked)){
         attrs.append(",\"pyChecked\":\"false\"");
     
     }
     
     //Add Rule based separator
     pyType = pg_element.getString("pyType");
     if("Separator".equals(pyType))
      attrs.append(",\"separator\":\"true\""); 
     
    // The attribute text must reach the stream before the click array, so that ", \"data-click\""
    // follows it as the next key.
    stools.appendString(attrs.toString());  
    
    // emit the click actions of the menu item
    cp_Behaviors = pg_element.getProperty("pyBehaviors");  // multiple behaviors
    ClipboardPage pgExecute = pg_element.getPage("pyExecute");  // execute page
    // A single refresh-layout value from the execute page is shared by every behavior passed to
    // pzGenerateMenuAction.
    String pyRefreshLayout = pgExecute.getString("pyRefreshLayout");   // which layout must be refreshed in case an event occures
      
     // Disabled nodes get no click actions, even when they have behaviors.
     if ((cp_Behaviors.size()>0) && bDisabled == false ) {      // we have associated behavior(s) with this node
        Iterator<ClipboardProperty> behaviorsIt = cp_Behaviors.iterator();      
        stools.appendString(", \"data-click\": [");
       PegaStreamAPI pega = (PegaStreamAPI)tools;
        IAutoStreamRuntime pzAuto = ((PegaStreamAPI)pega).getAutoStreamRuntime();
        
        
        while (behaviorsIt.hasNext()) {          
          ClipboardProperty cp_behavior = (ClipboardProperty) behaviorsIt.next();
          // adding ',' after the first one
          if (cp_behavior.indexOf()!=1)
           stools.appendString(",");    
          pgBehavior = (ClipboardPage )cp_behavior.getPageValue();          
          
          pzGenerateMenuAction(pgBehavior,pzAuto,bLocalize,bIsGrid,pyRefreshLayout);                          
        }
        stools.appendString("]");
      }      
   
    return attrs;
   }
  private final static String[] pzMetadataString={"pzSetMenuNodeAttributesCtx","RULE-UTILITY-FUNCTION PZCONTROL PZSETMENUNODEATTRIBUTESCTX--(CLIPBOARDPAGE,BOOLEAN,BOOLEAN) #20180713T133346.592 GMT","08-01-01","20180802T085643.805 GMT","Pega-UIEngine","Final"};
  
  @Override
  public final String[] pzGetMetaData(){
    return pzMetadataString;
  }
  public static String[] getRuleSetForUnqualifiedVersion(){
    // Returns a new array holding metadata entries 4 and 2, in that order, so callers cannot
    // change the shared metadata array through it.
    return new String[] {pzMetadataString[4],pzMetadataString[2]};
  }
  
  /**
   * The logger is keyed on the parent class and is used only for the empty-icon errors in the
   * image branches.
   */
  private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);
}
