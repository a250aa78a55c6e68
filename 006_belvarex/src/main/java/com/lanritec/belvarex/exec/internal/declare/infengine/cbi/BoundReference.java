/*
 * Binds one declarative rule to one property reference under a top-level class and answers whether
 * an incoming change reference triggers that rule. Each constructor fills the same fields from a
 * different source: a designation clipboard page, a DeclarativeReference, a plain reference string
 * or a ReferencePart. Each one normalizes the leaf property and fetches a pooled PropertyReference
 * for the path. The match methods all funnel into isReferenceValid, and each adds its own gate:
 * forward chaining, the "Will" change type, or the runtime class's instance-key check.
 * produceChainingRuleDesignations builds on getAllApplicableRules to turn a match into
 * designations with a resolved page-context class.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.ConstraintRule;
import com.lanritec.belvarex.exec.internal.declare.infengine.ChainingRuleDesignation;
import com.lanritec.belvarex.exec.internal.declare.infengine.DeclarativeCommonImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.DeclarativeReference;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BoundReference extends EagerDeclarativeCacheManagerMember implements ITrackableReferenceAPI
{
  public static final String COPYRIGHT = "Copyright (c) 2006  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: BoundReference.java 0 2019-10-10 14:59:00Z - $");
  private static final LogHelper oLog = new LogHelper(BoundReference.class);
  
  /**
   * The single rule this reference is bound to; mMatchingRule wraps it, and
   * produceChainingRuleDesignations reads its page context and constraint entries.
   */
  private final DeclarativeRuleImpl mRule;
  private final String mTopLevelClass;
  private final String mReference;
  private final String mFullDesignatedPath;
  private final String mUnmodifiedPath;
  private final String mChangeClass;
  private final String mChangeProperty;
  private final String mChangeType;
  /**
   * Parsed, pooled form of mReference. isReferenceValid compares it with equals against change
   * references, and getBaseContext uses its segment count for prefix arithmetic.
   */
  private final PropertyReference.I mMaterializedReference;
  /**
   * Null until toString first runs, then holds the cached text; it is the only non-final field.
   */
  private String mStringRep;
  /**
   * One-element unmodifiable list holding mRule, built once per instance so every match method
   * returns the same list instead of allocating a new one.
   */
  private final List<DeclarativeRuleImpl> mMatchingRule;
  
  /**
   * Reads the designated path, full path, unmodified path, leaf class and leaf property from
   * fields of the designation page.
   */
  public BoundReference(DeclarativeRuleImpl aRule, String aTopLevelClass, ClipboardPage aChangeDesignationPage,
                        String aChangeType, DeclarativeCacheManagerImpl aManager)
  {
    super(aManager);
    mRule = aRule;
    mTopLevelClass = aTopLevelClass;
    mReference = aChangeDesignationPage.getString(".pyDesignatedClassPath");
    String sFullRef = aChangeDesignationPage.getString(".pyFullDesignatedClassPath");
    mFullDesignatedPath = sFullRef;
    mUnmodifiedPath = aChangeDesignationPage.getString(".pyUnmodifiedPath");
    mChangeClass = aChangeDesignationPage.getString(".pyDesignatedClass");
    // Stored normalized so that matches can compare it directly against the normalized property of
    // an incoming change.
    mChangeProperty = DeclarativeCommonImpl.getInstance().normalizeChangeProperty(aChangeDesignationPage.getString(".pyDesignatedProperty"));
    mMaterializedReference = PropertyReferencePool.get(mReference, true);
    mChangeType = aChangeType;
    
    List<DeclarativeRuleImpl> alMatchingRule = new ArrayList<DeclarativeRuleImpl>();
    alMatchingRule.add(mRule);
    mMatchingRule = Collections.unmodifiableList(alMatchingRule);
  }
  
  public BoundReference(DeclarativeRuleImpl aRule, String aTopLevelClass, DeclarativeReference reference, String aChangeType, DeclarativeCacheManagerImpl aManager)
  {
    super(aManager);
    mRule = aRule;
    mTopLevelClass = aTopLevelClass;
    mReference = reference.getDesignatedClassPath();
    String sFullRef = reference.getFullDesignatedClassPath();
    mFullDesignatedPath = sFullRef;
    mUnmodifiedPath = reference.getUnmodifiedPath();
    mChangeClass = reference.getDesignatedClass();
    mChangeProperty = DeclarativeCommonImpl.getInstance().normalizeChangeProperty(reference.getDesignatedProperty());
    mMaterializedReference = PropertyReferencePool.get(mReference, true);
    mChangeType = aChangeType;
    ArrayList alMatchingRule = new ArrayList();
    alMatchingRule.add(mRule);
    mMatchingRule = Collections.unmodifiableList(alMatchingRule);
  }
  
  /**
   * Uses the one reference string as designated, full and unmodified path, takes the top-level
   * class as the leaf class, and normalizes the whole reference as the leaf property.
   */
  public BoundReference(DeclarativeRuleImpl aRule, String aTopLevelClass, String aReference, String aChangeType, DeclarativeCacheManagerImpl aManager)
  {
    super(aManager);
    mRule = aRule;
    mTopLevelClass = aTopLevelClass;
    mReference = aReference;
    mFullDesignatedPath = aReference;
    mUnmodifiedPath = aReference;
    mChangeClass = aTopLevelClass;
    mChangeProperty = DeclarativeCommonImpl.getInstance().normalizeChangeProperty(aReference);
    mMaterializedReference = PropertyReferencePool.get(mReference, true);
    mChangeType = aChangeType;
    ArrayList alMatchingRule = new ArrayList();
    alMatchingRule.add(mRule);
    mMatchingRule = Collections.unmodifiableList(alMatchingRule);
  }
  
  /**
   * All three paths come from the part's full reference, while leaf class and leaf property come
   * from the part's leaf.
   */
  public BoundReference(DeclarativeRuleImpl aRule, String aTopLevelClass, ReferencePart aRefPart, String aChangeType, DeclarativeCacheManagerImpl aManager)
  {
    super(aManager);
    mRule = aRule;
    mTopLevelClass = aTopLevelClass;
    mReference = aRefPart.getFullReference();
    mFullDesignatedPath = aRefPart.getFullReference();
    mUnmodifiedPath = aRefPart.getFullReference();
    mChangeClass = aRefPart.getLeafClass();
    mChangeProperty = DeclarativeCommonImpl.getInstance().normalizeChangeProperty(aRefPart.getLeafProperty());
    mMaterializedReference = PropertyReferencePool.get(mReference, true);
    mChangeType = aChangeType;
    ArrayList alMatchingRule = new ArrayList();
    alMatchingRule.add(mRule);
    mMatchingRule = Collections.unmodifiableList(alMatchingRule);
  }
  
  /**
   * Example: a binding with leaf class X, property Y and type "Will" matches only a change whose
   * class is X, whose normalized property equals Y and whose type is "Will". All three must be
   * equal.
   */
  public boolean matches(AtomicChangeReferenceImpl aChangeRef)
  {
    return (mChangeClass.equals(aChangeRef.getChangeClass()))
          && (mChangeProperty.equals(DeclarativeCommonImpl.getInstance().normalizeChangeProperty(aChangeRef.getChangeProperty())))
              && (mChangeType.equals(aChangeRef.getChangeType()));
  }

  /**
   * Returns null, not an empty list, both for non-forward-chaining rules and for a reference
   * mismatch, so callers must null-check.
   */
  public List getMatchingForwardChaininingRules(IPRThread aThread, ClipboardPage aTopLevelPage, PropertyReference.I aChangeReference)
  {
    if (mRule.isForwardChaining() == false)
    {
      return null;
    }

    if (isReferenceValid(aThread, aTopLevelPage.getClassName(), aChangeReference))
    {
      return mMatchingRule;
    }
    else
    {
      return null;
    }
  }

  /**
   * Complement of getMatchingForwardChaininingRules: only rules that are not forward chaining can
   * auto-chain. The page-based isTargetMatch it calls does not check the change type.
   */
  public boolean isAutoChainMatch(IPRThread aThread, ClipboardPage aTopLevelPage, PropertyReference.I aChangeReference)
  {
    if (mRule.isForwardChaining())
    {
      return false;
    }

    return isTargetMatch(aThread, aTopLevelPage, aChangeReference);
  }

  public boolean isTargetMatch(IPRThread aThread, ClipboardPage aTopLevelPage, PropertyReference.I aChangeReference)
  {
    if (isReferenceValid(aThread, aTopLevelPage.getClassName(), aChangeReference))
    {
      return true;
    }
    return false;
  }

  /**
   * Unlike the page-based overload, this one also requires the change type to be exactly "Will"
   * before the reference check runs.
   */
  public boolean isTargetMatch(IPRThread aThread, String aTopLevelPageClass, PropertyReference.I aChangeReference)
  {
    if (!mChangeType.equals("Will"))
    {
      return false;
    }

    if (isReferenceValid(aThread, aTopLevelPageClass, aChangeReference))
    {
      return true;
    }
    return false;
  }

  
  /**
   * Both conditions must hold. The page class must equal the bound class, or the bound class's
   * definition must report itself as an ancestor of it, and the change reference must equal the
   * materialized one. Plain equality is tested first, so the database class lookup runs only when
   * the names differ.
   */
  private boolean isReferenceValid(IPRThread aThread, String aTopLevelPageClass, PropertyReference.I aChangeReference)
  {
    return ((mTopLevelClass.equals(aTopLevelPageClass))
          || (aThread.getDatabase().getClassDef(mTopLevelClass).isAncestorOf(aTopLevelPageClass)))
          && (mMaterializedReference.equals(aChangeReference));
  }
  
  public String getOriginalReference()
  {
    return mReference;
  }
  
  public String getRelativeQualifiedReference()
  {
    return mFullDesignatedPath;
  }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.exec.internal.declare.infengine.cbi.ITrackableReferenceAPI#getUnmodifiedReference()
   */
  public String getUnmodifiedReference()
  {
    return mUnmodifiedPath;
  }

  
  /**
   * Built once and cached in mStringRep; later field values are never reread because all of them
   * are final.
   */
  public final String toString()
  {
    if (mStringRep == null)
    {
      mStringRep = "Top-Level Class: " + mTopLevelClass 
                 + "\nFull Reference: " + mReference
                 + "\nLeaf Class: " + mChangeClass
                 + "\nLeaf Property: " + mChangeProperty;
    }
    return mStringRep;
  }
  
  public String getChangeType()
  {
    return mChangeType;
  }
  
  public String getLeafChangeClass()
  {
    return mChangeClass;
  }
  
  public String getLeafChangeProperty()
  {
    return mChangeProperty;
  }

  /**
   * Returns the one-rule list only when the reference matches and the page's runtime class
   * considers this rule's instance key; otherwise it returns null.
   */
  public List getAllApplicableRules(IPRThread aThread, ClipboardPage aTopLevelPage, PropertyReference.I aChangeReference)
  {
    // Clipboard may be gone
    if (aTopLevelPage == null)
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug("No top-level page available to perform reference walk with: " + aChangeReference);
      }
      return null;
    }
    
    if (isReferenceValid(aThread, aTopLevelPage.getClassName(), aChangeReference))
    {
      // Only a match if the runtime class considers the instance key of this rule
      RuntimeDeclarativeClass rdcClassCheck = mManager.getRuntimeClass(aThread, aTopLevelPage.getClassName());
      // A missing runtime class counts as no match rather than as a failure.
      if ((rdcClassCheck != null) && (rdcClassCheck.considersInsKey(mRule.getHandle())))
      {
        return mMatchingRule;
      }
    }
    return null; // not a match
  }

  /**
   * Returns null when there is no applicable rule or the page-context property is absent.
   * Otherwise it returns one designation, plus one per extra entry for constraint rules.
   */
  public List<ChainingRuleDesignation> produceChainingRuleDesignations(IPRThread aThread, ClipboardPage aTopLevelPage, PropertyReference.I aChangeReference)
  {
    List lstApplicableRules = getAllApplicableRules(aThread, aTopLevelPage, aChangeReference);
    if (lstApplicableRules == null)
    {
      return null;
    }

    // Need to constuct a runtime-dependent ChainingRuleDesignation, possibly on the fly if it's
    //   a constraint.
    ChainingRuleDesignation crdMatch;
    String sPageContext = mRule.getPageContext();
    // With no page context, the designation is built against the top-level page's own class.
    if (sPageContext.equals(""))
    {
      crdMatch = new ChainingRuleDesignation(aThread, mRule, null, aTopLevelPage.getClassName(), mManager);
    }
    else
    {
      PropertyReference.I prRulePageContext = PropertyReferencePool.get(mRule.getPageContext(), true);
      
      // The change must be strictly longer than the page context and begin with it, so the change
      // lies below the context and not at it. In that case the context class is taken from the
      // actual page found on the clipboard.
      if (aChangeReference.size() > prRulePageContext.size() && aChangeReference.startsWith(prRulePageContext))
      {
        PropertyReference.I prPageContext = aChangeReference.subReference(1, prRulePageContext.size());

        ClipboardProperty pageContextProp = aTopLevelPage.getIfPresent(prPageContext.toString());
        if (pageContextProp == null)
        {
          // The context path is not on the page, so no designation can be built and the call
          // yields null.
          return null;
        }
        crdMatch = new ChainingRuleDesignation(aThread, mRule, null, pageContextProp.getPageValue().getClassName(), mManager);
      }
      else
      {
        // When the change lies outside the page context, the class declared on the rule is used
        // instead.
        crdMatch = new ChainingRuleDesignation(aThread, mRule, null, mRule.getPageContextClass(), mManager);
      }
    }
    
    ArrayList alResult = new ArrayList();
    alResult.add(crdMatch);
        
    // Entry 0 is covered by crdMatch, so the loop adds designations for entries 1 through count-1.
    // Example: a constraint with 3 entries yields a list of 3 designations.
    if (mRule instanceof ConstraintRule)
    {
      ConstraintRuleImpl crSource = (ConstraintRuleImpl) mRule;
      for (int i = 1; i < crSource.getEntryCount(); i++)
      {
        alResult.add(new ChainingRuleDesignation(crdMatch, i, mManager));
      }
      
    }
    
    return alResult;
  }

  @Override
  public int estimateSize()
  {
    int size = 0;
    // 11 is the number of instance fields this class declares; the strings and the pooled
    // reference are then added on top.
    size += PREngineProvider.getExec().getMemoryEstimator().getSizeOfField() * 11;
    size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mChangeClass, true, false);
    size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mChangeProperty, true, false);
    size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mChangeType, true, false);
    size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mFullDesignatedPath, true, false);
    size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mReference, true, false);
    size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mStringRep, true, false);
    size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mTopLevelClass, true, false);
    size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mUnmodifiedPath, true, false);
    // Accounts for the mMatchingRule backing ArrayList and its single entry.
    size += PREngineProvider.getExec().getMemoryEstimator().getArrayListOverhead() + PREngineProvider.getExec().getMemoryEstimator().getArrayListEntryOverhead();
    size += PREngineProvider.getExec().getMemoryEstimator().estimatePropertyReference(mMaterializedReference);
    return size;
  }

  /**
   * Returns the part of the change reference that comes before the bound reference, or null when
   * the two have the same length. Example: a change reference of 5 segments and a bound reference
   * of 2 give subReference(1, 4).
   */
  public PropertyReference.I getBaseContext(PropertyReference.I aChangeReference)
  {
    if (mMaterializedReference.size() == aChangeReference.size())
    {
      return null;
    }

    return aChangeReference.subReference(1, aChangeReference.size() - mMaterializedReference.size() + 1);
  }

  public PropertyReference.I getMaterializedReference()
  {
    return mMaterializedReference;
  }
}
