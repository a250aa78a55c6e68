package com.lanritec.belvarex.serviceclient;

/**
 * Selected with -processFailStrategy using the exact constant name; anything else means
 * single-system failure.
 */
public enum ProcessFailStrategyType {
  // process fails on failure to get response from single system
  FAIL_PROCESS_ON_SINGLE_SYSTEM_FAILURE, // process fails on failure from all the systems
  FAIL_PROCESS_ON_ALL_SYSTEM_FAILURE
}
