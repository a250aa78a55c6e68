/*
 * Implements the wider ClipboardPageAPI on top of DSMClipboardPage, mostly by delegation or fixed
 * answers. The three getXML overloads convert the page to a normal page through the current
 * thread's public API and let that page serialize itself. Property references are resolved through
 * PropertyReferencePool, and overloads that carry extra flags forward to simpler inherited getters
 * and drop those flags. Streaming, caching, tenant, read-only, copy and JSON-adopting operations
 * throw UnsupportedOperationException, while message, back-reference, expanded-property and JSON
 * queries answer false, 0 or null.
 */
package com.lanritec.decision.dsm.strategy.clipboard;

import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.PageEncodeParameters;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.data.external.clipboard.ReferencePropertyLink;
import com.lanritec.belvarex.data.external.clipboard.StorageStream;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.ThreadContainer;

import java.util.Set;

public class DSMClipboardPageInternal extends DSMClipboardPage implements ClipboardPageAPI {
	public static final String COPYRIGHT =

			"Copyright (c) 2013  Example Vendor Ltd.";

	public static final String VERSION = ModuleVersion
			.register("$Id: DSMClipboardPageInternal.java 0 2019-10-10 14:59:39Z - $");

	/**
	 * Passes the class name, unqualified name and property info provider straight to the base
	 * page.
	 */
	DSMClipboardPageInternal(final String pageClassName, final String unqualifiedPageName,
			final DSMPropertyInfoProvider propertyInfoProvider) {
		super(pageClassName, unqualifiedPageName, propertyInfoProvider);
	}

	DSMClipboardPageInternal(final DSMClipboardPageInternal original) {
		super(original);
	}

	DSMClipboardPageInternal(final DSMClipboardPageInternal original, final ClipboardStorage storage) {
		super(original, storage);
	}

	/**
	 * containingPageName is not used, and pages made through this hook are always of this internal
	 * type.
	 */
	@Override
	protected DSMClipboardPage createNewPage(final String pageClassName, final String unqualifiedPageName,
			final String containingPageName, final DSMPropertyInfoProvider propertyInfoProvider) {
		return new DSMClipboardPageInternal(pageClassName, unqualifiedPageName, propertyInfoProvider);
	}

	/**
	 * Builds no XML itself: each call converts this page with convertToNormalPage, using the
	 * public API held by the current thread's ThreadContainer, then casts the result to
	 * ClipboardPageAPI and serializes it with the same flags.
	 */
	@Override
	public String getXML(final byte aXMLOption, final boolean aSortProperties,
			final boolean aSerializeJavaProperties) {
		ClipboardPageAPI publicClipboardPage = (ClipboardPageAPI) convertToNormalPage(
				ThreadContainer.get().getPublicAPI());
		return publicClipboardPage.getXML(aXMLOption, aSortProperties, aSerializeJavaProperties);
	}

	/**
	 * Same conversion as the shorter overload, also passing aProcessRuleMessages on.
	 */
	@Override
	public String getXML(final byte aXMLOption, final boolean aSortProperties, final boolean aSerializeJavaProperties,
			final boolean aProcessRuleMessages) {
		ClipboardPageAPI publicClipboardPage = (ClipboardPageAPI) convertToNormalPage(
				ThreadContainer.get().getPublicAPI());
		return publicClipboardPage.getXML(aXMLOption, aSortProperties, aSerializeJavaProperties, aProcessRuleMessages);
	}

	/**
	 * Same conversion again, additionally forwarding aSerializeJavaObjects.
	 */
	@Override
	public String getXML(final byte aXMLOption, final boolean aSortProperties, final boolean aSerializeJavaProperties,
			final boolean aProcessRuleMessages, final boolean aSerializeJavaObjects) {
		ClipboardPageAPI publicClipboardPage = (ClipboardPageAPI) convertToNormalPage(
				ThreadContainer.get().getPublicAPI());
		return publicClipboardPage.getXML(aXMLOption, aSortProperties, aSerializeJavaProperties, aProcessRuleMessages,
				aSerializeJavaObjects);
	}

	/**
	 * Expanded (Java) properties are not used on this page.
	 * 
	 * @param aPropName - name of the property
	 * @return always false
	 */
	public boolean isExpandedProperty(String aPropName) {
		return false;
	}

	/**
	 * Messages are not tracked on this page.
	 * 
	 * @param aConsiderPropMessages indicates whether to check for messages on the
	 *                              page's properties
	 * @return always false
	 */
	@Override
	public boolean hasMessages(final boolean aConsiderPropMessages) {
		return false;
	}

	/**
	 * This page type has no stream form, so both getStreamForm overloads throw instead of
	 * returning bytes.
	 */
	@Override
	public byte[] getStreamForm(final PageEncodeParameters param) throws InvalidStreamError {
		throw new UnsupportedOperationException();
	}

	public byte[] getStreamForm(final boolean aIsPassivation) throws InvalidStreamError {
		throw new UnsupportedOperationException();
	}

	/**
	 * Not supported by this page.
	 */
	@Override
	public boolean extendsEmbedJavaClass() {
		throw new UnsupportedOperationException();
	}

	/**
	 * The cached top-level page, declarative load time, tenant and read-only accessors below all
	 * throw UnsupportedOperationException, so these pages must not be sent down such paths.
	 */
	@Override
	public ClipboardPage getCachedTopLevelPage() {
		throw new UnsupportedOperationException();
	}

	@Override
	public long getDeclarePageLoadTime() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getTenantId() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isInDeclarativeLoadFlag() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setCachedTopLevelPage(ClipboardPage topLevelPage) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setDeclarePageLoadTime(long dpageLoadTime) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean setIsReadOnly(boolean aReadOnly, Set<String> aPageNamesIncludedInCopy) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setTenantId(String tenantId) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Copying with flags throws; clone, further down, copies through the copy constructor instead.
	 */
	@Override
	public ClipboardPage copy(final boolean aReadOnlyCopy, final boolean aAvoidChangeTracking,
			final ClipboardObject aProspectiveParent) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void considerVLCopyAlert(final ClipboardProperty aTargetPage,
			final ClipboardObject aProspectiveParentIfTargetPageParentLess) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns null rather than a stream, so callers of getPropertyStream must cope with a missing
	 * stream.
	 */
	@Override
	public StorageStream getPropertyStream() {
		return null;
	}

	/**
	 * Zero matches isExpandedProperty always answering false.
	 */
	@Override
	public int expandedSize() {
		return 0;
	}

	@Override
	protected DSMClipboardProperty resolveReference(final String aReferenceKey) {
		// The key gets a '.' prefix before the pool lookup, so "Amount" is looked up as ".Amount";
		// the resolved object is then cast, and anything that is not a DSMClipboardProperty raises
		// ClassCastException.
		PropertyReference.I ref = PropertyReferencePool.get('.' + aReferenceKey);
		return (DSMClipboardProperty) ref.get(this);
	}

	@Override
	protected DSMClipboardProperty resolveReferenceIfPresent(final String aReferenceKey) {
		// Uses the same '.' prefix as resolveReference, but calls getIfPresent on the reference
		// instead of get.
		PropertyReference.I ref = PropertyReferencePool.get('.' + aReferenceKey);
		return (DSMClipboardProperty) ref.getIfPresent(this);
	}

	/**
	 * aIsAtomic is ignored, and every reference goes through the single-argument getProperty.
	 */
	@Override
	public ClipboardProperty getProperty(final boolean aIsAtomic, final String aReference) {
		return getProperty(aReference);
	}

	public ClipboardProperty getProperty(final boolean aIsAtomicReference, final String aReference,
			final boolean aIgnoreDeclaratives) {
		return getProperty(aReference);
	}

	@Override
	public ClipboardProperty getIfPresent(final boolean aIsAtomic, final String aReference) {
		return getIfPresent(aReference);
	}

	/**
	 * Only aIsSimpleReference is dropped; aAvoidAutoChain still reaches the two-argument
	 * getString.
	 */
	@Override
	public String getString(final boolean aIsSimpleReference, final String aReference,
			final boolean aAvoidAutoChain) {
		return getString(aReference, aAvoidAutoChain);
	}

	@Override
	public ClipboardProperty getIfPresent(final boolean aIsAtomic, final String aReference,
			final boolean aAvoidAutoChain, final boolean aAvoidJavaPropLookup) {
		return getIfPresent(aReference, aAvoidAutoChain, aAvoidJavaPropLookup);
	}

	/**
	 * Ignores aAvoidAutoChain and the ready-made ref, passing on only the reference string.
	 */
	public String getStringIfPresent(final String aReference, final boolean aAvoidAutoChain,
			PropertyReference.I ref) {
		return getStringIfPresent(aReference);
	}

	public String getStringIfPresent(final String aReference, final boolean aAvoidAutoChain,
			final boolean aIsSimpleReference) {
		return getStringIfPresent(aReference);
	}


	/**
	 * aForceBlank is discarded before delegating.
	 */
	@Override
	public void putStringNoIdentifierCheck(String aReference, String aValue, boolean aForceBlank) {
		putStringNoIdentifierCheck(aReference, aValue);
	}

	public String getString(final String aReference, final boolean aAvoidAutoChain,
			final PropertyReference.I ref) {
		return getString(aReference);
	}

	/**
	 * A supplied ref is used as it is; otherwise aReference is looked up in the pool without the
	 * '.' prefix that resolveReference adds. typeDecimal and aCreateLeaf are ignored, and false is
	 * always passed as the third getIfPresent argument.
	 */
	public Object getValueInTypeIfPresent(final String aReference, final boolean aAvoidAutoChain,
			final PropertyReference.I ref, final char typeDecimal, final boolean aCreateLeaf) {
		PropertyReference.I referenceToUse = (ref != null) ? ref
				: PropertyReferencePool.get(aReference);

		return referenceToUse.getIfPresent(this, aAvoidAutoChain, false);
	}

	/**
	 * Chooses the reference the same way as getValueInTypeIfPresent, but calls get, which takes
	 * aAvoidAutoChain and no third flag.
	 */
	public Object getValueInType(final String aReference, final boolean aAvoidAutoChain,
			final PropertyReference.I ref, final char typeDecimal, final boolean aCreateLeaf) {
		PropertyReference.I referenceToUse = (ref != null) ? ref
				: PropertyReferencePool.get(aReference);

		return referenceToUse.get(this, aAvoidAutoChain);
	}

	/**
	 * Both flags and ref are ignored, and only the reference string is passed on.
	 */
	public String getString(final boolean aIsSimpleReference, final String aReference,
			final boolean aAvoidAutoChain, final PropertyReference.I ref) {
		return getString(aReference);
	}

	/**
	 * Copies through the copy constructor, so the clone keeps this internal type.
	 */
	@Override
	public ClipboardPage clone() {
		return new DSMClipboardPageInternal(this);
	}

	/**
	 * The back-reference set query throws, while hasBackReferences answers false.
	 */
	public Set<ReferencePropertyLink.I> getValidBackReferences(final boolean aReturnCopyOfBackRefs) {
		throw new UnsupportedOperationException();
	}


	public boolean hasBackReferences() {
		return false;
	}

	/**
	 * Both JSON getters return null rather than a string, whatever the arguments.
	 */
	public String getJSON(String aReference, boolean aEncode, boolean aAllowEmptyProperties,
			boolean aEnableNumericJsonData) {
		return null;
	}

	public String getJSONWithMetaData() {
		return null;
	}

	/**
	 * Removes nothing and returns null.
	 */
	public Object removeOverride(final String aReference, final boolean aOverrideProtection,
			final boolean aTrackChange, final boolean aBypassReadOnly) {
		return null;
	}

	public boolean extendsEmbedJavaClassUnknown() {
		return false;
	}

	/**
	 * Does nothing, which matches hasMessages always returning false.
	 */
	@Override
	public void expandPropertiesWithMessages() {
	}

	/**
	 * Adopting JSON with metadata throws, in both the object and the array forms.
	 */
	public void adoptJSONObjectWithMetaData(String aJSON) throws InvalidStreamError {
		throw new UnsupportedOperationException();
	}

	public void adoptJSONArrayWithMetaData(String aJSON, String aReference) throws InvalidStreamError {
		throw new UnsupportedOperationException();
	}

}
