/*
 * Wraps a ConcurrentHashMap so that null keys and values can be stored: every key or value going
 * in passes through mask, which swaps null for the NULL marker, and every one coming out passes
 * through unmask, which swaps it back. All map state lives in mMap, so each operation keeps
 * ConcurrentHashMap's own atomicity, and the entry set is a live view of it.
 */
package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A thread-safe map, backed by a ConcurrentHashMap, that also takes null keys and null values
 * (as the HashMaps it replaces did): they are kept under a marker and given back as null.
 */
public class ConcurrentHashMapWithNullSupport<K, V> extends AbstractMap<K, V> implements ConcurrentMap<K, V>, Serializable
{
    private static final long serialVersionUID = -6208315846720154227L;

    private static final String VERSION = ModuleVersion.register("$Id: ConcurrentHashMapWithNullSupport.java $");

    /** Stands for null in the backing map; one instance, also after deserialization. */
    private static final class NullMarker implements Serializable
    {
        private static final long serialVersionUID = 1L;

        /**
         * Deserialization returns the shared NULL, so unmask's identity test still recognises the
         * marker in a deserialized map.
         */
        private Object readResolve()
        {
            return NULL;
        }
    }

    private static final Object NULL = new NullMarker();

    private final ConcurrentHashMap<Object, Object> mMap;

    public ConcurrentHashMapWithNullSupport()
    {
        mMap = new ConcurrentHashMap<Object, Object>();
    }

    public ConcurrentHashMapWithNullSupport(int aInitialCapacity)
    {
        mMap = new ConcurrentHashMap<Object, Object>(aInitialCapacity);
    }

    private static Object mask(Object aObject)
    {
        return aObject == null ? NULL : aObject;
    }

    @SuppressWarnings("unchecked")
    private static <T> T unmask(Object aObject)
    {
        return aObject == NULL ? null : (T) aObject;
    }

    @Override
    public int size()
    {
        return mMap.size();
    }

    @Override
    public boolean isEmpty()
    {
        return mMap.isEmpty();
    }

    @Override
    public boolean containsKey(Object aKey)
    {
        return mMap.containsKey(mask(aKey));
    }

    @Override
    public boolean containsValue(Object aValue)
    {
        // containsValue(null) looks for the marker, so it is true exactly when some key maps to
        // null.
        return mMap.containsValue(mask(aValue));
    }

    @Override
    public V get(Object aKey)
    {
        return unmask(mMap.get(mask(aKey)));
    }

    @Override
    public V put(K aKey, V aValue)
    {
        // Returns null both when the key was absent and when its previous value was null, since
        // mMap.put gives null for an absent key and unmask turns the marker into null.
        return unmask(mMap.put(mask(aKey), mask(aValue)));
    }

    @Override
    public V remove(Object aKey)
    {
        return unmask(mMap.remove(mask(aKey)));
    }

    @Override
    public void clear()
    {
        mMap.clear();
    }

    @Override
    public V putIfAbsent(K aKey, V aValue)
    {
        return unmask(mMap.putIfAbsent(mask(aKey), mask(aValue)));
    }

    /**
     * Puts the value unless the key has one; returns the value the key holds afterwards (the one
     * already there, or aValue).
     */
    public V putIfAbsentReturnValue(K aKey, V aValue)
    {
        Object previous = mMap.putIfAbsent(mask(aKey), mask(aValue));
        // mMap never holds null, so a null previous means the put happened:
        // putIfAbsentReturnValue(k, "a") on an empty map gives "a", and a second call with "b"
        // gives "a" again.
        return previous == null ? aValue : ConcurrentHashMapWithNullSupport.<V>unmask(previous);
    }

    @Override
    public boolean remove(Object aKey, Object aValue)
    {
        // The value is masked as well, so remove(k, null) removes only an entry that holds null.
        return mMap.remove(mask(aKey), mask(aValue));
    }

    @Override
    public boolean replace(K aKey, V aOldValue, V aNewValue)
    {
        return mMap.replace(mask(aKey), mask(aOldValue), mask(aNewValue));
    }

    @Override
    public V replace(K aKey, V aValue)
    {
        return unmask(mMap.replace(mask(aKey), mask(aValue)));
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet()
    {
        return new AbstractSet<Map.Entry<K, V>>()
        {
            @Override
            public Iterator<Map.Entry<K, V>> iterator()
            {
                // Each iterator walks mMap's entry set directly, so, like ConcurrentHashMap's
                // weakly consistent iterators, it reflects concurrent changes without throwing
                // ConcurrentModificationException.
                final Iterator<Map.Entry<Object, Object>> it = mMap.entrySet().iterator();
                return new Iterator<Map.Entry<K, V>>()
                {
                    public boolean hasNext()
                    {
                        return it.hasNext();
                    }

                    public Map.Entry<K, V> next()
                    {
                        final Map.Entry<Object, Object> entry = it.next();
                        // The entry handed out holds unmasked copies of the key and value; later
                        // changes to mMap are not seen through it.
                        return new AbstractMap.SimpleEntry<K, V>(ConcurrentHashMapWithNullSupport.<K>unmask(entry.getKey()),
                                                                 ConcurrentHashMapWithNullSupport.<V>unmask(entry.getValue()))
                        {
                            private static final long serialVersionUID = 1L;

                            @Override
                            public V setValue(V aValue)
                            {
                                // The masked value goes to the backing entry first, so the map is
                                // updated; then the local copy is changed to match and its old
                                // value returned.
                                entry.setValue(mask(aValue));
                                return super.setValue(aValue);
                            }
                        };
                    }

                    public void remove()
                    {
                        it.remove();
                    }
                };
            }

            @Override
            public int size()
            {
                return mMap.size();
            }

            @Override
            public void clear()
            {
                mMap.clear();
            }
        };
    }
}
