/*
 * Checks that parsing a semicolon-separated name=value string drops an entry whose value is empty.
 * Of first= and second=2, only second's value survives.
 */
package com.lanritec.platform.environment.configuration.internal.sources;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

/**
 * Settings read from the JVM argument.
 */
public class ConfigurationReaderJVMTest {

    @Test
    public void entryWithAnEmptyValueIsIgnored() {
        Map<String, String> configuration = new ConfigurationReaderJVM().getConfiguration("first=;second=2");

        assertEquals(1, configuration.size());
        assertEquals("2", configuration.values().iterator().next());
    }
}
