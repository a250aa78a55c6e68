/*
 * Provides a base clipboard property in which nearly every method either throws
 * UnsupportedOperationException or returns a fixed neutral value, so a concrete subclass overrides
 * only the operations it really backs. It sits between DSMClipboardProperty and the three
 * clipboard property interfaces, giving bodies to all the methods declared here so subclasses
 * compile without writing them. Two methods forward to others instead of being stubbed:
 * getRawStringValue calls getStringValue and getRelativeReference calls getReference, so their
 * results follow whatever a subclass supplies for the target. The rest return constants such as
 * false, an empty string or an immutable empty list. No instance state is held, and no call order
 * is required.
 */
package com.lanritec.decision.dsm.strategy.clipboard;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.data.external.access.VirtualPageList;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyEncryptor;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.ReferenceAndContext;
import com.lanritec.belvarex.data.external.clipboard.ReferencePropertyLink;
import com.lanritec.belvarex.data.external.dictionary.PropertyInfoAPI;
import com.lanritec.belvarex.exec.external.util.collections.ListOfObject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.clipboard.PegaClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.FilteredClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.PageDirectory;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Declared abstract, so it cannot be instantiated on its own. Any method a subclass leaves
 * unoverridden keeps the behavior below, so an unsupported operation fails at runtime with an
 * unchecked exception rather than at compile time.
 */
public abstract class DSMClipboardPropertyAbstract extends DSMClipboardProperty implements ClipboardProperty, PegaClipboardProperty, ClipboardPropertyAPI {

    /**
     * Public constant holding the notice text; nothing in this class reads it.
     */
    public static final String COPYRIGHT = "Copyright (c) 2013  Example Corp.";
    /**
     * Computed once during class initialization by passing the revision keyword string to
     * ModuleVersion.register, so that registration side effect runs when the class is first
     * loaded, before any instance exists.
     */
    public static final String VERSION = ModuleVersion.register("$Id: DSMClipboardPropertyAbstract.java 0 2019-10-10 14:59:39Z - $");

    /**
     * Adding to a group by subscript is rejected by throwing; a caller that tries to insert
     * entries gets UnsupportedOperationException unless a subclass overrides this exact overload.
     */
    public void add(final String aGroupSubscript, final Object aValue) {
        throw new UnsupportedOperationException();
    }

    public Object remove(final String aGroupSubscript) {
        throw new UnsupportedOperationException();
    }

    /**
     * Index-based removal throws before any argument is examined.
     */
    public Object remove(final int aIndex) {
        throw new UnsupportedOperationException();
    }

    /**
     * The tracking and read-only flags are never consulted, so passing true for aOverrideReadOnly
     * does not get past the refusal.
     */
    public Object remove(final int aIndex, final boolean aTrackChange, final boolean aOverrideReadOnly) {
        throw new UnsupportedOperationException();
    }

    /**
     * Detaching the property from its container is not supported at this level.
     */
    public void removeFromClipboard() {
        throw new UnsupportedOperationException();
    }

    /**
     * Mode and type descriptors, in both char and named form, are not provided; code that inspects
     * them to choose its handling fails unless a subclass overrides them.
     */
    public char getMode() {
        throw new UnsupportedOperationException();
    }

    public String getModeName() {
        throw new UnsupportedOperationException();
    }

    public String getName() {
        throw new UnsupportedOperationException();
    }

    public String getReference() {
        throw new UnsupportedOperationException();
    }

    public boolean isReadOnly() {
        throw new UnsupportedOperationException();
    }

    public char getType() {
        throw new UnsupportedOperationException();
    }

    public String getTypeName() {
        throw new UnsupportedOperationException();
    }

    public int getMaxLength() {
        throw new UnsupportedOperationException();
    }

    /**
     * The attribute-state predicates throw instead of returning false, so an unoverridden instance
     * cannot be mistaken for one that merely has no error, incompatibility, protection or
     * undefined flag.
     */
    public boolean hasAttrError() {
        throw new UnsupportedOperationException();
    }

    public boolean hasAttrIncompatible() {
        throw new UnsupportedOperationException();
    }

    public boolean hasAttrProtected() {
        throw new UnsupportedOperationException();
    }

    public boolean hasAttrUndefined() {
        throw new UnsupportedOperationException();
    }

    /**
     * The value-quality checks throw as well, so validation code cannot run against an instance
     * that keeps these stubs.
     */
    public boolean hasGoodValue() {
        throw new UnsupportedOperationException();
    }

    public boolean hasInvalidValue() {
        throw new UnsupportedOperationException();
    }

    public boolean hasValidValue() {
        throw new UnsupportedOperationException();
    }

    /**
     * Group lookups by subscript, whether for a page or a property, throw rather than returning
     * null.
     */
    public ClipboardPage getPageValue(final String aGroupSubscript) {
        throw new UnsupportedOperationException();
    }

    public ClipboardProperty getPropertyValue(final String aGroupSubscript) {
        throw new UnsupportedOperationException();
    }

    public int indexOf() {
        throw new UnsupportedOperationException();
    }

    /**
     * The emptiness and shape predicates (list, group, Java object, page, bad, modifiable, scalar,
     * special) all throw, so generic code that branches on a property's shape cannot classify a
     * subclass that leaves them in place.
     */
    public boolean isEmpty() {
        throw new UnsupportedOperationException();
    }

    public boolean isList() {
        throw new UnsupportedOperationException();
    }

    public boolean isGroup() {
        throw new UnsupportedOperationException();
    }

    public boolean isJavaObject() {
        throw new UnsupportedOperationException();
    }

    public boolean isPage() {
        throw new UnsupportedOperationException();
    }

    public boolean isBad() {
        throw new UnsupportedOperationException();
    }

    public boolean isModifiable() {
        throw new UnsupportedOperationException();
    }

    public boolean isScalar() {
        throw new UnsupportedOperationException();
    }

    public boolean isSpecial() {
        throw new UnsupportedOperationException();
    }

    /**
     * Every message-writing overload throws, with or without field name or instance key; compare
     * getRawMessages, which is the one message read that succeeds.
     */
    public void addMessage(final String aMsgDescr) {
        throw new UnsupportedOperationException();
    }

    public void addMessage(final String aMsgDescr, final String aFieldName) {
        throw new UnsupportedOperationException();
    }

    public void addMessageWithKey(final String aMsgDescr, final String aPzInsKey) {
        throw new UnsupportedOperationException();
    }

    public void addMessageWithKey(final String aMsgDescr, final String aFieldName, final String aPzInsKey) {
        throw new UnsupportedOperationException();
    }

    public void clearMessages() {
        throw new UnsupportedOperationException();
    }

    public void clearAttrProtected() {
        throw new UnsupportedOperationException();
    }

    public void clearValue() {
        throw new UnsupportedOperationException();
    }

    /**
     * Requesting an iterator throws immediately; the start-index overload further down behaves the
     * same way.
     */
    public Iterator iterator() {
        throw new UnsupportedOperationException();
    }

    /**
     * Conversions to boolean, date, double, BigDecimal and int throw for every overload.
     */
    public boolean toBoolean() {
        throw new UnsupportedOperationException();
    }

    public boolean toBoolean(final PegaAPI aPega) {
        throw new UnsupportedOperationException();
    }

    /**
     * Even this defaulting form throws, so aDefault is never returned.
     */
    public boolean toBoolean(final boolean aDefault) {
        throw new UnsupportedOperationException();
    }

    public Date toDate() {
        throw new UnsupportedOperationException();
    }

    public Date toDate(final PegaAPI aPega) {
        throw new UnsupportedOperationException();
    }

    public double toDouble() {
        throw new UnsupportedOperationException();
    }

    public double toDouble(final PegaAPI aPega) {
        throw new UnsupportedOperationException();
    }

    /**
     * BigDecimal here is the ICU class imported above, not java.math.BigDecimal, so a subclass
     * override must return that type.
     */
    public BigDecimal toBigDecimal() {
        throw new UnsupportedOperationException();
    }

    public BigDecimal toBigDecimal(final PegaAPI aPega) {
        throw new UnsupportedOperationException();
    }

    public int toInteger() {
        throw new UnsupportedOperationException();
    }

    public int toInteger(final PegaAPI aPega) {
        throw new UnsupportedOperationException();
    }

    /**
     * Only the PegaAPI overload of toString is declared in this class.
     */
    public String toString(final PegaAPI aPega) {
        throw new UnsupportedOperationException();
    }

    public int getDecimalPrecision() {
        throw new UnsupportedOperationException();
    }

    /**
     * All three boolean-flag forms of the entry handle throw; only the page-taking overload near
     * the end returns a value.
     */
    public String getEntryHandle() {
        throw new UnsupportedOperationException();
    }

    public String getEntryHandle(final boolean aIncludeSubscripts) {
        throw new UnsupportedOperationException();
    }

    public String getEntryHandle(final boolean aIncludeSubscripts, final boolean noteProperty) {
        throw new UnsupportedOperationException();
    }

    public String getMessages() {
        throw new UnsupportedOperationException();
    }

    public int getMessageCount() {
        throw new UnsupportedOperationException();
    }

    public void setAttrProtected() {
        throw new UnsupportedOperationException();
    }

    /**
     * Each setValue overload is typed to return a success flag but throws before storing anything,
     * so no false result ever comes back from this class.
     */
    public boolean setValue(final boolean aValue) {
        throw new UnsupportedOperationException();
    }

    public boolean setValue(final Date aValue) {
        throw new UnsupportedOperationException();
    }

    public boolean setValue(final double aValue) {
        throw new UnsupportedOperationException();
    }

    public boolean setValue(final int aValue) {
        throw new UnsupportedOperationException();
    }

    public boolean setValue(final BigDecimal aValue) {
        throw new UnsupportedOperationException();
    }

    public boolean setValue(final Object aValue) {
        throw new UnsupportedOperationException();
    }

    public boolean setValueFromLocalizedString(final String aLocale, final String aValue) {
        throw new UnsupportedOperationException();
    }

    public boolean setValue(final ClipboardProperty aValue) {
        throw new UnsupportedOperationException();
    }

    /**
     * Appending or inserting at a position throws; addToList, by contrast, silently does nothing.
     */
    public void add(final Object aValue) {
        throw new UnsupportedOperationException();
    }

    public void add(final int aAtPosition, final Object aValue) {
        throw new UnsupportedOperationException();
    }

    /**
     * Throws instead of returning 0, so a loop bounded by size fails on its first check rather
     * than running zero times.
     */
    public int size() {
        throw new UnsupportedOperationException();
    }

    public ClipboardProperty getProperty(final String aReference) {
        throw new UnsupportedOperationException();
    }

    public ClipboardPage getTopLevelPage() {
        throw new UnsupportedOperationException();
    }

    /**
     * Value seeking throws whether or not recomputation is forced.
     */
    public boolean seekValue(final PublicAPI aTools) {
        throw new UnsupportedOperationException();
    }

    public boolean seekValue(final PublicAPI aTools, final boolean aAlwaysRecompute) {
        throw new UnsupportedOperationException();
    }

    /**
     * Entry codes, localized text and the standard-text lookup by key are all unsupported.
     */
    public void setEntryCode(final String aEntryCode) {
        throw new UnsupportedOperationException();
    }

    public String getLocalizedText() {
        throw new UnsupportedOperationException();
    }

    public String getLocalizedText(final String aString) {
        throw new UnsupportedOperationException();
    }

    public String getStandardText(final String aKey) {
        throw new UnsupportedOperationException();
    }

    public String getStringValue(final int aIndex, final String aPropertyName) {
        throw new UnsupportedOperationException();
    }

    public boolean isLightweight() {
        throw new UnsupportedOperationException();
    }

    /**
     * Column metadata throws, although getListValues below returns an empty list.
     */
    public List getColumnNames() {
        throw new UnsupportedOperationException();
    }

    public List getColumnInfos() {
        throw new UnsupportedOperationException();
    }

    public boolean moveValue(final Object aSourceValue) {
        throw new UnsupportedOperationException();
    }

    public void reorder(final int sourceIndex, final int targetIndex) {
        throw new UnsupportedOperationException();
    }

    public boolean isListElement() {
        throw new UnsupportedOperationException();
    }

    public boolean isGroupElement() {
        throw new UnsupportedOperationException();
    }

    /**
     * Qualifiers can be neither set nor read.
     */
    public void setQualifier(final String aName, final String aValue) {
        throw new UnsupportedOperationException();
    }

    public String getQualifier(final String aName) {
        throw new UnsupportedOperationException();
    }

    /**
     * Reference linking throws; hasReference also throws instead of reporting false.
     */
    public void setAsReference(final PRThread aThread, final ClipboardProperty aSourceProperty) {
        throw new UnsupportedOperationException();
    }

    public boolean resetReferenceInformation() {
        throw new UnsupportedOperationException();
    }

    public String getReferenceInformation() {
        throw new UnsupportedOperationException();
    }

    public boolean hasReference() {
        throw new UnsupportedOperationException();
    }

    public String getReferenceString() {
        throw new UnsupportedOperationException();
    }

    /**
     * Bulk adding during a database list throws like the other add paths.
     */
    public void addDuringDatabaseList(final Object aValue) {
        throw new UnsupportedOperationException();
    }

    public void addMessage(final String aMsgDescr, final String aFieldName, final String aPzInsKey) {
        throw new UnsupportedOperationException();
    }

    public void addMessageWithKey(final String aMsgDescr, final String aFieldName, final String aMsgParam, final String aPzInsKey) {
        throw new UnsupportedOperationException();
    }

    /**
     * Adopting a virtual page list throws for every overload, including the three further down.
     */
    public boolean adoptVirtualPageList(final PRThread aThread, final VirtualPageList aContainer) {
        throw new UnsupportedOperationException();
    }

    /**
     * Per-index change tracking, whether queried, set or cleared, throws.
     */
    public boolean alreadyTracked(final int aIndex) {
        throw new UnsupportedOperationException();
    }

    public void appendValuesToList(final ListOfObject aValues) {
        throw new UnsupportedOperationException();
    }

    public char checkMode() {
        throw new UnsupportedOperationException();
    }

    public char checkType() {
        throw new UnsupportedOperationException();
    }

    public boolean clearMessage(final String aMsgDescr) {
        throw new UnsupportedOperationException();
    }

    public boolean clearMessage(final String aMsgDescr, final String[] aFieldNames) {
        throw new UnsupportedOperationException();
    }

    public void clearTracked(final int aIndex) {
        throw new UnsupportedOperationException();
    }

    /**
     * Copying throws, so a caller cannot duplicate an instance through this method.
     */
    public ClipboardProperty copy() {
        throw new UnsupportedOperationException();
    }

    public ClipboardPage createInternalPage() {
        throw new UnsupportedOperationException();
    }

    /**
     * Stream expansion throws whether or not aForce is set.
     */
    public void expandStream() {
        throw new UnsupportedOperationException();
    }

    public void expandStream(final boolean aForce) {
        throw new UnsupportedOperationException();
    }

    /**
     * Queries of the reference graph, forward and backward, throw.
     */
    public List<ReferenceAndContext> getAllReferences() {
        throw new UnsupportedOperationException();
    }

    public String getAttribute() {
        throw new UnsupportedOperationException();
    }

    public Set<ReferencePropertyLink.I> getValidBackReferences(final boolean aReturnCopyOfBackRefs) {
        throw new UnsupportedOperationException();
    }

    public int getEstimatedVirtualSize() {
        throw new UnsupportedOperationException();
    }

    public String getExpectedSize() {
        throw new UnsupportedOperationException();
    }

    public ReferencePropertyLink.I getForwardReference() {
        throw new UnsupportedOperationException();
    }

    public List getMessageList() {
        throw new UnsupportedOperationException();
    }

    /**
     * Dictionary metadata cannot be read or replaced.
     */
    public PropertyInfoAPI.I getPropertyInfo() {
        throw new UnsupportedOperationException();
    }

    public ImmutablePropertyInfo getPropertyInfoFromDictionary() {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns an empty string, while getMessages, getMessageCount and hasMessages throw, so this
     * is the only message accessor that succeeds on an unoverridden instance.
     */
    public String getRawMessages() {
        return "";
    }

    /**
     * Returns whatever the no-argument getStringValue produces, null included, unchanged; the
     * formatted overload below throws, so no raw-versus-formatted distinction is made here.
     */
    public String getRawStringValue() {
        return getStringValue();
    }

    public String getReference(final ClipboardPage aPage) {
        throw new UnsupportedOperationException();
    }

    public PropertyReference.I getReferenceObject(final ClipboardPage aPage) {
        throw new UnsupportedOperationException();
    }

    public String getReferencePageNameString() {
        throw new UnsupportedOperationException();
    }

    public int getReferenceParentLevel() {
        throw new UnsupportedOperationException();
    }

    public String getStringValue(final boolean aFormatted) {
        throw new UnsupportedOperationException();
    }

    public String getVirtualStreamName() {
        throw new UnsupportedOperationException();
    }

    public boolean hasAccessReserved() {
        throw new UnsupportedOperationException();
    }

    public boolean hasBackReference() {
        throw new UnsupportedOperationException();
    }

    public boolean hasMessages() {
        throw new UnsupportedOperationException();
    }

    public boolean hasPropertyStream() {
        throw new UnsupportedOperationException();
    }

    public boolean hasValue() {
        throw new UnsupportedOperationException();
    }

    public boolean hasValueBeenSet() {
        throw new UnsupportedOperationException();
    }

    /**
     * The ignore-nulls form of the emptiness check throws just like the plain form.
     */
    public boolean isEmpty(final boolean aIgnoreNulls) {
        throw new UnsupportedOperationException();
    }

    public boolean isIndistinctGroup() {
        throw new UnsupportedOperationException();
    }

    public boolean isIndistinctList() {
        throw new UnsupportedOperationException();
    }

    public boolean isString() {
        throw new UnsupportedOperationException();
    }

    public boolean isUnknown() {
        throw new UnsupportedOperationException();
    }

    /**
     * Starting iteration at an offset throws regardless of aStartIndex.
     */
    public Iterator iterator(final int aStartIndex) {
        throw new UnsupportedOperationException();
    }

    public void parseAttribute(final String aAttribute) {
        throw new UnsupportedOperationException();
    }

    public void prune() {
        throw new UnsupportedOperationException();
    }

    public ClipboardProperty removeResultRow(final int aRowIndex) {
        throw new UnsupportedOperationException();
    }

    /**
     * Reference resolution throws for all four overloads, by thread, index, name or none.
     */
    public void resolveReferenceProperty() {
        throw new UnsupportedOperationException();
    }

    public void resolveReferenceProperty(final IPRThread aThread) {
        throw new UnsupportedOperationException();
    }

    public void resolveReferenceProperty(final int aIndex) {
        throw new UnsupportedOperationException();
    }

    public void resolveReferenceProperty(final String aName) {
        throw new UnsupportedOperationException();
    }

    /**
     * Marking compatibility, initialization or an undefined attribute throws.
     */
    public void setAsCompatible() {
        throw new UnsupportedOperationException();
    }

    public void setAsIncompatible() {
        throw new UnsupportedOperationException();
    }

    public void setAsInitialized() {
        throw new UnsupportedOperationException();
    }

    public void setAttrUndefined() {
        throw new UnsupportedOperationException();
    }

    /**
     * Read-only, length, mode, property info and type setters throw, so these characteristics
     * cannot be changed through this class.
     */
    public void setIsReadOnly(final boolean aIsReadOnly) {
        throw new UnsupportedOperationException();
    }

    public void setMaxLength(final int aMaxLength) {
        throw new UnsupportedOperationException();
    }

    public void setMode(final char aMode) {
        throw new UnsupportedOperationException();
    }

    public void setPropertyInfo(final PropertyInfoAPI.I aPropertyInfo) {
        throw new UnsupportedOperationException();
    }

    public void setTracked(final int aIndex) {
        throw new UnsupportedOperationException();
    }

    public void setType(final char aType) {
        throw new UnsupportedOperationException();
    }

    /**
     * Both override setters throw whatever combination of tracking, read-only, recompute, message
     * and stream flags is passed.
     */
    public boolean setValueOverride(final Object aValue, final boolean aTrackChange, final boolean aOverrideReadOnly, final boolean aRecompute, final boolean aClearMessages) {
        throw new UnsupportedOperationException();
    }

    public boolean setValueOverride(final Object aValue, final boolean aTrackChange, final boolean aOverrideReadOnly, final boolean aRecompute, final boolean aClearMessages, final boolean aExpandingStream) {
        throw new UnsupportedOperationException();
    }

    public boolean setValueWithoutClearingMessages(final Object aValue) {
        throw new UnsupportedOperationException();
    }

    /**
     * Sorting a virtual page list throws before any of the three arrays is read, so mismatched
     * array lengths are never checked.
     */
    public boolean sortVirtualPageList(final String[] aPropertyNames, final boolean[] aAscending, final Method[] aMethods) {
        throw new UnsupportedOperationException();
    }

    /**
     * Throws, so logging code that calls it needs to catch the exception or use a subclass that
     * overrides it.
     */
    public String toStringDebug() {
        throw new UnsupportedOperationException();
    }

    /**
     * Directory, parent, thread and top-level page accessors throw; this class holds no link to
     * any container or thread.
     */
    public PageDirectory getDirectory() {
        throw new UnsupportedOperationException();
    }

    public ClipboardObject getParent() {
        throw new UnsupportedOperationException();
    }

    public ClipboardPage getParentPageOrGroup() {
        throw new UnsupportedOperationException();
    }

    public PRThread getThread() {
        throw new UnsupportedOperationException();
    }

    public ClipboardPage getTopLevelPage(final String aPageName) {
        throw new UnsupportedOperationException();
    }

    public String getTopLevelPageClass(final String aPageName) {
        throw new UnsupportedOperationException();
    }

    public ClipboardPage getTopLevelPageOfClass(final String aClassName) {
        throw new UnsupportedOperationException();
    }

    public boolean isInThreadFamily() {
        throw new UnsupportedOperationException();
    }

    public boolean isSynchronized() {
        throw new UnsupportedOperationException();
    }

    /**
     * Attaching to a parent throws, with or without change tracking.
     */
    public void setParent(final ClipboardObject aParent) {
        throw new UnsupportedOperationException();
    }

    public void setParent(final ClipboardObject aParent, final boolean aTrackChange) {
        throw new UnsupportedOperationException();
    }

    public void setSynchronized(final boolean aSynchronized) {
        throw new UnsupportedOperationException();
    }

    /**
     * Throws for any argument, so sorting a collection of these or keying a sorted set or map by
     * them propagates the exception.
     */
    public int compareTo(final Object o) {
        throw new UnsupportedOperationException();
    }

    /**
     * Encoding and decoding flags can be neither set nor read.
     */
    public void setIsBeingEncoded(final boolean aIsBeingEncoded) {
        throw new UnsupportedOperationException();
    }

    public void setIsBeingDecoded(final boolean aIsBeingDecoded) {
        throw new UnsupportedOperationException();
    }

    public boolean isBeingEncoded() {
        throw new UnsupportedOperationException();
    }

    public boolean isBeingDecoded() {
        throw new UnsupportedOperationException();
    }

    /**
     * Gateway page names are not resolved at this level.
     */
    public String getGatewayPageName(final ClipboardPage aPage, final String aGatewayName) {
        throw new UnsupportedOperationException();
    }

    public boolean adoptVirtualPageList(final PRThread aThread, final VirtualPageList aContainer, final boolean aCleanupVirtualList) {
        throw new UnsupportedOperationException();
    }

    public boolean adoptVirtualPageList(final PRThread aThread, final VirtualPageList aContainer, final ClipboardProperty aMappings, final boolean aCleanupVirtualList) {
        throw new UnsupportedOperationException();
    }

    public void adoptVirtualPageList(final String aListName) {
        throw new UnsupportedOperationException();
    }

    public void adoptLightweightList(final String aListName) {
        throw new UnsupportedOperationException();
    }

    /**
     * Keyed lookup and key configuration on a list throw.
     */
    public FilteredClipboardProperty getFromListByKeys(final StringMap aKeyMap) {
        throw new UnsupportedOperationException();
    }

    public void setListKeys(final Set<String> aKeys, final boolean aIncludeAll) {
        throw new UnsupportedOperationException();
    }

    /**
     * The tracked form of add throws like the untracked forms.
     */
    public void add(final Object aValue, final boolean aTrackChange) {
        throw new UnsupportedOperationException();
    }

    /**
     * Throws, whereas the relative form below forwards to getReference.
     */
    public String getAbsoluteReference() {
        throw new UnsupportedOperationException();
    }

    /**
     * Forwards to getReference; if a subclass does not override that method, the stub above
     * throws, so this call throws too. A subclass whose getReference returns "X" gets "X" here.
     */
    public String getRelativeReference() {
        return getReference();
    }

    /**
     * Always false, so this class never reports being an element wrapper of a virtual list.
     */
    public boolean isVirtualListPropertyElementWrapper() {
        return false;
    }

    /**
     * Always false, so dictionary validations are reported as unsupported.
     */
    public boolean supportsDictionartValidations() {
        return false;
    }

    /**
     * Always false, meaning duplicates are never reported as allowed.
     */
    public boolean isDefAsAllowDuplicates() {
        return false;
    }

    /**
     * Returns an immutable empty list: iterating it runs zero times, unlike size, but adding to it
     * throws UnsupportedOperationException.
     */
    public List getListValues() {
        return Collections.emptyList();
    }

    /**
     * Returns false without storing any name, whatever the four arguments are.
     */
    public boolean setName(final String aName, final boolean aAllowNullName, final boolean aFromStorageForm, final boolean aSkipValidIdentiferCheck) {
        return false;
    }

    /**
     * Empty body: the value is dropped and no exception is thrown, unlike the add overloads, so a
     * caller sees no failure and the list does not change.
     */
    public void addToList(final boolean aUsePosition, final int aAtPosition, final Object aValue, final boolean aBypassReadOnly, final boolean aTrackChange, final boolean aExpandingStream) {
    }

    /**
     * Returns an empty string typed as Object for any page and flag, while the other entry-handle
     * overloads throw.
     */
    public Object getEntryHandle(final ClipboardPage aTopPage, final boolean aIncludeSubscripts) {
        return "";
    }

    /**
     * Encryption throws, although isEncrypted below answers false rather than throwing.
     */
    public void encrypt(final ClipboardPropertyEncryptor aEncryptable) {
        throw new UnsupportedOperationException();
    }

    /**
     * Always false, consistent with encrypt never completing on an unoverridden instance.
     */
    public boolean isEncrypted() {
        return false;
    }

}
