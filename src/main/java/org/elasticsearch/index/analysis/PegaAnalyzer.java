package org.elasticsearch.index.analysis;

import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.miscellaneous.LengthFilter;
import org.apache.lucene.analysis.pattern.PatternTokenizer;

/**
 * The program's default analyzer of the search indexes ("pega_analyzer"): a token is a run of
 * letters, digits, characters beyond ASCII and the characters - % ! . _ @ (so that e.g. W-1234,
 * john.smith@example.com and 12.5% stay one token); tokens are lower cased, and tokens longer
 * than the index takes (8191 characters) are dropped.
 */
public final class PegaAnalyzer extends Analyzer {

    /**
     * The same pattern as the "pega_tokenizer" that an index defines when the analyzer plugin is
     * not installed.
     */
    static final Pattern TOKEN_PATTERN = Pattern.compile("([a-zA-Z0-9-%!._@]+|[^\\u0000-\\u007F]|\\w)+");

    static final int MAX_TOKEN_LENGTH = 8191;

    @Override
    protected TokenStreamComponents createComponents(String fieldName) {
        final Tokenizer tokenizer = new PatternTokenizer(TOKEN_PATTERN, 0);
        TokenStream stream = new LowerCaseFilter(tokenizer);
        stream = new LengthFilter(stream, 1, MAX_TOKEN_LENGTH);
        return new TokenStreamComponents(tokenizer, stream);
    }
}
