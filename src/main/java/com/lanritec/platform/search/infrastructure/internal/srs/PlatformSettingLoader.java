/*
 * Supplies the deployment id and environment variable values to setting readers such as
 * DefaultSRSConnectionSettings. The deployment id is resolved once at construction, and an absent
 * id becomes null. Variables are looked up on every call through a function that defaults to
 * System::getenv.
 */
package com.lanritec.platform.search.infrastructure.internal.srs;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.environment.CustomerDeploymentIdProvider;

import java.util.function.Function;

import javax.inject.Inject;

public class PlatformSettingLoader implements SettingLoader
{
  private static final String VERSION = ModuleVersion.register("$Id:" + "$");

  private final String deploymentId;

  private final Function<String,String> environmentSupplier;

  @Inject
  public PlatformSettingLoader(CustomerDeploymentIdProvider customerDeploymentIdProvider) {
    // Production lookups go straight to the process environment; the test constructor takes any
    // name-to-value function.
    this(customerDeploymentIdProvider, System::getenv);
  }

  @VisibleForTesting
  PlatformSettingLoader(CustomerDeploymentIdProvider customerDeploymentIdProvider, Function<String,String> environmentSupplier) {
    super();
    // Resolved once, so later changes from the provider are not seen.
    this.deploymentId = customerDeploymentIdProvider.provide().orElse(null);
    this.environmentSupplier = environmentSupplier;
  }

  @Override
  public String getDeploymentId() {
    return deploymentId;
  }

  @Override
  public String getEnvironmentVariable(String name) {
    String value = environmentSupplier.apply(name);
    // For example, SEARCH_AND_REPORTING_SERVICE_URL=NONE yields null, so
    // DefaultSRSConnectionSettings falls back to the older variable name.
    return "NONE".equals(value) ? null : value; //  "NONE" is a special value that disables the environment variable
  }
}
