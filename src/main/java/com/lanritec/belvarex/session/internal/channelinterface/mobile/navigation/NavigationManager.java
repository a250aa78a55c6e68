/*
 * Checks and reads the native navigation rule of a mobile channel. validateNavigationRule walks a
 * rule page's elements and their behaviors, attaches a message to each property it rejects, and
 * returns false if it rejected any. parseNavigation opens the rule from the database by class and
 * purpose and copies its elements and behaviors into NativeNavigation objects without validating
 * them. The nested types only hold the parsed values and are built by parseNavigation.
 */
package com.lanritec.belvarex.session.internal.channelinterface.mobile.navigation;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.mobile.navigation.INativeNavigation;
import com.lanritec.belvarex.priv.runtime.mobile.navigation.INavigationManager;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The native navigation of a mobile channel comes from a navigation rule (Rule-Navigation, keyed
 * by class and purpose): its elements (pyElements, each with a pyLabel) and their behaviors
 * (pyBehaviors: pyAction and its pyActionAPI).  A behavior that shows a mobile view
 * (showMobileView) must name the view (pyActionAPI.pyComponentKeys).
 */
public class NavigationManager implements INavigationManager
{
  private static final String VERSION = ModuleVersion.register("$Id: NavigationManager.java $");
  private static final LogHelper oLog = new LogHelper(NavigationManager.class);

  static final String SHOW_MOBILE_VIEW = "showMobileView";

  private final PublicAPI mTools;

  public NavigationManager(PublicAPI aTools)
  {
    mTools = aTools;
  }

  /** Adds a message to each element and behavior the native navigation cannot use. */
  @Override
  public boolean validateNavigationRule(ClipboardPage aNavigationRule)
  {
    // Scanning continues after the first error so every bad element and behavior gets its own
    // message; this flag only records whether any was found.
    boolean valid = true;
    ClipboardProperty elements = aNavigationRule.getIfPresent("pyElements");
    // A missing or empty element list fails at once, with the message on the rule page itself,
    // because there is nothing below it to check.
    if (elements == null || elements.size() == 0)
    {
      aNavigationRule.addMessage("A native navigation needs at least one element");
      return false;
    }
    for (Iterator it = elements.iterator(); it.hasNext(); )
    {
      ClipboardPage element = ((ClipboardProperty) it.next()).getPageValue();
      if (StringUtils.isBlank(element.getString("pyLabel")))
      {
        element.getProperty("pyLabel").addMessage("Enter a label for the navigation element");
        valid = false;
      }
      ClipboardProperty behaviors = element.getIfPresent("pyBehaviors");
      // Behaviors are optional, so an element without them is checked only for its label.
      if (behaviors == null)
      {
        continue;
      }
      for (Iterator bit = behaviors.iterator(); bit.hasNext(); )
      {
        ClipboardPage behavior = ((ClipboardProperty) bit.next()).getPageValue();
        String action = behavior.getString("pyAction");
        if (StringUtils.isBlank(action))
        {
          behavior.getProperty("pyAction").addMessage("Choose the action of the behavior");
          valid = false;
        }
        else if (SHOW_MOBILE_VIEW.equals(action) && !hasComponentKeys(behavior))
        {
          // Only showMobileView needs a target: a behavior with that action fails unless its
          // pyActionAPI holds a non-empty pyComponentKeys page, while any other non-blank action
          // passes.
          behavior.getProperty("pyAction").addMessage("Name the mobile view the behavior shows");
          valid = false;
        }
      }
    }
    return valid;
  }

  private static boolean hasComponentKeys(ClipboardPage aBehavior)
  {
    ClipboardProperty api = aBehavior.getIfPresent("pyActionAPI");
    if (api == null)
    {
      return false;
    }
    ClipboardProperty keys = api.getPageValue().getIfPresent("pyComponentKeys");
    // Both the action API and the component keys must be present and the keys page must hold
    // something; a pyActionAPI with an empty pyComponentKeys page still fails.
    return keys != null && !keys.getPageValue().isEmpty();
  }

  /** @return the parsed navigation, or null when the rule cannot be opened */
  @Override
  public INativeNavigation parseNavigation(String aNavigationRuleClass, String aNavigationRuleName)
  {
    StringMap keys = new HashStringMap();
    keys.putString("pxObjClass", "Rule-Navigation");
    keys.putString("pyClassName", aNavigationRuleClass);
    keys.putString("pyPurpose", aNavigationRuleName);
    ClipboardPage rule;
    try
    {
      // An open failure is logged and, like a rule that does not exist, yields null, so callers
      // handle a single absent case.
      rule = mTools.getDatabase().open(keys, false);
    }
    catch (DatabaseException e)
    {
      oLog.warn("Failed to open a 'RULE-NAVIGATION' with the name '" + aNavigationRuleName + "' that applies to '" + aNavigationRuleClass + "'.", e);
      return null;
    }
    if (rule == null)
    {
      return null;
    }
    List<NativeNavigation.Element> elements = new ArrayList<NativeNavigation.Element>();
    ClipboardProperty elementList = rule.getIfPresent("pyElements");
    // Missing lists read as empty: a rule without pyElements gives a navigation with no elements,
    // and an element without pyBehaviors gets an empty behavior list.
    if (elementList != null)
    {
      for (Iterator it = elementList.iterator(); it.hasNext(); )
      {
        ClipboardPage element = ((ClipboardProperty) it.next()).getPageValue();
        List<NativeNavigation.Behavior> behaviors = new ArrayList<NativeNavigation.Behavior>();
        ClipboardProperty behaviorList = element.getIfPresent("pyBehaviors");
        if (behaviorList != null)
        {
          for (Iterator bit = behaviorList.iterator(); bit.hasNext(); )
          {
            ClipboardPage behavior = ((ClipboardProperty) bit.next()).getPageValue();
            ClipboardProperty api = behavior.getIfPresent("pyActionAPI");
            // A behavior without pyActionAPI keeps a null API page, and the action is copied even
            // when blank because parsing does not validate.
            behaviors.add(new NativeNavigation.Behavior(behavior.getString("pyAction"), api == null ? null : api.getPageValue()));
          }
        }
        elements.add(new NativeNavigation.Element(element.getString("pyLabel"), behaviors));
      }
    }
    // The navigation carries the class and name it was asked for, not values read from the rule
    // page.
    return new NativeNavigation(aNavigationRuleClass, aNavigationRuleName, elements);
  }

  /** A parsed native navigation: its elements with their behaviors. */
  public static class NativeNavigation implements INativeNavigation
  {
    private final String mClassName;
    private final String mName;
    private final List<Element> mElements;

    NativeNavigation(String aClassName, String aName, List<Element> aElements)
    {
      mClassName = aClassName;
      mName = aName;
      // The unmodifiable views wrap lists that only parseNavigation built and kept no other
      // reference to, so the element and behavior lists cannot change afterwards.
      mElements = Collections.unmodifiableList(aElements);
    }

    public String getClassName()
    {
      return mClassName;
    }

    public String getName()
    {
      return mName;
    }

    public List<Element> getElements()
    {
      return mElements;
    }

    public static class Element
    {
      private final String mLabel;
      private final List<Behavior> mBehaviors;

      Element(String aLabel, List<Behavior> aBehaviors)
      {
        mLabel = aLabel;
        mBehaviors = Collections.unmodifiableList(aBehaviors);
      }

      public String getLabel()
      {
        return mLabel;
      }

      public List<Behavior> getBehaviors()
      {
        return mBehaviors;
      }
    }

    public static class Behavior
    {
      private final String mAction;
      private final ClipboardPage mActionAPI;

      Behavior(String aAction, ClipboardPage aActionAPI)
      {
        mAction = aAction;
        mActionAPI = aActionAPI;
      }

      public String getAction()
      {
        return mAction;
      }

      /** @return the parameters of the action (pyActionAPI), or null */
      public ClipboardPage getActionAPI()
      {
        return mActionAPI;
      }
    }
  }
}
