package com.lanritec.platform.clipboard.property.visitor;

import com.lanritec.platform.clipboard.property.List;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.Property;
import com.lanritec.platform.clipboard.property.Scalar;

/**
 * Visitor for traversing the Property framework tree.
 *
 */
public interface PropertyVisitor
{

  /**
   * Visit the start of a Page.
   *
   * @param aPageValue the Page being visited.
   */
  public void visitStart(Page aPageValue);


  /**
   * Visit the start of a List.
   *
   * @param aListValue the List being visited.
   */
  public <T extends Property> void visitStart(List<T> aListValue);


  /**
   * Visit the end of a Page.
   *
   * @param aPageValue the Page being visited.
   */
  public void visitEnd(Page aPageValue);


  /**
   * Visit the start of a List.
   *
   * @param aKey       the key of the List being visited.
   * @param aListValue the List being visited.
   */
  public <T extends Property> void visitStart(String aKey, List<T> aListValue);


  /**
   * Visit the end of a List.
   *
   * @param aKey       the key of the List being visited.
   * @param aListValue the List being visited.
   */
  public <T extends Property> void visitEnd(String aKey,
                                            List<T> aListValue);


  /**
   * Visit a Scalar.
   *
   * @param aKey         the key of the Scalar being visited.
   * @param aScalarValue the Scalar to process.
   */
  public <T> void visit(String aKey, Scalar<T> aScalarValue);


  /**
   * Visit a Scalar.
   *
   * @param aIndex  the Index of the Scalar being visited in parent list
   * @param aScalar the Scalar being visited.
   */
  public <T> void visit(int aIndex, Scalar<T> aScalar);


  /**
   * Visit th start of a Page.
   *
   * @param aIndex the Index of the Page being visited.
   * @param aPage  the Page being visited.
   */
  public void visitStart(int aIndex, Page aPage);


  /**
   * Visit the end of a Page.
   *
   * @param aIndex the Index of the Page being visited.
   * @param aPage  the Page being visited.
   */
  public void visitEnd(int aIndex, Page aPage);


  /**
   * Visit the start of a Page.
   *
   * @param aKey       the key of the Page being visited.
   * @param aPageValue the Page being visited.
   */
  public void visitStart(String aKey, Page aPageValue);


  /**
   * Visit the end of a Page.
   *
   * @param aKey       the key of the Page being visited.
   * @param aPageValue the Page being visited.
   */
  public void visitEnd(String aKey, Page aPageValue);


  /**
   * Visit the end of a List.
   *
   * @param aListValue the List being visited.
   */
  public <T extends Property> void visitEnd(List<T> aListValue);
}
