package com.lanritec.platform.indexer.infrastructure.facade;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Provides access to class information as required by the model.
 */
public interface ClassInfoFacade {

    /**
     * Returns an opaque view of
     * class metadata for use within a group of related operations.
     * @return A session to use for reading class metadata.
     */
    ClassInfoSession newSession();

    /**
     * 
     * @param className Fully qualified class name
     * @return Class definition, possibly null
     */
    EngineClassDefinition.I readClassDefinition(String className);

    /**
     * Obtains a collection of immediate parents of the class.
     * @param className Fully qualified class name of the child class.
     * @return Collection of parent class names.
     */
    default Collection<String> readClassParents(String className) {
        // A missing definition yields an empty immutable list rather than null, so callers can
        // iterate without checking.
        var definition = readClassDefinition(className);

        if (null == definition) {
            return ImmutableList.of();
        }

        // There are at most two parents, the directed one and the pattern one, so the list is
        // sized for two.
        List<String> parentNames = new ArrayList<>(2);

        // Add directed parent
        var parent = definition.getDirectedParent();

        if (null != parent) {
            parentNames.add(parent.getName());
        }

        // Add pattern parent
        parent = definition.getPatternParent();

        if (null != parent) {
            parentNames.add(parent.getName());
        }

        // The directed parent comes first when both are present; a class with neither gives an
        // empty, mutable list.
        return parentNames;
    }

    /**
     * Returns property information from the given class.
     *
     * @param className Class name
     * @return Clipboard page collection of the properties
     */
    ClipboardPage readClassProperties(String className);

    ClipboardPage readClassProperties(String className, Collection<String> sessionClasses);

    ClipboardPage readClassPropertiesInherited(String className, Collection<String> sessionClasses);

    ClipboardPage readClassPropertyRecordsInherited(String className, Collection<String> sessionClasses);

    ClipboardPage findAllPropertyClasses(Collection<String> strings, Collection<String> sessionClasses);

    /**
     * Checks the class against a set of ancestor names and returns a collection of names rather
     * than a boolean.
     */
    Collection<String> isDescendantOf(String className, Set<String> ancestorNames);

    List<String> getKeyProperties(String className);

    /**
     * The result includes the given class itself as well as its ancestors.
     */
    List<String> findAllAncestorsInclusive(String classNames);

    /**
     * Only descendants defined in the given rulesets are returned.
     */
    Iterable<String> findAllDescendants(Collection<String> classNames, Collection<String> applicableRulesets);

    /**
     * Same as findAllDescendants, but each class is paired with the ruleset it was found in.
     */
    Iterable<ClassWithRuleset> findAllDescendantsWithRulesets(Collection<String> classNames, Collection<String> applicableRulesets);

    Iterable<String> findAllDescendants(String parentClassName);

    boolean shouldIndex(String className);

    boolean isExternal(String className);

    String fetchClassGroup(String className);

    /**
     * Opaque view of class metadata for use within a group of related operations.
     */
    interface ClassInfoSession {

        EngineClassDefinition.I readClassDefinition(String className);

        Collection<String> readClassParents(String className);

        String findActualPropertyClass(String className, String Name);

        ClipboardPage readClassProperties(String className);

        ClipboardPage readClassProperties(String className, Collection<String> sessionClasses);
        /**
         * @return the names of the immediate parents of the class, in a list the caller may change
         */
        List<String> findParentCodes(String className);
        /**
         * @return the names of all descendants of the class, without the class itself, in a list
         * the caller may change
         */
        List<String> findDescendantCodes(String className);

        /**
         * Reports whether the session can still be used to read class metadata.
         */
        boolean isValid();
    }
}
