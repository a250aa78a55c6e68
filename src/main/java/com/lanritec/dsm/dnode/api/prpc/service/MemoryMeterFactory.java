/*
 * Factory for meters that estimate sizes by reflection. measure gives a shallow size and caches it
 * per class. measureDeep sums measure over every object a reflective walk reaches. countChildren
 * counts those objects minus the root. Each meter keeps its per-class field lists and sizes in
 * concurrent maps, so one instance can be shared across threads.
 */
package com.lanritec.dsm.dnode.api.prpc.service;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives the services a meter of the memory their objects take. The default meter estimates sizes from the layout of
 * a 64-bit JVM with compressed references: a 12 byte object header (16 for arrays), fields at their primitive or
 * reference size, and every object padded to 8 bytes.
 */
public class MemoryMeterFactory {

  /**
   * Layout constants used by instanceSize, sizeOf and align; they are fixed estimates, not values
   * read from the running JVM.
   */
  private static final int OBJECT_HEADER = 12;
  private static final int ARRAY_HEADER = 16;
  private static final int REFERENCE = 4;
  private static final int ALIGNMENT = 8;

  /**
   * Measures memory in three ways: an object alone, its child count, and deep size including
   * referenced objects.
   */
  interface DsmMemoryMeter {
    long measure(Object object);

    long countChildren(Object object);

    public long measureDeep(Object object);

  }

  /**
   * Each call returns a new meter whose caches start empty.
   */
  public static DsmMemoryMeter getNewDefault() {
    return new LayoutMemoryMeter();
  }

  static class LayoutMemoryMeter implements DsmMemoryMeter {

    /**
     * Per-class list of non-static reference fields, made accessible once and reused by every
     * walk.
     */
    private final Map<Class<?>, List<Field>> referenceFields = new ConcurrentHashMap<>();
    /**
     * Per-class shallow sizes; arrays are not cached here because their size depends on their
     * length.
     */
    private final Map<Class<?>, Long> shallowSizes = new ConcurrentHashMap<>();

    @Override
    public long measure(Object object) {
      if (object == null) {
        return 0;
      }
      Class<?> type = object.getClass();
      if (type.isArray()) {
        int length = Array.getLength(object);
        // Example: an int[10] is 16 + 10 * 4 = 56, already a multiple of 8; a byte[3] is 19,
        // padded to 24.
        return align(ARRAY_HEADER + (long) length * sizeOf(type.getComponentType()));
      }
      return shallowSizes.computeIfAbsent(type, LayoutMemoryMeter::instanceSize);
    }

    /**
     * The number of objects reachable from the object, the object itself not counted.
     */
    @Override
    public long countChildren(Object object) {
      if (object == null) {
        return 0;
      }
      // Starts at -1 because the reachable set always holds the root, so an object with no
      // references gives 0.
      long count = -1;
      for (Object reached : reachable(object)) {
        count++;
      }
      return count;
    }

    @Override
    public long measureDeep(Object object) {
      long size = 0;
      if (object != null) {
        // Shared or cyclic objects are added only once, because the reachable set deduplicates by
        // identity.
        for (Object reached : reachable(object)) {
          size += measure(reached);
        }
      }
      return size;
    }

    /**
     * Every object reachable from the root through fields and array elements, each once. Fields that the module
     * system does not open are not followed.
     */
    private Iterable<Object> reachable(Object root) {
      // Uses identity rather than equals, so distinct but equal objects each count and cycles end.
      Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
      Deque<Object> pending = new ArrayDeque<>();
      // Depth-first through push and pop; the order of the walk has no effect on the result, only
      // the set it fills.
      pending.push(root);
      seen.add(root);
      while (!pending.isEmpty()) {
        Object current = pending.pop();
        Class<?> type = current.getClass();
        if (type.isArray()) {
          // Primitive arrays hold no references, and their elements are already counted in the
          // array's own size.
          if (!type.getComponentType().isPrimitive()) {
            for (int i = 0; i < Array.getLength(current); i++) {
              follow(Array.get(current, i), seen, pending);
            }
          }
        } else {
          for (Field field : referenceFieldsOf(type)) {
            try {
              follow(field.get(current), seen, pending);
            } catch (IllegalAccessException e) {
              // not readable: not followed
            }
          }
        }
      }
      // The identity set itself is the result: the root plus every object that was followed.
      return seen;
    }

    private static void follow(Object child, Set<Object> seen, Deque<Object> pending) {
      // Class objects are not followed, so the walk stays out of Class instances and what they
      // reference; a false from seen.add stops revisits.
      if (child != null && !(child instanceof Class) && seen.add(child)) {
        pending.push(child);
      }
    }

    private List<Field> referenceFieldsOf(Class<?> type) {
      return referenceFields.computeIfAbsent(type, t -> {
        List<Field> fields = new ArrayList<>();
        // Walks the superclasses too, since getDeclaredFields returns only the fields a class
        // declares itself.
        for (Class<?> c = t; c != null; c = c.getSuperclass()) {
          for (Field field : c.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()) {
              try {
                // setAccessible throws for a field of a module that is not opened to this code;
                // such fields are left out of the cached list for good.
                field.setAccessible(true);
                fields.add(field);
              } catch (RuntimeException e) {
                // a field of a module that is not open: not followed
              }
            }
          }
        }
        return fields;
      });
    }

    private static long instanceSize(Class<?> type) {
      // Example: one int and one reference field give 12 + 4 + 4 = 20, aligned to 24; field gaps
      // and reordering are not modelled, the sizes are just summed.
      long size = OBJECT_HEADER;
      for (Class<?> c = type; c != null; c = c.getSuperclass()) {
        for (Field field : c.getDeclaredFields()) {
          if (!Modifier.isStatic(field.getModifiers())) {
            size += sizeOf(field.getType());
          }
        }
      }
      return align(size);
    }

    private static int sizeOf(Class<?> type) {
      if (type == long.class || type == double.class) {
        return 8;
      } else if (type == int.class || type == float.class) {
        return 4;
      } else if (type == short.class || type == char.class) {
        return 2;
      } else if (type == byte.class || type == boolean.class) {
        return 1;
      }
      // Every non-primitive type, arrays and boxed values included, counts as one compressed
      // reference.
      return REFERENCE;
    }

    private static long align(long size) {
      // Rounds up to a multiple of 8: 20 becomes 24, while 24 and 0 stay as they are.
      return (size + ALIGNMENT - 1) / ALIGNMENT * ALIGNMENT;
    }
  }
}
