/*
 * Wraps a page and a list property name, and yields the list's pages one at a time.
 */
package com.lanritec.platform.indexer.internal.infrastructure.facade;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The pages of a page list property (the result rows of a report, say) as an iterable; a page
 * without the property has no pages. Each iteration reads the list again.
 */
public final class ClipboardPropertyListIterable implements Iterable<ClipboardPage> {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final ClipboardPage page;

	private final String listProperty;

	private ClipboardPropertyListIterable(ClipboardPage page, String listProperty) {
		this.page = page;
		this.listProperty = listProperty;
	}

	/**
	 * @param page the page holding the list
	 * @param listProperty the name of the page list property
	 */
	public static ClipboardPropertyListIterable of(ClipboardPage page, String listProperty) {
		return new ClipboardPropertyListIterable(page, listProperty);
	}

	@Override
	public Iterator<ClipboardPage> iterator() {
		// The list and its size are read when the iterator is created. A missing property gives an
		// empty iteration, and pages added later are not seen by that iterator.
		final ClipboardProperty list = page.containsKey(listProperty) ? page.getProperty(listProperty) : null;
		final int size = list == null ? 0 : list.size();
		return new Iterator<ClipboardPage>() {
			// page lists are indexed from 1
			private int next = 1;

			@Override
			public boolean hasNext() {
				return next <= size;
			}

			@Override
			public ClipboardPage next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				// The post-increment reads the current index. For three pages it reads 1, 2 and 3,
				// and next then stands at 4, so hasNext is false.
				return list.getPageValue(next++);
			}
		};
	}
}
