/*
 * Turns a Virtual Rules Table candidate into a loaded executable rule container, reusing a
 * compiled class when it can and assembling one when it must. Lookups go from lookupForAspect to
 * loadContainer and fall back to assembleForAspect, which reads the rule page, runs assemble
 * (first-use assembler plus compile), checks the result, records it through the data access object
 * and loads the class. The static and assemble-only entry points share assemble but stop after
 * compiling and recording. Every load passes through loadContainer, where the dependency tracker's
 * state token decides whether a class is still current; invalidate drops classes from the class
 * loader so that this path runs again.
 */
package com.lanritec.belvarex.generation.internal.vtable.asm;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.util.PRClassLoader;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.internal.assembly.FUAManagerImpl;
import com.lanritec.belvarex.generation.internal.assembly.RulesAspect;
import com.lanritec.belvarex.generation.internal.assembly.RulesAspectCache;
import com.lanritec.belvarex.generation.internal.cache.AssemblerFunctions;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.generator.AssemblyParameters;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.codegeneration.ClassNameGenerationResult;
import com.lanritec.platform.codegeneration.generator.JavaCompilationResults;
import com.lanritec.platform.executionengine.vtable.StaleTokenException;
import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.VirtualTableDependencyTracker;
import com.lanritec.platform.executionengine.vtable.asm.AssemblyClassNameGenerator;
import com.lanritec.platform.executionengine.vtable.asm.AssemblyHandler;
import com.lanritec.platform.executionengine.vtable.asm.ClassNameInputs;
import com.lanritec.platform.executionengine.vtable.containers.RuleContainerFactory;
import com.lanritec.platform.executionengine.vtable.containers.VirtualRuleContainer;
import com.lanritec.platform.executionengine.vtable.dao.VirtualTableAssemblerDataAccess;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKeyStateToken;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidate;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Assembles the rules of the Virtual Rules Table: a rule's aspect is assembled into Java by the
 * first-use assembler of its rule type (with the table's dependency tracker, so the generated class
 * records the rules it read), named by the assembly class name generator, compiled through the
 * compiler pool and loaded through the engine's class loader; the class name is recorded in the
 * table's assembly cache (System-Vtable-Cache-Entry), where later lookups find it.
 */
public class VirtualTableAssemblyHandler implements AssemblyHandler
{
  private static final String VERSION = ModuleVersion.register("$Id: VirtualTableAssemblyHandler.java $");

  private static final LogHelper oLog = new LogHelper(VirtualTableAssemblyHandler.class);

  /** Name the assembler writes into the source until the generated class name replaces it. */
  private static final String STARTING_CLASS_NAME = "[this:is:not:a:classname]";

  private final VirtualTableConfig mConfig;
  private final PRClassLoader mClassLoader;
  private final RuleContainerFactory mContainerFactory;
  private final VirtualTableAssemblerDataAccess mDataAccess;
  /**
   * Gives each assembly a tracker keyed by the rule's pzInsKey, and on load checks a class against
   * its candidate; a stale result makes loadContainer return null.
   */
  private final VirtualTableDependencyTracker mDependencyTracker;
  private final AssemblyClassNameGenerator mClassNameGenerator;
  /**
   * Holds the assembly and compile helpers; it is given this class's log, so their messages appear
   * under this class.
   */
  private final AssemblerFunctions mFunctions = new AssemblerFunctions(oLog);

  public VirtualTableAssemblyHandler(VirtualTableConfig aConfig, PRClassLoader aClassLoader,
                                     RuleContainerFactory aContainerFactory, VirtualTableAssemblerDataAccess aDataAccess,
                                     VirtualTableDependencyTracker aDependencyTracker, AssemblyClassNameGenerator aClassNameGenerator)
  {
    mConfig = aConfig;
    mClassLoader = aClassLoader;
    mContainerFactory = aContainerFactory;
    mDataAccess = aDataAccess;
    mDependencyTracker = aDependencyTracker;
    mClassNameGenerator = aClassNameGenerator;
  }

  /**
   * Runs the callback with the requestor's ruleset list cut down to the given ruleset and those
   * below it, and puts the full list back afterwards. When the ruleset is not in the list, the
   * callback runs with the list unchanged.
   */
  public <T> T doWithFilteredRulesetList(IPRThread aThread, RuleSetSpecification aInitialContextRS, Callable<T> aCallback)
    throws Exception
  {
    IAuthorization authorization = (IAuthorization) aThread.getAuthorization();
    RulesetList original = authorization.getRuleSets();
    // The list is taken as strings so it can be cut and later written back; a requestor with no
    // ruleset list gets the callback run directly.
    List<String> entries = (original == null) ? null : (List<String>) original.toListOfStrings();
    int start = -1;
    if (entries != null && aInitialContextRS != null)
    {
      // A ruleset matches by its bare name or by its name plus a colon: for "Base" and the list
      // [App:01, Base:02, Core], "Base:02" matches at index 1, while "Baseline:01" would not.
      String prefix = aInitialContextRS.getName() + ":";
      for (int i = 0; i < entries.size(); i++)
      {
        String entry = entries.get(i);
        if (entry.equals(aInitialContextRS.getName()) || entry.startsWith(prefix))
        {
          start = i;
          break;
        }
      }
    }
    // No match, no list or no ruleset leaves nothing to restore, so the callback runs outside the
    // try block.
    if (start < 0)
    {
      return aCallback.call();
    }
    // The cut list holds the match and every entry after it, [Base:02, Core] in the example; it is
    // a new ArrayList, so it shares no storage with entries, which is kept for the restore.
    authorization.alterRuleSetList(4, new ArrayList<String>(entries.subList(start, entries.size())), false);
    try
    {
      return aCallback.call();
    }
    finally
    {
      // Runs even when the callback throws, so the requestor never keeps the shortened list; the
      // full list is written back from the saved strings.
      authorization.alterRuleSetList(4, entries, true);
    }
  }

  /**
   * The class the table's assembly cache records for the candidate's aspect, loaded; when none is
   * recorded, it cannot be loaded, or the rules it was built from have changed, the rule is
   * assembled (its first use: the candidate's aspect container upgrades through here).
   */
  public VirtualRuleContainer lookupForAspect(IPRThread aCurThread, VirtualTableCandidate aStp, String aAspect)
    throws FirstUseAssemblerException
  {
    // A recorded name whose class is missing or stale gives null from loadContainer, and the rule
    // is then assembled with force. A null from this method therefore comes only when the
    // candidate has no rule page.
    String className = mDataAccess.lookupClassName(aCurThread, aStp, aAspect);
    VirtualRuleContainer container = className == null ? null : loadContainer(aCurThread, aStp, aAspect, className);
    return container != null ? container : assembleForAspect(aCurThread, aStp, aAspect, true);
  }

  /**
   * Unless forced, a class recorded in the assembly cache is used; otherwise the candidate's rule
   * is assembled, compiled, recorded and loaded.
   */
  public VirtualRuleContainer assembleForAspect(IPRThread aCurThread, VirtualTableCandidate aStp, String aAspect, boolean forceAssemble)
    throws FirstUseAssemblerException
  {
    // Without force, lookupForAspect is tried first, and it already assembles with force when
    // nothing usable is recorded. The code below then runs only when that lookup returned null.
    if (!forceAssemble)
    {
      VirtualRuleContainer found = lookupForAspect(aCurThread, aStp, aAspect);
      if (found != null)
      {
        return found;
      }
    }
    // The candidate reads its rule page from the engine database; with no page there is nothing to
    // assemble, and null is returned instead of an exception.
    ClipboardPage definition = aStp.getPage((EngineDatabase) aCurThread.getDatabase());
    if (definition == null)
    {
      return null;
    }
    JavaCompilationResults results = assemble(aCurThread, definition, aAspect, null);
    // A failed compile throws here, so nothing is recorded in the cache for it.
    checkCompiled(results, definition);
    // The cache record is written before the load, so a later lookupForAspect finds the class name
    // even if this load fails.
    mDataAccess.saveAssemblyToCache(aCurThread, definition, aAspect, results);
    VirtualRuleContainer container = loadContainer(aCurThread, aStp, aAspect, results.getClassName());
    // The class was just compiled, so a null here (class missing or stale right away) is reported
    // as an error instead of starting another assembly.
    if (container == null)
    {
      throw new FirstUseAssemblerException("Assembled class " + results.getClassName() + " of " + aStp.getHandle() + " could not be loaded");
    }
    return container;
  }

  /**
   * Assembles every aspect of the rule's class; an aspect that fails is logged and the others go
   * on.
   */
  public void assembleOnlyAllAspects(IPRThread aCurThread, VirtualRuleKey aBaseKey, ClipboardPage aDefClip)
  {
    List<String> aspects;
    try
    {
      // The aspects come from the rule's class definition; when they cannot be found, nothing is
      // assembled and the failure is only logged.
      aspects = PREngineProvider.getGen().getAspectsForClass(aCurThread, aBaseKey.getObjClassDefinition());
    }
    catch (FirstUseAssemblerException e)
    {
      oLog.error("No aspects found for " + aBaseKey.getObjClass(), e);
      return;
    }
    for (String aspect : aspects)
    {
      JavaCompilationResults results = assembleOnlyForAspect(aCurThread, aBaseKey, aDefClip, aspect, null);
      // Null results mean the assembler threw, which assembleOnlyForAspect has already logged; a
      // non-success status means the compile failed, and its messages, if any, are added to the
      // log entry.
      if (results == null || !results.is(JavaCompilationResults.JavaCompilationStatus.SUCCESS))
      {
        oLog.error("Assembly of aspect " + aspect + " of " + aDefClip.getString("pzInsKey") + " failed"
          + (results == null ? "" : ": " + results.getMessages().orElse("")));
      }
    }
  }

  /**
   * Assembles and compiles one aspect of the rule (under the given class name when one is given)
   * and records a successful compile in the assembly cache; null when the assembler fails.
   */
  public JavaCompilationResults assembleOnlyForAspect(IPRThread aCurThread, VirtualRuleKey aBaseKey, ClipboardPage aDefClip,
                                                      String aAspect, ClassNameGenerationResult aClassNameInfo)
  {
    try
    {
      JavaCompilationResults results = assemble(aCurThread, aDefClip, aAspect, aClassNameInfo);
      // Only a successful compile is recorded; a failed one is still returned, without an
      // exception, so the caller can read its messages.
      if (results.is(JavaCompilationResults.JavaCompilationStatus.SUCCESS))
      {
        mDataAccess.saveAssemblyToCache(aCurThread, aDefClip, aAspect, results);
      }
      return results;
    }
    catch (FirstUseAssemblerException e)
    {
      // Assembler errors become a null result instead of an exception, so that batch callers such
      // as assembleOnlyAllAspects can go on to the next aspect.
      oLog.error("Assembly of aspect " + aAspect + " of " + aDefClip.getString("pzInsKey") + " failed", e);
      return null;
    }
  }

  /**
   * Loads the pre-assembled class of the given name; null when it cannot be loaded.
   */
  public VirtualRuleContainer loadForAspect(IPRThread aCurThread, VirtualTableCandidate aVtCandidate, String aRoutedTo,
                                            String aClassName) throws FirstUseAssemblerException
  {
    // Nothing is assembled here: a missing or stale class gives null, while a class that is not
    // generated Java, or whose container cannot be made, throws.
    return loadContainer(aCurThread, aVtCandidate, aRoutedTo, aClassName);
  }

  /**
   * Loads the class the name information gives; when there is none yet, the candidate's rule (for
   * these assembly parameters) is assembled and compiled under that name and then loaded.
   */
  public VirtualRuleContainer loadForAspect(IPRThread aCurThread, VirtualTableCandidate aVtCandidate, String aRoutedTo,
                                            String aRulesetListHash, ClassNameGenerationResult aClassInfoForAssembly,
                                            AssemblyParameters aAssemblyParameters) throws FirstUseAssemblerException
  {
    // The name from the class information is tried first, so a class compiled earlier under that
    // same name is reused.
    VirtualRuleContainer container = loadContainer(aCurThread, aVtCandidate, aRoutedTo, aClassInfoForAssembly.getFullyQualifiedClassName());
    if (container != null)
    {
      return container;
    }
    // The page is read with these assembly parameters; with no page the result is null.
    ClipboardPage definition = aVtCandidate.getPage((EngineDatabase) aCurThread.getDatabase(), aAssemblyParameters);
    if (definition == null)
    {
      return null;
    }
    // The compile uses the given class name information. Unlike in assembleForAspect, nothing is
    // written to the assembly cache here, and the class is loaded by the name the compile reports.
    JavaCompilationResults results = assemble(aCurThread, definition, aRoutedTo, aClassInfoForAssembly);
    checkCompiled(results, definition);
    return loadContainer(aCurThread, aVtCandidate, aRoutedTo, results.getClassName());
  }

  /**
   * As the overload above, the class name computed from the inputs.
   */
  public VirtualRuleContainer loadForAspect(IPRThread aCurThread, VirtualTableCandidate aVtCandidate, String aRoutedTo,
                                            ClassNameInputs aClassNameInputs, AssemblyParameters aAssemblyParameters)
    throws FirstUseAssemblerException
  {
    // The generator turns the inputs into class name information; the ruleset list hash is passed
    // as null.
    ClassNameGenerationResult classInfo = mClassNameGenerator.computeClassName(aClassNameInputs);
    return loadForAspect(aCurThread, aVtCandidate, aRoutedTo, null, classInfo, aAssemblyParameters);
  }

  /**
   * The key is a generated class name: the class loader drops the class, so its next use loads
   * or assembles it again.
   */
  public void invalidate(String aKey)
  {
    // A null key is ignored, so the set overload can pass every key straight through.
    if (aKey != null)
    {
      mClassLoader.invalidate(aKey);
    }
  }

  public void invalidate(Set<String> aKeySet)
  {
    for (String key : aKeySet)
    {
      invalidate(key);
    }
  }

  /**
   * Assembles and compiles the aspect of the rule given by its page, or by the keys when no page
   * is given, under the computed class name, and records a successful compile.
   */
  public JavaCompilationResults staticallyAssembleRule(IExecutable exec, VirtualRuleKey virtualRuleReference, StringMap aInputMap,
                                                       String aAssemblyRoutedToAspect, ClipboardPage clipboard,
                                                       ClassNameGenerationResult classNameInfo)
    throws FirstUseAssemblerException
  {
    IPRThread thread = (IPRThread) exec.getThread();
    ClipboardPage definition = clipboard;
    // A given page is used as it is; otherwise the rule is opened from the key map, and both a
    // database error and a missing rule become FirstUseAssemblerException.
    if (definition == null)
    {
      try
      {
        definition = thread.getDatabase().open(aInputMap, false);
      }
      catch (DatabaseException e)
      {
        throw new FirstUseAssemblerException("Unable to open the rule " + aInputMap + " for static assembly", e);
      }
      if (definition == null)
      {
        throw new FirstUseAssemblerException("Rule " + aInputMap + " not found for static assembly");
      }
    }
    JavaCompilationResults results = assemble(thread, definition, aAssemblyRoutedToAspect, classNameInfo);
    // Only a successful compile is recorded; the results are returned in either case, so the
    // caller sees the compile messages.
    if (results.is(JavaCompilationResults.JavaCompilationStatus.SUCCESS))
    {
      mDataAccess.saveAssemblyToCache(thread, definition, aAssemblyRoutedToAspect, results);
    }
    return results;
  }

  /**
   * Deletes the assembly cache records of the rule (the first argument is the rule's handle, as
   * the client helper passes it); returns how many were deleted.
   */
  public int invalidateAssemblyForRule(String aRuleHandle, VirtualRuleKey aRuleRef, IPRThread inThread) throws DatabaseException
  {
    // The deletion is keyed by the handle alone; the count is whatever the data access object
    // returns.
    return mDataAccess.deleteCacheForRule(aRuleHandle, inThread);
  }

  /**
   * Assembles the rule page's aspect with the assembler of its rule type and compiles the source.
   */
  private JavaCompilationResults assemble(IPRThread aThread, ClipboardPage aDefinition, String aAspect,
                                          ClassNameGenerationResult aClassNameInfo) throws FirstUseAssemblerException
  {
    // A thread with no context gets the session's initial executable, and it is stored on the
    // thread so later assemblies on that thread reuse it.
    IExecutable executable = aThread.retrieveContext();
    if (executable == null)
    {
      executable = PREngineProvider.getSession().getInitialExecutable(aThread);
      aThread.updateContext(executable);
    }
    String objClass = aDefinition.getString("pxObjClass");
    // The assembler is chosen by the rule's own class (pxObjClass); an unknown class stops
    // assembly with the FUAManager-BadKeyObjClass message.
    EngineClassDefinition.I classDef = PREngineProvider.getData().getClass(objClass);
    if (classDef == null)
    {
      throw new FirstUseAssemblerException("FUAManager-BadKeyObjClass\t" + objClass);
    }
    // The aspect, the assembler and its keys all come from the page. The dependency tracker is
    // attached before assembleRule runs, so the rules read during assembly are tracked under this
    // rule's pzInsKey.
    RulesAspect rulesAspect = RulesAspectCache.getAspect(aThread, classDef, aAspect);
    Assembler fua = FUAManagerImpl.getFUAInstance(null, classDef, rulesAspect, aDefinition);
    fua.setKeys(aDefinition);
    fua.getManager().setDependencyTracker(mDependencyTracker.createDependencyTracker(aDefinition.getString("pzInsKey")));

    // Rules of inheriting types are assembled for the class they apply to, on a step page of it.
    String primaryClass = classDef.usesInheritance() ? aDefinition.getString("pyClassName") : null;
    // An empty pyClassName counts as none, so finishCtor and the step page handling see null
    // instead of an empty class.
    if (primaryClass != null && primaryClass.length() == 0)
    {
      primaryClass = null;
    }
    fua.finishCtor(executable, primaryClass);
    if (primaryClass != null)
    {
      // The step page is pushed only after finishCtor has been given the primary class, and only
      // when there is one.
      fua.pushStepPage(fua.getPageForAssembly(), false);
    }

    // The buffer, with a capacity of 102400, comes from a shared factory and goes back in the
    // finally block even when assembly or compile throws, so it must not be used after this method
    // returns.
    StringBuffer code = StringBufferFactory.acquire(102400);
    try
    {
      // The compile uses the name held in the manager's mJavaName, read once assembleRule has
      // returned, together with the file name that assembleRule gave back.
      String hackableFileName = mFunctions.assembleRule(executable, fua, STARTING_CLASS_NAME, code, null, null, null, aClassNameInfo);
      String className = ((FUAManagerImpl) fua.getManager()).mJavaName;
      return mFunctions.writeJavaFileAndCompileForResults(className, code, hackableFileName, aThread, fua.isTransientRuleImpl());
    }
    finally
    {
      StringBufferFactory.release(code);
    }
  }

  private static void checkCompiled(JavaCompilationResults aResults, ClipboardPage aDefinition) throws FirstUseAssemblerException
  {
    // Any status other than SUCCESS throws with the FUACache-FailAssembly message, the rule's
    // pzInsKey and the compile messages, or "compilation failed" when there are none.
    if (!aResults.is(JavaCompilationResults.JavaCompilationStatus.SUCCESS))
    {
      throw new FirstUseAssemblerException("FUACache-FailAssembly\t" + aDefinition.getString("pzInsKey") + "\t"
        + aResults.getMessages().orElse("compilation failed"));
    }
  }

  /**
   * Loads the class and makes the executable container of the candidate's aspect with the state
   * token of the rules the class was built from; null when the class cannot be loaded or those
   * rules have changed (the dependency tracker then invalidates the table's entry).
   */
  private VirtualRuleContainer loadContainer(IPRThread aThread, VirtualTableCandidate aCandidate, String aAspect, String aClassName)
    throws FirstUseAssemblerException
  {
    Class<?> loaded;
    try
    {
      // A class the loader cannot find gives null, logged only at debug level, so that callers can
      // assemble it instead.
      loaded = mClassLoader.loadClass(aClassName);
    }
    catch (ClassNotFoundException e)
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug("Assembled class " + aClassName + " of " + aCandidate.getHandle() + " is not available");
      }
      return null;
    }
    // A loaded class that is not a GeneratedJava subtype is an error, not a reason to assemble
    // again; this check makes the cast on the next line hold.
    if (!GeneratedJava.class.isAssignableFrom(loaded))
    {
      throw new FirstUseAssemblerException("Class " + aClassName + " is no generated rule class");
    }
    Class<GeneratedJava> ruleClass = (Class<GeneratedJava>) loaded;
    VirtualRuleKeyStateToken token;
    try
    {
      // The tracker checks the class against the candidate and returns the token the container is
      // built with; a StaleTokenException gives null, as a missing class does.
      token = mDependencyTracker.checkStateToken(aThread, ruleClass, aCandidate, this);
    }
    catch (StaleTokenException e)
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug("Assembled class " + aClassName + " of " + aCandidate.getHandle() + " is stale");
      }
      return null;
    }
    try
    {
      // Any failure to build the container is wrapped as FirstUseAssemblerException, with the
      // class name in its message.
      return mContainerFactory.createExecutableContainer(aAspect, ruleClass, token, false, aCandidate);
    }
    catch (Exception e)
    {
      throw new FirstUseAssemblerException("Unable to make the rule container of " + aClassName, e);
    }
  }
}
