/*
 * Adds a monitor around a PRGenRequestorStateImpl that holds all the generation state; each
 * PRGenRequestorState call is forwarded to it. The delegate is built once, from the requestor and
 * the passivated context, and is never replaced or handed out. The superclass receives only the
 * requestor.
 */
package com.lanritec.belvarex.generation.internal;

import com.lanritec.belvarex.generation.external.PRGenRequestorState;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.PRRequestorStateImpl;

import java.util.Map;

/**
 * Generation state of a requestor that several threads use at once: wraps a PRGenRequestorStateImpl
 * and hands every call to it, the ShowMe accessors synchronized on this wrapper so that a
 * set-and-return-previous is one step for concurrent callers; the lifecycle calls (activate,
 * passivate, clear, init) are not.
 */
public class SyncPRGenRequestorStateImpl extends PRRequestorStateImpl implements PRGenRequestorState
{
  private static final String VERSION = ModuleVersion.register("$Id: SyncPRGenRequestorStateImpl.java $");

  /**
   * Final and private, so every access to the generation state goes through this wrapper, and the
   * monitor always guards the same delegate.
   */
  private final PRGenRequestorState mBasePRGenRequestorState;

  public SyncPRGenRequestorStateImpl(IPRRequestor aRequestor, Map aPassivatedContext)
  {
    super(aRequestor);
    // The passivated context is passed on so that the delegate starts from the state saved in it.
    mBasePRGenRequestorState = new PRGenRequestorStateImpl(aRequestor, aPassivatedContext);
  }

  @Override
  public synchronized boolean setShowMeInsertEnabled(boolean aIsEnabled)
  {
    // Each ShowMe setter returns the delegate's result while holding the lock on this wrapper. Two
    // threads setting the same flag therefore each see the value left by the other, never a mix.
    return mBasePRGenRequestorState.setShowMeInsertEnabled(aIsEnabled);
  }

  @Override
  public synchronized boolean setShowMePropertyEnabled(boolean aIsEnabled)
  {
    return mBasePRGenRequestorState.setShowMePropertyEnabled(aIsEnabled);
  }

  @Override
  public synchronized boolean setShowMeDeclarativeEnabled(boolean aIsEnabled)
  {
    return mBasePRGenRequestorState.setShowMeDeclarativeEnabled(aIsEnabled);
  }

  @Override
  public synchronized boolean setShowMeFieldValueEnabled(boolean aIsEnabled)
  {
    return mBasePRGenRequestorState.setShowMeFieldValueEnabled(aIsEnabled);
  }

  @Override
  public synchronized boolean isShowMeInsertEnabled()
  {
    // The getters take the same lock, so a read waits for a setter in progress and sees its
    // result.
    return mBasePRGenRequestorState.isShowMeInsertEnabled();
  }

  @Override
  public synchronized boolean isShowMePropertyEnabled()
  {
    return mBasePRGenRequestorState.isShowMePropertyEnabled();
  }

  @Override
  public synchronized boolean isShowMeDeclarativeEnabled()
  {
    return mBasePRGenRequestorState.isShowMeDeclarativeEnabled();
  }

  @Override
  public synchronized boolean isShowMeFieldValueEnabled()
  {
    return mBasePRGenRequestorState.isShowMeFieldValueEnabled();
  }

  @Override
  public void clearForReuse()
  {
    // The lifecycle calls take no lock, so they do not wait for a ShowMe call in progress on
    // another thread.
    mBasePRGenRequestorState.clearForReuse();
  }

  @Override
  public void clearForDisposal()
  {
    mBasePRGenRequestorState.clearForDisposal();
  }

  @Override
  public void activate(Map aContext)
  {
    mBasePRGenRequestorState.activate(aContext);
  }

  @Override
  public Map passivate()
  {
    // Returns the delegate's map; the wrapper adds nothing to what is saved.
    return mBasePRGenRequestorState.passivate();
  }

  @Override
  public void onBeforeInitCompletes()
  {
    mBasePRGenRequestorState.onBeforeInitCompletes();
  }
}
