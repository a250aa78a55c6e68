package com.lanritec.platform.datamanagement.dataapi;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.datamanagement.dataapi.util.IDataAPIUtils;

/**
 * The public interface for the DataAPI.
 */
public interface IDataAPI
{
  /**
   * Executes the data page automation.
   * 
   * @param oPegaApi
   *          The Public API.
   * @param oPage
   *          The parameter page.
   * @return The result page.
   */
  public ParameterPage executeGetDataAutomation(PegaAPI oPegaApi, ParameterPage oPage);

  /**
   * Executes the data object automation.
   * 
   * @param oPegaApi
   *          The Public API.
   * @param oPage
   *          The parameter page.
   * @return The result page.
   */
  public ParameterPage executeGetDataObjectsAutomation(PegaAPI oPegaApi, ParameterPage oPage);

  /**
   * Executes the data page automation for a single page data page.
   * 
   * @param oPegaApi
   *          The Public API.
   * @param oPage
   *          The parameter page.
   * @return The result page.
   */
  public ParameterPage executeSinglePageDataAutomation(PegaAPI oPegaApi, ParameterPage oPage);

  /**
   * Executes the results count automation.
   * 
   * @param oPegaApi
   *          The Public API.
   * @param oPage
   *          The parameter page.
   * @return The result page.
   */
  public ParameterPage executeResultsCountAutomation(PegaAPI oPegaApi, ParameterPage oPage);

  /**
   * Executes the data view metadata automation.
   * 
   * @param oPegaApi
   *          The Public API.
   * @param oPage
   *          The parameter page.
   * @return The result page.
   */
  public ParameterPage executeDataViewMetadataAutomation(PegaAPI oPegaApi, ParameterPage oPage);

  /**
   * @return A util class defining different methods used in the Data API.
   */
  public IDataAPIUtils getDataAPIUtils();

}
