/*
 * Answers BlobReader queries for a version 7 storage stream through one DirectStreamV7. It follows
 * the same pattern as the version 6 reader but uses atomic property lookup, absolute string list
 * offsets and relative-offset string reads. Each query maps a page and a name or list position to
 * an entry index, then to a value index, and finally to a string or deserialized Java object in
 * getScalarValueInner. A negative result at any step is carried through unchanged, or becomes null
 * or '?'. Checked stream exceptions surface as PRRuntimeException, and pageIterator lists a page's
 * property names while skipping deleted entries.
 */
package com.lanritec.belvarex.data.internal.clipboard.blobreader;

import com.lanritec.belvarex.data.external.clipboard.BlobReader;
import com.lanritec.belvarex.data.internal.clipboard.directstream.BadReferenceException;
import com.lanritec.belvarex.data.internal.clipboard.directstream.BadStreamDataException;
import com.lanritec.belvarex.data.internal.clipboard.directstream.DirectStreamV7;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

public class V7BlobReaderImpl implements BlobReader {

  // Check-in control
  private static final String VERSION =
    ModuleVersion.register("$Id:$");

  private final DirectStreamV7 directStream;

  public V7BlobReaderImpl(DirectStreamV7 streamV7) {
    this.directStream = streamV7;
  }

  /**
   * Looks up the named property's entry under the page with getPropertyOffset_Atomic and returns
   * the offset, negative or not, for callers to test.
   */
  @Override
  public int getPropertyEntryIndex(int parentIndex, String propName) {
    try {
      return directStream.getPropertyOffset_Atomic(parentIndex, propName);
    } catch (BadStreamDataException | BadReferenceException e) {
      throw new PRRuntimeException("Exception while getting property index for reference " + propName, e);
    }
  }

  @Override
  public int getPropertyValueIndex(int propertyEntryIndex) {
    try {
      return directStream.getPropertyValueIndex(propertyEntryIndex);
    } catch (BadStreamDataException e) {
      throw new PRRuntimeException("Exception while getting property index for reference " + propertyEntryIndex, e);
    }
  }

  /**
   * Skips the value lookup when the entry offset is negative and returns that offset instead.
   */
  @Override
  public int getPropertyIndex(int parentIndex, String propName) {
    try {
      int propOffset = directStream.getPropertyOffset_Atomic(parentIndex, propName);
      return propOffset < 0 ? propOffset : directStream.getPropertyValueIndex(propOffset);
    } catch (BadStreamDataException | BadReferenceException e) {
      throw new PRRuntimeException("Exception while getting property index for reference " + propName, e);
    }
  }

  @Override
  public Object getScalarListValue(int parentIndex, int idx) {
    try {
      // Finds the property's string list by absolute offset, then the entry at idx, then that
      // entry's value index. Any negative result short-circuits the remaining steps and ends as
      // null.
      int currIndex = directStream.getStringAbsoluteOffset(parentIndex);
      currIndex = currIndex < 0 ? currIndex : directStream.getStringListEntryOffset(currIndex, idx);
      currIndex = currIndex < 0 ? currIndex : directStream.getListEntryValueIndex(currIndex);
      return currIndex < 0 ? null : getScalarValueInner(currIndex);
    } catch (BadStreamDataException e) {
      throw new PRRuntimeException("Exception while getting list index for reference " + idx, e);
    }
  }

  @Override
  public Object getScalarListValue(int scalarListElementIndex) {
    try {
      int currIndex = directStream.getListEntryValueIndex(scalarListElementIndex);
      return currIndex < 0 ? null : getScalarValueInner(currIndex);
    } catch (BadStreamDataException e) {
      throw new PRRuntimeException("Exception while getting list index for reference " + scalarListElementIndex, e);
    }
  }

  /**
   * Takes the same first two steps as getScalarListValue(int, int) and stops at the entry offset.
   */
  @Override
  public int getScalarListEntryIndex(int parentIndex, int idx) {
    try {
      int currIndex = directStream.getStringAbsoluteOffset(parentIndex);
      return currIndex < 0 ? currIndex : directStream.getStringListEntryOffset(currIndex, idx);
      } catch (BadStreamDataException e) {
        throw new PRRuntimeException("Exception while getting list index for reference " + idx, e);
      }
    }

  /**
   * Goes from page list offset to the entry at listIndex to the entry's value index. A negative
   * entry offset is returned without reading a value.
   */
  @Override
  public int getPageListElementValueIndex(int parentOffset, int listIndex) {
    try {
      int entryOffset = directStream.getPageListEntryOffset(directStream.getPageListOffset(parentOffset), listIndex);
      return entryOffset < 0 ? entryOffset : directStream.getListEntryValueIndex(entryOffset);
    } catch (BadStreamDataException e) {
      throw new PRRuntimeException("Exception while getting list index for index " + listIndex, e);
    }
  }

  @Override
  public int getPageListElementValueIndex(int listElementEntryIndex) {
    try {
      return directStream.getListEntryValueIndex(listElementEntryIndex);
    } catch (BadStreamDataException e) {
      throw new PRRuntimeException("Exception while getting list index for index " + listElementEntryIndex, e);
    }
  }

  @Override
  public int getPageListElementEntryIndex(int parentOffset, int listIndex) {
    try {
      return directStream.getPageListEntryOffset(directStream.getPageListOffset(parentOffset), listIndex);
    } catch (BadStreamDataException e) {
      throw new PRRuntimeException("Exception while getting list index for index " + listIndex, e);
    }
  }

  @Override
  public int pageSize(int propertyIndex) {
    try {
      return directStream.getNumProperties(propertyIndex);
    } catch (BadStreamDataException e) {
      throw new PRRuntimeException("Exception while getting page size for index " + propertyIndex, e);
    }
  }

  @Override
  public int pageListSize(int propertyIndex) {
    try {
      return directStream.getPageListSize(directStream.getPageListOffset(propertyIndex));
    } catch (BadStreamDataException e) {
      throw new PRRuntimeException("Exception while getting list size for index " + propertyIndex, e);
    }
  }

  /**
   * Uses the property's absolute string offset, the same way getScalarListValue finds the list, so
   * sizes and element reads agree.
   */
  @Override
  public int scalarListSize(int propertyIndex) {
    try {
      return directStream.getStringListSize(directStream.getStringAbsoluteOffset(propertyIndex));
    } catch (BadStreamDataException e) {
      throw new PRRuntimeException("Exception while getting list size for index " + propertyIndex, e);
    }
  }
  /**
   * Returns '?' for an absent property, so a missing name raises no exception.
   */
  @Override
  public char getMode(int parentIndex, String propName) {
    try {
      int propIndex = directStream.getPropertyOffset_Atomic(parentIndex, propName);
      return propIndex < 0 ? '?' : directStream.getPropertyMode(propIndex);
    } catch (BadStreamDataException | BadReferenceException e) {
      throw new PRRuntimeException(String.format("Exception while getting mode for page index %d and property name %s.",
          parentIndex, propName), e);
    }
  }

  /**
   * Reads the value index straight from the stream rather than through getPropertyValueIndex, and
   * returns null when it is negative.
   */
  @Override
  public Object getScalarValue(int propertyIndex) {
    try {
      int valueIndex = directStream.getPropertyValueIndex(propertyIndex);
      if (valueIndex < 0) {
        return null;
      }
      return getScalarValueInner(valueIndex);
    } catch (BadStreamDataException e) {
      throw new PRRuntimeException("Exception while getting string value ", e);
    }
  }

  /**
   * Binary values are deserialized with inputStreamToJavaObject, and IO or class-loading failures
   * are rethrown as a plain RuntimeException that holds only the message. Other values are read as
   * strings through getStringUsingRelativeOffset at the value index.
   */
  private Object getScalarValueInner(int valueIndex) throws BadStreamDataException {
    if (directStream.isStringBinary(valueIndex)) {
      InputStream value = directStream.getObjectValueInputStream(valueIndex);
      try {
        return inputStreamToJavaObject(value);
      } catch (IOException | ClassNotFoundException e) {
        throw new RuntimeException("Problem reading java object from stream " + e);
      }
    }
    return directStream.getStringUsingRelativeOffset(valueIndex);
  }

  /**
   * Any negative entry index gives null here.
   */
  @Override
  public Object getScalarValue(int currentProviderIndex, String propName) {
    int propertyIndex = getPropertyEntryIndex(currentProviderIndex, propName);
    return (propertyIndex >= 0) ? getScalarValue(propertyIndex) : null;
  }

  @Override
  public Iterator<String> pageIterator(int pageIndex) {
    if (pageIndex == -1) {
      throw new PRRuntimeException("Invalid page Index : -1");
    }
    try {
      Iterator itr = new BlobIterator(pageIndex);
      return itr;
    } catch(BadStreamDataException e){
      throw new PRRuntimeException(e);
    }

  }

  /**
   * Walks one page's property entries from its first entry offset. currIdx counts the entries
   * passed, against the entry count from getNumPropEntries. Each iterator holds its own cursor.
   */
  final class BlobIterator implements Iterator {
    int currIdx = 0;
    int numProperties = 0;
    int propOffset = 0;

    public BlobIterator(int pageIndex) throws BadStreamDataException {
      numProperties = directStream.getNumPropEntries(pageIndex);

      propOffset = directStream.getFirstPropertyEntryOffset(pageIndex);
    }


    @Override
    public boolean hasNext() {
      try {
        // skip over deleted property entries
        while (directStream.isDeletedPropertyEntry(propOffset) && currIdx++ < numProperties) {
          propOffset += 16;
        }
        return currIdx < numProperties;
      }catch (BadStreamDataException e){
        throw new PRRuntimeException(e);
      }
    }

    @Override
    public Object next() {
      try {
        String name = directStream.getPropertyName(propOffset);
        // Entries sit 16 positions apart in this format, so next uses the same step as the skip
        // loop in hasNext.
        propOffset += 16; //next propName
        currIdx++;
        return name;
      } catch (BadStreamDataException e) {
        throw new PRRuntimeException(e);
      }
    }
  }

  @Override
  public byte[] getBytes() {
    return directStream.getByteArray();
  }

}
