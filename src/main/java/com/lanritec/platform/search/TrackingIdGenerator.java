package com.lanritec.platform.search;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Random;

import org.bouncycastle.util.encoders.Hex;

/**
 * The generator of tracking ids in hex format
 */
public class TrackingIdGenerator {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Four random bytes, which Hex encodes as eight lower-case hex characters.
   */
  private static final int TRACK_ID_LENGTH = 4;

  /**
   * java.util.Random is not cryptographically strong; the ids only tag log messages.
   */
  private final Random random = new Random();

  /**
   * Random id generator
   * @return the random id which will be attached to log messages
   */
  public String nextTrackingId() {
    byte[] resBuf = new byte[TRACK_ID_LENGTH];
    random.nextBytes(resBuf);
    return new String(Hex.encode(resBuf));
  }

}
