package com.lanritec.platform.constellationui.generation;

/**
 * Loads the definitions a translation refers to; handed out by
 * IMetadataTranslator.getDefinitionsLoader(). No caller invokes an operation on it yet.
 */
public interface IDefinitionsLoader {
}
