/*
 * Marks FTP connectors as their own connector type, adding no methods beyond the base connector
 * contract.
 */
package com.lanritec.belvarex.integration.engine.internal.connect.ftp;

import com.lanritec.belvarex.integration.config.internal.connect.Connector;
import com.lanritec.belvarex.priv.ModuleVersion;

public interface FTPConnector extends Connector {
    public static final String VERSION = ModuleVersion.register("$Id: FTPConnector.java 145130 2015-07-21 13:40:47Z adeveloper $");
}
