/*
 * Keeps a network of chaining rules and the properties they read and write, so the rules tied to a
 * property can be found from it. addChainingRuleDesignation registers a rule under its key, finds
 * or creates one VariableDesignation per designated property path, and links both ways: the rule
 * records its inputs and outputs, and each variable records the rules that use or compute it.
 * Instance keys of rules and properties are collected as rules are added.
 * removeChainingRuleDesignation drops a rule entry and its links but leaves the variables in
 * place. Variables can be looked up by path key or by class and property name.
 */
package com.lanritec.belvarex.engine.infengine;

import com.lanritec.belvarex.engine.dictionary.ClassInfoImpl;
import com.lanritec.belvarex.engine.dictionary.DictionaryImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.collections.ListOfObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class DependencyNetwork extends BasicDependencyNetwork
{
  static Class dependencyNetworkClass;
  /**
   * Logger shared by every instance, created once when the class loads.
   */
  protected static final LogHelper oLog = new LogHelper(dependencyNetworkClass == null ? (dependencyNetworkClass =
		  class$("com.lanritec.belvarex.engine.infengine.DependencyNetwork")) : dependencyNetworkClass);
  public static final String COPYRIGHT = "Copyright (c) 2003  Acme Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: DependencyNetwork.java,v 1.42 2006/06/02 16:14:44 jdoe Exp $");
  /**
   * Variables keyed by designated property path; a path maps to a single VariableDesignation
   * however many rules refer to it.
   */
  private Map mVariableDesignations = new HashMap();
  /**
   * Stays null until setMetaData is called; the constructor and clone do not set it.
   */
  private Map mMetaData;

  public DependencyNetwork(String topClass, int aFlavor)
  {
    super(topClass, aFlavor);
  }

  public Map getMetaData()
  {
    return this.mMetaData;
  }

  public void setMetaData(Map a_oMetaData)
  {
    this.mMetaData = a_oMetaData;
  }

  /**
   * Copies the rule and variable maps into new HashMaps, so adding or removing entries in the
   * clone leaves this network's maps alone, but the designation objects in them are shared. The
   * clone's metadata is left null.
   */
  public Object clone() {
    DependencyNetwork newDn = new DependencyNetwork(this.mTopLevelClass, this.mFlavor);
    newDn.mRuleDesignations = new HashMap(this.mRuleDesignations);
    newDn.mScope = this.mScope;
    newDn.mVariableDesignations = new HashMap(this.mVariableDesignations);
    newDn.mFlavor = this.mFlavor;
    newDn.mTopLevelClass = this.mTopLevelClass;
    newDn.mInstanceKeys.addAll(this.mInstanceKeys);
    return newDn;
  }

  /**
   * Builds the rule from its settings and stores it under the settings' "chainingRuleKey",
   * replacing any rule already held under that key.
   */
  private ChainingRuleDesignation makeChainingRuleDesignation(ParameterPage aSettings)
  {
    ChainingRuleDesignation ruleDes = new ChainingRuleDesignation(aSettings);
    this.mRuleDesignations.put(aSettings.getString("chainingRuleKey"), ruleDes);
    return ruleDes;
  }

  private ChainingRuleDesignation getChainingRuleDesignation(String activityKey)
  {
    return (ChainingRuleDesignation)this.mRuleDesignations.get(activityKey);
  }

  /**
   * Returns the variable for varKey, creating and registering it on first use. For an existing
   * variable only the evaluation mode can change, and autoTarget and the paths passed in are
   * ignored.
   */
  private VariableDesignation getOrMakeVariableDesignation(PRThread aThread, String varKey, String className, String propertyName, String fullPropertyPath, boolean autoTarget, char aEvaluationMode)
  {
    VariableDesignation var = null;
    if (this.mVariableDesignations.containsKey(varKey)) {
      var = (VariableDesignation)this.mVariableDesignations.get(varKey);
      // Mode 'i' never overwrites an existing mode, so an input reference cannot reset a mode set
      // by an output.
      if (aEvaluationMode != 'i')
        var.setEvaluationMode(aEvaluationMode);
    }
    else {
      var = new VariableDesignation(aThread, varKey, className, propertyName, this.mFlavor, this.mScope, aEvaluationMode);
      var.setAutoTarget(autoTarget);
      // With no full path given, the short key doubles as the full path.
      if ((fullPropertyPath == null) || (fullPropertyPath.length() == 0)) {
        fullPropertyPath = varKey;
      }
      var.setFullPropertyPath(fullPropertyPath);

      this.mVariableDesignations.put(varKey, var);
      // The class is reported to the inference engine only when a new variable is created, not on
      // later lookups.
      InferenceEngine.addClassToVariableDesignationList(className);
    }

    return var;
  }

  public VariableDesignation getVariableDesignation(String varKey)
  {
    return (VariableDesignation)this.mVariableDesignations.get(varKey);
  }

  public VariableDesignation getVariableDesignationByKeys(PRThread aThread, String aClassName, String aPropertyName)
  {
    return getVariableDesignationByKeys(aThread, aClassName, aPropertyName, false);
  }

  /**
   * Returns the first variable whose property name matches and whose class is the resolved class
   * or a descendant of the class passed in; with aMustBeTarget, non-target variables are skipped.
   * The search follows HashMap order, so if several match, which one is returned is not defined.
   * Returns null when none match or when aClassName has no class info.
   */
  public VariableDesignation getVariableDesignationByKeys(PRThread aThread, String aClassName, String aPropertyName, boolean aMustBeTarget)
  {
    String propertyClass = aClassName;
    String propertyName = aPropertyName;
    ClassInfo ciRequested = aThread.getDictionary().getClassInfo(propertyClass);

    // A dotted name is walked segment by segment, moving into the embedded page class at each
    // page-type property. Example: class A with "Order.Total", where Order is a page of class B,
    // ends with class B and property "Total".
    if (propertyName.indexOf(".") >= 0)
    {
      StringTokenizer st = new StringTokenizer(propertyName, ".");
      while (st.hasMoreTokens())
      {
        propertyName = st.nextToken();
        ClassInfo ci = aThread.getDictionary().getClassInfo(propertyClass);
        if (ci != null)
        {
          ImmutablePropertyInfo pi = ((ClassInfoImpl)ci).getImmutablePropertyInfo(propertyName, true);
          // A segment that is unknown or not a page, page group or page list leaves the current
          // class unchanged, so later segments are looked up on the same class.
          if ((pi != null) && (
            (pi.isModePage()) || 
            (pi.isModePageGroup()) || 
            (pi.isModePageList())))
          {
            propertyClass = pi.getEmbeddedPageClass();
          }
        }
      }
    }
    if (propertyName.startsWith(".")) {
      propertyName = propertyName.substring(1);
    }

    Iterator i = this.mVariableDesignations.values().iterator();
    while (i.hasNext())
    {
      VariableDesignation vd = (VariableDesignation)i.next();
      // The ancestor test uses the class originally asked for, not the class reached by the walk.
      if ((vd.getPropertyName().equals(propertyName)) && 
        (ciRequested != null) && 
        ((propertyClass.equals(vd.getClassName())) || 
        (ciRequested.isAncestorOf(vd.getClassName()))))
      {
        if ((aMustBeTarget) && 
          (!vd.isTarget())) continue;
        return vd;
      }

    }

    return null;
  }

  public Map getVariableDesignations()
  {
    return this.mVariableDesignations;
  }

  Map getChainingRuleDesignations()
  {
    return this.mRuleDesignations;
  }

  public int getNumberOfChainingRuleDesignations()
  {
    return this.mRuleDesignations.size();
  }

  /**
   * The rule is located by the string form of a key map built from the page's class, class name,
   * target property and page context. The page's instance key is removed first, even when no rule
   * matches and the method returns early.
   */
  public void removeChainingRuleDesignation(ClipboardPage aPage)
  {
    String handle = aPage.getString("pzInsKey");
    this.mInstanceKeys.remove(handle);

    StringMap newKeys = new HashStringMap();
    newKeys.putString("pxObjClass", aPage.getClassName());
    newKeys.putString("pyClassName", aPage.getString("pyClassName"));
    newKeys.putString("pyTargetProperty", aPage.getString("pyTargetProperty"));
    newKeys.putString("pyPageContext", aPage.getString("pyPageContext"));

    ChainingRuleDesignation thisRule = (ChainingRuleDesignation)this.mRuleDesignations.get(newKeys.toString());
    if (thisRule == null) {
      return;
    }

    this.mRuleDesignations.remove(newKeys.toString());
    if (this.mVariableDesignations.size() > 0) {
      // Works on an array copy of the variables; the size check above guarantees at least one
      // element.
      VariableDesignation[] vdArray = (VariableDesignation[])this.mVariableDesignations.values().toArray(new VariableDesignation[1]);
      for (int i = 0; i < vdArray.length; i++) {
        VariableDesignation vd = vdArray[i];
        ListOfObject computeRules = vd.getRulesThatCompute();
        // Only the first entry whose activity keys equal the built keys is removed from each list;
        // the break also stops the index loop from running over a list that has just shrunk.
        for (int cr = 0; cr < computeRules.elementSize; cr++) {
          ChainingRuleDesignation crd = (ChainingRuleDesignation)computeRules.get(cr);
          StringMap crdKeys = crd.mActivityKeys;
          if (crdKeys.equals(newKeys)) {
            computeRules.remove(crd);
            break;
          }
        }
        ListOfObject usingRules = vd.getRulesThatUse();
        for (int ur = 0; ur < usingRules.elementSize; ur++) {
          ChainingRuleDesignation crd = (ChainingRuleDesignation)usingRules.get(ur);
          StringMap crdKeys = crd.mActivityKeys;
          if (crdKeys.equals(newKeys)) {
            usingRules.remove(crd);
            break;
          }
        }
      }
    }
  }

  /**
   * A key that is already present is only logged, so a rule's inputs and outputs are fixed by the
   * first call for that key. A new rule is registered before its variables, and each input and
   * output is linked to the rule in both directions.
   */
  public void addChainingRuleDesignation(PRThread aThread, ParameterPage aSettings, Set inputSet, Set outputSet)
  {
    String chainingRuleKey = aSettings.getString("chainingRuleKey");

    if (this.mRuleDesignations.containsKey(chainingRuleKey)) {
      if (oLog.isDebugEnabled())
        oLog.debug("Chaining rule already exists in network: " + aSettings.getString("chainingRuleKey"));
    }
    else
    {
      addInstanceKey(chainingRuleKey);
      if (oLog.isDebugEnabled())
        oLog.debug(" - Adding chain rule: " + aSettings.getString("chainingRuleKey"));
      ChainingRuleDesignation rule = makeChainingRuleDesignation(aSettings);

      Iterator inputs = inputSet.iterator();
      while (inputs.hasNext()) {
        StringMap varData = (StringMap)inputs.next();
        String varKey = varData.getString("designatedPropertyPath");
        String varClass = varData.getString("designatedClass");
        String varProperty = varData.getString("designatedProperty");
        String propertyCopy = varData.getString("propertyCopy");
        String fullVarPath = varData.getString("fullDesignatedPropertyPath");

        collectInstanceKey(aThread, varData);
        // autoTarget only takes effect when this call creates the variable; an existing variable
        // keeps its own setting.
        boolean autoTarget = StringUtils.interpretBoolean(varData.getString("autoTarget"));

        if (oLog.isDebugEnabled()) {
          StringBuffer dbg = new StringBuffer("Dependency Net - Adding input variable: ");
          dbg.append(varKey).append(" [").append(autoTarget).append("]");
          oLog.debug(dbg.toString());
        }

        // Inputs pass mode 'i', so linking an input never changes an existing variable's
        // evaluation mode.
        VariableDesignation var = getOrMakeVariableDesignation(aThread, varKey, varClass, varProperty, fullVarPath, autoTarget, 'i');
        rule.addInputVariable(var);
        // A non-empty "propertyCopy" is recorded on the rule against this variable's property path
        // reference.
        if ((propertyCopy != null) && (propertyCopy.length() > 0)) {
          rule.addPropertyCopy(var.getPropertyPathReference(), propertyCopy);
        }

        var.addRuleThatUses(rule);
      }

      Iterator outputs = outputSet.iterator();
      while (outputs.hasNext()) {
        StringMap varData = (StringMap)outputs.next();
        String varKey = varData.getString("designatedPropertyPath");
        String varClass = varData.getString("designatedClass");
        String varProperty = varData.getString("designatedProperty");
        String fullVarPath = varData.getString("fullDesignatedPropertyPath");
        // Only the first character of the mode string is used; a missing or empty value falls back
        // to 'i'.
        String chainingEvaluationModeString = (String)varData.get("chainingEvaluationMode");
        char chainingEvaluationMode;
        if ((chainingEvaluationModeString == null) || (chainingEvaluationModeString.length() < 1))
          chainingEvaluationMode = 'i';
        else {
          chainingEvaluationMode = chainingEvaluationModeString.charAt(0);
        }
        collectInstanceKey(aThread, varData);
        if (oLog.isDebugEnabled()) {
          StringBuffer dbg = new StringBuffer("Dependency Net - Adding output variable: ");
          dbg.append(varKey).append(", evaluation mode: ").append(VariableDescription.chainingEvaluationModeToString(chainingEvaluationMode));
          oLog.debug(dbg.toString());
        }

        // Outputs are created with autoTarget off, and a non-'i' mode here replaces the mode of an
        // existing variable.
        VariableDesignation var = getOrMakeVariableDesignation(aThread, varKey, varClass, varProperty, fullVarPath, false, chainingEvaluationMode);
        rule.addOutputVariable(var);

        var.addRuleThatComputes(rule);
      }
    }
  }

  /**
   * The property definition is read from the dictionary of ThreadContainer.get(). If none is
   * found, "class.property" is recorded instead, e.g. class A and property B give "A.B".
   */
  private void collectInstanceKey(PRThread aThread, StringMap aMap) {
    String className = aMap.getString("designatedClass");
    String propertyName = aMap.getString("designatedProperty");
    ClipboardPage propPage = ((DictionaryImpl)ThreadContainer.get().getDictionary()).getPropertyDefinition(className, propertyName);

    if (propPage != null)
      addInstanceKey(propPage.getString("pzInsKey"));
    else
      addInstanceKey(new StringBuilder().append(className).append(".").append(propertyName).toString());
  }

  /**
   * Resolves the class by name for the logger above and turns a missing class into
   * NoClassDefFoundError.
   */
  static Class class$(String s)
  {
    try {
      return Class.forName(s);
    } catch (ClassNotFoundException localClassNotFoundException) {
      throw new NoClassDefFoundError(localClassNotFoundException.getMessage());
    }
  }
}
