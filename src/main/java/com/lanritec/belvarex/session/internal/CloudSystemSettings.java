/*
 * Decides whether the system counts as running on the cloud platform by reading two dynamic system
 * settings owned by "Pega-RULES" through the engine executable. isPegaCloud accepts either signal,
 * and both readers are protected so a subclass can supply the values.
 */
package com.lanritec.belvarex.session.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class CloudSystemSettings {

	private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper oLog = new LogHelper(CloudSystemSettings.class);

    public final String PEGA_CLOUD = "PegaCloud";

    protected final String DEPLOYMENT_TOPOLOGY = "DeploymentTopology";

    protected final String ON_PEGA_CLOUD = "onPegaCloud";

    public boolean isPegaCloud() {
        String  iTopologyValue = environmentValueThroughDeploymentTopology();
        String  iOldProperty =  environmentValueThroughOnPegaCloud();
        // Boolean.valueOf gives false for null or any text but "true" in any case, and
        // equalsIgnoreCase gives false for null, so with both settings unset the result is false;
        // "TRUE" in the old setting alone gives true.
        if (!Boolean.valueOf(iOldProperty) && !PEGA_CLOUD.equalsIgnoreCase(iTopologyValue)){
            return false;
        }


        return true;

    }

    protected String environmentValueThroughOnPegaCloud(){

        return PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-RULES", ON_PEGA_CLOUD);
    }

    protected String environmentValueThroughDeploymentTopology(){
        return PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-RULES", DEPLOYMENT_TOPOLOGY);
    }

}
