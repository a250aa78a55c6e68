/*
 * Implements dataset exploration over a view page. getDefaultFields scores each list field through
 * a StatisticsBuilder and returns the ranked fields as JSON, while getDistribution finds one named
 * field and passes it to a DistributionBuilder. Both methods first check their inputs and the
 * view's class name, then create any missing collaborator. The QueryServiceBridge is built from
 * the view's column info and the query service obtained in the constructor. These collaborators
 * are kept in fields and reused by every later call on the same instance.
 */
package com.lanritec.platform.dataset.internal;

import org.apache.commons.lang.StringUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.dataset.FieldCharacteristics;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.platform.dataset.DatasetExecutor;
import com.lanritec.platform.dataset.field.DistributionBuilder;
import com.lanritec.platform.dataset.field.StatisticsBuilder;
import com.lanritec.platform.dataset.field.StatisticsConfigurations;
import com.lanritec.platform.dataset.internal.field.DistributionBuilderImpl;
import com.lanritec.platform.dataset.internal.field.StatisticsBuilderImpl;
import com.lanritec.platform.dataset.internal.field.StatisticsConfigurationsImpl;
import com.lanritec.platform.dataset.internal.query.QueryServiceBridgeImpl;
import com.lanritec.platform.dataset.query.QueryServiceBridge;
import com.lanritec.platform.datastore.query.ListQueryDefinition;
import com.lanritec.platform.logicalqueryservice.QueryService;
import com.lanritec.platform.logicalqueryservice.QueryServiceProvider;
import com.lanritec.platform.logicalqueryservice.query.EmbedQueryInputsConverter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatasetExecutorImpl implements DatasetExecutor
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final Logger oLog = LoggerFactory.getLogger(DatasetExecutorImpl.class);

  private static final String PY_FIELD_NAME = "pyFieldName";
  private static final String LIST_FIELDS = ".pyColumnInfo.pyListFields";
  private static final String PY_CLASS_NAME = ".pyClassName";
  private static final String PY_FIELD_LABEL = ".pyFieldLabel";

  /**
   * These collaborator fields are shared by both public methods, and whichever method runs first
   * with a field still null fills it in. A bridge built from one view page therefore also serves
   * later calls.
   */
  private StatisticsConfigurations statisticsConfigurations;
  private QueryServiceBridge queryServiceBridge;
  private QueryService service;
  private StatisticsBuilder statisticsBuilder;
  private DistributionBuilder distributionBuilder;

  /**
   * C'tor
   * 
   * @param queryServiceProvider : Reference required for querying data from DB
   */
  @Inject
  public DatasetExecutorImpl(QueryServiceProvider queryServiceProvider){
    // Fetches the query service once, and it feeds every EmbedQueryInputsConverter and
    // QueryServiceBridgeImpl this instance creates.
    service = queryServiceProvider.getQueryService().get();
  }

  public QueryServiceBridge getQueryServiceBridge()
  {
    return queryServiceBridge;
  }

  @Override
  public void setQueryServiceBridge(QueryServiceBridge queryServiceBridge)
  {
    this.queryServiceBridge = queryServiceBridge;
  }

  public StatisticsBuilder getStatisticsBuilder()
  {
    return statisticsBuilder;
  }

  @Override
  public void setStatisticsBuilder(StatisticsBuilder statisticsBuilder)
  {
    this.statisticsBuilder = statisticsBuilder;
  }

  public DistributionBuilder getDistributionBuilder()
  {
    return distributionBuilder;
  }

  @Override
  public void setDistributionBuilder(DistributionBuilder distributionBuilder)
  {
    this.distributionBuilder = distributionBuilder;
  }

  public StatisticsConfigurations getStatisticsConfigurations()
  {
    return statisticsConfigurations;
  }

  @Override
  public void setStatisticsConfigurations(StatisticsConfigurations statisticsConfigurations)
  {
    this.statisticsConfigurations = statisticsConfigurations;
  }

  /**
   * Based on certain parameters and retrieved data of a dataview it generates the default fields that are to be be
   * displayed in the "Add Filter" dropdown of the trappist dashboard
   */
  @Override
  public String getDefaultFields(PegaAPI aTools, ClipboardPage viewPage)
  {
    // Null arguments are logged and answered with null rather than an exception, so callers must
    // treat null as "no default fields".
    if (aTools == null || viewPage == null){
      oLog.error("Invalid arguments provided");
      return null;
    }

    String datasetClassName = viewPage.getStringIfPresent(PY_CLASS_NAME);
    if (StringUtils.isEmpty(datasetClassName)){
      oLog.error("No className present for dataset");
      return null;
    }

    // Order matters here: the configurations and the bridge must exist before the
    // StatisticsBuilder, which is constructed from both.
    if (getStatisticsConfigurations() == null){
      setStatisticsConfigurations(new StatisticsConfigurationsImpl(aTools, datasetClassName));
    }

    if (getQueryServiceBridge() == null) {
      ClipboardPage embedQueryInputs = viewPage.getPage("pyColumnInfo");
      // Copies the dataset class name into the column info page so the converter builds its list
      // query for that class; this writes into the view page itself.
      embedQueryInputs.putString(PY_CLASS_NAME, datasetClassName);

      ListQueryDefinition queryDefinition = EmbedQueryInputsConverter.from(embedQueryInputs, service).build();
      setQueryServiceBridge(new QueryServiceBridgeImpl(queryDefinition, service));
    }
    if (getStatisticsBuilder() == null){
      setStatisticsBuilder(new StatisticsBuilderImpl(getQueryServiceBridge(), getStatisticsConfigurations()));
    }

    ClipboardProperty listFields = viewPage.getProperty(LIST_FIELDS);
    // With few fields no ranking is done. For example, a threshold of 5 with 5 list fields returns
    // the column info JSON unchanged.
    int minThresholdFieldCount = getStatisticsConfigurations().getMinThresholdFieldCount();
    if (listFields.size() <= minThresholdFieldCount){
      return viewPage.getPage(".pyColumnInfo").getJSON(false);
    }

    Map<ClipboardPage, Double> statisticsMap = new HashMap<>();
    ClipboardPage insightList = aTools.findPage("D_pzInsightList");
    // Each list field is scored by its pyFieldName value against the insight list page, which is
    // looked up on the clipboard by name.
    for (Iterator<ClipboardProperty> itr = listFields.iterator(); itr.hasNext();){
      ClipboardPage listField = (itr.next()).getPageValue();
      String fieldLabel = listField.getStringIfPresent(PY_FIELD_NAME);
      double fieldStatisticScore = getStatisticsBuilder().getFieldStatisticsScore(fieldLabel, insightList);
      // A score of exactly -1 drops the field. A field scored 0.4 is kept, while one scored -1
      // never reaches the output.
      if (fieldStatisticScore != -1){
        statisticsMap.put(listField, fieldStatisticScore);
      }
    }
    // If every field was dropped, null is returned instead of an empty list.
    if (statisticsMap.isEmpty()){
      return null;
    }
    // HashMap entries have no order, so they are copied into a list and sorted with the
    // DatasetExecutorImplClosure comparator, which decides the ranking.
    List<Map.Entry<ClipboardPage, Double>> list = new LinkedList<>(statisticsMap.entrySet());
    Collections.sort(list, new DatasetExecutorImplClosure(this));

    // A temporary page collects the ranked field pages under pyListFields in sorted order.
    ClipboardPage defaultFields = aTools.createPage("Embed-QueryInputs", "DefaultFields");

    ClipboardProperty listFieldsProp = defaultFields.getProperty("pyListFields");

    for (Map.Entry<ClipboardPage, Double> entry : list){
      listFieldsProp.add(entry.getKey());

    }

    // The JSON is captured before the temporary page is removed, so the page does not outlive this
    // call.
    String fieldsJSON = defaultFields.getJSON(false);
    defaultFields.removeFromClipboard();

    return fieldsJSON;
  }

  /**
   * Computes the distribution of values of a field for a given data view
   *
   * @param fieldName : Field being considered on the filter
   */
  @Override
  public FieldCharacteristics getDistribution(PegaAPI aTools, ClipboardPage reportViewPage,
      String fieldName)
  {
    // Same input and class name checks as getDefaultFields, with null signalling failure.
    if (aTools == null || reportViewPage == null){
      oLog.error("Invalid arguments provided, unable to create instance");
      return null;
    }

    String datasetClassName = reportViewPage.getStringIfPresent(PY_CLASS_NAME);
    if (StringUtils.isEmpty(datasetClassName)){
      oLog.error("No className present for dataset");
      return null;
    }

    if (getQueryServiceBridge() == null) {
      ClipboardPage embedQueryInputs = reportViewPage.getPage("pyColumnInfo");
      embedQueryInputs.putString(PY_CLASS_NAME, datasetClassName);

      ListQueryDefinition queryDefinition = EmbedQueryInputsConverter.from(embedQueryInputs, service).build();
      setQueryServiceBridge(new QueryServiceBridgeImpl(queryDefinition, service));
    }
    // The DistributionBuilder needs only the bridge, so no statistics configuration is created on
    // this path.
    if (getDistributionBuilder() == null){
      setDistributionBuilder(new DistributionBuilderImpl(getQueryServiceBridge()));
    }


    ClipboardProperty listFields = reportViewPage.getProperty(LIST_FIELDS);
    if (listFields == null){
      oLog.error("No pyListFields available");
      return null;
    }
    // fieldName must be non-null, since equals is called on it. The first list field whose
    // pyFieldName matches exactly goes to the builder, and no match yields null.
    for (Iterator<ClipboardProperty> itr = listFields.iterator(); itr.hasNext();){
      ClipboardPage listField = (itr.next()).getPageValue();
      if (fieldName.equals(listField.getString(PY_FIELD_NAME))){
        return getDistributionBuilder().getFieldDistibution(listField);
      }
    }
    return null;
  }

}
