package com.lanritec.platform.message.broadcast;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.List;

/**
 * Holds the functional contract for a broadcast message.
 *
 */
public interface MessageInbound extends Serializable
{
  /**
   * The VERSION string is registered with ModuleVersion when the interface is first initialized;
   * as an interface field it is implicitly public, static and final, so every implementer inherits
   * it.
   */
  final String VERSION = ModuleVersion.register("$Id: MessageInbound.java 205764 2016-07-28 11:42:33Z AlexSample $");
  /**
   * 
   * @return String representation of the type of event represented by this message. An undefined string is valid.
   */
  public String getType();

  /**
   * Returns the clipboard context as JSON string
   * Code example:<br>
   * <code>
   *  String jsonContext = message.getMessageAsJSON();
   *
   *  if(jsonContext != null && !jsonContext.isEmpty()){
   &nbsp;&nbsp;&nbsp;&nbsp   // Get the clipboard page for this context
   &nbsp;&nbsp;&nbsp;&nbsp   JSONToClipboardPageConverter converter = new JSONToClipboardPageConverter(jsonContext);
   &nbsp;&nbsp;&nbsp;&nbsp   cbPage = converter.toPage();
   *  }
   * </code>
   * @return String formatted JSON representation of the clipboard context of this message. Never null or empty.
   */
  public String getMessageAsJSON();

  /**
   * Prebound primary page class for which the message is about. This method is a convenient
   * way of determining of the message has been published against a specific class context. Since the 
   * method does not load the context into memory, it is recommended to use this method.
   *
   * @return String representation of the case class name to be instantiated for this message. Never null or empty.
   */
  public String getClassName();

  /**
   * Tenant id for which the message has been generated.
   * @return String tenantId
   */
  public String getTenantId();

  /**
   * Checks if the message contains API matching the criteria specified ay any of the parameters.
   * @param aPath Absolute path referenced.
   * @param aValuesList List of values to be matched
   * @return boolean - true if the message has any match for the specified values at the specified path
   */
  public boolean containsAny(String aPath, List<String> aValuesList);
  
}
