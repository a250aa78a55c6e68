package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.engine.dictionary.DictionaryImpl;
import com.lanritec.belvarex.engine.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.PageDirectory;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.util.collections.StringPool;
import java.util.HashMap;
import java.util.Iterator;

public class StreamPageImpl extends ClipboardPageBase implements ClipboardPageAPI {
	// The implementation of the Clipboard Page instance
	// Maintains a reference to the parent document, or serves as the
	// document itself.

	private StreamPageImpl mTopOfStreamPage; // top of this stream (may be
												// null,
												// same object as 'this',
												// or different
												// object)
	private StreamPageImpl mParentStreamPage;
	HashMap mExpandedProperties; // Keeps track of expanded properties
	private HashMap mEmbeddedPageListStreams; // Streams of embedded pagelists
											// are
											// stored separately
	private int mPageIndex; // the index into the stream that's the current
							// document
	private String mReferenceFromTopOfStreamPage;

	ClipboardObject mParentDirectory; // See getParent/setParent

	private String mClassName; // Declared page class

	public final ClipboardProperty getParentProperty() {
		// A page counts as unembedded only when it has no parent stream page and is its own top of
		// stream. Only such a page can hold a page directory as its parent; any other page reports
		// the property it is reached through.
		if (mParentStreamPage == null && mTopOfStreamPage == this)
			return null;
		else
			return ((StreamPageImpl) getTopLevelPage()).getProperty(
					getReferenceFromTop(), true, false, true, '?');
	}

	public final ClipboardObject getParent() {
		if (mParentStreamPage == null && mTopOfStreamPage == this)
			return mParentDirectory;
		else
			return (ClipboardObject) getParentProperty();
	}

	/**
	 * A null parent is always accepted. A non-null parent is accepted only when it is a
	 * PageDirectory and this page is unembedded; anything else throws.
	 */
	public final void setParent(ClipboardObject aParent) {
		// special implementation of setParent for page instances
		// Cannot set a page's parent directly, but can set it as forced
		// (this assumes aParent is a page directory and this is a page)
		if (aParent == null)
			mParentDirectory = null;
		else if ((mParentStreamPage == null) && (mTopOfStreamPage == this)
				&& (aParent instanceof PageDirectory))
			mParentDirectory = aParent;
		else
			throw new RuntimeException(
					"FIXME JaneD: cannot set non-page directory parent to page");
	}

	/**
	 * The shortcut returns this page without checking its own class. It applies when the parent is
	 * unembedded, its class starts with aExcludingClass, and this page's reference has no '.' past
	 * its first character, meaning it sits one level below that parent.
	 */
	public ClipboardPage getTopLevelPage(String aExcludingClass) {
		// Returns the first ancestor with class that does not inherit
		// from (or equal) the specified class

		if (mParentStreamPage != null && aExcludingClass != null
				&& mParentStreamPage.mClassName != null
				&& mParentStreamPage.mClassName.startsWith(aExcludingClass)
				&& mParentStreamPage.mParentStreamPage == null
				&& mReferenceFromTopOfStreamPage != null
				&& mReferenceFromTopOfStreamPage.indexOf('.', 1) == -1) {
			// optimized case: this page is the page of interest
			return this;
		}

		String topRef = getTopLevelPageReference(aExcludingClass,
				getReferenceFromTop());
		// A null reference means the starting page itself already matches the excluded class, so
		// no ancestor qualifies.
		if (topRef == null)
			return null;
		StreamPageImpl top = (StreamPageImpl) getTopLevelPage();
		if (topRef.length() == 0)
			return top;
		return top.getPage(null, topRef, false, false, 'S');
	}

	public String getTopLevelPageClass(String aExcludingClass) {
		ClipboardPage topPage = getTopLevelPage(aExcludingClass);
		return topPage == null ? null : topPage.getClassName();
	}

	/**
	 * Walks up from aFromPageAbsoluteReference and returns the reference of the outermost page
	 * whose class does not start with aExcludingClass. "" means the top page, and null means the
	 * starting page matches.
	 */
	private String getTopLevelPageReference(String aExcludingClass,
			String aFromPageAbsoluteReference) {
		boolean cacheResult = false;
		StreamPageImpl fromPage = null;

		StreamPageImpl top = (StreamPageImpl) getTopLevelPage();

		// Results are cached on the page only for "Code-". oNoTopLevelPage marks a cached "none
		// found", which is different from null, meaning "not yet computed".
		if (aExcludingClass.equals("Code-")) {
			fromPage = top.getPage(null, aFromPageAbsoluteReference, true,
					false, 'S');
			if (fromPage != null) {
				if (fromPage.mTopLevelNonCodePage == oNoTopLevelPage)
					return null;
				if (fromPage.mTopLevelNonCodePage != null)
					return ((StreamPageImpl) fromPage.mTopLevelNonCodePage)
							.getReferenceFromTop();
				cacheResult = true;
			}
		}

		String foundRef = null;
		String parentRef = aFromPageAbsoluteReference;
		String className = top.getClassName(null,
				aFromPageAbsoluteReference);
		// Each pass removes the last property, for example "A.B.C" to "A.B" to "A" to "". foundRef
		// trails one step behind, so it ends on the last reference that still did not match. The
		// loop stops at the empty reference, so it never goes above the top page.
		while (!className.startsWith(aExcludingClass)) {
			foundRef = parentRef;
			if (parentRef.length() <= 0)
				break;
			parentRef = PropertyReference.removeLastProperty(foundRef);
			className = top.getClassName(null, parentRef);
		}

		if (cacheResult) {
			if (foundRef == null)
				fromPage.mTopLevelNonCodePage = oNoTopLevelPage;
			else {
				StreamPageImpl tlncPage = top.getPage(null, foundRef,
						true, false, 'S');
				// The found page is cached only when it lives in the same stream as the starting
				// page. Otherwise the cache would point into a different stream.
				if (tlncPage.mTopOfStreamPage == fromPage.mTopOfStreamPage)
					fromPage.mTopLevelNonCodePage = tlncPage;
			}
		}

		return foundRef;
	}

	/**
	 * Returns the nearest page, starting with this one, whose class starts with aClass. It returns
	 * null if even the top page does not match.
	 */
	public ClipboardPage getTopLevelPageOfClass(String aClass) {
		// Returns the first ancestor with class that inherits from specified
		// class

		StreamPageImpl top = (StreamPageImpl) getTopLevelPage();
		String foundRef = getReferenceFromTop();
		String className = getClassName();
		while (!className.startsWith(aClass)) {
			// The top has been reached without a match, so null signals that no such page exists.
			if (foundRef.length() <= 0) {
				foundRef = null;
				break;
			}
			foundRef = PropertyReference.removeLastProperty(foundRef);
			className = top.getClassName(null, foundRef);
		}

		if (foundRef == null)
			return null;
		if (foundRef.length() == 0)
			return top;
		return top.getPage(null, foundRef, false, false, 'S');
	}

	/**
	 * The copy is a fresh unembedded page: index 0 and its own top of stream. Only the name, the
	 * open time and the shortcut flag are carried over. Properties are not copied.
	 */
	private StreamPageImpl copyWithoutProperties(boolean aReadOnlyCopy) {
		StreamPageImpl theCopy = (StreamPageImpl) ClipboardPageFactory
				.acquire(this);
		theCopy.initialize();
		theCopy.mName = mName;
		theCopy.mDBOpenTime = mDBOpenTime;
		theCopy.mPageIndex = 0;
		theCopy.mTopOfStreamPage = theCopy;
		theCopy.setIsShortcut(mIsShortcut);
		theCopy.setIsReadOnly(aReadOnlyCopy);
		return theCopy;
	}

	public void adoptStreamForm(byte[] aStream) throws InvalidStreamError {
		adoptStreamForm(aStream, false);
	}

	public void adoptStreamForm(byte[] aStream, boolean aShareStream) throws InvalidStreamError {
		// Only an unembedded page owns its stream, so adopting a stream into an embedded page is
		// refused.
		if (getTopLevelPage() != this)
			throw new InvalidParameterException("adoptStreamForm can only be called on unembedded pages");
		
		StorageStream interimStream = StorageStreamCommon.create(aStream, false, null, aShareStream);
		
		// Version '6' streams are direct streams. They can only be swapped in whole, and only if
		// they are updateable. All other versions go through property adoption.
		if (interimStream.getVersion() == '6') {
			boolean streamUpdateable = ((DirectStreamContainer) interimStream).isUpdateable();
			if (!streamUpdateable) {
				// only updateable direct streams can be adopted
				throw new PRRuntimeException("not supported with DirectStream implementation");
			}

			clearAndReplaceStream((UpdateableDirectStream) (((DirectStreamContainer)interimStream).mDirectStream));
		} else {
			adoptPropertyStream(interimStream);
		}
	}
	
	public void adoptStreamForm(StorageStream aStream) throws InvalidStreamError {
		if (getTopLevelPage() != this)
			throw new InvalidParameterException("adoptStreamForm can only be called on unembedded pages");

		if (aStream.getVersion() == '6') {
			// only updateable direct streams can be adopted
			boolean streamUpdateable = ((DirectStreamContainer) aStream).isUpdateable();
			if (!streamUpdateable) {
				throw new PRRuntimeException("not supported with DirectStream implementation");
			}

			clearAndReplaceStream((UpdateableDirectStream) (((DirectStreamContainer)aStream).mDirectStream));
		} else {
			adoptPropertyStream(aStream);
		}
	}

	public void expandAll() {
		expandAll(false);
	}

	public void expandAll(boolean aAll) {
		if (mExpandedProperties == null)
			mExpandedProperties = new HashMap();

		for (Iterator iter = keySet().iterator(); iter.hasNext();)
			getProperty((String) iter.next());
	}

	public ClipboardProperty getIfPresent(String aReference,
			boolean aAvoidAutoChain, boolean aAvoidJavaPropLookup) {
		// will return a property if it's in the stream. otherwise,
		// will return null.
		aReference = PropertyReference.entryHandle2Reference(aReference);

		// The array comes from a pool and must be released on every path, hence the finally. Its
		// two results are copied out first.
		Object[] objParams = ObjectArrayFactory.acquire(2);
		ClipboardPageBase basePage;
		try {
			PropertyReference
					.navigateToBasePage(this, aReference, objParams);
			basePage = (ClipboardPageBase) objParams[0];
			aReference = (String) objParams[1];
		} finally {
			ObjectArrayFactory.release(objParams);
		}
		// Complex references are resolved against the page that actually holds the last property.
		if (basePage != this)
			return basePage.getIfPresent(aReference, aAvoidAutoChain, aAvoidJavaPropLookup);

		// behavior for (aOnlyIfInStream=true, aOnlyIfExpanded=false)
		return getProperty(aReference, true, false, aAvoidAutoChain, '?');
	}

	public String getAttribute(String aReference) {
		return getAttribute(aReference, null, false);
	}

	String getAttributeFromStream(String aPropName) {
		String simplePropName = PropertyReference.getNameIfAtomic(aPropName);
		if (simplePropName != null)
			return getAttributeFromStream(mPageIndex, aPropName, null);

		return getAttributeFromStream(-1, null, createAbsoluteReference(aPropName));
	}

	String getAttribute(String aReference, String aAbsoluteReference, boolean aKnowLastPropertyIsNotInStream) {
		// At least one of the two references must be given. aAbsoluteReference alone is used when
		// aReference is null.
		if (aReference == null && aAbsoluteReference == null) {
			throw new InvalidParameterException("aReference",
					getClass().getName(), "getAttribute(String)",
					"cannot be null.  page: " + getReference());
		}

		String simplePropName = BasicReference.getNameIfAtomic(aReference);
		boolean referenceIsComplex = simplePropName == null;

		if (referenceIsComplex) {
			if (aReference == null)
				aReference = aAbsoluteReference;
			
			aReference = PropertyReference
					.entryHandle2Reference(aReference);

			Object[] objParams = ObjectArrayFactory.acquire(2);
			ClipboardPageAPI basePage;
			try {
				PropertyReference.navigateToBasePage(this, aReference, objParams);
				basePage = (ClipboardPageAPI) objParams[0];
				aReference = (String) objParams[1];
			} finally {
				ObjectArrayFactory.release(objParams);
			}

			if (basePage != this)
				return basePage.getAttribute(aReference);
		}

		// pxObjClass gets a fixed attribute before any stream or dictionary lookup.
		if ((!referenceIsComplex && simplePropName != null && simplePropName.equals("pxObjClass"))
				|| PropertyReference.getLastProperty(aReference).equals("pxObjClass")) {
			// optimized case: class is top level String property, which is
			// the most frequently requested class name.
			return "@Z:sIY:";
		}

		if (referenceIsComplex) {
			if (aAbsoluteReference == null)
				aAbsoluteReference = createAbsoluteReference(aReference);

			// When part of the path lies in a separately stored embedded stream, the lookup
			// continues there with only the remainder of the reference.
			if (haveEmbeddedStreamPages()) {
				// returns the first level of the relativeReference leading
				// to
				// the new page - say that for a.b.c, where b is an embedded
				// page. At the end, relativeReference will be "c"
				StringBuffer remainingRef = StringBufferFactory.acquire(256);
				StreamPageImpl embeddedStreamPage = resolveToEmbeddedStreamPage(
						aAbsoluteReference, false, remainingRef);
				if (embeddedStreamPage != null) {
					// The text is copied into the pool before the pooled buffer is released. The
					// buffer must not be used afterwards.
					String ref = StringPool.add(remainingRef);
					StringBufferFactory.release(remainingRef);
					return embeddedStreamPage.getAttribute(null, ref, aKnowLastPropertyIsNotInStream);
				}
				else
					StringBufferFactory.release(remainingRef);
			}
		}

		// finds the deepest property that exists - then return the
		// attribute, if not found, ask the dictionary who knows how to
		// lookup embedded properties.
		String attr = null;
		String existingPropRef;
		if (referenceIsComplex) {
			existingPropRef = aAbsoluteReference;
			// When the caller knows the last property is absent, the search starts from its
			// parent. A simple name then has no parent within this page, which is why the empty
			// reference is used.
			if (aKnowLastPropertyIsNotInStream)
				existingPropRef = PropertyReference.removeLastProperty(existingPropRef);
		}
		else if (aKnowLastPropertyIsNotInStream)
			existingPropRef = "";
		else
			existingPropRef = simplePropName;

		boolean needToDoDictionaryLookup = false;
		String deepestRef = "";

		if (existingPropRef.length() > 0) {
			if (referenceIsComplex) {
				StringBuffer buff = StringBufferFactory.acquire(existingPropRef.length());
				attr = getStream().getAttributeOfDeepestExistingProperty(-1, existingPropRef, buff);
				deepestRef = StringPool.add(buff);
				StringBufferFactory.release(buff);
				// A deepest reference shorter than the full reference means that some trailing
				// properties are not in the stream, so their attribute must come from the
				// dictionary.
				if (deepestRef.length() < aAbsoluteReference.length())
					needToDoDictionaryLookup = true;
			}
			else {
				attr = getStream().getAttributeOfDeepestExistingProperty(mPageIndex, simplePropName, null);
				if (attr == null)
					needToDoDictionaryLookup = true;
			}
		}
		else
			needToDoDictionaryLookup = true;

		if (needToDoDictionaryLookup) {
			// the entry code is needed, and to get the entry code a dictionary
			// lookup is needed, starting from the deepest existing
			// property's embedded class (or the page class if none was
			// found).

			String leafClassName;
			String refFromDeepestExisting;
			if (attr == null) {
				// no properties were encountered in the stream, so the
				// lookup starts from the page class with the full reference
				if (referenceIsComplex) {
					leafClassName = mTopOfStreamPage.getClassName();
					refFromDeepestExisting = aAbsoluteReference;
				}
				else {
					leafClassName = getClassName(); 
					refFromDeepestExisting = simplePropName;
				}
			}
			else {
				// at least one property in the stream was found, then we're
				// using its embedded class and the remaining property path.
				leafClassName = PropertyReference
						.getEmbeddedClassFromAttribute(attr);
				PropertyReference deepestExisting = PropertyReferencePool.get(deepestRef);
				// The dictionary is asked for the path below the deepest existing property. For
				// example, with absolute reference "a.b.c" and deepest "a.b" (size 2), the
				// remaining path is "c", looked up in the embedded class of "a.b".
				refFromDeepestExisting = PropertyReferencePool.get(aAbsoluteReference).toString(deepestExisting.size());
			}

			attr = null;
			// An empty class name skips the dictionary, so the attribute stays null.
			if (leafClassName.length() > 0) {
				DictionaryImpl dict = (DictionaryImpl) getDictionary();
				if (dict != null) {
					ImmutablePropertyInfo propInfo = null;
					propInfo = dict.getPropertyInfo(leafClassName, refFromDeepestExisting);
					if (propInfo != null) {
						String entryCode = propInfo.getEntryCode();
						StringBuffer buff = StringBufferFactory.acquire(8);
						// The result is built as "@Z:" + entry code + ":".
						buff.append("@Z:").append(entryCode).append(":");
						attr = StringPool.add(buff);
						StringBufferFactory.release(buff);
					}
				}
			}
		}

		// try to get it again in case the property was added to the stream
		// by some embedded page
		if (attr == null && !aKnowLastPropertyIsNotInStream) {
			if (referenceIsComplex)
				attr = getAttributeFromStream(-1, null, aAbsoluteReference);
			else
				attr = getAttributeFromStream(mPageIndex, simplePropName, null);
		}

		// The default attribute is used when neither the stream nor the dictionary knows the
		// property.
		if (attr == null)
			attr = "@Z:??N:";

		attr = fixupAttribute(aReference, attr);
		return attr;
	}

	String createAbsoluteReference(String aReference) {
		return createAbsoluteReference(null, aReference);
	}
	
	String createAbsoluteReference(String aAbsoluteReferenceToIntermediatePage, String aAdditionalReference) {
		// aAdditionalReference is relative to the intermediate page if one
		// is given, otherwise to this page (not this stream page)
		if (aAdditionalReference == null)
			throw new InvalidParameterException("aAdditionalReference",
					getClass().getName(), "createAbsoluteReference",
					"cannot be null");

		StreamPageImpl relPage = this;
		if (aAbsoluteReferenceToIntermediatePage != null)
			relPage = mTopOfStreamPage.getPage(null, aAbsoluteReferenceToIntermediatePage, false, false, 'S');

		// A group page forms its child reference by putting the first property into parentheses
		// after its own reference, then appending the rest. For example, a group page "G" with
		// "k.x" gives "G(k)" followed by the remainder of "k.x".
		if (relPage.isGroup()) { // group
			String firstProp = PropertyReference
					.getFirstProperty(aAdditionalReference);
			StringBuffer buff = StringBufferFactory.acquire(256);
			buff.append(relPage.mReferenceFromTopOfStreamPage).append('(')
					.append(firstProp).append(')').append(
							PropertyReference
									.removeFirstProperty(aAdditionalReference));
			String ref = StringPool.add(buff);
			StringBufferFactory.release(buff);
			return ref;
		} else { // not group
			// The top-of-stream page has no prefix of its own, so the reference is merged without
			// one.
			if (relPage.mTopOfStreamPage == relPage)
				return DirectStream.mergeReferences(aAdditionalReference, null);
			else
				return DirectStream.mergeReferences(aAdditionalReference,
					relPage.mReferenceFromTopOfStreamPage);
		}
	}

	public boolean isEmpty(String aReference) {
		return isEmpty(aReference, false);
	}

	boolean isEmpty(String aReference, boolean aAvoidAutoChain) {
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
		if (basePage != this)
			return basePage.isEmpty(aReference);
		
		return size(aReference, aAvoidAutoChain) == 0;
	}

	private String fixupAttribute(String aAbsoluteReference, String aAttribute) {
		String attr = aAttribute;
		char mode = PropertyInfoBase.getModeFromAttribute(aAttribute);

		String subscript = PropertyReference
				.getSubscriptOfLastProperty(aAbsoluteReference);
		// A subscripted reference to a group or list property denotes one element, so the
		// aggregate mode is changed to the matching scalar mode. The "@E" flag is then recomputed
		// for that element.
		if (subscript != null
				&& (PropertyInfoBase.isModeGroup(mode) || PropertyInfoBase.isModeList(mode))) {
			attr = PropertyInfoBase.changeMode(aAttribute, PropertyInfoBase.convertAggregateModeToScalar(mode));
			boolean hasMessages = false;
			// Messages are checked only for literal subscripts or "<last>". Other symbolic
			// subscripts always lose "@E".
			if (!PropertyReference.isSymbolic(subscript) || subscript.equalsIgnoreCase("<last>")) {
				hasMessages = mTopOfStreamPage.hasMessages(aAbsoluteReference);
			}
			if (hasMessages)
				attr = PropertyInfoBase.addAttribute(attr, "@E");
			else
				attr = PropertyInfoBase.removeAttribute(attr, "@E");
		}

		return attr;
	}

	private String getAttributeFromStream(
			int aPageIndex, String aPropName, String aAbsoluteReference) {
		int propOffset;
		if (aAbsoluteReference != null)
			propOffset = getStream().getPropertyOffset(aAbsoluteReference);
		else
			propOffset = getStream().getPropertyOffset(aPageIndex, aPropName);

		String attr = null;
		// An offset of -1 means the property is not in the stream, so the result is null.
		if (propOffset != -1)
			attr = getStream().getPropertyAttributeString(propOffset);

		if (attr != null)
			attr = fixupAttribute(aAbsoluteReference == null ? aPropName
					: aAbsoluteReference, attr);

		return attr;
	}

	public byte[] getStreamForm() throws InvalidStreamError {
		return getStreamForm('D', false, true);
	}

	private byte[] getStreamForm(char aStorageVersion,
			boolean aSortProperties, boolean aForStorage)
			throws InvalidStreamError {
		// 'D' selects the default storage version.
		if (aStorageVersion == 'D')
			aStorageVersion = StorageStreamCommon.getDefaultStorageVersion();

		// the direct stream can be returned as-is only for an unsorted
		// top-of-stream page without separately stored page list streams
		if (aStorageVersion == '6'
				&& !aSortProperties
				&& mTopOfStreamPage == this
				&& (mEmbeddedPageListStreams == null || mEmbeddedPageListStreams
						.size() == 0)) {
			// For storage, Java objects are serialized into the stream and the stream is
			// defragmented before its bytes are taken. Without this, the bytes could lack those
			// objects or carry unused space.
			if (aForStorage) {
				serializeJavaObjects();
				getStream().defragmentStream();
			}

			return getStream().getByteArray();
		}

		// Every other case is re-encoded from the page contents. This includes sorted output,
		// embedded pages, and page lists stored outside the main stream.
		return StorageStreamCommon.encode(this, aStorageVersion, aSortProperties);
	}

}
