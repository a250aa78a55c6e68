/*
 * Generates the Java code that removes a data page, a clipboard page or a property, depending on
 * what the removed IL record is. generateFieldRemove is the entry point: a scalar record is
 * treated as a constant page name, a function call as a parameterised data page, and field
 * addresses or accesses as values bound to a fresh local and handed to a runtime utility. IL
 * sub-expressions are translated through the supplied visitor, declared types through the type
 * translator, and utility scopes come from the runtime reference.
 */
package com.lanritec.platform.codegeneration.il.internal.generator.java;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.StringLiteralExpr;
import com.github.javaparser.ast.expr.VariableDeclarationExpr;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.ExpressionStmt;
import com.github.javaparser.ast.stmt.Statement;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.ExceptionThrowingNodeVisitor;
import com.lanritec.platform.codegeneration.il.ILVisitor;
import com.lanritec.platform.codegeneration.il.internal.generator.java.interconnect.RuntimeReference;
import com.lanritec.platform.codegeneration.il.internal.util.SafeJavaParser;
import com.lanritec.platform.codegeneration.il.nodes.ILBinding;
import com.lanritec.platform.codegeneration.il.nodes.ILConstant;
import com.lanritec.platform.codegeneration.il.nodes.ILExpression;
import com.lanritec.platform.codegeneration.il.nodes.ILFieldAccess;
import com.lanritec.platform.codegeneration.il.nodes.ILFieldAddress;
import com.lanritec.platform.codegeneration.il.nodes.ILFieldRemove;
import com.lanritec.platform.codegeneration.il.nodes.ILFunctionCall;
import com.lanritec.platform.codegeneration.il.nodes.ILParamConstructor;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.ILType;
import com.lanritec.platform.codegeneration.il.types.functions.DataPageDescriptor;
import com.lanritec.platform.codegeneration.il.types.records.ILPageRecordType;

import java.util.ArrayList;
import java.util.List;

public class FieldRemoveJavaGenerator {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	public static final String REMOVE_DATA_PAGE = "removeDataPage";

	private final RuntimeReference runtime;
	private ILVisitor vistor;
	private JavaTypeTranslator javaTypeTranslator;
	/**
	 * Per-instance counter for local names; incremented before use, so successive property
	 * removals in one generator get remove_1, remove_2 and so on.
	 */
	int varNameCounter = 0;

	public FieldRemoveJavaGenerator(ILVisitor delegate, JavaTypeTranslator typeTranslator, RuntimeReference runtime) {
		this.vistor = delegate;
		this.javaTypeTranslator = typeTranslator;
		this.runtime = runtime;
	}

	public Node generateFieldRemove(ILFieldRemove ilFieldRemoveExpression) {
		ILExpression expression = ilFieldRemoveExpression.getRecord();
		// Checked before visitor dispatch; the cast assumes any scalar-typed record is an
		// ILConstant holding the page name.
		if (expression.getType() instanceof ILScalar) {
			return removeDataPageWithoutParameters((ILConstant) expression);
		}
		// Node kinds not overridden below fall to the base visitor's own handling.
		return expression.accept(new ExceptionThrowingNodeVisitor<Node>() {
			@Override
			public Node visit(ILFieldAddress iLFieldAddress) {
				return removeExprForProperty(ilFieldRemoveExpression);
			}

			@Override
			public Node visit(ILFieldAccess cellRecordType) {
				return removeExprForProperty(ilFieldRemoveExpression);
			}

			@Override
			public Node visit(ILFunctionCall iLFunctionCall) {
				// Data page calls take the parameterised path even with no arguments, which yields
				// just the name literal.
				return removeDataPageWithParameters((ILFunctionCall) expression);
			}
		});

	}

	/*
	 * Remove Data Page with parameters
	 * remove the datapage with parameters
	 * ex: pega.removeDataPage(".getAllEmployees", param1, param2);
	 */
	private Node removeDataPageWithParameters(ILFunctionCall ilFunctionCall) {
		MethodCallExpr call = new MethodCallExpr();
		call.setScope(SafeJavaParser.createNameExpr("pega"));
		call.setName(REMOVE_DATA_PAGE);
		List<Expression> args = new ArrayList<>();
		final DataPageDescriptor desc = (DataPageDescriptor) ilFunctionCall.getDescriptor();
		final String dpName = desc.getName();
		args.add(SafeJavaParser.createStringLiteral(dpName));
		// Constant arguments are passed positionally; any other argument must be an
		// ILParamConstructor, whose bindings are flattened into name-value pairs. Example: page
		// ".getAllEmployees" with constant 5 and a binding of a to variable x gives
		// removeDataPage(".getAllEmployees", 5, "a", x).
		for (final ILExpression e : ilFunctionCall.getArguments()) {
			if (e instanceof ILConstant) {
				final Expression value = (Expression) e.accept(vistor);
				args.add(value);
			} else {
				final ILParamConstructor c = (ILParamConstructor) e;
				for (final ILBinding b : c.getBindings()) {
					final String name = b.getName().toString();
					// The placeholder binding name becomes a reference to the ClipboardPage
					// constant instead of a string literal, while its value is still appended
					// after it.
					if ("DP_PARAMETER_NAME_NOT_AVAILABLE_GET_IT_FROM_DEF____".equals(name)) {
						args.add(SafeJavaParser.createNameExpr("ClipboardPage.DP_PARAMETER_NAME_NOT_AVAILABLE"));
					} else {
						args.add(SafeJavaParser.createStringLiteral(name));
					}
					final Expression v = (Expression) b.getValue().accept(vistor);
					args.add(v);
				}
			}
		}

		call.setArguments(NodeList.nodeList(args));

		return call;
	}

	/*
	 * Remove Data Page without parameters
	 * remove the datapage without parameters
	 * ex: pega.removeDataPage(".getAllEmployees");
	 */
	private Node removeDataPageWithoutParameters(ILConstant<String> expression) {
		MethodCallExpr removeDataPageMethodCall = new MethodCallExpr();
		removeDataPageMethodCall.setScope(SafeJavaParser.createNameExpr("pega"));
		removeDataPageMethodCall.setName(REMOVE_DATA_PAGE);
		// Unlike the parameterised path, the name literal is built directly from the constant's
		// value rather than through SafeJavaParser.
		removeDataPageMethodCall.addArgument(new StringLiteralExpr(expression.getValue()));
		return removeDataPageMethodCall;
	}

	/*
	 * Remove field/properties if field is not of scalar type
	 * 
	 * It removes the page or property from clipboard
	 *
	 */

	private Node removeExprForProperty(ILFieldRemove ilFieldRemoveExpression) {

		final String varName = "remove_" + (++varNameCounter);

		// The local is declared with the Java type translated from the record's IL type and
		// initialised with the translated record expression, so the record is evaluated once
		// before the removal call.
		VariableDeclarator variableDeclarator = new VariableDeclarator(
				ilFieldRemoveExpression.getRecord().getType().accept(javaTypeTranslator), varName,
				(Expression) ilFieldRemoveExpression.getRecord().accept(vistor));

		// The utility call receives the local's name as its only argument.
		MethodCallExpr invoke = getMethodCallExpressionByType(ilFieldRemoveExpression.getRecord().getType());
		NodeList<Expression> args = new NodeList<>();
		args.add(new NameExpr(varName));
		invoke.setArguments(args);

		NodeList<Statement> statements = new NodeList<>();
		statements.add(new ExpressionStmt(new VariableDeclarationExpr(variableDeclarator)));
		statements.add(new ExpressionStmt(invoke));

		// Wrapping both statements in a block keeps the generated local scoped to this removal.
		return new BlockStmt(statements);
	}

	private MethodCallExpr getMethodCallExpressionByType(ILType type) {

		MethodCallExpr invoke = new MethodCallExpr();

		// Page record types go to the page utility; every other type, including non-page records,
		// goes to the property utility.
		if (type instanceof ILPageRecordType) {
			invoke.setScope(this.runtime.api(RuntimeReference.API.PAGE_UTILITY));
			invoke.setName("removePageFromClipboard");
		} else {
			invoke.setScope(this.runtime.api(RuntimeReference.API.PROPERTY_UTILITY));
			invoke.setName("removePropertyFromClipboard");
		}
		return invoke;
	}

}
