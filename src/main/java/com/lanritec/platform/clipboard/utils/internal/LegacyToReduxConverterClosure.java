/*
 * Copies messages from a legacy property tree onto a converted tree by walking both trees
 * together, using a shared stack of legacy properties. Each start callback for a keyed page, an
 * indexed page or a keyed list finds the matching legacy property under the top of the stack. It
 * copies that property's messages and pushes it, so the children are looked up against it. The
 * matching end callback pops it again. Scalars are copied but never pushed, because they have no
 * children. The root page's start callback pushes nothing, so the stack must already hold the
 * legacy root when the walk begins.
 */
package com.lanritec.platform.clipboard.utils.internal;

import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.platform.clipboard.property.List;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.Property;
import com.lanritec.platform.clipboard.property.Scalar;
import com.lanritec.platform.clipboard.property.visitor.AbstractPropertyVisitor;

import java.util.Deque;

/**
 * Copies the messages of a legacy property tree onto the converted one: walks the converted
 * property while the stack holds the legacy property in the same place (the top is the legacy
 * parent of the property visited), and gives each converted property the messages of its legacy
 * counterpart, found by name on a page and by (1-based) index in a list.
 */
class LegacyToReduxConverterClosure extends AbstractPropertyVisitor
{
  private final LegacyToReduxConverter mConverter;

  /**
   * Shared with the caller. Every push in a start callback is matched by a pop in its end
   * callback, so a finished walk leaves the stack as the caller gave it.
   */
  private final Deque<ClipboardProperty> mLegacyPropertyStack;

  LegacyToReduxConverterClosure(LegacyToReduxConverter aConverter, Deque<ClipboardProperty> aLegacyPropertyStack)
  {
    mConverter = aConverter;
    mLegacyPropertyStack = aLegacyPropertyStack;
  }

  @Override
  public void visitStart(Page aPage)
  {
    // The visited property itself stands for the top of the stack.
  }

  @Override
  public void visitStart(String aKey, Page aPage)
  {
    mLegacyPropertyStack.push(copy(legacyEntry(aKey), aPage));
  }

  @Override
  public void visitEnd(String aKey, Page aPage)
  {
    mLegacyPropertyStack.pop();
  }

  @Override
  public void visitStart(int aIndex, Page aPage)
  {
    mLegacyPropertyStack.push(copy(legacyElement(aIndex), aPage));
  }

  @Override
  public void visitEnd(int aIndex, Page aPage)
  {
    mLegacyPropertyStack.pop();
  }

  @Override
  public <T extends Property> void visitStart(String aKey, List<T> aList)
  {
    mLegacyPropertyStack.push(copy(legacyEntry(aKey), aList));
  }

  @Override
  public <T extends Property> void visitEnd(String aKey, List<T> aList)
  {
    mLegacyPropertyStack.pop();
  }

  @Override
  public <T> void visit(String aKey, Scalar<T> aScalar)
  {
    copy(legacyEntry(aKey), aScalar);
  }

  @Override
  public <T> void visit(int aIndex, Scalar<T> aScalar)
  {
    copy(legacyElement(aIndex), aScalar);
  }

  private ClipboardProperty legacyEntry(String aKey)
  {
    ClipboardProperty parent = mLegacyPropertyStack.peek();
    // Looks the key up on the page of the legacy parent at the top of the stack. The result is
    // copied from and, for pages and lists, pushed.
    return parent.getPageValue().getProperty(aKey);
  }

  private ClipboardProperty legacyElement(int aIndex)
  {
    // Uses the index from the walk unchanged, so the legacy list and the converted list must
    // number their elements the same way.
    return mLegacyPropertyStack.peek().getPropertyValue(aIndex);
  }

  private ClipboardProperty copy(ClipboardProperty aLegacy, Property aConverted)
  {
    // Hands the legacy messages and the converted property to the converter, which does the
    // copying. Returning the legacy property lets each start callback copy and push in one
    // expression.
    LegacyToReduxConverter.access$000(mConverter, aLegacy.getMessages(), aConverted);
    return aLegacy;
  }
}
