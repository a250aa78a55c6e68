/*
 * Implements a clipboard page whose properties sit in two tiers: expanded property objects in
 * mContent, and entries not yet expanded in mActivePropertyStream, a StorageStream adopted from
 * byte or XML form. Lookups resolve atomic names directly, expanding only that one entry from the
 * stream, and pass dotted references either to PropertyReferencePool or to getDeepestExpandedPage,
 * which walks pages that are already expanded so the rest can be answered from a stream or the
 * dictionary. Writes go through put, which enforces the read-only, group-mode, reserved and
 * protected rules, reparents the property, and keeps pxObjClass, pxSubscript and change tracking
 * in step; putStringOverride can instead write a plain string straight into the stream. Page
 * messages are kept as {sourceId, text} pairs and validity as an int flag, and setValid(false)
 * climbs to parent pages. Class, dictionary and declarative metadata are cached through
 * CacheBridge fields, which setClassName resets.
 */
package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.dictionary.CacheBridge;
import com.lanritec.belvarex.engine.dictionary.ClassInfoImpl;
import com.lanritec.belvarex.engine.dictionary.DictionaryCache;
import com.lanritec.belvarex.engine.dictionary.DictionaryImpl;
import com.lanritec.belvarex.engine.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.engine.dictionary.PropertyInfoImpl;
import com.lanritec.belvarex.engine.infengine.DeclarativeCache;
import com.lanritec.belvarex.engine.infengine.DeclarativeClass;
import com.lanritec.belvarex.engine.infengine.DeclarativeCommon;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.clipboard.NoSuchParentForReferenceException;
import com.lanritec.belvarex.pub.clipboard.NoSuchReferenceException;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.clipboard.ReadOnlyException;
import com.lanritec.belvarex.pub.clipboard.UnmodifiablePropertyException;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.infengine.MissingPropertyException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.util.StringBufferWriter;
import com.lanritec.belvarex.util.collections.StringPool;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.text.Collator;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * copyWithoutProperties gets new instances from ClipboardPageFactory.acquire rather than from the
 * constructor, so any state a pooled page may still carry is overwritten field by field.
 */
class ClipboardPageImpl extends ClipboardPageBase implements ClipboardPageAPI, ClipboardPage {
	public final static String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

	public final static String VERSION = ModuleVersion.register("$Id: ClipboardPageImpl.java,v 1.210 2007/04/20 14:08:30 devuser Exp $");

	/**
	 * The Class object comes through the static clipboardPageImplClass field and classForName,
	 * which turns ClassNotFoundException into NoClassDefFoundError and so fails class
	 * initialization if the name cannot be found.
	 */
	private static final LogHelper oLog = new LogHelper(ClipboardPageImpl.clipboardPageImplClass == null ? (ClipboardPageImpl.clipboardPageImplClass = classForName("com.lanritec.belvarex.engine.clipboard.ClipboardPageImpl")) : ClipboardPageImpl.clipboardPageImplClass);

	/**
	 * Read once at class load and defaults to true. In putAll it chooses whether the source page's
	 * attached Java object is copied before the properties (true) or after them (false).
	 */
	private static final boolean gUseB22400 = Settings.getAsBoolean("/Compatibility/UseB22400", true);

	/**
	 * Three-state flag: 1 answers isValid, 0 answers needsValidation, and -1 is what
	 * setValid(false) stores. initializeAttributes resets it to 1, and no method in this class
	 * stores 0.
	 */
	int mPageValid;

	/**
	 * Expanded properties keyed by property name. A name may live here or only in
	 * mActivePropertyStream, so lookups must consult both tiers or call expand first.
	 */
	HashMap mContent;

	/**
	 * Page-level messages as String[2] pairs {sourceId, text}. It is null while there are none,
	 * created lazily by the add methods, and set back to null by clearMessage and
	 * clearPageMessages once emptied.
	 */
	private List mMessages;

	/**
	 * Cached class name. It is "" rather than null after setClassName or initializeAttributes, and
	 * "" means not yet resolved, so getClassName fills it lazily.
	 */
	String mObjectClass;

	/**
	 * Exposed as raw bytes by getOriginalStream and as the stream object by
	 * getOriginalPropertyStream; both return null while it is unset.
	 */
	StorageStream mOriginalPropertyStream;

	/**
	 * Properties not yet expanded into mContent. expand, removeFromStream and expandAll set it to
	 * null once its size reaches 0, so callers treat null as "nothing left in the stream".
	 */
	StorageStream mActivePropertyStream;

	/**
	 * Cached route to the ClassInfo for mObjectClass. setClassName and initializeAttributes clear
	 * it, and getClassInfo resolves it again when it is null or its ClassInfo comes back null.
	 */
	private CacheBridge mCacheBridge;

	/**
	 * Same caching pattern as mCacheBridge, but for the DeclarativeClass returned by
	 * getDeclarativeCache.
	 */
	private CacheBridge mDeclarativeCacheBridge;

	static Class clipboardPageImplClass;

	/**
	 * Starts unsynchronized, writable, unnamed and empty. initializeAttributes runs before
	 * mContent is created and does not touch mContent.
	 */
	ClipboardPageImpl() {
		setSynchronized(false);
		initializeAttributes();
		mContent = new HashMap();
		mName = null;
		mReadOnly = false;
	}

	/**
	 * Resets validity, class, messages, stream and cache bridges. clear calls it after emptying
	 * mContent, so it leaves mContent and the read-only flag alone.
	 */
	void initializeAttributes() {
		super.initializeAttributes();
		mPageValid = 1;
		mObjectClass = "";
		mMessages = null;
		mCacheBridge = null;
		mActivePropertyStream = null;
		mDeclarativeCacheBridge = null;
	}

	/**
	 * Copies name, class, validity, shortcut flag and DB open time, but no properties. The message
	 * list is a new LinkedList holding the same String[] pairs, so adding to one list does not
	 * affect the other, but the pairs themselves are shared.
	 */
	private ClipboardPageImpl copyWithoutProperties(boolean aReadOnlyCopy) {
		ClipboardPageImpl theCopy = (ClipboardPageImpl) ClipboardPageFactory
				.acquire(this);
		theCopy.mName = mName;
		theCopy.mObjectClass = mObjectClass;
		theCopy.mPageValid = mPageValid;
		theCopy.setIsShortcut(mIsShortcut);
		if (mMessages == null) {
			theCopy.mMessages = null;
		} else {
			theCopy.mMessages = new LinkedList(mMessages);
		}
		theCopy.mDBOpenTime = mDBOpenTime;
		// The flag is set while the copy has no properties yet; put later stamps each stored
		// property with the page's mReadOnly.
		theCopy.setIsReadOnly(aReadOnlyCopy);
		return theCopy;
	}

	/**
	 * putAll is called with option 1, the overwrite option, and with aBypassReadOnly true, so a
	 * read-only copy can still be filled. The copy also serves as the top-level destination page
	 * that putAll requires when change tracking is avoided.
	 */
	public ClipboardPage copy(boolean aReadOnlyCopy,
			boolean aAvoidChangeTracking) {
		ClipboardPageImpl theCopy = copyWithoutProperties(aReadOnlyCopy);
		theCopy.putAll(this, (byte) 1,
				aAvoidChangeTracking, theCopy, true);
		return theCopy;
	}

	void clear(boolean aAvoidChangeTracking, boolean aBypassReadOnly) {
		if (!aBypassReadOnly && isReadOnly()) {
			throw new ReadOnlyException(getReference(), getClass().getName(),
					"clear(boolean, boolean)");
		}

		// Tracking is also skipped when this page is its own top-level page, so removals are
		// recorded only for embedded pages.
		if (!aAvoidChangeTracking)
			aAvoidChangeTracking = (getTopLevelPage("Code-") == this);

		// Stream-only properties are expanded first so that every removed property exists as an
		// object trackChange can record.
		if (!aAvoidChangeTracking) {
			expandAll();
		}

		if (mContent != null && mContent.size() > 0) {
			for (Iterator iterator = mContent.values().iterator(); iterator
					.hasNext();) {
				ClipboardPropertyImpl prop = (ClipboardPropertyImpl) iterator
						.next();
				// Each property is detached and its cached top-level page dropped before the map
				// is emptied, so outside holders do not see a stale parent.
				prop.setParent(null);
				prop.setTopLevelPageCache(null);
				if (!aAvoidChangeTracking) {
					trackChange(prop);
				}
			}

			mContent.clear();

		}
		// initializeAttributes drops the stream, messages and caches. setClassName("") then clears
		// the cached top-level page for the page and reruns the declarative-rules hook for the
		// empty class.
		initializeAttributes();
		setClassName("");
	}

	/**
	 * Replaces the whole content. clear(true, true) bypasses read-only and change tracking, and
	 * the decoded stream is applied without expansion, so properties stay lazy until they are
	 * read.
	 */
	public void adoptStreamForm(byte[] aStream) throws InvalidStreamError {
		clear(true, true);
		StorageStream psInterim = StorageStreamCommon.create(aStream, false,
				null);
		psInterim.applyToPage(this, false);

		// Bumps PropertyStream's static count of pages adopted from a stream. Both adoptStreamForm
		// overloads do this; adoptStreamFormAndExpand does not.
		PropertyStream.mTopLevelPagesWithDatabaseStreams++;
	}

	public void adoptStreamForm(StorageStream aStream)
			throws InvalidStreamError {
		clear(true, true);
		aStream.applyToPage(this, false);

		PropertyStream.mTopLevelPagesWithDatabaseStreams++;
	}

	/**
	 * The source is detached first, because put stores a copy instead of the object whenever the
	 * property still has a parent.
	 */
	public void move(String aReference, ClipboardProperty aSourceProperty) {
		aSourceProperty.removeFromClipboard();
		put(aReference, aSourceProperty);
	}

	public void move(ClipboardProperty aSourceProperty) {
		aSourceProperty.removeFromClipboard();
		put(aSourceProperty);
	}

	/**
	 * A top-level source page is removed from the clipboard, while an embedded one is detached by
	 * clearing its parent property's value. The page is then stored under aReference through
	 * putPage.
	 */
	public void movePage(String aReference, ClipboardPage aSourcePage) {
		ClipboardProperty parentProp = aSourcePage
				.getParentProperty();
		if (parentProp == null) {
			aSourcePage.removeFromClipboard();
		} else {
			parentProp.clearValue();
		}
		putPage(aReference, aSourcePage);
	}

	/**
	 * Same as adoptStreamForm but applies with expansion, so every property lands in mContent at
	 * once, and the adoption counter is not bumped.
	 */
	void adoptStreamFormAndExpand(byte[] aStream) throws InvalidStreamError {
		clear(true, true);
		StorageStream psInterim = StorageStreamCommon.create(aStream, false,
				null);
		psInterim.applyToPage(this, true);
	}

	/**
	 * Unlike the byte-stream variants, the XML variants do not call clear first; the parsed
	 * content is applied to the page as it stands.
	 */
	void adoptXMLFormAndExpand(String aXML) throws InvalidStreamError {
		PropertyStream psInterim = XMLStream.newStream(aXML, false);
		psInterim.applyToPage(this, true);
	}

	public void adoptXMLForm(String aXML) throws InvalidStreamError {
		adoptXMLForm(aXML, false);
	}

	/**
	 * aAssumeValid is only forwarded to XMLStream.newStream; the other XML overloads always pass
	 * false.
	 */
	public void adoptXMLForm(String aXML, boolean aAssumeValid)
			throws InvalidStreamError {
		PropertyStream psInterim = XMLStream.newStream(aXML, aAssumeValid);
		psInterim.applyToPage(this, false);
	}

	public void adoptXMLForm(byte[] aXML) throws InvalidStreamError {
		PropertyStream psInterim = XMLStream.newStream(aXML, false);
		psInterim.applyToPage(this, false);
	}

	public void adoptXMLForm(InputStream aXML) throws InvalidStreamError {
		PropertyStream psInterim = XMLStream.newStream(aXML, false);
		psInterim.applyToPage(this, false);
	}

	public void adoptXMLForm(Reader aXML) throws InvalidStreamError {
		PropertyStream psInterim = XMLStream.newStream(aXML, false);
		psInterim.applyToPage(this, false);
	}

	/**
	 * Null becomes ""; any other name is interned through StringPool. A class change voids both
	 * cache bridges and the cached top-level page of this page and its properties, and sets
	 * mIsJavaPage to 'u' so the Java-page status is worked out again.
	 */
	void setClassName(String aClassName) {
		mObjectClass = aClassName;
		if (mObjectClass == null) {
			mObjectClass = "";
		} else {
			mObjectClass = StringPool.add(mObjectClass);
		}
		mCacheBridge = null;
		mDeclarativeCacheBridge = null;
		setTopLevelPageCache(null);
		mIsJavaPage = 'u';

		// When the change-based declarative implementation is off, a top-level page loads the
		// declarative rules of its new class right away.
		if (!DeclarativeCommon.runChangeBasedImplementation()){
			if (getTopLevelPage("Code-") == this){
				DeclarativeClass declClass = getDeclarativeCache();
				if (declClass != null){
					declClass.loadDeclarativeRules();
				}
			}
		}
	}

	/**
	 * Adds stream entries to expanded ones, but a pzStatus entry in the stream is not counted.
	 * Example: a stream of 3 entries including pzStatus plus 2 expanded properties gives 3 - 1 + 2
	 * = 4.
	 */
	public int size() {
		int size = 0;
		if (mActivePropertyStream != null) {
			size = mActivePropertyStream.size();
			if (mActivePropertyStream.getStringValue("pzStatus") != null) {
				size--;
			}
		}
		if (mContent != null) {
			size += mContent.size();
		}
		return size;
	}

	/**
	 * With content in mContent the answer is false at once. For streams other than version '4', an
	 * empty stream decides emptiness. A version '4' stream with more than 3 entries is non-empty;
	 * with 3 or fewer, size() decides, which discounts pzStatus. Example: a version '4' stream
	 * holding only pzStatus gives size() 0, so the page counts as empty.
	 */
	public boolean isEmpty() {
		if ((mContent != null) && (mContent.size() > 0)) {
			return false;
		}
		if (mActivePropertyStream != null) {
			if (mActivePropertyStream.getVersion() != '4') {
				return (mActivePropertyStream.size() == 0);
			} else if (mActivePropertyStream.size() > 3) {
				return false;
			}
		}
		return (size() == 0);
	}

	/**
	 * Uses getIfPresent, so a missing reference counts as empty and an ordinary missing property
	 * is not created.
	 */
	public boolean isEmpty(String aReference) {
		ClipboardProperty prop = getIfPresent(aReference);
		return (prop == null) || prop.isEmpty();
	}

	/**
	 * Only atomic names can match; a dotted reference returns false without any lookup. The name
	 * is checked in both tiers without expanding it.
	 */
	public boolean containsKey(Object aReference) {
		if (!(aReference instanceof String)) {
			throw new InvalidParameterException("aReference",
					this.getClass().getName(), "containsKey(Object)",
					"must be a String.  page: " + getReference());
		}

		String propName = PropertyReference
				.getNameIfAtomic((String) aReference);

		if (propName == null) {
			return false;
		}

		boolean containsUnexpandedProperty = false;
		if (mActivePropertyStream != null) {
			containsUnexpandedProperty = mActivePropertyStream
					.contains(propName);
		}

		boolean containsExpandedProperty = mContent.containsKey(propName);

		return containsUnexpandedProperty || containsExpandedProperty;
	}

	/**
	 * Only mContent is searched, so a property that still sits in the stream is never found.
	 */
	public boolean containsValue(Object aProperty) {
		if (!(aProperty instanceof ClipboardProperty)) {
			throw new InvalidParameterException("aProperty", this.getClass()
					.getName(), "containsValue(Object)",
					"must be a ClipboardProperty.  page: " + getReference());
		}
		return mContent.containsValue(aProperty);
	}

	public ClipboardProperty getProperty(String aReference) {
		return getProperty(aReference, '?');
	}

	public ClipboardProperty getProperty(PegaAPI aPega, String aReference) {
		return getProperty(aPega, aReference, '?');
	}

	private ClipboardProperty getProperty(String aReference, char aDesiredMode) {
		return getProperty(null, aReference, aDesiredMode);
	}

	/**
	 * Atomic names are expanded from the stream and read from mContent; dotted references go to
	 * PropertyReference.get. A missing atomic property is created in aDesiredMode and put on the
	 * page, so this getter can add properties. For a missing dotted reference it returns whatever
	 * PropertyReference.get returns.
	 */
	private ClipboardProperty getProperty(PegaAPI aPega, String aReference,
			char aDesiredMode) {
		if ((aReference == null) || (aReference.length() == 0)) {
			throw new InvalidParameterException("aReference", this.getClass()
					.getName(), "getProperty(String, char)",
					"cannot be null or blank.  page: " + getReference());
		}
		ClipboardProperty prop = null;
		String propName = PropertyReference.getNameIfAtomic(aReference);

		boolean nameIsAtomic = false;

		if (propName != null) {
			nameIsAtomic = true;
			expand(propName);
			prop = (ClipboardProperty) mContent.get(propName);
		} else {
			propName = aReference;
			PropertyReference theReference = PropertyReferencePool
					.get(propName);
			prop = theReference.get(this);
		}

		if (prop == null) {
			// When the caller's API object reports backward chaining, a missing property that is
			// not a Java property throws MissingPropertyException instead of being created.
			if ((aPega != null) && aPega.isBackwardChaining()
					&& !isJavaProperty(propName)) {
				throw new MissingPropertyException(this, aReference);
			}

			if (nameIsAtomic) {
				char newPropMode = aDesiredMode;
				// On a group member page with no mode requested, the new property takes the mode
				// that matches the group: 'S' for page groups, 's' for string groups, 'J' for
				// object groups.
				if ((newPropMode == '?') && isGroup()) {
					if (isPageGroup()) {
						newPropMode = 'S';
					} else if (isStringGroup()) {
						newPropMode = 's';
					} else if (isObjectGroup()) {
						newPropMode = 'J';
					}
				}
				prop = (ClipboardPropertyImpl) ClipboardPropertyFactory
						.acquire(this, newPropMode);
				put(propName, prop);
			}
		}

		return prop;
	}

	/**
	 * Tries to expand a special property contained within a property stream.
	 */
	private void expand(String aPropertyName) {
		// Moves the single named entry from the stream into mContent and turns stream errors into
		// PRRuntimeException. The stream is released once empty, which lets later lookups skip it.
		if (mActivePropertyStream != null) {
			try {
				mActivePropertyStream.expandToProperty(this, aPropertyName);
			} catch (InvalidStreamError e) {
				throw new PRRuntimeException(
						"error during lazy expansion of page property: "
								+ e.getMessage() + "  page: " + getReference());
			}
			if ((mActivePropertyStream != null)
					&& (mActivePropertyStream.size() == 0)) {
				mActivePropertyStream = null;
			}
		}
	}

	/**
	 * Drops the entry from the stream without creating a property object; removeOverride uses this
	 * on its fast path.
	 */
	private void removeFromStream(String aPropertyName) {
		if (mActivePropertyStream != null) {
			mActivePropertyStream.remove(aPropertyName);
			if ((mActivePropertyStream != null)
					&& (mActivePropertyStream.size() == 0)) {
				mActivePropertyStream = null;
			}
		}
	}

	public void expandAll() {
		expandAll(false);
	}

	/**
	 * Expands every stream entry into mContent. With aExpandAllLevels it then recurses into
	 * embedded pages, groups and each element of 'L' lists; the recursion is inside the stream
	 * check, so it runs only when this page still had a stream.
	 */
	public void expandAll(boolean aExpandAllLevels) {
		if (mActivePropertyStream != null) {
			try {
				mActivePropertyStream.expandAllToProperties(this);
			} catch (InvalidStreamError e) {
				throw new PRRuntimeException(
						"error during expansion of page properties: "
								+ e.getMessage() + ".  page: " + getReference());
			}
			if ((mActivePropertyStream != null)
					&& (mActivePropertyStream.size() == 0)) {
				mActivePropertyStream = null;
			}
			
			if (aExpandAllLevels) {
				// Keys are copied to an array first so that nested expansion cannot disturb
				// iteration over mContent. The array comes from ObjectArrayFactory and is returned
				// in the finally block.
				Object[] keys = ObjectArrayFactory.acquire(mContent.size());
				try {
					mContent.keySet().toArray(keys);
					for (int idx = 0; idx < keys.length; idx++) {
						String key = (String)keys[idx];
						ClipboardPropertyAPI prop = (ClipboardPropertyAPI)mContent.get(key);
						if ((prop != null)) {
							if (prop.isPage() || prop.isGroup()) {
								((ClipboardPageAPI)prop.getPageValue()).expandAll(true);
							}
							else if (prop.getMode() == 'L') {
								int propSize = prop.size();
								// List elements are addressed from 1 to size, as everywhere
								// getPageValue(int) is used in this class.
								for (int listIdx = 1; listIdx <= propSize; listIdx++) {
									((ClipboardPageAPI)prop.getPageValue(listIdx)).expandAll(true);
								}
							}								
						}
					}
				}
				finally {
					ObjectArrayFactory.release(keys);
				}
			}
		}
	}

	public ClipboardProperty getIfPresent(String aReference) {
		return getIfPresent(aReference, false, false);
	}

	/**
	 * An ordinary missing property is not created. Atomic names are trimmed and expanded, then
	 * optionally auto-chained, and Java properties or pages are fetched through getProperty, which
	 * does create them. Dotted references go to PropertyReference.getIfPresent with the same two
	 * flags.
	 */
	public ClipboardProperty getIfPresent(String aReference,
			boolean aAvoidAutoChain, boolean aAvoidJavaPropLookup) {
		if (aReference == null) {
			throw new InvalidParameterException("aReference", this.getClass()
					.getName(), "getIfPresent(String)",
					"cannot be null.  page: " + getReference());
		}

		if (PropertyReference.isAtomicName(aReference)) {
			aReference = PropertyReference.trimTrailingSpaces(aReference);
			expand(aReference);
			ClipboardProperty prop = (ClipboardProperty)mContent.get(aReference);
			// autoChain is called for its effect; a non-null result means it may have put the
			// property, so mContent is read again.
			if ((prop == null) && !aAvoidAutoChain
					&& (ClipboardPropertyImpl.autoChain(null, aReference, this, null, null) != null)) {
				prop = (ClipboardProperty)mContent.get(aReference);
			}

			// aAvoidJavaPropLookup blocks this step, which creates the property through
			// getProperty.
			if ((prop == null) && !aAvoidJavaPropLookup
					&& isJavaPropertyOrPage(aReference)) {
				prop = getProperty(aReference);
			}
			return prop;
		} else {
			PropertyReference theReference = PropertyReferencePool
					.get(aReference);
			return theReference.getIfPresent(this, aAvoidAutoChain,
					aAvoidJavaPropLookup);
		}
	}

	public String getString(String aReference) {
		if (aReference == null) {
			throw new InvalidParameterException("aReference", this.getClass()
					.getName(), "getString(String)", "cannot be null.  page: "
					+ getReference());
		}
		// try and handle the simple case first
		String propName = PropertyReference.getNameIfAtomic(aReference);
		// For atomic names the result is never null. Java properties are read from their property
		// object, other names first from the stream value or auto-chain, and a name absent from
		// mContent yields "" without being created.
		if (propName != null) {
			if (isJavaProperty(propName)) {
				return getProperty(propName).getStringValue();
			}

			String value = getStringAndChain(propName, true);
			if (value != null) {
				return value;
			}

			if (mContent.get(propName) == null) {
				return "";
			}

			// Reached only for a property expanded in mContent with no stream value; string mode
			// 's' applies only if getProperty has to create it.
			return getProperty(propName, 's').getStringValue();
		}

		// next fastest option is to check if the stream is available
		if ((mActivePropertyStream != null)
				&& mActivePropertyStream.canHandleComplexReferences()) {
			// For dotted references, a stream that handles complex references can answer without
			// expanding the pages along the path. The exception is a leaf whose dictionary
			// definition has mode 'r', which must be read through its property object.
			aReference = PropertyReference.trimTrailingSpaces(aReference);
			boolean isJavaProperty = false;
			// retrieve class name of propertyref's page
			String className = getClassName(PropertyReference
					.removeLastProperty(aReference));
			// With an empty class name for the containing page, the dictionary is not asked and
			// the stream fast path is tried.
			if (className.length() > 0) {
				DictionaryImpl dict = (DictionaryImpl) getDictionary();
				if (dict != null) {
					ImmutablePropertyInfo propInfo = dict
							.getImmutablePropertyInfo(className,
									PropertyReference.getLastProperty(aReference));
					if ((propInfo != null)
							&& (propInfo.getMode() == 'r')) {
						isJavaProperty = true;
					}
				}
			}

			if (!isJavaProperty) {
				String value = getStringAndChain(aReference, false);
				if (value != null) {
					return value;
				}
			}
		}

		// Fallback for everything the fast paths did not answer; PropertyReference resolves the
		// full path.
		PropertyReference theReference = PropertyReferencePool
				.get(aReference);
		return theReference.getString(this);
	}

	/**
	 * Gets the metadata attribute of a property, resolving short names
	 * against the current page.
	 */

	public String getAttribute(String aReference) {
		// Result comes from the stream entry, then the expanded property, then the dictionary
		// definition, formatted as "@Z:" + entry code + ":", and is "" if all fail. For dotted
		// references the first page is resolved, expanded pages are walked, and the leaf class is
		// worked out for the dictionary lookup.
		if (aReference == null) {
			throw new InvalidParameterException("aReference", this.getClass()
					.getName(), "getAttribute(String)", "cannot be null.  page: " + getReference());
		}
		String propName = PropertyReference.getNameIfAtomic(aReference);
		String attr = null;
		String leafClassName = null;
		if (propName != null) {
			if (mActivePropertyStream != null) {
				attr = mActivePropertyStream.getAttribute(propName);
			}
			if (attr == null) {
				ClipboardPropertyImpl prop = (ClipboardPropertyImpl) mContent.get(propName);
				if (prop != null) {
					attr = prop.getAttribute();
				}
			}
			if (attr == null) {
				leafClassName = getClassName();
			}
		} else {
			aReference = PropertyReference.trimTrailingSpaces(aReference);
			ClipboardPageImpl topPageForReference = getTopPageForReference(aReference);

			StringBuffer remainingReference = StringBufferFactory.acquire(256);
			ClipboardPageImpl deepestExpandedPage = topPageForReference.getDeepestExpandedPage(aReference, false,
					remainingReference);
			String remainingRef = StringBufferFactory.exchangeForString(remainingReference);
			propName = PropertyReference.getNameIfAtomic(remainingRef);
			if (propName != null) {
				attr = deepestExpandedPage.getAttribute(propName);
			} else {
				boolean checkProp = true;
				if ((deepestExpandedPage.mActivePropertyStream != null) &&
					deepestExpandedPage.mActivePropertyStream.canHandleComplexReferences())
				{
					attr = deepestExpandedPage.mActivePropertyStream.getAttribute(deepestExpandedPage.getClassName(), remainingRef);
					checkProp = false;
				}
				if (checkProp) {
					ClipboardPropertyImpl prop = (ClipboardPropertyImpl) deepestExpandedPage.getIfPresent(remainingRef,
							true, true);
					attr = (prop == null) ? null : prop.getAttribute();
				}
				if (attr == null) {
					String refMinusLastProp = PropertyReference.removeLastProperty(remainingRef);
					// When the rest of the reference has more than one element, the leaf class
					// comes from the dictionary applied to the deepest page's class; with no
					// dictionary it is "", and the final lookup below is skipped for lack of a
					// dictionary.
					if (refMinusLastProp.length() > 0) {
						Dictionary dict = getDictionary();
						if (dict != null)
						 leafClassName = dict.getClassName(deepestExpandedPage.getClassName(), refMinusLastProp);
						else leafClassName = "";
					}
					else {
						leafClassName = deepestExpandedPage.getClassName();
					}
					propName = PropertyReference.getLastProperty(remainingRef, false, false);
				}
			}
		}
		// Example: a property whose definition has entry code X gets the attribute "@Z:X:",
		// interned through StringPool so repeated calls share one string.
		if ((attr == null) && (leafClassName != null)) {
			Dictionary dict = getDictionary();
			ImmutablePropertyInfo propInfo = null;
			if (dict != null) {
				propInfo = dict.getImmutablePropertyInfo(leafClassName, propName);
			}
			if (propInfo != null) {
				String entryCode = propInfo.getEntryCode();
				StringBuffer buff = StringBufferFactory.acquire(8);
				buff.append("@Z:").append(entryCode).append(':');
				attr = StringPool.add(buff);
				StringBufferFactory.release(buff);
			}
		}

		return (attr == null) ? "" : attr;
	}

	/**
	 * Maps the first segment of a dotted reference: "top" (any case) to the top-level page,
	 * "parent" to the parent page, an empty segment to this page, and any other name to a page of
	 * the current thread. A missing parent throws NoSuchParentForReferenceException; any other
	 * unresolved page throws NoSuchReferenceException.
	 */
	private ClipboardPageImpl getTopPageForReference (String aReference) {
		String topPageName = PropertyReference.getFirstPage(aReference);
		ClipboardPageImpl topPage = null;
		if (topPageName.equalsIgnoreCase("top")) {
			topPage = (ClipboardPageImpl)getTopLevelPage("Code-");
		} else if (topPageName
                .equalsIgnoreCase("parent")) {
			topPage = (ClipboardPageImpl)getParentPage();
			if (topPage == null) {
				throw new NoSuchParentForReferenceException("Top level page of reference "
						+ aReference + " cannot be resolved.");
			}
		} else if (topPageName.length() == 0) {
			topPage = this;
		} else {
			PRThread thread = getThread();
			if (thread != null) {
				topPage = (ClipboardPageImpl)thread.getPage(topPageName);
			}
		}
		if (topPage == null) {
			throw new NoSuchReferenceException("Top level page of reference "
					+ aReference + " cannot be resolved.");
		}
		return topPage;
	}
	
	/**
	 * Returns the element count of a property, using -1 to mean "not known yet" and returning 0
	 * for it. A stream that handles complex references gives the count without expansion;
	 * otherwise the name is expanded and counted from mContent.
	 */
	public int size(String aReference) {
		if (aReference == null) {
			throw new InvalidParameterException("aReference", this.getClass()
					.getName(), "size(String)", "cannot be null.  page: " + getReference());
		}
		String propName = PropertyReference.getNameIfAtomic(aReference);
		int size = -1;
		
		if (propName != null) {
			if (mActivePropertyStream != null) {
				if (mActivePropertyStream.canHandleComplexReferences()) {
					size = mActivePropertyStream.size(propName);
				}
				else {
					expand(propName);
				}
			}
			
			if (size < 0) {
				ClipboardPropertyImpl prop = (ClipboardPropertyImpl) mContent.get(propName);
				if (prop != null) {
					size = prop.size();
				}
			}		
		}
		else {
			aReference = PropertyReference.trimTrailingSpaces(aReference);
			ClipboardPageImpl topPageForReference = getTopPageForReference(aReference);
			
			StringBuffer remainingReference = StringBufferFactory.acquire(256);
			ClipboardPageImpl deepestExpandedPage = topPageForReference.getDeepestExpandedPage(aReference,true,
					remainingReference);
			String remainingRef = StringBufferFactory.exchangeForString(remainingReference);
			propName = PropertyReference.getNameIfAtomic(remainingRef);
			if (propName != null) {
				size = deepestExpandedPage.size(propName);
			}
			else {
				if (deepestExpandedPage.mActivePropertyStream != null) {
					if (deepestExpandedPage.mActivePropertyStream.canHandleComplexReferences()) {
						size = deepestExpandedPage.mActivePropertyStream.size(remainingRef);
					}
					else {
						// This path uses getProperty, which creates the property if it is missing.
						ClipboardPropertyImpl prop = (ClipboardPropertyImpl)deepestExpandedPage.getProperty(remainingRef);
						size = prop.size();
					}
					
				}
			}
		}
		
		return (size < 0) ? 0 : size;
	}

	public String getStringIfPresent(String aReference) {
		// try and handle the simple case first
		String propName = PropertyReference.getNameIfAtomic(aReference);
		if (propName != null) {
			// Like getString but returns null when the property is missing. pxObjClass is excluded
			// from the Java-property shortcut, so it is always read as an ordinary value.
			if (!propName.equals("pxObjClass") && isJavaProperty(propName)) {
				return getProperty(propName).getStringValue();
			}

			String value = getStringAndChain(propName, true);
			if (value != null) {
				return value;
			}

			// Unlike getString, a name absent from mContent yields null rather than "".
			if (mContent.get(propName) == null) {
				return null;
			}

			ClipboardProperty prop = getIfPresent(propName);
			if (prop != null) {
				return prop.getStringValue();
			}
			return null;
		}

		// next fastest option is to check if the stream is available
		if ((mActivePropertyStream != null)
				&& mActivePropertyStream.canHandleComplexReferences()) {
			aReference = PropertyReference.trimTrailingSpaces(aReference);
			boolean isJavaProperty = false;
			// check if lookup occurs...
			String className = getClassName(PropertyReference
					.removeLastProperty(aReference));
			// Unlike getString, the dictionary is asked even when the class name of the containing
			// page is empty.
			DictionaryImpl dict = (DictionaryImpl) getDictionary();
			if (dict != null) {
				ImmutablePropertyInfo propInfo = dict
						.getImmutablePropertyInfo(className,
								PropertyReference.getLastProperty(aReference));
				if ((propInfo != null)
						&& (propInfo.getMode() == 'r')) {
					isJavaProperty = true;
				}
			}
			if (!isJavaProperty) {
				String value = getStringAndChain(aReference, false);
				if (value != null) {
					return value;
				}
			}
		}

		PropertyReference theReference = PropertyReferencePool
				.get(aReference);
		return theReference.getStringIfPresent(this);
	}

	/**
	 * Shared fast path for both getters. It reads the value from the stream of this page (simple
	 * names) or of the deepest expanded page (dotted references), then lets autoChain replace it.
	 * Null tells the caller to fall back to property objects.
	 */
	private String getStringAndChain(String aReference,
			boolean aSimpleReference) {
		String propRef;
		ClipboardPageImpl chainingPage = this;
		if (aSimpleReference) {
			propRef = aReference;
		} else {

			StringBuffer remainingReference = StringBufferFactory.acquire(256);
			chainingPage = getDeepestExpandedPage(aReference, true,
					remainingReference);
			propRef = StringBufferFactory.exchangeForString(remainingReference);
		}

		// attempt to fetch from the stream
		String value = null;
		if (chainingPage.mActivePropertyStream != null) {
			value = chainingPage.mActivePropertyStream.getStringValue(propRef);
		}
		// Chaining is tried only when the stream supplied a value or the property is not expanded;
		// a property expanded in mContent without a stream value returns null straight away.
		if ((value != null) || (chainingPage.mContent.get(propRef) == null)) {
			// check if auto-chaining occurs...
			String chainedValue;
			if (aSimpleReference) {
				chainedValue = ClipboardPropertyImpl.autoChain(null, propRef, this, null, value);
			} else {
				chainedValue = ClipboardPropertyImpl.autoChain(null, propRef, null, chainingPage, value);
			}
			if (chainedValue != null) {
				return chainedValue;
			}

			if (value != null) {
				return value;
			}
		}
		return null;
	}

	public Object getObject(String aReference) {
		// A missing atomic name is first created in mode 'J', so an atomic reference always yields
		// a property here.
		return getProperty(aReference, 'J').getObjectValue();
	}

	public ClipboardPage getPage(String aReference) {
		// Mode 'S' is requested, so a missing atomic name becomes a new empty embedded page.
		return getProperty(aReference, 'S').getPageValue();
	}

	/**
	 * Central store operation. Dotted references go to PropertyReference. For atomic names,
	 * aFromStorageForm takes the name as given and skips the mode, replacement and Java-object
	 * steps. Otherwise the rules are enforced, an existing entry is replaced or updated in place,
	 * and the method finishes with parenting, Java-object sync, class update, pxSubscript upkeep,
	 * change tracking and read-only stamping.
	 */
	void put(String aReference, ClipboardProperty aProperty,
			boolean aTrackChange, boolean aFromStorageForm,
			boolean aBypassReadOnly) {
		if (aProperty == null) {
			throw new InvalidParameterException("aProperty", this.getClass()
					.getName(), "put(String, ClipboardProperty, "
					+ "boolean, boolean, boolean)",
					"cannot be null.  page: " + getReference());
		}

		if (!aBypassReadOnly && isReadOnly()) {
			throw new ReadOnlyException(getReference(), this.getClass()
					.getName(), "put(String, ClipboardProperty, "
					+ "boolean, boolean, boolean)");
		}

		ClipboardPropertyBase putProperty = (ClipboardPropertyBase) aProperty;

		String propName;
		if (aFromStorageForm) {
			propName = aReference;
		} else {
			propName = PropertyReference.getNameIfAtomic(aReference);
		}
		if (propName == null) {
			PropertyReference ref = PropertyReferencePool.get(aReference);
			ref.put(this, putProperty);
		} else {
			if (!aFromStorageForm) {
				propName = StringPool.get(propName);
				// only Java pages may hold '.r' properties
				if (!isJavaPage()) {
					char propMode = putProperty.getMode();
					if (propMode == 'r') {
						throw new WrongModeException(putProperty.getReference(),
								putProperty.getModeName(), getClassName(),
								"put(String, ClipboardProperty, "
										+ "boolean, boolean, boolean)",
								"any non-"
										+ PropertyInfoImpl
												.getModeName('r'));
					}
				}
				// Expanding first turns a stream copy of the same name into the existingProperty
				// checked below, so the stream entry and the new property never exist side by
				// side.
				expand(propName);

				// Group member pages accept only certain modes. Page groups take pages or strings
				// but no nested groups, and strings are turned into pages below. String groups
				// take strings only. Properties of unknown mode skip the check.
				if (isGroup() && !putProperty.isUnknown()) {
					if (isPageGroup()) {
						if (putProperty.isGroup()) {
							throw new WrongModeException(putProperty
									.getReference(), putProperty.getModeName(),
									this.getClass().getName(),
									"put(String, ClipboardProperty, "
											+ "boolean, boolean, boolean)",
									"Page", getReference()
											+ " is a Page Group");
						}
						if (!(putProperty.isPage() || putProperty.isString())) {
							throw new WrongModeException(aProperty
									.getReference(), aProperty.getModeName(),
									this.getClass().getName(),
									"put(String, ClipboardProperty, "
											+ "boolean, boolean, boolean)",
									"Page", getReference()
											+ " is a Page Group");
						}
					} else if (isStringGroup()) {
						if (!((ClipboardPropertyImpl) putProperty).isString()) {
							throw new WrongModeException(putProperty
									.getReference(), putProperty.getModeName(),
									this.getClass().getName(),
									"put(String, ClipboardProperty, "
											+ "boolean, boolean, boolean)",
									"String", getReference()
											+ " is a String Group");
						}
					}
				}
			}

			ClipboardPropertyImpl existingProperty = null;
			if (!aFromStorageForm) {
				existingProperty = (ClipboardPropertyImpl) mContent
						.get(propName);
				if (existingProperty != null) {
					// Putting the same property again changes nothing.
					if (putProperty.equals(existingProperty)) {
						return;
					}

					// On a synchronized page the existing object stays in place and takes the new
					// value through mimic, so references held elsewhere stay valid and the
					// reserved/protected checks do not apply.
					if (isSynchronized()) {
						existingProperty.mimic(aProperty);

						putProperty = existingProperty;
					} else {
						// A reserved, non-empty property can be replaced only with
						// aBypassReadOnly. Putting an equal string value is accepted silently
						// instead of throwing.
						if (existingProperty.hasAccessReserved()
								&& !existingProperty.isEmpty() && !aBypassReadOnly) {
							if (existingProperty.isString() && putProperty.isString() &&
								existingProperty.getStringValue().equals(putProperty.getStringValue()))
							{
								return;
							}
							throw new UnmodifiablePropertyException(existingProperty.getReference(),
									this.getClass().getName(),
									"put(String, ClipboardProperty, boolean, boolean, boolean)",
									"existing property is reserved");
						}
						// Protection is enforced even with aBypassReadOnly.
						if (existingProperty.hasAttrProtected()) {
							throw new UnmodifiablePropertyException(existingProperty.getReference(),
									this.getClass().getName(),
									"put(String, ClipboardProperty, boolean, boolean, boolean)",
									"existing property is protected");
						}
					}
				} // end if (existingProperty != null)
			}

			PRObjectWrapper wrapper = null;
			if (!aFromStorageForm) {
				// When the stored property holds a page with an attached Java object, that wrapper
				// is kept so this page's own Java object can be updated after the put.
				if (putProperty.checkMode() == 'S') {
					ClipboardPageImpl pageValue = (ClipboardPageImpl) putProperty
							.getPageValue();
					if (pageValue.isJavaPage()) {
						wrapper = pageValue.getAttachedJavaObject(false);
					}
				} else if ((isPageGroup() && (putProperty.checkMode() == 's'))) {
					// Here we convert strings to pages
					String className = putProperty.getStringValue();
					putProperty = (ClipboardPropertyBase) ClipboardPropertyFactory
							.acquire(this);
					putProperty.getPageValue().putString(
							"pxObjClass", className);
				}
			}

			// A parentless property is adopted as is. A property that already has a parent is
			// never moved; a copy is stored instead, which is why move detaches first.
			if (putProperty.getParent() == null) {
				if (!aFromStorageForm) {
					char propMode = putProperty.checkMode();
					// A non-empty page, list or group that is the root of this page's own parent
					// chain is copied before storing, so the root does not end up inside its own
					// descendant.
					if (((propMode == 'S')
							|| (propMode == 'L') || (propMode == 'G'))
							&& !putProperty.isEmpty()) {
						ClipboardObject pageParent = getParent();
						if (pageParent != null) {
							ClipboardObject grandParent = pageParent
									.getParent();
							while (grandParent != null) {
								pageParent = grandParent;
								grandParent = pageParent.getParent();
							}

							if (pageParent.equals(putProperty)) {
								ClipboardPropertyImpl copyProp = (ClipboardPropertyImpl) ClipboardPropertyFactory
										.acquire(this);
								copyProp.mimic(putProperty);
								putProperty = copyProp;
							}
						}
					}
				}

				// A property must match the page's synchronization mode; otherwise put throws
				// rather than mixing the two kinds.
				if (putProperty.isSynchronized() != isSynchronized()) {
					throw new InvalidParameterException(
							"aProperty",
							this.getClass().getName(),
							"put(String, ClipboardProperty, "
									+ "boolean, boolean, boolean)",
							"cannot put property \""
									+ propName
									+ "\": synchronization does not match this page: "
									+ this.getReference());
				}
				if (!aFromStorageForm) {
					putProperty.setName(propName);
				}
				putProperty.setParent(this);
				putProperty.setTopLevelPageCache(null);
				mContent.put(propName, putProperty);
			} else {
				ClipboardPropertyImpl copyProp = (ClipboardPropertyImpl) ClipboardPropertyFactory
						.acquire(this);
				copyProp.mimic(putProperty);
				putProperty = copyProp;
				putProperty.setName(propName);
				putProperty.setParent(this);
				mContent.put(propName, putProperty);
			}

			// The replaced property is taken off the change lists and detached, so it is no longer
			// reported or linked to this page.
			if (existingProperty != null) {
				ChangedPropertyLists.removeFromChangeList(existingProperty);
				existingProperty.setParent(null);
			}

			// Sync the cached top-level page reference.
			putProperty.setTopLevelPageCache(getCachedTopLevelPage());

			// prSet is called on this page's own Java wrapper with the stored property and its
			// name; the parent property is used only in the debug message.
			if (wrapper != null) {
				ClipboardPropertyImpl parentProp = (ClipboardPropertyImpl)getParentProperty();
				PRObjectWrapper thisWrapper = getAttachedJavaObject();
				if (thisWrapper != null) {
					if (oLog.isDebugEnabled()) {
						oLog.debug("setting Java object value for "
								+ parentProp.getReference());
					}
					PRThread thread = getThread();
					PublicAPI tools = null;
					if (thread != null) {
						tools = thread.getPublicAPI();
					}
					try {
						thisWrapper.prSet(tools, putProperty,
								putProperty.getName(), wrapper);
					} catch (PRRuntimeException ex) {
						throw ex;
					} catch (Exception ex) {
						throw new PRRuntimeException("exception caught during "
								+ "invocation of PRObjectWrapper.prSet() for "
								+ "Java Page " + getReference() + ".  Message: "
								+ ex.getMessage(), ex);
					}
				}
			}

			// Keeps mObjectClass and its cache bridges in step with the stored pxObjClass value.
			if (propName.equals("pxObjClass")) {
				setClassName(putProperty.getStringValue());
			}

			// Every member of a page group gets a pxSubscript string equal to its key, written
			// with read-only bypassed so read-only members are stamped too.
			if (isPageGroup()) {
				ClipboardPropertyAPI subscriptProp = (ClipboardPropertyAPI) ClipboardPropertyFactory
						.acquire(this, 's');
				subscriptProp.setValueOverride(propName, true, aTrackChange, true, false);
				((ClipboardPropertyImpl) subscriptProp).setName(
						"pxSubscript", false, true);
				((ClipboardPageImpl) putProperty.getPageValue()).put(
						"pxSubscript",
						subscriptProp, aTrackChange, false, true);
			}

			if (aTrackChange) {
				trackChange(putProperty);
			}

			// Read-only is stamped last so that the pxSubscript write above is not blocked by the
			// new flag.
			putProperty.setIsReadOnly(mReadOnly);
		}
	}

	/**
	 * Pushes the cached top-level page down to every expanded property; entries still in the
	 * stream have no object to update.
	 */
	void setTopLevelPageCache(ClipboardPage aTopLevelPage) {
		setCachedTopLevelPage(aTopLevelPage);
		if (mContent != null && mContent.size() > 0) {
			for (Iterator iterator = mContent.values().iterator(); iterator
					.hasNext();) {
				ClipboardPropertyImpl prop = (ClipboardPropertyImpl) iterator
						.next();
				prop.setTopLevelPageCache(aTopLevelPage);
			}

		}
	}

	/**
	 * An existing property of that name is updated in place, keeping its identity; otherwise a new
	 * 'S' property gets the value before put stores it.
	 */
	public void putPage(String aReference, ClipboardPage aValue) {
		if (aReference == null) {
			throw new InvalidParameterException("aReference", this.getClass()
					.getName(), "putPage(String, ClipboardPage)",
					"cannot be null.  page: " + getReference());
		}
		String pageName = PropertyReference.getNameIfAtomic(aReference);
		if (pageName != null) {
			pageName = PropertyReference.trimTrailingSpaces(pageName);
			expand(pageName);
			ClipboardPropertyImpl page = (ClipboardPropertyImpl) mContent
					.get(pageName);
			if (page == null) {
				page = (ClipboardPropertyImpl) ClipboardPropertyFactory
						.acquire(this, 'S');
				page.setName(pageName);
				page.setValue(aValue);
				put(page);
			} else {
				page.setValue(aValue);
			}
		} else {
			PropertyReference pageRef = PropertyReferencePool.get(aReference);
			pageRef.put(this, aValue);
		}
	}

	public void putString(String aReference, String aValue) {
		// The public path never overrides read-only, and always clears messages and tracks
		// changes.
		putStringOverride(aReference, aValue, false, true, true);
	}

	/**
	 * The method that putString really wants to be. It can override the read
	 * only aspect of the page; read only is checked only if the string will
	 * change a property. A parameter can be included to clear the messages.
	 */

	void putStringOverride(String aReference, String aValue,
			boolean aOverrideReadOnly, boolean aClearMessages,
			boolean aTrackChanges) {
		// Atomic names take one of three routes. pzStatus always goes through a property object. A
		// value for an expanded property goes through setValue. Otherwise the value is written
		// straight into the stream when ClipboardUtilities allows it, unless change tracking
		// requires a property object.
		if (aReference == null) {
			throw new InvalidParameterException("aReference",
					this.getClass().getName(), "putString(String, String)",
					"cannot be null.  page: " + getReference());
		}
		String propName = PropertyReference.getNameIfAtomic(aReference);
		if (propName != null) {
			propName = PropertyReference.trimTrailingSpaces(propName);

			ClipboardPropertyImpl prop = (ClipboardPropertyImpl) mContent.get(propName);
			// A Java property is created through getProperty so the write goes through its
			// property object.
			if ((prop == null) && isJavaProperty(propName)) {
				prop = (ClipboardPropertyImpl) getProperty(aReference);
			}
			// pzStatus is kept as an expanded property and written with change tracking off; put
			// bypasses read-only for it.
			if (propName.equals("pzStatus")) {
				if (prop == null) {
					prop = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire(this);
					prop.setName("pzStatus", false, true);
					put(prop.getName(), prop, false, false, true);
				}
				prop.setValueOverride(aValue, true, false, aClearMessages, false);
			} else if (prop == null) {
				String oldValue = null;
				if (mActivePropertyStream != null) {
					oldValue = mActivePropertyStream.getStringValue(propName);
				}
				// A non-null collection means change tracking is needed for this name, so the
				// value must pass through an expanded property and finishChangeTracking rather
				// than the stream.
				Collection varDescCollection = ClipboardPropertyImpl.mayNeedToTrackChange(null, propName, oldValue,
						aValue, this, null);
				if (varDescCollection != null) {
					// variable exists so expand property and put string
					// directly in property
					expand(propName);
					prop = (ClipboardPropertyImpl) mContent.get(propName);
					if (prop == null) {
						prop = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire(
																this, 's');
						put(propName, prop, false, false, false);
					}
					prop.setValueOverride(aValue, false, false, aClearMessages, true);
					prop.finishChangeTracking(varDescCollection, this, null);
				} else if (ClipboardUtilities.shouldWritePropertyToStream(this, aValue)) {
					if (!aOverrideReadOnly && isReadOnly()) {
						throw new ReadOnlyException(getReference(), this
								.getClass().getName(),
								"putString(String, String)");
					}
					// The stream write is skipped when the value equals the old stream value and
					// the entry carries no messages; an entry with messages is rewritten even with
					// an equal value.
					if ((aValue == null) || !aValue.equals(oldValue) ||
						(mActivePropertyStream != null &&
						 mActivePropertyStream.getMessages(propName) != null))
					{
						boolean needToAddAttrStringToPool = true;
						String attr = null;
						// pxObjClass skips name validation and the dictionary value adjustment.
						if (!propName.equals("pxObjClass")) {
							// validate property name
							if (!PropertyReference.isValidIdentifier(propName)) {
								// An invalid name is rejected before anything enters the stream,
								// since stream entries are not validated when later expanded.
								throw new InvalidReferenceException(aReference,
										"invalid property name: '" + propName + "'");
							}
							if (mActivePropertyStream != null) {
								attr = mActivePropertyStream.getAttribute(propName);
								needToAddAttrStringToPool = false;
							}
							PropertyInfoImpl propInfo = null;
							// The attribute carries an entry code that finds the property
							// definition in DictionaryCache; only when that fails is the
							// dictionary asked using this page's class.
							if (attr != null) {
								String entryCode = PropertyInfoBase.getEntryCodeFromAttribute(attr);
								propInfo = DictionaryCache.getPropertyInfo(entryCode);
							}
							if (propInfo == null) {
								Dictionary dict = getDictionary();
								if (dict != null) {
									propInfo = (PropertyInfoImpl) dict.getImmutablePropertyInfo(getClassName(),
																								propName);
								}
							}
							if (propInfo != null) {
								if (attr == null) {
									StringBuffer result = StringBufferFactory.acquire(256);
									result.append("@Z:").append(propInfo.getEntryCode()).append(':');
									attr = StringBufferFactory.exchangeForString(result);
								}
								// The definition may rewrite the value before it is stored, for
								// example to normalize its format.
								aValue = (String)propInfo.adjustValue(aValue, this, propName, null);
							}
						}
						
						// Properties without any definition get a fixed default attribute.
						if (attr == null) {
							attr = "@Z:s?N";
						}

						// A page without a stream gets a new PropertyStream, so later string
						// writes can also stay unexpanded.
						if (mActivePropertyStream == null) {
							mActivePropertyStream = new PropertyStream(true);
						}

						char streamMode;
						// Versions '5' and '6' store the element in mode 's'; version '4' and any
						// other version store it in mode 'S'.
						switch (mActivePropertyStream.getVersion()) {
						case '6':
							streamMode = 's';
							break;
						case '5':
							streamMode = 's';
							break;
						case '4':
						default:
							streamMode = 'S';
							break;
						}

						propName = StringPool.add(propName);
						// An attribute read from the stream is stored as is; attributes built here
						// or taken from the default are interned first.
						if (needToAddAttrStringToPool) {
							attr = StringPool.add(attr);
						}
						// A stream that cannot be updated falls back to expanding the name and
						// writing through a property object.
						if (mActivePropertyStream.isUpdateable()) {
							mActivePropertyStream.addPropertyStreamElement(propName, attr, streamMode, aValue, null);
						} else {
							// update stream is not mutable.
							expand(propName);
							prop = (ClipboardPropertyImpl) mContent.get(propName);
							if (prop == null) {
								prop = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire(
																		this, 's');
								put(propName, prop, false, false, false);
							}
							prop.setValueOverride(aValue, false, false, false, true);
						}

						if (propName.equals("pxObjClass")) {
							setClassName(aValue);
						}
					}
				} else if ((aValue == null) || (aValue.length() == 0)) {
					// When stream storage is declined and the value is null or empty, the stream
					// entry is removed, so the property then reads as absent.
					if (mActivePropertyStream != null) {
						mActivePropertyStream.remove(propName);
					}
				}
			} else {
				prop.setValue(aValue, aClearMessages, aOverrideReadOnly);
			}
		} else {
			// Dotted references are resolved and written by PropertyReference.
			PropertyReference propRef = PropertyReferencePool.get(aReference);
			propRef.put(this, aValue);
		}
	}

	/**
	 * Mirrors putPage: an existing property keeps its identity and takes the new value; a missing
	 * one is created in mode 'J' and stored.
	 */
	public void putObject(String aReference, Object aValue) {
		if (aReference == null) {
			throw new InvalidParameterException("aReference", this.getClass()
					.getName(), "putObject(String, Object)",
					"cannot be null.  page: " + getReference());
		}
		String objName = PropertyReference.getNameIfAtomic(aReference);
		if (objName != null) {
			objName = PropertyReference.trimTrailingSpaces(objName);
			expand(objName);
			ClipboardProperty obj = (ClipboardProperty) mContent.get(objName);
			if (obj == null) {
				obj = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire(
						this, 'J');
				obj.setValue(aValue);
				put(objName, obj);
			} else {
				obj.setValue(aValue);
			}
		} else {
			PropertyReference objRef = PropertyReferencePool.get(aReference);
			objRef.put(this, aValue);
		}
	}

	/**
	 * Copies source entries into this page. Option 1 (KEEPNEW) overwrites. Options 0 (KEEPOLD) and
	 * 2 (MODEL) set only missing properties and merge into existing pages, groups and lists of the
	 * same mode, with 2 also handling lists specially. Any other option throws.
	 * aTopLevelDestinationPage is required when change tracking is avoided.
	 */
	void putAll(Map aSource, byte aPutAllOption, boolean aAvoidChangeTracking,
			ClipboardPageBase aTopLevelDestinationPage, boolean aBypassReadOnly) {
		if (this.isReadOnly() && !aBypassReadOnly) {
			throw new ReadOnlyException(getReference(), this.getClass()
					.getName(), "putAll(Map, byte, "
					+ "boolean, ReadOnlyBasicPage, boolean)");
		}

		switch (aPutAllOption) {
		case 0:
		case 1:
		case 2:
			break; // Supported put all type is specified

		default:
			throw new InvalidParameterException(
					"aPutAllOption",
					this.getClass().getName(),
					"putAll(Map, byte)",
					"must be PUTALL_KEEPOLD, PUTALL_KEEPNEW, or PUTALL_MODEL.  page: "
							+ getReference());
		}

		if (aSource == null) {
			throw new InvalidParameterException("aSource", this.getClass()
					.getName(), "putAll(Map, byte)", "cannot be null.  page: "
					+ getReference());
		}

		if (aAvoidChangeTracking && aTopLevelDestinationPage == null) {
			throw new InvalidParameterException("aTopLevelDestinationPage",
					this.getClass().getName(), "putAll(Map, byte, boolean, "
							+ "ClipboardPageImpl, boolean)",
					"cannot be null if aAvoidChangeTracking is true.  page: "
							+ getReference());
		}

		// Copying a page onto itself changes nothing.
		if (this.equals(aSource)) {
			return;
		}

		// For an overwrite copy without tracking from a source that is its own top-level page, the
		// source's recorded deletions are carried over to this page.
		if (aAvoidChangeTracking && (aPutAllOption == 1) &&
		   (aSource instanceof ClipboardPageBase)                               &&
			(((ClipboardPageBase)aSource).getTopLevelPage("Code") == aSource))
		{
			ChangedPropertyLists.copyDeletedChanges((ClipboardPageBase)aSource, this, aTopLevelDestinationPage);
		}
		// The quick way copies expanded properties one by one and clones the source stream. It is
		// allowed only without change tracking, from a ClipboardPageImpl, into a page that is
		// empty or holds only a pxObjClass equal to the source's. Example: target {pxObjClass=A}
		// with a class-A source qualifies; a target with two properties does not.
		boolean canUseTheQuickWay = aAvoidChangeTracking && aSource instanceof ClipboardPageImpl;
		
		if (canUseTheQuickWay) {
			int numPropsInTarget = size();
			if (numPropsInTarget == 1) {
				String targetClass = getStringIfPresent("pxObjClass");
				if (targetClass != null) {
					String sourceClass = ((ClipboardPage)aSource).getStringIfPresent("pxObjClass");
					if ((sourceClass == null) || !sourceClass.equals(targetClass)) {
						canUseTheQuickWay = false;
					}					
				}
				else {
					canUseTheQuickWay = false;
				}
			}
			else if (numPropsInTarget > 1)  {
				canUseTheQuickWay = false;
			}
		}

		if (gUseB22400) {
			copyJavaObjectWrapper(aSource);
		}
		
		if (canUseTheQuickWay) {
			ClipboardPageImpl sourcePage = (ClipboardPageImpl)aSource;
			if (sourcePage.mContent != null && sourcePage.mContent.size() > 0) {
				for (Iterator iterator = sourcePage.mContent.values().iterator(); iterator
						.hasNext();) {
					putCopy((ClipboardPropertyImpl) iterator.next(),
							aAvoidChangeTracking, aTopLevelDestinationPage);
				}
			}
			// The cloned stream replaces any stream on this page; given the conditions above, that
			// can only drop a matching pxObjClass.
			if (sourcePage.mActivePropertyStream != null) {
				mActivePropertyStream = sourcePage.mActivePropertyStream.copy();
			}
		}
		else {
			// Step 1. Put Object Class first
			if ((aPutAllOption == 1)
					|| ((mObjectClass == null) || (mObjectClass.length() == 0))) {

				// The class goes first so that later puts see the right class for definitions; it
				// is copied when overwriting or when this page has no class yet.
				ClipboardPropertyImpl copyProp = null;

				if (aSource instanceof ClipboardPage) {
					ClipboardProperty sourceClassProp = ((ClipboardPage) aSource)
							.getIfPresent("pxObjClass");
					if (sourceClassProp != null) {
						copyProp = (ClipboardPropertyImpl) ClipboardPropertyFactory
								.acquire(this);
						copyProp.mimic(sourceClassProp);
					}
				} else {
					Object className = aSource
							.get("pxObjClass");
					if (className instanceof String) {
						copyProp = (ClipboardPropertyImpl) ClipboardPropertyFactory
								.acquire(this, 's');
						copyProp.setName("pxObjClass");
						copyProp.setValue((String) className);
					}
				}

				if (copyProp != null) {
					// The old pxObjClass is removed with protection overridden, no tracking and
					// read-only bypassed, so the replacement cannot be refused.
					removeOverride("pxObjClass", true,
							false, true);
					put("pxObjClass", copyProp, true,
							false, true);
				}
			}

			// Step 2. Put other properties
			Iterator sourceIterator;
			Map.Entry sourceEntry = null;
			String sourceReference;
			boolean putEntry = false;

			if (aSource.size() > 0) {
				sourceIterator = aSource.entrySet().iterator();
				while (sourceIterator.hasNext()) {
					sourceEntry = (Map.Entry) sourceIterator.next();
					// Keys must be strings and pxObjClass is skipped because it was handled above;
					// any other key type throws.
					if (sourceEntry.getKey() instanceof String) {
						if (sourceEntry.getKey().equals(
								"pxObjClass")) {
							continue;

							// handled above
						}
					} else {
						throw new InvalidParameterException("aSource", this
								.getClass().getName(), "putAll(Map, byte)",
								"entry key must be a String.  page: "
										+ getReference());
					}
					sourceReference = (String) sourceEntry.getKey();
					if (sourceReference != null) {
						// An empty key on a group page becomes "none"; other keys get a leading
						// '.' so they parse as references on this page. Example: key "Name"
						// becomes ".Name".
						if (sourceReference.length() == 0) {
							if (isGroup()) {
								sourceReference = "none";
							}
						} else if (sourceReference.charAt(0) != '.') {
							// add the '.' which indicates an existing top level
							// property
							StringBuffer buff = StringBufferFactory.acquire(256);
							buff.append('.').append(sourceReference);
							sourceReference = StringBufferFactory
									.exchangeForString(buff);
						}
					}

					if (aPutAllOption != 0
							&& aPutAllOption != 2) {
						putEntry = true;
					} else {

						// for PUTALL_KEEPOLD or PUTALL_MODEL we only set the property
						// if it doesn't exist in the target page; existing pages,
						// page groups and page lists of the same mode are merged.

						PropertyReference ref = null;

						try {
							ref = PropertyReferencePool.get(sourceReference);
						} catch (PRRuntimeException e) {
							throw new InvalidReferenceException(getReference(),
									"source property '" + sourceReference
											+ "' invalid");
						}

						// A property the target lacks is always copied, for both KEEPOLD and
						// MODEL.
						if (!ref.exists(this)) {

							putEntry = true;

						} else if (sourceEntry.getValue() instanceof ClipboardProperty) {
							ClipboardPropertyImpl targetProp = (ClipboardPropertyImpl)ref.get(this);
							ClipboardPropertyBase sourceProp = (ClipboardPropertyBase)sourceEntry.getValue();
							// Only properties of the same mode merge; when the modes differ the
							// target is left untouched.
							if (sourceProp.checkMode() == targetProp.checkMode()) {
								if (sourceProp.checkMode() == 'S') {
									ClipboardPageBase embedTargetPage = (ClipboardPageBase)targetProp.
											getPageValue();
									embedTargetPage.putAll(sourceProp.getPageValue(),
											aPutAllOption, aAvoidChangeTracking,
											aTopLevelDestinationPage, true);
								} else if (sourceProp.checkMode() == 'G') {
									// Each source member merges into the target member of the same
									// name, which getPageValue(name) supplies.
									Iterator sourceIter = sourceProp.iterator();
									while (sourceIter.hasNext()) {
										ClipboardProperty embedSourceProp = (ClipboardProperty)sourceIter.next();
										String embedSourcePageName = embedSourceProp.getName();
										ClipboardPageBase targetSourcePage = (ClipboardPageBase)targetProp.
												getPageValue(embedSourcePageName);
										targetSourcePage.putAll(embedSourceProp.getPageValue(),
												aPutAllOption, aAvoidChangeTracking,
												aTopLevelDestinationPage, true);
									}
								} else if (sourceProp.checkMode() == 'L') {
									

									// For Page List, which is multi valued, the checkMode is more
									// complicated.  For PutAll_MODEL, we attempt to just update the
									// source proeprty values from page 1 to page N if they both exist.
									// If the target page list is longer, we stamp all extra pages with the
									// first page from the source page list.
									if (aPutAllOption == 2) {
										
										// For PUTALL_MODEL, we have much more handcuffing here as
										// there's no other good way to setValue on a list.
										// We iterate over source / destination pairs of pages and
										// piecewise putall there.
										
										int numSourcePages = sourceProp.size();
										// Example: a source with 2 pages and a target with 4.
										// Pages 1 and 2 merge pairwise, then target pages 3 and 4
										// each merge with source page 1. An empty target counts as
										// one page, so its page 1 receives source page 1.
										if (numSourcePages >= 1) {								
											int numTargetPages = Math.max(1, targetProp.size());
											int i = 1;
											for (; i <= numSourcePages && i <= numTargetPages; i++) {
												ClipboardPageImpl embedTargetPage = (ClipboardPageImpl)
													targetProp.getPageValue(i);
												embedTargetPage.putAll(sourceProp.getPageValue(i),
														aPutAllOption, aAvoidChangeTracking,
														aTopLevelDestinationPage, true);																		
											}
											ClipboardPage embedSourcePage = sourceProp.getPageValue(1);
											for (; i <= numTargetPages; i++) {
												ClipboardPageImpl embedTargetPage = (ClipboardPageImpl)
													targetProp.getPageValue(i);
												embedTargetPage.putAll(embedSourcePage,
														aPutAllOption, aAvoidChangeTracking, 
														aTopLevelDestinationPage, true);															
											}
										}									
									}
									else {
										// Other options merge element by element across the
										// source's length, using target pages at the same index.
										for (int i = 1; i <= sourceProp.size(); i++) {
											ClipboardPage embedSourcePage = sourceProp.getPageValue(i);
											ClipboardPageBase embedTargetPage = (ClipboardPageBase) 
												targetProp.getPageValue(i);
											embedTargetPage.putAll(embedSourcePage, aPutAllOption,
																	aAvoidChangeTracking,
																	aTopLevelDestinationPage, true);
										}	
									}							
								} else if ((sourceProp.checkMode() == 'l') ||
										  (sourceProp.checkMode() == 'g')){
									 
									
									// we can only special case this for a lightweight PutAll_MODEL
									if (aPutAllOption == 2) {									
										// for stringgroups and lightweights set ME only if I have none
										// source to target page list size can be muddled.
										int numSourcePages = sourceProp.size();
										// For lightweight lists and string groups under MODEL, the
										// whole source is copied only when the target has no
										// values.
										if (numSourcePages >= 1) {
											if (targetProp.size() == 0) {
												// no value of mine so set me
												putEntry = true;
											}										
										}
									}
								}									
							} 
						}

					}
					// Values are dispatched by type: properties through putCopy, strings through
					// putString, pages as copies through putPage, and anything else through
					// putObject. putEntry is reset for the next entry.
					if (putEntry) {
						if (sourceEntry.getValue() instanceof ClipboardProperty) {
							ClipboardPropertyBase sourceProp = (ClipboardPropertyBase) sourceEntry.getValue();
							putCopy(sourceProp, aAvoidChangeTracking, aTopLevelDestinationPage);
						} else if (sourceEntry.getValue() instanceof String) {
							putString(sourceReference, (String) sourceEntry.getValue());
						} else if (sourceEntry.getValue() instanceof ClipboardPage) {
							putPage(sourceReference, ((ClipboardPage) sourceEntry.getValue()).copy());
						} else {
							putObject(sourceReference, sourceEntry.getValue());
						}
						putEntry = false;
					}
				}
			}
		}

		if (!gUseB22400) {
			copyJavaObjectWrapper(aSource);
		}

		// An embedded page keeps pxSubscript equal to its own key after copying, overriding the
		// value from the source. For members of a page group it is always written; for other
		// embedded pages only when the page already has pxSubscript.
		ClipboardProperty parentProp = getParentProperty();
		if (parentProp != null) {
			ClipboardPropertyBase grandparentProp = (ClipboardPropertyBase)parentProp.getParentProperty();
			if (grandparentProp == null) {
				if (containsKey("pxSubscript")) {
					putString("pxSubscript", parentProp.getName());
				}
			} else if (grandparentProp.checkMode() == 'G') {
				putString("pxSubscript", parentProp.getName());
			}
		}
	}
	
	/**
	 * If the source has an attached Java object, a prCopy of it is attached here. When the parent
	 * page is a Java page, the parent's object is updated too through prSet. Non-runtime
	 * exceptions are wrapped in PRRuntimeException.
	 */
	private void copyJavaObjectWrapper (Map aSource) {
		if (aSource instanceof ClipboardPageBase) {
			PRObjectWrapper wrapper = ((ClipboardPageBase) aSource).getAttachedJavaObject(false);
			if (wrapper != null) {
				PRThread thread = getThread();
				PublicAPI tools = null;
				if (thread != null) {
					tools = thread.getPublicAPI();
				}
				if (oLog.isDebugEnabled()) {
					oLog.debug("copying attached Java object from "
							+ ((ClipboardPageAPI) aSource).getReference() + " to " + getReference());
				}

				PRObjectWrapper wrapperCopy = null;
				try {
					wrapperCopy = wrapper.prCopy();
				} catch (PRRuntimeException ex) {
					throw ex;
				} catch (Exception ex) {
					throw new PRRuntimeException(
							"exception caught during invocation of PRObjectWrapper.prCopy() for "
									+ "Java object attached to " + ((ClipboardPageAPI) aSource).getReference()
									+ ".  Message: " + ex.getMessage(), ex);
				}
				if (wrapperCopy != null) {
					ClipboardPageBase parentPage = (ClipboardPageBase) getParentPage();
					if (parentPage != null && parentPage.isJavaPage()) {
						if (oLog.isDebugEnabled()) {
							oLog.debug("setting object in Java Page " + getReference());
						}
						try {
							PRObjectWrapper parentWrapper = parentPage.getAttachedJavaObject();
							if (getParentProperty().isListElement()) {
								// For list elements prSet gets the list name and a zero-based
								// index. Example: the third element (indexOf 3) is set at position
								// 2.
								int index = getParentProperty().indexOf();
								String listName = getParentProperty().getParentProperty().getName();
								parentWrapper.prSet(tools, getParentProperty(), listName,
										index - 1, wrapperCopy);
							} else {
								parentWrapper.prSet(tools, getParentProperty(),
										getParentProperty().getName(),
										wrapperCopy);
							}
						} catch (PRRuntimeException ex) {
							throw ex;
						} catch (Exception ex) {
							throw new PRRuntimeException("exception caught during "
									+ "invocation of PRObjectWrapper.prSet() for "
									+ "Java Page " + getReference() + ".  Message: " + ex.getMessage(), ex);
						}
					}
					// The copy is attached after the parent update, so this page holds the same
					// wrapper the parent's object now references.
					attachJavaObject(wrapperCopy);
				}
			}
		}
	}

	/**
	 * The order depends on tracking. Without tracking the copy is filled by mimic and then put
	 * silently. With tracking it is put first, which records the change, and filled afterwards. An
	 * unnamed property on a group page is stored as "none".
	 */
	private void putCopy(ClipboardPropertyBase aSourceProp, boolean aAvoidChangeTracking,
						  ClipboardPageBase aTopLevelDestinationPage) {
		ClipboardPropertyImpl copyProp = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire(this);
		String propName = aSourceProp.getName();
		if (propName.length() == 0 && isGroup()) {
			propName = "none";
		}
		if (aAvoidChangeTracking) {
			copyProp.mimic(aSourceProp, true, this, aTopLevelDestinationPage, true, true);
			put(propName, copyProp, false, false, true);
		} else {
			put(propName, copyProp, true, false, true);
			copyProp.mimic(aSourceProp, false, null, null, true, false);
		}
	}

	public Object remove(Object aReference) {
		if (!(aReference instanceof String)) {
			throw new InvalidParameterException("aReference", this.getClass().getName(), "remove(Object)",
												"must be a String.  page: " + getReference());
		}
		// Always returns null rather than the removed property.
		return removeOverride((String)aReference, false, true, false);
	}

	/**
	 * The fast path applies when tracking is off, protection is overridden and the page is not
	 * synchronized. It removes from mContent, or otherwise from the stream, without expanding and
	 * without checking read-only. All other calls expand the name, check protection and track the
	 * removal.
	 */
	Object removeOverride(String aReference, boolean aOverrideProtection, boolean aTrackChange,
						  boolean aBypassReadOnly) {
		if (aReference == null || aReference.length() == 0) {
			throw new InvalidParameterException("aReference", this.getClass().getName(),
					"remove(String, boolean, boolean, boolean)", "cannot be empty or null.  page: " + getReference());
		}

		if (PropertyReference.isAtomicName(aReference)) {
			aReference = PropertyReference.trimTrailingSpaces(aReference);
			if (aTrackChange || !aOverrideProtection || isSynchronized()) {
				expand(aReference);
				ClipboardPropertyImpl prop = (ClipboardPropertyImpl) mContent.get(aReference);
				PropertyReference ref = null;
				if (prop != null) {
					// The reference is captured while the property is still attached, because
					// trackDeletion needs the old location after setParent(null).
					ref = prop.getReferenceObject(getTopLevelPage("Code-"));

					// Any property on a synchronized page cannot be removed, even with protection
					// overridden.
					if (isSynchronized()) {
						throw new UnmodifiablePropertyException(getReference(), this.getClass().getName(),
								"remove(String, boolean, boolean, boolean)", "property on sychronized page cannot be removed");
					}

					if ((!aOverrideProtection) && prop.hasAccessReserved()) {
						throw new UnmodifiablePropertyException(getReference(), this.getClass().getName(),
								"remove(String, boolean, boolean, boolean)", "property is reserved");
					}

					if ((!aOverrideProtection) && prop.hasAttrProtected()) {
						throw new UnmodifiablePropertyException(getReference(), this.getClass().getName(),
								"removeFromReadOnly(String, boolean)", "property is protected");
					}
				}

				prop = (ClipboardPropertyImpl) mContent.remove(aReference);
				if (prop != null) {
					// Read-only is checked after removal, so the property is put back before the
					// exception is thrown.
					if (!aBypassReadOnly && isReadOnly()) {
						mContent.put(aReference, prop);
						throw new ReadOnlyException(getReference(), this.getClass().getName(),
								"remove(String, boolean, boolean, boolean)");
					}
					prop.setParent(null);
					ClipboardPage parentPage = this;
					// Deletions on a group member page are reported against the page that holds
					// the group.
					if (isGroup()) {
						parentPage = getParentPage();
					}
					if (aTrackChange) {
						prop.trackDeletion(ref, parentPage, getParentProperty());
					}
				}
			} else {
				ClipboardPropertyImpl prop = (ClipboardPropertyImpl) mContent.remove(aReference);
				if (prop != null) {
					prop.setParent(null);
					prop.setTopLevelPageCache(null);
				} else {
					removeFromStream(aReference);
				}
			}
		} else {
			PropertyReference ref = PropertyReferencePool.get(aReference);
			ref.remove(this);
		}
		return null;
	}

	void removeExpandedPage() {
		setParent(null);
	}

	public boolean addMessage(String aMsgDescr) {
		return addMessage(aMsgDescr, false);
	}

	/**
	 * Internal version of add message that can bypass the read only check
	 */

	boolean addMessage(String aMsgDescr, boolean aBypassReadOnly) {
		return addMessage(aMsgDescr, null, null, aBypassReadOnly);
	}

	public boolean addMessage(String aMsgDescr, String aFieldName, String aClassName) {
		return addMessage(aMsgDescr, aFieldName, aClassName, false);
	}

	/**
	 * Adds a message that optionally carries a source ID.
	 */

	public boolean addMessage(String aSourceID, String aMsgDescr,
			String aPropName, String aClassName) {
		return addMessage(aSourceID, aMsgDescr, aPropName, aClassName, false);
	}

	boolean addMessage(String aMsgDescr, String aPropName, String aClassName,
			boolean aBypassReadOnly) {
		return addMessage(null, aMsgDescr, aPropName, aClassName,
				aBypassReadOnly);
	}

	/**
	 * Every call marks the page invalid, even when addToMessageList drops the text as a duplicate.
	 * A message naming a property gets the prefix "\t[class.prop]". Example: class A, property X
	 * and text T give "\t[A.X]T".
	 */
	boolean addMessage(String aSourceID, String aMsgDescr, String aPropName, String aClassName,
			boolean aBypassReadOnly) {
		if (mReadOnly && !aBypassReadOnly) {
			throw new ReadOnlyException(getReference(), this.getClass().getName(), "addMessage(String)");
		}

		if (aMsgDescr == null) {
			throw new InvalidParameterException("aMsgDescr", this.getClass().getName(), "addMessage(String)",
					"cannot be null.  page: " + getReference());
		}

		if (mMessages == null) {
			mMessages = new LinkedList();
		}

		if ((aPropName == null) || (aPropName.length() == 0)) {
			addToMessageList(aSourceID, aMsgDescr);
		} else {
			String className = getClassName();
			StringBuffer msg = StringBufferFactory.acquire();
			msg.append("\t[").append(className).append('.').append(aPropName).append(']').append(aMsgDescr);

			addToMessageList(aSourceID, StringBufferFactory.exchangeForString(msg));
		}

		setValid(false);

		return true;
	}

	/**
	 * Adds a message to the clipboard page, skipping duplicates, without
	 * read only checks and without valid flag setting.
	 */

	public void addToMessageList(String aSourceId, String aMsgDescr) {
		// Duplicates are detected by text alone, so the same text under another source ID is
		// dropped, and the first ID is kept.
		if (mMessages == null) {
			mMessages = new LinkedList();
		}

		int size = mMessages.size();
		String[] currentDescr;
		for (int i = 0; i < size; i++) {
			currentDescr = (String[]) mMessages.get(i);
			if (currentDescr[1].equals(aMsgDescr))
				return;
		}
		String[] descr = new String[2];
		descr[0] = aSourceId;
		descr[1] = aMsgDescr;
		mMessages.add(descr);
	}

	/**
	 * Removes only the first message whose source ID matches; messages with a null ID cannot be
	 * removed this way.
	 */
	public boolean clearMessage(String aSourceId) {
		if (mMessages == null) {
			return false;
		}
		String[] currentDescr;
		int size = mMessages.size();
		for (int i = 0; i < size; i++) {
			currentDescr = (String[]) mMessages.get(i);
			if (currentDescr[0] != null && currentDescr[0].equals(aSourceId)) {
				mMessages.remove(i);
				if (mMessages.size() == 0) {
					mMessages = null;
				}

				return true;
			}
		}
		return false;
	}

	public byte[] getStreamForm() throws InvalidStreamError {
		return StorageStreamCommon.encode(this);
	}

	public byte[] getStreamForm(char aVersion, boolean aSortProperties)
			throws InvalidStreamError {
		return StorageStreamCommon.encode(this, aVersion, aSortProperties);
	}

	public boolean addMessage(String aMsgDescr, String aReference) {
		// Uses getProperty, so a missing atomic property is created to hold the message, and the
		// return value is then true.
		ClipboardProperty prop = getProperty(aReference);
		if (prop != null) {
			prop.addMessage(aMsgDescr);
			setValid(false);
		}
		return prop != null;
	}

	/**
	 * Clears page, stream and property messages, then marks the page valid. A stream that cannot
	 * clear in place is expanded fully, and the loop below then clears those properties.
	 */
	public void clearMessages() {
		if (mReadOnly) {
			throw new ReadOnlyException(getReference(), this.getClass()
					.getName(), "clearMessages()");
		}
		mMessages = null;
		if (mActivePropertyStream != null) {
			try {
				if (!mActivePropertyStream.clearMessages(false)) {
					// Only option is to cause the entire stream to be expanded
					// in the rare case that it can not be handled otherwise.
					expandAll();
				}
			} catch (InvalidStreamError e) {
				throw new PRRuntimeException("invalid stream error "
						+ "while trying to expand page \"" + getReference()
						+ "\": " + e.getMessage());
			}
		}
		if (mContent != null && mContent.size() > 0) {
			Iterator it = mContent.values().iterator();
			ClipboardProperty prop;
			while (it.hasNext()) {
				prop = (ClipboardProperty) it.next();
				prop.clearMessages();
			}
		}
		setValid(true);
	}

	/**
	 * Removes only page messages without a source ID; messages tagged with a source ID survive.
	 * Embedded properties are cleared only when asked, and validity is not changed, unlike
	 * clearMessages.
	 */
	public void clearPageMessages(boolean aClearEmbeddedPageMessages) {
		if (mReadOnly) {
			throw new ReadOnlyException(getReference(), this.getClass()
					.getName(), "clearPageMessages(boolean)");
		}

		if (mMessages != null) {
			String[] currentDescr;
			// The pairs are copied to an array so the list can be changed while looping;
			// List.remove matches each pair by array identity.
			Object[] array = ObjectArrayFactory.acquire(mMessages.size());
			try {
				mMessages.toArray(array);

				for (int i = 0; i < array.length; i++) {
					currentDescr = (String[]) array[i];
					if (currentDescr != null && currentDescr[0] == null) {
						mMessages.remove(currentDescr);
					}
				}
			}
			finally {
				ObjectArrayFactory.release(array);
			}
			
			if (mMessages.size() == 0) {
				mMessages = null;
			}
		}

		if (aClearEmbeddedPageMessages) {
			if (mActivePropertyStream != null) {
				try {
					if (!mActivePropertyStream.clearMessages(true)) {
						// Only option is to cause the entire stream to be
						// expanded
						// in the rare case that it can not be handled
						// otherwise.
						expandAll();
					}
				} catch (InvalidStreamError e) {
					throw new PRRuntimeException("invalid stream error "
							+ "while trying to expand page \"" + getReference()
							+ "\": " + e.getMessage());
				}
			}
			if (mContent != null && mContent.size() > 0) {
				Iterator it = mContent.values().iterator();
				ClipboardPropertyImpl prop;
				while (it.hasNext()) {
					prop = (ClipboardPropertyImpl) it.next();
					prop.clearPageMessages(true);
				}
			}
		}
	}

	/**
	 * Walks a dotted reference through properties already in mContent, stopping at the first
	 * missing or lightweight one or before the last element, and writes the unconsumed part into
	 * aRemainingReference. Callers answer that part from the reached page's stream or the
	 * dictionary. getPageValue may still create pages on the way, and a '?' property with a named
	 * subscript is switched to mode 'G'.
	 */
	private ClipboardPageImpl getDeepestExpandedPage(String aReference,
			boolean aCountGroupAsPage, StringBuffer aRemainingReference) {
		String propName = PropertyReference.getNameIfAtomic(aReference);
		if (propName != null) {
			return this;
		}

		PropertyReference ref = PropertyReferencePool.get(aReference);
		ClipboardPageImpl curPage = this;
		ReferenceElement curElement = null;
		ClipboardProperty curProperty = null;
		int elementIndex = 1;
		// walk down the already expanded pages along the reference
		for (; !ref.isLastElement(elementIndex); elementIndex++) {
			curElement = ref.getElement(elementIndex);

			curProperty = (ClipboardProperty) curPage.mContent.get(curElement.getName());
			if ((curProperty == null) || curProperty.isLightweight()) {
				break;
			}

			// A list property must have an index when it is stepped through.
			if (curElement.getSubscript().length() == 0) {
				if (curProperty.isList()) {
					throw new InvalidReferenceException(aReference, "list property '"
							+ curElement.getName() + "' must have an index");
				}

				curPage = (ClipboardPageImpl)curProperty.getPageValue();
			} else {
				if (!curProperty.isList() && !curProperty.isGroup()
						&& (((ClipboardPropertyImpl) curProperty).checkMode() != 'S')
						&& (((ClipboardPropertyImpl) curProperty).checkMode() != '?')) {
					throw new InvalidReferenceException(toString(), "non-list property '"
							+ curElement.getName() + "' has a subscript");
				}

				// A subscript that is neither an index nor symbolic is a group key, valid only for
				// groups, 'S' or '?' properties.
				if (!PropertyReference.isIndex(curElement.getSubscript())
						&& !PropertyReference.isSymbolic(curElement.getSubscript())) {
					if (!curProperty.isGroup() && (((ClipboardPropertyImpl) curProperty).checkMode() != 'S')
							&& (((ClipboardPropertyImpl) curProperty).checkMode() != '?')) {
						throw new InvalidReferenceException(toString(), "invalid index for list property "
								+ curElement.getName());
					}
					if (((ClipboardPropertyImpl) curProperty).checkMode() == '?') {
						((ClipboardPropertyImpl) curProperty).setMode('G');
					}
					curPage = (ClipboardPageImpl)curProperty.getPageValue()
							.getPage(curElement.getSubscript());
				} else {
					if (!curProperty.isList() && (((ClipboardPropertyImpl) curProperty).checkMode() != '?')) {
						throw new InvalidReferenceException(toString(),
								"invalid subscript for non-list property " + curElement.getName());
					}
					if ((((ClipboardPropertyImpl) curProperty).checkMode() == 'l')
							|| (((ClipboardPropertyImpl) curProperty).checkMode() == 'o')
							|| (((ClipboardPropertyImpl) curProperty).checkMode() == 'y')) {
						throw new InvalidReferenceException( aReference, "Non-Page List property '" + 
													curElement.getName() + "'cannot be further dereferenced");
					}

					// Only the symbolic subscript "<last>" is accepted here; an empty list stops
					// the walk at the current page.
					if (PropertyReference.isSymbolic(curElement.getSubscript())) {
						if (!curElement.getSubscript().equalsIgnoreCase("<last>")) {
							throw new InvalidReferenceException(aReference,
									"invalid symbolic " + curElement.getSubscript() + " subscript for property "
											+ curElement.getName() + " during read only operation");
						}
						if (curProperty.size() <= 0) {
							break;
						}
						curPage = (ClipboardPageImpl)curProperty.getPageValue(curProperty.size());
					} else {
						curPage = (ClipboardPageImpl)curProperty.getPageValue(
								PropertyReference.stringToIndex(curElement.getSubscript()));
					}
				}
			}
		}

		aRemainingReference.setLength(0);

		// With aCountGroupAsPage, a last element keyed on an expanded 'G' property steps into the
		// group. Example: ".Grp(A)" where Grp is expanded as a group returns the group's page with
		// the remainder ".A".
		if (aCountGroupAsPage && ref.isLastElement(elementIndex)) {
			curElement = ref.getElement(elementIndex);

			String subscript = curElement.getSubscript();
			if ((subscript.length() > 0) && !PropertyReference.isIndex(subscript)) {
				char mode = curPage.getMode(curElement.getName());
				if (mode == 'G') {
					curProperty = (ClipboardProperty) curPage.mContent.get(curElement.getName());
					if (curProperty != null) {
						curPage = (ClipboardPageImpl) curProperty.getPageValue();
						aRemainingReference.append('.').append(curElement.getSubscript());
					}
				}
			}
		}

		// Otherwise the remainder is the reference from the stopping element onward.
		if (aRemainingReference.length() == 0) {
			aRemainingReference.append(ref.toString(elementIndex));
		}

		return curPage;
	}

	/**
	 * An empty reference gives this page's class. Otherwise the leaf class comes from the
	 * dictionary (no stream) or from a stream that handles complex references; only as a last
	 * resort is the page fetched, and getPage creates it if missing.
	 */
	String getClassName(String aReference) {
		if (aReference.length() == 0) {
			return getClassName();
		}

		StringBuffer remainingReference = StringBufferFactory.acquire(256);
		ClipboardPageImpl deepestExpandedPage = getDeepestExpandedPage(aReference, false, remainingReference);
		String remainingRef = StringBufferFactory.exchangeForString(remainingReference);
		if (remainingRef.length() == 0) {
			return deepestExpandedPage.getClassName();
		}

		if (deepestExpandedPage.mActivePropertyStream == null) {
			Dictionary dict = getDictionary();
			if (dict != null) {
				return dict.getClassName(deepestExpandedPage.getClassName(), remainingRef);
			} else return "";
		} else {
			if (deepestExpandedPage.mActivePropertyStream.canHandleComplexReferences()) {
				return deepestExpandedPage.mActivePropertyStream.getClassName(deepestExpandedPage.getClassName(),
						remainingRef);
			}
		}
		return ((ClipboardPageImpl)deepestExpandedPage.getPage(remainingRef)).getClassName();
	}

	/**
	 * Gets the propertyInfo object of the property that eventually would be
	 * returned by getProperty(aReference);
	 */

	ImmutablePropertyInfo getPropertyInfo(String aReference) {
		// A remainder with no '.' after its first character is a single property. Example: ".A"
		// has no later '.', while ".A.B" does. A single property returns its own info or, if
		// missing, the dictionary entry for the deepest page's class. Longer remainders use the
		// dictionary, or the stream attribute's entry code when a stream exists.
		if ((aReference == null) || (aReference.length() == 0)) {
			throw new InvalidParameterException("aReference", this.getClass().getName(),
					"getPropertyInfo(String)", "cannot be null or blank");
		}

		StringBuffer remainingReference = StringBufferFactory.acquire(256);
		ClipboardPageImpl deepestExpandedPage = getDeepestExpandedPage(aReference, false, remainingReference);
		String remainingRef = StringBufferFactory.exchangeForString(remainingReference);

		if (remainingRef.indexOf('.', 1) < 0) {
			ClipboardPropertyImpl prop = (ClipboardPropertyImpl) deepestExpandedPage.getIfPresent(remainingRef);
			if (prop != null) {
				return prop.getPropertyInfo();
			}
			return getDictionary().getImmutablePropertyInfo(deepestExpandedPage.getClassName(), remainingRef);
		} else {
			if (deepestExpandedPage.mActivePropertyStream == null) {
				return ((DictionaryImpl) getDictionary()).getPropertyInfo(deepestExpandedPage.getClassName(),
						remainingRef);
			} else {
				String attr = deepestExpandedPage.mActivePropertyStream.getAttribute(deepestExpandedPage
						.getClassName(), remainingRef);
				if (attr != null) {
					String entryCode = PropertyInfoBase.getEntryCodeFromAttribute(attr);
					return DictionaryCache.getPropertyInfo(entryCode);
				}
				return null;
			}
		}
	}

	/**
	 * Resolved lazily: the pxObjClass value first, then, when dictionary lookup is enabled and
	 * this is not a group member page, the embedded page class defined on the parent property,
	 * loading its definition if blank. A one-character result is treated as unknown. A class found
	 * this way is written back to pxObjClass so later reads find it directly.
	 */
	public String getClassName() {
		if (mObjectClass.length() == 0) {
			mObjectClass = getStringIfPresent("pxObjClass");
			if (mObjectClass == null) {
				mObjectClass = "";
			} else {
				mObjectClass = StringPool.add(mObjectClass);
			}
		}
		if ((mObjectClass.length() == 0) && useDictionaryLookup()) {
			ClipboardPropertyImpl parent = (ClipboardPropertyImpl) getParentProperty();
			if ((parent != null) && !parent.isGroup()) {
				mObjectClass = parent.getPropertyInfo().getEmbeddedPageClass();
				if (mObjectClass.length() == 0) {
					parent.lookupDictionaryDefinition();
					mObjectClass = parent.getPropertyInfo().getEmbeddedPageClass();
				}
				if (mObjectClass.length() == 1) {
					mObjectClass = "";
				}
				if (mObjectClass.length() > 0) {
					mObjectClass = StringPool.add(mObjectClass);
					putString("pxObjClass", mObjectClass);
				}
			}
		}
		return mObjectClass;
	}

	/**
	 * Follows the same path as getAttribute and returns "" when there are no messages. The last
	 * fallback uses getProperty, which creates a missing property.
	 */
	public String getMessages(String aReference) {
		if (aReference == null) {
			throw new InvalidParameterException("aReference", this.getClass().getName(), "getMessages(String)",
											    "cannot be null.  page: " + getReference());
		}
		String propName = PropertyReference.getNameIfAtomic(aReference);
		String msgs = null;
		if (propName != null) {
			if (mActivePropertyStream != null) {
				msgs = mActivePropertyStream.getMessages(propName);
			}
			if (msgs == null) {
				ClipboardPropertyImpl prop = (ClipboardPropertyImpl) mContent.get(propName);
				if (prop != null) {
					msgs = prop.getMessages();
				}
			}
		} else {
			aReference = PropertyReference.trimTrailingSpaces(aReference);
			ClipboardPageImpl topPageForReference = getTopPageForReference(aReference);

			StringBuffer remainingReference = StringBufferFactory.acquire(256);
			ClipboardPageImpl deepestExpandedPage = topPageForReference.getDeepestExpandedPage(aReference, true,
										remainingReference);
			String remainingRef = StringBufferFactory.exchangeForString(remainingReference);
			propName = PropertyReference.getNameIfAtomic(remainingRef);
			if (propName != null) {
				msgs = deepestExpandedPage.getMessages(propName);
			} else {
				boolean checkProp = true;
				if ((deepestExpandedPage.mActivePropertyStream != null) &&
					deepestExpandedPage.mActivePropertyStream.canHandleComplexReferences())
				{
					msgs = deepestExpandedPage.mActivePropertyStream.getMessages(remainingRef);
					checkProp = false;
				}
				if (checkProp) {
					ClipboardPropertyImpl prop = (ClipboardPropertyImpl) deepestExpandedPage.getProperty(remainingRef);
					msgs = prop.getMessages();
				}
			}
		}

		return (msgs == null) ? "" : msgs;
	}

	public String getMessagesObject() {
		// getMessagesObject and getRawMessages format the same text list and differ only in the
		// flag passed to messageListToString.
		return ClipboardUtilities.messageListToString(getMessageList(), true);
	}

	/** Method to get number of messages contained in page and embedded pages
	 */
	
	public int getMessageCountAll() {
		// Counts page messages plus the messages of every property, recursing into embedded pages
		// and page-list elements. Stream page entries that carry messages are expanded first so
		// their counts become visible; this is done only when the stream is a PropertyStream, by
		// reading its mPageProperties map.
		int count = 0;
		
		ClipboardPageImpl page;
		ClipboardPropertyImpl prop;
		ClipboardPropertyImpl listProp;
		if (mMessages != null) {
			count = mMessages.size();
		}

		if ((mActivePropertyStream != null) && (mActivePropertyStream instanceof PropertyStream) &&
			(((PropertyStream) mActivePropertyStream).mPageProperties.size() > 0)) 
		{

			for (Iterator iterator = ((PropertyStream) mActivePropertyStream).mPageProperties.values().iterator(); iterator
						.hasNext();) {
	
				PropertyStream.PropertyStreamElement element = (PropertyStream.PropertyStreamElement) iterator.next();
				try {				
					if (element.hasMessages()) {
					    expand(element.mName);
					}
				} catch (InvalidStreamError e) {
					throw new PRRuntimeException("invalid stream error "
							+ "while trying to expand page \"" + getReference()
							+ "\": " + e.getMessage());
				}
		    }			
		}
		if (mContent != null && mContent.size() > 0) {
			Iterator it = mContent.values().iterator();
			while (it.hasNext()) {
				prop = (ClipboardPropertyImpl)it.next();
				count += prop.getMessageCount();
				if (prop.isPage()) {
					page = (ClipboardPageImpl) prop.getPageValue();
					count += page.getMessageCountAll();
					
				} else if (prop.isList() && !prop.isLightweight()) {
					Iterator listIterator = prop.iterator();
					while (listIterator.hasNext()) {
						listProp = (ClipboardPropertyImpl) listIterator.next();
						count += listProp.getMessageCount();
						
                        if (listProp.isPage()) {
                        	page = (ClipboardPageImpl) listProp.getPageValue();
                        	count += page.getMessageCountAll();
						}
					}
				}
			}
		}
	    
		return count;
	}		

	/**
	 * Returns the live list of {sourceId, text} pairs, or null; changes by the caller affect the
	 * page.
	 */
	public List getMessageListWithSourceIDs() {
		return mMessages;
	}

	/**
	 * Returns a new list of message texts only, or null when there are none, so callers cannot
	 * change the page through it.
	 */
	public List getMessageList() {
		if (mMessages == null) {
			return null;
		}

		List newList = new LinkedList();

		int size = mMessages.size();
		String[] msgEntry;
		for (int idx = 0; idx < size; idx++) {
			msgEntry = (String[]) mMessages.get(idx);
			newList.add(msgEntry[1]);
		}

		return newList;
	}

	public String getRawMessages() {
		return ClipboardUtilities.messageListToString(getMessageList(), false);
	}

	/**
	 * Walks the same tree as getMessageCountAll but stops at the first message and asks the stream
	 * directly instead of expanding it.
	 */
	public boolean hasMessages() {
		ClipboardPage page;
		ClipboardPropertyImpl prop;
		ClipboardPropertyImpl listProp;
		if ((mMessages != null) && !mMessages.isEmpty()) {
			return true;
		}
		if (mActivePropertyStream != null) {
			try {
				if (mActivePropertyStream.hasMessages()) {
					return true;
				}
			} catch (InvalidStreamError e) {
				throw new PRRuntimeException("invalid stream error "
						+ "while trying to expand page \"" + getReference()
						+ "\": " + e.getMessage());
			}
		}
		if (mContent != null && mContent.size() > 0) {
			Iterator it = mContent.values().iterator();
			while (it.hasNext()) {
				prop = (ClipboardPropertyImpl)it.next();
				if (prop.hasMessages()) {
					return true;
				}
				if (prop.isPage()) {
					page = prop.getPageValue();
					if (page.hasMessages()) {
						return true;
					}
				} else if (prop.isList() && !prop.isLightweight()) {
					Iterator listIterator = prop.iterator();
					while (listIterator.hasNext()) {
						listProp = (ClipboardPropertyImpl) listIterator.next();
						if (listProp.hasMessages()) {
							return true;
						}
                        if (listProp.isPage()) {
        					page = listProp.getPageValue();
        					if (page.hasMessages()) {
        						return true;
        					}
						}
					}
				}
			}
		}
		return false;
	}

	public boolean hasMessages(String aReference) {
		boolean hasMessages = false;

		ClipboardPropertyAPI prop = (ClipboardPropertyAPI) getIfPresent(aReference);
		if (prop != null) {
			hasMessages = prop.hasMessages();
		}

		return hasMessages;
	}

	public void clearMessages(String aReference) {
		ClipboardPropertyAPI prop = (ClipboardPropertyAPI) getIfPresent(aReference);
		if (prop != null) {
			prop.clearMessages();
		}
	}

	public void clearValue(String aReference) {
		ClipboardPropertyAPI prop = (ClipboardPropertyAPI) getIfPresent(aReference);
		if (prop != null) {
			prop.clearValue();
		}
	}

	public byte[] getOriginalStream() {
		if (mOriginalPropertyStream != null) {
			return mOriginalPropertyStream.getByteArray();
		}
		return null;
	}

	public StorageStream getOriginalPropertyStream() {
		return mOriginalPropertyStream;
	}

	/**
	 * An embedded page is known by its parent property's reference; a top-level page by its own
	 * name.
	 */
	public String getReference() {
		ClipboardProperty parent = getParentProperty();
		if (parent != null) {
			return parent.getReference();
		} else {
			return getName();
		}
	}

	public boolean isEmbedded() {
		ClipboardObject parent = getParent();
		if ((parent != null) && (parent instanceof ClipboardPropertyImpl)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Group membership is read from the parent property's mode: 'G' marks a page group, 'g' a
	 * string group and 'O' an object group.
	 */
	public boolean isGroup() {
		ClipboardObject parent = getParent();
		if ((parent != null) && (parent instanceof ClipboardPropertyImpl)) {
			ClipboardPropertyImpl propParent = (ClipboardPropertyImpl) parent;
			return propParent.isGroup();
		}
		return false;
	}

	/**
	 * This method returns true if the parent property is an object group,
	 * which is known only by checking the mode of the parent.
	 *
	 * @return true if the parent property is an object group, otherwise false
	 */
	public boolean isObjectGroup() {
		ClipboardObject parent = getParent();
		if ((parent != null) && (parent instanceof ClipboardPropertyImpl)) {
			ClipboardPropertyImpl propParent = (ClipboardPropertyImpl) parent;
            return (propParent.checkMode() == 'O');
		}
		return false;
	}

	public boolean isPageGroup() {
		ClipboardObject parent = getParent();
		if ((parent != null) && (parent instanceof ClipboardPropertyImpl)) {
			ClipboardPropertyImpl propParent = (ClipboardPropertyImpl) parent;
			return (propParent.checkMode() == 'G');
		}
		return false;
	}

	public boolean isStringGroup() {
		ClipboardObject parent = getParent();
		if ((parent != null) && (parent instanceof ClipboardPropertyImpl)) {
			ClipboardPropertyImpl propParent = (ClipboardPropertyImpl) parent;
			return (propParent.checkMode() == 'g');
		}
		return false;
	}

	/**
	 * Make page and its properties read only
	 *
	 * @param aValue
	 *            true sets to read only
	 *
	 * @return true if set was readonly false otherwise
	 */
	public boolean setIsReadOnly(boolean aValue) {
		// Returns the previous flag: the unchanged value when nothing changes, otherwise !aValue.
		// Only expanded properties are updated here; properties expanded later take the flag from
		// put.
		if (aValue == mReadOnly) {
			return mReadOnly;
		}
		mReadOnly = aValue;
		Iterator iterator = mContent.values().iterator();
		while (iterator.hasNext()) {
			((ClipboardPropertyImpl) iterator.next()).setIsReadOnly(aValue);
		}

		return !aValue;
	}

	/**
	 * See if readonly
	 *
	 * @return true if page is readonly false otherwise
	 */
	public boolean isReadOnly() {
		return mReadOnly;
	}

	public boolean isValid() {
		return mPageValid == 1;
	}

	public boolean needsValidation() {
		return mPageValid == 0;
	}

	int getValidity() {
		return mPageValid;
	}

	/**
	 * Passing true sets 1 on this page only. Passing false sets -1 and also invalidates the parent
	 * page unless the parent property's definition has a type-distinct page; a page already at -1
	 * returns at once, which ends the climb.
	 */
	public void setValid(boolean aValid) {
		if (aValid == true) {
			mPageValid = 1;
		} else {
			if (mPageValid == -1) {
				return;
			}

			ClipboardPropertyImpl parentProp = (ClipboardPropertyImpl) getParentProperty();
			if ((parentProp != null) && !parentProp.getPropertyInfo().hasTypeDistinctPage()) {
				ClipboardPageImpl parentPage = (ClipboardPageImpl) parentProp.getParentPage();
				if (parentPage != null) {
					parentPage.setValid(false);
				}
			}

			mPageValid = -1;
		}
	}

	/**
	 * Union of expanded and stream names, built without expanding anything; values and entrySet
	 * instead expand the whole page first.
	 */
	public Set keySet() {
		Set keySet = new HashSet(mContent.keySet());
		Set streamKeySet = null;

		if (mActivePropertyStream != null) {
			streamKeySet = mActivePropertyStream.keySet();
		}

		if (streamKeySet != null) {
			keySet.addAll(streamKeySet);
		}

		return new PropertySet(this, keySet, false);
	}

	public Collection values() {
		expandAll();
		return new PropertySet(this, mContent.values(), true);
	}

	public Set entrySet() {
		expandAll();
		return new PropertySet(this, mContent.entrySet(), true);
	}

	public ClassInfo getClassInfo() {
		return getClassInfo(true);
	}

	/**
	 * Returns null when dictionary lookup is off, for page-group member pages, for pages without a
	 * class, and for undefined classes. The dictionary is consulted only with no thread or with a
	 * thread that has a database; the resulting bridge is cached and resolved again when it yields
	 * null.
	 */
	ClassInfo getClassInfo(boolean aLoadIfNotInCache) {
		if (useDictionaryLookup() == false) {
			return null;
		}
		if ((mCacheBridge == null) || (mCacheBridge.getClassInfo() == null)) {
			if (!isPageGroup()) {
				String className = getClassName();
				if (className.length() > 0) {
					Dictionary dictImpl = getDictionary();
					if (dictImpl != null) {
						PRThread thread = getThread();
						//check for DB
						if (thread == null || thread.getDatabase() != null) {
							ClassInfoImpl classInfo =
								(ClassInfoImpl) dictImpl.getClassInfo(className);
							if (classInfo != null) {
								if (classInfo.isUndefined()) {
									classInfo = null;
								}
							}
							if (classInfo != null) {
								mCacheBridge = classInfo.getCacheBridge();
							}
						}
					}
				}
				if (mCacheBridge == null) {
					return null;
				}
			} else {
				return null;
			}
		}
		return mCacheBridge.getClassInfo();
	}

	/**
	 * Same caching pattern as getClassInfo, using DeclarativeCache and no dictionary or database
	 * checks; page-group member pages return null.
	 */
	DeclarativeClass getDeclarativeCache() {
		DeclarativeClass result = null;
		if ((mDeclarativeCacheBridge == null) || 
			((result = mDeclarativeCacheBridge.getDeclarativeClass()) == null)) {
			if (isPageGroup()) {
				return null;
			}
			
			String className = getClassName();
			if (className.length() > 0) {
				DeclarativeClass declClass = DeclarativeCache.getDeclarativeClass(className);
				if (declClass != null) {
					mDeclarativeCacheBridge = declClass.getCacheBridge();
				}
			}
			
			if (mDeclarativeCacheBridge == null) {
				return null;
			}
			result = mDeclarativeCacheBridge.getDeclarativeClass();
		}
		return result;
	}

	/**
	 * Debug dump. Expanded properties are listed sorted by the default locale's Collator; stream
	 * entries are only counted. Example: 2 expanded and 3 in the stream print "2/5 props
	 * expanded".
	 */
	public String toString() {
		StringBuffer result = StringBufferFactory.acquire(4096);
		result.append("page \"");
		if ((mName != null) && (mName.length() != 0)) {
			result.append(mName);
		} else
			result.append("<unnamed>");
		result.append("\" of class \"").append(mObjectClass).append("\"");
		int unexpandedProps = 0;
		if (mActivePropertyStream != null) {
			unexpandedProps = mActivePropertyStream.size();
		}
		int expandedProps = mContent.size();
		int totalProps = expandedProps + unexpandedProps;
		result
				.append(", ").append(expandedProps).append("/").append(
						totalProps).append(" props expanded");
		result.append("\nexpanded properties:");
		TreeMap tm = new TreeMap(Collator.getInstance());
		tm.putAll(mContent);
		if (tm.size() > 0) {
			for (Iterator iterator = tm.values().iterator(); iterator
					.hasNext();) {
				ClipboardPropertyImpl prop = (ClipboardPropertyImpl) iterator
						.next();
				result.append("\n   -").append(prop.toStringDebug());
			}
		}

		String value = result.substring(0, result.length());
		StringBufferFactory.release(result);
		return value;
	}

	/**
	 * True when there is no stream, the stream reports changes, or anything has been expanded; a
	 * plain read that expanded a property therefore counts as a modification.
	 */
	public boolean modifiedSinceStreamAdoption() {
		return (mActivePropertyStream == null)
				|| mActivePropertyStream.hasStreamChanged()
				|| (mContent.size() > 0);
	}

	/**
	 * Builds a WorkbenchXMLStream over a pooled buffer and returns its size estimate; the buffer
	 * is returned in the finally block. An IOException from the in-memory writer is logged as
	 * fatal and rethrown as RuntimeException.
	 */
	public int estimateDataSize() {
		StringBuffer sbTarget = StringBufferFactory.acquire(4 * 1024 * 24);
		try {
			Writer wTarget = new StringBufferWriter(sbTarget);

			WorkbenchXMLStream xmlStream = new WorkbenchXMLStream(this,
					null, false, false, false, wTarget);

			return xmlStream.estimateSize();
		} catch (IOException ioEx) {
			oLog
					.fatal(
							"ASSERTION FAILED: StringBufferWriter threw I/O Exception",
							ioEx);
			throw new RuntimeException(
					"ASSERTION FAILED: StringBufferWriter threw I/O Exception");
		} finally {
			StringBufferFactory.release(sbTarget);
		}
	}

	static Class classForName(String aClassName) {
		try {
			return Class.forName(aClassName);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
    
}
