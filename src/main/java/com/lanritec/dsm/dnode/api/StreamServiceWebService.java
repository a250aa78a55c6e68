package com.lanritec.dsm.dnode.api;

/**
 * Describes where a stream service web endpoint can be reached.
 */
public interface StreamServiceWebService {

  String getHost();

  int getPort();

  /** Whether the web service uses SSL. */
  boolean usesSsl();
}
