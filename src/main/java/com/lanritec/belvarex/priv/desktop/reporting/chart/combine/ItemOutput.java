package com.lanritec.belvarex.priv.desktop.reporting.chart.combine;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Configuration;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.PRDateFormat;

import java.util.Date;

/**
 * Super class for all direct output items related to the output. It contains:
 * 1. The {@link Configuration.DataItem} from which this was generated
 * 2. The actual text representation of the value (string, int, double, date)
 *    that this item will contain after processing.
 *
 * @param <T> The configuration item type (series, category, value, dimension)
 */
public abstract class ItemOutput <T extends Configuration.DataItem> {

  private static final String VERSION = ModuleVersion.register("$Id: ItemOutput.java 151157 2015-08-28 17:53:12Z CaseyExample $"); //$NON-NLS-1$

  /**
   * The configuration from which this item was created.
   */
  protected T config;

  /**
   * The pre-processed data that will be in this item.
   */
  protected String text;

  /**
   * The order this was found
   */
  protected int order;

  private ClipboardProperty property;

  private ClipboardPage row;

  /**
   * Returns <code>text</code> converted to an object according to the
   * configured data type, or null if the conversion fails.
   * @return the text as an Object
   */
  public Object getObject () {
    // Empty text only stays empty for TEXT; numbers turn it into zero and dates into null.
    if (text == null || (text.length() == 0 && config.getDataType() == Configuration.DataType.TEXT))
      return text;
    String timeZone = config.getTimeZone();
    String locale = config.getLocaleAsString();
    try {
      switch (config.getDataType()) {
        case INTEGER:
          // An empty INTEGER or DOUBLE is read as zero, not as missing.
          return text.length() == 0 ? 0 : Integer.parseInt(text);
        case DOUBLE:
          return text.length() == 0 ? 0.0 : Double.parseDouble(text);
        case DATE:
          // accept date or datetime, in case single date/time value becomes date/time range
          return text.length() == 0 ? null : PRDateFormat.parseAsDateTime(locale, timeZone, null, text);
        case DATETIME:
          return text.length() == 0 ? null : PRDateFormat.parseAsDateTime(locale, timeZone, null, text);
        case TIME:
          // accept time or datetime, in case single date/time value becomes date/time range
          try {
            return text.length() == 0 ? null : PRDateFormat.parseAsTime(locale, timeZone, null, text);
          }
          catch (Throwable thx) {
            return text.length() == 0 ? null : PRDateFormat.parseAsDateTime(locale, timeZone, null, text);
          }
        case TRUEFALSE:
          // Any text other than "true", in any case, is false.
          return "true".equalsIgnoreCase(text); //$NON-NLS-1$
      }
      return text;
    }
    catch (Throwable th) {
      // conversion failure yields null
    }
    return null;
  }

  /**
   * Hook called from setText; subclasses may rewrite the text, which is why callers read getText
   * back after setting it.
   */
  protected void normalize () {
    // default behavior does nothing
    return;
  }

  /**
   * Get the configuration item for this item.
   * @return configuration
   */
  public T getConfig () {
    return config;
  }

  /**
   * Set the configuration item for this item.
   * @param aConfig configuration
   */
  public void setConfig (T aConfig) {
    config = aConfig;
  }

  /**
   * Get the text value of this item.
   * @return text value
   */
  public String getText() {
    return text;
  }

  /**
   * Set the text value of this item
   * @param aText text value
   */
  public void setText (String aText) {
    text = aText;
    normalize();
  }

  /**
   * Get the order sequence found in the query result. This is used
   * either for comparison without the original data types, or for
   * dates that needed to be rolled into a daily/weekly/monthly/quarterly
   * report.
   * @return the order
   */
  public int getOrder() {
    return order;
  }

  /**
   * Set the order sequence found in the query result. This is used
   * either for comparison without the original data types, or for
   * dates that needed to be rolled into a daily/weekly/monthly/quarterly
   * report.
   * @param aOrder the order
   */
  public void setOrder(int aOrder) {
    order = aOrder;
  }

  /**
   * Get the property (single column) that contains the ItemOutput
   * @return the property
   */
  public ClipboardProperty getProperty () {
    return property;
  }

  /**
   * Set the property (single column) that contains the ItemOutput
   * @param aProperty the property
   */
  public void setProperty (ClipboardProperty aProperty) {
    property = aProperty;
  }

  /**
   * Get the row (clipboard page) that contains the ItemOutput
   * @return the row
   */
  public ClipboardPage getRow () {
    return row;
  }

  /**
   * Set the row (clipboard page) that contains the ItemOutput
   * @param aRow the row
   */
  public void setRow (ClipboardPage aRow) {
    row = aRow;
  }
}
