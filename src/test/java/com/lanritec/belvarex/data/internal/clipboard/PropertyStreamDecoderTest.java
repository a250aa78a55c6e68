/*
 * Builds version 5 page streams byte by byte and reads them with PropertyStreamDecoder.V5Reader. A
 * stream is a 9-byte page header followed by property records. Each record holds a type character,
 * its total length, the name length, three zero ints and the value length, then the name and value
 * in UTF-16BE. A list property's value is itself a run of such records. The tests check that a
 * list whose last element is empty keeps both elements, and that a property with an unknown type
 * character is applied to a page as text.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Version 5 page streams, written here byte by byte, read back by the version 5 reader.
 */
public class PropertyStreamDecoderTest
{
  @Test
  public void valueListEndingInAnEmptyValueReadsBackWhole() throws Exception
  {
    // The second element has an empty name and value, so its record is 25 bytes of header only.
    byte[] list = concat(property('s', "", "x"), property('s', "", ""));
    byte[] stream = concat(pageHeader(), property('L', "Codes", list));

    PropertyStream page = PropertyStreamDecoder.V5Reader.create(stream, 0, true, true);

    PropertyStream codes = (PropertyStream) ((PropertyStream.PropertyStreamElement) page.mPageProperties.get("Codes")).mObjData;
    assertEquals(2, codes.mListProperties.size());
  }

  @Test
  public void valueOfUnknownModeReadsBackAsText() throws Exception
  {
    byte[] stream = concat(pageHeader(), property('?', "Note", "hi"));

    ClipboardPage page = ClipboardPageFactoryImpl.acquire();
    PropertyStreamDecoder.V5Reader.create(stream, 0, true).applyToPage(page, true);

    assertEquals("hi", page.getString("Note"));
  }

  private static byte[] pageHeader()
  {
    // One type byte plus two zero ints: 1 + 4 + 4 = 9 bytes.
    return ByteBuffer.allocate(9).put((byte) 'Y').putInt(0).putInt(0).array();
  }

  private static byte[] property(char aType, String aName, String aValue)
  {
    return property(aType, aName, aValue.getBytes(StandardCharsets.UTF_16BE));
  }

  private static byte[] property(char aType, String aName, byte[] aValue)
  {
    byte[] name = aName.getBytes(StandardCharsets.UTF_16BE);
    // 25 is one type byte plus six 4-byte ints. The name "Note" (8 bytes) with the value "hi" (4
    // bytes) gives 37.
    ByteBuffer buf = ByteBuffer.allocate(25 + name.length + aValue.length);
    // The second int is the record's full length, taken from the buffer's capacity; ByteBuffer
    // writes ints big-endian by default.
    buf.put((byte) aType).putInt(buf.capacity()).putInt(name.length).putInt(0).putInt(0).putInt(0).putInt(aValue.length);
    return buf.put(name).put(aValue).array();
  }

  private static byte[] concat(byte[]... aParts)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Parts are appended in argument order, so the header always comes before its properties.
    for (byte[] part : aParts)
    {
      out.write(part, 0, part.length);
    }
    return out.toByteArray();
  }
}
