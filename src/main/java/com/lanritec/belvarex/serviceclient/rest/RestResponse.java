/*
 * Turns an Apache HttpResponse into an IResponse entirely inside the constructor, reading status,
 * locale, headers and then the entity, in that order. Text replies become the body text. Multipart
 * replies are split by MultiPartContentHandler into text parts, of which the first is kept as the
 * body, and file parts, whose files become attachments. Any other content type leaves both body
 * and attachments empty.
 */
package com.lanritec.belvarex.serviceclient.rest;

import com.lanritec.belvarex.serviceclient.ExecutionStatus;
import com.lanritec.belvarex.serviceclient.LogHelper;
import com.lanritec.belvarex.serviceclient.ServiceClientConstants;
import com.lanritec.belvarex.serviceclient.operation.IOperation;
import com.lanritec.belvarex.serviceclient.response.IResponse;
import com.lanritec.belvarex.serviceclient.rest.contenthandlers.ContentTypeHandler;
import com.lanritec.belvarex.serviceclient.rest.contenthandlers.FilePart;
import com.lanritec.belvarex.serviceclient.rest.contenthandlers.IContentHandler;
import com.lanritec.belvarex.serviceclient.rest.contenthandlers.MultiPartContent;
import com.lanritec.belvarex.serviceclient.rest.contenthandlers.MultiPartContentHandler;
import com.lanritec.belvarex.serviceclient.rest.contenthandlers.TextContentHandler;
import com.lanritec.belvarex.serviceclient.rest.contenthandlers.TextPart;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.ContentType;

class RestResponse implements IResponse {

	private static final String VERSION = "$Id: RestResponse.java 165291 2015-11-25 08:44:47Z DeveloperOne $";
	private static final LogHelper oLog = new LogHelper(RestResponse.class);
	/**
	 * True only for status 200; set by parseStatus.
	 */
	private boolean success;
	private List<File> attachments = new ArrayList<>();
	private Map<String, String> headers = new HashMap<>();
	private Locale locale;
	private int statusCode;
	private String statusMessage;
	private ProtocolVersion protocolVersion;
	private HttpEntity entity;
	private final AbstractRestRequest request;
	private final String systemName;
	/**
	 * Stays null when the reply has neither a text body nor a multipart body with text parts; the
	 * getters then return empty strings.
	 */
	private TextPart textPart = null;

	public RestResponse(HttpResponse response, AbstractRestRequest request) throws IOException {
		this.request = request;
		this.systemName = request.operation().systemName();
		parseResponse(response);
	}

	private void parseResponse(HttpResponse response) throws IOException {
		oLog.info("{}: Parsing response", this.systemName);
		// Status is parsed first because the failure log at the end relies on success and the
		// status line. A missing Content-Type or boundary in parseEntities aborts construction
		// before that log.
		parseStatus(response);
		parseLocale(response);
		parseHeaders(response);
		parseEntities(response);
		if (!isSuccess()) {
			// Non-200 replies are still fully parsed and returned; this only logs the request id,
			// URL and status line.
			oLog.error("{}: Error while executing request {} using URL {}  {}", this.systemName, request.requestId(), request.url(), getStatusMessage());
		}
	}

	private void parseEntities(HttpResponse response) throws IOException {
		entity = response.getEntity();
		ContentType contentType = ContentType.get(entity);
		// Without a Content-Type neither the charset nor the handler can be chosen, so
		// construction fails with IllegalStateException instead of producing a response.
		if (contentType == null) {
			oLog.error("{}: Error parsing response from request {} using URL {}: no Content-Type header found", this.systemName, request.requestId(), request.url());
			throw new IllegalStateException("Response does not contain Content-Type header.  The URL " + request.url() + " may be invalid");
		}
		String mimeType = contentType.getMimeType();
		Charset contentCharSet = contentType.getCharset();
		oLog.debug("{}: MimeType {} CharSet {}", this.systemName, mimeType, ((contentCharSet != null) ? contentCharSet.name() : null));
		String charSet = null;
		// A Content-Type without a charset parameter, such as plain text/plain, is read with the
		// client's default charset.
		if (contentCharSet == null) {
			charSet = ServiceClientConstants.DEFAULT_CHARSET.name();
			oLog.debug("Setting to default CharSet {}", charSet);
		} else {
			charSet = contentCharSet.name();
		}
		oLog.info("{}: Parsing content of type {}", this.systemName, contentType);
		if (ContentTypeHandler.isText(mimeType)) {
			IContentHandler<String> textHandler = new TextContentHandler();
			// The whole text entity is read into memory here, decoded with the resolved charset.
			textPart = new TextPart(textHandler.readContent(entity.getContent(), charSet), mimeType);
			oLog.debug("{}: response {}", this.systemName, textPart);
		} else if (ContentTypeHandler.isMultiPart(mimeType)) {
			String boundary = getBoundary(response);
			// The boundary is taken from the raw Content-Type header and passed, together with the
			// request's temp directory path, to the handler that splits the stream.
			IContentHandler<MultiPartContent> multiPartHandler = new MultiPartContentHandler(boundary, request.tempDirPath());
			MultiPartContent content = multiPartHandler.readContent(entity.getContent(), charSet);
			
			// Only the first text part becomes the body. For example, with three text parts, part
			// 0 is kept and parts 1 and 2 are only logged.
			if (!(content.getTextData().isEmpty())) {
				textPart = content.getTextData().get(0);
				if (content.getTextData().size() > 1) {
					oLog.info("{}: Considering only first entry and ignoring rest ", this.systemName);
					oLog.info("{}: Remaining Responses ", this.systemName);
					for (int index = 1; index < content.getTextData().size(); index++) {
						oLog.info("{}: {}", this.systemName, content.getTextData().get(index));
					}
				}
			} else {
				textPart = null;
			}
			
			addToAttachmentsList(content.getFileData());
			oLog.debug("{}: response {}", this.systemName, textPart);
			oLog.debug("{}: attachments {}", this.systemName, attachments);
		}
	}

	private void addToAttachmentsList(List<FilePart> fileData) {
		for (FilePart filePart : fileData) {
			attachments.add(filePart.getData());
		}
	}

	private String getBoundary(HttpResponse response) throws IOException {
		// Reads the first Content-Type header. For multipart/mixed; boundary=abc it returns abc;
		// without a boundary parameter it throws IOException, which aborts construction.
		Header header = response.getFirstHeader("Content-Type");
		HeaderElement[] headerElements = header.getElements();
		for (HeaderElement headerElement : headerElements) {
			NameValuePair pair = headerElement.getParameterByName("boundary");
			if ((pair != null) && (pair.getValue() != null)) {
				return pair.getValue();
			}
		}
		throw new IOException("No boundary found");
	}

	private void parseLocale(HttpResponse response) {
		this.locale = response.getLocale();
	}

	private void parseHeaders(HttpResponse response) {
		Header[] httpHeaders = response.getAllHeaders();
		for (Header header : httpHeaders) {
			// A header name that repeats keeps only its last value in this map.
			headers.put(header.getName(), header.getValue());
			oLog.debug("{}: Http header Key|Value {}|{}", this.systemName, header.getName(), header.getValue());
		}
		oLog.info("{}: Parsing response of length {}", this.systemName, headers.get(HttpHeaders.CONTENT_LENGTH));
	}

	private void parseStatus(HttpResponse response) {
		statusCode = response.getStatusLine().getStatusCode();
		// statusMessage is the full status line text, such as HTTP/1.1 404 Not Found, and
		// getStatusMessage reports it as is.
		statusMessage = response.getStatusLine().toString();
		this.protocolVersion = response.getStatusLine().getProtocolVersion();
		oLog.debug("{}: Response Status {}", this.systemName, response.getStatusLine());
		// Any other code, including 201 or 204, counts as failure and maps to SERVER_ERROR in
		// getStatus.
		if (statusCode != HttpStatus.SC_OK) {
			success = false;
		} else {
			success = true;
		}
	}

	@Override
	public boolean isSuccess() {
		return success;
	}

	@Override
	public ExecutionStatus getStatus() {
		if (isSuccess()) {
			return ExecutionStatus.SUCCESS;
		} else {
			return ExecutionStatus.SERVER_ERROR;
		}
	}

	@Override
	public List<File> getAttachments() {
		// Callers get read-only views; the backing collections are filled only during
		// construction.
		return Collections.unmodifiableList(attachments);
	}

	@Override
	public Map<String, String> getHeaders() {
		return Collections.unmodifiableMap(headers);
	}

	@Override
	public final String getResponseAsString() {
		if (textPart == null) {
			return "";
		}
		return textPart.getData();
	}

	@Override
	public String getStatusMessage() {
		return statusMessage;
	}

	@Override
	public String getSystemName() {
		return systemName;
	}

	@Override
	public String getResponseStringMimeType() {
		if (textPart == null) {
			return "";
		}
		return textPart.getMimeType();
	}

	@Override
	public IOperation getOperation() {
		// The operation is resolved through the request on each call, so this returns whatever
		// operation the request currently holds.
		return this.request.operation();
	}
}
