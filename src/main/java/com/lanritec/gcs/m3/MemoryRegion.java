/*
 * Sorts JVM memory pools and garbage collectors into a fixed set of regions, each tagged with a
 * generation and a heap or non-heap memory type. Two static tables, filled once when the class
 * loads, map exact pool-name and collector-name strings to a region. Both lookups fall back to
 * UNKNOWN rather than null. Collector names resolve only to EDEN (young collectors) or TENURED
 * (old collectors).
 */
package com.lanritec.gcs.m3;

import java.lang.management.MemoryType;
import java.util.HashMap;
import java.util.Map;

public enum MemoryRegion {
  EDEN(Generation.YOUNG, MemoryType.HEAP),
  SURVIVOR(Generation.YOUNG, MemoryType.HEAP),
  TENURED(Generation.OLD, MemoryType.HEAP),
  /**
   * PERM_GEN is the one permanent-generation region typed as heap; every other permanent region is
   * non-heap.
   */
  PERM_GEN(Generation.PERMANENT, MemoryType.HEAP),
  METASPACE(Generation.PERMANENT, MemoryType.NON_HEAP),
  COMPRESSED_CLASS_SPACE(Generation.PERMANENT, MemoryType.NON_HEAP),
  CODE_CACHE(Generation.PERMANENT, MemoryType.NON_HEAP),
  CODE_HEAP_PM(Generation.PERMANENT, MemoryType.NON_HEAP),
  CODE_HEAP_NPM(Generation.PERMANENT, MemoryType.NON_HEAP),
  CODE_HEAP_NM(Generation.PERMANENT, MemoryType.NON_HEAP),
  /**
   * UNKNOWN is the fallback for any unlisted name, so unrecognised pools are counted as non-heap
   * permanent memory.
   */
  UNKNOWN(Generation.PERMANENT, MemoryType.NON_HEAP);

  /**
   * Keys are exact, case-sensitive names, and several collector-specific spellings point to the
   * same region.
   */
  private static final Map<String, MemoryRegion> memoryPools = new HashMap<>();
  private static final Map<String, MemoryRegion> collectors = new HashMap<>();

  static {
    memoryPools.put("Eden Space", EDEN);
    memoryPools.put("PS Eden Space", EDEN);
    memoryPools.put("Par Eden Space", EDEN);
    memoryPools.put("G1 Eden Space", EDEN);
    memoryPools.put("Survivor Space", SURVIVOR);
    memoryPools.put("PS Survivor Space", SURVIVOR);
    memoryPools.put("Par Survivor Space", SURVIVOR);
    memoryPools.put("G1 Survivor Space", SURVIVOR);
    memoryPools.put("Tenured Gen", TENURED);
    memoryPools.put("PS Old Gen", TENURED);
    memoryPools.put("CMS Old Gen", TENURED);
    memoryPools.put("G1 Old Gen", TENURED);
    memoryPools.put("Perm Gen", PERM_GEN);
    memoryPools.put("PS Perm Gen", PERM_GEN);
    memoryPools.put("CMS Perm Gen", PERM_GEN);
    memoryPools.put("G1 Perm Gen", PERM_GEN);
    memoryPools.put("Code Cache", CODE_CACHE);
    memoryPools.put("Compressed Class Space", COMPRESSED_CLASS_SPACE);
    memoryPools.put("Metaspace", METASPACE);
    memoryPools.put("CodeHeap 'profiled nmethods'", CODE_HEAP_PM);
    memoryPools.put("CodeHeap 'non-profiled nmethods'", CODE_HEAP_NPM);
    memoryPools.put("CodeHeap 'non-nmethods'", CODE_HEAP_NM);

    // GC collector detection:
    collectors.put("Copy", EDEN);
    // A collector maps to the region its collections start from, so every young collector gives
    // EDEN.
    collectors.put("PS Scavenge", EDEN);
    collectors.put("ParNew", EDEN);
    collectors.put("G1 Young Generation", EDEN);
    collectors.put("MarkSweepCompact", TENURED);
    collectors.put("PS MarkSweep", TENURED);
    collectors.put("ConcurrentMarkSweep", TENURED);
    collectors.put("G1 Old Generation", TENURED);
  }

  private final Generation generation;
  private final MemoryType memoryType;

  MemoryRegion(Generation gen, MemoryType memoryType) {
    this.generation = gen;
    this.memoryType = memoryType;
  }

  public Generation getGeneration() {
    return generation;
  }

  public MemoryType getMemoryType() {
    return memoryType;
  }

  public String toFormattedString() {
    int labelPatternSize = 16;
    // Enum names are upper case, so the case-sensitive abbreviations in formatLabel never apply.
    // EDEN comes out as 12 spaces followed by EDEN, and names longer than 16 characters keep only
    // their last 16.
    return Utils.formatLabel(this.name(), labelPatternSize);
  }

  @Override
  public String toString() {
    return String.format("%s, %s, %s", name(), memoryType, generation);
  }

  public static MemoryRegion getByMemoryPoolName(String poolName) {
    // A null or unlisted name gives UNKNOWN, because the map holds no null key.
    return memoryPools.getOrDefault(poolName, UNKNOWN);
  }

  public static MemoryRegion getByGcName(String gcName) {
    return collectors.getOrDefault(gcName, UNKNOWN);
  }

}
