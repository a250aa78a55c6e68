/*
 * Callback whose onMessage receives a message payload of type E.
 */
package com.lanritec.platform.messaging.messagebus;

import java.io.Serializable;

public interface MessageHandler<E extends Serializable> {
  void onMessage(E message);
}
