/*
 * Holds one decoded text part with its mime type; toString gives e.g. MimeType=text/plain;Data=
 * followed by the whole text, however long.
 */
package com.lanritec.belvarex.serviceclient.rest.contenthandlers;

public class TextPart extends ResponsePart<String> {

	private static final String VERSION = "$Id: TextPart.java 165291 2015-11-25 08:44:47Z JordanLee $";

	public TextPart(final String text, final String mimeType) {
		super(text, mimeType);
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
