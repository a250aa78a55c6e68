/*
 * Wraps the JSON text produced by pzGenerateJSON in a data-ui-meta HTML attribute. invoke casts
 * its six positional arguments to String and passes them through unchanged.
 */
package com.belvarex.generated;

public class pzGenerateMetadata_080101__1725695250410711828 extends pega_uiengine_pzinspection implements com.lanritec.belvarex.pub.runtime.Function {
    
    private final static com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_uiengine_pzinspection.class);
	@Override	
	public Object invoke(Object[] aArgs) throws Exception {
		String pzReturnValue = pzGenerateMetadata08_01_01((String)aArgs[0],(String)aArgs[1],(String)aArgs[2],(String)aArgs[3],(String)aArgs[4],(String)aArgs[5]);
		return pzReturnValue;
	}
	
		public static final String pzGenerateMetadata08_01_01(String type, String subType, String clipboardPath, String ruleName, String objClass, String className) {
			
			String metaJSON = pzGenerateJSON(type,subType,clipboardPath,ruleName,objClass,className);
			
			// The JSON is placed between double quotes as-is, with a space on each side so the
			// result can be concatenated straight into a tag. Example: JSON "{}" yields `
			// data-ui-meta="{}" `.
			String metaDataAttr = " data-ui-meta=\"" + metaJSON + "\" ";
			
			return metaDataAttr;
    
			}

	private static final String[] pzMetadataString = {
                                "pzGenerateMetadata",
                                "RULE-UTILITY-FUNCTION PZINSPECTION PZGENERATEMETADATA #20180713T133346.693 GMT",
                                "08-01-01",
                                "20180713T133346.693 GMT",
                                "Pega-UIEngine",
	                              "Final"
	};

	@Override
	public final String[] pzGetMetaData() {
		return pzMetadataString;
	}
	/**
	 * Returns the fifth and third metadata entries, in that order, in a fresh array.
	 */
	public static String[] getRuleSetForUnqualifiedVersion() {
		return new String[] { pzMetadataString[4], pzMetadataString[2] };
	}
}
