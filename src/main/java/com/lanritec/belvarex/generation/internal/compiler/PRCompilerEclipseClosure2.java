/*
 * Captures every argument of one compile when built, and when run passes them unchanged and in the
 * same order to the compiler's _compile_privact.
 */
package com.lanritec.belvarex.generation.internal.compiler;

import java.security.PrivilegedAction;
import java.util.List;

/**
 * Runs a compile of PRCompilerEclipse with the permissions of the compiler's own code, when a
 * security manager is installed; the result is the compile's status.
 */
class PRCompilerEclipseClosure2 implements PrivilegedAction
{
  private final PRCompilerEclipse mCompiler;
  private final List mOptions;
  private final List mCompilationUnits;
  /**
   * The buffer is held by reference, not copied, so whatever the compile writes into it is seen by
   * the caller who passed it in.
   */
  private final StringBuffer mLogContent;
  private final String mLogFile;
  private final boolean mWriteSource;
  private final boolean mIsForSyntaxChecks;

  PRCompilerEclipseClosure2(PRCompilerEclipse aCompiler, List aOptions, List aCompilationUnits, StringBuffer aLogContent,
    String aLogFile, boolean aWriteSource, boolean aIsForSyntaxChecks)
  {
    mCompiler = aCompiler;
    mOptions = aOptions;
    mCompilationUnits = aCompilationUnits;
    mLogContent = aLogContent;
    mLogFile = aLogFile;
    mWriteSource = aWriteSource;
    mIsForSyntaxChecks = aIsForSyntaxChecks;
  }

  public Object run()
  {
    // The int status is boxed because run must return an Object, so whoever receives the action's
    // result gets an Integer.
    return Integer.valueOf(mCompiler._compile_privact(mOptions, mCompilationUnits, mLogContent, mLogFile, mWriteSource, mIsForSyntaxChecks));
  }
}
