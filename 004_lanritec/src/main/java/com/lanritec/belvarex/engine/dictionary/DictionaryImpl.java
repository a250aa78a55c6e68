package com.lanritec.belvarex.engine.dictionary;

import com.lanritec.belvarex.authorization.Authorization;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.database.RulesetContextImpl;
import com.lanritec.belvarex.engine.generator.RuleDependencyInformation;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyAliasInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.RulesetList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 *The DictionaryImpl class contains all of the methods required by all Rules Engine 
 *clients to access property metadata placed into the Dictionary by rule developers.
 *
 */
@SuppressWarnings({"rawtypes", "unchecked", "unused"})
public class DictionaryImpl implements Dictionary
{
  public static final String COPYRIGHT="Copyright (c) 2003  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: DictionaryImpl.java,v 1.66 2007/03/16 16:05:24 devuser Exp $");

  // The class literal is resolved by name once and kept in dictionaryImplClass; classForName turns
  // a ClassNotFoundException into NoClassDefFoundError, so a failure here aborts class
  // initialization.
  private static final LogHelper oLog = new LogHelper(DictionaryImpl.dictionaryImplClass == null ? (DictionaryImpl.dictionaryImplClass = classForName("com.lanritec.belvarex.engine.dictionary.DictionaryImpl")) : DictionaryImpl.dictionaryImplClass);

  // Shared instance with no ruleset context; its getRulesetList falls back to the ruleset list of
  // the requestor on the current thread.
  public static final DictionaryImpl gDefaultInstance = new DictionaryImpl();  // used when no ruleset usage can be detected
  /** Map from uppercase class name to ClassInfoImpl. */
  private Map mClassList;
  // Null only in the default instance; every method that records references checks for null first.
  final RulesetContextImpl mRulesetContext;


  /**
  * Constructs the default instance, which ignores rulesets.
  */
  private DictionaryImpl()
  {
    mRulesetContext = null;
    mClassList = new HashMap();
  }


  /**
  * Constructs an instance that uses the specified ruleset context.
  */
  public DictionaryImpl(RulesetContext aContext)
  {
    mClassList = new HashMap();
    mRulesetContext = (RulesetContextImpl)aContext;
  }


  /**
    * Returns the default instance that ignores rulesets.  This instance
    * should be used (at least for now) only to obtain information about
    * built-in rules.
    *
    * @return the default instance of the <code>Dictionary</code> class.
    */
  public static final DictionaryImpl getDictionary()
  {
    return gDefaultInstance;
  }


  /**
    * Returns a new instance of the <code>Dictionary</code> class, initialized using the specified ruleset context.
    * You should obtain all dictionary information from this
    * instance.  Do not reuse this instance after you change rulesets (or
    * reuse any objects created by method calls on this instance).
    *
    * @param aContext   the ruleset context for which the Dictionary is to be returned.
    * @return  a new <code>Dictionary</code> instance initialized for the specified ruleset context.
    */
  public static final DictionaryImpl getDictionary(RulesetContext aContext)
  {
    return new DictionaryImpl(aContext);
  }


  RulesetContext getRulesetContext()
  {
    return mRulesetContext;
  }


  // A ruleset context takes precedence; otherwise the list comes from the current thread's
  // requestor authorization, and may be null if there is no thread, requestor or authorization.
  RulesetList getRulesetList()
  {
    if (mRulesetContext != null) {
      return mRulesetContext.getRulesetList();
    } else {
      return getRequestorRulesetList();
    }
  }


  /**
    * Returns the name of the class of the page embedded at the end of the
    * specified property reference.
    * 
    * @param aRootClass   name of the starting class
    * @param aReference   name of the property whose specific class you want to identify
    * @return             the class name, or an empty string if it cannot be determined
    * @see Dictionary#getImmutablePropertyInfo
    */
  public final String getClassName(String aRootClass, String aReference)
  {
    // Stays empty when the root class is unknown, so an unresolvable root and an unresolvable path
    // both yield "".
    String className = ""; // default value

    ClassInfo classInfo = getClassInfo(aRootClass);
    if (classInfo != null) {
      PropertyReference ref = PropertyReferencePool.get(aReference);
      PropertyInfoImpl propInfo = null;

      // Each node must be defined on the current class and its embedded page class must itself
      // resolve; for ".A.B" the result is the embedded class of B, reached via the class of A.
      for (int i = 0; i < ref.size(); i++) {
        propInfo = (PropertyInfoImpl) classInfo.getImmutablePropertyInfo(ref.getNodeName(i));
        if (propInfo == null) {
          return "";
        }

        className = propInfo.getSpecificEmbeddedPageClass();
        classInfo = getClassInfo(className);
        if (classInfo == null) {
          return "";
        }
      }
    }
    return className;
  }


  // Localizes aStringValue using the table-edit information defined for the property.
  public final String getLocalizedText(String aStringValue, String aPropertyName,
                                       String aClassName, ClipboardPage aParentPage,
                                       RuleDependencyInformation aDepInfo)
  {
    PropertyInfoConclusion conclusion = DictionaryCache.getPropertyInfoConclusion(aPropertyName);
    if (conclusion == null) {
      return aStringValue;
    }

    String[] tableEditInfo = conclusion.getTableEditInfo(aClassName, getRulesetList());
    if (tableEditInfo == null) {
      return aStringValue;
    }

    PropertyInfoImpl propInfo = DictionaryCache.getPropertyInfo(tableEditInfo[0]);
    return propInfo.getLocalizedText(aStringValue, aClassName, aPropertyName,
                                     aParentPage, tableEditInfo[1], tableEditInfo[2],
                                     aDepInfo);
  }


  /**
    * Returns a <code>PropertyInfo</code> object that describes the property
    * specified via the primary page class name and property reference.
    *
    * @param aRootClass  name of the starting class.
    * @param aReference   name of the property whose <code>PropertyInfo</code> you want, e.g. <b>.pyModuleClass</b>
    * @return               the property information or a null pointer if the property is undefined.
    * @see Dictionary#getClass
    * @see Dictionary#isValid
    */
  public final ImmutablePropertyInfo getPropertyInfo(String aRootClass, String aReference)
  {

    // For an atomic reference such as ".pyLabel" the lookup goes straight to the root class, so
    // classInfo must not be null here or this throws NullPointerException.
    ClassInfo classInfo = getClassInfo(aRootClass);
    String simplePropName = PropertyReference.getNameIfAtomic(aReference);
    if (simplePropName != null) {
        return (PropertyInfoImpl) classInfo.getImmutablePropertyInfo(simplePropName);
    }

    PropertyInfoImpl result = null;
    String className = aRootClass;
    PropertyReference ref = PropertyReferencePool.get(aReference);

    // Walk the nodes of aReference, moving to the class of each embedded page.

    for (int i = 0;  i < ref.size();  classInfo = getClassInfo(className), i++) {
      if (classInfo == null) {
        break;
      }
      result = (PropertyInfoImpl) classInfo.getImmutablePropertyInfo(ref.getNodeName(i));
      if (result == null) {
        return null;
      }

      // If getSpecificEmbeddedPageClass returns null it's a non-page-valued property
      // so classInfo will be null and therefore that getClassInfo will return null

      className = result.getSpecificEmbeddedPageClass();
    }
      
    return result;
  }


  /**
    * Returns a <code>ClassInfo</code> interface to the class of the
    * primitive leaf property specified by the class and reference.
    * Returns <code>null</code> if the class is unassigned.
    * Return a classless class if classless class is found. 
    * Otherwise, it returns the class info of the lowest level of the class.
    * If the primitive leaf property is embedded within a embedded page
    * or embedded page list, then this embedded page or embedded page list must reference just one class.
    *
    * @param aClassName  name of the starting class.
    * @param aReference   name of the property whose <code>ClassInfo</code> you want
    * @param aIgnoreCase whether the case of the property name may differ from the case of the property name defined in the Rule-Obj-Property rule.
    * @param aReferenceMayContainWildCards true if aReference may contain wildcards, such as .pgPY|.pyValue(*). Otherwise false.
    * @return               the lowest-level <code>ClassInfo</code> class or <code>null</code>
    * @see Dictionary#getClass
    * @see Dictionary#getPropertyInfo
    */
  public final ClassInfo getLeafClassInfo(String aClassName, String aReference, boolean aIgnoreCase, boolean aReferenceMayContainWildCards)
  {
    // Classless classes accept any reference, so they are returned before the path is examined;
    // undefined classes end the walk with null.
    ClassInfoImpl ci = (ClassInfoImpl)getClassInfo(aClassName);
    if (ci == null) {
      return null;
    }
    if (ci.isClassless()) {
      return ci;
    }
    if (ci.isUndefined()) {
      return null;
    }
    // Recursion strips one leading property per call until only the final property remains; for
    // ".A.B.C" it recurses on ".B.C" in A's embedded class, then ".C" in B's, which is returned.
    String refToLastPage = PropertyReference.removeLastProperty(aReference);
    if (refToLastPage == null || refToLastPage.length() == 0) {
      // We want information about a property on ci itself and not an embedded
      // page within that class.
      return ci;
    }
    String propName = PropertyReference.getFirstProperty(aReference);
    PropertyInfoBase propInfo = (PropertyInfoBase) ci.getImmutablePropertyInfo(propName, false, aIgnoreCase);
    if (propInfo == null) {
      return null;
    }
    String subscript = PropertyReference.getFirstSubscript(aReference);
    // Lists and groups need a subscript; an empty subscript, as in "(*)" wildcard form, is
    // accepted only when wildcards are allowed.
    if (propInfo.isModeGroup() || propInfo.isModeList()) {
      // If this is a Group or List, then there must be a subscript/slash on
      // the reference, and there must be a class context for processing the
      // embedded entity.
      if (subscript == null) {
        return null;
      }
      if (subscript.length() == 0) {
        if (!aReferenceMayContainWildCards) {
          return null;
        }
      } else {
        // For a group, a symbolic subscript other than "<current>" or a numeric index is rejected;
        // plain group keys pass.
        if (propInfo.isModeGroup() && (PropertyReference.isSymbolic(subscript) && !subscript.equals("<current>") || PropertyReference.isIndex(subscript))) {
          // It is an error to have anything but nothing or <current> in
          // the subscript of a Group reference.
          return null;
        }
      }
    } else {
      // A scalar property carrying any subscript makes the whole reference invalid.
      if (subscript != null) {
        // It is an error to have a subscript on a non-group or non-list.
        return null;
      }
    }
    // nextClass may be null for a non-page property; the recursive call then depends on
    // getClassInfo's handling of null.
    String nextClass = propInfo.getSpecificEmbeddedPageClass();
    String restOfRef = PropertyReference.removeFirstProperty(aReference);
    return getLeafClassInfo(nextClass, restOfRef, aIgnoreCase, aReferenceMayContainWildCards);
  }


  /**
    * Returns a <code>ClassInfo</code> object to access the property and class
    * information available for a named Java class.
    *
    * @param aClassName name of the class you want to get information about
    * @return           the class information or a <code>null</code> pointer if the Java class is not defined
    * @see Dictionary#getPropertyInfo
    */
  public final ClassInfo getClassInfo(String aClassName)
  {


    ClassInfoImpl ci = null;
    // Keys are uppercased so that lookups, resetClass and the cache all treat class names
    // case-insensitively; the original aClassName is still what ClassInfoImpl.get and the rule
    // reference receive.
    String upperCaseClassName = StringUtils.toUpperCase(null, aClassName);

    // find the class in the cache
    synchronized (mClassList) {
      // The size check skips the map lookup while the cache is empty; a miss with an empty map
      // builds the entry exactly as a lookup miss would.
      if (0 < mClassList.size()) {
          ci = (ClassInfoImpl) mClassList.get(upperCaseClassName); // cache hit
      }
      if (ci == null) {
        // cache miss - go do the expensive work of building the Class Info
        ci =  (ClassInfoImpl) ClassInfoImpl.get(this, aClassName);

        // The undefined class is not cached.
        if (ci != ClassInfoImpl.gUndefinedClass) {
          // Only defined or classless results are cached, so an undefined class is rebuilt on
          // every request and can become defined later without a reset.
          mClassList.put(upperCaseClassName, ci);
        }
      }

      // NOTE: Today, we assume that each call to getClassInfo is a specific
      // request for a specific class. Therefore, we can record the reference to
      // aClassName.

      // NOTE: Only add a class reference when ruleset context was selected
      if (mRulesetContext != null && aClassName != null) {
        StringMap classKeys = new HashStringMap();
        classKeys.putString("pxObjClass", "Rule-Obj-Class");
        classKeys.putString("pyClassName", aClassName);
        mRulesetContext.addRuleReference(classKeys);
      }
    }

    return ci;
  }


  /**
    * Deletes all information cached for any class, so that class information is generated anew.
    * You may wish to call this method at times when definitions
    * are updated by one process or client while another process continues
    * operating under a previous set of definitions.
    */
  public final void reset()
  {
    // Each entry's destructor runs before the map is cleared, under the cache lock, so no reader
    // can fetch an entry mid-teardown.
    synchronized (mClassList) { // use same synch object to protect cache.
      Iterator iterator = mClassList.values().iterator();
      while (iterator.hasNext()) {
          ClassInfoImpl classInfo = (ClassInfoImpl) iterator.next();
          classInfo.destructor();
      }
      mClassList.clear();
    }
  }


  // Clears the cached information for the named class; returns true if it was cached.
  final boolean resetClass(String aClassName)
  {
    // Must uppercase the same way getClassInfo does, or the entry to clear would never be found.
    String upperCaseClassName = StringUtils.toUpperCase(null, aClassName);

    // find the class in the cache
    synchronized (mClassList) {
      ClassInfoImpl classInfo = (ClassInfoImpl) mClassList.get(upperCaseClassName);
      if (classInfo != null) {
        classInfo.destructor();
        mClassList.remove(upperCaseClassName);
        return true;
      } else {
        return false;
      }
    }
  }


  /**
    * Returns the string value of the named field of the property
    * definition.  If there is no such value, an empty string is returned.
    *
    * @param aProperty a clipboard property whose dictionary metadata is to be returned.
    * @param aReference the name of the metadata
    * @return        the property metadata.
    */
  public final String fromDefinition(ClipboardProperty aProperty, String aReference)
  {
    String className = null;
    ClipboardPage parentPage = aProperty.getParentPage();
    if (parentPage != null) {
      className = parentPage.getClassName();
    }
    if (className == null || className.length() == 0) {
      return "";
    }
    ClipboardProperty parentProp = aProperty.getParentProperty();
    String propName;
    // An element of a list or group has its definition under the parent property's name, not its
    // own subscripted name.
    if (parentProp != null && (parentProp.isList() || parentProp.isGroup()) )
    {
      propName = parentProp.getName();
    }
    else
    {
      propName = aProperty.getName();
    }
    return (fromDefinition(className, propName, aReference));
  }


  // Get the requestor's RuleSetList if a non-null authorization object is found.
  private static RulesetList getRequestorRulesetList() {
    PRThread thread = ThreadContainer.get();
    if (thread != null) {
      PRRequestorImpl requestor = (PRRequestorImpl)thread.getRequestor();
      if (requestor != null) {
        Authorization authorization = requestor.getAuthorization();
        if (authorization != null) {
          return authorization.getRuleSets();
        }
      }
    }
    return null;
  }


  // Unlike the other lookups, this always uses the requestor's rulesets and ignores any ruleset
  // context on this instance.
  public final String fromDefinition(String aClassName, String aPropertyName, String aReference)
  {
    return fromDefinition(aClassName, aPropertyName, aReference, getRequestorRulesetList());
  }


  public static String fromDefinition(String aClassName, String aPropertyName, String aReference, RulesetList aRulesetList)
  {
    String result = null;
    ClipboardPage propDef = getPropertyDefinition(aRulesetList, aClassName, aPropertyName);
    if (propDef != null) {
      result = propDef.getStringIfPresent(aReference);
    }
    // A missing definition and a missing field both yield "", never null.
    return (result == null) ? "" : result;
  }


  /**
    * Retrieves from the specified class instance metadata information for the
    * type of class specified.  Returns an empty string if no there is no property of the class
    *
    * @param aClassInstance class instance
    * @param aReference  the metadata name
    * @return       the metadata
    */
  public final String fromDefinition(ClipboardPage aClassInstance,
                                     String aReference )
  {
    String className = "";
    // A page without pxObjClass is looked up under the empty class name.
    if (aClassInstance.containsKey("pxObjClass"))
       className = aClassInstance.getString("pxObjClass");

    return (fromDefinition(className, aReference));
  }


  void recordReference(String aClassName, String aPropName) {
    if (mRulesetContext != null) {
      StringMap propertyKeys = new HashStringMap();
      propertyKeys.putString("pxObjClass", "Rule-Obj-Property");
      propertyKeys.putString("pyClassName", aClassName);
      propertyKeys.putString("pyPropertyName", aPropName);

      // Serialized on the ruleset context itself; getClassInfo adds references under the cache
      // lock instead, so the two paths use different locks.
      synchronized (mRulesetContext) { // serialize access to the ruleset context
        mRulesetContext.addRuleReference(propertyKeys);
      }
    }
  }


  /**
   * Returns the value of a metadata attribute as it may be set for a class
    * or any ancestor class.  For example, if a metadata attribute, Purpose,
    * is assigned at the class Data-Employer, then that value is returned if
    * the classname Data-Employer is specified.  However, if a metadata
    * attribute is specified for only the Default class and the class
    * Data-Employer descends from Default, then that metadata attribute is
   * returned when the classname Data-Employer is specified.
   *
   * @param aClassName   name of the class
   * @param aReference   name of the metadata
   * @return            the metadata
   */
  public final String fromDefinition(String aClassName,
                                     String aReference )
  {
    ClassInfo ci = getClassInfo(aClassName);

    // Both branches return ""; any non-null class that is classless or undefined has no inherited
    // metadata. getClassInfo must return non-null here or this throws.
    if (ci.isClassless() && !ci.isUndefined()) {
      return "";
    } else if (ci.isUndefined()) {
      return "";
    }

    return ci.fromDefinition(aReference);
  }


  /**
    * Determines whether the property definition has the qualifier specified.
    *
    * @param aProperty the clipboard property to check
    * @param aQualifierName the string name of the qualifier
    * @return true if present, otherwise false.
    */
  public final boolean hasQualifier(ClipboardProperty aProperty,
                                 String aQualifierName)
  {
    String className = null;
    ClipboardPage parentPage = aProperty.getParentPage();
    if (parentPage != null) {
      className = parentPage.getClassName();
    }
    if (className == null || className.length() == 0) {
      return false;
    }
    String propName = getDictionaryName(aProperty );

    return (hasQualifier(className, propName, aQualifierName));
  }


  /**
    * Determines whether the property definition named and of the class
    * specified has the qualifier specified.
    *
    * @param aClassName the string name of the class
    * @param aPropertyName the string name of the property
    * @param aQualifierName the name of the qualifier
    * @return            true if present, otherwise false
    */
  public final boolean hasQualifier(String aClassName,
                                 String aPropertyName,
                                 String aQualifierName)
  {
    // Passes false so a run-time-only qualifier, reported as an empty string, counts as absent
    // instead of throwing.
    String result = getQualifier(aClassName, aPropertyName, aQualifierName, false);
    return (result != null && result.length() > 0);
  }


  /**
    * Determines whether the property definition has the run-time qualifier
    * specified.
    *
    * @param aProperty the clipboard property to check
    * @param aQualifierName the string name of the qualifier
    * @return            true if present, otherwise false
    */
  public final boolean hasRuntimeQualifier(ClipboardProperty aProperty,
                                        String aQualifierName)
  {
    String className = null;
    ClipboardPage parentPage = aProperty.getParentPage();
    if (parentPage != null) {
      className = parentPage.getClassName();
    }
    if (className == null || className.length() == 0) {
      return false;
    }
    String propName = getDictionaryName(aProperty);
    String result = getQualifier(className, propName, aQualifierName, false);

    // An empty, non-null value is how a run-time-only qualifier is reported, so that alone means
    // true here; hasQualifier needs a non-empty value.
    return (result != null && result.length() == 0);
  }


  /**
    * Returns the value of the qualifier that is specified on the property metadata.
    *
    * @param aProperty The clipboard property to check
    * @param aQualifierName the string name of the qualifier
    * @return            the qualifier value
    */
  public final String getQualifier(ClipboardProperty aProperty, String aQualifierName)
  {
    // Uses the public getQualifier, which throws PRRuntimeException if the qualifier is run-time
    // only.
    String className = getParentClassName(aProperty);
    String propName = getDictionaryName(aProperty);

    return (getQualifier(className, propName, aQualifierName));
  }


  /** Get the class name of the parent page of p. */
  public static String getParentClassName(ClipboardProperty p) {
    String className = "";
    ClipboardPage parentPage = p.getParentPage();
    if (parentPage != null) {
      // Returns "" for a property with no parent page, never null.
      className = ((ClipboardPageAPI) parentPage).getClassName();
    }
    return className;
  }


  /** Get the name of the property that identifies the definition for p. */
  public static String getDictionaryName(ClipboardProperty p) {
    String propName = null;
    // Only element properties take the parent's name; a list or group property itself keeps its
    // own name.
    if (p.isListElement() || p.isGroupElement()) {
      ClipboardProperty parentProp = p.getParentProperty();
      if (parentProp != null) {
        propName = parentProp.getName();
      }
    }
    if (propName == null) {
      propName = p.getName();
    }
    return propName;
  }


  /**
    * Returns the <code>ClipboardProperty</code> on the parent page that is
    * referenced by the qualifier value.
    *
    * @param aProperty    <code>ClipboardProperty</code> object having reference
    * @param aQualifierName    - name of the data dictionary qualifier
    * @return               the referenced property, or <code>null</code> if there is none
    */
  public final ClipboardProperty getPropertyViaQualifier(ClipboardProperty aProperty,
                                          String    aQualifierName)
  {
    String reference = getQualifier( aProperty, aQualifierName );
    if ( reference == null || reference.length() == 0 ) {
        return null;
    }

    // The qualifier value is treated as a property reference on the same parent page; getIfPresent
    // creates nothing.
    ClipboardProperty value = aProperty.getParentPage().getIfPresent(reference);
    return value;
  }


  /**
    * Sets the value of the property represented by the Qualifier of this property.
    *
    * @param aProperty     <code>ClipboardProperty</code> object having reference
    * @param aQualifierName    - name of the data dictionary qualifier
    * @param aValue              the new value
    * @return <code>true</code> if successful, <code>false</code> otherwise.
    */
  public final boolean setPropertyViaQualifier(ClipboardProperty aProperty,
                                             String    aQualifierName,
                                             String    aValue)
  {
    String reference = getQualifier(aProperty, aQualifierName );
    if (reference == null || reference.length() == 0)
      return false;

    // getProperty, unlike getIfPresent in getPropertyViaQualifier, is used for the set path, so
    // the target may be obtained even if not yet present.
    ClipboardProperty value = aProperty.getParentPage().getProperty(reference);
    if (value == null)
      return false;

    return value.setValue( aValue );
  }


  /**
    * Sets the value of the property represented by the Qualifier of this property.
    *
    * @param aProperty     <code>ClipboardProperty</code> object having reference
    * @param aQualifierName    - name of the data dictionary qualifier
    * @param aValue              the new value
    * @return <code>true</code> if successful, <code>false</code> otherwise.
    */
  public final boolean setPropertyViaQualifier(ClipboardProperty aProperty,
                                             String    aQualifierName,
                                             ClipboardProperty    aValue)
  {
    String reference = getQualifier(aProperty, aQualifierName );
    if ( reference == null || reference.length() == 0 )
      return false;

    ClipboardProperty value = aProperty.getParentPage().getProperty(reference);
    if ( value == null )
      return false;

    return value.setValue(aValue);
  }


  /**
    * Determines whether the property path specified is valid.
    *
    * @param aClassName the string name of the class
    * @param aReference the string name of the property to check
    * @return true if valid, otherwise false
    */
  public final boolean validateReference(String aClassName, String aReference)
  {
    return validateReference(aClassName, aReference, true);
  }


  /**
    * Determines whether the property path specified is a valid reference,
    * requiring case sensitivity.
    *
    * @param aClassName the string name of the class
    * @param aReference the string name of the property path
    * @return true if valid, otherwise false
    */
  public final boolean validateReferenceWithCaseSensitivity(String aClassName, String aReference)
  {
    return validateReference(aClassName, aReference, false);
  }


  /**
    * Determines whether the property path is a valid reference.
    *
    * @param aClassName the string name of the class
    * @param aReference the string name of the property path
    * @param aIgnoreCase whether the case of the property name may differ from the case of the property name defined in the Rule-Obj-Property rule.
    * @return true if valid, otherwise false
    */
  final boolean validateReference(String aClassName, String aReference, boolean aIgnoreCase)
  {
    // Wildcards are refused here; only validateReferenceWithWildcards allows them.
    ClassInfoImpl ci = (ClassInfoImpl)getLeafClassInfo(aClassName, aReference, aIgnoreCase, false);
    if (ci == null) {
      return false;
    }
    if (ci.isClassless()) {
      return true;
    }
    if (ci.isUndefined()) {
      return false;
    }
    // The leaf class was resolved from all but the last property; the last property must be
    // defined on it.
    ImmutablePropertyInfo pi = (ImmutablePropertyInfo) ci.getImmutablePropertyInfo(PropertyReference.getLastProperty(aReference, false, false), false, aIgnoreCase);
    return (pi != null);
  }


  /**
    * Determines whether the property path is valid and may contain wildcard
    * references.
    *
    * @param aClassName the string name of the class
    * @param aReference the string name of the property path
    * @return true if valid, otherwise false
    */
  public boolean validateReferenceWithWildcards(String aClassName, String aReference)
  {
    ClassInfo ci = getLeafClassInfo(aClassName, aReference, true, true);
    if (ci == null) {
      return false;
    }
    if (ci.isClassless()) {
      return true;
    }
    if (ci.isUndefined()) {
      return false;
    }
    ImmutablePropertyInfo pi =  ((ClassInfoImpl)ci).getImmutablePropertyInfo(PropertyReference.getLastProperty(aReference, false, false), true);
    return (pi != null);
  }


  //
  // Validates the page against the dictionary definitions of its class.
  //
  public final boolean validate(ClipboardPage aPage, boolean aForceExpand)
  {
    ClassInfo ci = null;
    ClipboardProperty classProp = (ClipboardProperty) aPage.getIfPresent("pxObjClass");
    if (classProp != null) {
      ci = getClassInfo(classProp.getStringValue());
    }
    // A page without pxObjClass, or of a classless class, is always valid.
    if (ci == null || ci.isClassless()) {
      return true;
    }
    if (ci.isUndefined()) {
      return false;
    }

    return ci.validate(aPage, aForceExpand);
  }


  // Validates the property using the dictionary definitions.
  public final boolean validate(ClipboardProperty aProp)
  {
    return validate(aProp, true);
  }


  public final boolean validate(ClipboardProperty aProp, boolean aUseDictionary)
  {    if (! aUseDictionary) {
      // Validation as done before PropertyInfo was added to the Dictionary.
      return PropertyInfoPublic.validateData(null, aProp, null, null, null, null, false);
    } else {
      // The new way using locally-defined data-dictionary rules.
      ClassInfoImpl ci = null;
      // The parent page must be non-null; a top-level property with no parent page would throw
      // here.
      String className = aProp.getParentPage().getStringIfPresent("pxObjClass");
      if (className != null) {
        ci = (ClassInfoImpl) getClassInfo(className);
      }
      // The validity flag on the property is set on every path that returns, so callers can read
      // the result from the property too.
      if (ci == null || ci.isClassless()) {
        ((ClipboardPropertyAPI)aProp).setAsValid();
        return true;
      }
      if (ci.isUndefined()) {
        ((ClipboardPropertyAPI)aProp).setAsInvalid();
        return false;
      }
      ImmutablePropertyInfo pi = null;
      boolean isListOrGroupElement = false;
      ClipboardProperty parent = aProp.getParentProperty();
      if (parent != null && (parent.isList() || parent.isGroup()) ) {
        isListOrGroupElement = true;
        pi = ci.getImmutablePropertyInfo(parent.getName());
      } else {
        pi = ci.getImmutablePropertyInfo(aProp.getName());
      }
      if (pi == null) {
        // Property specifically given is not a defined property.
        if (((ClipboardPropertyAPI)aProp).checkMode() == '?') {
          // Only an undeclared property is invalid.
          ((ClipboardPropertyAPI)aProp).setAsInvalid();
          return false;
        } else {
          // All other modes indicate that the application wants to avoid
          // auto-declare.  Even though the property is not known to the
          // dictionary, it is valid.
          ((ClipboardPropertyAPI)aProp).setAsValid();
          return true;
        }

      }
      if (((PropertyInfoImpl) pi).validate(aProp, true, isListOrGroupElement)) {
        ((ClipboardPropertyAPI)aProp).setAsValid();
        return true;
      } else {
        ((ClipboardPropertyAPI)aProp).setAsInvalid();
        return false;
      }
    }
  }


  // Like validate(ClipboardProperty, boolean), but an undeclared property
  // is not marked invalid.
  public final boolean validateIfDefined(ClipboardProperty aProp, boolean aUseDictionary)
  {    if (! aUseDictionary) {
      // Validation as done before PropertyInfo was added to the Dictionary.
      return PropertyInfoPublic.validateData(null, aProp, null, null, null, null, false);
    } else {
      // The new way using locally-defined data-dictionary rules.
      ClassInfoImpl ci = null;
      String className = aProp.getParentPage().getStringIfPresent("pxObjClass");
      if (className != null) {
        ci = (ClassInfoImpl) getClassInfo(className);
      }
      if (ci == null || ci.isClassless()) {
        ((ClipboardPropertyAPI)aProp).setAsValid();
        return true;
      }
      if (ci.isUndefined()) {
        ((ClipboardPropertyAPI)aProp).setAsInvalid();
        return false;
      }
      ImmutablePropertyInfo pi = null;
      boolean isListOrGroupElement = false;
      ClipboardProperty parent = aProp.getParentProperty();
      if (parent != null && (parent.isList() || parent.isGroup()) ) {
        isListOrGroupElement = true;
        pi = ci.getImmutablePropertyInfo(parent.getName());
      } else {
        pi = ci.getImmutablePropertyInfo(aProp.getName());
      }
      if (pi == null) {
        // Property specifically given is not a defined property.
        if (((ClipboardPropertyAPI)aProp).checkMode() == '?') {
          // Undeclared properties are left in an undetermined state.
          return true;
        } else {
          // All other modes indicate that the application wants to avoid
          // auto-declare.  Even though the property is not known to the
          // dictionary, it is valid.
          ((ClipboardPropertyAPI)aProp).setAsValid();
          return true;
        }

      }
      if (((PropertyInfoImpl) pi).validate(aProp, true, isListOrGroupElement)) {
        ((ClipboardPropertyAPI)aProp).setAsValid();
        return true;
      } else {
        ((ClipboardPropertyAPI)aProp).setAsInvalid();
        return false;
      }
    }
  }




  /**
    * Validates data as if entered by a user.
    *
    * @param aClassName  name of the starting class
    * @param aPropertyName  name of the property to validate
    * @param aValue      value to store into the property
    * @return            null if valid data, message describing error otherwise
    */
  public String validate(String aClassName, String aPropertyName, String aValue)
  {
    ClassInfoImpl ci = (ClassInfoImpl) getClassInfo(aClassName);
    // Unknown, classless or undefined classes report no error, the same as valid input.
    if (ci == null || ci.isClassless() || ci.isUndefined()) {
      return null;
    }

    // Only the last node of a path is looked up on aClassName; intermediate embedded classes are
    // not followed.
    aPropertyName = PropertyReference.getLastProperty(aPropertyName);
    ImmutablePropertyInfo pi = ci.getImmutablePropertyInfo(aPropertyName);
    if (pi == null) {
      // Property specifically given is not a defined property.
      return null;
    }
    return ((PropertyInfoImpl) pi).validate(aClassName, aPropertyName, aValue);
  }


  int getClassCount()
  {
    return mClassList.size();
  }


  /**
    * Returns a string version of the data type.
    *
    * @param aType the data type
    * @return            string name of the data type
    */
  public String getTypeName(char aType)
  {
    return PropertyInfoBase.getTypeName(aType);
  }


  /**
    * Returns a string version of the mode.
    *
    * @param aMode the mode
    * @return            string name of the mode
    */
  public String getModeName(char aMode)
  {
    return PropertyInfoBase.getModeName(aMode);
  }


  /**
    * Retrieves and returns a Property instance from the dictionary.
    *
    * @param aClassName string name of the class
    * @param aPropName  string name of the property
    * @return            the property
    */
  public ClipboardPage getPropertyDefinition(String aClassName, String aPropName)
  {
    return getPropertyDefinition(getRulesetList(), aClassName, aPropName);
  }


  /**
    * Retrieves and returns a Property instance from the dictionary.
    *
    * @param aRulesetList the ruleset list to resolve the definition with
    * @param aClassName string name of the class
    * @param aPropName  string name of the property
    * @return            the property
    */
  public static ClipboardPage getPropertyDefinition(RulesetList aRulesetList, String aClassName, String aPropName)
  {
    // The first node, not the last, names the definition, so ".A.B" looks up A on aClassName.
    aPropName = PropertyReference.getFirstProperty(aPropName);
    PropertyInfoConclusion conclusion = DictionaryCache.getPropertyInfoConclusion(aPropName);
    if (conclusion == null) {
      return null;
    }

    // Definitions are cached by property name across classes; the conclusion picks the instance
    // key for this class and ruleset list, null if none applies.
    String key = conclusion.getInstanceKey(aClassName, aRulesetList);
    if (key == null) {
      return null;
    }
    return DictionaryCache.getPropertyDefinitionByKey(key, null);
  }


  /**
    * Retrieves and returns a Property instance from the dictionary.
    *
    * @param aInsKey    instance key of the property
    * @return            the property
    */
  public static ClipboardPage getPropertyDefinition(String aInsKey)
  {
    return DictionaryCache.getPropertyDefinitionByKey(aInsKey, null);
  }


 /**
    * Retrieves and returns a Property instance from the dictionary.
    *
    * @param aRulesetList the ruleset list to resolve the definition with
    * @param aProperty  the clipboard property whose definition is wanted
    * @return            the property
    */
  public static ClipboardPage getPropertyDefinition(RulesetList aRulesetList, ClipboardProperty aProperty)
  {
    String className = getParentClassName(aProperty);
    String propName = getDictionaryName(aProperty);

    return (getPropertyDefinition(aRulesetList, className, propName));
  }


  /**
    * Retrieves and returns a Property instance from the dictionary.
    *
    * @param aProperty  the clipboard property whose definition is wanted
    * @return            the property
    */
  public ClipboardPage getPropertyDefinition(ClipboardProperty aProperty)
  {
    String className = getParentClassName(aProperty);
    String propName = getDictionaryName(aProperty);

    return (getPropertyDefinition(getRulesetList(), className, propName));
  }


  public static void noteChange(ClipboardPage aInstance)
  {
    String instanceClass = aInstance.getClassName();
    // Only Rule-Obj-Class changes clear anything, and only in the shared default instance;
    // per-context dictionaries keep their caches.
    if (instanceClass.equals("Rule-Obj-Class")) {
      String className = aInstance.getString("pyClassName");
      if (oLog.isDebugEnabled()) {
        oLog.debug("noting change to Rule-Obj-Class: " + className);
      }
      boolean foundClass = gDefaultInstance.resetClass(className);
      if (foundClass) {
        if (oLog.isDebugEnabled()) {
          oLog.debug("cleared Rule-Obj-Class named " + className);
        }
      }
    }
  }


  /**
    * Clears the cached information for a class when its Rule-Obj-Class
    * instance may have changed.
    *
    * @param aObjectClass
    * @param aClassName
    */
  public static void noteChange(String aObjectClass, String aClassName)
  {
    if (aObjectClass.equals("Rule-Obj-Class")) {
      gDefaultInstance.resetClass(aClassName);
    }
  }


  public String getEditValidate(String aClassName, String aPropertyName)
  {
    PropertyInfoConclusion conclusion = DictionaryCache.getPropertyInfoConclusion(aPropertyName);
    if (conclusion == null) {
      return "";
    }
    String result = conclusion.getEditValidate(aClassName, getRulesetList());

    return (result == null) ? "" : result;
  }


  public String getDefinedPropertyName(String aClassName, String aPropertyName)
  {
    PropertyInfoConclusion conclusion = DictionaryCache.getPropertyInfoConclusion(aPropertyName);
    if (conclusion == null) {
      return "";
    }
    String result = conclusion.getPropertyName(aClassName, getRulesetList());

    return (result == null) ? "" : result;
  }


  public String getInstanceKey(String aClassName, String aPropertyName)
  {
    PropertyInfoConclusion conclusion = DictionaryCache.getPropertyInfoConclusion(aPropertyName);
    if (conclusion == null) {
      return "";
    }
    String result = conclusion.getInstanceKey(aClassName, getRulesetList());

    return (result == null) ? "" : result;
  }


  /**
    * Returns the name of the database stream where a property is stored.
    *
    * @param aProperty       the property whose stream name you want
    * @return                the name of the stream
    */
  public String getStreamName(ClipboardProperty aProperty)
  {
    String className = getParentClassName(aProperty);
    String propName = getDictionaryName(aProperty);

    return getStreamName(className, propName);
  }


  /**
    * Returns HTML control parameters for the property, such as the control
    * type, size, cols, rows.
    * @param aProperty       the property whose HTML parameters you want
    * @return                a map containing the HTML parameter settings, or null if the property is not defined
    */
  public HashMap getHTMLPropertyParams(ClipboardProperty aProperty)
  {
    String className = getParentClassName(aProperty);
    String propName = getDictionaryName(aProperty);

    return getHTMLPropertyParams(className, propName);
  }


  public HashMap getHTMLPropertyParams(String aClassName, String aPropertyName)
  {
    PropertyInfoConclusion conclusion = DictionaryCache.getPropertyInfoConclusion(aPropertyName);
    if (conclusion == null) {
      return null;
    }
    return conclusion.getHTMLPropertyParams(aClassName, getRulesetList());
  }


  public String getStreamName(String aClassName, String aPropertyName)
  {
    PropertyInfoConclusion conclusion = DictionaryCache.getPropertyInfoConclusion(aPropertyName);
    if (conclusion == null) {
      return "";
    }
    String result = conclusion.getStreamName(aClassName, getRulesetList());

    return (result == null) ? "" : result;
  }


  public String getLabel(String aClassName, String aPropertyName)
  {
    PropertyInfoConclusion conclusion = DictionaryCache.getPropertyInfoConclusion(aPropertyName);
    if (conclusion == null) {
      return "";
    }
    String result = conclusion.getLabel(aClassName, getRulesetList());

    return (result == null) ? "" : result;
  }


  public String getTableOption(String aClassName, String aPropertyName)
  {
    PropertyInfoConclusion conclusion = DictionaryCache.getPropertyInfoConclusion(aPropertyName);
    if (conclusion == null) {
      return "";
    }
    String result = conclusion.getTableOption(aClassName, getRulesetList());

    return (result == null) ? "" : result;
  }


  public String getFieldName(String aClassName, String aPropertyName)
  {
    PropertyInfoConclusion conclusion = DictionaryCache.getPropertyInfoConclusion(aPropertyName);
    if (conclusion == null) {
      return "";
    }
    String result = conclusion.getFieldName(aClassName, getRulesetList());

    return (result == null) ? "" : result;
  }


  /**
    * Gets the name of the property's rule ruleset.
    * @param aClassName      the name of the class
    * @param aPropertyName   the name of the property defined in this class
    * @return                the name of the ruleset where the rule that defines the property resides
    */
  public String getRuleSet(String aClassName, String aPropertyName)
  {
    PropertyInfoConclusion conclusion = DictionaryCache.getPropertyInfoConclusion(aPropertyName);
    if (conclusion == null) {
      return "";
    }
    String result = conclusion.getRuleSet(aClassName, getRulesetList());

    return (result == null) ? "" : result;
  }


  public String getPropertyClass(String aClassName, String aPropertyName)
  {
    PropertyInfoConclusion conclusion = DictionaryCache.getPropertyInfoConclusion(aPropertyName);
    if (conclusion == null) {
      return "";
    }
    String result = conclusion.getClass(aClassName, getRulesetList());

    return (result == null) ? "" : result;
  }


  public String getUpdateDateTime(String aClassName, String aPropertyName)
  {
    PropertyInfoConclusion conclusion = DictionaryCache.getPropertyInfoConclusion(aPropertyName);
    if (conclusion == null) {
      return "";
    }
    String result = conclusion.getUpdateDateTime(aClassName, getRulesetList());

    return (result == null) ? "" : result;
  }


  public String getFamilyName(String aClassName, String aPropertyName)
  {
    PropertyInfoConclusion conclusion = DictionaryCache.getPropertyInfoConclusion(aPropertyName);
    if (conclusion == null) {
      return "";
    }
    // The family name depends only on the property name, so class and rulesets are not consulted.
    String result = conclusion.getFamilyName();

    return (result == null) ? "" : result;
  }


  public String getQualifier(String aClassName, String aPropertyName, String aQualifierName)
  {
    String result = getQualifier(aClassName, aPropertyName, aQualifierName, true);
    return (result == null) ? "" : result;
  }


  // Has flag to avoid exception in the hasRuntimeQualifer() case
  private String getQualifier(String aClassName, String aPropertyName, String aQualifierName, boolean aExceptionIfRuntime)
  {
    PropertyInfoConclusion conclusion = DictionaryCache.getPropertyInfoConclusion(aPropertyName);
    if (conclusion == null) {
      return null;
    }
    String result = conclusion.getQualifier(aClassName, getRulesetList(), aQualifierName);
    // An empty, non-null result marks a run-time-only qualifier; the public path throws because
    // such a value can only be read from the live property.
    if (aExceptionIfRuntime && result != null && result.length() == 0) {
      throw new PRRuntimeException("Could not get qualifier " + aQualifierName + ": property " +
                                   aPropertyName + " in class " + aClassName + " has this Qualifier defined as run-time only" +
                                   ".  Use ClipboardProperty.getQualifier() instead.");
    }

    return result;
  }


  public boolean isLightweight(String aClassName, String aPropertyName)
  {
    PropertyInfoConclusion conclusion = DictionaryCache.getPropertyInfoConclusion(aPropertyName);
    if (conclusion == null) {
      return false;
    }

    return conclusion.isLightweight(aClassName, getRulesetList());
  }


  public boolean isReference(String aClassName, String aPropertyName)
  {
    PropertyInfoConclusion conclusion = DictionaryCache.getPropertyInfoConclusion(aPropertyName);
    if (conclusion == null) {
      return false;
    }

    return conclusion.isReference(aClassName, getRulesetList());
  }


  /**
     * Same method as getPropertyInfo.  Just a name that implies that the results are immutable, and can be cached.
     * @param aClassName the class name.
     * @param aPropertyName the name of the property.
     * @return The immutable property info
     */
  public ImmutablePropertyInfo getImmutablePropertyInfo(String aClassName, String aPropertyName)
  {
    // An empty or null class name yields null without consulting the cache.
    if (aClassName == null || aClassName.length() == 0) {
      return null;
    }
    PropertyInfoConclusion conclusion = DictionaryCache.getPropertyInfoConclusion(aPropertyName);
    if (conclusion == null) {
      return null;
    }
    return conclusion.getPropertyInfo(aClassName, getRulesetList());
  }


  public ImmutablePropertyAliasInfo getImmutablePropertyAliasInfo(String aClassName, String aAliasName)
  {
    PropertyAliasInfoConclusion conclusion = DictionaryCache.getPropertyAliasInfoConclusion(aAliasName);
    if (conclusion == null) {
      return null;
    }
    return conclusion.getPropertyAliasInfo(aClassName, getRulesetList());
  }

 /**
  * Returns a Set of property names exposed to the Java Object.
  * Walks the class and its ancestors, keeping the Java properties that are
  * visible at each class.
  *
  * @param aClassName the class name.
  * @return A Set of String (property names) for all Java properties to Java Object.
  */
  public Set getJavaPropertyNames(String aClassName)
  {
      Set results = new HashSet();
      String nextClass = aClassName;
      // Walks from the class up through each ancestor until getAncestorClassName returns null; any
      // unknown class or property in the chain makes the whole result null, not a partial set.
      while (nextClass != null) {
          ClassInfoConclusion conclusion = DictionaryCache.getClassInfoConclusion(nextClass);
          if (conclusion == null) {
              return null;
          }
          String[] names = conclusion.getJavaProperties();
          if (names != null) {
              for (int i = 0; i < names.length; ++i) {
                  PropertyInfoConclusion propConclusion = DictionaryCache.getPropertyInfoConclusion(names[i]);
                  if (propConclusion == null) {
                      return null;
                  }
                  // Visibility is judged at each class of the chain, so a name may be added by one
                  // class even if hidden at another.
                  if (propConclusion.isVisible(nextClass, getRulesetList())) {
                   results.add(names[i]);
                  }
              }
          }
          nextClass = conclusion.getAncestorClassName();
      }
      return results;
  }

  /**
  * Check if a property has definitions on its descendants
  * 
  * @param aClassInfo class Info object
  * @param aPropertyName property name
  * @return true if there is a definition on a child class.  otherwise, false.
  */
  public boolean hasOverridingDefinition(ClassInfo aClassInfo, String aPropertyName) {
      // get all class with definition for aPropertyName
      PropertyInfoConclusion conclusion = DictionaryCache.getPropertyInfoConclusion(aPropertyName);
      String sCheckClassName = aClassInfo.getClassName();
      
      // for each class with definition, has class name aClassInfo.getClassName on ancestor's tree?
      String[] sDefinedOn = conclusion.getClassesDefinedOn();
      for (int i=0; i<sDefinedOn.length; i++) {
      	// The class itself is excluded; any other class defining the property that descends from
      	// it counts as overriding.
      	if (!sDefinedOn[i].equals(sCheckClassName) && aClassInfo.isAncestorOf(sDefinedOn[i])) {
      		return true;
            }
        }  
      return false;
  }
  
  static Class dictionaryImplClass;
  static Class classForName(String className)
  {
     try {
        return Class.forName(className);
     }
     catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
     }
  }

}
