/*
 * Fills the requestor-state place the session layer expects for the management subsystem. Apart
 * from handing the requestor to PRRequestorStateImpl, it reacts to no life-cycle hook. A new
 * HashMap is built on every passivate call, so no two requestors share the saved map.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.PRRequestorStateImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Requestor state of the management subsystem. The subsystem keeps nothing per requestor, so there is
 * nothing to clear, and passivation saves an empty map.
 */
public class PRManagementRequestorStateImpl extends PRRequestorStateImpl
{
  private static final String VERSION = ModuleVersion.register("$Id: PRManagementRequestorStateImpl.java $");

  public PRManagementRequestorStateImpl(IPRRequestor aRequestor, Map aPassivatedContext)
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
    return new HashMap();
  }
}
