/*
 * Shared base of the embedded and reference properties, holding the class of the page they hold,
 * which is fixed and never null.
 */
package com.lanritec.platform.indexer.publication.model;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Objects;

/**
 * A page property: it refers to the class of the page(s) it holds.
 *
 * @param <T> the kind of property, which the setters return
 */
public abstract class ReferringProperty<T extends ReferringProperty<T>> extends AbstractPublishedProperty<T> {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final String referencedClassName;

	protected ReferringProperty(String propertyName, String referencedClassName) {
		super(propertyName);
		// Set only here and final, so subclasses pass it to their copy's constructor in makeCopy.
		this.referencedClassName = Objects.requireNonNull(referencedClassName);
	}

	public String getReferencedClassName() {
		return referencedClassName;
	}
}
