/*
 * Holds the JDBC URL and the datasource name for one database, both taken from environment
 * settings when the object is constructed.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.environment.configuration.Env;

public final class BootstrapSettings {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final String pegaDataUrl;
	private final String pegaDataDatasource;

    /**
     * When a setting is absent, the default declared in its annotation applies, and neither value
     * is checked here.
     */
    public BootstrapSettings(
        @Env(name = "database/databases/PegaDATA/url", defaultValue="",  description="The JDBC URL for PegaDATA") String pegaDataUrl,
        @Env(name = "database/databases/PegaDATA/datasource", defaultValue="",  description="The datasource assigned to PegaDATA") String pegaDataDatasource
    ) {
        this.pegaDataUrl = pegaDataUrl;
        this.pegaDataDatasource = pegaDataDatasource;
    }

    public String getPegaDataUrl() {
        return this.pegaDataUrl;
    }

    public String getPegaDataDatasource() {
        return this.pegaDataDatasource;
    }
}
