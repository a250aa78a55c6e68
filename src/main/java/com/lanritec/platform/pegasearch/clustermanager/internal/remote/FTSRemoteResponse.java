package com.lanritec.platform.pegasearch.clustermanager.internal.remote;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * Top level response. SubClass should return this as the response
 *
 */

public class FTSRemoteResponse implements Serializable {
	private static final String VERSION = ModuleVersion.register("$Id: FTSRemoteResponse.java 139441 2015-06-10 05:38:45Z jdoe $");
	/**
	 * Fixed so responses deserialize on the receiving node; subclasses declare their own UID for
	 * the same reason.
	 */
	private static final long serialVersionUID = 1221977001971358201L;
}
