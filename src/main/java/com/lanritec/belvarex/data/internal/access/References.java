/*
 * Collects the rule, named-page and API-method references found while processing, then copies them
 * onto a clipboard page as lists of embedded pages. Each kind lives in its own hash set, created
 * on the first add, so a reference equal to one already held is dropped and the first one added is
 * kept. writeReferencesToPage clears the three list properties before filling them, so calling it
 * again replaces their contents rather than appending. A fixed set of four rule classes can also
 * be checked for, or turned into referenced-rule objects, from the collected rule references.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.internal.clipboard.ClipboardPageFactoryImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

final class References
{
  private static final String VERSION = ModuleVersion.register("$Id: References.java 182149 2016-03-16 17:06:05Z DevUserAlpha $");

  /**
   * Null until the first add of that kind; every reader checks for null, so an instance that never
   * saw that kind writes an empty list.
   */
  private Set mRuleReferenceSet    = null;
  private Set mNamedPageReferenceSet = null;
  private Set mAPIMethodReferenceSet = null;

  void writeReferencesToPage(ClipboardPage aPage)
  {
    // Each list is cleared even when its set is null, so a page written earlier loses its old
    // entries.
    ClipboardProperty ruleReferenceProperty = ((ClipboardPageAPI)aPage).getProperty("pxRuleReferences");

    ruleReferenceProperty.clearValue();

    if (mRuleReferenceSet != null)
    {
      // Iteration order is whatever the HashSet gives, so list order on the page is not the order
      // of the add calls.
      for (Iterator ruleReferenceIter = mRuleReferenceSet.iterator(); ruleReferenceIter.hasNext();)
      {
        RuleReference ruleReference = (RuleReference)ruleReferenceIter.next();

        ruleReference.addToPageList(ruleReferenceProperty);
      }
    }

    ClipboardProperty namedPageReferenceProperty = ((ClipboardPageAPI)aPage).getProperty("pxNamedPageReferences");

    namedPageReferenceProperty.clearValue();

    if (mNamedPageReferenceSet != null)
    {
      for (Iterator namedPageReferenceIter = mNamedPageReferenceSet.iterator(); namedPageReferenceIter.hasNext();)
      {
        NamedPageReference namedPageReference = (NamedPageReference)namedPageReferenceIter.next();

        namedPageReference.addToPageList(namedPageReferenceProperty);
      }
    }

    ClipboardProperty apiMethodReferenceProperty = ((ClipboardPageAPI)aPage).getProperty("pxAPIMethodReferences");

    apiMethodReferenceProperty.clearValue();

    if (mAPIMethodReferenceSet != null)
    {
      for (Iterator apiMethodReferenceIter = mAPIMethodReferenceSet.iterator(); apiMethodReferenceIter.hasNext();)
      {
        APIMethodReference apiMethodReference = (APIMethodReference)apiMethodReferenceIter.next();

        apiMethodReference.addToPageList(apiMethodReferenceProperty);
      }
    }
  }

  void addRuleReference(String aInstanceClass, String aObjectClass, String aFamilyName, String aRuleName, String aMethodStatus, String aUsage)
  {
        if (mRuleReferenceSet == null)
        {
            mRuleReferenceSet = new HashSet();
        }

        // If an equal reference is already in the set, HashSet.add leaves the set unchanged, so
        // the method status and usage of the first one are the ones written.
        mRuleReferenceSet.add(new RuleReference(aInstanceClass, aObjectClass, aFamilyName, aRuleName, aMethodStatus, aUsage));
  }

  void addRuleReference(String aInstanceClass, String aObjectClass, String aFamilyName, String aRuleName, String aMethodName, String aMethodStatus, String aUsage)
  {
        if (mRuleReferenceSet == null)
        {
            mRuleReferenceSet = new HashSet();
        }

        mRuleReferenceSet.add(new RuleReference(aInstanceClass, aObjectClass, aFamilyName, aRuleName, aMethodName, aMethodStatus, aUsage));
  }

  void addNamedPageReference(String aPageName)
  {
    // The page class is null here, so the written pxPageClass is null unless the same name was
    // first added with a class.
    addNamedPageReference(aPageName, null);
  }

  void addNamedPageReference(String aPageName, String aPageClass)
  {
        if (mNamedPageReferenceSet == null)
        {
            mNamedPageReferenceSet = new HashSet();
        }

        // Equality is by page name only: adding ("A", "X") and then ("A", "Y") keeps one entry,
        // which writes pxPageClass "X".
        mNamedPageReferenceSet.add(new NamedPageReference(aPageName, aPageClass));
  }

  void addAPIMethodReference(String aMethodClass, String aMethodName, String[] aMethodParameters)
  {
        if (mAPIMethodReferenceSet == null)
        {
            mAPIMethodReferenceSet = new HashSet();
        }

        mAPIMethodReferenceSet.add(new APIMethodReference(aMethodClass, aMethodName, aMethodParameters));
  }

  /**
   * Tests each reference's instance class against the same four names that
   * createReferencedRuleObjects uses, so this returns true exactly when that method would add at
   * least one object. Returns false when no rule reference was ever added.
   */
  boolean containsDecisionRuleReferences() {
           if (mRuleReferenceSet != null)
           {
              RuleReference rrEntry;
              Iterator iterRuleRefs = mRuleReferenceSet.iterator();
              while (iterRuleRefs.hasNext()) {
                  rrEntry = (RuleReference) iterRuleRefs.next();
                  
                  if ( rrEntry.getObjClass().equals("Rule-Declare-DecisionTable") ||
                       rrEntry.getObjClass().equals("Rule-Declare-DecisionTree") ||
                       rrEntry.getObjClass().equals("Rule-Obj-MapValue")         ||
                       rrEntry.getObjClass().equals("Rule-Obj-When") ) 
                  {
                      return true;
                  }
              }
          }
          return false;
   }
    
  /**
   * Appends to the caller's list, never clears it, one object per matching rule reference, built
   * from its instance class, object class and family name. Order follows the set's iteration, and
   * nothing is added when the set is null.
   */
  void createReferencedRuleObjects(List aCreateTarget) {
           RuleReference rrEntry;
           if (mRuleReferenceSet != null)
           {
              Iterator iterRuleRefs = mRuleReferenceSet.iterator();
              while (iterRuleRefs.hasNext()) {
                  rrEntry = (RuleReference) iterRuleRefs.next();
                  
                  if ( rrEntry.getObjClass().equals("Rule-Declare-DecisionTable") ||
                       rrEntry.getObjClass().equals("Rule-Declare-DecisionTree") ||
                       rrEntry.getObjClass().equals("Rule-Obj-MapValue")         ||
                       rrEntry.getObjClass().equals("Rule-Obj-When") ) 
                  {
                      aCreateTarget.add( PREngineProvider.getExec().ctorReferencedRule( rrEntry.getObjClass(),
                                                                                       rrEntry.getAppliesToClass(),
                                                                                       rrEntry.getPurpose() ) );

                  }
              }
          }
   }


  /**
   * Value holder for one rule reference; instances are compared within the set by equals and
   * hashCode, and written as one Embed-Reference-Rule page.
   */
  private static class RuleReference
  {
    private final String mInstanceClass;
    private final String mObjectClass;
    private final String mFamilyName;
    private final String    mRuleName;
    /**
     * Filled only by the seven-argument constructor; no method here reads it.
     */
    private String label;
    private final int       mHashCode;
    private String methodStatus;
    private String usage;

    protected RuleReference(String aInstanceClass, String aObjectClass, String aFamilyName, String aRuleName, String aMethodStatus, String aUsage)
    {
        mInstanceClass = aInstanceClass;
        mObjectClass    = aObjectClass;
        mFamilyName     = aFamilyName;
        mRuleName       = aRuleName;

        // A null object class is replaced by an empty string before hashing, so a null and an
        // empty object class give the same hash code.
        String rep = StringUtils.concat(0,
                                         mInstanceClass, 
                                         mObjectClass == null? "" : mObjectClass, 
                                         mFamilyName, 
                                         mRuleName);

        // Computed once here; the final key fields cannot change afterwards, so the stored value
        // stays valid while the object sits in a set.
        mHashCode = rep.hashCode();
        methodStatus  = aMethodStatus;
        usage         = aUsage;
    }

    protected RuleReference(String aInstanceClass, String aObjectClass, String aFamilyName, String aRuleName, String aMethodName, String aMethodStatus, String aUsage)
    {
        mInstanceClass = aInstanceClass;
        mObjectClass    = aObjectClass;
        mFamilyName     = aFamilyName;
        mRuleName       = aRuleName;
        label           = aMethodName;

        String rep = StringUtils.concat(0,
                                  mInstanceClass, 
                                  mObjectClass == null? "" : mObjectClass, 
                                  mFamilyName, 
                                  mRuleName);

        mHashCode = rep.hashCode();
        methodStatus  = aMethodStatus;
        usage         = aUsage;
    }

    protected void addToPageList(ClipboardProperty aReferenceList)
    {
      ClipboardPage referencePage = ClipboardPageFactoryImpl.acquire();;
      
      referencePage.putString("pxObjClass",      "Embed-Reference-Rule");
      referencePage.putString("pxRuleObjClass",  mInstanceClass);
      referencePage.putString("pxRuleClassName", mObjectClass);
      referencePage.putString("pxRuleFamilyName", mFamilyName);

      referencePage.putString("pyMethodStatus", methodStatus);
      referencePage.putString("pyUsage",        usage);
      
      // Asked once per reference written, so each page costs one dictionary lookup; without a
      // current thread the rule name is not written.
      if (useRuleName())
      {
        referencePage.putString("pyRuleName",     mRuleName);
      }

      aReferenceList.add(referencePage);

        // leaves page in use into aReferenceList
    }

    /**
     * Compares family name and object class null-safely, and the instance class with equals; the
     * rule name, method status and usage are not compared.
     */
    public boolean equals(Object aReference)
    {
      if (aReference == null)
      {
        return false;
      }

      if (!(aReference instanceof RuleReference))
      {
        return false;
      }

      RuleReference other = (RuleReference)aReference;

      if ((mFamilyName == null && other.mFamilyName != null) ||
          (mFamilyName != null && !mFamilyName.equals(other.mFamilyName)))
      {
        return false;
      }

      if (!mInstanceClass.equals(other.mInstanceClass))
      {
        return false;
      }

      if ((mObjectClass == null && other.mObjectClass != null) ||
          (mObjectClass != null && other.mObjectClass == null) ||
          (mObjectClass != null && other.mObjectClass != null && !mObjectClass.equals(other.mObjectClass)))
      {
        return false;
      }

      return true;
    }

    /**
     * True only when a current thread exists and its dictionary has class info for
     * Embed-Reference-Rule that defines pyRuleName; any other case gives false.
     */
    public boolean useRuleName()
    {
      PRThread thread = ThreadContainer.get();
      
      if (thread != null)
      { 
        ClassInfo ci = thread.getDictionary().getClassInfo("Embed-Reference-Rule");
        
        if (ci != null && ci.getImmutablePropertyInfo("pyRuleName") != null) // does Embed-Reference-Rule have a pyRuleName property
        {
          return true;
        }
      }
      
      return false;
    }
    
    public int hashCode()
    {
      return mHashCode;
    }
    
    /**
     * Returns the instance class, not the object class; the four-class tests above compare against
     * this value.
     */
    String getObjClass() {
        return mInstanceClass;
    }
    
    String getAppliesToClass() {
        return mObjectClass;
    }
    
    String getPurpose() {
        return mFamilyName;
    }

    String getMethodStatus() {
        return methodStatus;
    }

    String getUsage() {
        return usage;
    }
  }

  private static class NamedPageReference
  {
    private final String mPageName;
    private final String mPageClass;
    /**
     * Hash of the page name alone, matching equals, which also compares only the name.
     */
    private final int    mHashCode;

    protected NamedPageReference(String aPageName)
    {
      this(aPageName, null);
    }

    protected NamedPageReference(String aPageName, String aPageClass)
    {
      mPageName  = aPageName;
      mPageClass = aPageClass;

      mHashCode = mPageName.hashCode();
    }

    protected void addToPageList(ClipboardProperty aReferenceList)
    {
      ClipboardPage referencePage = ClipboardPageFactoryImpl.acquire();

      referencePage.putString("pxObjClass",  "Embed-Reference-NamedPage");
      referencePage.putString("pxPageName",  mPageName);
      referencePage.putString("pxPageClass", mPageClass);

      aReferenceList.add(referencePage);

      // leaves page in use into aReferenceList
    }

    public boolean equals(Object aReference)
    {
      if (aReference == null)
      {
        return false;
      }

      if (!(aReference instanceof NamedPageReference))
      {
        return false;
      }

      return mPageName.equals(((NamedPageReference)aReference).mPageName);
    }

    public int hashCode()
    {
      return mHashCode;
    }
  }

  /**
   * One Java method reference, identified by class, method name and the ordered list of parameter
   * type names.
   */
  private static class APIMethodReference
  {
    private final String    mMethodClass;
    private final String    mMethodName;
    private final String[]  mMethodParameterTypes;
    private final int       mHashCode;

    protected APIMethodReference(String aMethodClass, String aMethodName, String[] aMethodParameterTypes)
    {
      mMethodClass          = aMethodClass;
      mMethodName           = aMethodName;
      mMethodParameterTypes = aMethodParameterTypes;

      // String concatenation turns the parameter count into text, e.g. class "Foo", method "bar"
      // and two parameters hash the string "Foobar2"; a null class becomes "null" in that string.
      String hashString = mMethodClass + mMethodName + mMethodParameterTypes.length;

      mHashCode = hashString.hashCode();
    }

    protected void addToPageList(ClipboardProperty aReferenceList)
    {
      ClipboardPage referencePage = ClipboardPageFactoryImpl.acquire();

      referencePage.putString("pxObjClass",      "Embed-Reference-APIMethod");
      referencePage.putString("pxJavaCLass",     mMethodClass);
      referencePage.putString("pxJavaMethodName", mMethodName);

      ClipboardProperty parameterTypeProperty = referencePage.getProperty("pxJavaMethodParameters");

      // With an empty array the page gets only class and method name, and its parameter list stays
      // empty.
      if (mMethodParameterTypes != null)
      {
        for (int paramTypeIdx = 0; paramTypeIdx < mMethodParameterTypes.length; paramTypeIdx++)
        {
          parameterTypeProperty.add(mMethodParameterTypes[paramTypeIdx]);
        }
      }

      aReferenceList.add(referencePage);

      // leaves page in use into aReferenceList
    }

    /**
     * Matches on method name, on class null-safely, then on parameter count and each parameter
     * type in order, so the same types in a different order are a different reference.
     */
    public boolean equals(Object aReference)
    {
      if (aReference == null)
      {
        return false;
      }

      if (!(aReference instanceof APIMethodReference))
      {
        return false;
      }

      APIMethodReference other = (APIMethodReference)aReference;

      if (!mMethodName.equals(other.mMethodName))
      {
        return false;
      }

      if ((mMethodClass == null && other.mMethodClass != null) ||
          (mMethodClass != null && other.mMethodClass == null) ||
          (mMethodClass != null && other.mMethodClass != null && !mMethodClass.equals(other.mMethodClass)))
      {
        return false;
      }

      if (mMethodParameterTypes.length != other.mMethodParameterTypes.length)
      {
        return false;
      }

      for (int methodParameterIdx = 0; methodParameterIdx < mMethodParameterTypes.length; methodParameterIdx++)
      {
        if (!mMethodParameterTypes[methodParameterIdx].equals(other.mMethodParameterTypes[methodParameterIdx]))
        {
          return false;
        }
      }

      return true;
    }

    public int hashCode()
    {
      return mHashCode;
    }
  }
}
