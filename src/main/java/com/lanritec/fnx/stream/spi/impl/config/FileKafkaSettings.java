/*
 * Reads settings from a ResourceBundle found by base name, by default stream, such as a
 * stream.properties on the class path. A missing bundle is replaced by an empty one, so lookups
 * just come back empty.
 */
package com.lanritec.fnx.stream.spi.impl.config;

import java.util.Collections;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.ResourceBundle;

class FileKafkaSettings extends KafkaSettings {
    private static final String PROPERTIES_FILE = "stream";
    private ResourceBundle bundle;

    FileKafkaSettings(String configName) {
        try {
            this.bundle = ResourceBundle.getBundle(configName);
        } catch (MissingResourceException e) {
            this.bundle = new EmptyBundle();
        }
    }

    public static FileKafkaSettings defaultConfig() {
        return new FileKafkaSettings(PROPERTIES_FILE);
    }

    @Override
    public Optional<String> get(String property) {
        try {
            return Optional.of(bundle.getString(property));
        } catch (MissingResourceException | ClassCastException e) {
            return Optional.empty();
        }
    }

    private class EmptyBundle extends ResourceBundle {
        private Enumeration<String> keys = Collections.emptyEnumeration();


        @Override
        protected Object handleGetObject(String s) {
            // A null for every key makes getString throw MissingResourceException, which get turns
            // into empty.
            return null;
        }

        @Override
        public Enumeration<String> getKeys() {
            return keys;
        }
    }
}
