/*
 * Reads the browser version from a mocked User-Agent header.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.session.internal.mgmt.StreamBuilderTools;

import java.util.Collections;

import org.junit.Test;

/**
 * Browser classification from the User-Agent header of the request.
 */
public class BrowserUtilsRuntimeTest
{
  @Test
  public void chromeVersionAtTheEndOfTheHeaderIsRead()
  {
    StreamBuilderTools tools = mock(StreamBuilderTools.class);
    // Chrome/ is the last token, with no Safari/ part after it, so the version must run to the end
    // of the header.
    when(tools.getHTTPHeaders("User-Agent")).thenReturn(Collections.singletonList(
        "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.6099.109"));

    assertEquals("120.0.6099.109", new BrowserUtilsRuntime(tools).getBrowserVersion());
  }
}
