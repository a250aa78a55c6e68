/*
 * Sums disk figures across data directories, skipping paths that do not exist. Used space adds up
 * each directory's content size, so nested directories are counted in each. Free and total space
 * are summed once per distinct FileStore. For example, two directories on one volume with 10 GB
 * usable report 10 GB, not 20.
 */
package com.lanritec.dsm.dnode.impl.server;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;

/*
The class contains routine disks functions
 */
public class DiskUtils {

    public static long getUsedDiskSpace(Path[] dataDirs) throws IOException {
        long usedSpace = 0;
        for (Path path : dataDirs) {
            if (Files.exists(path)) {
                // The size is computed as a BigInteger and then narrowed with longValue.
                usedSpace += FileUtils.sizeOfDirectoryAsBigInteger(path.toFile()).longValue();
            }
        }
        return usedSpace;
    }

    public static long getFreeDiskSpace(Path[] dataDirs) throws IOException {
        long freeSpace = 0;
        Set<FileStore> stores = new HashSet<>();
        for (Path diskDir : dataDirs) {
            if (Files.exists(diskDir)) {
                FileStore store = Files.getFileStore(diskDir);
                // add returns false for a store already counted, so each volume is added once.
                if (stores.add(store)) {
                    freeSpace += store.getUsableSpace();
                }
            }
        }
        return freeSpace;
    }

    public static long getTotalSpace(Path[] dataDirs) throws IOException {
        long freeSpace = 0;
        Set<FileStore> stores = new HashSet<>();
        for (Path diskDir : dataDirs) {
            if (Files.exists(diskDir)) {
                FileStore store = Files.getFileStore(diskDir);
                if (stores.add(store)) {
                    freeSpace += store.getTotalSpace();
                }
            }
        }
        return freeSpace;
    }

}
