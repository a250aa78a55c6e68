/*
 * Sets full-text-search (FTS) exclusion data on each published class in a model, using the
 * engine's class hierarchy. transform runs two passes in a fixed order. First, every class with an
 * empty inherit-from list records the first ancestor, in engine iteration order, whose published
 * class has a non-empty exclusion list. Second, each non-abstract class that lists its own name as
 * an inherit-from class and descends from Work- gets Work-'s excluded properties. Ancestry comes
 * from the injected ClassInfoFacade, and each lookup builds a fresh stream because a stream can be
 * consumed only once.
 */
package com.lanritec.platform.indexer.internal.publication.flow.transformation;

import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.model.EntityType;
import com.lanritec.platform.indexer.infrastructure.facade.ClassInfoFacade;
import com.lanritec.platform.indexer.publication.error.FlowTransformerException;
import com.lanritec.platform.indexer.publication.flow.FlowTransformer;
import com.lanritec.platform.indexer.publication.model.PublishedClass;
import com.lanritec.platform.indexer.publication.model.PublishedDataModel;

import java.util.Iterator;
import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Function;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.inject.Inject;

public class InheritFTSExclusionListTransformer implements FlowTransformer {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(InheritFTSExclusionListTransformer.class);

    /**
     * Supplies engine class definitions by name; when it returns null for a name, that class is
     * treated as having no ancestors.
     */
    private final ClassInfoFacade classInfoFacade;

    @Inject
    public InheritFTSExclusionListTransformer(ClassInfoFacade classInfoFacade) {
        this.classInfoFacade = classInfoFacade;
    }

    @Override
    public void transform(PublishedDataModel publishedDataModel) throws FlowTransformerException {
        applyInheritedFTSExclusionListOnClasses(publishedDataModel);
    }

    /**
     * The ancestor pass must run first, because the second pass filters on inherit-from lists that
     * the first pass may have just extended.
     */
    private void applyInheritedFTSExclusionListOnClasses(PublishedDataModel publishedDataModel) {
        addInheritFTSExclusionFromClassFromAncestors(publishedDataModel);
        addDefaultFTSExcludedPropertiesForWorkDescendants(publishedDataModel);
    }

    private void addDefaultFTSExcludedPropertiesForWorkDescendants(PublishedDataModel publishedDataModel) {
        // A class qualifies only if its own name is among its inherit-from classes, and abstract
        // classes are skipped even then.
        publishedDataModel.getPublishedClasses().stream()
                .filter(publishedClass -> publishedClass.getInheritFTSExclusionFromClasses().contains(publishedClass.getClassName()) &&
                                            EntityType.ABSTRACT != publishedClass.getEntityType())
                .forEach(publishedClass -> addFTSExcludedPropertiesForWorkDescendants(publishedDataModel, publishedClass));
    }

    private void addInheritFTSExclusionFromClassFromAncestors(PublishedDataModel publishedDataModel) {
        // Classes that already name a class to inherit from are left alone, so a repeated run does
        // not add a second ancestor to a class that got one the first time.
        publishedDataModel.getPublishedClasses().stream()
                .filter(publishedClass -> publishedClass.getInheritFTSExclusionFromClasses().isEmpty())
                .forEach(publishedClass -> applyFTSExclusionListFromAncestor(publishedDataModel, publishedClass));
    }

    private void addFTSExcludedPropertiesForWorkDescendants(PublishedDataModel publishedDataModel, PublishedClass publishedClass) {
        // Work- itself is skipped so its list is not copied into itself; any class whose ancestor
        // stream contains exactly the name Work- qualifies, at whatever depth it appears.
        if (!"Work-".equals(publishedClass.getClassName()) &&
                isWorkDescendant(getAncestors(publishedClass.getClassName()))) {

            if (oLog.isDebugEnabled()) {
                oLog.debug("[Model publication][%s][Track: '%s'] Adding FTS excluded properties from %s class to descendant class %s",
                        publishedDataModel.getAppName(), publishedDataModel.getTrackingId().orElse(" "),
                        "Work-", publishedClass.getClassName());
            }
            // Copies Work-'s whole exclusion list, as it stands at this point, into the descendant
            // class.
            publishedClass.addAllFTSExcludedProperties(publishedDataModel.fetchClass("Work-").getFTSExcludedProperties());

        }
    }

    private void applyFTSExclusionListFromAncestor(PublishedDataModel publishedDataModel, PublishedClass publishedClass){
        Stream<String> ancestorClasses = getAncestors(publishedClass.getClassName());
        // findFirst on this sequential, ordered stream returns the first match in the order the
        // engine iterator yields ancestors. Example: for ancestors B then C, where B is not
        // published and C is published with excluded properties, the result is C; if nothing
        // matches, nothing is recorded.
        Optional<String> nearestAncestorClassWithFTSProps =  ancestorClasses.filter(ancestorClass -> hasFTSExcludedProperties(publishedDataModel, ancestorClass))
                .findFirst();

        nearestAncestorClassWithFTSProps.ifPresent(ancestorClassName -> {

            if (oLog.isDebugEnabled()) {
                oLog.debug("[Model publication][%s][Track: '%s'] Found parent class %s with FTS properties list for class %s",
                        publishedDataModel.getAppName(), publishedDataModel.getTrackingId().orElse(" "),
                        ancestorClassName, publishedClass.getClassName());
            }
            publishedClass.addInheritFTSExclusionFromClass(ancestorClassName);
        });
    }

    /**
     * Ancestors absent from the published model count as having no excluded properties instead of
     * failing the lookup.
     */
    private Boolean hasFTSExcludedProperties(PublishedDataModel publishedDataModel, String ancestorClass) {
        return fetchPublishedClass(publishedDataModel, ancestorClass)
                .map(publishedClassAncestor -> !publishedClassAncestor.getFTSExcludedProperties().isEmpty())
                .orElse(false);
    }

    /**
     * Checks hasClass first so that a class known to the engine but not published yields an empty
     * Optional.
     */
    private Optional<PublishedClass> fetchPublishedClass(PublishedDataModel publishedDataModel, String className) {
        if (publishedDataModel.hasClass(className)) {
            return Optional.of(publishedDataModel.fetchClass(className));
        } else {
            return Optional.empty();
        }
    }

    /**
     * Consumes the stream it is given, so callers must pass a fresh one from getAncestors.
     */
    private boolean isWorkDescendant(Stream<String> ancestorClasses) {
        return ancestorClasses.anyMatch(ancestorClass -> "Work-".equals(ancestorClass));
    }


    Stream<String> getAncestors(String className) {
        // Maps each ancestor definition to its name; the lambda casts the engine's ancestor
        // iterator to the element type getRelated expects.
        return getRelated(className, classDef -> (Iterator<EngineClassDefinition.I>) classDef.getAncestorIter()).map(EngineClassDefinition.I::getName);
    }

    /**
     * Wraps the iterator from the given relation function in a lazy, sequential, ordered stream,
     * so findFirst and anyMatch stop as soon as they find a match.
     */
    private Stream<EngineClassDefinition.I> getRelated(String className, Function<EngineClassDefinition.I,
            Iterator<EngineClassDefinition.I>> relationTreeTransform) {
        EngineClassDefinition.I classDef = getClassDefinition(className);

        return null == classDef
                ? Stream.empty()
                : StreamSupport.stream(Spliterators.spliteratorUnknownSize(relationTreeTransform.apply(classDef), Spliterator.ORDERED), false);

    }

    private EngineClassDefinition.I getClassDefinition(String className) {
        return this.classInfoFacade.readClassDefinition(className);
    }

}
