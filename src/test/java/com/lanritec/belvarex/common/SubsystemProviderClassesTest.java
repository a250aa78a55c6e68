/*
 * Loops over pairs of an implementation class name and its subsystem interface, and loads each
 * class by reflection as the engine does. The test fails, with the class name in the message, if
 * an instance is not a SubsystemProvider or does not implement its own interface.
 */
package com.lanritec.belvarex.common;

import static org.junit.Assert.assertTrue;

import com.lanritec.belvarex.cluster.external.PRClusterProvider;
import com.lanritec.belvarex.exec.external.PRExecProvider;
import com.lanritec.belvarex.integration.config.external.PRIntegrationConfigProvider;
import com.lanritec.belvarex.integration.engine.external.PRIntegrationEngineProvider;
import com.lanritec.belvarex.monitor.external.PRMonProvider;
import com.lanritec.belvarex.process.external.PRProcessProvider;

import org.junit.Test;

/**
 * The engine's start builds each subsystem provider from the class name in PREngineProvider's
 * provider map (Class.forName, then the no-argument constructor) and casts it to the subsystem's
 * interface. This builds the providers the same way from the same class names.
 */
public class SubsystemProviderClassesTest
{
  /**
   * Each row holds the class name as a string, resolved only at run time as the engine resolves
   * it, followed by the interface class it must implement.
   */
  private static final Object[][] PROVIDERS = {
    { "com.lanritec.belvarex.integration.config.internal.PRIntegrationConfigProviderImpl", PRIntegrationConfigProvider.class },
    { "com.lanritec.belvarex.integration.engine.internal.PRIntegrationEngineProviderImpl", PRIntegrationEngineProvider.class },
    { "com.lanritec.belvarex.process.internal.PRProcessProviderImpl", PRProcessProvider.class },
    { "com.lanritec.belvarex.cluster.internal.PRClusterProviderImpl", PRClusterProvider.class },
    { "com.lanritec.belvarex.exec.internal.PRExecProviderImpl", PRExecProvider.class },
    { "com.lanritec.belvarex.monitor.internal.PRMonProviderImpl", PRMonProvider.class },
  };

  @Test
  public void eachProviderOfTheMapIsBuiltFromItsClassName() throws Exception
  {
    for (Object[] provider : PROVIDERS)
    {
      // newInstance needs a public no-argument constructor. A missing class or constructor, or an
      // exception from the constructor, is thrown out of the test rather than reported by an
      // assertion.
      Object built = Class.forName((String) provider[0]).newInstance();
      assertTrue(provider[0] + " is a SubsystemProvider", built instanceof SubsystemProvider);
      // The casts are needed because the table holds mixed types; isInstance checks against the
      // interface named in the row.
      assertTrue(provider[0] + " implements " + provider[1], ((Class<?>) provider[1]).isInstance(built));
    }
  }
}
