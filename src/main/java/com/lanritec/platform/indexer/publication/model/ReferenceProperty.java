/*
 * A reference property adds a retrieval type to the referring base; it is null until set and is
 * the one field that copyInto does not carry.
 */
package com.lanritec.platform.indexer.publication.model;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A page property whose page is another instance, found by the property's retrieval type (a
 * reference, a data page, ...): the instance is indexed on its own and referred to.
 */
public class ReferenceProperty extends ReferringProperty<ReferenceProperty> {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private String retrievalType;

	public ReferenceProperty(String propertyName, String pageClass) {
		super(propertyName, pageClass);
	}

	public String getRetrievalType() {
		return retrievalType;
	}

	public ReferenceProperty setRetrievalType(String value) {
		retrievalType = value;
		return this;
	}

	@Override
	public ReferenceProperty makeCopy() {
		// copyInto covers only the common fields, so the retrieval type is set on the copy
		// afterwards.
		return copyInto(new ReferenceProperty(getPropertyName(), getReferencedClassName())).setRetrievalType(retrievalType);
	}

	@Override
	public <R> R accept(PropertyVisitor<R> visitor) {
		return visitor.visitReferenceProperty(this);
	}
}
