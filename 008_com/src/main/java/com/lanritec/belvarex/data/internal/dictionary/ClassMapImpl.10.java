package com.lanritec.belvarex.data.internal.dictionary;
import com.lanritec.belvarex.data.external.dictionary.ClassDefinitionVisitor;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.internal.access.DelimitedStrings;
import com.lanritec.belvarex.exec.external.util.collections.ComplexStringMap;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ClassMapImpl implements ClassMap
{
  protected static final LogHelper oLog = new LogHelper(ClassMapImpl.class);
  private static final LogHelper oClassToTableLog;
  //
  // Protected fields
  //
  protected final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();

  //
  // Private Fields
  //
  /**
   * Maps classgroup name (with tenant qualifier) -> classgroup definition page
   */  
  private Map<String,StringMap> mClassGroupMap = new HashMap<String,StringMap>();
  private static boolean mIsMultiTenantEnv;
  private static String mTenantIdSharedQualifier;
  private static String mUCTenantIdSharedQualifier;
  
  private volatile Map<String, EngineClassDefinition.I> mEngineClassDefinitionMap = new HashMap<String, EngineClassDefinition.I>();
  

  /**
   * getClassNames reads this map under the read lock of mLock.
   */
  private Map<String, StringMap> mClassDefMap = new HashMap<String, StringMap>();
  volatile Set mClassDefNormalCaseNames = null;

  /**
   * Walks all descendants of aClass, returning each at most once and never aClass itself. Takes no
   * lock. The child sets of aClass are copied here, but those of deeper classes are read only as
   * the walk reaches them.
   */
  protected Iterator getNonLockingDescendantIter(final PRClass aClass)
  {
    return new Iterator()
    {
      private final Set mDirectDescendants;
      private final Set mPatternDescendants;
      private final Set mEncounteredDescendants = new HashSet();
      {
        // The walk works on copies, so it never changes the class's own child sets.
        mDirectDescendants = new HashSet((aClass.mDirectedChildren == null ? Collections.EMPTY_SET : aClass.mDirectedChildren));
        mPatternDescendants = new HashSet((aClass.mPatternChildren == null ? Collections.EMPTY_SET : aClass.mPatternChildren));
        // Seeding with aClass keeps it out of the results even if it is reachable again.
        mEncounteredDescendants.add(aClass);
      }


      @Override
      public Object next()
      {
        // Pattern descendants are drained before direct ones. A pattern descendant that does not
        // use pattern inheritance is not returned, but its pattern children are still queued, so
        // deeper classes that do use it can be reached.
        while(!mPatternDescendants.isEmpty())
        {
          Iterator patternDescendantIter = mPatternDescendants.iterator();
          PRClass patternDescendant = (PRClass) patternDescendantIter.next();
          patternDescendantIter.remove();

          if(mEncounteredDescendants.contains(patternDescendant))
          {
            continue;
          }
          if(patternDescendant.mDef.usesPatternInheritance())
          {
            mEncounteredDescendants.add(patternDescendant);
            // This class uses pattern inheritance, so any of its descendants
            // are valid descendants.
            mDirectDescendants.addAll((patternDescendant.mDirectedChildren == null ? Collections.EMPTY_SET : patternDescendant.mDirectedChildren));
            mPatternDescendants.addAll((patternDescendant.mPatternChildren == null ? Collections.EMPTY_SET : patternDescendant.mPatternChildren));

            return patternDescendant;
          }



          mPatternDescendants.addAll((patternDescendant.mPatternChildren == null ? Collections.EMPTY_SET : patternDescendant.mPatternChildren));

        }
        while(!mDirectDescendants.isEmpty())
        {
          Iterator directDescendantIter = mDirectDescendants.iterator();
          PRClass directDescendant = (PRClass) directDescendantIter.next();
          directDescendantIter.remove();

          if(!mEncounteredDescendants.contains(directDescendant))
          {
            // all direct descendants are valid descendants
            mDirectDescendants.addAll((directDescendant.mDirectedChildren == null ? Collections.EMPTY_SET : directDescendant.mDirectedChildren));

            mEncounteredDescendants.add(directDescendant);
            return directDescendant;
          }
        }

        throw new NoSuchElementException();
      }

      @Override
      public boolean hasNext()
      {
        // hasNext does the same skipping next would, dropping encountered entries and non-pattern
        // ones, so a following next starts at the entry found here. It queues no children for a
        // class it accepts; next does that.
        while(!mPatternDescendants.isEmpty())
        {
          Iterator patternDescendantIter = mPatternDescendants.iterator();
          PRClass patternDescendant = (PRClass) patternDescendantIter.next();
          if(mEncounteredDescendants.contains(patternDescendant))
          {
            mPatternDescendants.remove(patternDescendant);
            continue;
          }

          if(patternDescendant == null)
          {
            ClassMapImpl.oLog.infoForced("Encountered null patternDescendant");
            throw new IllegalStateException("Encountered null patternDescendant");
          }
          if(patternDescendant.mDef == null)
          {
            ClassMapImpl.oLog.infoForced("Encountered class " + patternDescendant.mName + " with a null definition");
            throw new IllegalStateException("Encountered class " + patternDescendant.mName + " with a null definition");
          }
          if(patternDescendant.mDef.usesPatternInheritance())
          {
            return true;
          }
          mPatternDescendants.remove(patternDescendant);
          mPatternDescendants.addAll((patternDescendant.mPatternChildren == null ? Collections.EMPTY_SET : patternDescendant.mPatternChildren));
        }
        while(!mDirectDescendants.isEmpty())
        {
          Iterator directDescendantIter = mDirectDescendants.iterator();
          PRClass directDescendant = (PRClass) directDescendantIter.next();
          if(!mEncounteredDescendants.contains(directDescendant))
          {
            return true;
          }
          mDirectDescendants.remove(directDescendant);
        }
        return false;
      }

      @Override
      public void remove()
      {
        throw new UnsupportedOperationException();
      }

    };
  }
  
  /**
   * Returns the direct and pattern children of the given class that use pattern inheritance.
   */
  protected Iterator getNonLockingChildrenIter(final PRClass aClass)
  {
    return getNonLockingChildrenIter(aClass, false);
  }

  /**
   * Returns the direct and pattern children of the given class; unless aIncludeAll is true,
   * only those children that use pattern inheritance are returned.
   */
  protected Iterator getNonLockingChildrenIter(final PRClass aClass, final boolean aIncludeAll)
  {
    return new Iterator()
    {
      private final List mChildren = new ArrayList();


      {

        // The set removes duplicates when a class is both a directed and a pattern child.
        Set childrenSet = new HashSet();
        if(aClass.mDirectedChildren != null)
        {
          childrenSet.addAll(aClass.mDirectedChildren);
        }
        if(aClass.mPatternChildren != null)
        {
          childrenSet.addAll(aClass.mPatternChildren);
        }
        mChildren.addAll(childrenSet);

        Iterator iter = mChildren.iterator();
        // drop unusable children, and those without pattern inheritance unless all are wanted
        while(iter.hasNext())
        {
          PRClass child = (PRClass) iter.next();
          if(child == null)
          {
            oLog.warn("null child in iterator");
            iter.remove();
          }
          else if(child.mDef == null)
          {
            if(oLog.isWarnEnabled())
            {
              oLog.warn("null child.mDef in iterator, class =" + child.mName);
            }
            iter.remove();
          }
          else if(!aIncludeAll && !child.mDef.usesPatternInheritance())
          {
            iter.remove();
          }

        }


      }

      @Override
      public Object next()
      {
        if(!mChildren.isEmpty())
        {
          // Children come out in the order of the snapshot taken at construction.
          PRClass child = (PRClass) mChildren.remove(0);
          return child;
        }

        throw new NoSuchElementException();
      }

      @Override
      public boolean hasNext()
      {
        return !mChildren.isEmpty();
      }

      @Override
      public void remove()
      {
        throw new UnsupportedOperationException();
      }

    };

  }

  //
  // Private Methods
  //

  private ClassStorageLocations getPatternAncestorsNeedingTableName(final PRClass aClass, final LinkedList aClassesNeedingInfo, final DelimitedStrings aClassesNeedingInfoString)
  {
    // Starts at aClass itself and follows pattern parents until one has a table map. Each class
    // passed over is pushed to the front of aClassesNeedingInfo, so the list runs from the highest
    // such ancestor down to aClass. Returns null when no class in the chain has a table map.
    PRClass ancestorClass = aClass;
    ClassStorageLocations bestStorage = null;
    do
    {
      if(ancestorClass.mTableMap != null)
      {
        // We found a table for this class
        bestStorage = ancestorClass.mTableMap;

        if(oClassToTableLog.isDebugEnabled())
        {
          oClassToTableLog.debug("\tBest known table so far comes from class " + ancestorClass.mDef.getName() + ": " + bestStorage);
        }
        return bestStorage;
      }
      aClassesNeedingInfo.addFirst(ancestorClass.mDef.getName());
      aClassesNeedingInfoString.addSingleQuoted(ancestorClass.mDef.getName());
      ancestorClass = ancestorClass.mPatternParent;
    }
    while(ancestorClass != null);

    if(oClassToTableLog.isDebugEnabled())
    {
      oClassToTableLog.debug("\tNo tables in ancestor chain so far; best known table is pr_other");
    }
    return bestStorage;
  }

  /**
   * Adds aClass to aClassTree only after adding its directed ancestors, recursively. Returns false
   * when aClass must be left out: a cycle, a failed ancestor, or a self-named or unknown class
   * group. aPendingClasses holds the classes on the current recursion path.
   */
  private boolean addClassToTree(final PRClass aClass, final Map aClassTree, final Map aClassesToAdd, final Map aPendingClasses)
  {
    //
    // Is this the ultimate base class?
    String ucUltimateBaseClass = StringUtils.toUpperCase(null, "@baseclass");
    
    // Tenant qualifier appended to keys in a multi-tenant environment
    String tenantIdQualifier = mIsMultiTenantEnv ? StringUtils.concat(0, ":", aClass.mTenantId) : "";
    // Example: tenant "t1" gives qualifier ":t1" and tree key "DATA-X:T1" for class Data-X. When
    // not multi-tenant the qualifier is empty, so keys are the plain uppercase name.
    String ucTenantIdQualifier = StringUtils.toUpperCase(null, tenantIdQualifier);

    if(aClass.mName.equals("@baseclass"))
    {
      aClassTree.put(StringUtils.toUpperCase(null, StringUtils.concat(0, aClass.mName, tenantIdQualifier)), aClass);
      return true;
    }

    String ucName = StringUtils.toUpperCase(null, aClass.mName);

    // Connect up class tree
    //
    // Identify the directed parent class
    //
    String ucSpecifiedDirectedParent = StringUtils.toUpperCase(null, aClass.mScratchPad.mSpecifiedDirectedParentName);

    // Passing tenant id to get the class associated with the correct tenant
    aClass.mDirectedParent = (PRClass) removeFromMapUC(aClassesToAdd, ucSpecifiedDirectedParent, aClass.mTenantId);
    // A parent found in aClassesToAdd has just been removed from it, so the recursion below adds
    // it exactly once. Otherwise the tree is searched, then the recursion path.
    if(aClass.mDirectedParent == null)
    {
      // Passing tenant id to get the class associated with the correct tenant
      aClass.mDirectedParent = getPRClass(aClassTree, ucSpecifiedDirectedParent, aClass.mTenantId);
      if(aClass.mDirectedParent == null)
      {
        // The directed parent is not yet in the tree; make sure the class is not a cycle
        // Passing tenant id to get the class associated with the correct tenant
        aClass.mDirectedParent = getPRClass(aPendingClasses, ucSpecifiedDirectedParent, aClass.mTenantId);
        // A parent on the current recursion path means the directed-parent chain loops back on
        // itself.
        if(aClass.mDirectedParent != null)
        {
          // Return false indicating the class will be ignored
          oLog.warn("A cycle has been found involving classes " + aClass.mName + " and " + aClass.mScratchPad.mSpecifiedDirectedParentName + "--class " + aClass.mName
              + " will be ignored!");
          return false;
        }

        // The directed parent is not a valid class, so the class does not have a directed parent
        if(oLog.isDebugEnabled() || oLog.isWarnEnabled())
        {
          String msg = StringUtils.concat(0, "Class ", aClass.mName, " has a bad directed parent class specified: \"", aClass.mScratchPad.mSpecifiedDirectedParentName,
              "\"; assuming its directed parent class is the ultimate base class");

          // Don't warn on History classes
          if(aClass.mName.startsWith("History-"))
          {
            // History- classes with a bad parent are logged at debug level only.
            oLog.debug(msg);
          }
          else
          {
            oLog.warn(msg);
          }
        }

        // The ultimate base class is looked up under the shared tenant qualifier
        aClass.mDirectedParent = (PRClass) aClassTree.get(StringUtils.concat(0,ucUltimateBaseClass,mUCTenantIdSharedQualifier));
      }
    }
    else
    {

      
      
      // Marks aClass as in progress, so that a parent chain leading back to it is reported as a
      // cycle. The mark is removed once the recursion returns.
      aPendingClasses.put(StringUtils.concat(0,ucName,ucTenantIdQualifier), aClass);
      // Now ensure that the ancestors of the directed parent class get put into the tree down through aClass.mDirectedParent
      boolean addedParent = addClassToTree(aClass.mDirectedParent, aClassTree, aClassesToAdd, aPendingClasses);
      aPendingClasses.remove(StringUtils.concat(0,ucName,ucTenantIdQualifier));

      if(!addedParent)
      {
        oLog.warn("There was a problem adding an ancestor of " + aClass.mName + "--this class will be ignored!");
        return false;
      }

    }


    // mDirectedParent must be set here. If the fallback lookup above misses because @baseclass is
    // not yet in the tree under the shared qualifier, this check throws. Example: for Rule-Obj-
    // with parent Rule-, whose parent is @baseclass, mBaseClass becomes Rule-, while Rule- itself
    // gets null.
    if(aClass.mDirectedParent.mName.equals("@baseclass"))
    {
      aClass.mBaseClass = null;
    }
    else if(aClass.mDirectedParent.mDirectedParent.mName.equals("@baseclass"))
    {
      // this must be one of the base classes like Rule- or Embed-
      aClass.mBaseClass = aClass.mDirectedParent;
    }
    else
    {
      aClass.mBaseClass = aClass.mDirectedParent.mBaseClass;
    }


    // Tenant qualifier is appended to the classgroup name
    StringMap classGroupPage = mClassGroupMap.get(StringUtils.concat(0,aClass.mScratchPad.mClassGroupName,tenantIdQualifier));
    // Entered for every nonzero membership except membership 1 on a concrete class with no
    // classgroup page. That case falls to the else branch and uses the class's own definition.
    if(aClass.mScratchPad.mClassGroupMembership != 0 && (aClass.mScratchPad.mClassGroupMembership != 1 || !aClass.mScratchPad.mIsConcrete || classGroupPage != null))
    {
      //
      // Classes that specify a class group which has no entry in the classgroup table
      // take their key and lock information from the class group's class definition
      //

      if(aClass.mScratchPad.mClassGroupMembership == 2 && classGroupPage == null)
      {
        // Membership 2 with no classgroup page takes its key and lock lists from the group class's
        // own definition page. A class naming itself as that group would be its own source, so it
        // is dropped.
        oLog.warn("The class " + aClass.mName + " specifies class group " + aClass.mScratchPad.mClassGroupName
            + ", but there is no Data-Admin-DB-ClassGroup defined. Getting key and lock information from the Rule-Obj-Class definition for " + aClass.mScratchPad.mClassGroupName);

        // Make sure we don't get ourselves into an infinite loop
        if(aClass.mName.equals(aClass.mScratchPad.mClassGroupName))
        {
          // Warn that we are going to ignore this class
          oLog.warnForced("Class " + aClass.mName
              + " is specified to be the member of a class group, but the specified class group name is the name of the class; this class will be ignored");
          // Return false indicating that it was a problem
          return false;
        }


        String ucClassGroupName = StringUtils.toUpperCase(null, aClass.mScratchPad.mClassGroupName);
        // Lookup order is classes still to add, then the tree, then classes on the recursion path.
        // The tenant id picks the matching tenant's class.
        aClass.mClassGroupClass = getPRClass(aClassesToAdd, ucClassGroupName, aClass.mTenantId);
        if(aClass.mClassGroupClass == null)
        {
          aClass.mClassGroupClass = getPRClass(aClassTree, ucClassGroupName, aClass.mTenantId);
          if(aClass.mClassGroupClass == null)
          {
            // Not in the tree; it may be a pending class
           
            aClass.mClassGroupClass = getPRClass(aPendingClasses, ucClassGroupName, aClass.mTenantId);
            if(aClass.mClassGroupClass == null)
            {
              oLog.warn("Class " + aClass.mName + " has a class group that is not a class: " + aClass.mScratchPad.mClassGroupName + "; it will be ignored.");
              return false;
            }
          }
        }

        fillInKeyAndLockInfo(aClass, aClass.mClassGroupClass.mScratchPad.mStartupDefPage);
      }
      else
      {
        fillInKeyAndLockInfo(aClass, classGroupPage);


        // Make sure we can find our class group
        if(aClass.mName.equals(aClass.mScratchPad.mClassGroupName))
        {
          aClass.mClassGroupClass = aClass;
        }
        else
        {

          String ucClassGroupName = StringUtils.toUpperCase(null, aClass.mScratchPad.mClassGroupName);
          aClass.mClassGroupClass = getPRClass(aClassesToAdd, ucClassGroupName, aClass.mTenantId);

          if(aClass.mClassGroupClass == null)
          {
            aClass.mClassGroupClass = getPRClass(aClassTree, ucClassGroupName, aClass.mTenantId);
            if(aClass.mClassGroupClass == null)
            {
              // Not in the tree; it may be a pending class
             
              aClass.mClassGroupClass = getPRClass(aPendingClasses, ucClassGroupName, aClass.mTenantId);
              if(aClass.mClassGroupClass == null)
              {
                oLog.warn("Class " + aClass.mName + " has a class group that is not a class: " + aClass.mScratchPad.mClassGroupName + "; it will be ignored.");
                return false;
              }
            }
          }
        }
      }
    }
    else
    {

      //
      // Class without a usable class group

      if(aClass.mScratchPad.mClassGroupMembership != 0)
      {
        oLog.warn("The class " + aClass.mName + " has an invalid classgroup specified; defaulting to its class definition");
      }
      // Without a usable group, the class is its own class group and uses its own definition.
      fillInKeyAndLockInfo(aClass, aClass.mScratchPad.mStartupDefPage);
      aClass.mClassGroupClass = aClass;
    }


    // Only membership 1 or 2 registers aClass as a member of its group class.
    if(aClass.mScratchPad.mClassGroupMembership == 1 || aClass.mScratchPad.mClassGroupMembership == 2)
    {
      if(aClass.mClassGroupClass != null)
      {
        if(aClass.mClassGroupClass.mClassGroupMembers == null)
        {
          aClass.mClassGroupClass.mClassGroupMembers = new HashSet<PRClass>();
        }
        aClass.mClassGroupClass.mClassGroupMembers.add(aClass);
      }else if(oLog.isDebugEnabled()) {
        oLog.debug("Class group not set for " + ucName,new Throwable());
      }
      
    }

    // && binds tighter than ||, so this reads as (base class is Rule-) or (this class is Rule-).
    // Only those classes read pyRuleResolution.
    if(aClass.mBaseClass != null && aClass.mBaseClass.mName.equals("Rule-") || aClass.mName.equals("Rule-"))
    {
      String value = aClass.mScratchPad.mStartupDefPage.getString("pyRuleResolution");
      aClass.mScratchPad.mUsesRuleResolution = value.equals("true");
    }

    boolean goodBaseClass = true;
    if(aClass.mBaseClass == null)
    {
      if(aClass.mName.equals("Embed-") || aClass.mName.equals("Code-"))
      {
        goodBaseClass = false;
      }
    }
    else if(aClass.mBaseClass.mName.equals("Embed-") || aClass.mBaseClass.mName.equals("Code-"))
    {
      goodBaseClass = false;
    }
    // Instances may be written only when the base class is neither Embed- nor Code-, at least one
    // key property exists, and the class is concrete.
    aClass.mScratchPad.mMayWriteInstances = (goodBaseClass && aClass.mScratchPad.mKeyPropertyList.size() > 0 && aClass.mScratchPad.mIsConcrete);

    if(aClass.mDirectedParent != null)
    {
      if(aClass.mDirectedParent.mDirectedChildren == null)
      {
        aClass.mDirectedParent.mDirectedChildren = new HashSet<PRClass>(1);
      }
      aClass.mDirectedParent.mDirectedChildren.add(aClass);
    }

    // Identify the pattern parent class, if any
    aClass.mPatternParent = findPatternParentInSetupLists(StringUtils.concat(0,ucName,ucTenantIdQualifier), aClassTree, aClassesToAdd, aPendingClasses);
  
    if(aClass.mPatternParent != null)
    {
      if(aClass.mPatternParent.mPatternChildren == null)
      {
        aClass.mPatternParent.mPatternChildren = new HashSet<>();
      }
      aClass.mPatternParent.mPatternChildren.add(aClass);
    }

    aClass.mScratchPad.mJavaGenerators = (Map) aClass.mScratchPad.mStartupDefPage.get("pyJavaGenerator");

    boolean isExcludedFromFTIndex = aClass.mScratchPad.mStartupDefPage.getString("pyExcludeFromFTIndex").equals("true");
    aClass.mScratchPad.mIsExcludedFromFTIndex = isExcludedFromFTIndex;

    // put the PRClass into the "Object Tree"
    aClassTree.put(StringUtils.concat(0,ucName,ucTenantIdQualifier), aClass);
    // aClass is put into the tree last, so every directed ancestor is already there when it
    // appears.
    return true;
  }


  /**
   * Throws PRRuntimeException when either argument is null. Only the value "true" in
   * pyAllowLocking enables locking; any other value, including null, leaves it off.
   */
  private void fillInKeyAndLockInfo(final PRClass aClass, final StringMap aDef)
  {

    if(aClass == null)
    {
      throw new PRRuntimeException("aClass is null");
    }
    if(aDef == null)
    {
      throw new PRRuntimeException("aDef is null for aClass " + aClass);
    }
    aClass.mScratchPad.mKeyPropertyList = (List) aDef.get("pyKeyDefList");
    aClass.mScratchPad.mLockPropertyList = (List) aDef.get("pyLockDefList");

    String value = aDef.getString("pyAllowLocking");
    aClass.mScratchPad.mAllowsLocking = "true".equals(value);



  }
  private static PRClass findPatternParentInSetupLists(String aClassName, final Map aClassTree, final Map aClassesToAdd, final Map aPendingClasses)
  {
	String tenantIdQualifier = "";
	if(mIsMultiTenantEnv) {
	  // In a multi-tenant environment the name must carry a ":" tenant suffix, as built by
	  // addClassToTree; without one, classNameParts[1] throws.
	  String[] classNameParts = aClassName.split(":");
	  aClassName = classNameParts[0];
	  tenantIdQualifier = StringUtils.concat(0, ":", classNameParts[1].trim());
	}
    // Tries successive candidate names, each derived from the previous one, and returns the first
    // match. Returns null once no candidate is left.
    for(aClassName = getFirstPossiblePatternParent(aClassName); aClassName != null; aClassName = getFirstPossiblePatternParent(aClassName))
    {
      PRClass patternParent = null;
      String classNameKey;
      String classNameKeyMultiShared;
      // In each map the tenant-specific key is tried before the shared key.
      if(mIsMultiTenantEnv) {
    	classNameKey = StringUtils.concat(1, aClassName, tenantIdQualifier);
    	classNameKeyMultiShared = StringUtils.concat(1, aClassName, mTenantIdSharedQualifier);
      }else {
    	classNameKey = StringUtils.toUpperCase(null, aClassName);  
    	classNameKeyMultiShared = "";
      }
      if(aClassTree != null)
      {
        // see if we have it!
        patternParent = (PRClass) aClassTree.get(classNameKey);
        if(patternParent == null && mIsMultiTenantEnv)
        {
          // see if tenant specific model exists else return shared model
          patternParent = (PRClass) aClassTree.get(classNameKeyMultiShared);
        }
      }
      if(patternParent == null && aClassesToAdd != null)
      {
        // see if it is in the new classes to be added
        patternParent = (PRClass) aClassesToAdd.get(classNameKey);
        if(patternParent == null && mIsMultiTenantEnv)
        {
          // see if tenant specific model exists else return shared model
          patternParent = (PRClass) aClassesToAdd.get(classNameKeyMultiShared);
        }
      }
      if(patternParent == null && aPendingClasses != null)
      {
        // see if it is in the pending classes to be added
        patternParent = (PRClass) aPendingClasses.get(classNameKey);
        if(patternParent == null && mIsMultiTenantEnv)
        {
          // see if tenant specific model exists else return shared model
          patternParent = (PRClass) aPendingClasses.get(classNameKeyMultiShared);
        }
      }

      // A match that is a membership-2 class naming itself as its own class group is passed over,
      // and the search moves on to the next candidate.
      if(patternParent != null
          && (patternParent.mScratchPad == null || patternParent.mScratchPad.mClassGroupMembership != 2 || !patternParent.mName.equals(patternParent.mScratchPad.mClassGroupName)))
      {
        return patternParent;
      }

    }
    return null;
  }
  
  /**
   * True when aPossibleAncestorName is a strictly shorter prefix that either ends in '-' or is
   * followed by '-' in aClassName. Examples: "Data-" and "Data" are ancestors of "Data-Admin", but
   * "Dat" is not. A name is never its own ancestor. The match is case-sensitive.
   */
  private static boolean isPatternAncestor(String aPossibleAncestorName, final String aClassName)
  {
    if(aClassName.startsWith(aPossibleAncestorName))
    {
      if(aPossibleAncestorName.length() >= aClassName.length())
      {
        return false;
      }
      else if(aPossibleAncestorName.charAt(aPossibleAncestorName.length() - 1) == '-')
      {
        return true;
      }
      else
      {
        return aClassName.charAt(aPossibleAncestorName.length()) == '-';
      }
    }
    return false;
  }
  
  
  @Override
  public Set getClassNames()
  {
    // Lazily built cache, read once from the volatile field. Two threads may both build it, and
    // the last store wins. The returned set is unmodifiable and keeps the original case of
    // pyClassName.
    Set unmodifiableNormalCaseNames = mClassDefNormalCaseNames;
    if(unmodifiableNormalCaseNames == null)
    {
      HashSet nameSet = new HashSet();

      mLock.readLock().lock();
      try
      {
	        for(Iterator definitions = mClassDefMap.values().iterator(); definitions.hasNext();)
	        {
	          nameSet.add(((ComplexStringMap) definitions.next()).get("pyClassName"));
	        }

        unmodifiableNormalCaseNames = Collections.unmodifiableSet(nameSet);
        mClassDefNormalCaseNames = unmodifiableNormalCaseNames;
      }
      finally
      {
        mLock.readLock().unlock();
      }
    }

    return unmodifiableNormalCaseNames;
  }
  
  @Override
  public void accept(ClassDefinitionVisitor aVisitor)
  {
    // Reads the volatile field once, so the whole visit covers one map even if the field is
    // reassigned meanwhile. No lock is taken.
    Map<String,EngineClassDefinition.I> defs = mEngineClassDefinitionMap;
    Iterator<EngineClassDefinition.I> iterator = defs.values().iterator();
    
    while(iterator.hasNext())
    {
      EngineClassDefinition.I def = iterator.next();
      aVisitor.visit(def);
    }    
  }

  // Key describing the ancestor list of a leaf class
  class ClassAncestorsDigest
  {

    String mUCLeafClassName;
    String mHashKey;
    int mSize;
    String mTenantId;

    ClassAncestorsDigest(String aUCLeafClassName, String aHashKey, int aSize, String aTenantId)
    {
      mUCLeafClassName = aUCLeafClassName;
      mHashKey = aHashKey;
      mSize = aSize;
      // The tenant is blank outside a multi-tenant environment, so there it never separates two
      // digests.
      mTenantId = mIsMultiTenantEnv ? aTenantId : "";
    }

    public ClassAncestorsDigest()
    {
    }

    String getUCLeafClassName()
    {
      return mUCLeafClassName;
    }
    
    String getHashKey()
    {
      return mHashKey;
    }
    
    int getSize()
    {
      return mSize;
    }
    
    @Override
    public String toString() {
        return String.format("%s:%s (%s:%d)",mUCLeafClassName,mTenantId,mHashKey,mSize);
    }
    @Override
    public int hashCode() { return mHashKey.hashCode(); }
    @Override
    public boolean equals(Object obj) {
        ClassAncestorsDigest o = (ClassAncestorsDigest)obj;
        return this.mSize==o.mSize && this.mHashKey.equals(o.mHashKey) && StringUtils.compareStringsHandleNulls(mTenantId,o.mTenantId);
    }

    

  }

}
