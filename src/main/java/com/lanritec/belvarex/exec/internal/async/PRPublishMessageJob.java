/*
 * Job that takes a PRClusterMessage and passes it to the shared AsyncChannelPublishService for
 * delivery to this node's local listeners; it returns that result, or false for a null message.
 */
package com.lanritec.belvarex.exec.internal.async;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.session.Job;

public class PRPublishMessageJob implements Job<PRClusterMessage, Boolean>
{
  private static final LogHelper oLog = new LogHelper(PRPublishMessageJob.class);
  public final static String VERSION = ModuleVersion.register ("$Id: PRPublishMessageJob.java 0 2019-10-10 14:58:58Z - $"); //$NON-NLS-1$

  /**
   * Fetched once when the class loads and shared by all job instances.
   */
  private static AsyncChannelPublishService gAsyncChannelPublishService = AsyncChannelPublishService.getInstance();

  public PRPublishMessageJob()
  {
  }

  @Override
  public Boolean execute(PRClusterMessage aMessage)
  {
    if (aMessage == null)
    {
      return false;
    }
    if (oLog.isDebugEnabled()) {
      oLog.debug("Received message " + aMessage.getMessage() + " for " + aMessage.getChannelIdentifier());
    }
    return gAsyncChannelPublishService.sendMessageToLocalListeners(aMessage);
  }
}
