package com.lanritec.platform.message.broadcast;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * A facade to the NotificationAPI.
 */
public interface PRNotificationAPI extends NotificationAPI
{
  /**
   * A facade over NotificationAPI. It adds factories that set the class name on the message, which
   * the plain createMessage does not do.
   */
  final String VERSION = ModuleVersion.register("$Id: PRNotificationAPI.java 207693 2016-08-11 23:17:59Z RobinTest $");
  /**
   * Creates a message whose context is the given clipboard page as JSON, with the page's class name
   * and the given tenant set.
   * 
   * @param aContext non-null clipboard page whose contents should be used as the message context.
   * @param aTenantId TenantId for which the message can be published
   * @return initialized message
   */
  public MessageOutbound createMessage(ClipboardPage aContext, String aTenantId);

  /**
   * Creates a message with the given JSON context, context class and tenant set.
   * @param aJson JSON structure to be published
   * @param aContextClass Context class represented by the JSON structure
   * @param aTenantId TenantId for which the message can be published
   * @return initialized message
   */
  public MessageOutbound createMessage(String aJson, String aContextClass, String aTenantId);
}
