/*
 * Declares a version tag and one initialize method that hands a PegaAPI to an implementing stream
 * request.
 */
package com.lanritec.belvarex.generation.external.stream.runtime.jsp;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;

public interface NonInteractiveStreamRequest
{
  public static final String VERSION=ModuleVersion.register("$Id: NonInteractiveStreamRequest.java 28680 2012-06-04 11:39:03Z DevUserOne $");

  public abstract void initialize(PegaAPI api);
}
