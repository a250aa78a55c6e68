/*
 * Wraps a java.beans PropertyDescriptor with a resolved property type and element type, so callers
 * can treat arrays, Lists and indexed accessors alike. getPropertyDescriptors lists a class's
 * properties through Introspector, and getPropertyDescriptor turns each one into this wrapper. The
 * accessor getters read straight from the wrapped descriptor.
 */
package com.lanritec.belvarex.integration.config.internal.util;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.IndexedPropertyDescriptor;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

/**
 * Bean property lookup of the Java-to-schema tools (bean property descriptions of a Java class
 * for service and connector wizards).
 */
public final class PRIndexedPropertyDescriptor
{
  private final PropertyDescriptor mDescriptor;
  private final Class mPropertyType;
  /**
   * Null for a property that is not indexed, and for an indexed one whose element type cannot be
   * found.
   */
  private final Class mIndexedPropertyType;

  private PRIndexedPropertyDescriptor(PropertyDescriptor aDescriptor, Class aPropertyType, Class aIndexedPropertyType)
  {
    mDescriptor = aDescriptor;
    mPropertyType = aPropertyType;
    mIndexedPropertyType = aIndexedPropertyType;
  }

  /**
   * The bean property of a class in the form the Java property mode reads it: arrays, Lists and
   * properties with indexed accessors count as indexed, with the element type as indexed property
   * type (for a List the type argument of its getter, when it names a class). A property with
   * only indexed accessors has the array of its element type as property type. Null when the
   * property has no type.
   */
  public static PRIndexedPropertyDescriptor getPropertyDescriptor(Class aBeanType, PropertyDescriptor aDescriptor)
  {
    // Null when a property has only indexed accessors; the indexed branch below replaces it with
    // an array type.
    Class propertyType = aDescriptor.getPropertyType();
    Class indexedType = null;
    if (aDescriptor instanceof IndexedPropertyDescriptor)
    {
      indexedType = ((IndexedPropertyDescriptor)aDescriptor).getIndexedPropertyType();
      // For example, indexed accessors of type Item alone give Item[].class, taken from a
      // zero-length array's class.
      if (propertyType == null && indexedType != null)
        propertyType = Array.newInstance(indexedType, 0).getClass();
    }
    if (propertyType == null)
      return null;
    // Runs only when no element type is known yet; for int[] the component type int is taken.
    if (indexedType == null && propertyType.isArray())
      indexedType = propertyType.getComponentType();
    else if (indexedType == null && List.class.isAssignableFrom(propertyType) && aDescriptor.getReadMethod() != null)
    {
      // The getter's generic return type carries the element type: List<String> gives String. A
      // raw List, a wildcard such as List<? extends Item> and a nested List<List<Item>> all leave
      // it null, because none of them is a Class.
      Type returnType = aDescriptor.getReadMethod().getGenericReturnType();
      if (returnType instanceof ParameterizedType)
      {
        Type elementType = ((ParameterizedType)returnType).getActualTypeArguments()[0];
        if (elementType instanceof Class)
          indexedType = (Class)elementType;
      }
    }
    return new PRIndexedPropertyDescriptor(aDescriptor, propertyType, indexedType);
  }

  public String getName()
  {
    return mDescriptor.getName();
  }

  public Class getPropertyType()
  {
    return mPropertyType;
  }

  /** The element type of an indexed property, null when it is not known. */
  public Class getIndexedPropertyType()
  {
    return mIndexedPropertyType;
  }

  public Method getReadMethod()
  {
    return mDescriptor.getReadMethod();
  }

  public Method getWriteMethod()
  {
    return mDescriptor.getWriteMethod();
  }

  public Method getIndexedReadMethod()
  {
    return mDescriptor instanceof IndexedPropertyDescriptor ? ((IndexedPropertyDescriptor)mDescriptor).getIndexedReadMethod() : null;
  }

  public Method getIndexedWriteMethod()
  {
    return mDescriptor instanceof IndexedPropertyDescriptor ? ((IndexedPropertyDescriptor)mDescriptor).getIndexedWriteMethod() : null;
  }

  public boolean isArray()
  {
    return mPropertyType.isArray();
  }

  public boolean isList()
  {
    return List.class.isAssignableFrom(mPropertyType);
  }

  public boolean isIndexed()
  {
    // True even when the element type is null, as for a raw List.
    return mDescriptor instanceof IndexedPropertyDescriptor || isArray() || isList();
  }

  /**
   * The bean properties of a class and its superclasses below java.lang.Object (so the "class"
   * pseudo-property of getClass is not among them); a property with indexed accessors comes as an
   * IndexedPropertyDescriptor.
   */
  public static PropertyDescriptor[] getPropertyDescriptors(Class aClass) throws IntrospectionException
  {
    // Introspector rejects a stop class that is not a superclass of the bean class, and an
    // interface has no superclass, so interfaces are introspected without one.
    BeanInfo info = aClass.isInterface() ? Introspector.getBeanInfo(aClass) : Introspector.getBeanInfo(aClass, Object.class);
    return info.getPropertyDescriptors();
  }
}
