/*
 * Wraps a declarative rule so that its getters and the context check read from an immutable inner
 * part, DeclarativeRuleImmut, obtained through getImmutable(). When the full definition is
 * applied, the inner part reads the page context, page context class, action class name and
 * purpose from the rule definition page, then lets subclasses adjust the purpose. The base-class
 * hooks for watch and target references are sealed and forwarded to declarative-specific abstract
 * methods. The action object is built from its class name on first request and then reused.
 * isApplicableInThisContext decides whether the rule applies by checking, in order, page context,
 * page class and the runtime class of the top-level page.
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

/**
 * Keeps almost no state of its own; each getter casts getImmutable() to DeclarativeRuleImmut, so a
 * non-declarative immutable part fails with ClassCastException.
 */
public abstract class DeclarativeRuleImpl
    extends BaseRuleImpl
    implements DeclarativeRuleInternal
{
  /**
   * Registered with ModuleVersion when the class loads.
   */
  private static final String VERSION = ModuleVersion.register(
      "$Id: DeclarativeRuleImpl.java 172964 2016-01-28 09:22:26Z SarathVakacharla $");
  private static final LogHelper oLog =
      new LogHelper(DeclarativeRuleImpl.class);

  /**
   * Passes its arguments unchanged to BaseRuleImpl.
   */
  protected DeclarativeRuleImpl( final IPRThread aThread, final StringMap aDefinition,
    final DeclarativeCacheManagerImpl aManager )
    throws DatabaseException
  {
    super( aThread, aDefinition, aManager );
  }

  
  protected boolean isApplicableInThisContext( IPRThread aThread
                                             , ClipboardPage aTopLevelPage 
                                             , PropertyReference.I aEvaluationContextReference
                                             )
  {
    // The inner part does the page-context, page-class and runtime-class checks; this only
    // forwards.
    return ((DeclarativeRuleImmut)getImmutable()).isApplicableInThisContext(aThread, aTopLevelPage, aEvaluationContextReference);
  }
  
  
  @Override
  public int getScope()
  {
    return ((DeclarativeRuleImmut)getImmutable()).getScope();
  }
  

  public int getLegacyFlavorConst()
  {
    return((DeclarativeRuleImmut)getImmutable()).getLegacyFlavorConst();
  }
  

  public char getLegacyInvocationMode()
  {
    return((DeclarativeRuleImmut)getImmutable()).getLegacyInvocationMode();
  }
  

  /**
   * Return the DeclarativeAction implementation, instantiating if necessary.
   */
  @Override
  public DeclarativeAction getDeclarativeAction()
  {
    return((DeclarativeRuleImmut)getImmutable()).getDeclarativeAction();
  }
  
  
  @Override
  public StringMap getActivityKeys( int aIndex )
  {
    return((DeclarativeRuleImmut)getImmutable()).getActivityKeys(aIndex);
  }
  

  public StringMap getWhenRuleKeys()
  {
    return((DeclarativeRuleImmut)getImmutable()).getWhenRuleKeys();
  }
  

  public final String getPageContext()
  {
    return((DeclarativeRuleImmut)getImmutable()).getPageContext();
  }
  

  public final String getPageContextClass()
  {
    return((DeclarativeRuleImmut)getImmutable()).getPageContextClass();
  }
  

  @Override
  public String getPurpose()
  {
    return((DeclarativeRuleImmut)getImmutable()).getPurpose();
  }

  
  
  /**
   * Backward chaining is defined as "not forward chaining", so exactly one of the two holds for
   * any rule.
   */
  protected boolean isBackwardChaining()
  {
    return !isForwardChaining();
  }


  @Override
  public int estimateDataSize()
  {
    // Only the base size is counted here; this method does not count the page context, page
    // context class and purpose strings, which DeclarativeRuleImmut.estimateDataSize counts on its
    // side.
    int size = super.estimateDataSize();

    //
    // Make no attempt to account for referenced rules.
    //

    return size;
  }

  /**
   * Immutable part of the DeclarativeRule.
   */
  public static abstract class DeclarativeRuleImmut
      extends BaseRuleImpl.BaseRuleImmut
      implements DeclarativeRuleInternal
  {
    private static final String VERSION = ModuleVersion.register(
        "$Id: DeclarativeRuleImpl.java 172964 2016-01-28 09:22:26Z SarathVakacharla $");
    private static final LogHelper oLog =
        new LogHelper( DeclarativeRuleImmut.class );

    /**
     * These three strings are filled only by applyFullDefinition and stay null until it runs.
     */
    private String mPageContext;
    private String mPageContextClass;
    private String mPurpose;
    /**
     * Protected so subclasses can read it; it must be a class name that Class.forName can load.
     */
    protected String mDeclarativeActionClass;

    // Lazily created instance of mDeclarativeActionClass
    private DeclarativeAction mDeclarativeAction;

    protected DeclarativeRuleImmut( final BaseRuleImpl aOwningRule, final IPRThread  aThread,
      final StringMap aDefinition,
      final DeclarativeCacheManagerImpl aManager )
      throws DatabaseException
    {
      super( aOwningRule, aThread, aDefinition, aManager );
    }
    
    @Override
    protected final void applyFullDefinition( BaseRuleImpl aOwningRule, ClipboardPage aDefinition )
    {
      // Each value comes from the definition page in a fixed order, and purpose is read last
      // because the subclass hook receives it.
      mPageContext = aDefinition.getString("pyPageContext");
      mPageContextClass = aDefinition.getString("pyPageContextClass");
      mDeclarativeActionClass = aDefinition.getString("pyDeclarativeExecutionClass");
      mPurpose = aDefinition.getString("pyPurpose");

      // The hook's return value replaces the stored purpose; for example, a hook that returns its
      // argument leaves the pyPurpose value unchanged.
      mPurpose = applyFullImplDefinition(aOwningRule, aDefinition, mPurpose);
    }
    @Override
    public abstract int getScope();
    // allows subclasses to define additional stuff
    protected abstract String applyFullImplDefinition( BaseRuleImpl aOwningRule, ClipboardPage aDefinition, String aPurpose );
    public abstract int getLegacyFlavorConst();
    public abstract char getLegacyInvocationMode();
    /**
     * Get the keys for a rule given the index.
     * @param anIndex - the instance index for the activity in the set.
     * @return the rule set keys for the index.
     */
    @Override
    public abstract StringMap getActivityKeys( int anIndex );
    public abstract StringMap getWhenRuleKeys();
    public final String getPageContext()
    {
      return mPageContext;
    }
    public final String getPageContextClass()
    {
      return mPageContextClass;
    }
    @Override
    public String getPurpose()
    {
      // Unlike the page-context getters, purpose access goes through validateUse first.
      validateUse();
      return mPurpose;
    }
    /**
     * Return the DeclarativeAction implementation, instantiating if necessary.
     */
    @Override
    public DeclarativeAction getDeclarativeAction()
    {
      // Once the action exists, this path returns it without taking the lock.
      if (mDeclarativeAction != null)
        return mDeclarativeAction;

      return createDeclarativeAction();
    }
    
    /**
     * Instantiates the declarative action class under lock, rechecking the field first.
     * 
     * @return the declarative action; throws DeclarativeActionInstantiationException if it could
     *         not be instantiated
     */
    private synchronized DeclarativeAction createDeclarativeAction()
    {
      // Rechecked under the lock, so when two threads race past the first check, the second sees
      // the instance made by the first and no second one is created.
      if (mDeclarativeAction != null)
        return mDeclarativeAction;
      try {
        // Any failure leaves the field null and is thrown, so the next call tries again.
        Class declarativeActionClass = Class.forName( mDeclarativeActionClass );
        // Needs a no-argument constructor; a class that is not a DeclarativeAction fails the cast
        // here, and that error is caught and wrapped below.
        mDeclarativeAction = (DeclarativeAction)declarativeActionClass.newInstance();
      }
      catch (Exception e) {
        // Every exception, including a null class name passed to Class.forName, is reported with
        // the class name attached.
        throw new DeclarativeActionInstantiationException(
            "Error instantiating the class: " + mDeclarativeActionClass, e );
      }
      
      return mDeclarativeAction;
    }
    
    
    
    
    
    /**
     * Subclasses implement this one, because extractWatchReferencesForRuleType below is final.
     */
    protected abstract List<ITrackableReference> extractWatchReferencesForDeclarativeRule( BaseRuleImpl aOwningRule, IPRThread aThread,
        ClipboardPage aDefinition )
        throws DatabaseException;

    @Override
    protected final List<ITrackableReference> extractWatchReferencesForRuleType( BaseRuleImpl aOwningRule, IPRThread aThread,
        ClipboardPage aDefinition )
        throws DatabaseException
    {
      // Final, so the base rule always reaches the declarative subclass through this single route.
      return extractWatchReferencesForDeclarativeRule(aOwningRule, aThread, aDefinition);
    }

    
    
    /**
     * 
     * Create a List of Target References.
     * 
     * 
     * @param owningRule
     * @param aDefinition 
     */
    protected abstract List extractTargetReferences( BaseRuleImpl owningRule, ClipboardPage aDefinition )
    throws DatabaseException;;

    /*
     * 
     * Implementation of the abstract method for extracting the references
     * for targets. 
     */
    @Override
    protected final List extractTargetReferencesForRuleType( BaseRuleImpl owningRule, ClipboardPage aDefinition )
    throws DatabaseException
    {
      // Final, forwarding the base target-reference hook to the subclass's
      // extractTargetReferences.
      return extractTargetReferences(owningRule, aDefinition);
    }
    
    /**
     * Returns true when the instance has no when-change list on its default expression.
     * 
     * @param aInstance
     */
    public boolean metaDataNotPrePopulated(ClipboardPage aInstance) {
      // Looks up the when-change list on the instance's default expression; only an absent value
      // counts, so a list that is present but empty returns false.
      ClipboardPropertyAPI whenChanges = (ClipboardPropertyAPI)aInstance.getIfPresent(".pyDefaultExpression.pyWhenChange");
      return whenChanges == null;
    }
    
    
    /**
     * 
     * @param aThread
     * @param aTopLevelPage
     * @param aEvaluationContextReference
     */
   protected boolean isApplicableInThisContext( IPRThread aThread
                                              , ClipboardPage aTopLevelPage
                                              , PropertyReference.I aEvaluationContextReference
                                              )
   {
     // Check page context of Declarative Rule against page path
     String sPageContext = getPageContext();
     PropertyReference.I prPageContext = null;
     // An empty page context skips the suffix test and leaves prPageContext null for the next
     // check.
     if ( !sPageContext.equals("") ) {
       prPageContext = PropertyReferencePool.get(sPageContext, true);
       // The evaluation path must end with the rule's page context, or the rule is dropped with a
       // debug message.
       if ( !aEvaluationContextReference.endsWith(prPageContext, false) ) {
         if (oLog.isDebugEnabled()) {
           oLog.debug("Not including " + getHandle() + ", as the eval context reference (" + aEvaluationContextReference + ") does not match the rule's page context (" + prPageContext + ")");
         }
         return(false);
       }
     }

     // Check allowable combos of page context and page path
     if ( ( prPageContext != null && !prPageContext.equals( aEvaluationContextReference ) ) ||
          ( prPageContext == null && aEvaluationContextReference.size() > 1 )
        )
     {
       // With a page context, the path must equal it exactly; a path like .X.A against .A passes
       // the suffix test but fails here. Without a page context, any path longer than one element
       // is rejected.
       return false;
     }

     // Check Declarative Rule applies to page class
     String sTopLevelPageClass = aTopLevelPage.getClassName();
     ClassInfo ciAppliesTo = aThread.getDictionary().getClassInfo( getAppliesTo() );
     // The rule applies when its applies-to class is the page's class itself or an ancestor of the
     // page.
     if ( !( sTopLevelPageClass.equals( getAppliesTo() ) || ciAppliesTo.isAncestorOf( aTopLevelPage ) ) ) {
       return false;
     }
     
     // Ensure that the Declarative Rule is considered by the runtime class of the top level page.

     RuntimeDeclarativeClass rdcClassCheck = mManager.getRuntimeClass( aThread, sTopLevelPageClass );
     // A missing runtime class, or one that does not consider this rule's handle, rejects the
     // rule.
     if ( rdcClassCheck == null || !rdcClassCheck.considersInsKey(getHandle()) ) {
       return false;
     }

     return true;
   }
   
   
    protected boolean isBackwardChaining()
    {
      // Same negation as the outer wrapper's version.
      return !isForwardChaining();
    }
    
 
    @Override
    public int estimateDataSize()
    {
      int size = super.estimateDataSize();
      // Each of the three strings adds one field slot plus its string estimate to the base size.
      MemoryEstimation estimator = PREngineProvider.getExec().getMemoryEstimator();

      // PageContext
      size += estimator.getSizeOfField();
      size += estimator.estimateString(mPageContext, true, false);
      // PageContextClass
      size += estimator.getSizeOfField();
      size += estimator.estimateString(mPageContextClass, true, false);
      // Purpose
      size += estimator.getSizeOfField();
      size += estimator.estimateString(mPurpose, true, false);

      // The action instance and the action class name are not included in this total.
      return size;
    }
  }
  
}
