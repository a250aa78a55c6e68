package com.lanritec.platform.clipboard.property.visitor.internal.FeatureDataTree;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;

/**
 * An interface for accepting a FeatureDataTree instance to read values and the hierarchy
 */
public interface FeatureDataTreeVisitor {
  /**
   * Registered once when the interface is first used, so every visitor implementation shares this
   * single version entry.
   */
  String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Called when encountering a map of children
   *
   * @param aKey The current map's key in it's parent
   * @param aNode The node that has the children
   */
  public void visit(String aKey, FeatureDataTree aNode);

  /**
   * Called when finishing the visit of a map's children
   *
   * @param aKey The current map's key in it's parent
   * @param aNode The node that has the children
   */
  public default void visitEnd(String aKey, FeatureDataTree aNode) {
  }

  /**
   * Called when entering a list's children
   *
   * @param aIndex The current list's key in it's parent
   * @param aNode The node that has the children
   */
  default public void visitStart(int aIndex, FeatureDataTree aNode) {
  }

  /**
   * Called when encountering a list of children
   *
   * @param aIndex The current list's key in it's parent
   * @param aNode The node that has the children
   */
  public void visit(int aIndex, FeatureDataTree aNode);

  /**
   * Called when finishing the visit of a list's children
   *
   * @param aIndex The current list's key in it's parent
   * @param aNode The node that has the children
   */
  public default void visitEnd(int aIndex, FeatureDataTree aNode) {
  }

}
