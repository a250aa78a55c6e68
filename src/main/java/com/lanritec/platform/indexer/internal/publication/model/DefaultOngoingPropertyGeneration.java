/*
 * Fluent builder bound to one published class. Each method adds keys, properties or
 * full-text-search exclusion settings to that class and returns the same instance, so calls can be
 * chained. Properties come from three sources: built here from a name, type and item class;
 * decoded from clipboard property pages; or imported from the engine through the owning factory,
 * which receives the troubleshooter to report to. The builder keeps no state beyond the class and
 * the factory.
 */
package com.lanritec.platform.indexer.internal.publication.model;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.internal.infrastructure.facade.ClipboardPropertyListIterable;
import com.lanritec.platform.indexer.publication.model.EmbeddedProperty;
import com.lanritec.platform.indexer.publication.model.GeneratedProperty;
import com.lanritec.platform.indexer.publication.model.ModelFactory;
import com.lanritec.platform.indexer.publication.model.ModelTroubleshooter;
import com.lanritec.platform.indexer.publication.model.PublishedClass;
import com.lanritec.platform.indexer.publication.model.PublishedProperty;
import com.lanritec.platform.indexer.publication.model.PublishedType;
import com.lanritec.platform.indexer.publication.model.ReferenceProperty;
import com.lanritec.platform.indexer.publication.model.ScalarProperty;

import java.util.Collection;
import java.util.Set;

/**
 * Adds keys and properties to one published class: properties built here, decoded from property
 * pages, or imported from the engine through the factory (each import reports to the
 * troubleshooter it is given). A property replaces one of the same name already in the class.
 */
class DefaultOngoingPropertyGeneration implements ModelFactory.OngoingPropertyGeneration {

  /**
   * Performs all decoding and engine imports; this class only decides which results are added to
   * the class.
   */
  private final DefaultModelFactory factory;
  private final PublishedClass publishedClass;

  DefaultOngoingPropertyGeneration(DefaultModelFactory factory, PublishedClass publishedClass) {
    this.factory = factory;
    this.publishedClass = publishedClass;
  }

  @Override
  public ModelFactory.OngoingPropertyGeneration key(String key) {
    publishedClass.addClassKey(key);
    return this;
  }

  /**
   * The page lists the property pages in pxResults.
   */
  @Override
  public ModelFactory.OngoingPropertyGeneration fromClipboardPage(ClipboardPage page) {
    // Every page in the list is decoded and added, in list order.
    for (ClipboardPage propertyPage : ClipboardPropertyListIterable.of(page, "pxResults")) {
      publishedClass.addProperty(factory.importPropertyFromClipboard(propertyPage));
    }
    return this;
  }

  @Override
  public ModelFactory.OngoingPropertyGeneration fromClipboardPage(ClipboardPage page, Set<String> keys) {
    for (ClipboardPage propertyPage : ClipboardPropertyListIterable.of(page, "pxResults")) {
      // Each page is decoded before the filter, so a page outside the key set is still decoded and
      // then dropped. For keys {"A"}, pages A and B are both decoded and only A is added.
      PublishedProperty<?> property = factory.importPropertyFromClipboard(propertyPage);
      if (keys.contains(property.getPropertyName())) {
        publishedClass.addProperty(property);
      }
    }
    return this;
  }

  @Override
  public ModelFactory.OngoingPropertyGeneration propertiesFromEngine(ModelTroubleshooter engine) {
    // Imports every engine property of the class, found by the class name.
    return addAll(factory.importPropertiesFromEngine(publishedClass.getClassName(), engine));
  }

  @Override
  public ModelFactory.OngoingPropertyGeneration propertiesFromEngine(Collection<String> names, ModelTroubleshooter engine) {
    return addAll(factory.importPropertiesFromEngine(publishedClass.getClassName(), names, engine));
  }

  @Override
  public ModelFactory.OngoingPropertyGeneration propertiesFromEngineInherited(Collection<String> names, ModelTroubleshooter engine) {
    // Works like the variant above, but through the factory's inherited import; the chosen names
    // are passed on unchanged.
    return addAll(factory.importPropertiesFromEngineInherited(publishedClass.getClassName(), names, engine));
  }

  @Override
  public ModelFactory.OngoingPropertyGeneration propertyFromEngine(String name, ModelTroubleshooter engine) {
    // Adds nothing when the engine yields no such property.
    factory.importPropertyFromEngine(publishedClass.getClassName(), name, engine).ifPresent(publishedClass::addProperty);
    return this;
  }

  /**
   * The page is a class key page (Embed-ClassKeys) naming the key in pyKeyName.
   */
  @Override
  public ModelFactory.OngoingPropertyGeneration keyFromClipboardPage(ClipboardPage page) {
    publishedClass.addClassKey(page.getString("pyKeyName"));
    return this;
  }

  @Override
  public ModelFactory.OngoingPropertyGeneration scalarProperty(String name, PublishedType type) {
    publishedClass.addProperty(new ScalarProperty(name).setType(type));
    return this;
  }

  @Override
  public ModelFactory.OngoingPropertyGeneration embeddedProperty(String name, PublishedType type, String itemClass) {
    publishedClass.addProperty(new EmbeddedProperty(name, itemClass).setType(type));
    return this;
  }

  @Override
  public ModelFactory.OngoingPropertyGeneration referenceProperty(String name, PublishedType type, String itemClass) {
    publishedClass.addProperty(new ReferenceProperty(name, itemClass).setType(type));
    return this;
  }

  /**
   * The item class of a generated property names the generator that makes its value.
   */
  @Override
  public ModelFactory.OngoingPropertyGeneration generatedProperty(String name, PublishedType type, String itemClass) {
    // Unlike the other builders, the type is passed to the constructor rather than set afterwards.
    publishedClass.addProperty(new GeneratedProperty(name, type, itemClass));
    return this;
  }

  /**
   * The record properties whose names are in subpropNames are left out.
   */
  @Override
  public ModelFactory.OngoingPropertyGeneration propertyRecordsFromEngineInherited(Collection<String> recordNames,
      Set<String> subpropNames, ModelTroubleshooter engine) {
    // Records are first imported together with inherited ones, and then any property whose name is
    // in subpropNames is skipped. For subpropNames {"X"}, an imported X is dropped and Y is added.
    for (PublishedProperty<?> property : factory.importPropertyRecordsFromEngineInherited(publishedClass.getClassName(), recordNames, engine)) {
      if (!subpropNames.contains(property.getPropertyName())) {
        publishedClass.addProperty(property);
      }
    }
    return this;
  }

  @Override
  public ModelFactory.OngoingPropertyGeneration ftsExcludedProperties(Set<String> names) {
    publishedClass.addAllFTSExcludedProperties(names);
    return this;
  }

  @Override
  public ModelFactory.OngoingPropertyGeneration inheritFTSExclusionFromClasses(Set<String> names) {
    // Registers each class name on the published class one at a time.
    names.forEach(publishedClass::addInheritFTSExclusionFromClass);
    return this;
  }

  private ModelFactory.OngoingPropertyGeneration addAll(Collection<PublishedProperty<?>> properties) {
    // Adds properties in the collection's order; used by the engine import methods.
    properties.forEach(publishedClass::addProperty);
    return this;
  }
}
