/*
 * Gives the search node one analyzer factory. The map ties the name pega_analyzer to
 * PegaAnalyzerProvider's constructor, and the node calls that constructor with an index's settings
 * to get the analyzer it uses.
 */
package org.elasticsearch.plugin.analysis.pega;

import java.util.Collections;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.elasticsearch.index.analysis.AnalyzerProvider;
import org.elasticsearch.index.analysis.PegaAnalyzerProvider;
import org.elasticsearch.indices.analysis.AnalysisModule;
import org.elasticsearch.plugins.AnalysisPlugin;
import org.elasticsearch.plugins.Plugin;

/**
 * Registers the program's analyzer with the embedded search node as the analyzer type
 * "pega_analyzer", which the indexes name as their default analyzer.
 */
public class PegaAnalyzerPlugin extends Plugin implements AnalysisPlugin {

    public static final String ANALYZER_NAME = "pega_analyzer";

    @Override
    public Map<String, AnalysisModule.AnalysisProvider<AnalyzerProvider<? extends Analyzer>>> getAnalyzers() {
        // singletonMap is immutable and holds exactly this one entry, so registering a second
        // analyzer needs a different map.
        return Collections.singletonMap(ANALYZER_NAME, PegaAnalyzerProvider::new);
    }
}
