package com.lanritec.platform.constellationui.generation;

/**
 * Generates the context metadata of a translation; handed out by
 * IMetadataTranslator.getContextMetadataGenerator(). No caller invokes an operation on it yet.
 */
public interface IContextMetadataGenerator {
}
