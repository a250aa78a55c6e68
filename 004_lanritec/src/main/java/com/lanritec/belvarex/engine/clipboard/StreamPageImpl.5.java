package com.lanritec.belvarex.engine.clipboard;
import com.lanritec.belvarex.engine.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.clipboard.ReadOnlyException;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.infengine.MissingPropertyException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.collections.StringPool;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A Page, in the clipboard, backed by an updateable direct stream.
 */
public class StreamPageImpl
		extends ClipboardPageBase
		implements ClipboardPageAPI {

	private UpdateableDirectStream mStream;

	private StreamPageImpl mTopOfStreamPage;

	HashMap mExpandedProperties;

	// key is the absolute reference; value is the expanded StreamPageImpl
	private HashMap mExpandedPages;

	// key is a PropertyReference, value is a List of StreamPageImpl
	private HashMap mEmbeddedPageListStreams;

	private int mPageIndex;

	private String mReferenceFromTopOfStreamPage;

	private String mClassName;

	/**
	 * Clears the value of the property identified by <code>aReference</code>.
	 */
	public void clearValue(String aReference) {
		// Is it a handle?
		aReference = PropertyReference.entryHandle2Reference(aReference);
		// The two slots receive the base page (index 0) and the reference relative to it (index
		// 1). The array is always returned in the finally block, even if navigation throws.
		Object[] objParams = ObjectArrayFactory.acquire(2);
		ClipboardPage basePage;
		try {
			PropertyReference.navigateToBasePage(this, aReference, objParams);
			basePage = (ClipboardPage) objParams[0];
			aReference = (String) objParams[1];
		} finally {
			ObjectArrayFactory.release(objParams);
		}
		// A reference that leads through another page is handed to that page, which resolves the
		// rest of it.
		if (basePage != this) {
			basePage.clearValue(aReference);
			return;
		}

		// Now the reference is local to this page
		String absoluteRef = createAbsoluteReference(aReference);
		// References that fall inside an embedded stream page are passed to that page with the
		// remaining part of the reference. The buffer is released on both paths.
		if ((haveEmbeddedStreamPages())) {
			StringBuffer remainingRef = StringBufferFactory.acquire(256);
			StreamPageImpl embeddedStreamPage = resolveToEmbeddedStreamPage(
					absoluteRef, false, remainingRef);
			if (embeddedStreamPage != null) {
				// an embedded stream
				String ref = StringPool.add(remainingRef);
				StringBufferFactory.release(remainingRef);
				embeddedStreamPage.clearValue(ref);
				return;
			}
			// Not an embedded stream
			StringBufferFactory.release(remainingRef);
		}

		// Only references local to this page's own stream reach this point.
		removeOrClearProperty(absoluteRef, false, false, false, true);
	}

	/**
	 * The expanded caches are dropped before the stream is swapped, because they hold entries tied
	 * to the old stream.
	 */
	void clearAndReplaceStream(UpdateableDirectStream aNewStream) {
		if (mExpandedPages != null)
			mExpandedPages.clear();
		if (mExpandedProperties != null)
			mExpandedProperties.clear();
		// The old stream goes back to the factory, so this page must not touch it again after this
		// line.
		UpdateableDirectStreamFactory.release(mStream);
		mStream = aNewStream;
		clearEmbeddedPageLists(true, null, true);
	}

	void clear(boolean aAvoidChangeTracking, boolean aOverrideReadOnly) {
		if (!aOverrideReadOnly && isReadOnly())
			throw new ReadOnlyException(getReference(), this.getClass()
					.getName(), "clear");

		if (!aAvoidChangeTracking) {
			// Change tracking is skipped when this page is its own top page outside "Code-" pages,
			// or when there is no such page, so the cheap stream-level clear is used there.
			ClipboardPage topLevelNonCodePage = getTopLevelPage("Code-");
			aAvoidChangeTracking = (topLevelNonCodePage == this)
					|| (topLevelNonCodePage == null);
		}

		if (aAvoidChangeTracking) {
			// Only the top-of-stream page owns the whole stream, so only it may release the stream
			// and take a fresh one. An inner page just clears its own slot at mPageIndex and the
			// lists nested below its reference.
			if (mTopOfStreamPage == this) {
				// clearing the top-level page releases the stream and
				// acquires a new one
				if (mExpandedPages != null)
					mExpandedPages.clear();
				if (mExpandedProperties != null)
					mExpandedProperties.clear();
				UpdateableDirectStreamFactory.release(mStream);
				mStream = UpdateableDirectStreamFactory.acquire();
				clearEmbeddedPageLists(true, null, true);
			} else {
				getStream().clearPage(mPageIndex);
				clearEmbeddedPageLists(false, mReferenceFromTopOfStreamPage,
						true);
			}
		} else {
			// With change tracking on, each key is removed one by one so that every removal is
			// tracked, instead of wiping the stream.
			Iterator iter = keySet().iterator();
			while (iter.hasNext()) {
				removeOverride((String) iter.next(), true,
						(aAvoidChangeTracking == false) ? true : false,
						aOverrideReadOnly);
			}
		}
		// The attributes and class name are reset after the contents are cleared. Both paths then
		// fall through to restore pxSubscript.
		initializeAttributes();
		mClassName = "";

		// Restore subscript
		StreamPropertyImpl parentProp = (StreamPropertyImpl) getParentProperty();
		// A page that is an element of a group keeps its subscript, the element's name, as
		// pxSubscript even after it is cleared.
		if ((parentProp != null) && (parentProp.isGroupElement())) {
			putStringOverride("pxSubscript", parentProp.getName(),
					PropertyInfoBase.getDefaultAttribute('s'),
					aOverrideReadOnly, false, false);
		}
	}

	private void clearEmbeddedPageLists(boolean aClearingTopOfStreamPage,
			String aEmbeddedPageListReference,
			boolean aClearOnlyDeeperThanReference) {
		// Embedded page lists live only on the top-of-stream page, so this method reads and edits
		// mTopOfStreamPage's map even when called on an inner page.
		if (mTopOfStreamPage.mEmbeddedPageListStreams != null) {
			// iterate over a clone, since entries are removed from the map
			// below
			Iterator iter = ((HashMap) (mTopOfStreamPage.mEmbeddedPageListStreams
					.clone())).entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				// don't clear embedded page lists that are not deeper than
				// aEmbeddedPageListReference
				boolean clearThisList = true;
				if (!aClearingTopOfStreamPage) {
					PropertyReference refToEmbeddedList = (PropertyReference) entry
							.getKey();
					// A list is skipped unless its reference starts with
					// aEmbeddedPageListReference. When aClearOnlyDeeperThanReference is set, a
					// list at exactly that reference is skipped too, because only the lists nested
					// under it are cleared.
					if ((!refToEmbeddedList.toString().startsWith(
							aEmbeddedPageListReference))
							|| (aClearOnlyDeeperThanReference && (refToEmbeddedList
									.toString().length() == aEmbeddedPageListReference
									.length())))
						clearThisList = false;
				}
				if (clearThisList) {
					List embeddedStreamList = (List) entry.getValue();
					Iterator listIter = embeddedStreamList.iterator();
					while (listIter.hasNext()) {
						StreamPageImpl embeddedPage = (StreamPageImpl) listIter
								.next();
						removeEmbeddedStreamPage(embeddedPage);
					}
					embeddedStreamList.clear();
					mTopOfStreamPage.mEmbeddedPageListStreams.remove(entry
							.getKey());
				}
			}
			// if no more embedded page lists, set pointer to null
			if (mTopOfStreamPage.mEmbeddedPageListStreams.size() == 0)
				mTopOfStreamPage.mEmbeddedPageListStreams = null;
		}
	}

	public ClipboardPage copy(boolean aReadOnlyCopy, boolean aAvoidChangeTracking) {
		StreamPageImpl newPage = copyWithoutProperties(aReadOnlyCopy);
		// The stream can be copied directly only when change tracking is off and the top page has
		// no embedded page lists. Those lists are not stored in the stream, so a copy made from
		// the stream alone would lose them.
		if (aAvoidChangeTracking
				&& ((mTopOfStreamPage.mEmbeddedPageListStreams == null) || (mTopOfStreamPage.mEmbeddedPageListStreams
						.size() == 0))) {
			// no embedded page lists and no change tracking: copy the stream
			// directly
			mimicUsingStream(this, newPage);
		} else {
			// The new page's initial stream is released and replaced with an empty one before
			// putAll, so the copied properties go into a blank stream.
			UpdateableDirectStreamFactory.release(newPage.mStream);
			newPage.mStream = UpdateableDirectStreamFactory.acquire();
			newPage.putAll(this, (byte) 1, aAvoidChangeTracking, newPage, true);
		}
		return newPage;
	}

	public void clearMessages() {
		if (mReadOnly)
			throw new ReadOnlyException(getReference(), (this.getClass())
					.getName(), "clearMessages()");
		getStream().clearMessagesOnPage(mPageIndex, false, true);
	}

	/**
	 * Returns true if the specified key is an atomic property name that is
	 * present in this page's stream.
	 */
	public boolean containsKey(Object aReference) {
		// Only String keys are accepted; any other key type throws instead of returning false.
		if (!(aReference instanceof String)) {
			throw new InvalidParameterException("aReference", this.getClass()
					.getName(), "containsKey(Object)",
					"must be a String.  page: " + getReference());
		}
		String propName = PropertyReference
				.getNameIfAtomic((String) aReference);
		if (propName == null)
			return false;

		int propOffset = getStream().getPropertyOffset(
				createAbsoluteReference(propName));
		// A negative offset means the property is absent from the stream. Properties that have
		// been expanded but are not in the stream do not count.
		return propOffset >= 0;
	}

	/**
	 * Returns true if this page contains the specified property.
	 * 
	 * @param aValue
	 *            Must be an instance of ClipboardProperty. If it is not, the
	 *            method throws an InvalidParameterException.
	 * @return true if this page contains the specified property; false
	 *         otherwise
	 * @exception InvalidParameterException
	 *                If the argument is not an instance of ClipboardProperty.
	 */
	public boolean containsValue(Object aValue) {
		if (!(aValue instanceof ClipboardProperty)) {
			throw new InvalidParameterException("aProperty",
					this.getClass().getName(), "containsValue(Object)",
					"must be a ClipboardProperty.  page: " + getReference());
		}
		ClipboardPropertyBase prop = (ClipboardPropertyBase) aValue;
		// The property is looked up again by its reference from the top page, and true is returned
		// only if that lookup yields this same instance.
		String name = prop.getReference(prop.getTopLevelPage());
		return findProperty(name) == prop;
	}

	/**
	 * Returns a set corresponding to the entries in the page. All properties
	 * of the page are expanded first; the entries in the returned set are
	 * backed by the page.
	 */
	public Set entrySet() {
		// Every property is expanded first, so the set covers the whole page and not just the ones
		// already expanded.
		expandAll();
		return new PropertySet(this,
				(mExpandedProperties == null) ? null : mExpandedProperties
						.entrySet(), true);
	}

	/**
	 * Get the sub-page identified with <code>aReference</code>.
	 * 
	 * @param aReference
	 *            The identifier of the page to be returned.
	 * @return the referenced sub-page.
	 **/
	public ClipboardPage getPage(String aReference) {
		// Is it a handle?
		aReference = PropertyReference.entryHandle2Reference(aReference);
		Object[] objParams = ObjectArrayFactory.acquire(2);
		ClipboardPage basePage;
		try {
			PropertyReference.navigateToBasePage(this, aReference, objParams);
			basePage = (ClipboardPage) objParams[0];
			aReference = (String) objParams[1];
		} finally {
			ObjectArrayFactory.release(objParams);
		}
		if (basePage != this) {
			return basePage.getPage(aReference);
		}

		return getPage(aReference, null, false, false, 'S');
	}

	int getValidity() {
		// The stream's flag is mapped as 'Y' to 1, 'N' to -1, and anything else to 0.
		char isValid = getStream().getPageValidity(this.mPageIndex);
		switch (isValid) {
		case 'Y':
			return 1;
		case 'N':
			return -1;
		default:
			return 0;
		}
	}

	StreamPageImpl getPage(String aReference, String aAbsoluteReference,
			boolean aOnlyIfInStream, boolean aOnlyIfExpanded,
			char aSuggestedMode) {
		// The absolute reference is used as a fallback when no relative reference is given. If
		// both are null, an exception is thrown.
		if (aReference == null)
			aReference = aAbsoluteReference;
		if (aReference == null)
			throw new InvalidParameterException("aReference", this.getClass()
					.getName(), "getPage", "cannot be null");

		// An empty reference refers to this page itself.
		if (aReference.length() == 0) // self reference
			return this;

		if (aAbsoluteReference == null)
			aAbsoluteReference = createAbsoluteReference(aReference);

		if ((haveEmbeddedStreamPages())) {
			StringBuffer remainingRef = StringBufferFactory.acquire(256);
			StreamPageImpl embeddedStreamPage = resolveToEmbeddedStreamPage(
					aAbsoluteReference, true, remainingRef);
			if (embeddedStreamPage != null) {
				// an embedded stream
				String ref = StringPool.add(remainingRef);
				StringBufferFactory.release(remainingRef);
				return embeddedStreamPage.getPage(null, ref, aOnlyIfInStream,
						aOnlyIfExpanded, aSuggestedMode);
			}
			// Not an embedded stream
			StringBufferFactory.release(remainingRef);
		}

		// look up the page among the expanded pages of the top of stream page
		StreamPageImpl page = null;
		// The cache of expanded pages lives on the top-of-stream page and is keyed by absolute
		// reference, so every page in one stream shares it.
		if (mTopOfStreamPage.mExpandedPages != null)
			page = (StreamPageImpl) mTopOfStreamPage.mExpandedPages
					.get(aAbsoluteReference);
		if ((page == null) && (aOnlyIfExpanded == false)) {
			if (!aOnlyIfInStream && isReferenceToEmbeddedStreamPage(aAbsoluteReference)) {
				page = mTopOfStreamPage.createEmbeddedStreamPage(aAbsoluteReference, null, true, true);
			} else {
				int pageIndex = getStream().getReferencePageIndex(aAbsoluteReference);
				// A missing page is created only when creation is allowed, and only if the known
				// mode is unknown, Page or Group. Any other mode throws WrongModeException.
				if ((pageIndex == -1) && (aOnlyIfInStream == false)) {
					String attr = getAttribute(aReference);
					char mode = PropertyInfoBase.getModeFromAttribute(attr);
					if (!PropertyInfoBase.isModeUnknown(mode)
							&& !PropertyInfoBase.isModePage(mode)
							&& !PropertyInfoBase.isModeGroup(mode)) {
						throw new WrongModeException(aAbsoluteReference,
								PropertyInfoBase.getModeName(mode), this
										.getClass().getName(), "getPage",
								"Page or Group");
					}
					aAbsoluteReference = createOrUpdateProperty(null,
							aAbsoluteReference, true, null, attr,
							aSuggestedMode, false, false, false);
					pageIndex = getStream().getReferencePageIndex(
							aAbsoluteReference);
				}
				if (pageIndex != -1) {
					page = createExpandedPage(pageIndex, aAbsoluteReference);
					// put/remember the new page under aAbsoluteReference key
					if (mTopOfStreamPage.mExpandedPages == null)
						mTopOfStreamPage.mExpandedPages = new HashMap();
					// The page is cached before the Java object is attached, so later lookups
					// return this same instance.
					mTopOfStreamPage.mExpandedPages.put(aAbsoluteReference, page);
					if (page.isJavaPage()) {
						String refToAttachedJavaObjectProperty = PropertyReference.addProperty(aAbsoluteReference,
								"pzJavaPageObject");
						StreamPropertyImpl javaObjectProp = (StreamPropertyImpl) mTopOfStreamPage.getIfPresent(refToAttachedJavaObjectProperty);
						if (javaObjectProp != null) {
							PRObjectWrapper wrapper = (PRObjectWrapper)javaObjectProp.getObjectValue();
							if (wrapper == null) {
								if (oLog.isWarnEnabled()) {
									oLog.warn("Java property has null value, perhaps it was not serializable, on page: \"" +
											page.getName() + "\" of class: \"" + page.getClassName() + "\"");
								}
							} else {
								page.attachJavaObject(wrapper);
							}
							// The pzJavaPageObject property is dropped from the expanded cache
							// after it is read, whether or not it held a wrapper.
							javaObjectProp.removeExpandedProperty();
						}
					}
				}
			}
		}
		return page;
	}

	/**
	 * Returns the property identified by <code>aReference</code>, creating it
	 * if it does not exist yet. References that lead to another page are
	 * resolved against that page.
	 **/
	public ClipboardProperty getProperty(String aReference) {
		// Is it a handle?
		aReference = PropertyReference.entryHandle2Reference(aReference);
		Object[] objParams = ObjectArrayFactory.acquire(2);
		ClipboardPage basePage;
		try {
			PropertyReference.navigateToBasePage(this, aReference, objParams);
			basePage = (ClipboardPage) objParams[0];
			aReference = (String) objParams[1];
		} finally {
			ObjectArrayFactory.release(objParams);
		}
		if (basePage != this) {
			return basePage.getProperty(aReference);
		}

		return getProperty(aReference, false, false, false, '?');
	}

	private StreamPropertyImpl findProperty(String aReference) {
		return getProperty(aReference, true, true, true, '?');
	}

	/**
	 * Returns the StreamProperty for a property name or a reference relative
	 * to this page.
	 * <p>
	 * 
	 * @param aOnlyIfInStream
	 *            if true, returns null if the property is not in the stream; if
	 *            false, the property is created if it does not already exist
	 **/
	private StreamPropertyImpl getProperty(String aReference,
			boolean aOnlyIfInStream, boolean aOnlyIfExpanded,
			boolean aAvoidAutoChain, char aSuggestedMode) {
		// Null and empty references are rejected here. getPage, by contrast, treats an empty
		// reference as the page itself.
		if ((aReference == null) || (aReference.length() == 0))
			throw new InvalidParameterException("aReference", this.getClass()
					.getName(), "getProperty", "may not be null or empty");

		boolean attrProp = PropertyReference.isSimpleReference(aReference);
		if (attrProp) {
			// returns the name if the reference is atomic, null otherwise
			String simplePropName = PropertyReference
					.getNameIfAtomic(aReference);
			String propName = null;
			String subscript = null;
			if (simplePropName == null) {
				// not atomic: split into the last property and its subscript
				propName = PropertyReference.getLastProperty(aReference);
				subscript = PropertyReference
						.getSubscriptOfLastProperty(aReference);
			} else {
				// a property on this page
				propName = simplePropName;
			}
			// A named subscript, one that is neither an index nor symbolic, is resolved through
			// the group page below. Other subscripts go through the list element of the property.
			if ((subscript == null) || PropertyReference.isIndex(subscript)
					|| PropertyReference.isSymbolic(subscript)) {
				StreamPropertyImpl prop = null;
				// With aOnlyIfExpanded the cache is not created, so a pure lookup never allocates.
				if (mExpandedProperties == null) {
					if (aOnlyIfExpanded == false)
						mExpandedProperties = new HashMap();
				} else
					prop = (StreamPropertyImpl) mExpandedProperties
							.get(propName);
				if ((prop == null) && (aOnlyIfExpanded == false)) {
					boolean expandProp = true;
					int propOffset = -1;
					if (simplePropName == null) {
						propOffset = getStream().getPropertyOffset(
								createAbsoluteReference(aReference));
					} else {
						propOffset = getStream().getPropertyOffset(mPageIndex,
								simplePropName);
					}
					boolean propIsInStream = (propOffset >= 0);
					// not in the stream: try to get an auto-chained value
					if (!propIsInStream && !aAvoidAutoChain && aOnlyIfInStream) {
						char mode = getModeFromProperty(-1, aReference);
						// only modes 's' and 'r' are auto-chained
						if ((mode == 's') || (mode == 'r')) {
							if (StreamPropertyImpl.autoChain(null, aReference,
									null, this, null) != null)
								propIsInStream = true;
						}
					}
					// With aOnlyIfInStream, an object is built only if the property exists in the
					// stream or was auto-chained. Otherwise it is created.
					if (aOnlyIfInStream)
						expandProp = propIsInStream;
					if (expandProp) {
						// A property that does not exist yet cannot be created on a read-only
						// page.
						if (!propIsInStream && isReadOnly())
							throw new ReadOnlyException(aReference, this
									.getClass().getName(), "getProperty");
						prop = (StreamPropertyImpl) ClipboardPropertyFactory
								.acquire(this);
						prop.setName(propName, false, false);
						// A property in the stream takes its entry code from the stream. A new
						// property takes it from the dictionary attribute instead.
						if (propIsInStream) {
							prop.mEntryCode = getEntryCodeFromProperty(
									propOffset, aReference);
							prop.mMode = PropertyInfoBase
									.getModeFromEntryCode(prop.mEntryCode);
						} else {
							String attribute = getAttribute(propName, null,
									true);
							prop.mEntryCode = PropertyInfoBase
									.getEntryCodeFromAttribute(attribute);
							prop.mMode = PropertyInfoBase
									.getModeFromEntryCode(prop.mEntryCode);
						}
						prop.setParent(this);
						mExpandedProperties.put(propName, prop);
					}
				}
				if (subscript == null)
					return prop;
				else {
					if (prop == null)
						return null;

					return (StreamPropertyImpl) PropertyReference.getListElement(
							prop, subscript, aReference, aOnlyIfInStream);
				}
			} else {
				String attr = getAttribute(propName);
				char mode = PropertyInfoBase.getModeFromAttribute(attr);
				// A mode of '?' (unknown) is allowed, as well as Group.
				if (!PropertyInfoBase.isModeGroup(mode) && mode != '?')
					throw new WrongModeException(aReference,
							PropertyInfoBase.getModeName(mode), this
									.getClass().getName(), "getProperty()",
							"a Group");
				StreamPageImpl groupPage = getPage(propName, null, aOnlyIfInStream,
						aOnlyIfExpanded, 
						PropertyInfoBase.convertScalarModeToGroup(aSuggestedMode));
				if (groupPage != null)
					return groupPage.getProperty(subscript, aOnlyIfInStream,
							aOnlyIfExpanded, aAvoidAutoChain, aSuggestedMode);
				else
					return null;
			}
		} else {
			String absoluteRef = createAbsoluteReference(aReference);
			if ((haveEmbeddedStreamPages())) {
				StringBuffer remainingRef = StringBufferFactory.acquire(256);
				StreamPageImpl embeddedStreamPage = resolveToEmbeddedStreamPage(
						absoluteRef, false, remainingRef);
				if (embeddedStreamPage != null) {
					// an embedded stream
					String ref = StringPool.add(remainingRef);
					StringBufferFactory.release(remainingRef);
					return embeddedStreamPage.getProperty(ref,
							aOnlyIfInStream, aOnlyIfExpanded, aAvoidAutoChain,
							aSuggestedMode);
				}
				// Not an embedded stream
				StringBufferFactory.release(remainingRef);
			}

			// Not an embedded stream, we've got a reference that has dots
			// other than the suffix of the property name
			String leafPageRef = PropertyReference
					.removeLastProperty(absoluteRef);
			String rightmostProperty = PropertyReference.getLastProperty(
					absoluteRef, false, false);
			// The leaf page is resolved from the top-of-stream page because leafPageRef is
			// absolute.
			StreamPageImpl leafPage = mTopOfStreamPage.getPage(null,
					leafPageRef, aOnlyIfInStream, aOnlyIfExpanded, 'S');
			if (leafPage != null)
				return leafPage.getProperty(rightmostProperty, aOnlyIfInStream,
						aOnlyIfExpanded, aAvoidAutoChain, aSuggestedMode);
		}
		return null;
	}

	/**
	 * This method throws a {@link MissingPropertyException} if a property is
	 * missing, and backward chaining is activated.
	 * 
	 * @param aPega
	 *            the provider
	 * @param aReference
	 *            the reference in question
	 * @return the property if it's present; otherwise the property as
	 *         returned by {@link #getProperty(String)}, unless an exception
	 *         is thrown.
	 * @throws MissingPropertyException
	 */
	public ClipboardProperty getProperty(PegaAPI aPega, String aReference) {
		// The first lookup is limited to the stream and has auto-chaining off. This lets a missing
		// property raise MissingPropertyException under backward chaining before it would
		// otherwise be created.
		ClipboardProperty prop = getProperty(aReference, true, false, true, '?');
		if (prop == null) {
			if (aPega != null && aPega.isBackwardChaining()) {
				// A relative reference is prefixed with this page's reference so the exception
				// names the full path.
				if (PropertyReference.isRelative(aReference)) {
					aReference = StringUtils.concat(0, getReference(),
							aReference);
				}
				throw new MissingPropertyException(this, aReference);
			}
			// When backward chaining is off, a missing property is created through the public
			// getProperty.
			prop = getProperty(aReference);
		}
		return prop;
	}

}	// StreamPageImpl
