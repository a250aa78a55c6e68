/*
 * Adapts a PRGenProvider to the module-facing interface: aspect lookup and compilation go to the
 * wrapped provider, namespace fixing goes to NameSpace, and each adapter factory request creates a
 * new ILELBridgeFactory.
 */
package com.lanritec.belvarex.generation.internal;

import com.lanritec.belvarex.generation.external.PRGenProvider;
import com.lanritec.belvarex.generation.external.PRGenProviderForModules;
import com.lanritec.belvarex.generation.internal.assembly.ILELBridgeFactory;
import com.lanritec.belvarex.generation.internal.assembly.NameSpace;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.platform.codegeneration.generator.JavaCompilationResults;
import com.lanritec.platform.codegeneration.pipeline.LegacyAdapterFactory;

import java.util.List;

/**
 * Implements PRGenProviderForModules.
 */
public class PRGenProviderForModulesImpl implements PRGenProviderForModules
{
  
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final PRGenProvider genProvider;

  public PRGenProviderForModulesImpl(PRGenProvider genProvider)
  {
    this.genProvider = genProvider;
  }

  @Override
  public String fixNamespaceCharacters(String str)
  {
    return NameSpace.fixCharacters(str);
  }

  @Override
  public List<String> getAspectsForClass(PRThread aThread, ClassDefinition acd)
          throws FirstUseAssemblerException
  {
    // Any FirstUseAssemblerException from the wrapped provider passes through unchanged.
    return genProvider.getAspectsForClass(aThread, acd);
  }

  @Override
  public LegacyAdapterFactory createLegacyAdapterFactory()
  {
    // A new factory is created on each call; none is cached.
    return new ILELBridgeFactory();
  }

  @Override
  public JavaCompilationResults getCompilationResult
          (String classname
          ,String genjava
          ,PRThread thread
          ,boolean runtime)
  {
    // The cast requires the provider given to the constructor to be a PRGenProviderImpl; any other
    // implementation is accepted at construction but throws ClassCastException here.
    return ((PRGenProviderImpl)genProvider).getCompilationResult(classname, genjava, thread, runtime);
  }

}
