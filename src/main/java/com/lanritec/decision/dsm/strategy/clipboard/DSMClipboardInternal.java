/*
 * A property view onto one slot of a DSMClipboardPage. It holds the property name, a numeric slot
 * and the owning page, and sends nearly every read, write, conversion and size call to that page,
 * so it always reflects the page's current state. Callers give list positions starting at 1, and
 * the code shifts them down by one before touching the underlying list. Mode checks use the
 * property dictionary entry from getPropertyInfo when there is one, and otherwise fall back to the
 * type of the stored object. Many interface methods for messages, change tracking and references
 * do nothing, return fixed values or throw UnsupportedOperationException, and the overloads that
 * take a tracking flag ignore the flag and delegate.
 */
package com.lanritec.decision.dsm.strategy.clipboard;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.VirtualPageList;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.dictionary.PropertyInfoAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DSMClipboardInternal extends DSMClipboardPropertyAbstract {

	public final static String COPYRIGHT = "Copyright (c) 2013  Example Vendor Corp.";

	public static final String VERSION = ModuleVersion.register(
			"$Id: DSMClipboardInternal.java 0 2019-10-10 14:59:39Z - $");

	private static final LogHelper oLog = new LogHelper(DSMClipboardInternal.class);

	/**
	 * Property name: used for lookups on the page by name (property info, type, mode, clearValue)
	 * and as the last segment of getReference.
	 */
	final String key;
	/**
	 * Slot in parentPage that holds this property's value; every ...ByIndex call on the page
	 * passes it.
	 */
	final int index;
	/**
	 * Owning page; this object stores no value of its own, so all reads and writes go through it.
	 */
	final DSMClipboardPage parentPage;

	public DSMClipboardInternal(String key, int index, DSMClipboardPage parentPage) {
		this.key = key;
		this.index = index;
		this.parentPage = parentPage;
	}

	DSMPropertyInfoProvider getPropertyInfoProvider() {
		return parentPage.getPropertyInfoProvider();
	}

	/**
	 * Appends to the list in this slot, then tells a page element its position as list.size()
	 * after the append, which is its position counted from 1: a list of 2 receiving a page grows
	 * to 3, and the page is told position 3.
	 */
	public void add(Object obj) {
		List list = parentPage.getListByIndex(index);
		list.add(obj);
		if (obj instanceof DSMClipboardPage) {
			DSMClipboardPage page = (DSMClipboardPage) obj;
			page.updateParent(parentPage, key, list.size());
		}
	}

	/**
	 * Group form: stores the object under the subscript in the group that the page resolves for
	 * this key and slot.
	 */
	public void add(String subscript, Object object) {
		parentPage.getPageGroupByIndex(key, index).putObject(subscript, object);
	}

	/**
	 * idx counts from 1 and is shifted to idx - 1 for List.add, so idx 1 inserts at the front; an
	 * idx outside 1..size+1 gets the IndexOutOfBoundsException that List.add specifies for
	 * out-of-range positions.
	 */
	public void add(int idx, Object obj) {
		List<Object> listByIndex = parentPage.getListByIndex(index);
		// foreign clipboard properties are not stored; a null element takes their place
		if(obj instanceof ClipboardProperty) {
			if(!(obj instanceof DSMClipboardProperty)) {
				obj = null;
			}
		}
		listByIndex.add(idx - 1, obj);
		// The page is told idx directly, the same 1-based position that add(Object) passes after
		// appending.
		if (obj instanceof DSMClipboardPage) {
			DSMClipboardPage page = (DSMClipboardPage) obj;
			page.updateParent(parentPage, key, idx);
		}
	}

	/**
	 * The changeTracking flag is ignored.
	 */
	public void add(Object obj, boolean changeTracking) {
		add(obj);
	}

	public String getName() {
		return key;
	}

	public Object getObjectValue() {
		return parentPage.getObjectByIndex(index);
	}

	/**
	 * @param idx 1-based position in the list
	 */
	public Object getObjectValue(int idx) {
		// Only the upper bound is checked: idx past the end returns null, while idx 0 or below
		// reaches list.get with a negative index.
		List list = parentPage.getListByIndex(index);
		if(idx <= list.size()) {
			return list.get(idx - 1);
		} else {
			return null;
		}
	}

	public Object getObjectValue(String subscript) {
		// Resolves the subscript as a property name on the embedded page (see
		// getPropertyValue(String)) and unwraps its value.
		ClipboardProperty prop = getPropertyValue(subscript);
		return prop == null ? null : prop.getObjectValue();
	}

	public ClipboardPage getPageValue() {
		return parentPage.getPageByIndex(key, index);
	}

	public List<ClipboardPage> getListValue() {
		return parentPage.getListByIndex(index);
	}

	public ClipboardPage getPageValue(int pageIndex) {
		return parentPage.getIndexedPageByIndex(key, index, pageIndex);
	}

	public ClipboardPage getPageValue(String subscript) {
		return parentPage.getSubscriptedPageByIndex(key, index, subscript);
	}

	public ClipboardPage getParentPage() {
		// When the owning page is a group container, the container is skipped and its own parent
		// is returned.
		return parentPage.isGroup() ? parentPage.getParentPage() : parentPage;
	}

	public ClipboardProperty getParentProperty() {
		return parentPage.getParentProperty();
	}

	/**
	 * aExcludingClass is not used; the owning page decides the top-level page.
	 */
	public ClipboardPage getTopLevelPage(String aExcludingClass) {
		return parentPage.getTopLevelPage();
	}

	public ClipboardPage getTopLevelPage() {
		return getTopLevelPage(null);
	}

	public ClipboardProperty getProperty(String name) {
		// Names are resolved against the embedded page from getPageValue, not against parentPage.
		return getPageValue().getProperty(name);
	}

	public ClipboardProperty getPropertyValue(int idx) {
		// -1 appends a new empty element and returns it
		if (idx == -1) {
			this.add(null);
			idx = this.size();
		}
		// Any other idx is shifted to 0-based; the wrapper is built without a bounds check here.
		return new DSMClipboardPropertyAtomicInList(this, idx - 1);
	}

	public ClipboardProperty getPropertyValue(String aGroupSubscript) {
		return getProperty(aGroupSubscript);
	}

	public String getStringValue() {
		return parentPage.getStringByIndex(index);
	}

	public String getStringValue(int idx) {
		// Passing -1 goes through getPropertyValue(int), which appends a new empty element before
		// reading it.
		ClipboardProperty value = getPropertyValue(idx);
		return value == null ? "" : value.getStringValue();
	}

	public String getStringValue(String subscript) {
		ClipboardProperty value = getPropertyValue(subscript);
		return value == null ? "" : value.getStringValue();
	}

	public String getStringValue(PegaAPI tools) {
		return getStringValue();
	}

	public String getStringValue(int idx, String name) {
		ClipboardProperty value = getPropertyValue(idx);
		// Reads a named property of the list element at 1-based idx.
		return value == null ? "" : value.getProperty(name).getStringValue();
	}

	public boolean isList() {
		// The dictionary entry takes precedence; without one, the check falls back to whether the
		// stored object is a List.
		PropertyInfoAPI.I pi = getPropertyInfo();
		if (pi != null) {
			return pi.isModeList();
		} else {
			return getObjectValue() instanceof List;
		}
	}

	public boolean isGroup() {
		PropertyInfoAPI.I pi = getPropertyInfo();
		if (pi != null) {
			return pi.isModeGroup();
		} else {
			return false;
		}
	}

	public boolean isPage() {
		PropertyInfoAPI.I pi = getPropertyInfo();
		if (pi != null) {
			return pi.isModePage();
		} else {
			return getObjectValue() instanceof ClipboardPage;
		}
	}

	/**
	 * Yields raw values: the list's elements, or for a page the object under each key in keySet
	 * order; any other value gives an empty iterator.
	 */
	public Iterator<Object> valuesIterator() {
		Object o = getObjectValue();
		if (o instanceof List) {
			return ((List) o).iterator();
		} else if (o instanceof DSMClipboardPage) {
			final DSMClipboardPage page = (DSMClipboardPage) o;
			Set keys = page.keySet();
			final Iterator it = keys.iterator();
			return new Iterator() {

				@Override
				public boolean hasNext() {
					return it.hasNext();
				}

				@Override
				public Object next() {
					return page.getObject((String) it.next());
				}

				@Override
				public void remove() {
					throw new UnsupportedOperationException();
				}
			};
		} else {
			return Collections.EMPTY_LIST.iterator();
		}

	}

	/**
	 * Yields property objects rather than raw values: list positions become
	 * DSMClipboardPropertyAtomicInList wrappers at 0-based i, and page keys become getProperty
	 * results.
	 */
	public Iterator iterator() {
		Object o = getObjectValue();
		if (o instanceof List) {
			return new Iterator() {

				int i = 0;

				@Override
				public boolean hasNext() {
					// size() is read on every call, so elements appended during iteration are also
					// visited.
					return i < size();
				}

				@Override
				public Object next() {
					return new DSMClipboardPropertyAtomicInList(DSMClipboardInternal.this, i++);
				}

				@Override
				public void remove() {
					throw new UnsupportedOperationException();
				}
			};
		} else if (o instanceof DSMClipboardPage) {
			final DSMClipboardPage page = (DSMClipboardPage) o;
			Set keys = page.keySet();
			final Iterator it = keys.iterator();
			return new Iterator() {

				@Override
				public boolean hasNext() {
					return it.hasNext();
				}

				@Override
				public Object next() {
					return page.getProperty((String) it.next());
				}

				@Override
				public void remove() {
					throw new UnsupportedOperationException();
				}
			};
		} else {
			return Collections.EMPTY_LIST.iterator();
		}

	}

	/**
	 * The thread is ignored; the given property is stored as the slot's value.
	 */
	public void setAsReference(PRThread thread, ClipboardProperty reference) {
		parentPage.setValueByIndex(index, reference);
	}

	
	/**
	 * Every typed setValue writes the value into the slot and returns true unconditionally.
	 */
	public boolean setValue(boolean value) {
		parentPage.setValueByIndex(index, value);
		return true;
	}

	public boolean setValue(Date value) {
		parentPage.setValueByIndex(index, value);
		return true;
	}

	public boolean setValue(double value) {
		parentPage.setValueByIndex(index, value);
		return true;
	}

	public boolean setValue(int value) {
		parentPage.setValueByIndex(index, value);
		return true;
	}

	public boolean setValue(BigDecimal value) {
		parentPage.setValueByIndex(index, value);
		return true;
	}

	public boolean setValue(Object value) {
		// Pages go through setPageValueByIndex together with the key; every other value is stored
		// as-is.
		if ((value instanceof DSMClipboardPage)) {
			DSMClipboardPage page = (DSMClipboardPage) value;
			parentPage.setPageValueByIndex(index, page, key);
		} else {
			parentPage.setValueByIndex(index, value);
		}
		return true;
	}

	public boolean setValue(ClipboardProperty property) {
		// A null property clears the value by key instead of storing null.
		if (property != null) {
			parentPage.setPropertyValueByIndex(index, property);
		} else {
			this.clearValue();
		}
		return true;
	}

	public int size() {
		return parentPage.getSizeByIndex(index);
	}

	/**
	 * The typed conversions pass both key and slot to the page, which performs the conversion.
	 */
	public BigDecimal toBigDecimal() {
		return parentPage.toBigDecimalByIndex(key, index);
	}

	public BigDecimal toBigDecimal(PegaAPI tools) {
		return toBigDecimal();
	}

	public boolean toBoolean() {
		return parentPage.toBooleanByIndex(key, index);
	}

	public boolean toBoolean(PegaAPI tools) {
		return toBoolean();
	}

	/**
	 * aDefault is ignored; the result comes from toBoolean().
	 */
	public boolean toBoolean(boolean aDefault) {
		return toBoolean();
	}

	public Date toDate() {
		return parentPage.toDateByIndex(key, index);
	}

	public Date toDate(PegaAPI tools) {
		return toDate();
	}

	public double toDouble() {
		return parentPage.toDoubleByIndex(key, index);
	}

	public double toDouble(PegaAPI tools) {
		return toDouble();
	}

	public int toInteger() {
		return parentPage.toIntegerByIndex(key, index);
	}

	public int toInteger(PegaAPI tools) {
		return toInteger();
	}

	public String toString(PegaAPI tools) {
		return toString();
	}

	@Override
	public String toString() {
		return parentPage.toStringByIndex(index);
	}

	public ClipboardProperty convertToNormalProperty(PublicAPI tools, ClipboardPage targetPage, String targetKey) {
		return parentPage.convertToNormalPropertyByIndex(key, index, tools, targetPage, targetKey);
	}

	public ClipboardProperty convertToVirtualProperty(PublicAPI tools, ClipboardPage targetPage, String targetKey) {
		return parentPage.convertToVirtualPropertyByIndex(key, index, tools, targetPage, targetKey);
	}

	public void setEntryCode(String aEntryCode) {
		//do nothing
	}

	/**
	 * Returns null rather than an empty set, so callers must check for null.
	 */
	public Set getPropertiesThatReference() {
		return null;
	}

	public boolean setValue(Object value, boolean trackChange) {
		setValue(value);
		return true;
	}

	public boolean setValue(boolean value, boolean trackChange) {
		setValue(value);
		return true;
	}

	public boolean setValue(Date value, boolean trackChange) {
		setValue(value);
		return true;
	}

	public boolean setValue(double value, boolean trackChange) {
		setValue(value);
		return true;
	}

	public boolean setValue(int value, boolean trackChange) {
		setValue(value);
		return true;
	}

	public boolean setValue(BigDecimal value, boolean trackChange) {
		setValue(value);
		return true;
	}

	public String getReference() {
		// Dotted path: a parent reference "A.B" and name "C" give "A.B.C".
		return parentPage.getReference() + "." + getName();
	}

	public boolean isVirtualProperty() {
		//always false
		return false;
	}

	/**
	 * Checks if this property defined as reference property
	 *
	 * @return true if its a reference
	 */
	public boolean isDefinedAsReference() {
		//always false
		return false;
	}

	public boolean isDefinedAsAssociation() {
		//always false
		return false;
	}

	public String getEntryHandle() {
		//always ""
		return "";
	}

	public String getEntryHandle(boolean aIncludeSubscripts) {
		//always ""
		return getEntryHandle();
	}

	public String getEntryHandle(boolean aIncludeSubscripts, boolean isNoteInputProperty) {
		//always ""
		return getEntryHandle();
	}

	public String getEntryHandle(String aPropertyReference) {
		// Delegates to the named property of the embedded page.
		return getProperty(aPropertyReference).getEntryHandle();
	}

	/**
	 * Test if the value is empty or does not contain value
	 *
	 * @return boolean
	 */
	public boolean isEmpty() {
		// A missing value, an empty list, an empty page or an empty string counts as empty.
		Object o = getObjectValue();
		if (o instanceof List) {
			return ((List) o).isEmpty();
		} else if (o instanceof DSMClipboardPage) {
			return ((DSMClipboardPage) o).keySet().isEmpty();
		} else if (o instanceof String) {
			return ((String) o).length() == 0;
		}
		// After the checks above, any other non-null value (a number, date or other object) counts
		// as non-empty.
		return o == null;
	}

	public ImmutablePropertyInfo getPropertyInfoFromDictionary() {
		return getPropertyInfo();
	}

	public PropertyInfoAPI.I getPropertyInfo() {
		// Looked up by name on the owning page; the result may be null, and isList, isGroup,
		// isPage and getClassName each handle that case.
		return parentPage.getPropertyInfo(key);
	}

	public char checkMode() {
		return getMode();
	}

	/**
	 * Infers a type code from the runtime class of the stored value, independent of the
	 * dictionary-based getType.
	 */
	public char checkType() {
		Object o = getObjectValue();
		// BigDecimal here is the imported class; decimal types not listed below fall through to
		// '?'.
		if (o instanceof BigDecimal) {
			return 'R';
		} else if (o instanceof Double || o instanceof Float || o instanceof Long) {
			return 'E';
		} else if (o instanceof Integer || o instanceof Short || o instanceof Byte) {
			return 'N';
		} else if (o instanceof Date) {
			return 'D';
		} else if (o instanceof Boolean) {
			return 'S';
		} else if (o instanceof String) {
			return 'T';
		} else if (o instanceof ClipboardPage) {
			return '*';
		}
		// Reached for null and for any unlisted class; a warning is logged before returning the
		// unknown code.
		oLog.warn("Cannot guess the type of property " + key + " of class "
				+ (o == null ? "null" : o.getClass().getSimpleName())
				+ ", returning TYPE_UNKNOWN");
		return '?';
	}

	public char getType() {
		// Declared type comes from the owning page by name, unlike checkType, which inspects the
		// stored value.
		return parentPage.getType(key);
	}

	public char getMode() {
		return parentPage.getMode(key);
	}

	public String getModeName() {
		// The display name for the mode code is looked up in the engine dictionary.
		return PREngineProvider.getData().getEngineDictionary().getModeName(getMode());
	}

	public boolean isListElement() {
		return false;
	}

	public boolean isGroupElement() {
		// Matches getParentPage: this property counts as a group element exactly when its owning
		// page is a group.
		return parentPage.isGroup();
	}

	public String getClassName() {
		PropertyInfoAPI.I pi = getPropertyInfo();
		// Without dictionary info the embedded class name is empty.
		return pi != null ? pi.getEmbeddedPageClass() : "";
	}

	public void lookupDictionaryDefinition() {
	}

	public void addMessage(String aMsgDescr) {
	}

	public void addMessage(String aMsgDescr, String aFieldName) {
	}

	public void addMessage(String aMsgDescr, String aFieldName, String aParam) {
	}

	public void addMessageWithKey(String aMsgDescr, String aFieldName, String aPzInsKey) {
	}

	public void addMessageWithKey(String aMsgDescr, String aPzInsKey) {
	}

	public void addMessageWithKey(String aMsgDescr, String aFieldName, String aPzInsKey, String aParam) {
	}

	public List getMessageList() {
		// Collections.emptyList is immutable, so callers cannot add to the returned list.
		return Collections.emptyList();
	}

	public List<String[]> getMessageListInternal() {
		return Collections.emptyList();
	}

	public int getMessageCount() {
		return 0;
	}

	public String getMessages() {
		return "";
	}

	public void setAsInvalid() {
	}

	public void setAsValid() {
	}

	public void setAsIncompatible() {
		// The stack trace is logged only at debug level; otherwise the call is silent.
		if (oLog.isDebugEnabled()) {
			oLog.debug(
					"Not implemented",
					new UnsupportedOperationException());
		}
	}

	public int getMaxLength() {
		return 0;
	}

	public void setMaxLength(int maxLength) {
	}

	public boolean isSpecialJavaProperty() {
		return false;
	}

	public void setAsSpecialJavaProperty(boolean specialJavaProperty) {
	}

	public boolean setValueOverride(Object aValue, boolean aOverrideReadOnly, boolean aTrackChange,
			boolean aClearMessages, boolean aSetJavaWrapper) {
		// Both setValueOverride forms always throw, whatever the flags.
		throw new UnsupportedOperationException();
	}

	public boolean setValueOverride(Object aValue,
			Object aNativeValue,
			boolean aOverrideReadOnly, boolean aTrackChange,
			boolean aClearMessages, boolean aSetJavaWrapper) {
		throw new UnsupportedOperationException();
	}

	public void setAsReference(PRThread aThread, String aReference) {
		throw new UnsupportedOperationException();
	}

	public void setAsReference(PRThread aThread, ClipboardProperty aSourceProperty, ParameterPage aParams) {
		throw new UnsupportedOperationException();
	}

	public void setAsReference(PRThread aThread, String aReference, ParameterPage aParams) {
		throw new UnsupportedOperationException();
	}

	public boolean isLightweight() {
		return false;
	}

	public boolean isJavaObject() {
		// Java-object and string checks compare the page-supplied mode code with 'J' and 's'.
		return this.getMode() == 'J';
	}

	public boolean isScalar() {
		// Scalar means none of list, group or page, and each of these checks may consult the
		// dictionary separately.
		return !(this.isList() || this.isGroup() || this.isPage());
	}

	public boolean isBad() {
		return false;
	}

	public boolean isModifiable() {
		// These modifiability and validity answers are fixed and are not consulted by this class's
		// own setters.
		return false;
	}

	public boolean isReadOnly() {
		return true;
	}

	public boolean hasValidValue() {
		return true;
	}

	public boolean isSpecial() {
		return false;
	}

	public boolean isString() {
		return this.getMode() == 's';
	}

	public boolean isSynchronized() {
		return false;
	}

	public void prune() {
		if (oLog.isDebugEnabled()) {
			oLog.debug(
					this.getClass().getName() + ".prune() is invoked, but does nothing. Detailed call stack:",
					new UnsupportedOperationException());
		}
	}

	public void setMode(char aMode) {
		if (oLog.isDebugEnabled()) {
			oLog.debug(
					this.getClass().getName() + ".setMode(char) is invoked, but does nothing. Detailed call stack:",
					new UnsupportedOperationException());
		}
	}

	public void setSynchronized(boolean flag) {
		if (oLog.isDebugEnabled()) {
			oLog.debug(
					this.getClass().getName() + ".setSynchronized(boolean) is invoked, but does nothing. Detailed call stack:",
					new UnsupportedOperationException());
		}
	}

	public void setType(char aType) {
		if (oLog.isDebugEnabled()) {
			oLog.debug(
					this.getClass().getName() + ".setType(char) is invoked, but does nothing. Detailed call stack:",
					new UnsupportedOperationException());
		}
	}

	public boolean isDefinedAsTransient() {
		// Transient status is asked of the provider by the owning page's class name and this
		// property's name; without a provider it is false.
		DSMPropertyInfoProvider pip = getPropertyInfoProvider();
		if (pip != null) {
			return pip.isTransient(parentPage.getClassName(), getName());
		}
		return false;
	}

	public void setIsDefinedAsTransient(char aValue) {
	}

	public char getIsTransientProperty() {
		// Encodes isDefinedAsTransient as 'y' or 'n'.
		return isDefinedAsTransient() ? 'y' : 'n';
	}

	public Iterator iterator(boolean aAvoidExpand) {
		// aAvoidExpand is ignored.
		return iterator();
	}

	public int expandedSize() {
		return 0;
	}

	public boolean isLightWeightList() {
		return false;
	}

	public void moveToList(Object aValue) {
	}

	public void moveToList(int aAtPosition, Object aValue) {
	}

	public int getFeaturesApplicable() {
		return -1;
	}

	public boolean isEmpty(boolean aAvoidAutoChain, boolean aAvoidAssociationCheck) {
		return isEmpty();
	}

	public boolean isEmpty(boolean aAvoidAutoChain) {
		return isEmpty();
	}

	public String getStringValue(boolean aAvoidAutoChain) {
		return getStringValue();
	}

	public int indexOf() {
		// Always throws, since this property itself is never reported as a list element.
		throw new WrongModeException(
			"Property " + this.getName() + " is not an element in a List.");
	}

	public Object getNativeValue(boolean aAvoidAutoChain, ClipboardObject.DefaultValueForType aTargetType) {
		return getObjectValue();
	}

	public boolean setValue(Object aValue, Object aNativeValue, boolean aAvoidChangeTracking) {
		setValue(aValue);
		return true;
	}

	public void clearValue() {
		// Clears by name on the owning page, not by slot; removeFromClipboard does the same.
		parentPage.clearValue(key);
	}

	public void setAsReference(PRThread aThread, ClipboardProperty aSourceProperty, StringMap params) {
		throw new UnsupportedOperationException();
	}

	public void removeFromClipboard() {
		parentPage.clearValue(key);
	}

	public Object remove(int aIndex) {
		Object o = getObjectValue();
		if (o instanceof List) {
			// aIndex counts from 1: removing 1 takes the first element, and the removed element is
			// returned.
			return ((List) o).remove(aIndex - 1);
		} else {
			// Any value that is not a List, including null, is rejected with WrongModeException.
			throw new WrongModeException(
				"Property " + this.getName() + " is not a list.");
		}

	}

	public Object remove(int aIndex, boolean aTrackChange, boolean aOverrideReadOnly) {
		return remove(aIndex);
	}

	public boolean alreadyTracked(int aIndex) {
		return false;
	}

	public Object getValue(char aCheckMode) {
		// aCheckMode is ignored; the string form of the value is always returned.
		return getStringValue();
	}

	public HashStringMap getmRuntimeQualifierMap() {
		return null;
	}

	public void trackChangeForAJAXStreams(String aOldValue) {
	}

	public void trackChange(String aOldValue) {
	}

	public boolean isReferenceIsValidFlag() {
		return true;
	}

	public Object getEntryHandle(ClipboardPage aTopPage, boolean aIncludeSubscripts) {
		return "";
	}

	public VirtualPageList getVirtualListContainer() {
		return null;
	}

	public boolean isNewGenProperty() {
		return false;
	}

	public ClipboardPropertyAPI getFailSafeProperty() {
		return null;
	}

	public ClipboardPage getPageValueIfPresent() {
		// Delegates to getPageValue with no separate check for whether a page is present.
		return getPageValue();
	}
	
	public Object getValue(char aMode, boolean aAvoidAutoChain) 
	{
		return getValue(aMode);
	}

}
