/*
 * Declares the operations an application data model manager offers: access to the model and its
 * field-level manager, the published model page, setting a property's type on a page, and
 * rendering a model page plus overrides as JSON text.
 */
package com.lanritec.platform.datamodeling;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.datamodeling.IAppDataModel;
import com.lanritec.belvarex.priv.datamodeling.IFieldsDataModelManager;
import com.lanritec.belvarex.priv.datamodeling.pojo.BIAppModelOverride;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * JSON API Contract for Application Data model
 *
 */
public interface IAppDataModelManager {
	public IAppDataModel getAppDataModel();
	public void setPropertyType(PegaAPI pegaToolsAPI, ClipboardPage propertyPage, String propertyType);
	public String transformDataModelToJSON(ClipboardPage appModelPage, BIAppModelOverride overrides);
	public ClipboardPage getPublishedDataModelPage();
	public IFieldsDataModelManager getFieldsModelManager();
}
