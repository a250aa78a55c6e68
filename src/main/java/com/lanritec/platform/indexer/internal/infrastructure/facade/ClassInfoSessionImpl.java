/*
 * Caches class metadata for the life of one session. Class definitions, parents and descendants
 * are fetched through the facade the first time a class name is asked for, and answered from maps
 * after that. Parent and descendant lists are copied on the way out. Property pages always go to
 * the facade, and a property's owning class is looked up in the session's dictionary.
 */
package com.lanritec.platform.indexer.internal.infrastructure.facade;

import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.PropertyInfo;
import com.lanritec.platform.indexer.infrastructure.facade.ClassInfoFacade;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.HashMap;
import java.util.Map;

/**
 * Class metadata for one group of related operations: class definitions and parents are read once
 * through the facade and kept for the life of the session, property pages are read each time, and
 * property owners come from the dictionary the session was opened with.
 */
class ClassInfoSessionImpl implements ClassInfoFacade.ClassInfoSession {

  private final ClassInfoFacade facade;
  private final Dictionary dictionary;
  private final PRThreadFacadeImpl threadFacade;

  /**
   * Plain HashMaps holding one entry per class name asked for; nothing is evicted during the
   * session.
   */
  private final Map<String, EngineClassDefinition.I> definitions = new HashMap<>();
  private final Map<String, Collection<String>> parents = new HashMap<>();
  private final Map<String, List<String>> descendants = new HashMap<>();

  ClassInfoSessionImpl(ClassInfoFacade facade, Dictionary dictionary, PRThreadFacadeImpl threadFacade) {
    this.facade = facade;
    this.dictionary = dictionary;
    this.threadFacade = threadFacade;
  }

  @Override
  public EngineClassDefinition.I readClassDefinition(String className) {
    // HashMap.computeIfAbsent stores nothing when the facade returns null, so a missing definition
    // is read again on every call.
    return definitions.computeIfAbsent(className, facade::readClassDefinition);
  }

  @Override
  public Collection<String> readClassParents(String className) {
    return parents.computeIfAbsent(className, facade::readClassParents);
  }

  /**
   * The class that defines the property as seen from the given class (the class itself or the
   * ancestor it inherits the property from); null when the property is not known there.
   */
  @Override
  public String findActualPropertyClass(String className, String name) {
    ClassInfo classInfo = dictionary.getClassInfo(className);
    PropertyInfo propertyInfo = classInfo == null ? null : classInfo.getPropertyInfo(name);
    // Null when the class, the property or its owner is unknown. For an inherited property, the
    // ancestor's name is returned.
    return propertyInfo == null || propertyInfo.getOwner() == null ? null : propertyInfo.getOwner().getClassName();
  }

  @Override
  public List<String> findParentCodes(String className) {
    return new ArrayList<>(readClassParents(className));
  }

  /**
   * Descendants are read once per class and kept for the life of the session.
   */
  @Override
  public List<String> findDescendantCodes(String className) {
    List<String> found = descendants.computeIfAbsent(className, name -> {
      List<String> names = Lists.newArrayList(facade.findAllDescendants(name));
      // Removes the first occurrence of the class itself, so that if the facade's result includes
      // the class, the stored list does not.
      names.remove(name);
      return names;
    });
    // Copied so that a caller's changes never reach the cached list.
    return new ArrayList<>(found);
  }

  @Override
  public ClipboardPage readClassProperties(String className) {
    return facade.readClassProperties(className);
  }

  @Override
  public ClipboardPage readClassProperties(String className, Collection<String> sessionClasses) {
    return facade.readClassProperties(className, sessionClasses);
  }

  /**
   * A session opened without a thread or dictionary cannot read class metadata.
   */
  @Override
  public boolean isValid() {
    // All three must be present; a missing thread facade makes the session invalid as well.
    return dictionary != null && threadFacade != null && threadFacade.getThread() != null;
  }
}
