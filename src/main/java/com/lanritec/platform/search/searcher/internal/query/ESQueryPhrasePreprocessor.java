/*
 * Rewrites each plain word of a search phrase in place, by tokenizing the phrase with a regular
 * expression and splicing the rewritten tokens back in. Everything between tokens (blanks and
 * parentheses) is copied unchanged, so the phrase keeps its grouping. For example, with PREFIX,
 * (loan OR "home credit") NOT car becomes (loan* OR "home credit") NOT car*.
 */
package com.lanritec.platform.search.searcher.internal.query;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.preprocessor.QueryPhrasePreprocessor;
import com.lanritec.platform.search.searcher.SearchContent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites the words a user searches for in the query string syntax of the index, as the search's
 * rewrite asks: PREFIX finds words that begin with each word ({@code loan*}), WILDCARD words that
 * contain it ({@code *loan*}), FUZZY words close to it ({@code loan~}, within the fuzziness the
 * query sets). Phrases in quotes, the operators AND, OR and NOT, and words that already carry a
 * wildcard, a fuzziness or a field name are left as they are; without a rewrite the phrase is
 * not changed.
 */
public class ESQueryPhrasePreprocessor implements QueryPhrasePreprocessor {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * A quoted phrase, or a run of characters other than blanks, quotes and parentheses.
   */
  private static final Pattern TOKEN = Pattern.compile("\"[^\"]*\"|[^\\s\"()]+");

  @Override
  public String preProcess(SearchContent.QueryRewrite queryRewrite, String term) {
    // A null or blank phrase is returned as given, blanks included.
    if (queryRewrite == null || term == null || term.trim().isEmpty()) {
      return term;
    }
    // The StringBuffer is required because Matcher.appendReplacement accepts it on every Java
    // version, whereas the StringBuilder overload is newer.
    final StringBuffer rewritten = new StringBuffer();
    final Matcher matcher = TOKEN.matcher(term);
    while (matcher.find()) {
      // quoteReplacement is needed so that a $ or \ in a user's word is copied literally instead
      // of being read as a group reference or an escape.
      matcher.appendReplacement(rewritten, Matcher.quoteReplacement(rewrite(queryRewrite, matcher.group())));
    }
    // Copies whatever follows the last token, such as a trailing parenthesis or trailing blanks.
    matcher.appendTail(rewritten);
    return rewritten.toString();
  }

  private static String rewrite(SearchContent.QueryRewrite queryRewrite, String word) {
    if (!isPlainWord(word)) {
      return word;
    }
    switch (queryRewrite) {
      case PREFIX:
        return word + "*";
      case WILDCARD:
        return "*" + word + "*";
      case FUZZY:
        return word + "~";
      // Any other rewrite constant leaves the word unchanged.
      default:
        return word;
    }
  }

  private static boolean isPlainWord(String word) {
    // The operator check is case-sensitive, so a lowercase "and" is rewritten like any other word.
    // A word that already contains *, ?, ~ or : is left alone so that no second wildcard or
    // fuzziness marker is added.
    return !word.startsWith("\"")
        && !"AND".equals(word) && !"OR".equals(word) && !"NOT".equals(word)
        && word.indexOf('*') < 0 && word.indexOf('?') < 0 && word.indexOf('~') < 0 && word.indexOf(':') < 0;
  }
}
