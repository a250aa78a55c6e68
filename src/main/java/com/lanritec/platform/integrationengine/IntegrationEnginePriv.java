package com.lanritec.platform.integrationengine;

/**
 * The integration engine's privileged service, handed out by ModulesBridge.getIntegrationEnginePriv(); no caller uses a member of it yet.
 */
public interface IntegrationEnginePriv
{
}
