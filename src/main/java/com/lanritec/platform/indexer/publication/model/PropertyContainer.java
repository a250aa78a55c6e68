package com.lanritec.platform.indexer.publication.model;

import com.lanritec.platform.indexer.publication.error.ModelBuildingException;

import java.util.Collection;
import java.util.Set;
import java.util.function.Consumer;

/**
 * A <b>PropertyContainer</b> is any object that can be seen as a container for {@link PublishedProperty PublishedProperties}.
 * 
 *
 */
public interface PropertyContainer<T extends PropertyContainer<T>>
{
	/**
	 * Plain version tag, not registered with ModuleVersion.
	 */
	static final String VERSION =
			"$Id:$"
	;

	/** @return the property container's name. **/
	String getName();


	/**
	 * @param propertyName a full property name
	 * 
	 * @return true if property is in this container, false otherwise.
	 */
	boolean hasProperty(String propertyName);

	/** Adds a property to this container.
	 * 
	 * @param property the property to add
	 */
	T addProperty
		(PublishedProperty<?> property) throws ModelBuildingException
	;

	/**
	 * Replaces an existing property of the same name as the argument.
	 * 
	 * @param theProperty the new property
	 */
	T replaceProperty
			(PublishedProperty<?> theProperty) throws ModelBuildingException
	;
	
	/**
	 * Removes a particular property from this container.<br/>
	 *
	 * 
	 * @param property the property to remove
	 */
	T removeProperty
			(PublishedProperty<?> property)
	;

	<P extends PublishedProperty<P>> Collection<PublishedProperty<P>> getProperties();

	<P extends PublishedProperty<P>> PublishedProperty<P> fetchProperty(String propertyName);
	/**
	 * @return number of properties in the container
	 */
	int propertyCount();
	/**
	 * @return number of keys in the container
	 */
	int keyCount();

	/**
	 * Finds all properties of a given type.
	 * @param type a PublishedProperty type, typically an interface or more rarely a class.
	 * @return every property of the container which implements or extends
	 * the input type, in order of entry.
	 */
	<P extends PublishedProperty<P>> Iterable<P> filterProperties
			(Class<P> type)
	;
	
	/**
	 * Finds all properties which are referring properties
	 * @return iterable of ReferringProperty
	 */
	<P extends ReferringProperty<P>> Iterable<ReferringProperty<P>> filterReferringProperties();
	
	/**
	 * Does the required action with found property but with only matching types
	 * @param propertyName field to find
	 * @param propertyType expected type (class)
	 * @param action operation to execute on the found property
	 */
	default <P extends PublishedProperty<P>> void forProperty
			(String propertyName,Class<P> propertyType,Consumer<P> action)
	{
		// Nothing happens when the name is absent, so fetchProperty's NoSuchElementException is
		// never reached from here.
		if (hasProperty(propertyName)) {
			@SuppressWarnings("unchecked")
			PublishedProperty<?> found = fetchProperty(propertyName);
			// A property of a different type is silently skipped instead of failing the cast.
			if (propertyType.isAssignableFrom(found.getClass())) {
				action.accept(propertyType.cast(found));
			}
		}
	}
	
	/**
	 * Removes all named properties that belong to the container
	 * @param properties properties to remove from the container 
	 * @param reviser in that lambda do what you need with the properties
	 * @return this object
	 */
	@SuppressWarnings("unchecked")
	default T
			removeMatchingProperties
			(Set<String> properties,Consumer<String> reviser) 
	{
		// Names not held by this container are ignored, and the reviser is called only for names
		// that are removed.
		for (String name:properties) {
			if (hasProperty(name)) {
				// The reviser runs before removal, so it can still fetch the property by name.
				reviser.accept(name);
				removeProperty(fetchProperty(name));
			} }
		return (T)this;
	}
	
	@SuppressWarnings("unchecked")
	default T
			removeMatchingProperties(Set<String> properties) {
		// Convenience overload with a reviser that does nothing.
		return removeMatchingProperties(properties,x -> {});
	}
}
