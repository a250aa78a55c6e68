/*
 * Buffers toggle pulse messages and applies them in one batch. preprocessMessage appends each
 * message to a list, and execute later passes each queued message's key and parameters to the
 * engine's toggle controller, then empties the list.
 */
package com.lanritec.belvarex.cluster.internal.pulseprocessor;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRPulseMessage;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;

import java.util.ArrayList;
import java.util.Collection;

public class PRPulseToggleProcessor implements IPulseProcessor
{
  private static final String VERSION = ModuleVersion.register("$Id: PRPulseToggleProcessor.java 196932 2016-06-09 14:23:14Z JohnDoe $");

  public static final LogHelper oSystemPulseLog = new LogHelper("SystemPulse");

  /**
   * Filled by preprocessMessage and drained by execute. Being an ArrayList, it keeps arrival
   * order, so toggles load in the order the messages were received.
   */
  private Collection<PRPulseMessage> aPulseMessages = new ArrayList<PRPulseMessage>();

  PRPulseToggleProcessor()
  {
  }

  @Override
  public void execute(IExecutable aExec)
  {
    // With nothing queued, an execute that follows no preprocessMessage call only logs and
    // returns.
    if (aPulseMessages.isEmpty())
    {
      if (oSystemPulseLog.isDebugEnabled())
      {
        oSystemPulseLog.debug("[ Pulse - Toggle Processor ] Execute called with no updates to process.");
      }
      return;
    }

    if (oSystemPulseLog.isDebugEnabled())
    {
      int n = aPulseMessages.size();
      oSystemPulseLog.debug("[ Pulse - Toggle Processor ] Executing " + n + " message" + (n > 1 ? "s" : ""));
    }

    try
    {
      for (PRPulseMessage message : aPulseMessages)
      {
        if (oSystemPulseLog.isTraceEnabled())
        {
          oSystemPulseLog.trace("[ Pulse - Toggle Processor ] Noting change of toggle: "
            + message.getParameters());
        }

        // If loadToggle throws, the remaining messages in this batch are not loaded and the
        // exception propagates to the caller.
        PREngineProvider.getExec().getToggleController().loadToggle(message.getPzInsKey(), message.getParameters());

      }

      if (oSystemPulseLog.isDebugEnabled())
      {
        oSystemPulseLog.debug("[ Pulse - Toggle Processor ] Processing complete.");
      }
    }
    finally
    {
      // Clearing in finally drops the whole batch even after a failure, so a message that failed
      // is not retried on the next execute.
      aPulseMessages.clear();
    }
  }

  @Override
  public String getPulseType()
  {
    // This must match the TGL key under which PulseProcessorFactory registers this class.
    return "TGL";
  }

  @Override
  public void preprocessMessage(PRPulseMessage aPulseMessage, IExecutable aExec)
  {
    aPulseMessages.add(aPulseMessage);
  }
}
