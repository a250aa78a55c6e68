/*
 * Gives the integration configuration subsystem a per-thread state object with no data, so reuse,
 * disposal and activation are all no-ops.
 */
package com.lanritec.belvarex.integration.config.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.PRThreadStateImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Thread state of the integration configuration subsystem. The subsystem keeps nothing per thread, so there is
 * nothing to clear, and passivation saves an empty map.
 */
public class PRIntegrationConfigThreadStateImpl extends PRThreadStateImpl
{
  private static final String VERSION = ModuleVersion.register("$Id: PRIntegrationConfigThreadStateImpl.java $");

  public PRIntegrationConfigThreadStateImpl(IPRThread aThread)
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
  public void activate(Map aSaved)
  {
  }

  @Override
  public Map passivate()
  {
    // A new map is returned on each call, so no two passivations share a map.
    return new HashMap();
  }
}
