package com.lanritec.belvarex.data.internal.rd.resolve;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import org.junit.Test;

import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.exec.internal.util.PRDateTimeUtilsImpl;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperationType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.pub.context.PRThread;

/**
 * Filter values of a report definition as the resolvers turn them into runtime values.
 */
public class ReportFilterResolveTest
{
  @Test
  public void dateFilterBefore1970IsResolvedToItsDay()
  {
    PRThread thread = mock(PRThread.class);
    when(thread.getDateTimeUtils()).thenReturn(PRDateTimeUtilsImpl.getInstance());
    when(thread.getTimeZoneName()).thenReturn("GMT");
    when(thread.getLocaleName(0)).thenReturn("en_US");
    Filter f = new Filter();
    f.getLeftOperand().setPropertyType(PropertyType.DATE);
    f.setOperationType(OperationType.EQ);

    new DateTimeValue().resolve("19600315", f, new ReportContent(), thread);

    assertEquals("19600315", f.getRuntimeValues().get(0).getResolvedValue());
  }
}
