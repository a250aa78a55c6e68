/*
 * Declares a cache that maps string keys to CachedAliasImpl entries, with setters for an alias
 * limit and a minimum pruning age, size and pruning counters, bulk removal through drain and
 * reset, and a visitor entry point for walking the cache's contents.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.CacheContainer;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/** Alias Cache interface
 *
 */
public interface RuleResolutionAliasCache
{
  /**
   * Interface fields are implicitly public, static and final, so this registration runs once, when
   * the interface is initialized.
   */
  static final String VERSION = ModuleVersion.register( "$Id: RuleResolutionAliasCache.java 140997 2015-06-19 14:35:10Z MorganHale $" );

  public abstract void setAliasLimit(int aAliasLimit);

  public abstract void setMRUMinPruningAge(int aMinPruningAge);

  public abstract Map getUnmodifiableMap();

  public abstract boolean containsKey(String aKey);

  public abstract CachedAliasImpl get(String aKey);

  public abstract void put(String aKey, CachedAliasImpl aAlias);

  public abstract CachedAliasImpl remove(String aKey);

  public abstract int size();

  public abstract Iterator getEntrySetIterator();

  public abstract void drain();

  public abstract Collection<CachedAliasImpl> values();

  public abstract int getSizeTarget();

  public abstract int getSizeLimit();

  public abstract int getSizeMax();

  public abstract int getMaxPruned();

  public abstract int getLimitPruned();

  public abstract int getDrainPruned();

  public abstract void reset();

  /**
   * Any exception thrown by the visitor can propagate to the caller, so callers must handle
   * Exception.
   */
  public abstract void accept(CacheContainer.RuleResolutionAliasVisitor aVisitor) throws Exception;

  
}
