package com.lanritec.belvarex.priv.runtimemodel;

/**
 * Represents the result from exporting a relationship(s)
 * @param <T> The result datatype as dictated by the relationship type
 */
public interface HermesExportResult<T>
{

}
