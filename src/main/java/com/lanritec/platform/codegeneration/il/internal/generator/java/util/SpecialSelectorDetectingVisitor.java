/*
 * Walks an IL expression tree and answers true when any selector along the chain is special:
 * either an ILSpecialSelector of one of six kinds, or a constant whose text contains one of four
 * keywords. Type conversions are looked through. Field and indexed accesses check their selector
 * first, then recurse into their record or collection, and stop at the first hit. Every other node
 * kind falls to handle, which yields false.
 */
package com.lanritec.platform.codegeneration.il.internal.generator.java.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.DefaultActionNodeVisitor;
import com.lanritec.platform.codegeneration.il.internal.IndexedPropertyAccess;
import com.lanritec.platform.codegeneration.il.nodes.ILConstant;
import com.lanritec.platform.codegeneration.il.nodes.ILFieldAccess;
import com.lanritec.platform.codegeneration.il.nodes.ILIndexedAccess;
import com.lanritec.platform.codegeneration.il.nodes.ILNode;
import com.lanritec.platform.codegeneration.il.nodes.ILSpecialSelector;
import com.lanritec.platform.codegeneration.il.nodes.ILTypeConvert;

/**
 * Visitor for figuring out when the property reference LHS uses a special selector or not.
 */
public class SpecialSelectorDetectingVisitor extends DefaultActionNodeVisitor<Boolean> {

  /**
   * Registering the version with the revision number
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  @Override
  protected Boolean handle(ILNode node) {
    // Node kinds without a visit override end the walk as false, so such a node adds nothing to
    // the answer.
    return false;
  }

  @Override
  public Boolean visit(ILConstant constant) {
    //always assume it is a string value.
    String selectorValue = constant.getValue().toString().toLowerCase();
    return (selectorValue.contains("insert") || selectorValue.contains("append")
        || selectorValue.contains("prepend") || selectorValue.contains("last"));
  }

  @Override
  public Boolean visit(ILTypeConvert typeConvert) {
    return typeConvert.getSource().accept(this);
  }

  @Override
  public Boolean visit(ILFieldAccess fieldAccess) {
    if (fieldAccess instanceof IndexedPropertyAccess) {
      IndexedPropertyAccess indexedPropertyAccess = (IndexedPropertyAccess) fieldAccess;
      return indexedPropertyAccess.getSelector().accept(this) ||indexedPropertyAccess.getRecord().accept(this);
    }
    // A plain field access has no selector of its own, so only its record is searched.
    return fieldAccess.getRecord().accept(this);
  }

  @Override
  public Boolean visit(ILIndexedAccess ilIndexedAccess){
    return  ilIndexedAccess.getSelector().accept(this)  || ilIndexedAccess.getCollection().accept(this);
  }

  @Override
  public Boolean visit(ILSpecialSelector ilSpecialSelectors) {
    // Kinds are matched by their enum constant name; any selector kind not listed here returns
    // false.
    switch (ilSpecialSelectors.getSelector().name()) {
      case "APPEND":
      case "PREPEND":
      case "LAST":
      case "INSERT":
      case "CURRENT":
      case "EMPTY":
        return true;
      default:
        return false;
    }
  }
}
