package com.belvarex.generated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;

/**
 * Functions of the generated rule classes that need no started engine; the library class that a
 * function extends registers itself with the thread's API when it loads, which a mock takes here.
 */
public class FunctionsTest
{
  @BeforeClass
  public static void putThread()
  {
    PRThread thread = mock(PRThread.class);
    when(thread.getPublicAPI()).thenReturn(mock(PegaAPI.class));
    ThreadContainer.put(thread);
  }

  @AfterClass
  public static void clearThread()
  {
    ThreadContainer.clear();
  }

  @Test
  public void urgencyOfAPerfectCubeRankIsExact()
  {
    assertEquals(10, UrgencyDistribution_020101_9200884257054954575.UrgencyDistribution02_01_01(1000));
    assertEquals(25, UrgencyDistribution_020101_9200884257054954575.UrgencyDistribution02_01_01(64));
  }

  @Test
  public void roundToTensIsExact()
  {
    assertEquals(1230.0, round_090101__5318668094391525032.round09_01_01(1234, -1), 0.0);
  }

  @Test
  public void cssColourFunctionGetsNoPx()
  {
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
    when(list.getStringValue(1)).thenReturn("a");
    assertFalse(IsVListsOfStrIntersectionEmpty_090101__4440471395181854335.IsVListsOfStrIntersectionEmpty09_01_01(list, list, null, true));
  }
}
