/*
 * Wires the code-generation services for Guice: one factory, two singleton services, and two keyed
 * registries that consumers receive as injected maps. The parser registry is keyed by a rule type
 * string paired with an Aspect, so one parser class can serve several aspects of the same rule
 * type. The optimizer registry is keyed by the rule type string alone, with one extra entry under
 * GENERIC_OPTIMIZER. Both maps are built when the injector is created, so a duplicate key makes
 * injector creation fail rather than replacing an entry.
 */
package com.lanritec.platform.modules.internal.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.MapBinder;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.CodeGeneration;
import com.lanritec.platform.codegeneration.CodeGenerationImpl;
import com.lanritec.platform.codegeneration.ast.Parser;
import com.lanritec.platform.codegeneration.generator.GeneratorFactory;
import com.lanritec.platform.codegeneration.il.internal.GeneratorFactoryImpl;
import com.lanritec.platform.codegeneration.il.internal.ast.DefaultParserKey;
import com.lanritec.platform.codegeneration.il.internal.pipeline.FixedPipelines;
import com.lanritec.platform.codegeneration.optimization.internal.DataTransformOptimizer;
import com.lanritec.platform.codegeneration.optimization.internal.DecisionTableOptimizer;
import com.lanritec.platform.codegeneration.optimization.internal.DecisionTreeOptimizer;
import com.lanritec.platform.codegeneration.optimization.internal.GenericOptimizer;
import com.lanritec.platform.codegeneration.optimization.internal.Optimizer;
import com.lanritec.platform.codegeneration.pipeline.Pipelines;
import com.lanritec.platform.coreassemblers.automation.AutomationParser;
import com.lanritec.platform.coreassemblers.datatransform.DataTransformParser;
import com.lanritec.platform.coreassemblers.decisiontable.DecisionTableParser;
import com.lanritec.platform.coreassemblers.decisiontree.DecisionTreeParser;
import com.lanritec.platform.coreassemblers.when.WhenParser;
import com.lanritec.platform.executionengine.runtime.Aspect;

public class CodeGenerationModule extends AbstractModule
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Public so that code reading the injected optimizer map can fetch the generic entry with the
   * same key that configure() registers.
   */
  public static final String GENERIC_OPTIMIZER = "*";

  @Override
  protected void configure()
  {
    // No scope is applied here, so instance sharing depends on whatever scope GeneratorFactoryImpl
    // declares on itself.
    bind(GeneratorFactory.class).to(GeneratorFactoryImpl.class);
    bind(Pipelines.class).to(FixedPipelines.class).in(Singleton.class);
    bind(CodeGeneration.class).to(CodeGenerationImpl.class).in(Singleton.class);

    // Injectable as Map<DefaultParserKey, Parser>; this map key is separate from a plain Parser
    // binding, so it does not clash with the unqualified Parser bound in CoreAssemblersModule.
    MapBinder<DefaultParserKey, Parser> parserRegistry = MapBinder.newMapBinder(binder(),
      DefaultParserKey.class, Parser.class);
    parserRegistry.addBinding(new DefaultParserKey("Rule-Obj-When", Aspect.When))
      .to(WhenParser.class);
    parserRegistry.addBinding(new DefaultParserKey("Rule-Obj-Activity", Aspect.ParamAction))
      .to(AutomationParser.class);
    parserRegistry.addBinding(new DefaultParserKey("Rule-Obj-Model", Aspect.Model))
      .to(DataTransformParser.class);
    // Decision tables and decision trees each get two entries, one for the Action aspect and one
    // for the Decision aspect, and both entries resolve to the same parser class.
    parserRegistry.addBinding(new DefaultParserKey("Rule-Declare-DecisionTable", Aspect.Action))
      .to(DecisionTableParser.class);
    parserRegistry.addBinding(new DefaultParserKey("Rule-Declare-DecisionTable", Aspect.Decision))
      .to(DecisionTableParser.class);
    parserRegistry.addBinding(new DefaultParserKey("Rule-Declare-DecisionTree", Aspect.Action))
      .to(DecisionTreeParser.class);
    parserRegistry.addBinding(new DefaultParserKey("Rule-Declare-DecisionTree", Aspect.Decision))
      .to(DecisionTreeParser.class);

    // Injectable as Map<String, Optimizer>, keyed by rule type string only, unlike the parser
    // registry, which also needs an Aspect.
    MapBinder<String, Optimizer> optimizerRegistry = MapBinder.newMapBinder(binder(), String.class,
      Optimizer.class);
    optimizerRegistry.addBinding("Rule-Declare-DecisionTable").to(DecisionTableOptimizer.class);
    optimizerRegistry.addBinding("Rule-Declare-DecisionTree").to(DecisionTreeOptimizer.class);
    optimizerRegistry.addBinding("Rule-Obj-Model").to(DataTransformOptimizer.class);
    optimizerRegistry.addBinding(GENERIC_OPTIMIZER).to(GenericOptimizer.class);
  }
}
