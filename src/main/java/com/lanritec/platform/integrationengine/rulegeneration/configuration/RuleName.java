package com.lanritec.platform.integrationengine.rulegeneration.configuration;

/**
 * The names of the rules that rule generation processes. The processing rules were not shipped,
 * so no name is known.
 */
public enum RuleName
{
}
