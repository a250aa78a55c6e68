/*
 * Turns a page name into Java source text that gives that page's reference at runtime, starting
 * from tools.getStepPage(). Names that begin with ".", "top" or "parent" are resolved relative to
 * the step page, and any other name is returned as a quoted literal.
 */
package com.belvarex.generated;

public class pzGetRuntimePageReference_080101_4021271720102330924 extends pega_uiengine_navigationfua implements com.lanritec.belvarex.pub.runtime.Function
{
	 private static final com.lanritec.belvarex.priv.LogHelper oLog=new com.lanritec.belvarex.priv.LogHelper(com.belvarex.generated.pega_uiengine_navigationfua.class);
	public Object invoke(Object[] parameterSlots) throws Exception {
		String pzReturnValue = 
pzGetRuntimePageReference08_01_01((String)parameterSlots[0]);
		return (pzReturnValue);
	}
	/**
	 * usingPage must not be null. An empty name gives the step page's own reference.
	 */
	public static final String pzGetRuntimePageReference08_01_01(final String usingPage)
	{

		String fuaString="tools.getStepPage()";
		if(usingPage.equals(""))
		{
			fuaString+=".getReference()";
		}
		else if(usingPage.startsWith("."))
		{
			// For example, ".Address" gives tools.getStepPage().getReference()+".Address".
			fuaString=fuaString+".getReference()+\""+usingPage+"\"";
		}
		else if(usingPage.toLowerCase().startsWith("top"))
		{
			// This drops the first three characters. "Top" gives the top-level page's reference,
			// and "Top.A" gives that reference plus ".A". A name like "TopPage" is quoted as a
			// literal.
			String pageReference=usingPage.substring(3);
			if("".equals(pageReference))
			{
				fuaString=fuaString+".getTopLevelPage().getReference()";
			}
			else if(pageReference.startsWith("."))
			{
				pageReference=pageReference.substring(1);
				fuaString=fuaString+".getTopLevelPage().getReference()+\"."+pageReference+"\"";
			}
			else
			{
				fuaString="\""+usingPage+"\"";
			}
		}
		else if(usingPage.toLowerCase().trim().matches("parent(\\.|$).*"))
		{
			String tempUsingPage=usingPage;
			while(tempUsingPage.toLowerCase().trim().matches("parent(\\.|$).*"))
			{
				tempUsingPage=tempUsingPage.substring(6);
				if("".equals(tempUsingPage))
				{
					fuaString+=".getParentPage()";
					break;
				}
				else if(tempUsingPage.startsWith("."))
				{
					tempUsingPage=tempUsingPage.substring(1);
					fuaString+=".getParentPage()";
					continue;
				}
				else
				{
					break;
				}
			}
			fuaString+=("".equals(tempUsingPage) ? ".getReference()" : ".getReference()+\"."+tempUsingPage+"\"");
		}
		else
		{
			// For example, "MyPage" gives "\"MyPage\"".
			fuaString="\""+usingPage+"\"";
		}
		return fuaString;
	}
	private static final String[] pzMetadataString = new String[] {
		"pzGetRuntimePageReference",
		"RULE-UTILITY-FUNCTION NAVIGATIONFUA PZGETRUNTIMEPAGEREFERENCE #20180713T133341.536 GMT",
		"08-01-01",
		"20180713T133341.536 GMT",
		"Pega-UIEngine",
		"Final"
	};
	public final String [] pzGetMetaData()
	{
		return pzMetadataString;
	}
	public static String[] getRuleSetForUnqualifiedVersion()
	{
		return new String [] { pzMetadataString[4], pzMetadataString[2] };
	}
}
