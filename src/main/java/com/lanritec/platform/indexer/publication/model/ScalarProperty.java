/*
 * A scalar property adds one flag to the shared fields; it is true for a new property and kept by
 * makeCopy.
 */
package com.lanritec.platform.indexer.publication.model;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A property holding values (text, numbers, dates, lists of them), indexed for full text search;
 * its whole value is also indexed as one phrase unless told otherwise.
 */
public class ScalarProperty extends AbstractPublishedProperty<ScalarProperty> {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private boolean indexWholePhrase = true;

	public ScalarProperty(String propertyName) {
		super(propertyName);
	}

	public boolean isIndexWholePhrase() {
		return indexWholePhrase;
	}

	public ScalarProperty setIndexWholePhrase(boolean value) {
		indexWholePhrase = value;
		return this;
	}

	@Override
	public ScalarProperty makeCopy() {
		// copyInto leaves the phrase flag alone, so the copy is given it explicitly; otherwise
		// every copy would fall back to true.
		return copyInto(new ScalarProperty(getPropertyName())).setIndexWholePhrase(indexWholePhrase);
	}

	@Override
	public <R> R accept(PropertyVisitor<R> visitor) {
		return visitor.visitScalarProperty(this);
	}
}
