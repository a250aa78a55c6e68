package com.lanritec.belvarex.priv.dataset;

/**
 * The distribution of the values of one field of a data set, as IDatasetExecutor.getDistribution
 * computes it. No caller reads any part of it yet.
 */
public interface FieldCharacteristics
{
}
