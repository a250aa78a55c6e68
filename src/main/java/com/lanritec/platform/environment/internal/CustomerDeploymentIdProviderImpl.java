/*
 * Reads the customer deployment id from the CUSTOMER_DEPLOYMENT_ID environment variable. It
 * returns an empty Optional when the variable is unset or when DeploymentConst.IS_NONE tests true
 * for its value.
 */
package com.lanritec.platform.environment.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.environment.CustomerDeploymentIdProvider;
import com.lanritec.platform.environment.DeploymentConst;

import java.util.Optional;

public final class CustomerDeploymentIdProviderImpl implements CustomerDeploymentIdProvider {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final String CUSTOMER_ID_ENV_VARIABLE = "CUSTOMER_DEPLOYMENT_ID";

  @Override
  public Optional<String> provide() {
    // An unset variable yields null, which ofNullable turns into an empty Optional before the
    // filter runs.
    return Optional.ofNullable(System.getenv(CUSTOMER_ID_ENV_VARIABLE))
        .filter(it -> DeploymentConst.IS_NONE.negate().test(it));
  }
}
