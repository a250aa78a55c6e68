/*
 * Gives a page adapter change lists that start from the scope maps it is handed. The maps are
 * stored in the change-list map field of ChangedPropertyListsImpl, and all list behaviour is
 * inherited from that class unchanged.
 */
package com.lanritec.platform.clipboard.adapters.internal;

import com.lanritec.belvarex.data.internal.clipboard.ChangedPropertyListsImpl;

import java.util.Map;

/**
 * The change lists of a page adapter. The adapted page tracks its changes through its
 * CHANGETRACKER feature and keeps no change lists, so these lists start from the given scope maps
 * (none when null) and hold what is added to them.
 */
class ChangedPropertyListsForLegacyPageAdapter extends ChangedPropertyListsImpl
{
  /**
   * @param aPage the page the lists are asked of
   * @param aChangeListsMap the change list of each scope, indexed by the scope value, or null
   */
  ChangedPropertyListsForLegacyPageAdapter(LegacyPageAdapter aPage, Map[] aChangeListsMap)
  {
    super();
    mChangeListsMap = aChangeListsMap;
  }
}
