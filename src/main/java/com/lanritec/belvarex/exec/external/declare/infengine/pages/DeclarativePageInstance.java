/*
 * Describes one loaded data page instance: its page, key, name, load time and any load problem,
 * usage and size, idle and reload rules, and a string map view. It extends pruning and sequencing
 * interfaces, so containers can order and prune instances.
 */
package com.lanritec.belvarex.exec.external.declare.infengine.pages;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.collections.map.PruningStrategy;
import com.lanritec.belvarex.priv.factory.SequencedEntry;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.StringMap;

public abstract interface DeclarativePageInstance extends PruningStrategy, SequencedEntry
{
  public static final String VERSION = ModuleVersion.register("$Id: DeclarativePageInstance.java 103145 2014-09-02 09:52:44Z FinleyGrant $");

  public abstract long getAllowedIdleTime();

  public abstract boolean getAllowIdle();

  public abstract String getDiagId();

  public abstract String getRDPKey();

  public abstract long getLastAccess();

  public abstract long getUsageCount();

  public abstract long getLoadDateTime();

  public abstract long getSize();

  public abstract RuntimeException getLoadProblem();

  public abstract boolean hasLoadProblem();

  public abstract String getName();

  public abstract ClipboardPage getPage();

  public abstract long size();

  public abstract StringMap toStringMap();

  public abstract boolean isRefreshedPerInteraction();

  public abstract int getReloadFrequency();

  /**
   * The interface declares clone public with this return type. Implementing classes must therefore
   * override Object's protected clone with a public one.
   */
  public abstract DeclarativePageInstance clone();
}
