package com.lanritec.belvarex.serviceclient.rest.contenthandlers;

/**
 * Each and every part of the {@link MultiPartContent}, includes an exact
 * copy of the part(Not aggregated part) and the MimeType of the part.
 * ResponsePart will be inherited by the two classes.
 * {@link com.lanritec.belvarex.serviceclient.rest.contenthandlers.FilePart}
 * {@link com.lanritec.belvarex.serviceclient.rest.contenthandlers.TextPart}
 *
 * @param <T>
 */
public abstract class ResponsePart<T> {

	private static final String VERSION = "$Id: ResponsePart.java 165291 2015-11-25 08:44:47Z JordanLee $";

	private final T data;
	private final String mimeType;

	/**
	 * The data and mimeType are stored as given; null values are not rejected.
	 */
	public ResponsePart(final T data, final String mimeType) {
		this.data = data;
		this.mimeType = mimeType;
	}

	/**
	 * @return the data
	 */
	public T getData() {
		return data;
	}

	/**
	 * @return the mimeType
	 */
	public String getMimeType() {
		return mimeType;
	}

}
