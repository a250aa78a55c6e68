/*
 * A concrete SecurityInfo that adds no state, so it carries only the inherited message bytes and
 * profile, keystore and truststore pages.
 */
package com.lanritec.belvarex.integration.engine.internal.services.soap.security.saml2;

import com.lanritec.belvarex.integration.engine.internal.services.soap.security.SecurityInfo;
import com.lanritec.belvarex.priv.ModuleVersion;

public class SAMLInfo extends SecurityInfo
{
  private static final String VERSION = ModuleVersion.register("$Id: SAMLInfo.java 104005 2014-09-08 10:17:57Z devuser2 $"); //$NON-NLS-1$
}
