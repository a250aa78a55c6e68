/*
 * Holds one large data page's name, its index property list and a mutable flag that isSearchSource
 * reports. ConfigParser builds these from white-list rows marked LDP and collects them in a
 * LinkedHashSet, where equality by name alone keeps only the first row for each page.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.packaging.ILargeDataPageDefinition;

import java.util.Objects;

/**
 * A large data page to be packaged for the client: its name, the properties the client indexes
 * it by, and whether the client may use it natively (search, native lists). Two definitions of the
 * same page are equal, so a set of them holds each page once.
 */
public class LargeDataPageDefinition implements ILargeDataPageDefinition {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final String name;
	/**
	 * Never null: the one-argument constructor keeps this empty string, and the two-argument one
	 * maps a null list to it.
	 */
	private String indices = "";
	private boolean naiveAllowed;

	public LargeDataPageDefinition(String name) {
		this.name = name;
	}

	public LargeDataPageDefinition(String name, String indices) {
		this.name = name;
		this.indices = indices == null ? "" : indices;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getIndices() {
		return indices;
	}

	/**
	 * A page the client may use natively is a search source.
	 */
	@Override
	public boolean isSearchSource() {
		return naiveAllowed;
	}

	public void setNaiveAllowed(boolean naiveAllowed) {
		this.naiveAllowed = naiveAllowed;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Matches any ILargeDataPageDefinition, not only this class, and compares names only, so
		// indices and naiveAllowed play no part; hashCode uses the same name so equal objects hash
		// alike.
		if (!(o instanceof ILargeDataPageDefinition)) {
			return false;
		}
		return Objects.equals(name, ((ILargeDataPageDefinition) o).getName());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}

	@Override
	public String toString() {
		return "LargeDataPageDefinition[" + name + ", " + indices + ", " + naiveAllowed + "]";
	}
}
