/*
 * Binds the core assembler service, the default Parser and the logic line parser to their
 * implementations, with no scopes applied in this module.
 */
package com.lanritec.platform.modules.internal.guice;

import com.google.inject.AbstractModule;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.Parser;
import com.lanritec.platform.coreassemblers.CoreAssemblers;
import com.lanritec.platform.coreassemblers.CoreAssemblersImpl;
import com.lanritec.platform.coreassemblers.internal.logicline.LogicLineParserImpl;
import com.lanritec.platform.coreassemblers.when.LogicLineParser;
import com.lanritec.platform.coreassemblers.when.WhenParser;

public class CoreAssemblersModule extends AbstractModule
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  @Override
  protected void configure()
  {
    bind(CoreAssemblers.class).to(CoreAssemblersImpl.class);
    // This unqualified Parser key is separate from the Map<DefaultParserKey, Parser> registry in
    // CodeGenerationModule, so injecting a plain Parser yields a WhenParser.
    bind(Parser.class).to(WhenParser.class);
    bind(LogicLineParser.class).to(LogicLineParserImpl.class);
  }
}
