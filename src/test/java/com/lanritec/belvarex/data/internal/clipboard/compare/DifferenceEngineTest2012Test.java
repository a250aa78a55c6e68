/*
 * Builds two parallel PropertyNode trees, an old one x and a new one y, each rooted at a page
 * named pyWorkPage, and compares them with DifferenceEngineTest2012. The child helper gives each
 * child a reference made of its parent's reference, a dot and its name, and files it as a scalar
 * or a structured child. A test passes when compare records differences on the node of the old
 * tree.
 */
package com.lanritec.belvarex.data.internal.clipboard.compare;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import com.lanritec.eclipse.compare.bridge.PropertyNode;

public class DifferenceEngineTest2012Test
{
  private static PropertyNode child(PropertyNode aParent, String aName, int aType, boolean aScalar)
  {
    PropertyNode node = new PropertyNode(aParent, null, aName, aType, 1);
    // The reference joins the parent's reference and the child's name with a dot.
    node.setReference(aParent.getReference() + "." + aName);
    if (aScalar)
      aParent.addScalarChild(node);
    else
      aParent.addStructuredChild(node);
    return node;
  }

  /** A value that was empty (null) and is now set is reported as a change. */
  @Test
  public void valueSetOnAFormerlyNullPropertyIsReported()
  {
    PropertyNode x = new PropertyNode(null, null, "pyWorkPage", PropertyNode.PAGE, 0);
    PropertyNode y = new PropertyNode(null, null, "pyWorkPage", PropertyNode.PAGE, 0);
    PropertyNode oldValue = child(x, "pyLabel", PropertyNode.SCALAR_VALUE, true);
    child(y, "pyLabel", PropertyNode.SCALAR_VALUE, true).setValue("Order");
    // Differences are read from the old tree's node.
    new DifferenceEngineTest2012().compare(x, y);
    assertNotNull(oldValue.getDifferences());
  }

  /** An embedded page that became a page list, with nothing else changed, is reported as removed. */
  @Test
  public void pageThatBecameAPageListIsReported()
  {
    PropertyNode x = new PropertyNode(null, null, "pyWorkPage", PropertyNode.PAGE, 0);
    PropertyNode y = new PropertyNode(null, null, "pyWorkPage", PropertyNode.PAGE, 0);
    PropertyNode oldPage = child(x, "Address", PropertyNode.PAGE, false);
    // Same name, but PAGE_LIST instead of PAGE, and no children, so only the type differs.
    child(y, "Address", PropertyNode.PAGE_LIST, false);
    new DifferenceEngineTest2012().compare(x, y);
    assertNotNull(oldPage.getDifferences());
  }
}
