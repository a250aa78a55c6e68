/*
 * Stores clipboard property values by index: eight fields hold indexes -1 to -8, and an Object[]
 * holds the non-negative indexes, with names mapped to indexes by a Keys instance chosen per
 * class. Every name-based method strips one leading dot, resolves the index through Keys.ordinal
 * and delegates to its index-based counterpart. duplicate makes the original and the copy share
 * one values array and marks both as non-owners, and the first put that changes an array slot
 * takes a private copy. The eight fields are copied per instance, so writes to them never need
 * that copy.
 */
package com.lanritec.decision.dsm.strategy.clipboard;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Arrays;
import java.util.Set;

/**
 * Custom storage for DDF properties, using dedicated fields for the known DDF properties (negative indexes)
 * and an Object[] for the other values.
 */
final class DSMClipboardArray implements ClipboardStorage {

    public static final String COPYRIGHT = "Copyright (c) 2016  Pegasystems Inc.";

    public static final String VERSION = ModuleVersion.register("$Id: DSMClipboardArray.java 0 2019-10-10 14:59:39Z - $");

    /**
     * Minimum array length used by clear, and the length grow picks when the requested index is 0
     * or 1.
     */
    private static final int INITIAL_SIZE = 16;
    private Object pyStrategy;
    private Object pxRank;
    private Object pyComponent;
    private Object pyPreviousComponent;
    private Object pyInteraction;
    private Object pySubjectID;
    private Object pxDecisionReference;
    private Object pzIsReusable;
    private Object[] values;

    /**
     * True while this instance alone holds values; duplicate sets it false on both sides so that
     * neither writes into the shared array without copying it first.
     */
    private boolean owner;
    private final Keys keys;

    /**
     * Builds an empty storage whose name-to-index mapping comes from the Keys for the given class
     * name.
     */
    static DSMClipboardArray forClass(String className) {
       return new DSMClipboardArray(Keys.getKeysForClass(className));
    }
    
    private DSMClipboardArray(Keys keys) {
        this.keys = keys;
        clear();
    }

    /**
     * Copy constructor used by duplicate: it shares the values array by reference and copies the
     * eight field references, so both instances read the same contents.
     */
    private DSMClipboardArray(DSMClipboardArray other) {
        this.keys = other.keys;
        this.values = other.values;
        this.pyStrategy = other.pyStrategy;
        this.pxRank = other.pxRank;
        this.pyComponent = other.pyComponent;
        this.pyPreviousComponent = other.pyPreviousComponent;
        this.pyInteraction = other.pyInteraction;
        this.pySubjectID = other.pySubjectID;
        this.pxDecisionReference = other.pxDecisionReference;
        this.pzIsReusable = other.pzIsReusable;
        
        // The array is now shared with the source, so the next changing write must call own()
        // first.
        this.owner = false;
    }

    @Override
    public ClipboardStorage clearCopy() {
        // A fresh instance allocates its own array and starts as owner, then receives only
        // pxObjClass from this one.
        DSMClipboardArray copy = new DSMClipboardArray(keys);
        copy.putByName("pxObjClass", this.getByName("pxObjClass"));
        return copy;
    }

    @Override
    public DSMClipboardArray duplicate() {
        // Clearing owner here as well as in the copy keeps the original from mutating the array it
        // now shares.
        owner = false;
        return new DSMClipboardArray(this);
    }

    @Override
    public Set<String> getNames() {
        return keys.keySet();
    }

    @Override
    public int indexOf(String key) {
        // sanitize throws IllegalArgumentException on null or empty names and makes ".pyName" and
        // "pyName" resolve to the same index.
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
        // Negative indexes select fields, for example -3 gives pyComponent and -8 gives
        // pzIsReusable, and anything below -8 throws.
        if (index < 0) {
            switch (index) {
                case -8:
                    return this.pzIsReusable;
                case -7:
                    return this.pxDecisionReference;
                case -6:
                    return this.pySubjectID;
                case -5:
                    return this.pyInteraction;
                case -4:
                    return this.pyPreviousComponent;
                case -3:
                    return this.pyComponent;
                case -2:
                    return this.pxRank;
                case -1:
                    return this.pyStrategy;
                default:
                    throw new IllegalArgumentException("Index out of bounds");
            }
        } else {
            // Reading past the array returns null instead of throwing, which matches putByIndex
            // not growing the array for null writes.
            return (index >= values.length) ? null : values[index];
        }
    }

    @Override
    public Object getByName(String key) {
        return getByIndex(indexOf(key));
    }

    @Override
    public Object removeByIndex(int index) {
        Object old = getByIndex(index);
        // Writing null only when a value exists means removing an absent property never triggers
        // own() or grow().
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
                case -2:
                    this.pxRank = object;
                    break;
                case -1:
                    this.pyStrategy = object;
                    break;
                default:
                    throw new IllegalArgumentException("Index out of bounds");
            }
        } else {
            // Copy-on-write check: the shared array is copied only when the new value differs from
            // the current one, so rewriting an equal value leaves the sharing intact.
            if (!owner && !Objects.equal(object, getByIndex(index))) {
                own();
            }

            // A null written beyond the array length is dropped, since such slots already read as
            // null.
            if (index >= values.length) {
                //only grow storage if inserting non-null at index out of bounds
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
    public void putByName(String key, Object object) {
        putByIndex(indexOf(key), object);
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

        // Assigning a new array instead of nulling slots leaves any array shared with a duplicate
        // untouched, and the length is at least 16 even if Keys has fewer entries.
        values = new Object[Math.max(keys.size(), INITIAL_SIZE)];
        owner = true;
    }

    @Override
    public String toString() {
        // The printed array puts the fields first in the order -1, -2, and so on, followed by the
        // values array; with an offset of 2, slot 0 holds pyStrategy, slot 1 holds pxRank and
        // values[0] lands at slot 2.
        int indexOffset = keys.getIndexOffset();
        Object[] toStrArray = new Object[values.length + indexOffset];
        System.arraycopy(values, 0, toStrArray, indexOffset, values.length);
        for (int i = 0; i < indexOffset; i++) {
            int varIndex = -1 - i;
            toStrArray[i] = getByIndex(varIndex);
        }
        return Arrays.toString(toStrArray);
    }

    /**
     * Null slots add nothing, so two storages whose arrays differ only in trailing nulls hash
     * alike, which matches equals treating those nulls as equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        if (this.pyStrategy != null) {
            result = prime * result + this.pyStrategy.hashCode();
        }
        if (this.pxRank != null) {
            result = prime * result + this.pxRank.hashCode();
        }
        if (this.pyComponent != null) {
            result = prime * result + this.pyComponent.hashCode();
        }
        if (this.pyPreviousComponent != null) {
            result = prime * result + this.pyPreviousComponent.hashCode();
        }
        if (this.pyInteraction != null) {
            result = prime * result + this.pyInteraction.hashCode();
        }
        if (this.pySubjectID != null) {
            result = prime * result + this.pySubjectID.hashCode();
        }
        if (this.pxDecisionReference != null) {
            result = prime * result + this.pxDecisionReference.hashCode();
        }
        if (this.pzIsReusable != null) {
            result = prime * result + this.pzIsReusable.hashCode();
        }

        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                result = prime * result + values[i].hashCode();
            }
        }
        result = prime * result + keys.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        DSMClipboardArray other = (DSMClipboardArray) obj;

        if (!keys.equals(other.keys)) {
            return false;
        }

        if (!Objects.equal(this.pyStrategy, other.pyStrategy)) {
            return false;
        }
        if (!Objects.equal(this.pxRank, other.pxRank)) {
            return false;
        }
        if (!Objects.equal(this.pyComponent, other.pyComponent)) {
            return false;
        }
        if (!Objects.equal(this.pyPreviousComponent, other.pyPreviousComponent)) {
            return false;
        }
        if (!Objects.equal(this.pyInteraction, other.pyInteraction)) {
            return false;
        }
        if (!Objects.equal(this.pySubjectID, other.pySubjectID)) {
            return false;
        }
        if (!Objects.equal(this.pxDecisionReference, other.pxDecisionReference)) {
            return false;
        }
        if (!Objects.equal(this.pzIsReusable, other.pzIsReusable)) {
            return false;
        }

        // Arrays may differ in length after grow, so the shared prefix is compared first and any
        // longer tail must be entirely null; for example, lengths 16 and 24 are equal if slots 16
        // to 23 are null.
        int length = Math.min(values.length, other.values.length);
        for (int i = 0; i < length; i++) {
            Object o1 = values[i];
            Object o2 = other.values[i];
            if (o1 == null ? o2 != null : !o1.equals(o2)) {
                return false;
            }
        }

        // values beyond the shorter array must all be null
        Object[] rest = values.length > other.values.length ? values : other.values;
        for (int i = length; i < rest.length; i++) {
            if (rest[i] != null) {
                return false;
            }
        }
        return true;
    }

    private static String sanitize(String key) {
        if (Strings.isNullOrEmpty(key)) {
            throw new IllegalArgumentException("Property name cannot be null or empty");
        }
        // Only one leading dot is removed, so "..a" becomes ".a".
        return key.startsWith(".") ? key.substring(1) : key;
    }

    // copy-on-write: take a private copy of the shared values array
    private void own() {
        if (!owner) {
            // Copies at the same length, so indexes valid before own() stay valid after it.
            values = Arrays.copyOf(values, values.length);
            owner = true;
        }
    }

    private void grow(int minSize) {
        if (minSize >= values.length) {
            // Grows to one and a half times the requested index, for example index 20 on a 16-slot
            // array gives length 30, so index 20 fits.
            int newLength = (minSize <= 1) ? INITIAL_SIZE : minSize + (minSize >> 1);
            values = Arrays.copyOf(values, newLength);
        }
    }

}
