/*
 * Page-list traversal step: from a page it takes the named list and returns the page at an index.
 * It keeps two static method handles, one for the redux Page model and one for ClipboardPage, each
 * chosen by matching the method type among the overloaded process methods. The ClipboardPage
 * handle points at processIfPresent when the operation is built with ifPresent.
 * asPropertyOperation and getIfPresentOp each create their derived operation on first call and
 * return the same instance afterwards.
 */
package com.lanritec.platform.clipboard.query.internal;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.platform.clipboard.property.List;
import com.lanritec.platform.clipboard.property.Page;

import java.lang.invoke.MethodHandle;

import static java.lang.invoke.MethodType.methodType;
import static java.util.Objects.isNull;

public class PageListOperation implements Operation {

  private static final String VERSION = ModuleVersion.register("$Id PageListOperation 2018-07-02 $");
  private final MethodHandle reduxListMethodHandle;
  private final MethodHandle clipboardListPropertyMethodHandle;
  private Operation propertyOperation;
  private Operation ifPresentOperation = null;

  PageListOperation(boolean ifPresent) {
    // The redux handle targets process even in the ifPresent variant, because processIfPresent
    // exists only as a ClipboardPage overload.
    reduxListMethodHandle = lookUpStaticMethodHandle(DEFAULT_METHOD_NAME,
            methodType(Page.class, Page.class, String.class, int.class));
    clipboardListPropertyMethodHandle = lookUpStaticMethodHandle(ifPresent ? DEFAULT_IF_PRESENT_METHOD_NAME : DEFAULT_METHOD_NAME,
            methodType(ClipboardPage.class, ClipboardPage.class, String.class, int.class));
  }

  PageListOperation() {
    this(false);
  }

  @Override
  public MethodHandle getReduxMethodHandle() {
    return reduxListMethodHandle;
  }

  @Override
  public MethodHandle getLegacyMethodHandle() {
    return clipboardListPropertyMethodHandle;
  }

  public static Page process(Page aPage, String key, int index) {
    if (isNull(aPage)) {
      return null;
    }
    List<Page> list = aPage.getPageList(key);
    // A page without the named list yields null rather than reaching the index lookup.
    return isNull(list) ? null : list.get(index);
  }

  public static ClipboardPage process(ClipboardPage aPage, String key, int index) {
    if (isNull(aPage)) {
      return null;
    }
    ClipboardProperty listProperty = ((ClipboardPageAPI) aPage).getProperty(true, key);
    // This path does not check the property for null; processIfPresent is the variant that turns a
    // missing list into null.
    return listProperty.getPageValue(index);
  }

  public static ClipboardPage processIfPresent(ClipboardPage aPage, String key, int index) {
    if (isNull(aPage)) {
      return null;
    }
    ClipboardProperty listProperty = ((ClipboardPageAPI) aPage).getIfPresent(true,key);
    if (listProperty != null) {
      return listProperty.getPageValue(index);
    }
    return null;
  }

  @Override
  public String toString() {
    return "Page list";
  }

  @Override
  public char type() {
    // 'L' marks a page list; ListPropertyOperation copies this character when it wraps the
    // operation.
    return 'L';
  }

  /**
   * Simply wrap the operation in the page list property operation
   * @return the cached list property operation
   */
  @Override
  public Operation asPropertyOperation() {
    if (isNull(propertyOperation)) {
      propertyOperation = new ListPropertyOperation(this);
    }
    return propertyOperation;
  }

  @Override
  public Operation getIfPresentOp() {
    if (ifPresentOperation == null) {
      ifPresentOperation = new PageListOperation(true);
    }
    return ifPresentOperation;
  }
}
