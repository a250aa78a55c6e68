/*
 * Marker type implemented by EmailProtocol and used as the key of the factory's client map.
 */
package com.lanritec.platform.integrationcore.client.email;

public interface IEmailProtocol
{
    String COPYRIGHT = "Copyright (c) 2019  Example Corp.";
    String VERSION = "$Id:$";
}
