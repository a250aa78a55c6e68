/*
 * Presents one page stored inside a property stream as a clipboard page, reading its properties
 * and attributes from the shared stream through a page index and a reference path from the top
 * stream page. Properties and nested pages that have been expanded are cached in two maps.
 * Read-only state and group-mode lookups are delegated to the top stream page, so every nested
 * page's answers depend on that shared top page.
 */
package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.engine.dictionary.DictionaryCache;
import com.lanritec.belvarex.engine.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.engine.infengine.DeclarativeCache;
import com.lanritec.belvarex.engine.infengine.DeclarativeClass;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import java.text.Collator;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

public class StreamPageImpl extends ClipboardPageBase implements ClipboardPageAPI {
	
	/**
	 * The top page of the stream this page belongs to; it holds the shared read-only flag and
	 * answers attribute lookups for nested pages.
	 */
	private StreamPageImpl mTopOfStreamPage;
	
	/**
	 * HashMap with key property reference String and value StreamPropertyImp
	 */
	HashMap mExpandedProperties;
	private HashMap mExpandedPages; // map of [referenceFromTop, ClipboardPage]

	/**
	 * Index of this page within the stream; toString treats a page offset of -1 for this index as
	 * a page that does not exist.
	 */
	private int mPageIndex;

	/**
	 * Null on the top-level page, as toString's "Top Level Stream Page" branch shows.
	 */
	private String mReferenceFromTopOfStreamPage; 
	
	private String getEntryCodeFromProperty(int aPropertyOffset,String aAbsoluteReference)
	{
		String entryCode = PropertyInfoBase.getDefaultEntryCode('?');

		// A negative offset means the property is not in the stream, so its attribute is looked up
		// on the page instead; if that lookup yields null the '?' default entry code is kept.
		if (aPropertyOffset<0)
		{
			//	Get the attribute string for the property.

			String attr = getAttribute(null,aAbsoluteReference,true); // not in stream

			if (attr!=null)
				entryCode = PropertyInfoBase.getEntryCodeFromAttribute(attr);
		}
		else
		{
			String attr = getStream().getPropertyAttributeString(aPropertyOffset);

			//	If the last subscript on a property reference, change the
			//	mode of the property to be non-group.
			String subscript = PropertyReference.getSubscriptOfLastProperty(aAbsoluteReference);

			entryCode = PropertyInfoBase.getEntryCodeFromAttribute(attr);

			char mode = PropertyInfoBase.getModeFromEntryCode(entryCode);

			// Only a reference whose last property carries a subscript, and whose mode is group or
			// list, gets its entry code rebuilt through the dictionary's property info.
			if (subscript != null)
			{
				if(PropertyInfoBase.isModeGroup(mode) || PropertyInfoBase.isModeList(mode))
				{
					entryCode = DictionaryCache.getPropertyInfo(entryCode).changeMode(mode).toString();
				}
			}

		}
		return entryCode;
	}


	/**
	 * @return      Values of the stream page 
	 */
	public Collection values() {
		// expandAll must run first so that mExpandedProperties holds every property before it is
		// wrapped in a sorted PropertySet.
		expandAll();
		return new PropertySet(this, mExpandedProperties.values(), /*aDoSort=*/true);
	}

	public String toString()
	{
		// Enclosing page doesn't exist for some reason.
		if (getStream().getPageOffset(mPageIndex) == -1)
			return "Reference to non-existant page index " + mPageIndex;
		
		String props = getStream().toString(mPageIndex, mReferenceFromTopOfStreamPage);
		// The buffer starts at twice the property text length, leaving room for the headers and
		// name lists appended after it.
		StringBuffer buff =
				StringBufferFactory.acquire(props.length() * 2);
		if (mReferenceFromTopOfStreamPage == null)
			buff.append("Top Level Stream Page\n\n");
		else
			buff.append("Page: ").append(mReferenceFromTopOfStreamPage).append("\n\n");
		buff.append(props).append("\n");
		if (mExpandedProperties == null)
			buff.append("No Expanded Properties\n");
		else
		{
			buff.append("Expanded Properties (").append(mExpandedProperties.size()).append("): ");
			// Expanded property names are listed in HashMap iteration order, so their order is not
			// fixed.
			Iterator iter = mExpandedProperties.keySet().iterator();
			while (iter.hasNext())
			{
				buff.append(iter.next());
				if (iter.hasNext())
					buff.append(", ");
			}
			buff.append("\n");
		}
		if (mExpandedPages != null)
		{
			buff.append("Expanded Pages (").append(mExpandedPages.size()).append("): ");
			// Page references are copied into a Collator-ordered TreeMap so the expanded pages
			// print sorted by locale rules.
			TreeMap tm = new TreeMap(Collator.getInstance());
			tm.putAll(mExpandedPages);
			Iterator iter = tm.keySet().iterator();
			while (iter.hasNext())
			{
				buff.append(iter.next());
				if (iter.hasNext())
					buff.append(", ");
			}
			buff.append("\n");
		}
		return StringBufferFactory.exchangeForString(buff);
	}
	
	/**
	 * Orders pages by their reference path from the top; a page whose reference is null, such as
	 * the top page, makes compareTo throw NullPointerException.
	 */
	protected class ComparatorByReferenceFromTopOfStreamPage implements Comparator {
		public int compare(Object o1, Object o2) {
			StreamPageImpl p1 = (StreamPageImpl)o1;
			StreamPageImpl p2 = (StreamPageImpl)o2;
			return p1.getReferenceFromTopOfStreamPage().compareTo(
					p2.getReferenceFromTopOfStreamPage());
		}
	}

	public boolean isObjectGroup() {
		// The top page is never a group, so the lookup below is skipped; nested pages read their
		// mode from the attribute the top page keeps under their reference.
		if (this == mTopOfStreamPage)
		{
			return false;
		}
		
		// requires that the page reference from top is set correctly
		String attr = mTopOfStreamPage.getAttribute(null,this.getReferenceFromTop(),false);
    	return PropertyInfoBase.isModeObjectGroup(PropertyInfoBase.getModeFromAttribute(attr));
	}
	
	public boolean isPageGroup() {
		if (this == mTopOfStreamPage)
		{
			return false;
		}

		// requires that the page reference from top is set correctly
		String attr = mTopOfStreamPage.getAttribute(null,this.getReferenceFromTop(),false);
    	return PropertyInfoBase.isModePageGroup(PropertyInfoBase.getModeFromAttribute(attr));
	}
	
	public boolean isStringGroup() {
		if (this == mTopOfStreamPage)
		{
			return false;
		}

		// requires that the page reference from top is set correctly
		String attr = mTopOfStreamPage.getAttribute(null,this.getReferenceFromTop(),false);
    	return PropertyInfoBase.isModeStringGroup(PropertyInfoBase.getModeFromAttribute(attr));
	}

	/**
	 * Example: if the top page is writable, setIsReadOnly(true) returns false and every page
	 * sharing that top page then reports read-only.
	 */
	public boolean setIsReadOnly(boolean aValue) {
		// The read-only state is kept on the top stream page; returns the previous state.
		if (mTopOfStreamPage == null)
			return false;
		boolean oldValue = mTopOfStreamPage.mReadOnly;
		mTopOfStreamPage.mReadOnly = aValue;
		return oldValue;
	}

	DeclarativeClass getDeclarativeCache() { return getDeclarativeCache(getClassName()); }
	DeclarativeClass getDeclarativeCache(String aClassName)
	{
		// An empty class name yields null instead of a cache lookup; a null name throws
		// NullPointerException here.
		if (aClassName.length() > 0)
		{
			return DeclarativeCache.getDeclarativeClass(aClassName);
		}

		return null;
	}

	public boolean isReadOnly() {
		return mTopOfStreamPage.mReadOnly;
	}

	/**
	 * Loads a class by name, turning a ClassNotFoundException into a NoClassDefFoundError that
	 * carries the same message.
	 */
	static Class class$(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
	
} // StreamPageImpl
