/*
 * Extracts data page parameters from a stream list entry and copies them onto the parameter page,
 * and finds an entry handle for a property. The third stream entry has each "~~" turned into ":",
 * and the text after the first "$$" is parsed as JSON onto a temporary page. Each property under
 * its "params" page is then written as a name and string value through putParamValue. getHandle
 * searches a page, its parent pages and then the primary page, and needs a PublicAPI from the
 * current thread.
 */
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

public class UIUtils {
	/** Current Source Version **/
	private static final String VERSION = ModuleVersion.register("$Id: UIUtils.java 16561 2011-11-02 14:00:45Z BhavnaBalani $");
	
    private static final LogHelper oLog = new LogHelper( UIUtils.class );

    public static final String DELIMITER_STREAM_LAYOUT_CONCATENATE = "~!";
    public static final String DELIMITER_PAGE_PARAMS = "$$";
	/**
	 * Adds data page parameters found in the third stream list entry to the parameter page
	 *
	 * @param streamListParams
	 * @param tools
	 */        	
    public static void setDataPageParamsIfAnyToParameterPage(String[] streamListParams,PublicAPI tools) 
    {
        String dpParamsString ="";
        // Only a list with at least three entries carries parameters; shorter lists leave the
        // parameter page untouched.
        if (streamListParams.length >= 3)
        {
          dpParamsString = extractDPParamsString(streamListParams[2]);
          setDPParamsToParameterPage(dpParamsString,tools);
        }
    }

    public static String extractDPParamsString(String baseReference)
    {
        String dpParams = "";
        String baseReferenceName = baseReference;
        
        // Without the "$$" delimiter the result is the empty string, which later stops any page
        // from being created.
        if (baseReferenceName.contains(DELIMITER_PAGE_PARAMS)) 
        {
          // page param definition appears after $$ delimiter in base reference
              String effectiveBaseRefWithParam = getEffectiveBaseReferenceWithParam(baseReference);
              int paramsStartIndex = getParamsStartIndex(effectiveBaseRefWithParam);
              // Adding 2 skips the delimiter itself: for "A$$xyz" the index is 1, so the substring
              // starts at 3 and gives "xyz".
              dpParams = effectiveBaseRefWithParam.substring(paramsStartIndex+2,effectiveBaseRefWithParam.length());
          }
          
        return dpParams;
    }

    public static String getEffectiveBaseReferenceWithParam(String baseReference)
    {
        String effectiveBaseReferenceWithParam = baseReference;
        if (baseReference != null)
        {
            // The replaceAll pattern has no regex metacharacters, so each literal "~~" pair
            // becomes ":".
            effectiveBaseReferenceWithParam = baseReference.replaceAll("~~", ":");
        }
        return effectiveBaseReferenceWithParam;
    }
    
    public static int getParamsStartIndex(String effectiveBaseRefWithParam)
    {
        int paramStartIndex = -1;
        if (effectiveBaseRefWithParam != null)
        {
            // Gives -1 for a null reference or when the delimiter is absent.
            paramStartIndex = effectiveBaseRefWithParam.indexOf(DELIMITER_PAGE_PARAMS);
        }
        return paramStartIndex;
    }
    public static ClipboardPage adoptDPParamsStringToClipboard(String dpParams,PublicAPI tools)
    {
        ClipboardPage tmpDeclarePageParams = null;
        try
        {

              // An empty string returns null without creating a page; if createPage fails the
              // result is also null, but if the JSON parse fails after creation the created page
              // is still returned.
              if (!"".equals(dpParams))
              {
            Object dpParamsList = tools.createPage("@baseclass", "Temp_DeclarePageParams");
            tmpDeclarePageParams =  (ClipboardPage)dpParamsList;

            tmpDeclarePageParams.adoptJSONObject(dpParams);
              }
          }
          catch (InvalidStreamError e)
          {
              oLog.error("ReloadSections:Invalid JSON Stream for data page params : "+e.getMessage());
          }
          catch (Exception e) 
          {
              oLog.error("ReloadSections:Expection : "+e.getMessage());
          }

        return tmpDeclarePageParams;

    }
    
    public static void setDPParamsToParameterPage(String dpParams,PublicAPI tools)
    {

        ClipboardPage tmpDeclarePageParams = adoptDPParamsStringToClipboard(dpParams, tools);

        try {

            // A null page or a missing "params" property means nothing is copied.
            if (tmpDeclarePageParams != null && tmpDeclarePageParams.getProperty("params") != null){

                ClipboardPage paramList = tmpDeclarePageParams.getProperty("params").getPageValue();
                Collection col = paramList.values();
                Iterator it = col.iterator();
                while (it.hasNext()){
                    ClipboardProperty cp = (ClipboardProperty) it.next();
                    oLog.debug("Parameter List###  "+cp.getName()+"  --->"+cp.toString());

                    // Every property is copied as its string form, so nested values arrive as text
                    // rather than as pages.
                    tools.putParamValue(cp.getName(), cp.toString());
                }
            }
         }//end try
        catch (Exception e) {
      // Failures are only logged and not rethrown, so callers cannot tell whether any parameter
      // was set.
      oLog.error("ReloadSections:Expection : "+e.getMessage());
        }//end-catch
    
    }
    
    public static String getHandle(ClipboardPage cbPage,String strPropertyName)
    {
        PublicAPI tools = null;
        
        PRThread thisThread = ThreadContainer.get();
        if (thisThread != null)
        {
          tools = thisThread.getPublicAPI();
        }
        if (tools == null)
        {
          // Thrown before any search starts when the current thread supplies no PublicAPI.
          throw new PRRuntimeError("Can't get a PublicAPI reference.");
        }
        
        String strHandle = "", strActivityMethodParams = strPropertyName;
        ClipboardPage cbTemp = cbPage;
        // Walks from the given page up through its parents and stops at the first property whose
        // handle is non-empty; a property with an empty handle does not stop the walk.
        while (cbTemp != null)
        {
          ClipboardProperty cpProperty = cbTemp.getIfPresent(strActivityMethodParams);
          if (cpProperty != null)
          {
            strHandle = cpProperty.getEntryHandle();
            if (!strHandle.equals(""))
            {
              break;
            }
          }
          cbTemp = cbTemp.getParentPage();
        }
        // No handle found up the parent chain: fall back to the primary page
        if (strHandle.equals("") && tools.getPrimaryPage() != null)
        {
          ClipboardProperty cpProperty = tools.getPrimaryPage().getIfPresent(strActivityMethodParams);
          if (cpProperty != null)
          {
            strHandle = cpProperty.getEntryHandle();
          }
        }
        // Returns the empty string when neither the page chain nor the primary page yields a
        // handle.
        return strHandle;
    }
}
