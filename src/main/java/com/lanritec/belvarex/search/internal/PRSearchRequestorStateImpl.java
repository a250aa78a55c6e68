/*
 * Plugs search into the requestor state life cycle with hooks that do nothing, so reuse, disposal,
 * passivation and activation leave nothing search-specific behind.
 */
package com.lanritec.belvarex.search.internal;

import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.PRRequestorStateImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Search's part of a requestor's state. Search keeps its index and search state in the search
 * manager, not per requestor, so there is nothing to clear, save or restore here.
 */
public class PRSearchRequestorStateImpl extends PRRequestorStateImpl
{
  public PRSearchRequestorStateImpl(IPRRequestor aRequestor)
  {
    super(aRequestor);
  }

  @Override
  public void clearForReuse()
  {
  }

  @Override
  public void clearForDisposal()
  {
  }

  @Override
  public void activate(Map aSaved)
  {
  }

  @Override
  public Map passivate()
  {
    // Returns a new empty map on each call, because passivation saves nothing, and activate
    // ignores whatever it is given.
    return new HashMap();
  }
}
