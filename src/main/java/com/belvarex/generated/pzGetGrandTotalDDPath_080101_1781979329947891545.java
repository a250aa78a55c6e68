package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;

import java.util.StringTokenizer;

/**
 * Direct code for Function pzGetGrandTotalDDPath. This code is generated
 * by the BelvaRex Compiler from the rule associated with the method in the VM
 * reference of this class. Do not change this class. You can use a Function
 * instance to invoke this function's execution at runtime.
 * 
 * @generated
 */
public class pzGetGrandTotalDDPath_080101_1781979329947891545 extends pega_reporting_reportdata implements Function
{
  
  private static final LogHelper oLog = new LogHelper(pega_reporting_reportdata.class);
  
  /**
   * VM interface method. Do not directly call this method; use the Function
   * wrapper instead.
   */
  public Object invoke (Object[] aArgs) throws Exception
  {
    String pzReturnValue = pzGetGrandTotalDDPath08_01_01((Integer)aArgs[0], (String)aArgs[1], (ClipboardPage)aArgs[2], (String)aArgs[3]);
    return pzReturnValue;
  }

  /**
   * Real method represented by the rule description.
   */
  
  public static final String pzGetGrandTotalDDPath08_01_01(
    int nUIIndex,
    String strDDValue,
    ClipboardPage pgUIBody,
    String strParentDDPath
  )
  {

		// Default return value: no need to adjust
		String strDDPath = strParentDDPath;
		if(nUIIndex <= 0 || strDDValue.equalsIgnoreCase("")) // nothing to adjust
			return strDDPath;
		
		// get the group order -- this tells us what index to use for this UIElement
		ClipboardPage pgUIFields =
			pgUIBody.getProperty(
				new StringBuilder(".pyUIFields(")
					.append(nUIIndex)
					.append(")")
					.toString()).getPageValue();
		int grporder = pgUIFields.getInteger(".pyGroupOrder");

		// Tokenize the DD path on "$$" and rebuild it;
		// the part at the group order position is replaced by a reference to the group
		StringTokenizer tok = new StringTokenizer(strDDPath, "$$", false);
		int iCount = 0;
		StringBuffer strTemp = new StringBuffer();
		strTemp.append("$$");
		while(tok.hasMoreTokens()){
			String strPart = tok.nextToken();
			iCount++;
			if(iCount == grporder){
				strTemp.append(new StringBuilder("{")
						.append(grporder)
						.append("}")
						.toString());
			}
			else
				strTemp.append(strPart);

			strTemp.append("$$");
		}
		strDDPath = strTemp.toString();
		
		return strDDPath;

	}

  private static final String[] pzMetadataString =
  {
    "pzGetGrandTotalDDPath",
    "RULE-UTILITY-FUNCTION REPORTDATA PZGETGRANDTOTALDDPATH #20180713T134328.984 GMT",
    "08-01-01",
    "20180713T134328.984 GMT",
    "Pega-Reporting",
    "Final"
  };

  /** 
   * This method retrieves a cached array of strings that include identifying
   * information about the given rule. This includes internal version information
   * for the the Pega platform, the name of the rule instance, work object
   * type, an checkin timestamp. See the Rule Compatibility API documentation
   * for more information.
   *
   * <p>This method is safe for use in multi-threaded client programs.
   *
   * @generated
   * @return an array of strings containing metadata for this function
   */
  public final String[] pzGetMetaData() {
    return pzMetadataString;
  }

  /**
   * Retrieves ruleset name and version suitable for supporting rule
   * unqualification. Never returns null.
   *
   * @generated
   * @return {ruleset, version}
   */
  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[] {pzMetadataString[4], pzMetadataString[2]};
  }

}  /* class pzGetGrandTotalDDPath_080101_1781979329947891545 */
