/*
 * Makes short random tracking ids by hex-encoding four random bytes, so bytes 0x0a 0x1b 0x2c 0x3d
 * give "0a1b2c3d". There are 2^32 possible values, so ids are not guaranteed distinct.
 */
package com.lanritec.platform.indexer.internal.engine.processing;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Random;

import org.bouncycastle.util.encoders.Hex;

public class TrackingIdGenerator {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final int TRACK_ID_LENGTH = 4;
    private final Random random = new Random();

    public String nextTrackingId() {
        byte[] resBuf = new byte[TRACK_ID_LENGTH];
        random.nextBytes(resBuf);
        return new String(Hex.encode(resBuf));
    }
}
