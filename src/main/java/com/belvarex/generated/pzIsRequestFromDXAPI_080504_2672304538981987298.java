/*
 * Decides whether the current request came through the API by reading the pxReqPathInfo and
 * pxReqPathInfoReal properties of the pxRequestor page. The static method gets the thread's
 * PublicAPI and hands it to a local class, RequestType, which splits the test into two steps.
 * invoke boxes the result. Without a current thread it throws.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRAppRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class pzIsRequestFromDXAPI_080504_2672304538981987298 extends pega_api_pzserviceapi implements Function {

	private static final LogHelper oLog = new LogHelper(pega_api_pzserviceapi.class);

	public Object invoke(Object[] params) throws Exception {

		boolean pzReturnValue = pzIsRequestFromDXAPI08_05_04();
		return Boolean.valueOf(pzReturnValue);
	}

	public static final boolean pzIsRequestFromDXAPI08_05_04() {
		PublicAPI tools = null;
		PRThread thisThread = ThreadContainer.get();
		if (thisThread != null) {

			tools = thisThread.getPublicAPI();

			// The local class holds its own tools reference, set to the outer value by its
			// constructor.
			class RequestType {
				PublicAPI tools = null;

				RequestType(PublicAPI tools) {
					this.tools = tools;
				}

				boolean isRequestFromAPI() {
					boolean isRequestFromAPI = false;
					// The pxRequestor page must exist; each property is then either absent or has
					// a string value.
					ClipboardPage pxRequestor = tools.findPage("pxRequestor");
					ClipboardProperty pxReqPathInfo = pxRequestor.getIfPresent("pxReqPathInfo");
					ClipboardProperty pxReqPathInfoReal = pxRequestor.getIfPresent("pxReqPathInfoReal");
					// The result is true exactly when pxReqPathInfo is absent or non-empty, and
					// pxReqPathInfoReal is absent or empty. For example, "abc" with "" gives true,
					// and "abc" with "xyz" gives false. An empty pxReqPathInfo gives false
					// whatever pxReqPathInfoReal holds.
					if (pxReqPathInfo != null) {
						if (pxReqPathInfo.getStringValue().isEmpty()) {
							isRequestFromAPI = false;
						} else {
							isRequestFromAPI = hasPathInfoReal(pxReqPathInfoReal);
						}

					} else {
						isRequestFromAPI = hasPathInfoReal(pxReqPathInfoReal);
					}
					return isRequestFromAPI;
				}

				boolean hasPathInfoReal(ClipboardProperty pxReqPathInfoReal) {
					boolean isRequestFromAPI = false;
					// An absent or empty pxReqPathInfoReal counts as an API request; any non-empty
					// value, such as "xyz", gives false.
					if (pxReqPathInfoReal != null) {
						if (pxReqPathInfoReal.getStringValue().isEmpty()) {
							isRequestFromAPI = true;
						} else {
							isRequestFromAPI = false;
						}

					} else {
						isRequestFromAPI = true;
					}
					return isRequestFromAPI;
				}
			}
			return new RequestType(tools).isRequestFromAPI();

		} else {
			// A missing thread raises PRAppRuntimeException rather than returning false.
			throw new PRAppRuntimeException("Pega-RULES", 0.0D, "Unable to obtain current thread");
		}
	}

	private static final String[] pzMetadataString = { "pzIsRequestFromDXAPI",
			"RULE-UTILITY-FUNCTION PZSERVICEAPI PZISREQUESTFROMDXAPI--() #20210120T070840.699 GMT", "08-05-04",
			"20210120T070840.699 GMT", "Pega-API", "Final" };

	public final String[] pzGetMetaData() {
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion() {
		// Builds a new array on each call holding the fifth and then the third metadata entry.
		return new String[] { pzMetadataString[4], pzMetadataString[2] };
	}

}
