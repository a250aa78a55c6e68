/*
 * Drives two resolvers directly. The date-time value resolver runs with a mocked thread that
 * supplies the time zone and locale. The class optimizer narrows a list of class names by a
 * filter's runtime values.
 */
package com.lanritec.belvarex.data.internal.rd.resolve;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.exec.internal.util.PRDateTimeUtilsImpl;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperationType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;
import com.lanritec.belvarex.pub.context.PRThread;

/**
 * Filter values of a report definition as the resolvers turn them into runtime values.
 */
public class ReportFilterResolveTest
{
  @Test
  public void dateFilterBefore1970IsResolvedToItsDay()
  {
    // The thread supplies the real date-time utilities, the GMT zone and the en_US locale, so the
    // result does not depend on the machine's own settings.
    PRThread thread = mock(PRThread.class);
    when(thread.getDateTimeUtils()).thenReturn(PRDateTimeUtilsImpl.getInstance());
    when(thread.getTimeZoneName()).thenReturn("GMT");
    when(thread.getLocaleName(0)).thenReturn("en_US");
    Filter f = new Filter();
    f.getLeftOperand().setPropertyType(PropertyType.DATE);
    f.setOperationType(OperationType.EQ);

    // Resolves a date from before 1970 as the value of an equality filter on a date property.
    new DateTimeValue().resolve("19600315", f, new ReportContent(), thread);

    // The first runtime value holds the same yyyyMMdd day string that went in, with no shift from
    // the zone.
    assertEquals("19600315", f.getRuntimeValues().get(0).getResolvedValue());
  }

  @Test
  public void notContainsClassFilterExcludesEveryValue()
  {
    List<String> classes = new ArrayList<>(Arrays.asList("Work-A", "Work-B", "Work-C", "Work-D"));
    Filter f = new Filter();
    f.setOperationType(OperationType.NOTCONTAINS);
    // Each pattern has percent signs on both sides, so it matches its letter anywhere in a class
    // name.
    for (String v : new String[] {"%A%", "%B%", "%C%"})
    {
      f.getRuntimeValues().add(new Value("?", v));
    }

    // Not-contains removes every class that matches any of the three values, so only Work-D, which
    // matches none of them, is left.
    assertEquals(Arrays.asList("Work-D"), new ObjClassOptimizer().applyFilter(classes, f, false));
  }
}
