/*
 * Builds a ModuleVersionReportAPI on the engine's class loader for the local node and has it load
 * the class named by the input string locally, returning that class's version report.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.management.internal.system.operations.ModuleVersionReportAPI;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.StringJobInput;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.api.MVRForClass;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;

/**
 * Loads a class of the program on the node it runs on, through the engine's class loader, and
 * reports its module version.
 */
public class LoadClassJob extends AbstractSystemOperationsJob<StringJobInput, MVRForClass> {

  private static final String VERSION = ModuleVersion.register("$Id$");

  @Override
  public MVRForClass invokeOperation(final StringJobInput aJobInput) {
    String nodeId = ((IPRNode) PREngineProvider.getSession().getNodeContainer()).getNodeUniqueID();
    // The third constructor argument is passed as null, and the class name comes unchanged from
    // the input's value.
    return new ModuleVersionReportAPI(PREngineProvider.getEnvClassLoader(), nodeId, null).loadClassLocal(aJobInput.getValue());
  }
}
