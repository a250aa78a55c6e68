/*
 * Presents several Inventory objects as one, in the order they were added. Queries that look for a
 * single answer, such as contains and get, stop at the first member that matches. Queries that
 * return collections merge the members' results, and counts are summed. Setters are passed on to
 * every member in turn. Loading from a clipboard page and reading property params are refused with
 * IllegalStateException, because the aggregate only holds other inventories.
 */
package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.clipboard.PegaArchiveException;

import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.stream.Stream;

public class AggregateInventory implements Inventory, Serializable
{
  private static final long serialVersionUID = -3865240602050656361L;
  public static final String VERSION = ModuleVersion.register("$Id: AggregateInventory.java 0 2019-10-10 14:59:48Z - $");
  public static final String COPYRIGHT = "Copyright (c) 2015  Pegasystems Inc.";
  /**
   * Member inventories in insertion order; that order decides which member answers get and the
   * order of iteration.
   */
  private List<Inventory> mInstances = new ArrayList();

  public Iterator<Inventory.InventoryInstance> iterator() {
    // The iterator works over this exact list object. Because clear assigns a new list rather than
    // emptying this one, an iterator made before clear keeps walking the old members.
    return new AggregateIterator(this.mInstances);
  }

  public int size() {
    // Sums the member sizes; for example, members holding 3, 0 and 2 instances give 5.
    int size = 0;
    for (Inventory inv : this.mInstances) {
      size += inv.size();
    }
    return size;
  }

  public void add(Inventory inv) {
    this.mInstances.add(inv);
  }

  public void add(ClipboardPage collection)
    throws InvalidStreamError
  {
    throw new IllegalStateException("Not supported for this Inventory");
  }

  public void clear() {
    // Replaces the list rather than calling clear on it, so the old member list is left untouched
    // for any iterator still using it.
    this.mInstances = new ArrayList();
  }

  public boolean contains(String handle) {
    for (Inventory inv : this.mInstances) {
      if (inv.contains(handle)) {
        return true;
      }
    }
    return false;
  }

  public boolean contains(String className, Properties key) {
    for (Inventory inv : this.mInstances) {
      if (inv.contains(className, key)) {
        return true;
      }
    }
    return false;
  }

  public void dumpInstances(OutputStream os, boolean excludeSelected) {
    for (Inventory inv : this.mInstances)
      inv.dumpInstances(os, excludeSelected);
  }

  public Inventory.InventoryInstance get(String handle)
  {
    // The first member that contains the handle answers, so if two members hold the same handle,
    // the one added earlier wins; with no match, or no members, the result is null.
    for (Inventory inv : this.mInstances) {
      if (inv.contains(handle)) {
        return inv.get(handle);
      }
    }
    return null;
  }

  public Inventory.InventoryInstance get(String className, Properties key)
  {
    for (Inventory inv : this.mInstances) {
      if (inv.contains(className, key)) {
        return inv.get(className, key);
      }
    }
    return null;
  }

  public TreeSet getClasses() {
    // Merge pattern used by the TreeSet queries: the first member's set itself becomes the result
    // object and each later member's set is added into it. With no members the result is null, not
    // an empty set.
    TreeSet results = null;
    for (Inventory inv : this.mInstances) {
      TreeSet temp = inv.getClasses();
      if (results == null) {
        results = temp;
      }
      else
        results.addAll(temp);
    }
    return results;
  }

  public TreeSet getClassesContained() {
    TreeSet results = null;
    for (Inventory inv : this.mInstances) {
      TreeSet temp = inv.getClassesContained();
      if (results == null) {
        results = temp;
      }
      else
        results.addAll(temp);
    }
    return results;
  }

  public TreeSet getDuplicates() {
    TreeSet results = null;
    for (Inventory inv : this.mInstances) {
      TreeSet temp = inv.getDuplicates();
      if (results == null) {
        results = temp;
      }
      else
        results.addAll(temp);
    }
    return results;
  }

  public TreeSet getCollectionForClass(String className)
  {
    TreeSet results = null;
    for (Inventory inv : this.mInstances) {
      TreeSet temp = inv.getCollectionForClass(className);
      if (results == null) {
        results = temp;
      }
      else
        results.addAll(temp);
    }
    return results;
  }

  public TreeSet getCollection(String subsetType) {
    TreeSet results = null;
    for (Inventory inv : this.mInstances) {
      TreeSet temp = inv.getCollection(subsetType);
      if (results == null) {
        results = temp;
      }
      else
        results.addAll(temp);
    }
    return results;
  }

  public TreeSet getCollection(String subsetType, int state) {
    TreeSet results = null;
    for (Inventory inv : this.mInstances) {
      TreeSet temp = inv.getCollection(subsetType, state);
      if (results == null) {
        results = temp;
      }
      else
        results.addAll(temp);
    }
    return results;
  }

  public TreeSet getCollection(String subsetType, int state, Map specFilters) {
    TreeSet results = null;
    for (Inventory inv : this.mInstances) {
      TreeSet temp = inv.getCollection(subsetType, state, specFilters);
      if (results == null) {
        results = temp;
      }
      else
        results.addAll(temp);
    }
    return results;
  }

  public TreeSet getKeys() {
    TreeSet results = null;
    for (Inventory inv : this.mInstances) {
      TreeSet temp = inv.getKeys();
      if (results == null) {
        results = temp;
      }
      else
        results.addAll(temp);
    }
    return results;
  }

  public TreeSet getLibraries() {
    TreeSet results = null;
    for (Inventory inv : this.mInstances) {
      TreeSet temp = inv.getLibraries();
      if (results == null) {
        results = temp;
      }
      else
        results.addAll(temp);
    }
    return results;
  }

  public List getMissingPrerequisites()
    throws InvalidStreamError
  {
    // Lists are concatenated in member order, so duplicates across members are kept, and with no
    // members the result is an empty list rather than null.
    List results = new ArrayList();
    for (Inventory inv : this.mInstances)
      results.addAll(inv.getMissingPrerequisites());
    return results;
  }

  public List getMissingPrerequisites(boolean includeABVRulesets, ClipboardProperty applicationContext) throws PegaArchiveException {
    List results = new ArrayList();
    for (Inventory inv : this.mInstances)
      results.addAll(inv.getMissingPrerequisites(includeABVRulesets, applicationContext));
    return results;
  }

  public TreeSet getOverrides() {
    TreeSet results = null;
    for (Inventory inv : this.mInstances) {
      TreeSet temp = inv.getOverrides();
      if (results == null) {
        results = temp;
      }
      else
        results.addAll(temp);
    }
    return results;
  }

  public ClipboardPage getPropertyParams()
    throws InvalidStreamError {
    throw new IllegalStateException("Not supported");
  }

  public TreeSet getRuleSets() {
    TreeSet results = null;
    for (Inventory inv : this.mInstances) {
      TreeSet temp = inv.getRuleSets();
      if (results == null) {
        results = temp;
      }
      else
        results.addAll(temp);
    }
    return results;
  }

  public TreeSet getRuleSetsContained() {
    TreeSet results = null;
    for (Inventory inv : this.mInstances) {
      TreeSet temp = inv.getRuleSetsContained();
      if (results == null) {
        results = temp;
      }
      else
        results.addAll(temp);
    }
    return results;
  }

  public TreeSet getRuleSetVersions()
    throws InvalidStreamError {
    TreeSet results = null;
    for (Inventory inv : this.mInstances) {
      TreeSet temp = inv.getRuleSetVersions();
      if (results == null) {
        results = temp;
      }
      else
        results.addAll(temp);
    }
    return results;
  }

  public TreeSet getRuleSetVersionsContained()
    throws InvalidStreamError
  {
    TreeSet results = null;
    for (Inventory inv : this.mInstances) {
      TreeSet temp = inv.getRuleSetVersionsContained();
      if (results == null) {
        results = temp;
      }
      else
        results.addAll(temp);
    }
    return results;
  }

  public List getRuleSetVersionPreRequisites()
  {
    List results = new ArrayList();
    for (Inventory inv : this.mInstances)
      results.addAll(inv.getRuleSetVersionPreRequisites());
    return results;
  }

  public List getRuleSetVersionPreRequisites(boolean includeABVRulesets, ClipboardProperty applicationContext) {
    List results = new ArrayList();
    for (Inventory inv : this.mInstances)
      results.addAll(inv.getRuleSetVersionPreRequisites(includeABVRulesets, applicationContext));
    return results;
  }

  public TreeSet getVersionsOfRuleSet(String RuleSetName)
    throws InvalidStreamError
  {
    TreeSet results = null;
    for (Inventory inv : this.mInstances) {
      TreeSet temp = inv.getVersionsOfRuleSet(RuleSetName);
      if (results == null) {
        results = temp;
      }
      else
        results.addAll(temp);
    }
    return results;
  }

  public TreeSet getVersionsOfRuleSetContained(String RuleSetName)
    throws InvalidStreamError
  {
    TreeSet results = null;
    for (Inventory inv : this.mInstances) {
      TreeSet temp = inv.getVersionsOfRuleSetContained(RuleSetName);
      if (results == null) {
        results = temp;
      }
      else
        results.addAll(temp);
    }
    return results;
  }

  /**
   * True as soon as any member has overrides; false with no members.
   */
  public boolean hasOverrides() {
    for (Inventory inv : this.mInstances) {
      if (inv.hasOverrides()) {
        return true;
      }
    }
    return false;
  }

  public boolean hasSaveMode(int aSaveMode) {
    for (Inventory inv : this.mInstances) {
      if (inv.hasSaveMode(aSaveMode)) {
        return true;
      }
    }
    return false;
  }

  public boolean isEmpty()
  {
    // Computed from the summed size, so an aggregate whose members are all empty counts as empty.
    return size() == 0;
  }

  public void setOverwrite(boolean aOverwriteNewerVersions, boolean aPrompt, boolean aOverwriteOnlySelectedVersions) {
    // Each member receives the same three flags, in list order.
    for (Inventory inv : this.mInstances)
      inv.setOverwrite(aOverwriteNewerVersions, aPrompt, aOverwriteOnlySelectedVersions);
  }

  public void setSaveMode(int aSaveMode)
  {
    for (Inventory inv : this.mInstances)
      inv.setSaveMode(aSaveMode);
  }

  public void setSelected(String aKey, boolean aIsSelected)
  {
    for (Inventory inv : this.mInstances)
      inv.setSelected(aKey, aIsSelected);
  }

  public void setSelectedAll(boolean aIsSelected)
  {
    for (Inventory inv : this.mInstances)
      inv.setSelectedAll(aIsSelected);
  }

  public boolean isLightweight()
  {
    // True if any member reports lightweight; anyMatch gives false for an aggregate with no
    // members.
    return this.mInstances.stream().anyMatch(ImportableInventory::isLightweight);
  }
  /**
   * The members' instances as one stream, in the order the iterator gives them.
   */
  @SuppressWarnings("unchecked")
  public Stream<Inventory.InventoryInstance> stream() {
    return this.mInstances.stream().flatMap(inv -> (Stream<Inventory.InventoryInstance>) inv.stream());
  }

  /**
   * Walks each member's own iterator in turn, moving to the next member only when the current one
   * runs out.
   */
  private static class AggregateIterator implements Iterator<Inventory.InventoryInstance> {
    private Iterator<Inventory> mInvIter = null;
    private Iterator<Inventory.InventoryInstance> mCurrentIter = null;

    public AggregateIterator(List<Inventory> insts) {
      this.mInvIter = insts.iterator();
    }

    public boolean hasNext() {
      // Stays on the current member while it still has instances, so calling hasNext repeatedly
      // does not skip anything.
      if ((this.mCurrentIter != null) && (this.mCurrentIter.hasNext()))
        return true;
      // Skips empty members. For example, with members A holding 2 instances, B empty and C
      // holding 1: once A is used up, B's iterator is made and found empty, C's iterator is made,
      // and hasNext returns true.
      while (this.mInvIter.hasNext()) {
        this.mCurrentIter = this.mInvIter.next().iterator();
        if (this.mCurrentIter.hasNext()) {
          return true;
        }
      }
      return false;
    }

    public Inventory.InventoryInstance next() {
      // Signals the end by returning null rather than throwing NoSuchElementException, so callers
      // using next without hasNext must check for null.
      if (!hasNext())
        return null;
      // Once hasNext has returned true, the current iterator is always set, so this check cannot
      // change the result.
      if (this.mCurrentIter == null) {
        return null;
      }
      return this.mCurrentIter.next();
    }

    /**
     * Does nothing, so removing through this iterator leaves the members unchanged.
     */
    public void remove()
    {
    }
  }

  @Override
  public TreeSet getPxRuleSetNames()
  {
    // Unlike the merges above, these three start from a fresh set, so they return an empty set,
    // not null, when there are no members, and no member's set is modified.
    TreeSet list = new TreeSet();
    for(Inventory inv: mInstances)
    {
        list.addAll(inv.getPxRuleSetNames());
    }
    return list;
  }

  @Override
  public TreeSet getPxRuleSets()
  {
    TreeSet list = new TreeSet();
    for(Inventory inv: mInstances){
      
        list.addAll(inv.getPxRuleSets());
    }
    return list;
  }

  @Override
  public TreeSet getPxReferencingRuleSetNames()
  {
    TreeSet list = new TreeSet();
    for(Inventory inv: mInstances){
 
        list.addAll(inv.getPxReferencingRuleSetNames());
    }
    return list;
  }

}
