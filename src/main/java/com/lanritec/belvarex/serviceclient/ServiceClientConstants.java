/*
 * Holds the charset the service client uses to encode requests and to decode responses that name
 * no charset.
 */
package com.lanritec.belvarex.serviceclient;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Constants shared by the service client's requests and response parsing.
 */
public final class ServiceClientConstants {

	/** the charset of text sent, and of text received without a charset in its Content-Type */
	public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

	/**
	 * Private, so the class is never instantiated.
	 */
	private ServiceClientConstants() {
	}
}
