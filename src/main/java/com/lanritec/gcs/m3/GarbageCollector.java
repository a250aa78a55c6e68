/*
 * Identifies a collector by its name alone. The memory region is looked up once from that name
 * when the object is built.
 */
package com.lanritec.gcs.m3;

import java.util.Objects;

/**
 * A garbage collector of the JVM, by its MXBean name, with the memory region it collects.
 */
public final class GarbageCollector
{
  private final String name;
  private final MemoryRegion region;

  public GarbageCollector(String name)
  {
    this.name = Objects.requireNonNull(name, "collector name");
    this.region = MemoryRegion.getByGcName(name);
  }

  public String getName()
  {
    return name;
  }

  public MemoryRegion getRegion()
  {
    return region;
  }

  @Override
  public boolean equals(Object o)
  {
    // Only the name is compared and hashed. The region takes no part in equality.
    return o instanceof GarbageCollector && ((GarbageCollector) o).name.equals(name);
  }

  @Override
  public int hashCode()
  {
    return name.hashCode();
  }

  @Override
  public String toString()
  {
    return name + " (" + region + ")";
  }
}
