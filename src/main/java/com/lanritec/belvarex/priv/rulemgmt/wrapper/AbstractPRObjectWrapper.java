package com.lanritec.belvarex.priv.rulemgmt.wrapper;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.clipboard.PRObjectWrapperExtended;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Set;

/**
 * This class overrides all PRObjectWrapper and PRObjectWrapperExtended methods with empty default
 * implementations.
 */
public abstract class AbstractPRObjectWrapper implements PRObjectWrapperExtended
{
  /**
   * Subclasses override only the operations they support; every other method here does nothing or
   * returns a neutral value.
   */
  public static final String VERSION = ModuleVersion.register("$Id: AbstractPRObjectWrapper.java 0 2019-10-10 14:59:48Z - $");

  /**
   * Add a PRObjectWrapper to the target property
   *
   * @param iTools            a PublicAPI
   * @param iProperty         a ClipboardProperty
   * @param iRootPropertyPath a String specifying the property to get
   * @param iOffset           an int
   * @param iWrappable        a PRObjectWrapper
   */
  @Override
  public void prAdd(PublicAPI iTools, ClipboardProperty iProperty, String iRootPropertyPath, int iOffset, PRObjectWrapper iWrappable)
  {
  }

  /**
   * Add a String to the target property
   *
   * @param iTools            a PublicAPI
   * @param iProperty         a ClipboardProperty
   * @param iRootPropertyPath a String specifying the property to get
   * @param iOffset           an int
   * @param iString           a String
   */
  @Override
  public void prAdd(PublicAPI iTools, ClipboardProperty iProperty, String iRootPropertyPath, int iOffset, String iString)
  {
  }

  /**
   * Does nothing; subclasses that hold group or list data must override it to clear that data.
   */
  @Override
  public void prClear(PublicAPI iTools, ClipboardProperty iProperty, String iRootPropertyPath)
  {
  }

  /**
   * Add a PRObjectWrapperExtended to the target property
   *
   * @param iTools            a PublicAPI
   * @param iProperty         a ClipboardProperty
   * @param iRootPropertyPath a String specifying the property to get
   * @param iSubscript        a String
   * @param iVal              a PRObjectWrapperExtended
   */
  @Override
  public void prAdd(PublicAPI iTools, ClipboardProperty iProperty, String iRootPropertyPath, String iSubscript, PRObjectWrapperExtended iVal)
  {
  }
  /**
   * Remove a page
   *
   * @param iTools             a PublicAPI
   * @param iPage              ClipboardPage
   * @param iRootPropertyPath  a String specifying the property to get
   * @param iExpanded          a boolean
   * @param iAppendToVector    a boolean
   * @param iIncludeSubvectors a boolean
   */
  @Override
  public void prRemove(PublicAPI iTools, ClipboardPage iPage, String iRootPropertyPath, boolean iExpanded, boolean iAppendToVector, boolean iIncludeSubvectors)
  {
  }

  /**
   * Remove a page
   *
   * @param iTools            a PublicAPI
   * @param iPage             ClipboardPage
   * @param iRootPropertyPath a String specifying the property to get
   * @param iSubscript        a String
   */
  @Override
  public void prRemove(PublicAPI iTools, ClipboardPage iPage, String iRootPropertyPath, String iSubscript)
  {
  }

  /**
   * Puts all the values in the passed in StringMap into this PRObjectWrapper.
   *
   * @param iTools          public API
   * @param iMap            map to get all the values from
   * @param iSubpropertyMap a StringMap
   * @return true if successful, false otherwise
   */
  @Override
  public boolean prPutAll(PublicAPI iTools, StringMap iMap, StringMap iSubpropertyMap)
  {
    // Returns false so callers can tell that nothing was stored unless a subclass overrides this
    // method.
    return false;
  }

  /**
   * Get a Set of all the subscript Strings in the target PROperty, which must be a group property
   *
   * @param iTools            a PublicAPI
   * @param iProperty         a ClipboardProperty specifying the property to access, which must be a group property
   * @param iRootPropertyPath a String specifying the property to get
   * @return a Set<String>
   */
  @Override
  public Set<String> prGetGroupSubscriptValues(PublicAPI iTools, ClipboardProperty iProperty, String iRootPropertyPath)
  {
    // Returns null rather than an empty set, so callers must check for null.
    return null;
  }

  /**
   * Get a sub property's value as a String
   *
   * @param iTools            a PublicAPI
   * @param iProperty         a ClipboardProperty
   * @param iRootPropertyPath a String specifying the property to get
   * @param iSubscript        a String
   * @return a String
   */
  @Override
  public String prGet(PublicAPI iTools, ClipboardProperty iProperty, String iRootPropertyPath, String iSubscript)
  {
    // Returns null, meaning no value is available unless a subclass overrides this method.
    return null;
  }

  /**
   * Set a Object for this property
   *
   * @param iTools            a PublicAPI
   * @param iProperty         a ClipboardProperty
   * @param iRootPropertyPath a String specifying the property to get
   * @param iVal              a Object
   * @return true if successful
   */
  @Override
  public boolean prSet(PublicAPI iTools, ClipboardProperty iProperty, String iRootPropertyPath, Object iVal)
  {
    // Every prSet variant here returns false, so a write is reported as not done unless a subclass
    // overrides it.
    return false;
  }

  /**
   * Set a Object for this property
   *
   * @param iTools            a PublicAPI
   * @param iProperty         a ClipboardProperty
   * @param iRootPropertyPath a String specifying the property to get
   * @param iIndex            an int
   * @param iVal              a Object
   * @return true if successful
   */
  @Override
  public boolean prSet(PublicAPI iTools, ClipboardProperty iProperty, String iRootPropertyPath, int iIndex, Object iVal)
  {
    return false;
  }

  /**
   * Set a Object for this property
   *
   * @param iTools            a PublicAPI
   * @param iProperty         a ClipboardProperty
   * @param iRootPropertyPath a String specifying the property to get
   * @param iSubscript        a String
   * @param iVal              a Object
   * @return true if successful
   */
  @Override
  public boolean prSet(PublicAPI iTools, ClipboardProperty iProperty, String iRootPropertyPath, String iSubscript,
                       Object iVal)
  {
    return false;
  }

  /**
   * Get a property's value directly to an Object
   *
   * @param iTools            a PublicAPI
   * @param iProperty         a ClipboardProperty
   * @param iRootPropertyPath a String specifying the property to get
   * @return a Object
   */
  @Override
  public Object prGetJavaObject(PublicAPI iTools, ClipboardProperty iProperty, String iRootPropertyPath)
  {
    // Returns null unless a subclass overrides it, so callers must handle a missing object.
    return null;
  }

  /**
   * Get a sub property's value directly to an Object
   *
   * @param iTools            a PublicAPI
   * @param iProperty         a ClipboardProperty
   * @param iRootPropertyPath a String specifying the property to get
   * @param iSubscript        a String
   * @return a Object
   */
  @Override
  public Object prGetJavaObject(PublicAPI iTools, ClipboardProperty iProperty, String iRootPropertyPath, String iSubscript)
  {
    return null;
  }

  /**
   * Get a sub property's value directly to an Object
   *
   * @param iTools            a PublicAPI
   * @param iProperty         a ClipboardProperty
   * @param iRootPropertyPath a String specifying the property to get
   * @param iOffset           an int
   * @return a Object
   */
  @Override
  public Object prGetJavaObject(PublicAPI iTools, ClipboardProperty iProperty, String iRootPropertyPath, int iOffset)
  {
    return null;
  }

  /**
   * Add a page to the target property
   *
   * @param iTools            a PublicAPI
   * @param iProperty         a ClipboardProperty
   * @param iRootPropertyPath a String specifying the property to get
   * @param iOffset           an int
   * @param iInputPage        a ClipboardPage
   */
  @Override
  public void prAdd(PublicAPI iTools, ClipboardProperty iProperty, String iRootPropertyPath, int iOffset, ClipboardPage iInputPage)
  {
  }

  /**
   * Add a page to the target property
   *
   * @param iTools            a PublicAPI
   * @param iProperty         a ClipboardProperty
   * @param iRootPropertyPath a String specifying the property to get
   * @param iSubscript        a String
   * @param iInputPage        a ClipboardPage
   */
  @Override
  public void prAdd(PublicAPI iTools, ClipboardProperty iProperty, String iRootPropertyPath, String iSubscript, ClipboardPage iInputPage)
  {
  }

  /**
   * Add a page to the target property
   *
   * @param iTools            a PublicAPI
   * @param iProperty         a ClipboardProperty
   * @param iRootPropertyPath a String specifying the property to get
   * @param iInputPage        a ClipboardPage
   */
  @Override
  public void prAdd(PublicAPI iTools, ClipboardProperty iProperty, String iRootPropertyPath, ClipboardPage iInputPage)
  {
  }

  /**
   * Set a sub property's value as a String
   *
   * @param iTools            a PublicAPI
   * @param iProperty         a ClipboardProperty
   * @param iRootPropertyPath a String specifying the property to get
   * @param iSubscript        a String
   * @param iVal              a String
   * @return true if successful
   */
  @Override
  public boolean prSet(PublicAPI iTools, ClipboardProperty iProperty, String iRootPropertyPath, String iSubscript,
                       String iVal)
  {
    return false;
  }

  /**
   * puts all key/value pairs in iMap into this object.
   *
   * @param iTools public API
   * @param iMap   map to bring in
   * @return true if it worked, false otherwise
   */
  @Override
  public boolean prPutAll(PublicAPI iTools, StringMap iMap)
  {
    // Returns false, the same as the three-argument prPutAll.
    return false;
  }

  /**
   * Add a Object to the target property
   *
   * @param iTools            a PublicAPI
   * @param iProperty         a ClipboardProperty
   * @param iRootPropertyPath a String specifying the property to get
   * @param iOffset           an int
   * @param iVal              a Object
   */
  @Override
  public void prAdd(PublicAPI iTools, ClipboardProperty iProperty, String iRootPropertyPath, int iOffset, Object iVal)
  {
  }

  /**
   * Move a property from source array index to a target array index
   *
   * @param iTools            a PublicAPI
   * @param iProperty         a ClipboardProperty
   * @param iRootPropertyPath a String specifying the property to get
   * @param iSourceIndex      an int
   * @param iTargetIndex      an int
   */
  @Override
  public void prReorder(PublicAPI iTools, ClipboardProperty iProperty, String iRootPropertyPath, int iSourceIndex,
                        int iTargetIndex)
  {
  }

  /**
   * Put a property at the given reference
   *
   * @param iTools            a PublicAPI
   * @param iRootPropertyPath a String specifying the property reference
   * @param iProperty         a ClipboardProperty
   * @param iRemoveFirst      a boolean
   * @param iTood             a boolean
   */
  @Override
  public void prPut(PublicAPI iTools, String iRootPropertyPath, ClipboardProperty iProperty, boolean iRemoveFirst, boolean iTood)
  {
  }

  /**
   * Return true if the given property is encrypted.
   *
   * @param iTools  A reference to the PRPublic API instance
   * @param iTarget The ClipboardProperty whose encrypted status is in question
   * @return true if the property is encrypted, false otherwise
   */
  @Override
  public boolean prIsPropertyEncrypted(PublicAPI iTools, ClipboardProperty iTarget)
  {
    // Returns false, so properties count as not encrypted unless a subclass says otherwise.
    return false;
  }

  @Override
  public PRObjectWrapper prCopy()
  {
    // Returns null, so copying yields no object unless a subclass overrides this method.
    return null;
  }

  @Override
  public PRObjectWrapper prGetNew(PublicAPI iTools, ClipboardProperty iCP, String iPropName)
  {
    // Returns null, so no new wrapper is created unless a subclass overrides this method.
    return null;
  }

  @Override
  public void prRemove(PublicAPI iTools, ClipboardProperty iProperty, String iRootPropertyPath, int iOffset)
  {
  }

  @Override
  public void prRemove(PublicAPI iTools, ClipboardProperty iProperty, String iRootPropertyPath, int iOffset,
                       boolean iAppendToVector, boolean iIncludeSubvectors)

  {
    // The vector flags are ignored; overriding the four-argument prRemove changes this overload as
    // well.
    prRemove(iTools, iProperty, iRootPropertyPath, iOffset);
  }

  @Override
  public boolean prSet(PublicAPI iTools, ClipboardProperty iProperty, String iRootPropertyPath, String iVal)
  {
    return false;
  }

  @Override
  public boolean prSet(PublicAPI iTools, ClipboardProperty iProperty, String iRootPropertyPath, int iOffset, String iVal)
  {
    return false;
  }

  @Override
  public boolean prSet(PublicAPI iTools, ClipboardProperty iProperty, String iRootPropertyPath, PRObjectWrapper iPRW)
  {
    return false;
  }

  @Override
  public boolean prSet(PublicAPI iTools, ClipboardProperty iProperty, String iRootPropertyPath, int iOffset,
                       PRObjectWrapper iPRW)
  {
    return false;
  }

  @Override
  public PRObjectWrapper prGetObject(PublicAPI iTools, ClipboardProperty iParentProp, String iFieldName,
                                     String iFieldSubscript)
  {
    return null;
  }

  @Override
  public String prGet(PublicAPI aTools, ClipboardProperty aProperty, String aRootPropertyPath, boolean aForFormatting)
  {
    // The formatting flag is ignored; the result is whatever the three-argument prGet returns.
    return prGet(aTools, aProperty, aRootPropertyPath);
  }

  @Override
  public String prGet(PublicAPI aTools, ClipboardProperty aProperty, String aRootPropertyPath, int aSubscript,
                      boolean aForFormatting)
  {
    // The formatting flag is ignored; the result depends on the subclass's four-argument prGet
    // with an int subscript.
    return prGet(aTools, aProperty, aRootPropertyPath, aSubscript);
  }
}
