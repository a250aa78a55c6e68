package com.lanritec.platform.message.broadcast;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Interface to be implemented as a contract between the Notification module and the entity that wants to be notified
 * when a message has been published for a context for which it is subscribed. This class defines user functionality
 * to be implemented by the client to process a matching incoming message.
 *
 */
public interface NotificationAwareModule
{
  /**
   * Implementations are called once per matching subscription, from NotificationEngine.onMessage.
   * An exception thrown here is logged by the engine and does not stop delivery to the remaining
   * subscriptions.
   */
  final String VERSION = ModuleVersion.register("$Id: NotificationAwareModule.java 205764 2016-07-28 11:42:33Z AlexSample $");
  /**
   * This method should be implemented to define custom business functionality
   * to be executed after a message has been published and consumed by the engine for this subscription.
   * Whenever a matching message is received, a new Clipboard context is constructed representing the
   * incoming message and this method is called by the broadcast engine implementing the
   * <code>NotificationAPI</code> interface. It is important to note that whenever this method is
   * called, the implementing class takes over the execution. Care should be given to important
   * issues like exception handling, tracing and threading etc.
   *<br><code>
   *   &nbsp;&nbsp;&nbsp;&nbsp;//Sample code to read the JSON string from the incoming message and construct the clipboard page<br><br>
   *
   *   String jsonContext = message.getMessageAsJSON();
   *
   *   if(jsonContext != null && !jsonContext.isEmpty()){
   *   &nbsp;&nbsp;&nbsp;&nbsp//Get the clipboard page for this context
   *   &nbsp;&nbsp;&nbsp;&nbsp JSONToClipboardPageConverter converter = new JSONToClipboardPageConverter(jsonContext);
   *   &nbsp;&nbsp;&nbsp;&nbsp cbPage = converter.toPage();
   *   }
   * </code>
   * @param aMessage the newly received inbound message that matches this subscription context.
   * @param aSubscription Subscription object that represents the subscription being used for this matching message.
   * Since each subscription has a different subscription condition.
   */
  public void onMessage(MessageInbound aMessage, Subscription aSubscription);
}
