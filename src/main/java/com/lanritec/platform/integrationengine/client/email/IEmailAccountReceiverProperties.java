package com.lanritec.platform.integrationengine.client.email;

import java.util.Map;

/**
 * The raw Map leaves the types of keys and values open to implementations.
 */
public interface IEmailAccountReceiverProperties
  extends IEmailProperties
{
  /**
   * Returns user id of the email account receiver
   */
  String getReceiverUserId();

  /**
   * Returns advanced properties for configuring email receiver
   */
  Map getReceiverAdvancedProps();
}
