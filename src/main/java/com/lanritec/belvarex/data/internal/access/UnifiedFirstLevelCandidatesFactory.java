/*
 * Picks and hands out the results object for first-level rule resolution, drawing instances from
 * two pooled factories and taking them back in release. A lone candidate from an array or list
 * gets only a visibility check against the ruleset list and applies-to class name. A visible one
 * is wrapped in a reused ExclusiveCandidateResult; otherwise the shared empty results is returned.
 * Any other count, and every iterator input, goes to a pooled FirstLevelCandidatesResolver that is
 * initialised, asked to resolve, and then returned itself as the results. Callers pass what they
 * got to release when done, so the object is cleared and returned to its factory. With debug
 * tracing on, the inputs and resulting candidates are written to the rule resolution trace.
 */
package com.lanritec.belvarex.data.internal.access;

import com.google.common.base.Preconditions;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.FirstLevelCandidateResults;
import com.lanritec.belvarex.data.external.access.RuleCandidate;
import com.lanritec.belvarex.data.external.access.SingleCandidateRuleCallback;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.RuleResolutionStatistics;
import com.lanritec.belvarex.priv.factory.AbstractThreadLocalObjectFactory;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Factory for the appropriate, low-level rule resolver based on the candidate type passed in.
 *
 */
public class UnifiedFirstLevelCandidatesFactory
{
  private static final String VERSION = ModuleVersion.register("$Id: UnifiedFirstLevelCandidatesFactory.java 100936 2014-08-11 16:58:25Z SampleAuthor $");

  private static final LogHelper thisLog = new LogHelper(UnifiedFirstLevelCandidatesFactory.class);
  /**
   * Shares RuleResolver's trace logger, so the debug output written here appears in the same trace
   * as the rest of rule resolution.
   */
  private static final LogHelper oRRTrace = RuleResolver.oRRTrace;

  /**
   * Pooled source of FirstLevelCandidatesResolver instances; acquire and release only add casts
   * around the base class's acquireObject and releaseObject.
   */
  static class ResolverFactory extends AbstractThreadLocalObjectFactory
  {
    ResolverFactory()
    {
      super("FirstLevelCandidatesResolver", 2, false, thisLog);
    }

    @Override
    protected Object newProduct()
    {
      return new FirstLevelCandidatesResolver();
    }

    /**
     * Called by the base factory with an instance being handed back; the resolver's own
     * clearObject empties it so the next acquire does not see state from the previous use.
     */
    @Override
    protected void clearObject(Object aBeingReturned)
    {
      ((FirstLevelCandidatesResolver)aBeingReturned).clearObject();
    }

    public FirstLevelCandidatesResolver acquire()
    {
      return (FirstLevelCandidatesResolver)acquireObject();
    }

    public void release(FirstLevelCandidatesResolver aResolver)
    {
      releaseObject(aResolver);
    }
  }

  /**
   * This is the "FirstLevelCandidateResults" object we return when there is only a single candidate
   *  for Rule Resolution.
   */
  static class ExclusiveCandidateResult<T extends RuleCandidate> implements FirstLevelCandidateResults<T>
  {
    /**
     * Since there is only one candidate, build a simple statistics object that lets us know
     * what kind of circumstance there is and (if it is property-based) the name of the property circumstance.
     */
    class SingleCandidateStatistics extends RuleResolutionStatistics
    {
      /**
       * Each getter reads the current mCandidate rather than a stored copy, so the one statistics
       * object stays correct across every init of a reused result.
       */
      @Override
      public String getCircumstanceType()
      {
        return mCandidate.getCircumstanceType().toString();
      }

      @Override
      public String getPropertyName()
      {
        return hasAnyWithPropertyCircumstance() ? mCandidate.getCircumstanceProperty() : null;
      }

      @Override
      public String getTemplateName()
      {
        // Answers only when the candidate's circumstance type is TEMPLATE, and then returns the
        // same circumstance property value that getPropertyName returns in the PROPERTY case; a
        // PROPERTY candidate gives null here.
        return hasAnyWithTemplateCircumstance() ? mCandidate.getCircumstanceProperty() : null;
      }

      @Override
      public boolean hasAnyWithPropertyCircumstance()
      {
        return mCandidate.getCircumstanceType() == CircumstanceType.PROPERTY;
      }

      @Override
      public boolean hasAnyWithTemplateCircumstance()
      {
        return mCandidate.getCircumstanceType() == CircumstanceType.TEMPLATE;
      }

      @Override
      public void setCircumstancePropertyName(String aPropertyName)
      {
        // The statistics are derived from the single candidate, so the setters throw instead of
        // recording anything.
        throw new UnsupportedOperationException();
      }

      @Override
      public void setCircumstanceTemplateName(String aTemplateName)
      {
        throw new UnsupportedOperationException();
      }

      @Override
      public void setMultipleDefinedOnClasses()
      {
        throw new UnsupportedOperationException();
      }

      @Override
      public boolean wereCandidatesDefinedOnSingleClass()
      {
        // We have exactly one candidate.  It is by definition true.
        return true;
      }
    }

    /**
     * Created once per result and kept across reuse; it reads mCandidate through the enclosing
     * instance.
     */
    private final RuleResolutionStatistics mStats = new SingleCandidateStatistics();

    private T mCandidate;


    ExclusiveCandidateResult()
    { super(); }

    /**
     * Must be called after acquire and before any getter; a freshly built or cleared result holds
     * a null candidate.
     */
    void init(T aCandidate)
    {
      mCandidate = aCandidate;
    }

    /**
     * Drops the candidate reference when the factory takes the result back, so a pooled result
     * does not keep the last candidate alive.
     */
    void clearObject()
    {
      mCandidate = null;
    }

    @Override
    public int getAcceptedCount()
    { return 1; }

    @Override
    public T getCandidate(int aIndex)
    {
      // Only index 0 passes: with size 1, an index of 1 or -1 throws IndexOutOfBoundsException.
      Preconditions.checkElementIndex(aIndex, 1);
      return mCandidate;
    }

    @Override
    public RuleResolutionStatistics getInternalStats()
    { return mStats; }

    /**
     * A new one-element list on each call, which dumpCandidates walks in the debug path.
     */
    @Override
    public Collection<T> getInternalCollection()
    { return Collections.singletonList(mCandidate); }
  }

  /**
   * Same pooling pattern as ResolverFactory, applied to the single-candidate results.
   */
  static class ExclusiveFactory extends AbstractThreadLocalObjectFactory
  {
    ExclusiveFactory()
    {
      super("ExclusiveCandidateResult", 2, false, thisLog);
    }

    @Override
    protected Object newProduct()
    {
      return new ExclusiveCandidateResult();
    }

    @Override
    protected void clearObject(Object aBeingReturned)
    {
      ((ExclusiveCandidateResult)aBeingReturned).clearObject();
    }

    public ExclusiveCandidateResult acquire()
    {
      return (ExclusiveCandidateResult)acquireObject();
    }

    public void release(ExclusiveCandidateResult aResolver)
    {
      releaseObject(aResolver);
    }
  }

  /**
   * This is the results object we return when an "empty rule resolution" happens,
   *  i.e. when the single candidate is not visible.
   */
  private static final FirstLevelCandidateResults oEmptyResults = new FirstLevelCandidateResults()
  {
    // A plain statistics object with nothing recorded, shared by every caller that receives the
    // empty results.
    private final RuleResolutionStatistics mStats = new RuleResolutionStatistics();

    @Override
    public int getAcceptedCount()
    { return 0; }

    // With an accepted count of 0 no index is valid, so every call throws.
    @Override
    public RuleCandidate getCandidate(int aIndex)
    { throw new IndexOutOfBoundsException(); }

    @Override
    public RuleResolutionStatistics getInternalStats()
    { return mStats; }

    @Override
    public Collection getInternalCollection()
    { return Collections.emptyList(); }
  };

  /**
   * Both factories are static, so every caller of this class draws from the same two factories.
   */
  private static final ExclusiveFactory oExclusiveFactory = new ExclusiveFactory();
  private static final ResolverFactory oResolverFactory = new ResolverFactory();




  /**
   * This factory method returns a resolver whose internal
   *  collection of candidates will be implicitly built as candidates are presented
   *  to the resolver.
   */
  public static <T extends RuleCandidate> FirstLevelCandidatesResolver<T> acquire(Class<T> aCandidateClass,
                                                                               EngineDatabase aDatabase,
                                                                               RulesetList aRuleSetList,
                                                                               EngineClassDefinition.I aResolveOnClass,
                                                                               boolean aAreCandidatesFiltered,
                                                                               boolean aUseVirtualPages,
                                                                               SingleCandidateRuleCallback aSingleCandidateCallback)
  {
    // Only borrows and initialises a resolver; no candidates are resolved here, the caller
    // presents them afterwards, and the resolver must still go back through release.
    if(oRRTrace.isDebugEnabled())
    {
      oRRTrace.debug(" -- using QUERY interface (filtered: %s, virtual: %s)", aAreCandidatesFiltered, aUseVirtualPages);
    }

    FirstLevelCandidatesResolver<T> resolver = null;

    resolver = oResolverFactory.acquire();
    resolver.init(aDatabase, aRuleSetList, aResolveOnClass, aAreCandidatesFiltered, aUseVirtualPages, aSingleCandidateCallback);

    return (resolver);
  }

  /**
   * Public API that lets one pass in an array.
   */
  public static <T extends RuleCandidate> FirstLevelCandidateResults<T> acquire(T[] aCandidates,
                                                                               EngineDatabase aDatabase,
                                                                               RulesetList aRuleSetList,
                                                                               EngineClassDefinition.I aResolveOnClass,
                                                                               boolean aAreCandidatesFiltered,
                                                                               boolean aUseVirtualPages,
                                                                               SingleCandidateRuleCallback aSingleCandidateCallback)
    throws DatabaseException
  {

    // Read once so the opening trace lines and the candidate dump at the end are either both
    // written or both skipped.
    final boolean debugEnabled = oRRTrace.isDebugEnabled();

    if(debugEnabled)
    {
      oRRTrace.debug("Begin Rule Resolution using RESULT interface (filtered: %s, virtual: %s)", aAreCandidatesFiltered, aUseVirtualPages);
      oRRTrace.debug(" -- against applies-to class (may be null): " + aResolveOnClass);
      oRRTrace.debug(" -- using ruleset list " + aRuleSetList);
    }

    FirstLevelCandidateResults<T> results = null;

    // Exactly one candidate skips the resolver; an empty array has length 0 and goes to the
    // resolver like any other count. The single path uses neither the database, the filter and
    // virtual-page flags, nor the callback.
    if(aCandidates.length == 1)
    {
      results = handleExclusiveCandidateCase(aCandidates[0], aRuleSetList, aResolveOnClass);
    }
    else
    {
      final FirstLevelCandidatesResolver<T> resolver = oResolverFactory.acquire();
      // The borrowed resolver is set up with this call's arguments before it resolves the
      // candidates, and the resolver object itself is what the caller receives.
      resolver.init(aDatabase, aRuleSetList, aResolveOnClass, aAreCandidatesFiltered, aUseVirtualPages, aSingleCandidateCallback);
      resolver.resolve(aCandidates);
      results = resolver;
    }

    if(debugEnabled)
    {
      dumpCandidates(results.getInternalCollection());
    }

    return (results);
  }


  /*
   * This method takes in a result list.
   */
  public static <T extends RuleCandidate> FirstLevelCandidateResults<T> acquire(final List<T> aCandidates,
                                                                               EngineDatabase aDatabase,
                                                                               RulesetList aRuleSetList,
                                                                               EngineClassDefinition.I aResolveOnClass,
                                                                               boolean aAreCandidatesFiltered,
                                                                               boolean aUseVirtualPages,
                                                                               SingleCandidateRuleCallback aSingleCandidateCallback)
    throws DatabaseException
  {
    final boolean debugEnabled = oRRTrace.isDebugEnabled();

    if(debugEnabled)
    {
      oRRTrace.debug("Begin Rule Resolution using RESULT interface (filtered: %s, virtual: %s)", aAreCandidatesFiltered, aUseVirtualPages);
      oRRTrace.debug(" -- against applies-to class (may be null): " + aResolveOnClass);
      oRRTrace.debug(" -- using ruleset list " + aRuleSetList);
    }

    FirstLevelCandidateResults<T> results = null;

    // Same split as the array overload: size 1 takes the visibility-only path, while 0 or 2 and
    // more go to the resolver.
    if(aCandidates.size() == 1)
    {
      results = handleExclusiveCandidateCase(aCandidates.get(0), aRuleSetList, aResolveOnClass);
    }
    else
    {
      final FirstLevelCandidatesResolver<T> resolver = oResolverFactory.acquire();
      resolver.init(aDatabase, aRuleSetList, aResolveOnClass, aAreCandidatesFiltered, aUseVirtualPages, aSingleCandidateCallback);
      resolver.resolve(aCandidates);
      results = resolver;
    }

    if(debugEnabled)
    {
      dumpCandidates(results.getInternalCollection());
    }

    return (results);
  }

  public static <T extends RuleCandidate> FirstLevelCandidateResults<T> acquire(final Iterator<T> aCandidates,
                                                                               EngineDatabase aDatabase,
                                                                               RulesetList aRuleSetList,
                                                                               EngineClassDefinition.I aResolveOnClass,
                                                                               boolean aAreCandidatesFiltered,
                                                                               boolean aUseVirtualPages,
                                                                               SingleCandidateRuleCallback aSingleCandidateCallback)
    throws DatabaseException
  {
    final boolean debugEnabled = oRRTrace.isDebugEnabled();

    if(debugEnabled)
    {
      oRRTrace.debug("Begin Rule Resolution using RESULT interface (filtered: %s, virtual: %s)", aAreCandidatesFiltered, aUseVirtualPages);
      oRRTrace.debug(" -- against applies-to class (may be null): " + aResolveOnClass);
      oRRTrace.debug(" -- using ruleset list " + aRuleSetList);
    }

    // An iterator's length is not known without consuming it, so this overload always uses the
    // resolver, even when it yields one candidate.
    final FirstLevelCandidatesResolver<T> resolver = oResolverFactory.acquire();
    resolver.init(aDatabase, aRuleSetList, aResolveOnClass, aAreCandidatesFiltered, aUseVirtualPages, aSingleCandidateCallback);
    resolver.resolve(aCandidates);

    if(debugEnabled)
    {
      dumpCandidates(resolver.getInternalCollection());
    }

    return (resolver);
  }

  /**
   * Returns a result to the factory it came from, chosen by its runtime type. The shared empty
   * results is neither type and is left alone, so passing it, or null, does nothing.
   */
  public static void release(FirstLevelCandidateResults aResults)
  {
    if(aResults instanceof FirstLevelCandidatesResolver)
    {
      oResolverFactory.release((FirstLevelCandidatesResolver) aResults);
    }
    else if(aResults instanceof ExclusiveCandidateResult)
    {
      oExclusiveFactory.release((ExclusiveCandidateResult) aResults);
    }
  }

  /**
   * Applies RuleResolver.isCandidateVisibleFull with the class name, or null when no applies-to
   * class is given. For example, a candidate hidden by the ruleset list yields oEmptyResults with
   * an accepted count of 0, and no pooled object is taken.
   */
  private static <T extends RuleCandidate> FirstLevelCandidateResults<T> handleExclusiveCandidateCase(T aCandidate, RulesetList aRulesetList, EngineClassDefinition.I aResolveOnClass)
  {
    if(oRRTrace.isDebugEnabled())
    {
      oRRTrace.debug(" -- Resolving exclusive candidate: " + aCandidate.toDebugString());
    }

    // Test and see if the one rule we got back is visible.
    if(RuleResolver.isCandidateVisibleFull(aCandidate, aRulesetList, aResolveOnClass != null ? aResolveOnClass.getName() : null))
    {
      // If it is, return it.
      final ExclusiveCandidateResult<T> result = oExclusiveFactory.acquire();
      // The pooled result must be filled before it is returned; release later clears it again.
      result.init(aCandidate);
      return (result);
    }

    return (oEmptyResults);
  }

  /**
   * Writes a header followed by one tab-indented line per candidate, or a single "No candidates."
   * line when the collection is empty; callers invoke it only when debug tracing is on.
   */
  private static <T extends RuleCandidate> void dumpCandidates(Collection<T> aCandidates)
  {
    Iterator<T> it = aCandidates.iterator();
    if(it.hasNext())
    {
      oRRTrace.debug("Rule Resolution Candidates: ");
      while(it.hasNext())
      {
        RuleCandidate c = it.next();
        oRRTrace.debug("\t\t" + c.toDebugString());
      }
    }
    else
    {
      oRRTrace.debug("No candidates.");
    }
  }
}
