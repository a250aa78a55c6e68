/*
 * Declares how a data model is built, either whole or for a micro dynamic container from component
 * metadata, how thread and AJAX container names are normalized, checked and updated, and how
 * actions get registered.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.IUIComponentMetadata;

/**
 * Base interface for data models; extended by IDynamicContainerDataModel.
 */
public interface IDataModel
{
  static final String VERSION = ModuleVersion.register("$Id: IDataModel.java 149269 2015-08-18 11:13:44Z ToniReed $");

  public void createDataModel();
  public void createMicroDCDataModel(IUIComponentMetadata aUIComponentMetadata);
  public String getNormalizedThreadName(String aThreadName);
  public boolean isAjaxContainerThread(String aThreadName);
  public String getUpdatedACName(String aACName);
  public void registerDataModelActions(boolean aRegisterToCurrentRequest, boolean aContainOnlyAssociatedActions);
}
