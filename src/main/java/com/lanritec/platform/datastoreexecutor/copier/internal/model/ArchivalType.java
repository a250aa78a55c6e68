/*
 * Enumerates archival kinds; the single CASE constant stores its name as a string.
 */
package com.lanritec.platform.datastoreexecutor.copier.internal.model;

public enum ArchivalType {

	CASE("CASE");
	private final String archivalType;

	ArchivalType(String archivalType) {
		this.archivalType = archivalType;
	}
}
