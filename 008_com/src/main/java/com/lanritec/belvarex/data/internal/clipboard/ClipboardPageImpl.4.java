package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.StorageStream;
import com.lanritec.belvarex.data.internal.dictionary.DictionaryCacheImpl;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.clipboard.PRObjectWrapperExtended;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.clipboard.ReadOnlyException;
import com.lanritec.belvarex.pub.clipboard.UnmodifiablePropertyException;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class ClipboardPageImpl extends ClipboardPageBase implements ClipboardPageAPI, com.lanritec.belvarex.pub.clipboard.ClipboardPage {

  private static final LogHelper oLog = new LogHelper(ClipboardPageImpl.class);

  /**
   * Setting /Compatibility/UseBug12531, default true. When false, property names are always
   * validated even if the caller asks to skip the check.
   */
  public static final boolean gUseBug12531 = PREngineProvider.getExec().getSettings().getAsBoolean("/Compatibility/UseBug12531", true);

  HashMap mContent;

  StorageStream mActivePropertyStream;

  /**
   * Setting alerts/streamOverwritten/enabled, default false. When true, writes to pxHTMLStream are
   * checked for overwriting an existing value.
   */
  protected static boolean oPega0031Enabled = PREngineProvider.getExec().getSettings().getAsBoolean("alerts/streamOverwritten/enabled", false);

  private boolean isAnExistingProperty(ClipboardPropertyImpl existingProperty){
    return (existingProperty != null);
  }

  /**
   * 
   * @param aReference
   * @param aProperty
   * @param aTrackChange
   * @param aFromStorageForm
   * @param aBypassNewReadOnly
   * @param aSkipValidIdentifierCheck
   * @param aPutInWrapperIfNeeded - whether the property is also sent to the PRObjectWrapper of a special Java page
   * @param isAtomic - if true, means aReference is atomic
   */
  void putNewProp(
                  String aReference,
                  ClipboardProperty aProperty,
                  boolean aTrackChange,
                  boolean aFromStorageForm,
                  boolean aBypassNewReadOnly,
                  boolean aSkipValidIdentifierCheck,
                  boolean aPutInWrapperIfNeeded,
                  boolean isAtomic)
  {
    // A null property is rejected before any state change.
    if (aProperty == null) {
      throw new InvalidParameterException("aProperty", getClass().getName(), "put(String, ClipboardProperty, boolean, boolean, boolean)", "cannot be null." + "  page: " + getReference());
    }

    ClipboardPropertyBase putProperty = ((ClipboardPropertyBase) aProperty);

    String propName;

    // Storage-form and atomic references are taken verbatim. Otherwise a null name marks a path
    // reference.
    if (aFromStorageForm || isAtomic) {
      propName = aReference;
    }
    else {
      propName = PropertyReferenceImpl.getNameIfAtomic(aReference); // null means non-atomic and we get path name
    }

    char groupType = getGroup();

    boolean aForbidReadOnly = true;

    // The read-only check runs before any state changes. aBypassNewReadOnly lets internal callers
    // write into a read-only page.
    if (!aBypassNewReadOnly && isReadOnly() && aForbidReadOnly) {
      throw new ReadOnlyException(getReference(), getClass().getName(), "put(String, ClipboardProperty, boolean, boolean, boolean)");
    }

    if (propName == null) { // non-atomic reference
      // Path references are resolved by PropertyReference, which walks or creates intermediate
      // pages. None of the checks below run for them in this method.
      PropertyReference.I ref = PropertyReferencePoolImpl.get(aReference);
      ref.put(this, putProperty);
    }
    else {

      // Check to make sure property mode is compatible with page definition
      if (!aFromStorageForm) {
        // Mode 'r' is rejected unless the property is pxObjClass or the page extends the embed
        // Java class.
        if (!propName.equals("pxObjClass") && !extendsEmbedJavaClass()) {
          char propMode = putProperty.getMode();
          if (propMode == 'r') {
            throw new WrongModeException(putProperty.getReference(), putProperty.getModeName(), getClassName(), "put(String, ClipboardProperty, boolean, boolean, boolean)", "any non-" + PropertyInfoImpl.getModeName('r'));
          }
        }

        // Group-type checks are skipped when the group type is '?' or the property mode is still
        // unknown. A page group ('G') accepts pages or strings but never a group; a string group
        // ('g') accepts only strings.
        if (groupType != '?' && !putProperty.isUnknown()) {

          if (groupType == 'G') {
            if (putProperty.isGroup()) {
              throw new WrongModeException(putProperty.getReference(), putProperty.getModeName(), getClass().getName(), "put(String, ClipboardProperty, boolean, boolean, boolean)", "Page", getReference() + " is a Page Group");
            }
            if (!putProperty.isPage() && !putProperty.isString()) {
              throw new WrongModeException(aProperty.getReference(), aProperty.getModeName(), getClass().getName(), "put(String, ClipboardProperty, boolean, boolean, boolean)", "Page", getReference() + " is a Page Group");
            }
          }
          else if (groupType == 'g') {
            if (!putProperty.isString()) {
              throw new WrongModeException(putProperty.getReference(), putProperty.getModeName(), getClass().getName(), "put(String, ClipboardProperty, boolean, boolean, boolean)", "String", getReference() + " is a String Group");
            }
          }
        }
      }

      ClipboardPropertyImpl existingProperty = null;

      if (!aFromStorageForm) {
        existingProperty = (ClipboardPropertyImpl) expand(propName);

        // is it the same property reference in the hashmap?
        if(isAnExistingProperty(existingProperty)) {
          // The identical object is already stored under this name, so the method returns before
          // any tracking or stream updates.
          if(putProperty.equals(existingProperty)) {
            return;
          }
          else if (isSynchronized()) {
            existingProperty.mimic(aProperty);
            putProperty = existingProperty;
          }
          else {
            // A reserved, non-empty property can only be "re-put" with an equal string value,
            // which is a silent no-op; anything else throws unless aBypassNewReadOnly is set. A
            // protected property throws even with the bypass.
            if (existingProperty.hasAccessReserved() && !existingProperty.isEmpty() && !aBypassNewReadOnly) {
              if (existingProperty.isString() && putProperty.isString() && existingProperty.getStringValue().equals(putProperty.getStringValue())){
                return;
              }else{
                throw new UnmodifiablePropertyException(existingProperty.getReference(), getClass().getName(), "put(String, ClipboardProperty, boolean, boolean, boolean)", "existing property is reserved");
              }
            }
            else if ((existingProperty.hasAttrProtected())) {
              throw new UnmodifiablePropertyException(existingProperty.getReference(), getClass().getName(), "put(String, ClipboardProperty, boolean, boolean, boolean)", "existing property is protected");
            }
          }
        }
      }

      // set the property in the hashmap
      if (putProperty.getParent() == null) {
        // A property read from storage form already carries its name, so it is renamed only for
        // ordinary puts. Only a parentless property is stored in mContent here.
        if(!aFromStorageForm){
          putProperty.setName(propName, false, false, aSkipValidIdentifierCheck);
        }
        putProperty.setParent(this);
        mContent.put(propName, putProperty);
      }

      if(existingProperty != null){
        existingProperty.setParent(null);
      }

      // The top-level page cache is pushed into the inserted property so its subtree points at
      // this page's top level.
      putProperty.setTopLevelPageCache(getCachedTopLevelPage(), true);

      // The mode is resolved before the property reaches the wrapper, so the wrapper never sees
      // '?'.
      if (isSpecialJavaPage()) {
        // Resolve the mode only if it is still unknown '?'
        if (putProperty.checkMode() == '?') {
          putProperty.getMode();
        }

        if (aPutInWrapperIfNeeded) {
          // The wrapper receives the caller's original reference, not the parsed name.
          addToWrapper(aReference, putProperty, aTrackChange, aBypassNewReadOnly);
        }

      }

      // Do all the fancy extra things associated with insertion
      // like fixing up parent links, subscripts, and storage streams.

      boolean isInstanceClassName = "pxObjClass".equals(propName);
      if (isInstanceClassName) {
        // Store the class as a shortcut for getClassName.
        if (putProperty.checkMode() == 's') {
          // The class name is cached only when pxObjClass is a single string value ('s').
          setClassName(putProperty.getStringValue());
        }
      }

      boolean isPageList = (groupType == 'L');
      boolean isPageGroup = (groupType == 'G');
      // Each embedded page of a page group or page list gets a string property holding its key.
      // Example: putting entry "Home" into a group adds pxSubscript = "Home" to that page.
      // pxListSubscript is added only when gAutoListSubscript is on.
      if (!isInstanceClassName && (isPageGroup || isPageList)) {
        ClipboardPropertyAPI subscriptProp = (ClipboardPropertyAPI) ClipboardPropertyFactory.acquire(this, 's', 0);
        subscriptProp.setValueOverride(propName, true, aTrackChange, true, false);
        if (isPageGroup) {
          ((ClipboardPropertyImpl) subscriptProp).setName("pxSubscript", false, true);
          ((ClipboardPageImpl) putProperty.getPageValue()).put(true, "pxSubscript", subscriptProp, aTrackChange, false, true, false, aPutInWrapperIfNeeded); // add pxSubscript
        }
        else if (gAutoListSubscript && isPageList) {
          ((ClipboardPropertyImpl) subscriptProp).setName("pxListSubscript", false, true);
          ((ClipboardPageImpl) putProperty.getPageValue()).put(true, "pxListSubscript", subscriptProp, aTrackChange, false, true, false, aPutInWrapperIfNeeded); // add pxListSubscript
        }
      }

      // Record a property has been added if needed for creating protocol entry.
      // If we are getting the property from storage we don't need to record it.
      if (!aFromStorageForm) {
        trackChangeForAJAXStreams(putProperty);

        // A replacement updates the stream's reference to the property; a brand-new property is
        // announced to the active stream instead.
        if(existingProperty != null) {
          // when we're updating from existing to aProperty, update the property stream reference if there is one.
          putProperty.trackChangesForStorageStream(this, false);
        }
        else {
          if (mActivePropertyStream != null) {
            mActivePropertyStream.notePropertyAdded(propName, putProperty);
          }
        }
      }

      // this has to be last
      putProperty.setIsReadOnly(isReadOnlyFlag());
      putProperty.setAsSpecialJavaProperty(isSpecialJavaPage());
    }

  }

  /**
   * Add the pair [aReference, putProperty] to its Wrapper
   * 
   * @param aReference
   * @param putProperty
   * @param aTrackChange whether the change is tracked
   * @param aBypassReadOnly read only properties in the wrapper
   */
  private void addToWrapper(String aReference, ClipboardPropertyAPI putProperty, boolean aTrackChange, boolean aBypassReadOnly) {
    // Properties not flagged special-Java are never sent to the wrapper.
    if (!putProperty.isSpecialJavaProperty()) {
      return;
    }

    // If necessary, we also update the wrapper's info
    PRObjectWrapper thisWrapper = getAttachedJavaObject();
    // Only a PRObjectWrapperExtended can accept puts. Any other wrapper, or no wrapper, leaves
    // this a no-op.
    if (thisWrapper != null && thisWrapper instanceof PRObjectWrapperExtended) {
      if (oLog.isDebugEnabled()) {
        oLog.debug("Sending content into Wrapper " + getReference());
      }
      PRThread thread = getThread();
      PublicAPI tools = null;
      boolean isExecutableCreated = false;
      try {
        if (thread != null) {
          tools = thread.getPublicAPI();
          if (tools == null) {
            // Without a PublicAPI on the thread, an executable is obtained from the session. Only
            // one obtained this way is popped in finally.
            tools = PREngineProvider.getSession().getExecutableInstance((IPRThread) thread);
            isExecutableCreated = true;
          }
        }
        // The special-Java flag is cleared only for the duration of prPut, and the finally block
        // always restores it, even when prPut throws.
        putProperty.setAsSpecialJavaProperty(false);
        ((PRObjectWrapperExtended) thisWrapper).prPut(tools, aReference, putProperty, aTrackChange, aBypassReadOnly);
      } catch (PRRuntimeException ex) {
        // PRRuntimeException passes through unchanged. Any other exception is wrapped with this
        // page's reference.
        throw ex;
      } catch (Exception ex) {
        throw new PRRuntimeException("exception caught while sending content to wrapper for Special Java Page " + getReference() + ".  Message: " + ex.getMessage(), ex);
      } finally {
        if (isExecutableCreated && tools != null) {
          ((IExecutable) tools).pop();
        }
        putProperty.setAsSpecialJavaProperty(true);
      }
    }
  }

  /**
   * Cascade the top level page down in the page hierarchy as necessary
   */
  void setTopLevelPageCache(ClipboardPage aTopLevelPage) {
    setCachedTopLevelPage(aTopLevelPage);

    // With null or empty content, only this page's own cache is set. Non-ClipboardPropertyImpl
    // entries are skipped.
    if (mContent != null && mContent.size() > 0) {
      Iterator it = mContent.keySet().iterator();
      Object key;
      ClipboardPropertyAPI prop;
      while (it.hasNext()) {
        key = it.next();
        prop = (ClipboardPropertyAPI) mContent.get(key);
        if (prop != null && prop instanceof ClipboardPropertyImpl) {
          ((ClipboardPropertyImpl) prop).setTopLevelPageCache(aTopLevelPage, true);
        }
      }
    }
  }

  /**
   * "Tell all direct subproperties that they're about to be tracked". Just
   * the immediate properties of this page are tracked here.
   */
  @Override
  void trackAllFirstLevelProperties() {
    ClipboardPage topLevelPage = getTopLevelPage("Code-");
    
    // Nothing is tracked for groups or when getTopLevelPage returns null.
    if (topLevelPage != null && !isGroup()) {
      // If it's a page, tell every property that it's about to be tracked.

      Collection<ClipboardPropertyBase> keys = mContent.values();
      // copy of the values is needed since modifying mContent is allowed while tracking
      ClipboardPropertyBase[] keyvalues = keys.toArray(new ClipboardPropertyBase[keys.size()]);
      for (ClipboardPropertyBase prop : keyvalues) {
        if (prop != null) {
          prop.trackChange(null,this, null, null);
        }
      }
    }    
  }


  @Override
  public void putPage(String aReference, ClipboardPage aValue) {

    if (aReference == null) {
      throw new InvalidParameterException("aReference", getClass().getName(), "putPage(String, ClipboardPage)", "cannot be null." + "  page: " + getReference());
    }

    String pageName = PropertyReferenceImpl.getNameIfAtomic(aReference);

    if (pageName != null) {
      // Trailing spaces are trimmed, so "Cust " and "Cust" name the same page.
      pageName = PropertyReferenceImpl.trimTrailingSpaces(pageName);
      ClipboardPropertyImpl page = (ClipboardPropertyImpl) expand(pageName);
      // A missing page property is created in mode 'S' and attached before its value is set.
      if (page == null) {
        page = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire(this, 'S');
        page.setName(pageName);
        put(page, false);
      }
      page.setValue(aValue);
    }
    else {
      PropertyReference.I pageRef = PropertyReferencePoolImpl.get(aReference);
      pageRef.put(this, aValue);
    }
  }

  /**
   * Add a property to the Clipboard page. Will create intermediate pages if needed.
   * 
   * @param aReference a reference to a property to be added to the clipboard (pxRefObjectKey or D_pxRefObjectKey.pyName)
   * @param aValue the value to be set as text in the property
   * 
   */
  @Override
  public void putString(String aReference, String aValue) {
    putString(aReference, aValue, false);
  }

  /**
   * Add a property to the Clipboard page. Will create intermediate pages if needed.
   * 
   * @param aReference a reference to a property to be added to the clipboard (pxRefObjectKey or D_pxRefObjectKey.pyName)
   * @param aValue the value to be set as text in the property
   * @param aAtomicName if true, means aReference is an atomic name even if it could be considered a more complex path name
   * 
   */
  @Override
  public void putString(String aReference, String aValue, boolean aAtomicName) {
    // Defaults: no read-only override, messages cleared, changes tracked, identifier validated.
    putStringOverride(aReference, aValue, false, true, true, false, aAtomicName);
  }

  /**
   * Add a property to the Clipboard page. Will create intermediate pages if needed.
   * Skips the property name validity check.
   * 
   * @see putStringOverride(String aReference, String aValue, boolean aOverrideReadOnly, boolean aClearMessages, boolean aTrackChanges, boolean aSkipValidIdentifierCheck)
   * @param aReference a reference to a property to be added to the clipboard (pxRefObjectKey or D_pxRefObjectKey.pyName)
   * @param aValue the value to be set as text in the property
   */
  @Override
  public void putStringNoIdentifierCheck(String aReference, String aValue) {
    // Same defaults as putString, but the identifier check is skipped.
    putStringOverride(aReference, aValue, false, true, true, true);
  }

  /**
   * Add a property to the Clipboard page. Will create intermediate pages if needed.
   * Skips the property name validity check.
   * 
   * @see putStringOverride(String aReference, String aValue, boolean aOverrideReadOnly, boolean aClearMessages, boolean aTrackChanges, boolean aSkipValidIdentifierCheck)
   * @param aReference a reference to a property to be added to the clipboard (pxRefObjectKey or D_pxRefObjectKey.pyName)
   * @param aValue the value to be set as text in the property
   * @param aForceBlank  to force the creation of a blank property that might not be needed
   */
  @Override
  public void putStringNoIdentifierCheck(String aReference, String aValue, boolean aForceBlank) {
    putStringOverride(aReference, aValue, false, true, true, true, false, aForceBlank);
  }

  /**
   * 
   * @see putStringOverride(String aReference, String aValue, boolean aOverrideReadOnly, boolean aClearMessages, boolean aTrackChanges, boolean aSkipValidIdentifierCheck)
   */
  @Override
  void putStringOverride(String aReference, String aValue, boolean aOverrideReadOnly, boolean aClearMessages, boolean aTrackChanges, boolean aSkipValidIdentifierCheck) {
    putStringOverride(aReference, aValue, aOverrideReadOnly, aClearMessages, aTrackChanges, aSkipValidIdentifierCheck, false);
  }

  @Override
  public void putStringOverride(String aReference, String aValue, boolean aOverrideReadOnly, boolean aClearMessages, boolean aTrackChanges, boolean aSkipValidIdentifierCheck, boolean aAtomicName) {
    putStringOverride(aReference, aValue, aOverrideReadOnly, aClearMessages, aTrackChanges, aSkipValidIdentifierCheck, aAtomicName, false);
  }

  public void putStringOverride(String aReference, String aValue, boolean aOverrideReadOnly, boolean aClearMessages, boolean aTrackChanges, boolean aSkipValidIdentifierCheck, boolean aAtomicName, boolean aForceBlank) {

    if (aReference == null) {
      throw new InvalidParameterException("aReference", getClass().getName(), "putString(String, String)", "cannot be null." + "  page: " + getReference());
    }

    String propName = null;
    if (aAtomicName) {
      propName = aReference;
    }
    else {
      propName = PropertyReferenceImpl.getNameIfAtomic(aReference);
    }
    if (propName != null) { // are we complex? no.
      propName = PropertyReferenceImpl.trimTrailingSpaces(propName);
      // Direct map lookup; properties held only in the stream are not found here.
      ClipboardPropertyImpl prop = (ClipboardPropertyImpl) mContent.get(propName);

      // A name missing from mContent may still live in the Java object or its wrapper, so it is
      // fetched through getProperty before a new property is created.
      if (prop == null && (isJavaProperty(propName) || (isSpecialJavaProperty(propName) && containsKeyInWrapper(propName)))) {
        // the property may live in the Java object or its wrapper
        prop = (ClipboardPropertyImpl) getProperty(aReference);
      }

      // pzStatus is handled before every read-only and stream check and always writes with
      // read-only overridden.
      if (setIfpzStatus(aValue, aClearMessages, propName, prop)) {
        return;
      }

      if (prop == null) {
        // The old stream value feeds change tracking and the overwrite alert.
        String oldValue = returnOldValueFromStream(propName);

        if (ClipboardPageImpl.oPega0031Enabled) {
          if (propName.equals("pxHTMLStream")) generateOverwriteAlertIfNecessary(this, oldValue, aValue, oLog);
        }

        // Null when change tracking is off or no declarative rules involve the property.
        Collection varDescCollection = getVarDescCollection(propName, oldValue, aValue, aTrackChanges);

        // A real property is created here only when declaratives are involved; otherwise the value
        // goes straight into the stream.
        prop = expandIfInvolvedInDeclaratives(propName, aValue, varDescCollection, aOverrideReadOnly, aSkipValidIdentifierCheck);

        if (prop == null) {
          boolean updatedInStream = updatePropertyInStream(aReference, propName, aValue, oldValue, aForceBlank, aOverrideReadOnly, aSkipValidIdentifierCheck);
          // if the value was NOT updated in a stream, we need to create the
          // property
          if (!updatedInStream) {

            // The property is created only when the stream did not take the value.
            prop = expandPropertyInStream(aReference, aValue, aOverrideReadOnly, aSkipValidIdentifierCheck, aForceBlank, propName, oldValue);
          }

          // keep the cached class name in step
          if (propName.equals("pxObjClass")) {
            setClassName(aValue);
          }

          if (isSpecialJavaPage()) {
            // On a special Java page, the property is re-read so the value is set on what
            // getProperty returns.
            prop = (ClipboardPropertyImpl) getProperty(propName);
          }
        }

        if (prop != null) {
          prop.setValueOverride(aValue, aOverrideReadOnly, false, aClearMessages, true);
          // Change tracking is finished only after the new value is set.
          if (varDescCollection != null) {
            prop.finishChangeTracking(varDescCollection, this, null);
          }
        }
      }
      else {

        if (ClipboardPageImpl.oPega0031Enabled) {
          if (propName.equals("pxHTMLStream")) generateOverwriteAlertIfNecessary(this, prop.getRawStringValue(), aValue, oLog);
        }

        prop.setValue(aValue, aClearMessages, aOverrideReadOnly);
      }
    }
    else {
      PropertyReference.I propRef = PropertyReferencePoolImpl.get(aReference);
      propRef.put(this, aValue);
    }

  }

  /**
   * Get value from property stream
   */
  private String returnOldValueFromStream(String aPropName) {

    String oldValue = null;
    if (mActivePropertyStream != null) {
      oldValue = mActivePropertyStream.getStringValue(aPropName, null);
    }
    return oldValue;
  }

  /**
   * Sets pzStatus directly, bypassing the read-only check.
   *
   * @return true if propName is pzStatus and was set, false otherwise.
   */
  private boolean setIfpzStatus(String aValue, boolean aClearMessages, String propName, ClipboardPropertyImpl aProp) {
    if (propName.equals("pzStatus")) {
      if (aProp == null) {
        // create the pzStatus property
        aProp = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire(this);
        aProp.setName(propName, false, true);
        put(true, propName, (ClipboardProperty) aProp, false, false, true, false, true);
      }
      // set the pzStatus code
      aProp.setValueOverride(aValue, true, false, aClearMessages, false);

      return true;
    }
    return false;
  }

  /**
   * Expand a property and returns it.
   */
  private ClipboardPropertyImpl expandPropertyInStream(String aReference, String aValue, boolean aOverrideReadOnly, boolean aSkipValidIdentifierCheck, boolean aForceBlank, String propName, String oldValue) {
    ClipboardPropertyImpl prop = null;
    if (aForceBlank || ClipboardUtilitiesImpl.shouldWritePropertyToStream(this, aValue)) {

      if (aOverrideReadOnly != true && isReadOnly()) {
        throw new ReadOnlyException(getReference(), getClass().getName(), "putString(String, String)");
      }

      if (aValue == null || !aValue.equals(oldValue) || (mActivePropertyStream != null && mActivePropertyStream.getPropertyMessages(propName, true) != null)) {
        // expand() may already place the property in mContent
        expand(propName);
        prop = (ClipboardPropertyImpl) mContent.get(propName);
        if (prop == null) {
          prop = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire(this, 's');
          put(propName, prop, false, false, aOverrideReadOnly, false, true);
        }
      }
    }
    return prop;
  }

  /**
   * Try to update a property in the stream.
   *
   * @param propName the property that has been modified.
   * @param aValue the new value to be set
   * @return true if an update has been done, false otherwise.
   */
  private boolean updatePropertyInStream(String aReference, String propName, String aValue, String oldValue, boolean aForceBlank, boolean aOverrideReadOnly, boolean aSkipValidIdentifierCheck) {
    if (aForceBlank || ClipboardUtilitiesImpl.shouldWritePropertyToStream(this, aValue)) {
      if (aOverrideReadOnly != true && isReadOnly()) {
        throw new ReadOnlyException(getReference(), getClass().getName(), "putString(String, String)");
      }

      // When the new value equals the value already in the stream and the stream holds no messages
      // for it, nothing is written and false is returned; expandPropertyInStream applies the same
      // test, so putting "A" over a stored "A" changes nothing.
      if (aValue == null || !aValue.equals(oldValue) || (mActivePropertyStream != null && mActivePropertyStream.getPropertyMessages(propName, true) != null)) {
        // no need to create the property, try to update the stream
        String attr = null;
        char streamMode;
        if (!propName.equals("pxObjClass")) {
          // pxObjClass skips both the identifier check and dictionary adjustment. For other names
          // the check is skipped only when gUseBug12531 is true and the caller asked to skip it.
          if ((!gUseBug12531 || !aSkipValidIdentifierCheck) && !PropertyReferenceImpl.isValidIdentifier(propName)) {
            throw new InvalidReferenceException(aReference, "invalid property name: '" + propName + "'");
          }

          if (mActivePropertyStream != null) {
            attr = mActivePropertyStream.getAttribute(propName);
          }
          PropertyInfoImpl propInfo = null;
          // The attribute recorded in the stream takes precedence. The class dictionary is
          // consulted only when the stream gives no usable entry.
          if (attr != null) {
            String entryCode = PropertyInfoBase.getEntryCodeFromAttribute(attr);
            propInfo = DictionaryCacheImpl.getPropertyInfo(entryCode);
          }
          if (propInfo == null) {
            Dictionary dict = getDictionary();
            if (dict != null) {
              propInfo = (PropertyInfoImpl) dict.getImmutablePropertyInfo(getClassName(), propName);
            }
          }

          if (propInfo != null) {
            if (attr == null) {
              attr = PropertyInfoImpl.getSimpleAttributeForEntryCode(propInfo.getEntryCode());
            }
            // The dictionary info may adjust the value before it is stored, so the stream can hold
            // a different string than the caller passed.
            aValue = (String) propInfo.adjustValue(aValue, this, propName, null);
          }
        }

        if (attr == null) {
          // Fallback attribute when neither the stream nor the dictionary supplies one.
          attr = "@Z:s?N"; // UNKNOWN
        }

        // The stream is created on first write, so a page with no stream still accepts
        // stream-backed values.
        if (mActivePropertyStream == null){
          mActivePropertyStream = new PropertyStream(true);
        }
        // Stream versions '5', '6' and '7' store the element in mode 's'; every other version uses
        // 'S'.
        switch (mActivePropertyStream.getVersion()) {
          case '5' :
            streamMode = 's';
            break;
          case '6' :
          case '7' :
            streamMode = 's';
            break;
          default :
            streamMode = 'S';
            break;
        }
        // A stream that is not updateable is left alone and false is returned, so the caller falls
        // back to creating a real property.
        if (mActivePropertyStream.isUpdateable()) {
          mActivePropertyStream.addPropertyStreamElement(propName, attr, streamMode, aValue, null);
          PREngineProvider.getSession().trackChangeForAjaxDrift(null, propName, oldValue, aValue, this, null, null, true);
          return true;
        }
      }
    }
    else if (aValue == null || aValue.length() == 0) {
      // an empty value is not written: drop it from the stream
      if (mActivePropertyStream != null) {
        mActivePropertyStream.remove(propName);
        PREngineProvider.getSession().trackChangeForAjaxDrift(null, propName, oldValue, aValue, this, null, null, true);
      }
      return true;
    }

    return false;
  }

  /**
   * Find and return a property which is involved in declarative rules.
   * Create a new property if needed and return it.
   */
  private ClipboardPropertyImpl expandIfInvolvedInDeclaratives(String propName, String aValue, Collection aVarDescCollection, boolean aOverrideReadOnly, boolean aSkipValidIdentifierCheck) {
    ClipboardPropertyImpl prop = null;
    if (aVarDescCollection != null) {
      // we get here if the property was involved in declarative rules...
      prop = (ClipboardPropertyImpl) expand(propName); // property might be in
      // content even if it
      // is not in
      // mActivePropertyStream
      if (prop == null) {
        prop = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire(this, 's');
        // The identifier check is skipped only when gUseBug12531 and aSkipValidIdentifierCheck are
        // both true.
        put(true, propName, (ClipboardProperty) prop, false, false, aOverrideReadOnly, gUseBug12531 && aSkipValidIdentifierCheck, false);
      }
    }
    return prop;
  }

  /**
   * @return Collection or null if no declarative rules
   */
  private Collection getVarDescCollection(String propName, String oldValue, String aValue, boolean aTrackChanges) {
    // Tracking needs both the caller's flag and the thread setting.
    boolean trackChanges = aTrackChanges && threadTrackChanges();
    Collection varDescCollection = (trackChanges ? ClipboardPropertyImpl.mayNeedToTrackChange(null, propName, oldValue, aValue, this, null, null) : null);
    return varDescCollection;
  }

  /**
   * Add an Object property to the Clipboard page. Will create intermediate
   * pages if needed.
   * 
   * @param aReference a reference to a property to be added to the clipboard
   * (pxRefObjectKey or D_pxRefObjectKey.pyName)
   * @param aValue the value to be set in the property
   *  
   */
  @Override
  public void putObject(String aReference, Object aValue) {

    if (aReference == null) {
      throw new InvalidParameterException("aReference", getClass().getName(), "putObject(String, Object)", "cannot be null." + "  page: " + getReference());
    }

    String objName = PropertyReferenceImpl.getNameIfAtomic(aReference);

    if (objName != null) {
      objName = PropertyReferenceImpl.trimTrailingSpaces(objName);
      // A missing property is created as a Java object property ('J') before its value is set.
      ClipboardProperty obj = expand(objName);
      if (obj == null) {
        obj = ClipboardPropertyFactory.acquire(this, 'J');
        put(objName, obj, false);
      }
      obj.setValue(aValue);
    }
    else {
      PropertyReference.I objRef = PropertyReferencePoolImpl.get(aReference);
      objRef.put(this, aValue);
    }
  }
}
