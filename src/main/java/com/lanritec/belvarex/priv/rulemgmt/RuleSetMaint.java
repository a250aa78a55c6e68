/*
 * Declares operations over rule sets whose parameters and results are Inventory objects, raw
 * ArrayLists and result pages; several take an int mode.
 */
package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.ArrayList;

public interface RuleSetMaint
{
  /**
   * This interface has no default method, so the register call runs only when VERSION itself is
   * first read.
   */
  static final String VERSION = ModuleVersion.register("$Id: RuleSetMaint.java 11651 2011-06-21 18:16:09Z SamRivers $");
  
  public abstract Inventory copyRuleSet(String first, String second);
  
  public abstract Inventory buildRuleSetInventory(String first, String second, String third);
  
  public abstract boolean loadTargetInventory(Inventory inventory);
  
  public abstract void setInventorySaveMode(Inventory inventory, int mode);
  
  public abstract void mergeInventory(Inventory inventory, boolean flag);
  
  public abstract Inventory getCandidateInventory();
  
  public abstract ClipboardPage getAsResultsPage(ArrayList list, int mode);
  
  public abstract String[] getMergeHandles();
  
  public abstract String[] getMergeHandles(boolean flag);
  
  public abstract boolean isDeletable(Inventory inventory);
  
  /**
   * getRuleCount counts over an Inventory or a raw ArrayList, each with an optional int mode.
   */
  public abstract int getRuleCount(Inventory inventory);
  
  public abstract int getRuleCount(Inventory inventory, int mode);
  
  public abstract int getRuleCount(ArrayList list);
  
  public abstract int getRuleCount(ArrayList list, int mode);
  
  public abstract Inventory buildInventoryForKeys(String first, String second);
}
