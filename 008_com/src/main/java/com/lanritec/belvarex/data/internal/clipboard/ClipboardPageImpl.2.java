package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardSettings;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.StorageStream;
import com.lanritec.belvarex.data.internal.clipboard.directstream.BadReferenceException;
import com.lanritec.belvarex.data.internal.clipboard.directstream.PropertyReferenceUtilities;
import com.lanritec.belvarex.data.internal.dictionary.DictionaryImpl;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.clipboard.PRObjectWrapperExtended;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.clipboard.PRStringFormat;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import java.util.HashMap;

/**
 * Page properties live in mContent once expanded. Until then they may still sit in
 * mActivePropertyStream, and each lookup moves them into mContent on demand.
 */
public class ClipboardPageImpl extends ClipboardPageBase implements ClipboardPageAPI, ClipboardPage {
	private static final LogHelper oLog = new LogHelper(ClipboardPageImpl.class);

	// The hashtable of our properties, indexed by name.
	HashMap mContent;

	/**
	 * Holds properties not yet expanded into mContent. It is null when there are none, or when a
	 * non-'7' stream has been emptied.
	 */
	StorageStream mActivePropertyStream;

	/**
	 * Returns the property from mContent, otherwise expands it from the stream; null when neither
	 * has it.
	 */
	ClipboardProperty expand(String aPropertyName) {
		ClipboardProperty prop = (ClipboardProperty) mContent.get(aPropertyName);

		// If no property object by that name in hashtable, ask
		// the property stream to expand it.
		if (prop == null && mActivePropertyStream != null) {
			try {
				prop = mActivePropertyStream.expandToProperty(this, aPropertyName);
				if (prop != null) {
					// A successful expansion shrinks the stream, so it may now be empty.
					checkActiveStreamFullyExpanded();
				}
			} catch (InvalidStreamError e) {
				// Stream errors become runtime exceptions that carry the page reference.
				throw new PRRuntimeException(
						"error during lazy expansion of page property: " + e.getMessage() + "  page: " + getReference());
			}
		}
		return prop;
	}

	/**
	 * Checks whether the active property stream has been fully expanded. If so,
	 * a version '7' stream is marked as fully expanded; any other stream is
	 * dropped.
	 */
	void checkActiveStreamFullyExpanded() {
		// An empty stream has nothing left to expand. A version '7' stream is kept but marked
		// fully expanded; any other stream is dropped, so later lookups go straight to mContent.
		if (mActivePropertyStream != null && mActivePropertyStream.size() == 0) {
			if (mActivePropertyStream.getVersion() == '7') {
				mActivePropertyStream.noteFullyExpanded();
			} else {
				mActivePropertyStream = null;
			}
		}
	}

	/**
	 * Calls property stream to remove the property of the given name
	 * 
	 * @param aPropertyName
	 */
	private void removeFromStream(String aPropertyName) {
		if (mActivePropertyStream != null) {
			mActivePropertyStream.remove(aPropertyName);
			checkActiveStreamFullyExpanded();
		}
	}

	/***
	 * Expands the top-level properties of this page into property objects.
	 */
	@Override
	public void expandAll() {
		expandAll(false);
	}

	/***
	 * Expands the properties of this page; with aExpandAllLevels, embedded pages
	 * are expanded as well.
	 */
	@Override
	public void expandAll(boolean aExpandAllLevels) {
		expandAll(aExpandAllLevels, false);
	}

	/**
	 * @param aExpandAllLevels
	 * @param aExpandPropertyStreams
	 */
	@Override
	public void expandAll(boolean aExpandAllLevels, boolean aExpandPropertyStreams) {
		// Expand to first/top level properties
		if (mActivePropertyStream != null) {
			try {
				mActivePropertyStream.expandAllToProperties(this);
			} catch (InvalidStreamError e) {
				throw new PRRuntimeException("error during expansion of page properties: " + e.getMessage() + ".  page: "
						+ getReference());
			}
			// After a full expansion the stream is empty, so it is marked or dropped.
			checkActiveStreamFullyExpanded();
		}

		if (aExpandAllLevels) {
			final Object[] objectArray = ObjectArrayFactory.acquire(mContent.size());
			try {
				mContent.values().toArray(objectArray);

				// The loop runs over a copy of the values rather than the live map view. Slots
				// that toArray leaves null in a longer array are skipped by the null check.
				for (Object objValue : objectArray) {
					ClipboardPropertyAPI prop = (ClipboardPropertyAPI) objValue;

					if (prop != null) {
						if (prop.isPage() || prop.isGroup()) {
							((ClipboardPageAPI) prop.getPageValue()).expandAll(true, aExpandPropertyStreams);
						} else {
							if (prop.getMode() == 'L') {
								int propSize = prop.size();
								// List elements are indexed from 1 to size inclusive. Virtual
								// wrapper pages are not expanded.
								for (int listIdx = 1; listIdx <= propSize; listIdx++) {
									ClipboardPage pg = prop.getPageValue(listIdx);
									if (!(pg instanceof VirtualClipboardPageImplWrapper)) {
										((ClipboardPageAPI) pg).expandAll(true, aExpandPropertyStreams);
									}
								}
							} else if (aExpandPropertyStreams) {
								// Stream expansion applies only to properties that are neither
								// pages, groups nor lists.
								prop.expandStream(true);
							}
						}
					}
				}
			} finally {
				// The pooled array is always released, even when a nested expansion throws.
				ObjectArrayFactory.release(objectArray);
			}
		}
	}

	// --------
	// Get
	// --------

	@Override
	public ClipboardProperty getIfPresent(String aReference) {
		return getIfPresent(false, aReference, false, false);
	}

	@Override
	public ClipboardProperty getIfPresent(boolean aIsAtomicReference, String aReference) {
		return getIfPresent(aIsAtomicReference, aReference, false, false);
	}

	/**
	 * Public interface to get ClipboardProperty object if present, otherwise
	 * null. Complex references are resolved through the property reference.
	 */
	@Override
	public ClipboardProperty getIfPresent(String aReference, boolean aAvoidAutoChain) {
		return getIfPresent(false, aReference, aAvoidAutoChain, false);
	}

	@Override
	public ClipboardProperty getIfPresent(String aReference, boolean aAvoidAutoChain, boolean aAvoidJavaPropLookup) {
		return getIfPresent(false, aReference, aAvoidAutoChain, aAvoidJavaPropLookup);
	}

	@Override
	public ClipboardProperty getIfPresent(boolean aIsAtomicReference, String aReference, boolean aAvoidAutoChain,
			boolean aAvoidJavaPropLookup) {
		ClipboardProperty prop;
		if (aReference == null) {
			throw new InvalidParameterException("aReference", getClass().getName(), "getIfPresent(String)",
					"cannot be null.  page: " + getReference());
		}
		// An empty reference yields null, while a null reference throws.
		if ("".equals(aReference)) {
			return null;
		}

		// A false flag is rechecked against the name; a true flag is taken as given.
		if (!aIsAtomicReference) {
			aIsAtomicReference = PropertyReferenceImpl.isAtomicName(aReference);
		}
		if (aIsAtomicReference) {
			// Trailing spaces are trimmed only on the atomic path, so "abc " finds "abc".
			aReference = PropertyReferenceImpl.trimTrailingSpaces(aReference);
			prop = expand(aReference);
			if (prop == null && !aAvoidAutoChain) {
				// Try auto-chaining to a page of this name.
				if (ClipboardPropertyImpl.autoChain(null, aReference, this, null, null) != null) {
					// Chaining may have added the property; look it up again.
					prop = (ClipboardProperty) mContent.get(aReference);
				}

				// Auto-population of associated properties
				if (ClipboardSettings.gEnableAutoPopulate && null == prop) {
					// Assumes getProperty returns a ClipboardPropertyImpl.
					if (isAssocProperty(aReference)) {
						ClipboardPropertyImpl prop2 = (ClipboardPropertyImpl) getProperty(aReference);
						prop = prop2.getThis(false, false);
					}
				}
			}

			// Fall back to Java property lookup.
			if (prop == null && !aAvoidJavaPropLookup) {
				if (isJavaPropertyOrPage(aReference)
						|| (isSpecialJavaProperty(aReference) && containsKeyInWrapper(aReference))) {
					prop = getProperty(aReference);
				}
			}
		} else {
			PropertyReference.I theReference = PropertyReferencePoolImpl.get(aReference);
			prop = theReference.getIfPresent(this, aAvoidAutoChain, aAvoidJavaPropLookup);
		}
		return prop;
	}

	@Override
	public Object getValueInType(String aReference, boolean aAvoidAutoChain, PropertyReference.I theReference,
			char aTargetType, boolean aCreateLeafProperty) {

		Object cProp;
		// A whitespace-only reference is rejected here. getValueInTypeIfPresent rejects only null
		// or "".
		if (aReference == null || aReference.trim().length() == 0) {
			throw new InvalidParameterException("aReference", getClass().getName(), "getString(String)",
					"cannot be null/empty.  page: " + getReference());
		}

		// Simple reference - not prop.prop.B, not .page.pagestream, not
		// .BLOCK()[2]
		String propName = PropertyReferenceImpl.getNameIfAtomic(aReference);
		if (propName != null) {
			cProp = mContent.get(propName);
			if (cProp == null) {

				Object value = getValueInTypeAndChain(propName, true, theReference, aAvoidAutoChain, false, aTargetType,
						aCreateLeafProperty);
				if (value != null)
					return (value);

				// Java properties are created with mode 'r' and virtual-page properties with 's'.
				// Any other missing property is created only when aCreateLeafProperty is set;
				// otherwise the result is null.
				boolean isJava = isJavaProperty(propName);
				if (isJava) {
					cProp = getProperty(true, propName, 'r');
				} else if (this instanceof VirtualClipboardPageImpl) {
					cProp = getProperty(true, propName, 's');
				} else {
					if (aCreateLeafProperty) {
						// getString not applicable because the value may be retrieved in the target type
						cProp = getProperty(true, propName, 's');
					} else {
						return null;
					}
				}
			}
		} else {
			if (theReference == null) {
				theReference = PropertyReferencePoolImpl.get(aReference);
			}

			// Complex reference?
			if (theReference.getTopLevelPageName().length() == 0) {

				// Starts with period - .prop.prop2.2, for example.
				if (((mActivePropertyStream != null) && mActivePropertyStream.canHandleComplexReferences())
						|| isSpecialJavaPage()) {

					aReference = PropertyReferenceImpl.trimTrailingSpaces(aReference);
					return getValueInTypeAndChain(aReference, false, theReference, aAvoidAutoChain, false, aTargetType,
							aCreateLeafProperty);
				}
			}

			// Resolve the full reference in one method call.
			if (!aCreateLeafProperty) {
				// Native-cache target types force a property object to be resolved instead of a
				// string.
				aCreateLeafProperty = ClipboardUtilitiesImpl.isNativeCacheSupportedForType(aTargetType);
			}
			if (!aCreateLeafProperty) {
				cProp = theReference.getString(this, aAvoidAutoChain);
			} else {
				cProp = theReference.get(this, aAvoidAutoChain);
			}
		}

		return cProp;
	}

	/**
	 * Returns the ClipboardProperty object OR value, if the property is
	 * present, otherwise null.
	 * 
	 * @param aReference
	 * 			name of property
	 * @param aAvoidAutoChain
	 * 			whether to avoid chaining to the page of property possibly found
	 * @param theReference
	 * 			reference object
	 * @param aTargetType
	 * 			type to return the value in
	 * @param aCreateLeafProperty
	 * 			whether a property object is wanted rather than a string value
	 * @return
	 * 			found ClipboardPropertyAPI object or value
	 */
	@Override
	public Object getValueInTypeIfPresent(String aReference, boolean aAvoidAutoChain, PropertyReference.I theReference,
			char aTargetType, boolean aCreateLeafProperty) {
		if (aReference == null || aReference.length() == 0) {
			throw new InvalidParameterException("aReference", getClass().getName(), "getProperty(String, char)",
					"cannot be null or blank.  page: " + getReference());
		}

		String propName = PropertyReferenceImpl.getNameIfAtomic(aReference);
		if (propName != null) {
			Object value = getValueInTypeAndChain(propName, true, theReference, aAvoidAutoChain, true, aTargetType,
					aCreateLeafProperty);
			if (value != null)
				return (value);
			else if (isJavaProperty(propName)) {
				// Even on this if-present path, a Java property is created when it is missing.
				return getProperty(propName, aAvoidAutoChain);
			} else if (mContent.get(propName) == null) {
				return null;
			}
			
			return (getIfPresent(propName, aAvoidAutoChain, false));
		} else {
			// Complex reference?
			if (theReference == null) {
				theReference = PropertyReferencePoolImpl.get(aReference);
			}
			if (theReference.getTopLevelPageName().length() == 0) {

				// Starts with period - .prop.prop2.2, for example.
				if (((mActivePropertyStream != null) && mActivePropertyStream.canHandleComplexReferences())
						|| isSpecialJavaPage()) {

					aReference = PropertyReferenceImpl.trimTrailingSpaces(aReference);
					return (getValueInTypeAndChain(aReference, false, theReference, aAvoidAutoChain, true, aTargetType,
							aCreateLeafProperty));
				}
			}
			return (theReference.getIfPresent(this, aAvoidAutoChain, false));
		}
	}

	/**
	 * Reads a value from the stream, or through the reference, on the deepest expanded page. A
	 * complex reference is first walked down to that page, and propRef becomes relative to it.
	 */
	private Object getValueInTypeAndChain(String aReference, boolean aSimpleReference,
			PropertyReference.I refIfComplex, boolean aAvoidAutoChain, boolean aIfPresent, char aTargetType,
			boolean aCreateLeafProperty) {

		String propRef;
		ClipboardPageImpl chainingPage = this;
		PropertyReferenceImpl ref = (PropertyReferenceImpl) refIfComplex;

		if (!aSimpleReference) {
			StringBuilder remainingReference = null;
			try {
				// Walk to the deepest page we know about in this reference.
				remainingReference = StringBuilderFactory.acquire(256);
				// A null deepest page means the reference cannot be walked from this page, so
				// there is no value.
				chainingPage = getDeepestExpandedPage(ref, true, remainingReference);
				if (chainingPage == null) {
					return null;
				} else if (chainingPage == this) {
					propRef = aReference;
				} else {
					// remaining reference relative to the deeper page
					propRef = StringBuilderFactory.exchangeForString(remainingReference);
					remainingReference = null; // the builder has been exchanged, so it is not released below
				}
			} finally {
				if (null != remainingReference) {
					StringBuilderFactory.release(remainingReference);
				}
			}
		} else {
			propRef = aReference;
		}
				
		Object iValue = null;
		// Special Java pages bypass the stream and look the property up directly.
		if (chainingPage.isSpecialJavaPage()) {
			return chainingPage.getIfPresent(propRef);
		}

		// For native-cache types, an existing property object is returned instead of a value read
		// from the stream.
		if (ClipboardUtilitiesImpl.isNativeCacheSupportedForType(aTargetType)) {
			ClipboardProperty prop = chainingPage.getIfPresent(propRef);
			// If the property object exists, we can then return it.
			if (null != prop) {
				return prop;
			}
		} 
		
		// Re-parse the remaining reference relative to the deeper page.
		if (chainingPage != this)
			ref = PropertyReferencePoolImpl.get(propRef);

		// Try property stream, if there is one
		if ((chainingPage.mActivePropertyStream != null) && 
				(!chainingPage.mActivePropertyStream.isFullyExpanded())) {
			iValue = chainingPage.mActivePropertyStream.getStringAndChainBasedOnType(propRef, ref, chainingPage,
					aAvoidAutoChain, aSimpleReference, aTargetType, aIfPresent);

			if(iValue != null) {
				// Convert a string value from the property stream to the target type.
				if(aTargetType != 'T' && iValue instanceof String) {
					Dictionary dict = this.getDictionary();
					String aClassName = this.getClassName();
					ImmutablePropertyInfo propInfo = null;
					char type = '?';
					if(dict!= null) {
						if (aSimpleReference)
							propInfo = ((DictionaryImpl)dict).getPropertyInfo(aClassName,propRef);
						else
							propInfo = ((DictionaryImpl)dict).getPropertyInfo(aClassName,ref);
						if(propInfo != null)
							type = propInfo.getType();
					}
					iValue = (PRStringFormat.pegaToAny(type, (String)iValue,null,aTargetType));
				}
				return iValue;
			}
		}
		
		// A non-null stream value has already returned above, so iValue is always null here; the
		// else branch is reached only for a simple reference with no property object on the
		// chaining page.
		if ((iValue==null) && (!aSimpleReference || chainingPage.mContent.get(propRef) != null)){
			if (!aSimpleReference) {
				boolean aResolveEmbededPages = true;
				// For a two-level reference with no subscript on the second element, embedded
				// pages are not resolved.
				if (ref.size() == 2 && !(ref.getElement(1).hasSubscript())) {
					// Two-level reference without a subscript on the second element
					aResolveEmbededPages = false;
				}
				if (aIfPresent) {
					if (!aCreateLeafProperty) {
						return ref.getStringIfPresent(chainingPage, aAvoidAutoChain, aResolveEmbededPages, null);
					} else {
						return ref.getIfPresent(chainingPage, aAvoidAutoChain, false, aResolveEmbededPages);
					}
				} else {
					if (!aCreateLeafProperty) {
						return ref.getString(chainingPage, aAvoidAutoChain, aResolveEmbededPages);
					} else {
						return ref.get(chainingPage, aAvoidAutoChain, aResolveEmbededPages);
					}
				}
			}
		} else {
			if (!aAvoidAutoChain) {
				// see if we chain to a page with the name
				String chainedValue;
				if (aSimpleReference){
					chainedValue = ClipboardPropertyImpl.autoChain(null, propRef, this, null, (String)iValue);
				} else {
					chainedValue = ClipboardPropertyImpl.autoChain(null, propRef, null, chainingPage, (String)iValue, ref);
				}

				if (chainedValue != null) {
					return chainedValue;
				}
			}
		}

		return iValue;
	}

	/**
	 * Simple interface to get string value from this page.
	 * 
	 * @param aReference
	 *            Path to the property value (e.g. pxObjClass or .abc.def.2.3)
	 * @return String value
	 */
	@Override
	public String getString(String aReference) {
		return getString(aReference, false);
	}

	@Override
	public String getString(String aReference, boolean aAvoidAutoChain) {
		return getString(false, aReference, aAvoidAutoChain, null);
	}

	@Override
	public String getString(boolean aIsSimpleReference, String aReference, boolean aAvoidAutoChain) {
		return getString(aIsSimpleReference, aReference, aAvoidAutoChain, null);
	}

	@Override
	public String getString(String aReference, boolean aAvoidAutoChain, PropertyReference.I theReference) {
		return getString(false, aReference, aAvoidAutoChain, theReference);
	}

	@Override
	public String getString(boolean aIsSimpleReference, String aReference, boolean aAvoidAutoChain,
			PropertyReference.I theReference) {
		String value;

		if (aReference == null || aReference.trim().length() == 0) {
			throw new InvalidParameterException("aReference", getClass().getName(), "getString(String)",
					"cannot be null/empty.  page: " + getReference());
		}

		// Simple reference - not prop.prop.B, not .page.pagestream, not
		// .BLOCK()[2]
		String propName = null;
		if (aIsSimpleReference) {
			propName = aReference;
		} else {
			propName = PropertyReferenceImpl.getNameIfAtomic(aReference);
		}

		if (propName != null) {
			ClipboardPropertyAPI cProp = (ClipboardPropertyAPI) mContent.get(propName);
			if (cProp == null) {

				value = getStringAndChain(propName, true, theReference, aAvoidAutoChain, false);
				if (value != null) {
					return value;
				} else if (propName.equals("pxObjClass")) {
					return getClassName();
				}

				boolean isJava = isJavaProperty(propName);
				if (isJava) {
					cProp = (ClipboardPropertyAPI) getProperty(true, propName, 'r');
				} else if (this instanceof VirtualClipboardPageImpl) {
					cProp = (ClipboardPropertyAPI) getProperty(true, propName, 's'); 
				} else {
					// A missing non-Java property on a non-virtual page reads as "", not null.
					return "";
				}
			}
			// cProp is non-null here: either it was found in mContent or getProperty has just
			// created it.
			return cProp.getStringValue(aAvoidAutoChain);
		} else {
			// Complex reference?
			if (theReference == null) {
				theReference = PropertyReferencePoolImpl.get(aReference);
			}
			if (theReference.getTopLevelPageName().length() == 0) {

				// Starts with period - .prop.prop2.2, for example.
				if (((mActivePropertyStream != null) && mActivePropertyStream.canHandleComplexReferences())
						|| isSpecialJavaPage()) {

					aReference = PropertyReferenceImpl.trimTrailingSpaces(aReference);
					value = getStringAndChain(aReference, false, theReference, aAvoidAutoChain, false);

					return value;
				}
			}
			return theReference.getString(this, aAvoidAutoChain);
		}
	}

	/**
	 * Gets the value of a special Java property from the attached Java object.
	 * 
	 * @param aReference
	 * @return the value, or null if no extended wrapper is attached
	 */
	String getSpecialJavaPropertyValue(String aReference) {
		String value = null;
		PRObjectWrapper wrapper = getAttachedJavaObject(false);
		if (wrapper != null && wrapper instanceof PRObjectWrapperExtended) {
			PublicAPI tools = null;
			boolean isExecutableCreated = false;
			try {
				PRThread thread = getThread();
				if (thread != null) {
					tools = thread.getPublicAPI();
					// An executable created here is popped in the finally block. The thread's own
					// public API is never popped.
					if (tools == null) {
						// create an executable when the thread has none
						tools = PREngineProvider.getSession().getExecutableInstance((IPRThread)thread);
						isExecutableCreated = true;
					}
				}
				// we only want to have the string conversion if the logging level is DEBUG.
				if (oLog.isDebugEnabled()) {
					oLog.debug("getting Java property value for " + getReference());
				}
				value = ((PRObjectWrapperExtended) wrapper).prGetString(tools, this, aReference);
			} catch (final PRRuntimeException ex) {
				throw ex;
			} catch (final Exception ex) {
				throw new PRRuntimeException("exception caught during invocation of PRObjectWrapper.prGetString() for Java Property " + getName() + ".  Message: " + ex.getMessage(), ex);
			} finally {
				if (isExecutableCreated && tools != null) {
					((IExecutable)tools).pop();
				}
			}
		}
		return value;
	}

	// Get string from raw memory, without auto-chaining
	@Override
	public String getRawString(String aPropertyName, boolean aIfPresent) {
		String value;

		if (aPropertyName == null || aPropertyName.length() == 0) {
			throw new InvalidParameterException("aReference", getClass().getName(), "getProperty(String, char)",
					"cannot be null or blank.  page: " + getReference());
		}

		ClipboardProperty cProp = (ClipboardProperty) mContent.get(aPropertyName);
		if (cProp == null) {

			// Auto-chaining is always avoided for raw reads.
			value = getStringAndChain(aPropertyName, true, null, true, false);
			if (value != null) {
				return value;
			} else {
				// aIfPresent separates an absent property (null) from an empty one ("").
				return aIfPresent ? (null) : ("");
			}

		} else {
			// An existing property is read without auto-chaining.
			return ((ClipboardPropertyAPI) cProp).getStringValue(true);
		}
	}

	@Override
	public String getAttribute(String aReference) {
		String attr = null;

		String leafClassName = null;

		String propName;
		if (aReference == null) {
			throw new InvalidParameterException("aReference", getClass().getName(), "getAttribute(String)",
					"cannot be null.  page: " + getReference());
		} else {
			propName = PropertyReferenceImpl.getNameIfAtomic(aReference);
		}

		// Is it atomic?
		if (propName != null) {
			ClipboardPropertyImpl prop;
			// An attribute held by the stream takes precedence over one held by the property
			// object.
			if (mActivePropertyStream != null)
				attr = mActivePropertyStream.getAttribute(propName);

			if (attr == null) {
				prop = (ClipboardPropertyImpl) (mContent.get(propName));
				if (prop != null) {
					attr = prop.getAttribute();
				}
			}

			// Mode '?' means the attribute does not settle the mode, so the dictionary for this
			// page's class is consulted below.
			if ((attr == null) || ((PropertyInfoBase.getModeFromAttribute(attr)) == '?')) {
				leafClassName = getClassName(); // look the property up in the dictionary for this page's class
			}
		} else {
			aReference = PropertyReferenceImpl.trimTrailingSpaces(aReference);

			ClipboardPageImpl topPageForReference = getTopPageForReference(aReference);

			// Walk to the deepest page
			PropertyReferenceImpl aRef = PropertyReferencePoolImpl.get(aReference);
			// The top-level page name is stripped so that aReference is relative to
			// topPageForReference. That form is used when no deeper page is found.
			int len = aRef.getTopLevelPageName().length();
			if (len > 0) {
				aReference = aReference.substring(len, aReference.length());
			}

			StringBuilder remainingReference = StringBuilderFactory.acquire(256);
			String remainingRef = "";
			ClipboardPageImpl deepestExpandedPage = topPageForReference.getDeepestExpandedPage(aRef, false, remainingReference);

			// The builder is either released or exchanged for its string, never both.
			if (deepestExpandedPage == topPageForReference) {
				remainingRef = aReference;
				StringBuilderFactory.release(remainingReference);
			} else {
				// remaining reference relative to the deeper page
				remainingRef = StringBuilderFactory.exchangeForString(remainingReference);
			}
			propName = PropertyReferenceImpl.getNameIfAtomic(remainingRef);

			// Easy case - no dots in reference
			if (propName != null) {
				// The remaining name is atomic, so this call takes the atomic branch on the deeper
				// page.
				attr = deepestExpandedPage.getAttribute(propName);
			} else {
				boolean checkProp = true;
				if ((deepestExpandedPage.mActivePropertyStream != null)
						&& (deepestExpandedPage.mActivePropertyStream.canHandleComplexReferences())) {
					attr = deepestExpandedPage.mActivePropertyStream.getAttribute(deepestExpandedPage.getClassName(),
							remainingRef);
					checkProp = false;
				}
				if (checkProp) {
					// If property object already present, get its attribute
					ClipboardPropertyAPI prop = (ClipboardPropertyAPI) deepestExpandedPage
							.getIfPresent(remainingRef, true, true);
					attr = ((prop == null) ? null : (prop.getAttribute()));
				}
				// Here the type is tested for '?', while the final fallback below tests the mode.
				if ((attr == null) || ((PropertyInfoBase.getTypeFromAttribute(attr)) == '?')) {
					// If that didnt do it, get the class of last level page.
					String refMinusLastProp = PropertyReferenceUtilities.removeLastProperty(remainingRef, StorageStreamCommonImpl.getEnvAdapter());
					// The class of the last-level page comes from the dictionary using the path
					// minus its last property. Without a dictionary, the class name is "".
					if (refMinusLastProp.length() > 0) {
						Dictionary dict = getDictionary();
						if(dict != null)
							leafClassName = dict.getClassName(deepestExpandedPage.getClassName(), refMinusLastProp);
						else
							leafClassName = "";
					} else {
						leafClassName = deepestExpandedPage.getClassName();
					}
					try {
						propName = PropertyReferenceUtilities.getLastProperty(remainingRef, false, false, StorageStreamCommonImpl.getEnvAdapter());
					}
					catch (BadReferenceException ex) {
						// The reference and reason are kept in the rethrown exception.
						throw new InvalidReferenceException(ex.getRef(), ex.getReason(), ex);
					}
				}
			}
		}

		// leafClassName is set only when a dictionary fallback is needed. For a complex reference,
		// propName then holds the last property name.
		if (((attr == null) || ((PropertyInfoBase.getModeFromAttribute(attr)) == '?')) && leafClassName != null) {

			// Fall back to the dictionary's property info.
			ImmutablePropertyInfo propInfo = null;
			Dictionary dict = getDictionary();
			if (dict != null)
				propInfo = dict.getImmutablePropertyInfo(leafClassName, propName);
			if (propInfo != null) {
				attr = getAttributeFromPropertyInfo(propName, propInfo);
			}
		}

		// Never returns null; "" means no attribute was found.
		return (attr == null) ? ("") : (attr);
	}

}
