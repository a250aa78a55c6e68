package com.lanritec.belvarex.priv.dictionary;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * No logic should be implemented in this class.
 */
public class ConclusionSummaryBean implements Serializable {
  public final static String VERSION = ModuleVersion.register("$Id: ConclusionSummaryBean.java 0 2019-10-10 14:59:45Z - $");

  /**
   * Fixed serial id; changing it makes previously serialized summaries unreadable.
   */
  private static final long serialVersionUID = -4285740933907320197L;

  /**
   * All fields are final and set only by the constructor, so a summary is an immutable snapshot of
   * one conclusion type.
   */
  private final int mAbsoluteMinSize;
  private final int mHighWaterMark;
  private final long mSizeEstimate;
  private final long mPruneAtAge;
  private final String mTypeName;
  private final int mTypeId;
  private final long mCount;

  /**
   * The argument order differs from the field order; passing the int and long values in the wrong
   * position compiles without error.
   */
  public ConclusionSummaryBean(final int aTypeId, final String aTypeName, final long aCount,
          final int aAbsoluteMinSize, final int aHighWaterMark, final long aPruneAtAge,
          final long aSizeEstimate) {
    this.mAbsoluteMinSize = aAbsoluteMinSize;
    this.mHighWaterMark = aHighWaterMark;
    this.mSizeEstimate = aSizeEstimate;
    this.mPruneAtAge = aPruneAtAge;
    this.mTypeName = aTypeName;
    this.mTypeId = aTypeId;
    this.mCount = aCount;
  }

  /**
   * @return Returns minimal size which result in thread relieving memory
   */
  @JsonProperty("minSize")
  public int getAbsoluteMinSize() {
    // Serialized under the JSON name "minSize", not the field name.
    return mAbsoluteMinSize;
  }

  /**
   * @return Returns count of the conclusion
   */
  @JsonProperty("count")
  public long getCount() {
    return mCount;
  }

  /**
   * @return Returns the size beyond which it starts using multiple threads to release memory
   */
  @JsonProperty("peakValue")
  public int getHighWaterMark() {
    // Serialized under the JSON name "peakValue"; renaming the annotation changes the JSON seen by
    // consumers.
    return mHighWaterMark;
  }

  /**
   * @return Returns age in ms of an object before being flushed starting when it was set last,
   * NOT when it was accessed last
   */
  @JsonProperty("pruneAge")
  public long getPruneAtAge() {
    // Age in milliseconds, measured from when the entry was last set, not last accessed.
    return mPruneAtAge;
  }

  /**
   * @return Returns estimated size of all conclusions of the type
   */
  @JsonProperty("sizeEstimate")
  public long getSizeEstimate() {
    return mSizeEstimate;
  }

  /**
   * @return Returns type ID of the conclusion
   */
  @JsonProperty("typeID")
  public int getTypeId() {
    return mTypeId;
  }

  /**
   * @return Returns name of the class which is Conclusion
   */
  @JsonProperty("typeName")
  public String getTypeName() {
    return mTypeName;
  }
}
