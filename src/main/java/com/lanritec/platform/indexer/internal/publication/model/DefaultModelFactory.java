package com.lanritec.platform.indexer.internal.publication.model;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.engine.model.EntityType;
import com.lanritec.platform.indexer.infrastructure.facade.ClassInfoFacade;
import com.lanritec.platform.indexer.internal.infrastructure.facade.ClipboardPropertyListIterable;
import com.lanritec.platform.indexer.internal.publication.flow.transformation.behavior.ClassInfoBehavior;
import com.lanritec.platform.indexer.publication.model.ModelFactory;
import com.lanritec.platform.indexer.publication.model.ModelTroubleshooter;
import com.lanritec.platform.indexer.publication.model.PublishedClass;
import com.lanritec.platform.indexer.publication.model.PublishedProperty;
import com.lanritec.platform.search.TrackingIdHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

/**
 * Default model factory. A passive collection of classes and properties imported into an abstract model, either from
 * other models or direct mappings from the engine.
 *
 */
public class DefaultModelFactory implements ModelFactory {
  /**
   * RCS version information.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");
  /**
   * Repository for information about all the classes (and properties) imported or to be imported into the engine dictionary.
   */
  private final ClassInfoFacade classInfoFacade;
  /**
   * Logic related to identifying class info for publication.
   */
  private final ClassInfoBehavior classInfoBehavior;
  /**
   * Decoder of clipboard based property definitions in other models.
   */
  private final ClipboardDecoder clipboardDecoder;

  /**
   * Constructs the factory.
   *
   * @param classInfoFacade    the facade to the repository information for all classes
   * @param classInfoBehavior  the logic related to identifying class info for publication
   * @param clipboardDecoder   the decoder of clipboard based property instances
   */
  @Inject
  public DefaultModelFactory(ClassInfoFacade classInfoFacade, ClassInfoBehavior classInfoBehavior,
                             ClipboardDecoder clipboardDecoder) {
    this.classInfoFacade = classInfoFacade;
    this.classInfoBehavior = classInfoBehavior;
    this.clipboardDecoder = clipboardDecoder;
  }

  @Override
  public Optional<PublishedClass> importEngineClass(String className, TrackingIdHolder trackingIdHolder) {
    EngineClassDefinition.I definition = classInfoFacade.readClassDefinition(className);
    // A class unknown to the engine yields an empty result instead of an exception.
    if (null == definition) {
      return Optional.empty();
    }
    PublishedClass publishedClass = new PublishedClass(definition.getName());
    publishedClass.setLabel(classInfoBehavior.selectLabel(definition));
    publishedClass.setMetadataType(classInfoBehavior.selectMetadataType(definition));
    publishedClass.setEntityType(resolveEntityType(classInfoBehavior.determineAbstract(definition)));
    // Key properties are recorded only for concrete classes; abstract classes get no class keys.
    if (EntityType.ABSTRACT != publishedClass.getEntityType()) {
      for (Object keyName : definition.getKeyPropertyList()) {
        publishedClass.addClassKey(keyName.toString());
      }
    }
    return Optional.of(publishedClass);
  }

  @Override
  public PublishedProperty<?> importPropertyFromClipboard(ClipboardPage page) {
    return clipboardDecoder.decode(page);
  }

  @Override
  public Collection<PublishedProperty<?>> importPropertiesFromEngine(String className,
                                                                     ModelTroubleshooter troubleshooter) {
    return decodeProperties(classInfoFacade.readClassProperties(className), troubleshooter);
  }

  @Override
  public List<PublishedProperty<?>> importPropertiesFromEngine(String className,
                                                               Collection<String> propertyNames,
                                                               ModelTroubleshooter troubleshooter) {
    // An empty name list returns at once without querying the engine, and the result is immutable.
    if (propertyNames.isEmpty()) {
      return ImmutableList.of();
    }
    return decodeProperties(classInfoFacade.readClassProperties(className,
                                                                propertyNames),
                            troubleshooter);
  }

  @Override
  public List<PublishedProperty<?>> importPropertiesFromEngineInherited(String className,
                                                                        Collection<String> propertyNames,
                                                                        ModelTroubleshooter troubleshooter) {
    // Same early return as above, so no inherited lookup runs for an empty list.
    if (propertyNames.isEmpty()) {
      return ImmutableList.of();
    }
    return decodeProperties(classInfoFacade.readClassPropertiesInherited(className,
                                                                         propertyNames),
                            troubleshooter);
  }

  @Override
  public List<PublishedProperty<?>> importPropertyRecordsFromEngineInherited(String className,
                                                                             Collection<String> propertyInsIds,
                                                                             ModelTroubleshooter troubleshooter) {
    // No record lookup runs when there are no instance ids.
    if (propertyInsIds.isEmpty()) {
      return ImmutableList.of();
    }
    return decodeProperties(classInfoFacade.readClassPropertyRecordsInherited(className,
                                                                              propertyInsIds),
                            troubleshooter);
  }

  @Override
  public ModelFactory.OngoingPropertyGeneration forClass(PublishedClass publishedClass) {
    // Each call starts a new generation bound to this factory and the given class.
    return new DefaultOngoingPropertyGeneration(this, publishedClass);
  }

  /**
   * Decodes a list of pages containing serialized property structures.
   *
   * @param outputPage   the root page holding the list under the "pxResults" property
   * @param troubleshooter  helper recording input information for diagnostics; must be fresh
   * @return a list of published properties described in the given page; never {@code null}, but may be empty
   */
  private List<PublishedProperty<?>> decodeProperties(ClipboardPage outputPage, ModelTroubleshooter troubleshooter) {
    // The troubleshooter must be unused, so what it records describes only this import.
    Preconditions.checkArgument(troubleshooter.isFresh(), "A fresh model troubleshooter instance must be provided!");
    List<PublishedProperty<?>> properties = new ArrayList<>();
    // Each result page is decoded in list order and reported to the troubleshooter before being
    // collected, so the returned list keeps the engine's order.
    for (ClipboardPage page : ClipboardPropertyListIterable.of(outputPage, "pxResults")) {
      PublishedProperty<?> property = importPropertyFromClipboard(page);
      troubleshooter.reportImportedProperty(property);
      troubleshooter.reportRulesetConflict(property);
      properties.add(property);
    }
    return properties;
  }

  /**
   * Maps an abstract flag into an entity type enum.
   * @param isAbstract true if the entity type is abstract, false otherwise
   * @return an abstract or concrete entity type depending on the flag
   */
  private EntityType resolveEntityType(boolean isAbstract) {
    if (isAbstract) {
      return EntityType.ABSTRACT;
    } else {
      return EntityType.CONCRETE;
    }
  }
}
