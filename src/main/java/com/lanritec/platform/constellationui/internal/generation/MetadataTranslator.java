/*
 * Implements IMetadataTranslator as three groups, none of which keeps state: setters for the
 * stream clipboard and output page, translate with its helpers, and getters for the three
 * generators. Each method throws UnsupportedOperationException naming the class and method.
 * Because the setters throw before storing a page, a caller that sets both pages before translate
 * fails at the first setter.
 */
package com.lanritec.platform.constellationui.internal.generation;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.platform.constellationui.generation.IActionsGenerator;
import com.lanritec.platform.constellationui.generation.IContextMetadataGenerator;
import com.lanritec.platform.constellationui.generation.IDefinitionsLoader;
import com.lanritec.platform.constellationui.generation.IMetadataTranslator;

/**
 * Translates stream clipboard data onto an output page for the Constellation UI.
 * It is handed out by ConstellationUIImpl (UIEngine.getConstellationUITranslator()); what its methods do was not
 * shipped in any part, so each one throws UnsupportedOperationException.
 */
public class MetadataTranslator implements IMetadataTranslator {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public void setStreamClipboard(ClipboardPage streamClipboard) {
        throw new UnsupportedOperationException("MetadataTranslator.setStreamClipboard: not shipped");
    }

    @Override
    public void setOutputPage(ClipboardPage outputPage) {
        throw new UnsupportedOperationException("MetadataTranslator.setOutputPage: not shipped");
    }

    @Override
    public void translate() {
        throw new UnsupportedOperationException("MetadataTranslator.translate: not shipped");
    }

    /**
     * The three generator getters throw, so no IContextMetadataGenerator, IActionsGenerator or
     * IDefinitionsLoader instance is ever handed out here.
     */
    @Override
    public IContextMetadataGenerator getContextMetadataGenerator() {
        throw new UnsupportedOperationException("MetadataTranslator.getContextMetadataGenerator: not shipped");
    }

    @Override
    public IActionsGenerator getActionsGenerator() {
        throw new UnsupportedOperationException("MetadataTranslator.getActionsGenerator: not shipped");
    }

    @Override
    public IDefinitionsLoader getDefinitionsLoader() {
        throw new UnsupportedOperationException("MetadataTranslator.getDefinitionsLoader: not shipped");
    }

    /**
     * Push and pop each throw on their first call, so no repeating context is ever stacked or left
     * for a matching pop.
     */
    @Override
    public void pushRepeatingContextIfExist(JsonObject item) {
        throw new UnsupportedOperationException("MetadataTranslator.pushRepeatingContextIfExist: not shipped");
    }

    @Override
    public void popRepeatingContextIfExist(JsonObject item) {
        throw new UnsupportedOperationException("MetadataTranslator.popRepeatingContextIfExist: not shipped");
    }

    /**
     * No JsonArray of cells is returned for any control property.
     */
    @Override
    public JsonArray processCells(final ClipboardProperty controlClip) {
        throw new UnsupportedOperationException("MetadataTranslator.processCells: not shipped");
    }

    @Override
    public String getCurrentStreamKey() {
        throw new UnsupportedOperationException("MetadataTranslator.getCurrentStreamKey: not shipped");
    }

    /**
     * It is void and takes no arguments, so the exception is its only effect.
     */
    @Override
    public void makeRefreshable() {
        throw new UnsupportedOperationException("MetadataTranslator.makeRefreshable: not shipped");
    }
}
