package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.data.external.access.VirtualPageList;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.internal.dictionary.DictionaryCacheImpl;
import com.lanritec.belvarex.data.internal.dictionary.DictionaryImpl;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.ReadOnlyException;
import com.lanritec.belvarex.pub.clipboard.UnmodifiablePropertyException;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class ClipboardPropertyStrMinFeatureImpl extends ClipboardPropertyImpl implements ClipboardPropertyAPI, Serializable {

    private static final long serialVersionUID = -3273603442031467368L;

    private static final String VERSION = ModuleVersion.register("$Id: ClipboardPropertyStrMinFeatureImpl.java 203249 2016-07-13 10:06:34Z jdoe $");

    /**
     * Constructor for new properties. The property is unnamed, untyped, and has
     *  no value.
     */
    ClipboardPropertyStrMinFeatureImpl() {
        // A new property is unsynchronized, typed as a default string, and marked empty with the
        // blank value marker.
        setSynchronized(false);
        mInfo = DictionaryCacheImpl.getDefaultStringPropertyInfo();
        setmValueIs('\u0020');
        setReferenceIsValidFlag(true);
    }

    @Override
    public String getStringValue(final boolean aAvoidAutoChain) {
        return (String) getValue('s', aAvoidAutoChain);
    }

    /**
     * Returns the string value of the property. The mode is ignored, since this
     * property always holds a string. Special Java properties return their Java
     * value when it is available; an unset value is initialized to the empty
     * string.
     *
     * @param aMode
     *            The requested mode (ignored).
     * @param aThis
     *            Unused.
     * @return The property value as a String.
     */
    Object getValue(final char aMode, final boolean aAvoidAutoChain,
            final ClipboardPropertyBase aThis) {
        // A null Java value falls back to the stored clipboard string.
        if (isSpecialJavaProperty()) {
            final String s = getJavaPropertyValue();
            if (s != null) {
                return s;
            }
        }
        // An unset value is turned into the empty string on first read, so callers never get null.
        // This read stores a value as a side effect.
        if (mStringValue == null)
            setPropertyValue("");
        return mStringValue;
    }

    /**
     * Mimics the source property: copies its value, attributes, messages and
     * property information onto this property.
     * 
     * @param aSource
     *            The source ClipboardProperty to be mimicked.
     * @param aAvoidChangeTracking
     *            prevent setting dirty flags on the clip board property.
     * @param aCopyChangeLists
     *            - copy change lists from the source
     * @param aParentPage
     *            - the parent page the change lists are copied into
     */
    void mimic(final ClipboardProperty aSource, final boolean aCopyChangeLists,
            final ClipboardPageBase aParentPage,
            final ClipboardPageBase aTopLevelPage, final boolean aMimicName,
            final boolean aAvoidChangeTracking,
            final ReferencePropertyDuplicator referencePropertyDuplicator) {
        final ClipboardPropertyImpl lThis = (ClipboardPropertyImpl) getThis();

        // Sources of another implementation are copied through their public accessors
        if (!(aSource instanceof ClipboardPropertyImpl)) {
            final ClipboardPropertyBase source = (ClipboardPropertyBase) aSource;

            lThis.clearValue();

            lThis.setAttrErrorFlag(source.hasAttrError());
            lThis.setAttrIncompatibleFlag(source.hasAttrIncompatible());
            lThis.setAttrProtectedFlag(source.hasAttrProtected());
            lThis.setAttrUndefinedFlag(source.hasAttrUndefined());
            lThis.setmMessages(source.getMessageList());
            this.mInfo = (PropertyInfoImpl) source.getPropertyInfo();
            if (aMimicName)
                lThis.mName = source.getName();
            if (aCopyChangeLists)
                ChangedPropertyListsImpl.copyChangeList(source, lThis,
                        aParentPage, aTopLevelPage);
            if (source.getmRuntimeQualifierMap() != null
                    && source.getmRuntimeQualifierMap().size() > 0)
                setmRuntimeQualifierMap(new HashStringMap(
                        source.getmRuntimeQualifierMap()));
            if (!aAvoidChangeTracking) {
                lThis.noteChangeToValue(true, null, false);
            } else {
                lThis.trackChangeForAJAXStreams(null);
            }
            return;
        }

        final ClipboardPropertyImpl source = (ClipboardPropertyImpl) aSource;

        // The value marker is copied before the string, so the copy is empty or set exactly when
        // the source is.
        lThis.setmValueIs(source.getmValueIs());

        final List sourceMessages = source.getmMessages();
        if (sourceMessages != null) {
            // Messages are copied into a new list, so later message changes on either property do
            // not reach the other.
            lThis.setmMessages(new LinkedList<>(sourceMessages));
        }

        lThis.mInfo = source.mInfo;

        if (aMimicName) {
            lThis.mName = source.mName;
        }

        if (source.getmRuntimeQualifierMap() != null
                && source.getmRuntimeQualifierMap().size() > 0) {
            setmRuntimeQualifierMap(new HashStringMap(
                    source.getmRuntimeQualifierMap()));
        }

        lThis.mStringValue = source.mStringValue;

        lThis.setCachedNativeData(source.getCachedNativeData(lThis
                .checkType()));

        // The value-set flag is copied only when change tracking is avoided; otherwise this
        // property keeps its own flag.
        if (aAvoidChangeTracking) {
            lThis.setValueHasBeenSetFlag(source.isValueHasBeenSetFlag());
            lThis.trackChangeForAJAXStreams(null);
        } else {
            lThis.noteChangeToValue(true, null, false);
        }
    }

    /**
     * Replaces (sets) the value of the property. A reserved, non-empty property
     * only accepts its current value; a protected property rejects any change.
     * The value is adjusted by the property definition before it is set.
     * <p>
     * 
     * @param aValue
     *            The property value, to replace the current value.
     */
    @Override
    boolean setValue(Object aValue, final Object aNativeValue,
            final boolean aClearMessages, final boolean aOverrideReadOnly) {

        // A reserved property that already holds a value accepts only its current string; setting
        // it again returns true with no change, and a different string throws. A non-string value
        // skips that check and goes on to adjustment.
        if (hasAccessReserved() && !isEmpty(true)) {
            if (aValue != null && aValue instanceof String) {
                final String newValue = (String) aValue;
                final String currentValue = getStringValue();
                if (newValue.equals(currentValue)) {
                    return true;
                }
                throw new UnmodifiablePropertyException(getReference(),
                        getClass().getName(), "setValue(Object)",
                        "property is reserved");
            }
        } else {
            // The protected check runs only when the reserved branch is not taken, so a reserved,
            // non-empty property is never tested for protection here.
            if (hasAttrProtected(true)) {
                throw new UnmodifiablePropertyException(getReference(),
                        getClass().getName(), "setValue(Object)",
                        "property is protected");
            }
        }

        // The property definition may rewrite the value before it is stored, so the stored string
        // can differ from the argument.
        aValue = getPropertyInfo().adjustValue(aValue, getParentPage(),
                DictionaryImpl.getDictionaryName(this),
                getmRuntimeQualifierMap());

        return setValueOverride(aValue, aOverrideReadOnly, true,
                aClearMessages, true);
    }

    @Override
    public boolean setValue(Object aValue, final Object aNativeValue, final boolean aAvoidChangeTracking) {
        // Every check here and the adjustment below run only when gUseBug2070 is set. Otherwise
        // the value goes straight to setValueOverride.
        if (gUseBug2070) {
            lookupDictionaryDefinition();
            // Unlike the other setValue, a reserved, non-empty property rejects any value other
            // than its current string here, including non-string values.
            if (hasAccessReserved() && !isEmpty(true)) {
                if (aValue != null && aValue instanceof String) {
                    final String newValue = (String) aValue;
                    final String currentValue = getStringValue();
                    if (newValue.equals(currentValue)) {
                        return true;
                    }
                }
                throw new UnmodifiablePropertyException(getReference(),
                        getClass().getName(), "setValue(Object)",
                        "property is reserved");
            }
            if (hasAttrProtected(true)) {
                throw new UnmodifiablePropertyException(getReference(),
                        getClass().getName(), "setValue(Object)",
                        "property is protected");
            }
        }
        if (gUseBug2070) {
            aValue = getPropertyInfo().adjustValue(aValue, getParentPage(),
                    DictionaryImpl.getDictionaryName(this),
                    getmRuntimeQualifierMap());
        }
        // Change tracking is the inverse of aAvoidChangeTracking, and the read-only state is never
        // overridden from this path.
        return setValueOverride(aValue, aNativeValue, false, !aAvoidChangeTracking, true, true);
    }

    /**
     * Sets the value of the property, optionally ignoring the read-only state.
     * A null value clears the property; values other than strings are rejected.
     * 
     * @param aValue
     *            The property value, to replace the current value. Special
     *            Java properties are set through their Java value.
     * @param aNativeValue
     *            The native value stored alongside the string value.
     * @param aOverrideReadOnly
     *            whether the value may be set on a read-only property
     * @param aTrackChange
     *            boolean variable that when false, overrides the tracking of
     *            change.
     * @param aClearMessages
     *            whether to clear the messages or not
     */
    @Override
    public boolean setValueOverride(Object aValue, Object aNativeValue,
            final boolean aOverrideReadOnly, final boolean aTrackChange,
            final boolean aClearMessages, final boolean aSetJavaWrapper, final boolean aIsClasslessPage) {
        final ClipboardPropertyImpl lThis = this;
        // A null value clears the property, and the reserved and protected checks in clearValue
        // still apply.
        if (aValue == null) {
            lThis.clearValue(aOverrideReadOnly);
            return true;
        }

        // The read-only check comes before any messages or values are touched, so a rejected call
        // leaves the property unchanged.
        if (!aOverrideReadOnly)
            if (isReadOnly())
                throw new ReadOnlyException(getReference(), getClass().getName(),
                        "setValueOverride(Object)");

        // The old value is read with auto-chaining avoided before anything changes, so
        // noteChangeToValue below can compare against what was stored, not a chained or
        // reinitialized value.
        final String oldValue = (String) getValue('s', true);

        if (aValue instanceof String) {
            if (aClearMessages) {
                // Constraint messages are cleared only when the new string differs from the stored
                // one, so setting the same value again keeps them.
                final boolean clearConstraintMessages = !aValue
                        .equals(mStringValue);
                lThis.clearMessages(aOverrideReadOnly,
                        true, // clear clipboard messages
                        clearConstraintMessages, // only when the value changes
                        true); // avoid association check
            }

            // The value marker is set before the value is stored, so the property reads as
            // non-empty from here on even if the Java setter takes the value.
            lThis.setmValueIs('I');

            boolean setInJava = false;
            // A special Java property stores the value through its Java setter first; the
            // clipboard string is written only when that setter reports it did not take the value.
            if (isSpecialJavaProperty()) {
                setInJava = setJavaPropertyValue((String) aValue);
            }
            if (!setInJava) {
                if (((String) aValue).length() == 0)
                    aValue = "";
                lThis.setPropertyValue((String) aValue, aNativeValue);
                final ClipboardObject parent = getParent();
                // Setting pxObjClass on a page also changes the page's class
                if ((parent instanceof ClipboardPage)
                        && "pxObjClass".equals(mName))
                    ((ClipboardPageImpl) parent)
                            .setClassName((String) aValue);
            }

            noteChangeToValue(hasBackReference(), oldValue, false);
            return true;
        }

        // Only String values reach this point unsupported; any other class is rejected with its
        // class name and the property mode in the message.
        throw new InvalidParameterException("aValue", getClass().getName(),
                "setValueOverride(Object)", "class \"" + aValue.getClass().getName()
                        + "\" does not match mode \"" + getModeName()
                        + "\" of property \"" + getReference() + "\"");
    }

    /*
     * Removes this property from its parent page or list.
     */
    @Override
    public void removeFromClipboard() {
        final ClipboardObject parent = getParent();
        if (parent == null)
            return; // Nothing to do

        // A property on a page is removed by name and a list element by its index, so the parent
        // link must still be set here; it is cleared only afterwards.
        if (parent instanceof ClipboardPage)
            ((ClipboardPage) parent).remove(getName());
        else
            ((ClipboardProperty) parent).remove(indexOf());

        setIsListElementFlag(false);

        setParent(null);
        setTopLevelPageCache(null);
    }

    /*
     * String properties cannot be iterated.
     */
    @Override
    public Iterator iterator() {
        throw new WrongModeException(getReference(), getModeName(),
                getClass().getName(), "iterator()", "a List or Page");
    }

    /**
     * String properties have no page value.
     */
    @Override
    public ClipboardPage getPageValueIfPresent() {
        throw new WrongModeException(getReference(), getModeName(),
                getClass().getName(), "getPageValueIfPresent()", "a Page");
    }

    @Override
    protected void clearValue(final boolean aOverrideReadOnly) {
        // A reserved, non-empty property cannot be cleared; an empty one can, since there is
        // nothing to lose.
        if (hasAccessReserved()
                && !isEmpty(true)) {
            throw new UnmodifiablePropertyException(getReference(),
                    getClass().getName(), "clearValue()",
                    "property is reserved");
        }

        if (hasAttrProtected()) {
            throw new UnmodifiablePropertyException(getReference(),
                    getClass().getName(), "clearValue()",
                    "property is protected");
        }

        // Lightweight lists can be cleared even when read-only.
        if (!aOverrideReadOnly && isReadOnly() && !isLightWeightList()) {
            throw new ReadOnlyException(getReference(),
                    getClass().getName(), "clearValue()");
        }

        // The internal value is reset only when something is there, but messages are cleared
        // either way.
        if (!isEmpty(true)) {
            clearInternalValue();
        }

        clearMessages(true, true);
    }

    @Override
    void clearInternalValue() {
        // A special Java property is also reset to the empty string on the Java side, so isEmpty,
        // which always reads it, sees it as empty.
        setPropertyValue(null);
        if (isSpecialJavaProperty())
            setJavaPropertyValue("");
        setmValueIs('\u0020');
    }

    @Override
    public boolean isEmpty(final boolean aAvoidAutoChain) {
        // A blank value marker counts as empty without reading the value, but a special Java
        // property is always read, because its value lives on the Java side and the marker does
        // not reflect it.
        if (getmValueIs() == '\u0020' && !isSpecialJavaProperty())
            return true;
        final String value = (String) getValue('s', aAvoidAutoChain);
        return value.length() == 0;
    }

    /*
     * This method returns this with the class type appropriately set.
     */
    @Override
    protected ClipboardPropertyBase getThis() {
        return this;
    }

    @Override
    public boolean isDefinedAsReference() {
        return false;
    }

    @Override
    public void expandStream() {
        // NOOP for minfeature
    }

    @Override
    void initContainer() {
        // NOOP for minfeature
    }

    @Override
    public String toString() {
        return (String) getValue('s');
    }

    @Override
    public int getMaxLength() {
        // The dictionary definition is looked up first, so the maximum length comes from the
        // current definition.
        lookupDictionaryDefinition();
        return mInfo.getMaxLength();
    }

    @Override
    boolean hasValidStream() {
        // NOOP for minfeature
        return false;
    }

    @Override
    public String toStringDebug() {
        String descriptor = getName();
        if (descriptor.length() == 0)
            descriptor = "<unnamed>";

        descriptor += " = \"" + (String) getValue('s', true) + "\"";

        return descriptor;
    }

    @Override
    public boolean isScalar() {
        return true;
    }

    /**
     * Assigns the value from one scalar property to another. Only the string
     * value of the source is copied.
     * 
     * @param aValue
     *            A ClipboardProperty whose value should be assigned to this
     *            one.
     * @return true
     */
    @Override
    public boolean setValue(final ClipboardProperty aValue) {
        // The old value is cleared first, so a null source leaves this property empty.
        clearValue();
        if (aValue == null) // Nothing to copy, the value is clear
            return true;
        setValue(aValue.getStringValue());
        // Messages are cleared again after the copy, with the read-only state overridden.
        clearMessages(true, true);
        return true;
    }

    @Override
    public int size() {
        expandStream();

        // The size of a string property is its character count, for example 5 for "hello".
        final String value = (String) getValue('s');
        return value.length();
    }

    @Override
    void clearPageMessages(boolean aClearEmbeddedPageMessages) {
        // NOOP for minfeature
    }

    @Override
    void setTopLevelPageCache(ClipboardPage aTopLevelPage,
            boolean aSkipForProperty) {
        // The top-level page cache is left unchanged when aSkipForProperty is set.
        if (!aSkipForProperty) {
            setCachedTopLevelPage(aTopLevelPage);
        }
    }

    /**
     * Clears property messages and sets the flag of the error attribute to
     * false. Read-only properties are left untouched unless aOverrideReadOnly
     * is set.
     */
    @Override
    void clearMessages(final boolean aOverrideReadOnly,
            final boolean aExternalMessages, boolean aConstraintMessages,
            final boolean aAvoidAssociationCheck) {
        boolean anyMessageRemoved = false;
        final ClipboardPropertyImpl lThis = (ClipboardPropertyImpl) getThis(false, aAvoidAssociationCheck);
        final List messages = lThis.getmMessages();

        // A read-only property keeps its messages unless aOverrideReadOnly is set.
        if (!aOverrideReadOnly) {
            if (isReadOnly())
                return;
        }

        // With a value marker of 'X', messages stay unless external messages are to be cleared
        // too.
        if (!aExternalMessages) {
            if (lThis.getmValueIs() == 'X')
                return;
        }

        if (messages != null && aConstraintMessages) {
            lThis.setmMessages(null);
            anyMessageRemoved = true;
        }

        // When constraint messages are kept, only entries whose first element is null are removed.
        // If any entries are left, the error flag stays set and no change is reported.
        if (!aConstraintMessages && messages != null) {
            final Iterator iter = messages.iterator();
            while (iter.hasNext()) {
                final String entry[] = (String[]) iter.next();
                if ((entry[0] == null)) {
                    iter.remove();
                    anyMessageRemoved = true;
                }
            }
            if (!messages.isEmpty())
                return;
        }

        // Listeners are told only when a message was actually removed.
        if (anyMessageRemoved)
            notePropertyMessagesChanged();

        lThis.setAttrErrorFlag(false);
    }

    @Override
    public boolean hasPropertyStream() {
        return false;
    }

    @Override
    public Map getDataobjectParams() {
        return null;
    }

    @Override
    public void setDataObjectParams(Map dataObjectParams) {
        // ignore
    }

    @Override
    public boolean isVirtualProperty() {
        return false;
    }

    /**
     * @return the isLightWeight
     */
    @Override
    public boolean isLightweight() {
        return false;
    }

    // Min Feature specific Methods
    /*
     * For internal storage support only
     */
    void setForCopy(final String aString) {
        // The value is stored directly, without the reserved, protected or read-only checks,
        // message clearing or change tracking.
        setPropertyValue(aString);
    }

    @Override
    public boolean isList() {
        // NOOP for string propertyimpl
        return false;
    }

    @Override
    public boolean isPage() {
        // NOOP for string propertyimpl
        return false;
    }

    @Override
    public boolean isString() {
        return true;
    }

    @Override
    public boolean isJavaObject() {
        return false;
    }

    @Override
    public boolean isGroup() {
        return false;
    }

    @Override
    public VirtualPageList getVirtualListContainer() {
        return null;
    }
}
