/*
 * Declares what every property reference pool offers: it stores entries by reference string and
 * returns them as PropertyReferenceImpl. It can prune one key or drain them all, and it reports
 * size, hits, misses, memory and reference counts.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.priv.factory.SequencedEntry;

import java.util.Collection;
import java.util.Set;

/**
 *
 *  The operations that all Property Reference Pools must be capable of.
 *
 */
public interface IPropertyReferencePool<K, V extends SequencedEntry>
{
	public boolean keepingSecondClassCitizens();
	/**
	 * This overload also records whether the name is a literal reference.
	 */
	public void putObject(String aReferenceName, V value, boolean aIsLiteralReference);
	public void putObject(String aValueReference, V aB12Reference);
	public long fetchCumulativeMemorySize();
	public int fetchCumulativeReferenceCount();
	public void computeMetrics(V firstNode, int pcGroupCount, V lastNode);
	public Collection<PropertyReferenceImpl> getValues();
	public PropertyReferenceImpl getObject(String aKey);
	public int getSize();
	public long getHitCount();
	public long getMissCount();
	public boolean containsKey(Object pRef);
	public boolean pruneObject(Object pKey);
	public Set<String> dump();
	public int estimateSize(Object[] pArgs);
	public void drainAll();
}
