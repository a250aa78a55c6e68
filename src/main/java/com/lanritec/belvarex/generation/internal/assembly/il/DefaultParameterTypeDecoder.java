/*
 * Maps AST parameter type names to the type strings stored in a rule's parameter list. Page types
 * become "Text", lists take their element's string, value types become "Value", and parameter page
 * types pass their declared type through. Scalars map one by one, with text giving "String" and
 * true/false giving "Boolean". Any other type name reaches handle and throws
 * UnsupportedOperationException.
 */
package com.lanritec.belvarex.generation.internal.assembly.il;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.types.ASTListType;
import com.lanritec.platform.codegeneration.ast.types.ASTPageType;
import com.lanritec.platform.codegeneration.ast.types.ASTParameterPageType;
import com.lanritec.platform.codegeneration.ast.types.ASTScalarType;
import com.lanritec.platform.codegeneration.ast.types.ASTTypeName;
import com.lanritec.platform.codegeneration.ast.types.ASTValueType;
import com.lanritec.platform.codegeneration.ast.types.visitors.DefaultActionTypeNameVisitor;

public class DefaultParameterTypeDecoder extends DefaultActionTypeNameVisitor<String> {

	private final static String VERSION = ModuleVersion.register("$Id:$");

	@Override
	protected String handle(ASTTypeName node) {
		throw new UnsupportedOperationException("Unknown parameter type: " + node);
	}

	@Override
	public String visit(ASTPageType pageType) {
		return "Text";
	}

	@Override
	public String visit(ASTListType listType) {
		// Recursing through accept(this) strips every list layer, so a list of lists of integers
		// gives "Integer". Subclass overrides also apply to the element type.
		return listType.getValueType().accept(this);
	}

	@Override
	public String visit(ASTScalarType scalarType) {
		switch (scalarType.getType()) {
		case TEXT:
			return "String";
		case INTEGER:
			return "Integer";
		case DECIMAL:
			return "Decimal";
		case DOUBLE:
			return "Double";
		case TRUEFALSE:
			return "Boolean";
		case DATE:
			return "Date";
		case DATETIME:
			return "DateTime";
		case TIMEOFDAY:
			return "TimeOfDay";
		default:
			// A scalar kind outside the eight listed throws rather than falling back to a default
			// string.
			throw new IllegalArgumentException("Unsupported ASTScalarType: " + scalarType.getType());
		}
	}

	@Override
	public String visit(ASTValueType valueType) {
		return "Value";
	}

	@Override
	public String visit(ASTParameterPageType parameterPageType) {
		return parameterPageType.getParamType();
	}

}
