package com.lanritec.belvarex.priv.datamodeling;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * API to interact with Data Model.
 * It provides CURD operations on Data Model property types.
 * Can fetch fields corresponding to each property present in data model.
 *
 */
public interface IFieldsDataModelManager 
{
  /**
   * Fetches data model for the given classNameProvided.
   *
   * @param sourceClass           Source Class
   * @param clipboardPage         PublicAPI
   * @param deepTraversalRequired Boolean
   * @return ClipboardPage
   */
  ClipboardPage getDataModelForClass(PublicAPI clipboardPage, String sourceClass, boolean deepTraversalRequired);

  /**
   * Translates the given field page into a property page.
   *
   * @param propertyMappedFieldPage   PropertyFieldPage
   * @param pegaApi                   Api
   * @return ClipboardPage
   */
  ClipboardPage translateFieldToPropertyPage(PublicAPI pegaApi, ClipboardPage propertyMappedFieldPage);

  /**
   * Framework method to manipulate data field page with given PropertyPage information.
   *
   * @param sourceClass     Source Class
   * @param fieldPage       DataFieldPage
   * @param pegaApi         Api
   * @return ClipboardPage
   */
  ClipboardPage translatePropertyToFieldPage(PublicAPI pegaApi, String sourceClass, ClipboardPage fieldPage);

  /**
   * Translate data model for the given class.
   *
   * @param pegaApi Api
   * @param sourceClass Source Class
   * @return ClipboardPage
   */
  ClipboardPage translateDataModelForClass(PublicAPI pegaApi, String sourceClass);

  /**
   * Add new property or modify existing.
   *
   * @param pegaApi         Api
   * @param propertyMapPage PropertyPage / Destination page
   */
  void createOrUpdateProperty(PublicAPI pegaApi, ClipboardPage propertyMapPage);

  /**
   * Delete direct property existing in the data model.
   *
   * @param pegaApi         Api
   * @param propertyMapPage PropertyPage / Destination page
   */
  void deleteProperty(PublicAPI pegaApi, ClipboardPage propertyMapPage);
}
