/*
 * Calls single generated rule functions directly as static methods and checks what they return:
 * integer and rounding math, insertion of CSS units, list intersection, and the order of calls
 * made when new work is created. A mock thread is put in the thread container for the whole class
 * and cleared afterwards. One test swaps in its own thread and puts the class-wide one back.
 */
package com.belvarex.generated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.InOrder;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.runtime.IActionRequest;
import com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;

/**
 * Functions of the generated rule classes that need no started engine; the library class that a
 * function extends registers itself with the thread's API when it loads, which a mock takes here.
 */
public class FunctionsTest
{
  @BeforeClass
  public static void putThread()
  {
    // The thread's API is a plain mock, so any call the functions make on it returns the default
    // value for its type.
    PRThread thread = mock(PRThread.class);
    when(thread.getPublicAPI()).thenReturn(mock(PegaAPI.class));
    ThreadContainer.put(thread);
  }

  @AfterClass
  public static void clearThread()
  {
    // Clearing it keeps the mock thread out of test classes that run later in the same JVM.
    ThreadContainer.clear();
  }

  @Test
  public void urgencyOfAPerfectCubeRankIsExact()
  {
    // Both inputs are perfect cubes, 10 cubed and 4 cubed, and the test expects whole-number
    // results for them.
    assertEquals(10, UrgencyDistribution_020101_9200884257054954575.UrgencyDistribution02_01_01(1000));
    assertEquals(25, UrgencyDistribution_020101_9200884257054954575.UrgencyDistribution02_01_01(64));
  }

  @Test
  public void roundToTensIsExact()
  {
    // A delta of 0.0 demands exact equality, so 1234 rounded at -1 must give exactly 1230.0, with
    // no rounding error in the last digits.
    assertEquals(1230.0, round_090101__5318668094391525032.round09_01_01(1234, -1), 0.0);
  }

  @Test
  public void cssColourFunctionGetsNoPx()
  {
    // Only the bare 1 gains px; the numbers inside rgb(...) must be left as they are.
    assertEquals(".x{border: 1px solid rgb(10, 20, 30);}",
        pzCSSAddpx_080101_7252111193311933128.pzCSSAddpx08_01_01(".x{border: 1 solid rgb(10, 20, 30);}"));
  }

  @Test
  public void cssDecimalEndingInZeroKeepsItsUnit()
  {
    assertEquals(".x{width: 1.0em;}", pzCSSAddpx_080101_7252111193311933128.pzCSSAddpx08_01_01(".x{width: 1.0em;}"));
  }

  @Test
  public void listsThatShareAValueHaveNoEmptyIntersection()
  {
    ClipboardProperty list = mock(ClipboardProperty.class);
    when(list.size()).thenReturn(1);
    // The list is read with a one-based index, so its single element sits at 1. Passing the same
    // mock as both lists makes the shared value certain.
    when(list.getStringValue(1)).thenReturn("a");
    assertFalse(IsVListsOfStrIntersectionEmpty_090101__4440471395181854335.IsVListsOfStrIntersectionEmpty09_01_01(list, list, null, true));
  }

  @Test
  public void createNewWorkRegistersItsRequestAfterTheCaseParameters()
  {
    PRThread previous = ThreadContainer.get();
    // The extra interface makes the same API mock also implement the stream builder toolkit
    // interface.
    PegaAPI api = mock(PegaAPI.class, withSettings().extraInterfaces(StreamBuilderToolKit.class));
    // Every isLiteral check routed through the library runtime answers true, whatever its
    // arguments.
    when(api.invokeLibraryRuntime(eq("pega_rules_string"), eq("isLiteral--(String)"), any())).thenReturn(Boolean.TRUE);
    PRThread thread = mock(PRThread.class);
    when(thread.getPublicAPI()).thenReturn(api);
    ThreadContainer.put(thread);
    try
    {
      ClipboardPage casePage = mock(ClipboardPage.class);
      when(casePage.getString("pyName")).thenReturn(".Amount");
      when(casePage.getString("pyValue")).thenReturn("5");
      ClipboardProperty caseEntry = mock(ClipboardProperty.class);
      when(caseEntry.getPageValue()).thenReturn(casePage);
      ClipboardProperty caseProperties = mock(ClipboardProperty.class);
      when(caseProperties.iterator()).thenReturn(Collections.singletonList(caseEntry).iterator());
      ClipboardPage actionPage = mock(ClipboardPage.class);
      // Every other string read from the action page is empty, which leaves pyCaseInitProperties
      // as the only input with content.
      when(actionPage.getString(anyString())).thenReturn("");
      when(actionPage.getIfPresent("pyCaseInitProperties")).thenReturn(caseProperties);
      IActionRequest request = mock(IActionRequest.class);
      IActionRequest dispatched = mock(IActionRequest.class);
      when(request.createDispatchedActionRequest()).thenReturn(dispatched);
      IAutoStreamRuntime auto = mock(IAutoStreamRuntime.class);
      when(auto.getActionRequest()).thenReturn(request);

      pzActionCreateNewWork_080503__5210003685977260889.pzActionCreateNewWork08_05_03(actionPage, null, false, false, false,
          new ArrayList(), auto, null, new StringBuffer());

      InOrder order = inOrder(dispatched, auto);
      // The leading dot of ".Amount" is gone from the registered name, and the parameter must be
      // registered before the request itself.
      order.verify(dispatched).registerFixedParameter("Amount", "5");
      order.verify(auto).registerActionRequest(request);
    }
    finally
    {
      // Puts the class-wide thread back even when an assertion fails, so later tests still see it.
      ThreadContainer.put(previous);
    }
  }
}
