/*
 * Adds to IDataModel the registration of action requests for multi-document and single-document
 * portals, pages, dynamic container documents, static harnesses, harness actions and associated
 * actions, plus a check on skipping the work area.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

/**
 * Interface for DynamicContainerDataModel class. This will provide calls to register some of the action requests during the document creation.
 *
 */
public interface IDynamicContainerDataModel extends IDataModel
{
  static final String VERSION = ModuleVersion.register("$Id: IDynamicContainerDataModel.java 149264 2015-08-18 10:59:46Z ToniReed $");
  void registerStaticHarness(String aHarnessName, String aHarnessClass, String aModel);
  /**
   * Most register methods take aRegisterToCurrentRequest; this one and registerAssociatedAction
   * also take aContainOnlyAssociatedActions, as IDataModel.registerDataModelActions does.
   */
  void registerActionsForMultiDocPortals(boolean aRegisterToCurrentRequest, boolean aContainOnlyAssociatedActions);
  void registerActionsForSingleDocPortals(boolean aRegisterToCurrentRequest);
  void registerActionsForPage(boolean aRegisterToCurrentRequest);
  void registerActionsForDCDocument(boolean isPageGroupParent, boolean aRegisterToCurrentRequest);
  void registerAssociatedAction(ClipboardProperty aAssociateActionProperty, boolean aDispatchableAction, boolean aContainOnlyAssociatedActions);
  void registerHarnessActions();
  boolean shouldSkipWorkAreaInDCSPA();
}
