package com.lanritec.belvarex.data.internal.clipboard;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.dictionary.PropertyInfoAPI;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoImpl;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.PRStringFormat;
import com.lanritec.belvarex.pub.clipboard.ReadOnlyException;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.util.StringUtils;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * A clipboard property whose mode character decides whether it holds a string, page, Java object,
 * list or group. Modes start unknown ('?', or 'u' and 'U' for a list or group of unknown content).
 * The first typed read or write fixes the mode, and that step may also promote the parent
 * container.
 */
class ClipboardPropertyImpl extends ClipboardPropertyBase implements ClipboardPropertyAPI, Serializable {
    @Override
    public ClipboardPage getPageValue(boolean aAutoPopulateSource) {
        // Returns the stored page as it is, with no mode check, stream expansion or creation, so
        // this may be null. Past this point aAutoPopulateSource is always false, so lThis is
        // always getThis().
        if (aAutoPopulateSource) {
            return mPageValue;
        }
        
        ClipboardPropertyAPI lThis = aAutoPopulateSource ? this : getThis();
        
        if (checkMode() != '?' && !isPage()) {
          throw new WrongModeException(getReference(), PropertyInfoImpl.getModeName(checkMode()), getClass().getName(), "getPageValue()", "Page");
        }
        
        // A property of unknown mode becomes a page on first read. A parent list or group that is
        // still indistinct becomes 'L' or 'G'.
        if (isUnknown() && getMode() == '?') {
            setMode('S');
            ClipboardObject parent = getParent();
            
            if (parent instanceof ClipboardProperty) {
                if (((ClipboardPropertyImpl)parent).isIndistinctList()) {
                    ((ClipboardPropertyImpl)parent).setMode('L');
                } else if (((ClipboardPropertyImpl)parent).isIndistinctGroup()) {
                    ((ClipboardPropertyImpl)parent).setMode('G');
                }
            }
        }
        
        lThis.expandStream();
        
        if (lThis.isPage()) { 
            if (!(lThis instanceof ClipboardPropertyBase)) {
                return lThis.getPageValue();
            } else {
                ClipboardPropertyImpl llThis = (ClipboardPropertyImpl)lThis ;
                // The page is created on first read and stored with read-only overridden and
                // change tracking on, so even a read-only property gets a page.
                if (llThis.mPageValue == null) {
                    lThis.setValueOverride(llThis.newPage(),true, true,false,false);  //Sets the ClipboardPage object on the property
                }
            }
        }
        return (ClipboardPage)getValue('S', lThis) ;
    }

    private ClipboardPage newPage() {
        return ClipboardPageFactoryImpl.acquire(this);
    }

    @Override
    public String getStringValue(boolean aAvoidAutoChain) {
        return (String)getNativeValue(aAvoidAutoChain, ClipboardObject.DefaultValueForType.STRING);
    }
    
    @Override
    public Object getNativeValue(boolean aAvoidAutoChain, ClipboardObject.DefaultValueForType aTargetType) {
      char theMode = mInfo.getMode();
      
      // Only unknown, 's', 'r' and 'g' modes can be read this way. The exception names
      // getStringValue() even when the call came through getNativeValue.
      if (theMode != '?' && theMode != 's' && theMode != 'r' && theMode != 'g') {
          throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "getStringValue()", "String");
      }

      // Unknown mode resolves to 's', or to 'r' when the parent page reports this name as a Java
      // property. An indistinct parent becomes 'l' or 'g'.
      if (theMode == '?') {
          theMode = 's';
          ClipboardObject parent = getParent();
          if (parent instanceof ClipboardPageImpl && ((ClipboardPageImpl)parent).isJavaProperty(this.getName())) {
              theMode = 'r';
          }
          setMode(theMode);
          if (parent instanceof ClipboardProperty) {
              if (((ClipboardPropertyImpl)parent).isIndistinctList()) {
                  ((ClipboardPropertyImpl)parent).setMode('l');
              } else if (((ClipboardPropertyImpl)parent).isIndistinctGroup()) {
                  ((ClipboardPropertyImpl)parent).setMode('g');
              }
          }
      }
      expandStream();
      String theStringValue = (String)getValue('s', aAvoidAutoChain);
      if (isReferenceFlag()) {
          ClipboardPropertyAPI lThis = getThis();
          // A reference that resolves back to this property yields the default, which keeps the
          // delegation below from calling itself.
          if (Objects.equals(this, lThis)) return aTargetType.getDefaultValue();
          return lThis.getNativeValue(aAvoidAutoChain, aTargetType);
      } 

      // Blank values skip both conversion and the cache and yield the target type's default.
      if (StringUtils.isBlank(theStringValue)) return aTargetType.getDefaultValue();
      
      char type = checkType();
      
      Object cachedNativeData = theStringValue;
      if (ClipboardUtilitiesImpl.isNativeCacheSupportedForType(aTargetType.getType()) 
          && !isSpecialJavaProperty()) {
      	  cachedNativeData = getCachedNativeData(aTargetType.getType());
      	  // A null conversion result is stored as null, so it is recomputed on every call.
      	  if (cachedNativeData == null) {
              cachedNativeData = PRStringFormat.pegaToAny(type, theStringValue, mName, aTargetType.getType());
              setCachedNativeData(cachedNativeData);
      	  }
      } else {
          cachedNativeData = PRStringFormat.pegaToAny(type, theStringValue, mName, aTargetType.getType());
      }
      
      return cachedNativeData;     
    }

    @Override
    public String getStringValue() {
        return getStringValue(false);
    }

    @Override
    public String getStringValue(int aIndex, String aPropertyName) {
        if(this.checkMode() != 'L') {
            throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "getStringValue(int, String)", "Page List");
          }
          
          initContainer();
          if (isLightweight()) {
              int columnIndex = findColumnInList(aPropertyName);
              //search the column
              if (columnIndex < 0) {
                  return "";
              } else {
                  // aIndex is 1-based. An unknown column, or a row shorter than the column index,
                  // gives "" rather than an error. An out-of-range aIndex makes List.get throw.
                  String[] theRow = (String[]) getListValues().get(aIndex - 1);
                  if (columnIndex >= theRow.length) {
                      return "";
                  } else {
                      return theRow[columnIndex];
                  }
              }
          } else {
              return getPageValue(aIndex).getString(aPropertyName);
          }
      }

    @Override
    public String getMessages() {
        return ClipboardUtilitiesImpl.messageListToString(getMessageList(), true);
    }

    /**
     * Returns number of messages associated with the property.
     */
    @Override
    public int getMessageCount() {
        // Messages are counted on the resolved target; a target of another implementation answers
        // for itself.
        ClipboardPropertyAPI lThis = getThis();
      	if(isReferringAnotherPropertyImplementation(lThis))
      		return lThis.getMessageCount();
        
        List messages = ((ClipboardPropertyBase)lThis).getmMessages();
        if (messages == null) {
            return 0;
        } else {
            return messages.size();
        }
    }

    /**
     * Check whether this property has messages.
     */
    @Override
    public boolean hasMessages() {
        ClipboardPropertyAPI lThis = getThis();
      	if(isReferringAnotherPropertyImplementation(lThis))
      		return lThis.hasMessages();
        
        List messages = ((ClipboardPropertyBase)lThis).getmMessages();
        // A null list and an empty list both count as having no messages.
        return messages != null && messages.iterator().hasNext();
    }

    @Override
    public List getMessageList() {

        ClipboardPropertyAPI lThis = getThis();
      	if(isReferringAnotherPropertyImplementation(lThis))
      		return lThis.getMessageList();
        
        // Each stored message is a String[] whose element 1 is the text. Null is returned when
        // there are no messages. Otherwise a new list is built, so changes to it do not reach the
        // stored messages.
        List messages = ((ClipboardPropertyBase)lThis).getmMessages();
        if (messages == null) {
            return null;
        } else {
            // Keep only the message text of each entry.
            List newList = new LinkedList();
            int size = messages.size();
            for (int idx = 0; idx < size; idx++)
                newList.add(((String[]) messages.get(idx))[1]);
            return newList;
        }

    }

    @Override
    public String getRawMessages() {
        return ClipboardUtilitiesImpl.messageListToString(getMessageList(), false);
    }

    @Override
    public void setAttrUndefined() {
        if (isReadOnly())
            throw new ReadOnlyException(getReference(), getClass().getName(), "setAttrUndefined()");
        ClipboardPropertyAPI prop = getThis();
        if(isReferringAnotherPropertyImplementation(prop))
        	prop.setAttrUndefined();
        ((ClipboardPropertyImpl)prop).setAttrUndefinedFlag(true);
    }

    @Override
    public void setAttrProtected() {
        if (isReadOnly())
            throw new ReadOnlyException(getReference(), getClass().getName(), "setAttrProtected()");
        
        ClipboardPropertyAPI prop = getThis();
        if(isReferringAnotherPropertyImplementation(prop))
        	prop.setAttrProtected();
        ((ClipboardPropertyImpl)prop).setAttrProtectedFlag(true);
    }

    @Override
    public void setMaxLength(int aNewMaxLength) {
        mInfo = PropertyInfoBase.changeMaxLength(mInfo, aNewMaxLength);
    }

    @Override
    public void setType(char aType) {
        mInfo = mInfo.changeType(aType);
    }

    @Override
    public void setMode(char aMode) {
        char curMode = mInfo.getMode();
        
        if (curMode == aMode) return;
        
        // A mode can be set only from 'u', 'U' or '?', or from 'S' to a group mode. Setting the
        // current mode again returns early above and never throws.
        if ((curMode != 'u' && curMode != 'U' && curMode != '?') && !(curMode == 'S' && PropertyInfoBase.isModeGroup(aMode))) {
            throw new WrongModeException("Property " + getReference() + " already had mode " + getModeName() + " when method " + getClass().getName() + ".setMode(char) tried to set mode to " + PropertyInfoImpl.getModeName(aMode));
        }

        boolean isReadOnly = isReadOnly();
        
        // A list of unknown content accepts only 'l', 'L', 'y' or 'o'.
        if (checkMode() == 'u') {
            // Changing a list with unknown content?
            if (aMode != 'l' && aMode != 'L' && aMode != 'y' && aMode != 'o') {
                throw new InvalidParameterException("aMode", getClass().getName(), "setMode(char)", "list of unknown mode can only be set to a concrete list mode");
            }

            // Convert items to appropriate mode.
            char listElementMode;
            // Element modes follow the list mode: 'l' to 's', 'L' to 'S', 'y' to 'r', 'o' to 'J'.
            if (aMode == 'l') {
                listElementMode = 's';
            } else if (aMode == 'L') {
                listElementMode = 'S';
            } else if (aMode == 'y') {
                listElementMode = 'r';
            } else {
                listElementMode = 'J';
            }

            initContainer();
            Iterator iterator = mListValues.iterator();
            int index = 1;
            while (iterator.hasNext()) {
                ClipboardPropertyAPI prop = (ClipboardPropertyAPI)iterator.next();
                // With gAutoListSubscript on and target mode 'L', each element without a reference
                // gets pxListSubscript numbered from 1. Reference elements are skipped and take no
                // number, so elements [page, reference, page] get 1 and 2. Unlike groups, the
                // subscript is written before the element's mode changes.
                if (gAutoListSubscript && aMode == 'L' && !prop.hasReference()) {
                    ((ClipboardPageBase)prop.getPageValue()).putStringOverride("pxListSubscript",
                            Integer.toString(index),
                            isReadOnly,
                            true,
                            !isReadOnly,
                            false,
                            false);
                    index++;
                }
                prop.setMode(listElementMode);
            }
        } else if (checkMode() == 'U') {
            // Changing a group with unknown content?
            if (aMode != 'g' && aMode != 'G' && aMode != 'O') {
                throw new InvalidParameterException("aMode", getClass().getName(), "setMode(char)", "group of unknown mode can only be set to a concrete group mode");
            }

            // Convert items to appropriate mode.
            char groupElementMode;
            // Groups have no 'y' form; elements become 's', 'S' or 'J' for 'g', 'G' or 'O'.
            if (aMode == 'g') {
                groupElementMode = 's';
            } else if (aMode == 'G') {
                groupElementMode = 'S';
            } else {
                groupElementMode = 'J';
            }

            initContainer();
            if (mPageValue != null) {
                Iterator iterator = mPageValue.values().iterator();
                while (iterator.hasNext()) {
                    ClipboardPropertyAPI prop = (ClipboardPropertyAPI)iterator.next();
                    prop.setMode(groupElementMode);
                    // For a page group, each element page gets pxSubscript set to the element's
                    // own name.
                    if (aMode == 'G') {
                        ((ClipboardPageBase)prop.getPageValue()).putStringOverride("pxSubscript",
                                prop.getName(),
                                isReadOnly,
                                true,
                                !isReadOnly,
                                false,
                                false);
                    }
                }
            }
        }

        // Any other character throws, but only after the conversions above have run. For a current
        // mode of 'u' or 'U', those conversions already restrict aMode to modes in this list.
        switch (aMode) {
        case '?':
        case 'G':
        case 'J':
        case 'L':
        case 'O':
        case 'S':
        case 'U':
        case 'g':
        case 'l':
        case 'o':
        case 'r':
        case 's':
        case 'u':
        case 'y':
            // Once this mode is stored, a parent still of unknown list or group mode is promoted
            // to match. 'J' gives 'o' or 'O', 'S' gives 'L' or 'G', and 's' gives 'l' or 'g'. 'r'
            // gives 'y' for a list only; a group stays unknown.
            mInfo = mInfo.changeMode(aMode);

            ClipboardPropertyAPI parentProp = (ClipboardPropertyAPI)getParentProperty();

            if (parentProp != null) {
                boolean isUnknownList = false;
                boolean isUnknownGroup = false;
                if (parentProp.checkMode() == 'u') {
                    isUnknownList = true;
                } else if (parentProp.checkMode() == 'U') {
                    isUnknownGroup = true;
                }
                if (isUnknownList || isUnknownGroup) {
                    switch (aMode) {
                    case 'J':
                        if (isUnknownList) {
                            parentProp.setMode('o');
                        } else {
                            parentProp.setMode('O');
                        }
                        break;
    
                    case 'S':
                        if (isUnknownList) {
                            parentProp.setMode('L');
                        } else {
                            parentProp.setMode('G');
                        }
                        break;
    
                    case 'r':
                        if (isUnknownList) {
                            parentProp.setMode('y');
                        }
                        break;
    
                    case 's':
                        if (isUnknownList) {
                            parentProp.setMode('l');
                        } else {
                            parentProp.setMode('g');
                        }
                        break;
    
                    default:
                        break;
                    }
                }
            }

            // Runs after the new mode is stored, so the container is set up for that mode.
            initContainer();

            return;

        default:
            throw new InvalidParameterException("aMode", getClass().getName(), "setMode(char)", "value must be a PropertyInfo.MODE_* constant");
        }
    }

    @Override
    public boolean setValueOverride(Object aValue, boolean aOverrideReadOnly, boolean aTrackChange, boolean aClearMessages, boolean aSetJavaWrapper) {
        return setValueOverride(aValue, null, aOverrideReadOnly, aTrackChange, aClearMessages, aSetJavaWrapper);
    }

    @Override
    public boolean setValueOverride(Object aValue, Object aNativeValue, boolean aOverrideReadOnly, boolean aTrackChange, boolean aClearMessages, boolean aSetJavaWrapper) {
        return setValueOverride(aValue, aNativeValue, aOverrideReadOnly, aTrackChange, aClearMessages, aSetJavaWrapper, false);
    }
    
    public boolean setValueOverride(Object aValue, 
                                    Object aNativeValue, 
                                    boolean aOverrideReadOnly, 
                                    boolean aTrackChange, 
                                    boolean aClearMessages, 
                                    boolean aSetJavaWrapper,
                                    boolean aIsClasslessPage)
    {
        ClipboardPropertyAPI lThis = getThis(false, false); // i.e. without init
        
        // A null value clears the property instead of setting it, before the read-only check
        // below. Only the local clearValue receives aOverrideReadOnly.
        if (aValue == null) {
            
            if (isReferringAnotherPropertyImplementation(lThis))
            {
                lThis.clearValue();
                return true;
            }
            // Just use the underlying implementation (by casting)
            ((ClipboardPropertyImpl)lThis).clearValue(aOverrideReadOnly);
            return true;
        }
        
        if (!aOverrideReadOnly && lThis.isReadOnly())
        {
            throw new ReadOnlyException(getReference(),
                    getClass().getName(),
                    "setValueOverride(Object)");
        }

        // Is the property in an undetermined state?
        char theMode = mInfo.getMode();
        // An unknown mode is resolved from the dictionary before the value's class decides how it
        // is stored.
        if (PropertyInfoImpl.isModeUnknown(theMode)) {
            lookupDictionaryDefinition();
            theMode = checkMode();
        }
        
        // If the property refers to another property implementation, delegate to it
        if (isReferringAnotherPropertyImplementation(lThis))
        	return lThis.setValueOverride(aValue, aNativeValue, aOverrideReadOnly,
                aTrackChange, aClearMessages, aSetJavaWrapper);

        // Java-object storage is tried first and reports false unless the mode is 'J'. Only then
        // is the value stored as a String or a page; any other class throws.
        if (!setObjectValueOverride(aValue, aNativeValue, aOverrideReadOnly,
                aTrackChange, aClearMessages, theMode)) {
            if (aValue instanceof String) {
                setStringValueOverride((String)aValue, aNativeValue, 
                        aOverrideReadOnly, aTrackChange, aClearMessages, theMode) ;
            } 
            else if (aValue instanceof ClipboardPage) {
                setClipboardValueOverride((ClipboardPage)aValue, 
                        aOverrideReadOnly, aTrackChange, aClearMessages, aSetJavaWrapper, 
                        aIsClasslessPage, theMode);
            } else {
                throw new InvalidParameterException("aValue",
                        getClass().getName(),
                        "setValueOverride(Object)",
                        "class \"" + aValue.getClass().getName() + "\" does not match " +
                        "mode \"" + getModeName() + "\" of property \"" + getReference() + "\"");
            }
         }
        
        return true;
    }

    private void setJavaObjectValue(Object aValue, boolean aClearMessages, boolean aOverrideReadOnly) {
        // Messages are cleared before the new object is stored.
        if (aClearMessages) {
            clearMessages(aOverrideReadOnly, true);
        }

        setmValueIs('I');
        setmObjectValue(aValue);
    }

    protected boolean setObjectValueOverride(Object aValue, 
                                   Object aNativeValue, 
                                   boolean aOverrideReadOnly, 
                                   boolean aTrackChange, 
                                   boolean aClearMessages, 
                                   char theMode) 
    {
        boolean isJavaSet = false;
        
        // a value of unknown mode that is neither a String nor a page becomes a Java object
        if (theMode =='?' && !(aValue instanceof String) && !(aValue instanceof ClipboardPage)) {
            theMode = 'J';
            setMode(theMode);
        }
        
        ClipboardPropertyImpl lThis = getThisLocal(theMode);
        
        // Read-only is checked on both this property and the resolved target.
        if (!aOverrideReadOnly
            && (isReadOnly() || lThis.isReadOnly())) 
        {
            throw new ReadOnlyException(getReference(),
                            getClass().getName(),
                            "setValueOverride(Object)");
        }
        
        if (theMode == 'J') {  // Java                
            isJavaSet = true;
            setJavaObjectValue(aValue, aClearMessages, aOverrideReadOnly);
            String oldValue = null;
            
            if (isString())
                oldValue = (String)getValue('s', true);
            
            lThis = (ClipboardPropertyImpl)getThis(false, theMode != 'S' && theMode != 'L' );
            // A change is recorded only when both the caller and the current thread ask for
            // tracking.
            lThis.noteChangeToValue(aTrackChange  && threadTrackChanges(),
                    oldValue, false);
        } 
     
     return isJavaSet;
    }

	private ClipboardPageImpl mPageValue;

	PropertyInfoAPI.I mInfo;
}
