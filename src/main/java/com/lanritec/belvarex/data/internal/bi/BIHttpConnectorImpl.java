/*
 * Sends indexing payloads to a BI service over HTTP by posting through the engine's data layer,
 * then wraps the reply code and raw body in a BIHttpResponse.
 */
package com.lanritec.belvarex.data.internal.bi;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.search.external.bi.BIHttpConnector;

import java.io.IOException;

public class BIHttpConnectorImpl implements BIHttpConnector
{
	private static final String VERSION = ModuleVersion.register("$Id: BIHttpConnectorImpl.java $");

	@Override
	public int id()
	{
		return 2;
	}

	@Override
	public boolean isActive()
	{
		return true;
	}
	
	@Override
	public BIHttpResponse sendIndexingRequest(String appId, String teamId, String jsonPayload) throws IOException
	{
		// The response code arrives as a string property and is parsed to int, so a non-numeric
		// value throws NumberFormatException.
		ClipboardPage response =PREngineProvider.getData().invokeBIConnector(getBIIndexingEndPoint(appId),  jsonPayload, "POST", null);
        return new BIHttpResponse(Integer.parseInt(response.getString("pyHTTPResponseCode")),
        		                  response.getString("pyRawMessage"));
	}

	private String getBIIndexingEndPoint(String appId)
	{
		String biUrl = PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-Reporting", "PegaBISystemURL");
        // A base URL setting of base and an appId of A1 give
        // base/api/v2/pega/applications/A1/data.
        return biUrl + "/api/v2/pega/applications/" + appId+ "/data"; 
	}
}
