package com.lanritec.platform.integrationcore.client.http.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.integrationcore.client.http.HttpAuthScheme;
import com.lanritec.platform.integrationcore.client.http.HttpClient;
import com.lanritec.platform.integrationcore.client.http.HttpClientFactory;
import com.lanritec.platform.integrationcore.config.AuthConfiguration;
import com.lanritec.platform.integrationcore.config.BasicAuthConfiguration;
import com.lanritec.platform.integrationcore.config.NTLMAuthConfiguration;
import com.lanritec.platform.integrationcore.config.ProxyConfiguration;
import com.lanritec.platform.integrationcore.config.SystemDefaultProxyConfigurationHTTP;
import com.lanritec.platform.integrationcore.config.SystemDefaultProxyConfigurationHTTPS;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Builds ComponentsHttpClient instances from factory options merged with per-call options;
 * per-call values win on duplicate keys.
 */
public class HttpClientFactoryImpl implements HttpClientFactory {

  /**
   * Square Peg class version.
   */
  private static final String VERSION = ModuleVersion
      .register("$Id: RESTClientFactory.java 205351 2016-07-26 16:32:21Z ExampleUser $");

  /**
   * Our logger.
   */
  private static final LogHelper oLog = new LogHelper(HttpClientFactoryImpl.class);

  /**
   * Factory config option for default usage of System Default Proxy settings. Unless this option is explicitly set to
   * {@code false} (as a {@link Boolean} or a String) in the aggregated config, the System Default Proxy Configuration
   * (SystemDefaultProxyConfigurationHTTP/SystemDefaultProxyConfigurationHTTPS) is applied to all new clients.
   * <p>
   * NOTE: If no System Default Proxy Configuration can be found, no changes to the client are made at all.
   * </p>
   */
  public static final String OPT_USE_DEFAULT_PROXY = "useDefaultProxy";

  /**
   * The factory's configuration options.
   */
  private final Map<String, Object> mFactoryOptions;

  /**
   * Default constructor.
   */
  public HttpClientFactoryImpl() {
    super();

    this.mFactoryOptions = new HashMap<String, Object>();
  }

  /**
   * Supplied options constructor.
   *
   * @param aOptions Map of options to pass to this factory.
   */
  public HttpClientFactoryImpl(final Map<String, Object> aOptions) {
    // Chains to the default constructor so the option map exists before copying. The caller's map
    // is copied, so later changes to it do not reach the factory.
    this();

    if (aOptions != null) {
      this.mFactoryOptions.putAll(aOptions);
    }
  }

  @Override
  public HttpClient getClient() {
    try {
      // Any failure is logged and turned into a null return, so callers of this overload must
      // check for null.
      return this.getClient(null);
    }
    catch (final Throwable t) {
      oLog.error(t);
      return null;
    }
  }

  @Override
  public HttpClient getClient(final Map aExtraOptions) throws Exception {
    // Null when both maps are null or empty, which is why every later use of allOptions guards
    // against null.
    final Map allOptions = aggregateMaps(this.mFactoryOptions, aExtraOptions);

    final Properties additionalConfig = new Properties();

    // extract String/String, non-null values; transfer them...
    if (allOptions != null) {
      for (final Object key : allOptions.keySet()) {
        // Only String keys with non-null String values reach the client's Properties. Boolean or
        // other typed options, such as useDefaultProxy set as a Boolean, are read from allOptions
        // but never passed on.
        if (key instanceof String) {
          final String stringKey = (String) key;
          final Object value = allOptions.get(key);

          if (value != null && value instanceof String) {
            additionalConfig.setProperty(stringKey, (String) value);
          }
        }
      }
    }
    final HttpClient cli = new ComponentsHttpClient(additionalConfig);

    // WE NEED TO APPLY THE DEFAULT SYSTEM PROXY (IF EXISTS) UNLESS DIRECTED NOT TO ....
    if (null != allOptions && !getOptionAsBoolean(allOptions, OPT_USE_DEFAULT_PROXY, true)) {
      oLog.debug("SKIPPED applying System Default HTTP(S) Proxy settings to new HTTP(S) client, as specifed in parameters");
    }
    else {
      oLog.debug("Applying System Default HTTP(S) Proxy settings to new HTTP(S) client");
      this.applySystemProxy(cli);
    }
    return cli;
  }

  @Override
  public void setOption(final String aKey, final Object aVal) {
    // A null value stores a null entry rather than removing the key; getOptionAsBoolean then falls
    // back to its default.
    this.mFactoryOptions.put(aKey, aVal);
  }

  @Override
  public void resetOption(final String aKey) {
    this.mFactoryOptions.remove(aKey);
  }

  @Override
  public void applySystemProxy(final HttpClient aClient) {
    // With a null client this does nothing. Each protocol is set only when its system default
    // exists, so a missing one leaves any earlier setting in place.
    if (aClient == null) {
      return;
    }

    final ProxyConfiguration nonSSL = SystemDefaultProxyConfigurationHTTP.getInstance();
    final ProxyConfiguration withSSL = SystemDefaultProxyConfigurationHTTPS.getInstance();

    if (null != nonSSL) {
      oLog.debug("System Default HTTP Proxy settings located and applied");
      aClient.setProxy(HttpClient.PROTOCOL.HTTP, nonSSL);
    }
    if (null != withSSL) {
      oLog.debug("System Default HTTPS Proxy settings located and applied");
      aClient.setProxy(HttpClient.PROTOCOL.HTTPS, withSSL);
    }

  }

  /**
   * Aggregate and return the contents of the passed map instances. In general, later maps override the contents of earlier ones
   * if two or more of the passed maps contain the same keys.
   *
   * @param aMaps A series of map instances.
   *
   * @return New map whose contents are the aggregation of the contents of the passed map instances.
   */
  private static Map aggregateMaps(final Map... aMaps) {
    // Stays null unless some map has entries, so callers get null rather than an empty map.
    Map result = null;

    if (null == aMaps) {
      return null;
    }

    for (final Map m : aMaps) {
      if (null != m && !m.isEmpty()) {
        if (null == result) {
          result = new HashMap();
        }

        result.putAll(m);
      }
    }

    return result;
  }

  /**
   * Any String other than "true", ignoring case, gives false; types other than Boolean or String
   * give the default.
   */
  private static boolean getOptionAsBoolean(final Map aOptionMap, final String aKey, final boolean aDefault) {
    if (aOptionMap == null) {
      return aDefault;
    }

    final Object o = aOptionMap.get(aKey);
    if (o instanceof Boolean) {
      return ((Boolean) o);
    }
    else if (o instanceof String) {
      return Boolean.parseBoolean((String) o);
    }
    else {
      return aDefault;
    }
  }

  @Override
  public HttpAuthScheme getAuthScheme(final AuthConfiguration authConfig) {
    if (authConfig instanceof BasicAuthConfiguration) {
      return new ComponentsBasicHttpAuthScheme((BasicAuthConfiguration) authConfig);
    }

    if (authConfig instanceof NTLMAuthConfiguration) {
      return new ComponentsNTLMHttpAuthScheme((NTLMAuthConfiguration) authConfig);
    }

    // Covers a null authConfig as well as unsupported types.
    throw new java.lang.IllegalArgumentException("Invalid auth configuration specified.");
  }

}
