/*
 * Static factory for file-based, system-property-based and map-backed KafkaSettings, and for the
 * default combination of the first two.
 */
package com.lanritec.fnx.stream.spi.impl.config;

import java.util.Map;

public class KafkaSettingsProviderFactory {
    private KafkaSettingsProviderFactory() {
    }

    public static KafkaSettings defaultSettings() {
        FileKafkaSettings fileKafkaSettings = FileKafkaSettings.defaultConfig();
        // If the stream file sets broker.url, file values outrank system properties; otherwise
        // system properties come first and the file is the fallback.
        if (fileKafkaSettings.get(KafkaSettings.BROKER_URL).isPresent()) {
            return CombinedKafkaSettings.builder().with(fileKafkaSettings, new SystemPropertiesKafkaSettings()).build();
        } else {
            return CombinedKafkaSettings.builder().with(new SystemPropertiesKafkaSettings(), fileKafkaSettings).build();
        }
    }

    public static KafkaSettings settingsFromFile() {
        return FileKafkaSettings.defaultConfig();
    }

    public static KafkaSettings settingsFromFile(String name) {
        return new FileKafkaSettings(name);
    }

    public static KafkaSettings customSettings(Map<String, String> properties) {
        return new PropertyKafkaSettings(properties);
    }
}
