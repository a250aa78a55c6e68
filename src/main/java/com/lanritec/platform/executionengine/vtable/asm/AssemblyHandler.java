package com.lanritec.platform.executionengine.vtable.asm;

import com.lanritec.belvarex.priv.generator.AssemblyParameters;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.codegeneration.ClassNameGenerationResult;
import com.lanritec.platform.codegeneration.generator.JavaCompilationResults;
import com.lanritec.platform.executionengine.vtable.containers.VirtualRuleContainer;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidate;

import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Interface definition of the handler for assembly of inidividual rules.
 */
@Deprecated
public interface AssemblyHandler
{

  /**
   * Performs the given callback inside a modified ruleset list context as defined by initialContextRS.
   * @param thread the thread on which the callback is to be run in the filtered ruleset list context
   * @param initialContextRS the initial ruleset(s) to be operated upon
   * @param callback the callback to be execution inside modified ruleset list context
   *
   * @return The result objects (if applicable) of the callable
   */
  public <T> T doWithFilteredRulesetList(IPRThread thread, RuleSetSpecification initialContextRS, Callable<T> callback) throws Exception;

  /**
   * Lookup a locally cached copy of an assembly for a previously
   * executed rule.
   *
   * @param aCurThread    The executing thread.
   * @param aStp          The Virtual Table candidate to look up.
   * @param aAspect       The aspect of the rule to look up.
   *
   * @return The assembled rule (via a generated class), or {@code null} if not found
   */
  public VirtualRuleContainer lookupForAspect(IPRThread aCurThread, VirtualTableCandidate aStp, String aAspect) throws FirstUseAssemblerException;

  /**
   * Assemble the rule and put it into a local cache.
   *
   * @param aCurThread        The executing thread.
   * @param aStp              The Virtual Table candidate to assemble.
   * @param aAspect           The aspect of the rule to assemble.
   * @param forceAssemble     {@code true} if the assembly is to be forced,
   *                          or {@code false} for the normal assembly case.
   * @return The assembled rule container, or {@code null} if the assembly could not be found.
   *
   * @throws FirstUseAssemblerException
   */
  public VirtualRuleContainer assembleForAspect(IPRThread aCurThread, VirtualTableCandidate aStp, String aAspect, boolean forceAssemble)
      throws FirstUseAssemblerException;


  /**
   * Assembles any/all aspects of the rule and put post-assembly
   * classes and durable database assembly records into the appropriate caches.
   * This method does not return a usable result; its purpose is to generate
   * and cache all definitions so that the lazy-assembly at runtime will
   * find the cache.
   */
  public void assembleOnlyAllAspects(IPRThread curThread, VirtualRuleKey aBaseKey, ClipboardPage defClip);


  /**
   * Performs the assembly only logic for a provided aspect of a provided rule.
   * The method will return the JavaCompilationResults associated with compiling.
   *
   * @param aCurThread   the executing thread
   * @param aBaseKey     the VirtualRuleKey to assemble,
   * @param defClip    the rule clipboard
   * @param aAspect      the specific aspect of the rule to assemble
   * @param aClassNameInfo the standard class name generation info for the rule under assembly
   * @return JavaCompilationResults from assembling the given aspect
   */
  public JavaCompilationResults assembleOnlyForAspect(IPRThread aCurThread, VirtualRuleKey aBaseKey, ClipboardPage defClip, String aAspect, ClassNameGenerationResult aClassNameInfo);


  /**
   * Search for a pre-assembled rule.
   *
   * @param aCurThread         Current thread where search will occur
   * @param aVtCandidate       The Virtual Table candidate to load
   * @param aRoutedTo          The aspect/routing the rule is loaded for
   * @param aRulesetListHash   Ruleset list hash to use while loading
   *
   * @return the loaded rule container, or null if not found
   */
  public VirtualRuleContainer loadForAspect(IPRThread aCurThread, VirtualTableCandidate aVtCandidate, String aRoutedTo,
                                            String aRulesetListHash) throws FirstUseAssemblerException;
  /**
   * Load overload taking precomputed class name information and assembly parameters.
   *
   * @param aCurThread                Current thread
   * @param aVtCandidate              Virtual Table candidate to load
   * @param aRoutedTo                 The aspect/routing the rule is loaded for
   * @param aRulesetListHash          Ruleset list to use while checking and loading
   * @param aClassInfoForAssembly     Assembly class name information
   * @param aAssemblyParameters       Assembly parameters used
   * @return the loaded rule container
   * @throws FirstUseAssemblerException
   */
  public VirtualRuleContainer loadForAspect(IPRThread aCurThread, VirtualTableCandidate aVtCandidate, String aRoutedTo,
                                            String aRulesetListHash, ClassNameGenerationResult aClassInfoForAssembly,
                                            AssemblyParameters aAssemblyParameters) throws FirstUseAssemblerException ;

  /**
   * Load overload that takes the raw class name inputs rather than a precomputed class name
   * result, so the class name is still to be derived from them.
   */
  public VirtualRuleContainer loadForAspect(IPRThread aCurThread, VirtualTableCandidate aVtCandidate, String aRoutedTo,
                                ClassNameInputs aClassNameInputs, AssemblyParameters aAssemblyParameters) throws FirstUseAssemblerException ;

  /**
   * Apply invalidation logic based on the given invalidation key.
   *
   * @param aKey
   */
  public void invalidate(String aKey);

  /**
   * Apply invalidation logic based on the given set of invalidation keys.
   *
   * @param aKeySet
   */
  public void invalidate(Set<String> aKeySet);

  /**
   * Assembles the given aspect of a rule from the supplied clipboard and input map, using the
   * class name information already computed by the caller. Returns the compilation results.
   */
  public JavaCompilationResults staticallyAssembleRule(
    IExecutable exec,
    VirtualRuleKey virtualRuleReference,
    StringMap aInputMap,
    String aAssemblyRoutedToAspect,
    ClipboardPage clipboard,
    ClassNameGenerationResult classNameInfo)
  throws FirstUseAssemblerException;

  /**
   * Invalidate assembly for an aspect of a rule
   */
   public int invalidateAssemblyForRule(String aAspect,
                                        VirtualRuleKey aRuleRef,
                                        IPRThread inThread)
												  								throws DatabaseException;

}
