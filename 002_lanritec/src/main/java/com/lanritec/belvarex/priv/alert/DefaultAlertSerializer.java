/*
 * Turns an Alert into one text record in which every field is followed by "*", with the field set
 * depending on the alert version: version 7 and up adds tenant name and tenant id hash, and
 * version 8 and up adds correlation ID, client page load id and three empty fields. The builder
 * comes from StringBuilderFactory, and its ownership passes to the returned AlertOutput, whose
 * close() gives it back. If serialization throws, the finally block releases it instead.
 * toAESString and toLogString both return the same text.
 */
package com.lanritec.belvarex.priv.alert;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class DefaultAlertSerializer implements AlertSerializer
{
  public static final String COPYRIGHT = "Copyright (c) 2016  Example Software Ltd.";
  public static final String VERSION = ModuleVersion.register("$Id: DefaultAlertSerializer.java 0 2019-10-10 14:59:40Z - $");

  /**
   * Every field, including the last, is followed by this separator, so a record always ends with
   * "*".
   */
  private static final String DELIMITER = "*";

  /**
   * Wraps the pooled builder and returns its text on demand; read the strings before close,
   * because close hands the builder back to StringBuilderFactory.
   */
  private static class AlertOutputImpl implements AlertSerializer.AlertOutput
  {
    private final StringBuilder delimitedAlert;

    public AlertOutputImpl(StringBuilder aDelimitedAlert)
    {
      this.delimitedAlert = aDelimitedAlert;
    }

    @Override
    public String toAESString()
    {
      return delimitedAlert.toString();
    }

    @Override
    public String toLogString()
    {
      return delimitedAlert.toString();
    }

    @Override
    public void close() throws IOException
    {
      StringBuilderFactory.release(delimitedAlert);
    }

  }

  @Override
  public AlertSerializer.AlertOutput serialize(String sNow, int alertVersion, Alert alert)
  {
    // Requests a builder with 20 KiB initial capacity.
    final StringBuilder delimitedAlert = StringBuilderFactory.acquire(20*1024);
    // Set true only after the output object exists; the finally block uses it to decide whether
    // this method or the output's close releases the builder.
    boolean success=false;

    final boolean version8orHigher = (alertVersion >= 8);
    try
    {
      delimitedAlert.append(sNow).append(DELIMITER);
      delimitedAlert.append(alertVersion).append(DELIMITER);
      delimitedAlert.append(alert.getMessageID()).append(DELIMITER);
      delimitedAlert.append(alert.getObservedKPI()).append(DELIMITER);
      delimitedAlert.append(alert.getThresholdKPI()).append(DELIMITER);
      delimitedAlert.append(alert.getNodeId()).append(DELIMITER);
      // The version written in the second field decides the layout, so field positions shift with
      // it: version 6 has no tenant fields, and version 7 has tenant fields but none of the
      // version 8 fields.
      if (alertVersion >= 7)
      {
        delimitedAlert.append(alert.getTenantName()).append(DELIMITER);
        delimitedAlert.append(alert.getTenantIdHash()).append(DELIMITER);
      }
      delimitedAlert.append(alert.getReqId()).append(DELIMITER);
      delimitedAlert.append(alert.getUserId()).append(DELIMITER);
      delimitedAlert.append(alert.getWorkPool()).append(DELIMITER);
      delimitedAlert.append(alert.getRuleAppNameAndVersion()).append(DELIMITER);
      delimitedAlert.append(alert.getEncodedRulesetList()).append(DELIMITER);
      delimitedAlert.append(alert.getPersonalRulesetYN()).append(DELIMITER);
      delimitedAlert.append(alert.getInteractionNumber()).append(DELIMITER);
      if (version8orHigher)
      {
        delimitedAlert.append(alert.getCorrelationID()).append(DELIMITER);
      }
      delimitedAlert.append(alert.getUniqueAlert()).append(DELIMITER);
      delimitedAlert.append(alert.getThreadName()).append(DELIMITER);
      delimitedAlert.append(alert.getPegaThreadName()).append(DELIMITER);

      delimitedAlert.append(alert.getLogger()).append(DELIMITER);
      delimitedAlert.append(alert.getsStack()).append(DELIMITER);
      delimitedAlert.append(alert.getLastInput()).append(DELIMITER);
      delimitedAlert.append(alert.getFirstAct()).append(DELIMITER);
      delimitedAlert.append(alert.getLastStep()).append(DELIMITER);

      if (version8orHigher)
      {
        delimitedAlert.append(alert.getClientPageLoadId()).append(DELIMITER);
        // These three empty fields keep the column count of the version 8 layout.
        delimitedAlert.append(DELIMITER); // empty alert field
        delimitedAlert.append(DELIMITER); // empty alert field
        delimitedAlert.append(DELIMITER); // empty alert field
      }


      // An empty collection yields "NA". Lists whose elements are all null still produce an empty
      // field between the separators.
      if (alert.getTraceLists().size() > 0)
      {
        addTraceList(alert, delimitedAlert);
      }
      else
      {
        delimitedAlert.append("NA");
      }
      delimitedAlert.append(DELIMITER);

      delimitedAlert.append(alert.getPalString()).append(DELIMITER);

      delimitedAlert.append(alert.getPrimaryPageClass()).append(DELIMITER);
      delimitedAlert.append(alert.getPrimaryPageName()).append(DELIMITER);
      delimitedAlert.append(alert.getStepPageClass()).append(DELIMITER);
      delimitedAlert.append(alert.getStepPageName()).append(DELIMITER);

      delimitedAlert.append(alert.getPrStackTrace()).append(DELIMITER);
      // parameter page data
      delimitedAlert.append(alert.getParameterPageData()).append(DELIMITER);

      // Each CR and each LF becomes "<CR>", so a CRLF turns into "<CR><CR>". Literal asterisks
      // become "ASTERISK" so the message cannot split into extra fields; the other fields are not
      // escaped here.
      delimitedAlert.append(alert.getMessage()
                               .replaceAll("[\r\n]", "<CR>")
                               .replaceAll("[*]", "ASTERISK"))
                               .append(DELIMITER);
      AlertOutputImpl out = new AlertOutputImpl(delimitedAlert);
      success = true;
      return out;
    }
    finally
    {
      // Reached on an exception, for example a null message, so the builder still goes back to the
      // factory.
      if(!success)
      {
        StringBuilderFactory.release(delimitedAlert);
      }
    }
  }

  /**
   * Skips null lists and null elements and appends each element's encoded toString followed by
   * ";". Elements from all lists run together with no separator between lists: [[a,b],[c]] gives
   * "a;b;c;". A blank element is appended unencoded, because lhEncodeString returns blank input as
   * is.
   */
  private void addTraceList(Alert alert, StringBuilder delimitedAlert)
  {
    final Iterator<List> iterator = alert.getTraceLists().iterator();
    while (iterator.hasNext())
    {
      final List traceList = iterator.next();
      if (traceList != null)
      {
        String traceListElement = null;
        for (int i = 0; i < traceList.size(); i++)
        {
          if (traceList.get(i) != null)
          {
            traceListElement = AlertStringOperationsHelper.lhEncodeString(traceList.get(i).toString());
            delimitedAlert.append(traceListElement).append(";");
          }
        }
      }
    }
  }
}
