package com.lanritec.belvarex.integration.config.internal.util;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;

/**
 * Bean property lookup of the Java-to-schema tools (bean property descriptions of a Java class
 * for service and connector wizards).
 */
public final class PRIndexedPropertyDescriptor
{
  private PRIndexedPropertyDescriptor()
  {
  }

  /**
   * The bean properties of a class and its superclasses below java.lang.Object (so the "class"
   * pseudo-property of getClass is not among them); a property with indexed accessors comes as an
   * IndexedPropertyDescriptor.
   */
  public static PropertyDescriptor[] getPropertyDescriptors(Class aClass) throws IntrospectionException
  {
    BeanInfo info = aClass.isInterface() ? Introspector.getBeanInfo(aClass) : Introspector.getBeanInfo(aClass, Object.class);
    return info.getPropertyDescriptors();
  }
}
