/*
 * Declares what a CMIS connector offers beyond the base connector contract: a builder for folder
 * trees and a lookup of the repositories behind an instance.
 */
package com.lanritec.belvarex.integration.engine.internal.connect.cmis;

import com.lanritec.belvarex.integration.config.internal.connect.Connector;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

public interface ICMISConnector extends Connector {
    String VERSION = ModuleVersion.register("$Id: ICMISConnector.java 203396 2016-07-13 21:16:00Z jsmith $");

    /**
     * Returns the builder that fills a clipboard page with CMIS folder trees for browsing.
     */
    ICMISTreeBuilder getCMISTreeBuilder();

    /**
     * get CMIS data from an instance
     * @param instanceName
     * @return Map<repositoryId, repositoryName>
     */
    Map<String, String> getCMISRepositories(String instanceName);
}
