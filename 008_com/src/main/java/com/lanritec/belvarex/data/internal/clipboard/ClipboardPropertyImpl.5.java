package com.lanritec.belvarex.data.internal.clipboard;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardSettings;
import com.lanritec.belvarex.data.external.clipboard.StorageStream;
import com.lanritec.belvarex.data.external.dictionary.PropertyInfoAPI;
import com.lanritec.belvarex.data.internal.dictionary.DictionaryCacheImpl;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoImpl;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.FilteredClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.clipboard.ReadOnlyException;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.StringUtils;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A clipboard property whose value may be a page, a Java object, a list or a simple value, and may
 * still be held as a stream. Messages are stored as source id and text pairs.
 */
class ClipboardPropertyImpl extends ClipboardPropertyBase implements ClipboardPropertyAPI, Serializable {

    private ClipboardPageImpl mPageValue;

    private StorageStream mPropertyStream;

    /**
     * Stays -1 until setFeaturesApplicable is called.
     */
    private int mFeaturesApplicable = -1;

    /**
     * Corresponding property information
     */
    PropertyInfoAPI.I mInfo;

    /**
     * Property information from dictionary lookup.
     */
    ImmutablePropertyInfo mInfoFromDictionary;

    /**
     * Method for adding pre-built error message structure to current property
     * 
     * @param aSourceId NULL indicates the edit input message (set by page when reading it or when setting a value)
     * @param aMsgDescr Text of the message
     * @param aPropName Name of the property this message refers to
     * @param aOverrideReadOnly Whether we want to override the page's read-only mode
     * @param aPzInsKey Instance key appended to the message, if not empty
     */
    private void addWarningMessage(final String aSourceId, String aMsgDescr, final String aPropName, final boolean aOverrideReadOnly,
            final String aPzInsKey) {

        // The read-only check comes before any argument check, so a read-only page rejects even a
        // null message unless aOverrideReadOnly is set.
        if (!aOverrideReadOnly && isReadOnly()) {
            throw new ReadOnlyException(getReference(), getClass().getName(), "addWarningMessage(String)");
        }

        if (aMsgDescr == null) {
            throw new InvalidParameterException("aMsgDescr", getClass().getName(), "addWarningMessage(String)", "cannot be null");
        }

        StringBuilder msg = StringBuilderFactory.acquire();
        if (aPropName == null) {
            if (getParentPage() != null) {
                // A leading "(...)" prefix is replaced with the parent page's class, so
                // "(Old)Text" on a page of class Data-X becomes "(Data-X)Text". If there is no
                // ")", indexOf gives -1 and substring(0) keeps the whole text.
                if (aMsgDescr.startsWith("(") && getParentPage().getClassName() != null) {
                    int msgStringIdx = aMsgDescr.indexOf(")") + 1;
                    aMsgDescr = aMsgDescr.substring(msgStringIdx);
                    msg.append("(").append(getParentPage().getClassName()).append(")");
                } else {
                    msg.append("(").append(getParentPage().getClassName()).append(")");
                }
            }
            msg.append(aMsgDescr);
        } else { // this is the messages on propery level, so message should start with property's reference so that it can be matched to a grid or field value in a service/portal page
            String className = null;
            if (getParentPage() != null) {
                className = getParentPage().getClassName();
            }
            // A property-level message starts with its reference so that it can be matched to a
            // field. For example, "\t[Data-X.Name]Text", or "\t[Data-X.Name]Text|KEY" when an
            // instance key is given.
            msg.append("\t[").append(className).append('.').append(aPropName).append(']').append(aMsgDescr);
        }
        // append the instance key, if any
        if (aPzInsKey!=null && aPzInsKey.length()>0)
            msg.append('|').append(aPzInsKey);
        
        addToMessageList(aSourceId, StringBuilderFactory.exchangeForString(msg));

        // The parent is marked invalid and listeners are notified only while the property's error
        // flag is set.
        if (isAttrErrorFlag()) {
            // Indicate that page is not fully valid
            ClipboardPageImpl parent = (ClipboardPageImpl) getParentPageOrGroup();
            if (parent != null) {
                parent.setValid(false);
            }
            notePropertyMessagesChanged();
        }

    } // addWarningMessage

    /**
     * Method for adding pre-built message structure to current property's messages list.
     * 
     * @param aSourceId
     * @param aMsgDescr
     */
    private void addToMessageList(final String aSourceId, final String aMsgDescr) {
        ClipboardPropertyAPI prop = getThis();
        // When this property refers to another implementation, the call is forwarded to it and no
        // local state is touched. The same pattern appears in the other public entry points.
        if (isReferringAnotherPropertyImplementation(prop)) {
            prop.addMessage(aSourceId, aMsgDescr, null);
            return;
        }
        ClipboardPropertyImpl lThis = (ClipboardPropertyImpl) prop;

        // Each entry is a String[2] holding the source id at [0] and the text at [1].
        List messages = lThis.getmMessages();
        if (messages == null) {
            messages = new LinkedList();
            lThis.setmMessages(messages);
        }

        int size = messages.size();
        // Duplicates are found by text alone. A second message with the same text but a different
        // source id is not added.
        for (int i = 0; i < size; i++) {
            final String[] currentDescr = (String[]) messages.get(i);
            if (currentDescr[1].equals(aMsgDescr)) { // same message found
                return;
            }
        }
        String[] descr = new String[2];
        descr[0] = aSourceId;
        descr[1] = aMsgDescr;
        lThis.addToMessageList(descr);
    } // addToMessageList

    /**
     * Coordinator method to clear a specific warning on this property
     * 
     * @param aSourceId Source id of the warning that should be removed
     * @return True if a message has been cleared, false otherwise
     */
    @Override
    public boolean clearMessage(final String aSourceId) {
        ClipboardPropertyAPI prop = getThis();
        if (isReferringAnotherPropertyImplementation(prop)) {
            return prop.clearMessage(aSourceId);
        }
        ClipboardPropertyImpl lThis = (ClipboardPropertyImpl) prop;

        List messages = lThis.getmMessages();
        if (messages == null) {
            return false;
        }

        int size = messages.size();
        boolean anyMessageRemoved = false;
        // Removes only the first message whose source id equals aSourceId, and returns at once.
        // Messages with a null source id never match.
        for (int i = 0; i < size; i++) {
            final String[] currentDescr = (String[]) messages.get(i);
            if ((currentDescr[0] != null) && currentDescr[0].equals(aSourceId)) {
                messages.remove(i);
                anyMessageRemoved = true;
                // When the last message goes, the error flag is cleared and the list is dropped to
                // null, so a null list means no messages.
                if (messages.size() == 0) {
                    lThis.setAttrErrorFlag(false);
                    lThis.setmMessages(null);
                }
                return true;
            }
        }
        if (anyMessageRemoved) {
            notePropertyMessagesChanged();
        }
        return false;
    } // clearMessage

    /**
     * Clear all messages on this property whose source id matches a source string and doesn't match an exception.
     * The message is removed if its source string starts with aSourceIdMustStart and doesn't start with any of the strings in
     * aSourceIdDoesntStart.
     * 
     * @param aSourceIdMustStart - prefix the source id of a removed message must start with
     * @param aSourceIdDoesntStart - prefixes the source id of a removed message must not start with; may be null
     * @return boolean - true if any message removed
     */
    @Override
    public boolean clearMessage(final String aSourceIdMustStart, final String[] aSourceIdDoesntStart) {
        ClipboardPropertyAPI prop = getThis();
        if (isReferringAnotherPropertyImplementation(prop)) {
            return prop.clearMessage(aSourceIdMustStart, aSourceIdDoesntStart);
        }
        ClipboardPropertyImpl lThis = (ClipboardPropertyImpl) prop;
        List messages = lThis.getmMessages();
        if (messages == null) {
            return false;
        }

        boolean deletedAtLeastOneMessage = false;

        // The size is read again on every pass because elements are removed inside the loop.
        for (int i = 0; i < messages.size(); i++) {
            final String[] currentDescr = (String[]) messages.get(i);
            if ((currentDescr[0] != null) && currentDescr[0].startsWith(aSourceIdMustStart)) {
                // We have a message that starts with aSourceIdMustStart.  We should also check that it doesn't start with any of the strings that aSourceIdDoesntStart start with.
                boolean matchesAtLeastOne = false;
                if (aSourceIdDoesntStart != null) {
                    // Stops at the first excluded prefix that matches. A message that matches any
                    // of them is kept.
                    for (int j = 0; !matchesAtLeastOne && j < aSourceIdDoesntStart.length; j++) {
                        matchesAtLeastOne = currentDescr[0].startsWith(aSourceIdDoesntStart[j]);
                    }
                }
                if (!matchesAtLeastOne) {
                    messages.remove(i);
                    // After a removal the next element moves down into slot i, so i is stepped
                    // back to check that slot again.
                    i--;
                    deletedAtLeastOneMessage = true;
                }
            }
        }

        if (deletedAtLeastOneMessage) {
            if (messages.size() == 0) {
                lThis.setAttrErrorFlag(false);
                lThis.setmMessages(null);
            }
            notePropertyMessagesChanged();
        }

        return deletedAtLeastOneMessage;
    }

    /**
     * Clear all messages on this property
     * 
     * @param aOverrideReadOnly Whether we want to override the page's read-only mode
     * @param aExternalMessages Include external messages
     */
    @Override
    void clearMessages(final boolean aOverrideReadOnly, final boolean aExternalMessages) {
        clearMessages(aOverrideReadOnly, aExternalMessages, true, false);
    }

    /**
     * @param aOverrideReadOnly - overrides property Read-Only mode if true
     * @param aExternalMessages - if true clears external messages
     * @param aConstraintMessages - if true clears messages without a source id as well
     * @param aAvoidAssociationCheck - if true force to not check property association
     */
    void clearMessages(final boolean aOverrideReadOnly, final boolean aExternalMessages, final boolean aConstraintMessages, final boolean aAvoidAssociationCheck) {
        // if this is a virtual property, return
        if (isVirtualProperty()) {
            return;
        }

        boolean anyMessageRemoved = false;
        // Get the correct property referent
        ClipboardPropertyAPI oThis = getThis(false,aAvoidAssociationCheck);
        if (isReferringAnotherPropertyImplementation(oThis)) {
            oThis.clearMessages();
            return;
        }
        ClipboardPropertyImpl lThis = (ClipboardPropertyImpl) oThis;

        List messages = lThis.getmMessages();

        // A read-only property returns before anything is cleared, unless aOverrideReadOnly is
        // set.
        if (!aOverrideReadOnly && isReadOnly()) {
            return;
        }

        // unless requested, keep messages of an external value
        if (!aExternalMessages && (lThis.getmValueIs() == 'X')) {
            return;
        }

        // Remove all "regular" error messages
        if (messages != null) {
            lThis.setmMessages(null);
            anyMessageRemoved = true;
        }

        if (!aConstraintMessages && messages != null) {
            // Remove any "constraint" error message as well
            Iterator iter = messages.iterator();
            String[] entry;

            while (iter.hasNext()) {
                entry = (String[]) iter.next();
                if (entry[0] == null) {
                    iter.remove();
                    anyMessageRemoved = true;
                }
            }

            // If there's any message left in the list (doesn't matter which kind), we're done
            if (!messages.isEmpty()) {
                return;
            }
        }

        // Remove error flag and completely clear the message list
        lThis.setAttrErrorFlag(false);

        // Only need to go recursive for values that are not simple values
        if (mInfo.getMode() != 's') {
            // Take care of any children (singular page/group)
            if (isPage()) {
                // While the value is still held as a stream, messages are cleared through the
                // stream and not through a page. A stream error is rethrown as an unchecked
                // PRRuntimeException.
                if (lThis.hasPropertyStream()) {
                    try {
                        lThis.mPropertyStream.clearMessages(false);
                    } catch (InvalidStreamError e) {
                        throw new PRRuntimeException("invalid stream error while trying to expand property \"" + mName + "\": " + e.getMessage());
                    }
                } else {
                    if (lThis.mPageValue != null) {
                        lThis.mPageValue.clearMessages();
                    }
                }
            }
            // Take care of any children (page/group in Java List mode or Clipboard List mode that represents a java list)
            else if (isList() && (!isLightweight())) {
                // Iterate over each element
                Iterator iter = iterator();
                ClipboardPropertyImpl prop = null;

                while (iter.hasNext()) {
                    // Elements are cleared with read-only overridden, so they lose their errors
                    // even on a read-only list.
                    prop = (ClipboardPropertyImpl) iter.next();
                    // override read-only to clear errors on elements
                    prop.clearMessages(true, aExternalMessages);
                }
            }
        }

        if (anyMessageRemoved) {
            notePropertyMessagesChanged();
        }

    } // clearMessages

    /**
     * Removes all error messages on this property and its descendants.
     * 
     * @param aClearEmbeddedPageMessages
     */
    void clearPageMessages(final boolean aClearEmbeddedPageMessages) {
        // if this is a virtual property, return
        if (isVirtualProperty()) {
            return;
        }
        ClipboardPropertyAPI prop = getThis();
        if (isReferringAnotherPropertyImplementation(prop)) {
            prop.clearMessages();
            return;
        }
        ClipboardPropertyImpl lThis = (ClipboardPropertyImpl) prop;

        // if this property is read only, return
        if (isReadOnly()) {
            return;
        }

        // For page-values
        if (isPage()) {
            if (lThis.mPageValue != null) {
                // Either we are not marking read-only page properties as references or this property is not a reference
                if (!ClipboardSettings.gEnableAutoPopulate || !isReferenceFlag() || !lThis.isReadOnly()) {
                    lThis.mPageValue.clearPageMessages(aClearEmbeddedPageMessages);
                }
            }
        } // for child properties - (page/group in Java List mode or Clipboard List mode that represents a java list)
        else if (checkMode() == 'L' && !isLightweight() && !isVirtualProperty()) {
            // Either we are not marking read-only page properties as references or this property is not a reference
            if (!ClipboardSettings.gEnableAutoPopulate || !isReferenceFlag() || !lThis.isReadOnly()) {
                Iterator it = iterator();

                while (it.hasNext()) {
                    ClipboardPropertyImpl prop1 = (ClipboardPropertyImpl) it.next();
                    prop1.clearPageMessages(aClearEmbeddedPageMessages);
                }
            }
        }
    } // clearPageMessages

    // reset the protected flag of this property
    @Override
    public void clearAttrProtected() {
        ClipboardPropertyAPI prop = getThis();
        if (isReferringAnotherPropertyImplementation(prop)) {
            prop.clearAttrProtected();
            return;
        }
        ClipboardPropertyImpl lThis = (ClipboardPropertyImpl) prop;

        if (isReadOnly()) {
            throw new ReadOnlyException(getReference(), getClass().getName(), "clearAttrProtected()");
        }

        lThis.setAttrProtectedFlag(false);
    } // clearAttrProtected

    /**
     * Set the specified parent of this instance in the clipboard hierarchy.
     * 
     * @param aParent The parent object of this instance in the clipboard hierarchy
     */
    @Override
    public void setParent(final ClipboardObject aParent) {
        super.setParent(aParent);

        // Once detached, the cached top-level page would belong to the old tree, so it is dropped.
        if (aParent == null) {
            // Drop the cached top-level page
            setTopLevelPageCache(null);
        }
    } // setParent

    /**
     * Invoke dictionary lookup for property definition, adding a message on mode mismatch.
     */
    @Override
    public void lookupDictionaryDefinition() {
        lookupDictionaryDefinition(true);
    } // lookupDictionaryDefinition

    public void setFeaturesApplicable(int features) {
        mFeaturesApplicable = features;
    }

    @Override
    public int getFeaturesApplicable() {
        return mFeaturesApplicable;
    }

    @Override
    public ClipboardPage getPageValueIfPresent() {
        ClipboardPropertyAPI lThis = getThis();
        if (isReferringAnotherPropertyImplementation(lThis)) {
            return lThis.getPageValue();
        }

        // Returns the page field as it is held, which may be null. For a forwarded property it
        // asks the other implementation for its page value.
        return ((ClipboardPropertyImpl) lThis).mPageValue;
    }

    /**
     * Clears the internal value of this property according to its mode. In case of list, only the lightweight column data is
     * dropped; its elements are not cleared.
     */
    @Override
    void clearInternalValue() {

        ClipboardPropertyAPI prop = getThis();
        if (isReferringAnotherPropertyImplementation(prop)) {
            prop.clearValue();
            return;
        }
        ClipboardPropertyImpl lThis = (ClipboardPropertyImpl) prop;

        // get the internal mode
        char mode = checkMode();

        // clear the internal value for mode
        switch (mode) {
        case 'G':
        case 'O':
        case 'S':
        case 'U':
        case 'g':
            lThis.mPageValue = null;
            break;
        case 'J':
            setmObjectValue(null);
            break;
        case 'L':
        case 'l':
        case 'o':
        case 'u':
        case 'y':
            if (getmLW() != null) {
                getmLW().mLightweightListColumns = null;
                getmLW().mLightweightListDefinitions = null;
            }
            break;
        case 's':
            lThis.setPropertyValue(null);
            // Special Java properties also get an empty string written through their Java setter.
            if (isSpecialJavaProperty()) {
                setJavaPropertyValue("");
            }
            break;
        default:
            break;
        }

        // The value marker and any pending stream are reset in every mode, including unknown ones.
        lThis.setmValueIs(' ');
        lThis.mPropertyStream = null;
    } // clearInternalValue

    /**
     * Adopts the given dictionary definition for this property.
     * 
     * @param aPropInfo
     * @param aIsElement
     * @param aMessageUponMismatch
     */
    protected void adoptDictionaryDefinition(ImmutablePropertyInfo aPropInfo, boolean aIsElement, boolean aMessageUponMismatch) {
        adoptDictionaryDefinition(aPropInfo, aIsElement, aMessageUponMismatch, false);
    }

    /**
     * Adopts the given dictionary definition for this property.
     * 
     * @param aPropInfo
     * @param aIsElement
     * @param aMessageUponMismatch
     * @param aAvoidKnownToUnknown
     */
    protected void adoptDictionaryDefinition(ImmutablePropertyInfo aPropInfo, boolean aIsElement, boolean aMessageUponMismatch,
            boolean aAvoidKnownToUnknown) {

        if (aPropInfo == null) {
            return;
        }

        char oldMode = mInfo.getMode();
        char newMode = aPropInfo.getEntryCode().charAt(0);

        boolean isOldModeKnown = !PropertyInfoImpl.isModeUnknown(oldMode);
        boolean isNewModeKnown = !PropertyInfoImpl.isModeUnknown(newMode);

        // The flag is set before the known-to-unknown check, so even a skipped adoption marks this
        // property as coming from the dictionary, and lookupDictionaryDefinition then returns
        // early for it.
        setFromDictionaryFlag(true);
        if (aAvoidKnownToUnknown && isOldModeKnown && !isNewModeKnown) {
            return;
        }
        if (aIsElement) {
            // adjust the given definitions mode
            switch (newMode) {
            case 'G':
            case 'L':
                newMode = 'S';
                break;
            case 'O':
            case 'o':
                newMode = 'J';
                break;
            case 'g':
            case 'l':
                newMode = 's';
                break;
            case 'y':
                newMode = 'r';
                break;
            default:
                break;
            }
            // create the definition based on the new mode
            StringBuilder sb = StringBuilderFactory.acquire(512);
            sb.append(newMode);
            sb.append(aPropInfo.getEntryCode().substring(1));
            String newEntryCode = sb.toString();
            mInfo = DictionaryCacheImpl.getPropertyInfo(newEntryCode);
            StringBuilderFactory.release(sb);
        } else {
            mInfo = (PropertyInfoAPI.I) aPropInfo;
        }

        // Ensure no property was introduced into the clipboard in an undefined mode
        // note: for simple values, compare against java property mode;
        //  for string lists, compare against java property list mode
        if (aMessageUponMismatch && (oldMode != mInfo.getMode())
        // mismatch of simple value modes should not be a considered a problem at this point
                && ((oldMode != 's') || !mInfo.isModeJavaProperty())
                && ((oldMode != 'l') || !mInfo.isModeJavaPropertyList())
                // if the original property is a page, switching to a group mode is not reported
                && isOldModeKnown && isNewModeKnown && !(PropertyInfoImpl.isModePage(oldMode) && PropertyInfoImpl.isModeGroup(mInfo.getMode()))) {
            // The message is tab-separated: code, reference, old mode name, method, new mode name,
            // text.
            String message = "WrongMode\t" + getReference() + "\t" + PropertyInfoImpl.getModeName(oldMode)
            + "\tadoptDictionaryDefinition(ImmutablePropertyInfo, boolean, boolean)\t" + getModeName()
            + "\tthe mode has been reset to match the property's definition.";
            addMessage(message);
        }

    } // adoptDictionaryDefinition

    /**
     * Dictionary lookup for property definition May carry dictionary definition into the properties, including page properties
     * 
     * @param aMessageUponMismatch Add message about mode mismatch
     */
    @Override
    void lookupDictionaryDefinition(boolean aMessageUponMismatch) {
        lookupDictionaryDefinition(aMessageUponMismatch, null);
    } // lookupDictionaryDefinition )

    void lookupDictionaryDefinition(boolean aMessageUponMismatch, ImmutablePropertyInfo aPropInfo) {
        lookupDictionaryDefinition(aMessageUponMismatch, aPropInfo, false);
    }

    /**
     * Dictionary lookup for property definition May carry dictionary definition into the properties, including page properties
     * 
     * @param aMessageUponMismatch Add message about mode mismatch
     * @param aAvoidKnownToUnkown
     */
    void lookupDictionaryDefinition(boolean aMessageUponMismatch, ImmutablePropertyInfo aPropInfo, boolean aAvoidKnownToUnkown) {

        // short circuit if this is from a dictionary already, as it would always result in no real effect ( aPropInfo can also be
        // supplied explicitly, but that still won't apply here )
        if (isFromDictionaryFlag()) {
            return;
        }

        // short circuit if there is no possibility of a useful dictionary lookup (in situations where the associated
        // parent page is not from the dictionary or when there is no parent page ), unless aPropInfo is provided
        ClipboardPageImpl parentPage = (ClipboardPageImpl) getParentPage(); // can be null
        // Without an explicit definition, a lookup is pointless when there is no parent page or
        // the parent page does not use the dictionary.
        if ((aPropInfo == null) && ((parentPage == null) || !parentPage.useDictionaryLookup())) {
            return;
        }

        // check if parent is a list or group
        ClipboardPropertyAPI parentProp = (ClipboardPropertyAPI) getParentProperty();

        if (parentProp != null && parentProp.isList()) {
            ImmutablePropertyInfo propInfo = parentProp.getPropertyInfoFromDictionary();
            // adopt definition as appropriate for elements
            adoptDictionaryDefinition(propInfo, // may be null
                    true, aMessageUponMismatch, aAvoidKnownToUnkown);
            // if we are dealing with a list in general mode, we need to transition
            // the parent to a specific mode
            if (((ClipboardPropertyImpl) parentProp).mInfo.getMode() == 'u' && !isIndistinctList()) {
                // in this scenario, the parent list can adopt this properties path in order to allow it to resolve to the specific
                // type
                ((ClipboardPropertyImpl) parentProp).setFromDictionaryFlag(false); // re-allow dictionary lookup for parent
                String sinfo = mInfo.getEntryCode().substring(1);
                StringBuilder sb = StringBuilderFactory.acquire(512);
                // if this property is a string type, then transition the parent to a string list
                if (isString()) {
                    sb.append('l');
                }
                // if this property is a page type, then transition the parent to a page list
                else if (isPage()) {
                    sb.append('L');
                } else if (checkMode() == 'r') {
                    sb.append('y');
                } else {
                    // for all other types
                    sb.append('o');
                }
                sb.append(sinfo);
                ((ClipboardPropertyImpl) parentProp).mInfo = DictionaryCacheImpl.getPropertyInfo(StringBuilderFactory.exchangeForString(sb));
            }
        } else if (parentProp != null && parentProp.isGroup()) {
            // group list
            ImmutablePropertyInfo propInfo = parentProp.getPropertyInfoFromDictionary();
            // adopt definition as appropriate for elements
            adoptDictionaryDefinition(propInfo, // may be null
                    true, aMessageUponMismatch);
            // Same rule for a group in general mode 'U': string becomes 'g', page becomes 'G',
            // anything else becomes 'O'. The element's entry code is kept after the first
            // character.
            if (((ClipboardPropertyImpl) parentProp).mInfo.getMode() == 'U' && !isIndistinctGroup()) {
                // in this scenario the parent group can adopt this properties path in order to allow it to resolve to type
                ((ClipboardPropertyImpl) parentProp).setFromDictionaryFlag(false);
                String sinfo = mInfo.getEntryCode().substring(1);
                StringBuilder sb = StringBuilderFactory.acquire(512);
                if (isString()) {
                    sb.append('g');
                } else if (isPage()) {
                    sb.append('G');
                } else {
                    sb.append('O');
                }
                sb.append(sinfo);
                ((ClipboardPropertyImpl) parentProp).mInfo = DictionaryCacheImpl.getPropertyInfo(StringBuilderFactory.exchangeForString(sb));
            }
        } else {
            // standalone page/property only case
            String parentClass = null;

            if (parentPage != null) {
                parentClass = parentPage.getClassName();
            }

            // The cached dictionary definition is preferred, and a new lookup is made only when
            // none is cached.
            if (aPropInfo == null) {
                aPropInfo = mInfoFromDictionary == null ? getPropertyInfoFromDictionary() : mInfoFromDictionary;
            }

            adoptDictionaryDefinition(aPropInfo, // may be null
                    false, aMessageUponMismatch);

            // flag "isLightweight" from dictionary definitions, if needed
            if (isList() && (parentClass != null)) {
                setIsDefinedAsLightweightFlag(getDictionary().isLightweight(parentClass, mName));
            } else {
                setIsDefinedAsLightweightFlag(false);
            }
        }

    } // lookupDictionaryDefinition

    @Override
    public boolean isLightweight() {

        // A list counts as lightweight when its first element is raw column data rather than a
        // property object. When the list is empty or null, the answer comes from the dictionary,
        // which may change this property's definition as a side effect.
        if (mListValues != null && mListValues.size() > 0) {
            return (!(mListValues.get(0) instanceof ClipboardPropertyImpl) && !(mListValues.get(0) instanceof FilteredClipboardProperty));
        } else {
            // mListValues is empty or null lookup dictionary definition
            lookupDictionaryDefinition();
            return isDefinedAsLightweightFlag();
        }
    }

    @Override
    public boolean isDefinedAsReference() {
        // The values are 'u' for not yet known, 'y' and 'n'. The early returns below give false
        // without storing an answer, so the lookup is tried again on the next call.
        if (getmIsDefinedAsReference() == 'u') {
            ClipboardPageImpl parentPage = (ClipboardPageImpl) getParentPage(); // can be null

            // short circuit if there is no possibility of a useful dictionary lookup (in situations where the associated
            // parent page is not from the dictionary or when there is no parent page)
            if (parentPage == null) {
                return false;
            }
            if (!parentPage.useDictionaryLookup()) {
                return false;
            }

            String parentClass = parentPage.getClassName();

            ClipboardPropertyAPI parentProp = (ClipboardPropertyAPI) getParentProperty();

            // Elements of a list or group take the reference setting of their parent property.
            // Other properties ask the dictionary using the parent class and property name.
            if (parentProp != null && (parentProp.isList() || parentProp.isGroup())) {
                setmIsDefinedAsReference(parentProp.isDefinedAsReference() ? 'y' : 'n');
            } else {
                setmIsDefinedAsReference(getDictionary().isReference(parentClass, mName) ? 'y'
                        : 'n');
            }
        }

        return getmIsDefinedAsReference()== 'y';
    }

    public void setIsDefinedAsReference(boolean aIsDefinedAsReference) {
        setmIsDefinedAsReference(aIsDefinedAsReference?'y':'n');
    }

    public boolean isDefinedAsRetrieveEachPageSeperately() {

        // Uses the same three-state cache as isDefinedAsReference: 'u' for unknown, then 'y' or
        // 'n', inherited from a parent list or group.
        if (getIsDefAsRetrieveEachPageSeperately() == 'u') {
            ClipboardPageImpl parentPage = (ClipboardPageImpl) getParentPage(); // can be null

            // short circuit if there is no possibility of a useful dictionary lookup (in situations where the associated
            // parent page is not from the dictionary or when there is no parent page)
            if (parentPage == null) {
                return false;
            }
            if (!parentPage.useDictionaryLookup()) {
                return false;
            }

            String parentClass = parentPage.getClassName();

            ClipboardPropertyAPI parentProp = (ClipboardPropertyAPI) getParentProperty();

            if (parentProp != null && (parentProp.isList() || parentProp.isGroup())) {
                setIsDefAsRetrieveEachPageSeperately(((ClipboardPropertyImpl) parentProp).isDefinedAsRetrieveEachPageSeperately()?'y' :'n');
            } else {
                setIsDefAsRetrieveEachPageSeperately(getDictionary().isRetrieveEachPageSeperately(parentClass, mName)?'y' :'n');
            }
        }

        return getIsDefAsRetrieveEachPageSeperately()=='y';

    }

    // Return the referenced top-level source page, if any, otherwise the property's own page value.

    @Override
    public ClipboardPage getPageValue() {
        ClipboardPage page = null;
        // Only a non-association reference to a named top-level page is resolved to that page. If
        // the source does not resolve to a page, the property's own page value is returned.
        if (isReferenceFlag() && !isDefinedAsAssociation()
                && (getmReferenceInformation() != null)
                && getmReferenceInformation().isReferringATopLevelPage()
                && !StringUtils.isBlank(getmReferenceInformation().getSourcePageName())) {
            // dereference top-level source pages
            ClipboardObject source = getmReferenceInformation().getSource(this, true, true);
            if (source != null && source instanceof ClipboardPage) {
                return (ClipboardPage) source;
            }
        }

        return (page == null ? getPageValue(false) : page);
    } // getPageValue
} // ClipboardPropertyImpl
