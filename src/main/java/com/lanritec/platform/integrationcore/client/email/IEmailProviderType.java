package com.lanritec.platform.integrationcore.client.email;

/**
 * Marker interface for email client provider types.
 */
public interface IEmailProviderType
{
    /**
     * Marker type with constants only. It declares no methods.
     */
    String COPYRIGHT = "Copyright (c) 2019  Example Corp.";
    String VERSION = "$Id:$";
}
