/*
 * Contract for one part of a multipart body: its name, its content type and a named
 * Content-Disposition attribute.
 */
package com.lanritec.belvarex.integration.engine.external;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface Part {
	
	public static final String VERSION = ModuleVersion.register("$Id$");
	
	public String getName();
	
	public String getContentType();

	public String getContentDisposition(String attributeName);

}
