package com.lanritec.belvarex.engine.infengine;

import com.lanritec.belvarex.engine.DictionaryName;
import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.context.ProcessingStatusImpl;
import com.lanritec.belvarex.engine.dictionary.ClassInfoImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.CircumstanceResult;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RuleResolutionInformation;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public final class ChainingRuleProcessor
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
  public final static String VERSION = ModuleVersion.register("$Id: ChainingRuleProcessor.java,v 1.42 2006/06/14 15:10:22 devuser Exp $");

  static Class loggerClass;
  /**
   * loggerClass is still null when this initializer runs, so loadClass resolves this class by name
   * and caches it in loggerClass before the LogHelper is built; if the name cannot be resolved,
   * class initialization fails with NoClassDefFoundError.
   */
  private static final LogHelper oLog = new LogHelper(loggerClass == null ? (loggerClass = loadClass("com.lanritec.belvarex.engine.infengine.ChainingRuleProcessor")) : loggerClass);

  /**
   * Process constraint rules
   * (aRulePage -> aDepNet, aThread)
   *  
   */
  static void processConstraintRulePage(ClipboardPage aRulePage, DependencyNetwork aDepNet, PRThread aThread)
  {
    // Get expressions page list
    ClipboardProperty expressionsPageList = aRulePage.getProperty("pyConstraintList");
    // Each element of pyConstraintList is one constraint row, and each row with an expression is
    // registered as its own designation.
    Iterator expressionsIterator = expressionsPageList.iterator();
    String ruleKey = aRulePage.getString("pzInsKey");
    
    // Row numbers start at 1 and advance for every row, skipped rows included, so formulaRowIndex
    // and the row number in log messages match the row's position in the list.
    int rowIndex = 1;
    // Test each row of the page list
    while (expressionsIterator.hasNext())
    {
      ClipboardProperty expressionRowProperty = (ClipboardProperty)expressionsIterator.next();
      ClipboardPage expressionRowPage = expressionRowProperty.getPageValue();
      
      // A row with a blank expression is skipped with a warning instead of failing the whole rule.
      if (expressionRowPage.getString("pyExpression").length() == 0)
      {
        if(oLog.isWarnEnabled())
          oLog.warn("processConstraintRulePage(): Row is missing expression: " + ruleKey + "; row " + rowIndex);
        
        rowIndex++;
        continue;
      }

      // Get the fully-qualified input change definition
      ClipboardProperty whenChangeProperty = expressionRowPage.getProperty("pyWhenChange");
      // Each row gets a fresh input set; the empty page context and null target set make
      // processChangeProperty treat the rows as inputs, set trackChanges from pyMode, and also
      // merge inputs of rules the rule calls.
      Set inputs = new HashSet();
      if (!processChangeProperty("", whenChangeProperty, inputs, aRulePage, null, aThread, aDepNet))
      {
        oLog.error("Excluding invalid declarative rule from network: " + aRulePage.getString("pzInsKey"));
        // Returning here drops the remaining rows, but rows handled before this one have already
        // been added to the network.
        return;
      }

      ParameterPage settings = new ParameterPage();

      // Flavor codes used throughout this class: 1 expression, 2 constraint, 3 index, 4 on-change,
      // 5 trigger.
      settings.putString("flavor", Integer.toString(2));  // constraint
      settings.putString("ruleKey", ruleKey);
      settings.putString("formulaRowIndex", Integer.toString(rowIndex));
      settings.putString("ruleSet", aRulePage.getString("pyRuleSet"));
      settings.putString("ruleSetVersion", aRulePage.getString("pyRuleSetVersion"));
      settings.putString("rulePurpose", aRulePage.getString("pyPurpose"));
      settings.putString("className", aRulePage.getString("pyClassName"));
      settings.putString("pageContextClass", aRulePage.getString("pyPageContextClass"));

      // Get activity keys which point to the activity associated with the rule
      if (!handleActivityKeys(2, settings, aRulePage, expressionRowPage))
      {
        oLog.error("processConstraintRulePage(): Instance is missing generated activity key: " + ruleKey);
        return;
      }

      // The chaining key is the text form of the activity key map with the row number appended, so
      // rows of one constraint rule register under distinct keys; row 3, for example, ends in "3".
      String chainingRuleKey = settings.get("activityKeys").toString();
      settings.putString("chainingRuleKey", chainingRuleKey.concat(Integer.toString(rowIndex)));
      settings.putString("pageContext", aRulePage.getString("pyPageContext"));
      settings.putString("ruleEvaluationMethod", String.valueOf('n'));

      // Constraints contribute no outputs, so an empty set is passed as the output side.
      aDepNet.addChainingRuleDesignation(aThread, settings, inputs, new HashSet());
      rowIndex++;
    }
  }

  /**
   * Process onchange rules
   * (aRulePage -> aDepNet, aThread)
   *  
   */
  static void processOnChangeRulePage(ClipboardPage aRulePage, DependencyNetwork aDepNet, PRThread aThread)
  {
    String ruleKey = aRulePage.getString("pzInsKey");
    // The page context is optional here: an absent property yields null, which is replaced by an
    // empty prefix.
    String pageContext = aRulePage.getStringIfPresent("pyPageContext");
    if (pageContext == null)
      pageContext = ""; // Page context is optional
    
    ClipboardProperty expressionsPageList = aRulePage.getProperty("pyOnChanges");
    Iterator expressionsIterator = expressionsPageList.iterator();
    String pyClassName = aRulePage.getString("pyClassName");
    // The rule's own class is the starting point from which each watched property path is resolved
    // in getDesignatedClass.
    ClassInfo ci = aThread.getDictionary().getClassInfo(pyClassName);

    Set outputs = new HashSet();  // onChange only has inputs
    Set inputs = new HashSet();
    
    int rowIndex = 1;
    // Test each row of the page list
    while (expressionsIterator.hasNext())
    {
      ClipboardProperty expressionRowProperty = (ClipboardProperty)expressionsIterator.next();
      ClipboardPage expressionRowPage = expressionRowProperty.getPageValue();

      // Get the fully-qualified input property
      String designatedPropertyPath = expressionRowPage.getString("pyOnChangeProperty");
      // Blank rows are not fatal; they only produce a warning naming the row.
      if (designatedPropertyPath.length() > 0)
      {
        // A reference without a leading dot may not contain a dot further on: "City" and
        // ".Address.City" pass, "Address.City" is rejected and the whole rule is dropped.
        if(! designatedPropertyPath.startsWith(".") && designatedPropertyPath.indexOf(".") > 0)
        {
          oLog.error("processOnChangeRulePage(): Invalid property reference: "+designatedPropertyPath);
          oLog.error("Excluding invalid declarative rule from network: " + aRulePage.getString("pzInsKey"));
          return;
        }
        // With page context ".Customer" and row ".City" the path becomes ".Customer.City"; the
        // last property name and the class holding it are then derived from that full path.
        designatedPropertyPath = pageContext+designatedPropertyPath;    // prepend page context
        String designatedProperty = PropertyReference.getLastProperty(designatedPropertyPath);
        String designatedClass = getDesignatedClass(aThread, ci, designatedPropertyPath);
        if (designatedClass == null)
        {
          oLog.error("processOnChangeRulePage(): Unable to determine class information for property "+designatedPropertyPath);
          oLog.error("Excluding invalid declarative rule from network: " + aRulePage.getString("pzInsKey"));
          return;
        }

        if (oLog.isDebugEnabled())
          oLog.debug("Read input var des: " + " " + designatedPropertyPath + " [" + designatedClass + "]");

        StringMap varDesData = new HashStringMap();
        varDesData.putString("designatedClass", designatedClass);
        varDesData.putString("designatedProperty", designatedProperty);
        varDesData.putString("designatedPropertyPath", designatedPropertyPath);
        // All rows feed one shared input set, so an on-change rule registers a single designation
        // however many properties it watches.
        inputs.add(varDesData);
      }
      else
        if(oLog.isWarnEnabled())
          oLog.warn("The Rule-Declare-OnChange instance "+ aRulePage.getString("pyClassName")+"."+
                  aRulePage.getString("pyPurpose") + " contains a blank \"property to watch\" in row " + rowIndex);
      rowIndex++;
    }

    // Examine rules called by this rule
    if (! examineRuleReferences(pageContext, aRulePage, aThread, aDepNet, inputs, null, 'i'))
    {
      oLog.error("Excluding invalid declarative rule from network: " + aRulePage.getString("pzInsKey"));
      return;
    }

    ParameterPage settings = new ParameterPage();

    settings.putString("flavor", Integer.toString(4));  // onchange
    settings.putString("ruleKey", ruleKey);
    // The rule is registered once, so its row index is fixed at 1.
    settings.putString("formulaRowIndex", "1");
    settings.putString("ruleSet", aRulePage.getString("pyRuleSet"));
    settings.putString("ruleSetVersion", aRulePage.getString("pyRuleSetVersion"));
    settings.putString("rulePurpose", aRulePage.getString("pyPurpose"));
    settings.putString("className", aRulePage.getString("pyClassName"));

    // Get activity keys which point to the activity associated with the rule
    settings.put("activityKeys", handleOnChangeActivityKeys(aRulePage, "pyActivityName"));
    settings.put("elseActivityKeys", handleOnChangeActivityKeys(aRulePage, "pyElseActivityName"));
    
    // Activity Parameters
    settings.put("activityCallParams", handleOnChangeActivityParams(aRulePage, "pyActivityCallParams"));
    settings.put("elseActivityCallParams", handleOnChangeActivityParams(aRulePage, "pyElseActivityCallParams"));
    
    settings.putString("chainingRuleKey", ruleKey);
    settings.putString("pageContext", pageContext);
    settings.putString("ruleEvaluationMethod", String.valueOf('n'));

    // Add FUA-level "when" condition
    settings.put("whenRuleKeys", buildWhenKeys(4, aRulePage));
    
    aDepNet.addChainingRuleDesignation(aThread, settings, inputs, outputs);
  }

  /**
   * Copies the string-valued entries of the embedded page named by aPropertyName into a map of
   * activity call parameters; an absent page gives an empty map.
   */
  private static StringMap handleOnChangeActivityParams(ClipboardPage aRulePage, String aPropertyName)
  {
    StringMap params = new HashStringMap();

    ClipboardProperty paramProp = aRulePage.getIfPresent(aPropertyName);
    if(paramProp != null)
    {
      ClipboardPage paramPage = paramProp.getPageValue();
      Set propSet = paramPage.keySet();
      Iterator propIter = propSet.iterator();
      while(propIter.hasNext())
      {
        String key = (String)propIter.next();
        // Null keys and the pyTempPlaceHolder entry are not parameters and are passed over.
        if(key == null || key.equals("pyTempPlaceHolder"))
          continue;
 
        // Only mode 's' values are copied; any other mode is logged as an error and left out, so
        // the activity is called without that parameter.
        if(paramPage.getMode(key) == 's')
        {
          String value = paramPage.getString(key);
          params.putString(key,  value);
        }
        else
          oLog.error("OnChange rule '"+aRulePage.getString("pzInsKey")+"' has non-String activity parameter: "+key);
        
      }

      if (oLog.isDebugEnabled())
        oLog.debug("processOnChangeRulePage(): Using " + aPropertyName + " params = " + params.toString());
    }

    return params;
  }
  
  /**
   * Builds the key of the activity named by aPropertyName: its name, the activity rule class, and
   * the class it is looked up in. A missing or blank name returns an empty map.
   */
  private static StringMap handleOnChangeActivityKeys(ClipboardPage aRulePage, String aPropertyName)
  {
    StringMap activityKeys = new HashStringMap();

    String activityName = aRulePage.getStringIfPresent(aPropertyName);
    if (activityName != null && activityName.length() != 0)
    {
      activityKeys.putString("pyActivityName", activityName);
      activityKeys.putString("pxObjClass", "Rule-Obj-Activity");
      // pyPageContextClass is preferred; when it is blank the rule's own class is used.
      String activityClass = aRulePage.getString("pyPageContextClass");
      if (activityClass.length() == 0)
        activityClass = aRulePage.getString("pyClassName");      // defaults to cover case where page context is blank
      activityKeys.putString("pyClassName", activityClass);

      if (oLog.isDebugEnabled())
        oLog.debug("processOnChangeRulePage(): Using " + aPropertyName + " keys = " + activityKeys.toString());
    }

    return(activityKeys);
  }
  
  /**
   * Picks the when-condition property for flavor 4, 5 or 3 and, if the rule fills it in, returns
   * keys naming the rule itself by object class, class name and purpose. A blank condition returns
   * null; any other flavor throws InvalidParameterException.
   */
  static StringMap buildWhenKeys(int aFlavor, ClipboardPage aRulePage)
  {
    StringMap whenKeys = null;
    String whenProperty = null; 

    // Add FUA-level "when" condition
    switch (aFlavor)
    {
      case 4:   // onchange
        whenProperty = "pyOnChangeWhen";
        break;
      case 5:   // trigger
        whenProperty = "pyTriggerWhen";   // NOTE THAT THIS DIFFERS FROM "OnChangeWhen"
        break;
      case 3:   // index
        whenProperty = "pyIndexWhen";   
        break;
      default:
        throw new InvalidParameterException("aFlavor: " + aFlavor, "InferenceEngine", "buildWhenKeys", "Unrecognized declarative rule type");
    }

    // A blank when-condition leaves whenKeys null, which is what callers store when no condition
    // applies.
    if (aRulePage.getString(whenProperty).length() > 0)
    {
      whenKeys = new HashStringMap();
      whenKeys.putString("pxObjClass", aRulePage.getClassName());
      whenKeys.putString("pyClassName", aRulePage.getString("pyClassName"));
      whenKeys.putString("pyPurpose", aRulePage.getString("pyPurpose"));
    }
    if (oLog.isDebugEnabled())
      oLog.debug("buildWhenKeys(): Using FUA " + "when" + " keys = " + (whenKeys == null ? "[none]" : whenKeys.toString()));
    
    return(whenKeys);
  }

  /**
   * Process trigger rules
   * (aRulePage -> aDepNet, aIaNet, aThread)
   *  
   */
  static void processTriggerRulePage(ClipboardPage aRulePage, DependencyNetwork aDepNet, InstanceActionNetwork aIaNet, PRThread aThread)
  {
    String ruleKey = aRulePage.getString("pzInsKey");
    // Unlike the on-change path, pyPageContext is read with getString here and prepended to every
    // watched path.
    String pageContext = aRulePage.getString("pyPageContext");
    
    ClipboardProperty expressionsPageList = aRulePage.getProperty("pyTriggerProperties");
    Iterator expressionsIterator = expressionsPageList.iterator();
    String pyClassName = aRulePage.getString("pyClassName");

    // Read rule's evaluation type (default to SYNCHRONOUS)
    String evaluate = aRulePage.getString("pyEvaluationBoundary");
    char ruleEvaluationMethod = 'n';
    if (evaluate.equals("ADDTOQUEUE"))
      ruleEvaluationMethod = 'q';
    else
      if (evaluate.equals("QUEUEFORAGENT"))
        ruleEvaluationMethod = 'a';

    Set outputs = new HashSet();  // Trigger only has inputs
    Set inputs = new HashSet();

    // This settings page is shared by the action path and the property path below, so values put
    // here reach whichever registration happens.
    ParameterPage settings = new ParameterPage();

    // Add FUA-level "when" condition
    settings.put("whenRuleKeys", buildWhenKeys(5, aRulePage));

    settings.putString("ruleSet", aRulePage.getString("pyRuleSet"));
    settings.putString("ruleSetVersion", aRulePage.getString("pyRuleSetVersion"));
    settings.putString("rulePurpose", aRulePage.getString("pyPurpose"));
    settings.putString("className", aRulePage.getString("pyClassName"));

    // Create activity keys
    StringMap activityKeys = new HashStringMap();
    activityKeys.putString("pxObjClass", "Rule-Obj-Activity");
    activityKeys.putString("pyClassName", aRulePage.getString("pyClassName"));
    activityKeys.putString("pyActivityName", aRulePage.getString("pyActivityName"));
    settings.put("activityKeys", activityKeys);

    if (oLog.isDebugEnabled())
      oLog.debug("processOnChangeRulePage(): Using activity keys = " + activityKeys.toString());

    // If an action is specified, the TRIGGER is registered for that instance action.
    // The action can be one of SAVED, CREATED, UPDATED, DELETED, NONE, COMMITTED-SAVE, COMMITTED-DELETE 
    ClipboardProperty instanceActionProperty = aRulePage.getIfPresent("pyTriggers(1)");
    String action = null;
    if (instanceActionProperty != null)
    {
      // This is the one row of the action page...get its value
      ClipboardPage expressionRowPage = instanceActionProperty.getPageValue();
      String pyTriggerAction = expressionRowPage.getString("pyTriggerAction");
      // SAVED, CREATED and UPDATED all map to "s", DELETED to "d", COMMITTED-SAVE to "cs" and
      // COMMITTED-DELETE to "cd"; NONE and unknown values give null, so the rule falls through to
      // property watching.
      if (pyTriggerAction.equals("SAVED") || pyTriggerAction.equals("CREATED") || pyTriggerAction.equals("UPDATED"))
        action = "s";
      else
        if (pyTriggerAction.equals("DELETED"))
          action = "d";
        else
          if (pyTriggerAction.equals("NONE"))
            action = null;
          else
            if (pyTriggerAction.equals("COMMITTED-SAVE"))
              action = "cs";
            else
              if (pyTriggerAction.equals("COMMITTED-DELETE"))
                action = "cd";
              else
              {
                oLog.error("Skipping instance action in Rule-Declare-Trigger " + ruleKey + " because of unknown action " + pyTriggerAction);
                action = null;
              }
      if (action != null)
      {
        if (oLog.isDebugEnabled())
          oLog.debug("Read action trigger:  "+((action.equals("s") ? "SAVE" : "DELETE")));

        settings.putString("flavor", Integer.toString(5));  // trigger
        settings.putString("ruleKey", ruleKey);
        settings.putString("formulaRowIndex", "1");
        settings.putString("chainingRuleKey", ruleKey);
        settings.putString("pageContext", aRulePage.getString("pyPageContext"));
        settings.putString("ruleEvaluationMethod", String.valueOf(ruleEvaluationMethod));
        settings.putString("action", action);
        // originalAction keeps the unmapped name, since "s" alone cannot tell SAVED, CREATED and
        // UPDATED apart.
        settings.putString("originalAction", pyTriggerAction);
        // A trigger with an action goes to the instance action network; its property rows are then
        // never read, inputs stays empty and nothing is added to the dependency network.
        aIaNet.addActionRuleDesignation(settings);
      }
    }

    // If no action defined, the TRIGGER watches for a change to the specified property.
    if (action == null) // Drop to this step if no action in progress
    {
      // The rule's class is the starting point for resolving each watched property path.
      ClassInfo ci = aThread.getDictionary().getClassInfo(pyClassName);
      int rowIndex = 1;
      
      // Test each row of the page list
      while (expressionsIterator.hasNext())
      {
        ClipboardProperty expressionRowProperty = (ClipboardProperty) expressionsIterator.next();
        ClipboardPage expressionRowPage = expressionRowProperty.getPageValue();
    
        // Get the fully-qualified input property
        String designatedPropertyPath = expressionRowPage.getString("pyTriggerOnProperty");
        if (designatedPropertyPath.length() > 0)
        {
          // As in the OnChange handler, the check runs before the page context is prepended.
          if(! designatedPropertyPath.startsWith(".") && designatedPropertyPath.indexOf('.') > 0)
          {
            oLog.error("processTriggerRulePage(): Invalid property reference: "+designatedPropertyPath);
            oLog.error("Excluding invalid declarative rule from network: " + aRulePage.getString("pzInsKey"));
            return;
          }

          designatedPropertyPath = pageContext+designatedPropertyPath;  // prepend page context
          String designatedProperty = PropertyReference.getLastProperty(designatedPropertyPath);
          
          String designatedClass = getDesignatedClass(aThread, ci, designatedPropertyPath);
          if (designatedClass == null)
          {
            oLog.error("processTriggerRulePage(): Unable to determine class information for property "+designatedPropertyPath);
            oLog.error("Excluding invalid declarative rule from network: " + aRulePage.getString("pzInsKey"));
            return;
          }
    
          // The property named in pySaveValueProperty is carried with the input as propertyCopy; a
          // blank value is stored as it is.
          String propertyCopy = expressionRowPage.getString("pySaveValueProperty");
    
          if (oLog.isDebugEnabled())
            oLog.debug("Read input var des: " + " " + designatedPropertyPath + " [" + designatedClass + "]");
    
          // Besides class, property and path, trigger inputs carry propertyCopy, which on-change
          // inputs do not.
          StringMap varDesData = new HashStringMap();
          varDesData.putString("designatedClass", designatedClass);
          varDesData.putString("designatedProperty", designatedProperty);
          varDesData.putString("designatedPropertyPath", designatedPropertyPath);
          varDesData.putString("propertyCopy", propertyCopy);
          inputs.add(varDesData);
        }
        rowIndex++;
      }
    }

    // Blank rows add nothing, so a trigger with no filled property rows, or one registered for an
    // action, is not added to the dependency network.
    if (inputs.size() > 0)
    {
      settings.putString("flavor", Integer.toString(5));  // trigger
      settings.putString("ruleKey", ruleKey);
      settings.putString("formulaRowIndex", "1");
      settings.putString("ruleSet", aRulePage.getString("pyRuleSet"));
      settings.putString("ruleSetVersion", aRulePage.getString("pyRuleSetVersion"));
      settings.putString("rulePurpose", aRulePage.getString("pyPurpose"));
      settings.putString("className", aRulePage.getString("pyClassName"));
    
      settings.putString("chainingRuleKey", ruleKey);
      settings.putString("pageContext", pageContext);
      settings.putString("ruleEvaluationMethod", String.valueOf(ruleEvaluationMethod));
  
      // Examine rules called by this rule
      if (! examineRuleReferences(pageContext, aRulePage, aThread, aDepNet, inputs, null, 'i'))
      {
        oLog.error("Excluding invalid declarative rule from network: " + aRulePage.getString("pzInsKey"));
        return;
      }

      aDepNet.addChainingRuleDesignation(aThread, settings, inputs, outputs);
    }
  }

  /**
   * Walks a dotted path segment by segment from the start class, switching to the embedded page
   * class whenever a segment is a Page, PageGroup or PageList property. For ".Customer.City" with
   * Customer a page of class X, the result is X, the class holding City; if the last segment is
   * itself a page property, its embedded class is returned. Returns null, after logging, when a
   * segment has no property definition or its embedded class is unknown.
   */
  private static String getDesignatedClass(PRThread aThread, ClassInfo aStartClassInfo, String aDesignatedPropertyPath)
  {
    // Using "." as the delimiter makes a leading dot produce no empty token, so ".A.B" and "A.B"
    // walk the same segments.
    StringTokenizer st = new StringTokenizer(aDesignatedPropertyPath, ".");
    ClassInfo currentCi = aStartClassInfo;
    while(st.hasMoreTokens())
    {
      String token = st.nextToken();
      // The lookup goes through ClassInfoImpl, so the start class info must be that
      // implementation.
      ImmutablePropertyInfo pi = ((ClassInfoImpl)currentCi).getImmutablePropertyInfo(token, true);
      if(pi == null)
      {
        oLog.error("Chaining rule processor: Unable to find property definition for "+currentCi.getClassName()+aDesignatedPropertyPath);
        return null;
      }
      if(pi.isModePage() || pi.isModePageGroup() || pi.isModePageList())
      {
        currentCi = aThread.getDictionary().getClassInfo(pi.getEmbeddedPageClass());
        if(currentCi == null)
        {
          oLog.error("Chaining rule processor: Unable to find embedded class definition for "+pi.getEmbeddedPageClass());
          return null;
        }
      }
    }
    return currentCi.getClassName();
  }

  /**
   * process expression rules
   * (aRulePage -> aDepNet, aDefinedTargets, aThread)
   *  
   */
  public static void processExpressionsRulePage(ClipboardPage aRulePage, DependencyNetwork aDepNet, Set aDefinedTargets, PRThread aThread)
  {
    String pageContext = aRulePage.getString("pyPageContext"); 
    String ruleKey = aRulePage.getString("pzInsKey");
    // When the page has no pzInsKey, the database handle is used instead; a DatabaseException
    // leaves the key empty and processing continues.
    if (ruleKey.length() == 0)
      try { ruleKey = aThread.getDatabase().getHandle(aRulePage); } catch (DatabaseException ignored){}
    
    if (oLog.isDebugEnabled()) oLog.debug("processExpressionsRulePage(): Processing rule key: " + ruleKey);

    // Create input/output sets
    Set outputs = new HashSet();
    
    // Fetch this rule's output to add to "defined targets"
    ClipboardProperty willChangeProperty = aRulePage.getProperty(".pyWillChange");
    // Outputs are gathered first so the target path is claimed in aDefinedTargets; a false result,
    // such as a target already claimed by an earlier rule, drops the rule without a further log
    // here.
    if (! processChangeProperty(pageContext, willChangeProperty, outputs, aRulePage, aDefinedTargets, aThread, aDepNet))
      return;

    // Generate the set of inputs for the default rule 
    ClipboardProperty whenChangeProperty = aRulePage.getProperty(".pyDefaultExpression.pyWhenChange");
    Set inputs = new HashSet();
    if (!processChangeProperty(pageContext, whenChangeProperty, inputs, aRulePage, null, aThread, aDepNet))
    {
      oLog.error("Excluding invalid declarative rule from network: " + aRulePage.getString("pzInsKey"));
      return;
    }
    
    // Process default expression
    if (aRulePage.getString(".pyDefaultExpression.pyExpression").length() == 0)
    {
      oLog.warn("processExpressionsRulePage(): Instance is missing default expression: " + ruleKey);
      return;
    }

    ParameterPage settings = new ParameterPage();
    
    settings.putString("flavor", Integer.toString(1));  // expression
    settings.putString("ruleKey", ruleKey);
    settings.putString("formulaRowIndex", "0");     // Default rule is row zero
    settings.putString("ruleSet", aRulePage.getString("pyRuleSet"));
    settings.putString("ruleSetVersion", aRulePage.getString("pyRuleSetVersion"));
    settings.putString("rulePurpose", aRulePage.getString("pyPurpose"));
    settings.putString("className", aRulePage.getString("pyClassName"));

    // Get activity keys which point to the activity associated with the rule
    if (!handleActivityKeys(1, settings, aRulePage))
    {
      oLog.error("processExpressionsRulePage(): Instance is missing generated activity key: " + ruleKey);
      return;
    }

    // The chaining key is the text form of the activity key map, which for flavor 1 includes the
    // target property and page context.
    String chainingRuleKey = settings.get("activityKeys").toString();
    settings.putString("chainingRuleKey", chainingRuleKey);
    settings.putString("pageContext", pageContext);
    settings.putString("ruleEvaluationMethod", String.valueOf('n'));

    // Forward chaining applies only when no evaluation mode overrides it
    boolean forwardChain = true;
    String chainingEvaluationModeString = aRulePage.getStringIfPresent("pyMode");
    // The three explicit modes turn forward chaining off; a missing or any other pyMode keeps it
    // on, matching the 'i' mode in processChangeProperty.
    if (chainingEvaluationModeString != null &&
        (chainingEvaluationModeString.equals("MISSINGOREMPTY") || 
         chainingEvaluationModeString.equals("MISSING") || 
         chainingEvaluationModeString.equals("ALWAYS")))
    {
      forwardChain = false;
    }
    settings.putString("forwardChain", forwardChain ? "true" : "false");
    // targetProperty comes from pyTargetProperty, the same value also placed in the activity keys.
    settings.putString("targetProperty", aRulePage.getString("pyTargetProperty"));

    // Add my inputs and outputs to the dependency network
    aDepNet.addChainingRuleDesignation(aThread, settings, inputs, outputs);

  }
  
  /**
   * Convenience overload for rules whose keys come only from the rule page.
   */
  private static boolean handleActivityKeys(int aFlavor, ParameterPage aSettings, ClipboardPage aRulePage)
  {
    return handleActivityKeys( aFlavor, aSettings, aRulePage, null);
  }
  
  /**
   * Builds the activity key map from the rule's object class and class name plus, for flavor 1,
   * its target property and page context, or, for flavor 2, its purpose, and stores it as
   * activityKeys. Any other flavor stores nothing and returns false, which callers treat as a
   * missing key.
   */
  private static boolean handleActivityKeys(int aFlavor, ParameterPage aSettings, ClipboardPage aRulePage, ClipboardPage aRowPage)
  {
    StringMap activityKeys = new HashStringMap();
    activityKeys.putString("pxObjClass", aRulePage.getClassName());
    activityKeys.putString("pyClassName", aRulePage.getString("pyClassName"));

    if (aFlavor == 1)   // expression
    {
      activityKeys.putString("pyTargetProperty", aRulePage.getString("pyTargetProperty"));
      activityKeys.putString("pyPageContext", aRulePage.getString("pyPageContext"));
    }
    else
    {
      if (aFlavor == 2)   // constraint
      {
        activityKeys.putString("pyPurpose", aRulePage.getString("pyPurpose"));
      }
      else
        return false; // Unrecognized flavor
    }
    if (oLog.isDebugEnabled()) oLog.debug("handleActivityKeys(): Using keys = " + activityKeys.toString());
    
    aSettings.put("activityKeys", activityKeys);
    
    return true;
  }

  /**
   * Turns each row of a pyWhenChange or pyWillChange list into a variable designation in
   * aResultSet, then merges in the rows of called rules. A non-null aDefinedTargets marks an
   * output pass, where each target must exist as an available property rule and must not already
   * be claimed. Returns false to exclude the rule from the network.
   */
  private static boolean processChangeProperty(String aPageContextPath, ClipboardProperty aChangeProperty,
                                            Set aResultSet, ClipboardPage aRulePage, Set aDefinedTargets, PRThread aThread, DependencyNetwork aDepNet)
  {
    String ruleKey = aRulePage.getString("pzInsKey");
    
    // A null result set is replaced so the loop can run; the caller then sees no results.
    if (aResultSet == null)
      aResultSet = new HashSet();
    
    // A missing pyMode, or any value other than the three listed, gives mode 'i', the only mode
    // that sets trackChanges to true on inputs.
    String chainingEvaluationModeString = aRulePage.getStringIfPresent("pyMode");
    char chainingEvaluationMode;                              // Determines how to traverse down chaining rules
    
    if (chainingEvaluationModeString == null)
      chainingEvaluationMode = 'i';
    else
    {
      if (chainingEvaluationModeString.equals("MISSINGOREMPTY"))
        chainingEvaluationMode = 'e';
      else
        if (chainingEvaluationModeString.equals("MISSING"))
          chainingEvaluationMode = 'm';
        else
          if(chainingEvaluationModeString.equals("ALWAYS"))
            chainingEvaluationMode = 'a';
          else
            chainingEvaluationMode = 'i';
    }

    Iterator whenChangeIterator = aChangeProperty.iterator();
    while (whenChangeIterator.hasNext())
    {
      ClipboardProperty whenChangeElement = (ClipboardProperty)whenChangeIterator.next();
      ClipboardPage changeDesignationPage = whenChangeElement.getPageValue();

      String designatedClass = changeDesignationPage.getString("pyDesignatedClass");
      String designatedProperty = changeDesignationPage.getString("pyDesignatedProperty");
      // the following class path may start with a leading dot "."
      String designatedPropertyPath = changeDesignationPage.getString("pyDesignatedClassPath");
      // the following class path will never start with a leading dot "."
      String fullDesignatedPropertyPath = changeDesignationPage.getString("pyFullDesignatedClassPath");

      if (oLog.isDebugEnabled())
        oLog.debug("Read var des: " + " " + designatedClass + "." + designatedProperty);

      // aDefinedTargets will be non-null only if we're capturing lists of properties for
      //  expressions rules. If we need to capture outputs (edges) then perform checks here
      if (aDefinedTargets != null)
      {
        String handle = "";
        try
        {
          // The handle is used only in the error message if the lookup below fails.
          handle = aThread.getDatabase().getHandle(aRulePage);
          // Ensure that the target property exists in the correct location
          StringMap keys = new HashStringMap();
          keys.putString("pxObjClass", "Rule-Obj-Property");
          keys.putString("pyClassName", designatedClass);
          keys.putString("pyPropertyName", designatedProperty);
          ClipboardPage p = aThread.getDatabase().open(keys, false);
          if(p == null ||
             p.getString("pyRuleAvailable").equalsIgnoreCase("blocked"))
          {
            oLog.error(aThread.getRequestor().getDiagID() + " Property not found: " + designatedClass + "." + designatedProperty);
            oLog.error(aThread.getRequestor().getDiagID() + " Error processing target definition; excluding rule from expression network: " + ruleKey);
            return false;
          }
        }
        catch (DatabaseException de)
        {
          oLog.error(aThread.getRequestor().getDiagID() + " Error reading input property '"+designatedClass + "." + designatedProperty + "' for rule " + handle, de);
          oLog.error(aThread.getRequestor().getDiagID() + " Excluding rule from expression network: " + ruleKey);
          return false;
        }
        // The first rule to claim a target path keeps it: a later rule naming the same path
        // returns false and is left out.
        if (aDefinedTargets.contains(designatedPropertyPath))
        {
          if (oLog.isDebugEnabled())
            oLog.debug("This output var des already defined by child class: " + " " + designatedPropertyPath);
          return false;
        }
        else
          aDefinedTargets.add(designatedPropertyPath);
      }
      
      StringMap varDesData = new HashStringMap();
      varDesData.putString("designatedClass", designatedClass);
      varDesData.putString("designatedProperty", designatedProperty);
      varDesData.putString("designatedPropertyPath", designatedPropertyPath);
      varDesData.putString("fullDesignatedPropertyPath", fullDesignatedPropertyPath);
      // Input designations carry trackChanges; output designations carry the evaluation mode
      // instead.
      if (aDefinedTargets == null) // Set this value when we're building the input set
      {
        if (chainingEvaluationMode == 'i')
          varDesData.putString("trackChanges", "true");
        else
          varDesData.putString("trackChanges", "false");
      }
      else
        varDesData.putString("chainingEvaluationMode", String.valueOf(chainingEvaluationMode)); // Set this value when we're building the output set
      aResultSet.add(varDesData);
    }

    boolean result = true;
    
    //If aDefinedTargets is non-null we are processing outputs
    if( aDefinedTargets != null )
      result = examineRuleReferences(aPageContextPath, aRulePage, aThread, aDepNet, null, aResultSet, chainingEvaluationMode);
    else
      result = examineRuleReferences(aPageContextPath, aRulePage, aThread, aDepNet, aResultSet, null, chainingEvaluationMode);
    
    return result;

  }
  
  /**
   * Starts a walk with an empty strand, so the top rule's own key is not in the strand; loop
   * detection begins with the first called rule.
   */
  static boolean examineRuleReferences(String aPageContextPath, ClipboardPage aRulePage, PRThread aThread, DependencyNetwork aDepNet,
                                       Set aInputSet, Set aOutputSet, char aChainingEvaluationMode)
  {
    return examineRuleReferences(aPageContextPath, new ArrayList(), aRulePage, aThread, aDepNet,
                                 aInputSet, aOutputSet, aChainingEvaluationMode);
  }
  
  /**
   * Follows each entry in pxRuleReferences: collects inputs or outputs from the called rule, which
   * recurses through its own references, then records the reference in the shared reference store.
   * Returns false as soon as any called rule fails, which callers treat as excluding the rule.
   */
  static boolean examineRuleReferences(String aPageContextPath, List aNodeStrand, ClipboardPage aRulePage, PRThread aThread, DependencyNetwork aDepNet,
                                       Set aInputSet, Set aOutputSet, char aChainingEvaluationMode)
  {
    // Get rule type
    String ruleType = aRulePage.getClassName();
    
    // A rule without references has nothing to walk, so the walk succeeds.
    ClipboardProperty refProp = aRulePage.getIfPresent("pxRuleReferences");
    
    // handle case of no-call rules
    if(refProp == null)
      return true;
    
    Iterator refIter = refProp.iterator();
    while(refIter.hasNext())
    {
      ClipboardPage refPage = ((ClipboardProperty)refIter.next()).getPageValue();
      String objClass = refPage.getString("pxRuleObjClass");
      // Class and activity references carry no declarative inputs or outputs and are not tracked.
      if (objClass.equalsIgnoreCase("Rule-Obj-Class") || objClass.equalsIgnoreCase("Rule-Obj-Activity"))  // skip class and activity references
        continue;

      StringMap referenceKeys = new HashStringMap();
      referenceKeys.putString("pxObjClass", objClass);
      referenceKeys.putString("pyClassName", refPage.getString("pxRuleClassName"));  // The class of the called rule
      // References whose object class has no declarative key name are skipped entirely: no inputs,
      // outputs or tracking.
      String keyName = (String)DictionaryName.oDeclarativeKeyNames.getString(objClass);
      if (keyName != null)
      {
        // The called rule's family name is stored under the key property that its object class
        // uses.
        referenceKeys.putString(keyName, refPage.getString("pxRuleFamilyName"));   // The name of the called rule 

        if( !collectIOFromRuleReference(aPageContextPath, aNodeStrand, aRulePage, referenceKeys, aThread, aDepNet, aInputSet, aOutputSet, aChainingEvaluationMode) )
            return false;

        // Track the rule references through the DRR set
        String key = DeclarativeRuleReferenceSet.createKey(refPage, aThread, true);
        DeclarativeRuleReferenceSet drr = InferenceEngine.getRuleReference(key);
        
        // A reference seen for the first time gets a new set, stored by putRuleReference below
        // only if its flavor is tracked.
        if (drr == null) {
          drr = new DeclarativeRuleReferenceSet(refPage);
        }

        int flavor = 0;

        // Track down the rule type
        boolean track = true;
        // The flavor comes from the type of the page being examined; during recursion that is the
        // called rule, not the top rule.
        if (ruleType.equals("Rule-Declare-Expressions"))
          flavor = 1;
        else
          if (ruleType.equals("Rule-Declare-Constraints"))
            flavor = 2;
          else
            if(ruleType.equals("Rule-Declare-Trigger")) 
              flavor = 5;
            else
              if(ruleType.equals("Rule-Declare-OnChange")) 
                flavor = 4;
              else
                if(ruleType.equals("Rule-Declare-Index")) 
                  flavor = 3;
                else
                  track = false;

        if (track)
        {
          // The association pairs the flavor with the dependency network's top-level class, and
          // the set is put back under its key.
          drr.addReference(flavor, aDepNet.getTopLevelClass());  
          // Re-add the rule reference
          InferenceEngine.putRuleReference(key, drr);
        }
      }
    }
    return true;
  }
  
  /**
   * Opens every circumstance version of the referenced rule, skips unavailable ones, checks for
   * call loops, recurses into each version's own references and then copies its pyWhenChange rows
   * into the input set or its pyWillChange rows into the output set, prefixed with the page
   * context.
   */
  private static boolean collectIOFromRuleReference(String aPageContextPath, List aNodeStrand, ClipboardPage aRulePage, StringMap aReferenceKeys, PRThread aThread, DependencyNetwork aDepNet,
                                                    Set aInputSet, Set aOutputSet, char aChainingEvaluationMode)
  {
    // No inputs/outputs for property references
    if( aReferenceKeys.getString("pxObjClass").equals("Rule-Obj-Property"))
      return true;

    Map resultMap = null;
    try
    {
      // All circumstance versions are fetched because the key names no rule set.
      resultMap = aThread.getDatabase().openForAllCircumstanceVals(aReferenceKeys, new RuleResolutionInformation());
    }
    catch(DatabaseException de)
    {
      // A database failure is not treated as an invalid rule: it aborts processing with
      // PRRuntimeException.
      throw new PRRuntimeException("collectIOFromRuleReference(): Unable to find rule called by " + aRulePage.getString("pzInsKey") + "; "+aReferenceKeys.toString()+" not found.", de);
    }

    // A reference that resolves to nothing excludes the calling rule.
    if(resultMap == null || resultMap.size() == 0)
    {
      oLog.error("collectIOFromRuleReference(): Unable to find rule called by " + aRulePage.getString("pzInsKey"));
      return false;
    }
              
    Collection results = resultMap.values();      // No rule-sets in key - collect them all
    Iterator resultIterator = results.iterator();
                
    while(resultIterator.hasNext())
    {
      CircumstanceResult circumstanceResult = (CircumstanceResult)resultIterator.next();
      if(circumstanceResult == null)
        continue;
                
      ClipboardPage calledRulePage = circumstanceResult.getVersion();
      String availability = calledRulePage.getString("pyRuleAvailable");    
      // Versions marked "no" or "blocked" are skipped as if absent.
      if (availability.equalsIgnoreCase("no") || availability.equalsIgnoreCase("blocked"))
        continue;

      // Check for loop
      String ruleKey = calledRulePage.getString("pzInsKey");
      // If A calls B and B calls A, the strand is [B] at B and [B, A] at A; A's call to B finds B
      // already there, logs the path [B, A, B] and fails.
      if(aNodeStrand.contains(ruleKey))
      {
        aNodeStrand.add(ruleKey);
        String message = "DeclarativeLoop\t"+ruleKey+"\t"+aNodeStrand.toString();
        oLog.error("Error processing declarative rule '"+aRulePage.getString("pzInsKey")+"': "+ProcessingStatusImpl.getRuleMessage(message,aThread.getDatabase()));
        return false;
      }
      // The key is added only for the copy taken below and is then taken off aNodeStrand again, so
      // later versions and sibling references are not checked against it.
      aNodeStrand.add(ruleKey);
      
      // Recurse through all called rules, adding the whenChange we find in this page to the set and continuing down if we find more rules
      //   We pass a copy of the strand lineage to each recursion
      List currentStrand = new ArrayList(aNodeStrand);        // DO NOT REFERENCE AFTER RECURSION
      aNodeStrand.remove(aNodeStrand.size() - 1);
      // The recursion receives the copy, so keys it adds never reach this strand or its siblings.
      if(! examineRuleReferences(aPageContextPath, currentStrand, calledRulePage, aThread, aDepNet, aInputSet, aOutputSet, aChainingEvaluationMode))
        return false;
      
      // Merge my when-change properties with those of the called rule
      if(aInputSet != null) // Consume inputs only
      {
        // Inputs are merged only after the called rule's own references have been walked.
        if(calledRulePage.containsKey("pyWhenChange"))
        {
          ClipboardProperty whenChangeProp = calledRulePage.getProperty("pyWhenChange");
          Iterator whenChangeIter = whenChangeProp.iterator();
          while(whenChangeIter.hasNext())
          {
            ClipboardPage whenChange = ((ClipboardProperty)whenChangeIter.next()).getPageValue();
            StringMap varDesData = new HashStringMap();
            varDesData.putString("designatedClass", whenChange.getString("pyDesignatedClass"));
            varDesData.putString("designatedProperty", whenChange.getString("pyDesignatedProperty"));
            // add page context path to variable name if necessary
            String fullClassPath = whenChange.getString("pyDesignatedClassPath");
            // The page context is prepended when pyAddPageContext is true or absent; an explicit
            // false keeps the path as stored.
            ClipboardProperty addPc = whenChange.getIfPresent("pyAddPageContext");
            if( addPc != null )
            {
              if( addPc.toBoolean() )
                fullClassPath = aPageContextPath + fullClassPath;
            }
            else
                fullClassPath = aPageContextPath + fullClassPath;   // to handle previously saved rules with no such flag
            varDesData.putString("designatedPropertyPath", fullClassPath);
            // The evaluation mode is passed down unchanged, so merged inputs track changes only in
            // mode 'i'.
            if (aChainingEvaluationMode == 'i')
              varDesData.putString("trackChanges", "true");
            else
              varDesData.putString("trackChanges", "false");
            aInputSet.add(varDesData);
          }
        }
      }
      else
      {
        // Outputs are merged only when no input set is given, and they always get the page context
        // prefix.
        if(aOutputSet != null)    // Consume outputs only
          if( calledRulePage.containsKey("pyWillChange") )
          {
            ClipboardProperty whenChangeProp = calledRulePage.getProperty("pyWillChange");
            Iterator whenChangeIter = whenChangeProp.iterator();
            while(whenChangeIter.hasNext())
            {
              ClipboardPage whenChange = ((ClipboardProperty)whenChangeIter.next()).getPageValue();
              StringMap varDesData = new HashStringMap();
              varDesData.putString("designatedClass", whenChange.getString("pyDesignatedClass"));
              varDesData.putString("designatedProperty", whenChange.getString("pyDesignatedProperty"));
              // add page context path to variable name
              varDesData.putString("designatedPropertyPath", aPageContextPath + whenChange.getString("pyDesignatedClassPath"));
              aOutputSet.add(varDesData);
            }
          }
      }
    }

    return true;
  }
  
  /**
   * Records, for one called rule identified by object class, class name and family name, which
   * declarative rule flavors and top-level classes refer to it.
   */
  static class DeclarativeRuleReferenceSet
  {
    private final String mRuleObjClass;
    private final String mRuleClassName;
    private final String mRuleFamilyName;

    private final String mStringRepresentation;

    /**
     * Wrapped by Collections.synchronizedSet so single add calls are synchronized; getReferences
     * hands out a copy.
     */
    private final Set mReferences = Collections.synchronizedSet(new HashSet());
    
    /**
     * Pairs a referring flavor code with a top-level class name; no equals or hashCode is defined
     * here, so the set compares associations by identity.
     */
    public class Association
    {
      private final int mFlavor;
      private final String mClassName;
      
      Association(int aFlavor,String aClassName)
      {
        mFlavor = aFlavor;
        mClassName = aClassName;
      }
      
      public String getClassName()
      {
        return mClassName;
      }
      
      public int getFlavor()
      {
        return mFlavor;
      }
    }
    
    /**
     * Reads the three reference properties and builds the bracketed text that getKey returns.
     */
    public DeclarativeRuleReferenceSet(StringMap aRefPage)
    {
      mRuleObjClass = aRefPage.getString("pxRuleObjClass");
      mRuleClassName = aRefPage.getString("pxRuleClassName");
      mRuleFamilyName = aRefPage.getString("pxRuleFamilyName");
      
      mStringRepresentation = StringUtils.concat(0, "[", mRuleObjClass, " ", mRuleClassName, ".", mRuleFamilyName, "]");
    }
    
    public String getKey()
    {
      return mStringRepresentation;
    }
    
    /**
     * Builds "[objClass className.familyName]" either from the reference properties of a
     * pxRuleReferences row or, when aUseRuleReferenceProperties is false, from pxObjClass,
     * pyClassName and the family name given by the thread's public API. The false branch throws
     * InvalidParameterException when the thread has no public API object.
     */
    public static String createKey(StringMap aRefPage, PRThread aThread, boolean aUseRuleReferenceProperties)
    {
      // The buffer comes from StringBufferFactory and is given back to it through
      // exchangeForString when the key string is produced.
      StringBuffer key = StringBufferFactory.acquire(1024);
      key.append("[");
      
      if (aUseRuleReferenceProperties)
      {
        key.append(aRefPage.getString("pxRuleObjClass"));
        key.append(" ");
        key.append(aRefPage.getString("pxRuleClassName"));
        key.append(".");
        key.append(aRefPage.getString("pxRuleFamilyName"));
      }
      else
      {
        PegaAPI pega = (PegaAPI)aThread.getPublicAPI();
        
        if (pega == null)
          throw new InvalidParameterException("constructor requires PublicAPI object");
        
        key.append(aRefPage.getString("pxObjClass"));
        key.append(" ");
        key.append(aRefPage.getString("pyClassName"));
        key.append(".");
        key.append(pega.getFamilyName(aRefPage));
      }

      key.append("]");
      return StringBufferFactory.exchangeForString(key);
    }
    
    /**
     * Each call adds a new Association, even for a flavor and class already present.
     */
    public void addReference(int aFlavor, String aClassName)
    {
      mReferences.add(new Association(aFlavor,aClassName));
    }
    
    /**
     * Returns a new HashSet, so callers can iterate and change it without touching the
     * synchronized set.
     */
    public Set getReferences()
    {
      return new HashSet(mReferences);
    }
  }
  
  /**
   * Resolves a class by name, turning ClassNotFoundException into NoClassDefFoundError so the
   * static logger initializer can call it without a checked exception.
   */
  static Class loadClass(String className)
  {
    try { return Class.forName(className); }
    catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
  }

}
