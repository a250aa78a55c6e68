package com.lanritec.platform.metrics.pal;

import java.util.Optional;

/**
 * Interface for providing Counters and ElapsedDurations for PAL.
 *
 */
public interface PalProvider {

    /**
     * Provides Counter to fill.
     * @param key Key for the counter
     * @return Provided Counter
     */
    Optional<PalCounter> counter(String key);

    /**
     * Provides ElapsedDuration to fill.
     * @param key Key for the elapsed duration
     * @return Provided ElapsedDuration
     */
    Optional<PalElapsedDuration> elapsedDuration(String key);

    /**
     * Returns no-op implementation of the PalProvider
     * @return No-op implementation of the PalProvider
     */
    static PalProvider noOp() {
        // Unlike a real provider, this one returns a present counter or duration for every key.
        return NoOpPalProvider.INSTANCE;
    }
}
