/*
 * Picks, from the injected set of version-and-index converters, the first one whose accepts check
 * passes and delegates the conversion to it. The result is wrapped in Optional, so an unsupported
 * combination yields an empty value and a warning rather than an exception.
 */
package com.lanritec.platform.pegasearch.searcher.internal.model.converter;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.pegasearch.searcher.internal.model.PegaSearchContent;
import com.lanritec.platform.search.converter.Converter;
import com.lanritec.platform.search.searcher.QueryContent;

import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;

/**
 * Main converter to SRS query content
 */
public class PegaSearchContentToQueryContentConverter implements Converter<PegaSearchContent, Optional<QueryContent>> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper oLog = new LogHelper(PegaSearchContentToQueryContentConverter.class);

    private final Set<AbstractSearchContentToSrsQueryContentConverter> converters;

    /**
     * Creates new instance
     *
     * @param converters to apply
     */
    @Inject
    public PegaSearchContentToQueryContentConverter(final Set<AbstractSearchContentToSrsQueryContentConverter> converters) {
        this.converters = converters;
    }

    @Override
    public Optional<QueryContent> convert(PegaSearchContent pegaSearchContent) {
        // findFirst follows the set's iteration order. The five subclasses shown each accept a
        // different version and index pair, so at most one of them matches any content; for V7
        // with WORK only WorkSearchContentToSrsQueryContentConverter passes the filter.
        Optional<QueryContent> result = converters.stream()
                .filter(c -> c.accepts(pegaSearchContent))
                .findFirst()
                .map(c -> c.convert(pegaSearchContent));

        if (result.isPresent()) {
            return result;
        } else {
            // Both values are logged so the unmatched combination, such as a null version, shows
            // in the log.
            oLog.warn("[SAAS][Search] Unsupported Search Content with version %s and index type %s", pegaSearchContent.getSearchVersion(), pegaSearchContent.getIndexType());
            return Optional.empty();
        }
    }
}
