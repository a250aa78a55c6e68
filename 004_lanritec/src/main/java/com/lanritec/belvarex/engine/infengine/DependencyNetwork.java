/*
 * Builds the dependency network that links chaining rule designations, keyed by their chaining
 * rule key, to variable designations, keyed by designated property path.
 * addChainingRuleDesignation registers a rule and then, for each input and output entry, fetches
 * or creates the variable designation and links rule and variable in both directions, recording
 * instance keys as it goes. removeChainingRuleDesignation rebuilds the rule's key from a clipboard
 * page and removes the rule from the rule map and from every variable's computing and using lists.
 * getVariableDesignationByKeys follows a dotted property path through embedded page classes and
 * then scans the variables for a match. clone copies the maps but shares the designation objects
 * themselves.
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

/**
 * Dependency network of chaining rules and their input and output variables.
 */
public class DependencyNetwork extends BasicDependencyNetwork implements INetworkContext
{
  protected static final LogHelper oLog;
  static {oLog = new LogHelper(DependencyNetwork.sDependencyNetworkClass == null ? (DependencyNetwork.sDependencyNetworkClass = classForName("com.lanritec.belvarex.engine.infengine.DependencyNetwork")) : DependencyNetwork.sDependencyNetworkClass);}
  public static final String   COPYRIGHT = "Copyright (c) 2003  Example Software Ltd.";
  public static final String   VERSION = ModuleVersion.register("$Id: DependencyNetwork.java,v 1.46 2007/02/26 13:36:08 devuser Exp $");
  
  /**
   * Maps the designated property path to its VariableDesignationImpl; each key holds at most one
   * designation, shared by every rule that reads or writes it.
   */
  private   Map mVariableDesignations;

  private Map mMetaData;
  
  public DependencyNetwork(String topClass, int aFlavor)
  {
    super(topClass, aFlavor);

    mVariableDesignations = new HashMap();
  }
  
  public Map getMetaData()
  {
    return mMetaData;
  }
  
  public void setMetaData(Map aMetaData)
  {
    mMetaData = aMetaData;
  }

  public Object clone()
  {
    // The new maps hold the same designation objects, so changing a rule or variable through the
    // clone also changes it here; metadata is not copied and stays null in the clone.
    DependencyNetwork newDn = new DependencyNetwork(mTopLevelClass, mFlavor);

    newDn.mRuleDesignations = new HashMap(mRuleDesignations);
    newDn.mScope = mScope;
    newDn.mVariableDesignations = new HashMap(mVariableDesignations);

    newDn.mFlavor = mFlavor;
    newDn.mTopLevelClass = mTopLevelClass;

    newDn.mInstanceKeys.addAll(mInstanceKeys);
    
    return newDn;
  }

  /** Create a new ChainingRuleDesignation object.
   * 
   * @return the new ChainingRuleDesignation object.
   */
  private ChainingRuleDesignation makeChainingRuleDesignation(ParameterPage aSettings)
  {
    ChainingRuleDesignation ruleDes = new ChainingRuleDesignation(aSettings);
            
    // Overwrites any rule already stored under the same key; addChainingRuleDesignation checks for
    // that key first.
    mRuleDesignations.put(aSettings.getString("chainingRuleKey"), ruleDes);

    return ruleDes;
  }
  
  private VariableDesignationImpl getOrMakeVariableDesignation
                                (PRThread aThread, String varKey, String className, String propertyName,
                                 String fullPropertyPath, boolean autoTarget, char aEvaluationMode,
                                 String aUnmodifiedPath)
  {
    VariableDesignationImpl var;
    
    // For an existing designation, autoTarget and the full path from later callers are ignored, so
    // the first caller's values are kept.
    if (mVariableDesignations.containsKey(varKey) )
      {
      var = (VariableDesignationImpl)mVariableDesignations.get(varKey);
      // Inputs always pass 'i', so only an output with an explicit mode can change the mode of an
      // existing designation.
      if (aEvaluationMode != 'i')
      {
        var.setEvaluationMode(aEvaluationMode);
      }
      }
    else 
      {
      var = new VariableDesignationImpl(aThread, varKey, className, propertyName, mFlavor, mScope, aEvaluationMode, aUnmodifiedPath);
      var.setAutoTarget(autoTarget);
      
      // An empty or missing full path falls back to the key itself.
      if ((fullPropertyPath == null) || (fullPropertyPath.length() == 0))
      {
        fullPropertyPath = varKey;
      }
      var.setFullPropertyPath(fullPropertyPath);
      
      mVariableDesignations.put(varKey, var);
      
      // Add this class to the list of classes that must be watched for variable designations
      InferenceEngine.addClassToVariableDesignationList(className);
      }
    return var;
  }
  
  public IVariableDesignation getVariableDesignation(String varKey)
  {
    return (IVariableDesignation)mVariableDesignations.get(varKey);
  }

  public VariableDesignationImpl getVariableDesignationByKeys(PRThread aThread, String aClassName, String aPropertyName)
  {
    return getVariableDesignationByKeys(aThread, aClassName, aPropertyName, false);
  }
  
  /**
   * Search for the variable designation with the specified class and
   * property names. The property name can contain ".", in which
   * case the last part of the name is searched for in the context
   * of the preceeding fully-qualified property path.
   *
   * @param aClassName the class name for which the variable may
   *        be designated
   * @param aPropertyName the property name or path; may not be null
   * @param aMustBeTarget when true, only target designations match
   */
  public VariableDesignationImpl getVariableDesignationByKeys (PRThread aThread, 
                                                               String   aClassName, 
                                                               String   aPropertyName,
                                                               boolean  aMustBeTarget)
  {
    String		  propertyClass;
    String		  propertyName;
  
    propertyClass = aClassName;
    propertyName  = aPropertyName;
    
    // Class info of the originally requested class; it is used for the ancestor test below, even
    // after a dotted path has moved the search to an embedded class.
    ClassInfo ciRequested = aThread.getDictionary().getClassInfo(propertyClass);

    // Property path through embedded pages
    if (propertyName.indexOf(".") >= 0) 
    {
      // Loop through .-connected chain of properties until we get the actual property
      StringTokenizer st = new StringTokenizer(propertyName,".");
      // Each token that is a page, page group or page list property moves the lookup to its
      // embedded class; for example "Address.City" on class A ends with name "City" on Address's
      // embedded class, or on A's class if "Address" is not a page property. A last token that is
      // itself a page property still switches the class.
      while (st.hasMoreTokens()) 
      {
        propertyName = st.nextToken();
        ClassInfo ci = aThread.getDictionary().getClassInfo(propertyClass);
        if (ci != null)
        {
          ImmutablePropertyInfo pi = ((ClassInfoImpl)ci).getImmutablePropertyInfo(propertyName, true);
          if (pi != null && 
              (pi.isModePage() || pi.isModePageGroup() || pi.isModePageList())) 
          {
            propertyClass = pi.getEmbeddedPageClass();
          }
        }
      }
    }

    if (propertyName.startsWith("."))
    {
      propertyName = propertyName.substring(1);
    }
    
    // Loop through all VDs to see if anyone matches by property name on the right class, and is a target property if required
    Iterator i = mVariableDesignations.values().iterator();
    // Returns the first match in HashMap iteration order, which is unspecified, so with several
    // matches the one returned is not fixed. If the requested class is unknown, nothing matches
    // and the result is null.
    while (i.hasNext())
    {
      VariableDesignationImpl vd = (VariableDesignationImpl)i.next();
      if (vd.getPropertyName().equals(propertyName))
      {
        if ((ciRequested != null) &&
            (
              propertyClass.equals(vd.getClassName())
              ||
              ciRequested.isAncestorOf(vd.getClassName())
             )
           )
        {
          if (!aMustBeTarget || vd.isTarget())
          {
            return vd;
          }
        }
      }
    }

    return null;
  }

  public Map getVariableDesignations()
  {
    return mVariableDesignations;
  }
  
  Map getChainingRuleDesignations()
  {
    return mRuleDesignations;
  }
  
  public int getNumberOfChainingRuleDesignations()
  {
    return mRuleDesignations.size();
  }
  
  public void removeChainingRuleDesignation(ClipboardPage aPage)
  {
    String handle = aPage.getString("pzInsKey");
    // The instance key is removed before the rule lookup, so it is dropped even when no matching
    // rule is found.
    mInstanceKeys.remove(handle);

    StringMap newKeys = new HashStringMap();
    newKeys.putString("pxObjClass", aPage.getClassName());
    newKeys.putString("pyClassName", aPage.getString("pyClassName"));
    newKeys.putString("pyTargetProperty", aPage.getString("pyTargetProperty"));
    newKeys.putString("pyPageContext", aPage.getString("pyPageContext"));

    // Lookup works only if the string form of these four keys equals the chaining rule key the
    // rule was stored under when it was added.
    ChainingRuleDesignation thisRule = (ChainingRuleDesignation) mRuleDesignations.get(newKeys.toString());
    
    if (thisRule == null)
    {
      return;
    }

    mRuleDesignations.remove(newKeys.toString());
    
    // now loop through and remove the chaining rule designation from the inputs and outputs
    if (mVariableDesignations.size() > 0)
    {
      IVariableDesignation[] vdArray = (IVariableDesignation[])(mVariableDesignations.values().toArray(new IVariableDesignation[1]));
      for (int i = 0; i < vdArray.length; ++i)
      {
        IVariableDesignation vd = vdArray[i];
        
        // remove from computers if found
        ListOfObject computeRules = vd.getRulesThatCompute();
        // Stops after the first match, so removing inside the loop does not skip elements; at most
        // one copy of the rule leaves each list.
        for (int cr = 0; cr < computeRules.elementSize; cr++)
        {
          ChainingRuleDesignation crd = (ChainingRuleDesignation) computeRules.get(cr);
          StringMap crdKeys = crd.mActivityKeys;
          if (crdKeys.equals(newKeys))
          {
            computeRules.remove(crd);
            break;
          }
        }

        // remove from users if found
        ListOfObject usingRules = vd.getRulesThatUse();
        for (int ur = 0; ur < usingRules.elementSize; ur++)
        {
          ChainingRuleDesignation crd = (ChainingRuleDesignation) usingRules.get(ur);
          StringMap crdKeys = crd.mActivityKeys;
          if (crdKeys.equals(newKeys))
          {
            usingRules.remove(crd);
            break;
          }
        }
      }
    }
  }
  
  public void addChainingRuleDesignation(PRThread aThread, ParameterPage aSettings, Set inputSet, Set outputSet)
  {
    String chainingRuleKey = aSettings.getString("chainingRuleKey");
    
    // A rule already in the network is left untouched, and its new inputs and outputs are ignored.
    if (mRuleDesignations.containsKey(chainingRuleKey))
    {
      if (oLog.isDebugEnabled()) 
      {
        oLog.debug("Chaining rule already exists in network: " + aSettings.getString("chainingRuleKey"));
      }
      return;
    }

    addInstanceKey(chainingRuleKey);

    if (oLog.isDebugEnabled()) 
    {
      oLog.debug(" - Adding chain rule: " + aSettings.getString("chainingRuleKey"));
    }
    
    ChainingRuleDesignation rule = makeChainingRuleDesignation(aSettings);
      
    // ***** Add input variables
    
    Iterator inputs = inputSet.iterator();
      
    while (inputs.hasNext())
    {
      StringMap varData      = (StringMap) inputs.next();
      String      varKey      = varData.getString("designatedPropertyPath");
      String      varClass    = varData.getString("designatedClass");
      String      varProperty = varData.getString("designatedProperty");
      String      propertyCopy= varData.getString("propertyCopy");
      String      fullVarPath = varData.getString("fullDesignatedPropertyPath");
      String 	    sUnmodifiedPath = varData.getString("unmodifiedPath");
      
      // Collect up this instance key for later use
      collectInstanceKey(aThread, varData);
      
      // autoTarget is taken only from input entries; outputs always pass false.
      boolean autoTarget = StringUtils.interpretBoolean(varData.getString("autoTarget"));
            
      if (oLog.isDebugEnabled()) 
      {
        oLog.debug("Dependency Net - Adding input variable: " + varKey + " [" + autoTarget + "]");
      }
      
      VariableDesignationImpl var = getOrMakeVariableDesignation(
          aThread, varKey, varClass, varProperty, fullVarPath, autoTarget, 'i', sUnmodifiedPath);

      rule.addInputVariable(var);
      // A non-empty propertyCopy tells the rule to copy this input's property path to the named
      // property.
      if ((propertyCopy != null) && (propertyCopy.length() > 0))
      {
        rule.addPropertyCopy(var.getPropertyPathReference(), propertyCopy);
      }
      // Linking in both directions lets the rule find its inputs and the variable find the rules
      // that read it.
      var.addRuleThatUses(rule);
    }
      
    // ***** Add output variables
      
    Iterator outputs = outputSet.iterator();
      
    while (outputs.hasNext())
    {
      StringMap varData      = (StringMap) outputs.next();
      String      varKey      = varData.getString("designatedPropertyPath");
      String      varClass    = varData.getString("designatedClass");
      String      varProperty = varData.getString("designatedProperty");
      String      fullVarPath = varData.getString("fullDesignatedPropertyPath");
      String 	    sUnmodifiedPath = varData.getString("unmodifiedPath");
      String chainingEvaluationModeString = (String) varData.get("chainingEvaluationMode");
      char chainingEvaluationMode;
      // A missing or empty mode becomes 'i', which keeps the mode of an existing designation;
      // otherwise only the first character counts.
      if (chainingEvaluationModeString == null || chainingEvaluationModeString.length() < 1)
      {
    	  chainingEvaluationMode = 'i';
      }
      else
      {
      chainingEvaluationMode = chainingEvaluationModeString.charAt(0);
      }
      // Collect up this instance key for later use
      collectInstanceKey(aThread, varData);

      if (oLog.isDebugEnabled())
      {
          oLog.debug("Dependency Net - Adding output variable: " + varKey + ", evaluation mode: " + VariableDescription.chainingEvaluationModeToString(chainingEvaluationMode));
      }
      VariableDesignationImpl var = getOrMakeVariableDesignation(aThread, varKey, varClass, varProperty, fullVarPath, false, chainingEvaluationMode, sUnmodifiedPath);
      rule.addOutputVariable(var);
      // Marks this rule as a producer of the variable, the counterpart of the user link added for
      // inputs.
      var.addRuleThatComputes(rule);
    }
  }

  private void collectInstanceKey(PRThread aThread, StringMap aMap)
  {
    String className = aMap.getString("designatedClass");
    String propertyName = aMap.getString("designatedProperty");
    
    // The dictionary comes from the thread held by ThreadContainer, not from the aThread argument.
    ClipboardPage propPage = ((DictionaryImpl) ThreadContainer.get().getDictionary()).getPropertyDefinition(className, propertyName);
    
    if (propPage != null)
    {
      addInstanceKey(propPage.getString("pzInsKey"));
    }
    else
    {
      // Without a property definition the key becomes class and property joined by a dot, for
      // example "X.Y".
      addInstanceKey(className + "." + propertyName);
    }
  }
  
  /**
   * Loads a class by name, reporting a missing class as NoClassDefFoundError.
   */
  static Class classForName( String aClassName )
  {
    try { return Class.forName( aClassName ); }
    catch( java.lang.ClassNotFoundException e ) { throw new NoClassDefFoundError( e.getMessage()); }
  }

  /**
   * Cache for the class object used when creating the logger; filled on first use by the static
   * initializer.
   */
  static java.lang.Class sDependencyNetworkClass;
  
}
