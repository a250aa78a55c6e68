/*
 * Declares the single way a command, with its parameter map, is sent to one of the engine tier's
 * asynchronous resources. A failed call reaches the caller as a PRException.
 */
package com.lanritec.belvarex.session.external.async;

import java.util.Map;

import com.lanritec.belvarex.internal.etier.AsyncResource;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;

/**
 * Hands work to the engine's resource adapter (the daemons' and batch requestors' asynchronous
 * resources) from the engine tier.
 */
public interface IBatchUtils
{
  public static final String VERSION = ModuleVersion.register("$Id: IBatchUtils.java $");

  /**
   * Runs the command on the resource through this thread's resource adapter client, which the
   * caller releases with RAClientContainer.cleanup(). The resource goes to the adapter under its
   * enum name, which the engine tier reads back with AsyncResource.valueOf.
   */
  public void callRAClient(AsyncResource aResource, String aCommand, Map aParameters) throws PRException;
}
