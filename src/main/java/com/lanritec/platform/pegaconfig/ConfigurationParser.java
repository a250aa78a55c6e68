/*
 * Fills the @Config-annotated fields of an object with values read from a Configuration. For each
 * such field it builds a setting name: any {field} group in the annotation name is replaced with
 * the current value of that field, and the @Root prefix plus a slash is added in front when the
 * class declares one. It then looks up that setting and, if a value is present, stores it in the
 * field, converting it to an integer for int or Integer fields. Failures are raised as
 * ParserException, which can carry a localized message and its inserts.
 */
package com.lanritec.platform.pegaconfig;

import com.google.common.base.Function;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.environment.configuration.EnvironmentSetting;
import com.lanritec.platform.environment.configuration.EnvironmentSettings;
import com.lanritec.platform.logicaldatastore.internal.LogicalDataStoreImpl;
import com.lanritec.platform.message.Message;
import com.lanritec.platform.message.MessageKey;

import java.io.Serializable;
import java.lang.reflect.Field;

/**
 * Binds the @Config annotated fields of a POJO from a Configuration.
 */
public final class ConfigurationParser<T> {
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final String DEFAULT_ROOT = "";
  private final Class<T> clazz;

  public ConfigurationParser(final Class<T> clazz) {
    this.clazz = clazz;
  }

  public void bind(final T instance, final Configuration configuration) {
    // Fields are visited in declaration order, so a {field} placeholder reads whatever value the
    // referenced field holds at that moment, including a value bound earlier in the same call.
    for (final Field field : clazz.getDeclaredFields()) {
      this.handleField(instance, configuration, field);
    }
  }

  private void handleField(final T instance, final Configuration configuration, final Field field) {
    final Config c = field.getAnnotation(Config.class);
    if (c == null)
      return;

    try {
      field.setAccessible(true);

      final String key = buildKey(instance, c);

      // The setting is created with a null default, so a missing setting gives null and the field
      // keeps its current value.
      final EnvironmentSetting<String> envSetting =
          EnvironmentSettings.env(key, (String) null,
              EnvironmentSettings.describe(String.format("Setting: %s", key)), new Function[0]);
      final String value = configuration.get(envSetting);

      if (value != null) {
        setField(key, instance, field, value);
      }
    } catch (final IllegalAccessException e) {
      throw new ParserException(e);
    }
  }

  private void setField(final String setting, final T instance, final Field field, final String value) throws IllegalAccessException {
    final Class<?> fieldClass = field.getType();
    if (fieldClass == Integer.TYPE || fieldClass == Integer.class) {
      try {
        field.set(instance, Integer.valueOf(value));
      } catch (final NumberFormatException e) {
        // The message inserts are the setting name, the bad value and the expected type, for
        // example "timeout", "abc" and "integer".
        throw new ParserException(e, LogicalDataStoreImpl.messageFinder().get(new
            MessageKey("Data-Admin-DB-Name", "PegaConfig-BadSettingType")), setting, value, "integer");
      }
    } else {
      // Every type other than int and Integer receives the raw string.
      field.set(instance, value);
    }
  }

  private String buildKey(final T instance, final Config c) throws IllegalAccessException {
    String configName = c.name();
    if (isDynamic(configName)) {
      configName = parseDynamicConfigName(instance, configName);
    }

    // Example: with @Root(root = "store"), a field name holding "main" and @Config(name =
    // "{name}/timeout"), the key becomes "store/main/timeout".
    return getRootPath() + configName;
  }

  private String getRootPath() {
    Root config = clazz.getAnnotation(Root.class);
    // A missing, null or empty root gives no prefix, so the name is used as written.
    if (config == null || config.root() == null || config.root().isEmpty()) {
      return DEFAULT_ROOT;
    } else {
      return config.root() + "/";
    }
  }

  private String parseDynamicConfigName(final T instance, final String configurationName) throws IllegalAccessException {
    final String substringToReplace = extractStringToReplace(configurationName);
    return replaceKey(instance, configurationName, substringToReplace);
  }

  private String extractStringToReplace(final String configurationName) {
    // Takes the text from the first '{' through the first '}', for example "{thing}" out of
    // "{thing}.size"; only this first group is located.
    return configurationName.substring(configurationName.indexOf('{'), configurationName.indexOf('}') + 1);
  }

  private boolean isDynamic(final String name) {
    return name.contains("{");
  }

  private String replaceKey(final T instance, final String name, final String substringToReplace)
      throws IllegalAccessException {
    final String fieldName = stripBrackets(substringToReplace);
    final Field forName = getFieldForName(fieldName);
    forName.setAccessible(true);
    // Every occurrence of that exact group is replaced, and String.valueOf turns a null field
    // value into the text "null".
    return name.replace(substringToReplace, String.valueOf(forName.get(instance)));
  }

  private Field getFieldForName(final String fieldName) {
    for (final Field field : clazz.getDeclaredFields()) {
      if (field.getName().equals(fieldName)) {
        return field;
      }
    }
    // The name inside the braces must match a field declared on the bound class itself.
    throw new ParserException("Field to replace not found!");
  }

  private String stripBrackets(final String str) {
    // Drops the first and last characters, turning "{thing}" into "thing".
    return str.substring(1, str.length() - 1);
  }

  public static class ParserException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final Message message;
    private final Serializable[] inserts;

    ParserException(final Throwable cause, final Message m, final Serializable... inserts) {
      super(cause);
      this.message = m;
      this.inserts = inserts;
    }

    ParserException(final String message) {
      super(message);
      this.message = null;
      this.inserts = null;
    }

    ParserException(Throwable cause) {
      super(cause);
      this.message = null;
      this.inserts = null;
    }

    @Override
    public String getMessage() {
      // Exceptions built without a Message fall back to the standard message, which is the given
      // text or the cause's description.
      if (message == null) {
        return super.getMessage();
      }
      return message.text(inserts);
    }
  }
}
