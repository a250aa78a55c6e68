/*
 * Builds a sample page holding text, embedded, list, group and value-list properties, writes it in
 * one storage-stream form and reads it back. One shared helper checks every value. Some tests also
 * read values straight from the stream bytes or check each form's leading four-byte marker. Others
 * change the copy and check its modified or message state, or that a removed property stays
 * removed.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.StorageStream;
import com.lanritec.belvarex.data.internal.access.CompressImpl;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

/**
 * A clipboard page and its properties written to the storage stream (pzPVStream) and read back:
 * the engine's own form (its default version, deflated, as a save writes it) and version 4 (the
 * form of the shipped rule base's rows), also expanded in full, where a removed property stays removed;
 * and version 5, where clearing the messages of a read page also clears those of its unexpanded pages.
 */
public class StorageStreamCommonImplTest
{
  /**
   * The label mixes a non-ASCII letter, quotes, a percent sign, XML markup characters and a
   * newline, so a round trip shows each of these survives encoding unchanged.
   */
  private static final String LABEL = "Zoë's \"50%\" <&>\nnext line";

  @Test
  public void pageSavedInTheEnginesFormReadsBackWithAllItsProperties() throws Exception
  {
    // Deflating the page's own stream form yields the compressed bytes that every reader in this
    // test starts from.
    byte[] stream = CompressImpl.getInstance().deflate(((ClipboardPageAPI) sample()).getStreamForm(), null);

    assertSameAsSample(ClipboardPageFactoryImpl.acquireAndAdopt(stream));
    // Inflating again exposes the uncompressed form, whose first four bytes are then checked as
    // its marker.
    byte[] inflated = StorageStreamCommonImpl.inflateStream(stream, false, null);
    assertEquals("PR7d", new String(inflated, 0, 4, StandardCharsets.ISO_8859_1));
    StorageStream direct = StorageStreamCommonImpl.create(stream, false, null);
    assertEquals("Köln", direct.getStringValueFromStream(".Address.City"));
    // Lines are one-based and the sample stores i * 10 in each, so row 2 holds 20.
    assertEquals("20", direct.getStringValueFromStream(".Lines(2).Qty"));
  }

  @Test
  public void pageWrittenAsVersionFourReadsBackWithAllItsProperties() throws Exception
  {
    byte[] stream = StorageStreamCommonImpl.encode(sample(), StorageStreamCommonImpl.VERSION4, false);

    // The marker is read from the encoded bytes directly, with no inflate step, and it differs
    // from the engine form's marker.
    assertEquals("pR4d", new String(stream, 0, 4, StandardCharsets.ISO_8859_1));
    assertSameAsSample(ClipboardPageFactoryImpl.acquireAndAdopt(stream));
    // The version 4 reader resolves only top-level names; the accessor reads the rest through a page.
    StorageStreamAccessor accessor = new StorageStreamAccessor(stream);
    assertEquals(LABEL, accessor.getStringValue("pyLabel"));
    assertEquals("Bob", accessor.getStringValue(".Regions(West).Head"));
  }

  @Test
  public void propertyRemovedFromAPageExpandedInFullStaysRemoved() throws Exception
  {
    byte[] stream = StorageStreamCommonImpl.encode(sample(), StorageStreamCommonImpl.VERSION4, false);

    ClipboardPageImpl page = (ClipboardPageImpl) ClipboardPageFactoryImpl.acquire();
    // The page adopts the stream and is expanded in full at once, before any property is read or
    // removed.
    page.adoptStreamFormAndExpand(stream);
    assertSameAsSample(page);
    page.remove("pyLabel");
    assertNull(page.getIfPresent("pyLabel"));
    assertEquals("Köln", page.getString(".Address.City"));
  }

  @Test
  public void pageWithAValueChangedAfterAdoptionCountsAsModified() throws Exception
  {
    ClipboardPage page = sample();
    // Changing a value before the stream form is taken means the adopted copy starts out holding
    // that value.
    page.getProperty("pzRSP").getPageValue(1).putString("pxObjClass", "Data-Sample");

    ClipboardPageAPI adopted = (ClipboardPageAPI) ClipboardPageFactoryImpl.acquireAndAdopt(((ClipboardPageAPI) page).getStreamForm());
    adopted.remove("pzRSP");
    adopted.putString("pyLabel", "changed");
    assertTrue(adopted.modifiedSinceStreamAdoption());
  }

  @Test
  public void embeddedPageHoldingOnlyAMessageIsValidOnceThePagesMessagesAreCleared() throws Exception
  {
    ClipboardPage page = ClipboardPageFactoryImpl.acquire();
    page.putString("pxObjClass", "Data-Sample");
    // The embedded Address page holds nothing but this message, so its validity depends on the
    // message alone.
    page.getProperty("Address").getPageValue().addMessage("City is required");
    byte[] stream = StorageStreamCommonImpl.encode(page, StorageStreamCommonImpl.VERSION5, false);

    ClipboardPage copy = ClipboardPageFactoryImpl.acquireAndAdopt(stream);
    // Messages are cleared on the top-level copy only; the assertion checks that the embedded page
    // is cleared along with it.
    copy.clearMessages();
    assertTrue(copy.getProperty("Address").getPageValue().isValid());
  }

  @Test
  public void lightweightListWrittenAsVersionFourReadsBackWithItsRows() throws Exception
  {
    ClipboardPage page = ClipboardPageFactoryImpl.acquire();
    page.putString("pxObjClass", "Data-Sample");
    ClipboardPropertyImpl rows = (ClipboardPropertyImpl) page.getProperty("Rows");
    // Mode 'L' and both dictionary flags are set before any row is added. The isLightweight check
    // below runs before encoding, so a failure there points at this setup rather than at the
    // encoder.
    rows.setMode('L');
    // defined as a lightweight list, as the dictionary would define it
    rows.setFromDictionaryFlag(true);
    rows.setIsDefinedAsLightweightFlag(true);
    ClipboardPage row = ClipboardPageFactoryImpl.acquire();
    row.putString("Qty", "10");
    rows.add(row);
    assertTrue(rows.isLightweight());

    byte[] stream = StorageStreamCommonImpl.encode(page, StorageStreamCommonImpl.VERSION4, false);

    ClipboardPage copy = ClipboardPageFactoryImpl.acquireAndAdopt(stream);
    assertEquals(1, copy.getProperty("Rows").size());
    assertEquals("10", copy.getString(".Rows(1).Qty"));
  }

  private static ClipboardPage sample()
  {
    ClipboardPage page = ClipboardPageFactoryImpl.acquire();
    page.putString("pxObjClass", "Data-Sample");
    page.putString("pyLabel", LABEL);
    // An empty value is part of the sample, so each form must carry it through.
    page.putString("pyNote", "");
    page.getProperty("Address").getPageValue().putString("City", "Köln");
    ClipboardProperty lines = page.getProperty("Lines");
    for (int i = 1; i <= 3; i++)
      lines.getPageValue(i).putString("Qty", String.valueOf(i * 10));
    // Keying pages by text makes Regions a group, which the helper checks as mode 'G'.
    page.getProperty("Regions").getPageValue("East").putString("Head", "Ann");
    page.getProperty("Regions").getPageValue("West").putString("Head", "Bob");
    // Tags holds plain values added in order, so index 2 reads "b".
    page.getProperty("Tags").add("a");
    page.getProperty("Tags").add("b");
    return page;
  }

  private static void assertSameAsSample(ClipboardPage aPage)
  {
    assertEquals("Data-Sample", aPage.getString("pxObjClass"));
    assertEquals(LABEL, aPage.getString("pyLabel"));
    assertEquals("", aPage.getString("pyNote"));
    assertEquals("Köln", aPage.getString(".Address.City"));
    assertEquals(3, aPage.getProperty("Lines").size());
    assertEquals("10", aPage.getString(".Lines(1).Qty"));
    assertEquals("30", aPage.getString(".Lines(3).Qty"));
    assertEquals('G', aPage.getProperty("Regions").getMode());
    assertEquals("Ann", aPage.getString(".Regions(East).Head"));
    assertEquals("Bob", aPage.getString(".Regions(West).Head"));
    assertEquals(2, aPage.getProperty("Tags").size());
    assertEquals("b", aPage.getString(".Tags(2)"));
  }
}
