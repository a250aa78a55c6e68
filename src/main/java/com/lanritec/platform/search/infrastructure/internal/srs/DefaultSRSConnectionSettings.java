package com.lanritec.platform.search.infrastructure.internal.srs;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.ConnectorOptionProvider;
import com.lanritec.platform.search.infrastructure.srs.SRSConnectionSettings;
import com.lanritec.platform.search.infrastructure.srs.SRSEndpointType;
import com.lanritec.platform.search.infrastructure.srs.SRSIntegerOptions;
import com.lanritec.platform.search.infrastructure.srs.SRSTimeouts;

import java.time.Duration;
import java.util.Optional;

import javax.inject.Inject;

public class DefaultSRSConnectionSettings implements SRSConnectionSettings
{
  private static final String VERSION = ModuleVersion.register("$Id:" + "$");

  private final ConnectorOptionProvider optionProvider;

  private final String deploymentId;

  private final String serviceUrl;


  @Inject
  public DefaultSRSConnectionSettings(SettingLoader settingLoader, ConnectorOptionProvider connectorOptionProvider) {
    this.deploymentId = settingLoader.getDeploymentId();
    // The slash is trimmed once at construction, so every endpoint URL below is built without a
    // double slash.
    this.serviceUrl = truncateTrailingSlash(readServiceUrl(settingLoader));
    this.optionProvider = connectorOptionProvider;
  }

  @Override
  public Optional<String> getServiceUrl() {
    return Optional.ofNullable(serviceUrl);
  }

  @Override
  public String getCustomerDeploymentId() {
    return deploymentId;
  }

  @Override
  public String getModelEndpointUrl() {
    // With a null service URL or deployment id these URLs contain the literal text "null"; callers
    // are expected to check getServiceUrl first.
    return serviceUrl + "/" + deploymentId + "/model"; //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Override
  public String getIndexEndpointUrl() {
    return serviceUrl + "/" + deploymentId+ "/index"; //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Override
  public String getAllDataEndpointUrl() {
    // Unlike the other endpoints, this path suffix comes from the endpoint type and is assumed to
    // begin with a slash.
    return serviceUrl + "/" + deploymentId + SRSEndpointType.ALL_DATA.getPath();
  }

  @Override
  public String getQueryEndpointUrl() {
    return serviceUrl + "/" + deploymentId + "/query"; //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Override
  public Duration getModelEndpointTimeout() {
    return optionProvider.provideTimeout(SRSTimeouts.SRS_MODEL_TIMEOUT);
  }

  @Override
  public Duration getIndexEndpointTimeout() {
   return optionProvider.provideTimeout(SRSTimeouts.SRS_INDEX_TIMEOUT);
  }

  @Override
  public Duration getQueryEndpointTimeout() {
    return optionProvider.provideTimeout(SRSTimeouts.SRS_QUERY_TIMEOUT);
  }

  @Override
  public int getMaxRetryAttempts() {
    return optionProvider.provideIntegerOption(SRSIntegerOptions.SRS_MAX_RETRY_ATTEMPTS);
  }

  @Override
  public Duration getExponentialBackoffTimeSlot() {
    return optionProvider.provideTimeout(SRSTimeouts.SRS_EXPONENTIAL_BACKOFF_TIMESLOT);
  }

  /**
   * Reads the SRS URL setting.
   *
   * @param settingLoader a component of the infrastructure that reads the settings
   * @return the new value of SRS URL or null
   */
  private String readServiceUrl(SettingLoader settingLoader) {
    // The newer variable name wins whenever both are set; "NONE" counts as unset and so triggers
    // the fallback.
    String envVariableValue = settingLoader.getEnvironmentVariable("SEARCH_AND_REPORTING_SERVICE_URL");  //$NON-NLS-1$

    // falls back to the older environment variable name
    if (null == envVariableValue)
      envVariableValue = settingLoader.getEnvironmentVariable("SEARCH_AND_ANALYTICS_SERVICE_URL"); //$NON-NLS-1$

    return envVariableValue;
  }

  /**
   * The URL configuration variable is expected to be provided in form "https://service-host/" or "https://service-host",
   * but this code requires the value not to end with slash. If there is one, the code will remove it.
   *
   * @param value incoming value of the service URL variable
   * @return the value without a trailing slash, or null if the incoming value is null
   */
  private String truncateTrailingSlash(String value) {
    if (null == value)
      return null;

    if (value.endsWith("/")) // $NON-NLS-1$
      return value.substring(0, value.length() - 1);

    return value;
  }
}
