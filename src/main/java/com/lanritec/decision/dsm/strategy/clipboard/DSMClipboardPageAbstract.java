/*
 * Supplies a base page type that meets the ClipboardPage and ClipboardPageAPI contracts while
 * carrying out none of their operations itself. Each method body throws
 * UnsupportedOperationException, except getRawMessages, which returns an empty string. A concrete
 * subclass overrides only the calls it serves, and any other call fails at run time rather than at
 * compile time. No instance state is held: the only fields are two static constants, one of them
 * set by registering with ModuleVersion when the class is initialized. The methods never call one
 * another, so overriding one overload leaves its siblings still throwing.
 */
package com.lanritec.decision.dsm.strategy.clipboard;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.data.external.clipboard.ChangedPropertyLists;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.MergeStrategy;
import com.lanritec.belvarex.data.external.clipboard.StorageStream;
import com.lanritec.belvarex.exec.external.util.collections.ListOfObject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.clipboard.PegaClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Declared abstract yet with no abstract methods, so a subclass compiles without overriding
 * anything. Missing overrides therefore surface only when a caller reaches them, as an
 * UnsupportedOperationException.
 */
public abstract class DSMClipboardPageAbstract
  implements ClipboardPage, ClipboardPageAPI
{
  /**
   * Public static final String, readable without an instance; nothing in this class reads it.
   */
  public static final String COPYRIGHT = "Copyright (c) 2013  Example Vendor Ltd.";
  /**
   * Evaluated once, during class initialization, so ModuleVersion.register runs the first time
   * this class or any subclass is initialized, for example when the first subclass instance is
   * created.
   */
  public static final String VERSION = ModuleVersion.register("$Id: DSMClipboardPageAbstract.java 0 2019-10-10 14:59:39Z - $");
  
  /**
   * The overloads taking aAvoidAutoChain throw whatever the flag's value, so true and false give
   * the same failure until a subclass overrides them.
   */
  public String getStringIfPresent(String aReference, boolean aAvoidAutoChain) {
    throw new UnsupportedOperationException();
  }
  
  public String getString(String aReference, boolean aAvoidAutoChain) {
    throw new UnsupportedOperationException();
  }
  
  /**
   * The overloads that take aPega are separate methods from the ones without it. Overriding
   * getString(String, boolean) does not make getString(PegaAPI, String, boolean) work; each
   * signature needs its own override.
   */
  public String getString(PegaAPI aPega, String aReference, boolean aAvoidAutoChain) {
    throw new UnsupportedOperationException();
  }
  
  public int getInteger(String aReference, boolean aAvoidAutoChain) {
    throw new UnsupportedOperationException();
  }
  
  public int getInteger(PegaAPI aPega, String aReference, boolean aAvoidAutoChain) {
    throw new UnsupportedOperationException();
  }
  
  public double getDouble(String aReference, boolean aAvoidAutoChain) {
    throw new UnsupportedOperationException();
  }
  
  public double getDouble(PegaAPI aPega, String aReference, boolean aAvoidAutoChain) {
    throw new UnsupportedOperationException();
  }
  
  public Date getDate(String aReference, boolean aAvoidAutoChain) {
    throw new UnsupportedOperationException();
  }
  
  public Date getDate(PegaAPI aPega, String aReference, boolean aAvoidAutoChain) {
    throw new UnsupportedOperationException();
  }
  
  public boolean getBoolean(String aReference, boolean aAvoidAutoChain) {
    throw new UnsupportedOperationException();
  }
  
  public boolean getBoolean(PegaAPI aPega, String aReference, boolean aAvoidAutoChain) {
    throw new UnsupportedOperationException();
  }
  
  /**
   * Returns the imported BigDecimal type, not java.math.BigDecimal, so an override must return
   * that same type to match this signature.
   */
  public BigDecimal getBigDecimal(String aReference, boolean aAvoidAutoChain) {
    throw new UnsupportedOperationException();
  }
  
  public BigDecimal getBigDecimal(PegaAPI aPega, String aReference, boolean aAvoidAutoChain) {
    throw new UnsupportedOperationException();
  }
  
  /**
   * Both size estimates throw, so a caller that sums estimateDataSize over several pages must
   * catch UnsupportedOperationException or exclude base-class pages first.
   */
  public int estimateDataSize() {
    throw new UnsupportedOperationException();
  }
  
  public int estimateDataSize(Map aMetaData) {
    throw new UnsupportedOperationException();
  }
  
  /**
   * The three message-map getters return raw Map types, so an override may narrow the generic
   * types only in ways that still override these raw signatures.
   */
  public Map getMessagesMap() {
    throw new UnsupportedOperationException();
  }
  
  public Map getMessagesMap(boolean aSeparatePageMessages) {
    throw new UnsupportedOperationException();
  }
  
  public Map getMessagesMapByEntryHandle() {
    throw new UnsupportedOperationException();
  }
  
  /**
   * The addMessage family returns boolean, but the base body throws before any message could be
   * recorded, so false is never returned from here.
   */
  public boolean addMessage(String aMsgDescr) {
    throw new UnsupportedOperationException();
  }
  
  public boolean addMessages(ClipboardPage aSourcePage) {
    throw new UnsupportedOperationException();
  }
  
  public boolean addMessage(String aMsgDescr, String aReference) {
    throw new UnsupportedOperationException();
  }
  
  public boolean addMessage(String aMsgDescr, String aFieldName, String aClassName) {
    throw new UnsupportedOperationException();
  }
  
  public boolean addMessageWithKey(String aMsgDescr, String aPzInsKey) {
    throw new UnsupportedOperationException();
  }
  
  public boolean addMessageWithKey(String aMsgDescr, String aFieldName, String aClassName, String aPzInsKey) {
    throw new UnsupportedOperationException();
  }
  
  /**
   * Declares the checked InvalidStreamError but throws the unchecked
   * UnsupportedOperationException. A caller's catch of InvalidStreamError does not intercept it,
   * so the failure passes through that handler.
   */
  public void adoptXMLForm(String aXML)
    throws InvalidStreamError
  {
    throw new UnsupportedOperationException();
  }
  
  public void adoptXMLForm(byte[] aXML)
    throws InvalidStreamError
  {
    throw new UnsupportedOperationException();
  }
  
  /**
   * The aXML stream is neither read nor closed here; the caller still owns it and must close it
   * even though the call throws.
   */
  public void adoptXMLForm(InputStream aXML)
    throws InvalidStreamError
  {
    throw new UnsupportedOperationException();
  }
  
  public void adoptXMLForm(Reader aXML)
    throws InvalidStreamError
  {
    throw new UnsupportedOperationException();
  }
  
  /**
   * Identity getters such as getReference, getName and getClassName throw as well, so logging code
   * that prints a page's reference must guard against this exception for pages that do not
   * override it.
   */
  public String getReference() {
    throw new UnsupportedOperationException();
  }
  
  public void clear() {
    throw new UnsupportedOperationException();
  }
  
  /**
   * The three copy overloads are independent; a subclass that supports copy(boolean) must also
   * override copy() and copy(boolean, boolean) if callers use them.
   */
  public ClipboardPage copy() {
    throw new UnsupportedOperationException();
  }
  
  public ClipboardPage copy(boolean aReadOnlyCopy, boolean aAvoidChangeTracking) {
    throw new UnsupportedOperationException();
  }
  
  public void clearMessages() {
    throw new UnsupportedOperationException();
  }
  
  public void clearMessages(String aReference) {
    throw new UnsupportedOperationException();
  }
  
  /**
   * Map-style lookups take Object arguments and throw whatever the argument is, null included, so
   * no null check runs before the exception.
   */
  public boolean containsKey(Object aName) {
    throw new UnsupportedOperationException();
  }
  
  public boolean containsValue(Object aValue) {
    throw new UnsupportedOperationException();
  }
  
  public void copyParameterValues(ParameterPage aParmPage) {
    throw new UnsupportedOperationException();
  }
  
  /**
   * entrySet and keySet return raw Set; no view is built, so iterating a base page's entries fails
   * before the first element.
   */
  public Set entrySet() {
    throw new UnsupportedOperationException();
  }
  
  /**
   * get(Object) and getObject(String) are separate overrides; supporting one does not route the
   * other through it.
   */
  public Object get(Object aReference) {
    throw new UnsupportedOperationException();
  }
  
  public ClipboardPage getPage(String aReference) {
    throw new UnsupportedOperationException();
  }
  
  public ClipboardProperty getProperty(String aReference) {
    throw new UnsupportedOperationException();
  }
  
  public ClipboardProperty getProperty(PegaAPI aPega, String aReference) {
    throw new UnsupportedOperationException();
  }
  
  public Object getObject(String aReference) {
    throw new UnsupportedOperationException();
  }
  
  public String getString(String aReference) {
    throw new UnsupportedOperationException();
  }
  
  public String getString(PegaAPI aPega, String aReference) {
    throw new UnsupportedOperationException();
  }
  
  public String getStringIfPresent(String aReference) {
    throw new UnsupportedOperationException();
  }
  
  public String getSubscript() {
    throw new UnsupportedOperationException();
  }
  
  public String getClassName() {
    throw new UnsupportedOperationException();
  }
  
  public ClipboardProperty getIfPresent(String aReference) {
    throw new UnsupportedOperationException();
  }
  
  public String getMessages(String aReference) {
    throw new UnsupportedOperationException();
  }
  
  public String getMessagesAll() {
    throw new UnsupportedOperationException();
  }
  
  public String getMessagesObject() {
    throw new UnsupportedOperationException();
  }
  
  public int getMessageCountAll() {
    throw new UnsupportedOperationException();
  }
  
  public String getName() {
    throw new UnsupportedOperationException();
  }
  
  public ClipboardPage getParentPage() {
    throw new UnsupportedOperationException();
  }
  
  public ClipboardProperty getParentProperty() {
    throw new UnsupportedOperationException();
  }
  
  /**
   * Declares IOException, but the only action is the unchecked throw, so nothing is written to
   * aTarget and the stream is left open for the caller.
   */
  public void writeXML(OutputStream aTarget)
    throws IOException
  {
    throw new UnsupportedOperationException();
  }
  
  public void writeXML(OutputStream aTarget, byte aXMLOption)
    throws IOException
  {
    throw new UnsupportedOperationException();
  }
  
  public String getXML() {
    throw new UnsupportedOperationException();
  }
  
  public String getXML(String aReference) {
    throw new UnsupportedOperationException();
  }
  
  public String getXML(byte aXMLOption) {
    throw new UnsupportedOperationException();
  }
  
  public String getXML(byte aXMLOption, boolean aForDisplay) {
    throw new UnsupportedOperationException();
  }
  
  public boolean isEmbedded() {
    throw new UnsupportedOperationException();
  }
  
  /**
   * Query methods such as isEmpty, isValid and size throw too, so a caller cannot probe support
   * with a harmless query; it has to catch the exception.
   */
  public boolean isEmpty() {
    throw new UnsupportedOperationException();
  }
  
  public boolean isEmpty(String aReference) {
    throw new UnsupportedOperationException();
  }
  
  public boolean isValid() {
    throw new UnsupportedOperationException();
  }
  
  public boolean needsValidation() {
    throw new UnsupportedOperationException();
  }
  
  public Set keySet() {
    throw new UnsupportedOperationException();
  }
  
  /**
   * put(Object, Object) returns Object in the Map style; the throw comes before any previous value
   * could be returned.
   */
  public Object put(Object aReference, Object aProperty) {
    throw new UnsupportedOperationException();
  }
  
  /**
   * The overloads put(ClipboardProperty), putString, putObject and putPage each throw
   * independently, so a subclass offering writes must override each entry point its callers use.
   */
  public void put(ClipboardProperty aProperty) {
    throw new UnsupportedOperationException();
  }
  
  public void putString(String aReference, String aValue) {
    throw new UnsupportedOperationException();
  }
  
  public void putObject(String aReference, Object aValue) {
    throw new UnsupportedOperationException();
  }
  
  public void putPage(String aReference, ClipboardPage aValue) {
    throw new UnsupportedOperationException();
  }
  
  public void putAll(Map aSource) {
    throw new UnsupportedOperationException();
  }
  
  public void putAll(Map aSource, byte aPutAllOption) {
    throw new UnsupportedOperationException();
  }
  
  /**
   * The four-argument putAll names the PegaClipboardPage type, so an override must import and
   * match it exactly; a parameter of a supertype would overload instead of overriding.
   */
  public void putAll(Map aSource, byte aPutAllOption, boolean aAvoidChangeTracking, PegaClipboardPage aTopLevelDestinationPage)
  {
    throw new UnsupportedOperationException();
  }
  
  /**
   * The MergeStrategy overload is a separate signature, so supporting the byte-option forms does
   * not cover callers that pass a strategy object.
   */
  public void putAll(Map aSource, MergeStrategy strategy) {
    throw new UnsupportedOperationException();
  }
  
  /**
   * Removal throws before touching any entry, so the page is unchanged after a failed remove.
   */
  public Object remove(Object aReference) {
    throw new UnsupportedOperationException();
  }
  
  public boolean rename(String aNewPageName) {
    throw new UnsupportedOperationException();
  }
  
  public boolean replace(ClipboardPage aSource) {
    throw new UnsupportedOperationException();
  }
  
  public boolean replace(ClipboardPage aSource, boolean aAvoidChangeTracking) {
    throw new UnsupportedOperationException();
  }
  
  public boolean retainAll(Collection aRetainCollection) {
    throw new UnsupportedOperationException();
  }
  
  /**
   * size() and size(String) both throw; a loop bounded by size() fails before its first iteration.
   */
  public int size() {
    throw new UnsupportedOperationException();
  }
  
  public int size(String aReference) {
    throw new UnsupportedOperationException();
  }
  
  public ClipboardPage getTopLevelPage() {
    throw new UnsupportedOperationException();
  }
  
  /**
   * The attach and fetch methods for PRObjectWrapper throw, including
   * getAttachedJavaObjectIfPresent, so no null result stands for an absent object here.
   */
  public boolean attachJavaObject(PRObjectWrapper aJavaObject) {
    throw new UnsupportedOperationException();
  }
  
  public PRObjectWrapper getAttachedJavaObject() {
    throw new UnsupportedOperationException();
  }
  
  public PRObjectWrapper getAttachedJavaObject(boolean aCreateIfMissing) {
    throw new UnsupportedOperationException();
  }
  
  public PRObjectWrapper getAttachedJavaObjectIfPresent() {
    throw new UnsupportedOperationException();
  }
  
  /**
   * For primitive returns such as int, double and boolean, throwing means a caller cannot mistake
   * a missing override for a stored 0, 0.0 or false.
   */
  public int getInteger(String aReference) {
    throw new UnsupportedOperationException();
  }
  
  public int getInteger(PegaAPI aPega, String aReference) {
    throw new UnsupportedOperationException();
  }
  
  public double getDouble(String aReference) {
    throw new UnsupportedOperationException();
  }
  
  public double getDouble(PegaAPI aPega, String aReference) {
    throw new UnsupportedOperationException();
  }
  
  public Date getDate(String aReference) {
    throw new UnsupportedOperationException();
  }
  
  public Date getDate(PegaAPI aPega, String aReference) {
    throw new UnsupportedOperationException();
  }
  
  public boolean getBoolean(String aReference) {
    throw new UnsupportedOperationException();
  }
  
  public boolean getBoolean(PegaAPI aPega, String aReference) {
    throw new UnsupportedOperationException();
  }
  
  public BigDecimal getBigDecimal(String aReference) {
    throw new UnsupportedOperationException();
  }
  
  public BigDecimal getBigDecimal(PegaAPI aPega, String aReference) {
    throw new UnsupportedOperationException();
  }
  
  /**
   * The move overloads throw before touching aSourceProperty or aSourcePage, so the source stays
   * where it was.
   */
  public void move(String aReference, ClipboardProperty aSourceProperty) {
    throw new UnsupportedOperationException();
  }
  
  public void move(ClipboardProperty aSourceProperty) {
    throw new UnsupportedOperationException();
  }
  
  public void movePage(String aReference, ClipboardPage aSourcePage) {
    throw new UnsupportedOperationException();
  }
  
  /**
   * _getXMLNoHeader is a public method of its own, separate from the getXML overloads, and needs
   * its own override.
   */
  public String _getXMLNoHeader(byte aXMLOption) {
    throw new UnsupportedOperationException();
  }
  
  public boolean addMessage(String aMsgDescr, String aFieldName, String aClassName, String aPzInsKey) {
    throw new UnsupportedOperationException();
  }
  
  public boolean addLocalizedMessageWithKey(String aMsgDescr, String aFieldName, String aClassName, String aPzInsKey) {
    throw new UnsupportedOperationException();
  }
  
  /**
   * The three adoptStreamForm overloads declare InvalidStreamError; the byte array or
   * StorageStream passed in is not read before the unchecked throw.
   */
  public void adoptStreamForm(byte[] aStream)
    throws InvalidStreamError
  {
    throw new UnsupportedOperationException();
  }
  
  public void adoptStreamForm(StorageStream aStream) throws InvalidStreamError
  {
    throw new UnsupportedOperationException();
  }
  
  public void adoptStreamForm(byte[] aStream, String aEncoding) throws InvalidStreamError
  {
    throw new UnsupportedOperationException();
  }
  
  public void adoptXMLForm(String aXML, boolean aIsReadOnly)
    throws InvalidStreamError
  {
    throw new UnsupportedOperationException();
  }
  
  /**
   * aList receives no elements, because the throw comes before any append.
   */
  public void appendValuesToList(ListOfObject aList) {
    throw new UnsupportedOperationException();
  }
  
  public void checkNamedPageForwardLinks() {
    throw new UnsupportedOperationException();
  }
  
  /**
   * The aKeepMessages and aAvoidChangeTracking flags have no effect here; this overload and
   * clear() both throw.
   */
  public void clear(boolean aKeepMessages, boolean aAvoidChangeTracking) {
    throw new UnsupportedOperationException();
  }
  
  public boolean clearMessage(String aReference) {
    throw new UnsupportedOperationException();
  }
  
  /**
   * The aFieldNames array is not inspected, so a null or empty array ends in the same exception.
   */
  public boolean clearMessage(String aReference, String[] aFieldNames) {
    throw new UnsupportedOperationException();
  }
  
  public void clearPageMessages(boolean aClearChildPages) {
    throw new UnsupportedOperationException();
  }
  
  public ClipboardPage copy(boolean aReadOnlyCopy) {
    throw new UnsupportedOperationException();
  }
  
  public int estimateDataSizeWithExpansion() {
    throw new UnsupportedOperationException();
  }
  
  public void expandAll() {
    throw new UnsupportedOperationException();
  }
  
  public void expandAll(boolean aIncludeChildPages) {
    throw new UnsupportedOperationException();
  }
  
  public void expandAll(boolean aIncludeChildPages, boolean aAvoidChangeTracking) {
    throw new UnsupportedOperationException();
  }
  
  /**
   * The stream getters getActiveStream, getOriginalStream and getOriginalPropertyStream throw
   * rather than return null or an empty array.
   */
  public byte[] getActiveStream() {
    throw new UnsupportedOperationException();
  }
  
  public String getAttribute(String aName) {
    throw new UnsupportedOperationException();
  }
  
  public ChangedPropertyLists getChangeLists() {
    throw new UnsupportedOperationException();
  }
  
  public ClassInfo getClassInfo() {
    throw new UnsupportedOperationException();
  }
  
  public Dictionary getDictionary() {
    throw new UnsupportedOperationException();
  }
  
  public ClipboardProperty getIfPresent(String aReference, boolean aAvoidAutoChain, boolean aAvoidChangeTracking) {
    throw new UnsupportedOperationException();
  }
  
  /**
   * Both list getters return raw List; an override may return any List implementation.
   */
  public List getMessageList() {
    throw new UnsupportedOperationException();
  }
  
  public List getMessageListWithSourceIDs() {
    throw new UnsupportedOperationException();
  }
  
  public StorageStream getOriginalPropertyStream() {
    throw new UnsupportedOperationException();
  }
  
  public byte[] getOriginalStream() {
    throw new UnsupportedOperationException();
  }
  
  public boolean getPendingPassivation() {
    throw new UnsupportedOperationException();
  }
  
  public ClipboardProperty getProperty(String aReference, String aSubscript) {
    throw new UnsupportedOperationException();
  }
  
  /**
   * The only member with a working body: it returns an empty string instead of throwing. A caller
   * on a base-class page thus gets a value from getRawMessages while getMessagesAll and
   * getMessages(String) throw.
   */
  public String getRawMessages() {
    return "";
  }
  
  public String getRawString(String aReference, boolean aAvoidAutoChain) {
    throw new UnsupportedOperationException();
  }
  
  /**
   * Each getRulesetContext overload declares the checked DatabaseException, so callers must handle
   * it at compile time even though the base body throws only the unchecked exception.
   */
  public RulesetContext getRulesetContext()
    throws DatabaseException
  {
    throw new UnsupportedOperationException();
  }
  
  public RulesetContext getRulesetContext(boolean aUpdateRulesetList) throws DatabaseException
  {
    throw new UnsupportedOperationException();
  }
  
  /**
   * aRulesetName and aVersion are ignored; any pair of values, null included, reaches the same
   * throw.
   */
  public RulesetContext getRulesetContext(String aRulesetName, String aVersion) throws DatabaseException
  {
    throw new UnsupportedOperationException();
  }
  
  public byte[] getStreamForm() {
    throw new UnsupportedOperationException();
  }
  
  /**
   * Unlike getStreamForm(), this overload declares InvalidStreamError, so callers of the two
   * overloads face different checked-exception rules.
   */
  public byte[] getStreamForm(char aDelimiter, boolean aIsCompressed)
    throws InvalidStreamError
  {
    throw new UnsupportedOperationException();
  }
  
  public String getStringIndirect(String aReference) {
    throw new UnsupportedOperationException();
  }
  
  public String getXML(byte aXMLOption, boolean aForDisplay, boolean aIsPureDataPage) {
    throw new UnsupportedOperationException();
  }
  
  public boolean hasPageMessagesInChildPages() {
    throw new UnsupportedOperationException();
  }
  
  public boolean modifiedSinceStreamAdoption() {
    throw new UnsupportedOperationException();
  }
  
  public void prune() {
    throw new UnsupportedOperationException();
  }
  
  /**
   * The no-identifier-check variant is a separate signature from putString, and overriding one
   * does not supply the other.
   */
  public void putStringNoIdentifierCheck(String aReference, String aValue) {
    throw new UnsupportedOperationException();
  }
  
  public boolean rename(String aNewPageName, boolean aAvoidChangeTracking) {
    throw new UnsupportedOperationException();
  }
  
  public boolean retainAll(Collection aRetainCollection, boolean aAvoidChangeTracking) {
    throw new UnsupportedOperationException();
  }
  
  public void setFlagForPageMessagesInChildPages(boolean aFlag) {
    throw new UnsupportedOperationException();
  }
  
  public void setInDeclarativeLoad(boolean aInDeclarativeLoad) {
    throw new UnsupportedOperationException();
  }
  
  /**
   * setIsReadOnly and setUseDictionaryLookup return boolean but throw before returning, so no
   * earlier setting is reported.
   */
  public boolean setIsReadOnly(boolean aIsReadOnly) {
    throw new UnsupportedOperationException();
  }
  
  public void setIsShortcut(boolean aIsShortcut) {
    throw new UnsupportedOperationException();
  }
  
  /**
   * The one-argument and two-argument setName overloads both throw; rename uses its own signatures
   * and needs separate overrides too.
   */
  public void setName(String aName) {
    throw new UnsupportedOperationException();
  }
  
  public void setName(String aName, boolean aAvoidChangeTracking) {
    throw new UnsupportedOperationException();
  }
  
  public void setPendingPassivation(boolean aPendingPassivation) {
    throw new UnsupportedOperationException();
  }
  
  public boolean setUseDictionaryLookup(boolean aUseDictionaryLookup) {
    throw new UnsupportedOperationException();
  }
  
  public void setValid(boolean aValid) {
    throw new UnsupportedOperationException();
  }
  
  public boolean useDictionaryLookup() {
    throw new UnsupportedOperationException();
  }
  
  public void writeXML(OutputStream aTarget, byte aXMLOption, String aEncoding)
    throws IOException
  {
    throw new UnsupportedOperationException();
  }
  
  /**
   * Declares no checked exception; aTarget and aPropertyNames are left unused and the Writer is
   * not flushed or closed.
   */
  public void writeXMLNoHeader(byte aXMLOption, Collection<String> aPropertyNames, Writer aTarget)
  {
    throw new UnsupportedOperationException();
  }
  
  public ClipboardObject getParent() {
    throw new UnsupportedOperationException();
  }
  
  public ClipboardPage getParentPageOrGroup() {
    throw new UnsupportedOperationException();
  }
  
  /**
   * getThread throws, so code that needs a thread context from a page must obtain it elsewhere for
   * pages that do not override this.
   */
  public PRThread getThread() {
    throw new UnsupportedOperationException();
  }
  
  public ClipboardPage getTopLevelPage(String aClassName) {
    throw new UnsupportedOperationException();
  }
  
  public String getTopLevelPageClass(String aPageName) {
    throw new UnsupportedOperationException();
  }
  
  public ClipboardPage getTopLevelPageOfClass(String aClassName) {
    throw new UnsupportedOperationException();
  }
  
  /**
   * Both setParent overloads throw before any link is stored, so getParent and getParentPage
   * report nothing set here.
   */
  public void setParent(ClipboardObject aParent) {
    throw new UnsupportedOperationException();
  }
  
  public void setParent(ClipboardObject aParent, boolean aAvoidChangeTracking) {
    throw new UnsupportedOperationException();
  }
  
  public void setSynchronized(boolean aSynchronized) {
    throw new UnsupportedOperationException();
  }
  
  public String getEntryHandle(String aReference) {
    throw new UnsupportedOperationException();
  }
  
  /**
   * The four getXML overloads that take a byte option are separate signatures; a subclass must
   * override the exact one each caller uses.
   */
  public String getXML(byte aXMLOption, boolean aForDisplay, boolean aIsPureDataPage, boolean aRespectMessages)
  {
    throw new UnsupportedOperationException();
  }
  
  public void setGatewayPage(boolean aGatewayPage) {
    throw new UnsupportedOperationException();
  }
  
  public void setLoadOnly(boolean aLoadOnly) {
    throw new UnsupportedOperationException();
  }
  
  /**
   * adoptJSONObject and adoptJSONArray declare InvalidStreamError, yet the input string is never
   * parsed; malformed and well-formed JSON fail the same way.
   */
  public void adoptJSONObject(String aJSON)
    throws InvalidStreamError
  {
    throw new UnsupportedOperationException();
  }
  
  /**
   * getJSON has five overloads here, each throwing on its own, so supporting JSON output means
   * overriding every form that callers use.
   */
  public String getJSON(boolean aEncode) {
    throw new UnsupportedOperationException();
  }
  
  public String getJSON(StringMap aOptions)
  {
    throw new UnsupportedOperationException();
  }
  
  public String getJSON(boolean aForDisplay, StringMap aOptions)
  {
    throw new UnsupportedOperationException();
  }
  
  public ClipboardProperty getVirtualListProperty(String aReference, String aSubscript) {
    throw new UnsupportedOperationException();
  }
  
  public ClipboardProperty getLightweightListProperty(String aReference, String aSubscript) {
    throw new UnsupportedOperationException();
  }
  
  public void putString(String aReference, String aValue, boolean aAvoidChangeTracking) {
    throw new UnsupportedOperationException();
  }
  
  /**
   * getTenantId throws rather than return null, so a missing tenant cannot be confused with an
   * unsupported call.
   */
  public String getTenantId() {
    throw new UnsupportedOperationException();
  }
  
  public void setAsSpecialJavaPage(boolean aIsSpecialJavaPage, boolean aAvoidChangeTracking) {
    throw new UnsupportedOperationException();
  }
  
  public void setIsThisAnAsyncLoadedDeclarePage(boolean aIsAsyncLoaded) {
    throw new UnsupportedOperationException();
  }
  
  public void adoptJSONArray(String aJSON, String aReference) throws InvalidStreamError
  {
    throw new UnsupportedOperationException();
  }
  
  public String getJSON(String aReference, boolean aEncode) {
    throw new UnsupportedOperationException();
  }
  
  public String getJSON(String aReference, boolean aEncode, boolean aForDisplay) {
    throw new UnsupportedOperationException();
  }
  
  /**
   * The is-predicates from here on throw rather than answer false, so they cannot serve as default
   * capability flags.
   */
  public boolean isInXML() {
    throw new UnsupportedOperationException();
  }
  
  public boolean isObjectGroup() {
    throw new UnsupportedOperationException();
  }
  
  public boolean isPageGroup() {
    throw new UnsupportedOperationException();
  }
  
  public boolean isStreamInRuleCache() {
    throw new UnsupportedOperationException();
  }
  
  public boolean isInThreadFamily()
  {
    throw new UnsupportedOperationException();
  }
  
  public boolean isSynchronized() {
    throw new UnsupportedOperationException();
  }
  
  /**
   * The setIsBeingEncoded/isBeingEncoded pair and the matching decode pair keep no flag in this
   * class; a subclass that overrides a setter must also override its getter to read the value
   * back.
   */
  public void setIsBeingEncoded(boolean aIsBeingEncoded) {
    throw new UnsupportedOperationException();
  }
  
  public void setIsBeingDecoded(boolean aIsBeingDecoded) {
    throw new UnsupportedOperationException();
  }
  
  public boolean isBeingEncoded() {
    throw new UnsupportedOperationException();
  }
  
  public boolean isBeingDecoded() {
    throw new UnsupportedOperationException();
  }
  
  public void considerVLCopyAlert() {
    throw new UnsupportedOperationException();
  }
  
  /**
   * Takes seven arguments, none of them read; every combination of the five boolean flags reaches
   * the same throw.
   */
  public void putStringOverride(String aReference, String aValue, boolean aAvoidChangeTracking, boolean aAvoidAutoChain, boolean aSkipValidation, boolean aSkipRules, boolean aSkipMessages)
  {
    throw new UnsupportedOperationException();
  }
  
  /**
   * Takes no arguments and returns nothing, so an override can act only on the page's own state.
   */
  public void convertISODateTimeToPegaInternalFormat() {
    throw new UnsupportedOperationException();
  }
}
