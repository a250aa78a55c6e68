/*
 * Serialises a clipboard page to an XML or JSON string. A null PublicAPI or page gives null, with
 * the error logged and stored as the errorMessage parameter when possible. An empty format
 * defaults to JSON, and every format other than "xml" in any case produces JSON with ISO 8601
 * date-times and Encode off. Exceptions are caught, logged and recorded the same way, with null
 * returned.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.clipboard.PegaClipboardPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

public class pxConvertPageToString_080101_6252856800424948565 extends pega_rules_page implements com.lanritec.belvarex.pub.runtime.Function {


	private static final LogHelper oLog = new LogHelper(com.belvarex.generated.pega_rules_page.class);




	public Object invoke(Object[] aArgs) throws Exception {
		String pzReturnValue = pxConvertPageToString08_01_01((com.lanritec.belvarex.pub.runtime.PublicAPI) aArgs[0],(com.lanritec.belvarex.pub.clipboard.ClipboardPage) aArgs[1],(java.lang.String) aArgs[2]);
		return pzReturnValue ;
	}



	public final static String pxConvertPageToString08_01_01(final com.lanritec.belvarex.pub.runtime.PublicAPI tools, final com.lanritec.belvarex.pub.clipboard.ClipboardPage sourcePage, java.lang.String format){

/* Option values for conversion from page to JSON 
 * ISO_8601 format.
 */
		StringMap aOptions = new HashStringMap();
		// The options are built before the inputs are checked and are used only by the JSON
		// branch.
		aOptions.put(PegaClipboardPage.JsonFormatOptions.DateTimeFormat.toString(),PegaClipboardPage.JsonDateTimeFormatOptions.ISO_8601.toString());
		aOptions.putString(PegaClipboardPage.JsonFormatOptions.Encode.toString(),"false");

		try{
			if (tools == null || sourcePage == null ){
				String errorMsg = "Unable to perform ConvertPageToString, due to invalid inputs.";
				oLog.error(errorMsg);
				// When tools is null the message can only be logged, since the parameter page is
				// reached through it.
				if (tools != null){
					tools.putParamValue("errorMessage", errorMsg);
				}
				return null;
			}else{
				// Example: "XML" selects getXML, while "csv" or an empty format falls to the JSON
				// branch.
				if(format == null || format.length() == 0){
					format = "json";
				}
				String sResponseData = null;
				if (format.equalsIgnoreCase("xml") == true){
					sResponseData = sourcePage.getXML();
				}else{
					// getJSON with options needs the PegaClipboardPage type; a page that is not
					// one throws ClassCastException, which the catch below turns into null.
					com.lanritec.belvarex.priv.clipboard.PegaClipboardPage pgTarget = (com.lanritec.belvarex.priv.clipboard.PegaClipboardPage)(sourcePage);
					sResponseData = pgTarget.getJSON(aOptions);
				}
				return sResponseData;
			}
		}catch (Exception e){
			// getMessage may be null, which gives a message ending in ": null".
			String errorMsg = "Exception occurred while converting source page to string : "+e.getMessage();
			oLog.error(errorMsg, e);
			tools.putParamValue("errorMessage", errorMsg);
			return null;
		}
	}



	private static final String[] pzMetadataString = {
			"pxConvertPageToString"
	,		"RULE-UTILITY-FUNCTION PAGE PXCONVERTPAGETOSTRING #20180713T131441.349 GMT"
	,		"08-01-01"
	,		"20180713T131441.349 GMT"
	,		"Pega-RULES"
	,		"Final"};

	public final String[] pzGetMetaData(){
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion(){
		return new String[] {pzMetadataString[4], pzMetadataString[2]};
	}

}
