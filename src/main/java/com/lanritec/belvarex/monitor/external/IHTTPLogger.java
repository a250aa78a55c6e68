/*
 * Takes note of an HTTP request's method and URI, then of its status and byte-encoded content
 * type, and can stop logging.
 */
package com.lanritec.belvarex.monitor.external;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface IHTTPLogger
{
	public static final String VERSION = ModuleVersion.register("$Id: IHTTPLogger.java 28680 2012-06-04 11:39:03Z ChrisLane $");

	public void stopLogging();

	public void noteRequest(String method, String request_uri);

	public void noteResponse(int status, byte[] contentType);
}
