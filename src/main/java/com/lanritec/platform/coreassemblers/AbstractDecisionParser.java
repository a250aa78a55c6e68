/*
 * Provides shared parsing help for decision rules whose schema supports circumstancing. It builds
 * a decision AST unit from the schema's parameters, pages and classes and circumstance
 * expressions. It also splits a condition string into an operator and a right-hand operand, and
 * maps operator text onto the AST's binary operators.
 */
package com.lanritec.platform.coreassemblers;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.Parser;
import com.lanritec.platform.codegeneration.ast.RuleMetadata;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.ASTBinaryOperation;
import com.lanritec.platform.codegeneration.ast.nodes.ASTBlock;
import com.lanritec.platform.codegeneration.ast.nodes.ASTTranslatableExpression;
import com.lanritec.platform.codegeneration.ast.nodes.ASTUnit;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTTranslatableExpressionBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTUnitBuilder;
import com.lanritec.platform.codegeneration.ast.types.ASTPageType;
import com.lanritec.platform.codegeneration.ast.types.ASTTypeName;
import com.lanritec.platform.coreassemblers.schema.CircumstancedSchema;
import com.lanritec.platform.coreassemblers.schema.StaticSchema;
import com.lanritec.platform.executionengine.runtime.Aspect;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractDecisionParser<E extends CircumstancedSchema> implements Parser<E> {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * Sentinel returned in place of an operator when a condition has no recognisable one;
	 * getAstBinaryOperator treats it as equality.
	 */
	public static final String NOTFOUND = "NOTFOUND";

	/**
	 * Parameters are read with throwExceptionOnInvalidParam set to true, so a schema with several
	 * parameters where one lacks a name or type fails here.
	 */
	public ASTUnit buildDecisionUnit(
			String unitName, 
			ASTPageType selfType, 
			ASTPageType ruleType,
			ASTBlock logic,
			RuleMetadata metadata, 
			ValueLocation<E> schema, 
			List<String> sourceLines)
	{
			// create a Decision Unit
		return ASTUnitBuilder.unit(
				Aspect.Decision, 
				unitName,
				selfType, 
				ruleType,
				logic,
				ParserHelper.getParameters(schema.value(), true),
				ParserHelper.getPagesAndClasses(schema.value()),
				metadata,
				schema,
				sourceLines, 
				getCircumstanceExpressions(schema));
	}

	
	
	/**
	 * Build circumstance expressions from schema, if any exists
	 */
	public List<ASTTranslatableExpression > getCircumstanceExpressions(ValueLocation<E> schema){
		// The list keeps schema order, circumstance property first and then circumstance date,
		// both typed STRING; it holds zero, one or two entries and is empty when both are blank.
		List<ASTTranslatableExpression> circumstanceExpressions = new ArrayList<>();
		if(!StaticSchema.isBlankTextProp(schema.value().getCircumstanceProp())){
			circumstanceExpressions.add(ASTTranslatableExpressionBuilder.translatableExpression(schema.value().getCircumstanceProp(),
					schema.value().getCircumstanceProp().value(),
					ASTTypeName.typeOf("STRING")));
		}
		if(!StaticSchema.isBlankTextProp(schema.value().getCircumstanceDateProp())){
			circumstanceExpressions.add(ASTTranslatableExpressionBuilder.translatableExpression(schema.value().getCircumstanceDateProp(),
					schema.value().getCircumstanceDateProp().value(),
					ASTTypeName.typeOf("STRING")));
		}
		return circumstanceExpressions;
	}

	/**
	 * Returns {operator, righthand}. The condition must be non-empty, because charAt(0) is read
	 * first. Examples: ">=5" gives {">=", "5"}, "<3" gives {"<", "3"}, "abc" gives {"NOTFOUND",
	 * "abc"}.
	 */
	protected String[] getBreakUpCondition(String condition)
	{
		String operator;
		String righthand;
		
		// Only these five characters can start an operator; anything else keeps the whole text as
		// the operand.
		char firstop = condition.charAt(0);
		if (firstop != '=' && firstop != '^' && firstop != '!' && firstop != '<' && firstop != '>')
		{
			// invalid condition
			operator = "NOTFOUND";
			righthand = condition;
		}
		else if (condition.length() == 1)
		{
			// only one char.  Could be the operator or it could be anything else (right hand operator).
			// so cant tell what it is.
			if (firstop == '!' || firstop == '^')
			{
				// this is definitly not a valid operator.
					operator = "NOTFOUND";
					righthand = condition;
			} 
			else
			{
				// A lone "=", "<" or ">" is taken as the operator with an empty operand.
				operator = condition;
				righthand = "";
			}
		}
		else 
		{
			// A second character of '=' makes a two-character operator such as "!=" or "^="; "<>"
			// does not match here and falls through to "<" with ">" as the operand.
			char secondop = condition.charAt(1);
			if (secondop == '=')
			{
				operator = condition.substring(0,2);
				righthand = condition.substring(2).trim();
			}
			else if (firstop == '!' || firstop == '^')
			{
				// wrong operator
				operator = "NOTFOUND";
				righthand = condition;
			} 
			else
			{
				// Remaining cases start with '=', '<' or '>' followed by something other than '=',
				// so only the first character is the operator.
				operator = condition.substring(0,1);
				righthand = condition.substring(1).trim();
			}
		}
		String [] retval = new String[2];
		retval[0] = operator;
		retval[1] = righthand;
		return retval;
	}

	public  ASTBinaryOperation.ASTBinaryOperator getAstBinaryOperator(String operatorString)
	{
		// A missing operator is treated as equality, so a bare value compares with "==".
		if (NOTFOUND.equals(operatorString) ||  "=".equals(operatorString))
		{
			operatorString = "==";
		}
		else if ("<>".equals(operatorString) ||  "^=".equals(operatorString))
		{
			// Both inequality spellings are mapped to the single "!=" form before the lookup.
			operatorString = "!=";
		}
		return ASTBinaryOperation.ASTBinaryOperator.getOperator(operatorString);
	}
}
