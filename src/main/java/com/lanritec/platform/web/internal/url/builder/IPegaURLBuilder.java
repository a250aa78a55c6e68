package com.lanritec.platform.web.internal.url.builder;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.session.url.PegaURLBuilder;

/**
 * Internal extension of {@link PegaURLBuilder}.
 */
public interface IPegaURLBuilder extends PegaURLBuilder {

  /**
   * Registering the VERSION to ModuleVersion Mechanism
   */
  String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Bootstraps the URLBuilder with the context URI and real servlet name of the
   * current requestor.
   *
   * @return AccessGroupComponent
   */
  IAccessGroupComponent forCurrentSession();

}
