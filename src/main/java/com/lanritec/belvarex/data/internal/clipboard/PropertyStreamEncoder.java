package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.dictionary.PropertyInfoAPI;
import com.lanritec.belvarex.data.internal.clipboard.directstream.BadStreamDataException;
import com.lanritec.belvarex.data.internal.clipboard.directstream.ByteArrayUtil;
import com.lanritec.belvarex.data.internal.dictionary.DictionaryImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.clipboard.PRObjectWrapperExtended;
import com.lanritec.belvarex.priv.factory.ByteArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.Serializable;
import java.text.Collator;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PropertyStreamEncoder {
  private static final String VERSION = ModuleVersion.register("$Id: PropertyStreamEncoder.java 59023 2013-06-13 08:47:09Z jdoe $");
  protected static final LogHelper oLog = new LogHelper(PropertyStreamEncoder.class);

  protected boolean mSortProperties;

  byte[] mStream;
  int mStartOffset;
  int mPos;
  int mLen;

  /**
   * Header of a page in a V5 stream.
   */
  class PageHeader {
    int mStatus;
    int mMsgsLength;    // # chars
    int mOptLength;     // # chars
  }

  /**
   * Header of a property in the stream.
   */
  class PropertyHeader {
    char mType;
    int mNameLength;      // # chars
    int mAttrLength;      // # chars
    int mMsgsLength;      // # chars
    int mOptLength;       // # chars
    int mValueLength;     // # bytes
  }

  /**
   * Returns the buffer to the pool and drops the reference, so the encoder must not be used
   * afterward.
   */
  void cleanup() {
    ByteArrayFactory.release(mStream);
    mStream = null;
  }

  /**
   * PRStream V4 Writer.
   */
  class V4Writer extends PropertyStreamEncoder {
    static final String sStreamHeaderPlaceholder = "                    ";  // 20 blank chars reserved for the property header
    static final int STREAM_HEADER_LEN = 20;
    static final int INITIAL_STREAM_SIZE = 32 * 1024;  // in bytes

    V4Writer(boolean aSortProperties) {
      mStream = null;
      mStartOffset = 0;
      mPos = 0;
      mLen = INITIAL_STREAM_SIZE;

      mStream = ByteArrayFactory.acquire(mLen);
      mSortProperties = aSortProperties;
    }

    public final byte[] getStream() {
      // Shrinks the backing buffer to mLen and returns it to the pool. The caller always gets a
      // separate copy. Call this after finalizeStream, or mLen still holds the initial capacity.
      if (mLen < mStream.length) {
        byte[] trimmedStream = new byte[mLen];
        System.arraycopy(mStream, 0, trimmedStream, 0, mLen);
        ByteArrayFactory.release(mStream);
        mStream = trimmedStream;
      }
      byte[] streamCopy = new byte[mLen];
      System.arraycopy(mStream, 0, streamCopy, 0, mLen);
      return streamCopy;
    }

    /**
     * Marks the written length as the stream length and rewinds mPos, so later writes overwrite
     * the data from the start.
     */
    public final void finalizeStream() {
      mLen = mPos;
      mPos = 0;
    }

    public final void writePage(ClipboardPage aPage) {
      writeSignature();
      if (aPage instanceof VirtualClipboardPageImplWrapper) {
        aPage = ((VirtualClipboardPageImplWrapper) aPage).getPageValue();
      }

      // add properties for serializing links if necessary
      StorageStreamCommonImpl.addLinkSerializationProperties(aPage);

      // With sorting on, pzStatus is added to non-group pages so it is sorted in with the rest,
      // then removed after writing so the page is left as found.
      if (mSortProperties) {
        //Add pzStatus property, if it is a List page.
        ClipboardProperty statusProp = null;
        if (!((ClipboardPageBase) aPage).isGroup()) {
          statusProp = ClipboardPropertyFactory.acquire((ClipboardObject) aPage);
          ((ClipboardPropertyImpl) statusProp).setName("pzStatus");
          statusProp.setValue(aPage.isValid() ? "valid" : "false");
          ((ClipboardPageBase) aPage).put(statusProp.getName(), statusProp, false, true, true);
        } // A "list" page is considered to be not a group page
        // A Collator-ordered TreeMap gives locale-collated key order, so output is stable
        // regardless of the page's own map order.
        TreeMap tm = new TreeMap(Collator.getInstance());
        tm.putAll(aPage);
        Iterator pageIterator = tm.values().iterator();
        while (pageIterator.hasNext())
          writeProperty((ClipboardProperty)pageIterator.next());
        //Once the properties are written, remove the pzStatus property, if it is a List page.
        if (!((ClipboardPageBase) aPage).isGroup())
          ((ClipboardPageBase) aPage).removeOverride(statusProp.getName(), true, false, true);
      } else {
        //In case of p4d streams, the propsStream is encoded as Group page, and hence pzStatus is placed separately as a property
        ClipboardProperty statusProp = ClipboardPropertyFactory.acquire((ClipboardObject) aPage);
        ((ClipboardPropertyImpl) statusProp).setName("pzStatus");
        ((ClipboardPropertyImpl) statusProp).setValueOverride(aPage.isValid() ? "valid" : "false", true, true, true, true);
        writeProperty(statusProp);
        Iterator pageIterator = aPage.values().iterator();
        while (pageIterator.hasNext())
          writeProperty((ClipboardProperty)pageIterator.next());
      }

      // remove link properties if added
      StorageStreamCommonImpl.removeLinkSerializationProperties(aPage);
    }

    // Write each property for the List iterator.
    private void writeList(Iterator aIterator) {
      while (aIterator.hasNext())
        writeProperty((ClipboardProperty)aIterator.next());
    }

    // Rows of a lightweight list are String arrays, not properties: each is written as an unnamed
    // 'S' page element whose cells are single-value properties, in collated column-name order
    // when sorting.
    private void writeLightweightList(ClipboardProperty aProperty) {
      List columnNames = ((ClipboardPropertyImpl)aProperty).getColumnNames();
      List columnInfos = ((ClipboardPropertyImpl)aProperty).getColumnInfos();
      Map columnPositionMap = new TreeMap(Collator.getInstance());
      for (int columnPos = 0; columnPos < columnNames.size(); columnPos++)
        columnPositionMap.put(columnNames.get(columnPos), IntegerPool.get(columnPos));
      String listElemPropAttr = "@Z:" + ((ClipboardPropertyImpl)aProperty).getPropertyInfo().changeMode('S').getEntryCode() + ':';

      Iterator rowIterator = aProperty.iterator();
      while (rowIterator.hasNext()) {
        String[] row = (String[])rowIterator.next();
        PropertyHeader listElemPropHeader = new PropertyHeader();
        listElemPropHeader.mType = 'S';
        int listElemPropHeaderPos = mPos;
        writeString(sStreamHeaderPlaceholder);
        listElemPropHeader.mNameLength = 0;
        listElemPropHeader.mAttrLength = listElemPropAttr.length();
        writeString(listElemPropAttr);
        int listElemPropValuePos = mPos;
        writeSignature();

        Iterator columnPositionIterator = columnPositionMap.values().iterator();
        for (int colIdx = 0; colIdx < columnNames.size(); colIdx++) {
          int currColumn = mSortProperties ? ((Integer)columnPositionIterator.next()).intValue() : colIdx;
          // a short row has no cells for the columns past its end
          if (currColumn >= row.length)
            continue;
          String propName = (String)columnNames.get(currColumn);
          String attr = "@Z:" + ((ImmutablePropertyInfo)columnInfos.get(currColumn)).getEntryCode() + ':';
          PropertyHeader header = new PropertyHeader();
          header.mType = 's';
          int headerPos = mPos;
          writeString(sStreamHeaderPlaceholder);
          header.mNameLength = propName.length();
          header.mAttrLength = attr.length();
          writeString(propName);
          writeString(attr);
          int valuePos = mPos;
          writeString(row[currColumn] == null ? "" : row[currColumn]);
          header.mValueLength = mPos - valuePos;
          writePropHeader(header, headerPos);
        }

        listElemPropHeader.mValueLength = mPos - listElemPropValuePos;
        writePropHeader(listElemPropHeader, listElemPropHeaderPos);
      }
    }

    private void writeProperty(ClipboardProperty aProperty) {
      char propMode = ((ClipboardPropertyAPI)aProperty).checkMode();
      // Modes 'r' and 'y' are skipped before any bytes are written.
      if (propMode == 'r' || propMode == 'y')
        return;

      PropertyHeader header = new PropertyHeader();
      header.mType = propMode;

      // determine current position in stream
      int headerPos = mPos;

      // write length placeholder
      writeString(sStreamHeaderPlaceholder);

      String name = aProperty.getName();
      header.mNameLength = 0;
      if (name != null) {
        header.mNameLength = name.length();
      }
      String attributes = ((ClipboardPropertyAPI)aProperty).getAttribute();
      header.mAttrLength = 0;
      if (attributes != null) {
        header.mAttrLength = attributes.length();
      }

      // write name, attributes
      this.writeString(name);
      this.writeString(attributes);

      // write offset for value
      int valuePos = mPos;

      if (((ClipboardPropertyAPI)aProperty).isString()) {
        writeString(aProperty.getStringValue());
      } else {
        if (aProperty.isPage()) {
          ClipboardPage pageToStream = StorageStreamCommonImpl.getPageValueForStream(aProperty);
          writePage(pageToStream);
        } else {
          if (aProperty.isList()) {
            if (aProperty.isLightweight())
              writeLightweightList(aProperty);
            else
              writeList(aProperty.iterator());
          }
        }
      }

      // calculate size of the value
      header.mValueLength = mPos - valuePos;

      // write header (over placeholder)
      writePropHeader(header, headerPos);
    }

    /**
     * Writes the property header at the given offset.
     * @param aHeader The PropertyHeader to write.
     * @param aOffset The stream offset at which the header starts.
     */
    public final void writePropHeader(PropertyHeader aHeader, int aOffset) {
      // Signature char
      aHeader.mType = convertPropertyModeToStreamMode(aHeader.mType);
      writeByte(aHeader.mType, aOffset);

      // Total Length
      int totalLength = aHeader.mNameLength + aHeader.mAttrLength + aHeader.mValueLength + V4Writer.STREAM_HEADER_LEN;
      // Header layout is mode byte at offset 0, offsets 1 to 3 left as spaces from the
      // placeholder, then four 4-byte ints at 4, 8, 12 and 16, which gives STREAM_HEADER_LEN of
      // 20.
      this.writeInt(totalLength, aOffset + 4);

      // Name Length
      this.writeInt(aHeader.mNameLength, aOffset + 8);

      // Attributes Length
      this.writeInt(aHeader.mAttrLength, aOffset + 12);

      // Value Length
      this.writeInt(aHeader.mValueLength, aOffset + 16);
    }

    public final void writePropHeaderPlaceholder() {
      writeString(sStreamHeaderPlaceholder);
    }

    public final void writeMessages(String aMessages) {
      // not applicable for V4
    }

    public final void writeOptionalFields(Collection aOptFields) {
      // not applicable for V4
    }

    public final void writeSignature() {
      writeString("pR4d");
    }

    public final void writeString(String aString) {
      if (aString == null)
        return;

      writeString(aString, mPos);
      // ISO-8859 uses one byte per char, so the position advances by the char count.
      mPos += aString.length();
    }

    public final void writeString(String aString, int aStartPos) {
      mStream = ByteArrayUtil.putStringISO8859(mStream, aStartPos, true, aString, StorageStreamCommonImpl.getEnvAdapter());
    }

    public final void writeByte(int aInt) {
      writeByte(aInt, mPos);
      mPos++;
    }

    public final void writeByte(int aInt, int aStartPos) {
      mStream = ByteArrayUtil.putByte(mStream, aStartPos, true, aInt, StorageStreamCommonImpl.getEnvAdapter());
    }

    public final void writeInt(int aInt) {
      writeInt(aInt, mPos);
      mPos += 4;
    }

    public final void writeInt(int aInt, int aStartPos) {
      try {
        mStream = ByteArrayUtil.putInt(mStream, aStartPos, true, aInt, StorageStreamCommonImpl.getEnvAdapter());
      } catch (BadStreamDataException ex) {
        throw new PRRuntimeException(ex);
      }
    }

    /** Mapping of clipboard property modes to stream header modes.
     */
    private char convertPropertyModeToStreamMode(char aPropertyMode) {
      char streamMode;//e.g. "P", "L", "S" or " "
      switch (aPropertyMode) {
        case 's':
          streamMode = 'S';
          break;
        case 'S':
        case 'U':
        case 'G':
        case 'O':
        case 'g':
          streamMode = 'P';
          break;
        case 'l':
        case 'L':
        case 'o':
        case 'u':
          streamMode = 'L';
          break;
        case '?':
        case 'J':
          streamMode = ' ';
          break;
        default:
          // Modes other than those listed are rejected. 'r' and 'y' never reach this method
          // because writeProperty returns first.
          throw new InvalidParameterException("aPropertyMode", getClass().getName(), "convertPropertyModeToStreamMode(char)", "unknown property mode: '" + aPropertyMode + "'");
      }
      return streamMode;
    }

  }

  /**
   * PRStream V5 Writer.
   */
  class V5Writer extends PropertyStreamEncoder {
    static final int STREAM_PROP_HEADER_LEN = 25;             // length of a property header in V5 streams
    static final int STREAM_PAGE_HEADER_LEN = 9;              // length of a page header in V5 streams

    static final int INITIAL_STRING_SIZE = 4 * 1024;   // in bytes
    static final int INITIAL_STREAM_SIZE = 64 * 1024;  // in bytes

    V5Writer(boolean aSortProperties) {
      mStartOffset = 0;
      mPos = 0;
      mLen = INITIAL_STREAM_SIZE;

      mStream = ByteArrayFactory.acquire(mLen);
      mSortProperties = aSortProperties;
    }

    public int getPosition() {
      return mPos;
    }

    /**
     * Trims to mLen and hands back a copy. This depends on finalizeStream having set mLen to the
     * number of bytes written.
     */
    public final byte[] getStream() {
      if (mLen < mStream.length) {
        byte[] trimmedStream = new byte[mLen];
        System.arraycopy(mStream, 0, trimmedStream, 0, mLen);
        ByteArrayFactory.release(mStream);
        mStream = trimmedStream;
      }
      byte[] streamCopy = new byte[mLen];
      System.arraycopy(mStream, 0, streamCopy, 0, mLen);
      return streamCopy;
    }

    public final void finalizeStream() {
      mLen = mPos;
      mPos = 0;
    }

    public final void writePage(ClipboardPage aPage) {

      writeSignature();
      if (aPage instanceof VirtualClipboardPageImplWrapper) {
        aPage = ((VirtualClipboardPageImplWrapper) aPage).getPageValue();
      }

      ClipboardPageBase page = (ClipboardPageBase)aPage;
      // Any existing pzStatus is removed, since V5 carries validity in the page header instead.
      page.remove("pzStatus");
      // add java page object if we are running embedded Java and/or another type of java object is attached to the clip page
      PRObjectWrapper javaPageObject = page.getAttachedJavaObject(false);
      if (page.extendsEmbedJavaClass() || javaPageObject != null) {
        boolean serializeObject = true;
        if (page.extendsEmbedJavaClass()) {
          ClipboardPropertyBase parentProp = (ClipboardPropertyBase) aPage.getParentProperty();
          if (parentProp != null && parentProp.isListElement())
            parentProp = (ClipboardPropertyBase) parentProp.getParentProperty();
          if (parentProp != null) {
            // For embedded-Java pages, the parent property's pySerializeJavaObject setting decides
            // serialization. For list elements, the lookup goes to the list property. An empty
            // setting keeps the default, which is true.
            String serializeObjectString = DictionaryImpl.getDictionary().fromDefinition(parentProp, "pySerializeJavaObject");
            if (serializeObjectString.length() > 0)
              serializeObject =  StringUtils.interpretBoolean(serializeObjectString);
          }
        }
        else if (javaPageObject != null && javaPageObject instanceof PRObjectWrapperExtended)
          serializeObject = ((PRObjectWrapperExtended)javaPageObject).isSerializable();
        if (serializeObject) {
          if (javaPageObject !=  null) {
            // Only Serializable objects are attached as pzJavaPageObject. Others only log a
            // warning and are not streamed.
            if (javaPageObject instanceof Serializable){
              ClipboardPropertyImpl javaObjectProp = (ClipboardPropertyImpl)page.getProperty("pzJavaPageObject");
              javaObjectProp.setValue(javaPageObject);
            }
            else {
              if (oLog.isWarnEnabled())
                oLog.warn("Java page not serializable, page name: \"" + aPage.getName() + "\", page class: \"" +
                  aPage.getClassName() + "\", Java Class: " + javaPageObject.getClass().getName());
            }
          }
        }
      }

      String pageMessages = page.getRawMessages();

      PageHeader header = new PageHeader();
      header.mStatus = page.getValidity();
      header.mMsgsLength = pageMessages.length();
      // Optional fields are never written, so their length is always 0.
      header.mOptLength = 0;//could be calculated...  but not yet implemented.

      writePageHeader(header);

      writeString(pageMessages);

      // add properties for serializing links if necessary
      StorageStreamCommonImpl.addLinkSerializationProperties(aPage);

      Iterator pageIterator;
      if (mSortProperties) {
        TreeMap tm = new TreeMap(Collator.getInstance());
        tm.putAll(aPage);
        pageIterator = tm.values().iterator();
      } else
        pageIterator = aPage.values().iterator();

      while (pageIterator.hasNext())
        writeProperty((ClipboardProperty)pageIterator.next());

      // remove link properties if added
      StorageStreamCommonImpl.removeLinkSerializationProperties(aPage);
    }

    // Write each property for the List iterator.
    private void writeList(Iterator aIterator) {
      while (aIterator.hasNext())
        writeProperty((ClipboardProperty)aIterator.next());
    }

    private void writeLightweightList(ClipboardProperty aProperty) {
      Iterator rowIterator = aProperty.iterator();
      List columnNames = ((ClipboardPropertyImpl)aProperty).getColumnNames();
      List columnInfos = ((ClipboardPropertyImpl)aProperty).getColumnInfos();

      // Handling the Sort Pages flag
      Map columnPositionMap = null;
      if (mSortProperties) {
        columnPositionMap = new TreeMap(Collator.getInstance());
        int columnPos = 0;
        for (Iterator columnNameIter = columnNames.iterator(); columnNameIter.hasNext();) {
          columnPositionMap.put(columnNameIter.next(), IntegerPool.get(columnPos));
          columnPos++;
        }
      }

      // Each row is written as an embedded page property of mode 'S'
      PropertyInfoAPI.I listElemPropInfo = ((ClipboardPropertyImpl)aProperty).getPropertyInfo().changeMode('S');
      StringBuilder listElemPropAttrBuff = StringBuilderFactory.acquire(6);
      // Each row's attribute is "@Z:" plus the entry code of the list's definition switched to
      // mode 'S', plus ':'. This is built once and shared by all rows.
      listElemPropAttrBuff.append("@Z:").append(listElemPropInfo.getEntryCode()).append(':');
      String listElemPropAttr = listElemPropAttrBuff.substring(0, listElemPropAttrBuff.length());
	  StringBuilderFactory.release(listElemPropAttrBuff);

      // Each row becomes an unnamed 'S' page property. Its page section holds a signature, a
      // valid-status page header with no messages, then one single-value property per column.
      while (rowIterator.hasNext()) {
        String[] row = (String[])rowIterator.next();

        // Write the page property header for the property list element
        PropertyHeader listElemPropHeader = new PropertyHeader();
        listElemPropHeader.mType = 'S';  // treat page list: all rows are written as pages

        int listElemPropHeaderPos = mPos;
        writePropHeaderPlaceholder();

        listElemPropHeader.mNameLength = 0;
        listElemPropHeader.mAttrLength = listElemPropAttr.length();    // only entry-code of defined class for property mode 'S'
        listElemPropHeader.mMsgsLength = 0;
        listElemPropHeader.mOptLength = 0;

        writeString("");   // property name (always empty for list elements)
        writeString(listElemPropAttr);   // property attributes (@Z:<entry-code>:)
        writeMessages("");//raw messages  (always empty for list elements)

        // write in-place defined page header = start of page section
        int listElemPropValuePos = mPos;

        writeSignature();
        PageHeader pageElemHeader = new PageHeader();
        pageElemHeader.mStatus = 1;
        pageElemHeader.mMsgsLength = 0;
        pageElemHeader.mOptLength = 0;
        writePageHeader(pageElemHeader);

        writeString("");

        // write property definitions for the page
        Iterator columnPositionIterator = null;
        if (mSortProperties) {
          columnPositionIterator = columnPositionMap.values().iterator();
        }
        // With sorting on, the loop runs over the positions in collated column-name order, not
        // over colIdx. Columns beyond a short row are skipped. Unsorted iteration stops at the
        // smaller of row width and column count, and sorted iteration visits every column, so
        // both the columnNames lookup and the row lookup stay in range.
        for (int colIdx = 0; colIdx < (mSortProperties ? columnNames.size() : Math.min(row.length, columnNames.size())); colIdx++) {
          int currColumn = colIdx;
          if (mSortProperties) {
            currColumn = ((Integer)columnPositionIterator.next()).intValue();
            // The sorted iterator can point at a column the row does not have. Such a column is
            // skipped, and the loop count still advances, so those slots are simply omitted.
            if (currColumn >= row.length) {
              continue;
            }
          }
          String propName = (String)columnNames.get(currColumn);
          String propValue = row[currColumn];
          ImmutablePropertyInfo propInfo = (ImmutablePropertyInfo)columnInfos.get(currColumn);
          StringBuilder attrBuff = StringBuilderFactory.acquire(6);
          attrBuff.append("@Z:").append(propInfo.getEntryCode()).append(':');
          String attr = StringBuilderFactory.exchangeForString(attrBuff);

          // Null cell values are written as empty strings. A non-null value routes writeProperty
          // to the string branch, so the null aProperty is never dereferenced.
          writeProperty(null, propName, propInfo, attr, propValue == null ? "" : propValue, aProperty.getParentPage());
        }

        // insert correct value length of the list element property
        listElemPropHeader.mValueLength = mPos - listElemPropValuePos;
        writePropHeader(listElemPropHeader, listElemPropHeaderPos);
      }
    }

    private void writeProperty(ClipboardProperty aProperty) {
      writeProperty(aProperty, null, null, null, null, null);
    }

    private void writeProperty(ClipboardProperty aProperty, String aName,
        ImmutablePropertyInfo aInfo, String aAttributes, String aValue,
        ClipboardPage aParentPage) {
      // Either aProperty is given, and name, attributes, value and parent are taken from it, or
      // aProperty is null and the explicit arguments must all be supplied. In the second case
      // aName and aAttributes must be non-null, since their lengths are read.
      if (aProperty != null) {
        aInfo = ((ClipboardPropertyAPI)aProperty).getPropertyInfo();

      }

      char propMode = aInfo.getMode();
      // Modes 'r' and 'y' are never streamed, and such properties write nothing at all.
      if ((propMode == 'r') || (propMode == 'y'))
        return;

      if (aProperty != null) {
        aName = aProperty.getName();
        aAttributes = ((ClipboardPropertyAPI)aProperty).getAttribute();
        if (propMode == 's') {
          // Auto-chaining is switched off on the current thread only while the value is read. The
          // finally block restores the prior setting even if reading throws. A null thread context
          // just skips the toggle.
          IPRThread t = (IPRThread) ThreadContainer.get();
          boolean bOrigAutoChainSetting = false;
          if (t != null) {
            bOrigAutoChainSetting = t.getDisableAutoChaining();
            t.setDisableAutoChaining(true);
           }
          try {
            if (aProperty != null)
              aValue = aProperty.getStringValue();  // Ensure getStringValue here executes in "clean" state (no auto-chaining)
          } finally {
        	  if (t != null) {
        		  t.setDisableAutoChaining(bOrigAutoChainSetting);
        	  }
          }
        }
        aParentPage = aProperty.getParentPage();
      }
      // skip single value properties that need not be written to the stream
      if (propMode == 's' && !ClipboardUtilitiesImpl.shouldWritePropertyToStream(aParentPage, aValue))
        return;

      PropertyHeader header = new PropertyHeader();
      header.mType = propMode;

      // determine current position in stream
      int headerPos = mPos;
      writePropHeaderPlaceholder();

      String name = aName;
      header.mNameLength = name.length();
      header.mAttrLength = aAttributes.length();
      String messages = "";
      if (aProperty != null) {
        messages = ((ClipboardPropertyAPI)aProperty).getRawMessages();
      }
      header.mMsgsLength = messages.length();
      header.mOptLength = 0;

      writeString(name);
      writeString(aAttributes);
      writeMessages(messages);
      int valuePos = mPos;
      // A non-null aValue takes priority over the property's own kind. This is how
      // lightweight-list cells, which have a null aProperty, are written as strings.
      if (aValue != null) {
        writeString(aValue);
      } else {
        if (aProperty.isPage()) {
          ClipboardPage pageObject = StorageStreamCommonImpl.getPageValueForStream(aProperty);
          writePage(pageObject);
        } else {
          if (aProperty.isList()) {
            if (aProperty.isLightweight()) {
              writeLightweightList(aProperty);
            } else {
              writeList(aProperty.iterator());
            }
          } else {
            if (aProperty.isJavaObject())
              writeJavaObject(aProperty);
          }
        }
      }

      //calculate size of value
      header.mValueLength = mPos - valuePos;

      // add the header
      writePropHeader(header, headerPos);
    }

    private void writePageHeader(PageHeader aHeader) {
      writePageHeader(aHeader, mPos);
      mPos += STREAM_PAGE_HEADER_LEN;
    }


    /**
     * Writes the page header at the given offset.
     * @param aHeader The PageHeader to write.
     * @param aOffset The stream offset at which the header starts.
     */
    public final void writePageHeader(PageHeader aHeader, int aOffset) {
      char pageStatus;//Y=valid, U=false, N=new
      // Validity 1 maps to 'Y', 0 to 'U', and any other value to 'N'.
      if (aHeader.mStatus == 1) {
        pageStatus = 'Y';
      }
      else if (aHeader.mStatus == 0) {
        pageStatus = 'U';
      }
      else {
        pageStatus = 'N';
      }
      writeByte(pageStatus, aOffset);

      // Message and optional lengths are stored in bytes, two per UTF-16 char. Layout is 1 status
      // byte plus two ints, giving STREAM_PAGE_HEADER_LEN of 9.
      writeInt(aHeader.mMsgsLength*2, aOffset+1);   // messages length in bytes

      writeInt(aHeader.mOptLength*2, aOffset+5);   // optional fields length in bytes
    }

    public final void writePageHeaderPlaceholder() {
      mPos += STREAM_PAGE_HEADER_LEN;
    }

    /** Mapping of clipboard property modes to stream header modes.
     */
    private char convertPropertyModeToStreamMode(char aPropertyMode) {
      char streamMode;
      switch (aPropertyMode) {
        case 'S':  streamMode = 'S'; break;
        case 's':  streamMode = 's'; break;
        case 'U':  streamMode = 'U'; break;
        case '?':  streamMode = '?'; break;
        case 'G':  streamMode = 'G'; break;
        case 'O':  streamMode = 'O'; break;
        case 'g':  streamMode = 'g'; break;
        case 'l':  streamMode = 'l'; break;
        case 'L':  streamMode = 'L'; break;
        case 'o':  streamMode = 'o'; break;
        case 'u':  streamMode = 'u'; break;
        case 'J':  streamMode = 'J'; break;
        default:
          throw new InvalidParameterException("aPropertyMode", getClass().getName(), "convertPropertyModeToStreamMode(char)", "unknown property mode: '" + aPropertyMode + "'");
      }
      return streamMode;
    }

    /**
     * The header is written last, over the placeholder reserved earlier, because the value length
     * is only known after the value has been streamed. Calling this mutates aHeader, so it must
     * not be called twice on the same header.
     */
    public final void writePropHeader(PropertyHeader aHeader, int aOffset) {
      // convert property mode given in header to the mode used in V5 streams
      aHeader.mType = convertPropertyModeToStreamMode(aHeader.mType);

      // convert char counts to byte counts (strings are written as UTF-16)
      aHeader.mNameLength *= 2;
      aHeader.mAttrLength *= 2;
      aHeader.mMsgsLength *= 2;
      aHeader.mOptLength *= 2;

      // total length includes the header itself
      int totalLength = aHeader.mNameLength + aHeader.mAttrLength + aHeader.mMsgsLength + aHeader.mOptLength + aHeader.mValueLength + STREAM_PROP_HEADER_LEN;

      // write the header...
      writeByte(aHeader.mType, aOffset);
      // Header layout is 1 mode byte followed by five 4-byte ints at offsets 1, 5, 9, 13, 17 and
      // 21, which is why STREAM_PROP_HEADER_LEN is 25.
      writeInt(totalLength, aOffset+1);   // total length

      writeInt(aHeader.mNameLength, aOffset+5);   // name length

      writeInt(aHeader.mAttrLength, aOffset+9);   // attributes length

      writeInt(aHeader.mMsgsLength, aOffset+13);   // message length

      writeInt(aHeader.mOptLength, aOffset+17);   // opt length

      writeInt(aHeader.mValueLength, aOffset+21);   // value length
    }

    public final void writePropHeaderPlaceholder() {
      mPos += STREAM_PROP_HEADER_LEN;
    }

    public final void writeMessages(String aMessages) {
      this.writeString(aMessages);
    }

    public final void writeOptionalFields(Collection aOptFields) {
      // not yet encoded
    }

    public final void writeSignature() {
      mStream = ByteArrayUtil.putStringISO8859(mStream, mPos, true, "Pr5d", StorageStreamCommonImpl.getEnvAdapter());
      mPos += 4;
    }

    public final void writeByte(int aInt) {
      writeByte(aInt, mPos);
      mPos++;
    }

    public final void writeByte(int aInt, int aStartPos) {
      mStream = ByteArrayUtil.putByte(mStream, aStartPos, true, aInt, StorageStreamCommonImpl.getEnvAdapter());
    }

    public final void writeInt(int aInt) {
      writeInt(aInt, mPos);
      mPos += 4;
    }

    public final void writeInt(int aInt, int aStartPos) {
      try {
        mStream = ByteArrayUtil.putInt(mStream, aStartPos, true, aInt, StorageStreamCommonImpl.getEnvAdapter());
      } catch (BadStreamDataException ex) {
        throw new PRRuntimeException(ex);
      }
    }

    public final void writeString(String aString) {
      if (aString == null)
        return;

      writeString(aString, mPos);
      // Strings are written as UTF-16, two bytes per char, so the position advances by twice the
      // length. Null writes nothing and leaves mPos unchanged.
      mPos += aString.length() * 2;
    }

    private void writeJavaObject(ClipboardProperty aProp) {
      // A null byte array writes nothing, which leaves a zero value length.
      byte[] javaObject = StorageStreamCommonImpl.javaPropertyToByteArray(aProp, null);
      if (javaObject != null) {
        writeByteArray(javaObject, mPos);
        mPos += javaObject.length;
      }
    }

    public final void writeByteArray(byte[] aByteArray, int aStartPos) {
      mStream = ByteArrayUtil.putByteArray(mStream, aStartPos, true, aByteArray, aByteArray.length, StorageStreamCommonImpl.getEnvAdapter());
    }

    public final void writeString(String aString, int aStartPos) {
      mStream = ByteArrayUtil.putStringUTF16(mStream, aStartPos, true, aString, StorageStreamCommonImpl.getEnvAdapter());
    }

  }

  static PropertyStreamEncoder pseBase = new PropertyStreamEncoder();

}
