/*
 * Checks that DataFolderMetaInfo, given several data folders, finds the broker id in a later
 * folder's meta.properties when the first folder has none.
 */
package com.lanritec.dsm.dnode.impl.server;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Optional;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataFolderMetaInfoTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aFirstFolderWithoutMetaPropertiesTakesTheBrokerIdOfALaterFolder() throws Exception {
        File first = folder.newFolder("data1");
        File second = folder.newFolder("data2");
        // Only data2 gets meta.properties, holding broker.id=7.
        Files.write(new File(second, "meta.properties").toPath(), "broker.id=7\n".getBytes(StandardCharsets.UTF_8));

        Optional<Integer> brokerId = new DataFolderMetaInfo().resolveBrokerMetaId(first.getPath(), second.getPath());

        // The id comes back parsed as the Integer 7.
        assertEquals(Optional.of(7), brokerId);
    }
}
