/*
 * The list is built from the request metadata it is given, so one configuration can yield
 * different rule lists for different requests.
 */
package com.lanritec.platform.integrationengine.rulegeneration.configuration;

import com.lanritec.platform.integrationengine.rulegeneration.RuleGeneratorMetaData;

import java.util.List;

/**
 * The rules a data source type generates, in the order they are processed.
 */
public interface IRuleConfiguration
{
    List<RuleName> getRuleList(RuleGeneratorMetaData aMetadata);
}
