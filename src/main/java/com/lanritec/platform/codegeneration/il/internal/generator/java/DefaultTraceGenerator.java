/*
 * Builds JavaParser statements that emit tracing calls and catch clauses into generated Java code,
 * using the JavaCodeGenerator delegate to turn each IL tracing argument into a Java expression.
 * The two-argument getTracerCall produces an unscoped prolog or epilog call for data transform
 * tracers. The one-argument form produces a logTraceEvent call on a fixed scope name.
 * generateCatchStatements reads the delegate's variable stack to decide whether a catch clause is
 * needed.
 */
package com.lanritec.platform.codegeneration.il.internal.generator.java;

import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.SimpleName;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.CatchClause;
import com.github.javaparser.ast.stmt.ExpressionStmt;
import com.github.javaparser.ast.stmt.Statement;
import com.github.javaparser.ast.stmt.ThrowStmt;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.github.javaparser.ast.type.Type;
import com.lanritec.platform.codegeneration.ast.tracer.AbstractTracerMetaData;
import com.lanritec.platform.codegeneration.ast.tracer.DataTransformTracerData;
import com.lanritec.platform.codegeneration.il.internal.generator.java.interconnect.datatransform.DataTransformCompilationUnitBuilder;
import com.lanritec.platform.codegeneration.il.internal.util.SafeJavaParser;
import com.lanritec.platform.codegeneration.il.nodes.ILExpression;

import java.util.List;
import java.util.stream.Collectors;

public class DefaultTraceGenerator implements TraceGenerator {

	/**
	 * Supplies the IL-to-Java visitor used for tracing arguments and the variable stack consulted
	 * when building catch clauses.
	 */
	JavaCodeGenerator delegate;

	DefaultTraceGenerator(JavaCodeGenerator delegate) {
		this.delegate = delegate;
	}

	@Override
	public Statement getTracerCall(AbstractTracerMetaData tracerMetaData, boolean isProlog) {

		MethodCallExpr methodCall = new MethodCallExpr();
		// Never reassigned, so the prolog or epilog call is emitted without a receiver.
		Expression scope = null;
		NodeList<Expression> args = new NodeList<>();
		String methodName = null;
		if (tracerMetaData instanceof DataTransformTracerData) {
			methodName = isProlog ? "actionProlog" : "actionEpilog";
			DataTransformTracerData dataTransformTracerData = (DataTransformTracerData) tracerMetaData;
			List<? extends ILExpression> metadataArgs = dataTransformTracerData.getTracingArgs();
			// The supplier returns the existing args list, so translated arguments are appended
			// into it in their IL order before the trace context is added after them.
			metadataArgs.stream().map(statement -> (Expression) statement.accept(delegate)).collect(Collectors.toCollection(() -> args));
			// Last argument is runtime trace context.
			args.add(SafeJavaParser.createNameExpr("runtimeTraceContext"));
		}
		methodCall.setName(methodName);
		methodCall.setScope(scope);
		methodCall.setArguments(args);
		return new ExpressionStmt(methodCall);
	}

	@Override
	public Statement getTracerCall(AbstractTracerMetaData tracerMetaData) {

		String methodName = "logTraceEvent";
		NodeList<Expression> args = new NodeList<>();
		// Unlike the two-argument form, any tracer type is accepted here and no trace context
		// argument is appended.
		List<? extends ILExpression> metadataArgs = tracerMetaData.getTracingArgs();
		metadataArgs.stream().map(statement -> (Expression) statement.accept(delegate)).collect(Collectors.toCollection(() -> args));

		MethodCallExpr methodCall = new MethodCallExpr();
		methodCall.setName(methodName);
		methodCall.setScope(new NameExpr("pega"));
		methodCall.setArguments(args);
		return new ExpressionStmt(methodCall);

	}

	@Override
	public NodeList<CatchClause> generateCatchStatements() {
		// catch (Exception e).
		NodeList<CatchClause> catchClauses = new NodeList<>();

		// A catch clause is produced only when a runtimeTraceContext variable is on the stack;
		// otherwise the returned list is empty and no exception handling is generated.
		if (delegate.variableStack.getVarStack("runtimeTraceContext") != null) {
			String exceptionVarName = delegate.variableStack.peek("e");
			Type exceptionType = new ClassOrInterfaceType("Exception");
			Parameter catchParam = new Parameter(exceptionType, new SimpleName(exceptionVarName));
			NodeList<Statement> catchStatements = new NodeList<>();
			catchStatements.add(DataTransformCompilationUnitBuilder.createSetErrorCall(exceptionVarName));
			// Rethrows the same exception after recording the error, so tracing it does not
			// swallow it.
			catchStatements.add(new ThrowStmt(new NameExpr(exceptionVarName)));
			catchClauses.add(new CatchClause(catchParam, new BlockStmt(catchStatements)));

		}
		return catchClauses;
	}

}
