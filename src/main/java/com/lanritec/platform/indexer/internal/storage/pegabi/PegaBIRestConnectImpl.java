/*
 * Calls the BI system's REST endpoints through the data provider's BI connector and reads or
 * annotates the clipboard page that comes back. Every URL starts from a dynamic system setting,
 * and application-scoped paths add the product name of the current thread's Application page, both
 * read fresh per call. Publish and health responses are post-processed into message properties, a
 * successful unpublish also deletes the stored published-model row by native SQL, and login
 * returns a token read from the thread's parameters after the connector call.
 */
package com.lanritec.platform.indexer.internal.storage.pegabi;

import com.google.common.annotations.VisibleForTesting;
import com.google.gson.GsonBuilder;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.data.external.PRExecProviderForModules;
import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.priv.database.sqlgen.NativeSQL;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.indexer.storage.pegabi.PegaBIRestConnectAPI;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import javax.inject.Inject;

/**
 * Implementation of REST calls to Pega BI system.
 */
public class PegaBIRestConnectImpl implements PegaBIRestConnectAPI {

	private static final String VERSION = ModuleVersion.register("$Id: PegaBIRestConnectImpl.java $");
	private static final LogHelper oLog = new LogHelper("PegaBIRestConnect");

	private static final String HTTP_POST = "POST";
	private static final String HTTP_GET = "GET";
	private static final String HTTP_DELETE = "DELETE";

	private PRExecProviderForModules execProvider;
	private PRDataProviderForModules dataProvider;
	/**
	 * Gives access to the current request thread; the injected constructor uses
	 * ThreadContainer::get, while the second constructor accepts any other source.
	 */
	private final Supplier<PRThread> threadSupplier;

	@Inject
	public PegaBIRestConnectImpl (PRExecProviderForModules execProviderForModules, PRDataProviderForModules dataProviderForModules) {
		this(execProviderForModules, dataProviderForModules, ThreadContainer::get);
	}

	public PegaBIRestConnectImpl(PRExecProviderForModules execProviderForModules, PRDataProviderForModules dataProviderForModules, Supplier<PRThread> threadSupplier) {
		this.execProvider = execProviderForModules;
		this.dataProvider = dataProviderForModules;
		// Only the thread supplier is null-checked, so a null supplier fails here rather than at
		// the first call that needs the thread.
		this.threadSupplier = Objects.requireNonNull(threadSupplier);
	}

	@Override
	public ClipboardPage publish(String json) {
		// For URL base U and product name P the request goes to
		// U/api/v2/pega/applications/P/data-model/publish.
		String publishEndPoint = getPegaBIURL() + "/api/v2/pega/applications/" + getAppId() + "/data-model/publish";
		// Null headers: publish sends no extra request headers beyond what the connector adds.
		ClipboardPage response = dataProvider.invokeBIConnector(publishEndPoint, json, HTTP_POST, null);
		return processPublishResponse(response);
	}

	@Override
	public String getLoginToken(String json, String pegaBIToken) {
		String loginEndPoint = getPegaBIURL() + "/api/v2/login/pega";

		Map<String, String> reqHeadersMap = new HashMap<>();
        reqHeadersMap.put("X-PegaBI-User-Token", pegaBIToken);

		// The connector's response page is discarded; the result is read from the current thread's
		// PegaBIToken parameter, so the call and the read must happen on the same thread.
		dataProvider.invokeBIConnector(loginEndPoint, json, HTTP_POST, reqHeadersMap);

		return threadSupplier.get().getPublicAPI().getParamValue("PegaBIToken");
	}

	@Override
	public ClipboardPage unPublish() {
		String publishEndPoint = getPegaBIURL() + "/api/v2/pega/applications/" + getAppId() + "/data";
		ClipboardPage response = dataProvider.invokeBIConnector(publishEndPoint, null, HTTP_DELETE, null);

		// The stored model row is deleted only when the response code is the string 200; any other
		// or missing code leaves it, and the raw response is returned either way.
		if ("200".equals(response.getString("pyHTTPResponseCode")))
			deletePublishedDataModel();

		return response;
	}

	@Override
	public ClipboardPage checkBIHealth() {
		String healthEndPoint = getPegaBIURL() + "/api/v2/health";
		ClipboardPage response = dataProvider.invokeBIConnector(healthEndPoint, null, HTTP_GET, null);
		return processHealthResponse(response);
	}

	@Override
	public ClipboardPage getBIIndexStats() {
		String indexStatsEndPoint = getPegaBIURL() + "/api/v2/pega/applications/" + getAppId() + "/entity-stats";
		return dataProvider.invokeBIConnector(indexStatsEndPoint, null, HTTP_GET, null);
	}

	@Override
	public ClipboardPage logout(String pegaBIToken) {
		String logoutEndPoint = getPegaBIURL() + "/api/v2/logout/pega";

		Map<String, String> reqHeadersMap = new HashMap<>();
		reqHeadersMap.put("X-PegaBI-User-Token", pegaBIToken);

		return dataProvider.invokeBIConnector(logoutEndPoint, null, HTTP_POST, reqHeadersMap);
	}

	/* Processes the health response and sets status and message properties based on response */
	@VisibleForTesting
	ClipboardPage processHealthResponse(ClipboardPage response) {

		// These defaults stay for any non-200 response: status NotAvailable and the connector's
		// own status message.
		String status = "NotAvailable";
		String message = response.getString("pyStatusMessage");

		// On 200 the raw JSON body supplies both values, so a body with status S and message M
		// gives pyStatus S and pyMessage M.
		if ("200".equals(response.getString("pyHTTPResponseCode"))) {
			Map<String, Object> jsonResponse = buildJsonMap(response.getString("pyRawMessage"));
			status = jsonResponse.get("status").toString();
			message = jsonResponse.get("message").toString();
		}
		response.putString("pyStatus", status);
		response.putString("pyMessage", message);
		return response;
	}

	/* Deletes the published model page using native SQL */
	@VisibleForTesting
	void deletePublishedDataModel() {
		// Deletes rows of the published-model class whose pyAppName equals the current product
		// name, with filter A as the only condition.
		INativeSQLBuilder queryBuilder = dataProvider.getNativeSQLBuilder();

		try {
			queryBuilder.deleteFromClass("System-BI-PublishedDataModel").where(NativeSQL.filter("A", "pyAppName", OperatorType.EQ, getAppId(), true)).filterLogic("A");
		}
		catch (Exception e) {
			oLog.error("Exception while creating native sql builder for deleting published data model page", e);
		}

		// A single result entry is logged as a successful delete; other result sizes produce no
		// log line.
		List<StringMap> results = dataProvider.executeNativeSQL(queryBuilder);
		if (results.size() == 1)
			oLog.debug("Published data model page has been successfully deleted from System-BI-PublishedDataModel table during unpublish operation");
	}

	/* Processes the publish response and sets message and code properties based on response */
	@VisibleForTesting
	ClipboardPage processPublishResponse(ClipboardPage response) {
		// Only failed publishes are annotated; a missing message or code key in the error JSON
		// becomes an empty string, so both properties are set on every non-200 response.
		if (!"200".equals(response.getString("pyHTTPResponseCode"))) {
			Map<String, Object> jsonResponse = buildJsonMap(response.getString("pyRawMessage"));
			String message = jsonResponse.get("message") != null ? jsonResponse.get("message").toString() : "";
			String code = jsonResponse.get("code") != null ? jsonResponse.get("code").toString() : "";
			response.putString("pyMessage", message);
			response.putString("pyCode", code);
		}

		return response;
	}

	/* Returns the system settings */
	private SystemSettings getSystemSettings() {
		return execProvider.getSystemSettings();
	}

	@VisibleForTesting
	String getPegaBIURL(){ return getSystemSettings().getDynamic("Pega-Reporting", "PegaBISystemURL"); }

	@VisibleForTesting
	String getAppId() {
		// Product name of the thread's Application page; it names the application in every
		// app-scoped path and in the delete filter.
		return threadSupplier.get().getPublicAPI().findPage("Application").getString("pyProductName");
	}

	private Map<String, Object> buildJsonMap(String json) {
		// A new Gson instance parses the body into a map, using the type reported by the helper
		// object.
		return new GsonBuilder().create().fromJson(json, new PegaBIRestConnectImplClosure(this).getType());
	}
}
