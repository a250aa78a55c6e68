package com.lanritec.belvarex.integration.engine.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class MultipartEntityImplTest {

    /** An HTTP connector's post data and attachments go out as form-data fields in the order added. */
    @Test
    public void fieldsAreWrittenInOrderWithBase64AttachmentsDecoded() {
        MultipartEntityImpl multi = new MultipartEntityImpl(false);
        multi.addParam(new TextPartImpl("PostData", "a=1", "text/plain"));
        multi.addFilePart("doc", "notes.txt", "aGVsbG8=", "text/plain");
        multi.addTextPart("PostData", "b=2", "text/plain; charset=ISO-8859-1");

        String contentType = multi.getContentType();
        assertTrue(contentType, contentType.startsWith("multipart/form-data; boundary="));
        String body = new String(multi.getBody(), StandardCharsets.US_ASCII);
        java.util.regex.Matcher boundary = java.util.regex.Pattern.compile("boundary=([^;]+)").matcher(contentType);
        assertTrue(boundary.find());
        assertEquals(5, body.split("--" + boundary.group(1), -1).length);
        assertTrue(body.indexOf("name=\"PostData\"") < body.indexOf("filename=\"notes.txt\""));
        assertTrue(body.contains("\r\n\r\nhello\r\n"));

        assertArrayEquals("hello".getBytes(StandardCharsets.US_ASCII), multi.getFile("doc").getValue());
        assertEquals(Arrays.asList("a=1", "b=2"), multi.getParameterValues("PostData"));
        assertEquals("ISO-8859-1", multi.getParams("PostData").toArray(new TextPartImpl[0])[1].getCharset());
        assertEquals(Arrays.asList("doc"), multi.getFileNames().stream().collect(java.util.stream.Collectors.toList()));
    }
}
