package com.lanritec.platform.constellationui.generation;

/**
 * Generates the actions of a translation; handed out by IMetadataTranslator.getActionsGenerator().
 * No caller invokes an operation on it yet.
 */
public interface IActionsGenerator {
}
