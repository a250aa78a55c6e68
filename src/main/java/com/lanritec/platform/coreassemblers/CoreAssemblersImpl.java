/*
 * Implements the core assemblers by building a new logic-line parser on each call, and an IL rule
 * source generator that receives the given pipeline, provider and executable together with this
 * instance.
 */
package com.lanritec.platform.coreassemblers;

import com.lanritec.belvarex.generation.external.IRuleSourceGenerator;
import com.lanritec.belvarex.generation.external.PRGenProviderForModules;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.platform.codegeneration.pipeline.Pipelines;
import com.lanritec.platform.coreassemblers.internal.logicline.LogicLineParserImpl;
import com.lanritec.platform.coreassemblers.when.LogicLineParser;

public class CoreAssemblersImpl implements CoreAssemblers {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  public CoreAssemblersImpl() {
  }

  @Override
  public LogicLineParser getLogicLineParser() {
    return new LogicLineParserImpl();
  }

  @Override
  public IRuleSourceGenerator getRuleSourceGeneratorForIL( Pipelines pipeLine, PRGenProviderForModules prgenProviderForModules, IExecutable executable){
    return new ILRuleSourceGenerator(pipeLine, prgenProviderForModules,  executable, this);
  }
}
