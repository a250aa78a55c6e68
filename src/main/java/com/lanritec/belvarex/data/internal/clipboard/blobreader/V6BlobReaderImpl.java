/*
 * Answers BlobReader queries for a version 6 storage stream by handing each lookup to one
 * DirectStream. Lookups go in two steps: a name or list position gives an entry index, and the
 * entry gives a value index. getScalarValueInner then turns that value index into a string or a
 * deserialized Java object. A negative index from any step is passed back unchanged, or becomes
 * null or '?', instead of being read further. Checked stream exceptions are rethrown as
 * PRRuntimeException, and pageIterator walks the property names of one page.
 */
package com.lanritec.belvarex.data.internal.clipboard.blobreader;

import com.lanritec.belvarex.data.external.clipboard.BlobReader;
import com.lanritec.belvarex.data.internal.clipboard.directstream.BadReferenceException;
import com.lanritec.belvarex.data.internal.clipboard.directstream.BadStreamDataException;
import com.lanritec.belvarex.data.internal.clipboard.directstream.DirectStream;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

public class V6BlobReaderImpl implements BlobReader {

  // Check-in control
  private static final String VERSION =
    ModuleVersion.register("$Id:$");

  private final DirectStream directStream;

  public V6BlobReaderImpl(DirectStream stream) {
    this.directStream = stream;
  }

  /**
   * Finds the named property's entry under the given page with getPropertyOffset_DSCOnly, passing
   * null as the second argument. A negative result is returned unchanged for callers to test.
   */
  @Override
  public int getPropertyEntryIndex(int parentIndex, String propName) {
    try {
      return directStream.getPropertyOffset_DSCOnly(parentIndex, null, propName);
    } catch (BadStreamDataException | BadReferenceException e) {
      throw new PRRuntimeException("Exception while getting list index for reference " + propName, e);
    }
  }

  @Override
  public int getPropertyValueIndex(int propertyEntryIndex) {
    try {
      return directStream.getPropertyValueIndex(propertyEntryIndex);
    } catch (BadStreamDataException e) {
      throw new PRRuntimeException("Exception while getting list index for reference " + propertyEntryIndex, e);
    }
  }

  /**
   * Combines getPropertyEntryIndex and getPropertyValueIndex. The value lookup is made only when
   * the entry offset is zero or more; otherwise the negative offset is returned.
   */
  @Override
  public int getPropertyIndex(int parentIndex, String propName) {
    try {
      int propOffset = directStream.getPropertyOffset_DSCOnly(parentIndex, null, propName);
      return propOffset >= 0 ? directStream.getPropertyValueIndex(propOffset) : propOffset;
    } catch (BadStreamDataException | BadReferenceException e) {
      throw new PRRuntimeException("Exception while getting list index for reference " + propName, e);
    }
  }

  @Override
  public int pageListSize(int propertyIndex) {
    try {
      return directStream.getPageListSize(directStream.getPageListOffset(propertyIndex));
    } catch (BadStreamDataException e) {
      throw new PRRuntimeException(e);
    }
  }

  /**
   * Returns '?' when the property is not found, so callers can detect an absent name without an
   * exception.
   */
  @Override
  public char getMode(int parentIndex, String propName) {
    try {
      int index = directStream.getPropertyOffset_DSCOnly(parentIndex, null, propName);
      return index < 0 ? '?' : directStream.getPropertyMode(index);
    } catch (BadStreamDataException | BadReferenceException e) {
      throw new PRRuntimeException(String.format("Exception while getting mode for page index %d and property name %s.",
          parentIndex, propName), e);
    }
  }

  @Override
  public Object getScalarValue(int propertyEntryIndex) {
    try {
      int valueIndex = getPropertyValueIndex(propertyEntryIndex);
      if (valueIndex < 0) {
        return null;
      }
      return getScalarValueInner(valueIndex);
    } catch (BadStreamDataException e) {
      throw new PRRuntimeException("Exception while getting string value ", e);
    }
  }

  /**
   * Binary values are read as a serialized Java object through inputStreamToJavaObject, and read
   * or class-loading failures become a plain RuntimeException that carries only the message. All
   * other values are read as strings by index.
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
    return directStream.getStringUsingIndex(valueIndex);
  }

  /**
   * Only -1 counts as not found here. Other negative entry indexes go on to getScalarValue, which
   * returns null when the value index is negative.
   */
  @Override
  public Object getScalarValue(int currentProviderIndex, String propName) {
    int propertyIndex = getPropertyEntryIndex(currentProviderIndex, propName);
    return (propertyIndex != -1) ? getScalarValue(propertyIndex) : null;
  }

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
  public int getPageListElementEntryIndex(int parentOffset, int listIndex) {
    try {
      return directStream.getPageListEntryOffset(directStream.getPageListOffset(parentOffset), listIndex);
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
  public Object getScalarListValue(int parentIndex, int idx) {
    try {
      // Each step from string list offset to list entry to value index passes a negative result
      // through unchanged, so any missing link ends as null.
      int listOffset = directStream.getStringOffset(parentIndex);
      int listEntryOffset = listOffset < 0 ? listOffset : directStream.getStringListEntryOffset(listOffset, idx);
      int elemStringValueIndex = listEntryOffset < 0 ? listEntryOffset : directStream.getListEntryValueIndex(listEntryOffset);
      return elemStringValueIndex < 0 ? null : getScalarValueInner(elemStringValueIndex);
    } catch (BadStreamDataException e) {
      throw new PRRuntimeException("Exception while getting list index for reference " + idx, e);
    }
  }

  @Override
  public int getScalarListEntryIndex(int parentIndex, int idx) {
    try {
      int listOffset = directStream.getStringOffset(parentIndex);
      return listOffset < 0 ? listOffset : directStream.getStringListEntryOffset(listOffset, idx);
    } catch (BadStreamDataException e) {
      throw new PRRuntimeException("Exception while getting list index for reference " + idx, e);
    }
  }

  @Override
  public Object getScalarListValue(int scalarListElementIndex) {
    try {
      int elemStringValueIndex = directStream.getListEntryValueIndex(scalarListElementIndex);
      return elemStringValueIndex < 0 ? null : getScalarValueInner(elemStringValueIndex);
    } catch (BadStreamDataException e) {
      throw new PRRuntimeException("Exception while getting list index for reference " + scalarListElementIndex, e);
    }
  }

  @Override
  public int pageSize(int propertyIndex) {
    try {
      return directStream.getNumProperties(propertyIndex);
    } catch (BadStreamDataException e) {
      throw new PRRuntimeException(e);
    }
  }

  @Override
  public Iterator<String> pageIterator(int pageIndex) {
    // Only -1 is rejected here; any other value goes to the iterator as it is.
    if (pageIndex == -1) {
      throw new PRRuntimeException("Invalid page Index : -1");
    }
    try {
      Iterator itr = new BlobIterator(pageIndex);
      return itr;
    } catch (BadStreamDataException e) {
      throw new PRRuntimeException(e);
    }

  }


  /**
   * Yields the property names of one page by stepping through its entries from the first entry
   * offset. hasNext compares the number of names returned with the count from getNumPropEntries.
   * Each iterator keeps its own cursor, so several can run over the same page independently.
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
      return (currIdx < numProperties);

    }

    @Override
    public Object next() {
      try {
        String name = directStream.getPropertyName(propOffset);
        // Property entries sit 24 positions apart, so adding 24 reaches the next name. hasNext
        // relies on currIdx rising in step with each move.
        propOffset += 24; //next propName
        currIdx++;
        return name;
      } catch (BadStreamDataException e) {
        throw new PRRuntimeException();
      }
    }
  }

  @Override
  public int scalarListSize(int propertyIndex) {
    try {
      // Resolves the property's string list offset before reading the list's size.
      return directStream.getStringListSize(directStream.getStringOffset(propertyIndex));
    } catch (BadStreamDataException e) {
      throw new PRRuntimeException("");
    }
  }

  @Override
  public byte[] getBytes() {
    return directStream.getByteArray();
  }

}
