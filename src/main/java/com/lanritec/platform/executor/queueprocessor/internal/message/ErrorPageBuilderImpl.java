/*
 * Builder that collects an exception, a description and a timestamp. build then creates the error
 * details page, setting only the values given and always the current node's id. build does not
 * clear the fields, so a second build repeats the same values.
 */
package com.lanritec.platform.executor.queueprocessor.internal.message;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.StackTrace;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Builds the error details page (Embed-QueueErrorDetails) that a failed queue item carries in its
 * pzProcessingErrorDetails list: the exception's stack and message, a description and the time of
 * the error, and the node it failed on.
 */
class ErrorPageBuilderImpl implements ErrorPageBuilder {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	static final String EMBED_QUEUE_ERROR_DETAILS = "Embed-QueueErrorDetails";

	private final PublicAPI api;
	private final LogHelper log;
	private Throwable exception;
	private String description;
	private String errorTimestamp;

	ErrorPageBuilderImpl(PublicAPI api, LogHelper log) {
		this.api = api;
		this.log = log;
	}

	@Override
	public ErrorPageBuilder withException(Throwable exception) {
		this.exception = exception;
		return this;
	}

	@Override
	public ErrorPageBuilder withDescription(String description) {
		this.description = description;
		return this;
	}

	@Override
	public ErrorPageBuilder withErrorTimestamp(String errorTimestamp) {
		this.errorTimestamp = errorTimestamp;
		return this;
	}

	@Override
	public ClipboardPage build() {
		ClipboardPage errorPage = api.createPage(EMBED_QUEUE_ERROR_DETAILS, "");
		if (exception != null) {
			errorPage.putString("pxException", StackTrace.getStackTrace(exception));
			// A null exception message is stored as an empty string, so the property is always
			// present whenever an exception was given.
			errorPage.putString("pxExceptionMessage", exception.getMessage() == null ? "" : exception.getMessage());
		}
		if (description != null) {
			errorPage.putString("pyDescription", description);
		}
		if (errorTimestamp != null) {
			errorPage.putString("pxErrorDateTime", errorTimestamp);
		}
		// The node id comes from the requestor of the PublicAPI, that is, the node running the
		// build.
		errorPage.putString("pxNodeId", api.getRequestor().getNode().getNodeUniqueID());
		// The check avoids turning the page into JSON unless debug logging is on.
		if (log.isDebugEnabled()) {
			log.debug("Queue item error details: %s", errorPage.getJSON(false));
		}
		return errorPage;
	}
}
