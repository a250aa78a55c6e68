/*
 * Collects and caches, per class, the fields an object-graph walker reads: fields of the class and
 * all its superclasses, with some kinds skipped and the rest made accessible. getTraversalFields
 * builds a class's list once and stores it in two static maps, one keyed by Class and one by class
 * name. Both maps are touched only under the FieldCache class lock. getField finds a class by name
 * only among classes already walked, then scans that class's list for a field name.
 */
package com.lanritec.belvarex.util.heapwalk;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FieldCache {
  public final static String  COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public final static String  VERSION   = ModuleVersion.register
                                           ("$Id: FieldCache.java,v 1.7 2006/04/26 21:11:02 jdoe Exp $");

  /**
   * The Class passed to the logger comes from fieldCacheClass, which loadClass fills on first use.
   */
  private static final LogHelper oLog        =
    new LogHelper((FieldCache.fieldCacheClass != null)
    ? FieldCache.fieldCacheClass
    : (FieldCache.fieldCacheClass = loadClass("com.lanritec.belvarex.util.heapwalk.FieldCache")));

  final static boolean        filterFieldsWithDollar   = true;
  final static boolean        filterFieldsInUpperCase  = true;

  private static Map gFieldCache;
  /**
   * Filled together with gFieldCache, so a class is findable by name only after it has been
   * walked.
   */
  private static Map gNameCache;

  //-----------------------------------------------------------------
  // static initializer
  //-----------------------------------------------------------------

  static {
    gFieldCache = new HashMap(1024);
    gNameCache = new HashMap(1024);
  }

  //------------------------------------------------------------
  // internal class for keeping class fields
  //------------------------------------------------------------

  static class ClassFields {
    public Class      mClass;
    public List       mFields;    // of type <Field>

    /**
     * One-entry memo of the last name looked up; a non-null name with a null field records a miss.
     */
    private String    mKeyName;
    private Field     mKeyField;

    public ClassFields(Class aClass) {
      mClass = aClass;
      mFields = new ArrayList(64);
      mKeyName = null;
      mKeyField = null;
    }

    /**
     * Scans the list in order and records each hit in the memo. A miss is recorded only when the
     * memo is empty, so if the first lookup of "foo" fails, later "foo" lookups return null
     * without scanning.
     */
    public synchronized Field getField(String aName) {
      if (aName == null) {
        return null;
      }
      else if (aName.equals(mKeyName)) {
        return mKeyField;
      }

      Iterator  itr = mFields.iterator();

      while (itr.hasNext()) {
        Field oneField = (Field)itr.next();

        if (aName.equals(oneField.getName())) {
          mKeyName = aName;
          mKeyField = oneField;
          return oneField;
        }
      }

      if (mKeyName == null) {
        mKeyName = aName;
        mKeyField = null;
      }
      return null;
    }

    /**
     * A null buffer is replaced by a new one; the buffer is returned so calls can be chained.
     */
    public StringBuffer dumpContent(StringBuffer aBuf) {
      if (aBuf == null) {
        aBuf = new StringBuffer(4096);
      }
      aBuf.append(mClass.getName()).append('\n');

      Iterator winner = mFields.iterator();
      while(winner.hasNext()) {
        Field oneField = (Field)winner.next();

        aBuf
          .append('\t')
          .append(oneField.getType().getName())
          .append('\t')
          .append(oneField.getName())
          .append('\n');
      }
      return aBuf;
    }
  };

  //-----------------------------------------------------------------
  // private static methods
  //-----------------------------------------------------------------

  private synchronized static ClassFields addTraversalFields(Class aClass, ClassFields aFields) {

    //// double check, in case somebody slipped in
    //// but only if this not recursive all

    if (aFields == null) {
      // A null aFields marks a top-level call, which may return the cached entry; recursive calls
      // pass a list and skip this.
      ClassFields knownFields = (ClassFields)gFieldCache.get(aClass);

      if (knownFields != null) {
        return knownFields;
      }
    }

    // Interfaces add no fields; at top level this returns null, so nothing is cached and callers
    // get null.
    if (aClass.isInterface()) {
      return aFields;
    }

    String name = aClass.getName();
    ClassFields theFields = aFields;

    if (theFields == null) {
      // The entry is cached only after its fields are collected, so a failure while collecting
      // leaves no partial list in the cache.
      theFields = addTraversalFields(aClass, new ClassFields(aClass));
      gFieldCache.put(aClass, theFields);
      // This name entry is what lets getField(String, String) reach the class.
      gNameCache.put(name, aClass);
      return theFields;
    }

    // Primitive types and names starting with sun.reflect.Unsafe get an empty list, which is still
    // cached at top level.
    if (aClass.isPrimitive()) {
      return theFields;
    }
    else if (name.startsWith("sun.reflect.Unsafe")) {
      return theFields;
    }

    Class  sup = aClass.getSuperclass();
    if (sup != null) {
      // Superclass fields are added before the class's own, so the list runs from the root class
      // down and a name scan finds the superclass field first.
      addTraversalFields(sup, theFields);
    }

    Field[] fields = aClass.getDeclaredFields();

    for (int i = 0; i < fields.length; i++) {
      Field   fld = fields[i];
      Class   typeClass = fld.getType();
      String  type = typeClass.getName();
      String  fldName = fld.getName();
      int     modifierBits = fld.getModifiers();

      if (Modifier.isFinal(modifierBits) && Modifier.isStatic(modifierBits)) {

        if ("java.lang.String".equals(type) ||
            "com.lanritec.belvarex.priv.LogHelper".equals(type)) {
          continue;
        }

        // A name equal to its upper-case form, such as MAX_SIZE, is skipped as a constant.
        String  ucName = StringUtils.toUpperCase(null, fldName);

        if (ucName.equals(fldName) || "serialVersionUID".equals(fldName)) {
          continue;
        }

        // A static final field that is not a String, not a LogHelper, not all upper case and not
        // serialVersionUID is kept only when the declaring class name starts with "com.lanritec".
        if (!name.startsWith("com.lanritec")) {
          continue;
        }
      }

      if ("java.lang.Class".equals(type)) {
        // A static Class field named class$0 is skipped here; any other name with '$', such as
        // this$0, is dropped below.
        if (Modifier.isStatic(modifierBits) &&
            "class$0".equals(fld.getName())) {
          continue;
        }
      }

      if (fldName.indexOf("$") > -1) {
        continue;
      }

      fld.setAccessible(true);
      theFields.mFields.add(fld);
    }
    return theFields;
  }

  //-----------------------------------------------------------------
  // public methods
  //-----------------------------------------------------------------

  public static List getTraversalFields(Class aClass) {
    // The returned list is the cached one, shared with every caller.
    ClassFields theFields = addTraversalFields(aClass, null);

    if (theFields != null) {
      return theFields.mFields;
    }
    return null;
  }

  /**
   * An unknown class name gives null; a known one gets its cached entry back from
   * addTraversalFields.
   */
  public synchronized static Field getField(String aClassName, String aName) {
    Class  theClass = (Class)gNameCache.get(aClassName);

    if (theClass != null) {
      ClassFields theFields = addTraversalFields(theClass, null);

      if (theFields != null) {
        return theFields.getField(aName);
      }
    }
    return null;
  }

 static Class fieldCacheClass;

  /**
   * ClassNotFoundException becomes NoClassDefFoundError, an Error, so it can leave the static
   * initializer of oLog.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
