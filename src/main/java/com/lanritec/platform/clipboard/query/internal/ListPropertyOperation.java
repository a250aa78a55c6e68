/*
 * Terminal step that returns the element at an index of a named list property as a
 * ClipboardProperty; it is used when a page-list query must end in a property. The constructor
 * binds the legacy method handle to process or processIfPresent by name and signature (page, name,
 * index). getIfPresentOp lazily builds the processIfPresent variant once and returns it on every
 * later call.
 */
package com.lanritec.platform.clipboard.query.internal;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.lang.invoke.MethodHandle;

import static java.lang.invoke.MethodType.methodType;
import static java.util.Objects.isNull;

public class ListPropertyOperation extends AbstractPropertyOperation {

  private static final String VERSION = ModuleVersion.register("$Id ListPropertyOperation 2018-07-02 $");

  private final MethodHandle clipboardListPropertyMethodHandle;
  private Operation ifPresentOperation = null;

  ListPropertyOperation(Operation listOperation, boolean ifPresent) {
    super(listOperation);
    // The method type must match one of the static methods below exactly; if it matches none,
    // lookUpStaticMethodHandle wraps the lookup error in a RuntimeException during construction.
    clipboardListPropertyMethodHandle = lookUpStaticMethodHandle(ifPresent ? DEFAULT_IF_PRESENT_METHOD_NAME : DEFAULT_METHOD_NAME,
                    methodType(ClipboardProperty.class, ClipboardPage.class, String.class, int.class));
  }

  ListPropertyOperation(Operation listOperation) {
    this(listOperation, false);
  }

  public static ClipboardProperty process(ClipboardPage aPage, String listPropertyName, int index) {
    if (isNull(aPage)) {
      return null;
    }
    return ((ClipboardPageAPI) aPage).getProperty(true, listPropertyName).getPropertyValue(index);
  }

  public static ClipboardProperty processIfPresent(ClipboardPage aPage, String listPropertyName, int index) {
    if (isNull(aPage)) {
      return null;
    }
    // A missing property yields null here instead of being dereferenced, so an absent list ends
    // the chain with null.
    ClipboardProperty prop = ((ClipboardPageAPI) aPage).getIfPresent(true, listPropertyName);
    if (prop != null) {
       return prop.getPropertyValue(index);
    }
    return null;
  }

  @Override
  public MethodHandle getLegacyMethodHandle() {
    return clipboardListPropertyMethodHandle;
  }
  @Override
  public Operation getIfPresentOp(){
    if(ifPresentOperation == null){
      ifPresentOperation = new ListPropertyOperation(this, true);
    }
    return ifPresentOperation;
  }
}
