package com.lanritec.platform.stream;

/**
 * ProviderType
 *
 * Defines the various provider types for the StreamAPI.
 */
public enum ProviderType
{
  /**
   * The enum names are used as text in the startup log.
   */
  Internal,
  StreamService,
  ExternalKafka,
}
