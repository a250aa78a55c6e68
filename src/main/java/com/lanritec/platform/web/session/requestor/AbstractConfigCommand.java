/*
 * Template for configuration commands: execute first calls validate, then shouldApplyCommand, and
 * calls perform only when that returns true, otherwise returning false without calling perform.
 * Subclasses supply those three steps and read their input from the shared command data passed to
 * the constructor.
 */
package com.lanritec.platform.web.session.requestor;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

/**
 * Provides implementation of a command to configure a requestor/thread with certain attributes defined in the command.
 *
 */
public abstract class AbstractConfigCommand<T> implements ConfigCommand<T>
{
  private static final long serialVersionUID = -9128163999978930889L;

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Input for the command, kept exactly as passed to the constructor with no null check, and read
   * by subclasses when they compute what to apply.
   */
  protected final ConfigCommandData<T> mConfigCommandData;

  public AbstractConfigCommand(ConfigCommandData<T> aConfigCommandData)
  {
    mConfigCommandData = aConfigCommandData;
  }

  @Override
  public boolean execute(IPRRequestor aAssociatedRequestor, IPRThread aThread)
  {
    // In the shown subclasses validate throws IllegalArgumentException for a null argument, so it
    // runs before anything dereferences the requestor or thread.
    validate(aAssociatedRequestor, aThread);

    if (shouldApplyCommand(aAssociatedRequestor))
    {
      return perform(aAssociatedRequestor, aThread);
    }
    return false;
  }

  protected abstract void validate(IPRRequestor aAssociatedRequestor, IPRThread aThread);

  protected abstract boolean shouldApplyCommand(IPRRequestor aAssociatedRequestor);

  protected abstract boolean perform(IPRRequestor aAssociatedRequestor, IPRThread aThread);
}
