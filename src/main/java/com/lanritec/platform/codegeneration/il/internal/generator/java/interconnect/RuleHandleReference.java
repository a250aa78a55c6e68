/*
 * Hands out stable field names for the rule handles used in generated code, and in post turns each
 * one into a private final RuleHandle field initialised in the constructor. getRuleReference
 * assigns the names rule0, rule1 and so on in first-request order. post then declares a final
 * local ruleHandleFactory from loadtime.get and appends one ruleHandleFactory.create(pageClass,
 * instanceId, firstKey) assignment per handle. A handle first requested after post has run gets a
 * name but no field.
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
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.internal.util.SafeJavaParser;
import com.lanritec.platform.codegeneration.il.types.functions.ILRuleDescriptor;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"Guava", "PMD.BeanMembersShouldSerialize"})
public class RuleHandleReference implements JavaInterconnect {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    // Built from simple names only; post adds no import declarations for these types.
    private static final ClassOrInterfaceType RULE_HANDLE_FACTORY = new ClassOrInterfaceType("RuleHandleFactory");
    private static final ClassOrInterfaceType RULE_HANDLE = new ClassOrInterfaceType("RuleHandle");

    // Maps each handle to the NameExpr that callers use to refer to its field; LinkedHashMap keeps
    // the constructor assignments in rule0, rule1 order.
    private final Map<ILRuleDescriptor.RuleHandle, NameExpr> names = new LinkedHashMap<>();
    private final InstanceIdCalculator instanceIdCalculator;

    public RuleHandleReference(InstanceIdCalculator instanceIdCalculator) {
        this.instanceIdCalculator = instanceIdCalculator;
    }

    @Override
    public Set<ImportDeclaration> post(final ClassOrInterfaceDeclaration clazz, final ConstructorDeclaration ctorDeclaration, final MethodDeclaration mainMethod) {
        // With no handles requested, the class and constructor are left unchanged.
        if (!names.isEmpty()) {
            MethodCallExpr getRuleFactoryMethod = new MethodCallExpr();
            getRuleFactoryMethod.setScope(new NameExpr("loadtime"));
            getRuleFactoryMethod.setName("get");
            getRuleFactoryMethod.setArguments(NodeList.nodeList(new Expression[]{new ClassExpr(RULE_HANDLE_FACTORY)}));

            VariableDeclarator ruleHandleFactoryVar = new VariableDeclarator(RULE_HANDLE_FACTORY,
                new SimpleName("ruleHandleFactory"), getRuleFactoryMethod);

            VariableDeclarationExpr ruleHandleFactoryVarExpr = new VariableDeclarationExpr(ruleHandleFactoryVar, Modifier.FINAL);

            // Added before the loop, so the local factory comes before every assignment that calls
            // create on it.
            ctorDeclaration.getBody().getStatements().add(new ExpressionStmt(ruleHandleFactoryVarExpr));

            for (Map.Entry<ILRuleDescriptor.RuleHandle, NameExpr> entry : names.entrySet()) {
                ILRuleDescriptor.RuleHandle ruleHandle = entry.getKey();
                NameExpr nameField = entry.getValue();

                VariableDeclarator ruleHandleVar = new VariableDeclarator(RULE_HANDLE, new SimpleName(nameField.getName().asString()).asString());

                FieldDeclaration fieldDeclaration = new FieldDeclaration(EnumSet.of(Modifier.PRIVATE, Modifier.FINAL), ruleHandleVar);
                // Index 0 places each field ahead of the earlier ones, so rule1 ends up above
                // rule0 among the class members.
                clazz.getMembers().add(0, fieldDeclaration);

                NodeList<Expression> args = new NodeList<>();
                args.add(SafeJavaParser.createStringLiteral(ruleHandle.getRuleType().getPageClass().getClassName()));
                args.add(SafeJavaParser.createStringLiteral(instanceIdCalculator.calculateInsId(ruleHandle)));
                // Only the first key is passed, so every handle must carry at least one key; an
                // empty array makes this throw.
                args.add(SafeJavaParser.createStringLiteral(ruleHandle.getKeys()[0]));

                MethodCallExpr create = new MethodCallExpr();
                create.setScope(new NameExpr("ruleHandleFactory"));
                create.setName("create");
                create.setArguments(args);

                AssignExpr initializer = new AssignExpr();
                // The target is the same NameExpr instance that is stored in the map and handed
                // out by getRuleReference.
                initializer.setTarget(nameField);
                initializer.setValue(create);
                initializer.setOperator(AssignExpr.Operator.ASSIGN);
                ctorDeclaration.getBody().getStatements().add(new ExpressionStmt(initializer));
            }
        }
        // Both branches return an empty set, so this interconnect contributes no imports.
        return Collections.emptySet();
    }

    public NameExpr getRuleReference(final ILRuleDescriptor.RuleHandle ruleHandle) {
        // names.size() is read before the new entry is stored, so the first handle becomes rule0
        // and the second rule1. Asking again for a handle already in the map returns its existing
        // NameExpr.
        return names.computeIfAbsent(ruleHandle, n -> new NameExpr(String.format("rule%d", names.size())));
    }
}
