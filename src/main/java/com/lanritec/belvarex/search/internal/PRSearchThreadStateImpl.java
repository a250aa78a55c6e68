/*
 * Plugs search into the thread state life cycle with hooks that do nothing, so clearing,
 * passivating and activating a thread touch no search data.
 */
package com.lanritec.belvarex.search.internal;

import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.PRThreadStateImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Search's part of a thread's state. The last index request status of a thread is kept by the
 * index manager, so there is nothing to clear, save or restore here.
 */
public class PRSearchThreadStateImpl extends PRThreadStateImpl
{
  public PRSearchThreadStateImpl(IPRThread aThread)
  {
    super(aThread);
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
  public Map passivate()
  {
    // Each call returns its own new empty map, so nothing is saved for activate, which ignores its
    // argument anyway.
    return new HashMap();
  }

  @Override
  public void activate(Map aSaved)
  {
  }
}
