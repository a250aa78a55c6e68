/*
 * Creates an injector from EnvironmentModule alone and checks that it supplies the configuration,
 * the WebTier flag, the node classification and the environment with no other module present.
 */
package com.lanritec.platform.modules.internal.guice;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;
import com.lanritec.platform.environment.Environment;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.environment.configuration.LegacyConfiguration;
import com.lanritec.platform.environment.nodeclassification.NodeClassification;

import org.junit.Test;

/**
 * The bootstrap injector of the engine modules, built from EnvironmentModule alone as the modules
 * bridge builds it, gives what the bridge reads before it builds the other modules.
 */
public class EnvironmentModuleTest
{
  @Test
  public void bootstrapInjectorGivesConfigurationAndWebTierFlag()
  {
    Injector bootstrap = Guice.createInjector(new EnvironmentModule());

    Configuration configuration = bootstrap.getInstance(Configuration.class);
    // One configuration state behind both interfaces.
    assertSame(configuration, bootstrap.getInstance(LegacyConfiguration.class));
    // The flag is bound under the name WebTier and read through its provider; the test requires
    // only a non-null Boolean, not a particular value.
    assertNotNull(bootstrap.getProvider(Key.get(Boolean.class, Names.named("WebTier"))).get());
    assertNotNull(bootstrap.getInstance(NodeClassification.class));
    assertNotNull(bootstrap.getInstance(Environment.class));
  }
}
