/*
 * Temporarily sets key/value pairs in LogContext while a Runnable runs, then restores what was
 * there before. Properties are registered with withProperty. runInDecoratedScope then saves each
 * current value and writes the new one where allowed. It runs the task, puts back only the values
 * it wrote, and clears the saved state so the decorator can be reused.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.execution.posthandlers;

import com.google.common.collect.Maps;
import com.lanritec.belvarex.priv.LogContext;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Map;

class LogContextDecorator {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private Map<String, LogProperty> properties = Maps.newHashMap();

  /**
   * The map is keyed by key, so a second call with the same key replaces the first. With override
   * false, the value is applied only when the current one is blank.
   */
  public LogContextDecorator withProperty(String key, String value, boolean override) {
    properties.put(key, new LogProperty(key, value, override));

    return this;
  }

  public void runInDecoratedScope(Runnable runnable) {
    overrideProperties();
    try {
      runnable.run();
    } finally {
      // This runs in finally so old values return even if the task throws. It must come before the
      // cleanup, which erases the saved old values.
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

      // Example with override false: an existing "x" is left alone and never reverted. An existing
      // "" is replaced and later "" is put back. An existing null is replaced and later removed
      // through putValue.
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

    String key, newValue, oldValue;
    boolean override, overridden;

    public LogProperty(String key, String newValue, boolean override) {
      this.key = key;
      this.newValue = newValue;
      this.override = override;
    }
  }
}
