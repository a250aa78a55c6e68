/*
 * Holds one parsed XML element or attribute for the SAX handlers in this package: either a text
 * value or a page entry marked by isPage with its context key, plus the node's namespace URI, an
 * occurrence count and an actual-entry flag. The handlers create it when a node starts, append
 * text through setValue and raise the count when a path repeats.
 */
package com.lanritec.belvarex.priv.integration.xml;

import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;

import java.io.Serializable;

class PRPCProperty implements Serializable {

	private static final long serialVersionUID = 1L;
	public String value;
	private boolean isPage = false;
	private String context;
	public PRObjectWrapper wrapper = null;
	private String nameSpace;
	public boolean isSpecial = false;
	private int actualIndex = -1;
	private boolean isActualEntry = false;

	public boolean isActualEntry() {
		return isActualEntry;
	}

	public void setActualEntry(boolean isActualEntry) {
		this.isActualEntry = isActualEntry;
	}

	public int getActualIndex() {
		return actualIndex;
	}

	public void setActualIndex(int actualIndex) {
		this.actualIndex = actualIndex;
	}

	public String getNameSpace() {
		return nameSpace;
	}

	public void setNameSpace(String nameSpace) {
		this.nameSpace = nameSpace;
	}

	/**
	 * Starts at 1 for the first occurrence; the handlers raise it on the first entry of a repeated
	 * path, so a third sibling with the same path sets it to 3.
	 */
	private int count = 1;

	PRPCProperty(String nodeValue, String nameSpace) {
		this.value = nodeValue;
		this.nameSpace = nameSpace;
	}

	PRPCProperty(boolean isPageProperty, String context, String nameSpace) {
		this.isPage = isPageProperty;
		this.context = context;
		this.nameSpace = nameSpace;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isPage() {
		return isPage;
	}

	public void setPage(boolean isPage) {
		this.isPage = isPage;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	/**
	 * The wrapper is returned only while value is null; once any text has been set, this yields
	 * null even if a wrapper was stored.
	 */
	public PRObjectWrapper getWrapper() {
		if (this.value == null)
			return this.wrapper;
		return null;
	}

	public void setWrapper(PRObjectWrapper wrapper) {
		this.wrapper = wrapper;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	@Override
	public String toString(){
		// Never returns null: an entry without text prints as an empty string.
		if(this.value != null){
			return this.value;
		}
		return "";
	}

}
