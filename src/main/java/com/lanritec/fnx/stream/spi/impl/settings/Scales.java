/*
 * Converts between Scale values and partition counts: S, M and L map to 5, 10 and 20, and getScale
 * maps any other count to CUSTOM.
 */
package com.lanritec.fnx.stream.spi.impl.settings;

import com.lanritec.fnx.stream.spi.model.Scale;

public class Scales {

  private static final int SCALE_S_PARTITIONS = 5;
  private static final int SCALE_M_PARTITIONS = 10;
  private static final int SCALE_L_PARTITIONS = 20;

  public static int getPartitionCount(Scale s) {
    return switch (s) {
      case S -> SCALE_S_PARTITIONS;
      case M -> SCALE_M_PARTITIONS;
      // The default branch covers L and also CUSTOM, so getPartitionCount(CUSTOM) gives 20, and
      // getScale(20) then gives L.
      default -> SCALE_L_PARTITIONS;
    };
  }

  public static Scale getScale(int partitionCount) {
    return switch (partitionCount) {
      // These case labels repeat the constants above and must be changed along with them.
      case 5:
        yield Scale.S;
      case 10:
        yield Scale.M;
      case 20:
        yield Scale.L;
      default:
        yield Scale.CUSTOM;
    };
  }

}
