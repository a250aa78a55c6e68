package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Iterator;
import java.util.stream.Stream;

//------------------------------------------------------------------------------
//
/**
 * The inventory of an Importable: the instances it contains.
 * <p>
 * Implementations of this interface are immutable,
 * and thus have no modifiers.
 * <p>
 */
public interface ImportableInventory extends Iterable
{

  /**
   * Iterable without a type parameter, so callers must cast each entry.
   */
  public static final String VERSION = ModuleVersion.register ("$Id: ImportableInventory.java 0 2019-10-10 14:59:48Z - $");

  public static final String COPYRIGHT = "Copyright (c) 2010  Example Corp.";

  /**
   * Return the iterator over all the entries in the inventory
   * @return the entries
   */
  public Iterator iterator();


  /**
   * @return a stream over the entries in the inventory
   */
  @SuppressWarnings("rawtypes")
  public Stream stream();

  public int size();
  public boolean isEmpty();
  /**
   * Says whether the inventory is a lightweight one; the exact meaning depends on the
   * implementation.
   */
  public boolean isLightweight();


  /**
   * This interface represents a single instance, mainly its type, version, and name.
   */
  interface ImportableInventoryInstance
  {
    public String getInstanceType();
    public String getInstanceName();
    public String getSetVersion();
    public String getSetName();
    public boolean isDBConfigArchive();
  }
}
