package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.infengine.VariableChange;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.util.collections.HashtableOfInt;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class is used to assist in tracking changes in clipboard property values during the
 * execution of a rule. It encapsulates the tracking maps of changed properties. More specifically,
 * it is intended to hold onto the VariableChange objects that contain the change metadata as well as
 * a pointer to the page containing the changed property. A tracking list for one or more scopes is contained
 * within one of these objects.
 *
 */

public class ChangedPropertyLists
{
  //  CONSTANTS
  public static final String COPYRIGHT = "Copyright (c) 2003  " +
                                         "Example Corp.";
                                  
  
  public static final String VERSION = 
      ModuleVersion.register("$Id: ChangedPropertyLists.java,v 1.24 2007/02/26 13:36:13 devuser1 Exp $"); 

  /**
   * The scope values are single bits, so a property's tracked scopes can be combined in one mask;
   * the loops below walk 1, 2, 4 by doubling and never reach CHANGESCOPE_NOT_APPLICABLE.
   */
  public static final int CHANGESCOPE_NOT_APPLICABLE = 8;
  public static final int CHANGESCOPE_STEP           = 1;
  public static final int CHANGESCOPE_COMMIT_INDEX   = 2;
  public static final int CHANGESCOPE_COMMIT_TRIGGER = 4;

  /* This defines the number of possible change scopes */
  static final int SCOPE_NUMSCOPES = 3;

  /* Mapping of change list hashtables indexed by scope */
  private HashtableOfInt mChangeListsMap = null; 

  /**
   * Empties each per-scope map but keeps the maps and the outer table, so later getForUpdate calls
   * reuse the same map objects.
   */
  public void clear()
  {
    if (mChangeListsMap != null)
    {
      // Reads the backing value array directly, so unused slots come back as null and are skipped.
      Object values[] = mChangeListsMap.valueTable;
      for (int idx = 0; idx < values.length; idx++)
      {
        if (values[idx] != null)
        {
          Map oneMap = (Map) values[idx];
          if (oneMap != null)
            oneMap.clear();
        }
      }
    }
  }

  /**
   * Reports true when no scope holds an entry; a scope whose map exists but is empty does not
   * count as a change.
   */
  public boolean isEmpty()
  {
    if (mChangeListsMap == null) return true; // if no map, then definitely no changes
    else
    {
      Object values[] = mChangeListsMap.valueTable;
      for (int idx = 0; idx < values.length; idx++)
      {
        if (values[idx] != null)
        {
          Map oneMap = (Map) values[idx];
          if (oneMap != null && !oneMap.isEmpty())
            return false;
        }
      }
      return true;
    }
  }

  /**
   * Returns VariableChange objects for all properties that have changes in the specified scope.
   * The map is keyed by the clipboard property object.
   * @return Map
   * @param aScope
   */
  public Map get(int aScope)
  {
    // check if map even initialized: if not, things very easy
    if (mChangeListsMap == null) return Collections.EMPTY_MAP;
    else
    {
      // otherwise, we have to look it up
      Map changeList = (Map) mChangeListsMap.get(aScope);
      // A scope that was never written returns the shared immutable empty map, so callers of get
      // must not modify the result; use getForUpdate for that.
      if (changeList == null) return Collections.EMPTY_MAP;
      else return changeList;
    }
  }

  /**
   * Returns a map that can be modified. A map is created if one doesn't exist.
   * @param aScope
   * @return Map
   */
  public Map getForUpdate(int aScope)
  {
    // The outer table is created lazily, so an object that never records a change holds no maps at
    // all.
    if (mChangeListsMap == null)
      mChangeListsMap = new HashtableOfInt();
    Map changeList = (Map) mChangeListsMap.get(aScope);
    if (changeList == null)
    {
      changeList = new HashMap();
      mChangeListsMap.put(aScope, changeList);
    }
    return changeList;
  }

  /**
   * Adds a VariableChange object to the changed property tracking for the specified scope.
   * @param aVarChange
   * @param aScope
   */
  public void addChangedProperty(VariableChange aVarChange, int aScope)
  {
    // Keyed by the property, so a second change to the same property in the same scope replaces
    // the earlier VariableChange.
    final Map changeList = getForUpdate(aScope);
    changeList.put(aVarChange.getProperty(), aVarChange);
  }

  /**
   * Displays string with all properties under tracking
   */
  public String toString()
  {
    // Walks scopes 1, 2 and 4 in order; each entry prints as "scope: reference", e.g. "[1: .A,2:
    // .B]".
    int scope = 1;
    StringBuffer sb = StringBufferFactory.acquire(256);
    sb.append("[");
    for (int i = 0; i < SCOPE_NUMSCOPES; i++)
    {
      Map changeList = get(scope);
      Iterator ki = changeList.keySet().iterator();
      while (ki.hasNext())
      {
        ClipboardProperty p = (ClipboardProperty)ki.next();
        sb.append(scope).append(": ").append(p.getReference());
        if (ki.hasNext()) sb.append(",");
      }
      scope *= 2;
      // The separator between scopes is only written after a non-empty scope that is not the last
      // one.
      if (changeList.size() > 0 && i < (SCOPE_NUMSCOPES - 1)) sb.append(",");
    }
    sb.append("]");
    return StringBufferFactory.exchangeForString(sb);
  }

  /**
   * Copies the tracked changes of properties without a parent page, recorded against the source
   * parent page, over to the copied parent page.
   * @param aSourceParentPage
   * @param aCopyParentPage
   * @param aTopLevelCopyPage
   */
  public static void copyDeletedChanges(
    ClipboardPage aSourceParentPage,
    ClipboardPage aCopyParentPage,
    ClipboardPage aTopLevelCopyPage)
  {
    // Commit-index and commit-trigger changes live on the top-level non-Code- page, so without one
    // there is nothing to copy from and the method returns.
    ClipboardPageAPI topLevelSourcePage = (ClipboardPageAPI)((ClipboardObject)aSourceParentPage).getTopLevelPage("Code-");
    if (topLevelSourcePage == null) return;
    int scope = CHANGESCOPE_STEP;
    for (int i = 0; i < SCOPE_NUMSCOPES; i++)
    {
      // Only the step scope takes this branch; its changes are held in the thread's step change
      // list, not on a page.
      if ((scope != CHANGESCOPE_COMMIT_INDEX) &&  // the step scope is kept in the thread's step change list
          (scope != CHANGESCOPE_COMMIT_TRIGGER))
      {
        // we have to iterate over the step change list since an entry for the dummy prop could be there
        PRThreadImpl thread = (PRThreadImpl) (((ClipboardObject) aSourceParentPage).getThread());
        if (thread != null)
        {
          HashMap changeList = (HashMap) thread.getStepChangeListForUpdate(); // the thread's own map is modified
          // Iterating a copy lets new entries go into the thread's own map without a
          // ConcurrentModificationException.
          Map changeListClone = (Map) changeList.clone(); // clone to avoid concurrent mod since we will be adding entries
          for (Iterator iterator = changeListClone.values().iterator();
            iterator.hasNext();
            )
          {
            final VariableChange sourceChange = (VariableChange) iterator.next();
            final ClipboardProperty sourceProp = sourceChange.getProperty();
            // Identity comparison: only changes recorded against this exact source page are
            // copied.
            if (aSourceParentPage == sourceChange.getParentPage())
            {
              // A property with no parent page is one that was removed; a detached copy stands in
              // for it under the copied parent page.
              if (sourceProp.getParentPage() == null)
              {
                // this is a page we have to add
                final ClipboardPropertyImpl dummyProp =
                  (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire(
                    (ClipboardObject) sourceProp,
                    ((ClipboardPropertyAPI) sourceProp).checkMode());
                // Need to set the name IF it was already set
                // The name is "" when the property is being added for the first time
                if (!(sourceProp.getName().equals("")))
                  dummyProp.setName(sourceProp.getName());
                final VariableChange newChange = new VariableChange(sourceChange, dummyProp, aCopyParentPage);
                // Add to my own lists
                changeList.put(dummyProp, newChange);
              }
            }
          }
        }
      }
      else
      {
        // get returns an immutable empty map for untouched scopes, so the emptiness check must
        // come before the HashMap cast and clone.
        Map changeList = topLevelSourcePage.getChangeLists().get(scope);
        if (!changeList.isEmpty())
        {
          changeList = (Map) ((HashMap) changeList).clone(); // clone to avoid concurrent mod since we will be adding entries
          for (Iterator iterator = changeList.values().iterator();
            iterator.hasNext();
            )
          {
            final VariableChange sourceChange = (VariableChange) iterator.next();
            final ClipboardProperty sourceProp = sourceChange.getProperty();
            if (aSourceParentPage == sourceChange.getParentPage())
            {
              if (sourceProp.getParentPage() == null)
              {
                // this is a page we have to add
                final ClipboardPropertyImpl dummyProp =
                  (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire(
                    (ClipboardObject) sourceProp,
                    ((ClipboardPropertyAPI) sourceProp).checkMode());
                // Need to set the name IF it was already set
                // The name is "" when the property is being added for the first time
                if (!(sourceProp.getName().equals("")))
                  dummyProp.setName(sourceProp.getName());
                final VariableChange newChange = new VariableChange(sourceChange, dummyProp, aCopyParentPage);
                // Add to top level of copied page
                ((ClipboardPageAPI) aTopLevelCopyPage).getChangeLists().addChangedProperty(newChange, scope);
              }
            }
          }
        }
      }
      // Doubling moves through 1, 2, 4, matching the bit values of the scope constants.
      scope *= 2; // calculate next scope
    }
  }

  /**
   * Copies any tracked change of one property to its copy in every scope it is tracked in, marking
   * the copy tracked for that scope too.
   */
  public static void copyChangeList(
    ClipboardPropertyAPI aSourceProperty,
    ClipboardPropertyAPI aCopyProperty,
    ClipboardPageAPI aCopyParentPage,
    ClipboardPageAPI aTopLevelCopyPage)
  {
    // check if the property is even tracked
    int scope = CHANGESCOPE_STEP;
    for (int i = 0; i < SCOPE_NUMSCOPES; i++)
    {
      // The property's own tracked flag is checked first so untracked scopes need no map lookup.
      if (aSourceProperty.alreadyTracked(scope))
      {
        if ((scope != CHANGESCOPE_COMMIT_INDEX) &&  // the step scope is kept in the thread's step change list
          (scope != CHANGESCOPE_COMMIT_TRIGGER))
        {
          PRThreadImpl thread = (PRThreadImpl) aSourceProperty.getThread();
          if (thread != null)
          {
            // just one, no iteration required
            Map changeList = thread.getStepChangeListForUpdate();
            final VariableChange sourceChange = (VariableChange) changeList.get(aSourceProperty);
            if (sourceChange != null)
            {
              // The tracked flag is set only when an entry really exists, keeping flag and map in
              // step.
              aCopyProperty.setTracked(scope);
              changeList.put(aCopyProperty, new VariableChange(sourceChange, aCopyProperty, aCopyParentPage));
            }
          }
        }
        else
        {
          // just one, no iteration required
          final ClipboardPage topLevelSourcePage =
            aSourceProperty.getTopLevelPage("Code-");
          // Without a top-level non-Code- page there is no page change list to read, so the commit
          // scopes are skipped silently.
          if (topLevelSourcePage != null)
          {
            final VariableChange oldChange =
              ((VariableChange) (((ClipboardPageAPI) topLevelSourcePage).getChangeLists().get(scope)).get(
                aSourceProperty));
            if (oldChange != null)
            {
              aCopyProperty.setTracked(scope);
              final VariableChange newChange =
                new VariableChange(oldChange, aCopyProperty, aCopyParentPage);
              aTopLevelCopyPage.getChangeLists().addChangedProperty(newChange, scope);
            }
          }
        }
      }
      scope *= 2; // calculate next scope
    }
  }

  /**
   * Drops the property from every scope it is marked as tracked in; its tracked flags themselves
   * are left as they are.
   */
  public static void removeFromChangeList(ClipboardProperty aSourceProperty)
  {
    // check if the property is even tracked
    int scope = CHANGESCOPE_STEP;
    for (int i = 0; i < SCOPE_NUMSCOPES; i++)
    {
      if (((ClipboardPropertyAPI) aSourceProperty).alreadyTracked(scope))
      {
        if ((scope != CHANGESCOPE_COMMIT_INDEX) &&  // the step scope is kept in the thread's step change list
          (scope != CHANGESCOPE_COMMIT_TRIGGER))
        {
          PRThreadImpl thread =
            (PRThreadImpl) ((ClipboardPropertyAPI) aSourceProperty).getThread();
          if (thread != null)
          {
            // just one, no iteration required
            Map changeList = thread.getStepChangeListForUpdate();
            changeList.remove(aSourceProperty);
          }
        }
        else
        {
          // just one, no iteration required
          final ClipboardPageAPI topLevelSourcePage =
            (ClipboardPageAPI) ((ClipboardObject) aSourceProperty).getTopLevelPage("Code-");
          if (topLevelSourcePage != null)
          {
            // getForUpdate is used so the removal never targets the immutable empty map; it may
            // create an empty map for the scope as a side effect.
            topLevelSourcePage.getChangeLists().getForUpdate(scope).remove(aSourceProperty);
          }
        }
      }
      scope *= 2; // calculate next scope
    }
  }
}
