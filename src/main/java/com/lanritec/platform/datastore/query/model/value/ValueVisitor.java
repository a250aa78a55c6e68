/*
 * Declares one visit per value kind. Adding a kind means a new overload here and in every
 * implementation.
 */
package com.lanritec.platform.datastore.query.model.value;

/**
 * Visitor over the kinds of query values; each value calls the overload for its own type.
 */
public interface ValueVisitor {

  /**
   * Stores the current version of this file
   */
  String VERSION = "$Id:$"; //$NON-NLS-1$

  void visit(ScalarValue value);

  void visit(MultiValue value);

  void visit(ParameterValue value);

  void visit(PagePropertyValue value);
}
