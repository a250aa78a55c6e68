/*
 * Mutable holder of a data page name and two packaging flags, with value equality over all three
 * fields.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.cache;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.packaging.ICachedDataPageInfo;

import java.util.Objects;

/**
 * A data page that a full sync packages per user ("private data") rather than in the shared
 * common package, with how it is to be packaged. Equal by name and kind, so the set of private
 * pages holds each page once.
 */
public class CachedDataPageInfo implements ICachedDataPageInfo {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private String dataPageName;
	private boolean parameterizedDataPage;
	private boolean largeDataPage;

	@Override
	public String getDataPageName() {
		return dataPageName;
	}

	@Override
	public void setDataPageName(String value) {
		dataPageName = value;
	}

	@Override
	public boolean isParameterizedDataPage() {
		return parameterizedDataPage;
	}

	@Override
	public void setParameterizedDataPage(boolean value) {
		parameterizedDataPage = value;
	}

	@Override
	public boolean isLargeDataPage() {
		return largeDataPage;
	}

	@Override
	public void setLargeDataPage(boolean isLargeDataPage) {
		largeDataPage = isLargeDataPage;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CachedDataPageInfo)) {
			return false;
		}
		CachedDataPageInfo other = (CachedDataPageInfo) o;
		// All three fields take part, so the same page name with different flags is a distinct
		// entry. For example, a page recorded once as parameterized and once as not is held twice
		// in a set.
		return Objects.equals(dataPageName, other.dataPageName) && parameterizedDataPage == other.parameterizedDataPage
				&& largeDataPage == other.largeDataPage;
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields as equals, which HashSet relies on. Changing a field after
		// the object is added to a set leaves the entry under its old hash, so set the fields
		// before adding it.
		return Objects.hash(dataPageName, parameterizedDataPage, largeDataPage);
	}
}
