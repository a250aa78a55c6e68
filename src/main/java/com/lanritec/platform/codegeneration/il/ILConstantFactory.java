/*
 * Turns literal text into ILConstant nodes, choosing the conversion either from a Java type name
 * or from an ILScalar kind. Numeric text is parsed with the standard wrapper classes, and parse
 * failures are rethrown as SemanticAnalysisException. Character literals are length-checked after
 * unescaping, and text literals are unquoted before they are wrapped. Unsupported kinds raise
 * UnsupportedOperationException.
 */
package com.lanritec.platform.codegeneration.il;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.codegeneration.il.nodes.ILConstant;
import com.lanritec.platform.codegeneration.il.types.ILScalar;

import org.apache.commons.lang.StringEscapeUtils;

public class ILConstantFactory {
	private static final String VERSION = ModuleVersion.register("$Id:$");
	
	/**
	 * javaType is matched exactly against source type names such as "int" or "BigDecimal"; any
	 * other name, including "Date", is rejected.
	 */
	public ILConstant createILNode(String javaType, String text)
	{
		ILConstant returnNode;
		switch(javaType)
		{
			case "boolean":
				returnNode =  ILConstant.create(Boolean.valueOf(text));
				break;
				
			case "int":
			case "long":
				// TODO verify that ints and longs are printed correctly 
				try {
					// long text is also parsed as an Integer, so "3000000000" overflows int and
					// ends in a SemanticAnalysisException.
					returnNode =  ILConstant.create(Integer.valueOf(text));
				} catch(NumberFormatException e) {
					throw new SemanticAnalysisException("Error in creating an Integer from text", e);
				}
				break;
			
			case "float":
			case "double":
				// TODO floats and doubles may be a problem going to and from
				// text
				try 
				{
					// Text ending in f or F, such as "1.5f", is rejected as a float; "1.5d" still
					// reaches Double.valueOf and parses.
					if(text.toLowerCase().endsWith("f")) {
						throw new NumberFormatException("Floats not yet supported within IL: " + text);
					} else {
						returnNode =  ILConstant.create(Double.valueOf(text));
					}
				}catch(NumberFormatException e) {
					throw new SemanticAnalysisException("Error in creating an Double from text", e);
				}
				break;
				
			case "BigDecimal":
				returnNode =  ILConstant.create(new com.lanritec.ibm.icu.math.BigDecimal(text));
				break;
			
			case "char":
				String parsedText = StringEscapeUtils.unescapeJava(text);
				// Escapes are resolved first so that the length test counts real characters: the
				// four characters '\n' become a quote, a newline and a quote, three in all.
				// createCharacter still receives the original text.
				if (parsedText.length() != 3 || (parsedText.charAt( 0) != '\'' && parsedText.charAt( 2) != '\'' )) 
				{
					throw new IllegalStateException( "Invalid Character literal :  " + text);
				}
				returnNode = ILConstant.createCharacter(text);
				break;
			
			case "String":
				// The comparison uses the still-quoted text, so only the literal together with its
				// quotes matches.
				if ("\"<current>\"".equals(text))
				{
					throw new UnsupportedOperationException("IL does not support <current> keyword.");
				}
				returnNode = ILConstant.create(StringUtils.unquoteWithEscapeCheck(text));
				break;
			
			case "Date":
			default:
				throw new UnsupportedOperationException("Invalid ILConstant Type " + javaType);
		}
		return returnNode;
	}

	/**
	 * Same conversions keyed by ILScalar, with date, date-time and time-of-day kinds added. The
	 * DOUBLE case has no suffix check, and Double.valueOf accepts a trailing f or d, so "1.5f"
	 * yields 1.5 here.
	 */
	public ILConstant createILNodeFrom(ILScalar scalarLiteralType, String text)
	{
		ILConstant returnNode;
		switch(scalarLiteralType)
		{
			case TRUEFALSE:
				returnNode =  ILConstant.create(Boolean.valueOf(text));
				break;
				
			case INTEGER:
				// TODO verify that ints and longs are printed correctly 
				try {
					returnNode =  ILConstant.create(Integer.valueOf(text));
				} catch(NumberFormatException e) {
					throw new SemanticAnalysisException("Error in creating an Integer from text", e);
				}
				break;
				
			case DOUBLE:
				// TODO floats and doubles may be a problem going to and from
				// text
				try 
				{
					returnNode =  ILConstant.create(Double.valueOf(text));
				}catch(NumberFormatException e) {
					throw new SemanticAnalysisException("Error in creating an Double from text", e);
				}
				break;
				
			case DECIMAL:
				returnNode =  ILConstant.create(new com.lanritec.ibm.icu.math.BigDecimal(text));
				break;
			
			case CHARACTER:
				String parsedText = StringEscapeUtils.unescapeJava(text);
				if (parsedText.length() != 3 || (parsedText.charAt( 0) != '\'' && parsedText.charAt( 2) != '\'' )) 
				{
					throw new IllegalStateException( "Invalid Character literal :  " + text);
				}
				returnNode = ILConstant.createCharacter(text);
				break;
			
			case TEXT:
				returnNode = ILConstant.create(StringUtils.unquoteWithEscapeCheck(text));
				break;
			
			case DATE:
				returnNode = ILConstant.createDate(text);
				break;
				
			case DATETIME:
				returnNode = ILConstant.createDateTime(text);
				break;

			case TIMEOFDAY:
				returnNode = ILConstant.createTimeOfDay(text);
				break;
				
			// Any ILScalar constant not listed above ends here.
			default:
				throw new UnsupportedOperationException("Invalid ILConstant Type " + scalarLiteralType);
		}
		return returnNode;
	}
}
