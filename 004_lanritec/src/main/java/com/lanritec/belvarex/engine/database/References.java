/*
 * Collects three sets of references (rules, named pages and Java API methods) and writes them onto
 * a clipboard page as lists of embedded pages. Callers fill the sets through the add methods, each
 * of which creates its HashSet on first use. writeReferencesToPage then clears the three list
 * properties on the target page and appends one newly acquired page per stored entry. Repeated
 * entries collapse because each nested entry type defines equals and a hash code computed once in
 * its constructor. Two methods scan the rule set for four decision rule classes, one answering yes
 * or no and one building ReferencedRule objects.
 */
package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.infengine.cbi.ReferencedRule;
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
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

  public static final String VERSION   = ModuleVersion.register("$Id: References.java,v 1.18 2007/04/23 20:02:59 devuser Exp $");

  /**
   * Stays null until the first addRuleReference call; every reader checks for null, so an instance
   * with no rule references never allocates a set.
   */
  private Set mRuleReferenceSet       = null;

  /**
   * Null until addNamedPageReference is first called.
   */
  private Set mNamedPageReferenceSet  = null;

  /**
   * Null until addAPIMethodReference is first called.
   */
  private Set mAPIMethodReferenceSet  = null;

  /**
   * Each list property is replaced wholesale from the matching set. Entries appear in HashSet
   * iteration order, not in the order of the add calls.
   */
  void writeReferencesToPage(ClipboardPage aPage)
  {
      // add references to the rules referenced by the clipboard page
      ClipboardProperty tReferenceProperty = ((ClipboardPageAPI)aPage).getProperty("pxRuleReferences");
      // Cleared even when the set below is null, so a page written earlier keeps no stale entries
      // and ends with an empty list.
      tReferenceProperty.clearValue();
      
      if(mRuleReferenceSet != null)
      {
        Iterator iter = mRuleReferenceSet.iterator();
        
        while(iter.hasNext())
        {
          RuleReference tReference = (RuleReference) iter.next();
          // Each entry acquires and fills its own embedded page, then appends it to the list
          // property.
          tReference.addToPageList(tReferenceProperty);
        }
      }
      
      // add references to the named pages referenced by the clipboard page
      tReferenceProperty = ((ClipboardPageAPI)aPage).getProperty("pxNamedPageReferences");
      tReferenceProperty.clearValue();
      
      if(mNamedPageReferenceSet != null)
      {
        Iterator iterNamedPage = mNamedPageReferenceSet.iterator();
        
        while(iterNamedPage.hasNext())
        {
          NamedPageReference tNamedPageReference = (NamedPageReference) iterNamedPage.next();
          tNamedPageReference.addToPageList(tReferenceProperty);
        }
      }

      // add references to the Java API methods referenced by the clipboard page
      tReferenceProperty = ((ClipboardPageAPI)aPage).getProperty("pxAPIMethodReferences");
      tReferenceProperty.clearValue();
      
      if(mAPIMethodReferenceSet != null)
      {
        Iterator iterAPIMethod = mAPIMethodReferenceSet.iterator();
        
        while(iterAPIMethod.hasNext())
        {
          APIMethodReference tAPIMethodReference = (APIMethodReference) iterAPIMethod.next();
          tAPIMethodReference.addToPageList(tReferenceProperty);
        }
      }
  }

  /**
   * Adds a rule reference.
   */
  void addRuleReference(String ainstanceClass, String aobjectClass, String afamilyName, String arulename)
  {
    if(mRuleReferenceSet == null) mRuleReferenceSet = new HashSet();
    // HashSet.add keeps the existing element and ignores the new one when an equal entry (by
    // RuleReference.equals and hashCode) is already present.
    mRuleReferenceSet.add(new RuleReference(ainstanceClass, aobjectClass, afamilyName, arulename));
  }

  /**
   * Adds a named page reference.
   */
  void addNamedPageReference(String aPageName)
  {
    if(mNamedPageReferenceSet == null) mNamedPageReferenceSet = new HashSet();
    // A page name already in the set is not added again.
    mNamedPageReferenceSet.add(new NamedPageReference(aPageName));
  }

  /**
   * Adds a Java API method reference.
   */
  void addAPIMethodReference(String aMethodClass, String aMethodName, String[] aMethodParameterTypes)
  {
    if(mAPIMethodReferenceSet == null) mAPIMethodReferenceSet = new HashSet();
    // The parameter type array must be non-null, because the APIMethodReference constructor reads
    // its length.
    mAPIMethodReferenceSet.add(new APIMethodReference(aMethodClass, aMethodName, aMethodParameterTypes));
  }

  /**
   * Checks whether there are any DecisionTable, DecisionTree, MapValue or When rule references.
   */
  boolean containsDecisionRuleReferences()
  {
    // Returns true at the first entry whose instance class (what getObjClass returns) exactly
    // matches one of the four class names. A null or empty set gives false.
    if(mRuleReferenceSet != null)
    {
      for(Iterator iterRuleRefs = mRuleReferenceSet.iterator(); iterRuleRefs.hasNext();)
      {
        RuleReference rrEntry = (RuleReference) iterRuleRefs.next();
        
        if(rrEntry.getObjClass().equals("Rule-Declare-DecisionTable") ||
           rrEntry.getObjClass().equals("Rule-Declare-DecisionTree") ||
           rrEntry.getObjClass().equals("Rule-Obj-MapValue") ||
           rrEntry.getObjClass().equals("Rule-Obj-When"))
          return true;
      }
    }   

    return false;
  }

  /**
   * Adds a ReferencedRule to the given list for each decision rule reference.
   */
  void createReferencedRuleObjects(List aCreateTarget)
  {
    // Uses the same four-class test as containsDecisionRuleReferences, so the two lists must be
    // kept in step. Entries are appended to aCreateTarget without clearing it. The rule name is
    // not passed to ReferencedRule.
    if(mRuleReferenceSet != null)
    {
      for(Iterator iterRuleRefs = mRuleReferenceSet.iterator(); iterRuleRefs.hasNext();)
      {
        RuleReference rrEntry = (RuleReference) iterRuleRefs.next();
        
        if(rrEntry.getObjClass().equals("Rule-Declare-DecisionTable") ||
           rrEntry.getObjClass().equals("Rule-Declare-DecisionTree") ||
           rrEntry.getObjClass().equals("Rule-Obj-MapValue") ||
           rrEntry.getObjClass().equals("Rule-Obj-When"))
          aCreateTarget.add(new ReferencedRule(rrEntry.getObjClass(), rrEntry.getAppliesToClass(), rrEntry.getPurpose())); 
      }
    }   
  }

// rule reference entry (class, applies to, purpose, rule name)
  private static class RuleReference
  {
    private final String mInstanceClass;

    private final String mObjectClass;

    private final String mFamilyName;

    private final String mRuleName;

    /**
     * Precomputed from all four parts, with a null object class replaced by an empty string before
     * concatenation, so null and "" give the same hash value.
     */
    private final int mHashCode;
    
    protected RuleReference(String aInstanceClass, String aObjectClass, String aFamilyName, String aRuleName)
    {
      mInstanceClass = aInstanceClass;
      mObjectClass = aObjectClass;
      mFamilyName = aFamilyName;
      mRuleName = aRuleName;
      
      // The object class is the only part guarded against null here.
      String rep = StringUtils.concat(0, mInstanceClass, (mObjectClass == null ? "" : mObjectClass), mFamilyName, mRuleName);
      mHashCode = rep.hashCode();
    }

    /**
     * The instance class goes to pxRuleObjClass and the object class to pxRuleClassName. The rule
     * name is written only when useRuleName allows it.
     */
    protected void addToPageList(ClipboardProperty aReferenceList)
    {
      ClipboardPage referencePage = ClipboardPageFactory.acquire();

      referencePage.putString("pxObjClass", "Embed-Reference-Rule");
      referencePage.putString("pxRuleObjClass", mInstanceClass);
      referencePage.putString("pxRuleClassName", mObjectClass);
      referencePage.putString("pxRuleFamilyName", mFamilyName);
      
      // Consults the dictionary once for every entry written.
      if( useRuleName() )
      {
        referencePage.putString("pyRuleName", mRuleName);
      }
      
      aReferenceList.add(referencePage);
    }
    
    /**
     * Compares family name, instance class and object class in that order. The first two are
     * dereferenced directly, so they must be non-null. The object class may be null on either
     * side.
     */
    public boolean equals(Object aReference)
    {
      if(aReference == null)
      {
        return false;
      }

      if(!(aReference instanceof RuleReference))
      {
        return false;
      }

      RuleReference other = (RuleReference)aReference;
      
      // check for equal family name
      if(!mFamilyName.equals(other.mFamilyName))
      {
        return false;
      }
      
      // check for equal instance class name
      if(!mInstanceClass.equals(other.mInstanceClass))
      {
        return false;
      }
      
      // check for equal object class name, where equality means: null aware string equality of classname
      if(mObjectClass == null  &&  other.mObjectClass != null  || mObjectClass != null  &&  other.mObjectClass == null ||
         mObjectClass != null  &&  other.mObjectClass != null  && !mObjectClass.equals(other.mObjectClass))
      {
        return false;
      }
      
      return true;
    }

    /**
     * Returns false when the current thread has no context from ThreadContainer, when the
     * dictionary has no Embed-Reference-Rule class, or when that class defines no pyRuleName
     * property.
     */
    public boolean useRuleName()
    {
       // the rule name is only written if the reference class defines pyRuleName
       PRThread thread = ThreadContainer.get(); 
       if( thread != null )
       {
          ClassInfo ci = thread.getDictionary().getClassInfo("Embed-Reference-Rule");
          if( ci != null && ci.getImmutablePropertyInfo("pyRuleName") != null )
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
     * The getters map fields to names used by ReferencedRule: instance class is the object class,
     * object class is the applies-to class, and family name is the purpose.
     */
    String getObjClass()
    {
      return mInstanceClass;
    }

    String getAppliesToClass()
    {
      return mObjectClass;
    }

    String getPurpose()
    {
      return mFamilyName;
    }
  }

// named page reference entry (name)
  private static class NamedPageReference
  {
    private final String mPageName;

    private final int mHashCode;
    
    protected NamedPageReference(String aPageName)
    {
      mPageName = aPageName;
      // The page name must be non-null, since its hash is taken here and equals calls it directly.
      mHashCode = mPageName.hashCode();
    }

    protected void addToPageList(ClipboardProperty aReferenceList)
    {
      ClipboardPage referencePage = ClipboardPageFactory.acquire();

      referencePage.putString("pxObjClass", "Embed-Reference-NamedPage");
      referencePage.putString("pxPageName", mPageName);
      
      aReferenceList.add(referencePage);
    }
    
    public boolean equals(Object aReference)
    {
      if(aReference == null)
      {
        return false;
      }
      
      if(!(aReference instanceof NamedPageReference))
      {
        return false;
      }
      
      return mPageName.equals((((NamedPageReference)aReference).mPageName));
    }
    
    public int hashCode()
    {
      return mHashCode;
    }
  }

// Java API method reference entry (class, method name, parameter types)
  private static class APIMethodReference
  {
    private final String mMethodClass;

    private final String mMethodName;

    private final String[] mMethodParameterTypes;

    private final int mHashCode;

    /**
     * The parameter array is stored as given, not copied. Later changes to the caller's array
     * would show through equals and addToPageList.
     */
    protected APIMethodReference(String aMethodClass, String aMethodName, String[] aMethodParameterTypes)
    {
      mMethodClass = aMethodClass;
      mMethodName = aMethodName;
      mMethodParameterTypes = aMethodParameterTypes;
      
      // Hashes class, method name and parameter count only. For example, class "java.lang.String",
      // name "valueOf" and one parameter give the string "java.lang.StringvalueOf1". A null class
      // appends as "null".
      String hashString = new StringBuffer().append(mMethodClass).append(mMethodName).
                              append(mMethodParameterTypes.length).toString();
      mHashCode = hashString.hashCode();
    }
    
    protected void addToPageList(ClipboardProperty aReferenceList)
    {
      ClipboardPage referencePage = ClipboardPageFactory.acquire();

      referencePage.putString("pxObjClass", "Embed-Reference-APIMethod");
      // The property name is written exactly as "pxJavaCLass".
      referencePage.putString("pxJavaCLass", mMethodClass);
      referencePage.putString("pxJavaMethodName", mMethodName);
      
      // Parameter types are added in declaration order, one string value per parameter.
      ClipboardProperty parameterTypeProperty = referencePage.getProperty("pxJavaMethodParameters");
      if (mMethodParameterTypes != null)
      {
        for (int paramTypeIdx = 0; paramTypeIdx < mMethodParameterTypes.length; paramTypeIdx++)
        {
          parameterTypeProperty.add(mMethodParameterTypes[paramTypeIdx]);
        }
      }

      aReferenceList.add(referencePage);
    }
    
    /**
     * Compares method name, class (null-aware), parameter count, then each parameter type in
     * position. The method name and every parameter type must be non-null.
     */
    public boolean equals(Object aReference)
    {
      if(aReference == null)
      {
        return false;
      }

      if(!(aReference instanceof APIMethodReference))
      {
        return false;
      }

      APIMethodReference other = (APIMethodReference)aReference;
      
      // check for equal method name
      if(!mMethodName.equals(other.mMethodName))
      {
        return false;
      }
      
      // check for equal class name
      if(mMethodClass == null  &&  other.mMethodClass != null  || mMethodClass != null  &&  other.mMethodClass == null  ||
         mMethodClass != null  &&  other.mMethodClass != null  && !mMethodClass.equals(other.mMethodClass))
      {
        return false;
      }
      
      // check for equal number of method parameters
      if (mMethodParameterTypes.length != other.mMethodParameterTypes.length)
      {
        return false;
      }
      
      // check for equal method parameter types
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
