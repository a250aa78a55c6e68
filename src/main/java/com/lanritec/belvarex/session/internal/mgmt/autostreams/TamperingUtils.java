/*
 * Binds an Executable and its thread once and forwards each tampering call, with both of them, to
 * the static ActionRequestHelper. Callers therefore need not carry the pair around. It holds no
 * other state.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IActionRequest;
import com.lanritec.belvarex.priv.runtime.ITamperingUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.mgmt.Executable;

/**
 * URL tampering helpers of one Executable: each call goes to ActionRequestHelper with this
 * Executable and its thread, so the action requests land in the registrar of the harness being
 * rendered.
 */
public class TamperingUtils implements ITamperingUtils
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final Executable mTools;
  private final IPRThread mThread;

  private TamperingUtils(Executable aTools, IPRThread aThread)
  {
    mTools = aTools;
    mThread = aThread;
  }

  /**
   * Always builds a new instance; nothing is cached.
   */
  public static ITamperingUtils getInstance(Executable aTools, IPRThread aThread)
  {
    return new TamperingUtils(aTools, aThread);
  }

  @Override
  public void registerActionRequest(IActionRequest request)
  {
    ActionRequestHelper.registerActionRequest(mTools, mThread, request);
  }

  @Override
  public IActionRequest getActionRequest()
  {
    return ActionRequestHelper.createActionRequest(mTools, mThread);
  }

  @Override
  public IActionRequest getPropertyActionRequest()
  {
    return ActionRequestHelper.getPropertyActionRequest(mTools, mThread);
  }

  /**
   * Only the thread's requestor is passed here; the Executable plays no part in the token.
   */
  @Override
  public String createToken()
  {
    return ActionRequestHelper.createToken(mThread.getRequestor());
  }
}
