package com.lanritec.belvarex.monitor.internal.pal;

import com.lanritec.belvarex.monitor.external.pal.PALStatType;
import com.lanritec.belvarex.monitor.external.pal.PALStatistic;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This class implements basic PALStatistic behavior, suitable for an aggregated, non-calculated statistic. 
 */
public class PALStatisticImpl extends PALStatisticBaseImpl implements PALStatistic {
  private static final String VERSION = ModuleVersion.register("$Id: PALStatisticImpl.java 16561 2011-11-02 14:00:45Z mbrown $");

  /**
   * Builds a statistic that does not register itself: it takes no index and is not added to the
   * shared list.
   */
  protected PALStatisticImpl() {
  }

  // Type of statistic.
  protected PALStatType mType;

  /*
   * The name of the property within the pxPerformanceStatistics page group that is associated with the statistic.
   */
  private String mPropertyName;

  // Statistic index: A zero-based index indicating the position of the statistic's data within a ClipboardPageGroup.
  protected int mIdx;
  
  // Statistics not meant to be merged in a mutually exclusive fashion. 
  protected boolean mNeverMutuallyExclusive = false;

  /**
   * Construct a PALStatisticImpl object that describes an aggregate PAL Statistic and registers it in the
   * shared statistic list.
   */
  public PALStatisticImpl(PALStatType aType, String aPropertyName) {
    mType = aType;
	mPropertyName = aPropertyName;

	// Indexes are handed out in construction order: the first statistic gets 0, the second 1, and
	// so on. They must stay in step with the list position because the index locates the
	// statistic's data in a ClipboardPageGroup.
	mIdx = gStatCount;
	++gStatCount;
	// Added after the index is taken, so getStatList().get(mIdx) returns this statistic.
	oStatList.add(this);
  }

  /**
   * Return the PALStatType of the statistic.
   */
  @Override
  public PALStatType getType() {
    return mType;
  }

  /**
   * Return the property name within the PAL pxPerformanceStatistics page group for the statistic values. 
   */
  @Override
  public String getPropertyName() {
    return mPropertyName;
  }
  
  /**
   * Return the index within the ClipboardPageGroup for the statistic.
   */
  @Override
  public int getIdx() {
    return mIdx;
  }
}
