package com.lanritec.belvarex.data.internal.clipboard.mapping;

import com.lanritec.belvarex.pub.clipboard.mapping.ClipboardEntity;

/**
 * Describes a mapping between a clipboard entity and a data stream entity.
 *
 */
public class Mapping<DSType> {
  /**
   * Stays -1 until setID is called; nothing in this class assigns another value.
   */
  int mID = -1;

  ClipboardEntity mClip;
  DSType mDS;
  boolean mAutoMap;
  boolean mUpdateContext;
  boolean mAppendAndMapTo;

  public Mapping(ClipboardEntity aClip, DSType aDS) {
    this(aClip, aDS, false);
  }

  public Mapping(ClipboardEntity aClip, DSType aDS, boolean aAutoMap) {
    mClip = aClip;
    mDS = aDS;
    mAutoMap = aAutoMap;
    mUpdateContext = false;
    mAppendAndMapTo = false;
  }

  public int getID() {
    return mID;
  }

  public void setID(int aID) {
    mID = aID;
  }

  public ClipboardEntity getClipboard() {
    return mClip;
  }

  public void setClipboard(ClipboardEntity aClip) {
    mClip = aClip;
  }

  public DSType getDataStream() {
    return mDS;
  }

  public void setDataStream(DSType aDS) {
    mDS = aDS;
  }

  public boolean isAutoMap() {
    return mAutoMap;
  }

  /**
   * Marks the mapping as an implicit mapping.
   * 
   */
  public void setAutoMap(boolean aAutoMap) {
    mAutoMap = aAutoMap;
  }

  public boolean isUpdateContext() {
    return mUpdateContext;
  }

  public void setUpdateContext(boolean aUpdateContext) {
    mUpdateContext = aUpdateContext;
  }

  public boolean isAppendAndMapTo() {
    return mAppendAndMapTo;
  }

  public void setAppendAndMapTo(boolean aAppendAndMapTo) {
    mAppendAndMapTo = aAppendAndMapTo;
  }

  @Override
  public int hashCode() {
    // Built from the same two fields equals compares, so equal mappings hash alike; both fields
    // must be non-null or this throws.
    return mClip.hashCode() ^ mDS.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    // isInstance on this object's class lets a subclass instance equal a base instance from the
    // base side only.
    if (getClass().isInstance(obj)) {
      return same(this, (Mapping)obj);
    }

    return false;
  }

  /**
   * Determines whether two objects are equal.
   * 
   * @param aMappingA The first object.
   * @param aMappingB The second object.
   * 
   * @return True if the two objects are the same.
   * 
   */
  public static boolean same(Mapping aMappingA, Mapping aMappingB) {
    // Identity is the clipboard and data stream pair alone; the auto-map, update-context and
    // append flags never take part.
    return aMappingA.mClip.equals(aMappingB.mClip) && aMappingA.mDS.equals(aMappingB.mDS);
  }

  @Override
  public String toString() {
    // Gives e.g. "A <=> B - AutoMap"; both entities must be non-null.
    return mClip.toString() + " <=> " + mDS.toString() + (mAutoMap ? " - AutoMap" : "");
  }
}
