package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;

import java.util.ListIterator;

/**
 * Walks the virtual list of a property using 1-based indexes: mCursor 0 means before the first
 * element, and next() moves it to 1.
 */
class VirtualPageListIterator implements ListIterator {

	private static final String	VERSION	= ModuleVersion.register("$Id: VirtualPageListIterator.java 67809 2013-09-05 07:18:23Z AlexSample $");

	private ClipboardPropertyBase mBaseProperty;
	private int mCursor;

	/**
	 * Create a VirtualPageListIterator
	 * 
	 * @param aBaseProperty
	 */
	VirtualPageListIterator(ClipboardPropertyAPI aBaseProperty) {
		if (aBaseProperty == null) {
			// The message names the parameter and method differently from this constructor, but
			// the check covers aBaseProperty.
			throw new InvalidParameterException("aBaseIterator", this.getClass().getName(), "PropertyListIterator(ListIterator)", "cannot be null");
		}
		mBaseProperty = (ClipboardPropertyBase) aBaseProperty;
		mCursor = 0;
		((ClipboardPropertyBase)aBaseProperty).getmVL().mCurrentPageRemoved = false;
	}

	/**
	 * Return true if next object exists
	 * 
	 * @return boolean True if next object exists, false otherwise
	 */
	@Override
	public final boolean hasNext() {
		 // After the current page is removed, the element that slid into its slot sits at the same
		 // index, so one more next() is allowed even when the cursor already equals the size.
		 return (mCursor < mBaseProperty.getmVL().mVirtualListContainer.size() || (mBaseProperty.getmVL().mCurrentPageRemoved && mCursor == mBaseProperty.getmVL().mVirtualListContainer.size()));
	}

	/**
	 * Fetch next object in iteration
	 * 
	 * @return Next object in iteration
	 */
	@Override
	public final Object next() {
		// nextIndex() moves the cursor as a side effect, so calling it on its own also skips an
		// element.
		int idx = nextIndex();
		return mBaseProperty.getPropertyValue(idx);
	}

	/**
	 * Return true if previous object exists
	 * 
	 * @return boolean True if previous object exists, false otherwise
	 */
	@Override
	public final boolean hasPrevious() {
		// With 1-based indexes an earlier element exists only once the cursor is past 1.
		return mCursor > 1;
	}

	/**
	 * Fetch previous object in iteration
	 * 
	 * @return Previous object in iteration
	 */
	@Override
	public final Object previous() {
		if (mCursor > 1)
			return mBaseProperty.getPropertyValue(--mCursor);
		// Returns null rather than throwing when there is no earlier element, and leaves the
		// cursor where it is.
		return null;
	}

	/**
	 * Return the index of the next object
	 * 
	 * @return Index of next object
	 */
	@Override
	public final int nextIndex() {
		// Increment to the next index, unless the current page was just removed
		if (mBaseProperty.getmVL().mCurrentPageRemoved) {
			// The removal shifted the next element into the current index, so the cursor stays put
			// and the flag is used up.
			mBaseProperty.getmVL().mCurrentPageRemoved = false;
		} else {
			mCursor++;
		}
		return mCursor;
	}

	/**
	 * Return the index of the previous object
	 * 
	 * @return Index of previous object
	 */
	@Override
	public final int previousIndex() {
		return mCursor - 1;
	}

	/**
	 * Remove the last object returned by next or previous. Not supported.
	 * 
	 * @exception UnsupportedOperationException
	 */
	@Override
	public final void remove() {
		throw new UnsupportedOperationException("use ClipboardProperty.remove(int)");
	}

	/**
	 * Replace the last object returned by next or previous. Not supported.
	 * 
	 * @exception UnsupportedOperationException
	 */
	@Override
	public final void set(Object aValue) {
		throw new UnsupportedOperationException("use ClipboardProperty.remove(int)/add(int, Object)");
	}

	/**
	 * Insert an object. Not supported.
	 * 
	 * @param aValue
	 * @exception UnsupportedOperationException
	 */
	@Override
	public final void add(Object aValue) {
		throw new UnsupportedOperationException("use ClipboardProperty.add(Object)");
	}

}
