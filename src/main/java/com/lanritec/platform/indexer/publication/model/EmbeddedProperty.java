/*
 * An embedded page property adds nothing to its base except its visitor dispatch and a copy
 * method.
 */
package com.lanritec.platform.indexer.publication.model;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A page property whose pages live inside the instance (retrieved manually): they are indexed as
 * part of it.
 */
public class EmbeddedProperty extends ReferringProperty<EmbeddedProperty> {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	public EmbeddedProperty(String propertyName, String pageClass) {
		super(propertyName, pageClass);
	}

	@Override
	public EmbeddedProperty makeCopy() {
		// The copy gets the same name and page class, and copyInto adds the label, type, ruleset,
		// definition class and import details.
		return copyInto(new EmbeddedProperty(getPropertyName(), getReferencedClassName()));
	}

	@Override
	public <R> R accept(PropertyVisitor<R> visitor) {
		return visitor.visitEmbeddedProperty(this);
	}
}
