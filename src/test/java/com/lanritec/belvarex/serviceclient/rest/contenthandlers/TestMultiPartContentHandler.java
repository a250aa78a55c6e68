/*
 * Feeds a two-part multipart body with boundary XYZ to the content handler and checks that both
 * parts come back as text data. The first part has only a Content-Disposition header and no
 * content type. The second declares its type with a lowercase header name and is still read as
 * text/plain.
 */
package com.lanritec.belvarex.serviceclient.rest.contenthandlers;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestMultiPartContentHandler
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void aPartWithoutContentTypeIsReadAsText() throws Exception
  {
    String body = "--XYZ\r\nContent-Disposition: form-data; name=\"status\"\r\n\r\nDone\r\n"
        + "--XYZ\r\ncontent-type: text/plain\r\n\r\nSecond\r\n--XYZ--\r\n";
    MultiPartContent content = new MultiPartContentHandler("XYZ", tmp.getRoot().getPath())
        .readContent(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), "UTF-8");
    assertEquals(2, content.getTextData().size());
    assertEquals("Done", content.getTextData().get(0).getData());
    assertEquals("text/plain", content.getTextData().get(1).getMimeType());
  }
}
