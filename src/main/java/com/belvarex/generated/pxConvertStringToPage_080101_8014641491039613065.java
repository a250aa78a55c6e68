/*
 * Loads a string of XML or JSON data onto a target page and reports success as a Boolean. A
 * missing PublicAPI, page or data gives false, with the error logged and recorded as errorMessage
 * when tools is present. Exceptions raised while adopting the data are handled the same way.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;

public class pxConvertStringToPage_080101_8014641491039613065 extends pega_rules_page implements com.lanritec.belvarex.pub.runtime.Function {


	private static final LogHelper oLog = new LogHelper(com.belvarex.generated.pega_rules_page.class);




	public Object invoke(Object[] aArgs) throws Exception {
		Boolean  pzReturnValue = pxConvertStringToPage08_01_01((com.lanritec.belvarex.pub.runtime.PublicAPI) aArgs[0],(com.lanritec.belvarex.pub.clipboard.ClipboardPage) aArgs[1],(java.lang.String) aArgs[2],(java.lang.String) aArgs[3]);
		return pzReturnValue ;
	}



	public final static Boolean  pxConvertStringToPage08_01_01(final com.lanritec.belvarex.pub.runtime.PublicAPI tools, final com.lanritec.belvarex.pub.clipboard.ClipboardPage targetPage, final java.lang.String data, java.lang.String format){


		try{
			// Empty data is rejected just like null, so nothing is adopted from an empty string.
			if (tools == null || targetPage == null || data == null || data.length() == 0 ){
				String errorMsg = "Unable to perform ConvertStringToPage, due to invalid inputs.";
				oLog.error(errorMsg);
				if (tools != null){
					tools.putParamValue("errorMessage", errorMsg);
				}
				return false;
			}else{
				if(format == null || format.length() == 0){
					format = "json";
				}
				// Any case of "xml" selects adoptXMLForm; every other format, including unknown
				// ones, is parsed as JSON.
				if (format.equalsIgnoreCase("xml") == true){
					targetPage.adoptXMLForm(data);
				}else{
					targetPage.adoptJSONObject(data);
				}
				// true means only that the adopt call returned without throwing.
				return true;
			}
		}catch (Exception e){
			// The failure text includes getMessage, which may be null, and is both logged and
			// stored for the caller.
			String errorMsg = "Exception occurred while adopting data onto the target page : "+e.getMessage();
			oLog.error(errorMsg, e);
			tools.putParamValue("errorMessage", errorMsg);
			return false;
		}
	}



	private static final String[] pzMetadataString = {
			"pxConvertStringToPage"
	,		"RULE-UTILITY-FUNCTION PAGE PXCONVERTSTRINGTOPAGE #20180713T131441.356 GMT"
	,		"08-01-01"
	,		"20180713T131441.356 GMT"
	,		"Pega-RULES"
	,		"Final"};

	public final String[] pzGetMetaData(){
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion(){
		return new String[] {pzMetadataString[4], pzMetadataString[2]};
	}

}
