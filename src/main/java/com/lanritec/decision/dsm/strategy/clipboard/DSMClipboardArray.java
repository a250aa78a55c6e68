/*
 * Stores the values of one page as an index-addressed array plus eight dedicated fields, with
 * names mapped to indices by a Keys object that copies share. A name goes through sanitize and
 * Keys.ordinal to an index: non-negative indices address the values array, and -1 to -8 address
 * the dedicated fields. Copies made by duplicate share the values array copy-on-write: both sides
 * lose ownership, and the first put that changes a slot copies the array before writing. The array
 * grows lazily, so reads past its end return null, and equals and hashCode ignore null slots to
 * match.
 */
package com.lanritec.decision.dsm.strategy.clipboard;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Arrays;
import java.util.Set;

final class DSMClipboardArray implements ClipboardStorage {

  private static final String VERSION = ModuleVersion
      .register("$Id: DSMClipboardArray.java 209488 2016-10-11 15:26:27Z MariaSilva $");

  // -----------------------------------------------------------------------------------------------------
  // Configuration parameters.
  // -----------------------------------------------------------------------------------------------------

  private static final int INITIAL_SIZE = 16;

  // -----------------------------------------------------------------------------------------------------
  // Instance fields.
  // -----------------------------------------------------------------------------------------------------

  private Object pyStrategy;
  /**
   * This field and its neighbours from pyStrategy to pzIsReusable hold indices -1 to -8 in
   * declaration order, outside values; a duplicate gets its own copies of these references, so
   * setting one in a copy leaves the source unchanged.
   */
  private Object pxRank;
  private Object pyComponent;
  private Object pyPreviousComponent;
  private Object pyInteraction;
  private Object pySubjectID;
  private Object pxDecisionReference;
  private Object pzIsReusable;

  /**
   * values holds the non-negative indices and may be shared with duplicates; owner is true only
   * while this instance may write into values without copying it first.
   */
  private Object[] values;
  private boolean owner;
  private final Keys keys;

  /**
   * Builds an empty storage using the Keys that Keys.getKeysForClass returns for the page class.
   */
  static DSMClipboardArray forClass(String pageClass) {
    return new DSMClipboardArray(Keys.getKeysForClass(pageClass));
  }

  private DSMClipboardArray(Keys keys) {
    this.keys = keys;

    clear();
  }

  /**
   * Shares the source's values array rather than copying it; owner is false, so the first write
   * that changes a slot copies the array.
   */
  private DSMClipboardArray(DSMClipboardArray storage) {
    this.keys = storage.keys;
    this.values = storage.values;

    this.pyStrategy = storage.pyStrategy;
    this.pxRank = storage.pxRank;
    this.pyComponent = storage.pyComponent;
    this.pyPreviousComponent = storage.pyPreviousComponent;
    this.pyInteraction = storage.pyInteraction;
    this.pySubjectID = storage.pySubjectID;
    this.pxDecisionReference = storage.pxDecisionReference;
    this.pzIsReusable = storage.pzIsReusable;

    this.owner = false;
  }

  /**
   * Returns an empty storage with the same keys, carrying over only pxObjClass from this one.
   */
  @Override
  public ClipboardStorage clearCopy() {
    DSMClipboardArray copy = new DSMClipboardArray(keys);
    copy.putByName("pxObjClass", this.getByName("pxObjClass"));
    return copy;
  }

  /**
   * Also clears this instance's owner flag, because the array is now shared both ways; without it,
   * a write here would show through in the duplicate.
   */
  @Override
  public DSMClipboardArray duplicate() {
    owner = false;
    return new DSMClipboardArray(this);
  }

  @Override
  public Set<String> getNames() {
    return keys.keySet();
  }

  /**
   * The ordinal that Keys gives for the sanitized name is used as is, so negative ordinals land on
   * the dedicated fields in getByIndex and putByIndex.
   */
  @Override
  public int indexOf(String key) {
    return keys.ordinal(sanitize(key));
  }

  @Override
  public boolean isNullByIndex(int index) {
    return getByIndex(index) == null;
  }

  @Override
  public boolean isNullByname(String name) {
    return isNullByIndex(indexOf(name));
  }

  @Override
  public Object getByIndex(int index) {
    // Indices -1 to -8 select the dedicated fields; any other negative index throws
    // IllegalArgumentException.
    if (index < 0) {
      switch (index) {
        case -1:
          return pyStrategy;
        case -2:
          return pxRank;
        case -3:
          return pyComponent;
        case -4:
          return pyPreviousComponent;
        case -5:
          return pyInteraction;
        case -6:
          return pySubjectID;
        case -7:
          return pxDecisionReference;
        case -8:
          return pzIsReusable;
        default:
          throw new IllegalArgumentException("Index out of bounds");
      }
    }

    // Slots past the array end have never held a non-null value, so they read as null; for
    // example, index 20 with a 16-slot array gives null.
    return index >= values.length ? null : values[index];
  }

  @Override
  public Object getByName(String key) {
    return getByIndex(indexOf(key));
  }

  @Override
  public Object removeByIndex(int index) {
    // Writes null only when a value was there, so removing an absent entry never triggers the copy
    // in own.
    Object old = getByIndex(index);
    if (old != null) {
      putByIndex(index, null);
    }
    return old;
  }

  @Override
  public Object removeByName(String name) {
    return removeByIndex(indexOf(name));
  }

  @Override
  public void putByIndex(int index, Object object) {
    if (index < 0) {
      switch (index) {
        case -1:
          this.pyStrategy = object;
          break;
        case -2:
          this.pxRank = object;
          break;
        case -8:
          this.pzIsReusable = object;
          break;
        case -7:
          this.pxDecisionReference = object;
          break;
        case -6:
          this.pySubjectID = object;
          break;
        case -5:
          this.pyInteraction = object;
          break;
        case -4:
          this.pyPreviousComponent = object;
          break;
        case -3:
          this.pyComponent = object;
          break;
        default:
          throw new IllegalArgumentException("Index out of bounds");
      }
    } else {
      // Copy-on-write: a non-owner copies values only when the new value differs from the current
      // one. For example, after b = a.duplicate(), b.putByIndex(3, "x") over a null slot copies
      // the array first, so a still reads null at 3.
      if (!owner) {
        if (!Objects.equal(object, getByIndex(index))) {
          own();
        }
      }

      // A null past the end is not stored, since those slots already read as null; a non-null
      // value past the end grows the array first.
      if (index >= values.length) {
        if (object != null) {
          grow(index);
          values[index] = object;
        }
      } else {
        values[index] = object;
      }
    }
  }

  @Override
  public void putByName(String key, Object value) {
    putByIndex(indexOf(key), value);
  }

  @Override
  public void clear() {
    this.pyStrategy = null;
    this.pxRank = null;
    this.pyComponent = null;
    this.pyPreviousComponent = null;
    this.pyInteraction = null;
    this.pySubjectID = null;
    this.pxDecisionReference = null;
    this.pzIsReusable = null;
    // Starts with at least INITIAL_SIZE slots, so 5 keys give 16 slots and 40 keys give 40; the
    // fresh array is owned.
    this.values = new Object[Math.max(keys.size(), INITIAL_SIZE)];
    this.owner = true;
  }

  @Override
  public String toString() {
    // Places the dedicated fields before the array: position i below indexOffset shows index -1 -
    // i, so position 0 is pyStrategy and position 1 is pxRank, and values follow from position
    // indexOffset.
    int indexOffset = keys.getIndexOffset();
    Object[] toStrArray = new Object[values.length + indexOffset];
    System.arraycopy(values, 0, toStrArray, indexOffset, values.length);

    for (int i = 0; i < indexOffset; i++) {
      // Index in store to index in array conversion
      int varIndex = -1 - i;
      toStrArray[i] = getByIndex(varIndex);
    }

    return Arrays.toString(toStrArray);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // null values are skipped
    result = pyStrategy != null ? prime * result + pyStrategy.hashCode() : result;
    result = pxRank != null ? prime * result + pxRank.hashCode() : result;
    result = pyComponent != null ? prime * result + pyComponent.hashCode() : result;
    result = pyPreviousComponent != null ? prime * result + pyPreviousComponent.hashCode() : result;
    result = pyInteraction != null ? prime * result + pyInteraction.hashCode() : result;
    result = pySubjectID != null ? prime * result + pySubjectID.hashCode() : result;
    result = pxDecisionReference != null ? prime * result + pxDecisionReference.hashCode() : result;
    result = pzIsReusable != null ? prime * result + pzIsReusable.hashCode() : result;

    // Null slots are skipped here too, so two arrays that differ only in trailing nulls hash the
    // same, matching equals.
    for (int i = 0; i < values.length; i++) {
      if (values[i] != null) {
        result = prime * result + values[i].hashCode();
      }
    }

    result = prime * result + keys.hashCode();

    return result;
  }

  @Override
  public boolean equals(Object thatObject) {
    if (this == thatObject) {
      return true;
    }

    if (thatObject == null) {
      return false;
    }

    if (getClass() != thatObject.getClass()) {
      return false;
    }

    DSMClipboardArray other = (DSMClipboardArray)thatObject;

    if (!keys.equals(other.keys)) {
      return false;
    }

    if (!Objects.equal(pyStrategy, other.pyStrategy)) {
      return false;
    }
    if (!Objects.equal(pxRank, other.pxRank)) {
      return false;
    }
    if (!Objects.equal(pyComponent, other.pyComponent)) {
      return false;
    }
    if (!Objects.equal(pyPreviousComponent, other.pyPreviousComponent)) {
      return false;
    }
    if (!Objects.equal(pyInteraction, other.pyInteraction)) {
      return false;
    }
    if (!Objects.equal(pySubjectID, other.pySubjectID)) {
      return false;
    }
    if (!Objects.equal(pxDecisionReference, other.pxDecisionReference)) {
      return false;
    }
    if (!Objects.equal(pzIsReusable, other.pzIsReusable)) {
      return false;
    }

    // Compares the common prefix slot by slot; for example, a 16-slot and a 24-slot array with the
    // same first 16 values are equal when slots 16 to 23 are null.
    int length = Math.min(values.length, other.values.length);
    for (int i = 0; i < length; i++) {
      Object o1 = values[i];
      Object o2 = other.values[i];
      if ((o1 == null) ? (o2 != null) : !o1.equals(o2)) {
        return false;
      }
    }

    // trailing entries of the longer array must all be null
    Object[] rest = values.length > other.values.length ? values : other.values;
    for (int i = length; i < rest.length; i++) {
      if (rest[i] != null) {
        return false;
      }
    }

    return true;
  }

  // -----------------------------------------------------------------------------------------------------
  // Utility methods.
  // -----------------------------------------------------------------------------------------------------

  private static String sanitize(String key) {
    // Rejects null or empty names and strips one leading dot, so ".pyName" and "pyName" map to the
    // same index, while "..x" becomes ".x".
    if (Strings.isNullOrEmpty(key)) {
      throw new IllegalArgumentException("Property name cannot be null or empty");
    }

    return key.startsWith(".") ? key.substring(1) : key;
  }

  private void own() {
    // Copies values at its current length and takes ownership; does nothing if this instance
    // already owns the array.
    if (!owner) {
      values = Arrays.copyOf(values, values.length);
      owner = true;
    }
  }

  private void grow(int minSize) {
    if (minSize >= values.length) {
      // Grows by half of the requested index: index 20 gives 30 slots, so index 20 fits;
      // INITIAL_SIZE is used when the index is 0 or 1.
      int newLength = (minSize <= 1) ? INITIAL_SIZE : (minSize + (minSize >> 1));
      values = Arrays.copyOf(values, newLength);
    }
  }

}
