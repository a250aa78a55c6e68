package com.lanritec.platform.clipboard.factory;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.property.Page;

/**
 * The page factory contains a set of methods useful in page creation
 * 
 */
public interface PageFactory
{
  /**
   * Registers this module's version string once, when the interface is initialised.
   */
  public final static String VERSION = ModuleVersion.register("$Id:");

  /**
   * Constructs a new pages with the features passed For more about features
   * visit {@link Feature}
   * 
   * @param aFeatures
   *          for the PropertySet
   */
  public Page createPage(Feature... aFeatures);

  /**
   * Constructs a new page with a name and class.
   * 
   * @param aPageClass
   * @param aPageName
   * @param aFeatures
   */
  public Page createPage(String aPageClass, String aPageName, Feature... aFeatures);

  /**
   * Constructs a new page with a name, class and data provider. This will in turn use the
   * data provider for storage of property values
   * 
   * @param aPageClass
   * @param aPageName
   * @param aDataProvider
   * @param aFeatures
   */
  public abstract Page createPage(String aPageClass, String aPageName, PageDataProvider aDataProvider, Feature... aFeatures);

  /**
   * This creates a copy page of "readFromPage".
   * If any feature is passed to this method, that will be enabled.
   * 
   * @param aReadFromPage
   * @param aFeatures
   */
  Page createPageWithFeatures(Page aReadFromPage, Feature... aFeatures);

  /**
   * This creates a copy page of "readFromPage", ignoring the features of that page.
   */
  Page createPageWithoutFeatures(Page aReadFromPage, Feature... aFeatures);

  /**
   * Constructs a new page with a name, class and data blob. Will use byte array details to initialise
   * the data provider that then stores property values
   *
   * @param aPageClass
   * @param aPageName
   * @param aDataBlob
   * @param aFeatures
   * @return a new external page
   */
  public Page createPage(String aPageClass, String aPageName, byte[] aDataBlob, Feature... aFeatures);

}
