package com.lanritec.belvarex.updatemanager.util;

import com.lanritec.belvarex.pub.util.BuildInfo;

/**
 * Constants of the update manager, shared by the classes that implement this interface.
 */
public interface Constants
{
  /**
   * The product version that a hotfix entry takes when it names none: the release of this
   * installation in catalog format (from 7.3 on the catalog takes the standard form, e.g. 8.5.5).
   */
  String DEFAULT_HOTFIX_ENTRY_PRODUCT_VERSION = BuildInfo.getDisplayVersion();
}
