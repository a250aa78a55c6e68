/*
 * Presents one slot of a list held by a parent property as a clipboard property of its own, so
 * that callers can read, convert and overwrite a single list element. Reads go to the parent with
 * the position `index + 1`. Writes go through `internalSet`, which works on the parent's list
 * object directly at the zero-based `index`. The typed conversions (`BigDecimal`, `double`, `int`,
 * `Date`, `boolean`, `String`) all start from `getObjectValue()`, and their failures are rethrown
 * as `InvalidValueException` naming the property. Dictionary metadata is fetched lazily and cached
 * from an entry code built from the parent's mode, type and class name. Operations that address
 * sub-elements, references, messages or tracking either throw `UnsupportedOperationException` or
 * do nothing.
 */
package com.lanritec.decision.dsm.strategy.clipboard;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.VirtualPageList;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.dictionary.DictionaryCache;
import com.lanritec.belvarex.data.external.dictionary.PropertyInfoAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidValueException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A DSMClipboardProperty decorator that stores an atomic value of an item on a
 * list.
 */
public class DSMClipboardPropertyAtomicInList extends DSMClipboardPropertyAbstract {

	public static final String COPYRIGHT = "Copyright (c) 2013  Acme Software Ltd.";
	public static final String VERSION = ModuleVersion.register("$Id: DSMClipboardPropertyAtomicInList.java 0 2019-10-10 14:59:39Z - $");
	private static final LogHelper oLog = new LogHelper(DSMClipboardPropertyAtomicInList.class);
	private static final String EMPTY_STRING = "";

	/**
	 * Zero-based position of this element in the parent's list. `internalSet` uses it as is, while
	 * `indexOf`, `getObjectValue` and `getPageValue` add one; for example, index 0 reports
	 * `indexOf()` as 1.
	 */
	final int index;

	private final DSMClipboardInternal parentProperty;
	/**
	 * Filled on the first `getPropertyInfo` call and reused afterwards, so later changes to the
	 * parent's mode or type do not change it.
	 */
	private ImmutablePropertyInfo propertyInfo;

	/**
	 * The index is not checked against the parent's list size; a slot beyond the current end comes
	 * into being on the first write.
	 */
	DSMClipboardPropertyAtomicInList(DSMClipboardInternal parentProperty, int index) {
		this.parentProperty = parentProperty;
		this.index = index;
	}

	@Override
	public void add(Object obj) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void add(String subscript, Object object) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void add(int idx, Object obj) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getName() {
		return parentProperty.getName();
	}

	@Override
	public Object getObjectValue() {
		// The parent is asked for position `index + 1`, the same number that `indexOf` returns.
		return parentProperty.getObjectValue(index + 1);
	}

	@Override
	public int indexOf() {
		return index + 1;
	}

	@Override
	public Object getObjectValue(int idx) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Object getObjectValue(String subscript) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ClipboardPage getPageValue() {
		return parentProperty.getPageValue(index + 1);
	}

	@Override
	public ClipboardPage getPageValue(int idx) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ClipboardPage getPageValue(String subscript) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ClipboardPage getParentPage() {
		return parentProperty.getParentPage();
	}

	@Override
	public ClipboardProperty getParentProperty() {
		return parentProperty;
	}

	@Override
	public ClipboardPage getTopLevelPage() {
		return parentProperty.getTopLevelPage();
	}

	@Override
	public ClipboardPage getTopLevelPage(String name) {
		return parentProperty.getTopLevelPage(name);
	}

	@Override
	public ClipboardProperty getProperty(String key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ClipboardProperty getPropertyValue(int idx) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getStringValue() {
		Object value = getObjectValue();
		// A null slot yields an empty string instead of being handed to `convertToString`.
		return value == null ? EMPTY_STRING : DSMClipboardPage.convertToString(value);
	}

	@Override
	public String getStringValue(int idx) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getStringValue(String subscript) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getStringValue(PegaAPI tools) {
		return getStringValue();
	}

	@Override
	public String getStringValue(int idx, String key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isList() {
		return false;
	}

	@Override
	public boolean isGroup() {
		return false;
	}

	@Override
	public boolean isPage() {
		// An element counts as a page when the parent's mode is 'L' or 'G'; `isScalar` returns the
		// opposite of this.
		return parentProperty.getMode() == 'L' || parentProperty.getMode() == 'G';
	}

	@Override
	public Iterator iterator() {
		// Only a slot holding a `DSMClipboardPage` yields values: one per key of the page's
		// `keySet`, in that set's iteration order. Any other value, including null, gives an empty
		// iterator.
		if (getObjectValue() instanceof DSMClipboardPage) {
			final DSMClipboardPage page = (DSMClipboardPage) getObjectValue();
			Set s = page.keySet();
			final Iterator<String> it = s.iterator();
			return new Iterator() {

				@Override
				public boolean hasNext() {
					return it.hasNext();
				}

				@Override
				public Object next() {
					// Each step looks the property up again by its key and returns that property's
					// object value rather than the property itself.
					return page.getProperty(it.next()).getObjectValue();
				}

				@Override
				public void remove() {
					throw new UnsupportedOperationException();
				}
			};
		}
		return Collections.EMPTY_LIST.iterator();
	}

	@Override
	public void setAsReference(PRThread thread, ClipboardProperty reference) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean setValue(boolean value) {
		// Every typed `setValue` overload boxes its argument and stores it through `internalSet`,
		// then returns true whatever the value.
		internalSet(value);
		return true;
	}

	@Override
	public boolean setValue(Date value) {
		internalSet(value);
		return true;
	}

	@Override
	public boolean setValue(double value) {
		internalSet(value);
		return true;
	}

	@Override
	public boolean setValue(int value) {
		internalSet(value);
		return true;
	}

	@Override
	public boolean setValue(BigDecimal value) {
		internalSet(value);
		return true;
	}

	@Override
	public boolean setValue(Object value) {
		internalSet(value);
		return true;
	}

	@SuppressWarnings("unchecked")
	private void internalSet(Object value) {
		// The parent's value is cast to a list without a check, so a parent holding some other
		// non-null object fails here with a `ClassCastException`.
		List<Object> list = (List<Object>) parentProperty.getObjectValue();

		// With no list yet, a fresh one is stored on the parent first, padded with nulls up to
		// this element's position, and the value is added at that position.
		if (list == null) {
			list = new ArrayList<Object>();
			parentProperty.setValue(list);
			// For example, index 2 with no list gives `[null, null, value]`: two null fillers,
			// then the value at position 2.
			for (int i = 0; i < index; i++) {
				list.add(null);
			}
			list.add(value);
		} else {
			// For example, a list of size 1 and index 3 gets nulls appended until its size is 4,
			// and then slot 3 is overwritten; existing elements stay as they are.
			while (index >= list.size()) {
				list.add(null);
			}
			list.set(index, value);
		}
	}

	@Override
	public boolean setValue(ClipboardProperty property) {
		// Only another list element is accepted as a source: its current object value is copied
		// into this slot, and any other property type throws.
		if (property instanceof DSMClipboardPropertyAtomicInList) {
			internalSet(((DSMClipboardPropertyAtomicInList) property).getObjectValue());				
			return true;
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public int size() {
		// An empty slot reports 0; otherwise the size is that of the page value fetched from the
		// parent at the same position.
		return (getObjectValue() == null) ? 0 : getPageValue().size();
	}

	@Override
	public BigDecimal toBigDecimal() {
		try {
			Object value = getObjectValue();
			// Both null and the empty string convert to `DSMClipboardPage.ZERO` without consulting
			// the property type.
			if (value == null || EMPTY_STRING.equals(value)) {
				return DSMClipboardPage.ZERO;
			}
			if (value instanceof BigDecimal) {
				return ((BigDecimal) value);
			} else if (value instanceof Number) {
				return new BigDecimal(((Number) value).doubleValue());
			} else if (value instanceof String) {
				// For a string slot whose dictionary type is 'D' or 'M', the string is parsed as a
				// date and the parsed `Date` is written back into the slot before being converted.
				// A later read therefore sees a `Date` instead of the original string.
				switch (getType()) {
				case 'D':
				case 'M':
					Date theDate = DSMClipboardPage.convertToDate(value);
					setValue(theDate);
					return new BigDecimal(PRDateFormat.toDoubleAsDate(theDate));
				default:
					return new BigDecimal((String) value);
				}
			} else if (value instanceof Boolean) {
				Boolean bool = (Boolean) value;
				// `true` converts to 1 and `false` to 0.
				return new BigDecimal(bool ? 1 : 0);
			} else if (value instanceof Date) {
				return new BigDecimal(PRDateFormat.toDoubleAsDate((Date) value));
			} else {
				throw new NumberFormatException("Cannot cast to big decimal the value " + value);
			}
		} catch (NumberFormatException nfe) {
			throw new InvalidValueException("PropertyValueInvalid", "." + getName() + "\tCannot cast the value (" + toString() + ") to BigDecimal");
		}
	}

	@Override
	public BigDecimal toBigDecimal(PegaAPI tools) {
		return toBigDecimal();
	}

	@Override
	public boolean toBoolean() {
		return DSMClipboardPage.convertToBoolean(getObjectValue());
	}

	@Override
	public boolean toBoolean(PegaAPI tools) {
		return toBoolean();
	}

	@Override
	public boolean toBoolean(boolean defaultValue) {
		return toBoolean();
	}

	@Override
	public Date toDate() {
		try {
			// A conversion failure is rethrown with the property name and the value's text added
			// to the message.
			return DSMClipboardPage.convertToDate(getObjectValue());
		} catch (InvalidValueException ive) {
			throw new InvalidValueException("PropertyValueInvalid", "." + getName() + "\tCannot cast the value (" + toString() + ") to Date");
		}
	}

	@Override
	public Date toDate(PegaAPI tools) {
		return toDate();
	}

	@Override
	public double toDouble() {
		try {
			Object value = getObjectValue();
			// Null or an empty string gives 0.0; the other branches mirror `toBigDecimal`,
			// including writing a parsed `Date` back for types 'D' and 'M'.
			if (value == null || EMPTY_STRING.equals(value)) {
				return 0.0;
			}
			if (value instanceof Number) {
				return ((Number) value).doubleValue();
			} else if (value instanceof String) {
				switch (getType()) {
				case 'D':
				case 'M':
					Date theDate = DSMClipboardPage.convertToDate(value);
					setValue(theDate);
					return PRDateFormat.toDoubleAsDate(theDate);
				default:
					String string = (String) value;
					return Double.parseDouble(string);
				}
			} else if (value instanceof BigDecimal) {
				BigDecimal decimal = (BigDecimal) value;
				return decimal.doubleValue();
			} else if (value instanceof Boolean) {
				Boolean bool = (Boolean) value;
				return bool ? 1.0 : 0.0;
			} else if (value instanceof Date) {
				return PRDateFormat.toDoubleAsDate((Date) value);
			}
			throw new NumberFormatException("Can't cast to double the value " + value);
		} catch (NumberFormatException nfe) {
			throw new InvalidValueException("PropertyValueInvalid", "." + getName() + "\tCannot cast the value (" + toString() + ") to double");
		}
	}

	@Override
	public double toDouble(PegaAPI tools) {
		return toDouble();
	}

	@Override
	public int toInteger() {
		try {
			return DSMClipboardPage.convertToInteger(getObjectValue());
		} catch (NumberFormatException nfe) {
			throw new InvalidValueException("PropertyValueInvalid", "." + getName() + "\tCannot cast the value (" + toString() + ") to integer");
		}
	}

	@Override
	public int toInteger(PegaAPI tools) {
		return toInteger();
	}

	@Override
	public String toString(PegaAPI tools) {
		return toString();
	}

	@Override
	public String toString() {
		return DSMClipboardPage.convertToString(getObjectValue());
	}

	public ClipboardProperty convertToNormalProperty(PublicAPI tools, ClipboardPage newPage, String key) {
		throw new UnsupportedOperationException();
	}

	public ClipboardProperty convertToVirtualProperty(PublicAPI tools, ClipboardPage newPage, String key) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void setEntryCode(String aEntryCode) {
	}

	@Override
	public Set getPropertiesThatReference() {
		return null;
	}

	@Override
	public boolean setValue(Object value, boolean flag) {
		setValue(value);
		return true;
	}

	@Override
	public boolean setValue(boolean value, boolean flag) {
		setValue(value);
		return true;
	}

	@Override
	public boolean setValue(Date value, boolean flag) {
		setValue(value);
		return true;
	}

	@Override
	public boolean setValue(double value, boolean flag) {
		setValue(value);
		return true;
	}

	@Override
	public boolean setValue(int value, boolean flag) {
		setValue(value);
		return true;
	}

	@Override
	public boolean setValue(BigDecimal value, boolean flag) {
		setValue(value);
		return true;
	}

	@Override
	public void removeFromClipboard() {
		// The parent's `remove` receives the stored index as is, without the `+ 1` that the read
		// methods apply.
		parentProperty.remove(index);
	}

	@Override
	public char checkMode() {
		return getMode();
	}

	@Override
	public char getMode() {
		// Mode and type come from the cached dictionary entry built in `getPropertyInfo`, not
		// straight from the parent.
		return getPropertyInfo().getMode();
	}

	@Override
	public String getModeName() {
		return PREngineProvider.getData().getEngineDictionary().getModeName(getMode());
	}

	@Override
	public char checkType() {
		return getType();
	}

	@Override
	public char getType() {
		return getPropertyInfo().getType();
	}

	@Override
	public PropertyInfoAPI.I getPropertyInfo() {
		// The entry code has four parts. The first is 'S' if the parent is a page list or group
		// and 's' otherwise. The second is '*' for pages, or the parent's type character
		// otherwise. The third is a literal 'Y', and the last is the parent's class name. For
		// example, a parent in mode 'L' with class name "X" gives "S*YX", and a non-page parent of
		// type 'T' gives "sTYX".
		if (propertyInfo == null) {
			boolean isPage = parentProperty.getMode() == 'L' || parentProperty.getMode() == 'G';
			StringBuilder entryCode = new StringBuilder();
			entryCode.append(isPage ? 'S' : 's');
			entryCode.append(isPage ? '*' : parentProperty.getType());
			entryCode.append('Y');
			entryCode.append(parentProperty.getClassName());
			propertyInfo = DictionaryCache.getPropertyInfo(entryCode.toString());
		}
		return ((PropertyInfoAPI.I) propertyInfo);
	}

	@Override
	public ImmutablePropertyInfo getPropertyInfoFromDictionary() {
		return getPropertyInfo();
	}

	@Override
	public void addMessage(String aMsgDescr) {
	}

	@Override
	public void addMessage(String aMsgDescr, String aFieldName) {
	}

	@Override
	public void addMessage(String aMsgDescr, String aFieldName, String aPzInsKey) {
	}

	@Override
	public void addMessageWithKey(String aMsgDescr, String aFieldName, String aPzInsKey) {
	}

	@Override
	public void addMessageWithKey(String aMsgDescr, String aPzInsKey) {
	}

	@Override
	public void addMessageWithKey(String aMsgDescr, String aFieldName, String aPzInsKey, String aExtra) {
	}

	@Override
	public List getMessageList() {
		// Message methods keep nothing, so the list is always empty and the count is always 0.
		return Collections.emptyList();
	}

	public List<String[]> getMessageListInternal() {
		return Collections.emptyList();
	}

	@Override
	public int getMessageCount() {
		return 0;
	}

	@Override
	public String getMessages() {
		return EMPTY_STRING;
	}

	@Override
	public boolean isEmpty() {
		// Empty means the list slot is missing, holds null or holds an empty string.
		Object o = getObjectValue();
		return (o == null || EMPTY_STRING.equals(o));
	}

	@Override
	public boolean isListElement() {
		return true;
	}

	@Override
	public boolean isGroupElement() {
		return false;
	}

	public void setAsInvalid() {
	}

	public void setAsValid() {
	}

	@Override
	public void setAsIncompatible() {
		// At debug level, a new exception is passed to the logger only to record the call stack of
		// the caller; the method changes nothing.
		if (oLog.isDebugEnabled()) {
			oLog.debug("Not implemented", new UnsupportedOperationException());
		}
	}

	@Override
	public int getMaxLength() {
		return 0;
	}

	@Override
	public void setMaxLength(int maxLength) {
	}

	public boolean setValueOverride(Object value, Object nativeValue, boolean avoidAutoChain, boolean avoidAssociationCheck, boolean avoidChangeTracking, boolean flag) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setAsReference(PRThread thread, String reference) {
	}

	public void setAsReference(PRThread thread, ClipboardProperty reference, ParameterPage parameters) {
	}

	@Override
	public void setAsReference(PRThread thread, ClipboardProperty reference, StringMap parameters) {
	}

	@Override
	public void setAsReference(PRThread thread, String reference, ParameterPage parameters) {
	}

	@Override
	public boolean isSpecialJavaProperty() {
		return false;
	}

	@Override
	public void setAsSpecialJavaProperty(boolean flag) {
	}

	public String getClassName() {
		return EMPTY_STRING;
	}

	public void lookupDictionaryDefinition() {
	}

	public boolean isVirtualProperty() {
		return false;
	}

	@Override
	public boolean isDefinedAsReference() {
		return false;
	}

	public boolean isDefinedAsAssociation() {
		return false;
	}

	@Override
	public Iterator valuesIterator() {
		return Collections.EMPTY_LIST.iterator();
	}

	@Override
	public boolean isLightweight() {
		return false;
	}

	@Override
	public boolean isJavaObject() {
		return false;
	}

	@Override
	public boolean isScalar() {
		// Defined as the inverse of `isPage`, so it also depends only on the parent's mode.
		return !isPage();
	}

	public boolean isDefinedAsTransient() {
		return false;
	}

	public void setIsDefinedAsTransient(char aValue) {
	}

	public char getIsTransientProperty() {
		return 0;
	}

	public Iterator iterator(boolean aAvoidExpand) {
		return null;
	}

	public int expandedSize() {
		return 0;
	}

	public boolean isLightWeightList() {
		return false;
	}

	@Override
	public void moveToList(Object aValue) {
	}

	@Override
	public void moveToList(int aAtPosition, Object aValue) {
	}

	public int getFeaturesApplicable() {
		return -1;
	}

	public boolean isEmpty(boolean aAvoidAutoChain, boolean aAvoidAssociationCheck) {
		return isEmpty();
	}

	@Override
	public boolean isBad() {
		return false;
	}

	@Override
	public boolean isModifiable() {
		return false;
	}

	public Object getNativeValue(boolean aAvoidAutoChain, ClipboardObject.DefaultValueForType aTargetType) {
		return null;
	}

	public boolean setValue(Object aValue, Object aNativeValue, boolean aAvoidChangeTracking) {
		// The native value and the tracking flag are not used; only `aValue` is stored.
		return setValue(aValue);
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	@Override
	public boolean isSpecial() {
		return false;
	}

	@Override
	public boolean isString() {
		return false;
	}

	@Override
	public boolean isSynchronized() {
		return false;
	}

	@Override
	public void prune() {
		// Like `setMode`, `setSynchronized` and `setType` below, this only logs a call stack at
		// debug level and leaves the state unchanged.
		if (oLog.isDebugEnabled()) {
			oLog.debug(this.getClass().getName() + ".prune() is invoked, but does nothing. Detailed call stack:", new UnsupportedOperationException());
		}
	}

	@Override
	public void setMode(char aMode) {
		if (oLog.isDebugEnabled()) {
			oLog.debug(this.getClass().getName() + ".setMode(char) is invoked, but does nothing. Detailed call stack:", new UnsupportedOperationException());
		}
	}

	@Override
	public void setSynchronized(boolean flag) {
		if (oLog.isDebugEnabled()) {
			oLog.debug(this.getClass().getName() + ".setSynchronized(boolean) is invoked, but does nothing. Detailed call stack:", new UnsupportedOperationException());
		}
	}

	@Override
	public void setType(char aType) {
		if (oLog.isDebugEnabled()) {
			oLog.debug(this.getClass().getName() + ".setType(char) is invoked, but does nothing. Detailed call stack:", new UnsupportedOperationException());
		}
	}

	@Override
	public String getEntryHandle() {
		return EMPTY_STRING;
	}

	@Override
	public String getEntryHandle(boolean aIncludeSubscripts) {
		return EMPTY_STRING;
	}

	@Override
	public String getEntryHandle(boolean aIncludeSubscripts, boolean isNoteInputProperty) {
		return EMPTY_STRING;
	}

	@Override
	public String getEntryHandle(String aPropertyReference) {
		return EMPTY_STRING;
	}

	@Override
	public boolean alreadyTracked(int index) {
		return false;
	}

	@Override
	public boolean supportsDictionartValidations() {
		return false;
	}

	public Object getValue(char aCheckMode) {
		return null;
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

	public boolean isNewGenProperty() {
		return false;
	}

	public ClipboardPropertyAPI getFailSafeProperty() {
		// This element acts as its own fail-safe property.
		return this;
	}

	public ClipboardPage getPageValueIfPresent() {
		// Calls `getPageValue` directly, so it behaves the same way whether or not a page is
		// present.
		return getPageValue();
	}

	public VirtualPageList getVirtualListContainer() {
		return null;
	}

	public Object getValue(char aCheckMode, boolean aAvoidAutochain) {
		// Defers to the one-argument `getValue`, which returns null, so the auto-chain flag has no
		// effect.
		return getValue(aCheckMode);
	}
	

}
