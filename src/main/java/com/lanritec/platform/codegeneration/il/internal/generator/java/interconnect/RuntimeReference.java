/*
 * Records which runtime services the generated code uses and declares a local variable for each at
 * the top of the generated main method. Callers get a service reference through api, which
 * remembers the service and returns its variable name. post, called afterwards, prepends one final
 * declaration per remembered service, each initialised by runtime.get with the service's short
 * type as the class literal.
 */
package com.lanritec.platform.codegeneration.il.internal.generator.java.interconnect;

import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.ClassExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.SimpleName;
import com.github.javaparser.ast.expr.VariableDeclarationExpr;
import com.github.javaparser.ast.stmt.ExpressionStmt;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Set;

public class RuntimeReference implements JavaInterconnect {

  @SuppressWarnings("unused")
  private static final String VERSION =
      ModuleVersion.register("$Id:$");

  /**
   * Backed by an EnumMap, so repeated api calls for one service keep a single entry, and iteration
   * follows the order in which the enum constants are declared.
   */
  private final Set<API> referenced = Collections.newSetFromMap(new EnumMap<>(API.class));

  @Override
  public Set<ImportDeclaration> post(ClassOrInterfaceDeclaration clazz, ConstructorDeclaration constructorDeclaration, MethodDeclaration mainMethod) {

    // Each declaration is inserted at index 0, so the final order is reversed. For example, with
    // RULE_DISPATCH and PAGE_UTILITY referenced, the body starts with pageUtility, then
    // ruleDispatcher, then the original statements.
    for (API api : referenced) {
      MethodCallExpr get = new MethodCallExpr();
      get.setScope(new NameExpr("runtime"));
      get.setName("get");
      get.setArguments(NodeList.nodeList(new ClassExpr(api.shorthand)));
      VariableDeclarator initializer = new VariableDeclarator(api.shorthand, new SimpleName(api.variable), get);
      VariableDeclarationExpr variable = new VariableDeclarationExpr(initializer, Modifier.FINAL);
      // getBody().get() throws NoSuchElementException when the main method has no body.
      mainMethod.getBody().get().getStatements().add(0, new ExpressionStmt(variable));
    }

    return Collections.emptySet();
  }

  public enum API {
     RULE_DISPATCH("ruleDispatcher", new ClassOrInterfaceType("RuleDispatcher"),
        new ClassOrInterfaceType("com.lanritec.platform.executionengine.runtime.RuleDispatcher")),
    PAGELIST_UTILITY("pageListUtility", new ClassOrInterfaceType("PageListUtility"),
    new ClassOrInterfaceType("com.lanritec.platform.executionengine.intrinsic.PageListUtility")),
  PROPERTY_UTILITY("propertyUtility", new ClassOrInterfaceType("PropertyUtility"),
        new ClassOrInterfaceType("com.lanritec.platform.executionengine.intrinsic.PropertyUtility")),
  PAGE_UTILITY("pageUtility", new ClassOrInterfaceType("PageUtility"),
        new ClassOrInterfaceType("com.lanritec.platform.executionengine.intrinsic.PageUtility"));

    private final String variable;
    /**
     * Serves both as the declared type of the local and as the class literal passed to get.
     */
    private final ClassOrInterfaceType shorthand;
    private final ClassOrInterfaceType type;

    API(String variable, ClassOrInterfaceType shorthand, ClassOrInterfaceType type) {
      this.variable = variable;
      this.shorthand = shorthand;
      this.type = type;
    }
  }

  /**
   * Returns only the name; the declaration appears when post runs, so the name resolves only
   * inside the main method body.
   */
  public Expression api(API api) {
    referenced.add(api);
    return new NameExpr(api.variable);
  }

  /**
   * The same identifier that post uses as the scope of each get call.
   */
  public Expression runtime() {
    return new NameExpr("runtime");
  }
}
