/*
 * Keeps the action requests of one harness. createActionRequest and getPropertyActionRequest make
 * requests bound to the harness ID. register passes each request to the URL tampering coverage and
 * keeps it in a concurrent map, keyed by its dispatched action ID, only when the coverage reports
 * it covered. Later lookups and removals by that ID read the map and ignore a null ID.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IActionRequest;
import com.lanritec.belvarex.priv.runtime.IActionRequestRegistrar;
import com.lanritec.belvarex.session.internal.mgmt.util.CoverageSpecification;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The action requests of one harness: creates them, hands each registered request to the URL
 * tampering coverage (which keeps those its items cover), and holds the harness's shared property
 * action request.
 */
public class ActionRequestRegistrar implements IActionRequestRegistrar
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final long serialVersionUID = 1L;
  private static final LogHelper oLog = new LogHelper(ActionRequestRegistrar.class);

  private final String mHarnessID;
  private final CoverageSpecification mTamperingCoverage;
  /**
   * Made on first use by getPropertyActionRequest and then shared by every caller for this
   * harness.
   */
  private PropertyActionRequest mPropertyActionRequest;
  /** Registered requests by their coverage item key, as given by the coverage on registration. */
  private final Map<String, IActionRequest> mRequests = new ConcurrentHashMap<String, IActionRequest>();

  public ActionRequestRegistrar(String aHarnessID, CoverageSpecification aTamperingCoverage)
  {
    mHarnessID = aHarnessID;
    mTamperingCoverage = aTamperingCoverage;
  }

  public IActionRequest createActionRequest()
  {
    // A fresh request that is not registered; it enters the map only if it is later passed to
    // register.
    return new ActionRequest(mHarnessID, false);
  }

  /**
   * The method is synchronized, so two threads asking at the same moment still get one shared
   * instance.
   */
  public synchronized IActionRequest getPropertyActionRequest()
  {
    if (mPropertyActionRequest == null)
    {
      mPropertyActionRequest = new PropertyActionRequest(mHarnessID);
    }
    return mPropertyActionRequest;
  }

  public void register(IActionRequest actionRequest)
  {
    // The coverage decides whether the request is kept. A covered request without a dispatched
    // action ID is still not stored, because the map needs a key; a second request with the same
    // ID replaces the first.
    boolean covered = mTamperingCoverage.registerActionRequest(mHarnessID, actionRequest);
    if (covered && actionRequest.getDispatchedActionID() != null)
    {
      mRequests.put(actionRequest.getDispatchedActionID(), actionRequest);
    }
    if (oLog.isDebugEnabled())
    {
      oLog.debug("register " + mHarnessID + (covered ? " covered " : " not covered ") + actionRequest);
    }
  }

  public IActionRequest getActionRequest(String aScopedID)
  {
    // ConcurrentHashMap rejects null keys, so a null ID is answered with null instead of being
    // passed to the map.
    return aScopedID == null ? null : mRequests.get(aScopedID);
  }

  public void removeActionRequest(String aScopedID)
  {
    // Same null guard as getActionRequest; removing an unknown ID does nothing.
    if (aScopedID != null)
    {
      mRequests.remove(aScopedID);
    }
  }
}
