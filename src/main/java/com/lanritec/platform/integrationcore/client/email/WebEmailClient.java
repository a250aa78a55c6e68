package com.lanritec.platform.integrationcore.client.email;

/**
 * Interface representing an Email Client (ex: Gmail, Outlook Web, SalesForce Email) which can be connected via Rest
 * APIs. POP3 / IMAP or SMTP are out of scope for this service.
 */
public interface WebEmailClient extends EmailClient {
  /**
   * Only REST-based providers implement this interface; POP3, IMAP and SMTP clients use other
   * types.
   */
  String COPYRIGHT = "Copyright (c) 2019  Pegasystems Inc.";
  String VERSION = "$Id:$";
}
