/*
 * Collects the CompilationResult objects of one compile run, keyed by outer class name, along with
 * the run's status code and log text, which are fixed at construction. Savers walk
 * getOuterClassNames and fetch each result by name. Adding a second result under a name already
 * present throws IllegalStateException instead of replacing the first.
 */
package com.lanritec.belvarex.generation.internal.compiler;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Set of compilation results keyed by outer class name, with the compile status and log.
 * @see com.lanritec.belvarex.generation.internal.compiler.CompilationResult
 */
public class CompilationResultSet
{
  private static final String VERSION = ModuleVersion.register("$Id: CompilationResultSet.java 28676 2012-06-04 11:23:43Z ChrisLee $");

  private final int mStatus;
  private final String mCompileLog;

	/**
	 * A HashMap, so the order in which names come back is unspecified; savers that need a stable
	 * order sort a copy of the key set.
	 */
	Map<String,CompilationResult> compilationResults = new HashMap<String,CompilationResult>();

	public CompilationResultSet(int aStatus, String aCompileLog)
	{
	  this.mCompileLog = aCompileLog;
	  this.mStatus   = aStatus;
	}

	public String getCompileLog() {
	  return mCompileLog;
	}

	public void addCompilationResult(String aOuterClassName, CompilationResult aCompilationResult)
	{
	  if (compilationResults.containsKey(aOuterClassName))
	    throw new IllegalStateException("Two compilation units mapped to the same outer class name: "+aOuterClassName);

		compilationResults.put(aOuterClassName, aCompilationResult);
	}

	public Set<String> getOuterClassNames()
	{
		return compilationResults.keySet();
	}

	public CompilationResult getCompilationResult(String aOuterClassName)
	{
		return compilationResults.get(aOuterClassName);
	}

  public int getStatus() {
    return mStatus;
  }

  /**
   * Copies the values into a new HashSet, so changing the returned set leaves this result set
   * untouched.
   */
  public Set<Object> getCompilationResults() {
    Set<Object> resultSet = new HashSet<Object>();
    resultSet.addAll(compilationResults.values());
    return resultSet;
  }
}
