/*
 * Decodes a whole body into a String. Either overload first buffers every byte in memory, from a
 * plain stream or from the current multipart part body, and then decodes the bytes with the given
 * charset name through readBytes.
 */
package com.lanritec.belvarex.serviceclient.rest.contenthandlers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.fileupload.util.Streams;

/**
 * Reads the stream and converts the data into String.
 */
public class TextContentHandler implements IContentHandler<String> {

	private static final String VERSION = "$Id: TextContentHandler.java 165291 2015-11-25 08:44:47Z JordanLee $";

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.lanritec.belvarex.serviceclient.rest.contenthandlers.IContentHandler
	 * #readContent(java.io.InputStream, java.lang.String)
	 */
	@Override
	public String readContent(final InputStream stream, String charSet) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			Streams.copy(stream, bos, false); // copy data and close stream
			// Decoding starts only after the full copy, so multi-byte characters split across
			// reads stay intact.
			return readBytes(bos.toByteArray(), charSet);
		} finally {
			bos.close();
		}

	}

	private String readBytes(final byte[] bytes, String charSet) throws UnsupportedEncodingException {
		// An unknown charset name throws UnsupportedEncodingException, and a null name throws
		// NullPointerException.
		return new String(bytes, charSet);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.lanritec.belvarex.serviceclient.rest.contenthandlers.IContentHandler
	 * #readContent
	 * (org.apache.commons.fileupload.MultipartStream, java.lang.String)
	 */
	@Override
	public String readContent(final MultipartStream stream, String charSet) throws IOException {
		// Reads only the current part's body up to the next boundary, leaving the multipart stream
		// positioned for readBoundary.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			// copy data
			stream.readBodyData(bos);
			return readBytes(bos.toByteArray(), charSet);
		} finally {
			bos.close();
		}

	}

}
