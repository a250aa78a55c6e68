/*
 * Builds ASTUnit nodes through two static overloads that pass their arguments unchanged to the
 * matching ASTUnit constructor. The second overload adds a list of when-expressions as the last
 * argument, and the first leaves that argument out. The class holds no state and cannot be
 * instantiated, so callers use it only through qualified calls or static imports.
 */
package com.lanritec.platform.codegeneration.ast.nodes.builders;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.RuleMetadata;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.ASTBlock;
import com.lanritec.platform.codegeneration.ast.nodes.ASTTranslatableExpression;
import com.lanritec.platform.codegeneration.ast.nodes.ASTUnit;
import com.lanritec.platform.codegeneration.ast.nodes.ASTVariableDeclaration;
import com.lanritec.platform.codegeneration.ast.types.ASTPageType;
import com.lanritec.platform.executionengine.runtime.Aspect;

import java.util.List;
import java.util.Map;

/**
 * Exposes static factory methods for creating units.
 */
public final class ASTUnitBuilder {

  /**
   * Initialized once when the class is initialized, which is when the ModuleVersion.register call
   * runs.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Private so the class stays a holder of static factories only.
   */
  private ASTUnitBuilder() {
    // ignore
  }

  public static ASTUnit unit(
      final Aspect aspect,
      final String name,
      final ASTPageType classType,
      final ASTPageType returnType,
      final ASTBlock block,
      final List<ASTVariableDeclaration> parameters,
      final Map<String, ASTPageType> threadPages,
      final RuleMetadata ruleMetadata,
      ValueLocation objectLocation,
      final List<String> declaredExceptions) {
    // Arguments go in the constructor's exact order; classType and returnType share a type, so
    // swapping them would still compile.
    return new ASTUnit(aspect, name, classType, returnType, block, parameters, threadPages,
        ruleMetadata, objectLocation, declaredExceptions);
  }

  /**
   * Same as the ten-argument overload, with whenExpressions passed as the final constructor
   * argument.
   */
  public static ASTUnit unit(
      final Aspect aspect,
      final String name,
      final ASTPageType classType,
      final ASTPageType returnType,
      final ASTBlock block,
      final List<ASTVariableDeclaration> parameters,
      final Map<String, ASTPageType> threadPages,
      final RuleMetadata ruleMetadata,
      ValueLocation objectLocation,
      final List<String> declaredExceptions,
      final List<ASTTranslatableExpression> whenExpressions) {
    return new ASTUnit(aspect, name, classType, returnType, block, parameters, threadPages,
        ruleMetadata, objectLocation, declaredExceptions, whenExpressions);
  }
}
