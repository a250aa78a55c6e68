/*
 * Holds static parsing helpers for rule schemas. breakUpComparison splits an expression into left
 * operand, operator and right operand. getParameters turns the schema parameters into AST variable
 * declarations. getPagesAndClasses maps page names to AST page types, and rejects duplicate names.
 */
package com.lanritec.platform.coreassemblers;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.codegeneration.ast.ListLocation;
import com.lanritec.platform.codegeneration.ast.ParserException;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.ASTVariableDeclaration;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTPageTypeBuilder;
import com.lanritec.platform.codegeneration.ast.types.ASTPageType;
import com.lanritec.platform.codegeneration.ast.types.ASTTypeName;
import com.lanritec.platform.coreassemblers.schema.StaticSchema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ParserHelper {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * Characters that can come before "=" to form a two-character operator, giving "^=", "!=",
	 * ">=" and "<=".
	 */
	public static final Predicate<Character> defaultPredicate
		= character -> character == '^' || character == '!' || character == '>' || character == '<';
	
	/**
	 * Returns {lefthand, operator, righthand}. The first "=" takes precedence over "<" and ">".
	 * Example: "a != b" finds '=' at index 3, and '!' before it passes the predicate, giving {"a",
	 * "!=", "b"}.
	 */
	public static String[] breakUpComparison(
			String expression,
			Predicate<Character> predicate
			)
	{
		String [] retArray = new String[3];
		String lefthand = "";
		String righthand = "";
		String operator = "";

		int opIdx = expression.indexOf("=");
		if (opIdx > -1) {
			boolean operatorFound = false;
			// See if we match one of the extended operators that end in "=", like "!=", or "^=".
			// This lop JUST has to be done extra carefully, as there are many ways we can try to index once to few, or too many.
			// First, ensure we have more than one character to work with
			if (opIdx != 0) {
				// The opIdx != 0 guard keeps this read from going before the start of the string
				// when "=" is the first character.
				char charBefore = expression.charAt(opIdx - 1);
				if (predicate.test(charBefore)) {
					operatorFound = true;
					lefthand = expression.substring(0, opIdx - 1).trim();
					operator = expression.substring(opIdx - 1, opIdx + 1);
					righthand = expression.substring(opIdx + 1).trim();
				}
			}
			if (!operatorFound) {
				// "a==b" finds '=' at index 1, and 'a' fails the predicate, so the doubled "==" is
				// taken and the operand starts two characters after the first '='.
				if( opIdx + 1 < expression.length() && expression.charAt(opIdx + 1) == '='){
					lefthand = expression.substring(0, opIdx).trim();
					operator = "==";
					righthand = expression.substring(opIdx + 2).trim();
				}
				else
				{
					lefthand = expression.substring(0, opIdx).trim();
					operator = "=";
					righthand = expression.substring(opIdx + 1).trim();
				}
			}
		}
		else if( (opIdx = expression.indexOf("<")) > -1 ){
			// "x<>y" gives {"x", "<>", "y"}; this branch is reached only when the expression has
			// no "=".
			if( opIdx + 1 < expression.length() && expression.charAt(opIdx + 1) == '>')
			{
				lefthand = expression.substring(0, opIdx).trim();
				operator = "<>";
				righthand = expression.substring(opIdx + 2).trim();
			}
			else
			{
				lefthand = expression.substring(0, opIdx).trim();
				operator = "<";
				righthand = expression.substring(opIdx + 1).trim();
			}
		}
		else if( (opIdx = expression.indexOf(">")) > -1 ){
			// ">" is checked last, so an expression containing both '<' and '>' splits at the '<'.
			lefthand = expression.substring(0, opIdx).trim();
			operator = ">";
			righthand = expression.substring(opIdx + 1).trim();
		}
		else
		{
			// With no operator, both operands stay empty strings rather than holding the
			// expression.
			operator = AbstractDecisionParser.NOTFOUND;
		}

		retArray[0] = lefthand;
		retArray[1] = operator;
		retArray[2] = righthand;
		return retArray;
	}
	/**
	 * A null list, or a list with null contents, yields an empty list.
	 */
	public static List<ASTVariableDeclaration> getParameters(StaticSchema schema, boolean throwExceptionOnInvalidParam) {


		// create a list for AST representations of the parameters as long as they exist

		List<ASTVariableDeclaration> parameters = new ArrayList<>();
		ListLocation<StaticSchema.Parameter> params = schema.getParams();

		if(!((params == null)||(params.value() == null))){

			for(ValueLocation<StaticSchema.Parameter> param : params.value()){
				String paramName = param.value().getParamName().value();
				String paramType = param.value().getParamType().value();

				// An entry with a blank name or type is skipped. It only throws when the list has
				// more than one entry and the flag is set, so a single blank parameter is silently
				// dropped.
				if(paramName != null && !paramName.isEmpty() && paramType != null && !paramType.isEmpty()){
					try{
						parameters.add(new ASTVariableDeclaration(ASTTypeName.typeOf(paramType), paramName));
					} catch(ParserException e){
						// The error is recorded on the type's schema location before rethrowing,
						// so the failing field can be reported where it came from.
						param.value().getParamType().registerError(" ", "Unsupported parameter type, parameterType for input = "+paramType);
						throw new ParserException("Unsupported parameter type, parameterType for input = "+paramType);
					}
				}else{
					if(params.value().size()>1 && throwExceptionOnInvalidParam){
						throw new ParserException("All parameters must have a name and a type");
					}
				}
			}
			return parameters;
		}

		return parameters;
	}

	/**
	 * Returns an empty map when the schema has no pages-and-classes list.
	 */
	public static Map<String,ASTPageType> getPagesAndClasses(StaticSchema schema) {
		ListLocation<StaticSchema.PagesAndClasses> pgAndClasses = schema.getPagesandClasses();
		if(!(pgAndClasses == null || pgAndClasses.value() == null) ) {
			// A supplier is used because a stream can be consumed only once, and the filtered
			// entries are walked twice: once for the duplicate check and once to build the map.
			Supplier<Stream<ValueLocation<StaticSchema.PagesAndClasses>>> nonBlankPAndC = 
					()->pgAndClasses.value().stream().filter(e->!( 
						StringUtils.isBlank(e.value().getPageName().value()) || 
						StringUtils.isBlank(e.value().getpageClass().value()))
						);
			
			HashSet<String> pageNames = new HashSet<>();
			Function<ValueLocation<StaticSchema.PagesAndClasses>, String> getLoopName = e->e.value().getPageName().value();
			// The lambda always returns true, so allMatch visits every name. It serves only to
			// throw on the first repeated page name, with a message naming it.
			nonBlankPAndC.get().map(getLoopName).allMatch(e->{
				if( !  pageNames.add(e)) {
					throw new UnsupportedOperationException(String.format("Duplicate page entry: %s not supported in IL rules Pages & Classes", e));
				}
				return true;
			});
			
			Function<ValueLocation<StaticSchema.PagesAndClasses>, String> getPName = e->e.value().getPageName().value();
			Function<ValueLocation<StaticSchema.PagesAndClasses>, String> getPClass = e->e.value().getpageClass().value();

			// Rows with a blank page name or class were filtered out above, so only complete rows
			// become name-to-page-type entries.
			return 
			nonBlankPAndC.get()
			.collect(
						Collectors.toMap(getPName, 
								e-> ASTPageTypeBuilder.pageType(getPClass.apply(e)))
						);
		}
		return Collections.emptyMap();
	}
	
}
