package com.lanritec.platform.indexer.publication.model;

/**
 * A <b>PublishedProperty</b> is a data object which is accessed using a
 * property name and which either stores some information on the present
 * object context or refers to another PublishedClass.<br/>
 *
 */
public interface PublishedProperty<T extends PublishedProperty<T>>
{
	/** @return the property's name. **/
	String getPropertyName();

	/** @return the property's label. **/
	String getLabel();

	/**
	 * The property type is made up of a <i>type name</i> and a <i>type mode</i>.
	 *
	 * @return the property's type
	 */
	PublishedType getType();

	/**
	 * The setters return the self type T so calls on a concrete property can be chained.
	 */
	public T setLabel(String value);

	/** @return the ruleset of the property. **/
	String getRuleset();

	public T setRuleset(String value);

	/**
	 * @return the name of the class in which the property is defined.
	 * */
	String getDefintionClass();

	public T setDefinitionClass(String value);

	/** @return the import details of the property. **/
	String getImportDetails();

	public T setImportDetails(String value);

	/**
	 * @return a copy of this property
	 */
	T makeCopy();

	<R> R accept(PropertyVisitor<R> visitor);
}
