package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.SortOrder;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Specifies the sort orderings for a properties.
 */
public final class SortOrderImpl implements SortOrder {

  private static final String VERSION = ModuleVersion.register("$Id: SortOrderImpl.java 594 2009-10-05 15:50:04Z bjones $");

  /**
   * The property to sort by.
   */
  private final String mProperty;

  /**
   * Direction of the sorting - ascending or descending.
   */
  private final SortOrder.Direction mDirection;

  /**
   * Create a sort order.
   *
   * @param aProperty a property to sort by
   * @param aDirection ascending or descending
   */
  public SortOrderImpl(String aProperty, SortOrder.Direction aDirection) {
    // Both values are stored as given; no null or direction check is made here.
    mProperty = aProperty;
    mDirection = aDirection;
  }

  /**
   * @see SortOrder#getProperty()
   * {@inheritDoc }
   */
  public String getProperty() {
    return mProperty;
  }

  /**
   * @see SortOrder#getDirection()
   * {@inheritDoc }
   */
  public SortOrder.Direction getDirection() {
    return mDirection;
  }

}
