/*
 * Keeps schema inventory entries in a sorted set whose comparator puts tables first by class name,
 * then views by a configurable order list and then by class name. The comparator holds a reference
 * to the shared mViewOrdering list, so addViewOrdering rebuilds the set to re-sort existing
 * entries. The TreeSet treats a comparator result of zero as a duplicate, so entries of the same
 * kind with the same class name keep only one copy. Lookups by key (contains, remove, setSelected,
 * the unique set) scan the entries one by one.
 */
package com.lanritec.belvarex.deploy.internal.inventory;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.schema.SchemaInventoryInstance;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SchemaInventoryImpl implements ISchemaInventory
  {
  private static final String VERSION = ModuleVersion.register("$Id: SchemaInventoryImpl.java 178003 2016-02-24 12:14:18Z jsample $");

	
 
  /**
  * Comparator for SchemaInventoryInstanceImpl objects. Sorting puts tables first, in alphabetical order,
  * then views in the configured view order, with ties broken alphabetically.
  */
  public class SchemaInventoryInstanceComparator implements Comparator<SchemaInventoryInstanceImpl>
  {
    private final List<String> mViewOrder;
    
    public SchemaInventoryInstanceComparator(List<String> viewOrdering) 
    {
      mViewOrder = viewOrdering;
    }
    
    @Override
    public int compare(SchemaInventoryInstanceImpl s1, SchemaInventoryInstanceImpl s2)
    {
      // Since entries in the SQL script must be in their dependent order, we really have two categories '
      // of things: tables and views. Place all tables first, in alphabetical order and then views, in 
      // the configured view order and otherwise alphabetical order.
      if (s1.isView() && s2.isView())
      {
        // Indices are zero or more, or Integer.MAX_VALUE for an unlisted view, so the subtraction
        // cannot overflow. For example, index 0 against an unlisted view gives 0 - MAX_VALUE,
        // which is negative, so the listed view sorts first. Two unlisted views give 0 and fall
        // through to the class-name comparison.
        int diff = getViewOrder(s1) - getViewOrder(s2);
        if (diff != 0)
          return diff;
      }
      else
      {
        // Boolean.compareTo orders false before true, so a table (isView false) compared with a
        // view gives a negative result and the table sorts first.
        int tableComp = (Boolean.valueOf(s1.isView())).compareTo(Boolean.valueOf(s2.isView()));
        if (tableComp != 0)
        {
          return tableComp;
        }
      }
      
      // Reached for two tables, or for two views with equal order positions; a result of zero here
      // makes the TreeSet keep only the first one added.
      return s1.getClassName().compareTo(s2.getClassName());
    }

    private int getViewOrder(SchemaInventoryInstanceImpl inst)
    {
      // The class name is upper-cased before the lookup, so names in the ordering list only match
      // if they are upper case. A view not in the list gets MAX_VALUE and sorts after every listed
      // view.
      int idx = mViewOrder.indexOf(inst.getClassName().toUpperCase());
      return idx == -1 ? Integer.MAX_VALUE:idx;
    }
  }

	SortedSet<SchemaInventoryInstanceImpl> mInventory = null;
	List<String> mViewOrdering = new ArrayList<String>();
	
  public SchemaInventoryImpl ()
    {
	  // The comparator holds the same list object as mViewOrdering, so changing that list's
	  // contents changes how later comparisons behave.
	  mInventory = new TreeSet<SchemaInventoryInstanceImpl>(new SchemaInventoryInstanceComparator(mViewOrdering));
    }
    
  @Override
  public Iterator<SchemaInventoryInstanceImpl> iterator()
    {
    return mInventory.iterator();
    }

  @Override
  public Iterator<SchemaInventoryInstanceImpl> uniqueIterator()
  {
	  return getUniqueSortedSet().iterator();
  }
  
  @Override
  public ISchemaInventory getUniqueInventory() 
  {  
	  SchemaInventoryImpl inv = new SchemaInventoryImpl();
	  // The ordering is set before any entries are added, so each add places its entry by the
	  // final ordering and no rebuild is needed.
	  inv.addViewOrdering(mViewOrdering);
	  Iterator<SchemaInventoryInstanceImpl> iterator = getUniqueSortedSet().iterator();
	  while(iterator.hasNext())
	  {
		  inv.add(iterator.next());
	  }
	  return inv;
  }
  
  private SortedSet<SchemaInventoryInstanceImpl> getUniqueSortedSet()
  {
	  // Walks the entries in sorted order and keeps the first entry for each key; later entries
	  // with the same key are dropped.
	  List<String> keys = new ArrayList<String>();
	  SortedSet<SchemaInventoryInstanceImpl> uniqueInventory = new TreeSet<SchemaInventoryInstanceImpl>(new SchemaInventoryInstanceComparator(mViewOrdering));
	  Iterator itr = iterator();
	  while(itr.hasNext())
	  {	
		  SchemaInventoryInstanceImpl instance = (SchemaInventoryInstanceImpl) itr.next();
		  if(!keys.contains(instance.getKey()))
		  {
			  keys.add(instance.getKey());
			  uniqueInventory.add(instance);
		  }
	  }	
	  
	  return uniqueInventory;
  }
  
  @Override
  public int getUniqueEntryCount()
  {
    // Counts distinct keys, which can be fewer than size() when entries of different class names
    // or kinds share a key.
    return (int) stream()
        .map(e -> e.getKey())
        .distinct()
        .count();
  }
  
  @Override
  public int size()
    {
    return mInventory.size();
    }

  @Override
  public boolean isEmpty()
    {
    return mInventory.isEmpty();
    }
    
  public boolean contains (String aKey)
    {
	  Iterator iter = iterator();
	  while (iter.hasNext())
	    {
		  SchemaInventoryInstanceImpl instance = (SchemaInventoryInstanceImpl)iter.next();
	      if (instance.getKey().equals(aKey))
	      {
	        return true;
	      }
	    }
	  return false;  
    }
    
  public boolean remove (String aKey)
    {
	  Iterator iter = iterator();
	  while (iter.hasNext())
	    {
	      SchemaInventoryInstanceImpl instance = (SchemaInventoryInstanceImpl)iter.next();
	      if (instance.getKey().equals(aKey))
	      {
	          // Removes only the first entry whose key matches, even if other entries share that
	          // key.
	          return mInventory.remove(instance);
	      }
	    }
	  return false;  	
    }
    
    
  @Override
  public SchemaInventoryInstance add (ClipboardPage aPage, boolean isView)
    {
      SchemaInventoryInstanceImpl info = new SchemaInventoryInstanceImpl(aPage);
      info.setIsView(isView);
      // contains uses the comparator, so an entry matching a stored one by kind and class name is
      // not added; the new object is returned either way.
      if (!mInventory.contains(info))
      {
        mInventory.add(info);
      }
      return info;
    }
    
  public void add (SchemaInventoryInstanceImpl aInfo)
  {
    if (!mInventory.contains(aInfo))
    {
      mInventory.add(aInfo);
    }
  }
  
	
  @Override
  public void setSelected (String aKey, boolean aIsSelected)
    {
	  Iterator iter = iterator();

	  while (iter.hasNext())
	    {
	      SchemaInventoryInstance info = (SchemaInventoryInstance)iter.next();
	      if (info.getKey().equals(aKey))
        {
          // Every entry with a matching key is updated, not just the first one.
          info.setSelected(aIsSelected);
        }
	    }
    }

	@Override
	public void addViewOrdering(List<String> ordering)
	{
		// Updates the existing list in place, so comparators that already hold it see the new
		// ordering.
		mViewOrdering.clear();
		mViewOrdering.addAll(ordering);
		
		// A TreeSet does not re-sort when its ordering changes, so the entries are copied into a
		// new set to put them in the new order.
		SortedSet<SchemaInventoryInstanceImpl> newSet = new TreeSet<SchemaInventoryInstanceImpl>(new SchemaInventoryInstanceComparator(mViewOrdering));
		newSet.addAll(mInventory);
		mInventory = newSet;
	}

	@Override
  public Set<String> getDBNames()
  {
    return mInventory.stream().map(SchemaInventoryInstance::getDatabaseName).collect(Collectors.toSet());
  }

  @Override
  public boolean isLightweight()
  {
    return false;
  }

  @Override
  public Stream<SchemaInventoryInstanceImpl> stream()
  {
    return mInventory.stream();
  }
  }
