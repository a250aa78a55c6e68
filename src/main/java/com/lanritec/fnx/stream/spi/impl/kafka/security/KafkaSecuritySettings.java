/*
 * Builds the security part of the Kafka client configuration. buildSettings resolves the security
 * protocol, defaulting to PLAINTEXT when none is set, and puts it in the map. It then adds SASL
 * keys only for SASL protocols, and SSL store keys only for SSL protocols that have a truststore
 * location. Every lookup goes through getSetting, so a setting that is not configured comes back
 * null and is not copied by those guarded puts.
 */
package com.lanritec.fnx.stream.spi.impl.kafka.security;

import static org.apache.kafka.clients.CommonClientConfigs.SECURITY_PROTOCOL_CONFIG;

import com.google.common.collect.ImmutableMap;
import com.lanritec.fnx.stream.spi.impl.config.KafkaSettings;
import com.lanritec.fnx.stream.spi.impl.kafka.CachedClientKafkaSettings;

import java.util.EnumSet;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.common.security.auth.SecurityProtocol;

public class KafkaSecuritySettings extends CachedClientKafkaSettings {

  /**
   * Returned as the client config prefix; security keys are passed to getClientSettingOrDefault
   * under their plain Kafka names, such as security.protocol.
   */
  private static final String SECURITY_CONFIG_PREFIX = "";

  public KafkaSecuritySettings(KafkaSettings kafkaSettings) {
    super(kafkaSettings);
  }

  @Override
  protected String getClientConfigPrefix() {
    return SECURITY_CONFIG_PREFIX;
  }

  @Override
  protected ImmutableMap<String, Object> buildSettings() {
    ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
    String securityProtocolString = getSetting(SECURITY_PROTOCOL_CONFIG);

    SecurityProtocol securityProtocol;
    // Blank or whitespace-only input counts as unset; otherwise the name is matched ignoring case,
    // so "sasl_ssl" resolves to SASL_SSL.
    if (StringUtils.isBlank(securityProtocolString)) {
      securityProtocol = SecurityProtocol.PLAINTEXT;
    } else {
      securityProtocol = EnumUtils.getEnumIgnoreCase(SecurityProtocol.class, securityProtocolString);
    }

    builder.put(SECURITY_PROTOCOL_CONFIG, securityProtocol.toString());
    addSaslConfig(builder, securityProtocol);
    addSslConfig(builder, securityProtocol);

    return builder.build();
  }

  private void addSaslConfig(ImmutableMap.Builder<String, Object> builder, SecurityProtocol securityProtocol) {
    // SASL_SSL is in both this set and the SSL set, so it receives both SASL and SSL keys.
    if (EnumSet.of(SecurityProtocol.SASL_PLAINTEXT, SecurityProtocol.SASL_SSL).contains(securityProtocol)) {
      if (getSetting("sasl.mechanism") != null) {
        builder.put("sasl.mechanism", getSetting("sasl.mechanism"));
      }
      if (getSetting("sasl.jaas.config") != null) {
        builder.put("sasl.jaas.config", getSetting("sasl.jaas.config"));
      }
    }
  }

  private void addSslConfig(ImmutableMap.Builder<String, Object> builder, SecurityProtocol securityProtocol) {
    String trustStorePath = getSetting("ssl.truststore.location");
    // Without a truststore location no SSL keys are added at all, not even the keystore or
    // endpoint identification settings.
    if (EnumSet.of(SecurityProtocol.SSL, SecurityProtocol.SASL_SSL).contains(securityProtocol) && trustStorePath != null) {
      builder.put("ssl.truststore.location", trustStorePath);
      // The truststore password is added only when set, since ImmutableMap.Builder.put rejects null.
      String trustStorePassword = getSetting("ssl.truststore.password");
      if (trustStorePassword != null) {
        builder.put("ssl.truststore.password", trustStorePassword);
      }

      // The keystore password and key password are only considered once a keystore location is
      // set.
      String keyStorePath = getSetting("ssl.keystore.location");
      if (keyStorePath != null) {
        builder.put("ssl.keystore.location", keyStorePath);
        builder.put("ssl.keystore.password", getSetting("ssl.keystore.password"));
        String keyPassword = getSetting("ssl.key.password");
        if (keyPassword != null) {
          builder.put("ssl.key.password", keyPassword);
        }
      }

      if (getSetting("ssl.endpoint.identification.algorithm") != null) {
        builder.put("ssl.endpoint.identification.algorithm",
            getSetting("ssl.endpoint.identification.algorithm"));
      }
    }
  }

  private String getSetting(String settingName) {
    return getClientSettingOrDefault(settingName, null);
  }
}
