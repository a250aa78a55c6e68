package com.lanritec.belvarex.serviceclient.rest.contenthandlers;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.fileupload.MultipartStream;

/**
 *
 * The Interface IContentHandler reads the data from the stream based on the type of the
 * return type that we required. It can read normal stream or multipart stream.
 *
 * @param <T>
 */
public interface IContentHandler<T> {

	String VERSION = "$Id: IContentHandler.java 165291 2015-11-25 08:44:47Z JordanLee $";

	/**
	 * Read Content from a normal stream using the character set passed
	 *
	 * @param stream the stream
	 * @param charSet the character set
	 *
	 * @return the type T
	 *
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	T readContent(InputStream stream, String charSet) throws IOException;

	/**
	 * Read Content from a multi-part stream using the character set passed
	 *
	 * @param stream  the stream
	 * @param charSet the character set
	 *
	 * @return the type T
	 *
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	T readContent(MultipartStream stream, String charSet) throws IOException;
}
