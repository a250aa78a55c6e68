/*
 * Single-page traversal step: from a page it follows an embedded page property by name. Like the
 * list step, it binds a redux handle to process(Page, String) and a legacy handle to process or
 * processIfPresent on ClipboardPage, and it reports itself as atomic. PageGroupOperation reuses
 * the same handles and changes only its description and type character. The nested
 * PagePropertyOperation, reached through asPropertyOperation, stops one step earlier and returns
 * the ClipboardProperty itself instead of its page value.
 */
package com.lanritec.platform.clipboard.query.internal;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.platform.clipboard.property.Page;

import java.lang.invoke.MethodHandle;

import static java.lang.invoke.MethodType.methodType;
import static java.util.Objects.isNull;

public class PageOperation implements Operation {
  private static final String VERSION = ModuleVersion.register("$Id PageOperation 2018-07-02 $");
  private final MethodHandle reduxMethodHandle;
  private final MethodHandle clipboardPageMethodHandle;
  private Operation pagePropertyOperation;
  private Operation ifPresentPageOperation = null;

  PageOperation(boolean ifPresent) {
    reduxMethodHandle = lookUpStaticMethodHandle(DEFAULT_METHOD_NAME, methodType(Page.class, Page.class, String.class));
    clipboardPageMethodHandle = lookUpStaticMethodHandle(ifPresent ? DEFAULT_IF_PRESENT_METHOD_NAME : DEFAULT_METHOD_NAME,
            methodType(ClipboardPage.class, ClipboardPage.class, String.class));
  }

  PageOperation() {
    this(false);
  }

  public static Page process(Page aPage, String key) {
    return isNull(aPage) ? null : aPage.getPage(key);
  }

  public static ClipboardPage process(ClipboardPage aPage, String key) {
    // A null input page propagates as null; the property returned by getProperty is not checked
    // before getPageValue is called.
    return isNull(aPage) ? null : ((ClipboardPageAPI) aPage).getProperty(true, key).getPageValue();
  }

  public static ClipboardPage processIfPresent(ClipboardPage aPage, String key) {
    // Both a null input page and an absent property end up as null, so the rest of the chain sees
    // null.
    ClipboardProperty page = isNull(aPage) ? null : ((ClipboardPageAPI) aPage).getIfPresent(true, key);
    if (page != null) {
      return page.getPageValue();
    }
    return null;
  }

  @Override
  public MethodHandle getReduxMethodHandle() {
    return reduxMethodHandle;
  }

  @Override
  public MethodHandle getLegacyMethodHandle() {
    return clipboardPageMethodHandle;
  }

  @Override
  public boolean isAtomicOperation() {
    // Page steps report true here, while the Operation default is false; AbstractPropertyOperation
    // copies this flag into the property variant.
    return AN_ATOMIC_REFERENCE;
  }

  @Override
  public String toString() {
    return "Page";
  }

  @Override
  public char type() {
    // 'S' marks a single page; the group subclass overrides it with 'G'.
    return 'S';
  }

  @Override
  public Operation asPropertyOperation() {
    if (isNull(pagePropertyOperation)) {
      pagePropertyOperation = new PagePropertyOperation(this);
    }
    return pagePropertyOperation;
  }

  /**
   * Inherits the handles, the atomic flag and the ifPresent and property variants; only the
   * description and the type character differ.
   */
  public static class PageGroupOperation extends PageOperation {

    @Override
    public String toString() {
      return "Page group";
    }

    @Override
    public char type() {
      return 'G';
    }
  }

  private static class PagePropertyOperation extends AbstractPropertyOperation {
    private final MethodHandle clipboardPageMethodHandle;
    private Operation ifPresentOperation = null;

    private PagePropertyOperation(Operation pageOperation, boolean ifPresent) {
      super(pageOperation);

      clipboardPageMethodHandle = lookUpStaticMethodHandle(ifPresent ? DEFAULT_IF_PRESENT_METHOD_NAME : DEFAULT_METHOD_NAME,
              methodType(ClipboardProperty.class, ClipboardPage.class, String.class));
    }

    private PagePropertyOperation(Operation pageOperation) {
      this(pageOperation, false);
    }

    public static ClipboardProperty process(ClipboardPage aPage, String pageName) {
      // Returns the property object rather than the page it holds, so a query can end in a
      // ClipboardProperty for a page.
      return isNull(aPage) ? null : ((ClipboardPageAPI) aPage).getProperty(true, pageName);
    }

    public static ClipboardProperty processIfPresent(ClipboardPage aPage, String pageName) {
      return isNull(aPage) ? null : ((ClipboardPageAPI) aPage).getIfPresent(true, pageName);
    }

    @Override
    public MethodHandle getLegacyMethodHandle() {
      return clipboardPageMethodHandle;
    }

    @Override
    public Operation getIfPresentOp() {
      if (ifPresentOperation == null) {
        // Wrapping this operation copies its type and atomic flag into the ifPresent variant.
        ifPresentOperation = new PagePropertyOperation(this, true);
      }
      return ifPresentOperation;
    }
  }
  @Override
  public Operation getIfPresentOp() {
    if (ifPresentPageOperation == null) {
      ifPresentPageOperation = new PageOperation(true);
    }
    return ifPresentPageOperation;
  }
}
