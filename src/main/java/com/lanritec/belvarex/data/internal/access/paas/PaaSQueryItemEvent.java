package com.lanritec.belvarex.data.internal.access.paas;

import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.external.access.paas.PaaSQueryItemEventAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * This class represents the data for a single row in a data layer query result to be fetched through
 * the PaaS framework.
 */
public class PaaSQueryItemEvent implements PaaSQueryItemEventAPI
{
  
  // The version string for this class
  private static final String VERSION = ModuleVersion.register("$Id: PaaSQueryItemEvent.java 16561 2011-11-02 14:00:45Z DevFour $");
  /**
   * The individual results in this row.  The names are those assigned to the columns in the
   * underlying SQL.
   */
  private final Map<String, Object> mValues = new HashMap<String, Object>();
  /**
   * Code for logging.
   */
  private static final LogHelper              oLog        = new LogHelper(PaaSQueryItemEvent.class);

  /**
   * Construct one.
   * @param aResult result set from which values are taken
   * @throws SQLException
   */
  PaaSQueryItemEvent  (DatabaseResultSetAPI aResult) throws SQLException
  {
    // Get the column names and values for this row, and store them under their column names.
    ResultSetMetaData rsmdResult = aResult.getMetaData();
    // Copies every column of the current row at construction, so the event stays usable after the
    // cursor moves on.
    int nColumnCount = rsmdResult.getColumnCount();
    for (int i = 0; i < nColumnCount; i++)
    {
      // JDBC columns are 1-based, hence i + 1.
      String sName = rsmdResult.getColumnName(i + 1);
      Object objValue = aResult.getObject(i + 1);
      // Columns with the same name overwrite each other; only the last one is kept.
      mValues.put(sName, objValue);
    }
  }
  
  /**
   * Get the result with the specified name.
   * @param aName name for which result will be fetched
   * @return unstructured Java object holding the requested result, or null if there is no such result
   */
  public Object               getResult           (String aName)
  {
    // A missing name and a SQL NULL value both return null.
    return mValues.get(aName);
  }
}
