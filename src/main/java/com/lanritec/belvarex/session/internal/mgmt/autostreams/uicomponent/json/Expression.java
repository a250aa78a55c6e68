/*
 * Builds one JSON object that maps each expression type to a sub-object holding either an
 * expression under "expr" or data transform and activity references with their parameters. The id
 * is only carried along: addExpression returns it and getId hands it out. addDataTransform and
 * addActivity merge their keys into the type's existing sub-object, but addExpression replaces
 * that sub-object. So for a type that needs both, call addExpression first, or its "dt" and
 * "activity" keys are lost.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import org.apache.commons.lang.StringUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.ui.IExpression;

public class Expression implements IExpression {

	private static final String VERSION = ModuleVersion.register("$Id$");
	
	private JsonObject expressionObject = null;
	private String expressionId = null;

	protected static final LogHelper oLog = new LogHelper(Expression.class);

	/**
	 * A blank id is logged and both fields stay null, so getId and getJsonObject then return null.
	 */
	public Expression(String expressionId) {
		if (StringUtils.isBlank(expressionId)){
			oLog.error("Invalid expressionId: ", expressionId);
			return;
		}

		this.expressionId = expressionId;
		this.expressionObject = new JsonObject();
	}

	/**
	 * The object passed in is kept as given, not copied, so later adds write into the caller's
	 * JsonObject.
	 */
	public Expression(String expressionId, JsonObject expressionObj){
		if (StringUtils.isBlank(expressionId) || expressionObj == null || expressionObj.isJsonNull()){
			oLog.error("Invalid arguments: ", expressionId, String.valueOf(expressionObj));
			return;
		}
		this.expressionId = expressionId;
		this.expressionObject = expressionObj;
	}

	/**
	 * Parameters are split on "&", one array entry per piece, so "a=1&b=2" gives dtParams
	 * ["a=1","b=2"]. String.split drops trailing empty pieces ("a&" gives ["a"]), while "" still
	 * gives one empty entry. A null params leaves any earlier dtParams in place.
	 */
	public void addDataTransform(String expressionType, String dataTransformName, String params){

		if (StringUtils.isBlank(expressionType)){
			oLog.error("Invalid expressionType passed", expressionType);
			return;
		}
		JsonObject expObj = getOrCreateExpressionTypeObject(expressionType);

		if (expObj == null || expObj.isJsonNull()){
			oLog.error("No expressionObj exists for expressionType", expressionType);
			return;
		}

		JsonArray dTParams = null;

		if (!StringUtils.isBlank(dataTransformName)){
			//Add datatransform name
			expObj.add("dt", new JsonPrimitive(dataTransformName));
		}


		if (params != null){
			//Add datatransform params

			String[] paramList = params.split("&");
			for (int i = 0; i < paramList.length; i++){
				//Create param list
				if (dTParams == null || dTParams.isJsonNull()){
					// The array is made only when the first parameter arrives and replaces any
					// dtParams an earlier call left on this type.
					dTParams = new JsonArray();
					//Add dt Parameters
					expObj.add("dtParams", dTParams);
				}

				dTParams.add(new JsonPrimitive(paramList[i]));
			}

		}

	}

	public void addActivity(String expressionType, String activityName, String activityPageListClass, String params){
		if (StringUtils.isBlank(expressionType)){
			oLog.error("Invalid expressionType passed", expressionType);
			return;
		}

		JsonObject expObj = getOrCreateExpressionTypeObject(expressionType);

		if (expObj == null || expObj.isJsonNull()){
			oLog.error("No expressionObj exists for expressionType", expressionType);
			return;
		}

		JsonArray activityParams = null;

		if (!StringUtils.isBlank(activityName)){

			//Add activity name
			expObj.add("activity", new JsonPrimitive(activityName));

		}

		// The page-list class is stored only when non-blank; an earlier "actPgList" on the same
		// type is otherwise kept.
		if (!StringUtils.isBlank(activityPageListClass)){
			//Add pagelist classname
			expObj.add("actPgList", new JsonPrimitive(activityPageListClass));
		}


		if (params != null){
			//Add activity params
			String[] paramList = params.split("&");
			for (int i = 0; i < paramList.length; i++){
				//Create param list
				if (activityParams == null || activityParams.isJsonNull()){
					activityParams = new JsonArray();
					//Add activity Parameters
					expObj.add("actParams", activityParams);
				}

				activityParams.add(new JsonPrimitive(paramList[i]));
			}


		}

	}

	/**
	 * Reuses an existing sub-object so a data transform and an activity of the same type share one
	 * entry; the stored element is cast to JsonObject.
	 */
	private JsonObject getOrCreateExpressionTypeObject(String expressiontType) {
		JsonObject expObj = (JsonObject) expressionObject.get(expressiontType);
		if (expObj == null){
			expObj = new JsonObject();
			expressionObject.add(expressiontType, expObj);
		}

		return expObj;
	}

	public String addExpression(String expressiontType, String expression) {
		if (StringUtils.isBlank(expressiontType) || StringUtils.isBlank(expression)){
			oLog.error("Invalid arguments passed: ", expressiontType, expression);
			return null;
		}

		// A fresh object replaces whatever the type held, dropping earlier "dt", "activity" or
		// "expr" keys.
		JsonObject expObj = new JsonObject();

		//Add expression type
		expressionObject.add(expressiontType, expObj);

		expObj.add("expr", new JsonPrimitive(expression));

		return this.expressionId;
	}

	public String addExpression(String expressiontType, JsonElement expression) {
		if (StringUtils.isBlank(expressiontType) || expression.isJsonNull()){
			oLog.error("Invalid arguments passed: ", expressiontType, expression);
			return null;
		}

		JsonObject expObj = new JsonObject();

		//Add expression type
		expressionObject.add(expressiontType, expObj);

		expObj.add("expr", expression);
		// The flag tells readers that "expr" holds a JSON structure rather than expression text.
		expObj.addProperty("complexExpr", true);

		return this.expressionId;
	}

	public String getId() {
		return expressionId;
	}

	public JsonObject getJsonObject(){
		return expressionObject;
	}



}
