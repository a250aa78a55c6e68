package com.lanritec.platform.environment.configuration.internal.sources;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.environment.configuration.internal.ConfigurationUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extract key-value pairs from the input String.
 */
public class ConfigurationReaderJVM {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final Logger slf4jLog = LoggerFactory.getLogger(ConfigurationReaderJVM.class);

    /**
     * Parse input to key-values. Input should be in format {@code 'r=1;t=2;w=3'}. Key and value are trimmed.
     * {@code ';'} separates key-value pairs, {@code '='} separates key from value.
     * <h1>Warning: Keys/Values with '=' or ';' are not supported.</h1>
     * <ul>
     * <li/>Keys and values should not contain delimiters or whitespace.</li>
     * <li/>Should be in format key=value.</li>
     * <li/>If empty string, empty configuration returned.</li>
     * <li/>Multiple entries with same key, the last encountered wins and warning is logged.</li>
     * <li/>If key is empty key-value is ignored.</li>
     * <li/>If value is empty key-value is ignored.</li>
     * </ul>
     *
     * @param input CLI arguments in to extract key-values
     * @return entries of key-value
     */
    @SuppressWarnings("squid:S3776, java:S1871")
    public Map<String, String> getConfiguration(String input) {
        Map<String, String> configuration = new HashMap<>();

        // A null or blank input yields an empty map, not an error.
        if (StringUtils.isBlank(input)) {
            return configuration;
        }

        // StringTokenizer skips empty tokens, so "a=1;;b=2" and a trailing ";" are accepted.
        StringTokenizer tokenizer = new StringTokenizer(input, ";");

        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            // A limit of -1 keeps trailing empty strings, so "a=" gives an empty value that is
            // ignored below, as the Javadoc says. "a==b" gives length 3 and throws.
            String[] keyValuePair = token.split("=", -1);

            if (keyValuePair.length != 2) {
                throw new IllegalArgumentException("Setting: " + input + " is not in the correct format. " +
                        "Missing '=' or detected additional ';'. " +
                        "Keys/Values with '=' or ';' are not supported.");
            }

            String key = keyValuePair[0].trim();
            String value = keyValuePair[1].trim();

            key = ConfigurationUtils.normalizeKey(key);
            // A value of only spaces, such as "a= ", passes the length check and is skipped here.
            if (StringUtils.isBlank(key) || StringUtils.isBlank(value)) {
                continue;
            }

            // The later value wins; despite its wording, the warning's old value is the one
            // discarded.
            String oldValue = configuration.put(key, value);
            if (oldValue != null) {
                slf4jLog.warn("Setting: [" + key + "] + is listed multiple times; old value:[" + oldValue + "] replaces new value:[" + value + "]");
            }
        }
        return configuration;
    }
}
