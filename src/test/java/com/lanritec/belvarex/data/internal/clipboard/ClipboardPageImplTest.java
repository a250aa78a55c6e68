/*
 * Builds small pages through ClipboardPageFactoryImpl. One test writes a page as XML with argument
 * 2, parses the result with the JDK's DOM parser and reads the first pyLabel element back. The
 * other adds a message to a property, sets the property to the value it already holds, and expects
 * the message to remain.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

/**
 * A clipboard page written as extract (BIX) XML, and a property's constraint message when the
 * property is set again.
 */
public class ClipboardPageImplTest
{
  @Test
  public void pageWrittenAsExtractXmlParses() throws Exception
  {
    ClipboardPage page = ClipboardPageFactoryImpl.acquire();
    page.putString("pxObjClass", "Data-Sample");
    page.putString("pyLabel", "Label");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    page.writeXML(out, (byte) 2);

    // The DOM parser rejects XML that is not well formed, so parsing is itself part of the check.
    String label = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream(out.toByteArray())).getElementsByTagName("pyLabel").item(0).getTextContent();
    assertEquals("Label", label);
  }

  @Test
  public void constraintMessageStaysWhenThePropertyIsSetToItsOwnValue()
  {
    ClipboardPage page = ClipboardPageFactoryImpl.acquire();
    page.putString("pxObjClass", "Data-Sample");
    page.putString("pyLabel", "Label");
    ClipboardProperty label = page.getProperty("pyLabel");
    ((ClipboardPropertyAPI) label).addMessage("Constraint-Label", "Too short", null);

    // The new value equals the old one, so the single message must survive the set.
    label.setValue("Label");
    assertEquals(1, label.getMessageCount());
  }
}
