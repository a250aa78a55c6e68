/*
 * Holds the Pipelines and GeneratorFactory supplied to the constructor and returns those same
 * instances from the two CodeGeneration getters, building nothing itself.
 */
package com.lanritec.platform.codegeneration;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.generator.GeneratorFactory;
import com.lanritec.platform.codegeneration.pipeline.Pipelines;

import javax.inject.Inject;

/**
 * Default {@link CodeGeneration} holding the injected pipelines and generator factory.
 */
public class CodeGenerationImpl implements CodeGeneration
{
  private static final String VERSION = ModuleVersion.register("$Id: $");

  private final GeneratorFactory generatorFactory;
   private final Pipelines pipeline;

  /**
   * An injection container supplies both collaborators; neither is null-checked, so a null shows
   * up only where a caller uses the returned value.
   */
  @Inject
    public CodeGenerationImpl(final Pipelines pipeline, final GeneratorFactory generatorFactory)
    {
      this.pipeline=pipeline;
      this.generatorFactory=generatorFactory;
    }

  @Override
  public Pipelines getFixedPipelines()
  {
    // The field named pipeline backs getFixedPipelines.
    return this.pipeline;
  }

  @Override
  public GeneratorFactory getGeneratorFactory()
  {
    return this.generatorFactory;
  }
}
