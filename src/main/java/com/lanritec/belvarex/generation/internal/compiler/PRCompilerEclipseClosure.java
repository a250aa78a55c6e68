/*
 * Answers null to every request for a class loader, the DependencyFinder value meaning none,
 * whatever the compile produces.
 */
package com.lanritec.belvarex.generation.internal.compiler;

import com.lanritec.belvarex.exec.external.util.PRClassLoader;

/**
 * The dependency finder of a compile run on its own from the command line
 * (PRCompilerEclipse.main): no engine runs, so there is no engine class loader to put the
 * compiled classes into; they are only written out.
 */
class PRCompilerEclipseClosure implements PRCompilerPoolImpl.DependencyFinder
{
  public PRClassLoader classLoaderToInject()
  {
    return null;
  }
}
