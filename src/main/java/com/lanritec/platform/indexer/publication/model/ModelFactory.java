package com.lanritec.platform.indexer.publication.model;

import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.search.TrackingIdHolder;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * A <b>ModelFactory</b> builds the {@link PublishedProperty} and
 * {@link PublishedClass} objects that compose the {@link PublishedDataModel}
 * of a given application, importing them from the engine or from clipboard pages.
 * 
 */
public interface ModelFactory
{
	/**
	 * Plain version tag on the interface; unlike the classes, it is not registered with
	 * ModuleVersion.
	 */
	static final String VERSION =
			"$Id:$"
	;

	/**
	 * Fluent builder adding properties to a given published class.
	 */
	interface OngoingPropertyGeneration
	{
		/**
		 * Same unregistered version tag, kept for the nested builder interface.
		 */
		static final String VERSION =
			"$Id:$"
		;
		/** sets the property key **/
		OngoingPropertyGeneration key(String key);
		/** adds properties from the given clipboard page **/
		OngoingPropertyGeneration fromClipboardPage(ClipboardPage page);
		/** adds the properties of the given names from the given clipboard page **/
		OngoingPropertyGeneration fromClipboardPage
				(ClipboardPage page,Set<String> keys)
		;
		/** imports the properties of the class from the engine **/
		OngoingPropertyGeneration propertiesFromEngine(ModelTroubleshooter engine);
		/**
		 * imports the properties of the given names from the engine
		 * */
		OngoingPropertyGeneration propertiesFromEngine
			(Collection<String> names,ModelTroubleshooter engine)
		;
		/**
		 * imports the properties of the given names from the engine, including inherited ones
		 * */
		OngoingPropertyGeneration propertiesFromEngineInherited
				(Collection<String> names,ModelTroubleshooter engine)
		;
		/**
		 * imports one property from the engine
		 * @param name the full name of the property to import
		 * @param engine troubleshooter to report the import to
		 * @return this object, for chaining
		 * */
		OngoingPropertyGeneration propertyFromEngine
				(String name,ModelTroubleshooter engine)
		;
		/**
		 * Adds the key from the given clipboard page.
		 * @return this object, for chaining
		 **/
		OngoingPropertyGeneration keyFromClipboardPage(ClipboardPage page);

		/**
		 * @param name the name of the property to generate
		 * @param type the type to assign to the property
		 * @return this OngoingPropertyGeneration for possible chaining.
		 */
		OngoingPropertyGeneration scalarProperty(String name, PublishedType type);

		/**
		 * @param name the name of the property to generate
		 * @param type the type to assign to the property
		 * @param itemClass the embedded class for the property
		 * @return this OngoingPropertyGeneration for possible chaining.
		 */
		OngoingPropertyGeneration embeddedProperty(String name, PublishedType type, String itemClass);
		/**
		 * @param name the name of the property to generate
		 * @param type the type to assign to the property
		 * @param itemClass the referred class for the property
		 * @return this OngoingPropertyGeneration for possible chaining.
		 * **/
		OngoingPropertyGeneration referenceProperty(String name, PublishedType type, String itemClass);

		/**
		 * @param name the name of the property to generate
		 * @param type the type to assign to the property
		 * @param itemClass the item class of the property
		 * @return this OngoingPropertyGeneration for possible chaining.
		 */
		OngoingPropertyGeneration generatedProperty(String name, PublishedType type, String itemClass);

		/** imports some record properties from the engine
		 * 
		 * @param recordNames names of the record properties to import,
		 * @param subpropNames names of the record properties to leave out (the caller's unwanted properties),
		 * @param engine troubleshooter to report the import to.
		 */
		OngoingPropertyGeneration propertyRecordsFromEngineInherited
			(Collection<String> recordNames,Set<String> subpropNames,ModelTroubleshooter engine);
		
		/**
		 * Records the properties excluded from the FTS
		 */
		OngoingPropertyGeneration ftsExcludedProperties(Set<String> names);
		
		/**
		 * Records the classes from which the FTS exclusion is inherited
		 */
		OngoingPropertyGeneration inheritFTSExclusionFromClasses(Set<String> names);
	}

	/**
	 * Imports the engine class of the input name, or nothing if no such class
	 * exists in the engine.
	 * 
	 * @param name a well-formed engine class name
	 * @param worker holder of the tracking id
	 * @return the new class brought in if it exists in the engine, empty otherwise
	 */
	Optional<PublishedClass> importEngineClass
			(String name,TrackingIdHolder worker)
	;

	/**
	 * Imports a property from a clipboard page.
	 * 
	 * @param probed a named clipboard page
	 * @return the new brought in property
	 */
	PublishedProperty<?> importPropertyFromClipboard
			(ClipboardPage probed)
	;

	/**
	 * Imports the properties of <tt>className</tt> from the engine.
	 * 
	 * @param className well-formed engine data class name
	 * @param troubleshooter the troubleshooter object to report issues to the business
	 */
	Collection<PublishedProperty<?>> importPropertiesFromEngine
			(String className,ModelTroubleshooter troubleshooter)
	;
	
	/**
	 * Imports the properties from className of the names in propertyNames
	 * @param className the name of the class to search the property names for
	 * @param propertyNames names of properties to import from className
	 * @param troubleshooter the troubleshooter object to report issues to the business
	 */
	List<PublishedProperty<?>> importPropertiesFromEngine
		(String className,Collection<String> propertyNames,ModelTroubleshooter troubleshooter)
	;
	
	/**
	 * Imports the properties from className of the names in propertyNames, including inherited ones
	 * @param className the name of the class to search the property names for
	 * @param propertyNames names of properties to import from className
	 * @param troubleshooter the troubleshooter object to report issues to the business
	 */
	List<PublishedProperty<?>> importPropertiesFromEngineInherited
			(String className,Collection<String> propertyNames,ModelTroubleshooter troubleshooter) 
	;
	
	/**
	 * Imports record properties (page-list or page-group) of a class from the engine.
	 * @param className name of the data class
	 * @param recordNames names of page-list or page-group properties to import
	 * @param troubleshooter the troubleshooter object to report issues to the business
	 */
	List<PublishedProperty<?>> importPropertyRecordsFromEngineInherited
			(String className,Collection<String> recordNames,ModelTroubleshooter troubleshooter)
	;
	
	/**
	 * Imports a single property from the engine.
	 * If several properties are imported, only the last one is returned.
	 * @param className name of an existing class in the engine
	 * @param propertyName full name of a property in that class
	 * @param troubleshooter the troubleshooter object to report issues to the business
	 * @return the imported property, or nothing
	 * */
	default Optional<PublishedProperty<?>> importPropertyFromEngine
			(String className,String propertyName,ModelTroubleshooter troubleshooter)
	{
		// The single name is wrapped in an immutable set so the list-returning overload does the
		// lookup and reporting to the troubleshooter.
		List<PublishedProperty<?>> collector =
				importPropertiesFromEngine
				(className,ImmutableSet.of(propertyName),troubleshooter)
		;
		// When several properties come back for the one requested name, the last one imported
		// wins; a maintainer must keep this tie-break in mind before reordering the import.
		if (collector.size() > 1)
		{	// return the last property imported
			return Optional.of(collector.get(collector.size() - 1)); }
		// An empty result means the engine had no property of that name, which the caller sees as
		// an empty Optional rather than an exception.
		if (collector.isEmpty()) {
			return Optional.empty(); }
		// Exactly one element remains at this point, so the first element is also the only one.
		return Optional.of(collector.iterator().next());
	}

	/**
	 * Starts the property generation for the given class.
	 * 
	 * @param targetted the class to focus on
	 * @return a proper OngoingPropertyGeneration for further refining the property details
	 */
	OngoingPropertyGeneration forClass(PublishedClass targetted);
}
