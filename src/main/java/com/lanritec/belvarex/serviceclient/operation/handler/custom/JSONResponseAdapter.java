/*
 * Converts a JSON response into a Page, recursing through nested objects and arrays. A response
 * that does not parse yields a page holding only an error message, made of the parser's message
 * and the raw text.
 */
package com.lanritec.belvarex.serviceclient.operation.handler.custom;

import com.lanritec.belvarex.serviceclient.LogHelper;
import com.lanritec.belvarex.serviceclient.response.IResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a JSON service response into a {@link Page}: a nested object becomes an embedded page, an
 * array of objects a list of pages, any other array a list of text values, and every other value
 * its text. Null values and empty arrays are left out.
 */
public class JSONResponseAdapter extends AbstractResponseAdapter {

	private static final LogHelper oLog = new LogHelper(JSONResponseAdapter.class);
	public static final String MSG_ERROR_PARSING_JSON_RESPONSE = "Error Parsing JSON response";

	@Override
	public Page getResponseAsMapInner(IResponse response) {

		Page responseMap = new Page();

		String responseMessage = response.getResponseAsString();

		try {

			// The whole response must be one JSON object; a top-level array or plain text throws
			// and takes the error path.
			responseMap = toPage(new JSONObject(responseMessage));

		} catch (JSONException ex) {

			oLog.error(MSG_ERROR_PARSING_JSON_RESPONSE, ex);
			responseMap.add(ResponseConstants.PY_ERROR_MESSAGE, ex.getMessage() + "\n" + responseMessage);
		}

		return responseMap;
	}

	private static Page toPage(JSONObject object) {
		Page page = new Page();
		for (String name : object.keySet()) {
			Object value = object.get(name);
			if (value instanceof JSONObject) {
				page.add(name, toPage((JSONObject) value));
			} else if (value instanceof JSONArray) {
				JSONArray array = (JSONArray) value;
				if (array.length() == 0) {
					// an empty array reads as absent, whether it would hold pages or text values
					continue;
				}
				// The first element alone decides the list kind. If it is an object, every later
				// element must be one too, or getJSONObject throws JSONException and the whole
				// response falls to the error page.
				if (array.get(0) instanceof JSONObject) {
					Page[] pages = new Page[array.length()];
					for (int i = 0; i < pages.length; i++) {
						pages[i] = toPage(array.getJSONObject(i));
					}
					page.add(name, pages);
				} else {
					String[] values = new String[array.length()];
					for (int i = 0; i < values.length; i++) {
						// Null elements stay null inside the list, unlike null properties, which
						// are dropped; 3 and true become "3" and "true".
						values[i] = array.isNull(i) ? null : String.valueOf(array.get(i));
					}
					page.add(name, values);
				}
			} else if (value != JSONObject.NULL) {
				page.add(name, String.valueOf(value));
			}
		}
		return page;
	}
}
