/*
 * Records query chains that the generated code needs as fields, and turns each one into a private
 * final field that is initialised in the constructor. Callers register a field name with its
 * field-access chain and target type through addQueryReference. post then declares a final local
 * queryBuilderFactory from loadtime.get and appends one constructor assignment per registered
 * name. getQuery builds each assignment's value by starting from queryBuilderFactory.create() and
 * folding every field access through QueryFieldAccessNodeVisitor. post reads the map once, so
 * names registered after it runs get no field.
 */
package com.lanritec.platform.codegeneration.il.internal.generator.java.interconnect;

import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.AssignExpr;
import com.github.javaparser.ast.expr.ClassExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.SimpleName;
import com.github.javaparser.ast.expr.VariableDeclarationExpr;
import com.github.javaparser.ast.stmt.ExpressionStmt;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.internal.generator.java.JavaCodeGenerator;
import com.lanritec.platform.codegeneration.il.internal.generator.java.interconnect.clipboard.query.QueryBuilderTypeVisitor;
import com.lanritec.platform.codegeneration.il.internal.generator.java.interconnect.clipboard.query.QueryFieldAccessNodeVisitor;
import com.lanritec.platform.codegeneration.il.internal.generator.java.interconnect.clipboard.query.QueryFieldInfo;
import com.lanritec.platform.codegeneration.il.nodes.ILFieldAccess;
import com.lanritec.platform.codegeneration.il.types.ILType;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"Guava", "PMD.BeanMembersShouldSerialize"})
public class QueryReference implements JavaInterconnect {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final JavaCodeGenerator delegate;

	// Keyed by the generated field name; each value pairs the field-access chain with the query's
	// target type, and insertion order fixes the order of the constructor assignments.
	private final Map<String, Map.Entry<List<ILFieldAccess>, ILType>> fileNameFieldAccessMap = new LinkedHashMap<>();

	public QueryReference(JavaCodeGenerator delegate) {
		this.delegate = delegate;
	}

	@Override
	public Set<ImportDeclaration> post(ClassOrInterfaceDeclaration clazz, ConstructorDeclaration ctorDeclaration, MethodDeclaration mainMethod) {
		// With nothing registered, the constructor is left untouched and no imports are
		// contributed.
		if (fileNameFieldAccessMap.isEmpty()) {
			return Collections.emptySet();
		} else {

			MethodCallExpr getQueryFactoryMethod = new MethodCallExpr();
			getQueryFactoryMethod.setScope(new NameExpr("loadtime"));
			getQueryFactoryMethod.setName("get");
			getQueryFactoryMethod.setArguments(NodeList.nodeList(new Expression[]{new ClassExpr(QueryFieldInfo.QUERY_FACTORY.getType())}));

			VariableDeclarator queryFactoryVar = new VariableDeclarator(QueryFieldInfo.QUERY_FACTORY.getType(),
				new SimpleName("queryBuilderFactory"), getQueryFactoryMethod);

			VariableDeclarationExpr queryFactoryVarExpr = new VariableDeclarationExpr(queryFactoryVar, Modifier.FINAL);

			// Appended before the loop's assignments, so the local factory is in scope for every
			// create() call that follows it.
			ctorDeclaration.getBody().getStatements().add(new ExpressionStmt(queryFactoryVarExpr));

			Set<ImportDeclaration> declaredImports = new HashSet<>();
			declaredImports.add(QueryFieldInfo.QUERY_FACTORY.getImportDeclaration());

			for (Map.Entry<String, Map.Entry<List<ILFieldAccess>, ILType>> entry : fileNameFieldAccessMap.entrySet()) {
				ILType targetType = entry.getValue().getValue();
				List<ILFieldAccess> queryFieldAccessList = entry.getValue().getKey();
				final String variableName = entry.getKey();
				MethodCallExpr methodCallExpr = getQuery(new MethodCallExpr(new NameExpr("queryBuilderFactory"), "create"), targetType, queryFieldAccessList);
				// The field's declared type and its import come from the finished call chain, so
				// they follow whichever build method getQuery chose for the target type.
				QueryFieldInfo methodExprFieldInfo = QueryBuilderTypeVisitor.getFieldInfoForExpr(methodCallExpr);
				declaredImports.add(methodExprFieldInfo.getImportDeclaration());

				// Inserting at index 0 puts each new field ahead of the earlier ones, so the
				// fields end up at the top of the class in reverse registration order.
				clazz.getMembers().add(0, new FieldDeclaration(EnumSet.of(Modifier.PRIVATE, Modifier.FINAL),
					methodExprFieldInfo.getVariableDeclarator(variableName)));

				AssignExpr initializer = new AssignExpr();
				initializer.setTarget(new NameExpr(variableName));
				initializer.setValue(methodCallExpr);
				initializer.setOperator(AssignExpr.Operator.ASSIGN);
				ctorDeclaration.getBody().getStatements().add(new ExpressionStmt(initializer));
			}

			return declaredImports;
		}
	}

	// putIfAbsent keeps the first registration, so registering the same field name again with
	// other suffixes or another type is ignored.
	public void addQueryReference(ILType targetType, List<ILFieldAccess> suffixes, String fieldName) {
		fileNameFieldAccessMap.putIfAbsent(fieldName, new AbstractMap.SimpleImmutableEntry<>(suffixes, targetType));
	}

	public MethodCallExpr getQuery(final MethodCallExpr scope, final ILType targetType, final List<ILFieldAccess> listFA) {

		MethodCallExpr interimExpr = scope;

		// Index of the last access; listFA must be non-empty, because an empty list makes get(-1)
		// throw.
		final int size = listFA.size() - 1;

		// Only the last access's checked flag decides whether the chain ends with ifPresent.
		boolean ifPresent = listFA.get(size).isChecked();

		// Declarative mode prefixes allowMissingPropertyException and never emits ifPresent, even
		// when the last access is checked.
		if (delegate.useDeclarativeAPIs()) {
			interimExpr = new MethodCallExpr(scope, "allowMissingPropertyException");
			ifPresent = false;
		}

		// Each visitor wraps the expression built so far. For example, accesses a then b on
		// create() give the visit of b applied over the visit of a applied over create().
		for (int i = 0; i <= size; i++) {
			interimExpr = listFA.get(i).accept(new QueryFieldAccessNodeVisitor(delegate, interimExpr));
		}

		// Wrap the last expression in a checked expression.

		if (ifPresent) {
			interimExpr = new MethodCallExpr(interimExpr, "ifPresent");
		}

		MethodCallExpr queryMethodCallExpr = new MethodCallExpr();
		queryMethodCallExpr.setScope(interimExpr);
		// The terminal method name depends on the target type and is chosen by
		// BUILD_METHOD_TYPE_VISITOR.
		queryMethodCallExpr.setName(targetType.accept(QueryBuilderTypeVisitor.BUILD_METHOD_TYPE_VISITOR));

		return queryMethodCallExpr;
	}

}
