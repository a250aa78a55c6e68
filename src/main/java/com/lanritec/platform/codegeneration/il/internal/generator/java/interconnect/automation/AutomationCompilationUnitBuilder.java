/*
 * Supplies the automation-specific parts that the base compilation-unit builder assembles: the
 * package name, the imports, the superclass type and a static tracer field built from the unit's
 * rule metadata. The superclass and tracer types are written by simple name. They resolve only
 * because getImportDeclarations imports their qualified names.
 */
package com.lanritec.platform.codegeneration.il.internal.generator.java.interconnect.automation;

import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.PackageDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.BooleanLiteralExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.Name;
import com.github.javaparser.ast.expr.ObjectCreationExpr;
import com.github.javaparser.ast.expr.SimpleName;
import com.github.javaparser.ast.expr.StringLiteralExpr;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.ExceptionDescriptor;
import com.lanritec.platform.codegeneration.il.internal.generator.java.CompilationUnitBuilder;
import com.lanritec.platform.codegeneration.il.internal.generator.java.JavaCodeGenerator;
import com.lanritec.platform.codegeneration.il.nodes.ILUnit;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

public class AutomationCompilationUnitBuilder extends CompilationUnitBuilder {
  @SuppressWarnings("unused")
  private static final String VERSION =
      ModuleVersion.register("$Id:$");

  public AutomationCompilationUnitBuilder(JavaCodeGenerator delegate) {
    super(delegate);
  }

  @Override
  protected String getPackage() {
    return "com.belvarex.generated.automation";
  }

  /**
   * Built from getPackage, so a subclass that overrides getPackage changes this declaration as
   * well.
   */
  @Override
  protected PackageDeclaration getPackageDeclaration() {
    return new PackageDeclaration(new Name(getPackage()));
  }

  @Override
  protected List<ImportDeclaration> getImportDeclarations() {
    // Each name becomes a single-type, non-static import, since both flags are false.
    List<ImportDeclaration> importDeclaration = Arrays.asList("com.lanritec.platform.coreassemblers.automation.AbstractAutomation",
        "com.lanritec.platform.integrationengine.automation.AutomationUtils",
        "com.lanritec.belvarex.priv.util.OutputType",
        "com.lanritec.belvarex.priv.util.InputBinding",
        "com.lanritec.belvarex.priv.tracer.ActivityTraceInfo",
        List.class.getCanonicalName(),
        ExceptionDescriptor.class.getCanonicalName(),
        Arrays.class.getCanonicalName(),
        Collections.class.getCanonicalName()
    ).stream().map(s -> new ImportDeclaration(new Name(s), false, false)).collect(Collectors.toList());

    // The standard imports from the base builder are appended after the automation-specific ones.
    importDeclaration.addAll(getStandardImportDeclarations());

    return importDeclaration;
  }

  @Override
  protected ClassOrInterfaceType getAbstractClassDeclaration() {
    // Simple name, resolved through the AbstractAutomation import in getImportDeclarations.
    return new ClassOrInterfaceType("AbstractAutomation");
  }

  @Override
  protected FieldDeclaration getTracerDeclaration(ILUnit ilUnit) {
    String keyName = ilUnit.getRuleMetadata().getTracerKeyName();
    // This one type is used both for the created object and for the field's declared type.
    ClassOrInterfaceType traceInfoInterfaceType = new ClassOrInterfaceType("ActivityTraceInfo");
    ObjectCreationExpr newTraceCreation = new ObjectCreationExpr();
    newTraceCreation.setType(traceInfoInterfaceType);
    newTraceCreation.setArguments(NodeList.nodeList(
        new StringLiteralExpr(ilUnit.getRuleMetadata().getInsKey()),
        new StringLiteralExpr(keyName),
        new StringLiteralExpr(ilUnit.getRuleMetadata().getRulesetName()),
        new StringLiteralExpr(ilUnit.getRuleMetadata().getRuleSetVersion()),
        new BooleanLiteralExpr(false),
        new BooleanLiteralExpr(true),
        new StringLiteralExpr(""),
        new StringLiteralExpr("AUTOMATION"),
        new StringLiteralExpr(ilUnit.getRuleMetadata().getUpdateDateTime()),
        new StringLiteralExpr("Rule-Obj-Activity")
    ));
    VariableDeclarator traceVar = new VariableDeclarator(traceInfoInterfaceType, new SimpleName("ruleTracer"), newTraceCreation);
    // Being static and final, the generated class has one tracer, which is set when the class
    // initialises.
    return new FieldDeclaration(EnumSet.of(Modifier.PRIVATE, Modifier.STATIC, Modifier.FINAL), traceVar);

  }
}
