/*
 * Checks that a cell with client validation on, and a required-when condition evaluated on the
 * client, writes a data-required-when attribute naming the condition. The stream tools mock
 * supplies the parameters and the saved validation flag. A mocked thread put into ThreadContainer
 * supplies the API whose harness library call returns the client-side properties.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams;

import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.internal.mgmt.StreamBuilderTools;

import org.junit.After;
import org.junit.Test;

/**
 * The client validation attributes of a cell.
 */
public class CellRuntimeTest
{
  @After
  public void clearThread()
  {
    // The thread was stored in ThreadContainer during the test, so it is cleared after every test
    // to keep the mock from reaching later tests.
    ThreadContainer.clear();
  }

  @Test
  public void requiredWhenEvaluatedOnTheClientIsWritten()
  {
    StreamBuilderTools tools = mock(StreamBuilderTools.class);
    when(tools.getParamValue("pega_attributes")).thenReturn("");
    when(tools.getActive()).thenReturn(mock(ClipboardProperty.class));
    when(tools.getSaveValue("bClientValidation")).thenReturn("true");
    when(tools.getParamValue("REQUIRED_WHEN")).thenReturn("HasName");
    when(tools.getParamValue("REQUIRED_WHEN_ROC")).thenReturn("true");
    PegaAPI api = mock(PegaAPI.class);
    // Any argument to the GetClientWhenProperties call on the harness library returns ".pyName".
    when(api.invokeLibraryRuntime(eq("pega_uiengine_harness"), eq("GetClientWhenProperties--(String)"), any())).thenReturn(".pyName");
    PRThread thread = mock(PRThread.class);
    when(thread.getPublicAPI()).thenReturn(api);
    ThreadContainer.put(thread);
    CellRuntime cell = new CellRuntime();
    cell.setStreamTools(tools);

    String attrs = cell.getClientValidationAttributes("", "required", "text", "");

    // attrs is also the failure message, so a mismatch shows the whole attribute string.
    assertTrue(attrs, attrs.contains("data-required-when = \"HasName\""));
  }
}
