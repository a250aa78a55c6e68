/*
 * Checks that a field whose pxObjClass is the page group complex field class gets the page group
 * translator from the factory. Only the page field and page group translators are given as mocks.
 * Every other constructor argument is null.
 */
package com.lanritec.platform.datamodeling.manage;

import static org.junit.Assert.assertSame;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.datamodeling.manage.fields.complexfields.listfields.PageGroupFieldTranslator;
import com.lanritec.platform.datamodeling.manage.fields.complexfields.pagefields.PageFieldTranslator;

import org.junit.Test;

public class FieldTypeFactoryTest {

  @Test
  public void pageGroupFieldGetsPageGroupTranslator() {
    PageGroupFieldTranslator pageGroupTranslator = mock(PageGroupFieldTranslator.class);
    FieldTypeFactory factory = new FieldTypeFactory(null, null, null, null, null, null, null, null,
      mock(PageFieldTranslator.class), null, null, null, null, pageGroupTranslator);
    PublicAPI tools = mock(PublicAPI.class);
    // The tools hand out a mocked dictionary rather than null.
    when(tools.getDictionary()).thenReturn(mock(Dictionary.class));
    ClipboardPage field = mock(ClipboardPage.class);
    when(field.getString("pxObjClass")).thenReturn("Pega-Fields-Complex-PageGroup");

    // assertSame requires the very translator instance passed to the constructor, not an equal
    // one.
    assertSame(pageGroupTranslator, factory.determineFieldTypeFromField(tools, field).getTranslator());
  }
}
