/*
 * Builds the default consumer settings from "consumer."-prefixed keys in KafkaSettings. It
 * supplies four fixed defaults, byte-array deserializers unless a class name is configured, and
 * six optional keys that are added only when present. The map is built on the first getSettings
 * call through the caching base class and is immutable. KafkaSettingsProvider copies it into each
 * consumer's Properties.
 */
package com.lanritec.fnx.stream.spi.impl.kafka.consumer;

import com.google.common.collect.ImmutableMap;
import com.lanritec.fnx.stream.spi.impl.config.KafkaSettings;
import com.lanritec.fnx.stream.spi.impl.kafka.CachedClientKafkaSettings;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;

public class KafkaConsumerSettings extends CachedClientKafkaSettings
{
    private static final String CONSUMER_CONFIG_PREFIX = "consumer.";

    /**
     * Keys with no default here; each is passed on only when a prefixed value exists, and
     * otherwise the Kafka client's own default applies.
     */
    private static final String[] CONSUMER_OPTIONAL_SETTINGS = {
        ConsumerConfig.MAX_POLL_INTERVAL_MS_CONFIG,
        ConsumerConfig.FETCH_MIN_BYTES_CONFIG,
        ConsumerConfig.FETCH_MAX_BYTES_CONFIG,
        ConsumerConfig.FETCH_MAX_WAIT_MS_CONFIG,
        ConsumerConfig.MAX_PARTITION_FETCH_BYTES_CONFIG,
        ConsumerConfig.REQUEST_TIMEOUT_MS_CONFIG
      };
    
    public KafkaConsumerSettings(KafkaSettings settings)
    {
        super(settings);
    }
    
    @Override
    protected String getClientConfigPrefix()
    {
        return CONSUMER_CONFIG_PREFIX;
    }

    @Override
    protected ImmutableMap<String, Object> buildSettings()
    {
        // Defaults are auto-commit off, a 1000 ms commit interval, a 30000 ms session timeout and
        // an offset reset to earliest. For example, "consumer.session.timeout.ms" set to "10000"
        // replaces 30000.
        ImmutableMap.Builder<String, Object> builder = ImmutableMap.<String, Object>builder()
                .put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, getClientSettingOrDefault(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false"))
                .put(ConsumerConfig.AUTO_COMMIT_INTERVAL_MS_CONFIG, getClientSettingOrDefault(ConsumerConfig.AUTO_COMMIT_INTERVAL_MS_CONFIG, "1000"))
                .put(ConsumerConfig.SESSION_TIMEOUT_MS_CONFIG, getClientSettingOrDefault(ConsumerConfig.SESSION_TIMEOUT_MS_CONFIG, "30000"))
                .put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, getClientSettingOrDefault(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest"));

        // A null default lets the check below tell unset from set. A configured value stays a
        // class-name string, while the fallback is a Class object; Kafka accepts either form.
        String keyDeserializer = getClientSettingOrDefault(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, null);
        if (keyDeserializer != null)
            builder.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, keyDeserializer);
        else
            builder.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class);

        String valueDeserializer = getClientSettingOrDefault(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, null);
        if (valueDeserializer != null)
            builder.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, valueDeserializer);
        else
            builder.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class);

        for (String setting : CONSUMER_OPTIONAL_SETTINGS)
        {
            String settingValue = getClientSettingOrDefault(setting, null);
            // The null check is required because ImmutableMap.Builder throws on null values.
            if (settingValue != null)
            {
                // ImmutableMap.Builder rejects duplicate keys at build time, but none of these six
                // keys match the keys added above.
                builder.put(setting, settingValue);
            }
        }

        return builder.build();
    }

}
