/*
 * Generates Java statements that, when run, copy a source page's contents onto a page held in a
 * named variable of the generated code. invoke unpacks four positional arguments for the static
 * generator. That generator first emits a putString for each non-empty scalar property. It then
 * visits each embedded page and each entry of each page list. For each one it emits an assignment
 * to a temporary page variable and hands the child page to pzGenerateChartCopyPage with that
 * variable as the destination.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Iterator;

public class pzGenerateChartCopyPage_080101_5229862752047381143 extends pega_uiengine_pzcontrol implements Function
{
  private final static LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);

  public Object invoke(Object p[]) throws Exception
  {
    pzGenerateChartCopyPage08_01_01((ClipboardPage) (p[0]),(String) (p[1]),(IAssemblyStreamSupport) (p[2]),(PublicAPI) (p[3]));
     return null;
}

/**
* This is called recursively to generate java code which when executed copies the values of the source page onto the target page.
**/
public static final void pzGenerateChartCopyPage08_01_01(ClipboardPage srcPage, String destPageName, IAssemblyStreamSupport stream, PublicAPI tools) {
	// Only declared once it is first needed, so a page with no child pages emits no variable.
	String tempPageName;
	
	//Copy all leaf level properties
	Iterator propIterator;
	
	propIterator = srcPage.keySet().iterator();	
	while(propIterator.hasNext()){
		String propRef = (String)propIterator.next();
		ClipboardProperty nextProp = srcPage.getProperty(propRef);
		if((nextProp.isPage())  || (nextProp.isList())) {
		} else {
			// These seven system properties are never copied; the names are matched ignoring case.
			if(!nextProp.getName().equalsIgnoreCase("pxObjClass") && 
				!nextProp.getName().equalsIgnoreCase("pxCreateOperator") && 
				!nextProp.getName().equalsIgnoreCase("pxCreateDateTime") && 
				!nextProp.getName().equalsIgnoreCase("pxUpdateDateTime") && 
				!nextProp.getName().equalsIgnoreCase("pxUpdateOperator") && 
				!nextProp.getName().equalsIgnoreCase("pxInsName") && 
				!nextProp.getName().equalsIgnoreCase("pzInsKey")){
				String value  = srcPage.getString(nextProp.getName()).trim();
				// Values that are empty after trimming produce no statement.
				if(value.length()==0)
					continue;
				// For example, a property Title holding " Sales " with destination dest emits
				// dest.putString(".Title", "Sales"); with the value escaped.
				stream.emit(destPageName + ".putString(\".");
				stream.emit(nextProp.getName());
				stream.emit("\", \"");
				stream.emitEscaped(value);
				stream.emitln("\");");
			}				
		}
	}
	
	//Page and property copy loop
	propIterator = srcPage.keySet().iterator();
	tempPageName = null;
	while(propIterator.hasNext()){
		String propRef = (String)propIterator.next();		
		ClipboardProperty nextProp = srcPage.getProperty(propRef);
		if(nextProp.isPage()) {
			
			// pyChart is skipped with an exact, case-sensitive match, unlike the scalar exclusions
			// above.
			if(nextProp.getName().equals("pyChart")){
				continue;
			}
			
			if(tempPageName == null){
				// The type prefix is emitted only on first use, so later children reassign the
				// same variable. Each call builds its own name from currentTimeUnique, so a nested
				// call declares a variable apart from its caller's.
				tempPageName = "tempPage" + ((PegaRequestor) tools.getRequestor()).currentTimeUnique();
				stream.emit("ClipboardPage ");
			}
			stream.emitln(tempPageName + " = " + destPageName + ".getPage(" +"\"" + nextProp.getName()+ "\");");
			pzGenerateChartCopyPage((ClipboardPage)srcPage.getProperty(nextProp.getName()).getPageValue(), tempPageName,  stream, tools);
		}else{
	      if(nextProp.isList()){
	        // List entries are addressed from 1 to size; an empty list emits nothing.
	        for(int j=1;j<=nextProp.size();j++){
				if(tempPageName == null){
					tempPageName = "tempPage" + ((PegaRequestor) tools.getRequestor()).currentTimeUnique();
					stream.emit("ClipboardPage ");
				}
				stream.emitln(tempPageName+ " = " + destPageName +".getProperty(" + 
				"\"" + nextProp.getName() + "\"" + ")." + "getPageValue(" + j + ");");
				// The child page is read from the same 1-based index j that the emitted
				// getPageValue call uses.
				pzGenerateChartCopyPage((ClipboardPage)srcPage.getProperty(nextProp.getName()).getPageValue(j), 
											tempPageName,  stream, tools);
	        }
	      }
		}
	}

		

}  
  private static final String[] pzMetadataString = { "pzGenerateChartCopyPage", "RULE-UTILITY-FUNCTION PZCONTROL PZGENERATECHARTCOPYPAGE #20180713T133344.870 GMT", "08-01-01",
      "20180713T133344.870 GMT", "Pega-UIEngine", "Final" };

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }

}
