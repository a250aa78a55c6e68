/*
 * Implements a chained hash map whose table length is always a power of two, so the bucket comes
 * from masking the spread hash. put, get and remove convert the key, hash it, find the bucket and
 * walk its chain. Structural changes go through addMapping and removeMapping, which call the
 * overridable createEntry, addEntry, removeEntry and destroyEntry hooks and bump modCount. The
 * iterators use modCount to fail fast. The table doubles whenever the size reaches the threshold
 * of capacity times load factor. Serialization writes the entries through doWriteObject and
 * rebuilds them through doReadObject instead of using the transient fields.
 */
package com.lanritec.belvarex.priv.collections.map;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.collections.IterableMap;
import com.lanritec.belvarex.priv.collections.KeyValue;
import com.lanritec.belvarex.priv.collections.MapIterator;
import com.lanritec.belvarex.priv.collections.iterators.EmptyMapIterator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A hash map whose buckets hold chains of {@link HashEntry} objects. Subclasses change how
 * entries are created, added, updated and destroyed through the protected methods, and may walk
 * the buckets in <code>data</code> directly; the MRU and MFU maps of this package do both.
 * A null key is stored under the {@link #NULL} marker.
 */
public class AbstractHashedMap extends AbstractMap implements IterableMap
{
  public static final String VERSION = ModuleVersion.register("$Id: AbstractHashedMap.java 0 2019-10-10 14:59:41Z - $");

  /**
   * The defaults agree with each other: 16 × 0.75 = 12.
   */
  protected static final int DEFAULT_CAPACITY = 16;
  protected static final int DEFAULT_THRESHOLD = 12;
  protected static final float DEFAULT_LOAD_FACTOR = 0.75f;
  /**
   * 2^30 is the largest power of two that fits in an int, so doubling never goes past it.
   */
  protected static final int MAXIMUM_CAPACITY = 1 << 30;
  protected static final String NO_NEXT_ENTRY = "No next() entry in the iteration";
  protected static final String REMOVE_INVALID = "remove() can only be called once after next()";
  protected static final String GETKEY_INVALID = "getKey() can only be called after next() and before remove()";
  protected static final String GETVALUE_INVALID = "getValue() can only be called after next() and before remove()";
  protected static final String SETVALUE_INVALID = "setValue() can only be called after next() and before remove()";

  /** Stands for the null key inside the map. */
  protected static final Object NULL = new Object();

  /**
   * All state is transient: doWriteObject and doReadObject write and read it by hand, and the
   * views are rebuilt lazily after reading.
   */
  protected transient float loadFactor;
  protected transient int size;
  protected transient HashEntry[] data;
  protected transient int threshold;
  /**
   * Increased by adding, removing, clearing and resizing, but not by replacing a value. Iterators
   * compare it to detect outside changes.
   */
  protected transient int modCount;
  /**
   * The three views are created on first use and then reused; they read the live map.
   */
  protected transient Set entrySet;
  protected transient Set keySet;
  protected transient Collection values;

  /**
   * For deserialization only: the state is read by {@link #doReadObject}.
   */
  protected AbstractHashedMap()
  {
  }

  protected AbstractHashedMap(int aInitialCapacity)
  {
    this(aInitialCapacity, DEFAULT_LOAD_FACTOR);
  }

  /**
   * Example: a capacity of 10 with load factor 0.75 becomes a table of 16 with threshold 12. A NaN
   * or non-positive load factor is rejected.
   */
  protected AbstractHashedMap(int aInitialCapacity, float aLoadFactor)
  {
    if (aInitialCapacity < 1) {
      throw new IllegalArgumentException("Initial capacity must be greater than 0");
    }
    if (aLoadFactor <= 0.0f || Float.isNaN(aLoadFactor)) {
      throw new IllegalArgumentException("Load factor must be greater than 0");
    }
    this.loadFactor = aLoadFactor;
    int capacity = calculateNewCapacity(aInitialCapacity);
    this.threshold = calculateThreshold(capacity, aLoadFactor);
    this.data = new HashEntry[capacity];
    init();
  }

  /**
   * Nothing is checked here. The caller must pass a power-of-two length, because hashIndex masks
   * with length − 1.
   */
  protected AbstractHashedMap(int aInitialCapacity, float aLoadFactor, int aThreshold)
  {
    this.loadFactor = aLoadFactor;
    this.data = new HashEntry[aInitialCapacity];
    this.threshold = aThreshold;
    init();
  }

  /**
   * Twice the source size, at least 16. A source of 5 gives 16 buckets and a source of 20 gives
   * 64, so putAll can add everything without a resize.
   */
  protected AbstractHashedMap(Map aMap)
  {
    this(Math.max(2 * aMap.size(), DEFAULT_CAPACITY), DEFAULT_LOAD_FACTOR);
    putAll(aMap);
  }

  /**
   * Called once the map is constructed or deserialized; subclasses set up their own state here.
   */
  protected void init()
  {
  }

  /**
   * Returns null both for a missing key and for a key mapped to null; containsKey tells the two
   * apart.
   */
  public Object get(Object aKey)
  {
    HashEntry entry = getEntry(aKey);
    return entry == null ? null : entry.getValue();
  }

  public int size()
  {
    return size;
  }

  public boolean isEmpty()
  {
    return size == 0;
  }

  public boolean containsKey(Object aKey)
  {
    return getEntry(aKey) != null;
  }

  /**
   * Scans every bucket, so the cost grows with the table length as well as the size. A null value
   * matches only stored nulls.
   */
  public boolean containsValue(Object aValue)
  {
    for (int i = 0; i < data.length; i++) {
      for (HashEntry entry = data[i]; entry != null; entry = entry.next) {
        if (aValue == null ? entry.getValue() == null : isEqualValue(aValue, entry.getValue())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Comparing the cached hash first avoids calling equals for most entries in the chain. The old
   * value is returned on a replace and null on a new key, and a replace leaves modCount unchanged.
   */
  public Object put(Object aKey, Object aValue)
  {
    Object key = convertKey(aKey);
    int hashCode = hash(key);
    int index = hashIndex(hashCode, data.length);
    for (HashEntry entry = data[index]; entry != null; entry = entry.next) {
      if (entry.hashCode == hashCode && isEqualKey(key, entry.key)) {
        Object oldValue = entry.getValue();
        updateEntry(entry, aValue);
        return oldValue;
      }
    }
    // Passes the bucket index already computed; the table may grow inside addMapping.
    addMapping(index, hashCode, key, aValue);
    return null;
  }

  public void putAll(Map aMap)
  {
    int mapSize = aMap.size();
    if (mapSize == 0) {
      return;
    }
    // The table is sized once for the combined size. Example: size 0, 12 new entries, load 0.75
    // gives 12 / 0.75 + 1 = 17, so the table becomes 32 and no doubling happens during the puts.
    int newSize = (int) ((size + mapSize) / loadFactor + 1);
    ensureCapacity(calculateNewCapacity(newSize));
    for (Iterator it = aMap.entrySet().iterator(); it.hasNext();) {
      Map.Entry entry = (Map.Entry) it.next();
      put(entry.getKey(), entry.getValue());
    }
  }

  /**
   * The previous entry is tracked because the chain is singly linked, and unlinking needs the
   * entry before the match.
   */
  public Object remove(Object aKey)
  {
    Object key = convertKey(aKey);
    int hashCode = hash(key);
    int index = hashIndex(hashCode, data.length);
    HashEntry previous = null;
    for (HashEntry entry = data[index]; entry != null; entry = entry.next) {
      if (entry.hashCode == hashCode && isEqualKey(key, entry.key)) {
        Object oldValue = entry.getValue();
        removeMapping(entry, index, previous);
        return oldValue;
      }
      previous = entry;
    }
    return null;
  }

  /**
   * Keeps the table length and threshold and empties every bucket, so the map does not shrink
   * after a clear.
   */
  public void clear()
  {
    modCount++;
    for (int i = data.length - 1; i >= 0; i--) {
      data[i] = null;
    }
    size = 0;
  }

  /**
   * Replaces a null key by the {@link #NULL} marker, so that it can be hashed and compared.
   */
  protected Object convertKey(Object aKey)
  {
    return aKey == null ? NULL : aKey;
  }

  /**
   * Spreads the bits of the key's hash code, so that keys whose codes differ only in the high
   * bits do not all fall into the same bucket.
   */
  protected int hash(Object aKey)
  {
    int h = aKey.hashCode();
    h += ~(h << 9);
    h ^= (h >>> 14);
    h += (h << 4);
    h ^= (h >>> 10);
    return h;
  }

  /**
   * aKey1 is the converted key and never null, so equals can be called on it. The identity test
   * lets the NULL marker match itself.
   */
  protected boolean isEqualKey(Object aKey1, Object aKey2)
  {
    return aKey1 == aKey2 || aKey1.equals(aKey2);
  }

  protected boolean isEqualValue(Object aValue1, Object aValue2)
  {
    return aValue1 == aValue2 || aValue1.equals(aValue2);
  }

  /**
   * The bucket of a hash code; the table length is always a power of two.
   */
  protected int hashIndex(int aHashCode, int aDataSize)
  {
    // Example: hash 37 with 16 buckets gives 37 & 15 = 5. A negative hash still gives an index
    // from 0 to length − 1.
    return aHashCode & (aDataSize - 1);
  }

  /**
   * The search matches put: convert the key, spread it, then walk one chain.
   */
  protected HashEntry getEntry(Object aKey)
  {
    Object key = convertKey(aKey);
    int hashCode = hash(key);
    for (HashEntry entry = data[hashIndex(hashCode, data.length)]; entry != null; entry = entry.next) {
      if (entry.hashCode == hashCode && isEqualKey(key, entry.key)) {
        return entry;
      }
    }
    return null;
  }

  protected void updateEntry(HashEntry aEntry, Object aNewValue)
  {
    aEntry.setValue(aNewValue);
  }

  /**
   * Adds a new mapping at the head of the bucket chain, then grows the table if needed.
   */
  protected void addMapping(int aHashIndex, int aHashCode, Object aKey, Object aValue)
  {
    modCount++;
    // The new entry points to the old head of the bucket, so the most recently added key is found
    // first in its chain.
    HashEntry entry = createEntry(data[aHashIndex], aHashCode, aKey, aValue);
    addEntry(entry, aHashIndex);
    size++;
    // Size is raised before the check, so the entry that reaches the threshold is the one that
    // causes the resize.
    checkCapacity();
  }

  protected HashEntry createEntry(HashEntry aNext, int aHashCode, Object aKey, Object aValue)
  {
    return new HashEntry(aNext, aHashCode, aKey, aValue);
  }

  protected void addEntry(HashEntry aEntry, int aHashIndex)
  {
    data[aHashIndex] = aEntry;
  }

  protected void removeMapping(HashEntry aEntry, int aHashIndex, HashEntry aPrevious)
  {
    modCount++;
    // The entry is unlinked and counted out before destroyEntry clears it, so subclasses get an
    // entry that is already detached.
    removeEntry(aEntry, aHashIndex, aPrevious);
    size--;
    destroyEntry(aEntry);
  }

  /**
   * Unlinks the entry from its bucket chain.
   */
  protected void removeEntry(HashEntry aEntry, int aHashIndex, HashEntry aPrevious)
  {
    if (aPrevious == null) {
      data[aHashIndex] = aEntry.next;
    } else {
      aPrevious.next = aEntry.next;
    }
  }

  /**
   * Clears a removed entry, so that it holds on to nothing.
   */
  protected void destroyEntry(HashEntry aEntry)
  {
    aEntry.next = null;
    aEntry.key = null;
    aEntry.value = null;
  }

  /**
   * Doubles the table once the size reaches the threshold.
   */
  protected void checkCapacity()
  {
    // Example: 16 buckets with threshold 12 — the 12th entry doubles the table to 32, with
    // threshold 24. At the maximum capacity no growth happens and the chains grow longer.
    if (size >= threshold) {
      int newCapacity = data.length * 2;
      if (newCapacity <= MAXIMUM_CAPACITY) {
        ensureCapacity(newCapacity);
      }
    }
  }

  /**
   * Grows the table to the given capacity, moving every entry to its bucket in the new table.
   */
  protected void ensureCapacity(int aNewCapacity)
  {
    int oldCapacity = data.length;
    // The table never shrinks; a smaller or equal request does nothing.
    if (aNewCapacity <= oldCapacity) {
      return;
    }
    // With no entries there is nothing to move, so only the table and threshold are replaced.
    if (size == 0) {
      threshold = calculateThreshold(aNewCapacity, loadFactor);
      data = new HashEntry[aNewCapacity];
      return;
    }
    HashEntry[] oldEntries = data;
    HashEntry[] newEntries = new HashEntry[aNewCapacity];
    modCount++;
    // The existing entries are relinked rather than recreated, so createEntry is not called. Their
    // cached hash picks the new bucket, and order within a chain may reverse.
    for (int i = oldCapacity - 1; i >= 0; i--) {
      HashEntry entry = oldEntries[i];
      if (entry != null) {
        oldEntries[i] = null;
        do {
          HashEntry next = entry.next;
          int index = hashIndex(entry.hashCode, aNewCapacity);
          entry.next = newEntries[index];
          newEntries[index] = entry;
          entry = next;
        } while (entry != null);
      }
    }
    threshold = calculateThreshold(aNewCapacity, loadFactor);
    data = newEntries;
  }

  /**
   * The smallest power of two not below the proposed capacity, within the maximum.
   */
  protected int calculateNewCapacity(int aProposedCapacity)
  {
    // Examples: 17 gives 32, 16 stays 16, and 1, 0 or a negative value gives 1.
    int newCapacity = 1;
    if (aProposedCapacity > MAXIMUM_CAPACITY) {
      newCapacity = MAXIMUM_CAPACITY;
    } else {
      while (newCapacity < aProposedCapacity) {
        newCapacity <<= 1;
      }
      if (newCapacity > MAXIMUM_CAPACITY) {
        newCapacity = MAXIMUM_CAPACITY;
      }
    }
    return newCapacity;
  }

  protected int calculateThreshold(int aNewCapacity, float aFactor)
  {
    // The product is truncated: 16 × 0.75 gives 12 and 1 × 0.75 gives 0. A threshold of 0 makes
    // the first add double the table.
    return (int) (aNewCapacity * aFactor);
  }

  public MapIterator mapIterator()
  {
    // An empty map returns the shared empty iterator instead of a new one.
    if (size == 0) {
      return EmptyMapIterator.INSTANCE;
    }
    return new HashMapIterator(this);
  }

  public Set entrySet()
  {
    // Created once and then reused; it reads and changes this map directly.
    if (entrySet == null) {
      entrySet = new AbstractSet() {
        public int size() {
          return AbstractHashedMap.this.size();
        }
        public void clear() {
          AbstractHashedMap.this.clear();
        }
        public boolean contains(Object aEntry) {
          if (!(aEntry instanceof Map.Entry)) {
            return false;
          }
          Map.Entry e = (Map.Entry) aEntry;
          HashEntry match = getEntry(e.getKey());
          // Matches only when the map holds the same key with an equal value, as HashEntry.equals
          // compares both.
          return match != null && match.equals(e);
        }
        public boolean remove(Object aEntry) {
          if (!contains(aEntry)) {
            return false;
          }
          // Removes by key only after contains has confirmed that the value matches too.
          AbstractHashedMap.this.remove(((Map.Entry) aEntry).getKey());
          return true;
        }
        public Iterator iterator() {
          // Gives the shared empty iterator for an empty map; otherwise the iterator yields the
          // live HashEntry objects themselves.
          if (AbstractHashedMap.this.size() == 0) {
            return EmptyMapIterator.INSTANCE;
          }
          return new HashIterator(AbstractHashedMap.this) {
            public Object next() {
              return nextEntry();
            }
          };
        }
      };
    }
    return entrySet;
  }

  public Set keySet()
  {
    if (keySet == null) {
      keySet = new AbstractSet() {
        public int size() {
          return AbstractHashedMap.this.size();
        }
        public void clear() {
          AbstractHashedMap.this.clear();
        }
        public boolean contains(Object aKey) {
          return containsKey(aKey);
        }
        // Returns whether the key was present before the removal.
        public boolean remove(Object aKey) {
          boolean result = containsKey(aKey);
          AbstractHashedMap.this.remove(aKey);
          return result;
        }
        public Iterator iterator() {
          if (AbstractHashedMap.this.size() == 0) {
            return EmptyMapIterator.INSTANCE;
          }
          // Yields keys with any NULL marker turned back into null by getKey.
          return new HashIterator(AbstractHashedMap.this) {
            public Object next() {
              return nextEntry().getKey();
            }
          };
        }
      };
    }
    return keySet;
  }

  public Collection values()
  {
    if (values == null) {
      values = new AbstractCollection() {
        public int size() {
          return AbstractHashedMap.this.size();
        }
        public void clear() {
          AbstractHashedMap.this.clear();
        }
        public boolean contains(Object aValue) {
          return containsValue(aValue);
        }
        public Iterator iterator() {
          if (AbstractHashedMap.this.size() == 0) {
            return EmptyMapIterator.INSTANCE;
          }
          // Yields values in the same bucket order as the other views.
          return new HashIterator(AbstractHashedMap.this) {
            public Object next() {
              return nextEntry().getValue();
            }
          };
        }
      };
    }
    return values;
  }

  /**
   * Writes the load factor, the table length, the size and then each key and value.
   */
  protected void doWriteObject(ObjectOutputStream aOut) throws IOException
  {
    aOut.writeFloat(loadFactor);
    aOut.writeInt(data.length);
    aOut.writeInt(size);
    // The iterator's next() returns the key and getValue() then gives that key's value, so keys
    // and values alternate in the stream.
    for (MapIterator it = mapIterator(); it.hasNext();) {
      aOut.writeObject(it.next());
      aOut.writeObject(it.getValue());
    }
  }

  /**
   * Reads what {@link #doWriteObject} wrote and rebuilds the table.
   */
  protected void doReadObject(ObjectInputStream aIn) throws IOException, ClassNotFoundException
  {
    loadFactor = aIn.readFloat();
    // The table length written out is read back, so the rebuilt table starts with the same length;
    // the puts may still grow it.
    int capacity = aIn.readInt();
    int count = aIn.readInt();
    // init runs before the table exists, so subclass state is ready before the puts below call the
    // overridable hooks.
    init();
    threshold = calculateThreshold(capacity, loadFactor);
    data = new HashEntry[capacity];
    for (int i = 0; i < count; i++) {
      Object key = aIn.readObject();
      Object value = aIn.readObject();
      // Each entry goes through put, so the key is converted and hashed again in the reading JVM.
      put(key, value);
    }
  }

  /**
   * A key and value in a bucket chain. The key is stored as converted by
   * {@link AbstractHashedMap#convertKey}.
   */
  protected static class HashEntry implements Map.Entry, KeyValue
  {
    protected HashEntry next;
    /**
     * Stores the spread hash, not the key's own hashCode, so lookups and resizes never have to
     * call key.hashCode again.
     */
    protected int hashCode;
    protected Object key;
    protected Object value;

    protected HashEntry(HashEntry aNext, int aHashCode, Object aKey, Object aValue)
    {
      this.next = aNext;
      this.hashCode = aHashCode;
      this.key = aKey;
      this.value = aValue;
    }

    public Object getKey()
    {
      // Turns the NULL marker back into null, so callers never see the marker.
      return key == NULL ? null : key;
    }

    public Object getValue()
    {
      return value;
    }

    public Object setValue(Object aValue)
    {
      Object old = this.value;
      this.value = aValue;
      return old;
    }

    /**
     * Follows the Map.Entry contract, so an entry equals any Map.Entry with an equal key and
     * value, whatever its class.
     */
    public boolean equals(Object aObj)
    {
      if (aObj == this) {
        return true;
      }
      if (!(aObj instanceof Map.Entry)) {
        return false;
      }
      Map.Entry other = (Map.Entry) aObj;
      return (getKey() == null ? other.getKey() == null : getKey().equals(other.getKey()))
          && (getValue() == null ? other.getValue() == null : getValue().equals(other.getValue()));
    }

    public int hashCode()
    {
      // Also follows the Map.Entry contract: the key hash XOR the value hash, with null counting
      // as 0.
      return (getKey() == null ? 0 : getKey().hashCode()) ^ (getValue() == null ? 0 : getValue().hashCode());
    }

    public String toString()
    {
      return String.valueOf(getKey()) + '=' + String.valueOf(getValue());
    }
  }

  /**
   * Walks the buckets from the last to the first. Fails fast when the map is changed other than
   * through the iterator.
   */
  protected abstract static class HashIterator implements Iterator
  {
    /**
     * Walks the table from the highest bucket down. hashIndex is the bucket of the pending entry,
     * and last is the entry most recently returned.
     */
    protected final AbstractHashedMap parent;
    protected int hashIndex;
    protected HashEntry last;
    protected HashEntry next;
    protected int expectedModCount;

    protected HashIterator(AbstractHashedMap aParent)
    {
      this.parent = aParent;
      HashEntry[] data = aParent.data;
      int i = data.length;
      HashEntry nextEntry = null;
      // Finds the highest non-empty bucket; a table with no entries leaves next null, so hasNext
      // is false.
      while (i > 0 && nextEntry == null) {
        nextEntry = data[--i];
      }
      this.next = nextEntry;
      this.hashIndex = i;
      this.expectedModCount = aParent.modCount;
    }

    public boolean hasNext()
    {
      return next != null;
    }

    protected HashEntry nextEntry()
    {
      // Any structural change made other than through this iterator since it was created fails
      // here.
      if (parent.modCount != expectedModCount) {
        throw new ConcurrentModificationException();
      }
      HashEntry newCurrent = next;
      if (newCurrent == null) {
        throw new NoSuchElementException(NO_NEXT_ENTRY);
      }
      HashEntry[] data = parent.data;
      int i = hashIndex;
      HashEntry n = newCurrent.next;
      // First follows the current chain, then moves down to the next non-empty bucket.
      while (n == null && i > 0) {
        n = data[--i];
      }
      next = n;
      hashIndex = i;
      last = newCurrent;
      return newCurrent;
    }

    protected HashEntry currentEntry()
    {
      return last;
    }

    public void remove()
    {
      if (last == null) {
        throw new IllegalStateException(REMOVE_INVALID);
      }
      if (parent.modCount != expectedModCount) {
        throw new ConcurrentModificationException();
      }
      // Removes through the map, which raises modCount. expectedModCount is then synced so the
      // iterator's own removal does not fail the next call, and last is cleared so a second remove
      // throws.
      parent.remove(last.getKey());
      last = null;
      expectedModCount = parent.modCount;
    }

    public String toString()
    {
      return last == null ? "Iterator[]" : "Iterator[" + last.getKey() + "=" + last.getValue() + "]";
    }
  }

  /**
   * Iterates over the keys, giving access to the value of the current key.
   */
  protected static class HashMapIterator extends HashIterator implements MapIterator
  {
    protected HashMapIterator(AbstractHashedMap aParent)
    {
      super(aParent);
    }

    /**
     * Returns the key, unlike the entry-set iterator; getValue and setValue then act on the same
     * entry.
     */
    public Object next()
    {
      return nextEntry().getKey();
    }

    public Object getKey()
    {
      HashEntry current = currentEntry();
      if (current == null) {
        throw new IllegalStateException(GETKEY_INVALID);
      }
      return current.getKey();
    }

    public Object getValue()
    {
      HashEntry current = currentEntry();
      if (current == null) {
        throw new IllegalStateException(GETVALUE_INVALID);
      }
      return current.getValue();
    }

    /**
     * Replaces the value in place, so modCount and the iteration are unaffected.
     */
    public Object setValue(Object aValue)
    {
      HashEntry current = currentEntry();
      if (current == null) {
        throw new IllegalStateException(SETVALUE_INVALID);
      }
      return current.setValue(aValue);
    }
  }
}
