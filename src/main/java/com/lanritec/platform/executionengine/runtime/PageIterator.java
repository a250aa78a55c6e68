package com.lanritec.platform.executionengine.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.Iterator;
import java.util.function.Consumer;

/**
 * A non-index-based {@link Iterator} for pages
 */
public class PageIterator implements Iterator {

	public static final String COPYRIGHT="Copyright (c) 2019  Example Corp.";
	public static final String VERSION=ModuleVersion.register("$Id:$");

	private Iterator iterator;
	private ClipboardProperty source;

	/**
	 * Create a PageIterator
	 * @param p a page-list or page-group
	 */
	@SuppressWarnings("unchecked")
	public PageIterator(ClipboardProperty p) {
		// A null property leaves both fields null, so the iterator acts as empty: hasNext gives
		// false and next gives null.
		if (p != null) {
			this.iterator = p.iterator();
			this.source = p;
		}
	}

	/**
	 * Does the list have another page.
	 * @return true if a new page is available, false if the list is exhausted or could not be established
	 */
	@Override
	public boolean hasNext() {
		return this.iterator == null ? false : this.iterator.hasNext();
	}

	/**
	 * Get the next page in the iteration.
	 * @return the page, or null if the list could not be established
	 */
	@Override
	public ClipboardPage next() {
		// Each element of the underlying iterator is cast to ClipboardProperty and unwrapped to
		// its page; any other element type throws ClassCastException.
		return this.iterator == null ? null : ((ClipboardProperty)this.iterator.next()).getPageValue();
	}

	/**
	 * Not supported
	 * @param action ignored
	 * @throws UnsupportedOperationException always
	 */
	@Override
  public void forEachRemaining(Consumer action) {
		// Callers have to loop with hasNext and next instead.
		throw new UnsupportedOperationException("forEachRemaining action is not supported");
	}

	/**
	 * Get the source - the page-list or page-group property given to the constructor
	 * @return the source
	 */
	public ClipboardProperty getSource() {
		return this.source;
	}
}
