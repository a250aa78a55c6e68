/*
 * Counts live heap objects reachable from a root, grouping them by class, and compares each walk
 * against a saved baseline. walkHeap starts a fresh HeapSnapshot in the shared mSnapshot field and
 * runs the inherited walk, which calls back into performPrescan, performPostscan and noteReference
 * for every object reached. Object ids come from the inherited per-class maps, which walkHeap
 * never clears, so an object keeps the same id across walks and both snapshots can be matched by
 * id. getCounts, getInstances and the other queries read the current snapshot and need walkHeap to
 * have run first.
 */
package com.lanritec.belvarex.util.heapwalk;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class InstanceCount extends WalkObject
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION   = ModuleVersion.register("$Id: InstanceCount.java,v 1.11 2006/04/26 21:11:02 devuser Exp $");

  private static final LogHelper oLog = new LogHelper(InstanceCount.class);

  /**
   * Baseline that getCounts and getInstances compare against; set by the first walkHeap or by
   * saveSnapshot.
   */
  private HeapSnapshot mSavedSnapshot = null;

  public InstanceCount()
  {
  }

  /**
   * Besides the inherited id maps, this drops both snapshots, so the next walkHeap takes a new
   * baseline.
   */
  public void clear()
  {
    super.clear();
    if(mSnapshot != null)
    {
      mSnapshot.clear();
      mSnapshot = null;
    }
    if(mSavedSnapshot != null)
    {
      mSavedSnapshot.clear();
      mSavedSnapshot = null;
    }
  }

  /**
   * Registers the object in the snapshot before its children are walked; this is what lets the
   * containsInstance check in walk stop on cycles. The returned info collects the sizes of this
   * object's own fields and children.
   */
  public ProcessObjectInfo performPrescan(Object aInstance, Long aInstanceId, ProcessObjectInfo aInfo, int aNumElements)
  {
    Class theClass = aInstance.getClass();
    mSnapshot.addInstance(theClass, aInstanceId, aNumElements);
    return new ProcessObjectInfo(aInstanceId,theClass);
  }

  /**
   * Folds the child's total into the parent's sub-object size once all of the child's fields are
   * done.
   */
  public void performPostscan(Object aInstance, Long aInstanceId, ProcessObjectInfo aInfo, ProcessObjectInfo aSubInfo)
  {
    aInfo.accumulateSubObject(aSubInfo);
  }

  /**
   * Records in the snapshot that the object with this id is referenced by the parent's instance
   * id.
   */
  public void noteReference(Object aInstance, ProcessObjectInfo aParentInfo)
  {
    if(aInstance == null || aParentInfo == null)
    {
      return;
    }
    Long theId = getIdForObject(aInstance);
    Class fieldClass = aInstance.getClass();
    if(!fieldClass.isPrimitive())
    {
      mSnapshot.noteReference(fieldClass, theId, aParentInfo.mInstance);
    }
  }

  /**
   * With no baseline the snapshot is passed null.
   */
  public List getCounts()
  {
    if(mSnapshot == null)
    {
      return Collections.EMPTY_LIST;
    }
    return mSnapshot.getCounts(mSavedSnapshot);
  }

  public List getCountLabels()
  {
    return HeapSnapshot.getCountLabels();
  }

  /**
   * With aDelta set, any id that is also listed in the baseline for this class is removed, leaving
   * only instances that are new since the baseline. The elements must be Comparable with each
   * other.
   */
  public List getInstances(String aClassName, boolean aDelta)
  {
    List theInstances = mSnapshot.getInstances(aClassName);
    if(aDelta && mSavedSnapshot != null)
    {
      List oldInstances = mSavedSnapshot.getInstances(aClassName);
      // binarySearch gives meaningful results only on a sorted list, so the old ids are sorted
      // first.
      Collections.sort(oldInstances);
      Iterator itr = theInstances.iterator();
      while(itr.hasNext())
      {
        Object oneObj = itr.next();
        int icmp = Collections.binarySearch(oldInstances, oneObj);
        if(icmp >= 0)
        {
          itr.remove();
        }
      }
    }
    return theInstances;
  }

  public List getInstanceFields(String aClassName, String aId)
  {
    return mSnapshot.getInstanceFields(aClassName, aId);
  }

  public static List getFieldLabels()
  {
    return HeapSnapshot.getFieldLabels();
  }

  public List getReferences(String aClassName, String aId)
  {
    return mSnapshot.getReferences(aClassName, aId);
  }

  /**
   * Replaces the previous snapshot instead of adding to it, so the counts always reflect the
   * latest walk.
   */
  public void walkHeap(Object aRoot, ProcessObjectInfo aInfo)
  {
    if(aRoot == null)
    {
      return;
    }
    if(mSnapshot != null)
    {
      mSnapshot.clear();
    }
    mSnapshot = new HeapSnapshot(this);
    super.walk(aRoot, aInfo);
    // On the first walk the new snapshot is cloned as the baseline, so the first counts compare
    // the walk with itself. If cloning fails, no baseline is kept and the next walk tries again.
    if(mSavedSnapshot == null)
    {
      try
      {
        mSavedSnapshot = (HeapSnapshot) mSnapshot.clone();
      }
      catch (CloneNotSupportedException e)
      {
      }
    }
  }

  /**
   * Takes the current snapshot as the new baseline. Before any walk this leaves no baseline at
   * all.
   */
  public void saveSnapshot()
    throws CloneNotSupportedException
  {
    if(mSavedSnapshot != null)
    {
      mSavedSnapshot.clear();
      mSavedSnapshot = null;
    }
    if(mSnapshot != null)
    {
      mSavedSnapshot = (HeapSnapshot) mSnapshot.clone();
    }
  }

  public boolean haveSnapshot()
  {
    return (mSavedSnapshot != null);
  }

  public HeapSnapshot getSavedSnapshot()
  {
    return mSavedSnapshot;
  }
}
