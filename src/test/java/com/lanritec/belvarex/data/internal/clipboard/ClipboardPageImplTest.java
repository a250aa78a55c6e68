package com.lanritec.belvarex.data.internal.clipboard;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * A clipboard page written as extract (BIX) XML.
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

    String label = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream(out.toByteArray())).getElementsByTagName("pyLabel").item(0).getTextContent();
    assertEquals("Label", label);
  }
}
