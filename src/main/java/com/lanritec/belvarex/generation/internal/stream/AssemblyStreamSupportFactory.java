/*
 * Chooses the stream-support object for a component: the name in HARNESS gets a
 * HarnessAssemblyStreamSupport, and any other name gets a plain AssemblyStreamSupport, both
 * wrapping the same caller.
 */
package com.lanritec.belvarex.generation.internal.stream;

import com.lanritec.belvarex.generation.internal.stream.component.HarnessAssemblyStreamSupport;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * <p>This is a factory class that facilitates getting the appropriate
 * IAssemblyStreamSupport implementation depending on the
 * context.</p>
 *  
 */
public class AssemblyStreamSupportFactory 
{
  private static final String VERSION = ModuleVersion.register("$Id: AssemblyStreamSupportFactory.java 207361 2016-08-08 15:26:07Z DevUserOne $");

  private static final String HARNESS = "Rule-HTML-Harness";

  public static AssemblyStreamSupport getComponentAssembly(String componentName, StreamBuilderAssembler aCaller)
  {
    AssemblyStreamSupport assembly = new AssemblyStreamSupport(aCaller);
    // Comparing from the constant side means a null componentName takes the else branch instead of
    // throwing.
    if(HARNESS.equals(componentName))
    {
      assembly = new HarnessAssemblyStreamSupport(aCaller);
    }
    else
    {
      assembly = new AssemblyStreamSupport(aCaller);
    }
    return assembly;
  }

}
