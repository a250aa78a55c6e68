package com.lanritec.belvarex.priv.desktop;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Collection;
import java.util.Iterator;

public class UIUtils
{

  public static final String      VERSION = ModuleVersion.register ( "$Id: UIUtils.java 0 2019-10-10 14:59:43Z - $" );
  private final static LogHelper  oLog    = new LogHelper (UIUtils.class);
  
  public final static String DELIMITER_STREAM_LAYOUT_CONCATENATE  = "~!";
  public final static String DELIMITER_PAGE_PARAMS                = "$$";
  
  
  /**
   * Set the Data Page Parameters (if any) from base reference string to parameter page.
   * @param streamListParams
   * @param tools
   */
  public static void setDataPageParamsIfAnyToParameterPage(String [] streamListParams, PublicAPI tools)
  {
    String dpParamsString = "";
    
    // Index 2 holds the base reference that may carry data page params; with fewer than three
    // entries nothing is written to the parameter page.
    if ( streamListParams.length >= 3 ) // which means having data page param
    {
      dpParamsString = extractDPParamsString( streamListParams[2] ); // get the extracted datapage params string
      setDPParamsToParameterPage(dpParamsString, tools);
    }
    
  }

  
  /**
   * extract the DataPageParams as a String from Base Reference String.
   * Base Reference Param eg : data:.pyMenuNavigationTool.pyPageInstructions(1)$$"customer=ABC","genre=DEF"
   * @param baseReference
   * @return
   */
  public static String extractDPParamsString (String baseReference)
  {
    String dpParams =  "";
    // Without "$$" the result stays empty, so no temporary page is created further on.
    if(baseReference.contains(DELIMITER_PAGE_PARAMS))
    {
      String effectiveBaseRefWithParam = getEffectiveBaseReferenceWithParam( baseReference );
      int paramsStartIndex = getParamsStartIndex( effectiveBaseRefWithParam );
      // Everything after the first "$$" is kept, so for
      // data:.pyPageInstructions(1)$$"customer=ABC" the result is "customer=ABC" in quotes.
      dpParams = effectiveBaseRefWithParam.substring( paramsStartIndex + DELIMITER_PAGE_PARAMS.length(), effectiveBaseRefWithParam.length() );
    }
    
    return dpParams;
  }
  
  
  /**
   * get the effective baseReference String.
   * if it has ~~ as delimiter it will be replaced by :
   * @param baseReference
   * @return
   */
  public static String getEffectiveBaseReferenceWithParam (String baseReference)
  {
    String effectiveBaseReferenceWithParam = baseReference;
    if (baseReference != null ) 
    {
      // replaceAll takes a regex, but "~~" has no special characters, so every literal "~~"
      // becomes ":".
      effectiveBaseReferenceWithParam = baseReference.replaceAll( "~~", ":" );
    }
    return effectiveBaseReferenceWithParam;
  }
  
  
  
  /**
   * get the start index of the data page parameters (if any) in the base reference string
   * @param effectiveBaseRefWithParam
   * @return
   */
  public static int getParamsStartIndex (String effectiveBaseRefWithParam)
  {
    int paramStartIndex = -1;
    if(effectiveBaseRefWithParam != null) 
    {
      // Only the first "$$" counts; later "$$" stay inside the returned params text.
      paramStartIndex = effectiveBaseRefWithParam.indexOf( DELIMITER_PAGE_PARAMS );
    }
    return paramStartIndex;
  }

  
  
  /**
   * convert String Data page params to ClipboardPage 
   * @param dpParams
   * @param tools
   * @return
   */
  public static ClipboardPage adoptDPParamsStringToClipboard(String dpParams, PublicAPI tools)
  {
    ClipboardPage tmpDeclarePageParams = null; // "PageParams" is clipboard page having keys and values as its properties that are needed
    try
    {
      // An empty string gives null with no page created; a null argument does reach createPage and
      // adoptJSONObject.
      if(!"".equals( dpParams )) 
      {
        Object dpParamsList = tools.createPage("@baseclass", "Temp_DeclarePageParams");
        tmpDeclarePageParams = (ClipboardPage) dpParamsList;
        tmpDeclarePageParams.adoptJSONObject( dpParams );
      } 
    }
    catch (InvalidStreamError e)
    {
      oLog.error("ReloadSections:Invalid JSON Stream for data page params : " + e.getMessage()); 
    }
    catch (Exception e)
    {
      oLog.error("ReloadSections:Expection : " + e.getMessage()); 
    }
    return tmpDeclarePageParams;
  }
  
  /**
   * Set Data Page Parameters to Parameter Page of thread.
   * Each property of the "params" page becomes a parameter with the property's name and string value.
   * @param dpParams
   * @param tools
   */
  public static void setDPParamsToParameterPage(String dpParams, PublicAPI tools)
  {
    ClipboardPage tmpDeclarePageParams = adoptDPParamsStringToClipboard( dpParams, tools );
    try
    {
      // Only properties under a "params" page property are copied; JSON without it sets no
      // parameters.
      if(tmpDeclarePageParams != null && tmpDeclarePageParams.getProperty( "params" ) !=null)
      {
        ClipboardPage paramList = tmpDeclarePageParams.getProperty( "params" ).getPageValue();
        Collection col = paramList.values();
        Iterator it = col.iterator();
        while( it.hasNext() ){
          ClipboardProperty cp = (ClipboardProperty)it.next();
              oLog.debug( "Parameter List###  " + cp.getName() +"  --->" + cp.toString() );
              // Values go in as their toString() text, and an existing parameter with the same
              // name is overwritten.
              tools.putParamValue( cp.getName(), cp.toString() );
        }
        
      }
    }
    catch (Exception e)
    {
      oLog.error("ReloadSections:Expection : " + e.getMessage());
    }
    
  }
  
  
  
  /**
  * get html property instance name
  * @param cbPage
  * @param strPropertyName
  * @return
  */
 public static String getHandle(ClipboardPage cbPage, String strPropertyName)
 {
   PublicAPI tools = null;
   PRThread thisThread = ThreadContainer.get();
   if (thisThread != null)
   {
     tools = thisThread.getPublicAPI();
   }
   if (tools == null)
   {
     // A PublicAPI is needed only for the primary-page fallback, yet this throws even when the
     // page chain would find a handle.
     throw new PRRuntimeError("Can't get a PublicAPI reference.");
   }

   String strHandle = "";
   
   // Walks from cbPage up through its parents; the nearest page holding the property with a
   // non-empty handle wins.
   for (ClipboardPage cbTemp = cbPage; cbTemp != null; cbTemp = cbTemp.getParentPage())
   {
     ClipboardProperty cpProperty = cbTemp.getIfPresent(strPropertyName);
     if (cpProperty != null)
     {
       strHandle = cpProperty.getEntryHandle();
       if (!strHandle.equals(""))
         break;
     }
   }
   // The primary page is tried only when no page in the chain gave a non-empty handle, so the
   // result may still be "".
   if (strHandle.equals(""))
   {
     if (tools.getPrimaryPage() != null)
     {
       ClipboardProperty cpProperty = tools.getPrimaryPage().getIfPresent(strPropertyName);
       if (cpProperty != null)
         strHandle = cpProperty.getEntryHandle();
     }
   }
   
   return strHandle;
 }

}
