package com.lanritec.platform.integrationengine.rulegeneration;

/**
 * A parameter of the generated connector (path, query or body parameter), held in the
 * connector parameter collections of {@link RuleGeneratorMetaData}. No caller reads a member of
 * it yet.
 */
public class ParameterInfo {
}
