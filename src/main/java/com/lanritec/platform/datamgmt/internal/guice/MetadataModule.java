/*
 * Guice module that binds only GetDataViewMetadataAutomation.
 */
package com.lanritec.platform.datamgmt.internal.guice;

import com.google.inject.AbstractModule;
import com.lanritec.platform.datamgmt.dataapi.automation.GetDataViewMetadataAutomation;

/**
 * Guice bindings of the data view metadata automation, which the data API creates through an
 * injector of its own.
 */
public class MetadataModule extends AbstractModule
{
    @Override
    protected void configure()
    {
        // A binding without a target lets the injector build the class itself through its public
        // no-argument constructor.
        bind(GetDataViewMetadataAutomation.class);
    }
}
