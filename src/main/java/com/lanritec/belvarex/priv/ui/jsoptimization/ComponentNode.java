/*
 * Holds one UI component's identity (key, purpose, category, usage) and tracks its dependencies in
 * three collections: a duplicate-free list of direct dependencies, an ordered dependency stack,
 * and per-feature lists. addTopLevelDependency and mergeIntoDependencyStack both feed the stack
 * through one move-to-tail step, so the most recently added key is always last.
 * getComponentAsJSONWithDependencies builds on getComponentAsJSON, splicing prebuilt dependency
 * JSON fragments into its output.
 */
package com.lanritec.belvarex.priv.ui.jsoptimization;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class ComponentNode
{
  public static final String VERSION = ModuleVersion.register("$Id: ComponentNode.java 0 2019-10-10 14:59:51Z - $");
  private static final LogHelper oLog = new LogHelper(ComponentNode.class);
  private LinkedList<String> topLevelDependencies;
  private LinkedList<String> dependencyStack;
  private Map<String, LinkedList> featureStack;
  private String componentKey;
  private String componentName;
  private String componentLabel;
  private String componentType;
  private Integer usageCount;
  private boolean isUsed;
  private String objClass;
  private boolean ruleDoesExist;
  private String purpose;
  private String category;

  /**
   * componentName and purpose both start as the given purpose, and componentType and category both
   * start as the given category; the setters change only purpose and category, so getComponentName
   * and getComponentType keep the constructor values.
   */
  public ComponentNode(String key, String purpose, String category, boolean isUsed, Integer usageCount)
  {
    this.componentKey = key;
    this.componentName = purpose;
    this.purpose = purpose;
    this.category = category;
    this.componentType = category;
    this.usageCount = usageCount;
    this.isUsed = isUsed;
    this.objClass = "Rule-UIComponent-Definition";

    this.dependencyStack = new LinkedList<String>();

    this.topLevelDependencies = new LinkedList<String>();
    this.featureStack = new HashMap<String, LinkedList>();
    this.ruleDoesExist = false;
  }

  public String getComponentName()
  {
    return componentName;
  }

  public String getComponentKey()
  {
    return componentKey;
  }

  public String getComponentLabel()
  {
    return componentLabel;
  }

  /**
   * Uses the current values: category "Table" and purpose "Grid" give "Table Grid".
   */
  public String getCombinedLabel(){
    return category.concat(" ").concat(purpose);
  }

  public void setComponentLabel(String label)
  {
    this.componentLabel = label;
  }

  public String getPurpose(){
    return purpose;
  }

  public void setPurpose(String purpose){
    this.purpose = purpose;
  }

  public String getCategory(){
    return category;
  }

  public void setCategory(String category){
    this.category = category;
  }


  public boolean getRuleDoesExist()
  {
    return ruleDoesExist;
  }

  public void setRuleDoesExist(boolean ruleDoesExist)
  {
    this.ruleDoesExist = ruleDoesExist;
  }

  public String getObjClass()
  {
    return objClass;
  }

  public Integer getUsageCount()
  {
    return usageCount;
  }

  public Boolean getIsUsed()
  {
    return isUsed;
  }

  public void setIsUsed(boolean isUsed)
  {
    this.isUsed = isUsed;
  }
  public String getComponentType() {
    return componentType;
  }

  /**
   * The collection getters return the internal lists and map themselves, so a caller's changes
   * alter this node.
   */
  public LinkedList<String> getDependencyStack()
  {
    return dependencyStack;
  }

  public LinkedList<String> getTopLevelDependencies()
  {
    return topLevelDependencies;
  }

  public Map<String, LinkedList> getFeatureStack(){
    return featureStack;
  }

  /**
   * Repeated keys are ignored, which keeps the top-level list unique; a new key is also moved to
   * the tail of the dependency stack.
   */
  public void addTopLevelDependency(String depKey)
  {
    if (!topLevelDependencies.contains(depKey))
    {
      topLevelDependencies.add(depKey);
      bubbleSortIntoDependencyStack(depKey);
    }
  }

  /**
   * Unlike the top-level list, a feature's list accepts the same key more than once; the first key
   * for a feature creates its list.
   */
  public void addDependencyToAFeature(String featureName, String depKey){
    if(featureStack.containsKey(featureName)){
      LinkedList featureList = featureStack.get(featureName);
      featureList.add(depKey);
    } else{
      LinkedList featureList = new LinkedList();
      featureList.add(depKey);
      featureStack.put(featureName,featureList);
    }
  }

  /**
   * Only a top-level key is removed from the stack; keys that reached it only through
   * mergeIntoDependencyStack stay. The stack holds each key once, so one remove drops it fully.
   */
  public void removeFromTopLevelDependency(String depKey)
  {
    if (topLevelDependencies.contains(depKey))
    {
      topLevelDependencies.remove(depKey);
      if (dependencyStack.contains(depKey))
      {
        dependencyStack.remove(depKey);
      }
    }
  }

  /**
   * Keys of depStack end up at the tail in depStack's order, after any stack keys not in depStack.
   */
  public void mergeIntoDependencyStack(LinkedList<String> depStack)
  {
    Iterator<String> depItr = depStack.iterator();
    while(depItr.hasNext()){
      String depKey = depItr.next();
      bubbleSortIntoDependencyStack(depKey);
    }
  }

  /**
   * Keeps each key once and puts it last: stack [a, b, c] plus b gives [a, c, b], then plus d
   * gives [a, c, b, d].
   */
  private void bubbleSortIntoDependencyStack(String depKey)
  {
    if (dependencyStack.contains(depKey))
    {
      dependencyStack.remove(depKey);
      dependencyStack.add(depKey);
    }
    else
    {
      dependencyStack.add(depKey);
    }
  }

  /**
   * The UIComponent gets componentName, not a later setPurpose value, with the current category;
   * on any exception it logs and returns an empty string.
   */
  public String getComponentAsJSON(){
    String json = "";

    UIComponent uiComponent = new UIComponent();
    uiComponent.setPyPurpose(componentName);
    uiComponent.setPyCategory(category);
    try
    {
      ObjectMapper mapper = new ObjectMapper();
      json = mapper.writeValueAsString(uiComponent);
    }
    catch (Exception e)
    {
      String errorMessage = "Error in getComponentAsJSON";
      oLog.error(errorMessage, e);
    }
    return json;
  }

  /**
   * With an empty arJSON the component JSON is returned unchanged; otherwise the component JSON
   * must contain "null", whose first occurrence is replaced by the fragments joined into an array,
   * so "A null B" with d1 and d2 gives "A[d1,d2]B".
   */
  public StringBuffer getComponentAsJSONWithDependencies(ArrayList<StringBuffer> arJSON){
    String componentJSON = this.getComponentAsJSON();
    StringBuffer depBuffer = StringBufferFactory.acquire(1024);

    if(arJSON.size()>0){
      // have to place arJSON after "null" in componentJSON

      String sBefore = componentJSON.substring(0,componentJSON.indexOf("null"));
      String sAfter = componentJSON.substring(componentJSON.indexOf("null")+4);

      depBuffer = depBuffer.append(sBefore);
      depBuffer = depBuffer.append("[");
      boolean firstTime = true;

      for (StringBuffer depJSON : arJSON) {
        if(!firstTime){
          depBuffer = depBuffer.append(",");
        }
        firstTime = false;
        depBuffer = depBuffer.append(depJSON);
      }
      depBuffer = depBuffer.append("]");
      depBuffer = depBuffer.append(sAfter);
    }
    else{
      depBuffer = depBuffer.append(componentJSON);
    }

    return depBuffer;
  }

}
