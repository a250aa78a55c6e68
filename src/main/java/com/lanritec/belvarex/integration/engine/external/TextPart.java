/*
 * Declares what a text field of a multipart request exposes beyond the common part contract: its
 * value and the charset used to send it.
 */
package com.lanritec.belvarex.integration.engine.external;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A text field of a multipart request (PegaMultipartEntity): its value and the charset it is sent in.
 */
public interface TextPart extends Part {
	public static final String VERSION = ModuleVersion.register("$Id$");

	public String getValue();

	public String getCharset();
}
