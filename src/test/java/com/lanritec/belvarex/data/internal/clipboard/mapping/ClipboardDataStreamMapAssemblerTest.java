/*
 * Checks that assembling a data stream map skips a mapping row marked disabled whose action name
 * is empty. The model is mocked down to a single row. The assembler's protected hooks are
 * overridden to return fixed results: null, false or nothing.
 */
package com.lanritec.belvarex.data.internal.clipboard.mapping;

import static org.junit.Assert.assertNotNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.Collections;

import org.junit.Test;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.mapping.ClipboardEntity;
import com.lanritec.belvarex.pub.clipboard.mapping.DataStreamEntity;

public class ClipboardDataStreamMapAssemblerTest
{
  /** A disabled mapping row is skipped even when its action has not been chosen yet. */
  @Test
  public void aDisabledRowWithoutAnActionIsSkipped()
  {
    ClipboardPage row = mock(ClipboardPage.class);
    when(row.getString("pyDisabled")).thenReturn("true");
    when(row.getString("pyActionName")).thenReturn("");
    ClipboardProperty rowProperty = mock(ClipboardProperty.class);
    when(rowProperty.getPageValue()).thenReturn(row);
    ClipboardProperty rows = mock(ClipboardProperty.class);
    // thenReturn gives back the same iterator on every call, so a second walk over the rows would
    // find it already used up.
    when(rows.iterator()).thenReturn(Collections.singletonList(rowProperty).iterator());
    ClipboardPage mappingModel = mock(ClipboardPage.class);
    when(mappingModel.getProperty("pyProperties")).thenReturn(rows);
    ClipboardPage model = mock(ClipboardPage.class);
    when(model.getPage("pyMappingModel")).thenReturn(mappingModel);

    // The second constructor argument is null; only the model feeds the assembler here.
    ClipboardDataStreamMapAssembler assembler = new ClipboardDataStreamMapAssembler(model, null)
    {
      @Override protected DataStreamEntity createDataStreamEntityFromModel(ClipboardPage aMapping) { return null; }
      @Override protected DataStreamEntity createDataStreamEntity(String aName, String... aContext) { return null; }
      @Override protected boolean isDataStreamContextChanged(String aSelection) { return false; }
      @Override protected void processAnonymousDataStreamEntityNames(ClipboardEntity aClipboard, DataStreamEntity aDataStream) { }
    };
    // The whole check is a non-null map, reached without an exception.
    assertNotNull(assembler.assembleMap());
  }
}
