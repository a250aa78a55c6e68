package com.lanritec.platform.serviceregistry.session;

import com.lanritec.platform.serviceregistry.KeyValueStore;
import com.lanritec.platform.serviceregistry.ServiceDefinition;

import java.util.concurrent.ExecutorService;

/**
 * Represents an active session.
 *
 */
public interface Session
{

  String getId();

  String getName();

  ServiceDefinition getServiceDefinition();

  /**
   * Updates the session.
   *
   * @throws SessionException if there is an issue updating the session
   */
  void update() throws SessionException;

  /**
   * The listener is registered together with the executor passed in for it.
   */
  void addListener(SafeModeListener listener, ExecutorService executor);

  /**
   * Removes a listener registered through addListener.
   */
  void removerListener(SafeModeListener listener);

  KeyValueStore getKeyValueStore();
}
