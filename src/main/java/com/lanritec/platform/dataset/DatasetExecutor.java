/*
 * Declares the dataset exploration entry points: choosing the default fields for a view's filter
 * dropdown and computing one field's value distribution, plus setters for the collaborators both
 * operations rely on.
 */
package com.lanritec.platform.dataset;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.dataset.FieldCharacteristics;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.dataset.field.DistributionBuilder;
import com.lanritec.platform.dataset.field.StatisticsBuilder;
import com.lanritec.platform.dataset.field.StatisticsConfigurations;
import com.lanritec.platform.dataset.query.QueryServiceBridge;

/**
 * Entry point of exploration service
 */
public interface DatasetExecutor
{
  public static final String VERSION = "$Id$";

  public String getDefaultFields(PegaAPI aTools, ClipboardPage viewPage);

  public FieldCharacteristics getDistribution(PegaAPI aTools, ClipboardPage viewPage,
      String pyFieldName);

  /**
   * Collaborators injected through these setters are used as given; the implementation builds any
   * that are still null on first use.
   */
  public void setQueryServiceBridge(QueryServiceBridge bridge);

  public void setStatisticsBuilder(StatisticsBuilder statisticsBuilder);

  public void setDistributionBuilder(DistributionBuilder distributionBuilder);

  public void setStatisticsConfigurations(StatisticsConfigurations statisticsConfigurations);
}
