/*
 * Binds one declarative rule to a single property reference under a top-level class, and decides
 * whether a change reported on a page should trigger that rule. Each constructor takes the
 * reference, leaf class and leaf property from a different source, normalizes the property and
 * gets the parsed reference once from PropertyReferencePool. Every page-based lookup goes through
 * isReferenceValid, which accepts the bound class or a descendant of it and requires an exact
 * reference match. getMatchingForwardChaininingRules serves forward-chaining rules and
 * isAutoChainMatch serves the others. produceChainingRuleDesignations turns a match into
 * designations that name the class the rule runs against.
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
   private static final String VERSION = ModuleVersion.register("$Id: BoundReference.java 172964 2016-01-28 09:22:26Z DevUserA $");

   private static final LogHelper oLog = new LogHelper(BoundReference.class);

   //~ Instance fields --------------------------------------------------------------------------------------------------

   private final DeclarativeRuleImpl mRule;

   private final String /* by ref */ mTopLevelClass; // Supplied no later than init.
   private final String /* by ref */ mReference; // Supplied no later than init.
   private final String /* by ref */ mFullDesignatedPath; //Supplied no later than init.
   private final String /* by ref */ mUnmodifiedPath; //Supplied no later than init.
   private final String mChangeClass; // computed from ref, then supplied no later than init.
   private final String mChangeProperty; // computed from ref, then supplied no later than init.
   private final String /* by ref */ mChangeType; // Supplied no later than init.

   /**
    * Parsed form of mReference taken from the shared pool; isReferenceValid compares incoming
    * change references against it, and getBaseContext uses its length.
    */
   private final PropertyReference.I mMaterializedReference;

   /**
    * Filled in lazily by toString; it is the only non-final instance field, and every field it is
    * built from is final, so the cached text stays accurate.
    */
   private String mStringRep;

   /**
    * Single-element unmodifiable list holding mRule, built once so that match lookups can return
    * it without allocating.
    */
   private final List<DeclarativeRuleImpl> mMatchingRule;

   //~ Constructors -----------------------------------------------------------------------------------------------------

   public BoundReference(DeclarativeRuleImpl aRule, String aTopLevelClass, ClipboardPage aChangeDesignationPage, String aChangeType, DeclarativeCacheManagerImpl aManager)
   {
      // Reads the designated class path, the full and unmodified paths, the leaf class and the
      // leaf property from the change designation page; only the property is normalized, so that
      // matches compares it in the same form as an incoming change.
      super(aManager);

      mRule = aRule; // Cannot not be null.

      mTopLevelClass = aTopLevelClass;
      // TODO: Determine if these need to be lower case, and if trim is necessary
      // Decision at -> Match Time
      mReference = aChangeDesignationPage.getString(".pyDesignatedClassPath");
      mFullDesignatedPath = aChangeDesignationPage.getString(".pyFullDesignatedClassPath");
      mUnmodifiedPath = aChangeDesignationPage.getString(".pyUnmodifiedPath");
      mChangeClass = aChangeDesignationPage.getString(".pyDesignatedClass");
      mChangeProperty = DeclarativeCommonImpl.getInstance().normalizeChangeProperty(aChangeDesignationPage.getString(".pyDesignatedProperty"));
      // Must come after mReference is assigned, since it parses that string.
      mMaterializedReference = PropertyReferencePool.get(mReference, true);
      mChangeType = aChangeType;

      // Built and wrapped once here because the lookups hand this list straight back to callers.
      List<DeclarativeRuleImpl> alMatchingRule = new ArrayList<DeclarativeRuleImpl>();
      alMatchingRule.add(mRule);
      mMatchingRule = Collections.unmodifiableList(alMatchingRule);
   }
   
   public BoundReference(DeclarativeRuleImpl aRule, String aTopLevelClass, DeclarativeReference reference, String aChangeType, DeclarativeCacheManagerImpl aManager)
   {
      // Same as the page-based constructor, but the values come from the DeclarativeReference
      // getters.
      super(aManager);

      mRule = aRule; // Cannot not be null.

      mTopLevelClass = aTopLevelClass;
      // TODO: Determine if these need to be lower case, and if trim is necessary
      // Decision at -> Match Time
      mReference = reference.getDesignatedClassPath();
      mFullDesignatedPath = reference.getFullDesignatedClassPath();
      mUnmodifiedPath = reference.getUnmodifiedPath();
      mChangeClass = reference.getDesignatedClass();
      mChangeProperty =
         DeclarativeCommonImpl.getInstance().normalizeChangeProperty(reference.getDesignatedProperty());
      mMaterializedReference = PropertyReferencePool.get(mReference, true);
      mChangeType = aChangeType;

      ArrayList alMatchingRule = new ArrayList();
      alMatchingRule.add(mRule);
      mMatchingRule = Collections.unmodifiableList(alMatchingRule);
   }


   public BoundReference(
      DeclarativeRuleImpl aRule,
      String aTopLevelClass,
      String aReference,
      String aChangeType,
      DeclarativeCacheManagerImpl aManager)
   {
      // Binds a bare reference string: it serves as the path, the full path and the unmodified
      // path at once, the top-level class is used as the leaf class, and the whole string is
      // normalized to give the leaf property.
      super(aManager);

      mRule = aRule; // Cannot not be null.

      mTopLevelClass = aTopLevelClass;
      // Inheritance at Reference path
      mReference = aReference;
      mFullDesignatedPath = aReference;
      mUnmodifiedPath = aReference;
      mChangeClass = aTopLevelClass;
      // Decision at -> Match Time
      mChangeProperty = DeclarativeCommonImpl.getInstance().normalizeChangeProperty(aReference);
      mMaterializedReference = PropertyReferencePool.get(mReference, true);
      mChangeType = aChangeType;

      ArrayList alMatchingRule = new ArrayList();
      alMatchingRule.add(mRule);
      mMatchingRule = Collections.unmodifiableList(alMatchingRule);
   }


   public BoundReference(
      DeclarativeRuleImpl aRule,
      String aTopLevelClass,
      ReferencePart aRefPart,
      String aChangeType,
      DeclarativeCacheManagerImpl aManager)
   {
      // Takes all three paths from the part's full reference, and the leaf class and property from
      // the part itself.
      super(aManager);

      mRule = aRule; // Cannot not be null.

      mTopLevelClass = aTopLevelClass;
      // Inheritance at Reference path
      mReference = aRefPart.getFullReference();
      mFullDesignatedPath = aRefPart.getFullReference();
      mUnmodifiedPath = aRefPart.getFullReference();
      mChangeClass = aRefPart.getLeafClass();
      // Decision at -> Match Time
      mChangeProperty = DeclarativeCommonImpl.getInstance().normalizeChangeProperty(aRefPart.getLeafProperty());
      mMaterializedReference = PropertyReferencePool.get(mReference, true);
      mChangeType = aChangeType;

      ArrayList alMatchingRule = new ArrayList();
      alMatchingRule.add(mRule);
      mMatchingRule = Collections.unmodifiableList(alMatchingRule);
   }

   //~ Methods ----------------------------------------------------------------------------------------------------------

   @Override
   public boolean matches(AtomicChangeReferenceImpl aChangeRef)
   {
      // Matches an atomic change when the class, the normalized property and the change type are
      // all equal; the incoming property goes through the same normalization the stored one
      // received at construction.
      return mChangeClass.equals(aChangeRef.getChangeClass())
         && mChangeProperty.equals(
            DeclarativeCommonImpl.getInstance().normalizeChangeProperty(aChangeRef.getChangeProperty()))
         && mChangeType.equals(aChangeRef.getChangeType());
   }


   /**
    * Counterpart of isAutoChainMatch: only forward-chaining rules are answered here, returning the
    * shared single-rule list on a match and null otherwise.
    */
   @Override
   public List getMatchingForwardChaininingRules(IPRThread aThread, ClipboardPage aTopLevelPage, PropertyReference.I aChangeReference)
   {
      // Any other conditions on matching should be checked in isReferenceValid.
      if (!mRule.isForwardChaining())
      {
         return null;
      }

      // Purposefully order the checks so forward chaining rules can be skipped quickly.
      if (isReferenceValid(aThread, aTopLevelPage.getClassName(), aChangeReference))
      {
         // The collections are unmodifiable copies so can be exposed safely.
         return mMatchingRule;
      }

      return null;
   }


   /**
    * Answers only for rules that are not forward chaining, so this method and
    * getMatchingForwardChaininingRules never both accept the same binding.
    */
   @Override
   public boolean isAutoChainMatch(IPRThread aThread, ClipboardPage aTopLevelPage, PropertyReference.I aChangeReference)
   {
      if (mRule.isForwardChaining())
         return false;

      return isTargetMatch(aThread, aTopLevelPage, aChangeReference);
   }


   /**
    * Matches on class and reference alone, without looking at the change type.
    */
   public boolean isTargetMatch(IPRThread aThread, ClipboardPage aTopLevelPage, PropertyReference.I aChangeReference)
   {
      // Any other conditions on matching should be checked in isReferenceValid.

      if (isReferenceValid(aThread, aTopLevelPage.getClassName(), aChangeReference)) // This is the check
         return true;

      return false;
   }


   public boolean isTargetMatch(IPRThread aThread, String aTopLevelPageClass, PropertyReference.I aChangeReference)
   {
      // Unlike the page-based overload, this one rejects any binding whose change type is not
      // exactly "Will" before it checks the reference.
      if (!mChangeType.equals("Will"))
         return false;

      if (isReferenceValid(aThread, aTopLevelPageClass, aChangeReference)) // This is the check
         return true;

      return false;
   }


   private boolean isReferenceValid(IPRThread aThread, String aTopLevelPageClass, PropertyReference.I aChangeReference)
   {
      // True when the page class equals the bound top-level class or descends from it, and the
      // change reference equals the materialized one. The plain string comparison comes first, so
      // the class-definition lookup through the thread's database runs only when the classes
      // differ. The reference must match exactly, so a longer change path does not pass here.
      return (mTopLevelClass.equals(aTopLevelPageClass)
         || aThread.getDatabase().getClassDef(mTopLevelClass).isAncestorOf(aTopLevelPageClass))
         && mMaterializedReference.equals(aChangeReference);
   }


   @Override
   public String getOriginalReference()
   {
      return mReference;
   }
   
   
   @Override
   public String getRelativeQualifiedReference(){
	   return mFullDesignatedPath;
   }
   
   @Override
   public String getUnmodifiedReference()
   {
	   return mUnmodifiedPath;
   }



   @Override
   public final String toString()
   {
      // Built on the first call only; every later call returns the same cached string.
      if (mStringRep == null)
         mStringRep =
            "Top-Level Class: " + mTopLevelClass + "\nFull Reference: " + mReference + "\nLeaf Class: " + mChangeClass
               + "\nLeaf Property: " + mChangeProperty;

      return mStringRep;
   }


   @Override
   public String getChangeType()
   {
      return mChangeType;
   }


   @Override
   public String getLeafChangeClass()
   {
      return mChangeClass;
   }


   @Override
   public String getLeafChangeProperty()
   {
      return mChangeProperty;
   }


   @Override
   public List getAllApplicableRules(IPRThread aThread, ClipboardPage aTopLevelPage, PropertyReference.I aChangeReference)
   {
      // Without a page there is no class to check, so the method logs at debug level and returns
      // null.
      if (aTopLevelPage == null)
      {
         if (oLog.isDebugEnabled())
            oLog.debug("No top-level page available to perform reference walk with: " + aChangeReference);

         return null;
      }

      if (isReferenceValid(aThread, aTopLevelPage.getClassName(), aChangeReference))
      {
         // A valid reference is not enough: the page's runtime declarative class must exist and
         // must consider this rule's handle, otherwise null is returned.
         RuntimeDeclarativeClass rdcClassCheck = mManager.getRuntimeClass(aThread, aTopLevelPage.getClassName());
         if ((rdcClassCheck != null) && rdcClassCheck.considersInsKey(mRule.getHandle()))
            // The collections are unmodifiable copies as constructed, so they can be safely returned.
            return mMatchingRule;
      }

      return null;
   }


   @Override
   public List<ChainingRuleDesignation> produceChainingRuleDesignations(IPRThread aThread, ClipboardPage aTopLevelPage, PropertyReference.I aChangeReference)
   {
      // Uses the same gate as getAllApplicableRules; a null there means no designations are
      // produced.
      List lstApplicableRules = getAllApplicableRules(aThread, aTopLevelPage, aChangeReference);
      if (lstApplicableRules == null)
         return null;

      String sPageContext = mRule.getPageContext();
      ChainingRuleDesignation crdMatch = null;

      // The class the designation runs against depends on the rule's page context; when the
      // context is empty, the top-level page's class is used.
      if (sPageContext.equals(""))
      {
         crdMatch = new ChainingRuleDesignation(aThread, mRule, null, aTopLevelPage.getClassName(), mManager);
      }
      else
      {
         // Will need to be materialized.
         PropertyReference.I prRulePageContext = PropertyReferencePool.get(mRule.getPageContext(), true);

         // When the change path is longer than the page context and starts with it, the prefix is
         // looked up on the top-level page, and the class of the page found there is used. For
         // example, a 1-part context and a 3-part change give subReference(1, 1). If no property
         // is present at that path, nothing is produced. If the change does not lie under the
         // context, the rule's own page context class is used instead.
         if ((aChangeReference.size() > prRulePageContext.size()) && aChangeReference.startsWith(prRulePageContext))
         {
            PropertyReference.I prPageContext = aChangeReference.subReference(1, prRulePageContext.size());
            ClipboardProperty pageContextProp = aTopLevelPage.getIfPresent(prPageContext.toString());
            if (pageContextProp == null)
               return null;

            crdMatch = new ChainingRuleDesignation(aThread, mRule, null, pageContextProp.getPageValue().getClassName(), mManager);
         }
         else
            crdMatch = new ChainingRuleDesignation(aThread, mRule, null, mRule.getPageContextClass(), mManager);
      }

      ArrayList alResult = new ArrayList();
      alResult.add(crdMatch);

      // Constraint rules add one designation, derived from crdMatch, for each further entry index;
      // a rule with 3 entries yields 3 designations: the base one plus indexes 1 and 2.
      if (mRule instanceof ConstraintRule)
      {
         ConstraintRuleImpl crSource = (ConstraintRuleImpl) mRule;
         // Constraint rules get one additional designation per further entry.
         for (int i = 1; i < crSource.getEntryCount(); i++)
         {
            alResult.add(new ChainingRuleDesignation(crdMatch, i, mManager));
         }
      }

      return alResult;
   }


	@Override
	public int estimateSize() {
		int size = 0;
		// Eleven field slots, one for each instance field declared above; the rule object itself
		// is not added, only the list's overhead for its single entry.
		size += PREngineProvider.getExec().getMemoryEstimator().getSizeOfField() * 11;
		size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mChangeClass, true, false);
		size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mChangeProperty, true, false);
		size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mChangeType, true, false);
		size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mFullDesignatedPath, true, false);
		size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mReference, true, false);
		size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mStringRep, true, false);
		size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mTopLevelClass, true, false);
		size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mUnmodifiedPath, true, false);
		// ArrayList with one entry
		size += PREngineProvider.getExec().getMemoryEstimator().getArrayListOverhead() 
					+ PREngineProvider.getExec().getMemoryEstimator().getArrayListEntryOverhead(); 
		size += PREngineProvider.getExec().getMemoryEstimator().estimatePropertyReference(
				mMaterializedReference); 

		return size;
	}


	@Override
	public PropertyReference.I getBaseContext(PropertyReference.I aChangeReference) {
		// Returns a sub-reference of the change reference whose length comes from the size
		// difference, or null when both have the same size. For a 5-part change and a 2-part bound
		// reference the call is subReference(1, 5 - 2 + 1 = 4).
		if (mMaterializedReference.size() == aChangeReference.size()) {
			return null;
		}
		// Could be a shared/reused reference so cannot mutate it.
		return aChangeReference.subReference(1, (aChangeReference.size() -
												 mMaterializedReference.size() + 1)); 
	}


	@Override
	public PropertyReference.I getMaterializedReference() {
		return mMaterializedReference;
	}
}
