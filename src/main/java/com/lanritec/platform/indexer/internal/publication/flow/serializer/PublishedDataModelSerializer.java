/*
 * Turns a PublishedDataModel into a clipboard page of class "System-BI-PublishedDataModel".
 * serialize creates the top page and fills its envelope fields, then a nested
 * "pyPublishedDataModel" page whose "pxResults" list receives one "Data-Rule-AppMetadata" page per
 * published class. Each class page lists parent class names, key pages, serialized properties and
 * full-text-search exclusion data. Properties are turned into pages by a PropertySerializer
 * visitor created per class.
 */
package com.lanritec.platform.indexer.internal.publication.flow.serializer;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.clipboard.factory.LegacyPageAdapterFactory;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.indexer.infrastructure.facade.SystemFacade;
import com.lanritec.platform.indexer.publication.model.PublishedClass;
import com.lanritec.platform.indexer.publication.model.PublishedDataModel;
import com.lanritec.platform.indexer.publication.model.PublishedProperty;

import javax.inject.Inject;

public class PublishedDataModelSerializer {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final LegacyPageAdapterFactory pageFactory;
  private final SystemFacade systemFacade;

  @Inject
  public PublishedDataModelSerializer(LegacyPageAdapterFactory pageFactory, SystemFacade systemFacade) {
    this.pageFactory = pageFactory;
    this.systemFacade = systemFacade;

  }

  public ClipboardPage serialize(PublishedDataModel publishedDataModel) throws DatabaseException {
    // The top-level page is created for the model's application name with the MESSAGES feature,
    // while nested pages below are created with a null second argument.
    ClipboardPage page = pageFactory.createPage("System-BI-PublishedDataModel", publishedDataModel.getAppName(), Feature.MESSAGES);
    page.putString("pxObjClass", "System-BI-PublishedDataModel");

    populateEnvelope(page, publishedDataModel);
    return page;
  }

  private void populateEnvelope(ClipboardPage page, PublishedDataModel envelope) {
    page.putString("pyAppName", envelope.getAppName());
    page.putString("pyAppVersion", envelope.getAppVersion());
    page.putString("pyModelType", envelope.getModelType());
    // A model without a tracking id is written with an empty string rather than leaving the value
    // unset.
    page.putString(".pzTrackId", envelope.getTrackingId().orElse(""));
    // The format version is a fixed "1" for every model this serializer writes.
    page.putString("pyModelFormatVersion", "1");
    systemFacade.populateChangeInformation(page);
    // The class list is written into the nested page obtained here, not into the top-level
    // envelope page.
    ClipboardPage publishedModelPage = page.getPage("pyPublishedDataModel");
    populateCodeList(publishedModelPage, envelope);
  }

  private void populateCodeList(ClipboardPage page, PublishedDataModel model) {
    ClipboardProperty resultProperty = page.getProperty("pxResults");

    // Class pages are appended in the iteration order of getPublishedClasses, one page per class.
    for (PublishedClass classInfo : model.getPublishedClasses()) {
      resultProperty.add(populateClassInfo(model, classInfo));
    }
  }

  /**
   * Writes the scalar class fields first, then the five list sections in a fixed order, each into
   * its own property of the same class page.
   */
  private ClipboardPage populateClassInfo(PublishedDataModel model, PublishedClass classInfo) {
    ClipboardPage classPage = pageFactory.createPage("Data-Rule-AppMetadata", null);
    classPage.putString("pyClassName", classInfo.getClassName());
    classPage.putString("pyMetadataType", classInfo.getMetadataType());
    classPage.putString("pyPublishedClassType", classInfo.getEntityType().getDiscriminator());
    classPage.putString("pyLabel", classInfo.getLabel());
    // The unstructured-data flag is stored as the string "true" or "false".
    classPage.putString("pyContainUnstructuredData", Boolean.toString(classInfo.hasUnstructuredData()));

    publishParents(classPage, classInfo);
    publishKeys(classPage, classInfo);
    publishProperties(classPage, model, classInfo);
    publishFTSExcludedProperties(classPage, classInfo);
    publishInheritFTSExclusionFromClasses(classPage, classInfo);
    return classPage;
  }

  /**
   * Only parent class names are written, not parent pages, so a reader must resolve parents by
   * name.
   */
  private void publishParents(ClipboardPage classPage, PublishedClass classInfo) {
    ClipboardProperty parents = classPage.getProperty("pyPublishedParents");

    for (PublishedClass parentClass : classInfo.getParents()) {
      parents.add(parentClass.getClassName());
    }
  }

  private void publishKeys(ClipboardPage classPage, PublishedClass classInfo) {
    ClipboardProperty keys = classPage.getProperty("pyClassKeysList");
    for (String keyProperty : classInfo.getClassKeys()) {
      keys.add(populateKeyInfo(keyProperty));
    }
  }

  private static void publishFTSExcludedProperties(ClipboardPage classPage, PublishedClass classInfo) {
    ClipboardProperty ftsExcludedProperties = classPage.getProperty("ftsExcludedProperties");
    for (String property : classInfo.getFTSExcludedProperties()) {
      ftsExcludedProperties.add(property);
    }
  }

  private static void publishInheritFTSExclusionFromClasses(ClipboardPage classPage, PublishedClass classInfo) {
    ClipboardProperty inheritFTSExclusionFromClasses = classPage.getProperty("inheritFTSExclusionFromClasses");
    for (String className : classInfo.getInheritFTSExclusionFromClasses()) {
      inheritFTSExclusionFromClasses.add(className);
    }
  }

  /**
   * A new PropertySerializer is built per class because it holds that class and the model while
   * visiting its properties.
   */
  private void publishProperties(ClipboardPage classPage, PublishedDataModel model, PublishedClass publishedClass) {
    ClipboardProperty properties = classPage.getProperty("pxResults");
    PropertySerializer serializer = new PropertySerializer(pageFactory, publishedClass, model);
    for (PublishedProperty<?> property : publishedClass.getProperties()) {
      ClipboardPage page = (ClipboardPage) property.accept(serializer);
      // A null result means the visitor produced no page for that property, so the property is
      // left out of "pxResults".
      if (null != page) {
        properties.add(page);
      }
    }
  }

  /**
   * Wraps a single key name in its own "Embed-ClassKeys" page, because keys are listed as pages
   * rather than plain strings.
   */
  private ClipboardPage populateKeyInfo(String keyProperty) {
    ClipboardPage propertyPage = pageFactory.createPage("Embed-ClassKeys", null);
    propertyPage.putString("pyKeyName", keyProperty);
    return propertyPage;
  }
}
