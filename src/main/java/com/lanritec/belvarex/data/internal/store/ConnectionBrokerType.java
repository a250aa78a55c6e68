package com.lanritec.belvarex.data.internal.store;

/**
 * Defines the kinds of connection broker.
 *
 */
public enum ConnectionBrokerType
{
  /**
   * Selects which broker serves a store type; ConnectionBrokerRouter compares settings against
   * Classic and treats every other value as Component.
   */
  Classic,
  Component
}
