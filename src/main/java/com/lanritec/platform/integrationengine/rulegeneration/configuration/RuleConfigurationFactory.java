/*
 * Declares the Type enum that names data source types, and a static getInstance that takes a Type
 * and is typed to return the IRuleConfiguration for it.
 */
package com.lanritec.platform.integrationengine.rulegeneration.configuration;

/**
 * The rule configuration of a data source type. The data source types and their configurations
 * were not shipped: no type is known, so every type name is refused by Type.valueOf.
 */
public class RuleConfigurationFactory
{
    public enum Type
    {
    }

    public static IRuleConfiguration getInstance(Type aType)
    {
        throw new UnsupportedOperationException("RuleConfigurationFactory.getInstance: not shipped");
    }
}
