/*
 * Hands back the injected data model and fields manager, passes property typing to
 * PropertyTypeHandler's shared instance, and runs the BI JSON transformation through one
 * BITransformerUtility that it owns. That utility keeps state between calls. Overrides passed once
 * stay in place for later transforms. getPublishedDataModelPage returns the page from the latest
 * transformDataModelToJSON call, so it gives null until a transform has run.
 */
package com.lanritec.platform.datamodeling.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.datamodeling.IAppDataModel;
import com.lanritec.belvarex.priv.datamodeling.IFieldsDataModelManager;
import com.lanritec.belvarex.priv.datamodeling.pojo.BIAppModelOverride;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.datamodeling.IAppDataModelManager;
import com.lanritec.platform.datamodeling.application.internal.PropertyTypeHandler;
import com.lanritec.platform.datamodeling.bitransform.BITransformerUtility;

import javax.inject.Inject;

/**
 * Manager for the application data model, its fields and its BI JSON transformation
 * 
 */
public class AppDataModelManager implements IAppDataModelManager  {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private IAppDataModel appDataModel;
  private IFieldsDataModelManager fieldsDataModelManager;
  private DataModelingConfiguration config;
  private BITransformerUtility biTransformerUtility;
  
  /**
   * Creates the manager from the injected data model, configuration and fields manager
   */
  @Inject
  public AppDataModelManager(IAppDataModel appDataModel, DataModelingConfiguration config,
      IFieldsDataModelManager fieldsDataModelManager) {
    this.appDataModel = appDataModel;
    this.config = config;
    // Built here rather than injected, so the override and last-page state belong to this manager
    // alone and are shared by every call on it.
    this.biTransformerUtility = new BITransformerUtility();
    this.fieldsDataModelManager = fieldsDataModelManager;
  }

  @Override
  public IAppDataModel getAppDataModel() {
    return appDataModel;
  }
  
  @Override
  public void setPropertyType(PegaAPI aTools, ClipboardPage propPage, String fieldSourceContext) {
    PropertyTypeHandler.INSTANCE.setPropertyType( aTools, propPage, fieldSourceContext);
  }

  @Override
  public String transformDataModelToJSON(ClipboardPage dataModel, BIAppModelOverride biAppModelOverrides) {
    // A null argument leaves any earlier overrides in force instead of clearing them.
    if (null != biAppModelOverrides) {
      biTransformerUtility.addBIAppModelOverride(biAppModelOverrides);
    }
    
    // The depth is read from settings on each call, so a changed setting applies to the next
    // transform; a null dataModel throws PRRuntimeException.
    return biTransformerUtility.transform(dataModel, config.getMaxDepth());
  }

  @Override
  public ClipboardPage getPublishedDataModelPage() {
    return biTransformerUtility.getPublishedDataModelPage();
  }

  @Override
  public IFieldsDataModelManager getFieldsModelManager() {
    return fieldsDataModelManager;
  }
  
}
