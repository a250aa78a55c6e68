/*
 * Provides the shared behaviour of a clipboard property: a name, a value whose shape is chosen by
 * a mode character (scalar string, Java object, page or group, or a list kept in mListValues), a
 * change-tracking bit mask and runtime qualifiers. Typed accessors first consult
 * lookupDictionaryDefinition and checkMode, promote an indistinct mode ('?', 'u', 'U') to a
 * concrete one on first typed use, then call expandStream and initContainer before touching
 * mListValues. Writes run through setValue(Object, ...), which checks the reserved and protected
 * rules, lets the property info adjust the value, and hands off to setValueOverride. Changes reach
 * declarative rules through noteChangeToValue, trackChange, mayNeedToTrackChange and
 * finishChangeTracking. Storage, stream expansion and list insertion are supplied by the concrete
 * subclasses through the abstract methods.
 */
package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.dictionary.DictionaryImpl;
import com.lanritec.belvarex.engine.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.engine.infengine.DeclarativeClass;
import com.lanritec.belvarex.engine.infengine.DeclarativeCommon;
import com.lanritec.belvarex.engine.infengine.DeclarativeReporterImpl;
import com.lanritec.belvarex.engine.infengine.InfEngUtilsImpl;
import com.lanritec.belvarex.engine.infengine.InferenceEngine;
import com.lanritec.belvarex.engine.infengine.VariableChange;
import com.lanritec.belvarex.engine.infengine.VariableDescription;
import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.clipboard.InvalidValueException;
import com.lanritec.belvarex.pub.clipboard.LightweightPropertyException;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.clipboard.PRStringFormat;
import com.lanritec.belvarex.pub.clipboard.ReadOnlyException;
import com.lanritec.belvarex.pub.clipboard.UnmodifiablePropertyException;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * This class provides common functionality to ClipboardPropertyImpl and StreamPropertyImpl.
 */
abstract class ClipboardPropertyBase extends ClipboardObjectImpl implements ClipboardPropertyAPI {

  public static final String COPYRIGHT = "Copyright (c) 2005  Example Vendor Corp.";
  /**
   * Registered with ModuleVersion once, when the class is loaded.
   */
  public static final String VERSION = ModuleVersion.register("$Id: ClipboardPropertyBase.java,v 1.45 2007/04/20 14:08:30 jsmith Exp $");
  private static final LogHelper oLog = new LogHelper(ClipboardPropertyBase.class);
  /**
   * Keyed to the ClipboardProperty interface rather than this class; finishChangeTracking writes
   * its debug output for tracked changes here.
   */
  private static final LogHelper oLogClipboardProperty = new LogHelper(ClipboardProperty.class);
  /**
   * Read once from settings at class load, and false when the setting is absent.
   */
  protected static final boolean gDisableReferenceProperties = Settings.getAsBoolean("Compatibility/DisableReferenceProperties", false);

  /**
   * getName turns null into "". setName stores null or "" only when aAllowNullName is true.
   */
  String mName;  // may be null
  /**
   * Set for properties held in a parent list. indexOf and the Java property accessors rely on it,
   * and removeFromClipboard resets it.
   */
  boolean mIsListElement;
  Object mObjectValue;
  /**
   * Changed only through setTracked and clearTracked, and reset by initializeTracking.
   */
  int mAlreadyTracked;  // bit mask of the scopes in which a change to this property has already been tracked
  /**
   * Created lazily by setQualifier. setValue passes it to adjustValue, so stored qualifiers can
   * affect how new values are adjusted.
   */
  HashStringMap mRuntimeQualifierMap;  // only holds runtime qualifiers
  /**
   * Start value of mAlreadyTracked; alreadyTrackedInAnyScope compares against it.
   */
  private static final int INITIAL_UNTRACKED_STATE = -8;
  /**
   * Elements of a list-mode property, in order. Public index arguments are 1-based, so element n
   * sits at index n-1. Callers run initContainer first, because the list may not exist yet. For
   * lightweight lists the entries are String[] rows, not properties.
   */
  List mListValues;

  /**
   * Starts detached, unnamed and untracked. Subclasses and factories attach the property later.
   */
  ClipboardPropertyBase() {
    setParent(null);
    mName = null;
    mObjectValue = null;
    mIsListElement = false;
    initializeTracking();
  }

  /**
   * Chains to the no-arg constructor so tracking is initialised. Unlike setName, it stores the
   * name without trimming or validation.
   */
  ClipboardPropertyBase(String aName) {
    this();
    mName = aName;
  }

  // returns false if no tools are given, true otherwise
  public final boolean seekValue(PublicAPI aTools, boolean aAlwaysRecompute) {
    if (oLog.isDebugEnabled())
      oLog.debug("seekValue(): " + getReference());
    // With no tools nothing can run, so the caller gets false and the property is left untouched.
    if (aTools == null) {
      return false;
    }
    // if it already has a value, don't run declare or autochain
    if (!aAlwaysRecompute && isScalar() && hasValue() && !isEmpty(true) && hasValueBeenSet()) {
      if (oLog.isDebugEnabled())
        oLog.debug("seekValue(): Ignoring; property has value: " + getReference());
      return true;
    }
    // Reached when the caller forces recomputation, or when the value is missing, empty, never
    // set, or not scalar.
    InferenceEngine.seekGoalValue(aTools, this);

    return true;
  }

  public final boolean seekValue(PublicAPI aTools) {
    return seekValue(aTools, false);
  }

  /**
   * Resolves aReference according to the mode. A single page ('S') or an unknown mode defers to
   * the page value. Group modes look the reference up as a subscript. List modes treat it as a
   * 1-based position, so "3" yields the third element.
   */
  public ClipboardProperty getProperty(String aReference) {

    ClipboardProperty vrProperty = null;

    switch (checkMode()) {
      case 'S':
      case '?':
        vrProperty = getPageValue().getProperty(aReference);
        break;

      case 'G':
      case 'g':
      case 'O':
      case 'U':
        vrProperty = getPropertyValue(aReference);
        break;

      case 'L':
      case 'l':
      case 'y':
      case 'u':
      case 'o':
        // A non-numeric reference on a list makes Integer.parseInt throw NumberFormatException.
        vrProperty = getPropertyValue(Integer.parseInt(aReference));
        break;

      default:
        // a page, group or list mode is expected

        throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "getProperty(String)", "a non-String", "encountered while trying to get " + aReference);
    }
    return vrProperty;
  }

  /**
   * Validates through the dictionary when one is available. Without one, it returns silently if
   * the parent page turns dictionary lookup off. It throws once the environment is initialised.
   * Before that point it only logs an error.
   */
  void validate() {
    Dictionary dict = getDictionary();
    if (dict != null) {
      dict.validate(this);
    } else {
      ClipboardPageBase parentPage = (ClipboardPageBase) getParentPage();
      if (parentPage != null && !parentPage.useDictionaryLookup()) {
         // silently return, ignore the request to validate.
        return;
      }
      if (PREnvironment.isEnvironmentInitialized()) {
        throw new PRRuntimeException("Dictionary reference not available in this thread.");
      }
      oLog.error("Could not validate " + getReference() + ".  Dictionary is not available.");
    }
  }

  /**
   * Set the property equal to a sourceValue and then remove the source value from
   * its parent if it has one.
   *
   */
  public boolean moveValue(Object aSourceValue) {
    // The read-only check comes before the source is detached, so a rejected move leaves the
    // source where it was.
    if (isReadOnly()) {
      throw new ReadOnlyException(getReference(), getClass().getName(), "moveValue(Object)");

    }
    // A property source is removed from its container. A page that hangs under a property is taken
    // off by clearing that property's value; a free-standing page removes itself. The detached
    // object is then stored through setValue(Object), which also clears messages.
    if (aSourceValue instanceof ClipboardProperty) {
      ClipboardProperty prop = (ClipboardProperty)aSourceValue;
      prop.removeFromClipboard();
    } else if (aSourceValue instanceof ClipboardPage) {
      ClipboardPage page = (ClipboardPage) aSourceValue;
      ClipboardProperty parentProp = page.getParentProperty();
      if (parentProp == null) {
        page.removeFromClipboard();
      } else {
        parentProp.clearValue();
      }
    }
    return setValue(aSourceValue);
  }

  /**
   * Renames with the full checks: the name is trimmed, validated and re-registered in the parent
   * page or group.
   */
  boolean setName(String aName) {
    return setName(aName, false, false);
  }

  // Renames the property; unless the name comes from the storage form, the property
  // is also re-registered under the new name in its parent page or group.
  boolean setName(String aName, boolean aAllowNullName, boolean aFromStorageForm) {
    // When null names are allowed, null or "" is stored directly. This skips trimming, the
    // read-only check, validation and re-registration.
    if (aAllowNullName && ((aName == null) || aName.equals(""))) {
      mName = aName;
      return true;
    }

    String oldName = null;

    // Storage-form names skip trimming, the same-name shortcut, the read-only check and
    // validation. Otherwise "Amount  " becomes "Amount", and if that equals the current name the
    // call returns true without changing anything.
    if (!aFromStorageForm) {
      // If other than via stream, we allow trailing spaces but we don't store them.

      aName = PropertyReference.trimTrailingSpaces(aName);

      // The old name is kept so the parent can drop its entry under that key below.
      oldName = mName;

      // This shortcut runs before the read-only check, so renaming a read-only property to its
      // current name still succeeds.
      if (aName.equals(oldName)) {
        return true;
      }

      if (isReadOnly()) {
        throw new ReadOnlyException(getReference(), getClass().getName(), "setName(String, boolean)");
      }

      if (!PropertyReference.isValidIdentifier(aName)) {
        throw new InvalidReferenceException(aName, ("invalid property name: '" + aName +"'"));
      }
    }

    mName = aName;

    // The parent drops the entry under the old name and stores the property again, so lookups by
    // the new name find it and the old key no longer does.
    if (!aFromStorageForm) {

      ClipboardPage page = this.getParentPageOrGroup();
      if (page != null) {
        page.remove(oldName);  // old name
        page.put(this);
      }
    }

    return true;
  }

  /**
   * Only the protected attribute counts here, so a read-only property can still report itself as
   * modifiable.
   */
  public boolean isModifiable() {
    return !hasAttrProtected();   // readonly is not part of the modifiable check
  }

  /**
   * The stream is expanded first so that the value check and the error attribute reflect the
   * expanded content.
   */
  public boolean isBad() {

    // Check for error attribute and for bad value

    expandStream();
    return hasInvalidValue() || hasAttrError();
  }

  /**
   * The dictionary lookup runs first so the mode reflects the definition. Both string ('s') and
   * Java property ('r') modes count as scalar.
   */
  public boolean isScalar() {

    lookupDictionaryDefinition();

    return (checkMode() == 's'  || checkMode() == 'r');
  }

  void initializeTracking() {
    mAlreadyTracked = INITIAL_UNTRACKED_STATE;   // untracked in any scope
  }

  /**
   * ORs the scope bits into the mask; earlier scopes stay recorded. clearTracked removes only the
   * bits passed in.
   */
  public void setTracked(int aScope) {
    mAlreadyTracked |= aScope;
  }

  public void clearTracked(int aScope) {
    mAlreadyTracked = (mAlreadyTracked & ~aScope);
  }

  /**
   * Empty values give false. Unlike toBoolean(boolean), an InvalidValueException from parsing
   * propagates to the caller.
   */
  public boolean toBoolean() {
    return toBooleanThrows(false);
  }

  abstract void initContainer();

  /**
   * Decided from the property name alone, through PropertyInfoBase, without consulting the
   * dictionary entry.
   */
  public final boolean hasAccessReserved() {
    return PropertyInfoBase.hasAccessReserved(mName);
  }

  /**
   * Reads the string at a 1-based position in a string list. An indistinct list that is read-only
   * is rejected, and any other mode must be 'l' or 'y'. A writable indistinct list is switched to
   * 'l'. Index size+1 or -1 appends a new element first. With 2 elements, either index creates and
   * reads element 3. Other out-of-range indices reach List.get, which throws
   * IndexOutOfBoundsException.
   */
  public String getStringValue(int aIndex) {
    // && binds tighter than ||, so this reads as (indistinct and read-only) or (specific mode that
    // is neither 'l' nor 'y').
    if (isIndistinctList() && isReadOnly() || !isIndistinctList() && checkMode() != 'l' && checkMode() != 'y') {
      throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "getStringValue(int)", "String List");
    } else if (isIndistinctList() && !isReadOnly()) {
      setMode('l');
    }

    expandStream();
    initContainer();

    // The factory creates a fresh element parented to this list, and add appends it. For -1 the
    // index is then moved to the new last position.
    if (aIndex == (mListValues.size() + 1)) {
      add(ClipboardPropertyFactory.acquire(this));  // add at end of current list
    } else if (aIndex == -1) {
      add(ClipboardPropertyFactory.acquire(this));  // add at end of current list
      aIndex = mListValues.size();
    }

    ClipboardProperty prop = (ClipboardProperty) mListValues.get(aIndex -1);
    if (prop == null) {
       return null;
    } else {
      return prop.getStringValue();
    }
  }

  /**
   * Each typed overload formats the value as a string for the property's type through
   * PRStringFormat. The string then takes the full setValue(Object) path, with its reserved,
   * protected and adjustment rules.
   */
  public boolean setValue(boolean aValue) {
    return setValue(PRStringFormat.booleanToPega(getType(),aValue));
  }

  /**
   * A null Date changes nothing and returns false, as does a null BigDecimal below.
   */
  public boolean setValue(Date aValue) {
    if (aValue == null) {
      return false;
    }
    return setValue(PRStringFormat.dateToPega(getType(), aValue));
  }

  public boolean setValue(double aValue) {
    return setValue(PRStringFormat.doubleToPega(getType(), aValue));
  }

  public boolean setValue(int aValue) {
    return setValue(PRStringFormat.intToPega(getType(), aValue));
  }

  // Use this method to set a decimal value.
  public boolean setValue(BigDecimal aValue) {
    if (aValue == null) {
      return false;
    }
    return setValue(PRStringFormat.bigDecimalToPega(getType(), aValue));
  }

  /**
   * Parses the localised text using the declared type and the decimal precision.
   * getDecimalPrecision reads the parent page, so a parent page is needed.
   */
  public boolean setValueFromLocalizedString(String aLocale, String aValue) {
    String value = PRStringFormat.localizedStringToPega(checkType(), aValue, aLocale, getDecimalPrecision());
    return setValue(value);
  }


  abstract void setLightweightValues(ClipboardProperty aValue);

  /**
   * Copies another property's value after clearing this one. An unknown or indistinct target first
   * takes on the source's mode. Page modes store a copy of the source page, so the two properties
   * do not share one page. List modes copy lightweight rows in bulk, or add each source element.
   * Scalars and Java objects copy the value. Unlisted modes leave the property cleared. Errors and
   * warnings are then cleared, and the call always returns true.
   */
  public boolean setValue(ClipboardProperty aValue) {

    clearValue();

    lookupDictionaryDefinition();

    if (isUnknown() || isIndistinctList() || isIndistinctGroup()) {
      // Adopting the source mode lets the switch below pick the branch that matches the source's
      // shape.
      setMode(((ClipboardPropertyAPI) aValue).checkMode());
    }

    switch (checkMode()) {
      case 'g':
      case 'G':
      case 'S':
      case 'O':
        // copy() gives this property its own page instance. The source page stays with the source.
        setValue(aValue.getPageValue().copy());
        break;

      case 'y':
      case 'L':
      case 'l':
      case 'o':
        if (isLightweight()) {
          setLightweightValues(aValue);
        } else {
          ((ClipboardPropertyBase) aValue).lookupDictionaryDefinition();
          // A source that is neither a list nor still unknown cannot be element-copied into a list
          // and is rejected.
          if (!((ClipboardPropertyBase) aValue).isUnknown() && !aValue.isList()) {
            throw new WrongModeException(aValue.getName(), aValue.getModeName(), getClass().getName(), "setValue(ClipboardProperty)", "a List");
          }
          Iterator iterator = aValue.iterator();
          while (iterator.hasNext()) {
            Object val = iterator.next();
            add(val);
          }
        }
        break;

      case 's':
        setValue(aValue.getStringValue());
        break;

      case 'J':
        setValue(aValue.getObjectValue());
        break;

      default:
        break;

    }

    clearMessages(true, true);

    return true;
  }

  /**
   * The common entry point: messages are cleared, the read-only state is respected, and a
   * reference is required.
   */
  public boolean setValue(Object aObject) {
    return setValue(aObject, true, false);
  }

  // Same as setValue(Object), but does not clear the original messages.
  public boolean setValueWithoutClearingMessages(Object aObject) {
    return setValue(aObject, false, false);
  }

  boolean setValue(Object aObject, boolean aClearMessages, boolean aOverrideReadOnly) {
    return setValue(aObject, aClearMessages, aOverrideReadOnly, true);
  }

  /**
   * Runs dictionary lookup, then the reserved check, then the protected check, then adjustValue,
   * then setValueOverride. A reserved property that is not empty accepts only a repeat of its
   * current string. If it holds "A", setValue("A") returns true without writing, and setValue("B")
   * throws UnmodifiablePropertyException.
   */
  boolean setValue(Object aObject, boolean aClearMessages, boolean aOverrideReadonly, boolean aRequireReference) {
    lookupDictionaryDefinition();

    // A reserved property may only be modified while it is empty.
    if (hasAccessReserved() && !isEmpty(true)) {
      // Setting the same string value again is allowed.
      if (aObject != null && aObject instanceof String && checkMode() == 's') {
        String newValue = (String)aObject;
        String currentValue = getStringValue();
        if (newValue.equals(currentValue)) {
          return true;
        }
      }
      throw new UnmodifiablePropertyException(getReference(), getClass().getName(), "setValue(Object)", "property is reserved");
    }

    if (hasAttrProtected()) {
      throw new UnmodifiablePropertyException(getReference(), getClass().getName(), "setValue(Object)", "property is protected");
    }

    // The property info may replace the value before storage. It receives the parent page, the
    // dictionary name and the runtime qualifiers.
    aObject = getPropertyInfo().adjustValue(aObject, getParentPage(), DictionaryImpl.getDictionaryName(this), mRuntimeQualifierMap);

    // Passes the override flag and message clearing through, with the two remaining flags fixed to
    // true, and the reference requirement as given.
    return setValueOverride(aObject, aOverrideReadonly, true, aClearMessages, true, aRequireReference);
  }

  /**
   * Counts elements for lists and entries for pages (0 when no page exists). For string and Java
   * property modes it counts characters, so a value of "hello" gives 5. Every other mode gives 0.
   */
  public int size() {

    lookupDictionaryDefinition();

    char checkMode = checkMode();

    if (isList()) {

      expandStream();
      initContainer();
      return mListValues.size();
    } else if (isPage()) {
      ClipboardPage thePage = getPageValue();
      if (thePage == null) {
         return 0;
      } else {
         return thePage.size();
      }
    } else if (checkMode == 's' || checkMode == 'r') {

      // Called if value is a string or Java property.

      expandStream();

      // Mode 's' is requested, so the value is read as a string even for a Java property.
      String value = (String)getValue('s');
      return value.length();
    } else {
       return 0;
    }
  }

  /**
   * Same 1-based access and append rules as getStringValue(int), but for page lists ('L'). A
   * writable indistinct list is switched to 'L' before the lightweight check. Lightweight lists
   * hold String[] rows, not page elements, so they are refused.
   */
  public ClipboardPage getPageValue(int aIndex) {

    if (isIndistinctList() && isReadOnly() || !isIndistinctList() && checkMode() != 'L') {
       throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "getPageValue(int)", "Page List");
    } else if (isIndistinctList() && !isReadOnly()) {
      setMode('L');
    }

    expandStream();

    if (isLightweight()) {
      throw new LightweightPropertyException(
        "ClipboardProperty.getPageValue(int) cannot be called on lightweight list property: " + getReference());
    }
    initContainer();

    if (aIndex == (mListValues.size() + 1)) {
      add(ClipboardPropertyFactory.acquire(this));  // add at end of current list
    } else if (aIndex == -1) {
      add(ClipboardPropertyFactory.acquire(this));  // add at end of current list
      aIndex =  mListValues.size();
    }

    ClipboardProperty prop = (ClipboardProperty) mListValues.get(aIndex -1);
    if (prop == null) {
       return null;
    } else {
      return prop.getPageValue();
    }
  }

  /**
   * Looks up a group entry by subscript. An unknown property becomes an indistinct group ('U')
   * first, so the page value can be created and read.
   */
  public ClipboardProperty getPropertyValue(String aGroupSubscript) {

    expandStream();
    if (checkMode() == '?') {
      setMode('U');
    }
    initContainer();
    return getPageValue().getProperty(aGroupSubscript);
  }

  public String getName() {
    return (mName == null) ? "" : mName;
  }

  abstract void lookupDictionaryDefinition();

  abstract void lookupDictionaryDefinition(boolean aForce);

  public boolean isListElement() {
    return mIsListElement;
  }

  /**
   * Returns this element's 1-based position in its parent list, so the first element gives 1. It
   * throws when the property is not a list element or the parent is not a list. If the parent list
   * does not contain this object, the list is reported as corrupt.
   */
  public int indexOf() {

    ClipboardPropertyBase listProp;

    if (mIsListElement) {
      if ((listProp = (ClipboardPropertyBase)getParent()).isList()) {

        initContainer();

        int index = listProp.mListValues.indexOf(this);
        if (index == -1) {
          throw new PRRuntimeException("corrupt list: property not in parent's list!");
        } else {
          // increase by 1 to work with the appropriate index value
          return (index + 1);
        }
      }
    }

    throw new WrongModeException("Property " + getName() + " is not an element in a List.");
  }

  /**
   * Reads the Java object value. A writable unknown property becomes 'J', and an indistinct parent
   * is promoted to an object list ('o') or object group ('O') so that the parent's mode fits a
   * Java object element. A read-only unknown property, or any other mode, throws
   * WrongModeException.
   */
  public Object getObjectValue() {

    char theMode = checkMode();
    boolean isReadOnly = isReadOnly();

    if ((theMode == '?' && isReadOnly) || (theMode != '?' && theMode != 'J'))  {
      throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "getObjectValue()", "Java Object");
    } else if (theMode == '?' && !isReadOnly()) {
      setMode('J');
      ClipboardObject parent = getParent();
      if (parent instanceof ClipboardProperty) {
        if (((ClipboardPropertyBase)parent).isIndistinctList()) {
         ((ClipboardPropertyBase)parent).setMode('o');
        } else if (((ClipboardPropertyBase)parent).isIndistinctGroup()) {
          ((ClipboardPropertyBase)parent).setMode('O');
        }
      }
    }

    return getValue('J');
  }

  /**
   * While the caller is backward chaining, the read goes through the Executable so chaining can
   * supply the value. A null caller or normal execution reads directly. The other PegaAPI
   * overloads below follow the same pattern.
   */
  public String getStringValue(PegaAPI aPega) {
    if (aPega == null) {
      return getStringValue();
    } else {
      Executable exec = (Executable) aPega;
      if (exec.isBackwardChaining()) {
        return exec.getStringValueForChaining(this);
      } else {
        return getStringValue();
      }
    }
  }

  /**
   * Precision comes from the property info, using the parent page's class name and the dictionary
   * name. The parent page is dereferenced, so it must exist.
   */
  public int getDecimalPrecision() {
    ClipboardPageBase parentPage = (ClipboardPageBase) getParentPage();
    return getPropertyInfo().getDecimalPrecision(parentPage.getClassName(),
                                                 DictionaryImpl.getDictionaryName(this), parentPage);
  }

  /**
   * Uses this property's dictionary info first. An element without its own info falls back to its
   * parent list or group property's info. Anything else gets "". getLocalizedText below resolves
   * its info the same way.
   */
  public String getStandardText(String aKey) {
    ImmutablePropertyInfo pi = getPropertyInfoFromDictionary();
    if (pi != null) {
      return pi.getStandardText(this, aKey);
    } else {
      ClipboardObject parent = getParent();
      if (parent instanceof ClipboardProperty) {
        pi = ((ClipboardPropertyBase) parent).getPropertyInfoFromDictionary();
        return pi.getStandardText(this, aKey);
      } else {
        return "";
      }
    }
  }

  public String getLocalizedText() {
    return getLocalizedText(getStringValue());
  }

  public String getLocalizedText(String aString) {
    lookupDictionaryDefinition();
    ImmutablePropertyInfo pi = getPropertyInfoFromDictionary();
    if (pi != null) {
      return pi.getLocalizedText(this, aString);
    } else {
      ClipboardObject parent = getParent();
      if (parent instanceof ClipboardProperty) {
        pi =  ((ClipboardPropertyBase) parent).getPropertyInfoFromDictionary();
        return pi.getLocalizedText(this, aString);
      } else {
        return "";
      }
    }
  }

  // True if the parent of this property is a page that is a group.
  public boolean isGroupElement() {

    ClipboardObject parent = getParent();
    if (parent instanceof ClipboardPage) {
      return ((ClipboardPageBase) parent).isGroup();
    } else {
      return false;
    }
  }

  /**
   * Only for page lists ('L'), using a 1-based index. For a lightweight list it iterates the
   * String values of row aIndex. Otherwise it iterates the entries of the aIndex-th page.
   */
  public Iterator iterator(int aIndex) {
    if  (checkMode() != 'L') {
      throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "iterator(int)", "Page List");
    }

    if  (isLightweight()) {
      String[] row = (String[])mListValues.get(aIndex - 1);
      return Arrays.asList(row).listIterator();
    }
    return getPageValue(aIndex).values().iterator();
  }

  /**
   * Read-only or empty properties are left alone. Page and group values delegate to the page's
   * prune, and other modes do nothing.
   */
  public void prune() {

    if(isReadOnly() || isEmpty()) {
      return;
    } else if (isPage() || isGroup()) {

      ClipboardPageBase page = (ClipboardPageBase)getPageValue();
      page.prune();
    }
  }

  /**
   * Both sides must be in string mode. The comparison follows this property's type: 'N' compares
   * as int, 'E' as double, 'R' as BigDecimal, and any other type throws. The result is numeric, so
   * "10" is greater than "9", which a string comparison would reverse. Empty values convert to
   * zero, so "" compares equal to "0".
   */
  public int compareTo(Object o) {

    ClipboardPropertyBase otherProp = (ClipboardPropertyBase) o;

    if (getMode() != 's') {
      throw new WrongModeException(getName(), getModeName(), "ClipboardPropertyImpl", "compareTo()", "string");
    } else if(otherProp.getMode() != 's') {
      throw new WrongModeException(otherProp.getName(), otherProp.getModeName(), "ClipboardPropertyImpl", "compareTo()", "string");
    }

    char myType = getType();

    switch (myType) {
      case 'N':
        int myIntValue = toInteger();
        int otherIntValue = otherProp.toInteger();
        return IntegerPool.get(myIntValue).compareTo(IntegerPool.get(otherIntValue));
      case 'E':
        Double myDoubleValue = new Double(toDouble());
        Double otherDoubleValue = new Double(otherProp.toDouble());
        return myDoubleValue.compareTo(otherDoubleValue);
      case 'R':
        com.lanritec.ibm.icu.math.BigDecimal myBigDecimalValue = toBigDecimal();
        com.lanritec.ibm.icu.math.BigDecimal otherBigDecimalValue = otherProp.toBigDecimal();
        return myBigDecimalValue.compareTo(otherBigDecimalValue);
    }

    throw new WrongModeException(getName(), getTypeName(), "ClipboardPropertyImpl", "compareTo()", "integer, decimal, or double");
  }

  public abstract boolean hasAttrError();

  /**
   * True only when the value is valid and no error attribute is set.
   */
  public boolean hasGoodValue() {
    return hasValidValue() && !hasAttrError();
  }

  public String getEntryHandle() {
    return getEntryHandle(true);
  }

  /**
   * The handle is built relative to this property's own top-level page.
   */
  public String getEntryHandle(boolean aIncludeSubscripts) {
    return getEntryHandle(getTopLevelPage(), aIncludeSubscripts);
  }

  /**
   * Builds a path handle by recursing up through parent properties to aTopPage. A property
   * directly on a page named Order called Amount gives "$POrder$pAmount". A list element appends
   * "$l" plus its 1-based position to the parent's handle, for example "$POrder$pItems$l2". With
   * subscripts off, only the marker is appended. An unnamed page, or an empty parent handle,
   * yields "" for the whole handle.
   */
  String getEntryHandle(ClipboardPage aTopPage, boolean aIncludeSubscripts) {

    String name = "";
    char mode = ' ';

    ClipboardPropertyBase parentProp = null;

    // The parent property is looked up only below aTopPage. At that level the page name starts the
    // handle.
    if (getParent() != aTopPage) {
      parentProp = (ClipboardPropertyBase) getParentProperty();
    }

    if (parentProp == null)  {
      // We are at top level of a page.

      name = getParentPage().getName();
      if (name.length() == 0) {
        return "";
      } else {
        name = StringUtils.concat(0, "$P", name);
      }
    } else {

      // When the parent's mode is not yet known, a dictionary lookup runs before the mode is read.
      if (parentProp.getPropertyInfo().isModeUnknown()) {
        lookupDictionaryDefinition();
      }
      mode = parentProp.getPropertyInfo().getMode();

      switch (mode) {
      case ' ':
      case '?':
      case 'J':
      case 'O':
      case 'o':
        name = "$x";

        if (aIncludeSubscripts) {
          name = StringUtils.concat(0, "$x", mName);
        }

        break;
      case 'G':
      case 'g':
        name = "$g";

        if (aIncludeSubscripts) {
          name = StringUtils.concat(0, "$g", mName);
        }

        break;
      case 'L':
      case 'l':
      case 'y':
        if (parentProp.mListValues != null) {
          // An element missing from the parent's list is given size+1, its slot if it were
          // appended. A list of 3 gives "$l4".
          int pos = parentProp.mListValues.lastIndexOf(this);

          if (pos == -1) {
            pos = parentProp.mListValues.size();
          }

          name = "$l";
          if (aIncludeSubscripts) {
            name = StringUtils.concat(0, "$l", Integer.toString(pos + 1));
          }

          break;
        }
        // fall through
      case 'u':
        // 'u' parents use the "$X" marker with the same 1-based position and size+1 fallback.
        int pos = parentProp.mListValues.lastIndexOf(this);

        if (pos == -1) {
          pos = parentProp.mListValues.size();
        }
        name = "$X";
        if (aIncludeSubscripts) {
          name = StringUtils.concat(0, "$X", Integer.toString(pos + 1));
        }

        break;
      case 'U':
        name = "$X";

        if (aIncludeSubscripts) {
          name = StringUtils.concat(0, "$X", mName);
        }
        break;
      default:
        break;
      }

      name = StringUtils.concat(0, parentProp.getEntryHandle(aTopPage, aIncludeSubscripts), name);

      if (name == null || name.length() == 0) {
        return "";
      }
    }

    // "$p" plus the name is added unless the parent's property info reports group mode. Group
    // entries are already identified by their subscript.
    if ((parentProp == null
          || !parentProp.getPropertyInfo().isModeGroup())
            && mName != null
            && mName.length() > 0)
    {
      name = StringUtils.concat(0, name, "$p", mName);
    }
    return name;
  }

  /**
   * Same 1-based access and append rules as getStringValue(int), for Java object lists ('o'). A
   * writable indistinct list becomes 'o'.
   */
  public Object getObjectValue(int aIndex) {

    if (isIndistinctList() && isReadOnly() || !isIndistinctList() && checkMode() != 'o') {
      throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "getObjectValue(int)", "Java Object List");
    } else if (isIndistinctList() && !isReadOnly()) {
      setMode('o');
    }

    expandStream();
    initContainer();

    if (aIndex == (mListValues.size() + 1)) {
      add(ClipboardPropertyFactory.acquire(this));  // add at end of current list
    } else if (aIndex == -1) {
      add(ClipboardPropertyFactory.acquire(this));  // add at end of current list
      aIndex =  mListValues.size();
    }

    ClipboardProperty prop = (ClipboardProperty) mListValues.get(aIndex -1);
    if (prop == null) {
       return null;
    } else {
      return prop.getObjectValue();
    }
  }


  /**
   * An indistinct group becomes an object group ('O') first. A page or group then returns the
   * subscript's object, or null when that entry is absent. Other modes throw.
   */
  public Object getObjectValue(String aGroupSubscript) {
    expandStream();

    if (isIndistinctGroup()) {
      setMode('O');
    }

    if (isPage()) {
      initContainer();
      ClipboardProperty prop = getPageValue().getProperty(aGroupSubscript);
      if (prop == null) {
        return null;
      }
      return prop.getObjectValue();
    }

    throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "getObjectValue(String)", "a Page or Group");
  }


  /**
   * An unknown property becomes an indistinct list ('u') and bypasses the list check. Otherwise
   * only non-lightweight lists are accepted. Indexing is 1-based, and size+1 or -1 appends a fresh
   * element as in getStringValue(int).
   */
  public ClipboardProperty getPropertyValue(int aIndex) {
    lookupDictionaryDefinition();
    if (checkMode() == '?') {
      setMode('u');
    } else if(!isList() || isLightweight()) {
      throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "getPropertyValue(int)", "a non-lightweight List");
    }

    expandStream();

    if (isLightweight()) {
      throw new LightweightPropertyException(
        "ClipboardProperty.getPropertyValue(int) cannot be called on lightweight list property: " + getReference());
    } else {
      // The container is set up before its size is read: a property just switched to an
      // indistinct list may have none yet.
      initContainer();
      if (aIndex == (mListValues.size() + 1)) {
        add(ClipboardPropertyFactory.acquire(this));  // add at end of current list
      } else if (aIndex == -1) {
        add(ClipboardPropertyFactory.acquire(this));  // add at end of current list
        aIndex =  mListValues.size();
      }
      // The container is prepared again after the optional add, before the element is read.
      initContainer();
      return (ClipboardProperty) mListValues.get(aIndex-1);
    }
  }

  public abstract ClipboardPage getPageValue();

  /**
   * Appends at the end, with change notification and without the database flag. A null value is
   * rejected before any list work.
   */
  public void add(Object aValue) {
    if (aValue == null) {
      throw new InvalidParameterException("aValue", getClass().getName(), "add()", "cannot be null");
    }
    addToList(false, 0, aValue, false, true, false);
  }

  /**
   * The database-load variant. It does not reject null, skips change notification, and sets the
   * from-database and require-referring flags.
   */
  public void addDuringDatabaseList(Object aValue) {
    addToList(false, 0, aValue, true, false, true);
}

  /**
   * Inserts at the given position with the same flags as add(Object).
   */
  public void add(int aAtPosition, Object aValue) {
    if (aValue == null) {
      throw new InvalidParameterException("aValue", getClass().getName(), "add()", "cannot be null");
    }
    addToList(true, aAtPosition, aValue, false, true, false);
  }

  abstract void addToList(boolean aAtPositionGiven, int aAtPosition, Object aValue, boolean aFromDatabase, boolean aNotifyChange, boolean aRequireReferring);

  /**
   * Returns the live internal list, not a copy, so changes the caller makes go straight into this
   * property.
   */
  List getListValues() {
    expandStream();

    return mListValues;
  }

  /**
   * Passes false for both flags. setValue(ClipboardProperty) passes true for both to clear errors
   * and warnings.
   */
  public void clearMessages() {
    clearMessages(false, false);
  }

  abstract ClipboardPage getPageValueIfPresent();

  abstract void clearInternalValue();

  /**
   * Writes a Java property ('r') through the wrapper of the Java object attached to the parent
   * page, and returns false when there is none. A list element passes its parent property's name
   * and a 0-based index (indexOf()-1). PRRuntimeException is rethrown unchanged, and other
   * exceptions are wrapped with the property name. The tools are null when the property has no
   * thread.
   */
  boolean setJavaPropertyValue(String aNewValue) {
    char mode = getMode();
    if (mode != 'r') {
      throw new WrongModeException(getName(), getModeName(), getClass().getName(), "setJavaPropertyValue(String)", "Java Property");
    }

    PRObjectWrapper wrapper = getParentJavaObject();
    if (wrapper == null) {
      return false;
    }

    boolean setValue = false;

    if (oLog.isDebugEnabled()) {
      oLog.debug("setting Java property value for " + getReference());
    }

    PRThread thread = getThread();
    PublicAPI tools = null;
    if (thread != null) {
      tools = thread.getPublicAPI();
    }
    try {
      if (mIsListElement) {
        setValue = wrapper.prSet(tools, this, getParentProperty().getName(), indexOf() - 1, aNewValue);
      } else {
        setValue = wrapper.prSet(tools, this, getName(), aNewValue);
      }
    } catch (PRRuntimeException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new PRRuntimeException(
        "exception caught during invocation of PRObjectWrapper.prSet() for Java Property " + getName() +
          ".  Message: " + ex.getMessage(), ex);
    }
    return setValue;
  }

  abstract void clearMessages(boolean aClearErrors, boolean aClearWarnings);

  abstract void setTopLevelPageCache(ClipboardPage aPage);

  abstract boolean addLightweightRow(boolean aAppend, int aPosition, StringMap aRow);

  /**
   * The read counterpart of setJavaPropertyValue, with the same lookup and exception wrapping.
   * Both a missing wrapper and a null result from prGet come back as "".
   */
  String getJavaPropertyValue() {
    char mode = getMode();
    if (mode != 'r') {
      throw new WrongModeException(getName(), getModeName(), getClass().getName(), "getJavaPropertyValue()", "Java Property");
    }

    PRObjectWrapper wrapper = getParentJavaObject();
    if (wrapper == null) {
      return "";
    }

    String returnedValue = null;
    try {
      PRThread thread = getThread();
      PublicAPI tools = null;
      if (thread != null) {
        tools = thread.getPublicAPI();
      }
      if (oLog.isDebugEnabled()) {
        oLog.debug("getting Java property value for " + getReference());
      }

      if (mIsListElement) {
        returnedValue = wrapper.prGet(tools, this, getParentProperty().getName(), indexOf() - 1);
      } else {
        returnedValue = wrapper.prGet(tools, this, getName());
      }
    } catch (PRRuntimeException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new PRRuntimeException(
        "exception caught during invocation of PRObjectWrapper.prGet() for Java Property " + getName() +
          ".  Message: " + ex.getMessage(), ex);
    }
    return returnedValue == null ? "" : returnedValue;
  }

  /**
   * Accepts Java property and list modes ('r', 'y', 'L'). Size is always requested by the
   * property's own name, never by index, and a missing wrapper gives 0.
   */
  int getJavaPropertySize() {
    char mode = getMode();
    if (mode != 'r' && mode != 'y' &&
        mode != 'L') {
      throw new WrongModeException(getName(), getModeName(), getClass().getName(), "getJavaPropertySize()", "Java Property or List");
    }

    PRObjectWrapper wrapper = getParentJavaObject();
    if (wrapper == null) {
      return 0;
    }

    int returnedValue = 0;
    try {
      PRThread thread = getThread();
      PublicAPI tools = null;
      if (thread != null) {
        tools = thread.getPublicAPI();
      }
      if (oLog.isDebugEnabled()) {
        oLog.debug("getting Java Property size for " + getReference());
      }
      returnedValue = wrapper.prSize(tools, this, getName());
    } catch (PRRuntimeException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new PRRuntimeException(
        "exception caught during invocation of PRObjectWrapper.prSize() for Java Property " + getName() +
          ".  Message: " + ex.getMessage(), ex);
    }
    return returnedValue;
  }

  // the Java object attached to the parent page, if any
  PRObjectWrapper getParentJavaObject() {

    // A detached property has no parent page and therefore no Java object.
    ClipboardPage parentPage = getParentPage();
    if (parentPage == null) {
      return null;
    }

    return parentPage.getAttachedJavaObject();
  }

  /**
   * Marks the value as set before tracking, so tracking sees the updated state. With tracking on,
   * the old value is passed on so that an unchanged value is not tracked.
   */
  void noteChangeToValue(boolean aTrackChange, String aOldValue) {
    setValueWasSet();

    if (aTrackChange) {
      trackChange(aOldValue);
    }
  }

  abstract void setValueWasSet();

  /**
   * Removes a group or page entry by subscript and always returns null. Non-page modes throw.
   */
  public Object remove(String aGroupSubscript) {

    if (!isPage()) {
      throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "remove(String)", "a Page or Group");
    }

    expandStream();
    initContainer();

    ClipboardPropertyBase removedProp = (ClipboardPropertyBase) getPageValue().get(aGroupSubscript);

    // The reference is computed before removal, because it walks up the parent
    // chain, which is cut once the property is detached.
    PropertyReference ref = removedProp.getReferenceObject(getTopLevelPage("Code-"));

    // Removal happens only after the reference is taken. The deletion is then tracked against that
    // earlier reference, and the change is recorded with no old value.
    getPageValue().remove(aGroupSubscript);

    removedProp.trackDeletion(ref, getParentPage(), this);

    noteChangeToValue(true, null);

    return null;
  }

  /**
   * Detaches this property from its parent page or list. A property with no parent is left as is.
   */
  public void removeFromClipboard() {

    ClipboardObject parent = getParent();

    if (parent == null) {
      return;
    }

    // if Group, take off pxSubscript
    ClipboardPropertyBase prop = (ClipboardPropertyBase) getParentProperty();
    // When the parent property is in mode 'G', the pxSubscript entry is removed from this
    // property's page value before detaching.
    if (prop != null && prop.checkMode() == 'G') {
      getPageValue().remove("pxSubscript");
    }

    // Removal by position uses indexOf, which needs the parent link, so the link is cleared only
    // afterwards. The top-level page cache and list flag are cleared with it.
    if (parent instanceof ClipboardPage) {
      ((ClipboardPage) parent).remove(getName());
    } else {
      ((ClipboardProperty) parent).remove(indexOf());
    }

    setParent(null);
    setTopLevelPageCache(null);
    mIsListElement = false;

  }

  // Tracks a deletion of this property the same way as a change, using the
  // reference the property had before it was deleted.
  void trackDeletion(PropertyReference aReferenceBeforeDeletion, ClipboardPage aParentPage, ClipboardProperty aParentProperty) {
    trackChange(null, aParentPage, aParentProperty, aReferenceBeforeDeletion);
  }

  /**
   * Passes null for the parent page, parent property and deletion reference, so
   * mayNeedToTrackChange derives the parent page from this property.
   */
  void trackChange(String aOldValue) {
    trackChange(aOldValue, null, null, null);
  }

  // True if a change to this property has been tracked in all scopes.
  boolean alreadyTrackedInAllScopes() {
    return (mAlreadyTracked == Integer.MAX_VALUE);
  }

  // True if a change to this property has been tracked in any scope.
  boolean alreadyTrackedInAnyScope() {
    // Any setTracked or clearTracked that changes the mask away from its start value makes this
    // true.
    return (mAlreadyTracked != INITIAL_UNTRACKED_STATE);
  }

  // True if a change to this property has been tracked in the given scope.
  public boolean alreadyTracked(int aScope) {
    // True if any bit of aScope is set in the mask.
    return ((mAlreadyTracked & aScope) != 0);
  }

  // Quick check whether a change may need to be tracked; returns the candidate
  // variable descriptions, or null if no tracking is needed.
  static Collection mayNeedToTrackChange(ClipboardPropertyBase aProperty, String aPropName, String aOldValue, String aNewValue,
                                          ClipboardPage aParentPage, ClipboardProperty aParentProperty) {
    boolean isListElement = false;

    if (aProperty != null) {
      isListElement = aProperty.isListElement();
      if (aProperty.alreadyTrackedInAllScopes()) {
        return null;
      }

      // With an old value given, fetch the new value for comparison.
      if(aOldValue != null && aNewValue == null ) {
        // The new value is fetched only when an old value was given, because only then are the two
        // compared.
        aNewValue = (String)aProperty.getValue('s', true);
      }

      if (aParentPage == null) {
        aParentPage = aProperty.getParentPage();
      }
    }

    // A call with old value "5" and current value "5" returns null. A null old value skips this
    // check and counts as a change.
    if (aOldValue != null && aOldValue.equals(aNewValue)) {
      // If two values are equal, we should not track this change.
      return null;
    }

    ClipboardPageBase parentPage = (ClipboardPageBase) aParentPage;

    if (parentPage == null) {
      return null;
    }

    PRThreadImpl thread = (PRThreadImpl) parentPage.getThread();

    if (thread == null) {
      return null;
    }

    DeclarativeReporterImpl driLog = (thread != null) ? (DeclarativeReporterImpl)thread.getInfEngUtils().getReporter() : null;

    if (driLog != null) {
      // The reporter records every change that gets this far, before any rule matching.
      driLog.notePropertyChange(aPropName != null ? aPropName : aProperty.getName());
    }

    Collection collTLPImpl = null;
    Collection collCFImpl = null;

    // Both implementations can run in the same call, and each fills its own collection.
    if (InferenceEngine.isActive(thread) && InferenceEngine.isEnabled(thread))
    {
      if (DeclarativeCommon.runTopLevelClassImplementation())
      {
        ClipboardPageBase topLevelPage =
                      (ClipboardPageBase)parentPage.getTopLevelPage("Code-");
        if (topLevelPage == null)
        {
          return null;
        }

        // Get the class definition that is used to resolve variables for this page.
        DeclarativeClass topLevelDeclClass = topLevelPage.getDeclarativeCache();

        // If the top level page is not a class that is declared, then there is nothing
        // more to do.
        if (topLevelDeclClass == null
            ||
            !topLevelDeclClass.isTopLevelClass())
        {
          return null;
        }

        // For a list or group element, the name of the parent property is used.
        boolean isGroupElement = false;

        // determine if parent is a group or not
        if (!isListElement)
        {
          if (aParentProperty != null)
          {
            isGroupElement = aParentProperty.isGroup();
          }
          else if (aProperty != null)
          {
            ClipboardPage cpContainedWithIn = aProperty.getParentPageOrGroup();
            if ( cpContainedWithIn != null )
            {
              isGroupElement = ((ClipboardPageAPI)cpContainedWithIn).isGroup();
            }
            else
            {
              isGroupElement = ((ClipboardPageAPI)parentPage).isGroup();
            }
          }
          else
          {
            isGroupElement = ((ClipboardPageAPI)parentPage).isGroup();
          }
        }

        String bucketName = null;

        // The group test above runs only for non-list elements. Either kind of element switches
        // the lookup name to its parent property's name.
        if (isListElement || isGroupElement)
        {
          ClipboardProperty parentProp = aParentProperty;
          if (parentProp == null) {
            if (aProperty != null) {
              parentProp = aProperty.getParentProperty();
            }
            else {
              parentProp = parentPage.getParentProperty();
            }
          }
          bucketName = parentProp.getName();
        }
        else
        {
          if (aPropName == null)
          {
            aPropName = aProperty.getName();
          }

          bucketName = aPropName;
        }
        // Changes to pxObjClass never trigger declarative tracking.
        if (bucketName.equals("pxObjClass"))
        {
          // skip declare processing for pxObjClass
          return null;
        }

        collTLPImpl = topLevelDeclClass.getVariableDescriptionsForProperty(bucketName);

        if (collTLPImpl != null)
        {
          if (driLog != null)
          {
            driLog.notePropertyChangeMayTrack(bucketName, topLevelDeclClass.getName());
          }
        }
      }   // end top-level declare processing

      if (DeclarativeCommon.runChangeBasedImplementation())
      {
        boolean isGroupElement = false;

        // determine if parent is a group or not
        if (!isListElement)
        {
          if (aParentProperty != null)
          {
            isGroupElement = aParentProperty.isGroup();
          }
          else if (aProperty != null)
          {
            ClipboardPage cpContainedWithIn = aProperty.getParentPageOrGroup();
            if ( cpContainedWithIn != null )
            {
              isGroupElement = ((ClipboardPageAPI)cpContainedWithIn).isGroup();
            }
            else
            {
              isGroupElement = ((ClipboardPageAPI)parentPage).isGroup();
            }
          }
          else
          {
            isGroupElement = ((ClipboardPageAPI)parentPage).isGroup();
          }
        }

        String sPropertyName = null;
        if (isListElement || isGroupElement)
        {
          ClipboardProperty parentProp = aParentProperty;
          if (parentProp == null) {
            if (aProperty != null) {
              parentProp = aProperty.getParentProperty();
            }
            else {
              parentProp = parentPage.getParentProperty();
            }
          }
          sPropertyName = parentProp.getName();
        }
        else
        {
          if (aPropName == null)
          {
            aPropName = aProperty.getName();
          }

          sPropertyName = aPropName;
        }
        if (sPropertyName.equals("pxObjClass"))
        {
          // skip declare processing for pxObjClass
          return null;
        }

        collCFImpl = DeclarativeSupport.getPropertyCandidates(thread, parentPage.getClassName(), sPropertyName);
        if (collCFImpl != null)
        {
          if (driLog != null)
          {
            driLog.notePropertyChangeMayTrack(sPropertyName, parentPage.getClassName());
          }
        }
      }

      // Only a result from exactly one of the two implementations is returned.
      Collection collResults = null;
      // The result is returned only when exactly one collection is non-null. If both
      // implementations found candidates, or neither did, the result is null.
      if (collTLPImpl != null
          &&
          collCFImpl == null)
      {
        collResults = collTLPImpl;
      }
      else if (collTLPImpl == null
               &&
               collCFImpl != null)
      {
        collResults = collCFImpl;
      }
      return collResults;
    }

    return null;
  }

  /**
   * Reads without the default value. mayNeedToTrackChange asks for the value with default when
   * comparing.
   */
  Object getValue(char aMode) {
    return getValue(aMode, false);
  }

  abstract Object getValue(char aMode, boolean aWithDefault);

  abstract char checkAutoChainCache(ClipboardPage aPage);

  abstract void updateAutoChainCache(PRThreadImpl aThread, ClipboardPage aPage, char aInternalMode);

  // Set the value of a runtime qualifier.
  public void setQualifier(String aName, String aValue) {
    DictionaryImpl dict = (DictionaryImpl) getDictionary();
    if (dict != null  && !dict.hasRuntimeQualifier(this, aName)) {
      throw new PRRuntimeException("Could not set qualifier " + aName + ": property " + getReference() +
                                   " in class " +  DictionaryImpl.getParentClassName(this) +
                                   " does not have this Qualifier defined or it is defined as design-time.");
    }

    if (aValue == null  && mRuntimeQualifierMap != null) {
      // setting a null value removes the qualifier
      mRuntimeQualifierMap.remove(aName);
    } else {                  // set value and lazily create the map
      if (mRuntimeQualifierMap == null) {
        mRuntimeQualifierMap = new HashStringMap();
      }
      mRuntimeQualifierMap.putString(aName,aValue);
    }
  }

  // Get the value of a runtime qualifier.
  public String getQualifier(String aName) {
    DictionaryImpl dict = (DictionaryImpl) getDictionary();
    if (dict != null  && !dict.hasRuntimeQualifier(this, aName)) {
      throw new PRRuntimeException("Could not get qualifier "  + aName + ": property " + getReference() +
                                   " in class " +  DictionaryImpl.getParentClassName(this) +
                                   " does not have this Qualifier defined or it is defined as design-time.");
      }
    if (mRuntimeQualifierMap != null) {
      return mRuntimeQualifierMap.getString(aName);
    }
    return null;
  }

  void autoChain() {
    // Dispatches to the static autoChain of the concrete class, passing this property and null for
    // the other four arguments.
    if (this instanceof ClipboardPropertyImpl) {
      ClipboardPropertyImpl.autoChain(this, null, null, null, null);
     } else {
      StreamPropertyImpl.autoChain(this, null, null, null, null);
     }
  }

  // Registers the change of this property for every matching variable description
  // in the given collection.
  void finishChangeTracking(Collection aVarDescCollection, ClipboardPage aParentPage, PropertyReference aReferenceBeforeDeletion)  {

    if (aVarDescCollection == null) {
      return;
    }

    ClipboardPageBase parentPage = (ClipboardPageBase) aParentPage;
    if (parentPage == null) {
      parentPage = (ClipboardPageBase) getParentPage();
    }

    ClipboardPageBase topLevelPage = (ClipboardPageBase) parentPage.getTopLevelPage("Code-");
    PRThreadImpl thread = (PRThreadImpl)parentPage.getThread();

    if (DeclarativeCommon.runChangeBasedImplementation())
    {
      DeclarativeSupport.trackIfRequired(thread, aVarDescCollection, topLevelPage, this, parentPage, aReferenceBeforeDeletion);
    }
    else
    {

      for (Iterator iterator = aVarDescCollection.iterator(); iterator.hasNext();)
      {
        VariableDescription varDesc = (VariableDescription)iterator.next();

        // skip scopes in which this change has already been tracked
        if (alreadyTracked(varDesc.getScope()))
        {
          continue;
        }

        PropertyReference varDescRef = varDesc.getPropertyPathReference();

        boolean matched = false;
        String thisRef = null;
        if (aReferenceBeforeDeletion == null)
        {
          matched = varDescRef.matches(this, topLevelPage);
          thisRef = getReference();
        }
        else
        {
          matched = aReferenceBeforeDeletion.equals(varDescRef);
          thisRef = aReferenceBeforeDeletion.toString();
        }

        if (matched)
        {
          ClipboardPage trackedPropertyPageValue = null;

          InfEngUtilsImpl inferenceEngine = (InfEngUtilsImpl)((PRThreadImpl)getThread()).getInfEngUtils();
          if (inferenceEngine == null)
          {
            // Without inference-engine utilities the method returns immediately, and no remaining
            // description is processed.
            return;
          }

          // For a deleted page property, keep a copy of its page value.
          if (aReferenceBeforeDeletion != null && isPage())
          {
            // For a deleted page property, a copy is kept so the recorded change still has the
            // content after detachment.
            trackedPropertyPageValue = getPageValue().copy(false,true);

          }
          VariableChange changedProp = new VariableChange(varDesc, this, parentPage, trackedPropertyPageValue);

          // Scope value 2 also stores the textual path, which is the pre-deletion reference when
          // one was given.
          if (varDesc.getScope() == 2)
          {
            changedProp.setPropertyPath(thisRef);
          }

          ChangedPropertyLists changeLists;

          // scopes 2 and 4 use the change lists of the top level page, all others those of the thread
          if (varDesc.getScope() == 2
              ||
              varDesc.getScope() == 4)
          {
            changeLists = topLevelPage.getChangeLists();
          }
          else
          {
            changeLists = thread.getChangeLists();
          }

          // Register change

          changeLists.addChangedProperty(changedProp, varDesc.getScope());
          setTracked(varDesc.getScope());  // so that we don't do the work again for this scope

          // Each tracked change increments the tracked-property-change statistic and is reported
          // to the declarative reporter.
          PALImpl pal = (PALImpl)thread.getPAL();
          ((PALCount)pal.getStatVal(PALStatistic.oTrackedPropertyChangesCount)).increment();

          ((DeclarativeReporterImpl)inferenceEngine.getReporter()).notePropertyChangeTracked(getReference(), varDesc);

          if (oLogClipboardProperty.isDebugEnabled())
          {
            PRThread t = getThread();
            String diag = "";
            if (t != null)
            {
              diag = t.getRequestor().getDiagID();
            }
            oLogClipboardProperty.debug(diag+" Tracked change to: " + getReference() +
                         " [" + varDesc.getScopeName() + " scope]");
            oLogClipboardProperty.debug("- Rules that watch this property: " +
                         varDesc.getRulesThatUseString());
            if (t != null)
            {
              Executable tools = (Executable)t.getPublicAPI();

              if (tools != null)
              {
                oLogClipboardProperty.debug("- Current activity: " +
                             tools.getActivityStepDetails());
              }
            }
          }
        } // end finding a matching property
      } // foreach VariableDescription in collection
    }
  } // end finishChangeTracking

  // Tracks a change to this property if any declarative rule may depend on it.
  void trackChange(String aOldValue, ClipboardPage aParentPage, ClipboardProperty aParentProperty, PropertyReference aReferenceBeforeDeletion) {

    Collection varDescCollection = ClipboardPropertyBase.mayNeedToTrackChange(this, null, aOldValue, null, aParentPage, aParentProperty);
    if (varDescCollection != null) {
      finishChangeTracking(varDescCollection, aParentPage, aReferenceBeforeDeletion);
    }
  }

  /**
   * An unknown mode yields an empty iterator. Lists iterate over a shallow clone of the element
   * list, so adding or removing elements during iteration does not disturb the iterator; the cast
   * assumes the list is an ArrayList. Pages iterate their entries, and other modes throw.
   */
  public Iterator iterator() {
    expandStream();
    if (getMode() == '?') {
      LinkedList tempList = new LinkedList();
      return tempList.iterator();
    }


    if (isList()) {
      initContainer();
      List tempList = (List)((ArrayList)mListValues).clone();
      return new PropertyListIterator(tempList.listIterator());
    } else if (isPage()) {
      return getPageValue().values().iterator();
    } else {
      throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "iterator()", "a List or Page");
    }
  }

  /**
   * These five modes are the ones the 1-based list accessors and size() treat as lists.
   */
  public boolean isList() {
    char theMode = checkMode();
    return theMode == 'l'
                || theMode == 'L'
                || theMode == 'u'
                || theMode == 'o'
                || theMode == 'y';
  }

  /**
   * The page modes are 'S' plus the four group modes that isGroup accepts.
   */
  public boolean isPage() {
    char theMode = checkMode();
    return theMode == 'S'
                || theMode == 'g'
                || theMode == 'G'
                || theMode == 'U'
                || theMode == 'O';
  }

  public boolean isString() {
    // a Java property value is always a string
    char theMode = checkMode();
    return (theMode == 's' || theMode == 'r');
  }

  public boolean isJavaObject () {
    return (checkMode() == 'J');
  }

  public boolean isGroup() {
    char theMode = checkMode();
    return theMode == 'g'
                || theMode == 'G'
                || theMode == 'U'
                || theMode == 'O';
  }

  /**
   * Indicates if a property is in unknown mode or not
   */
  public final boolean isUnknown() {
    return (checkMode() == '?');
  }

  /**
   * An unknown property counts as an indistinct list. The typed list accessors pin either
   * indistinct mode to a concrete one on first use.
   */
  public final boolean isIndistinctList() {
    char theMode = checkMode();
    return (theMode == '?' || theMode == 'u');
  }

  /**
   * An unknown property also counts as an indistinct group. getObjectValue(String) turns either
   * mode into 'O'.
   */
  public final boolean isIndistinctGroup() {
    char theMode = checkMode();
    return ((theMode == '?') || (theMode == 'U'));
  }

  public boolean toBoolean(PegaAPI aPega) {
    if (aPega == null) {
      return toBoolean();
    } else {
      Executable exec = (Executable) aPega;
      if (exec.isBackwardChaining()) {
        return exec.getBooleanValueForChaining(this);
      } else {
        return toBoolean();
      }
    }
  }

  /**
   * An unparsable value returns aDefault instead of throwing.
   */
  public boolean toBoolean(boolean aDefault) {
    try {
      return toBooleanThrows(aDefault);
    } catch (InvalidValueException nfe) {
      return aDefault;
    }
  }

  // private method used by both toBoolean() and toBoolean(boolean) above
  private boolean toBooleanThrows(boolean aDefault) {
    String value = getStringValue();
    if (value.length() == 0) {
      return aDefault;
    }
    char type = checkType();
    if (PropertyInfoBase.isTypeUnknown(type)) {
      type = getType();
    }
    return PRStringFormat.pegaToBoolean(type, value, aDefault, mName);
  }

  public Date toDate(PegaAPI aPega) {
    if (aPega == null) {
      return toDate();
    } else {
      Executable exec = (Executable) aPega;
      if (exec.isBackwardChaining()) {
        return exec.getDateValueForChaining(this);
      } else {
        return toDate();
      }
    }
  }

  /**
   * An empty value gives the shared fallback date rather than null.
   */
  public Date toDate() {
    String value = getStringValue();
    if (value.length() == 0) {
      return ClipboardPropertyAPI.oFallbackDate;
    }
    char type = checkType();
    if (PropertyInfoBase.isTypeUnknown(type)) {
      type = getType();
    }
    return PRStringFormat.pegaToDate(type, value, mName);
  }

  /**
   * An empty value gives 0.0, and toInteger and toBigDecimal below give zero too. This is why
   * empty properties compare as zero in compareTo.
   */
  public double toDouble() {
    String value = getStringValue();
    if (value.length() == 0) {
      return 0.0;
    }
    char type = checkType();
    if (PropertyInfoBase.isTypeUnknown(type)) {
      type = getType();
    }
    return PRStringFormat.pegaToDouble(type, value, mName);
  }

  public double toDouble(PegaAPI aPega) {
    if (aPega == null) {
      return toDouble();
    } else {
      Executable exec = (Executable) aPega;
      if (exec.isBackwardChaining()) {
        return exec.getDoubleValueForChaining(this);
      } else {
        return toDouble();
      }
    }
  }

  public int toInteger() {
    String value = getStringValue();
    if (value.length() == 0) {
      return 0;
    }
    char type = checkType();
    if (PropertyInfoBase.isTypeUnknown(type)) {
      type = getType();
    }
    return PRStringFormat.pegaToInteger(type, value, mName);
  }

  public int toInteger(PegaAPI aPega) {
    if (aPega == null) {
      return toInteger();
    } else {
      Executable exec = (Executable) aPega;
      if (exec.isBackwardChaining()) {
        return exec.getIntegerValueForChaining(this);
      } else {
        return toInteger();
      }
    }
  }

  public BigDecimal toBigDecimal(PegaAPI aPega) {
    if (aPega == null) {
      return toBigDecimal();
    } else {
      Executable exec = (Executable) aPega;
      if (exec.isBackwardChaining()) {
        return exec.getBigDecimalValueForChaining(this);
      } else {
        return toBigDecimal();
      }
    }
  }

  public BigDecimal toBigDecimal() {
    String value = getStringValue();
    if (value.length() == 0) {
      return BigDecimal.ZERO;
    }
    char type = checkType();
    if (PropertyInfoBase.isTypeUnknown(type)) {
      type = getType();
    }
    return PRStringFormat.pegaToBigDecimal(type, value, mName);
  }

  /**
   * While backward chaining this uses the same chaining string as getStringValue(PegaAPI).
   * Otherwise it returns toString(), not getStringValue().
   */
  public String toString(PegaAPI aPega) {
    if (aPega == null) {
      return toString();
    } else {
      Executable exec = (Executable) aPega;
      if (exec.isBackwardChaining()) {
        return exec.getStringValueForChaining(this);
      } else {
        return toString();
      }
    }
  }
}
