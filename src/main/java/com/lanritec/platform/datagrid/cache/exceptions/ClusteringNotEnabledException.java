package com.lanritec.platform.datagrid.cache.exceptions;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Checked exception for cache work that needs clustering when clustering is off.
 */
public class ClusteringNotEnabledException extends Exception {
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs an {@code ClusteringNotEnabledException} with a provided
	 * detail message.
	 *
	 * @param message
	 *            the detail message
	 */
	public ClusteringNotEnabledException(String message) {
		super(message);
	}

	/**
	 * Constructs an {@code ClusteringNotEnabledException} with a default
	 * message: "Clustering is not enabled".
	 */
	public ClusteringNotEnabledException() {
		this("Clustering is not enabled");
	}
}
