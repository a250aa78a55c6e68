package com.lanritec.belvarex.exec.internal.declare.infengine.pages;

/**
 * Metrics of one data page definition, listed by DeclarativePageDefinitionCache.getDataPageDefinitionMetrics(); no caller reads a member of it yet.
 */
public interface DataPageDefinitionMetrics
{
}
