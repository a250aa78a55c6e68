/*
 * Presents a strategy-clipboard page under the ClipboardPageAPI contract, while storage and the
 * plain lookups are left to DSMClipboardPage. For XML output, the page is converted into a normal
 * page through the current thread's public API, and that page is asked for the XML, so each getXML
 * call builds a fresh conversion. Reads that take extra flags fall back to shorter overloads.
 * References are resolved through PropertyReferencePool against this page. Members with no meaning
 * here either return a fixed neutral value (false, null or 0) or throw
 * UnsupportedOperationException, so callers must know which kind they are calling.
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

  private static final String VERSION = ModuleVersion
      .register("$Id: DSMClipboardPageInternal.java 126062 2015-02-27 14:07:41Z PeterNovak $");

  // -----------------------------------------------------------------------------------------------------
  // Inherited from DSMClipboardPage
  // -----------------------------------------------------------------------------------------------------

  DSMClipboardPageInternal(String pageClass, String pageName, DSMPropertyInfoProvider infoProvider) {
    // All three constructors only hand off to DSMClipboardPage and are package-private, so code
    // outside this package cannot call them directly.
    super(pageClass, pageName, infoProvider);
  }

  DSMClipboardPageInternal(DSMClipboardPageInternal page) {
    super(page);
  }

  /**
   * Builds a copy of page that uses the given storage; how that storage is attached is up to
   * DSMClipboardPage.
   */
  DSMClipboardPageInternal(DSMClipboardPageInternal page, ClipboardStorage storage) {
    super(page, storage);
  }

  /**
   * Overridden so that pages created by the base class are also of this internal type; the clazz
   * argument is not forwarded.
   */
  @Override
  protected DSMClipboardPage createNewPage(String pageClass, String pageName, String clazz,
      DSMPropertyInfoProvider infoProvider) {
    return new DSMClipboardPageInternal(pageClass, pageName, infoProvider);
  }

  /**
   * Each call converts the page using the public API of the current ThreadContainer and casts the
   * result to ClipboardPageAPI; a converted page of another type fails with ClassCastException.
   */
  @Override
  public String getXML(byte aXMLOption, boolean aSortProperties, boolean aSerializeJavaProperties) {
    return ((ClipboardPageAPI)convertToNormalPage(ThreadContainer.get().getPublicAPI())).getXML(aXMLOption,
            aSortProperties, aSerializeJavaProperties);
  }
  
  /**
   * Same conversion on every call, with the rule-message flag passed through to the normal page.
   */
  @Override
  public String getXML(byte aXMLOption,
      boolean aSortProperties, boolean aSerializeJavaProperties,
      boolean aProcessRuleMessages) {
    return ((ClipboardPageAPI)convertToNormalPage(ThreadContainer.get().getPublicAPI()))
    .getXML(aXMLOption, aSortProperties, aSerializeJavaProperties, aProcessRuleMessages);  
  }

  @Override
  public String getXML(byte aXMLOption, boolean aSortProps, boolean aSerializeJavaProps, boolean aProcessRuleMessages, 
		  boolean aSerializeJavaObjects) {
	  return ((ClipboardPageAPI)convertToNormalPage(ThreadContainer.get().getPublicAPI())).getXML(aXMLOption, aSortProps, aSerializeJavaProps, aProcessRuleMessages, aSerializeJavaObjects);
  }

  /**
   * Fixed answers: no property counts as expanded, the page reports no messages, and there is no
   * property stream (null).
   */
  @Override
  public boolean isExpandedProperty(String aPropName) {
    return false;
  }

  @Override
  public boolean hasMessages(boolean aConsiderPropMessages) {
    return false;
  }

  @Override
  public StorageStream getPropertyStream() {
    return null;
  }

  /**
   * Every member from here through copy throws UnsupportedOperationException, so stream encoding,
   * the embed-class check, the cached top-level page, load time, tenant, the read-only switch, the
   * copy alert and copy are not available on this page type.
   */
  @Override
  public byte[] getStreamForm(PageEncodeParameters param) throws InvalidStreamError {
    throw new UnsupportedOperationException();
  }

  @Override
  public byte[] getStreamForm(boolean aIsPassivation) throws InvalidStreamError {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean extendsEmbedJavaClass() {
    throw new UnsupportedOperationException();
  }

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
  public void setCachedTopLevelPage(ClipboardPage page) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setDeclarePageLoadTime(long aLoadTime) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean setIsReadOnly(boolean aNewReadOnlyFlag, Set<String> aPropertyAllowedList) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setTenantId(String tenantId) {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public void considerVLCopyAlert(ClipboardProperty targetPage, ClipboardObject prospectiveParentIfTargetPageParentLess) {
    throw new UnsupportedOperationException();
  }

  @Override
  public ClipboardPage copy(boolean aIsReadOnlyCopy, boolean aIsDeepCopyOfClipboardProperty,
      ClipboardObject aProspectiveParentForDeepCopyOfClipboardProperty) {
    throw new UnsupportedOperationException();
  }

  /**
   * Returns 0, in line with isExpandedProperty reporting no expanded properties.
   */
  @Override
  public int expandedSize() {
    return 0;
  }

  /**
   * Adds a leading dot before asking the pool, so "pyName" is requested as ".pyName", then
   * resolves it against this page; because of the cast, the property found must be a
   * DSMClipboardProperty or a ClassCastException follows.
   */
  @Override
  protected DSMClipboardProperty resolveReference(String aReference) {
    PropertyReference.I reference = PropertyReferencePool.get("." + aReference);
    return (DSMClipboardProperty)reference.get(this);
  }

  /**
   * Same dotted lookup, but through getIfPresent on the reference instead of get.
   */
  @Override
  protected DSMClipboardProperty resolveReferenceIfPresent(String aReference) {
    PropertyReference.I reference = PropertyReferencePool.get("." + aReference);
    return (DSMClipboardProperty)reference.getIfPresent(this);
  }

  /**
   * The flagged overloads that follow keep the reference (and the value for the put), plus the
   * quiet flag or the quiet and reset flags in two of them, and call a shorter overload; the
   * atomic, clone, status-check, encryption and cached-reference arguments do not affect their
   * results.
   */
  @Override
  public ClipboardProperty getProperty(boolean aIsAtomic, String reference) {
    return getProperty(reference);
  }

  @Override
  public ClipboardProperty getProperty(boolean aIsAtomic, String reference, boolean aCloneIfLazyLink) {
    return getProperty(reference);
  }
  
  @Override
  public ClipboardProperty getIfPresent(boolean aIsAtomic, String reference) {
    return getIfPresent(reference);
  }

  @Override
  public String getString(boolean aIsAtomic, String reference, boolean aQuiet) {
    return getString(reference, aQuiet);
  }
  
  @Override
  public ClipboardProperty getIfPresent(boolean aIsAtomic, String reference, boolean aQuiet, boolean aReset) {
    return getIfPresent(reference, aQuiet, aReset);
  }
  
  @Override
  public String getStringIfPresent(String aReference, boolean aCheckStatusFail, PropertyReference.I aCachedReference) {
    return getStringIfPresent(aReference);
  }
  
  @Override
  public String getStringIfPresent(String name, boolean aCheckStatusFail, boolean aAtomicRef) {
    return getStringIfPresent(name);
  }
  
  @Override
  public void putStringNoIdentifierCheck(String aReference, String aValue, boolean encrypt) {
    putStringNoIdentifierCheck(aReference, aValue);
  }
  
  @Override
  public String getString(String name, boolean quiet, PropertyReference.I cachedReference) {
    return getString(name);
  }

  /**
   * Uses the caller's cached reference when one is given, otherwise fetches one from the pool for
   * aReference as written, with no dot added, unlike resolveReference; the value is returned as
   * the reference yields it, without using aType.
   */
  @Override
  public Object getValueInTypeIfPresent(String aReference, boolean aQuiet, PropertyReference.I aCachedReference, char aType,
      boolean aTDBClassBackedByPreparedStatement) {
    PropertyReference.I reference = aCachedReference != null ? aCachedReference : PropertyReferencePool.get(aReference);
    return reference.getIfPresent(this, aQuiet, false);
  }

  /**
   * Same choice of reference as getValueInTypeIfPresent, but reads with get and passes
   * aCheckStatusFail on.
   */
  @Override
  public Object getValueInType(String aReference, boolean aCheckStatusFail, PropertyReference.I aCachedReference, char aType,
      boolean aTDBClassBackedByPreparedStatement) {
    PropertyReference.I reference = aCachedReference != null ? aCachedReference : PropertyReferencePool.get(aReference);
    return reference.get(this, aCheckStatusFail);
  }

  @Override
  public String getString(boolean aIsAtomic, String name, boolean quiet, PropertyReference.I cachedReference) {
    return getString(name);
  }

  /**
   * Neutral answers follow: not unknown, no JSON (null), no back references, nothing removed
   * (null), and expanding message properties does nothing.
   */
  @Override
  public boolean extendsEmbedJavaClassUnknown() {
    return false;
  }

  @Override
  public String getJSON(String aReference, boolean aEscaped, boolean aSuppressNulls, boolean aOmitWrapper) {
    return null;
  }
  
  @Override
  public String getJSONWithMetaData(){
    return null;
  };

  @Override
  public boolean hasBackReferences() {
    return false;
  }

  /**
   * Throws, even though hasBackReferences always reports false.
   */
  @Override
  public Set<ReferencePropertyLink.I> getValidBackReferences(boolean aClone) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Object removeOverride(String aReference, boolean aOverrideReadOnlyPage, boolean aRequiredForUpdate, boolean aForceRemoval) {
    return null;
  }

  @Override
  public void expandPropertiesWithMessages() {
  }

  /**
   * Returns a new page built by the copy constructor, so the clone is of this internal type as
   * well.
   */
  @Override
  public ClipboardPage clone() {
    return new DSMClipboardPageInternal(this);
  }

  /**
   * Neither JSON adopt method is supported; both throw UnsupportedOperationException.
   */
  @Override
  public void adoptJSONObjectWithMetaData(String jsonMetadata) throws InvalidStreamError {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public void adoptJSONArrayWithMetaData(String jsonMetadata, String indexLabel) throws InvalidStreamError {
    throw new UnsupportedOperationException();
  }
}
