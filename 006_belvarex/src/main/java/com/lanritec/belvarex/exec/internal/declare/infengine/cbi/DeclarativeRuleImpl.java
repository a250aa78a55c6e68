/*
 * Declarative rules are split into a rule object, DeclarativeRuleImpl, and an inner data holder,
 * DeclarativeRuleImmut. Most of the outer getters cast getImmutable() to DeclarativeRuleImmut and
 * delegate to it. applyFullDefinition reads the page context, page context class, action class
 * name and purpose from the definition page. It then passes the purpose to a subclass hook, which
 * may replace it. Scope, legacy flavor, invocation mode, activity keys, When-rule keys, watch
 * references and target references are left abstract for subclasses. The declarative action is
 * created on first use by reflection from its class name, and the instance is kept.
 * isApplicableInThisContext decides, from the evaluation context reference and the top-level
 * page's class, whether the rule applies.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.DeclarativeRuleInternal;
import com.lanritec.belvarex.exec.external.util.MemoryEstimation;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.declare.DeclarativeAction;
import com.lanritec.belvarex.priv.declare.ITrackableReference;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.List;

public abstract class DeclarativeRuleImpl extends BaseRuleImpl implements DeclarativeRuleInternal
{
    public static final String COPYRIGHT = "Copyright (c) 2006  Example Corp.";
  
    public static final String VERSION = ModuleVersion.register("$Id: DeclarativeRuleImpl.java 0 2019-10-10 14:59:00Z - $");
  
    private static final LogHelper oLog = new LogHelper(DeclarativeRuleImpl.class);
    
    /**
     * Passes all arguments straight to BaseRuleImpl; the class adds no state of its own.
     */
    protected DeclarativeRuleImpl(IPRThread aThread, StringMap aDefinition, DeclarativeCacheManagerImpl aManager) throws DatabaseException
    {
      super(aThread, aDefinition, aManager);
    }

    protected boolean isApplicableInThisContext(IPRThread aThread, ClipboardPage aTopLevelPage, PropertyReference.I aEvaluationContextReference)
    {
      // The cast requires that getImmutable() returns a DeclarativeRuleImmut; any other
      // BaseRuleImmut would raise ClassCastException here and in the other delegating getters.
      return ((DeclarativeRuleImmut)getImmutable()).isApplicableInThisContext(aThread, aTopLevelPage, aEvaluationContextReference);
    }

    public int getScope()
    {
      return ((DeclarativeRuleImmut)getImmutable()).getScope();
    }
    
    public int getLegacyFlavorConst()
    {
      return ((DeclarativeRuleImmut)getImmutable()).getLegacyFlavorConst();
    }
    
    public char getLegacyInvocationMode()
    {
      return ((DeclarativeRuleImmut)getImmutable()).getLegacyInvocationMode();
    }
    
    public DeclarativeAction getDeclarativeAction(){
      return ((DeclarativeRuleImmut)getImmutable()).getDeclarativeAction();
    }
    
    public StringMap getActivityKeys(int aIndex)
    {
      return ((DeclarativeRuleImmut)getImmutable()).getActivityKeys(aIndex);
    }
    
    public StringMap getWhenRuleKeys()
    {
      return ((DeclarativeRuleImmut)getImmutable()).getWhenRuleKeys();
    }
    
    public final String getPageContext()
    {
      return ((DeclarativeRuleImmut)getImmutable()).getPageContext();
    }

    public final String getPageContextClass()
    {
      return ((DeclarativeRuleImmut)getImmutable()).getPageContextClass();
    }
    
    public String getPurpose()
    {
      return ((DeclarativeRuleImmut)getImmutable()).getPurpose();
    }
    
    protected boolean isBackwardChaining()
    {
      // There is no third chaining mode: any rule that is not forward chaining counts as backward
      // chaining.
      return !isForwardChaining();
    }
    
    public int estimateDataSize()
    {
      // Adds nothing to BaseRuleImpl's estimate; the page context, page context class and purpose
      // strings are counted in DeclarativeRuleImmut.estimateDataSize.
      int size = super.estimateDataSize();
      return size;
    }
    
    public abstract static class DeclarativeRuleImmut extends BaseRuleImpl.BaseRuleImmut implements DeclarativeRuleInternal
    {
      public static final String COPYRIGHT = "Copyright (c) 2006  Example Corp.";

      public static final String VERSION = ModuleVersion.register("$Id: DeclarativeRuleImpl.java 0 2019-10-10 14:59:00Z - $");

      private static final LogHelper oLog = new LogHelper(DeclarativeRuleImmut.class);


      /**
       * These three strings are set only in applyFullDefinition and have no setters afterwards.
       */
      private String mPageContext;
      private String mPageContextClass;
      private String mPurpose;
      
      /**
       * Fully qualified class name read from pyDeclarativeExecutionClass; createDeclarativeAction
       * loads it by reflection.
       */
      protected String mDeclarativeActionClass;
      /**
       * Null until the first successful createDeclarativeAction call, and reused after that.
       */
      private DeclarativeAction mDeclarativeAction;

      protected DeclarativeRuleImmut(BaseRuleImpl aOwningRule, IPRThread aThread, StringMap aDefinition, DeclarativeCacheManagerImpl aManager) throws DatabaseException
      {
        super(aOwningRule, aThread, aDefinition, aManager);
      }

      protected final void applyFullDefinition(BaseRuleImpl aOwningRule, ClipboardPage aDefinition) 
      {
        // The common fields are assigned before the hook runs, so applyFullImplDefinition can
        // already read them.
        mPageContext = aDefinition.getString("pyPageContext");
        mPageContextClass = aDefinition.getString("pyPageContextClass");
        mDeclarativeActionClass = aDefinition.getString("pyDeclarativeExecutionClass");
        mPurpose = aDefinition.getString("pyPurpose");
        // The hook's return value replaces the purpose read from pyPurpose; a subclass that keeps
        // the original must return aPurpose.
        mPurpose = applyFullImplDefinition(aOwningRule, aDefinition, mPurpose);
      }
      
      public abstract int getScope();

      protected abstract String applyFullImplDefinition(BaseRuleImpl aOwningRule, ClipboardPage aDefinition, String aPurpose);
      
      public abstract int getLegacyFlavorConst();
      
      public abstract char getLegacyInvocationMode();
      
      public abstract StringMap getActivityKeys(int aIndex);
      
      public abstract StringMap getWhenRuleKeys();
      
      public final String getPageContext()
      {
        return mPageContext;
      }

      public final String getPageContextClass()
      {
        return mPageContextClass;
      }
      
      public String getPurpose()
      {
        // Unlike the page context getters, the purpose is returned only after validateUse().
        validateUse();
        return mPurpose;
      }
      
      public DeclarativeAction getDeclarativeAction() {
        // Unsynchronized fast path: once the action exists it is returned without taking the lock.
        if(mDeclarativeAction != null) {
          return mDeclarativeAction;
        }
        else {
          return createDeclarativeAction();
        }
      }
      
      private synchronized DeclarativeAction createDeclarativeAction() {
        // Checked again under the lock, so concurrent first callers that all saw null create only
        // one instance.
        if(mDeclarativeAction != null) {
          return mDeclarativeAction;
        }
        try {
          @SuppressWarnings("rawtypes")
          Class declarativeActionClass;
          // A null name or a class that cannot be found fails here and is turned into a
          // DeclarativeActionInstantiationException below.
          declarativeActionClass = Class.forName(mDeclarativeActionClass);
          // The class needs an accessible no-argument constructor, and it must implement
          // DeclarativeAction; a failed cast is also caught as an Exception.
          mDeclarativeAction = (DeclarativeAction)declarativeActionClass.newInstance();
        } catch (Exception e) {
          // On failure the exception is thrown and the next call tries again.
          throw new DeclarativeActionInstantiationException(
              "Error instantiating the class: " + mDeclarativeActionClass, e);
        }
        return mDeclarativeAction;
      }
      
      
      protected abstract List<ITrackableReference> extractWatchReferencesForDeclarativeRule(BaseRuleImpl aOwningRule, IPRThread aThread, ClipboardPage aDefinition) throws DatabaseException;

      /**
       * Final bridge from the base rule's per-type extraction step to the declarative-specific
       * hook; target references use the same pattern below.
       */
      protected final List<ITrackableReference> extractWatchReferencesForRuleType(BaseRuleImpl aOwningRule, IPRThread aThread, ClipboardPage aDefinition) throws DatabaseException
      {
        return extractWatchReferencesForDeclarativeRule(aOwningRule, aThread, aDefinition);
      }

      protected abstract List extractTargetReferences(BaseRuleImpl aOwningRule, ClipboardPage aDefinition) throws DatabaseException;
      
      protected final List extractTargetReferencesForRuleType(BaseRuleImpl aOwningRule, ClipboardPage aDefinition) throws DatabaseException
      {
        return extractTargetReferences(aOwningRule, aDefinition);
      }
           
      /**
       * Returns true when the instance page has no .pyDefaultExpression.pyWhenChange property, and
       * false as soon as it is present.
       */
      public boolean metaDataNotPrePopulated(ClipboardPage aInstance)
      {
        ClipboardPropertyAPI whenChanges = (ClipboardPropertyAPI) aInstance.getIfPresent(".pyDefaultExpression.pyWhenChange");
        return whenChanges == null;
      }
      
      /**
       * Both the context test and the class test must pass. For the context test, with an empty
       * page context only top-level contexts of size 1 or less qualify. With a page context the
       * evaluation context must equal it exactly. For example, page context ".A.B" and evaluation
       * context ".X.A.B" passes the endsWith check but fails the equals test, so false is
       * returned. For the class test, the top-level class must match or descend from the
       * applies-to class, and that class's runtime entry must consider this rule's handle.
       */
      protected boolean isApplicableInThisContext(IPRThread aThread, ClipboardPage aTopLevelPage, PropertyReference.I aEvaluationContextReference)
      {
        String sPageContext = getPageContext();
        PropertyReference.I prPageContext = null;

        // An empty page context skips the suffix check and leaves prPageContext null, which
        // selects the top-level branch below.
        if (!sPageContext.equals(""))
        {
          prPageContext = PropertyReferencePool.get(sPageContext, true);
          if (!aEvaluationContextReference.endsWith(prPageContext, false))
          {
            if (oLog.isDebugEnabled())
            {
              oLog.debug("Not including "
                  + getHandle()
                  + ", as the eval context reference ("
                  + aEvaluationContextReference
                  + ") does not match the rule's page context ("
                  + prPageContext + ")");
            }
            // A context that does not even end with the rule's page context is rejected early,
            // with a debug message naming both references.
            return false;
          }
        }
      
        if ((prPageContext == null && aEvaluationContextReference.size() <= 1) 
         || (prPageContext != null && prPageContext.equals(aEvaluationContextReference)))
        {
          // The top-level page qualifies if its class equals the rule's applies-to class or the
          // applies-to class is its ancestor.
          String sTopLevelPageClass = aTopLevelPage.getClassName();
          ClassInfo ciAppliesTo = aThread.getDictionary().getClassInfo(getAppliesTo());
          if (sTopLevelPageClass.equals(getAppliesTo()) 
           || ciAppliesTo.isAncestorOf(aTopLevelPage))
          {
            // Even with a matching class, the rule applies only if the runtime class exists and
            // lists this rule's handle among its considered instance keys.
            RuntimeDeclarativeClass rdcClassCheck = mManager.getRuntimeClass(aThread, sTopLevelPageClass);
            if ((rdcClassCheck != null) && rdcClassCheck.considersInsKey(getHandle()))
            {
                return true;
            }
          }
        }
        
        return false;
      }
      
      protected boolean isBackwardChaining()
      {
        return !isForwardChaining();
      }
      
      public int estimateDataSize()
      {
        int size = super.estimateDataSize();
        MemoryEstimation estimator = PREngineProvider.getExec().getMemoryEstimator();
        // Adds three field slots for the three string fields of this class, plus an estimate of
        // each string's contents.
        size += estimator.getSizeOfField() * 3;
        size += estimator.estimateString(mPageContext, true, false);
        size += estimator.estimateString(mPageContextClass, true, false);
        size += estimator.estimateString(mPurpose, true, false);
        return size;
      }
    }
}
