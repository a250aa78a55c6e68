/*
 * Presents any Java object as a read-only clipboard page by reflection. Every property access goes
 * through getter, which strips a leading "." and looks the name up in the map built by walking the
 * object's class, superclasses and interfaces for methods marked with PRWrappable.Getter. That map
 * is rebuilt on every lookup; nothing is cached. read invokes the method found, asList turns a
 * collection, map or array result into a list for the indexed calls, and from wraps nested objects
 * the same way. Every mutator returns false, returns null or throws UnsupportedOperationException.
 */
package com.lanritec.belvarex.deploy.internal.wrapperobject.getset;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.wrapper.AbstractPRObjectWrapper;
import com.lanritec.belvarex.priv.rulemgmt.wrapper.PRWrappable;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Shows a Java object (a {@link PRWrappable}) on a clipboard page through its getters, read only:
 * a property reads the method that its class, a superclass or an interface marks with
 * {@code @PRWrappable.Getter(propertyName = ...)} for that name. A getter that returns a collection,
 * a map or an array is a list property (1-based); one that returns another object is a page
 * property, shown the same way. Writes are refused (the setters report false).
 */
public class ObjectWrapperGetters extends AbstractPRObjectWrapper
{
    private static final String VERSION = ModuleVersion.register("$Id: ObjectWrapperGetters.java $");
    private static final LogHelper oLog = new LogHelper(ObjectWrapperGetters.class);

    /**
     * Never null, since from returns null rather than build a wrapper around null.
     */
    private final Object mObject;

    private ObjectWrapperGetters(Object aObject)
    {
        mObject = aObject;
    }

    /**
     * @return the wrapper of the object, or null for a null object
     */
    public static ObjectWrapperGetters from(Object aObject)
    {
        return aObject == null ? null : new ObjectWrapperGetters(aObject);
    }

    @Override
    public Object prGetWrappedObject()
    {
        return mObject;
    }

    /**
     * 's' for a value, 'l' for a list of values, 'S' for an object, 'L' for a list of objects, and
     * '?' when the object has no such getter.
     */
    @Override
    public char prGetMode(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName)
    {
        // For example, a getter returning List<String> or String[] gives 'l', List<Order> gives
        // 'L', Integer gives 's' and any other class gives 'S'.
        Method getter = getter(propertyName(aMethodName));
        if (getter == null)
        {
            return '?';
        }
        Class<?> type = getter.getReturnType();
        // Maps count as lists: their values are the elements and their keys are dropped.
        boolean list = Collection.class.isAssignableFrom(type) || Map.class.isAssignableFrom(type) || type.isArray();
        if (list)
        {
            Class<?> component = type.isArray() ? type.getComponentType() : elementType(getter);
            // A raw collection, or one whose element type is not a plain class, has no known
            // element class, so it is treated as a list of objects.
            return component != null && isValueType(component) ? 'l' : 'L';
        }
        return isValueType(type) ? 's' : 'S';
    }

    /** The names of the properties the object's getters are marked for. */
    @Override
    public Set<String> prGetPropertyNames(PublicAPI aTools, ClipboardPage aPage)
    {
        // A new sorted TreeSet on each call.
        return new TreeSet<String>(getters(mObject.getClass()).keySet());
    }

    @Override
    public String prGetString(PublicAPI aTools, ClipboardPage aPage, String aName)
    {
        // Goes through prGet, so the value is String.valueOf of the getter's result; it is null
        // when the object has no getter for the name or the getter fails.
        return prGet(aTools, null, aName);
    }

    @Override
    public boolean prContainsKey(PublicAPI aTools, ClipboardPage aPage, String aName)
    {
        return getter(propertyName(aName)) != null;
    }

    /** The declared element (or map value) class of a collection or map getter, or null when not known. */
    private static Class<?> elementType(Method aGetter)
    {
        Type generic = aGetter.getGenericReturnType();
        if (generic instanceof ParameterizedType)
        {
            Type[] arguments = ((ParameterizedType) generic).getActualTypeArguments();
            // The last type argument is the element of a Collection<E> and the value of a
            // Map<K,V>, matching how asList flattens a map to its values.
            Type last = arguments[arguments.length - 1];
            // A type variable or a nested parameterized type such as List<List<String>> is not a
            // Class, so the result is null.
            return last instanceof Class ? (Class<?>) last : null;
        }
        return null;
    }

    private static boolean isValueType(Class<?> aType)
    {
        // Value types print as text through String.valueOf; any other class is exposed as a nested
        // page.
        return aType.isPrimitive() || CharSequence.class.isAssignableFrom(aType) || Number.class.isAssignableFrom(aType)
                || Boolean.class == aType || Character.class == aType || java.util.Date.class.isAssignableFrom(aType)
                || aType.isEnum();
    }

    @Override
    public boolean isSerializable()
    {
        // Only the wrapped object's own type is checked, not what its getters return.
        return mObject instanceof java.io.Serializable;
    }

    @Override
    public PRObjectWrapper prCopy()
    {
        // The copy wraps the same object; nothing is copied deeply.
        return new ObjectWrapperGetters(mObject);
    }

    @Override
    public String prGet(PublicAPI thread, ClipboardProperty aProperty, String propName)
    {
        Object value = read(propName);
        // For a list property this gives the whole collection's toString, not one element.
        return value == null ? null : String.valueOf(value);
    }

    @Override
    public String prGet(PublicAPI thread, ClipboardProperty aProperty, String propName, int index)
    {
        Object value = element(propName, index);
        return value == null ? null : String.valueOf(value);
    }

    @Override
    public PRObjectWrapper prGetObject(PublicAPI thread, ClipboardProperty aProperty, String propName)
    {
        // Null when the getter is missing, fails or returns null.
        return from(read(propName));
    }

    @Override
    public PRObjectWrapper prGetObject(PublicAPI thread, ClipboardProperty aProperty, String propName, int index)
    {
        return from(element(propName, index));
    }

    @Override
    public int prSize(PublicAPI thread, ClipboardProperty aProperty, String propName)
    {
        // 0 when the property is missing, null, or not a collection, map or array, because asList
        // returns an empty list then.
        return asList(read(propName)).size();
    }

    @Override
    public void prRemove(PublicAPI thread, ClipboardProperty aProperty, String propName, int index)
    {
        throw new UnsupportedOperationException("The wrapped " + mObject.getClass().getName() + " is read only");
    }

    @Override
    public boolean prSet(PublicAPI thread, ClipboardProperty aProperty, String propName, String value)
    {
        // Writes report false instead of throwing, while remove, add and clear throw.
        return false;
    }

    @Override
    public boolean prSet(PublicAPI thread, ClipboardProperty aProperty, String propName, int index, String value)
    {
        return false;
    }

    @Override
    public boolean prSet(PublicAPI thread, ClipboardProperty aProperty, String propName, PRObjectWrapper sub_object)
    {
        return false;
    }

    @Override
    public boolean prSet(PublicAPI thread, ClipboardProperty aProperty, String propName, int index,
            PRObjectWrapper sub_object)
    {
        return false;
    }

    @Override
    public PRObjectWrapper prGetNew(PublicAPI thread, ClipboardProperty aProperty, String propName)
    {
        // No new sub-object can be created on a read-only wrapper.
        return null;
    }

    @Override
    public void prAdd(PublicAPI thread, ClipboardProperty aProperty, String propName, int index, PRObjectWrapper anObject)
    {
        throw new UnsupportedOperationException("The wrapped " + mObject.getClass().getName() + " is read only");
    }

    @Override
    public void prAdd(PublicAPI thread, ClipboardProperty aProperty, String propName, int index, String anObject)
    {
        throw new UnsupportedOperationException("The wrapped " + mObject.getClass().getName() + " is read only");
    }

    @Override
    public void prClear(PublicAPI thread, ClipboardProperty aProperty, String propName)
    {
        throw new UnsupportedOperationException("The wrapped " + mObject.getClass().getName() + " is read only");
    }

    /** The element of a list property, counted from 1; null past its end. */
    private Object element(String aPropName, int aIndex)
    {
        List<?> list = asList(read(aPropName));
        // For a list of three, indexes 1 to 3 map to positions 0 to 2, and 0, 4 or a negative
        // index gives null. The getter is invoked again on every element call, so each index reads
        // the current value.
        return aIndex >= 1 && aIndex <= list.size() ? list.get(aIndex - 1) : null;
    }

    private static List<?> asList(Object aValue)
    {
        if (aValue instanceof List)
        {
            // A List is returned as is, so element and size see the live list; other collections
            // are copied.
            return (List<?>) aValue;
        }
        if (aValue instanceof Collection)
        {
            // A copied collection keeps its iteration order, so for an unordered set the indexes
            // follow whatever order it iterates in.
            return new ArrayList<Object>((Collection<?>) aValue);
        }
        if (aValue instanceof Map)
        {
            return new ArrayList<Object>(((Map<?, ?>) aValue).values());
        }
        if (aValue != null && aValue.getClass().isArray())
        {
            // Array.get boxes primitive elements, so an int[] yields Integers.
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(aValue); i++)
            {
                list.add(java.lang.reflect.Array.get(aValue, i));
            }
            return list;
        }
        // A scalar or null value acts as an empty list.
        return new ArrayList<Object>();
    }

    /** The value of the getter of the property, or null when the object has none. */
    private Object read(String aPropName)
    {
        Method getter = getter(propertyName(aPropName));
        if (getter == null)
        {
            return null;
        }
        try
        {
            // Invoked with no arguments; collect keeps only zero-parameter methods.
            return getter.invoke(mObject);
        }
        catch (IllegalAccessException | InvocationTargetException e)
        {
            // A getter that throws is logged with its cause and read as null, so the failure never
            // reaches the clipboard caller.
            oLog.error("Could not read " + aPropName + " of " + mObject.getClass().getName(), e);
            return null;
        }
    }

    /** The name without a leading ".". */
    static String propertyName(String aPropName)
    {
        // ".Total" and "Total" name the same property.
        return aPropName.startsWith(".") ? aPropName.substring(1) : aPropName;
    }

    /** The getter marked for the property, or null. */
    private Method getter(String aName)
    {
        return getters(mObject.getClass()).get(aName);
    }

    /** The marked getters of the class, its superclasses and interfaces, by property name. */
    static Map<String, Method> getters(Class<?> aClass)
    {
        // Keyed by property name, so each name maps to exactly one method and the names come out
        // sorted.
        Map<String, Method> getters = new TreeMap<String, Method>();
        collect(aClass, getters);
        return getters;
    }

    private static void collect(Class<?> aClass, Map<String, Method> aGetters)
    {
        // Object, and the null above the top of a class chain or as an interface's superclass, end
        // the recursion.
        if (aClass == null || aClass == Object.class)
        {
            return;
        }
        for (Method method : aClass.getDeclaredMethods())
        {
            PRWrappable.Getter mark = method.getAnnotation(PRWrappable.Getter.class);
            // The first method found for a name wins: a class's own getters beat its superclass's,
            // and a marked method that takes parameters is skipped.
            if (mark != null && method.getParameterCount() == 0 && !aGetters.containsKey(mark.propertyName()))
            {
                // Lets read invoke getters that are not public.
                method.setAccessible(true);
                aGetters.put(mark.propertyName(), method);
            }
        }
        collect(aClass.getSuperclass(), aGetters);
        // Interfaces are walked only after the whole superclass chain, so a method marked on an
        // interface counts only when no class in the chain marks the same name.
        for (Class<?> anInterface : aClass.getInterfaces())
        {
            collect(anInterface, aGetters);
        }
    }
}
