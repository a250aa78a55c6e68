/*
 * Base of the published property kinds: it holds the fields they share and returns the concrete
 * type from each setter so calls chain, as in new ScalarProperty(name).setLabel(l).setRuleset(r).
 * Subclasses make copies by constructing a fresh instance with the final fields and passing it to
 * copyInto for the rest.
 */
package com.lanritec.platform.indexer.publication.model;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Objects;

/**
 * What every published property holds: its name, label and type, and where it was defined (the
 * class and ruleset of its rule, and a description of the import).
 *
 * @param <T> the kind of property, which the setters return
 */
public abstract class AbstractPublishedProperty<T extends AbstractPublishedProperty<T>> implements PublishedProperty<T> {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final String propertyName;
	private String label;
	/**
	 * Every property starts as TEXT until setType says otherwise; setType keeps it non-null.
	 */
	private PublishedType type = PublishedType.TEXT;
	private String ruleset;
	private String definitionClass;
	private String importDetails;

	protected AbstractPublishedProperty(String propertyName) {
		this.propertyName = Objects.requireNonNull(propertyName);
	}

	@SuppressWarnings("unchecked")
	protected T self() {
		// Unchecked, but it holds as long as each subclass names itself as T, as EmbeddedProperty
		// and the others do.
		return (T) this;
	}

	/**
	 * Copies the common parts of this property into a copy.
	 */
	protected T copyInto(T copy) {
		// The property name is final and was already set by the copy's constructor, so only the
		// mutable fields move across; subclass fields are left to the subclass.
		AbstractPublishedProperty<T> target = copy;
		target.label = label;
		target.type = type;
		target.ruleset = ruleset;
		target.definitionClass = definitionClass;
		target.importDetails = importDetails;
		return copy;
	}

	@Override
	public String getPropertyName() {
		return propertyName;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public T setLabel(String value) {
		label = value;
		return self();
	}

	@Override
	public PublishedType getType() {
		return type;
	}

	public T setType(PublishedType value) {
		type = Objects.requireNonNull(value);
		return self();
	}

	@Override
	public String getRuleset() {
		return ruleset;
	}

	@Override
	public T setRuleset(String value) {
		ruleset = value;
		return self();
	}

	@Override
	public String getDefintionClass() {
		return definitionClass;
	}

	@Override
	public T setDefinitionClass(String value) {
		definitionClass = value;
		return self();
	}

	@Override
	public String getImportDetails() {
		return importDetails;
	}

	@Override
	public T setImportDetails(String value) {
		importDetails = value;
		return self();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{" + propertyName + ": " + type + "}";
	}
}
