/*
 * Implements ISemanticURLGenerator with URL and routing methods that share no state; each throws
 * UnsupportedOperationException naming the class and method.
 */
package com.lanritec.platform.constellationui.internal.generation.url;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.constellationui.generation.ISemanticURLGenerator;
import java.util.Map;

/**
 * Semantic URLs and routing data of pages and cases.
 * It is handed out by ConstellationUIImpl (UIEngine.getConstellationUISemanticURLGenerator()); what its methods do was not
 * shipped in any part, so each one throws UnsupportedOperationException.
 */
public class SemanticURLGenerator implements ISemanticURLGenerator {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Neither add method returns a page, whether the input page or a new one, because the throw
     * comes before either page is touched.
     */
    @Override
    public ClipboardPage addPageUrl(ClipboardPage inputPage, ClipboardPage uriData) {
        throw new UnsupportedOperationException("SemanticURLGenerator.addPageUrl: not shipped");
    }

    @Override
    public ClipboardPage addCaseUrls(ClipboardPage inputPage, ClipboardPage uriData) {
        throw new UnsupportedOperationException("SemanticURLGenerator.addCaseUrls: not shipped");
    }

    /**
     * No routing table string is built from the context map, whether it is empty or not.
     */
    @Override
    public String getRoutingTable(Map<String, String> context) {
        throw new UnsupportedOperationException("SemanticURLGenerator.getRoutingTable: not shipped");
    }

    /**
     * The declared PRRuntimeException is not the one thrown, so code that handles only it misses
     * this failure.
     */
    @Override
    public String getApplicationURLAlias(String application) throws PRRuntimeException {
        throw new UnsupportedOperationException("SemanticURLGenerator.getApplicationURLAlias: not shipped");
    }
}
