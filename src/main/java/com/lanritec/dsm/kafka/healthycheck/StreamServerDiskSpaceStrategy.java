/*
 * Decides whether the data directories have enough disk space by comparing the used space with a
 * configured threshold. The used space is taken as a whole percentage of the directories' total
 * capacity. Sizes come from a pluggable provider: the default delegates to DiskUtils, and the
 * three-argument constructor accepts another. Each call builds a new DiskState.
 */
package com.lanritec.dsm.kafka.healthycheck;

import com.lanritec.dsm.dnode.impl.server.DiskUtils;
import com.lanritec.dsm.dnode.metric.healthcheck.disk.DiskSpaceStrategy;
import com.lanritec.dsm.dnode.metric.healthcheck.disk.DiskState;

import java.io.IOException;
import java.nio.file.Path;

public class StreamServerDiskSpaceStrategy implements DiskSpaceStrategy {
   private final Path[] dataDirs;
   private final int usagePercentThreshold;
   private final DiskSpaceProvider diskSpaceProvider;

   public StreamServerDiskSpaceStrategy(Path[] dataDirs, int usedPercentThreshold) {
      this(dataDirs, usedPercentThreshold, new DiskSpaceProviderImpl());
   }

   public StreamServerDiskSpaceStrategy(Path[] dataDirs, int usedPercentThreshold, DiskSpaceProvider diskSpaceProvider) {
      this.dataDirs = dataDirs;
      this.usagePercentThreshold = usedPercentThreshold;
      this.diskSpaceProvider = diskSpaceProvider;
   }

   @Override
   public DiskState getDiskState(long usedDiskSpace) throws Exception {
      long totalSpace = diskSpaceProvider.getTotalSpace(dataDirs);

      DiskState.Builder diskStateBuilder = DiskState.builder();
      diskStateBuilder.setUsedDiskSpace(usedDiskSpace);

      // Integer division truncates the percentage before rounding, so 45 used of 200 total gives
      // 4500 / 200 = 22, which passes an 80 threshold.
      int used = Math.round(usedDiskSpace * 100L / totalSpace);

      // Free space is queried and set only when the threshold is exceeded.
      if (used > usagePercentThreshold) {
         diskStateBuilder.setHasEnoughDiskSpace(false);
         diskStateBuilder.setFreeDiskSpace(diskSpaceProvider.getFreeDiskSpace(dataDirs));
      }
      else {
         diskStateBuilder.setHasEnoughDiskSpace(true);
      }

      // Required space is the threshold share of the total, e.g. 200 * 80 / 100.0 = 160.
      diskStateBuilder.setRequiredDiskSpace(Math.round(totalSpace * usagePercentThreshold / 100.0));

      return diskStateBuilder.build();
   }

   public static class DiskSpaceProviderImpl implements DiskSpaceProvider {
      @Override
      public long getTotalSpace(Path[] dataDirs) throws IOException {
         return DiskUtils.getTotalSpace(dataDirs);
      }

      @Override
      public long getFreeDiskSpace(Path[] dataDirs) throws IOException {
         return DiskUtils.getFreeDiskSpace(dataDirs);
      }
   }

   public interface DiskSpaceProvider {
      long getTotalSpace(Path[] dataDirs) throws IOException;

      long getFreeDiskSpace(Path[] dataDirs) throws IOException;
   }
}
