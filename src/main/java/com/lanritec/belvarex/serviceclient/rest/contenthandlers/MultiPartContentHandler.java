/*
 * Turns a multipart body into a MultiPartContent by walking it part by part with a Commons
 * FileUpload MultipartStream, parsing each header block into a map, and letting ContentTypeHandler
 * choose a handler for the body. Text parts become TextPart strings, octet-stream parts become
 * FilePart files under tempDirPath, and any other type aborts the read.
 */
package com.lanritec.belvarex.serviceclient.rest.contenthandlers;

import com.lanritec.belvarex.serviceclient.LogHelper;
import com.lanritec.belvarex.serviceclient.ServiceClientConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.fileupload.MultipartStream;

public class MultiPartContentHandler implements IContentHandler<MultiPartContent>{

	private static final String VERSION = "$Id: MultiPartContentHandler.java 165291 2015-11-25 08:44:47Z JordanLee $";

	private static final LogHelper oLog = new LogHelper(MultiPartContentHandler.class);

	private final String boundary;
	private final String tempDirPath;

	/**
	 * @param boundary
	 * @param tempDirPath
	 */
	public MultiPartContentHandler(final String boundary, final String tempDirPath) {
		this.boundary = boundary;
		this.tempDirPath = tempDirPath;
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.serviceclient.rest.contenthandlers.IContentHandler#readContent(java.io.InputStream, java.lang.String)
	 */
	@Override
	public MultiPartContent readContent(InputStream ipStream, String streamCharSet) throws IOException {
		final MultiPartContent content = new MultiPartContent();
		// The boundary bytes use the platform default charset; 4096 is the buffer size, and no
		// progress notifier is passed.
		final MultipartStream stream = new MultipartStream(ipStream, boundary.getBytes(), 4096, null);

		boolean nextPart = stream.skipPreamble();
		while (nextPart) {
			String headers = stream.readHeaders();
			final Map<String, String> headerMap = parseHeaders(headers);
			// addToContent must consume the part body here, because readBoundary expects the
			// stream to stand at the next boundary.
			addToContent(content, stream, headerMap);
			nextPart = stream.readBoundary();
		}

		return content;

	}

	private void addToContent(final MultiPartContent content, final MultipartStream stream, Map<String, String> headerMap)
			throws IOException {
		// A part without a Content-Type header is treated as text/plain, the multipart default.
		final String mimeType = headerMap.get("Content-Type") != null ? headerMap.get("Content-Type") : "text/plain";
		// charset is set whenever a Content-Type value was parsed, either declared or defaulted,
		// so it is null only for parts without one.
		String charSet = headerMap.get("charset");
		String fileName = headerMap.get("filename");
		if (charSet == null) {
			charSet = ServiceClientConstants.DEFAULT_CHARSET.name();
			oLog.debug("Setting to default CharSet {}", charSet);
		}

		// Text is tested first, so application/xml counts as text, and only an exact
		// application/octet-stream reaches the file branch.
		if (ContentTypeHandler.isText(mimeType)) {
			final IContentHandler<String> handler = new TextContentHandler();
			content.addData(new TextPart(handler.readContent(stream, charSet), mimeType));
		} else if (ContentTypeHandler.isFile(mimeType)) {
			final IContentHandler<File> handler = new FileContentHandler(tempDirPath, fileName);
			content.addData(new FilePart(handler.readContent(stream, charSet), mimeType));
		} else {
			// Any other type lands here, e.g. image/png, not only nested multipart; files already
			// written for earlier parts stay in tempDirPath.
			throw new UnsupportedOperationException("Embedded Multipart Content is not suported");
		}
	}

	private Map<String, String> parseHeaders(final String headers) throws IOException {
		final Map<String, String> map = new HashMap<String, String>();
		StringReader stringReader = new StringReader(headers);
		final BufferedReader buffReader = new BufferedReader(stringReader);
		String line = buffReader.readLine();
		while (line != null) {
			parseHeaderLine(line, map);
			line = buffReader.readLine();
		}
		return map;
	}

	private void parseHeaderLine(final String line, Map<String, String> map) {
		if (line.startsWith("Content-Disposition:")) {
			// Example: form-data; name="f"; filename="a.bin" splits into the disposition type,
			// then "f" and "a.bin", which are stored unquoted; this prefix test is case-sensitive,
			// unlike the Content-Type one.
			String[] contentDisposition = line.split("(; name=)|(; filename=)");
			if (contentDisposition.length > 1) {
				map.put("name", removeQuotes(contentDisposition[1].trim()));
			}

			if (contentDisposition.length > 2) {
				map.put("filename", removeQuotes(contentDisposition[2].trim()));
			}

		} else if (line.regionMatches(true, 0, "Content-Type:", 0, "Content-Type:".length())) {
			// Example: Content-Type: text/plain; charset=UTF-8 stores text/plain and UTF-8; with
			// no parameter, the default charset name is stored.
			final String[] cTypes = line.split(":");
			if (cTypes.length > 1) {
				final String[] types = cTypes[1].split(";");
				map.put("Content-Type", removeQuotes(types[0].trim()));
				if (types.length > 1) {
					map.put("charset", removeQuotes(types[1].split("=")[1].trim()));
				} else {
					map.put("charset", ServiceClientConstants.DEFAULT_CHARSET.name());
				}
			}
		}
	}

	private String removeQuotes(String inputStr) {
		if (inputStr.startsWith("\"") && inputStr.endsWith("\"")) {
			return inputStr.substring(1, inputStr.length() - 1);
		} else {
			return inputStr;
		}
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.serviceclient.rest.contenthandlers.IContentHandler#readContent(org.apache.commons.fileupload.MultipartStream, java.lang.String)
	 */
	@Override
	public MultiPartContent readContent(MultipartStream stream, String charSet) throws IOException {
		// addToContent never calls this, since it creates only text and file handlers.
		throw new UnsupportedOperationException();
	}

}
