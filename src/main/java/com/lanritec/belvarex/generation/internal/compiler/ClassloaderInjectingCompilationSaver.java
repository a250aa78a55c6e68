package com.lanritec.belvarex.generation.internal.compiler;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.PRClassLoader;
import com.lanritec.belvarex.internal.bootstrap.phase2.ResourceEntry;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.net.MalformedURLException;
import java.util.Map;

/**
 * The Class ClassloaderInjectingCompilationSaver is the abstract implementation of {@link CompilationSaver} used
 * to inject classes in the {@link PRClassLoader}.
 */
public abstract class ClassloaderInjectingCompilationSaver extends AbstractCompilationSaver
{
  private static final String VERSION = ModuleVersion.register("$Id: ClassloaderInjectingCompilationSaver.java 128875 2015-03-20 15:43:22Z SamTaylor $");
  private static final LogHelper oLog = new LogHelper(ClassloaderInjectingCompilationSaver.class);

  /**
   * Captured once per saver, so every class and source written or injected by this instance shares
   * one last-modified time.
   */
  protected long modifiedTime = System.currentTimeMillis();
  private PRClassLoader injectTarget;

  public ClassloaderInjectingCompilationSaver(PRClassLoader injectTarget)
  {
    this.injectTarget = injectTarget;
  }

  /**
   * Inject classes in the given {@link CompilationResultSet}.
   *
   * @return true, if everything is injected successfully
   */
  protected boolean injectClasses(CompilationResultSet aCompilationResultSet)
  {
    // Without a target nothing can be injected, and the result reports failure rather than
    // success.
    if (injectTarget == null)
      return false;

    boolean injectedAllCompilationResults = true;
    try {
      for(String outerClassName : aCompilationResultSet.getOuterClassNames())
      {
        CompilationResult compilationResult = aCompilationResultSet.getCompilationResult(outerClassName);
        // Library results and results with no class units are skipped but still make the overall
        // result false.
        if (!compilationResult.isAssembledNonLibrary() || !compilationResult.wasSuccessful()) {
          injectedAllCompilationResults = false;
          continue;
        }

        String outerClassDottedName = compilationResult.getOuterClassDottedName();
        // Every valid result is still injected after an earlier failure, and once one has failed
        // the loop logs each remaining name.
        injectedAllCompilationResults = PREngineProvider.getExec().getPRClassLoaderUtils().injectKnownClass(outerClassDottedName,
                                                                                                            getClassResourceEntryMap(compilationResult),
                                                                                                            injectTarget) &&
                                        injectedAllCompilationResults;
        if (!injectedAllCompilationResults && oLog.isDebugEnabled())
          oLog.debug("Failed to inject "+outerClassName+".");
      }

    } catch (Exception e) {
        oLog.error("Exception injecting class into classloader", e);
        injectedAllCompilationResults = false;
    }

    return injectedAllCompilationResults;
  }

  /**
   * Get the map of Resource Entries keyed by java class name of the given Compilation Result used to inject class in
   * the {@link PRClassLoader}.
   *
   * @param aCompilationResult the compilation result object
   * @return the map of resource entries
   * @throws MalformedURLException the malformed URL exception
   */
  protected abstract Map<String, ResourceEntry> getClassResourceEntryMap(CompilationResult aCompilationResult)
          throws MalformedURLException;

}
