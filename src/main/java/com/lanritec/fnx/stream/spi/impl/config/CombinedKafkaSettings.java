/*
 * Chains several KafkaSettings sources in priority order and answers each lookup from the first
 * source that has the property. The sources are collected by a Builder whose build method is
 * package-private.
 */
package com.lanritec.fnx.stream.spi.impl.config;

import java.util.Optional;

public class CombinedKafkaSettings extends KafkaSettings
{
    private final KafkaSettings[] kafkaSettingsList;

    private CombinedKafkaSettings(KafkaSettings[] kafkaSettingsList) {
        this.kafkaSettingsList = kafkaSettingsList;
    }

    public static Builder builder() {
        return new Builder();
    }
    @Override
    public Optional<String> get(String property) {
        // Earlier sources win: with (file, system) a broker.url set in both comes from the file;
        // no sources or no match gives empty.
        for (var kafkaSetting : kafkaSettingsList) {
            if (kafkaSetting.get(property).isPresent()) {
                return kafkaSetting.get(property);
            }
        }
        return Optional.empty();
    }

    public static class Builder {
        private KafkaSettings[] kafkaSettingsList = new KafkaSettings[0];

        public Builder with(KafkaSettings... kafkaSettings) {
            // Replaces rather than appends, so only the last call's sources are used.
            kafkaSettingsList = kafkaSettings;
            return this;
        }

        CombinedKafkaSettings build() {
            return new CombinedKafkaSettings(kafkaSettingsList);
        }
    }
}
