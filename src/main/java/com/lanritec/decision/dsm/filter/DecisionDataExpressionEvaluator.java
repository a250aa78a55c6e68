/*
 * Evaluates a boolean formula over labelled when-rule results and explains how it came out. Static
 * helpers rewrite a formula written with AND, OR and NOT into MVEL syntax, check it and compile
 * it. An instance then receives one boolean per label through addResult; these become the
 * variables for running the compiled form, and getExplanationMessage rewrites the raw formula with
 * each label's rule name and value. The needed order is compile, construct, add every label's
 * result, then evaluate or explain.
 */
package com.lanritec.decision.dsm.filter;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mvel2.MVEL;
import org.mvel2.ParserContext;

/**
 * This class creates Decision Data expression evaluator
 *
 */
public class DecisionDataExpressionEvaluator {

	public static final String VERSION = ModuleVersion.register("$Id: DecisionDataExpressionEvaluator.java 0 2019-10-10 14:59:39Z - $");

	public static final String COPYRIGHT = "Copyright (c) 2013  Example Vendor Ltd.";
	
	private String expression;
	private Serializable compiledExpression;
	/**
	 * Keys serve as variable names for the compiled form, which is upper-cased. For example, "a
	 * and not b" compiles to "A && ! B", so it needs the keys A and B.
	 */
	private Map<String, Boolean> resultMap = new HashMap<String, Boolean>();
	private Map<String, String> messageMap = new HashMap<>();
	
	public DecisionDataExpressionEvaluator(final String expression, final Serializable compiledExpression){	
		this.expression = expression;
		this.compiledExpression = compiledExpression;
	}
	
	public void addResult(String resultKey, String whenRuleName, boolean result){
		this.resultMap.put(resultKey, result);
		// Adding the same key again replaces both its value and its explanation.
		this.messageMap.put(resultKey, getExplanation(whenRuleName, result));
	}
	
	private String getExplanation(String whenRuleName, boolean result) {
		StringBuilder builder = new StringBuilder("(").append(whenRuleName).append(" = ").append(result).append(")");
		return builder.toString();
	}
	
	
	public boolean evaluateExpression(){		
		// Every label in the compiled form needs an entry in resultMap, and the cast requires the
		// expression to produce a Boolean.
		return (Boolean) MVEL.executeExpression(this.compiledExpression, this.resultMap);
	}		
	
	public static boolean validateExpression(final List<String> participants, String expression)
	{
		expression = sanitizeExpression(expression);
		for(final String participant : participants){
	    	// The check runs on the upper-cased text, so participants must be given in upper case.
	    	// For example, [A, B] with "a or b" becomes "A || B" and then "true || true".
	    	if(!expression.contains(participant)){
	    		throw new PRRuntimeException(String.format("Invalid item in expression %s", participant)); 
	    	}
	    	expression = expression.replaceAll("\\b"+participant+"\\b", "true");
	    }
		
	       /*try catch block used for invalid expression like empty expression or with unused labels*/
			try{
				// Once the participants are replaced, any leftover label or syntax error makes
				// evaluation throw, and the error is rethrown as PRRuntimeException.
				MVEL.eval(expression, Boolean.class);
			}catch (Exception e) {
				throw new PRRuntimeException(e.getMessage());
			}
	        return true;
	}
	
	public static Serializable compileExpression(String expression) {		
		expression = sanitizeExpression(expression);
		ParserContext context = new ParserContext();		
		return MVEL.compileExpression(expression,context);
	}

	/*method to sanitize expression: upper-cases it and replaces the
     * logical operators to avoid syntax exception. for ex. AND, NOT*/
	private static String sanitizeExpression(String expression) {
		expression = expression.toUpperCase();
		//replace AND, OR, NOT with MVEL equivalent operators
		expression = expression.replaceAll("\\bAND\\b", "&&");
	    expression = expression.replaceAll("\\bOR\\b", "||");
	    expression = expression.replaceAll("\\bNOT\\b", "!");
		return expression;
	}

	public String getExplanationMessage() {
		try {
			String message = this.expression;
			for(Map.Entry<String, String> element : messageMap.entrySet()) {
				String operandLabel = element.getKey();
				String operandMessage = element.getValue();
				// Labels are replaced in the original, not upper-cased, expression. For example,
				// "A AND B" with A→"(IsGold = true)" and B→"(HasOffer = false)" gives "(IsGold =
				// true) AND (HasOffer = false)".
				message = message.replaceAll("\\b"+operandLabel+"\\b",operandMessage);
			}
			return message;	
		}catch(Exception e) {
			throw new PRRuntimeException("Error while constructing the explaination message", e);
		}
	}
}
