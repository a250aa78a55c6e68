/*
 * Builds a client's Kafka settings map on first use and keeps returning that same map afterwards.
 * getSettings checks for a cached map, and if there is none it enters a synchronized init that
 * checks again before calling the subclass's buildSettings. Subclasses read values through
 * getClientSettingOrDefault, which adds their own prefix to the key before looking it up in the
 * shared KafkaSettings.
 */
package com.lanritec.fnx.stream.spi.impl.kafka;

import com.lanritec.fnx.stream.spi.impl.config.KafkaSettings;

import java.util.Map;
import java.util.Optional;

public abstract class CachedClientKafkaSettings
{

    private final KafkaSettings kafkaSettings;
    private Map<String, Object> clientSettings;

    
    public CachedClientKafkaSettings(KafkaSettings kafkaSettings)
    {
        this.kafkaSettings = kafkaSettings;
    }
    
    public Map<String, Object> getSettings()
    {
        if (clientSettings == null)
            init();
        
        return clientSettings;
    }
    
    private synchronized void init()
    {
        if (clientSettings == null)
            clientSettings = buildSettings();
    }
    
    protected abstract Map<String, Object> buildSettings();

    protected abstract String getClientConfigPrefix();

    private String getSettingOrDefault(String settingName, String defaultValue)
    {
        Optional<String> setting = kafkaSettings.get(settingName);
        if (setting.isPresent())
            return setting.get();
        else
            return defaultValue;
    }
    
    protected String getClientSettingOrDefault(String settingName, String defaultValue)
    {
        // The prefix is prepended as given; for example, prefix "consumer." and name
        // "session.timeout.ms" look up "consumer.session.timeout.ms", and the default is returned
        // when that key is absent.
        return getSettingOrDefault(getClientConfigPrefix() + settingName, defaultValue);
    }
}
