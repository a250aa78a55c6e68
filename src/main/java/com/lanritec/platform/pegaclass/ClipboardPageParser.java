package com.lanritec.platform.pegaclass;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.platform.datastore.ConfigurationException;
import com.lanritec.platform.logicaldatastore.internal.Logger;
import com.lanritec.platform.logicaldatastore.internal.LogicalDataStoreImpl;
import com.lanritec.platform.message.MessageKey;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parses a clipboard page into a POJO with @Property annotated members.
 * <p>
 * Throws if the base class is "wrong".
 * <p>
 * Note that this doesn't fetch any Pages from the clipboard. At every place in a POJO hierarchy this returns a copy of
 * the clipboard hierarchy.
 */
public class ClipboardPageParser {
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final Logger logger = Logger.get(ClipboardPageParser.class);
  public static final String BASECLASS = "@baseclass";

  private ClipboardPageParser() {
  }

  /**
   * @param clazz the POJO to parse into
   * @param page the Clipboard Page to parse
   * @param <T> the POJO type
   * @return the POJO populated from the page
   * @throws ConfigurationException if the page class doesn't match the class annotation or the POJO can't be instantiated.
   */
  public static <T> T parse(final java.lang.Class<T> clazz, final ClipboardPage page) {
    try {
      final Class classAnnotation = clazz.getAnnotation(Class.class);
      // Comparison is exact and case-sensitive against pxObjClass.
      if (!classAnnotation.name().equals(page.getString("pxObjClass"))) {
        throw new ConfigurationException(
            LogicalDataStoreImpl.messageFinder().get(new MessageKey(BASECLASS, "PegaClass-ParseClassMismatch")),
            page.getString("pxObjClass"), classAnnotation.name());
      }

      final T obj = clazz.newInstance();
      for (final Field f : clazz.getDeclaredFields()) {
        handleProperty(page, obj, f);
      }
      return obj;
    } catch (IllegalAccessException | InstantiationException e) {
      throw new ConfigurationException(e,
          LogicalDataStoreImpl.messageFinder().get(new MessageKey(BASECLASS, "PegaClass-IntrospectionError")));
    }
  }

  private static <T> void handleProperty(final ClipboardPage page, final T obj, final Field f)
      throws IllegalAccessException {
    final Property propertyAnnotation = f.getAnnotation(Property.class);
    if (propertyAnnotation == null) {
      return;
    }

    f.setAccessible(true);

    final ClipboardProperty property = page.getIfPresent(propertyAnnotation.name());
    if (property == null) {
      return;
    }

    final java.lang.Class valueType = f.getType();
    if (valueType.isEnum()) {
      handleEnum(obj, f, property, valueType);
    } else if (property.getMode() == 'L' && List.class.isAssignableFrom(valueType)) {
      // The list field needs a concrete generic element type, for example List<Foo>, and Foo must
      // carry @Class matching each element page's class.
      final ParameterizedType genericType = (ParameterizedType) f.getGenericType();
      final java.lang.Class<?> actualTypeArgument = (java.lang.Class<?>) genericType.getActualTypeArguments()[0];
      final List<Object> l = new ArrayList<>();
      for (final Object o : property) {
        final ClipboardProperty next = (ClipboardProperty) o;
        // Each element is parsed from its own page, so one mismatched element aborts the whole
        // parse.
        l.add(parse(actualTypeArgument, next.getPageValue()));
      }
      f.set(obj, l);
    } else if (!property.getStringValue().isEmpty()) {
      f.set(obj, property.getStringValue());
    }
  }

  private static <T> void handleEnum(final T obj, final Field f, final ClipboardProperty value,
      final java.lang.Class<T> valueType)
      throws IllegalAccessException {
    // Matching is exact and case-sensitive on the constant name, for example "ACTIVE" but not
    // "active". Any other value is logged and thrown.
    for (final Object constant : valueType.getEnumConstants()) {
      if (((Enum<?>) constant).name().equals(value.getStringValue())) {
        f.set(obj, constant);
        return;
      }
    }
    throw exceptionForBadEnum(value, valueType.getEnumConstants());
  }

  private static <T> ConfigurationException exceptionForBadEnum(final ClipboardProperty val, final T[] expectedVals) {
    final ConfigurationException e = new ConfigurationException(
        LogicalDataStoreImpl.messageFinder().get(new MessageKey(BASECLASS, "PegaClass-ParseBadEnumVal")),
        val.getStringValue(), Arrays.toString(expectedVals));
    logger.error(e);
    return e;
  }
}
