package com.lanritec.platform.executionengine.vtable.asm;

import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.platform.codegeneration.ClassNameGenerationResult;

/**
 * Interface for a class to assist the standard java assembler for rules in determining the fully qualified
 * name of the generated class that implements the rule (that name defines the package to use and the actual
 * filename to read).
 *
 */
@Deprecated
public interface AssemblyClassNameGenerator
{
  /**
   * The string used to separate components of the names used for assembly classes and the
   * packages they are generated into.
   */
  static final String SEPARATOR = "_";

  /**
   * The standard prefix for all generated java packages.
   */
  static final String PACKAGE_PREFIX_FOR_ASSEMBLED_JAVA = "com.belvarex.generated.";

  /**
   * The standard prefix for all generated java package paths.
   */
  static final String PACKAGE_PATH_PREFIX_FOR_ASSEMBLED_JAVA = "com\\pegarules\\generated\\";

  /**
   * Computes the class name, package and fully qualified class name for the given inputs.
   *
   * @param aInputs             details to generate the class name from.
   * @return A result object containing the resolved names.
   * @throws FirstUseAssemblerException
   *
   */
  ClassNameGenerationResult computeClassName(ClassNameInputs aInputs) throws FirstUseAssemblerException;


}
