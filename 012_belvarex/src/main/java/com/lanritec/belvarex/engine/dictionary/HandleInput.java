/*
 * Applies user-entered or calculated values to clipboard properties and runs the input edits and
 * on-change activities they trigger. inputProcessing and acceptInputPage are the entry points:
 * they assign values at once or defer them to mFieldEditMap, and they collect on-change properties
 * in mObjChangeMap. finishProcessing must be called after them; it runs the deferred edits inside
 * one pushed stack frame and then the collected on-change activities. The apply helpers copy a
 * page, list or scalar onto another and report whether anything changed, while checkPage and
 * checkScalar walk a page to run edits and register on-change properties.
 */
package com.lanritec.belvarex.engine.dictionary;

import com.lanritec.belvarex.engine.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.clipboard.PRStringFormat;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Class for managing input (editing and validating) of user-entered or calculated values.
 **/

public class HandleInput
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION =
    ModuleVersion.register("$Id: HandleInput.java,v 1.22 2006/04/26 21:10:51 devuser Exp $");
  private static final LogHelper oLog = new LogHelper(com.lanritec.belvarex.engine.dictionary.HandleInput.class);

  private PRThreadImpl mThread;
  private Dictionary mDictionary;
  /**
   * Properties whose definition has a pyOnInput edit, mapped to the raw input string;
   * inputProcessing fills it and finishProcessing edits the values.
   */
  private Map mFieldEditMap;
  /**
   * Properties with an on-change activity, keyed by entry handle; the TreeMap keeps keys sorted
   * and collapses repeats, so a parent is queued once however many of its descendants change.
   */
  private Map mObjChangeMap;
  /**
   * Set by applyPage and checkPage when an on-change activity is registered, which tells
   * acceptInputPage to keep a generated page name.
   */
  private boolean mUsedPageName;


  public HandleInput(PRThreadImpl aThread)
    {
    mThread = aThread;
    mDictionary = mThread.getDictionary();
    mFieldEditMap = new HashMap();
    mObjChangeMap = new TreeMap();
    }


  /**
   * A key whose atomic name is non-empty becomes a parameter in aParameters; any other key is
   * resolved as a clipboard reference on the thread, and keys that fail to parse are skipped.
   */
  public final void inputProcessing(Map aMappedData, StringMap aParameters)
    {
    Iterator iter = aMappedData.entrySet().iterator();
    Map.Entry item;
    String key, value, parmName;
    PropertyReference ref;
    ClipboardProperty prop;
    String editName;
    String valueToCompare;

    while (iter.hasNext())
      {
      item = (Map.Entry)iter.next();
      key = (String)item.getKey();
      value = (String)item.getValue();
      parmName = PropertyReference.getNameIfAtomic(key);
      if (parmName != null && parmName.length() > 0)
        {
        aParameters.putString(parmName, value);
        }
      else
        {
        try
          {
          ref = PropertyReferencePool.get(key);
          }
        catch (InvalidReferenceException e)
          {
          continue;
          }
        try
          {
          prop = ref.get(mThread);
          if (prop != null)
            {
            // Special properties and reserved or special names are never assigned from input.
            if ((!prop.isSpecial()) && (!PropertyReference.reservedOrSpecialPropertyName(prop.getName())))
              {
              editName = mDictionary.fromDefinition(prop, "pyOnInput");
              // With a pyOnInput edit the value is not assigned here; finishProcessing runs the
              // edit on it.
              if (editName != null && editName.length() > 0)
                {
                mFieldEditMap.put(prop, value);  // edited later in finishProcessing
                }
              else
                {
                // The input is converted from its localized form to the stored form before
                // comparing, so a value re-entered unchanged in a localized format causes no
                // assignment, validation or on-change work.
                valueToCompare = PRStringFormat.localizedStringToPega(prop.getType(), value, null, -1);
                if (!prop.getStringValue().equals(valueToCompare))   // only assign if the value changed
                                    {
                                    setAndCheckPropertyValue(prop, value);
                                    }
                }
              }
            }
          }
            catch (IndexOutOfBoundsException iobEx)
            {
             // A list index past the end adds a step status message with severity 20 and the loop
             // goes on to the next entry; with no step status it is ignored.
             if (mThread.getStepStatus() != null)
                   {
                       mThread.getStepStatus().add(
                           20,
                           "ListReferenceOutOfBounds",
                           "Index in a reference to list property was out of bounds ("+iobEx.getMessage()+")");
                   }
            }
        }
      } // while
    }


  /**
   * The walk stops at the first page that is not embedded, and keying by entry handle means
   * several changed siblings queue their parent only once.
   */
  public final void checkObjChange(ClipboardProperty aProp)
    // walk up the embedding properties and collect those that have an on-change activity
    {
    ClipboardProperty prop;
    String objChange;
    ClipboardPage page = aProp.getParentPage();
    while (page.isEmbedded())
      {
      prop = page.getParentProperty();
      objChange = mDictionary.fromDefinition(prop, "pyOnObjChange");
      if (objChange != null && objChange.length() > 0)
        {
        mObjChangeMap.put(prop.getEntryHandle(), prop);
        }
      page = prop.getParentPage();
      }
    }


  /**
   * Does nothing when both maps are empty; otherwise pushes one frame, with aPrimary as primary
   * page when given, and pops it in the finally block even if an edit or activity throws.
   */
  public final void finishProcessing(ClipboardPage aPrimary)
    {
    String oldValue, objChange;
    Iterator iter;
    ClipboardProperty prop;
    StringMap keys;
    ClipboardPage page;
    Executable context;
    Object[] list;
    int idx;

    if (!mFieldEditMap.isEmpty() || !mObjChangeMap.isEmpty())
      {
      context = Executable.getInitial(mThread);
      try
        {
        if (aPrimary == null)
          {
          context.pushStackFrame("input processing", new ParameterPage(), false, false);
          }
        else
          {
          context.pushStackFrame("input processing", new ParameterPage(), aPrimary, true, false);
          }

        iter = mFieldEditMap.entrySet().iterator();
        while (iter.hasNext())
          {
          Map.Entry item = (Map.Entry)iter.next();
          prop = (ClipboardProperty)item.getKey();
          // The old value is read before editInput so only properties the edit actually changed
          // queue their on-change activities.
          oldValue = prop.getStringValue();
          context.editInput(prop, (String)item.getValue(), null);  // let it do the checks
          mDictionary.validate(prop);
          if (oldValue == null || !oldValue.equals(prop.getStringValue()))
            {
            checkObjChange(prop);
            }
          }

        if (!mObjChangeMap.isEmpty())
          {
          keys = new HashStringMap();
          keys.putString("pxObjClass", "Rule-Obj-Activity");  // gotta set it once
          // Activities run from the highest key down to the lowest; one keys map is reused, so
          // pyClassName and pyActivityName are overwritten for each property.
          list = mObjChangeMap.values().toArray();
          idx = list.length;
          while (--idx >= 0)
            {
            prop = (ClipboardProperty)list[idx];
            objChange = mDictionary.fromDefinition(prop, "pyOnObjChange");  // gotta reget it
            if (objChange != null && objChange.length() > 0)
              {
              page = prop.getPageValue();
              keys.putString("pyClassName", page.getClassName());
              keys.putString("pyActivityName", objChange);
              context.doActivity(keys, page, null);
              }
            }
          }

        }
      finally
        {
        context.pop();
        }
      }
    }


  /**
   * Returns true only if the final value differs from the old one after checkScalar has run any
   * pyOnInput edit; for example old "5" and source "5" returns false without setting anything. A
   * target not in scalar mode is first marked incompatible.
   */
  private boolean applyString(ClipboardProperty aTarget, ClipboardProperty aSource)
    {
    String oldValue;
    String newValue;

    if (((ClipboardPropertyAPI)aTarget).checkMode() != 's')
      {
      ((ClipboardPropertyAPI)aTarget).setAsIncompatible();
      }

    oldValue = aTarget.getStringValue();
    newValue = aSource.getStringValue();
    if (newValue.equals(oldValue))
      {
      return false;
      }
    else
      {
      aTarget.setValue(newValue);
      checkScalar(aTarget);
      return !aTarget.getStringValue().equals(oldValue);
      }
    }


  /**
   * For single and repeating pages the on-change activity name is looked up, an empty name
   * counting as none, and the case falls through into the value group branch so all three copy
   * contents through applyPage.
   */
  private boolean applyProperty(ClipboardProperty aTarget, ClipboardProperty aSource)
    {
    boolean valueChanged;
    String objChange = null;

    switch (aTarget.getMode())
      {
      case 'G' :  // repeating page
      case 'S' :  // single page
        objChange = mDictionary.fromDefinition(aTarget, "pyOnObjChange");
        if (objChange != null && objChange.length() == 0)
          {
          objChange = null;
          }
      case 'g' :  // value group
        valueChanged = applyPage(aTarget.getPageValue(), aSource.getPageValue(), objChange);
        break ;

      case 'L' :  // list
      case 'l' :  // value list
        valueChanged = applyList(aTarget, aSource);
        break ;

      case 's' :  // scalar
        valueChanged = applyString(aTarget, aSource);
        break ;

      default :
        ((ClipboardPropertyAPI)aTarget).setAsIncompatible();
        valueChanged = false;
        break ;
      }

    return valueChanged;
    }


  /**
   * When the target has entries, its element 1 is copied as a template and the target cleared;
   * each source entry is applied onto a fresh copy of it. With an empty target, source entries are
   * added as they are and the result stays false.
   */
  private boolean applyList(ClipboardProperty aTarget, ClipboardProperty aSource)
    {
    boolean valueChanged = false;
    ClipboardProperty sample = null;
    ClipboardProperty model = null;
    ClipboardProperty entry = null;
    ClipboardProperty source;
    boolean hadSample = false;
    Iterator it;
    if (aTarget.size() > 0)
      {
      hadSample = true;
      source = aTarget.getPropertyValue(1);
      ((ClipboardPropertyAPI)source).expandStream();
      sample = ((ClipboardPropertyAPI)source).copy();
      ((ClipboardPropertyAPI)sample).expandStream();
      aTarget.clearValue();
      }
    it = aSource.iterator();
    while (it.hasNext())
      {
      entry = (ClipboardProperty)it.next();
      if (hadSample)
        {
        model = ((ClipboardPropertyAPI)sample).copy();
        if (applyProperty(model, entry))
          {
          valueChanged = true;
          }
        }
      else
        {
        model = entry;
        }
      aTarget.add(model);
      }
    return valueChanged;
    }


  private boolean applyPage(ClipboardPage aTarget, ClipboardPage aSource, String aObjChange)
    {
    boolean valueChanged = false;
    Iterator it = aSource.entrySet().iterator();
    ClipboardProperty item = null;
    ClipboardProperty target = null;
    String name = null;

    while (it.hasNext())
      {
      item = (ClipboardProperty)((Map.Entry)(it.next())).getValue();
      name = item.getName();
      // Names starting with pz in any case, and pxObjClass, are never copied.
      if (name.regionMatches(true, 0, "pz", 0, 2) || "pxObjClass".equals(name))
        {
        continue;
        }
      target = aTarget.getProperty(name);
      if (target.isSpecial())
        {
        continue;
        }
      if (applyProperty(target, item))
        {
        valueChanged = true;
        }
      }

    // remove any properties in target that weren't in source
    aTarget.retainAll(aSource.keySet());

    if (valueChanged)
      {
      if (aObjChange != null)
        {
        mUsedPageName = true;
        }
      }
    return valueChanged;
    }


  /**
   * Returns true at once for a page without pxObjClass; otherwise checkPage registers on-change
   * properties and runs input edits, and the dictionary's validation of the page gives the result.
   */
  public final boolean acceptInputPage(ClipboardPage aPage)
    {
    ClipboardPage model;
    boolean usingModel;
    boolean generatedName;
    String genName;

    if (!aPage.containsKey("pxObjClass"))  // not a typed page -> don't validate -> assume is OK
      {
      return true;
      }

    model = mThread.getPage("");
    usingModel = false;

    // An unnamed page gets a name built from the current time in milliseconds; it is removed again
    // at the end unless an on-change activity set mUsedPageName.
    generatedName = aPage.getName().length() == 0;
    if (generatedName)
      {
      genName = "inputPage" + String.valueOf(new Date().getTime());
      if (PropertyReference.validPageName(genName))
        {
        aPage.rename(genName); // whatever it ends up being, give it a name
        }
      else
        {
        generatedName = false; // prevent later renaming
        oLog.error("Generated name is invalid '" + genName + "'.");
        }
      }

    // Reset first so a flag left by an earlier call does not keep this page's generated name.
    mUsedPageName = false;

    if (usingModel)
      {
      model.retainAll(aPage.values());
      applyPage(model, aPage, null);
      aPage.clear();
      aPage.putAll(model);
      }
    else
      {
      checkPage(aPage);
      }

    // undo the generated name if nothing used it
    if (generatedName && !mUsedPageName)
      {
      aPage.rename(null);
      }

    return mThread.getDictionary().validate(aPage, true);
    }


  /**
   * Single pages are checked recursively and registered when they have an on-change activity; each
   * element of a repeating page or list is checked and registered; value lists, value groups and
   * scalars run their pyOnInput edits.
   */
  private void checkPage(ClipboardPage aPage)
    {
    Iterator iter;
    ClipboardProperty prop;
    String objChange;

    if (!aPage.containsKey("pxObjClass"))  // not a typed page -> don't check -> assume is OK
      {
      return;
      }

    iter = aPage.values().iterator();
    while (iter.hasNext())
      {
      prop = (ClipboardProperty)iter.next();

      if (prop.getName().regionMatches(true, 0, "pz", 0, 2))
        {
        continue;
        }

      switch (prop.getMode())
        {
        case 'S' :  // single page
          objChange = mDictionary.fromDefinition(prop, "pyOnObjChange");
          checkPage(prop.getPageValue());
          if (objChange != null && objChange.length() > 0)
            {
            mObjChangeMap.put(prop.getEntryHandle(), prop);
            mUsedPageName = true;
            }
          break;

        case 'G' :  // repeating page
        case 'L' :  // list
          objChange = mDictionary.fromDefinition(prop, "pyOnObjChange");
          if (objChange != null && objChange.length() == 0)
            {
            objChange = null;
            }
          Iterator elements = prop.iterator();
          while (elements.hasNext())
            {
            // Reassigning prop means each element, not the list property itself, is keyed in
            // mObjChangeMap.
            prop = (ClipboardProperty)elements.next();
            checkPage(prop.getPageValue()); 
            if (objChange != null)
              {
              mObjChangeMap.put(prop.getEntryHandle(), prop);
              mUsedPageName = true;
              }
            }
          break ;

        case 'l' :  // value list
        case 'g' :  // value group
          Iterator i = prop.iterator();
          while (i.hasNext())
            {
            prop = (ClipboardProperty)i.next();
            checkScalar(prop);
            }
          break ;

        case 's' :  // scalar
          checkScalar(prop);
          break ;

        default :
          break ;
        }
      }
    }


  /**
   * Runs the pyOnInput edit on the current value in a fresh context that is popped even on
   * failure; properties without such an edit are left unchanged.
   */
  private void checkScalar(ClipboardProperty aScalar)
    {
    String editName = mDictionary.fromDefinition(aScalar, "pyOnInput");
    if (editName != null && editName.length() > 0)
      {
      Executable context = Executable.getInitial(mThread);
      try
        {
        context.editInput(aScalar, aScalar.getStringValue(), editName);
        }
      finally
        {
        context.pop();
        }
      }
    }


  /**
   * Scalars parse the value as a localized string while other modes take it as is; validation and
   * the on-change walk follow every assignment.
   */
  private void setAndCheckPropertyValue(ClipboardProperty aProp, String aValue)
    {
    if (aProp.getMode() == 's')
      {
      aProp.setValueFromLocalizedString(null, aValue);
      }
    else
      {
      aProp.setValue(aValue);
      }
    mDictionary.validate(aProp);
    checkObjChange(aProp);
    }
}
