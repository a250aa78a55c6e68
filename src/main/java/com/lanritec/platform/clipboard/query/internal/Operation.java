package com.lanritec.platform.clipboard.query.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * An Operation represents a single atomic traversal step on a Clipboard to navigate from a parent page to a child page
 * or property or from a member to a child page or property. Operation, usually but not necessarily, come in pairs.
 * Operations can have expected return types which unlocks the ability to compose a chain of operations to build
 * a query.
 *
 *  ===Using a simple query as an example, query from Clipboard and return an Object:
 *
 *  - When building a query from page1 to pageList: (PAGE, ReferenceProvider.get(pageList))
 *    Input: Page,
 *    Output: Page
 *  - For index i: (PAGELIST, ReferenceProvider.get(i))
 *    Input: Page
 *    Output: Page
 *  - For name scalar: (SCALAR, ReferenceProvider.get(name))
 *    Input: Page
 *    Output: Object
 *
 *  when a ClipboardProperty is desired at the end of the query, the last step will convert the last operation type
 *  to a matching ClipboardProperty variant if possible.
 *  So if the query is a PAGE to SCALAR, we will get a ScalarValueQuery. The last step being a SCALAR, we can
 *  alternatively be converted to a ClipboardProperty(SCALAR)
 */
public interface Operation {
  String VERSION = ModuleVersion.register("$Id Operation 2018-06-29 $");
  String COPYRIGHT = "Copyright (c) 2018 Pegasystems Inc.";
  /**
   * Static methods with these names are located reflectively, so renaming them breaks handle
   * lookup at construction.
   */
  String DEFAULT_METHOD_NAME = "process";
  String DEFAULT_IF_PRESENT_METHOD_NAME = "processIfPresent";
  /**
   * The interface default returns the negation of this, so operations are non-atomic unless they
   * override.
   */
  boolean AN_ATOMIC_REFERENCE = true;

  /**
   * Every constant holds one shared operation instance, so the lazily cached variants inside it
   * are shared across all queries.
   */
  enum Type {

    /*
     * A scalar property operation, top level page by default
     */
    SCALARVALUE(new ScalarOperation()),

    /*
      * A scalar group property operation, top level page by default
      */
    SCALARGROUPVALUE(new ScalarOperation.ScalarGroupOperation()),

    /*
     * A page operation, top level page by default
     */
    PAGE(new PageOperation()),

    /*
     * A pagegroup operation, top level page by default
     */
    PAGEGROUP(new PageOperation.PageGroupOperation()),

    /*
     * A scalar list operation, top level page by default, only produces ClipboardProperty
     */
    SCALARLIST(new ScalarListOperation()),

    /*
     * A pagelist operation, top level page by default
     */
    PAGELIST(new PageListOperation()),

    /*
     * A ClipboardProperty operation, only used when ClipboardProperty are desired down the chain of operation
     */
    PROPERTY(new PropertyOperation());

    private final Operation operation;

    Type(Operation operation) {
      this.operation = operation;
    }

    Operation operation() {
      return operation;
    }

    @Override
    public String toString() {
      return operation.toString();
    }
  }

  MethodHandle getReduxMethodHandle();

  MethodHandle getLegacyMethodHandle();

  /**
   * Default implementation of asPropertyOperation. Does not support ClipboardProperty types.
   */
  default Operation asPropertyOperation() {
    // Operations that can produce a ClipboardProperty override this; the rest reject the
    // conversion.
    throw new UnsupportedOperationException("This operation does not support ClipboardProperty types");
  }

  /**
   * Get the type of this Operation.
   *
   */
  char type();


  default boolean isAtomicOperation() {
    return !AN_ATOMIC_REFERENCE;
  }

  default MethodHandle lookUpStaticMethodHandle(String aMethodName, MethodType aMethodType) {
    try {
      // Looks the method up on the runtime class, so a subclass without its own static method
      // fails here rather than reaching the parent's.
      return MethodHandles.lookup().findStatic(this.getClass(), aMethodName, aMethodType);
    } catch (NoSuchMethodException | IllegalAccessException e) {
      // Lookup failure is turned into an unchecked exception, thrown while constructing the
      // operation.
      throw new RuntimeException(e);
    }
  }

  Operation getIfPresentOp();
}
