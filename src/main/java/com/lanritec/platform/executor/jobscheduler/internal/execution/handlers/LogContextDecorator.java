/*
 * Sets LogContext entries for the length of a Runnable and restores them afterwards. withProperty
 * collects the properties; they are applied just before the run and reverted in a finally block,
 * so the previous values come back even when the run throws. Per-property state is then reset, so
 * the same decorator can be run again.
 */
package com.lanritec.platform.executor.jobscheduler.internal.execution.handlers;

import com.google.common.collect.Maps;
import com.lanritec.belvarex.priv.LogContext;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Map;

/**
 * Simple class that allows to add key value for LoggingContext within given scope.
 * Skips overriding key property if already set, unless override is requested
 *
 */
class LogContextDecorator {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Entries are keyed by property key, so a second withProperty call with the same key replaces
     * the first.
     */
    private Map<String, LogProperty> properties = Maps.newHashMap();

    public LogContextDecorator withProperty(String key, String value, boolean override) {
        properties.put(key, new LogProperty(key, value, override));
        return this;
    }

    public void runInDecoratedScope(Runnable runnable) {
        overrideProperties();
        try {
            runnable.run();
        } finally {
            revertOldProperties();
            cleanLogPropertiesStates();
        }
    }

    private void cleanLogPropertiesStates() {
        properties.values().forEach(property -> {
            property.oldValue = null;
            property.overridden = false;
        });
    }

    private void overrideProperties() {
        properties.values().forEach(property -> {
            property.oldValue = LogContext.get(property.key);
            // An existing non-blank value is kept unless override is set. For example, with
            // override false and an old value of "A:1", the entry stays "A:1" and overridden stays
            // false.
            if (property.override || StringUtils.isBlank(property.oldValue)) {
                putValue(property.key, property.newValue);
                property.overridden = true;
            } else {
                property.overridden = false;
            }
        });
    }

    private void revertOldProperties() {
        properties.values().forEach(property -> {
            if (property.overridden) {
                // Only keys this decorator wrote are restored. A null old value removes the key
                // instead of storing null.
                putValue(property.key, property.oldValue);
            }
        });
    }

    private void putValue(String key, String value) {
        if (value == null) {
            LogContext.remove(key);
        } else {
            LogContext.put(key, value);
        }
    }

    private static class LogProperty {
        String key;
        String newValue;
        String oldValue;
        boolean override;
        boolean overridden;

        public LogProperty(String key, String newValue, boolean override) {
            this.key = key;
            this.newValue = newValue;
            this.override = override;
        }
    }

}
