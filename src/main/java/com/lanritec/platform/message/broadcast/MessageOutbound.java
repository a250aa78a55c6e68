package com.lanritec.platform.message.broadcast;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * Holds the functional contract for a broadcast message.
 *
 */
public interface MessageOutbound extends MessageInbound, Serializable
{
  /**
   * This VERSION hides the one inherited from MessageInbound, so a plain reference to VERSION
   * inside an implementer of this interface is ambiguous and will not compile.
   */
  final String VERSION = ModuleVersion.register("$Id: MessageOutbound.java 205764 2016-07-28 11:42:33Z AlexSample $");
  /**
   * Records a String formatted representation of the type of event.
   * @param aType String value
   */
  public void setType(String aType);

  /**
   * Sets the Clipboard context represented as JSON.
   * Code example:<br>
   * <code>
   *  //Constructing a clipboardpage with a data page
   *  ClipboardPage page = ClipboardFactory.getDefaultClipboard().newPage(DataPageToClipboardConverter.getDataPageName(aDPName),<class-name>"", false, aInterfacePattern, true, true);
   *
   *  //Create Converter using the page and message
   *  DataPageToClipboardConverter converter = new DataPageToClipboardConverter(page, aDPName, aInterfacePattern);
   *  // set the converted clipboard page
   *  msg.setContext(converter.getJSONString());
   * </code>
   * @param aJSONString JSON formatted Clipboard context.
   */
  public void setContext(String aJSONString);

  /**
   * Tenant id for which the message has to be generated.
   * @param aTenantId String tenantId
   */
  public void setTenantId(String aTenantId);
  
}
