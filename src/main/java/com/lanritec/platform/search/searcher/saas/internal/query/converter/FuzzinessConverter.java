/*
 * Copies the fuzzy attributes of a QueryContent into a Fuzziness, using fuzziness as edit distance
 * plus prefix length and max expansions. Null attributes give null.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.converter;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.searcher.QueryContent;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.Fuzziness;

import java.util.Objects;

public class FuzzinessConverter implements Converter<QueryContent, Fuzziness> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public Fuzziness convert(QueryContent queryContent) {
        if (Objects.isNull(queryContent.getFuzzyAttributes())) {
            return null;
        } else {
            return new Fuzziness.Builder()
                    .editDistance(queryContent.getFuzzyAttributes().getFuzziness())
                    .prefixLength(queryContent.getFuzzyAttributes().getPrefixLength())
                    .maxExpansions(queryContent.getFuzzyAttributes().getMaxExpansions())
                    .build();
        }
    }
}
