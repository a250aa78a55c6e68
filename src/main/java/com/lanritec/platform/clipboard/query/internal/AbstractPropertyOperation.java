/*
 * Base for operations that yield a ClipboardProperty rather than a page or a value. It stores the
 * type character, description and atomic flag, usually copied from the operation it wraps. It
 * returns itself from asPropertyOperation and refuses to supply a redux method handle, so
 * subclasses only provide the legacy handle and their ifPresent variant.
 */
package com.lanritec.platform.clipboard.query.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.lang.invoke.MethodHandle;

public abstract class AbstractPropertyOperation implements Operation {

  private static final String VERSION = ModuleVersion.register("$Id AbstractPropertyOperation 2018-07-02 $");
  protected static final String NOT_VALID_WITH_CLIPBOARD_PROPERTY = "%s does not support redux types as ClipboardProperty)";

  final char type;
  final String toString;
  final boolean isAtomicOperation;

  public AbstractPropertyOperation(Operation operation) {
    // Copies the wrapped operation's type and atomic flag and appends " property" to its
    // description, so "Page list" becomes "Page list property".
    this(operation.type(), operation.isAtomicOperation(), operation.toString() + " property");
  }

  public AbstractPropertyOperation(char type, boolean isAtomicOperation, String toString) {
    this.type = type;
    this.toString = toString;
    this.isAtomicOperation = isAtomicOperation;
  }

  /**
   * Get the type of this Operation.
   */
  @Override
  public char type() {
    return type;
  }

  /**
   * Ensure that one cannot build an aggregation of aggregation (builds a list return a list from the list).
   */
  @Override
  public final Operation asPropertyOperation() {
    return this;
  }

  @Override
  public final String toString() {
    return toString;
  }

  @Override
  public final boolean isAtomicOperation() {
    return isAtomicOperation;
  }

  @Override
  public final MethodHandle getReduxMethodHandle() {
    throw new IllegalStateException(String.format(NOT_VALID_WITH_CLIPBOARD_PROPERTY, getClass().getSimpleName()));
  }
}
