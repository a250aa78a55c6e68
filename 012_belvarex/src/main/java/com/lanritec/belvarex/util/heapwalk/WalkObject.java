/*
 * Walks an object graph depth-first through reflection, giving each object a numeric id and
 * calling subclass hooks that build size and reference information. walk assigns ids through
 * per-class maps held in mObjectsSeen and keeps a reverse map from id to object. It then
 * dispatches on arrays and ordinary objects and calls performPrescan before visiting an object's
 * children and performPostscan after them. Subclasses have to set mSnapshot before walk runs,
 * because walk reads mSnapshot to skip objects it has already visited. Ids persist until clear,
 * and clear does not reset the counter.
 */
package com.lanritec.belvarex.util.heapwalk;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class WalkObject
{
  public static final String COPYRIGHT = "Copyright (c) 2004  Example Corp.";
  public static final String VERSION   = ModuleVersion.register("$Id: WalkObject.java,v 1.10 2006/04/26 21:11:02 devuser Exp $");

  private static final LogHelper oLog = new LogHelper(WalkObject.class);

  private static final int         INITIAL_CLASS_SIZE = 2048;
  private static final int         INITIAL_CLASS_INSTANCE_SIZE = 64;
  private static final int         INITIAL_INSTANCE_SIZE = 524288;
  /**
   * Sentinel for "no id yet". getIdForObject returns this exact instance, so walk can test for it
   * with ==. The counter starts at 1, so no real id is 0.
   */
  private static final Long        NULL_ID = new Long(0L);

  /**
   * Package prefix of this class, used so the walker never descends into its own bookkeeping
   * objects.
   */
  private static final String      gThisPackageName;

  // maps from class name string to map (from object to object id)
  private Map mObjectsSeen = new HashMap(INITIAL_CLASS_SIZE);

  /**
   * Reverse lookup from id to object that backs getObjectById.
   */
  private Map mIdToObject = new ReferenceMap(0, 2, INITIAL_INSTANCE_SIZE, 3.0f, true);
  /**
   * Next id to hand out. It increments on every new object.
   */
  private long mObjectID = 1;
  /**
   * Shared info used when walk is called with no info. It is created on first use with the first
   * such root's id and class.
   */
  private ProcessObjectInfo mBaseInfo = null;

  protected HeapSnapshot mSnapshot = null;

  /**
   * Strips the simple class name, so for a.b.WalkObject the result is a.b.
   */
  static
  {
    String className = WalkObject.class.getName();
    int idx = className.lastIndexOf('.');
    if(idx > -1)
    {
      className = className.substring(0,idx);
    }
    gThisPackageName = className;
  }

  public WalkObject()
  {
  }

  public abstract ProcessObjectInfo performPrescan(Object aInstance, Long aInstanceId, ProcessObjectInfo aInfo, int aNumElements);

  public abstract void performPostscan(Object aInstance, Long aInstanceId, ProcessObjectInfo aInfo, ProcessObjectInfo aSubInfo);

  /**
   * Follows only non-null values of reference-typed fields. Each followed reference adds 4 bytes
   * to aInfo, the info passed into walk, not to the child's info.
   */
  public boolean walkThisField(Object aInstance, ProcessObjectInfo aInfo, Field aField, Object aFieldInstance,
                               ProcessObjectInfo aFieldInfo)
  {
    if(aFieldInstance == null)
    {
      return false;
    }
    Class fieldClass = aField.getType();
    if(fieldClass.isPrimitive())
    {
      return false;
    }
    aInfo.mReferenceSize += 4;
    return true;
  }

  /**
   * Adds the byte size of a primitive type to aInfo, for example 8 for long.
   */
  public void notePrimitiveField(Object aInstance, Long aInstanceId, Class aClass, ProcessObjectInfo aInfo)
  {
    if(aInfo == null)
    {
      return;
    }
    aInfo.mPrimitiveSize += ProcessObjectInfo.primitiveSize(aClass);
  }

  public void noteReference(Object aInstance, ProcessObjectInfo aInfo)
  {
  }

  /**
   * Array hooks delegate to the same hooks as ordinary objects, so subclasses may override them to
   * treat arrays apart.
   */
  public ProcessObjectInfo arrayPrescan(Object aInstance, Long aInstanceId, ProcessObjectInfo aInfo, int aNumElements)
  {
    return performPrescan(aInstance, aInstanceId, aInfo, aNumElements);
  }

  public void arrayPostscan(Object aInstance, Long aInstanceId, ProcessObjectInfo aInfo, ProcessObjectInfo aSubInfo)
  {
    performPostscan(aInstance, aInstanceId, aInfo, aSubInfo);
  }

  /**
   * A NullPointerException from the id lookup or from a field or element walk ends that branch
   * without logging; other exceptions and errors per field are logged, and the walk moves on to
   * the next field.
   */
  public void walk(Object aRoot, ProcessObjectInfo aInfo)
  {
    if(aRoot == null)
    {
      return;
    }
    Class theClass = aRoot.getClass();
    String className = theClass.getName();
    if(aRoot instanceof WalkObject)
    {
      return;
    }
    // Also skips any class whose name starts with the package prefix below, so neither of these
    // packages is ever walked.
    if(className.startsWith(gThisPackageName))
    {
      return;
    }
    if(className.startsWith("com.mckoi"))
    {
      return;
    }

    Long thisID = null;
    try
    {
      thisID = getIdForObject(aRoot);
    }
    catch(NullPointerException npe)
    {
      return;
    }
    // First sighting: the id is stored in both directions and recorded as the snapshot's highest
    // id created.
    if(thisID == NULL_ID)
    {
      thisID = new Long(mObjectID++);
      if(mSnapshot != null)
      {
        mSnapshot.mHighIdCreated = thisID;
      }
      Map theMap = getMapForObject(aRoot);
      theMap.put(aRoot, thisID);
      mIdToObject.put(thisID, aRoot);
    }
    // Already recorded in this snapshot by the prescan hook, which is how revisits and reference
    // cycles end.
    if(mSnapshot.containsInstance(theClass,thisID))
    {
      return;
    }
    if(theClass.isInterface())
    {
      return;
    }
    // A null field list means the class is not traversed at all.
    List theFields = FieldCache.getTraversalFields(theClass);
    if(theFields == null)
    {
      return;
    }

    // no info passed in: fall back to the shared base info
    if (aInfo == null)
    {
      // Ensures the hooks below always get an info to add sizes to.
      aInfo = mBaseInfo;

      if (aInfo == null)
      {
        mBaseInfo = new ProcessObjectInfo(thisID, theClass);
        aInfo = mBaseInfo;
      }
    }

    if(theClass.isPrimitive())
    {
      notePrimitiveField(aRoot, thisID, theClass, aInfo);
      return;
    }
    // The array gets its own info from arrayPrescan; element sizes go into it, then arrayPostscan
    // merges it into aInfo.
    if(theClass.isArray())
    {
      int numElements = Array.getLength(aRoot);
      ProcessObjectInfo arrayInfo = null;
      arrayInfo = arrayPrescan(aRoot, thisID, aInfo, numElements);
      Class elementClass = theClass.getComponentType();
      // Primitive elements are never walked one by one; for example, an int[10] adds 10 × 4 = 40
      // bytes at once.
      if(elementClass.isPrimitive())
      {
        arrayInfo.primitiveArray(numElements);
      }
      else
      {
        for(int idx = 0; idx < numElements; idx++)
        {
          Object oneElement = Array.get(aRoot, idx);
          if(oneElement != null)
          {
            try
            {
              walk(oneElement, arrayInfo);
              noteReference(oneElement, arrayInfo);
            }
            catch(NullPointerException npe)
            {
              continue;
            }
            catch (Exception ex)
            {
              oLog.error("Exception for array class " + className + "\nProblem instance = " + aRoot);
            }
          }
        }
      }
      arrayPostscan(aRoot, thisID, aInfo, arrayInfo);
      return;
    }

    // The -1 element count marks a non-array for performPrescan.
    ProcessObjectInfo subInfo = null;
    subInfo = performPrescan(aRoot, thisID, aInfo, -1);
    Iterator itr = theFields.iterator();
    while(itr.hasNext())
    {
      Field fld = (Field) itr.next();
      Object oneValue = null;
        try
        {
          oneValue = fld.get(aRoot);
          // The field value is walked with the object's own subInfo as its parent, and the
          // reference is then noted against that subInfo.
          if(walkThisField(aRoot, aInfo, fld, oneValue, subInfo))
          {
          walk(oneValue, subInfo);
          noteReference(oneValue, subInfo);
        }
      }
      catch (IllegalAccessException ex)
      {
        oLog.warnForced("Access denied for field \"" + fld.getName() + "\" of class " + className + "\n" + ex.getClass().getName() + " : " + ex.getMessage());
      }
      catch (NoClassDefFoundError ex)
      {
        oLog.warnForced("No Class definition found for field \"" + fld.getName() + "\" of class " + className + "\n" + ex.getClass().getName() + " : " + ex.getMessage());
      }
      catch(NullPointerException npe)
      {
        continue;
      }
      catch (Exception ex)
      {
        oLog.warnForced("Exception (" + ex.getClass().getName() + " : " + ex.getMessage() + ")\n for field \"" + fld.getName() + "\" of class " + className + "\nProblem instance = " + aRoot + "\nProblem field = " + oneValue);
      }
      catch (Error ex)
      {
        oLog.warnForced("Error (" + ex.getClass().getName() + " : " + ex.getMessage() + ")\n for field \"" + fld.getName() + "\" of class " + className + "\nProblem instance = " + aRoot + "\nProblem field = " + oneValue);
      }
    }
    // Runs even if some fields failed, so the object's partial totals still reach its parent.
    performPostscan(aRoot, thisID, aInfo, subInfo);
  }

  /**
   * Empties each per-class map and the outer map, then the reverse map. mObjectID is not reset, so
   * later ids keep increasing.
   */
  public void clear()
  {
    Iterator itr = mObjectsSeen.values().iterator();
    while(itr.hasNext())
    {
      Map info = (Map) itr.next();
      info.clear();
    }
    mObjectsSeen.clear();
    mIdToObject.clear();
  }

  /**
   * Creates the per-class map on first request, so looking up an unseen object also creates an
   * empty map for its class.
   */
  private Map getMapForObject(Object aObject)
  {
    String className = aObject.getClass().getName();
    Map theMap = (Map) mObjectsSeen.get(className);
    if(theMap == null)
    {
      int initSize = INITIAL_CLASS_INSTANCE_SIZE;   // default for any class
      float factor = 3.0f;
      // per-class initial sizes and load factors
      if(className.equals("java.lang.String"))
      {
        initSize = 131072;
      }
      else if(className.equals("[C"))
      {
        initSize = 131072;
      }
      else if(className.equals("java.lang.Boolean"))
      {
        // Only the load factor changes for Boolean; the size stays at the default.
        factor = 20000.0f;
      }
      else if(className.equals("java.util.HashMap$Entry"))
      {
        initSize = 65536;
      }
      else if(className.startsWith("java.util.HashMap."))
      {
        initSize = 8192;
      }
      else if(className.startsWith("com.lanritec.belvarex.engine.clipboard."))
      {
        initSize = 4096;
      }
      theMap = new ReferenceMapForObjectKeys(2, 0, initSize, factor, true);
      mObjectsSeen.put(className,theMap);
    }
    return theMap;
  }

  /**
   * Id 0 is never assigned, so it returns null without a lookup.
   */
  public Object getObjectById(long aID)
  {
    if(aID == 0)
    {
      return null;
    }
    Long theId = new Long(aID);
    return mIdToObject.get(theId);
  }

  /**
   * A null argument throws NullPointerException from longValue.
   */
  public Object getObjectById(Long aID)
  {
    if(aID.longValue() == 0)
    {
      return null;
    }
    return mIdToObject.get(aID);
  }

  /**
   * Returns NULL_ID for objects never walked instead of null, so callers can compare by identity.
   */
  public Long getIdForObject(Object aObject)
  {
    Map theMap = getMapForObject(aObject);
    Long theId = (Long) theMap.get(aObject);
    if(theId == null)
    {
      return NULL_ID;
    }
    return theId;
  }

  /**
   * Hex form of the id, for example 255 gives "ff"; an unseen object gives "0".
   */
  public String getStringIdForObject(Object aObject)
  {
    Long theId = getIdForObject(aObject);
    return Long.toHexString(theId.longValue());
  }

  public HeapSnapshot getSnapshot()
  {
    return mSnapshot;
  }

  /**
   * Builds an HTML table with one row per class name in sorted order. Each row shows the class's
   * degenerate hash code when its map reports one, and a nested table listing each bucket index
   * with a nonzero value. The cast holds because getMapForObject creates every map as a
   * ReferenceMapForObjectKeys.
   */
  public String getBucketStatistics()
  {
    StringBuffer buf = new StringBuffer(1024*64);
    buf.append("<p><table border=1>");
    buf.append("<colgroup><col align=\"left\"><col align=\"right\"><col align=\"left\"></colgroup>");
    List keys = new ArrayList(mObjectsSeen.keySet());
    Collections.sort(keys);
    Iterator kitr = keys.iterator();
    while(kitr.hasNext())
    {
      String className = (String) kitr.next();
      ReferenceMapForObjectKeys theMap = (ReferenceMapForObjectKeys) mObjectsSeen.get(className);
      if(theMap != null)
      {
        boolean hasDegenerateHash = theMap.hasDegenerateHash();
        int degenerateHashCode = theMap.getDegenerateHashCode();
        int[] bucketUse = theMap.getBucketStatistics();
        buf.append("<tr><td valign=top>").append(className).append("</td><td>");
        if(hasDegenerateHash)
        {
          buf.append(degenerateHashCode);
        }
        else
        {
          buf.append("&nbsp;");
        }
        buf.append("</td><td><table border=1>");
        buf.append("<colgroup><col align=\"right\"><col align=\"right\"></colgroup>");
        boolean haveRow = false;
        for(int idx = 0; idx < bucketUse.length; idx++)
        {
          if(bucketUse[idx] > 0)
          {
            haveRow = true;
            buf.append("<tr><td>").append(idx).append("</td><td>").append(bucketUse[idx]).append("</td></tr>\n");
          }
        }
        // A class with no used buckets still gets a placeholder row, so the nested table is never
        // empty.
        if(!haveRow)
        {
          buf.append("<tr><td>&nbsp;</td><td>&nbsp</td></tr>\n");
        }
        buf.append("</table></td></tr>\n");
      }
    }
    buf.append("</table>\n");
    return buf.toString();
  }
}
