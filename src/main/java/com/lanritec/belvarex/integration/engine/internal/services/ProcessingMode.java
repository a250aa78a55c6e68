/*
 * Selects whether a service request runs stateless or stateful.
 */
package com.lanritec.belvarex.integration.engine.internal.services;

public enum ProcessingMode {
  STATELESS,
  
  STATEFUL
}
