/*
 * Sorts a mime-type into one of three groups through separate checks that callers run in their own
 * order, and each check logs the type at debug level.
 */
package com.lanritec.belvarex.serviceclient.rest.contenthandlers;

import com.lanritec.belvarex.serviceclient.LogHelper;

/**
 *
 * ContentTypeHandler.java Categorizes a mime-type as FILE, MULTIPART or TEXT
 * content, so that the matching action can be taken on that content.
 *
 */
public class ContentTypeHandler {

	private static final String VERSION = "$Id: ContentTypeHandler.java 165291 2015-11-25 08:44:47Z JordanLee $";

	private static final LogHelper oLog = new LogHelper(ContentTypeHandler.class);

	private ContentTypeHandler() {

	}

	public static boolean isText(final String mimeType) {
		oLog.debug("isText:Mime Type {} ", mimeType);
		// Text means a text prefix, or xml or json anywhere in the type, e.g. application/json or
		// application/soap+xml; a null type throws here.
		if (mimeType.startsWith("text") || mimeType.contains("xml")
				|| mimeType.contains("json")) {
			return true;
		}
		return false;
	}

	public static boolean isFile(final String mimeType) {
		oLog.debug("isFile:Mime Type {} ", mimeType);
		// An exact, case-sensitive match; a null type gives false.
		if ("application/octet-stream".equals(mimeType)) {
			return true;

		}
		return false;
	}

	public static boolean isMultiPart(final String mimeType) {
		oLog.debug("isMultiPart:Mime Type {} ", mimeType);
		if ("multipart/form-data".equals(mimeType)) {
			return true;
		}
		return false;
	}

}
