/*
 * Checks JsonSerde's round trip between clipboard pages and JSON bytes. serialize writes the
 * page's JSON as UTF-8. deserialize creates a page of the class given to configure, through
 * PublicAPI, and adopts the JSON with pxUpdateDateTime removed.
 */
package com.lanritec.dsm.kafka.api.serde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;

public class JsonSerdeTest {

    private static final String JSON = "{\"pxObjClass\":\"Data-Customer\",\"pxUpdateDateTime\":\"20261212T101010.000 GMT\",\"Name\":\"Ann\"}";

    private static ClipboardPage page() {
        // The mock also implements ClipboardPageAPI, so it can be used where either type is
        // expected.
        return mock(ClipboardPage.class, withSettings().extraInterfaces(ClipboardPageAPI.class));
    }

    @Test
    public void aPageGoesOutWithItsUpdateTimeAndComesBackAsAPageOfTheConfiguredClassWithoutIt() throws Exception {
        PublicAPI tools = mock(PublicAPI.class);
        JsonSerde serde = new JsonSerde();
        serde.configure(tools, Collections.singletonMap("classname", "Data-Customer"));

        ClipboardPage outgoing = page();
        // serialize relies on getJSON(false), and its output is returned byte for byte.
        when(outgoing.getJSON(false)).thenReturn(JSON);
        assertEquals(JSON, new String(serde.serialize(tools, outgoing), StandardCharsets.UTF_8));

        ClipboardPage incoming = page();
        // The empty second argument must match exactly for this stubbed page to be returned.
        when(tools.createPage("Data-Customer", "")).thenReturn(incoming);
        // Identity comparison shows that deserialize returns the very page that createPage gave.
        assertTrue(serde.deserialize(tools, JSON.getBytes(StandardCharsets.UTF_8)) == incoming);
        // The adopted JSON is the input minus pxUpdateDateTime, with the remaining fields in their
        // original order.
        verify(incoming).adoptJSONObject("{\"pxObjClass\":\"Data-Customer\",\"Name\":\"Ann\"}");
    }

    @Test(expected = IllegalArgumentException.class)
    public void aSerdeWithoutItsPageClassIsRefused() {
        // A blank class name is refused at configure time.
        new JsonSerde().configure(mock(PublicAPI.class), Collections.singletonMap("classname", " "));
    }
}
