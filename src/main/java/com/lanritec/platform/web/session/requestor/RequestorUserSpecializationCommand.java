/*
 * Configuration command that computes user specializations from the requestor using the client
 * device id and locale name in its data, and sets them on the requestor itself when they differ
 * from its current specializations. Only the requestor is validated; the thread argument is not
 * used by this command.
 */
package com.lanritec.platform.web.session.requestor;

import com.google.common.base.Preconditions;
import com.lanritec.belvarex.exec.external.basic.UserSpecializations;
import com.lanritec.belvarex.exec.external.basic.UserSpecializationsDTO;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

/**
 * This command sets the valid specialization on the Requestor. This also sets the valid specialization at the
 * requestor's application level and not the application level definition in the requestor's threads.
 *
 */
public class RequestorUserSpecializationCommand extends AbstractConfigCommand<UserSpecializationsDTO>
{
  private static final long serialVersionUID = 0l;

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper(RequestorUserSpecializationCommand.class);

  public RequestorUserSpecializationCommand(ConfigCommandData<UserSpecializationsDTO> aConfigCommandData)
  {
    super(aConfigCommandData);
  }

  @Override
  protected void validate(IPRRequestor aAssociatedRequestor, IPRThread aThread)
  {
    Preconditions.checkArgument(aAssociatedRequestor != null);
  }

  @Override
  public boolean shouldApplyCommand(IPRRequestor aAssociatedRequestor)
  {
    UserSpecializations specializations = null;
    try
    {
      // Computing the target value can throw InvalidLocaleException, which is logged and makes the
      // command skip, so execute returns false.
      specializations = getSpecializations(aAssociatedRequestor);
    }
    catch (InvalidLocaleException e)
    {
      oLog.error("Invalid locale");
      return false;
    }
    // The command applies only when the requestor's current specializations differ from the
    // computed ones; equal values mean there is nothing to change.
    return !aAssociatedRequestor.getSpecializations().equals(specializations);
  }

  @Override
  protected boolean perform(IPRRequestor aAssociatedRequestor, IPRThread aThread)
  {
    boolean successfullyExecuted = false;
    try
    {
      // The target value is computed again here rather than reused from shouldApplyCommand, so the
      // requestor is asked twice during one execute.
      aAssociatedRequestor.setSpecializations(getSpecializations(aAssociatedRequestor));
      successfullyExecuted = true;
    }
    catch (Exception e)
    {
      // Any exception, including InvalidLocaleException, is logged at debug level and reported
      // through a false result instead of being thrown.
      oLog.debug("Failed to set specializations on associated requestor: " + aAssociatedRequestor.getId(), e);
      successfullyExecuted = false;
    }
    oLog.debug("Set specializations on associated requestor: " + aAssociatedRequestor.getId());
    return successfullyExecuted;
  }

  @Override
  public CommandType getType()
  {
    return CommandType.REQUESTOR_SPECIALIZATION;
  }

  /**
   * Both shouldApplyCommand and perform use this helper, passing the client device id and locale
   * name taken from the DTO in the command data.
   */
  private UserSpecializations getSpecializations(IPRRequestor aAssociatedRequestor) throws InvalidLocaleException
  {
    return aAssociatedRequestor.getSpecializations(mConfigCommandData.get().getClientDeviceId(),
        mConfigCommandData.get().getLocaleName());
  }
}
