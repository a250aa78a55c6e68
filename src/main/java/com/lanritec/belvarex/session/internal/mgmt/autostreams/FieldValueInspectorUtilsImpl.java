/*
 * Gathers the field values a control uses while it renders, but only when field value inspect mode
 * is on, and returns them as a hidden HTML div holding JSON. startCollectingFieldValueData opens a
 * frame by pushing a unique control ID and an empty list, and returns a matching data attribute.
 * collectFieldValueEntry adds de-duplicated entries to the innermost frame.
 * stopCollectingFieldValueData pops that frame and renders it, so each start must be paired with a
 * stop in nested order.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams;

import com.lanritec.belvarex.generation.external.assembly.RuleDependencyInformation;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime;
import com.lanritec.belvarex.priv.runtime.IFieldValueInspectorUtils;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.mgmt.StreamBuilderTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import org.json.simple.JSONObject;

/**
 * 
 * Implementation class for IFieldValueInspectorUtils 
 *
 */
public class FieldValueInspectorUtilsImpl implements IFieldValueInspectorUtils {	
  private static final String VERSION = ModuleVersion.register("$Id: FieldValueInspectorUtilsImpl.java 191857 2016-05-10 08:45:20Z MorganHale $");
  
  private static final LogHelper oLog = new LogHelper(FieldValueInspectorUtilsImpl.class);	
  /**
   * Kept in step with mControlIDs: every start in inspect mode pushes onto both stacks and every
   * stop pops both, so the top of each belongs to the innermost open control.
   */
  private Stack<ArrayList> mGeneratedFieldValues = null;
  /**
   * Keys are the field name, class name and value joined together; the Integer only marks that the
   * key is present.
   */
  private HashMap<String,Integer> mUniqueFVs = null;
  private Stack<Long> mControlIDs = null;
  /**
   * isInspectMode returns false unless this is set; start sets it, and stop keeps it true only
   * while control IDs remain on the stack.
   */
  private boolean mEvaluateWhen = false;

  public FieldValueInspectorUtilsImpl(){
    mControlIDs = new Stack<Long>();
    mGeneratedFieldValues = new Stack<ArrayList>();
  }

  public boolean isInspectMode(){
    //Is Inspect mode turned on?
    IPRThread aThread = (IPRThread) ThreadContainer.get();
    if ( mEvaluateWhen ){
      IAutoStreamRuntime context = aThread.getAutoStreamRuntimeContext();
      if ( context != null ) {
        // If the runtime's field-value check throws, the fallback needs the pxFieldValueInspector
        // privilege on @baseclass together with general inspect mode; any exception in that check
        // yields false.
        try{
          return context.isFieldValueInspectMode();
        } catch (Throwable ex){
          try{
            return aThread.getAuthorization().havePrivilege(aThread, "pxFieldValueInspector", "@baseclass", null)
              && context.isInspectMode();
          } catch ( Exception ce ){
            return false;
          }
        }
      }
    }
    return false;
  }

  @Override
  public String startCollectingFieldValueData(){
    String returnMetaData = "";
    mEvaluateWhen = true;
    // Outside inspect mode nothing is pushed and the returned attribute is empty, so the control
    // markup is unchanged.
    if (isInspectMode()){
      Long controlID = ((PegaRequestor) ThreadContainer.get().getRequestor()).currentTimeUnique();
      mUniqueFVs = new HashMap<String, Integer>();
      returnMetaData = " data-fieldvalue-meta='"+ controlID.toString() +"' ";
      mControlIDs.push(controlID);
      mGeneratedFieldValues.push(new ArrayList<JSONObject>());
    }
    return returnMetaData;
  }

  public void collectFieldValueEntry(RuleDependencyInformation aDepInfo, String pyFieldValue, String pyLocalizedValue){
    /* 
    * Create a JSON Object and add it to the current list of generated field values
    */

    if ( !mGeneratedFieldValues.empty() && pyFieldValue != null && !"".equals(pyFieldValue) && mUniqueFVs != null ){
      // Null names become empty strings so they can be used in the key and in the JSON fields.
      String pyFieldName = aDepInfo.getRequestedProperty();
      String pyClassName = aDepInfo.getRequestedClassName();
      pyFieldName = pyFieldName == null ? "" : pyFieldName;
      pyClassName = pyClassName == null ? "" : pyClassName;

      // Example: field ".Status", class "Work" and value "Open" give the key ".StatusWorkOpen"; a
      // second identical call returns here and adds nothing.
      if (mUniqueFVs.get(pyFieldName+pyClassName+pyFieldValue) == null){
        mUniqueFVs.put(pyFieldName+pyClassName+pyFieldValue, 1);
      } else {
        return;
      }
      // lastElement is the top of the Stack, which is the list of the innermost open control.
      ArrayList<JSONObject> currentlyGeneratedFieldValues = mGeneratedFieldValues.lastElement();
      JSONObject tempIdvFieldValue = new JSONObject();
		  tempIdvFieldValue.put("pyFieldName", pyFieldName);
		  tempIdvFieldValue.put("pyClassName", pyClassName);
      // Format the field value before storing it
      pyFieldValue = StreamBuilderTools.formatInto(null, pyFieldValue, (byte) 1) ;
		  // The stored value is the formatted one, while the uniqueness key above used the raw
		  // value.
		  tempIdvFieldValue.put("pyFieldValue",pyFieldValue);
		  tempIdvFieldValue.put("pyLocalizedValue",pyLocalizedValue);
		  tempIdvFieldValue.put("pzInsKey",aDepInfo.getInsKey() == null ? "" : aDepInfo.getInsKey());
		  tempIdvFieldValue.put("pxObjClass",aDepInfo.getRequestedObjClass());
		  tempIdvFieldValue.put("pyRuleSet",aDepInfo.getRuleSet());
      currentlyGeneratedFieldValues.add(tempIdvFieldValue);
    }
  }

  @Override
  public String stopCollectingFieldValueData(){
    String returnJSON = "";
    if (isInspectMode()){
      // These pops rely on a matching start having pushed while inspect mode was on.
      Long currentControlID = mControlIDs.pop();
      ArrayList<JSONObject> currentlyGeneratedFieldValues = mGeneratedFieldValues.pop();
      // An empty frame produces no div, so the method returns "".
      if (currentlyGeneratedFieldValues != null && 
          currentlyGeneratedFieldValues.size() > 0){
        JSONObject returnJSONObj = new JSONObject();  
        // Keyed by the control ID, which matches the data-fieldvalue-meta attribute that start
        // returned.
        returnJSONObj.put(currentControlID, currentlyGeneratedFieldValues);
        /* 
        * If there are collected field values return a Hidden DIV containing the JSON Object 
        * else return empty String
        */
        returnJSON += "<div class='inspector-fieldvalue-data' style='display:none' >"
          + StringUtils.crossScriptingFilter(StringUtils.replaceAll(returnJSONObj.toString(), "&quot;", "\\&quot;"))
          + "</div>";
      }

      // The uniqueness map is shared, so starting a nested control resets it, stopping a nested
      // control gives the outer control a fresh map, and stopping the outermost clears it until the next start.
      mUniqueFVs = mControlIDs.empty() ? null : new HashMap<String, Integer>();
    }
    // After the outermost control stops, isInspectMode returns false until the next start.
    mEvaluateWhen = !mControlIDs.empty();
    return returnJSON;
  }
}
