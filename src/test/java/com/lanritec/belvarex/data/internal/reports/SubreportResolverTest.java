/*
 * Checks that appending a joined subreport skips the append when the parent's join list already
 * holds an entry with the same prefix. A chain of mocks stands in for the primary page's
 * .pySource.pyJoinInfo list, and the private method is called by reflection.
 */
package com.lanritec.belvarex.data.internal.reports;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.lang.reflect.Method;
import java.util.Collections;

import org.junit.Test;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

public class SubreportResolverTest
{
  @Test
  public void joinedSubreportAlreadyInTheJoinListIsNotAddedAgain() throws Exception
  {
    ClipboardProperty storedPrefix = mock(ClipboardProperty.class);
    when(storedPrefix.getStringValue()).thenReturn("SR1");
    ClipboardPage storedJoin = mock(ClipboardPage.class);
    when(storedJoin.getIfPresent("pyPrefix")).thenReturn(storedPrefix);
    ClipboardProperty storedEntry = mock(ClipboardProperty.class);
    when(storedEntry.getPageValue()).thenReturn(storedJoin);
    ClipboardProperty joinInfo = mock(ClipboardProperty.class);
    // thenReturn hands back this same iterator on every call, so only the first pass over the join
    // list sees the stored entry.
    when(joinInfo.iterator()).thenReturn(Collections.singletonList(storedEntry).iterator());
    ClipboardPage primaryPage = mock(ClipboardPage.class);
    when(primaryPage.getProperty(".pySource.pyJoinInfo")).thenReturn(joinInfo);
    Context context = mock(Context.class);
    when(context.getPrimaryPage()).thenReturn(primaryPage);
    when(context.getThread()).thenReturn(mock(PRThread.class));
    ClipboardPage stepPage = mock(ClipboardPage.class);
    when(stepPage.getString(".pyJoinType")).thenReturn("INNER");
    // The step's prefix "SR1" matches the stored join's pyPrefix, which is the duplicate case
    // under test.
    when(stepPage.getString(".pyPrefix")).thenReturn("SR1");

    Method append = SubreportResolver.class.getDeclaredMethod("appendSubreportToParent", ClipboardPage.class, ParameterPage.class);
    append.setAccessible(true);
    // The instance is obtained through getInstance with the mocked context, and the parameter page
    // is null.
    append.invoke(SubreportResolver.getInstance(context), stepPage, null);

    // Any call to add on the join list, whatever its argument, fails the test.
    verify(joinInfo, never()).add(any());
  }
}
