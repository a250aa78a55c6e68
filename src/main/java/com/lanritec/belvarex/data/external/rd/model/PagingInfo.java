/*
 * Holds four paging settings with plain getters and setters, plus a copy constructor. Fields start
 * at false and 0, so a new instance has paging off, index 0 and size 0 until the setters are
 * called.
 */
package com.lanritec.belvarex.data.external.rd.model;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Paging settings of a report definition: whether results are paged, the 1-based index of the
 * page asked for, the page size, and whether the total result count is returned as well.
 * Paging is off until enabled.
 */
public final class PagingInfo
{
  private static final String VERSION = ModuleVersion.register("$Id: PagingInfo.java $");
  private boolean enabled;
  private int index;
  private int size;
  private boolean returnTotalCount;

  public PagingInfo()
  {
  }

  /** Copies the settings of another report's paging. */
  public PagingInfo(PagingInfo other)
  {
    this.enabled = other.enabled;
    this.index = other.index;
    this.size = other.size;
    this.returnTotalCount = other.returnTotalCount;
  }

  public boolean isEnabled()
  {
    return this.enabled;
  }

  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

  public int getIndex()
  {
    return this.index;
  }

  /**
   * Stores any int as given; nothing here checks that the index is 1-based or positive.
   */
  public void setIndex(int index)
  {
    this.index = index;
  }

  public int getSize()
  {
    return this.size;
  }

  /**
   * Stores any int as given, including 0 or a negative size.
   */
  public void setSize(int size)
  {
    this.size = size;
  }

  public boolean isReturnTotalCount()
  {
    return this.returnTotalCount;
  }

  public void setReturnTotalCount(boolean returnTotalCount)
  {
    this.returnTotalCount = returnTotalCount;
  }
}
