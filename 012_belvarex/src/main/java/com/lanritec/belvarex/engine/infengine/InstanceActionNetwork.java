package com.lanritec.belvarex.engine.infengine;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class InstanceActionNetwork extends BasicDependencyNetwork
{
  public final static String COPYRIGHT = "Copyright (c) 2003  Example Software Inc.";
  public final static String VERSION = ModuleVersion.register("$Id: InstanceActionNetwork.java,v 1.12 2006/04/26 21:10:14 devuser Exp $");

  /**
   * Creates an action network for the given top-level class and flavor.
   */
  InstanceActionNetwork( String aTopClass, int aFlavor )
  {
    super(aTopClass, aFlavor);
  } // Constructor

    /**
     * Add an action rule designation, grouped by its action.
     */
    ActionRuleDesignation addActionRuleDesignation(ParameterPage aSettings) {

      // Add the rule to the mapping.
      ActionRuleDesignation ruleDes = new ActionRuleDesignation(aSettings);
      String action = aSettings.getString("action");
      Map actionMap = (Map) mRuleDesignations.get (action);
      // Do we have an existing Map yet?
      if (actionMap == null) {
          // We don't, so create a new one.
          actionMap = new HashMap();
          // Put it in the general Map.
          mRuleDesignations.put (action, actionMap);
      } // if

      String ruleKey = aSettings.getString("ruleKey");

      // A duplicate is only logged; the new designation then replaces the earlier one under the
      // same key.
      if (actionMap.containsKey(ruleKey))
      {
        oLog.error("duplicate ActionRuleDesignation for class " + mTopLevelClass + ", action " + action + ", key " + ruleKey);
      }

      // Put the ruledesignation in the mapping.
      actionMap.put (ruleKey, ruleDes);
      // The instance key is added again even when the key is a duplicate.
      addInstanceKey(ruleKey);
      return ruleDes;
    } // addActionRuleDesignation


  /**
   * Count the number of defined actions in this network.
   */
  int getNumberOfDefinedActions() {
    Iterator actionIterator = this.mRuleDesignations.values().iterator();
    int numActions = 0;
    while (actionIterator.hasNext()) {
      Map actionMap = (Map) actionIterator.next();
      numActions += actionMap.size();
    } // while
    return numActions;
  } // getNumberOfDefinedActions

    /**
     * @return the rule designations for the action, or null if there are none
     */
    public Collection getActionRuleDesignations (String aAction) {
        Collection actionCollection = null;
        Map actionMap = (Map) this.mRuleDesignations.get (aAction);
        if (actionMap != null)
            actionCollection = actionMap.values();
        return actionCollection;
    } // getActionRuleDesignations

}
