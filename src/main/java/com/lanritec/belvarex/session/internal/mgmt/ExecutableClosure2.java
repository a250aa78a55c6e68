/*
 * Forwards each publish call to the session's push service, fetched anew on every call rather than
 * held. It translates that service's checked PushException into the PushServiceException of the
 * interface it implements.
 */
package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.session.serverpush.PushService;
import com.lanritec.belvarex.priv.session.serverpush.PushServiceException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.external.serverpush.PushException;

/**
 * The push service an executable hands to rules: publishes a data page through the engine's
 * server push service, its failures reported as PushServiceException.
 */
final class ExecutableClosure2 implements PushService
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final Executable mExecutable;

  ExecutableClosure2(Executable aExecutable)
  {
    mExecutable = aExecutable;
  }

  public void publish(ClipboardPage cpData) throws PushServiceException
  {
    try {
      PREngineProvider.getSession().getPushService().publish(cpData);
    }
    catch (PushException e) {
      // The original exception is kept as the cause, so callers still see the underlying failure;
      // unchecked exceptions pass through unwrapped.
      throw new PushServiceException(e);
    }
  }
}
