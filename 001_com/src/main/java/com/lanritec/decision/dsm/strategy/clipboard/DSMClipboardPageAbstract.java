/*
 * Provides a base implementation of the ClipboardPage and ClipboardPageAPI interfaces in which
 * every method except getRawMessages throws UnsupportedOperationException, so a subclass overrides
 * only the operations it supports. getRawMessages returns an empty string instead of throwing. The
 * class keeps no instance state, and no method calls another, so there is no required call order
 * and no shared data. All behaviour comes from whichever subclass overrides a method. A caller
 * that reaches a method no subclass overrides gets an unchecked exception at runtime, not a
 * compile error, because the class satisfies both interfaces in form.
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
 * Suppresses deprecation warnings for any deprecated interface members or types that this class
 * overrides or references, so the stubs compile without that noise.
 */
@SuppressWarnings("deprecation")
public abstract class DSMClipboardPageAbstract implements ClipboardPage, ClipboardPageAPI {

  /**
   * The call is in a static initializer expression, so registration runs once, when the class is
   * initialized, and the returned string is kept in this private constant.
   */
  private static final String VERSION = ModuleVersion.register("$Id: DSMClipboardPageAbstract.java 207693 2016-08-11 23:17:59Z builduser $"); //$NON-NLS-1$

  /**
   * The no-argument constructor only runs Object's constructor, so a subclass can call super()
   * without supplying anything and inherits no instance state from this class.
   */
  public DSMClipboardPageAbstract() {
    super();
  }

  /**
   * Like every accessor here, it throws before reading either argument, so a null or empty
   * reference raises the same exception as a valid one.
   */
  @Override
  public String getStringIfPresent(String aReference, boolean aAvoidAutoChain) {
    throw new UnsupportedOperationException();
  }

  /**
   * The overloads are independent stubs. Overriding getString(String) in a subclass does not make
   * this two-argument form work, because neither forwards to the other, so each overload that
   * callers use must be overridden on its own.
   */
  @Override
  public String getString(String aReference, boolean aAvoidAutoChain) {
    throw new UnsupportedOperationException();
  }

  /**
   * The extra leading API argument does not change the outcome. The method throws without touching
   * it, so a null handle behaves exactly like a live one.
   */
  @Override
  public String getString(PegaAPI aPega, String aReference, boolean aAvoidAutoChain) {
    throw new UnsupportedOperationException();
  }

  /**
   * Because an exception is thrown instead of a default being returned, a caller never receives 0
   * for an unsupported integer read.
   */
  @Override
  public int getInteger(String aReference, boolean aAvoidAutoChain) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getInteger(PegaAPI aPega, String aReference, boolean aAvoidAutoChain) {
    throw new UnsupportedOperationException();
  }

  @Override
  public double getDouble(String aReference, boolean aAvoidAutoChain) {
    throw new UnsupportedOperationException();
  }

  @Override
  public double getDouble(PegaAPI aPega, String aReference, boolean aAvoidAutoChain) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Date getDate(String aReference, boolean aAvoidAutoChain) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Date getDate(PegaAPI aPega, String aReference, boolean aAvoidAutoChain) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean getBoolean(String aReference, boolean aAvoidAutoChain) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean getBoolean(PegaAPI aPega, String aReference, boolean aAvoidAutoChain) {
    throw new UnsupportedOperationException();
  }

  /**
   * The return type is the BigDecimal imported from the icu.math package at the top, not
   * java.math.BigDecimal, so a subclass override must return that same type to keep the signature.
   */
  @Override
  public BigDecimal getBigDecimal(String aReference, boolean aAvoidAutoChain) {
    throw new UnsupportedOperationException();
  }

  @Override
  public BigDecimal getBigDecimal(PegaAPI aPega, String aReference, boolean aAvoidAutoChain) {
    throw new UnsupportedOperationException();
  }

  /**
   * No zero or negative fallback is given, so any size arithmetic built on this needs a subclass
   * override.
   */
  @Override
  public int estimateDataSize() {
    throw new UnsupportedOperationException();
  }

  @Override
  public int estimateDataSize(Map aMetaData) {
    throw new UnsupportedOperationException();
  }

  /**
   * The map, list, string and count message accessors all throw, while getRawMessages further down
   * returns an empty string. On a page that overrides nothing, that is the only message read that
   * succeeds.
   */
  @Override
  public Map getMessagesMap() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Map getMessagesMap(boolean aSeparatePageMessages) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Map getMessagesMapByEntryHandle() {
    throw new UnsupportedOperationException();
  }

  /**
   * Adding a message throws, so a page that relies on these defaults cannot record messages, and
   * getRawMessages keeps returning an empty string after any attempted add.
   */
  @Override
  public boolean addMessage(String aMsgDescr) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean addMessages(ClipboardPage aSourcePage) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean addMessage(String aMsgDescr, String aReference) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean addMessage(String aMsgDescr, String aFieldName, String aClassName) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean addMessageWithKey(String aMsgDescr, String aPzInsKey) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean addMessageWithKey(String aMsgDescr, String aFieldName, String aClassName, String aPzInsKey) {
    throw new UnsupportedOperationException();
  }

  /**
   * The body throws UnsupportedOperationException before any parsing, so malformed XML never gets
   * the chance to raise the declared InvalidStreamError here.
   */
  @Override
  public void adoptXMLForm(String aXML) throws InvalidStreamError {
    throw new UnsupportedOperationException();
  }

  @Override
  public void adoptXMLForm(byte[] aXML) throws InvalidStreamError {
    throw new UnsupportedOperationException();
  }

  @Override
  public void adoptXMLForm(InputStream aXML) throws InvalidStreamError {
    throw new UnsupportedOperationException();
  }

  @Override
  public void adoptXMLForm(Reader aXML) throws InvalidStreamError {
    throw new UnsupportedOperationException();
  }

  /**
   * The reference, name, subscript and class-name queries all throw, so nothing about where this
   * page sits can be read from a subclass that leaves them alone.
   */
  @Override
  public String getReference() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void clear() {
    throw new UnsupportedOperationException();
  }

  /**
   * None of the copy overloads forwards to the two-flag version, so a subclass must override
   * copy(), copy(boolean) and copy(boolean, boolean) separately if callers use all three.
   */
  @Override
  public ClipboardPage copy() {
    throw new UnsupportedOperationException();
  }

  @Override
  public ClipboardPage copy(boolean aReadOnlyCopy, boolean aAvoidChangeTracking) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void clearMessages() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void clearMessages(String aReference) {
    throw new UnsupportedOperationException();
  }

  /**
   * The collection-style members take Object parameters and return raw Set types, so overrides
   * must keep those same raw signatures to remain overrides.
   */
  @Override
  public boolean containsKey(Object aName) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean containsValue(Object aValue) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void copyParameterValues(ParameterPage aParmPage) {
    throw new UnsupportedOperationException();
  }

  /**
   * Throwing instead of returning an empty set means that iterating over this page fails at once
   * rather than running zero times.
   */
  @Override
  public Set entrySet() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Object get(Object aReference) {
    throw new UnsupportedOperationException();
  }

  @Override
  public ClipboardPage getPage(String aReference) {
    throw new UnsupportedOperationException();
  }

  @Override
  public ClipboardProperty getProperty(String aReference) {
    throw new UnsupportedOperationException();
  }

  @Override
  public ClipboardProperty getProperty(PegaAPI aPega, String aReference) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Object getObject(String aReference) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getString(String aReference) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getString(PegaAPI aPega, String aReference) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getStringIfPresent(String aReference) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getSubscript() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getClassName() {
    throw new UnsupportedOperationException();
  }

  @Override
  public ClipboardProperty getIfPresent(String aReference) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getMessages(String aReference) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getMessagesAll() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getMessagesObject() {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getMessageCountAll() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getName() {
    throw new UnsupportedOperationException();
  }

  @Override
  public ClipboardPage getParentPage() {
    throw new UnsupportedOperationException();
  }

  @Override
  public ClipboardProperty getParentProperty() {
    throw new UnsupportedOperationException();
  }

  /**
   * IOException is checked, and an override may declare only the checked exceptions its overridden
   * method allows. Keeping this throws clause therefore lets a subclass's real writer pass stream
   * failures up. The target stream is neither written nor closed here.
   */
  @Override
  public void writeXML(OutputStream aTarget) throws java.io.IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void writeXML(OutputStream aTarget, byte aXMLOption) throws java.io.IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getXML() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getXML(String aReference) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getXML(byte aXMLOption) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getXML(byte aXMLOption, boolean aForDisplay) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isEmbedded() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isEmpty() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isEmpty(String aReference) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isValid() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean needsValidation() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Set keySet() {
    throw new UnsupportedOperationException();
  }

  /**
   * The exception is thrown before any argument is read, so a rejected put returns no previous
   * value and leaves nothing changed.
   */
  @Override
  public Object put(Object aReference, Object aProperty) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void put(ClipboardProperty aProperty) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void putString(String aReference, String aValue) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void putObject(String aReference, Object aValue) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void putPage(String aReference, ClipboardPage aValue) {
    throw new UnsupportedOperationException();
  }

  /**
   * This overload does not forward to the four-argument putAll, so overriding only that one leaves
   * this entry point throwing.
   */
  @Override
  public void putAll(Map aSource) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void putAll(Map aSource, byte aPutAllOption) {
    throw new UnsupportedOperationException();
  }

  /**
   * The last parameter is typed to the concrete page class from the priv package, not to the
   * interface, so an override must take that exact type to stay an override.
   */
  @Override
  public void putAll(Map aSource, byte aPutAllOption, boolean aAvoidChangeTracking, PegaClipboardPage aTopLevelDestinationPage) {
    throw new UnsupportedOperationException();
  }

  /**
   * The merge strategy is never consulted because the body throws first, so a null strategy and a
   * real one end the same way.
   */
  @Override
  public void putAll(Map aSource, MergeStrategy strategy) {
    throw new UnsupportedOperationException();
  }

  /**
   * Nothing is removed and no previous value is returned. A caller expecting null for a missing
   * key gets the exception instead.
   */
  @Override
  public Object remove(Object aReference) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean rename(String aNewPageName) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean replace(ClipboardPage aSource) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean replace(ClipboardPage aSource, boolean aAvoidChangeTracking) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean retainAll(Collection aRetainCollection) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int size() {
    throw new UnsupportedOperationException();
  }

  @Override
  public int size(String aReference) {
    throw new UnsupportedOperationException();
  }

  @Override
  public ClipboardPage getTopLevelPage() {
    throw new UnsupportedOperationException();
  }

  /**
   * The attach call and all three attached-object getters throw, including the one with a
   * create-if-missing flag, so this class never creates or caches a wrapper.
   */
  @Override
  public boolean attachJavaObject(PRObjectWrapper aJavaObject) {
    throw new UnsupportedOperationException();
  }

  @Override
  public PRObjectWrapper getAttachedJavaObject() {
    throw new UnsupportedOperationException();
  }

  @Override
  public PRObjectWrapper getAttachedJavaObject(boolean aCreateIfMissing) {
    throw new UnsupportedOperationException();
  }

  @Override
  public PRObjectWrapper getAttachedJavaObjectIfPresent() {
    throw new UnsupportedOperationException();
  }

  /**
   * These single-reference getters match the earlier overloads that take a trailing boolean. A
   * caller reaching either group gets the same exception until a subclass overrides the specific
   * overload used.
   */
  @Override
  public int getInteger(String aReference) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getInteger(PegaAPI aPega, String aReference) {
    throw new UnsupportedOperationException();
  }

  @Override
  public double getDouble(String aReference) {
    throw new UnsupportedOperationException();
  }

  @Override
  public double getDouble(PegaAPI aPega, String aReference) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Date getDate(String aReference) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Date getDate(PegaAPI aPega, String aReference) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean getBoolean(String aReference) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean getBoolean(PegaAPI aPega, String aReference) {
    throw new UnsupportedOperationException();
  }

  @Override
  public BigDecimal getBigDecimal(String aReference) {
    throw new UnsupportedOperationException();
  }

  @Override
  public BigDecimal getBigDecimal(PegaAPI aPega, String aReference) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void move(String aReference, ClipboardProperty aSourceProperty) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void move(ClipboardProperty aSourceProperty) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void movePage(String aReference, ClipboardPage aSourcePage) {
    throw new UnsupportedOperationException();
  }

  /**
   * Writing without a header throws just as getXML does; neither calls the other, so each needs
   * its own override.
   */
  @Override
  public String _getXMLNoHeader(byte aXMLOption) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean addMessage(String aMsgDescr, String aFieldName, String aClassName, String aPzInsKey) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean addLocalizedMessageWithKey(String aMsgDescr, String aFieldName, String aClassName, String aPzInsKey) {
    throw new UnsupportedOperationException();
  }

  /**
   * The byte array is neither read nor retained, so a null or empty array is not told apart from
   * real stream data.
   */
  @Override
  public void adoptStreamForm(byte[] aStreamForm) throws InvalidStreamError {
    throw new UnsupportedOperationException();
  }

  @Override
  public void adoptStreamForm(StorageStream aStream) throws InvalidStreamError {
    throw new UnsupportedOperationException();
  }

  @Override
  public void adoptStreamForm(byte[] aStreamForm, String aEncoding) throws InvalidStreamError {
    throw new UnsupportedOperationException();
  }

  @Override
  public void adoptXMLForm(String aXML, boolean aAvoidChangeTracking) throws InvalidStreamError {
    throw new UnsupportedOperationException();
  }

  @Override
  public void appendValuesToList(ListOfObject aList) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void checkNamedPageForwardLinks() {
    throw new UnsupportedOperationException();
  }

  /**
   * Nothing is emptied, so any state a subclass holds stays untouched. The parameterless clear()
   * above does not forward to this overload either.
   */
  @Override
  public void clear(boolean aClearMessages, boolean aAvoidChangeTracking) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean clearMessage(String aReference) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean clearMessage(String aReference, String[] aMessages) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void clearPageMessages(boolean aIncludeChildPages) {
    throw new UnsupportedOperationException();
  }

  @Override
  public ClipboardPage copy(boolean aReadOnlyCopy) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int estimateDataSizeWithExpansion() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void expandAll() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void expandAll(boolean aIncludeChildPages) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void expandAll(boolean aIncludeChildPages, boolean aIncludeLists) {
    throw new UnsupportedOperationException();
  }

  /**
   * No array is allocated, so callers never receive an empty or null byte array from this class;
   * they get the exception.
   */
  @Override
  public byte[] getActiveStream() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getAttribute(String aName) {
    throw new UnsupportedOperationException();
  }

  @Override
  public ChangedPropertyLists getChangeLists() {
    throw new UnsupportedOperationException();
  }

  @Override
  public ClassInfo getClassInfo() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Dictionary getDictionary() {
    throw new UnsupportedOperationException();
  }

  @Override
  public ClipboardProperty getIfPresent(String aReference, boolean aAvoidAutoChain, boolean aReadOnly) {
    throw new UnsupportedOperationException();
  }

  @Override
  public List getMessageList() {
    throw new UnsupportedOperationException();
  }

  @Override
  public List getMessageListWithSourceIDs() {
    throw new UnsupportedOperationException();
  }

  @Override
  public StorageStream getOriginalPropertyStream() {
    throw new UnsupportedOperationException();
  }

  @Override
  public byte[] getOriginalStream() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean getPendingPassivation() {
    throw new UnsupportedOperationException();
  }

  @Override
  public ClipboardProperty getProperty(String aReference, String aSubscript) {
    throw new UnsupportedOperationException();
  }

  /**
   * This is the only method in the class that completes normally. A subclass that stores messages
   * of its own still reports an empty string here unless it overrides this method as well.
   */
  @Override
  public String getRawMessages() {
    // let return the empty string instead of a exception
    return "";
  }

  @Override
  public String getRawString(String aReference, boolean aAvoidAutoChain) {
    throw new UnsupportedOperationException();
  }

  /**
   * DatabaseException stays declared so that overrides which query storage may throw it. The base
   * body never reaches storage.
   */
  @Override
  public RulesetContext getRulesetContext() throws DatabaseException {
    throw new UnsupportedOperationException();
  }

  public RulesetContext getRulesetContext(boolean aUpdateRulesetList) throws DatabaseException {
    throw new UnsupportedOperationException();
  }

  @Override
  public RulesetContext getRulesetContext(String aRulesetName, String aVersion) throws DatabaseException {
    throw new UnsupportedOperationException();
  }

  /**
   * Neither stream-form overload forwards to the other. The two-argument form keeps
   * InvalidStreamError in its signature so that overrides can still report bad formats.
   */
  @Override
  public byte[] getStreamForm() {
    throw new UnsupportedOperationException();
  }

  @Override
  public byte[] getStreamForm(char aFormatOption, boolean aIncludeHeader) throws InvalidStreamError {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getStringIndirect(String aReference) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getXML(byte aXMLOption, boolean aForDisplay, boolean aEncode) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean hasPageMessagesInChildPages() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean modifiedSinceStreamAdoption() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void prune() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void putStringNoIdentifierCheck(String aReference, String aValue) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean rename(String aNewPageName, boolean aAvoidChangeTracking) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean retainAll(Collection aRetainCollection, boolean aAvoidChangeTracking) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setFlagForPageMessagesInChildPages(boolean aFlag) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setInDeclarativeLoad(boolean aIsInDeclarativeLoad) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean setIsReadOnly(boolean aIsReadOnly) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setIsShortcut(boolean aIsShortcut) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setName(String aName) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setName(String aName, boolean aAvoidChangeTracking) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setPendingPassivation(boolean aPendingPassivation) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean setUseDictionaryLookup(boolean aUseDictionaryLookup) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setValid(boolean aIsValid) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean useDictionaryLookup() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void writeXML(OutputStream aTarget, byte aXMLOption, String aEncoding) throws java.io.IOException {
    throw new UnsupportedOperationException();
  }

  /**
   * Unlike the OutputStream writers above, this one declares no IOException, so an override
   * writing to the Writer must handle I/O failures itself instead of throwing them as checked
   * exceptions.
   */
  @Override
  public void writeXMLNoHeader(byte aXMLOption, Collection<String> nameOnlyProperties, Writer aTarget) {
    throw new UnsupportedOperationException();
  }

  /**
   * Moving upward to the parent, the parent page or group, the thread or the top-level pages all
   * throw, so a page built on these defaults cannot be walked toward its root.
   */
  @Override
  public ClipboardObject getParent() {
    throw new UnsupportedOperationException();
  }

  @Override
  public ClipboardPage getParentPageOrGroup() {
    throw new UnsupportedOperationException();
  }

  @Override
  public PRThread getThread() {
    throw new UnsupportedOperationException();
  }

  @Override
  public ClipboardPage getTopLevelPage(String aPageName) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getTopLevelPageClass(String aPageName) {
    throw new UnsupportedOperationException();
  }

  @Override
  public ClipboardPage getTopLevelPageOfClass(String aClassName) {
    throw new UnsupportedOperationException();
  }

  /**
   * The setters in this class also throw instead of silently ignoring the value, so a caller
   * learns at once that the link or flag was not stored.
   */
  @Override
  public void setParent(ClipboardObject aParent) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setParent(ClipboardObject aParent, boolean aAvoidChangeTracking) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setSynchronized(boolean aIsSynchronized) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getEntryHandle(String aReference) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getXML(byte aXMLOption, boolean aForDisplay, boolean aEncode, boolean aIncludeHeader) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setGatewayPage(boolean aIsGatewayPage) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setLoadOnly(boolean isLoadOnly) {
    throw new UnsupportedOperationException();
  }

  /**
   * JSON adoption and the getJSON overloads are independent stubs and none goes through the XML
   * methods, so supporting JSON needs its own overrides.
   */
  @Override
  public void adoptJSONObject(String value) throws InvalidStreamError {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getJSON(boolean aForDisplay) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getJSON(StringMap options) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getJSON(boolean aForDisplay, StringMap options) {
    throw new UnsupportedOperationException();
  }

  public ClipboardProperty getVirtualListProperty(String aReference, String aSubscript) {
    throw new UnsupportedOperationException();
  }

  @Override
  public ClipboardProperty getLightweightListProperty(String ref, String subscript) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void putString(String ref, String value, boolean avoidChangeTracking) {
    throw new UnsupportedOperationException();
  }

  /**
   * No tenant is reported. Callers get the exception rather than null or an empty id.
   */
  @Override
  public String getTenantId() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setAsSpecialJavaPage(boolean aIsSpecialJavaPage, boolean aRecursive) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setIsThisAnAsyncLoadedDeclarePage(boolean value) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void adoptJSONArray(String aJSON, String aPropertyName) throws InvalidStreamError {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getJSON(String subscript, boolean aForDisplay) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getJSON(String ref, boolean aForDisplay, boolean useRecursion) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isInXML() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isObjectGroup() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isPageGroup() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isStreamInRuleCache() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isInThreadFamily() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isSynchronized() {
    throw new UnsupportedOperationException();
  }

  /**
   * The encoding and decoding flag setters and their getters all throw, so no flag can be set and
   * read back. A subclass supporting either side needs the matching setter and getter overridden
   * together.
   */
  @Override
  public void setIsBeingEncoded(boolean value) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setIsBeingDecoded(boolean value) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isBeingEncoded() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isBeingDecoded() {
    throw new UnsupportedOperationException();
  }
  
  public void considerVLCopyAlert() {
    throw new UnsupportedOperationException();
  }
  
  /**
   * The five boolean options are known only by their position. An override must keep all five in
   * this order to match the interface signature, and here none of them is read.
   */
  @Override
  public void putStringOverride(String aReference, String aValue, boolean aOption1, boolean aOption2, boolean aOption3, boolean aOption4, boolean aOption5){
    throw new UnsupportedOperationException();
  }

  /**
   * This method takes no arguments and returns nothing, so any conversion would have to act on the
   * page itself. Here nothing is converted and the exception is thrown.
   */
  @Override
  public void convertISODateTimeToPegaInternalFormat() {
    throw new UnsupportedOperationException();
  }
}
