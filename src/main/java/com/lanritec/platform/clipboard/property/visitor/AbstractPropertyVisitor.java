package com.lanritec.platform.clipboard.property.visitor;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.property.List;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.Property;
import com.lanritec.platform.clipboard.property.Scalar;

/**
 * Implementation of PropertyVisitor suitable for subclassing.
 *
 * Contains a basic implementation for the callback routines that does nothing.
 * A subclass should override the methods that are interested.
 */
public abstract class AbstractPropertyVisitor implements PropertyVisitor
{

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * This method is called for all methods with default implementation.
   * Subclasses can override to effect some behavior.
   */
  public void defaultImplementation()
  {

  }

  /**
   * Every callback below only calls defaultImplementation, so overriding that one method changes
   * the behaviour of every callback a subclass does not override itself.
   */
  @Override
  public <T extends Property> void visitStart(String aKey, List<T> aListValue)
  {
    defaultImplementation();
  }

  @Override
  public <T extends Property> void visitEnd(String aKey, List<T> aListValue)
  {
    defaultImplementation();
  }

  @Override
  public void visitStart(String aKey, Page aPageValue)
  {
    defaultImplementation();
  }

  @Override
  public void visitEnd(String aKey, Page aPageValue)
  {
    defaultImplementation();
  }

  @Override
  public <T> void visit(String aKey, Scalar<T> aScalarValue)
  {
    defaultImplementation();
  }

  @Override
  public <T> void visit(int aIndex, Scalar<T> aScalar)
  {
    defaultImplementation();
  }

  @Override
  public void visitStart(int aIndex, Page aPage)
  {
    defaultImplementation();
  }

  @Override
  public void visitEnd(int aIndex, Page aPage)
  {
    defaultImplementation();
  }

  @Override
  public <T extends Property> void visitStart(List<T> aList)
  {
    defaultImplementation();
  }

  @Override
  public void visitEnd(Page aPage)
  {
    defaultImplementation();
  }

  @Override
  public <T extends Property> void visitEnd(List<T> aList)
  {
    defaultImplementation();
  }

}
