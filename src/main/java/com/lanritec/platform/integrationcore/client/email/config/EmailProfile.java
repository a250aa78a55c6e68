/*
 * Common type for email profiles: each one reports its EmailProtocol and redeclares hashCode,
 * which JavaEmailProfile and MSGraphEmailProfile override together with equals.
 */
package com.lanritec.platform.integrationcore.client.email.config;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.integrationcore.client.email.EmailProtocol;

public interface EmailProfile {
  String VERSION = ModuleVersion.register("$Id:$");

  EmailProtocol getProtocol();

  @Override
  int hashCode();
}
