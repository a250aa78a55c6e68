/*
 * Reports whether an IL property reference chain is rooted at the top or parent page keyword. It
 * follows a field access to its record, an indexed access to its collection and a type conversion
 * to its source until a reference is reached. Only a keyword reference naming PARENT_PAGE or
 * TOP_PAGE gives true. Selectors are never inspected, and any other node ends the walk as false.
 */
package com.lanritec.platform.codegeneration.il.internal.generator.java.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.DefaultActionNodeVisitor;
import com.lanritec.platform.codegeneration.il.nodes.ILFieldAccess;
import com.lanritec.platform.codegeneration.il.nodes.ILIndexedAccess;
import com.lanritec.platform.codegeneration.il.nodes.ILNode;
import com.lanritec.platform.codegeneration.il.nodes.ILReference;
import com.lanritec.platform.codegeneration.il.nodes.ILTypeConvert;
import com.lanritec.platform.codegeneration.il.nodes.references.KeywordReferenceResolver;

/**
 * Visitor for figuring out when the property reference LHS rooted with Top [[]] or .Parent
 */
public class TopOrParentDetectingVisitor extends DefaultActionNodeVisitor<Boolean> {

  /**
   * Registering the version with the revision number
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  @Override
  protected Boolean handle(ILNode node) {
    return false;
  }

  @Override
  public Boolean visit(ILTypeConvert typeConvert) {
    return typeConvert.getSource().accept(this);
  }

  @Override
  public Boolean visit(ILFieldAccess fieldAccess) {
    return fieldAccess.getRecord().accept(this);
  }

  @Override
  public Boolean visit(ILReference namedReference) {
    // References resolved by any other resolver give false, and so do other keywords such as
    // STEP_PAGE or PRIMARY_PAGE.
    if (namedReference.getResolver() instanceof KeywordReferenceResolver) {
      KeywordReferenceResolver.Keyword keyword =
          ((KeywordReferenceResolver) namedReference.getResolver()).getName();
      return  (keyword.equals(KeywordReferenceResolver.Keyword.PARENT_PAGE)
          || keyword.equals(KeywordReferenceResolver.Keyword.TOP_PAGE));
    }
    return false;
  }

  @Override
  public Boolean visit(ILIndexedAccess ilIndexedAccess){
    // Only the collection side decides the root; the index expression cannot make the chain top-
    // or parent-rooted.
    return ilIndexedAccess.getCollection().accept(this);
  }
}
