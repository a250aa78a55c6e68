package com.lanritec.belvarex.generation.internal.compiler;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This is a abstract implementation of {@link CompilationSaver} with common functions
 */
public abstract class AbstractCompilationSaver implements CompilationSaver {

	private static final String VERSION = ModuleVersion.register("$Id: AbstractCompilationSaver.java 186366 2016-04-07 18:20:11Z AlexMorgan $");

	/**
	 * Check whether the compilation result does not contains Libraries
	 * 
	 * @param aCompilationResultSet  Compilation results.
	 * @return true if no library result is present, or populating libraries in the database is enabled
	 */
    protected boolean compilationResultDoesNotContainLibraries(CompilationResultSet aCompilationResultSet)
    {
      // Any single library result in the set fails the check unless the engine is set to populate
      // libraries in the database; an empty set yields true.
      for(String outerClassName : aCompilationResultSet.getOuterClassNames())
      {
        CompilationResult compilationResult = aCompilationResultSet.getCompilationResult(outerClassName);
        // The engine flag is re-read for each entry, so a change during the loop affects only
        // later entries.
        if (!compilationResult.isAssembledNonLibrary()  && !PREngineProvider.getGen().getLibraryRuntime().isPopulateLibraryInDBEnabled())
          return false;
      }
      return true;
    }

}
