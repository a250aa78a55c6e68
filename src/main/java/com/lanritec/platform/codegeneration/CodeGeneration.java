package com.lanritec.platform.codegeneration;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.generator.GeneratorFactory;
import com.lanritec.platform.codegeneration.pipeline.Pipelines;

/**
 * Entry point to the code generation pipelines and generators.
 */
public interface CodeGeneration
{
  /**
   * Interface constants are implicitly public static final; this one only registers the file
   * identifier.
   */
  public static final String VERSION = ModuleVersion.register("$Id:$");

 /**
  * @return The fixed predefined pipelines.
  */

  Pipelines getFixedPipelines();
 /**
  * @return The generatorFactory.
  */

  GeneratorFactory getGeneratorFactory();

}
