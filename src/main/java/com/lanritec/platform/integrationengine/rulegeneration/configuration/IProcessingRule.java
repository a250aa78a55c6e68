/*
 * A single void callback over the request metadata, so several steps can run one after another on
 * the same RuleGeneratorMetaData instance.
 */
package com.lanritec.platform.integrationengine.rulegeneration.configuration;

import com.lanritec.platform.integrationengine.rulegeneration.RuleGeneratorMetaData;

/**
 * One step of rule generation: generates its rule from the request's metadata.
 */
public interface IProcessingRule
{
    void process(RuleGeneratorMetaData aMetadata);
}
