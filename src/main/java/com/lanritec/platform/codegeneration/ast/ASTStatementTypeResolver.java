/*
 * A Jackson type id resolver for AST statement and expression nodes. When writing, the id is the
 * simple name of the class. When reading, the id is appended to the nodes package, the class is
 * loaded with this class's loader, and Jackson narrows the base type it passed to init to that
 * class. As a result only top-level classes in that package can be read back.
 */
package com.lanritec.platform.codegeneration.ast;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.DatabindContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.exc.InvalidTypeIdException;
import com.fasterxml.jackson.databind.jsontype.impl.TypeIdResolverBase;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;

/**
 * The "@nodekind" of the AST statement and expression nodes in JSON: the simple name of the node's class
 * ("ASTIf"), read back as the class of that name in package codegeneration.ast.nodes.
 */
public class ASTStatementTypeResolver extends TypeIdResolverBase {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final String NODE_PACKAGE = "com.lanritec.platform.codegeneration.ast.nodes.";

  /**
   * Set by Jackson through init before typeFromId is called, and used as the parent type that
   * typeFromId narrows.
   */
  private JavaType baseType;

  @Override
  public void init(JavaType aBaseType) {
    baseType = aBaseType;
  }

  @Override
  public String idFromValue(Object aValue) {
    // aValue must not be null, since its class supplies the id.
    return idFromValueAndType(aValue, aValue.getClass());
  }

  @Override
  public String idFromValueAndType(Object aValue, Class<?> aSuggestedType) {
    return aSuggestedType.getSimpleName();
  }

  @Override
  public JsonTypeInfo.Id getMechanism() {
    return JsonTypeInfo.Id.CUSTOM;
  }

  @Override
  public JavaType typeFromId(DatabindContext aContext, String aId) throws IOException {
    Class<?> nodeClass;
    try {
      // Passing false loads the class without running its static initializers; Jackson builds the
      // instance afterwards.
      nodeClass = Class.forName(NODE_PACKAGE + aId, false, ASTStatementTypeResolver.class.getClassLoader());
    } catch (ClassNotFoundException e) {
      // An unknown id such as "ASTFoo" becomes an InvalidTypeIdException whose message names the
      // full class that was looked for, along with the id and the base type.
      throw InvalidTypeIdException.from(null, "no node class " + NODE_PACKAGE + aId, baseType, aId);
    }
    // Jackson throws IllegalArgumentException here if the loaded class is not a subtype of
    // baseType.
    return aContext.constructSpecializedType(baseType, nodeClass);
  }
}
