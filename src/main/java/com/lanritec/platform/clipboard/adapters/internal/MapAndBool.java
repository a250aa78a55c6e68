/*
 * Carries two values between the steps of retainAll as plain mutable fields, which start as no map
 * and false.
 */
package com.lanritec.platform.clipboard.adapters.internal;

import java.util.Map;

/**
 * What {@link LegacyPageAdapter#retainAll} works from: the names to keep, and whether they were
 * given as properties rather than as names.
 */
class MapAndBool
{
  Map map;

  boolean bool;

  /**
   * @param aPage the page the names are to be kept on
   */
  MapAndBool(LegacyPageAdapter aPage)
  {
    map = null;
    bool = false;
  }
}
