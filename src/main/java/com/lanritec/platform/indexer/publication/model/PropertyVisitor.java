/*
 * One callback per property kind; each returns a result of the visitor's type R.
 */
package com.lanritec.platform.indexer.publication.model;

public interface PropertyVisitor<R>
{
	public R visitScalarProperty(ScalarProperty property);
	public R visitGeneratedProperty(GeneratedProperty property);
	public R visitEmbeddedProperty(EmbeddedProperty property);
	public R visitReferenceProperty(ReferenceProperty property);
}
