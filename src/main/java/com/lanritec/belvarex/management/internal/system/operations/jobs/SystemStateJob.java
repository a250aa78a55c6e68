/*
 * Reads the current node's state string from the engine monitor and wraps it in a SystemStateDTO;
 * the NoInput argument is ignored.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.management.internal.system.operations.dto.SystemStateDTO;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.NoInput;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Gets the system state for the current node
 */
public class SystemStateJob extends AbstractSystemOperationsJob<NoInput, SystemStateDTO> {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  @Override
  public SystemStateDTO invokeOperation(final NoInput aJobInput) {
    // The state string is stored in the DTO as it comes, without parsing or checking, so its
    // format is whatever getNodeState produces.
    final String stateAsJSON = PREngineProvider.getMon().getSystemState().getNodeState();
    final SystemStateDTO stateDTO = new SystemStateDTO();
    stateDTO.setState(stateAsJSON);

    return stateDTO;
  }
}
