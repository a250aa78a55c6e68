/*
 * Builds one mocked Cassandra row with a null timestamp column and a date column, wraps it in a
 * result set and a page iterator, and checks the single page produced. The column definitions are
 * real driver objects, created through constructors that reflection makes accessible.
 */
package com.lanritec.belvarex.data.internal.store.cassandra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.datastax.driver.core.CodecRegistry;
import com.datastax.driver.core.ColumnDefinitions;
import com.datastax.driver.core.DataType;
import com.datastax.driver.core.LocalDate;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.TimeZone;

import org.junit.Test;

/** Rows of a Cassandra result turned into pages. */
public class CassandraResultPageIteratorTest
{
  @Test
  public void aNullTimestampIsLeftOutAndADateKeepsItsDayWestOfUtc() throws Exception
  {
    TimeZone zone = TimeZone.getDefault();
    // New York lies west of UTC, so a date handled as a midnight UTC instant and shown in local
    // time would fall on the day before. The default zone is swapped here and restored in finally.
    TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    try
    {
      Row row = mock(Row.class);
      when(row.getColumnDefinitions()).thenReturn(columns(column("pyUpdated", DataType.timestamp()), column("pyDay", DataType.date())));
      // Only pyUpdated reports null, and pyDay is read through getDate.
      when(row.isNull("pyUpdated")).thenReturn(true);
      when(row.getDate("pyDay")).thenReturn(LocalDate.fromYearMonthDay(2020, 5, 17));
      ResultSet rows = mock(ResultSet.class);
      when(rows.iterator()).thenReturn(Collections.singletonList(row).iterator());
      DatabaseImpl db = mock(DatabaseImpl.class);
      // Both date formats the mocked database hands out use the same pattern, which includes a
      // zone.
      when(db.getDateFormat()).thenReturn(new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS z"));
      when(db.getLocalTimeZoneDateFormat()).thenReturn(new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS z"));

      // CassandraResultSet gets 0 as its second argument and an empty map as its last, and next
      // returns the single row as a page.
      ClipboardPage page = (ClipboardPage) new CassandraResultPageIterator("Data-Sample", new CassandraResultSet(rows, 0, "select", new HashMap<>()), db).next();

      // A null column adds no property at all, not even an empty one.
      assertNull(page.getIfPresent("pyUpdated"));
      // The date is stored as its day in yyyyMMdd form, unchanged by the New York zone.
      assertEquals("20200517", page.getString("pyDay"));
    }
    finally
    {
      // Restores the zone so that other tests in the same JVM see the default they expect.
      TimeZone.setDefault(zone);
    }
  }

  /**
   * Creates a column definition for keyspace ks and table sample with the given name and type.
   */
  private static ColumnDefinitions.Definition column(String aName, DataType aType) throws Exception
  {
    Constructor<ColumnDefinitions.Definition> c = ColumnDefinitions.Definition.class.getDeclaredConstructor(String.class, String.class, String.class, DataType.class);
    c.setAccessible(true);
    return c.newInstance("ks", "sample", aName, aType);
  }

  private static ColumnDefinitions columns(ColumnDefinitions.Definition... aColumns) throws Exception
  {
    // Builds the list of definitions with the driver's default codec registry.
    Constructor<ColumnDefinitions> c = ColumnDefinitions.class.getDeclaredConstructor(ColumnDefinitions.Definition[].class, CodecRegistry.class);
    c.setAccessible(true);
    return c.newInstance(aColumns, CodecRegistry.DEFAULT_INSTANCE);
  }
}
