/*
 * Holds a File produced from one part together with its mime type; toString gives e.g.
 * MimeType=application/octet-stream;Data= followed by the file's path.
 */
package com.lanritec.belvarex.serviceclient.rest.contenthandlers;

import java.io.File;

public class FilePart extends ResponsePart<File> {

	private static final String VERSION = "$Id: FilePart.java 165291 2015-11-25 08:44:47Z JordanLee $";

	public FilePart(final File data, final String mimeType) {
		super(data, mimeType);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("MimeType=");
		sb.append(getMimeType());
		sb.append(";Data=");
		sb.append(getData());
		return sb.toString();
	}

}
