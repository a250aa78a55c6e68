/*
 * Reports, for each disk holding Cassandra data, whether it has enough free space for compaction.
 * getCassandraDisksStates walks each existing data directory to sum its file sizes, then groups
 * those sums by the file store the directory lives on. It reads the space factor once per call and
 * turns each store into a DiskState. isCheckEnabled lets callers skip the check, and both settings
 * are read on every call rather than cached here.
 */
package com.lanritec.dsm.dnode.impl.cassandra;

import com.lanritec.dsm.dnode.metric.healthcheck.disk.DiskState;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The states of the disks Cassandra keeps its data on. Compacting SSTables may need as much free
 * space as the data they rewrite, so a disk has enough space while its free space is at least the
 * Cassandra data on it times dnode/cassandra_disk_space_factor (1 by default).
 */
public class CassandraDisksStatesProvider {

    private static final Logger log = LoggerFactory.getLogger(CassandraDisksStatesProvider.class);

    static final String CHECK_ENABLED_SETTING = "dnode/cassandra_disk_space_check";
    static final String SPACE_FACTOR_SETTING = "dnode/cassandra_disk_space_factor";

    private final CassandraManagement management;
    /**
     * The provider keeps its own settings reader, so the check flag and the factor are looked up
     * again on each call.
     */
    private final CassandraSettingsProvider prpc = new CassandraSettingsProvider();

    public CassandraDisksStatesProvider(CassandraManagement management) {
        this.management = management;
    }

    /**
     * Whether the free space of the disks is checked (dnode/cassandra_disk_space_check, on by
     * default).
     */
    public boolean isCheckEnabled() {
        return prpc.getBoolPrConfigSetting(CHECK_ENABLED_SETTING, true);
    }

    /**
     * One state per disk (file store) that holds one or more of the directories; directories that
     * do not exist yet are left out.
     */
    public Set<DiskState> getCassandraDisksStates(List<Path> dataDirectories) throws IOException {
        Map<FileStore, Long> usedByStore = new LinkedHashMap<>();
        for (Path directory : dataDirectories) {
            // A missing directory contributes nothing; when none exist, the result is an empty
            // set.
            if (!Files.isDirectory(directory)) {
                log.debug("Cassandra data directory [{}] does not exist", directory);
                continue;
            }
            // Directories on the same file store merge into one entry, so two directories of 10
            // and 30 bytes on one disk give 40 bytes used.
            FileStore store = Files.getFileStore(directory);
            usedByStore.merge(store, directorySize(directory), Long::sum);
        }
        // A factor of 0 makes the required space 0, so every disk then has enough space.
        double factor = prpc.getDoublePrConfigSetting(SPACE_FACTOR_SETTING, 1.0);
        Set<DiskState> states = new LinkedHashSet<>();
        for (Map.Entry<FileStore, Long> entry : usedByStore.entrySet()) {
            long used = entry.getValue();
            long free = entry.getKey().getUsableSpace();
            // The cast truncates toward zero. For example, 40 bytes used with a factor of 1.5
            // requires 60, and 50 bytes free then gives hasEnoughDiskSpace false.
            long required = (long) (used * factor);
            states.add(DiskState.builder()
                    .setDiskName(entry.getKey().name())
                    .setUsedDiskSpace(used)
                    .setFreeDiskSpace(free)
                    .setRequiredDiskSpace(required)
                    .setHasEnoughDiskSpace(free >= required)
                    .build());
        }
        return states;
    }

    /**
     * Sums the sizes of the regular files anywhere below the directory; subdirectories and other
     * non-regular entries add nothing themselves.
     */
    private static long directorySize(Path directory) throws IOException {
        // An AtomicLong is used because the lambda cannot assign to a local variable.
        AtomicLong size = new AtomicLong();
        // try-with-resources closes the walk's open directory handles.
        try (Stream<Path> files = Files.walk(directory)) {
            files.filter(Files::isRegularFile).forEach(file -> {
                try {
                    size.addAndGet(Files.size(file));
                } catch (IOException e) {
                    // a file removed by a compaction while the directory is walked
                }
            });
        }
        return size.get();
    }
}
