package com.lanritec.platform.search.infrastructure.internal.srs;

/**
 * Component allowing to read various properties from the infrastructure, e.g. from environment variables.
 *
 */
public interface SettingLoader
{
  /** Returns customer deployment id.
   *
   * @return the deployment id
   */
  String getDeploymentId();

  /** Returns the environment variable.
   * <p>
   * Accepts the special token "NONE" to disable an environment variable.
   *
   * @param name name of the environment variable, e.g. "SEARCH_AND_REPORTING_SERVICE_URL"
   * @return the value of the environment variable, or null
   */
  String getEnvironmentVariable(String name);
}
