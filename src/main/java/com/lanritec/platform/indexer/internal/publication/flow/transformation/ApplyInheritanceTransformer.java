/*
 * Links each published class to its parent classes and redistributes properties along that
 * hierarchy. A per-call InheritanceResolution uses a class-info session to look up parent and
 * descendant codes, collecting classes in a sorted map. It first resolves every class with its
 * parents, importing from the engine any parent missing from the input. It then copies own base
 * key properties up to each direct parent and pushes down properties that no descendant has.
 * Finally the model's classes are replaced by the resolved set and locked.
 */
package com.lanritec.platform.indexer.internal.publication.flow.transformation;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.infrastructure.facade.ClassInfoFacade;
import com.lanritec.platform.indexer.infrastructure.facade.ClassInfoFacade.ClassInfoSession;
import com.lanritec.platform.indexer.publication.flow.FlowTransformer;
import com.lanritec.platform.indexer.publication.model.ModelFactory;
import com.lanritec.platform.indexer.publication.model.PublishedClass;
import com.lanritec.platform.indexer.publication.model.PublishedDataModel;
import com.lanritec.platform.indexer.publication.model.PublishedProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.inject.Inject;

public class ApplyInheritanceTransformer implements FlowTransformer {

  private static final String VERSION = ModuleVersion.register("$Id: $");
  private static final int IMPORTED_CLASS_INITIAL_SIZE = 128;

  static final LogHelper LOG = new LogHelper(ApplyInheritanceTransformer.class);

  final ModelFactory modelFactory;
  private final ClassInfoFacade classInfoFacade;

  @Inject
  public ApplyInheritanceTransformer(ModelFactory modelFactory, ClassInfoFacade classInfoFacade) {
    this.modelFactory = modelFactory;
    this.classInfoFacade = classInfoFacade;
  }

  @Override
  public void transform(PublishedDataModel publishedDataModel) {
    // The steps must run in this order: key properties can only move once parents are linked, and
    // moveProperties looks descendants up in the map filled by createClassHierarchy.
    ApplyInheritanceTransformer.InheritanceResolution resolution = new ApplyInheritanceTransformer.InheritanceResolution(publishedDataModel, classInfoFacade.newSession());
    resolution.createClassHierarchy(publishedDataModel.getPublishedClasses());
    resolution.moveKeyProperties();
    // getPublishedClasses still returns the input classes here because replaceClasses runs
    // afterwards, so properties are pushed down only among the original classes.
    resolution.moveProperties(publishedDataModel.getPublishedClasses());
    publishedDataModel.replaceClasses(resolution.getResolvedClasses());
    publishedDataModel.lockClasses(new InheritanceLock());
  }

  private final class InheritanceResolution {

    final PublishedDataModel publishedDataModel;
    final ClassInfoSession classSezzion;

    /**
     * Keyed by class name; the TreeMap makes the resolved classes come out in class-name order,
     * and a name already present marks a class as done.
     */
    final SortedMap<String, PublishedClass> resolvedClasses = new TreeMap<>();

    public InheritanceResolution(PublishedDataModel publishedDataModel, ClassInfoSession classInfoSession) {
      this.publishedDataModel = publishedDataModel;
      this.classSezzion = classInfoSession;
    }

    void createClassHierarchy(Collection<PublishedClass> originalClasses) {
      for (PublishedClass publishedClass : originalClasses) {
        processSingleClass(publishedClass);
      }
    }

    /**
     * Parents are resolved before the class itself is stored, so provideParentClasses finds them
     * in the map; the early return stops a class shared by several children from being processed
     * twice.
     */
    private void processSingleClass(PublishedClass publishedClass) {
      String className = publishedClass.getClassName();
      if (resolvedClasses.containsKey(className)) {
        return;
      }

      createParentClasses(className);

      List<PublishedClass> parentPublishedClasses = provideParentClasses(className);
      for (PublishedClass parent : parentPublishedClasses) {
        publishedClass.addParent(parent);
      }
      resolvedClasses.put(className, publishedClass);
    }

    /**
     * For each parent code not yet resolved, prefers the matching class from the input model and
     * processes it recursively, so its own parents are linked too; otherwise it imports the class
     * from the engine.
     */
    private void createParentClasses(String classCode) {
      Iterator<String> parents = classSezzion.findParentCodes(classCode).iterator();

      while (parents.hasNext()) {

        String parentClassName = parents.next();

        if (!resolvedClasses.containsKey(parentClassName)) {
          Optional<PublishedClass> inputParent = publishedDataModel.getPublishedClasses().stream()
              .filter(pc -> parentClassName.equals(pc.getClassName()))
              .findFirst();
          if (inputParent.isPresent()) {
            processSingleClass(inputParent.get());
            // The recursive call has already stored the input parent, so the engine import below
            // is skipped for it.
            continue;
          }
          Optional<PublishedClass> generatedParent = modelFactory.importEngineClass(parentClassName, publishedDataModel);
          // An engine-imported parent is stored as is, without its own parents being linked; when
          // the import finds nothing, the parent is left out and provideParentClasses drops it
          // through the null filter.
          if (generatedParent.isPresent()) {
            PublishedClass generatedClassInfo = generatedParent.get();
            resolvedClasses.put(parentClassName, generatedClassInfo);
            if (LOG.isDebugEnabled()) {
              LOG.debug("[Model publication][%s][Track: '%s'] Class '%s' is a parent of '%s', but is missing from the input data model, importing from engine",
                  publishedDataModel.getAppName(), publishedDataModel.getTrackingId().orElse(""), parentClassName, classCode);
            }
          }
        }
      }
    }

    /**
     * Maps parent codes to resolved classes in the session's order, dropping codes that could not
     * be resolved.
     */
    private List<PublishedClass> provideParentClasses(String classCode) {
      return classSezzion.findParentCodes(classCode).stream()
          .map(resolvedClasses::get)
          .filter(Objects::nonNull)
          .collect(Collectors.toList());
    }

    /**
     * Copies each class's immediate own base key properties to every direct parent, so a parent's
     * keys include those of its children.
     */
    void moveKeyProperties() {
      for (PublishedClass publishedClass : resolvedClasses.values()) {
        publishedClass.immediateOwnBaseKeyProperties().forEach(pp -> publishedClass.getParents().forEach(parent -> parent.addBaseKeyProperty(pp)));
      }
    }

    /**
     * For each original class with original descendants, a property that no descendant has is
     * copied into every descendant and then removed from the class. For example, if A has x and y
     * and its descendants B (which has y) and C are both in the input, x is copied to B and C and
     * removed from A, while y stays on A.
     */
    void moveProperties(Collection<PublishedClass> originalClasses) {

      Set<String> originalClassCodes = originalClasses.stream().map(PublishedClass::getClassName).collect(Collectors.toSet());

      for (PublishedClass publishedClass : originalClasses) {
        List<String> descendantCodes = classSezzion.findDescendantCodes(publishedClass.getClassName());
        // After this filter every remaining code belongs to an original class, which
        // createClassHierarchy stored, so the map lookup below finds a class for each code.
        descendantCodes.retainAll(originalClassCodes); //In case of NO-NEXT-LAYER we may have references from outside

        if (descendantCodes.isEmpty()) {
          continue;
        }

        // Collecting into a set means a class reached through more than one code is counted once.
        Collection<PublishedClass> descendantModels = descendantCodes.stream().map(resolvedClasses::get).collect(Collectors.toSet());

        Collection<PublishedProperty<?>> foundProperties = new ArrayList<>();
        publishedClass.filterProperties(pp -> descendantModels.stream().allMatch(cc -> !cc.hasProperty(pp.getPropertyName())))
            .forEach(pp -> {
              // Each descendant receives its own copy, so the descendants do not share one
              // property instance.
              descendantModels.forEach(model -> model.addProperty(pp.makeCopy()));
              foundProperties.add(pp);
            });

        // Removal waits until filtering is complete, so the class's properties are not changed
        // while they are being filtered.
        publishedClass.removeProperties(foundProperties);
      }
    }

    Collection<PublishedClass> getResolvedClasses() {
      return resolvedClasses.values();
    }
  }
}
