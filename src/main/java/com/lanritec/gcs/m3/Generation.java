package com.lanritec.gcs.m3;

/**
 * The enum listing all supported heap generations.
 * The generations are logical sections of heap and for each generation there is
 * a logical list of memory pools with the same type of objects.
 */
public enum Generation {
  YOUNG, OLD, PERMANENT;

  /**
   * Gives a readable form, so YOUNG prints as "young generation".
   */
  @Override
  public String toString() {
    // Default locale lowercasing may alter letters under some locales.
    return String.format("%s generation", name().toLowerCase());
  }
}
