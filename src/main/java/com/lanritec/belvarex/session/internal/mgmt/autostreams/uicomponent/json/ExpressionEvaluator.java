/*
 * Turns UI condition strings (showWhen, disableWhen and similar) into script-evaluable text,
 * gathers them as JSON keyed by expression id, and emits them as one inline script. The
 * addExpression and addExpressionGroup entry points check their arguments, then get or create an
 * Expression and tokenize the text with extractPropertiesAndModifyExpression, which rewrites
 * property references to this['...']. The referenced properties are then registered with the
 * runtime context tree for change or AddDelete tracking and listed under the expression's type.
 * The expressionData map accumulates across calls until emitExpressionJson flushes and clears it.
 * Callers push and pop repeating contexts around nested content, and the top context decides how
 * page indexes are stripped from each expression's base reference.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import org.apache.commons.lang.StringUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.runtime.IUIComponentRuntime;
import com.lanritec.belvarex.priv.runtime.ui.IExpression;
import com.lanritec.belvarex.priv.runtime.ui.IExpressionEvaluator;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpressionEvaluator implements IExpressionEvaluator
{
	private static final String VERSION = ModuleVersion.register("$Id$");
	
	public static final String AJAX_TRACKID = "AJAXTrackID";    
	public static final String BASE_REF = "baseRef";            
	private static final String CHILD_SECTION_IDS = "childSectionIds";   
	private static final String EXPRESSION_IDS = "expressionIds";

	/**
	 * Each pattern matches a run of spaces or apostrophes followed by the keyword, in any case.
	 * These matches let a token without a dot count as a property when it sits directly before "
	 * changes" or " adddelete".
	 */
	private static final Pattern[] SPECIAL_OPERANDS_PATTRERNS = new Pattern[] {
			Pattern.compile("[' ']+changes", Pattern.CASE_INSENSITIVE),
			Pattern.compile("[' ']+adddelete", Pattern.CASE_INSENSITIVE) };
	/**
	 * Matches the shortest parenthesized segment, so replaceAll("()") empties page indexes, e.g.
	 * "P.Items(2).Sub(3)" becomes "P.Items().Sub()".
	 */
	private static final Pattern PATTERN_1 = Pattern.compile("\\(.*?\\)");
	/**
	 * Maps expression id to that expression's JSON and grows until emitExpressionJson clears it.
	 */
	private JsonObject expressionData=new JsonObject();

	/**
	 * The head of the deque (the last pushed context) is the current repeating context.
	 */
	private Deque<String> repeatingStack=new LinkedList<String>();

	protected static final LogHelper oLog = new LogHelper(ExpressionEvaluator.class);

	IUIComponentRuntime componentRuntime=null;

	/**
	 * True only during a single four-argument addExpression call; while set, AddDelete references
	 * are not registered for tracking.
	 */
	private boolean doNotChangeTrackAddDelete = false;

	/**
	 * Set while tokenizing when a data page token is parameterized, and consumed and reset by the
	 * next addPropertyData call.
	 */
	private boolean IS_PARAM_DP = false;

	/**
	 * When true, emitExpressionJson writes a script even if no expressions were added.
	 */
	private boolean hasNTExpression = false;

	public ExpressionEvaluator(IUIComponentRuntime componentRuntime) {
		this.componentRuntime=componentRuntime;
	}

	/**
	 * Passing a null id makes getOrCreateExpressionObject generate a fresh "EID" id.
	 */
	public IExpression addExpression(String type,String expression){
		if(isInValidExpression(type, expression))
			return null;

		return createExpressionObject(type,expression, null);
	}

	public IExpression addExpression(String type, String expression, boolean pdoNotChangeTrackAddDelete){
		// The nanosecond clock reading used as the id makes each call start a new entry.
		return addExpression(type, expression, (System.nanoTime()+ ""), pdoNotChangeTrackAddDelete);
	}

	public IExpression addExpression(String type, String expression, String expressionId, boolean pdoNotChangeTrackAddDelete){
		if(isInValidExpression(type, expression))
			return null;

		// The flag is restored to false afterwards, so the suppression covers only this one
		// expression.
		this.doNotChangeTrackAddDelete = pdoNotChangeTrackAddDelete;
		IExpression expressionObj = createExpressionObject(type, expression, expressionId);
		this.doNotChangeTrackAddDelete = false;
		return expressionObj;
	}
	
	public void setNTExpressionStatus(boolean pHasNTExpression){
		hasNTExpression = pHasNTExpression;
	}
	
	public boolean getNTExpressionStatus(){
		return hasNTExpression;
	}

	private boolean isInValidExpression(String type, String expression){
		// Only these eight types are accepted; a blank argument or any other type is logged and
		// the caller returns null.
		if (StringUtils.isBlank(expression) || StringUtils.isBlank(type) ||
				!(type.equals("showWhen") || type.equals("disableWhen") || type.equals("refreshWhen") || type.equals("requiredWhen") || type.equals("readonlyWhen") || type.equals("sectionRefreshWhen") || type.equals("cellRefreshWhen") || type.equals("activeWhen"))){
			oLog.error("Invalid expression, arguments: ", expression, type);
			return true;
		}
		return false;
	}

	@Override
	public IExpression addExpressionGroup(String type,
			ArrayList<String> expressions) {
		
		// Groups are supported only for activeWhen.
		if(expressions == null || !type.equals("activeWhen")) {
			oLog.error("Invalid arguments: ", expressions, type);
			return null;
		}
		
		return createExpressionGroupObject(type,expressions, null);
	}

	public IExpression addExpressionGroup(String type,
			ArrayList<String> expressions, String expressionId) {
		if(expressions == null || !type.equals("activeWhen")) {
			oLog.error("Invalid arguments: ", expressions, type);
			return null;
		}
		return createExpressionGroupObject(type,expressions,expressionId);
	
	}

	public IExpression addExpression(String type,String expression, String expressionId){
		if(isInValidExpression(type, expression))
			return null;

		return createExpressionObject(type,expression,expressionId) ;

	}

	private IExpression getOrCreateExpressionObject(String type,String expressionId){

		IExpression expObj=null;

		// With a known id, the stored JSON is reused so a further type merges into the same
		// expression entry instead of replacing it.
		if (expressionId == null) {
			expObj =new Expression("EID" + componentRuntime.getStreamTools().getDateTimeUtils().currentTimeUnique());
		} else {

			JsonObject expressionObj = expressionData.getAsJsonObject(expressionId);

			if (expressionObj != null &&  !expressionObj.isJsonNull())
				expObj =new Expression(expressionId, expressionObj);
			else
				expObj =new Expression(expressionId);

		}

		return expObj;
	}

	private 
	IExpression createExpressionGroupObject(String type,
			ArrayList<String> expressions, String expressionId) {
		IExpression expObj = getOrCreateExpressionObject(type, expressionId);
		
		JsonArray expressionArray = new JsonArray();
		
		// The entry is registered before the array is filled; Gson keeps a reference to the array,
		// so members added later still appear in it.
		addToExpressionData(expObj);
		
		expObj.addExpression(type,expressionArray);
		
		for (String expression : expressions) {
			Set<String> properties = new HashSet<String>();
			JsonObject JSONexpr = new JsonObject();
			StringBuilder finalExpression = new StringBuilder();
			
			// Only the first two ';'-separated pieces are read: the index and the raw condition.
			String[] expressionData = expression.split(";");//`expression` contains index and raw expression separated by `;`. Example 1;(.a = 'b')
			String index = expressionData[0];
			String expr = expressionData[1];
			extractPropertiesAndModifyExpression(expr, finalExpression, properties, type, expObj);
			// Members that fail to tokenize are skipped, and the group keeps the remaining
			// members. For example "(.a = 'b')" yields "(this['.a'] == 'b')".
			if (finalExpression != null && !StringUtils.isBlank(finalExpression.toString())){
				JSONexpr.addProperty("index",Integer.parseInt(index));
				JSONexpr.addProperty("expr", finalExpression.toString());
				
				expressionArray.add(JSONexpr);
				trackAndAddToPropertyData(properties, expObj.getId(), type, expression);
			}
		}
		
		return expObj;
	}

	private IExpression createExpressionObject(String type,String expression, String expressionId){

		// The flag is cleared before tokenizing so that an earlier call cannot mark this
		// expression.
		IS_PARAM_DP = false;

		IExpression expObj = getOrCreateExpressionObject(type,expressionId);

		StringBuilder finalExpression= new StringBuilder();

		Set<String> properties= new HashSet<String>();

		extractPropertiesAndModifyExpression(expression, finalExpression, properties, type, expObj);

		// An invalid or blank condition leaves finalExpression empty, so the Expression is
		// returned but never stored or tracked.
		if(finalExpression!=null && finalExpression.length()>0)
		{

			expObj.addExpression(type, finalExpression.toString());
			// This step has to come before trackAndAddToPropertyData, because addPropertyData
			// looks the expression up in expressionData by its id.
			addToExpressionData(expObj);
			trackAndAddToPropertyData(properties, expObj.getId(), type, expression);
		}

		IS_PARAM_DP = false;

		return expObj;

	}

	private void trackAndAddToPropertyData(Set<String> properties, String expressionId, String type, String origExpression) {
		String baseRef = componentRuntime.getStreamTools().getStepPage().getReference();
		if (properties != null && !properties.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (String property : properties) {
				if (property.indexOf('.') == 0 && baseRef.indexOf('(') > 0) {
					Matcher matcher = PATTERN_1.matcher(baseRef);
					baseRef = matcher.replaceAll("()");
				}

				// Properties starting with "param." are not tracked by the context tree but are
				// still listed in props.
				if (!property.toLowerCase().startsWith("param.")) {
					sb.setLength(0);
					sb.append(property).append(" AddDelete");
					// The lookup is case-sensitive on "<property> AddDelete" in the raw text; any
					// other reference is registered for change tracking.
					if (origExpression.contains(sb.toString())) {
						if (!doNotChangeTrackAddDelete) {
							componentRuntime.getRuntimeContextTree().addToAddDeleteTrackProperty(property);
						}
					} else {
						componentRuntime.getRuntimeContextTree().addChangeTrackProperty(property);
					}
				}
				addPropertyData(property, expressionId, type);
			}
		}

	}

	/**
	 * 
	 * @param property : Note that the Property is with no spaces
	 * @param expression : expression string used in showWhen, disableWhen etc
	 * @return true : has add / delete
	 */
	private boolean hasAddDeleteExpression (String property, String expression){
		if (expression.contains(property + " AddDelete")){
			return true;
		}
		return false;
	}

	/**
	 * The entry replaces any previous one under the same id and is stamped with the current base
	 * reference.
	 */
	private void addToExpressionData(IExpression expression){

		String id = expression.getId();
		JsonObject exprObj = expression.getJsonObject();
		expressionData.add(id, exprObj);

		//Add Baseref to the expression
		exprObj.add(BASE_REF,new JsonPrimitive(getContextBaseRef()));

	}

	/**
	 *
	 * @param expression
	 * @param finalExpression
	 * @param properties
	 * @param type("showWhen", "disableWhen" etc expression tyoe)
	 */
	private void extractPropertiesAndModifyExpression(String expression, StringBuilder finalExpression, Set<String> properties, 
			String type, IExpression expObj) {

		// The builders are left empty, which callers treat as an invalid expression.
		if (StringUtils.isBlank(expression)) {
			oLog.error("Invalid expression to extract properties");
			return;
		}

		// Collects the characters of the current operand until an operator or a quote ends it.
		StringBuilder currentStr = new StringBuilder();

		char currentChar;
		char preChar;
		char nextChar;
		char valueStartChar;
		int expressionLen = expression.length();

		for(int i = 0; i<expressionLen; i++) {
			currentChar = expression.charAt(i);

			//process Strings
			if(!((currentChar == '\'' || currentChar == '"') && (i <= 0 || expression.charAt(i-1) != '\\'))) {
				//process pageindex(.Param.Morris(.a)(.b)(.c))
				if(currentChar == '(') {
					// A parenthesized segment with no dot and no nested '(' is a page index such
					// as "(1)". It stays in the current token, so ".Items(1).Name" is kept as a
					// single property.
					int endParenthesisIndex = expression.indexOf(')',i);
					String pageIndexStr = expression.substring(i, endParenthesisIndex+1);

					//This means it is not (.Param.Morris(.a)(.b)(.c) format
					if(pageIndexStr.indexOf('.') < 0 && pageIndexStr.indexOf('(', 1) < 0) {
						currentStr.append(pageIndexStr);
						// Scanning resumes just after ')'. If that is the end of the text the loop
						// stops, and the final token is still added after the loop.
						i = endParenthesisIndex+1;
						if(i<expressionLen) {
							currentChar = expression.charAt(i);
						}else {
							//end
							break;
						}
					}
				}

				// These characters end a token; '.' and digits do not, so names and numbers stay
				// whole.
				if(currentChar == '(' ||
						currentChar == ')' ||
						currentChar == '=' ||
						currentChar == '<' ||
						currentChar == '>' ||
						currentChar == '!' ||
						currentChar == '|' ||
						currentChar == '&' ||
						currentChar == ' '){

					//currentStr have property or constant value
					addToPropertiesAndExpression(currentStr.toString(), properties, finalExpression, expression, type, expObj);

					//append operator
					finalExpression.append(currentChar);
					currentStr.setLength(0);
				} else {
					//append all non operator string
					currentStr.append(currentChar);
				}

				//handle `value=123` case. generate property to be used for runtime evaluation is `value==123`
				preChar =  i>0? expression.charAt(i-1):0;
				// A zero char stands in for a missing neighbour at either end of the text.
				nextChar = i<(expression.length()-1)? expression.charAt(i+1):0;

				// A lone '=' gets a second '=' so that "a=1" becomes "a==1", while "==", "<=",
				// ">=" and "!=" pass unchanged.
				if(currentChar == '=' && preChar != '=' && nextChar != '=' && preChar != '<' && nextChar != '<' &&
						preChar != '>' && nextChar != '>' && preChar != '!' && nextChar != '!') {

					finalExpression.append("=");
				}
			}else {
				// Quoted literals are copied verbatim with their quotes and are never scanned for
				// properties. A quote preceded by a backslash does not start a literal.
				valueStartChar = currentChar;
				//process all strings
				finalExpression.append(currentChar);
				// A quote as the final character empties both outputs, so the caller stores
				// nothing.
				if(++i >= expressionLen) {
					//Error: quote at the end of the expression
					if (oLog.isDebugEnabled())
						oLog.debug("Invalid Expression Configured: " + expression);
					finalExpression.setLength(0);
					properties.clear();
					return;
				}
				currentChar = expression.charAt(i);
				// Copies characters until the same quote character appears again or the last
				// character is reached.
				while((currentChar != valueStartChar) && i<(expressionLen-1)) {
					finalExpression.append(currentChar);
					currentChar = expression.charAt(++i);
				}

				// The closing quote must match and must not be escaped. An escaped quote inside
				// the literal stops the scan here, so the whole expression is rejected.
				if(currentChar == valueStartChar && (i<=0 || expression.charAt(i-1) != '\\')) {
					finalExpression.append(currentChar);
				}else {
					//Error
					if (oLog.isDebugEnabled())
						oLog.debug("Invalid Expression Configured: " + expression);
					finalExpression.setLength(0);
					properties.clear();
					return;
				}
			}
		}

		//Add the last property
		addToPropertiesAndExpression(currentStr.toString(), properties, finalExpression, expression, type, expObj);

	}

	/**
	 * Adds the given entry to properties set or final expression appropriately
	 * @param currentStr
	 * @param properties
	 * @param finalExpression
	 * @param expression
	 * @param type
	 * @param expObj
	 */
	private void addToPropertiesAndExpression(String currentStr,
			Set<String> properties, StringBuilder finalExpression,
			String expression, String type, IExpression expObj) {

		// Consecutive operators produce empty tokens, and these are skipped.
		if(currentStr.length() <= 0) {
			return;
		}
		// A token counts as a property when it contains a dot and does not start with a digit (so
		// "1.5" stays a number), or when it directly precedes a changes or AddDelete keyword.
		if( isPropertyString(currentStr) || isSpecialExpressionProperty(currentStr, expression)) { 


			properties.add(currentStr);
			if(currentStr.startsWith("D_") || currentStr.startsWith("Declare_")){
				// The data page name is the text before the first dot; a parameterized page is
				// registered as a data source so the client can track it.
				String dpName = currentStr.substring(0, currentStr.indexOf("."));
				String paramDPName = componentRuntime.getTools().findPage(dpName).getName();
				boolean isParamDp = ((PegaAPI)componentRuntime.getTools()).getDeclarativePageUtils().isParameterizedDPName(paramDPName);
				if(isParamDp) {
					componentRuntime.getRuntimeContextTree().addDataSource(dpName);//Add the data source to the runtime tree
					IS_PARAM_DP = true;
				}
			}

			//currentStr have value
			finalExpression.append("this");//change to this
			finalExpression.append("['").append(currentStr).append("']");
		}else{

			// Boolean literals become quoted strings, and and/or in any case become && and ||;
			// other tokens such as numbers pass through unchanged.
			if(currentStr.equals("true") || currentStr.equals("false")) {
				finalExpression.append("'").append(currentStr).append("'");
			}else if(currentStr.equalsIgnoreCase("and")) {
				finalExpression.append("&&");
			}else if(currentStr.equalsIgnoreCase("or")) {
				finalExpression.append("||");
			}else {
				//append all non operator string
				finalExpression.append(currentStr);
			}

		}
	}

	/**
	 * Check if given str is property 
	 * @param currentStr
	 * @return
	 */
	private boolean isPropertyString(String currentStr) {

		// Callers pass only non-empty tokens, so charAt(0) has a character to read.
		char firstChar = currentStr.charAt(0);
		if (currentStr.indexOf('.') >= 0 && (!Character.isDigit(firstChar))) {
			return true;
		}

		return false;
	}

	/**
	 * Returns true if the currentStr is a special case, as defined in this methods implementations
	 */
	private boolean isSpecialExpressionProperty(String currentStr, String expression) {

		Matcher matcher;
		int startIndex = -1;
		// Every keyword match in the whole text is tried. For "Status changes", " changes" starts
		// at index 6 and substring(0, 6) is "Status", so the token qualifies.
		for (Pattern pattern : SPECIAL_OPERANDS_PATTRERNS) {
			matcher = pattern.matcher(expression);
			while (matcher.find()) {
				startIndex = matcher.start();
				if (startIndex >= currentStr.length()
						&& currentStr.equalsIgnoreCase(expression.substring(startIndex - currentStr.length(), startIndex))) {
					return true;
				}
			}
		}

		return false;
	}


	/**
	 * baseref for the properties to be added to the expression.
	 *
	 * @return String
	 */
	private String getContextBaseRef() {
		String baseRef = componentRuntime.getStreamTools().getStepPage().getReference();

		String repeatingContext = getRepeatingContext();

		if (repeatingContext != null) {
			// Example: base "P.Items(2).Sub(3)" with context "P.Items" keeps the prefix and strips
			// only the later indexes, giving "P.Items().Sub()". A context not found in the base
			// strips all indexes, and with no context the base is returned unchanged.
			int repeatRefInd = baseRef.indexOf(repeatingContext);

			if (repeatRefInd != -1) {
				String tmpBaseRef = "";
				int repeatRefLen = repeatingContext.length();
				tmpBaseRef = baseRef.substring(repeatRefInd + repeatRefLen);

				Matcher matcher = PATTERN_1.matcher(tmpBaseRef);

				tmpBaseRef = matcher.replaceAll("()");

				baseRef = new StringBuilder(baseRef.substring(0, repeatRefInd + repeatRefLen)).append(tmpBaseRef).toString();
			}
			else {
				Matcher matcher = PATTERN_1.matcher(baseRef);
				baseRef = matcher.replaceAll("()");
			}


		}
		return baseRef;

	}

	/**
	 * repeating context (if any) e.g. for .OrderItems in a group with tag repeating rules
	 *
	 * @return String
	 */
	private String getRepeatingContext() {
		if (repeatingStack != null && !repeatingStack.isEmpty())
			return repeatingStack.peek();

		return null;
	}

	/**
	 * Add the property, expression ID and Type (like showWhen, disableWhen etc) in the JSON object
	 * @param property
	 * @param expressionId
	 * @param type
	 */
	private void addPropertyData(String property, String expressionId, String type){

		// This expects the expression to be in expressionData already, with a JSON object under
		// the given type.
		JsonObject expressionTypeObj = expressionData.getAsJsonObject(expressionId).getAsJsonObject(type);


		JsonArray propsList = expressionTypeObj.getAsJsonArray("props");

		if(propsList == null || propsList.isJsonNull()){
			propsList = new JsonArray();
			expressionTypeObj.add("props", propsList);
		}
		// Only the first property recorded after the flag was set marks the type as isparamdp.
		if(IS_PARAM_DP){
			expressionTypeObj.addProperty("isparamdp", true);
			IS_PARAM_DP = false;
		}
		// Repeated calls for the same id and type keep appending, so props can hold duplicates
		// across calls.
		propsList.add(new JsonPrimitive(property));
	}


	@Override
	public void emitExpressionJson() {

		// The wrapper nests all entries under the "expressions" key for the client call.
		JsonObject expressionsMap = new JsonObject();

		expressionsMap.add("expressions", expressionData);
		
		int expressionsLen = expressionData.entrySet().size();

		// When there is nothing to send, no script is written and no state is cleared.
		if (expressionsLen != 0 || hasNTExpression) {

			StringBuilder sb = new StringBuilder();

			// The guard makes the script do nothing when the client-side evaluator is not loaded.
			sb.append("<script>if(typeof pega != 'undefined' && pega.ui && pega.ui.ExpressionEvaluator)");
			if (expressionsLen != 0) {
				sb.append("pega.ui.ExpressionEvaluator.addExpressionMeta(").append(expressionsMap.toString()).append(");");
			}
			if (hasNTExpression) {
				sb.append("pega.ui.ExpressionEvaluator.setNTExpressionStatus(true);");
			}
			sb.append(";</script>");

			componentRuntime.getScriptLoader().includeInlineScript(sb.toString());

			// Only the expressions and the NT flag are reset; the repeating stack keeps its
			// contexts.
			this.clear();
		}

	}

	private void clear() {
		expressionData=new JsonObject();
		hasNTExpression = false;
	}

	@Override
	public void addDefaultValue(String property, String value) {
		// Default values are ignored.
		return;
	}

	@Override
	public void pushToRepeatingStack(String context) {
		repeatingStack.push(context);

	}

	@Override
	public String popFromRepeatingStack() {
		// An empty stack returns null instead of throwing.
		if (repeatingStack != null && !repeatingStack.isEmpty())
			return repeatingStack.pop();

		return null;
	}

}
