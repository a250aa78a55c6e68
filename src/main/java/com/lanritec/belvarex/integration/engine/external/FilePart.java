/*
 * Declares what a file field of a multipart request exposes beyond the common part contract: its
 * file name and raw content bytes.
 */
package com.lanritec.belvarex.integration.engine.external;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A file field of a multipart request (PegaMultipartEntity): the file's name and content.
 */
public interface FilePart extends Part {
	public static final String VERSION = ModuleVersion.register("$Id$");

	public String getFileName();

	public byte[] getValue();
}
