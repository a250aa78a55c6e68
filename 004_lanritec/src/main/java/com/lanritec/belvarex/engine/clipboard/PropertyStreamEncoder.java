/*
 * Serializes clipboard pages into a byte stream in one of two layouts, each written by an inner
 * writer class that owns a pooled byte buffer and a write cursor. writePage emits a signature and
 * then each property of the page. For each property the writer reserves a fixed-size header,
 * writes the name, attributes and value, and then goes back to fill the header with lengths taken
 * from the cursor. Nested pages and lists recurse through writePage and writeProperty, so one
 * header's value length covers everything nested inside it. When writing is done, finalizeStream
 * fixes the length, getStream returns a copy, and cleanup hands the buffer back to the pool.
 * V5Writer uses UTF-16 text, 25-byte property headers and a 9-byte page header carrying validity
 * and messages, while V4Writer uses ISO-8859-1 text, 20-byte headers and no page header.
 */
package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.dictionary.DictionaryImpl;
import com.lanritec.belvarex.engine.dictionary.PropertyInfoImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ByteArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.ByteArrayUtil;

import java.io.Serializable;
import java.text.Collator;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PropertyStreamEncoder
{

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

  public static final String VERSION = ModuleVersion.register("$Id: PropertyStreamEncoder.java,v 1.54 2007/03/07 21:08:00 devuser Exp $");

  /**
   * The logger's Class is looked up by name through loadClass on first use and cached in
   * propertyStreamEncoderClass, which is still null when this initializer runs.
   */
  protected static final LogHelper oLog = new LogHelper(PropertyStreamEncoder.propertyStreamEncoderClass == null ? (PropertyStreamEncoder.propertyStreamEncoderClass = loadClass("com.lanritec.belvarex.engine.clipboard.PropertyStreamEncoder")) : PropertyStreamEncoder.propertyStreamEncoderClass);

  /**
   * When true, page properties and lightweight-list columns are written in Collator order of their
   * names rather than in the page's own iteration order.
   */
  protected boolean mSortProperties;

  /**
   * Output buffer taken from ByteArrayFactory; every write stores the array returned by
   * ByteArrayUtil back into this field.
   */
  byte[] mStream;

  int mStartOffset;

  /**
   * Next byte offset to write; header placeholders advance it without writing, and finalizeStream
   * resets it to zero.
   */
  int mPos;

  /**
   * Holds the initial buffer size until finalizeStream sets it to the number of bytes written;
   * getStream copies exactly this many bytes.
   */
  int mLen;

  /**
   * Shared instance of the base class; the writer and header classes are non-static inner classes,
   * so creating one needs an enclosing instance such as this.
   */
  static PropertyStreamEncoder pseBase = new PropertyStreamEncoder();

  static Class propertyStreamEncoderClass;

  /**
   * Returns the buffer to ByteArrayFactory and drops the reference, so the writer cannot write or
   * produce a stream after this call.
   */
  void cleanup()
  {
    ByteArrayFactory.release(mStream);
    mStream = null;
  }

  /**
   * Turns a ClassNotFoundException into a NoClassDefFoundError carrying the same message, so the
   * static logger initializer needs no checked-exception handling.
   */
  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException notFound)
    {
      throw new NoClassDefFoundError(notFound.getMessage());
    }
  }

  /**
   * Values for the page header that V5Writer writes right after a page's signature.
   */
  class PageHeader
  {

    /**
     * Page validity code; writePageHeader turns 1 into 'Y', 0 into 'U' and any other value into
     * 'N'.
     */
    int mStatus;

    /**
     * Length of the messages in characters; it is doubled to a byte count when written.
     */
    int mMsgsLength;

    int mOptLength;
  }

  /**
   * Values for one property header, filled in after the property's body has been written so the
   * value length is known.
   */
  class PropertyHeader
  {

    char mType;

    int mNameLength;

    int mAttrLength;

    int mMsgsLength;

    int mOptLength;

    /**
     * Value length already in bytes, taken as the difference between two cursor positions, so it
     * is never doubled.
     */
    int mValueLength;
  }

  /**
   * Writes the "Pr5d" format: UTF-16 strings at two bytes per character, a page header for each
   * page, and messages for each property.
   */
  class V5Writer extends PropertyStreamEncoder
  {

    /**
     * One type byte plus six 4-byte ints (total, name, attributes, messages, optional, value)
     * gives 25.
     */
    final static int STREAM_PROP_HEADER_LEN = 25;

    /**
     * One status byte plus two 4-byte ints (messages length, optional length) gives 9.
     */
    final static int STREAM_PAGE_HEADER_LEN = 9;

    final static int INITIAL_STRING_SIZE = 4096;

    final static int INITIAL_STREAM_SIZE = 65536;

    /**
     * Starts with a 65536-byte pooled buffer and the cursor at zero.
     */
    V5Writer(boolean sortProperties)
    {
      mStartOffset = 0;
      mPos = 0;
      mLen = 65536;
      mStream = ByteArrayFactory.acquire(mLen);
      mSortProperties = sortProperties;
    }

    public int getPosition()
    {
      return mPos;
    }

    /**
     * finalizeStream must run first so that mLen is the written length; a larger pooled buffer is
     * trimmed to mLen and released, and the caller gets its own copy either way.
     */
    public final byte[] getStream()
    {
      if (mLen < mStream.length)
      {
        byte trimmed[] = new byte[mLen];
        System.arraycopy(mStream, 0, trimmed, 0, mLen);
        ByteArrayFactory.release(mStream);
        mStream = trimmed;
      }
      byte copy[] = new byte[mLen];
      System.arraycopy(mStream, 0, copy, 0, mLen);
      return copy;
    }

    /**
     * Call after the last write and before getStream; it records the written length and rewinds
     * the cursor.
     */
    public final void finalizeStream()
    {
      mLen = mPos;
      mPos = 0;
    }

    /**
     * Writes the signature, the page header, the raw messages and then every property of the page,
     * recursing for nested pages and lists.
     */
    public final void writePage(ClipboardPage page)
    {
      writeSignature();
      ClipboardPageBase pageBase = (ClipboardPageBase) page;
      // Page validity is carried in the page header below, so any pzStatus property is removed and
      // does not get written as a property.
      pageBase.remove("pzStatus");
      ClipboardPropertyBase parentProperty = (ClipboardPropertyBase) page.getParentProperty();
      if (pageBase.isJavaPage())
      {
        boolean serializeObject = true;
        // For a page that is a list element, the property definition is looked up on the list
        // property that holds the element.
        if ((parentProperty != null) && (parentProperty.isListElement()))
        {
          parentProperty = (ClipboardPropertyBase) parentProperty.getParentProperty();
        }
        if (parentProperty != null)
        {
          ClipboardPage propertyDefinition = DictionaryImpl.getDictionary().getPropertyDefinition(parentProperty);
          if (propertyDefinition != null)
          {
            // The attached Java object is serialized unless the parent property's definition sets
            // pySerializeJavaObject to false; with no parent or no definition it is serialized.
            serializeObject = StringUtils.interpretBoolean(propertyDefinition.getString("pySerializeJavaObject"));
          }
        }
        if (serializeObject)
        {
          PRObjectWrapper javaObject = pageBase.getAttachedJavaObject(false);
          if (javaObject != null)
          {
            if (javaObject instanceof Serializable)
            {
              // Storing the wrapper in pzJavaPageObject lets the property loop below stream it
              // like any other property; a non-serializable object is only logged.
              ClipboardPropertyImpl javaObjectProperty = (ClipboardPropertyImpl) pageBase.getProperty("pzJavaPageObject");
              javaObjectProperty.setValue(javaObject);
            }
            else if (oLog.isWarnEnabled())
            {
              oLog.warn(new StringBuffer().append("Java page not serializable, page name: \"").append(page.getName()).append("\", page class: \"").append(page.getClassName()).append("\", Java Class: ").append(javaObject.getClass().getName()).toString());
            }
          }
        }
      }
      String messages = ((ClipboardPageBase) page).getRawMessages();
      PageHeader pageHeader = new PageHeader();
      // Validity codes other than 1 and 0 come out as 'N' in the header.
      pageHeader.mStatus = pageBase.getValidity();
      pageHeader.mMsgsLength = messages.length();
      pageHeader.mOptLength = 0;
      writePageHeader(pageHeader);
      writeString(messages);
      Iterator iterator;
      if (mSortProperties)
      {
        // A TreeMap keyed by the page's property names and ordered by the default Collator gives
        // the locale-aware name order used when sorting.
        TreeMap sorted = new TreeMap(Collator.getInstance());
        sorted.putAll(page);
        iterator = sorted.values().iterator();
      }
      else
      {
        iterator = page.values().iterator();
      }
      while (iterator.hasNext())
      {
        writeProperty((ClipboardProperty) iterator.next());
      }
    }

    private void writeList(Iterator iterator)
    {
      while (iterator.hasNext())
      {
        writeProperty((ClipboardProperty) iterator.next());
      }
    }

    /**
     * Rows of a lightweight list are String arrays rather than properties, so each row is written
     * as a nameless 'S' element holding an embedded page whose cells are written as properties
     * named after the columns.
     */
    private void writeLightweightList(ClipboardProperty property)
    {
      Iterator rowIterator = property.iterator();
      List columnNames = ((ClipboardPropertyImpl) property).getColumnNames();
      List columnInfos = ((ClipboardPropertyImpl) property).getColumnInfos();
      Map columnPositions = null;
      if (mSortProperties)
      {
        // Maps each column name to its index in row arrays; iterating the values in Collator key
        // order gives the column indexes in sorted name order.
        columnPositions = new TreeMap(Collator.getInstance());
        int position = 0;
        for (Iterator nameIterator = columnNames.iterator(); nameIterator.hasNext();)
        {
          columnPositions.put((String) nameIterator.next(), IntegerPool.get(position));
          position++;
        }
      }
      // The element attribute uses the list's entry code with its mode changed to 'S', formatted
      // as "@Z:" + entry code + ":".
      PropertyInfoImpl elementInfo = ((ClipboardPropertyImpl) property).getPropertyInfo().changeMode('S');
      StringBuffer attrBuffer = StringBufferFactory.acquire(6);
      attrBuffer.append("@Z:").append(elementInfo.getEntryCode()).append(":");
      String elementAttr = attrBuffer.substring(0, attrBuffer.length());
      StringBufferFactory.release(attrBuffer);
      // each row is written as a nameless single-page element
      while (rowIterator.hasNext())
      {
        String row[] = (String[]) rowIterator.next();
        PropertyHeader elementHeader = new PropertyHeader();
        elementHeader.mType = 'S';
        // The element header is written back at this offset once the embedded page's length is
        // known.
        int elementHeaderPos = mPos;
        writePropHeaderPlaceholder();
        elementHeader.mNameLength = 0;
        elementHeader.mAttrLength = elementAttr.length();
        elementHeader.mMsgsLength = 0;
        elementHeader.mOptLength = 0;
        writeString("");
        writeString(elementAttr);
        writeString("");
        // The element's value is a full embedded page: signature, a 9-byte page header and empty
        // messages, followed by the cells.
        int elementValuePos = mPos;
        writeSignature();
        PageHeader elementPageHeader = new PageHeader();
        // Embedded row pages are written with status 1, which becomes 'Y' in the page header.
        elementPageHeader.mStatus = 1;
        elementPageHeader.mMsgsLength = 0;
        elementPageHeader.mOptLength = 0;
        writePageHeader(elementPageHeader);
        writeString("");
        Iterator positionIterator = null;
        if (mSortProperties)
        {
          positionIterator = columnPositions.values().iterator();
        }
        int column = 0;
        // Example with columns c, a, b (indexes 0, 1, 2) and a 2-cell row while sorting: index 1
        // writes a, index 2 is skipped, index 0 writes c, and the loop ends once two cells are
        // written.
        while (column < Math.min(row.length, columnNames.size()))
        {
          int currentColumn = column;
          if (mSortProperties)
          {
            currentColumn = ((Integer) positionIterator.next()).intValue();
            // a skipped column does not count toward the columns written
            if (currentColumn >= row.length)
            {
              continue;
            }
          }
          String columnName = (String) columnNames.get(currentColumn);
          String columnValue = row[currentColumn];
          ImmutablePropertyInfo columnInfo = (ImmutablePropertyInfo) columnInfos.get(currentColumn);
          StringBuffer columnAttrBuffer = StringBufferFactory.acquire(6);
          columnAttrBuffer.append("@Z:").append(columnInfo.getEntryCode()).append(":");
          String columnAttr = StringBufferFactory.exchangeForString(columnAttrBuffer);
          // A null cell is written as an empty string, so value is never null on this path and
          // writeProperty does not need a property object for it.
          writeProperty(null, columnName, columnInfo, columnAttr, columnValue == null ? "" : columnValue, property.getParentPage());
          column++;
        }

        // The value length covers the signature, page header and every cell written for this row.
        elementHeader.mValueLength = mPos - elementValuePos;
        writePropHeader(elementHeader, elementHeaderPos);
      }

    }

    private void writeProperty(ClipboardProperty property)
    {
      writeProperty(property, null, null, null, null, null);
    }

    /**
     * Writes either a real property, or a lightweight-list cell described by name, info,
     * attributes and value when property is null; a property's own name, attributes, value and
     * parent page replace the arguments.
     */
    private void writeProperty(ClipboardProperty property, String name, ImmutablePropertyInfo info, String attributes, String value, ClipboardPage parentPage)
    {
      if (property != null)
      {
        info = ((ClipboardPropertyAPI) property).getPropertyInfo();
      }
      char mode = info.getMode();
      // Properties in mode 'r' or 'y' produce no bytes at all, not even a header.
      if (mode == 'r' || mode == 'y')
      {
        return;
      }
      if (property != null)
      {
        name = property.getName();
        attributes = ((ClipboardPropertyAPI) property).getAttribute();
        if (mode == 's')
        {
          // Auto-chaining is turned off on the current thread while the string value is read, and
          // the earlier setting is restored in the finally block even if the read throws.
          PRThreadImpl thread = (PRThreadImpl) ThreadContainer.get();
          boolean origAutoChaining = false;
          if (thread != null)
          {
            origAutoChaining = thread.getDisableAutoChaining();
            thread.setDisableAutoChaining(true);
          }
          try
          {
            if (property != null)
            {
              value = property.getStringValue();
            }
          }
          finally
          {
            if (thread != null)
            {
              thread.setDisableAutoChaining(origAutoChaining);
            }
          }
        }
        parentPage = property.getParentPage();
      }
      if (mode == 's')
      {
        // A string property can be left out entirely depending on its parent page and value; the
        // check comes before the header placeholder, so a skipped property leaves no trace in the
        // stream.
        if (!ClipboardUtilities.shouldWritePropertyToStream(parentPage, value))
        {
          return;
        }
      }
      PropertyHeader header = new PropertyHeader();
      header.mType = mode;
      int headerPos = mPos;
      // Reserves 25 bytes at headerPos; writePropHeader fills them after the body has been
      // written.
      writePropHeaderPlaceholder();
      String propName = name;
      header.mNameLength = propName.length();
      header.mAttrLength = attributes.length();
      String messages = "";
      if (property != null)
      {
        messages = ((ClipboardPropertyAPI) property).getRawMessages();
      }
      header.mMsgsLength = messages.length();
      header.mOptLength = 0;
      writeString(propName);
      writeString(attributes);
      writeString(messages);
      int valuePos = mPos;
      // A non-string property arrives here with a null value, so the branches below pick page,
      // list or Java-object output from the property itself.
      if (value != null)
      {
        writeString(value);
      }
      else if (property.isPage())
      {
        ClipboardPage pageValue = null;
        // With reference streaming enabled, a reference page property is written as a small
        // internal page holding the reference string, page name string and parent level, instead
        // of the referenced page's contents.
        if (StorageStreamCommon.gStreamReferenceProperties && property.hasReference() && property.isDefinedAsReference())
        {
          ClipboardPropertyAPI propertyApi = (ClipboardPropertyAPI) property;
          ClipboardPage internalPage = propertyApi.createInternalPage();
          internalPage.putString("pzReferenceString", propertyApi.getReferenceString());
          internalPage.putString("pzReferencePageNameString", propertyApi.getReferencePageNameString());
          internalPage.getProperty("pzReferenceParentIndex").setValue(propertyApi.getReferenceParentLevel());
          pageValue = internalPage;
        }
        else
        {
          pageValue = property.getPageValue();
        }
        writePage(pageValue);
      }
      else if (property.isList())
      {
        if (property.isLightweight())
        {
          writeLightweightList(property);
        }
        else
        {
          writeList(property.iterator());
        }
      }
      else if (property.isJavaObject())
      {
        writeJavaObject(property);
      }
      // The value length spans whatever the chosen branch wrote; it is zero when nothing was
      // written.
      header.mValueLength = mPos - valuePos;
      writePropHeader(header, headerPos);
    }

    /**
     * Fills the 9 bytes at the cursor and then moves past them.
     */
    private void writePageHeader(PageHeader pageHeader)
    {
      writePageHeader(pageHeader, mPos);
      mPos = mPos + 9;
    }

    public final void writePageHeader(PageHeader pageHeader, int offset)
    {
      // validity: 1 -> 'Y', 0 -> 'U', anything else -> 'N'
      char status = 'N';
      if (pageHeader.mStatus == 1)
      {
        status = 'Y';
      }
      else if (pageHeader.mStatus == 0)
      {
        status = 'U';
      }
      writeByte(status, offset);
      // Message and optional lengths are stored in bytes, two per UTF-16 character.
      writeInt(pageHeader.mMsgsLength * 2, offset + 1);
      writeInt(pageHeader.mOptLength * 2, offset + 5);
    }

    public final void writePageHeaderPlaceholder()
    {
      mPos = mPos + 9;
    }

    /**
     * Accepts the modes 's', 'g', 'o', 'u', 'l', '?', 'G', 'O', 'S', 'J', 'L' and 'U' unchanged
     * and throws InvalidParameterException for any other mode.
     */
    private char convertPropertyModeToStreamMode(char propertyMode)
    {
      int streamMode = propertyMode;
      switch (propertyMode)
      {
        default:
          throw new InvalidParameterException("aPropertyMode", getClass().getName(), "convertPropertyModeToStreamMode(char)", new StringBuffer().append("unknown property mode: '").append(propertyMode).append("'").toString());

        case 115:
          streamMode = (char) 115;
          break;

        case 103:
          streamMode = (char) 103;
          break;

        case 111:
          streamMode = (char) 111;
          break;

        case 117:
          streamMode = (char) 117;
          break;

        case 108:
          streamMode = (char) 108;
          break;

        case 63:
          streamMode = (char) 63;
          break;

        case 71:
          streamMode = (char) 71;
          break;

        case 79:
          streamMode = (char) 79;
          break;

        case 83:
          streamMode = (char) 83;
          break;

        case 74:
          streamMode = (char) 74;
          break;

        case 76:
          streamMode = (char) 76;
          break;

        case 85:
          streamMode = (char) 85;
          break;
      }
      return (char) streamMode;
    }

    /**
     * Converts the header in place, doubling character counts into byte counts, so each header
     * must be written only once. Example: a 7-character name, no attributes or messages and a
     * 6-byte value give a total of 14+0+0+0+6+25 = 45.
     */
    public final void writePropHeader(PropertyHeader header, int offset)
    {
      header.mType = convertPropertyModeToStreamMode(header.mType);
      header.mNameLength *= 2;
      header.mAttrLength *= 2;
      header.mMsgsLength *= 2;
      header.mOptLength *= 2;
      int totalLength = header.mNameLength + header.mAttrLength + header.mMsgsLength + header.mOptLength + header.mValueLength + 25;
      writeByte(header.mType, offset);
      writeInt(totalLength, offset + 1);
      writeInt(header.mNameLength, offset + 5);
      writeInt(header.mAttrLength, offset + 9);
      writeInt(header.mMsgsLength, offset + 13);
      writeInt(header.mOptLength, offset + 17);
      writeInt(header.mValueLength, offset + 21);
    }

    /**
     * Only moves the cursor; the skipped bytes are overwritten later by writePropHeader at the
     * saved offset.
     */
    public final void writePropHeaderPlaceholder()
    {
      mPos = mPos + 25;
    }

    public final void writeMessages(String messages)
    {
      writeString(messages);
    }

    /**
     * Writes nothing; every header built here sets its optional length to zero.
     */
    public final void writeOptionalFields(Collection optFields)
    {
    }

    /**
     * The 4-character signature is written as ISO-8859-1, one byte per character, which is why the
     * cursor moves by 4.
     */
    public final void writeSignature()
    {
      mStream = ByteArrayUtil.putStringISO8859(mStream, mPos, true, "Pr5d");
      mPos = mPos + 4;
    }

    public final void writeByte(int value)
    {
      writeByte(value, mPos);
      mPos = mPos + 1;
    }

    public final void writeByte(int value, int startPos)
    {
      mStream = ByteArrayUtil.putByte(mStream, startPos, true, value);
    }

    public final void writeInt(int value)
    {
      writeInt(value, mPos);
      mPos = mPos + 4;
    }

    public final void writeInt(int value, int startPos)
    {
      mStream = ByteArrayUtil.putInt(mStream, startPos, true, value);
    }

    /**
     * A null string writes nothing and leaves the cursor where it was; otherwise the cursor moves
     * two bytes per character.
     */
    public final void writeString(String value)
    {
      if (value == null)
      {
        return;
      }
      writeString(value, mPos);
      mPos = mPos + value.length() * 2;
    }

    /**
     * Writes the serialized bytes of the property's Java object; if the conversion yields null,
     * nothing is written and the value length stays zero.
     */
    private void writeJavaObject(ClipboardProperty property)
    {
      byte bytes[] = StorageStreamCommon.javaPropertyToByteArray(property);
      if (bytes != null)
      {
        writeByteArray(bytes, mPos);
        mPos = mPos + bytes.length;
      }
    }

    public final void writeByteArray(byte bytes[], int startPos)
    {
      mStream = ByteArrayUtil.putByteArray(mStream, startPos, true, bytes, bytes.length);
    }

    public final void writeString(String value, int startPos)
    {
      mStream = ByteArrayUtil.putStringUTF16(mStream, startPos, true, value);
    }

  }

  /**
   * Writes the "pR4d" format: ISO-8859-1 strings at one byte per character, 20-byte property
   * headers, no page header and no messages.
   */
  class V4Writer extends PropertyStreamEncoder
  {

    /**
     * Twenty spaces written as ISO-8859-1 reserve exactly the 20-byte property header.
     */
    final static String sStreamHeaderPlaceholder = "                    ";

    final static int STREAM_HEADER_LEN = 20;

    final static int INITIAL_STREAM_SIZE = 32768;

    V4Writer(boolean sortProperties)
    {
      mStream = null;
      mStartOffset = 0;
      mPos = 0;
      mLen = 32768;
      mStream = ByteArrayFactory.acquire(mLen);
      mSortProperties = sortProperties;
    }

    /**
     * Same trimming and copy as V5Writer.getStream, and it also relies on finalizeStream having
     * set mLen.
     */
    public final byte[] getStream()
    {
      if (mLen < mStream.length)
      {
        byte trimmed[] = new byte[mLen];
        System.arraycopy(mStream, 0, trimmed, 0, mLen);
        ByteArrayFactory.release(mStream);
        mStream = trimmed;
      }
      byte copy[] = new byte[mLen];
      System.arraycopy(mStream, 0, copy, 0, mLen);
      return copy;
    }

    public final void finalizeStream()
    {
      mLen = mPos;
      mPos = 0;
    }

    /**
     * Validity is written as a pzStatus string property with value "valid" or "false", since this
     * format has no page header.
     */
    public final void writePage(ClipboardPage page)
    {
      writeSignature();
      // Unsorted output writes pzStatus first and then the page's properties in the page's own
      // order, group pages included.
      if (!mSortProperties)
      {
        ClipboardProperty statusProperty = ClipboardPropertyFactory.acquire((ClipboardObject) page);
        ((ClipboardPropertyImpl) statusProperty).setName("pzStatus");
        statusProperty.setValue(page.isValid() ? "valid" : "false");
        writeProperty(statusProperty);
        Iterator pageIterator = page.values().iterator();
        while (pageIterator.hasNext())
        {
          writeProperty((ClipboardProperty) pageIterator.next());
        }
      }
      else
      {
        ClipboardProperty statusProperty = null;
        // the status is put on the page temporarily so it sorts with the other properties
        if (!((ClipboardPageBase) page).isGroup())
        {
          statusProperty = ClipboardPropertyFactory.acquire((ClipboardObject) page);
          ((ClipboardPropertyImpl) statusProperty).setName("pzStatus");
          statusProperty.setValue(page.isValid() ? "valid" : "false");
          ((ClipboardPageBase) page).put(statusProperty.getName(), statusProperty, false, true, true);
        }
        TreeMap sorted = new TreeMap(Collator.getInstance());
        sorted.putAll(page);
        Iterator iterator = sorted.values().iterator();
        while (iterator.hasNext())
        {
          writeProperty((ClipboardProperty) iterator.next());
        }
        // Removes the temporary pzStatus again so the page is left as it was before writing.
        if (!((ClipboardPageBase) page).isGroup())
        {
          ((ClipboardPageBase) page).removeOverride(statusProperty.getName(), true, false, true);
        }
      }
    }

    private void writeList(Iterator iterator)
    {
      while (iterator.hasNext())
      {
        writeProperty((ClipboardProperty) iterator.next());
      }
    }

    /**
     * Each row becomes a nameless 'S' element holding a signature followed by one 's' cell per
     * column present in the row, each cell with its own header.
     */
    private void writeLightweightList(ClipboardProperty property)
    {
      List columnNames = ((ClipboardPropertyImpl) property).getColumnNames();
      List columnInfos = ((ClipboardPropertyImpl) property).getColumnInfos();
      // The map is built even when not sorting; its iterator is only advanced when mSortProperties
      // is true.
      Map columnPositions = new TreeMap(Collator.getInstance());
      for (int position = 0; position < columnNames.size(); position++)
      {
        columnPositions.put((String) columnNames.get(position), IntegerPool.get(position));
      }
      // Rows are String arrays, not properties: each is written as a nameless single-page element
      // whose cells are string properties, in collated column-name order when sorting.
      String elementAttr = "@Z:" + ((ClipboardPropertyImpl) property).getPropertyInfo().changeMode('S').getEntryCode() + ":";
      Iterator rowIterator = property.iterator();
      while (rowIterator.hasNext())
      {
        String row[] = (String[]) rowIterator.next();
        PropertyHeader elementHeader = new PropertyHeader();
        elementHeader.mType = 'S';
        int elementHeaderPos = mPos;
        writeString(sStreamHeaderPlaceholder);
        elementHeader.mNameLength = 0;
        elementHeader.mAttrLength = elementAttr.length();
        writeString(elementAttr);
        int elementValuePos = mPos;
        writeSignature();
        Iterator positionIterator = columnPositions.values().iterator();
        // Unlike V5Writer, every column is visited and indexes beyond a short row are skipped, so
        // with columns c, a, b and a 2-cell row the index 2 cell is left out.
        for (int column = 0; column < columnNames.size(); column++)
        {
          int currentColumn = mSortProperties ? ((Integer) positionIterator.next()).intValue() : column;
          // a short row has no cells for the columns past its end
          if (currentColumn >= row.length)
          {
            continue;
          }
          String columnName = (String) columnNames.get(currentColumn);
          String columnAttr = "@Z:" + ((ImmutablePropertyInfo) columnInfos.get(currentColumn)).getEntryCode() + ":";
          PropertyHeader header = new PropertyHeader();
          header.mType = 's';
          int headerPos = mPos;
          writeString(sStreamHeaderPlaceholder);
          header.mNameLength = columnName.length();
          header.mAttrLength = columnAttr.length();
          writeString(columnName);
          writeString(columnAttr);
          int valuePos = mPos;
          // A null cell is written as an empty string with a value length of zero.
          writeString(row[currentColumn] == null ? "" : row[currentColumn]);
          header.mValueLength = mPos - valuePos;
          writePropHeader(header, headerPos);
        }
        elementHeader.mValueLength = mPos - elementValuePos;
        writePropHeader(elementHeader, elementHeaderPos);
      }
    }

    /**
     * Writes a header placeholder, the name and attributes, then a string, page or list value, and
     * finally the header; a property of any other kind gets an empty value.
     */
    private void writeProperty(ClipboardProperty property)
    {
      // checkMode on the property decides the mode; 'r' and 'y' properties are not written.
      char mode = ((ClipboardPropertyImpl) property).checkMode();
      if (mode == 'r' || mode == 'y')
      {
        return;
      }
      PropertyHeader header = new PropertyHeader();
      header.mType = mode;
      int headerPos = mPos;
      // Reserves the 20-byte header; a null name or attribute string writes nothing and counts as
      // length zero.
      writeString("                    ");
      String name = property.getName();
      header.mNameLength = 0;
      if (name != null)
      {
        header.mNameLength = name.length();
      }
      String attributes = ((ClipboardPropertyImpl) property).getAttribute();
      header.mAttrLength = 0;
      if (attributes != null)
      {
        header.mAttrLength = attributes.length();
      }
      writeString(name);
      writeString(attributes);
      int valuePos = mPos;
      if (((ClipboardPropertyImpl) property).isString())
      {
        writeString(property.getStringValue());
      }
      else if (property.isPage())
      {
        if (StorageStreamCommon.gStreamReferenceProperties && property.hasReference() && property.isDefinedAsReference())
        {
          ClipboardPropertyAPI propertyApi = (ClipboardPropertyAPI) property;
          ClipboardPage internalPage = propertyApi.createInternalPage();
          internalPage.putString("pzReferenceString", propertyApi.getReferenceString());
          internalPage.putString("pzReferencePageNameString", propertyApi.getReferencePageNameString());
          internalPage.getProperty("pzReferenceParentIndex").setValue(propertyApi.getReferenceParentLevel());
          writePage(internalPage);
        }
        else
        {
          writePage(property.getPageValue());
        }
      }
      else if (property.isList())
      {
        if (property.isLightweight())
        {
          writeLightweightList(property);
        }
        else
        {
          writeList(property.iterator());
        }
      }
      // Lengths equal character counts here, since ISO-8859-1 uses one byte per character.
      header.mValueLength = mPos - valuePos;
      writePropHeader(header, headerPos);
    }

    /**
     * Bytes offset+1 to offset+3 keep their placeholder spaces. Example: a 7-character name, no
     * attributes and a 3-byte value give a total of 7+0+3+20 = 30.
     */
    public final void writePropHeader(PropertyHeader header, int offset)
    {
      header.mType = convertPropertyModeToStreamMode(header.mType);
      writeByte(header.mType, offset);
      writeInt(header.mNameLength + header.mAttrLength + header.mValueLength + 20, offset + 4);
      writeInt(header.mNameLength, offset + 8);
      writeInt(header.mAttrLength, offset + 12);
      writeInt(header.mValueLength, offset + 16);
    }

    public final void writePropHeaderPlaceholder()
    {
      writeString("                    ");
    }

    public final void writeMessages(String messages)
    {
    }

    public final void writeOptionalFields(Collection optFields)
    {
    }

    public final void writeSignature()
    {
      writeString("pR4d");
    }

    /**
     * A null string writes nothing; otherwise the cursor moves one byte per character.
     */
    public final void writeString(String value)
    {
      if (value == null)
      {
        return;
      }
      writeString(value, mPos);
      mPos = mPos + value.length();
    }

    public final void writeString(String value, int startPos)
    {
      mStream = ByteArrayUtil.putStringISO8859(mStream, startPos, true, value);
    }

    public final void writeByte(int value)
    {
      writeByte(value, mPos);
      mPos = mPos + 1;
    }

    public final void writeByte(int value, int startPos)
    {
      mStream = ByteArrayUtil.putByte(mStream, startPos, true, value);
    }

    public final void writeInt(int value)
    {
      writeInt(value, mPos);
      mPos = mPos + 4;
    }

    public final void writeInt(int value, int startPos)
    {
      mStream = ByteArrayUtil.putInt(mStream, startPos, true, value);
    }

    /**
     * Reduces modes to four stream types: 's' becomes 'S'; 'g', 'G', 'O', 'S' and 'U' become 'P';
     * 'o', 'u', 'l' and 'L' become 'L'; '?' and 'J' become a space; any other mode throws.
     */
    private char convertPropertyModeToStreamMode(char propertyMode)
    {
      char streamMode = propertyMode;
      switch (propertyMode)
      {
        default:
          throw new InvalidParameterException("aPropertyMode", getClass().getName(), "convertPropertyModeToStreamMode(char)", new StringBuffer().append("unknown property mode: '").append(propertyMode).append("'").toString());

        case 115:
          streamMode = '\u0053';
          break;

        case 103:
        case 71:
        case 79:
        case 83:
        case 85:
          streamMode = '\u0050';
          break;

        case 111:
        case 117:
        case 108:
        case 76:
          streamMode = '\u004C';
          break;

        case 63:
        case 74:
          streamMode = ' ';
          break;
      }
      return streamMode;
    }

  }

}
