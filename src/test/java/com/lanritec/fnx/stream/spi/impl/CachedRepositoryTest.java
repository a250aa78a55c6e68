/*
 * Checks that CachedRepository answers a miss with an empty Optional and, once saveIfAbsent has
 * stored a value for that id, returns that same value.
 */
package com.lanritec.fnx.stream.spi.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanritec.fnx.stream.spi.impl.publisher.PublisherSettings;

import java.util.Optional;

import org.junit.Test;

public class CachedRepositoryTest {

    @Test
    public void anIdSavedAfterAMissIsFound() {
        CachedRepository<PublisherSettings> repository = new CachedRepository<>();
        assertFalse(repository.get("p1").isPresent());

        PublisherSettings settings = new PublisherSettings("p1", "s1", null);
        // saveIfAbsent returns true because the id had no value yet.
        assertTrue(repository.saveIfAbsent("p1", settings));
        assertEquals(Optional.of(settings), repository.get("p1"));
    }
}
