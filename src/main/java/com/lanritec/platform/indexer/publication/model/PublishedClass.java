package com.lanritec.platform.indexer.publication.model;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.model.EntityType;
import com.lanritec.platform.indexer.publication.error.ModelBuildingException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * PublishedClass represents a "published class" object of the data model.
 * PublishedClass records its parent classes, keys and properties.<br/>
 *
 */
public class PublishedClass
		implements PropertyContainer<PublishedClass>
{
	private static final String VERSION =
			ModuleVersion.register("$Id: $")
	;
	/**
	 * Capacity hint only: addParent does not enforce this limit.
	 */
	private static final int MAX_POSSIBLE_PARENT_COUNT = 2;

	private String className;

	private String metadataType;

	private String label;

	private EntityType entityType;

	/**
	 * Parents keep insertion order; duplicates are rejected by addParent using equals.
	 */
	private List<PublishedClass> parents = new ArrayList<>(MAX_POSSIBLE_PARENT_COUNT);

	private Set<String> classKeys = new LinkedHashSet<>();

	/**
	 * Keyed by property name, so a second property with the same name replaces the first while
	 * keeping its original position in iteration order.
	 */
	private Map<String,PublishedProperty<?>> properties = new LinkedHashMap<>();

	private boolean unstructuredData = false;

	private Set<String> ftsExcludedProperties = new LinkedHashSet<>();

	private Set<String> inheritFTSExclusionFromClasses = new LinkedHashSet<>();

	private boolean purelyVirtualClass = false;

	/**
	 * Key properties that descendant classes handed up to this class, by name.
	 */
	private Map<String,PublishedProperty<?>> baseKeyProperties = new LinkedHashMap<>();

	/**
	 * @param className  unique name of this published class
	 */
	public PublishedClass(String className)
	{
		// The label starts equal to the class name until setLabel overrides it.
		this.className = className;
		// default label
		this.label = className;
	}

	public String getClassName() {
		return this.className;
	}

	public String getMetadataType() {
		return metadataType;
	}

	public Collection<PublishedClass> getParents() {
		return ImmutableList.copyOf(this.parents);
	}

	public PublishedClass setMetadataType(String metadataType) {
		this.metadataType = metadataType; return this;
	}

	public String
			getLabel() {
		return this.label;
	}

	public EntityType
			getEntityType() {
		return this.entityType;
	}

	public boolean isPurelyVirtualClass() {
		return purelyVirtualClass;
	}

	public boolean hasUnstructuredData() {
		return this.unstructuredData;
	}

	public PublishedClass setUnstructuredData(boolean unstructured) {
		this.unstructuredData = unstructured;
		return this;
	}

	public PublishedClass setPurelyVirtualClass(boolean isPlaydefVirtualClass) {
		this.purelyVirtualClass = isPlaydefVirtualClass;
		return this;
	}

	public PublishedClass setEntityType(EntityType type) {
		this.entityType = type;
		return this;
	}

	public PublishedClass
			setLabel(String value) {
		this.label = value; return this;
	}

	public PublishedClass
			addParent(PublishedClass parent)
	{
		Objects.requireNonNull
			(parent,"PublishedClass.addParent() received null argument");
		// Uses the full equals below, so a parent that differs in any field is added as a separate
		// entry.
		if (!parents.contains(parent)) {
			parents.add(parent); }
		return this;
	}

	public PublishedClass
			addClassKey(String keyName) {
		classKeys.add(keyName); return this;
	}

	@Override
	public String
			getName() {
		return this.className;
	}

	/** Adds the property, replacing any property of the same name **/
	@Override @SuppressWarnings({"unchecked","rawtypes"})
	public PublishedClass
			addProperty(PublishedProperty<?> property)
	{
		// This overwrites silently and never throws ModelBuildingException despite the interface
		// signature.
		properties.put
			(property.getPropertyName(),(PublishedProperty)property);
		return this;
	}

	@Override
	public PublishedClass replaceProperty
			(PublishedProperty<?> theProperty) throws ModelBuildingException
	{
		// Removing first moves the property to the end of the iteration order; a plain put would
		// keep its old position.
		return this.removeProperty(theProperty).addProperty(theProperty);
	}
	
	/**
	 * Removes the property of the same name from the properties of this class.
	 * @param theProperty the property to remove
	 */
	@Override
	public PublishedClass removeProperty
			(PublishedProperty<?> theProperty)
	{
		Objects.requireNonNull
			(theProperty,"PublishedClass.removeProperty() has an empty argument.");
		this.properties.remove(theProperty.getPropertyName());
		return this;
	}

	/**
	 * Removes the properties of the same names from the properties of this class.
	 * @param theProperties the properties to remove
	 */
	public PublishedClass removeProperties
			(Collection<PublishedProperty<?>> theProperties)
	{
		theProperties.forEach(this::removeProperty);
		return this;
	}

	/**
	 * @return a copy of the list of properties that pass the test, in the class's order
	 */
	public Collection<PublishedProperty<?>>
			filterProperties(Predicate<PublishedProperty<?>> test)
	{
		return this.properties.values().stream().filter(test).collect(Collectors.toList());
	}

	/**
	 * @return the properties of this class's own keys that the class itself holds, leaving out
	 * the key properties that descendants handed up to it
	 */
	public Collection<PublishedProperty<?>>
			immediateOwnBaseKeyProperties()
	{
		return this.classKeys.stream()
				.filter(key -> this.properties.containsKey(key) && !this.baseKeyProperties.containsKey(key))
				.map(this.properties::get)
				.collect(Collectors.toList());
	}

	/**
	 * Records a key property handed up by a descendant class; the class gets a copy of the
	 * property unless it holds one of that name already.
	 */
	public PublishedClass
			addBaseKeyProperty(PublishedProperty<?> property)
	{
		this.baseKeyProperties.putIfAbsent(property.getPropertyName(), property);
		if (!hasProperty(property.getPropertyName())) {
			addProperty(property.makeCopy());
		}
		return this;
	}

	/** Simple query method. */
	public boolean
			hasKey(String name) {
		return classKeys.contains(name);
	}

	@Override
	public boolean hasProperty(String name) {
		return this.properties.containsKey(name);
	}

	@SuppressWarnings
			("unchecked")
	@Override
	public <P extends PublishedProperty<P>>
                P fetchProperty(String name)
	{
		// The cast is unchecked, so a wrong type argument surfaces as ClassCastException at the
		// caller's use site, not here.
		P collector = (P)this.properties.get(name);
		if (null == collector) {
			// Absence is reported as an exception instead of null; use hasProperty first to test.
			throw new NoSuchElementException("No such published property: '"+name+"' in '"+className+'\'');
		}
		return collector;
	}
	
	/**
	 * @return immutably returns the list of classKeys of the class
	 */
	public Collection<String>
			getClassKeys() {
		return ImmutableList.copyOf(this.classKeys);
	}

	/**
	 * @return immutably returns the list of properties of the class
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <P extends PublishedProperty<P>>
                Collection<PublishedProperty<P>>
                getProperties()
	{
		// unchecked casts to fit the generic signature
		final Collection<PublishedProperty<P>> proxy =
                (Collection<PublishedProperty<P>>)
				(Collection<? extends PublishedProperty<?>>)
                ImmutableList.copyOf(this.properties.values())
		;
		return proxy;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <P extends PublishedProperty<P>>
				Iterable<P> filterProperties
					(Class<P> type)
	{
		// The filter is a live view over the map, so properties added later show up when the
		// result is iterated again.
		return
			(Iterable<P>)(Iterable<?>)Iterables.filter
					(properties.values(),s -> type.isAssignableFrom(s.getClass()))
		;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <P extends ReferringProperty<P>> Iterable<ReferringProperty<P>> filterReferringProperties()
	{
		// Also a live, lazily transformed view; each element is cast on access.
		return
			Iterables.transform
					(Iterables.filter
							(this.properties.values(),
							 it -> ReferringProperty.class.isAssignableFrom(it.getClass())
							),
					it -> (ReferringProperty<P>)it
			);
	}

	@Override
	public int propertyCount() {
		return this.properties.size();
	}

	@Override
	public int keyCount() {
		return this.classKeys.size();
	}

	/**
	 * Records a property excluded from the FTS
	 */
	public PublishedClass addFTSExcludedProperty
			(String propertyName)
	{
		this.ftsExcludedProperties.add(propertyName);
		return this;
	}

	/**
	 * Records all the input properties as excluded from the FTS
	 */
	public PublishedClass
			addAllFTSExcludedProperties
				(Collection<String> fullNames)
	{
		this.ftsExcludedProperties.addAll(fullNames);
		return this;
	}

	/**
	 * @return an immutable list of the properties excluded from the FTS
	 */
	public Collection<String>
			getFTSExcludedProperties() {
		// A snapshot copy; later additions to the class do not change the returned list.
		return ImmutableList.copyOf(this.ftsExcludedProperties);
	}

	/**
	 * Records a class from which the FTS exclusion is inherited
	 */
	public PublishedClass
			addInheritFTSExclusionFromClass(String className)
	{
		this.inheritFTSExclusionFromClasses.add(className);
		return this;
	}

	/**
	 * @return an immutable list of the classes from which the FTS exclusion is inherited
	 */
	public Collection<String>
			getInheritFTSExclusionFromClasses() {
		return ImmutableList.copyOf(this.inheritFTSExclusionFromClasses);
	}

	/**
	 * Equality covers every field including parents and properties, so two classes with the same
	 * name but different contents are not equal, and comparisons recurse into parent classes.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		PublishedClass that = (PublishedClass) o;
		return unstructuredData == that.unstructuredData &&
				purelyVirtualClass == that.purelyVirtualClass &&
				Objects.equals(className, that.className) &&
				Objects.equals(metadataType, that.metadataType) &&
				Objects.equals(label, that.label) &&
				entityType == that.entityType &&
				Objects.equals(parents, that.parents) &&
				Objects.equals(classKeys, that.classKeys) &&
				Objects.equals(properties, that.properties) &&
				Objects.equals(ftsExcludedProperties, that.ftsExcludedProperties) &&
				Objects.equals(inheritFTSExclusionFromClasses, that.inheritFTSExclusionFromClasses)
		;
	}

	/**
	 * Hash includes mutable fields; changing a class after putting it in a hash-based collection
	 * makes it unfindable there.
	 */
	@Override
	public int hashCode() {
		return
			Objects.hash
				(className, metadataType, label, entityType, parents, classKeys,
				 properties, unstructuredData, ftsExcludedProperties, inheritFTSExclusionFromClasses, purelyVirtualClass
				)
		;
	}

	@Override
	public String toString()
	{
		// Parent names are joined with no separator, e.g. parents A and B print as "AB".
		return "PublishedClass{"
			+className
			+", parents={"
			+parents.stream().map(PublishedClass::getClassName).collect(Collectors.joining())
			+"}}"
		;
	}
}
