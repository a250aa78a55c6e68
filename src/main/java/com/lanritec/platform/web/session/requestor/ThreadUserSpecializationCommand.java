/*
 * Configuration command that computes user specializations from the requestor, using the client
 * device id and locale name in its data, and sets them on the thread rather than on the requestor.
 * Both requestor and thread are validated. It applies only when the computed value differs from
 * the specializations held in the requestor's authorization rule sets.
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
 * This command sets the valid specialization on Thread and not on the Requestor.
 *
 */
public class ThreadUserSpecializationCommand extends AbstractConfigCommand<UserSpecializationsDTO>
{
  private static final long serialVersionUID = 5270151627215319727L;

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper(ThreadUserSpecializationCommand.class);

  public ThreadUserSpecializationCommand(ConfigCommandData<UserSpecializationsDTO> aConfigCommandData)
  {
    super(aConfigCommandData);
  }

  @Override
  protected void validate(IPRRequestor aAssociatedRequestor, IPRThread aThread)
  {
    Preconditions.checkArgument(aAssociatedRequestor != null);
    Preconditions.checkArgument(aThread != null);
  }

  @Override
  public boolean shouldApplyCommand(IPRRequestor aAssociatedRequestor)
  {
    UserSpecializations specializations;
    try
    {
      specializations = getSpecializations(aAssociatedRequestor);
    }
    catch (InvalidLocaleException e)
    {
      // An invalid locale is logged and makes the command skip, so execute returns false without
      // touching the thread.
      oLog.error("Invalid locale");
      return false;
    }

    // Compares against the rule-set specializations of the requestor's authorization, not the
    // requestor's own specializations that the requestor command compares against.
    return !aAssociatedRequestor.getAuthorization().getRuleSets().getSpecializations().equals(specializations);
  }

  @Override
  protected boolean perform(IPRRequestor aAssociatedRequestor, IPRThread aThread)
  {
    boolean sucessfullyExecuted = false;
    try
    {
      // The value is computed from the requestor but set only on the thread; the requestor itself
      // is left unchanged.
      aThread.setSpecializations(getSpecializations(aAssociatedRequestor));
      sucessfullyExecuted = true;
    }
    catch (Exception e)
    {
      // log the failure and report it through the return value
      oLog.debug("Failed to set specializations on associated requestor: " + aAssociatedRequestor.getId(), e);
      sucessfullyExecuted = false;
    }
    return sucessfullyExecuted;
  }

  @Override
  public CommandType getType()
  {
    // This type differs from the requestor command's type, so one store can hold one command of
    // each kind at the same time.
    return CommandType.THREAD_SPECIALIZATION;
  }

  private UserSpecializations getSpecializations(IPRRequestor aAssociatedRequestor) throws InvalidLocaleException
  {
    return aAssociatedRequestor.getSpecializations(mConfigCommandData.get().getClientDeviceId(),
        mConfigCommandData.get().getLocaleName());
  }
}
