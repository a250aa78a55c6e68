/*
 * Empty Serializable base for remote request types; it holds no data of its own, and subclasses
 * such as NodeCancelReindexingRequest add the fields they serialize.
 */
package com.lanritec.platform.pegasearch.clustermanager.internal.remote;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * Top level request class which should be extended.
 * 
 */

public class FTSRemoteRequest implements Serializable {
	private static final String VERSION = ModuleVersion.register("$Id: FTSRemoteRequest.java 139441 2015-06-10 05:38:45Z jdoe $");
	private static final long serialVersionUID = -897605915736164308L;
}
