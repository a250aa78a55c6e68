package com.lanritec.platform.stream;

import com.lanritec.fnx.stream.api.StreamAPI;
import com.lanritec.fnx.stream.spi.SPILoader;
import com.lanritec.fnx.stream.spi.StreamSPI;
import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.platform.cluster.internal.ClusterConfiguration;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.securitycore.SecurityCore;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/**
 * StreamService
 *
 * Public API for the Stream Service package.
 */
public class StreamService
{
  private static final String VERSION = "$Id$";

  private static final LogHelper oLog = new LogHelper(StreamService.class);

  /**
   * With 6 retries and 20 seconds between them, validation can wait about 2 minutes, plus the
   * connection timeouts.
   */
  private static final int MAX_RETRIES = 6;
  private static final int RETRY_WAIT_SECONDS = 20;

  private final Configuration envConfiguration;
  private final Supplier<Settings> settings;
  private final AtomicReference<StreamServiceConfiguration> streamServiceConfigurationRef;
  private final Supplier<SecurityCore> securityCore;

  /**
   * Creates the stream service.
   *
   * @param envConfiguration the stream service environment configuration
   * @param settings          the external settings
   * @param securityCore      supplier of the security core
   */
  public StreamService(
    Configuration          envConfiguration,
    Supplier<Settings>     settings,
    Supplier<SecurityCore> securityCore)
  {
    this.envConfiguration           = envConfiguration;
    this.settings                   = settings;
    this.streamServiceConfigurationRef = new AtomicReference<>();
    this.securityCore               = securityCore;
  }

  /**
   * Initializes the stream API.
   *
   * @return StreamAPI returns StreamAPI Object
   */
  public StreamAPI getStreamAPI()
  {
    StreamServiceConfiguration streamServiceConfiguration = getConfiguration();

    // The API is built before validation. The SPI is already loaded even when validation fails.
    StreamAPI streamAPI = new StreamAPI(getStreamSPI(streamServiceConfiguration));

    ProviderType providerType = streamServiceConfiguration.getProviderType();

    oLog.infoForced("Initializing Stream service API");

    // The provider type is taken from the configuration and appears as its enum name, for example
    // "Internal".
    oLog.infoForced("Stream service is configured to run in %s mode", providerType.name());

    if (streamServiceConfiguration.shouldValidateStreamService())
    {
      /*
       * StreamServiceValidator verifies the stream plugin is operational. When it is not, it will try to connect
       * MAX_RETRIES times, waiting RETRY_WAIT_SECONDS seconds each time.
       * When running in internal mode without stream.broker.url set, a failure is reported as no Stream nodes
       * in NORMAL state.
       */

      try
      {
          StreamServiceValidator.of(streamAPI)
            .retry(MAX_RETRIES)
            .waitBetweenRetries(RETRY_WAIT_SECONDS)
            .withConnectionTimeout(5)
            .validate()
            .orElseThrow();
      }
      catch (IllegalStateException e)
      {
        // An IllegalStateException is mapped to a provider-loading failure. This catch must stay
        // ahead of the general Exception catch.
        throw new StreamServiceException("Failed to initialize Stream service. Failed to load stream provider.", e);
      }
      catch (Exception e)
      {
        // Internal mode without the stream.broker.url system property gets a node-state message;
        // every other case is reported as a connection failure.
        if ((providerType == ProviderType.Internal) && (System.getProperty("stream.broker.url") == null))
        {
          throw new StreamServiceException(
            "Failed to initialize Stream service. Could not find Stream nodes in NORMAL state.", e
          );
        }
        else
        {
          throw new StreamServiceException(
            "Failed to initialize StreamAPI. Can not connect to the stream provider.", e
          );
        }
      }
    }
    else
    {
      oLog.infoForced("Stream service validation is turned off!");
    }

    return streamAPI;
  }

  /**
   * Return the current StreamServiceConfiguration
   * @return StreamServiceConfiguration
   *     Reference to the configuration
   */
  public StreamServiceConfiguration getConfiguration()
  {
    // Two threads can both build a configuration here. compareAndSet keeps whichever is stored
    // first, and both threads then return that same stored instance.
    if (this.streamServiceConfigurationRef.get() == null)
    {
      this.streamServiceConfigurationRef.compareAndSet(
        null,
        new StreamServiceConfiguration(
            envConfiguration,
            new ClusterConfiguration(envConfiguration),
            this.settings,
            this.securityCore.get()
        )
      );
    }
    return this.streamServiceConfigurationRef.get();
  }

  /**
   * Loads the stream SPI and wraps it with the state and request validators.
   *
   * @param streamServiceConfiguration the configuration providing the SPI provider
   * @return Stream SPI object
   */
  private StreamSPI getStreamSPI(final StreamServiceConfiguration streamServiceConfiguration)
  {
    StreamSPI streamSPI;

    SPILoader spiLoader = new SPILoader(streamServiceConfiguration.getSPIProvider());

    streamSPI = spiLoader.load();

    // The request validator wraps the state validator. A rejected category therefore fails before
    // the delegate is called and never raises a state alert.
    streamSPI = new StreamSPIStateValidator(streamSPI);
    streamSPI = new StreamSPIRequestValidator(streamSPI);

    return streamSPI;
  }
}
