/*
 * Emits the script tag for one static file with a prefix URL, on a deep-stubbed runtime with the
 * cache manifest and script capturing turned off.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams;

import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import org.junit.Test;

/**
 * Script and link tags emitted for the files of a static tag.
 */
public class StaticContentRuntimeTest
{
  @Test
  public void prefixUrlIsWrittenOnceInTheScriptTag()
  {
    AutoStreamRuntimeImpl auto = mock(AutoStreamRuntimeImpl.class, RETURNS_DEEP_STUBS);
    ClipboardProperty prefix = mock(ClipboardProperty.class);
    when(prefix.getStringValue()).thenReturn("https://cdn.example.com");
    when(auto.getStreamTools().getProperty("pxRequestor.pyStaticPrefix", auto.getToolsAPI())).thenReturn(prefix);
    when(auto.isCacheManifestEnabled()).thenReturn(false);
    when(auto.getUIComponentRuntime().isScriptCapturingEnabled()).thenReturn(false);

    StaticContentRuntime content = new StaticContentRuntime(auto, "script");
    content.setPrefixURL("pxRequestor.pyStaticPrefix");
    content.addFile("pzutil", "1a2b", "js");
    content.emitContent();

    verify(auto).appendString(StaticContentRuntime.STATIC_TAG_PRE_JAVASCRIPT
        + "https://cdn.example.com/webwb/pzutil_1a2b.js!!.js" + StaticContentRuntime.STATIC_TAG_POST_JAVASCRIPT);
  }
}
