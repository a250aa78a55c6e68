/*
 * Queues a user specialization command for a requestor when the requestor is a non-associate one
 * whose type name is "BROWSER". addCommand checks its arguments, wraps the locale and client
 * device id in a UserSpecializationsDTO and then in command data. It then picks a requestor- or
 * thread-scoped command class from the CommandType and stores the command under the requestor's
 * id. For any other requestor nothing is built or stored.
 */
package com.lanritec.belvarex.session.internal.mgmt;

import com.google.common.base.Preconditions;
import com.lanritec.belvarex.exec.external.basic.UserSpecializationsDTO;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.web.session.requestor.CommandType;
import com.lanritec.platform.web.session.requestor.ConfigCommand;
import com.lanritec.platform.web.session.requestor.ConfigCommandData;
import com.lanritec.platform.web.session.requestor.ConfigCommandStoreManager;
import com.lanritec.platform.web.session.requestor.RequestorUserSpecializationCommand;
import com.lanritec.platform.web.session.requestor.ThreadUserSpecializationCommand;
import com.lanritec.platform.web.session.requestor.UserSpecializationCommandData;

public class SpecializationsCommandBuilder
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  public SpecializationsCommandBuilder()
  {
  }

  /**
   * A null requestor or type fails with IllegalArgumentException before the requestor is
   * inspected; locale and device id go into the DTO unchecked.
   */
  public void addCommand(IPRRequestor aRequestor, CommandType aType, String aClientDeviceId, String aLocale)
  {
    validate(aRequestor, aType);
    if (shouldCreateCommand(aRequestor))
    {
      UserSpecializationsDTO specializations = new UserSpecializationsDTO(aLocale,aClientDeviceId);
      ConfigCommandData<UserSpecializationsDTO> configCommandData = new UserSpecializationCommandData(specializations);
      ConfigCommand<UserSpecializationsDTO> specializationsCommand = getCommand(aType, configCommandData);
      addCommandToStore(aRequestor, specializationsCommand);
    }
  }

  private void validate(IPRRequestor aRequestor, CommandType aType)
  {
    Preconditions.checkArgument(null != aRequestor, "Requestor cannot be null");
    Preconditions.checkArgument(null != aType, "Command type cannot be null");
  }

  private boolean shouldCreateCommand(IPRRequestor aRequestor)
  {
    // Both conditions must hold: associate requestors are skipped, and so is any type name other
    // than exactly "BROWSER".
    return !aRequestor.isAssociateRequestor() && aRequestor.getTypeName().equals("BROWSER");
  }

  private ConfigCommand<UserSpecializationsDTO> getCommand(CommandType aType,
    ConfigCommandData<UserSpecializationsDTO> aConfigCommandData)
  {
    ConfigCommand<UserSpecializationsDTO> command = null;
    // Only the two specialization types map to a command class; any other CommandType leaves
    // command null, and addCommand passes that null on to the store unchanged.
    switch (aType)
    {
      case REQUESTOR_SPECIALIZATION:
        command = new RequestorUserSpecializationCommand(aConfigCommandData);
        break;
      case THREAD_SPECIALIZATION:
        command = new ThreadUserSpecializationCommand(aConfigCommandData);
        break;
      default:
        break;
    }
    return command;
  }

  private void addCommandToStore(IPRRequestor aRequestor, ConfigCommand<?> aConfigCommand)
  {
    getConfigCommandStoreManager().addToStore(aRequestor.getId(), aConfigCommand);
  }

  /**
   * Protected and non-final, so a subclass can supply another store manager; the default looks it
   * up through PRModulesProvider on every call.
   */
  protected ConfigCommandStoreManager getConfigCommandStoreManager()
  {
    return PRModulesProvider.get().getWeb().getConfigCommandStoreManager();
  }
}
