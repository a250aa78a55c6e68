/*
 * Reports whether the current page should be built as an offline template. The requestor's
 * pzIsOfflineEnabled flag must be the exact string true, the package runtime must allow packaging,
 * and the isForPackagingTempWorkPage parameter must not be true.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;

public class pzIsForOfflineTemplate_080101__7816310995441024724 extends pega_uiengine_offlinesupport implements Function
{

	private static final LogHelper oLog = new LogHelper(pega_uiengine_offlinesupport.class);

	public Object invoke(Object[] aArgs) throws Exception
	{
		boolean pzReturnValue;
		pzReturnValue = pzIsForOfflineTemplate08_01_01();
		return Boolean.valueOf(pzReturnValue);
	}

	public static final boolean pzIsForOfflineTemplate08_01_01()
	{
		PRThread thrHandle = ThreadContainer.get();
		PublicAPI tools = thrHandle.getPublicAPI();
		boolean isOffline = false;
		// The cast requires the thread's API object to also be a PegaAPI, which getPackageRuntime
		// below needs; any other object throws ClassCastException.
		PegaAPI pegaAPI = (PegaAPI)tools;
		String pzIsOfflineEnabled = tools.getProperty("pxRequestor.pzIsOfflineEnabled").getStringValue();
		// equals is case-sensitive, so TRUE or True leave isOffline false.
		if(!StringUtils.isBlank(pzIsOfflineEnabled) && (("true").equals(pzIsOfflineEnabled)))
		isOffline = true;
		String isForPackagingTempWorkPage = tools.getParamValue("isForPackagingTempWorkPage");
		// Because of short-circuit order, canPackage and the parameter are consulted only when
		// offline is on. Example: flag true, canPackage true and parameter false give true; the
		// same with parameter true gives false.
		if(isOffline && pegaAPI.getPackageRuntime().canPackage() && !isForPackagingTempWorkPage.equals("true"))
		return true;
		return false;
	}

	// Build information for rule pzIsForOfflineTemplate
	private static final String[] pzMetadataString = {"pzIsForOfflineTemplate", "RULE-UTILITY-FUNCTION OFFLINESUPPORT PZISFOROFFLINETEMPLATE #20180713T133342.910 GMT", "08-01-01", "20180713T133342.910 GMT", "Pega-UIEngine", "Final"};

	public final String[] pzGetMetaData()
	{
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion()
	{
		return new String[] {pzMetadataString[4], pzMetadataString[2]};
	}

}
