/*
 * Collects private static final field declarations and, when post runs, inserts them at the top of
 * the generated class body. addReferenceForClass may run any number of times before post, and only
 * the first declaration for each field name is kept. No imports are contributed.
 */
package com.lanritec.platform.codegeneration.il.internal.generator.java.interconnect;

import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.SimpleName;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PropertyReference implements JavaInterconnect {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * Keyed by field name; HashMap iteration order decides the order in which fields are inserted.
	 */
	private Map<String, BodyDeclaration> references = new HashMap<>();
	@Override
	public Set<ImportDeclaration> post(ClassOrInterfaceDeclaration clazz, ConstructorDeclaration ctorDeclaration, MethodDeclaration mainMethod) {
		// Each insert at index 0 pushes earlier ones down, so the fields end up in reverse
		// iteration order ahead of all existing members.
		references.values().forEach(x -> clazz.getMembers().add(0, x));
		return Collections.emptySet();
	}

	/**
	 * Builds private static final <type> <fieldName> = expression; a null name becomes "empty", so
	 * several null-named calls collide and only the first is kept.
	 */
	public void addReferenceForClass(Expression expression, String fieldName, String type) {

		if(fieldName == null)
			fieldName = "empty";
		VariableDeclarator arrayVar = new VariableDeclarator(new ClassOrInterfaceType(type), new SimpleName(fieldName).asString(), expression);
		FieldDeclaration fieldDeclaration = new FieldDeclaration(EnumSet.of(Modifier.PRIVATE, Modifier.STATIC, Modifier.FINAL), arrayVar);
		
		// A later call with an existing name is ignored even if its type or expression differs.
		references.putIfAbsent(fieldName, fieldDeclaration);

	}

}
