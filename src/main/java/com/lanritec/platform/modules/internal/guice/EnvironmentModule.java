/*
 * Binds the environment and configuration services as singletons. It also exposes five named
 * values read from system properties, the embedded environment and the current thread. The
 * provider methods carry no scope, so each injection reads its source again. A changed system
 * property or a different calling thread can therefore give a different value.
 */
package com.lanritec.platform.modules.internal.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.embedded.EmbeddedEnvironment;
import com.lanritec.belvarex.pub.context.ThreadInEtier;
import com.lanritec.platform.environment.CustomerDeploymentIdProvider;
import com.lanritec.platform.environment.Environment;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.environment.configuration.LegacyConfiguration;
import com.lanritec.platform.environment.configuration.internal.ConfigurationImpl;
import com.lanritec.platform.environment.internal.CustomerDeploymentIdProviderImpl;
import com.lanritec.platform.environment.internal.EnvironmentImpl;
import com.lanritec.platform.environment.nodeclassification.NodeClassification;
import com.lanritec.platform.environment.nodeclassification.internal.NodeClassificationImpl;

import javax.inject.Named;

public class EnvironmentModule extends AbstractModule
{
  private static final String VERSION = ModuleVersion.register("$Id:$");


  @Override
  protected void configure()
  {
    bind(NodeClassification.class).to(NodeClassificationImpl.class).in(Singleton.class);
    // ConfigurationImpl is scoped on its own key, so Configuration and LegacyConfiguration both
    // resolve to the same instance.
    bind(ConfigurationImpl.class).in(Singleton.class);
    bind(Configuration.class).to(ConfigurationImpl.class);
    bind(LegacyConfiguration.class).to(ConfigurationImpl.class);
    bind(Environment.class).to(EnvironmentImpl.class).in(Singleton.class);
    bind(CustomerDeploymentIdProvider.class).to(CustomerDeploymentIdProviderImpl.class).in(Singleton.class);
  }

  @Provides
  @Named("ApplicableNodeTypes")
  public String getApplicableNodeTypes(){

    String applicableNodeTypes = System.getProperty("applicableNodeTypes");
    // An unset property yields an empty string, never null.
    return applicableNodeTypes == null ? "" : applicableNodeTypes;
  }

  @Provides
  @Named("NodeType")
  public String getNodeType(){

    // Unlike ApplicableNodeTypes, this returns null when the property is unset.
    return System.getProperty("NodeType");
  }

  @Provides
  @Named("JUnitMode")
  public boolean isJunitMode() {
    // Boolean.TRUE.equals gives false when the entry is missing or is anything other than Boolean
    // true.
    return Boolean.TRUE.equals(EmbeddedEnvironment.getInstance().getEnvironmentObject("com.lanritec.embedded.init.junit"));
  }

  @Provides
  @Named("EmbeddedMode")
  public boolean isEmbeddedMode() {
    // The null check runs first, so isInitialized is called only when an instance exists.
    return EmbeddedEnvironment.getInstance() != null && EmbeddedEnvironment.getInstance().isInitialized();
  }

  @Provides
  @Named("WebTier")
  public boolean isWebTier() {
    // Evaluated on the thread doing the injection, so the answer depends on where the object is
    // built.
    return !ThreadInEtier.get();
  }
}
