/*
 * Empty implementation of the privileged engine interface; its only member is the version
 * registration that runs when the class loads.
 */
package com.lanritec.platform.integrationengine;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The integration engine's privileged service bound by the integration engine module. The
 * interface declares no member yet, so this class holds nothing.
 */
public class IntegrationEnginePrivImpl implements IntegrationEnginePriv {
    private static final String VERSION = ModuleVersion.register("$Id:$");
}
