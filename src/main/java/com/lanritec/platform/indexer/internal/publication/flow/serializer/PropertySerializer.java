/*
 * Turns each property of a published class into its own clipboard page through the visitor
 * methods. A shared builder starts every page and each kind then completes it. Each serializer
 * carries the immutable set of class names on the current nesting path. When an embedded
 * property's class is in the model, a child serializer is spawned with that class added to the
 * path, so recursion stops at any class already on it.
 */
package com.lanritec.platform.indexer.internal.publication.flow.serializer;

import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.platform.clipboard.factory.LegacyPageAdapterFactory;
import com.lanritec.platform.indexer.publication.model.AbstractPublishedProperty;
import com.lanritec.platform.indexer.publication.model.EmbeddedProperty;
import com.lanritec.platform.indexer.publication.model.GeneratedProperty;
import com.lanritec.platform.indexer.publication.model.PropertyVisitor;
import com.lanritec.platform.indexer.publication.model.PublishedClass;
import com.lanritec.platform.indexer.publication.model.PublishedDataModel;
import com.lanritec.platform.indexer.publication.model.PublishedProperty;
import com.lanritec.platform.indexer.publication.model.ReferenceProperty;
import com.lanritec.platform.indexer.publication.model.ScalarProperty;

import java.util.Set;

/**
 * Writes one property of a published class as a property page of the class's pxResults: name,
 * label, type and mode, and what its kind adds (the generator of a generated property, the
 * whole-phrase flag of a scalar, the page class of a page property). An embedded property also
 * holds, nested in its own pxResults, the properties of its page class when the model publishes
 * that class, so the indexer can read embedded structures from the class page alone; a class
 * already being written further up is not nested again.
 */
class PropertySerializer implements PropertyVisitor<Object> {

  /**
   * Class of every property page created here, nested pages included.
   */
  static final String PROPERTY_PAGE_CLASS = "Embed-PublishedProperty";

  private final LegacyPageAdapterFactory pageFactory;
  private final PublishedDataModel model;
  /**
   * Class names from the top class down to the class now being written; used only to stop nesting
   * cycles.
   */
  private final Set<String> classPath;

  PropertySerializer(LegacyPageAdapterFactory pageFactory, PublishedClass publishedClass, PublishedDataModel model) {
    // A top-level serializer starts with a path that holds only its own class.
    this(pageFactory, publishedClass, model, ImmutableSet.of(publishedClass.getClassName()));
  }

  private PropertySerializer(LegacyPageAdapterFactory pageFactory, PublishedClass publishedClass,
      PublishedDataModel model, Set<String> classPath) {
    this.pageFactory = pageFactory;
    this.model = model;
    this.classPath = classPath;
  }

  @Override
  public Object visitScalarProperty(ScalarProperty property) {
    ClipboardPage page = createPropertyPage(property);
    // Stored as the text "true" or "false", like the other flags on these pages.
    page.putString("pyIndexWholePhrase", Boolean.toString(property.isIndexWholePhrase()));
    return page;
  }

  @Override
  public Object visitGeneratedProperty(GeneratedProperty property) {
    ClipboardPage page = createPropertyPage(property);
    page.putString("pyGeneratorName", property.getGeneratorName());
    return page;
  }

  @Override
  public Object visitEmbeddedProperty(EmbeddedProperty property) {
    ClipboardPage page = createPropertyPage(property);
    String pageClass = property.getReferencedClassName();
    page.putString("pyPageClass", pageClass);
    page.putString("pyIsEmbedded", "true");
    // Both conditions are needed: a class absent from the model has no properties to nest, and a
    // class already on the path would recurse without end. For example, writing A, which embeds B,
    // which embeds A back: A's path is {A}, B is nested with path {A, B}, and B's property
    // pointing back to A gets a page with its page class but no nested properties.
    if (model.hasClass(pageClass) && !classPath.contains(pageClass)) {
      PublishedClass embeddedClass = model.fetchClass(pageClass);
      // The child gets its own copy of the path, so sibling embedded properties never see each
      // other's classes.
      PropertySerializer nested = new PropertySerializer(pageFactory, embeddedClass, model,
          ImmutableSet.<String>builder().addAll(classPath).add(pageClass).build());
      ClipboardProperty nestedProperties = page.getProperty("pxResults");
      for (PublishedProperty<?> nestedProperty : embeddedClass.getProperties()) {
        // The child serializer writes each nested property by the same rules, one level down.
        ClipboardPage nestedPage = (ClipboardPage) nestedProperty.accept(nested);
        if (null != nestedPage) {
          nestedProperties.add(nestedPage);
        }
      }
    }
    return page;
  }

  @Override
  public Object visitReferenceProperty(ReferenceProperty property) {
    ClipboardPage page = createPropertyPage(property);
    page.putString("pyPageClass", property.getReferencedClassName());
    page.putString("pyIsEmbedded", "false");
    // The retrieval type is written only when set, so readers must treat a missing value as unset.
    if (null != property.getRetrievalType()) {
      page.putString("pyRetrievalType", property.getRetrievalType());
    }
    return page;
  }

  private ClipboardPage createPropertyPage(AbstractPublishedProperty<?> property) {
    ClipboardPage page = pageFactory.createPage(PROPERTY_PAGE_CLASS, null);
    page.putString("pyPropertyName", property.getPropertyName());
    // The label is optional, while name, type and mode are always written.
    if (null != property.getLabel()) {
      page.putString("pyLabel", property.getLabel());
    }
    page.putString("pyPropertyType", property.getType().getTypeName());
    page.putString("pyPropertyMode", property.getType().getModeName());
    return page;
  }
}
