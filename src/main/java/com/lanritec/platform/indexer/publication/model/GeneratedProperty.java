/*
 * A generated property fixes its type and generator name at construction, and copies keep both.
 */
package com.lanritec.platform.indexer.publication.model;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Objects;

/**
 * A property no rule defines: its value is computed at indexing time by the named generator
 * (the instance name of a case, say).
 */
public class GeneratedProperty extends AbstractPublishedProperty<GeneratedProperty> {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final String generatorName;

	public GeneratedProperty(String propertyName, PublishedType type, String generatorName) {
		super(propertyName);
		this.generatorName = Objects.requireNonNull(generatorName);
		// Goes through setType, so a null type fails here with NullPointerException, as a null
		// generator name does a line above.
		setType(type);
	}

	public String getGeneratorName() {
		return generatorName;
	}

	@Override
	public GeneratedProperty makeCopy() {
		// Passing getType() to the constructor and then calling copyInto sets the type twice, to
		// the same value.
		return copyInto(new GeneratedProperty(getPropertyName(), getType(), generatorName));
	}

	@Override
	public <R> R accept(PropertyVisitor<R> visitor) {
		return visitor.visitGeneratedProperty(this);
	}
}
