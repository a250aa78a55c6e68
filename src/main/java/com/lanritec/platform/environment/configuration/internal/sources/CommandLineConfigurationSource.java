/*
 * Builds a JVM_ARG source from an argument string. ConfigurationReaderJVM splits the string into a
 * key-value map; each entry is logged with the force-logging marker, and the whole map is then
 * copied into the inherited configuration map.
 */
package com.lanritec.platform.environment.configuration.internal.sources;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.logging.SLF4JLog;
import com.lanritec.platform.environment.configuration.SourceType;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration settings supplied as a JVM argument string are read here.
 * Values of password and search endpoint settings are masked in the log.
 */
public class CommandLineConfigurationSource extends MapBasedConfigurationSource {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final Logger slf4jLog = LoggerFactory.getLogger(CommandLineConfigurationSource.class);

    public CommandLineConfigurationSource(String input, ConfigurationReaderJVM settingReader) {
        // The HashMap passed up becomes the inherited configuration field. It can only be filled
        // after super returns, because readConfiguration is an instance method and cannot run
        // inside the super call.
        super(new HashMap<>(), SourceType.JVM_ARG);
        configuration.putAll(readConfiguration(input, settingReader));
    }

    private Map<String, String> readConfiguration(String input, ConfigurationReaderJVM settingReader) {
        Map<String, String> commandLineConfiguration = settingReader.getConfiguration(input);

        for (Map.Entry<String, String> entry : commandLineConfiguration.entrySet()) {
            String message = "Using command line setting: " + entry.getKey() + "=";
            // The match is a substring test on the lower-cased key. For example, dbPassword or
            // mySearchEndpointUrl is logged as seven asterisks. Only the log line is masked: the
            // real value is still returned and stored.
            if (entry.getKey().toLowerCase().contains("password") || entry.getKey().toLowerCase().contains("searchendpoint")) {
                slf4jLog.info(SLF4JLog.FORCE_LOGGING_MARKER, message + "*******");
            } else {
                slf4jLog.info(SLF4JLog.FORCE_LOGGING_MARKER, message + entry.getValue());
            }
        }

        return commandLineConfiguration;
    }
}
