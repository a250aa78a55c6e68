/*
 * Hands the index a single PegaAnalyzer, created with the provider and returned by every get call.
 * The constructor only forwards the settings to the base provider.
 */
package org.elasticsearch.index.analysis;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.env.Environment;
import org.elasticsearch.index.IndexSettings;

/**
 * Gives an index the {@link PegaAnalyzer} under the name its settings use for it.
 */
public class PegaAnalyzerProvider extends AbstractIndexAnalyzerProvider<PegaAnalyzer> {

    private final PegaAnalyzer analyzer = new PegaAnalyzer();

    /**
     * The four-argument shape matches AnalysisModule.AnalysisProvider, so PegaAnalyzerPlugin can
     * register PegaAnalyzerProvider::new as its factory.
     */
    public PegaAnalyzerProvider(IndexSettings indexSettings, Environment environment, String name, Settings settings) {
        super(indexSettings, name, settings);
    }

    @Override
    public PegaAnalyzer get() {
        return analyzer;
    }
}
